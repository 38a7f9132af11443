/*
 * Sends one picture or video chat message, kMessage, whose attachment is uploaded first.
 * SendAttachMessage sends the chat service a command-114 request carrying the file's MD5 hex
 * digest and its size, and registers mMessageListener. The service answers through AttachUpLoad.
 * With ver <= 0 it marks the list entry failed; otherwise it starts an HTTP upload through
 * UpLoadData. HttpUploadProgressHelper passes progress and completion to mHandler1. On status 200
 * it replaces the message body with the server response and sends the message through
 * sendAttachMessage, which adds a JPEG thumbnail as Base64.
 */
package com.message.ui.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore.Video.Thumbnails;
import android.util.Log;
import android.widget.BaseAdapter;

import cn.zenlatra.kmsg.service.KMessage;
import cn.zenlatra.kmsg.service.ServerMessage;

import com.message.data.BaseMessage;
import com.message.http.HttpRequest;
import com.message.http.HttpRequestListener;
import com.message.service.Contact;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.service.aidl.IMessageListener;
import com.message.storage.ChatMessageStorage;
import com.message.util.tools.Base64;
import com.message.util.tools.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class SendMediaMessageUtil {

	public String TAG = "SendMediaMessageUtil";
	public Context context = null;
	public Contact mContact = null;
	/**
	 * Starts null because the constructor does not store its chat argument. The first send creates
	 * it through mChatManager with mMessageListener attached.
	 */
	private IChat mChat = null;
	public IChatManager mChatManager = null;

	public ChatMessageStorage chatMessageStorage = null;

	public Handler mHandler1 = null; // 用于更新UI-ListView

	/**
	 * The adapter's message list. Failed entries get msgId -2 and then the adapter is refreshed.
	 */
	List<BaseMessage> mListMessages = null;

	KMessage kMessage;
	String kidStr = null;
	HttpRequest request;

	

	BaseAdapter baseAdapter;
	int position;

	public SendMediaMessageUtil(Context context, Contact contact,
			IChat mChat, IChatManager mChatManager,
			ChatMessageStorage chatMessageStorage, Handler mHandler1,
			List<BaseMessage> list, String kid, KMessage kMessage,
			BaseAdapter baseAdapter, int position) {
		this.context = context;
		this.mContact = contact;
		this.mChatManager = mChatManager;
		this.chatMessageStorage = chatMessageStorage;
		this.mHandler1 = mHandler1;
		this.mListMessages = list;
		this.kidStr = kid;
		this.kMessage = kMessage;
		// isSending is true from the moment the upload request is signalled until an HTTP 200
		// arrives.
		isSending = false;
		this.baseAdapter = baseAdapter;
		this.position = position;
	}

	/**
	 * Handler codes used here: 2 means the upload request was sent. 4 with no data means there was
	 * no message to send, and it is skipped while a send is in progress. Only RemoteException is
	 * caught.
	 */
	public void SendAttachMessage() {
		{
			try {
				if (kMessage != null) {
					ServerMessage serverMessage = null;
					serverMessage = createAttachUploadReqByKMessage(kMessage);

					if (mChat == null) {
						mChat = mChatManager.createChat(mContact, mMessageListener);
						mChat.setOpen(true);
					}
					// A zero size means no byte count was found, so the upload request is not sent
					// to the service.
					if (serverMessage.getFileSize() > 0) {
						mChat.sendServerMsg(serverMessage);
					}

					if (mHandler1 != null) {
						mHandler1.sendEmptyMessage(2);
						Log.i("mediadebug", "SendAttachMessage-mHandler1.hashCode()="
								+mHandler1.hashCode() );
						isSending = true;
					}
				} else {
					if (mHandler1 != null && !isSending) {
						mHandler1.sendEmptyMessage(4);
					}
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the file in 8192-byte blocks, feeding each block to MD5 and adding its length to the
	 * size. The request body is the hex digest and the size is the total read. It returns null if
	 * the file is missing or reading fails.
	 */
	public ServerMessage createAttachUploadReq(String filename, int msgType) {
		// 缺省的上传文件的命令
		File f = new File(filename);
		if (!f.exists()) {
			return null;
		}

		try {
			ServerMessage req = ServerMessage.createServerMsgByCmd(
					114, msgType);
			req.setCmd(114);
			// 计算文件的MD5
			MessageDigest digester = MessageDigest.getInstance("MD5");
			FileInputStream fin = new FileInputStream(f);
			byte[] bytes = new byte[8192];
			int byteCount, i = 0;
			while ((byteCount = fin.read(bytes)) > 0) {
				i += byteCount;
				digester.update(bytes, 0, byteCount);
			}

			if (byteCount > 0)
				i += byteCount;

			byte[] hash = digester.digest();
			fin.close();

			String CRC = StringUtils.encodeHex(hash);
			System.out.print(CRC);
			req.setMsgBody(CRC);
			req.setAttachPath(filename);
			req.setFileSize(i);
			return req;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public KMessage findAttachUploadKMessage(int uiId) {
		return kMessage;
	}

	/**
	 * A body of exactly 32 characters is taken as a ready MD5 hex digest, which is 16 bytes
	 * written as two hex digits each. The request is then built from the message fields with no
	 * hashing. Any other non-empty body, such as "abc", is recomputed from the file and written
	 * back into kmsg. A null or empty body returns null.
	 */
	public ServerMessage createAttachUploadReqByKMessage(KMessage kmsg) {
		ServerMessage req = null;
		int msgType = kmsg.getMsgType();
		String crc = kmsg.getMsgBody();

		if (crc == null || crc.equals("") || crc.length() != 32) {
			String filename = kmsg.getAttachPath();
			// 缺省的上传文件的命令

			if (crc != null && !crc.equals("")) {
				req = createAttachUploadReq(filename, msgType);
			}

			if (req != null) {
				kmsg.setMsgBody(req.getMsgBody());
				kmsg.setFileSize(req.getFileSize());
			}

		} else {
			req = ServerMessage.createServerMsgByCmd(114,
					msgType);
			req.setCmd(114);

			req.setMsgBody(crc);
			req.setAttachPath(kmsg.getAttachPath());
			req.setFileSize(kmsg.getFileSize());

			req.setDesKid(kmsg.getDesKid());
			req.setMsgTime(kmsg.getMsgTime());
			req.setSrcKid(kmsg.getSrcKid());
			req.setUIMsgId(kmsg.getUIMsgId());
			req.setExtendMsg(kmsg.getExtendMsg());

			// A stored size of 0 is filled by counting the file's bytes. Read errors are printed
			// and the size stays 0.
			if (kmsg.getFileSize() == 0) {

				try {

					FileInputStream fin = new FileInputStream(
							kmsg.getAttachPath());
					// 计算文件大小

					byte[] bytes = new byte[8192];
					int byteCount, i = 0;
					while ((byteCount = fin.read(bytes)) > 0) {
						i += byteCount;
					}

					if (byteCount > 0)
						i += byteCount;
					req.setFileSize(i);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		return req;
	}

	public void UpLoadData(int ver, String upUrl, String fileCrypt) {
		if (kMessage != null) {
			// run() is called directly rather than start(), so this executes on the calling
			// thread.
			new Thread(new UpLoadThread(upUrl, kMessage, fileCrypt, ver)).run();
		}
	}

	public class UpLoadThread implements Runnable {
		private String url;
		private KMessage msg;
		private String crypt;
		private int ver;

		public UpLoadThread(String url, KMessage msg, String crypt, int ver) {
			this.url = url;
			this.msg = msg;
			this.crypt = crypt;
			this.ver = ver;
		}

		@Override
		public void run() {
			UpLoadData(msg, ver, url, crypt);
		}
	}

	public void UpLoadData(KMessage msg, int ver, String upUrl, String fileCrypt) {
		if (upUrl != null && !upUrl.equals("")) {
			if (!upUrl.startsWith("http://")) {
				upUrl = "http://" + upUrl;
			}
		}
		request = new HttpRequest(upUrl, HttpRequest.HttpMethod.POST);
		request.setPostValue("ver", String.valueOf(ver));
		request.setPostValue("verify", fileCrypt);

		request.setFile("attach", msg.getAttachPath());

		HttpUploadProgressHelper progress = new HttpUploadProgressHelper(msg);
		request.setListener(progress);
		if(mHandler1!=null){
		mHandler1.post(new Runnable() {
			@Override
			public void run() {
				request.asyncRequest();
			}
		});
		}
	}

	/**
	 * Cancels only the most recent request, because each UpLoadData call replaces the request
	 * field.
	 */
	public void CancelRequest() {
		if (request != null) {
			request.CancelRequest();
		}
	}

	public class HttpUploadProgressHelper implements HttpRequestListener {

		private KMessage mMessage;

		public HttpUploadProgressHelper(KMessage aMessage) {
			mMessage = aMessage;
		}

		/**
		 * 全部成功了;
		 */
		@Override
		public void onRequestFinshed(HttpRequest request) {

			// On 200 the UI gets code 4 with "uiid", and the response string becomes the message
			// body before the real message is sent. Any other status only detaches the listener.
			int retCode = request.getStatusCode();
			String retStr = request.getResponseString();

			Log.i("mediadebug", "retCode=" + retCode);
			Log.i("mediadebug", "retStr=" + retStr);
			if (retCode == 200) {
				// 向UI发送图片上传完成， 转发消息
				if (mHandler1 != null) {
					Log.i("mediadebug",
							"HttpUploadProgressHelper-onRequestProgress-success="
									);
					isSending = false;
					Message message = mHandler1.obtainMessage();
					message.what = 4;
					Bundle bundle = new Bundle();
					bundle.putInt("uiid", mMessage.getUIMsgId());
					message.setData(bundle);
					message.sendToTarget();
				}
				mMessage.setMsgBody(retStr);
				sendAttachMessage(mMessage);
			} else {
				try {
					mChat.removeMessageListener(mMessageListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * 失败了;
		 */
		@Override
		public void onRequestFailed(HttpRequest request) {
			// Marks the row at the constructor's position as failed. An index outside the list is
			// silently ignored.
			try {
				mListMessages.get(position).msgId = -2;
			} catch (Exception e) {

			}
			mHandler1.post(new Runnable() {
				@Override
				public void run() {
					baseAdapter.notifyDataSetChanged();
				}
			});

			try {
				mChat.removeMessageListener(mMessageListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			
		}

		/**
		 * 上传图片过程
		 */
		public void onRequestProgress(HttpRequest httpRequest,
				boolean isDownload, final int progress) {
			// Only values from 0 to 100 are forwarded, as code 1 with "index" set to the
			// percentage.
			if (progress >= 0 && progress <= 100) {
				if (mHandler1 != null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							Message message = mHandler1.obtainMessage();
							message.what = 1;
							Bundle bundle = new Bundle();
							bundle.putInt("index", progress);
							message.setData(bundle);
							message.sendToTarget();						
						}
					}).start();
				}
			}

		}
	}

	public IMessageListener mMessageListener = new OnMessageListener();
	public boolean isSending = false;

	private class OnMessageListener extends IMessageListener.Stub {

		public OnMessageListener() {
		}

		@Override
		public boolean processMessage(IChat chat, KMessage msg)
				throws RemoteException {
			msg.getSrcKid();
			Log.i(TAG, "processMessage-------------------");
			return true;
		}

		@Override
		public void MsgStateChange(IChat chat, long realMsgId, int msgId,
				int state) {

			Log.i(TAG, "--MsgStateChange-----------------state=" + state);
		}

		@Override
		public void BindMsgId(int uiId, long msgId, long time)
				throws RemoteException {
			Log.i(TAG, "BindMsgId--------------uiId=" + uiId + "-----msgId="
					+ msgId);
		}

		@Override
		public void AttachUpLoad(int uiid, int ver, String upUrl,
				String fileCrypt) throws RemoteException {
			Log.i("mediadebug",
					"AttachUpLoad---kMessage.getUIMsgId()="
							+ kMessage.getUIMsgId());
			Log.i("mediadebug", "AttachUpLoad---upUrl=" + upUrl + "---ver=" + ver+",uiid="+uiid);
			// A ver of zero or less means the upload was refused. Every list entry whose mUIId
			// equals uiid is marked -2 and the listener is removed. A positive ver uploads only
			// when uiid matches kMessage's UI id.
			if (ver <= 0) {
				for (int i = 0; i < mListMessages.size(); i++) {

					if (uiid == mListMessages.get(i).mUIId) {
						
						mListMessages.get(i).msgId = -2;
						mHandler1.post(new Runnable() {
							@Override
							public void run() {
								baseAdapter.notifyDataSetChanged();
							}
						});
					}
				}
				try {
					mChat.removeMessageListener(mMessageListener);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			} else {
				if (ver > 0 && kMessage.getUIMsgId() == uiid) {
					UpLoadData(ver, upUrl, fileCrypt);
				}
			}

		}

	}

	// 发送图片和视频
	public void sendAttachMessage(KMessage msgToSend) {

		// Type 2 gets a thumbnail decoded from the image file. Type 4 gets a 60 by 60 MICRO_KIND
		// video frame, which yields a null extend message when no frame is returned.
		if (msgToSend.getMsgType() == 2)// 发送图片
		{
			msgToSend.setExtendMsg(bitmapToString(msgToSend.getAttachPath()));
		} else if (msgToSend.getMsgType() == 4)// 发送视频
		{
			Bitmap bitmap = new VideoUtil().getVideoThumbnail(
					msgToSend.getAttachPath(), 60, 60,
					Thumbnails.MICRO_KIND);
			String thumbStr = bitmapToString(bitmap);
			msgToSend.setExtendMsg(thumbStr);
		}

		try {
			msgToSend.setSrcKid(mChatManager.getUserKid());

			// The message is stored before being sent, and the listener is detached after
			// sendMessage.
			chatMessageStorage.updataMessage(msgToSend, true, "", 272);
			if (mChat == null) {
				mChat = mChatManager.createChat(mContact, mMessageListener);
				mChat.setOpen(true);
			}
			mChat.sendMessage(msgToSend);
			mChat.removeMessageListener(mMessageListener);
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Returns the smaller of the rounded height and width ratios, so both decoded sides stay at
	 * least the requested size. For example, 320 by 200 with a request of 100 by 80 gives width
	 * 3.2 rounded to 3 and height 2.5 rounded to 3, so the result is 3. An image already within
	 * bounds gives 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			// 计算出实际宽高和目标宽高的比率
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);
			// 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
			// 一定都会大于等于目标的宽和高。
			inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * The first decode only reads the dimensions. The second decodes at the sample size chosen for
	 * a 100 by 80 target.
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, 100, 80);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * The image is compressed to JPEG at quality 40 and returned as a Base64 string.
	 */
	public static String bitmapToString(String filePath) {

		Bitmap bm = getSmallBitmap(filePath);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
		byte[] b = baos.toByteArray();
		return Base64.encodeBytes(b, 8);
	}

	/**
	 * A null bitmap returns null; otherwise it encodes the same way as the file version.
	 */
	public static String bitmapToString(Bitmap bm) {
		String ret = null;
		if (bm == null) {
			ret = null;
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 40, baos);
			byte[] b = baos.toByteArray();
			ret = Base64.encodeBytes(b, 8);
		}

		return ret;
	}

}
