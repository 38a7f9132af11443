package com.message.ui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.message.util.tools.Base64;

/**
 * Turns the Base64 JPEG thumbnail of an image or video message back into a picture.
 */
public class ImageBase64Util {

	public ImageBase64Util() {
	}

	/**
	 * Null when the text is not Base64 of a picture.
	 */
	public Bitmap stringtoBitmap(String string) {
		if (string == null) {
			return null;
		}
		try {
			byte[] bytes = Base64.decode(string, Base64.DONT_BREAK_LINES);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}
}
