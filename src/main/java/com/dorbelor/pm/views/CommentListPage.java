/*
 * A pull-to-refresh list that pages in the comments of one activity. initData stores the activity
 * id, resets paging and asks for page 1. Each pull asks for the next page until the page count
 * reported by the server is reached. Responses are parsed through HttpDataPaser and added to
 * mDataList, which CommentAdapter renders. Every outcome posts message 0 to mHandler, which ends
 * the refresh animation.
 */
package com.dorbelor.pm.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqCommentsInfo;
import com.dorbelor.pm.model.CommentInfo;
import com.dorbelor.pm.utils.GlobalValue;

import java.util.ArrayList;

import org.json.JSONObject;

public class CommentListPage extends PullToRefreshListView {

	/**
	 * Paging state: mPageId is the last page loaded (0 means none yet), and mPages is the total
	 * that the last response reported.
	 */
	private int mActId;
	private ArrayList<CommentInfo> mDataList;
	private CommentAdapter mAdapter;
	private int mPageId;
	private int mPages;

	public CommentListPage(Context context) {
		super(context);
		init();
	}

	public CommentListPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mAdapter = new CommentAdapter();
		// Set up before initData runs, so the adapter must handle a null mDataList, and getCount
		// returns 0 in that case.
		setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();

		setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reqData();

			}
		});

	}

	/**
	 * Must be called before any pull, because reqData and getData rely on mDataList, which is
	 * created here. Starting with mPages = 1 and mPageId = 0 lets the first request go out for
	 * page 1.
	 */
	public void initData(int actid) {

		mActId = actid;

		mDataList = new ArrayList<CommentInfo>();
		mPages = 1;
		mPageId = 0;

		reqData();
	}

	public CommentInfo getData(int index) {
		return index >= 0 && index < mDataList.size() ? mDataList.get(index)
				: null;
	}

	private void reqData() {

		// Once the last loaded page reaches the total, no request is sent. With 3 pages and page 3
		// loaded, a pull shows the toast and only stops the refresh animation.
		if (mPageId >= mPages) {
			Toast.makeText(getContext(), "没有更多数据！", Toast.LENGTH_SHORT).show();
			mHandler.sendEmptyMessage(0);
			return;
		}

		HttpAdapter httpAdapter = new HttpAdapter(getContext(),
				new IConnectListener() {

					public void onStart(THttpRequest tHttpRequest) {
					}

					public void onFinish(THttpRequest tHttpRequest,
							IResponse response) {
						// Sent before the response is checked, so the refresh spinner stops even
						// when parsing fails or the response isn't JSON.
						mHandler.sendEmptyMessage(0);

						// response type 2: JSON
						if (response != null
								&& response.getResponseType() == 2) {

							JSONObject obj = (JSONObject) response
									.getResponse();
							RqCommentsInfo rqObj = HttpDataPaser
									.paserCommentsInfo(obj);
							// Only a page newer than the last one loaded is added, so a late or
							// repeated response for a page already shown cannot add its comments
							// twice.
							if (rqObj.pageid > mPageId) {
								mPages = rqObj.pages;
								mPageId = rqObj.pageid;
								mDataList.addAll(rqObj.comments);

								mAdapter.notifyDataSetChanged();
							}

						}

					}

					public void onException(THttpRequest tHttpRequest,
							int reqErrorType) {
						mHandler.sendEmptyMessage(0);
					}
				});
		// Requests the page after the last one loaded, for example page 2 after page 1.
		httpAdapter.reqComments(GlobalValue.sRegistVtinfo.vnum, mActId, mPageId + 1);
	}

	/**
	 * Renders mDataList rows, recycling each row view and caching its child views in a ViewHolder
	 * tag.
	 */
	class CommentAdapter extends BaseAdapter {

		public CommentAdapter() {
		}

		private LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return mDataList != null ? mDataList.size() : 0;
		}

		@Override
		public CommentInfo getItem(int position) {

			return mDataList != null && position < mDataList.size() ? mDataList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			View convertView = null;
			CommentInfo comment = getItem(position);
			if (comment != null) {
				ViewHolder viewHolder;
				if (view == null) {
					convertView = mInflater
							.inflate(R.layout.comment_list_item, null);
					viewHolder = new ViewHolder();
					viewHolder.imageView1 = (ImageView) convertView
							.findViewById(R.id.imageView1);
					viewHolder.comment = (TextView) convertView
							.findViewById(R.id.comment);
					viewHolder.name = (TextView) convertView
							.findViewById(R.id.name);
					viewHolder.time = (TextView) convertView
							.findViewById(R.id.time);
					convertView.setTag(viewHolder);
				} else {
					convertView = view;
					viewHolder = (ViewHolder) convertView.getTag();
				}
				String url = comment.pic;
				// A picture path that doesn't start with http is treated as relative and given the
				// upload folder prefix.
				if (!TextUtil.StartWithHttp(url)) {
					url = "http://files.example/volunteer/upload/" + url;
				}
				ImageLoader.getInstance().displayImage(
						url,
						viewHolder.imageView1,
						BaseApplication.getInstance()
								.getDisplayImageOptions());

				viewHolder.comment.setText(comment.comment);

				viewHolder.name.setText(comment.vname);

				viewHolder.time.setText(comment.ctime);

			}
			return convertView;
		}

	}

	static class ViewHolder {
		ImageView imageView1;
		TextView comment;
		TextView name;
		TextView time;
	}

	/**
	 * Message 0 ends the pull-to-refresh animation; the network callbacks post it here instead of
	 * calling onRefreshComplete directly.
	 */
	Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 0: {
				onRefreshComplete();
			}
				break;

			}
		};
	};

}
