/*
 * Sends user feedback through the feedback agent's default conversation, together with a QQ and
 * phone contact. onCreate sets up the agent and conversation, binds the three inputs, and
 * pre-fills the contact fields from saved user info; any error logs and closes the screen. The
 * confirm button checks the network, and then commit validates the fields, adds the reply, starts
 * a sync and saves the contact. When the sync reports a developer reply, the screen opens the
 * feedback list and finishes. The image button opens the gift details.
 */
package com.jalsavel.semihealth.activity.my;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import com.jalsavel.semihealth.BaseActivity;
import com.jalsavel.semihealth.R;
import com.jalsavel.semihealth.util.KSLog;
import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSToast;
import com.jalsavel.semihealth.util.KSUIUtil;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

//意见反馈
public class MyFeedBackActivity extends BaseActivity{
	/**
	 * Key of the contact map entry that holds "qq;phone". onCreate splits it on ';' and commit
	 * writes it, so both must keep the same format.
	 */
	private static final String KEY_UMENG_CONTACT_INFO_PLAIN_TEXT = "plain";
	private FeedbackAgent feedbackAgent;
	private Conversation defaultConversation;
	private EditText editContent,editQQ,editPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_feedback);

		setTitle("反馈有礼");

		try{
			feedbackAgent = new FeedbackAgent(this);
			defaultConversation = feedbackAgent.getDefaultConversation();

			editContent = (EditText)findViewById(R.id.editContent);
			editQQ = (EditText)findViewById(R.id.editQQ);
			editPhone = (EditText)findViewById(R.id.editPhone);

			UserInfo user = feedbackAgent.getUserInfo();
			if(user!=null && user.getContact()!=null){
				String info = user.getContact().get(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT);
				if(KSStringUtil.isNotEmpty(info)){
					// "123;456" splits into two parts and fills QQ with 123 and phone with 456.
					// Any other count fills only QQ with the first part.
					String[] values = info.split(";");
					if(values.length==2){
						editQQ.setText(""+values[0]);
						editPhone.setText(""+values[1]);
					}else{
						editQQ.setText(""+values[0]);
					}
				}
			}
		}catch(Exception e){
			KSLog.printException("打开意见反馈出错",e);
			finish();
		}
	}

	/**
	 * Only onReceiveDevReply acts. It toasts 2000 ms later, opens the feedback list, broadcasts
	 * "feedbacksuccess" and finishes this screen.
	 */
	void sync(){
		Conversation.SyncListener listener = new Conversation.SyncListener() {
			@Override
			public void onSendUserReply(List<Reply> replyList) {
			}

			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						KSToast.showToastLong(context, "感谢您对小叮提的意见^_^");
						List<Reply> list = defaultConversation.getReplyList();
						// The list size is read here, but this branch does nothing.
						if(list.size()==1){

						}
						openActivity(context, null, MyFeedBackListActivity.class);
						KSUIUtil.sendBroadcast(context,"feedbacksuccess",null);
						// Finishing after opening the list removes the form from the back stack,
						// so Back from the list does not return to it.
						finish();//关闭当前
					}
				}, 2000);
			}
		};
		defaultConversation.sync(listener);
	}

	@Override
	public void clickHandler(View view) {
		switch (view.getId()) {
			case R.id.buttonConfirm:
				if (notNetwork())
					return;
				commit();
				break;
			case R.id.imageView:
				openActivity(context, null, MyFeedBackGiftActivity.class);
				break;
		}
	}

	/**
	 * Checks content and contact, then on success sends the content as a user reply and saves the
	 * contact for the next visit.
	 */
	private void commit(){
		String content = KSStringUtil.getString(editContent.getText());
		String qq = KSStringUtil.getString(editQQ.getText());
		String phone = KSStringUtil.getString(editPhone.getText());

		StringBuilder sb = new StringBuilder();
		if(KSStringUtil.isEmpty(content))
			sb.append("大师，意见没填呢\n");

		// Fails only when both QQ and phone are empty. One of the two is enough.
		if(KSStringUtil.isEmpty(qq) && KSStringUtil.isEmpty(phone))
			sb.append("留下qq或电话，好给您寄奖品呀\n");

		if(sb.length()>0){
			// Each message ends with "\n". Cutting at the last newline drops only the trailing
			// one, so two failures show two lines and no blank line.
			String msg = sb.substring(0,sb.lastIndexOf("\n"));
			KSToast.showToastLong(context,msg);
		}else{
			// content was read into a local variable before this, so clearing the field does not
			// change what is sent.
			editContent.setText("");
			// The reply is added before sync() so the sync sends it.
			defaultConversation.addUserReply(content);
			sync();

			UserInfo info = feedbackAgent.getUserInfo();
			if(info==null)
				info = new UserInfo();

			Map<String, String> contact = info.getContact();
			if(contact==null)
				contact = new HashMap<String, String>();
			// An empty QQ saves ";456", which reloads as an empty QQ and phone 456. An empty phone
			// saves "123;", whose trailing empty part split drops, so it reloads as QQ only.
			contact.put(KEY_UMENG_CONTACT_INFO_PLAIN_TEXT, qq+";"+phone);
			info.setContact(contact);

			feedbackAgent.setUserInfo(info);
			// The dialog stays up until the sync callback finishes this screen.
			showProgressDialog(context, "意见反馈中");
		}
	}
}
