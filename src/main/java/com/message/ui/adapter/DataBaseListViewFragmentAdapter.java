/*
 * Shows one row per Columns entry: the column's data, plus a display name found by looking up the
 * column's server name in a list of maps. updateColumnsAllListData only swaps both references, so
 * callers must call notifyDataSetChanged themselves.
 */
package com.message.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.message.ui.models.Columns;
import com.message.ui.models.DataBaseItem;
import com.dorbelor.pm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DataBaseListViewFragmentAdapter extends BaseAdapter {
	private ArrayList<Columns> mColumnsAllList;
	/**
	 * Each map is keyed by server column name; getView scans all of them, so when several maps
	 * hold the same key the last one wins.
	 */
	private ArrayList<HashMap<String, DataBaseItem>> mDataBaseItemAllList;

	private LayoutInflater inflater;

	public DataBaseListViewFragmentAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public DataBaseListViewFragmentAdapter(Context context,
			ArrayList<Columns> ColumnsAllList,
			ArrayList<HashMap<String, DataBaseItem>> DataBaseItemAllList) {
		this(context);
		updateColumnsAllListData(ColumnsAllList, DataBaseItemAllList);
	}

	public void updateColumnsAllListData(ArrayList<Columns> ColumnsAllList,
			ArrayList<HashMap<String, DataBaseItem>> DataBaseItemAllList) {
		this.mColumnsAllList = ColumnsAllList;
		this.mDataBaseItemAllList = DataBaseItemAllList;
	}

	@Override
	public int getCount() {
		// A null or empty column list gives zero rows.
		if (mColumnsAllList != null && mColumnsAllList.size() > 0) {
			return mColumnsAllList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (mColumnsAllList != null && mColumnsAllList.size() > 0) {
			return mColumnsAllList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Columns mColumns = mColumnsAllList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so layout params on the item layout's root are not
			// applied.
			convertView = inflater
					.inflate(R.layout.fragment_listview_item, null);
			holder = new ViewHolder();
			holder.servercolumnname = (TextView) convertView
					.findViewById(R.id.fragment_item_servercolumnname);
			holder.servercolumdata = (TextView) convertView
					.findViewById(R.id.fragment_item_servercolumndata);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Cleared first because a recycled view keeps the previous row's name, and no map may
		// contain this column.
		holder.servercolumnname.setText("");
		for (HashMap<String, DataBaseItem> mDataBaseItemAllHashMap : mDataBaseItemAllList) {
			if (mDataBaseItemAllHashMap.containsKey(mColumns
					.getServerColumnName())) {
				holder.servercolumnname
						.setText(mDataBaseItemAllHashMap.get(
								mColumns.getServerColumnName())
								.getItemClientName());
			}
		}
		// Data comes straight from the column, whether or not a name was found.
		holder.servercolumdata.setText(mColumns.getItemData());
		return convertView;
	}

	private class ViewHolder {
		private TextView servercolumnname;
		private TextView servercolumdata;
	}

}
