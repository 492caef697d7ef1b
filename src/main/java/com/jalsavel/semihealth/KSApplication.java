/*
 * Holds process-wide state: an in-memory key/value map that activities reach through BaseActivity,
 * seeded at startup and after each clear with default tongue fields found by reflection. onCreate
 * also configures the shared image loader. The location client writes province, city and district
 * into the same map, then fetches weather for the city, stores the JSON and broadcasts a refresh.
 * doAddPoints posts a points request and, when the reply carries the success status, updates and
 * saves the stored user's points.
 */
package com.jalsavel.semihealth;

import android.app.Application;
import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSDefault;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSKey;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.Header;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * 应用：全局数据（getAppData/putAppData）、图片加载器初始化、积分
 */
public class KSApplication extends Application {

	/** 定位：MainActivity 进入时 start()，离开时 stop() */
	public LocationClient mLocationClient = new LocationClient();

	/**
	 * A plain HashMap with no locking, so every reader and writer must use the same thread.
	 */
	private Map<String, Object> appData = new HashMap<String, Object>();

	@Override
	public void onCreate() {
		super.onCreate();
		// ImageLoader must be initialized once before any screen calls displayImage, which is why
		// this runs at application start.
		initImageLoader(this);
		initAppData();
	}

	private void initImageLoader(Context context) {
		// These defaults cache images in memory and on disk for every display call that does not
		// pass its own options.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.defaultDisplayImageOptions(options)
				.threadPoolSize(3)
				.build();
		ImageLoader.getInstance().init(config);
	}

	/** 舌诊字段（任务规则、分享文字等）先用 KSDefault 中的默认值，键为 KSKey 中同名常量 */
	private void initAppData() {
		// getFields returns only public fields, so only public constants whose names start with
		// TONGUE_FIELD_ in KSDefault are seeded.
		for (Field field : KSDefault.class.getFields()) {
			if (field.getName().startsWith("TONGUE_FIELD_")) {
				try {
					// Each KSDefault constant is paired with the KSKey constant of the same name;
					// for example, the value of KSDefault.TONGUE_FIELD_X is stored under the
					// string held in KSKey.TONGUE_FIELD_X. get(null) works because both fields are
					// static.
					String key = (String) KSKey.class.getField(field.getName()).get(null);
					appData.put(key, field.get(null));
				} catch (Exception e) {
					// A missing KSKey counterpart or a non-String key is logged and that field is
					// skipped; the loop carries on with the rest.
					KSLog.printException("默认舌诊字段 " + field.getName(), e);
				}
			}
		}
	}

	// ---------------- 全局数据 ----------------

	public Object getAppData(String key) {
		return appData.get(key);
	}

	public void putAppData(String key, Object value) {
		appData.put(key, value);
	}

	public void removeAppData(String key) {
		appData.remove(key);
	}

	/** 清空后重新放入默认的舌诊字段 */
	public void clearAppData() {
		appData.clear();
		// Re-seeding after the clear means readers of the tongue fields still find the defaults.
		initAppData();
	}

	/** 登录后把用户的性别、生日、身高、体重放入全局数据（体检时使用） */
	public void loadLastResultData() {
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(this);
		// Does nothing when no user is logged in, and any earlier values stay in place.
		if (user != null) {
			putAppData("gender", user.get("gender"));
			putAppData("birthday", user.get("birthday"));
			putAppData("height", user.get("height"));
			putAppData("weight", user.get("weight"));
		}
	}

	/**
	 * 给当前登录用户加 points 积分：成功后更新本地用户积分、通知“我的”页面刷新，
	 * tip 不为空时提示 tip 和积分数。未登录时不加。
	 */
	public void doAddPoints(final Context context, final int points, final String tip) {
		// Declared final so the response callback can update and save this same map.
		final Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
		if (user == null) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("userId", KSStringUtil.getString(user.get("userId")));
		// Sent as text, so 5 becomes "5".
		params.put("points", points + "");
		KSHttp.post("/app/appuser/addPoints.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Map<String, Object> map = KSJson.toMap(response);
					// Only a statusCode of 8 in the reply body changes anything; any other value
					// leaves local points untouched.
					if (KSStringUtil.getInt(map.get("statusCode")) == 8) {
						// Adds the points locally instead of re-reading a total from the server;
						// for example, a stored 120 plus 5 gives 125.
						user.put("userPoint", KSStringUtil.getInt(user.get("userPoint")) + points);
						// Saved before the broadcast so that the screen receiving it reads the new
						// total.
						LocalFileImpl.getInstance().saveLoginUserInfo(context, user);
						KSUIUtil.sendBroadcast(context, "myself_refresh", null);
						if (KSStringUtil.isNotEmpty(tip)) {
							// The number is appended to the tip, so the tip "Points +" with 5
							// shows "Points +5".
							KSToast.showToast(context, tip + points);
						}
					}
				} catch (Exception e) {
					// A reply that cannot be parsed is logged instead of being thrown out of the
					// callback.
					KSLog.printException("加积分", e);
				}
			}
		});
	}

	/** 天气服务网址：读设置 semihealth.weather（默认为占位的天气服务器），与 KSHttp.getAvailableHost() 一样 */
	public static String getWeatherUrl() {
		// The system property, when set, replaces the built-in default, so the weather endpoint
		// can change without code changes.
		return System.getProperty("semihealth.weather", "http://weather.example/telematics/v3/weather");
	}

	/**
	 * 定位客户端：start() 向手机的定位服务要位置；定位到后放入省、市、区，向天气服务查该城市的天气，
	 * 放入 location_weather 并通知今日页刷新天气。失败或空的回复不改变什么。stop() 停止定位。
	 */
	public class LocationClient implements BDLocationListener {
		/**
		 * Created on the first start() and reused afterwards, so the listener is registered only
		 * once.
		 */
		private com.baidu.location.LocationClient client;

		public void start() {
			if (client == null) {
				client = new com.baidu.location.LocationClient(KSApplication.this);
				client.registerLocationListener(this);
			}
			client.start();
		}

		public void stop() {
			if (client != null) {
				// Does nothing if start() was never called.
				client.stop();
			}
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// A fix without a city is dropped, because the weather query is keyed by city name.
			if (location == null || KSStringUtil.isEmpty(location.getCity())) {
				return;
			}
			putAppData(KSKey.LOCATION_PROVINCE, location.getProvince());
			putAppData(KSKey.LOCATION_CITY, location.getCity());
			putAppData(KSKey.LOCATION_DISTRICT, location.getDistrict());
			RequestParams params = new RequestParams();
			params.put("location", location.getCity());
			params.put("output", "json");
			KSHttp.get(getWeatherUrl(), params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					// Only an "error" field equal to 0 counts as success; a missing field reads as
					// -1 and is logged like any other error.
					if (response != null && response.optInt("error", -1) == 0) {
						// The raw JSONObject is stored, not a parsed map, so readers must cast it
						// to JSONObject.
						putAppData(KSKey.LOCATION_WEATHER, response);
						KSUIUtil.sendBroadcast(KSApplication.this, KSKey.BROADCAST_PLAN_REFRESHWEATHER, null);
					} else {
						KSLog.print("获取天气出错：" + response);
					}
				}
			});
		}
	}
}
