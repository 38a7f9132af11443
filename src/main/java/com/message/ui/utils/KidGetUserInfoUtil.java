/*
 * Resolves a chat partner's display name and avatar from a contact key or a group id and shows
 * them on a bound TextView and ImageView. The static lookups read only the local database. The
 * instance loaders try the local database first; on a miss they show a placeholder, start one
 * network request per key and store the parsed result locally. Every loader reports through
 * numbered messages to a Handler, which does all the view updates. A static map shared by all
 * instances records which keys already have a request in flight, so repeated calls for the same
 * key do not start duplicate requests.
 */
package com.message.ui.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenlatra.kmsg.data.KID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.net.AgentRequestListener;
import com.message.ui.models.GroupItem;
import com.message.ui.models.GroupUser;
import com.message.ui.models.JsonResultGroupSingleItem;
import com.message.ui.models.JsonResultGroupUserList;
import com.message.ui.models.JsonUserSimpleInfo;
import com.message.ui.models.OrganizationStruct;
import com.message.ui.models.UserInfo;
import com.message.ui.models.UserSimpleInfo;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
* 通用获取用户名和头像地址Util
* */
public class KidGetUserInfoUtil {
	/**
	 * Label that receives the resolved name; it is replaced on every load call and read later by
	 * the handler, so a reused instance writes results to whatever label was bound last.
	 */
	TextView v;
	/**
	 * Avatar view, read by the handler the same way as the label; it can stay null, and the
	 * handler then skips all image work.
	 */
	ImageView img;
	Context context;
	/**
	 * Set only by the group-loading entry points and copied into the "groupId" bundle entry of
	 * cache-hit messages.
	 */
	int groupId;
	/**
	 * Created by the no-argument Handler constructor while the instance is built, so it posts to
	 * the Looper of the constructing thread; the instance must be built on a thread that has one.
	 */
	Handler mHandler = new MyHandler();
	/**
	 * In-flight request keys shared by every instance: a contact key string or a group id in
	 * decimal form, stored as both key and value. An entry is removed when its response is
	 * handled, or by ClearData.
	 */
	private static HashMap<String, String> LodingMap = null;

	/**
	 * The shared map is created lazily by the first instance, so the instance loaders can rely on
	 * it existing.
	 */
	public KidGetUserInfoUtil() {
		if (LodingMap == null) {
			LodingMap = new HashMap<String, String>();
		}
	}

	/**
	 * Synchronous local lookup returning a group name when groupid is nonzero, else a department
	 * name or user name by the key's user id; it returns null on a miss or on a DbException.
	 */
	public static String GetUserName(Context context, String kid, int groupid) {
		try {
			if (groupid == 0) {
				KID contactKID = new KID(kid);
				// This test is strict, so an id of exactly 20000000 is looked up in the user table
				// here, while the instance loaders send it to the organization path.
				if (contactKID.getUserId() > 20000000) {
					OrganizationStruct mDBOrganizationStruct = BaseApplication.getDataBaseUtils().findFirst(
							Selector.from(OrganizationStruct.class).where("txId", "=", contactKID.getUserId()));
					if (mDBOrganizationStruct != null) {
						return mDBOrganizationStruct.getDepName();
					} else {
						// On a cache miss, falls back to the fixed id table below. For example,
						// 20201641 is not found locally, gets a struct built with its fixed name,
						// and that name is returned.
						mDBOrganizationStruct = InsertOrganizationStruct(context, contactKID.getUserId());
						if (mDBOrganizationStruct != null) {
							return mDBOrganizationStruct.getDepName();
						}
					}
				} else {
					UserSimpleInfo userSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(
							Selector.from(UserSimpleInfo.class).where("txid", "=", contactKID.getUserId()));
					if (userSimpleInfo != null) {
						return userSimpleInfo.getName();
					}
				}
			} else {
				GroupItem groupItem = BaseApplication.getDataBaseUtils().findFirst(
						Selector.from(GroupItem.class).where("groupId", "=", groupid));
				if (groupItem != null) {
					return groupItem.getGroupName();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Synchronous avatar lookup with no organization branch, so any nonzero-groupid-free key,
	 * including one at or above 20000000, is searched in the user table only; null on a miss or a
	 * DbException.
	 */
	public static String GetUserImage(Context context, String kid, int groupid) {
		try {
			if (groupid == 0) {
				KID contactKID = new KID(kid);
				UserSimpleInfo userSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(
						Selector.from(UserSimpleInfo.class).where("txid", "=", contactKID.getUserId()));
				if (userSimpleInfo != null) {
					return userSimpleInfo.getIcon();
				}
			} else {
				GroupItem groupItem = BaseApplication.getDataBaseUtils().findFirst(
						Selector.from(GroupItem.class).where("groupId", "=", groupid));
				if (groupItem != null) {
					return groupItem.getImg();
				}
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	* 消息列表专用获取用户名和头像地址
	* */
	public void MessageListLoadData(String kid, final int groupId, TextView v, ImageView img) {
		// Binds both views, then routes: groupId 0 with a user id at or above 20000000 goes to the
		// organization loader, a smaller id to the user loader, and any nonzero groupId to the
		// group loader.
		this.v = v;
		this.img = img;
		if (groupId == 0) {
			KID contactKID = new KID(kid);
			if (contactKID.getUserId() >= 20000000) {
				LoadOrganizationStruct(kid);
			} else {
				LoadUserInfo(kid);
			}
		} else {
			this.groupId = groupId;
			LoadGroupInfo(groupId);
		}
	}

	/*
	* 聊天页面专用获取用户名和头像地址
	* */
	public void ChatLoadData(String kid, final int groupId, TextView v) {
		// Same routing as the message-list loader, but only the label is rebound; img keeps its
		// previous value, which is null on a fresh instance.
		this.v = v;
		if (groupId == 0) {
			KID contactKID = new KID(kid);
			if (contactKID.getUserId() >= 20000000) {
				LoadOrganizationStruct(kid);
			} else {
				LoadUserInfo(kid);
			}
		} else {
			this.groupId = groupId;
			LoadGroupInfo(groupId);
		}
	}

	/*
	* 聊天界面专用信息获取
	* groupId > 0 时获取群组成员信息，否则获取联系人或组织结构信息
	* */
	public void ChatMessagesListAdapterLoadData(String kid, int groupId, ImageView img, TextView v) {
		// Only a positive groupId picks the group-member path; zero and negative values both fall
		// through to the contact or organization routing.
		this.img = img;
		this.v = v;
		if (groupId > 0) {
			LoadGroupUserInfo(groupId, kid);
		} else {
			KID contactKID = new KID(kid);
			if (contactKID.getUserId() >= 20000000) {
				LoadOrganizationStruct(kid);
			} else {
				LoadUserInfo(kid);
			}

		}
	}

	/**
	 * Resolves only the avatar for the signed-in user's own key.
	 */
	public void ChatMessagesListAdapterLoadMyData(String kid, ImageView img) {
		this.img = img;
		LoadMyInfo(kid);
	}

	/*
	* 获取登录用户信息
	* */
	public void LoadMyInfo(String userkid) {
		// Same flow as LoadUserInfo, except the cache query reads the UserInfo table. A hit is
		// posted as message 2 and skips the network request.
		final String userkid_cur = userkid;
		final KID contactKID = new KID(userkid);
		try {
			UserSimpleInfo userSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(
					Selector.from(UserInfo.class).where("txid", "=", contactKID.getUserId()));
			if (userSimpleInfo != null) {
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("kid", userkid_cur);
				bundle.putSerializable("userSimpleInfo", userSimpleInfo);
				message.setData(bundle);
				message.what = 2;
				message.sendToTarget();
				return;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// A missing or empty entry means no request for this key is in flight; otherwise the call
		// does nothing and the pending response will fill the views.
		String isLoading = LodingMap.get(userkid);
		if (isLoading == null || isLoading.equals("")) {
			LodingMap.put(userkid, userkid);
			// Message 4 shows the unknown-account placeholder right away while the request runs.
			Message message_start = mHandler.obtainMessage();
			message_start.what = 4;
			message_start.sendToTarget();
			// The listener only packs state and raw text into message 0, so parsing, storage and
			// view updates all run on the handler's thread. The captured key, not the callback's
			// kid, marks the map entry to clear.
			RequestHelper.getInstance().getTxidUserInfo(BaseApplication.getUserId_2(),
					BaseApplication.getInstance().getSessionKey(), contactKID.getUserId(),
					new AgentRequestListener() {

						@Override
						public boolean AgentRequestResultCome(int appId, String kid, int state, String resultString) {
							Message message = mHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("kid", userkid_cur);
							bundle.putInt("state", state);
							bundle.putString("resultString", resultString);
							message.setData(bundle);
							message.what = 0;
							message.sendToTarget();
							return false;
						}
					});

		}
	}

	/*
	* 获取一般用户信息
	* */
	public void LoadUserInfo(String userkid) {
		// Cache-first user load: a row in the UserSimpleInfo table goes to the handler as message
		// 2; otherwise, unless the key is already in flight, message 4 shows the placeholder and
		// the server response comes back as message 0.
		final String userkid_cur = userkid;
		final KID contactKID = new KID(userkid);
		try {
			UserSimpleInfo userSimpleInfo = BaseApplication.getDataBaseUtils().findFirst(
					Selector.from(UserSimpleInfo.class).where("txid", "=", contactKID.getUserId()));
			if (userSimpleInfo != null) {
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("kid", userkid_cur);
				bundle.putSerializable("userSimpleInfo", userSimpleInfo);
				message.setData(bundle);
				message.what = 2;
				message.sendToTarget();
				return;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		String isLoading = LodingMap.get(userkid);
		if (isLoading == null || isLoading.equals("")) {
			LodingMap.put(userkid, userkid);
			Message message_start = mHandler.obtainMessage();
			message_start.what = 4;
			message_start.sendToTarget();
			RequestHelper.getInstance().getTxidUserInfo(BaseApplication.getUserId_2(),
					BaseApplication.getInstance().getSessionKey(), contactKID.getUserId(),
					new AgentRequestListener() {

						@Override
						public boolean AgentRequestResultCome(int appId, String kid, int state, String resultString) {
							Message message = mHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("kid", userkid_cur);
							bundle.putInt("state", state);
							bundle.putString("resultString", resultString);
							message.setData(bundle);
							message.what = 0;
							message.sendToTarget();
							return false;
						}
					});

		}
	}

	/*
	* 获取群组信息，并拉取群组用户列表
	* */
	public void LoadGroupInfo(final int groupid) {
		// Cache-first group load: a stored group goes out as message 3. On a miss, message 5 shows
		// the group placeholder and message 1 carries the server answer.
		try {
			GroupItem groupItem = BaseApplication.getDataBaseUtils().findFirst(
					Selector.from(GroupItem.class).where("groupId", "=", groupid));
			if (groupItem != null) {
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("groupId", this.groupId);
				bundle.putSerializable("groupItem", groupItem);
				message.setData(bundle);
				message.what = 3;
				message.sendToTarget();
				return;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The in-flight key is the id in decimal form, for example group 15 gives "15", and case 1
		// removes the same string.
		String isLoading = LodingMap.get("" + groupid);
		if (isLoading == null || isLoading.equals("")) {
			LodingMap.put("" + groupid, "" + groupid);
			Message message_start = mHandler.obtainMessage();
			message_start.what = 5;
			message_start.sendToTarget();
			RequestHelper.getInstance().getGroupInfo(BaseApplication.getUserId_2(),
					BaseApplication.getInstance().getSessionKey(), groupid, new AgentRequestListener() {

						@Override
						public boolean AgentRequestResultCome(int appId, String kid, int state, String resultString) {
							Message message = mHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("kid", kid);
							bundle.putInt("groupid", groupid);
							bundle.putInt("state", state);
							bundle.putString("resultString", resultString);
							message.setData(bundle);
							message.what = 1;
							message.sendToTarget();
							return false;
						}
					});
			// The member list is refreshed only on this cache-miss path, in parallel with the
			// group-info request; a cached group does not trigger it.
			LoadGroupUserList(groupid);
		}
	}

	/*
	* 获取群组用户信息
	* */
	public void LoadGroupUserInfo(final int groupid, final String kid) {
		// Cache-first member load: a match needs both this group and this user id, and a hit goes
		// out as message 6. On a miss, message 4 shows the placeholder and message 7 carries the
		// server answer.
		try {

			GroupUser groupUser = BaseApplication.getDataBaseUtils().findFirst(
					Selector.from(GroupUser.class).where("groupId", "=", groupid)
							.and("txid", "=", new KID(kid).getUserId()));
			if (groupUser != null) {
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putInt("groupId", this.groupId);
				bundle.putSerializable("groupUser", groupUser);
				message.setData(bundle);
				message.what = 6;
				message.sendToTarget();
				return;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		// The guard key is the contact key alone, so the same user requested for two different
		// groups shares one in-flight entry.
		String isLoading = LodingMap.get(kid);
		if (isLoading == null || isLoading.equals("")) {
			LodingMap.put(kid, kid);
			Message message_start = mHandler.obtainMessage();
			message_start.what = 4;
			message_start.sendToTarget();
			RequestHelper.getInstance().getTxidUserInfo(BaseApplication.getUserId_2(),
					BaseApplication.getInstance().getSessionKey(), new KID(kid).getUserId(),
					new AgentRequestListener() {

						@Override
						public boolean AgentRequestResultCome(int appId, String resultKid, int state, String resultString) {
							Message message = mHandler.obtainMessage();
							Bundle bundle = new Bundle();
							bundle.putString("kid", kid);
							bundle.putInt("groupid", groupid);
							bundle.putInt("state", state);
							bundle.putString("resultString", resultString);
							message.setData(bundle);
							message.what = 7;
							message.sendToTarget();
							return false;
						}
					});

		}
	}

	/*
	* 拉取最新群组用户数据
	* */
	public void LoadGroupUserList(final int groupId) {
		// Group 0 sends no request. This refresh never posts a handler message or touches
		// LodingMap; it only updates the GroupUser table.
		if (groupId != 0) {
			RequestHelper.getInstance().getGroupUserList(BaseApplication.getUserId_2(),
					BaseApplication.getInstance().getSessionKey(), groupId, new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String message) {
							LogUtils.i(error.getExceptionCode() + " : " + message);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseinfo) {
							LogUtils.i(responseinfo.result);
							if (responseinfo != null && !TextUtils.isEmpty(responseinfo.result)) {
								JsonResultGroupUserList jsonResultGroupUserList = JSON.parseObject(responseinfo.result,
										JsonResultGroupUserList.class);
								// Only status "0" is applied; any other status leaves the table
								// unchanged.
								if (jsonResultGroupUserList.getStatus().equals("0")) {
									List<GroupUser> jsonDelGroupUserList = jsonResultGroupUserList.getDelUserList();
									// A null delete list counts as empty. Each delete has its own
									// try, so one failure skips only that row.
									for (GroupUser delGroupUser : jsonDelGroupUserList != null ? jsonDelGroupUserList : new ArrayList<GroupUser>()) {
										try {
											GroupUser mDBGroupUser = BaseApplication.getDataBaseUtils().findFirst(
													Selector.from(GroupUser.class).where("id", "=", delGroupUser.getId())
															.and("groupId", "=", groupId));
											if (mDBGroupUser != null) {
												BaseApplication.getDataBaseUtils().delete(mDBGroupUser);
											}
										} catch (DbException e) {
											e.printStackTrace();
										}

									}
									List<GroupUser> jsonGroupUserList = jsonResultGroupUserList.getUserlist();
									// One try wraps the whole loop, so a DbException stops the
									// upserts for the remaining users.
									try {
										for (GroupUser groupUser : jsonGroupUserList) {
											groupUser.setGroupId(groupId);
											GroupUser mDBGroupUser = BaseApplication
													.getDataBaseUtils()
													.findFirst(
															Selector.from(GroupUser.class)
																	.where("id", "=", groupUser.getId())
																	.and("groupId", "=", groupId));
											if (mDBGroupUser != null) {
												// Copying the local _id of the row with the same id
												// and group makes saveOrUpdate update that row
												// instead of inserting a duplicate.
												groupUser.set_id(mDBGroupUser.get_id());
											}
											BaseApplication.getDataBaseUtils().saveOrUpdate(groupUser);
										}
									} catch (DbException e) {
										e.printStackTrace();
									}

								}
							}
						}
					});
		}
	}

	/*
	* 获取组织结构信息
	* */
	public void LoadOrganizationStruct(final String userkid) {
		// Cache-first department load by user id: a stored row goes out as message 9. On a miss,
		// message 8 shows the announcement placeholder and the server answer comes back as message
		// 10.
		final KID contactKID = new KID(userkid);
		try {
			OrganizationStruct mOrganizationStruct = BaseApplication.getDataBaseUtils().findFirst(
					Selector.from(OrganizationStruct.class).where("txId", "=", contactKID.getUserId()));
			if (mOrganizationStruct != null) {
				Message message = mHandler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("kid", userkid);
				bundle.putSerializable("OrganizationStruct", mOrganizationStruct);
				message.setData(bundle);
				message.what = 9;
				message.sendToTarget();
				return;
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		String isLoading = LodingMap.get(userkid);
		if (isLoading == null || isLoading.equals("")) {
			LodingMap.put(userkid, userkid);
			Message message_start = mHandler.obtainMessage();
			message_start.what = 8;
			message_start.sendToTarget();
			RequestHelper.getInstance().GetDeptTxid(BaseApplication.getUserId_2(),
					BaseApplication.getInstance().getSessionKey(), contactKID.getUserId(),
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String message) {
							// A failure only logs, so no message 10 is sent and this key stays in
							// LodingMap until ClearData.
							LogUtils.e("公告信息" + message);
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseinfo) {
							// An empty body also sends no message, which leaves the key in the map
							// as well.
							if (!TextUtils.isEmpty(responseinfo.result)) {
								JSONObject jsonObject = (JSONObject) (JSON.parse(responseinfo.result));
								String status = jsonObject.getString("status");
								OrganizationStruct mOrganizationStruct = null;
								// With any status other than "0" the struct stays null but message
								// 10 is still sent, so the handler can clear the key.
								if (status.equals("0")) {
									String dep = jsonObject.getString("dep");
									mOrganizationStruct = JSON.parseObject(dep, OrganizationStruct.class);
									if (mOrganizationStruct != null) {
										try {
											OrganizationStruct mDBOrganizationStruct = BaseApplication
													.getDataBaseUtils()
													.findFirst(
															Selector.from(OrganizationStruct.class)
																	.where("txId", "=",
																			mOrganizationStruct.getTxId()));
											// Only a department missing from the table is
											// inserted, marked with isBelong 1; an existing row is
											// not updated.
											if (mDBOrganizationStruct == null) {
												mOrganizationStruct.setIsBelong(1);
												BaseApplication.getDataBaseUtils().saveBindingId(
														mOrganizationStruct);
											}
										} catch (DbException e) {
											e.printStackTrace();
										}

									}
								}
								Message message = mHandler.obtainMessage();
								Bundle bundle = new Bundle();
								bundle.putString("kid", userkid);
								bundle.putSerializable("OrganizationStruct", mOrganizationStruct);
								message.setData(bundle);
								message.what = 10;
								message.sendToTarget();
							}
						}

					});

		}
	}

	/*
	* 在主线程中把缓存或网络获取到的名称和头像显示到绑定的控件上
	* */
	class MyHandler extends Handler {

		/**
		 * Runs on the handler's Looper thread and dispatches on message codes: 2, 3, 6 and 9 are
		 * cache hits; 4, 5 and 8 are placeholders; 0, 1, 7 and 10 are network results that are
		 * parsed, stored and then shown.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Network user result. When state is nonzero nothing is parsed and the key is not
			// removed, so later calls for this user do nothing until ClearData.
			case 0:
				Bundle bundle = msg.getData();
				String kid = bundle.getString("kid");
				int state = bundle.getInt("state");
				String resultString = bundle.getString("resultString");
				if (state == 0) {
					try {
						JsonUserSimpleInfo jsonUserSimpleInfo = JSON
								.parseObject(resultString, JsonUserSimpleInfo.class);
						if (jsonUserSimpleInfo.getStatus().equalsIgnoreCase("0")) {
							try {
								UserSimpleInfo userSimpleInfo = BaseApplication
										.getDataBaseUtils()
										.findFirst(
												Selector.from(UserSimpleInfo.class).where("txid", "=",
														jsonUserSimpleInfo.getUsersimpleinfo().getTxid()));
								if (userSimpleInfo != null) {
									// Reusing the local _id of the row with the same txid makes
									// saveOrUpdate overwrite that row rather than add a second
									// one.
									jsonUserSimpleInfo.getUsersimpleinfo().set_id(userSimpleInfo.get_id());
								}
								BaseApplication.getDataBaseUtils().saveOrUpdate(
										jsonUserSimpleInfo.getUsersimpleinfo());
							} catch (DbException e) {
								e.printStackTrace();
							}
							String userName = jsonUserSimpleInfo.getUsersimpleinfo().getName();
							String userImage = jsonUserSimpleInfo.getUsersimpleinfo().getIcon();
							if (v != null) {
								v.setText(userName);
							}
							if (img != null) {
								String ImgURL = userImage;
								// Relative icon paths get the API base prepended: for example,
								// "/u/a.png" becomes base + "/u/a.png". Values that already start
								// with http are used unchanged.
								if (!TextUtil.StartWithHttp(ImgURL)) {
									ImgURL = BaseApplication.getInstance().getHttpPostAPI() + ImgURL;
								}
								ImageLoader.getInstance().displayImage(ImgURL, img,
										BaseApplication.getInstance().getDisplayImageOptions());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Removal sits inside the state check but outside the parse try, so even a
					// response that fails to parse clears the key.
					LodingMap.remove(kid);
				}
				break;
			// Network group result. The name is shown before storage, and the stored group keeps
			// the local _id of any existing row with this groupId.
			case 1:
				Bundle bundle_1 = msg.getData();
				String kid_1 = bundle_1.getString("kid");
				int state_1 = bundle_1.getInt("state");
				String resultString_1 = bundle_1.getString("resultString");
				int groupid_1 = bundle_1.getInt("groupid");
				if (state_1 == 0) {
					try {
					JsonResultGroupSingleItem jsonResultGroupSingleItem = JSON.parseObject(resultString_1,
							JsonResultGroupSingleItem.class);
					if (jsonResultGroupSingleItem.getStatus().equalsIgnoreCase("0")) {
						String userName = jsonResultGroupSingleItem.getGroupInfo().getGroupName();
						if (v != null) {
							v.setText(userName);
						}
						try {
							GroupItem groupItem = BaseApplication.getDataBaseUtils().findFirst(
									Selector.from(GroupItem.class).where("groupId", "=", groupid_1));
							if (groupItem != null) {
								jsonResultGroupSingleItem.getGroupInfo().set_id(groupItem.get_id());
							}
							BaseApplication.getDataBaseUtils().saveOrUpdate(jsonResultGroupSingleItem.getGroupInfo());
						} catch (DbException e) {
							e.printStackTrace();
						}
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The key is removed using the group id carried by the message, which is the
					// key that was added when the request started.
					LodingMap.remove("" + groupid_1);
				}
				break;
			// Cache-hit user; the senders post this code only with a non-null record.
			case 2:
				Bundle bundle_2 = msg.getData();
				UserSimpleInfo userSimpleInfo = (UserSimpleInfo) bundle_2.getSerializable("userSimpleInfo");
				String new_kid = bundle_2.getString("kid");
				String userName = userSimpleInfo.getName();
				String userImage = userSimpleInfo.getIcon();
				if (v != null) {
					v.setText(userName);
				}
				if (img != null) {
					String ImgURL = userImage;
					if (!TextUtil.StartWithHttp(ImgURL)) {
						ImgURL = BaseApplication.getInstance().getHttpPostAPI() + ImgURL;
					}
					ImageLoader.getInstance().displayImage(ImgURL, img,
							BaseApplication.getInstance().getDisplayImageOptions());
				}
				break;
			// Cache-hit group, drawn with the group drawable as the loading, empty and failure
			// image.
			case 3:
				Bundle bundle_3 = msg.getData();
				GroupItem groupItem = (GroupItem) bundle_3.getSerializable("groupItem");
				int new_groupId = bundle_3.getInt("groupId");
				if (groupItem != null) {
					String userName_groupItem = groupItem.getGroupName();
					if (v != null) {
						v.setText(userName_groupItem);
					}
					if (img != null) {
						String ImgURL = groupItem.getImg();
						if (!TextUtil.StartWithHttp(ImgURL)) {
							ImgURL = BaseApplication.getInstance().getHttpPostAPI() + ImgURL;
						}
						ImageLoader.getInstance().displayImage(ImgURL, img, BaseApplication.getInstance()
								.getDisplayImageOptions(R.drawable.group, R.drawable.group, R.drawable.group));
					}
				}
				break;
			// Shown while a user or group-member request is in flight. It sets only the
			// background, so a bitmap already in the view stays on top.
			case 4:
				if (v != null) {
					v.setText("未知账号");
				}
				if (img != null) {
					img.setBackgroundResource(R.drawable.ic_userinfo_head);
				}
				break;
			// Group counterpart of the placeholder above, using the group drawable.
			case 5:
				if (v != null) {
					v.setText("未知账号");
				}
				if (img != null) {
					img.setBackgroundResource(R.drawable.group);
				}
				break;
			// Cache-hit group member, shown like a cached user.
			case 6:
				Bundle bundle_4 = msg.getData();
				GroupUser groupUser = (GroupUser) bundle_4.getSerializable("groupUser");
				int new_groupId_new = bundle_4.getInt("groupId");
				String userName_new = groupUser.getName();
				String userImage_new = groupUser.getIcon();
				if (v != null) {
					v.setText(userName_new);
				}
				if (img != null) {
					String ImgURL = userImage_new;
					if (!TextUtil.StartWithHttp(ImgURL)) {
						ImgURL = BaseApplication.getInstance().getHttpPostAPI() + ImgURL;
					}
					ImageLoader.getInstance().displayImage(ImgURL, img,
							BaseApplication.getInstance().getDisplayImageOptions());
				}
				break;
			// Network group-member result: the fetched user is wrapped in a GroupUser for the
			// captured group and saved, then shown; the key is removed only when state is 0.
			case 7:
				Bundle bundle_5 = msg.getData();
				String new_usr = bundle_5.getString("kid");
				int new_groupid_1 = bundle_5.getInt("groupid");
				int state_new_1 = bundle_5.getInt("state");
				String resultString_new = bundle_5.getString("resultString");
				if (state_new_1 == 0) {
					try {
						JsonUserSimpleInfo jsonUserSimpleInfo = JSON
								.parseObject(resultString_new, JsonUserSimpleInfo.class);
						if (jsonUserSimpleInfo.getStatus().equalsIgnoreCase("0")) {
							try {
								// This lookup matches txid alone, so the _id reused can come from
								// this user's row in a different group.
								GroupUser groupUser_new = BaseApplication
										.getDataBaseUtils()
										.findFirst(
												Selector.from(GroupUser.class).where("txid", "=",
														new KID(new_usr).getUserId()));
								if (groupUser_new != null) {
									jsonUserSimpleInfo.getUsersimpleinfo().set_id(groupUser_new.get_id());
								}
								GroupUser groupUser_1 = new GroupUser(new_groupid_1, jsonUserSimpleInfo
										.getUsersimpleinfo());
								BaseApplication.getDataBaseUtils().saveOrUpdate(groupUser_1);
							} catch (DbException e) {
								e.printStackTrace();
							}
							String userName_1 = jsonUserSimpleInfo.getUsersimpleinfo().getName();
							String userImage_1 = jsonUserSimpleInfo.getUsersimpleinfo().getIcon();
							if (v != null) {
								v.setText(userName_1);
							}
							if (img != null) {
								String ImgURL = userImage_1;
								if (!TextUtil.StartWithHttp(ImgURL)) {
									ImgURL = BaseApplication.getInstance().getHttpPostAPI() + ImgURL;
								}
								ImageLoader.getInstance().displayImage(ImgURL, img,
										BaseApplication.getInstance().getDisplayImageOptions());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					LodingMap.remove(new_usr);
				}
				break;
			// Shown while a department request is in flight.
			case 8:
				if (v != null) {
					v.setText("公告信息");
				}
				if (img != null) {
					img.setBackgroundResource(R.drawable.ic_announcement);
				}
				break;
			// Cache-hit department: the name comes from the row and the avatar is always the
			// announcement drawable.
			case 9:
				Bundle bundle_6 = msg.getData();
				OrganizationStruct mOrganizationStruct = (OrganizationStruct) bundle_6
						.getSerializable("OrganizationStruct");
				String new_kid_9 = bundle_6.getString("kid");
				String userName_9 = mOrganizationStruct.getDepName();
				if (v != null) {
					v.setText(userName_9);
				}
				if (img != null) {
					// Cancelling the pending load and clearing the drawable keeps an earlier
					// avatar request from drawing over the announcement background.
					ImageLoader.getInstance().cancelDisplayTask(img);
					img.setImageDrawable(null);
					img.setBackgroundResource(R.drawable.ic_announcement);
				}
				break;
			// Network department result; a null struct means a non-"0" status, so the views keep
			// the placeholder.
			case 10:
				Bundle bundle_7 = msg.getData();
				String kid_10 = bundle_7.getString("kid");
				OrganizationStruct mOrganizationStruct_1 = (OrganizationStruct) bundle_7
						.getSerializable("OrganizationStruct");
				if (mOrganizationStruct_1 != null) {
					String userName_10 = mOrganizationStruct_1.getDepName();
					if (v != null) {
						v.setText(userName_10);
					}
					if (img != null) {
						img.setBackgroundResource(R.drawable.ic_announcement);
					}
				}
				// Unlike codes 0, 1 and 7, this removal does not depend on the result, so any
				// message 10 clears its key.
				LodingMap.remove(kid_10);
				break;
			}
		}
	}

	/**
	 * Clears every in-flight marker, so the next call for any key can start a new request.
	 */
	public static void ClearData() {
		if (LodingMap != null) {
			LodingMap.clear();
		}
	}

	/**
	 * Builds a department for five fixed ids with fixed names and stores it when no row has that
	 * txId; any other id returns null with nothing stored.
	 */
	public static OrganizationStruct InsertOrganizationStruct(Context context, long structTxId) {
		String depname = "";
		if (structTxId == 20201630) {
			depname = "南海团委";
		} else if (structTxId == 20201640) {
			depname = "南海团委新闻";
		} else if (structTxId == 20201642) {
			depname = "动态";
		} else if (structTxId == 20201641) {
			depname = "通知";
		} else if (structTxId == 20201643) {
			depname = "活动动态";
		} else {
			return null;
		}

		OrganizationStruct mOrganizationStruct = new OrganizationStruct();
		mOrganizationStruct.setDepName(depname);
		mOrganizationStruct.setTxId(structTxId);
		try {
			OrganizationStruct mDBOrganizationStruct = BaseApplication.getDataBaseUtils().findFirst(
					Selector.from(OrganizationStruct.class).where("txId", "=", structTxId));
			// When a row already exists nothing is saved, and the newly built object is returned
			// instead of the stored row.
			if (mDBOrganizationStruct == null) {
				mOrganizationStruct.setIsBelong(1);
				BaseApplication.getDataBaseUtils().saveBindingId(mOrganizationStruct);
			}
		} catch (DbException e) {
			e.printStackTrace();
		}
		return mOrganizationStruct;

	}
}
