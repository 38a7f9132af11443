/*
 * Shows one volunteer's details read-only, from a VolunteerInfo passed in the launching intent
 * under the key "volunteerInfo". onCreate binds the top bar and each text view, copies the model's
 * fields into them and maps the numeric sex code to a label. It then shows the star rating in a
 * ScoreLayout with clicks turned off. The left button finishes the activity.
 */
package com.dorbelor.pm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.model.VolunteerInfo;
import com.dorbelor.pm.views.component.score.ScoreLayout;

/**
 * For show Volunteer detail
 */
public class VolunteerDetailActivity extends Activity implements View.OnClickListener {

	/**
	 * Read from the extras in onCreate and dereferenced right after without a null check, so
	 * callers must put a VolunteerInfo under the "volunteerInfo" key.
	 */
	VolunteerInfo volunteerInfo;
	ScoreLayout scoreLayout;

	TextView topbar_title;
	Button leftButton;
	Button rightButton;

	TextView volunteer_vnum;
	TextView volunteer_vname;
	TextView volunteer_mobile;
	TextView volunteer_address;
	TextView volunteer_telephone;
	TextView volunteer_email;
	TextView volunteer_sex;
	TextView volunteer_birth;
	TextView volunteer_edu;
	TextView volunteer_servicetype;
	TextView volunteer_service;
	TextView volunteer_workname;
	TextView volunteer_shours;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.volunteer_detail);

		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		topbar_title = (TextView) findViewById(R.id.topbar_title);

		leftButton.setVisibility(View.VISIBLE);
		// INVISIBLE, unlike GONE, still takes up the button's space in the top bar.
		rightButton.setVisibility(View.INVISIBLE);

		leftButton.setOnClickListener(this);
		topbar_title.setText("义工详情");

		volunteer_vnum = (TextView) findViewById(R.id.volunteer_vnum);
		volunteer_vname = (TextView) findViewById(R.id.volunteer_vname);
		volunteer_mobile = (TextView) findViewById(R.id.volunteer_mobile);
		volunteer_address = (TextView) findViewById(R.id.volunteer_address);
		volunteer_telephone = (TextView) findViewById(R.id.volunteer_telephone);
		volunteer_email = (TextView) findViewById(R.id.volunteer_email);
		volunteer_sex = (TextView) findViewById(R.id.volunteer_sex);
		volunteer_birth = (TextView) findViewById(R.id.volunteer_birth);
		volunteer_edu = (TextView) findViewById(R.id.volunteer_edu);
		volunteer_servicetype = (TextView) findViewById(R.id.volunteer_servicetype);
		volunteer_service = (TextView) findViewById(R.id.volunteer_service);
		volunteer_workname = (TextView) findViewById(R.id.volunteer_workname);
		volunteer_shours = (TextView) findViewById(R.id.volunteer_shours);
		
		scoreLayout = (ScoreLayout) findViewById(R.id.score_layout);

		Intent intent = getIntent();
		// If the intent or its extras are missing, volunteerInfo is not assigned and stays null
		// for the field reads below.
		if (intent != null && intent.getExtras() != null) {
			volunteerInfo = (VolunteerInfo) intent.getExtras().get("volunteerInfo");
		}
		volunteer_vnum.setText(volunteerInfo.vnum);
		volunteer_vname.setText(volunteerInfo.vname);
		volunteer_address.setText(volunteerInfo.address);
		volunteer_telephone.setText(volunteerInfo.telephone);
		volunteer_email.setText(volunteerInfo.email);
		// Codes 0, 1 and 2 map to unknown, male and female; any other value leaves whatever text
		// the layout gave the view.
		if(volunteerInfo.sex == 0){			
			volunteer_sex.setText("未知");
		}else if (volunteerInfo.sex == 1){			
			volunteer_sex.setText("男");
		}else if (volunteerInfo.sex == 2){			
			volunteer_sex.setText("女");
		}
		volunteer_birth.setText(volunteerInfo.birth);
		volunteer_edu.setText(volunteerInfo.edu);
		volunteer_servicetype.setText(volunteerInfo.servicetype);
		volunteer_service.setText(volunteerInfo.service);
		volunteer_workname.setText(volunteerInfo.workname);
		// Hours are shown with a 小时 suffix, so a value of 12 is displayed as "12小时".
		volunteer_shours.setText(volunteerInfo.shours+"小时");

		// The rating is drawn with these two drawables and a count of 5, and the current index
		// comes from vstars.
		scoreLayout.setInfo(R.drawable.xixi0, R.drawable.xixi1, 5);
		scoreLayout.setCurrIndex(volunteerInfo.vstars);
		scoreLayout.setOnClickListener(null);
		// The listener is cleared and clicks are disabled, so the shown rating cannot be changed
		// here.
		scoreLayout.setClickEnabled(false);
	}

	@Override
	public void onClick(View view) {
		// Only leftButton registers this listener, so other views never reach it.
		if (view == leftButton) {
			finish();
		}
	}
}
