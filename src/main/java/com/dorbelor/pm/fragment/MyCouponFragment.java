/*
 * Shows one coupon-list web page inside a tab. newInstance stores the address in the fragment's
 * arguments. onViewCreated sets up the WebView and loads that address once the view exists.
 */
package com.dorbelor.pm.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.util.LogUtils;
import com.dorbelor.pm.R;

/**
 * 我的券 - 一个标签页：在网页中显示登录信息给出的券列表地址（可用/已用/无效）
 */
public class MyCouponFragment extends Fragment {
	private static final String URL = "url";

	/**
	 * Passing the address in arguments rather than a field lets Android restore it when it
	 * recreates the fragment.
	 */
	public static MyCouponFragment newInstance(String url) {
		MyCouponFragment fragment = new MyCouponFragment();
		Bundle args = new Bundle();
		args.putString(URL, url);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_mycoupon_layout, container, false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		WebView webView = (WebView) view.findViewById(R.id.mycoupon_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Wide viewport plus overview mode scales the page to fit the screen width.
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		// 页面内的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		// With no arguments or no address the WebView stays blank.
		String url = getArguments() != null ? getArguments().getString(URL) : null;
		LogUtils.e("MyCoupon url = " + url);
		if (url != null) {
			webView.loadUrl(url);
		}
	}
}
