/*
 * Lists detail rows, each a map from column name to Columns, and sums up a row as the data of
 * three columns. Their names come from the classification's comma-separated keyword string.
 * updateataDetailList must run before any row is bound, since it splits the keywords that getView
 * indexes.
 */
package com.message.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.message.ui.models.Columns;
import com.message.ui.models.JsonResultDataBaseClassification;
import com.dorbelor.pm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class DataDetailFragmentListAdapter extends BaseAdapter {
	private JsonResultDataBaseClassification resultDataBaseClassification;
	private ArrayList<HashMap<String, Columns>> mValueColumnsArrayList;
	private LayoutInflater inflater;

	private String[] categoryKeyword;

	public DataDetailFragmentListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void updateataDetailList(
			JsonResultDataBaseClassification resultDataBaseClassification,
			ArrayList<HashMap<String, Columns>> mValueColumnsArrayList) {
		this.resultDataBaseClassification = resultDataBaseClassification;
		this.mValueColumnsArrayList = mValueColumnsArrayList;
		// split keeps spaces and drops trailing empty parts, so "name, city,code" yields keys
		// "name", " city" and "code".
		categoryKeyword = resultDataBaseClassification.getCategoryKeyword()
				.split(",");
	}

	public ArrayList<HashMap<String, Columns>> getValueColumnsArrayList() {
		return mValueColumnsArrayList;
	}

	@Override
	public int getCount() {
		if (mValueColumnsArrayList != null) {
			return mValueColumnsArrayList.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (mValueColumnsArrayList != null) {
			return mValueColumnsArrayList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Columns> mColumnsHashMap = mValueColumnsArrayList
				.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.activity_datadetail_fragment_item, null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView
					.findViewById(R.id.datadetail_item_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Rows whose first keyword column is missing, or has null data, show empty text.
		if (mColumnsHashMap.containsKey(categoryKeyword[0])) {
			// Once this passes, keywords 1 and 2 are also read, so the split must give at least
			// three parts.
			if (mColumnsHashMap.get(categoryKeyword[0]).getItemData() != null) {
				// Separators differ: two spaces after the first comma and one after the second,
				// e.g. "Beijing,  010, CN".
				holder.name.setText(mColumnsHashMap.get(categoryKeyword[0])
						.getItemData()
						+ ",  "
						+ columnData(mColumnsHashMap, categoryKeyword[1])
						+ ", "
						+ columnData(mColumnsHashMap, categoryKeyword[2]));
				return convertView;
			}
		}
		// Clears text left from a recycled row.
		holder.name.setText("");
		return convertView;
	}

	private String columnData(HashMap<String, Columns> columns, String key) {
		Columns column = columns.get(key);
		// A missing column yields an empty string, but a present column with null data yields the
		// text "null" through String.valueOf.
		return column != null ? String.valueOf(column.getItemData()) : "";
	}

	private class ViewHolder {
		public TextView name;
	}

}
