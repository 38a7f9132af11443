/*
 * Maps one download to a database row through the column annotations; DownloadManager fills it
 * with setters as the transfer moves on, and the state is stored as text.
 */
package com.message.ui.download;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.http.HttpHandler;

/**
 * One download of the DownloadManager, kept as a row: what is fetched to where, how far it got,
 * and its state (stored by name).
 */
@Table(name = "DownloadInfo")
public class DownloadInfo {
	@Id
	@Column(column = "_id")
	private long _id;

	@Column(column = "downloadUrl")
	private String downloadUrl;

	@Column(column = "fileName")
	private String fileName;

	@Column(column = "fileSavePath")
	private String fileSavePath;

	@Column(column = "progress")
	private long progress;

	@Column(column = "fileLength")
	private long fileLength;

	@Column(column = "autoResume")
	private boolean autoResume;

	@Column(column = "autoRename")
	private boolean autoRename;

	@Column(column = "state")
	private String state = HttpHandler.State.WAITING.name();

	public DownloadInfo() {
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileSavePath(String fileSavePath) {
		this.fileSavePath = fileSavePath;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setAutoRename(boolean autoRename) {
		this.autoRename = autoRename;
	}

	public HttpHandler.State getState() {
		// The stored name is turned back into the enum; a name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		return HttpHandler.State.valueOf(state);
	}

	public void setState(HttpHandler.State state) {
		this.state = state.name();
	}
}
