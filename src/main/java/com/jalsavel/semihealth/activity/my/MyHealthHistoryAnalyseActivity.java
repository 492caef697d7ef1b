/*
 * Plots the user's recent score history as one line on a fixed 0–100 scale. initView styles the
 * chart once: touch is off, the right axis and legend are hidden, and a dashed line marks 80.
 * doHttp posts the user id and, when the response has statusCode 8, reverses the result list and
 * hands it to initLineChartData. That method maps each "scoreMid" through a piecewise formula,
 * labels each point from its day string, and passes both lists to setLineChartValues, which builds
 * the data set and animates it in.
 */
package com.jalsavel.semihealth.activity.my;

import android.os.Bundle;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 健康趋势分析
 */
public class MyHealthHistoryAnalyseActivity extends BaseActivity {

    private LineChart lineChart2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_healthanalyse);
        setTitle("健康趋势分析");

        initView();
        initData();
    }

    private void initView(){

        lineChart2= (LineChart)findViewById(R.id.lineChart2);

        initLineChartView(lineChart2);
    }

    private void initLineChartView(LineChart lineChart){
        lineChart.setHighlightEnabled(true);
        // With touch, drag and scale turned off, the chart is a static picture.
        lineChart.setTouchEnabled(false);
        lineChart.setDragEnabled(false);
        lineChart.setScaleEnabled(false);
        lineChart.setDescription("");
        lineChart.setNoDataTextDescription("暂无数据");
        lineChart.setHighlightIndicatorEnabled(false);
        lineChart.setHighlightEnabled(true);
        lineChart.setDrawGridBackground(false);


        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setAxisLineColor(getResources().getColor(R.color.comm_desc));
        xAxis.setTextColor(getResources().getColor(R.color.comm_desc));
        xAxis.setTextSize(8f);

        YAxis leftAxis = lineChart.getAxisLeft();
        // A reference line at 80 with an empty label, so only the dashed line is drawn.
        LimitLine limitLine = new LimitLine(80f, "");
        limitLine.enableDashedLine(10f, 10f, 0f);
        limitLine.setLabelPosition(LimitLine.LimitLabelPosition.POS_RIGHT);
        limitLine.setTextSize(10f);
        limitLine.setLineColor(getResources().getColor(R.color.comm_green));
        limitLine.setTextColor(getResources().getColor(R.color.comm_green));

        leftAxis.addLimitLine(limitLine);
        // Fixing the axis at 0 to 100 keeps the scale steady no matter which mapped values arrive.
        leftAxis.setStartAtZero(false);
        leftAxis.setAxisMaxValue(100f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                // Prints the integer part of each tick value, and negative values without their
                // sign.
                return v >= 0 ? "" + ((int) v) : "" + ((int) Math.abs(v));
            }
        });

        leftAxis.setGridColor(getResources().getColor(R.color.transparent));
        leftAxis.setAxisLineColor(getResources().getColor(R.color.comm_desc));
        leftAxis.setTextColor(getResources().getColor(R.color.comm_desc));
        leftAxis.setTextSize(8f);

        YAxis rightAxis = lineChart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend mLegend = lineChart.getLegend();
        mLegend.setEnabled(false);
    }

    private void initData(){
        doHttp();
    }


    private void doHttp() {
        if(notNetwork()){
            return;
        }

        RequestParams requestParams=new RequestParams();
        // The user id comes from getLoginUserId here, with no separate check for a missing login.
        requestParams.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
        requestParams.put("typeId","0");

        KSHttp.post("/tongue2/tonguecurve.htm", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("主页获取最近7次趋势图数据 object:"+response);
                    Map<String,Object> map = KSJson.toMap(response);
                    if(KSStringUtil.getInt(map.get("statusCode")) == 8){

                        List<Map<String,Object>> items= (List<Map<String, Object>>) map.get("result");
                        if(items!=null){
                            // Reverses the server's list in place, so the first element after
                            // reversal gets x index 0 and is drawn leftmost.
                            Collections.reverse(items);
                            initLineChartData(items);
                        }
                    }
                } catch (Exception e) {
                    KSLog.printException(TAG, e);
                }
            }
        });

    }

    public void initLineChartData(List<Map<String,Object>> results) {

        if(results==null||results.size()==0){
            return;
        }

        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<Entry> yVals2 = new ArrayList<Entry>();
        int index=0;
        for(Map<String,Object> result:results){
            String addDay=KSStringUtil.getString(result.get("addDay"));
            int value2=KSStringUtil.getInt(result.get("scoreMid"));

            // A missing day is replaced with today's formatted date, so every point gets a label.
            if(KSStringUtil.isEmpty(addDay)){
                addDay=KSStringUtil.getDatyStr(new Date());
            }

            //映射值
            if(value2>=80){
                value2=(int)((100-value2)*1)+40;
            }else if(value2>=55){
                value2=(int)Math.round((80-value2)*0.4)+60;
            }else if(value2>=45){
                value2=100-Math.abs(value2-50)*4;
            }else if(value2>=20){
                value2=(int)Math.round((value2-20)*0.2)+75;
            }else{
                value2=(int)Math.round((0+value2)*0.25)+70;
            }

            // The label drops the first five characters of the day string. A string shorter than
            // five characters throws, the point set is never plotted, and doHttp's catch only logs
            // the exception.
            xVals.add(addDay.substring(5));
            // Entry pairs each mapped value with its x index, which matches the position of its
            // label in xVals.
            yVals2.add(new Entry(value2, index));

            index++;
        }

        setLineChartValues(lineChart2, xVals, yVals2);

    }

    private void setLineChartValues(LineChart lineChart,ArrayList<String> xVals,ArrayList<Entry> yVals) {

        // The label set here is replaced on the next line. Because the legend is disabled in
        // initLineChartView, neither label is drawn.
        LineDataSet set = new LineDataSet(yVals, "测试数据");
        set.setLabel("内环境清洁度");
        set.setColor(getResources().getColor(R.color.result_blue));
        set.setCircleColor(getResources().getColor(R.color.result_blue));
        set.setValueTextColor(getResources().getColor(R.color.result_blue));

        set.setValueTextSize(8f);
        set.setDrawValues(true);
        set.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float v) {
                return ((int) v) + "";
            }
        });

        // The labels in xVals and the entries in yVals are paired by index, so both lists must be
        // the same length and in the same order.
        LineData lineData = new LineData(xVals, set);
        lineChart.setData(lineData);
        // Animates the line upward along the y axis over 3000 milliseconds each time data is set.
        lineChart.animateY(3000);
    }
}
