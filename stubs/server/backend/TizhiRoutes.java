// Stand-in for the backend's constitution service (/tongue2/tizhi*.htm) and the habit list (/tongue/habit/getHabitItems.htm).
// Table "tizhi": one row per constitution code (TA..TM) with the texts the app shows; "_ask" holds its questions,
// "_sub" the finer codes that round two asks about. Table "habits": daily items, "tag" "" for everyone or a code.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class TizhiRoutes {

	static void register(final Backend b) {
		b.route("/tongue2/tizhiList.htm", r -> Backend.pub(b.list("tizhi", null, null)));
		// round one: the questions of each candidate code ("TB、TC" or "TB,TC"), tagged with that code
		b.route("/tongue2/tizhiAskOne.htm", r -> {
			List<Object> l = new ArrayList<Object>();
			for (String code : AccountRoutes.need(r, "code").split("[、,，\\s]+")) questions(l, tizhi(b, code));
			return l;
		});
		// round two: the questions of the finer codes under the code found in round one
		b.route("/tongue2/tizhiAskTwo.htm", r -> {
			List<Object> l = new ArrayList<Object>();
			for (Object sub : subs(tizhi(b, AccountRoutes.need(r, "code")))) questions(l, tizhi(b, String.valueOf(sub)));
			return l;
		});
		// the app sums the scores of the ticked questions and sends the winning code
		b.route("/tongue2/tizhiResultOne.htm", r -> result(tizhi(b, AccountRoutes.need(r, "questionCode")), r.p("hisId")));
		// no finer code ticked keeps the round-one code; a finer code must be one of its own
		b.route("/tongue2/tizhiResultTwo.htm", r -> {
			Map<String, Object> t = tizhi(b, AccountRoutes.need(r, "code"));
			String q = r.p("questionCode");
			if (Backend.empty(q)) return result(t, r.p("hisId"));
			if (!subs(t).contains(q)) throw Backend.fail("体质" + q + "不属于" + t.get("result"));
			return result(tizhi(b, q), r.p("hisId"));
		});
		// the general items, each replaced by the item for this code at the same time, by time of day
		b.route("/tongue/habit/getHabitItems.htm", r -> {
			String tag = r.p("tag") == null ? "" : r.p("tag");
			Map<String, Object> byTime = new TreeMap<String, Object>();
			for (Map<String, Object> h : b.list("habits", "tag", "")) byTime.put(String.valueOf(h.get("doTime")), h);
			if (!tag.isEmpty()) for (Map<String, Object> h : b.list("habits", "tag", tag)) byTime.put(String.valueOf(h.get("doTime")), h);
			return Backend.pub(new ArrayList<Object>(byTime.values()));
		});
	}

	static Map<String, Object> tizhi(Backend b, String code) {
		Map<String, Object> t = b.find("tizhi", "code", code.trim());
		if (t == null) throw Backend.fail("没有这种体质：" + code);
		return t;
	}

	@SuppressWarnings("unchecked")
	static List<Object> subs(Map<String, Object> t) {
		return t.get("_sub") == null ? new ArrayList<Object>() : (List<Object>) t.get("_sub");
	}

	@SuppressWarnings("unchecked")
	static void questions(List<Object> out, Map<String, Object> t) {
		if (t.get("_ask") == null) return;
		for (Map<String, Object> q : (List<Map<String, Object>>) t.get("_ask")) {
			out.add(Backend.map("question", q.get("question"), "questionCode", t.get("code"), "questionScore", q.get("score")));
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> result(Map<String, Object> t, String hisId) {
		Map<String, Object> m = (Map<String, Object>) Backend.pub(t);
		m.put("viewResultCode", t.get("code"));
		m.put("viewResult", t.get("result"));
		m.put("hisId", hisId == null ? "" : hisId);
		m.put("addTime", Backend.now());
		return m;
	}
}
