/*
 * Stand-in for the Baidu location SDK's client (com.baidu.location.LocationClient): the phone's location service.
 * There is no GPS or network fix: start() reports the place in the setting semihealth.location
 * ("province,city,district", default "北京市,北京市,海淀区") to the registered listeners, on the main thread after
 * the call returns; stop() stops listening (a report not yet delivered is dropped).
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final Runnable report = new Runnable() {
		public void run() {
			BDLocation place = new BDLocation(System.getProperty("semihealth.location", "北京市,北京市,海淀区").split(",", 3));
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) l.onReceiveLocation(place);
		}
	};

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void start() {
		handler.removeCallbacks(report);
		handler.post(report);
	}

	public void stop() {
		handler.removeCallbacks(report);
	}
}
