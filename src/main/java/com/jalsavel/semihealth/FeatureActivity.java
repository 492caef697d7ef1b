/*
 * Shows a one-screen notice whose confirm button stores the "new_feature" flag as true and then
 * routes by saved state. With no logged-in user it opens DotryGetInfoActivity with no data. A user
 * with a saved last result clears all activities and opens MainActivity. A user without a saved
 * result opens DotryGetInfoActivity carrying the user map.
 */
package com.jalsavel.semihealth;

import android.os.Bundle;
import android.view.View;

import com.jalsavel.semihealth.activity.dotry.DotryGetInfoActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;

import java.util.Map;

public class FeatureActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feature_holiday);
		findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = "new_feature";
				SharedPrefsSysUtil.putValue(context, name, true);
				Map<String,Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
				if(user==null){
					//未登录
					openActivity(context,null,DotryGetInfoActivity.class);
				}else {
					//已登录
					Map<String,Object> result = LocalFileImpl.getInstance().getLastResult(context);
					if(result!=null){
						//已有检测记录
						KSActivityManager.getInstance().finishAll();
						openActivity(context,null, MainActivity.class);
					}else {
						openActivity(context,user,DotryGetInfoActivity.class);
					}
				}
				// finish is called on every branch, so going back never returns to this notice.
				finish();
			}
		});
	}
}
