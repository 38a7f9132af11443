/*
 * Holds one attachment-style message: a type code, encryption and action codes, server and UI
 * message ids, source and destination ids, a body, a url, an extra text and an optional byte
 * payload. The constructors fill the core fields, set the url and extra text to empty strings, and
 * set the numeric codes to 0. writeToParcel and the private Parcel constructor move every field
 * across a Parcel in one fixed order, and CREATOR uses that constructor to rebuild instances.
 */
package cn.zenlatra.kmsg.service;

import android.os.Parcel;
import android.os.Parcelable;

public class KAttachMessage implements Parcelable
{
    /**
     * Encryption codes stored in m_EnryptType through setEnryptType; this class only stores and
     * parcels them and does not act on them.
     */
    public static final int MSG_ENCRYPT_NORMAL = 0;
    public static final int MSG_ENCRYPT_DES = 1;
    public static final int MSG_ENCRYPT_AES = 2;
    public static final int MSG_ENCRYPT_RSA = 3;

    /**
     * Message type codes passed as the type argument of the constructors and returned by
     * getMsgType.
     */
    public static final int MSG_TYPE_TEXT = 1;
    public static final int MSG_TYPE_IMAGE = 2;
    public static final int MSG_TYPE_AUDIO = 3;
    public static final int MSG_TYPE_VIDEO = 4;
    public static final int MSG_TYPE_MAP = 5;
    public static final int MSG_TYPE_PHONEBOOK = 6;
    public static final int MSG_TYPE_KMSGCONTACT = 7;
    public static final int MSG_TYPE_HTML = 8;
    public static final int MSG_TYPE_HTMLLIST = 9;
    public static final int MSG_TYPE_APP = 10;
    public static final int MSG_TYPE_CETIFYCATE = 11;// 证书
    public static final int MSG_TYPE_KEY = 12;// 密钥

    public static final int MSG_ACTION_TYPE_NORMAL = 0;
    /**
     * Action types are bit flags: SIGN is 512 and BACK is 256, so BACK_SIGN is 768, and a flag can
     * be tested with a bitwise AND, e.g. (768 & MSG_ACTION_TYPE_SIGN) != 0.
     */
    public static final int MSG_ACTION_TYPE_SIGN = 1 << 9;
    public static final int MSG_ACTION_TYPE_BACK = 1 << 8;
    public static final int MSG_ACTION_TYPE_BACK_SIGN = MSG_ACTION_TYPE_BACK
            | MSG_ACTION_TYPE_SIGN;

    public static final Parcelable.Creator<KAttachMessage> CREATOR = new Parcelable.Creator<KAttachMessage>()
    {
        @Override
        public KAttachMessage createFromParcel(Parcel source)
        {
            return new KAttachMessage(source);
        }

        @Override
        public KAttachMessage[] newArray(int size)
        {
            return new KAttachMessage[size];
        }
    };

    /**
     * UI-side message id, set by the constructors or setUIMsgId and carried through the parcel
     * alongside m_msgId.
     */
    private int m_UIMsgId;

    public void setUIMsgId(int uiMsgId)
    {
        m_UIMsgId = uiMsgId;
    }

    public int getUIMsgId()
    {
        return m_UIMsgId;
    }
    private int m_Type;
    private int m_ActionType;
    private int m_EnryptType;
    private int m_msgId;
    private String m_DesKid;
    private String m_SrcKid;
    private String m_Msg;
    private String m_Url;

    /**
     * Optional raw payload that stays null unless setExtends is called; writeByteArray and
     * createByteArray carry a null array across as null.
     */
    private byte[] m_extends;

    public int getActionType()
    {
        return m_ActionType;
    }

    public int getEnryptType()
    {
        return m_EnryptType;
    }

    public void setEnryptType(int type)
    {
        this.m_EnryptType = type;
    }

    public void setActionType(int type)
    {
        this.m_ActionType = type;
    }

    public void setUrl(String url)
    {
        this.m_Url = url;
    }

    public String getUrl()
    {
        return this.m_Url;
    }

    public String getExtendMsg()
    {
        return m_ExtendMsg;
    }

    public void setExtendMsg(String extendMsg)
    {
        this.m_ExtendMsg = extendMsg;
    }

    private String m_ExtendMsg;

    public int getMsgType()
    {
        return m_Type;
    }

    public void setMsgType(int type)
    {
        m_Type = type;
    }

    public int getMsgId()
    {
        return m_msgId;
    }

    public void setMsgId(int mid)
    {
        m_msgId = mid;
    }

    public String getSrcKid()
    {
        return m_SrcKid;
    }

    public void setSrcKid(String mid)
    {
        m_SrcKid = mid;
    }

    public String getDesKid()
    {
        return m_DesKid;
    }

    public void setDesKid(String mid)
    {
        m_DesKid = mid;
    }

    public String getMsgBody()
    {
        return m_Msg;
    }

    public void setMsgBody(String mid)
    {
        m_Msg = mid;
    }

    public void setExtends(byte[] data)
    {
        m_extends = data;
    }

    public byte[] getExtends()
    {
        return m_extends;
    }

    /**
     * Must read in exactly the order writeToParcel writes. That is five ints (type, encryption
     * before action, msg id, UI msg id), then five strings (src, des, body, url, extend), then
     * the extension bytes.
     */
    private KAttachMessage(Parcel in)
    {
        m_Type = in.readInt();
        m_EnryptType = in.readInt();
        m_ActionType = in.readInt();
        m_msgId = in.readInt();
        m_UIMsgId=in.readInt();
        m_SrcKid = in.readString();
        m_DesKid = in.readString();
        m_Msg = in.readString();
        m_Url = in.readString();
        m_ExtendMsg = in.readString();
        m_extends = in.createByteArray();
    }

    public KAttachMessage(int type, int uiMsgId)
    {
        // The shorter constructors all chain to the five-argument one, passing empty strings for
        // the missing ids and body, so those fields start as "" rather than null.
        this(type,uiMsgId, "", "", "");
    }


    public KAttachMessage(int type, int uiMsgId,String toId)
    {
        this(type,uiMsgId, "", toId, "");
    }

    public KAttachMessage(int type, int uiMsgId,String fromId, String toId)
    {
        this(type,uiMsgId, fromId, toId, "");
    }


    public KAttachMessage(int type, int uiMsgId,String fromId, String toId, String message)
    {
        m_Type = type;
        m_SrcKid = fromId;
        m_DesKid = toId;
        m_Msg = message;
        // The url and extra text start empty, and the action, encryption and server message id
        // start at 0; only the setters change them afterwards.
        m_Url= m_ExtendMsg="";
        m_ActionType=m_EnryptType=m_msgId=0;
        m_UIMsgId=uiMsgId;
        
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Field order here must match the Parcel constructor exactly; adding or reordering a write
        // without the matching read shifts every field after it.
        dest.writeInt(m_Type);
        dest.writeInt(m_EnryptType);
        dest.writeInt(m_ActionType);
        dest.writeInt(m_msgId);
        dest.writeInt(m_UIMsgId);
        dest.writeString(m_SrcKid);
        dest.writeString(m_DesKid);
        dest.writeString(m_Msg);
        dest.writeString(m_Url);
        dest.writeString(m_ExtendMsg);
        dest.writeByteArray(m_extends);
    }
}
