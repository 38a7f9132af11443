/*
 * Scoring screen where the user picks a star rating for a shop and submits it. Submitting converts
 * the rating to a 0–100 score, shows a loading dialog and sends the score through HttpAdapter. The
 * callback posts message 2 to close the dialog and, when the server reports status 1, message 1 to
 * show success and close the screen. A zero rating is rejected before any request is made.
 */
package com.dorbelor.pm.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.model.ShopInfo;
import com.dorbelor.pm.utils.LoadDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopWriteScoreActivity extends Activity implements View.OnClickListener{
	private ShopInfo mShopInfo;
	private RatingBar ratingBar;
	
	/**
	 * The network callback does its UI work only by posting message 1 or 2 to this handler.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1://评分成功
				LoadDialog.dismissDialog();
				ToastHelper.makeTextShow(ShopWriteScoreActivity.this,"评分成功！" , Toast.LENGTH_SHORT);
				ShopWriteScoreActivity.this.finish();
				BaseApplication.getInstance().pushOutActivity(ShopWriteScoreActivity.this);
				break;
			case 2:
				LoadDialog.dismissDialog();
				break;
			}
		};
	};
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopwritescore_layout);
		Intent intent=getIntent();
		if (intent!=null) {
			// The shop to score arrives under the ShopWriteScore key, as sent by
			// ShopDetailActivity.
			mShopInfo=(ShopInfo) intent.getSerializableExtra("ShopWriteScore");
		}
		
		Button rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		rightButton.setText("提交");
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
		findViewById(R.id.leftButton).setOnClickListener(this);
		
		TextView topbar_title=(TextView) findViewById(R.id.topbar_title);
		topbar_title.setText("评分");
		
		ratingBar=(RatingBar) findViewById(R.id.shopwritescore_ratingbar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Logs the rating on the same 0–100 scale used for submission; for example, 3.5
				// stars logs 70.
				LogUtils.e("评分 : "+(rating*100/5));
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		case R.id.rightButton:
			// Zero stars counts as no rating. Otherwise the stars map to a whole percentage: 4
			// stars gives 4*100/5 = 80.0, which is cast to 80.
			if (ratingBar.getRating()!=0) {
				requestData((int) (ratingBar.getRating()*100/5));
			}else {
				ToastHelper.makeTextShowFail(ShopWriteScoreActivity.this, "请先评分，再提交！", Toast.LENGTH_SHORT);
			}
			break;

		default:
			break;
		}
	}
	
	private void requestData(final int score) {
		
		LoadDialog.showDialg(this, "努力加载中...");
		HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener(){
			@Override
			public void onStart(THttpRequest request) {
			}
			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				// Message 2 always goes first to close the loading dialog; on success, message 1
				// follows and dismisses the dialog again before finishing.
				handler.sendEmptyMessage(2);
				// 响应类型2为JSON
				if (response != null && response.getResponseType() == 2) {					
					try {
						JSONObject info  = (JSONObject) response.getResponse();
						JSONObject reason=info.getJSONObject("result");
						int status=reason.getInt("status");
						if (status==1) {
							// Sets the local copy's score to the mean of the old score and the new
							// one; for example, 60 and 80 give 70.
							mShopInfo.score=(mShopInfo.score+score)/2;
							handler.sendEmptyMessage(1);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
			@Override
			public void onException(THttpRequest request, int errorCode) {
				handler.sendEmptyMessage(2);
			}
		}); 
		
		// Sends the shop's id and name, an empty string as the third argument, and the 0–100
		// score.
		httpAdapter.reqShopWriteScore(mShopInfo.id,mShopInfo.name, "", score);
		
	}
	
}
