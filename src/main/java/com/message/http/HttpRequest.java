/*
 * Wraps one HTTP call so it can run in the background. Callers set the URL, the method, form
 * fields and file fields, and a listener, and then call asyncRequest. That starts an
 * HttpRequestTask, which calls buildRequestAction on a worker thread to get a GET, a URL-encoded
 * POST or a multipart POST. The task then reports back through onProgressUpdate, setResponse and
 * setResult. Once setResult has fired, the getters read the stored response and body.
 */
package com.message.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class HttpRequest {
	public static enum HttpMethod {
		GET, POST
	}

	/**
	 * The constructor always overwrites this GET default with its own argument.
	 */
	private HttpMethod mMethod = HttpMethod.GET;
	private String mAttachFileName;
	private HttpRequestListener mListener;
	private HttpResponse mResponse;
	private byte[] mResponseData;

	/**
	 * Both maps are keyed by form field name and created on first use, so null means nothing was
	 * set. Setting the same key again replaces the old value.
	 */
	private HashMap<String, String> postFields, postFileFields;

	private String mUrl;

	public HttpRequest(String url, HttpMethod method) {
		mUrl = url;
		mMethod = method;
	}

	public void setUploadFileName(String name) {
		mAttachFileName = name;
	}

	public void setListener(HttpRequestListener listener) {
		mListener = listener;
	}

	public void setPostValue(String key, String value) {
		if (postFields == null)
			postFields = new HashMap<String, String>();
		postFields.put(key, value);
	}

	/**
	 * The value is a filesystem path, not file content; the file is only opened when the multipart
	 * entity is built.
	 */
	public void setFile(String key, String filename){
		if (postFileFields == null)
			postFileFields = new HashMap<String, String>();
		postFileFields.put(key, filename);
	}
	
	/**
	 * Holds the task started most recently, so CancelRequest can reach it; each asyncRequest call
	 * replaces it.
	 */
	HttpRequestTask requestTask;
	
	/**
	 * Each call starts a new task over this same object. The task reads everything from here, so
	 * it gets a null argument array.
	 */
	public void asyncRequest() {
		System.out.println(toString());
		requestTask = new HttpRequestTask(this);
		requestTask.execute((String[]) null);
	}

	/**
	 * Called by the task from AsyncTask.onProgressUpdate, so listeners run on the UI thread;
	 * isDownload is false during upload and true once the response is being read.
	 */
	public void onProgressUpdate(boolean isDownload, int progress) {
		if (mListener != null)
			mListener.onRequestProgress(this, isDownload, progress);
	}

	private HttpGet buildGetAction() {
		HttpGet httpget = new HttpGet(mUrl);
		return httpget;
	}

	/**
	 * Field order in the body follows HashMap iteration, so it is not defined; for example fields
	 * a=1 and b=2 may come out as "b=2&a=1".
	 */
	private HttpPost buildEncodedUrlFormPostAction() {
		List<NameValuePair> listParams = new ArrayList<NameValuePair>();

		if (postFields != null) {
			for (String name : postFields.keySet()) {
				listParams.add(new BasicNameValuePair(name, postFields.get(name)));
			}
		}

		HttpPost httppost = new HttpPost(mUrl);
		try {
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(listParams, "UTF-8");
			httppost.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return httppost;
	}

	
	/**
	 * Text fields are added first, then file parts; the total length is passed to the listener
	 * only after every part is added, so upload percentages use the full body size.
	 */
	private HttpPost buildMultipartPostAction(ProgressMultipartEntity.UploadProgressListener uploadProgressListener) {
		ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, uploadProgressListener);

		try {
			if (postFields != null) {
				for (String name : postFields.keySet()) {
					reqEntity.addPart(name, new StringBody(postFields.get(name), Charset.forName("UTF-8")));
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (postFileFields != null) {
			for (String name : postFileFields.keySet()) {
				String path = postFileFields.get(name);
				// A non-empty path is sent under the file's own base name with the generic
				// octet-stream content type.
				if (path != null && !path.equals("")) {
					File file = new File(path);
					String fileNameString = file.getName();
					FileBody fBody = new FileBody(file, fileNameString, "application/octet-stream", null);
					reqEntity.addPart(name, fBody);
				} else {
					File file = new File(postFileFields.get(name));
					reqEntity.addPart(name, new FileBody(file));
				}
			}
		}

		if(uploadProgressListener != null){
			uploadProgressListener.setTotalSize(reqEntity.getContentLength());
		}

		HttpPost httppost = new HttpPost(mUrl);
		httppost.setEntity(reqEntity);
		return httppost;
	}

	/**
	 * GET sends no body and ignores any fields. POST with at least one file field goes multipart;
	 * any other POST is URL-encoded, e.g. only setPostValue("a","1") gives the body "a=1".
	 */
	public HttpRequestBase buildRequestAction(ProgressMultipartEntity.UploadProgressListener uploadProgressListener) {

		if (mMethod == HttpMethod.GET)
			return buildGetAction();

		else {
			if (postFileFields != null && postFileFields.size() != 0)
				return buildMultipartPostAction(uploadProgressListener);
		}

		return buildEncodedUrlFormPostAction();
	}

	public void setResponse(HttpResponse response) {
		mResponse = response;
	}

	/**
	 * The task passes null for any failure, so a null array routes to onRequestFailed and a
	 * non-null one to onRequestFinshed.
	 */
	public void setResult(byte[] data) {
		mResponseData = data;
		if (mListener != null) {
			if (data == null) {
				mListener.onRequestFailed(this);
			} else {
				mListener.onRequestFinshed(this);
			}
		}
	}

	/**
	 * Valid only after the task has called setResponse; before that mResponse is null.
	 */
	public int getStatusCode() {
		return mResponse.getStatusLine().getStatusCode();
	}

	/**
	 * Matches names ignoring case and returns the first match, or null when no header has that
	 * name.
	 */
	public String getHeader(String name) {
		String value = null;
		Header[] responseHeaders = mResponse.getAllHeaders();
		for (Header header : responseHeaders) {
			if (header.getName().equalsIgnoreCase(name)) {
				value = header.getValue();
				break;
			}
		}
		return value;
	}
	
	/**
	 * Decodes the stored body with the given charset; an unsupported charset name yields "".
	 */
	public String getResponseString(String charset) {
		String str = "";
		try {
			str = new String(mResponseData, charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
	
	public String getResponseString() {
		return getResponseString("UTF-8");
	}
	
	public byte[] getResponseData() {
		return mResponseData;
	}

	public String getError() {
		return "unknown error";

	}
	
	/**
	 * Does nothing if asyncRequest was never called.
	 */
	public void CancelRequest(){
		if(requestTask != null){
			requestTask.CancelRequest();
		}
	}
}
