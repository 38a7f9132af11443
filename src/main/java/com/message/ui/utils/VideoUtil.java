package com.message.ui.utils;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public class VideoUtil {

	/**
	 * A frame of the video (kind: MediaStore.Images.Thumbnails.MINI_KIND or MICRO_KIND) scaled to
	 * width x height, or null when the video can't be read.
	 */
	public Bitmap getVideoThumbnail(String videoPath, int width, int height, int kind) {
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);
		if (bitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}
}
