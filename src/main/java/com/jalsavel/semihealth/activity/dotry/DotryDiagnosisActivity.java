/*
 * Shows a symptom checklist for the last saved result and posts the chosen symptom group for a
 * deeper diagnosis. initData installs the adapter and calls doHttpLoad, which fills datas from the
 * server and appends one empty map so that the last row becomes a confirm button. Taps toggle row
 * positions in selectPosition, and the adapter reads that set to draw checkboxes. The confirm
 * button calls doHttpConfirm, which sums scores per questionCode across the selected rows and
 * sends the code with the highest total. A successful reply replaces the saved last result,
 * refreshes other screens by broadcast, and opens the result screen.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

public class DotryDiagnosisActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private String hisId;
	private ListView listView;
	private MyAdapter adapter;
	/**
	 * Positions of checked rows, used as indices into datas. The set is not cleared when datas is
	 * replaced.
	 */
	private Set<Integer> selectPosition;
	/**
	 * Server question rows plus one trailing empty map that stands for the confirm row. It starts
	 * empty until the load succeeds.
	 */
	private List<Map<String, Object>> datas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dotry_diagnosis);
		setTitle("智能医生问诊");
		initView();
		initData();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
	}

	private void initData() {
		selectPosition = new HashSet<Integer>();
		datas = new ArrayList<Map<String, Object>>();
		adapter = new MyAdapter();
		listView.setAdapter(adapter);
		doHttpLoad();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The last position is the confirm row, so it can never be selected. With an empty list
		// this compares against -1 and there are no rows to click.
		if(position != datas.size() - 1) {
			boolean isCheck = selectPosition.contains(position);
			if(isCheck) {
				// position is boxed to an Integer here, so this removes the value from the set; a
				// Set has no remove-by-index.
				selectPosition.remove(position);
			} else {
				selectPosition.add(position);
			}
			adapter.notifyDataSetChanged();
		}
	}

	private class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Map<String, Object> getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Two view types keep a recycled confirm row from being reused as a question row, or the
		 * reverse.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is only the last row, which is the confirm button; every other row is type 1.
			return position == datas.size() - 1 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int curType = getItemViewType(position);
			if(curType == 0) {
				if(convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_main_confirm, parent, false);
				}
				Button button = KSViewHolder.get(convertView, R.id.buttonConfirm);
				button.setText("选好了");
				// The listener is set again on each bind, so it always reads the current
				// selectPosition when clicked.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// With nothing selected, the user must first confirm that none of the
						// symptoms apply; the request then goes out with an empty questionCode.
						if(selectPosition.size() == 0) {
							AlertDialog.Builder builder = newConfirmDialog("是否确认没有以上症状？");
							builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									doHttpConfirm();
								}
							});
							builder.create().show();
						} else {
							doHttpConfirm();
						}
					}
				});
			} else {
				if(convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_main_diagnosis, parent, false);
				}
				Map<String, Object> obj = getItem(position);
				TextView textIndex = KSViewHolder.get(convertView, R.id.textIndex);
				TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
				ImageButton imageButton = KSViewHolder.get(convertView, R.id.imageButton);
				// Row numbers shown to the user are one-based, while positions stay zero-based.
				textIndex.setText((position + 1) + ".");
				textTitle.setText(KSStringUtil.getString(obj.get("question")));
				// The background is set on every bind because a recycled view still carries the
				// previous row's background.
				if(position % 2 == 0) {
					convertView.setBackgroundResource(R.drawable.shape_listview_reverse);
				}else {
					convertView.setBackgroundResource(R.drawable.shape_listview);
				}
				if(selectPosition.contains(position)) {
					imageButton.setImageResource(R.drawable.checkbox_checked_circle);
				} else {
					imageButton.setImageResource(R.drawable.checkbox_normal_circle);
				}
			}
			return convertView;
		}
	}

	private void doHttpLoad() {
		// The request runs only when notNetwork() returns false; otherwise nothing loads and the
		// list stays empty.
		if(!notNetwork()) {
			showLoading();
			// The question list depends on the code stored in the last saved result.
			Map<String, Object> result = LocalFileImpl.getInstance().getLastResult(context);
			String code = KSStringUtil.getString(result.get("code"));
			RequestParams params = new RequestParams();
			params.put("code", code);
			KSHttp.post("/tongue2/questionList.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					try {
						KSLog.print("深度诊断==获取问诊列表object:" + object);
						Map<String, Object> map = KSJson.toMap(object);
						int code = KSStringUtil.getInt(map.get("statusCode"));
						// Status 8 is the only success value; any other status shows the server
						// msg, or a message looked up by status when msg is empty.
						if(code == 8) {
							List<Map<String, Object>> result = (List<Map<String, Object>>) map.get("result");
							if(result != null) {
								// The adapter reads the datas field directly, so replacing it and
								// then calling notifyDataSetChanged is enough to show the new
								// rows.
								datas = result;
								// This appended empty map is the placeholder for the confirm row;
								// getItemViewType and onItemClick both rely on it being last.
								datas.add(new HashMap<String, Object>());
								adapter.notifyDataSetChanged();
							}
						} else {
							String errorMsg = KSStringUtil.getString(map.get("msg"));
							if(KSStringUtil.isEmpty(errorMsg)) {
								KSToast.showErrorMessage(context, code);
							} else {
								KSToast.showToast(context, errorMsg);
							}
						}
					} catch(Exception e) {
						KSLog.printException("体检过程==获取问诊列表出错" , e);
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					dismissProgressDialog();
				}
			});
		}
	}

	private void doHttpConfirm() {
		if(!notNetwork()) {
			showProgressDialog(context, "深度诊断中");
			// These defaults are sent when nothing is selected: an empty code with score 0.
			String resultCode = "";
			int resultScore = 0;
			if(selectPosition.size() > 0) {
				Map<String, Object> map = new HashMap<String, Object>();
				// Scores add up per questionCode. For example, selected rows A/2, A/3 and B/4 give
				// A=5 and B=4.
				for(Iterator<Integer> iterator = selectPosition.iterator(); iterator.hasNext();) {
					int position = iterator.next();
					Map<String, Object> obj = adapter.getItem(position);
					String questionCode = KSStringUtil.getString(obj.get("questionCode"));
					int questionScore = KSStringUtil.getInt(obj.get("questionScore"));
					int value = KSStringUtil.getInt(map.get(questionCode));
					map.put(questionCode, value + questionScore);
				}
				KSLog.print(TAG, "深度诊断==selectPosition:" + selectPosition);
				KSLog.print(TAG, "深度诊断==map:" + map);
				for(Iterator<String> iterator = map.keySet().iterator(); iterator.hasNext();) {
					String code = iterator.next();
					int score = KSStringUtil.getInt(map.get(code));
					// Only a strictly greater score replaces the current best. In the example
					// above, A=5 wins. On a tie, the first code met in HashMap order wins, and
					// that order is unspecified. A total of 0 or less never beats the starting 0,
					// so resultCode stays empty.
					if(score > resultScore) {
						resultCode = code;
						resultScore = score;
					}
				}
			}
			KSLog.print(TAG, "深度诊断==resultCode:" + resultCode + "  resultScore:" + resultScore);
			Map<String, Object> result = LocalFileImpl.getInstance().getLastResult(context);
			RequestParams params = new RequestParams();
			hisId = KSStringUtil.getString(result.get("hisId"));
			params.put("hisId", hisId);
			params.put("code", KSStringUtil.getString(result.get("code")));
			params.put("questionCode", resultCode);
			KSHttp.post("/tongue2/questionAnalyse.htm", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
					super.onSuccess(statusCode, headers, object);
					try {
						KSLog.print("深度诊断==深度诊断结果object:" + object);
						Map<String, Object> map = KSJson.toMap(object);
						int code = KSStringUtil.getInt(map.get("statusCode"));
						if(code == 8) {
							// The returned result replaces the stored last result, so examcount is
							// copied over from the old one before saving.
							Map<String, Object> result = (Map<String, Object>) map.get("result");
							result.put("examcount", LocalFileImpl.getInstance().getLastResult(context).get("examcount"));
							LocalFileImpl.getInstance().saveLastResult(context, result);
							// After the saved result changes, these broadcasts tell listening
							// screens to reload.
							KSUIUtil.sendBroadcast(context, "main_refreshindex", null);
							KSUIUtil.sendBroadcast(context, "result_refreshindex", null);
							openActivity(context, null, DotryResultAnalyseActivity.class);
							// Finishing this screen removes it from the back stack, so going back
							// from the result screen does not return to this questionnaire.
							finish();
						} else {
							String errorMsg = KSStringUtil.getString(map.get("msg"));
							if(KSStringUtil.isEmpty(errorMsg)) {
								KSToast.showErrorMessage(context, code);
							} else {
								KSToast.showToast(context, errorMsg);
							}
						}
					} catch(Exception e) {
						KSLog.printException("深度诊断==深度诊断结果出错" , e);
					}
				}
				@Override
				public void onFinish() {
					super.onFinish();
					dismissProgressDialog();
				}
			});
		}
	}


}
