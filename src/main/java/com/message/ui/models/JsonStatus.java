package com.message.ui.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

/**
 * The status part of every IM API reply ("0" means success), and, stored one row per request
 * name (cmd), the time stamp of that request's last reply.
 */
@Table(name = "JsonStatus")
public class JsonStatus {
	/**
	 * The local row key only; fastjson neither writes nor reads it (nor its accessors, which it
	 * would otherwise name "id").
	 */
	@Id
	@Column(column = "_id")
	@JSONField(name = "_id", serialize = false, deserialize = false)
	private long _id;

	@Column(column = "cmd")
	@JSONField(serialize = false, deserialize = false)
	private String cmd = "";

	@Column(column = "status")
	@JSONField(name = "status")
	private String status = "";

	@Column(column = "message")
	@JSONField(name = "message")
	private String message = "";

	@Column(column = "timeStamp")
	@JSONField(name = "timeStamp")
	private long timeStamp;

	public JsonStatus() {
	}

	@JSONField(serialize = false, deserialize = false)
	public long get_id() {
		return _id;
	}

	@JSONField(serialize = false, deserialize = false)
	public void set_id(long _id) {
		this._id = _id;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}
}
