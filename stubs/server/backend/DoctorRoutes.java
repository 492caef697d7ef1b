// Stand-in for the backend's ask-a-doctor service (/tongue/doctor/*.htm): doctors (seed "doctors"), questions with
// photos and answers per user and doctor (table "questions"), comments on a doctor (table "doctorreplys").
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

class DoctorRoutes {
	// question status as the app reads it (KSKey.Q_STATUS_*): waiting for the doctor, answered, closed
	static final int WAIT_DOCTOR = 2, ANSWERED = 3, CLOSED = 4;
	/** A question closes this many days after it was asked. */
	static final int OPEN_DAYS = 7;

	static void register(final Backend b) {
		b.route("/tongue/doctor/queryDoctor.htm", r -> Backend.page(r, b.table("doctors")));
		b.route("/tongue/doctor/inAskDoctors.htm", r -> {	// doctors on duty today: "dutyDays" holds Calendar weekdays (1 = Sunday)
			String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> d : b.table("doctors")) {
				if (AccountRoutes.str(d.get("dutyDays")).contains(day)) l.add(d);
			}
			return Backend.pub(l);
		});
		b.route("/tongue/doctor/addQuestion.htm", r -> {
			Map<String, Object> u = AccountRoutes.user(b, r);
			Map<String, Object> doc = doctor(b, AccountRoutes.need(r, "docId"));
			String text = AccountRoutes.need(r, "questionCondition");
			int cost = Backend.getInt(doc.get("points"));
			int used = Backend.getInt(u.get("userPointUsed"));
			if (Backend.getInt(u.get("userPoint")) - used < cost) throw Backend.fail("积分不足");
			List<String> pics = new ArrayList<String>();
			for (String f : r.fileNames()) pics.add(b.saveUpload(r.file(f)));	// imageFile0, imageFile1 ... in upload order
			u.put("userPointUsed", used + cost);
			Map<String, Object> q = b.insert("questions", Backend.map("userId", u.get("userId"), "docId", doc.get("docId"),
					"sex", r.p("sex"), "age", r.p("age"), "city", r.p("city"), "questionTitle", r.p("questionTitle"), "questionCondition", text,
					"pics", String.join(",", pics), "points", cost, "questionDate", Backend.now(), "replyTime", "",
					"status", WAIT_DOCTOR, "_answers", new ArrayList<Map<String, Object>>()));
			q.put("questionId", q.get("id"));
			return q.get("pics");
		});
		b.route("/tongue/doctor/queryQuestion.htm", r -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> q : b.list("questions", "userId", AccountRoutes.need(r, "userId"))) l.add(view(b, q));
			Collections.reverse(l);	// newest first
			return Backend.page(r, l);
		});
		b.route("/tongue/doctor/loadQuestion.htm", r -> view(b, question(b, AccountRoutes.need(r, "questionId"))));
		b.route("/tongue/doctor/addAnswer.htm", r -> {	// answerType 1: the doctor (docId), 2: the asker (userId)
			Map<String, Object> q = question(b, AccountRoutes.need(r, "askId"));
			int type = Backend.getInt(r.p("answerType"));
			if (type == 1 ? !Backend.same(r.p("docId"), q.get("docId")) : !Backend.same(r.p("userId"), q.get("userId")))
				throw Backend.fail(AccountRoutes.NO_USER, "不是这个问题的医生或提问人");
			if (status(q) == CLOSED) throw Backend.fail("问题已关闭");
			List<String> pics = new ArrayList<String>();
			for (String f : r.fileNames()) pics.add(b.saveUpload(r.file(f)));
			String content = r.p("content") == null ? "" : r.p("content").trim();
			if (content.isEmpty() && pics.isEmpty()) throw Backend.fail(AccountRoutes.EMPTY, "回复内容不能为空");
			String now = Backend.now();
			answers(q).add(Backend.map("answerId", answers(q).size() + 1, "answerType", type, "answerDate", now,
					"content", content, "pics", String.join(",", pics)));
			q.put("status", type == 1 ? ANSWERED : WAIT_DOCTOR);
			if (type == 1) q.put("replyTime", now);
			return view(b, q);
		});
		b.route("/tongue/doctor/alertMsg.htm", r -> {	// questionId -> time of the doctor's last answer, for the ids asked
			Map<String, Object> m = Backend.map();
			for (String id : AccountRoutes.str(r.p("ids")).split(",")) {
				Map<String, Object> q = b.find("questions", "questionId", id.trim());
				if (q != null && !Backend.empty(AccountRoutes.str(q.get("replyTime")))) m.put(id.trim(), q.get("replyTime"));
			}
			return m;
		});
		b.route("/tongue/doctor/queryDoctorReplys.htm", r -> {
			List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> re : b.list("doctorreplys", "docId", AccountRoutes.need(r, "docId"))) {
				Map<String, Object> v = Backend.map();
				v.putAll(re);
				v.put("userInfo", MonitorRoutes.shown(b, re.get("userId")));
				if (re.get("reUserId") != null) v.put("reUserInfo", MonitorRoutes.shown(b, re.get("reUserId")));
				l.add(v);
			}
			Collections.reverse(l);
			return Backend.page(r, l);
		});
		b.route("/tongue/doctor/addDoctorReply.htm", r -> {
			Map<String, Object> u = AccountRoutes.user(b, r);
			Map<String, Object> doc = doctor(b, AccountRoutes.need(r, "docId"));
			String text = AccountRoutes.need(r, "reContent");
			String to = r.p("reUserId");
			if (to != null && b.user(to) == null) throw Backend.fail(AccountRoutes.NO_USER, "回复的用户不存在");
			Map<String, Object> re = b.insert("doctorreplys", Backend.map("docId", doc.get("docId"), "userId", u.get("userId"),
					"reUserId", to, "reContent", text, "reAddTime", Backend.now()));
			re.put("reId", re.get("id"));
			doc.put("replys", Backend.getInt(doc.get("replys")) + 1);
			return Backend.pub(doc);
		});
	}

	static Map<String, Object> doctor(Backend b, String docId) {
		Map<String, Object> d = b.find("doctors", "docId", docId);
		if (d == null) throw Backend.fail("医生不存在");
		return d;
	}

	static Map<String, Object> question(Backend b, String id) {
		Map<String, Object> q = b.find("questions", "questionId", id);
		if (q == null) throw Backend.fail("问题不存在");
		return q;
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> answers(Map<String, Object> q) { return (List<Map<String, Object>>) q.get("_answers"); }

	/** The stored status, or closed once OPEN_DAYS have passed since the question was asked. */
	static int status(Map<String, Object> q) {
		try {
			Date asked = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(AccountRoutes.str(q.get("questionDate")));
			if (System.currentTimeMillis() - asked.getTime() > OPEN_DAYS * 24L * 3600 * 1000) return CLOSED;
		} catch (Exception e) {
			// no date: keep the stored status
		}
		return Backend.getInt(q.get("status"));
	}

	/** A question as the app reads it: its fields, status, the doctor (doctorInfo) and the answers. */
	@SuppressWarnings("unchecked")
	static Map<String, Object> view(Backend b, Map<String, Object> q) {
		Map<String, Object> v = (Map<String, Object>) Backend.pub(q);
		v.put("status", status(q));
		v.put("doctorInfo", Backend.pub(b.find("doctors", "docId", q.get("docId"))));
		v.put("answers", Backend.pub(answers(q)));
		return v;
	}
}
