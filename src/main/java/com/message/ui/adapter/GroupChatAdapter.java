/*
 * Lists groups by name and icon, and colours the first case-sensitive match of the current search
 * text in the name. update and search only store their values and do not redraw, so the caller
 * must call notifyDataSetChanged afterwards. getView reads the list directly and relies on
 * getCount returning 0 while the list is null.
 */
package com.message.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.models.GroupItem;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

import java.util.List;

/**
 * 群组信息适配器
 */
public class GroupChatAdapter extends BaseAdapter {
		
	private List<GroupItem> mGroupItemList;		// 群信息列表
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Starts out empty, so no highlighting is done until search is called.
	 */
	private String search = "";

	public GroupChatAdapter(Context context,List<GroupItem> groupItemList) {
		this(context);
		update(groupItemList);
	}
	
	public GroupChatAdapter(Context context) {
		this.mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	
	public void update(List<GroupItem> groupItemList){
		this.mGroupItemList = groupItemList;
	}

	public int getCount() {
		return mGroupItemList != null ? mGroupItemList.size() : 0;
	}

	public Object getItem(int position) {
		return mGroupItemList != null ? mGroupItemList.get(position) : null;
	}

	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		GroupItem groupItem = mGroupItemList.get(position);
		ViewHolder holder;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.activity_groupchat_item, null);
			holder = new ViewHolder();
			holder.imageview = (ImageView) convertView.findViewById(R.id.groupchat_item_imageview);
			holder.name = (TextView) convertView.findViewById(R.id.groupchat_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(groupItem != null){
			
			SpannableString spanString = new SpannableString(groupItem.getGroupName()); 
			// For example, the name "Team Alpha" with search "Alpha" gives index 5, so characters
			// 5 to 10 are coloured. indexOf("") would return 0, which is why the emptiness check
			// below is needed.
			int index = groupItem.getGroupName().indexOf(search);
			if (!TextUtils.isEmpty(search) && index != -1){ 
				ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#0091ff"));
				spanString.setSpan(span, index, index + search.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			holder.name.setText(spanString);
			
			String iconUrl = groupItem.getImg();
			// A relative icon path gets the API base address in front of it before loading.
			if(!TextUtil.StartWithHttp(iconUrl)){
				iconUrl = BaseApplication.getInstance().getHttpPostAPI()+iconUrl;
			}
			ImageLoader.getInstance().displayImage(iconUrl, holder.imageview, BaseApplication.getInstance().getDisplayImageOptions(0, 0, 0));
		}
		
		return convertView;
	}
	
	public void search(String search){
		this.search = search;
	}

	
	private class ViewHolder {
		ImageView imageview;
		TextView name;
	}
}
