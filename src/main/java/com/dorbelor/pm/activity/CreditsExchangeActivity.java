/*
 * Shows the exchangeable coupons one page at a time. reqTicketList asks the server for page
 * mPageId + 1. The reply updates mPageId and mPages and posts the page's tickets to the handler,
 * which appends them to mDataList. Each pull asks for the next page, until mPageId reaches mPages;
 * then pulling is switched off. Tapping a row opens TicketDetailActivity with that coupon.
 */
package com.dorbelor.pm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.message.ui.activity.BaseActivity;
import com.message.ui.constant.ConstantUtil2;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqScoreList;
import com.dorbelor.pm.model.ScoreBean;
import com.dorbelor.pm.utils.LoadDialog;
import com.dorbelor.pm.views.adapter.CreditsExchangeAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 积分兑换 页面：可兑换的电子券列表，下拉加载下一页，点击进入电子券详情
 */
public class CreditsExchangeActivity extends BaseActivity {
	private PullToRefreshListView mPullRefreshListview; // 下拉刷新
	private ArrayList<ScoreBean> mDataList = new ArrayList<ScoreBean>(); // 数据副本
	private CreditsExchangeAdapter mAdapter; // 数据适配器

	/**
	 * Starts at 1 so the first call of reqTicketList passes the stop check and requests page 1;
	 * the server's count replaces it after each accepted reply.
	 */
	private int mPages = 1; // 总页数
	/**
	 * Together with mPages it decides when paging stops. For example, after page 3 of 3 the two
	 * are equal, and the next pull only shows the toast.
	 */
	private int mPageId = 0; // 已加载的页(从0开始)

	/**
	 * Created with the activity, so list updates and the end of the refresh run on the main
	 * thread. Message 1 carries a page to append; message 2 ends the pull animation and closes the
	 * loading dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null && msg.obj instanceof ArrayList<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<ScoreBean> tickets = (ArrayList<ScoreBean>) msg.obj;
					mDataList.addAll(tickets);
					// The adapter is given the whole accumulated list, not only the new page.
					mAdapter.updateData(mDataList);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				// 通知下拉刷新控件，刷新完成
				mPullRefreshListview.onRefreshComplete();
				LoadDialog.dismissDialog();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_creditsexchange_layout);
		findViewById(R.id.leftButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				BaseApplication.getInstance().pushOutActivity(CreditsExchangeActivity.this);
			}
		});

		mPullRefreshListview = (PullToRefreshListView) findViewById(R.id.pull_refresh_listview);
		ListView mListview = mPullRefreshListview.getRefreshableView();
		mAdapter = new CreditsExchangeAdapter(this, mDataList);
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ScoreBean info = (ScoreBean) ((Adapter) parent.getAdapter()).getItem(position);
				if (info != null) {
					Intent intent = new Intent(CreditsExchangeActivity.this, TicketDetailActivity.class);
					intent.putExtra(ConstantUtil2.ScoreBean, info);
					startActivity(intent);
					BaseApplication.getInstance().pushInActivity(CreditsExchangeActivity.this);
				}
			}
		});
		mPullRefreshListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reqTicketList();
			}
		});
		isNetworkConnectedShow = true;
		reqTicketList();
	}

	/**
	 * 请求下一页电子券
	 */
	private void reqTicketList() {
		// Also reached from a pull after the last page. It still sends message 2 so the pull
		// indicator stops spinning.
		if (mPageId >= mPages) {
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
				// Sent before the reply is checked, so the dialog closes whether the reply is
				// used, empty or dropped.
				handler.sendEmptyMessage(2);
				// 响应类型2为JSON
				if (response != null && response.getResponseType() == 2) {
					JSONObject json = (JSONObject) response.getResponse();
					RqScoreList info = HttpDataPaser.paserScoreList(json);
					// 只接收比已加载更新的一页
					if (info.pageid > mPageId) {
						mPages = info.pages;
						mPageId = info.pageid;
						Message msg = new Message();
						msg.what = 1;
						msg.obj = info.tickets;
						handler.sendMessage(msg);
					}
				}
			}

			@Override
			public void onException(THttpRequest request, int errorCode) {
				handler.sendEmptyMessage(2);
			}
		});
		// Pages are numbered from 1 on the server, while mPageId counts loaded pages from 0.
		httpAdapter.reqTicketList(mPageId + 1);
	}
}
