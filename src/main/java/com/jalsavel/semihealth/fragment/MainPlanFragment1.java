/*
 * Builds the plan home screen: a swipeable banner with one page per stored food entry plus a
 * weather page, a list of today's plan cards fetched from the server, and an alert badge.
 * onActivityCreated computes the progress-bar width and then runs initView and initData in that
 * order. initView inflates the reusable header, empty-state and footer views and builds the
 * banner, and initData draws the empty list before requesting today's tasks. doHttp replaces the
 * shared datas list and calls setTaskDatas, which lays out a card per entry through newItemView.
 * Long-pressing a card opens dialogs whose update and delete requests end by broadcasting
 * plan_refreshindex.
 */
package com.jalsavel.semihealth.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.dotry.DotryDiagnosisActivity;
import com.jalsavel.semihealth.activity.monitor.MonitorActivity;
import com.jalsavel.semihealth.activity.plan.PlanAlertActivity;
import com.jalsavel.semihealth.activity.plan.PlanCureListActivity;
import com.jalsavel.semihealth.activity.plan.PlanDoDetailActivity;
import com.jalsavel.semihealth.activity.plan.PlanMoreActivity;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 理疗首页
 */
public class MainPlanFragment1 extends BaseFragment implements View.OnClickListener,View.OnLongClickListener {
    /**
     * Container that setTaskDatas empties and refills with the header, cards, spacers and footer
     * on every redraw.
     */
    private LinearLayout layoutContent;
    /**
     * Inflated once in initView and reattached above the cards on each non-empty redraw.
     */
    private View headerView;
    /**
     * Inflated once in initView; holds the add-plan button and is reattached after the last card
     * on each non-empty redraw.
     */
    private View footView;
    /**
     * Inflated once in initView and shown alone when there are no tasks; its textAlert and
     * textConn children switch with the network state.
     */
    private View notDataView;
    /**
     * Today's tasks as returned by the server. It starts empty in initData and is replaced
     * wholesale on each accepted getMyPhyTaskList response, never edited entry by entry.
     */
    private List<Map<String,Object>> datas;
    //日期
    private String curDate;
    /**
     * Badge shown only while the server reports a positive alert count, and hidden again when the
     * user opens the alert page.
     */
    private ImageView alertView;

    /**
     * 提醒按钮
     */
    private ImageView imageView;

    /**
     * 进度条长度
     */
    private float progressWidth;

    private ViewPager viewPager;
    private CirclePageIndicator mIndicator;
    /**
     * Banner pages in pager order: one BannerPlanFragment per stored food entry, then exactly one
     * BannerWeatherFragment, which is always last so initData and refreshWeatherData can fetch it
     * at size()-1.
     */
    private List<BaseFragment> fragmentDatas;
    /***
     * 构造方法
     */
    public MainPlanFragment1(){
        // Selects fragment_main_plan as this fragment's layout through the inherited resId field.
        resId = R.layout.fragment_main_plan;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(getString(R.string.tab_plan));
        // Subtracts two padding_10 margins, one per side. For example, a 30px padding on a 1080px
        // screen leaves progressWidth = 1080 - 60 = 1020px, the full length that newItemView
        // scales progress bars to.
        float sub = getResources().getDimension(R.dimen.padding_10) * 2;
        //屏幕宽度
        float screenWidth = KSUIUtil.getScreenWidth(getActivity());
        //排查两边padding
        progressWidth = screenWidth - sub;
        KSLog.print("调理页进度条 sub:"+sub+"  screenWidth:"+screenWidth+"  progressWidth:"+progressWidth);
        // initView must come before initData, because initData calls setTaskDatas, which uses
        // layoutContent and notDataView, and it reads the weather page from fragmentDatas; all of
        // these are created in initView.
        initView();
        initData();
    }

    private void initView(){
        //点击右侧监测按钮
        View barImageRight = getView().findViewById(R.id.barItemRight);
        // The top bar's right item opens the monitoring screen.
        barImageRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KSUIUtil.openActivity(getActivity(), null, MonitorActivity.class);
            }
        });

        viewPager = (ViewPager) getView().findViewById(R.id.pager);
        //指示器
        mIndicator = (CirclePageIndicator) getView().findViewById(R.id.indicator);
        // The banner adapter has to be on viewPager before setViewPager binds the indicator to it,
        // so the banner is built first.
        initBanerView();
        //绑定viewpager
        mIndicator.setViewPager(viewPager);
        mIndicator.notifyDataSetChanged();


        alertView = (ImageView) getView().findViewById(R.id.imageAlert);
        // Starts hidden; only the getAlertCount response in doHttp can make it visible.
        alertView.setVisibility(View.GONE);

        //开启创建提醒页面
        imageView = (ImageView) getView().findViewById(R.id.imageView);
        // Opening the alert page also clears MainActivity's tab badge, so both badges agree after
        // the user has looked at the alerts.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //隐藏提醒图标
                alertView.setVisibility(View.GONE);
                ((MainActivity)getActivity()).showAlertView(false, R.string.tab_plan);
                KSUIUtil.openActivity(getActivity(), null, PlanAlertActivity.class, R.anim.push_up_in, R.anim.hold);
            }
        });


        layoutContent = (LinearLayout) getView().findViewById(R.id.layoutContent);
        headerView = getActivity().getLayoutInflater().inflate(R.layout.item_plan_main_header, null);
        notDataView = getActivity().getLayoutInflater().inflate(R.layout.item_plan_noresult, null);
        // Needs notDataView already inflated, since it writes into its textAlert child.
        resetAlertText();
        //没有网络重新连接
        TextView textConn = (TextView) notDataView.findViewById(R.id.textConn);
        textConn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reconnect link reloads only when the device is online; otherwise it shows a
                // toast and the empty state stays.
                if(!KSUIUtil.isNetworkConnected(getActivity())){
                    KSToast.showToast(getActivity(), getString(R.string.alert_network_toast));
                }else{
                    doHttpToday();
                }
            }
        });
        footView = getActivity().getLayoutInflater().inflate(R.layout.item_plan_main_foot, null);
        //添加计划按钮
        footView.findViewById(R.id.buttonAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean oldVersion = false;
                if(oldVersion){
                    //打开更多计划页面
                    KSUIUtil.openActivity(getActivity(), null, PlanMoreActivity.class, R.anim.push_up_in, R.anim.hold);
                }else{
                    // The add button checks the last stored analysis result. With no viewResult,
                    // it shows a dialog whose message is the remark stored under that result's
                    // code, and whose confirm opens the deep analysis screen. With a viewResult,
                    // it goes straight to the plan list.
                    Map<String, Object> result = LocalFileImpl.getInstance().getLastResult(getActivity());
                    String viewResult = KSStringUtil.getString(result.get("viewResult"));
                    if(KSStringUtil.isEmpty(viewResult)){
                        String code = KSStringUtil.getString(result.get("code"));
                        Map<String, Object> resultInfo = LocalFileImpl.getInstance().getResultInfo(getActivity());
                        // resultInfo is keyed by result code, so info is the entry for the code of
                        // the last result.
                        Map<String, Object> info = (Map<String,Object>)resultInfo.get(code);
                        //提示进行深度分析
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("请先进行深度分析");
                        builder.setMessage(KSStringUtil.getString(info.get("remark")));
                        builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int which) {
                                KSUIUtil.openActivityForResult(getActivity(), null, DotryDiagnosisActivity.class);
                            }
                        });
                        builder.setNegativeButton(R.string.comm_cancle, null);
                        builder.create().show();
                    }else{
                        //直接进入
                        //打开调理方案页面
                        KSUIUtil.openActivity(getActivity(), null, PlanCureListActivity.class, R.anim.push_up_in, R.anim.hold);
                    }
                }
            }
        });
    }

    /**
     * 重新设置提示
     */
    private void resetAlertText(){
        try {
            // viewResult from the last stored result decides which prompt the empty state shows
            // and where tapping it leads.
            String viewResult = KSStringUtil.getString(LocalFileImpl.getInstance().getLastResult(getActivity()).get("viewResult"));
            TextView textAlert = (TextView) notDataView.findViewById(R.id.textAlert);
            String text;
            SpannableStringBuilder builder;
            int len;
            //颜色
            ForegroundColorSpan span;
            if(KSStringUtil.isEmpty(viewResult)){
                text = "请先深度分析您属于哪种体质后，再进行调理。点击深度分析";
                len = text.length();
                span = new ForegroundColorSpan(getResources().getColor(R.color.result_red));
                // The text ends with 点击深度分析, six characters, so the span from len-6 to len colours
                // exactly that tappable phrase. INCLUSIVE_INCLUSIVE would also colour text
                // inserted at either edge.
                builder = new SpannableStringBuilder(text);
                //末尾6个字标红
                builder.setSpan(span, len-6, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textAlert.setText(builder);
                textAlert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //进入到深度分析页面
                        KSUIUtil.openActivityForResult(getActivity(), null, DotryDiagnosisActivity.class);
                    }
                });
            }else{
                text = "还没添加计划?点击添加";
                // Same colouring scheme for 点击添加, the last four characters of this text.
                len = text.length();
                span = new ForegroundColorSpan(getResources().getColor(R.color.result_red));
                builder = new SpannableStringBuilder(text);
                //末尾4个字标红
                builder.setSpan(span, len-4, len, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                textAlert.setText(builder);
                textAlert.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean oldVersion = false;
                        if(oldVersion) {
                            //打开更多计划页面
                            KSUIUtil.openActivity(getActivity(), null, PlanMoreActivity.class, R.anim.push_up_in, R.anim.hold);
                        }else{
                            //直接进入更多计划列表
                            KSUIUtil.openActivity(getActivity(), null, PlanCureListActivity.class, R.anim.push_up_in, R.anim.hold);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // A failure here leaves the prompt as it was; it is logged and not rethrown.
            KSLog.printException("调理计划首页初始化出错", e);
        }
    }

    /**
     * 初始化顶部轮播
     */
    private void initBanerView(){
        //保存到本地的结果
        List<Map<String,Object>> foods = (List<Map<String, Object>>) LocalFileImpl.getInstance().getLastResult(getActivity()).get("foodInfos");
        // foodInfos in the last stored result gives one plan page per entry; a missing list yields
        // no plan pages, leaving only the weather page.
        fragmentDatas = new ArrayList<BaseFragment>();
        if(foods != null){
            for(Map<String, Object> food : foods){
                BannerPlanFragment fragment = new BannerPlanFragment();
                //设置参数
                fragment.setData(food);
                fragmentDatas.add(fragment);
            }
        }
        // Created without data here; initData fills it afterwards through resetData with the
        // locally stored weather.
        BannerWeatherFragment fragment = new BannerWeatherFragment();
        fragmentDatas.add(fragment);

        // A new adapter replaces the previous one every time the banner is rebuilt.
        MyFragmentAdapter adapter = new MyFragmentAdapter(getActivity().getSupportFragmentManager(), fragmentDatas);
        viewPager.setAdapter(adapter);

        // With only the weather page a single dot would show, so the indicator hides. For example,
        // two food entries give three pages and a visible indicator.
        if(fragmentDatas.size() <= 1) {
            mIndicator.setVisibility(View.GONE);
        } else {
            mIndicator.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 重新加载数据
     */
    public void reloadData(){
        // Rebuilds the banner as initBanerView does, except that the weather page gets its stored
        // data through setData before it is added. It then refreshes the empty-state prompt and
        // requests today's tasks again.
        try {
            //保存到本地的结果
            List<Map<String,Object>> foods = (List<Map<String, Object>>) LocalFileImpl.getInstance().getLastResult(getActivity()).get("foodInfos");
            fragmentDatas = new ArrayList<BaseFragment>();
            if(foods != null){
                for(Map<String, Object> food : foods){
                    BannerPlanFragment fragment = new BannerPlanFragment();
                    //设置参数
                    fragment.setData(food);
                    fragmentDatas.add(fragment);
                }
            }
            //加载本地的天气数据
            Map<String, Object> map = LocalFileImpl.getInstance().getWeather(getActivity());
            BannerWeatherFragment bannewWeather = new BannerWeatherFragment();
            //设置参数
            bannewWeather.setData(map);
            fragmentDatas.add(bannewWeather);
            MyFragmentAdapter adapter = new MyFragmentAdapter(getActivity().getSupportFragmentManager(), fragmentDatas);
            viewPager.setAdapter(adapter);
            if(fragmentDatas.size() <= 1) {
                mIndicator.setVisibility(View.GONE);
            } else {
                mIndicator.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            // A failure in the banner rebuild is logged and does not stop the prompt and task
            // reload below.
            KSLog.printException("理疗中心-刷新数据出错", e);
        }
        //重新加载提示文字
        resetAlertText();
        doHttpToday();
    }

    private void initData(){
        // Starting with an empty list makes setTaskDatas show the empty state until the first
        // response arrives.
        datas = new ArrayList<Map<String,Object>>();
        setTaskDatas();
        //获取今日的调理计划
        doHttpToday();
        //加载天气情况
        Map<String, Object> map = LocalFileImpl.getInstance().getWeather(getActivity());
        // Relies on initBanerView having appended the weather page last.
        BannerWeatherFragment fragment = (BannerWeatherFragment) fragmentDatas.get(fragmentDatas.size()-1);
        fragment.resetData(map);
    }

    /**
     * 获取今天的调理计划
     */
    public void doHttpToday(){
        // Normalises today's date into curDate, which doHttp sends as the date parameter.
        setTextDate(KSStringUtil.getDatyStr(new Date()));
        doHttp();
    }

    /**
     * 获取调理计划和提醒消息数
     */
    public void doHttp(){
        // When offline, no request is made and the current list and badge stay as they are.
        if(KSUIUtil.isNetworkConnected(getActivity())){
            RequestParams params = new RequestParams();
            // The same params object (userId and date) goes with both requests below. Their
            // responses are handled independently and may arrive in either order.
            params.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
            params.put("date", this.curDate);
            KSHttp.post("/liliao/getMyPhyTaskList.htm", params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                    super.onSuccess(statusCode, headers, object);
                    try {
                        KSLog.print("理疗中心==获取今日理疗计划 object:"+object);
                        Map<String, Object> map = KSJson.toMap(object);
                        int resultCode = KSStringUtil.getInt(map.get("statusCode"));
                        // Only a statusCode of 0x08 updates the list; any other code leaves datas
                        // and the layout unchanged.
                        if(resultCode == 0x08){
                            List<Map<String,Object>> result = (List<Map<String, Object>>) map.get("result");
                            // A missing result is treated as an empty list, so setTaskDatas then
                            // shows the empty state.
                            if(result == null){
                                result = new ArrayList<Map<String,Object>>();
                            }
                            datas = result;
                            //所有的调理ID
                            List<String> myItemIds = new ArrayList<String>();
                            // Entries without a phyItem contribute no id here and get no card in
                            // newItemView.
                            for(Map<String, Object> map1 : datas){
                                //调理项目
                                Map<String, Object> phyItem = (Map<String, Object>) map1.get("phyItem");
                                if(phyItem != null){
                                    //调理ID
                                    String itemId = KSStringUtil.getString(phyItem.get("itemId"));
                                    myItemIds.add(itemId);
                                }
                            }
                            // Stores the item ids and a today-has-plan flag as app data through
                            // the host BaseActivity, so they can be read outside this fragment.
                            BaseActivity activity = (BaseActivity)getActivity();
                            //写入已经拥有的计划
                            activity.putAppData("plan_myitems", KSStringUtil.list2String(myItemIds));
                            //判断今天是否有调理计划
                            activity.putAppData("plan_todayHasPlan", datas.size() > 0);
                            // Redraws the list from the new datas.
                            setTaskDatas();
                        }
                    } catch (Exception e) {
                        KSLog.printException("理疗中心==获取今日理疗计划出错", e);
                    }
                }
            });
            //获取提醒消息数
            KSHttp.post("/liliao/getAlertCount.htm", params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                    super.onSuccess(statusCode, headers, object);
                    try {
                        KSLog.print("理疗中心==获取提醒消息数 object:"+object);
                        Map<String, Object> map = KSJson.toMap(object);
                        int resultCode = KSStringUtil.getInt(map.get("statusCode"));
                        if(resultCode == 0x08){
                            // The result field carries the alert count. Any positive count shows
                            // both this page's badge and the tab badge in MainActivity; zero hides
                            // both.
                            int count = KSStringUtil.getInt(map.get("result"));
                            MainActivity mainActivity = (MainActivity)getActivity();
                            if(count > 0){
                                alertView.setVisibility(View.VISIBLE);
                                mainActivity.showAlertView(true, R.string.tab_plan);
                            }else{
                                alertView.setVisibility(View.GONE);
                                mainActivity.showAlertView(false, R.string.tab_plan);
                            }
                        }
                    } catch (Exception e) {
                        KSLog.printException("理疗中心==获取提醒消息数出错", e);
                    }
                }
            });
        }
    }

    /**
     * Serves the pages of the list it is given, in order. A banner rebuild creates a new adapter
     * rather than changing this one's list.
     */
    public class MyFragmentAdapter extends FragmentStatePagerAdapter {
        private List<BaseFragment> datas;

        public MyFragmentAdapter(FragmentManager fm, List<BaseFragment> fragments) {
            super(fm);
            datas = fragments;
        }

        @Override
        public int getCount() {
            return this.datas.size();
        }
        @Override
        public Fragment getItem(int position) {
            return this.datas.get(position);
        }
    }

    /**
     * 刷新天气数据
     */
    public void refreshWeatherData() {
        try {
            // Weather JSON is read from app data under location_weather; null means nothing is
            // available, and the method then does nothing.
            JSONObject json = (JSONObject)((BaseActivity)getActivity()).getAppData("location_weather");
            if(json != null){
                Map<String, Object> obj = new HashMap<String, Object>();
                Map<String,Object> map = KSJson.toMap(json);
                int errorCode = KSStringUtil.getInt(map.get("error"));
                // Only error 0 is processed; any other code is logged.
                if(errorCode == 0){
                    List<Map<String,Object>> results = (List<Map<String, Object>>) map.get("results");
                    if(results!=null && results.size() != 0){
                        Map<String,Object> result = results.get(0);
                        String currentCity = KSStringUtil.getString(result.get("currentCity"));
                        List<Map<String,Object>> indexs = (List<Map<String, Object>>) result.get("index");
                        //取最后一项指数
                        Map<String, Object> index = indexs.get(indexs.size() - 1);
                        List<Map<String,Object>> datas = (List<Map<String, Object>>) result.get("weather_data");
                        Map<String, Object> weather = datas.get(0);
                        //pm25
                        String pm25 = KSStringUtil.getString(result.get("pm25"));
                        // The first result's currentCity, its last index entry, the first
                        // weather_data entry and pm25 are flattened into one map. Because putAll
                        // runs index and then weather, a key present in both keeps the weather
                        // value, and pm25 is written last.
                        obj.put("currentCity", currentCity);
                        obj.putAll(index);
                        obj.putAll(weather);
                        obj.put("pm25", pm25);
                        // Updates the weather page in place and saves the same map, so initData
                        // and reloadData can show it later through getWeather.
                        BannerWeatherFragment fragment = (BannerWeatherFragment) fragmentDatas.get(fragmentDatas.size()-1);
                        fragment.resetData(obj);
                        //保存到本地文件
                        LocalFileImpl.getInstance().saveWeather(getActivity(), obj);
                    }
                }else{
                    KSLog.print("获取天气情况出错！code:"+errorCode);
                }
            }
        } catch (Exception e) {
            // A missing index or weather_data list raises an exception, which is logged and leaves
            // the weather page unchanged.
            KSLog.printException("刷新天气情况出错！", e);
        }
    }

    //设置日期
    public void setTextDate(String value){
        //得到日期
        Date checkTime = KSStringUtil.stringToDateShort(value);
        //得到日期
        this.curDate = KSStringUtil.getDatyStr(checkTime);
    }

    private void setTaskDatas(){
        // removeAllViews first detaches the reused header, footer and empty-state views, so they
        // can be added again without already having a parent.
        layoutContent.removeAllViews();
        if(datas == null || datas.size() == 0){
            layoutContent.addView(notDataView);

            TextView textAlert = (TextView) notDataView.findViewById(R.id.textAlert);
            TextView textConn = (TextView) notDataView.findViewById(R.id.textConn);
            // When the list is empty, the add-or-analyse prompt shows while online, and the
            // reconnect link replaces it while offline.
            if(KSUIUtil.isNetworkConnected(getActivity())){
                textAlert.setVisibility(View.VISIBLE);
                textConn.setVisibility(View.GONE);
            }else{
                textAlert.setVisibility(View.GONE);
                textConn.setVisibility(View.VISIBLE);
            }
        }else{
            layoutContent.addView(headerView);
            int i = 0;
            for(Map<String, Object> obj : datas){
                newItemView(obj);
                // Spacers go only between entries: n entries get n-1 spacers, so three plans give
                // card, spacer, card, spacer, card. An entry without phyItem adds no card but
                // still gets its spacer.
                if(i<datas.size()-1){
                    newEmptyView();
                }
                i++;
            }
            layoutContent.addView(footView);
        }
    }

    /**
     * 新增理疗计划
     * @param obj
     */
    private void newItemView(Map<String,Object> obj){
        // Inflates one card, fills it from the entry, and appends it to layoutContent after
        // whatever setTaskDatas has already added.
        View view = getActivity().getLayoutInflater().inflate(R.layout.item_plan_main, null);
        //提醒的状态
        boolean pushEnable = KSStringUtil.getBoolean(obj.get("pushEnable"));
        //提醒的时间
        String pushTime = KSStringUtil.getString(obj.get("pushTime"));
        //调理项目详情
        Map<String, Object> phyItem = (Map<String, Object>) obj.get("phyItem");
        // Without a phyItem the method returns before adding anything.
        if(phyItem == null){
            return;
        }
        //当天的日期
        String curDate = KSStringUtil.getDatyStr(new Date()) + " 00:00:00";
        //结束时间
        String finishDate = KSStringUtil.getString(obj.get("finishDate"));
        //目标次数
        int targetTimes = KSStringUtil.getInt(obj.get("targetTimes"));
        //完成次数
        int finishTimes = KSStringUtil.getInt(obj.get("finishTimes"));
        //剩余的天数
        int subDays = KSStringUtil.daysBetween(KSStringUtil.stringToDateShort(curDate), KSStringUtil.stringToDateShort(finishDate)) + 1;
        //剩余的次数
        int subTimes = targetTimes - finishTimes;
        //进度值
        int progressPoint = KSStringUtil.getInt(obj.get("progressPoint"));
        //总进度值
        int totalPoint = KSStringUtil.getInt(obj.get("totalPoint"));
        // point is shown as progressPoint/totalPoint, for example 30/100. The steps below scale
        // points to pixels with flag = totalPoint / progressWidth. With totalPoint 100 and
        // progressWidth 1020, 30 points give a green bar of round(30 * 1020 / 100) = 306px.
        // addPoint grows with the square of the next attempt: finishTimes 2 and basePoint 5 give 3
        // * 3 * 5 = 45, so the red bar covers 30 + 45 = 75 points, or 765px.
        String point = progressPoint + "/" + totalPoint;
        //当前的基数
        int basePoint = (Integer)phyItem.get("basePoint");
        //需要增加的基数
        int addPoint = ((finishTimes+1) * (finishTimes+1)) * basePoint;
        //计算进度
        double px = (progressWidth);
        //得到进度比例
        double flag = totalPoint  / px;
        //得到需要设置的进度条
        int greenWidth = (int) Math.round(progressPoint / flag);
        //红色条
        int redWidth = (int) Math.round((progressPoint + addPoint) / flag);


        //图标类型
        //01：茶饮 02：运动 03：药膳 04：经络，其他为日常起居
        String itemType = KSStringUtil.getString(phyItem.get("itemType"));

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        ImageView viewGreen = (ImageView) view.findViewById(R.id.viewGreen);
        ImageView viewRed = (ImageView) view.findViewById(R.id.viewRed);
        TextView textTitle = (TextView) view.findViewById(R.id.textTitle);
        TextView textDesc = (TextView) view.findViewById(R.id.textDesc);
        ImageView imageClock = (ImageView) view.findViewById(R.id.imageClock);
        TextView textTime = (TextView) view.findViewById(R.id.textTime);
        TextView textTarget = (TextView) view.findViewById(R.id.textTarget);
        TextView textFinish = (TextView) view.findViewById(R.id.textFinish);
        TextView textPoint = (TextView) view.findViewById(R.id.textPoint);
        TextView textAdd = (TextView) view.findViewById(R.id.textAdd);

        // The computed pixel widths are written into the bars' existing layout params before the
        // card is attached.
        RelativeLayout.LayoutParams greedParams = (RelativeLayout.LayoutParams) viewGreen.getLayoutParams();
        RelativeLayout.LayoutParams redParams = (RelativeLayout.LayoutParams) viewRed.getLayoutParams();
        //设置宽度
        greedParams.width = greenWidth;
        redParams.width = redWidth;

        textTitle.setText(KSStringUtil.getString(phyItem.get("itemName")));
        Drawable drawable;
        // itemType picks the banner image, the right-hand drawable and the label. Codes 01 to 04
        // each have their own set; any other value, including an empty one, falls back to the 99
        // images and the daily-routine label.
        if("01".equals(itemType)){
            imageView.setImageResource(R.drawable.plan_banner_type01);
            drawable = getResources().getDrawable(R.drawable.plan_cure_type01);
            textDesc.setText("茶饮");
        }else if("02".equals(itemType)){
            imageView.setImageResource(R.drawable.plan_banner_type02);
            drawable = getResources().getDrawable(R.drawable.plan_cure_type02);
            textDesc.setText("运动");
        }else if("03".equals(itemType)){
            imageView.setImageResource(R.drawable.plan_banner_type03);
            drawable = getResources().getDrawable(R.drawable.plan_cure_type03);
            textDesc.setText("药膳");
        }else if("04".equals(itemType)){
            imageView.setImageResource(R.drawable.plan_banner_type04);
            drawable = getResources().getDrawable(R.drawable.plan_cure_type04);
            textDesc.setText("经络");
        }else{
            imageView.setImageResource(R.drawable.plan_banner_type99);
            drawable = getResources().getDrawable(R.drawable.plan_cure_type99);
            textDesc.setText("日常起居");
        }
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textDesc.setCompoundDrawables(null,null,drawable,null);

        // The clock icon and the push time show only when the plan's alert is enabled.
        if(pushEnable) {
            imageClock.setVisibility(View.VISIBLE);
            textTime.setText(pushTime);
            textTime.setVisibility(View.VISIBLE);

        }else{
            imageClock.setVisibility(View.GONE);
            textTime.setVisibility(View.GONE);
        }
        textTarget.setText(targetTimes + "");
        textFinish.setText(finishTimes + "");
        textPoint.setText(point);
        textAdd.setText("↑"+addPoint);

        // The red bar and gain label appear only when the remaining days (daysBetween from today
        // to finishDate, plus one) equal the remaining times (targetTimes - finishTimes). For
        // example, target 5 with 3 finished leaves 2, so both show when subDays is 2. Every other
        // case hides both.
        if(subDays == subTimes){
            viewRed.setVisibility(View.VISIBLE);
            textAdd.setVisibility(View.VISIBLE);
        }else if(subDays == subTimes + 1){
            viewRed.setVisibility(View.GONE);
            textAdd.setVisibility(View.GONE);
        }else{
            viewRed.setVisibility(View.GONE);
            textAdd.setVisibility(View.GONE);
        }
        // addPoint is written back into the entry, so the map that onClick passes to
        // PlanDoDetailActivity carries it.
        obj.put("addPoint", addPoint);

        // The entry travels as the view's tag; onClick and onLongClick read it back from there.
        view.setTag(obj);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        layoutContent.addView(view);
    }

    /***
     * 新增空的view
     */
    private void newEmptyView(){
        View v = new View(getActivity());
        // A fixed 7dp gap placed between cards.
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, KSUIUtil.dip2px(getActivity(), 7)));
        layoutContent.addView(v);
    }

    @Override
    public void onClick(View view) {
        final Map<String,Object> obj = (Map<String,Object>)view.getTag();

        // Opens the detail screen with this card's entry as its parameters.
        KSUIUtil.openActivity(getActivity(), obj, PlanDoDetailActivity.class);
    }

    @Override
    public boolean onLongClick(View view) {
        final Map<String,Object> obj = (Map<String,Object>)view.getTag();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Choice 0 opens the alert editor; any other choice asks for confirmation before deleting
        // by taskId.
        builder.setItems(new String[]{"提醒设置","删除计划"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if(i == 0){
                    //填写提醒
                    setAlertContentView(obj);
                }else{
                    //删除计划
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.comm_kstip);
                    builder.setMessage("是否确定删除计划？");
                    builder.setPositiveButton(R.string.comm_confirm, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                            //编号
                            String taskId = KSStringUtil.getString(obj.get("taskId"));
                            doHttpDelete(taskId);
                        }
                    });
                    builder.setNegativeButton(R.string.comm_cancle, null);
                    builder.create().show();
                }
            }
        });
        builder.create().show();
        // Returning true consumes the long press, so a click is not also delivered to onClick.
        return true;
    }

    /**
     * 新增提醒设置
     */
    private void setAlertContentView(Map<String, Object> data){
        //获取提醒布局文件
        LinearLayout contentView = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog_plan_alert, null);
        // The dialog is created before the buttons are wired, so confirm and cancel can dismiss
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(contentView);

        final AlertDialog alertDialog = builder.create();

        //提醒总布局
        View layoutAlert = contentView.findViewById(R.id.layoutAlert);
        //增加小时
        ImageView imageAddHour = (ImageView) contentView.findViewById(R.id.imageAddHour);
        //增加分钟
        ImageView imageAddMinute = (ImageView) contentView.findViewById(R.id.imageAddMinute);
        //减少小时
        ImageView imageSubHour = (ImageView) contentView.findViewById(R.id.imageSubHour);
        //减少分钟
        ImageView imageSubMinute = (ImageView) contentView.findViewById(R.id.imageSubMinute);
        //打开提醒
        final ImageView imageAlert = (ImageView) contentView.findViewById(R.id.imageAlert);
        //小时
        final TextView textHour = (TextView) contentView.findViewById(R.id.textHour);
        //分钟
        final TextView textMinute = (TextView) contentView.findViewById(R.id.textMinute);
        //编号
        final String taskId = KSStringUtil.getString(data.get("taskId"));

        // Pre-fills the dialog from the entry: a pushTime such as 08:30 splits into hour 08 and
        // minute 30. A pushTime without a colon throws, and the empty catch leaves the layout's
        // default hour and minute.
        try {
            //提醒的状态
            boolean pushEnable = KSStringUtil.getBoolean(data.get("pushEnable"));
            //提醒的时间
            String pushTime = KSStringUtil.getString(data.get("pushTime"));
            if(pushEnable){
                imageAlert.setImageResource(R.drawable.checkbox_checked);
                // The checked state lives in imageAlert's tag, which is set here only when alerts
                // are already enabled.
                imageAlert.setTag(pushEnable);
            }
            if(KSStringUtil.isNotEmpty(pushTime)){
                String[] times = pushTime.split(":");
                //小时，分钟
                String hour = times[0];
                String minute = times[1];
                textHour.setText(hour + "");
                textMinute.setText(minute + "");
            }
        } catch (Exception e) {
        }

        View.OnClickListener listener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()){
                    //点击提醒
                    case R.id.layoutAlert :
                        // Tapping the row flips the tag and the checkbox image together.
                        boolean isCheck = KSStringUtil.getBoolean(imageAlert.getTag());
                        if(isCheck){
                            imageAlert.setImageResource(R.drawable.checkbox_normal);
                        }else{
                            imageAlert.setImageResource(R.drawable.checkbox_checked);
                        }
                        imageAlert.setTag(!isCheck);
                    break;
                    case R.id.imageAddHour :
                        // Changing the hour or the minute always turns the alert on, so adjusting
                        // the time implies enabling it.
                        addTextValue(textHour, 23);
                        imageAlert.setImageResource(R.drawable.checkbox_checked);
                        imageAlert.setTag(true);
                    break;
                    case R.id.imageAddMinute :
                        addTextValue(textMinute, 59);
                        imageAlert.setImageResource(R.drawable.checkbox_checked);
                        imageAlert.setTag(true);
                    break;
                    case R.id.imageSubHour :
                        subTextValue(textHour, 23);
                        imageAlert.setImageResource(R.drawable.checkbox_checked);
                        imageAlert.setTag(true);
                    break;
                    case R.id.imageSubMinute :
                        subTextValue(textMinute, 59);
                        imageAlert.setImageResource(R.drawable.checkbox_checked);
                        imageAlert.setTag(true);
                    break;
                }
            }
        };

        layoutAlert.setOnClickListener(listener2);
        imageAddHour.setOnClickListener(listener2);
        imageAddMinute.setOnClickListener(listener2);
        imageSubHour.setOnClickListener(listener2);
        imageSubMinute.setOnClickListener(listener2);

        //提交
        contentView.findViewById(R.id.buttonConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //是否选中提醒
                boolean isCheck = KSStringUtil.getBoolean(imageAlert.getTag());

                // Hour and minute are read back as ints and reformatted with getStringInt before
                // being joined as hour:minute.
                String hour = KSStringUtil.getStringInt(KSStringUtil.getInt(textHour.getText()));
                String minute = KSStringUtil.getStringInt(KSStringUtil.getInt(textMinute.getText()));

                // The dialog closes before the request is sent, whatever the request's outcome.
                alertDialog.dismiss();
                doHttpUpdatePush(taskId, isCheck, hour + ":" + minute);
            }
        });
        //取消
        contentView.findViewById(R.id.buttonCancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * 文本加法
     * @param textValue
     * @param maxValue
     */
    private void addTextValue(TextView textValue, int maxValue){
        int curValue = KSStringUtil.getInt(textValue.getText());
        curValue ++;
        // Wraps past the maximum: 23 + 1 hours becomes 0, and 59 + 1 minutes becomes 0.
        if(curValue > maxValue){
            curValue = 0;
        }
        textValue.setText(KSStringUtil.getStringInt(curValue));
    }

    /**
     * 文本减法
     * @param textValue
     * @param maxValue
     */
    private void subTextValue(TextView textValue, int maxValue){
        int curValue = KSStringUtil.getInt(textValue.getText());
        curValue --;
        // Wraps below zero to the maximum: 0 - 1 hours becomes 23, and 0 - 1 minutes becomes 59.
        if(curValue < 0){
            curValue = maxValue;
        }
        textValue.setText(KSStringUtil.getStringInt(curValue));
    }

    /**
     * 修改调理计划的提醒状态
     */
    public void doHttpUpdatePush(String taskId, boolean pushEnable, String pushTime) {
        if(KSUIUtil.isNetworkConnected(getActivity())){
            RequestParams params = new RequestParams();
            params.put("taskId",  taskId);
            // pushEnable is sent as the text true or false.
            params.put("pushEnable", pushEnable + "");
            params.put("pushTime", pushTime);
            KSHttp.post("/liliao/updatePhyTaskPush.htm", params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                    super.onSuccess(statusCode, headers, object);
                    try {
                        KSLog.print("理疗中心==修改理疗计划 object:"+object);
                        Map<String, Object> map = KSJson.toMap(object);
                        int resultCode = KSStringUtil.getInt(map.get("statusCode"));
                        // On statusCode 0x08 the list is not redrawn here; a toast confirms, and a
                        // plan_refreshindex broadcast is sent instead.
                        if(resultCode == 0x08){
                            KSToast.showToast(getActivity(), "设置成功！");
                            //刷新页面
                            KSUIUtil.sendBroadcast(getActivity(), "plan_refreshindex", null);
                        }
                    } catch (Exception e) {
                        KSLog.printException("理疗中心==修改理疗计划出错", e);
                    }
                }
            });
        }
    }

    /**
     * 删除理疗计划
     * @param taskId
     */
    public void doHttpDelete(String taskId) {
        // When offline, the delete is not sent and nothing changes.
        if(KSUIUtil.isNetworkConnected(getActivity())){
            RequestParams params = new RequestParams();
            params.put("taskId",  taskId);
            KSHttp.post("/liliao/deleteMyPhyTask.htm", params, new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                    super.onSuccess(statusCode, headers, object);
                    try {
                        KSLog.print("理疗中心==删除理疗计划 object:"+object);
                        Map<String, Object> map = KSJson.toMap(object);
                        int resultCode = KSStringUtil.getInt(map.get("statusCode"));
                        // The card is not removed locally; only a successful response sends
                        // plan_refreshindex.
                        if(resultCode == 0x08){
                            //刷新页面
                            KSUIUtil.sendBroadcast(getActivity(), "plan_refreshindex", null);
                        }
                    } catch (Exception e) {
                        KSLog.printException("理疗中心==删除理疗计划出错", e);
                    }
                }
            });
        }
    }
}
