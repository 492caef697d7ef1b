/*
 * Shows a seven-day sign-in reward dialog and lets the user claim points for the current streak
 * day. show() builds the dialog once; setContentView() then colors each day icon by comparing it
 * with the stored continueLogins value. It also remembers the current day's icon in a field. The
 * confirm button calls doAddPoints(), which posts the claim to the server. On a success status it
 * updates the locally stored user, broadcasts a refresh, disables the button, grays the remembered
 * icon and closes the dialog two seconds later.
 */
package com.jalsavel.semihealth.customui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * 签到领积分
 *
 */
public class KSDialogMoneyLogin {

	/**
	 * Created lazily by the first show() and reused afterwards; dismiss() reads it, so show() must
	 * have run first.
	 */
	private AlertDialog alertDialog;
	private Context context;
	/**
	 * Points granted by this claim; sent to the server and, on success, added to the locally
	 * stored userPoint.
	 */
	private int points;
	/**
	 * Icon of the current streak day, set by setContentView so the success callback can gray it;
	 * stays null when the stored streak is outside 1 to 7.
	 */
	private ImageView imageView;
	/**
	 * Kept as a field so the asynchronous success callback can disable it after a claim.
	 */
	private Button buttonConfirm;
	
	public KSDialogMoneyLogin(Context context, int points){
		this.context = context;
		this.points = points;
	}

	public void show(){
		if(alertDialog == null){
			alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.setCancelable(true);
			// The dialog is shown before its window content is replaced, because AlertDialog
			// installs its own layout when first shown and would otherwise cover the custom view.
			alertDialog.show();
			setContentView();
		}else{
			// Later calls reuse the built views, so icons and the button keep whatever state an
			// earlier claim left them in.
			alertDialog.show();
		}
	}

	private void setContentView(){
		//得到layout对象
		LinearLayout contentView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.custom_dialog_money_login, null);
		alertDialog.getWindow().setContentView(contentView);
		ImageView imageView1 = (ImageView)contentView.findViewById(R.id.imageView1);
		ImageView imageView2 = (ImageView)contentView.findViewById(R.id.imageView2);
		ImageView imageView3 = (ImageView)contentView.findViewById(R.id.imageView3);
		ImageView imageView4 = (ImageView)contentView.findViewById(R.id.imageView4);
		ImageView imageView5 = (ImageView)contentView.findViewById(R.id.imageView5);
		ImageView imageView6 = (ImageView)contentView.findViewById(R.id.imageView6);
		ImageView imageView7 = (ImageView)contentView.findViewById(R.id.imageView7);
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
		// Captured by the click listener, so the claim grays the icon chosen from this value even
		// if the stored user changes before the tap.
		final int continueLogins = KSStringUtil.getInt(user.get("continueLogins"));
		// Each day is compared with the streak: with continueLogins 3, days 1 and 2 are gray, day
		// 3 is orange and days 4 to 7 are green; a streak of 0 makes all seven green and 9 makes
		// all gray.
		for (int i = 1; i <= 7; i++) {
			if (i > continueLogins) {
				//还未到达的天数显示绿色
				switch (i) {
				case 1:
					imageView1.setImageResource(R.drawable.login_money1_green);
					break;
				case 2:
					imageView2.setImageResource(R.drawable.login_money2_green);
					break;
				case 3:
					imageView3.setImageResource(R.drawable.login_money3_green);
					break;
				case 4:
					imageView4.setImageResource(R.drawable.login_money4_green);
					break;
				case 5:
					imageView5.setImageResource(R.drawable.login_money5_green);
					break;
				case 6:
					imageView6.setImageResource(R.drawable.login_money6_green);
					break;
				case 7:
					imageView7.setImageResource(R.drawable.login_money7_green);
					break;
				}
			} else if (i < continueLogins) {
				//已经过去的天数显示灰色
				switch (i) {
				case 1:
					imageView1.setImageResource(R.drawable.login_money1_gray);
					break;
				case 2:
					imageView2.setImageResource(R.drawable.login_money2_gray);
					break;
				case 3:
					imageView3.setImageResource(R.drawable.login_money3_gray);
					break;
				case 4:
					imageView4.setImageResource(R.drawable.login_money4_gray);
					break;
				case 5:
					imageView5.setImageResource(R.drawable.login_money5_gray);
					break;
				case 6:
					imageView6.setImageResource(R.drawable.login_money6_gray);
					break;
				case 7:
					imageView7.setImageResource(R.drawable.login_money7_gray);
					break;
				}
			} else {
				//当天显示橙色，并记住该图标
				switch (i) {
				case 1:
					imageView1.setImageResource(R.drawable.login_money1_orange);
					imageView = imageView1;
					break;
				case 2:
					imageView2.setImageResource(R.drawable.login_money2_orange);
					imageView = imageView2;
					break;
				case 3:
					imageView3.setImageResource(R.drawable.login_money3_orange);
					imageView = imageView3;
					break;
				case 4:
					imageView4.setImageResource(R.drawable.login_money4_orange);
					imageView = imageView4;
					break;
				case 5:
					imageView5.setImageResource(R.drawable.login_money5_orange);
					imageView = imageView5;
					break;
				case 6:
					imageView6.setImageResource(R.drawable.login_money6_orange);
					imageView = imageView6;
					break;
				case 7:
					imageView7.setImageResource(R.drawable.login_money7_orange);
					imageView = imageView7;
					break;
				}
			}

		}
		buttonConfirm = (Button) contentView.findViewById(R.id.buttonConfirm);
		buttonConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doAddPoints(continueLogins);
			}
		});
	}

	/**
	 * Reads the stored user again at call time and posts its userId with the points as strings;
	 * the result arrives in the handler, not as a return value.
	 */
	public void doAddPoints(final int continueLogins) {
		final Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
		RequestParams params = new RequestParams();
		params.put("userId", KSStringUtil.getString(user.get("userId")));
		params.put("points", points + "");
		KSHttp.post("/app/appuser/addPoints.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try{
					Map<String, Object> map = KSJson.toMap(response);
					int statusCode1 = KSStringUtil.getInt(map.get("statusCode"));
					// Only a response statusCode of 8 counts as success; any other value leaves
					// the dialog and the stored user unchanged.
					if(statusCode1 == 8){//更新积分
						int point = KSStringUtil.getInt(user.get("userPoint"));
						// The balance is updated locally rather than fetched again: a stored
						// userPoint of 120 with points 10 becomes 130.
						point += points;
						user.put("userPoint", point);
						user.put("continuePoints", 0);//条件积分清零
						LocalFileImpl.getInstance().saveLoginUserInfo(context, user);
						//通知我的界面更新积分
						KSUIUtil.sendBroadcast(context, "myself_refresh", null);
						//将领取积分的按钮设置成不可用
						buttonConfirm.setEnabled(false);
						//将当天的图标设置成灰色
						switch (continueLogins) {
							// Only streak values 1 to 7 touch imageView, the same cases where
							// setContentView assigned it, so other values skip the icon change.
							case 1:
								imageView.setImageResource(R.drawable.login_money1_gray);
								break;
							case 2:
								imageView.setImageResource(R.drawable.login_money2_gray);
								break;
							case 3:
								imageView.setImageResource(R.drawable.login_money3_gray);
								break;
							case 4:
								imageView.setImageResource(R.drawable.login_money4_gray);
								break;
							case 5:
								imageView.setImageResource(R.drawable.login_money5_gray);
								break;
							case 6:
								imageView.setImageResource(R.drawable.login_money6_gray);
								break;
							case 7:
								imageView.setImageResource(R.drawable.login_money7_gray);
								break;
						}
						//两秒后关闭对话框
						Handler handler = new Handler();
						// The dialog closes 2000 ms after success, so the grayed icon and disabled
						// button stay visible meanwhile.
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								KSDialogMoneyLogin.this.dismiss();
							}
						}, 2000);
					}
				}catch(Exception e){
					// Any exception while reading the response or updating state is logged here
					// and not rethrown.
					KSLog.printException("添加用户积分出错", e);
				}
			}
		});
	}

	public void dismiss(){
		// The isShowing check makes repeated calls harmless once the dialog exists.
		if(alertDialog.isShowing()){
			alertDialog.dismiss();
		}
	}
}
