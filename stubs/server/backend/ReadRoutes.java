// Stand-in for the backend's reading service (/tongue/read/*.htm): articles by type and page, read counts,
// favours (a comma list of userIds), replies with their favours. Articles live in table "articles" (seed),
// replies in "readreplys".
package backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class ReadRoutes {
	/** typeId the read tab uses for "all types". */
	static final int ALL = -1;

	static void register(final Backend b) {
		for (Map<String, Object> a : b.table("articles")) {	// each article's page, at the path its "content" names
			String html = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + a.get("title") + "</h3><p>"
					+ a.get("remark") + "</p></body></html>";
			b.uploads.put(String.valueOf(a.get("content")), html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		b.route("/tongue/read/queryRead.htm", r -> {
			int type = r.i("typeId", ALL);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> a : b.table("articles")) {
				if (type == ALL || Backend.getInt(a.get("typeId")) == type) list.add(a);
			}
			newestFirst(list, "addTime");
			return Backend.page(r, list);
		});
		b.route("/tongue/read/addReadTimes.htm", r -> {
			Map<String, Object> a = article(b, r.p("id"));
			a.put("readTimes", Backend.getInt(a.get("readTimes")) + 1);
			return Backend.pub(a);
		});
		b.route("/tongue/read/doFavoursRead.htm", r -> {
			Map<String, Object> a = article(b, r.p("id"));
			a.put("readFavours", toggle(a.get("readFavours"), AccountRoutes.need(r, "userId")));
			return a.get("readFavours");
		});
		b.route("/tongue/read/addReply.htm", r -> {
			Map<String, Object> a = article(b, r.p("readId"));
			AccountRoutes.user(b, r);
			String text = AccountRoutes.need(r, "reContent");
			b.insert("readreplys", Backend.map("readId", a.get("id"), "userId", r.p("userId"), "reUserId", r.p("reUserId"),
					"reContent", text, "reAddTime", Backend.now(), "reFavours", ""));
			a.put("readReplys", b.list("readreplys", "readId", a.get("id")).size());
			return Backend.pub(a);
		});
		b.route("/tongue/read/doFavoursReply.htm", r -> {
			Map<String, Object> re = b.find("readreplys", "id", r.p("reId"));
			if (re == null) throw Backend.fail("评论不存在");
			re.put("reFavours", toggle(re.get("reFavours"), AccountRoutes.need(r, "userId")));
			return re.get("reFavours");
		});
		b.route("/tongue/read/queryReplys.htm", r -> {
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(), replys = b.list("readreplys", "readId", r.p("itemId"));
			newestFirst(replys, "reAddTime");
			for (Map<String, Object> re : replys) {
				Map<String, Object> row = Backend.map("reId", re.get("id"), "reContent", re.get("reContent"),
						"reAddTime", re.get("reAddTime"), "reFavours", re.get("reFavours"), "userInfo", userInfo(b, re.get("userId")));
				if (!Backend.empty(AccountRoutes.str(re.get("reUserId")))) row.put("reUserInfo", userInfo(b, re.get("reUserId")));
				list.add(row);
			}
			return Backend.page(r, list);
		});
		b.route("/tongue/read/getLastRecordReadTime.htm", r -> {	// newest addTime per typeId, and over all under "-1"
			Map<String, Object> last = Backend.map();
			for (Map<String, Object> a : b.table("articles")) {
				String t = AccountRoutes.str(a.get("addTime"));
				for (String k : new String[] { "" + ALL, AccountRoutes.str(a.get("typeId")) }) {
					if (t.compareTo(AccountRoutes.str(last.get(k))) > 0) last.put(k, t);
				}
			}
			return last;
		});
	}

	static Map<String, Object> article(Backend b, String id) {
		Map<String, Object> a = b.find("articles", "id", id);
		if (a == null) throw Backend.fail("文章不存在");
		return a;
	}

	/** Adds userId to the comma list, or takes it out when it is there. */
	static String toggle(Object favours, String userId) {
		List<String> ids = new ArrayList<String>();
		for (String s : AccountRoutes.str(favours).split(",")) if (!s.isEmpty()) ids.add(s);
		if (!ids.remove(userId)) ids.add(userId);
		return String.join(",", ids);
	}

	static Map<String, Object> userInfo(Backend b, Object userId) {
		Map<String, Object> u = b.user(AccountRoutes.str(userId));
		return Backend.map("userId", userId, "nickName", u == null ? "" : u.get("nickName"), "photo", u == null ? "" : u.get("photo"));
	}

	/** Sorts by a "yyyy-MM-dd HH:mm:ss" field, newest first; equal times keep the newer (higher) id first. */
	static void newestFirst(List<Map<String, Object>> list, String field) {
		Collections.sort(list, (x, y) -> {
			int c = AccountRoutes.str(y.get(field)).compareTo(AccountRoutes.str(x.get(field)));
			return c != 0 ? c : Backend.getInt(y.get("id")) - Backend.getInt(x.get("id"));
		});
	}
}
