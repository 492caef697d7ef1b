/*
 * Registers a new account in two steps on one screen. doCommit validates the phone number and
 * password, posts them with a generated nickname, and on status 8 keeps the returned user map,
 * hides the entry views and shows the captcha views. doOkRegister then posts that user's id with
 * the six-character code and, on status 8, ends the activity with the user as its result. The user
 * field links the steps: the verify and resend actions return early while it is null. startTask
 * drives a 60-second countdown on the resend button, finish cancels it, and doBack asks for
 * confirmation before leaving the captcha step.
 */
package com.jalsavel.semihealth.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.LoadingDialog;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 注册
 */
public class LoginRegisterActivity extends BaseActivity {

	/**
	 * The first two views make up the entry step and the last two the captcha step; doCommit swaps
	 * which pair is visible, and doBack reads loginCaptcha's visibility to tell the steps apart.
	 */
	private View loginEntry, loginNext, loginCaptcha, loginOk;
	private EditText phoneNumber, passWord, codeText;
	private Button timeText;
	private TextView login_tip;
	// 60秒重新获取
	private int time = 60;
	/**
	 * The current countdown task, set to null whenever it is cancelled, and compared by identity
	 * in each tick so that queued ticks from a replaced task do nothing.
	 */
	private TimerTask task;
	/**
	 * The result map from the register call; it stays null until a status-8 reply, so the verify
	 * and resend actions do nothing before then.
	 */
	private Map<String, Object> user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_register);
		setTitle(getString(R.string.login_register));
		initView();
		initData();
	}

	private void initView() {
		// login_entry
		loginEntry = findViewById(R.id.login_entry);
		loginNext = findViewById(R.id.login_next);
		// 手机号
		phoneNumber = (EditText) findViewById(R.id.loginName);
		// Caps input at 13 characters; validForm supplies the lower bound of 11.
		InputFilter[] filters = { new InputFilter.LengthFilter(13) };
		phoneNumber.setFilters(filters);
		// 密码
		passWord = (EditText) findViewById(R.id.password);
		// 16 is the upper bound; validForm requires at least 6.
		InputFilter.LengthFilter[] filterLenth = { new InputFilter.LengthFilter(16) };
		passWord.setFilters(filterLenth);
		// 验证码
		codeText = (EditText) findViewById(R.id.codeText);
		// Together with the length check in doOkRegister, this makes the code exactly 6 characters
		// long.
		InputFilter.LengthFilter[] codeLenth = { new InputFilter.LengthFilter(6) };
		codeText.setFilters(codeLenth);

		loginCaptcha = findViewById(R.id.login_captcha);
		timeText = (Button) findViewById(R.id.sendCaptcha);
		login_tip = (TextView) findViewById(R.id.login_tip);

		loginOk = findViewById(R.id.login_ok);
	}

	private void initData() {

	}

	/**
	 * Dispatches clicks from the next, confirm and resend buttons by view id; other ids are
	 * ignored.
	 */
	@Override
	public void clickHandler(View v) {
		switch (v.getId()) {
		case R.id.login_next:
			doCommit();
			break;
		case R.id.login_ok:
			doOkRegister();
			break;
		case R.id.sendCaptcha:
			// doResend starts the countdown once the network and user checks pass, so the button is
			// disabled only when a request is sent. A successful resend calls startTask again, and
			// the count goes back to 60.
			doResend();
			break;
		default:
			break;
		}
	}

	// 提交注册 提交下一步
	private void doCommit() {
		// The keyboard is hidden even when validation or the network check then stops the
		// submission.
		KSUIUtil.hideKeyboard(this);
		if (!this.validForm()) {
			return;
		}

		if (notNetwork()) {
			return;
		}

		RequestParams params = new RequestParams();
		// 用户名
		String number = KSStringUtil.getString(phoneNumber.getText());
		params.put("userName", number);

		// 昵称
		String nickName = getString(R.string.app_name_short) + KSStringUtil.getRandomNumber(8);
		// The nickname is the short app name followed by KSStringUtil.getRandomNumber(8), so the
		// user never types one.
		params.put("nickName", nickName);
		// 密码
		String pawd = KSStringUtil.getString(passWord.getText());
		params.put("userPass", pawd);

		// The dialog is held as final so that onFinish can dismiss it after success or either
		// failure.
		final LoadingDialog dialog = showProgressDialog(context, "账号注册中");

		KSHttp.post("/app/appuser/regist.htm", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Map<String, Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					// Status 8 counts as success here and in the other two requests; 1504 means
					// the number is already registered, and any other code goes to
					// KSToast.showErrorMessage.
					if (code == 8) {
						umOnEvent("register_clicknext");
						// Kept for the next step, since its userId field is sent by both
						// doOkRegister and doResend.
						user = (Map<String, Object>) map.get("result");
						KSLog.print(" 账号注册 user :  " + user);
						loginEntry.setVisibility(View.GONE);
						loginNext.setVisibility(View.GONE);
						login_tip.setVisibility(View.VISIBLE);
						login_tip.setText(KSStringUtil.getPromptingString(getString(R.string.login_ncaptcha), number));
						loginCaptcha.setVisibility(View.VISIBLE);
						loginOk.setVisibility(View.VISIBLE);
						// The first countdown starts as soon as the captcha step appears, so
						// resend stays disabled for 60 seconds.
						startTask();
					} else if (code == 1504) {
						// 这个手机号已注册过，请直接登录
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.comm_kstip);
						builder.setMessage("这个手机号已注册过，请直接登录吧");
						builder.setPositiveButton(R.string.comm_nowlogin, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Choosing to log in just closes this screen.
								finish();
							}
						});
						builder.setNegativeButton(R.string.comm_cancle, null);
						builder.create().show();
					} else {
						KSToast.showErrorMessage(context, code);
					}
				} catch (Exception e) {
					// Any exception while converting or reading the reply shows the generic
					// failure message.
					KSToast.showErrorMessage(context, getString(R.string.comm_failure));
					KSLog.printException(TAG, e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				KSToast.showErrorMessage(context, getString(R.string.comm_failure));
				KSLog.printException(TAG, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				KSToast.showErrorMessage(context, getString(R.string.comm_failure));
				KSLog.printException(TAG, throwable);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish runs after success or failure, so the progress dialog closes in every
				// outcome.
				dialog.dismiss();
			}
		});
	}

	// 提交确定注册
	private void doOkRegister() {
		// user is null until doCommit succeeds, so tapping confirm earlier does nothing.
		if (notNetwork() || user == null) {
			return;
		}
		String code = KSStringUtil.getString(codeText.getText());
		// Only exactly six characters pass, since the filter blocks more; an empty field gets its
		// own message, while for example "12" gets the invalid-code message.
		if (code.length() < 6) {
			if (code.length() == 0) {
				KSToast.showToast(this, getString(R.string.valid_checkcode_empty));
			} else {
				KSToast.showToast(this, getString(R.string.valid_checkcode));
			}
			return;
		}

		RequestParams params = new RequestParams();
		params.put("userId", KSStringUtil.getString(user.get("userId")));
		params.put("code", code);
		final LoadingDialog dialog = showProgressDialog(context, "确认注册中...");

		KSHttp.post("/app/appuser/verify.htm", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Map<String, Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if (code == 8) {
						umOnEvent("validate_success");
						// Passes the registered user map and 200 to
						// KSUIUtil.finishActivityForResult, then sets the slide-left transition
						// for the closing screen.
						KSUIUtil.finishActivityForResult(LoginRegisterActivity.this, user, 200);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else {
						KSToast.showErrorMessage(LoginRegisterActivity.this, code);
					}
				} catch (Exception e) {
					KSToast.showErrorMessage(LoginRegisterActivity.this, getString(R.string.comm_failure));
					KSLog.printException(TAG, e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				KSToast.showErrorMessage(LoginRegisterActivity.this, getString(R.string.comm_failure));
				KSLog.printException(TAG, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				KSToast.showErrorMessage(LoginRegisterActivity.this, getString(R.string.comm_failure));
				KSLog.printException(TAG, throwable);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				dialog.dismiss();
			}
		});

	}

	// 重新发送验证码
	private void doResend() {
		if (notNetwork() || user == null) {
			return;
		}

		startTask();
		umOnEvent("validate_clickresend");
		RequestParams params = new RequestParams();
		params.put("userId", KSStringUtil.getString(user.get("userId")));

		KSHttp.post("/app/appuser/reverify.htm", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Map<String, Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if (code == 8) {
						startTask();
					} else {
						KSToast.showErrorMessage(context, code);
					}
				} catch (Exception e) {
					KSToast.showErrorMessage(context, getString(R.string.comm_failure));
					KSLog.printException(TAG, e);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				KSToast.showErrorMessage(context, getString(R.string.comm_failure));
				KSLog.printException(TAG, throwable);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				KSToast.showErrorMessage(context, getString(R.string.comm_failure));
				KSLog.printException(TAG, throwable);
			}

			@Override
			public void onFinish() {
				// Nothing needs dismissing here, because the resend request shows no progress
				// dialog, only the countdown.
				super.onFinish();
			}
		});

	}

	// 验证内容
	private boolean validForm() {
		// 用户名 手机号(11-13)
		String phone = KSStringUtil.getString(phoneNumber.getText());
		// Only a minimum is checked here, because the 13-character maximum comes from the input
		// filter: 10 characters fail and 11 to 13 pass.
		if (phone.length() < 11) {
			KSToast.showErrorMessage(this, "请输入11-13位的手机号码");
			return false;
		}

		// 密码
		String pasw = KSStringUtil.getString(passWord.getText());
		// As with the phone number, the 16-character maximum comes from the filter, so 5
		// characters fail and 6 to 16 pass.
		if (pasw.length() < 6) {
			KSToast.showErrorMessage(this, "请输入6-16位的密码");
			return false;
		}
		return true;
	}

	private void startTask() {
		// Cancelling the old task first means two tasks never decrement time together; a second
		// start restarts the count instead of speeding it up.
		if (task != null) {
			task.cancel();
			task = null;
		}

		// Reset here so that every start shows the full 60, whatever an earlier task left.
		time = 60;

		String str = time + getString(R.string.login_resendcode);
		timeText.setText(str);
		timeText.setVisibility(View.VISIBLE);
		timeText.setEnabled(false);

		// Timer ticks run off the main thread, so each tick posts its work to the button's view to
		// change time and the UI on the main thread.
		task = new TimerTask() {
			@Override
			public void run() {
				final TimerTask self = this;
				timeText.post(new Runnable() {
					@Override
					public void run() {
						// A tick queued before a cancel or replacement can still run; comparing it
						// with the current task drops it, so an old task cannot count down the new
						// one.
						if (task != self) {
							return;
						}
						time--;
						String str = time + getString(R.string.login_resendcode);
						timeText.setText(str);
						// For example, the first tick after one second shows 59; the sixtieth,
						// about 60 seconds in, brings time to 0, restores the plain label,
						// re-enables the button and stops the task.
						if (time < 1) {
							timeText.setText(R.string.login_resendcode);
							timeText.setEnabled(true);
							task.cancel();
							task = null;
						}
					}
				});
			}
		};
		// The first tick comes after 1000 ms and then every 1000 ms, on the Timer returned by
		// KSStringUtil.getTimer().
		KSStringUtil.getTimer().schedule(task, 1000, 1000);

	}

	@Override
	public void finish() {
		super.finish();
		// Stopping the countdown on finish keeps the timer from posting updates for a closed
		// screen; once task is null, ticks already queued return early.
		if (task != null) {
			task.cancel();
			task = null;
		}
	}

	@Override
	public void doBack() {
		// The captcha views are visible only after registration succeeded, so leaving then asks
		// for confirmation first; on the entry step it leaves at once.
		boolean isInValidate = (loginCaptcha.getVisibility() == View.VISIBLE);
		if (isInValidate) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.comm_kstip);
			builder.setMessage("是否放弃此次注册？");
			builder.setPositiveButton(R.string.comm_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					umOnEvent("validate_clickback");
					finish();
				}
			});
			builder.setNegativeButton(R.string.comm_no, null);
			builder.create().show();
		} else {
			umOnEvent("register_clickback");
			finish();
		}
	}

}
