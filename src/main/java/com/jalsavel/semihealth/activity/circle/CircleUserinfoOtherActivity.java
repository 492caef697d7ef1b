/*
 * Shows another user's profile, read from the inherited data map, and lets the logged-in user
 * follow or unfollow them. onCreate fills the profile from that map, then doHttpLoad asks the
 * server whether the viewer already follows this user and sets attentionButton to match. After
 * that, the button's current text is the only follow state kept. clickHandler reads that text to
 * choose between doHttpAdd and doHttpCancle. Each of those rewrites the button only after the
 * server confirms, and then broadcasts "circle_attentionchange".
 */
package com.jalsavel.semihealth.activity.circle;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.PullScrollView;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class CircleUserinfoOtherActivity extends BaseActivity{
	/**
	 * Id of the user being viewed; it is sent as atUserId in all three requests and never changes
	 * after onCreate.
	 */
	private String userId;
	/**
	 * The label on this button doubles as the follow state: clickHandler compares it with
	 * comm_attention_add to decide which request to send.
	 */
	private Button attentionButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circle_userinfo_other);
		setTitle("他的信息");
		// With no data map there is no user to show, so the screen closes; the return stops
		// initView and initUserInfo from reading the null map.
		if(data == null){
			finish();
			return;
		}
		userId = KSStringUtil.getString(data.get("userId"));
		initView();
		initData();
	}
	
	private void initView(){
		ImageView imageView = (ImageView) findViewById(R.id.imageView);
		PullScrollView scrollView = (PullScrollView) findViewById(R.id.scrollView);
		// The profile image is handed to the scroll view as its header, so the pull effect acts on
		// that image.
		scrollView.setHeader(imageView);
		this.initUserInfo();
		// Only looked up here; its text and colour are set later, when doHttpLoad gets its reply.
		attentionButton = (Button) findViewById(R.id.buttonConfirm);
	}
	
	private void initUserInfo(){
		TextView textView1 = (TextView) findViewById(R.id.textView1);
		TextView textView2 = (TextView) findViewById(R.id.textView2);
		TextView textView3 = (TextView) findViewById(R.id.textView3);
		TextView textView4 = (TextView) findViewById(R.id.textView4);
		
		ImageView photoView = (ImageView) findViewById(R.id.info_photo);
		ImageView genderView_bg = (ImageView) findViewById(R.id.imageGender);
		TextView nickNameView = (TextView) findViewById(R.id.textName);
		TextView genderView = (TextView) findViewById(R.id.textGender);
		TextView gradeView = (TextView) findViewById(R.id.textGrade);
		TextView pointView = (TextView) findViewById(R.id.textPoint);
		TextView signView = (TextView) findViewById(R.id.textSign);

        // Profile fields come from the same map that supplied userId, so this screen shows what
        // the opener passed and does not fetch it from the server.
        Map<String, Object> userMap = data;
        String iconurl = KSStringUtil.getImageUrl(userMap.get("photo"));
        String nickName = KSStringUtil.getString(userMap.get("nickName"));
        String gender = KSStringUtil.getString(userMap.get("gender"));
        String age = KSStringUtil.getString(userMap.get("age"));
        int userGrade = KSStringUtil.getInt(userMap.get("userGrade"));
        int userPoint = KSStringUtil.getInt(userMap.get("userPoint"));
        String signature = KSStringUtil.getString(userMap.get("signature"));

        ImageLoader.getInstance().displayImage(iconurl, photoView, 
        		KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
        nickNameView.setText(nickName);
        // Gender "1" selects the female wording and icon; any other value, including a missing
        // one, falls to the male branch. The title set in onCreate is overwritten either way.
        if("1".equals(gender)){
        	this.setTitle("她的信息");
        	textView1.setText("她的文章");
    		textView2.setText("她发表的文章");
    		textView3.setText("她的关注");
    		textView4.setText("她关注的人、关注她的人");
        	genderView_bg.setBackgroundResource(R.drawable.myself_woman);
        	genderView.setText(getString(R.string.comm_girl)+"  "+age+"岁");
        }else{
        	this.setTitle("他的信息");
        	textView1.setText("他的文章");
    		textView2.setText("他发表的文章");
    		textView3.setText("他的关注");
    		textView4.setText("他关注的人、关注他的人");
        	genderView_bg.setBackgroundResource(R.drawable.myself_man);
        	genderView.setText(getString(R.string.comm_boy)+"  "+age+"岁");
        }
        // For example, userGrade 3 and userPoint 120 display as "lv3" and "120积分".
        gradeView.setText("lv"+userGrade);
        pointView.setText(userPoint+"积分");
        if(KSStringUtil.isEmpty(signature)){
        	signView.setText("小伙伴太懒，没有签名哦~");
        }else{
        	signView.setText(signature);
        }
	}
	
	private void initData(){
		doHttpLoad();
	}
	
	//查询用户关注信息
	private void doHttpLoad(){
		// The request pairs the logged-in user (userId) with the viewed user (atUserId), so the
		// answer is about this one follow relation.
		String url = "/tongue/loadAttention.htm";
		RequestParams params = new RequestParams();
		String loginUserId = LocalFileImpl.getInstance().getLoginUserId(context);
		params.put("userId", loginUserId);
		params.put("atUserId", userId);
		KSHttp.post(url, params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
		 		super.onSuccess(statusCode, headers, response);
		 		try {
		 			KSLog.print("叮咛圈==他人关注信息 object:"+response);
		 			Map<String,Object> resultMap = KSJson.toMap(response);
		 			int responseCode = KSStringUtil.getInt(resultMap.get("statusCode"));
		 			// Statuscode 8 is the success value in every handler here; on any other code
		 			// the button keeps whatever text it already had.
		 			if (responseCode == 8) {
						Map<String,Object> attentionMap = (Map<String,Object>)resultMap.get("result");
						if(attentionMap != null){
							int atStatus = KSStringUtil.getInt(attentionMap.get("atStatus"));
							// AtStatus 1 means already followed, so the red cancel label is shown;
							// any other value, or a missing result map, shows the add label.
							if(atStatus == 1){//已添加关注
								attentionButton.setText(R.string.comm_attention_cancle);
								attentionButton.setBackgroundResource(R.drawable.sel_button_confirm_red);
							}else{
								attentionButton.setText(R.string.comm_attention_add);
								attentionButton.setBackgroundResource(R.drawable.sel_button_confirm);
							}
						}else{
							attentionButton.setText(R.string.comm_attention_add);
							attentionButton.setBackgroundResource(R.drawable.sel_button_confirm);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
//添加关注信息
	private void doHttpAdd(){
		// Same parameters as doHttpLoad. On success it flips the button to the cancel state and
		// broadcasts "circle_attentionchange" with no extras.
		String url = "/tongue/addAttention.htm";
		RequestParams params = new RequestParams();
		String loginUserId = LocalFileImpl.getInstance().getLoginUserId(context);
		params.put("userId", loginUserId);
		params.put("atUserId", userId);
		KSHttp.post(url, params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
		 		super.onSuccess(statusCode, headers, response);
		 		try {
		 			KSLog.print("叮咛圈==添加关注 object:"+response);
		 			Map<String,Object> resultMap = KSJson.toMap(response);
		 			int responseCode = KSStringUtil.getInt(resultMap.get("statusCode"));
		 			if (responseCode == 8) {
						KSToast.showToast(context, "添加关注成功！");
						// The label changes only after the server confirms, so a failed request
						// leaves the next click sending another add.
						attentionButton.setText(R.string.comm_attention_cancle);
						attentionButton.setBackgroundResource(R.drawable.sel_button_confirm_red);
						KSUIUtil.sendBroadcast(context, "circle_attentionchange", null);
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	private void doHttpCancle(){
		// Mirror of doHttpAdd: on success it restores the add label and sends the same broadcast.
		String url = "/tongue/cancleAttention.htm";
		RequestParams params = new RequestParams();
		String loginUserId = LocalFileImpl.getInstance().getLoginUserId(context);
		params.put("userId", loginUserId);
		params.put("atUserId", userId);
		KSHttp.post(url, params, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
		 		super.onSuccess(statusCode, headers, response);
		 		try {
		 			KSLog.print("叮咛圈==取消关注 object:"+response);
		 			Map<String,Object> resultMap = KSJson.toMap(response);
		 			int responseCode = KSStringUtil.getInt(resultMap.get("statusCode"));
		 			if (responseCode == 8) {
						KSToast.showToast(context, "取消关注成功！");
						attentionButton.setText(R.string.comm_attention_add);
						attentionButton.setBackgroundResource(R.drawable.sel_button_confirm);
						KSUIUtil.sendBroadcast(context, "circle_attentionchange", null);
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	@Override
	public void clickHandler(View view){
		switch (view.getId()) {
		// Both list screens receive this screen's whole data map, so they see the same userId.
		case R.id.layout2://TA的文章
			KSUIUtil.openActivityWithFlags(context, this.data, new ArrayList(), CircleUserTopicActivity.class);
			break;
		case R.id.layout3://TA的关注
			KSUIUtil.openActivityWithFlags(context, this.data, new ArrayList(), CircleUserAttentionActivity.class);
			break;
		case R.id.buttonConfirm:
			String title = KSStringUtil.getString(attentionButton.getText());
			// Only the exact add label sends a follow request; any other text sends a cancel,
			// including whatever the button shows before doHttpLoad answers.
			if(getString(R.string.comm_attention_add).equals(title)){
				this.doHttpAdd();
			}else{
				this.doHttpCancle();
			}
			break;
		default:
			break;
		}
	}
	
}
