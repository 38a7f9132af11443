/*
 * An Android activity that collects one person's profile through a form, checks two numeric
 * fields, turns every input into a JSON object, and sends its text as a message body to one
 * contact through a bound remote chat service. When it resumes, the activity leaves if the shared
 * connection object is missing or its user cache cannot be used. Otherwise it binds the service
 * once, and the connection callback fetches the chat manager and a fixed contact, registers a
 * listener and opens a chat. A message can only go out after that callback has set both the
 * manager and the contact. onDestroy removes the listeners and unbinds in reverse order.
 */
package com.message.ui;

import android.app.Activity;
import android.app.ActivityManager;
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
import com.message.net.ConnectListener;
import com.message.service.Contact;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IChatManagerListener;
import com.message.service.aidl.IKMsgFacade;
import com.message.service.aidl.IMessageListener;
import com.message.storage.ChatMessageStorage;
import com.message.ui.adapter.ChatMessagesListAdapter;
import com.message.ui.utils.ToastUtil;
import com.dorbelor.pm.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewTypeActivity extends Activity implements View.OnClickListener ,KMsgConnectListener,ConnectListener {
	public final String TAG= NewTypeActivity.class.getSimpleName();
	ImageView back_Image;
	EditText ET_id;
	EditText ET_name;
	EditText ET_department;
	RadioGroup RadioGroup_sex;
	EditText ET_birthday;
	EditText ET_national;
	EditText ET_schooling;
	EditText ET_degree;
	EditText ET_position;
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
	EditText ET_qualificationCertificate_institutions;
	EditText ET_qualificationCertificate_date;
	Button confirmButton;
	/**
	 * Shared storage that saves each outgoing message before it is sent, so the message gets a
	 * local UI id.
	 */
	ChatMessageStorage chatMessageStorage;

	/**
	 * Binds every form view and wires the back image and the confirm button to onClick; the
	 * service itself is bound later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.new_type);
		back_Image=(ImageView)this.findViewById(R.id.back_Image);
		ET_id=(EditText)this.findViewById(R.id.ET_id);
		ET_name=(EditText)this.findViewById(R.id.ET_name);
		ET_department=(EditText)this.findViewById(R.id.ET_department);
		RadioGroup_sex=(RadioGroup)this.findViewById(R.id.RadioGroup_sex);
		ET_birthday=(EditText)this.findViewById(R.id.ET_birthday);
		ET_national=(EditText)this.findViewById(R.id.ET_national);
		ET_schooling=(EditText)this.findViewById(R.id.ET_schooling);
		ET_degree=(EditText)this.findViewById(R.id.ET_degree);
		ET_position=(EditText)this.findViewById(R.id.ET_position);
		RadioGroup_backbone=(RadioGroup)this.findViewById(R.id.RadioGroup_backbone);
		RadioGroup_quality=(RadioGroup)this.findViewById(R.id.RadioGroup_quality);
		ET_TeachingMasters=(EditText)this.findViewById(R.id.ET_TeachingMasters);
		ET_field=(EditText)this.findViewById(R.id.ET_field);
		ET_specialty=(EditText)this.findViewById(R.id.ET_specialty);
		ET_workTime_overYears=(EditText)this.findViewById(R.id.ET_workTime_overYears);
		ET_workTime_thisYear=(EditText)this.findViewById(R.id.ET_workTime_thisYear);
		ET_technicalPosition_level=(EditText)this.findViewById(R.id.ET_technicalPosition_level);
		ET_technicalPosition_name=(EditText)this.findViewById(R.id.ET_technicalPosition_name);
		ET_technicalPosition_institutions=(EditText)this.findViewById(R.id.ET_technicalPosition_institutions);
		ET_technicalPosition_date=(EditText)this.findViewById(R.id.ET_technicalPosition_date);
		ET_qualificationCertificate_institutions=(EditText)this.findViewById(R.id.ET_qualificationCertificate_institutions);
		ET_qualificationCertificate_date=(EditText)this.findViewById(R.id.ET_qualificationCertificate_date);
		confirmButton=(Button)this.findViewById(R.id.confirmButton);
		back_Image.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		chatMessageStorage=ChatMessageStorage.getInstance(this);
		// Listens for the connection-closed action until onDestroy unregisters the same receiver;
		// the register and unregister calls must stay paired.
		registerReceiver(mBroadcastReceiver, new IntentFilter("KMessageConnectionClosed"));
	}

	/**
	 * Confirm only sends when validation passes, so a form with a bad work-time value produces a
	 * toast and nothing else.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_Image:
			this.finish();
			break;
		case R.id.confirmButton:
			if(validation()){
				JSONObject inputJsonObject=getInputJsonObject();
				Log.i(TAG, inputJsonObject.toString());
				sendTextMessage( inputJsonObject.toString());
			}
			break;
		}
	}

	/**
	 * 格式验证
	 * @return
	 */
	public boolean validation(){
		
		// Only the two work-time fields are checked. The total may be fractional, so "3.5" passes,
		// but this year's value must parse as an int, so "3.5" fails there. An empty field fails
		// either check because parsing "" throws.
		String workTime_overYears=ET_workTime_overYears.getText().toString();
		String workTime_thisYear=ET_workTime_thisYear.getText().toString();
		try {
			Double.parseDouble(workTime_overYears);
		} catch (Exception e) {
			ToastUtil.makeText(NewTypeActivity.this, "历年行业、企业一线工作时间格式不对，", Toast.LENGTH_SHORT);
			return false;
		}
		try {
			Integer.parseInt(workTime_thisYear);
		} catch (Exception e) {
			ToastUtil.makeText(NewTypeActivity.this, "今年行业、企业一线工作时间必须是整数", Toast.LENGTH_SHORT);
			return false;
		}
		
		return true;
	}
	/**
	 * 得到json
	 * @return
	 */
	public JSONObject getInputJsonObject(){
		// Builds the payload from the current field text. Each radio group becomes 1 when its
		// first option is checked and 0 otherwise, which includes the case where nothing is
		// checked. The work-time values go in as the raw strings that validation checked, not as
		// numbers.
		JSONObject jsonObj=new JSONObject();
		try {
			jsonObj.put("id", ET_id.getText().toString());
			jsonObj.put("name", ET_name.getText().toString());
			jsonObj.put("department", ET_department.getText().toString());
			jsonObj.put("sex", RadioGroup_sex.getCheckedRadioButtonId()==R.id.sex0?1:0);
			jsonObj.put("birthday", ET_birthday.getText().toString());
			jsonObj.put("national", ET_national.getText().toString());
			jsonObj.put("schooling", ET_schooling.getText().toString());
			jsonObj.put("degree", ET_degree.getText().toString());
			jsonObj.put("position", ET_position.getText().toString());
			jsonObj.put("backbone", RadioGroup_backbone.getCheckedRadioButtonId()==R.id.backbone0?1:0);
			jsonObj.put("quality", RadioGroup_quality.getCheckedRadioButtonId()==R.id.quality0?1:0);
			jsonObj.put("TeachingMasters", ET_TeachingMasters.getText().toString());
			jsonObj.put("field", ET_field.getText().toString());
			jsonObj.put("specialty", ET_specialty.getText().toString());
			jsonObj.put("workTime_overYears", ET_workTime_overYears.getText().toString());
			jsonObj.put("workTime_thisYear", ET_workTime_thisYear.getText().toString());
			jsonObj.put("technicalPosition_level", ET_technicalPosition_level.getText().toString());
			jsonObj.put("technicalPosition_name", ET_technicalPosition_name.getText().toString());
			jsonObj.put("technicalPosition_institutions", ET_technicalPosition_institutions.getText().toString());
			jsonObj.put("technicalPosition_date", ET_technicalPosition_date.getText().toString());
			jsonObj.put("qualificationCertificate_institutions", ET_qualificationCertificate_institutions.getText().toString());
			jsonObj.put("qualificationCertificate_date", ET_qualificationCertificate_date.getText().toString());
		} catch (JSONException e) {
			// A failed put is only printed, so the caller still gets an object that holds whatever
			// keys were added before the failure.
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Runs on every resume. A null connection object or an unusable user cache makes the activity
	 * finish, after it tries to start an activity for each running task whose base activity is in
	 * this package. Otherwise location is started and the service is bound once.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "__________________onResume _________ = ");
		ConnectKMsgObject kmsgObject = ConnectKMsgObject.getInstance(null);
 		if(kmsgObject==null){
			Log.d(TAG, "__________________onResume kmsgObject = "+kmsgObject);
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Only the first ten running tasks are examined.
			List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(10);
			for (ActivityManager.RunningTaskInfo info : list) {
				if (info.baseActivity.getPackageName().equalsIgnoreCase(getPackageName())) {

					try {
			    		Log.d(TAG, "__________________onStart startActivity = "+info.baseActivity.getClass());
						Intent msglist=new Intent(this,info.baseActivity.getClass());
						startActivity(msglist);
						finish();
			    		Log.d(TAG, "__________________onStart finish MessageList ");
 					} catch (Exception e) {
					}
				}
			}
			// Reached whether or not a matching task was found, so this path always closes the
			// activity.
			finish();
			return;
		}else{
			Log.d(TAG, "__________________onResume kmsgObject = "+kmsgObject);
			if(!kmsgObject.userCacheCanUse()){
				ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(10);
				for (ActivityManager.RunningTaskInfo info : list) {
					if (info.baseActivity.getPackageName().equalsIgnoreCase(getPackageName())) {

						try {
				    		Log.d(TAG, "__________________onStart startActivity = "+info.baseActivity.getClass());
							Intent msglist=new Intent(this,info.baseActivity.getClass());
							startActivity(msglist);
							finish();
				    		Log.d(TAG, "__________________onStart finish MessageList ");
	 					} catch (Exception e) {
						}
					}
				}
				finish();
				return;
			}
		}
		try {
			BaseApplication.getInstance().StartLocation();
		} catch (Exception e1) {
		}
		// The flag keeps repeated resumes from binding again. It holds the result of bindService,
		// so a failed bind is retried on the next resume.
		if (!mBinded){
		Intent it = ConnectKMsgObject.getKmsgServiceIntent();
			if(it==null){
				// A fallback action-only intent, used when the connection object supplies no
				// service intent.
				it = new Intent();
				it.setAction("com.message.service.KMsgService");
			}
			mBinded = bindService(it, mConn, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onBackPressed() {
		try {
			if (mChatManager != null) {
				// Tells the manager to drop the current chat before leaving; mChat may still be
				// null here.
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
		unregisterReceiver(mBroadcastReceiver);
		// Listeners are removed while the binder is still bound, because these are remote calls
		// and would not reach the service after unbinding.
		try {
 			// Remove the listeners
			if (mChat != null) {
				mChat.setOpen(false);
				mChat.removeMessageListener(mMessageListener);
			}
			if (mChatManager != null) {
				mChatManager.removeChatCreationListener(mChatManagerListener);
			}

 		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}

		// Unbinds only when onResume's bind succeeded. The flag is cleared afterwards so that
		// state stays consistent.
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
		// Keeps the newest intent so later getIntent calls return it instead of the launching one.
		setIntent(intent);
	}

	public void BindKidCome(String userId,String kid) {
		
	}

	@Override
	public void AuthEnd(boolean bSuccess,String kid) {
		Log.d(TAG, " AuthEnd = ");
		// After authentication, fetches the manager and the contact again, looking the contact up
		// by the kid this callback supplies, then registers the creation listener and switches to
		// that contact's chat.
		if (mAdapter != null) {
			try {
				mChatManager = mAdapter.getChatManager();
				mContact=mChatManager.getContact(kid, 0);
				if (mChatManager != null) {
					mChatManager.addChatCreationListener(mChatManagerListener);
					changeCurrentChat(mContact);
				}
				Log.d(TAG, "mMessagesListAdapter Notfiy = ");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void NetStateChange(int curType) {
		
	}

	@Override
	public void KMsgStateChange(int kmsgState) {
		
	}

	/**
	 * Moves the message listener from the old chat to the new one, so incoming events are only
	 * delivered through the chat that is current. An existing chat is reopened and its
	 * notification cleared. When the manager has no chat, one is created for mContact with the
	 * listener already attached.
	 */
	private void changeCurrentChat(Contact contact) throws RemoteException {
		// 先取消前一个Chat的监听
		if (mChat != null) {
			mChat.setOpen(false);
			mChat.removeMessageListener(mMessageListener);
		}
 		// 获得当前的Chat
		mChat = mChatManager.getChat(contact);
		// 判断是否有存在的chat
		if (mChat != null) {
			mChat.setOpen(true);// 设置为打开状态
			// 绑定新Chat的listener
			mChat.addMessageListener(mMessageListener);
			mChatManager.deleteChatNotification(mChat);
		} else {
			// 创建新的chat
			mChat = mChatManager.createChat(mContact, mMessageListener);
			mChat.setOpen(true);
		}

		// mContact is only filled in from the argument when it is still unset; a contact that is
		// already set is kept.
		if (mContact == null) {
			mContact = contact;
		}
	}

	@Override
	public void AppConnectEnd(int errCode,String msg) {
		// Connection progress is shown only as the window title.
		setTitle("AppConnectEnd,state="+errCode+"\n"+msg);
	}

	@Override
	public void LoginEnd(int endType, String useId) {
		setTitle("LoginEnd,state="+endType+"\n"+useId);
	}

	@Override
	public void ConnectStateChange(int curType,String msg) {
		setTitle("ConnectStateChange-"+curType+"\n"+msg);
	}

	@Override
	public void LoginEnd(int endType, String userId, String kid, String auth, String type, long ruid) {
		
	}

	@Override
	public void KMsgUpgrade(int upgradeType, String url, String UpgradeNotes) {
		
	}
	/**
	 * 监听回来的广播消息
	 */
	private final KMsgBroadcastReceiver mBroadcastReceiver = new KMsgBroadcastReceiver();
	/**
	 * True only between a successful bindService in onResume and unbindService in onDestroy.
	 */
	private boolean mBinded = false;
	/** Reference to the remote KMsg Service.*/
	IKMsgFacade mAdapter;

	/**
	 * A single connection instance is needed, because unbindService must receive the same object
	 * that was passed to bindService.
	 */
	private final ServiceConnection mConn = new KMsgChatServiceConnection();
	private Contact mContact;
	/** The chat adapter used to display the list of messages.*/
	private ChatMessagesListAdapter mMessagesListAdapter;
	/** Reference to the remote chat associated to the contact.*/
	private IChat mChat;

	/** Reference to the remote chat manager associated to the contact.*/
	private IChatManager mChatManager;

	/** Listener for events on the chat manager. */
	private final IChatManagerListener mChatManagerListener = new ChatManagerListener();

	/** The remote message listener. */
	private final IMessageListener mMessageListener = new OnMessageListener();

	private void sendTextMessage(String input) {

		String inputContent=input;
		// Nothing goes out until the service connection has delivered the contact and manager.
		if( mChatManager == null || mContact == null ){
			return;
		}
		// The JSON text from onClick is never empty, since even an empty object prints braces.
		if( !"".equals(inputContent) ){
			KMessage msgToSend = KMessage.createKMsg(13);
			msgToSend.setDesKid(mContact.getKID());
			msgToSend.setMsgBody(inputContent);
			try{
				String kidStr = mChatManager.getUserKid();
				msgToSend.setSrcKid(kidStr);
				// The message is saved first. Only a positive returned id leads to a send, and
				// that id is written into the message before it leaves, so later state callbacks
				// can be matched by uiId.
				int uiid=chatMessageStorage.saveMessage(msgToSend, true,"",0);
				if(uiid>0){
					msgToSend.setUIMsgId(uiid);//调整发出去消息的ID
					// Creates and opens a chat when none exists yet, for example when
					// onServiceConnected found no chat and creation was still pending.
					if( mChat == null ){
						// 1 创建新跟人聊
						mChat = mChatManager.createChat(mContact, mMessageListener);
						// 2.设置新Chat为"激活"状态
						mChat.setOpen(true);
					}
					// 3 发送消息
					mChat.sendMessage(msgToSend);
				}
			}catch(RemoteException e){
				Log.e(TAG, e.getMessage());
				e.printStackTrace();
			}
		}
	}
	/**
	 * Definition of the callback object of the service adapter in order 
	 * to be notified when the service is connected/disconnected.
	 */
	private final class KMsgChatServiceConnection implements ServiceConnection {
		
		public KMsgChatServiceConnection() {
		}
		
		/**
		 * Runs on the main thread after bindService succeeds. It resolves the facade, the manager
		 * and a contact built from a fixed KID, then opens that contact's chat.
		 */
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the service adapter
			mAdapter = IKMsgFacade.Stub.asInterface(service);
			try {
				// Get the chat manager
				mChatManager = mAdapter.getChatManager();
				try {
					KID desKid=new KID(102401,10008L,(short)0);
					mContact=mChatManager.getContact(desKid.toString(), 0);
 				} catch (RemoteException e) {
					// A failed contact lookup is only printed, so mContact can stay null and
					// sendTextMessage will then refuse to send.
					e.printStackTrace();
				}
 				Log.d(TAG, "__________________get onServiceConnected mChatManager "+mChatManager);
				if (mChatManager != null){
					mChatManager.addChatCreationListener(mChatManagerListener);
					changeCurrentChat(mContact);
				}else{
					
					// With no manager, the activity registers itself with the shared connection
					// object and asks it to reconnect; AuthEnd later repeats the manager and
					// contact setup.
					ConnectKMsgObject  kmsgObject = ConnectKMsgObject.getInstance(null);
					
					if(kmsgObject != null){
			    		Log.d(TAG, "__________________get kmsgObject reconnect");
						kmsgObject.SetUIConnectListener(NewTypeActivity.this);
			    		kmsgObject.Reconnect(null);
					}
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		
		/**
		 * Only the facade reference is cleared here. mChat and mChatManager keep their values
		 * until onDestroy.
		 */
		public void onServiceDisconnected(ComponentName className) {
			mAdapter = null;
			try {
				
				if(mChatManager != null){
					mChatManager.removeChatCreationListener(mChatManagerListener);
				}
			} catch (RemoteException e) {
				Log.e(TAG,  e.getMessage());
			}
		}
	}
	
	/**
	 * Definition of the callback object of the chat manager in order to be notified by some
	 * events like the creation of a remote chat.
	 */
	private class ChatManagerListener extends IChatManagerListener.Stub {

		public ChatManagerListener() {
		}
		
		/**
		 * Only chats created outside this activity whose participant matches mContact are adopted.
		 * The old chat is closed and loses the listener, and the new chat is opened, gets the
		 * listener and has its notification cleared.
		 */
		public void chatCreated(IChat chat, boolean createdLocally) {
			// Only chats that were not created locally
			if (!createdLocally) {
				try {
					// Get the Jid of the contact
					String contactJid = mContact.getKID();
					// and chat participant
					String participantJid = chat.getParticipant().getKID();
					// If the Jid is the same: reference kept
					if (participantJid.equals(contactJid)) {
 						
						if(mChat != null){
							mChat.setOpen(false);
							// 移除该Chat的监听器
							mChat.removeMessageListener(mMessageListener);
						}
						
						mChat = chat;
						// 启用聊天窗口
						mChat.setOpen(true);
						// 注册监听器
						mChat.addMessageListener(mMessageListener);
 						ConnectKMsgObject.getInstance(null);
						 
						mChatManager.deleteChatNotification(mChat);
					}
				} catch (RemoteException ex) {
					Log.e(TAG, "A remote exception occurs during the creation of a chat", ex);
				}
			}
		}
	}
	
	/**
	 * Definition of the callback object of the remote chat in order to be notified by some
	 * events like the reception of a new message.
	 */
	private class OnMessageListener extends IMessageListener.Stub {
		
		public OnMessageListener() {
		}
		
		/**
		 * Returns true for every message. It reads the sender and the group id but makes no change
		 * to state.
		 */
		public boolean processMessage(final IChat chat, final KMessage msg)  throws RemoteException {
 			
			final String fromKid=msg.getSrcKid();
			Log.i(TAG, "processMessage-------------------");
			final boolean isGroup = msg.getGroupId() == 0 ? false : (msg.getGroupId() == mContact.getGroupId());
			if (msg.getGroupId() == 0 && mContact.getKID().equals(fromKid))
			{
			}
 			
			return true;
		}
		
		/**
		 * Only logs the binding between a local uiId and the message id assigned remotely.
		 */
		public void BindMsgId(int uiId , long kmsgId,long sendTime){
			Log.i(TAG, "BindMsgId--------------uiId="+uiId+"-----msgId="+kmsgId);
		}

		/**
		 * State changes for sent messages are only logged; the uiId here is the value set in
		 * sendTextMessage.
		 */
		public void MsgStateChange(final IChat chat,long kmsgId,int uiId,int state){
			Log.i(TAG, "--MsgStateChange----------msgId="+uiId+"-------state="+state);
		}

		@Override
		public void AttachUpLoad(int uiid,int ver,String upUrl, String fileCrypt) {
			 
		}
	}
}
