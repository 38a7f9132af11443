// Replacement for the zxing Android glue's QR code encoder, which can't be had here; written from its
// callers, on zxing core. Black modules on white, ARGB_8888, widthAndHeight square.
package com.zxing.encoding;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public final class EncodingHandler {
	private static final int BLACK = 0xff000000;
	private static final int WHITE = 0xffffffff;

	/** With zxing's usual quiet zone around the code. */
	public static Bitmap createQRCode(String text, int widthAndHeight) throws WriterException {
		return encode(text, widthAndHeight, null);
	}

	/** With no quiet zone: the code fills the square, less what does not divide into whole modules. */
	public static Bitmap createQRCodeWithoutBorder(String text, int widthAndHeight) throws WriterException {
		return encode(text, widthAndHeight, 0);
	}

	private static Bitmap encode(String text, int size, Integer margin) throws WriterException {
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		if (margin != null) {
			hints.put(EncodeHintType.MARGIN, margin);
		}
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
		int width = matrix.getWidth();
		int height = matrix.getHeight();
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
