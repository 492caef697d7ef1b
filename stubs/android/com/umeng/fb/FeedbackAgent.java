/*
 * Stand-in for the Umeng feedback SDK's entry point (com.umeng.fb.FeedbackAgent): hands out the
 * app's one feedback conversation and keeps the user's contact info. Both live in memory, one
 * store per application instance, shared by every FeedbackAgent of that app; nothing is sent.
 */
package com.umeng.fb;

import java.util.Map;
import java.util.WeakHashMap;

import android.content.Context;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

public class FeedbackAgent {
	private static class Store {
		final Conversation conversation = new Conversation();
		UserInfo userInfo;
	}

	private static final Map<Context, Store> stores = new WeakHashMap<Context, Store>();

	private final Store store;

	public FeedbackAgent(Context context) {
		synchronized (stores) {
			Context app = context.getApplicationContext();
			Store s = stores.get(app);
			if (s == null) {
				s = new Store();
				stores.put(app, s);
			}
			store = s;
		}
	}

	public Conversation getDefaultConversation() {
		return store.conversation;
	}

	public UserInfo getUserInfo() {
		return store.userInfo;
	}

	public void setUserInfo(UserInfo info) {
		store.userInfo = info;
	}
}
