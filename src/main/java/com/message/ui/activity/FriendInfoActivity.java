/*
 * Shows one contact's profile from a UserSimpleInfo passed in the launching intent, and offers one
 * of three actions: send an add-friend request, accept a pending request, or open a chat. onCreate
 * reads the extras into mUserSimpleInfo and mFriendInfoIndex and shows or hides layouts and
 * buttons from them. onClick later acts on those same two fields, saving records through
 * BaseApplication's database and sending messages through SystemChat. onRestart reloads the record
 * when the index is 0. Leaving through the back key or the left button calls finish() and then
 * pushOutActivity; screens opened from here call pushInActivity.
 */
package com.message.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.Chat;
import com.message.ui.SystemChat;
import com.message.ui.models.AddFriendRequest;
import com.message.ui.models.UserInfo;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.TextUtil;
import com.message.ui.view.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

/**
 * One click listener serves the top-bar button and both action buttons; onClick tells them apart
 * by view id.
 */
public class FriendInfoActivity extends BaseActivity implements View.OnClickListener {
	private TextView topbarTitle;
	private Button leftButton;

	/** 头像 **/
	private ImageView mFriendinfo_headIcon;
	/** 好友姓名 **/
	private TextView mFriendinfo_name;
	/** 好友id **/
	private TextView mFriendinfo_kmsgnum;
	/** 用户认证申请信息 **/
	private LinearLayout mFriendinfo_request_layout;
	/** 用户认证信息 **/
	private LinearLayout mFriendinfo_receive_message_layout;
	/** 用户认证信息 **/
	private TextView mFriendinfo_receive_message;
	/** 用户认证信息 **/
	private LinearLayout mFriendinfo_edit_request_message_layout;
	/** 用户认证信息 **/
	private EditText mFriendinfo_edit_request_message;
	/** 用户认证文字长度显示 **/
	private TextView mFriendinfo_edit_request_message_size;
	/** 好友详细信息 **/
	private LinearLayout mFriendinfo_detail_layout;
	/** 好友生日 **/
	private TextView mFriendinfo_birthday;
	/** 所在部门 **/
	private TextView mFriendinfo_department;
	/** 联系地址 **/
	private TextView friendinfo_address;
	/** 申请加入/添加电话簿 **/
	private Button mBtn_friendinfo_request;
	/** 发起对话 **/
	private Button mBtn_friendinfo_dialogue;
	/** 从那个页面跳转过来的 **/
	private int mFriendInfoIndex;
	/** 用户信息 **/
	private UserSimpleInfo mUserSimpleInfo;
	/** 新好友提示信息消息 **/
	private String newFriendsMessage = "";
	/** 认证信息最大输入字符 **/
	private int maxLen = 50;

	/**
	 * bindViews must run before the extras are read, because the message prefill and every
	 * visibility change below use the view fields it sets.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_info_layout);

		topbarTitle = (TextView) findViewById(com.ericssonlabs.R.id.topbar_title);
		leftButton = (Button) findViewById(R.id.leftButton);

		topbarTitle.setText(R.string.friendinfo_detail);
		leftButton.setOnClickListener(this);

		bindViews();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			mFriendInfoIndex = bundle.getInt("friendinfo_index", 0);
			mUserSimpleInfo = (UserSimpleInfo) bundle.getSerializable("friendinfo_key");
			// getString returns null when the key is absent; the later TextUtils.isEmpty checks
			// treat null as empty, so a missing message takes the "no message" paths.
			newFriendsMessage = bundle.getString("isNewFriends");
			
			if (null != mUserSimpleInfo) {
				UserInfo mUserInfo = BaseApplication.getInstance().getUserInfo();
				if (null != mUserInfo) {
					// The prefill goes through the TextWatcher from bindViews, so the
					// remaining-character label is set and the text is cut at maxLen.
					mFriendinfo_edit_request_message.setText("我是" + mUserInfo.getName());
				} 
				
				if (!TextUtils.isEmpty(mUserSimpleInfo.getName())) {
					mFriendinfo_name.setText(mUserSimpleInfo.getName());
				}

				if (!TextUtils.isEmpty(mUserSimpleInfo.getStid())) {
					mFriendinfo_kmsgnum.setText(mUserSimpleInfo.getStid());
				} 
				
				String imgURL = mUserSimpleInfo.getIcon();
				// A value that StartWithHttp rejects is treated as relative and prefixed with the
				// HTTP API base, e.g. "/a.png" becomes base + "/a.png".
				if (!TextUtil.StartWithHttp(imgURL)) {
					imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
				}
				ImageLoader.getInstance().displayImage(imgURL, mFriendinfo_headIcon, BaseApplication.getInstance().getDisplayImageOptions());
				
				// Branch order matters: when getIsFriend is 0 this branch wins and forces
				// mFriendInfoIndex to 0, which is what lets onRestart reload the record later. The
				// index-based branches below run only for nonzero getIsFriend.
				if (0 == mUserSimpleInfo.getIsFriend()) {
					mFriendinfo_request_layout.setVisibility(View.GONE);

					if (0 == mUserSimpleInfo.getIsFriend()) {
						mFriendInfoIndex = 0;
						mBtn_friendinfo_request.setVisibility(View.GONE);
					} else {
						mBtn_friendinfo_request.setText(R.string.friendinfo_add_friend);
						mBtn_friendinfo_dialogue.setVisibility(View.GONE);
					}

					// The birthday, department and address rows are filled only when
					// getCangotuserinfo is 0; empty fields keep whatever the layout shows.
					if (0 == mUserSimpleInfo.getCangotuserinfo()) {
						mFriendinfo_detail_layout.setVisibility(View.VISIBLE);
						if (!TextUtils.isEmpty(mUserSimpleInfo.getBirth())) {
							mFriendinfo_birthday.setText(mUserSimpleInfo.getBirth());
						} 
						if (!TextUtils.isEmpty(mUserSimpleInfo.getDepName())) {
							mFriendinfo_department.setText(mUserSimpleInfo.getDepName());
						} 
						if (!TextUtils.isEmpty(mUserSimpleInfo.getAddress())) {
							friendinfo_address.setText(mUserSimpleInfo.getAddress());
						} 
					} else {
						mFriendinfo_detail_layout.setVisibility(View.GONE);
					}
				} else if (mFriendInfoIndex != 3 && 0 == mUserSimpleInfo.getIsCollection()) {
					mFriendinfo_request_layout.setVisibility(View.VISIBLE);
					mFriendinfo_detail_layout.setVisibility(View.GONE);
					mBtn_friendinfo_dialogue.setVisibility(View.GONE);

					mFriendinfo_edit_request_message_layout.setVisibility(View.GONE);
					
					// The request button's label follows whether an incoming verification message
					// came with the intent.
					if (!TextUtils.isEmpty(newFriendsMessage)) {
						mFriendinfo_receive_message_layout.setVisibility(View.VISIBLE);
						mFriendinfo_receive_message.setText(newFriendsMessage);
						
						mBtn_friendinfo_request.setText(R.string.friendinfo_user_authentication_passed);
					} else {
						mFriendinfo_receive_message_layout.setVisibility(View.GONE);
						
						mBtn_friendinfo_request.setText(R.string.friendinfo_added_to_address_book);
					}
					
				} else if (mFriendInfoIndex == 1) {// Collection
					mFriendinfo_receive_message_layout.setVisibility(View.GONE);

					mFriendinfo_edit_request_message_layout.setVisibility(View.VISIBLE);

					mBtn_friendinfo_dialogue.setVisibility(View.GONE);
				} else if (mFriendInfoIndex == 2) {// newfriend
					
					if (!TextUtils.isEmpty(newFriendsMessage)) {
						mFriendinfo_receive_message.setText(newFriendsMessage);
					}
					mFriendinfo_receive_message_layout.setVisibility(View.VISIBLE);

					mFriendinfo_edit_request_message_layout.setVisibility(View.GONE);
					mBtn_friendinfo_dialogue.setVisibility(View.GONE);

					mBtn_friendinfo_request.setText(R.string.friendinfo_user_authentication_passed);
				} else if (mFriendInfoIndex == 3) {// mianmoChat
					
					mBtn_friendinfo_dialogue.setVisibility(View.GONE);
					mFriendinfo_receive_message_layout.setVisibility(View.GONE);

					mFriendinfo_edit_request_message_layout.setVisibility(View.VISIBLE);
					
				} else if (mFriendInfoIndex == 4) {// chat
					
					mBtn_friendinfo_dialogue.setVisibility(View.VISIBLE);

					mFriendinfo_receive_message_layout.setVisibility(View.GONE);

					mFriendinfo_edit_request_message_layout.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Looks up every view once and attaches listeners; onCreate and onClick rely on these fields
	 * being non-null afterwards.
	 */
	private void bindViews() {
		mFriendinfo_headIcon = (ImageView) findViewById(R.id.friendinfo_headIcon);
		mFriendinfo_name = (TextView) findViewById(R.id.friendinfo_name);
		mFriendinfo_kmsgnum = (TextView) findViewById(R.id.friendinfo_kmsgnum);

		mFriendinfo_request_layout = (LinearLayout) findViewById(R.id.friendinfo_request_layout);
		
		mFriendinfo_receive_message_layout = (LinearLayout) findViewById(R.id.friendinfo_receive_message_layout);
		mFriendinfo_receive_message = (TextView) findViewById(R.id.friendinfo_receive_message);
		
		mFriendinfo_edit_request_message_layout = (LinearLayout) findViewById(R.id.friendinfo_edit_request_message_layout);
		mFriendinfo_edit_request_message = (EditText) findViewById(R.id.friendinfo_edit_request_message);
		mFriendinfo_edit_request_message_size = (TextView) findViewById(R.id.friendinfo_edit_request_message_size);

		mFriendinfo_detail_layout = (LinearLayout) findViewById(R.id.friendinfo_detail_layout);
		mFriendinfo_birthday = (TextView) findViewById(R.id.friendinfo_birthday);
        mFriendinfo_department = (TextView) findViewById(R.id.friendinfo_department);
        friendinfo_address = (TextView) findViewById(R.id.friendinfo_address);
        
        mBtn_friendinfo_request = (Button) findViewById(R.id.btn_friendinfo_request);
        mBtn_friendinfo_dialogue = (Button) findViewById(R.id.btn_friendinfo_dialogue);

        mBtn_friendinfo_request.setOnClickListener(this);
        mBtn_friendinfo_dialogue.setOnClickListener(this);
        
		// Keeps the request message at most maxLen characters and shows how many remain.
		mFriendinfo_edit_request_message.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Editable editable = mFriendinfo_edit_request_message.getText();
				int len = editable.length();

				// Example: pasting makes 53 characters with the cursor at 53. The text is cut to
				// its first 50 and the cursor clamped to 50. setText fires this watcher again with
				// length 50, and that pass takes the else branch and shows 0.
				if (len > maxLen) {
					int selEndIndex = Selection.getSelectionEnd(editable);
					String str = editable.toString();
					String newStr = str.substring(0, maxLen);
					mFriendinfo_edit_request_message.setText(newStr);
					editable = mFriendinfo_edit_request_message.getText();

					int newLen = editable.length();
					if (selEndIndex > newLen) {
						selEndIndex = editable.length();
					}
					Selection.setSelection(editable, selEndIndex);
					
				} else {
					// Remaining count, e.g. 12 typed characters with maxLen 50 shows 38.
					mFriendinfo_edit_request_message_size.setText(String.valueOf(maxLen - len));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * Runs only for index 0, which onCreate also sets for users whose getIsFriend is 0. The record
	 * is reloaded by id so that changes made on screens opened from here are shown.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (0 == mFriendInfoIndex && null != mUserSimpleInfo) {
			try {
				UserSimpleInfo mDbUserSimpleInfo = (UserSimpleInfo) BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("id","=",mUserSimpleInfo.getId()));
				// If the record was deleted meanwhile, the profile is closed; on DbException the
				// old object is kept.
				if (null == mDbUserSimpleInfo) {
					finish();
				} else {
					mUserSimpleInfo = mDbUserSimpleInfo;
				}
			} catch (DbException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Every branch acts on mUserSimpleInfo as loaded in onCreate or reloaded in onRestart.
	 */
	@Override
	public void onClick(View v) {
		Intent friendinfoIntent;
		Bundle bundle;
		switch (v.getId()) {
		case R.id.btn_friendinfo_request:
			if (null != mUserSimpleInfo) {
				// When getIsCollection is 0, the _id of any stored row with the same id is copied
				// onto the in-memory object before saveOrUpdate, so the save targets that existing
				// record.
				if (0 == mUserSimpleInfo.getIsCollection()) {// 申请加入
					
					try {
						UserSimpleInfo mDBUserSimpleInfo = (UserSimpleInfo) BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("id","=",mUserSimpleInfo.getId()));
						if (null != mDBUserSimpleInfo) {
							mUserSimpleInfo.set_id(mDBUserSimpleInfo.get_id());
						} 
						
						BaseApplication.getDataBaseUtils().saveOrUpdate(mUserSimpleInfo);
					} catch (DbException e) {
						e.printStackTrace();
					}
					
					// The request is sent even if the save failed, because DbException is only
					// printed. This path leaves the screen open.
					SystemChat.getInstance().sendAddFriendMessage(
							BaseApplication.getInstance().getCommunicationId(),
							mUserSimpleInfo.getTxid(),
							BaseApplication.getInstance().getSessionKey(),
							mFriendinfo_edit_request_message.getText().toString());
					ToastHelper.makeTextShow(getApplicationContext(), "已成功发送验证消息...", Toast.LENGTH_SHORT);
					
				} else {
					
					// Indexes 1 and 3 merge the profile into the stored row, or into a new object
					// when none exists, then save, send the typed message and close the screen.
					if (mFriendInfoIndex == 1 || mFriendInfoIndex == 3) {//申请加入
						
						try {
							UserSimpleInfo mDBUserSimpleInfo = (UserSimpleInfo) BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("id","=",mUserSimpleInfo.getId()));
							if (null != mDBUserSimpleInfo) {
								mDBUserSimpleInfo.setUserSimpleInfo(mUserSimpleInfo);
							} else {
								mDBUserSimpleInfo = new UserSimpleInfo();
								mDBUserSimpleInfo.setUserSimpleInfo(mUserSimpleInfo);
							}
							
							BaseApplication.getDataBaseUtils().saveOrUpdate(mDBUserSimpleInfo);
						} catch (DbException e) {
							e.printStackTrace();
						}
						
						SystemChat.getInstance().sendAddFriendMessage(
								BaseApplication.getInstance().getCommunicationId(),
								mUserSimpleInfo.getTxid(),
								BaseApplication.getInstance().getSessionKey(),
								mFriendinfo_edit_request_message.getText().toString());
						ToastHelper.makeTextShow(getApplicationContext(), "已成功发送验证消息...", Toast.LENGTH_SHORT);
						
						finish();
						BaseApplication.getInstance().pushOutActivity(this);
						
					} else if (mFriendInfoIndex == 2) {//用户认证通过
						
						try {
							// Index 2 finds the pending request by sender id equal to this user's
							// txid. When one exists, it replies "1", adds the friend and stores
							// result "1". The screen closes whether or not a request was found,
							// but not when the query throws.
							AddFriendRequest addFriendRequest = (AddFriendRequest) BaseApplication.getDataBaseUtils().findFirst(Selector.from(AddFriendRequest.class).where("sendUserId","=",mUserSimpleInfo.getTxid()));
							if (null != addFriendRequest) {
								SystemChat.getInstance().sendMsgReturnResult(
										addFriendRequest.getMsgId(), "1",
										addFriendRequest.getOperationId(),
										addFriendRequest.getSendUserId(), 
										addFriendRequest.getReceiveUserId());
								
								SystemChat.getInstance().AddFriend(
										addFriendRequest.getSendUserId(), 
										addFriendRequest.getReceiveUserId());
								
								addFriendRequest.setResult("1");
								BaseApplication.getDataBaseUtils().saveOrUpdate(addFriendRequest);
							}
							
							finish();
							BaseApplication.getInstance().pushOutActivity(this);
						} catch (DbException e) {
							e.printStackTrace();
						}
				    } else {
						// Any other index hands the profile to FriendVerifiedActivity under the
						// same "friendinfo_key".
						if (null != mUserSimpleInfo) {
							friendinfoIntent = new Intent(this, FriendVerifiedActivity.class);
							bundle = new Bundle();
							bundle.putSerializable("friendinfo_key", mUserSimpleInfo);
							friendinfoIntent.putExtras(bundle);
							startActivity(friendinfoIntent);
							BaseApplication.getInstance().pushInActivity(this);
						}
				    }
				}
			}
			break;
		case R.id.btn_friendinfo_dialogue:
			if (null != mUserSimpleInfo) {
				try {
					// Looks up by txid rather than id and inserts a copy only when no row exists;
					// an existing row is left unchanged.
					UserSimpleInfo mDBUserSimpleInfo = (UserSimpleInfo) BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("txid","=",mUserSimpleInfo.getTxid()));
					if (null == mDBUserSimpleInfo) {
						mDBUserSimpleInfo = new UserSimpleInfo();
						mDBUserSimpleInfo.setUserSimpleInfo(mUserSimpleInfo);
						BaseApplication.getDataBaseUtils().saveOrUpdate(mDBUserSimpleInfo);
					} 
				} catch (DbException e) {
					e.printStackTrace();
				}
				
				try {
					// The caller's ActivityGroup flag is passed to Chat only when getIsFriend is
					// nonzero; otherwise Chat gets no such extra.
					boolean isActivityGroup = getIntent().getBooleanExtra("ActivityGroup", false);
					Intent chatIntent = new Intent(this, Chat.class);
					// The chat target is a KID built from the app id, the contact's txid and 0.
					// Its string form, groupId 0 and the user name are the extras Chat receives.
					KID kid = new KID(BaseApplication.getInstance().getAppId(),
							mUserSimpleInfo.getTxid(), (short) 0);
					if (mUserSimpleInfo.getIsFriend() == 0) {
					} else {
						chatIntent.putExtra("ActivityGroup", isActivityGroup);
					}
					chatIntent.putExtra("groupId", 0);
					chatIntent.putExtra("kid", kid.toString());
					chatIntent.putExtra("userName", mUserSimpleInfo.getName());
					startActivity(chatIntent);
					
					// This profile closes once the chat is started, so going back from the chat
					// skips it.
					finish();
				    BaseApplication.getInstance().pushInActivity(this);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			break;
		case R.id.leftButton:
			finish();
		    BaseApplication.getInstance().pushOutActivity(this);
			break;
		// Opens the settings-detail screen for this contact with setting_index 9 and the same
		// profile object.
		case R.id.rightButton:
			if (null != mUserSimpleInfo) {
				friendinfoIntent = new Intent(this, SettingDetailMoreActivity.class);
				bundle = new Bundle();
				bundle.putSerializable("friendinfo_key", mUserSimpleInfo);
				bundle.putInt("setting_index", 9);
				friendinfoIntent.putExtras(bundle);
				startActivity(friendinfoIntent);
				BaseApplication.getInstance().pushInActivity(this);
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Builds a custom dialog inside an AlertDialog window. When isSendMessage is true, the call
	 * row dials getmMobile and the SMS row is shown. When it is false, the call row dials
	 * getmTelephone, or just "tel:" when that is empty, and the SMS row is hidden.
	 */
	private void showMobileDialog(final boolean isSendMessage) {
		final AlertDialog dialog = new AlertDialog.Builder(FriendInfoActivity.this).create();
		dialog.show();

		Window window = dialog.getWindow();

		window.setContentView(R.layout.dialog_contacts_call_mabile);
		LinearLayout callMobile = (LinearLayout) window.findViewById(R.id.contacts_call_mobile);
		callMobile.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog is cancelled before the dialer starts, so it is gone when the user
				// returns.
				dialog.cancel();

				if (null != mUserSimpleInfo) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + (isSendMessage ? mUserSimpleInfo.getmMobile() : (!TextUtils.isEmpty(mUserSimpleInfo.getmTelephone()) ? mUserSimpleInfo.getmTelephone() : ""))));
					startActivity(intent);
					BaseApplication.getInstance().pushInActivity(FriendInfoActivity.this);
				} else {
					ToastHelper.makeTextShow(getApplicationContext(), "用户数据异常.", Toast.LENGTH_SHORT);
				}
			}
		});
		LinearLayout sendMessage = (LinearLayout) window.findViewById(R.id.contacts_send_message);
		sendMessage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();

				// Opens an SMS composer addressed to the mobile number with an empty body.
				Uri uri = Uri.parse("smsto:" + mUserSimpleInfo.getmMobile());  
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
				it.putExtra("sms_body", "");  
				startActivity(it);  
				BaseApplication.getInstance().pushInActivity(FriendInfoActivity.this);
			}
		});
		if (isSendMessage) {
			sendMessage.setVisibility(View.VISIBLE);
		} else {
			sendMessage.setVisibility(View.GONE);
		}

		LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
	}
	
	/**
	 * Same dialog pattern with one row that opens a mail composer through a mailto: URI built from
	 * getmEmail.
	 */
	private void showSendEmailDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(FriendInfoActivity.this).create();
		dialog.show();

		Window window = dialog.getWindow();

		window.setContentView(R.layout.dialog_contacts_send_email);
		LinearLayout sendEmail = (LinearLayout) window.findViewById(R.id.contacts_send_email);
		sendEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
                Uri uri = Uri.parse("mailto:" + mUserSimpleInfo.getmEmail());
				
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, uri);
                startActivity(emailIntent);
                BaseApplication.getInstance().pushInActivity(FriendInfoActivity.this);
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
	
	/**
	 * Only the first back press (repeat count 0) is consumed: the screen finishes, leaves the
	 * activity stack and true is returned. Every other key returns false, reporting it as not
	 * handled here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isdown = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	    	finish();
		    BaseApplication.getInstance().pushOutActivity(this);
	    	isdown = true;
	    } 

		return isdown;
	}
}
