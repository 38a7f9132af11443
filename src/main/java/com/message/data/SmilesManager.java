/*
 * Loads emoticon definitions from smiles/smiles.xml in the app assets into a list, then answers
 * lookups by list index: the text matched at an offset, the canonical text, icon size, file name
 * and decoded image. loadAllSmiles must run first; until then allSmiles is null, so
 * startWithEmotion reports no match and the index getters throw. Once the icons load, a line-break
 * entry is appended as the last element, and isLineEmotionId relies on that position.
 */
package com.message.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.message.util.tools.CGSize;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SmilesManager {
	private static SmilesManager sInstance = null;

	public static SmilesManager getInstance() {
		if (sInstance == null)
			sInstance = new SmilesManager();
		return sInstance;
	}

	private Context mContext;
	public List<SmileIcon> allSmiles;

	/**
	 * Each call replaces the list. Each item element needs text children and an icon child naming
	 * a file in smiles/. The context is kept for later getIconImage calls.
	 */
	public void loadAllSmiles(Context context) {
		mContext = context;
		allSmiles = new ArrayList<SmileIcon>();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		AssetManager am = context.getResources().getAssets();
		try {
			InputStream is = am.open("smiles/smiles.xml");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder db = null;
			db = dbFactory.newDocumentBuilder();
			Document dom;
			try {
				dom = db.parse(is);
			} finally {
				is.close();
			}
			Element root = dom.getDocumentElement();
			NodeList list = root.getElementsByTagName("item");
			for (int i = 0; i < list.getLength(); ++i) {
				SmileIcon icon = new SmileIcon();
				icon.allTexts = new ArrayList<String>();
				Element child = (Element) list.item(i);
				NodeList childList = child.getElementsByTagName("text");
				for (int j = 0; j < childList.getLength(); ++j) {
					Element subChild = (Element) childList.item(j);
					String s = subChild.getTextContent();
					icon.allTexts.add(s);
				}
				childList = child.getElementsByTagName("icon");

				// Only the first icon element is read. An item without one makes item(0) null, and
				// the resulting exception ends loading with no line-break entry added.
				icon.iconFileName = childList.item(0).getTextContent();
				is = am.open("smiles/" + icon.iconFileName);
				Bitmap bitmap;
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
				// Items whose image fails to decode are skipped, so indices count only decoded
				// icons. The measured size is replaced by a fixed 30x30, so every icon reports
				// that size; the bitmap only proves the file decodes and is then recycled.
				if (bitmap != null) {
					icon.iconSize = new CGSize(bitmap.getWidth(),
							bitmap.getHeight());
					icon.iconSize = new CGSize(30, 30);
					bitmap.recycle();
					allSmiles.add(icon);
				}
			}

			// add line.
			{
				// This entry has no file and no size. "\r\n" is listed before "\r" so that a CRLF
				// pair matches as one two-character break.
				SmileIcon icon = new SmileIcon();
				icon.allTexts = new ArrayList<String>();
				icon.allTexts.add("\r\n");
				icon.allTexts.add("\r");
				icon.allTexts.add("\n");
				icon.iconFileName = null;
				icon.iconSize = null;
				allSmiles.add(icon);
			}
		} catch (Exception e) {
			// A missing asset or bad XML is printed and leaves allSmiles holding whatever had been
			// added before the failure.
			e.printStackTrace();
		}
	}

	public class EmotionResult {
		public int index;
		public int len;

		public EmotionResult(int indexIn, int lenIn) {
			index = indexIn;
			len = lenIn;
		}
	}

	/**
	 * check if text at offset is start of any smile emotion string.
	 * 
	 * @return index of matched emotion icon and length of the matched text,
	 *         or index -1 and length 0.
	 */
	public EmotionResult startWithEmotion(String str, int offset) {
		// The first match wins, in list order and then text order, with no longest-match search.
		// For example, with an icon text ":)", str "a:)b" at offset 1 gives that icon's index and
		// len 2. An offset past the end matches nothing.
		if (allSmiles != null) {
			for (int i = 0; i < allSmiles.size(); ++i) {
				SmileIcon icon = allSmiles.get(i);
				for (int j = 0; j < icon.allTexts.size(); ++j) {
					String subStr = icon.allTexts.get(j);
					if (str.startsWith(subStr, offset)) {
						return new EmotionResult(i, subStr.length());
					}
				}
			}
			return new EmotionResult(-1, 0);
		}
		return new EmotionResult(-1, 0);
	}

	/**
	 * The first listed text is treated as canonical, which is "\r\n" for the line-break entry. An
	 * out-of-range index returns null; the assert only fires when assertions are enabled.
	 */
	public String getText(int index) {
		String result = null;
		if (index >= 0 && index < allSmiles.size()) {
			SmileIcon icon = allSmiles.get(index);
			result = icon.allTexts.get(0);
		} else {
			assert (false);
		}
		return result;
	}

	/**
	 * Null for the line-break entry, and 30x30 for every icon.
	 */
	public CGSize getIconSize(int index) {
		CGSize result = null;
		if (index >= 0 && index < allSmiles.size()) {
			SmileIcon icon = allSmiles.get(index);
			result = icon.iconSize;
		} else {
			assert (false);
		}
		return result;
	}

	public String getIconFileName(int index) {
		String result = null;
		if (index >= 0 && index < allSmiles.size()) {
			SmileIcon icon = allSmiles.get(index);
			result = icon.iconFileName;
		} else {
			assert (false);
		}
		return result;
	}

	/**
	 * True only for the last index, which holds the line-break entry when loading completed.
	 */
	public boolean isLineEmotionId(int index) {
		boolean result = false;
		if (index >= 0 && index < allSmiles.size()) {
			if (index == allSmiles.size() - 1)
				result = true;
		} else {
			assert (false);
		}
		return result;
	}

	/**
	 * Decodes the file again on every call, with no caching. Open or decode errors are printed and
	 * give null.
	 */
	public Bitmap getIconImage(int index) {
		Bitmap result = null;
		if (index >= 0 && index < allSmiles.size()) {
			SmileIcon icon = allSmiles.get(index);
			AssetManager am = mContext.getResources().getAssets();

			try {
				InputStream is = am.open("smiles/" + icon.iconFileName);
				try {
					result = BitmapFactory.decodeStream(is);
				} finally {
					is.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			assert (false);
		}
		return result;
	}
}
