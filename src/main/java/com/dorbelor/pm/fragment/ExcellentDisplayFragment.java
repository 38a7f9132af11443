/*
 * Shows a pull-to-refresh list of pearl items for one type id, loaded page by page from the
 * server. loadData starts the first request once, and reqPearls builds an HttpAdapter whose
 * listener parses each response and posts code 0, 1 or 2 to handler. The handler merges pages into
 * mDataList, stores that list in the RequestUtils map under mTypeId and refreshes the adapter.
 * onResume restores the list from that map, and tapping a row opens ExcellentDetailActivity. If
 * setTypeId runs before onActivityCreated, the first load starts there; otherwise a caller must
 * call loadData.
 */
package com.dorbelor.pm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.ExcellentDetailActivity;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.reqbean.RqPearlsInfo;
import com.dorbelor.pm.model.PearlInfo;
import com.dorbelor.pm.utils.GlobalValue;
import com.dorbelor.pm.utils.RequestUtils;
import com.dorbelor.pm.views.adapter.ExcellentAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExcellentDisplayFragment extends  Fragment {
	private Activity mActivity;
	/**
	 * Page number of the last successful response; a pull-up asks for mPageId + 1.
	 */
	private int mPageId;
	/**
	 * Total page count reported by the last successful response; loadData starts it at 1.
	 */
	private int mPages;
	private PullToRefreshListView mPullRefreshListview;
	private ArrayList<PearlInfo> mDataList = new ArrayList<PearlInfo>();
	private ExcellentAdapter mAdapter;
	/**
	 * Last parsed response, written in the network callback and read by handler case 0.
	 */
	private RqPearlsInfo mPearlInfo;
	/**
	 * Set by loadData so that the first request runs only once per fragment instance.
	 */
	private boolean mInitOK;
	private int mTypeId;
	private HttpAdapter httpAdapter;
	/**
	 * Intent extra key for the type id that is passed to the detail screen.
	 */
	private static final String TypeId = "TypeId";
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtils.e("onAttach");
		mActivity = activity;
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		LogUtils.e("onCreateView");
		return inflater.inflate(R.layout.fragment_excellent_display_layout, container,false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogUtils.e("onViewCreated");
		super.onViewCreated(view, savedInstanceState);
		mPullRefreshListview = (PullToRefreshListView) view.findViewById(R.id.excellent_pull_refresh_listview);
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LogUtils.e("onActivityCreated");
		// Needs mPullRefreshListview, which onViewCreated sets just before this callback.
		ListView mListview = mPullRefreshListview.getRefreshableView();
		mAdapter = new ExcellentAdapter(mActivity);
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View parentView,
					int position, long id) {
				Object obj = parent.getAdapter().getItem(position);
				PearlInfo info = (PearlInfo)obj;
				if(info !=null){
					Intent intent = new Intent(mActivity,ExcellentDetailActivity.class);
					// The detail indexes the pearl list, which the pull-to-refresh header row precedes.
					intent.putExtra("position", position - ((ListView) parent).getHeaderViewsCount());
					intent.putExtra(TypeId, mTypeId);
					mActivity.startActivity(intent);
				}
				
			}
		});
		mPullRefreshListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// httpAdapter stays null until reqPearls has run once. Pulls reuse it and skip the
				// mPages check in reqPearls. Pull-down reloads from page 1, which replaces the list.
				if(httpAdapter!=null){
				httpAdapter.reqPearls(mTypeId, 1,GlobalValue.sRegistVtinfo.vnum);
				}

			}
			// After page 2 has loaded, this asks for page 3. An empty page makes the listener post
			// message 1, which turns pulling off.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				if(httpAdapter!=null){
				httpAdapter.reqPearls(mTypeId, mPageId+1,GlobalValue.sRegistVtinfo.vnum);
				}
			}
		});
		// A type id of 0 means none has been set yet, so nothing loads until loadData is called.
		if(mTypeId != 0){
			loadData(mTypeId);
		}
		
	}


	/**
	 * Message 0 delivers a page of data, 1 means the server returned no pearls, and 2 covers any
	 * failure. Each case ends the refresh animation.
	 */
	public Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case 0:
				// Page 1 (the first load or a pull-down) replaces the list; later pages append to
				// it. The list object stays the one shared with the cache.
				if(mPearlInfo.pageid == 1) mDataList.clear();
				mDataList.addAll(mPearlInfo.pearls);
				if(RequestUtils.getInstance().getPearlInfoListHashMap() != null){
					RequestUtils.getInstance().getPearlInfoListHashMap().put(mTypeId, mDataList);
				}
				mAdapter.updateData(mDataList);
				mAdapter.notifyDataSetChanged();
				mPullRefreshListview.onRefreshComplete();
				break;
			case 1:
				ToastHelper.makeTextShow(mActivity, "\u5df2\u52a0\u8f7d\u5b8c\u5168\u90e8\u6570\u636e", ToastHelper.LENGTH_SHORT);
				mPullRefreshListview.onRefreshComplete();
				// DISABLED turns off both pull directions, so pull-down reloading also stops for
				// this list.
				mPullRefreshListview.setMode(PullToRefreshBase.Mode.DISABLED);
				break;
			case 2:
				mPullRefreshListview.onRefreshComplete();
				break;
			}
		};
	};
	
	

	@Override
	public void onResume() {
		super.onResume();
		// The cached list object replaces mDataList, so later pages from handler are appended to
		// the same list the map holds.
		if(RequestUtils.getInstance().getPearlInfoListHashMap() != null 
				&& RequestUtils.getInstance().getPearlInfoListHashMap().containsKey(mTypeId)){
			
			mDataList = (ArrayList<PearlInfo>) RequestUtils.getInstance().getPearlInfoListHashMap().get(mTypeId);
			if(mDataList != null){
				mAdapter.updateData(mDataList);
				mAdapter.notifyDataSetChanged();
			}
		}
	}




	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the whole shared map, so the cached lists of every type id are dropped, not only
		// mTypeId's.
		if(RequestUtils.getInstance().getPearlInfoListHashMap() != null ){
			RequestUtils.getInstance().getPearlInfoListHashMap().clear();
		}
	}


	/**
	 * Only the first non-zero type id is kept; later calls change nothing.
	 */
	public void setTypeId(int typeid){
		if(mTypeId == 0 && typeid != 0)
		mTypeId = typeid;
	}

	public void loadData(int typeid){
		if(!mInitOK){
		mPages = 1;
		mPageId = 1;
		mTypeId = typeid;
		reqPearls(mActivity,typeid, mPageId);
		mInitOK = true;
		}
	}

	/**
	 * Each call replaces httpAdapter, and the pull listeners reuse it. The page check below
	 * compares the fields, not pageid: after loadData both fields are 1, so 1 >= 1 and the request
	 * is sent.
	 */
	public void reqPearls(Context context,final int typeid,final int pageid){
		httpAdapter = new HttpAdapter(context, new IConnectListener(){
			@Override
			public void onStart(THttpRequest request) {

			}
			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				if (response == null) {
					handler.sendEmptyMessage(2);
					return;
				}
				// Only response type 2 is handled; other types post no message.
				if(response.getResponseType() == 2){				
						try{
						
							JSONObject json = (JSONObject)response.getResponse();
							// Status 1 under "result" means success. Other statuses and parse
							// errors send message 2.
							int status = json.getJSONObject("result").getInt("status");
							if(status == 1){
							mPearlInfo = JSON.parseObject(json.toString(), RqPearlsInfo.class);
							// A null or empty pearls list is read as the end of the data and sends
							// message 1.
							if(mPearlInfo.pearls!=null && mPearlInfo.pearls.size()>0){
								// Both fields are updated before message 0 is posted, so the next
								// pull-up uses the new page id.
								mPages = mPearlInfo.pages;
								mPageId = mPearlInfo.pageid;
								handler.sendEmptyMessage(0);
							}else{
								handler.sendEmptyMessage(1);
							}
							}else{
								handler.sendEmptyMessage(2);
							}
						} catch(JSONException e){
							e.printStackTrace();
							handler.sendEmptyMessage(2);
						}
				}
			}
			@Override
			public void onException(THttpRequest request, int errorCode) {
				handler.sendEmptyMessage(2);
			}
		});
		if(mPages >= mPageId){
			httpAdapter.reqPearls(typeid, pageid,GlobalValue.sRegistVtinfo.vnum);
		}else{
			ToastHelper.makeTextShow(getActivity(), "\u5df2\u6ca1\u6709\u66f4\u591a\u5185\u5bb9\u4e86", ToastHelper.LENGTH_SHORT);
		}
		
	}
		
}
