/*
 * Shows images from URLs in views through one AsyncImageLoader per instance, so each instance has
 * its own memory cache. When the URL is empty or the image is not cached, each method shows a
 * placeholder (a resource or a bitmap) at once. The placeholder is replaced when the asynchronous
 * load delivers a drawable. The optional listener hears every outcome, so on a cache miss it can
 * be called twice: first with null, then with the drawable.
 */
package com.message.ui.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class LoaderImageUtils {
	private AsyncImageLoader asyncImageLoader = null;
	private LoaderImageListener loaderImageListener = null;

	public LoaderImageUtils() {
		asyncImageLoader = new AsyncImageLoader();
	}

	/**
	 * The field is read when a callback runs, so setting it during a load in progress still takes
	 * effect.
	 */
	public void SetLoaderImageListener(LoaderImageListener loaderImageListener) {
		this.loaderImageListener = loaderImageListener;
	}

	/**
	 * Sets the image as the view background; tmpImgId is the placeholder resource.
	 */
	public void loadImageBackground(String url, final View view, final int tmpImgId, boolean isVerifyMD5) {
		if (url == null || url.equals("")) {
			view.setBackgroundResource(tmpImgId);
			if (loaderImageListener != null) {
				Log.i("LoaderImage", "loadImageBackground-2222222222222");
				loaderImageListener.LoaderImageFinish(null);
			}
			return;
		}
		Drawable cacheImage = asyncImageLoader.loadDrawable(url, isVerifyMD5, new AsyncImageLoader.ImageCallBack() {

			// Runs on the loader's handler thread; a null drawable, meaning failure, leaves the
			// placeholder and sends no second notice.
			public void imageLoaded(Drawable imageDrawable) {
				if (imageDrawable != null && view != null) {
					view.setBackgroundDrawable(imageDrawable);
					if (loaderImageListener != null) {
						loaderImageListener.LoaderImageFinish(imageDrawable);
					}
				}
			}

		});
		// Non-null means a memory-cache hit, in which case the callback is never called.
		if (cacheImage != null) {
			view.setBackgroundDrawable(cacheImage);
			if (loaderImageListener != null) {
				loaderImageListener.LoaderImageFinish(cacheImage);
			}
		} else {
			view.setBackgroundResource(tmpImgId);
			if (loaderImageListener != null) {
				Log.i("LoaderImage", "loadImageBackground-11111111111111111");
				loaderImageListener.LoaderImageFinish(null);
			}
		}
	}

	/**
	 * Sets the image as the view's content and clears its background in every branch.
	 */
	public void loadImageSrc(String url, final ImageView view, final int tmpImgId, boolean isVerifyMD5) {
		if (url == null || url.equals("")) {
			view.setImageResource(tmpImgId);
			view.setBackgroundDrawable(null);
			if (loaderImageListener != null) {
				Log.i("LoaderImage", "loadImageSrc-444444444444444");
				loaderImageListener.LoaderImageFinish(null);
			}
			return;
		}
		Drawable cacheImage = asyncImageLoader.loadDrawable(url, isVerifyMD5, new AsyncImageLoader.ImageCallBack() {
			public void imageLoaded(Drawable imageDrawable) {
				if (imageDrawable != null && view != null) {
					view.setImageDrawable(imageDrawable);
					view.setBackgroundDrawable(null);
					if (loaderImageListener != null) {
						Log.i("LoaderImage", "loadImageSrc-11111111111111111");
						loaderImageListener.LoaderImageFinish(imageDrawable);
					}
				}
			}
		});
		if (cacheImage != null) {
			view.setImageDrawable(cacheImage);
			view.setBackgroundDrawable(null);
			if (loaderImageListener != null) {
				Log.i("LoaderImage", "loadImageSrc-2222222222222222");
				loaderImageListener.LoaderImageFinish(cacheImage);
			}
		} else {
			view.setImageResource(tmpImgId);
			view.setBackgroundDrawable(null);
			if (loaderImageListener != null) {
				Log.i("LoaderImage", "loadImageSrc-333333333333");
				loaderImageListener.LoaderImageFinish(null);
			}
		}
	}
	
	
	/**
	 * Same flow as the resource overload, but the placeholder is a ready bitmap.
	 */
	public void loadImageSrc(String url, final ImageView view, final Bitmap bmp, boolean isVerifyMD5) {
		if (url == null || url.equals("")) {
			view.setImageBitmap(bmp);
			view.setBackgroundDrawable(null);
			if (loaderImageListener != null) {
				Log.i("LoaderImage", "loadImageSrc-444444444444444");
				loaderImageListener.LoaderImageFinish(null);
			}
			return;
		}
		Drawable cacheImage = asyncImageLoader.loadDrawable(url, isVerifyMD5, new AsyncImageLoader.ImageCallBack() {
			public void imageLoaded(Drawable imageDrawable) {
				if (imageDrawable != null && view != null) {
					view.setImageDrawable(imageDrawable);
					view.setBackgroundDrawable(null);
					if (loaderImageListener != null) {
						Log.i("LoaderImage", "loadImageSrc-11111111111111111");
						loaderImageListener.LoaderImageFinish(imageDrawable);
					}
				}
			}
		});
		if (cacheImage != null) {
			view.setImageDrawable(cacheImage);
			view.setBackgroundDrawable(null);
			if (loaderImageListener != null) {
				Log.i("LoaderImage", "loadImageSrc-2222222222222222");
				loaderImageListener.LoaderImageFinish(cacheImage);
			}
		} else {
			view.setImageBitmap(bmp);
			view.setBackgroundDrawable(null);
			if (loaderImageListener != null) {
				Log.i("LoaderImage", "loadImageSrc-333333333333");
				loaderImageListener.LoaderImageFinish(null);
			}
		}
	}
}
