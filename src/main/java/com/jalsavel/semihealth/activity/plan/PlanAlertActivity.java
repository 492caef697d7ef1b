/*
 * Lists the logged-in user's reminder messages and lets the user delete one or all of them.
 * initData attaches MyAdapter to the list and calls doHttp, which replaces datas with the server's
 * result when statusCode is 8. Each deletion asks for confirmation, removes entries from datas at
 * once, and posts the ids through doHttpDelete without reading a reply. MyAdapter reads the datas
 * field on every call and shows a single placeholder row while it is empty.
 */
package com.jalsavel.semihealth.activity.plan;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * <p>Title: 理疗提醒</p>
 */
public class PlanAlertActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * MyAdapter reads this field each time, so the list that doHttp assigns is picked up on the
     * next notifyDataSetChanged.
     */
    private List<Map<String, Object>> datas;
    private ListView listView;
    private MyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_alert);
        setTitle("消息提醒");

        setItemLeft(R.drawable.abc_clear);
        setItemRightText(getString(R.string.comm_delete));
        initView();
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        finishWithAnim(R.anim.push_down_out);
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    private void initData() {
        datas = new ArrayList<>();
        adapter = new MyAdapter();
        // The adapter is attached before the request, so the placeholder row shows while loading.
        listView.setAdapter(adapter);
        doHttp();
    }

    @Override
    public void actionBarClick(View v) {
        switch (v.getId()) {
            case R.id.barItemRightText:
                // No confirmation dialog is shown when there is nothing to delete.
                if (datas.size() == 0) return;
                AlertDialog.Builder builder = newConfirmDialog("是否删除所有消息？");
                builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All ids are collected and sent in one request, joined by
                        // KSStringUtil.list2String. The local list is cleared at once, without
                        // waiting for the server.
                        List<String> list = new ArrayList<>();
                        for (Map<String, Object> map : datas) {
                            String alertId = KSStringUtil.getString(map.get("alertId"));
                            list.add(alertId);
                        }
                        doHttpDelete(KSStringUtil.list2String(list));
                        datas.clear();
                        adapter.notifyDataSetChanged();
                    }
                });
                builder.setNegativeButton(R.string.comm_cancle, null);
                builder.create().show();
                break;
            default:
                super.actionBarClick(v);
                break;
        }
    }

    //-------------------------------------数据请求部分-------------------------------------

    private void doHttp() {
        if (notNetwork()) {
            return;
        }
        // Closed by dismissProgressDialog in onFinish, whether the request succeeds or fails.
        showLoading();
        RequestParams params = new RequestParams();
        params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
        KSHttp.post("/liliao/getAlertList.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("理疗中心==获取提醒数据 object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    int code = KSStringUtil.getInt(map.get("statusCode"));
                    if (code == 8) {
                        List<Map<String, Object>> result = (List) map.get("result");
                        if (result != null) {
                            // The response list replaces datas outright instead of being merged; a
                            // null result keeps the current list.
                            datas = result;
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        String errorMsg = KSStringUtil.getString(map.get("msg"));
                        if (KSStringUtil.isEmpty(errorMsg)) {
                            KSToast.showErrorMessage(context, code);
                        } else {
                            KSToast.showToast(context, errorMsg);
                        }
                    }
                } catch (Exception e) {
                    KSLog.printException("理疗中心==获取提醒数据出错", e);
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
     * Receives either a single id or the joined list from the delete-all path, and sends it as
     * alertIds.
     */
    private void doHttpDelete(String alertId) {
        if (notNetwork()) {
            return;
        }
        RequestParams params = new RequestParams();
        params.put("alertIds", alertId);
        // No response handler is given, so the outcome of the delete is not checked.
        KSHttp.post("/liliao/deleteAlertMsg.htm", params, null);
    }

    //-------------------------------------点击事件监听part-------------------------------------

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // An empty datas means the tapped row is the placeholder, which has no alert to delete.
        if (datas == null || datas.size() == 0) return;
        AlertDialog.Builder builder = newConfirmDialog("是否删除该消息？");
        builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // position is read when confirm is pressed, from the list as it is at that moment.
                String alertId = KSStringUtil.getString(adapter.getItem(position).get("alertId"));
                doHttpDelete(alertId);
                datas.remove(position);
                adapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R.string.comm_cancle, null);
        builder.create().show();
    }

    //-------------------------------------MyAdapter-------------------------------------

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // An empty list still reports one row: the placeholder.
            return datas.size() == 0 ? 1 : datas.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            // Valid only while datas is non-empty; getView calls it only for type 1 rows.
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two row types, 0 for the placeholder and 1 for an alert, so recycled views never
            // cross between the two layouts.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether datas is empty, not on position.
            return datas.size() == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int curType = getItemViewType(position);

            if (curType == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_noresult, parent, false);
                }
                TextView textAlert = (TextView) KSViewHolder.get(convertView, R.id.textAlert);
                textAlert.setText("暂时没有消息~被骗了吧Y(^_^)Y");
            } else {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_alert, parent, false);
                }

                Map<String, Object> alert = getItem(position);
                TextView textTitle = (TextView) KSViewHolder.get(convertView, R.id.textTitle);
                TextView textDate = (TextView) KSViewHolder.get(convertView, R.id.textDate);
                TextView textDesc = (TextView) KSViewHolder.get(convertView, R.id.textDesc);

                textTitle.setText(KSStringUtil.getString(alert.get("alertTitle")));
                textDate.setText(KSStringUtil.getString(alert.get("alertDate")));
                textDesc.setText(KSStringUtil.getString(alert.get("alertContent")));

                // Backgrounds alternate by position: even rows use the reverse shape and odd rows
                // the normal one. Setting it on every bind keeps recycled views correct.
                if (position % 2 == 0) {
                    convertView.setBackgroundResource(R.drawable.shape_listview_reverse);
                } else {
                    convertView.setBackgroundResource(R.drawable.shape_listview);
                }
            }

            return convertView;
        }
    }
}
