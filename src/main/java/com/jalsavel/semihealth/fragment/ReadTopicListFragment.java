/*
 * Shows one reading type's topic list in a pull-to-refresh list, loading pages from the server and
 * keeping the first page as a local cache. When the fragment is created, the cached rows for
 * typeId appear at once. autoRefresh asks for page one only if that cache is missing or at least
 * five minutes old, and no load has succeeded yet. Every page request goes through doHttp. For
 * page one it replaces the adapter rows and rewrites the cache; for later pages it appends.
 * Pull-up paging is on only while the server reports more pages. Row maps are shared by the
 * adapter, the favour responses and modifyReadInfo, so each of these edits a row in place and then
 * redraws the list.
 */
package com.jalsavel.semihealth.fragment;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.read.ReadDetailActivity;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 专题列表碎片
 */
@SuppressLint("ValidFragment")
public class ReadTopicListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The ListView held inside the pull-to-refresh wrapper; item clicks and the adapter are
     * attached to this inner view.
     */
    private ListView mListView;
    private PullToRefreshListView mPullToRefreshListView;
    private MyAdapter mAdapter;
    /**
     * Id of the logged-in user, read in onActivityCreated; it is sent with favour requests and
     * looked up in each row's favour list.
     */
    private String myId;

    private int typeId;//阅读类型ID
    private boolean isRefresh;//是否刷新过
    /**
     * Last page number the server reported, starting at 0; queryNextPage asks for this value plus
     * one.
     */
    private int curPage;
    /**
     * Decides whether pull-up paging is offered; a response whose statusCode is not 8 leaves the
     * previous value in place.
     */
    private boolean hasMore;


    public ReadTopicListFragment() {
        resId = R.layout.fragment_read_topiclist;
    }

    /**
     * typeId selects both the request and the cache entry. The no-argument constructor leaves it
     * at 0; when Android recreates the fragment through it, typeId is restored from the saved state.
     */
    public ReadTopicListFragment(int typeId) {//typeId 阅读类型ID
        resId = R.layout.fragment_read_topiclist;
        this.typeId = typeId;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onActivityCreated.
        outState.putInt("typeId", typeId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null){
            // If the key is absent, the value set by the constructor is kept.
            typeId = savedInstanceState.getInt("typeId", typeId);
        }
        // Read before initData so that getView can already compare favour lists against this id.
        myId = LocalFileImpl.getInstance().getLoginUserId(getActivity());
        initView();
        initData();

    }

    //初始化视图
    private void initView() {
        mPullToRefreshListView = (PullToRefreshListView) getView().findViewById(R.id.pullToRefreshListView);
        // Pull-up starts off; doHttp switches to BOTH once the server reports a further page.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//只开启顶部刷新
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryFirstPage();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Reached only while the mode is BOTH, that is, after a response with curPage
                // below totalPage.
                queryNextPage();
            }
        });
    }

    //初始化数据
    private void initData() {
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);
        //获取缓存数据
        Map<String, Object> cache = LocalFileImpl.getInstance().getReadList(getActivity(), typeId);
        String cacheTime = KSStringUtil.getString(cache.get("cacheTime"));
        List<Map<String, Object>> cacheList = (List<Map<String, Object>>) cache.get("cacheList");
        // Cached rows are shown without any network call; a missing or empty cached list leaves
        // the adapter empty until a request succeeds.
        if (cacheList != null && cacheList.size() > 0) {
            mAdapter.setDatas(cacheList);
            if (new Date().getTime() - KSStringUtil.stringToDate(cacheTime).getTime() < 5 * 60 * 1000) {
            }
        }
    }


    //自动刷新
    public void autoRefresh() {
        //获取缓存数据
        Map<String, Object> cache = LocalFileImpl.getInstance().getReadList(getActivity(), typeId);
        String cacheTime = KSStringUtil.getString(cache.get("cacheTime"));
        List<Map<String, Object>> cacheList = (List<Map<String, Object>>) cache.get("cacheList");
        if (cacheList != null && cacheList.size() > 0) {
            // Example: a cache written 4 minutes ago gives 240000 ms, which is below 300000, so no
            // request is made.
            if (new Date().getTime() - KSStringUtil.stringToDate(cacheTime).getTime() < 5 * 60 * 1000) {//5分钟内，不重新请求
                return;
            }
        }
        // isRefresh turns true only after a successful first load, so this starts at most one
        // automatic refresh. setRefreshing only shows the header (the pull-to-refresh library calls
        // the listener only for a pull by hand), so the first page is asked for here.
        if (!isRefresh && KSUIUtil.isNetworkConnected(getActivity())) {
            mPullToRefreshListView.setRefreshing(); queryFirstPage();
        }
    }


    //查询第一页
    private void queryFirstPage() {
        RequestParams params = new RequestParams();
        // Page one is always requested explicitly; on success the adapter rows are replaced rather
        // than appended.
        params.put("curPage", "1");
        params.put("typeId", "" + typeId);
        doHttp(params);
    }



    //查询下一页
    private void queryNextPage() {
        RequestParams params = new RequestParams();
        params.put("typeId", "" + typeId);
        // Example: after page 2 has loaded, curPage is 2 and this asks for page 3.
        params.put("curPage", "" + (curPage + 1));
        doHttp(params);
    }


    //执行具体请求
    private void doHttp(RequestParams params) {
        KSHttp.post("/tongue/read/queryRead.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("健康说==查询 object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    // Only a statusCode of 8 is treated as a usable result; any other code leaves
                    // the rows, page and cache unchanged.
                    if (KSStringUtil.getInt(map.get("statusCode")) == 8) {
                        //检查提醒
                        checkAlertMsg();

                        isRefresh = true;
                        Map<String, Object> pager = (Map<String, Object>) map.get("result");
                        curPage = KSStringUtil.getInt(pager.get("curPage"));
                        int totalPage = KSStringUtil.getInt(pager.get("totalPage"));
                        // Example: curPage 2 and totalPage 3 give true, so pull-up stays on;
                        // curPage 3 of 3 gives false.
                        hasMore = curPage < totalPage;
                        List<Map<String, Object>> curPageDatas = (List<Map<String, Object>>) pager.get("curPageDatas");
                        KSLog.print("健康说==查询 curPage:" + curPage);
                        KSLog.print("健康说==查询 totalPage:" + totalPage);
                        KSLog.print("健康说==查询 list:" + curPageDatas.size());
                        // Only page one is written to the cache, stamped with the current time,
                        // which autoRefresh compares against its five-minute window.
                        if (curPage == 1) {
                            mAdapter.setDatas(curPageDatas);
                            Map<String, Object> cache = new HashMap<String, Object>();
                            cache.put("cacheTime", KSStringUtil.getCurrentDate());
                            cache.put("cacheList", curPageDatas);
                            LocalFileImpl.getInstance().saveReadsList(getActivity(), cache, typeId);//保存缓存数据
                        } else {
                            mAdapter.addDatas(curPageDatas);
                        }
                    }
                    // This runs even when statusCode is not 8, using whatever hasMore held before.
                    if (hasMore)
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    else
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);//只开启顶部刷新
                } catch (Exception e) {
                } finally {
                    // Placed in finally so the refresh header closes on every successful response,
                    // including one whose parsing throws.
                    mPullToRefreshListView.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // A failed request also closes the header; curPage and the rows stay as they were,
                // so the same page can be pulled again.
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }




    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position counts one row ahead of the data, so one is subtracted to get the
        // adapter index; position 3 reads item 2.
        Map<String, Object> obj = (Map<String, Object>) mAdapter.getItem(position - 1);
        // The detail screen opens before the id is recorded, so it opens even when the id is
        // already stored.
        KSUIUtil.openActivityForResult(getActivity(), obj, ReadDetailActivity.class);
        String readId = KSStringUtil.getString(obj.get("id"));
        String readIds = SharedPrefsSysUtil.getValue(getActivity(), "read_ids", "");
        List<String> list = KSStringUtil.string2List(readIds);
        // Each id is stored only once, so the saved read_ids string holds no duplicates.
        if (!list.contains(readId)) {
            list.add(readId);
            SharedPrefsSysUtil.putValue(getActivity(), "read_ids", KSStringUtil.list2String(list));
            mAdapter.notifyDataSetChanged();
        }
    }


    private class MyAdapter extends BaseAdapter {
        /**
         * setDatas keeps the passed list itself instead of a copy, so later addDatas calls append
         * into that same list.
         */
        private List<Map<String, Object>> datas;

        public MyAdapter() {
            datas = new ArrayList<Map<String, Object>>();
        }

        public List<Map<String, Object>> getDatas() {
            return datas;
        }

        public void setDatas(List<Map<String, Object>> datas) {
            this.datas = datas;
            notifyDataSetChanged();
        }

        public void addDatas(List<Map<String, Object>> datas) {
            this.datas.addAll(datas);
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
            // The id is just the position, so it changes when rows are replaced.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Map<String, Object> obj = datas.get(position);
            String image = KSStringUtil.getString(obj.get("image"));
            String remark = KSStringUtil.getString(obj.get("remark"));
            int read = KSStringUtil.getInt(obj.get("readTimes"));
            String favours = KSStringUtil.getString(obj.get("readFavours"));

            // A recycled row view is reused as it is, so every field below must be set again for
            // the new row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_read_topic, parent, false);
            }
            ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
            TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
            TextView textRead = KSViewHolder.get(convertView, R.id.textRead);
            TextView textFavour = KSViewHolder.get(convertView, R.id.textFavour);
            ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(image), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_read_topic));
            textTitle.setText(remark);
            textRead.setText("" + read);
            // The favour figure comes from the number of entries in the row's readFavours list.
            textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
            // The icon is on when this user's id appears in the favour list. setCompoundDrawables
            // draws with the drawable's bounds, so the bounds are set first.
            if (KSStringUtil.string2List(favours).contains(myId)) {
                Drawable drawable = getResources().getDrawable(R.drawable.circle_favour_on);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                textFavour.setCompoundDrawables(drawable, null, null, null);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.circle_favour_off);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                textFavour.setCompoundDrawables(drawable, null, null, null);
            }
            // The listener is set again on each bind so that a recycled view sends the favour
            // request for its current row, not an earlier one.
            textFavour.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doHttpReadFavour(obj);
                }
            });
            return convertView;
        }
    }



    //检查系统提醒消息
    private void checkAlertMsg() {
        // The host activity must be a BaseActivity, or this cast throws ClassCastException.
        BaseActivity activity = (BaseActivity) getActivity();
        //将阅读状态设置为已读
        activity.putAppData("newRead" + typeId, false);
        KSUIUtil.sendBroadcast(getActivity(), "read_querysuccess", null);
        //读取所有新阅读数据，仅最后利用广播发送出去
        boolean type_report = KSStringUtil.getBoolean(activity.getAppData("newRead-1"));
        boolean type_knowledge = KSStringUtil.getBoolean(activity.getAppData("newRead10"));
        boolean type_eat = KSStringUtil.getBoolean(activity.getAppData("newRead13"));
        boolean type_topic_woman = KSStringUtil.getBoolean(activity.getAppData("newRead11"));
        // The combined broadcast goes out only when all four flags are false, meaning every one of
        // those types has been loaded.
        if (type_report == false && type_knowledge == false && type_eat == false && type_topic_woman == false) {
            KSUIUtil.sendBroadcast(getActivity(), "read_querysuccessall", null);
        }
    }





    //阅读点赞请求
    private void doHttpReadFavour(final Map<String, Object> data) {
        // With no network, nothing is sent and no message is shown.
        if (KSUIUtil.isNetworkConnected(getActivity())) {
            RequestParams params=new RequestParams();
            params.put("userId",myId);
            params.put("id",KSStringUtil.getString(data.get("id")));
            KSHttp.post("/tongue/read/doFavoursRead.htm", params,new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        KSLog.print("健康说==点赞 object:" + response);
                        Map<String, Object> map = KSJson.toMap(response);
                        if (KSStringUtil.getInt(map.get("statusCode")) == 8) {
                            String favours=KSStringUtil.getString(map.get("result"));
                            // The row map is changed in place, so the redraw picks up the new
                            // favour list and the icon state from it.
                            data.put("readFavours",favours);
                            mAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        KSLog.print("健康说==点赞 error:" + e);
                        // A toast appears only when handling throws; a reply whose statusCode is
                        // not 8 is dropped silently.
                        Toast.makeText(getActivity(), "点赞失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }




    //修改阅读信息
    public void modifyReadInfo(Map<String, Object> data) {
        // Only the first row with the same id is updated; if no row matches, nothing changes.
        String readId = KSStringUtil.getString(data.get("id"));
        for (Map<String, Object> map : mAdapter.getDatas()) {
            String tmpReadId = KSStringUtil.getString(map.get("id"));
            if (readId.equals(tmpReadId)) {
                // putAll overwrites the keys present in data and keeps the row's other keys.
                map.putAll(data);
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

}
