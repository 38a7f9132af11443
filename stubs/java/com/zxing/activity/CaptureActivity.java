// Stand-in for the zxing Android glue's camera scanner, which can't be had here; written from its
// callers. Instead of a camera frame it decodes the QR code in the picture file named by the system
// property zxing.capture.image, with zxing core. It returns RESULT_OK with the text in the String
// extra "result", or RESULT_CANCELED when there is no readable code. It shows nothing.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zxing.encoding.RGBLuminanceSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = System.getProperty("zxing.capture.image");
		String text = path == null ? null : decode(path);
		if (text == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("result", text);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private static String decode(String path) {
		Bitmap picture;
		try (FileInputStream in = new FileInputStream(path)) {
			picture = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		}
		if (picture == null) {
			return null;
		}
		Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(picture))), hints)
					.getText();
		} catch (ReaderException e) {
			return null;
		}
	}
}
