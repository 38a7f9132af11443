/*
 * Shows the signed-in user's avatar, nickname and number, reading them from the application object
 * on every resume, and lets the user replace the avatar. Tapping the avatar row opens a dialog
 * that starts either the camera (request 5) or the gallery picker (request 6). Both results go to
 * ImageUtils.startPhotoZoom, which crops to 80 by 80 and writes to the path held in fileFullName.
 * The crop result is compressed when that makes it smaller, size-checked and uploaded through
 * RequestHelper.updateIcon. On a success status the new icon is stored in the cached user info and
 * in matching GroupUser rows, then loaded into the header view. The nickname and code rows open
 * UserInfoDetailsActivity with indices 1 and 3.
 */
package com.message.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.models.GroupUser;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.FileUtil;
import com.message.ui.utils.ImageUtils;
import com.message.ui.utils.NetworkUtils;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

import java.io.File;
import java.util.List;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
	private Button leftButton;
	private TextView topbar_title;
	private RelativeLayout userinfoHeadLayout;
	private LinearLayout userinfoNickNameLayout;
	private RelativeLayout userinfoCodeLayout;
	
	private ImageView headIcon;
	private TextView nickName;
	private TextView number;

	/**
	 * Refreshed in each onResume. The upload callback writes the new icon into this same object.
	 */
	private UserInfo mUserInfo;
	private File captureFile;
	/**
	 * Path of the crop output. It is set in the camera and gallery cases and read back when the
	 * crop result arrives.
	 */
	private String fileFullName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity may be recreated while the camera or crop screen is in front. Restoring the
		// path here lets the crop case still find its output.
		if (savedInstanceState != null) {
			fileFullName = savedInstanceState.getString("fileFullName");
		}
		setContentView(R.layout.activity_user_info_layout);
		leftButton = (Button)findViewById(R.id.leftButton);
		topbar_title = (TextView)findViewById(com.ericssonlabs.R.id.topbar_title);
		topbar_title.setText(R.string.userinfo);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UserInfoActivity.this.finish();
				BaseApplication.getInstance().pushOutActivity(UserInfoActivity.this);
			}
		});
		userinfoHeadLayout = (RelativeLayout)findViewById(R.id.userinfo_head_layout);
		userinfoNickNameLayout = (LinearLayout)findViewById(R.id.userinfo_nickname_layout);
		userinfoCodeLayout = (RelativeLayout)findViewById(R.id.userinfo_code_layout);
		
		headIcon = (ImageView)findViewById(R.id.userinfo_headIcon);
		nickName = (TextView)findViewById(R.id.userinfo_nickname);
		number = (TextView)findViewById(R.id.userinfo_number);
		
		userinfoHeadLayout.setOnClickListener(this);
		userinfoNickNameLayout.setOnClickListener(this);
		userinfoCodeLayout.setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("fileFullName", fileFullName);
	}
	
	 @Override
	protected void onResume() {
		super.onResume();
		 // Reading here rather than in onCreate means a name changed in UserInfoDetailsActivity
		 // shows up on return. With no cached user info, the views keep their layout defaults.
		 mUserInfo = BaseApplication.getInstance().getUserInfo();
		 if(mUserInfo!=null){
			 nickName.setText(mUserInfo.getNickName()); 
			 number.setText(mUserInfo.getStid());  
			 String imgURL = mUserInfo.getIcon();
			// An icon value that does not start with http is treated as relative and prefixed with
			// the API base address.
			if (!TextUtil.StartWithHttp(imgURL)) {
				imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
			}
			ImageLoader.getInstance().displayImage(imgURL, headIcon,
					BaseApplication.getInstance().getDisplayImageOptions());
		 }
		 
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {						//通过判断v的id用switch语句实现对各个控件分别进行单独的设置
		case R.id.userinfo_head_layout:
			showDialog();
			break;
		case R.id.userinfo_nickname_layout:
			Intent userinfoNameIntent = new Intent(UserInfoActivity.this,UserInfoDetailsActivity.class);
			userinfoNameIntent.putExtra("userinfo_index", 1);
			startActivity(userinfoNameIntent);
			BaseApplication.getInstance().pushInActivity(UserInfoActivity.this);
			break;
		case R.id.userinfo_code_layout:
			Intent userinfoCodeIntent = new Intent(UserInfoActivity.this,UserInfoDetailsActivity.class);
			// Only this row's intent carries FLAG_ACTIVITY_NEW_TASK; the nickname row starts the
			// same screen normally.
			userinfoCodeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			userinfoCodeIntent.putExtra("userinfo_index", 3);
			startActivity(userinfoCodeIntent);
			BaseApplication.getInstance().pushInActivity(UserInfoActivity.this);
			break;
		default:
			break;
		}
	}
	private void showDialog() {
		// show() comes before setContentView because AlertDialog builds its own content when first
		// shown. Setting the window content afterwards replaces that content with the custom
		// layout.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_edit_user_info_head);

        LinearLayout editTakePhoto = (LinearLayout) window.findViewById(R.id.edit_take_photo);

        editTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The camera writes to the fixed file KMsg/cache/image.jpg on external storage.
            	// Case 5 of onActivityResult rebuilds the same path to read it, so the two strings
            	// must match. The folder is created first so the camera has somewhere to write.
            	String sdcard = Environment.getExternalStorageDirectory() + "/KMsg/cache/";
            	File folder = new File(sdcard);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");    
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(sdcard,"image.jpg"))); 
				startActivityForResult(intent, 5);
				dialog.cancel();
            }
        });
        
        LinearLayout editChoosePhoto = (LinearLayout) window.findViewById(R.id.edit_choose_photo);
        editChoosePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intent = new Intent(Intent.ACTION_PICK, null);
    			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
    			// Request code 6 routes the picked image's content URI to the gallery case of
    			// onActivityResult.
    			startActivityForResult(intent, 6);
    			dialog.cancel();
            }
        });

        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
	}

	
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) {   	
        	// Same handling as the top bar button. Only the first back press is consumed; other
        	// keys return false.
        	UserInfoActivity.this.finish();
			BaseApplication.getInstance().pushOutActivity(UserInfoActivity.this);
            return true;  
        }  
        else {  
            return false;  
        }    
    }  
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// A cancelled capture, pick or crop ends here. Nothing is uploaded, and fileFullName keeps
		// its previous value.
		if (resultCode != RESULT_OK) {													//此处的 RESULT_OK 是系统自定义得一个常量
			return;
		}
		switch (requestCode) {
		case 5:
			String fileImg = Environment.getExternalStorageDirectory()+"/KMsg/cache/" ;
			File file = new File(fileImg,"image.jpg");
			// Each crop gets a new target name from FileUtil, separate from the camera file. 80,
			// 80 are passed as the crop size.
			fileFullName = FileUtil.GetImagePath()+"/"+FileUtil.GetImageName();
			File files = new File(fileFullName);
			ImageUtils.startPhotoZoom(Uri.fromFile(file),Uri.fromFile(files),UserInfoActivity.this, 80, 80);
			break;
		case 6:
			// data is read without a null check, so a gallery result must carry the picked URI.
			// The URI's own path is tried as a file first. If that file does not exist, the media
			// store is queried for the DATA column of the first row to get the real path.
			Uri uri = data.getData();
	        String path = uri.getPath();
	        File f = new File(path);

	        if (f.exists()){
	        }else {
	            String[] proj = {MediaStore.Images.Media.DATA};
	            Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
	            int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            actualimagecursor.moveToFirst();
	            path = actualimagecursor.getString(actual_image_column_index);
	            f = new File(path);
	            // If neither path names an existing file, no crop starts and nothing more happens.
	            if (!f.exists()){
	                break;
	            }
	        }

	        fileFullName = FileUtil.GetImagePath()+"/"+FileUtil.GetImageName();
	        ImageUtils.startPhotoZoom(Uri.fromFile(f), Uri.fromFile(new File(fileFullName)),UserInfoActivity.this, 80, 80);
	        break;
			
	      //取得裁剪后的图片  
		case ImageUtils.REQUEST_CROP:  
			// fileFullName must already have been set by case 5 or 6, and is kept across
			// recreation, because it names the crop output.
			if(data != null){
				// No crop output file means there is nothing to upload.
				File imgFile = new File(fileFullName);  
				if(!imgFile.exists()){
					break;
				}  
				// The cropped file is compressed into a second new file, and the smaller of the
				// two is kept. For example, a 300 KB crop compressed to 120 KB sends the 120 KB
				// file, while a copy that comes out larger is ignored. A null return from
				// getCompressionImage skips the comparison.
				String fileFullName2 = FileUtil.GetImagePath()+"/"+FileUtil.GetImageName();
			      ImageUtils imageUtils = new ImageUtils();
			      if(imageUtils.getCompressionImage(imgFile.length(), fileFullName, fileFullName2) != null){
			    	  File file1 = new File(fileFullName2);
			    	  if(file1.length() < imgFile.length()){
			    		  imgFile = file1;
			    	  }
			      }
			      
			      // 4 * 1024 * 1024 is 4,194,304 bytes. A file of that size or more is refused
			      // with a toast and not uploaded.
			      if(imgFile.length() >= 4 * 1024 * 1024){
			    	  Toast.makeText(this, "拍照图片过大", Toast.LENGTH_LONG).show();
			    	  break;
			      }
			      // Without a network connection only a toast is shown, and the cropped files stay
			      // on disk.
			      if(NetworkUtils.isNetworkConnected(getApplicationContext())) {	
			    	  // The callback runs onStart, then onLoading progress, then onSuccess or
			    	  // onFailure. The loading dialog opened in onStart is closed in both of the
			    	  // last two.
			    	  RequestHelper.getInstance().updateIcon(BaseApplication.getUserId_2(),
			    			  BaseApplication.getInstance().getSessionKey(),
			    			  imgFile, new RequestCallBack<String>() {

				            @Override
				            public void onStart() {
				                LogUtils.e("onStart");
				                LoadDialog.showDialg(UserInfoActivity.this,"正在上传头像...");
				            }

				            @Override
				            public void onLoading(long total, long current, boolean isUploading) {
				                if (isUploading) {
				                	 LogUtils.e("upload: " + current + "/" + total);
				                } else {
				                	 LogUtils.e("reply: " + current + "/" + total);
				                }
				            }

				            @Override
				            public void onSuccess(ResponseInfo<String> response) {
				            	LoadDialog.dismissDialog();
				                 LogUtils.e("reply: " + response.result);
				                 if(response != null && response.result != null){
				                	 final JSONObject jsonObject = (JSONObject) JSON.parse(response.result);
				                	 // Only a status of "0", compared ignoring case, is acted on.
				                	 // Any other status, or no cached user info, leaves the screen
				                	 // unchanged once the dialog closes.
				                	 if((jsonObject.getString("status")).equalsIgnoreCase("0")){
				                		 if(mUserInfo != null){
				                			 String icon = jsonObject.getString("icon");
				                			 // The cached user info is updated first so the next
				                			 // onResume also shows the new icon.
				                			 mUserInfo.setIcon(icon);
				                			 BaseApplication.getInstance().setUserInfo(mUserInfo);
				                			 try {
												// Every GroupUser row whose id equals the user's id
												// gets the new icon, so member data read from the
												// database matches. A DbException is only printed,
												// and the on-screen update still runs.
												List<GroupUser> mGroupUser = BaseApplication.getDataBaseUtils().findAll(Selector
														   .from(GroupUser.class)
														   .where("id", "=", mUserInfo.getId()));
												if(mGroupUser!=null){
													for (int i = 0; i < mGroupUser.size(); i++) {
														mGroupUser.get(i).setIcon(icon);
														 BaseApplication.getDataBaseUtils().saveOrUpdate(mGroupUser.get(i));
													}
												}
											} catch (DbException e) {
												e.printStackTrace();
											}
				                			 
				                			 // The new icon follows the same http prefix rule as
				                			 // in onResume before it is loaded.
				                			 String imgURL = icon;
											if (!TextUtil.StartWithHttp(imgURL)) {
												imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
											}
											ImageLoader.getInstance().displayImage(imgURL, headIcon,
													BaseApplication.getInstance().getDisplayImageOptions(), new SimpleImageLoadingListener(){
												 @Override
												        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
												            super.onLoadingComplete(imageUri, view, loadedImage);
												            // The server's message appears only after the new
												            // avatar has loaded. A failed load shows a separate
												            // error instead.
												            String msg = jsonObject.getString("message");
												            Toast.makeText(UserInfoActivity.this, msg, Toast.LENGTH_SHORT).show();
												        }

												        @Override
												        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
												            super.onLoadingFailed(imageUri, view, failReason);
												            Toast.makeText(UserInfoActivity.this, "加载头像失败！！！", Toast.LENGTH_SHORT).show();
												        }
											});

				                		 }
				                	}
				                 }
				            }

				            @Override
				            public void onFailure(HttpException error, String msg) {
				            	// A request failure closes the dialog and asks the user to try
				            	// again. The cached info is left untouched.
				            	LoadDialog.dismissDialog();
				                 LogUtils.e(msg);
				                 Toast.makeText(UserInfoActivity.this, "更新头像失败,请重新操作...", Toast.LENGTH_SHORT).show();
				            }
				        });
			      }else{
			    	  Toast.makeText(this, "网络连接中断", Toast.LENGTH_LONG).show();
			      }
			}
	        break;
		default:
			  break;
		}
	}
}
