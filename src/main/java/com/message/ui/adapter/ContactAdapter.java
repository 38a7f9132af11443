/*
 * Feeds a sticky-header contact list that shows, in order, the group items, then two fixed rows
 * labelled 新的朋友 and 我的群聊 (only while the search string is empty), then the users sorted by the
 * pinyin of their names. update fills each user's sort letters through getPinYin and sorts the
 * list. restore then derives the section start indices and labels used by SectionIndexer, so it
 * has to run after update, updateGroupItemList or search before the index methods are used.
 * getView, getHeaderView, getHeaderId and getItem all map a list position onto the same three
 * ranges by subtracting the group count and, with an empty search, two more.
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
import com.lidroid.xutils.util.LogUtils;
import com.message.ui.models.GroupItem;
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

/**
 * Row positions run as group rows 0..g-1, then the fixed rows g and g+1 when the search is empty,
 * then the user rows. With g=3 and an empty search, the first user sits at position 5.
 */
public class ContactAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer{

	private final Context mContext;
    private LayoutInflater mInflater;
    /**
     * The caller's list itself is kept, so update sorts it in place and clear empties it for the
     * caller as well.
     */
    private List<UserSimpleInfo> mUserSimpleInfos;
    private List<GroupItem> mGroupItemlist;
    /**
     * Holds user-list indices, not list positions: the leading entries for the group section and
     * the fixed-row section are 0, and getPositionForSection adds the group count and fixed-row
     * offset. It stays null until restore or clear runs.
     */
    private int[] mSectionIndices;
    /**
     * Parallel to mSectionIndices: entry i labels the section that starts at mSectionIndices[i].
     */
    private String[] mSectionLetters;
    /**
     * An empty string means no query: only in that state do the two fixed rows and the 我的好友
     * section appear, and highlighting is skipped.
     */
    private String search="";
    public ContactAdapter(Context context){
    	mContext = context;
    	mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Sort letters are written into each item before sorting because the comparator and the
     * section code read them; the section arrays are not rebuilt here.
     */
    public void update(List<UserSimpleInfo> mUserSimpleInfos) {
    	this.mUserSimpleInfos = mUserSimpleInfos;
    	if(mUserSimpleInfos!=null&&mUserSimpleInfos.size()>0){
        	filledData(mUserSimpleInfos);
        	// 根据a-z进行排序源数据
        	Collections.sort(mUserSimpleInfos, new PinyinComparator());
    	}
    }
    
    public void updateGroupItemList(List<GroupItem> mGroupItemlist){
    	this.mGroupItemlist = mGroupItemlist;
    }
    
    /**
     * Example: with groups present, an empty search and users whose sort letters are ADA, ANN,
     * BOB, the result is [0,0,0,2]. A new section starts wherever the first sort letter changes,
     * which relies on update having sorted the list so that equal letters are contiguous.
     */
    private int[] getSectionIndices() {
        ArrayList<Integer> sectionIndices = new ArrayList<Integer>();
        if(mGroupItemlist!=null&&mGroupItemlist.size()>0){
        	sectionIndices.add(0);
        }
        if(TextUtils.isEmpty(search)){
        	sectionIndices.add(0);
        }
        if(mUserSimpleInfos!=null&&mUserSimpleInfos.size()>0){
        	// getSortLetters is filled only by update, so the users must have passed through it
        	// first.
        	char lastFirstChar = mUserSimpleInfos.get(0).getSortLetters().charAt(0);
            sectionIndices.add(0);
            for (int i = 1; mUserSimpleInfos!=null&&i < mUserSimpleInfos.size(); i++) {
                if (mUserSimpleInfos.get(i).getSortLetters().charAt(0) != lastFirstChar) {
                    lastFirstChar = mUserSimpleInfos.get(i).getSortLetters().charAt(0);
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

    /**
     * Fills labels in the same order as getSectionIndices: 活动联系人 for the group section, 我的好友 for
     * the fixed-row section, then the first sort letter of the user at each remaining start index.
     * Continuing the example gives [活动联系人, 我的好友, A, B].
     */
    private String[] getSectionLetters() {
        String[] letters;
        
        if(mSectionIndices!=null){
        	letters = new String[mSectionIndices.length];
        	int index = 0;
        	if(mGroupItemlist!=null&&mGroupItemlist.size()>0){
        		letters[index] = "活动联系人";
        		index++;
        	}
        	if(TextUtils.isEmpty(search)){
				letters[index] = "我的好友";
				index++;
			}
        	// index counts the leading non-user sections, so the loop covers only the user
        	// sections that follow them.
        	for (int i = 0; mUserSimpleInfos!=null&&i < mSectionIndices.length - index; i++) {
                letters[i+index] = String.valueOf(mUserSimpleInfos.get(mSectionIndices[i+index]).getSortLetters().charAt(0));
            }
        }else{
        	letters = null;
        }
        return letters;
    }

	@Override
	public int getCount() {
		int count = 0;
		if(TextUtils.isEmpty(search)){
			count += 2;
		}
		if(mGroupItemlist!=null){
			count += mGroupItemlist.size();
		}
		if(mUserSimpleInfos!=null&&mUserSimpleInfos.size()>0){
			count += mUserSimpleInfos.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		if(mGroupItemlist!=null&&position<mGroupItemlist.size()){
			return mGroupItemlist.get(position);
		}else if(mGroupItemlist==null){
			if(position==0&&TextUtils.isEmpty(search)){
				return "新的朋友";
			}
			if(position==1&&TextUtils.isEmpty(search)){
				return "我的群聊";
			}
			if(mUserSimpleInfos!=null &&mUserSimpleInfos.size()>0){
				return mUserSimpleInfos.get(position-(TextUtils.isEmpty(search)?2:0));
			}
		}else{
			if(position==mGroupItemlist.size()&&TextUtils.isEmpty(search)){
				return "新的朋友";
			}
			if(position==mGroupItemlist.size()+1&&TextUtils.isEmpty(search)){
				return "我的群聊";
			}
			if(mUserSimpleInfos!=null &&mUserSimpleInfos.size()>0){
				return mUserSimpleInfos.get(position-mGroupItemlist.size()-(TextUtils.isEmpty(search)?2:0));
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever rows are added or removed.
		return position;
	}
	
	/**
	 * When true, a badge shows on the 新的朋友 row; the change takes effect at the next bind.
	 */
	private boolean isNotice = false;
	
	public void setNotice(boolean isNotice){
		this.isNotice = isNotice;
	}

	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder holder;
		LogUtils.e("position : "+position);
	    // Inflates and caches the child views once per row view; recycled views reuse the holder
	    // stored in their tag.
	    if (view == null) {
	    	holder = new ViewHolder();
	        view = mInflater.inflate(R.layout.fragment_conacts_list_item_layout, arg2, false);
	    	holder.headIcon = (ImageView) view.findViewById(R.id.contacts_userinfo_headIcon);
	    	holder.name = (TextView) view.findViewById(R.id.contacts_userinfo_name);
	    	holder.notice = (ImageView) view.findViewById(R.id.new_friend_notice);
	    	view.setTag(holder);
	    } else {
	    	holder = (ViewHolder) view.getTag();
	    }
	    // The badge is hidden first because a recycled view may still show it from an earlier 新的朋友
	    // row.
	    holder.notice.setVisibility(View.GONE);
		if(mGroupItemlist!=null&&position<mGroupItemlist.size()){
			GroupItem mGroupItem = mGroupItemlist.get(position);
				String mGroupName = mGroupItem.getGroupName();
				if(!TextUtils.isEmpty(mGroupName)){
					// Highlighting applies only when UIUtils.hasHoneycomb() is true; otherwise the
					// plain name is set.
					if(UIUtils.hasHoneycomb()){
						SpannableString spanString = new SpannableString(mGroupName);
						// Only the first occurrence of the query is coloured: with search ABC and
						// name xABCy, start is 1 and the span covers characters 1 to 4.
						int start = mGroupName.indexOf(search);
						if(!TextUtils.isEmpty(search)&&start!=-1){
							ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#0091ff"));
							spanString.setSpan(span, start, start+search.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						holder.name.setText(spanString);
					}else{
						holder.name.setText(mGroupName);
					}
				}else{
					holder.name.setText("");
				}
				ImageLoader.getInstance().displayImage(mGroupItem.getImg(), holder.headIcon, BaseApplication.getInstance().getDisplayImageOptions(R.drawable.ic_default_groupchat, R.drawable.ic_default_groupchat, R.drawable.ic_default_groupchat));
		}else if(mGroupItemlist!=null){
			if(position==mGroupItemlist.size()&&TextUtils.isEmpty(search)){
				holder.name.setText("新的朋友");
				holder.headIcon.setImageResource(R.drawable.ic_new_friends);
				if(isNotice){
					holder.notice.setVisibility(View.VISIBLE);
				}
			}else if(position==mGroupItemlist.size()+1&&TextUtils.isEmpty(search)){
				holder.name.setText("我的群聊");
				holder.headIcon.setImageResource(R.drawable.ic_group_chat);
			}else{
				// Removes the group count and the two fixed rows: with 3 groups and an empty
				// search, position 5 maps to user 0.
				loadUserSimpleInfo(position-mGroupItemlist.size()-(TextUtils.isEmpty(search)?2:0),holder);
			}
		}else{
			if(position==0&&TextUtils.isEmpty(search)){
				holder.name.setText("新的朋友");
				holder.headIcon.setImageResource(R.drawable.ic_new_friends);
				if(isNotice){
					holder.notice.setVisibility(View.VISIBLE);
				}
			}else if(position==1&&TextUtils.isEmpty(search)){
				holder.name.setText("我的群聊");
				holder.headIcon.setImageResource(R.drawable.ic_group_chat);
			}else{
				loadUserSimpleInfo(position-(TextUtils.isEmpty(search)?2:0),holder);
			}
		}
		return view;
	}
	
	/**
	 * Takes an index into the user list, not a list position; the callers have already removed the
	 * offsets.
	 */
	private void loadUserSimpleInfo(int position,ViewHolder holder){
		UserSimpleInfo mUserSimpleInfo = mUserSimpleInfos.get(position);
		if(mUserSimpleInfo!=null){
			String name = "";
			String icon = "";
			if(!TextUtils.isEmpty(mUserSimpleInfo.getName())){
				name = mUserSimpleInfo.getName();
			}
			if(!TextUtils.isEmpty(mUserSimpleInfo.getIcon())){
				icon = mUserSimpleInfo.getIcon();
			}
			if(!TextUtils.isEmpty(name)){
				if(UIUtils.hasHoneycomb()){
					SpannableString spanString = new SpannableString(name);
					int start = name.indexOf(search);
					if(!TextUtils.isEmpty(search)&&start!=-1){
						ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#0091ff"));
						spanString.setSpan(span, start, start+search.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					holder.name.setText(spanString);
				}else{
					holder.name.setText(name);
				}
			}else{
				holder.name.setText("");
			}
			// An icon that TextUtil.StartWithHttp does not accept is treated as relative and
			// prefixed with getHttpPostAPI(), so an empty icon becomes that base value alone.
			if(!TextUtil.StartWithHttp(icon)){
				icon = BaseApplication.getInstance().getHttpPostAPI() + icon;
			}
			ImageLoader.getInstance().displayImage(icon, holder.headIcon, BaseApplication.getInstance().getDisplayImageOptions());
		}
	}

	class HeaderViewHolder {
	    TextView text;
	}
	
	class ViewHolder {
		ImageView headIcon;
		TextView name;
		ImageView notice;
	}

	@Override
	public View getHeaderView(int position, View view, ViewGroup arg2) {
	 	HeaderViewHolder holder;
	    if (view == null) {
	    	holder = new HeaderViewHolder();
	        view = mInflater.inflate(R.layout.contacts_friend_list_header, arg2, false);
	    	holder.text = (TextView) view.findViewById(R.id.text1);
	        view.setTag(holder);
	    } else {
	    	holder = (HeaderViewHolder) view.getTag();
	    }
	    if(mGroupItemlist!=null&&position<mGroupItemlist.size()){
			holder.text.setText("活动联系人");
	    }else if(mGroupItemlist!=null){
			if(position==mGroupItemlist.size()&&TextUtils.isEmpty(search)){
				holder.text.setText("我的好友");
			}else if(position==mGroupItemlist.size()+1&&TextUtils.isEmpty(search)){
				holder.text.setText("我的好友");
			}else{
				int index = position-mGroupItemlist.size()-(TextUtils.isEmpty(search)?2:0);
				CharSequence headerChar = mUserSimpleInfos.get(index).getSortLetters().subSequence(0,1);
		        holder.text.setText(headerChar);
			}
		}else{
			if(position==0&&TextUtils.isEmpty(search)){
				holder.text.setText("我的好友");
			}else if(position==1&&TextUtils.isEmpty(search)){
				holder.text.setText("我的好友");
			}else{
				int index = position-(TextUtils.isEmpty(search)?2:0);
				CharSequence headerChar = mUserSimpleInfos.get(index).getSortLetters().subSequence(0,1);
		        holder.text.setText(headerChar);
			}
		}
	    return view;	}

	@Override
	public long getHeaderId(int position) {
		// The header id is the first character of the section title or sort letters
		long headerId = 0;
		if(mGroupItemlist!=null&&position<mGroupItemlist.size()){
			headerId = "活动联系人".subSequence(0, 1).charAt(0);
	    }else if(mGroupItemlist!=null){
			if(position==mGroupItemlist.size()&&TextUtils.isEmpty(search)){
				return "我的好友".subSequence(0, 1).charAt(0);
			}else if(position==mGroupItemlist.size()+1&&TextUtils.isEmpty(search)){
				return "我的好友".subSequence(0, 1).charAt(0);
			}else{
				int index = position-mGroupItemlist.size()-(TextUtils.isEmpty(search)?2:0);
				if(mUserSimpleInfos!=null&&index<mUserSimpleInfos.size()&&mUserSimpleInfos.get(index).getSortLetters()!=null&&mUserSimpleInfos.get(index).getSortLetters().subSequence(0, 1)!=null){
					return headerId = mUserSimpleInfos.get(index).getSortLetters().subSequence(0,1).charAt(0);
				}
				// When no sort letter can be read, the user index becomes the id instead.
				headerId = index;
			}
		}else{
			if(position==0&&TextUtils.isEmpty(search)){
				return "我的好友".subSequence(0, 1).charAt(0);
			}else if(position==1&&TextUtils.isEmpty(search)){
				return "我的好友".subSequence(0, 1).charAt(0);
			}else{
				int index = position-(TextUtils.isEmpty(search)?2:0);
				if(mUserSimpleInfos!=null&&index<mUserSimpleInfos.size()&&mUserSimpleInfos.get(index).getSortLetters()!=null&&mUserSimpleInfos.get(index).getSortLetters().subSequence(0, 1)!=null){
					return headerId = mUserSimpleInfos.get(index).getSortLetters().subSequence(0,1).charAt(0);
				}
				headerId = index;
			}
		}
	    return headerId;
	}
	
/**
 * Section numbers past the last section or below zero are clamped. With 3 groups, an empty search
 * and indices [0,0,0,2]: section 0 gives 0, section 1 gives 3, section 2 gives 0+3+2 = 5, and
 * section 3 gives 2+3+2 = 7. mSectionIndices must first be set by restore or clear.
 */
public int getPositionForSection(int section) {
        
        // After clear the arrays are empty, so every section maps to position 0.
        if (mSectionIndices.length == 0) {
            return 0;
        }
        
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        int groupCount = mGroupItemlist!=null?mGroupItemlist.size():0;
        if(groupCount>0&&section==0){
        	return 0;
        }
        // The fixed-row section is section 1 when groups exist and section 0 otherwise.
        if(TextUtils.isEmpty(search)&&section==(groupCount>0?1:0)){
        	return groupCount;
        }
        if(mGroupItemlist!=null){
        	return mSectionIndices[section]+mGroupItemlist.size()+(TextUtils.isEmpty(search)?2:0);
        }else{
        	return mSectionIndices[section]+(TextUtils.isEmpty(search)?2:0);
        }
    }

    /**
     * Scans sections in order and returns the one before the first section whose start lies past
     * the position. In the example, position 6 stops at section 3 (start 7) and returns 2. Each
     * step calls getPositionForSection, so the cost grows with the section count.
     */
    public int getSectionForPosition(int position) {
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < getPositionForSection(i)) {
               return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

	@Override
	public Object[] getSections() {
		// Null until restore or clear has run.
		return mSectionLetters;
	}
	
	/**
	 * Requires update to have stored a non-null list, which is emptied in place; the sections
	 * become empty arrays so the index methods keep working.
	 */
	public void clear() {
		mUserSimpleInfos.clear();
        mSectionIndices = new int[0];
        mSectionLetters = new String[0];
        notifyDataSetChanged();
    }

    /**
     * Indices are rebuilt before letters because getSectionLetters reads mSectionIndices. Call
     * this after any update, updateGroupItemList or search change.
     */
    public void restore() {
        mSectionIndices = getSectionIndices();
        mSectionLetters = getSectionLetters();
        notifyDataSetChanged();
    }

	
	/**
	 * 为每个联系人设置排序字母
	 */
	private void filledData(List<UserSimpleInfo> mUserSimpleInfolist){
		if(mUserSimpleInfolist==null)return;
		for(UserSimpleInfo mUserSimpleInfo:mUserSimpleInfolist){
			//汉字转换成拼音
			String pinyin = getPinYin(mUserSimpleInfo.getName());
			if(!TextUtils.isEmpty(pinyin)){
				String sortString = pinyin.subSequence(0, 1).toString();
				// Only the first character decides. getPinYin already upper-cases its result, so
				// Latin names qualify as well.
				if(sortString.matches("[A-Z]")){
					mUserSimpleInfo.setSortLetters(pinyin.toUpperCase());
				}else{
					mUserSimpleInfo.setSortLetters("#");
				}
			}else{
				mUserSimpleInfo.setSortLetters("#");
			}
		}
		
	}
	 /**
	  * Compares whole sort-letter strings, so BOB sorts before BOBBY. Entries equal to # are
	  * forced after all others, and entries equal to @ before all others.
	  */
	 private class PinyinComparator implements Comparator<UserSimpleInfo> {

			@Override
			public int compare(UserSimpleInfo o1, UserSimpleInfo o2) {
				// Checked first so that two # entries compare as 0 rather than falling into the -1
				// branch.
				if (o1.getSortLetters().equals(o2.getSortLetters())) {
					return 0;
				}
				if (o1.getSortLetters().equals("@")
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
	 * 将汉字转换成拼音
	 */
	public static String getPinYin(String src){
		char[] t1 = null;
		t1=src==null?new char[0]:src.toCharArray();
		String[] t2 = new String[t1.length];
		HanyuPinyinOutputFormat t3 = new HanyuPinyinOutputFormat();
		t3.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		t3.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		t3.setVCharType(HanyuPinyinVCharType.WITH_V);
		String t4="";
		int t0=t1.length;
		try{
			for(int i=0;i<t0;i++){
				if(java.lang.Character.toString(t1[i]).matches("[\\u4E00-\\u9FA5]+")){
					t2 = PinyinHelper.toHanyuPinyinStringArray(t1[i], t3);
					if(t2==null||t2.equals("")){
						t4="";
					}else{
						// For characters with several readings, only the first reading is kept.
						t4 += t2[0];
					}
				}else
					t4 +=java.lang.Character.toString(t1[i]);
			}
		}catch(Exception e){
			t4="";
			e.printStackTrace();
		}
		return t4.toUpperCase();
	}

	/**
	 * Only stores the query; call restore so the sections and rows reflect it.
	 */
	public void search(String search) {
		this.search  = search;
	}
	
}
