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

	/**
	 * For the tongue scan of the constitution test (hisType 3): the constitutions the tongue points to, as
	 * DotryTizhiAskOneActivity reads them: the one named like the tongue result, 阳虚 when cold or 阴虚 when hot, 瘀血 when
	 * the blood is blocked; code / codeName joined by "、", codeReal by ",", the first one as viewResultCode / viewResult.
	 */
	static void fromTongue(Backend b, Map<String, Object> his) {
		List<Map<String, Object>> c = new ArrayList<Map<String, Object>>();
		add(c, b.find("tizhi", "result", his.get("codeName")));
		double hanre = num(his.get("hanre"));
		if (hanre <= -0.3) add(c, b.find("tizhi", "code", "TB"));
		if (hanre >= 0.3) add(c, b.find("tizhi", "code", "TC"));
		if (num(his.get("yutong")) >= 0.5) add(c, b.find("tizhi", "code", "TG"));
		if (c.isEmpty()) add(c, b.find("tizhi", "code", "TA"));
		StringBuilder code = new StringBuilder(), name = new StringBuilder();
		for (Map<String, Object> t : c) {
			code.append(code.length() == 0 ? "" : "、").append(t.get("code"));
			name.append(name.length() == 0 ? "" : "、").append(t.get("result"));
		}
		his.put("code", code.toString());
		his.put("codeName", name.toString());
		his.put("codeReal", code.toString().replace("、", ","));
		his.put("viewResultCode", c.get(0).get("code"));
		his.put("viewResult", c.get(0).get("result"));
	}

	static void add(List<Map<String, Object>> l, Map<String, Object> t) {
		if (t != null && !l.contains(t)) l.add(t);
	}

	static double num(Object o) {
		try {
			return Double.parseDouble(String.valueOf(o));
		} catch (NumberFormatException e) {
			return 0;
		}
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
