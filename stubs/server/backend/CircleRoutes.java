// Stand-in for the backend's circle community service (/tongue/*.htm of the circle): circles, topics with photos,
// replies, favours, follows and the "with me" entries a reply makes. Tables: circles (seed), topics, replys,
// attentions, withme. Newest first by id; hot and ranking orders are computed on each query.
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class CircleRoutes {
	static final int EMPTY = 1501, NO_TOPIC = 1507, NOT_OWNER = 1508, SELF = 1509;
	/** A reply with at least this many favours is a hot one (reType 2); at most HOT_MAX of them per topic. */
	static final int HOT_FAVOURS = 2, HOT_MAX = 3;

	@SuppressWarnings("unchecked")
	static void register(final Backend b) {
		// seeded topics ride inside their circle row as "_topics"
		for (Map<String, Object> c : b.table("circles")) {
			Object seeded = c.remove("_topics");
			if (seeded instanceof List) for (Object t : (List<Object>) seeded) addTopic(b, (Map<String, Object>) t, c.get("ciId"));
		}
		b.route("/tongue/getCircleList.htm", r -> Backend.pub(b.table("circles")));
		b.route("/tongue/getCircleLastTopics.htm", r -> {
			String since = r.p("tpAddTime") == null ? "" : r.p("tpAddTime");
			int n = 0;
			for (Map<String, Object> t : b.list("topics", "ciId", need(r, "ciId"))) if (str(t.get("tpAddTime")).compareTo(since) > 0) n++;
			return n;
		});
		b.route("/tongue/addCircleNumber.htm", r -> {
			Map<String, Object> c = b.find("circles", "ciId", need(r, "ciId"));
			if (c == null) throw Backend.fail(EMPTY, "圈子不存在");
			c.put("ciNumber", Backend.getInt(c.get("ciNumber")) + 1);
			return c.get("ciNumber");
		});
		b.route("/tongue/queryTopics.htm", r -> {
			List<Map<String, Object>> l;
			if (!Backend.empty(r.p("ciId"))) l = b.list("topics", "ciId", r.p("ciId"));
			else if (Backend.empty(r.p("typeId"))) l = b.list("topics", "userId", need(r, "userId"));
			else {	// typeId 1: topics of the users userId follows; 2: of the users following userId
				boolean mine = "1".equals(r.p("typeId"));
				List<String> ids = new ArrayList<String>();
				for (Map<String, Object> a : b.list("attentions", mine ? "userId" : "atUserId", need(r, "userId"))) ids.add(str(a.get(mine ? "atUserId" : "userId")));
				l = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> t : b.table("topics")) if (ids.contains(str(t.get("userId")))) l.add(t);
			}
			return Backend.page(r, topics(b, newest(l)));
		});
		b.route("/tongue/queryTopicsNew.htm", r -> Backend.page(r, topics(b, newest(circleTopics(b, r)))));
		b.route("/tongue/queryTopicsHot.htm", r -> {
			List<Map<String, Object>> l = newest(circleTopics(b, r));
			l.sort(Comparator.comparingInt((Map<String, Object> t) -> -heat(t)));	// stable: newest first among equals
			return Backend.page(r, topics(b, l));
		});
		b.route("/tongue/getTopicInfo.htm", r -> topic(b, topicRow(b, r)));
		b.route("/tongue/publishTopic.htm", r -> {
			String userId = need(r, "userId"), content = r.p("tpContent");
			if (Backend.empty(content)) throw Backend.fail(EMPTY, "话题内容不能为空");
			if (b.user(userId) == null) throw Backend.fail(AccountRoutes.NO_USER, "用户不存在");
			List<String> pics = new ArrayList<String>();
			for (int k = 0; r.file("imageFile" + k) != null; k++) pics.add(b.saveUpload(r.file("imageFile" + k)));
			Map<String, Object> t = addTopic(b, Backend.map("userId", userId, "tpContent", content, "tpPics", String.join(",", pics)), r.p("ciId"));
			return t.get("tpPics");	// the app pairs these names with its files, in order
		});
		b.route("/tongue/deleteTopic.htm", r -> {
			Map<String, Object> t = topicRow(b, r);
			if (!Backend.same(t.get("userId"), need(r, "userId"))) throw Backend.fail(NOT_OWNER, "只能删除自己的话题");
			b.delete("topics", "tpId", t.get("tpId"));
			b.delete("replys", "tpId", t.get("tpId"));
			b.delete("withme", "tpId", t.get("tpId"));
			return null;
		});
		b.route("/tongue/doFavoursTopic.htm", r -> toggle(topicRow(b, r), "tpFavours", need(r, "userId")));
		b.route("/tongue/queryReplys.htm", r -> {
			String tpId = topicRow(b, r).get("tpId").toString();
			List<Map<String, Object>> all = newest(b.list("replys", "tpId", tpId)), hot = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> x : all) if (count(x.get("reFavours")) >= HOT_FAVOURS) hot.add(x);
			hot.sort(Comparator.comparingInt((Map<String, Object> x) -> -count(x.get("reFavours"))));
			if (hot.size() > HOT_MAX) hot = new ArrayList<Map<String, Object>>(hot.subList(0, HOT_MAX));
			List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> x : hot) out.add(reply(b, x, 2));
			for (Map<String, Object> x : all) if (!hot.contains(x)) out.add(reply(b, x, 1));
			return Backend.page(r, out);
		});
		b.route("/tongue/addReply.htm", r -> {
			Map<String, Object> t = topicRow(b, r);
			String userId = need(r, "userId"), content = r.p("reContent"), reUserId = r.p("reUserId");
			if (Backend.empty(content)) throw Backend.fail(EMPTY, "评论内容不能为空");
			long id = b.nextId("replys");
			Map<String, Object> x = b.insert("replys", Backend.map("id", id, "reId", id, "tpId", t.get("tpId"), "ciId", t.get("ciId"),
					"userId", userId, "reUserId", Backend.empty(reUserId) ? "" : reUserId, "reContent", content, "reFavours", "",
					"reAddTime", Backend.now()));
			t.put("tpReplys", Backend.getInt(t.get("tpReplys")) + 1);
			// the topic's author and the user replied to hear of it, not the one who wrote it
			List<String> to = new ArrayList<String>();
			for (String u : new String[] { str(t.get("userId")), reUserId }) if (!Backend.empty(u) && !u.equals(userId) && !to.contains(u)) to.add(u);
			for (String u : to) b.insert("withme", Backend.map("userId", u, "tpId", t.get("tpId"), "reId", id, "_new", true));
			return reply(b, x, 1);
		});
		b.route("/tongue/doFavoursReply.htm", r -> {
			Map<String, Object> x = b.find("replys", "reId", need(r, "reId"));
			if (x == null) throw Backend.fail(NO_TOPIC, "评论已删除");
			return toggle(x, "reFavours", need(r, "userId"));
		});
		b.route("/tongue/countWithme.htm", r -> {
			int n = 0;
			for (Map<String, Object> w : b.list("withme", "userId", need(r, "userId"))) if (Boolean.TRUE.equals(w.get("_new"))) n++;
			return n;
		});
		b.route("/tongue/deleteWithme.htm", r -> {	// clears the "new" mark; the entries stay listed
			int n = 0;
			for (Map<String, Object> w : b.list("withme", "userId", need(r, "userId"))) if (Boolean.TRUE.equals(w.put("_new", false))) n++;
			return n;
		});
		b.route("/tongue/queryWithme.htm", r -> {
			Map<Object, Map<String, Object>> byTopic = new LinkedHashMap<Object, Map<String, Object>>();
			for (Map<String, Object> w : newest(b.list("withme", "userId", need(r, "userId")))) {
				Map<String, Object> t = b.find("topics", "tpId", w.get("tpId")), x = b.find("replys", "reId", w.get("reId"));
				if (t == null || x == null) continue;
				Map<String, Object> g = byTopic.get(t.get("tpId"));
				if (g == null) byTopic.put(t.get("tpId"), g = Backend.map("tpInfoForm", topic(b, t), "replyForms", new ArrayList<Object>()));
				((List<Object>) g.get("replyForms")).add(reply(b, x, 1));
			}
			return Backend.page(r, new ArrayList<Object>(byTopic.values()));
		});
		b.route("/tongue/addAttention.htm", r -> {
			String userId = need(r, "userId"), atUserId = need(r, "atUserId");
			if (userId.equals(atUserId)) throw Backend.fail(SELF, "不能关注自己");
			if (b.user(atUserId) == null) throw Backend.fail(AccountRoutes.NO_USER, "用户不存在");
			Map<String, Object> a = attention(b, userId, atUserId);
			if (a != null) throw Backend.fail(EMPTY, "已经关注过了");
			long id = b.nextId("attentions");
			return attentionForm(b, b.insert("attentions", Backend.map("id", id, "atId", id, "userId", userId, "atUserId", atUserId,
					"atStatus", 1, "atAddTime", Backend.now(), "atChangeTime", Backend.now())));
		});
		b.route("/tongue/cancleAttention.htm", r -> {
			Map<String, Object> a = attention(b, need(r, "userId"), need(r, "atUserId"));
			if (a == null) throw Backend.fail(EMPTY, "还没有关注");
			b.delete("attentions", "atId", a.get("atId"));
			return null;
		});
		b.route("/tongue/loadAttention.htm", r -> {
			Map<String, Object> a = attention(b, need(r, "userId"), need(r, "atUserId"));
			return a == null ? null : attentionForm(b, a);
		});
		b.route("/tongue/queryAttention.htm", r -> {	// typeId 1: whom userId follows; 2: who follows userId
			boolean mine = !"2".equals(r.p("typeId"));
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> a : newest(b.list("attentions", mine ? "userId" : "atUserId", need(r, "userId")))) out.add(attentionForm(b, a));
			return Backend.page(r, out);
		});
		b.route("/tongue/queryAttentionCount.htm", r -> {	// users by followers, most first
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> u : b.table("users")) {
				int n = b.list("attentions", "atUserId", u.get("userId")).size();
				if (n > 0) out.add(Backend.map("userId", u.get("userId"), "counts", n, "userInfo", userInfo(b, u.get("userId"))));
			}
			out.sort(Comparator.comparingInt((Object o) -> -Backend.getInt(((Map<?, ?>) o).get("counts"))));
			return Backend.page(r, out);
		});
	}

	static Map<String, Object> addTopic(Backend b, Map<String, Object> t, Object ciId) {
		long id = b.nextId("topics");
		t.put("id", id);
		t.put("tpId", id);
		t.put("ciId", ciId == null ? "" : ciId.toString());
		for (String k : new String[] { "tpPics", "tpFavours" }) if (t.get(k) == null) t.put(k, "");
		if (t.get("tpReplys") == null) t.put("tpReplys", 0);
		if (t.get("tpAddTime") == null) t.put("tpAddTime", Backend.now());
		return b.insert("topics", t);
	}

	static List<Map<String, Object>> circleTopics(Backend b, Req r) {
		return Backend.empty(r.p("ciId")) ? b.list("topics", null, null) : b.list("topics", "ciId", r.p("ciId"));
	}

	static Map<String, Object> topicRow(Backend b, Req r) {
		Map<String, Object> t = b.find("topics", "tpId", need(r, "tpId"));
		if (t == null) throw Backend.fail(NO_TOPIC, "话题已删除");
		return t;
	}

	/** Rows by id, highest (newest) first. */
	static List<Map<String, Object>> newest(List<Map<String, Object>> l) {
		l.sort(Comparator.comparingLong((Map<String, Object> m) -> -Long.parseLong(str(m.get("id")))));
		return l;
	}

	/** How hot a topic is: a favour counts 1, a reply 2. */
	static int heat(Map<String, Object> t) { return count(t.get("tpFavours")) + 2 * Backend.getInt(t.get("tpReplys")); }

	static List<Object> topics(Backend b, List<Map<String, Object>> l) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> t : l) out.add(topic(b, t));
		return out;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> topic(Backend b, Map<String, Object> t) {
		Map<String, Object> m = (Map<String, Object>) Backend.pub(t);
		m.remove("id");
		m.put("userInfo", userInfo(b, t.get("userId")));
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> reply(Backend b, Map<String, Object> x, int reType) {
		Map<String, Object> m = (Map<String, Object>) Backend.pub(x);
		m.remove("id");
		m.put("reType", reType);
		m.put("userInfo", userInfo(b, x.get("userId")));
		if (!Backend.empty(str(x.get("reUserId")))) m.put("reUserInfo", userInfo(b, x.get("reUserId")));
		return m;
	}

	static Map<String, Object> attention(Backend b, String userId, String atUserId) {
		for (Map<String, Object> a : b.list("attentions", "userId", userId)) if (Backend.same(a.get("atUserId"), atUserId)) return a;
		return null;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> attentionForm(Backend b, Map<String, Object> a) {
		Map<String, Object> m = (Map<String, Object>) Backend.pub(a);
		m.remove("id");
		m.put("userInfo", userInfo(b, a.get("userId")));
		m.put("atUserInfo", userInfo(b, a.get("atUserId")));
		return m;
	}

	/** What others may see of a user. */
	static Map<String, Object> userInfo(Backend b, Object userId) {
		Map<String, Object> u = b.user(str(userId)), m = Backend.map("userId", userId);
		for (String k : new String[] { "nickName", "photo", "gender", "age", "birthday", "signature", "userGrade", "userPoint" }) {
			m.put(k, u == null ? "" : u.get(k));
		}
		return m;
	}

	/** Adds userId to the comma list in field k, or takes it out when there; returns the new list. */
	static String toggle(Map<String, Object> row, String k, String userId) {
		List<String> ids = new ArrayList<String>();
		for (String s : str(row.get(k)).split(",")) if (!s.isEmpty()) ids.add(s);
		if (!ids.remove(userId)) ids.add(userId);
		row.put(k, String.join(",", ids));
		return (String) row.get(k);
	}

	static int count(Object commaList) {
		int n = 0;
		for (String s : str(commaList).split(",")) if (!s.isEmpty()) n++;
		return n;
	}

	static String need(Req r, String name) { return AccountRoutes.need(r, name); }

	static String str(Object o) { return o == null ? "" : o.toString(); }
}
