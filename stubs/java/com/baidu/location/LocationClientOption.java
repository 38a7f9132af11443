// Stand-in for the Baidu Location SDK's options, which can't be had here; written from its callers.
// Only the scan span matters to the stand-in LocationClient; the other options are kept for nothing.
package com.baidu.location;

public class LocationClientOption {
	private int scanSpan;

	public LocationClientOption() {
	}

	/** Milliseconds between fixes; below 1000 a start() gives one fix. */
	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public int getScanSpan() {
		return scanSpan;
	}

	public void setOpenGps(boolean openGps) {
	}

	public void setAddrType(String addrType) {
	}

	public void setCoorType(String coorType) {
	}

	public void disableCache(boolean disable) {
	}

	public void setPoiNumber(int number) {
	}

	public void setPoiDistance(float distance) {
	}

	public void setPoiExtraInfo(boolean extraInfo) {
	}

	public void setServiceName(String name) {
	}

	public void setPriority(int priority) {
	}
}
