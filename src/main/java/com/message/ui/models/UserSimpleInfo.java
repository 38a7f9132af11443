/*
 * Holds one user's profile both as a database row, through the xUtils column annotations, and as a
 * JSON object, through the fastjson annotations. The local row key `_id` is kept apart from the
 * JSON `id`. Email, mobile and telephone arrive from JSON as lists, but each is stored in a single
 * string column (`mEmail`, `mMobile`, `mTelephone`). The list setters fill those columns from the
 * first list element. `setUserSimpleInfo` copies one instance into another.
 */
package com.message.ui.models;

import com.alibaba.fastjson.annotation.JSONField;
import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The persisted table is "UserSimpleInfo", and every annotated field below maps to a column of the
 * same name, except the three string columns that back the lists.
 */
@Table(name = "UserSimpleInfo")
public class UserSimpleInfo implements Serializable {
    /**
     * Local primary key of the row. It is excluded from JSON in both directions, so parsing server
     * data never overwrites it. The JSON value `id` goes to the separate field below.
     */
    @Id
    @Column(column = "_id")
    @JSONField(name = "_id", serialize = false, deserialize = false)
    protected long _id;

    /**
     * Identifier carried in JSON. It is stored in its own column and is independent of the row key
     * `_id`.
     */
    @Column(column = "id")
    @JSONField(name = "id")
    protected long id;

    @Column(column = "icon")
    @JSONField(name = "icon")
    protected String icon = "";

    @Column(column = "txid")
    @JSONField(name = "txid")
    protected long txid;

    @Column(column = "name")
    @JSONField(name = "name")
    protected String name = "";

    @Column(column = "nickName")
    @JSONField(name = "nickName")
    protected String nickName = "";

    @Column(column = "birth")
    @JSONField(name = "birth")
    protected String birth = "";

    @Column(column = "dep")
    @JSONField(name = "dep")
    protected long dep = 0l;

    @Column(column = "depName")
    @JSONField(name = "depName")
    protected String depName = "";

    @Column(column = "sex")
    @JSONField(name = "sex")
    protected int sex;

    /**
     * Single stored value for the email column. It has no JSON annotation of its own. `setEmail`
     * fills it from the first list element, so it holds one address even when the list has
     * several.
     */
    @Column(column = "email")
    private String  mEmail = "";

    //todo 数据库是表，在存取时注意要做适配处理
    @JSONField(name = "email")
    protected ArrayList<String> email = new ArrayList<String>();

    @Column(column = "mobile")
    private String  mMobile = "";

    //todo 数据库是表，在存取时注意要做适配处理
    @JSONField(name = "mobile")
    protected ArrayList<String> mobile = new ArrayList<String>();

    @Column(column = "telephone")
    private String  mTelephone = "";

    //todo 数据库是表，在存取时注意要做适配处理
    @JSONField(name = "telephone")
    protected ArrayList<String> telephone = new ArrayList<String>();

    @Column(column = "signature")
    @JSONField(name = "signature")
    protected String signature = "";

    @Column(column = "city")
    @JSONField(name = "city")
    protected String city = "";

    @Column(column = "title")
    @JSONField(name = "title")
    protected String title = "";

    @Column(column = "address")
    @JSONField(name = "address")
    protected String address = "";

    @Column(column = "type")
    @JSONField(name = "type")
    protected int type = 0;

    @Column(column = "stid")
    @JSONField(name = "stid")
    protected String stid = "";

    @Column(column = "cangotuserinfo")
    @JSONField(name = "cangotuserinfo")
    protected int cangotuserinfo = 0;

    /**
     * Persisted and accepted from JSON, but never written out when serializing. It carries no
     * default, so it stays null until it is set.
     */
    @Column(column = "sortLetters")
    @JSONField(serialize = false)
    protected String sortLetters;

    /**
     * Defaults to 1, so a JSON object without "isFriend" leaves the value at 1 rather than 0. The
     * same holds for `isCollection` below.
     */
    @Column(column = "isFriend")
    @JSONField(name = "isFriend")
    protected int isFriend = 1;

    @Column(column = "isCollection")
    @JSONField(name = "isCollection")
    protected int isCollection = 1;

    /**
     * Stored only through its column annotation and defaults to true, so rows and objects start
     * with notices on.
     */
    @Column(column = "msgNotice")
    protected boolean msgNotice = true;

    //custom public method
    public void setUserSimpleInfo(UserSimpleInfo mUserSimpleInfo) {
        // Copies every field except `_id` and `birth`, so the target keeps its own row key and
        // birth value. The three lists are assigned by reference, so afterwards both objects share
        // the same list instances, and changing one list changes both.
        this.id = mUserSimpleInfo.id;
        this.icon = mUserSimpleInfo.icon;
        this.txid = mUserSimpleInfo.txid;
        this.name = mUserSimpleInfo.name;
        this.nickName = mUserSimpleInfo.nickName;
        this.dep = mUserSimpleInfo.dep;
        this.depName = mUserSimpleInfo.depName;
        this.sex = mUserSimpleInfo.sex;
        this.email = mUserSimpleInfo.email;
        this.mobile = mUserSimpleInfo.mobile;
        this.telephone = mUserSimpleInfo.telephone;
        this.mEmail = mUserSimpleInfo.mEmail;
        this.mMobile = mUserSimpleInfo.mMobile;
        this.mTelephone = mUserSimpleInfo.mTelephone;
        this.signature = mUserSimpleInfo.signature;
        this.city = mUserSimpleInfo.city;
        this.title = mUserSimpleInfo.title;
        this.address = mUserSimpleInfo.address;
        this.type = mUserSimpleInfo.type;
        this.stid = mUserSimpleInfo.stid;
        this.cangotuserinfo = mUserSimpleInfo.cangotuserinfo;
        this.sortLetters = mUserSimpleInfo.sortLetters;
        this.isFriend = mUserSimpleInfo.isFriend;
        this.isCollection = mUserSimpleInfo.isCollection;
        this.msgNotice = mUserSimpleInfo.msgNotice;
    }

    //getters and setters
    // fastjson names these accessors "id" (it drops the "_" after get/set), so without this they
    // would take the JSON "id" into the row key.
    @JSONField(serialize = false, deserialize = false)
    public long get_id() {
        return _id;
    }

    @JSONField(serialize = false, deserialize = false)
    public void set_id(long _id) {
        this._id = _id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public long getTxid() {
        return txid;
    }

    public void setTxid(long txid) {
        this.txid = txid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getBirth() {
        return birth;
    }

    public void setBirth(String birth) {
        this.birth = birth;
    }

    public long getDep() {
        return dep;
    }

    public void setDep(long dep) {
        this.dep = dep;
    }

    public String getDepName() {
        return depName;
    }

    public void setDepName(String depName) {
        this.depName = depName;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public ArrayList<String> getEmail() {
        return email;
    }

    public void setEmail(ArrayList<String> email) {
        // Mirrors only the first element into `mEmail`. For example, a list of two addresses `a`
        // and `b` stores `a`. For a null or empty list, `mEmail` keeps its previous value while
        // the list field is still replaced, so the list and the column can disagree.
        if (email != null && email.size() > 0) {
            this.mEmail = email.get(0);
        }
        this.email = email;
    }

    public ArrayList<String> getMobile() {
        return mobile;
    }

    public void setMobile(ArrayList<String> mobile) {
        // Same rule as `setEmail`: the first number goes to `mMobile`, and a null or empty list
        // leaves `mMobile` unchanged.
        if (mobile != null && mobile.size() > 0) {
            this.mMobile = mobile.get(0);
        }
        this.mobile = mobile;
    }

    public ArrayList<String> getTelephone() {
        return telephone;
    }

    public void setTelephone(ArrayList<String> telephone) {
        // Same rule as `setEmail`: the first number goes to `mTelephone`, and a null or empty list
        // leaves `mTelephone` unchanged.
        if (telephone != null && telephone.size() > 0) {
            this.mTelephone = telephone.get(0);
        }
        this.telephone = telephone;
    }

    /**
     * Reads the stored single value. Nothing in this class rebuilds the `email` list from it, so
     * after a value is set here the list may still be empty.
     */
    public String getmEmail() {
        return mEmail;
    }

    /**
     * Sets only the column value and leaves the `email` list untouched. Code that needs both in
     * step must also call `setEmail`.
     */
    public void setmEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getmMobile() {
        return mMobile;
    }

    /**
     * Sets only the stored mobile value and does not touch the `mobile` list.
     */
    public void setmMobile(String mMobile) {
        this.mMobile = mMobile;
    }

    public String getmTelephone() {
        return mTelephone;
    }

    /**
     * Sets only the stored telephone value and does not touch the `telephone` list.
     */
    public void setmTelephone(String mTelephone) {
        this.mTelephone = mTelephone;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getStid() {
        return stid;
    }

    public void setStid(String stid) {
        this.stid = stid;
    }

    public int getCangotuserinfo() {
        return cangotuserinfo;
    }

    public void setCangotuserinfo(int cangotuserinfo) {
        this.cangotuserinfo = cangotuserinfo;
    }

    /**
     * Returns the persisted sorting value, which is null unless it was set or loaded, because the
     * field has no default.
     */
    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    public int getIsFriend() {
        return isFriend;
    }

    public void setIsFriend(int isFriend) {
        this.isFriend = isFriend;
    }

    public int getIsCollection() {
        return isCollection;
    }

    public void setIsCollection(int isCollection) {
        this.isCollection = isCollection;
    }

    public boolean isMsgNotice() {
        return msgNotice;
    }

    public void setMsgNotice(boolean msgNotice) {
        this.msgNotice = msgNotice;
    }
}
