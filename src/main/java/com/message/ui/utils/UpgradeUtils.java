/*
 * Checks for, downloads and installs newer builds of the app. In checkUpdate, pushed upgrade info
 * of type 2 with a URL starts a background download that asks the user only once the file arrives.
 * Other types with a URL, or no info at all, go to checkHttpUpdate, which asks the server and
 * passes status, url and version to upgradeVersion. That dialog's confirm button starts a download
 * driven by a status-bar notification. Before PackageUtils.install, each install path requires a
 * higher version code and a matching package name and signature.
 */
package com.message.ui.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.MainActivity;
import com.message.ui.download.DownloadManager;
import com.message.ui.download.DownloadService;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.message.uidata.UpgradeInfo;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

import java.io.File;
import java.util.Arrays;

/**
 * Checks for new app versions and downloads the APK to KMsg/download on external storage. It
 * installs the file only when its version code is higher and its package name and signature match
 * the running app.
 */
public class UpgradeUtils {
	
	private static UpgradeUtils instance = null;
	/**
	 * These three are filled once by the first getInstance call, and mAppVersionCode is the
	 * version that a downloaded APK must exceed to be installed.
	 */
	private static String mPackageName  = "";
	private static String mApplicationName  = "";
	private static int mAppVersionCode  = 0;
	/**
	 * These are the what codes that the notification download callback sends to updateHandler.
	 */
	private static final int  DOWNLOAD_COMPLETE  = 0;
	private static final int  DOWNLOAD_FAIL  = 1;
	
	private DownloadManager downloadManager;
	private RequestCallBack<File> mRequestCallBack;
	private RequestCallBack<File> mDownloadRequestCallBack;
	
	/**
	 * showNotification builds these, and updateHandler and showNotificationProgress reuse them, so
	 * showNotification must run first; the callback's onStart calls it.
	 */
	private NotificationManager updateNotificationManager = null;;
	private Notification updateNotification = null;;
	private Intent updateIntent = null;
    private PendingIntent updatePendingIntent = null;
    private String target = "";

	/**
	 * The no-argument Handler constructor binds this handler to the thread that builds the
	 * singleton, and it reposts notification id 0, replacing the download notification rather than
	 * adding one.
	 */
	public Handler updateHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case DOWNLOAD_COMPLETE:
				LogUtils.e("下载完成,点击安装。");
				updateNotification.defaults = Notification.DEFAULT_SOUND;//声音默认
				// The completion notice passes no content intent, so tapping it launches nothing.
				updateNotification.setLatestEventInfo(BaseApplication.getInstance(), mApplicationName,"下载完成,点击安装。", null);
				updateNotificationManager.notify(0, updateNotification);
				break;
			case DOWNLOAD_FAIL:
				LogUtils.e("下载失败");
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL; // 点击后自动清除通知
				// The failure notice keeps the pending intent from showNotification, which opens
				// MainActivity.
				updateNotification.setLatestEventInfo(BaseApplication.getInstance(), mApplicationName,"下载失败，请重新下载。", updatePendingIntent);
				updateNotificationManager.notify(0, updateNotification);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The app name, version code and package name are read once here and then kept in static
	 * fields.
	 */
	public static UpgradeUtils getInstance() {
		if (instance == null) {
			instance = new UpgradeUtils();
			mApplicationName = AppUtils.getApplicationName(BaseApplication.getInstance());
			mAppVersionCode = AppUtils.getAppVersionCode(BaseApplication.getInstance());
			mPackageName = BaseApplication.getInstance().getPackageName();
		}

		return instance;
	}
	
	/**
	 * Push 获取升级信息，检查版本
	 * 
	 */
	public void checkUpdate(Context context) {
		// The upgrade info comes from the connection object held by the application, and a null
		// result sends the check to the server instead.
		UpgradeInfo mUpgradeInfo  = BaseApplication.getInstance().getConnectKMsgObject().getUpgradeInfo();
		LogUtils.e("checkUpdate");
		if (mUpgradeInfo != null) {
			int status = mUpgradeInfo.getUpgradeType();
			String url = mUpgradeInfo.getUrl();

			if (!TextUtils.isEmpty(url)) {
				// Type 2 downloads at once, with no prompt and no notification. Any other type
				// goes through checkHttpUpdate, and an empty URL ends the check.
				if (status == 2) {
					try {
						// target is shared state. The download callbacks read it on HTTP 416, so a
						// later check or upgradeVersion call changes which file they then install.
						target = com.message.util.tools.FileUtil.getRootPath() + "/download/" + FileUtil.filePathGetFileName(url);
						mDownloadRequestCallBack = getDownloadRequestCallBack(context);
						downloadManager = DownloadService.getDownloadManager(BaseApplication.getInstance());
						downloadManager.addNewDownload(url, "KMsg.apk",target, false, false, mDownloadRequestCallBack);
					} catch (DbException e) {
						LogUtils.e(e.getMessage(), e);
					}
					
				} else {
					checkHttpUpdate(context,false);
				}
			}
		} else {
			checkHttpUpdate(context,false);
		}

	}
	
	/**
	 * 服务器检查版本更新
	 */
	public void checkHttpUpdate(final Context context,final boolean isForced) {
		LogUtils.e("checkHttpUpdate == " + isForced);
		RequestHelper.getInstance().updateApp(AppUtils.getAppVersionCode(BaseApplication.getInstance()),
				BaseApplication.getInstance().getAppId(), 0, new RequestCallBack<String>() {
					@Override
					public void onStart() {
						super.onStart();
						// isForced marks a check the user asked for, and only then is a progress
						// dialog shown and a failure reported with a toast.
						if (isForced) {
							LoadDialog.showDialg(context, "正在检查版本更新...");
						}
					}

					@Override
					public void onFailure(HttpException error, String message) {
						LogUtils.e(message);
						if (isForced) {
							LoadDialog.dismissDialog();
							ToastHelper.makeTextShowFail(context,"检查版本失败...", Toast.LENGTH_SHORT);
						}
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseinfo) {
						LogUtils.e("checkHttpUpdate : " + responseinfo.result);
						if (isForced) {
							LoadDialog.dismissDialog();
						}
						
						if (responseinfo != null && !TextUtils.isEmpty(responseinfo.result)) {
							try {
								JSONObject jsonObject = null;
								jsonObject = JSON.parseObject(responseinfo.result);
								if (jsonObject != null) {
									// getIntValue returns 0 for a missing key, so an absent status
									// or version reads as 0.
									final int status = jsonObject.getIntValue("status");
									final String url = jsonObject.getString("url");
									final int version = jsonObject.getIntValue("version");
									/**
									 * 当 isForced true 不判断忽略版本，直接升级。
									 */
									if (isForced) {
										upgradeVersion(context,isForced,status,url,version);
									}else {
										// A non-forced check skips versions up to the one the user
										// chose to ignore: with 15 stored, server version 15 shows
										// nothing and 16 shows the dialog. With nothing stored,
										// the default of 0 lets any positive version through.
										if (version > BaseApplication.getInstance().getSharedPreferences().
												getInt("application_visioncode_ignore", 0)) {
											upgradeVersion(context,isForced,status,url,version);
										}
									}
								}
							} catch (Exception e) {
								// Any parse or dialog error is only printed, so a malformed
								// response ends the check with no message to the user.
								e.printStackTrace();
							} 
						} else {
							if (isForced) {
								ToastHelper.makeTextShowFail(BaseApplication.getInstance(),"检查版本失败...", Toast.LENGTH_SHORT);
							}
						}
					}
				});
	}
	
	/**
	 * This is the callback for the pushed download: it shows no progress and asks for confirmation
	 * before installing the finished file.
	 */
	private RequestCallBack<File> getDownloadRequestCallBack(final Context context){
		RequestCallBack<File> requestCallBack = new RequestCallBack<File>() {
			@Override
			public void onStart() {
				super.onStart();
				LogUtils.e("getDownloadRequestCallBack onStart");
			}

			@Override
			public void onLoading(long total, long current,boolean isUploading) {
				LogUtils.e("getDownloadRequestCallBack onLoading");
				if (isUploading) {
					LogUtils.e("upload: " + current + "/" + total);
				} else {
					// The percentage is computed in long arithmetic, so 512 of 2048 bytes logs 25.
					LogUtils.e("reply: " + 100L * current / total);
				}
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseinfo) {
				LogUtils.e(responseinfo.result.toString());
				final String apkPath = responseinfo.result.getAbsolutePath();
				CustomAlertDialog.Builder updateBuilder = new CustomAlertDialog.Builder(context);
				updateBuilder.setTitle(R.string.dialog_tips)
						.setMessage(BaseApplication.getInstance().getResources().getString(R.string.dialog_the_newer_version_message))
						.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										dialog.dismiss();
										// The file must pass checkingApkAvailable, then report a
										// version code above the running one, then pass the
										// package and signature check.
										if (AppUtils.checkingApkAvailable(BaseApplication.getInstance(), apkPath)) {
											int targetVersionCode = (Integer) AppUtils.getApkFileInfo(BaseApplication.getInstance(), apkPath).get("versionCode");
											if (targetVersionCode > mAppVersionCode && isSignedAsInstalledApp(apkPath)) {
												// 升级到新版本
												int installSilent = PackageUtils.install(BaseApplication.getInstance(), apkPath);
												LogUtils.e("installSilent : " + installSilent);
												// 静默安装失败时改用普通安装
												if (installSilent == -1000000){
													PackageUtils.installNormal(BaseApplication
															.getInstance(), apkPath);
												}
											}
										}
									}
								});
				updateBuilder.create();
			}

			@Override
			public void onFailure(HttpException error, String message) {
				LogUtils.e("error = " + error.getExceptionCode() + " ;message = "+ message);
				// A 416 response is handled as a file already present at target, and it is
				// installed from there; unlike onSuccess, this path skips checkingApkAvailable and
				// the confirmation dialog.
				if (error.getExceptionCode() == 416) {
					int targetVersionCode = (Integer) AppUtils.getApkFileInfo(BaseApplication.getInstance(), target).get("versionCode");
					if (targetVersionCode > mAppVersionCode && isSignedAsInstalledApp(target)) {
						// 升级到新版本
						int installSilent = PackageUtils.install(BaseApplication.getInstance(), target);
						LogUtils.e("installSilent : " + installSilent);
						if (installSilent == -1000000){
							PackageUtils.installNormal(BaseApplication
									.getInstance(), target);
						}
					}
				} else {
					// Any other error code is only logged, and no message reaches the user.
					LogUtils.e("onFailure");
				}
			}
		};
		
		return requestCallBack;
	}
	
	
	/**
	 * This is the callback for downloads the user confirmed. It drives the status-bar notification
	 * through onStart and onLoading, and it installs as soon as the file arrives, with no further
	 * dialog.
	 */
	private RequestCallBack<File> getRequestCallBack(){
		RequestCallBack<File> requestCallBack = new RequestCallBack<File>() {
			// Each callback object takes one Message from updateHandler when it is built, and its
			// what is set just before it is sent.
			final Message updateMessage = updateHandler.obtainMessage();
			@Override
			public void onStart() {
				super.onStart();
				LogUtils.e("getRequestCallBack onStart");
				showNotification();
			}

			@Override
			public void onLoading(long total, long current,boolean isUploading) {
				LogUtils.e("getRequestCallBack onLoading");
				if (isUploading) {
					LogUtils.e("upload: " + current + "/" + total);
				} else {
					LogUtils.e("reply: " + 100L * current / total);
				}
				// This runs on every progress tick and rebuilds the notification's content view
				// each time.
				showNotificationProgress(total, current);
			}

			@Override
			public void onSuccess(ResponseInfo<File> responseinfo) {
				LogUtils.e(responseinfo.result.toString());
				// The completion notice is sent before the APK check, so it appears even when the
				// file is then rejected.
				updateMessage.what = DOWNLOAD_COMPLETE;
				updateHandler.sendMessage(updateMessage);
				
				final String apkPath = responseinfo.result.getAbsolutePath();
				if (AppUtils.checkingApkAvailable(BaseApplication.getInstance(), apkPath)) {
					LogUtils.e("下载成功 ----");
					int targetVersionCode = (Integer) AppUtils.getApkFileInfo(BaseApplication.getInstance(), apkPath).get("versionCode");
					if (targetVersionCode > mAppVersionCode && isSignedAsInstalledApp(apkPath)) {
						// 升级到新版本
						int installSilent = PackageUtils.install(BaseApplication.getInstance(), apkPath);
						LogUtils.e("installSilent : " + installSilent);
						if (installSilent == -1000000){
							PackageUtils.installNormal(BaseApplication.getInstance(), apkPath);
						}
					}
				} else {
					// A file that fails checkingApkAvailable is deleted, and the result of delete
					// is logged.
					LogUtils.e("删除 ： " + responseinfo.result.delete());
				}
			}

			@Override
			public void onFailure(HttpException error, String message) {
				LogUtils.e("error = " + error.getExceptionCode() + " ;message = "+ message);
				// 416 counts as complete: the completion notice goes out, and the file already at
				// target is checked and then installed.
				if (error.getExceptionCode() == 416) {
					updateMessage.what = DOWNLOAD_COMPLETE;
					updateHandler.sendMessage(updateMessage);
					
					int targetVersionCode = (Integer) AppUtils.getApkFileInfo(BaseApplication.getInstance(), target).get("versionCode");
					if (targetVersionCode > mAppVersionCode && isSignedAsInstalledApp(target)) {
						// 升级到新版本
						int installSilent = PackageUtils.install(BaseApplication.getInstance(), target);
						LogUtils.e("installSilent : " + installSilent);
						if (installSilent == -1000000){
							PackageUtils.installNormal(BaseApplication
									.getInstance(), target);
						}
					}
				} else {
					// Any other error code posts the failure notice, whose tap opens MainActivity.
					updateMessage.what = DOWNLOAD_FAIL;
					updateHandler.sendMessage(updateMessage);
				}
			}
		};
		
		return requestCallBack;
	}
	
	/**
	 * 升级版本
	 * @param context 
	 * @param isForced 是否强制升级
	 * @param status 升级类型 1:提示升级 安装包下载缓存到内存卡。
	 */
	public void upgradeVersion(Context context,boolean isForced,int status,final String url,final int version) {
		// An empty URL means there is nothing to download, so only a toast is shown. Otherwise
		// target is set to the URL's file name under the download folder of the storage root,
		// where the download writes and where the 416 paths install from.
		if (TextUtils.isEmpty(url)) {
			ToastHelper.makeTextShow(context, "你的版本已经是最新的...",
					Toast.LENGTH_SHORT);
		}else {
			target = com.message.util.tools.FileUtil.getRootPath() + "/download/" + FileUtil.filePathGetFileName(url);
			
			CustomAlertDialog.Builder updateBuilder = new CustomAlertDialog.Builder(context);
			String message;
			// A forced check with status 0 shows a message with a button that only dismisses.
			// Every other case offers the download, and status 1 adds an ignore button that stores
			// this version so that later non-forced checks skip it.
			if (isForced && status == 0) {
				message = BaseApplication.getInstance().getResources().getString(R.string.dialog_the_latest_version_message);
				updateBuilder.setMessage(message);
				updateBuilder.setPositiveButton(R.string.dialog_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						});
			}else {
				message = BaseApplication.getInstance().getResources().getString(R.string.dialog_the_newer_version_message);
				updateBuilder.setMessage(message);
				if (status == 1) {
					updateBuilder.setTitle(R.string.dialog_tips).setNegativeButton(R.string.dialog_ignore,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,int which) {
									dialog.dismiss();
									//记录忽略版本
									BaseApplication.getInstance().getSharedPreferences().edit().putInt("application_visioncode_ignore",version).commit();
								}
							});
				}
				updateBuilder.setPositiveButton(R.string.dialog_confirm,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								// 下载新版本
								downloadManager = DownloadService.getDownloadManager(BaseApplication.getInstance());
								// No new download starts while any entry in the manager is
								// loading, and the new one writes to target and reports through a
								// fresh callback from getRequestCallBack.
								if (!isAlreadyDownloading(downloadManager)){
									if (mRequestCallBack == null) {
										mRequestCallBack = getRequestCallBack();
									}
									try {
										downloadManager.addNewDownload(url, "KMsg.apk",target, false, false, getRequestCallBack());
									} catch (DbException e) {
										LogUtils.e(e.getMessage(), e);
									}
								}
							}
						});
			}
			updateBuilder.create();
		}
	}
	
	/**
	 * 安装包与当前应用的包名和签名是否一致
	 */
	private static boolean isSignedAsInstalledApp(String apkPath) {
		// Reads the archive's signatures without installing it, then compares them with those of
		// the installed package.
		try {
			PackageManager pm = BaseApplication.getInstance().getPackageManager();
			String packageName = BaseApplication.getInstance().getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			// An unreadable archive, an archive with no signatures, or one whose package name
			// differs is rejected before any comparison.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !packageName.equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the arrays element by element in order, so both must list the
			// same signatures in the same order.
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e(e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * 是否已经下载
	 * @param downloadManager
	 * @return 正在下载true,反之false
	 */
	public boolean isAlreadyDownloading(DownloadManager downloadManager){
		// Scans the entries and returns true at the first one in the LOADING state, passing over
		// null entries and all other states.
		if (downloadManager.getDownloadInfoListCount() > 0) {
			for (int i = 0; i < downloadManager.getDownloadInfoListCount(); i++) {
				if (downloadManager.getDownloadInfo(i) != null && 
					downloadManager.getDownloadInfo(i).getState() == HttpHandler.State.LOADING){ 
					LogUtils.e("isAlreadyDownloading true");
					return true;
				}
			}
		}
		return false;
	}
	
	 /**
	  * Creates the notification objects that updateHandler and the progress updates reuse, with a
	  * pending intent that opens MainActivity. Using id 0 replaces any notification this class
	  * posted earlier.
	  */
	 public  void  showNotification()  {
		 updateNotificationManager = (NotificationManager) BaseApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		 updateNotification = new Notification();
		 updateIntent = new Intent(BaseApplication.getInstance(), MainActivity.class);
		 updatePendingIntent = PendingIntent.getActivity(BaseApplication.getInstance(),0,updateIntent, 0);
		 updateNotification.icon = R.drawable.ic_launcher;
		 updateNotification.tickerText = "开始下载";
		 updateNotification.setLatestEventInfo(BaseApplication.getInstance(), mApplicationName,"", updatePendingIntent);
		 updateNotificationManager.notify(0, updateNotification); // 把Notification传递给NotificationManager
	 }
	 
	 public  void  showNotificationProgress(long total, long current){
		 updateIntent = new Intent(BaseApplication.getInstance(), MainActivity.class);
		 updatePendingIntent = PendingIntent.getActivity(BaseApplication.getInstance(),0,updateIntent, 0);
		 // The percent is current*100/total truncated, so 300 of 1200 bytes gives 25, and the same
		 // value feeds the label and the progress bar, whose maximum is 100.
		 updateNotification.setLatestEventInfo(BaseApplication.getInstance(), mApplicationName,"正在下载   : " + (int)(current*100/total)+"%", updatePendingIntent);
		 
		 RemoteViews contentView = new RemoteViews(mPackageName,R.layout.notification_item);
		 // The custom RemoteViews layout replaces the standard content set just above as what the
		 // notification shows.
		 updateNotification.contentView = contentView;
		 contentView.setTextViewText(R.id.notificationTitle,mApplicationName + " 正在下载   ");
		 contentView.setTextViewText(R.id.notificationPercent,(int)(current*100/total)+"%");
		 contentView.setProgressBar(R.id.notificationProgress, 100,(int)(current*100/total), false);
		 updateNotificationManager.notify(0, updateNotification); 
	 }
}
