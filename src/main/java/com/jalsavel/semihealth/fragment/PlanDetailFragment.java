/*
 * Fetches one item's detail by itemId and shows its content in a WebView. setItemId must be called
 * before onActivityCreated, since initData requests at once. loadData can be called again later.
 * hasLoad stops repeat requests after a success, while a failure or no network leaves it false so
 * a later call retries.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.webkit.WebView;

import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 理疗中心详情
 */
public class PlanDetailFragment extends BaseFragment {
	
	private String itemId;
	/**
	 * Set only after a response with statusCode 8.
	 */
	private boolean hasLoad;
	private WebView webView;

	public PlanDetailFragment() {
		resId = R.layout.fragment_plan_detail;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }
    
    public void setItemId(String itemId) {
    	this.itemId = itemId;
    }
    
    private void initView() {
    	webView = (WebView) getView().findViewById(R.id.webView);
    	KSUIUtil.initWebView(webView);
    }
    
    private void initData() {
    	loadData();
    }
    
    public void loadData() {
    	// Skips the request when content is already loaded or there is no network.
    	if(!hasLoad && KSUIUtil.isNetworkConnected(getActivity())) {
    		doHttp();
        }
    }
    
    private void doHttp() {
		RequestParams params = new RequestParams();
		params.put("itemId", itemId);
		KSHttp.post("/liliao/getPhyItem.htm", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					KSLog.print("理疗中心==获取理疗详情 object:"+response);
					Map<String, Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					if ( code == 8 ) {
						// Set before rendering, so later loadData calls do nothing even if
						// rendering fails.
						hasLoad = true;
						Map<String, Object> result = (Map<String, Object>)map.get("result");
						String itemContent = KSStringUtil.getString(result.get("itemContent"));
						webView.loadUrl(KSStringUtil.getHtmlUrl(itemContent));
					} else {
						String errorMsg = KSStringUtil.getString(map.get("msg"));
						// Prefers the server's message; an empty one falls back to a message
						// chosen by the status code.
						if(KSStringUtil.isEmpty(errorMsg)) {
							KSToast.showErrorMessage(getActivity(), code);
						} else {
							KSToast.showToast(getActivity(), errorMsg);
						}
					}
				} catch (Exception e) {
					KSLog.printException("理疗中心==获取理疗详情出错", e);
				}
			}
		});
	}
}
