/*
 * Shows the user's daily plan screen: a two-page banner pager (plan page, then weather page), a
 * list of today's plan tasks with score progress bars, and a prompt when there are none.
 * onActivityCreated measures the bar width, then initView inflates reusable header, footer and
 * no-data views, and initData shows the empty state before doHttpToday posts for today's task list
 * and alert count. Each success rebuilds the list through setTaskDatas from the shared datas
 * field. Long-pressing a task opens reminder or delete dialogs; their requests broadcast
 * plan_refreshindex on success instead of redrawing the list directly.
 */
package com.jalsavel.semihealth.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
import com.jalsavel.semihealth.activity.dotry.other.DotryTizhiResultTwoActivity;
import com.jalsavel.semihealth.activity.plan.PlanDoDetailActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainPlanFragment extends BaseFragment implements OnClickListener,OnLongClickListener{

	/**
	 * Banner pager whose pages come from fragmentDatas; mIndicator is bound to it only after
	 * initBanerView has set the adapter.
	 */
	private ViewPager viewPager;
    private CirclePageIndicator mIndicator;

	/**
	 * Banner pages in display order; the weather page must stay last because initData and
	 * refreshWeatherData fetch it with size()-1.
	 */
	private List<BaseFragment> fragmentDatas;

	/**
	 * Container that setTaskDatas empties and refills on every rebuild; the header, footer and
	 * no-data views below are inflated once and re-added each time.
	 */
	private LinearLayout layoutContent;
	private View headerView;
	private View footView;
	private View notDataView;

	/**
	 * Today's task maps from the server; each map is also the tag of its row view and gets an
	 * addPoint entry while its row is built.
	 */
	private List<Map<String,Object>> datas;

	/**
	 * Date string sent with the task-list request, normalized by setTextDate.
	 */
	private String curDate;

	/**
	 * Pixel width that a full score bar maps to: screen width minus twice padding_10, computed
	 * before any row is built.
	 */
	private float progressWidth;
	
	public MainPlanFragment(){
		resId = R.layout.fragment_main_plan;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run before initView and initData, since the first list build already converts
		// points to pixels with progressWidth.
		float sub = getResources().getDimension(R.dimen.padding_10)*2;
		float screenWidth = KSUIUtil.getScreenWidth(getActivity());
		progressWidth = screenWidth - sub;

		KSLog.print("调理页进度条 sub:"+sub+"  screenWidth:"+screenWidth+"  progressWidth:"+progressWidth);
		
		initView();
		initData();
	}
	
	private void initView(){

		viewPager = (ViewPager)getView().findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator)getView().findViewById(R.id.indicator);

		// The adapter has to be set on the pager before setViewPager below, which binds the
		// indicator to it.
		initBanerView();

		mIndicator.setViewPager(viewPager);
		mIndicator.notifyDataSetChanged();

		/*------------------------------------------列表--------------------------------------*/
		layoutContent = (LinearLayout)getView().findViewById(R.id.layoutContent);
		headerView = getActivity().getLayoutInflater().inflate(R.layout.item_plan_main_header, null);

		notDataView = getActivity().getLayoutInflater().inflate(R.layout.item_plan_noresult, null);
		// Fills the no-data prompt before any list build can add notDataView to the container.
		resetAlertText();
		TextView textConn = (TextView)notDataView.findViewById(R.id.textConn);
		textConn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Shown only while offline; when tapped with a connection it resets the date to
				// today and refetches.
				if (!KSUIUtil.isNetworkConnected(getActivity())) {
					KSToast.showToast(getActivity(), getString(R.string.alert_network_toast));
				}else{
					doHttpToday();
				}
			}
		});


		footView = getActivity().getLayoutInflater().inflate(R.layout.item_plan_main_foot, null);
		footView.findViewById(R.id.buttonAdd).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A stored constitution-test result opens the result screen; without one, the
				// user's gender is put in app data and the analysis screen opens with typeId 3.
				Map<String, Object> his = LocalFileImpl.getInstance().getLastResultTizhi(getActivity());
				if (his!=null) {
					KSUIUtil.openActivity(getActivity(), null, DotryTizhiResultTwoActivity.class);
				}else{
					BaseActivity ctx = (BaseActivity)getActivity();
					ctx.putAppData("gender", getUser().get("gender"));
					
					Map<String, Object> data = new HashMap<String, Object>();
					data.put("typeId", 3);
					KSUIUtil.openActivity(ctx, data, DotryAnalyseActivity.class);
				}
			}
		});
	}
	
	/**
	 * Builds the tap prompt in the no-data view from the last stored constitution result, and
	 * routes taps to that result or to a new test. Any exception is logged and the prompt is left
	 * as it was.
	 */
	private void resetAlertText(){
		//设置体质提醒
		try{
			TextView textAlert = (TextView)notDataView.findViewById(R.id.textAlert);
			Map<String, Object> his = LocalFileImpl.getInstance().getLastResultTizhi(getActivity());
			String text = "进行体质测试后可添加调理，点击开始测试";
			if (his!=null) {
				String viewResult = KSStringUtil.getString(his.get("viewResult"));
				if (KSStringUtil.isNotEmpty(viewResult)) {
					// Only a non-empty viewResult switches to this wording; a stored result
					// without one keeps the default test prompt.
					text = "您上次体质测试结果为："+viewResult+"，点击添加调理";
				}
			}
			
	        ForegroundColorSpan ForegroundColorSpanBlue = new ForegroundColorSpan(getResources().getColor(R.color.result_red)); 
			SpannableStringBuilder sb = new SpannableStringBuilder(text);
			// Colours the last six characters, which in both prompt texts are the closing tap
			// instruction; a new prompt text must keep that length.
			sb.setSpan(ForegroundColorSpanBlue, text.length()-6, text.length(),Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			textAlert.setText(sb);
			textAlert.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Re-checks viewResult so a stored result without one still leads to a new
					// test instead of the result screen.
					if (his!=null && KSStringUtil.isNotEmpty(KSStringUtil.getString(his.get("viewResult")))) {
						KSUIUtil.openActivity(getActivity(), null, DotryTizhiResultTwoActivity.class);
					}else{
						BaseActivity ctx = (BaseActivity)getActivity();
						ctx.putAppData("gender", getUser().get("gender"));
						
						Map<String, Object> data = new HashMap<String, Object>();
						data.put("typeId", 3);
						KSUIUtil.openActivity(ctx, data, DotryAnalyseActivity.class);
					}
				}
			});
		}catch(Exception e){
			KSLog.printException("调理计划首页初始化出错", e);
		}
	}
	
	private void initBanerView(){
		//轮番图
		fragmentDatas = new ArrayList<BaseFragment>();
		BannerPlanFragment planFragment = new BannerPlanFragment();
		BannerWeatherFragment weatherFragment = new BannerWeatherFragment();

		fragmentDatas.add(planFragment);
		fragmentDatas.add(weatherFragment);
		// Child fragment manager is used because the banner pages are nested in this fragment.
		MyFragmentAdapter adapter = new MyFragmentAdapter(getChildFragmentManager(), fragmentDatas);
		viewPager.setAdapter(adapter);

		// Two pages are added just above, so the indicator shows; the check hides it if the list
		// ever holds one page or none.
		if (fragmentDatas.size()<=1) {
			mIndicator.setVisibility(View.GONE);
		}else{
			mIndicator.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called from outside to refresh both the prompt wording and today's list, for example after a
	 * new test result or plan.
	 */
	public void reloadData(){
		resetAlertText();
		doHttpToday();
	}

	private void initData(){
		// Starting empty makes the first setTaskDatas show the no-data view until the request
		// returns.
		datas = new ArrayList<Map<String,Object>>();

		setTaskDatas();

		doHttpToday();
		
		//获取最近缓存的天气预报信息
		Map<String, Object> map = LocalFileImpl.getInstance().getWeather(getActivity());
		// Feeds the cached weather into the last banner page so it shows something before
		// refreshWeatherData brings fresh data.
		BannerWeatherFragment weatherFragment = (BannerWeatherFragment)fragmentDatas.get(fragmentDatas.size()-1);
		weatherFragment.resetData(map);	
	}
	
	/**
	 * Always resets curDate to today before fetching, so any other date chosen through setTextDate
	 * is replaced.
	 */
	public void doHttpToday(){
		String toDayStr = KSStringUtil.getDatyStr(new Date());
		setTextDate(toDayStr);
		doHttp();
	}
	
	/**
	 * 获取调理列表
	 */
	public void doHttp(){

		// Without a connection nothing is sent and the list and badge stay as they are.
		if (KSUIUtil.isNetworkConnected(getActivity())) {
			RequestParams params = new RequestParams();
			params.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
			params.put("date", curDate);
			KSHttp.post("/liliao/getMyPhyTaskList.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					try {
						KSLog.print("理疗中心==获取今日理疗计划 object:"+object);

						Map<String, Object> map = KSJson.toMap(object);
						int code = KSStringUtil.getInt(map.get("statusCode"));
						// Status code 8 is the only value handled; any other response leaves datas
						// and the list unchanged.
						if (code == 8) {
							List<Map<String,Object>> result = (List<Map<String,Object>>)map.get("result");
							// A missing result is treated as an empty list, so the no-data view is
							// shown rather than the old rows.
							if (result==null) {
								result = new ArrayList<Map<String,Object>>();
							}
							datas = result;

							List<String> myItemIds = new ArrayList<String>();
							// Collects the itemId of each task that has a phyItem; tasks without
							// one are skipped in this list but still get a row.
							for (Map<String,Object> map2 : datas) {
								Map<String,Object> item = (Map<String,Object>)map2.get("phyItem");
								if (item!=null) {
									String itemId = KSStringUtil.getString(item.get("itemId"));
									myItemIds.add(itemId);
								}
							}

							BaseActivity ctx = (BaseActivity)getActivity();
							// Shares the plan's item ids and whether today has any task with other
							// screens through app data.
							ctx.putAppData("plan_myitems", KSStringUtil.list2String(myItemIds));
							ctx.putAppData("plan_todayHasPlan", datas.size()>0);
							
							setTaskDatas();
						}
					} catch (Exception e) {
						KSLog.printException("理疗中心==获取今日理疗计划出错", e);
					}
				}

			});
			//获取提醒条数
			KSHttp.post("/liliao/getAlertCount.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					try {
						KSLog.print("理疗中心==获取提醒消息数 object:"+object);

						Map<String, Object> map = KSJson.toMap(object);
						int code = KSStringUtil.getInt(map.get("statusCode"));
						// A count above zero turns on the plan tab's alert marker in MainActivity;
						// zero or less turns it off.
						if (code == 8) {
							int count = KSStringUtil.getInt(map.get("result"));
							
							MainActivity ctx = (MainActivity)getActivity();
							if (count>0) {
								ctx.showAlertView(true, R.string.tab_plan);
							}else{
								ctx.showAlertView(false, R.string.tab_plan);
							}
						}
					} catch (Exception e) {
						KSLog.printException("理疗中心==获取提醒消息数出错", e);
					}
				}
			});
		}
	}

	/**
	 * Takes the weather JSON stored in app data under location_weather, shows it on the weather
	 * page and caches it for initData. Missing data returns quietly, a non-zero error code is
	 * logged, and any exception, such as an empty index list, is caught and logged.
	 */
	public void refreshWeatherData(){
		try {
			JSONObject result = (JSONObject)((BaseActivity)getActivity()).getAppData("location_weather");
			if (result!=null) {
				
				Map<String, Object> tempData = new HashMap<String, Object>();
				Map<String, Object> map = KSJson.toMap(result);
				int errCode = KSStringUtil.getInt(map.get("error"));
				if (errCode==0) {
					//返回结果
					List<Map<String, Object>> resultsList = (List<Map<String, Object>>)map.get("results");
					//如果有结果，则第一个便是天气信息
					if(resultsList!=null && resultsList.size()!=0){
						Map<String, Object> results = resultsList.get(0);
						//当前城市信息
						String currentCity = KSStringUtil.getString(results.get("currentCity"));
						//天气数据
						List<Map<String, Object>> indexList = (List<Map<String, Object>>)results.get("index");
						// Takes the last index entry and the first weather_data entry.
						Map<String, Object> index = indexList.get(indexList.size()-1);
						List<Map<String, Object>> weatherList = (List<Map<String, Object>>)results.get("weather_data");
						Map<String, Object> weatherData = weatherList.get(0);
						//pm2.5
						String pm25 = KSStringUtil.getString(results.get("pm25"));
						
						tempData.put("currentCity", currentCity);
						// Later puts overwrite earlier keys, so weatherData wins over index and
						// both can replace currentCity, while pm25 is written last.
						tempData.putAll(index);
						tempData.putAll(weatherData);
						tempData.put("pm25", pm25);
						
						BannerWeatherFragment weatherFragment = (BannerWeatherFragment)fragmentDatas.get(fragmentDatas.size()-1);
						weatherFragment.resetData(tempData);	
						
						//保存到本地缓存
						LocalFileImpl.getInstance().saveWeather(getActivity(), tempData);
					}
				}else{
					KSLog.print("获取天气情况出错！code:"+errCode);
				}
			}
		} catch (Exception e) {
			KSLog.printException("刷新天气情况出错！", e);
		}
	}
	
	/**
	 * Parses the date string and formats it back so curDate always has the form produced by
	 * getDatyStr.
	 */
	public void setTextDate(String date){
		Date checkTime = KSStringUtil.stringToDateShort(date);
		curDate = KSStringUtil.getDatyStr(checkTime);
	}


	private void setTaskDatas(){

		// Clears the container first; the reused header, footer and no-data views can only be
		// re-added once they are detached from it.
		layoutContent.removeAllViews();

		if (datas==null || datas.size()==0) {
			//还没有调理方案
			layoutContent.addView(notDataView);
			TextView textAlert = (TextView)notDataView.findViewById(R.id.textAlert);
			TextView textConn = (TextView)notDataView.findViewById(R.id.textConn);
			// The empty state shows the test prompt when online and the retry text when offline.
			if (KSUIUtil.isNetworkConnected(getActivity())) {
				textAlert.setVisibility(View.VISIBLE);
				textConn.setVisibility(View.GONE);
			}else{
				textAlert.setVisibility(View.GONE);
				textConn.setVisibility(View.VISIBLE);
			}
		}else{

			layoutContent.addView(headerView);

			int i=0;
			for (Map<String,Object> map : datas) {
				newItemView(map);
				// Puts a spacer only between rows: three tasks give three rows and two spacers,
				// none after the last.
				if (i<datas.size()-1) {
					newEmptyView();
				}
				i++;
			}

			layoutContent.addView(footView);
		}
	}

	/**
	 * Inflates one task row, fills its texts and icons, sizes its two bars and adds it to the
	 * container. The task map becomes the row's tag and this fragment handles its click and long
	 * click.
	 */
	private void newItemView(Map<String,Object> obj){
		//每个item
		View view = getActivity().getLayoutInflater().inflate(R.layout.item_plan_main, null);
		boolean push = KSStringUtil.getBoolean(obj.get("pushEnable"));
		String pushTime = KSStringUtil.getString(obj.get("pushTime"));

		//调理项目
		Map<String,Object> item = (Map<String,Object>)obj.get("phyItem");

		String toDayStr = KSStringUtil.getDatyStr(new Date());
		String lastDate = KSStringUtil.getString(obj.get("lastDate"));
		if (KSStringUtil.isNotEmpty(lastDate)) {
			// Keeps only the first ten characters so the comparison with today's date string
			// further down uses the date part.
			lastDate = lastDate.substring(0, 10);
		}

		int targetTimes = KSStringUtil.getInt(obj.get("targetTimes"));
		int finishTimes = KSStringUtil.getInt(obj.get("finishTimes"));
		int progress = KSStringUtil.getInt(obj.get("progressPoint"));
		int total = KSStringUtil.getInt(obj.get("totalPoint"));
		String ps = progress+"/"+total;
		int base = (Integer)item.get("basePoint");
		// Points for the next completion grow with the square of completions so far: base 10 with
		// 2 done gives 3*3*10 = 90.
		int addValue = (finishTimes+1)*(finishTimes+1)*base;

		// 按总分把进度条宽度换算成已得分（绿）和完成本次后得分（红）的宽度
		double my = progressWidth;
		// Points per pixel. With progressWidth 1000 and total 500 this is 0.5, so progress 100
		// gives a 200 px green bar and, with addValue 90, the red bar is (100+90)/0.5 = 380 px.
		double proAll = total/my;
		int greenWidth = (int)Math.round(progress/proAll);
		int redWidth = (int)Math.round((progress+addValue)/proAll);

		String codes = KSStringUtil.getString(item.get("itemType"));

		ImageView imageView = (ImageView)view.findViewById(R.id.imageView); 
		ImageView viewGreen = (ImageView)view.findViewById(R.id.viewGreen); 
		ImageView viewRed = (ImageView)view.findViewById(R.id.viewRed); 
		TextView textTitle = (TextView)view.findViewById(R.id.textTitle);
		TextView textDesc = (TextView)view.findViewById(R.id.textDesc);
		ImageView imageClock = (ImageView)view.findViewById(R.id.imageClock);
		TextView textTime = (TextView)view.findViewById(R.id.textTime);

		TextView textTarget = (TextView)view.findViewById(R.id.textTarget);
		TextView textFinish = (TextView)view.findViewById(R.id.textFinish);
		TextView textPoint = (TextView)view.findViewById(R.id.textPoint);
		TextView textAdd = (TextView)view.findViewById(R.id.textAdd);

		RelativeLayout.LayoutParams greedParams = (RelativeLayout.LayoutParams)viewGreen.getLayoutParams();
		RelativeLayout.LayoutParams redParams = (RelativeLayout.LayoutParams)viewRed.getLayoutParams();
		greedParams.width = greenWidth;
		redParams.width = redWidth;

		textTitle.setText(KSStringUtil.getString(item.get("itemName")));

		Drawable drawable = null;
		// Item type codes 01 to 04 pick their own banner image, icon and label; any other code,
		// including empty, uses the type99 daily-routine set.
		if ("01".equals(codes)) {
			imageView.setImageResource(R.drawable.plan_banner_type01);
			drawable = getResources().getDrawable(R.drawable.plan_cure_type01);
			textDesc.setText("茶饮");
		}else if ("02".equals(codes)) {
			imageView.setImageResource(R.drawable.plan_banner_type02);
			drawable = getResources().getDrawable(R.drawable.plan_cure_type02);
			textDesc.setText("运动");
		}else if ("03".equals(codes)) {
			imageView.setImageResource(R.drawable.plan_banner_type03);
			drawable = getResources().getDrawable(R.drawable.plan_cure_type03);
			textDesc.setText("药膳");
		}else if ("04".equals(codes)) {
			imageView.setImageResource(R.drawable.plan_banner_type04);
			drawable = getResources().getDrawable(R.drawable.plan_cure_type04);
			textDesc.setText("经络");
		}else{
			imageView.setImageResource(R.drawable.plan_banner_type99);
			drawable = getResources().getDrawable(R.drawable.plan_cure_type99);
			textDesc.setText("日常起居");
		}
		// setCompoundDrawables draws nothing without bounds, so they are set to the drawable's
		// minimum size first.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		textDesc.setCompoundDrawables(null, null, drawable, null);

		if (push) {
			imageClock.setVisibility(View.VISIBLE);
			textTime.setText(pushTime);
			textTime.setVisibility(View.VISIBLE);
		}else{
			imageClock.setVisibility(View.GONE);
			textTime.setVisibility(View.GONE);
		}

		textTarget.setText(targetTimes+"");
		textFinish.setText(finishTimes+"");
		textPoint.setText(ps);
		textAdd.setText("↑"+addValue);
		
		// When lastDate's date part equals today, the red bar and the gain text are hidden, so
		// only the green earned part is shown.
		if (toDayStr.equals(lastDate)) {
			viewRed.setVisibility(View.GONE);
			textAdd.setVisibility(View.GONE);
		}else{
			viewRed.setVisibility(View.VISIBLE);
			textAdd.setVisibility(View.VISIBLE);
		}

		// Writes the computed gain into the task map, which is the row tag and so reaches
		// PlanDoDetailActivity on click.
		obj.put("addPoint", addValue);

		view.setTag(obj);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);

		layoutContent.addView(view);
	}

	/**
	 * Adds a blank 7 dp full-width view as a gap between rows.
	 */
	private void newEmptyView(){
		View v = new View(getActivity());
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, KSUIUtil.dip2px(getActivity(), 7)));
		layoutContent.addView(v);
	}

	@Override
	public void onClick(View arg0) {
		// The tag is the task map set in newItemView, passed whole to the detail screen.
		Map<String,Object> obj = (Map<String,Object>)arg0.getTag();
		KSUIUtil.openActivity(getActivity(), obj, PlanDoDetailActivity.class);
	}

	@Override
	public boolean onLongClick(View arg0){
		final Map<String,Object> obj = (Map<String,Object>)arg0.getTag();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(
				new String[]{"提醒设置","删除计划"},
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item 0 opens the reminder editor; the other item asks for confirmation
						// before deleting the task by taskId.
						if (which==0) {
							setAlertContentView(obj);
						}else{

							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.comm_kstip);
							builder.setMessage("是否确定删除计划？");
							builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									String taskId = KSStringUtil.getString(obj.get("taskId"));
									doHttpDelete(taskId);
								}
							});
							builder.setNegativeButton(R.string.comm_cancle,null);
							builder.create().show();

						}
					}
				});
		builder.create().show();

		// Returning true marks the long press as handled, so the row's click listener does not
		// also open the detail screen.
		return true;
	}

	/**
	 * Opens a dialog for a task's reminder on/off state and hour:minute time, prefilled from
	 * pushEnable and pushTime, and sends the result through doHttpUpdatePush on confirm.
	 */
	private void setAlertContentView(final Map<String,Object> data){
		final LinearLayout contentView = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_plan_alert, null);

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setView(contentView);

		final AlertDialog alertDialog = dialog.create();
		View layoutAlert = contentView.findViewById(R.id.layoutAlert);
		ImageView imageAddHour = (ImageView) contentView.findViewById(R.id.imageAddHour);
		ImageView imageAddMinute = (ImageView) contentView.findViewById(R.id.imageAddMinute);
		ImageView imageSubHour = (ImageView) contentView.findViewById(R.id.imageSubHour);
		ImageView imageSubMinute = (ImageView) contentView.findViewById(R.id.imageSubMinute);
		final ImageView imageAlert = (ImageView) contentView.findViewById(R.id.imageAlert);
		final TextView textHour = (TextView) contentView.findViewById(R.id.textHour);
		final TextView textMinute = (TextView) contentView.findViewById(R.id.textMinute);
		final String taskId = KSStringUtil.getString(data.get("taskId"));

		try {
			boolean push = KSStringUtil.getBoolean(data.get("pushEnable"));
			String pushTime = KSStringUtil.getString(data.get("pushTime"));
			// The tag on imageAlert holds the checkbox state; it is set only when the task's
			// reminder is on.
			if (push) {
				imageAlert.setImageResource(R.drawable.checkbox_checked);
				imageAlert.setTag(push);
			}

			if (KSStringUtil.isNotEmpty(pushTime)) {
				// Expects an hour:minute text; a value without a colon throws, and the empty catch
				// keeps the layout's default time.
				String[] times = pushTime.split(":");
				String hour = times[0];
				String minute = times[1];
				textHour.setText(""+hour);
				textMinute.setText(""+minute);
			}
		} catch (Exception e) {
		}

		OnClickListener listener2 = new OnClickListener(){
			@Override
			public void onClick(View view) {
				switch(view.getId()){
				case R.id.layoutAlert:{
					// Tapping the reminder row flips the stored state and its checkbox image
					// together.
					boolean isCheck = KSStringUtil.getBoolean(imageAlert.getTag());
					if (isCheck) {
						imageAlert.setImageResource(R.drawable.checkbox_normal);
					}else{
						imageAlert.setImageResource(R.drawable.checkbox_checked);
					}
					imageAlert.setTag(!isCheck);
					break;
				}

				case R.id.imageAddHour:
					addTextValue(textHour,23);
					// Any hour or minute change also switches the reminder on.
					imageAlert.setImageResource(R.drawable.checkbox_checked);
					imageAlert.setTag(true);
					break;
				case R.id.imageAddMinute:
					addTextValue(textMinute,59);
					imageAlert.setImageResource(R.drawable.checkbox_checked);
					imageAlert.setTag(true);
					break;

				case R.id.imageSubHour:
					subTextValue(textHour,23);
					imageAlert.setImageResource(R.drawable.checkbox_checked);
					imageAlert.setTag(true);
					break;
				case R.id.imageSubMinute:
					subTextValue(textMinute,59);
					imageAlert.setImageResource(R.drawable.checkbox_checked);
					imageAlert.setTag(true);
					break;
				}
			}
		};

		layoutAlert.setOnClickListener(listener2);
		imageAddHour.setOnClickListener(listener2);
		imageAddMinute.setOnClickListener(listener2);
		imageSubHour.setOnClickListener(listener2);
		imageSubMinute.setOnClickListener(listener2);
		
		contentView.findViewById(R.id.buttonConfirm).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				boolean isCheck = KSStringUtil.getBoolean(imageAlert.getTag());
				// Reads both fields back as numbers and formats them with getStringInt before
				// joining them as hour:minute.
				String hour = KSStringUtil.getStringInt(KSStringUtil.getInt(textHour.getText()));
				String minute = KSStringUtil.getStringInt(KSStringUtil.getInt(textMinute.getText()));
				
				alertDialog.dismiss();
				
				doHttpUpdatePush(taskId, isCheck, hour+":"+minute);
				
			}
		});
		contentView.findViewById(R.id.buttonCancle).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				alertDialog.dismiss();
			}
		});
		
		alertDialog.show();
	}
	
	/**
	 * Steps a time field up by one and wraps past maxValue to 0: minute 59 becomes 0, hour 23
	 * becomes 0.
	 */
	private void addTextValue(TextView textValue,int maxValue){
		int curValue = KSStringUtil.getInt(textValue.getText());
		curValue++;
		if(curValue>maxValue){
			curValue = 0;
		}
		
		textValue.setText(KSStringUtil.getStringInt(curValue));
	}
	
	/**
	 * Steps a time field down by one and wraps below 0 to maxValue: hour 0 becomes 23, minute 0
	 * becomes 59.
	 */
	private void subTextValue(TextView textValue,int maxValue){
		int curValue = KSStringUtil.getInt(textValue.getText());
		curValue--;
		if(curValue<0){
			curValue = maxValue;
		}
		textValue.setText(KSStringUtil.getStringInt(curValue));
	}
	/**
	 * 修改理疗计划
	 * @param taskId
	 * @param push
	 * @param pushTime
	 */
	public void doHttpUpdatePush(final String taskId,boolean push,final String pushTime){
		// Offline, nothing is sent and nothing is shown; on status 8 a success toast appears and
		// plan_refreshindex is broadcast so listeners can reload the list.
		if (KSUIUtil.isNetworkConnected(getActivity())) {
			RequestParams params = new RequestParams();
			params.put("taskId", taskId);
			params.put("pushEnable", push+"");
			params.put("pushTime", pushTime);
			KSHttp.post("/liliao/updatePhyTaskPush.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					try {
						KSLog.print("理疗中心==修改理疗计划 object:"+object);

						Map<String, Object> map = KSJson.toMap(object);
						int code = KSStringUtil.getInt(map.get("statusCode"));
						if (code == 8) {
							KSToast.showToast(getActivity(), "设置成功！");
							
							KSUIUtil.sendBroadcast(getActivity(), "plan_refreshindex", null);
						}

					} catch (Exception e) {
						KSLog.printException("理疗中心==修改理疗计划出错", e);
					}
				}

			});
		}
	}
	/**
	 * 删除理疗记录
	 * @param taskId
	 */
	public void doHttpDelete(final String taskId){
		// Offline, the delete is not sent; on status 8 only the plan_refreshindex broadcast
		// follows, and the deleted row stays until a listener reloads.
		if (KSUIUtil.isNetworkConnected(getActivity())) {
			RequestParams params = new RequestParams();
			params.put("taskId", taskId);
			KSHttp.post("/liliao/deleteMyPhyTask.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					try {
						KSLog.print("理疗中心==删除理疗计划 object:"+object);

						Map<String, Object> map = KSJson.toMap(object);
						int code = KSStringUtil.getInt(map.get("statusCode"));
						if (code == 8) {
							KSUIUtil.sendBroadcast(getActivity(), "plan_refreshindex", null);
						}

					} catch (Exception e) {
						KSLog.printException("理疗中心==删除理疗计划出错", e);
					}
				}

			});
		}
	}
	
	/**
	 * Pager adapter over a fixed list of banner fragments; getItem returns the stored instance for
	 * each position, so the fragment MainPlanFragment updates is the one the pager shows.
	 */
	public class MyFragmentAdapter extends FragmentStatePagerAdapter {
		private List<BaseFragment> datas;
		
		public MyFragmentAdapter(FragmentManager fm, List<BaseFragment> datas) {
			super(fm);
			this.datas = datas;
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = datas.get(position);
			return fragment;
		}
		
	}
}
