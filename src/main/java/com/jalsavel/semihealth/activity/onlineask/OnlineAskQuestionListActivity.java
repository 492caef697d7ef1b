/*
 * Shows the logged-in user's online questions in a pull-to-refresh list, paged from the server. On
 * create it shows the cached first page, then asks for page 1 if the network is available. Pulling
 * down reloads page 1. Pulling up asks for the next page, but only once a response has switched
 * the list to BOTH mode. Page 1 results replace the adapter data and are written to the local
 * cache, while later pages are appended. An "onlineask_asksuccess" broadcast also reloads page 1,
 * and a detail-screen result with code 100 merges the changed fields into the matching row by
 * questionId.
 */
package com.jalsavel.semihealth.activity.onlineask;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.adapter.CircleTopicPhotosAdapter;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSKey;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 我的问诊
 */
public class OnlineAskQuestionListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * 监听
     */
    private BroadcastReceiver receiver;

    /**
     * 父视图
     */
    private PullToRefreshListView mPullToRefreshListView;

    /**
     * 列表
     */
    private ListView mListView;

    /**
     * 适配器
     */
    private MyAdapter mAdapter;

    /**
     * 当前页数
     */
    private int curPage;

    /**
     * 是否有更多
     */
    private boolean hasMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ask_list);
        setTitle("我的问诊");

        initView();
        initData();
        // Registered at the end of onCreate and unregistered in both finish and onDestroy, so
        // whichever runs first removes it.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                KSLog.print(TAG, "收到广播 action:" + action);
                if ("onlineask_asksuccess".equals(action)) {
                    queryFirstPage();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("onlineask_asksuccess");
        registerReceiver(receiver, filter);
    }

    @Override
    public void finish() {
        try {
            // Android throws IllegalArgumentException when unregistering a receiver that is not
            // registered; the empty catch lets both teardown paths make the call.
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        try {
            // Ignored if finish already unregistered the receiver.
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
        // Starts with pull-down only; doHttp enables pull-up after the server reports more pages
        // than the current one.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // The refresh view puts a header row in this ListView, which is why onItemClick shifts the
        // position by one.
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);

        //上下拉刷新，处理下即可
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryNextPage();
            }
        });
    }

    /**
     * 初始化数据
     */
    private void initData() {
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        // The cache map is the one written by doHttp after a page-1 response, holding "cacheList"
        // and "cacheTime". If there is no cached list, or it is empty, the adapter keeps its empty
        // list and shows the placeholder row.
        List<Map<String, Object>> cacheList = (List<Map<String, Object>>) LocalFileImpl.getInstance().getOnlineaskQuestion(context).get("cacheList");
        if (null != cacheList && cacheList.size() > 0) {
            mAdapter.setDatas(cacheList);
        }
        // When offline only the cached rows are shown until the user pulls down.
        if (!notNetwork()) {
            queryFirstPage();
        }
    }

    /**
     * 查询第一页
     */
    private void queryFirstPage() {
        RequestParams params = new RequestParams();
        params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
        // Pages are numbered from 1, and the request sends the number as a string.
        params.put("curPage", "1");
        doHttp(params);
    }

    /**
     * 查询第N页
     */
    private void queryNextPage() {
        RequestParams params = new RequestParams();
        params.put("userId", LocalFileImpl.getInstance().getLoginUserId(context));
        // curPage holds the last page the server returned, so after page 2 has loaded this asks
        // for "3". It is 0 before any response, but pull-up stays disabled until a response
        // arrives.
        params.put("curPage", "" + (curPage + 1));
        doHttp(params);
    }

    /**
     * 通信
     *
     * @param params
     */
    private void doHttp(RequestParams params) {
        KSHttp.post("/tongue/doctor/queryQuestion.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Any failure while reading the response, such as a missing "result" map, is
                // swallowed, and the list keeps its previous rows.
                try {
                    Map<String, Object> map = KSJson.toMap(response);
                    int status = KSStringUtil.getInt(map.get("statusCode"));
                    // Only a response whose statusCode is 8 touches the data. Any other value
                    // still resets the pull mode below from the previous hasMore.
                    if (status == 8) {
                        Map<String, Object> pager = (Map<String, Object>) map.get("result");
                        curPage = KSStringUtil.getInt(pager.get("curPage"));
                        int totalPage = KSStringUtil.getInt(pager.get("totalPage"));
                        // With curPage 2 and totalPage 3 this is true; with 3 and 3 it is false,
                        // which turns pull-up off again.
                        hasMore = (curPage < totalPage) ? true : false;
                        List<Map<String, Object>> list = (List<Map<String, Object>>) pager.get("curPageDatas");
                        // A page-1 response replaces everything, so a pull-down or broadcast
                        // reload discards pages loaded earlier. Only page 1 is written to the
                        // cache.
                        if (curPage == 1) {
                            mAdapter.setDatas(list);

                            Map<String, Object> cache = new HashMap<String, Object>();
                            cache.put("cacheTime", KSStringUtil.getCurrentDate());
                            cache.put("cacheList", list);
                            LocalFileImpl.getInstance().saveOnlineaskQuestion(context, cache);
                        } else {
                            mAdapter.addDatas(list);
                        }
                        //通知下一层刷新
                        KSUIUtil.sendBroadcast(context, "onlineask_querysuccess", null);
                        // Clears the "newOnlineask" app flag once the questions have been fetched.
                        putAppData("newOnlineask", false);
                    }
                    if (hasMore) {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // onFinish runs after success and failure alike, so the refresh indicator stops in
                // either case.
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // With no data the single row is the placeholder, and tapping it opens the doctor list so
        // the user can start a question.
        if (mAdapter.getDatas().size() == 0) {
            openActivity(context, null, OnlineAskDoctorListActivity.class);
        } else {
            // position includes the header row, so tapping the first question gives position 1 and
            // adapter index 0.
            Map<String, Object> obj = (Map<String, Object>) mAdapter.getItem(position - 1);
            KSUIUtil.openActivityForResult(context, obj, OnlineAskQuestionDetailActivity.class);
        }
    }

    /**
     * 重写,处理详情页面返回
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 100 carries the updated question map in the "data" extra. Its fields
        // overwrite the first row with the same questionId. An unmatched id leaves the rows as
        // they were, and a missing extra is caught and logged.
        if (resultCode == 100) {
            try {
                Map<String, Object> info = (Map<String, Object>) data.getSerializableExtra("data");
                String id = KSStringUtil.getString(info.get("questionId"));
                List<Map<String, Object>> list = mAdapter.getDatas();
                for (Map<String, Object> obj : list) {
                    String askId = KSStringUtil.getString(obj.get("questionId"));
                    if (id.equals(askId)) {
                        obj.putAll(info);
                        break;
                    }
                }
                mAdapter.notifyDataSetChanged();
            } catch (Exception e) {
                KSLog.printException("onActivityResult出错", e);
            }
        }
    }

    /**
     * 适配器
     */
    @SuppressWarnings("unchecked")
    private class MyAdapter extends BaseAdapter {
        /**
         * Starts empty, so before any data arrives the list shows one placeholder row.
         */
        private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

        public MyAdapter() {
        }

        public void setDatas(List<Map<String, Object>> datas) {
            // Keeps the passed list itself rather than a copy, so later addDatas calls append into
            // that same list.
            this.datas = datas;
            notifyDataSetChanged();
        }

        public void addDatas(List<Map<String, Object>> datas) {
            this.datas.addAll(datas);
            notifyDataSetChanged();
        }

        public List<Map<String, Object>> getDatas() {
            return datas;
        }

        @Override
        public int getCount() {
            // An empty list reports one row so that the placeholder view can be drawn.
            return (datas.size() == 0) ? 1 : datas.size();
        }

        @Override
        public Object getItem(int index) {
            return datas.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the placeholder and question layouts in separate recycling
            // pools, so a recycled view is never bound to the wrong layout.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on whether there is any data, so every row shares one type at
            // a time.
            return (datas.size() == 0) ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int curType = getItemViewType(position);
            if (curType == 0) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_noresult, parent, false);
                }
                TextView textAlert = KSViewHolder.get(convertView, R.id.textAlert);
                textAlert.setText("还没有在线咨询过？点击立即咨询！");
            } else {
                // Each question row carries a nested "doctorInfo" map that supplies the avatar and
                // doctor name, and that map is also passed on when the avatar is tapped.
                Map<String, Object> obj = datas.get(position);
                final Map<String, Object> doctor = (Map<String, Object>) obj.get("doctorInfo");
                String icon = KSStringUtil.getString(doctor.get("icon"));
                String docName = KSStringUtil.getString(doctor.get("docName"));
                // getStringDay formats questionDate for display as a day, while the other fields
                // are read as plain strings.
                String questionDate = KSStringUtil.getStringDay(obj.get("questionDate"));
                String questionContent = KSStringUtil.getString(obj.get("questionCondition"));
                int questionStatus = KSStringUtil.getInt(obj.get("status"));
                final String pics = KSStringUtil.getString(obj.get("pics"));
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_onlineask_question, parent, false);
                }
                ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
                TextView textName = KSViewHolder.get(convertView, R.id.textName);
                TextView textTime = KSViewHolder.get(convertView, R.id.textTime);
                TextView textContent = KSViewHolder.get(convertView, R.id.textContent);
                TextView textStatus = KSViewHolder.get(convertView, R.id.textStatus);
                GridView gridView = KSViewHolder.get(convertView, R.id.gridView);

                ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(icon), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
                textName.setText(docName);
                textTime.setText(questionDate);
                // Caps the question text at four lines in the list; the full text is on the detail
                // screen.
                textContent.setMaxLines(4);
                textContent.setText(questionContent);
                // The three KSKey status values map to finished (grey), awaiting doctor reply
                // (red) and replied (green).
                if (questionStatus == KSKey.Q_STATUS_CLOSE) {
                    textStatus.setText("已完成");
                    textStatus.setTextColor(getResources().getColor(R.color.comm_desc));
                } else if (questionStatus == KSKey.Q_STATUS_DOCTOR) {
                    textStatus.setText("待回复");
                    textStatus.setTextColor(getResources().getColor(R.color.result_red));
                } else if (questionStatus == KSKey.Q_STATUS_USER) {
                    textStatus.setText("已回复");
                    textStatus.setTextColor(getResources().getColor(R.color.result_green));
                }
                // A fresh photo adapter is built from the pics string each time the row is bound,
                // so recycled rows show this question's pictures.
                gridView.setAdapter(new CircleTopicPhotosAdapter(context, pics));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        KSUIUtil.openActivity(context, doctor, OnlineAskDoctorDetailActivity.class);
                    }
                });
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        // Builds a full URL for every picture and passes the tapped index. For
                        // example, with three pictures, tapping the second opens the viewer at
                        // curIndex 1. This position belongs to the inner grid, not the outer list.
                        Map<String, Object> data = new HashMap<String, Object>();
                        List<String> list = new ArrayList<String>();
                        for (String s : KSStringUtil.string2List(pics)) {
                            String path = KSStringUtil.getImageUrl(s);
                            list.add(path);
                        }
                        data.put("content", list);
                        data.put("curIndex", position);
                        KSUIUtil.openActivity(context, data, KSShowPhotoActivity.class);
                    }
                });
            }
            // The same convertView is returned whether it was inflated here or recycled, now
            // filled for this position.
            return convertView;
        }
    }
}
