/*
 * Loads the signed-in volunteer's profile from the server, fills the form with it, and sends the
 * edited profile back. loadInfo parses the record into mInfo, which the form, the head-picture
 * receiver and save all share. save checks the fields, writes them into mInfo and uploads it.
 * SelectPicActivity picks and uploads a new head picture and announces its stored path by
 * broadcast; HeadImageReceiver puts that path on mInfo, so the next save includes it. Until a load
 * succeeds, mInfo is null and save only retries the load.
 */
package com.message.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.message.ui.utils.RegexpUtils;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.model.VlounteerTeam;
import com.dorbelor.pm.model.VolunteerInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.IDCard;
import com.dorbelor.pm.views.component.image.SelectPicActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的个人资料: 读取(funid 28)并修改志愿者资料和头像(SelectPicActivity 上传), 用 funid 29 保存。
 * 由"我的"页的头像打开(请求码1), 保存成功后返回 RESULT_OK, 头像地址写入 GlobalValue.sHeadPicUrl。
 */
public class ImprovePersonalDataActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The order matters: setInfo selects index sex - 1, so sex 1 is the first entry and sex 2 the
	 * second.
	 */
	public static final String[] SEX_STRING = { "男", "女" };

	private ImageView mHeadImage;
	private EditText mNameEdit, mIdentityEdit, mTelephoneEdit, mAddressEdit;
	private Spinner mSexSpinner;
	private TextView mTeamText;
	/**
	 * Stays null until the first successful load and is replaced, not merged, by each later load.
	 */
	private VolunteerInfo mInfo;
	private HeadImageReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_improve_personal_data_layout);
		findViewById(R.id.leftButton).setOnClickListener(this);
		findViewById(R.id.rightButton).setOnClickListener(this);
		findViewById(R.id.improve_head_layout).setOnClickListener(this);
		mHeadImage = (ImageView) findViewById(R.id.improve_head_image);
		mNameEdit = (EditText) findViewById(R.id.improve_name_edit);
		mSexSpinner = (Spinner) findViewById(R.id.improve_sex_spinner);
		mIdentityEdit = (EditText) findViewById(R.id.improve_identity_edit);
		mTelephoneEdit = (EditText) findViewById(R.id.improve_telephone_edit);
		mAddressEdit = (EditText) findViewById(R.id.improve_address_edit);
		mTeamText = (TextView) findViewById(R.id.improve_team_text);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, SEX_STRING);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSexSpinner.setAdapter(adapter);

		// 接收 SelectPicActivity 上传头像后的广播
		IntentFilter intentFilter = new IntentFilter(GlobalValue.ACTION_BROADCAST_UPDATA_HEADIMG_REPAIR);
		mReceiver = new HeadImageReceiver();
		if (Build.VERSION.SDK_INT >= 33) {
			// From API level 33 the receiver is registered as not exported, so only broadcasts
			// sent from within the app reach it; older levels take no such flag.
			registerReceiver(mReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, intentFilter);
		}
		loadInfo();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
	}

	private void loadInfo() {
		HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener() {
			@Override
			public void onStart(THttpRequest request) {
			}

			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				// Only a response of type 2 is parsed. Any other response, like an exception, is
				// dropped silently and leaves mInfo as it was.
				if (response != null && response.getResponseType() == 2) {
					JSONObject json = (JSONObject) response.getResponse();
					VolunteerInfo info = HttpDataPaser.paserVolunteerInfo(json);
					// uid and uname come from the signed-in record and override whatever the
					// parser set.
					info.uid = GlobalValue.sRegistVtinfo.uid;
					info.uname = GlobalValue.sRegistVtinfo.uname;
					// 所在服务队原样保存回去
					info.organizes = new ArrayList<VlounteerTeam>();
					JSONArray array = json.optJSONArray("myorganizes");
					// Only the first team of "myorganizes" is kept. If the array is missing or
					// empty, organizes stays empty and save stops with a toast.
					if (array != null && array.optJSONObject(0) != null) {
						info.organizes.add(HttpDataPaser.paserVlounteerTeam(array.optJSONObject(0)));
					}
					mInfo = info;
					setInfo(info);
				}
			}

			@Override
			public void onException(THttpRequest request, int code) {
			}
		});
		httpAdapter.getVolunteerInfo(GlobalValue.sRegistVtinfo.uid);
	}

	private void setInfo(VolunteerInfo info) {
		showHeadImage(info.pic);
		mNameEdit.setText(info.vname);
		// Values other than 1 or 2 leave the spinner on its current choice, which on the first
		// load is the first entry.
		if (info.sex > 0 && info.sex < 3) {
			mSexSpinner.setSelection(info.sex - 1);
		}
		mIdentityEdit.setText(info.idnum);
		mTelephoneEdit.setText(info.telephone);
		mAddressEdit.setText(info.address);
		mTeamText.setText(info.orgname);
	}

	/** 服务器返回的是上传目录下的相对路径 */
	private static String headImageUrl(String pic) {
		// Empty values, and values that TextUtil.StartWithHttp accepts, pass through unchanged.
		// Any other value is prefixed, so "a/b.jpg" becomes ImagePath followed by "a/b.jpg".
		if (TextUtils.isEmpty(pic) || TextUtil.StartWithHttp(pic)) {
			return pic;
		}
		return GlobalValue.HttpValue.ImagePath + pic;
	}

	private void showHeadImage(String pic) {
		if (!TextUtils.isEmpty(pic)) {
			ImageLoader.getInstance().displayImage(headImageUrl(pic), mHeadImage,
					BaseApplication.getInstance().getDisplayImageOptions());
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.improve_head_layout:
			Intent headImageIntent = new Intent(this, SelectPicActivity.class);
			headImageIntent.putExtra("action_receiver", GlobalValue.ACTION_BROADCAST_UPDATA_HEADIMG_REPAIR);
			// The picker gets the action that HeadImageReceiver listens for, so its reply comes
			// back to this screen.
			headImageIntent.putExtra("Upload_Type", 2);
			startActivity(headImageIntent);
			break;
		case R.id.rightButton:
			save();
			break;
		default:
			break;
		}
	}

	private void save() {
		if (mInfo == null) {
			// 资料还没读到
			loadInfo();
			return;
		}
		String name = mNameEdit.getText().toString();
		String identity = mIdentityEdit.getText().toString();
		String telephone = mTelephoneEdit.getText().toString();
		if (TextUtils.isEmpty(name)) {
			mNameEdit.setError("姓名要填上哦！");
			mNameEdit.requestFocus();
			return;
		} else if (!RegexpUtils.isRegexpValidate(name, "^[\u4e00-\u9fa5]{2,5}$")) {
			mNameEdit.setError("姓名为2-5个中文！");
			mNameEdit.requestFocus();
			return;
		}
		if (TextUtils.isEmpty(identity)) {
			mIdentityEdit.setError("身份证号要填上哦！");
			mIdentityEdit.requestFocus();
			return;
		} else if (!IDCard.IDCardValidate(identity).equals("YES")) {
			mIdentityEdit.setError("身份证号码有误！");
			mIdentityEdit.requestFocus();
			return;
		}
		// The telephone is optional. If given, it must take one of three forms: "0" plus 2–3
		// digits and one dash or space, or "(0" plus 2–4 digits and ")", in both cases followed by
		// 6–8 digits; 6 to 8 digits with a non-zero first digit; or 11 digits with a non-zero
		// first digit, such as 13812345678.
		if (!TextUtils.isEmpty(telephone) && !RegexpUtils.isRegexpValidate(telephone,
				"^(?:0[0-9]{2,3}[-\\s]{1}|\\(0[0-9]{2,4}\\))[0-9]{6,8}$|^[1-9]{1}[0-9]{5,7}$|^[1-9]{1}[0-9]{10}$")) {
			mTelephoneEdit.setError("请输入正确的电话号码！");
			mTelephoneEdit.requestFocus();
			return;
		}
		if (mInfo.organizes.isEmpty()) {
			Toast.makeText(this, "请先完善个人信息！", Toast.LENGTH_SHORT).show();
			return;
		}
		// mInfo is changed before the request, so if saving fails the edits stay in mInfo and a
		// later save sends them again.
		mInfo.vname = name;
		// The first entry gives 1 and anything else gives 2, the reverse of the mapping in
		// setInfo.
		mInfo.sex = mSexSpinner.getSelectedItem().toString().equals("男") ? 1 : 2;
		mInfo.idnum = identity;
		mInfo.telephone = telephone;
		mInfo.address = mAddressEdit.getText().toString();
		final VolunteerInfo info = mInfo;
		HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener() {
			@Override
			public void onStart(THttpRequest request) {
			}

			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				if (response != null && response.getResponseType() == 2) {
					// Only the name, the ID number and, when set, the picture are copied into the
					// signed-in record; telephone, address and sex are not copied here.
					GlobalValue.sRegistVtinfo.vname = info.vname;
					GlobalValue.sRegistVtinfo.idnum = info.idnum;
					if (!TextUtils.isEmpty(info.pic)) {
						GlobalValue.sRegistVtinfo.pic = info.pic;
						// sHeadPicUrl gets the full URL that headImageUrl builds, with ImagePath
						// in front of a relative upload path.
						GlobalValue.sHeadPicUrl = headImageUrl(info.pic);
					}
					Toast.makeText(ImprovePersonalDataActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
					// RESULT_OK lets a caller that started this screen for a result reload the
					// profile.
					setResult(RESULT_OK);
					finish();
				}
			}

			@Override
			public void onException(THttpRequest request, int code) {
			}
		});
		httpAdapter.updateVolunteerInfo(info);
	}

	/** 头像上传成功: 记下服务器路径并显示 */
	private class HeadImageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String picUrl = intent.getStringExtra("picurl");
			// A picture that arrives before the profile is loaded is dropped, because there is no
			// mInfo to carry it.
			if (mInfo != null && !TextUtils.isEmpty(picUrl)) {
				mInfo.pic = picUrl;
				showHeadImage(picUrl);
			}
		}
	}
}
