/*
 * Shows one online consultation question as a chat-style list and keeps it current. onCreate
 * builds the first entries from the inherited data map (question text, optional pictures,
 * doctorInfo); doHttp then fetches the full question and reloadData rebuilds the entries from its
 * answers, and a Handler repeats doHttp every ten seconds until onDestroy removes its messages.
 * The send button posts a new answer through doHttpAdd and refetches on success. MyAdapter shares
 * the list field, shows a doctor card at position 0 and chooses one of four bubble layouts per
 * entry, while one shared click listener opens tapped pictures in KSShowPhotoActivity.
 */
package com.jalsavel.semihealth.activity.onlineask;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.activity.KSShowPhotoActivity;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.listener.UserImageLoadingListener;
import com.jalsavel.semihealth.util.KSHttp;
import com.jalsavel.semihealth.util.KSJson;
import com.jalsavel.semihealth.util.KSKey;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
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
 * 在线问诊--问诊详情
 */
public class OnlineAskQuestionDetailActivity extends BaseActivity{

    /**
     * Shared by every picture ImageView in image rows; it is created in setOnClickListener, and
     * rows inflated while it is still null get no picture click.
     */
    private View.OnClickListener listener;
    private ListView mListView;
    private PullToRefreshListView mPullToRefreshListView;
    private MyAdapter mAdapter;
    /**
     * Set while a loadQuestion request is in flight, so the ten-second poll and the refetch after
     * sending never start a second overlapping request.
     */
    private boolean inHttp;
    private View layoutInput;
    private EditText editText;
    private  Map<String, Object> docInfo;
    /**
     * The same list object is handed to the adapter, so reloadData changes it in place and then
     * calls setDatas to notify the list.
     */
    private List<Map<String, Object>> list;
    /**
     * Cached from doctorInfo in initView and copied onto every answer entry that reloadData
     * builds, so answer bubbles can show the doctor's icon.
     */
    private String docId;
    private String docIcon;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the inherited data map there is nothing to show, so the screen closes at once.
		if(data == null){
			finish();
		}else{
			setContentView(R.layout.activity_onlineask_question_detail);
			setTitle("问诊详情");
			initView();
			initData();
			setOnClickListener();
			// Starts the polling cycle; each handled message reposts the next one ten seconds
			// later.
			handler.sendEmptyMessageDelayed(0, 10*1000);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops the pending poll so the Handler does not call doHttp after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void initView(){
		try{
			mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
			// Pull-to-refresh is turned off; this list is refreshed only by polling and after
			// sending.
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
			mListView = mPullToRefreshListView.getRefreshableView();
			layoutInput = findViewById(R.id.layoutInput);
			editText = (EditText) findViewById(R.id.editText);
			// Any exception here, such as a missing doctorInfo, is only printed, leaving docInfo,
			// docId or docIcon unset for later code.
			docInfo = (Map<String, Object>) data.get("doctorInfo");
			docId = KSStringUtil.getString(docInfo.get("docId"));
			docIcon = KSStringUtil.getString(docInfo.get("icon"));
			int status = KSStringUtil.getInt(data.get("status"));
			// A closed question hides the input bar, so no new answer can be sent.
			if(status == KSKey.Q_STATUS_CLOSE){
				layoutInput.setVisibility(View.GONE);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void initData(){
        mAdapter = new MyAdapter();
		mListView.setAdapter(mAdapter);
        list = new ArrayList<Map<String, Object>>();
        // The asker's own question becomes the first chat entry; answerType 2 places it in the
        // right-hand layouts (view types 3 and 4).
        Map<String, Object> askInfo = new HashMap<>();
        askInfo.put("msgType", 1);
        askInfo.put("answerType", 2);
        askInfo.put("answerDate", data.get("questionDate"));
        askInfo.put("content", data.get("questionCondition"));
        list.add(askInfo);
        String pics = KSStringUtil.getString(data.get("pics"));
        // Pictures become a separate image entry only when the pics string is non-empty.
        if(KSStringUtil.isNotEmpty(pics)){
            Map<String, Object> askInfo2 = new HashMap<>();
            askInfo2.put("msgType", 2);
            askInfo2.put("answerType", 2);
            askInfo2.put("answerDate", data.get("questionDate"));
            askInfo2.put("pics", pics);
            list.add(askInfo2);
        }
		mAdapter.setDatas(list);
        doHttp();
	}
	
	private void doHttp(){
		// Skips quietly when there is no network or a request is still running; the next poll
		// tries again.
		if(notNetwork() || inHttp){
			return;
		}

        inHttp = true;
		RequestParams params = new RequestParams();
		// The question id comes from the data map, which this method's success path replaces with
		// the server result.
		params.put("questionId", KSStringUtil.getString(data.get("questionId")));
		KSHttp.post("/tongue/doctor/loadQuestion.htm", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try{
                    Map<String, Object> map = KSJson.toMap(response);
                    int status = KSStringUtil.getInt(map.get("statusCode"));
                    // Only a statusCode of 8 replaces the data map and rebuilds the list; any
                    // other code is passed to KSToast.showErrorMessage.
                    if(status == 8){
                        data = (Map<String, Object>) map.get("result");
                        // doctorInfo is put back onto the new map so that actionBarClick and
                        // doBack still find it after a reload.
                        data.put("doctorInfo", docInfo);
                        reloadData();
                    }else{
                        KSToast.showErrorMessage(context, status);
                    }
                }catch(Exception e){
                    KSLog.printException(TAG, e);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Cleared in onFinish so that a failed request does not block later polls.
                inHttp = false;
                dismissProgressDialog();
            }
        });
	}
	
	@Override
	public void doBack() {
		// Returns the current data map, which after a reload is the latest server result plus
		// doctorInfo, as the activity result.
		KSUIUtil.finishActivityForResult(context, data, 100);
	}

	/**
	 * Rebuilds every entry from the current data map: the question text, its pictures if any, then
	 * for each answer one text entry and one picture entry as present.
	 */
	public void reloadData(){
        List<Map<String, Object>> newList = new ArrayList<>();
        Map<String, Object> askInfo = new HashMap<>();
        askInfo.put("msgType", 1);
        askInfo.put("answerType", 2);
        askInfo.put("answerDate", data.get("questionDate"));
        askInfo.put("content", data.get("questionCondition"));
        newList.add(askInfo);
        String pics = KSStringUtil.getString(data.get("pics"));
        if(KSStringUtil.isNotEmpty(pics)){
            Map<String, Object> askInfo2 = new HashMap<>();
            askInfo2.put("msgType", 2);
            askInfo2.put("answerType", 2);
            askInfo2.put("answerDate", data.get("questionDate"));
            askInfo2.put("pics", pics);
            newList.add(askInfo2);
        }
		// Inside the loop below, data names each answer map and hides the activity field of the
		// same name.
		List<Map<String, Object>> datas = (List<Map<String, Object>>) data.get("answers");
		List<Map<String, Object>> answers = new ArrayList<>();
        for(Map<String, Object> data : datas){
            String time = KSStringUtil.getString(data.get("answerDate"));
            String content = KSStringUtil.getString(data.get("content"));
            String photos = KSStringUtil.getString(data.get("pics"));
            // An answer with both text and pictures yields two entries with the same date; one
            // with neither yields none.
            if(KSStringUtil.isNotEmpty(content)){
                Map<String, Object> obj = new HashMap<>();
                obj.put("docid", docId);
                obj.put("icon", docIcon);
                obj.put("msgType", 1);
                // answerType is carried over from the server, so it decides per entry whether a
                // bubble uses the left or the right layouts.
                obj.put("answerType", KSStringUtil.getInt(data.get("answerType")));
                obj.put("answerDate", time);
                obj.put("content", content);
                answers.add(obj);
            }
            if(KSStringUtil.isNotEmpty(photos)){
                Map<String, Object> obj = new HashMap<>();
                obj.put("docid", docId);
                obj.put("icon", docIcon);
                obj.put("msgType", 2);
                obj.put("answerType", KSStringUtil.getInt(data.get("answerType")));
                obj.put("answerDate", time);
                obj.put("pics", photos);
                answers.add(obj);
            }
        }
        newList.addAll(answers);
        // Only a change in entry count refreshes the screen. Example: 2 entries shown (question
        // and its pictures), the server now returns one answer with text and pictures, giving 4,
        // so the list is replaced; a same-count result with other contents leaves the shown list
        // as is.
        if(newList.size() != list.size()){
            list.clear();
            list.addAll(newList);
            mAdapter.setDatas(list);
            // The adapter has one extra header row, so list.size() is the index of the last row
            // and the list scrolls to the newest entry.
            mListView.setSelection(list.size());
        }
	}
	
	@Override
	public void actionBarClick(View view) {
		switch (view.getId()) {
		case R.id.barItemRightText:
			// The doctor map from data is passed on to OnlineAskQuestionAddActivity.
			Map<String, Object> docInfo = (Map<String, Object>) data.get("doctorInfo");
			openActivity(context, docInfo, OnlineAskQuestionAddActivity.class, R.anim.push_up_in, R.anim.hold);
			break;
		default:
			super.actionBarClick(view);
			break;
		}
	}
	
	
	@Override
	public void clickHandler(View view) {
		switch (view.getId()){
		case R.id.buttonSend:
			doHttpAdd();
			break;
		}
	}
	
	private void doHttpAdd(){
		if(notNetwork()){
			return;
		}
		RequestParams params = new RequestParams();
		// The server parameter is askId, while the value is read from questionId in data;
		// answerType "2" matches the asker's side used for the local question entries.
		params.put("askId", KSStringUtil.getString(data.get("questionId")));
		params.put("userId", getUser_2().get("userId"));
		params.put("content", KSStringUtil.getString(editText.getText()));
		params.put("answerType", "2");
        // params already holds the typed text, so clearing the field here does not change the
        // request.
        editText.setText("");
        KSUIUtil.hideKeyboard(context, editText);
		KSHttp.post("/tongue/doctor/addAnswer.htm", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try{
                    Map<String, Object> map = KSJson.toMap(response);
                    int status = KSStringUtil.getInt(map.get("statusCode"));
                    if(status == 8){
                        // Refetches to show the new answer; if a poll is already running, doHttp
                        // returns early and the answer appears after that request or the next
                        // poll.
                        doHttp();
                    }
                }catch(Exception e){
                    KSLog.printException(TAG, e);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissProgressDialog();
            }
        });
	}
	
	/**
	 * Row 0 is always the doctor card, and row i shows datas entry i - 1.
	 */
	private class MyAdapter extends BaseAdapter{
		private List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
		
		public void setDatas(List<Map<String, Object>> datas) {
			this.datas = datas;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One more than the entries for the doctor header, so an empty list still shows the
			// header.
			return datas.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			return i == 0 ? null : datas.get(i - 1);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Types 0 to 4: 0 for the header, 1 and 2 for left text and picture bubbles, 3 and 4
			// for right text and picture bubbles.
			return 5;
		}

		@Override
		public int getItemViewType(int position) {
			// Entries whose answerType is neither 1 nor 2 fall back to type 0 and are drawn as the
			// doctor card.
			int itemViewType = 0;
			if(position != 0){
				Map<String, Object> data = (Map<String, Object>) getItem(position);
				int answerType = KSStringUtil.getInt(data.get("answerType"));
				int msgType = KSStringUtil.getInt(data.get("msgType"));
				if(answerType == 1){
					// Example: answerType 1 with msgType 2 gives type 2, the left picture layout;
					// answerType 2 with msgType 1 gives type 3, the right text layout.
					itemViewType = msgType == 1 ? 1 : 2;
				}else if(answerType == 2){
					itemViewType = msgType == 1 ? 3 : 4;
				}
			}
			return itemViewType;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int itemViewType = getItemViewType(position);
			if(itemViewType == 0){
    			// The header reads docInfo on every bind rather than from the row map.
    			String icon = KSStringUtil.getString(docInfo.get("icon"));
    			String docName = KSStringUtil.getString(docInfo.get("docName"));
    			String job = KSStringUtil.getString(docInfo.get("position"));
    			String hospital = KSStringUtil.getString(docInfo.get("hospital"));
    			String depts = KSStringUtil.getString(docInfo.get("depts"));
    			int points = KSStringUtil.getInt(docInfo.get("points"));
    			String expert = KSStringUtil.getString(docInfo.get("expert"));
				// Views are recycled per view type, so the header's click listener is set only
				// once, when it is inflated.
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.item_onlineask_doctor, parent, false);
					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							openActivity(context, docInfo, OnlineAskDoctorDetailActivity.class);
						}
					});
				}
				ImageView imageView = (ImageView) KSViewHolder.get(convertView, R.id.imageView);
				TextView textName = (TextView) KSViewHolder.get(convertView, R.id.textName);
				TextView textPosition = (TextView) KSViewHolder.get(convertView, R.id.textPosition);
				TextView textHospital = (TextView) KSViewHolder.get(convertView, R.id.textHospital);
				TextView textDept = (TextView) KSViewHolder.get(convertView, R.id.textDept);
				TextView textPoint = (TextView) KSViewHolder.get(convertView, R.id.textPoint);
				TextView textRemark = (TextView) KSViewHolder.get(convertView, R.id.textRemark);
				ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(icon), imageView, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
				textName.setText(docName);
				textPosition.setText(job);
				textHospital.setText(hospital);
				textDept.setText(depts);
				if(points == 0){
					textPoint.setText("免费");
				}else{
					textPoint.setText(points + "积分");
				}
				textRemark.setText(expert);
			}else{
				Map<String, Object> data = (Map<String, Object>) getItem(position);
				ViewHolderText vht = null;
				ViewHolderImage vhi = null;
				if(convertView == null){
					switch(itemViewType){
					case 1 :
						vht = new ViewHolderText();
						// Only the left layouts have an avatar view; for types 3 and 4 the
						// holder's icon stays null, and the bind code checks for that.
						convertView = LayoutInflater.from(context).inflate(R.layout.listitem_doctor_detail_left, null);
						vht.time = (TextView) convertView.findViewById(R.id.time);
						vht.content = (TextView) convertView.findViewById(R.id.content);
						vht.icon = (ImageView) convertView.findViewById(R.id.icon);
						convertView.setTag(vht);
						break;
					case 2 :
						vhi = new ViewHolderImage();
						convertView = LayoutInflater.from(context).inflate(R.layout.listitem_doctor_detail_leftimg, null);
						vhi.time = (TextView) convertView.findViewById(R.id.time);
						vhi.icon = (ImageView) convertView.findViewById(R.id.icon);
						vhi.icon1 = (ImageView) convertView.findViewById(R.id.icon1);
						vhi.icon2 = (ImageView) convertView.findViewById(R.id.icon2);
						vhi.icon3 = (ImageView) convertView.findViewById(R.id.icon3);
						vhi.icon1.setOnClickListener(listener);
						vhi.icon2.setOnClickListener(listener);
						vhi.icon3.setOnClickListener(listener);
						convertView.setTag(vhi);
						break;
					case 3 :
						vht = new ViewHolderText();
						convertView = LayoutInflater.from(context).inflate(R.layout.listitem_doctor_detail_right, null);
						vht.time = (TextView) convertView.findViewById(R.id.time);
						vht.content = (TextView) convertView.findViewById(R.id.content);
						convertView.setTag(vht);
						break;
					case 4 :
						vhi = new ViewHolderImage();
						convertView = LayoutInflater.from(context).inflate(R.layout.listitem_doctor_detail_rightimg, null);
						vhi.time = (TextView) convertView.findViewById(R.id.time);
						vhi.icon1 = (ImageView) convertView.findViewById(R.id.icon1);
						vhi.icon2 = (ImageView) convertView.findViewById(R.id.icon2);
						vhi.icon3 = (ImageView) convertView.findViewById(R.id.icon3);
						vhi.icon1.setOnClickListener(listener);
						vhi.icon2.setOnClickListener(listener);
						vhi.icon3.setOnClickListener(listener);
						convertView.setTag(vhi);
						break;
					}
				}else{
					switch(itemViewType){
					case 1 :
					case 3 :
						// A recycled view always carries the holder made for its own view type, so
						// these casts match.
						vht = (ViewHolderText) convertView.getTag();
						break;
					case 2 :
					case 4 :
						vhi = (ViewHolderImage) convertView.getTag();
						break;
					}
				}
				
				switch(itemViewType){
				case 1 :
				case 3 :
					vht.time.setText(KSStringUtil.getString(data.get("answerDate")));
					String content = KSStringUtil.getString(data.get("content"));
					vht.content.setText(content);
					if(vht.icon != null){
						ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(data.get("icon")), vht.icon, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
					}
					break;
				case 2 :
				case 4 :
					vhi.time.setText(KSStringUtil.getString(data.get("answerDate")));
					if(vhi.icon != null){
						ImageLoader.getInstance().displayImage(KSStringUtil.getImageUrl(data.get("icon")), vhi.icon, KSUIUtil.getDisplayImageOptions(R.drawable.placeholder_pc), new UserImageLoadingListener());
					}
					String pics = KSStringUtil.getString(data.get("pics"));
					ImageView icon1 = vhi.icon1;
					ImageView icon2 = vhi.icon2;
					ImageView icon3 = vhi.icon3;
					// Each picture view is tagged with the whole comma-separated string so the
					// shared listener can rebuild the full list on tap.
					icon1.setTag(pics);
					icon2.setTag(pics);
					icon3.setTag(pics);
					int len = pics.split(",").length;
					int i = 0;
					// Empty pieces are skipped and i counts only real pictures; pieces past the
					// third are not shown. Example: "a,,b" splits into three pieces, the empty one
					// is skipped, a goes to icon1, b to icon2, and i ends at 2.
					for(String pic : pics.split(",")){
						if(KSStringUtil.isEmpty(pic)){
							continue;
						}
						String url = KSStringUtil.getImageUrl(pic);
						if(i == 0){
							ImageLoader.getInstance().displayImage(url, icon1);
						}else if(i == 1){
							ImageLoader.getInstance().displayImage(url, icon2);
						}else if(i == 2){
							ImageLoader.getInstance().displayImage(url, icon3);
						}
						i++;
					}
					// Visibility is set on every bind because views are recycled; with no picture
					// all three are hidden, with three or more all three are shown.
					if(i == 0){
						icon1.setVisibility(View.GONE);
						icon2.setVisibility(View.GONE);
						icon3.setVisibility(View.GONE);
					}else if(i == 1){
						icon1.setVisibility(View.VISIBLE);
						icon2.setVisibility(View.GONE);
						icon3.setVisibility(View.GONE);
					}else if(i == 2){
						icon1.setVisibility(View.VISIBLE);
						icon2.setVisibility(View.VISIBLE);
						icon3.setVisibility(View.GONE);
					}else if(i == 3){
						icon1.setVisibility(View.VISIBLE);
						icon2.setVisibility(View.VISIBLE);
						icon3.setVisibility(View.VISIBLE);
					}else if(i >= 4){
						icon1.setVisibility(View.VISIBLE);
						icon2.setVisibility(View.VISIBLE);
						icon3.setVisibility(View.VISIBLE);
					}
					break;
				}
			}
			return convertView;
		}
	}
	
	/**
	 * Holder for text rows; icon stays null for the right-hand layout.
	 */
	private class ViewHolderText{
		TextView time;
		TextView content;
		ImageView icon;
	}
	
	/**
	 * Must run before image rows are first inflated, since they attach whatever listener is set at
	 * that time; the null check keeps one shared instance.
	 */
	private void setOnClickListener(){
		if(listener == null){
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = v.getId();
					// The tag is the comma-separated picture string set in getView.
					String pics = KSStringUtil.getString(v.getTag());
					if(KSStringUtil.isEmpty(pics)){
						return;
					}
					Map<String, Object> data = new HashMap<>();
					List<String> list = new ArrayList<>();
					for(String s : KSStringUtil.string2List(pics)){
						String path = KSStringUtil.getImageUrl(s);
						list.add(path);
					}
					data.put("content", list);
					// curIndex tells KSShowPhotoActivity which picture to open first, matching the
					// tapped slot 0 to 2.
					switch(id){
						case R.id.icon1:
							data.put("curIndex", 0);
							break;
						case R.id.icon2:
							data.put("curIndex", 1);
							break;
						case R.id.icon3:
							data.put("curIndex", 2);
							break;
					}
					KSUIUtil.openActivity(context, data, KSShowPhotoActivity.class);
				}
			};
		}
	}

	/**
	 * Holder for picture rows; icon is only set in the left-hand layout.
	 */
	private class ViewHolderImage{
		TextView time;
		ImageView icon1;
		ImageView icon2;
		ImageView icon3;
		ImageView icon;
	}

	// Reloads the question every 10 seconds while the activity is alive
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// Stops the cycle once the activity is finishing; no further message is posted.
			if(!isFinishing()){
				doHttp();
				handler.sendEmptyMessageDelayed(0, 10*1000);
			}
			return false;
		}
	});

}
