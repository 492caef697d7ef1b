/*
 * Lists the items of one category, received as the inherited data map, under a header made from
 * its picture, name and intro. Items come from the cache key "plan_typeList" plus phyId, or from a
 * server request that fills that key. Tapping a row's image button toggles its itemId in
 * selectIds, and tapping the rest of the row opens PlanDetailActivity. The confirm button opens
 * KSDialogPlan when at least one item is selected. Confirming posts the selection with the days
 * and reminder settings, then sends refresh broadcasts and calls finishAll with MainActivity.
 */
package com.jalsavel.semihealth.activity.plan;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSDialogPlan;
import com.jalsavel.semihealth.customui.KSViewHolder;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * 计划更多分类列表界面
 *
 */
public class PlanMoreListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

	private List<Map<String,Object>> datas;
	private MyAdapter adapter ;
	private ListView listView;
	/**
	 * Ids of the ticked items; as a set, a repeated tap cannot add an id twice. getView reads it
	 * to redraw check marks, so the selection survives scrolling and row recycling.
	 */
	private Set<String> selectIds;
	private AlertDialog selectDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_plan_morelist);
		setTitle("添加计划");
		initView();
		initData();
	}
	
	/**
	 * Activity销毁
	 */
	@Override
	public void finish() {
		super.finish();
		//关闭对话框
		if(selectDialog != null){
			selectDialog.dismiss();
		}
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
		selectIds = new HashSet<String>();
		datas = new ArrayList<Map<String,Object>>();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		
		// With no category map, the header and list stay empty and no request is made.
		if(data!=null){
			String pic = KSStringUtil.getString(data.get("phyPic"));
			ImageView imageView = (ImageView) findViewById(R.id.imageView);
			TextView textTitle = (TextView) findViewById(R.id.textTitle);
			TextView textDesc = (TextView) findViewById(R.id.textDesc);
			
			ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(pic), imageView);
			
			textTitle.setText(KSStringUtil.getString(data.get("phyName")));
			textDesc.setText(KSStringUtil.getString(data.get("phyIntro")));
			
			String phyId = KSStringUtil.getString(data.get("phyId"));
			// One cache entry per category, for example phyId "3" gives key "plan_typeList3", so
			// switching categories never shows another category's items.
			List<Map<String,Object>> caches = (List<Map<String,Object>>)getAppData("plan_typeList" + phyId);
			if(caches != null){
				datas = caches;
				adapter.notifyDataSetChanged();
			}else{
				doHttp();
			}
		}
		
	}

	
	/**
	 * http请求
	 */
	private void doHttp() {
		if (notNetwork()) return ;
		showLoading();
		RequestParams params = new RequestParams();
		// Final so the callback caches the result under the same phyId the request used.
		final String phyId = KSStringUtil.getString(data.get("phyId"));
		params.put("phyId", phyId);
		KSHttp.post("/liliao/getPhyItemList.htm",params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
				super.onSuccess(statusCode, headers, object);
				try {
					KSLog.print(TAG, "理疗中心==分类下的理疗项目 object:"+object);
					Map<String, Object> map = KSJson.toMap(object);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if (code == 8) {
						List<Map<String,Object>> result = (List<Map<String, Object>>) map.get("result");
						if(result != null){
							putAppData("plan_typeList"+phyId, result);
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
					KSLog.printException("理疗中心==获取所有理疗分类出错", e);
				}
				
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				dismissProgressDialog();
			}
		});
	}

	/**
	 * 添加计划任务
	 * @param days
	 * @param pushEnable
	 * @param pushTime
	 */
	private void doAddTask(int days,boolean pushEnable,String pushTime){
		if (notNetwork()) return ;
		showProgressDialog(context, "计划添加中");
		String itemIds = "";
		// Joins ids with a trailing comma, for example {"5","9"} gives "5,9," or "9,5,", since
		// HashSet iteration order is unspecified.
		for(String itemId:selectIds){
			itemIds = itemIds + itemId+",";
		}
		RequestParams params = new RequestParams();
		params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
		params.put("itemIds", itemIds);
		// All values go as strings: days 7 becomes "7", and pushEnable becomes "true" or "false";
		// canChallenge is always sent as "false".
		params.put("days", ""+days);
		params.put("pushEnable", ""+pushEnable);
		params.put("pushTime", pushTime);
		params.put("canChallenge", "false");
		KSHttp.post("/liliao/addPhyTask.htm",params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
				super.onSuccess(statusCode, headers, object);
				try {
					KSLog.print(TAG, "理疗中心==添加理疗任务 object:"+object);
					Map<String, Object> map = KSJson.toMap(object);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if (code == 8) {
						KSToast.showToast(context, "添加成功");
						// Picks the broadcasts: if a plan already exists today, only
						// "plan_refreshindex" is sent; otherwise "main_refreshindex" and
						// "plan_showindexandrefresh" are sent. Both branches then call finishAll
						// with MainActivity.
						boolean todayHasPlan = KSStringUtil.getBoolean(getAppData("plan_todayHasPlan"));
						if(todayHasPlan){
							KSUIUtil.sendBroadcast(context, "plan_refreshindex", null);
							KSActivityManager.getInstance().finishAll(MainActivity.class);
						}else{
							KSUIUtil.sendBroadcast(context, "main_refreshindex", null);
							KSUIUtil.sendBroadcast(context, "plan_showindexandrefresh", null);
							KSActivityManager.getInstance().finishAll(MainActivity.class);
						}
					} else {
						// Same error handling as the list request: show the server msg, or a
						// message chosen from the code when msg is empty.
						String errorMsg = KSStringUtil.getString(map.get("msg"));
						if (KSStringUtil.isEmpty(errorMsg)) {
							KSToast.showErrorMessage(context, code);
						}else{
							KSToast.showToast(context, errorMsg);
						}
					}
				} catch (Exception e) {
					KSLog.printException("理疗中心==添加理疗任务出错", e);
				}
			}
			
			@Override
			public void onFinish() {
				super.onFinish();
				// Closes the "计划添加中" dialog after success or failure.
				dismissProgressDialog();
			}
		});
	}

	
	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
		case R.id.buttonConfirm:
			// Blocks the dialog until at least one item is ticked.
			if(selectIds.size() == 0){
				KSToast.showToast(context, "还没选择调理方！");
			}else{
				showSettingDialog();	
			}
			break;
		default:
			break;
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// getItem is typed to return a Map, so no cast is needed here.
		Map<String, Object> item = adapter.getItem(position);
		openActivity(context, item, PlanDetailActivity.class);
	}


	private class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return datas.size();
		}
		@Override
		public Map<String,Object> getItem(int position) {
			return datas.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			if(convertView == null){
				convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_more_list, parent, false);
			}
			
			Map<String,Object> obj = getItem(position);
			// Rows come from the recycler, so each field below is reset on every call and no value
			// is left over from a reused row.
			TextView textTip = KSViewHolder.get(convertView, R.id.textTip);
			TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
			ImageButton imageButton = KSViewHolder.get(convertView, R.id.imageButton);
			TextView textPoint = KSViewHolder.get(convertView, R.id.textPoint);
			
			int followers = KSStringUtil.getInt(obj.get("followers"));
			int basePoint = KSStringUtil.getInt(obj.get("basePoint"));
			
			// The follower count is formatted by getStringWan, with "人" appended.
			textTip.setText(KSStringUtil.getStringWan(followers)+"人");
			
			textTitle.setText(KSStringUtil.getString(obj.get("itemName")));
			
			// The tag carries the itemId, so onClick knows which item was tapped without a
			// position.
			imageButton.setTag(KSStringUtil.getString(obj.get("itemId")));
			// The icon is recomputed from selectIds because a recycled button may still show
			// another row's state.
			imageButton.setImageResource(selectIds.contains(imageButton.getTag()) ? R.drawable.checkbox_checked_circle : R.drawable.checkbox_normal_circle);
			// Button taps go to onClick, separate from onItemClick, which handles the rest of the
			// row.
			imageButton.setOnClickListener(PlanMoreListActivity.this);
			
			
			//设置背景颜色
			if(position % 2 == 0){
				convertView.setBackgroundResource(R.drawable.shape_listview_reverse);
			}else{
				convertView.setBackgroundResource(R.drawable.shape_listview);
			}
			
			textPoint.setText("指数:"+basePoint);
			
			return convertView;
		}
		
	}


	@Override
	public void onClick(View view) {
		// In the shown code only the row image buttons register this listener, so the cast holds.
		ImageButton imageButton = (ImageButton) view;
		String itemId = (String) imageButton.getTag();
		boolean isCheck = selectIds.contains(itemId);
		// Toggles both the icon and the set in place; getView later shows the same state, so no
		// adapter notify is needed.
		if(isCheck){
			imageButton.setImageResource(R.drawable.checkbox_normal_circle);
			selectIds.remove(itemId);
		}else{
			imageButton.setImageResource(R.drawable.checkbox_checked_circle);
			selectIds.add(itemId);
		}
	}


	/**
	 * 显示设置提醒对话框
	 */
	private void showSettingDialog(){
		// The "taskRule" app-data value, converted with getString, is handed to the dialog.
		String rule = KSStringUtil.getString(getAppData("taskRule"));
		KSDialogPlan dialog = new KSDialogPlan(context,rule){
			@Override
			public void doConfirm(int days, boolean pushEnable,	String pushTime) {
				// Starts the add request before the dialog's own confirm handling runs.
				doAddTask(days,pushEnable,pushTime);
				super.doConfirm(days, pushEnable, pushTime);
			}
		};
		dialog.show();
	}

}
