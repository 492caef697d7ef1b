/*
 * Drives the discover tab's screens under Robolectric against the Backend that
 * TestSupport.backend() prepares: the symptom self-test, the colour test and the family pages.
 * Shared helpers put a fragment in a bare FragmentActivity and click one of its entries. The
 * intent the host recorded is then built as the real activity, so each screen gets the extras the
 * app passes. Asynchronous loads are awaited with TestSupport.waitFor on a visible change. Family
 * tests first save login info and check results through LocalFileImpl, because the screens read
 * them when built.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.jalsavel.semihealth.activity.discover.DiscoverFamilyActivity;
import com.jalsavel.semihealth.activity.discover.DiscoverSeekTestActivity;
import com.jalsavel.semihealth.activity.discover.DiscoverSeekTestDetailsActivity;
import com.jalsavel.semihealth.activity.discover.DiscoverSemangTestActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultHelpActivity;
import com.jalsavel.semihealth.customui.KSFilletFrame;
import com.jalsavel.semihealth.customui.circlemenu.CircleLayout;
import com.jalsavel.semihealth.fragment.MainFamilyFragmentCircle;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.fragment.MainDiscoverFragment;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Job 10: the disease self-tests, the colour test and the family page. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {

	/**
	 * Runs before every test so the Backend from TestSupport.backend() is ready before any screen
	 * that loads data is built.
	 */
	@Before
	public void setUp() {
		TestSupport.backend();
	}

	/**
	 * Runs after every test so work left pending by TestSupport is drained before the next test
	 * starts.
	 */
	@After
	public void drain() {
		TestSupport.drain();
	}

	/** Opens the self-test list, picks the first test of the first type and opens it as the list does. */
	static Activity openFirstTest() {
		// Robolectric records startActivity calls instead of launching them, so the list's intent
		// is read from the host's shadow and checked before it is built.
		Intent open = shadowOf(discover(R.id.discoverTest)).getNextStartedActivity();
		assertEquals(DiscoverSeekTestActivity.class.getName(), open.getComponent().getClassName());
		// Building from the recorded intent gives the list the extras the tab put on it; setup()
		// takes the activity through create, start and resume.
		Activity list = Robolectric.buildActivity(DiscoverSeekTestActivity.class, open).setup().get();
		ExpandableListView elv = ((PullToRefreshExpandableListView) list.findViewById(R.id.pullToRefreshExpandableListView)).getRefreshableView();
		// The groups arrive asynchronously; waiting for a count of two means getGroup(0) and the
		// click below see loaded data.
		TestSupport.waitFor(() -> elv.getExpandableListAdapter().getGroupCount() == 2);
		assertEquals("心脑血管", ((Map<?, ?>) elv.getExpandableListAdapter().getGroup(0)).get("typeName"));
		elv.performItemClick(null, 1, 0);	// group 0 is expanded: flat position 1 is its first test
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(DiscoverSeekTestDetailsActivity.class.getName(), next.getComponent().getClassName());
		Activity test = Robolectric.buildActivity(DiscoverSeekTestDetailsActivity.class, next).setup().get();
		// The details screen loads its questions asynchronously. A non-empty symptom text means
		// the first question is shown, so callers can start answering at once.
		TestSupport.waitFor(() -> symptom(test).length() > 0);
		return test;
	}

	/** The discover tab in a bare host activity; clicks one of its entries. */
	static Activity discover(int entry) {
		// Each call builds a new host and fragment, so every test starts from a freshly created
		// discover tab.
		FragmentActivity host = host(new MainDiscoverFragment());
		host.findViewById(entry).performClick();
		return host;
	}

	/**
	 * Gives the fragment a container with id R.id.layoutContent inside a plain FragmentActivity.
	 * executePendingTransactions applies the commit at once, so the fragment's views exist when
	 * this returns.
	 */
	static FragmentActivity host(Fragment fragment) {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		FrameLayout content = new FrameLayout(host);
		content.setId(R.id.layoutContent);
		host.setContentView(content);
		host.getSupportFragmentManager().beginTransaction().add(R.id.layoutContent, fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return host;
	}

	static String symptom(Activity a) {
		// The question text is the TextView at child index 1 of the symptom frame; if that child
		// order changes, the casts throw.
		return ((TextView) ((KSFilletFrame) a.findViewById(R.id.symptom)).getChildAt(1)).getText().toString();
	}

	static String verdict(Activity a) {
		// The verdict is read from finish_count, which the details screen fills when the test
		// ends.
		return ((TextView) a.findViewById(R.id.finish_count)).getText().toString();
	}

	@Test
	public void selfTestGivesTheVerdictOfTheSymptomAnsweredYes() {
		Activity test = openFirstTest();
		assertEquals("劳累或激动时胸口闷痛", symptom(test));
		// A "no" on the first symptom moves to the second; a "yes" there ends the test with that
		// symptom's own verdict and shows finish_title.
		test.findViewById(R.id.seektest_no).performClick();
		assertEquals("饱餐或受寒后出现胸闷、心慌", symptom(test));
		test.findViewById(R.id.seektest_yes).performClick();
		assertEquals("您的症状与冠心病相关，建议做心电图检查", verdict(test));
		assertEquals(View.VISIBLE, test.findViewById(R.id.finish_title).getVisibility());
		// again starts from the first symptom
		test.findViewById(R.id.seektest_finish).performClick();
		assertEquals("劳累或激动时胸口闷痛", symptom(test));
	}

	@Test
	public void selfTestAnsweredNoThroughoutGivesTheOverallVerdict() {
		Activity test = openFirstTest();
		// After two "no" answers the third symptom is still asked. Only after the third "no" does
		// the screen show the overall verdict string, and it hides finish_title (GONE), unlike the
		// "yes" path.
		test.findViewById(R.id.seektest_no).performClick();
		test.findViewById(R.id.seektest_no).performClick();
		assertEquals("夜间睡眠时常憋醒，坐起后好转", symptom(test));	// the last symptom is asked too
		test.findViewById(R.id.seektest_no).performClick();
		assertEquals(test.getString(R.string.seektest_overall), verdict(test));
		assertEquals(View.GONE, test.findViewById(R.id.finish_title).getVisibility());
	}

	@Test
	public void colourTestMarksTheLineOfTheChosenAnswer() {
		// The colour test is reached through the tab's R.id.discoverSemang entry, and the recorded
		// intent is then built as the real activity.
		Intent open = shadowOf(discover(R.id.discoverSemang)).getNextStartedActivity();
		Activity a = Robolectric.buildActivity(DiscoverSemangTestActivity.class, open).setup().get();
		TextView result = a.findViewById(R.id.textResult);
		// Confirming before any choice only shows a toast; the result view stays GONE.
		a.findViewById(R.id.buttonConfirm).performClick();
		assertEquals("请先选择您看到的内容！", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, result.getVisibility());

		a.findViewById(R.id.textView2).performClick();	// read only "2"
		a.findViewById(R.id.buttonConfirm).performClick();
		assertEquals(View.VISIBLE, result.getVisibility());
		// The result is a Spanned; the first ForegroundColorSpan marks the line for the chosen
		// answer. The test reads exactly that span's range to check which line is coloured.
		Spanned text = (Spanned) result.getText();
		ForegroundColorSpan span = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
		assertEquals("只读出2：绿色盲者", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
		// After an answer the confirm button's label changes, so the next click moves to the next
		// picture rather than checking again.
		assertEquals("下一题", ((TextView) a.findViewById(R.id.buttonConfirm)).getText().toString());

		a.findViewById(R.id.buttonConfirm).performClick();	// the next picture, nothing chosen
		assertEquals(View.GONE, result.getVisibility());
		// The first option's text changes with the new picture.
		assertEquals("牛", ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		// The chosen mark lives in the view's tag; after moving on it is not TRUE.
		// Boolean.TRUE.equals lets a null tag pass as well.
		assertFalse(Boolean.TRUE.equals(a.findViewById(R.id.textView2).getTag()));
	}

	@Test
	public void familyPageShowsTheChecksStoredForTheFamily() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The family page reads the logged-in user from LocalFileImpl, so the user is saved before
		// the activity is built.
		LocalFileImpl.getInstance().saveLoginUserInfo(c, new HashMap<String, Object>(Backend.map("userId", "1", "gender", "0")));
		// TizhiJobsTest.scan stores a check with examType 4 and returns its row; that row's hisId
		// is compared below with what the result screen receives.
		Map<String, Object> mother = TizhiJobsTest.scan("hisType", "0", "examType", "4");
		Activity family = Robolectric.buildActivity(DiscoverFamilyActivity.class).setup().get();
		Button dotry = family.findViewById(R.id.buttonDotry), result = family.findViewById(R.id.buttonResult);
		assertEquals("为妈妈体检", dotry.getText().toString());
		// The result button appears only after the stored check has been found, which happens
		// asynchronously.
		TestSupport.waitFor(() -> result.getVisibility() == View.VISIBLE);
		result.performClick();
		Intent shown = shadowOf(family).getNextStartedActivity();
		assertEquals(DotryResultHelpActivity.class.getName(), shown.getComponent().getClassName());
		// The result screen gets the check as a Serializable map under "data". Both hisIds go
		// through String.valueOf so that differing number types on the two sides still compare
		// equal.
		Map<?, ?> data = (Map<?, ?>) shown.getSerializableExtra("data");
		assertEquals(String.valueOf(mother.get("hisId")), String.valueOf(data.get("hisId")));
		assertEquals(4, data.get("examType"));

		// no check for father yet: the page offers one
		family.findViewById(R.id.layoutFather).performClick();
		// Choosing the father switches the button label, and the result button is hidden because
		// no examType 3 check exists yet.
		assertEquals("为爸爸体检", dotry.getText().toString());
		assertEquals(View.GONE, result.getVisibility());
		dotry.performClick();
		data = (Map<?, ?>) shadowOf(family).getNextStartedActivity().getSerializableExtra("data");
		assertEquals(3, data.get("examType"));
		// the check done, the analysis keeps it and says so
		LocalFileImpl.getInstance().saveLastResultFather(c, TizhiJobsTest.scan("hisType", "0", "examType", "3"));
		c.sendBroadcast(new Intent("helpsuccess"));
		TestSupport.waitFor(() -> result.getVisibility() == View.VISIBLE);
	}

	@Test
	public void familyCircleShowsTheResultOfTheChosenMember() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// This time the user is saved without a gender entry.
		LocalFileImpl.getInstance().saveLoginUserInfo(c, new HashMap<String, Object>(Backend.map("userId", "1")));
		// A check with examType 2 is stored; the circle's child at index 2 is expected to show it.
		TizhiJobsTest.scan("hisType", "0", "examType", "2");
		FragmentActivity host = host(new MainFamilyFragmentCircle());
		View result = host.findViewById(R.id.buttonResult);
		assertEquals(View.GONE, result.getVisibility());	// father first: no check
		CircleLayout circle = host.findViewById(R.id.layoutCircle);
		circle.getChildAt(2).performClick();	// friend
		// Selecting a member loads its check asynchronously, so the test waits for the button.
		TestSupport.waitFor(() -> result.getVisibility() == View.VISIBLE);
		result.performClick();
		// The result screen receives examType 2, the type of the stored check.
		assertEquals(2, ((Map<?, ?>) shadowOf(host).getNextStartedActivity().getSerializableExtra("data")).get("examType"));
	}
}
