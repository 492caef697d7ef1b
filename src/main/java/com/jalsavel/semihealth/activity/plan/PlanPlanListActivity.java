/*
 * Shows one day's therapy plan items as a list and opens a detail screen for a tapped item.
 * onCreate reads the date from the launch data and builds an empty list with its adapter. One
 * second later it posts the date and the logged-in user id to the server. A successful reply swaps
 * the adapter's datas list and refreshes the view. While datas is empty, the adapter shows a
 * single disabled "no plan" row, so the same ListView covers both the empty and the filled case.
 */
package com.jalsavel.semihealth.activity.plan;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class PlanPlanListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ListView listView;
	private MyAdapter adapter;
	private List<Map<String, Object>> datas;// 数据集
	private String curDate;// 当前日期

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// data comes from BaseActivity; without it there is no date to query, so the screen closes
		// before any layout is set.
		if (data == null) {
			finish();
		} else {
			setContentView(R.layout.activity_plan_planlist);
			// The "content" value is the date string sent as the "date" parameter and shown in the
			// title.
			curDate = KSStringUtil.getString(data.get("content"));
			setTitle("调理计划(" + curDate + ")");
			setItemLeft(R.drawable.abc_clear);

			initView();
			initData();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Runs after super.finish() so the exit uses the push_down_out animation through
		// BaseActivity's finishWithAnim.
		finishWithAnim(R.anim.push_down_out);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
	}

	private void initData() {
		// datas must exist before the adapter is attached, because every adapter method reads its
		// size.
		datas = new ArrayList<Map<String, Object>>();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// The request starts one second after setup; until then the empty datas makes the list
		// show the placeholder row.
		listView.postDelayed(new Runnable() {
			@Override
			public void run() {
				doHttp();
			}
		}, 1000);
	}

	/**
	 * 用户获取某天的调理计划
	 */
	private void doHttp() {
		// With no network, no request is sent and the placeholder row stays.
		if (!notNetwork()) {
			showLoading();
			RequestParams params = new RequestParams();
			params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));// 当前登录id
			params.put("date", curDate);
			// On success the JSON is turned into a map, and only a statusCode of 8 with a non-null
			// result list replaces datas; any other reply, a parse error or a failed request
			// leaves the list as it was.
			KSHttp.post("/liliao/getMyPhyTaskList.htm", params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					try {
						KSLog.print("理疗中心==获取今日理疗计划 object:" + object);
						Map<String, Object> map = KSJson.toMap(object);
						if (KSStringUtil.getInt(map.get("statusCode")) == 8) {
							List<Map<String, Object>> result = (List<Map<String, Object>>) map.get("result");
							if (result != null) {
								// The adapter reads the datas field directly, so replacing the
								// reference and then calling notifyDataSetChanged is enough to
								// redraw.
								datas = result;
								adapter.notifyDataSetChanged();
							}
						}
					} catch (Exception e) {
						KSLog.printException("理疗中心==获取今日理疗计划出错", e);
					}
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// onFinish follows success and failure alike, so the loading indicator opened
					// by showLoading is closed in both cases.
					dismissProgressDialog();
				}

			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Each row map holds a nested "phyItem" map, which is what PlanDetailActivity receives;
		// the placeholder row is disabled, so this is not reached on an empty list.
		Map<String, Object> item = (Map<String, Object>) adapter.getItem(position).get("phyItem");
		KSUIUtil.openActivity(context, item, PlanDetailActivity.class);
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An empty list still reports one row so the placeholder can be drawn; getItem must
			// not be called for that row.
			return datas.size() == 0 ? 1 : datas.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two layouts: type 1 is the "no plan" placeholder, type 0 is a plan row.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The type depends only on whether datas is empty, so all rows share one type at a
			// time and recycled views match their layout.
			return datas.size() == 0 ? 1 : 0;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabling the placeholder keeps it from being clicked and reaching onItemClick,
			// where getItem would index an empty list.
			return datas.size() == 0 ? false : super.isEnabled(position);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int curType = getItemViewType(position);
			if (curType == 1) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_noresult, parent, false);
				}
				TextView textAlert = (TextView) KSViewHolder.get(convertView, R.id.textAlert);
				textAlert.setText("您这一天没有调理计划哦~");
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_main, parent, false);
				}
				TextView textFinish, textTitle, textTotal, textAlert;
				textFinish = (TextView) KSViewHolder.get(convertView, R.id.textFinish);
				textTitle = (TextView) KSViewHolder.get(convertView, R.id.textTitle);
				textTotal = (TextView) KSViewHolder.get(convertView, R.id.textTotal);
				textAlert = (TextView) KSViewHolder.get(convertView, R.id.textAlert);

				Map<String, Object> obj = getItem(position);
				Map<String, Object> item = (Map<String, Object>) obj.get("phyItem");

				String itemName = KSStringUtil.getString(item.get("itemName"));
				int targetTimes = KSStringUtil.getInt(obj.get("targetTimes"));// 目标
				int finishTimes = KSStringUtil.getInt(obj.get("finishTimes"));// 完成
				// Both dates get the same end-of-day time so daysBetween compares whole days; a
				// result below 0 marks the plan as past its finish date.
				String finishDate = KSStringUtil.getString(obj.get("finishDate")) + " 23:59:59";
				String curTime = KSStringUtil.getDatyStr(new Date()) + " 23:59:59";
				int days = KSStringUtil.daysBetween(KSStringUtil.stringToDate(curTime), KSStringUtil.stringToDate(finishDate));

				textFinish.setText(finishTimes + "");
				textTitle.setText(itemName);
				textTotal.setText("目标" + targetTimes + "次");

				if (days < 0) {// 过期
					// Completion needs finishTimes to equal targetTimes exactly; for example,
					// target 5 and finish 5 shows the finished text and icon in either branch.
					if (targetTimes == finishTimes) {// 完成
						textAlert.setText(R.string.comm_finish);
						// setCompoundDrawables uses the drawable's own bounds, so they are set to
						// its minimum size first; with empty bounds the icon would draw nothing.
						Drawable drawable = getResources().getDrawable(R.drawable.plan_finish);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						textAlert.setCompoundDrawables(drawable, null, null, null);
					} else {
						textAlert.setText(R.string.comm_notfinish);
						Drawable drawable = getResources().getDrawable(R.drawable.plan_limit);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						textAlert.setCompoundDrawables(drawable, null, null, null);
					}
				} else {// 未过期
					if (targetTimes == finishTimes) {// 完成
						textAlert.setText(R.string.comm_finish);
						Drawable drawable = getResources().getDrawable(R.drawable.plan_finish);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						textAlert.setCompoundDrawables(drawable, null, null, null);
					} else {
						// For a plan not yet past its date and not complete, such as target 5,
						// finish 3 and days 2, the row reads "剩余2天" with the limit icon.
						textAlert.setText("剩余" + days + "天");
						Drawable drawable = getResources().getDrawable(R.drawable.plan_limit);
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						textAlert.setCompoundDrawables(drawable, null, null, null);
					}
				}
			}
			return convertView;
		}

	}

}
