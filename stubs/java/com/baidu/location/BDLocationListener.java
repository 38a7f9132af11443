// Stand-in for the Baidu Location SDK's listener, which can't be had here; written from its callers.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation poiLocation);
}
