/*
 * Represents a command message exchanged with the server, adding a command code, a return state
 * and a package id on top of KMessage. The CMD_ constants are the command codes stored in mCmd.
 * Outgoing messages come from createServerMsgByCmd, which draws ids from one static counter shared
 * by every instance. Parcel transport is handled by KMessage.
 */
package cn.zenlatra.kmsg.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

public class ServerMessage extends KMessage {
	public static final int CMD_USER_VERIFY_REQ = 0x70;
	public static final int CMD_USER_VERIFY_RESP = 0x71;
	public static final int CMD_UPLOAD_FILE_REQ = 0x72;
	public static final int CMD_UPLOAD_FILE_RESP = 0x73;
	public static final int CMD_MSG_STATE_CHANGE = 0x74;

	public static final int CMD_GROUP_LEAVE_MSG_COUNT_REQ = 0x75;

	public static final int CMD_GROUP_LEAVE_MSG_COUNT_RESP = 0x76;

	public static final int CMD_GROUP_GET_LEAVE_MSG_REQ = 0x77;
	public static final int CMD_GROUP_GET_LEAVE_MSG_RESP = 0x78;

	public static final int CMD_ADD_DATA_COLLECTION_REQUEST = 0x79;

	public static final int CMD_SELECT_DATA_COLLECTION_REQUEST = 0x80;
	public static final int CMD_Agent_REQUEST = 0x81;

	public static final int CMD_CreateGroup_REQUEST = 0x82;

	public static final int CMD_DeleteGroup_REQUEST = 0x83;

	public static final int CMD_UpdateGroup_REQUEST = 0x84;

	public static final int CMD_AddGroupMember_REQUEST = 0x85;

	public static final int CMD_DeleteGroupMember_REQUEST = 0x86;

	public static final int CMD_GetGroupMember_REQUEST = 0x87;

	public static final int CMD_ExitGroup_REQUEST = 0x88;
	public static final int CMD_LouOut_REQUEST = 0x89;

	/**
	 * Command code, normally one of the CMD_ constants; set by createServerMsgByCmd or setCmd.
	 */
	protected int mCmd;
	protected int mReturnState;
	/**
	 * Assigned only by createServerMsgByCmd and left at 0 for messages built any other way.
	 */
	private int mPacakgeId;
	private GroupArg grouparg;

	public int getPackageId() {
		// Logs on every call, so frequent callers add one log line each.
		Log.i("ServerMessage", "----------------getPackageId()=" + mPacakgeId);
		return mPacakgeId;
	}

	public void setGroupArg(GroupArg arg) {
		this.grouparg = arg;
	}

	public GroupArg getGroupArg() {
		return grouparg;
	}

	/**
	 * The message index is the counter before the increment and the package id is the value after
	 * it. For example, the first call gets index 0x10000000 and package id 0x10000001, and the
	 * next call starts from 0x10000001.
	 */
	public static ServerMessage createServerMsgByCmd(int iCmd, int type) {
		ServerMessage msg = new ServerMessage(type, _uimsgId);
		msg.mCmd = iCmd;
		_uimsgId++;
		msg.mPacakgeId = _uimsgId;
		Date time = new Date();
		// Multiplying epoch milliseconds by 1000 stores the time in microseconds.
		msg.setMsgTime(time.getTime() * 1000);
		return msg;
	}

	public void setCmd(int iCmd) {
		mCmd = iCmd;
	}

	public int getCmd() {
		return mCmd;
	}

	public void setReturnState(int nState) {
		mReturnState = nState;
	}

	public int getReturnState() {
		return mReturnState;
	}

	/**
	 * Shared counter that seeds both the message index and the package id in createServerMsgByCmd.
	 */
	private static int _uimsgId = 0x10000000;

	public ServerMessage(int type, int index) {
		super(type, index);
	}

	/**
	 * Used only by CREATOR; it reads back exactly what writeToParcel wrote, so the two must stay
	 * in step.
	 */
	private ServerMessage(Parcel in) {
		super(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes nothing beyond KMessage's own parcel data.
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<ServerMessage> CREATOR = new Parcelable.Creator<ServerMessage>() {
		public ServerMessage createFromParcel(Parcel in) {
			return new ServerMessage(in);
		}

		public ServerMessage[] newArray(int size) {
			return new ServerMessage[size];
		}
	};
}
