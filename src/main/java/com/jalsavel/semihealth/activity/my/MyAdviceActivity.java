/*
 * Builds a feedback form in code and posts its text to the server's feedback endpoint. initView
 * fills the R.id.setting container with a 500-character input card, an "other ways" title and one
 * settings row that copies a fixed number to the clipboard on long press. The layout's submit
 * button reaches doSaveHandler through clickHandler. doSaveHandler checks the network, rejects
 * empty text, sends app version, user id and content, and shows a progress dialog until the
 * request finishes. A body statusCode of 8 closes the screen with a success toast, and any other
 * code shows an error message.
 */
package com.jalsavel.semihealth.activity.my;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MyAdviceActivity extends BaseActivity implements OnFocusChangeListener {

	/**
	 * Holds the feedback text that doSaveHandler reads, so initView must have run before the
	 * submit button can be handled.
	 */
	private EditText editView;//意见

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_my_adbice);

		setTitle(getString(R.string.myself_feedback));
		initView();
	}

	private void initView() {
		// Views are appended to this container in order: the input card, then the title, then the
		// other-ways card, which sets their vertical order on screen.
		LinearLayout parent = (LinearLayout) this.findViewById(R.id.setting);
		LinearLayout setting = KSUIUtil.newSettingBgView(this);

		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		linearLayout.setGravity(Gravity.CENTER_VERTICAL);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		// 10dp of padding on every side, and a minimum height of 50dp so the card keeps its size
		// even before the EditText measures.
		int padding10 = KSUIUtil.dip2px(this, 10);
		linearLayout.setPadding(padding10, padding10, padding10, padding10);
		linearLayout.setMinimumHeight(KSUIUtil.dip2px(this, 50));
		linearLayout.setBackgroundResource(R.drawable.setting_line_bg);

		editView = new EditText(this);
		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		leftParams.leftMargin = KSUIUtil.dip2px(this, 5);
		leftParams.rightMargin = KSUIUtil.dip2px(this, 5);
		editView.setLayoutParams(leftParams);
		editView.setTextSize(16f);
		editView.setTextColor(Color.BLACK);
		// LengthFilter caps both typed and pasted input at 500 characters, the same limit the
		// caption below shows.
		InputFilter[] filters = new InputFilter[] { new InputFilter.LengthFilter(500) };
		editView.setFilters(filters);
		editView.setLines(5);//行数
		editView.setGravity(Gravity.TOP);//顶头显示
		// onFocusChange moves the caret to the end of the text whenever focus changes.
		editView.setOnFocusChangeListener(this);
		editView.setHint("为了更好地为您服务，请务必详细描述您的问题，以便我们做出更好的改进");
		linearLayout.addView(editView);

		TextView descText = new TextView(this);
		LinearLayout.LayoutParams leftParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftParams2.leftMargin = KSUIUtil.dip2px(this, 5);
		leftParams2.rightMargin = KSUIUtil.dip2px(this, 5);
		leftParams2.weight = 1;
		descText.setLayoutParams(leftParams2);
		descText.setTextColor(Color.GRAY);
		descText.setTextSize(12f);
		descText.setText("请输入您的反馈意见（500个字符以内）");
		linearLayout.addView(descText);
		setting.addView(linearLayout);

		parent.addView(setting);

		TextView titleText = new TextView(context);
		LinearLayout.LayoutParams leftParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		leftParams1.leftMargin = KSUIUtil.dip2px(context, 15);
		leftParams1.topMargin = KSUIUtil.dip2px(context, 10);
		titleText.setLayoutParams(leftParams1);
		titleText.setTextColor(this.getResources().getColor(R.color.myself_adbfont));
		titleText.setTextSize(16f);
		titleText.setText("其他途径");
		parent.addView(titleText);

		LinearLayout layView = KSUIUtil.newSettingBgView(this);
		// Row content goes to KSUIUtil.addSettingLineView as a map keyed by valueId (a string
		// resource id) and numTextId. The returned row is the view that gets the long-press
		// listener.
		HashMap<String, Object> params = new HashMap<>();
		params.put("valueId", R.string.myself_qqcrowd);
		params.put("numTextId","12345678");
		LinearLayout lay = KSUIUtil.addSettingLineView(this, layView, params, true);
		lay.setOnLongClickListener(new OnLongClickListener() {

			@SuppressLint("NewApi")
			@Override
			public boolean onLongClick(View arg0) {
				try {
					// The same string that is passed as numTextId above, so the two must change
					// together.
					String recContent = "12345678";
					// Any failure while getting the clipboard or setting the clip is caught and
					// logged, so the success toast is shown only after a clip has been set.
					ClipboardManager cbm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
					ClipData data = ClipData.newPlainText("data", recContent);
					cbm.setPrimaryClip(data);
					KSToast.showToast(context, "复制成功!");
				} catch (Exception e) {
					KSLog.printException("意见反馈", e);
				}
				// Returning false leaves the long press unconsumed, so the view's own long-click
				// handling still runs.
				return false;
			}
		});

		parent.addView(layView);
	}

	@Override
	public void clickHandler(View view) {
		// Only the submit button id is handled. Clicks on any other id do nothing.
		switch (view.getId()) {
			case R.id.adbice_btn:
				doSaveHandler();
				break;
		}
	}

	/** 意见反馈 */
	public void doSaveHandler() {
		try {
			// Returns with no request and no dialog when notNetwork() reports true.
			if (notNetwork())
				return;
			// Trimmed so that input made only of whitespace counts as empty.
			String count = KSStringUtil.getString(editView.getText().toString()).trim();

			// Validation messages collect in sb, and any message aborts before the request is
			// built. Today there is one check, the empty-content test.
			StringBuffer sb = new StringBuffer();

			if (KSStringUtil.isEmpty(count))
				sb.append("请输入您要反馈的内容！");

			if (KSStringUtil.isNotEmpty(sb.toString())) {
				KSToast.showToast(this, sb);
				return;
			}

			RequestParams params = new RequestParams();
			params.put("csversion", this.getString(R.string.app_version));
			// With no login info, or with an empty userId in it, the id falls back to "123456", so
			// the request always carries a userId.
			Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
			String userId = "123456";
			if (user != null)
				userId = KSStringUtil.getString(user.get("userId"));
			if(KSStringUtil.isEmpty(userId))
				userId = "123456";

			params.put("userId",userId);
			params.put("feedContent", count);

			// Declared final so that onFinish in the handler below can dismiss it.
			final LoadingDialog dialog = showProgressDialog(context, "意见反馈中");

			KSHttp.post("/app/appuser/feedback.htm", params, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject content) {
					super.onSuccess(statusCode, headers, content);
					try {
						// statusCode is read from the JSON body, not from the HTTP status. Only 8
						// counts as success. Any other value goes to showErrorMessage, and a parse
						// error falls into the generic failure message.
						Map<String,Object> result = KSJson.toMap(content);
						int state = KSStringUtil.getInt(result.get("statusCode"));
						if(state==8){
							KSToast.showToastLong(MyAdviceActivity.this, getString(R.string.success_suggest));
							finish();
						}else{
							KSToast.showErrorMessage(MyAdviceActivity.this,state);
						}
					} catch (Exception e) {
						KSToast.showErrorMessage(MyAdviceActivity.this, getString(R.string.comm_failure));
						KSLog.printException(TAG, e);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					KSToast.showErrorMessage(MyAdviceActivity.this, getString(R.string.comm_failure));
					KSLog.printException(TAG, throwable);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					KSToast.showErrorMessage(MyAdviceActivity.this, getString(R.string.comm_failure));
					KSLog.printException(TAG, throwable);
				}

				@Override
				public void onFinish() {
					super.onFinish();
					dialog.dismiss();
					try {
						KSUIUtil.hideKeyboard(MyAdviceActivity.this);
					} catch (Exception e) {
					}
				}
			});
		} catch (Throwable e) {
			// Any error thrown while building or starting the request is logged here, and the
			// screen stays open.
			KSLog.printException("保存意见反馈时出错", e);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The cast assumes the listener sits only on an EditText. In initView it is registered
		// only on editView.
		EditText editText = (EditText) v;
		editText.setSelection(editText.getText().toString().length());
	}
}
