/*
 * Reads a card message whose content is XML and turns it into a list of CardCellItem entries plus
 * a layout kind. parseKMessage fills the base fields and then runs dealXmlData, which pull-parses
 * the content, notes whether an html or app element was seen, and hands each Item or appitem
 * element to parseItem. parseItem reads known child elements through parseContent until the item's
 * end tag. A parse error stops the work before mStacks is assigned, leaving it as it was.
 */
package com.message.data;

import cn.zenlatra.kmsg.service.KMessage;

import com.message.ui.CardCellItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class HtmlMessage extends XMLContentMessage {

	public static final int CELL_TYPE_LIST = 0;
	public static final int CELL_TYPE_HTML = 1;
	public static final int CELL_TYPE_APP = 2;
	public int mType = CELL_TYPE_LIST;
	public Date mTime;
	public ArrayList<CardCellItem> mStacks;

	@Override
	public void parseKMessage(KMessage m) {
		super.parseKMessage(m);
		dealXmlData();
	}

	/**
	 * Concatenates the text of every event until the END_TAG at the depth where it started, so for
	 * <Title>Hi</Title> it returns "Hi". Called right after a START_TAG; an event with no text,
	 * such as a nested start tag, throws.
	 */
	private static String parseContent(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		String returnContent = "";
		int start_deep = parser.getDepth();

		while (true) { // 防止空xml,递归parse中没有start和end事件
			int eventType = parser.next();
			if (eventType == XmlPullParser.END_TAG) {
				if (parser.getDepth() == start_deep) {
					break;
				}
			}
			String name = parser.getText();
			if (name == null)
				throw new XmlPullParserException("PullParser error " + name);
			returnContent += name;
		}
		return returnContent;
	}

	/**
	 * Loops until the END_TAG of Item or appitem, filling fields by child name; Name and Title
	 * both set mTitle, so the later one wins. Unknown children are stepped over event by event.
	 */
	private void parseItem(XmlPullParser parser, CardCellItem nowItem)
			throws XmlPullParserException, IOException {
		boolean end = false;
		while (!end) {
			int tag = parser.next();
			String eleName = parser.getName();
			if (tag == XmlPullParser.START_TAG) {
				if (eleName.equals("Title")) {
					String Title = parseContent(parser);
					nowItem.mTitle = Title;
				} else if (eleName.equals("Image")) {
					String Image = parseContent(parser);
					nowItem.setImageUrl(Image);
				} else if (eleName.equals("Des")) {
					String des = parseContent(parser);
					nowItem.mDes = des;
				} else if (eleName.equals("URL")) {
					String alist = parseContent(parser);
					nowItem.mUrl = alist;
				} else if (eleName.equals("Name")) {
					String Title = parseContent(parser);
					nowItem.mTitle = Title;
				} else if (eleName.equals("Version")) {
					String Version	 = parseContent(parser);
					nowItem.mVersion	 = Version	;
				}
			} else if (tag == XmlPullParser.END_TAG) {
				if (eleName.equals("Item") || eleName.equals("appitem")) {
					end = true;
				}
			}
		}
	}

	/**
	 * Returns true only when parsing reaches the end of the document; an html card with exactly
	 * one item stays HTML, more than one becomes LIST, and zero returns false. mTime is copied
	 * from time before parsing starts.
	 */
	public boolean dealXmlData() {

		boolean returnValue = false;
		byte[] data = content.getBytes();
		if (data == null || data.length == 0) {
			return returnValue;
		}
		mTime = time;

		ArrayList<CardCellItem> stacks = new ArrayList<CardCellItem>();
		try {
			ByteArrayInputStream bIn = new ByteArrayInputStream(data);
			InputStreamReader inReader = new InputStreamReader(bIn);

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(inReader);

			int tag = xpp.getEventType();
			CardCellItem nowItem;

			while (tag != XmlPullParser.END_DOCUMENT) {
				if (tag == XmlPullParser.START_DOCUMENT) {
				} else if (tag == XmlPullParser.START_TAG) {
					if (xpp.getName().equals("html")) {
						mType = CELL_TYPE_HTML;
					} else if (xpp.getName().equals("app")) {
						mType = CELL_TYPE_APP;
					}
					// Checked separately from the html/app test, so each start tag's name is
					// matched against both groups.
					if (xpp.getName().equals("Item")) {
						nowItem = new CardCellItem();
						try {
							parseItem(xpp, nowItem);
							stacks.add(nowItem);
							String mUrl=nowItem.mUrl;
							
						} catch (Exception exception) {
							return returnValue;
						}
					} else if (xpp.getName().equals("appitem")) {
						nowItem = new CardCellItem();
						try {
							parseItem(xpp, nowItem);
							stacks.add(nowItem);
						} catch (Exception exception) {
							return returnValue;
						}
					}
				} else if (tag == XmlPullParser.END_TAG) {
				}
				// A failure while advancing returns false before mStacks is set, keeping any
				// earlier list.
				try {
					tag = xpp.next();
				} catch (Exception exception) {
					return returnValue;
				}
			}
			mStacks = stacks;
		} catch (Exception e1) {
			return returnValue;
		}
		if (mStacks == null) {
			returnValue = false;
			return returnValue;
		}
		if (CELL_TYPE_HTML == mType) {
			if (mStacks.size() > 1) {
				mType = CELL_TYPE_LIST;
			} else if (mStacks.size() == 1) {
				mType = CELL_TYPE_HTML;
			} else {
				return false;
			}
		}

		returnValue = true;
		return returnValue;
	}

}
