/*
 * Holds a client record of sign text, package name, mCRC string, sign version, connect time,
 * company and app ids, two flags and notification settings, and passes it across processes as a
 * Parcelable. writeToParcel and the private Parcel constructor share one field order. The
 * notification activity, text and ringtone are left out of it, so a parceled copy has them null
 * until setNotifyActivity and setNotifySetting are called again on the receiving side. getAppId4
 * packs the company and app ids into one int.
 */
package cn.zenlatra.kmsg.service;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class RegServiceObject implements Parcelable {
	private String mSignText;
	private String mPackageName;
	private String mCRC;
	private int    mSignVersion; //version:default=0
	private long   mConnectTime;
	private int    mCommpanyId;
	private int    mAppId;
	private boolean mbMsgNeedCheckUser;
	private boolean mbPushLib;
	/**
	 * Set only through setNotifyActivity and not parceled.
	 */
	private String activity;
	
	/**
	 * Filled by setNotifySetting; flags, defaults and the small icon id are parceled, but
	 * notifyStr and ringtone are not.
	 */
	private int NotfiyFlags;
	private int NotfiyDefaults;
	private String notifyStr;
	private String ringtone;
	private int NotifySmallIconId;
	
	@Override
	public String toString(){
		// Lists the fields one per line; the small icon id is not included.
		StringBuffer sBuf = new StringBuffer();
		sBuf.append("mSignText:"+mSignText+"\n");
		sBuf.append("mPackageName:"+mPackageName+"\n");
		sBuf.append("mCRC:"+mCRC+"\n");
		sBuf.append("mSignVersion:"+mSignVersion+"\n");		
		sBuf.append("mConnectTime:"+mConnectTime+"\n");
		sBuf.append("mAppId:"+mAppId+"\n");
		sBuf.append("mbMsgNeedCheckUser:"+mbMsgNeedCheckUser+"\n");
		sBuf.append("mbPushLib:"+mbPushLib+"\n");
		sBuf.append("mCommpanyId:"+mCommpanyId+"\n");
		sBuf.append("NotfiyFlags:"+NotfiyFlags+"\n");
		sBuf.append("NotfiyDefaults:"+NotfiyDefaults+"\n");
		sBuf.append("notifyStr:"+notifyStr+"\n");
		sBuf.append("activity:"+activity+"\n");
		sBuf.append("ringtone:"+ringtone+"\n");
		return sBuf.toString();
	}
	
	 private RegServiceObject(Parcel in) {
		 // Read order must match writeToParcel: three ints, a long, three strings, the two flags
		 // as ints (non-zero is true), then the three notification ints.
		 mSignVersion = in.readInt();
		 mCommpanyId = in.readInt();
		 mAppId = in.readInt();
		 mConnectTime = in.readLong();
		 mSignText = in.readString();
		 mPackageName = in.readString();
		 mCRC = in.readString();
		 mbMsgNeedCheckUser =in.readInt()!=0?true:false;
		 mbPushLib=in.readInt()!=0?true:false;
		 NotfiyFlags=in.readInt();
		 NotfiyDefaults=in.readInt();
		 NotifySmallIconId=in.readInt();
		 Log.d("RegServiceObject","RegServiceObject = "+mbMsgNeedCheckUser+" push"+mbPushLib);
	    }
	 
	 public void setNotifyActivity(String activityName){
		 activity=activityName;
	 }
	 
	 /**
	  * Sets all five notification values at once, so a null or 0 argument overwrites the previous
	  * value.
	  */
	 public void setNotifySetting(int flags,int defaults,int smallIcon,String notifyString,String ringtoneStr){
		  NotfiyFlags=flags;
		  NotfiyDefaults=defaults;
		  notifyStr=notifyString;
		  ringtone=ringtoneStr;
		  NotifySmallIconId=smallIcon;
	 }
	 
	 public int getSmallIconId(){
		 return NotifySmallIconId;
	 }
	 
	 public int getNotifyFlags(){
		return NotfiyFlags;
	 }
	
	 public int getNotifyDefaults(){
		 return NotfiyDefaults;
	 }
		
	 public String getNotifyStr(){
		 return notifyStr;
	 }
		
	 public String getRingtone(){
		 return ringtone;
	 }
		
	 public String getNotifyActivity(){
		  return activity;
	 }
	 
	 public void setMsgNeedCheckUser(boolean b){
		 mbMsgNeedCheckUser=b;
	 }
	 
	 public boolean isMsgNeedCheckUser(){
		 return mbMsgNeedCheckUser;
	 }
	 
	 public void setUsePushLib(boolean b){
		 mbPushLib=b;
	 }
	 
	 public boolean isUsePushLib(){
		 return mbPushLib;
	 }
	 
	 /**
	  * Notification settings and the activity start unset (0 or null) until setNotifySetting and
	  * setNotifyActivity are called.
	  */
	 public RegServiceObject(String signtext,String packageName,
			 int version,long time,int commpanyId,int appId,String CRC,boolean bNeedCheckUser,boolean bPush){
		 mSignText = signtext;
		 mPackageName = packageName;
		 mSignVersion = version;
		 mConnectTime = time;
		 mCommpanyId = commpanyId;
		 mAppId = appId;
		 mCRC = CRC;
		 mbMsgNeedCheckUser=bNeedCheckUser;
		 mbPushLib=bPush;
		 Log.d("RegServiceObject","bNeedCheckUser = "+bNeedCheckUser);
	 }
	 
	 @Override
	 public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSignVersion);
		dest.writeInt(mCommpanyId);
		dest.writeInt(mAppId);
		dest.writeLong(mConnectTime);
		dest.writeString(mSignText);
		dest.writeString(mPackageName);
		dest.writeString(mCRC);
		// Booleans go out as full ints, 1 or 0, matching the readInt()!=0 checks on the reading
		// side.
		dest.writeInt(mbMsgNeedCheckUser?1:0);
		dest.writeInt(mbPushLib?1:0);
		dest.writeInt(NotfiyFlags);
		dest.writeInt(NotfiyDefaults);
		dest.writeInt(NotifySmallIconId);
		Log.d("RegServiceObject","writeToParcel = "+ (mbMsgNeedCheckUser?1:0));
	 }
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<RegServiceObject> CREATOR = new Parcelable.Creator<RegServiceObject>() {
        public RegServiceObject createFromParcel(Parcel in) {
            return new RegServiceObject(in);
        }

        public RegServiceObject[] newArray(int size) {
            return new RegServiceObject[size];
        }
    };
    
    public String getSignText(){
    	return mSignText;
    }
    
    public int getSignVersion(){
    	return mSignVersion;
    }
    
    public int getCommpanyId(){
    	return mCommpanyId;
    }
    
    public int getAppId(){
    	return mAppId;
    }
    
    public int getAppId4(){
    	// Shifts the company id above the low 10 bits and ORs in the app id, e.g. company 3 and
    	// app 5 give 3072 | 5 = 3077; an app id of 1024 or more, or a negative one, overlaps the
    	// company bits.
    	return (mCommpanyId<<10) | mAppId;
    }
    
    public long getConnectTime(){
    	return mConnectTime;
    }
    
    public void setPackageName(String name){
    	mPackageName=name;
    }
    
    public String getPackageName(){
    	return mPackageName;
    }
    
    public String getCRC(){
    	return mCRC;
    }
    
    public void setCRC(String crc){
    	mCRC = crc;
    }
    
    public void setSignText(String text){
    	mSignText = text;
    }
    
    public void setConnectTime(long time){
    	mConnectTime = time;
    }
    
    public void setSignVersion(int version){
    	mSignVersion = version;
    }
    
    public void setCommpanyId(int version){
    	// Stores its argument as the company id, which getAppId4 places above the low 10 bits.
    	mCommpanyId = version;
    }
    
    public void setAppId(int version){
    	mAppId = version;
    }
    
 
}
