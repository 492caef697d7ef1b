/*
 * Bottom dialog with two actions, exit and log out; both close every activity through
 * KSActivityManager. Exit records an analytics event and clears app data through the hosting
 * BaseActivity. Log out deletes the stored login data, blanks the saved uid and platform, and
 * opens the login screen.
 */
package com.jalsavel.semihealth.customui;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.umeng.analytics.MobclickAgent;

public class KSExitDailog extends Dialog{
	private View exitView ;
	private View cancelView;
	private Context context;

	public KSExitDailog(Context context) {
		super(context,R.style.exitDialog);
		setContentView(R.layout.semihealth_exit);
		// initView runs before context is assigned, which works because the listener reads context
		// only when a click happens.
		initView();
		this.context =  context;
	}
	
	private void initView() {
		exitView = findViewById(R.id.exitView);
		cancelView = findViewById(R.id.cancelView);
		
		View.OnClickListener cl = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both buttons first dismiss the dialog and finish all activities, and only then
				// take their own branch.
				dismiss();
				KSActivityManager.getInstance().finishAll();
				if(v.equals(exitView)){  //退出应用
					MobclickAgent.onEvent(context, "set_exit");
					KSLog.print("", "退出系统 ");
					// Exit needs the context passed to the constructor to be a BaseActivity, or
					// this cast fails.
					BaseActivity activity = (BaseActivity)context;
					activity.clearAppData();
				}else if(v.equals(cancelView)){//注销系统
					MobclickAgent.onEvent(context, "set_logout");
					KSLog.print("", "注销系统 ");
					LocalFileImpl.getInstance().delLoginUserInfo(context);
					LocalFileImpl.getInstance().delLastResult(context);
					SharedPrefsSysUtil.putValue(context, "loginUid", "");
					SharedPrefsSysUtil.putValue(context, "loginPlatform", "");
					KSUIUtil.openActivity(context, null, LoginLoginActivity.class);
				}
				
			}
		};
		
		exitView.setOnClickListener(cl);
		cancelView.setOnClickListener(cl);
		
	}
	
	public void clickHandler(View view) {
	}
	
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch release that reaches the dialog itself closes it and reports the event as not
		// handled.
		if(event.getAction()==MotionEvent.ACTION_UP) {
			try {
				dismiss();
				return false;
			} catch (Exception ex) {
				KSLog.printException("退出系统", ex);
			}
		}
		return super.onTouchEvent(event);
	}


}
