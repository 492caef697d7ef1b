/*
 * Stand-in for the Umeng feedback SDK's reply (com.umeng.fb.model.Reply): one message of the
 * feedback conversation, the user's own unless it is a DevReply.
 */
package com.umeng.fb.model;

import java.util.Date;

public class Reply {
	private final String content;
	private final Date datetime;
	/** sync 之后为 true */
	boolean sent;

	Reply(String content) {
		this.content = content;
		this.datetime = new Date();
	}

	public String getContent() {
		return content;
	}

	public Date getDatetime() {
		return datetime;
	}
}
