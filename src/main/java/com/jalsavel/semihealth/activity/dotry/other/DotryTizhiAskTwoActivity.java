/*
 * Runs the inquiry for one settled constitution type. The page shows that type's stored remark,
 * loads the symptom checklist for data's code from /tongue2/tizhiAskTwo.htm, and lets the user
 * tick rows kept in selectPosition. The confirm row that MyAdapter draws last calls doHttpConfirm:
 * directly when something is ticked, or after a confirmation dialog when nothing is. doHttpConfirm
 * scores the ticks and posts the winning questionCode with hisId and code to
 * /tongue2/tizhiResultTwo.htm. It then saves the returned result locally and moves on to
 * DotryHabitActivity. initData must run before clicks or the adapter touch datas and
 * selectPosition.
 */
package com.jalsavel.semihealth.activity.dotry.other;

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
import com.jalsavel.semihealth.activity.dotry.habit.DotryHabitActivity;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 体检问诊2（辩是哪一具体型）的页面
 */
public class DotryTizhiAskTwoActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Server question rows plus one trailing empty map that becomes the confirm row; it stays
     * empty until the load succeeds.
     */
    private List<Map<String, Object>> datas;
    /**
     * Adapter positions of ticked rows; the confirm row is never included because onItemClick
     * skips it.
     */
    private Set<Integer> selectPosition;

    private MyAdapter adapter;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dotry_tizhi_ask);
        setTitle("体质问诊");

        // Without incoming data there is no code to load questions for, so the page closes
        // immediately.
        if (data == null) {
            finish();
        } else {
            initView();
            initData();
        }
    }

    private void initView() {
        // Colours both the action bar and the lineLayout strip with the orange result colour.
        setActionBarColor(getResources().getColor(R.color.result_orange));
        findViewById(R.id.lineLayout).setBackgroundColor(getResources().getColor(R.color.result_orange));

        // The local result info is keyed by type code, and its entry for this page's code supplies
        // the remark shown above the checklist.
        Map<String, Object> resultInfo = LocalFileImpl.getInstance().getResultInfo(context);

        String code = KSStringUtil.getString(data.get("code"));
        String remark = KSStringUtil.getString((((Map<String, Object>) resultInfo.get(code))).get("remark"));//分析建议

        TextView textDesc = (TextView) findViewById(R.id.textDesc);
        // The remark is followed by the tick prompt on a new line; unlike the first inquiry page,
        // no part of the text is highlighted.
        String desc = remark + "\n如果您有以下症状，请打√";
        textDesc.setText(desc);

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    private void initData() {
        // Both collections are created before the adapter is bound, because getCount reads
        // datas.size() immediately; with an empty list it reports 0 rows.
        selectPosition = new HashSet<Integer>();
        datas = new ArrayList<Map<String, Object>>();

        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        doHttpLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last row is the confirm button, so clicks on it are ignored, and every other row
        // toggles in or out of selectPosition. Before the load, size() - 1 is -1 and matches no
        // row.
        if (position != datas.size() - 1) {
            boolean isCheck = selectPosition.contains(position);
            if (isCheck) {
                selectPosition.remove(position);
            } else {
                selectPosition.add(position);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void doHttpLoad() {
        if (notNetwork())
            return;
        showLoading();

        // The same code from data is sent here and again in doHttpConfirm.
        String code = KSStringUtil.getString(data.get("code"));
        RequestParams params = new RequestParams();
        params.put("code", code);
        KSHttp.post("/tongue2/tizhiAskTwo.htm", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("深度诊断==获取问诊列表object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    int code = KSStringUtil.getInt(map.get("statusCode"));
                    // statusCode 8 is the success value. Any other value shows the server's msg,
                    // or a generic error for the status code when msg is empty.
                    if (code == 8) {
                        List<Map<String, Object>> result = (List<Map<String, Object>>) map.get("result");
                        if (result != null) {
                            // Replaces datas with the server list and appends an empty map for the
                            // confirm row; a missing result leaves the list empty with no confirm
                            // button.
                            datas = result;
                            datas.add(new HashMap<String, Object>());//用于显示底部确定控件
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
                    // Parsing or cast failures are only logged and the list is left unchanged.
                    KSLog.printException("体检过程==获取问诊列表出错", e);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs for both outcomes, so the loading indicator is always dismissed.
                dismissProgressDialog();
            }

        });
    }

    private void doHttpConfirm() {
        if (notNetwork())
            return;
        showProgressDialog(context, "体质诊断中");

        // These defaults are what get sent when nothing is ticked: an empty questionCode and a
        // score of 0. This page allows that after the user confirms having no symptoms.
        String resultCode = "";
        int resultScore = 0;
        // Scores are summed per questionCode across ticked rows. Example: (X, 1), (Y, 2) and (X,
        // 2) give X = 3 and Y = 2, so X is chosen with score 3.
        if (selectPosition.size() > 0) {
            Map<String, Object> map = new HashMap<String, Object>();
            for (int position : selectPosition) {
                Map<String, Object> obj = adapter.getItem(position);
                String questionCode = KSStringUtil.getString(obj.get("questionCode"));
                int questionScore = KSStringUtil.getInt(obj.get("questionScore"));
                int value = KSStringUtil.getInt(map.get(questionCode));
                map.put(questionCode, value + questionScore);
            }

            KSLog.print(TAG, "深度诊断==selectPosition:" + selectPosition);
            KSLog.print(TAG, "深度诊断==map:" + map);

            for (String code : map.keySet()) {
                int score = KSStringUtil.getInt(map.get(code));
                // Because the comparison is strictly greater-than, a tie keeps the code the
                // HashMap iterated first, and non-positive sums leave resultCode empty.
                if (score > resultScore) {
                    resultCode = code;
                    resultScore = score;
                }
            }
        }

        KSLog.print(TAG, "深度诊断==resultCode:" + resultCode + "  resultScore:" + resultScore);

        RequestParams params = new RequestParams();
        String hisId = KSStringUtil.getString(data.get("hisId"));
        params.put("hisId", hisId);
        // Besides hisId and the winning questionCode, the request repeats the type code the
        // checklist was loaded for.
        params.put("code", KSStringUtil.getString(data.get("code")));
        params.put("questionCode", resultCode);
        KSHttp.post("/tongue2/tizhiResultTwo.htm", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("深度诊断==深度诊断结果object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    int code = KSStringUtil.getInt(map.get("statusCode"));
                    if (code == 8) {
                        Map<String, Object> result = (Map<String, Object>) map.get("result");

                        // Saves the returned result as the latest constitution result; unlike the
                        // first inquiry page, no code is added to it and no broadcast is sent.
                        LocalFileImpl.getInstance().saveLastResultTizhi(context, result);

                        // Continues to the habit screen with no data map and closes this page.
                        openActivity(context, null, DotryHabitActivity.class);
                        finish();
                    } else {
                        String errorMsg = KSStringUtil.getString(map.get("msg"));
                        if (KSStringUtil.isEmpty(errorMsg)) {
                            KSToast.showErrorMessage(context, code);
                        } else {
                            KSToast.showToast(context, errorMsg);
                        }
                    }
                } catch (Exception e) {
                    // Failures while reading the response are only logged, and the user stays on
                    // this page.
                    KSLog.printException("深度诊断==深度诊断结果出错", e);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgressDialog();
            }

        });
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

        @Override
        public int getViewTypeCount() {
            // Two view types keep confirm rows and question rows in separate recycle pools, so
            // each convertView matches its layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the final, appended row; type 1 is every question.
            return position == datas.size() - 1 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int curType = getItemViewType(position);
            if (curType == 0) {
                if (convertView == null)
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_main_confirm, parent, false);

                Button button = KSViewHolder.get(convertView, R.id.buttonConfirm);
                button.setText("选好了");
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // An empty selection asks for confirmation before submitting, so "no
                        // symptoms" is an allowed answer here; only the positive button submits.
                        if (selectPosition.size() == 0) {
                            //提示是否确认
                            AlertDialog.Builder builder = newConfirmDialog("是否确认没有以上症状？");
                            builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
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
                if (convertView == null)
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_main_diagnosis, parent, false);

                Map<String, Object> obj = getItem(position);

                TextView textIndex = KSViewHolder.get(convertView, R.id.textIndex);
                TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
                ImageButton imageButton = KSViewHolder.get(convertView, R.id.imageButton);

                // Numbering is one-based: position 0 shows "1.".
                textIndex.setText((position + 1) + ".");
                textTitle.setText(KSStringUtil.getString(obj.get("question")));

                // Even positions use the reverse shape and odd positions the normal one, giving
                // alternating row backgrounds.
                if (position % 2 == 0) {
                    convertView.setBackgroundResource(R.drawable.shape_listview_reverse);
                } else {
                    convertView.setBackgroundResource(R.drawable.shape_listview);
                }

                // The checkbox image is set on every bind from selectPosition, because a recycled
                // view may still show another row's state.
                if (selectPosition.contains(position)) {
                    imageButton.setImageResource(R.drawable.checkbox_checked_circle);
                } else {
                    imageButton.setImageResource(R.drawable.checkbox_normal_circle);
                }
            }
            return convertView;
        }

    }

}
