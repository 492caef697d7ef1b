/*
 * Robolectric tests drive the reading screens against a local HTTP backend. Each test inserts a
 * fresh reader and its own article through the Backend, then builds an activity with its argument
 * in the serialized "data" extra. It clicks views and then polls the main looper with
 * TestSupport.waitFor until the screen or the backend rows show the result. logIn must run before
 * each test so that the app sees a logged-in user. drain must run after each test so that no HTTP
 * reply from one test reaches the next.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.activity.read.ReadDetailActivity;
import com.jalsavel.semihealth.activity.read.ReadDetailReplyActivity;
import com.jalsavel.semihealth.activity.read.ReadLetaoActivity;
import com.jalsavel.semihealth.activity.read.ReadListActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import backend.Backend;

/** Job 8: reading articles, their read counts, favours and replies. */
@RunWith(RobolectricTestRunner.class)
public class ReadJobsTest {
	private Backend b;
	/**
	 * The row inserted for the logged-in reader; the favour and reply tests compare its userId and
	 * nickName with what the screens store.
	 */
	private Map<String, Object> user;

	@Before
	public void logIn() {
		b = TestSupport.backend();
		Context app = RuntimeEnvironment.getApplication();
		// userId is stored as the id's string form, which is the form readFavours is expected to
		// hold in the favour test.
		long id = b.nextId("users");
		user = b.insert("users", Backend.map("id", id, "userId", "" + id, "userName", "137" + id, "userType", "jalsavel",
				"nickName", "读者" + id, "photo", "", "status", 0));
		// Saving only userId and nickName as the login is enough for these screens to act as this
		// reader.
		LocalFileImpl.getInstance().saveLoginUserInfo(app, Backend.map("userId", "" + id, "nickName", user.get("nickName")));
	}

	@After
	public void drain() {
		// Waits until the app's HTTP requests and reply threads are done, so that late callbacks
		// cannot touch the next test's screens or rows.
		TestSupport.drain();
	}

	/** An article of its own, so that tests do not share counts. */
	private Map<String, Object> article() {
		long id = b.nextId("articles");
		// readTimes starts at 3, so one opening should make it 4. readFavours starts empty, so the
		// detail page shows 0 favours. typeId 10 is the category that the knowledge tab and the
		// category test use.
		return b.insert("articles", Backend.map("id", id, "typeId", 10, "title", "文章" + id, "image", "", "remark", "摘要",
				"content", "/read/" + id + ".html", "addTime", Backend.now(), "readTimes", 3, "readFavours", "", "readReplys", 0));
	}

	/** What the library does when the list is pulled down by hand. */
	@SuppressWarnings("unchecked")
	static void pullDown(PullToRefreshListView pull) {
		((PullToRefreshBase.OnRefreshListener2<ListView>) ReflectionHelpers.getField(pull, "mOnRefreshListener2")).onPullDownToRefresh(pull);
	}

	private static Intent with(Class<?> c, Map<String, Object> data) {
		// The result of Backend.pub is cast to Serializable, so it must be serializable for
		// putExtra to accept it.
		return new Intent(RuntimeEnvironment.getApplication(), c).putExtra("data", (Serializable) Backend.pub(data));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void readTabFlagsNewArticlesAndClearsThemWhenRead() {
		Map<String, Object> art = article();
		Context app = RuntimeEnvironment.getApplication();
		// the knowledge list was last loaded before this article came in
		LocalFileImpl.getInstance().saveReadsList(app, Backend.map("cacheTime", "2000-01-01 00:00:00",
				"cacheList", new ArrayList<Object>(Arrays.asList(Backend.map("id", 1, "title", "旧文章")))), 10);
		// The stored "tongue" row is copied into a new map before hisId, score and addTime are
		// overridden, so the row itself stays unchanged.
		Map<String, Object> last = new HashMap<String, Object>((Map<String, Object>) Backend.pub(b.table("tongue").get(0)));
		last.putAll(Backend.map("hisId", 1, "score", -10, "addTime", Backend.now()));
		LocalFileImpl.getInstance().saveLastResult(app, last);	// the main screen is for users with a result
		// The cache time of 2000-01-01 is older than the article's addTime, which is what should
		// make the badge and alertRead visible once the backend replies.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View knowledge = main.findViewById(R.id.tabHealthKnowledge);
		// The test treats the tab's second sibling (index 1) as its badge.
		View badge = ((ViewGroup) knowledge.getParent()).getChildAt(1);
		TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.alertRead).getVisibility());

		main.findViewById(R.id.tabRead).performClick();
		knowledge.performClick();
		// Two seconds of looper time let the tab switch and the pager's list load before the list
		// view is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The knowledge list is the pager's second child (index 1).
		ListView lv = ((PullToRefreshListView) ((ViewGroup) main.findViewById(R.id.viewPager)).getChildAt(1)
				.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		TestSupport.waitFor(() -> badge.getVisibility() == View.GONE);
		assertEquals(View.GONE, main.findViewById(R.id.alertRead).getVisibility());
		// Position 1 skips the pull-to-refresh header, so the reloaded list must start with this
		// test's article.
		assertEquals(art.get("title"), ((Map<?, ?>) lv.getAdapter().getItem(1)).get("title"));
	}

	@Test
	public void listOpensAnArticleAndItsCountRises() {
		Map<String, Object> art = article();
		Activity list = Robolectric.buildActivity(ReadListActivity.class, with(ReadListActivity.class, Backend.map("title", "健康说"))).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.pullToRefreshListView);
		ListView lv = pull.getRefreshableView();
		// The wait uses the wrapped adapter because the header keeps the outer count above zero
		// even while the list is empty.
		TestSupport.waitFor(() -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() > 0);
		ListAdapter ad = lv.getAdapter();
		int pos = 1;	// the newest article (ours) comes first, after the pull-to-refresh header
		assertEquals(art.get("title"), ((Map<?, ?>) ad.getItem(pos)).get("title"));
		// The click must start ReadDetailActivity, and the recorded intent carries the clicked
		// article.
		lv.performItemClick(null, pos, pos);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(ReadDetailActivity.class.getName(), open.getComponent().getClassName());

		// Opening the detail page raises readTimes from 3 to 4. The wait below reads that change
		// from the map that insert returned.
		Robolectric.buildActivity(ReadDetailActivity.class, open).setup();
		TestSupport.waitFor(() -> Backend.getInt(art.get("readTimes")) == 4);
		// pullDown calls the library's refresh listener directly, as a manual pull would, so the
		// list reloads from the backend and its first item must show 4.
		pullDown(pull);
		TestSupport.waitFor(() -> Backend.getInt(((Map<?, ?>) lv.getAdapter().getItem(1)).get("readTimes")) == 4);
	}

	@Test
	public void listOpenedForACategoryShowsThatCategory() {
		article().put("typeId", 13);	// the newest article, in another category
		// typeId 10 limits the list, so the newer article with typeId 13 must not appear among the
		// loaded items.
		Activity list = Robolectric.buildActivity(ReadListActivity.class, with(ReadListActivity.class, Backend.map("title", "健康知识", "typeId", 10))).setup().get();
		ListView lv = ((PullToRefreshListView) list.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		// The wrapped adapter has no header row, so its indices start at 0 with the first article.
		ListAdapter ad = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		TestSupport.waitFor(() -> ad.getCount() > 0);
		for (int i = 0; i < ad.getCount(); i++) assertEquals(10, Backend.getInt(((Map<?, ?>) ad.getItem(i)).get("typeId")));
	}

	@Test
	public void letaoPagesComeBackWhenTheScreenIsRecreated() {
		ActivityController<ReadLetaoActivity> c = Robolectric.buildActivity(ReadLetaoActivity.class).setup();
		c.recreate();	// as a rotation does
		// FragmentPagerAdapter tags its first page "android:switcher:<pager id>:0", so finding
		// that tag after recreate shows that the page was restored.
		ImageView page = c.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0").getView()
				.findViewById(R.id.imageView);	// the pager's first page
		// getCreatedFromResId reports the resource the drawable was loaded from; page 0 must show
		// letao1.
		assertEquals(R.drawable.letao1, shadowOf(page.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void favourTogglesOnTheArticleAndItIsShared() {
		Map<String, Object> art = article();
		Activity a = Robolectric.buildActivity(ReadDetailActivity.class, with(ReadDetailActivity.class, art)).setup().get();
		TextView favour = (TextView) a.findViewById(R.id.textFavour);
		assertEquals("0", favour.getText().toString());
		// The first click adds the reader: the count becomes 1 and readFavours holds exactly the
		// reader's userId string. The second click removes the reader and sets the count back to
		// 0.
		favour.performClick();
		TestSupport.waitFor(() -> "1".equals(favour.getText().toString()));
		assertEquals(user.get("userId"), art.get("readFavours"));
		favour.performClick();
		TestSupport.waitFor(() -> "0".equals(favour.getText().toString()));

		// share: the dialog's platforms each share the article
		a.findViewById(R.id.barItemRight).performClick();
		// The right bar item opens the share dialog, and getLatestDialog returns the dialog shown
		// last.
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		share.getWindow().getDecorView().findViewById(R.id.shareWX).performClick();
		// Clicking the shareWX platform must close the dialog.
		assertFalse(share.isShowing());
	}

	@Test
	public void replyIsListedAndCounted() {
		Map<String, Object> art = article();
		Activity a = Robolectric.buildActivity(ReadDetailReplyActivity.class, with(ReadDetailReplyActivity.class, art)).setup().get();
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.pullToRefreshListView)).getRefreshableView();
		((EditText) a.findViewById(R.id.editText)).setText("写得好");
		a.findViewById(R.id.buttonSend).performClick();
		// The success toast shows when the backend accepts the reply. The list reload arrives
		// separately, so a second wait follows.
		TestSupport.waitFor(() -> "评论成功！".equals(ShadowToast.getTextOfLatestToast()));
		// MyAdapter exposes getDatas, so the reply's fields, including the nested userInfo, can be
		// read directly.
		ReadDetailReplyActivity.MyAdapter replies = (ReadDetailReplyActivity.MyAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		TestSupport.waitFor(() -> replies.getDatas().size() == 1);
		Map<?, ?> reply = replies.getDatas().get(0);
		assertEquals("写得好", reply.get("reContent"));
		assertEquals(user.get("nickName"), ((Map<?, ?>) reply.get("userInfo")).get("nickName"));
		// back hands the counted article to the detail page
		a.onBackPressed();
		Map<?, ?> back = (Map<?, ?>) shadowOf(a).getResultIntent().getSerializableExtra("data");
		assertEquals(1, Backend.getInt(back.get("readReplys")));
	}

	@Test
	public void emptyReplyIsRefusedOnTheSpot() {
		Map<String, Object> art = article();
		Activity a = Robolectric.buildActivity(ReadDetailReplyActivity.class, with(ReadDetailReplyActivity.class, art)).setup().get();
		// The edit text is left empty. The toast is checked without idling the looper, so the app
		// must refuse the reply before sending any request.
		a.findViewById(R.id.buttonSend).performClick();
		assertEquals("内容不能为空哦~", ShadowToast.getTextOfLatestToast());
		// No readreplys row for this article shows that nothing reached the backend.
		assertTrue(b.list("readreplys", "readId", art.get("id")).isEmpty());
	}
}
