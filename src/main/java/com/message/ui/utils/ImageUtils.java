package com.message.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers: shrinking a picture before upload, saving one, and cropping through the system
 * crop screen.
 */
public class ImageUtils {
	/** Longest side of a compressed picture, in pixels. */
	public static final int MAX_SIDE = 1280;
	/** The crop result comes back to onActivityResult with this request code. */
	public static final int REQUEST_CROP = 7;

	public ImageUtils() {
	}

	/**
	 * Writes srcPath, scaled down by powers of two until its longest side is at most MAX_SIDE, as
	 * a JPEG to dstPath; larger originals (above 200 KB) get a lower quality. Returns dstPath, or
	 * null when the source is not a picture or dstPath can't be written.
	 */
	public Object getCompressionImage(long originalSize, String srcPath, String dstPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return null;
		}
		int quality = originalSize > 200 * 1024 ? 70 : 90;
		try {
			FileOutputStream out = new FileOutputStream(dstPath);
			try {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
					return null;
				}
			} finally {
				out.close();
				bitmap.recycle();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return dstPath;
	}

	/**
	 * Saves the picture as a JPEG named fileName in dir, replacing any file of that name.
	 */
	public static void saveImage(Bitmap bitmap, File dir, String fileName) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, fileName));
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the system crop screen on src for a square crop scaled to outputX x outputY, written
	 * to out; the result arrives as REQUEST_CROP.
	 */
	public static void startPhotoZoom(Uri src, Uri out, Activity activity, int outputX, int outputY) {
		if (src == null) {
			return;
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("return-data", false);
		intent.putExtra("scale", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, out);
		activity.startActivityForResult(intent, REQUEST_CROP);
	}
}
