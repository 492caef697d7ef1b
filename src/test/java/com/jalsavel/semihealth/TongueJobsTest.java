package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.DotryAskQuestionActivity;
import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.activity.dotry.DotryPreviewPhotoActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/** Job 4: the tongue check, from info entry through the photo and the questions to the result. */
@RunWith(RobolectricTestRunner.class)
public class TongueJobsTest {
	private static final Color HEALTHY = new Color(210, 110, 125), HOT = new Color(200, 40, 50), BLUE = new Color(40, 70, 200);
	private Backend b;
	private Context c;

	@Before
	public void setUp() {
		b = TestSupport.backend();
		c = RuntimeEnvironment.getApplication();
		LocalFileImpl.getInstance().delLoginUserInfo(c);
		LocalFileImpl.getInstance().delLastResult(c);
		// the help dialogs of the camera and question screens stay closed
		SharedPrefsSysUtil.putValue(c, "notshow_askquestion", true);
		SharedPrefsSysUtil.putValue(c, "notshow_takephoto", true);
	}

	@Test
	public void guestGoesFromInfoThroughQuestionsToTheResult() throws Exception {
		DotryGetInfoActivity info = Robolectric.buildActivity(DotryGetInfoActivity.class).setup().get();
		info.findViewById(R.id.buttonGirl).performClick();
		info.findViewById(R.id.buttonConfirm).performClick();	// birthday, height and weight may stay empty
		assertEquals(DotryAnalyseActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		// the photo comes from the album instead of the camera
		Intent next = scan(photo(HOT), "1");
		assertEquals(DotryAskQuestionActivity.class.getName(), next.getComponent().getClassName());
		Map<String, Object> scanned = data(next);
		Map<String, Object> row = b.find("tonguehis", "hisId", scanned.get("hisId"));
		assertEquals("", row.get("userId"));
		assertEquals(1, row.get("status"));

		DotryAskQuestionActivity ask = Robolectric.buildActivity(DotryAskQuestionActivity.class, next).setup().get();
		View first = ask.findViewById(R.id.layout1);
		assertEquals("1.是否容易发脾气", ((TextView) first.findViewWithTag("10")).getText().toString());
		first.performClick();	// one symptom on the first page (SIDE)
		TextView button = (TextView) ask.findViewById(R.id.buttonNext);
		for (int page = 1; page < 4; page++) {	// SIDE, TIP, MIDDLE, then ROOT asks for the analysis
			idle(Duration.ofMillis(300));
			button.performClick();
		}
		assertEquals(ask.getString(R.string.comm_analyse), button.getText().toString());
		idle(Duration.ofMillis(300));
		button.performClick();
		Intent shown = waitStarted(ask, Duration.ofMillis(100));
		assertEquals(DotryResultActivity.class.getName(), shown.getComponent().getClassName());
		Activity result = Robolectric.buildActivity(DotryResultActivity.class, shown).setup().get();
		assertEquals(3, row.get("status"));
		assertEquals(-20, ((Map<?, ?>) row.get("SIDE")).get("grade"));	// -15 and 5 for the symptom
		assertEquals(-13, row.get("score"));
		assertFalse(result.isFinishing());

		// the next start reads this as the last result
		Map<String, Object> last = LocalFileImpl.getInstance().getLastResult(c);
		assertEquals(String.valueOf(row.get("hisId")), String.valueOf(last.get("hisId")));
		assertEquals("湿热", last.get("codeName"));
	}

	@Test
	public void loggedInUsersCheckIsStoredInTheHistory() throws Exception {
		Map<String, Object> user = b.insert("users", Backend.map("userName", "13900000042", "nickName", "小红", "gender", "1", "lastHisId", ""));
		user.put("userId", user.get("id"));
		LocalFileImpl.getInstance().saveLoginUserInfo(c, new HashMap<String, Object>(Backend.map("userId", user.get("id"), "gender", "1")));
		File healthy = photo(HEALTHY);

		Intent next = scan(healthy, "1");
		// all parts are healthy, so there are no questions: status 3 goes straight to the result
		assertEquals(DotryResultActivity.class.getName(), next.getComponent().getClassName());
		List<Map<String, Object>> his = b.list("tonguehis", "userId", user.get("id"));
		assertEquals(1, his.size());
		assertEquals("平和", his.get(0).get("codeName"));
		assertEquals(his.get(0).get("hisId"), user.get("lastHisId"));
		assertEquals(String.valueOf(his.get(0).get("hisId")), String.valueOf(data(next).get("hisId")));

		// the same photo gives the same result again
		scan(healthy, "1");
		his = b.list("tonguehis", "userId", user.get("id"));
		assertEquals(2, his.size());
		assertEquals("平和", his.get(1).get("codeName"));
	}

	@Test
	public void photoWithoutTongueIsRefused() throws Exception {
		int before = b.table("tonguehis").size();
		DotryPreviewPhotoActivity preview = preview(photo(BLUE), "0");
		preview.findViewById(R.id.buttonComfirm).performClick();
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(alert).getMessage().toString().startsWith("没有找到舌头"));
		assertNull(shadowOf(preview).getNextStartedActivity());
		assertFalse(preview.isFinishing());
		assertEquals(before, b.table("tonguehis").size());
	}

	@Test
	public void infoWithoutGenderIsRefused() {
		DotryGetInfoActivity info = Robolectric.buildActivity(DotryGetInfoActivity.class).setup().get();
		info.findViewById(R.id.buttonConfirm).performClick();
		assertEquals("先选择男女哦", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	// ---- helpers ----

	/** The album's photo handed to the preview screen, as its caller passes it (data "path"). */
	private DotryPreviewPhotoActivity preview(File photo, String gender) {
		((KSApplication) c).putAppData("gender", gender);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("path", photo.getPath());
		Intent i = new Intent(c, DotryPreviewPhotoActivity.class).putExtra("data", (java.io.Serializable) data);
		return Robolectric.buildActivity(DotryPreviewPhotoActivity.class, i).setup().get();
	}

	/** Previews and scans the photo; returns the screen the scan opens (after the screen's 5 s of scanning). */
	private Intent scan(File photo, String gender) {
		DotryPreviewPhotoActivity preview = preview(photo, gender);
		preview.findViewById(R.id.buttonComfirm).performClick();
		Intent next = waitStarted(preview, Duration.ofSeconds(1));
		assertNotNull("the scan opens the next screen", next);
		return next;
	}

	/** A tall photo of one colour, as a JPEG file. */
	private static File photo(Color colour) throws Exception {
		BufferedImage img = new BufferedImage(120, 1200, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 120, 1200);
		File f = File.createTempFile("tongue", ".jpg");
		ImageIO.write(img, "jpg", f);
		return f;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> data(Intent i) {
		return (Map<String, Object>) i.getSerializableExtra("data");
	}

	private static void idle(Duration d) {
		shadowOf(Looper.getMainLooper()).idleFor(d);
	}

	/** Lets the clock run by step (HTTP replies and delayed posts) until the activity starts another, for at most 10 s of real time. */
	private static Intent waitStarted(Activity a, Duration step) {
		long end = System.currentTimeMillis() + 10000;
		do {
			idle(step);
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null) return i;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end && step.compareTo(Duration.ZERO) > 0);
		return null;
	}

	private static void idleUntil(java.util.function.BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.getAsBoolean()) {
			idle(Duration.ofSeconds(1));
			if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 10 s");
		}
	}
}
