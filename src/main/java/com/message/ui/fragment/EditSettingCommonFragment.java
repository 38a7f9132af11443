/*
 * Settings screen with rows for font size, a handset toggle, chat background, clearing the cache
 * and clearing chat records. onActivityCreated finds the views, makes the fragment their click
 * listener and loads the "isHandset" flag. onStart queries the app's cache size by reflection and
 * writes it to the label when the observer reports. It also resets hasCleared, so a cache clear
 * runs at most once per start. onClick dispatches on the view id. It opens another activity, flips
 * and commits the handset flag, or shows a confirm dialog whose positive button clears the cache
 * or deletes messages and user files.
 */
package com.message.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.activity.ChatBackgroundSettingActivity;
import com.message.ui.activity.SettingDetailMoreActivity;
import com.message.ui.utils.FileUtil;
import com.message.ui.view.CustomAlertDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditSettingCommonFragment extends Fragment implements View.OnClickListener{
	private LinearLayout fontsizeLayout, handsetLayout, clearmemoryLayout, chatbackgroundLayout;
	private Button clearchatrecord;
	private ImageView handset;
	private TextView cache;
	/**
	 * Formatted size text; null until the size observer first reports, and read when the
	 * clear-cache dialog is built.
	 */
	private String cacheSize;
	
	private SharedPreferences appSharedPreferences;
	/**
	 * Created once and reused for every toggle commit.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Mirrors the stored "isHandset" flag and drives both the icon and the next toggle.
	 */
	private boolean isHandset;
	/**
	 * Set true after a confirmed cache clear and reset in onStart; while true, further confirms
	 * skip the clear.
	 */
	private boolean hasCleared = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_settingcommon_layout, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		fontsizeLayout = (LinearLayout) getView().findViewById(R.id.setting_fontsize_layout);
		handsetLayout = (LinearLayout) getView().findViewById(R.id.setting_handset_layout);
		chatbackgroundLayout = (LinearLayout) getView().findViewById(R.id.setting_chatbackground_layout);
		clearmemoryLayout = (LinearLayout) getView().findViewById(R.id.setting_clearmemory_layout);
		clearchatrecord = (Button) getView().findViewById(R.id.setting_clearchatrecord);
		handset = (ImageView) getView().findViewById(R.id.handset);
		cache = (TextView) getView().findViewById(R.id.cache);
		
		fontsizeLayout.setOnClickListener(this);
		handsetLayout.setOnClickListener(this);
		chatbackgroundLayout.setOnClickListener(this);
		clearmemoryLayout.setOnClickListener(this);
		clearchatrecord.setOnClickListener(this);
		
		appSharedPreferences = BaseApplication.getInstance().getSharedPreferences();
		editor = appSharedPreferences.edit();
		// Defaults to false, so the closed icon shows until the flag has been stored.
		isHandset = appSharedPreferences.getBoolean("isHandset", false);
		if(isHandset) {
			handset.setImageResource(R.drawable.btn_open);
		} else {
			handset.setImageResource(R.drawable.btn_close);
		}
	
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Reflection failures are only logged; the cache label then keeps whatever text it had.
		try {
			getPkgSize(getActivity(), "com.dorbelor.pm");
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}  catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Resetting here lets the cache be cleared again after the screen returns to the
		// foreground.
		hasCleared = false;
	}
	
	
	public void getPkgSize(final Context context, String pkgName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		// getPackageSizeInfo is reached by reflection. The size arrives later in the observer, on a
		// binder thread, so cacheSize and the label are set on the label's thread once it reports
		// sizes; a failed query reports none and leaves them.
		Method method = PackageManager.class.getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
		// The call is made on the PackageManager of the given context for the named package; this
		// method returns before the observer runs.
		method.invoke(context.getPackageManager(), pkgName, new IPackageStatsObserver.Stub() {
			@Override
			public void onGetStatsCompleted(final PackageStats pStats, boolean succeeded)
					throws RemoteException {
				if (pStats == null) {
					return;
				}
				cache.post(new Runnable() {
					@Override
					public void run() {
						cacheSize = Formatter.formatFileSize(context, pStats.cacheSize);
						cache.setText(cacheSize);
					}
				});
			}
		});
	}
	
	/**
	 * Total size of the data partition, computed as block count times block size; e.g. 1,000,000
	 * blocks of 4096 bytes give 4,096,000,000 bytes. The cache clear requests this amount minus
	 * one.
	 */
	private static long getEnvironmentSize() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long totalBlocks = stat.getBlockCount();
		 return totalBlocks * blockSize;
	 }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_fontsize_layout:
			Intent fontSizeIntent = new Intent(getActivity(), SettingDetailMoreActivity.class);
			fontSizeIntent.putExtra("setting_index", 7);
			startActivity(fontSizeIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		
		case R.id.setting_handset_layout:
			// Flips the icon and the field together, then commits synchronously below so the new
			// value is stored before the handler returns.
			if(isHandset) {
				handset.setImageResource(R.drawable.btn_close);
				isHandset = false;
			} else {
				handset.setImageResource(R.drawable.btn_open);
				isHandset = true;
			}
			editor.putBoolean("isHandset", isHandset).commit();
			break;
		
		case R.id.setting_chatbackground_layout:
			Intent intentChatBackground = new Intent(getActivity(), ChatBackgroundSettingActivity.class);
			startActivity(intentChatBackground);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		
		case R.id.setting_clearmemory_layout:
			
			CustomAlertDialog.Builder clearmemoryBuilder = new CustomAlertDialog.Builder(getActivity());
			// The subtitle uses cacheSize as it is at the moment of the click, not a fresh query.
			clearmemoryBuilder.setTitle(R.string.dialog_tips)
							  .setSubTitle("缓存大小:"+cacheSize)
							  .setMessage(R.string.dialog_clearmemory_message)
							  .setNegativeButton(R.string.dialog_cancel, new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							 .setPositiveButton(R.string.dialog_confirm, new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Guards against running the clear twice before the next
									// onStart.
									if(!hasCleared) {
										try {
											PackageManager pm = getActivity().getPackageManager();
											// Reached by reflection; any failure is logged and the
											// code still goes on to show "0B". The observer
											// ignores its result.
											Method method = pm.getClass().getMethod("freeStorageAndNotify", long.class, IPackageDataObserver.class);
											method.invoke(pm, getEnvironmentSize()-1, new IPackageDataObserver.Stub(){
												@Override
												public void onRemoveCompleted(String packageName, boolean succeeded)
														throws RemoteException {
																												
												}	
											});
										} catch (Exception e) {
											e.printStackTrace();
										}
										// The label is set to "0B" without re-querying; the real
										// size is fetched again on the next onStart.
										cache.setText("0B");
										cacheSize ="0B";
										hasCleared = true;
									}
								}
							});
			clearmemoryBuilder.create();
			break;
			
		case R.id.setting_clearchatrecord:
			CustomAlertDialog.Builder clearchatrecordBuilder = new CustomAlertDialog.Builder(getActivity());
			clearchatrecordBuilder.setTitle(R.string.dialog_tips)
			  .setMessage(R.string.dialog_clearchatrecord_message)
			  .setNegativeButton(R.string.dialog_cancel, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
				}
			}).setPositiveButton(R.string.dialog_confirm, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// On confirm, the stored last messages and all messages for the user kid are
					// deleted, then user files, then the image loader's disk cache. All of this
					// runs in the dialog's click callback.
					BaseApplication.getInstance().getChatMessageStorage().deleteAllLastMessage(BaseApplication.getInstance().getUserKid());
					BaseApplication.getInstance().getChatMessageStorage().deleteAllMessage(BaseApplication.getInstance().getUserKid());
					FileUtil.DeleteAllUserFile();
					ImageLoader.getInstance().clearDiskCache();
				}
			});
			clearchatrecordBuilder.create();
			
			break;
			
		default:
			break;
		}
		
	}
}
