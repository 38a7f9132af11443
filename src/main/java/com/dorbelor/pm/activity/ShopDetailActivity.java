/*
 * Shop detail screen that renders a ShopInfo passed in the intent and offers map, phone and rating
 * actions. onCreate fills the views and attaches the listeners only when that extra is present.
 * onResume sets the star rating on every resume, converting the stored score to a five-star scale.
 * Taps on the address, phone and score rows open the map view, a call dialog, or the scoring
 * screen, which receives the same ShopInfo.
 */
package com.dorbelor.pm.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.MediaZoom;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.TextUtil;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.model.ShopInfo;

public class ShopDetailActivity extends BaseActivity implements View.OnClickListener{
	private ShopInfo mShopInfo;
	
	private ImageView mShopImg;
	private TextView mAddress;
	private TextView mPhone;
	private TextView mSellinginfo;
	private TextView mDetail;
	private RatingBar mRatingBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopdetail_layout);
		// Click listeners are attached only inside this null check, so the handlers in onClick run
		// only when mShopInfo is set.
		mShopInfo=(ShopInfo) getIntent().getSerializableExtra("shopinfo");
		if (mShopInfo!=null) {
			TextView topbar_title=(TextView) findViewById(R.id.topbar_title);
			topbar_title.setText(mShopInfo.name);
			
			mShopImg=(ImageView) findViewById(R.id.shop_detali_img);
			LinearLayout address_layout=(LinearLayout) findViewById(R.id.shop_address_layout);
			LinearLayout phone_layout=(LinearLayout) findViewById(R.id.shop_phone_layout);
			mAddress=(TextView) findViewById(R.id.shop_address_text);
			mPhone=(TextView) findViewById(R.id.shop_phone_text);
			Button mWritescore = (Button) findViewById(R.id.shop_write_score);
			mRatingBar = (RatingBar) findViewById(R.id.shop_ratingbar);
			
			findViewById(R.id.leftButton).setOnClickListener(this);
			
			address_layout.setOnClickListener(this);
			phone_layout.setOnClickListener(this);
			mWritescore.setOnClickListener(this);
			
			String imgURL=mShopInfo.pic;
			// Picture values that do not already start with http are treated as relative paths and
			// prefixed with the upload base URL before loading.
			if(!TextUtil.StartWithHttp(imgURL)){
				imgURL="http://shop-images.example/volunteer/upload/"+imgURL;
			}
			// The same loading drawable is passed for all three image states.
			ImageLoader.getInstance().displayImage(imgURL, mShopImg, BaseApplication.getInstance().getDisplayImageOptions(R.drawable.image_big_loding, R.drawable.image_big_loding, R.drawable.image_big_loding));
			mAddress.setText(mShopInfo.address);
			mPhone.setText(mShopInfo.phonenum);
			
			mSellinginfo=(TextView) findViewById(R.id.shop_sellinginfo_text);
			// sellinginfo is rendered as HTML markup, while details below is shown as plain text.
			mSellinginfo.setText(Html.fromHtml(mShopInfo.sellinginfo));
			mDetail=(TextView) findViewById(R.id.shop_detail_text);
			mDetail.setText(mShopInfo.details);
			
			// isNetworkConnectedShow is a BaseActivity field, and it is set here only when shop
			// data was found.
			isNetworkConnectedShow=true;
			
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(mRatingBar!=null && mShopInfo!=null){ // 评分
			// Converts the stored score, which the scoring screen submits on a 0–100 scale, to
			// stars; for example, a score of 80 gives 80*5/100 = 4 stars.
			mRatingBar.setRating(mShopInfo.score*5/100);
			LogUtils.e("商家评分 ： "+mShopInfo.score+" ;星级 : "+(mShopInfo.score*5/100));
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_address_layout:// 地图显示
			Intent intent = new Intent(this, MediaZoom.class);
			// MediaZoom receives message type 5 together with the shop's latitude and longitude.
			intent.putExtra("msg_type", 5);
			intent.putExtra("lat", mShopInfo.latitude);
			intent.putExtra("lng", mShopInfo.longitude);
			startActivity(intent);
			break;
		case R.id.shop_phone_layout:// 显示拨打电话dialog
			// The call dialog appears only when the shop has a phone number; with an empty number
			// the tap does nothing.
			if(!TextUtils.isEmpty(mShopInfo.phonenum)){
				showMobileDialog();
			}
			break;
		case R.id.shop_write_score:{
			// 商家评分
			Intent intentShopWriteScore=new Intent(this,ShopWriteScoreActivity.class);
			intentShopWriteScore.putExtra("ShopWriteScore", mShopInfo);
			startActivity(intentShopWriteScore);
			}break;
		case R.id.leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 拨打电话dialog
	 */
	private void showMobileDialog() {
		// show() is called before the window's content is replaced, so the custom layout is set on
		// an already displayed dialog.
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_contacts_call_mabile);
		LinearLayout callMobile = (LinearLayout) window.findViewById(R.id.contacts_call_mobile);
		callMobile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				if (mShopInfo != null) {
					// Uses the CALL action, which places the call directly instead of opening the
					// dialer with the number filled in.
					Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + mShopInfo.phonenum));
					startActivity(intent);
					BaseApplication.getInstance().pushInActivity(ShopDetailActivity.this);
				} else {
					ToastHelper.makeTextShow(getApplicationContext(), "用户数据异常.", Toast.LENGTH_SHORT);
				}
			}
		});
		LinearLayout sendMessage = (LinearLayout) window.findViewById(R.id.contacts_send_message);
		// The send-message row of the shared contact dialog layout is hidden, leaving only the
		// call and cancel rows.
		sendMessage.setVisibility(View.GONE);
		LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
}
