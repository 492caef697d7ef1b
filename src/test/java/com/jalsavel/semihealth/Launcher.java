package com.jalsavel.semihealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app from the manifest's launcher activity, doing only the host's part: it starts each activity the app
 * asks for and lets time pass (the splash delay), then writes the activity reached and its visible texts to
 * target/launcher.txt (and the test output) and saves a screenshot to target/launcher.png. Not a test (surefire skips
 * the name); run it with
 * mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false && cat target/launcher.txt
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

	@Test
	public void run() throws Exception {
		TestSupport.backend();
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity current = null;
		for (int hop = 0; intent != null && hop < 10; hop++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			current = Robolectric.buildActivity(cls, intent).setup().get();
			intent = settle(current);
		}
		StringBuilder report = new StringBuilder("Activity reached: " + current.getClass().getName() + "\n");
		View decor = current.getWindow().getDecorView();
		printTexts(decor, report);
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		File file = new File("target/launcher.png");
		try (OutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		report.append("Screenshot: ").append(file.getAbsolutePath()).append('\n');
		System.out.print(report);
		try (OutputStream out = new FileOutputStream("target/launcher.txt")) {
			out.write(report.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Lets 3 s pass on the main looper (replies from the stand-in land meanwhile); the next activity asked for, if any. */
	private static Intent settle(Activity activity) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 30 && next == null; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
			next = shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	private static void printTexts(View v, StringBuilder report) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
			if (s != null && s.length() > 0) {
				report.append("  ").append(s).append('\n');
			}
		} else if (v.getContentDescription() != null) {
			report.append("  [").append(v.getContentDescription()).append("]\n");
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				printTexts(((ViewGroup) v).getChildAt(i), report);
			}
		}
	}
}
