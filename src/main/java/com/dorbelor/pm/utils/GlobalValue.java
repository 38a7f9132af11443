/*
 * Shared constants and mutable static state: broadcast action names, volunteer status codes,
 * head-image paths and sizes, server URLs, and the current login's profile and visitor flags.
 * LoginLogic overwrites sRegistVtinfo, sIsVisitor and sIsBlacklist after a login response.
 */
package com.dorbelor.pm.utils;

import android.os.Environment;

import com.dorbelor.pm.http.reqbean.RqRegistVtinfo;

public class GlobalValue {

	public static final String ACTION_BROADCAST_UPDATA_HEADIMG = "action.volunteer.updata.headimg";

	public static final String ACTION_BROADCAST_UPDATA_HEADIMG_REPAIR = "action.volunteer.updata.headimg.repair";

	public static final String ACTION_BROADCAST_UPDATA_SETTING_HEADIMG = "action.volunteer.action.updata.setting.headimg";
	
	public static final String ACTION_BROADCAST_ACT_IMAGE = "action.volunteer.action.image";
	
	/**
	 * LoginLogic matches these codes against a parsed vstatus and routes separately on 0, -2, -1
	 * and -3. Any other value, such as 1 or 2, goes on to the communication login.
	 */
	public static final int STATE_REGIST = 0;

	public static final int STATE_AUDIT = 1;

	public static final int STATE_SUCCESS = 2;

	public static final int STATE_BLACKLIST = -2;

	public static final int STATE_INFO_INCOMPLETE = -1;
	
	public static final int STATE_INFO_INCOMPLETE_2 = -3;
	
	/**
	 * Computed once when the class loads, so the head-image paths below stay fixed to the storage
	 * path read at that moment.
	 */
	public static final String SDCARD = Environment
			.getExternalStorageDirectory().getPath();

	public static final String APP_DIR = "/volunteer";

	public static final String MY_PKG_NAME = "com.dorbelor.pm";

	public static final String HEAD_IMAGE_PATH_NAME = "head_icon.png";

	public static final String HEAD_IMAGE_NEW_PATH_NAME = "head_icon_new.png";

	public static final String HEAD_IMAGE_PATH_DIR = SDCARD + APP_DIR
			+ "/image";

	public static final String HEAD_IMAGE_PATH = HEAD_IMAGE_PATH_DIR + "/"
			+ HEAD_IMAGE_PATH_NAME;

	public static final String HEAD_IMAGE_NEW_PATH = HEAD_IMAGE_PATH_DIR + "/"
			+ HEAD_IMAGE_NEW_PATH_NAME;
	
	public static RqRegistVtinfo sRegistVtinfo = new RqRegistVtinfo();
	
	/**
	 * Stays in visitor mode until a login response is handled. LoginLogic sets this to false then,
	 * and back to true when no auth code arrives.
	 */
	public static boolean sIsVisitor = true; 
	
	public static boolean sIsBlacklist = false; 

	public static String sHeadPicUrl;

	public final static int HEAD_IMG_W = 320;

	public final static int HEAD_IMG_H = 320;

	public static final class HttpValue {
		public static final int PV = 2;

		public static final String IP = "http://volunteer-server.example";
		
		public static final String URL = IP + "/volunteer/dynamic/common?funid=";
		public static final String ImagePath = IP + "/volunteer/upload/";
	}

}
