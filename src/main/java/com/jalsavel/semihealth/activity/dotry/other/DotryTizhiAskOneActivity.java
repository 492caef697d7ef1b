/*
 * Runs the next step of the constitution inquiry when the tongue analysis leaves several candidate
 * types. onCreate keeps the incoming data map as result. If its code splits into a single entry,
 * the page jumps straight to DotryTizhiResultOneActivity. Otherwise it shows a description with
 * the candidates highlighted, loads a symptom checklist from /tongue2/tizhiAskOne.htm into
 * MyAdapter, and lets the user toggle rows in selectPosition. The confirm row that MyAdapter draws
 * last calls doHttpConfirm, which scores the ticked questions, posts the winning questionCode,
 * then saves and opens the result. datas, selectPosition and adapter are shared by the click
 * handler, the adapter and both requests, so initData must run before any of them is used.
 */
package com.jalsavel.semihealth.activity.dotry.other;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 体检问诊1（辩是哪一型）的页面
 */
public class DotryTizhiAskOneActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * The incoming data map itself, not a copy; in the single-type case its code entry is
     * rewritten before it is forwarded.
     */
    private Map<String, Object> result;

    /**
     * Question rows from the server followed by one empty map that stands for the confirm row; it
     * stays empty until the load succeeds.
     */
    private List<Map<String, Object>> datas;
    /**
     * Adapter positions of ticked question rows; the confirm row's position is never added because
     * onItemClick skips it.
     */
    private Set<Integer> selectPosition;

    private MyAdapter adapter;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dotry_tizhi_ask);
        setTitle("体质问诊");

        // Without the map from the previous screen there is nothing to ask about, so the page
        // closes at once.
        if (data == null) {
            finish();
        } else {
            result = data;
            String code = KSStringUtil.getString(result.get("code"));

            // code holds the candidate types joined by "、". For example, "A、B" gives two entries
            // and the checklist is shown, while "A" gives one entry and no question is needed.
            List<String> list = KSStringUtil.string2List(code, "、");
            if (list.size() == 1) {
                // Writes the string form of code back into result before forwarding it to the
                // result screen, then finishes so this page is not left on the back stack.
                result.put("code", code);
                openActivity(context, result, DotryTizhiResultOneActivity.class);
                finish();
            } else {
                initView();
                initData();
            }
        }
    }

    private void initView() {
        TextView textDesc = (TextView) findViewById(R.id.textDesc);
        String codeName = KSStringUtil.getString(result.get("codeName"));
        String desc = "根据您的舌象，您可能属于" + codeName + "其中的一种，需进一步问诊得出结果。\n如果您有以下症状，请打√";
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.result_red));
        SpannableStringBuilder builder = new SpannableStringBuilder(desc);
        // Index 12 is the length of the fixed prefix "根据您的舌象，您可能属于", so the span covers exactly
        // the inserted codeName; changing the prefix text means changing start too.
        int start = 12;
        int end = 12 + codeName.length();
        builder.setSpan(span, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textDesc.setText(builder);

        listView = (ListView) findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
    }

    private void initData() {
        // Both collections are created before the adapter is set, because getCount reads
        // datas.size() as soon as the list binds; with an empty list it reports 0 rows.
        selectPosition = new HashSet<Integer>();
        datas = new ArrayList<Map<String, Object>>();

        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        doHttpLoad();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The last row is the confirm button, so clicks on it are ignored, and every other
        // position toggles in or out of selectPosition. Before the data loads, datas is empty and
        // size() - 1 is -1, which matches no row.
        if (position != datas.size() - 1) {
            boolean isCheck = selectPosition.contains(position);
            if (isCheck) {
                selectPosition.remove(position);
            } else {
                selectPosition.add(position);
            }
            // Redraws so getView swaps the checkbox image for the toggled row.
            adapter.notifyDataSetChanged();
        }
    }

    private void doHttpLoad() {
        if (notNetwork())
            return;
        showLoading();

        // The request sends codeReal, while the description uses codeName and the single-type
        // check uses code.
        String code = KSStringUtil.getString(result.get("codeReal"));
        RequestParams params = new RequestParams();
        params.put("code", code);
        KSHttp.post("/tongue2/tizhiAskOne.htm", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("深度诊断==获取问诊列表object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    int code = KSStringUtil.getInt(map.get("statusCode"));
                    // statusCode 8 is the success value this handler checks. Any other value shows
                    // the server's msg, or a generic error for the status code when msg is empty.
                    if (code == 8) {
                        List<Map<String, Object>> result = (List<Map<String, Object>>) map.get("result");
                        if (result != null) {
                            // The server list replaces datas outright, and one empty map is
                            // appended so the final row becomes the confirm button. If result is
                            // missing, the list stays empty and no confirm row appears.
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
                    // Parsing or cast failures are only logged, leaving the list as it was.
                    KSLog.printException("体检过程==获取问诊列表出错", e);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the loading indicator is
                // dismissed either way.
                dismissProgressDialog();
            }

        });
    }

    private void doHttpConfirm() {
        if (notNetwork())
            return;
        showProgressDialog(context, "体质诊断中");

        String resultCode = "";
        int resultScore = 0;
        // Scores are summed per questionCode over all ticked rows, then the code with the highest
        // sum wins. Example: ticked rows (A, 2), (A, 3) and (B, 4) give A = 5 and B = 4, so
        // resultCode is A and resultScore is 5.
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
                // Because the comparison is strictly greater-than, a tie keeps whichever code the
                // HashMap iterated first, and if every sum is 0 or negative, resultCode stays
                // empty.
                if (score > resultScore) {
                    resultCode = code;
                    resultScore = score;
                }
            }
        }

        KSLog.print(TAG, "深度诊断==resultCode:" + resultCode + "  resultScore:" + resultScore);

        RequestParams params = new RequestParams();
        String hisId = KSStringUtil.getString(result.get("hisId"));
        params.put("hisId", hisId);
        params.put("questionCode", resultCode);

        // Copied into a final local so the anonymous handler can attach the chosen code to the
        // server result.
        final String checkCode = resultCode;
        KSHttp.post("/tongue2/tizhiResultOne.htm", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("深度诊断==深度诊断结果object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    int code = KSStringUtil.getInt(map.get("statusCode"));
                    if (code == 8) {
                        Map<String, Object> result = (Map<String, Object>) map.get("result");
                        // This local result is the server's result map, not the field. It is
                        // tagged with the chosen code and stored as the latest constitution result
                        // before the result screen opens.
                        result.put("code", checkCode);

                        LocalFileImpl.getInstance().saveLastResultTizhi(context, result);

                        openActivity(context, result, DotryTizhiResultOneActivity.class);
                        // Sends the main_testsuccess broadcast after the result is saved and the
                        // result screen is started, then closes this page.
                        KSUIUtil.sendBroadcast(context, "main_testsuccess", null);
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
            // Two view types let the ListView recycle confirm rows and question rows separately,
            // so getView only receives a convertView of the matching layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 0 is the final row (the appended empty map); type 1 is every question row.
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
                // The listener is reattached on every bind. With no ticked rows it only shows a
                // toast, so at least one symptom is required on this page.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        if (selectPosition.size() == 0) {
                            KSToast.showToast(context, "请至少勾选一个症状！");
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

                // Even positions get the reverse shape and odd positions the normal one, giving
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
