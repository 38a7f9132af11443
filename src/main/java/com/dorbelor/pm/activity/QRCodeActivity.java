/*
 * Shows the registered volunteer's QR code, photo, name and star rating. Nothing is filled in
 * unless the activity is started with a non-empty "qrcode" extra. With that extra, it starts a
 * statistics request, loads the photo and name from GlobalValue.sRegistVtinfo, and draws the QR
 * bitmap from the extra string. The statistics reply is parsed into mDataInfo and then posted as
 * message 0 to mHandler, which sets the star count on scoreLayout.
 */
package com.dorbelor.pm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.model.VolunteerDataInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.QRCodeUtil;
import com.dorbelor.pm.views.component.score.ScoreLayout;

import java.io.FileInputStream;

import org.json.JSONObject;

public class QRCodeActivity extends BaseActivity {
	Button leftButton;
	TextView topbar_title;
	Bitmap bitmap;
	FileInputStream fis;
	
	private ImageView imageView1 = null;
	private ImageView picImage = null;
	private TextView nameTextView = null;
	ScoreLayout  scoreLayout = null;
	
	VolunteerDataInfo mDataInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_layout);
		leftButton = (Button)findViewById(R.id.leftButton);
		topbar_title = (TextView)findViewById(R.id.topbar_title);
		imageView1 = (ImageView)findViewById(R.id.imageView1);
		picImage = (ImageView)findViewById(R.id.picImage);
		nameTextView = (TextView)findViewById(R.id.nameTextView);
		scoreLayout = (ScoreLayout)findViewById(R.id.scoreLayout);
		scoreLayout.setInfo(R.drawable.xixi0, R.drawable.xixi1, 5);
		// The rating is display only: the click listener is cleared and clicking is turned off.
		scoreLayout.setOnClickListener(null);
		scoreLayout.setClickEnabled(false);
		topbar_title.setText("我的二维码");
		leftButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View arg0) {
				QRCodeActivity.this.finish();
			}
		});
		Intent intent = getIntent();
		// Without extras, or with an empty "qrcode" value, only the title and back button work.
		if(intent.getExtras() != null){
			Bundle bundle = intent.getExtras();
			if(bundle != null){
				String qrcode = bundle.getString("qrcode");
				if(qrcode != null && !qrcode.equals("")){
					// Started first; the reply arrives later through mHandler, after the photo,
					// name and QR code are already set.
					getVolunteerDataInfo();
					String imgURL = GlobalValue.sRegistVtinfo.pic;
					// A relative picture name such as "a.jpg" is appended to the fixed upload
					// base; a value starting with http is used as is.
					if(!TextUtil.StartWithHttp(imgURL))
						imgURL = "http://images.example/volunteer/upload/" + imgURL;
					ImageLoader.getInstance().displayImage(imgURL, picImage, BaseApplication.getInstance().getDisplayImageOptions());
					nameTextView.setText(GlobalValue.sRegistVtinfo.vname);
					// The QR image is made locally from the extra string, with no network call.
					Bitmap qrBitmap = QRCodeUtil.CreateQRCode(qrcode);
					imageView1.setImageBitmap(qrBitmap);
				}
			}			
		}				
	}
	
	/**
	 * Created without a Looper, it binds to the thread that builds the activity, so handleMessage
	 * touches the view there.
	 */
	Handler mHandler = new Handler() {
    	
        @Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				// Message 0 is sent only after mDataInfo is assigned in onFinish.
				scoreLayout.setCurrIndex(mDataInfo.vstars);
				break;
			}
		}
	};

	private void getVolunteerDataInfo(){
		HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener(){

			@Override
			public void onStart(THttpRequest arg0) {
			}

			@Override
			public void onFinish(THttpRequest arg0, IResponse response) {
				// response type 2 carries a JSON object
				if(response != null && response.getResponseType() == 2){
					JSONObject json = (JSONObject)response.getResponse();
					// The parse result is stored before the message is sent so the handler reads
					// the new value.
					mDataInfo = HttpDataPaser.paserVolunteerDataInfo(json);
					mHandler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onException(THttpRequest arg0, int arg1) {
			}			
		});
		// The statistics are fetched by the vnum of the shared registration record.
		httpAdapter.reqVtStatisticsInfo(GlobalValue.sRegistVtinfo.vnum);
	}
}
