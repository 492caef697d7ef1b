/*
 * Shows a web page in a WebView, taking its title and address from the launch data, and makes back
 * step through the page history before it closes the screen.
 */
package com.jalsavel.semihealth;

import android.os.Bundle;
import android.webkit.WebView;

import com.jalsavel.semihealth.util.KSStringUtil;
import com.jalsavel.semihealth.util.KSUIUtil;

/**
 * 网页：标题为 data 中的 "title"，WebView 打开 data 中的 "url"
 */
public class KSWebActivity extends BaseActivity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ksweb);
		webView = (WebView) findViewById(R.id.webView);
		KSUIUtil.initWebView(webView);
		// Without launch data the page stays blank and the title is left unchanged.
		if (data != null) {
			setTitle(KSStringUtil.getString(data.get("title")));
			webView.loadUrl(KSStringUtil.getString(data.get("url")));
		}
	}

	@Override
	public void doBack() {
		// 网页内可后退时先后退
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.doBack();
		}
	}
}
