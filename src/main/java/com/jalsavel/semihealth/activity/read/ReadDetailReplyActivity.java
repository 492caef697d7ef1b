/*
 * Shows the replies to one read item as a paged, pull-to-refresh list and lets the user post a
 * reply or like a reply. Page requests go through doHttp; its response either replaces or extends
 * the list in MyAdapter, depending on the page number, and sets whether pulling up may load
 * another page. Tapping a row sets reUserId, so the next post is addressed to that reply's author,
 * and the right bar text clears it again. A successful post stores the server result in data,
 * which doBack returns to the caller. The reply list is then reloaded from page 1.
 */
package com.jalsavel.semihealth.activity.read;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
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
 * Registers itself as the list's item click listener, so a tap on a reply row makes that reply's
 * author the reply target.
 */
public class ReadDetailReplyActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Taken from data's "id" entry. It is sent as "itemId" when querying and as "readId" when
     * posting.
     */
    private String readId;
    /**查询到的页码*/
    private int curPage;
    /**是否有下一页*/
    private boolean hasMore;

    private EditText editText;
    /**
     * myId is the logged-in user's id, read in initData. reUserId is the author being answered; it
     * is null for a top-level reply.
     */
    private String myId,reUserId;

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private MyAdapter mAdapter;
    /**
     * Set just before the add request is sent and cleared in its onFinish, so a second tap on send
     * is refused while a post is in flight.
     */
    private boolean isReplying = false ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_detail_reply);
        // The screen needs the item map from data; without it, the activity closes before any view
        // work.
        if(data == null){finish();return ;}
        readId = KSStringUtil.getString(data.get("id"));

        setTitle("评论详情");
        // The cancel label is created here but stays hidden until a row is tapped to choose a
        // reply target.
        setItemRightText("取消");
        hideItemRightText();

        initView();
        initData();
    }

    private void initView() {
        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
        // Starts with pull-down only. Pull-up is enabled later, and only when a response says more
        // pages exist.
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setOnItemClickListener(this);

        //下拉刷新、上拉加载下一页
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryFirstPage();
            }
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                queryNextPage();
            }
        });

        editText = (EditText) findViewById(R.id.editText);
        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                doHttpReplyAdd();
            }
        });
    }

    private void initData() {
        myId = LocalFileImpl.getInstance().getLoginUserId(context);
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        // The adapter is already attached, so even with no network the list shows its single
        // placeholder row with a retry link.
        if(notNetwork()){
            return;
        }
        queryFirstPage();
    }

    private void queryFirstPage() {
        RequestParams params = new RequestParams();
        params.put("itemId", readId);
        params.put("curPage", "1");
        doHttp(params);
    }
    private void queryNextPage() {
        RequestParams params = new RequestParams();
        params.put("itemId", readId);
        // curPage holds the page the server last returned. After page 2, for example, a pull-up
        // requests "3".
        params.put("curPage", (curPage + 1) + "");
        doHttp(params);
    }

    private void doHttp(RequestParams params){
        KSHttp.post("/tongue/read/queryReplys.htm", params, new JsonHttpResponseHandler() {
            public void onSuccess(final int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("健康说==评论查询 object:" + response);
                    Map<String, Object> object = KSJson.toMap(response);
                    int resultStatus = KSStringUtil.getInt(object.get("statusCode"));
                    // Only status 8 is handled. Any other status leaves the list, curPage and
                    // hasMore unchanged, although the mode below is still reapplied from the old
                    // hasMore.
                    if (resultStatus == 8) {
                        Map<String, Object> result = (Map<String, Object>) object.get("result");

                        // Example: curPage 2 and totalPage 3 give hasMore true; curPage 3 and
                        // totalPage 3 give false.
                        curPage = KSStringUtil.getInt(result.get("curPage"));
                        int totalPage = KSStringUtil.getInt(result.get("totalPage"));
                        hasMore = curPage < totalPage;

                        List<Map<String,Object>> list = (List<Map<String,Object>>) result.get("curPageDatas");
                        KSLog.print("健康说==评论查询 curPage:" + curPage);KSLog.print("健康说==评论查询 totalPage:" + totalPage);
                        KSLog.print("健康说==评论查询 list:" + list.size());
                        // Page 1 replaces the whole list, which covers both the first load and
                        // pull-down refreshes. Later pages are appended.
                        if(curPage == 1){
                            mAdapter.setDatas(list);
                        }else{
                            mAdapter.addDatas(list);
                        }
                    }
                    // BOTH adds pull-up for the next page, and PULL_FROM_START removes it once the
                    // last page is reached.
                    if (hasMore) {
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
                    }else{
                        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }

                }catch (Exception e) {}
            }
            @Override
            public void onFinish() {
                super.onFinish();
                // Runs after success or failure, so the refresh header spinner is always closed.
                mPullToRefreshListView.onRefreshComplete();
            }
        });
    }

    @Override
    public void actionBarClick(View v) {
        switch (v.getId()) {
            // The right bar text is visible only while a reply target is set, and tapping it drops
            // that target.
            case R.id.barItemRightText:
                initReplayEditView();
                break;
            default:
                super.actionBarClick(v);
                break;
        }
    }

    /**
     * Resets the form to a top-level reply: it clears the target, restores the default hint, hides
     * the keyboard and hides the cancel label.
     */
    private void initReplayEditView() {
        reUserId = null;
        editText.setHint(R.string.hint_reply);
        KSUIUtil.hideKeyboard(context, editText);
        hideItemRightText();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is one above the adapter index, so list position 1 maps to the first
        // reply. Placeholder rows are disabled in isEnabled, so this never runs on an empty list.
        Map<String, Object> data = (Map<String, Object>) mAdapter.getItem(position - 1);
        Map<String, Object> userInfo = (Map<String, Object>) data.get("userInfo");
        final String userId = KSStringUtil.getString(userInfo.get("userId"));
        this.reUserId = userId;
        final String nickName = KSStringUtil.getString(userInfo.get("nickName"));
        editText.setHint("回复["+nickName+"]的评论...");
        KSUIUtil.showKeyboard(context, editText);
        showItemRightText();
    }

    /**
     * Checks run in this order: a post in flight, then no network, then empty text. Each of them
     * returns before isReplying is set, so only a sent request sets the flag.
     */
    private void doHttpReplyAdd(){
        if( isReplying ){
            KSToast.showToast(context, "评论中，请稍后~");
            return ;
        }
        if (notNetwork()) {
            return ;
        }
        final String reContent = KSStringUtil.getString(editText.getText());
        if (KSStringUtil.isEmpty(reContent)) {
            KSToast.showToast(context, "内容不能为空哦~");return;
        }
        // From here until onFinish, further taps on send only show the "in progress" toast.
        isReplying = true ;
        RequestParams params = new RequestParams();
        params.put("userId", myId);
        params.put("readId", readId);
        params.put("reContent", reContent);
        // reUserId is sent only when a row was tapped. Otherwise the post goes to the item itself.
        if (KSStringUtil.isNotEmpty(reUserId)) {
            params.put("reUserId", reUserId);
        }

        KSHttp.post("/tongue/read/addReply.htm", params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("健康说==添加评论 object:" + response);
                    Map<String, Object> object = KSJson.toMap(response);
                    int resultStatus = KSStringUtil.getInt(object.get("statusCode"));
                    if (resultStatus == 8) {
                        Map<String, Object> result = (Map<String, Object>) object.get("result");
                        // A null result keeps the previous data, so doBack still has a map to
                        // return.
                        if(result != null){
                            data = result ;
                        }

                        KSToast.showToast(context, "评论成功！");

                        editText.setText("");
                        // Clears the typed text and any reply target, so the next post starts as a
                        // top-level reply.
                        initReplayEditView();

                        // Reloads from page 1 so the new reply appears; the response replaces the
                        // adapter list.
                        queryFirstPage();
                    }
                }catch (Exception e){}
            }
            @Override public void onFinish() {
                super.onFinish();
                // Cleared on failure as well as success, so a failed post does not block later
                // ones.
                isReplying = false ;
            }
        });
    }

    /**
     * The server's result string is treated as a list and compared with myId. Its size becomes the
     * shown count, and membership of myId picks the on or off icon.
     */
    private void doHttpReplyFavour(final TextView textFavour , final Map<String, Object> datas ){
        if (notNetwork()) {
            return ;
        }
        RequestParams params = new RequestParams();
        params.put("userId", myId);
        params.put("reId", KSStringUtil.getString(datas.get("reId")));

        KSHttp.post("/tongue/read/doFavoursReply.htm", params, new JsonHttpResponseHandler() {
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("健康说==评论点赞 object:" + response);
                    Map<String, Object> object = KSJson.toMap(response);
                    int resultStatus = KSStringUtil.getInt(object.get("statusCode"));
                    if (resultStatus == 8) {
                        String favours = KSStringUtil.getString(object.get("result"));
                        // The count shown is the number of entries in the returned list, passed
                        // through getStringWan.
                        textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));

                        // Writes the new list back into the row map, so a recycled view rebuilt by
                        // getView shows the same count and icon.
                        datas.put("reFavours", favours);

                        if (KSStringUtil.isNotEmpty(myId) && KSStringUtil.string2List(favours).contains(myId)) {
                            Drawable draFavour = getResources().getDrawable(R.drawable.circle_favour_on);
                            draFavour.setBounds(0, 0, draFavour.getMinimumWidth(), draFavour.getMinimumHeight());
                            textFavour.setCompoundDrawables(draFavour, null, null, null);
                        } else {
                            Drawable draFavour = getResources().getDrawable(R.drawable.circle_favour_off);
                            draFavour.setBounds(0, 0, draFavour.getMinimumWidth(), draFavour.getMinimumHeight());
                            textFavour.setCompoundDrawables(draFavour, null, null, null);
                        }
                    }
                }catch (Exception e){}
            }
        });
    }

    @Override
    public void doBack(){
        // Passes data, possibly replaced by the last addReply result, back with request code 100
        // before the base back handling runs.
        KSUIUtil.finishActivityForResult(context, data, 100);
        super.doBack();
    }

    /**
     * Uses two row types. When there are no replies it shows one placeholder row, which is
     * disabled for clicks; otherwise it shows one row per reply map.
     */
    public class MyAdapter extends BaseAdapter{

        private List<Map<String,Object>> datas =  new ArrayList<Map<String, Object>>() ;
        public void setDatas(List<Map<String, Object>> datas) {
            // Keeps the given list itself as the backing list, so later addDatas calls append to
            // it.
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

        /**
         * Read once, when initData creates the adapter, and used to mark which replies this user
         * has liked.
         */
        private String myId = LocalFileImpl.getInstance().getLoginUserId(context);

        public int getCount() {
            // Returns 1 for an empty list so the placeholder row is drawn; the size tells the two
            // cases apart, not the count.
            return getDatas().size() == 0 ? 1:getDatas().size();
        }
        public int getItemViewType(int position) {
            return getDatas().size() == 0 ? 0 : 1;
        }
        public int getViewTypeCount() {
            // Two types let the list recycle placeholder and reply views separately, so a
            // convertView always has the layout that getView expects.
            return 2;
        }
        public boolean isEnabled(int position) {
            // With no data, the placeholder row cannot be clicked, which keeps onItemClick from
            // indexing an empty list.
            return getDatas().size() == 0 ? false : super.isEnabled(position);
        }
        public Object getItem(int i) {
            return datas.get(i);
        }

        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View convertView, ViewGroup viewGroup) {
            int curType = getItemViewType(position);
            View view = null ;

            if( curType == 0){
                TextView textAlert, textConn;
                if(convertView == null){
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_noresult, viewGroup, false);
                }
                view = convertView;
                textAlert = (TextView) KSViewHolder.get(view, R.id.textAlert);
                textConn = (TextView) KSViewHolder.get(view, R.id.textConn);

                // The placeholder shows a prompt text when online. Offline, it shows a retry link
                // that checks the network again before reloading.
                if (KSUIUtil.isNetworkConnected(context)) {
                    textAlert.setVisibility(View.VISIBLE);
                    textConn.setVisibility(View.GONE);
                    textAlert.setText("抢个沙发先~");
                }else{
                    textAlert.setVisibility(View.GONE);
                    textConn.setVisibility(View.VISIBLE);

                    textConn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (!KSUIUtil.isNetworkConnected(context)) {
                                KSToast.showToast(context, getString(R.string.alert_network_toast));
                                return;
                            }else{
                                // Shows the refresh header (the library calls the listener only for a pull by hand) and loads page 1 again.
                                mPullToRefreshListView.setRefreshing(); queryFirstPage();
                            }
                        }
                    });
                }
            }else{
                final Map<String, Object> reply = datas.get(position);
                Map<String, Object> userInfo = (Map<String, Object>) reply.get("userInfo");
                Map<String, Object> reUserInfo = (Map<String, Object>) reply.get("reUserInfo");

                String cPhoto = KSStringUtil.getString(userInfo.get("photo"));
                String cNickname = KSStringUtil.getString(userInfo.get("nickName"));
                // When the reply answers someone, the title becomes "name 回复 other name";
                // otherwise it is the author's name alone.
                if(reUserInfo != null){
                    cNickname += " 回复 " + KSStringUtil.getString(reUserInfo.get("nickName"));
                }
                String addTime = KSStringUtil.getStringDay(reply.get("reAddTime"));
                String reContent = KSStringUtil.getString(reply.get("reContent"));
                final String favours = KSStringUtil.getString(reply.get("reFavours"));

                if(convertView == null){
                    convertView = LayoutInflater.from(context).inflate(R.layout.item_plan_reply, viewGroup, false);
                }
                view = convertView ;

                ImageView imageView = (ImageView) KSViewHolder.get(view, R.id.imageView);
                TextView textTitle = (TextView) KSViewHolder.get(view, R.id.textTitle);
                TextView textTime = (TextView) KSViewHolder.get(view, R.id.textTime);
                TextView textContent = (TextView) KSViewHolder.get(view, R.id.textContent);
                final TextView textFavour = (TextView) KSViewHolder.get(view, R.id.textFavour);

                ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPhoto), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());

                textTitle.setText(cNickname);
                textTime.setText(addTime);
                textContent.setText(reContent);

                // The icon is "on" only when a user is logged in and that user's id is among the
                // reply's favours.
                if (KSStringUtil.isNotEmpty(myId) && KSStringUtil.string2List(favours).contains(myId)) {
                    Drawable draFavour = context.getResources().getDrawable(R.drawable.circle_favour_on);
                    draFavour.setBounds(0, 0, draFavour.getMinimumWidth(), draFavour.getMinimumHeight());
                    textFavour.setCompoundDrawables(draFavour, null, null, null);
                } else {
                    Drawable draFavour = context.getResources().getDrawable(R.drawable.circle_favour_off);
                    draFavour.setBounds(0, 0, draFavour.getMinimumWidth(), draFavour.getMinimumHeight());
                    textFavour.setCompoundDrawables(draFavour, null, null, null);
                }
                textFavour.setText(KSStringUtil.getStringWan(KSStringUtil.string2List(favours).size()));
                // The listener is bound again on every getView call, so a recycled view always
                // likes the reply currently at that position.
                textFavour.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doHttpReplyFavour(textFavour,reply);
                    }
                });
            }
            return convertView;
        }
    }

}
