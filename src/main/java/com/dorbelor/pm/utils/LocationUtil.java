/*
 * Wraps a location client that gets one position each time it is started. The constructor sets
 * single-shot options and starts at once. Each fix goes to the listener together with the id last
 * given to setActId. pauseLoc stops the client, and reLocation starts it again for another fix.
 */
package com.dorbelor.pm.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 定位工具：每次开始定位取得一次位置，交给监听者，并带回 setActId 设置的 id。
 */
public class LocationUtil implements BDLocationListener {

	public interface onLocRecvListener {
		void onReceived(BDLocation location, int id);
	}

	private LocationClient mLocationClient;
	private onLocRecvListener mListener;
	/**
	 * Read when a fix arrives, not when it is requested, so an id set after start still goes with
	 * that pending fix.
	 */
	private int mActId;

	/**
	 * 创建后立即开始定位
	 */
	public LocationUtil(Context ctx, onLocRecvListener l) {
		mListener = l;
		mLocationClient = new LocationClient(ctx.getApplicationContext());
		mLocationClient.registerLocationListener(this);
		LocationClientOption option = new LocationClientOption();
		// GPS is off, so the fix comes from the provider's network-based positioning.
		option.setOpenGps(false);
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setCoorType("gcj02");// 返回的定位结果坐标类型为gcj02
		option.setScanSpan(0);// 小于1000ms，只定位一次
		option.disableCache(true);// 禁止启用缓存定位
		mLocationClient.setLocOption(option);
		mLocationClient.start();
	}

	public void setActId(int actId) {
		mActId = actId;
	}

	/**
	 * 停止定位
	 */
	public void pauseLoc() {
		mLocationClient.stop();
	}

	/**
	 * 重新定位
	 */
	public void reLocation() {
		mLocationClient.start();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// Null results are dropped without telling the listener.
		if (location == null) {
			return;
		}
		if (mListener != null) {
			mListener.onReceived(location, mActId);
		}
	}

	@Override
	public void onReceivePoi(BDLocation poiLocation) {
	}
}
