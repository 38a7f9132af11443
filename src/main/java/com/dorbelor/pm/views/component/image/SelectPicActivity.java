/*
 * Lets the user pick one gallery image, turns it into a local file and posts it with its type as
 * multipart, then hands back the returned picurl. onCreate reads the upload type and broadcast
 * action, and the pick button starts the gallery. onActivityResult then builds the file
 * (saveHeadImage for heads, copyImage otherwise) and upload sends it. On success the picurl goes
 * out as a broadcast limited to this app's package and as the activity result with the local file
 * path, and the activity finishes; each failure shows a toast and leaves it open.
 */
package com.dorbelor.pm.views.component.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.NetworkUtils;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.LoadDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * 选择图片并上传: 从相册选一张图片(头像裁成 GlobalValue.HEAD_IMG_W x HEAD_IMG_H), 以 multipart
 * (image, type) 上传到 funid 26, 成功后把服务器返回的相对路径 picurl 广播给 "action_receiver"。
 * Extras: "Upload_Type" 1 活动图片 / 2 头像; "action_receiver" 广播的 action。
 */
public class SelectPicActivity extends BaseActivity implements View.OnClickListener {
	/** 相册选图的请求码 */
	public static final int SELECT_PIC_BY_PICK_PHOTO = 2;
	/**
	 * Values of both the "type" form field and the "Upload_Type" extra; any type other than
	 * UPLOAD_TYPE_HEAD is copied unchanged.
	 */
	public static final int UPLOAD_TYPE_ACT = 1;
	public static final int UPLOAD_TYPE_HEAD = 2;

	private int mUploadType;
	private String mActionReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pic_layout);
		// Without the extra the upload counts as an activity image.
		mUploadType = getIntent().getIntExtra("Upload_Type", UPLOAD_TYPE_ACT);
		mActionReceiver = getIntent().getStringExtra("action_receiver");
		findViewById(R.id.btn_pick_photo).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pick_photo:
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(intent, SELECT_PIC_BY_PICK_PHOTO);
			break;
		case R.id.btn_cancel:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignores results of other requests, a cancelled pick, and a result that carries no Uri.
		if (requestCode != SELECT_PIC_BY_PICK_PHOTO || resultCode != RESULT_OK || data == null
				|| data.getData() == null) {
			return;
		}
		File file = null;
		try {
			// Both paths yield null for an image they cannot use, and an IOException leaves file
			// null as well, so all of these end in the same toast.
			file = mUploadType == UPLOAD_TYPE_HEAD ? saveHeadImage(data.getData()) : copyImage(data.getData());
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (file == null) {
			Toast.makeText(this, "选择的图片无法读取,请重新选择", Toast.LENGTH_SHORT).show();
			return;
		}
		upload(file);
	}

	/** 头像: 取图片中间的正方形, 缩放到 HEAD_IMG_W x HEAD_IMG_H, 存到 HEAD_IMAGE_PATH */
	private File saveHeadImage(Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the size and decodes no pixels; a width or height of 0 or less
		// means the stream could not be read as an image.
		options.inJustDecodeBounds = true;
		decode(uri, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int side = Math.min(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// Doubles the sample size while the halved short side still reaches HEAD_IMG_W, so the
		// decoded square is never smaller than the target. With HEAD_IMG_W at 100 and a 1000-pixel
		// short side, 500, 250 and 125 pass and 62 stops, giving 8 and a 125-pixel side to scale
		// down.
		while (side / (options.inSampleSize * 2) >= GlobalValue.HEAD_IMG_W) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = decode(uri, options);
		if (bitmap == null) {
			return null;
		}
		// Recomputed from the decoded bitmap, which the sample size made smaller than the bounds;
		// the crop is centred, so an 800x600 bitmap gives side 600 at offset (100, 0).
		side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
				(bitmap.getHeight() - side) / 2, side, side);
		Bitmap head = Bitmap.createScaledBitmap(square, GlobalValue.HEAD_IMG_W, GlobalValue.HEAD_IMG_H, true);
		File file = new File(GlobalValue.HEAD_IMAGE_PATH);
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			head.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}

	private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** 活动图片: 原样复制到缓存目录后上传 */
	private File copyImage(Uri uri) throws IOException {
		String name = uri.getLastPathSegment();
		// Keeps the extension of the last path segment: "IMG_1.png" gives ".png", while a segment
		// with no dot, or whose only dot comes first, gives ".jpg".
		String ext = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')) : ".jpg";
		// The same cache name each time, so every copy replaces the previous one.
		File file = new File(getCacheDir(), "act_image" + ext);
		InputStream in = getContentResolver().openInputStream(uri);
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		return file.length() > 0 ? file : null;
	}

	private void upload(final File file) {
		// Without a network no request is made and the activity stays open for another try.
		if (!NetworkUtils.isNetworkConnected(this)) {
			Toast.makeText(this, R.string.network_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		RequestParams params = new RequestParams();
		params.addBodyParameter("type", String.valueOf(mUploadType));
		params.addBodyParameter("image", file);
		new HttpUtils().send(HttpRequest.HttpMethod.POST, GlobalValue.HttpValue.URL + 26, params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {
						LoadDialog.showDialg(SelectPicActivity.this, "正在上传图片...");
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						LoadDialog.dismissDialog();
						LogUtils.e(msg);
						Toast.makeText(SelectPicActivity.this, "上传图片失败,请重新操作...", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						LoadDialog.dismissDialog();
						LogUtils.e("reply: " + responseInfo.result);
						String picUrl = null;
						String msg = "上传图片失败,请重新操作...";
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							JSONObject result = json.getJSONObject("result");
							// Status 1 inside "result" is success, and picurl is read from the top
							// level of the reply, beside "result"; another status uses the
							// server's msg when it has one, and an unparsable reply keeps the
							// default message.
							if (result.getInt("status") == 1) {
								picUrl = json.getString("picurl");
							} else if (!TextUtils.isEmpty(result.optString("msg"))) {
								msg = result.optString("msg");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (TextUtils.isEmpty(picUrl)) {
							Toast.makeText(SelectPicActivity.this, msg, Toast.LENGTH_SHORT).show();
							return;
						}
						// Without an action the picurl reaches the caller only through the result
						// intent.
						if (!TextUtils.isEmpty(mActionReceiver)) {
							Intent broadcast = new Intent(mActionReceiver);
							broadcast.setPackage(getPackageName());
							broadcast.putExtra("picurl", picUrl);
							sendBroadcast(broadcast);
						}
						Intent data = new Intent();
						data.putExtra("photo_path", file.getPath());
						data.putExtra("picurl", picUrl);
						setResult(RESULT_OK, data);
						finish();
					}
				});
	}
}
