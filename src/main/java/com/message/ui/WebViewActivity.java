/*
 * Shows the page given in the intent's url extra in a WebView with built-in zoom controls, a wide
 * viewport and zoomed-out overview loading.
 */
package com.message.ui;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;

public class WebViewActivity extends BaseActivity {
	WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_activity);
		
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		wv = (WebView)this.findViewById(R.id.webView1);
		wv.loadUrl(url);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
	}
}
