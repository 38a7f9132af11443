/*
 * Shows shops near the device's location. onActivityCreated sets up the list and calls initData().
 * The first call creates a LocationUtil with this fragment as listener, and later calls restart
 * location instead. onReceived toasts the fix result and posts the location to the handler as
 * message 0. The handler stores the coordinates as strings and calls initData("0", false), which
 * resets paging and requests nearby shops. Network callbacks post message 1 with the shops to
 * append, and message 2 to end the refresh and close the loading dialog, so list and adapter
 * changes happen on the handler's thread.
 */
package com.dorbelor.pm.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.ShopDetailActivity;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqShoplistInfo;
import com.dorbelor.pm.model.ShopInfo;
import com.dorbelor.pm.utils.LoadDialog;
import com.dorbelor.pm.utils.LocationUtil;
import com.dorbelor.pm.views.adapter.ShopBusinessAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 商务通联-附近Fragment
 */
public class BusinessOfNearFragment extends Fragment implements
		LocationUtil.onLocRecvListener {
	private PullToRefreshListView mPullRefreshListview;
	private ShopBusinessAdapter mAdapter;
	public Activity mActivity;
	private ArrayList<ShopInfo> mDataList;
	/**
	 * Longitude and latitude strings written by handler case 0 and sent with reqNearShops.
	 */
	private String mLongitude;
	private String mLatitude;

	/**
	 * Sent as the type of both requests. The location path always sets it to "0".
	 */
	private String mTypeId;

	private boolean mIsNormal;
	/**
	 * 当前第几页
	 */
	private int mPageId;
	/**
	 * 一共几页
	 */
	private int mPages;

	/**
	 * Created on the first initData() call and reused after that.
	 */
	private LocationUtil mLocUtil;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtils.e("onAttach");
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_unionbusiness_layout,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogUtils.e("onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		mPullRefreshListview = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_listview);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView mListview = mPullRefreshListview.getRefreshableView();
		/*
		 * 设置listview在什么情况下显示空view
		 */
		mListview.setEmptyView(getView().findViewById(R.id.empty));
		mAdapter = new ShopBusinessAdapter(mActivity);
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ShopInfo info = (ShopInfo) ((Adapter) parent.getAdapter())
						.getItem(position);
				if (info != null) {
					Intent intent = new Intent(mActivity,
							ShopDetailActivity.class);
					intent.putExtra("shopinfo", info);
					mActivity.startActivity(intent);
					// After starting the detail screen, the host activity is pushed into the
					// application's activity stack.
					BaseApplication.getInstance().pushInActivity(mActivity);
				}
			}
		});
		initData();
	}

	public void initData() {

		// The first call creates the locator. Later calls pause it and ask for a fresh fix, which
		// comes back through onReceived.
		if (mLocUtil == null) {
			mLocUtil = new LocationUtil(mActivity, this);
		} else {
			mLocUtil.pauseLoc();
			mLocUtil.reLocation();
		}
	}

	@Override
	public void onReceived(BDLocation location, int id) {
		// The location type only chooses the toast text. Message 0 is sent in all three cases, so
		// the handler uses whatever coordinates a failed fix carries.
		Message msg = new Message();
		if (location.getLocType() == BDLocation.TypeGpsLocation) {// GPS定位结果
			Toast.makeText(
					mActivity,
					"经纬度： " + location.getLongitude() + " , "
							+ location.getLatitude(), 800).show();
		} else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {// 网络定位结果
			Toast.makeText(mActivity, "当前位置：" + location.getAddrStr(), 800)
					.show();
		} else {// 定位失败
			Toast.makeText(mActivity, "定位失败", 800).show();
		}
		msg.what = 0;
		msg.obj = location;
		handler.sendMessage(msg);
	}

	public void setLocation(String longitude, String latitude) {
		this.mLongitude = longitude;
		this.mLatitude = latitude;
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: {
				BDLocation location = (BDLocation) msg.obj;
				// The doubles are narrowed to float and then turned into text. For example, 116.40
				// becomes "116.4". setLocation takes longitude first.
				float sLat = (float) location.getLatitude();
				float sLng = (float) location.getLongitude();
				setLocation(sLng + "", sLat + "");
				initData("0", false);
			}
				break;
			
			case 1:
				// 获取数据
				if (msg.obj != null) {
					if (msg.obj instanceof ArrayList<?>) {
						@SuppressWarnings("unchecked")
						ArrayList<ShopInfo> info = (ArrayList<ShopInfo>) msg.obj;
						// mDataList was replaced by initData, so a new search starts empty while
						// later pages append to it. The adapter is then handed the same list.
						mDataList.addAll(info);
						mAdapter.updateData(mDataList);
						mAdapter.notifyDataSetChanged();
					}
				}
				break;
			case 2:
				// 加载结束，关闭刷新状态和加载框
				mPullRefreshListview.onRefreshComplete();
				LoadDialog.dismissDialog();
				break;
			}
		};
	};

	public void initData(String type,boolean isNormal) {
		mIsNormal = isNormal;
		mTypeId = type;
		// Resets paging to mPages 1 and mPageId 0, so reqNormalData's check (0 >= 1) passes and
		// the first page is requested.
		mDataList = new ArrayList<ShopInfo>();
		mPages = 1;
		mPageId = 0;
		if (mIsNormal) {
			reqNormalData();
		} else {
			reqNearlyData();
			// Nearby mode makes a single request with no paging, so pull-to-refresh is switched
			// off.
			mPullRefreshListview.setMode(PullToRefreshBase.Mode.DISABLED);
		}
	}

	/**
	 * 获取一般的商务数据
	 */
	private void reqNormalData() {
		// For example, after page 3 of 3, mPageId 3 >= mPages 3, so it shows a toast and ends the
		// refresh without making a request.
		if (mPageId >= mPages) {
			Toast.makeText(mActivity, "没有更多数据！", Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(2);
		} else {
			LoadDialog.showDialg(mActivity, "努力加载中...");
			HttpAdapter httpAdapter = new HttpAdapter(mActivity,
					new IConnectListener() {
						@Override
						public void onStart(THttpRequest arg0) {

						}

						@Override
						public void onFinish(THttpRequest arg0,
								IResponse response) {
							// Message 2 is sent before parsing, so the dialog closes whether or
							// not the response is usable.
							handler.sendEmptyMessage(2);
							if (response != null
									&& response.getResponseType() == 2) {
								JSONObject json = (JSONObject) response
										.getResponse();
								RqShoplistInfo info = JSON.parseObject(
										json.toString(), RqShoplistInfo.class);
								// A page is accepted only if its id is greater than the current
								// one. Repeated or older responses are dropped, and the total page
								// count is taken from the accepted response.
								if (info.pageid > mPageId) {
									mPages = info.pages;
									mPageId = info.pageid;
									Message msg = new Message();
									msg.what = 1;
									msg.obj = info.dealers;
									handler.sendMessage(msg);
								}
							}
						}

						@Override
						public void onException(THttpRequest arg0, int arg1) {
							handler.sendEmptyMessage(2);
						}
					});
			// Asks for the page after the last one loaded.
			httpAdapter.reqShopListByType(mTypeId, mPageId + 1);
		}
	}

	/**
	 * 获取附近的商务数据
	 */
	private void reqNearlyData() {
		// Unlike reqNormalData, this shows no loading dialog and never sends message 2. The shop
		// list is parsed by HttpDataPaser.
		HttpAdapter httpAdapter = new HttpAdapter(mActivity,
				new IConnectListener() {
					@Override
					public void onStart(THttpRequest arg0) {
					}

					@Override
					public void onFinish(THttpRequest arg0, IResponse response) {
						if (response != null
								&& response.getResponseType() == 2) {
							JSONObject json = (JSONObject) response
									.getResponse();
							ArrayList<ShopInfo> list = HttpDataPaser
									.paserNearShopList(json);
							Message msg = new Message();
							msg.what = 1;
							msg.obj = list;
							handler.sendMessage(msg);
						}
					}

					@Override
					public void onException(THttpRequest arg0, int arg1) {
					}
				});
		// Uses the coordinates stored by handler case 0 just before initData ran.
		httpAdapter.reqNearShops(mTypeId, mLongitude, mLatitude);
	}
}
