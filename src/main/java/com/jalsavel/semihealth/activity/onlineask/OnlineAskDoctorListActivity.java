/*
 * Lists doctors page by page from the queryDoctor endpoint in a pull-to-refresh list and opens the
 * detail screen for a tapped row. Pulling down requests page 1 and pulling up requests the page
 * after curPage. doHttp posts the request; on status code 8 it stores the returned page number,
 * works out hasMore, and either replaces or extends the adapter's rows. hasMore then switches the
 * list between pull-down only and both directions, so pull-up is offered only while pages remain.
 * An action-bar alert icon follows the newOnlineask app flag and is hidden when the user opens
 * their question list.
 */
package com.jalsavel.semihealth.activity.onlineask;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 医生列表
 *
 */
public class OnlineAskDoctorListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Page number last returned by the server, not the one requested; queryNextPage asks for the
     * page after it.
     */
    private int curPage;
    /**
     * True while curPage is below the server's totalPage; it keeps its previous value when a
     * response is not a success.
     */
    private boolean hasMore;
    private ImageView imageAlert;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private MyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onlineask_doctor_list);
        setTitle("医生列表");
        initView();
        initData();
    }

    private void initView(){
        View leftButton = findViewById(R.id.barItemLeft);
        leftButton.setVisibility(View.VISIBLE);

        // The newOnlineask app flag decides whether the alert icon starts visible.
        boolean hasMsg = KSStringUtil.getBoolean(this.getAppData("newOnlineask"));
        imageAlert = (ImageView)findViewById(R.id.barItemAlert);
        if (hasMsg) {
            showAlertView(true);
        } else {
            showAlertView(false);
        }

        mPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.pullToRefreshListView);
        // Starts with pull-down only; pull-up is enabled once a response reports more pages.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);

        //设置刷新监听
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {//下拉
                queryFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {//上拉
                queryNextPage();
            }
        });
    }

    private void initData(){
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        // The first page is fetched only when notNetwork() returns false; otherwise the list stays
        // empty until the user pulls down.
        if (!this.notNetwork()) {
            queryFirstPage();
        }
    }

    //获取第一页
    private void queryFirstPage() {
        RequestParams params = new RequestParams();
        // A page-1 response comes back with curPage 1, which makes doHttp replace the adapter's
        // rows instead of appending.
        params.put("curPage", "1");
        doHttp(params);
    }

    //获取下一页
    private void queryNextPage() {
        RequestParams params = new RequestParams();
        // After page 2 has loaded, this requests "3".
        params.put("curPage", "" + (curPage + 1));
        doHttp(params);
    }

    private void doHttp(RequestParams params){
        KSHttp.post("/tongue/doctor/queryDoctor.htm", params, new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("在线问诊==医生列表 object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    int code = KSStringUtil.getInt(map.get("statusCode"));
                    // Only status code 8 counts as success. Any other code leaves the rows and
                    // curPage untouched, and the mode below is still set from the existing
                    // hasMore.
                    if (code == 8){
                        //成功
                        Map<String,Object> result = (Map<String, Object>) map.get("result");
                        curPage = KSStringUtil.getInt(result.get("curPage"));
                        int totalPage = KSStringUtil.getInt(result.get("totalPage"));
                        // For example, curPage 2 of totalPage 3 gives true, while curPage 3 of 3
                        // gives false and turns pull-up off below.
                        hasMore = curPage < totalPage;
                        List<Map<String, Object>> datas = (List)result.get("curPageDatas");
                        KSLog.print("在线问诊==医生列表 curPage:" + curPage);
                        KSLog.print("在线问诊==医生列表 totalPage:" + totalPage);
                        KSLog.print("在线问诊==医生列表 list:" + datas.size());
                        // Whether rows are replaced or appended depends on the page number in the
                        // response, not on which pull gesture sent the request.
                        if (curPage == 1) {
                            mAdapter.setDatas(datas);
                        } else {
                            mAdapter.addDatas(datas);
                        }
                    }
                    if (hasMore) {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                } catch (Exception e) {
                    KSLog.print("在线问诊==医生列表 error:" + e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after both success and failure, so the refresh indicator is
                // cleared either way.
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The refreshable ListView counts the pull-to-refresh header as row 0, so the adapter
        // index is the clicked position minus one.
        Map<String, Object> data = (Map<String, Object>) mAdapter.getItem(position - 1);
        openActivity(context, data, OnlineAskDoctorDetailActivity.class);
    }

    //事件处理
    @Override
    public void actionBarClick(View view) {
        switch (view.getId()) {
            case R.id.barItemRight: // 我的问题
                // Opening the question list hides the alert icon first; no data map is passed to
                // that screen.
                showAlertView(false);
                KSUIUtil.openActivity(context, null, OnlineAskQuestionListActivity.class);
                break;
            default:
                super.actionBarClick(view);
                break;
        }
    }

    /**
     * 是否显示消息提示
     *
     * @param isShow
     */
    public void showAlertView(boolean isShow) {
        if (isShow) {
            imageAlert.setVisibility(View.VISIBLE);
        } else {
            imageAlert.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the doctor rows as maps; getView reads the same keys that the detail screen uses.
     */
    private class MyAdapter extends BaseAdapter {
        private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

        public MyAdapter(){

        }

        public void setDatas(List<Map<String, Object>> newData) {
            // Adopts the passed list itself, so later addDatas calls append to that same list.
            datas = newData;
            notifyDataSetChanged();
        }

        public void addDatas(List<Map<String, Object>> newData) {
            datas.addAll(newData);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, Object> data = datas.get(position);
            String icon = KSStringUtil.getString(data.get("icon"));
            String docName = KSStringUtil.getString(data.get("docName"));
            String job = KSStringUtil.getString(data.get("position"));
            String hospital = KSStringUtil.getString(data.get("hospital"));
            String depts = KSStringUtil.getString(data.get("depts"));
            int points = KSStringUtil.getInt(data.get("points"));
            String expert = KSStringUtil.getString(data.get("expert"));
            // A recycled row view is reused when one is offered; KSViewHolder.get then looks up
            // its child views by id.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_onlineask_doctor, parent, false);
            }
            //3.从item的布局中，获得UI控件句柄
            ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
            TextView textName = KSViewHolder.get(convertView, R.id.textName);
            TextView textPosition = KSViewHolder.get(convertView, R.id.textPosition);
            TextView textHospital = KSViewHolder.get(convertView, R.id.textHospital);
            TextView textDept = KSViewHolder.get(convertView, R.id.textDept);
            TextView textPoint = KSViewHolder.get(convertView, R.id.textPoint);
            TextView textRemark = KSViewHolder.get(convertView, R.id.textRemark);
            //4.更新UI界面
            ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(icon),imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc),new UserImageLoadingListener());
            textName.setText(docName);
            textPosition.setText(job);
            textHospital.setText(hospital);
            textDept.setText(depts);
            // Same price rule as the detail screen: 0 shows 免费, and other values show the number
            // followed by 积分.
            if (points==0){
                textPoint.setText("免费");
            }else {
                textPoint.setText(points+"积分");
            }
            // In a row, the remark label shows the expert text; the detail screen shows note there
            // and expert in its own label.
            textRemark.setText(expert);
            return convertView;
        }
    }
}
