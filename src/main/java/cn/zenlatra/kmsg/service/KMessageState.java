/*
 * Carries a state for one message, keyed by its UI id, together with an app id, across processes
 * as a Parcelable. The private Parcel constructor reads the three ints in the order writeToParcel
 * writes them: UI id, state, then app id.
 */
package cn.zenlatra.kmsg.service;

import android.os.Parcel;
import android.os.Parcelable;

public class KMessageState implements Parcelable {
    public static final int MSG_RESP= 10;   //消息别人收了/接收别人发的消息(我要回复)
    public static final int MSG_CLIENT = 20;    //接收到消息给UI i发 一般不会发出去
    public static final int MSG_APP = 30;     //其他应用收到了
    public static final int MSG_READ = 40;    //我读了/别人看了
    public static final int MSG_OFF = 50;     //别人不在
    public static final int MSG_NO_APP= 60;    //其他应用没收到(没安装)



	/**
	 * MSG_UNLOAD_SUCCESS 272 is 0x110, the MSG_UNLOAD_ATTACH bit 0x100 plus 0x10; neither constant
	 * is used within this class.
	 */
	public static final int MSG_UNLOAD_ATTACH=256;
	public static final int MSG_UNLOAD_SUCCESS=272;
    int mUIid;
    int mState;
    int mAppId;
    
    public KMessageState(int uiid,int state,int appid){
   	 mUIid = uiid;
     mState = state;
     mAppId = appid;
   }
    
    public void setUIID(int uiid){
    	mUIid = uiid;
    }
    
    public void setState(int state){
   	 mState = state;
    }
    
    public void setAppId(int appid){
   	 mAppId = appid;
    }
    
    public int getUIID(){
    	return mUIid;
    }
    
    public int getState(){
    	return mState;
    }
    
    public int getAppId(){
    	return mAppId;
    }
    
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<KMessageState> CREATOR = new Parcelable.Creator<KMessageState>() {
        public KMessageState createFromParcel(Parcel in) {
            return new KMessageState(in);
        }

        public KMessageState[] newArray(int size) {
            return new KMessageState[size];
        }
    };

    private KMessageState(Parcel in) {
        mUIid = in.readInt();
        mState = in.readInt();
        mAppId = in.readInt();
    }
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mUIid);
		dest.writeInt(mState);
		dest.writeInt(mAppId);
	}

}
