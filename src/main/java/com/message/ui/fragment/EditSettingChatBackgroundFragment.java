/*
 * Shows the preset chat backgrounds from ConstantUtil2.default_chatbackground in a grid, marks the
 * one stored for the user, and stores a new choice when a cell is tapped. newInstance puts the
 * contact group id and contact kid into the arguments. When both are unset, the fragment uses the
 * key from getPublicChatBackground; otherwise it uses the per-contact key from getChatBackground.
 * onActivityCreated reads the stored value and finds its index in the preset array. It hands that
 * index to ImageAdapter before attaching the adapter. The adapter reads the same array and shares
 * the fragment's options, so grid positions map directly to array indexes.
 */
package com.message.ui.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.pelnodor.BaseApplication;
import com.message.ui.constant.ConstantUtil2;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

public class EditSettingChatBackgroundFragment extends Fragment {
	private GridView mGridView;
	/**
	 * Fetched from BaseApplication in onActivityCreated and reused by the click listener for each
	 * write.
	 */
	private SharedPreferences sharedPreferences;
	/**
	 * Read from the fragment arguments, so each instance keeps the ids it was created with,
	 * also after the fragment is restored.
	 */
	private int mContactGroupId;
	/**
	 * Together with mContactGroupId this picks the preference key: an empty kid and group id 0
	 * select the key from getPublicChatBackground.
	 */
	private String mContactKid;
	/**
	 * Read once when the grid is built; clicks write to preferences without updating this field.
	 */
	private  String mChatBackground;
	/**
	 * Built once in onActivityCreated and shared by every grid cell, with memory and disk caching
	 * and EXIF orientation applied.
	 */
	private DisplayImageOptions options;
	
	/**
	 * Pass group id 0 and a null or empty kid to edit the key from getPublicChatBackground instead
	 * of a per-contact one.
	 */
	public static EditSettingChatBackgroundFragment newInstance(int contactGroupId, String contactKid) {
		EditSettingChatBackgroundFragment fragment = new EditSettingChatBackgroundFragment();
		Bundle args = new Bundle();
		args.putInt("contactGroupId", contactGroupId);
		args.putString("contactKid", contactKid);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_settingchatbackground_layout, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no arguments the id stays 0 and the kid null, which falls into the
		// getPublicChatBackground branch below.
		if (getArguments() != null) {
			mContactGroupId = getArguments().getInt("contactGroupId");
			mContactKid = getArguments().getString("contactKid");
		}
		// The null check keeps a single options instance if onActivityCreated runs again on the
		// same fragment object.
		if (options == null) {
			options = new DisplayImageOptions.Builder().
					cacheInMemory(true).cacheOnDisk(true)
					.considerExifParams(true).build();
		} 
		// The adapter goes on the inner GridView, not on the pull-to-refresh wrapper.
		PullToRefreshGridView mPullRefreshGridView = (PullToRefreshGridView) getView().findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		ImageAdapter adapter = new ImageAdapter();
		sharedPreferences = BaseApplication.getInstance().getSharedPreferences();
		
		// Both conditions must hold: kid "abc" with group id 0 still takes the per-contact branch.
		if(TextUtils.isEmpty(mContactKid) && mContactGroupId == 0) {
			// When nothing is stored, the first preset is the default, so cell 0 is marked.
			mChatBackground = sharedPreferences.getString(BaseApplication.getInstance().getPublicChatBackground(BaseApplication.getInstance().getUserId_2()), ConstantUtil2.default_chatbackground[0]);
		} else {
			mChatBackground = sharedPreferences.getString(BaseApplication.getInstance().getChatBackground(BaseApplication.getInstance().getUserId_2(), mContactKid, mContactGroupId), ConstantUtil2.default_chatbackground[0]);
		}			
		// Linear search for the stored value; if it is not one of the presets, no cell is marked
		// and mSelectPosition stays -1. Example: a stored value equal to element 2 gives
		// setSelect(2).
		if(!TextUtils.isEmpty(mChatBackground)) {
			for (int i=0; i<ConstantUtil2.default_chatbackground.length; i++) {
				if(ConstantUtil2.default_chatbackground[i].equals(mChatBackground)) {
					adapter.setSelect(i);
					break;
				}	
			}
		}
		// The selection is set before the adapter is attached, so the first draw already shows the
		// mark without notifyDataSetChanged.
		mGridView.setAdapter(adapter);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//保存背景到shared
				((ImageAdapter)parent.getAdapter()).setSelect(position);
				((ImageAdapter)parent.getAdapter()).notifyDataSetChanged();
				// Same condition as the read above, so the write goes to the key the next opening
				// reads from.
				if(TextUtils.isEmpty(mContactKid) && mContactGroupId == 0) {
					sharedPreferences.edit().putString(BaseApplication.getInstance().getPublicChatBackground(BaseApplication.getInstance().getUserId_2()), ConstantUtil2.default_chatbackground[position]).commit();
				} else {
					// For a per-contact choice, putChatBackgroundIsNotPublic is called with the
					// same ids before the value is committed.
					BaseApplication.getInstance().putChatBackgroundIsNotPublic(BaseApplication.getInstance().getUserId_2(), mContactKid, mContactGroupId);
					sharedPreferences.edit().putString(BaseApplication.getInstance().getChatBackground(BaseApplication.getInstance().getUserId_2(), mContactKid, mContactGroupId), ConstantUtil2.default_chatbackground[position]).commit();
				}		
			}
		});
		
		
	}
	
	public class ImageAdapter extends BaseAdapter {
		/**
		 * -1 means no cell is marked; it is replaced by a preset index through setSelect.
		 */
		private int mSelectPosition = -1;
		
		/**
		 * Only stores the index; the caller must call notifyDataSetChanged for visible cells to
		 * redraw, as the click handler does.
		 */
		public void setSelect(int position) {
			mSelectPosition = position;
		}

		@Override
		public int getCount() {
			// One cell per preset, so positions match indexes in default_chatbackground.
			return ConstantUtil2.default_chatbackground.length;
		}

		@Override
		public Object getItem(int position) {
			
			return ConstantUtil2.default_chatbackground[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
			// Cells are recycled. A holder is created only for a newly inflated cell and is kept
			// in its tag for later binds.
			if(convertView == null) {
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.fragment_setting_chatbackground_item, parent, false);
				holder.image = (ImageView) convertView.findViewById(R.id.chatbackground_image);
				holder.select = (ImageView) convertView.findViewById(R.id.chatbackground_select);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}		
			// Called on every bind, so a recycled cell gets the image for its new position.
			ImageLoader.getInstance().displayImage(ConstantUtil2.default_chatbackground[position], holder.image, options);
			
			// Visibility is set in both branches because a recycled cell may still carry the mark
			// from its earlier position.
			if(mSelectPosition == position) {
				holder.select.setVisibility(View.VISIBLE);
			} else {
				holder.select.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		class ViewHolder {
			ImageView image;
			ImageView select;
		}
		
	}
}
