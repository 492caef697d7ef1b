/*
 * Shows the server's attention list for the current user in one of two modes taken from the launch
 * data: mode 1 is apply and mode 2 is request. onCreate runs initUI first, which reads the mode
 * and the two lists of existing monitoring partners and prepares the list view. It then runs
 * initInfo, which posts the mode to the server, drops entries already present in the matching
 * partner list and attaches the adapter. The adapter reads the shared mListInfo on every call, and
 * each row's button sends a monitoring request through monitor and closes the screen.
 */
package com.jalsavel.semihealth.activity.monitor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.entity.MonitorInfo;
import com.jalsavel.semihealth.entity.MonitorListInfo;
import com.jalsavel.semihealth.entity.ResultInfo;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class MonitorListActivity extends BaseActivity{

    /**
     * The order matters: initInfo sends mAttentionType, and its callback uses mListView and the
     * partner lists, all of which initUI sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_list);
        initUI();
        initInfo();
    }

    /**
     * Mode values read from the "content" launch entry; 1 selects the apply title, button text and
     * filter, and 2 selects the request ones.
     */
    private static final int ATTENTIONTYPE1 = 1;
    private static final int ATTENTIONTYPE2 = 2;

    private int mAttentionType;
    private String mUserId;
    private ListView mListView;
    /**
     * Parsed server response, set only in onSuccess and then read by the adapter and the row
     * buttons, so the adapter is created only after it exists.
     */
    private MonitorListInfo mListInfo;
    /**
     * Partners passed in under "UserInfo"; in request mode any response entry whose userId matches
     * one of these is dropped.
     */
    private List<MonitorInfo.ResultInfo.CurPageDatas> mUserInfo;
    /**
     * Partners passed in under "MoUserInfo"; in apply mode any entry whose atUserId equals one of
     * these moUserId values is dropped.
     */
    private List<MonitorInfo.ResultInfo.CurPageDatas> mMoUserInfo;

    private void initInfo() {

        showLoading();

        // The same id is reused later by monitor, as addUserId and as one side of every request.
        mUserId = KSStringUtil.getString(getUser_2().get("userId"));
        RequestParams params = new RequestParams();
        params.put("userId", mUserId);
        params.put("typeId", String.valueOf(mAttentionType));

        // Only a parsed body whose statusCode is 8 fills the list; failures and other codes just
        // dismiss the progress dialog and attach no adapter.
        KSHttp.post("/tongue/queryAttention.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                dismissProgressDialog();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                dismissProgressDialog();

                mListInfo = com.alibaba.fastjson.JSONObject.parseObject(response.toString(), MonitorListInfo.class);

                if(mListInfo.statusCode==8){
                    if(mAttentionType == ATTENTIONTYPE1){//申请
                        // Each partner is compared with every remaining entry, and after a removal
                        // j steps back so the entry that shifted into slot j is checked too; with
                        // partners [X] and entries [X, X, Y], j=0 removes the first X, j goes to
                        // -1 and then 0, the second X is removed, and only Y remains.
                        for(int i=0;i<mMoUserInfo.size();i++){
                            for(int j=0;j<mListInfo.result.curPageDatas.size();j++){
                                if(mMoUserInfo.get(i).moUserId.equals(mListInfo.result.curPageDatas.get(j).atUserId)){
                                    mListInfo.result.curPageDatas.remove(j);
                                    j--;
                                }
                            }
                        }

                    }else if(mAttentionType ==ATTENTIONTYPE2){//请求
                        for(int i=0;i<mUserInfo.size();i++){
                            for(int j=0;j<mListInfo.result.curPageDatas.size();j++){
                                if(mUserInfo.get(i).userId.equals(mListInfo.result.curPageDatas.get(j).userId)){
                                    mListInfo.result.curPageDatas.remove(j);
                                    j--;
                                }
                            }
                        }

                    }
                    // The adapter is attached after filtering, so getCount sees the trimmed list.
                    mListView.setAdapter(new MonitorListAdapter());

                }




            }
        });
    }


    private void initUI() {
        // KSStringUtil.getInt turns the launch value into the mode; a value other than 1 or 2
        // leaves the title unchanged and skips filtering, and its rows take the request branch in
        // getView.
        mAttentionType = KSStringUtil.getInt(data.get("content"));
        // Unchecked casts: the launch data must hold lists of CurPageDatas, and a null list throws
        // in the filter loop of its mode when size() is called.
        mMoUserInfo = (List<MonitorInfo.ResultInfo.CurPageDatas>) data.get("MoUserInfo");
        mUserInfo = (List<MonitorInfo.ResultInfo.CurPageDatas>) data.get("UserInfo");

        if(mAttentionType==ATTENTIONTYPE1){
            setTitle(getString(R.string.apply_monitor));
        }else if(mAttentionType==ATTENTIONTYPE2){
            setTitle(getString(R.string.request_monitor));
        }

        mListView = (ListView) findViewById(R.id.listView);
        // The header is added before the adapter, and the ListView offsets positions for it, so
        // the positions getView receives index curPageDatas directly.
        View headerView = getLayoutInflater().inflate(R.layout.item_listview_monitor_header, null);
        mListView.addHeaderView(headerView);
    }

    /**
     * Binds each entry of mListInfo.result.curPageDatas to a row showing the atUserInfo profile in
     * apply mode or the userInfo profile otherwise.
     */
    public class MonitorListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListInfo.result.curPageDatas.size();
        }

        /**
         * getView and the button handlers read the list by position themselves instead of going
         * through these.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_listview_monitor, null);
                holder = new ViewHolder();
                holder.iconImg = (ImageView) convertView.findViewById(R.id.iconImg);
                holder.montiorButton= (Button) convertView.findViewById(R.id.montiorButton);
                holder.nikeName= (TextView) convertView.findViewById(R.id.nikeName);
                holder.monitorSignature= (TextView) convertView.findViewById(R.id.monitorSignature);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            String photo = null;
            String nikeName= null;
            String signature = null;

            if(mAttentionType==ATTENTIONTYPE1){//申请
                MonitorListInfo.ResultInfo.CurPageDatas.AtUserInfo atUserInfo= mListInfo.result.curPageDatas.get(position).atUserInfo;
                photo = atUserInfo.photo;
                nikeName = atUserInfo.nickName;
                signature =  atUserInfo.signature;

                holder.montiorButton.setText(R.string.apply);
                // The listener is replaced on every bind, because a recycled button would
                // otherwise keep the position of the row it showed before.
                holder.montiorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Apply mode passes the current user as userId and the entry's atUserId as
                        // moUserId; the screen closes right away without waiting for the reply.
                        monitor(mUserId,mListInfo.result.curPageDatas.get(position).atUserId,getString(R.string.apply_success));
                        finish();
                    }
                });

            }else {//请求
                MonitorListInfo.ResultInfo.CurPageDatas.UserInfo userInfo = mListInfo.result.curPageDatas.get(position).userInfo;
                photo = userInfo.photo;
                nikeName = userInfo.nickName;
                signature = userInfo.signature;

                holder.montiorButton.setText(R.string.request);
                holder.montiorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request mode swaps the roles: the entry's userId goes in as userId and
                        // the current user as moUserId.
                        monitor(mListInfo.result.curPageDatas.get(position).userId, mUserId, getString(R.string.request_success));
                        finish();
                    }
                });
            }

            ImageLoader.getInstance().displayImage(photo, holder.iconImg, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc),new UserImageLoadingListener());
            holder.nikeName.setText(nikeName);
            // A null or zero-length signature shows the empty_signature text instead.
            holder.monitorSignature.setText((signature==null||signature.length()<=0)?getString(R.string.empty_signature):signature);

            return convertView;
        }
    }

    class ViewHolder {
        ImageView iconImg;
        TextView nikeName,monitorSignature;
        Button montiorButton;
    }

    /**
     * Posts one monitoring pair plus the current user as addUserId. The toast text is chosen by
     * the caller and appears only when the reply's statusCode is 8; it uses getBaseContext and can
     * appear after the screen has closed.
     */
    private void monitor(String userId,String moUserId,final String msg) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        params.put("moUserId", moUserId);
        params.put("addUserId",mUserId );
        KSHttp.post("/tongue/monitor/requestMonitor.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                ResultInfo info = com.alibaba.fastjson.JSONObject.parseObject(response.toString(), ResultInfo.class);
                if (info.statusCode == 8) {
                    KSToast.showToast(getBaseContext(),msg);
                }
            }
        });
    }

}
