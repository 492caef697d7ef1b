/*
 * Runs a yes/no disease self-test. It loads the test for the id in the inherited data map from the
 * server, splits the test's symptom and result texts into parallel arrays, and asks about one
 * symptom at a time as the user answers. slDesc is the shared cursor into both arrays. clickButton
 * does nothing until a successful load has filled seekDescs.
 */
package com.jalsavel.semihealth.activity.discover;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSFilletFrame;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class DiscoverSeekTestDetailsActivity extends BaseActivity{
	private KSFilletFrame symtom;
	/**
	 * btnLalout holds the answer buttons and seekFinish the result panel; the code always shows
	 * one and hides the other.
	 */
	private LinearLayout btnLalout,seekFinish;
	private TextView finishCount;
	private String[] seekDescs,seekResults;
	/**
	 * Index of the symptom currently asked; starts at 0 and is set back to 0 whenever the result
	 * panel is shown or closed.
	 */
	private int slDesc;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_discover_seektest_detail);
		setTitle("疾病自测");
		initView();
		initData();
	}
	//初始化界面
	private void initView(){
		symtom=(KSFilletFrame)findViewById(R.id.symptom);
		btnLalout=(LinearLayout)findViewById(R.id.btn_lay);
		seekFinish=(LinearLayout)findViewById(R.id.seek_finish);
		finishCount=(TextView)findViewById(R.id.finish_count);
		seekFinish.setVisibility(View.GONE);
	}
	//加载数据
	private void initData() {
		// Without a network nothing is requested, so the arrays stay null and clickButton ignores
		// every press.
		if(notNetwork()){//判断网络
			
		}else{
			this.requestHttp();
		}
	}
	//请求数据
	public void requestHttp(){
		this.showLoading();
	    RequestParams params=new RequestParams();
	    // testId is read from the data map provided through BaseActivity and sent as the only
	    // request parameter.
	    String seekId = KSStringUtil.getString(data.get("testId"));
	    params.put("testId", seekId);
	    KSHttp.post("/app/diseasetest/load.htm", params, new JsonHttpResponseHandler(){

	    	@Override
	    	public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
	    		super.onSuccess(statusCode, headers, response);
	    		try {
	    			Map<String, Object> map=KSJson.toMap(response);
	    			int errorCode  = KSStringUtil.getInt(map.get("statusCode"));
	    			// Status code 8 is treated as success; any other code is handed to KSToast to
	    			// show its matching message.
	    			if(errorCode==8){
	    				
	    				seekDescs = null;
	    				seekResults = null;
	    				Map<String, Object> result  = (Map<String, Object>) map.get("result");
	    				String seekDesc  = KSStringUtil.getString(result.get("testDesc"));
	    				String seekResult  = KSStringUtil.getString(result.get("testResult"));
	    				// Both texts are split on '§' into arrays indexed alike, so seekResults[i]
	    				// is the outcome for answering yes to seekDescs[i]; for example testDesc
	    				// 'A§B§C' gives three symptoms.
	    				seekDescs = seekDesc.split("§");
	    				seekResults = seekResult.split("§");
	    				KSFilletFrame describe=(KSFilletFrame)findViewById(R.id.describe);
	    				String intro = KSStringUtil.getString(result.get("testIntro"));
	    				// Line breaks are stripped from the introduction before it is shown.
	    				intro = intro.replaceAll("\r|\n", "");
	    				describe.initData(R.string.seektest_describe, intro);
	    				KSFilletFrame symtom=(KSFilletFrame)findViewById(R.id.symptom);
	    				symtom.initData(R.string.seektest_symptom,KSStringUtil.getString(seekDescs[slDesc]));
	    			}else{
	    				KSToast.showErrorMessage(getBaseContext(), errorCode);
	    			}
	    		} catch (Exception e) {
	    			// Any exception while reading the response, such as a missing result map, ends
	    			// in a generic failure toast and a log entry.
	    			KSToast.showErrorMessage(getBaseContext(), getResources().getString(R.string.comm_failure));
	    			KSLog.printException(TAG, e);
	    		}
	    	}
	    	@Override
	    	public void onFinish() {
	    		super.onFinish();
	    		// onFinish follows both success and failure, so the loading dialog closes either
	    		// way.
	    		dismissProgressDialog();
	    	}
	    });
	}
    //按钮点击事件
	public void clickButton(View v){
		if(seekDescs!=null && seekDescs.length>0){
			int id=v.getId();
			if(id==R.id.seektest_yes){
				if(slDesc<=seekDescs.length-1){
					String descStr = "";
					if(seekResults!=null){
						// Shows the result text for the symptom just confirmed, or an empty string
						// when no results were loaded.
						descStr = seekResults[slDesc];
					}
					btnLalout.setVisibility(View.GONE);
					symtom.setVisibility(View.GONE);
					seekFinish.setVisibility(View.VISIBLE);
					TextView fTitle=(TextView)seekFinish.findViewById(R.id.finish_title);
					fTitle.setVisibility(View.VISIBLE);
					finishCount.setText(KSStringUtil.getString(descStr));
					// Resetting to 0 and reloading the first symptom prepares the hidden question
					// view for when the finish button brings it back.
					slDesc=0;
					symtom.initData(R.string.seektest_symptom,KSStringUtil.getString(seekDescs[slDesc]));
				}
			}else if(id==R.id.seektest_no){
				// "No" moves to the next symptom; once every symptom is answered "no", the
				// overall summary replaces the question.
				slDesc++;
				// With three symptoms, the third 'no' makes slDesc 3, which fails this test and
				// shows the overall summary instead.
				if(slDesc<seekDescs.length){
					symtom.initData(R.string.seektest_symptom,KSStringUtil.getString(seekDescs[slDesc]));
				}else{
					btnLalout.setVisibility(View.GONE);
					symtom.setVisibility(View.GONE);
					seekFinish.setVisibility(View.VISIBLE);
					TextView fTitle=(TextView)seekFinish.findViewById(R.id.finish_title);
					// The summary hides the finish title, while the 'yes' path shows it above the
					// specific result.
					fTitle.setVisibility(View.GONE);
					finishCount.setText(R.string.seektest_overall);
					slDesc=0;
				}
			}else if(id==R.id.seektest_finish){
				// The finish button reverses the panel swap and restarts the test at the first
				// symptom.
				btnLalout.setVisibility(View.VISIBLE);
				symtom.setVisibility(View.VISIBLE);
				seekFinish.setVisibility(View.GONE);
				slDesc=0;
				symtom.initData(R.string.seektest_symptom, KSStringUtil.getString(seekDescs[slDesc]));
			}
		}
	}
}
