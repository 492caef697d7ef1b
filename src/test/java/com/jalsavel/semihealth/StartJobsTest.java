/*
 * Robolectric tests follow the app from launch. WelcomeActivity picks the first-run page, the info
 * entry or the main screen from the new_feature preference, the saved login and the saved last
 * result. startNext then builds the activity it asked for from the recorded intent, which keeps
 * the intent's extras. openMain seeds a login and a last result before the splash so that the flow
 * lands on MainActivity, whose tabs, back key, broadcasts and home texts are then checked.
 * new_feature must be set before WelcomeActivity is built, or the first-run page opens instead.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	@After
	public void drain() {
		TestSupport.drain();
	}

	/**
	 * JUnit creates a new instance for each test, so this application context is fetched again for
	 * every test.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/** Starts the activity the app asked for last, as the system would. */
	private static Activity startNext(Activity from, Class<?> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// If nothing was started, next is null and this line fails with a NullPointerException.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return (Activity) Robolectric.buildActivity(expected.asSubclass(Activity.class), next).setup().get();
	}

	private static Activity splash() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// Two seconds of main-looper time cover the splash delay, after which the welcome screen
		// starts its next activity.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		return welcome;
	}

	@Test
	public void freshInstallShowsTheFirstRunPageOnceThenInfoEntry() {
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		// With no new_feature flag set, the welcome screen finishes at once and opens
		// FeatureActivity.
		assertTrue(welcome.isFinishing());
		Activity feature = startNext(welcome, FeatureActivity.class);
		feature.findViewById(R.id.buttonConfirm).performClick();
		// Confirming must both close the first-run page and make the next start skip it, as the
		// second start below shows.
		assertTrue(feature.isFinishing());
		startNext(feature, DotryGetInfoActivity.class);

		// the second start waits out the splash and goes straight to the info entry
		Activity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertFalse(again.isFinishing());
		// Nothing starts before the splash delay has passed.
		assertNull(shadowOf(again).getNextStartedActivity());
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(again.isFinishing());
		startNext(again, DotryGetInfoActivity.class);
	}

	@Test
	public void userWithoutResultIsSentToInfoEntryWithTheirData() {
		// new_feature skips the first-run page. A login with no saved last result should lead to
		// the info entry.
		SharedPrefsSysUtil.putValue(app, "new_feature", true);
		LocalFileImpl.getInstance().saveLoginUserInfo(app, user());
		Activity welcome = splash();
		Intent next = shadowOf(welcome).getNextStartedActivity();
		assertEquals(DotryGetInfoActivity.class.getName(), next.getComponent().getClassName());
		// The login's userName must reach the info entry inside the "data" extra.
		assertEquals("13800000000", ((Map<?, ?>) next.getSerializableExtra("data")).get("userName"));
	}

	@Test
	public void userWithResultReachesMainAndEachBottomButtonShowsItsTab() {
		MainActivity main = openMain();
		assertEquals("MainHomeFragment", shownTab(main));
		// The three arrays line up by index as the button, the fragment it must show and the word
		// beside it. tabIndex comes last, so the loop ends back on the home tab.
		int[] buttons = { R.id.tabPlan, R.id.tabCircle, R.id.tabRead, R.id.tabMyself, R.id.tabIndex };
		String[] tabs = { "MainPlanFragment", "MainCircleFragment", "MainReadFragment", "MainMyselfFragment", "MainHomeFragment" };
		String[] words = { "计划", "圈子", "阅读", "我的", "首页" };
		for (int i = 0; i < buttons.length; i++) {
			ArrayList<View> word = new ArrayList<View>();	// each tab's art is a plain square: its word tells them apart
			((View) main.findViewById(buttons[i]).getParent()).findViewsWithText(word, words[i], View.FIND_VIEWS_WITH_TEXT);
			assertTrue(word.get(0).isShown());
			main.findViewById(buttons[i]).performClick();
			// Tab switches are applied by the fragment manager, so the looper is idled before the
			// shown tab is checked.
			ShadowLooper.idleMainLooper();
			assertEquals(tabs[i], shownTab(main));
		}
	}

	@Test
	public void backTwiceLeavesTheMainScreen() {
		MainActivity main = openMain();
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		// The first back key-up only shows the comm_logout_alert toast; a second key-up right
		// after finishes the screen.
		main.onKeyUp(KeyEvent.KEYCODE_BACK, up);
		assertFalse(main.isFinishing());
		assertEquals(app.getString(R.string.comm_logout_alert), ShadowToast.getTextOfLatestToast());
		main.onKeyUp(KeyEvent.KEYCODE_BACK, up);
		assertTrue(main.isFinishing());
	}

	@Test
	public void planBroadcastSwitchesToThePlanTab() {
		MainActivity main = openMain();
		// The broadcast carries no extras, and idling runs the receiver, which must show the plan
		// tab.
		KSUIUtil.sendBroadcast(main, "plan_showindex", null);
		ShadowLooper.idleMainLooper();
		assertEquals("MainPlanFragment", shownTab(main));
	}

	@Test
	public void homeTabShowsTheLastResultAndRefreshesOnATestResult() {
		final MainActivity main = openMain();
		assertEquals("今天体检结果", text(main, R.id.textTip));
		// an environment value of 50 counts as 100: the arc stops at once and reads normal
		TestSupport.waitFor(() -> "正常".equals(text(main, R.id.textPoint)));
		// textComm3 shows "?" while no tizhi result is saved.
		assertEquals("?", text(main, R.id.textComm3));

		Map<String, Object> tizhi = new HashMap<String, Object>();
		tizhi.put("viewResultCode", "TB");
		LocalFileImpl.getInstance().saveLastResultTizhi(app, tizhi);
		Map<String, Object> hanre = new HashMap<String, Object>();
		hanre.put("hanre", -0.7);
		LocalFileImpl.getInstance().saveLastResultHanre(app, hanre);
		// main_testsuccess makes the home tab read the saved results again. tizhi code TB and
		// hanre -0.7 set textComm3 and textComm1, and textComm2 stays "?" because nothing was
		// saved for it.
		KSUIUtil.sendBroadcast(main, "main_testsuccess", null);
		ShadowLooper.idleMainLooper();
		assertEquals("阳虚", text(main, R.id.textComm3));
		assertEquals("寒性", text(main, R.id.textComm1));
		assertEquals("?", text(main, R.id.textComm2));
	}

	/** A text in the home tab (other tabs may use the same ids). */
	private static String text(MainActivity main, int id) {
		// Null entries in the fragment list are skipped. If no home fragment is found, the method
		// throws an AssertionError instead of returning null.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getClass().getSimpleName().equals("MainHomeFragment")) {
				return ((TextView) f.getView().findViewById(id)).getText().toString();
			}
		}
		throw new AssertionError("no home tab");
	}

	private MainActivity openMain() {
		// Starts the backend and points the app's host settings at it before any screen makes a
		// request.
		TestSupport.backend();
		SharedPrefsSysUtil.putValue(app, "new_feature", true);
		LocalFileImpl.getInstance().saveLoginUserInfo(app, user());
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hisId", 1);
		result.put("score", 72);
		result.put("huanjing", 50);
		// addTime is today's date at 09:00, so the home tab's tip treats the result as today's.
		result.put("addTime", KSStringUtil.getDatyStr(new Date()) + " 09:00:00");
		LocalFileImpl.getInstance().saveLastResult(app, result);
		Activity welcome = splash();
		MainActivity main = (MainActivity) startNext(welcome, MainActivity.class);
		// One more idle lets the main screen's fragments attach before the tests inspect them.
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static Map<String, Object> user() {
		Map<String, Object> u = new HashMap<String, Object>();
		u.put("userId", "1");
		// The info-entry test expects this userName back in the "data" extra.
		u.put("userName", "13800000000");
		u.put("userPass", "123456");
		u.put("gender", "0");
		return u;
	}

	/** The one tab (fragment in layoutContent) that is not hidden. */
	private static String shownTab(MainActivity main) {
		String shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getId() == R.id.layoutContent && !f.isHidden()) {
				// assertNull fails as soon as a second visible fragment is found in layoutContent.
				// The method returns null if no fragment there is visible.
				assertNull("two tabs shown", shown);
				shown = f.getClass().getSimpleName();
			}
		}
		return shown;
	}
}
