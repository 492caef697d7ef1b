/*
 * Drives the account screens under Robolectric: each test builds a login, register or
 * change-password screen, types into its fields, clicks its buttons, then waits until the app's
 * background work shows a toast, finishes the screen or writes the stored login user. The Backend
 * from TestSupport holds the user rows a test seeds or reads, such as the verify code of a new
 * registration, and LocalFileImpl holds the logged-in user the assertions check. Tests that start
 * another screen read it back with nextStarted, which consumes the next started intent.
 */
package com.jalsavel.semihealth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.activity.login.LoginRegisterActivity;
import com.jalsavel.semihealth.activity.my.MyModifyPawdActivity;
import com.jalsavel.semihealth.customui.KSExitDailog;
import com.jalsavel.semihealth.local.LocalFileImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
	/**
	 * Runs TestSupport.drain after every test, whatever its outcome.
	 */
	@After
	public void drain() {
		TestSupport.drain();
	}

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Taken from TestSupport once per test instance; tests both seed rows in it and read the rows
	 * the app wrote.
	 */
	private final Backend backend = TestSupport.backend();

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String nextStarted(Activity a) {
		// getNextStartedActivity removes the intent from the shadow's queue, so a second call
		// returns the screen started after it, or null once none is left.
		Intent next = shadowOf(a).getNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	/** The register screen, opened from the login screen, after its first step was accepted. */
	private LoginRegisterActivity registerStep(LoginLoginActivity login, String phone) {
		// The free-register link starts the register screen; its intent is taken from the login
		// screen and used to build that screen.
		login.findViewById(R.id.login_freReg).performClick();
		Intent open = shadowOf(login).getNextStartedActivity();
		final LoginRegisterActivity reg = Robolectric.buildActivity(LoginRegisterActivity.class, open).setup().get();
		type(reg, R.id.loginName, phone);
		type(reg, R.id.password, "abc123");
		// The wait ends when the captcha field turns visible, which the test takes as the first
		// step, phone and password, having been accepted.
		reg.findViewById(R.id.login_next).performClick();
		TestSupport.waitFor(() -> reg.findViewById(R.id.login_captcha).getVisibility() == View.VISIBLE);
		return reg;
	}

	private LoginLoginActivity loginScreen() {
		return Robolectric.buildActivity(LoginLoginActivity.class).setup().get();
	}

	private Map<String, Object> storedUser() {
		return LocalFileImpl.getInstance().getLoginUserInfo(app);
	}

	@Test
	public void registerWithTheVerifyCodeThenLogIn() {
		final LoginLoginActivity login = loginScreen();
		final LoginRegisterActivity reg = registerStep(login, "13900000001");
		// The verify code is read from the new user row's "_code" field, found by the phone number
		// used as userName.
		String code = (String) backend.find("users", "userName", "13900000001").get("_code");
		type(reg, R.id.codeText, code);
		reg.findViewById(R.id.login_ok).performClick();
		TestSupport.waitFor(reg::isFinishing);
		// 200 is the result code the register screen finishes with, and the same code is handed to
		// the login screen below.
		assertEquals(200, shadowOf(reg).getResultCode());

		// the login screen logs the new user in with what the register screen hands back
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, 200,
				shadowOf(reg).getResultIntent());
		// The login runs in the background after receiveResult, so the test waits for the stored
		// user before reading it.
		TestSupport.waitFor(() -> storedUser() != null);
		assertEquals("13900000001", storedUser().get("userName"));
		TestSupport.waitFor(login::isFinishing);
		// A freshly registered user is sent on to DotryGetInfoActivity.
		assertEquals(DotryGetInfoActivity.class.getName(), nextStarted(login));
	}

	@Test
	public void wrongVerifyCodeIsRefused() {
		final LoginRegisterActivity reg = registerStep(loginScreen(), "13900000002");
		String code = (String) backend.find("users", "userName", "13900000002").get("_code");
		// Picks a code that surely differs: if the real code is "000000" it types "111111",
		// otherwise "000000".
		type(reg, R.id.codeText, code.equals("000000") ? "111111" : "000000");
		reg.findViewById(R.id.login_ok).performClick();
		TestSupport.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
		// The user row's status is still 1 afterwards, so the refused code left the account as it
		// was.
		assertEquals(1, Backend.getInt(backend.find("users", "userName", "13900000002").get("status")));
	}

	@Test
	public void emptyVerifyCodeIsNotSent() {
		LoginRegisterActivity reg = registerStep(loginScreen(), "13900000003");
		reg.findViewById(R.id.login_ok).performClick();
		// Checked without waiting, so the empty-code toast must come straight from the click.
		assertEquals(app.getString(R.string.valid_checkcode_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(reg.isFinishing());
	}

	@Test
	public void changePasswordThenLogInWithTheNewOne() {
		// Both this backend row and the stored login below carry old123, so the old password
		// matches on either side.
		backend.insert("users", Backend.map("userId", 9001, "id", 9001, "userName", "13900000004", "userPass", "old123",
				"userType", "jalsavel", "status", 0, "lastHisId", ""));
		LocalFileImpl.getInstance().saveLoginUserInfo(app,
				Backend.map("userId", "9001", "userName", "13900000004", "userPass", "old123"));
		final MyModifyPawdActivity modify = Robolectric.buildActivity(MyModifyPawdActivity.class).setup().get();
		type(modify, R.id.modify_oldPawd, "old123");
		type(modify, R.id.modify_newPawd, "new456");
		type(modify, R.id.modify_checkPawd, "new456");
		modify.findViewById(R.id.modify_btn).performClick();
		// The screen finishing is the sign the change went through; the stored login's password is
		// then checked too.
		TestSupport.waitFor(modify::isFinishing);
		assertEquals(app.getString(R.string.success_modify), ShadowToast.getTextOfLatestToast());
		assertEquals("new456", storedUser().get("userPass"));

		// The stored user is removed so that the userId read at the end can only come from the
		// login that follows.
		LocalFileImpl.getInstance().delLoginUserInfo(app);
		final LoginLoginActivity login = loginScreen();
		type(login, R.id.loginName, "13900000004");
		type(login, R.id.password, "new456");
		login.findViewById(R.id.login_view).performClick();
		TestSupport.waitFor(login::isFinishing);
		// userId may be stored as a number or a string, so it is compared as a string.
		assertEquals("9001", String.valueOf(storedUser().get("userId")));
	}

	@Test
	public void wrongOldPasswordIsRefusedOnThePhone() {
		// Only the stored login is seeded, with password 123456, and no backend row; the refusal
		// is asserted without waiting, so the old password is compared on the phone.
		LocalFileImpl.getInstance().saveLoginUserInfo(app,
				Backend.map("userId", "1", "userName", "13800000000", "userPass", "123456"));
		MyModifyPawdActivity modify = Robolectric.buildActivity(MyModifyPawdActivity.class).setup().get();
		type(modify, R.id.modify_oldPawd, "999999");
		type(modify, R.id.modify_newPawd, "new456");
		type(modify, R.id.modify_checkPawd, "new456");
		modify.findViewById(R.id.modify_btn).performClick();
		assertEquals("旧密码输入错误", ShadowToast.getTextOfLatestToast());
		assertFalse(modify.isFinishing());
	}

	@Test
	public void logInHandsOverTheGuestsLastResult() {
		backend.insert("users", Backend.map("userId", 9002, "id", 9002, "userName", "13900000005", "userPass", "pass12",
				"userType", "jalsavel", "status", 0, "lastHisId", "", "gender", "1"));
		// The guest's last result is a tonguehis row with an empty userId; logging in with its
		// lastHisId and isTry in the screen's "data" extra must hand it to the user.
		long hisId = backend.nextId("tonguehis");
		Map<String, Object> his = backend.insert("tonguehis", Backend.map("id", hisId, "hisId", hisId, "userId", "",
				"hisType", 0, "examType", 1, "score", -20, "status", 3, "createTime", Backend.now(), "_foods", new ArrayList<Object>()));
		// A HashMap so it travels as a Serializable extra.
		HashMap<String, Object> data = new HashMap<String, Object>(Backend.map("lastHisId", String.valueOf(hisId), "isTry", true));
		Intent open = new Intent(app, LoginLoginActivity.class).putExtra("data", data);
		final LoginLoginActivity login = Robolectric.buildActivity(LoginLoginActivity.class, open).setup().get();
		type(login, R.id.loginName, "13900000005");
		type(login, R.id.password, "pass12");
		login.findViewById(R.id.login_view).performClick();
		TestSupport.waitFor(login::isFinishing);
		// The stored last result now points at the guest's history row.
		assertEquals(String.valueOf(hisId), String.valueOf(LocalFileImpl.getInstance().getLastResult(app).get("hisId")));
		// Reads the map backend.insert returned, expecting its userId now to be 9002.
		assertEquals("9002", String.valueOf(his.get("userId")));
		// This login goes to MainActivity, not to DotryGetInfoActivity as after registering.
		assertEquals(MainActivity.class.getName(), nextStarted(login));
	}

	@Test
	public void wrongPasswordIsRefused() {
		final LoginLoginActivity login = loginScreen();
		type(login, R.id.loginName, "13800000000");
		type(login, R.id.password, "wrong1");
		login.findViewById(R.id.login_view).performClick();
		// The wrong-password answer comes from the backend, so the toast is waited for; nothing is
		// stored and the screen stays open.
		TestSupport.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(storedUser());
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyPasswordIsNotSent() {
		LoginLoginActivity login = loginScreen();
		type(login, R.id.loginName, "13800000000");
		login.findViewById(R.id.login_view).performClick();
		// An empty password is refused on the click itself, with no wait, and no screen is
		// started.
		assertEquals("密码输入错误", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void thirdPartyButtonsSignInThroughThePlatform() {
		// buttons[i] and types[i] pair each sign-in button with the userType the stored user must
		// then carry.
		int[] buttons = { R.id.loginQQ, R.id.loginWX, R.id.loginSina };
		String[] types = { "QQ", "WEIXIN", "SINA" };
		for (int i = 0; i < buttons.length; i++) {
			// Cleared every round so the wait below cannot be met by the user stored in the
			// previous round.
			LocalFileImpl.getInstance().delLoginUserInfo(app);
			final LoginLoginActivity login = loginScreen();
			login.findViewById(buttons[i]).performClick();
			TestSupport.waitFor(() -> storedUser() != null && login.isFinishing());
			assertEquals(types[i], storedUser().get("userType"));
			// The platform sign-in also leaves a user row in the backend under the stored
			// userName.
			assertNotNull(backend.find("users", "userName", storedUser().get("userName")));
			assertEquals(DotryGetInfoActivity.class.getName(), nextStarted(login));
		}
	}

	@Test
	public void logOutForgetsTheUserAndOpensLogin() {
		LocalFileImpl.getInstance().saveLoginUserInfo(app, Backend.map("userId", "1", "userName", "13800000000"));
		Activity screen = Robolectric.buildActivity(MyModifyPawdActivity.class).setup().get();
		// The exit dialog is shown over an ordinary screen; its cancel view must clear the stored
		// user, finish that screen and open login.
		KSExitDailog dialog = new KSExitDailog(screen);
		dialog.show();
		dialog.findViewById(R.id.cancelView).performClick();
		assertNull(storedUser());
		assertTrue(screen.isFinishing());
		assertEquals(LoginLoginActivity.class.getName(), nextStarted(screen));
	}
}
