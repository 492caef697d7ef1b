// Stand-in for the backend's monitor service (/tongue/monitor/*.htm): in table "monitors" each row says userId watches
// moUserId's results; addUserId asked for it, and it holds (moStatus 2) only once the other user accepts (moStatus 1 until then).
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class MonitorRoutes {
	static final String ASKED = "1", AGREED = "2";

	static void register(final Backend b) {
		b.route("/tongue/monitor/requestMonitor.htm", r -> {
			String watcher = AccountRoutes.user(b, r).get("userId").toString();
			Map<String, Object> watched = b.user(AccountRoutes.need(r, "moUserId"));
			if (watched == null) throw Backend.fail(AccountRoutes.NO_USER, "用户不存在");
			String by = AccountRoutes.need(r, "addUserId"), other = watched.get("userId").toString();
			if (watcher.equals(other)) throw Backend.fail("不能监护自己");
			if (!by.equals(watcher) && !by.equals(other)) throw Backend.fail("只能为自己发出申请");
			if (pair(b, watcher, other) != null) throw Backend.fail("已经申请过了");
			Map<String, Object> m = b.insert("monitors", Backend.map("userId", watcher, "moUserId", other, "addUserId", by,
					"moStatus", ASKED, "moRequestTime", Backend.now(), "moAddTime", ""));
			m.put("moId", m.get("id"));
			return Backend.pub(m);
		});
		b.route("/tongue/monitor/acceptMonitor.htm", r -> {
			Map<String, Object> m = pair(b, AccountRoutes.need(r, "userId"), AccountRoutes.need(r, "moUserId"));
			if (m == null) throw Backend.fail("没有这个申请");
			if (AGREED.equals(m.get("moStatus"))) throw Backend.fail("已经接受过了");
			m.put("moStatus", AGREED);
			m.put("moAddTime", Backend.now());
			return Backend.pub(m);
		});
		b.route("/tongue/monitor/queryMonitor.htm", r -> {	// every pair of the user, with the other side's user info
			String me = AccountRoutes.user(b, r).get("userId").toString();
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> m : b.table("monitors")) {
				Map<String, Object> v = Backend.map();
				v.putAll(m);
				if (Backend.same(m.get("userId"), me)) v.put("moUserInfo", shown(b, m.get("moUserId")));
				else if (Backend.same(m.get("moUserId"), me)) v.put("userInfo", shown(b, m.get("userId")));
				else continue;
				l.add(v);
			}
			return Backend.map("curPage", 1, "pageSize", l.size(), "total", l.size(), "totalPage", 1, "beginIndex", 0,
					"curPageDatas", Backend.pub(l));
		});
		b.route("/tongue/monitor/deleteMonitor.htm", r -> {
			String me = AccountRoutes.need(r, "userId");
			Map<String, Object> m = b.find("monitors", "moId", AccountRoutes.need(r, "moId"));
			if (m == null || !Backend.same(m.get("userId"), me) && !Backend.same(m.get("moUserId"), me)) throw Backend.fail("没有这个监护");
			b.delete("monitors", "moId", m.get("moId"));
			return null;
		});
	}

	/** Another user as the app shows them: the profile without the password. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> shown(Backend b, Object userId) {
		Map<String, Object> u = (Map<String, Object>) Backend.pub(b.user(String.valueOf(userId)));
		if (u != null) u.remove("userPass");
		return u;
	}

	static Map<String, Object> pair(Backend b, String watcher, String watched) {
		for (Map<String, Object> m : b.list("monitors", "userId", watcher)) {
			if (Backend.same(m.get("moUserId"), watched)) return m;
		}
		return null;
	}
}
