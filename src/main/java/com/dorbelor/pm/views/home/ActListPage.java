/*
 * A pull-to-refresh list of activities, fetched from the server one page at a time. Before
 * anything has been fetched, it shows the rows cached in the local database. When the first page
 * arrives, it replaces that cache with the new page. Each fetched page is appended to
 * mDataListAll, which holds every item loaded so far, while mDataList is the list the adapter
 * shows, rebuilt by filterData from mDataListAll and the current search text. initData must run
 * before a pull or a getData call, because those paths use the lists it creates. Praise clicks
 * send a request and, on success, change the item's counters and redraw the list through mHandler.
 */
package com.dorbelor.pm.views.home;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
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
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.TextUtil;
import com.message.ui.utils.UIUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqActList;
import com.dorbelor.pm.model.ActInfo;
import com.dorbelor.pm.model.ActInfo_ActList;
import com.dorbelor.pm.utils.GlobalValue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ActListPage extends PullToRefreshListView{
	
	private ActListAdapter mAdapter;
	private ArrayList<ActInfo> mDataList;
	private ArrayList<ActInfo> mDataListAll;
	/**
	 * Total page count reported by the last accepted response; requests stop once mPageId reaches
	 * it.
	 */
	private int mPages;
	/**
	 * Last page accepted, so the next request asks for mPageId+1. For example, after initData 0 <
	 * 1 requests page 1, and a reply of pages=3, pageid=1 makes the next pull request page 2.
	 */
	private int mPageId;
	/**
	 * Current filter text, kept so getView can highlight it in titles.
	 */
	private String search ="";
	public ActListPage(Context context) {
		super(context);
		init();
	}

	public ActListPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * mDataList is still null here, so the adapter's null checks keep the list empty until
	 * initData runs.
	 */
	private void init(){
		mAdapter = new ActListAdapter();
		setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				reqData();
			}
		
		});
	}
	
	/**
	 * Resets the lists, the paging and the filter, then requests page 1.
	 */
	public void initData(){
		search ="";
		mDataList = new ArrayList<ActInfo>();
		mDataListAll = new ArrayList<ActInfo>();
		mPages = 1;
		mPageId = 0;
		reqData();
	}
	
	/**
	 * Indexes the filtered list, so positions match what is on screen; out-of-range indexes give
	 * null.
	 */
	public ActInfo getData(int index){
		return index >= 0 && index < mDataList.size() ? mDataList.get(index) : null;
	}
	
	private void reqData(){
		// When every page is loaded, shows a toast and ends the pull indicator without any
		// request.
		if(mPageId >= mPages){
			Toast.makeText(getContext(), "没有更多数据！", Toast.LENGTH_SHORT).show();
			onRefreshComplete();
		}else {
			// With nothing fetched yet, cached rows are shown at once; the assignment to a list of
			// ActInfo requires ActInfo_ActList to be an ActInfo.
			if(mDataListAll == null || mDataListAll.size() == 0){
				try {
					List<ActInfo_ActList> dataList = BaseApplication.getDataBaseUtils().findAll(Selector.from(ActInfo_ActList.class));
					if(dataList != null){
						mDataList.clear();
						mDataList.addAll(dataList);
						mAdapter.notifyDataSetChanged();
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
				
			}
			HttpAdapter httpAdapter = new HttpAdapter(getContext(), new IConnectListener() {
				
				@Override
				public void onStart(THttpRequest request) {
					
				}
				
				@Override
				public void onFinish(THttpRequest request, IResponse response) {
					// A null response leaves the pull indicator running, because onRefreshComplete
					// runs only inside this check.
					if(response != null){
						ActListPage.this.onRefreshComplete();
						// Only a response of type 2 is parsed, and its payload is cast to
						// JSONObject.
						if(response.getResponseType() == 2){
							JSONObject json = (JSONObject) response.getResponse();
							RqActList info = HttpDataPaser.paserActList(json);
							// A page that is not beyond the last accepted one is ignored, so a
							// repeated or stale reply adds no duplicates.
							if(info.pageid > mPageId){
								mPages = info.pages;
								mPageId = info.pageid;
								// On the first page, the cached rows shown earlier are removed and
								// the database table is replaced with this page. Delete and save
								// are caught separately, so a failed delete still attempts the
								// save.
								if(mDataListAll.size() == 0){
									mDataList.clear();
									List<ActInfo_ActList> list = ActInfo_ActList.CreateFromParentList(info.acts);
									try {
										BaseApplication.getDataBaseUtils().deleteAll(ActInfo_ActList.class);
									} catch (Exception e) {
										e.printStackTrace();
									}
									try {
										BaseApplication.getDataBaseUtils().saveAll(list);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								
								mDataList.addAll(info.acts);
								mDataListAll.addAll(info.acts);
								// Reapplies the current search, which replaces mDataList with a
								// filtered copy of mDataListAll, so new items respect the active
								// filter.
								filterData(search);
							}
						}
					}
				}
				
				@Override
				public void onException(THttpRequest request, int code) {
					ActListPage.this.onRefreshComplete();
				}
				
			});
			// isLoad is false only when nothing has been fetched yet.
			boolean isLoad = true; 
			if(mDataListAll == null || mDataListAll.size() == 0)
				isLoad = false;
			// Visitors send the literal identifier "visitor" instead of a registered number.
			if(GlobalValue.sIsVisitor){
				httpAdapter.reqActLists("visitor",mPageId+1,isLoad);
			}else{
				httpAdapter.reqActLists(GlobalValue.sRegistVtinfo.vnum,mPageId+1,isLoad);
			}
		}
	}

	/**
	 * Built with no Looper argument, so it runs on the thread that created the view; the praise
	 * callback posts message 0 here to refresh the rows.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mAdapter.notifyDataSetChanged();
				break;

			}
		};
	};
	
	/**
	 * nice is 1 to add a praise and 0 to remove it. On success the item is changed in place; for
	 * example, flag 0 and nice 5 become flag 1 and nice 6.
	 */
	private void reqSendPraise(final ActInfo itemData,final int nice){
		HttpAdapter httpAdapter = new HttpAdapter(getContext(), new IConnectListener() {
			
			@Override
			public void onStart(THttpRequest request) {
				
			}
			
			@Override
			public void onFinish(THttpRequest request, IResponse response) {
				if(response != null){
					ActListPage.this.onRefreshComplete();
					if(response.getResponseType() == 2){
						if(nice == 1){
							itemData.flag = 1;
							itemData.nice++;
						}else{
							itemData.flag = 0;
							itemData.nice--;
						}
						mHandler.sendEmptyMessage(0); 
					}
				}
			}
			
			@Override
			public void onException(THttpRequest request, int code) {
				ActListPage.this.onRefreshComplete();
			}
		});
		httpAdapter.reqSendPraise(GlobalValue.sRegistVtinfo.vnum, itemData.actid, nice);
	
	}

	
	class ActListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private DisplayImageOptions options;  

		public ActListAdapter() {
			super();
			mInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// The same placeholder drawable is passed for all three image states.
			options = BaseApplication.getInstance().getDisplayImageOptions(R.drawable.image_small_loding,
					R.drawable.image_small_loding,R.drawable.image_small_loding);  
		}

		@Override
		public int getCount() {
			return mDataList != null ? mDataList.size() : 0;
		}

		@Override
		public ActInfo getItem(int position) {
			// Checks only the upper bound, because the list view supplies non-negative positions.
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
			final ActInfo itemData = getItem(position);
			if (itemData == null)
				return null;
			ViewHolder holder;
			if (view == null) {
				retView = mInflater.inflate(R.layout.act_list_item, parent, false);
				holder = new ViewHolder();
				holder.activtyImage = (ImageView) retView.findViewById(R.id.activtyImage);  
				holder.titleTextView = (TextView) retView.findViewById(R.id.titleTextView); 
				holder.beginTime =  (TextView) retView.findViewById(R.id.beginTime);
				holder.content  =  (TextView) retView.findViewById(R.id.content);
				holder.actTime  =  (TextView) retView.findViewById(R.id.actTime); 
				holder.praiseImage =  (ImageView) retView.findViewById(R.id.praiseImage);
				holder.praiseNumber = (TextView) retView.findViewById(R.id.praiseNumber);
				retView.setTag(holder);
			} else {
				holder = (ViewHolder) retView.getTag();
			}
			if (itemData != null) {
				//设置图片
				String imgURL = itemData.actpic;
	  				// Image names without an http prefix are treated as relative and joined to a
	  				// fixed upload base URL.
	  				if(!TextUtil.StartWithHttp(imgURL)) {
	  					imgURL =  "http://images.example/volunteer/upload/" + imgURL;
	   			 	}
	  				ImageLoader.getInstance().displayImage(imgURL, holder.activtyImage, options);
	  				
				//设置标题
				final String name = itemData.actname;
				if(!TextUtils.isEmpty(name)){
					// When UIUtils.hasHoneycomb() is true, the first match of search in the title
					// is coloured blue. For example, the name "beach cleanup" with search "clean"
					// gives index 6 and a span from 6 to 11.
					if(UIUtils.hasHoneycomb()){
						SpannableString spanString = new SpannableString(name);
						int index = name.indexOf(search);
						// The empty check matters because indexOf("") returns 0, which would
						// otherwise colour a zero-length span.
						if(!TextUtils.isEmpty(search) && index != -1){
							 ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#0091ff"));  
							 spanString.setSpan(span, index, index+search.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						holder.titleTextView.setText(spanString);
					}else{
						holder.titleTextView.setText(name);
					}
				}else{
					holder.titleTextView.setText("");
				}
				//设置开始时间
				String[] time_split = itemData.actstarttime.split("-");
				String beginTimeTextString = "";
				
				if(time_split.length != 0){	
					try {
						// Shows the month from the second dash-separated part and the day from the
						// first two characters of the third part. Too few parts or a short day
						// throws and falls back to the raw start time.
						beginTimeTextString = time_split[1] + "月" + time_split[2].substring(0, 2) +"日"; 
					} catch (Exception e) {
						beginTimeTextString = itemData.actstarttime;
					}
				}
				holder.beginTime.setText(beginTimeTextString);
				
				//设置活动内容
				holder.content.setText(itemData.actdetails);
				
				//设置活动时间
				String actTimeString;
 				try {
 					// Keeps the first ten characters; a shorter value makes substring throw, and
 					// the whole string is then shown.
 					actTimeString = itemData.acttime.substring(0, 10);
				} catch (Exception e) {
					actTimeString = itemData.acttime;
				}
				holder.actTime.setText(actTimeString);
				
				//游客身份时设置点赞图片
				if(GlobalValue.sIsVisitor){
					holder.praiseImage.setImageResource(R.drawable.good_show_normal);
				}else{
					if(itemData.flag == 1)
						holder.praiseImage.setImageResource(R.drawable.good_show_pressed);
					else
						holder.praiseImage.setImageResource(R.drawable.good_show_normal);
				}
				
				// The listener is set again on each bind, so a recycled row toggles the item it
				// currently shows.
				holder.praiseImage.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if(GlobalValue.sIsVisitor){
							Toast.makeText(getContext(), "游客身份不能点赞！", Toast.LENGTH_SHORT).show();
						}else{
							if(itemData.flag == 1){
								reqSendPraise(itemData,0);
							}else{
								reqSendPraise(itemData,1);
							}
						}
					}
				}); 
				
				// Concatenating with "" passes a string, since setText with a bare int would be
				// read as a resource id.
				holder.praiseNumber.setText(itemData.nice+"");

			}
			return retView;

		}
	}

	static class ViewHolder {
		// 活动图片
		ImageView activtyImage;
		// 活动标题
		TextView titleTextView;
		//开始时间
		TextView beginTime;
		//内容
		TextView content;
		
		//活动时间
		TextView actTime;
		//点赞图标和点赞数
		ImageView praiseImage;
		TextView praiseNumber;
	}
	
	/**
	 * An empty filter restores every loaded item. Otherwise an item is kept when its name contains
	 * the filter or when CharacterParser's getSelling of the name starts with it. A new list is
	 * assigned each time, so mDataListAll is never changed here.
	 */
	public void filterData(String filterStr){
		ArrayList<ActInfo> filterDateList = new ArrayList<ActInfo>();
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList.addAll(mDataListAll);
		} else {
			filterDateList.clear();
			if(mDataList != null){
				for (ActInfo sortModel : mDataListAll) {
					String name = sortModel.actname;
					if (name != null && (name.indexOf(filterStr.toString()) != -1
							|| CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString()))) {
						filterDateList.add(sortModel);
					}
				}
			}
		}
		mDataList = filterDateList;
		search = filterStr;
		mAdapter.notifyDataSetChanged();
	}
	
}
