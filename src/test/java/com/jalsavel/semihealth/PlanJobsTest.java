/*
 * Robolectric tests for the plan pages: today's plan list on the main screen's plan tab, adding
 * plans from the more-plans and cure lists or from advice, finishing a plan, replies and favours,
 * push settings, deleting plans, alerts and the weather header. setUp adds a fresh user with 100
 * points and saves it on the phone. addTask gives the user plans by posting forms to the Backend's
 * HTTP address. Pages are then reached through planTab, built directly from a data-map intent, or
 * built from the intent a page started (open). Tests either wait with TestSupport.waitFor or
 * advance the main looper clock with idle, then assert views, toasts and the Backend's tables.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.activity.plan.PlanAdviceActivity;
import com.jalsavel.semihealth.activity.plan.PlanAlertActivity;
import com.jalsavel.semihealth.activity.plan.PlanCureListActivity;
import com.jalsavel.semihealth.activity.plan.PlanDetailActivity;
import com.jalsavel.semihealth.activity.plan.PlanDoDetailActivity;
import com.jalsavel.semihealth.activity.plan.PlanMoreActivity;
import com.jalsavel.semihealth.activity.plan.PlanMoreListActivity;
import com.jalsavel.semihealth.activity.plan.PlanPlanListActivity;
import com.jalsavel.semihealth.fragment.MainPlanFragment;
import com.jalsavel.semihealth.local.LocalFileImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Plans: today's list, adding from more plans, finishing once, replies, deleting, the push switch, alerts. */
@RunWith(RobolectricTestRunner.class)
public class PlanJobsTest {

	private Backend b;
	/**
	 * The user's Backend row. The test reads userPoint from it after a plan is finished.
	 */
	private Map<String, Object> user;

	@Before
	public void setUp() {
		b = TestSupport.backend();
		long id = b.nextId("users");
		// Here userId is a long. userPoint 100 is the baseline that finishOnceCountsAndAddsPoints
		// measures from.
		user = b.insert("users", Backend.map("id", id, "userId", id, "userName", "1390000" + id, "nickName", "调理" + id,
				"photo", "", "status", 0, "userPoint", 100, "userGrade", 2));
		// A copy is saved on the phone, so later changes to the Backend row do not show up in the
		// saved user.
		LocalFileImpl.getInstance().saveLoginUserInfo(RuntimeEnvironment.getApplication(), new HashMap<String, Object>(user));
	}

	@After
	public void drain() {
		TestSupport.drain();
	}

	@Test
	public void addPlanFromMorePlansShowsItToday() {
		PlanMoreActivity more = Robolectric.buildActivity(PlanMoreActivity.class).setup().get();
		ListView cats = more.findViewById(R.id.listView);
		// Runs the page's delayed work for a second before waiting for the four categories.
		idle(1000);
		TestSupport.waitFor(() -> cats.getAdapter().getCount() == 4);
		shadowOf(cats).performItemClick(1);	// 运动
		PlanMoreListActivity list = open(PlanMoreListActivity.class);
		ListView items = list.findViewById(R.id.listView);
		// The chosen category lists two plans.
		TestSupport.waitFor(() -> items.getAdapter().getCount() == 2);
		assertEquals("运动", ((TextView) list.findViewById(R.id.textTitle)).getText().toString());

		// Confirming before any plan is ticked gives the refusal toast and adds nothing.
		list.findViewById(R.id.buttonConfirm).performClick();
		assertEquals("还没选择调理方！", ShadowToast.getTextOfLatestToast());
		row(items, 0).findViewById(R.id.imageButton).performClick();	// 八段锦
		list.findViewById(R.id.buttonConfirm).performClick();
		AlertDialog plan = ShadowAlertDialog.getLatestAlertDialog();
		plan.findViewById(R.id.textView4).performClick();	// 14 days
		plan.findViewById(R.id.buttonConfirm).performClick();
		TestSupport.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));

		// Choosing 14 days sets targetTimes to 14 on the new task.
		Map<String, Object> task = b.list("plantasks", "userId", user.get("userId")).get(0);
		assertEquals(14, task.get("targetTimes"));
		LinearLayout today = planTab();
		TestSupport.waitFor(() -> texts(today).contains("八段锦"));
		assertTrue(texts(today).contains("↑8"));	// first time: 1*1*basePoint
	}

	@Test
	public void finishOnceCountsAndAddsPoints() {
		// Item 402 with canChallenge false.
		addTask("402", "false");
		LinearLayout today = planTab();
		TestSupport.waitFor(() -> today.getChildCount() == 3);	// header, task, foot
		// Child 1 is the task row, between the header and the foot.
		today.getChildAt(1).performClick();
		PlanDoDetailActivity detail = open(PlanDoDetailActivity.class);
		detail.findViewById(R.id.buttonConfirm).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// One finish shows one day done, disables the button, counts 1 in the Backend and takes
		// the user from 100 to 104 points.
		assertEquals("已完成天数 1", ((TextView) detail.findViewById(R.id.textDays)).getText().toString());
		assertFalse(detail.findViewById(R.id.buttonConfirm).isEnabled());
		Map<String, Object> task = b.list("plantasks", "userId", user.get("userId")).get(0);
		assertEquals(1, task.get("finishTimes"));
		assertEquals(104, user.get("userPoint"));
		// With canChallenge false, the challenge alert text stays hidden.
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textAlert).getVisibility());

		// a second time today (from the list as it was drawn) is refused by the stand-in
		today.getChildAt(1).performClick();
		PlanDoDetailActivity again = open(PlanDoDetailActivity.class);
		again.findViewById(R.id.buttonConfirm).performClick();
		TestSupport.waitFor(() -> "今天已经完成过了".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void challengeStartsAgainAfterAMissedDay() {
		// A challenge task that already has two finishes and a last date far in the past, so
		// today's finish follows a missed day.
		Map<String, Object> task = addTask("401", "true");
		// These puts change the map that addTask returned. The finishTimes assertion below reads
		// the same map.
		task.put("finishTimes", 2);
		task.put("lastDate", "2000-01-01 08:00:00");
		LinearLayout today = planTab();
		TestSupport.waitFor(() -> today.getChildCount() == 3);
		today.getChildAt(1).performClick();
		PlanDoDetailActivity detail = open(PlanDoDetailActivity.class);
		detail.findViewById(R.id.buttonConfirm).performClick();
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

		// The count starts again at 1 rather than reaching 3, and the alert text shows.
		assertEquals(1, task.get("finishTimes"));
		assertEquals(View.VISIBLE, ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textAlert).getVisibility());
	}

	@Test
	public void replyOnAPlanAndFavourIt() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("itemId", "301");
		PlanDetailActivity a = Robolectric.buildActivity(PlanDetailActivity.class, intent(PlanDetailActivity.class, data)).setup().get();
		WebView web = a.findViewById(R.id.webView);
		TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		assertTrue(get(shadowOf(web).getLastLoadedUrl()).contains("山药薏米粥"));	// the item's page, served by the stand-in
		a.findViewById(R.id.tabPlanReply).performClick();
		// Lets the switch to the reply tab run before its views are used.
		idle(200);
		EditText edit = a.findViewById(R.id.editText);
		// Sending with an empty box gives the toast and posts nothing.
		a.findViewById(R.id.buttonSend).performClick();
		assertEquals("内容不能为空哦~", ShadowToast.getTextOfLatestToast());

		edit.setText("喝了一周，胃口好多了");
		a.findViewById(R.id.buttonSend).performClick();
		TestSupport.waitFor(() -> "评论成功！".equals(ShadowToast.getTextOfLatestToast()));
		ListView replies = a.findViewById(android.R.id.list);
		ListAdapter rows = ((HeaderViewListAdapter) replies.getAdapter()).getWrappedAdapter();
		TestSupport.waitFor(() -> rows.getItemViewType(0) == 1);	// a reply row, no longer the placeholder
		// The sent reply is the only row for item 301.
		assertEquals(1, rows.getCount());
		View row = rows.getView(0, null, replies);
		assertTrue(texts(row).contains("喝了一周，胃口好多了"));
		row.findViewById(R.id.textFavour).performClick();
		TextView favour = row.findViewById(R.id.textFavour);
		TestSupport.waitFor(() -> "1".equals(favour.getText().toString()));
		// After one favour, reFavours holds exactly this user's id as a string.
		assertEquals(String.valueOf(user.get("userId")), b.list("planreplies", "itemId", "301").get(0).get("reFavours"));
	}

	@Test
	public void favourOfAnotherUserWhoseIdContainsMineLeavesMyIconOff() {
		long id = b.nextId("planreplies");
		// reFavours is this user's id with "0" appended, e.g. id 5 gives "50". The id therefore
		// appears in it only as a substring.
		b.insert("planreplies", Backend.map("id", id, "reId", id, "itemId", "302", "userId", user.get("userId"), "reUserId", "",
				"reContent", "不错", "reAddTime", Backend.now(), "reFavours", user.get("userId") + "0"));
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("itemId", "302");
		PlanDetailActivity a = Robolectric.buildActivity(PlanDetailActivity.class, intent(PlanDetailActivity.class, data)).setup().get();
		a.findViewById(R.id.tabPlanReply).performClick();
		idle(200);
		ListView replies = a.findViewById(android.R.id.list);
		ListAdapter rows = ((HeaderViewListAdapter) replies.getAdapter()).getWrappedAdapter();
		ViewGroup pull = (ViewGroup) replies.getParent();
		while (!(pull instanceof com.handmark.pulltorefresh.library.PullToRefreshListView)) pull = (ViewGroup) pull.getParent();
		ReadJobsTest.pullDown((com.handmark.pulltorefresh.library.PullToRefreshListView) pull);
		TestSupport.waitFor(() -> rows.getItemViewType(0) == 1);
		TextView favour = rows.getView(0, null, replies).findViewById(R.id.textFavour);
		// The count is 1, but the icon is the off one, because the favour belongs to a different
		// id.
		assertEquals("1", favour.getText().toString());
		assertEquals(R.drawable.circle_favour_off, shadowOf(favour.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	@Test
	public void deleteAPlanAndSetItsPush() {
		Map<String, Object> task = addTask("101", "false");
		LinearLayout today = planTab();
		TestSupport.waitFor(() -> today.getChildCount() == 3);

		// A long click on the task row opens its menu.
		today.getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);	// 提醒设置
		AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
		// After one click on the hour-up button, the saved push time is 09:00 and push is enabled.
		push.findViewById(R.id.imageAddHour).performClick();
		push.findViewById(R.id.buttonConfirm).performClick();
		TestSupport.waitFor(() -> "设置成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(true, task.get("pushEnable"));
		assertEquals("09:00", task.get("pushTime"));

		today.getChildAt(1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);	// 删除计划
		// Confirming the delete removes the user's only task.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> b.list("plantasks", "userId", user.get("userId")).isEmpty());
	}

	@Test
	public void readAndDeleteAlerts() {
		// Two tasks give two alerts.
		addTask("102", "false");
		addTask("202", "false");
		PlanAlertActivity a = Robolectric.buildActivity(PlanAlertActivity.class).setup().get();
		ListView list = a.findViewById(R.id.listView);
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
		assertTrue(texts(row(list, 0)).contains("新计划：快走三十分钟"));
		// The regex keeps the digits after "result": in the reply. Once the page has loaded its
		// alerts, the count the Backend reports is 0.
		assertEquals("0", post("/liliao/getAlertCount.htm", "userId=" + user.get("userId")).replaceAll(".*\"result\":(\\d+).*", "$1"));

		// Clicking an alert and confirming deletes it, leaving the other alert both on the page
		// and in the Backend.
		shadowOf(list).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> b.list("planalerts", "userId", user.get("userId")).size() == 1);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("新计划：黄芪红枣茶", b.list("planalerts", "userId", user.get("userId")).get(0).get("alertTitle"));
	}

	/** Today's plan list with plan 301 taken, after its load. */
	private ListView openDayList() {
		// content carries today's date, which picks the day the list shows.
		addTask("301", "false");
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("content", Backend.today());
		Activity a = Robolectric.buildActivity(PlanPlanListActivity.class, intent(PlanPlanListActivity.class, data)).setup().get();
		idle(1000);
		return a.findViewById(R.id.listView);
	}

	@Test
	public void dayListShowsDaysLeft() {
		ListView list = openDayList();
		// View type 0 is a plan row, not the placeholder.
		TestSupport.waitFor(() -> list.getAdapter().getItemViewType(0) == 0);
		String shown = texts(row(list, 0));
		// Item 301 has a target of 7 and shows 6 days left on the day it was taken.
		assertTrue(shown, shown.contains("山药薏米粥|") && shown.contains("目标7次|剩余6天|"));
		shadowOf(list).performItemClick(0);
		PlanDetailActivity detail = open(PlanDetailActivity.class);
		assertEquals("301", ((Map<?, ?>) detail.getIntent().getSerializableExtra("data")).get("itemId"));
	}

	@Test
	public void dayListLaysOutItsPlanRowAgain() {
		ListView list = openDayList();
		// Waits until exactly one row is laid out and it is not type 1.
		TestSupport.waitFor(() -> list.getChildCount() == 1 && list.getAdapter().getItemViewType(0) != 1);
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();	// the row view goes to the list's recycle bin
		idle(100);
		// After the data change, the same single row must be laid out again.
		assertEquals(1, list.getChildCount());
	}

	@Test
	public void cureListLeavesOutPlansAlreadyTaken() {
		addTask("201", "false");
		LinearLayout today = planTab();	// today's list records the items the user has
		TestSupport.waitFor(() -> today.getChildCount() == 3);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", "气虚");	// as a result's viewResult names it
		Activity a = Robolectric.buildActivity(PlanCureListActivity.class, intent(PlanCureListActivity.class, data)).setup().get();
		GridView grid = a.findViewById(R.id.gridView);
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 3);	// 102, 301, 401; not 201
		// Position 2 is item 401, as the later lookup of item 401's task confirms.
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.imageButton).performClick();
		a.findViewById(R.id.buttonConfirm).performClick();
		// Confirming the dialog without picking days leaves targetTimes at 7.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonConfirm).performClick();
		TestSupport.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		Map<String, Object> task = b.list("plantasks", "itemId", "401").get(0);
		assertEquals(user.get("userId"), task.get("userId"));
		assertEquals(7, task.get("targetTimes"));
	}

	@Test
	public void cureListKeepsAPlanWhoseIdIsOnlyPartOfATakenOne() {
		((KSApplication) RuntimeEnvironment.getApplication()).putAppData("plan_myitems", "2010");	// the ids the plan tab keeps
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("title", "气虚");
		Activity a = Robolectric.buildActivity(PlanCureListActivity.class, intent(PlanCureListActivity.class, data)).setup().get();
		GridView grid = a.findViewById(R.id.gridView);
		TestSupport.waitFor(() -> grid.getAdapter().getCount() == 4);	// 102, 201, 301, 401
	}

	@Test
	public void adviceAddsTheCheckedRecommendations() {
		Map<String, Object> result = new HashMap<String, Object>();
		// Two result parts, each with a grade and a result name, stand in for the last tongue
		// result the advice page reads.
		result.put("SIDE", new HashMap<String, Object>(Backend.map("grade", 2, "result", "脾气虚弱")));
		result.put("TIP", new HashMap<String, Object>(Backend.map("grade", 1, "result", "心火偏旺")));
		LocalFileImpl.getInstance().saveLastResult(RuntimeEnvironment.getApplication(), result);
		PlanAdviceActivity a = Robolectric.buildActivity(PlanAdviceActivity.class).setup().get();
		LinearLayout content = a.findViewById(R.id.layoutContent);
		TestSupport.waitFor(() -> content.getChildCount() > 0);
		assertTrue(texts(content).contains("茶饮|枸杞菊花茶|"));
		content.findViewById(R.id.imageButton).performClick();	// uncheck the first one
		a.findViewById(R.id.buttonConfirm).performClick();
		TestSupport.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, b.list("plantasks", "userId", user.get("userId")).size());	// 101, 102, 301, 401 less the first
		assertTrue(b.list("plantasks", "itemId", "101").stream().noneMatch(t -> Backend.same(t.get("userId"), user.get("userId"))));
	}

	@Test
	public void adviceWithoutATongueResultShowsTheRefusal() {
		// No last result is saved in this test, so the page refuses.
		Robolectric.buildActivity(PlanAdviceActivity.class).setup();
		TestSupport.waitFor(() -> "请先完成舌诊检测".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void weatherPageShowsTheLocatedCitysWeather() {
		View page = planTab().getRootView();	// the place: the location stand-in's default, 北京市
		TestSupport.waitFor(() -> "北京".equals(MonitorJobsTest.text(page, R.id.textCity)));
		assertEquals("26|晴|北风3-4级|穿衣:热", MonitorJobsTest.text(page, R.id.textTemperature) + "|"
				+ MonitorJobsTest.text(page, R.id.textWeather) + "|" + MonitorJobsTest.text(page, R.id.textWind) + "|"
				+ MonitorJobsTest.text(page, R.id.textDesc));
		assertEquals("北京", LocalFileImpl.getInstance().getWeather(RuntimeEnvironment.getApplication()).get("currentCity"));

		// Province, city and district, comma separated. The property is cleared in finally so
		// later tests see the default location again.
		System.setProperty("semihealth.location", "广东省,广州市,天河区");
		try {
			View second = planTab().getRootView();
			TestSupport.waitFor(() -> "广州".equals(MonitorJobsTest.text(second, R.id.textCity)));
			assertEquals("31|多云", MonitorJobsTest.text(second, R.id.textTemperature) + "|"
					+ MonitorJobsTest.text(second, R.id.textWeather));
		} finally {
			System.clearProperty("semihealth.location");
		}
	}

	// ---- helpers ----

	/** The plan tab of the main screen, opened by its bottom button; returns its list of today's plans. */
	private LinearLayout planTab() {
		// A saved last result lets the main screen show its tabs. Each call saves one again and
		// builds a new MainActivity.
		Map<String, Object> last = new HashMap<String, Object>();
		last.put("hisId", 1);
		last.put("score", 72);
		last.put("addTime", com.jalsavel.semihealth.util.KSStringUtil.getCurrentDate());
		LocalFileImpl.getInstance().saveLastResult(RuntimeEnvironment.getApplication(), last);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tabPlan).performClick();
		// Runs the tasks that are due now, so the plan fragment is attached before it is searched
		// for.
		idle(0);
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof MainPlanFragment) {
				return f.getView().findViewById(R.id.layoutContent);
			}
		}
		// Fails the test when no MainPlanFragment is attached.
		throw new AssertionError("no plan tab");
	}

	private Map<String, Object> addTask(String itemId, String challenge) {
		// itemIds ends with a comma after the single id, and canChallenge is sent as the string
		// given.
		post("/liliao/addPhyTask.htm", "userId=" + user.get("userId") + "&itemIds=" + itemId + ",&canChallenge=" + challenge);
		List<Map<String, Object>> l = b.list("plantasks", "itemId", itemId);
		// Returns the last row the Backend lists for that item, which every caller uses as the
		// task just added.
		return l.get(l.size() - 1);
	}

	/** Starts the activity the last one asked for, with the same intent. */
	private <T extends Activity> T open(Class<T> c) {
		// Takes and consumes the next intent started anywhere in the app. Fails if there is none
		// or if it names another class.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static Intent intent(Class<?> c, Map<String, Object> data) {
		// The map is copied into a HashMap so it can travel as a Serializable extra.
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("data", new HashMap<String, Object>(data));
	}

	private static View row(ListView list, int position) {
		ListAdapter a = list.getAdapter();
		// Builds a fresh row view with no convertView, not the view shown on screen.
		return a.getView(position, null, list);
	}

	private static String texts(View v) {
		// Joins the texts of all TextViews depth first, each followed by "|". A row with the texts
		// a and b gives "a|b|"; other leaf views add nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + "|";
		StringBuilder s = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) s.append(texts(((ViewGroup) v).getChildAt(k)));
		}
		return s.toString();
	}

	private static void idle(long ms) {
		// Advances the main looper clock by ms and runs every task that falls due within that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static String get(String url) {
		try {
			// Reads the whole body as UTF-8. Any failure becomes an AssertionError, so the test
			// fails.
			return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A form post to the stand-in, as the app's HTTP client sends it. */
	private static String post(String path, String form) {
		try {
			// The address comes from the system property semihealth.host, with path appended.
			HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("semihealth.host") + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			// Returns the reply body as UTF-8. Any I/O error fails the test as an AssertionError.
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
