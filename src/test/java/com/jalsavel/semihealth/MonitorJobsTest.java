/*
 * Covers monitor requests between two users, the city picker on the paid question form, sign-in
 * and topic points, two services and a file download, all against the local Backend server. It
 * also holds helpers that other test classes import. newUser inserts a user row, logIn saves its
 * public form as the phone's logged-in user, post sends form requests as another client would, and
 * row and text read adapter rows. Tests usually seed users and relations, log in, build a screen,
 * and wait for asynchronous replies to show before checking both the screen and the Backend
 * tables.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.activity.KSSelectCityActivity;
import com.jalsavel.semihealth.activity.circle.CircleTopicActivity;
import com.jalsavel.semihealth.activity.circle.CircleTopicPublishActivity;
import com.jalsavel.semihealth.activity.monitor.MonitorActivity;
import com.jalsavel.semihealth.activity.monitor.MonitorListActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskQuestionAddActivity1;
import com.jalsavel.semihealth.customui.KSDialogMoneyLogin;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.task.DownLoadFileTask;
import com.jalsavel.semihealth.util.KSHttp;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MonitorJobsTest {
	@After
	public void drain() {
		TestSupport.drain();
	}

	/** A new user in the stand-in, as registration leaves one. */
	static Map<String, Object> newUser(Backend b, String nick) {
		// One id from nextId fills id and userId and ends the user name. The user starts with 100
		// points and none used, so point tests adjust from there.
		long id = b.nextId("users");
		return b.insert("users", Backend.map("id", id, "userId", id, "userName", "1390000" + id, "userType", "jalsavel",
				"nickName", nick, "photo", "", "signature", "", "status", 0, "age", 30, "userPoint", 100, "userPointUsed", 0,
				"continueLogins", 0, "continuePoints", 0));
	}

	@SuppressWarnings("unchecked")
	static void logIn(Map<String, Object> user) {
		// Backend.pub(user) gives the form that is saved as the logged-in user; the cast is
		// unchecked, hence the suppression.
		LocalFileImpl.getInstance().saveLoginUserInfo(RuntimeEnvironment.getApplication(),
				(Map<String, Object>) Backend.pub(user));
	}

	/** A form post to the stand-in, as another client (the other user's phone, a doctor) sends it. */
	static void post(String path, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		// Pairs are taken two at a time, so kv must have even length or kv[i + 1] throws. Values
		// are URL-encoded as UTF-8 and keys are sent as they are.
		for (int i = 0; i < kv.length; i += 2) body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		// The port comes from the Backend that TestSupport.backend() returns, so posts reach the
		// same server the app is using.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + TestSupport.backend().port() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		// Reading the response makes the request complete before post returns. For a status of 400
		// or above, HttpURLConnection throws an IOException here, which fails the test.
		c.getInputStream().readAllBytes();
	}

	/** Lets a reply that changes nothing on screen arrive and be handled. */
	static void settle() {
		// A fixed 1.5 s by wall clock, passed through TestSupport.waitFor with a condition that
		// turns true only when the time is up. It is used for replies that leave nothing visible
		// to wait on.
		long end = System.currentTimeMillis() + 1500;
		TestSupport.waitFor(() -> System.currentTimeMillis() > end);
	}

	static View row(ListView lv, int position) {
		// Renders a fresh view with no convertView, so each call reflects the adapter's current
		// data.
		return lv.getAdapter().getView(position, null, lv);
	}

	static String text(View row, int id) {
		TextView t = (TextView) row.findViewById(id);
		// A missing id yields "" instead of throwing, so waits can poll rows that do not yet have
		// that view.
		return t == null ? "" : t.getText().toString();
	}

	static ListView openMonitors() {
		MonitorActivity a = Robolectric.buildActivity(MonitorActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.listViewMontor);
		// Waits until the adapter exists and has more than one row before callers read rows by
		// position.
		TestSupport.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		return lv;
	}

	@Test
	public void aFollowedUserIsAskedAndOnceSheAcceptsBothSeeTheMonitor() throws Exception {
		Backend b = TestSupport.backend();
		Map<String, Object> me = newUser(b, "小张"), mother = newUser(b, "张妈妈");
		// I follow my mother, then ask from the monitor screen to watch her results ("我监护的人", then 申请)
		post("/tongue/addAttention.htm", "userId", "" + me.get("userId"), "atUserId", "" + mother.get("userId"));
		logIn(me);
		ListView lv = openMonitors();
		lv.performItemClick(null, 3, 0);
		MonitorListActivity pick = Robolectric.buildActivity(MonitorListActivity.class,
				shadowOf((Activity) lv.getContext()).getNextStartedActivity()).setup().get();
		ListView people = (ListView) pick.findViewById(R.id.listView);
		TestSupport.waitFor(() -> people.getAdapter() != null && "张妈妈".equals(text(row(people, 1), R.id.nikeName)));
		// The button on the mother's row sends the request, and the picker finishes after the
		// success toast.
		row(people, 1).findViewById(R.id.montiorButton).performClick();
		TestSupport.waitFor(() -> "申请成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(pick.isFinishing());

		lv = openMonitors();
		// header, title, empty "who monitors me", title, then the person I watch: still waiting
		View mine = row(lv, 4);
		assertEquals("张妈妈", text(mine, R.id.nikeName));
		assertEquals("申请中…", text(mine, R.id.montiorButton));
		// While the request is pending, the button shows a waiting label and is disabled.
		assertFalse(mine.findViewById(R.id.montiorButton).isEnabled());

		logIn(mother);
		lv = openMonitors();
		// For the mother, the incoming request is row 2, in the "who monitors me" section, with an
		// accept button.
		View asking = row(lv, 2);
		assertEquals("小张", text(asking, R.id.nikeName));
		assertEquals("接受", text(asking, R.id.montiorButton));
		asking.findViewById(R.id.montiorButton).performClick();
		ListView motherList = lv;
		// After accepting, the button shows a day count starting at 0; the toast and the new label
		// are awaited together.
		TestSupport.waitFor(() -> "已接受".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
				&& "0天".equals(text(row(motherList, 2), R.id.montiorButton)));

		logIn(me);
		lv = openMonitors();
		// The requester's row 4 now shows the same day count.
		assertEquals("0天", text(row(lv, 4), R.id.montiorButton));
		assertEquals("张妈妈", text(row(lv, 4), R.id.nikeName));
	}

	@Test
	public void aMonitorIsDeletedFromTheLongPressDialogAndAcceptingTwiceIsRefused() throws Exception {
		Backend b = TestSupport.backend();
		Map<String, Object> me = newUser(b, "老李"), son = newUser(b, "小李");
		post("/tongue/monitor/requestMonitor.htm", "userId", "" + son.get("userId"), "moUserId", "" + me.get("userId"),
				"addUserId", "" + me.get("userId"));
		post("/tongue/monitor/acceptMonitor.htm", "userId", "" + son.get("userId"), "moUserId", "" + me.get("userId"));
		// the same request again is refused, so there is still one row
		post("/tongue/monitor/requestMonitor.htm", "userId", "" + son.get("userId"), "moUserId", "" + me.get("userId"),
				"addUserId", "" + me.get("userId"));
		// Request, accept, then the same request again: the Backend refuses the repeat, so the
		// table holds one row for this moUserId.
		assertEquals(1, b.list("monitors", "moUserId", me.get("userId")).size());

		logIn(me);
		ListView lv = openMonitors();
		assertEquals("小李", text(row(lv, 2), R.id.nikeName));
		// the empty placeholders have nothing to delete: no dialog
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 4, 0);
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 2, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming the dialog on row 2 deletes the monitor. The section then shows its empty
		// text at row 2, and the table has no rows for moUserId.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ListView list = lv;
		TestSupport.waitFor(() -> "暂无申请记录".equals(text(row(list, 2), R.id.textView)));
		assertTrue(b.list("monitors", "moUserId", me.get("userId")).isEmpty());
	}

	@Test
	public void aCityPickedForAQuestionIsSentWithIt() {
		Backend b = TestSupport.backend();
		Map<String, Object> me = newUser(b, "选城市");
		logIn(me);
		// the other version of the question form, for the paid doctor (30 points)
		Intent open = new Intent().putExtra("data", new HashMap<String, Object>(b.find("doctors", "docId", 2)));
		OnlineAskQuestionAddActivity1 ask = Robolectric.buildActivity(OnlineAskQuestionAddActivity1.class, open).setup().get();
		ask.findViewById(R.id.textArea).performClick();
		// textArea starts the city picker for a result, which Robolectric records as an
		// IntentForResult.
		ShadowActivity.IntentForResult toCity = shadowOf(ask).getNextStartedActivityForResult();
		KSSelectCityActivity a = Robolectric.buildActivity(KSSelectCityActivity.class, toCity.intent).setup().get();
		ExpandableListView lv = (ExpandableListView) a.findViewById(R.id.listView);
		// The group must be expanded for its first child to take flat position 1, which the click
		// below uses together with the child's id.
		lv.expandGroup(0);
		String city = String.valueOf(((Map<?, ?>) lv.getExpandableListAdapter().getChild(0, 0)).get("title"));
		lv.performItemClick(null, 1, lv.getExpandableListAdapter().getChildId(0, 0));
		assertTrue(a.isFinishing());
		// The picker's result code and intent are handed back to the form by hand, after which the
		// chosen city becomes the button text.
		shadowOf(ask).receiveResult(toCity.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals(city, ((Button) ask.findViewById(R.id.textArea)).getText().toString());

		((EditText) ask.findViewById(R.id.editAge)).setText("45");
		((EditText) ask.findViewById(R.id.editTitle)).setText("腰酸");
		((EditText) ask.findViewById(R.id.editContent)).setText("久坐后腰酸");
		ask.findViewById(R.id.barItemRightText).performClick();
		TestSupport.waitFor(() -> "提交成功啦，请耐心等待医生的回复！".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		Map<String, Object> q = b.list("questions", "userId", me.get("userId")).get(0);
		assertEquals(city, q.get("city"));
		// This doctor costs 30 points, so userPointUsed goes from 0 to 30, both in the Backend and
		// in the locally saved user.
		assertEquals(30, Backend.getInt(b.user("" + me.get("userId")).get("userPointUsed")));
		assertEquals(30, LocalFileImpl.getInstance().getLoginUserInfo(ask).get("userPointUsed"));
	}

	@Test
	public void signInAndTopicPointsAgreeOnThePhoneAndTheStandIn() {
		Backend b = TestSupport.backend();
		Map<String, Object> u = newUser(b, "签到");
		u.put("continueLogins", 3);
		u.put("continuePoints", 15);
		logIn(u);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The dialog is given the 15 continuePoints to award and is shown on a bare activity.
		new KSDialogMoneyLogin(host, 15).show();
		Button confirm = (Button) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.buttonConfirm);
		confirm.performClick();
		// The button is disabled once the sign-in reply has been handled, which marks the point to
		// check the points.
		TestSupport.waitFor(() -> !confirm.isEnabled());
		Map<String, Object> saved = LocalFileImpl.getInstance().getLoginUserInfo(host);
		// 100 starting points plus 15 gives 115, and continuePoints drops to 0; the Backend holds
		// the same values.
		assertEquals(115, saved.get("userPoint"));
		assertEquals(0, saved.get("continuePoints"));
		assertEquals(115, Backend.getInt(b.user("" + u.get("userId")).get("userPoint")));
		assertEquals(0, Backend.getInt(b.user("" + u.get("userId")).get("continuePoints")));

		// the same day a published topic earns the 50 points the circle asks for, on both sides
		Intent circle = new Intent().putExtra("data", new HashMap<String, Object>(Backend.map("ciId", "2", "ciName", "舌诊交流")));
		// CircleTopicActivity is built before the publish screen with the same circle extra.
		Robolectric.buildActivity(CircleTopicActivity.class, circle).setup();
		CircleTopicPublishActivity publish = Robolectric.buildActivity(CircleTopicPublishActivity.class, circle).setup().get();
		((EditText) publish.findViewById(R.id.editContent)).setText("签到后发个话题");
		publish.findViewById(R.id.barItemRightText).performClick();
		TestSupport.waitFor(() -> "您已发布成功，获得积分50".equals(ShadowToast.getTextOfLatestToast()));
		// Publishing adds 50 to the 115 from sign-in, giving 165 on both the phone and the
		// Backend.
		assertEquals(165, LocalFileImpl.getInstance().getLoginUserInfo(host).get("userPoint"));
		assertEquals(165, Backend.getInt(b.user("" + u.get("userId")).get("userPoint")));
	}

	@Test
	public void aPushMessageReachesThePushService() throws Exception {
		// Clearing the log first means only lines from this test can match the message body.
		ShadowLog.clear();
		Intent msg = new Intent().putExtra("body", "今天记得测舌");
		KSPushIntentService s = Robolectric.buildService(KSPushIntentService.class, msg).create().get();
		s.onStartCommand(msg, 0, 1);
		TestSupport.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("今天记得测舌")));
	}

	@Test
	public void theDingningServiceStartsItselfAgainWhenDestroyed() {
		// The service is created, started and destroyed. On destroy it starts itself again, and
		// the application's shadow records that start.
		Robolectric.buildService(KSDingningService.class).create().startCommand(0, 1).destroy();
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(KSDingningService.class.getName(), again.getComponent().getClassName());
	}

	@Test
	public void aFileIsDownloadedToTheGivenFolder() throws Exception {
		Backend b = TestSupport.backend();
		// saveUpload stores five bytes and returns their path. The expected file is named after
		// the part following the last '/', and the test waits until all five bytes are written in
		// that folder.
		String path = b.saveUpload(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3 });
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wx");
		dir.mkdirs();
		File got = new File(dir, path.substring(path.lastIndexOf('/') + 1));
		new DownLoadFileTask(RuntimeEnvironment.getApplication(), KSHttp.getAbsoluteUrl(path), dir.getPath() + "/").execute();
		TestSupport.waitFor(() -> got.length() == 5);
	}
}
