/*
 * Shows physiotherapy items recommended for the user's latest scan result, and lets the user add
 * the chosen ones as plan tasks. initData creates the selection set and calls doHttp, which posts
 * the keyword string built by getResultStr. resetData then builds one section per category, with a
 * row per item made by newContent. Every row starts checked and its itemId goes into selectIds;
 * onClick toggles that per row, and the confirm button sends the set through doAddTask. Both
 * requests treat a statusCode of 8 as success; otherwise they show the server msg or a message
 * chosen by code.
 */
package com.jalsavel.semihealth.activity.plan;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * <p>Title:理疗推荐 </p>
 */
public class PlanAdviceActivity extends BaseActivity implements View.OnClickListener {

    private AlertDialog selectDialog;
    /**
     * Holds itemId strings: newContent fills it as rows are built, onClick toggles it and
     * doAddTask reads it. Because it is a set, an itemId listed under two categories is sent only
     * once.
     */
    private Set<String> selectIds; //用户选中的推荐计划

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_advice);
        setTitle("调理建议");
        initView();
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        if (selectDialog != null) {
            selectDialog.dismiss();
        }
    }

    private void initView() {

    }

    private void initData() {
        // Must exist before doHttp runs, because resetData fills it through newContent when the
        // response arrives.
        selectIds = new HashSet<>();
        doHttp();
    }

    /**
     * 按描述的优先级返回结果String
     */
    private String getResultStr() {
        // The "scan_result" app data acts as a cache; when it already holds text, the locally
        // stored last result is not read at all.
        String result = KSStringUtil.getString(getAppData("scan_result"));
        if (KSStringUtil.isEmpty(result)) {
            // Fallback: rebuild the keyword string from the stored last result, using whichever of
            // its SIDE, TIP, MIDDLE and ROOT entries exist.
            Map<String, Object> lastResult = LocalFileImpl.getInstance().getLastResult(context);
            if (lastResult == null) {
                // With no stored result nothing is cached, so the next call looks again.
                return "";
            } else {
                List<Map<String, Object>> list = new ArrayList<>();
                Map<String, Object> side = (Map) lastResult.get("SIDE");
                if (side != null) {
                    list.add(side);
                }
                Map<String, Object> tip = (Map) lastResult.get("TIP");
                if (tip != null) {
                    list.add(tip);
                }
                Map<String, Object> middle = (Map) lastResult.get("MIDDLE");
                if (middle != null) {
                    list.add(middle);
                }
                Map<String, Object> root = (Map) lastResult.get("ROOT");
                if (root != null) {
                    list.add(root);
                }
                // Sorts ascending by grade; the 100 added to both sides cancels out in the
                // subtraction. Collections.sort is stable, so equal grades keep the SIDE, TIP,
                // MIDDLE, ROOT order. Example: SIDE grade 3, TIP grade 1 and ROOT grade 1 sort as
                // TIP, ROOT, SIDE.
                Collections.sort(list, new Comparator<Map<String, Object>>() {
                    @Override
                    public int compare(Map<String, Object> m1, Map<String, Object> m2) {
                        int grade1 = 100 + KSStringUtil.getInt(m1.get("grade"));
                        int grade2 = 100 + KSStringUtil.getInt(m2.get("grade"));
                        return grade1 - grade2;
                    }
                });

                // Appends each part's result text followed by ';', so parts "B" then "A" add
                // "B;A;".
                for (Map<String, Object> m : list) {
                    result += KSStringUtil.getString(m.get("result")) + ";";
                }

                //保存一下
                putAppData("scan_result", result);
            }
        }
        return result;
    }

    //-------------------------------------数据请求部分-------------------------------------

    private void doHttp() {
        // Returns before any loading state is shown, so no rows are built.
        if (notNetwork()) {
            return;
        }
        // The loading state shown here is closed by dismissProgressDialog in onFinish, which the
        // handler runs after success or failure.
        showLoading();
        RequestParams params = new RequestParams();
        params.put("keyWords", getResultStr());
        KSHttp.post("/liliao/getRecommendPhyItems.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print(TAG, "理疗中心==获取理疗推荐 object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    int code = KSStringUtil.getInt(map.get("statusCode"));
                    // A statusCode of 8 is success; a null result list leaves the page unchanged.
                    if (code == 8) {
                        List<Map<String, Object>> result = (List) map.get("result");
                        if (result != null) {
                            resetData(result);
                        }
                    } else {
                        // The server's msg is preferred; only when it is empty is a message chosen
                        // from the code.
                        String errorMsg = KSStringUtil.getString(map.get("msg"));
                        if (KSStringUtil.isEmpty(errorMsg)) {
                            KSToast.showErrorMessage(context, code);
                        } else {
                            KSToast.showToast(context, errorMsg);
                        }
                    }
                } catch (Exception e) {
                    // Any parsing or view-building error, including one thrown inside resetData,
                    // ends here and is only logged. Rows already added stay on screen.
                    KSLog.printException("理疗中心==获取理疗推荐出错", e);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgressDialog();
            }
        });
    }

    private void doAddTask() {
        // Stops before the network check and the dialog when every row is unchecked.
        if (selectIds.size() == 0) {
            KSToast.showToast(context, "还没选择调理方！");
            return;
        }
        if (notNetwork()) {
            return;
        }
        showProgressDialog(context, "计划添加中");
        // Builds a comma list with a trailing comma; for example {"3","7"} gives "3,7," or "7,3,",
        // because HashSet iteration order is not defined.
        String itemIds = "";
        for (String itemId : selectIds) {
            itemIds += itemId + ",";
        }
        RequestParams params = new RequestParams();
        params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
        params.put("itemIds", itemIds);
        KSHttp.post("/liliao/addPhyTask.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print(TAG, "理疗中心==添加理疗任务 object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    int code = KSStringUtil.getInt(map.get("statusCode"));
                    // On success it shows a toast, broadcasts "plan_showindexandrefresh" and then
                    // calls finishAll with MainActivity. On failure the page stays open so the
                    // user can try again.
                    if (code == 8) {
                        KSToast.showToast(context, "添加成功");
                        KSUIUtil.sendBroadcast(context, "plan_showindexandrefresh", null);
                        KSActivityManager.getInstance().finishAll(MainActivity.class);
                    } else {
                        String errorMsg = KSStringUtil.getString(map.get("msg"));
                        if (KSStringUtil.isEmpty(errorMsg)) {
                            KSToast.showErrorMessage(context, code);
                        } else {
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
                dismissProgressDialog();
            }
        });
    }

    //-------------------------------------数据处理部分-------------------------------------

    private void resetData(List<Map<String, Object>> result) {
        // Rows are appended to layoutContent without clearing it, so each call adds below any
        // earlier content.
        LinearLayout layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
        for (Map<String, Object> m : result) {
            // A missing phyCtg or phyItemList makes a later line throw, and the catch in doHttp
            // logs it.
            Map<String, Object> phyCtg = (Map) m.get("phyCtg");
            List<Map<String, Object>> phyItems = (List) m.get("phyItemList");

            String title = KSStringUtil.getString(phyCtg.get("phyName"));

            //分类标题
            layoutContent.addView(newEmpty());
            layoutContent.addView(newTitle(title));

            for (Map<String, Object> item : phyItems) {
                layoutContent.addView(newContent(item));
                layoutContent.addView(KSUIUtil.newLine(context, 20));
            }
        }
    }

    //-------------------------------------视图生成part-------------------------------------

    private View newEmpty() {
        View view = new View(context);
        // -1 is LayoutParams.MATCH_PARENT, so the spacer spans the full width at a height of 7dp.
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, KSUIUtil.dip2px(context, 7)));
        view.setBackgroundColor(getResources().getColor(R.color.comm_background));
        return view;
    }

    /**
     * 分类的标题
     */
    public TextView newTitle(String title) {

        TextView titleText = new TextView(context);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        titleText.setLayoutParams(textParams);

        // 20dp left padding and 7dp top and bottom padding; the compound icon set below sits left
        // of the text.
        titleText.setPadding(KSUIUtil.dip2px(context, 20), KSUIUtil.dip2px(context, 7), 0,
                KSUIUtil.dip2px(context, 7));

        titleText.setTextColor(getResources().getColor(R.color.comm_green));

        titleText.setTextSize(18);

        titleText.setText(title);

        titleText.setBackgroundColor(Color.WHITE);

        Drawable icon = getResources().getDrawable(R.drawable.plan_drug);
        // setCompoundDrawables draws with the drawable's existing bounds, so they are set first
        // from its minimum size.
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());

        titleText.setCompoundDrawables(icon, null, null, null);

        titleText.setCompoundDrawablePadding(KSUIUtil.dip2px(context, 5));

        return titleText;

    }

    private RelativeLayout newContent(Map<String, Object> item) {
        String itemId = KSStringUtil.getString(item.get("itemId"));
        String itemName = KSStringUtil.getString(item.get("itemName"));
        int followers = KSStringUtil.getInt(item.get("followers"));

        // Inflated with a null parent, so layout params declared on the row's root in XML are not
        // applied.
        RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.item_plan_advice, null);
        TextView textTitle = (TextView) layout.findViewById(R.id.textTitle);
        TextView textDesc = (TextView) layout.findViewById(R.id.textDesc);
        ImageButton imageButton = (ImageButton) layout.findViewById(R.id.imageButton);
        textTitle.setText(itemName);
        textDesc.setText(KSStringUtil.getStringWan(followers) + "人参与");
        imageButton.setOnClickListener(this);
        // The button's tag is a two-element array {itemId, checked}; onClick flips the second
        // element in place.
        imageButton.setTag(new Object[]{itemId, true});

        // Every row starts checked, so the image, the tag flag and the selectIds entry added below
        // must agree.
        imageButton.setImageResource(R.drawable.checkbox_checked_circle);

        layout.setOnClickListener(this);
        // The whole item map is kept so onClick can pass it to PlanDetailActivity.
        layout.setTag(item);

        selectIds.add(itemId);
        return layout;
    }

    //-------------------------------------注册监听部分-------------------------------------

    @Override
    public void actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.barItemRight:
                // The right action-bar item opens PlanMoreActivity with a push-up transition;
                // every other id goes to the base handling.
                openActivity(context, null, PlanMoreActivity.class, R.anim.push_up_in, R.anim.hold);
                break;
            default:
                super.actionBarClick(v);
                break;
        }
    }

    @Override
    public void clickHandler(View v) {
        switch (v.getId()) {
            case R.id.buttonConfirm:
                //如果是帮助亲友，因为没有用户账户
                if (isHelp()) {
                    KSToast.showToastLong(context, "叮咛！帮你关爱家人，马上邀请他们去下载吧...");
                    return;
                }
                doAddTask();
                break;
            default:
                break;
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButton:
                ImageButton imageButton = (ImageButton) v;
                Object[] tag = (Object[]) imageButton.getTag();
                // tag[0] is the itemId and tag[1] the current checked flag, both set in
                // newContent.
                String itemId = (String) tag[0];
                boolean isCheck = (boolean) tag[1];
                // A checked row becomes unchecked: it shows the empty circle and its id is
                // dropped. An unchecked row does the reverse.
                if (isCheck) {
                    imageButton.setImageResource(R.drawable.checkbox_normal_circle);
                    selectIds.remove(itemId);
                } else {
                    imageButton.setImageResource(R.drawable.checkbox_checked_circle);
                    selectIds.add(itemId);
                }
                // The array is changed in place, so setTag stores the same object again.
                tag[1] = !isCheck;
                imageButton.setTag(tag);
                break;
            case R.id.layoutItem:
                // Opens the detail screen with the map stored as this view's tag in newContent.
                Map<String, Object> item = (Map<String, Object>) v.getTag();
                openActivity(context, item, PlanDetailActivity.class);
                break;
            default:
                break;
        }
    }
}
