/*
 * Shows the signed-in volunteer's profile tab: name, points, service hours, star rating, barcode,
 * head icon and a custom background image, and opens the credits, coupon and settings screens.
 * Display values come from GlobalValue.sRegistVtinfo and shared preferences when the view is
 * created, then loadUserInfoData refreshes the statistics from the server through setDetailData.
 * Image changes run as chains of activity results keyed by request code. Code 1 picks a gallery
 * image for the background. Codes 5 (camera) and 6 (gallery) feed startPhotoZoom, whose crop
 * returns as code 7, and that result is compressed, uploaded, and written to preferences, the
 * local database and the head view.
 */
package com.dorbelor.pm.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.ImagePagerActivity;
import com.message.ui.activity.ImprovePersonalDataActivity;
import com.message.ui.activity.MainActivity;
import com.message.ui.models.GroupUser;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.FileUtil;
import com.message.ui.utils.ImageUtils;
import com.message.ui.utils.NetworkUtils;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.TextUtil;
import com.message.ui.view.CircleImageView;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.CreditsExchangeActivity;
import com.dorbelor.pm.activity.MyCouponActivity;
import com.dorbelor.pm.activity.SettingActivity;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.model.VolunteerDataInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.LoadDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views, so every tap is dispatched by view id in onClick.
 */
public class SettingFragment extends Fragment implements OnClickListener {

	/**
	 * Set in onAttach and used as the context for dialogs, HTTP requests, toasts and the
	 * MainActivity cast in onResume.
	 */
	private Activity mActivity;
	private ImageView mUserinfo_mycenter_edit;
	private LinearLayout mUserinfo_settings_layout,mUserinfo_exchange_layout,mUserinfo_mycoupon_layout;
	private ImageView mUserinfo_mycenter_bg;
	private CircleImageView mUserinfo_headIcon;
	private ImageView mUserinfo_barcode_image;
	private TextView mUserinfo_name_text,mUserinfo_servicetime_text,mUserinfo_score_text;
	private RatingBar mUserinfo_ratingBar;
	/**
	 * Built lazily by getDisplayImageOptions and then shared by every displayImage call in this
	 * class.
	 */
	private DisplayImageOptions options;
	/**
	 * Only read in this class; when null, the head viewer shows an empty icon path and the upload
	 * success branch skips every icon update.
	 */
	private UserInfo mUserInfo;
	private VolunteerDataInfo mDataInfo;
	/**
	 * Crop output path, set in case 5 or 6 before the crop starts and read back in case 7, so it
	 * must survive between those two results.
	 */
	private String fileFullName ;

	public SettingFragment() {
	}

	/**
	 * Returns null until onViewCreated has looked the view up.
	 */
	public CircleImageView getHeadIcon() {
		return mUserinfo_headIcon;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_tab_mycenter_layout, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The shared top bar's back button is hidden because this is a top-level tab.
		view.findViewById(R.id.leftButton).setVisibility(View.INVISIBLE);
		((TextView)view.findViewById(R.id.topbar_title)).setText(R.string.tab_mycenter);
		
		mUserinfo_mycenter_bg = (ImageView)view.findViewById(R.id.userinfo_mycenter_bg);
		mUserinfo_mycenter_edit = (ImageView)view.findViewById(R.id.userinfo_mycenter_edit);
		mUserinfo_barcode_image = (ImageView)view.findViewById(R.id.userinfo_barcode_image);
		mUserinfo_headIcon = (CircleImageView)view.findViewById(R.id.userinfo_mycenter_headIcon);
		mUserinfo_name_text = (TextView)view.findViewById(R.id.userinfo_name_text);
		mUserinfo_score_text = (TextView)view.findViewById(R.id.userinfo_score_text);
		mUserinfo_servicetime_text = (TextView)view.findViewById(R.id.userinfo_servicetime_text);
		mUserinfo_ratingBar = (RatingBar)view.findViewById(R.id.userinfo_ratingBar);
		mUserinfo_exchange_layout = (LinearLayout)view.findViewById(R.id.userinfo_exchange_layout);
		mUserinfo_mycoupon_layout = (LinearLayout)view.findViewById(R.id.userinfo_mycoupon_layout);
		mUserinfo_settings_layout = (LinearLayout)view.findViewById(R.id.userinfo_settings_layout);

		// All five listeners point to this fragment, and onClick tells them apart by view id.
		mUserinfo_mycenter_edit.setOnClickListener(this);
		mUserinfo_headIcon.setOnClickListener(this);
		mUserinfo_exchange_layout.setOnClickListener(this);
		mUserinfo_mycoupon_layout.setOnClickListener(this);
		mUserinfo_settings_layout.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Assumes GlobalValue.sRegistVtinfo is already set; unlike onResume, there is no null
		// check here.
		mUserinfo_name_text.setText(GlobalValue.sRegistVtinfo.getVname());
		// Rounds to one decimal: jf = 12.36 gives 123.6, rounded to 124, divided by 10.0f to give
		// 12.4, then the unit suffix is appended.
		mUserinfo_score_text.setText(Math.round(GlobalValue.sRegistVtinfo.jf*10)/10.0f+"分");
		String vdimencodeURL = GlobalValue.sRegistVtinfo.vdimencode;
		// A barcode value without an http prefix is treated as a file name under the fixed upload
		// base URL.
		if(!TextUtil.StartWithHttp(vdimencodeURL)){
			vdimencodeURL = new StringBuilder().append("http://uploads.example/volunteer/upload/").append(vdimencodeURL).toString();
		}
		ImageLoader.getInstance().displayImage(vdimencodeURL, mUserinfo_barcode_image, getDisplayImageOptions());
		String account = BaseApplication.getInstance().getSharedPreferences().getString("userinfo_account", "");
		// The background URL is stored per account under the key account + "_center_bg", which
		// case 1 of onActivityResult writes; if absent, it is an empty string.
		String userinfo_center_bg = BaseApplication.getInstance().getSharedPreferences().getString(new StringBuilder().append(account).append("_center_bg").toString(), "");
		ImageLoader.getInstance().loadImage(userinfo_center_bg, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
				// A failed or missing load yields a null bitmap, so the bundled default background
				// is used instead.
				if(loadedImage != null){
					mUserinfo_mycenter_bg.setBackgroundDrawable(new BitmapDrawable(loadedImage));
				}else{
					mUserinfo_mycenter_bg.setBackgroundResource(R.drawable.image_mycenter_bg);
				}
			}
		});
		// Fires the statistics request; its callback later fills in the rating, hours and points.
		loadUserInfoData();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so a head picture URL changed elsewhere is shown when the tab
		// returns; relative paths get the HTTP API base prepended.
		String imgURL = GlobalValue.sHeadPicUrl;
		if(imgURL!=null){
			if(!TextUtil.StartWithHttp(imgURL)){
				imgURL = new StringBuilder().append(BaseApplication.getInstance().getHttpPostAPI()).append(imgURL).toString();
			}
			ImageLoader.getInstance().displayImage(imgURL, mUserinfo_headIcon, getDisplayImageOptions());
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		((MainActivity)mActivity).showNetWorkConnectError(getView());
		if(mUserinfo_name_text!=null&&GlobalValue.sRegistVtinfo!=null){
			mUserinfo_name_text.setText(GlobalValue.sRegistVtinfo.getVname());
		}
		if(mUserinfo_score_text!=null&&GlobalValue.sRegistVtinfo!=null){
			mUserinfo_score_text.setText(Math.round(GlobalValue.sRegistVtinfo.jf*10)/10.0f+"分");
		}
		LogUtils.e("积分 ： "+GlobalValue.sRegistVtinfo.jf);
	}
	/**
	 * Options are built once with memory and disk caching, and EXIF orientation is applied so
	 * rotated photos display upright.
	 */
	public DisplayImageOptions getDisplayImageOptions(){
		if(options==null){
			options = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();
		}
		return options;
	}

	@Override
	public void onClick(View v) {
		// Request codes used in this class: 1 is the background pick, 5 is the camera, 6 is the
		// gallery head pick, and 7 is the crop result.
		switch (v.getId()) {
		case R.id.userinfo_mycenter_edit:
			Intent intent = new Intent(Intent.ACTION_PICK,null);  
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
			// Started through the fragment, so the result returns to case 1 of this fragment's
			// onActivityResult.
			startActivityForResult(intent, 1);
			break;
		case R.id.userinfo_mycenter_headIcon:
			Intent improveIntent = new Intent(getActivity(), ImprovePersonalDataActivity.class);
			// Started through the host activity, so the result goes to the activity's
			// onActivityResult, not to case 1 here.
			getActivity().startActivityForResult(improveIntent,1);
			BaseApplication.getInstance().pushOutActivity(getActivity());
			break;
		case R.id.userinfo_exchange_layout:
			Intent exchangeIntent = new Intent(mActivity,CreditsExchangeActivity.class);
			mActivity.startActivity(exchangeIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		case R.id.userinfo_mycoupon_layout:
			Intent myScore = new Intent(mActivity,MyCouponActivity.class);
			mActivity.startActivity(myScore);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		case R.id.userinfo_settings_layout:
			Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
			startActivity(settingIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stars are applied only in the range 0 to 5, and any other value leaves the bar unchanged.
	 * Points are also written back to the global info, so onResume shows the refreshed value.
	 */
	private void setDetailData(VolunteerDataInfo info){
		if(info.vstars>=0&&info.vstars<6){
			mUserinfo_ratingBar.setRating(info.vstars);
		}
		// Same one-decimal rounding as the points: shours = 7.25 gives 72.5, which rounds to 73,
		// then 7.3 plus the hour suffix.
		mUserinfo_servicetime_text.setText(Math.round(info.shours*10)/10.0f+"小时");
		mUserinfo_score_text.setText(Math.round(info.jf*10)/10.0f+"分");
		GlobalValue.sRegistVtinfo.jf = info.jf;
	}
	

	public void loadUserInfoData(){
		HttpAdapter httpAdapter = new HttpAdapter(mActivity, new IConnectListener() {
			@Override
			public void onStart(THttpRequest arg0) {
			}
			@Override
			public void onFinish(THttpRequest arg0, IResponse arg1) {
				// Only response type 2 is cast to a JSONObject; a null response, other types and
				// exceptions leave the screen unchanged.
				if(arg1!=null&&arg1.getResponseType()==2){
					JSONObject json = (JSONObject) arg1.getResponse();
					mDataInfo = HttpDataPaser.paserVolunteerDataInfo(json);
					if(mDataInfo!=null){
						setDetailData(mDataInfo);
					}
				}
			}
			@Override
			public void onException(THttpRequest arg0, int arg1) {
			}
		});
		// Requests statistics for the volunteer number held in the global registration info.
		httpAdapter.reqVtStatisticsInfo(GlobalValue.sRegistVtinfo.vnum);
	}
	
	private void showHeadDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		// The dialog is shown before setContentView because AlertDialog builds its own content
		// when shown, which would otherwise replace the custom layout.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_view_user_info_head);
		LinearLayout changeUserhead = (LinearLayout) window.findViewById(R.id.change_userhead);
		changeUserhead.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				// Changing the head opens the second dialog, which offers camera or gallery.
				showDialog();
			}
		});
		LinearLayout viewUserhead = (LinearLayout) window.findViewById(R.id.view_userhead);
		viewUserhead.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
				Intent imageIntent = new Intent(mActivity,ImagePagerActivity.class);
				Bundle imageBundle = new Bundle();
				// The image pager gets a one-item list holding the full icon URL, with relative
				// icon paths prefixed by the HTTP API base.
				ArrayList list = new ArrayList();
				
				String icon = "";
				if(mUserInfo!=null){
					icon = mUserInfo.getIcon();
				}
				if(!TextUtil.StartWithHttp(icon)){
					// 插入数据
					list.add(new StringBuilder().append(BaseApplication.getInstance().getHttpPostAPI()).append(icon).toString());
				}else{
					// 插入数据
					list.add(icon);
				}
				
				// Passed under the key the pager reads, "friendinfo_listImage".
				imageBundle.putParcelableArrayList("friendinfo_listImage", list);
				imageIntent.putExtras(imageBundle);
				startActivity(imageIntent);
				BaseApplication.getInstance().pushInActivity(mActivity);
			}
		});
		LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
	private void showDialog(){
		final AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_edit_user_info_head);
		LinearLayout editTakePhoto = (LinearLayout)window.findViewById(R.id.edit_take_photo);
		editTakePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fixed cache file, image.jpg, receives the camera output, so each capture
				// overwrites the previous one; case 5 rebuilds the same path to find it.
				String path = Environment.getExternalStorageDirectory()+ "/KMsg/cache/";
				File file = new File(path);
				if (!file.exists()) {
					file.mkdirs();
				}
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(path, "image.jpg")));
				// Request code 5 leads to the crop step in onActivityResult.
				startActivityForResult(intent, 5);
				dialog.cancel();
			}
		});
		LinearLayout editChoosePhoto = (LinearLayout)window.findViewById(R.id.edit_choose_photo);
		editChoosePhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK,null);  
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
				// Request code 6 resolves the picked file and then crops it.
				startActivityForResult(intent, 6);
				dialog.cancel();
			}
		});
		LinearLayout cancel = (LinearLayout)window.findViewById(R.id.edit_cancel_btn);//取消按钮
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored for every request code.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case 1:
				// The URI path is tried first as a plain file path, which works for file URIs. If
				// no such file exists, the MediaStore DATA column is queried to resolve a content
				// URI, and the case stops if that file is also missing.
				Uri originalPhotoUri = data.getData();
				String photoPath = originalPhotoUri.getEncodedPath();
				File originalPhotoFile = new File(photoPath);
				
				if(!originalPhotoFile.exists()){
					String[] proj = { MediaStore.Images.Media.DATA };  
					Cursor actualimagecursor = mActivity.managedQuery(originalPhotoUri,proj,null,null,null);   
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
					actualimagecursor.moveToFirst();      
					photoPath = actualimagecursor.getString(actual_image_column_index);
					originalPhotoFile = new File(photoPath);
					if(!originalPhotoFile.exists()){
						break;
					}
				}
				// A compressed copy is written to a new file, but the background below loads the
				// original photoPath.
				String filePathString = new StringBuilder().append(FileUtil.GetImagePath()).append("/").append(FileUtil.GetImageName()).toString();
				ImageUtils mImageUtils = new ImageUtils();
				mImageUtils.getCompressionImage(originalPhotoFile.length(), photoPath,filePathString);
				// The file URL is saved per account, so onActivityCreated restores this background
				// on the next visit.
				String myCenterBgUrl = new StringBuilder().append("file://").append(photoPath).toString();
				ImageLoader.getInstance().loadImage(myCenterBgUrl, new SimpleImageLoadingListener(){
					@SuppressLint("NewApi")
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
						String account = BaseApplication.getInstance().getSharedPreferences().getString("userinfo_account", "");
						if(!TextUtils.isEmpty(account)){
							if(!TextUtils.isEmpty(myCenterBgUrl)){
								// The preference is written only when an account name is stored;
								// the background view is updated either way.
								BaseApplication.getInstance().getSharedPreferences().edit().putString(new StringBuilder().append(account).append("_center_bg").toString(), myCenterBgUrl).commit();
							}
						}
						mUserinfo_mycenter_bg.setBackgroundDrawable(new BitmapDrawable(loadedImage));
					}
				});
				break;
			case 5:
				String path = Environment.getExternalStorageDirectory()+ "/KMsg/cache/";
				// A fresh target file receives the 320 by 320 crop of the camera image.
				fileFullName = new StringBuilder().append(FileUtil.GetImagePath()).append("/").append(FileUtil.GetImageName()).toString();
				startPhotoZoom(Uri.fromFile(new File(path, "image.jpg")),Uri.fromFile(new File(fileFullName)), 320, 320);
				break;
			case 6:
				Uri originalUri = data.getData();
				String path1 = originalUri.getEncodedPath();
				File originalFile = new File(path1);
				if(!originalFile.exists()){
					String[] proj = { MediaStore.Images.Media.DATA };  
					Cursor actualimagecursor = mActivity.managedQuery(originalUri,proj,null,null,null);   
					int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
					actualimagecursor.moveToFirst();      
					path1 = actualimagecursor.getString(actual_image_column_index);
					originalFile = new File(path1);
					if(!originalFile.exists()){
						break;
					}
				}
				// The gallery file is resolved the same way as in case 1, then cropped into a
				// fresh target file.
				fileFullName = new StringBuilder().append(FileUtil.GetImagePath()).append("/").append(FileUtil.GetImageName()).toString();
				startPhotoZoom(Uri.fromFile(originalFile),Uri.fromFile(new File(fileFullName)), 320, 320);
				break;
			case 7:
				if(data!=null){
					// The cropped image is read from fileFullName, where the crop intent wrote it,
					// not from the returned intent.
					File file = new File(fileFullName);
					if(file.exists()){
						String newFilePath = new StringBuilder().append(FileUtil.GetImagePath()).append("/").append(FileUtil.GetImageName()).toString();
						ImageUtils imageUtils = new ImageUtils();
						// The compressed copy replaces the crop only when compression succeeded
						// and the new file is smaller.
						if(imageUtils.getCompressionImage(file.length(), fileFullName, newFilePath)!=null){
							File newfile = new File(newFilePath);
							if(newfile.length()<file.length()){
								file = newfile;
							}
						}
						// 4<<20 is 4,194,304 bytes (4 MiB); files of that size or larger are not
						// uploaded and a toast is shown.
						if(file.length()<4<<20){
							if(NetworkUtils.isNetworkConnected(mActivity)){
								// The upload sends the user id and session key with the file; the
								// load dialog opens in onStart and closes in both onFailure and
								// onSuccess.
								RequestHelper.getInstance().updateIcon(BaseApplication.getInstance().getUserId_2(), BaseApplication.getInstance().getSessionKey(), file, new RequestCallBack<String>() {
									@Override
									public void onStart() {
										LogUtils.e("onStart");
										LoadDialog.showDialg(mActivity,"正在上传头像...");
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
									public void onFailure(HttpException error, String msg) {
										LoadDialog.dismissDialog();
										LogUtils.e(msg);
										ToastHelper.makeText(mActivity,"更新头像失败,请重新操作...",Toast.LENGTH_SHORT).show();
									}
									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										LoadDialog.dismissDialog();
										LogUtils.e("reply: " + responseInfo.result);
										if(responseInfo!=null){
											if(responseInfo.result!=null){
												try {
													JSONObject jsonObject = new JSONObject(responseInfo.result);
													// Only status "0" counts as success; any other
													// status leaves every stored icon unchanged.
													if (jsonObject.getString("status").equalsIgnoreCase("0")) {
														if(mUserInfo!=null){
															String icon = jsonObject.getString("icon");
															mUserInfo.setIcon(icon);
															BaseApplication.getInstance().setUserInfo(mUserInfo);
															String accout = BaseApplication.getInstance().getSharedPreferences().getString("userinfo_account", "");
															if(!TextUtils.isEmpty(accout)){
																if(!TextUtils.isEmpty(mUserInfo.getIcon())){
																	// Stored per account under account + "_icon", next
																	// to the background key.
																	BaseApplication.getInstance().getSharedPreferences().edit().putString(new StringBuilder().append(accout).append("_icon").toString(), mUserInfo.getIcon()).commit();
																}
															}
														  try {
															// Every cached GroupUser row with this user's id
															// gets the new icon, so group member lists show the
															// change; database errors are only printed.
															List<GroupUser> mDBGroupUser = BaseApplication.getDataBaseUtils().findAll(Selector.from(GroupUser.class).where("id","=",mUserInfo.getId()));
															if(mDBGroupUser!=null)
															{
																for (int i=0;i<mDBGroupUser.size();i++) 
																{
																	 mDBGroupUser.get(i).setIcon(icon);
												            		 BaseApplication.getDataBaseUtils().saveOrUpdate(mDBGroupUser.get(i));
																}
															}
														} catch (DbException e) {
															e.printStackTrace();
														}
															// The server's icon value is prefixed with the HTTP
															// API base; the server's message is shown only after
															// the new head image has loaded.
															ImageLoader.getInstance().displayImage(new StringBuilder().append(BaseApplication.getInstance().getHttpPostAPI()).append(icon).toString(), mUserinfo_headIcon, getDisplayImageOptions(),new SimpleImageLoadingListener(){
																@Override
																public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
																	super.onLoadingComplete(imageUri, view, loadedImage);
																	try {
																		String message = jsonObject.getString("message");
																		ToastHelper.makeText(mActivity,message,Toast.LENGTH_SHORT).show();
																	} catch (Exception e) {
																		e.printStackTrace();
																	}
																}
																@Override
																public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
																	super.onLoadingFailed(imageUri, view, failReason);
																	ToastHelper.makeText(mActivity,"加载头像失败！！！",Toast.LENGTH_SHORT).show();
																}
															});
														}
													}
												} catch (JSONException e) {
													e.printStackTrace();
												}
											}
										}
									}
								});
							}else{
								ToastHelper.makeText(mActivity, "网络连接中断",Toast.LENGTH_LONG).show();
							}
						}else{
							ToastHelper.makeText(mActivity, "拍照图片过大",Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * 缩放图片
	 * @param uri 原图的uri
	 * @param saveUri 存储文件的uri
	 * @param outputX 输出图片的宽
	 * @param outputY 输出图片的高 
	 */
	public void startPhotoZoom(Uri uri,Uri saveUri, int outputX, int outputY) {
		// A null source URI logs and returns, so no crop starts and no code 7 result follows.
		if (uri == null) {
			Log.i("tag", "The uri is not exist.");
			return;
		}
		// Uses the camera app's crop action with a 1:1 aspect ratio and the requested output size.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		// return-data is false, so the image is written to saveUri instead of being returned in
		// the intent; case 7 depends on saveUri matching fileFullName.
		intent.putExtra("return-data", false);
		intent.putExtra("scale",false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, saveUri);
		// Request code 7 sends the cropped result to the upload branch of onActivityResult.
		startActivityForResult(intent, 7);
	}

}
