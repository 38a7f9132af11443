/*
 * Static helpers for UI code: measuring text height, pulling the Des text of the first Item out of
 * an XML payload, loading and scaling bitmaps, deriving a cache file path from a SHA-1 of a URL,
 * formatting durations and dates, and writing bytes to a file. The XML path starts in
 * getTitleString, which walks the document and hands each Item start tag to parseItem. parseItem
 * then calls parseContent for each known child element. buildFileName takes its file name from
 * getFileHash. The class keeps no state between calls.
 */
package com.message.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.format.DateFormat;

import com.message.util.tools.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class UIHelper {

	/**
	 * 获取字体高度
	 */
	public static int getFontHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Height runs from the top bound (negative, above the baseline) down to the descent, plus
		// one pixel, then truncated: top -20.5 and descent 5.2 give (int) 26.7 = 26.
		return (int) (fm.descent - fm.top + 1.0F);
	}

	/**
	 * Called while the parser sits on a start tag; appends the text of each event until the end
	 * tag at that same depth, leaving the parser on that end tag. An element with no content gives
	 * an empty string.
	 */
	private static String parseContent(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String tempString = "";
		int parserDepth = parser.getDepth();
		while ((parser.next() != XmlPullParser.END_TAG)
				|| (parser.getDepth() != parserDepth)) {
			tempString += parser.getText();
		}
		return tempString;
	}

	/**
	 * Reads events until the end tag named Item. Title, Des and URL text go straight into the
	 * item's fields, Image text goes through setImageUrl, and any other element is passed over
	 * without being read.
	 */
	private static void parseItem(XmlPullParser parser, CardCellItem item)
			throws XmlPullParserException, IOException {
		boolean  done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if (elementName.equals("Title")) {
					item.mTitle = parseContent(parser);
				} else if (elementName.equals("Image")) {
					String imageUrl = parseContent(parser);
					item.setImageUrl(imageUrl);
				} else if (elementName.equals("Des")) {
					item.mDes = parseContent(parser);
				} else if (elementName.equals("URL")) {
					item.mUrl = parseContent(parser);
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("Item")) {
					done = true;
				}
			}
		}
	}

	/**
	 * Returns the Des text of the first Item element, with the bytes decoded in the platform
	 * default charset. Returns null if parsing throws or no Item is found; later Items are parsed
	 * but not used.
	 */
	public static String getTitleString(byte[] data) {
		ArrayList<CardCellItem> array = new ArrayList<CardCellItem>();
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(data);
			InputStreamReader _reader = new InputStreamReader(bIn);
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(_reader);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("Item")) {
						CardCellItem nowItem = new CardCellItem();
						parseItem(xpp, nowItem);
						array.add(nowItem);
					}
				}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		String tempString = null;
		if (array != null && array.size() != 0) {
			CardCellItem item = array.get(0);
			tempString = item.mDes;
		}
		return tempString;
	}

	/**
	 * Returns null when the file cannot be opened or read; BitmapFactory.decodeStream also gives
	 * null for data it cannot decode.
	 */
	public static Bitmap getBitmapFromFile(Context context, String bitmapFile) {

		Bitmap bitmap = null;
		try {
			FileInputStream fileInputStream = new FileInputStream(bitmapFile);
			bitmap = BitmapFactory.decodeStream(fileInputStream);
			fileInputStream.close();

		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}

	/**
	 * Scales each axis separately to exactly newWidth by newHeight, so the aspect ratio is not
	 * kept: 200x100 scaled to 100x100 uses factors 0.5 and 1.0. The final true turns on filtering
	 * while scaling.
	 */
	public static Bitmap bitmapScale(Bitmap bitmap, int newWidth,
			int newHeight) {
		// 获得图片的宽高
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// 计算缩放比例
		float scalewidth = ((float) newWidth) / width;
		float scaleheight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		matrix.postScale(scalewidth, scaleheight);
		// 得到新的图片
		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * Builds "<external files dir>/imagecache/<hash of url>.<type>" and creates the imagecache
	 * folder if it is missing, so the same url and type always map to the same path.
	 */
	public static String buildFileName(Context context, String url, String type) {
		// 文件名为url的sha-1哈希 + "." + 类型，存放在外部文件目录的imagecache文件夹下
		String prefix = getFileHash(url);

		File dirs = context.getExternalFilesDir(null);
		String dirsString = String.valueOf(dirs);
		String fullTypeDir = dirsString + "/imagecache";
		File tempDirs = new File(fullTypeDir);
		boolean isExistsDir = tempDirs.exists() && tempDirs.isDirectory();
		if (isExistsDir == false) {
			tempDirs.mkdirs();
		}
		String filename = prefix + "." + type;
		String fullFileName = fullTypeDir + "/" + filename;

		return fullFileName;
	}

	/**
	 * Hashes the url's bytes (platform default charset) with SHA-1 and hex-encodes the 20-byte
	 * digest. Returns null for a null url or when SHA-1 is unavailable.
	 */
	public static String getFileHash(String url) {
		String hash = null;
		MessageDigest digest = null;

		if (url != null) {
			byte[] input = url.getBytes();
			if (input != null) {
				try {
					digest = MessageDigest.getInstance("SHA-1");
				} catch (NoSuchAlgorithmException e) {
					hash = null;
					e.printStackTrace();
					return hash;
				}
				digest.update(input);
				byte[] output = digest.digest();
				hash = StringUtils.encodeHex(output);
			}
		}
		return hash;
	}

	/**
	 * Formats seconds as zero-padded minutes:seconds, and minutes are never rolled into hours: 125
	 * gives 02:05, and 3725 gives 62:05.
	 */
	public static String getStringByDuration(int duration) {
		DecimalFormat df = new DecimalFormat("00");
		String minute = df.format(duration / 60);
		String second = df.format(duration % 60);
		return minute + ":" + second;
	}

	public static CharSequence getStringByDate(Date time) {
		// Formats with the device's default time zone and returns a String despite the
		// CharSequence return type.
		return DateFormat.format("yyyy-MM-dd kk:mm", time).toString();
	}

	/**
	 * Creates or truncates the named file and writes all of data. Returns false if opening or
	 * writing throws; a failure on close is only logged, and the result stays true.
	 */
	public static boolean writeDataToFile(Context context, String filename,
			byte[] data) {

		FileOutputStream outputStream = null;
		boolean isOK = true;
		// 写byte数据到文件
		try {
			outputStream = new FileOutputStream(filename);
			outputStream.write(data);
			isOK = true;
		} catch (Exception e) {
			e.printStackTrace();
			isOK = false;
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return isOK;
	}

}
