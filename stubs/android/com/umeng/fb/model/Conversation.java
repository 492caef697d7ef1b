/*
 * Stand-in for the Umeng feedback SDK's conversation (com.umeng.fb.model.Conversation): keeps the
 * replies in the order they were added. sync() marks the user's unsent replies as sent and
 * answers on the main thread, after the call returns: onSendUserReply with the replies it just
 * sent, then onReceiveDevReply with the developer replies that came in (always none here).
 */
package com.umeng.fb.model;

import java.util.ArrayList;
import java.util.List;

import android.os.Handler;
import android.os.Looper;

public class Conversation {
	public interface SyncListener {
		void onSendUserReply(List<Reply> replyList);

		void onReceiveDevReply(List<DevReply> replyList);
	}

	private final List<Reply> replies = new ArrayList<Reply>();

	public List<Reply> getReplyList() {
		return replies;
	}

	public void addUserReply(String content) {
		replies.add(new Reply(content));
	}

	public void sync(final SyncListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> {
			List<Reply> sent = new ArrayList<Reply>();
			for (Reply r : replies) {
				if (!r.sent) {
					r.sent = true;
					sent.add(r);
				}
			}
			listener.onSendUserReply(sent);
			listener.onReceiveDevReply(new ArrayList<DevReply>());
		});
	}
}
