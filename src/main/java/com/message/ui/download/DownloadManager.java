/*
 * Keeps the app's downloads as DownloadInfo rows in a local database and also holds them in an
 * in-memory list. The constructor opens the database, loads every stored row, and marks in the
 * list each one still waiting, started or loading as cancelled. addNewDownload stores a new row,
 * appends it to the list and starts the transfer through HttpUtils, wrapping the caller's callback
 * in ManagerCallBack. Each transfer event first updates and saves that row and then reaches the
 * caller's callback, so the row and the list entry are the same object.
 */
package com.message.ui.download;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's downloads (the upgrade package), each a DownloadInfo row in "download.db" whose state
 * and progress follow its transfer. Downloads left unfinished by an earlier run count as
 * cancelled.
 */
public class DownloadManager {
	private final List<DownloadInfo> downloadInfoList;
	private final DbUtils db;

	/**
	 * Package-private, so only code in this package can create a manager.
	 */
	DownloadManager(Context appContext) {
		db = DbUtils.create(appContext, "download.db", 1, null);
		List<DownloadInfo> stored = null;
		try {
			stored = db.findAll(Selector.from(DownloadInfo.class));
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
		// A failed read is logged and treated as no stored downloads.
		downloadInfoList = stored == null ? new ArrayList<DownloadInfo>() : stored;
		for (DownloadInfo info : downloadInfoList) {
			HttpHandler.State state = info.getState();
			if (state == HttpHandler.State.WAITING || state == HttpHandler.State.STARTED
					|| state == HttpHandler.State.LOADING) {
				info.setState(HttpHandler.State.CANCELLED);
			}
		}
	}

	public int getDownloadInfoListCount() {
		return downloadInfoList.size();
	}

	public DownloadInfo getDownloadInfo(int index) {
		// Indices follow the load order, then the order of addNewDownload calls; an index out of
		// range throws IndexOutOfBoundsException.
		return downloadInfoList.get(index);
	}

	/**
	 * Starts fetching url into target and records it; the callback hears the transfer as from
	 * HttpUtils.download.
	 */
	public void addNewDownload(String url, String fileName, String target, boolean autoResume, boolean autoRename,
			final RequestCallBack<File> callback) throws DbException {
		final DownloadInfo downloadInfo = new DownloadInfo();
		downloadInfo.setDownloadUrl(url);
		downloadInfo.setFileName(fileName);
		downloadInfo.setFileSavePath(target);
		downloadInfo.setAutoResume(autoResume);
		downloadInfo.setAutoRename(autoRename);
		// The target's parent directories are made first; a bare file name has no parent and is
		// left alone.
		File dir = new File(target).getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		// If inserting the row throws, the DbException leaves the method before the list or the
		// transfer is touched.
		db.saveBindingId(downloadInfo);
		downloadInfoList.add(downloadInfo);
		new HttpUtils().download(url, target, autoResume, autoRename, new ManagerCallBack(downloadInfo, callback));
	}

	private void save(DownloadInfo downloadInfo) {
		try {
			// Save errors are only logged, so the transfer and the caller's callback go on even
			// when the row is out of step.
			db.saveOrUpdate(downloadInfo);
		} catch (DbException e) {
			LogUtils.e(e.getMessage(), e);
		}
	}

	/**
	 * Keeps the row in step with the transfer, then passes each event on.
	 */
	private class ManagerCallBack extends RequestCallBack<File> {
		private final DownloadInfo downloadInfo;
		private final RequestCallBack<File> base;

		ManagerCallBack(DownloadInfo downloadInfo, RequestCallBack<File> base) {
			this.downloadInfo = downloadInfo;
			this.base = base;
		}

		@Override
		public Object getUserTag() {
			// The user tag belongs to the caller's callback, so reads and writes go to it; with no
			// callback, reads give null and writes are dropped.
			return base == null ? null : base.getUserTag();
		}

		@Override
		public void setUserTag(Object userTag) {
			if (base != null) {
				base.setUserTag(userTag);
			}
		}

		@Override
		public void onStart() {
			downloadInfo.setState(HttpHandler.State.STARTED);
			save(downloadInfo);
			if (base != null) {
				base.onStart();
			}
		}

		@Override
		public void onCancelled() {
			downloadInfo.setState(HttpHandler.State.CANCELLED);
			save(downloadInfo);
			if (base != null) {
				base.onCancelled();
			}
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			downloadInfo.setState(HttpHandler.State.LOADING);
			downloadInfo.setFileLength(total);
			downloadInfo.setProgress(current);
			// Each progress event rewrites the row; for example, total 4096 and current 1024 store
			// progress 1024 and length 4096.
			save(downloadInfo);
			if (base != null) {
				base.onLoading(total, current, isUploading);
			}
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			downloadInfo.setState(HttpHandler.State.SUCCESS);
			save(downloadInfo);
			if (base != null) {
				base.onSuccess(responseInfo);
			}
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			downloadInfo.setState(HttpHandler.State.FAILURE);
			save(downloadInfo);
			if (base != null) {
				base.onFailure(error, msg);
			}
		}
	}
}
