/*
 * Lists recommended plan items for the user's last test result and lets the user tick items and
 * add them as a task. onCreate looks up the result text (tizhi) through LocalFileImpl, then
 * initView builds the highlighted tip and initData loads items from the app-data cache keyed
 * "plan_typeList"+tizhi, or from the server when nothing is cached. filterDatas drops items
 * already in "plan_myitems" and replaces datas, which MyAdapter reads directly. Tapping a check
 * image toggles its itemId in selectIds. Confirm opens KSDialogPlan, whose doConfirm posts the
 * ticked ids to addPhyTask.
 */
package com.jalsavel.semihealth.activity.dotry.other;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.jalsavel.semihealth.activity.plan.PlanDetailActivity;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 体检结果
 */
public class DotryTizhiResultTwoActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private ScrollView scrollView;
    private GridView gridView;
    private MyAdapter myAdapter;
    private AlertDialog selectDialog;
    /**
     * Items shown by MyAdapter; filterDatas replaces the whole list, so each replacement must be
     * followed by notifyDataSetChanged.
     */
    private List<Map<String, Object>> datas;
    /**
     * Ids of ticked items. getView reads it on every bind, so ticks survive scrolling and view
     * recycling.
     */
    private Set<String> selectIds;

    //查询当前测试结果的体质
    private String tizhi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dotry_tizhi_result_two);

        // The "viewResultCode" of the last result is the key into the result-info map. That
        // entry's "result" text becomes tizhi, which serves as title, tip text, request tag and
        // cache-key suffix.
        String tizhiCode = KSStringUtil.getString(LocalFileImpl.getInstance().getLastResultTizhi(context).get("viewResultCode"));
        Map<String, Object> map = LocalFileImpl.getInstance().getResultInfo(context);
        tizhi = KSStringUtil.getString(((Map)map.get(tizhiCode)).get("result"));
        setTitle(tizhi);
        initView();
        initData();
    }

    @Override
    public void finish() {
        super.finish();
        if (selectDialog != null){
            selectDialog.dismiss();
        }
    }

    private void initView(){

        TextView textTip = (TextView)findViewById(R.id.textTip);
        String textString = "体检结果为"+tizhi+"，为您推荐以下调理方案，勾选您喜欢的开始调理吧！";
        ForegroundColorSpan blueSpan = new ForegroundColorSpan(getResources().getColor(R.color.result_red));
        ForegroundColorSpan blueSpan2 = new ForegroundColorSpan(getResources().getColor(R.color.result_red));
        SpannableStringBuilder builder = new SpannableStringBuilder(textString);
        // The prefix "体检结果为" is 5 characters, so the span starts at index 5 and covers exactly
        // tizhi; for a 3-character tizhi it spans indices 5 to 8.
        builder.setSpan(blueSpan, 5, tizhi.length()+5, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        // Counting back from the end of the fixed suffix, length-12 to length-10 covers the two
        // characters "勾选", so that word is also shown in the result colour.
        builder.setSpan(blueSpan2, textString.length()-12, textString.length()-10, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        textTip.setText(builder);

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        scrollView.smoothScrollTo(0, 0);
        gridView = (GridView)findViewById(R.id.gridView);
        // A tap on a whole grid cell opens the detail page, while the check image in each cell has
        // its own click listener (onClick).
        gridView.setOnItemClickListener(this);
    }

    private void initData(){

        selectIds = new HashSet<String>();
        datas = new ArrayList<Map<String, Object>>();
        myAdapter = new MyAdapter(context);
        gridView.setAdapter(myAdapter);

        // The cache key includes tizhi, so each result type is cached separately; on a cache hit
        // no request is made at all.
        List<Map<String, Object>> caches = (List<Map<String, Object>>)getAppData("plan_typeList" + tizhi);

        if (caches != null){
            filterDatas(caches);
            myAdapter.notifyDataSetChanged();
        }else{
            doHttp();
        }
    }

    private void filterDatas(List<Map<String, Object>> list){

        //过滤已经添加的计划
        List<String> myItems = KSStringUtil.string2List(KSStringUtil.getString(getAppData("plan_myitems")));
        // Builds a new list instead of removing from the given one, so the cached list stays
        // unfiltered.
        List<Map<String, Object>> data2 = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> map : list){
            String itemId = KSStringUtil.getString(map.get("itemId"));
            // plan_myitems is one comma-separated string of ids; an item already there is left out.
            if (myItems.contains(itemId)) {continue;}
            data2.add(map);
        }
        datas = data2;

        // An empty result after filtering, including an empty cached list, means every item is
        // already added: the tip is replaced and the confirm button hidden.
        if (datas.size() == 0){
            TextView textTip = (TextView)findViewById(R.id.textTip);
            String textString = "好样的，调理方案已经全部添加~记得每天坚持哦！";
            textTip.setText(textString);
            findViewById(R.id.buttonConfirm).setVisibility(View.GONE);
        }
    }

    private void doHttp(){
        // Without a network the method returns before showing the loading view, leaving the grid
        // empty.
        if (notNetwork()){
            return;
        }
        this.showLoading();
        RequestParams params = new RequestParams();
        params.put("tag", tizhi);

        KSHttp.post("/liliao/getPhyItemListByTag.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print(TAG, "理疗中心==体质调理项目 object:" + response);

                    Map<String, Object> result = KSJson.toMap(response);
                    int retCode = KSStringUtil.getInt(result.get("statusCode"));

                    // Only statusCode 8 is treated as success; any other code shows the server's
                    // msg or, if that is empty, a message chosen by the code.
                    if (retCode == 8) {

                        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("result");
                        if (list != null) {
                            // The unfiltered list is cached, so a later visit filters it again
                            // against the then-current plan_myitems.
                            putAppData("plan_typeList" + tizhi, list);
                            filterDatas(list);
                            myAdapter.notifyDataSetChanged();
                        }
                    } else {
                        String msgTip = KSStringUtil.getString(result.get("msg"));
                        if (KSStringUtil.isEmpty(msgTip)) {
                            KSToast.showErrorMessage(context, retCode);
                        } else {
                            KSToast.showToast(context, msgTip);
                        }
                    }
                }catch (Exception e){
                    KSLog.printException("理疗中心==获取体质调理出错", e);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();

                // Runs after success or failure alike, so the progress dialog is always dismissed.
                dismissProgressDialog();
            }
        });
    }

    private void doAddTask(int dayCount, boolean pushEnable, String pushTime){

        if (notNetwork()){
            return;
        }
        this.showProgressDialog(context, "计划添加中");

        // Ids are joined with a trailing comma, e.g. {"a","b"} gives "a,b," or "b,a," since
        // HashSet order is unspecified.
        String itemIds = "";
        for (String itemId : selectIds){
            itemIds = itemIds + itemId + ",";
        }

        RequestParams params = new RequestParams();
        params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
        params.put("itemIds", itemIds);
        // Numbers and booleans are sent as strings, e.g. 7 days with push on gives days "7" and
        // pushEnable "true".
        params.put("days", "" + dayCount);
        params.put("pushEnable", "" + pushEnable);
        params.put("pushTime", pushTime);
        params.put("canChallenge","false");

        KSHttp.post("/liliao/addPhyTask.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print(TAG, "理疗中心==添加理疗任务 object:" + response);

                    Map<String, Object> result = KSJson.toMap(response);
                    int retCode = KSStringUtil.getInt(result.get("statusCode"));

                    if (retCode == 8) {

                        KSToast.showToast(context, "添加成功");
                        // Two broadcasts ask other screens to refresh before this flow closes.
                        KSUIUtil.sendBroadcast(context, "main_refreshindex", null);
                        KSUIUtil.sendBroadcast(context, "plan_showindexandrefresh", null);

                        // Activities are then closed through KSActivityManager.finishAll with
                        // MainActivity.class, ending this result flow.
                        KSActivityManager.getInstance().finishAll(MainActivity.class);

                    }else {
                        String msgTip = KSStringUtil.getString(result.get("msg"));
                        if (KSStringUtil.isEmpty(msgTip)) {
                            KSToast.showErrorMessage(context, retCode);
                        } else {
                            KSToast.showToast(context, msgTip);
                        }
                    }
                }catch (Exception e){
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

    @Override
    public void clickHandler(View v) {

        switch (v.getId()){
            case R.id.buttonConfirm:

                // With nothing ticked the settings dialog is never shown, so doAddTask cannot run
                // with an empty id list.
                if (selectIds.size() == 0){
                    KSToast.showToast(context, "还没选择调理方！");
                    return;
                }
                showSettingDialog();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The item's data map is passed as is to PlanDetailActivity.
        Map<String, Object> data = myAdapter.getItem(position);
        this.openActivity(context, data, PlanDetailActivity.class);
    }

    @Override
    public void onClick(View v) {

        // This listener is only set on the check images in getView, so the cast holds and the tag
        // is the item's id string.
        ImageView imageButton = (ImageView)v;
        String itemId = (String)imageButton.getTag();
        boolean isCheck = selectIds.contains(itemId);
        // Toggle: the image and selectIds are updated together so the shown state matches what
        // will be submitted.
        if (isCheck){
            imageButton.setImageResource(R.drawable.plan_cure_check_off);
            selectIds.remove(itemId);
        }else {
            imageButton.setImageResource(R.drawable.plan_cure_check_on);
            selectIds.add(itemId);
        }
    }

    private void showSettingDialog(){
        // The stored task rule text is handed to the dialog, which collects day count, push switch
        // and push time.
        String taskRuleString = KSStringUtil.getString(getAppData("taskRule"));
        KSDialogPlan dialog = new KSDialogPlan(context, taskRuleString){
            @Override
            public void doConfirm(int dayCount, boolean pushEnable, String pushTime) {

                // The task request is started before the dialog's own confirm handling runs.
                doAddTask(dayCount, pushEnable, pushTime);
                super.doConfirm(dayCount, pushEnable, pushTime);
            }
        };
        dialog.show();
    }

    public class MyAdapter extends BaseAdapter {

        private Context context;
        /**
         * Eight backgrounds cycle by position: position 9 uses index 1, plan_cure_itembg2.
         */
        private int []background = new int[]{R.drawable.plan_cure_itembg1, R.drawable.plan_cure_itembg2,
                R.drawable.plan_cure_itembg3, R.drawable.plan_cure_itembg4,
                R.drawable.plan_cure_itembg5, R.drawable.plan_cure_itembg6,
                R.drawable.plan_cure_itembg7, R.drawable.plan_cure_itembg8};

        public MyAdapter(Context context){

            this.context = context;
        }

        @Override
        public int getCount() {
            // Reads the outer datas field, so the count always reflects the list most recently
            // assigned by filterDatas.
            return datas.size();
        }

        @Override
        public Map<String, Object> getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position; items are identified by their itemId tag, not by this
            // value.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Map<String, Object> obj = getItem(position);
            int followers = KSStringUtil.getInt(obj.get("followers"));
            String itemType = KSStringUtil.getString(obj.get("itemType"));

            // A recycled view is reused when given; inflation happens only for new cells.
            if (convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_gridview, parent, false);
            }
            TextView textTitle = (TextView)KSViewHolder.get(convertView, R.id.textTitle);
            ImageView imageView = (ImageView)KSViewHolder.get(convertView, R.id.imageView);
            TextView textTip = (TextView)KSViewHolder.get(convertView, R.id.textTip);
            ImageView imageButton = (ImageView)KSViewHolder.get(convertView, R.id.imageButton);

            convertView.setBackgroundResource(background[position % 8]);

            textTitle.setText(KSStringUtil.getString(obj.get("itemName") ));

            // itemType "01" to "04" picks a matching icon; any other value, including an empty
            // one, falls back to type99.
            if ("01".equals(itemType)){
                imageView.setImageResource(R.drawable.plan_cure_type01);
            }else if ("02".equals(itemType)){
                imageView.setImageResource(R.drawable.plan_cure_type02);
            }else if ("03".equals(itemType)){
                imageView.setImageResource(R.drawable.plan_cure_type03);
            }else if ("04".equals(itemType)){
                imageView.setImageResource(R.drawable.plan_cure_type04);
            }else {
                imageView.setImageResource(R.drawable.plan_cure_type99);
            }
            // The follower count is formatted by getStringWan and then suffixed with "人".
            textTip.setText(KSStringUtil.getStringWan(followers) + "人");

            // Tag and check image are reset on every bind because recycled views would otherwise
            // keep another item's id and tick state.
            imageButton.setTag(KSStringUtil.getString(obj.get("itemId")));
            imageButton.setImageResource(selectIds.contains(imageButton.getTag()) ? R.drawable.plan_cure_check_on : R.drawable.plan_cure_check_off);
            imageButton.setOnClickListener(DotryTizhiResultTwoActivity.this);
            return convertView;
        }
    }
}
