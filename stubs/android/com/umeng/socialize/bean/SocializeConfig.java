/*
 * Stand-in for the Umeng social SDK's service config (com.umeng.socialize.bean.SocializeConfig):
 * keeps the SSO handlers (found again by request code) and the share panel's platform order.
 */
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
	private final List<UMSsoHandler> ssoHandlers = new ArrayList<UMSsoHandler>();
	private List<SHARE_MEDIA> platformOrder = Arrays.asList(SHARE_MEDIA.values());

	/** 同一请求码的handler只保留最后设置的一个 */
	public void setSsoHandler(UMSsoHandler handler) {
		UMSsoHandler old = getSsoHandler(handler.getRequestCode());
		if (old != null)
			ssoHandlers.remove(old);
		ssoHandlers.add(handler);
	}

	public UMSsoHandler getSsoHandler(int requestCode) {
		for (UMSsoHandler h : ssoHandlers) {
			if (h.getRequestCode() == requestCode)
				return h;
		}
		return null;
	}

	public void setPlatformOrder(SHARE_MEDIA... platforms) {
		platformOrder = Arrays.asList(platforms);
	}

	public List<SHARE_MEDIA> getPlatformOrder() {
		return platformOrder;
	}
}
