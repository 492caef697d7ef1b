/*
 * Robolectric tests that pin down KSStringUtil's lenient conversions of numbers, empty values,
 * dates and image URLs, and KSJson's conversion between JSONObject and nested Maps and Lists.
 */
package com.jalsavel.semihealth.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

	@Test
	public void numbersAndEmptyValuesConvertLeniently() {
		assertEquals(12, KSStringUtil.getInt("12"));
		// A decimal string is truncated rather than rejected (12.5 gives 12), while null and
		// non-numeric text give 0.
		assertEquals(12, KSStringUtil.getInt("12.5"));
		assertEquals(0, KSStringUtil.getInt(null));
		assertEquals(0, KSStringUtil.getInt("abc"));
		assertNull(KSStringUtil.getInteger(""));
		assertEquals("", KSStringUtil.getString(null));
		assertTrue(KSStringUtil.isEmpty("  "));
		assertFalse(KSStringUtil.isNotEmpty(null));
		assertTrue(KSStringUtil.getBoolean("TRUE"));
		assertEquals("05", KSStringUtil.getStringInt(5));
		// At 9999 the number stays plain, but 12345 is shown in units of ten thousand with one
		// decimal.
		assertEquals("9999", KSStringUtil.getStringWan(9999));
		assertEquals("1.2万", KSStringUtil.getStringWan(12345));
		// The empty item between the two commas is dropped.
		assertEquals(Arrays.asList("a", "b"), KSStringUtil.string2List("a,,b"));
		assertEquals("a,b", KSStringUtil.list2String(Arrays.asList("a", "b")));
	}

	@Test
	public void datesParseInBothFormsAndCountWholeDays() {
		assertEquals("2015-03-01", KSStringUtil.getDatyStr(KSStringUtil.stringToDate("2015-03-01 08:30:00")));
		assertEquals("2015-03-01", KSStringUtil.getDatyStr(KSStringUtil.stringToDate("2015-03-01")));
		assertNull(KSStringUtil.stringToDateShort("not a date"));
		// The two instants are 26 hours apart, which counts as 1 day.
		assertEquals(1, KSStringUtil.daysBetween(KSStringUtil.stringToDate("2015-02-28 10:00:00"),
				KSStringUtil.stringToDate("2015-03-01 12:00:00")));
		// 2016 is a leap year, so its February has 29 days.
		assertEquals(29, KSStringUtil.getTotalDays("2016-02"));
		assertEquals("星期日", KSStringUtil.getWeekOfDate(KSStringUtil.stringToDateShort("2015-03-01")));
	}

	@Test
	public void imageUrlsGetTheHostUnlessAbsolute() {
		// A relative path gets the current KSHttp host in front, an absolute http URL passes
		// through unchanged, and null gives an empty string.
		assertEquals(KSHttp.getAvailableHost() + "/upload/1.jpg", KSStringUtil.getImageUrl("/upload/1.jpg"));
		assertEquals("http://a.example/x.png", KSStringUtil.getImageUrl("http://a.example/x.png"));
		assertEquals("", KSStringUtil.getImageUrl(null));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void jsonTextBecomesMapsAndLists() throws Exception {
		Map<String, Object> map = KSJson.toMap(new JSONObject(
				"{\"statusCode\":8,\"result\":{\"list\":[{\"id\":1},{\"id\":2}],\"msg\":null}}"));
		assertEquals(8, map.get("statusCode"));
		Map<String, Object> result = (Map<String, Object>) map.get("result");
		// JSON null comes back as a plain Java null.
		assertNull(result.get("msg"));
		List<Object> list = (List<Object>) result.get("list");
		assertEquals(2, ((Map<String, Object>) list.get(1)).get("id"));
		// Converting the map to JSON and back must reproduce the same string form, including the
		// nested list.
		assertEquals(map.toString(), KSJson.toMap(KSJson.toJSON(map)).toString());
	}
}
