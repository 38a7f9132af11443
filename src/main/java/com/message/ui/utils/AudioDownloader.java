/*
 * Fetches one audio file to path plus fileName and reports the local path to the caller's handler
 * as a message with what 0 and a "path" string. downFile reports at once when the file exists.
 * Otherwise it starts an asynchronous GET, and the finish callback saves the body and checks its
 * MD5 against the file name. On a match it reports the path; on a mismatch it deletes the file and
 * tries again, with downloadCount capping the retries.
 */
package com.message.ui.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.message.http.HttpRequest;
import com.message.http.HttpRequestListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

public class AudioDownloader {

	private URL url = null;

	public Context context = null;

	String urlStr = null;
	
	 String path = null;
	
	String fileName=null;
	int downloadCount = 0;
	public Handler myHandler;
	
	HttpRequest request;

	public AudioDownloader(Context context, String urlStr, String path, String fileName, Handler aHandler) {
		this.context = context;
		this.urlStr = urlStr;
		this.path = path;
		this.fileName=fileName;
		this.myHandler = aHandler;
		this.downloadCount=0;
	}

	public void downFile() {
		try {
			// path is joined directly to fileName, so it must already end with a separator.
			File file = new File(path + fileName);
			if (file.exists()) {
				Message magMessage = myHandler.obtainMessage();
				magMessage.what = 0;
				Bundle bundle = new Bundle();
				bundle.putString("path", (path+fileName));
				magMessage.setData(bundle);
				magMessage.sendToTarget();
			}else{
				if(urlStr!=null && !urlStr.equals(""))
					Download(urlStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void Download(String upUrl) {
		String url = upUrl;
		if(upUrl!=null && !upUrl.equals("") && !upUrl.startsWith("http://") && !upUrl.startsWith("https://"))
			url = "http://" + upUrl;
		request = new HttpRequest(url,HttpRequest.HttpMethod.GET);
		HttpUploadProgressHelper helper = new HttpUploadProgressHelper();
		request.setListener(helper);
		// The request starts on the handler's thread, and downloadCount rises once per download,
		// so retries happen while it is 1 to 3, giving at most four downloads.
		myHandler.post(new Runnable() {
			public void run() {
				request.asyncRequest();
				downloadCount++;
			}
		});
	}

	private class HttpUploadProgressHelper implements
			HttpRequestListener {
		
		@Override
		public void onRequestProgress(HttpRequest httpRequest,boolean isDownload, int progress) {
		}

		@Override
		public void onRequestFailed(HttpRequest request) {
		}

		@Override
		public void onRequestFinshed(HttpRequest request) {
			int retCode = request.getStatusCode();
			request.getResponseString();
			if (retCode  == 200) {
				byte[] respondData;
				respondData = request.getResponseData();
				AudioDownloader.this.createFile(path+fileName, respondData);
				// fileName must contain a '.', otherwise computing the expected MD5 below throws.
				FileUtil fileUtil = new FileUtil();
				// the file name without its extension is the expected MD5
				String md5 = fileName.substring(0,fileName.lastIndexOf('.'));
				boolean result = fileUtil.Verify(path + fileName,md5);
				if (result == false) {
					File file = new File(path + fileName);					
					file.delete();
					// downFile finds the file gone and starts a new download.
					if(downloadCount<=3){
						downFile();
					}
					
				}else{
					Message magMessage = myHandler.obtainMessage();
					magMessage.what = 0;
					Bundle bundle = new Bundle();
					bundle.putString("path", (path+fileName));
					magMessage.setData(bundle);
					magMessage.sendToTarget();
				}
			}
		}
		
	}
	
	/**
	 * Only valid after a download has started, since request is set in Download.
	 */
	public void CancelRequest(){
		request.CancelRequest();
	}
	
	/**
	 * Write errors are printed and swallowed, and the stream is closed in every case.
	 */
	private void createFile(String path,byte[] content){
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			fos.write(content);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	
}
