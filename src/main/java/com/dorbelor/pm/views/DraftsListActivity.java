/*
 * Lists the user's locally saved drafts. Each time the screen resumes, loadData checks the global
 * visitor and blacklist flags, and for a registered user reads every ActDetailInfo row whose actid
 * column equals "0" from the local database into mDataList. ActListAdapter then renders each entry
 * as a draft row. Tapping a row whose _id is positive starts CreateActivity with that id passed as
 * the "draft_id" extra.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.activity.BaseActivity;
import com.dorbelor.pm.R;
import com.dorbelor.pm.model.ActDetailInfo;
import com.dorbelor.pm.utils.GlobalValue;

import java.util.ArrayList;
import java.util.List;

public class DraftsListActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTitleView;
	/**
	 * Shared between loadData, which writes it, and the adapter, which reads it. It is cleared and
	 * refilled in place, so the adapter always reads this same list object.
	 */
	private ArrayList<ActDetailInfo> mDataList = new ArrayList<ActDetailInfo>();
	private ActListAdapter mAdapter;
	PullToRefreshListView mListPage;

	private TextView mTipText;
	Button leftButton;
	Button rightButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_create_act);

		mTitleView = (TextView) findViewById(R.id.topbar_title);
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		leftButton.setOnClickListener(this);
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.INVISIBLE);
		mListPage = (PullToRefreshListView) findViewById(R.id.my_activity_list);

		// The title reads "drafts box".
		mTitleView.setText("草稿箱");

		mTipText = (TextView) findViewById(R.id.text);

		mListPage.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent;
				// The row's object comes from the list's adapter. A null result, for example a
				// position past the end of mDataList, makes the tap do nothing.
				ActDetailInfo mActInfo = (ActDetailInfo) ((Adapter) parent
						.getAdapter()).getItem(pos);
				if (mActInfo != null) {
					intent = null;
					if (mActInfo._id > 0) {
						intent = new Intent(DraftsListActivity.this,
								CreateActivity.class);
						intent.putExtra("draft_id", mActInfo._id);
					}

					startActivity(intent);
				}
			}
		});
		mAdapter = new ActListAdapter();
		mListPage.setAdapter(mAdapter);
		// Pull-to-refresh is off, so the list is reloaded only through onResume.
		mListPage.setMode(PullToRefreshBase.Mode.DISABLED);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume makes the list match the database each time the screen comes
		// back to the front.
		loadData();
	}

	public void loadData() {

		// A visitor sees the tip text and no query runs. A blacklisted user gets the tip hidden
		// and no query either. In both cases mDataList keeps whatever it held before.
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
			// A registration number of "0" skips the query entirely, so the list is neither
			// cleared nor refreshed.
			if (GlobalValue.sRegistVtinfo.vnum.equals("0") == false) {
				
				// The list is cleared before the query runs. If the query throws a DbException,
				// itemlist stays null, the list ends up empty, and the adapter is still notified.
				mDataList.clear();
				List<ActDetailInfo> itemlist = null;
				try {
					itemlist = BaseApplication
							.getDataBaseUtils()
							.findAll(Selector.from(ActDetailInfo.class)
									.where("actid", "=", "0"));
				} catch (DbException e) {
					e.printStackTrace();
				}
				if (itemlist != null) {
					mDataList.addAll(itemlist);
				}
				mAdapter.notifyDataSetChanged();
			}
		}

	}

	static class ViewHolder {
		ImageView activtyImage;
		TextView actname;
		TextView pass;
		TextView date;
	}

	/**
	 * Rows reuse convertView through the ViewHolder stored in its tag. A recycled view with no
	 * holder is re-inflated rather than cast.
	 */
	class ActListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ActListAdapter() {
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mDataList != null ? mDataList.size() : 0;
		}

		public ActDetailInfo getItem(int position) {
			return mDataList != null && position < mDataList.size() ? mDataList
					.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder;

			ActDetailInfo itemData = getItem(position);
			if (itemData != null) {
				if (convertView == null) {
					view = mInflater.inflate(R.layout.my_act_list_item, null);
					holder = new ViewHolder();

					holder.activtyImage = (ImageView) view
							.findViewById(R.id.activtyImage);
					holder.actname = (TextView) view.findViewById(R.id.actname);
					holder.pass = (TextView) view.findViewById(R.id.pass);
					holder.date = (TextView) view.findViewById(R.id.date);
					view.setTag(holder);
				} else {
					view = convertView;
					holder = (ViewHolder) view.getTag();
					if (holder == null) {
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
					}
				}
				if (itemData != null) {

					// 初始化UI

					holder.activtyImage
							.setImageResource(R.drawable.ic_drafts);
					holder.actname.setText(itemData.actname);

					holder.date.setText(itemData.getActDraftsTime());
					holder.pass.setText("草稿");
					// Every row is marked "草稿" (draft) in the fixed, fully opaque colour
					// 0xff6f9643, whatever the draft holds.
					holder.pass.setTextColor(0xff6f9643);

				}
			}

			return view;
		}
	}
}
