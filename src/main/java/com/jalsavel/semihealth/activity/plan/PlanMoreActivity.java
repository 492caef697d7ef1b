/*
 * Shows a list of plan categories and opens the chosen one's item list. The list comes from the
 * app-data cache under "plan_allTypes" when present; otherwise doHttp fetches it from the server
 * one second after setup and fills that cache. MyAdapter reads the datas field on every call, so
 * each source replaces datas and then calls notifyDataSetChanged. Tapping a row passes that row's
 * map to PlanMoreListActivity.
 */
package com.jalsavel.semihealth.activity.plan;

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
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * 计划更多分类界面
 *
 */
public class PlanMoreActivity extends BaseActivity implements AdapterView.OnItemClickListener{

	/**
	 * Replaced as a whole by the cached or fetched list, never edited in place, so every
	 * replacement must be followed by notifyDataSetChanged.
	 */
	private List<Map<String,Object>> datas;
	private MyAdapter adapter ;
	private ListView listView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_more);
		setTitle("添加计划");
		setItemLeft(R.drawable.abc_clear);
		// initView has to run first, because initData attaches the adapter to listView.
		initView();
		initData();
	}
	@Override
	public void finish() {
		super.finish();
		finishWithAnim(R.anim.push_down_out);
	}
	
	/**
	 * 初始化ui
	 */
	private void initView(){
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
	}
	
	
	/**
	 * 初始化数据
	 */
	private void initData() {
		datas = new ArrayList<Map<String,Object>>();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		
		// Same key that doHttp writes after a successful fetch, so once a fetch has succeeded,
		// later visits skip the request.
		List<Map<String,Object>> caches = (List<Map<String,Object>>) getAppData("plan_allTypes");
		
		if(caches != null){
			datas = caches;
			adapter.notifyDataSetChanged();
		}else{
			// Posted through the list view with a 1000 ms delay, so the request runs on the UI
			// thread after onCreate has returned.
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					doHttp();
				}
			}, 1000L);
		}
		
	}

	
	/**
	 * http请求
	 */
	private void doHttp() {
		// With no network it returns before showLoading, so no loading indicator is left open.
		if (notNetwork()) return ;
		showLoading();
		KSHttp.post("/liliao/getPhyList.htm",null,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
				super.onSuccess(statusCode, headers, object);
				try {
					KSLog.print(TAG, "理疗中心==获取所有理疗分类 object:"+object);
					Map<String, Object> map = KSJson.toMap(object);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					// Only status code 8 takes the list branch; any other code shows the server's
					// msg, or a message chosen from the code when msg is empty.
					if (code == 8) {
						List<Map<String,Object>> result = (List<Map<String, Object>>) map.get("result");
						// A missing result leaves the current list and the cache untouched.
						if(result != null){
							putAppData("plan_allTypes", result);
							datas = result;
							adapter.notifyDataSetChanged();
						}
					} else {
						String errorMsg = KSStringUtil.getString(map.get("msg"));
						if (KSStringUtil.isEmpty(errorMsg)) {
							KSToast.showErrorMessage(context, code);
						}else{
							KSToast.showToast(context, errorMsg);
						}
					}
				} catch (Exception e) {
					// Parse failures are only logged, so the list keeps whatever it held before.
					KSLog.printException("理疗中心==获取所有理疗分类出错", e);
				}
				
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// onFinish follows success and failure alike, so the dialog is closed either way.
				dismissProgressDialog();
			}
		});
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		Map<String, Object> map = datas.get(position);
		// The map carries phyId, phyPic, phyName and phyIntro, which the next screen reads to
		// build its header and request.
		openActivity(context, map, PlanMoreListActivity.class);
	}


	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.size();
		}
		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Inflates a row only when the list has no recycled view to reuse.
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_more, parent, false);
			}
			
			Map<String,Object> obj = datas.get(position);
			String pic = KSStringUtil.getString(obj.get("phyPic"));
			
			ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
			TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
			TextView textDesc = KSViewHolder.get(convertView, R.id.textDesc);
			
			// phyPic is passed through getImageUrl before loading, so it is handed over raw rather
			// than as a finished URL.
			ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(pic), imageView);

			textTitle.setText(KSStringUtil.getString(obj.get("phyName")));
			textDesc.setText(KSStringUtil.getString(obj.get("phyIntro")));
			
			return convertView;
		}
		
	}

}
