/*
 * Lists supply or demand records fetched from the server, filtered by a tab (supply or demand) and
 * by two spinners (resource type and service area). Every filter change, whether a tab switch in
 * onCheckedChanged or a spinner pick in onItemSelected, stores the new value in a field and calls
 * getInfoList for page 1. getInfoList tags each request with a rising sequence number. The network
 * callback parses the reply into mParsedInfos only when its number is still the newest, then posts
 * message 1 to handler, which copies the results into the adapter's list. Tapping a row opens
 * SupplyDemandDetailActivity with that record.
 */
package com.dorbelor.pm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.model.SupplyDemandInfo;
import com.dorbelor.pm.views.adapter.SupplyDemandInfoAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

public class SupplyDemandInfoActivity extends BaseActivity implements
		OnClickListener, OnItemSelectedListener, OnCheckedChangeListener {
	
	private ListView mListView;

	private Spinner mType;
	private Spinner mArea;

	/**
	 * Index 0 of each array is a placeholder heading, not a real value; onItemSelected turns
	 * position 0 into "", meaning no filter on that field.
	 */
	private String[] types = { "资源类型", "义工资源", "其他资源" };

	private String[] areas = { "服务区域", "桂城", "罗村", "九江", "西樵", "丹灶", "狮山", "大沥",
			"里水" };

	private SupplyDemandInfoAdapter mSupplyDemandInfoAdapter;

	private ArrayAdapter<String> adapter;
	
	/**
	 * The adapter holds this same list instance, so it is cleared and refilled in place rather
	 * than replaced.
	 */
	private ArrayList<SupplyDemandInfo> mSupplyDemandInfos = new ArrayList<SupplyDemandInfo>();
	
	/**
	 * Written on the network callback and read by handler; the message sent after the assignment
	 * hands it over.
	 */
	private ArrayList<SupplyDemandInfo> mParsedInfos;
	
	/**
	 * 1->供 0->求
	 */
	private int mTabType = 1;
	
	/**
	 * Resource-type filter sent with each request; "" while the spinner shows its placeholder.
	 */
	private String mSelectedType1 = "";
	
	/**
	 * Service-area filter, with the same "" convention for the placeholder.
	 */
	private String mSelectedType2 = "";
	
	/**
	 * Incremented for each list request; only the response of the latest request is used.
	 */
	private volatile int mRequestSeq = 0;
	
	/**
	 * A Handler built without a Looper binds to the thread that creates it, here the main thread
	 * during activity construction, so the list update and notifyDataSetChanged run on the UI
	 * thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.what == 1) {
				mSupplyDemandInfos.clear();
				// Results replace the old list rather than append to it, so each new filter shows
				// only its own first page.
				mSupplyDemandInfos.addAll(mParsedInfos);
				mSupplyDemandInfoAdapter.notifyDataSetChanged();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_supply_demand_information_layout);
		RadioGroup mTabbar_radiogroup = (RadioGroup) findViewById(R.id.tabbar_radiogroup);
		RadioButton mTabbar_left = (RadioButton) findViewById(R.id.tabbar_left);
		RadioButton mTabbar_center = (RadioButton) findViewById(R.id.tabbar_center);
		RadioButton mTabbar_right = (RadioButton) findViewById(R.id.tabbar_right);

		mTabbar_left.setText(getString(R.string.info_supply));
		mTabbar_center.setVisibility(View.GONE);
		mTabbar_right.setText(getString(R.string.info_demand));

		findViewById(R.id.tabbar_leftButton).setOnClickListener(this);
		
		mTabbar_radiogroup.setOnCheckedChangeListener(this);

		isNetworkConnectedShow = true;

		// 初始化信息List View
		mListView = (ListView) findViewById(R.id.supply_demand_list);
		mSupplyDemandInfoAdapter = new SupplyDemandInfoAdapter(this, mSupplyDemandInfos);
		mListView.setAdapter(mSupplyDemandInfoAdapter);
		mListView.setOnItemClickListener( new OnItemClickListener(){
			@Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SupplyDemandInfo mSupplyDemandInfo = (SupplyDemandInfo)(parent.getAdapter().getItem(position));
				Intent intent = new Intent(SupplyDemandInfoActivity.this, SupplyDemandDetailActivity.class);
				intent.putExtra("SupplyDemandInfo", mSupplyDemandInfo);
            	startActivity(intent);
            }
        });

		// 初始化下拉框
		mType = (Spinner) findViewById(R.id.type);
		mArea = (Spinner) findViewById(R.id.area);

		adapter = new ArrayAdapter<String>(this, R.layout.my_fset_spinner,
				types);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mType.setAdapter(adapter);
		mType.setOnItemSelectedListener(this);

		adapter = new ArrayAdapter<String>(this, R.layout.my_fset_spinner,
				areas);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mArea.setAdapter(adapter);
        mArea.setOnItemSelectedListener(this);
        
        // performClick checks the left tab, which fires onCheckedChanged and the first load with
        // mTabType 1. Spinners also report their initial selection through onItemSelected, which
        // issues further requests; only the newest response is kept.
        mTabbar_left.performClick();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tabbar_leftButton:
			finish();
			BaseApplication.getInstance().pushOutActivity(this);
			break;
		}
	}


	private void getInfoList(int type, String resourceType,	String serviceArea, int pageId) {
		// Pre-increment gives requests the numbers 1, 2, 3 in order. If response 2 arrives after
		// request 3 was sent, mRequestSeq is 3 and response 2 is dropped.
		final int seq = ++mRequestSeq;

		HttpAdapter httpAdapter = new HttpAdapter(this,
				new IConnectListener() {

					@Override
					public void onStart(THttpRequest request) {

					}

					@Override
					public void onFinish(THttpRequest request,
							IResponse response) {
						// Only response type 2 is cast to a JSONObject and parsed. A null
						// response, any other type or a stale sequence number leaves the shown
						// list unchanged.
						if (seq == mRequestSeq && response != null && response.getResponseType() == 2) {
							JSONObject json = (JSONObject) response
									.getResponse();
							mParsedInfos = HttpDataPaser.paserInformationList(
									json);
							handler.sendEmptyMessage(1);
						}
					}

					@Override
					public void onException(THttpRequest request, int code) {

					}
				});

		httpAdapter.reqInfomationList(type, resourceType, serviceArea, pageId);

	}




	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is the display string from the spinner's array, e.g. position 1 in the area
		// spinner gives areas[1].
		String info = (String) parent.getItemAtPosition(position);
		if(position == 0) {
			info ="";
		}
		// Both spinners share this listener, so the parent decides which filter field is updated.
		if(parent == mType) {
			mSelectedType1 = info;
		} else if(parent == mArea) {
			mSelectedType2 = info;
		}
		// Each pick resets to page 1 and keeps the current tab and the other spinner's value.
		getInfoList(mTabType, mSelectedType1, mSelectedType2, 1);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Only the tab type changes here. Storing it in mTabType lets later spinner picks reuse
		// it.
		switch(checkedId) {
		case R.id.tabbar_left:
			mTabType = 1;
			getInfoList(mTabType, mSelectedType1, mSelectedType2, 1);
			break;
		case R.id.tabbar_right:
			mTabType = 0;
			getInfoList(mTabType, mSelectedType1, mSelectedType2, 1);
			break;
		}
	}
	
}
