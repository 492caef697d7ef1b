// Stand-in for the backend's disease self-test service (/app/diseasetest/*.htm). Table "diseasetests": one row per test
// (testId, typeName, testName, testIntro, and testDesc / testResult: the symptoms and the verdict for each, "§"-separated).
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DiscoverRoutes {

	static void register(final Backend b) {
		// the tests grouped by type, in seed order: [{typeName, diseaseTests:[{testId, testName}]}]
		b.route("/app/diseasetest/queryall.htm", r -> {
			Map<String, List<Object>> byType = new LinkedHashMap<String, List<Object>>();
			for (Map<String, Object> t : b.list("diseasetests", null, null)) {
				String type = String.valueOf(t.get("typeName"));
				if (!byType.containsKey(type)) byType.put(type, new ArrayList<Object>());
				byType.get(type).add(Backend.map("testId", t.get("testId"), "testName", t.get("testName")));
			}
			List<Object> l = new ArrayList<Object>();
			for (Map.Entry<String, List<Object>> e : byType.entrySet()) l.add(Backend.map("typeName", e.getKey(), "diseaseTests", e.getValue()));
			return l;
		});
		b.route("/app/diseasetest/load.htm", r -> {
			Map<String, Object> t = b.find("diseasetests", "testId", AccountRoutes.need(r, "testId"));
			if (t == null) throw Backend.fail("没有这个自测");
			return Backend.pub(t);
		});
	}
}
