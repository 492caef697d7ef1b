/*
 * Lists the feedback conversation as left and right chat bubbles, and records how many developer
 * replies it holds. onCreate builds the feedback agent, its default conversation and an adapter
 * that reads the conversation's reply list on every call instead of keeping a copy. Each onResume
 * starts a sync. When the sync reports sent user replies, the list is redrawn and the
 * developer-reply count is saved to shared preferences under "feedback_hasview". The confirm
 * button opens the feedback form.
 */
package com.jalsavel.semihealth.activity.my;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.customui.KSViewHolder;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.SharedPrefsSysUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.res.DrawableMapper;

import java.util.List;

//反馈记录
public class MyFeedBackListActivity extends BaseActivity{
	private FeedbackAgent feedbackAgent;
	private Conversation defaultConversation;
	private ListView replyListView;
	private ReplyListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback_list);

		setTitle("意见反馈");

		feedbackAgent = new FeedbackAgent(this);
		defaultConversation = feedbackAgent.getDefaultConversation();

		replyListView = (ListView)findViewById(R.id.listView);

		adapter = new ReplyListAdapter(this);
		replyListView.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Syncing on every resume picks up replies made while the screen was hidden, such as one
		// just sent from the feedback form.
		sync();
	}

	void sync() {
		Conversation.SyncListener listener = new Conversation.SyncListener() {
			@Override
			public void onSendUserReply(List<Reply> replyList) {
				// The adapter reads the conversation's list directly, so this call alone redraws
				// the rows with the synced replies.
				adapter.notifyDataSetChanged();

				List<Reply> list = defaultConversation.getReplyList();

				int devSize = 0;
				// For a list of user, developer, user, developer replies, devSize ends at 2, and
				// that total is stored rather than the full list size.
				for(Reply replay : list){
					if(replay instanceof DevReply){
						devSize++;
					}
				}
				SharedPrefsSysUtil.putValue(context,"feedback_hasview", devSize);
			}
			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {

			}
		};
		defaultConversation.sync(listener);
	}

	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
			case R.id.buttonConfirm:
				openActivity(context,null,MyFeedBackActivity.class);
				break;
		}
	}

	/**
	 * getCount, getItem and getView all index the conversation's current reply list, so positions
	 * stay consistent only while that list is not changed between calls.
	 */
	class ReplyListAdapter extends BaseAdapter {
		LayoutInflater mInflater;
		Context mContext;
		public ReplyListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			List<Reply> replyList = defaultConversation.getReplyList();
			// A null reply list counts as zero rows, so the list shows empty instead of failing.
			return replyList == null ? 0 : replyList.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView = LayoutInflater.from(MyFeedBackListActivity.this.context).inflate(R.layout.item_feedback, parent, false);

			final TextView textDate = (TextView) KSViewHolder.get(convertView, R.id.textDate);
			final TextView textContent = (TextView) KSViewHolder.get(convertView, R.id.textContent);

			Reply reply = defaultConversation.getReplyList().get(position);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Developer replies align left with the left bubble background. All other replies
			// align right with the right bubble.
			if(reply instanceof DevReply){//开发者或小二自己发的消息
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				textContent.setLayoutParams(layoutParams);
				textContent.setBackgroundResource(DrawableMapper.umeng_fb_reply_left_bg(mContext));
			}else{
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				textContent.setLayoutParams(layoutParams);
				textContent.setBackgroundResource(DrawableMapper.umeng_fb_reply_right_bg(mContext));
			}
			// The reply timestamp is formatted for display by KSStringUtil.getDateStr.
			textDate.setText(KSStringUtil.getDateStr(reply.getDatetime()));
			textContent.setText(reply.getContent());
			return convertView;
		}

		@Override
		public Object getItem(int position) {
			return defaultConversation.getReplyList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because replies have no separate id here.
			return position;
		}
	}
}
