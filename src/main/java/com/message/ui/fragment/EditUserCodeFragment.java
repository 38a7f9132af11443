/*
 * Shows a QR card for either a group chat or the signed-in user and lets the user save the
 * generated image to external storage. onActivityCreated reads the groupChatId argument and fills
 * name, number and icon. A non-zero id takes them from the local GroupItem table; zero takes them
 * from the application's UserInfo. It then displays these values, loads the avatar and, when the
 * application's user id is positive, builds the QR bitmap. That bitmap is kept in qrBitmap, which
 * the save dialog opened through undate writes out; when no bitmap exists the save button only
 * closes the dialog.
 */
package com.message.ui.fragment;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.models.GroupItem;
import com.message.ui.models.UserInfo;
import com.message.ui.utils.ImageUtils;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.GlobalValue;
import com.zxing.encoding.RGBLuminanceSource;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class EditUserCodeFragment extends Fragment {
	private ImageView headIcon;
	private TextView nickName, num, mCodeLabel;
	private LinearLayout kmsgnumLayout;
	/**
	 * Start as empty strings so the labels and the avatar URL stay blank when neither a group row
	 * nor user info is found.
	 */
	private String name = "", number = "", icon = "";
	private DisplayImageOptions options;
	/**
	 * Non-zero means a group chat's code and 0 means the user's own code; it decides the labels,
	 * the data source, the QR payload and the saved file name.
	 */
	private int mGroupChatId;
	private GroupItem groupItem;
	private ImageView qrImage;
	/**
	 * Written only by createImage and read by the save action, so it stays null until createImage
	 * has run.
	 */
	private Bitmap qrBitmap;
	/**
	 * A non-zero grouChatId selects the group chat's code and 0 selects the signed-in user's own
	 * code. The value is kept in the fragment's arguments, so each instance keeps its own id.
	 */
	public static EditUserCodeFragment newInstance(int grouChatId) {
		EditUserCodeFragment newFragment = new EditUserCodeFragment();
		Bundle args = new Bundle();
		args.putInt("groupChatId", grouChatId);
		newFragment.setArguments(args);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_userinfocode_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without arguments mGroupChatId keeps its default 0 and the user's own code is shown.
		if (getArguments() != null) {
			mGroupChatId = getArguments().getInt("groupChatId", 0);
		}
		headIcon = (ImageView) getView().findViewById(R.id.userinfo_code_headIcon);
		nickName = (TextView) getView().findViewById(R.id.userinfo_code_nickname);
		kmsgnumLayout = (LinearLayout) getView().findViewById(R.id.userinfo_kmsgnum_layout);
		num = (TextView) getView().findViewById(R.id.userinfo_code_num);
		qrImage = (ImageView) getView().findViewById(R.id.userinfo_qr_image);
		mCodeLabel = (TextView) getView().findViewById(R.id.userinfo_code_label);
		if(mGroupChatId != 0){
			try {
				// The group branch passes the group-chat drawable for all three image arguments
				// and hides the number row, which only the user card shows.
				options = BaseApplication.getInstance().getDisplayImageOptions(R.drawable.ic_group_chat, R.drawable.ic_group_chat, R.drawable.ic_group_chat);
				mCodeLabel.setText(R.string.groupchat_code_label);
				kmsgnumLayout.setVisibility(View.GONE);
				// Takes the first GroupItem whose groupId equals the id; when none matches or the
				// query throws, the text fields keep their empty defaults.
				groupItem = BaseApplication.getDataBaseUtils().findFirst(Selector.from(GroupItem.class).where("groupId", "=", mGroupChatId));
				if (groupItem != null) {
					name = groupItem.getGroupName();
					number = String.valueOf(groupItem.getGroupId());
					icon = groupItem.getImg();
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}else{
			options = BaseApplication.getInstance().getDisplayImageOptions();
			mCodeLabel.setText(R.string.userinfo_code_label);
			kmsgnumLayout.setVisibility(View.VISIBLE);
			UserInfo userinfo = BaseApplication.getInstance().getUserInfo();
			if (userinfo != null) {
				name = userinfo.getName();
				number = userinfo.getStid();
				icon = userinfo.getIcon();
			}
		}
		nickName.setText(name);
		num.setText(number);
		String imgURL = icon;
		// When TextUtil.StartWithHttp rejects the icon value it is treated as a relative path and
		// prefixed with getHttpPostAPI(); otherwise it is used as it is.
		if (!TextUtil.StartWithHttp(imgURL)) {
			imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
		}
		ImageLoader.getInstance().displayImage(imgURL, headIcon, options);
		// With a user id of 0 or less no QR image is built, qrBitmap stays null and saving does
		// nothing.
		if(BaseApplication.getInstance().getUserId_2() > 0)
			createImage();
	}

	/**
	 * Entry point for the host screen; it opens the save-or-cancel dialog.
	 */
	public void undate() {
		showDialog();
	}
	
	private void showDialog(){
		if(getActivity() != null) {
			// The dialog is shown before its window gets the custom layout; the buttons are found
			// on that window, so this order must hold.
			final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
			dialog.show();
			final Window win = dialog.getWindow();
			win.setContentView(R.layout.dialog_edit_user_info_qrcode);
			LinearLayout save_to_moblie = (LinearLayout) win.findViewById(R.id.edit_qrcode_save_to_moblie);
			save_to_moblie.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// mkdirs also creates missing parent folders; its result is not checked before
					// saving.
					String fileUrl = Environment.getExternalStorageDirectory() + "/KMsg/image/";
					File shotDirection = new File(fileUrl);
					if (!shotDirection.exists()) {
						shotDirection.mkdirs();
					}
					dialog.cancel();
					if(qrBitmap != null)
					{
						// The file name comes from a string resource, group or user, plus ".jpg",
						// so each save of the same kind targets the same file name.
						ImageUtils.saveImage(qrBitmap, shotDirection, (mGroupChatId != 0?getResources().getString(R.string.chat_group_code) : getResources().getString(R.string.userinfo_code)) + ".jpg");
						Toast.makeText(
								getActivity(),
								getResources().getString(R.string.dialog_qrcode_save_to_moblie) + " : " + "/mnt/sdcard/KMsg/image/"
										+ (mGroupChatId != 0?getResources().getString(R.string.chat_group_code) : getResources().getString(R.string.userinfo_code)) + ".jpg",
								Toast.LENGTH_LONG).show();
					}
				}
			});
			LinearLayout sure = (LinearLayout) win.findViewById(R.id.edit_cancel_btn);
			sure.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		}
	}
	
	private void createImage() {
		QRCodeWriter writer = new QRCodeWriter();
		JSONObject jsonObject;
		try {
		    jsonObject = new JSONObject();
		    // The payload is a JSON object with two keys: "t" is 4 for a group and 1 for a user,
		    // and "v" carries the group id or GlobalValue.sRegistVtinfo.vnum.
		    jsonObject.put("t", mGroupChatId != 0 ? 4 : 1);
		    jsonObject.put("v", mGroupChatId != 0 ? Integer.valueOf(mGroupChatId) : GlobalValue.sRegistVtinfo.vnum);
		    String content = "nhva#" + jsonObject.toJSONString();
		    if (!TextUtils.isEmpty(content) && content.length() >= 1) {
		        LogUtils.i(content);
		        // The code is square, with each side equal to the display height in pixels; a
		        // 1920-pixel-tall display gives a 1920 x 1920 matrix and an int array of 3,686,400
		        // entries.
		        int imageW = getActivity().getWindowManager().getDefaultDisplay().getHeight();
		        BitMatrix martix = writer.encode(content, BarcodeFormat.QR_CODE, imageW, imageW);
		        LogUtils.i("w:" + martix.getWidth() + "h:" + martix.getHeight());
		        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
		        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		        // This encode passes a UTF-8 character-set hint, and its matrix is the one turned
		        // into pixels below.
		        BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, imageW, imageW, hints);
		        // Row-major layout: the pixel at column x and row y sits at index y * imageW + x,
		        // e.g. x 3, y 2 at width 100 is index 203.
		        int[] pixels = new int[imageW * imageW];
		        for (int y = 0; y < imageW; y++) {
		            for (int x = 0; x < imageW; x++) {
		                if (bitMatrix.get(x, y)) {
		                    // Set modules become opaque black and all others opaque white, so the
		                    // image has no transparency.
		                    pixels[y * imageW + x] = 0xff000000;
		                } else {
		                    pixels[y * imageW + x] = 0xffffffff;
		                }
		            }
		        }
		        qrBitmap = Bitmap.createBitmap(imageW, imageW, Bitmap.Config.ARGB_8888);
		        // The stride equals imageW, matching the row-major layout filled above.
		        qrBitmap.setPixels(pixels, 0, imageW, 0, 0, imageW, imageW);
		        qrImage.setImageBitmap(qrBitmap);
		    }
		} catch (WriterException e) {
			// On an encoding error qrBitmap and the ImageView keep their previous contents.
			e.printStackTrace();
		}
	}

	/**
	 * Decodes the QR image currently shown and logs its text; the cast needs the ImageView to hold
	 * a BitmapDrawable, as it does after createImage.
	 */
	private void scanningImage() {
		Map<DecodeHintType,String> hints = new HashMap<DecodeHintType,String>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		Bitmap scanBitmap = ((BitmapDrawable)qrImage.getDrawable()).getBitmap();
		RGBLuminanceSource source = new RGBLuminanceSource(scanBitmap);
		// HybridBinarizer turns the luminance values into the black-and-white matrix that
		// QRCodeReader expects.
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		QRCodeReader reader = new QRCodeReader();
		// 图片二维码解码的结果
		Result result;
		// Each decode failure is only printed, and a decoded result is only written to the log.
		try {
			result = reader.decode(bitmap);
			LogUtils.i(result.getText());
		} catch (NotFoundException e) {

			e.printStackTrace();
		} catch (ChecksumException e) {

			e.printStackTrace();
		} catch (FormatException e) {

			e.printStackTrace();
		}
	}
}
