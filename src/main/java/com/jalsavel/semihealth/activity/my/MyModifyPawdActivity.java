/*
 * Lets a logged-in user change the password: three length-capped fields are checked locally, then
 * posted to the server, and on success the stored login record is updated and the screen closes.
 * clickHandler runs validForm and then doSubmit, so a request is sent only after every local check
 * passes. Both validation and submission read the login user record from LocalFileImpl. The old
 * password is checked against that record's stored "userPass" before any request, which is why the
 * value is rewritten after a successful change.
 */
package com.jalsavel.semihealth.activity.my;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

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
 * 修改密码界面
 */
public class MyModifyPawdActivity extends BaseActivity {

    /**
     * The three input fields are bound in initView and are read again, trimmed, by both validForm
     * and doSubmit.
     */
    private EditText oldPawd;
    private EditText newPawd;
    private EditText checkPawd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_modifypawd);
        setTitle(R.string.myself_password);
        initView();
    }

    private void initView() {
        oldPawd = (EditText) findViewById(R.id.modify_oldPawd);
        newPawd = (EditText) findViewById(R.id.modify_newPawd);
        checkPawd = (EditText) findViewById(R.id.modify_checkPawd);
        // One LengthFilter array is shared by all three fields and caps each at 16 characters as
        // typed; the 6-character minimum is checked later in validForm.
        InputFilter.LengthFilter[] filterLenth = {new InputFilter.LengthFilter(16)};
        oldPawd.setFilters(filterLenth);
        newPawd.setFilters(filterLenth);
        checkPawd.setFilters(filterLenth);
    }

    @Override
    public void clickHandler(View view) {

        switch (view.getId()) {
            case R.id.modify_btn:
                // When notNetwork reports no connection nothing happens, not even validation.
                if (!notNetwork()) {
                    boolean valid = validForm();
                    //提交
                    if (valid) {
                        doSubmit();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 验证表单提交是否合法
     */
    private boolean validForm() {

        // Checks run in a fixed order and only the first failing one shows a toast; valid becomes
        // true only when all of them pass.
        boolean valid = false;

        String oldPsw = KSStringUtil.getString(oldPawd.getText()).trim();
        String newPsw = KSStringUtil.getString(newPawd.getText()).trim();
        String checkPsw = KSStringUtil.getString(checkPawd.getText()).trim();

        //验证旧密码
        Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
        // The old password is compared with the locally stored userPass, not with the server, so a
        // mismatch stops the flow before any request is made.
        if (!KSStringUtil.getString(user.get("userPass")).equals(oldPsw)) {
            KSToast.showToast(this, "旧密码输入错误");
        }
        //新密码的长度不能小于6位
        else if (newPsw.length() == 0) {
            KSToast.showToast(this, "请输入新密码");
        } else if (newPsw.length() < 6) {
            KSToast.showToast(this, "新密码过于简单，请重新输入");
        } else if (checkPsw.length() == 0) {
            KSToast.showToast(this, "请输入确认密码");
        } else if (!checkPsw.equals(newPsw)) {
            KSToast.showToast(this, "新密码与确认密码不一致");
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * 执行提交操作，并显示进度条
     */
    private void doSubmit() {

        KSUIUtil.hideKeyboard(this);

        if (!notNetwork()) {
            //获取输入的旧密码、新密码
            final String oldPsw = KSStringUtil.getString(oldPawd.getText()).trim();
            final String newPsw = KSStringUtil.getString(newPawd.getText()).trim();

            RequestParams params = new RequestParams();
            // If no login record is stored, no request is sent and no progress dialog is shown.
            final Map<String, Object> user = LocalFileImpl.getInstance().getLoginUserInfo(context);
            if (user != null) {
                params.put("userId", KSStringUtil.getString(user.get("userId")));
                params.put("userPass", oldPsw);
                params.put("newPass", newPsw);
                //显示进度对话框
                final LoadingDialog dialog = showProgressDialog(context, "密码保存中");
                // Sends userId, the old password and the new password; the dialog opened just
                // before is dismissed in onFinish.
                KSHttp.post("/app/appuser/update.htm", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            Map<String, Object> map = KSJson.toMap(response);
                            int statusCode2 = KSStringUtil.getInt(map.get("statusCode"));
                            // A statusCode of 8 in the response body means success; any other
                            // value is passed to showErrorMessage as an error code.
                            if (statusCode2 == 8) {
                                umOnEvent("changepsw_success");
                                KSToast.showToast(MyModifyPawdActivity.this,getString(R.string.success_modify));
                                Map<String, Object> loginUser = LocalFileImpl.getInstance().getLoginUserInfo(context);
                                // The stored userPass is replaced with the new password, so a
                                // later change on this device is compared against it in validForm.
                                loginUser.put("userPass", newPsw);
                                LocalFileImpl.getInstance().saveLoginUserInfo(context, loginUser);

                                finish();
                            } else {
                                KSToast.showErrorMessage(MyModifyPawdActivity.this, statusCode2);
                            }
                        } catch (Exception e) {
                            // Reached when the body cannot be read as expected, such as a
                            // statusCode that cannot be parsed; it shows the generic communication
                            // failure.
                            KSToast.showErrorMessage(MyModifyPawdActivity.this, getString(R.string.comm_failure));
                            KSLog.printException(TAG, e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, e, errorResponse);
                        KSToast.showErrorMessage(MyModifyPawdActivity.this, getString(R.string.comm_failure));
                        KSLog.printException(TAG, e);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                        // Both failure overloads show the same message, one for a JSON error body
                        // and one for a plain-text body.
                        super.onFailure(statusCode, headers, responseString, e);
                        KSToast.showErrorMessage(MyModifyPawdActivity.this, getString(R.string.comm_failure));
                        KSLog.printException(TAG, e);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // onFinish runs after success or after either failure, so the dialog is
                        // always closed; any exception from hiding the keyboard here is ignored.
                        dialog.dismiss();
                        try {
                            KSUIUtil.hideKeyboard(MyModifyPawdActivity.this);
                        } catch (Exception e) {
                        }
                    }
                });
            }

        }
    }


}
