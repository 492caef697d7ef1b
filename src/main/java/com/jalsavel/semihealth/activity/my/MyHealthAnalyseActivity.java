/*
 * Draws five score trend line charts for the logged-in user over the last 7, 30 or 90 days.
 * onCreate or a range button builds a begin/end date request, and requestData posts it. Every
 * outcome ends in setData, which clears the parent layout, rebuilds the day labels and calls
 * addChartItem for each score key. addChartItem appends a heading, a chart from createChartView
 * filled by initData, and two dividers. The day offset n travels with each request so the labels
 * match the requested span. The title arrow mirrors whether the range panel is open.
 */
package com.jalsavel.semihealth.activity.my;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.LimitLine;
import com.github.mikephil.charting.utils.XLabels;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * <b>功能描述</b> 我的分析   健康分析 <br>
 */
public class MyHealthAnalyseActivity extends BaseActivity implements OnChartValueSelectedListener {

    /**
     * Container that setData empties and addChartItem fills; every chart block is appended here in
     * call order.
     */
    private LinearLayout parent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_healthanalyse);
        setTitle(getString(R.string.myself_SevendayAnalysis) + "▼");

        initView();

        //获取最近7天的数据
        RequestParams params = new RequestParams();
        // Initial load for the seven-day view; the label offset passed on is -6, which gives seven
        // labels ending today.
        params.put("beginDate", KSStringUtil.getDateAndTime(-7));
        params.put("endDate", KSStringUtil.getDateAndTime(0));
        requestData(params, -6);

    }

    /**
     * 初始化界面控件
     */
    private void initView() {
        parent = (LinearLayout) findViewById(R.id.parent);
        // the layout's trend chart is MyHealthHistoryAnalyseActivity's; this screen draws its own charts into parent
        findViewById(R.id.lineChart2).setVisibility(View.GONE);

        final TextView barTitle = (TextView) findViewById(R.id.barTitle);

        final TextView sevenday = (TextView) findViewById(R.id.helathSevenday);
        sevenday.setTextColor(getResources().getColor(R.color.green));
        final TextView january = (TextView) findViewById(R.id.helathJanuary);
        final TextView march = (TextView) findViewById(R.id.helathMarch);

        final View healthQuey = findViewById(R.id.healthQuey);

        // One listener serves all four views. The title toggles the range panel, and each range
        // button requests its span, gives itself the selected style and resets the other two.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read before any change so the title arrow can be set from the panel's current
                // state; range buttons leave the panel as it is.
                boolean isShow = healthQuey.getVisibility() == View.VISIBLE;
                if (v.equals(barTitle)) {
                    if (isShow) {
                        healthQuey.setVisibility(View.GONE);
                        setTitle(getString(R.string.myself_SevendayAnalysis) + "▼");
                    } else {
                        healthQuey.setVisibility(View.VISIBLE);
                        setTitle(getString(R.string.myself_SevendayAnalysis) + "▲");
                    }
                } else {
                    if (v.equals(sevenday)) {
                        // -6 covers today minus 6 through today, i.e. seven days; the -29 and -89
                        // below give 30 and 90 days the same way.
                        int n = -6;
                        RequestParams params = new RequestParams();
                        params.put("beginDate", KSStringUtil.getDateAndTime(n));
                        params.put("endDate", KSStringUtil.getDateAndTime(0));
                        requestData(params, n);
                        sevenday.setTextColor(getResources().getColor(R.color.myself_dbfont3));
                        sevenday.setBackgroundResource(R.drawable.selector_healthsel);
                        january.setTextColor(getResources().getColor(R.color.myself_adbfont));
                        january.setBackgroundResource(R.drawable.selector_captcha);
                        march.setTextColor(getResources().getColor(R.color.myself_adbfont));
                        march.setBackgroundResource(R.drawable.selector_captcha);
                    } else if (v.equals(january)) {
                        int n = -29;
                        RequestParams params = new RequestParams();
                        params.put("beginDate", KSStringUtil.getDateAndTime(n));
                        params.put("endDate", KSStringUtil.getDateAndTime(0));
                        requestData(params, n);
                        january.setTextColor(getResources().getColor(R.color.myself_dbfont3));
                        january.setBackgroundResource(R.drawable.selector_healthsel);
                        sevenday.setTextColor(getResources().getColor(R.color.myself_adbfont));
                        sevenday.setBackgroundResource(R.drawable.selector_captcha);
                        march.setTextColor(getResources().getColor(R.color.myself_adbfont));
                        march.setBackgroundResource(R.drawable.selector_captcha);
                    } else if (v.equals(march)) {
                        int n = -89;
                        RequestParams params = new RequestParams();
                        params.put("beginDate", KSStringUtil.getDateAndTime(n));
                        params.put("endDate", KSStringUtil.getDateAndTime(0));
                        requestData(params, n);
                        march.setTextColor(getResources().getColor(R.color.myself_dbfont3));
                        march.setBackgroundResource(R.drawable.selector_healthsel);
                        january.setTextColor(getResources().getColor(R.color.myself_adbfont));
                        january.setBackgroundResource(R.drawable.selector_captcha);
                        sevenday.setTextColor(getResources().getColor(R.color.myself_adbfont));
                        sevenday.setBackgroundResource(R.drawable.selector_captcha);
                    }

                    // Setting the title again keeps the arrow in step with the panel: ▲ while it
                    // is open, ▼ while it is closed.
                    if (isShow) {
                        setTitle(getString(R.string.myself_SevendayAnalysis) + "▲");
                    } else {
                        setTitle(getString(R.string.myself_SevendayAnalysis) + "▼");
                    }
                }
            }
        };

        barTitle.setOnClickListener(clickListener);
        sevenday.setOnClickListener(clickListener);
        january.setOnClickListener(clickListener);
        march.setOnClickListener(clickListener);
    }

    /**
     * 查询数据
     */
    private void requestData(final RequestParams params, final int n) {
        // Returns without any request or chart change when offline or when no login info is
        // stored, so the previous charts stay on screen.
        if (notNetwork())
            return;
        Map<String, Object> ud = LocalFileImpl.getInstance().getLoginUserInfo(context);
        if (ud == null)
            return;

        params.put("userId", KSStringUtil.getString(ud.get("userId")));
        // data is the inherited field; examType is sent only when that field is set.
        if (data != null) {
            params.put("examType", KSStringUtil.getString(data.get("examType")));
        }
        // The dialog is dismissed in onFinish, which the response handler runs after success or
        // failure.
        final LoadingDialog dialog = showProgressDialog(context, getString(R.string.comm_loading));
        KSHttp.post("/tongue/tonguecurve.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                List user = null;
                try {
                    Map map = KSJson.toMap(response);
                    int statusCode = KSStringUtil.getInt(map.get("statusCode"));

                    KSLog.print("  健康分析  map: " + map);

                    // Only status 8 carries the result list; any other code shows the error for
                    // that code and leaves user null.
                    if (statusCode == 8) {
                        Object obj = map.get("result");
                        // A result of any other type leaves user null, so the charts show zeros.
                        if(obj instanceof ArrayList){
                            user = (ArrayList)obj;
                        }

                        KSLog.print(" 健康分析  user: " + obj.getClass() + "  :" + obj);
                    } else {
                        KSToast.showErrorMessage(context, statusCode);
                    }
                } catch (Exception e) {
                    KSLog.printException(TAG, e);
                } finally {
                    // Placed in finally so the charts are rebuilt even when parsing throws; with a
                    // null list every point is drawn at 0.
                    setData(user, n);
                }
            }


            @Override
            public void onFailure(int status, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(status, headers, e, errorResponse);
                KSLog.printException(TAG, e);
                // Failures also redraw with null, so the previous range's charts are replaced by
                // all-zero charts of the new span.
                setData(null, n);
            }

            @Override
            public void onFailure(int status, Header[] headers, String errorResponse, Throwable e) {
                super.onFailure(status, headers, errorResponse, e);
                KSLog.printException(TAG, e);
                setData(null, n);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dialog.dismiss();
            }
        });
    }


    /**
     * Clears the previous charts, builds one x label per day from today+n through today, and draws
     * five charts in a fixed order from the same labels and list.
     */
    private void setData(final List<Map<String, Object>> list,final int n ) {
        if (parent.getChildCount() > 0) {
            parent.removeAllViews();
        }

        final Calendar beng = Calendar.getInstance();
        final Calendar end = (Calendar) beng.clone();
        // For n = -6, beng starts six days back at the current time of day, and the loop adds
        // labels for days -6 through -1. Today is appended after the loop, giving 7 labels; n = 0
        // gives only today.
        beng.add(Calendar.DAY_OF_MONTH, n);

        final ArrayList<String> xVals = new ArrayList<>();
        while (beng.before(end)) {
            String addDay = KSStringUtil.getDatyStr(beng.getTime());
            // The first five characters of the formatted date are dropped. addChartItem trims each
            // record's addDay the same way, so both must use the same format to match.
            addDay = addDay.substring(5);
            xVals.add(addDay);
            beng.add(Calendar.DAY_OF_MONTH, 1);
        }

        String addDay = KSStringUtil.getDatyStr(end.getTime());
        addDay = addDay.substring(5);
        xVals.add(addDay);

        // Each call appends its heading, chart and dividers to parent, so this order is the order
        // on screen.
        addChartItem(xVals, list, R.string.health_score, "score");
        addChartItem(xVals, list, R.string.health_scoreSide, "scoreSide");
        addChartItem(xVals, list, R.string.health_scoreMid, "scoreMid");
        addChartItem(xVals, list, R.string.health_scoreTip, "scoreTip");
        addChartItem(xVals, list, R.string.health_scoreRoot, "scoreRoot");
    }

    /**
     * 折线图数据
     *
     * @param xVals
     */
    private void addChartItem(final ArrayList<String> xVals, final List<Map<String, Object>> list, final int stringId, final String key) {
        // Builds exactly one Entry per label, so x index i always lines up with xVals[i].
        ArrayList<Entry> vals1 = new ArrayList<>();

        int index = 0;
        boolean isValue = false;
        LinearLayout lay = new LinearLayout(context);
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lay.setGravity(Gravity.CENTER_HORIZONTAL);
        layParams.topMargin = KSUIUtil.dip2px(context, 30);
        lay.setLayoutParams(layParams);

        TextView text = new TextView(context);
        LinearLayout.LayoutParams layParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(getResources().getColor(R.color.black));
        text.setTextSize(18);
        text.setLayoutParams(layParams1);
        text.setText(getString(stringId));
        lay.addView(text);
        parent.addView(lay);
        // createChartView adds the chart container to parent right after the heading and before
        // the dividers added at the end.
        final LineChart chart = createChartView(this, parent);

        for (String xval : xVals) {
            if (list != null && list.size() > 0) {
                for (Map<String, Object> map : list) {
                    String date = KSStringUtil.getString(map.get("addDay"));
                    date = date.substring(5);
                    // The first record whose trimmed addDay equals the label wins; later records
                    // for the same day are ignored.
                    if (xval.equals(date)) {
                        // Scores are shifted up by 100 before plotting, so a stored -20 is drawn
                        // at 80 and a stored 0 at 100. The limit line at 90 in initData is on this
                        // shifted scale.
                        float val = KSStringUtil.getInt(map.get(key)) + 100;
                        vals1.add(new Entry(val, index));
                        isValue = true;
                        break;
                    }
                }
            }

            // Days without a matching record are plotted at 0, and so is every day when the list
            // is null or empty.
            if (!isValue) {
                vals1.add(new Entry(0, index));
            }

            // Reset for each label so that a match on one day doesn't carry over to the next.
            isValue = false;
            index++;
        }

        initData(chart, xVals, vals1);

        // Two 1dp strips, a coloured one then a white one, share layParams2 and close each block.
        View view = new View(this);
        final LinearLayout.LayoutParams layParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, KSUIUtil.dip2px(context, 1));
        view.setLayoutParams(layParams2);
        view.setBackgroundResource(R.color.myself_dbbg2);
        parent.addView(view);

        View view1 = new View(this);
        view1.setLayoutParams(layParams2);
        view1.setBackgroundResource(R.color.white);
        parent.addView(view1);
    }

    /**
     * 创建折线图控件
     *
     * @param context
     * @return
     */
    private LineChart createChartView(final Context context, final LinearLayout parent) {
        // Wraps the chart in a 200dp tall RelativeLayout and adds it to parent at once, so the
        // caller's add order decides its position.
        RelativeLayout lay = new RelativeLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, KSUIUtil.dip2px(context, 200));
        params.bottomMargin = KSUIUtil.dip2px(context, 10);
        params.rightMargin = KSUIUtil.dip2px(context, 10);
        lay.setLayoutParams(params);

        final LineChart chart = new LineChart(context);

        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        chart.setLayoutParams(params2);
        chart.setOnChartValueSelectedListener(this);

        lay.addView(chart);
        parent.addView(lay);

        chart.setStartAtZero(true);
        chart.setDrawYValues(false);
        chart.setDrawBorder(false);
        chart.setDrawLegend(false);
        chart.setDescription("");
        chart.setUnit(" ");
        chart.setDrawUnitsInChart(true);

        // Touch, drag, scaling and highlight are all off, so the chart is display-only.
        chart.setHighlightEnabled(false);
        chart.setTouchEnabled(false);
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        chart.setDrawVerticalGrid(false);

        XLabels x = chart.getXLabels();
        x.setPosition(XLabels.XLabelPosition.BOTTOM);
        x.setAvoidFirstLastClipping(true);

        // setStartAtZero above keeps 0 on the axis, which is where days without data sit.
        chart.getYLabels().setLabelCount(5);

        return chart;
    }


    /**
     * Builds one orange, filled dataset over xVals. vals1 must hold exactly one Entry per label,
     * which addChartItem guarantees.
     */
    private void initData(final LineChart mChart, final ArrayList<String> xVals, final ArrayList<Entry> vals1) {
        // create a dataset and give it a type
        LineDataSet set1 = new LineDataSet(vals1, "DataSet 1");
        set1.setColor(Color.argb(255, 236, 105, 10));
        set1.setCircleColor(Color.argb(255, 236, 105, 10));
        set1.setLineWidth(2f);
        set1.setDrawCircles(false);
        set1.setCircleSize(4f);
        set1.setDrawFilled(true);
        set1.setFillAlpha(60);
        set1.setFillColor(Color.argb(255, 234, 98, 01));
        set1.setHighLightColor(Color.argb(255, 234, 98, 01));

        ArrayList<LineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(xVals, dataSets);

        // Dashed green reference line at 90 on the +100 scale, which corresponds to a stored score
        // of -10.
        LimitLine ll = new LimitLine(90f);
        ll.setLineWidth(1f);
        ll.enableDashedLine(10f, 10f, 0f);
        ll.setDrawValue(true);
        ll.setLabelPosition(LimitLine.LimitLabelPosition.RIGHT);
        ll.setLineColor(Color.argb(255, 142, 204, 118));
        data.addLimitLine(ll);
        // set data
        mChart.setData(data);
        // invalidate makes the chart redraw with the new data.
        mChart.invalidate();
    }

    /**
     * Shows the selected point's plotted value, which includes the +100 offset, as a toast.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex) {
        KSLog.print("Entry selected e: " + e + "  dataSetIndex: " + dataSetIndex);

        if (e != null) {
            KSToast.showToast(context, String.valueOf(e.getVal()));
        }
    }

    @Override
    public void onNothingSelected() {
        KSLog.print("Nothing selected");
    }
}
