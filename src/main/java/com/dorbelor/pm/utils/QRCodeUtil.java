/*
 * Builds QR payload strings, a fixed "nhva#" prefix followed by a small JSON object with type t
 * and value v, and renders them as bitmaps through EncodingHandler, giving null when encoding
 * fails or the text is empty.
 */
package com.dorbelor.pm.utils;

import android.graphics.Bitmap;

import com.google.zxing.WriterException;
import com.zxing.encoding.EncodingHandler;

public class QRCodeUtil {
	public static String CreateVolunteerQRCode(String vnum) {
		// Volunteer codes use t 1 and activity codes t 2; for vnum "A12" this yields
		// nhva#{"t":1,"v":"A12"}.
		String qrcode = "nhva#{\"t\":1,\"v\":\"" + vnum + "\"}";
		return qrcode;
	}
	
	public static String CreateActivityQRCode(String act_id) {
		String qrcode = "nhva#{\"t\":2,\"v\":\"" + act_id + "\"}";
		return qrcode;
	}
	
	public static Bitmap CreateVolunteerBitmap(String vnum) {
		String qrcode = CreateVolunteerQRCode(vnum);
		return CreateQRCode(qrcode);
	}
		
	public static Bitmap CreateActivityBitmap(String act_id) {
		String qrcode = CreateActivityQRCode(act_id);
		return CreateQRCode(qrcode);
	}
	
	public static Bitmap CreateActivityBitmap(String act_id, int widthAndHeight) {
		String qrcode = CreateActivityQRCode(act_id);
		return CreateQRCode(qrcode, widthAndHeight);
	}
	
	public static Bitmap CreateQRCode(String qrcode) {
		try {
			// An empty string returns null without encoding, as does a WriterException; the size
			// is fixed at 350.
			if (!qrcode.equals("")) {
				return EncodingHandler.createQRCode(qrcode, 350);
			} 
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static Bitmap CreateQRCode(String qrcode, int widthAndHeight) {
		try {
			if (!qrcode.equals("")) {
				// Same rules as the one-argument form, but the caller sets the size and the code
				// is drawn without a border.
				return EncodingHandler.createQRCodeWithoutBorder(qrcode, widthAndHeight);
			} 
		} catch (WriterException e) {
			e.printStackTrace();
		}
		return null;
	}
}
