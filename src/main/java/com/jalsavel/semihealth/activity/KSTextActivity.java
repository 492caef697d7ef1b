/*
 * Edits one profile field of the logged-in user, described by the "data" map passed in the intent.
 * The map sets the title, the starting text, an optional length limit, the hint and the field
 * name, and the field name picks the input style. Saving posts the userId and the field to the
 * update endpoint. On success the new value goes into the stored login user, and that updated map
 * returns to the caller as the result.
 */
package com.jalsavel.semihealth.activity;

import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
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

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 用于编辑一些字段的信息
 */
public class KSTextActivity extends BaseActivity implements OnFocusChangeListener{

	private EditText editView;
	private TextView tip;
	/**
	 * Filled once in initData from the "data" extra. saveData reads fieldName and title from it
	 * again, so it must be set before the save button is used.
	 */
	private Map<String,Object> data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_textedite);
		// initView must run first, because initData writes into editView and tip.
		initView();
		initData();
	}
	
	private void initView() {
		setItemRightText(getString(R.string.comm_save));
		editView = (EditText)findViewById(R.id.editView);
		tip = (TextView)findViewById(R.id.tip);
	}
	
	private void initData() {
		data = (Map<String,Object>)getIntent().getSerializableExtra("data");
		String tiStr = KSStringUtil.getString(data.get("title"));
		setTitle(tiStr);
		String value = KSStringUtil.getString(data.get("content"));
		// A length of zero or less adds no filter, so input is unlimited. For example, a length of
		// 20 caps the text at 20 characters.
		int lenght = KSStringUtil.getInt(data.get("length"));
		if(lenght>0){
			InputFilter[] filters = {new InputFilter.LengthFilter(lenght)};
			editView.setFilters(filters);
		}
		String fileName = KSStringUtil.getString(data.get("fieldName"));
		// The signature field gets a five-line box with the text starting at the top, and line
		// breaks are allowed.
		if("signature".equals(fileName)){
			editView.setMinimumHeight(KSUIUtil.dip2px(this, 60f));
			editView.setLines(5);
			editView.setGravity(Gravity.TOP);
			editView.setOnFocusChangeListener(this);
			editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		}else if("mobile".equals(fileName)){ //手机号
			editView.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		//如果是昵称，则最多只允许输入15个字符，超出的去除
		if("nickName".equals(fileName) && value.length() > 15){
			value = value.substring(0, 15);
		}
		
		editView.setText(value);
		// Puts the cursor after the last character so typing continues the existing value.
		editView.setSelection(value.length());
		tip.setText(KSStringUtil.getString(data.get("tip")));
	}
	
	@Override
	public void actionBarClick(View v) {
		switch (v.getId()) {
		case R.id.barItemRightText:
			//点击保存
			KSUIUtil.hideKeyboard(this);
			saveData();
			break;
		default:
			super.actionBarClick(v);
			break;
		}
	}

	
	private void saveData() {
		if(notNetwork()){
			return;
		}
		// Trimmed, so input made only of spaces counts as empty.
		final String count = editView.getText().toString().trim();
		// Only nickName rejects empty input. Other fields send an empty string and so clear the
		// value on the server.
		if(KSStringUtil.isEmpty(count)){
			//昵称不能为空
			String fileName = KSStringUtil.getString(data.get("fieldName"));
			if("nickName".equals(fileName)){
				KSToast.showToast(context,getString(R.string.valid_emptynickName));
				return;
			}
		}
		// The field name is also the request parameter name, so the parameter key changes with the
		// field being edited.
		final String fieldName = KSStringUtil.getString(data.get("fieldName"));
		RequestParams params = new RequestParams();
		// userId comes from the stored login user. Without a stored user nothing is sent and the
		// screen stays open.
		Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
		if (user == null) {
			return;
		}
		params.put("userId", KSStringUtil.getString(user.get("userId")));
		params.put(fieldName, count);
		String tiStr = KSStringUtil.getString(data.get("title"));
		// The dialog title is the field title plus "saving". It is dismissed in onFinish.
		final LoadingDialog dialog = showProgressDialog(context,tiStr+"保存中");
		KSHttp.post("/app/appuser/update.htm", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					Map<String, Object> retData = KSJson.toMap(response);
					int statusCode1 = KSStringUtil.getInt(retData.get("statusCode"));
					// Only a statusCode of 8 in the response body counts as success. Any other
					// code goes to showErrorMessage.
					if (statusCode1 == 8) {
						KSToast.showToast(KSTextActivity.this,getString(R.string.success_modify));
						// Re-reads the stored user so the new value is saved locally before the
						// screen closes.
						Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
						user.put(fieldName, count);
						LocalFileImpl.getInstance().saveLoginUserInfo(context, user);
						// Closes the screen and hands the updated user map back with result code
						// 300.
						KSUIUtil.finishActivityForResult(KSTextActivity.this, user, 300);
					} else {
						KSToast.showErrorMessage(KSTextActivity.this,statusCode1);
					}
				} catch (Exception e) {
					KSToast.showErrorMessage(KSTextActivity.this,getString(R.string.comm_failure));
					KSLog.printException(TAG, e);
				}
			}
	        // This overload and the next cover a JSON error body and a plain-text error body. Both
	        // show the same message.
	        @Override
	        public void onFailure(int statusCode, Header[] headers,
	                Throwable throwable, JSONObject errorResponse) {
	            super.onFailure(statusCode, headers, throwable, errorResponse);
	            KSToast.showErrorMessage(KSTextActivity.this,getString(R.string.comm_failure));
	        	KSLog.printException(TAG, throwable);
	        }
	        @Override
	        public void onFailure(int statusCode, Header[] headers,
	                String responseString, Throwable throwable) {
	            super.onFailure(statusCode, headers, responseString, throwable);
	            KSToast.showErrorMessage(KSTextActivity.this,getString(R.string.comm_failure));
	        	KSLog.printException(TAG, throwable);
	        }
			@Override
			public void onFinish() {
				super.onFinish();
				dialog.dismiss();
				try{
					KSUIUtil.hideKeyboard(KSTextActivity.this);
				}catch(Exception e){}
			}
	    });
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
}
