/*
 * Stand-in for the Umeng social SDK's WeChat callback screen
 * (com.umeng.socialize.weixin.view.WXCallbackActivity), which the app's wxapi.WXEntryActivity extends.
 * WeChat opens it with the result of a share or sign-in; the stand-in never goes to WeChat, so
 * there is nothing to hand on and the screen closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
