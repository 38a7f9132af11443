/*
 * Bundles the messages of one group, identified by an integer group id, for transfer in a Parcel.
 * writeToParcel emits the message count, then the group id, then each KMessage through its own
 * writeToParcel. The protected Parcel constructor reads the same sequence back and rebuilds each
 * entry with KMessage's Parcel constructor.
 */
package cn.zenlatra.kmsg.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Vector;

public class GroupMsgList implements Parcelable
{

    /**
     * Static counter shared by all instances; createKMsg increases it by one on each call.
     */
    private static int _uimsgId = 0x1000000;

    public static final Parcelable.Creator<GroupMsgList> CREATOR = new Parcelable.Creator<GroupMsgList>()
    {

        @Override
        public GroupMsgList createFromParcel(Parcel source)
        {
            return new GroupMsgList(source);
        }

        @Override
        public GroupMsgList[] newArray(int size)
        {
            return new GroupMsgList[size];
        }

    };

    protected Vector<KMessage> msgList;

    protected int m_MsgCount;

    protected int m_nGroupId;

    public Vector<KMessage> getMsgList()
    {
        return msgList;
    }

    public int getGroupId()
    {
        return m_nGroupId;
    }

    public void setGroupId(int id)
    {
        m_nGroupId = id;
    }

    public int getMsgNum()
    {
        // Counts the list itself rather than m_MsgCount, so the result reflects any changes made
        // through getMsgList.
        return msgList == null ? 0 : msgList.size();
    }

    public static GroupMsgList createKMsg()
    {
        GroupMsgList msg = new GroupMsgList();
        GroupMsgList._uimsgId++;
        return msg;
    }

    public GroupMsgList(Vector<KMessage> list, int groupId)
    {
        m_nGroupId = groupId;
        if (list == null)
        {
            m_MsgCount = 0;
        }
        else
        {
            m_MsgCount = list.size();
            // Copies the caller's list, so later changes to the caller's Vector do not reach this
            // object.
            msgList = new Vector<KMessage>(list);
        }

    }

    protected GroupMsgList(Parcel in)
    {
        m_MsgCount = in.readInt();
        m_nGroupId = in.readInt();
        for (int i = 0; i < m_MsgCount; i++)
        {
            KMessage kmsg = new KMessage(in);
            // The Vector is created lazily, so a parcel with count 0 leaves msgList null rather
            // than empty.
            if (msgList == null)
            {
                msgList = new Vector<KMessage>();
            }
            msgList.add(kmsg);
        }

    }

    public GroupMsgList()
    {
       
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        if (msgList == null)
        {
            dest.writeInt(0);
        }
        else
        {
            dest.writeInt(msgList.size());
        }
        dest.writeInt(m_nGroupId);
        int toKidNum = msgList == null ? 0 : msgList.size();
        for (int i = 0; i < toKidNum; i++)
        {
            KMessage kmsg = msgList.get(i);
            kmsg.writeToParcel(dest, flags);
        }
    }

}
