/*
 * Holds a message that refers to a file: its local path, base name and download URL, mapped to and
 * from KMessage. Local data and thumbnail paths are built from basename, the subclass's extensions
 * and whether from is null. downloadFile issues an asynchronous GET, and the inner listener hands
 * a finished response to onDownloadFinished, which writes the bytes to fileName unless the
 * response is plain text. Subclasses must override getDataExtension and getThumbExtension before
 * the path methods are used.
 */
package com.message.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import cn.zenlatra.kmsg.service.KMessage;

import com.message.http.HttpRequest;
import com.message.http.HttpRequestListener;
import com.message.util.tools.AttachedFileHelper;
import com.message.ui.UIHelper;

import java.io.FileOutputStream;

public class AttachedMessage extends BaseMessage {

	public String fileName;
	public String basename;
	public String mUrl;
	public boolean isNetworking;
	public int networkProgress;

	/**
	 * A null from selects the send-out naming scheme, otherwise the receive scheme; the false flag
	 * asks for the full data file rather than the thumbnail, which getThumbFile requests with
	 * true.
	 */
	public String getDataFile(Context context) {
		if (from == null) {
			return AttachedFileHelper.buildSendOutFileName(context, basename, getDataExtension(), false);
		}
		return AttachedFileHelper.buildReceiveFileName(context, basename, getDataExtension(), false);
	}

	public String getThumbFile(Context context) {
		if (from == null) {
			return AttachedFileHelper.buildSendOutFileName(context, basename, getThumbExtension(), true);
		}
		return AttachedFileHelper.buildReceiveFileName(context, basename, getThumbExtension(), true);
	}

	public String getMsgBody(){
		return mUrl;
	}
	
	/**
	 * Returns false, after printing the stack trace, if opening or writing fails;
	 * try-with-resources closes the stream on both paths.
	 */
	boolean writeDataToFile(String filePath, byte[] data) {
		try (FileOutputStream outStream = new FileOutputStream(filePath)) {
			outStream.write(data);

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	public void downloadFile(){
		String realUrl = mUrl+"filename="+basename;
		Log.d("AttachedMessage", "AttachedMessage downloadFile " + mUrl);
		HttpRequest request = new HttpRequest(realUrl, HttpRequest.HttpMethod.GET);
		HttpDownloadProgressHelper helper = new HttpDownloadProgressHelper(this);
		request.setListener(helper);
		request.asyncRequest();
	}
	
	/**
	 * Inner class, so it also reads the outer mUrl; only the finished callback acts, while failure
	 * and progress are just logged and isNetworking and networkProgress are left unchanged.
	 */
	class HttpDownloadProgressHelper implements HttpRequestListener {
		AttachedMessage msg;
		
		public HttpDownloadProgressHelper(AttachedMessage msg){
			this.msg = msg;
		}
		
	    @Override
	    public void onRequestFinshed(HttpRequest request) {
	        onDownloadFinished(request, msg);
	    }

	    @Override
	    public void onRequestFailed(HttpRequest request) {
	    	Log.d("AttachedMessage", "AttachedMessage onRequestFailed " + mUrl);
	    }

	    @Override
	    public void onRequestProgress(HttpRequest httpRequest, boolean isDownload, int progress) {
	    	Log.d("AttachedMessage", "AttachedMessage onRequestProgress progress " + progress );
	    }
	}
	
	public void onDownloadFinished(HttpRequest request, AttachedMessage msg) {
		String contentType = request.getHeader("Content-Type");
		// Only the media type before any ";" counts, so "text/plain; charset=utf-8" is skipped,
		// while a missing header is treated as file data and written.
		if(contentType == null || !contentType.split(";")[0].trim().equalsIgnoreCase("text/plain")){
			Log.d("AttachedMessage", "AttachedMessage downloadFile finish"+mUrl);
			writeDataToFile(fileName,request.getResponseData());
		}
    }
	
	public String getDataExtension() {
		assert (false); //NOTE: not reachable
		return null;
	}

	public String getThumbExtension() {
		assert (false);//NOTE: not reachable
		return null;
	}

	/**
	 * Fills the shared fields first, then maps URL to mUrl, attachment path to fileName and
	 * message body to basename; buildSendMessage writes these same three back the other way.
	 */
	public void parseKMessage(KMessage m) {
		buildBaseMessage(m);
		mUrl = m.getUrl();
		fileName = m.getAttachPath();
		basename = m.getMsgBody();
	}

	public Bitmap getThumbBitmap(Context context) {
		return UIHelper.getBitmapFromFile(context, getThumbFile(context));
	}

	/**
	 * bSendOut decides the constructor's peer: when sending, the peer is to and the source is
	 * from; when received, the peer is from and the source is to.
	 */
	public KMessage buildSendMessage(int type){
		KMessage m = null;
		if(bSendOut ){
			m = new KMessage(type,mUIId,to);
			m.setSrcKid(from);
		}else{
			m = new KMessage(type,mUIId,from);
			m.setSrcKid(to);
		}
		m.setGroupId(groupId);
		m.setMsgId(msgId);
		m.setStatus(status);
		m.setSendOut(bSendOut);
		m.setMsgTime(time.getTime());
		m.setMsgBody(basename);
		m.setAttachPath(fileName);
		m.setUrl(mUrl);
		
		return m;
	}

}
