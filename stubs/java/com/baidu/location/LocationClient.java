// Stand-in for the Baidu Location SDK's client (the location device), which can't be had here;
// written from its callers. The position comes from system properties, read at each fix:
//   baidu.location.lat, baidu.location.lng   (default 28.6, 115.9)
//   baidu.location.type                      (default 161, a network fix; 61 is GPS, others a failure)
//   baidu.location.province, baidu.location.city (default 江西省, 南昌市)
//   baidu.location.addr                      (default province + city)
// Fixes are delivered on the main thread: start() gives one at once, then one every scan span
// (read from the option at each fix) while the span is 1000 ms or more, until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private boolean pending;

	private final Runnable fix = new Runnable() {
		@Override
		public void run() {
			pending = false;
			if (!started) {
				return;
			}
			BDLocation location = readLocation();
			for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
				l.onReceiveLocation(location);
			}
			if (started && !pending && option.getScanSpan() >= 1000) {
				pending = true;
				handler.postDelayed(this, option.getScanSpan());
			}
		}
	};

	public LocationClient(Context context) {
	}

	public void setAK(String ak) {
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		started = true;
		if (!pending) {
			pending = true;
			handler.post(fix);
		}
	}

	public void stop() {
		started = false;
		pending = false;
		handler.removeCallbacks(fix);
	}

	private static BDLocation readLocation() {
		double lat = Double.parseDouble(System.getProperty("baidu.location.lat", "28.6"));
		double lng = Double.parseDouble(System.getProperty("baidu.location.lng", "115.9"));
		int type = Integer.parseInt(System.getProperty("baidu.location.type", "161"));
		String province = System.getProperty("baidu.location.province", "江西省");
		String city = System.getProperty("baidu.location.city", "南昌市");
		String addr = System.getProperty("baidu.location.addr", province + city);
		return new BDLocation(lat, lng, type, province, city, addr);
	}
}
