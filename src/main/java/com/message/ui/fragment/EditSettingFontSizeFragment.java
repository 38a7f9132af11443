/*
 * Font size picker with four rows that map to 14, 18, 22 and 26. On start it marks the row
 * matching the size held by TextFontSizeUtil. A click unmarks every row, marks the tapped one and
 * stores its size through the same singleton, so the next opening marks that row.
 */
package com.message.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.message.ui.utils.TextFontSizeUtil;
import com.dorbelor.pm.R;

public class EditSettingFontSizeFragment extends Fragment implements View.OnClickListener {
	private LinearLayout smallLayout, middleLayout, bigLayout, largeLayout;
	private ImageView small, middle, big , large;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_settingfontsize_layout, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		smallLayout = (LinearLayout) getView().findViewById(R.id.setting_fontsize_small_layout);
		middleLayout = (LinearLayout) getView().findViewById(R.id.setting_fontsize_middle_layout);
		bigLayout = (LinearLayout) getView().findViewById(R.id.setting_fontsize_big_layout);
		largeLayout = (LinearLayout) getView().findViewById(R.id.setting_fontsize_large_layout);
		
		small = (ImageView) getView().findViewById(R.id.small);
		middle = (ImageView) getView().findViewById(R.id.middle);
		big =(ImageView) getView().findViewById(R.id.big);
		large =(ImageView) getView().findViewById(R.id.large);
		// Exact float comparison against the four values; any other size, such as 16.0f, leaves
		// every row unmarked.
		float textFontSize = TextFontSizeUtil.getInstance().getCurrentTextFontSize();
		if(textFontSize == 14.0f) small.setImageResource(R.drawable.btn_select);
		else if(textFontSize == 18.0f) middle.setImageResource(R.drawable.btn_select);
		else if(textFontSize == 22.0f) big.setImageResource(R.drawable.btn_select);
		else if(textFontSize == 26.0f) large.setImageResource(R.drawable.btn_select);
		
		smallLayout.setOnClickListener(this);
		middleLayout.setOnClickListener(this);
		bigLayout.setOnClickListener(this);
		largeLayout.setOnClickListener(this);
		
		
	}

	/**
	 * Resets all four icons so that only the row marked afterwards shows as selected.
	 */
	private void clearSelect() {
		small.setImageResource(R.drawable.btn_unselect);
		middle.setImageResource(R.drawable.btn_unselect);
		big.setImageResource(R.drawable.btn_unselect);
		large.setImageResource(R.drawable.btn_unselect);
	}

	@Override
	public void onClick(View v) {
		// Runs before the switch, so an id matched by no case leaves all four rows unmarked.
		clearSelect();
		switch (v.getId()) {
		case R.id.setting_fontsize_small_layout:
			small.setImageResource(R.drawable.btn_select);
			// Stores the same value that the check in onActivityCreated compares against, so this
			// row is marked when the screen is reopened.
			TextFontSizeUtil.getInstance().setCurrentTextFontSize(14.0f);
			break;
			
		case R.id.setting_fontsize_middle_layout:
			middle.setImageResource(R.drawable.btn_select);
			TextFontSizeUtil.getInstance().setCurrentTextFontSize(18.0f);

			break;
			
		case R.id.setting_fontsize_big_layout:
			big.setImageResource(R.drawable.btn_select);
			TextFontSizeUtil.getInstance().setCurrentTextFontSize(22.0f);

			break;
			
		case R.id.setting_fontsize_large_layout:
			large.setImageResource(R.drawable.btn_select);
			TextFontSizeUtil.getInstance().setCurrentTextFontSize(26.0f);

			break;
			
		default:
			break;
		}
	}
}
