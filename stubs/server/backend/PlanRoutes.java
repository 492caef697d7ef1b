// Stand-in for the backend's plan service (/liliao/*.htm): plan categories and items from seed key "plans" (each
// category keeps its items under "_items"), users' plan tasks with finished counts and points (table "plantasks"),
// plan alerts (table "planalerts") and replies on plan items (table "planreplies").
package backend;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class PlanRoutes {
	static final int EMPTY = AccountRoutes.EMPTY;

	static void register(final Backend b) {
		for (Map<String, Object> item : allItems(b)) {	// each item's detail page, served back by GET
			String html = "<html><head><meta charset=\"utf-8\"></head><body><h3>" + item.get("itemName") + "</h3><p>"
					+ str(item.get("_text")).replace("&", "</p><p>") + "</p></body></html>";
			b.uploads.put(page(item), html.getBytes(StandardCharsets.UTF_8));
		}
		b.route("/liliao/getPhyList.htm", r -> {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> c : b.table("plans")) l.add(Backend.pub(c));
			return l;
		});
		b.route("/liliao/getPhyItemList.htm", r -> {
			Map<String, Object> c = b.find("plans", "phyId", AccountRoutes.need(r, "phyId"));
			if (c == null) throw Backend.fail("没有这个调理分类");
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> item : items(c)) l.add(itemView(b, item));
			return l;
		});
		b.route("/liliao/getPhyItemListByTag.htm", r -> {
			String tag = r.p("tag");
			if (Backend.empty(tag)) throw Backend.fail(EMPTY, "请先完成体质测试");
			tag = tag.trim().replaceAll("质$", "");	// "气虚质" and "气虚" name the same constitution
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> item : allItems(b)) {
				if (words(item.get("_tags")).contains(tag)) l.add(itemView(b, item));
			}
			return l;
		});
		b.route("/liliao/getRecommendPhyItems.htm", r -> {
			String keyWords = r.p("keyWords");
			if (Backend.empty(keyWords)) throw Backend.fail(EMPTY, "请先完成舌诊检测");
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> c : b.table("plans")) {
				List<Object> found = new ArrayList<Object>();
				for (Map<String, Object> item : items(c)) {
					for (String w : words(item.get("_keyWords"))) {
						if (keyWords.contains(w)) {
							found.add(itemView(b, item));
							break;
						}
					}
				}
				if (!found.isEmpty()) l.add(Backend.map("phyCtg", Backend.pub(c), "phyItemList", found));
			}
			return l;
		});
		b.route("/liliao/getPhyItem.htm", r -> itemView(b, item(b, AccountRoutes.need(r, "itemId"))));

		// ---- a user's tasks ----
		b.route("/liliao/addPhyTask.htm", r -> {
			Map<String, Object> u = AccountRoutes.user(b, r);
			List<String> ids = words(r.p("itemIds"));
			if (ids.isEmpty()) throw Backend.fail(EMPTY, "还没选择调理方！");
			int days = r.i("days", 7);
			if (days < 1) throw Backend.fail("执行天数不对");
			boolean push = "true".equals(r.p("pushEnable"));
			String pushTime = str(r.p("pushTime"));
			if (push) checkTime(pushTime);
			String today = Backend.today();
			List<Object> added = new ArrayList<Object>();
			for (String id : ids) {
				Map<String, Object> item = item(b, id);
				boolean running = false;
				for (Map<String, Object> t : b.list("plantasks", "userId", u.get("userId"))) {
					if (Backend.same(t.get("itemId"), id) && today.compareTo(str(t.get("finishDate"))) <= 0) running = true;
				}
				if (running) continue;
				int base = Backend.getInt(item.get("basePoint")), total = 0;
				for (int k = 1; k <= days; k++) total += k * k * base;	// the k-th time earns k*k*basePoint
				long id2 = b.nextId("plantasks");
				Map<String, Object> t = b.insert("plantasks", Backend.map("id", id2, "taskId", id2, "userId", u.get("userId"),
						"itemId", item.get("itemId"), "targetTimes", days, "finishTimes", 0, "progressPoint", 0, "totalPoint", total,
						"startDate", today, "finishDate", addDays(today, days - 1), "lastDate", "", "pushEnable", push,
						"pushTime", pushTime, "canChallenge", "true".equals(r.p("canChallenge"))));
				alert(b, u.get("userId"), "新计划：" + item.get("itemName"), "从今天起坚持" + days + "天，每天完成一次，坚持越久积分越多。");
				added.add(taskView(b, t));
			}
			if (added.isEmpty()) throw Backend.fail("所选的计划已经在进行中了");
			return added;
		});
		b.route("/liliao/getMyPhyTaskList.htm", r -> {
			Map<String, Object> u = AccountRoutes.user(b, r);
			String date = Backend.empty(r.p("date")) ? Backend.today() : r.p("date").trim();
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> t : b.list("plantasks", "userId", u.get("userId"))) {
				if (date.compareTo(str(t.get("startDate"))) >= 0 && date.compareTo(str(t.get("finishDate"))) <= 0) l.add(taskView(b, t));
			}
			return l;
		});
		b.route("/liliao/deleteMyPhyTask.htm", r -> {
			Map<String, Object> t = task(b, r);
			b.delete("plantasks", "taskId", t.get("taskId"));
			return null;
		});
		b.route("/liliao/updatePhyTaskPush.htm", r -> {
			Map<String, Object> t = task(b, r);
			String pushTime = str(r.p("pushTime"));
			checkTime(pushTime);
			t.put("pushEnable", "true".equals(r.p("pushEnable")));
			t.put("pushTime", pushTime);
			return taskView(b, t);
		});
		b.route("/liliao/finishOneTime.htm", r -> finish(b, task(b, r), true));
		b.route("/liliao/finishOneTimeNotChallenge.htm", r -> finish(b, task(b, r), false));

		// ---- alerts ----
		b.route("/liliao/getAlertCount.htm", r -> {
			int n = 0;
			for (Map<String, Object> a : b.list("planalerts", "userId", AccountRoutes.user(b, r).get("userId"))) {
				if (!Boolean.TRUE.equals(a.get("_read"))) n++;
			}
			return n;
		});
		b.route("/liliao/getAlertList.htm", r -> {
			List<Map<String, Object>> l = b.list("planalerts", "userId", AccountRoutes.user(b, r).get("userId"));
			Collections.reverse(l);	// newest first
			for (Map<String, Object> a : l) a.put("_read", true);
			return Backend.pub(l);
		});
		b.route("/liliao/deleteAlertMsg.htm", r -> {
			List<String> ids = words(r.p("alertIds"));
			if (ids.isEmpty()) throw Backend.fail(EMPTY, "没有要删除的消息");
			int n = 0;
			for (String id : ids) n += b.delete("planalerts", "alertId", id);
			return n;
		});

		// ---- replies on a plan item ----
		b.route("/liliao/queryReplys.htm", r -> {
			String itemId = item(b, AccountRoutes.need(r, "itemId")).get("itemId").toString();
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> re : b.list("planreplies", "itemId", itemId)) l.add(0, replyView(b, re));
			return Backend.page(r, l);
		});
		b.route("/liliao/addReply.htm", r -> {
			Map<String, Object> u = AccountRoutes.user(b, r);
			Map<String, Object> item = item(b, AccountRoutes.need(r, "itemId"));
			String content = r.p("reContent");
			if (Backend.empty(content)) throw Backend.fail(EMPTY, "内容不能为空哦~");
			String reUserId = r.p("reUserId");
			Map<String, Object> reUser = Backend.empty(reUserId) ? null : b.user(reUserId);
			if (!Backend.empty(reUserId) && reUser == null) throw Backend.fail(AccountRoutes.NO_USER, "回复的用户不存在");
			long id = b.nextId("planreplies");
			Map<String, Object> re = b.insert("planreplies", Backend.map("id", id, "reId", id, "itemId", item.get("itemId"),
					"userId", u.get("userId"), "reUserId", reUser == null ? "" : reUser.get("userId"), "reContent", content.trim(),
					"reAddTime", Backend.now(), "reFavours", ""));
			if (reUser != null && !Backend.same(reUser.get("userId"), u.get("userId"))) {
				alert(b, reUser.get("userId"), "新回复", u.get("nickName") + "回复了你在“" + item.get("itemName") + "”的评价：" + content.trim());
			}
			return replyView(b, re);
		});
		b.route("/liliao/doFavoursReply.htm", r -> {
			String userId = AccountRoutes.user(b, r).get("userId").toString();
			Map<String, Object> re = b.find("planreplies", "reId", AccountRoutes.need(r, "reId"));
			if (re == null) throw Backend.fail("评价不存在");
			List<String> favours = words(re.get("reFavours"));	// a second favour takes it back
			if (!favours.remove(userId)) favours.add(userId);
			re.put("reFavours", String.join(",", favours));
			return re.get("reFavours");
		});
	}

	/** One completion today: counts it, adds its points to the task and to the user. With challenge, a missed day starts the count again. */
	static Object finish(Backend b, Map<String, Object> t, boolean challenge) {
		String today = Backend.today(), last = str(t.get("lastDate"));
		if (last.startsWith(today)) throw Backend.fail("今天已经完成过了");
		if (today.compareTo(str(t.get("finishDate"))) > 0) throw Backend.fail("这个计划已经结束了");
		int times = Backend.getInt(t.get("finishTimes"));
		if (times >= Backend.getInt(t.get("targetTimes"))) throw Backend.fail("这个计划已经完成了");
		Map<String, Object> item = b.find(itemsTable(b), "itemId", t.get("itemId"));
		if (challenge && times > 0 && !last.startsWith(addDays(today, -1))) {
			times = 0;
			alert(b, t.get("userId"), "连续执行中断", "“" + item.get("itemName") + "”没有每天坚持，连续天数从今天重新算起。");
		}
		times++;
		int points = times * times * Backend.getInt(item.get("basePoint"));
		t.put("finishTimes", times);
		t.put("progressPoint", Backend.getInt(t.get("progressPoint")) + points);
		t.put("lastDate", Backend.now());
		Map<String, Object> u = b.user(str(t.get("userId")));
		if (u != null) {
			u.put("userPoint", Backend.getInt(u.get("userPoint")) + points);
			u.put("userGrade", AccountRoutes.grade(u));
		}
		if (times == Backend.getInt(t.get("targetTimes"))) {
			alert(b, t.get("userId"), "计划完成", "恭喜，“" + item.get("itemName") + "”已完成" + times + "次，挑战成功！");
		}
		return taskView(b, t);
	}

	static void alert(Backend b, Object userId, String title, String content) {
		long id = b.nextId("planalerts");
		b.insert("planalerts", Backend.map("id", id, "alertId", id, "userId", userId, "alertTitle", title,
				"alertContent", content, "alertDate", Backend.now(), "_read", false));
	}

	// ---- views: the fields the app reads ----

	static Map<String, Object> taskView(Backend b, Map<String, Object> t) {
		@SuppressWarnings("unchecked")
		Map<String, Object> v = (Map<String, Object>) Backend.pub(t);
		v.put("phyItem", itemView(b, b.find(itemsTable(b), "itemId", t.get("itemId"))));
		return v;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> itemView(Backend b, Map<String, Object> item) {
		Map<String, Object> v = (Map<String, Object>) Backend.pub(item);
		int followers = 0;
		List<Object> users = new ArrayList<Object>();
		for (Map<String, Object> t : b.list("plantasks", "itemId", item.get("itemId"))) {
			if (!users.contains(str(t.get("userId")))) {
				users.add(str(t.get("userId")));
				followers++;
			}
		}
		v.put("followers", followers);
		v.put("itemContent", page(item));
		return v;
	}

	static Map<String, Object> replyView(Backend b, Map<String, Object> re) {
		Map<String, Object> v = Backend.map();
		v.putAll(re);
		v.put("userInfo", userInfo(b.user(str(re.get("userId")))));
		if (!Backend.empty(str(re.get("reUserId")))) v.put("reUserInfo", userInfo(b.user(str(re.get("reUserId")))));
		return v;
	}

	static Map<String, Object> userInfo(Map<String, Object> u) {
		if (u == null) return Backend.map("userId", "", "nickName", "", "photo", "");
		return Backend.map("userId", u.get("userId"), "nickName", u.get("nickName"), "photo", u.get("photo"));
	}

	// ---- store helpers ----

	/** Items live inside their category; a flat table of them is kept in sync for lookups. */
	static String itemsTable(Backend b) {
		List<Map<String, Object>> t = b.table("planitems");
		if (t.isEmpty()) {
			for (Map<String, Object> c : b.table("plans")) {
				for (Map<String, Object> item : items(c)) {
					item.put("phyId", c.get("phyId"));
					t.add(item);
				}
			}
		}
		return "planitems";
	}

	static List<Map<String, Object>> allItems(Backend b) { return b.table(itemsTable(b)); }

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> items(Map<String, Object> c) {
		Object l = c.get("_items");
		return l instanceof List ? (List<Map<String, Object>>) l : new ArrayList<Map<String, Object>>();
	}

	static Map<String, Object> item(Backend b, String itemId) {
		Map<String, Object> item = b.find(itemsTable(b), "itemId", itemId);
		if (item == null) throw Backend.fail("调理项目不存在");
		return item;
	}

	static Map<String, Object> task(Backend b, Req r) {
		Map<String, Object> t = b.find("plantasks", "taskId", AccountRoutes.need(r, "taskId"));
		if (t == null) throw Backend.fail("计划不存在或已删除");
		return t;
	}

	static String page(Map<String, Object> item) { return "/liliao/item/" + item.get("itemId") + ".html"; }

	static void checkTime(String hhmm) {
		if (!hhmm.matches("([01]?\\d|2[0-3]):[0-5]\\d")) throw Backend.fail("提醒时间不对：" + hhmm);
	}

	/** Comma-separated words, blanks left out. */
	static List<String> words(Object s) {
		List<String> l = new ArrayList<String>();
		for (String w : str(s).split(",")) if (!w.trim().isEmpty()) l.add(w.trim());
		return l;
	}

	static String addDays(String day, int n) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			Calendar c = Calendar.getInstance();
			c.setTime(f.parse(day));
			c.add(Calendar.DATE, n);
			return f.format(c.getTime());
		} catch (Exception e) {
			throw Backend.fail("日期不对：" + day);
		}
	}

	static String str(Object o) { return o == null ? "" : o.toString(); }
}
