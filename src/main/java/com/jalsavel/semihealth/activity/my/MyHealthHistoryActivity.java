/*
 * Shows the user's health history as a calendar of marked days, with the selected day's exam score
 * and task list below it. On start, and whenever the calendar reports a null date, doHttpCalendar
 * posts a start date, replaces markDates with the returned days, marks them on the calendar and
 * then loads that date's detail. doHttpCalendarData checks markDates before sending anything, so
 * it depends on the month request having filled it first. The day response feeds initExamView,
 * which shows the first exam's score on the arc and label, and initTaskView, which rebuilds one
 * tappable row per task. Tapping a row opens PlanDetailActivity with that task's item map, and the
 * right bar item opens MyHealthHistoryAnalyseActivity.
 */
package com.jalsavel.semihealth.activity.my;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.plan.PlanDetailActivity;
import com.jalsavel.semihealth.customui.CalendarView;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 个人中心健康宝
 */
public class MyHealthHistoryActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Set up in initView; its listener drives every calendar and day request after the first.
     */
    private CalendarView calendarView;//日历图

    /**
     * Resolved once in initView and shared by initProgressDesc and startProgress, which use the
     * same bands: 80 and above, 70 to 79, and below 70.
     */
    private int COLOR_RED;
    private int COLOR_ORANGE;
    private int COLOR_GREEN;

    private ArcProgress arcProgress2;
    private LinearLayout layoutProgress;
    private LinearLayout layoutContent;

    /**
     * Day entries from the most recent calendar response. doHttpCalendarData compares each entry's
     * "addDay" with the formatted selected date, so the list must be filled before a day can load.
     */
    private List<Map<String,Object>> markDates;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        umOnEvent("store_open");

        setContentView(R.layout.activity_my_healthhistory);
        setTitle(getString(R.string.myself_healthyBb));

        // initView must run first, because the first request from initData reaches calendarView
        // and both layouts in its callback.
        initView();
        initData();
    }

    private void initView(){

        calendarView = (CalendarView) findViewById(R.id.calendar);
        calendarView.setVisibility(View.VISIBLE);
        calendarView.setOnCalendarViewListener(new CalendarView.OnCalendarViewListener() {
            @Override
            public void onCalendarItemClick(CalendarView view, Date date) {
                KSLog.print("健康库==日历选择 date:"+date);
                // A null date reloads the marks for the range starting at the calendar's start
                // date instead of loading a single day.
                if(date==null){
                    Calendar c = calendarView.getCalStartDate();
                    Calendar curDate = Calendar.getInstance();
                    KSLog.print("健康库==日历选择 c:"+c.getTime());
                    // When the shown month is the current month, query from today so today's
                    // details load; otherwise query from the month's start date. Both the month
                    // and the year are compared, so the same month in another year is not current.
                    if(c!=null&& c.get(Calendar.MONTH)==curDate.get(Calendar.MONTH)
                            && c.get(Calendar.YEAR)==curDate.get(Calendar.YEAR)){
                        doHttpCalendar(curDate.getTime());
                    }else{
                        doHttpCalendar(c.getTime());
                    }
                }else{
                    doHttpCalendarData(date);
                }
            }
        });

        COLOR_RED = getResources().getColor(R.color.result_red);
        COLOR_ORANGE = getResources().getColor(R.color.result_orange);
        COLOR_GREEN = getResources().getColor(R.color.result_green);

        arcProgress2= (ArcProgress)findViewById(R.id.progressArc2);

        layoutProgress= (LinearLayout)findViewById(R.id.layoutProgress);
        layoutContent= (LinearLayout)findViewById(R.id.layoutContent);



    }

    private void initData(){
        // Created before the first request so that the callback's clear and addAll calls have a
        // list to work on.
        markDates = new ArrayList<Map<String, Object>>();
        doHttpCalendar(new Date());
    }

    /**
     * 初始化进度描述
     * @param result
     */
    private void initProgressDesc(int result){

        // Colour bands: 80 and above is green, 70 to 79 orange, below 70 red. The label uses finer
        // steps at 80, 75, 70, 60 and 40; below 40 the label text is cleared. textView is
        // always textView2, so only the textView2 case of each switch matches.
        TextView textView = (TextView)findViewById(R.id.textView2);
        TextView textPoint = (TextView)findViewById(R.id.textPoint);

        if(result>=80){
            textPoint.setText("正常");
        }else if(result>=75){
            textPoint.setText("偏少");
        }else if(result>=70){
            textPoint.setText("很少");
        }else if(result>=60){
            textPoint.setText("偏多");
        }else if(result>=40){
            textPoint.setText("很多");
        }else{
            textPoint.setText("");
        }

        int iconId = -1;

        if(result>=80){

            switch (textView.getId()) {
                case R.id.textView1:
                    iconId = R.drawable.home_huoli_green;
                    break;
                case R.id.textView2:
                    iconId = R.drawable.home_huanjing_green;
                    break;
                case R.id.textView3:
                    iconId = R.drawable.home_qixue_green;
                    break;
            }

            textView.setTextColor(COLOR_GREEN);
            textPoint.setTextColor(COLOR_GREEN);


        }else if(result>=70){

            switch (textView.getId()) {
                case R.id.textView1:
                    iconId = R.drawable.home_huoli_orange;
                    break;
                case R.id.textView2:
                    iconId = R.drawable.home_huanjing_orange;
                    break;
                case R.id.textView3:
                    iconId = R.drawable.home_qixue_orange;
                    break;
            }
            textView.setTextColor(COLOR_ORANGE);
            textPoint.setTextColor(COLOR_ORANGE);

        }else{

            switch (textView.getId()) {
                case R.id.textView1:
                    iconId = R.drawable.home_huoli_red;
                    break;
                case R.id.textView2:
                    iconId = R.drawable.home_huanjing_red;
                    break;
                case R.id.textView3:
                    iconId = R.drawable.home_qixue_red;
                    break;
            }
            textView.setTextColor(COLOR_RED);
            textPoint.setTextColor(COLOR_RED);
        }


        // setCompoundDrawables draws the drawable with the bounds it already has, so the bounds
        // are set to its minimum size first. Without this the icon could be drawn with empty
        // bounds.
        Drawable drawable= getResources().getDrawable(iconId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(drawable, null, null, null);
    }


    /**
     * Puts the score on the arc and colours its text and finished stroke with the same 80/70 bands
     * as the label, so a score of 72 shows orange in both places.
     */
    private void startProgress(ArcProgress arcProgress ,int delay,int result){

        arcProgress.setProgress(result);
        if(result>=80){
            arcProgress.setTextColor(COLOR_GREEN);
            arcProgress.setFinishedStrokeColor(COLOR_GREEN);
        }else if(result>=70){
            arcProgress.setTextColor(COLOR_ORANGE);
            arcProgress.setFinishedStrokeColor(COLOR_ORANGE);
        }else {
            arcProgress.setTextColor(COLOR_RED);
            arcProgress.setFinishedStrokeColor(COLOR_RED);
        }

    }

    /**
     * 日历历史
     */
    private void doHttpCalendar(final Date date) {

        // Offline or logged out, the method returns silently, and markDates and the calendar keep
        // their previous contents.
        if(notNetwork()){
            return;
        }

        Map<String,Object> loginInfo= LocalFileImpl.getInstance().getLoginUserInfo(context);
        if(loginInfo==null){
            return ;
        }


        RequestParams requestParams=new RequestParams();
        requestParams.put("userId",KSStringUtil.getString(loginInfo.get("userId")));
        // getDatyStr here produces the same format that doHttpCalendarData later compares with
        // each entry's "addDay".
        requestParams.put("beginDate", KSStringUtil.getDatyStr(date));
        requestParams.put("typeId","0");
        // The loading indicator shown here is closed in onFinish.
        showLoading();

        KSHttp.post("/tongue2/tonguecalendar.htm", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {

                    KSLog.print("健康库==查询日历 object:" + response);

                    Map<String, Object> map = KSJson.toMap(response);

                    int errorCode = KSStringUtil.getInt(map.get("statusCode"));

                    // Only a statusCode of 8 is processed; any other code goes to
                    // showErrorMessage.
                    if (errorCode == 8) {

                        // If "result" is missing, addAll throws and the catch below shows the
                        // comm_failure message.
                        List<Map<String,Object>> dates= (List<Map<String, Object>>) map.get("result");

                        // Clearing before adding replaces the marks from an earlier range instead
                        // of adding to them.
                        markDates.clear();
                        markDates.addAll(dates);

                        calendarView.setMarkDates(markDates);

                        //加载当天的数据
                        doHttpCalendarData(date);

                    }else{
                        KSToast.showErrorMessage(context, errorCode);
                    }

                } catch (Exception e) {
                    KSToast.showErrorMessage(context, getString(R.string.comm_failure));
                    KSLog.printException(TAG, e);
                }
            }

            @Override
            public void onFinish() {
                // onFinish runs after both success and failure, so the indicator from showLoading
                // is always dismissed.
                dismissProgressDialog();
                super.onFinish();
            }
        });
    }

    /**
     * 具体某一天数据
     * @param date
     */
    private void doHttpCalendarData(final Date date) {

        // A linear scan of markDates by formatted day string. Days without a mark never reach the
        // network.
        boolean checked=false;
        String dateStr=KSStringUtil.getDatyStr(date);
        for(Map<String, Object> map:markDates){
            String dateStrTemp=KSStringUtil.getString(map.get("addDay"));
            if(dateStr.equals(dateStrTemp)){
                checked=true;
                break;
            }
        }

        // Passing null hides the score block and empties the task list, so an unmarked day does
        // not keep showing the previous day's data.
        if(!checked){
            KSToast.showToast(context,"这天没有体检和调理记录哦~");
            initExamView(null);
            initTaskView(null);
            return;
        }

        if(notNetwork()){
            return;
        }

        if(date==null){
            return;
        }

        Map<String,Object> loginInfo= LocalFileImpl.getInstance().getLoginUserInfo(context);
        if(loginInfo==null){
            return ;
        }


        RequestParams requestParams=new RequestParams();
        requestParams.put("userId",KSStringUtil.getString(loginInfo.get("userId")));
        // Reuses the string already built for the markDates check, so the request asks for exactly
        // the day that matched.
        requestParams.put("beginDate",dateStr);
        requestParams.put("typeId","0");

        KSHttp.post("/tongue2/tonguecalendarday.htm", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {

                    KSLog.print("健康库==具体某一天 object:"+response);

                    Map<String,Object> map = KSJson.toMap(response);

                    int errorCode= KSStringUtil.getInt(map.get("statusCode"));

                    if(errorCode== 8){

                        // When "result" is absent, neither view is updated and the previous day's
                        // content stays on screen.
                        Map<String,Object> dataMap = (Map<String,Object>) map.get("result");
                        if(dataMap!=null){

                            List<Map<String,Object>> exams= (List<Map<String,Object>>) dataMap.get("exam");
                            List<Map<String,Object>> tasks= (List<Map<String,Object>>) dataMap.get("task");

                            KSLog.print("健康库==具体某一天 exams:"+exams);
                            KSLog.print("健康库==具体某一天 tasks:"+tasks);

                            initExamView(exams);
                            initTaskView(tasks);
                        }

                    }else{
                        KSToast.showErrorMessage(context, errorCode);
                    }

                } catch (Exception e) {
                    KSToast.showErrorMessage(context, getString(R.string.comm_failure));
                    KSLog.printException(TAG, e);
                }
            }

        });
    }

    /**
     * Only the first exam in the list is shown. An empty or null list hides layoutProgress.
     */
    private void initExamView(List<Map<String,Object>> exams){
        if(exams==null||exams.size()==0){
            layoutProgress.setVisibility(View.GONE);
        }else{
            layoutProgress.setVisibility(View.VISIBLE);
            Map<String,Object> exam = exams.get(0);

            // With a score of 76 the label becomes 偏少, and the text and arc turn orange because 76
            // is at least 70 but below 80.
            int result= KSStringUtil.getInt( exam.get("score"));
            initProgressDesc(result);
            startProgress(arcProgress2, 150, result);
        }
    }

    private void initTaskView(List<Map<String,Object>> tasks){
        // Rows are removed before the empty check, so a day with no tasks clears the rows of the
        // day shown before it.
        layoutContent.removeAllViews();
        if(tasks==null||tasks.size()==0){
            return;
        }
        for(Map<String,Object> obj : tasks){
            newItemView(obj);
        }
    }


    private void newItemView(final Map<String,Object> obj) {

        // Inflated without a parent and attached later with addView.
        View v = getLayoutInflater().inflate(R.layout.item_plan_history, null);

        // Each task must carry a "phyItem" map. If it is missing, the exception reaches the try
        // block in the day callback and shows the comm_failure message.
        Map<String,Object> phyItem = (Map<String,Object>)obj.get("phyItem");

        String itemName= KSStringUtil.getString(phyItem.get("itemName"));
        String itemType=KSStringUtil.getString(phyItem.get("itemType"));


        ImageView imageView= (ImageView)v.findViewById(R.id.imageView);
        TextView textTitle= (TextView)v.findViewById(R.id.textTitle);

        // Item types "01" to "04" have their own icons; any other value, including an empty one,
        // gets plan_type99.
        if("01".equals(itemType)){
            imageView.setImageResource(R.drawable.plan_type01);
        }else if("02".equals(itemType)){
            imageView.setImageResource(R.drawable.plan_type02);
        }else if("03".equals(itemType)){
            imageView.setImageResource(R.drawable.plan_type03);
        }else if("04".equals(itemType)){
            imageView.setImageResource(R.drawable.plan_type04);
        }else{
            imageView.setImageResource(R.drawable.plan_type99);
        }

        textTitle.setText(itemName);

        // The tag carries the item map to onClick, which lets one activity-wide listener serve
        // every row.
        v.setTag(phyItem);
        v.setOnClickListener(this);

        layoutContent.addView(v);
    }

    @Override
    public void onClick(View view) {
        // In this class only task rows register this listener, so the tag is always the phyItem
        // map set in newItemView.
        Map<String,Object> phyItem = (Map<String,Object>)view.getTag();
        openActivity(context, phyItem, PlanDetailActivity.class);
    }

    @Override
    public void actionBarClick(View view) {
        // The right bar item opens the trend analysis without extras; every other id is handled by
        // BaseActivity.
        switch (view.getId()) {
            case R.id.barItemRight:
                openActivity(context,null,MyHealthHistoryAnalyseActivity.class);
                break;
            default:
                super.actionBarClick(view);
                break;
        }
    }
}
