/*
 * Stand-in for the Umeng feedback SDK's developer reply (com.umeng.fb.model.DevReply): a message
 * from the app's team. The stand-in has no team side, so no DevReply ever arrives; the type is
 * what the screens test replies against.
 */
package com.umeng.fb.model;

public class DevReply extends Reply {
	DevReply(String content) {
		super(content);
	}
}
