// Stand-in for the outside weather service the app asks for its place's weather (KSApplication.getWeatherUrl(),
// setting semihealth.weather), served on its own path: GET /telematics/v3/weather?location=<city>&output=json.
// Table "weather": one row per city (city, now, high, low in ℃, weather, wind, pm25). The reply is not the backend's
// {statusCode,...} but {error, status, date, results:[{currentCity, pm25, index:[{title, zs, tipt, des}],
// weather_data:[{date, weather, wind, temperature}]}]}: today's date with the current temperature, the range, and a
// dressing index worked out from the temperature. A city not in the table gets error -3 and no results.
package backend;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

class WeatherRoutes {

	static void register(final Backend b) {
		b.route("/telematics/v3/weather", r -> {
			String city = r.p("location") == null ? "" : r.p("location").trim().replaceAll("市$", "");
			Map<String, Object> w = city.isEmpty() ? null : b.find("weather", "city", city);
			Backend.Reply reply = new Backend.Reply().with("date", Backend.today());
			if (w == null) return reply.with("error", -3).with("status", "No result available");
			int now = Backend.getInt(w.get("now"));
			String zs = now >= 28 ? "炎热" : now >= 23 ? "热" : now >= 18 ? "舒适" : now >= 10 ? "较冷" : "寒冷";
			String des = now >= 23 ? "宜穿短袖、薄裙等清凉夏装" : now >= 18 ? "宜穿单层棉麻衫、薄外套" : "宜穿毛衣、厚外套等保暖衣物";
			String day = new SimpleDateFormat("EEE MM月dd日", Locale.CHINA).format(new Date());
			return reply.with("error", 0).with("status", "success").with("results", Arrays.asList(Backend.map(
					"currentCity", w.get("city"), "pm25", String.valueOf(w.get("pm25")),
					"index", Arrays.asList(Backend.map("title", "穿衣", "zs", zs, "tipt", "穿衣指数", "des", des)),
					"weather_data", Arrays.asList(Backend.map("date", day + " (实时：" + now + "℃)", "weather", w.get("weather"),
							"wind", w.get("wind"), "temperature", w.get("high") + " ~ " + w.get("low") + "℃")))));
		});
	}
}
