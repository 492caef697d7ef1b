/*
 * Robolectric tests for the constitution test, its result and habit pages, the cold/heat, blood
 * and age result pages and the robot page, all run against the backend that TestSupport supplies.
 * Before each test, setUp stores user 1 as the logged-in user and caches every constitution by its
 * code in LocalFileImpl. Each test builds one screen from an Intent whose "data" extra is a map,
 * then clicks its views. It waits with TestSupport.waitFor for asynchronous replies. It then
 * checks the next started activity, toasts, dialogs, the stored last constitution result or
 * backend tables. Every test ends with TestSupport.drain.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.habit.DotryHabitActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryAgeResultActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryHanreResultActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryRobotActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiAskOneActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiAskTwoActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiResultOneActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiResultTwoActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryXueyeResultActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorListActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Job 5: the constitution test in two rounds, the cold/heat, blood and age results, the habit page and the robot. */
@RunWith(RobolectricTestRunner.class)
public class TizhiJobsTest {
	/**
	 * Taken from TestSupport before each test; tests read its tables, such as "plantasks" and
	 * "tizhi", to check what the screens wrote or will load.
	 */
	private Backend b;

	@Before
	public void setUp() {
		b = TestSupport.backend();
		// Screens that act for the user then send userId 1, for example when adding a plan; the
		// public fields are copied into a HashMap before they are saved.
		LocalFileImpl.getInstance().saveLoginUserInfo(RuntimeEnvironment.getApplication(),
				new HashMap<String, Object>((Map<String, Object>) Backend.pub(b.user("1"))));
		// what MainActivity keeps from /tongue2/tizhiList.htm: the constitutions by code
		Map<String, Object> info = new HashMap<String, Object>();
		// Each row is stored under its "code"; if two rows shared a code, the later one would
		// replace the earlier.
		for (Map<String, Object> t : b.list("tizhi", null, null)) info.put((String) t.get("code"), new HashMap<String, Object>((Map<String, Object>) Backend.pub(t)));
		LocalFileImpl.getInstance().saveResultInfo(RuntimeEnvironment.getApplication(), info);
	}

	@After
	public void drain() {
		// Runs after every test, including failed ones.
		TestSupport.drain();
	}

	/**
	 * Builds an explicit Intent for the given screen. A null map adds no "data" extra, and the
	 * tests that pass null have already saved the last constitution result for the screen to read.
	 */
	static Intent intent(Class<?> c, Map<String, Object> data) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		if (data != null) i.putExtra("data", (Serializable) data);
		return i;
	}

	/**
	 * Copies the pairs into a HashMap, which is Serializable and so can go into an Intent extra.
	 */
	static Map<String, Object> map(Object... kv) {
		return new HashMap<String, Object>(Backend.map(kv));
	}

	/** Loads the questions, ticks the rows whose text contains one of the given words, and presses "选好了". */
	static ListView answer(Activity a, String... words) {
		// The adapter's last row holds the confirm button rather than a question, so waiting for
		// more than one row means the questions have arrived.
		ListView list = a.findViewById(R.id.listView);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
		ListAdapter ad = list.getAdapter();
		// Stops before the last row, so the confirm row is never ticked.
		for (int i = 0; i < ad.getCount() - 1; i++) {
			String q = String.valueOf(((Map<?, ?>) ad.getItem(i)).get("question"));
			// A question is clicked once for each given word it contains; with no words nothing is
			// ticked, which the empty-answer tests rely on.
			for (String w : words) if (q.contains(w)) list.performItemClick(null, i, i);
		}
		// Builds a view for the confirm row with no view to reuse and clicks the button found in
		// it.
		ad.getView(ad.getCount() - 1, null, list).findViewById(R.id.buttonConfirm).performClick();
		return list;
	}

	static Intent next(Activity a) {
		// A one-element array lets the lambda keep the intent it found: getNextStartedActivity
		// removes the intent it returns, so asking a second time would give null.
		Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void partOneScoresTheTickedSymptomsAndShowsTheConstitution() {
		// the tongue scan said 阳虚 or 阴虚; the ticked 阴虚 symptoms outscore the 阳虚 one
		Activity ask = Robolectric.buildActivity(DotryTizhiAskOneActivity.class, intent(DotryTizhiAskOneActivity.class,
				map("code", "TB、TC", "codeName", "阳虚、阴虚", "codeReal", "TB,TC", "hisId", "7"))).setup().get();
		// Ticks the rows containing these three symptom phrases, then confirms.
		answer(ask, "手脚发凉", "手心脚心", "口干咽燥");
		Intent result = next(ask);
		assertEquals(DotryTizhiResultOneActivity.class.getName(), result.getComponent().getClassName());
		// The first round stores its outcome locally before it opens the result screen, and the
		// result screen reads it from there.
		Map<String, Object> saved = LocalFileImpl.getInstance().getLastResultTizhi(ask);
		assertEquals("TC", saved.get("viewResultCode"));
		assertEquals("阴虚", saved.get("viewResult"));

		BaseActivity one = Robolectric.buildActivity(DotryTizhiResultOneActivity.class, result).setup().get();
		// The result pages are fragments attached after setup, so the test waits until at least
		// one exists.
		TestSupport.waitFor(() -> !one.getSupportFragmentManager().getFragments().isEmpty());
		ImageView page1 = null;
		for (android.support.v4.app.Fragment f : one.getSupportFragmentManager().getFragments()) {
			if (f.getClass().getSimpleName().equals("ResultFragment1")) page1 = f.getView().findViewById(R.id.imageView);
		}
		// Checks the picture was created from tizhi_yinxu1, the page that goes with result code
		// TC.
		assertEquals(R.drawable.tizhi_yinxu1, shadowOf(page1.getDrawable()).getCreatedFromResId());
		one.findViewById(R.id.buttonGo).performClick();
		assertEquals("com.jalsavel.semihealth.activity.dotry.other.DotryTizhiResultTwoActivity", shadowOf(one).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void constitutionPagesComeBackWhenTheScreenIsRecreated() {
		// Saving the result first lets the screen start without intent data.
		LocalFileImpl.getInstance().saveLastResultTizhi(RuntimeEnvironment.getApplication(), map("viewResultCode", "TC", "viewResult", "阴虚"));
		ActivityController<DotryTizhiResultOneActivity> c = Robolectric.buildActivity(DotryTizhiResultOneActivity.class,
				intent(DotryTizhiResultOneActivity.class, null)).setup();
		c.recreate();	// as a rotation does
		ImageView page1 = null;
		for (android.support.v4.app.Fragment f : c.get().getSupportFragmentManager().getFragments()) {
			if (f.getClass().getSimpleName().equals("ResultFragment1")) page1 = f.getView().findViewById(R.id.imageView);
		}
		// After recreation the first page still shows the TC picture, so the pages are rebuilt
		// from the stored result.
		assertEquals(R.drawable.tizhi_yinxu1, shadowOf(page1.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void partOneWithNothingTickedAsksForASymptom() {
		Activity ask = Robolectric.buildActivity(DotryTizhiAskOneActivity.class, intent(DotryTizhiAskOneActivity.class,
				map("code", "TB、TC", "codeName", "阳虚、阴虚", "codeReal", "TB,TC", "hisId", "7"))).setup().get();
		// Confirms with nothing ticked.
		answer(ask);
		assertEquals("请至少勾选一个症状！", ShadowToast.getTextOfLatestToast());
		// Null means the screen started no other activity.
		assertNull(shadowOf(ask).getNextStartedActivity());
	}

	@Test
	public void partTwoFindsTheFinerConstitutionAndOpensTheHabits() {
		Activity ask = Robolectric.buildActivity(DotryTizhiAskTwoActivity.class, intent(DotryTizhiAskTwoActivity.class,
				map("code", "TB", "hisId", "7"))).setup().get();
		// The description for code TB is on screen as soon as the activity is set up.
		assertTrue(((TextView) ask.findViewById(R.id.textDesc)).getText().toString().startsWith("阳虚之人常兼寒湿"));
		answer(ask, "关节冷痛");
		assertEquals(DotryHabitActivity.class.getName(), next(ask).getComponent().getClassName());
		// Ticking the joint-pain row turns TB into the finer code TK.
		assertEquals("TK", LocalFileImpl.getInstance().getLastResultTizhi(ask).get("viewResultCode"));
	}

	@Test
	public void partTwoWithNothingTickedKeepsTheFirstConstitution() {
		Activity ask = Robolectric.buildActivity(DotryTizhiAskTwoActivity.class, intent(DotryTizhiAskTwoActivity.class,
				map("code", "TB", "hisId", "7"))).setup().get();
		answer(ask);
		// With nothing ticked, the second round asks for confirmation instead of going on.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DotryHabitActivity.class.getName(), next(ask).getComponent().getClassName());
		// Confirming keeps the first round's constitution as the stored result.
		assertEquals("阳虚", LocalFileImpl.getInstance().getLastResultTizhi(ask).get("viewResult"));
	}

	@Test
	public void resultTwoAddsTheChosenRecommendedPlan() {
		LocalFileImpl.getInstance().saveLastResultTizhi(RuntimeEnvironment.getApplication(), map("viewResultCode", "TB", "viewResult", "阳虚"));
		Activity two = Robolectric.buildActivity(DotryTizhiResultTwoActivity.class, intent(DotryTizhiResultTwoActivity.class, null)).setup().get();
		GridView grid = two.findViewById(R.id.gridView);
		// The recommended plans load asynchronously into the grid.
		TestSupport.waitFor(() -> grid.getAdapter().getCount() > 0);
		two.findViewById(R.id.buttonConfirm).performClick();
		assertEquals("还没选择调理方！", ShadowToast.getTextOfLatestToast());

		// The first plan's itemId is read before choosing it, so the backend row can be matched
		// afterwards.
		Object itemId = ((Map<?, ?>) grid.getAdapter().getItem(0)).get("itemId");
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageButton).performClick();
		two.findViewById(R.id.buttonConfirm).performClick();
		// Confirms in the dialog that opens after pressing confirm with a plan chosen.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonConfirm).performClick();
		// Adding goes through the backend, so the test waits for the success toast.
		TestSupport.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		// The ids are compared with Backend.same, not equals.
		assertTrue(b.list("plantasks", "userId", "1").stream().anyMatch(t -> Backend.same(t.get("itemId"), itemId)));
	}

	@Test
	public void habitPageListsTheDayForTheStoredConstitution() {
		LocalFileImpl.getInstance().saveLastResultTizhi(RuntimeEnvironment.getApplication(), map("viewResultCode", "TB", "viewResult", "阳虚"));
		Activity a = Robolectric.buildActivity(DotryHabitActivity.class, intent(DotryHabitActivity.class, null)).setup().get();
		assertEquals("阳虚", ((TextView) a.findViewById(R.id.textResult)).getText().toString());
		ListView list = a.findViewById(R.id.listView);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
		StringBuilder items = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> m = (Map<?, ?>) list.getAdapter().getItem(i);
			// Collects "doTime itemName;" for each row so the whole day can be checked in a single
			// comparison.
			items.append(m.get("doTime")).append(' ').append(m.get("itemName")).append(';');
		}
		// the 阳虚 items take the place of the general ones at the same time of day
		assertEquals("07:00 晒背;12:30 午休;19:30 散步;22:30 泡脚;", items.toString());
	}

	@Test
	public void habitPageWithoutATestOffersOne() {
		// This test stores no constitution result before the habit page opens.
		Activity a = Robolectric.buildActivity(DotryHabitActivity.class, intent(DotryHabitActivity.class, null)).setup().get();
		assertEquals("还未体检", ((TextView) a.findViewById(R.id.textDesc)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonDotry).getVisibility());
	}

	/**
	 * Polls the arc until it shows exactly value, because the page may set its progress after
	 * setup has finished.
	 */
	static void waitForArc(Activity a, int id, int value) {
		ArcProgress arc = a.findViewById(id);
		TestSupport.waitFor(() -> arc.getProgress() == value);
	}

	@Test
	public void coldHeatBloodAndAgePagesShowTheScan() throws Exception {
		// a cold, blocked tongue: the stand-in gives hanre -0.7, huoli 70, xueqi 80, yutong 0.8 and a score of -20
		Activity hanre = Robolectric.buildActivity(DotryHanreResultActivity.class, intent(DotryHanreResultActivity.class, scan(1))).setup().get();
		assertEquals("您属于寒性体质", ((TextView) hanre.findViewById(R.id.textTitle1)).getText().toString());
		assertEquals("寒", ((TextView) hanre.findViewById(R.id.textTag1)).getText().toString());
		waitForArc(hanre, R.id.progressArc1, 65);
		// share: the text on the page goes to the chosen platform
		hanre.findViewById(R.id.barItemRight).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.shareQzone).performClick();
		// The share is checked through the log messages under the "UMSocialService" tag.
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("UMSocialService").stream().anyMatch(l -> l.msg.contains("content=您属于寒性体质：精神虚弱")));

		Activity xueye = Robolectric.buildActivity(DotryXueyeResultActivity.class, intent(DotryXueyeResultActivity.class, scan(2))).setup().get();
		assertEquals("您的血液运行瘀阻", ((TextView) xueye.findViewById(R.id.textTitle2)).getText().toString());
		waitForArc(xueye, R.id.progressArc2, 56);

		// body age: the user's 37 years, one older for every 2 points lost
		Activity age = Robolectric.buildActivity(DotryAgeResultActivity.class, intent(DotryAgeResultActivity.class, scan(4))).setup().get();
		// With a score of -20, 20 points lost at 2 points a year gives 37 + 10 = 47.
		assertEquals("47", ((TextView) age.findViewById(R.id.textAge)).getText().toString());
		assertTrue(((TextView) age.findViewById(R.id.textDesc)).getText().toString().contains("50多岁的中老年人"));
	}

	@Test
	public void aGuestRetakesTheBloodTest() throws Exception {
		Activity xueye = Robolectric.buildActivity(DotryXueyeResultActivity.class, intent(DotryXueyeResultActivity.class, scan(2))).setup().get();
		// The login is removed after the page has opened, so pressing confirm acts as a guest.
		LocalFileImpl.getInstance().delLoginUserInfo(xueye);
		xueye.findViewById(R.id.buttonConfirm).performClick();
		assertEquals(DotryAnalyseActivity.class.getName(), shadowOf(xueye).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void robotPageLeadsToTheDoctors() {
		// Started with no intent data.
		Activity robot = Robolectric.buildActivity(DotryRobotActivity.class).setup().get();
		assertEquals("在线咨询", ((TextView) robot.findViewById(R.id.barTitle)).getText().toString());
		robot.findViewById(R.id.buttonAsk).performClick();
		assertEquals(OnlineAskDoctorListActivity.class.getName(), shadowOf(robot).getNextStartedActivity().getComponent().getClassName());
	}

	/** A check as DotryAnalyseActivity posts it (photo of a cold, blocked tongue) and the result it gets. */
	static Map<String, Object> scan(int hisType) throws Exception {
		// The check type is sent as a string form field.
		return scan("hisType", "" + hisType);
	}

	/** The same, with the given form fields (userId 1 unless given). */
	static Map<String, Object> scan(String... fields) throws Exception {
		// A solid-colour 120x600 image is written as a temporary JPEG for the upload.
		BufferedImage img = new BufferedImage(120, 600, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new java.awt.Color(140, 60, 100));
		g.fillRect(0, 0, 120, 600);
		File photo = File.createTempFile("tongue", ".jpg");
		ImageIO.write(img, "jpg", photo);
		RequestParams params = new RequestParams();
		// Put first so that a userId among the given fields replaces it.
		params.put("userId", "1");
		// Fields come as name-value pairs; an odd trailing name is skipped by the k + 1 bound.
		for (int k = 0; k + 1 < fields.length; k += 2) params.put(fields[k], fields[k + 1]);
		KSHttp.addFile(params, photo.getAbsolutePath());
		Map<String, Object> result = new HashMap<String, Object>();
		KSHttp.post("/tongue2/scanimg.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Only the reply's "result" object is kept; a failed request leaves the map empty.
				result.putAll((Map<String, Object>) KSJson.toMap(response).get("result"));
			}
		});
		// An empty map means no reply yet, so a failed request or an empty "result" keeps this
		// wait from ending.
		TestSupport.waitFor(() -> !result.isEmpty());
		return result;
	}
}
