/*
 * Lists a fixed set of business categories that are built locally, with no network request. Each
 * tapped row opens the shop list with that category's sort id, name and type id, and isnormal set
 * to true. onAttach stores the activity, which the adapter's constructor needs for its inflater.
 * onViewCreated finds the pull-to-refresh list. onActivityCreated creates the data list and
 * adapter, attaches the click listener, and then fills the list through reqData.
 */
package com.dorbelor.pm.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.util.LogUtils;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.ShopListActivity;
import com.dorbelor.pm.model.UbSortInfo;

import java.util.ArrayList;

/**
 * 商务通联-全部Fragment
 */
public class BusinessOfAllFragment extends Fragment {
	private PullToRefreshListView mPullRefreshListview;
	private BusinessOfAllAdapter mAdapter;
	public Activity mActivity;
	/**
	 * Created in onActivityCreated before the adapter is attached, so getCount sees an empty list
	 * rather than null.
	 */
	private ArrayList<UbSortInfo> mDataList;
	// 分类名称
	private String[] SortNames = new String[] { "餐饮美食", "购物消费", "休闲娱乐",
			"欢乐出行", "生活服务" };
	// 对应的图标
	private int[] IconIds = new int[] { R.drawable.ic_shop_1,
			R.drawable.ic_shop_2, R.drawable.ic_shop_3, R.drawable.ic_shop_4,
			R.drawable.ic_shop_5 };

	// 点击分类后，请求服务器数据时对应的 type
	private String[] TypeId = new String[] { "101", "102", "103", "104", "105" };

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
		mDataList = new ArrayList<UbSortInfo>();
		ListView mListview = mPullRefreshListview.getRefreshableView();
		// The adapter constructor reads mActivity, so it only works after onAttach has run.
		mAdapter = new BusinessOfAllAdapter();
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter's getItem returns null only when the list is empty, so the null
				// check skips that case.
				UbSortInfo info = (UbSortInfo) ((Adapter) parent.getAdapter())
						.getItem(position);

				if (info != null) {
					Intent intent = new Intent(mActivity,
							ShopListActivity.class);
					intent.putExtra("sortid", info.sortid);
					intent.putExtra("sortname", info.sortname);
					intent.putExtra("typeid", info.typeid);
					intent.putExtra("isnormal", true);
					mActivity.startActivity(intent);
				}
			}
		});
		// This runs after the adapter is set, because reqData calls notifyDataSetChanged on
		// mAdapter.
		reqData();
	}

	/**
	 * 生成本地分类数据
	 */
	public void reqData() {
		// Clearing first means a repeat call rebuilds the same entries instead of appending
		// duplicates.
		mDataList.clear();
		for (int i = 0; i < SortNames.length; i++) {
			UbSortInfo info = new UbSortInfo();
			// sortid is the array index. For example, i = 2 gives sortid 2, the third name,
			// ic_shop_3 and type "103".
			info.sortid = i;
			info.sortname = SortNames[i];
			info.iconId = IconIds[i];
			info.typeid = TypeId[i];
			mDataList.add(info);
		}
		mAdapter.notifyDataSetChanged();
	}

	class BusinessOfAllAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public BusinessOfAllAdapter() {
			mInflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return mDataList != null ? mDataList.size() : 0;
		}

		@Override
		public UbSortInfo getItem(int position) {
			// Returns null only for an empty list. Otherwise an out-of-range position throws from
			// ArrayList.get.
			return mDataList != null && mDataList.size() > 0 ? mDataList
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			UbSortInfo itemData = getItem(position);
			if (itemData == null) {
				return null;
			}
			// The first inflation of a row stores its icon and title views in the row's tag, and
			// recycled rows read them back instead of calling findViewById again.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.fragment_unionbusiness_item, parent, false);
				holder = new ViewHolder();
				holder.mIcon = (ImageView) convertView
						.findViewById(R.id.business_icon);
				holder.mTitle = (TextView) convertView
						.findViewById(R.id.business_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (itemData != null) {
				holder.mIcon.setImageResource(itemData.iconId);
				holder.mTitle.setText(itemData.sortname);
			}

			return convertView;
		}
	}

	/**
	 * Static so that it holds no reference to the fragment instance.
	 */
	static class ViewHolder {
		ImageView mIcon;
		TextView mTitle;
	}
}
