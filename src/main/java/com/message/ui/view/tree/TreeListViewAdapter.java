package com.message.ui.view.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ListView adapter that shows items as a tree. Each item's fields marked TreeNodeId,
 * TreeNodePid, TreeNodeLabel and TreeNodeAccount give its node; an item whose parent id matches
 * no item's id is a root. Nodes above defaultExpandLevel start expanded; a tap on a row with
 * children opens or closes it. Subclasses draw a row in getConvertView; getView indents it by
 * level.
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	/** Every node, depth first in the items' order. */
	protected List<Node> mAllNodes;
	/** The nodes shown now. */
	protected List<Node> mNodes;

	public TreeListViewAdapter(ListView tree, Context context, List<T> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mAllNodes = buildTree(datas, defaultExpandLevel);
		mNodes = visibleNodes();
		tree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				expandOrCollapse(position - ((ListView) parent).getHeaderViewsCount());
			}
		});
	}

	/**
	 * Opens or closes the shown node at the position; a node without children stays as it is.
	 */
	public void expandOrCollapse(int position) {
		if (position < 0 || position >= mNodes.size()) {
			return;
		}
		Node node = mNodes.get(position);
		if (!node.getChildren().isEmpty()) {
			node.setExpand(!node.isExpand());
			mNodes = visibleNodes();
			notifyDataSetChanged();
		}
	}

	private List<Node> buildTree(List<T> datas, int defaultExpandLevel) throws IllegalAccessException {
		List<Node> nodes = new ArrayList<Node>();
		for (T data : datas) {
			nodes.add(toNode(data));
		}
		Map<Integer, Node> byId = new HashMap<Integer, Node>();
		for (Node node : nodes) {
			byId.put(node.getId(), node);
		}
		List<Node> roots = new ArrayList<Node>();
		for (Node node : nodes) {
			Node parent = byId.get(node.getpId());
			if (parent != null && parent != node) {
				parent.addChild(node);
			} else {
				roots.add(node);
			}
		}
		List<Node> ordered = new ArrayList<Node>();
		for (Node root : roots) {
			addDepthFirst(root, ordered, defaultExpandLevel);
		}
		return ordered;
	}

	private void addDepthFirst(Node node, List<Node> out, int defaultExpandLevel) {
		out.add(node);
		node.setExpand(node.getLevel() < defaultExpandLevel);
		for (Node child : node.getChildren()) {
			addDepthFirst(child, out, defaultExpandLevel);
		}
		node.updateIcon();
	}

	private Node toNode(T data) throws IllegalAccessException {
		int id = 0;
		int pId = 0;
		String label = null;
		int account = 0;
		for (Class<?> c = data.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(TreeNodeId.class)) {
					field.setAccessible(true);
					id = ((Number) field.get(data)).intValue();
				} else if (field.isAnnotationPresent(TreeNodePid.class)) {
					field.setAccessible(true);
					pId = ((Number) field.get(data)).intValue();
				} else if (field.isAnnotationPresent(TreeNodeLabel.class)) {
					field.setAccessible(true);
					label = (String) field.get(data);
				} else if (field.isAnnotationPresent(TreeNodeAccount.class)) {
					field.setAccessible(true);
					account = ((Number) field.get(data)).intValue();
				}
			}
		}
		return new Node(id, pId, label, account);
	}

	private List<Node> visibleNodes() {
		List<Node> shown = new ArrayList<Node>();
		for (Node node : mAllNodes) {
			if (node.isVisible()) {
				shown.add(node);
			}
		}
		return shown;
	}

	@Override
	public int getCount() {
		return mNodes.size();
	}

	@Override
	public Object getItem(int position) {
		return mNodes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Node node = mNodes.get(position);
		convertView = getConvertView(node, position, convertView, parent);
		int indent = (int) (node.getLevel() * 30 * mContext.getResources().getDisplayMetrics().density);
		convertView.setPadding(indent, 3, 3, 3);
		return convertView;
	}

	public abstract View getConvertView(Node node, int position, View convertView, ViewGroup parent);
}
