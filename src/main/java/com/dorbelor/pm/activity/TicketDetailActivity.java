/*
 * Shows one electronic ticket (name, picture, description, instructions and shops) taken from a
 * ScoreBean passed as the serializable extra "ScoreBean", and lets a logged-in user exchange
 * points for it. onCreate fills the views and attaches the exchange listener only when the bean is
 * present. exchange checks the login status in the shared GlobalValue.sRegistVtinfo and sends the
 * request through HttpAdapter. On a successful reply it subtracts the ticket's cost from the point
 * balance held in that same shared object.
 */
package com.dorbelor.pm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.TextUtil;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.model.ScoreBean;
import com.dorbelor.pm.utils.GlobalValue;

public class TicketDetailActivity extends BaseActivity {

	private TextView mName;
	private ImageView mPic;
	private TextView mOverview;
	private TextView mInstructions;
	private TextView mShop;
	private Button mExchange;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket_detail_layout);

		findViewById(R.id.leftButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TicketDetailActivity.this.finish();
				BaseApplication.getInstance().pushOutActivity(
						TicketDetailActivity.this);
			}
		});
		TextView mTopBarTitle = (TextView) findViewById(R.id.topbar_title);
		mTopBarTitle.setText("电子券详情");

		mName = (TextView) findViewById(R.id.ticket_name);
		mPic = (ImageView) findViewById(R.id.ticket_pic);
		mOverview = (TextView) findViewById(R.id.ticket_overview);
		mInstructions = (TextView) findViewById(R.id.ticket_instructions);
		mShop = (TextView) findViewById(R.id.ticket_shop);
		mExchange = (Button) findViewById(R.id.exchange);

		Intent intent = getIntent();
		if (intent != null) {

			final ScoreBean mScoreBean = (ScoreBean) intent
					.getSerializableExtra("ScoreBean");
			if (mScoreBean != null) {
				// A null or empty name shows as an empty string.
				mName.setText(TextUtils.isEmpty(mScoreBean.getName()) ? "" : mScoreBean.getName());
				String imgURL = mScoreBean.getPic();
				
				// Image values that do not start with http are treated as relative paths, and a
				// fixed upload base URL is put in front of them. Values that already start with
				// http are used as they are.
				if (!TextUtil.StartWithHttp(imgURL)) {
			           imgURL = "http://uploads.example/volunteer/upload/" + imgURL;
			         }	
				// The same drawable is passed for all three display-option slots.
				ImageLoader.getInstance().displayImage(imgURL, mPic,
						BaseApplication.getInstance().getDisplayImageOptions(
								R.drawable.image_big_loding,
								R.drawable.image_big_loding,
								R.drawable.image_big_loding));
				// The literal text "null" is treated like a missing value, leaving the layout's
				// default text in place. The same rule applies to instructions and shops below.
				if(!TextUtils.isEmpty(mScoreBean.getDepictinfo()) && !mScoreBean.getDepictinfo().equals("null")) {
					mOverview.setText(mScoreBean.getDepictinfo());
				}
				if(!TextUtils.isEmpty(mScoreBean.getInstructions()) && !mScoreBean.getInstructions().equals("null")) {
					// Turns the two-character escape backslash-n into a real line break, so text
					// stored as a\nb shows as "a" and "b" on two lines.
					String instructions = mScoreBean.getInstructions().replace("\\n", "\n");
					mInstructions.setText(instructions);
				}
				if(!TextUtils.isEmpty(mScoreBean.getUse_shops()) && !mScoreBean.getUse_shops().equals("null")) {
					mShop.setText(mScoreBean.getUse_shops());
				}
				mExchange.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						exchange(mScoreBean);
					}
				});

			}
		}
	}



	private void exchange(final ScoreBean itemData) {
		// only logged-in users (activated or not) may exchange
		if (GlobalValue.sRegistVtinfo.vstatus == 2
				|| GlobalValue.sRegistVtinfo.vstatus == -3) {
			HttpAdapter httpAdapter = new HttpAdapter(this,
					new IConnectListener() {

						@Override
						public void onStart(THttpRequest request) {

						}

						@Override
						public void onFinish(THttpRequest request,
								IResponse response) {
							// Only response type 2 counts as success; other replies and exceptions
							// give the user no message.
							if (response != null
									&& response.getResponseType() == 2) {
								if(GlobalValue.sRegistVtinfo != null && itemData != null) {
									// The balance is rounded to one decimal before the cost is
									// subtracted. For jf 12.34 and expend 5, Math.round(123.4) is
									// 123, giving 12.3 - 5 = 7.3.
									GlobalValue.sRegistVtinfo.jf = (Math.round(GlobalValue.sRegistVtinfo.jf * 10)) / 10.0f - itemData.expend;
								}
								
								ToastHelper.makeTextShow(
										TicketDetailActivity.this, "兑换成功，请到我的券查看",
										Toast.LENGTH_LONG);
							}
						}

						@Override
						public void onException(THttpRequest request, int code) {

						}
					});

			// Sends the user's vnum and mobile along with the ticket's id, bcid, tpid and point
			// cost expend.
			httpAdapter.reqSendTicket(GlobalValue.sRegistVtinfo.vnum,
					itemData.id, itemData.bcid, itemData.tpid, itemData.expend,
					GlobalValue.sRegistVtinfo.mobile);

		} else {
			ToastHelper.makeTextShowFail(TicketDetailActivity.this,
					"您还未登录，请先登录！", Toast.LENGTH_LONG);
		}
	}

}
