// Stand-in for the backend's tongue check service (/tongue/scanimg, answerresult, loadtonguehis, loadexamcount,
// querylastexamhis, loadfoodinfo and /tongue2/scanimg, resultList, questionList, questionAnalyse).
// The scan reads the uploaded photo: its tongue-coloured pixels (red/pink hue band) must cover 5% of it, and their mean
// colour picks the nearest seed result ("tongue" rows, by "_color"), so the same photo always gives the same result.
// Checks are kept in table "tonguehis", one row per check (guests' rows have userId "", claimed when they log in):
// hisId (= id), userId, examType (1 self, 2 friend, 3 father, 4 mother), hisType (0 tongue .. 4 age), createTime/addTime,
// photo, score (offset from 100, as the app adds 100), status (1 questions still open, 3 finished, as the app reads it),
// SIDE/TIP/MIDDLE/ROOT parts {sid, sname, grade, result, questions[{qid, question}]} and the result fields the app reads.
package backend;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class TongueRoutes {
	static final int NO_PHOTO = 1501, NOT_FOUND = 1502, NO_TONGUE = 1510;
	static final String[] PARTS = { "SIDE", "TIP", "MIDDLE", "ROOT" };
	/** Each checked symptom lowers its part's grade by this much. */
	static final int SYMPTOM = 5;

	static void register(final Backend b) {
		b.route("/tongue/scanimg.htm", r -> scan(b, r, 0, true));
		b.route("/tongue2/scanimg.htm", r -> scan(b, r, r.i("hisType", 0), false));
		b.route("/tongue/answerresult.htm", r -> {
			Map<String, Object> his = his(b, r.p("hisId"));
			Object answers = Backend.empty(r.p("data")) ? new LinkedHashMap<String, Object>() : Json.parse(r.p("data"));
			for (String part : PARTS) {
				Map<String, Object> m = part(his, part);
				if (m == null) continue;
				Object checked = ((Map<?, ?>) answers).get(m.get("sid"));
				int n = 0;
				for (Object q : (List<?>) m.get("questions")) {
					if (checked instanceof List && ((List<?>) checked).contains(((Map<?, ?>) q).get("qid"))) n++;
				}
				m.put("grade", Backend.getInt(m.get("_grade")) - n * SYMPTOM);
				m.put("answers", n);
			}
			score(his);
			his.put("status", 3);
			return result(b, his);
		});
		b.route("/tongue/loadtonguehis.htm", r -> {
			Map<String, Object> his = his(b, r.p("hid"));
			String userId = r.p("userId");
			if (Backend.empty(String.valueOf(his.get("userId"))) && !Backend.empty(userId)) his.put("userId", userId);
			else if (!Backend.same(his.get("userId"), userId))
				throw Backend.fail(NOT_FOUND, "没有找到这次体检");
			return result(b, his);
		});
		b.route("/tongue/loadexamcount.htm", r -> Backend.map("examcount", b.table("tonguehis").size()));
		b.route("/tongue/querylastexamhis.htm", r -> {
			Map<String, Object> last = new LinkedHashMap<String, Object>();
			for (Map<String, Object> his : b.list("tonguehis", "userId", AccountRoutes.need(r, "userId"))) {
				if (Backend.getInt(his.get("hisType")) == 0) last.put("tongue_exam_type" + his.get("examType"), his.get("hisId"));
			}
			return last;
		});
		b.route("/tongue/loadfoodinfo.htm", r -> {
			Map<String, Object> food = b.find("foods", "fid", AccountRoutes.need(r, "fid"));
			if (food == null) throw Backend.fail(NOT_FOUND, "没有这种食材");
			return Backend.pub(food);
		});
		b.route("/tongue2/resultList.htm", r -> {
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> t : b.table("tongue")) {
				l.add(Backend.map("code", t.get("code"), "codeName", t.get("codeName"), "xingti", t.get("_xingti"),
						"xinli", t.get("_xinli"), "huanjing", t.get("_huanjing"), "fabing", t.get("_fabing")));
			}
			return l;
		});
		b.route("/tongue2/questionList.htm", r -> {	// every constitution's questions; the answers may move the result to another
			List<Object> l = new ArrayList<Object>();
			for (Map<String, Object> t : b.table("tongue")) {
				for (Object q : (List<?>) t.get("_diagnosis")) {
					l.add(Backend.map("question", q, "questionCode", t.get("code"), "questionScore", 1));
				}
			}
			return l;
		});
		b.route("/tongue2/questionAnalyse.htm", r -> {
			Map<String, Object> his = his(b, r.p("hisId"));
			Map<String, Object> t = b.find("tongue", "code", r.p("questionCode"));
			if (t != null) {
				for (String k : new String[] { "code", "codeName", "viewResult", "viewResultCode" }) his.put(k, t.get(k));
			}
			his.put("diagnosed", 1);
			return result(b, his);
		});
	}

	/** Reads the photo, picks the seed result, stores the check. withQuestions: the /tongue flow asks about symptoms first. */
	@SuppressWarnings("unchecked")
	static Object scan(Backend b, Req r, int hisType, boolean withQuestions) throws Exception {
		byte[] photo = r.fileNames().isEmpty() ? null : r.file(r.fileNames().get(0));
		if (photo == null || photo.length == 0) throw Backend.fail(NO_PHOTO, "没有收到舌头照片，请再拍一次");
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(photo));
		if (img == null) throw Backend.fail(NO_PHOTO, "照片打不开，请再拍一次");
		double[] mean = tongueColour(img);
		if (mean == null) throw Backend.fail(NO_TONGUE, "没有找到舌头，请把舌头伸出来，在光线充足的地方再拍一次");
		Map<String, Object> pick = null;
		double best = Double.MAX_VALUE;
		for (Map<String, Object> t : b.table("tongue")) {
			List<?> c = (List<?>) t.get("_color");
			double d = 0;
			for (int k = 0; k < 3; k++) d += Math.pow(mean[k] - ((Number) c.get(k)).doubleValue(), 2);
			if (d < best) {
				best = d;
				pick = t;
			}
		}
		Map<String, Object> his = (Map<String, Object>) Json.parse(Json.write(pick));	// a copy of the seed row
		his.remove("id");
		his.remove("_color");
		String userId = r.p("userId"), now = Backend.now();
		boolean open = false;
		for (String part : PARTS) {
			Map<String, Object> m = (Map<String, Object>) his.get(part);
			String sid = his.get("code") + "_" + part;
			m.put("sid", sid);
			m.put("_grade", m.get("grade"));
			List<Object> qs = new ArrayList<Object>();
			int k = 0;
			for (Object q : (List<?>) m.get("questions")) qs.add(Backend.map("qid", sid + "_" + (++k), "question", q));
			m.put("questions", withQuestions ? qs : new ArrayList<Object>());
			open |= withQuestions && !qs.isEmpty();
		}
		his.put("userId", Backend.empty(userId) ? "" : userId);
		his.put("examType", Backend.empty(r.p("examType")) ? 1 : r.i("examType", 1));
		his.put("hisType", hisType);
		his.put("createTime", now);
		his.put("addTime", now);
		his.put("photo", b.saveUpload(photo));
		for (String k : new String[] { "gender", "birthday", "height", "weight" }) his.put(k, r.p(k) == null ? "" : r.p(k));
		his.put("status", open ? 1 : 3);
		score(his);
		if (hisType == 4) his.put("score", bodyAge(b, r, his));	// the age check answers an age
		if (hisType == 3) TizhiRoutes.fromTongue(b, his);	// the constitution check answers in constitution codes
		long id = b.nextId("tonguehis");
		his.put("id", id);
		his.put("hisId", id);
		b.insert("tonguehis", his);
		Map<String, Object> u = Backend.empty(userId) ? null : b.user(userId);
		if (u != null && hisType == 0 && Backend.getInt(his.get("examType")) == 1) u.put("lastHisId", id);
		return result(b, his);
	}

	/** Mean RGB of the tongue-coloured pixels (red to pink hue, some saturation, not dark), or null when they cover < 5%. */
	static double[] tongueColour(BufferedImage img) {
		int step = Math.max(1, Math.max(img.getWidth(), img.getHeight()) / 200), n = 0, all = 0;
		double[] sum = new double[3];
		float[] hsb = new float[3];
		for (int y = 0; y < img.getHeight(); y += step) {
			for (int x = 0; x < img.getWidth(); x += step) {
				int rgb = img.getRGB(x, y), red = (rgb >> 16) & 255, green = (rgb >> 8) & 255, blue = rgb & 255;
				all++;
				Color.RGBtoHSB(red, green, blue, hsb);
				if ((hsb[0] >= 0.88f || hsb[0] <= 0.06f) && hsb[1] >= 0.2f && hsb[1] <= 0.9f && hsb[2] >= 0.25f) {
					n++;
					sum[0] += red;
					sum[1] += green;
					sum[2] += blue;
				}
			}
		}
		if (n == 0 || n < all * 0.05) return null;
		return new double[] { sum[0] / n, sum[1] / n, sum[2] / n };
	}

	/** score: the mean of the parts' grades (0 best, negative worse), as the app adds 100 to both. */
	static void score(Map<String, Object> his) {
		int sum = 0;
		for (String part : PARTS) sum += Backend.getInt(part(his, part).get("grade"));
		his.put("score", Math.round(sum / (float) PARTS.length));
	}

	/** Body age for the age check: years since the birth year (or the user's age), older by 1 per 2 points lost. */
	static int bodyAge(Backend b, Req r, Map<String, Object> his) {
		String birthday = r.p("birthday");
		int age = birthday != null && birthday.matches("\\d{4}.*")
				? Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(birthday.substring(0, 4)) + 1 : 30;
		Map<String, Object> u = b.user(r.p("userId"));
		if ((birthday == null || !birthday.matches("\\d{4}.*")) && u != null && Backend.getInt(u.get("age")) > 0) age = Backend.getInt(u.get("age"));
		return Math.max(1, age - Backend.getInt(his.get("score")) / 2);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> part(Map<String, Object> his, String part) {
		return (Map<String, Object>) his.get(part);
	}

	static Map<String, Object> his(Backend b, String hisId) {
		Map<String, Object> his = Backend.empty(hisId) ? null : b.find("tonguehis", "hisId", hisId);
		if (his == null) throw Backend.fail(NOT_FOUND, "没有找到这次体检");
		return his;
	}

	/** The row as the app reads it, with its foods and the count of all checks. */
	@SuppressWarnings("unchecked")
	static Object result(Backend b, Map<String, Object> his) {
		Map<String, Object> res = (Map<String, Object>) Backend.pub(his);
		List<Object> foods = new ArrayList<Object>();
		for (Object fid : his.get("_foods") instanceof List ? (List<?>) his.get("_foods") : new ArrayList<Object>()) {
			Map<String, Object> f = b.find("foods", "fid", fid);
			if (f != null) foods.add(Backend.map("fid", f.get("fid"), "name", f.get("name"), "pic", f.get("pic"), "summary", f.get("summary")));
		}
		res.put("foodInfos", foods);
		res.put("examcount", b.table("tonguehis").size());
		return res;
	}
}
