/*
 * Builds the personal-center screen: a header with the logged-in user's photo, nickname, level,
 * gender, age and remaining points, followed by groups of setting rows created through KSUIUtil
 * and appended to the parent layout. All rows share one click listener that switches on the
 * clicked view's tag, read as a string resource id, to open the matching screen. Each initView
 * starts a feedback conversation sync. Its callback compares the count of developer replies with a
 * stored viewed count and shows a badge on the feedback row. The market row carries a points badge
 * until it is first tapped; that tap saves a flag in shared preferences and calls doAddPoints.
 */
package com.jalsavel.semihealth.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.KSApplication;
import com.jalsavel.semihealth.KSWebActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.other.DotryRobotActivity;
import com.jalsavel.semihealth.activity.my.MyFeedBackActivity;
import com.jalsavel.semihealth.activity.my.MyFeedBackListActivity;
import com.jalsavel.semihealth.activity.my.MyHealthHistoryActivity;
import com.jalsavel.semihealth.activity.my.MyInfoActivity;
import com.jalsavel.semihealth.activity.my.MyRecommendActivity;
import com.jalsavel.semihealth.activity.my.MySetActivity;
import com.jalsavel.semihealth.activity.my.MyWeixinActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskQuestionListActivity;
import com.jalsavel.semihealth.customui.BadgeView;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//个人中心
public class MainMyselfFragment extends BaseFragment {
	
	/**
	 * Created once by addListener and reused for every row.
	 */
	private View.OnClickListener listener;

	private LinearLayout parent;
	
	public MainMyselfFragment() {
		super();
		resId = R.layout.fragment_main_myself;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(getString(R.string.tab_myself));
		
		initView();
	}
	
	private View.OnClickListener addListener() {
		if(listener == null){
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag is read as an int resource id; a tag matching no case falls to
					// default and the click does nothing.
					int resId = KSStringUtil.getInt(v.getTag());
					switch (resId) {
					case R.string.myself_info:
						umOnEvent("myself_clickinfo");
						KSUIUtil.openActivityForResult(getActivity(), null, MyInfoActivity.class);
						break;
					case R.string.myself_healthyBb:
						umOnEvent("myself_clickstore");
						KSUIUtil.openActivity(getActivity(), null, MyHealthHistoryActivity.class);
						break;
					case R.string.myself_online:
						KSUIUtil.openActivity(getActivity(), null, DotryRobotActivity.class);
						break;
					case R.string.myself_myask:
						KSUIUtil.openActivity(getActivity(), null, OnlineAskQuestionListActivity.class);
						break;
					case R.string.myself_setting:
						umOnEvent("myself_clickset");
						KSUIUtil.openActivity(getActivity(), null, MySetActivity.class);
						break;
					case R.string.myself_feedback:
						umOnEvent("set_feedback");
						// The badge text tells the two badge states apart. The gift text, set by
						// sync when no feedback exists yet, opens the compose screen. A count
						// badge or no visible badge opens the feedback list.
						if(badgeAdvice != null && badgeAdvice.getVisibility() == View.VISIBLE){
							//当存在badge的情况，才显示新消息
							if(getString(R.string.comm_gift).equals(badgeAdvice.getText().toString())){
								KSUIUtil.openActivity(getActivity(), null, MyFeedBackActivity.class);
							}else{
								KSUIUtil.openActivity(getActivity(), null, MyFeedBackListActivity.class);
							}
						}else{
							KSUIUtil.openActivity(getActivity(), null, MyFeedBackListActivity.class);
						}
						break;
					case R.string.myself_market:
						// Targets the store page for this app's own package. If no app handles the
						// URI, the exception is only logged and the reward block below still runs.
						Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							KSLog.print("market not found");
						}
						
						// badgeMarket is non-null only if market_grade was false when initView
						// ran. Nulling it and saving the flag means the 500 points are granted at
						// most once here, and later initView calls create no badge.
						if(badgeMarket != null) {
							badgeMarket.hide();
							badgeMarket = null;
							
							SharedPrefsSysUtil.putValue(getActivity(), "market_grade", true);
							
							//评分得500积分
							KSApplication application = (KSApplication) getActivity().getApplication();
							application.doAddPoints(getActivity(), 500, "");
						}
						break;
					case R.string.myself_recommend:
						umOnEvent("v2_my_recommend");
						KSUIUtil.openActivity(getActivity(), null, MyRecommendActivity.class);
						break;
					case R.string.myself_weixin:
						KSUIUtil.openActivity(getActivity(), null, MyWeixinActivity.class);
						break;
					case R.string.myself_weibo:
						Map<String, Object> obj = new HashMap<String, Object>();
						obj.put("title", "关注微博");
						obj.put("url", "http://weibo.com/healthapp?sudaref=www.healthapp.example");
						KSUIUtil.openActivity(getActivity(), obj, KSWebActivity.class);
						break;
					default:
						break;
					}
				}
			};
		}
		return listener;
	}
	
	private Conversation defaultConversation;
	private FeedbackAgent feedbackAgent;
	private BadgeView badgeAdvice;
	private BadgeView badgeMarket;
	
	public void initView() {
		
		feedbackAgent = new FeedbackAgent(getActivity());
		defaultConversation = feedbackAgent.getDefaultConversation();
		sync();	// 每次进入都检查新消息
		
		View view = getView();
		

		parent = (LinearLayout) view.findViewById(R.id.parent);
		view.findViewById(R.id.barItemLeft).setVisibility(View.GONE);
		
		//个人信息
		setInfoData();
		LinearLayout mySelf_info = (LinearLayout)getView().findViewById(R.id.mySelf_info);
		mySelf_info.setTag(R.string.myself_info);
		mySelf_info.setOnClickListener(addListener());
		
		//添加第几个设置组
		LinearLayout layView = KSUIUtil.newSettingBgView(getActivity());
		Map<String,Object> params=new HashMap<String,Object>();
		params.put("imgId", R.drawable.myself_healthydb);
		params.put("valueId", R.string.myself_healthyBb);
		LinearLayout lay = KSUIUtil.addSettingLineView(getActivity(),layView,params);
		lay.setOnClickListener(addListener());
		parent.addView(layView);
		
		//添加第几个设置组
		layView = KSUIUtil.newSettingBgView(getActivity());
		//意见反馈
		params=new HashMap<String,Object>();
		params.put("imgId", R.drawable.myself_feedback);
		params.put("valueId", R.string.myself_feedback);
		LinearLayout myself_feedback = KSUIUtil.addSettingLineView(getActivity(),layView,params,false);
		myself_feedback.setOnClickListener(addListener());
		
		//意见badge
		badgeAdvice = new BadgeView(getActivity(), myself_feedback);
		badgeAdvice.setBadgeMargin(KSUIUtil.dip2px(getActivity(), 10));
		badgeAdvice.setBadgePosition(6); // 设置badge显示位置
		badgeAdvice.setTextSize(13);
		
		//关注微博
		params=new HashMap<String,Object>();
		params.put("imgId", R.drawable.myself_weibo);
		params.put("valueId", R.string.myself_weibo);
		lay = KSUIUtil.addSettingLineView(getActivity(),layView,params,false);
		lay.setOnClickListener(addListener());
		//关注微信
		params=new HashMap<String,Object>();
		params.put("imgId", R.drawable.myself_weixin);
		params.put("valueId", R.string.myself_weixin);
		lay = KSUIUtil.addSettingLineView(getActivity(),layView,params,false);
		lay.setOnClickListener(addListener());
		//来市场打分  500积分
		params=new HashMap<String,Object>();
		params.put("imgId", R.drawable.myself_market);
		params.put("valueId", R.string.myself_market);
		LinearLayout layMarket = KSUIUtil.addSettingLineView(getActivity(),layView,params,false);
		layMarket.setOnClickListener(addListener());
		// The preference defaults to false, so a user who has never tapped the market row sees the
		// badge.
		if(!SharedPrefsSysUtil.getValue(getActivity(), "market_grade", false)){
			badgeMarket = new BadgeView(getActivity(), layMarket);
			badgeMarket.setBadgeMargin(KSUIUtil.dip2px(getActivity(), 10));
			badgeMarket.setBadgePosition(6); // 设置badge显示位置
			badgeMarket.setTextSize(13);
			badgeMarket.setText("500积分");
			badgeMarket.show();
		}
		
		//推荐给朋友
		params=new HashMap<String,Object>();
		params.put("imgId", R.drawable.myself_recommend);
		params.put("valueId", R.string.myself_recommend);
		lay = KSUIUtil.addSettingLineView(getActivity(),layView,params);
		lay.setOnClickListener(addListener());
		//在线咨询
		params=new HashMap<String,Object>();
		params.put("imgId", R.drawable.myself_online);
		params.put("valueId", R.string.myself_online);
		lay = KSUIUtil.addSettingLineView(getActivity(),layView,params,true);
		lay.setOnClickListener(addListener());
		parent.addView(layView);
		
		
		//添加第几个设置组
		layView = KSUIUtil.newSettingBgView(getActivity());
		//设置
		params=new HashMap<String,Object>();
		params.put("imgId", R.drawable.myself_setting);
		params.put("valueId", R.string.myself_setting);
		lay = KSUIUtil.addSettingLineView(getActivity(),layView,params,true);
		lay.setOnClickListener(addListener());
		
		parent.addView(layView);
		
		
	}
	
	public void setInfoData(){
		
		ImageView infoPhoto = (ImageView)getView().findViewById(R.id.info_photo);
		TextView infoNickName = (TextView)getView().findViewById(R.id.info_nickName);
		TextView textGrade = (TextView)getView().findViewById(R.id.textGrade);
		ImageView infoGender = (ImageView)getView().findViewById(R.id.info_gender);
		TextView infoType = (TextView)getView().findViewById(R.id.info_type);
		TextView textPoint = (TextView)getView().findViewById(R.id.textPoint);
		
		//获取登录用户信息
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(getActivity());
		// A missing user record falls back to an empty map, so every field below takes whatever
		// default KSStringUtil returns for null.
		if(user == null) {
			user = new HashMap<String, Object>();
		}
		
		String iconUrl = KSStringUtil.getImageUrl(user.get("photo"));
		String nickName = KSStringUtil.getString(user.get("nickName"));
		int grade = KSStringUtil.getInt(user.get("userGrade"));
		String gender = KSStringUtil.getString(user.get("gender"));
		String genderStr = getString(R.string.comm_boy);//性别
		String age = KSStringUtil.getString(user.get("age"));//年龄
		int pointTotal = KSStringUtil.getInt(user.get("userPoint"));//总积分
		int pointUsed =  KSStringUtil.getInt(user.get("userPointUsed"));//已用积分
		
		//显示图片
		ImageLoader.getInstance().displayImage(iconUrl,infoPhoto,KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc),new UserImageLoadingListener());		
		infoNickName.setText(nickName);
		textGrade.setText("lv" + grade);
		
		//处理性别
		if("1".equals(gender)) {
			infoGender.setBackgroundResource(R.drawable.myself_woman);
			genderStr = getString(R.string.comm_girl);
		} else {
			infoGender.setBackgroundResource(R.drawable.myself_man);
		}
		
		//处理年龄
		if(KSStringUtil.isNotEmpty(age)) {
			age += "岁";
		}
		
		infoType.setText(genderStr + "  " + age);
		// Shows spendable points as total minus used, for example 1200 total and 300 used give
		// "900积分".
		textPoint.setText((pointTotal - pointUsed) + "积分");
	}
	
	/**
	 * Starts an asynchronous sync of the default conversation; all badge work happens in
	 * onSendUserReply, and onReceiveDevReply does nothing.
	 */
	void sync() {
		Conversation.SyncListener syncListener = new Conversation.SyncListener() {
			
			@Override
			public void onSendUserReply(List<Reply> arg0) {
				// Counts over the full reply list of the conversation, not the arg0 list passed to
				// the callback.
				List<Reply> list = defaultConversation.getReplyList();
				int total = list.size();
				int dev = 0, has = 0, news = 0;
				
				//统计客服回复数
				for (Reply replay : list) {
					if(replay instanceof DevReply){
						dev++;
					}
				}
				// Stops if the fragment is detached, since reading preferences needs the activity.
				if(getActivity() == null) {
					return;
				}
				has = SharedPrefsSysUtil.getValue(getActivity(), "feedback_hasview", 0);
				// Unread replies are developer replies minus the stored viewed count, for example
				// 5 developer replies with 3 viewed give 2, and the badge shows "2".
				news = dev - has;
				
				KSLog.print("意见反馈total:" + total + "  dev:" + dev + "  has:" + has + "  new:" + news);
				
				//反馈有新消息 更新badge
				if(total == 0|| news > 0) {
					if(total == 0){//第一次 没发过反馈 送礼物
						badgeAdvice.setText(R.string.comm_gift);
					} else if(news > 0){//有新消息
						badgeAdvice.setText((news > 0 ? ("" + news) : ""));
					}
					
					badgeAdvice.show();
				}
			}
			
			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {
				
			}
		};
		//开始检查更新
		defaultConversation.sync(syncListener);
		
	}

	public void feedbackSuccess() {
		
	}
	
}
