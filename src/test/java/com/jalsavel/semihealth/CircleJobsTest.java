/*
 * Exercises the circle community screens under Robolectric against the Backend from TestSupport:
 * each test seeds users and topics straight into its tables, logs a user in by saving it through
 * LocalFileImpl, drives a screen and checks both the views and the rows the app changed. The
 * screens load after delays and through pull-to-refresh, so the tests advance the main looper's
 * clock with later and poll with settle, which fails the test after 10 seconds. setUp makes two
 * users and logs in as me; tests acting as the other user call login again.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;



import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.activity.circle.CircleTopicActivity;
import com.jalsavel.semihealth.activity.circle.CircleTopicDetailActivity;
import com.jalsavel.semihealth.activity.circle.CircleTopicPublishActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserAttentionActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserRelateActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoOtherActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSUIUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** The circle community against the backend stand-in: publish, reply and "with me", favour, follow, delete. */
@RunWith(RobolectricTestRunner.class)
public class CircleJobsTest {
	/**
	 * Recreated by setUp before every test.
	 */
	private Backend b;
	private Application app;
	/**
	 * me is logged in by setUp; other owns the topics that me replies to, favours and follows.
	 */
	private Map<String, Object> me, other;

	@Before
	public void setUp() {
		b = TestSupport.backend();
		app = RuntimeEnvironment.getApplication();
		me = user("圈友甲");
		other = user("圈友乙");
		login(me);
	}

	@After
	public void drain() {
		TestSupport.drain();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the app runs: the photos are decoded and resized for real
	public void publishTopicWithAlbumPhotosThenFindItUnderNew() throws Exception {
		// ciId 2 is the circle the new topic is later looked for under.
		ActivityController<CircleTopicPublishActivity> c = Robolectric.buildActivity(CircleTopicPublishActivity.class,
				withData(map("ciId", "2"))).setup();
		CircleTopicPublishActivity a = c.get();
		// the album hands its picks back through onNewIntent, as AlbumGridActivity does
		ArrayList<String> picks = new ArrayList<String>();
		picks.add(photo("a.jpg"));
		picks.add(photo("b.jpg"));
		// newIntent delivers the picks to the live screen's onNewIntent after setup, as a return
		// from the album would.
		c.newIntent(withData(map("list", picks)));
		((EditText) a.findViewById(R.id.editContent)).setText("今天舌苔薄白");
		// The right bar item posts the topic; the wait is for the screen to finish.
		a.findViewById(R.id.barItemRightText).performClick();
		settle(a::isFinishing);

		Map<String, Object> t = lastTopic();
		assertEquals("今天舌苔薄白", t.get("tpContent"));
		// tpPics holds the uploaded picture names joined by commas, one per pick.
		String[] pics = t.get("tpPics").toString().split(",");
		assertEquals(2, pics.length);
		// b.uploads is keyed by those names; non-empty bytes show the photo itself was sent, not
		// just its name.
		assertTrue(b.uploads.get(pics[0]).length > 0);

		CircleTopicActivity list = Robolectric.buildActivity(CircleTopicActivity.class,
				withData(map("ciId", "2", "ciName", "舌诊交流"))).setup().get();
		// Two seconds on the looper clock let the list screen's delayed first load run.
		later(2000);
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		settle(() -> hasText(lv, "今天舌苔薄白"));
		// the app's own publish broadcast reaches the open circle, which awards the points
		KSUIUtil.sendBroadcast(app, "circle_topicpublishsuccess", null);
		// The toast shows the circle screen got the broadcast and granted 50 points.
		settle(() -> "您已发布成功，获得积分50".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void emptyTopicIsNotPosted() {
		CircleTopicPublishActivity a = Robolectric.buildActivity(CircleTopicPublishActivity.class,
				withData(map("ciId", "2"))).setup().get();
		// Row count before the click, to prove afterwards that nothing was inserted.
		int before = b.table("topics").size();
		a.findViewById(R.id.barItemRightText).performClick();
		// Half a second on the looper clock gives any queued post time to reach the backend.
		later(500);
		assertEquals("好好想想，写点东西先啊！", ShadowToast.getTextOfLatestToast());
		assertEquals(before, b.table("topics").size());
		assertTrue(!a.isFinishing());
	}

	@Test
	public void replyToAnotherUsersTopicShowsInTheirWithMe() {
		Map<String, Object> t = topic(other, "晒晒我的舌象");
		CircleTopicDetailActivity a = Robolectric.buildActivity(CircleTopicDetailActivity.class, withData(t)).setup().get();
		((EditText) a.findViewById(R.id.editText)).setText("看起来不错");
		a.findViewById(R.id.buttonSend).performClick();
		settle(() -> "评论成功！".equals(ShadowToast.getTextOfLatestToast()));
		settle(() -> hasText(a.findViewById(R.id.layoutContent2), "看起来不错"));
		// The topic row's tpReplys went from 0 to 1.
		assertEquals(1, Backend.getInt(b.find("topics", "tpId", t.get("tpId")).get("tpReplys")));

		// Switches the stored login to the topic's owner, whose relate screen should list the
		// reply.
		login(other);
		CircleUserRelateActivity r = Robolectric.buildActivity(CircleUserRelateActivity.class).setup().get();
		settle(() -> hasText(r.findViewById(R.id.layoutContent), "看起来不错"));
		assertTrue(hasText(r.findViewById(R.id.layoutContent), "晒晒我的舌象"));
		// hasText matches by contains, so the replier's nickname, 圈友甲 followed by its id, is
		// found.
		assertTrue(hasText(r.findViewById(R.id.layoutContent), "圈友甲"));

		// leaving the page after it loaded clears the "new" mark the circle tab counts
		r.putAppData("newWithme", 1);
		r.onBackPressed();
		// The withme row for other gets _new set to false.
		settle(() -> Boolean.FALSE.equals(b.find("withme", "userId", other.get("userId")).get("_new")));
		assertNull(r.getAppData("newWithme"));
	}

	@Test
	public void hotListPutsTheMostFavouredAndRepliedFirst() {
		Map<String, Object> favoured = topic(other, "点赞多"), replied = topic(other, "评论多"), plain = topic(other, "新的");
		// All three move to circle 9, so the hot list for that circle holds only these rows.
		for (Map<String, Object> t : java.util.Arrays.asList(favoured, replied, plain)) b.find("topics", "tpId", t.get("tpId")).put("ciId", "9");
		// Three favouring ids in the comma list, against the single reply below.
		b.find("topics", "tpId", favoured.get("tpId")).put("tpFavours", "1,2,3");
		b.find("topics", "tpId", replied.get("tpId")).put("tpReplys", 1);
		// A plain FragmentActivity hosts the fragment on its own.
		android.support.v4.app.FragmentActivity h = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
		com.jalsavel.semihealth.fragment.CircleMainHotTopicFragment f = new com.jalsavel.semihealth.fragment.CircleMainHotTopicFragment();
		f.setCircleId("9");
		h.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		// Runs the add now, so the fragment has a view before autoRefresh and getView.
		h.getSupportFragmentManager().executePendingTransactions();
		f.autoRefresh();
		ListView lv = ((PullToRefreshListView) f.getView().findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		// The wait ends when the last-ranked topic is listed.
		settle(() -> hasText(lv, "新的"));
		List<String> order = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object o = lv.getAdapter().getItem(i);
			// Only Map items are topics; any other adapter item is skipped.
			if (o instanceof Map) order.add(((Map<?, ?>) o).get("tpContent").toString());
		}
		// Favours first, then replies, then the topic with neither.
		assertEquals(java.util.Arrays.asList("点赞多", "评论多", "新的"), order);
	}

	@Test
	public void favourTogglesOnTheTopic() {
		Map<String, Object> t = topic(other, "早睡早起");
		CircleTopicDetailActivity a = Robolectric.buildActivity(CircleTopicDetailActivity.class, withData(t)).setup().get();
		TextView favour = (TextView) a.findViewById(R.id.layoutTop).findViewById(R.id.textFavour);
		// The count reads 0 once the detail has loaded.
		settle(() -> "0".equals(favour.getText().toString()));
		favour.performClick();
		// textFavour is looked up again after the tap rather than reusing the earlier reference.
		TextView after = (TextView) a.findViewById(R.id.layoutTop).findViewById(R.id.textFavour);
		settle(() -> "1".equals(after.getText().toString()));
		// With one favour, tpFavours holds my userId alone, with no separator.
		assertEquals(me.get("userId").toString(), b.find("topics", "tpId", t.get("tpId")).get("tpFavours"));
		after.performClick();	// a second tap takes the favour back
		// A second tap empties the list back to "".
		settle(() -> "".equals(b.find("topics", "tpId", t.get("tpId")).get("tpFavours")));
		settle(() -> "0".equals(((TextView) a.findViewById(R.id.textFavour)).getText().toString()));
	}

	@Test
	public void anotherUsersFavourIsNotShownAsMine() {
		Map<String, Object> t = topic(other, "别人点的赞");
		String longer = me.get("userId") + "0";	// another user whose id starts with mine
		// Set on both the passed topic and the backend row, so the screen sees it whichever it
		// reads.
		t.put("tpFavours", longer);
		b.find("topics", "tpId", t.get("tpId")).put("tpFavours", longer);
		CircleTopicDetailActivity a = Robolectric.buildActivity(CircleTopicDetailActivity.class, withData(t)).setup().get();
		TextView favour = (TextView) a.findViewById(R.id.layoutTop).findViewById(R.id.textFavour);
		settle(() -> "1".equals(favour.getText().toString()));
		// The count is 1 but the icon stays off: a favour list whose only id merely starts with
		// mine must not count as mine.
		assertEquals(R.drawable.circle_favour_off, shadowOf(favour.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	@Test
	public void followThenSeeTheFollowList() {
		CircleUserinfoOtherActivity a = Robolectric.buildActivity(CircleUserinfoOtherActivity.class,
				withData(new HashMap<String, Object>(other))).setup().get();
		TextView button = (TextView) a.findViewById(R.id.buttonConfirm);
		String add = a.getString(R.string.comm_attention_add), cancel = a.getString(R.string.comm_attention_cancle);
		// Waits until the button shows the follow label, meaning the follow state has loaded.
		settle(() -> add.equals(button.getText().toString()));
		button.performClick();
		settle(() -> cancel.equals(button.getText().toString()));
		assertEquals("添加关注成功！", ShadowToast.getTextOfLatestToast());

		CircleUserAttentionActivity list = Robolectric.buildActivity(CircleUserAttentionActivity.class).setup().get();
		later(1000);
		// The follow list's pages live in the view pager; other's nickName there shows the new
		// follow was read back.
		settle(() -> hasText(list.findViewById(R.id.viewPager), other.get("nickName").toString()));

		button.performClick();	// and unfollow
		settle(() -> add.equals(button.getText().toString()));
		// Unfollowing removes the attentions row for other's userId.
		assertNull(b.find("attentions", "atUserId", other.get("userId")));
	}

	@Test
	public void deleteOwnTopic() {
		Map<String, Object> t = topic(me, "要删掉的话题");
		CircleTopicDetailActivity a = Robolectric.buildActivity(CircleTopicDetailActivity.class, withData(t)).setup().get();
		View delete = a.findViewById(R.id.layoutTop).findViewById(R.id.textDelete);
		// The delete action is visible because the topic belongs to the logged-in user.
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting asks for confirmation; the positive button goes ahead.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(a::isFinishing);
		assertEquals("话题删除成功！", ShadowToast.getTextOfLatestToast());
		assertNull(b.find("topics", "tpId", t.get("tpId")));
	}

	// ---- helpers ----

	@Test
	public void circleTabListsCirclesCountsWithMeAndJoins() {
		// A withme row for me still flagged _new, which the circle tab is expected to count.
		b.insert("withme", Backend.map("userId", me.get("userId"), "tpId", "0", "reId", "0", "_new", true));
		com.jalsavel.semihealth.activity.discover.DiscoverCircleActivity a = Robolectric.buildActivity(
				com.jalsavel.semihealth.activity.discover.DiscoverCircleActivity.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.listView);
		settle(() -> hasText(lv, "舌诊交流"));
		settle(() -> a.findViewById(R.id.barItemAlert).getVisibility() == View.VISIBLE);
		// The tab keeps its count of new withme rows as app data.
		assertEquals(1, a.getAppData("newWithme"));
		int pos = 3, before = Backend.getInt(b.find("circles", "ciId", 2).get("ciNumber"));	// two banner rows, then the circles
		// getView builds the row at pos directly, as rows may not be laid out yet; pos 3 is
		// expected to be the circle with ciId 2.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(CircleTopicActivity.class.getName(), next.getComponent().getClassName());
		// Opening a circle adds one to its ciNumber in the backend.
		settle(() -> Backend.getInt(b.find("circles", "ciId", 2).get("ciNumber")) == before + 1);
	}

	private Map<String, Object> user(String nick) {
		// nextId gives a fresh id, used as both id and userId; userName "139" plus id and the
		// nickname plus id keep users distinct, for example id 7 gives 1397 and 圈友甲7.
		long id = b.nextId("users");
		return b.insert("users", Backend.map("id", id, "userId", id, "userName", "139" + id, "nickName", nick + id,
				"photo", "", "gender", "0", "age", 30, "signature", "", "status", 0, "userGrade", 1, "userPoint", 0));
	}

	private void login(Map<String, Object> u) {
		// Saves a copy, so the stored login and the backend row are separate maps.
		LocalFileImpl.getInstance().saveLoginUserInfo(app, new HashMap<String, Object>(u));
	}

	/** A topic as the lists hand it to the detail screen. */
	private Map<String, Object> topic(Map<String, Object> owner, String content) {
		long id = b.nextId("topics");
		// The backend row keeps ids as numbers and lives in circle 1.
		b.insert("topics", Backend.map("id", id, "tpId", id, "ciId", "1", "userId", owner.get("userId"), "tpContent", content,
				"tpPics", "", "tpFavours", "", "tpReplys", 0, "tpAddTime", Backend.now()));
		// The returned map is a separate one shaped as the lists pass topics: tpId as a string and
		// the owner nested under userInfo with a string userId.
		return map("tpId", String.valueOf(id), "ciId", "1", "tpContent", content, "tpFavours", "", "tpReplys", 0,
				"userInfo", map("userId", owner.get("userId").toString(), "nickName", owner.get("nickName")));
	}

	private Map<String, Object> lastTopic() {
		List<Map<String, Object>> l = b.table("topics");
		// Takes the last row as the newest topic, relying on the table keeping insertion order.
		return l.get(l.size() - 1);
	}

	private String photo(String name) throws Exception {
		File f = new File(app.getCacheDir(), name);
		// A 40 by 30 bitmap compressed to JPEG at quality 90 gives a small real image file for the
		// upload.
		Bitmap bm = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(f)) {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f.getAbsolutePath();
	}

	private static HashMap<String, Object> map(Object... kv) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		// Reads key, value pairs with keys turned into strings; a trailing key with no value is
		// dropped because the loop needs i + 1 in range, so map("a", 1, "b") gives {a=1}.
		for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i].toString(), kv[i + 1]);
		return m;
	}

	private static Intent withData(Map<String, Object> data) {
		// The cast makes putExtra take its Serializable overload; callers pass HashMaps.
		return new Intent().putExtra("data", (Serializable) data);
	}

	/**
	 * Like TestSupport.waitFor, but lets the looper's clock run on as well: the screens load after delays and
	 * the pull-to-refresh headers scroll in (timed by the wall clock) before they fire their loads.
	 */
	private static void settle(java.util.function.BooleanSupplier cond) {
		// Each round advances the looper clock 50 ms and sleeps 20 ms of wall time, until cond
		// holds or 10 s of wall time have passed.
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 10 s");
			later(50);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the main looper's clock run on, for the screens' delayed loads. */
	private static void later(long ms) {
		// idleFor runs every task due within the given span on the main looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static boolean hasText(View v, String text) {
		// Matches on contains, not equality, so a label with extra text around it still counts.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		if (v instanceof ListView) {	// rows not laid out yet
			ListView lv = (ListView) v;
			// getView with a null convertView builds each row afresh; a missing adapter ends the
			// loop at once.
			for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
				if (hasText(lv.getAdapter().getView(i, null, lv), text)) return true;
			}
		}
		return false;
	}
}
