/*
 * Shows one supply or demand record handed over by the list screen and lets the user call or text
 * its contact. onCreate binds the detail views and reads the record from the intent extras under
 * the key "SupplyDemandInfo". It then fills the views, and wires the call and SMS buttons only
 * when a contact phone is present; otherwise both buttons are disabled. onClick builds the dial or
 * SMS intent from that same record, so it relies on onCreate having set information before either
 * button can be clicked.
 */
package com.dorbelor.pm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.model.SupplyDemandInfo;

public class SupplyDemandDetailActivity extends BaseActivity implements OnClickListener {

	TextView title;
	TextView contact;
	TextView phone;
	TextView resources;
	TextView service_area;
	TextView time;
	TextView pair_status;
	TextView address;
	TextView detail;
	Button makeCall;
	Button sendSMS;
	SupplyDemandInfo information;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supplydemand_detail_layout);

		TextView mTopBarTitle = (TextView) findViewById(R.id.topbar_title);
		mTopBarTitle.setText("详情");

		findViewById(R.id.leftButton).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
						// The back button finishes the screen and then has the application object
						// drop this activity from its tracking.
						BaseApplication.getInstance().pushOutActivity(SupplyDemandDetailActivity.this);
					}
				});
		
		title = (TextView) findViewById(R.id.detail_title);
		contact = (TextView) findViewById(R.id.detail_contact);
		phone = (TextView) findViewById(R.id.detail_phone);
		resources = (TextView) findViewById(R.id.detail_resources);
		service_area = (TextView) findViewById(R.id.detail_service_area);
		time = (TextView) findViewById(R.id.detail_time);
		pair_status = (TextView) findViewById(R.id.pair_status);
		address = (TextView) findViewById(R.id.detail_address);
		detail = (TextView) findViewById(R.id.detail_info);
		
		makeCall = (Button) findViewById(R.id.make_call);
		sendSMS = (Button) findViewById(R.id.send_sms);
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		if (bundle != null) {
			// The key must match the one SupplyDemandInfoActivity uses with putExtra when it
			// starts this screen.
			information = (SupplyDemandInfo) bundle.get("SupplyDemandInfo");
			title.setText(information.title);
			contact.setText(information.contact);
			phone.setText(information.contact_phone);
			resources.setText(information.resource_type);
			service_area.setText(information.service_area);
			time.setText(information.validity_date);
			// A pair_status of 0 shows the first (waiting) label; any other value, such as 1 or 2,
			// shows the second (paired) label.
			pair_status.setText(information.pair_status == 0 ? "【等待配对】" : "【已配对】");
			address.setText(information.address);
			detail.setText(information.detail);
		}
		
    	
		// Listeners are attached only when both the record and a non-empty phone exist, so onClick
		// can assume both. TextUtils.isEmpty treats null and "" alike, so either one disables the
		// buttons.
		if(information != null) {
    		if (!TextUtils.isEmpty(information.contact_phone)) {
    			makeCall.setOnClickListener(this);
				sendSMS.setOnClickListener(this);
    		} else {
    			makeCall.setEnabled(false);
				sendSMS.setEnabled(false);
    		}
    	} else {
    		makeCall.setEnabled(false);
			sendSMS.setEnabled(false);
    	}
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch(v.getId()){
			case R.id.make_call:
				// ACTION_CALL places the call directly rather than opening the dialer, which needs
				// the CALL_PHONE permission. A phone of "123" gives the URI "tel:123".
				it = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+information.contact_phone));
			    startActivity(it);
				break;
			case R.id.send_sms:
				// ACTION_SENDTO with an "smsto:" URI opens a messaging app addressed to the
				// contact number.
				it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+information.contact_phone));
			    startActivity(it);
				break;
		}
	}
}
