/*
 * Shows the user's last constitution test result and a time-ordered list of habit items fetched
 * for that result's code. initView reads the last result from LocalFileImpl. It shows the matching
 * image and name, or a "not tested" state with a test button. initData builds the adapter, and
 * doHttp posts the code and fills the list. It highlights the last item whose time has already
 * passed. initView must run before initData, because doHttp sends the tizhiCode that initView
 * sets. A "tizhisuccess" broadcast reruns only initView, so the header refreshes but the list is
 * not refetched. Tapping a row moves the highlight, and the adapter draws the highlighted row with
 * its own layout.
 */
package com.jalsavel.semihealth.activity.dotry.habit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryAnalyseActivity;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class DotryHabitActivity extends BaseActivity implements AdapterView.OnItemClickListener {
	
	private ListView mListView;
	private MyAdapter mAdapter;
	/**
	 * Starts empty so getCount returns 0 until the server list replaces it wholesale.
	 */
	private List<Map<String, Object>> mListData;
	
	/**
	 * Position drawn with the selected layout; set by the doTime scan in doHttp and afterwards by
	 * taps.
	 */
	private int curIndex;
	private int[] imagePoints;
	/**
	 * Code of the last test result, or "" when there is none; chooses the image and is sent as the
	 * request "tag".
	 */
	private String tizhiCode;
	
	private BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_dotry_habit);
		setTitle("健康生活");

		initView();
		initData();
		
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				KSLog.print(TAG, "收到广播 action:" + action);
				if ("tizhisuccess".equals(action)) {//保存体检
					initView();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("tizhisuccess");
		// Registered here and unregistered in both finish and onDestroy; whichever runs second
		// finds it already unregistered, and the resulting IllegalArgumentException is swallowed.
		registerReceiver(receiver, filter);
	}
	
	@Override
	public void finish() {
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {}
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {}
		super.onDestroy();
	}
	
	private void initView() {
		mListView = (ListView)this.findViewById(R.id.listView);
		mListView.setOnItemClickListener(this);
		
		Map<String,Object> lastResult = LocalFileImpl.getInstance().getLastResultTizhi(context);
		// With no last result the code is "", so info is normally null and the "not tested" branch
		// shows the test button instead of the result.
		tizhiCode = lastResult == null ? "" : KSStringUtil.getString(lastResult.get("viewResultCode"));
		Map<String,Object> resultInfo = LocalFileImpl.getInstance().getResultInfo(context);
		Map<String,Object> info = (Map<String, Object>) resultInfo.get(tizhiCode);
		
		TextView textDesc = (TextView)findViewById(R.id.textDesc);
		if (info == null) {
			textDesc.setText("还未体检");
			findViewById(R.id.layoutResult).setVisibility(View.GONE);
			findViewById(R.id.buttonDotry).setVisibility(View.VISIBLE);
		} else {
			textDesc.setText("您属于");
			
			findViewById(R.id.layoutResult).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonDotry).setVisibility(View.GONE);
			String tizhiName = KSStringUtil.getString(info.get("result"));
			
			ImageView image = (ImageView)findViewById(R.id.imageView);
			TextView textResult = (TextView)findViewById(R.id.textResult);
			
			KSLog.print(TAG, "初始化体质调理界面tizhiCode:" + tizhiCode);
			KSLog.print(TAG, "初始化体质调理界面tizhiName:" + tizhiName);
			
			// Codes TA to TM each map to one image; any other code falls back to the same image as
			// TA.
			if ("TA".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_pinghe);
			} else if ("TB".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yangxu);
			} else if ("TC".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yinxu);
			} else if ("TD".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_qixu);
			} else if ("TE".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tanshi);
			} else if ("TF".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_shire);
			} else if ("TG".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_yuxue);
			} else if ("TH".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_qiyu);
			} else if ("TI".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tebing);
			} else if ("TJ".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hanyu);
			} else if ("TK".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hanshi);
			} else if ("TL".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_hantanyuzhu);
			} else if ("TM".equals(tizhiCode)) {
				image.setImageResource(R.drawable.tizhi_tanyu);
			} else {
				image.setImageResource(R.drawable.tizhi_pinghe);
			}
			textResult.setText(tizhiName);
		}
		
		
	}
	
	private void initData() {
		curIndex = 0;
		imagePoints = new int[]{R.drawable.habit_point1, R.drawable.habit_point2, R.drawable.habit_point3
				, R.drawable.habit_point4, R.drawable.habit_point5, R.drawable.habit_point6, R.drawable.habit_point7};
		mListData = new ArrayList<Map<String,Object>>();
		mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
		doHttp();
	}
	
	@Override
	public void clickHandler(View view) {
		// Copies the user's gender into app data before opening the analysis screen with typeId 3.
		putAppData("gender", getUser_2().get("gender"));
		
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("typeId", 3);
		
		KSUIUtil.openActivity(context, data, DotryAnalyseActivity.class);
	}
	
	private void doHttp() {
		// Without network the request is skipped and the list stays empty.
		if ( notNetwork() ) {
			return ;
		}
		
		RequestParams params = new RequestParams();
		params.put("tag", tizhiCode);
		
		KSHttp.post("/tongue/habit/getHabitItems.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				try {
					KSLog.print("获取生活习惯列表信息 object:" + response);
					
					Map<String,Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					// Any other status code leaves the list and selection unchanged.
					if (code == 8) {//成功
						List<Map<String,Object>> result = (List<Map<String, Object>>) map.get("result");
						
						mListData = result;
						
						// 选中最后一个时间已到的条目
						String curTime = KSStringUtil.getTimesStr(new Date());
						int i = 0;
						for (Map<String, Object> map1 : result) {
							String doTime = KSStringUtil.getString(map1.get("doTime"));
							if (curTime.compareTo(doTime) >= 0) {
								curIndex = i ++;
								continue;
							}
							break;
						}
						
						mAdapter.notifyDataSetChanged();
						// Scrolls so the highlighted row has up to three rows above it: curIndex 5
						// selects row 2, and curIndex 1 selects row 0.
						int po = curIndex - 3 ;
						if (po < 0) po = 0;
						mListView.setSelection(po);
					}
				} catch (Exception e) {
					KSLog.printException("获取生活习惯列表信息出错", e);
				}
			}
		});
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> listView, View view,
			int position, long id) {
		// Redraws only when the highlight actually moves.
		if (curIndex != position) {
			curIndex = position;
			mAdapter.notifyDataSetChanged();
		}
	}
	
	
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mListData.size();
		}

		@Override
		public Object getItem(int index) {
			return mListData.get(index);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Two view types make ListView recycle selected and normal rows separately, so a
			// convertView always has the layout its type inflated.
			return 2;
		}
		
		@Override
		public int getItemViewType(int position) {
			if (position == curIndex) {
				return 0;
			}
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int curType = getItemViewType(position);
			// Goes through mAdapter, which is this same adapter instance.
			final Map<String,Object> obj = (Map<String, Object>) mAdapter.getItem(position);

			if (curType == 0) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_habit_selected, parent, false);
				}
				TextView timeText = KSViewHolder.get(convertView, R.id.textTime);
				TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
				TextView textRemark = KSViewHolder.get(convertView, R.id.textRemark);
				
				timeText.setText(KSStringUtil.getString(obj.get("doTime")));
				textTitle.setText(KSStringUtil.getString(obj.get("itemName")));
				textRemark.setText(KSStringUtil.getString(obj.get("itemRemark")));
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_habit_nomal, parent, false);
				}
				TextView timeText = KSViewHolder.get(convertView, R.id.textTime);
				ImageView imagePoint = KSViewHolder.get(convertView, R.id.imagePoint);
				TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
				
				timeText.setText(KSStringUtil.getString(obj.get("doTime")));
				// Dot images cycle through the seven icons; position 9 gives 9 % 7 = 2, which is
				// habit_point3.
				imagePoint.setImageResource(imagePoints[position % imagePoints.length]);
				textTitle.setText(KSStringUtil.getString(obj.get("itemName")));
			}
			
			return convertView;
		}
	}
	

}
