/*
 * Backs a contact list with sticky letter headers and a letter index. Each contact gets a sort
 * key, which is the uppercase pinyin of the name or "#", and the list is sorted by that key. The
 * first character of each key drives both the sticky headers and the section index. update()
 * computes the keys and sorts the caller's list in place. The section arrays are built from that
 * sorted list by the two-argument constructor and by restore(), indices first and letters second.
 * getView draws the name and avatar, and colors the first match of the term set by search().
 */
package com.message.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.TextUtil;
import com.message.ui.utils.UIUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactsBaseAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {

	/**
	 * Start position of each section in the sorted list, with one entry per distinct first sort
	 * character; e.g. sorted keys AMY, ANN, BOB, #X give [0, 2, 3].
	 */
	private int[] mSectionIndices;
	/**
	 * First sort character of each section, parallel to mSectionIndices; the keys above give [A,
	 * B, #].
	 */
	private Character[] mSectionLetters;

	private LayoutInflater mInflater;
	private final Context mContext;
	private List<UserSimpleInfo> mUserSimpleInfos;
	/**
	 * Term to highlight in names; an empty string means no highlight.
	 */
	private String search = "";

	public ContactsBaseAdapter(Context context) {
		this.mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	public ContactsBaseAdapter(Context context, List<UserSimpleInfo> list) {
		this(context);

		update(list);

		// Indices must be built before letters, because getSectionLetters reads mSectionIndices.
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
	}

	/**
	 * Keeps a reference to the given list rather than copying it, then sets each item's sort key
	 * and sorts that same list in place. The section arrays are not rebuilt here; restore() does
	 * that.
	 */
	public void update(List<UserSimpleInfo> list) {

		mUserSimpleInfos = list;

		if (list != null && list.size() > 0) {
			filledData(list);
			Collections.sort(list, new PinyinComparator());
		}

	}

	/**
	 * Walks the sorted list once and records each position where the first sort character changes;
	 * returns null for a null or empty list.
	 */
	private int[] getSectionIndices() {
		if (mUserSimpleInfos == null || mUserSimpleInfos.size() < 1) {
			return null;
		}
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		char lastFirstChar = mUserSimpleInfos.get(0).getSortLetters()
				.charAt(0);
		sectionIndices.add(0);
		for (int i = 1; i < mUserSimpleInfos.size(); i++) {
			if (mUserSimpleInfos.get(i).getSortLetters().charAt(0) != lastFirstChar) {
				lastFirstChar = mUserSimpleInfos.get(i).getSortLetters()
						.charAt(0);
				sectionIndices.add(i);
			}
		}
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		return sections;
	}

	private Character[] getSectionLetters() {
		if (mSectionIndices == null) {
			return null;
		}
		Character[] letters = new Character[mSectionIndices.length];
		for (int i = 0; i < mSectionIndices.length; i++) {
			letters[i] = mUserSimpleInfos.get(mSectionIndices[i])
					.getSortLetters().charAt(0);
		}
		return letters;
	}

	@Override
	public int getCount() {
		return mUserSimpleInfos != null && mUserSimpleInfos.size() > 0 ? mUserSimpleInfos
				.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mUserSimpleInfos != null && mUserSimpleInfos.size() > 0 ? mUserSimpleInfos
				.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		LogUtils.e("position : " + position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.fragment_conacts_list_item_layout, parent,
					false);
			holder.headIcon = (ImageView) convertView
					.findViewById(R.id.contacts_userinfo_headIcon);
			holder.name = (TextView) convertView
					.findViewById(R.id.contacts_userinfo_name);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		UserSimpleInfo mUserSimpleInfo = mUserSimpleInfos.get(position);

		if (mUserSimpleInfo != null) {
			String name = TextUtils.isEmpty(mUserSimpleInfo.getName()) ? ""
					: mUserSimpleInfo.getName();
			String icon = TextUtils.isEmpty(mUserSimpleInfo.getIcon()) ? ""
					: mUserSimpleInfo.getIcon();
			if (!TextUtils.isEmpty(name)) {
				// Spans are only applied from Honeycomb on; earlier versions get plain text.
				if (UIUtils.hasHoneycomb()) {
					SpannableString spanString = new SpannableString(name);
					// Only the first occurrence is colored: the name "Alice" with search "li"
					// gives start 1 and a span over characters 1 to 3.
					int start = name.indexOf(search);
					if(!TextUtils.isEmpty(search) && start != -1){
						ForegroundColorSpan span = new ForegroundColorSpan(
								Color.parseColor("#0091ff"));
						spanString.setSpan(span, start,
								start + search.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					holder.name.setText(spanString);
				} else {
					holder.name.setText(name);
				}

			} else {
				holder.name.setText("");
			}

			String imgURL = icon;
			// Icons that do not start with http are treated as relative and prefixed with the
			// application's API base, so an empty icon yields the base alone.
			if (!TextUtil.StartWithHttp(imgURL)) {
				imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
			}
			ImageLoader.getInstance().displayImage(
					imgURL,
					holder.headIcon,
					BaseApplication.getInstance().getDisplayImageOptions());
		}
		return convertView;
	}

	class HeaderViewHolder {
		TextView text;
	}

	static class ViewHolder {
		ImageView headIcon;
		TextView name;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(
					R.layout.contacts_friend_list_header, parent, false);
			
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// The header text is the first character of the item's sort key, matching the id from
		// getHeaderId.
		CharSequence headerChar = mUserSimpleInfos.get(position)
				.getSortLetters().subSequence(0, 1);
		holder.text.setText(headerChar);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Items with the same first sort character return the same id, so they share one sticky
		// header; e.g. key "BOB" gives 'B', which is 66. Out-of-range positions or null keys fall
		// back to the position itself.
		return mUserSimpleInfos != null
				&& position < mUserSimpleInfos.size()
				&& mUserSimpleInfos.get(position).getSortLetters() != null
				&& mUserSimpleInfos.get(position).getSortLetters()
						.subSequence(0, 1) != null ? mUserSimpleInfos
				.get(position).getSortLetters().subSequence(0, 1).charAt(0)
				: position;
	}

	@Override
	public int getPositionForSection(int section) {

		// Out-of-range sections are clamped to the first or last section instead of throwing.
		if (mSectionIndices.length == 0) {
			return 0;
		}

		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mSectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the section just before the first start index greater than position. With
		// indices [0, 3, 7], position 5 stops at i = 2 and returns 1, and position 9 falls through
		// to the last section, 2.
		for (int i = 0; i < mSectionIndices.length; i++) {
			if (position < mSectionIndices[i]) {
				return i - 1;
			}
		}
		return mSectionIndices.length - 1;
	}

	@Override
	public Object[] getSections() {
		return mSectionLetters;
	}

	/**
	 * Empties the shared list itself and resets the sections to empty arrays, so
	 * getPositionForSection returns 0 afterwards.
	 */
	public void clear() {
		mUserSimpleInfos.clear();
		mSectionIndices = new int[0];
		mSectionLetters = new Character[0];
		notifyDataSetChanged();
	}

	/**
	 * Rebuilds both section arrays from the current list, in the required order, and redraws; call
	 * it after update() or clear() has changed the list.
	 */
	public void restore() {
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
		notifyDataSetChanged();
	}

	/**
	 * A key is the uppercase pinyin of the name when it starts with A–Z, otherwise "#"; e.g. "bob"
	 * becomes "BOB", while "9lives" or an empty name becomes "#".
	 */
	private void filledData(List<UserSimpleInfo> mUserSimpleInfos) {
		if(mUserSimpleInfos != null){
			for (UserSimpleInfo mUserSimpleInfo : mUserSimpleInfos) {
				String pinyin = getPinYin(TextUtils.isEmpty(mUserSimpleInfo.getName()) ? ""
						: mUserSimpleInfo.getName());

				if (TextUtils.isEmpty(pinyin)) {
					mUserSimpleInfo.setSortLetters("#");
				} else if (pinyin.subSequence(0, 1).toString()
						.matches("[A-Z]")) {
					mUserSimpleInfo.setSortLetters(pinyin.toUpperCase());
				} else {
					mUserSimpleInfo.setSortLetters("#");
				}
			}
		}
	}

	/**
	 * Converts characters in the U+4E00–U+9FA5 range to their first lowercase pinyin reading
	 * without tones, with ü written as v. Every other character is copied unchanged, then the
	 * whole string is uppercased. Any exception yields an empty string.
	 */
	public static String getPinYin(String src) {
		char[] chars = src.toCharArray();
		String[] pinyinArray = new String[chars.length];
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
		String result = "";
		int length = chars.length;
		try {
			for (int i = 0; i < length; i++) {
				if (java.lang.Character.toString(chars[i]).matches(
						"[\\u4E00-\\u9FA5]+")) {
					pinyinArray = PinyinHelper.toHanyuPinyinStringArray(chars[i], format);
					if (pinyinArray == null || pinyinArray.equals("")) {
						result = "";
					} else {
						result += pinyinArray[0];
					}
				} else {
					result += java.lang.Character.toString(chars[i]);
				}
			}
			return result.toUpperCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	private class PinyinComparator implements Comparator<UserSimpleInfo> {

		/**
		 * Equal keys compare as 0. "@" sorts before everything and "#" after everything; other
		 * keys use plain string order, so "#" entries end up last in the list.
		 */
		@Override
		public int compare(UserSimpleInfo o1, UserSimpleInfo o2) {
			if (o1.getSortLetters().equals(o2.getSortLetters())) {
				return 0;
			} else if (o1.getSortLetters().equals("@")
					|| o2.getSortLetters().equals("#")) {
				return -1;
			} else if (o1.getSortLetters().equals("#")
					|| o2.getSortLetters().equals("@")) {
				return 1;
			} else {
				return o1.getSortLetters().compareTo(o2.getSortLetters());
			}
		}

	}

	/**
	 * Only stores the term, which takes effect the next time rows are drawn; this method does not
	 * refresh the list.
	 */
	public void search(String search) {
		this.search = search;
	}

}
