// Stand-in for the backend's account service (/app/appuser/*.htm): register with a verify code, log in,
// profile and password, photo, daily login points, feedback. Users live in table "users", keyed by "userId".
package backend;

import java.util.Calendar;
import java.util.Map;
import java.util.Random;

class AccountRoutes {
	// failure codes; the app shows the text res/raw/errorcode gives each one
	static final int EMPTY = 1501, NO_USER = 1502, BAD_PASS = 1503, REGISTERED = 1504, BAD_CODE = 1505;
	/** Fields update.htm may change (the app also posts the whole saved user; the rest is ignored). */
	static final String[] PROFILE = { "nickName", "gender", "birthday", "age", "height", "weight", "signature", "phone" };
	static final String PHONE_TYPE = "jalsavel";
	static final Random RANDOM = new Random();

	static void register(final Backend b) {
		b.route("/app/appuser/regist.htm", r -> {
			String name = need(r, "userName"), pass = need(r, "userPass");
			Map<String, Object> u = byName(b, name, PHONE_TYPE);
			if (u != null && Backend.getInt(u.get("status")) != 1) throw Backend.fail(REGISTERED, "这个手机号已注册过，请直接登录");
			if (u == null) u = newUser(b, name, PHONE_TYPE, 1);
			u.put("userPass", pass);
			if (!Backend.empty(r.p("nickName"))) u.put("nickName", r.p("nickName"));
			sendCode(u);
			return Backend.pub(u);
		});
		b.route("/app/appuser/reverify.htm", r -> {
			Map<String, Object> u = user(b, r);
			sendCode(u);
			return null;
		});
		b.route("/app/appuser/verify.htm", r -> {
			Map<String, Object> u = user(b, r);
			String code = need(r, "code");
			if (!code.trim().equals(u.get("_code"))) throw Backend.fail(BAD_CODE, "验证码不正确");
			u.remove("_code");
			u.put("status", 0);
			u.put("activeTime", Backend.now());
			return Backend.pub(u);
		});
		b.route("/app/appuser/login.htm", r -> {
			String name = need(r, "userName"), type = r.p("userType");
			Map<String, Object> u;
			if (!Backend.empty(type) && !PHONE_TYPE.equals(type)) {	// QQ / SINA / WEIXIN: the platform vouched for the uid
				u = byName(b, name, type);
				if (u == null) {
					u = newUser(b, name, type, 0);
					u.put("activeTime", Backend.now());
					if (!Backend.empty(r.p("nickName"))) u.put("nickName", r.p("nickName"));
					if (!Backend.empty(r.p("photo"))) u.put("photo", r.p("photo"));
				}
			} else {
				String pass = need(r, "userPass");
				u = byName(b, name, PHONE_TYPE);
				if (u == null) throw Backend.fail(NO_USER, "用户不存在");
				if (!pass.equals(u.get("userPass"))) throw Backend.fail(BAD_PASS, "密码错误");
			}
			if (Backend.getInt(u.get("status")) == 1) return Backend.pub(u);	// not verified yet: the app says so
			if (Backend.empty(str(u.get("lastHisId"))) && !Backend.empty(r.p("lastHisId"))) u.put("lastHisId", r.p("lastHisId"));
			loginDay(u);
			return Backend.pub(u);
		});
		b.route("/app/appuser/update.htm", r -> {
			Map<String, Object> u = user(b, r);
			String newPass = r.p("newPass");
			if (newPass != null) {
				if (!str(u.get("userPass")).equals(r.p("userPass"))) throw Backend.fail(BAD_PASS, "旧密码错误");
				if (Backend.empty(newPass)) throw Backend.fail(EMPTY, "请输入新密码");
				u.put("userPass", newPass);
				return Backend.pub(u);
			}
			if (r.p("nickName") != null && Backend.empty(r.p("nickName"))) throw Backend.fail(EMPTY, "昵称不能为空");
			for (String f : PROFILE) {
				if (r.p(f) != null) u.put(f, r.p(f));
			}
			String birthday = r.p("birthday");
			if (r.p("age") == null && birthday != null && birthday.matches("\\d{4}.*")) {	// birth year counts as 1, as the app counts
				u.put("age", Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4)) + 1);
			}
			return Backend.pub(u);
		});
		b.route("/app/appuser/updateDeviceToken.htm", r -> {
			Map<String, Object> u = user(b, r);
			u.put("_deviceToken", need(r, "deviceToken"));
			u.put("_versionType", r.p("versionType"));
			return null;
		});
		b.route("/app/appuser/uploadphoto.htm", r -> {
			Map<String, Object> u = user(b, r);
			byte[] img = r.file("image0");
			if (img == null && !r.fileNames().isEmpty()) img = r.file(r.fileNames().get(0));
			if (img == null || img.length == 0) throw Backend.fail(EMPTY, "没有收到头像");
			String path = b.saveUpload(img);
			u.put("photo", path);
			return path;
		});
		b.route("/app/appuser/addPoints.htm", r -> {	// any award (sign-in, topic, rating) adds the points asked
			Map<String, Object> u = user(b, r);
			int points = Math.max(0, r.i("points", 0));
			u.put("userPoint", Backend.getInt(u.get("userPoint")) + points);
			u.put("userGrade", grade(u));
			u.put("continuePoints", 0);	// as the app clears it; a later log-in today hands 0 too
			u.put("_pointsDay", Backend.today());
			return Backend.map("userPoint", u.get("userPoint"), "points", points);
		});
		b.route("/app/appuser/feedback.htm", r -> {
			String text = need(r, "feedContent");
			return Backend.pub(b.insert("feedbacks", Backend.map("userId", r.p("userId"), "feedContent", text,
					"csversion", r.p("csversion"), "createTime", Backend.now())));
		});
	}

	/** Counts days logged in a row (1..7, then again from 1) and the points owed for today. */
	static void loginDay(Map<String, Object> u) {
		String today = Backend.today(), last = str(u.get("_loginDay"));
		if (!today.equals(last)) {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.DATE, -1);
			String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
			int days = yesterday.equals(last) ? Backend.getInt(u.get("continueLogins")) % 7 + 1 : 1;
			u.put("continueLogins", days);
			u.put("_loginDay", today);
		}
		u.put("continuePoints", today.equals(u.get("_pointsDay")) ? 0 : 5 * Backend.getInt(u.get("continueLogins")));
		// the first log-in after activation keeps lastLoginTime == activeTime, which the app takes for "just registered"
		u.put("lastLoginTime", u.get("lastLoginTime") == null ? u.get("activeTime") : Backend.now());
	}

	static Map<String, Object> newUser(Backend b, String name, String type, int status) {
		long id = b.nextId("users");
		return b.insert("users", Backend.map("id", id, "userId", id, "userName", name, "userType", type,
				"nickName", "用户" + name.substring(Math.max(0, name.length() - 4)), "photo", "", "gender", "",
				"birthday", "", "age", "", "height", "", "weight", "", "signature", "", "phone", PHONE_TYPE.equals(type) ? name : "",
				"status", status, "activeTime", "", "lastHisId", "", "userPoint", 0, "userPointUsed", 0, "userGrade", 1,
				"continueLogins", 0, "continuePoints", 0));
	}

	static void sendCode(Map<String, Object> u) {
		String code = String.format("%06d", RANDOM.nextInt(1000000));
		u.put("_code", code);
		System.out.println("verify code for " + u.get("userName") + " (userId " + u.get("userId") + "): " + code);
	}

	static Map<String, Object> byName(Backend b, String name, String type) {
		for (Map<String, Object> u : b.list("users", "userName", name)) {
			if (type.equals(Backend.empty(str(u.get("userType"))) ? PHONE_TYPE : u.get("userType"))) return u;
		}
		return null;
	}

	/** The user named by param userId; fails when it is missing or unknown. */
	static Map<String, Object> user(Backend b, Req r) {
		Map<String, Object> u = b.user(need(r, "userId"));
		if (u == null) throw Backend.fail(NO_USER, "用户不存在");
		return u;
	}

	static String need(Req r, String name) {
		String v = r.p(name);
		if (Backend.empty(v)) throw Backend.fail(EMPTY, "请填写" + name);
		return v;
	}

	static int grade(Map<String, Object> u) { return 1 + Backend.getInt(u.get("userPoint")) / 100; }

	static String str(Object o) { return o == null ? "" : o.toString(); }
}
