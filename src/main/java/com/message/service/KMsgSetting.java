/*
 * Holds the configuration a client hands to KMsgService: service name, app authentication text and
 * ids, user credentials, security mode, notification settings and connection flags. It implements
 * Parcelable so it can cross process boundaries. The private Parcel constructor reads the fields
 * in exactly the order writeToParcel writes them. The app id and the company id are both derived
 * from one 32-bit appId4 value, the same way in the main constructor and in setSettingItem.
 */
package com.message.service;

import android.app.Notification;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;

public class KMsgSetting  implements Parcelable{
    public static final String USE_SYSTEM_ACCOUNT_KEY = "use_system_account";

    public static final String HIDE_GROUPS_KEY = "hide_groups";

    public static final String ACCOUNT_USERNAME_KEY = "account_username";

    public static final String ACCOUNT_PASSWORD_KEY = "account_password";

    public static final String ACCOUNT_SYSTEM_TYPE_KEY = "account_system_type";

    public static final String NOTIFICATION_VIBRATE_KEY = "notification_vibrate";

    public static final String NOTIFICATION_SOUND_KEY = "notification_sound";

    public static final String CHAT_HISTORY_KEY = "settings_chat_history_path";

    /**
     * Values intended for securityMode. They are stored as given, and none is checked here.
     */
    public static final int MSG_ENCRYPT_NORMAL = 0;
    public static final int MSG_ENCRYPT_DES = 1;
    public static final int MSG_ENCRYPT_AES = 2;
    public static final int MSG_ENCRYPT_RSA = 3;

    private String serviceName;
    private String appAuthText;
    private int authTextVersion;
    private int appId4;
    private int commanyId;
    private int appId;
    private String authUser;
    private String userAuthText;
    private boolean needAuthUser;
    private int securityMode;
    private String pacakgeCRC;
    private String activity;
    private int     NotfiyFlags;
    private int     NotfiyDefaults;
    private int     SmallIconId;
    private String notifyStr;
    private String ringtone;

    /**
     * Reconnection starts allowed and the certificate and compression options start off. They
     * change only through their setters or through a Parcel.
     */
    private  boolean compressionEnabled = false;
    private  boolean reconnectionAllowed = true;
    private  boolean verifyChainEnabled = false;
    private  boolean verifyRootCAEnabled = false;
    private  boolean selfSignedCertificateEnabled = false;
    /**
     * Rebuilds an instance from a Parcel. Every read must match writeToParcel in type and order,
     * because a change on one side alone shifts every later field. Booleans travel as bytes, and
     * only the value 1 reads as true.
     */
    private KMsgSetting(Parcel in) {
        serviceName = in.readString();
        appAuthText = in.readString();
        authTextVersion = in.readInt();
        appId4 = in.readInt();
        commanyId = in.readInt();
        appId = in.readInt();
        activity = in.readString();
        authUser = in.readString();
        userAuthText = in.readString();
        needAuthUser = in.readByte()==1;
        securityMode = in.readInt();
        pacakgeCRC = in.readString();
         NotfiyFlags=in.readInt();
         NotfiyDefaults=in.readInt();
         SmallIconId=in.readInt();
         notifyStr=in.readString();
         ringtone=in.readString();
         reconnectionAllowed=in.readByte()==1;
         compressionEnabled=in.readByte()==1;
         verifyChainEnabled=in.readByte()==1;
         verifyRootCAEnabled=in.readByte()==1;
         selfSignedCertificateEnabled=in.readByte()==1;
    }

    /**
     * Short form of the main constructor with no user kid, needAuthUser false, security mode 0
     * (MSG_ENCRYPT_NORMAL) and an empty package CRC.
     */
    public KMsgSetting(String servieName,String authText ,int versionCode,int appid4,String _activity)
    {
        this(servieName,authText,versionCode,appid4,"",false,0,"",_activity);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceName);
        dest.writeString(appAuthText);
        dest.writeInt(authTextVersion);
        dest.writeInt(appId4);
        dest.writeInt(commanyId);
        dest.writeInt(appId);
        dest.writeString(activity);
        dest.writeString(authUser);
        dest.writeString(userAuthText);
        // Booleans are written as 1 or 0 so that the Parcel constructor's check for 1 restores
        // them exactly.
        dest.writeByte((byte) (this.needAuthUser?1:0));
        dest.writeInt(securityMode);
        dest.writeString(pacakgeCRC);
        dest.writeInt(NotfiyFlags);
        dest.writeInt(NotfiyDefaults);
        dest.writeInt(SmallIconId);
        dest.writeString(notifyStr);
        dest.writeString(ringtone);

        dest.writeByte((byte) (this.reconnectionAllowed?1:0));
        dest.writeByte((byte) (this.compressionEnabled?1:0));
        dest.writeByte((byte) (this.verifyChainEnabled?1:0));
        dest.writeByte((byte) (this.verifyRootCAEnabled?1:0));
        dest.writeByte((byte) (this.selfSignedCertificateEnabled?1:0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this Creator to unparcel instances passed through AIDL calls or intents.
     */
    public static final Creator<KMsgSetting> CREATOR = new Creator<KMsgSetting>() {
        public KMsgSetting createFromParcel(Parcel in) {
            return new KMsgSetting(in);
        }

        public KMsgSetting[] newArray(int size) {
            return new KMsgSetting[size];
        }
    };

    public KMsgSetting(String servieName,String authText ,int versionCode,int appid4,String authUserKid,boolean needAuth,int mode,String packageCRC,String _activity) {
        serviceName=servieName;
        appAuthText=authText;
        authUser=authUserKid;
        // userAuthText starts empty whatever needAuth says. setLoginUser or setUserAuthText fill
        // it in later.
        userAuthText="";
        needAuthUser=needAuth;
        securityMode=mode;
        authTextVersion = versionCode;
        appId4 = appid4;
        // The low 10 bits become the app id, so appid4 = 0x12345 (74565) gives appId 0x345 (837).
        appId = appId4 & 0x3FF;
        // The remaining bits become the company id. They are read as unsigned by masking into a
        // long before the shift, so 0x12345 gives 72 and -1 gives 0x3FFFFF rather than a negative
        // number.
        commanyId = (int)((appid4 & 0xffffffffL) >> 10);
        pacakgeCRC = packageCRC;
        activity=_activity;
        // Default notification settings are auto-cancel, sound and vibration, and the system
        // default notification sound. SmallIconId stays 0 until setNotifySetting is called.
        NotfiyFlags=Notification.FLAG_AUTO_CANCEL;
        NotfiyDefaults=Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE;
        notifyStr="消息到达";
        ringtone= Settings.System.DEFAULT_NOTIFICATION_URI.toString();
    }
    /**
     * Replaces every notification field at once. These are the values that
     * KMsgService.sendNotification reads for flags and defaults.
     */
    public void setNotifySetting(int notfiyFlgas,int notifyDefaults ,int smallIconId,String notifyString,String uRingtoneRef)
    {
        NotfiyFlags=notfiyFlgas;
        NotfiyDefaults=notifyDefaults;
        notifyStr=notifyString;
        ringtone=uRingtoneRef;
        SmallIconId=smallIconId;
    }

    public int getSmallIconId()
    {
        return SmallIconId;
    }

    public int getNotifyFlags()
    {
        return NotfiyFlags;
    }
    public int getNotifyDefaults()
    {
        return NotfiyDefaults;
    }
    public String getNotifyStr()
    {
        return notifyStr;
    }
    public String getRingtone()
    {
        return ringtone;
    }

    public String getNotifyActivity()
    {
        return activity;
    }

    public void setNotifyActivity(String activity)
    {
        this.activity=activity;
    }


    public String getUserKid() {
        return authUser;
    }
    public void setUserKid(String kid) {
        authUser = kid;
    }

    /**
     * Sets the user and the password and turns needAuthUser on in one call.
     */
    public void setLoginUser(String kid,String pwd) {
        authUser = kid;
        userAuthText = pwd;
        needAuthUser = true;
    }
    public void setUserAuthText(String authText) {
        userAuthText = authText;
    }
    public String getUserAuthText() {
        return userAuthText;
    }


    public int getAppId4() { return appId4; }

    /**
     * Fills in a fixed default service name and notification activity.
     */
    public KMsgSetting( String appAuthText,int ver,int appid4) {
        this("cn.zenlatra.kmsg.BaseService", appAuthText, ver,appid4, "com.message.ui.MessageList");
    }

    /**
     * Recomputes appId and commanyId from the new appid4 with the same split as the constructor,
     * so all three agree again.
     */
    public void setSettingItem(String appAuthText, int ver, int appid4){
        authTextVersion = ver;
        appId4 = appid4;
        appId = appId4 & 0x3FF;
        this.appAuthText = appAuthText;
        commanyId = (int)((appid4 & 0xffffffffL) >> 10);
    }

    public int getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(int d) {
        this.securityMode = d;
    }

    public int getAuthTextVersion() {
        return authTextVersion;
    }

    public void setAuthTextVersion(int code) {
        this.authTextVersion = code;
    }

    public int getAppId() {
        return appId;
    }

    /**
     * Sets appId without touching appId4, so the two can disagree after this call.
     */
    public void setAppId(int appid) {
        this.appId = appid;
    }

    public int getCommpanyId() {
        return commanyId;
    }

    /**
     * Sets commanyId without touching appId4, so the two can disagree after this call.
     */
    public void setCommpanyId(int companyBits) {
        this.commanyId = companyBits;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getPackageCRC() {
        return pacakgeCRC;
    }

    public void setPackageCRC(String CRC) {
        this.pacakgeCRC = CRC;
    }

    public String getAppAuthText() {
        return appAuthText;
    }

    public void setAppAuthText(String authText) {
        this.appAuthText = authText;
    }

    public String getAuthUser() {
        return authUser;
    }

    public void setAuthUser(String authUser) {
        this.authUser = authUser;
    }

    public void setNeedAuthUser(boolean need) {
        this.needAuthUser = need;
    }

    public boolean getNeedAuthUser() {
        return this.needAuthUser;
    }

    public boolean getReconnectionAllowed() {
        return reconnectionAllowed;
    }
    public void setReconnectionAllowed(boolean enabled) {
    	reconnectionAllowed=enabled;
    }
    public void setCompressionEnabled(boolean enabled) {
    	compressionEnabled=enabled;
    }
    public boolean getCompressionEnabled() {
    	return compressionEnabled;
    }

    public void setVerifyChainEnabled(boolean enabled) {
    	verifyChainEnabled=enabled;
    }
    public boolean getVerifyChainEnabled() {
    	return verifyChainEnabled;
    }
    public void setVerifyRootCAEnabled(boolean enabled) {
    	verifyRootCAEnabled=enabled;
    }
    public boolean getVerifyRootCAEnabled() {
    	return verifyRootCAEnabled;
    }

    public void setSelfSignedCertificateEnabled( boolean enabled ){
    	selfSignedCertificateEnabled=enabled;
    }
    /**
     * Returns the selfSignedCertificateEnabled flag. This no-argument overload is the field's only
     * reader.
     */
    public boolean setSelfSignedCertificateEnabled( ){
    	return selfSignedCertificateEnabled;
    }

}
