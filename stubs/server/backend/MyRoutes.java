// Stand-in for the backend's personal-page service: health calendars, day lists and curves computed from the
// user's stored tongue checks (table "tonguehis" of the tongue area, one row per check: createTime "yyyy-MM-dd HH:mm:ss",
// hisType 0 for a tongue check, examType 1 for the user's own, score and the SIDE/TIP/MIDDLE/ROOT parts' grade as
// offsets from 100) and, on the v2 calendar, the user's plan tasks (table "plantasks" of the plan area: startDate,
// finishDate, lastDate done, itemId of table "planitems"); and the recommended apps (table "recommends", filled here).
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

class MyRoutes {
	/** Score keys the curves read and the tongue parts they come from. */
	static final String[] PARTS = { "scoreSide", "SIDE", "scoreMid", "MIDDLE", "scoreTip", "TIP", "scoreRoot", "ROOT" };
	/** How many of the latest checks /tongue2/tonguecurve.htm draws. */
	static final int CURVE_CHECKS = 7;

	static void register(final Backend b) {
		if (b.table("recommends").isEmpty()) {
			b.insert("recommends", Backend.map("appName", "健康计步", "appImage", "", "appDesc", "每天走一走", "appLink", "https://apps.example/steps"));
			b.insert("recommends", Backend.map("appName", "喝水提醒", "appImage", "", "appDesc", "按时喝水", "appLink", "https://apps.example/water"));
		}
		b.route("/tongue/tonguecalendar.htm", r -> calendar(b, r, false));
		b.route("/tongue2/tonguecalendar.htm", r -> calendar(b, r, true));
		b.route("/tongue/querytonguehis.htm", r -> {	// the checks of day beginDate, newest first
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			String day = AccountRoutes.need(r, "beginDate");
			for (Map<String, Object> c : checks(b, r)) {
				if (day.equals(day(c))) list.add(0, Backend.map("hid", c.get("hisId"), "score", grade(c, "score") - 100,
						"addTime", c.get("createTime"), "viewResult", c.get("viewResult"), "status", c.get("status")));
			}
			return Backend.page(r, list);
		});
		b.route("/tongue2/tonguecalendarday.htm", r -> {
			String day = AccountRoutes.need(r, "beginDate");
			List<Object> exam = new ArrayList<Object>();
			for (Map<String, Object> c : checks(b, r)) {
				if (day.equals(day(c))) exam.add(0, Backend.map("hisId", c.get("hisId"), "score", grade(c, "score"),
						"addTime", c.get("createTime"), "viewResult", c.get("viewResult")));
			}
			List<Object> task = new ArrayList<Object>();
			for (Map<String, Object> t : b.list("plantasks", "userId", r.p("userId"))) {
				Map<String, Object> item = b.find("planitems", "itemId", t.get("itemId"));
				if (item != null && day.compareTo(Backend.today()) <= 0 && day.compareTo(AccountRoutes.str(t.get("startDate"))) >= 0
						&& day.compareTo(AccountRoutes.str(t.get("finishDate"))) <= 0) task.add(Backend.map("taskId", t.get("taskId"), "phyItem", Backend.pub(item)));
			}
			return Backend.map("exam", exam, "task", task);
		});
		b.route("/tongue/tonguecurve.htm", r -> {	// checks from beginDate to endDate: scores less 100, as the v1 pages add it back
			String from = AccountRoutes.str(r.p("beginDate")), to = Backend.empty(r.p("endDate")) ? "9" : r.p("endDate");
			List<Object> list = new ArrayList<Object>();
			for (Map<String, Object> c : checks(b, r)) {
				if (day(c).compareTo(from) < 0 || day(c).compareTo(to) > 0) continue;
				Map<String, Object> p = Backend.map("addDay", day(c), "score", grade(c, "score") - 100);
				for (int k = 0; k < PARTS.length; k += 2) p.put(PARTS[k], grade(c, PARTS[k + 1]) - 100);
				list.add(p);
			}
			return list;
		});
		b.route("/tongue2/tonguecurve.htm", r -> {	// the latest checks, newest first
			List<Map<String, Object>> all = checks(b, r);
			List<Object> list = new ArrayList<Object>();
			for (int k = all.size() - 1; k >= 0 && list.size() < CURVE_CHECKS; k--) {
				Map<String, Object> c = all.get(k);
				// scoreMid on the scale of a check's huanjing, 50 the best and the further from 50 the poorer: 50 less the grade
				list.add(Backend.map("addDay", day(c), "score", grade(c, "score"), "scoreMid", 150 - grade(c, "MIDDLE")));
			}
			return list;
		});
		b.route("/tongue/my/recommends.htm", r -> Backend.page(r, b.table("recommends")));
	}

	/** The days of beginDate's month with a check (v2: or a plan task last done then), as {addDay}. */
	static List<Object> calendar(Backend b, Req r, boolean tasks) {
		String month = month(r);
		TreeSet<String> days = new TreeSet<String>();
		for (Map<String, Object> c : checks(b, r)) days.add(day(c));
		if (tasks) {
			for (Map<String, Object> t : b.list("plantasks", "userId", r.p("userId"))) days.add(dayOf(t.get("lastDate")));
		}
		List<Object> list = new ArrayList<Object>();
		for (String d : days) if (d.startsWith(month)) list.add(Backend.map("addDay", d));
		return list;
	}

	/** The user's tongue checks of examType (own checks when not given), oldest first. */
	static List<Map<String, Object>> checks(Backend b, Req r) {
		AccountRoutes.user(b, r);
		String type = Backend.empty(r.p("examType")) ? "1" : r.p("examType");
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> c : b.list("tonguehis", "userId", r.p("userId"))) {
			if (Backend.getInt(c.get("hisType")) == 0 && (c.get("examType") == null || Backend.same(type, c.get("examType")))) list.add(c);
		}
		list.sort((x, y) -> AccountRoutes.str(x.get("createTime")).compareTo(AccountRoutes.str(y.get("createTime"))));
		return list;
	}

	static String day(Map<String, Object> check) { return dayOf(check.get("createTime")); }

	/** "yyyy-MM-dd" of a "yyyy-MM-dd HH:mm:ss" time. */
	static String dayOf(Object time) {
		String t = AccountRoutes.str(time);
		return t.length() >= 10 ? t.substring(0, 10) : t;
	}

	/** "yyyy-MM" of param beginDate (this month when absent). */
	static String month(Req r) {
		String d = Backend.empty(r.p("beginDate")) ? Backend.today() : r.p("beginDate");
		return d.length() >= 7 ? d.substring(0, 7) : d;
	}

	/** A score on 0..100: the check's "score", or a part's grade, plus 100 (the part's missing: the check's score). */
	@SuppressWarnings("unchecked")
	static int grade(Map<String, Object> check, String key) {
		Object part = check.get(key);
		Object v = part instanceof Map ? ((Map<String, Object>) part).get("grade") : check.get("score");
		return Backend.getInt(v) + 100;
	}
}
