/*
 * Shows a volunteer's profile from two serializable intent extras. "person_info" is read without a
 * null check and fills the name, sex, organisation, ID number and address. "data_info" is
 * optional, and the service-hours and star rows appear only when it is present.
 */
package com.dorbelor.pm.views.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TableRow;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.model.VolunteerDataInfo;
import com.dorbelor.pm.model.VolunteerInfo;

public class VolunteerInfoActivity extends Activity{
	
	private TextView mText1;
	private TextView mText2;
	private TextView mText4;
	private TextView mText5;
	private TextView mText6;
	private TextView mText7;
	private TextView mText8;
	private TextView mText9;
	private TableRow mRowHours;
	private TableRow mRowStars;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉窗口的标题栏
		setContentView(R.layout.person_info);
		Intent intent = getIntent();
		VolunteerInfo personInfo = (VolunteerInfo) intent.getSerializableExtra("person_info");
		VolunteerDataInfo dataInfo = (VolunteerDataInfo) intent.getSerializableExtra("data_info");
		mText1 = ((TextView) findViewById(R.id.line_text_12));
		mText2 = ((TextView) findViewById(R.id.line_text_22));
		mText4 = ((TextView) findViewById(R.id.line_text_42));
		mText5 = ((TextView) findViewById(R.id.line_text_52));
		mText6 = ((TextView) findViewById(R.id.line_text_62));
		mText7 = ((TextView) findViewById(R.id.line_text_72));
		mText8 = ((TextView) findViewById(R.id.line_text_82));
		mText9 = ((TextView) findViewById(R.id.line_text_92));
		mRowHours = ((TableRow) findViewById(R.id.row_serverHours));
		mRowStars = ((TableRow) findViewById(R.id.row_stars));
	
		mText1.setText(personInfo.vname);
		String sex = "未知";
		// Sex codes 1 and 2 map to male and female labels; 0 and any other value keep the unknown
		// label.
		switch (personInfo.sex) {
		case 0:
			sex = "未知";
			break;
		case 1:
			sex = "男";
			break;
		case 2:
			sex = "女";
			break;
		}
		
		mText2.setText(sex);
		if(dataInfo != null){
			mRowHours.setVisibility(View.VISIBLE);
			mRowStars.setVisibility(View.VISIBLE);
			// Concatenating with "" passes a string, because setText with a bare int would be read
			// as a resource id.
			mText4.setText(dataInfo.shours + "");
			mText5.setText(dataInfo.vstars + "级");
		}else{
			// Without data_info, both rows are removed from the layout rather than left blank.
			mRowHours.setVisibility(View.GONE);
			mRowStars.setVisibility(View.GONE);
		}
		mText6.setText(personInfo.orgname);
		mText8.setText(personInfo.idnum);
		mText9.setText(personInfo.address);
		
		
	}

}
