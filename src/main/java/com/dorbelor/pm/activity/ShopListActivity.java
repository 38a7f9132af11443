/*
 * Paged shop list for one type that loads the next page each time the list is pulled. initData
 * resets the paging state and requests the first page only when normal sorting is asked for. Each
 * later pull calls reqNormalData again. Network callbacks reach the UI only through the handler:
 * message 1 appends a page of shops to the adapter, and message 2 ends the refresh animation and
 * closes the loading dialog. Tapping a row opens ShopDetailActivity with that ShopInfo.
 */
package com.dorbelor.pm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.reqbean.RqShoplistInfo;
import com.dorbelor.pm.model.ShopInfo;
import com.dorbelor.pm.utils.LoadDialog;
import com.dorbelor.pm.views.adapter.ShopBusinessAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 商家列表 页面
 */
public class ShopListActivity extends BaseActivity {
	private PullToRefreshListView mPullRefreshListview; //下拉刷新
	/**
	 * Holds every page loaded so far; the adapter is handed this whole list after each append.
	 */
	private ArrayList<ShopInfo> mDataList;//数据副本
	private ShopBusinessAdapter mAdapter; // 数据适配器
	
	/**
	 * initData sets mPages to 1 and mPageId to 0, so the first request always passes the limit
	 * check and asks for page 1.
	 */
	private int mPages; // 总页数
	private int mPageId; // 已加载的页(从0开始)
	private boolean mIsNormal;//是否是正常排序
	private String mTypeId;//类型id
	
	private Button leftButton;
	private TextView topbar_title;
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// A payload that is null or not an ArrayList is ignored, leaving the list
				// unchanged.
				if(msg.obj!=null && msg.obj instanceof ArrayList<?>){
					@SuppressWarnings("unchecked")
					ArrayList<ShopInfo> info  = (ArrayList<ShopInfo>) msg.obj;
					for(ShopInfo userDetail : info){
						mDataList.add(userDetail);
					}
					mAdapter.updateData(mDataList);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				//通知下拉刷新控件，刷新完成～～
				mPullRefreshListview.onRefreshComplete();
				LoadDialog.dismissDialog();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shoplist_layout);
		leftButton = (Button) findViewById(R.id.leftButton);
		topbar_title = (TextView) findViewById(R.id.topbar_title);
		Intent intent=getIntent();
		// The sortid value is read but never stored or used.
		intent.getIntExtra("sortid", 0);//类型id
		String sortName =intent.getStringExtra("sortname");//类型名称
		
		String typeid=intent.getStringExtra("typeid");//请求需要id
		boolean isnormal=intent.getBooleanExtra("isnormal", true);//类型正常排序方式
		if (!TextUtils.isEmpty(sortName)) {
			topbar_title.setText(sortName);
		}
		mPullRefreshListview = (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
		ListView mListview = mPullRefreshListview.getRefreshableView();
		mAdapter = new ShopBusinessAdapter(this);
		mListview.setAdapter(mAdapter);
		// Called before the refresh listener is attached, so the first page is requested as soon
		// as the screen opens.
		initData(typeid,isnormal);
			
		mPullRefreshListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Each pull fetches the next page rather than reloading from the start, so new
				// results are appended below the existing ones.
				reqNormalData();
			}
		});
		
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks up the ShopInfo through the adapter attached to the clicked list; a null
				// item is ignored.
				ShopInfo info=(ShopInfo) ((Adapter) parent.getAdapter()).getItem(position);
				if (info!=null) {
					Intent intent=new Intent(ShopListActivity.this,ShopDetailActivity.class);
					intent.putExtra("shopinfo", info);
					startActivity(intent);
					BaseApplication.getInstance().pushInActivity(ShopListActivity.this);
				}
			}
		});
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShopListActivity.this.finish();
			}
		});
		isNetworkConnectedShow=true;
	}
	
	public void initData(String typeId, boolean isnormal) {
		mIsNormal = isnormal;
		mTypeId=typeId;
		mDataList =  new ArrayList<ShopInfo>();
		mPages = 1;
		mPageId = 0;
		if (mIsNormal) { // 是正常排序
			reqNormalData();
		} 
	}

	/**
	 * 请求 正常排序
	 */
	private void reqNormalData() {
		// Once the accepted page reaches the total, pulling stops requesting. For example, with
		// pages = 3, mPageId becomes 3 after page 3 arrives; the next pull then shows the toast,
		// ends the refresh and disables pull mode entirely.
		if(mPageId >= mPages){
			Toast.makeText(this, "没有更多数据！", Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(2);
			mPullRefreshListview.setMode(PullToRefreshBase.Mode.DISABLED); // 禁用下拉刷新
			return;
		}
		LoadDialog.showDialg(this, "努力加载中...");
		HttpAdapter httpAdapter = new HttpAdapter(this, new IConnectListener() {
			@Override
			public void onStart(THttpRequest request) {
			}

			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				// The refresh state and loading dialog are cleared first, so they close even when
				// the response is not JSON or is discarded below.
				handler.sendEmptyMessage(2);
				// 响应类型2为JSON
				if (response != null && response.getResponseType() == 2) {
					JSONObject json  = (JSONObject) response.getResponse();
					LogUtils.e(json.toString());
					RqShoplistInfo info= JSON.parseObject(json.toString(), RqShoplistInfo.class);
					// Only a page newer than the last accepted one advances the counters and gets
					// shown. A repeated or older page number returns early, so no page is appended
					// twice.
					if (info.pageid>mPageId) {
						mPages=info.pages;
						mPageId=info.pageid;
					}else {
						return;
					}
					Message msg = new Message();
					msg.what = 1;
					msg.obj = info.dealers;
					handler.sendMessage(msg);
				}
			}

			@Override
			public void onException(THttpRequest request, int errorCode) {
				handler.sendEmptyMessage(2);
			}
		});
		
		//业务逻辑
		httpAdapter.reqShopListByType(mTypeId,mPageId+1);
		
	}
}
