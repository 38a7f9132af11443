/*
 * Backs a single-choice list of client names: setChooseData supplies the names together with the
 * currently chosen value, and getView shows each name with either a selected or a normal marker
 * image. setChooseItemData changes only the chosen value and does not redraw rows by itself, so
 * the caller has to refresh the list for the markers to update.
 */
package com.message.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbelor.pm.R;

import java.util.ArrayList;

public class chooseFragmentListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> mChooseDataClientNameList;
	private String mItemData;

	public chooseFragmentListAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}

	public void setChooseData(String itemData, ArrayList<String> ChooseDataClientNameList)
	{
		mItemData = itemData;
		mChooseDataClientNameList = ChooseDataClientNameList;

	}

	public void setChooseItemData(String itemData)
	{
		mItemData = itemData;
	}
	@Override
	public int getCount()
	{
		// With no list set the adapter reports zero rows, so getView is not called while the list
		// is null.
		return ( mChooseDataClientNameList != null)? mChooseDataClientNameList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (mChooseDataClientNameList != null)? mChooseDataClientNameList.get(position) : null; 
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		String mChooseDataClientName = mChooseDataClientNameList.get(position);

		ViewHolder holder;

		if(convertView == null)
		{
			// Inflated without a parent, so the item root's layout parameters are not applied by
			// the inflater.
			convertView = inflater.inflate(R.layout.datadetail_choose_fragment_item, null);

			holder = new ViewHolder();
			holder.choiceName = (TextView)convertView.findViewById(R.id.choosedata_item_choice_name);
			holder.choiceImageview = (ImageView)convertView.findViewById(R.id.choosedata_item_imageview);

			convertView.setTag(holder);
		} else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		holder.choiceName.setText(mChooseDataClientName);

		// Matching ignores case, so a chosen value of abc marks the row ABC; mItemData has to be
		// set before any row is drawn.
		if ( mItemData.equalsIgnoreCase(mChooseDataClientName))
		{
			holder.choiceImageview.setBackgroundResource(R.drawable.datadetail_choosedata_choice);
		} else
		{
			holder.choiceImageview.setBackgroundResource(R.drawable.datadetail_choosedata_normal);
		}

		return convertView;
	}

	private class ViewHolder
	{
		public TextView choiceName;
		public ImageView choiceImageview;

	}
}
