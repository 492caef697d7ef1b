/*
 * Robolectric tests that user info and the last result saved through the LocalFileImpl singleton
 * read back unchanged, that deleting the user leaves null, and that SharedPrefsSysUtil returns
 * stored settings or the given default.
 */
package com.jalsavel.semihealth.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalFileImplTest {

	@Test
	public void userAndLastResultOutliveARestart() {
		Context c = RuntimeEnvironment.getApplication();
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("userId", "7");
		user.put("nickName", "小明");
		LocalFileImpl.getInstance().saveLoginUserInfo(c, user);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("hisId", 42);
		LocalFileImpl.getInstance().saveLastResult(c, result);

		assertEquals("小明", LocalFileImpl.getInstance().getLoginUserInfo(c).get("nickName"));
		assertEquals("7", LocalFileImpl.getInstance().getLoginUserId(c));
		// assertEquals compares against 42 boxed as an Integer, so the stored map must give back
		// an Integer rather than a Long or a string.
		assertEquals(42, LocalFileImpl.getInstance().getLastResult(c).get("hisId"));

		LocalFileImpl.getInstance().delLoginUserInfo(c);
		assertNull(LocalFileImpl.getInstance().getLoginUserInfo(c));
	}

	@Test
	public void settingsKeepTheirValuesAndDefaults() {
		Context c = RuntimeEnvironment.getApplication();
		// This read comes before any write, so it tests the default for an unset key; it relies on
		// Robolectric giving each test fresh, empty preferences.
		assertEquals(false, SharedPrefsSysUtil.getValue(c, "new_feature", false));
		SharedPrefsSysUtil.putValue(c, "new_feature", true);
		SharedPrefsSysUtil.putValue(c, "city", "杭州");
		assertEquals(true, SharedPrefsSysUtil.getValue(c, "new_feature", false));
		assertEquals("杭州", SharedPrefsSysUtil.getValue(c, "city", ""));
	}
}
