/*
 * Shows the signed-in user's friends as a letter-grouped sticky-header list, backed by the local
 * UserSimpleInfo table. onActivityCreated wires up the list, the header row, the empty view and
 * the side letter bar. requestData then fetches the friend list from the server, merges added and
 * deleted users into the database, and reloads the rows whose isFriend is 0 into the adapter;
 * onResume repeats that reload. A broadcast receiver toggles a new-request badge through
 * setNewNotice. A long press opens a delete dialog that calls the server and then updates the
 * list, the database and chat storage, and search filters the loaded list in memory.
 */
package com.message.ui.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.activity.ContactsNewFriendsActivity;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.GroupChatActivity;
import com.message.ui.adapter.ContactsBaseAdapter;
import com.message.ui.models.AddFriendRequest;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.JsonUserSimpleInfoList;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.pinyin.SortListviewSideBar;
import com.message.ui.utils.CharacterParser;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.UIUtils;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Friend list with sticky letter headers and a side letter index. A fixed header row (new friends,
 * group chat) sits at list position 0, so list positions map to adapter items after subtracting the
 * header count.
 */
public class ContactsFriendFragment extends Fragment implements AdapterView.OnItemClickListener,StickyListHeadersListView.OnHeaderClickListener,StickyListHeadersListView.OnStickyHeaderChangedListener,
																StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,AdapterView.OnItemLongClickListener,View.OnClickListener{	
	private TextView sectionIndexer;
	private StickyListHeadersListView stickyList;
	private ContactsBaseAdapter mAdapter;
	private SortListviewSideBar sortListviewSideBar;
	
    /**
     * Last full friend list loaded from the database. filterData filters this list and the delete
     * path removes from it. It stays null until the first reload.
     */
    private  List<UserSimpleInfo> mUserSimpleInfoList;
    
    private View headerView;
    private View emptyView;
    private ImageView new_notice_headerView;
    private ImageView new_notice_emptyView;
    
    /**
     * Created with the fragment, so Runnables posted from the delete callback run on the thread
     * that built the fragment, where views may be touched.
     */
    private Handler handler = new Handler();
    
    private AddFriendReceiver receiver;
    /**
     * Static, so every instance shares it: it becomes true once onActivityCreated has run and
     * false after onDestroy.
     */
    public static boolean isInit = false;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	LogUtils.d("onCreateView");		
    	View view = inflater.inflate(R.layout.fragment_contacts_friend_layout, container,false);
		return view;
	}
    
    /**
     * Static badge state, shared across instances and kept when the view is rebuilt;
     * onActivityCreated applies it to both badge images.
     */
    public static boolean isNewNotice = false;
    
	public void setNewNotice(boolean isNewNotice) {
		ContactsFriendFragment.isNewNotice = isNewNotice;
		// Both badges exist only after onActivityCreated; before that the flag is just stored and
		// applied later.
		if(new_notice_headerView != null && new_notice_emptyView != null){
			new_notice_headerView.setVisibility(ContactsFriendFragment.isNewNotice ? View.VISIBLE : View.GONE);
			new_notice_emptyView.setVisibility(ContactsFriendFragment.isNewNotice ? View.VISIBLE : View.GONE);
			if(ContactsFriendFragment.isNewNotice){
				// A new request reloads the list from the database through onResume.
				onResume();
			}
		}
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	LogUtils.d("onActivityCreated");		
    	// Registers only once per fragment instance; onDestroy unregisters and clears the field,
    	// so a later onActivityCreated registers again.
    	if(receiver == null){
    		receiver = new AddFriendReceiver();
    		IntentFilter filter = new IntentFilter();
    		filter.addAction("adduser_name");
    		filter.addAction("clear_notice");
    		getActivity().registerReceiver(receiver, filter);
    	}
    	
    	isInit = true;
        mAdapter = new ContactsBaseAdapter(getActivity()); 
        stickyList = (StickyListHeadersListView) getView().findViewById(R.id.friend_list);
        stickyList.setOnItemLongClickListener(this);
        stickyList.setOnItemClickListener(this);
        stickyList.setOnStickyHeaderChangedListener(this);
        stickyList.setOnStickyHeaderOffsetChangedListener(this);
        
        // Header row added to the list, so list positions are offset by getHeaderViewsCount();
        // filterData removes and re-adds this same view.
        headerView = getActivity().getLayoutInflater().inflate(R.layout.contacts_fiend_list_header_item, null);
        headerView.findViewById(R.id.contacts_newfriends_layout).setOnClickListener(this);
        headerView.findViewById(R.id.contacts_group_chat_layout).setOnClickListener(this);
        new_notice_headerView = (ImageView) headerView.findViewById(R.id.new_notice);
        stickyList.addHeaderView(headerView);
        
        // The layout's own copy of the header entries becomes the empty view, so new friends and
        // group chat stay reachable when there are no friends; it gets the same click handling and
        // its own badge.
        emptyView = getView().findViewById(R.id.contacts_fiend_list_header);
        emptyView.findViewById(R.id.contacts_newfriends_layout).setOnClickListener(this);
        emptyView.findViewById(R.id.contacts_group_chat_layout).setOnClickListener(this);
        new_notice_emptyView = (ImageView) emptyView.findViewById(R.id.new_notice);
        
        stickyList.setEmptyView(emptyView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setAdapter(mAdapter);
        stickyList.setStickyHeaderTopOffset(-20);
        // Image loading keeps going during normal scrolls and pauses only during flings.
        stickyList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        
        sectionIndexer = (TextView) getView().findViewById(R.id.sectionindexer);
        sortListviewSideBar = (SortListviewSideBar) getView().findViewById(R.id.sidebar);
        sortListviewSideBar.setTextView(sectionIndexer);
        sortListviewSideBar.setOnTouchingLetterChangedListener(new SortListviewSideBar.OnTouchingLetterChangedListener() {
           	@Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
           		if(mAdapter != null && mAdapter.getCount() >= 1){
               		// getSections is cast to Character[], so the touched letter's first char is
               		// boxed and compared with equals; the first matching section wins and the loop
               		// returns.
               		Character[] sections = (Character[]) mAdapter.getSections();
                    for (int i = 0; i < sections.length; i++) {
                        if (sections[i].equals(s.charAt(0))) {
                            int position = mAdapter.getPositionForSection(i);
                            if(position != -1){
                            	// Adapter positions exclude header rows, so the header count is
                            	// added; a position of -1 means the section has no row and nothing
                            	// is selected.
                            	stickyList.setSelection(position + stickyList.getHeaderViewsCount());
                            }
                            return;
                        }
                    }     
           		}
            }
        });
        
        if(new_notice_headerView != null && new_notice_emptyView != null){
			new_notice_headerView.setVisibility(ContactsFriendFragment.isNewNotice ? View.VISIBLE : View.GONE);
			new_notice_emptyView.setVisibility(ContactsFriendFragment.isNewNotice ? View.VISIBLE : View.GONE);
		}
        
        // No server fetch happens without a positive user id.
        if(BaseApplication.getInstance().getUserId_2() > 0){
        	requestData();
        }
    }
    
    /**
     * Results arrive through the RequestCallBack; on success the adapter is refreshed from the
     * database after the merge, not from the response itself.
     */
    private void requestData(){
    	RequestHelper.getInstance().getMyFriends(BaseApplication.getInstance().getUserId_2(),BaseApplication.getInstance().getSessionKey(), new RequestCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
				// The blocking dialog appears only for a first load, when no list is shown yet,
				// and only while the activity is alive.
				if(getActivity() != null && !getActivity().isFinishing() && (mUserSimpleInfoList == null || mUserSimpleInfoList.size() < 1)){
					LoadDialog.showDialg(getActivity(), "正在为你获取好友列表...");
				}
			}

			@Override
			public void onCancelled() {
				super.onCancelled();
				LoadDialog.dismissDialog();
			}
			
			@Override
			public void onFailure(HttpException error, String msg) {
				LogUtils.i("ExceptionCode : " + error.getExceptionCode() + "; msg : " + msg);
				LoadDialog.dismissDialog();
			}
			
			@Override
			public void onSuccess(ResponseInfo<String> responseinfo) {
				LogUtils.i("getMyFriends : " + responseinfo.result);
				if(responseinfo != null && !TextUtils.isEmpty(responseinfo.result)){
					JsonUserSimpleInfoList jsonUserSimpleInfo = JSON.parseObject(responseinfo.result, JsonUserSimpleInfoList.class);
					// Status "0" is success and "1" a failure whose server message is toasted; any
					// other status changes nothing.
					if(jsonUserSimpleInfo.getStatus().equals("0")){
						RequestHelper.getInstance().updateStatus(this, jsonUserSimpleInfo.getStatus(), jsonUserSimpleInfo.getMessage(), jsonUserSimpleInfo.getTimeStamp());
						List<UserSimpleInfo> jsonDelUserSimpleInfoList = jsonUserSimpleInfo.getDelUserList();
						if(jsonDelUserSimpleInfoList != null){
							for(UserSimpleInfo delUserSimpleInfo : jsonDelUserSimpleInfoList){
				        		try {
				        			// Each deleted user is matched to its local row by server id.
				        			// Rows with isCollection 1 are removed; others are kept and
				        			// saved with isFriend 1, which drops them from the friend-list
				        			// query.
				        			UserSimpleInfo mDBUserSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("id", "=", delUserSimpleInfo.getId()));
				        			if(mDBUserSimpleInfo != null){
				        				if(mDBUserSimpleInfo.getIsCollection() == 1){
						        			BaseApplication.getDataBaseUtils().delete(mDBUserSimpleInfo);
						        		}else{
						        			// Copying the local _id makes saveOrUpdate target the
						        			// existing row.
						        			delUserSimpleInfo.set_id(mDBUserSimpleInfo.get_id());
						        			delUserSimpleInfo.setIsFriend(1);
						        			BaseApplication.getDataBaseUtils().saveOrUpdate(delUserSimpleInfo);
						        		}
				        			}
								} catch (DbException e) {
									e.printStackTrace();
								}
				        	}
						}
						List<UserSimpleInfo> jsonUserSimpleInfoList = jsonUserSimpleInfo.getUserlist();
						try {
							if(jsonUserSimpleInfoList != null && jsonUserSimpleInfoList.size() > 0){
								// An empty table takes the whole list in one bulk save. Otherwise
								// each user is matched by server id, so existing rows are updated
								// rather than duplicated.
								if(BaseApplication.getDataBaseUtils().count(UserSimpleInfo.class) == 0){
									BaseApplication.getDataBaseUtils().saveBindingIdAll(jsonUserSimpleInfoList);
								}else{
									for(UserSimpleInfo userSimpleInfo : jsonUserSimpleInfoList){
										UserSimpleInfo mDBUserSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("id", "=", userSimpleInfo.getId()));
										if(mDBUserSimpleInfo != null){
											userSimpleInfo.set_id(mDBUserSimpleInfo.get_id());
										}
										BaseApplication.getDataBaseUtils().saveOrUpdate(userSimpleInfo);
									}
								}
							}
							// Reloads when the response carried either list; for example, an empty
							// userlist with a non-null delUserList still reloads, so deletions
							// show.
							if(jsonUserSimpleInfoList != null || jsonDelUserSimpleInfoList != null){
								// Rows with isFriend 0 are the current friends; deleted ones were
								// set to 1 above.
								mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(Selector.from(UserSimpleInfo.class).where("isFriend", "=", 0));
								mAdapter.update(mUserSimpleInfoList);
								mAdapter.restore();
							}
						} catch (DbException e) {
							e.printStackTrace();
						}
					}else if(jsonUserSimpleInfo.getStatus().equals("1")){
						if(getActivity() != null){
							ToastHelper.makeTextShowFail(getActivity(), jsonUserSimpleInfo.getMessage(), ToastHelper.LENGTH_SHORT);
						}
					}
				}else{
					// An empty response raises a toast only when nothing is on screen, so a failed
					// refresh over an existing list stays silent.
					if(mUserSimpleInfoList == null || mUserSimpleInfoList.size() == 0){
						if(getActivity() != null){
							ToastHelper.makeTextShowFail(getActivity(), "获取好友数据为空.", ToastHelper.LENGTH_SHORT);
						}
					}
				}
				// Reached on every success path that does not throw, closing whichever loading
				// dialog onStart opened.
				LoadDialog.dismissDialog();
			}
		});
    }
    
    @Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.contacts_newfriends_layout:
			// The broadcast reaches this fragment's own receiver, which calls setNewNotice(false)
			// and hides both badges before the new-friends screen opens.
			getActivity().sendBroadcast(new Intent("clear_notice"));
			Intent intent = new Intent(getActivity(),ContactsNewFriendsActivity.class);
			intent.putExtra("friendinfo_index", 2);
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		case R.id.contacts_group_chat_layout:
			Intent workgroupIntent = new Intent(getActivity(), GroupChatActivity.class);
			startActivity(workgroupIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		}
	}
    
	/**
	 * Maps "adduser_name" to showing the badge and "clear_notice" to hiding it; these are the only
	 * two actions in its filter.
	 */
	public class AddFriendReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if ("adduser_name".equals(intent.getAction())) {
					setNewNotice(true);
				} else if("clear_notice".equals(intent.getAction())){
					setNewNotice(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		LogUtils.e("onResume");
		// mAdapter is null until onActivityCreated, so a call before then does nothing.
		if(BaseApplication.getInstance().getUserId_2() > 0 && mAdapter != null){
			try {
				mUserSimpleInfoList = BaseApplication.getDataBaseUtils().findAll(Selector.from(UserSimpleInfo.class).where("isFriend", "=", 0));
				mAdapter.update(mUserSimpleInfoList);
				mAdapter.restore();
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Two-step delete: a custom action dialog first, then a confirm dialog; only the confirm
	 * button calls the server.
	 */
	private void showDialog(final UserSimpleInfo userSimpleInfo){
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_contacts_delete_friend);
        LinearLayout contactsDeleteFriend = (LinearLayout) window.findViewById(R.id.contacts_delete_friend);
        contactsDeleteFriend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The action dialog closes first, so only the confirm dialog is left.
				dialog.cancel();
				CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(getActivity());
				deletefriendBuilder.setTitle(R.string.dialog_tips)
									.setMessage(R.string.dialog_delete_friend_message)
									.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									})
									.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											LoadDialog.showDialg(getActivity(), "正在删除...");
											// The server reply comes back through
											// AgentRequestListener and is handed to handler, so
											// list, adapter and toast updates run on the handler's
											// thread.
											RequestHelper.getInstance().delUser(BaseApplication.getInstance().getUserId_2(),BaseApplication.getInstance().getSessionKey(), userSimpleInfo.getId(),
													new AgentRequestListener() {
														@Override
														public boolean AgentRequestResultCome(int appId, String kid, final int state, final String resultString) {
															LogUtils.i("state = " + state + " ;resultString =  " + resultString);
															handler.post(new Runnable() {
																@Override
																public void run() {
																	LoadDialog.dismissDialog();
																	// Success needs state 0, a non-empty body and a JSON
																	// status of "0"; every other combination shows the
																	// same failure toast.
																	if(state == 0 && !TextUtils.isEmpty(resultString)){
																		JsonStatus jsonStatus = JSON.parseObject(resultString, JsonStatus.class);
																		if(jsonStatus.getStatus().equals("0")){
																			// The in-memory list and adapter change first, so
																			// the row disappears even if the database steps
																			// below throw.
																			mUserSimpleInfoList.remove(userSimpleInfo);
																			mAdapter.update(mUserSimpleInfoList);
																			mAdapter.restore();
																			try {
																				// The matching friend request is looked up by
																				// sendUserId equal to the friend's txid.
																				AddFriendRequest mAddFriendRequest = BaseApplication.getDataBaseUtils().findFirst(Selector.from(AddFriendRequest.class).where("sendUserId", "=", userSimpleInfo.getTxid()));
																				// With isCollection 0 the row is kept as a
																				// non-friend by setting isFriend to 1; otherwise the
																				// row and any matching request are deleted.
																				if(userSimpleInfo.getIsCollection() == 0){
																					userSimpleInfo.setIsFriend(1);
																					BaseApplication.getDataBaseUtils().saveOrUpdate(userSimpleInfo);
																				}else{
																					if(mAddFriendRequest != null){
																						BaseApplication.getDataBaseUtils().delete(mAddFriendRequest);
																					}
																					BaseApplication.getDataBaseUtils().delete(userSimpleInfo);
																				}
																				// The chat key is built from the app id, the
																				// friend's txid and 0. Its string form keys both the
																				// last-message entry and the message history that
																				// are deleted.
																				KID friendKid = new KID(BaseApplication.getInstance().getAppId(),userSimpleInfo.getTxid(),(short)0);
																                BaseApplication.getInstance().getChatMessageStorage().deleteLastMessage(BaseApplication.getInstance().getUserKid(), friendKid.toString(),0);
																                BaseApplication.getInstance().getChatMessageStorage().deleteMessage(BaseApplication.getInstance().getUserKid(), friendKid.toString(),0);
																			} catch (Exception e) {
																				e.printStackTrace();
																			}
																		}else{
																			ToastHelper.makeTextShowFail(getActivity(),"删除好友失败，请重试...",ToastHelper.LENGTH_SHORT);
																		}
																	}else{
																		ToastHelper.makeTextShowFail(getActivity(),"删除好友失败，请重试...",ToastHelper.LENGTH_SHORT);
																	}
																}
															});
															return false;
														}
													});
											// Closes the confirm dialog right away; the loading
											// dialog stays until the reply is posted.
											dialog.dismiss();
										}
									});
				deletefriendBuilder.create();
			}
		});
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
        });
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows come first, and the bound check keeps the index inside the adapter.
		// Returning true consumes the long press.
		int index = position - stickyList.getHeaderViewsCount();
		if(index >= 0 && index < mAdapter.getCount()){
			showDialog((UserSimpleInfo) mAdapter.getItem(index));
		}
		return true;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Header rows come first.
		int index = position - stickyList.getHeaderViewsCount();
		if(index >= 0){
			Intent intent = new Intent(getActivity(), FriendInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("friendinfo_key", (UserSimpleInfo) mAdapter.getItem(index));
			intent.putExtras(bundle);
			startActivity(intent);
			BaseApplication.getInstance().pushInActivity(getActivity());
		}
	}

	@Override
	public void onHeaderClick(StickyListHeadersListView l, View header,
			int itemPosition, long headerId, boolean currentlySticky) {
		// Shows the header id and whether it was sticky in a toast.
		Toast.makeText(getActivity(), "onHeaderClick " + headerId + " currentlySticky ? " + currentlySticky, Toast.LENGTH_SHORT).show();
	}
	
	@Override
	public void onStickyHeaderOffsetChanged(
			StickyListHeadersListView l, View header, int offset) {
		if (UIUtils.hasHoneycomb()) {
			// The float cast keeps the ratio from truncating to 0. For example, an offset of 30 on
			// a 60-pixel header gives 1 - 0.5 = 0.5 alpha.
			header.setAlpha(1 - (float) offset / header.getMeasuredHeight());
        }
    }
	
	@Override
	public void onStickyHeaderChanged(StickyListHeadersListView l,
			View header, int itemPosition, long headerId) {
		if (UIUtils.hasHoneycomb()) {
			// A new sticky header starts fully opaque, undoing any fade left on the previous one.
			header.setAlpha(1);
		}
	}

	/**
	 * Entry point for a search box; an empty string restores the full list.
	 */
	public void search(String search){
		filterData(search);
	}



	private void filterData(String filterStr){
		List<UserSimpleInfo> filterDateList = new ArrayList<UserSimpleInfo>();
		
		// An empty filter shows the full list and re-adds the header row if a search removed it.
		if(TextUtils.isEmpty(filterStr)){
			filterDateList = mUserSimpleInfoList;
			if (UIUtils.hasHoneycomb() && headerView != null && stickyList.getHeaderViewsCount() == 0) {
				stickyList.addHeaderView(headerView);
				stickyList.requestLayout();
			}
		}else{
			// While searching, the header row is removed, so results start at position 0 and the
			// click handlers' header-count subtraction still lines up.
			if (UIUtils.hasHoneycomb() && headerView != null && stickyList.getHeaderViewsCount() > 0) {
				stickyList.removeHeaderView(headerView);
				stickyList.requestLayout();
			}
			filterDateList.clear();
			if(mUserSimpleInfoList != null){
				for(UserSimpleInfo sortModel : mUserSimpleInfoList){
					String name = sortModel.getName();
					// Matches if the name contains the filter or getSelling(name) starts with it;
					// both checks are case-sensitive. For example, filter "nn" matches "Anna"
					// because indexOf returns 1.
					if (name.indexOf(filterStr.toString()) != -1 || CharacterParser.getInstance().getSelling(name).startsWith(filterStr.toString())){
						filterDateList.add(sortModel);
					}
				}
			}
		}
		// The adapter gets the filtered list and the filter text, and then restore is called, as
		// after every update.
		mAdapter.update(filterDateList);
		mAdapter.search(filterStr);
		mAdapter.restore();
	}
	
	
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	LogUtils.i("onDestroy");
    	isInit = false;
    	// Unregisters only while attached to an activity; receiver is then cleared, so a later
    	// onActivityCreated registers a new one.
    	if(getActivity() != null){			
    		getActivity().unregisterReceiver(receiver);
    		receiver = null;
    	}
    }
}
