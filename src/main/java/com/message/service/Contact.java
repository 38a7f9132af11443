package com.message.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The other side of a chat: a user (by KID) or a group (group id above 0), with what the
 * conversation list shows of it. The name defaults to the KID. Two contacts are equal when they
 * name the same conversation.
 */
public class Contact implements Parcelable {
	private String kid;
	private int groupId;
	private int id;
	private String name;
	private boolean top;
	private String lastMsg;
	private long lastMsgDate;
	private int lastMsgType;
	private int unreadMsg;

	/**
	 * id: the user id of the KID (0 for a group), which ImecService takes as the notification id.
	 */
	public Contact(String kid, int groupId, int id) {
		this.kid = kid;
		this.groupId = groupId;
		this.id = id;
		this.name = kid;
	}

	private Contact(Parcel in) {
		kid = in.readString();
		groupId = in.readInt();
		id = in.readInt();
		name = in.readString();
		top = in.readByte() == 1;
		lastMsg = in.readString();
		lastMsgDate = in.readLong();
		lastMsgType = in.readInt();
		unreadMsg = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(kid);
		dest.writeInt(groupId);
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeByte((byte) (top ? 1 : 0));
		dest.writeString(lastMsg);
		dest.writeLong(lastMsgDate);
		dest.writeInt(lastMsgType);
		dest.writeInt(unreadMsg);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Contact> CREATOR = new Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};

	public String getKID() {
		return kid;
	}

	public int getGroupId() {
		return groupId;
	}

	public boolean isGroup() {
		return groupId > 0;
	}

	public int getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public String getLastMsg() {
		return lastMsg;
	}

	public void setLastMsg(String lastMsg) {
		this.lastMsg = lastMsg;
	}

	public long getLastMsgDate() {
		return lastMsgDate;
	}

	public void setLastMsgDate(long lastMsgDate) {
		this.lastMsgDate = lastMsgDate;
	}

	public int getLastMsgType() {
		return lastMsgType;
	}

	public int getUnreadMsg() {
		return unreadMsg;
	}

	public void setUnreadMsg(int unreadMsg) {
		this.unreadMsg = unreadMsg;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Contact)) {
			return false;
		}
		Contact other = (Contact) obj;
		if (groupId > 0 || other.groupId > 0) {
			return groupId == other.groupId;
		}
		return kid == null ? other.kid == null : kid.equals(other.kid);
	}

	@Override
	public int hashCode() {
		return groupId > 0 ? groupId : (kid == null ? 0 : kid.hashCode());
	}
}
