package com.message.ui.view.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a tree list: the id, parent id, label and member count read from an item's
 * TreeNodeId, TreeNodePid, TreeNodeLabel and TreeNodeAccount fields, and its place in the tree.
 */
public class Node {
	private final int id;
	private final int pId;
	private final String name;
	private final int account;
	private Node parent;
	private final List<Node> children = new ArrayList<Node>();
	private boolean expand;
	/** -1: no icon. */
	private int icon = -1;

	public Node(int id, int pId, String name, int account) {
		this.id = id;
		this.pId = pId;
		this.name = name;
		this.account = account;
	}

	public int getId() {
		return id;
	}

	public int getpId() {
		return pId;
	}

	public String getName() {
		return name;
	}

	public int getAccount() {
		return account;
	}

	/**
	 * The expand or collapse arrow of a node with children, or -1.
	 */
	public int getIcon() {
		return icon;
	}

	/**
	 * 0 for a root, else one more than the parent.
	 */
	public int getLevel() {
		return parent == null ? 0 : parent.getLevel() + 1;
	}

	Node getParent() {
		return parent;
	}

	List<Node> getChildren() {
		return children;
	}

	void addChild(Node child) {
		child.parent = this;
		children.add(child);
	}

	boolean isExpand() {
		return expand;
	}

	/**
	 * Collapsing a node also collapses everything under it.
	 */
	void setExpand(boolean expand) {
		this.expand = expand;
		if (!expand) {
			for (Node child : children) {
				child.setExpand(false);
			}
		}
		updateIcon();
	}

	void updateIcon() {
		if (children.isEmpty()) {
			icon = -1;
		} else {
			icon = expand ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float;
		}
	}

	/**
	 * Shown when every ancestor is expanded.
	 */
	boolean isVisible() {
		return parent == null || (parent.isExpand() && parent.isVisible());
	}
}
