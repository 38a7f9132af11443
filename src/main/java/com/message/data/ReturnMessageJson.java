/*
 * Builds the JSON strings for two kinds of message: one that offers the receiver a list of reply
 * options, and the receiver's answer to it. Both CreateReturnMsg overloads write the same keys:
 * body, an empty result, type, sender, receiver, a time-based operation id and an array of
 * show/data pairs. CreateReturnMsgResult writes the answer with an operation id supplied by the
 * caller. The key strings match the ones ReturnMessageResult.FormatReturnMessage reads, and a
 * JSONException is printed and turns into an empty string.
 */
package com.message.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReturnMessageJson {
	public static final int AddFriendType = 1;

	public static final String show = "show";

	public static final String data = "data";

	public static final String msgBody = "msgBody";
	public static final String msgReturnResult = "msgReturnResult";
	public static final String type = "type";

	public static final String sendId = "sendId";

	public static final String receiveId = "receiveId";

	public static final String operationId = "operationId";

	public static final String msgReturnOption = "msgReturnOption";

	/**
	 * show and data are paired by index, so data must be at least as long as show; only
	 * JSONException is caught, so a shorter data array throws. For example, show
	 * {"Accept","Reject"} with data {"1","0"} gives msgReturnOption
	 * [{"show":"Accept","data":"1"},{"show":"Reject","data":"0"}], and msgReturnResult starts
	 * empty.
	 */
	public static String CreateReturnMsg(String msgBodyInfo, int operateType,
			String[] show, String[] data, long sendUserId, long receiveUserId) {
		JSONObject jsonObj = new JSONObject();
		try {
			JSONArray returnOption = new JSONArray();
			for (int i = 0; i < show.length; i++) {
				JSONObject itemJSONObject = new JSONObject();
				itemJSONObject.put("show", show[i]);
				itemJSONObject.put("data", data[i]);
				returnOption.put(itemJSONObject);
			}
			jsonObj.put(msgBody, msgBodyInfo);
			jsonObj.put(msgReturnResult, "");
			jsonObj.put(type, operateType);
			jsonObj.put(sendId, sendUserId);
			jsonObj.put(receiveId, receiveUserId);
			jsonObj.put(operationId, GetOperationId());
			jsonObj.put(msgReturnOption, returnOption);
			return jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Same output as the String overload, except that msgBody is stored as a nested JSON object
	 * rather than as a string.
	 */
	public static String CreateReturnMsg(JSONObject msgBodyInfo,
			int operateType, String[] show, String[] data, long sendUserId,
			long receiveUserId) {
		JSONObject jsonObj = new JSONObject();
		try {
			JSONArray returnOption = new JSONArray();
			for (int i = 0; i < show.length; i++) {
				JSONObject itemJSONObject = new JSONObject();
				itemJSONObject.put("show", show[i]);
				itemJSONObject.put("data", data[i]);
				returnOption.put(itemJSONObject);
			}
			jsonObj.put(msgBody, msgBodyInfo);
			jsonObj.put(msgReturnResult, "");
			jsonObj.put(type, operateType);
			jsonObj.put(sendId, sendUserId);
			jsonObj.put(receiveId, receiveUserId);
			jsonObj.put(operationId, GetOperationId());
			jsonObj.put(msgReturnOption, returnOption);
			return jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Carries the caller's operationId unchanged, so it can equal the id of the message being
	 * answered; it writes no body and no option array.
	 */
	public static String CreateReturnMsgResult(long longOperationId,
			String msgReturnResultInfo, long sendUserId, long receiveUserId,
			int operateType) {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put(operationId, longOperationId);
			jsonObj.put(msgReturnResult, msgReturnResultInfo);
			jsonObj.put(sendId, sendUserId);
			jsonObj.put(receiveId, receiveUserId);
			jsonObj.put(type, operateType);

			return jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The id is wall-clock milliseconds, so two messages built within the same millisecond share
	 * an id.
	 */
	private static long GetOperationId() {
		return System.currentTimeMillis();
	}
}
