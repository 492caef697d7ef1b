/*
 * Shows the recommended conditioning plans for one tag as a grid the user can tick and then add as
 * a task. The title comes from the launch data, or else from the last stored result, and serves
 * both as the cache key suffix and as the request tag. initData either filters a cached list or
 * fetches one in doHttp. filterDatas drops items already in plan_myitems and swaps the shared
 * datas list that MyAdapter reads. Ticks collect item ids in selectIds through onClick; the
 * confirm button opens a settings dialog whose confirmation posts those ids in doAddTask.
 */
package com.jalsavel.semihealth.activity.plan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.KSActivityManager;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.login.LoginLoginActivity;
import com.jalsavel.semihealth.customui.KSDialogPlan;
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

public class PlanCureListActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener{

    private GridView gridView;
    private MyAdapter myAdapter;
    /**
     * Read directly by MyAdapter, so replacing this reference only shows on screen after
     * notifyDataSetChanged.
     */
    private List<Map<String,Object>> datas;
    private ScrollView scrollView;

    /**
     * Ids of ticked items; a HashSet, so a repeated tick of the same id is stored once.
     */
    private Set<String> selectIds;

    private String title;
    private AlertDialog selectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_curelist);
        setTitle("调理计划");
        setItemLeft(R.drawable.abc_clear);

        // Without launch data, the title falls back to the stored last result; if that lookup
        // throws, title stays null and the cache key becomes "plan_typeListnull".
        if(data != null){
            title = KSStringUtil.getString(data.get("title"));
        }else{
            try{
                title = KSStringUtil.getString(LocalFileImpl.getInstance().getLastResult(context).get("viewResult"));
            }catch (Exception e){

            }
        }

        initView();

        initData();
    }

    @Override
    public void finish() {
        super.finish();
        // The dialog is dismissed after super.finish() so it does not outlive the activity window.
        if(selectDialog != null){
            selectDialog.dismiss();
        }
        finishWithAnim(R.anim.push_down_out);
    }

    private void initView(){
        TextView textTip = (TextView)findViewById(R.id.textTip);

        String tip = "根据体检结果，为您推荐以下调理方案，勾选您喜欢的开始调理吧！";
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.result_red));
        SpannableStringBuilder builder = new SpannableStringBuilder(tip);
        // Colours only characters 18 and 19 of the tip (the end index 20 is exclusive), which are
        // the word asking the user to tick.
        builder.setSpan(span,18,20,Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        textTip.setText(builder);

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        scrollView.smoothScrollTo(0, 0);

        gridView = (GridView)findViewById(R.id.gridView);
        gridView.setOnItemClickListener(this);
    }

    private void initData(){
        // Both collections must exist before the adapter is attached, because getCount and getView
        // read them straight away.
        selectIds = new HashSet<String>();
        datas = new ArrayList<Map<String, Object>>();
        myAdapter = new MyAdapter(context);
        gridView.setAdapter(myAdapter);

        // A cached list for this title skips the network request entirely; filtering still runs,
        // so items added since the cache was filled are hidden.
        List<Map<String,Object>> caches = (List<Map<String,Object>>)getAppData("plan_typeList" + title);
        if(caches != null){
            filterDatas(caches);
            myAdapter.notifyDataSetChanged();
        }else{
            doHttp();
        }
    }

    /**
     * 将服务器返回结果，过滤一遍，已使用不添加
     * @param list
     */
    private void filterDatas(List<Map<String,Object>> list){
        // plan_myitems is one comma-separated string of ids; each item is matched by its exact id.
        List<String> myItems = KSStringUtil.string2List(KSStringUtil.getString(getAppData("plan_myitems")));
        // Example: items A, B, C with B already in the user's items gives datas = [A, C].
        List<Map<String,Object>> filter = new ArrayList<Map<String, Object>>();
        for(Map<String,Object> item : list){
            String itemId = KSStringUtil.getString(item.get("itemId"));
            if(myItems.contains(itemId)){
                continue;
            }
            filter.add(item);
        }
        datas = filter;

        // An empty result replaces the red tip with a completion message and hides the confirm
        // button, so clickHandler can no longer open the dialog.
        if(datas.size() == 0){
            TextView textTip = (TextView)findViewById(R.id.textTip);
            String tip = "好样的，调理方案已经全部添加~记得每天坚持哦！";
            textTip.setText(tip);

            findViewById(R.id.buttonConfirm).setVisibility(View.GONE);
        }
    }

    /**
     * 按标签获取调理方案
     */
    private void doHttp(){
        // Returns with no loading indicator and no data when there is no network, leaving the grid
        // empty.
        if(notNetwork()) return;

        showLoading();
        RequestParams params = new RequestParams();
        params.put("tag",title);
        KSHttp.post("/liliao/getPhyItemListByTag.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                super.onSuccess(statusCode, headers, object);
                try {
                    KSLog.print(TAG,"理疗中心==体质调理项目 object:" + object);
                    Map<String,Object> map = KSJson.toMap(object);
                    int code = KSStringUtil.getInt(map.get("statusCode"));
                    // Only status code 8 is handled as success; any other code shows the server
                    // msg, or a message chosen by the code when msg is empty.
                    if(code == 8){
                        List<Map<String,Object>> result = (List<Map<String,Object>>)map.get("result");

                        if(result !=  null){
                            // The unfiltered result is cached, so a later visit refilters it
                            // against the current plan_myitems.
                            putAppData("plan_typeList" + title,result);
                            filterDatas(result);
                            myAdapter.notifyDataSetChanged();
                        }
                    }else{
                        String errorMsg = KSStringUtil.getString(map.get("msg"));
                        if(KSStringUtil.isEmpty(errorMsg)){
                            KSToast.showErrorMessage(context,code);
                        }else{
                            KSToast.showToast(context,errorMsg);
                        }
                    }
                }catch (Exception e){
                    KSLog.printException("理疗中心==获取体质调理出错", e);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after both success and failure, so the indicator never stays up.
                dismissProgressDialog();
            }
        });
    }

    /**
     * 添加调理方案
     */
    private void doAddTask(int days,boolean pushEnable ,String pushTime){
        if(notNetwork()) return;

        // The event is recorded before the login check, so it also counts attempts made while
        // logged out.
        umOnEvent("v2_plan_add");

        //未登录
        if(getUser_2() == null){
            AlertDialog.Builder builder = newConfirmDialog("您尚未登录，是否立即登录？");
            builder.setPositiveButton(R.string.comm_confirm,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // All open activities are finished before the login screen opens, passing the
                    // last result's hisId and isTry=true.
                    KSActivityManager.getInstance().finishAll();

                    String hisId = KSStringUtil.getString(LocalFileImpl.getInstance().getLastResult(context).get("hisId"));

                    Map<String,Object> obj = new HashMap<String, Object>();
                    obj.put("lastHisId",hisId);
                    obj.put("isTry",true);

                    openActivity(context,obj,LoginLoginActivity.class);
                }
            });

            builder.create().show();
        }else {

            showProgressDialog(context, "计划添加中");

            // Builds a comma list with a trailing comma, e.g. {A, B} gives "A,B," or "B,A,", since
            // HashSet order is not defined.
            String itemIds = "";
            for (String itemId : selectIds) {
                itemIds += itemId + ",";
            }

            RequestParams params = new RequestParams();
            params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
            params.put("itemIds", itemIds);
            // days and pushEnable are sent as strings, such as "7" and "true".
            params.put("days", "" + days);
            params.put("pushEnable", "" + pushEnable);
            params.put("pushTime", pushTime);
            params.put("canChallenge", "false");
            KSHttp.post("/liliao/addPhyTask.htm", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                    super.onSuccess(statusCode, headers, object);
                    try {
                        KSLog.print(TAG, "理疗中心==添加理疗任务 object:" + object);
                        Map<String, Object> map = KSJson.toMap(object);
                        int code = KSStringUtil.getInt(map.get("statusCode"));
                        if (code == 8) {
                            KSToast.showToast(context, "添加成功");

                            // Two broadcasts let other screens refresh before every activity is
                            // finished through finishAll with MainActivity.class.
                            KSUIUtil.sendBroadcast(context, "main_refreshindex", null);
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
    }

    @Override
    public void clickHandler(View view) {
        switch (view.getId()){
            //确认按钮
            case R.id.buttonConfirm:
                // An empty selection only shows a toast; the settings dialog needs at least one
                // ticked item.
                if(selectIds.size() == 0){
                    KSToast.showToast(context,"还没选择调理方！");
                }else{
                    showSettingDialog();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Map<String,Object> item = myAdapter.getItem(position);
        // The whole item map becomes the detail screen's data, which reads its itemId.
        openActivity(context,item,PlanDetailActivity.class);
    }

    @Override
    public void onClick(View view) {
        // Reached only from the tick buttons, whose tag getView sets to the item id.
        ImageView imageButton = (ImageView)view;
        String itemId = (String)imageButton.getTag();

        boolean isCheck = selectIds.contains(itemId);
        if(isCheck){
            imageButton.setImageResource(R.drawable.plan_cure_check_off);
            selectIds.remove(itemId);
        }else{
            imageButton.setImageResource(R.drawable.plan_cure_check_on);
            selectIds.add(itemId);
        }
    }

    private void showSettingDialog(){
        String rule = KSStringUtil.getString(getAppData("taskRule"));
        // The dialog shows the taskRule text; its confirmation starts the request before the base
        // doConfirm runs.
        KSDialogPlan dialog = new KSDialogPlan(context,rule) {
            @Override
            public void doConfirm(int days,boolean pushEnable ,String pushTime) {
                doAddTask(days,pushEnable,pushTime);
                super.doConfirm(days,pushEnable,pushTime);
            }
        };
        dialog.show();
    }

    /**adapter形式**/
    public class MyAdapter extends BaseAdapter {
        private Context context;
        /**
         * Eight backgrounds used in turn by position.
         */
        private int[] background = new int[]{
                R.drawable.plan_cure_itembg1,
                R.drawable.plan_cure_itembg2,
                R.drawable.plan_cure_itembg3,
                R.drawable.plan_cure_itembg4,
                R.drawable.plan_cure_itembg5,
                R.drawable.plan_cure_itembg6,
                R.drawable.plan_cure_itembg7,
                R.drawable.plan_cure_itembg8
        };
        public MyAdapter(Context context) {
            this.context = context;
        }
        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Map<String,Object> getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids change whenever filterDatas replaces the
            // list.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            Map<String,Object> obj = getItem(i);
            int followers = KSStringUtil.getInt(obj.get("followers"));
            String itemType = KSStringUtil.getString(obj.get("itemType"));

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_gridview, viewGroup, false);
            }
            TextView textTitle = (TextView) KSViewHolder.get(convertView,R.id.textTitle);
            ImageView imageView = (ImageView)KSViewHolder.get(convertView, R.id.imageView);
            TextView textTip = (TextView) KSViewHolder.get(convertView,R.id.textTip);
            ImageView imageButton = (ImageView) KSViewHolder.get(convertView, R.id.imageButton);

            // Position modulo 8 picks the background; position 10 gives index 2,
            // plan_cure_itembg3.
            convertView.setBackgroundResource(background[i%8]);
            textTitle.setText(KSStringUtil.getString(obj.get("itemName")));

            // Types "01" to "04" have their own icon; any other value, including a missing one,
            // gets the type99 icon.
            if("01".equals(itemType)){
                imageView.setImageResource(R.drawable.plan_cure_type01);
            }else if("02".equals(itemType)){
                imageView.setImageResource(R.drawable.plan_cure_type02);
            }else if("03".equals(itemType)){
                imageView.setImageResource(R.drawable.plan_cure_type03);
            }else if("04".equals(itemType)){
                imageView.setImageResource(R.drawable.plan_cure_type04);
            }else{
                imageView.setImageResource(R.drawable.plan_cure_type99);
            }

            textTip.setText(KSStringUtil.getStringWan(followers) + "人");

            //参数
            imageButton.setTag(KSStringUtil.getString(obj.get("itemId")));
            // The tick state is rebuilt from selectIds on every bind, so a recycled view never
            // keeps another item's tick.
            imageButton.setImageResource(selectIds.contains(KSStringUtil.getString(obj.get("itemId"))) ? R.drawable.plan_cure_check_on : R.drawable.plan_cure_check_off);
            imageButton.setOnClickListener(PlanCureListActivity.this);

            return convertView;
        }
    }
}
