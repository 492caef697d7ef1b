/*
 * Shows a paged list of recommended apps, loading page 1 on start and on pull-down, and the next
 * page on pull-up. doHttp posts the page number. On a response with statusCode 8 it updates
 * curPage and hasMore from the server's pager and either replaces or extends the adapter's rows.
 * hasMore decides whether pull-up is enabled, so next-page loading becomes possible only after a
 * response reports that more pages exist. Each row shows an image, a name and a description, and
 * its button opens the row's link with an ACTION_VIEW intent.
 */
package com.jalsavel.semihealth.activity.my;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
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
 * 精品推荐
 */
public class MyRecommendActivity extends BaseActivity {

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private MyAdapter mAdapter;
    /**
     * Set from the last successful response; it starts false, so only pull-down is offered until a
     * page reports that more follow.
     */
    private boolean hasMore;
    /**
     * Page number reported by the last successful response; it starts at 0, so a next-page query
     * made before any response would ask for page 1.
     */
    private int curPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recommend);
        setTitle("精品推荐");
        initView();
        initData();
    }

    private void initView() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
        // Starts with pull-down only; doHttp switches to BOTH once more pages are known to exist.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView = mPullToRefreshListView.getRefreshableView();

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

    private void initData() {
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        // Without a network the list stays empty until the user pulls down.
        if (!notNetwork()) {
            queryFirstPage();
        }
    }

    /**
     * 查询第一页
     */
    private void queryFirstPage() {
        RequestParams params = new RequestParams();
        params.put("curPage", "1");
        doHttp(params);
    }

    /**
     * 查询下一页
     */
    private void queryNextPage() {
        RequestParams params = new RequestParams();
        // Builds on the server's own curPage: after page 2 has loaded, this asks for "3".
        params.put("curPage", "" + (curPage + 1));
        doHttp(params);
    }

    private void doHttp(RequestParams params) {

        KSHttp.post("/tongue/my/recommends.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("精品推荐==查询 object:" + response);
                    Map<String, Object> map = KSJson.toMap(response);
                    // On any other statusCode, curPage, hasMore and the rows keep their previous
                    // values.
                    if (KSStringUtil.getInt(map.get("statusCode")) == 8) {
                        Map<String, Object> pager = (Map<String, Object>) map.get("result");
                        curPage = KSStringUtil.getInt(pager.get("curPage"));
                        int totalPage = KSStringUtil.getInt(pager.get("totalPage"));
                        // Example: curPage 2 of totalPage 3 gives true; page 3 of 3 gives false.
                        hasMore = curPage < totalPage;
                        List<Map<String, Object>> list = (List<Map<String, Object>>) pager.get("curPageDatas");

                        // Decided by the page the server returned, not the one requested, so a
                        // first page from either pull replaces the rows.
                        if (curPage == 1) {
                            mAdapter.setDatas(list);
                        } else {
                            mAdapter.addDatas(list);
                        }
                    }

                    // The mode is reapplied after every successful reply, enabling pull-up
                    // (queryNextPage) only while hasMore holds.
                    if (hasMore) {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                } catch (Exception e) {
                } finally {
                    // Placed in finally so the refresh indicator stops even when the body has an
                    // unexpected shape and parsing throws.
                    mPullToRefreshListView.onRefreshComplete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Only stops the indicator; the rows and paging state stay unchanged.
                mPullToRefreshListView.onRefreshComplete();
            }

        });

    }

    private class MyAdapter extends BaseAdapter {


        /**
         * Starts empty, so getCount returns 0 before the first response arrives.
         */
        private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

        public MyAdapter() {
        }

        public void setDatas(List<Map<String, Object>> datas) {
            // Keeps the given list itself, which addDatas later appends to.
            this.datas = datas;
            notifyDataSetChanged();
        }

        public void addDatas(List<Map<String, Object>> datas) {
            // Appends a later page after the rows already shown.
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Map<String, Object> obj = datas.get(position);

            String title = KSStringUtil.getString(obj.get("appName"));
            String image = KSStringUtil.getString(obj.get("appImage"));
            String remark = KSStringUtil.getString(obj.get("appDesc"));
            final String link = KSStringUtil.getString(obj.get("appLink"));

            // A row is inflated only when no recycled view is passed in; the child views of either
            // kind are then fetched through KSViewHolder.get.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_my_recommend, parent, false);
            }

            // The image below is requested on every bind, with placeholder_food as the placeholder
            // in the display options, so a recycled view does not keep showing another row's
            // picture.
            ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
            TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
            TextView textDesc = KSViewHolder.get(convertView, R.id.textDesc);
            Button buttonDown = KSViewHolder.get(convertView, R.id.buttonDown);

            //显示图像
            ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(image),
                    imageView,
                    KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_food),
                    new UserImageLoadingListener());

            textTitle.setText(title);
            textDesc.setText(remark);

            // A new listener is set on every bind so a recycled button opens this row's link and
            // not the one it showed before; an empty link does nothing.
            buttonDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!KSStringUtil.isEmpty(link)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }
    }

}
