/*
 * Lists users with their avatar, name and signature, reusing the new-friends row layout with its
 * confirm button hidden. update() only replaces the list reference and does not redraw.
 */
package com.message.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsStrangerAdapter extends BaseAdapter{
	
	private List<UserSimpleInfo> mUserSimpleInfos;

	private LayoutInflater mInflater;
	private Context mContext;

	public ContactsStrangerAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * This convenience constructor takes an ArrayList, while update() accepts any List.
	 */
	public ContactsStrangerAdapter(Context context,
			ArrayList<UserSimpleInfo> list) {
		this(context);
		update(list);
	}

	public void update(List<UserSimpleInfo> list) {
		this.mUserSimpleInfos = list;
	}

	@Override
	public int getCount() {
		return mUserSimpleInfos != null && mUserSimpleInfos.size() > 0 ? mUserSimpleInfos
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mUserSimpleInfos != null && mUserSimpleInfos.size() > 0 ? mUserSimpleInfos
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.conacts_new_friends_list_item_layout, parent,
					false);
			holder.headIcon = (ImageView) convertView
					.findViewById(R.id.newfriends_headIcon);
			holder.name = (TextView) convertView
					.findViewById(R.id.newfriends_name);
			holder.signature = (TextView) convertView
					.findViewById(R.id.newfriends_signature);
			holder.confirm = (Button) convertView
					.findViewById(R.id.newfriends_confirm);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Name, icon and signature are read directly from the item at this position, with no
		// fallback text.
		holder.name.setText(mUserSimpleInfos.get(position).getName());

		// Icons that do not start with http are prefixed with the application's API base.
		String imgURL = mUserSimpleInfos.get(position).getIcon();
		if (!TextUtil.StartWithHttp(imgURL)) {
			imgURL = BaseApplication.getInstance().getHttpPostAPI()
					+ imgURL;
		}
		ImageLoader.getInstance().displayImage(
				imgURL,
				holder.headIcon,
				BaseApplication.getInstance().getDisplayImageOptions());
		
		// The shared layout includes the accept button, which these rows have no use for, so it is
		// hidden on every bind.
		holder.confirm.setVisibility(View.GONE);
		holder.signature.setText(mUserSimpleInfos.get(position).getSignature());

		return convertView;
	}

	static class ViewHolder {
		ImageView headIcon;
		TextView name;
		TextView signature;
		Button confirm;
	}
}
