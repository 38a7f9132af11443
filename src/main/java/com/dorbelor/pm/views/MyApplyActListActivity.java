/*
 * Shows the activities the user has registered for. On resume, a registered user's cached
 * ActInfo_MyApply rows are loaded from the local database and shown at once. The same call then
 * requests the server list through HttpAdapter. When the server's JSON arrives, getListData
 * rebuilds mDataList into three sections, each led by a header row with mType 3. Those rows are
 * then written back as the new cache. ActListAdapter draws header rows and activity rows from the
 * same list, and mType decides each row's layout and status text.
 */
package com.dorbelor.pm.views;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqMyActListInfo;
import com.dorbelor.pm.model.ActInfo;
import com.dorbelor.pm.model.ActInfo_MyApply;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.views.home.ActDetailActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyApplyActListActivity extends BaseActivity {
	/**
	 * Holds header rows and activity rows together, in display order. Both LoadData and
	 * getListData replace its contents in place.
	 */
	private ArrayList<ActInfo> mDataList = new ArrayList<ActInfo>();
	private ActListAdapter mAdapter;
	private TextView mTitleView;
	TextView mTipText;

	Button leftButton;
	Button rightButton;
	PullToRefreshListView listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_apply_act);

		mTitleView = (TextView) findViewById(R.id.topbar_title);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();

			}
		});

		rightButton.setVisibility(View.INVISIBLE);

		// The title reads "registered activities".
		mTitleView.setText("已报名活动");
 
		mTipText=(TextView)findViewById(R.id.text);
		listview = (PullToRefreshListView) findViewById(R.id.my_activity_list);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent;
				ActInfo mActInfo = (ActInfo) ((Adapter) parent
						.getAdapter()).getItem(pos);
				// Header rows (mType 3) ignore taps. Any other row opens ActDetailActivity with
				// its actid.
				if (mActInfo != null && mActInfo.mType != 3) {
					intent = new Intent(MyApplyActListActivity.this,
							ActDetailActivity.class);
					intent.putExtra("actid", mActInfo.actid);
					startActivity(intent);
				}

			}
		});

		init();
		isNetworkConnectedShow = true;
	}
	 
	@Override
	protected void onResume() {
		super.onResume();

		// A visitor sees the tip text and a blacklisted user has it hidden; in both cases nothing
		// loads. A registration number of "0" also skips loading.
		if (GlobalValue.sIsVisitor == true) {
			 
			mTipText.setVisibility(View.VISIBLE);
			return;
		}
		mTipText.setVisibility(View.GONE);
		if (GlobalValue.sIsBlacklist == true) {
			mTipText.setVisibility(View.GONE);
			return;
		}
		if (GlobalValue.sIsBlacklist == false && GlobalValue.sIsVisitor == false) {
			if (GlobalValue.sRegistVtinfo.vnum.equals("0") == false) { 
				LoadData();
			}
		}

	
	}

	private void init() {
 
		// Pull-to-refresh is off, so data arrives only through onResume and the network callback.
		listview.setMode(PullToRefreshBase.Mode.DISABLED);
		mAdapter = new ActListAdapter();
		listview.setAdapter(mAdapter);

		mAdapter.notifyDataSetChanged();

	}

	/**
	 * Shows the cached list first, then asks the server. Because it runs on every resume, each
	 * return to the screen sends a new request.
	 */
	public void LoadData() {
		// Load cached list from the local database
		List<ActInfo_MyApply> actlist = null;
		try {
			actlist = BaseApplication.getDataBaseUtils().findAll(
					Selector.from(ActInfo_MyApply.class));
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The shown list is replaced only when the database query succeeds. On a DbException the
		// previous rows stay visible.
		if (actlist != null) {
			mDataList.clear();
			mDataList.addAll(actlist);

			mAdapter.notifyDataSetChanged();
		}

		// loadServerData
		HttpAdapter mWebAdapte = new HttpAdapter(this, new IConnectListener() {
			@Override
			public void onStart(THttpRequest arg0) {

			}

			@Override
			public void onFinish(THttpRequest baseRequest,
					IResponse baseResponse) {

				// response type 2 carries a JSONObject
				if ((baseResponse != null)
						&& (baseResponse.getResponseType() == 2)) {

					JSONObject mRes = (JSONObject) baseResponse.getResponse();
					// getListData discards the cached rows and rebuilds the sections from the
					// server data.
					getListData(mRes);
					mAdapter.notifyDataSetChanged();
					List<ActInfo_MyApply> dbList = ActInfo_MyApply.CreateFromParentList(mDataList);

					// Save db
					if (dbList.size() > 0) {
						try {
							BaseApplication.getDataBaseUtils().deleteAll(
								ActInfo_MyApply.class);
						} catch (Exception ef) {
							ef.printStackTrace();
						}
						try {
							BaseApplication.getDataBaseUtils().saveAll(dbList);
						} catch (DbException dbf) {
							dbf.printStackTrace();
						}
					}

				}

			}

			@Override
			public void onException(THttpRequest arg0, int arg1) {

			}
		}); 
		
		// The second argument is true when no cached rows are being shown, and false otherwise.
		if(mDataList==null||mDataList.size()==0){ 
			mWebAdapte.reqMyActLists(GlobalValue.sRegistVtinfo.vnum, true);
		}else{
			mWebAdapte.reqMyActLists(GlobalValue.sRegistVtinfo.vnum, false);
		}
	}

	/**
	 * Sorts the parsed activities into three groups. Group one, "in progress", holds new acts with
	 * reg_check_status 2, set to mType 1. Group two, "not started", holds every act from notacts
	 * plus new or old acts with any other status, set to mType 0. Group three, "completed", holds
	 * old acts with status 2, set to mType 2. For example, newacts [A status 2, B status 1],
	 * notacts [C] and oldacts [D status 2] produce: header, A, header, B, C, header, D.
	 */
	private synchronized void getListData(JSONObject json) {
		mDataList.clear();
		RqMyActListInfo info = HttpDataPaser.paserMyActList(json);
		ArrayList<ActInfo> list1 = new ArrayList<ActInfo>();
		ArrayList<ActInfo> list2 = new ArrayList<ActInfo>();
		ArrayList<ActInfo> list3 = new ArrayList<ActInfo>();

		int listCount = 0;

		if (info.newacts != null) {
			listCount = info.newacts.size();
			for (int i = 0; i < listCount; i++) {
				ActInfo item = info.newacts.get(i);

				if (item.reg_check_status == 2) {
					item.mType = 1;
					list1.add(item);
				} else {
					item.mType = 0;
					list2.add(item);
				}
			}
		}

		if (info.notacts != null) {
			listCount = info.notacts.size();
			for (int i = 0; i < listCount; i++) {
				ActInfo item = info.notacts.get(i);

				item.mType = 0;
				list2.add(item);
			}
		}
		if (info.oldacts != null) {
			listCount = info.oldacts.size();
			for (int i = 0; i < listCount; i++) {
				ActInfo item = info.oldacts.get(i);

				if (item.reg_check_status == 2) {
					item.mType = 2;
					list3.add(item);
				} else {
					item.mType = 0;
					list2.add(item);
				}
			}
		}

		// Each section always gets a header row, even when the section is empty. The headers use
		// actids -1, -2 and -3, so they can never match a real activity id.
		ActInfo tagItem = new ActInfo();
		tagItem.mType = 3;
		tagItem.tagName = "正在进行";
		tagItem.actid = -1;
		mDataList.add(tagItem);
		mDataList.addAll(list1);

		tagItem = new ActInfo();
		tagItem.mType = 3;
		tagItem.tagName = "未开始";
		tagItem.actid = -2;
		mDataList.add(tagItem);
		mDataList.addAll(list2);

		tagItem = new ActInfo();
		tagItem.mType = 3;
		tagItem.tagName = "已完成";
		tagItem.actid = -3;
		mDataList.add(tagItem);
		mDataList.addAll(list3);
	}

	static class ViewHolder {
		ImageView activtyImage;
		TextView actname;
		TextView pass;
		TextView date;
	}

	class ActListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ActListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mDataList != null ? mDataList.size() : 0;
		}

		public ActInfo getItem(int position) {
			return mDataList != null && position < mDataList.size() ? mDataList
					.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;

			ActInfo itemData = getItem(position);
			if (itemData != null) {
				// Header rows are inflated fresh on every call and never get a ViewHolder tag.
				if (itemData.mType == 3) {

					view = mInflater.inflate(R.layout.my_act_list_tag, null);
					view.setClickable(false);
					TextView mText1 = (TextView) view.findViewById(R.id.text);
					mText1.setText(itemData.tagName);
				} else {
					if (convertView == null) {
						view = mInflater.inflate(R.layout.my_act_list_item,
								null);
						holder = new ViewHolder();

						holder.activtyImage = (ImageView) view
								.findViewById(R.id.activtyImage);
						holder.actname = (TextView) view
								.findViewById(R.id.actname);
						holder.pass = (TextView) view.findViewById(R.id.pass);
						holder.date = (TextView) view.findViewById(R.id.date);
						view.setTag(holder);
					} else {
						view = convertView;
						holder = (ViewHolder) view.getTag();
						// When a recycled view is a header row, its tag holds no holder, so a
						// fresh item layout is inflated instead.
						if (holder == null) {
							view = mInflater.inflate(
									R.layout.my_act_list_item, null);
							holder = new ViewHolder();
							holder.activtyImage = (ImageView) view
									.findViewById(R.id.activtyImage);
							holder.actname = (TextView) view
									.findViewById(R.id.actname);
							holder.pass = (TextView) view
									.findViewById(R.id.pass);
							holder.date = (TextView) view
									.findViewById(R.id.date);
							view.setTag(holder);
						}
					}
					if (itemData != null) {

						// 初始化UI
						 
							holder.activtyImage.setVisibility(View.GONE);
						holder.actname.setText(itemData.actname); 
						// Dashes in regtime become slashes, and anything past 10 characters is cut
						// off. For example, "YYYY-MM-DD hh:mm" is shown as "YYYY/MM/DD".
						String newTime=itemData.regtime.replaceAll("-", "/");
						if(newTime!=null && newTime.length()>=10){
							newTime=newTime.substring(0,10);
						}
						
						holder.date.setText(newTime);

						// In-progress rows (mType 1) show no status text. Not-started rows (mType
						// 0) show the review result: -1 means rejected, 1 pending and 2 approved.
						// Completed rows (mType 2) show whether the user has left a review: 0
						// means not yet, 1 means done. Any other value leaves the status view
						// unchanged.
						if (itemData.mType == 1) {
							holder.pass.setText("");
						} else if (itemData.mType == 0) {
							if (itemData.reg_check_status == -1) {
								holder.pass.setText("不通过");
							} else if (itemData.reg_check_status == 1) {
								holder.pass.setText("待审核");
							} else if (itemData.reg_check_status == 2) {
								holder.pass.setText("通过");
							}
						} else if (itemData.mType == 2) {
							if (itemData.alreadycomment == 0) {
								holder.pass.setText("未评价");
							} else if (itemData.alreadycomment == 1) {
								holder.pass.setText("已评价");
							}
						}

					}
				}
			}

			return view;
		}
	}
}
