/*
 * A pull-to-refresh list of shops with two modes chosen by initData. In normal mode it pages
 * through the shops of a type, requesting mPageId+1 on each pull. In nearby mode it makes a single
 * request by location and disables pulling. Network callbacks never touch the list directly; they
 * post to handler, where message 1 appends a parsed list and redraws, and message 2 ends the pull
 * indicator and dismisses the loading dialog. For nearby mode, setLocation must be called before
 * initData, because reqNearlyData sends the stored coordinates. mIsNormal also hides the distance
 * line in normal mode.
 */
package com.dorbelor.pm.views.home;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqShoplistInfo;
import com.dorbelor.pm.model.ShopInfo;
import com.dorbelor.pm.utils.LoadDialog;

import java.util.ArrayList;

import org.json.JSONObject;

public class ShopListView extends PullToRefreshListView{
	
	private ActListAdapter mAdapter;
	private ArrayList<ShopInfo> mDataList;
	private String mTypeId;
	private String mLongitude;
	private String mLatitude;
	private int mPages;
	private int mPageId;
	private boolean mIsNormal;
	
	public ShopListView(Context context) {
		super(context);
		init();
	}

	public ShopListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		mAdapter = new ActListAdapter();
		setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reqNormalData();
			
			}
		
		});
	}
	
	public void setLocation(String longitude,String latitude){
		mLongitude = longitude;
		mLatitude = latitude;
	}
	
	/**
	 * Resets the list and the paging, so calling it again starts a fresh list for the given type
	 * and mode.
	 */
	public void initData(String type,boolean isNormal){
		mIsNormal = isNormal;
		mTypeId = type;
		mDataList = new ArrayList<ShopInfo>();
		mPages = 1;
		mPageId = 0;
		if(mIsNormal){
			reqNormalData();
		}else{
			reqNearlyData();
			// Nearby results come in one unpaged request, so pulling for more is turned off.
			setMode(PullToRefreshBase.Mode.DISABLED);
		}
		
	}
	
	public ShopInfo getData(int index){
		return index >=0 && index < mDataList.size() ? mDataList.get(index) : null;
	}
	
	private void reqNormalData(){
		if(mPageId >= mPages){
			Toast.makeText(getContext(), "没有更多数据！", Toast.LENGTH_SHORT).show();
			// Even with no request, message 2 is sent so the pull indicator stops.
			handler.sendEmptyMessage(2);
		}else {
			// The dialog shown here is dismissed through message 2, which both onFinish and
			// onException send.
			LoadDialog.showDialg(getContext(), "努力加载中...");
			HttpAdapter httpAdapter = new HttpAdapter(getContext(), new IConnectListener() {
				
				@Override
				public void onStart(THttpRequest request) {
					
				}
				
				@Override
				public void onFinish(THttpRequest request, IResponse response) {
					// Sent before any check, so the indicator and dialog end even on a null or
					// unparsed response.
					handler.sendEmptyMessage(2);
					if(response != null){
						if(response.getResponseType() == 2){
							JSONObject json = (JSONObject) response.getResponse();
							RqShoplistInfo info = HttpDataPaser.paserShopListInfo(json);
							// Pages not beyond the last accepted one are dropped, so a repeated
							// reply adds nothing.
							if(info.pageid > mPageId){
								mPages = info.pages;
								mPageId = info.pageid;
								Message msg = new Message();
								msg.what = 1;
								msg.obj = info.dealers;
								// The parsed dealers go to the handler, so mDataList and the
								// adapter are changed on the handler's thread.
								handler.sendMessage(msg);
							}
						}
					}
				}
				
				@Override
				public void onException(THttpRequest request, int code) {
					handler.sendEmptyMessage(2);
				}
				
			});
			httpAdapter.reqShopListByType(mTypeId,mPageId+1);
		}
	}
	
	private void reqNearlyData(){
		HttpAdapter httpAdapter = new HttpAdapter(getContext(), new IConnectListener() {
			
			@Override
			public void onStart(THttpRequest request) {
				
			}
			
			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				if(response != null){
					if(response.getResponseType() == 2){
						JSONObject json = (JSONObject) response.getResponse();
						ArrayList<ShopInfo> list = HttpDataPaser.paserNearShopList(json);
						Message msg = new Message();
						msg.what = 1;
						msg.obj = list;
						handler.sendMessage(msg);
						
					}
				}
			}
			
			@Override
			public void onException(THttpRequest request, int code) {
				
			}
			
		});
		httpAdapter.reqNearShops(mTypeId,mLongitude, mLatitude);
	}
	
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// The instanceof check keeps an unexpected payload from being cast and appended.
				if(msg.obj != null && msg.obj instanceof ArrayList){
					ArrayList<ShopInfo> info = (ArrayList<ShopInfo>) msg.obj;
					mDataList.addAll(info);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				onRefreshComplete();
				LoadDialog.dismissDialog();
				break;
			}
		};
	};
	
	class ActListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ActListAdapter() {
			super();
			mInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		
		}

		@Override
		public int getCount() {
			return mDataList != null ? mDataList.size() : 0;
		}

		@Override
		public ShopInfo getItem(int position) {
			return mDataList != null && position < mDataList.size() ? mDataList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			View retView = view;
			ShopInfo itemData = getItem(position);
			if (itemData == null)
				return null;
			ViewHolder holder;
			if (view == null) {
				retView = mInflater.inflate(R.layout.activity_shoplist_item, null);
				holder = new ViewHolder();
				holder.mText1 = (TextView) retView.findViewById(R.id.text1);
				holder.mText2= (TextView) retView.findViewById(R.id.text2);
				// Visibility is chosen only when a row is first inflated; recycled rows keep the
				// setting made for the mode.
				if(mIsNormal){
					holder.mText2.setVisibility(View.GONE);
				}else{
					holder.mText2.setVisibility(View.VISIBLE);
				}
				retView.setTag(holder);
			} else {
				holder = (ViewHolder) retView.getTag();
			}
			if (itemData != null) {
				holder.mText1.setText(itemData.name);
				// The distance is always written, even when the line is hidden in normal mode.
				holder.mText2.setText("距离：" + itemData.distance);
			}
			return retView;

		}
	}

	static class ViewHolder {
		// 商家名称
		TextView mText1;
		// 距离
		TextView mText2;
		TextView mText3;
		TextView mText4;
		TextView mText5;
	}

	
}
