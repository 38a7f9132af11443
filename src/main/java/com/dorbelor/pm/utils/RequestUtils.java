/*
 * Keeps one shared map from integer keys to PearlInfo lists in a lazily created singleton whose
 * getInstance is synchronized; the getter hands out the live map and the setter replaces it whole.
 */
package com.dorbelor.pm.utils;

import com.dorbelor.pm.model.PearlInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestUtils {
	
	private static RequestUtils instance = null;
	private HashMap<Integer, ArrayList<PearlInfo>> mPearlInfoListHashMap = new HashMap<Integer, ArrayList<PearlInfo>>();

	public static synchronized RequestUtils getInstance() {
		if (instance == null) {
			instance = new RequestUtils();
		}
		return instance;
	}

	public HashMap<Integer, ArrayList<PearlInfo>> getPearlInfoListHashMap() {
		return mPearlInfoListHashMap;
	}

	public void setPearlInfoListHashMap(
			HashMap<Integer, ArrayList<PearlInfo>> PearlInfoList) {
		mPearlInfoListHashMap = PearlInfoList;
	}
}
