/*
 * Renders each row of an organization tree list: the superclass supplies the nodes and calls
 * getConvertView for every visible row, and this class fills a recycled row view from that node.
 * Top-level rows (level 0) also show a search button. Its click looks up the matching
 * OrganizationStruct record in the local database by the node's ids and opens TeamSearchActivity
 * with that record's department. Row child views are cached in a ViewHolder stored in each view's
 * tag.
 */
package com.message.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.message.ui.models.OrganizationStruct;
import com.message.ui.view.tree.Node;
import com.message.ui.view.tree.TreeListViewAdapter;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.TeamSearchActivity;

import java.util.List;

public class SimpleTreeAdapter<T> extends TreeListViewAdapter<T> {

	/**
	 * Passes every argument straight to TreeListViewAdapter; the checked exceptions declared here
	 * are the ones that superclass constructor can throw.
	 */
	public SimpleTreeAdapter(ListView mTree, Context context, List<T> datas,
							 int defaultExpandLevel) throws IllegalArgumentException,
			IllegalAccessException {
		super(mTree, context, datas, defaultExpandLevel);
	}

	@Override
	public View getConvertView(final Node node, int position, View convertView,
							   ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row is inflated and its four child views are looked up once and cached in the tag,
		// so recycled rows skip findViewById.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.activity_myteam_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.id_treenode_image);
			viewHolder.search = (ImageView) convertView
					.findViewById(R.id.id_treenode_search);
			viewHolder.icon = (ImageView) convertView
					.findViewById(R.id.id_treenode_icon);
			viewHolder.label = (TextView) convertView
					.findViewById(R.id.id_treenode_label);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Both images are hidden first because a recycled view may come from a top-level row; only
		// level-0 rows turn them back on.
		viewHolder.image.setVisibility(View.INVISIBLE);
		viewHolder.search.setVisibility(View.INVISIBLE);
		if (node.getLevel() == 0) {
			viewHolder.image.setVisibility(View.VISIBLE);
			viewHolder.search.setVisibility(View.VISIBLE);
			viewHolder.search.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Takes the first record whose did and pid equal this node's ids and whose
						// isBelong is 0; a DbException is only printed, so the click then does
						// nothing.
						OrganizationStruct mDBOrganizationStruct = BaseApplication.getDataBaseUtils().findFirst(Selector.from(OrganizationStruct.class)
										.where("did", "=", Integer.valueOf(node.getId()))
										.where("pid", "=", Integer.valueOf(node.getpId()))
										.where("isBelong", "=", 0)
						);
						Intent intent=new Intent(mContext, TeamSearchActivity.class);
						intent.putExtra("dep",mDBOrganizationStruct.getDep());
						mContext.startActivity(intent);
						// Registers the hosting context as an activity with the application, which
						// requires the adapter to have been built with an Activity as its context.
						BaseApplication.getInstance().pushInActivity((Activity)mContext);
					} catch (DbException e) {
						e.printStackTrace();
					}
				}
			});
		}
		// An icon value of -1 marks a node without an icon; INVISIBLE keeps the slot's space so
		// labels stay aligned.
		if (node.getIcon() == -1)
		{
			viewHolder.icon.setVisibility(View.INVISIBLE);
		} else
		{
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.icon.setImageResource(node.getIcon());
		}
		// For example, name Sales with account 12 is shown as Sales(12人).
		viewHolder.label.setText(node.getName()+"("+node.getAccount()+"人)");

		return convertView;
	}

	private final class ViewHolder
	{
		ImageView icon;
		ImageView image;
		ImageView search;
		TextView label;
	}

}
