/*
 * Defines a chat message value object that crosses process boundaries through Android's Parcel.
 * Callers build it with a constructor or with createKMsg, which stamps a per-process UI id and the
 * current time, then fill fields with setters. writeToParcel and the Parcel constructor must stay
 * field-for-field in the same order, with the group id and each recipient written only when
 * present. Recipients live either in m_DesKid1 alone or in the m_toKids list, and getToNum and
 * getToKids fall back to the single recipient while the list is null. Version request and
 * certificate response entries travel as a count followed by that many entries.
 */
package cn.zenlatra.kmsg.service;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Vector;

public class KMessage implements Parcelable {

	public static final String EXTRA_FROM = "from";
	public static final String EXTRA_TO = "to";
	public static final String EXTRA_MSG = "msg";
	public static final String EXTRA_THUMB = "thumbData";
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_TIME = "time";
	public static final String EXTRA_MSGID = "msgid";
	public static final String EXTRA_ENCRYPT_TYPE = "typeDesString";
	public static final String EXTRA_FILENAME = "filename";
	public static final String EXTRA_TYPE = "type";

	/**
	 * Values for m_Type; getMessageTypeDesString gives display labels only for types 2 through 13.
	 */
	public static final int MSG_TYPE_UNKNOW = -1;
	public static final int MSG_TYPE_TEXT=1; //文本消息
	public static final int MSG_TYPE_IMAGE=2; //图片消息
	public static final int MSG_TYPE_AUDIO=3; //语音消息
	public static final int MSG_TYPE_VIDEO=4; //视频消息
	public static final int MSG_TYPE_MAP = 5;
	public static final int MSG_TYPE_PHONEBOOK = 6;//个人名片
	public static final int MSG_TYPE_KMSGCONTACT = 7;
	public static final int MSG_TYPE_HTML = 8;
	public static final int MSG_TYPE_HTMLLIST = 9;
	public static final int MSG_TYPE_APP=10; //应用消息
	public static final int MSG_TYPE_CETIFYCATE=11;
	public static final int MSG_TYPE_KEY=12;
	public static final int MSG_TYPE_TEACHER=13;
	public static final int MSG_TYPE_RETURN=14;
	public static final int MSG_TYPE_RETURN_RESULT=15;
	public static final int MSG_TYPE_New_FRIEND_NOTE=16;//新朋友通知
	public static final int MSG_TYPE_USER_DEFINE=127;

	/**
	 * Values for m_EnryptType; the shorter constructors default to MSG_ENCRYPT_NORMAL.
	 */
	public static final int MSG_ENCRYPT_NORMAL = 0;
	public static final int MSG_ENCRYPT_DES = 1;	
	public static final int MSG_ENCRYPT_AES = 2;

	public static final int MSG_ENCRYPT_RSA = 3;

	/**
	 * Values for m_ActionType, laid out as bit flags: MSG_ACTION_TYPE_BACK_SIGN 0x0300 equals BACK
	 * 0x0100 OR SIGN 0x0200.
	 */
	public static final int MSG_ACTION_TYPE_NORMAL = 0x0000;
	public static final int MSG_ACTION_TYPE_BACK=0x0100;
	public static final int MSG_ACTION_TYPE_SIGN = 0x0200;
	public static final int MSG_ACTION_TYPE_BACK_SIGN = 0x0300;
	/**
	 * Process-wide counter handed out by createKMsg, starting at 1 and advanced after each use; it
	 * is not parceled.
	 */
	private static int _uimsgId = 1;
	public int m_Type;
	public String m_Msg;
	public String m_Url;
	public String m_ExtendMsg;

	public long m_msgId;
	/**
	 * 时间
	 */
	public long m_msgTime;

	public String m_SrcKid;
	public String m_DesKid1;
	public int m_UIMsgId;
	public int m_status;
	public String m_attachpath;
	/**
	 * Parceled last; a null array survives the round trip as null, because Parcel.createByteArray
	 * returns null for what writeByteArray(null) writes.
	 */
	private byte[] m_extends; 
	public int m_ActionType;
	public int m_EnryptType;
	/**
	 * Not written by writeToParcel, so a parceled copy reads it back as 0.
	 */
	public int m_attachFileSize;
	/**
	 * While null, the message counts as addressed to m_DesKid1 alone.
	 */
	public Vector<String> m_toKids;
	public boolean m_bSendOut;
	public boolean m_bGroup;
	public int m_nGroupId;
	public int ver;// 版本号
	public String cert;// 证书
	public boolean bzip; // 是否经过压缩
	public boolean isTop;// 是否置顶

	/**
	 * Only the first verInfoReqCount or verInfoRespCount slots are parceled, so each count must
	 * not exceed its array's length and those slots must be non-null before writeToParcel.
	 */
	public int verInfoReqCount;// 版本号数组个数
	public int verInfoRespCount;// 证书数组个数

	/**
	 * Start with five slots; the Parcel constructor swaps in a larger array only when the incoming
	 * count exceeds the length. The entry classes are inner, not static, so creating one needs an
	 * enclosing message, as in the Parcel constructor's new VerInfoReq().
	 */
	public VerInfoReq verInfoReqArray[] = new VerInfoReq[5];
	public VerInfoResp verInfoRespArray[] = new VerInfoResp[5];

	// 版本号信息
	public class VerInfoReq {
		public String encryType;// 加密类型
		public int ver;// 版本号
	}

	// 证书信息
	public class VerInfoResp {
		public String encryType;// 加密类型
		public int ver;// 版本号
		public String cert;// 证书
	}

	public KMessage(int type,int uimsgid) {
		this(type,uimsgid,"","","");
	}

	public KMessage(int type,int uimsgid,String desKid1) {
		this(type,uimsgid,"",desKid1,"");
	}

	public KMessage(int type,int uimsgid,String srckid, String desKid1) {
		this(type,uimsgid,srckid,desKid1,"");
	}

	/**
	 * Sets the strings to empty rather than null and leaves the recipient list, group fields,
	 * status and attachment fields at their Java defaults (null, false or 0).
	 */
	public KMessage(int type,int uimsgid,String srckid, String desKid1,String msgBody) {
		m_Type = type;
		m_SrcKid = srckid;
		m_DesKid1 = desKid1;
		m_Msg = msgBody;
		m_Url ="";
		m_ExtendMsg="";
		m_ActionType=MSG_ACTION_TYPE_NORMAL;
		m_EnryptType = MSG_ENCRYPT_NORMAL;
		m_msgId = 0;
		m_msgTime=0;
		m_UIMsgId = uimsgid;
		m_bSendOut = false;
	}

	/**
	 * Copies every argument as given, null strings included, and leaves m_bSendOut and all other
	 * fields at their defaults.
	 */
	public KMessage(int type,int uimsgid,String srckid, String desKid1,String msgBody,String url,String extendMsg,
			int actiontype,int enrypttype,long msgid,long msgTime) {
		m_Type = type;
		m_SrcKid = srckid;
		m_DesKid1 = desKid1;
		m_Msg = msgBody;
		m_Url =url;
		m_ExtendMsg=extendMsg;
		m_ActionType= actiontype;
		m_EnryptType = enrypttype;
		m_msgId = msgid;
		m_msgTime = msgTime;
		m_UIMsgId = uimsgid;
	}

	//  从序列化后的对象中取出数据是调用,必须按照写出的顺序读入
	public KMessage(Parcel in) { 
		// Reads in exactly the order writeToParcel writes; adding, moving or removing a read here
		// without the matching write shifts every later field. The group id is present only when
		// the leading flag byte is non-zero.
		m_bGroup = in.readByte() != 0;
		if(m_bGroup){
			m_nGroupId = in.readInt();
		}
		m_Type = in.readInt();
		m_EnryptType = in.readInt();
		m_ActionType= in.readInt();
		m_msgId =  in.readLong();
		m_bSendOut = in.readByte()!=0;
		m_UIMsgId = in.readInt();
		m_status = in.readInt();
		m_SrcKid =  in.readString();
		m_DesKid1 =  in.readString();
		m_Msg =  in.readString();
		m_msgTime = in.readLong();
		m_Url = in.readString();
		m_ExtendMsg = in.readString();
		m_attachpath = in.readString();
		// A count of 0 leaves m_toKids null, so an empty list from the sender comes back as null
		// and getToNum then reports 1, not 0.
		int toKidNum = in.readInt();
		if(toKidNum != 0){
			for(int k=0;k<toKidNum;k++){
				String kid = in.readString();
				addToKid(kid);
			}
		}
		ver = in.readInt();
		cert = in.readString();
		bzip = in.readByte()!=0;
		isTop = in.readByte()!=0;
		verInfoReqCount = in.readInt();
		// Rejects a count larger than the bytes left, before any array is sized from it; every
		// entry takes more than one byte, so a well-formed count never exceeds the remaining
		// bytes. A negative count reads no entries.
		if(verInfoReqCount > in.dataAvail()){
			throw new BadParcelableException("Invalid version info count: " + verInfoReqCount);
		}
		// Counts up to the current length (5 by default) reuse the existing array, and slots past
		// the count stay null.
		if(verInfoReqCount > verInfoReqArray.length){
			verInfoReqArray = new VerInfoReq[verInfoReqCount];
		}
		for(int i = 0;i < verInfoReqCount; i++){
			VerInfoReq verInfoReq = new VerInfoReq();
			verInfoReq.encryType = in.readString();
			verInfoReq.ver = in.readInt();
			verInfoReqArray[i] = verInfoReq;
		}
		verInfoRespCount = in.readInt();
		if(verInfoRespCount > in.dataAvail()){
			throw new BadParcelableException("Invalid certificate info count: " + verInfoRespCount);
		}
		if(verInfoRespCount > verInfoRespArray.length){
			verInfoRespArray = new VerInfoResp[verInfoRespCount];
		}
		for(int i = 0;i < verInfoRespCount; i++){
			VerInfoResp verInfoResp = new VerInfoResp();
			verInfoResp.encryType = in.readString();
			verInfoResp.ver = in.readInt();
			verInfoResp.cert = in.readString();
			verInfoRespArray[i] = verInfoResp;
		}
		m_extends = in.createByteArray();
	}


	public int getGroupId(){
		return m_nGroupId;
	}

	/**
	 * Any positive id marks a group message; 0 or a negative id clears the flag, and writeToParcel
	 * then omits the id, so a parceled copy reads m_nGroupId as 0.
	 */
	public void setGroupId( int id ){
		m_nGroupId = id;
		if(m_nGroupId>0){
			m_bGroup=true;
		}else{
			m_bGroup=false;
		}
	}

	public boolean isGroupMsg(){
		return m_bGroup;
	}

	// 未设置接收者列表时按单个接收者计
	public int getToNum(){
		// An existing but emptied list gives 0, e.g. after clearToKid or after setKids(null) on a
		// list that already exists.
		return m_toKids==null ? 1: m_toKids.size();
	}

	public String[] getToKids(){
		String[] retStr;
		// Returns a new array either way, so changing it leaves m_toKids untouched; with no list
		// the result is a one-element array holding m_DesKid1, which may be null.
		if(m_toKids!= null){
			retStr = new String[m_toKids.size()];
			m_toKids.copyInto(retStr);
		}else{
			retStr = new String[]{m_DesKid1};
		}
		return retStr;
	}

	/**
	 * Creates the list on first use; duplicates and nulls are appended as given.
	 */
	public void addToKid( String kid){
		if(m_toKids == null){
			m_toKids = new Vector<String>();
		}
		m_toKids.add(kid);
	}

	public void clearToKid(){
		// Expects the list to exist already, made by addToKid or setKids; it is emptied, not reset
		// to null.
		m_toKids.clear();		
	}

	public void setSendOut(boolean b){
		m_bSendOut = b;
	}

	public boolean isSendOut(){
		return m_bSendOut;
	}

	public void setKids(Vector<String> kids){
		// Copies the given elements rather than keeping the caller's Vector. A null argument
		// empties an existing list but keeps it non-null, so getToNum drops from the fallback 1 to
		// 0 only if a list existed before.
		if(kids != null){
			if(m_toKids == null){
				m_toKids = new Vector<String>();
			}else{
				m_toKids.clear();
			}
			m_toKids.addAll(kids);
		}
		else
		{
			if(m_toKids != null)
				m_toKids.clear();
		}
	}

	public void setStatus(int status){
		m_status = status;
	}

	public int getStatus(){
		return m_status;
	}

	public String getAttachPath(){
		return m_attachpath;
	}
	public void setAttachPath(String path){
		m_attachpath=path;
	}
	public void setMsgTime(long time){
		m_msgTime=time;
	}
	public long getMsgTime(){
		return m_msgTime;
	}

	public static KMessage createKMsg(int type){
		// Takes the current counter value as the UI id, then advances it: the first call gets 1,
		// the next 2.
		KMessage msg = new KMessage(type,_uimsgId);
		_uimsgId++;
		Date date = new Date();
		// Date.getTime() is milliseconds since the epoch, so the stored time is in microseconds,
		// e.g. 1,500 ms becomes 1,500,000.
		msg.setMsgTime(date.getTime()*1000);

		return msg;
	}

	public void setUIMsgId(int id){
		m_UIMsgId = id;
	}

	public int getUIMsgId(){
		return m_UIMsgId;
	}

	public int getActionType(){
		return m_ActionType;
	}

	public int getEnryptType(){
		return m_EnryptType;
	}

	public void setEnryptType(int type){
		m_EnryptType = type;
	}

	public void setActionType(int type){
		m_ActionType= type;
	}

	public void setUrl(String url)
	{
		m_Url = url;
	}

	public String getUrl()
	{
		return m_Url;
	}

	public String getExtendMsg()
	{
		return m_ExtendMsg;
	}

	public void setExtendMsg(String s)
	{
		this.m_ExtendMsg = s ;
	}

	public int getMsgType()
	{
		return m_Type;
	}


	public void setMsgType(int type)
	{
		m_Type = type;
	}

	public long getMsgId()
	{
		return m_msgId;
	}

	public void setMsgId(long mid)
	{
		m_msgId = mid ;
	}

	public String getFrom(){
		return getSrcKid();
	}

	public String getSrcKid(){
		return m_SrcKid;
	}

	public void setSrcKid(String mid){
		m_SrcKid = mid;
	}

	public String getDesKid(){
		return m_DesKid1;
	}

	public void setDesKid(String mid){
		m_DesKid1= mid;
	}

	public String getMsgBody(){
		return m_Msg;
	}

	public void setFileSize(int size){
		m_attachFileSize = size;
	}

	public int getFileSize(){
		return m_attachFileSize;
	}

	public void setMsgBody(String mid){
		m_Msg = mid;
	}

	public void setExtends(byte[] data){
		m_extends = data;
	}

	public byte[] getExtends(){
		return m_extends;	
	}


	// 需要的版本号
	public int getVer() {
		return ver;
	}

	public void setVer(int ver) {
		this.ver = ver;
	}

	// 证书
	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	// 版本号数组个数
	public int getVerInfoReqCount() {
		return verInfoReqCount;
	}

	public void setVerInfoReqCount(int verInfoReqCount) {
		this.verInfoReqCount = verInfoReqCount;
	}

	// 证书数组个数
	public int getVerInfoRespCount() {
		return verInfoRespCount;
	}

	public void setVerInfoRespCount(int verInfoRespCount) {
		this.verInfoRespCount = verInfoRespCount;
	}

	// 版本号数组
	public VerInfoReq[] getVerInfoReqArray() {
		return verInfoReqArray;
	}

	public void setVerInfoReqArray(VerInfoReq[] verInfoReqArray) {
		this.verInfoReqArray = verInfoReqArray;
	}

	// 证书数组
	public VerInfoResp[] getVerInfoRespArray() {
		return verInfoRespArray;
	}

	public void setVerInfoRespArray(VerInfoResp[] verInfoRespArray) {
		this.verInfoRespArray = verInfoRespArray;
	}

	// 是否经过压缩
	public boolean getBzip() {
		return bzip;
	}

	public void setBzip(boolean bzip) {
		this.bzip = bzip;
	}

	// 是否置顶
	public boolean isTop(){
		return isTop;
	}

	public void setTop(boolean top){
		isTop = top;
	}
	public static String getMessageTypeDesString(int type){
		String msg = null;
		// Returns null for MSG_TYPE_TEXT (case 1) and for every type without a case, such as
		// MSG_TYPE_RETURN, MSG_TYPE_New_FRIEND_NOTE and MSG_TYPE_USER_DEFINE, so callers must
		// handle null. HTML and HTML list share one label, as do the certificate and key types.
		switch (type) {
		case 1:
			break;
		case MSG_TYPE_IMAGE:
			msg = "[图片]";
			break;
		case MSG_TYPE_AUDIO:
			msg = "[语音]";
			break;
		case MSG_TYPE_VIDEO:
			msg = "[视频]";
			break;
		case MSG_TYPE_MAP:
			msg = "[位置]";
			break;
		case MSG_TYPE_PHONEBOOK:
			msg = "[电话本]";
			break;
		case MSG_TYPE_KMSGCONTACT:
			msg = "[通信录]";
			break;
		case MSG_TYPE_HTML:
			msg = "[网页]";
			break;
		case MSG_TYPE_HTMLLIST:
			msg = "[网页]";
			break;
		case MSG_TYPE_APP:
			msg = "[应用]";
			break;
		case MSG_TYPE_CETIFYCATE:
			msg = "[系统]";
			break;
		case MSG_TYPE_KEY:
			msg = "[系统]";
			break;
		case MSG_TYPE_TEACHER:
			msg = "[教师]";
			break;
		default:
			break;
		}
		return msg;
	}
	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// This order is the wire format read back by the Parcel constructor; the group id follows
		// the flag byte only for group messages.
		dest.writeByte((byte) (m_bGroup ? 1 : 0));
		if(m_bGroup){
			dest.writeInt(m_nGroupId);
		}
		dest.writeInt(m_Type);
		dest.writeInt( m_EnryptType);
		dest.writeInt(m_ActionType);
		dest.writeLong(m_msgId);
		dest.writeByte((byte) (m_bSendOut ? 1 : 0));
		dest.writeInt(m_UIMsgId);
		dest.writeInt(m_status);
		dest.writeString(m_SrcKid);
		dest.writeString(m_DesKid1);
		dest.writeString(m_Msg);
		dest.writeLong(m_msgTime);
		dest.writeString(m_Url);
		dest.writeString(m_ExtendMsg);
		dest.writeString(m_attachpath);
		// A null list and an empty one both write a count of 0.
		if(m_toKids == null ){
			dest.writeInt(0);
		}else{
			int toKidNum = m_toKids.size();
			dest.writeInt(toKidNum);
			for(int k=0;k<toKidNum;k++){
				String kid = m_toKids.get(k);
				dest.writeString(kid);
			}
		}
		dest.writeInt(ver);
		dest.writeString(cert);
		dest.writeByte((byte) (bzip ? 1 : 0));
		dest.writeByte((byte) (isTop ? 1 : 0));
		// Writes exactly count entries from the front of each array; a null slot within the count,
		// or a count past the array's end, throws while writing, so set each count and fill its
		// array together.
		dest.writeInt(verInfoReqCount);
		for(int i = 0;i < verInfoReqCount; i++){
			VerInfoReq verInfoReq = verInfoReqArray[i];
			dest.writeString(verInfoReq.encryType);
			dest.writeInt(verInfoReq.ver);
		}
		dest.writeInt(verInfoRespCount);
		for(int i = 0;i < verInfoRespCount; i++){
			VerInfoResp verInfoResp = verInfoRespArray[i];
			dest.writeString(verInfoResp.encryType);
			dest.writeInt(verInfoResp.ver);
			dest.writeString(verInfoResp.cert);
		}
		dest.writeByteArray(m_extends);
	}

	// Parcelable 反序列化所需
	public static final Creator<KMessage> CREATOR = new Creator<KMessage>() {
		// 创建实例
		public KMessage createFromParcel(Parcel in) {
			//   将序列化对象中的数据读取出来重新构造
			return new KMessage(in);
		}

		//  创建指定长度的数组
		public KMessage[] newArray(int size) {
			return new KMessage[size];
		}
	};

}
