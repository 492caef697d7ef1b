/*
 * Shows the logged-in user's circle profile: photo, nickname, gender with age, level, points and
 * signature, all read from getUser_2, under an image header on a pull scroll view. If the app data
 * holds a positive newWithme count, a badge with that number is placed on layout3, and a
 * circle_withmesuccess broadcast hides it. The three row layouts open the user's topics, relates
 * and attentions screens. Passing null data makes CircleUserTopicActivity show the logged-in
 * user's own topics.
 */
package com.jalsavel.semihealth.activity.circle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.BadgeView;
import com.jalsavel.semihealth.customui.PullScrollView;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class CircleUserinfoMyActivity extends BaseActivity {
	
	private BadgeView badgeView;
	private BroadcastReceiver receiver;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circle_userinfo_my);
        setTitle("个人信息");
        initView();
        initData();
        receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KSLog.print(TAG, "收到广播 action:"+action);
				if("circle_withmesuccess".equals(action)){
					if(badgeView!=null)badgeView.hide();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("circle_withmesuccess");
		registerReceiver(receiver, filter);
    }
    
    /**
     * The receiver is unregistered in both finish() and onDestroy(); the empty catch absorbs the
     * failure of whichever call comes second, when the receiver is already gone.
     */
    @Override
    public void finish() {
    	try{
			unregisterReceiver(receiver);
		}catch(Exception e){}
    	super.finish();
    }
    
    @Override
    protected void onDestroy() {
    	try{
			unregisterReceiver(receiver);
		}catch(Exception e){}
    	super.onDestroy();
    }
    
    private void initView(){
    	ImageView imageView = (ImageView)findViewById(R.id.imageView);
		PullScrollView scrollView = (PullScrollView)findViewById(R.id.scrollView);
		scrollView.setHeader(imageView);
		// A missing or zero count shows no badge and leaves badgeView null, which is why the
		// receiver checks for null before hiding it.
		int newWithme = KSStringUtil.getInt(getAppData("newWithme"));
		if(newWithme>0){
			View view = findViewById(R.id.layout3);
			badgeView = new BadgeView(context, view);
			badgeView.setBackgroundResource(R.drawable.badge_ifaux);
			badgeView.setBadgePosition(6);
			badgeView.setTextSize(13);
			// Shows the raw count, for example 3 new items display as "3".
			badgeView.setText(""+newWithme);
			badgeView.show();
		}
		initMyInfo();
    }
    
    private void initData(){
    	
    }
    
    private void initMyInfo(){
    	ImageView infoPhoto = (ImageView)findViewById(R.id.info_photo);
    	ImageView imageGender = (ImageView)findViewById(R.id.imageGender);
    	TextView textNickName = (TextView)findViewById(R.id.textName);
    	TextView textGender = (TextView)findViewById(R.id.textGender);
    	TextView textGrade = (TextView)findViewById(R.id.textGrade);
    	TextView textPoint = (TextView)findViewById(R.id.textPoint);
    	TextView textSign = (TextView)findViewById(R.id.textSign);
    	Map<String,Object> user = getUser_2();
    	String iconUrl = KSStringUtil.getImageUrl(user.get("photo"));
    	String nickName = KSStringUtil.getString(user.get("nickName"));
    	String gender = KSStringUtil.getString(user.get("gender"));
    	String age = KSStringUtil.getString(user.get("age"));
    	int grade = KSStringUtil.getInt(user.get("userGrade"));
    	int point = KSStringUtil.getInt(user.get("userPoint"));
    	String signature = KSStringUtil.getString(user.get("signature"));
    	ImageLoader.getInstance().displayImage(iconUrl, infoPhoto,KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
		textNickName.setText(nickName);
		// Gender "1" selects the female icon and label, and any other value, empty included, the
		// male ones. For example, age "25" appends two spaces and "25岁" to the label.
		if("1".equals(gender)){
			imageGender.setBackgroundResource(R.drawable.myself_woman);
			textGender.setText(getString(R.string.comm_girl)+"  "+age+"岁");
		}else{
			imageGender.setBackgroundResource(R.drawable.myself_man);
			textGender.setText(getString(R.string.comm_boy)+"  "+age+"岁");
		}
		textGrade.setText("lv"+grade);
		textPoint.setText(point+"积分");
		// An empty signature shows a fallback text instead of a blank line.
		if(KSStringUtil.isEmpty(signature)){
			textSign.setText("暂无签名~");
		}else{
			textSign.setText(signature);
		}
    }
    
    @Override
    public void clickHandler(View view) {
    	switch (view.getId()) {
		case R.id.layout2:
			// null data makes the topic list title itself as the user's own and load the logged-in
			// user's id.
			KSUIUtil.openActivityWithFlags(context, null, new ArrayList<String>(), CircleUserTopicActivity.class);
			break;
		case R.id.layout3:
			KSUIUtil.openActivityWithFlags(context, null, new ArrayList<String>(), CircleUserRelateActivity.class);
			break;
		case R.id.layout4:
			KSUIUtil.openActivityWithFlags(context, null, new ArrayList<String>(), CircleUserAttentionActivity.class);
			break;
		}
    }
    
}
