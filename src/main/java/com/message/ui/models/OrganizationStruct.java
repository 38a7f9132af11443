/*
 * Represents one department node of the organisation structure. It is read from JSON by fastjson,
 * stored as a row of the "OrganizationStruct" table, and tagged for the tree view through the four
 * TreeNode annotations. did is the node's id and pid is its parent's id. depName is tagged as the
 * label and mAccount as the account. The nested list of OrganizationStruct is read from JSON but
 * has no column. _id is the database key and never crosses JSON.
 */
package com.message.ui.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.message.ui.view.tree.TreeNodeAccount;
import com.message.ui.view.tree.TreeNodeId;
import com.message.ui.view.tree.TreeNodeLabel;
import com.message.ui.view.tree.TreeNodePid;

import java.io.Serializable;
import java.util.ArrayList;

@Table(name = "OrganizationStruct")
public class OrganizationStruct implements Serializable {

	/**
	 * getTxId sits above the field declarations and returns txId, which is declared further down.
	 */
	public long getTxId() {
		return txId;
	}

	/**
	 * The table key is excluded from JSON in both directions, so a parsed instance has _id 0 until
	 * it is saved or set_id is called.
	 */
	@JSONField(name = "_id",serialize = false,deserialize=false)
	@Id
	@Column(column = "_id")
	private long _id;

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public void setTxId(long tx) {
		this.txId = tx;
	}
	/**
	 * createTime and updateTime are kept as the raw strings they arrive as, defaulting to "".
	 * Nothing here parses them into dates.
	 */
	@JSONField(name = "createTime")
	@Column(column = "createTime")
	private String createTime = "";

	@JSONField(name = "updateTime")
	@Column(column = "updateTime")
	private String updateTime = "";

	/**
	 * flag and type default to 0 and iid defaults to "", so these fields keep those values when
	 * the JSON omits them.
	 */
	@JSONField(name = "flag")
	@Column(column = "flag")
	private int flag = 0;

	@JSONField(name = "iid")
	@Column(column = "iid")
	private String iid = "";

	@JSONField(name = "type")
	@Column(column = "type")
	private int type = 0;

	/**
	 * dep and depName have no initialiser, unlike the strings above, so they stay null unless the
	 * JSON or a setter supplies them.
	 */
	@JSONField(name = "dep")
	@Column(column = "dep")
	private String dep;

	@JSONField(name = "depName")
	@Column(column = "depName")
	@TreeNodeLabel
	private String depName;


	@JSONField(name = "list")
	private ArrayList<OrganizationStruct> list;

	@JSONField(name = "did")
	@Column(column = "did")
	@TreeNodeId
	private int did;

	@JSONField(name = "pid")
	@Column(column = "pid")
	@TreeNodePid
	private int pid;

	/**
	 * txId is a long under the same JSON key and column name; its accessors are the two methods
	 * near the top of the class.
	 */
	@JSONField(name = "txId")
	@Column(column = "txId")
	private long txId;

	@JSONField(name = "username")
	@Column(column = "username")
	private String username = "";
	/**
	 * The JSON key and the column are both "account", and the accessors getAccount/setAccount drop
	 * the m prefix of the field name.
	 */
	@JSONField(name = "account")
	@Column(column = "account")
	@TreeNodeAccount
	private int mAccount;

	@Column(column = "isBelong")
	private int isBelong = 0;


	public String getDep() {
		return dep;
	}

	public void setDep(String dep) {
		this.dep = dep;
	}

	public String getDepName() {
		return depName;
	}

	public void setDepName(String depName) {
		this.depName = depName;
	}

	public ArrayList<OrganizationStruct> getList() {
		return list;
	}

	public void setList(ArrayList<OrganizationStruct> list) {
		this.list = list;
	}

	public int getDid() {
		return did;
	}

	public void setDid(int did) {
		this.did = did;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public int getAccount() {
		return mAccount;
	}

	public void setAccount(int mAccount) {
		this.mAccount = mAccount;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getIid() {
		return iid;
	}

	public void setIid(String iid) {
		this.iid = iid;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getIsBelong() {
		return isBelong;
	}

	public void setIsBelong(int isBelong) {
		this.isBelong = isBelong;
	}
}
