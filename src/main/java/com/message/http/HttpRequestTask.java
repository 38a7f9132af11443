/*
 * Runs one HttpRequest on an AsyncTask worker thread. It builds the request, executes it with a
 * new DefaultHttpClient, buffers the whole body in memory and hands the bytes, or null on any
 * failure, to setResult on the UI thread. It also acts as the upload progress listener for
 * multipart bodies. The isDownload flag flips to true once a response arrives, so progress values
 * are reported as upload first and download after.
 */
package com.message.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

class HttpRequestTask extends AsyncTask<String, Integer, byte[]> implements ProgressMultipartEntity.UploadProgressListener {

	private HttpRequest mHttpRequest;
	/**
	 * totalUploadSize comes from setTotalSize while the request is built; totalDownloadSize is the
	 * response Content-Length, which is negative when unknown.
	 */
	private long totalUploadSize, totalDownloadSize;
	private boolean isDownload = false;

	public HttpRequestTask(HttpRequest httpRequest) {
		mHttpRequest = httpRequest;
		isStop = false;
	}

	@Override
	protected void onPreExecute() {
    }    

	/**
	 * These fields are shared with CancelRequest, which runs on another thread. action stays null
	 * until doInBackground has built it.
	 */
	HttpClient httpclient;
	HttpRequestBase action;
	boolean isStop = false;
	
	@Override
	protected byte[] doInBackground(String... url) {

		HttpRequest httpRequest = mHttpRequest;
		httpclient = new DefaultHttpClient();
		// Passing this lets a multipart entity call setTotalSize and setProgress while it is
		// written.
		action = httpRequest.buildRequestAction(this);
		InputStream stream = null;

		try {

			HttpResponse response = httpclient.execute(action);
			httpRequest.setResponse(response);
			
			HttpEntity entity = response.getEntity();
			totalDownloadSize = entity.getContentLength();
			
			int downloadedSize = 0 ;
			isDownload = true;

			if (entity != null) {
				stream = entity.getContent();
				// The body is copied through a 1 MiB buffer into memory, so the whole response is
				// held at once.
				byte buf[] = new byte[1024 * 1024];
				
				ByteArrayOutputStream fos = new ByteArrayOutputStream();
				for (;;) {
					int numBytesRead = stream.read(buf);
					if (numBytesRead <= 0)
						break;
					fos.write(buf, 0, numBytesRead);
					downloadedSize += numBytesRead;
					// Progress is published only when the length is known, e.g. 300 of 1200 bytes
					// gives 0.25 * 100 = 25.
					if (totalDownloadSize > 0) {
						int progress = (int) (((float) downloadedSize / totalDownloadSize) * 100);
						publishProgress(progress);
					}
				}
				
				fos.flush();
				fos.close();

				stream.close();
				httpclient.getConnectionManager().shutdown();

				// The finally block still runs after this return, closing the stream and shutting
				// down the connection manager again.
				return fos.toByteArray();
			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			httpclient.getConnectionManager().shutdown();
		}
		// Reached after any caught exception, so setResult gets null and the listener sees
		// onRequestFailed.
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// After CancelRequest, progress is no longer forwarded, but onPostExecute still delivers
		// whatever doInBackground returned.
		if (!isStop){
			mHttpRequest.onProgressUpdate(isDownload, progress[0]);
			Log.i("Ui", "updating:" + progress[0]);
		}
	}

	@Override
	protected void onPostExecute(byte[] data) {
		mHttpRequest.setResult(data);
	}

	@Override
	public void setProgress(long uploadSize) {
		// Upload percentage, e.g. 512 of 2048 bytes gives 25.
		int progress = (int) (((float) uploadSize / totalUploadSize) * 100);
		Log.i("Upload", String.valueOf(uploadSize) + ":" + String.valueOf(totalUploadSize) + "(" + String.valueOf(progress) + ")");
		publishProgress(progress);
	}

	@Override
	public void setTotalSize(long totalSize) {
		totalUploadSize = totalSize;
	}

	/**
	 * Aborts the in-flight request; before doInBackground has built it, the call has no effect.
	 */
	public void CancelRequest(){
		if(action != null){
			action.abort();
			isStop = true;
		}
	}
	
}
