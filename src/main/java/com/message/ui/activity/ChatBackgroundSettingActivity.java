/*
 * Sets a chat background for one contact or group, or for all chats when neither is given. The
 * image comes from a wallpaper list, the gallery or the camera. Wallpaper choice is handed to
 * SettingDetailMoreActivity. Gallery and camera results come back through onActivityResult, which
 * compresses the image into a new file named by FileUtil and stores that path in shared
 * preferences. The key is built by BaseApplication from the user id and, for a single chat, the
 * contact kid and group id. Leaving by the top-bar button or by Back also calls pushOutActivity.
 */
package com.message.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.utils.FileUtil;
import com.message.ui.utils.ImageUtils;
import com.dorbelor.pm.R;

import java.io.File;

public class ChatBackgroundSettingActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView topbar_title;
	private Button leftButton;
	private SharedPreferences sharedPreferences;
	/**
	 * From the kid extra; when it is null or empty and contactGroupId is 0, the public background
	 * for all chats is set.
	 */
	private String contactKid;
	/**
	 * From the extras, 0 when absent; see contactKid for how the two pick the target.
	 */
	private int contactGroupId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatbackground_setting);
		sharedPreferences = BaseApplication.getInstance().getSharedPreferences();
		Bundle extra = getIntent().getExtras();
		if (extra != null)
		{
			contactGroupId = extra.getInt("contactGroupId", 0);
			contactKid = extra.getString("kid");
		}
		
		topbar_title = (TextView)findViewById(com.ericssonlabs.R.id.topbar_title);
		leftButton = (Button)findViewById(R.id.leftButton);
		
		topbar_title.setText(R.string.setting_chatbackground);
		
		LinearLayout chooseWallpaperLayout = (LinearLayout) findViewById(R.id.setting_chat_background_choose_wallpaper_layout);
		LinearLayout choosePhotoLayout = (LinearLayout) findViewById(R.id.setting_chat_background_choose_photo_layout);
		LinearLayout takePhotoLayout = (LinearLayout) findViewById(R.id.setting_chat_background_take_photo_layout);
		
		leftButton.setOnClickListener(this);
		chooseWallpaperLayout.setOnClickListener(this);
		choosePhotoLayout.setOnClickListener(this);
		takePhotoLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setting_chat_background_choose_wallpaper_layout:
			Intent chatbackgroundIntent = new Intent(this,
					SettingDetailMoreActivity.class);
			chatbackgroundIntent.putExtra("setting_index", 10);
			// Contact and group are passed on so the wallpaper is saved for the same target as
			// here.
			chatbackgroundIntent.putExtra("contactGroupId", contactGroupId);
			chatbackgroundIntent.putExtra("kid", contactKid);
			this.startActivity(chatbackgroundIntent);
			BaseApplication.getInstance().pushInActivity(ChatBackgroundSettingActivity.this);
			break;
		case R.id.setting_chat_background_choose_photo_layout:
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			// Request code 6 marks a gallery pick for onActivityResult.
			startActivityForResult(intent, 6);
			break;
		case R.id.setting_chat_background_take_photo_layout:
			// 用于保存调用相机拍照后所生成的文件  
			String path = Environment.getExternalStorageDirectory() + "/KMsg/temp/";
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
			Intent iimage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			iimage.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path,"image.jpg")));  
			// Request code 5 marks a camera capture.
			startActivityForResult(iimage, 5);
			break;
		case R.id.leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(ChatBackgroundSettingActivity.this);
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks and captures change nothing.
		if (resultCode != RESULT_OK)
		{
			return;
		}
		switch (requestCode) {
		case 5:
			// 压缩拍摄的照片并保存为聊天背景
			String imagePath_camera = FileUtil.GetImagePath()+"/"+FileUtil.GetImageName();
			ImageUtils imageUtils_camera = new ImageUtils();
			File file2 = new File(Environment.getExternalStorageDirectory() + "/KMsg/temp/"+"image.jpg");
			// Compresses the temp photo, passing its current byte length, into the new file at
			// imagePath_camera.
			imageUtils_camera.getCompressionImage(file2.length(), file2.getPath(), imagePath_camera);
			// Public case: per-chat backgrounds and the is-public entry are removed before the new
			// public path is saved. Otherwise the chat is flagged as having its own background and
			// its path is saved.
			if (TextUtils.isEmpty(contactKid) && contactGroupId == 0) {
				BaseApplication.getInstance().removeAllChatBackground();
				sharedPreferences.edit().remove(BaseApplication.getInstance().getChatBackgroundIsPublic(BaseApplication.getUserId_2())).commit();
				sharedPreferences.edit().putString(BaseApplication.getInstance().getPublicChatBackground(BaseApplication.getUserId_2()), imagePath_camera).commit();
			}else{
				BaseApplication.getInstance().putChatBackgroundIsNotPublic(BaseApplication.getUserId_2(), contactKid, contactGroupId);
				sharedPreferences.edit().putString(BaseApplication.getInstance().getChatBackground(BaseApplication.getUserId_2(), contactKid, contactGroupId), imagePath_camera).commit();
			}
			break;
		case 6:
			try {
				getContentResolver();
				Uri originalUri = data.getData(); // 获得图片的uri
				// Tries the URI's path as a file path first; when no such file exists, the
				// MediaStore query below looks up the real path.
				String path = originalUri.getEncodedPath();  
	            File fileUrl = new File(path);  
	            if (!fileUrl.exists()) {//如果直接读取不到，通过媒体库查询路径
	                /**  
	                 * 当选择的图片不为空的话，在获取到图片的途径  
	                 */  
	                String[] proj = { MediaStore.Images.Media.DATA };  
	                // Reads the DATA column, which holds the picked image's file path.
	                Cursor actualimagecursor = managedQuery(originalUri, proj, null, null,null);  
	                int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
	                actualimagecursor.moveToFirst();  
	                String img_path = actualimagecursor.getString(actual_image_column_index);  
	                fileUrl = new File(img_path);  
	                if (!fileUrl.exists()) {//如果还读取不到，返回
	                	// No readable file was found, so nothing is stored.
	                	break;
	                }else{//读取到了数据
	                	String imagePath = FileUtil.GetImagePath()+"/"+FileUtil.GetImageName();
						ImageUtils imageUtils = new ImageUtils();
						imageUtils.getCompressionImage(fileUrl.length(), img_path, imagePath);
						// Unlike the camera case, this public branch leaves existing per-chat
						// backgrounds in place.
						if (TextUtils.isEmpty(contactKid) && contactGroupId == 0) {
							sharedPreferences.edit().putString(BaseApplication.getInstance().getPublicChatBackground(BaseApplication.getUserId_2()), imagePath).commit();
						}else{
							BaseApplication.getInstance().putChatBackgroundIsNotPublic(BaseApplication.getUserId_2(), contactKid, contactGroupId);
							sharedPreferences.edit().putString(BaseApplication.getInstance().getChatBackground(BaseApplication.getUserId_2(), contactKid, contactGroupId), imagePath).commit();
						}
						break;
	                }
	            }else{//读取到了数据
	            	String imagePath = FileUtil.GetImagePath()+"/"+FileUtil.GetImageName();
					ImageUtils imageUtils = new ImageUtils();
					imageUtils.getCompressionImage(fileUrl.length(), path, imagePath);
					if (TextUtils.isEmpty(contactKid) && contactGroupId == 0) {
						sharedPreferences.edit().putString(BaseApplication.getInstance().getPublicChatBackground(BaseApplication.getUserId_2()), imagePath).commit();
					}else{
						BaseApplication.getInstance().putChatBackgroundIsNotPublic(BaseApplication.getUserId_2(), contactKid, contactGroupId);
						sharedPreferences.edit().putString(BaseApplication.getInstance().getChatBackground(BaseApplication.getUserId_2(), contactKid, contactGroupId), imagePath).commit();
					}
	            }
			} catch (Exception e) {
				// Any exception here, for example from a null data intent or cursor, is logged and
				// ignored.
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Handles only the first Back press (repeats are ignored) and finishes like the top-bar
		// button. Other keys return false without calling super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
			BaseApplication.getInstance().pushOutActivity(ChatBackgroundSettingActivity.this);
			return true;
		}
		return false;
	}

}
