/*
 * Turns each incoming KMessage into an Android status-bar notification on top of the base
 * service's handling. sendNotification picks preview text by message type, then calls
 * getNameString for the title, getImage for the large icon and makeChatIntent for the tap target,
 * and reads the unread count. It finally calls Send when notices are enabled for the sender.
 * getNameString must run before getImage: it refills the shared fields isreceive, groupItem and
 * userSimpleInfo, which getImage and the posting check read. Notifications are keyed by group id
 * or contact id, so a newer message from the same conversation replaces the older notification.
 */
package com.pelnodor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.util.LogUtils;
import com.message.data.HtmlMessage;
import com.message.service.Contact;
import com.message.service.KMsgService;
import com.message.service.aidl.IChat;
import com.message.ui.CardCellItem;
import com.message.ui.Chat;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.MainActivity;
import com.message.ui.models.GroupItem;
import com.message.ui.models.NotificationMsg;
import com.message.ui.models.OrganizationStruct;
import com.message.ui.models.OrganizationStructUser;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.ExpressionUtil;
import com.message.ui.utils.KidGetUserInfoUtil;
import com.message.ui.utils.RequestHelper;
import com.message.ui.utils.TextUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.CreditsExchangeActivity;
import com.dorbelor.pm.activity.MyCouponActivity;
import com.dorbelor.pm.views.home.ActDetailActivity;

import java.util.ArrayList;

public class ImecService extends KMsgService {
    /**
     * Decides whether sendNotification posts anything for the current message; getNameString
     * resets it to true and then sets it from the group's or user's notice flag.
     */
    boolean isreceive = true;
    /**
     * Group row found by the last getNameString call for a group contact; getImage reads its image
     * path.
     */
    GroupItem groupItem;
    /**
     * User row found by the last getNameString call for a one-to-one contact, or null when none
     * matched; getImage reads its icon.
     */
    UserSimpleInfo userSimpleInfo;

    @Override
    public void sendNotification(Contact c, IChat chat, KMessage kmsg) {
        // The base service handles the message first; types 14 and 15 then stop here without a
        // notification from this class.
        super.sendNotification(c, chat, kmsg);
        if (kmsg.m_Type == 14 || kmsg.m_Type == 15)
            return;
        String msg;
        if (kmsg.m_Type == 1) {
            // The contact's KID string is parsed to get the numeric user id that picks the preview
            // path.
            long UserID = new KID(c.getKID()).getUserId();
            // Senders other than these three ids are treated as ordinary chat text, while bodies
            // from the three ids are parsed as NotificationMsg.
            if (UserID != 20201642 && UserID != 20201641 && UserID != 20201643) {
                msg = kmsg.getMsgBody();
                // The pattern matches codes f000 to f099 and f100 to f107, which is 108 expression
                // codes in all.
                String regEx = "f0[0-9]{2}|f10[0-7]";// 正则表达式，用来判断消息内是否有表情
                try {
                    // msg already holds the raw body, so if stripping throws, the preview falls
                    // back to the unmodified text.
                    msg = ExpressionUtil.getExpressionPureString(this, msg, regEx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // 通知消息
                NotificationMsg notificationMsg = new NotificationMsg(kmsg.getMsgBody());
                msg = notificationMsg.getContent();
                // Type 8 from id 20201642 also passes the friend uid, as a string, to
                // LoadUserInfo; makeChatIntent later looks up that uid's UserSimpleInfo for the
                // tap target.
                if (UserID == 20201642 && notificationMsg.getType() == 8) {// 更新信息
                    KidGetUserInfoUtil infoUtil = new KidGetUserInfoUtil();
                    infoUtil.LoadUserInfo(notificationMsg.getFriendUid() + "");
                }
            }
        } else if (kmsg.m_Type == 8) {
            HtmlMessage htmlMessage = new HtmlMessage();
            // Type 8 bodies are parsed into card items; the first card's title becomes the
            // preview, e.g. a two-card message shows card 0's mTitle.
            htmlMessage.parseKMessage(kmsg);
            ArrayList<CardCellItem> mStacks = htmlMessage.mStacks;
            if (mStacks != null && mStacks.size() != 0) {
                msg = mStacks.get(0).mTitle;
            } else {
                // With no cards, the preview falls back to the generic description for the message
                // type.
                msg = KMessage.getMessageTypeDesString(kmsg.getMsgType());
            }
        } else {
            msg = KMessage.getMessageTypeDesString(kmsg.getMsgType());
        }
        // The notification id is the group id when it is positive, else the contact id; e.g. group
        // 37 gives id 37 for every message in that group.
        int CID;
        if (c.getGroupId() > 0)
            CID = c.getGroupId();
        else
            CID = c.getID();
        // Must precede getImage and the isreceive check, because this call refreshes groupItem,
        // userSimpleInfo and isreceive.
        String title = getNameString(c);
        String content = msg;
        Bitmap btm = getImage(c);
        // The raw body is passed so makeChatIntent can parse it as a NotificationMsg for
        // notification senders.
        PendingIntent intent = makeChatIntent(chat, title, c.getKID(), kmsg.getMsgBody());

        int number = 0;
        try {
            // The unread count comes across the IChat interface; a RemoteException leaves it at 0,
            // which then goes to setNumber.
            number = chat.getUnreadMessageCount();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Holds whatever getNameString last assigned; paths there that assign nothing leave it
        // true.
        if (isreceive) {
            SharedPreferences preferences = BaseApplication.getInstance().getSharedPreferences();
            // Both preferences default to true, so sound and vibration are on until the user turns
            // them off.
            boolean isVoice = preferences.getBoolean("isVoice", true);
            boolean isVibrate = preferences.getBoolean("isVibrate", true);
            Send(isVoice, isVibrate, intent, CID, title, content, btm, number);
        }


    }

    /**
     * 获取标题名字
     */
    private String getNameString(Contact c) {
        // Returns null when no title source is found, e.g. a group id with no stored GroupItem, or
        // one of the fixed notification ids.
        String name = null;
        // Resetting first stops a previous contact's flag from carrying over when this call
        // assigns nothing.
        isreceive = true;
        try {
            if (c.getGroupId() > 0) {
                groupItem = (GroupItem) BaseApplication.getDataBaseUtils().findFirst(Selector.from(GroupItem.class).where("groupId", "=", c.getGroupId()));
                if (groupItem != null) {
                    name = groupItem.getGroupName();
                    isreceive = groupItem.isMsgNotice();
                }
            } else {
                // One-to-one contacts are looked up by the user id parsed from the KID; a miss
                // leaves userSimpleInfo null for getImage.
                userSimpleInfo = (UserSimpleInfo) BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("txid", "=", new KID(c.getKID()).getUserId()));
                if (userSimpleInfo != null) {
                    name = userSimpleInfo.getName();
                    isreceive = userSimpleInfo.isMsgNotice();
                } else {
                    long userId = new KID(c.getKID()).getUserId();
                    // These fixed ids get InsertOrganizationStruct called with their user id,
                    // always notify, and leave the title null.
                    if (userId == 20201630 || userId == 20201640 || userId == 20201642 || userId == 20201641 || userId == 20201643) {// 公共通知信息
                        KidGetUserInfoUtil.InsertOrganizationStruct(ImecService.this,
                                new KID(c.getKID()).getUserId());
                        isreceive = true;
                    } else
                        // 部门通知
                        if (userId > 20000000) {
                            LogUtils.e("公告信息 = " + new KID(c.getKID()).getUserId());
                            OrganizationStruct mDBOrganizationStruct = (OrganizationStruct) BaseApplication
                                    .getDataBaseUtils()
                                    .findFirst(Selector.from(OrganizationStruct.class).where("txId", "=", new KID(c.getKID()).getUserId()));
                            if (mDBOrganizationStruct != null) {
                                name = mDBOrganizationStruct.getDepName();
                            } else {
                                name = "公告信息";
                                // The request runs after this method has returned, so the
                                // placeholder title stays for this notification; a later message
                                // can find the saved department.
                                RequestHelper.getInstance().GetDeptTxid(BaseApplication.getUserId_2(),
                                        BaseApplication.getInstance().getSessionKey(),
                                        new KID(c.getKID()).getUserId(), new RequestCallBack<String>() {

                                            @Override
                                            public void onFailure(HttpException error, String message) {
                                                LogUtils.e("公告信息" + message);
                                            }

                                            @Override
                                            public void onSuccess(ResponseInfo<String> responseinfo) {
                                                LogUtils.e("公告信息" + responseinfo.result);
                                                // An empty response body is ignored, so nothing is
                                                // parsed or saved.
                                                if (TextUtils.isEmpty(responseinfo.result)) return;

                                                JSONObject jsonObject = (JSONObject) JSON.parse(responseinfo.result);
                                                String status = jsonObject.getString("status");
                                                // Only status "0" leads to parsing the dep object;
                                                // other statuses are dropped without action.
                                                if (status.equals("0")) {
                                                    String dep = jsonObject.getString("dep");
                                                    OrganizationStruct OrganizationStruct = JSON.parseObject(dep, OrganizationStruct.class);
                                                    if (OrganizationStruct != null) {
                                                        try {
                                                            OrganizationStruct mDBOrganizationStruct = (OrganizationStruct) BaseApplication
                                                                    .getDataBaseUtils()
                                                                    .findFirst(Selector.from(OrganizationStruct.class).where("txId", "=", OrganizationStruct.getTxId()));
                                                            // The department is saved only when no row with the
                                                            // same txId exists, so repeated responses do not add
                                                            // duplicates.
                                                            if (mDBOrganizationStruct == null) {
                                                                OrganizationStruct.setIsBelong(1);//标记为外部需要取到的人
                                                                BaseApplication.getDataBaseUtils().saveBindingId(OrganizationStruct);
                                                            }
                                                        } catch (DbException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                            }
                            isreceive = true;
                        } else {

                            // Ids at or below 20000000 with no UserSimpleInfo are looked up as
                            // organization users for a title, but isreceive is set false, so
                            // nothing is posted.
                            OrganizationStructUser mOrganizationStructUser = (OrganizationStructUser) BaseApplication
                                    .getDataBaseUtils().findFirst(
                                            Selector.from(OrganizationStructUser.class)
                                                    .where("txid", "=", new KID(c.getKID()).getUserId()));
                            if (mOrganizationStructUser != null) {
                                name = mOrganizationStructUser.getName();
                            } else {
                                name = "未知信息";
                            }
                            isreceive = false;
                        }
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 获取图片
     */
    private Bitmap getImage(Contact c) {
        Bitmap btm;
        // Group contacts use the groupItem cached by getNameString, falling back to the bundled
        // group drawable when it has no image path.
        if (c.getGroupId() > 0) {
            if (groupItem != null && !TextUtils.isEmpty(groupItem.getImg())) {
                String imgURL = groupItem.getImg();
                // Relative paths get the API base prepended, e.g. "/img/a.png" becomes the
                // getHttpPostAPI value followed by "/img/a.png"; http URLs are used as they are.
                if (!TextUtil.StartWithHttp(imgURL))
                    imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;

                // loadImageSync loads on the calling thread and returns only when the image has
                // been fetched or the load fails.
                btm = ImageLoader.getInstance().loadImageSync(imgURL);
            } else
                btm = BitmapFactory.decodeResource(this.getResources(), R.drawable.group);
        } else if (new KID(c.getKID()).getUserId() == 20201630)
            btm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_nhva_announcement);
        else if (new KID(c.getKID()).getUserId() == 20201640)
            btm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_news);
        else if (new KID(c.getKID()).getUserId() == 20201642)
            btm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_dynamic);
        else if (new KID(c.getKID()).getUserId() == 20201641)
            btm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_notification);
        else if (new KID(c.getKID()).getUserId() == 20201643)
            btm = BitmapFactory.decodeResource(this.getResources(), R.drawable.act_dynamic_icon);
        else if (new KID(c.getKID()).getUserId() > 20000000)//公告信息
            btm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_announcement);
        else {
            // Uses the userSimpleInfo cached by getNameString; with no match, the default head
            // drawable is used.
            if (userSimpleInfo != null && !userSimpleInfo.getIcon().equals("")) {
                String imgURL = userSimpleInfo.getIcon();
                if (!TextUtil.StartWithHttp(imgURL))
                    imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;

                btm = ImageLoader.getInstance().loadImageSync(imgURL);
            } else
                btm = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_userinfo_head);
        }
        return btm;
    }

    /**
     * Picks the activity opened by a tap from the sender id and, for the three notification ids,
     * the NotificationMsg type parsed from the body.
     */
    private PendingIntent makeChatIntent(IChat chat, String name, String kid, String msg) {
        Intent chatIntent = new Intent();
        // NEW_TASK lets the activity start from a service context; SINGLE_TOP and REORDER_TO_FRONT
        // reuse an existing instance instead of stacking a copy.
        chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        NotificationMsg notificationMsg = new NotificationMsg(msg);
        long UserID = new KID(kid).getUserId();
        if (UserID == 20201642) {
            switch (notificationMsg.getType()) {

                case 1:
                case 5:
                    // Types 1 and 5 from id 20201642 open credits exchange; types 2, 3, 4 and 9
                    // open the activity detail for the actid.
                    chatIntent.setClass(this, CreditsExchangeActivity.class);
                    break;
                case 2:
                case 3:
                case 4:
                case 9:
                    chatIntent.setClass(this, ActDetailActivity.class);
                    chatIntent.putExtra("actid", notificationMsg.getActid());
                    break;
                case 8:
                    try {

                        // This local shadows the userSimpleInfo field, so the lookup does not
                        // change the icon data cached for getImage.
                        UserSimpleInfo userSimpleInfo = (UserSimpleInfo) BaseApplication.getDataBaseUtils().findFirst(Selector.from(UserSimpleInfo.class).where("txid", "=", notificationMsg.getFriendUid()));
                        if (userSimpleInfo != null) {
                            chatIntent.setClass(this, FriendInfoActivity.class);
                            Bundle friendBundle = new Bundle();
                            friendBundle.putSerializable("friendinfo_key", userSimpleInfo);
                            // friendinfo_index is stored as a Serializable Integer with value 1,
                            // so the reader must fetch it as a Serializable.
                            friendBundle.putSerializable("friendinfo_index", 1);
                            chatIntent.putExtras(friendBundle);
                        } else {
                            KidGetUserInfoUtil infoUtil = new KidGetUserInfoUtil();
                            // When the friend is not stored yet, their info is requested instead,
                            // and no activity class is set on the intent.
                            infoUtil.LoadUserInfo(notificationMsg.getFriendUid() + "");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        } else if (UserID == 20201641) {
            switch (notificationMsg.getType()) {

                case 1:
                    chatIntent.setClass(this, MyCouponActivity.class);
                    break;
                case 2:
                    chatIntent.setClass(this, CreditsExchangeActivity.class);
                    break;
                case 3:
                case 4:
                    chatIntent.setClass(this, MainActivity.class);
                    // Types 3 and 4 open MainActivity with index 4, the same extra used for types
                    // 7 and 13 from id 20201643.
                    chatIntent.putExtra("index", 4);
                    break;
            }
        } else if (UserID == 20201643) {
            switch (notificationMsg.getType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    // For id 20201643, eleven of the listed types open activity detail; 7 and 13
                    // go to MainActivity.
                    chatIntent.setClass(this, ActDetailActivity.class);
                    chatIntent.putExtra("actid", notificationMsg.getActid());
                    break;
                case 7:
                case 13:
                    chatIntent.setClass(this, MainActivity.class);
                    chatIntent.putExtra("index", 4);
                    break;
            }
        } else {
            // Ordinary senders open the Chat screen; the contact and title extras are added only
            // when the chat returns a participant.
            chatIntent.setClass(this, Chat.class);

            try {
                Contact c = chat.getParticipant();
                if (c != null) {
                    chatIntent.putExtra("userName", name);
                    chatIntent.putExtra("contact", c);
                }
            } catch (RemoteException e) {
                // A failed participant lookup is only logged, so the intent still opens Chat, but
                // without those extras.
                Log.e("KMsgService", e.getMessage());
            }

        }

        // Each call uses a time-based request code, so earlier pending intents keep their own
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), chatIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        return contentIntent;
    }


    /**
     * @param isVoice   是否有声音
     * @param isVibrate 是否有震动
     * @param intent    点击通知后的跳转
     * @param CID       群ID / 联系人ID
     * @param title     标题
     * @param content   内容
     * @param btm       图片
     * @param number    未读数量
     */
    public void Send(boolean isVoice, boolean isVibrate, PendingIntent intent, int CID, String title, String content, Bitmap btm, int number) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);

        mBuilder.setSmallIcon(R.drawable.ic_launcher);// 设置小图标
        mBuilder.setTicker(content);// 设置在status bar上显示的提示文字
        // Shows the unread count passed in from sendNotification; 0 when that count could not be
        // read.
        mBuilder.setNumber(number);

        mBuilder.setLargeIcon(btm);
        mBuilder.setAutoCancel(true);// 在单击后，删除该Notification

        // The Notification object is built here and then changed directly through its public
        // fields.
        Notification notif = mBuilder.getNotification();

        // 下面兩個屬性能讓通知閃爍
        notif.ledARGB = 0xff00ff00;
        notif.ledOnMS = 1000;// on 要多久？ ms 為單位
        notif.ledOffMS = 1000;// off 要多久？
        // Assigning flags replaces everything the builder set, so auto-cancel is added again
        // alongside the light flag.
        notif.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        // Maps the two preferences to defaults, e.g. isVoice true and isVibrate false gives
        // DEFAULT_SOUND; both false leaves only DEFAULT_LIGHTS.
        if (isVoice && isVibrate) {
            notif.defaults = Notification.DEFAULT_ALL;
        } else if (isVoice && !isVibrate) {// 有声音无震动
            notif.defaults = Notification.DEFAULT_SOUND;
        } else if (!isVoice && isVibrate) {// 无声音有震动
            notif.defaults = Notification.DEFAULT_VIBRATE;
        } else {
            notif.defaults = Notification.DEFAULT_LIGHTS;

        }

        // The sound URI is set only when sound is part of defaults, i.e. the DEFAULT_ALL or
        // DEFAULT_SOUND cases.
        if (notif.defaults == Notification.DEFAULT_SOUND || notif.defaults == Notification.DEFAULT_ALL) {
            String ringtoneStr = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
            notif.sound = Uri.parse(ringtoneStr);
        }

        mBuilder.setContentIntent(intent);
        // Sets the title, text and tap intent on the already built notif, which is the object that
        // gets posted.
        notif.setLatestEventInfo(this, title, content, intent);

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // 发送该通知
        mNotificationManager.notify(CID, notif);
    }

}
