package com.message.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.pelnodor.BaseApplication;
import com.message.data.HtmlMessage;
import com.message.service.Contact;
import com.message.ui.CardCellItem;
import com.message.ui.models.NotificationMsg;
import com.message.ui.utils.ExpressionUtil;
import com.message.ui.utils.KidGetUserInfoUtil;
import com.message.ui.utils.TextUtil;
import com.message.ui.utils.TimerUtil;
import com.message.util.tools.SortedList;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.MyCouponActivity;
import com.dorbelor.pm.views.CreateActivity;
import com.zxing.activity.CaptureActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Shows the conversation list. Rows come from mCurrentList, which points at allContacts,
 * onlineContacts or the last filter result.
 */
public class MessageListAdapter extends BaseAdapter implements Filterable {
	private static final String TAG = "MessageListAdapter";

	private final ComparatorContactListByStatusAndName<Contact> mComparator =
			new ComparatorContactListByStatusAndName<Contact>();

	/**
	 * Both lists stay ordered by mComparator. allContacts receives every contact passed to put;
	 * onlineContacts only those with a non-empty last message.
	 */
	private final List<Contact> allContacts =  new SortedList<Contact>(new LinkedList<Contact>(), mComparator);
	private final List<Contact> onlineContacts =  new SortedList<Contact>(new LinkedList<Contact>(), mComparator);

	private Context context;
	private LayoutInflater mInflater;

	private final Filter mFilter = new ContactFilter();

	/**
	 * Row views are cached by conversation key and reused from here instead of from convertView,
	 * so each conversation keeps its own view.
	 */
	private HashMap<String, View> mViewHolderMap =  new HashMap<String, View>();// 保存item

	private boolean showOnlineOnly;
	/**
	 * Starts on onlineContacts. Only setOnlineOnly switches lists, and only when the flag value
	 * changes.
	 */
	private  List<Contact> mCurrentList = onlineContacts;

	public MessageListAdapter(Context c) {
		context = c;
		mViewHolderMap.clear();
		mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if(mCurrentList != null && mCurrentList.size()>0){
			return mCurrentList.size();
		}
		else{
			return 0;
		}    	
	}

	@Override
	public Object getItem(int position) {
		if(mCurrentList != null && mCurrentList.size()>0){
			return mCurrentList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		System.out.println("getView:"+position);
		String zhengze = "f0[0-9]{2}|f10[0-7]";

		String gUIDString;
		// Key is the group id as text when it is positive, otherwise the contact name.
		if(mCurrentList.get(position).getGroupId()>0)
			gUIDString=mCurrentList.get(position).getGroupId()+"";
		else
			gUIDString=mCurrentList.get(position).getName();
		View view  = mViewHolderMap.get(gUIDString);   // 取 Map 中的 View
		if(view == null){
			// 如果没有该TAG的view 从 xml布局中实始化
			viewHolder = new ViewHolder();
			view = mInflater.inflate(
					R.layout.fragment_tab_message_item,
					parent, false);
			viewHolder.img = (ImageView)view.findViewById(R.id.titleImage);
			viewHolder.contactname =(TextView)view.findViewById(R.id.contactname);
			viewHolder.lastmsg=(TextView)view.findViewById(R.id.lastmsg);
			viewHolder.lastmessagedate =(TextView)view.findViewById(R.id.lastmessagedate);
			viewHolder.unreadmsg=(TextView)view.findViewById(R.id.unreadmsg);
			viewHolder.unread=(Button)view.findViewById(R.id.chat_message_unread);
			viewHolder.topchat=(Button)view.findViewById(R.id.chat_message_top_chat);
			viewHolder.delete=(Button)view.findViewById(R.id.chat_message_delete);
			view.setTag(viewHolder);
			//如果没有该tag的view 则向Map 中放入
			mViewHolderMap.put(gUIDString, view);

		}else{
			viewHolder = (ViewHolder)view.getTag();
		}
		// Listeners are rebuilt on every bind so each one captures the contact now shown in the
		// row.
		if(mCurrentList!=null&&mCurrentList.size()>position){
			final Contact contact = mCurrentList.get(position);
			bindView(viewHolder, contact,zhengze);
			if(contact.getUnreadMsg()>0){
				viewHolder.unread.setText(R.string.chat_message_readed);
			}else{
				viewHolder.unread.setText(R.string.chat_message_unread);
			}
			if(contact.isTop()){
				viewHolder.topchat.setText(R.string.chat_message_cancel_top);
			}else{
				viewHolder.topchat.setText(R.string.chat_message_top_chat);
			}
			viewHolder.unread.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("viewHolder.unread","setOnClickListener");		
		     		// Any nonzero unread count becomes 0, and 0 becomes 1. put then re-sorts the
		     		// lists and refreshes the view.
		     		if(contact.getUnreadMsg()==0){
		     			contact.setUnreadMsg(1);
		     			put(contact);
		     			
		     		}else{

		     			contact.setUnreadMsg(0);
		     			put(contact);

		     		}
				}
			});
			viewHolder.topchat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("viewHolder.topchat","setOnClickListener");
					// Storage receives the inverted flag before the contact itself is flipped. put
					// re-sorts because the comparator orders pinned contacts first.
					BaseApplication.getInstance().getChatMessageStorage().
					updateLastMsgTop(BaseApplication.getInstance().getUserKid(),contact.getKID(), contact.getGroupId(), !contact.isTop());	
					contact.setTop(!contact.isTop());
					put(contact);			
				}
			});
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.e("viewHolder.delete","setOnClickListener");
					BaseApplication.getInstance().getChatMessageStorage()
					.deleteLastMessage(BaseApplication.getInstance().getUserKid(), contact.getKID(),contact.getGroupId());
					// Removes the contact from both lists, after the stored last message is
					// deleted.
					remove(contact);
					
				}
			});
		}
		return view;
	}

	//属性赋值
	private void bindView(ViewHolder viewHolder, Contact curContact,String zhengze) {
		if (curContact != null) {
			long userId;
			int groupid = curContact.getGroupId();
			if(groupid>0){
				viewHolder.contactname.setText("未知群组");
			}else {
				userId = new KID(curContact.getKID()).getUserId();
				// User ids above 20000000 are labelled as notices; lower ids as unknown accounts.
				if (userId > 20000000L)
					viewHolder.contactname.setText("公告信息");
				else
					viewHolder.contactname.setText("未知账号");
			}
			String userTag;
			if(groupid>0){
				viewHolder.img.setBackgroundResource(R.drawable.group);
				userTag = String.valueOf(groupid);
			}else{
				viewHolder.img.setBackgroundResource(R.drawable.ic_userinfo_head);
				userTag = curContact.getKID();
			}
			String userName = KidGetUserInfoUtil.GetUserName(context,userTag,groupid);
			if(TextUtils.isEmpty(userName)){
				KidGetUserInfoUtil getUserInfoUtil = new KidGetUserInfoUtil();
				try {
					getUserInfoUtil.MessageListLoadData(curContact.getName(),groupid, viewHolder.contactname,viewHolder.img);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				try {
					viewHolder.contactname.setText(userName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Only single chats (group id 0) get special icons. The exact ids are tested before
			// the general above-20000000 check so that range test does not catch them first.
			if (groupid==0) {
				if (new KID(curContact.getKID()).getUserId() == 20201630L){
					viewHolder.img.setBackgroundResource(R.drawable.ic_nhva_announcement);
				} else if (new KID(curContact.getKID()).getUserId() == 20201640L)
					viewHolder.img.setBackgroundResource(R.drawable.ic_news);
				else if (new KID(curContact.getKID()).getUserId() == 20201642L)
					viewHolder.img.setBackgroundResource(R.drawable.ic_dynamic);
				else if (new KID(curContact.getKID()).getUserId() == 20201641L)
					viewHolder.img.setBackgroundResource(R.drawable.ic_notification);
				else if(new KID(curContact.getKID()).getUserId() > 20000000L)
					viewHolder.img.setBackgroundResource(R.drawable.ic_announcement);
				else {
					String imageUrl = KidGetUserInfoUtil.GetUserImage(context,curContact.getKID(),curContact.getGroupId());
					if (imageUrl != null&&!imageUrl.equals("")) {
						  if (!TextUtil.StartWithHttp(imageUrl))
	                        {
	                        	 // Relative image paths are prefixed with the HTTP API base.
	                        	 imageUrl = BaseApplication.getInstance().getHttpPostAPI()+imageUrl;                            
	                        }
						ImageLoader.getInstance().displayImage(imageUrl,viewHolder.img,
								BaseApplication.getInstance().getDisplayImageOptions(),
								new SimpleImageLoadingListener(){
							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								BitmapDrawable drawable = new BitmapDrawable(loadedImage);
								view.setBackgroundDrawable(drawable);
							}
							@Override
							public void onLoadingFailed(String imageUri, View container, FailReason failReason) {
								if(null != container && curContact.isGroup() ){
									container.setBackgroundResource(R.drawable.group);
								}
								else if(null != container ) {
									container.setBackgroundResource(R.drawable.ic_userinfo_head);
								}
							}
						});
					}
				}
			}
			// Type 1 messages from the three listed ids are parsed as NotificationMsg. Other type
			// 1 text goes through zhengze, which matches f000 to f099 and f100 to f107; for
			// example "f042" and "f105" match, "f108" does not.
			if(curContact.getLastMsgType()== 1){
				long userid_zh = new KID(curContact.getKID()).getUserId();
				if(userid_zh == 20201641L){
					NotificationMsg notificationMsg = new NotificationMsg(curContact.getLastMsg());
					viewHolder.lastmsg.setText(notificationMsg.getContent());
				}
				else if(userid_zh == 20201642L){
					NotificationMsg notificationMsg = new NotificationMsg(curContact.getLastMsg());
					viewHolder.lastmsg.setText(notificationMsg.getContent());
				}
				else if(userid_zh == 20201643L){
					NotificationMsg notificationMsg = new NotificationMsg(curContact.getLastMsg());
					viewHolder.lastmsg.setText(notificationMsg.getContent());					 
				}
				else{		
					SpannableString spannableString;
					try {
						spannableString = ExpressionUtil.getExpressionString(context, curContact.getLastMsg(), zhengze);
						viewHolder.lastmsg.setText(spannableString);
					} catch (Exception e1) {
						e1.printStackTrace();
					}					
				}				
			}else if(curContact.getLastMsgType() == 16){			
				viewHolder.lastmsg.setText(curContact.getLastMsg());
			}else if(curContact.getLastMsgType() == 8) {
				KMessage msg = KMessage.createKMsg(8);
				msg.setMsgBody(curContact.getLastMsg());
				HtmlMessage html = new HtmlMessage();
				html.parseKMessage(msg);
				ArrayList<CardCellItem> cells = html.mStacks;
				if (cells != null && cells.size() != 0){
					final CardCellItem item = cells.get(0);
					viewHolder.lastmsg.setText(item.mTitle);
				}else {
					viewHolder.lastmsg.setText(KMessage.getMessageTypeDesString(curContact.getLastMsgType()));
				}
			}
			else{
				viewHolder.lastmsg.setText(KMessage.getMessageTypeDesString(curContact.getLastMsgType()));
			}
			 
			viewHolder.lastmsg.setVisibility(View.VISIBLE);

			if(curContact.getLastMsgDate()>0) { 
				TimerUtil timerUtil = new TimerUtil(curContact.getLastMsgDate());
				viewHolder.lastmessagedate.setText(timerUtil.getChatListCreateAt());
			}
			viewHolder.lastmessagedate.setVisibility(View.VISIBLE);

			int unreadMsgCount = curContact.getUnreadMsg();
			if (unreadMsgCount > 0) {
				viewHolder.unreadmsg.setVisibility(View.VISIBLE);
				// Counts are capped for display, so 150 shows as "99+" and 42 shows as "42".
				if (unreadMsgCount > 99) {
					viewHolder.unreadmsg.setText("99+");
				} else {
					viewHolder.unreadmsg.setText(String.valueOf(unreadMsgCount));
				}
			} else {
				viewHolder.unreadmsg.setVisibility(View.GONE);
			}
		}
	}    

	/**
	 * A contact with an empty last message is added only to allContacts.
	 */
	public void put(Contact c) {
		put(c, allContacts);

		String msg = c.getLastMsg();
		if (!TextUtils.isEmpty(msg)) // something to display
			put(c, onlineContacts);

		notifyDataSetChanged();
	}

	public void remove(Contact c) {
		allContacts.remove(c);
		onlineContacts.remove(c);
		notifyDataSetChanged();
	}

	public void clear() {
		allContacts.clear();
		onlineContacts.clear();
		notifyDataSetChanged();
	}
	//清理掉已经删除联系人的消息
	public void cleardata(List<KMessage> lastmessage){
		try{
			if(lastmessage==null){
				int length = mCurrentList.size();
				// Walks backwards because remove shrinks the current list; lower indices stay
				// valid.
				for (int i=(length-1);i>=0;i--) {		
					remove(mCurrentList.get(i));
				}
			}else{
				int length = mCurrentList.size();
				for (int i=(length-1);i>=0;i--) {
					Contact clientitem = mCurrentList.get(i);
					for(int j=0;j<lastmessage.size();j++){
						//群组消息
						if(clientitem.isGroup()){
							if(clientitem.getGroupId()!=lastmessage.get(j).getGroupId()){
								if(j==lastmessage.size()-1){
									remove(mCurrentList.get(i));
								}
								continue;
							}else{
								break;
							}
						}else if(lastmessage.get(j).m_bSendOut){
							//发出信息
							if(clientitem.getKID()!=null&&clientitem.getKID().equals(lastmessage.get(j).m_DesKid1)){
								break;
							}else{
								if(j==lastmessage.size()-1){
									remove(mCurrentList.get(i));
								}
								continue;
							}
						}else{
							//单聊信息
							if(clientitem.getKID()!=null&&clientitem.getKID().equals(lastmessage.get(j).getSrcKid())){
								break;
							}else{
								if(j==lastmessage.size()-1){
									remove(mCurrentList.get(i));
								}
								continue;
							}
						}	
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public Filter getFilter() {
		return mFilter;
	}

	/**
	 * When the list already holds an equal contact with a later date, c takes over that date and
	 * message, so an older update never replaces a newer one. Remove then add lets the sorted list
	 * reinsert c at its ordered position.
	 */
	private void put(Contact c, List<Contact> list) {
		int index = list.indexOf(c);
		if (index >= 0){
			Contact c1 = list.get(index);
			String l = c1.getLastMsg();
			long time = c1.getLastMsgDate();
 
			long time1 = c.getLastMsgDate();
			if(time1 < time){
				c.setLastMsgDate(time );
				c.setLastMsg(l);
				c.setUnreadMsg(c.getUnreadMsg());
			}
		}
		list.remove(c);
		list.add(c);
	}

	// Contact Filter
	private class ContactFilter extends Filter {
		/**
		 * An empty constraint returns the current list itself. Otherwise the result keeps contacts
		 * whose KID contains the constraint text.
		 */
		protected FilterResults performFiltering(CharSequence constraint) {
			Log.d(TAG, "performFiltering");

			List<Contact> newContacts = mCurrentList;

			if (constraint.length() > 0) {
				newContacts = new LinkedList<Contact>();
				for (Contact c : mCurrentList) {
					if (c.getKID().contains(constraint))
						newContacts.add(c);
				}
			}

			FilterResults fr = new FilterResults();
			fr.values = newContacts;
			fr.count = newContacts.size();

			return fr;
		}

		/**
		 * Notify in the UI of the change
		 */

		protected void publishResults(CharSequence constraint, FilterResults results) {
			Log.d(TAG, "publishResults");
			List<Contact> contacts = (List<Contact>)results.values;
			// From here the adapter reads the filter result rather than one of the sorted lists.
			mCurrentList = contacts;
			notifyDataSetChanged();
		}
	};

	/**
	 * Pinned contacts first, then by latest message date (newest first);
	 * equal dates are ordered by name for two groups, otherwise by group id.
	 */
	private static class ComparatorContactListByStatusAndName<T>
	implements Comparator<T> {
		/**
		 * Pinned contacts come first, then newer dates. For example, dates 200 vs 100 give -1, so
		 * A comes first. On equal dates, two groups compare by name ignoring case. Otherwise the
		 * group id difference decides: 0 vs 5 gives -5, so the single chat comes first.
		 */
		public int compare(T c1, T c2) {
			int sign = -1;

			Contact contactA = (Contact)c1;
			Contact contactB = (Contact)c2;
			// 置顶
			if(contactA.isTop()&&!contactB.isTop())
				sign = -1;
			else if(!contactA.isTop()&&contactB.isTop())
				sign = 1;
			else {
				long lastMsgDataA = contactA.getLastMsgDate();
				long lastMsgDataB = contactB.getLastMsgDate();

				if (lastMsgDataA < lastMsgDataB)
					sign = 1;
				else if(lastMsgDataA == lastMsgDataB){
					if(contactA.getGroupId() != 0 && contactB.getGroupId() != 0){
						// Sort by name
						sign = contactA.getName().compareToIgnoreCase(contactB.getName());
					}
					else {
						sign = contactA.getGroupId()-contactB.getGroupId();
					}
				}
			}
			return sign;
		}
	};

	public boolean isOnlineOnly() {
		return showOnlineOnly;
	}
	public void setOnlineOnly(boolean online) {
		if (online != showOnlineOnly) {
			showOnlineOnly = online;
			mCurrentList = (showOnlineOnly ? onlineContacts : allContacts);
			notifyDataSetChanged();
		}
	}
	/**
	 * The scan case casts context to Activity and starts it with request code 0, so context must
	 * be an Activity.
	 */
	public class MyOnclickListener implements View.OnClickListener{  

		@Override  
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.linearLayout2:
				Intent myScore =new Intent(context, MyCouponActivity.class);
				context.startActivity(myScore);
				break;
			case R.id.linearLayout3:
				Intent creatAct =new Intent(context, CreateActivity.class);
				context.startActivity(creatAct);
				break;
			case R.id.linearLayout4:
				Intent openCameraIntent = new Intent(context, CaptureActivity.class);
				((Activity)context).startActivityForResult(openCameraIntent, 0);				 
				break;
			default:
				break;
			}

		}  
	}     
	private static class ViewHolder {
		ViewGroup rootView;
		ImageView img;         
		TextView contactname;
		TextView lastmsg;  
		TextView lastmessagedate;  
		TextView unreadmsg; 
		Button unread;
		Button topchat;
		Button delete;
	}



}
