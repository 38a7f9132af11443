/*
 * Feeds a sticky-header, letter-indexed contact list used to pick chat members. update() gives
 * each user a one-letter sort key taken from the first character of the name: the pinyin initial
 * for Chinese, the upper-cased letter for Latin, and "#" for anything else. It then sorts the list
 * in place by that key. getSectionIndices and getSectionLetters record where each letter run
 * starts, which backs the header and fast-scroll methods. getView highlights the search text and
 * shows a ticked icon when the user's txid is in either selection map.
 */
package com.message.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.TextUtil;
import com.message.ui.utils.UIUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CreateChatAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{
	
	/**
	 * Text that getView colours inside each name; it does not filter which rows appear.
	 */
	private String search = "";
	private LayoutInflater mInflater;
	private List<UserSimpleInfo> mUserSimpleInfos;

	/**
	 * Keys are typed Object, but getView looks them up with a boxed Long, so only Long keys ever
	 * match.
	 */
	private HashMap<Object, String> mGroupUserTxIdMap;
	private HashMap<Long, String> mAlreadyGroupUserTxIdMap;
	
	/**
	 * mSectionLetters and mSectionIndices are parallel arrays: entry i holds the letter of the
	 * i-th run and the position where that run starts. Both are null after the single-argument
	 * constructor or for an empty list.
	 */
	private Character[] mSectionLetters;
	private int[] mSectionIndices;
	
	public CreateChatAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}
	
	public CreateChatAdapter(Context context, List<UserSimpleInfo> userSimpleInfolist) {
		this(context);
		
		// Sorting must happen before the section arrays are computed, or they would record runs of
		// the unsorted list.
		this.update(userSimpleInfolist);
 
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
	}
	
	/**
	 * Holds the caller's own list and sorts it in place, so the caller sees the new order. A null
	 * or empty list skips keying and sorting. The section arrays are not touched here; restore()
	 * rebuilds them.
	 */
	public void update(List<UserSimpleInfo> userSimpleInfolist) {
		mUserSimpleInfos = userSimpleInfolist;
		
		if(userSimpleInfolist != null && userSimpleInfolist.size() > 0) {
			filledData(userSimpleInfolist);
			Collections.sort(userSimpleInfolist, new PinyinComparator());
		}
	}
	
	public void alreadyCheckMap(HashMap<Long, String> alreadyGroupUserTxIdMap) {
		mAlreadyGroupUserTxIdMap = alreadyGroupUserTxIdMap;
	}
	
	public void updateCheckMap(HashMap<Object, String> groupUserTxIdMap) {
		this.mGroupUserTxIdMap = groupUserTxIdMap;
	}
	
	/**
	 * Example: sort keys A, A, B, # give start positions [0, 2, 3].
	 */
	private int[] getSectionIndices() {
		if(mUserSimpleInfos == null || mUserSimpleInfos.size() < 1) {
			return null;
		}
		
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
		// Needs every item to have a non-empty sort key, which filledData guarantees.
		char lastFirstChar = mUserSimpleInfos.get(0).getSortLetters().charAt(0);
		sectionIndices.add(0);
		for (int i = 1; i < mUserSimpleInfos.size(); i++) {
			if (mUserSimpleInfos.get(i).getSortLetters().charAt(0) != lastFirstChar) {
				lastFirstChar = mUserSimpleInfos.get(i).getSortLetters().charAt(0);
				sectionIndices.add(i);
			}
		}
		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		
		return sections;
	}
 
	/**
	 * Reads mSectionIndices, so it has to run after that field is assigned. For [0, 2, 3] over A,
	 * A, B, # it yields [A, B, #].
	 */
	private Character[] getSectionLetters() {
		if(mSectionIndices != null) {
			Character[] letters = new Character[mSectionIndices.length];
			for (int i = 0; i < mSectionIndices.length; i++) {
				letters[i] = mUserSimpleInfos.get(mSectionIndices[i]).getSortLetters().charAt(0);
			}
			return letters;
		}else {
			return null;
		}
	}

	@Override
	public int getCount() {
		if(mUserSimpleInfos != null && mUserSimpleInfos.size() > 0) {
			return mUserSimpleInfos.size();
		}else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if(mUserSimpleInfos != null && mUserSimpleInfos.size() > 0) {
			return mUserSimpleInfos.get(position);
		}else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activity_create_chat_list_item_layout, parent, false);
			holder.select = (ImageView) convertView.findViewById(R.id.btn_select_friends);
			holder.headIcon = (ImageView) convertView.findViewById(R.id.contacts_userinfo_headIcon);
			holder.name = (TextView) convertView.findViewById(R.id.contacts_userinfo_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		UserSimpleInfo mUserSimpleInfo = mUserSimpleInfos.get(position);
		if (mUserSimpleInfo != null) {
			String name = mUserSimpleInfo.getName();
			String icon = mUserSimpleInfo.getIcon();

			if (!TextUtils.isEmpty(name)) {
				
				if(UIUtils.hasHoneycomb()) {
					// highlight the current search text inside the name
					SpannableString spanString = new SpannableString(mUserSimpleInfo.getName());
					// Only the first occurrence is coloured. indexOf("") returns 0, so the
					// emptiness check below prevents a zero-length span.
					int index = mUserSimpleInfo.getName().indexOf(this.search);
					if (!TextUtils.isEmpty(this.search) && index != -1) {
						ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#0091ff"));
						spanString.setSpan(span, index, index + this.search.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					holder.name.setText(spanString);
				}else {
					holder.name.setText(name);
				}
			}else {
				holder.name.setText("");
			}
			
			// An icon without an http prefix is treated as a path relative to the application's
			// API base.
			if(!TextUtil.StartWithHttp(icon)) {
				icon = BaseApplication.getInstance().getHttpPostAPI() + icon;
			}
			ImageLoader.getInstance().displayImage(icon, holder.headIcon, BaseApplication.getInstance().getDisplayImageOptions());
			
		  
			// A txid of 0 never shows as selected. Membership in either map shows the ticked icon,
			// so existing group members appear ticked as well.
			long userTxId = mUserSimpleInfos.get(position).getTxid();
			if ((mGroupUserTxIdMap != null && userTxId != 0 && mGroupUserTxIdMap.containsKey(userTxId)) ||
				(mAlreadyGroupUserTxIdMap != null && userTxId != 0 && mAlreadyGroupUserTxIdMap.containsKey(userTxId))) {
				holder.select.setImageResource(R.drawable.btn_select_friends_selected);
			}else {
				holder.select.setImageResource(R.drawable.btn_select_friends_normal);
			}
		}
		return convertView;
	}
	
	class ViewHolder{
		ImageView headIcon;
		TextView name;
		ImageView select;
	}
	
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.contacts_friend_list_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.text1);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}
		// The header text is the first character of the row's sort key.
		CharSequence headerChar = mUserSimpleInfos.get(position).getSortLetters().subSequence(0, 1);
		holder.text.setText(headerChar);
		return convertView;
	}
	
	@Override
	public long getHeaderId(int position) {
		// Rows sharing an initial share a header, because the id is that character's code: for
		// example 'A' gives 65.
		return mUserSimpleInfos.get(position).getSortLetters().subSequence(0, 1).charAt(0);
	}
	
	@Override
	public int getPositionForSection(int section) {   
		// Clamps out-of-range sections. With three sections, section 5 maps to mSectionIndices[2],
		// and -1 maps to mSectionIndices[0]. After clear() there are no sections, so the result is
		// 0.
		return mSectionIndices.length == 0 ? 0 : mSectionIndices[section >= mSectionIndices.length ? mSectionIndices.length - 1 : section < 0 ? 0 : section];   
	}   
	
	@Override
	public int getSectionForPosition(int position) {
		// With starts [0, 2, 3] and position 2, the first start greater than 2 is at i=2, so
		// section 1 is returned. Position 3 falls through to the last section, 2.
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
	 * Empties the caller's own list. The empty arrays make the section methods see zero sections
	 * instead of null.
	 */
	public void clear() {
		mUserSimpleInfos.clear();
		mSectionIndices = new int[0];  
		mSectionLetters = new Character[0];   
		notifyDataSetChanged();
	}
	
	/**
	 * Recomputes the section arrays from the current list, for example after clear() or update().
	 */
	public void restore() {
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
		notifyDataSetChanged();
	}
	
	class HeaderViewHolder {
		TextView text;
	}
	
	private void filledData(List<UserSimpleInfo> userSimpleInfolist){
		for (UserSimpleInfo userSimpleInfo : userSimpleInfolist) {
			String pinyin = getFirstChar(userSimpleInfo.getName());
			// A "#" from getFirstChar fails the pattern and is stored as "#" again.
			if (pinyin.matches("[A-Z]")) 
				userSimpleInfo.setSortLetters(pinyin.toUpperCase());
			else
				userSimpleInfo.setSortLetters("#");
		}
	}
	
	// Upper-case initial of the first character (pinyin for Chinese), "#" otherwise
	public String getFirstChar(String s) {
		// Examples: "bob" gives "B", "9x" gives "#", and an empty or null name gives "#".
		if (TextUtils.isEmpty(s))
			return "#";
		char[] name = s.toCharArray();
		// pinyin4j returns null for characters that are not Chinese. For a Chinese character it
		// returns lowercase readings, and the first one is used.
		String[] print = PinyinHelper.toHanyuPinyinStringArray(name[0]);
		String retval = null;
		if(print == null) {
			char ch = name[0];
			
			if(ch >= 'a' && ch <= 'z')
				ch -= 32;
			
			if(ch >= 'A' && ch <= 'Z') {
				retval = String.valueOf(ch);
			}else {
				retval = "#";
			}
		}
		else {
			// Subtracting 32 upper-cases an ASCII letter: 'z' (122) becomes 'Z' (90).
			retval = String.valueOf((char) (print[0].charAt(0) - 32));
		}
		if (retval == null)
			retval = "?";
		return retval;
	}
	
	/**
	 * "@" sorts before every other key and "#" after every other key; the rest sort
	 * alphabetically. Equal keys compare as 0, and Collections.sort is stable, so users with the
	 * same initial keep their input order.
	 */
	private class PinyinComparator implements Comparator<UserSimpleInfo> {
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
	 * Only stores the text; rows pick it up the next time getView runs.
	 */
	public void search(String search) {
		this.search = search;
	}
	
}
