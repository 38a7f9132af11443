/*
 * Presents a form of personal and qualification fields, checks two work-time entries, packs every
 * input into one JSON record and sends it as a text message to a single contact over a bound chat
 * service. onCreate finds the views, registers a receiver for the "KMessageConnectionClosed"
 * broadcast and sends an agent request through the shared ConnectKMsgObject. onResume either
 * finishes the screen, when that shared object is missing or its user cache can't be used, or
 * binds the service once. The service connection then fetches the chat manager and contact and
 * opens the chat through changeCurrentChat; sendTextMessage does nothing until that setup has run,
 * and onDestroy undoes it.
 */
package com.message.ui;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.pelnodor.BaseApplication;
import com.message.kmsg.ConnectKMsgObject;
import com.message.kmsg.KMsgBroadcastReceiver;
import com.message.kmsg.KMsgConnectListener;
import com.message.net.AgentRequestListener;
import com.message.net.ConnectListener;
import com.message.net.DataCollectionListener;
import com.message.net.GroupManagerListener;
import com.message.service.Contact;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IChatManagerListener;
import com.message.service.aidl.IKMsgFacade;
import com.message.service.aidl.IMessageListener;
import com.message.storage.ChatMessageStorage;
import com.message.ui.activity.BaseActivity;
import com.message.ui.adapter.ChatMessagesListAdapter;
import com.message.ui.utils.ToastUtil;
import com.dorbelor.pm.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the listener for connection, authentication and
 * data-collection callbacks; several of those callbacks are left empty.
 */
public class NewTypeActivity2 extends BaseActivity implements View.OnClickListener,KMsgConnectListener,ConnectListener,DataCollectionListener{

	public final String TAG = "NewTypeActivity2";
	private ChatMessagesListAdapter mMessagesListAdapter;

	private IChat mChat;

	/**
	 * True only while bindService has reported success; it stops onResume from binding twice and
	 * tells onDestroy whether unbindService is needed.
	 */
	private boolean mBinded;

	/**
	 * Filled in by the service connection or AuthEnd; sendTextMessage, chatCreated and
	 * processMessage all read it, so they depend on that setup having happened.
	 */
	private Contact mContact;

	/**
	 * Set when the service connects and cleared when it disconnects; AuthEnd does nothing while it
	 * is null.
	 */
	IKMsgFacade mAdapter;

	private IChatManager mChatManager;

	private final ServiceConnection mConn = new KMsgChatServiceConnection();
	private final KMsgBroadcastReceiver mBroadcastReceiver = new KMsgBroadcastReceiver();

	/**
	 * Single listener instances, so each remove call matches the object passed to the earlier add
	 * call.
	 */
	private final IMessageListener mMessageListener = new OnMessageListener();
	private final IChatManagerListener mChatManagerListener = new ChatManagerListener();

	ChatMessageStorage chatMessageStorage = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_type2);

		back_Image = (ImageView) findViewById(R.id.back_Image);
		ET_id = (EditText) findViewById(R.id.ET_id);
		ET_teacherId = (EditText) findViewById(R.id.ET_teacherId);
		ET_name = (EditText) findViewById(R.id.ET_name);
		ET_department = (EditText) findViewById(R.id.ET_department);
		RadioGroup_sex = (RadioGroup) findViewById(R.id.RadioGroup_sex);
		ET_birthday = (EditText) findViewById(R.id.ET_birthday);
		ET_national = (EditText) findViewById(R.id.ET_national);
		ET_schooling = (EditText) findViewById(R.id.ET_schooling);
		ET_degree = (EditText) findViewById(R.id.ET_degree);
		RadioGroup_qualification = (RadioGroup) findViewById(R.id.RadioGroup_qualification);
		RadioGroup_backbone = (RadioGroup) findViewById(R.id.RadioGroup_backbone);
		RadioGroup_quality = (RadioGroup) findViewById(R.id.RadioGroup_quality);
		ET_TeachingMasters = (EditText) findViewById(R.id.ET_TeachingMasters);
		ET_field = (EditText) findViewById(R.id.ET_field);
		ET_specialty = (EditText) findViewById(R.id.ET_specialty);
		ET_workTime_overYears = (EditText) findViewById(R.id.ET_workTime_overYears);
		ET_workTime_thisYear = (EditText) findViewById(R.id.ET_workTime_thisYear);
		ET_technicalPosition_level = (EditText) findViewById(R.id.ET_technicalPosition_level);
		ET_technicalPosition_name = (EditText) findViewById(R.id.ET_technicalPosition_name);
		ET_technicalPosition_institutions = (EditText) findViewById(R.id.ET_technicalPosition_institutions);
		ET_technicalPosition_date = (EditText) findViewById(R.id.ET_technicalPosition_date);
		ET_qualificationCertificate_level = (EditText) findViewById(R.id.ET_qualificationCertificate_level);
		ET_qualificationCertificate_name = (EditText) findViewById(R.id.ET_qualificationCertificate_name);
		ET_qualificationCertificate_institutions = (EditText) findViewById(R.id.ET_qualificationCertificate_institutions);
		ET_qualificationCertificate_date = (EditText) findViewById(R.id.ET_qualificationCertificate_date);
		confirmButton = (Button) findViewById(R.id.confirmButton);

		back_Image.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		chatMessageStorage = ChatMessageStorage.getInstance(this);
		// Registered here and unregistered in onDestroy, so the two calls must stay paired across
		// the activity's lifetime.
		registerReceiver(mBroadcastReceiver, new IntentFilter(
				"KMessageConnectionClosed"));


		Application app = getApplication();
		ConnectKMsgObject kmo = ConnectKMsgObject.getInstance(app);
		// Clears every agent-request listener on the shared object before adding this screen's
		// own, so listeners added elsewhere stop receiving results from here on.
		kmo.removeAllAgentRequestListener();
		kmo.addAgentRequestListener(new MyAgentRequestListener());
		
		// The KID is built from fixed values and its string form is the address the request is
		// sent to.
		KID kid = new KID(102401, 20000L, (short)0);
		kmo.SendAgentRequest(kid.toString(), false, 0, "{\"cmd\":\"getmyinfo\",\"id\":1,\"sessionKey\":\"123123123123\"}");
		
	}
	
	/**
	 * Receives agent-request results but ignores them and returns false for each one.
	 */
	class MyAgentRequestListener extends AgentRequestListener
	{
		
		@Override
		public boolean AgentRequestResultCome(int requestId, String srcKid, int result,
				String resultString) {
			 
			return false;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_Image:
			finish();
			break;
		case R.id.confirmButton:
			// The JSON record is built, logged and sent only after both work-time fields pass
			// validation.
			if(validation()){
				JSONObject jsonObject = getInputJsonObject();
				Log.i(TAG, jsonObject.toString());
				sendTextMessage(jsonObject.toString());
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns true only when the multi-year field parses as a double and the this-year field
	 * parses as an int. For example "2.5" and "3" pass, while "2.5" and "1.5" fail on the second
	 * check, which shows a toast and returns false. An empty field fails its parse too.
	 */
	public boolean validation(){
		boolean bl = false;
		
		String workTime_overYears = ET_workTime_overYears.getText().toString();//历年
		String workTime_thisYear = ET_workTime_thisYear.getText().toString();//今年
		
		try{
			Double.parseDouble(workTime_overYears);
		}catch(Exception e){
			ToastUtil.makeText(this, "历年行业、企业一线工作时间格式不对，", Toast.LENGTH_SHORT);
			return bl;
		}
		
		try{
			Integer.parseInt(workTime_thisYear);
			bl = true;
		}catch(Exception e){
			ToastUtil.makeText(this, "今年行业、企业一线工作时间必须是整数", Toast.LENGTH_SHORT);
			return bl;
		}
		return bl;
	}

	/**
	 * Reads every view into a nested FieldValue object and adds the operation, ID and table-name
	 * keys at the top level. A JSONException is only printed, so the caller can get back a partly
	 * filled object.
	 */
	public JSONObject getInputJsonObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject FieldValue = new JSONObject();
			FieldValue.put("id", ET_teacherId.getText().toString());
			FieldValue.put("name", ET_name.getText().toString());
			FieldValue.put("department", ET_department.getText().toString());
			// Each radio group maps to one of two strings: the first listed button gives the first
			// value, and any other choice, including nothing checked, gives the second.
			FieldValue.put("sex", RadioGroup_sex
					.getCheckedRadioButtonId() == R.id.sex0 ? "男" : "女");
			FieldValue.put("birthday", ET_birthday.getText().toString());
			FieldValue.put("national", ET_national.getText().toString());
			FieldValue.put("schooling", ET_schooling.getText().toString());
			FieldValue.put("degree", ET_degree.getText().toString());
			FieldValue.put("position", RadioGroup_qualification
					.getCheckedRadioButtonId() == R.id.qualification0 ? "有" : "无");
			FieldValue.put("backbone", RadioGroup_backbone
					.getCheckedRadioButtonId() == R.id.backbone0 ? "是" : "否");
			FieldValue.put("quality", RadioGroup_quality
					.getCheckedRadioButtonId() == R.id.quality0 ? "是" : "否");
			FieldValue.put("TeachingMasters", ET_TeachingMasters.getText().toString());
			FieldValue.put("field", ET_field.getText().toString());
			FieldValue.put("specialty", ET_specialty.getText().toString());
			FieldValue.put("workTime_overYears", ET_workTime_overYears.getText().toString());
			FieldValue.put("workTime_thisYear", ET_workTime_thisYear.getText().toString());
			FieldValue.put("technicalPosition_level", ET_technicalPosition_level.getText().toString());
			FieldValue.put("technicalPosition_name", ET_technicalPosition_name.getText().toString());
			FieldValue.put("technicalPosition_institutions", ET_technicalPosition_institutions.getText().toString());
			FieldValue.put("technicalPosition_date", ET_technicalPosition_date.getText().toString());
			FieldValue.put("qualificationCertificate_level", ET_qualificationCertificate_level.getText().toString());
			FieldValue.put("qualificationCertificate_name", ET_qualificationCertificate_name.getText().toString());
			FieldValue.put("qualificationCertificate_institutions", ET_qualificationCertificate_institutions.getText().toString());
			FieldValue.put("qualificationCertificate_date", ET_qualificationCertificate_date.getText().toString());
			
			jsonObject.put("FieldValue", FieldValue);
			jsonObject.put("OperationID", "70003");
			jsonObject.put("OperationName", "张三");
			jsonObject.put("ID", ET_id.getText().toString());
			String tableName = "PG_B_XNZRJBQK";
			jsonObject.put("TableName", tableName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "__________________onResume _________ = ");
		// The shared object is looked up without an application; a null result means the
		// connection state is gone, so this screen hands off to the package's task and closes.
		ConnectKMsgObject sto = ConnectKMsgObject.getInstance(null);
		if (sto == null){
			Log.d(TAG, "__________________onResume kmsgObject = "+ sto);
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
			// Checks at most ten running tasks; for each one whose base activity belongs to this
			// package, it starts an activity and finishes, and any exception there is swallowed.
			List<ActivityManager.RunningTaskInfo> rs = am.getRunningTasks(10);
			for (ActivityManager.RunningTaskInfo info: rs) {
				if (info.baseActivity.getPackageName().equalsIgnoreCase(this.getPackageName())) {
					try{
						Log.d(TAG, "__________________onStart startActivity = "+ info.baseActivity.getClass());
						startActivity(new Intent(this, info.baseActivity.getClass()));
						finish();
						Log.d(TAG, "__________________onStart finish MessageList ");
					}catch(Exception ex){
						
					}
				}
			}
			// Finishes the screen even when no task matched.
			finish();
			
		}else {
			Log.d(TAG, "__________________onResume kmsgObject = "+ sto);
			// The same hand-off happens when the shared object exists but reports its user cache
			// unusable.
			if (sto.userCacheCanUse() == false){
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> rs = am.getRunningTasks(10);
				for (ActivityManager.RunningTaskInfo info : rs) {
					if (info.baseActivity.getPackageName().equalsIgnoreCase(this.getPackageName())) {
						try{
							Log.d(TAG, "__________________onStart startActivity = "+ info.baseActivity.getClass());
							startActivity(new Intent(this, info.baseActivity.getClass()));
							finish();
							Log.d(TAG, "__________________onStart finish MessageList ");
						}catch(Exception ex){
							
						}
					}
				}
				finish();
				
			}else{
				try{
					// A failure to start location is ignored so it can't block the service binding
					// below.
					BaseApplication.getInstance().StartLocation();
				}catch(Exception ex){
					
				}
				if (!mBinded) {
					Intent kmsgService = ConnectKMsgObject.getKmsgServiceIntent();
					// Falls back to an intent built from the service's action string when the
					// shared object supplies no service intent.
					if (kmsgService == null)
					{
						kmsgService = new Intent();
						kmsgService.setAction( "com.message.service.KMsgService" );
					}
					mBinded = bindService(kmsgService, mConn, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		try {
			// Asks the service to destroy the current chat before leaving; a remote failure is
			// logged and the screen still finishes.
			if (mChatManager != null) {
				mChatManager.destroyChat(mChat);
			}
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "---------onDestroy");
		// Undoes onCreate's registration first, then detaches the chat and manager listeners, so
		// the service stops calling back into a destroyed activity.
		unregisterReceiver(mBroadcastReceiver);
		try {
			if (this.mChat != null) {
				mChat.setOpen(false);
				mChat.removeMessageListener(mMessageListener);
			}
			if (this.mChatManager != null) {
				mChatManager
						.removeChatCreationListener(mChatManagerListener);
			}
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		// Unbinds only when a bind actually succeeded, and clears the flag so a second call can't
		// unbind again.
		if (mBinded) {
			unbindService(mConn);
			mBinded = false;
		}

		mChat = null;
		mChatManager = null;
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the newest one.
		setIntent(intent);
	}

	private final class KMsgChatServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName className,
				final IBinder service) {
			// Wraps the raw binder in the facade interface that the chat manager comes from.
			mAdapter = IKMsgFacade.Stub.asInterface(service);
			
			try {
				mChatManager = mAdapter.getChatManager();
				try {
					// The contact is looked up by a fixed KID; a failure here is only printed, so
					// listener registration below still runs, with mContact possibly null.
					KID kid = new KID( 102401, 10008L, (short)0);
					mContact = mChatManager.getContact(kid.toString(), 0);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
				Log.d(TAG, "__________________get onServiceConnected mChatManager " + mChatManager);
				if (mChatManager != null) {
					mChatManager
							.addChatCreationListener(mChatManagerListener);
					changeCurrentChat(mContact);
				} else {
					ConnectKMsgObject sto = ConnectKMsgObject.getInstance(null);
					if (sto != null){
						Log.d(TAG, "__________________get kmsgObject reconnect");
						sto.SetUIConnectListener(NewTypeActivity2.this);
						sto.Reconnect(null);
					}
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// Drops the facade and detaches the creation listener, so nothing reaches the lost
			// service through the old references.
			mAdapter = null;
			try {
				if (mChatManager != null) {
					mChatManager
							.removeChatCreationListener(mChatManagerListener);
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}
	}

	private class ChatManagerListener extends IChatManagerListener.Stub {
		public void chatCreated(final IChat chat,
				final boolean createdLocally) {
			// Reacts only to chats created on the remote side whose participant KID equals the
			// current contact's.
			if (createdLocally == false) {
				try {
					String contactKid = mContact.getKID();
					String chatKid = chat.getParticipant().getKID();
					if (chatKid.equals(contactKid)) {
						// The old chat is closed and loses its listener before being replaced, so
						// it can't keep delivering messages to this screen.
						if (mChat != null) {
							mChat.setOpen(false);
							mChat
									.removeMessageListener(mMessageListener);
						}
						mChat = chat;
						mChat.setOpen(true);
						mChat.addMessageListener(mMessageListener);
						
						ConnectKMsgObject.getInstance(null);
						
						// Clears the pending notification for the chat now shown here.
						mChatManager.deleteChatNotification(mChat);
						
					}
				} catch (RemoteException ex) {
					Log.e(
						TAG,
						"A remote exception occurs during the creation of a chat",
						ex);
				}
			}
		}
	}
	private class OnMessageListener extends IMessageListener.Stub {
		
		/**
		 * Only logs state changes for the UI message id that sendTextMessage attached.
		 */
		public void MsgStateChange(IChat ichat, long realMsgId, int uiMsgId, int state) {
			Log.i("NewTypeActivity2","--MsgStateChange----------msgId="+uiMsgId+"-------state="+state);
		}
		
		public void BindMsgId(int uiId, long realMsgId, long srcId) {
			Log.i("NewTypeActivity2","BindMsgId--------------uiId="+uiId+"-----msgId="+realMsgId);
			
		}
		public void AttachUpLoad(int uiid, int fileNameId, String fileName, String fileCrypt) {
			
			
		}
		public boolean processMessage(IChat chat,final KMessage msg)
			throws RemoteException {
			final String fromKid = msg.getSrcKid();
			Log.i("NewTypeActivity2","processMessage-------------------");
			boolean isGroup;
			// A message counts as a group message only when its group id is nonzero and equals the
			// contact's; for example ids 5 and 5 give true, while 0 gives false.
			if (msg.getGroupId() != 0 && msg.getGroupId() == mContact.getGroupId())
				isGroup = true;
			else
				isGroup = false;
			if (msg.getGroupId() == 0 && mContact.getKID().equals(fromKid))
			{
				
			}
		  
		  // Returns true for every message it receives.
		  return true;
		}
	}
	@Override
	public void AuthEnd(boolean authOk, final String kid) {
		Log.d(TAG, " AuthEnd = ");
		// Repeats the connection setup once authentication ends, this time looking up the contact
		// by the KID passed in rather than the fixed one.
		if (mAdapter != null) {
			try {
				mChatManager = mAdapter.getChatManager();
				mContact = mChatManager.getContact(kid, 0);
				if (mChatManager != null) {
					mChatManager
							.addChatCreationListener(mChatManagerListener);
					changeCurrentChat(mContact);
				}
				
				Log.d(TAG, "mMessagesListAdapter Notfiy = ");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	@Override
	public void NetStateChange(int state) {
		
	}

	@Override
	public void KMsgStateChange(int state) {
		
	}
	/**
	 * Closes any open chat first, then reuses the manager's existing chat for the contact or
	 * creates one. A RemoteException goes to the caller.
	 */
	private void changeCurrentChat(Contact contact) throws RemoteException {
		if (mChat != null) {
			mChat.setOpen(false);
			mChat.removeMessageListener(mMessageListener);
		}
		mChat = mChatManager.getChat(contact);
		if (mChat != null) {
			mChat.setOpen(true);
			mChat.addMessageListener(mMessageListener);
			mChatManager.deleteChatNotification(mChat);
		} else {
			// Creation passes mContact, not the argument, along with the message listener.
			mChat = mChatManager.createChat(mContact, mMessageListener);
			mChat.setOpen(true);
		}
		// The argument is stored only when no contact has been set yet.
		if (mContact == null)
			mContact = contact;
	}
	@Override
	public void AppConnectEnd(int result, String note) {
		
		// Shows the result code and note on two lines in the title.
		this.setTitle("AppConnectEnd,state="+result+"\n"+note);
	}
	
	@Override
	public void LoginEnd(int result, String note) {
		this.setTitle("LoginEnd,state="+result+"\n"+note);
	}
	
	@Override
	public void ConnectStateChange(int state, String note) {
		this.setTitle("ConnectStateChange-"+state+"\n"+note);
	}

	@Override
	public void KMsgUpgrade(int rst, String description, String upno) {
		
	}
	@Override
	public void LoginEnd(int result,  String userId, String note, String statue,
			String phone, long logins) {
		
	}
	/**
	 * Sends nothing until the service connection has set mContact and mChatManager. The chat is
	 * created lazily if none is open yet.
	 */
	private void sendTextMessage(String inputContent) {
		if (mChatManager == null || mContact == null) {
			return;
		}
		// An empty string is never sent.
		if (!"".equals(inputContent)) {
			KMessage msgToSend = KMessage.createKMsg(13);
			
			msgToSend.setDesKid(mContact.getKID());
			msgToSend.setMsgBody(inputContent);
			try {
				String kid = mChatManager.getUserKid();
				msgToSend.setSrcKid(kid);
				// The message is saved locally first; only a positive id lets it go out, and that
				// id is attached so MsgStateChange reports can be matched to it.
				int uiMsgId = chatMessageStorage.saveMessage(msgToSend, true,
	                    "", 0);
				if (uiMsgId > 0) {
					msgToSend.setUIMsgId(uiMsgId); 
					// Creates and opens a chat on first send when none has been opened yet.
					if (mChat == null){
						mChat = mChatManager.createChat(mContact,
								mMessageListener);
						mChat.setOpen(true);
					}
					mChat.sendMessage(msgToSend);
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean DataCollectionResultCome(String linkId, int result, String note) {
		// Shows the result code and note in a toast and returns false.
		ToastUtil.makeText(this, "result=" + result + "    note=" + note, Toast.LENGTH_SHORT);
		return false;
	}

	@Override
	public boolean DataCollectionClassificationCome(String tableId, int result, String listlistStr) {
		// 收到采集列表
		try {
			// The list string is parsed only to log it; bad JSON is printed and nothing else
			// happens.
			JSONObject jsonObject = new JSONObject(listlistStr);
			Log.i(TAG, jsonObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return false;
	}

	@Override
	public boolean DataCollectionDataCome(String desKid, int result, String listStr) {
		return false;
	}
	
	/**
	 * Implements each group callback by returning false without acting on the result.
	 */
	class MyGroupListener implements GroupManagerListener
	{

		@Override
		public boolean CreateGroupResultCome(int result, String name,
				int groupId, String msg) {
			 
			return false;
		}

		@Override
		public boolean DeleteGroupResultCome(int result, String name,
				int groupId, String msg) {
			
			return false;
		}

		@Override
		public boolean UpdateGroupResultCome(int result, String name,
				int groupId, String msg) {
			
			return false;
		}

		@Override
		public boolean AddGroupMemberResultCome(int result,
					String name, int groupId, String msg) {
			
			return false;
		}

		@Override
		public boolean DeleteGroupMemberResultCome(int result, String name,
				int groupId, String msg) {
			 
			return false;
		}

		@Override
		public boolean GetGroupMemberCome(int result, String name,
				int groupId, String msg) {
			
			return false;
		}

		@Override
		public boolean ExitGroupMemberResultCome(int result, String name,
				int groupId, String msg) {
			
			return false;
		}
		
	}
	
	/**
	 * View references assigned in onCreate and read by validation and getInputJsonObject.
	 */
	EditText ET_id;
	EditText ET_teacherId;
	EditText ET_name;
	EditText ET_department;
	RadioGroup RadioGroup_sex;
	EditText ET_birthday;
	EditText ET_national;
	EditText ET_schooling;
	EditText ET_degree;
	RadioGroup RadioGroup_qualification;
	RadioGroup RadioGroup_backbone;
	RadioGroup RadioGroup_quality;
	EditText ET_TeachingMasters;
	EditText ET_field;
	EditText ET_specialty;
	EditText ET_workTime_overYears;
	EditText ET_workTime_thisYear;
	EditText ET_technicalPosition_level;
	EditText ET_technicalPosition_name;
	EditText ET_technicalPosition_institutions;
	EditText ET_technicalPosition_date;
	EditText ET_qualificationCertificate_level;
	EditText ET_qualificationCertificate_name;
	EditText ET_qualificationCertificate_institutions;
	EditText ET_qualificationCertificate_date;
	Button confirmButton;
	ImageView back_Image;

}
