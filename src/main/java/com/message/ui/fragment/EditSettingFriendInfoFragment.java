/*
 * Shows the settings screen for one contact and lets the user recommend the contact, delete it,
 * block or unblock it, and collect or uncollect it. The contact comes in through the fragment
 * arguments, is replaced by its database row when one exists, and is then shared by every click
 * handler. Each action sends a request through RequestHelper, and its listener posts the result
 * through handler so that switch images, toasts and the stored row change on the handler's thread.
 * A reply counts as success only when nStatus is 0, the body is non-empty and the parsed
 * JsonStatus has status "0".
 */
package com.message.ui.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;

import com.alibaba.fastjson.JSON;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.activity.SettingDetailMoreActivity;
import com.message.ui.models.AddFriendRequest;
import com.message.ui.models.JsonStatus;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.RequestHelper;
import com.message.ui.view.CustomAlertDialog;
import com.message.ui.view.ToastHelper;
import com.dorbelor.pm.R;
import com.dorbelor.pm.utils.LoadDialog;

/**
 * 好友信息
 */
public class EditSettingFriendInfoFragment extends Fragment implements View.OnClickListener {

	private LinearLayout recommendToFriends;
	private Button delete;
	//收藏好友、加入黑名单
	private ImageView collectionFriend;
	private ImageView joinBlacklist;

	/**
	 * Read from the arguments set by newInstance; onActivityCreated may replace it with the stored
	 * database row.
	 */
	private UserSimpleInfo mUserSimpleInfo;

	/**
	 * Block state shown by joinBlacklist. It starts false and only the block switch here sets it,
	 * so the switch always opens in the closed state when the screen is built.
	 */
	private boolean isBlacklist;
	/**
	 * Created together with the fragment, so posted runnables run on the Looper of the thread that
	 * built it. The request listeners post through it before they touch views, dialogs or the
	 * database.
	 */
	private Handler handler = new Handler();

	/**
	 * The info is stored in the fragment's arguments and is read back in onActivityCreated.
	 */
	public static EditSettingFriendInfoFragment newInstance(UserSimpleInfo userSimpleInfo) {
		EditSettingFriendInfoFragment fragment = new EditSettingFriendInfoFragment();
		Bundle args = new Bundle();
		// The key must match the one read back in onActivityCreated.
		args.putSerializable("userSimpleInfo", userSimpleInfo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_edit_settingfriendinfo_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getArguments() != null) {
			mUserSimpleInfo = (UserSimpleInfo) getArguments().getSerializable("userSimpleInfo");
		}

		// The views are looked up here rather than in onCreateView, because getView() already
		// returns the inflated layout at this point.
		recommendToFriends = (LinearLayout) getView().findViewById(R.id.contacts_recommend_to_friends_layout);
		collectionFriend = (ImageView) getView().findViewById(R.id.contacts_collection_friend);
		joinBlacklist = (ImageView) getView().findViewById(R.id.contacts_join_blacklist);
		delete = (Button) getView().findViewById(R.id.contacts_delete);

		// One listener serves all four views, and onClick tells them apart by view id.
		recommendToFriends.setOnClickListener(this);
		collectionFriend.setOnClickListener(this);
		joinBlacklist.setOnClickListener(this);
		delete.setOnClickListener(this);

		// The stored row for the same id wins over the passed copy, so collection and friend flags
		// saved by earlier actions are shown. A DbException is only logged, and the passed copy is
		// kept.
		try {
			UserSimpleInfo mDBUserSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("id", "=", mUserSimpleInfo.getId()));
			if (mDBUserSimpleInfo != null) {
				mUserSimpleInfo = mDBUserSimpleInfo;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		
		// An isCollection of 0 shows the collect switch open. Any other value, or a null contact,
		// shows it closed.
		if (mUserSimpleInfo != null && mUserSimpleInfo.getIsCollection() == 0) {// 收藏好友开启
			collectionFriend.setImageResource(R.drawable.btn_open);
		} else {// 收藏好友关闭
			collectionFriend.setImageResource(R.drawable.btn_close);
		}

		if (isBlacklist) {// 加入黑名单开启
			joinBlacklist.setImageResource(R.drawable.btn_open);
		} else {// 加入黑名单关闭
			joinBlacklist.setImageResource(R.drawable.btn_close);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.contacts_recommend_to_friends_layout:
			// Opens SettingDetailMoreActivity with setting_index 7, then registers the current
			// activity with BaseApplication through pushInActivity.
			Intent FontSizeIntent = new Intent(getActivity(), SettingDetailMoreActivity.class);
			FontSizeIntent.putExtra("setting_index", 7);
			startActivity(FontSizeIntent);
			BaseApplication.getInstance().pushInActivity(getActivity());
			break;
		case R.id.contacts_delete:
			// Deletion runs only after the user confirms, and cancel just closes the dialog.
			CustomAlertDialog.Builder deletefriendBuilder = new CustomAlertDialog.Builder(getActivity());
			deletefriendBuilder.setTitle(R.string.dialog_tips).setMessage(R.string.dialog_delete_friend_message)
					.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The loading dialog stays up until the reply arrives. The listener
							// dismisses it before posting the result, whatever that result is.
							LoadDialog.showDialg(getActivity(), "正在删除...");
							RequestHelper.getInstance().delUser(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), mUserSimpleInfo.getId(), new AgentRequestListener(){

								@Override
								public boolean AgentRequestResultCome(int nRequestID, String bsMessageID, int nStatus, String sResult) {
									LogUtils.i("state = "+nStatus+" ;resultString =  "+sResult);
									LoadDialog.dismissDialog();
									// The result handling is posted because it touches the
									// database, the activity and toasts.
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (nStatus==0 && !TextUtils.isEmpty(sResult)) {
												JsonStatus jsonStatus=JSON.parseObject(sResult,JsonStatus.class);
												if (jsonStatus != null && jsonStatus.getStatus().equals("0")) {
													try {
														// On success, a collected contact (isCollection 0)
														// keeps its row with isFriend set to 1, and any
														// pending add-friend request is left in place.
														// Otherwise the request whose sendUserId equals the
														// contact's txid is deleted, and so is the contact
														// row.
														AddFriendRequest mAddFriendRequest = BaseApplication.getDataBaseUtils().findFirst(
																Selector.from(AddFriendRequest.class).where("sendUserId", "=", mUserSimpleInfo.getTxid()));
														if (mUserSimpleInfo.getIsCollection() == 0) {
															mUserSimpleInfo.setIsFriend(1);
															BaseApplication.getDataBaseUtils().saveOrUpdate(mUserSimpleInfo);
														} else {
															if (mAddFriendRequest != null) {
																BaseApplication.getDataBaseUtils().delete(mAddFriendRequest);
															}
															BaseApplication.getDataBaseUtils().delete(mUserSimpleInfo);
														}
														// The chat key is built from the app id, the
														// contact's txid and 0 as its third field. Its
														// string form selects both the last-message entry
														// and the message history to clear for the current
														// user's KID.
														KID friendKid = new KID(BaseApplication.getInstance().getAppId(), mUserSimpleInfo.getTxid(), (short) 0);
														BaseApplication.getInstance().getChatMessageStorage()
																.deleteLastMessage(BaseApplication.getInstance().getUserKid(), friendKid.toString(), 0);
														BaseApplication.getInstance().getChatMessageStorage()
																.deleteMessage(BaseApplication.getInstance().getUserKid(), friendKid.toString(), 0);
													} catch (Exception e) {
														e.printStackTrace();
													}

													// The activity may already be gone when the posted
													// result runs, so finish and pushOutActivity run
													// only while it is attached.
													if (getActivity() != null) {
														getActivity().finish();
														BaseApplication.getInstance().pushOutActivity(getActivity());
													}
												} else {
													// A non-"0" JSON status and a non-zero nStatus both
													// end in the same retry toast, and the screen stays
													// open.
													ToastHelper.makeTextShowFail(getActivity(), "删除好友失败，请重试...", Toast.LENGTH_SHORT);
												}
											} else {
												ToastHelper.makeTextShowFail(getActivity(), "删除好友失败，请重试...", Toast.LENGTH_SHORT);
											}
										}
									});

									return false;
								}
							});
						}
					});
			deletefriendBuilder.create();
			break;
		case R.id.contacts_join_blacklist:
			// Unblocking needs no confirmation. The switch and flag change before the request is
			// sent, and are put back if the reply is not a success.
			if (isBlacklist) {
				joinBlacklist.setImageResource(R.drawable.btn_close);
				isBlacklist = false;
				RequestHelper.getInstance().delBlack(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), mUserSimpleInfo.getId(), new AgentRequestListener() {

					@Override
					public boolean AgentRequestResultCome(int nRequestID, String bsMessageID, int nStatus, String sResult) {
						LogUtils.e(sResult);
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A null jsonStatus covers a non-zero nStatus and an empty body,
								// so a single check handles every failure case.
								JsonStatus jsonStatus = (nStatus == 0 && !TextUtils.isEmpty(sResult)) ? JSON.parseObject(sResult, JsonStatus.class) : null;
								if (jsonStatus != null && "0".equals(jsonStatus.getStatus())) {
									ToastHelper.makeTextShow(getActivity(), "移出黑名单成功", Toast.LENGTH_SHORT);
								} else {
									// On failure, the blocked state that was cleared before the
									// request is restored.
									isBlacklist = true;
									joinBlacklist.setImageResource(R.drawable.btn_open);
									ToastHelper.makeTextShowFail(getActivity(), "移出黑名单失败", Toast.LENGTH_SHORT);
								}
							}
						});
						return false;
					}
				});
			} else {
				// Blocking asks for confirmation first. On confirm, the switch and flag change
				// before addBlack is sent, just as in the unblock path.
				CustomAlertDialog.Builder deletefriendBuilder2 = new CustomAlertDialog.Builder(getActivity());
				deletefriendBuilder2.setTitle(R.string.dialog_tips).setMessage(R.string.dialog_delete_friend_message)
						.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								joinBlacklist.setImageResource(R.drawable.btn_open);
								isBlacklist = true;
								RequestHelper.getInstance().addBlack(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(),
										mUserSimpleInfo.getId(), new AgentRequestListener() {
											@Override
											public boolean AgentRequestResultCome(int nRequestID, String bsMessageID, int nStatus, String sResult) {
												LogUtils.e(sResult);
												handler.post(new Runnable() {
													@Override
													public void run() {
														JsonStatus jsonStatus = (nStatus == 0 && !TextUtils.isEmpty(sResult)) ? JSON.parseObject(sResult, JsonStatus.class) : null;
														if (jsonStatus != null && "0".equals(jsonStatus.getStatus())) {
															ToastHelper.makeTextShow(getActivity(), "加入黑名单成功", Toast.LENGTH_SHORT);
														} else {
															// On failure, the unblocked state that was set
															// before the request is restored.
															isBlacklist = false;
															joinBlacklist.setImageResource(R.drawable.btn_close);
															ToastHelper.makeTextShowFail(getActivity(), "加入黑名单失败", Toast.LENGTH_SHORT);
														}
													}
												});
												return false;
											}
										});
								dialog.dismiss();
							}
						});
				deletefriendBuilder2.create();
			}
			break;
		case R.id.contacts_collection_friend:// 取消收藏
			// The tap acts on the current isCollection. A value of 0 means collected, so the tap
			// removes the contact from collections. A value of 1 means not collected, so the tap
			// adds it. A null contact or any other value does nothing.
			if (mUserSimpleInfo != null && mUserSimpleInfo.getIsCollection() == 0) {
				LoadDialog.showDialg(getActivity(), "正在取消收藏联系人...");
				// delCollections takes an array, which here holds only this contact's id.
				RequestHelper.getInstance().delCollections(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), new Long[] { mUserSimpleInfo.getId() },new AgentRequestListener(){

						@Override
						public boolean AgentRequestResultCome(int nRequestID, String bsMessageID, int nStatus, String sResult) {
							LogUtils.e(sResult);
							// If the fragment is already detached, only the loading dialog is
							// dismissed.
							if (getActivity() == null) {
								handler.post(new Runnable() {
									public void run() {
										LoadDialog.dismissDialog();
									}
								});
								return false;
							}
							handler.post(new Runnable() {
								@Override
								public void run() {
									LoadDialog.dismissDialog();
									if (nStatus==0 && !TextUtils.isEmpty(sResult)) {
										JsonStatus jsonStatus=JSON.parseObject(sResult,JsonStatus.class);
										if (jsonStatus != null && jsonStatus.getStatus().equals("0")) {
										
											// Only a confirmed success closes the switch, sets
											// isCollection to 1 and saves the row, so the next tap
											// takes the add branch. A DbException changes the
											// in-memory flag but leaves the stored row as it was.
											collectionFriend.setImageResource(R.drawable.btn_close);
											mUserSimpleInfo.setIsCollection(1);
											try {
												BaseApplication.getDataBaseUtils().saveOrUpdate(mUserSimpleInfo);
											} catch (DbException e) {
												e.printStackTrace();
											}

										} else {
											ToastHelper.makeTextShowFail(getActivity(), "取消收藏失败.", Toast.LENGTH_SHORT);
										}
									} else {
										ToastHelper.makeTextShowFail(getActivity(), "取消收藏失败.", Toast.LENGTH_SHORT);
									}
								}
							});
							return false;
						}
				});
			} else if (mUserSimpleInfo != null && mUserSimpleInfo.getIsCollection() == 1) {// 收藏
				LoadDialog.showDialg(getActivity(), "正在收藏联系人...");
				RequestHelper.getInstance().addcollection(BaseApplication.getUserId_2(), BaseApplication.getInstance().getSessionKey(), mUserSimpleInfo.getId(), new AgentRequestListener(){
					@Override
					public boolean AgentRequestResultCome(int nRequestID, String bsMessageID, int nStatus, String sResult) {
						LogUtils.i(sResult);
						// When the fragment is detached, the reply is dropped without posting
						// anything.
						if(getActivity()==null){
							return false;
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								LoadDialog.dismissDialog();
								if (nStatus==0 && !TextUtils.isEmpty(sResult)) {
									JsonStatus jsonStatus=JSON.parseObject(sResult,JsonStatus.class);
									if (jsonStatus != null && jsonStatus.getStatus().equals("0")) {
										// Success mirrors the removal path: the switch opens,
										// isCollection becomes 0 and the row is saved.
										collectionFriend.setImageResource(R.drawable.btn_open);
										mUserSimpleInfo.setIsCollection(0);
										try {
											BaseApplication.getDataBaseUtils().saveOrUpdate(mUserSimpleInfo);
										} catch (DbException e) {
											e.printStackTrace();
										}
									} else {
										ToastHelper.makeTextShowFail(getActivity(), "收藏联系人失败.", Toast.LENGTH_SHORT);
									}
								}else {
									ToastHelper.makeTextShowFail(getActivity(), "收藏联系人失败.", Toast.LENGTH_SHORT);
								}

							}
						});
						return false;
					}
				});
			}
			break;
		default:
			break;
		}

	}
}
