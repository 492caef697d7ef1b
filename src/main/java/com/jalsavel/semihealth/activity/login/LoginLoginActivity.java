/*
 * Logs a user in either by phone number and password or through QQ, Sina Weibo or WeChat
 * authorization, then routes to the next screen. Each successful path ends in requestHttp, which
 * posts the credentials to the login endpoint. On success it saves the user locally and records
 * analytics events. It then opens the supplementary info screen when no last examination id comes
 * back, or fetches that result through getLastResult before opening MainActivity. Platform
 * authorization runs through the social service in mController, whose SSO replies arrive via
 * onActivityResult, which also logs in accounts returned from the registration screen.
 */
package com.jalsavel.semihealth.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSApplication;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.customui.LoadingDialog;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class LoginLoginActivity extends BaseActivity {
	private EditText phoneNumber;
	private EditText passWord;
	private LoadingDialog dialog;
	/**
	 * Shared by OAuth verification, platform profile lookups and SSO handler lookup in
	 * onActivityResult.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_login); 
		setTitle(getString(R.string.login_name));
		initView();
		initData();
	}



	private void initView() {
		this.phoneNumber = (EditText) findViewById(R.id.loginName);
		// With validForm requiring at least 11 characters, an accepted phone entry is 11 to 13
		// characters long.
		InputFilter[] filters={new InputFilter.LengthFilter(13)};//输入长度控制
		this.phoneNumber.setFilters(filters);

		this.passWord = (EditText) findViewById(R.id.password);
		// Together with the 6-character minimum in validForm, passwords accepted for submission
		// are 6 to 16 characters.
		InputFilter.LengthFilter[] filterLenth={new InputFilter.LengthFilter(16),};//输入长度控制
		this.passWord.setFilters(filterLenth);
	}


	private void initData() {
		// Platforms must be configured before any third-party button reaches login().
		configSharePlatforms(); //配置第三方登录
		//用户名称
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
		if(user != null){
			String type = KSStringUtil.getString(user.get("userType"));
			// Only a stored account whose type is null or "jalsavel" prefills the phone field, so
			// third-party accounts leave it blank.
			if(type == null || type.equals("jalsavel")) {
				String userName = KSStringUtil.getString(user.get("userName"));
				this.phoneNumber.setText(userName);
			}
		}
	}

	/**
	 * 头部bar按钮点击处理事件
	 */
	@Override
	public void actionBarClick(View view) {
		switch (view.getId()) {
			case R.id.barItemRight:
				break;
			default:
				super.actionBarClick(view);
				break;
		}
	}

	/**
	 * 控件点击处理
	 */
	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
			case R.id.login_view:  //登陆
				doLogin();
				break;
			case R.id.login_freReg: //立即注册
				umOnEvent("login_clickregister");
				// The registration screen answers through onActivityResult; a resultCode of 200
				// there triggers an immediate login.
				KSUIUtil.openActivityForResult(context,null,LoginRegisterActivity.class);
				this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				break;
			case R.id.loginSina: //新浪微博登陆
				// Each platform button logs an event with a _try suffix when isTry() is true, so
				// trial-mode logins are counted apart from normal ones.
				if(isTry()){
					umOnEvent("login_registertype_sina_try");
				}else{
					umOnEvent("login_registertype_sina");
				}
				login(SHARE_MEDIA.SINA);
				break;
			case R.id.loginWX: //微信登陆
				if(isTry()){
					umOnEvent("login_registertype_wx_try");
				}else{
					umOnEvent("login_registertype_wx");
				}
				login(SHARE_MEDIA.WEIXIN);
				break;
			case R.id.loginQQ: //QQ登陆
				if(isTry()){
					umOnEvent("login_registertype_qq_try");
				}else{
					umOnEvent("login_registertype_qq");
				}
				login(SHARE_MEDIA.QQ);
				break;
			default:
				break;
		}
	}


	private void doLogin() {
		// validForm already shows its own toast, so nothing more is reported here.
		if (!validForm()) {
			return;
		}
		if(!notNetwork()) {  //有网络可以连接
			String curUserName = KSStringUtil.getString(this.phoneNumber.getText());
			RequestParams params = new RequestParams();
			params.put("userName", curUserName);
			params.put("userPass", KSStringUtil.getString(this.passWord.getText()));
			// This dialog is closed by onFinish of the login request, whatever its outcome.
			showProgressDialog(context, "正在登录中");
			requestHttp(curUserName,params);
		}
	}

	/**
	 * 调用登录接口 请求
	 * @param params
	 */
	private void requestHttp(String curUserName,RequestParams params) {
		// Checked again because onActivityResult calls this without its own network check.
		if(!notNetwork()) {
			// When the inherited data map is present, its lastHisId is forwarded with the login
			// request.
			if(data != null){
				params.put("lastHisId",KSStringUtil.getString(data.get("lastHisId")));
			}
			KSHttp.post("/app/appuser/login.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						Map<String, Object> map = KSJson.toMap(response);
						int code = KSStringUtil.getInt(map.get("statusCode"));
						// Only status code 8 is treated as a successful login; any other code
						// clears the saved third-party uid and platform and shows the error for
						// that code.
						if (code == 8) {
							Map<String, Object> user = (Map<String, Object>) map.get("result");
							int status = KSStringUtil.getInt(user.get("status"));
							// Returning here keeps an inactive account from being saved locally or
							// routed onward.
							if(status == 1){ //未激活
								KSToast.showErrorMessage(context,getString(R.string.error_usernoactivity));
								return;
							}
							KSLog.print(TAG, "user:" + user);
							// Saved before routing so the screens opened below can read the stored
							// user.
							LocalFileImpl.getInstance().saveLoginUserInfo(LoginLoginActivity.this,user); // 保存用户信息

							String userType = KSStringUtil.getString(user.get("userType"));
							String activeTime = KSStringUtil.getString(user.get("activeTime"));
							String lastLoginTime = KSStringUtil.getString(user.get("lastLoginTime"));
							KSLog.print(TAG,"userType:"+userType + "  activeTime:"+ activeTime +"  lastLoginTime:"+lastLoginTime);

							//首次注册成功
							if(activeTime.equals(lastLoginTime)){
								if(SHARE_MEDIA.QQ.name().equals(userType)){          //qq登录
									if(isTry()){
										umOnEvent("login_registersuccess_qq_try");
									}else{
										umOnEvent("login_registersuccess_qq");
									}
								}else if(SHARE_MEDIA.SINA.name().equals(userType)){  //新浪登录
									if(isTry()){
										umOnEvent("login_registersuccess_sina_try");
									}else{
										umOnEvent("login_registersuccess_sina");
									}
								}else if(SHARE_MEDIA.WEIXIN.name().equals(userType)){//微信登录
									if(isTry()){
										umOnEvent("login_registersuccess_wx_try");
									}else{
										umOnEvent("login_registersuccess_wx");
									}
								}
							}

							// userType is matched against the enum names QQ, SINA and WEIXIN; any
							// other value, including an empty one, is counted as a phone login.
							if(SHARE_MEDIA.QQ.name().equals(userType)){          //qq登录
								umOnEvent("login_logintype_qq");
							}else if(SHARE_MEDIA.SINA.name().equals(userType)){  //新浪登录
								umOnEvent("login_logintype_sina");
							}else if(SHARE_MEDIA.WEIXIN.name().equals(userType)){//微信登录
								umOnEvent("login_logintype_wx");
							}else{
								umOnEvent("login_logintype_phone");
							}

							String lastHisId = KSStringUtil.getString(user.get("lastHisId"));
							// The activity finishes before the next screen opens, so back
							// navigation does not return to login.
							if(KSStringUtil.isEmpty(lastHisId)){   //返回的体检结果id为空, 需要进入补充信息界面
								finish();
								openActivity(context,user, DotryGetInfoActivity.class);
							}else{     //返回的体检结果id不为空, 请求最后一次体检结果
								//如果后台返回的性别是空
								if(user != null){
									String gender = KSStringUtil.getString(user.get("gender"));
									// When the server has no gender, the four body fields are
									// filled from app data, saved locally, and every key of the
									// user map is posted as a string to the update endpoint with
									// no handler, so its reply is ignored.
									if(KSStringUtil.isEmpty(gender)){
										user.put("gender", getAppData("gender"));
										user.put("birthday", getAppData("birthday"));
										user.put("height", getAppData("height"));
										user.put("weight", getAppData("weight"));

										LocalFileImpl.getInstance().saveLoginUserInfo(context,user);

										RequestParams params = new RequestParams();
										for (String key : user.keySet()) {
											params.put(key,KSStringUtil.getString(user.get(key)));
										}
										KSHttp.post("/app/appuser/update.htm", params, null);
									}
								}

								KSApplication ksapp = (KSApplication) getApplication();
								ksapp.loadLastResultData();

								String userId = KSStringUtil.getString(user.get("userId"));
								// getLastResult stores the result and opens MainActivity only when
								// that request also returns code 8.
								getLastResult(userId,lastHisId);
							}
						} else {
							SharedPrefsSysUtil.putValue(context, "loginUid", "");
							SharedPrefsSysUtil.putValue(context, "loginPlatform", "");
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
					// async-http calls onFinish after either success or failure, so the dialog is
					// closed even after the early return for an inactive account.
					dismissProgressDialog();
					super.onFinish();
				}
			});
		}
	}

	/**
	 * Posts the user id and the examination id as hid. On code 8 the result is saved, this screen
	 * finishes and MainActivity opens; other codes show the server's msg in an alert. Exceptions
	 * are only logged, and no failure callback is set.
	 */
	private void getLastResult(String userId,String hisId) {
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("hid",hisId);
		KSHttp.post("/tongue/loadtonguehis.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Map<String,Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if(code == 8){
						Map<String,Object> result = (Map<String,Object>)map.get("result");
						LocalFileImpl.getInstance().saveLastResult(context,result);

						finish();
						Map<String,Object> obj = new HashMap<>();
						// MainActivity receives a map with cancleInit set to true.
						obj.put("cancleInit", true);
						openActivity(context,obj,MainActivity.class);
					}else{
						String msg = KSStringUtil.getString(map.get("msg"));
						showAlertDialog(msg);
					}
				} catch (Exception e) {
					KSLog.printException("登录获取最后一次体检结果出错",e);
				}
			}
		});
	}

	/**
	 * 第三方登录
	 */
	private void login(final SHARE_MEDIA platform) {
		KSLog.print(TAG,"第三方登录 platform:" + platform);
		if(!notNetwork()) {
			SharedPrefsSysUtil.getValue(context, "loginUid", null);
			String lPlatform = SharedPrefsSysUtil.getValue(context, "loginPlatform", null);
			String lUid = null;
			if(KSStringUtil.isNotEmpty(lUid) && KSStringUtil.isNotEmpty(lPlatform)){
				RequestParams params = new RequestParams();
				params.put("userName", lUid);
				params.put("userType", lPlatform);
				showProgressDialog(context, "正在登录中");
				requestHttp(lUid,params);
			}else{
				//获取授权
				mController.doOauthVerify(context, platform, new SocializeListeners.UMAuthListener() {
					@Override
					public void onStart(SHARE_MEDIA platform) {
						KSLog.print(TAG,"第三方登录onStart platform:" + platform);
						showProgressDialog(context, "获取授权中");
					}

					@Override
					public void onError(SocializeException e, SHARE_MEDIA platform) {
						KSLog.print(TAG,"第三方登录onError platform:" + platform);
						KSLog.printException("授权失败!", e);
						dismissProgressDialog();
					}

					@Override
					public void onComplete(Bundle value, SHARE_MEDIA platform) {
						KSLog.print(TAG,"第三方登录onComplete platform:" + platform);
						showProgressDialog(context, "正在登录中");
						final String uid = value.getString("uid");
						KSLog.print(TAG,"第三方登录onComplete platform:" + platform + "  uid:"+uid +"  value:" +value);
						// Each platform gathers its profile differently: QQ goes through
						// getUserInfo, Sina reads name and icon straight from the authorization
						// bundle, and WeChat fetches platform info for nickname and headimgurl.
						if (!TextUtils.isEmpty(uid)) {
							if (SHARE_MEDIA.QQ.equals(platform)) {
								getUserInfo(uid,platform,dialog);
							}else if(SHARE_MEDIA.SINA.equals(platform)){
								RequestParams params = new RequestParams();
								params.put("userName", uid);
								params.put("userType", platform.name());
								String nickName = KSStringUtil.getString(value.get("userName"));
								if(KSStringUtil.isEmpty(nickName)){
									// A missing nickname becomes the short app name followed by
									// KSStringUtil.getRandomNumber(8).
									nickName = getString(R.string.app_name_short)+ KSStringUtil.getRandomNumber(8);
								}
								params.put("nickName", nickName);
								params.put("photo",KSStringUtil.getString(value.get("com.sina.weibo.intent.extra.USER_ICON")));
								requestHttp(uid,params);
							}else if(SHARE_MEDIA.WEIXIN.equals(platform)){
								mController.getPlatformInfo(context,platform, new SocializeListeners.UMDataListener() {
									public void onStart() {
									}

									public void onComplete(int status, Map<String, Object> map) {
										KSLog.print(TAG,"第三方登录 微信登录status:" + status +"  map:"+map);
										if(status == 200){
											RequestParams params = new RequestParams();
											params.put("userName", uid);
											params.put("userType", platform.name());
											String nickName = KSStringUtil.getString(map.get("nickname"));
											if(KSStringUtil.isEmpty(nickName)){
												nickName = getString(R.string.app_name_short)+ KSStringUtil.getRandomNumber(8);
											}
											params.put("nickName", nickName);
											params.put("photo",KSStringUtil.getString(map.get("headimgurl")));
											requestHttp(uid,params);
										}else{
											String showText = "获取用户信息失败";
											KSToast.showErrorMessage(context,showText);
											dismissProgressDialog();
										}
									}
								});
							}
							// Stored as soon as the platform request is dispatched, before the
							// profile fetch or login completes; a non-8 login response clears both
							// values again.
							SharedPrefsSysUtil.putValue(context, "loginUid", uid);
							SharedPrefsSysUtil.putValue(context, "loginPlatform", platform.name());
						} else {
							// An empty uid means no usable authorization, so the dialog is
							// dismissed here since no login request will run.
							dismissProgressDialog();
							Toast.makeText(context, "授权失败...", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onCancel(SHARE_MEDIA platform) {
						KSLog.print(TAG,"第三方登录onCancel platform:" + platform);
						dismissProgressDialog();
					}
				});
			}
		}
	}

	/**
	 * 获取第三方平台用户信息
	 * @param uid
	 * @param platform
	 */
	private void getUserInfo(final String uid,final SHARE_MEDIA platform,LoadingDialog dialog) {
		// On status 200 the uid and platform name are always sent, but nickname and photo are
		// added only for QQ. Any other status toasts and dismisses the dialog here because
		// requestHttp, whose onFinish would close it, is never reached.
		mController.getPlatformInfo(context,platform, new SocializeListeners.UMDataListener() {
			public void onStart() {
			}

			public void onComplete(int status,  Map<String, Object> info) {
				KSLog.print(" 获取授权平台的用户信息  status:"+ status);
				KSLog.print(" platform  :"+info);
				if(status == 200){
					RequestParams params = new RequestParams();
					params.put("userName", uid);
					params.put("userType", platform.name());
					if(SHARE_MEDIA.QQ.equals(platform)){
						String nickName = KSStringUtil.getString(info.get("screen_name"));
						if(KSStringUtil.isEmpty(nickName)){
							nickName = getString(R.string.app_name_short)+ KSStringUtil.getRandomNumber(8);
						}
						params.put("nickName", nickName);
						params.put("photo",KSStringUtil.getString(info.get("profile_image_url")));
					}
					requestHttp(uid,params);
				}else{
					String showText = "获取用户信息失败";
					KSToast.showErrorMessage(context,showText);
					dismissProgressDialog();
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		KSLog.print("  onNewIntent  resultCode 111 : "+ resultCode +"requestCode: "+requestCode);
		// Platform SSO results must be handed to the matching handler so the authorization
		// listener in login() is called; other request codes get no handler and skip this.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode);
		if(ssoHandler!=null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
		try{
			KSLog.print("  onNewIntent  22222 resultCode : "+ resultCode +"requestCode: "+requestCode);
			// A 200 result carries the account map under "data"; its password is used for the
			// login request but the field is cleared, and a missing intent or extras throws into
			// the catch below and is only logged.
			if (resultCode == 200){
				Map<String, Object> user = (Map<String, Object>)data.getExtras().getSerializable("data");
				// 只记录用户名, 不记录密码
				KSLog.print("  onNewIntent  user : "+ (user != null ? user.get("userName") : null));
				if(user != null) {
					String curUserName = KSStringUtil.getString(user.get("userName"));
					String pwd = KSStringUtil.getString(user.get("userPass"));
					phoneNumber.setText(curUserName);
					passWord.setText("");

					RequestParams params = new RequestParams();
					params.put("userName", curUserName);
					params.put("userPass", pwd);
					showProgressDialog(context, "正在登录中");
					requestHttp(curUserName,params);
				}
			}
		}catch(Exception e){
			KSLog.printException(TAG+"===onActivityResult", e);
		}
	}


	/**
	 * Checks run in order and only the first failure is shown: a 7-character phone such as
	 * "1380000" reports the phone error without looking at the password.
	 */
	private boolean validForm() {
		boolean flag = false;
		String phone = KSStringUtil.getString(this.phoneNumber.getText());
		if(phone.length() < 11){
			KSToast.showErrorMessage(this,"您输入的手机号不正确");
		} else {
			String pasw = KSStringUtil.getString(this.passWord.getText());
			if(pasw.length() < 6){
				KSToast.showErrorMessage(this,"密码输入错误");
			}else{
				flag = true;
				return flag;
			}
		}
		return flag;
	}


	/**
	 * 返回处理方法.
	 */
	@Override
	public void doBack() {
		// The stored last examination result is deleted as the screen closes through back
		// navigation.
		umOnEvent("login_clickback");
		this.finish();
		LocalFileImpl.getInstance().delLastResult(context);
	}
}
