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
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.DotryAskQuestionActivity;
import com.jalsavel.semihealth.activity.dotry.DotryDiagnosisActivity;
import com.jalsavel.semihealth.activity.dotry.DotryFoodDetailActivity;
import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.activity.dotry.DotryPreviewPhotoActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultAnalyseActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import backend.Backend;

/**
 * Job 4: the tongue check, from info entry through the photo and the questions to the result. The tests that reach the
 * detector's OpenCV natives (loaded once per JVM) are all here, in this one sandbox configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TongueJobsTest.PictureCamera.class)
public class TongueJobsTest {
	private static final Color HEALTHY = new Color(210, 110, 125), HOT = new Color(200, 40, 50), BLUE = new Color(40, 70, 200);
	/** HEALTHY with red and blue swapped */
	private static final Color VIOLET = new Color(125, 110, 210);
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
		// the scan screens animate without end: fewer frames per second of idling keeps the tests quick
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
	}

	@After
	public void drain() {
		TestSupport.drain();
	}

	@Test
	public void guestGoesFromInfoThroughQuestionsToTheResult() throws Exception {
		DotryGetInfoActivity info = Robolectric.buildActivity(DotryGetInfoActivity.class).setup().get();
		info.findViewById(R.id.buttonGirl).performClick();
		TextView height = (TextView) info.findViewById(R.id.textHeight), weight = (TextView) info.findViewById(R.id.textWeight);
		TestSupport.pick(height, 158);
		TestSupport.pick(weight, 48, 5);
		assertEquals("158" + info.getString(R.string.comm_cm), height.getText().toString());
		assertEquals("48-5", weight.getTag());
		info.findViewById(R.id.buttonConfirm).performClick();	// the birthday may stay empty
		assertEquals(DotryAnalyseActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());

		// the photo comes from the album instead of the camera
		Intent next = scan(photo(HOT), "1");
		assertEquals(DotryAskQuestionActivity.class.getName(), next.getComponent().getClassName());
		Map<String, Object> scanned = data(next);
		Map<String, Object> row = b.find("tonguehis", "hisId", scanned.get("hisId"));
		assertEquals("", row.get("userId"));
		assertEquals(1, row.get("status"));

		Intent shown = answer(next, true);	// one symptom on the first page (SIDE)
		Activity result = Robolectric.buildActivity(DotryResultActivity.class, shown).setup().get();
		assertEquals(3, row.get("status"));
		assertEquals(-20, ((Map<?, ?>) row.get("SIDE")).get("grade"));	// -15 and 5 for the symptom
		assertEquals(-14, row.get("score"));	// the mean of -20, -20, -10 and -5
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
		Intent next = scan(photo(HEALTHY), "1");
		// all parts are healthy, so there are no questions: status 3 goes straight to the result
		assertEquals(DotryResultActivity.class.getName(), next.getComponent().getClassName());
		List<Map<String, Object>> his = b.list("tonguehis", "userId", user.get("id"));
		assertEquals(1, his.size());
		assertEquals("平和", his.get(0).get("codeName"));
		assertEquals(his.get(0).get("hisId"), user.get("lastHisId"));
		assertEquals(String.valueOf(his.get(0).get("hisId")), String.valueOf(data(next).get("hisId")));

		// the guest's photo colour gives the guest's result; answered without symptoms the grades stay
		Intent ask = scan(photo(HOT), "1");
		Intent shown = answer(ask, false);
		his = b.list("tonguehis", "userId", user.get("id"));
		assertEquals(2, his.size());
		assertEquals("湿热", his.get(1).get("codeName"));
		assertEquals(-12, his.get(1).get("score"));
		assertEquals(his.get(1).get("hisId"), user.get("lastHisId"));
		// a user's result goes on to the main screen, and so does the next start
		Activity result = Robolectric.buildActivity(DotryResultActivity.class, shown).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		SharedPrefsSysUtil.putValue(c, "new_feature", true);	// not the first run
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idle(Duration.ofSeconds(3));
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cameraTakesATongueColouredFrameAndUploadsIt() throws Exception {
		DotryAnalyseActivity a = camera();
		Camera camera = ReflectionHelpers.getField(((ViewGroup) a.findViewById(R.id.layoutParent)).getChildAt(0), "camera");
		takeHealthyPicture(a, camera);
		drawUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(DotryResultActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
		// the uploaded picture's colour picks the result
		assertEquals("平和", LocalFileImpl.getInstance().getLastResult(c).get("codeName"));
	}

	@Test
	public void aFailedUploadLetsTheCameraScanAgain() throws Exception {
		DotryAnalyseActivity a = camera();
		Camera camera = ReflectionHelpers.getField(((ViewGroup) a.findViewById(R.id.layoutParent)).getChildAt(0), "camera");
		String host = System.getProperty("semihealth.host");
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);	// a server that fails every request
		down.createContext("/", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		down.start();
		System.setProperty("semihealth.host", "http://127.0.0.1:" + down.getAddress().getPort());
		try {
			takeHealthyPicture(a, camera);
			drawUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		} finally {
			System.setProperty("semihealth.host", host);
			down.stop(0);
		}
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonComfirm).performClick();	// "again" retakes the photo
		assertEquals("0%", ((TextView) a.findViewById(R.id.textPercent)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Three hits of tongue colour take the picture: every 10th frame is read. */
	private static void takeHealthyPicture(DotryAnalyseActivity a, Camera camera) throws Exception {
		PictureCamera.picture = Files.readAllBytes(photo(HEALTHY).toPath());
		TextView percent = (TextView) a.findViewById(R.id.textPercent);
		for (String p : new String[] { "33%", "67%", "99%" }) {
			for (int k = 0; k < 10; k++) shadowOf(camera).invokePreviewCallback(frame(camera, HEALTHY));
			drawUntil(() -> p.equals(percent.getText().toString()));
		}
	}

	@Test
	public void cameraDoesNotTakeAFrameWithoutTongueColour() throws Exception {
		DotryAnalyseActivity a = camera();
		Camera camera = ReflectionHelpers.getField(((ViewGroup) a.findViewById(R.id.layoutParent)).getChildAt(0), "camera");
		int before = b.table("tonguehis").size();
		TextView desc = (TextView) a.findViewById(R.id.textDesc);
		for (int k = 0; k < 10; k++) shadowOf(camera).invokePreviewCallback(frame(camera, VIOLET));
		drawUntil(() -> desc.getCurrentTextColor() == a.getResources().getColor(R.color.comm_alert));
		assertEquals("0%", ((TextView) a.findViewById(R.id.textPercent)).getText().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		assertEquals(before, b.table("tonguehis").size());
	}

	@Test
	public void photoWithoutTongueIsRefused() throws Exception {
		int before = b.table("tonguehis").size();
		DotryPreviewPhotoActivity preview = preview(photo(BLUE), "0").get();
		preview.findViewById(R.id.buttonComfirm).performClick();
		// the scan's light restarts its sweep as it ends: frames only as the clock moves on, or idling may never end
		ShadowChoreographer.setPaused(true);
		drawUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);	// the screen handles the reply 5 s after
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

	@Test
	public void diagnosisMovesTheResultToTheConstitutionAnswered() {
		Map<String, Object> his = b.insert("tonguehis", Backend.map("userId", "", "code", "XXX", "codeName", "平和", "viewResult", "平和"));
		his.put("hisId", his.get("id"));
		LocalFileImpl.getInstance().saveLastResult(c, new HashMap<String, Object>(Backend.map("hisId", his.get("id"), "code", "XXX", "examcount", 5)));
		DotryDiagnosisActivity diagnosis = Robolectric.buildActivity(DotryDiagnosisActivity.class).setup().get();
		ListView list = (ListView) diagnosis.findViewById(R.id.listView);
		TestSupport.waitFor(() -> list.getAdapter().getCount() > 1);
		int hot = -1;	// the first question of the damp-heat constitution
		for (int k = 0; k < list.getAdapter().getCount() - 1 && hot < 0; k++) {
			if ("46X".equals(((Map<?, ?>) list.getAdapter().getItem(k)).get("questionCode"))) hot = k;
		}
		list.performItemClick(null, hot, hot);
		int last = list.getAdapter().getCount() - 1;
		list.getAdapter().getView(last, null, list).findViewById(R.id.buttonConfirm).performClick();
		TestSupport.waitFor(() -> shadowOf(diagnosis).peekNextStartedActivity() != null);
		assertEquals(DotryResultAnalyseActivity.class.getName(), shadowOf(diagnosis).getNextStartedActivity().getComponent().getClassName());
		assertEquals("湿热", his.get("codeName"));
		Map<String, Object> saved = LocalFileImpl.getInstance().getLastResult(c);
		assertEquals("46X", saved.get("code"));
		assertEquals(5, saved.get("examcount"));	// kept from the earlier result
	}

	@Test
	public void foodDetailIsLoaded() {
		Map<String, Object> food = new HashMap<String, Object>(Backend.map("fid", 3, "name", "薏米", "pic", "", "summary", "利水渗湿"));
		Intent i = new Intent(c, DotryFoodDetailActivity.class).putExtra("data", (java.io.Serializable) food);
		DotryFoodDetailActivity detail = Robolectric.buildActivity(DotryFoodDetailActivity.class, i).setup().get();
		TextView content = (TextView) detail.findViewById(R.id.textContent);
		TestSupport.waitFor(() -> content.getText().length() > 0);
		assertEquals("薏米与红豆同煮，清热祛湿。", content.getText().toString());
	}

	// ---- helpers ----

	/** From the info entry to the camera screen, until it reads the preview frames (2 s after it opens). */
	private DotryAnalyseActivity camera() {
		// its animations never end: frames come only as the clock is moved on, not while the looper idles
		ShadowChoreographer.setPaused(true);
		DotryGetInfoActivity info = Robolectric.buildActivity(DotryGetInfoActivity.class).setup().get();
		info.findViewById(R.id.buttonGirl).performClick();
		info.findViewById(R.id.buttonConfirm).performClick();
		DotryAnalyseActivity a = Robolectric.buildActivity(DotryAnalyseActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
		idle(Duration.ofSeconds(2));
		return a;
	}

	/** A preview frame of one colour as the camera hands it: NV21, the luma plane then V and U of each 2x2 block. */
	private static byte[] frame(Camera camera, Color colour) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int r = colour.getRed(), g = colour.getGreen(), bl = colour.getBlue(), luma = size.width * size.height;
		byte[] f = new byte[luma * 3 / 2];
		Arrays.fill(f, 0, luma, (byte) Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * bl));
		for (int k = luma; k < f.length; k += 2) {
			f[k] = (byte) Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * bl);
			f[k + 1] = (byte) Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * bl);
		}
		return f;
	}

	/** Robolectric's camera, focusing and taking the picture as a device does: the answers come on the main thread, the picture is {@link #picture}. */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		static byte[] picture;
		@RealObject
		private Camera real;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback cb) {
			if (cb != null) new Handler(Looper.getMainLooper()).post(() -> cb.onAutoFocus(true, real));
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			new Handler(Looper.getMainLooper()).post(() -> {
				shutter.onShutter();
				jpeg.onPictureTaken(picture, real);
			});
		}
	}

	/** The album's photo handed to the preview screen, as its caller passes it (data "path"). */
	private ActivityController<DotryPreviewPhotoActivity> preview(File photo, String gender) {
		((KSApplication) c).putAppData("gender", gender);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("path", photo.getPath());
		Intent i = new Intent(c, DotryPreviewPhotoActivity.class).putExtra("data", (java.io.Serializable) data);
		return Robolectric.buildActivity(DotryPreviewPhotoActivity.class, i).setup();
	}

	/** Previews and scans the photo; returns the screen the scan opens. */
	private Intent scan(File photo, String gender) {
		ActivityController<DotryPreviewPhotoActivity> preview = preview(photo, gender);
		preview.get().findViewById(R.id.buttonComfirm).performClick();
		// the screen shows its scan for 5 s; leaving it stops the endless animation, and the reply is still handled
		preview.pause().stop();
		drawUntil(() -> shadowOf(preview.get()).peekNextStartedActivity() != null);	// 5 s after the reply
		Intent next = shadowOf(preview.get()).getNextStartedActivity();
		assertNotNull("the scan opens the next screen", next);
		return next;
	}

	/** Goes through the question pages (a symptom on the first page or none) to the analysis; returns the screen it opens. */
	private Intent answer(Intent questions, boolean symptom) {
		DotryAskQuestionActivity ask = Robolectric.buildActivity(DotryAskQuestionActivity.class, questions).setup().get();
		View first = ask.findViewById(R.id.layout1);
		assertEquals("1.是否容易发脾气", ((TextView) first.findViewWithTag("10")).getText().toString());
		if (symptom) first.performClick();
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
		return shown;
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

	/**
	 * Waits until cond holds, moving the clock a frame (100 ms) at a time while no reply is on its way: the camera
	 * screen's handler messages wait behind its next frame, and the scan screens handle a reply 5 s after it.
	 */
	private static void drawUntil(java.util.function.BooleanSupplier cond) {
		TestSupport.waitFor(() -> {
			if (TestSupport.httpIdle()) {
				idle(Duration.ofMillis(100));
			}
			return cond.getAsBoolean();
		});
	}

}
