/*
 * Downloads one file from a URL into path + fileName and reports through the handler by message
 * code: 2 when a download begins, 1 with an "index" progress of 0 to 100, 3 when the file already
 * exists or passes its check, 5 on HTTP 401. After a 200 response the body is written to disk and
 * checked against the MD5 taken from the file name. A mismatch deletes the file and downloads
 * again until downloadCount passes 3. The downloading flag keeps a second download from starting
 * while one is in flight.
 */
package com.message.ui.utils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.message.http.HttpRequest;
import com.message.http.HttpRequestListener;

import java.io.File;
import java.io.FileOutputStream;

public class VideoDownloader
{
	public String TAG = "VideoDownloader";
	public Context context = null;
    public Handler myHandler = null;
    
    HttpRequest request;
    
    String urlStr 		= null;
    String path 		= null;
    String fileName 	= null;
    /**
     * Set when a download begins; cleared by cancel, a failed request, or a checksum mismatch, so
     * that downFile can start again.
     */
    boolean downloading = false;
    /**
     * Counts requests actually sent; it is raised in the posted runnable, not when downFile is
     * called.
     */
    int downloadCount 	= 0;
    
    public VideoDownloader(Context context ,String  urlStr ,String  path ,String  fileName ,Handler myHandler)
    {
    	this.context 	= context;
    	this.urlStr 	= urlStr;
    	this.path 		= path;
    	this.fileName 	= fileName;
    	this.myHandler 	= myHandler;
    	
    	downloadCount 	= 0;
    }
    
	/**
	 * 下载文件
	 */
	public void downFile() 
	{	
		try 
		{
			// The two parts are joined directly, so path must end with a separator.
			File file = new File(path + fileName);
			if(file.exists())
			{
				myHandler.sendEmptyMessage(3);
			}
			else
			{
				if(!downloading)
				{
					downloading = true;
	
					myHandler.sendEmptyMessage(2);
	
					Download(urlStr);
				}
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 下载视频
	 * @param upUrl
	 */
	private void Download(String upUrl)
	{
		String url = upUrl;
		if(upUrl != null && !upUrl.equals("") && !upUrl.startsWith("http://") && !upUrl.startsWith("https://")){
			url = "http://" + url;
		}

		request = new HttpRequest(url, HttpRequest.HttpMethod.GET);
		HttpUploadProgressHelper helper = new HttpUploadProgressHelper();
		
		request.setListener(helper);

		// The request is started on the handler's thread, and downloadCount is raised only when
		// that runnable runs.
		myHandler.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				request.asyncRequest();
				downloadCount ++;
			}
		});
	}
	
	
	/**
	 * 取消请求
	 */
	public void CancelRequest()
	{
		if(request != null)
		{
			// The flag is cleared only when a request exists, so cancelling before any download
			// leaves it as it was.
			downloading = false;
			request.CancelRequest();
		}
	}
	
	/**
	 * 生成文件
	 * 
	 * @param path
	 * @param voicedata
	 */
	private void createFile(String path, byte[] voicedata)
	{
		FileOutputStream fos = null;
		try 
		{
			File file = new File(path);
			fos = new FileOutputStream(file);
			fos.write(voicedata);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			if(fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	private class HttpUploadProgressHelper implements HttpRequestListener 
	{
		@Override
		public void onRequestProgress(HttpRequest httpRequest,
				boolean isDownload, final int progress) 
		{
			if (progress >= 0 && progress <= 100 && myHandler != null) 
			{
				// Each progress value is sent as message 1 from a new thread, so progress messages
				// can reach the handler out of order.
				new Thread(new Runnable() 
				{							
					@Override
					public void run() 
					{
						Message message = myHandler.obtainMessage();
						message.what = 1;	
						
						Bundle b = new Bundle();// 存放数据
						b.putInt("index", progress);
						message.setData(b);
						message.sendToTarget();
					}
				}).start();
			}
		}

		@Override
		public void onRequestFailed(HttpRequest request) 
		{
			downloading = false;
		}

		@Override
		public void onRequestFinshed(HttpRequest request) 
		{
			int retCode = request.getStatusCode();
			String retStr = request.getResponseString();
			
			Log.i("DownloadTrace", "retCode=" + retCode);
			Log.i("DownloadTrace", "retStr=" + retStr);
			
			if (retCode == 200) 
			{									
				byte[] respondData = request.getResponseData();
					
				createFile(path + fileName, respondData);
				
				FileUtil fileUtil = new FileUtil();
				
				// 文件名去掉扩展名即为MD5值
				String md5 = fileName.substring(0, fileName.lastIndexOf('.'));
				
				boolean result = fileUtil.Verify(path + fileName, md5);
				if(result)
				{
					myHandler.sendEmptyMessage(3);

				}
				else if(downloadCount > 3)
				{
					//校验多次失败，删除文件
					File file = new File(path + fileName);
					file.delete();
					downloading = false;
				}
				else
				{
					//删除文件
					File file = new File(path + fileName);
					file.delete();
					//下载失败重新下载
					downloading = false;
					// Clearing the flag first is required, since downFile only starts a download
					// when downloading is false.
					downFile();
				}

			} 
			else if (retCode == 401) 
			{
				if (myHandler != null) 
				{
					new Thread(new Runnable() 
					{							
						@Override
						public void run() 
						{
							Message message = myHandler.obtainMessage();
							message.what = 5;									
							message.sendToTarget();
						}
					}).start();
				}
			}
		}
	}
}
