/*
 * Exercises the online-ask screens end to end against the local Backend server: doctor list and
 * page, question form, own questions and their detail, and comments on a doctor. Actions by other
 * parties, such as a doctor's answer or another phone's question, are sent as form posts through
 * MonitorJobsTest.post. The logged-in user is set with MonitorJobsTest.logIn before a screen is
 * built, because screens read it when they are created. Screens are opened from intents
 * Robolectric recorded, rows are rendered straight from adapters, and Backend tables are then
 * queried to confirm what was stored.
 */
package com.jalsavel.semihealth;

import static com.jalsavel.semihealth.MonitorJobsTest.logIn;
import static com.jalsavel.semihealth.MonitorJobsTest.newUser;
import static com.jalsavel.semihealth.MonitorJobsTest.post;
import static com.jalsavel.semihealth.MonitorJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorDetailActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorListActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorReplyActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskQuestionAddActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskQuestionDetailActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskQuestionListActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class DoctorJobsTest {
	/**
	 * Runs after each test so TestSupport's pending work does not leak into the next test.
	 */
	@After
	public void drain() {
		TestSupport.drain();
	}

	/**
	 * Copies the map into a HashMap so it can go into the "data" extra as a Serializable; the cast
	 * compiles because HashMap implements Serializable.
	 */
	static Intent with(Map<String, Object> data) {
		return new Intent().putExtra("data", (Serializable) new HashMap<String, Object>(data));
	}

	/**
	 * Renders a fresh row for the position with no convertView and reads one TextView through
	 * MonitorJobsTest.text, which gives "" if the id is absent. Positions include the list's
	 * header view, so the first data row is 1.
	 */
	static String cell(ListView lv, int position, int id) {
		return text(lv.getAdapter().getView(position, null, lv), id);
	}

	static ListView list(android.app.Activity a) {
		// Every screen here uses the same pull-to-refresh id, so one helper unwraps the inner
		// ListView.
		return ((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
	}

	/** A photo on the phone, as the album lists it. */
	static String photo(String name, int color) throws Exception {
		// Writes a 40x30 bitmap of a single colour as a JPEG at quality 90 into the app's external
		// cache dir and returns its path, so the form has real files to upload.
		File f = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), name);
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bm.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getPath();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void askADoctorWithTwoPhotosThenSeeTheQuestionListedAndOpenIt() throws Exception {
		// Each test starts its own Backend through TestSupport.backend() and creates the users it
		// needs.
		Backend b = TestSupport.backend();
		Map<String, Object> me = newUser(b, "提问的人");
		logIn(me);
		// the doctor list, then a doctor's page, then "ask"
		OnlineAskDoctorListActivity list = Robolectric.buildActivity(OnlineAskDoctorListActivity.class).setup().get();
		ListView doctors = list(list);
		// The doctor list loads asynchronously; row 1 is the first doctor below the header.
		TestSupport.waitFor(() -> "王建国".equals(cell(doctors, 1, R.id.textName)));
		assertEquals("免费", cell(doctors, 1, R.id.textPoint));
		doctors.performItemClick(null, 1, 0);
		Intent toDoctor = shadowOf(list).getNextStartedActivity();
		OnlineAskDoctorDetailActivity detail = Robolectric.buildActivity(OnlineAskDoctorDetailActivity.class, toDoctor).setup().get();
		assertEquals("市中医院", ((TextView) detail.findViewById(R.id.textHospital)).getText().toString());
		// For this free doctor, confirm starts the question form directly, without the points
		// check that aPaidDoctorNeedsEnoughPoints hits.
		detail.findViewById(R.id.buttonConfirm).performClick();
		Intent toAsk = shadowOf(detail).getNextStartedActivity();
		assertEquals(OnlineAskQuestionAddActivity.class.getName(), toAsk.getComponent().getClassName());

		// The controller is kept so that newIntent can deliver the album's reply to this same
		// activity instance.
		ActivityController<OnlineAskQuestionAddActivity> c = Robolectric.buildActivity(OnlineAskQuestionAddActivity.class, toAsk).setup();
		OnlineAskQuestionAddActivity ask = c.get();
		((EditText) ask.findViewById(R.id.editAge)).setText("32");
		((EditText) ask.findViewById(R.id.editContent)).setText("舌苔厚白，饭后胃胀");
		// the album hands back the two photos picked
		List<String> picked = Arrays.asList(photo("a.jpg", Color.RED), photo("b.jpg", Color.BLUE));
		// newIntent hands the picked paths over under "data" then "list", as the album's reply
		// does, before the form is submitted.
		c.newIntent(with(Backend.map("list", new ArrayList<String>(picked))));
		ask.findViewById(R.id.barItemRightText).performClick();
		// Submitting is asynchronous, so the test waits for the success toast and then expects the
		// form to be finishing.
		TestSupport.waitFor(() -> "提交成功啦，请耐心等待医生的回复！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(ask.isFinishing());
		Map<String, Object> q = b.list("questions", "userId", me.get("userId")).get(0);
		// The stored question keeps its photos as one comma-separated string, so two uploads give
		// two parts; age is stored as the string typed.
		assertEquals(2, String.valueOf(q.get("pics")).split(",").length);
		assertEquals("32", q.get("age"));

		// my questions: listed, waiting for the doctor; opening it shows the question and its photos
		OnlineAskQuestionListActivity mine = Robolectric.buildActivity(OnlineAskQuestionListActivity.class).setup().get();
		ListView questions = list(mine);
		// The question list loads asynchronously; row 1 is the newest question, shown as still
		// waiting for a reply.
		TestSupport.waitFor(() -> "舌苔厚白，饭后胃胀".equals(cell(questions, 1, R.id.textContent)));
		assertEquals("待回复", cell(questions, 1, R.id.textStatus));
		assertEquals("王建国", cell(questions, 1, R.id.textName));
		questions.performItemClick(null, 1, 0);
		OnlineAskQuestionDetailActivity open = Robolectric.buildActivity(OnlineAskQuestionDetailActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup().get();
		ListView rows = list(open);
		// header, doctor, the question's text, its photos
		assertEquals(3, ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount());
		assertEquals("舌苔厚白，饭后胃胀", cell(rows, 2, R.id.content));
		// With two photos, the second image slot on the photo row is shown and the third stays
		// GONE.
		assertEquals(View.VISIBLE, rows.getAdapter().getView(3, null, rows).findViewById(R.id.icon2).getVisibility());
		assertEquals(View.GONE, rows.getAdapter().getView(3, null, rows).findViewById(R.id.icon3).getVisibility());
	}

	/** A question asked through the stand-in by the asker's phone; its stored row. */
	static Map<String, Object> asked(Backend b, Map<String, Object> user, String text) throws Exception {
		// Posts as the asker's phone would, with docId 1. The last row the Backend lists for the
		// user is taken as the new question.
		post("/tongue/doctor/addQuestion.htm", "userId", "" + user.get("userId"), "docId", "1", "sex", "1", "age", "40",
				"questionCondition", text);
		List<Map<String, Object>> l = b.list("questions", "userId", user.get("userId"));
		return l.get(l.size() - 1);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theDoctorsAnswerShowsAndTheAskerAnswersBack() throws Exception {
		Backend b = TestSupport.backend();
		Map<String, Object> me = newUser(b, "问诊人");
		Map<String, Object> q = asked(b, me, "最近总是口干");
		// The id is turned into a string because the form post takes only string values.
		String id = "" + q.get("questionId");
		// the doctor answers from the doctors' side
		post("/tongue/doctor/addAnswer.htm", "askId", id, "docId", "1", "answerType", "1", "content", "多喝温水，少吃辛辣");

		// The user logs in only after the posts, so the screens built next read the asker.
		logIn(me);
		OnlineAskQuestionListActivity mine = Robolectric.buildActivity(OnlineAskQuestionListActivity.class).setup().get();
		ListView questions = list(mine);
		// The row's status text changes once the doctor's answer is stored.
		TestSupport.waitFor(() -> "已回复".equals(cell(questions, 1, R.id.textStatus)));
		questions.performItemClick(null, 1, 0);
		OnlineAskQuestionDetailActivity open = Robolectric.buildActivity(OnlineAskQuestionDetailActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup().get();
		ListView rows = list(open);
		// With no photos, the answer takes row 3: header, doctor, question text, then the answer.
		TestSupport.waitFor(() -> "多喝温水，少吃辛辣".equals(cell(rows, 3, R.id.content)));
		// the doctor's answer is on the left, with the doctor's picture
		assertTrue(rows.getAdapter().getView(3, null, rows).findViewById(R.id.icon) != null);

		((EditText) open.findViewById(R.id.editText)).setText("好的，谢谢医生");
		// Sending appends the reply as row 4 and sets the stored question's status to 2; q is read
		// from the Backend directly.
		open.findViewById(R.id.buttonSend).performClick();
		TestSupport.waitFor(() -> "好的，谢谢医生".equals(cell(rows, 4, R.id.content)));
		assertEquals(2, Backend.getInt(q.get("status")));
		// back hands the reloaded question to the list, which shows it waiting for the doctor again
		open.doBack();
		// Robolectric does not deliver results by itself. The list's pending for-result intent and
		// the detail's result intent are passed in by hand with result code 100, and the list then
		// updates the row from them.
		shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivityForResult().intent, 100,
				shadowOf(open).getResultIntent());
		assertEquals("待回复", cell(questions, 1, R.id.textStatus));

		// an empty answer is refused by the stand-in and adds no row
		open.findViewById(R.id.buttonSend).performClick();
		// An empty send changes nothing on screen, so settle waits a fixed time. The question's
		// _answers list still holds two entries: the doctor's and the asker's.
		MonitorJobsTest.settle();
		assertEquals(2, ((List<?>) q.get("_answers")).size());
	}

	@Test
	public void anEmptyQuestionIsStoppedByTheForm() {
		Backend b = TestSupport.backend();
		Map<String, Object> me = newUser(b, "空问题");
		logIn(me);
		OnlineAskQuestionAddActivity ask = Robolectric.buildActivity(OnlineAskQuestionAddActivity.class,
				with(b.find("doctors", "docId", 1))).setup().get();
		ask.findViewById(R.id.barItemRightText).performClick();
		// The form checks its fields on the phone and lists every missing one in one toast,
		// separated by a newline.
		assertEquals("[年龄] 没有填写\n[内容] 不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) ask.findViewById(R.id.editAge)).setText("20");
		ask.findViewById(R.id.barItemRightText).performClick();
		// Once age is filled, only the content error remains.
		assertEquals("[内容] 不能为空", ShadowToast.getTextOfLatestToast());
		// Waiting gives any request time to arrive before checking that nothing was stored.
		MonitorJobsTest.settle();
		assertTrue(b.list("questions", "userId", me.get("userId")).isEmpty());
	}

	@Test
	public void aPaidDoctorNeedsEnoughPoints() {
		Backend b = TestSupport.backend();
		Map<String, Object> me = newUser(b, "积分少");
		// userPoint 40 minus userPointUsed 20 leaves 20 points, below the 30 that docId 2 asks.
		// The map is changed before logIn so the saved user carries these values.
		me.put("userPoint", 40);
		me.put("userPointUsed", 20);
		logIn(me);
		Map<String, Object> paid = b.find("doctors", "docId", 2);
		OnlineAskDoctorDetailActivity detail = Robolectric.buildActivity(OnlineAskDoctorDetailActivity.class, with(paid)).setup().get();
		assertEquals("30积分", ((TextView) detail.findViewById(R.id.textPoint)).getText().toString());
		detail.findViewById(R.id.buttonConfirm).performClick();
		assertEquals("你的积分不足哦~", ShadowToast.getTextOfLatestToast());
		// A null next intent shows that the refusal starts no screen.
		assertEquals(null, shadowOf(detail).getNextStartedActivity());
	}

	@Test
	public void withNoQuestionsTheListOffersTheDoctors() {
		logIn(newUser(TestSupport.backend(), "新用户"));
		OnlineAskQuestionListActivity mine = Robolectric.buildActivity(OnlineAskQuestionListActivity.class).setup().get();
		ListView questions = list(mine);
		// A new user has no questions, so after the load row 1 is the alert row, and tapping it
		// opens the doctor list.
		MonitorJobsTest.settle();
		assertEquals("还没有在线咨询过？点击立即咨询！", cell(questions, 1, R.id.textAlert));
		questions.performItemClick(null, 1, 0);
		assertEquals(OnlineAskDoctorListActivity.class.getName(),
				shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aQuestionPastItsTimeShowsClosedWithNoInput() throws Exception {
		Backend b = TestSupport.backend();
		Map<String, Object> me = newUser(b, "老问题");
		// Moving questionDate on the stored row far back makes the list show the question as
		// finished; its detail then hides layoutInput, so no reply can be typed.
		asked(b, me, "上个月的问题").put("questionDate", "2000-01-01 08:00:00");
		logIn(me);
		OnlineAskQuestionListActivity mine = Robolectric.buildActivity(OnlineAskQuestionListActivity.class).setup().get();
		ListView questions = list(mine);
		TestSupport.waitFor(() -> "已完成".equals(cell(questions, 1, R.id.textStatus)));
		questions.performItemClick(null, 1, 0);
		OnlineAskQuestionDetailActivity a = Robolectric.buildActivity(OnlineAskQuestionDetailActivity.class,
				shadowOf(mine).getNextStartedActivity()).setup().get();
		assertEquals(View.GONE, a.findViewById(R.id.layoutInput).getVisibility());
	}

	@Test
	public void aDoctorsCommentsAreReadAndAnswered() {
		Backend b = TestSupport.backend();
		// Inserts a doctor with no replies and copies the generated id into docId, the key the
		// screens read from the extra built by with().
		Map<String, Object> doc = b.insert("doctors", Backend.map("docName", "赵医生", "points", 0, "replys", 0));
		doc.put("docId", doc.get("id"));
		Map<String, Object> first = newUser(b, "先来的"), me = newUser(b, "后来的");

		logIn(first);
		OnlineAskDoctorReplyActivity a = Robolectric.buildActivity(OnlineAskDoctorReplyActivity.class, with(doc)).setup().get();
		ListView lv = list(a);
		// With no comments yet, row 1 shows the empty-list alert.
		TestSupport.waitFor(() -> "抢个沙发先~".equals(cell(lv, 1, R.id.textAlert)));
		((EditText) a.findViewById(R.id.editText)).setText("医生很耐心");
		a.findViewById(R.id.buttonSend).performClick();
		// The toast and the new row 1 are awaited together, since both come from the same
		// asynchronous reply.
		TestSupport.waitFor(() -> "评论成功！".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
				&& "医生很耐心".equals(cell(lv, 1, R.id.textContent)));

		logIn(me);
		// A new screen is built after switching users; the first user's screen is not reused.
		OnlineAskDoctorReplyActivity a2 = Robolectric.buildActivity(OnlineAskDoctorReplyActivity.class, with(doc)).setup().get();
		ListView lv2 = list(a2);
		TestSupport.waitFor(() -> "医生很耐心".equals(cell(lv2, 1, R.id.textContent)));
		assertEquals("先来的", cell(lv2, 1, R.id.textTitle));
		// tapping a comment answers its writer
		lv2.performItemClick(null, 1, 0);
		EditText edit = (EditText) a2.findViewById(R.id.editText);
		// After the tap, the hint names the comment's writer. The reply's title then joins both
		// nicknames, and replys counts both comments: 2.
		assertEquals("回复[先来的]的评论...", edit.getHint().toString());
		edit.setText("同意");
		a2.findViewById(R.id.buttonSend).performClick();
		TestSupport.waitFor(() -> "后来的 回复 先来的".equals(cell(lv2, 1, R.id.textTitle)));
		assertEquals(2, doc.get("replys"));

		// an empty comment is stopped on the phone
		a2.findViewById(R.id.buttonSend).performClick();
		// The empty comment is refused on the phone with a toast, before any request.
		assertEquals("内容不能为空哦~", ShadowToast.getTextOfLatestToast());
	}
}
