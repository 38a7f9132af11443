/*
 * Feeds a sticky-header, letter-indexed contact picker list in which optional group rows come
 * first and user rows follow, sorted by the first letter of each name. update gives every user a
 * sort letter (A–Z or "#") and sorts the list in place. getSectionIndices and getSectionLetters
 * turn that order into section starts and labels; the list constructor and restore compute them,
 * and getPositionForSection, getSectionForPosition and getSections read them. The position-based
 * methods treat a position below the group count as a group index and otherwise subtract that
 * count to get a user index. getView marks a user selected when its txid is in either injected
 * map, and highlights the first match of the current search text in blue.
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
import com.message.ui.models.GroupItem;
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

public class CreateChatBaseAdapter extends BaseAdapter implements
		StickyListHeadersAdapter, SectionIndexer {

	/**
	 * Held by reference, not copied: update sorts it in place and clear empties it, so the
	 * caller's list changes too.
	 */
	private List<UserSimpleInfo> mUserSimpleInfos;
	private List<GroupItem> mGroupItemlist;
	/**
	 * Looked up with a boxed Long txid, so a key stored as another boxed type, such as Integer,
	 * never matches.
	 */
	private HashMap<Object, String> mGroupUserTxIdMap;
	/**
	 * Consulted the same way as mGroupUserTxIdMap; a txid found in either map shows the row as
	 * selected.
	 */
	private HashMap<Long, String> mAlreadyGroupUserTxIdMap;
	/**
	 * Text to highlight in names; an empty string means no highlight.
	 */
	private String search = "";

	/**
	 * Starts are indices into the user list, not adapter positions; when groups are present the
	 * first entry is the group section at 0.
	 */
	private int[] mSectionIndices;
	private String[] mSectionLetters;
	private LayoutInflater mInflater;

	public CreateChatBaseAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public CreateChatBaseAdapter(Context context,
			List<UserSimpleInfo> userSimpleInfoList) {
		this(context);
		this.update(userSimpleInfoList);
		// mGroupItemlist is still null here, so these sections never include the group section;
		// call updateGroupItemList and then restore to add it.
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
	}

	/**
	 * Does not recompute sections or notify the list; call restore afterwards. A null or empty
	 * list is stored without sorting.
	 */
	public void update(List<UserSimpleInfo> userSimpleInfoList) {
		this.mUserSimpleInfos = userSimpleInfoList;

		if (userSimpleInfoList != null && userSimpleInfoList.size() > 0) {
			filledData(userSimpleInfoList);

			// Must come after filledData, because the comparator reads the sort letters it sets.
			Collections.sort(userSimpleInfoList, new PinyinComparator());
		}
	}

	public void updateGroupItemList(List<GroupItem> GroupItemlist) {
		this.mGroupItemlist = GroupItemlist;
	}

	public void alreadyCheckMap(
			HashMap<Long, String> alreadyGroupUserTxIdMap) {
		this.mAlreadyGroupUserTxIdMap = alreadyGroupUserTxIdMap;
	}

	public void updateCheckMap(HashMap<Object, String> GroupUserTxIdMap) {
		this.mGroupUserTxIdMap = GroupUserTxIdMap;
	}

	/**
	 * 获得各分组的起始位置
	 */
	private int[] getSectionIndices() {
		ArrayList<Integer> sectionIndices = new ArrayList<Integer>();

		// Group rows always form the first section, labelled in getSectionLetters.
		if (mGroupItemlist != null && mGroupItemlist.size() > 0) {
			// 活动联系人
			sectionIndices.add(0);
		}

		if (mUserSimpleInfos != null && mUserSimpleInfos.size() > 0) {
			char lastFirstChar = mUserSimpleInfos.get(0).getSortLetters()
					.charAt(0);
			// The first user row always opens a section, so with groups present the array starts
			// 0, 0.
			sectionIndices.add(0);

			for (int i = 1; mUserSimpleInfos != null && i < mUserSimpleInfos.size(); i++) {
				// Relies on the sorted order keeping equal letters together; e.g. users with
				// letters A, A, B, D give starts 0, 2, 3.
				if (mUserSimpleInfos.get(i).getSortLetters().charAt(0) != lastFirstChar) {
					lastFirstChar = mUserSimpleInfos.get(i).getSortLetters()
							.charAt(0);
					sectionIndices.add(i);
				}
			}
		}

		int[] sections = new int[sectionIndices.size()];
		for (int i = 0; i < sectionIndices.size(); i++) {
			sections[i] = sectionIndices.get(i);
		}
		return sections;
	}

	private String[] getSectionLetters() {
		String[] letters = null;
		if (mSectionIndices != null) {
			letters = new String[mSectionIndices.length];
			int start = 0;

			if (mGroupItemlist != null && mGroupItemlist.size() > 0) {
				letters[0] = "活动联系人";
				start = 1;
			}

			// i counts user sections only, and adding start skips the group label; e.g. with
			// groups, starts {0, 0, 2} and users A, A, B give labels {"活动联系人", "A", "B"}.
			for (int i = 0; mUserSimpleInfos != null
					&& i < mSectionIndices.length - start; i++) {
				letters[i + start] = String.valueOf(mUserSimpleInfos.get(
						mSectionIndices[i + start]).getSortLetters().charAt(0));
			}
		}
		return letters;
	}

	@Override
	public int getCount() {
		// Group rows count even when there are no users; an empty user list adds nothing.
		int mCount = 0;
		if (mGroupItemlist != null) {
			mCount = mGroupItemlist.size();
		}
		if (mUserSimpleInfos != null && mUserSimpleInfos.size() > 0) {
			mCount += mUserSimpleInfos.size();
		}
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
		// Positions below the group count are group rows; the rest are users after subtracting
		// that count, e.g. 3 groups make position 5 user 2.
		if (mGroupItemlist != null && position < mGroupItemlist.size()) {
			item = mGroupItemlist.get(position);
		} else {
			if (mGroupItemlist != null) {
				if (mUserSimpleInfos != null && mUserSimpleInfos.size() > 0) {
					item = mUserSimpleInfos.get(position
							- mGroupItemlist.size());
				}
			} else {
				if (mUserSimpleInfos != null && mUserSimpleInfos.size() > 0) {
					item = mUserSimpleInfos.get(position);
				}
			}
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// Recycled rows carry their ViewHolder in the tag, so the findViewById lookups happen once
		// per inflated row.
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.activity_create_chat_list_item_layout, parent,
					false);
			viewHolder.select = (ImageView) convertView
					.findViewById(R.id.btn_select_friends);
			viewHolder.headIcon = (ImageView) convertView
					.findViewById(R.id.contacts_userinfo_headIcon);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.contacts_userinfo_name);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (mGroupItemlist != null && position < mGroupItemlist.size()) {
			GroupItem mGroupItem = mGroupItemlist.get(position);
			String mGroupName = mGroupItem.getGroupName();

			if (!TextUtils.isEmpty(mGroupName)) {
				// Span highlighting is only used on Honeycomb or later; older versions get plain
				// text.
				if (UIUtils.hasHoneycomb()) {
					SpannableString spanString = new SpannableString(mGroupName);
					// The isEmpty check below is needed because indexOf of an empty string returns
					// 0; only the first match is coloured, e.g. search "li" in "Alice" colours
					// characters 1 and 2.
					int i = mGroupName.indexOf(search);
					if (!TextUtils.isEmpty(search) && i != -1) {
						ForegroundColorSpan span = new ForegroundColorSpan(
								Color.parseColor("#0091ff"));
						spanString.setSpan(span, i, i + search.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					viewHolder.name.setText(spanString);
				} else {
					viewHolder.name.setText(mGroupName);
				}
			} else {
				viewHolder.name.setText("");
			}

			// Group rows cannot be selected, so the marker is hidden; loadUserSimpleInfo makes it
			// visible again for user rows.
			viewHolder.select.setVisibility(View.GONE);
			// Passes the work-group drawable for all three display-option drawables.
			ImageLoader
					.getInstance()
					.displayImage(
							mGroupItem.getImg(),
							viewHolder.headIcon,
							BaseApplication
									.getInstance()
									.getDisplayImageOptions(
											R.drawable.ic_working_group,
											R.drawable.ic_working_group,
											R.drawable.ic_working_group));
		} else {
			if (mGroupItemlist != null) {
				loadUserSimpleInfo(position - mGroupItemlist.size(), viewHolder);
			} else {
				loadUserSimpleInfo(position, viewHolder);
			}
		}
		return convertView;
	}

	private void loadUserSimpleInfo(int position, ViewHolder viewHolder) {
		// Reset is needed because the recycled view may last have shown a group row with the
		// marker hidden.
		viewHolder.select.setVisibility(View.VISIBLE);

		// position is already a user-list index; getView subtracted the group count.
		UserSimpleInfo mUserSimpleInfo = mUserSimpleInfos.get(position);
		if (mUserSimpleInfo != null) {

			String name = "";
			if (TextUtils.isEmpty(mUserSimpleInfo.getName())) {
				name = "";
			} else {
				name = mUserSimpleInfo.getName();
			}
			String iconString = "";
			if (TextUtils.isEmpty(mUserSimpleInfo.getIcon())) {
				iconString = "";
			} else {
				iconString = mUserSimpleInfo.getIcon();
			}
			if (!TextUtils.isEmpty(name)) {
				if (UIUtils.hasHoneycomb()) {
					SpannableString spanString = new SpannableString(name);
					int i = name.indexOf(search);
					if (!TextUtils.isEmpty(search) && i != -1) {
						ForegroundColorSpan span = new ForegroundColorSpan(
								Color.parseColor("#0091ff"));
						spanString.setSpan(span, i, i + search.length(),
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					viewHolder.name.setText(spanString);
				} else {
					viewHolder.name.setText(name);
				}
			} else {
				viewHolder.name.setText("");
			}
			// Relative icon paths get the HTTP API base prepended; an empty icon becomes the base
			// alone.
			if (!TextUtil.StartWithHttp(iconString)) {
				iconString = BaseApplication.getInstance().getHttpPostAPI()
						+ iconString;
			}
			ImageLoader
					.getInstance()
					.displayImage(
							iconString,
							viewHolder.headIcon,
							BaseApplication.getInstance()
									.getDisplayImageOptions());
		}

		// A txid of 0 is never shown as selected, even if 0 is a key in a map.
		long userTxId = mUserSimpleInfos.get(position).getTxid();
		if ((mGroupUserTxIdMap != null && userTxId != 0 && mGroupUserTxIdMap
				.containsKey(userTxId))
				|| (mAlreadyGroupUserTxIdMap != null && userTxId != 0 && mAlreadyGroupUserTxIdMap
						.containsKey(userTxId))) {
			viewHolder.select
					.setImageResource(R.drawable.btn_select_friends_selected);
		} else {
			viewHolder.select
					.setImageResource(R.drawable.btn_select_friends_normal);
		}
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder headerViewHolder;
		if (null == convertView) {
			headerViewHolder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.contacts_friend_list_header,
					parent, false);
			headerViewHolder.text = (TextView) convertView
					.findViewById(R.id.text1);
			convertView.setTag(headerViewHolder);
		} else {
			headerViewHolder = (HeaderViewHolder) convertView.getTag();
		}
		// Same split as getView: group rows share one fixed header, user rows show their first
		// sort letter.
		if (mGroupItemlist != null && position < mGroupItemlist.size()) {
			headerViewHolder.text.setText("活动联系人");
		} else {
			if (mGroupItemlist != null) {
				position -= mGroupItemlist.size();
				CharSequence headerChar = mUserSimpleInfos.get(position)
						.getSortLetters().subSequence(0, 1);
				headerViewHolder.text.setText(headerChar);
			} else {
				CharSequence headerChar = mUserSimpleInfos.get(position)
						.getSortLetters().subSequence(0, 1);
				headerViewHolder.text.setText(headerChar);
			}
		}

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		long headerId;
		if (mGroupItemlist != null && position < mGroupItemlist.size()) {
			// All group rows share the char code of the first header character as their id, so
			// they form one sticky block; user rows use their letter's char code, e.g. 'B' gives
			// 66.
			headerId = "活动联系人".subSequence(0, 1).charAt(0);
		} else {
			if (mGroupItemlist != null) {
				position -= mGroupItemlist.size();
				// Out-of-range positions or missing sort letters fall back to the user index as
				// the id.
				if (mUserSimpleInfos == null || position >= mUserSimpleInfos.size() 
						|| mUserSimpleInfos.get(position).getSortLetters() == null 
						|| mUserSimpleInfos.get(position).getSortLetters().subSequence(0, 1) == null) {
					return position;
				}
				headerId = mUserSimpleInfos.get(position).getSortLetters()
						.subSequence(0, 1).charAt(0);
			} else {
				if (mUserSimpleInfos == null || position >= mUserSimpleInfos.size() 
						|| mUserSimpleInfos.get(position).getSortLetters() == null 
						|| mUserSimpleInfos.get(position).getSortLetters().subSequence(0, 1) == null) {
					return position;
				}
				headerId = mUserSimpleInfos.get(position).getSortLetters()
						.subSequence(0, 1).charAt(0);
			}
		}
		return headerId;
	}

	/**
	 * Clamps the section into range, then for user sections adds the group count to turn a
	 * user-list index into an adapter position. Returns 0 when there are no sections.
	 */
	@Override
	public int getPositionForSection(int section) {
		if (mSectionIndices.length == 0) {
			return 0;
		}

		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		int position = 0;
		// Section 0 is the first entry with or without groups, so it is returned unshifted; e.g. 2
		// groups and starts {0, 0, 3}: section 2 gives 3 + 2 = 5.
		if (mGroupItemlist != null && section > 0) {
		  position = mSectionIndices[section] + mGroupItemlist.size();
		} else {
		  position = mSectionIndices[section];
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (mGroupItemlist != null) {
			// Every group row maps to section 0.
			if (position < mGroupItemlist.size()) {
				return 0;
			}
			position -= mGroupItemlist.size();
		}
		// Returns the section before the first start beyond position; e.g. starts {0, 3, 7} and
		// position 5 stop at i = 2 and return 1, and positions past the last start fall through to
		// the last section.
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

	public void clear() {
		// Empties the caller's own list, since update stores the reference; restore later rebuilds
		// sections from whatever the list then holds.
		mUserSimpleInfos.clear();
		mSectionIndices = new int[0];
		mSectionLetters = new String[0];
		notifyDataSetChanged();
	}

	/**
	 * Call after update or updateGroupItemList so section starts, labels and rows agree.
	 */
	public void restore() {
		mSectionIndices = getSectionIndices();
		mSectionLetters = getSectionLetters();
		notifyDataSetChanged();
	}

	private class PinyinComparator implements Comparator<UserSimpleInfo> {
		public int compare(UserSimpleInfo o1, UserSimpleInfo o2) {

			// Orders "@" before and "#" after any other letter, with plain string order otherwise;
			// filledData only yields A–Z or "#", so "#" names sort last.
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

	private void filledData(List<UserSimpleInfo> userSimpleInfolist) {
		for (UserSimpleInfo userSimpleInfo : userSimpleInfolist) {
			String pinyin = getFirstChar(userSimpleInfo.getName());
			// Mutates each item; any first character outside A–Z, including the "#" from
			// getFirstChar, is stored as "#".
			if (pinyin.matches("[A-Z]")) {
				userSimpleInfo.setSortLetters(pinyin.toUpperCase());
			} else {
				userSimpleInfo.setSortLetters("#");
			}
		}
	}

	/**
	 * 获取首字母
	 * 
	 * @param value
	 * @return 大写首字母，无法识别时为"#"
	 */
	public String getFirstChar(String value) {
		if (TextUtils.isEmpty(value))
			return "#";
		StringBuilder first_char = new StringBuilder();
		char firstChar = value.charAt(0);
		// Returns null for characters with no Chinese reading, which sends Latin letters and
		// symbols to the else branch.
		String[] first_pinyin = PinyinHelper
				.toHanyuPinyinStringArray(firstChar);

		// 汉字
		if (first_pinyin != null) {
			// Readings are lowercase, so subtracting 32 gives the ASCII uppercase letter, e.g. 'z'
			// (122) becomes 'Z' (90); only the first reading of a character with several is used.
			first_char.append((char) (first_pinyin[0].charAt(0) - 32));
		} else {
			// 字母
			if (firstChar >= 'a' && firstChar <= 'z') {
				firstChar -= 32;
			}

			if (firstChar >= 'A' && firstChar <= 'Z') {
				first_char.append(firstChar);
			} else {
				// Digits, symbols and other scripts all map to "#".
				first_char.append("#");
			}
		}
		if (first_char == null) {
			first_char.append("?");
		}
		return first_char.toString();
	}

	/**
	 * 设置需要高亮显示的搜索关键词
	 * 
	 * @param search
	 */
	public void search(String search) {
		// Only stored; the list must be refreshed for the new highlight to appear.
		this.search = search;
	}

	/**
	 * Holds the row's selection marker, avatar and name views, created once per inflated row.
	 */
	class ViewHolder {
		ImageView select;
		ImageView headIcon;
		TextView name;
	}

	class HeaderViewHolder {
		TextView text;
	}

}
