/*
 * Stand-in for the Umeng social SDK's e-mail share content (com.umeng.socialize.media.MailShareContent).
 */
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class MailShareContent extends BaseShareContent {
	@Override
	public SHARE_MEDIA getTargetPlatform() {
		return SHARE_MEDIA.EMAIL;
	}
}
