/*
 * Shared fields and helpers for every chat message kind: identity, peers, time, status and
 * direction. buildBaseMessage copies those fields out of a KMessage and is called by each
 * subclass's parseKMessage. Static tables map between numeric type codes, type names and fully
 * qualified subclass names, and parse helpers turn content hints into sizes, durations and
 * coordinates with fixed fallbacks. The instance methods parseContent, buildContent,
 * buildSendMessage and parseKMessage only assert here and are meant to be overridden.
 */
package com.message.data;

import android.util.Log;

import cn.zenlatra.kmsg.service.KMessage;

import com.message.util.tools.CGSize;
import com.message.util.tools.LocationCoordinate2D;

import java.util.Date;

public class BaseMessage {

	private static final String PACKAGE_NAME = "com.message.data.";

	private static final String TAG = "BaseMessage";

	public int mUIId;
	public String from;
	public String to;
	public int type;
	public long msgId;
	public Date time;
	public boolean showTime;
	public boolean bSendOut; // true for sending out, false for receiving
	public boolean error;
	public int status;
	public int groupId;
	

	// UI relative

	public void setShowTime(boolean bshow) {
		showTime = bshow;
	}

	/**************************************************************************
	 * Init this message with given from & time fields
	 **************************************************************************/
	public void initWithMessage(String from, Date time) {
		this.from = from;
		this.time = time;
		status = 0;
		showTime = true;
	}

	/**************************************************************************
	 * Parse from contentString
	 **************************************************************************/
	public void parseContent(String text) {
		assert (false);
	}

	/**************************************************************************
	 * return a contentString
	 **************************************************************************/
	public String buildContent() {
		assert (false);
		return null;
	}

	public KMessage buildSendMessage(){
		assert(false); //NOTE: not reachable
		return null;
	}
	
	public void parseKMessage(KMessage m){
		assert(false);
	}
	
	/**
	 * The KMessage's millisecond time becomes a new Date, so time is never null after this call.
	 */
	protected void buildBaseMessage(KMessage m){
		from = m.getSrcKid();
		to = m.getDesKid();
		type = m.getMsgType();
		mUIId = m.getUIMsgId();
		msgId = m.getMsgId();
		status = m.getStatus();
		bSendOut = m.isSendOut();
		groupId = m.getGroupId();
		Date date = new Date(m.getMsgTime()); 
		time = date;
	}
	public static int getAllTypeCount() {
		return 17;
	}

	/**
	 * Covers fewer codes than getMessageClassName; any unlisted code, e.g. 1, returns an empty
	 * string when assertions are disabled.
	 */
	public static String getTypeString(int t) {
		String typeString = "";

		switch (t) {
		case 3:
			typeString = "audio";
			break;
		case 2:
			typeString = "image";
			break;
		case 4:
			typeString = "video";
			break;
		case 5:
			typeString = "map";
			break;
		case 6:
			typeString = "vcard";
			break;
		case 13:
			typeString = "teacher";
			
			break;
		default:
			assert (false);
		}

		return typeString;
	}

	/**
	 * Inverse of getTypeString for five names; "teacher" and any unknown name give -1. Calls
	 * equals on the argument, so it must not be null.
	 */
	public static int getType(String typeString) {

		if (typeString.equals("audio")) {
			return 3;
		} else if (typeString.equals("image")) {
			return 2;
		} else if (typeString.equals("video")) {
			return 4;
		} else if (typeString.equals("vcard")) {
			return 6;
		} else if (typeString.equals("map")) {
			return 5;
		}

		return -1;
	}

	/**
	 * Produces a class name in this package for reflective construction, as ReturnMessage does;
	 * codes 8, 9 and 10 share HtmlMessage, and unknown codes return null.
	 */
	public static String getMessageClassName(int type) {

		if (type == 1) {
			return PACKAGE_NAME + "TextMessage";
		} else if (type == 2) {
			return PACKAGE_NAME + "ImageMessage";
		} else if (type == 3) {
			return PACKAGE_NAME + "AudioMessage";
		} else if (type == 4) {
			return PACKAGE_NAME + "VideoMessage";
		} else if (type == 6) {
			return PACKAGE_NAME + "ContactMessage";
		} else if (type == 5) {
			return PACKAGE_NAME + "MapMessage";
		} else if (type == 8 || type == 9
				|| type == 10) {
			return PACKAGE_NAME + "HtmlMessage";
		} else if (type == 15) {
			return PACKAGE_NAME + "ReturnMessageResult";
		} else if(type == 14){
			return PACKAGE_NAME + "ReturnMessage";
		}else if(type == 16){
			return PACKAGE_NAME + "NewFriendNoteMessage";
		}
		assert (false);
		return null;
	}

	/**
	 * Expects "WIDTHxHEIGHT": " 120 x 80 " splits into two parts and gives 120 by 80, while "120"
	 * or "axb" falls back to 60 by 60. The split is on a lowercase x only.
	 */
	public static CGSize parseImageHint(String text) {
		String[] textList = text.split("x");
		if (textList.length != 2) {
			return new CGSize(60, 60);
		}

		try {
			int width = Integer.parseInt(textList[0].trim());
			int height = Integer.parseInt(textList[1].trim());

			return new CGSize(width, height);
		} catch (NumberFormatException e) {
			Log.e(TAG, "parseImageHint error!");
			e.printStackTrace();
		}

		return new CGSize(60, 60);
	}

	public static int parseAudioHint(String text) {
		try {
			int length = Integer.parseInt(text.trim());
			return length;
		} catch (NumberFormatException e) {
			Log.e(TAG, "parseAudioHint error!");
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Expects "lat,lon"; "31.2, 121.5" gives those two doubles, and a wrong count of parts or a
	 * number error gives 0.0, 0.0. This reads the ", " format that MapMessage.buildContent writes.
	 */
	public static LocationCoordinate2D parseMapHint(String text) {

		String[] textList = text.split(",");
		if (textList.length != 2) {
			return new LocationCoordinate2D(0.0, 0.0);
		}

		try {
			double latitude = Double.parseDouble(textList[0].trim());
			double longitude = Double.parseDouble(textList[1].trim());

			return new LocationCoordinate2D(latitude, longitude);
		} catch (NumberFormatException e) {
			Log.e(TAG, "parseMapHint error!");
			e.printStackTrace();
		}

		return new LocationCoordinate2D(0.0, 0.0);
	}

}
