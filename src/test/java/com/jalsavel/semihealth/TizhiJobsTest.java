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
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalsavel.semihealth.activity.dotry.habit.DotryHabitActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryAgeResultActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryHanreResultActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiAskOneActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiAskTwoActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiResultOneActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryXueyeResultActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.github.lzyzsd.circleprogress.ArcProgress;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Job 5: the constitution test in two rounds, the cold/heat, blood and age results and the habit page. */
@RunWith(RobolectricTestRunner.class)
public class TizhiJobsTest {
	private Backend b;

	@Before
	public void setUp() {
		b = TestSupport.backend();
		LocalFileImpl.getInstance().saveLoginUserInfo(RuntimeEnvironment.getApplication(),
				new HashMap<String, Object>((Map<String, Object>) Backend.pub(b.user("1"))));
		// what MainActivity keeps from /tongue2/tizhiList.htm: the constitutions by code
		Map<String, Object> info = new HashMap<String, Object>();
		for (Map<String, Object> t : b.list("tizhi", null, null)) info.put((String) t.get("code"), new HashMap<String, Object>((Map<String, Object>) Backend.pub(t)));
		LocalFileImpl.getInstance().saveResultInfo(RuntimeEnvironment.getApplication(), info);
	}

	static Intent intent(Class<?> c, Map<String, Object> data) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), c);
		if (data != null) i.putExtra("data", (Serializable) data);
		return i;
	}

	static Map<String, Object> map(Object... kv) {
		return new HashMap<String, Object>(Backend.map(kv));
	}

	/** Loads the questions, ticks the rows whose text contains one of the given words, and presses "选好了". */
	static ListView answer(Activity a, String... words) {
		ListView list = a.findViewById(R.id.listView);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
		ListAdapter ad = list.getAdapter();
		for (int i = 0; i < ad.getCount() - 1; i++) {
			String q = String.valueOf(((Map<?, ?>) ad.getItem(i)).get("question"));
			for (String w : words) if (q.contains(w)) list.performItemClick(null, i, i);
		}
		ad.getView(ad.getCount() - 1, null, list).findViewById(R.id.buttonConfirm).performClick();
		return list;
	}

	static Intent next(Activity a) {
		Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void partOneScoresTheTickedSymptomsAndShowsTheConstitution() {
		// the tongue scan said 阳虚 or 阴虚; the ticked 阴虚 symptoms outscore the 阳虚 one
		Activity ask = Robolectric.buildActivity(DotryTizhiAskOneActivity.class, intent(DotryTizhiAskOneActivity.class,
				map("code", "TB、TC", "codeName", "阳虚、阴虚", "codeReal", "TB,TC", "hisId", "7"))).setup().get();
		answer(ask, "手脚发凉", "手心脚心", "口干咽燥");
		Intent result = next(ask);
		assertEquals(DotryTizhiResultOneActivity.class.getName(), result.getComponent().getClassName());
		Map<String, Object> saved = LocalFileImpl.getInstance().getLastResultTizhi(ask);
		assertEquals("TC", saved.get("viewResultCode"));
		assertEquals("阴虚", saved.get("viewResult"));

		BaseActivity one = Robolectric.buildActivity(DotryTizhiResultOneActivity.class, result).setup().get();
		TestSupport.waitFor(() -> !one.getSupportFragmentManager().getFragments().isEmpty());
		ImageView page1 = null;
		for (android.support.v4.app.Fragment f : one.getSupportFragmentManager().getFragments()) {
			if (f.getClass().getSimpleName().equals("ResultFragment1")) page1 = f.getView().findViewById(R.id.imageView);
		}
		assertEquals(R.drawable.tizhi_yinxu1, shadowOf(page1.getDrawable()).getCreatedFromResId());
		one.findViewById(R.id.buttonGo).performClick();
		assertEquals("com.jalsavel.semihealth.activity.dotry.other.DotryTizhiResultTwoActivity", shadowOf(one).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void partOneWithNothingTickedAsksForASymptom() {
		Activity ask = Robolectric.buildActivity(DotryTizhiAskOneActivity.class, intent(DotryTizhiAskOneActivity.class,
				map("code", "TB、TC", "codeName", "阳虚、阴虚", "codeReal", "TB,TC", "hisId", "7"))).setup().get();
		answer(ask);
		assertEquals("请至少勾选一个症状！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(ask).getNextStartedActivity());
	}

	@Test
	public void partTwoFindsTheFinerConstitutionAndOpensTheHabits() {
		Activity ask = Robolectric.buildActivity(DotryTizhiAskTwoActivity.class, intent(DotryTizhiAskTwoActivity.class,
				map("code", "TB", "hisId", "7"))).setup().get();
		assertTrue(((TextView) ask.findViewById(R.id.textDesc)).getText().toString().startsWith("阳虚之人常兼寒湿"));
		answer(ask, "关节冷痛");
		assertEquals(DotryHabitActivity.class.getName(), next(ask).getComponent().getClassName());
		assertEquals("TK", LocalFileImpl.getInstance().getLastResultTizhi(ask).get("viewResultCode"));
	}

	@Test
	public void partTwoWithNothingTickedKeepsTheFirstConstitution() {
		Activity ask = Robolectric.buildActivity(DotryTizhiAskTwoActivity.class, intent(DotryTizhiAskTwoActivity.class,
				map("code", "TB", "hisId", "7"))).setup().get();
		answer(ask);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(DotryHabitActivity.class.getName(), next(ask).getComponent().getClassName());
		assertEquals("阳虚", LocalFileImpl.getInstance().getLastResultTizhi(ask).get("viewResult"));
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
			items.append(m.get("doTime")).append(' ').append(m.get("itemName")).append(';');
		}
		// the 阳虚 items take the place of the general ones at the same time of day
		assertEquals("07:00 晒背;12:30 午休;19:30 散步;22:30 泡脚;", items.toString());
	}

	@Test
	public void habitPageWithoutATestOffersOne() {
		Activity a = Robolectric.buildActivity(DotryHabitActivity.class, intent(DotryHabitActivity.class, null)).setup().get();
		assertEquals("还未体检", ((TextView) a.findViewById(R.id.textDesc)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.buttonDotry).getVisibility());
	}

	static void waitForArc(Activity a, int id, int value) {
		ArcProgress arc = a.findViewById(id);
		TestSupport.waitFor(() -> arc.getProgress() == value);
	}

	@Test
	public void coldHeatBloodAndAgePagesShowTheScan() {
		Map<String, Object> scan = map("hanre", -0.7, "huoli", 10, "xueqi", 60, "yutong", 0.6, "score", 30);
		Activity hanre = Robolectric.buildActivity(DotryHanreResultActivity.class, intent(DotryHanreResultActivity.class, scan)).setup().get();
		assertEquals("您属于寒性体质", ((TextView) hanre.findViewById(R.id.textTitle1)).getText().toString());
		assertEquals("寒", ((TextView) hanre.findViewById(R.id.textTag1)).getText().toString());
		waitForArc(hanre, R.id.progressArc1, 95);
		// share: the text on the page goes to the chosen platform
		hanre.findViewById(R.id.barItemRight).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.shareQzone).performClick();
		TestSupport.waitFor(() -> ShadowLog.getLogsForTag("UMSocialService").stream().anyMatch(l -> l.msg.contains("content=您属于寒性体质：精神虚弱")));

		Activity xueye = Robolectric.buildActivity(DotryXueyeResultActivity.class, intent(DotryXueyeResultActivity.class, scan)).setup().get();
		assertEquals("您的血液运行受阻", ((TextView) xueye.findViewById(R.id.textTitle2)).getText().toString());
		waitForArc(xueye, R.id.progressArc2, 72);

		Activity age = Robolectric.buildActivity(DotryAgeResultActivity.class, intent(DotryAgeResultActivity.class, scan)).setup().get();
		assertEquals("30", ((TextView) age.findViewById(R.id.textAge)).getText().toString());
		assertTrue(((TextView) age.findViewById(R.id.textDesc)).getText().toString().contains("三十多岁的壮年"));
	}
}
