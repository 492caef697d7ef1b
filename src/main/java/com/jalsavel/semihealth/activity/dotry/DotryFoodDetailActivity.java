/*
 * Shows the details of one food item from the map in the inherited data field. The name, image and
 * summary are filled in at once from that map. The "fid" in the same map is posted to
 * /tongue/loadfoodinfo.htm, and the reply's "info" and "content" fill the two lower text views
 * when it arrives. initView must run before initData, because the response handler writes to the
 * views that initView looks up. With no data the views are blanked and no request is made.
 */
package com.jalsavel.semihealth.activity.dotry;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

public class DotryFoodDetailActivity extends BaseActivity{

	private ImageView imageView;
	private TextView textAlert;//食物介绍
	private TextView textDesc;
	private TextView textContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dotry_fooddetail);
		initView();
		initData();
	}

	private void initView(){
		imageView = (ImageView) findViewById(R.id.imageView);
		textAlert = (TextView) findViewById(R.id.textAlert);
		textDesc = (TextView) findViewById(R.id.textDesc);
		textContent = (TextView) findViewById(R.id.textContent);
		// Without data every text is cleared and the image is hidden, so the layout shows nothing
		// left over.
		if(data==null) {
			imageView.setImageDrawable(null);
			imageView.setVisibility(View.GONE);
			textAlert.setText("");
			textDesc.setText("");
			textContent.setText("");
		}else {
			String pic = KSStringUtil.getString(data.get("pic"));
			String name = KSStringUtil.getString(data.get("name"));
			String summary = KSStringUtil.getString(data.get("summary"));
			setTitle(name);
			ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(pic),imageView);
			imageView.setVisibility(View.VISIBLE);
			textAlert.setText(summary);

			// The description and content start blank and are filled only by the response handled
			// in initData.
			textDesc.setText("");
			textContent.setText("");
		}
	}

	private void initData(){
		// There is nothing to request without data, and initView has already cleared the views.
		if(data==null) return;
		String fid = KSStringUtil.getString(data.get("fid"));
		RequestParams params = new RequestParams();
		params.put("fid",fid);
		KSHttp.post("/tongue/loadfoodinfo.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// A parse or cast failure, such as a missing "result" map, is logged here, and
				// the two fields stay blank.
				try {
					Map<String,Object> map = KSJson.toMap(response);
					int code = KSStringUtil.getInt(map.get("statusCode"));
					// Only a statusCode of 8 fills the views; any other code leaves them blank and
					// shows no message.
					if(code==8) {
						Map<String,Object> result = (Map<String, Object>) map.get("result");
						String info = KSStringUtil.getString(result.get("info"));
						String content = KSStringUtil.getString(result.get("content"));
						textDesc.setText(info);
						textContent.setText(content);
					}
				} catch (Exception e) {
					KSLog.printException("读取食物详情出错", e);
				}
			}
		});
	}

}
