/*
 * Shows incoming friend requests, each row with the sender's avatar, name, request message and an
 * accept button. Accepting sends a result of "1" through SystemChat, adds the friend, stores that
 * result on the request and saves it to the database. It then redraws the list and broadcasts
 * "clear_notice". Rows whose request already has result "1" show a non-clickable accepted label
 * instead. update() only swaps the list reference and does not redraw.
 */
package com.message.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.SystemChat;
import com.message.ui.models.AddFriendRequest;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

import java.util.List;

public class ContactsNewFriendsAdapter extends BaseAdapter {

	private List<AddFriendRequest> mAddFriendRequestList;

	private LayoutInflater mInflater;
	private Context mContext;

	public ContactsNewFriendsAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public ContactsNewFriendsAdapter(Context context,
			List<AddFriendRequest> list) {
		this(context);
		update(list);
	}

	public void update(List<AddFriendRequest> list) {
		this.mAddFriendRequestList = list;
	}

	@Override
	public int getCount() {
		return mAddFriendRequestList != null && mAddFriendRequestList.size() > 0 ? mAddFriendRequestList
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mAddFriendRequestList != null
				&& mAddFriendRequestList.size() > 0 ? mAddFriendRequestList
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

		final AddFriendRequest mAddFriendRequest = mAddFriendRequestList
				.get(position);

		if (mAddFriendRequest != null) {

			UserSimpleInfo mUserSimpleInfo = mAddFriendRequest.getUserSimpleInfo();
			
			// A request without user info shows a placeholder name from resources; a missing
			// request message likewise falls back to a resource string.
			holder.name.setText(mUserSimpleInfo != null ? mUserSimpleInfo.getName() : mContext.getResources().getString(
					R.string.friendinfo_request_name_empty));
			holder.signature
					.setText(TextUtils.isEmpty(mAddFriendRequest.getAuthInfo()) ? mContext
							.getResources().getString(
									R.string.friendinfo_request_message_empty)
							: mAddFriendRequest.getAuthInfo());

			// Without user info the icon is empty, so the URL becomes the API base alone.
			String imgURL = mUserSimpleInfo != null ? mUserSimpleInfo.getIcon() : "";
			if (!TextUtil.StartWithHttp(imgURL)) {
				imgURL = BaseApplication.getInstance().getHttpPostAPI()
						+ imgURL;
			}
			ImageLoader.getInstance().displayImage(
					imgURL,
					holder.headIcon,
					BaseApplication.getInstance().getDisplayImageOptions());

		}

		// The listener is set on every bind because rows are recycled, so each click acts on the
		// request this row currently shows.
		holder.confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SystemChat.getInstance().sendMsgReturnResult(
						mAddFriendRequest.getMsgId(), "1",
						mAddFriendRequest.getOperationId(),
						mAddFriendRequest.getSendUserId(),
						mAddFriendRequest.getReceiveUserId());
				SystemChat.getInstance().AddFriend(
						mAddFriendRequest.getSendUserId(),
						mAddFriendRequest.getReceiveUserId());
				// Marking the request accepted before notifyDataSetChanged makes the redraw take
				// the accepted branch below for this row.
				mAddFriendRequest.setResult("1");
				try {
					BaseApplication.getDataBaseUtils().saveOrUpdate(
							mAddFriendRequest);
				} catch (DbException e) {
					e.printStackTrace();
				}
				notifyDataSetChanged();
				mContext.sendBroadcast(new Intent("clear_notice"));
			
			}
		});

		// Both branches set clickability, background and text because a recycled row may still
		// carry the other state.
		if (mAddFriendRequest != null && "1".equals(mAddFriendRequest.getResult())) {
			holder.confirm.setClickable(false);
			holder.confirm
					.setBackgroundResource(com.ericssonlabs.R.color.transparent);
			holder.confirm
					.setText(R.string.friendinfo_request_accepted);
		} else {
			holder.confirm.setClickable(true);
			holder.confirm
					.setBackgroundResource(R.drawable.confirm_button);
			holder.confirm
				.setText(R.string.friendinfo_request_accept);
		}

		return convertView;
	}

	static class ViewHolder {
		ImageView headIcon;
		TextView name;
		TextView signature;
		Button confirm;
	}
}
