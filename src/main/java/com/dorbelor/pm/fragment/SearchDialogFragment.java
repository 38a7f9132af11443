/*
 * Searches shops by name and lists the results page by page. search() takes the typed name, clears
 * the old results and resets the page counters. It then calls reqSearchData, which requests page
 * mPageId + 1 for that name. The reply is posted to the handler, which appends the shops and
 * attaches the empty view. Later pages load when the user pulls, and pulling is switched off once
 * all pages are in. The cancel button hides the keyboard and pops the back stack.
 */
package com.dorbelor.pm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.ShopDetailActivity;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqShoplistInfo;
import com.dorbelor.pm.model.ShopInfo;
import com.dorbelor.pm.utils.LoadDialog;
import com.dorbelor.pm.views.adapter.ShopBusinessAdapter;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 商务通联-按名称搜索商家。盖在页面上，返回键或取消退出。
 */
public class SearchDialogFragment extends Fragment implements View.OnClickListener {
	/**
	 * Saved in onAttach and used as the Context for the adapter, dialogs, toasts, the keyboard
	 * service and starting ShopDetailActivity.
	 */
	private Activity mActivity;
	private EditText mSearchEditText;
	private PullToRefreshListView mPullRefreshListview;
	private ShopBusinessAdapter mAdapter;
	private ArrayList<ShopInfo> mDataList = new ArrayList<ShopInfo>();
	/**
	 * The name of the search now being shown; replies for any other name are ignored.
	 */
	private String mName;
	/**
	 * Set to 1 by search() so the first request passes the stop check; after that it holds the
	 * count from the server.
	 */
	private int mPages; // 总页数
	private int mPageId; // 已加载的页

	/**
	 * Created with the fragment, so the list is only changed on the main thread. Message 1 appends
	 * a page of shops; message 2 stops the pull animation and closes the loading dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (msg.obj != null && msg.obj instanceof ArrayList<?>) {
					@SuppressWarnings("unchecked")
					ArrayList<ShopInfo> info = (ArrayList<ShopInfo>) msg.obj;
					mDataList.addAll(info);
					// 有了搜索结果后，空列表才显示“没有找到商家”
					mPullRefreshListview.getRefreshableView().setEmptyView(getView().findViewById(R.id.empty));
					mAdapter.updateData(mDataList);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 2:
				mPullRefreshListview.onRefreshComplete();
				LoadDialog.dismissDialog();
				break;
			}
		};
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_dialog_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSearchEditText = (EditText) view.findViewById(R.id.search_edittext);
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Covers both the keyboard's search action and a hardware Enter press. Only the
				// key-down event counts, so one press does not search twice. Returning true keeps
				// the editor from handling the key itself.
				if (actionId == EditorInfo.IME_ACTION_SEARCH
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					search();
					return true;
				}
				return false;
			}
		});
		view.findViewById(R.id.search_button).setOnClickListener(this);
		view.findViewById(R.id.search_cancel).setOnClickListener(this);

		mPullRefreshListview = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_listview);
		ListView mListview = mPullRefreshListview.getRefreshableView();
		mAdapter = new ShopBusinessAdapter(mActivity, mDataList);
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShopInfo info = (ShopInfo) ((Adapter) parent.getAdapter()).getItem(position);
				if (info != null) {
					Intent intent = new Intent(mActivity, ShopDetailActivity.class);
					intent.putExtra("shopinfo", info);
					mActivity.startActivity(intent);
					BaseApplication.getInstance().pushInActivity(mActivity);
				}
			}
		});
		mPullRefreshListview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reqSearchData();
			}
		});
		// 搜索之前没有可加载的数据
		mPullRefreshListview.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_button:
			search();
			break;
		case R.id.search_cancel:
			hideSoftInput();
			getFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}

	/**
	 * 以输入框中的名称重新搜索，从第一页开始
	 */
	private void search() {
		hideSoftInput();
		String name = mSearchEditText.getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			ToastHelper.makeTextShowFail(mActivity, "请输入搜索内容！", Toast.LENGTH_SHORT);
			return;
		}
		mName = name;
		// Old results are cleared and shown as cleared before the request, so a new name never
		// lists shops from the previous search.
		mDataList.clear();
		mAdapter.notifyDataSetChanged();
		mPages = 1;
		mPageId = 0;
		// Pulling is enabled only once there is a name to page through, and reqSearchData disables
		// it again after the last page.
		mPullRefreshListview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		reqSearchData();
	}

	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * 请求下一页搜索结果
	 */
	private void reqSearchData() {
		// Also reached by a pull after the last page. Message 2 is still sent so the pull
		// indicator stops.
		if (mPageId >= mPages) {
			Toast.makeText(mActivity, "没有更多数据！", Toast.LENGTH_SHORT).show();
			handler.sendEmptyMessage(2);
			mPullRefreshListview.setMode(PullToRefreshBase.Mode.DISABLED);
			return;
		}
		LoadDialog.showDialg(mActivity, "努力加载中...");
		// Captured so the reply can be matched to the search that made it; mName may change before
		// the reply arrives.
		final String name = mName;
		HttpAdapter httpAdapter = new HttpAdapter(mActivity, new IConnectListener() {
			@Override
			public void onStart(THttpRequest request) {
			}

			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				// Sent first, so the dialog closes even when the reply is empty or dropped.
				handler.sendEmptyMessage(2);
				if (response != null && response.getResponseType() == 2) {
					JSONObject json = (JSONObject) response.getResponse();
					RqShoplistInfo info = HttpDataPaser.paserShopListInfo(json);
					// 只接收当前搜索的、比已加载更新的一页
					if (name.equals(mName) && info.pageid > mPageId) {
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
			public void onException(THttpRequest request, int errorCode) {
				handler.sendEmptyMessage(2);
			}
		});
		// Asks for the page after the last one loaded, for the name captured above.
		httpAdapter.reqShopSearch(name, mPageId + 1);
	}
}
