/*
 * Loads images by URL on a five-thread pool. Decoded drawables are kept in a soft-reference memory
 * cache, and downloaded files are kept under the cache path from FileUtil. loadDrawable either
 * returns a cached drawable at once or returns null and hands the work to loadImageToSDCARD, whose
 * result is posted back through the handler. loadImageToSDCARD downloads to a temporary file, can
 * check its MD5, renames it into place, then calls itself again to decode the stored file.
 * subImageUrl gives the file name that ties a URL to its cached file.
 */
package com.message.ui.utils;

import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
	/**
	 * Values are soft references, so the system may clear them under memory pressure; a cleared
	 * entry stays in the map and causes a reload.
	 */
	public Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds this
	 * loader, and callbacks run on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Counts download attempts for one URL on one worker thread; it is reset to 0 after success,
	 * after the final failure and after any exception.
	 */
	private final ThreadLocal<Integer> retryCount = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};

	public interface ImageCallBack {
		void imageLoaded(Drawable imageDrawable);
	}

	/**
	 * On a cache hit the drawable is returned and callback is never called; otherwise null is
	 * returned and callback later gets the drawable, or null when loading fails, on the handler
	 * thread.
	 */
	public Drawable loadDrawable(final String imageUrl, final boolean isVerifyMD5,
			final ImageCallBack callback) {
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null) {
				return softReference.get();
			}
		}
		executorService.submit(new Runnable() {
			public void run() {
				try {
					final Drawable drawable = loadImageToSDCARD(imageUrl, isVerifyMD5);
					if (drawable != null) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(drawable);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					retryCount.set(0);
					handler.post(new Runnable() {
						public void run() {
							callback.imageLoaded(null);
						}
					});
				}
			}
		});
		return null;
	}

	/**
	 * Reached when external storage is not mounted: it decodes a file already stored under the
	 * cache path and does not download; any exception becomes an unchecked RuntimeException.
	 */
	protected Drawable loadImageFromUrl(String url) {
		 try { 
		       String fileName = subImageUrl(url);

		       return Drawable.createFromPath((FileUtil.GetCachePath()+"/"+fileName));  
		     } 
		     catch (Exception e) { 
		       throw new RuntimeException(); 
		     } 
	}

	public Drawable loadImageToSDCARD(String url, boolean isVerifyMD5) throws Exception {
		Drawable d;
		if (Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			String fileName = subImageUrl(url);
			String fileNameTemp = fileName + ".tmp";
			File path = new File(FileUtil.GetCachePath());
			File fileTemp = new File(FileUtil.GetCachePath() + "/" + fileNameTemp);
			File file = new File(FileUtil.GetCachePath() + "/" + fileName);
			if (!path.exists()) {
				path.mkdirs();
			}
			if (!file.exists()) {
				// attempt counts from 1, and after an MD5 mismatch attempts 1 to 3 retry, so up to
				// four downloads happen before null is returned.
				int attempt = retryCount.get() + 1;
				retryCount.set(attempt);
				// Only the file-name part is percent-encoded, with '+' turned into "%20" so spaces
				// stay valid in the path.
				String urlString = url.replace(fileName, URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
				if(urlString!=null && !urlString.equals("") && !urlString.startsWith("http://") && !urlString.startsWith("https://"))
					urlString = "http://" + urlString;
				InputStream fis = (InputStream) new URL(urlString).getContent();
				
				if(fis==null){
					loadImageToSDCARD(url,isVerifyMD5);
				}
				DataInputStream dis = new DataInputStream(fis);
				FileOutputStream fos = new FileOutputStream(fileTemp);
				byte[] buffer = new byte[1024];
				int byteread = 0;

				try {
					while ((byteread = dis.read(buffer)) != -1) {
						fos.write(buffer, 0, byteread);
					}
				} catch (Exception e) {
					dis.close();
					fos.close();
					throw e;
				}
				if (fileTemp != null) {
					if (isVerifyMD5) {
						FileUtil fileUtil = new FileUtil();
						// the expected MD5 follows the last '=' of the file name
						String md5 = fileName;
						int index = fileName.lastIndexOf('=');
						if (index > 0) {
							md5 = fileName.substring(index + 1);
						}

						boolean result = fileUtil.Verify(fileTemp.getPath(), md5);
						if (result == false) {
							fis.close();
							dis.close();
							fos.close();
							fileTemp.delete();
							if(attempt<=3){
								return loadImageToSDCARD(url, isVerifyMD5);
							}
							retryCount.set(0);
							return null;
						}
					}
					// Renaming only after the checks means a partial or rejected download never
					// sits under the final name.
					fileTemp.renameTo(file);
				}
				Drawable.createFromPath(file.getPath());
				fis.close();
				dis.close();
				fos.close();
				// With the counter cleared, the recursive call below finds the renamed file and
				// takes the decode-only branch.
				retryCount.set(0);
				// load again, now from the cached file
				d = loadImageToSDCARD(url, isVerifyMD5);
			} else {
				d = Drawable.createFromPath(file.getPath());
			}
		} else {
			d = loadImageFromUrl(url);
		}
		return d;

	}
	
	
	public static String subImageUrl(String imageUrl ){
		int index = imageUrl.lastIndexOf("/");
		return imageUrl.substring(index+1).replaceAll("\\?", "");
	}

}
