/*
 * Robolectric tests for the user's own pages: the myself tab, the info editor, the health history
 * calendar, the record list, the score curve, settings, recommended apps, advice and feedback.
 * Before each test, logIn adds a fresh user row to the Backend and saves the same user on the
 * phone through LocalFileImpl, so every activity built afterwards finds a logged-in user. The
 * history pages read tongue check rows written by check. Tests wait for asynchronous loads with
 * TestSupport.waitFor, then assert both the views and the Backend's tables.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.activity.AlbumBucketActivity;
import com.jalsavel.semihealth.activity.KSTextActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.activity.my.MyAdviceActivity;
import com.jalsavel.semihealth.activity.my.MyFeedBackActivity;
import com.jalsavel.semihealth.activity.my.MyFeedBackListActivity;
import com.jalsavel.semihealth.activity.my.MyHealthDBActivity;
import com.jalsavel.semihealth.activity.my.MyHealthHistoryActivity;
import com.jalsavel.semihealth.activity.my.MyHealthHistoryAnalyseActivity;
import com.jalsavel.semihealth.activity.my.MyInfoActivity;
import com.jalsavel.semihealth.activity.my.MyRecommendActivity;
import com.jalsavel.semihealth.activity.my.MySetActivity;
import com.jalsavel.semihealth.customui.CalendarView;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSFileUtil;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;

/** Job 11: the personal page, history calendar and curves, advice and feedback, settings. */
@RunWith(RobolectricTestRunner.class)
public class MyJobsTest {
	/**
	 * Backend from TestSupport; tests read its tables to see what the pages sent.
	 */
	private Backend b;
	private Context app;
	/**
	 * The user's Backend row; tests read values the pages changed, such as nickName and weight,
	 * straight from this map.
	 */
	private Map<String, Object> user;

	/**
	 * Gives each test a new user id from the users sequence, so rows from earlier tests never
	 * match this user's userId.
	 */
	@Before
	public void logIn() {
		b = TestSupport.backend();
		app = RuntimeEnvironment.getApplication();
		long id = b.nextId("users");
		// userId is stored as the id's string, and userName and nickName are built from the id,
		// e.g. id 7 gives userName "1397".
		user = b.insert("users", Backend.map("id", id, "userId", "" + id, "userName", "139" + id, "userType", "jalsavel",
				"nickName", "我" + id, "photo", "", "status", 0));
		// Only userId, nickName and userType are saved on the phone; photo, height and weight
		// reach the saved user later through the pages under test.
		LocalFileImpl.getInstance().saveLoginUserInfo(app, Backend.map("userId", "" + id, "nickName", user.get("nickName"),
				"userType", "jalsavel"));
	}

	@After
	public void drain() {
		TestSupport.drain();
	}

	/** A stored tongue check of this user, as the tongue area keeps them (scores are offsets from 100). */
	private Map<String, Object> check(Date when, int score) {
		// Ids come from the tonguehis sequence and double as hisId. The score is stored less 100,
		// so a check of 72 is stored as -28. Every check is timed 09:30:00 on the given day.
		long id = b.nextId("tonguehis");
		return b.insert("tonguehis", Backend.map("id", id, "hisId", id, "userId", user.get("userId"), "examType", 1, "hisType", 0,
				"createTime", KSStringUtil.getDatyStr(when) + " 09:30:00", "score", score - 100, "status", 3, "viewResult", "平和", "_foods", new ArrayList<Object>()));
	}

	/** The user saved on the phone. */
	private static Map<String, Object> saved(Context c) {
		return LocalFileImpl.getInstance().getLoginUserInfo(c);
	}

	/** "yyyy-MM-dd" of a day of this month. */
	private static String dayOfMonth(int day) {
		// Only the day changes, so the date stays in the current month and year that the calendar
		// opens on. Days 10, 15 and 20 exist in every month.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DAY_OF_MONTH, day);
		return KSStringUtil.getDatyStr(c.getTime());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void myselfTabShowsTheUserAndOpensTheWeiboPage() {
		// Copies the first tongue row, then sets hisId 1, score -10 and the current time, so the
		// main screen has a last result to show.
		Map<String, Object> last = new HashMap<String, Object>((Map<String, Object>) Backend.pub(b.table("tongue").get(0)));
		last.putAll(Backend.map("hisId", 1, "score", -10, "addTime", Backend.now()));
		LocalFileImpl.getInstance().saveLastResult(app, last);	// the main screen is for users with a result
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tabMyself).performClick();
		assertEquals(user.get("nickName"), ((TextView) main.findViewById(R.id.info_nickName)).getText().toString());
		// Rows on this page are found by a tag equal to their string resource id.
		main.findViewById(R.id.parent).findViewWithTag(R.string.myself_weibo).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(KSWebActivity.class.getName(), web.getComponent().getClassName());
		KSWebActivity page = Robolectric.buildActivity(KSWebActivity.class, web).setup().get();
		// The web page must load exactly the url carried in the intent's data map.
		String url = (String) ((Map<?, ?>) web.getSerializableExtra("data")).get("url");
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("关注微博", ((TextView) page.findViewById(R.id.barTitle)).getText().toString());
	}

	@Test
	public void myInfoTakesANewNameAndAlbumPhotoThatOutliveARestart() throws Exception {
		ActivityController<MyInfoActivity> c = Robolectric.buildActivity(MyInfoActivity.class).setup();
		MyInfoActivity a = c.get();
		// the name, through the text page
		a.findViewById(R.id.layoutContent).findViewWithTag(R.string.info_nickname).performClick();
		// The info page starts the text page for a result. Its intent is used both to build the
		// text page and to deliver the reply back.
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		KSTextActivity text = Robolectric.buildActivity(KSTextActivity.class, edit).setup().get();
		((EditText) text.findViewById(R.id.editView)).setText("新名字");
		text.findViewById(R.id.barItemRightText).performClick();
		// Confirming saves the name to the Backend before the text page finishes, so the user row
		// holds it even before the info page gets a result.
		TestSupport.waitFor(text::isFinishing);
		assertEquals("新名字", user.get("nickName"));
		// Hands the text page's result intent back under code 300, which makes the info page
		// redraw its name row.
		shadowOf(a).receiveResult(edit, 300, shadowOf(text).getResultIntent());
		assertEquals("新名字", ((TextView) a.findViewById(R.id.textName)).getText().toString());

		// the photo: album, then the crop, then the upload
		a.findViewById(R.id.info_photo).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.buttonPhoto).performClick();
		// The album is started as a plain activity. Its answer comes back through newIntent below,
		// not through an activity result.
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(AlbumBucketActivity.class.getName(), album.getComponent().getClassName());
		// A real 40×40 red JPEG in the cache dir gives the crop and the upload an image to read.
		File picked = new File(app.getCacheDir(), "picked.jpg");
		Bitmap bm = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picked)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The album answers with a new intent whose data map carries a list of picked paths. The
		// info page then asks for a crop.
		c.newIntent(new Intent(app, MyInfoActivity.class).putExtra("data",
				(Serializable) Backend.map("list", new ArrayList<String>(Arrays.asList(picked.getPath())))));
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// The crop result points back at the same file, and that file is what gets uploaded.
		shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// the upload's reply is saved and its loading dialog closed (async-http may call onFinish before onSuccess)
		TestSupport.waitFor(() -> saved(a).get("photo") != null && !ShadowDialog.getLatestDialog().isShowing());
		String photo = (String) saved(a).get("photo");
		// b.uploads is keyed by the saved photo value. A non-empty byte array shows that the
		// file's contents reached the Backend.
		assertTrue(b.uploads.get(photo).length > 0);
		// The activity is fully torn down, so the next instance can only learn the name and photo
		// from what was saved.
		c.pause().stop().destroy();

		// after a restart the saved user carries the new name and photo
		MyInfoActivity again = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		assertEquals(photo, saved(again).get("photo"));
		assertEquals("新名字", ((TextView) again.findViewById(R.id.textName)).getText().toString());
	}

	@Test
	public void myInfoPickersSaveTheHeightAndWeightPicked() {
		MyInfoActivity a = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		View content = a.findViewById(R.id.layoutContent);
		TestSupport.pick(content.findViewWithTag(R.string.info_height), 172);
		TestSupport.waitFor(() -> "172".equals(saved(a).get("height")) && !ShadowDialog.getLatestDialog().isShowing());
		// The weight picker takes two values. 60 and 5 mean 60.5 kg, saved as 60500 and shown as
		// "60.5" with the kg unit.
		TestSupport.pick(content.findViewWithTag(R.string.info_weight), 60, 5);
		// kept as grams, on the phone and by the backend
		TestSupport.waitFor(() -> "60500".equals(saved(a).get("weight")) && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("60500", user.get("weight"));
		// The row's second child holds the value shown beside the label.
		ViewGroup row = (ViewGroup) content.findViewWithTag(R.string.info_weight);
		assertEquals("60.5" + a.getString(R.string.comm_kg), ((TextView) row.getChildAt(1)).getText().toString());
	}

	@Test
	public void calendarMarksCheckDaysAndADayShowsItsCheck() {
		// Checks go on the 10th and 20th only, so the 15th tests an unmarked day.
		String d10 = dayOfMonth(10), d15 = dayOfMonth(15), d20 = dayOfMonth(20);
		check(KSStringUtil.stringToDateShort(d10), 72);
		check(KSStringUtil.stringToDateShort(d20), 91);
		Activity a = Robolectric.buildActivity(MyHealthHistoryActivity.class).setup().get();
		CalendarView calendar = (CalendarView) a.findViewById(R.id.calendar);
		// Days are tagged with their yyyy-MM-dd string and become activated once the month's
		// checks load. Waiting on the 10th shows that the load arrived.
		TestSupport.waitFor(() -> calendar.findViewWithTag(d10).isActivated());
		assertTrue(calendar.findViewWithTag(d20).isActivated());
		assertFalse(calendar.findViewWithTag(d15).isActivated());
		TextView point = (TextView) a.findViewById(R.id.textPoint);
		calendar.findViewWithTag(d10).performClick();
		// Scores of 72 and 91 give different labels, and each is read only after its own load
		// finishes.
		TestSupport.waitFor(() -> "很少".equals(point.getText().toString()));
		calendar.findViewWithTag(d20).performClick();
		TestSupport.waitFor(() -> "正常".equals(point.getText().toString()));
		// a day without checks asks nothing and says so
		calendar.findViewWithTag(d15).performClick();
		assertEquals("这天没有体检和调理记录哦~", ShadowToast.getTextOfLatestToast());
		// No request is made for an empty day, so the progress layout stays hidden.
		assertEquals(View.GONE, a.findViewById(R.id.layoutProgress).getVisibility());
	}

	@Test
	public void calendarPagedAYearBackShowsThatMonthsChecks() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -1);
		c.set(Calendar.DAY_OF_MONTH, 10);
		String d10 = KSStringUtil.getDatyStr(c.getTime());
		check(c.getTime(), 72);
		Activity a = Robolectric.buildActivity(MyHealthHistoryActivity.class).setup().get();
		CalendarView calendar = (CalendarView) a.findViewById(R.id.calendar);
		// The previous-month button is the first child of the calendar's first child. Twelve
		// clicks land on the same month a year ago, and draining after each click lets every
		// month's load finish before the next step.
		View prev = ((ViewGroup) calendar.getChildAt(0)).getChildAt(0);
		for (int i = 0; i < 12; i++) {
			prev.performClick();
			TestSupport.drain();
		}
		TestSupport.waitFor(() -> calendar.findViewWithTag(d10).isActivated());
	}

	@Test
	public void aDayScoringBelow40ClearsTheLabel() {
		String d10 = dayOfMonth(10), d20 = dayOfMonth(20);
		// 30 is below 40. The 20th is clicked first, so the label holds a text that must then be
		// cleared, not one that was simply never set.
		check(KSStringUtil.stringToDateShort(d10), 30);
		check(KSStringUtil.stringToDateShort(d20), 91);
		Activity a = Robolectric.buildActivity(MyHealthHistoryActivity.class).setup().get();
		CalendarView calendar = (CalendarView) a.findViewById(R.id.calendar);
		TestSupport.waitFor(() -> calendar.findViewWithTag(d10).isActivated());
		TextView point = (TextView) a.findViewById(R.id.textPoint);
		calendar.findViewWithTag(d20).performClick();
		TestSupport.waitFor(() -> "正常".equals(point.getText().toString()));
		calendar.findViewWithTag(d10).performClick();
		TestSupport.waitFor(() -> "".equals(point.getText().toString()));
	}

	@Test
	public void settingsClearTheCacheAndLogOut() throws Exception {
		// A 64 KiB file in ImageLoader's disk cache gives the cleanup row a non-empty size.
		File dir = ImageLoader.getInstance().getDiskCache().getDirectory();
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "cached.img"))) {
			out.write(new byte[64 * 1024]);
		}
		Activity a = Robolectric.buildActivity(MySetActivity.class).setup().get();
		View row = a.findViewById(R.id.parent).findViewWithTag(R.string.myself_cleanup);
		// The size text inside the row is found by the tag "numTextId".
		TextView size = (TextView) row.findViewWithTag("numTextId");
		assertEquals(KSFileUtil.getCacheSize(), size.getText().toString());
		assertTrue(dir.list().length > 0);
		row.performClick();
		assertEquals(a.getString(R.string.myself_cleansuccess), ShadowToast.getTextOfLatestToast());
		// After cleaning, the size text is empty and the cache folder holds no files.
		assertEquals("", size.getText().toString());
		assertEquals(0, dir.list().length);

		// log out: the saved user goes and the log-in page opens
		ViewGroup parent = (ViewGroup) a.findViewById(R.id.parent);
		// The log-out row is the last child of the parent layout.
		parent.getChildAt(parent.getChildCount() - 1).performClick();
		// In this confirmation dialog, the cancelView button is the one that goes on to log out,
		// as the next two assertions show.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelView).performClick();
		assertEquals(null, LocalFileImpl.getInstance().getLoginUserInfo(a));
		assertEquals(LoginLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void healthRecordListsADaysChecksAndOpensOne() {
		String d10 = dayOfMonth(10);
		Map<String, Object> older = check(KSStringUtil.stringToDateShort(d10), 85);
		Activity a = Robolectric.buildActivity(MyHealthDBActivity.class).setup().get();
		CalendarView calendar = (CalendarView) a.findViewById(R.id.calendar);
		TestSupport.waitFor(() -> calendar.findViewWithTag(d10).isActivated());
		calendar.findViewWithTag(d10).performClick();
		LinearLayout rows = (LinearLayout) a.findViewById(R.id.parent);
		// One check that day gives one row. The row shows the score with 100 added back (85 from a
		// stored -15) and the time of day taken from createTime.
		TestSupport.waitFor(() -> rows.getChildCount() == 1);
		assertEquals("85", ((TextView) rows.getChildAt(0).findViewById(R.id.healthIcon)).getText().toString());
		assertEquals("09:30:00", ((TextView) rows.getChildAt(0).findViewById(R.id.healthdbTimes)).getText().toString());
		rows.getChildAt(0).performClick();
		// Opening a record is asynchronous, so the test waits for the started intent before it
		// takes it.
		TestSupport.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent result = shadowOf(a).getNextStartedActivity();
		assertEquals(DotryResultActivity.class.getName(), result.getComponent().getClassName());
		assertTrue(Backend.same(older.get("hisId"), ((Map<?, ?>) result.getSerializableExtra("data")).get("hisId")));
	}

	@Test
	public void curveHasAPointForEachCheck() {
		Calendar c = Calendar.getInstance();
		// Checks are placed two days ago, yesterday and today, scoring 60, 85 and 88.
		c.add(Calendar.DAY_OF_MONTH, -2);
		check(c.getTime(), 60);
		c.add(Calendar.DAY_OF_MONTH, 1);
		check(c.getTime(), 85);
		check(new Date(), 88);
		Activity a = Robolectric.buildActivity(MyHealthHistoryAnalyseActivity.class).setup().get();
		LineChart chart = (LineChart) a.findViewById(R.id.lineChart2);
		// The chart's data is read from its "data" field by reflection, and the test waits until
		// that field is set.
		TestSupport.waitFor(() -> ReflectionHelpers.getField(chart, "data") != null);
		LineData data = ReflectionHelpers.getField(chart, "data");
		assertEquals(3, data.getXVals().size());
		// substring(5) drops the "yyyy-" part, so the last x label must be today's "MM-dd".
		assertEquals(KSStringUtil.getDatyStr(new Date()).substring(5), data.getXVals().get(2));
		assertEquals(3, data.getDataSets().get(0).entries.size());
		// oldest first: the checks of 60, 85 and 88 plot in the order of their scores
		java.util.List<com.github.mikephil.charting.data.Entry> e = data.getDataSets().get(0).entries;
		assertTrue(e.get(0).getVal() < e.get(1).getVal() && e.get(1).getVal() < e.get(2).getVal());
	}

	@Test
	public void recommendedAppsAreListed() {
		Activity a = Robolectric.buildActivity(MyRecommendActivity.class).setup().get();
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		// The pull-to-refresh list wraps the app's adapter in a HeaderViewListAdapter. Unwrapping
		// it means only the app's rows are counted.
		ListAdapter apps = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		// There is one row for each row in the recommends table.
		TestSupport.waitFor(() -> apps.getCount() == b.table("recommends").size());
		View row = apps.getView(0, null, lv);
		assertEquals(b.table("recommends").get(0).get("appName"), ((TextView) row.findViewById(R.id.textTitle)).getText().toString());
	}

	@Test
	public void adviceIsSentAndKept() {
		Activity a = Robolectric.buildActivity(MyAdviceActivity.class).setup().get();
		LinearLayout setting = (LinearLayout) a.findViewById(R.id.setting);
		// The text box is found by searching the setting layout depth first.
		EditText edit = findEdit(setting);
		edit.setText("希望加上夜间模式");
		a.findViewById(R.id.adbice_btn).performClick();
		TestSupport.waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.success_suggest), ShadowToast.getTextOfLatestToast());
		// The advice is stored in feedbacks under this user's userId.
		assertEquals("希望加上夜间模式", b.list("feedbacks", "userId", user.get("userId")).get(0).get("feedContent"));
	}

	@Test
	public void feedbackIsSentAndListed() {
		Activity a = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
		((EditText) a.findViewById(R.id.editContent)).setText("拍照按钮太小");
		((EditText) a.findViewById(R.id.editPhone)).setText("13900000000");
		a.findViewById(R.id.buttonConfirm).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));	// the thanks come 2 s after the sync
		// Once the delay has passed, the page finishes and starts the feedback list.
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(MyFeedBackListActivity.class.getName(), next.getComponent().getClassName());

		Activity list = Robolectric.buildActivity(MyFeedBackListActivity.class, next).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.listView);
		TestSupport.waitFor(() -> listView.getAdapter().getCount() > 0);
		// The test reads the list's last row for the feedback just sent.
		View row = listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView);
		assertEquals("拍照按钮太小", ((TextView) row.findViewById(R.id.textContent)).getText().toString());
	}

	@Test
	public void emptyFeedbackIsRefusedOnTheSpot() {
		Activity a = Robolectric.buildActivity(MyFeedBackActivity.class).setup().get();
		a.findViewById(R.id.buttonConfirm).performClick();
		// Nothing was typed, so the refusal toast shows at once and the page stays open.
		assertEquals("大师，意见没填呢\n留下qq或电话，好给您寄奖品呀", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	/**
	 * Depth-first search in child order. Returns the first EditText found, or null when the
	 * subtree holds none.
	 */
	private static EditText findEdit(View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
				EditText e = findEdit(((android.view.ViewGroup) v).getChildAt(k));
				if (e != null) return e;
			}
		}
		return null;
	}
}
