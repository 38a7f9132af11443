/*
 * Shows a group's members as cells in a grid, followed by extra cells for adding or removing
 * members. update stores the member list and works out how many extra cells to append. getView
 * lays out each position in one of three ways: a member cell at an index below the list size, the
 * add cell at the list size and the remove cell one past it, and blank filler cells after that. A
 * delete mode flag, turned on by DeleteMember and cleared by update or by tapping a filler cell,
 * controls which delete badges and buttons are shown. Call setIsGroupCreater and setGroupChatType
 * before update, because update reads both values.
 */
package com.message.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dorbelor.pm.R;

import java.util.List;

/**
 * 编辑群聊成员列表适配器
 */
public class EditGroupAdapter extends BaseAdapter {
		
	private List<Object> mUserSimpleInfos;		// 成员列表
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Number of cells added after the members. update sets it so that the total count is a
	 * multiple of 4, or to 0 when the chat type is 2.
	 */
	private int SystemServiceCount = 2;			//成员之后追加的格子数（加减按钮及空位）
	private int isGroupCreater = 1;				// 是否是群主
	private boolean isDeleting = false;				//是否正在编辑
	private DisplayImageOptions options;
	private int groupChatType = 0;				//聊天类型

	public EditGroupAdapter(Context context,List<Object> userList) {
		this(context);
		update(userList);
	}
	
	public EditGroupAdapter(Context context) {
		this.mContext = context;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_userinfo_head)
		.resetViewBeforeLoading(true)
		.showImageForEmptyUri(R.drawable.ic_userinfo_head)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer(20))
		.build();
	}

	
	/**
	 * Stops pending image loads and leaves delete mode. When the type is not 2, the members are
	 * padded out to a full group of 4, and at least 2 - isGroupCreater cells must follow them. For
	 * example, 3 members with isGroupCreater 0 leaves 1 free slot, which is fewer than 2, so 1 + 4
	 * = 5 cells are added (8 in total). With isGroupCreater 1, only 1 cell is added. Five members
	 * give 3 cells either way.
	 */
	public void update(List<Object> userSimpleInfoList){
		ImageLoader.getInstance().stop();
		this.mUserSimpleInfos = userSimpleInfoList;
		isDeleting = false;
		if(getGroupChatType() == 2){
			SystemServiceCount = 0;	
		}else{
			int typeNumber = userSimpleInfoList != null ? userSimpleInfoList.size() : 0;
			typeNumber %= 4;
			if(typeNumber == 0){
				SystemServiceCount = 4;	
			}else if((4 - typeNumber) < (2 - isGroupCreater)){
				SystemServiceCount = (4 - typeNumber) + 4;
			}else{
				SystemServiceCount = (4 - typeNumber);
			}
		}
	}
	
	public int getSystemServiceCount(){
		LogUtils.e("SystemServiceCount = "+SystemServiceCount);
		return SystemServiceCount;
	}
	
	public int getIsGroupCreater(){
		return isGroupCreater;
	}
	
	public void setIsGroupCreater(int isGroupCreater){
		this.isGroupCreater = isGroupCreater;
	}

	/**
	 * Returns 0 when the list is null or empty, so no extra cells appear without members.
	 * Otherwise it returns the members plus the extra cells.
	 */
	public int getCount() {
		LogUtils.e("getCount = "+(mUserSimpleInfos != null ? (mUserSimpleInfos.size() + getSystemServiceCount()) : 0));
		return mUserSimpleInfos != null && mUserSimpleInfos.size() > 0 ? (mUserSimpleInfos.size() + getSystemServiceCount()) : 0;
	}
	
	
	@Override
	public Object getItem(int position) {
		// The add, remove and filler cells have no backing item, so positions at or past the list
		// size return null.
		return mUserSimpleInfos == null || mUserSimpleInfos.size() <= 0 || position >= mUserSimpleInfos.size() ? null : mUserSimpleInfos.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Puts the adapter into delete mode and redraws, so member cells show their delete badge.
	 */
	public void DeleteMember(){
		isDeleting = true;
		notifyDataSetChanged();
		
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		LogUtils.i("getView:" + position);
		
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_edit_group_item,
				null);
			holder = new ViewHolder();
			holder.head = (ImageView) convertView.findViewById(R.id.head);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.deleteButton = (ImageView) convertView.findViewById(R.id.deleteButton);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Restores visibility and removes the click handler, because a recycled view may still
		// carry the state of the cell it showed before.
		holder.head.setVisibility(View.VISIBLE);
		holder.name.setVisibility(View.VISIBLE);
		holder.deleteButton.setVisibility(View.VISIBLE);
		convertView.setOnClickListener(null);
		convertView.setClickable(false);

		if (mUserSimpleInfos == null) {
			holder.head.setVisibility(View.INVISIBLE);
			holder.name.setVisibility(View.INVISIBLE);
			holder.deleteButton.setVisibility(View.INVISIBLE);
		}else if(mUserSimpleInfos != null && position < mUserSimpleInfos.size()){
			// A null entry returns the view with all parts still visible, so it keeps whatever
			// name and image it had.
			UserSimpleInfo user = (UserSimpleInfo)mUserSimpleInfos.get(position);
			if(user == null){
				return convertView;
			}
			holder.name.setText(user.getName());
			String url = user.getIcon();
			// Relative icon paths get the API base address in front of them.
			if(!TextUtil.StartWithHttp(url)){
				url = BaseApplication.getInstance().getHttpPostAPI()+url;
			}
			ImageLoader.getInstance().displayImage(url, holder.head, options);
			// In delete mode, every member except the current user gets a delete badge.
			if(isDeleting && user.getId() != BaseApplication.getUserId_2()){
				holder.deleteButton.setVisibility(View.VISIBLE);
			}else{
				holder.deleteButton.setVisibility(View.GONE);
			}
		}else if(groupChatType != 2 && mUserSimpleInfos != null && (position == mUserSimpleInfos.size() || position == (mUserSimpleInfos.size() + 1))){
			if(isDeleting){
				holder.name.setVisibility(View.GONE);
				holder.head.setVisibility(View.GONE);
			}
			// When the only member is someone other than the current user and a friend, both the
			// add and remove cells are left blank.
			if(mUserSimpleInfos.size() == 1 && ((UserSimpleInfo)mUserSimpleInfos.get(0)).getId() != BaseApplication.getUserId_2() && ((UserSimpleInfo)mUserSimpleInfos.get(0)).getIsFriend()==1){
				holder.deleteButton.setVisibility(View.GONE);
				holder.name.setVisibility(View.GONE);
				holder.head.setVisibility(View.GONE);
			}else{
				if(position == mUserSimpleInfos.size()){
					LogUtils.d("加号");
					holder.deleteButton.setVisibility(View.GONE);
					holder.head.setImageResource(R.drawable.btn_plus_sign_normal);
					holder.name.setText(R.string.add);
				}else if(position == (mUserSimpleInfos.size() + 1)){
					LogUtils.d("减号");
					holder.name.setText(R.string.delete);
					holder.deleteButton.setVisibility(View.GONE);
					holder.head.setImageResource(R.drawable.btn_minus_sign_normal);
					// The remove cell is hidden in delete mode, when isGroupCreater is 1, or when
					// the only member is not the current user.
					if((mUserSimpleInfos.size() == 1 && ((UserSimpleInfo)mUserSimpleInfos.get(0)).getId() != BaseApplication.getUserId_2()) || isDeleting || isGroupCreater == 1){
						holder.name.setVisibility(View.GONE);
						holder.head.setVisibility(View.GONE);
					}else{
						holder.name.setVisibility(View.VISIBLE);
						holder.head.setVisibility(View.VISIBLE);
					}
				}
			}
		}else{
			holder.head.setVisibility(View.INVISIBLE);
			holder.name.setVisibility(View.INVISIBLE);
			holder.deleteButton.setVisibility(View.INVISIBLE);
			// In delete mode, tapping a filler cell leaves delete mode and redraws the grid.
			if(isDeleting){
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						isDeleting = false;					
						notifyDataSetChanged();
					}
				});
			}
		}
		return convertView;
	}
	
	private class ViewHolder {
		public ImageView head;
		public TextView name;
		public ImageView deleteButton;
	}

	public boolean isDeleting() {
		return isDeleting;
	}

	public void setDeleting(boolean isDeleting) {
		this.isDeleting = isDeleting;
	}

	public int getGroupChatType() {
		return groupChatType;
	}

	public void setGroupChatType(int groupChatType) {
		this.groupChatType = groupChatType;
	}
	
	

}
