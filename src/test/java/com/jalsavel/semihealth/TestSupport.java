package com.jalsavel.semihealth;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.jalsavel.semihealth.util.KSHttp;
import com.loopj.android.http.AsyncHttpClient;

import net.simonvt.numberpicker.NumberPicker;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.Backend;

/** Starts the backend stand-in once per Robolectric sandbox and lets the main looper run until a condition holds. */
public final class TestSupport {
	private static Backend backend;
	private static final AtomicInteger requests = new AtomicInteger();

	private TestSupport() {
	}

	/**
	 * The running stand-in, started on a free loopback port; the app's host and weather settings point at it. Each Robolectric
	 * sandbox (such as native graphics) loads this class anew and starts its own, so each call points the settings.
	 */
	public static synchronized Backend backend() {
		if (backend == null) {
			try {
				backend = Backend.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// the app's HTTP client runs its requests on a pool that counts them, for drain()
			AsyncHttpClient client = ReflectionHelpers.getStaticField(KSHttp.class, "client");
			client.setThreadPool(new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>()) {
				@Override
				public void execute(Runnable request) {
					requests.incrementAndGet();
					super.execute(request);
				}

				@Override
				protected void afterExecute(Runnable request, Throwable t) {
					requests.decrementAndGet();
				}
			});
		}
		System.setProperty("semihealth.host", "http://127.0.0.1:" + backend.port());
		System.setProperty("semihealth.weather", "http://127.0.0.1:" + backend.port() + "/telematics/v3/weather");
		return backend;
	}

	/** Runs the main looper (HTTP replies, posted callbacks) until cond holds, failing after 10 s. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * After a test: lets the app's HTTP work still under way (async-http's requests and the threads that parse their
	 * replies) finish and its callbacks run, so that no reply lands in the next test.
	 */
	public static void drain() {
		waitFor(TestSupport::httpIdle);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** True when the app has no HTTP work under way: every reply it asked for has been handed to the main looper. */
	public static boolean httpIdle() {
		return requests.get() == 0 && Thread.getAllStackTraces().keySet().stream().noneMatch(TestSupport::inHttp);
	}

	/** A thread of async-http's (a reply's parser), or one just started that has not run yet. */
	private static boolean inHttp(Thread t) {
		StackTraceElement[] stack = t.getStackTrace();
		if (stack.length == 0 && !t.isDaemon()) {
			return true;
		}
		for (StackTraceElement e : stack) {
			if (e.getClassName().startsWith("com.loopj.")) {
				return true;
			}
		}
		return false;
	}

	/** Clicks field, sets the pickers of the dialog it opens (picker1, picker2 ...) to values and confirms. */
	public static void pick(View field, int... values) {
		field.performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] ids = {R.id.picker1, R.id.picker2, R.id.picker3};
		for (int i = 0; i < values.length; i++) {
			((NumberPicker) d.findViewById(ids[i])).setValue(values[i]);
		}
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
