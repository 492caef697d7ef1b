/*
 * Shows a list screen whose first two rows are fixed banners and whose remaining rows are circles,
 * first from the local cache and then from the server. initData shows the cached circles, installs
 * the adapter and calls doHttp, which sends separate posts: today's doctor for row 0, the circle
 * list (which starts a sequential chain of per-circle new-topic counts), a "with me" alert count,
 * and a reply check for cached online-ask questions that drives row 1's alert. Every callback
 * writes fragment fields (mDoctor, mListData, mNewMap, mNewAsk) and refreshes the one shared
 * adapter, so the adapter must exist before any request is sent. Tapping a circle row opens its
 * topics, clears its badge and reports the visit.
 */
package com.jalsavel.semihealth.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.BaseFragment;
import com.jalsavel.semihealth.MainActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.circle.CircleTopicActivity;
import com.jalsavel.semihealth.activity.circle.CircleUserinfoMyActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorDetailActivity;
import com.jalsavel.semihealth.activity.onlineask.OnlineAskDoctorListActivity;
import com.jalsavel.semihealth.activity.read.ReadGridListActivity;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.local.LocalFileImpl;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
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
 * Registers itself as the ListView's click listener in initView, so onItemClick receives taps for
 * all rows, banners included.
 */
public class MainCircleFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView mListView;
    private ImageView imageAlert;
    /**
     * Circle rows, shown at adapter positions 2 and up. The server callback replaces the whole
     * list; it does not merge it with the cached list.
     */
    private List<Map<String, Object>> mListData;
    /**
     * Maps a circle id to its new-topic count, capped at 99. Only type-2 circles with a cached
     * last topic time get an entry, and tapping a circle removes its entry.
     */
    private Map<String, Integer> mNewMap;
    private MyAdapter mAdapter;
    /**
     * First entry of the doctor response; while null, banner row 0 is inflated but left unfilled.
     */
    private Map<String, Object> mDoctor;
    /**
     * Drives the alert dot on banner row 1. The alert callback only ever sets it to true;
     * setmNewAsk is the only shown way to clear it.
     */
    private boolean mNewAsk;

    /**
     * Only sets the inherited layout id; view lookups wait for onActivityCreated, when getView()
     * is available.
     */
    public MainCircleFragment() {
        super.resId = R.layout.fragment_main_circle;
    }

    /**
     * initView must run before initData: initData sets the adapter on mListView, and the callbacks
     * it starts call showAlertView, which needs imageAlert.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle(R.string.tab_circle);
        initView();
        initData();
    }

    /**
     * The alert icon starts hidden until a count or cached app data says otherwise. The left
     * button closes the host activity rather than this fragment.
     */
    private void initView() {
        imageAlert = (ImageView) getView().findViewById(R.id.barItemAlert);
        showAlertView(false);

        ImageButton leftButton = (ImageButton) getView().findViewById(R.id.barItemLeft);
        ImageButton rightButton = (ImageButton) getView().findViewById(R.id.barItemRight);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getActivity().finish();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                KSUIUtil.openActivity(getActivity(), null, CircleUserinfoMyActivity.class);
            }
        });

        mListView = (ListView) getView().findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);

    }

    /**
     * mNewMap is created before doHttp so the new-topic callbacks have a map to write into; the
     * cached circle list gives rows before any reply arrives.
     */
    private void initData() {
        mNewMap = new HashMap<String, Integer>();
        mListData = LocalFileImpl.getInstance().getCircleList(getActivity());
        mAdapter = new MyAdapter();
        mListView.setAdapter(mAdapter);

        doHttp();
    }

    /**
     * Sends every request again but keeps the current mNewMap, mDoctor and mNewAsk, so old badges
     * stay until the new replies overwrite them.
     */
    public void reloadData() {
        doHttp();
    }

    /**
     * Needs initData to have run first, because it refreshes mAdapter right away to redraw row 1's
     * alert dot.
     */
    public void setmNewAsk(boolean newAsk) {
        mNewAsk = newAsk;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long id) {

        // Rows 0 and 1 are banners with their own click handlers; getItem would index mListData at
        // -2 or -1 for them.
        if(position == 0 || position == 1) return;

        // Positions are offset by the two banners, so position 2 gives mListData.get(0).
        Map<String, Object> obj = (Map<String, Object>) mAdapter.getItem(position);
        String cid = KSStringUtil.getString(obj.get("ciId"));
        KSUIUtil.openActivity(getActivity(), obj, CircleTopicActivity.class);

        // Removing the id makes getView find no count for this circle and hide its badge on the
        // refresh. The visit is posted with a null handler, so the reply is ignored.
        mNewMap.remove(cid);
        mAdapter.notifyDataSetChanged();
        RequestParams params = new RequestParams();
        params.put("ciId", cid);
        KSHttp.post("/tongue/addCircleNumber.htm", params, null);
    }


    private void doHttp() {

        // The activity is kept in a final local so the callbacks can use it. The hosts are
        // MainActivity, MainActivity1 and DiscoverCircleActivity; only MainActivity has tab alerts.
        final BaseActivity activity = (BaseActivity)getActivity();
        // Without a network the method returns before any of the four requests, so the cached list
        // stays as shown and no alert state changes.
        if(!KSUIUtil.isNetworkConnected(activity)) return;

        //获取今日坐诊医生
        KSHttp.post("/tongue/doctor/inAskDoctors.htm", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Map<String, Object> map = KSJson.toMap(response);
                    KSLog.print("获取今日坐诊医生 map:"+map);
                    // Replies are handled only when statusCode is 8; any other code leaves mDoctor
                    // as it was.
                    int max = KSStringUtil.getInt(map.get("statusCode"));
                    if (max == 8) {
                        List<Map<String, Object>> list = (List<Map<String, Object>>) map.get("result");
                        // A missing or empty result keeps the previous doctor; only the first
                        // listed doctor is shown.
                        if(list == null || list.size() == 0) return;
                        mDoctor = list.get(0);
                        mAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                }
            }
        });

        //获取圈子信息列表
        KSHttp.post("/tongue/getCircleList.htm", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    KSLog.print("叮咛圈===圈子信息列表 object:"+response);
                    Map<String, Object> map = KSJson.toMap(response);
                    int max = KSStringUtil.getInt(map.get("statusCode"));
                    if(max == 8){
                        List<Map<String, Object>> list = (List<Map<String, Object>>)map.get("result");
                        // The server list replaces the rows at once and is written to the cache
                        // that initData reads on the next start.
                        mListData = list;
                        mAdapter.notifyDataSetChanged();
                        LocalFileImpl.getInstance().saveCircleList(activity, list);

                        // Builds [circle id, last cached topic time] pairs only for circles whose
                        // ciType is 2 and that have a non-empty cached tpAddTime. Other circles
                        // get no count request and no badge.
                        List<String[]> cIds = new ArrayList<String[]>();
                        for(Map<String, Object> m : list){
                            String cId = KSStringUtil.getString(m.get("ciId"));
                            int ciType = KSStringUtil.getInt(m.get("ciType"));
                            if(ciType == 2){
                                // Reads the topic last stored locally for this circle; its
                                // tpAddTime is the point from which the server counts newer
                                // topics.
                                Map<String, Object> lastR = LocalFileImpl.getInstance().getCircleTopic(activity, cId);
                                String lastTime = KSStringUtil.getString(lastR.get("tpAddTime"));
                                KSLog.print("叮咛圈===圈子信息列表 cId:"+cId+"  lastTime:"+lastTime);
                                if(!KSStringUtil.isEmpty(lastTime)) {
                                    cIds.add(new String[]{cId, lastTime});
                                }
                            }
                        }
                        // Called even when no pairs were collected; doHttpNewTopics then returns
                        // at once.
                        doHttpNewTopics(cIds);
                    }
                }catch (Exception ex){
                    // A malformed reply is logged; rows already assigned above stay in place.
                    KSLog.printException("获取圈子列表信息出错", ex);
                }
            }
        });

        //获取与我相关提醒数
        if(activity.getAppData("newWithme") != null){
            // A count already in app data is reused and no request is sent; the icon shows only
            // when that count is above zero.
            int allNew = KSStringUtil.getInt(activity.getAppData("newWithme"));
            showAlertView(allNew > 0);
        }else {
            // Asks the server for the logged-in user's count. Only a positive result is stored in
            // app data, so a zero reply leaves it unset and the next doHttp asks again.
            RequestParams params = new RequestParams();
            params.put("userId", LocalFileImpl.getInstance().getLoginUserId(getActivity()));
            KSHttp.post("/tongue/countWithme.htm", params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        Map<String, Object> map = KSJson.toMap(response);
                        KSLog.print("获取与我相关提醒数量 map:"+map);
                        int max = KSStringUtil.getInt(map.get("statusCode"));
                        if(max == 8) {
                            int allNew = KSStringUtil.getInt(map.get("result"));
                            if(allNew > 0){
                                showAlertView(true);
                                // The tab alert is raised only when the host is a MainActivity;
                                // other hosts show only this fragment's icon.
                                if (activity instanceof MainActivity) ((MainActivity) activity).showAlertView(true, R.string.tab_circle);
                                activity.putAppData("newWithme", allNew);
                            }
                        }
                    }catch (Exception ex){}
                }
            });
        }

        //获取在线问诊消息提醒
        Map<String, Object> question = LocalFileImpl.getInstance().getOnlineaskQuestion(activity);
        // The online-ask check needs cached questions; with no cacheList the method ends here and
        // no alert request is sent.
        List<Map<String, Object>> list = (List<Map<String, Object>>)question.get("cacheList");
        if(list == null) return;

        // Maps each cached questionId to its last known replyTime. If an id repeats, the later
        // entry's time wins.
        final Map<String, Object> m = new HashMap<String, Object>();
        for(Map<String, Object> obj : list){
            String askId = KSStringUtil.getString(obj.get("questionId"));
            String replyTime = KSStringUtil.getString(obj.get("replyTime"));
            m.put(askId, replyTime);
        }

        RequestParams params = new RequestParams();
        // Sends the question ids in HashMap key order, so the order of ids in the request is
        // unspecified.
        params.put("ids", KSStringUtil.list2String(new ArrayList<String>(m.keySet())));
        KSHttp.post("/tongue/doctor/alertMsg.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Map<String, Object> map = KSJson.toMap(response);
                    KSLog.print("获取在线问诊消息提醒 map:"+map);
                    int max = KSStringUtil.getInt(map.get("statusCode"));
                    if(max == 8) {
                        Map<String, Object> result = (Map<String, Object>)map.get("result");
                        if(result == null) return;
                        for(String key : result.keySet()){
                            String value = KSStringUtil.getString(result.get(key));
                            String source = KSStringUtil.getString(m.get(key));
                            // A question is new when it has no local reply time or the server's
                            // time sorts after it. compareTo is lexicographic, so "1015" vs "0930"
                            // gives a positive result; this orders times correctly only when both
                            // strings share one fixed-width format.
                            if(KSStringUtil.isEmpty(source) || value.compareTo(source) > 0) {
                                mNewAsk = true;
                                break;
                            }
                        }
                        // Since mNewAsk may already be true from an earlier call or setmNewAsk,
                        // this block can run even when this reply found nothing new.
                        if(mNewAsk){
                            if (activity instanceof MainActivity) ((MainActivity) activity).showAlertView(true, R.string.tab_circle);
                            activity.putAppData("newOnlineask", true);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }catch (Exception ex){}
            }
        });
    }

    /**
     * Works through cIds one request at a time. Each success stores a count and recurses on the
     * rest of the list, which remove(0) consumes. The adapter is refreshed only after the last
     * count arrives. A failed request or a status other than 8 ends the chain, and the circles
     * still left in the list get no count.
     */
    private void doHttpNewTopics(final List<String[]> cIds){

        // Each step checks the network again, because a recursive call can run well after doHttp's
        // check.
        if(!KSUIUtil.isNetworkConnected(getActivity())) return;
        if(cIds.size() == 0) return;

        String[] strs = cIds.remove(0);
        final String cId = KSStringUtil.getString(strs[0]);
        final String lastTime = KSStringUtil.getString(strs[1]);

        RequestParams params = new RequestParams();
        params.put("ciId", cId);
        params.put("tpAddTime", lastTime);
        //获取圈子最新话题数
        KSHttp.post("/tongue/getCircleLastTopics.htm", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    Map<String, Object> map = KSJson.toMap(response);
                    KSLog.print("叮咛圈==新话题数 map:"+map);
                    int max = KSStringUtil.getInt(map.get("statusCode"));
                    if(max == 8) {
                        int newTopics = KSStringUtil.getInt(map.get("result"));
                        // Caps the badge value, e.g. 150 new topics is stored as 99.
                        if(newTopics > 99) newTopics = 99;
                        mNewMap.put(cId, newTopics);
                        if(cIds.size() == 0){
                            mAdapter.notifyDataSetChanged();
                        }
                        else { doHttpNewTopics(cIds); }
                    }
                }catch (Exception ex){}
            }
        });
    }

    /**
     * GONE takes the icon out of the layout rather than only hiding it.
     */
    public void showAlertView(boolean isShowAlert){
        if(isShowAlert){
            imageAlert.setVisibility(View.VISIBLE);
        }else {
            imageAlert.setVisibility(View.GONE);
        }
    }

    /**
     * Serves two banner rows ahead of the circles. For example, 3 circles give getCount 5, and
     * position 4 maps to circle index 2.
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mListData.size() + 2;
        }

        @Override
        public Object getItem(int i) {
            return mListData.get(i - 2);
        }

        @Override
        public long getItemId(int i) {
            // The id is the raw position, banners included.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Three view types make the ListView recycle a view only into a row of the same type,
            // so a banner view is never passed to a circle row or to the other banner.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if(position == 0)return 0;
            if(position == 1) return 1;
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int curType = getItemViewType(position);

            // Doctor banner: its views are filled only when mDoctor is set; otherwise the inflated
            // layout is returned as it is.
            if(curType == 0){
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_circle_banner1, parent, false);
                }

                if(mDoctor != null) {
                    String icon = KSStringUtil.getString(mDoctor.get("icon"));
                    String docName = KSStringUtil.getString(mDoctor.get("docName"));
                    String job = KSStringUtil.getString(mDoctor.get("position"));
                    String hospital = KSStringUtil.getString(mDoctor.get("hospital"));
                    String expert = KSStringUtil.getString(mDoctor.get("expert"));

                    ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
                    TextView textName = KSViewHolder.get(convertView, R.id.textName);
                    TextView textPosition = KSViewHolder.get(convertView, R.id.textPosition);
                    TextView textHospital = KSViewHolder.get(convertView, R.id.textHospital);
                    TextView textRemark = KSViewHolder.get(convertView, R.id.textRemark);

                    ImageLoader.getInstance().displayImage(
                            KSStringUtil.getImageUrl(icon), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener()
                    );

                    textName.setText(docName);
                    textPosition.setText(job);
                    textHospital.setText(hospital);
                    textRemark.setText(expert);

                    // The listener reads the mDoctor field when it is clicked, so it opens
                    // whichever doctor was loaded last.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            KSUIUtil.openActivity(getActivity(), mDoctor, OnlineAskDoctorDetailActivity.class);
                        }
                    });
                }
            }
            else if(curType == 1){
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_circle_banner2, parent, false);
                }

                ImageView alertView = KSViewHolder.get(convertView, R.id.alertView);
                TextView buttonDoctor = KSViewHolder.get(convertView, R.id.buttonDoctor);
                TextView buttonPlan = KSViewHolder.get(convertView, R.id.buttonPlan);

                // Mirrors mNewAsk on every redraw, so changing the field and then calling
                // notifyDataSetChanged is enough to show or hide the dot.
                if (mNewAsk) alertView.setVisibility(View.VISIBLE);
                else alertView.setVisibility(View.GONE);

                buttonDoctor.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        KSUIUtil.openActivity(getActivity(), null, OnlineAskDoctorListActivity.class);
                    }
                });

                buttonPlan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        // typeId 12 is passed as the only extra to the grid list screen.
                        map.put("typeId", 12);
                        KSUIUtil.openActivity(getActivity(), map, ReadGridListActivity.class);
                    }
                });
            }
            else {
                // Circle row: mAdapter is this same adapter, so getItem applies the same minus-two
                // offset.
                Map<String, Object> obj = (Map<String, Object>) mAdapter.getItem(position);
                String cId = KSStringUtil.getString(obj.get("ciId"));
                String cPic = KSStringUtil.getString(obj.get("ciPic"));
                int cNumber = KSStringUtil.getInt(obj.get("ciNumber"));
                int newTopics = KSStringUtil.getInt(mNewMap.get(cId));

                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_circle, parent, false);
                }

                ImageView imageView = KSViewHolder.get(convertView, R.id.imageView);
                TextView textNew = KSViewHolder.get(convertView, R.id.textNew);
                TextView textTitle = KSViewHolder.get(convertView, R.id.textTitle);
                TextView textDesc = KSViewHolder.get(convertView, R.id.textDesc);
                TextView textNumber = KSViewHolder.get(convertView, R.id.textNumber);

                ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(cPic), imageView);
                // The badge is shown only for a non-zero count. INVISIBLE keeps its space, so row
                // layout does not shift between rows with and without a badge.
                if(newTopics == 0)textNew.setVisibility(View.INVISIBLE);
                else {
                    textNew.setText(newTopics+"");
                    textNew.setVisibility(View.VISIBLE);
                }

                textTitle.setText(KSStringUtil.getString(obj.get("ciName")));
                textDesc.setText(KSStringUtil.getString(obj.get("ciRemark")));
                textNumber.setText("人数：" + KSStringUtil.getStringWan(cNumber));

            }

            return convertView;
        }
    }
}
