/*
 * Shows the signed-in user's health record as a calendar plus a list of one day's tongue test
 * records. Opening the activity calls requestData for today. That request fetches the dates to
 * mark on the calendar, then calls queryTonguehisData for the same day however the reply parsed.
 * queryTonguehisData fetches the day's records and hands them to setData, which either builds one
 * row per record or shows an empty-state image. Tapping a row calls the Map overload of
 * queryTonguehisData, which loads that record and opens the result screen. The markDates list and
 * curDate are shared by these steps, and a statusCode of 8 in a reply is treated as success.
 */
package com.jalsavel.semihealth.activity.my;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.DotryResultActivity;
import com.jalsavel.semihealth.activity.plan.PlanPlanListActivity;
import com.jalsavel.semihealth.customui.CalendarView;
import com.jalsavel.semihealth.customui.LoadingDialog;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/***
 * 健康档案
 */
public class MyHealthDBActivity extends BaseActivity {
	private CalendarView calendarView;// 日历控件
	/**
	 * Each entry is a map handed to the calendar for marking; initView seeds it with today under
	 * "addDay", and the request callbacks clear and refill it.
	 */
	private List<Map<String, Object>> markDates;// 用户时间日期标注的List
	private View healthLay;
	private View healthBtn;
	private ImageView healthImg;
	private LinearLayout parent;
	/**
	 * Day string last passed to queryTonguehisData; the plan list button sends it on, so it
	 * follows the most recently shown day.
	 */
	private String curDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		umOnEvent("store_open");
		setContentView(R.layout.activity_my_healthdb);
		setTitle(this.getString(R.string.myself_healthyBb));
		setItemRight(R.drawable.abc_anlyse);
		initView();
		// Starts the load chain for today: calendar marks first, then that day's records.
		requestData(new Date());
	}

	
	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
		case R.id.barItemRight:
			umOnEvent("store_clickreport");//健康档案分析
			openActivity(context,data,MyHealthAnalyseActivity.class);
			break;
		default:
			super.actionBarClick(v);
			break;
		}
	}

	@Override
	public void clickHandler(View v) {
		switch (v.getId()) {
		case R.id.textPlan://方案列表
			Map<String, Object> obj = new HashMap<String, Object>();
			obj.put("content", curDate);
			// The plan list gets the currently shown day under "content".
			openActivity(context,obj,PlanPlanListActivity.class, R.anim.push_up_in, R.anim.hold);
			break;
		case R.id.healthBtn:
			umOnEvent("store_clicktest");//立即检测
			// The profile fields are copied into app data before the test screen opens, so that
			// screen can read them from there.
			Map<String,Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);//取出个人基本信息
			putAppData("gender", user.get("gender"));//性别
			putAppData("birthday", user.get("birthday"));//生日
			putAppData("height", user.get("height"));//身高
			putAppData("weight", user.get("weight"));//体重
			openActivity(context,null,DotryAnalyseActivity.class);//跳转
			break;
		default:
			break;
		}
	}

	/***
	 * 初始化控件
	 */
	private void initView() {
		calendarView = (CalendarView) findViewById(R.id.calendar);// 日历控件
		// Today is marked before any server reply, so the calendar is not empty while loading.
		markDates = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("addDay", new Date());
		markDates.add(map);
		calendarView.setMarkDates(markDates);
		calendarView.setOnCalendarViewListener(new CalendarView.OnCalendarViewListener() {
			@Override
			public void onCalendarItemClick(CalendarView view,Date clickDate) {
				umOnEvent("store_clickcalendar");//点击日历
				SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
				if (clickDate != null){// 把点击的日期 提示出来
					KSToast.showToast(MyHealthDBActivity.this,	format.format(clickDate));
				}
				// A null date means no single day was picked. MONTH and YEAR are compared: if
				// the calendar start month is the current month, today is requested,
				// otherwise the calendar start date.
				if (clickDate == null) {	
					Calendar c = calendarView.getCalStartDate();
					Calendar nc = Calendar.getInstance();
					if(c != null && c.get(Calendar.MONTH) == nc.get(Calendar.MONTH) && c.get(Calendar.YEAR) == nc.get(Calendar.YEAR)){
						requestData(nc.getTime());
					}else{
						requestData(c.getTime());
					}
				}else{
					// A specific day only reloads that day's records; the calendar marks stay as
					// they are.
					queryTonguehisData(clickDate);
				}
				
			}
		});
		healthLay = findViewById(R.id.healthLay);
		healthBtn = findViewById(R.id.healthBtn);
		healthImg = (ImageView) findViewById(R.id.healthImg);
		parent = (LinearLayout) findViewById(R.id.parent);
		// With no network at start, the empty-state image shows the offline picture; a later
		// setData call replaces it.
		if(!KSUIUtil.isNetworkConnected(this)){
			healthImg.setBackgroundResource(R.drawable.health_notnet);
		}
	}

	/***
	 * http请求数据
	 * @param date 
	 */
	private void requestData(final Date date) {
		// Returns silently when offline or when no user is signed in, so neither the calendar nor
		// the list is refreshed.
		if(notNetwork())return;
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);//取出个人基本信息
		if (user == null) return;
		RequestParams params = new RequestParams();
		params.put("userId", KSStringUtil.getString(user.get("userId")));
		params.put("beginDate", KSStringUtil.getDatyStr(date));
		if(data != null)params.put("examType",KSStringUtil.getString(data.get("examType")));
		
		final LoadingDialog dialog = showProgressDialog(context,getString(R.string.comm_loading));
		// The test button is hidden while loading; setData shows it again only when today has no
		// records.
		healthBtn.setVisibility(View.GONE);
		KSHttp.post("/tongue/tonguecalendar.htm", params, new JsonHttpResponseHandler() {
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(int status, Header[] headers, JSONObject json) {
					try {
						// Clearing first means an error code or a non-list result leaves the
						// calendar with no marks.
						markDates.clear();
						Map<String,Object> map = KSJson.toMap(json);
						int code = KSStringUtil.getInt(map.get("statusCode"));
						if(code == 8){
							Object obj = map.get("result");
							if(obj instanceof java.util.ArrayList<?>){
								List<Map<String,Object>> list = (ArrayList<Map<String,Object>>)obj;
								markDates.addAll(list);
							}
							KSLog.print(" myhealthdb result: "+obj);
						}else{
							KSToast.showErrorMessage(context, code);
						}
					} catch (Exception e) {
						KSToast.showErrorMessage(context, getString(R.string.comm_failure));
						KSLog.printException(TAG, e);
					}finally{
						// Runs on success, on an error code and on a parsing exception, so in each
						// of these cases the day's records are requested after the marks are set.
						calendarView.setMarkDates(markDates);
						queryTonguehisData(date);
					}
				}
				
				@Override
				public void onFailure(int status, Header[] headers, Throwable e, JSONObject errorResponse) {
					super.onFailure(status, headers, e, errorResponse);
					KSToast.showErrorMessage(context, getString(R.string.comm_failure));
					KSLog.printException(TAG, e);
				}
				@Override
				public void onFailure(int status, Header[] headers, String errorResponse, Throwable e) {
					super.onFailure(status, headers, errorResponse, e);
					KSToast.showErrorMessage(context, getString(R.string.comm_failure));
					KSLog.printException(TAG, e);
				}
				@Override
				public void onFinish() {
					// Dismissed here so the dialog closes after both success and failure.
					dialog.dismiss();
					super.onFinish();
				}
			});
	}
	
	/***
	 *http 查询历史数据
	 * @param date
	 */
	private void queryTonguehisData(final Date date) {
		// curDate is set before the network and null checks, so it changes even when no request is
		// sent.
		curDate = KSStringUtil.getDatyStr(date);
		if(notNetwork()) return;
		if(date == null) return;
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);//取出个人基本信息
		if (user == null) return;
		RequestParams params = new RequestParams();//传递参数
		params.put("userId", KSStringUtil.getString(user.get("userId")));
		params.put("beginDate", curDate);
		// Records come newest first by add time.
		params.put("orderName", "addTime");
		params.put("orderDesc", "desc");
		if(data != null)params.put("examType",KSStringUtil.getString(data.get("examType")));
		KSHttp.post("/tongue/querytonguehis.htm", params,new JsonHttpResponseHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int status, Header[] headers, JSONObject json) {
				List<Map<String,Object>> list = null;
				try {
					markDates.clear();
					Map<String, Object> map = KSJson.toMap(json);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if(code == 8){
						Object obj = map.get("result");
						Map<String,Object> maps = null;
						// The records sit in result.curPageDatas; any other shape leaves list
						// null, which setData shows as empty.
						if(obj instanceof java.util.Map<?,?>){
							maps = (Map<String,Object>) obj;
							obj = maps.get("curPageDatas");
							if(obj instanceof java.util.ArrayList<?>){
								list = (ArrayList<Map<String,Object>>)obj;
							}
						}
					}else{
						KSToast.showErrorMessage(context, code);
					}
				} catch (Exception e) {
					KSToast.showErrorMessage(context,getString(R.string.comm_failure));
					KSLog.printException(TAG,e);
				}finally{
					// Called on every onSuccess outcome, so an error code or a malformed reply
					// shows the empty state for that day.
					setData(list,date);
				}
			}

			@Override
			public void onFailure(int status, Header[] headers, Throwable e, JSONObject errorResponse) {
				super.onFailure(status, headers, e, errorResponse);
				KSToast.showErrorMessage(context,getString(R.string.comm_failure));
				KSLog.printException(TAG,e);
				// A failed request also falls back to the empty state for the day.
				setData(null,date);
			}

			@Override
			public void onFailure(int status, Header[] headers, String errorResponse, Throwable e) {
				super.onFailure(status, headers, errorResponse, e);
				KSToast.showErrorMessage(context,getString(R.string.comm_failure));
				KSLog.printException(TAG,e);
				setData(null,date);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	/***
	 * 处理返回的数据
	 * @param list
	 * @param date 
	 */
	private void setData(List<Map<String, Object>> list,Date date) {
		// A null or empty list hides the rows and shows an image chosen by getThatDayTime; the
		// test button appears only when that image is the one for today, so only an empty today
		// offers a new test.
		if(list == null || list.size()  < 1){//列表为空
			KSLog.print(TAG,"setData is null");
			parent.setVisibility(View.GONE);
			healthLay.setVisibility(View.VISIBLE);
			int imgId = getThatDayTime(date);
			healthImg.setBackgroundResource(imgId);
			if(imgId == R.drawable.health_today){//显示立即检测按钮
				healthBtn.setVisibility(View.VISIBLE);
			}else{//否则不显示立即检测按钮
				healthBtn.setVisibility(View.GONE);
			}
			return;
		}
		KSLog.print(TAG,"setData size is "+list.size());
		healthLay.setVisibility(View.GONE);
		healthBtn.setVisibility(View.GONE);
		parent.setVisibility(View.VISIBLE);
		// Old rows are removed so that repeated loads do not stack.
		if(parent.getChildCount() > 0)parent.removeAllViews();
		int index = 0;
		for(Map<String, Object> map : list){
			View layView = LayoutInflater.from(context).inflate(R.layout.my_health_item,null);
			// Rows alternate backgrounds: even indexes white, odd ones myself_dbbg3.
			if(index % 2 == 0){//设置背景色
				layView.setBackgroundResource(R.color.white);
			}else{
				layView.setBackgroundResource(R.color.myself_dbbg3);
			}
			layView.setOnClickListener(new View.OnClickListener() {
				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					KSLog.print(" 检测点击 : "+v.getTag());
					// The tag holds the record map set below, so the click loads that record's
					// detail by its hid.
					Map<String, Object> map = (Map<String, Object>) v.getTag();
					queryTonguehisData(map);//查询
				}
			});
			layView.setTag(map);
				
				TextView name = (TextView) layView.findViewById(R.id.healthdbName);
				setHelathType(layView,name,map);
				
				TextView times = (TextView) layView.findViewById(R.id.healthdbTimes);
				// Keeps the text from index 11 on, e.g. the time part when addTime holds a date, a
				// space and a time; a value shorter than 11 characters makes substring throw.
				String time = KSStringUtil.getString(map.get("addTime")).substring(11);
				times.setText(time);
				
				TextView nick = (TextView) layView.findViewById(R.id.healthdbNick);
				nick.setText(KSStringUtil.getString(map.get("viewResult")));
				
			parent.addView(layView);
			index++;
		}
	}
	
	/***
	 *http 查询历史数据 详情
	 * @param date
	 */
	private void queryTonguehisData(Map<String, Object> date) {
		if(notNetwork())return;
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);//取出个人基本信息
		if(user == null)return ;
		RequestParams params = new RequestParams();
		params.put("userId", KSStringUtil.getString(user.get("userId")));
		// The record is identified by its hid together with the user.
		params.put("hid", KSStringUtil.getString(date.get("hid")));
		final LoadingDialog dialog = showProgressDialog(context,getString(R.string.comm_loading));
		umOnEvent("store_clickresult");//点击中的某一个
		KSHttp.post("/tongue/loadtonguehis.htm", params,new JsonHttpResponseHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(int status, Header[] headers, JSONObject json) {
				Map<String,Object> maps = null;
				try {
					Map<String, Object> map = KSJson.toMap(json);
					KSLog.print(" myhealthdb 111 map:"+map);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if(code == 8){
						Object obj = map.get("result");
						if(obj instanceof java.util.Map<?,?>){
							maps = (Map<String,Object>) obj;
						}
						KSLog.print(" TONGUEHIS 111 :"+maps);
						// A missing result map becomes an empty one, so the flags below can still
						// be added and the result screen still opens.
						if(maps == null)maps = new HashMap<String,Object>();
						// These flags reach the result screen together with the record fields.
						maps.put("finishType", 1);
						maps.put("hiddenHealthDB", "hiddenHealthDB");
						// In help mode the result screen also gets isHelp and the exam type.
						if(isHelp()){
							maps.put("isHelp", true);
							if(data != null)maps.put("examType",KSStringUtil.getString(data.get("examType")));
						}
						KSUIUtil.openActivityWithFlags(context,maps,new ArrayList<>(),DotryResultActivity.class);
					}else{
						KSToast.showErrorMessage(context, code);
					}
				} catch (Exception e) {
					KSToast.showErrorMessage(context,getString(R.string.comm_failure));
					KSLog.printException(TAG,e);
				}
			}

			@Override
			public void onFailure(int status, Header[] headers, Throwable e, JSONObject errorResponse) {
				super.onFailure(status, headers, e, errorResponse);
				KSToast.showErrorMessage(context,getString(R.string.comm_failure));
				KSLog.printException(TAG,e);
			}

			@Override
			public void onFailure(int status, Header[] headers, String errorResponse, Throwable e) {
				super.onFailure(status, headers, errorResponse, e);
				KSToast.showErrorMessage(context,getString(R.string.comm_failure));
				KSLog.printException(TAG,e);
			}

			@Override
			public void onFinish() {
				dialog.dismiss();
				super.onFinish();
			}
		});
	}



	private void setHelathType(View layView,TextView name,Map<String, Object> map) {
		// The score is shifted by 100 before grading: a score of -15 gives 85, shown as 85 in
		// orange with the sub-health icon; 90 and up is healthy in green, below 80 is poor in red.
		int grade = KSStringUtil.getInt(map.get("score"))+100;
		int color = 0;
		int img = 0;
		String nameStr = null;
		if(grade >= 90){//健康
			color = R.color.result_green;
			img = R.drawable.myhealthy_icon1;
			nameStr = "健康";
		}else if(grade >= 80){//亚健康
			color = R.color.result_orange;
			img = R.drawable.myhealthy_icon2;
			nameStr = "亚健康";
		}else{//较差
			color = R.color.result_red;
			img = R.drawable.myhealthy_icon3;
			nameStr = "较差";
		}
		View healthLay = layView.findViewById(R.id.healthLay);
		healthLay.setBackgroundResource(img);
		TextView healthIcon = (TextView) layView.findViewById(R.id.healthIcon);
		healthIcon.setTextColor(getResources().getColor(color));
		healthIcon.setText(String.valueOf(grade));
		name.setTextColor(getResources().getColor(color));
		name.setText(nameStr);
	}
	
	/***
	 * 根据日期返回提示图片：今天、今天之前或今天之后
	 * @param date
	 * @return
	 */
	public int getThatDayTime(Date date) {
		// Picks the empty-state image by comparing the date's year and day of year with now: later
		// dates give health_todayafore, the same day gives health_today, and earlier dates give
		// health_todaybefore. A null date counts as today.
		int i = R.drawable.health_todaybefore;
		if (date == null) date = new Date();
		Calendar now = Calendar.getInstance();
		Calendar sTime = Calendar.getInstance();
		sTime.setTime(date);
		
		if(now.get(Calendar.YEAR) > sTime.get(Calendar.YEAR)){
			i = R.drawable.health_todaybefore;
		}else if(now.get(Calendar.YEAR) < sTime.get(Calendar.YEAR)){
			i = R.drawable.health_todayafore;
		}else{
			// d is today's day of year minus the date's, e.g. 100 - 102 = -2 is a future day, 0 is
			// today and 1 is yesterday.
			int d = now.get(Calendar.DAY_OF_YEAR)-sTime.get(Calendar.DAY_OF_YEAR);
			KSLog.print("  当天时间不显示日期 d: "+d +"  date: "+date+"  now: "+now.getTime());
			if(d < 0){
				i = R.drawable.health_todayafore;
			}else if(d <= 1){
				if(d == 1){
					i = R.drawable.health_todaybefore;
				}else{
					i = R.drawable.health_today;
				}
			}else{
				i = R.drawable.health_todaybefore;
			}
		}
		return i;
	}

}
