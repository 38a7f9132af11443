/*
 * Renders each message of one conversation as a list row, choosing a layout by message type and by
 * whether the local user sent it, and wires each row's taps to viewing, playing, downloading,
 * uploading, resending and batch selection. getView delegates to RefreshItem, which caches every
 * inflated row in hashMapView under the message's UI id (or its server id when the UI id is 0) and
 * reuses that row rather than the view the list offers for recycling. Uploads and downloads run on
 * background threads and report back through the Handler subclasses at the bottom, while one
 * shared MediaPlayer field drives every audio row. Batch selection lives in the static idDeleting
 * flag and deleteHash table; the long-press menu handlers fill them and then signal the host
 * through mDeleteHandler with what 0 after a forward pick, 1 after a delete pick or
 * StartDeleteMode, 2 after a direct delete and 3 after a notification redirect.
 */
package com.message.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenlatra.kmsg.data.KID;
import cn.zenlatra.kmsg.service.KMessage;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.util.LogUtils;
import com.message.data.AudioMessage;
import com.message.data.BaseMessage;
import com.message.data.HtmlMessage;
import com.message.data.ImageMessage;
import com.message.data.MapMessage;
import com.message.data.NewFriendNoteMessage;
import com.message.data.ReturnMessage;
import com.message.data.ReturnMessageJson;
import com.message.data.TextMessage;
import com.message.data.VideoMessage;
import com.message.service.Contact;
import com.message.service.aidl.IChat;
import com.message.service.aidl.IChatManager;
import com.message.storage.ChatMessageStorage;
import com.message.ui.CardCellItem;
import com.message.ui.MediaZoom;
import com.message.ui.PlayVideoActivity;
import com.message.ui.WebViewActivity;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.UserInfoActivity;
import com.message.ui.models.GroupUser;
import com.message.ui.models.NotificationMsg;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.AudioDownloader;
import com.message.ui.utils.ClipboardManagerUtil;
import com.message.ui.utils.ExpressionUtil;
import com.message.ui.utils.FileUtil;
import com.message.ui.utils.ImageBase64Util;
import com.message.ui.utils.KidGetUserInfoUtil;
import com.message.ui.utils.LoaderImageUtils;
import com.message.ui.utils.MapUtil;
import com.message.ui.utils.NotificationMsgUtil;
import com.message.ui.utils.SendMediaMessageUtil;
import com.message.ui.utils.TextFontSizeUtil;
import com.message.ui.utils.TextUtil;
import com.message.ui.utils.TimerUtil;
import com.message.ui.utils.VideoDownloader;
import com.message.util.tools.LocationCoordinate2D;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.dorbelor.pm.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessagesListAdapter extends BaseAdapter {

    private static final String TAG = "ChatMessagesListAdapter";

    /**
     * Must be an Activity: the constructor casts it to take the layout inflater, and it is also
     * used to start every viewer, player and browser intent from row taps.
     */
    private Context context;
    /**
     * The conversation partner; its KID decides which text layout and menu are used, and its group
     * id or KID is the address of answers sent by sendMsgReturnResult.
     */
    private Contact contact;
    /**
     * Remote chat service used for read receipts, deletes and resends; every RemoteException from
     * it is logged and otherwise ignored, so a failed call leaves the local state already changed.
     */
    private IChat mChat;
    private IChatManager mChatManager;
    /**
     * Handed to each SendMediaMessageUtil and used by sendMsgReturnResult to save an answer before
     * sending it and to rewrite the prompt's stored body.
     */
    private ChatMessageStorage chatMessageStorage;
    /**
     * Owned by the caller and also passed to every SendMediaMessageUtil; positions index it
     * directly, and the video cancel button and the direct delete remove entries from it in place
     * before calling notifyDataSetChanged.
     */
    private List<BaseMessage> mListMessages;
    /**
     * Passed to each SendMediaMessageUtil as the sender id; sendMsgReturnResult replaces it with
     * the id read from mChatManager, so uploads started after an answer receive that value.
     */
    private String kidStr;
    private LayoutInflater inflater;
    /**
     * Pending upload requests keyed by message UI id. A render removes the entry for its message
     * before starting the upload thread, so one request is started at most once from the render
     * path even if the row is drawn again.
     */
    private Hashtable<Integer, KMessage> uploadReqTable;

    /**
     * When true, rows of the selectable types show a checkbox and taps toggle selection instead of
     * opening content. It is static, so every adapter instance sees the same value and it stays
     * set until something outside the shown methods clears it.
     */
    public static boolean idDeleting = false;
    /**
     * Host handler that receives the selection and delete signals; what 2 carries the index of the
     * row to select after a direct delete under the key "selectIndex".
     */
    private Handler mDeleteHandler;

    /**
     * Count shown in selectCountTextView as "选中N个"; dealMsgId moves it together with deleteHash,
     * and every entry into selection mode resets it to zero.
     */
    private int selectCount;
    private TextView selectCountTextView;
    /**
     * Selected message UI ids, each stored as both key and value so a get tells membership;
     * static, so it is shared by every adapter instance and also filled by the auto-delete option
     * on notification taps.
     */
    public static Hashtable<Integer, Integer> deleteHash = new Hashtable<Integer, Integer>();
    /**
     * Loads the card images of HTML and app messages into the given view's background, with
     * R.drawable.ic_empty as the placeholder.
     */
    private LoaderImageUtils loaderImageUtils;
    /**
     * Row views keyed by the message's UI id, or by its server id when the UI id is 0. RefreshItem
     * returns the stored row for a message instead of recycling convertView, so each message keeps
     * its own view, holder and listeners for the adapter's lifetime.
     */
    HashMap<String, View> hashMapView = new HashMap<String, View>();

    /**
     * Upload helpers keyed by UI id. Worker threads write entries and click handlers read them,
     * which is why every access is wrapped in a synchronized block on this map; the video cancel
     * icon finds its helper here.
     */
    private HashMap<Integer, SendMediaMessageUtil> sendMediaMessageUtilMapView = new HashMap<Integer, SendMediaMessageUtil>();
    /**
     * Video download helpers keyed by UI id, written by the download thread and read by the cancel
     * icon under the same synchronized pattern.
     */
    private HashMap<Integer, VideoDownloader> videoDownloaderUtilMapView = new HashMap<Integer, VideoDownloader>();
    /**
     * Keys are local audio file paths. A key stored with a null value marks a download already
     * started, so a later render of the same message checks containsKey and does not start a
     * second one.
     */
    private HashMap<String, AudioDownloader> audioDownloaderUtilMapView = new HashMap<String, AudioDownloader>();
    /**
     * Decoded images keyed by sender KID for avatars, or by "latitude_longitude" for map
     * snapshots. Avatar rendering uses a stored entry directly instead of loading again;
     * NotificationMsgUtil.LoadImage also receives this map.
     */
    private HashMap<String, Drawable> headImageMapView = new HashMap<String, Drawable>();

    /**
     * ImageViews waiting for an image, under the same keys as headImageMapView. When a load
     * finishes, every waiting view receives the drawable and the list is emptied, so several rows
     * showing one sender or one place share a single load.
     */
    private HashMap<String, List<ImageView>> headImageViewListMap = new HashMap<String, List<ImageView>>();

    public ChatMessagesListAdapter(Context context, Contact mContact, IChat mChat, IChatManager mChatManager, ChatMessageStorage chatMessageStorage, List<BaseMessage> mListMessages, String kidStr, Hashtable<Integer, KMessage> uploadReqTable, Handler mHandler, TextView selectCountTextView) {
        this.context = context;
        this.contact = mContact;
        this.mChat = mChat;
        this.mChatManager = mChatManager;
        this.chatMessageStorage = chatMessageStorage;
        this.mListMessages = mListMessages;
        this.kidStr = kidStr;
        this.uploadReqTable = uploadReqTable;
        this.mDeleteHandler = mHandler;
        this.selectCountTextView = selectCountTextView;
        this.selectCount = 0;
        loaderImageUtils = new LoaderImageUtils();
        hashMapView.clear();
        headImageMapView.clear();
        this.headImageViewListMap.clear();
        // Taken from the Activity once; every row, card item and dialog body is inflated with a
        // null parent, so layout parameters come from the list or dialog that later holds the
        // view.
        inflater = ((Activity) context).getLayoutInflater();
    }

    /**
     * One view type per message type. getItemViewType returns msg.type unchanged, and Android
     * requires each returned value to lie between 0 and this count minus one, so any new type code
     * must also raise BaseMessage.getAllTypeCount.
     */
    public int getViewTypeCount() {
        return BaseMessage.getAllTypeCount();
    }

    /**
     * Returns the message's raw type code, or 0 when the list is null or empty.
     */
    public int getItemViewType(int position) {
        if (mListMessages != null && mListMessages.size() > 0) {
            BaseMessage baseMessage = mListMessages.get(position);
            return baseMessage.type;
        }
        return 0;
    }

    @Override
    public int getCount() {
        // A null message list counts as empty, so the list shows no rows rather than failing.
        if (mListMessages != null && mListMessages.size() > 0) {
            return mListMessages.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the BaseMessage at the position, or null for a null or empty list.
        if (mListMessages != null && mListMessages.size() > 0) {
            return mListMessages.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever a message is removed from
        // mListMessages.
        return position;
    }

    /**
     * Row key of the message being rendered, overwritten at the start of each RefreshItem call;
     * the return-message branch computes its own local copy that hides this field.
     */
    private String id = null;

    /**
     * Lowered by one when a pending video upload is cancelled; no other shown code reads or
     * changes it.
     */
    private int lastMsgListSize = 0;

    /**
     * While the shared player is playing, seeks it back to 0 and starts it again so the current
     * clip replays from the beginning; with no player or an idle one nothing happens, and any
     * exception is only logged.
     */
    public void setSensorChanged() {

        if (player != null && player.isPlaying()) {
            try {
                player.seekTo(0);
                player.start();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

    }

    /**
     * Builds or refreshes the row for one position. It derives the row key, reuses the stored row
     * for that key if there is one, fills the content for the message type, then applies the
     * selection checkbox or long-press menu, the sender avatar and name, and finally the
     * send-state indicators, each step overriding listeners the earlier ones set.
     */
    public View RefreshItem(final int position, View convertView) {

        // The position must be inside mListMessages; there is no bounds check here, and the upload
        // and cancel closures below keep this position for later use.
        final BaseMessage msg = mListMessages.get(position);
        // Key rule shared with the video cancel handler: mUIId 57 gives the key "57", while mUIId
        // 0 with msgId 901 gives "901".
        if (msg.mUIId != 0)
            id = String.valueOf(msg.mUIId);
        else
            id = String.valueOf(msg.msgId);

        // A non-null view means this message already has a row; each type branch then reuses it
        // with its holder and only refreshes content and listeners.
        View view = hashMapView.get(id);

        // Text rows, including the notification rows shown for the conversation's three fixed
        // contact ids.
        if (msg.type == 1) {// type=1-文本消息

            TextViewHolder holder;

            if (view == null) {
                // The layout depends on the conversation contact's user id, not on the sender: two
                // fixed ids share one notification layout, a third gets another, and every other
                // contact gets the sent or received bubble.
                long msgUserId = new KID(contact.getKID()).getUserId();
                if (msgUserId == 20201642L
                        || msgUserId == 20201641L) {
                    convertView = inflater.inflate(R.layout.receiver_notification_msg_layout, null);
                } else if (msgUserId == 20201643L) {
                    convertView = inflater
                            .inflate(R.layout.receiver_act_notification_msg_layout, null);
                } else if (msg.bSendOut) {
                    convertView = inflater.inflate(R.layout.send_textmsg_layout, null);
                } else {
                    convertView = inflater.inflate(R.layout.receiver_textmsg_layout, null);
                }

                // All text layouts must provide these ids; a missing one leaves a null holder
                // field and fails later when the field is used.
                holder = new TextViewHolder();
                holder.formclient_row_date = (TextView) convertView
                        .findViewById(R.id.textmsg_formclient_row_date);
                holder.formclient_row_msg = (TextView) convertView
                        .findViewById(R.id.textmsg_formclient_row_msg);
                holder.msg_bg = (LinearLayout) convertView.findViewById(R.id.msg_bg);
                holder.statueTextView = (TextView) convertView.findViewById(R.id.status);
                holder.offline_message_limit = (LinearLayout) convertView.findViewById(R.id.offline_message_limit);


                // Storing the holder as the tag and the row in hashMapView lets later renders, and
                // the send-state block at the end, find both.
                convertView.setTag(holder);
                hashMapView.put(id, convertView);
            } else {
                convertView = hashMapView.get(id);

                holder = (TextViewHolder) convertView.getTag();
            }

            // Content is filled only when the object really is a TextMessage; a type 1 message of
            // another class keeps an empty or earlier-filled row.
            if (msg instanceof TextMessage) {// type=1-文本消息
                Log.i("ChatAdapterDebug", "msg.msgId=" + msg.msgId + ",msg.status=" + msg.status);

                //--------------处理消息已读状态------------开始
                if (!msg.bSendOut
                        && msg.status != 40
                        && msg.groupId == 0) {
                    try {
                        msg.status = 40;
                        mChat.sendMessageState(msg.msgId, 40);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                //--------------处理消息已读状态------------结束
                final TextMessage textMessage = (TextMessage) msg;
                final long msgUserId = new KID(contact.getKID()).getUserId();

                // For the three fixed contact ids the text is parsed as a NotificationMsg and only
                // its content is shown; any other text goes through the expression parser below.
                if (msgUserId == 20201642L
                        || msgUserId == 20201641L
                        || msgUserId == 20201643L) {
                    NotificationMsg notificationMsg = new NotificationMsg(textMessage.text);
                    holder.formclient_row_msg.setText(notificationMsg.getContent());
						/*加载用户自定义的字体*/
                    TextFontSizeUtil.getInstance().loadCustomFontSize(
                            holder.formclient_row_msg);

                } else {
                    // The pattern matches "f000" to "f099" and "f100" to "f107", for example
                    // "f042" and "f105" but not "f108"; ExpressionUtil builds the spannable text
                    // for the matched codes.
                    String zhengze = "f0[0-9]{2}|f10[0-7]";// 正则表达式，用来判断消息内是否有表情
                    // A failure while building the spannable is logged and leaves the row showing
                    // whatever text it had before.
                    try {
                        SpannableString spannableString = ExpressionUtil
                                .getExpressionString(context, textMessage.text, zhengze);
                        holder.formclient_row_msg.setText(spannableString);
						/*加载用户自定义的字体*/
                        TextFontSizeUtil.getInstance().loadCustomFontSize(
                                holder.formclient_row_msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Timestamps appear only when showTime is set, and never for the third fixed
                // contact id.
                if (textMessage.showTime) {
                    if (msgUserId == 20201643L) {
                        holder.formclient_row_date.setVisibility(View.GONE);
                    } else {
                        holder.formclient_row_date.setVisibility(View.VISIBLE);
                        TimerUtil timerUtil = new TimerUtil(textMessage.time);
                        holder.formclient_row_date.setText(timerUtil
                                .getMessageListCreateAt());
                    }
                } else {
                    holder.formclient_row_date.setVisibility(View.GONE);
                }

                // The bubble tap acts only for the three fixed contact ids; for other contacts it
                // does nothing, and selection mode may replace this listener further down.
                holder.msg_bg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The contact id is read again at tap time rather than captured at render
                        // time.
                        long msgUserId = new KID(contact.getKID()).getUserId();
                        if (msgUserId == 20201642L
                                || msgUserId == 20201641L
                                || msgUserId == 20201643L) {
                            NotificationMsg notificationMsg = new NotificationMsg(
                                    textMessage.text);
                            // With the "isAutodetele" preference on, the tapped notification is
                            // queued in deleteHash for the third fixed id, and for the second
                            // unless its type is 6 or 7; it is never queued for the first id. The
                            // queued entry does not change selectCount.
                            if (msgUserId != 20201641L) {
                                if (msgUserId == 20201642L
                                        && (notificationMsg.getType() == 6 || notificationMsg
                                        .getType() == 7)) {

                                } else {
                                    boolean isAuto = BaseApplication.getInstance()
                                            .getSharedPreferences().getBoolean("isAutodetele",
                                                    false);
                                    if (isAuto) {
                                        deleteHash.put(textMessage.mUIId, textMessage.mUIId);
                                    }
                                }
                            }
                            // NotificationMsgUtil performs the redirect; its callback sends what 3
                            // to the host handler.
                            NotificationMsgUtil notificationMsgUtil = new NotificationMsgUtil(
                                    new NotificationMsgUtil.RedirectCallBack() {

                                        @Override
                                        public void CallBack() {
                                            mDeleteHandler.sendEmptyMessage(3);
                                        }
                                    });
                            notificationMsgUtil.Redirect(context, contact.getKID(), textMessage.text);
                        }
                    }
                });
            }
        } else if (msg.type == 2) {// 图片消息
            // Image rows: the base64 thumbnail as the bubble background, an upload percentage
            // while sending, and a tap that opens MediaZoom.
            ImageViewHolder holder;
            if (view == null) {
                if (msg.bSendOut) {
                    convertView = inflater.inflate(R.layout.send_imagemsg_layout, null);
                } else {
                    convertView = inflater.inflate(R.layout.receiver_imagemsg_layout, null);
                }

                holder = new ImageViewHolder();
                holder.formclient_row_date = (TextView) convertView
                        .findViewById(R.id.formclient_row_date);
                holder.formclient_row_msg = (ImageView) convertView
                        .findViewById(R.id.formclient_row_msg);
                holder.msg_bg = (LinearLayout) convertView.findViewById(R.id.msg_bg);
                holder.progress = (TextView) convertView.findViewById(R.id.progress);

                holder.statueTextView = (TextView) convertView.findViewById(R.id.status);
                holder.offline_message_limit = (LinearLayout) convertView.findViewById(R.id.offline_message_limit);


                convertView.setTag(holder);
                hashMapView.put(id, convertView);
            } else {
                convertView = hashMapView.get(id);
                holder = (ImageViewHolder) convertView.getTag();
            }

            final ImageMessage imageMessage = (ImageMessage) msg;
            final String imageString = imageMessage.thumbData;
            // A received image without thumbnail data keeps the background the row already had.
            if (!TextUtils.isEmpty(imageString)) {
                ImageBase64Util imageBase64Util = new ImageBase64Util();
                Bitmap bmp = imageBase64Util.stringtoBitmap(imageString);
                Drawable drawable = new BitmapDrawable(bmp);
                holder.formclient_row_msg.setBackgroundDrawable(drawable);
            } else {
                if (msg.bSendOut) {
                    // A sent image without a thumbnail gets one built from its local file, stored
                    // back into thumbData so later renders and the zoom screen reuse it instead of
                    // rebuilding it.
                    String newImageString = SendMediaMessageUtil.bitmapToString(imageMessage.fileName);
                    imageMessage.thumbData = newImageString;
                    ImageBase64Util imageBase64Util = new ImageBase64Util();
                    Bitmap newBmp = imageBase64Util.stringtoBitmap(newImageString);
                    Drawable drawable = new BitmapDrawable(newBmp);
                    holder.formclient_row_msg.setBackgroundDrawable(drawable);
                }
            }

            // A sent image at status 0 with a queued request starts uploading now; the request is
            // removed from the table before the thread starts, so redrawing the row cannot start
            // it twice.
            if (msg.bSendOut) {// 自己发出的消息的状态--uploading
                if (msg.status == 0) {
                    if (uploadReqTable != null) {
                        final KMessage kMessage = uploadReqTable
                                .get(msg.mUIId);
                        // Removing is harmless when there was no entry, which is the case for
                        // every render after the first.
                        uploadReqTable.remove(msg.mUIId);
                        if (kMessage != null) {
                            holder.progress
                                    .setVisibility(View.VISIBLE);// 收到上传消息，显示进度条并上传文件
                            // MyHandler1 built with a TextView reports upload progress in that
                            // view as a percentage.
                            final MyHandler1 myHandler1 = new MyHandler1(
                                    holder.progress);
                            // The upload runs off the UI thread; the helper is registered under
                            // the UI id before SendAttachMessage so a cancel tap can find it while
                            // the upload is running.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    SendMediaMessageUtil sendMediaMessageUtil = new SendMediaMessageUtil(
                                            context, contact, mChat,
                                            mChatManager, chatMessageStorage,
                                            myHandler1, mListMessages,
                                            kidStr, kMessage, ChatMessagesListAdapter.this,
                                            position);
                                    synchronized (sendMediaMessageUtilMapView) {
                                        sendMediaMessageUtilMapView.put(msg.mUIId, sendMediaMessageUtil);
                                    }
                                    sendMediaMessageUtil.SendAttachMessage();
                                }
                            }).start();

                        }
                    }
                }
            }

            // Opens MediaZoom with msg_type 2 and the thumbnail: a sent image passes its local
            // file with send_type 2, a received one its URL with send_type 1, and a received
            // one-to-one image is marked read on this tap.
            holder.msg_bg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MediaZoom.class);
                    intent.putExtra("msg_type", 2);
                    intent.putExtra("thumbData", imageMessage.thumbData);
                    if (msg.bSendOut) {
                        intent.putExtra("path", imageMessage.fileName);
                        intent.putExtra("send_type", 2);
                    } else {
                        intent.putExtra("path", imageMessage.mUrl);
                        intent.putExtra("send_type", 1);
                        if (msg.status != 40
                                && msg.groupId == 0) {
                            try {
                                msg.status = 40;
                                mChat.sendMessageState(msg.msgId, 40);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    context.startActivity(intent);
                }
            });

            // The date row shows only for messages whose showTime flag is set; the flag is set on
            // the message object before it reaches the adapter.
            if (imageMessage.showTime) {
                holder.formclient_row_date.setVisibility(View.VISIBLE);
                TimerUtil timerUtil = new TimerUtil(imageMessage.time);
                holder.formclient_row_date.setText(timerUtil
                        .getMessageListCreateAt());
            } else {
                holder.formclient_row_date.setVisibility(View.GONE);
            }
        } else if (msg.type == 4) {// type=4-视频消息
            // Video rows: thumbnail with a play icon, a progress row with a cancel icon, and a tap
            // that plays a local file or downloads a received one first.
            VideoViewHolder holder;
            if (view == null) {
                if (msg.bSendOut) {
                    convertView = inflater.inflate(R.layout.send_videomsg_layout, null);
                } else {
                    convertView = inflater.inflate(R.layout.receiver_videomsg_layout,
                            null);
                }

                holder = new VideoViewHolder();
                holder.formclient_row_date = (TextView) convertView
                        .findViewById(R.id.formclient_row_date);
                holder.formclient_row_msg = (ImageView) convertView
                        .findViewById(R.id.formclient_row_msg);
                holder.msg_bg = (LinearLayout) convertView.findViewById(R.id.msg_bg);
                holder.down_pb = (ProgressBar) convertView.findViewById(R.id.down_pb);
                holder.tableRow1 = (TableRow) convertView.findViewById(R.id.tableRow1);
                holder.imageView1 = (ImageView) convertView
                        .findViewById(R.id.imageView1);

                holder.statueTextView = (TextView) convertView.findViewById(R.id.status);
                holder.offline_message_limit = (LinearLayout) convertView.findViewById(R.id.offline_message_limit);

                convertView.setTag(holder);
                hashMapView.put(id, convertView);
            } else {
                convertView = hashMapView.get(id);
                holder = (VideoViewHolder) convertView.getTag();
            }

            final VideoMessage videoMessage = (VideoMessage) msg;
            final String imageString = videoMessage.thumbData;
            // Without thumbnail data the row keeps its previous background; the play icon below is
            // set either way.
            if (!TextUtils.isEmpty(imageString)) {
                ImageBase64Util imageBase64Util = new ImageBase64Util();
                Bitmap bmp = imageBase64Util.stringtoBitmap(imageString);
                BitmapDrawable background = new BitmapDrawable(bmp);
                holder.formclient_row_msg.setBackgroundDrawable(background);
            }
            // The play icon is the foreground image, drawn over the thumbnail background.
            holder.formclient_row_msg
                    .setImageResource(R.drawable.scan_detail_movie_icon);
            // Same one-time upload start as for images, but progress goes to the progress bar
            // inside tableRow1, which is made visible before the thread starts.
            if (msg.bSendOut) {// 自己发出的消息的状态--uploading
                if (msg.status == 0) {// msg.status=0--等待发送
                    if (uploadReqTable != null) {

                        final KMessage kMessage = uploadReqTable
                                .get(msg.mUIId);
                        uploadReqTable.remove(msg.mUIId);
                        if (kMessage != null) {
                            holder.tableRow1.setVisibility(View.VISIBLE);
                            final MyHandler1 myHandler1 = new MyHandler1(
                                    holder.down_pb, holder.tableRow1);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SendMediaMessageUtil sendMediaMessageUtil = new SendMediaMessageUtil(
                                            context, contact, mChat,
                                            mChatManager, chatMessageStorage,
                                            myHandler1, mListMessages,
                                            kidStr, kMessage, ChatMessagesListAdapter.this,
                                            position);
                                    synchronized (sendMediaMessageUtilMapView) {
                                        sendMediaMessageUtilMapView.put(msg.mUIId, sendMediaMessageUtil);
                                    }
                                    sendMediaMessageUtil.SendAttachMessage();
                                }
                            }).start();

                        }
                    }
                }
            }
            // Final copies of holder views so the listeners below can capture them.
            final TableRow tableRow1 = holder.tableRow1;
            // The cancel icon. For a sent video it cancels the upload and removes the message from
            // the list, the row store and the chat service; for a received one it cancels the
            // download and hides the progress row. With no registered helper a tap does nothing.
            holder.imageView1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (msg.bSendOut) {
                        SendMediaMessageUtil sendMediaMessageUtil;
                        synchronized (sendMediaMessageUtilMapView) {
                            sendMediaMessageUtil = sendMediaMessageUtilMapView.get(msg.mUIId);
                        }
                        if (sendMediaMessageUtil != null) {
                            sendMediaMessageUtil.CancelRequest();
                            tableRow1.setVisibility(View.GONE);
                            // Removes by the position captured at render time, which assumes no
                            // earlier row was removed since this row was drawn.
                            mListMessages.remove(position);
                            lastMsgListSize--;
                            try {
                                // The row key is recomputed with the same UI-id-or-msgId rule as
                                // at the top of RefreshItem, so the removed message's row is not
                                // reused by another message.
                                hashMapView.remove(msg.mUIId != 0 ? String.valueOf(msg.mUIId) : String.valueOf(msg.msgId));
                                mChat.deleteMsg(msg.mUIId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            notifyDataSetChanged();
                        }
                    } else {
                        VideoDownloader downloadVideoMessageUtil;
                        synchronized (videoDownloaderUtilMapView) {
                            downloadVideoMessageUtil = videoDownloaderUtilMapView.get(msg.mUIId);
                        }
                        if (downloadVideoMessageUtil != null) {
                            downloadVideoMessageUtil.CancelRequest();
                            tableRow1.setVisibility(View.GONE);
                        }
                    }
                }
            });
            final ProgressBar down_pb = holder.down_pb;

            // Tapping a sent video plays its local file; tapping a received one marks it read and
            // downloads it, and the player opens once MyHandler1 receives what 3.
            holder.msg_bg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (msg.bSendOut) {
                        String fileName = videoMessage.fileName;
                        Intent intent = new Intent(context,
                                PlayVideoActivity.class);
                        intent.putExtra("path", fileName);
                        context.startActivity(intent);
                    } else {
                        if (msg.status != 40
                                && msg.groupId == 0) {
                            try {
                                msg.status = 40;
                                mChat.sendMessageState(msg.msgId, 40);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }

                        final String url = videoMessage.mUrl;

                        FileUtil fileUtil = new FileUtil();
                        final String path = fileUtil.GetVideoPath() + "/";
                        String strs[] = url.split("-");
                        String fileName = new File(strs[strs.length - 1]).getName();
                        if (fileName.indexOf(".mp4") < 0) {
                            fileName = fileName + ".mp4";
                        }
                        // This handler knows the full local path, so its what 3 can open
                        // PlayVideoActivity on the downloaded file.
                        final MyHandler1 myHandler1 = new MyHandler1(down_pb,
                                path + fileName, tableRow1);
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                // The worker thread gets its own Looper for anything the
                                // downloader posts to it; Looper.loop does not return until that
                                // looper is quit, so the thread stays alive after downFile.
                                Looper.prepare();
                                // The same file name is derived again inside the thread; it must
                                // match the outer one, since the handler opens path plus the outer
                                // name.
                                String strs[] = url.split("-");
                                String fileName = new File(strs[strs.length - 1]).getName();
                                if (fileName.indexOf(".mp4") < 0) {
                                    fileName = fileName + ".mp4";
                                }
                                VideoDownloader downloadVideoMessageUtil = new VideoDownloader(
                                        context, url, path, fileName,
                                        myHandler1);
                                // Registered before the download starts so the cancel icon can
                                // reach it.
                                synchronized (videoDownloaderUtilMapView) {
                                    videoDownloaderUtilMapView.put(msg.mUIId, downloadVideoMessageUtil);
                                }
                                downloadVideoMessageUtil.downFile();
                                Looper.loop();
                            }
                        }).start();
                    }
                }
            });

            // Date visibility for video rows follows the same showTime rule as the other media
            // types.
            if (videoMessage.showTime) {
                holder.formclient_row_date.setVisibility(View.VISIBLE);
                TimerUtil timerUtil = new TimerUtil(videoMessage.time);
                holder.formclient_row_date.setText(timerUtil
                        .getMessageListCreateAt());
            } else {
                holder.formclient_row_date.setVisibility(View.GONE);
            }
        } else if (msg.type == 5) {// type=5-地图消息
            // Map rows: a static map snapshot, an address text, and a tap that opens MediaZoom on
            // the coordinates.
            MapViewHolder holder;
            if (view == null) {
                if (msg.bSendOut) {
                    convertView = inflater.inflate(R.layout.send_mapmsg_layout, null);
                } else {
                    convertView = inflater.inflate(R.layout.receiver_mapmsg_layout, null);
                }

                holder = new MapViewHolder();
                holder.formclient_row_date = (TextView) convertView
                        .findViewById(R.id.formclient_row_date);
                holder.formclient_row_msg = (ImageView) convertView
                        .findViewById(R.id.formclient_row_msg);
                holder.msg_bg = (LinearLayout) convertView.findViewById(R.id.msg_bg);

                holder.statueTextView = (TextView) convertView.findViewById(R.id.status);
                /*修改位置信息*/
                holder.address = (TextView) convertView.findViewById(R.id.address);

                holder.offline_message_limit = (LinearLayout) convertView.findViewById(R.id.offline_message_limit);

                convertView.setTag(holder);
                hashMapView.put(id, convertView);
            } else {
                convertView = hashMapView.get(id);
                holder = (MapViewHolder) convertView.getTag();
            }

            final MapMessage mapMessage = (MapMessage) msg;

            // The coordinate must be set; a null coordinate fails here before anything is drawn.
            final LocationCoordinate2D loc = mapMessage.coordinate;
            MapUtil mapUtil = new MapUtil();
            // MapUtil builds the snapshot URL from the coordinate; GetAddress is handed the row's
            // address view to fill.
            final String mapurlString = mapUtil.GetMapURL(context, loc.latitude,
                    loc.longitude);
                    /*添加地理位置信息*/
            TextView textView = (TextView) convertView.findViewById(R.id.address);
            mapUtil.GetAddress(mapMessage.coordinate.latitude, mapMessage.coordinate.longitude, textView);

            // The snapshot view is queued under "latitude_longitude", for example latitude 31.2
            // and longitude 121.5 give "31.2_121.5"; the load below fills every view queued under
            // that key.
            List<ImageView> list = headImageViewListMap.get(loc.latitude
                    + "_" + loc.longitude);
            if (list == null) {
                List<ImageView> newList = new ArrayList<ImageView>();
                newList.add(holder.formclient_row_msg);
                headImageViewListMap.put(loc.latitude + "_"
                        + loc.longitude, newList);
            } else {
                list.add(holder.formclient_row_msg);
            }
            // A load is started on every render, even when headImageMapView already holds a
            // drawable for this place.
            ImageLoader.getInstance().loadImage(mapurlString, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    LogUtils.d("onLoadingStarted=" + imageUri);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    LogUtils.d("onLoadingFailed=" + imageUri);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    LogUtils.d("onLoadingComplete=" + imageUri);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(loadedImage);
                    // The snapshot is stored in the shared image map under the place key before
                    // the waiting views are filled.
                    headImageMapView.put(loc.latitude + "_" + loc.longitude, bitmapDrawable);
                    List<ImageView> list = headImageViewListMap.get(loc.latitude
                            + "_" + loc.longitude);
                    LogUtils.d("list=" + list.size());
                    // Walking backwards lets each entry be removed without shifting the ones still
                    // to visit; afterwards the list for this key is empty.
                    for (int i = list.size() - 1; i >= 0; i--) {
                        list.get(i).setBackgroundDrawable(bitmapDrawable);
                        list.remove(i);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    LogUtils.d("onLoadingCancelled=" + imageUri);
                }
            });
            // Tapping marks a received one-to-one map read and opens MediaZoom with msg_type 5 and
            // the latitude and longitude.
            holder.msg_bg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!msg.bSendOut) {
                        if (msg.status != 40
                                && msg.groupId == 0) {
                            try {
                                msg.status = 40;
                                mChat.sendMessageState(msg.msgId, 40);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Intent mapIntent = new Intent(context, MediaZoom.class);
                    mapIntent.putExtra("msg_type", 5);
                    mapIntent.putExtra("lat", loc.latitude);
                    mapIntent.putExtra("lng", loc.longitude);
                    context.startActivity(mapIntent);
                }
            });
            if (mapMessage.showTime) {
                holder.formclient_row_date.setVisibility(View.VISIBLE);
                TimerUtil timerUtil = new TimerUtil(mapMessage.time);
                holder.formclient_row_date.setText(timerUtil
                        .getMessageListCreateAt());
            } else {
                holder.formclient_row_date.setVisibility(View.GONE);
            }
        } else if (msg.type == 3) {// type=3-音频消息
            // Audio rows: a duration label, a play/stop tap with an animated bubble, a download
            // for received clips that are not yet on disk and an upload for queued sent clips.
            AudioViewHolder holder;
            if (view == null) {
                if (msg.bSendOut) {
                    convertView = inflater.inflate(R.layout.send_audiomsg_layout, null);
                } else {
                    convertView = inflater.inflate(R.layout.receiver_audiomsg_layout,
                            null);
                }

                holder = new AudioViewHolder();
                holder.formclient_row_date = (TextView) convertView
                        .findViewById(R.id.formclient_row_date);
                holder.formclient_row_msg = (TextView) convertView
                        .findViewById(R.id.formclient_row_msg);
                holder.msg_bg = (LinearLayout) convertView.findViewById(R.id.msg_bg);
                holder.audioTime = (TextView) convertView.findViewById(R.id.audioTime);
                holder.statueTextView = (TextView) convertView.findViewById(R.id.status);
                holder.offline_message_limit = (LinearLayout) convertView.findViewById(R.id.offline_message_limit);

                convertView.setTag(holder);
                hashMapView.put(id, convertView);
            } else {
                convertView = hashMapView.get(id);
                holder = (AudioViewHolder) convertView.getTag();
            }
            // fileName is the local recording for sent clips; received clips use a path derived
            // from their URL instead.
            final AudioMessage audioMessage = (AudioMessage) msg;
            final String fileName = audioMessage.fileName;
            // One handler per render, tied to this row's bubble; it animates the bubble while
            // playing and switches audio routing.
            final Handler mHandler = new MyHandler(holder.formclient_row_msg,
                    msg.bSendOut);
            // player is one field shared by all audio rows. Every audio render and every finished
            // audio download replaces it, releasing the old one unless it is still playing, and
            // play clicks act on whichever instance is current, so only one clip is driven at a
            // time.
            releaseIdlePlayer();
            player = new MediaPlayer();
            if (!msg.bSendOut) {
                holder.formclient_row_msg
                        .setBackgroundResource(R.drawable.chatfrom_voice_playing);
                FileUtil fileUtil = new FileUtil();
                final String urlStr = audioMessage.mUrl;
                String strs[] = urlStr.split("-");
                String audioFileName = new File(strs[strs.length - 1]).getName();
                if (audioFileName != null && audioFileName.indexOf(".amr") < 0) {
                    audioFileName = audioFileName + ".amr";
                }
                final String path = fileUtil.GetAudioPath() + "/" + audioFileName;
                if (path != null) {
                    try {
                        File file = new File(path);
                        // When the file is already on disk its length is measured with the shared
                        // player and reset afterwards, leaving the player idle for the next play
                        // tap.
                        if (file.exists()) {
                            FileInputStream fis = new FileInputStream(file);
                            player.setDataSource(fis.getFD());
                            fis.close();
                            player.prepare();
                            // The duration is shown in whole seconds, rounded down but at least 1:
                            // 2600 ms shows 2″ and 400 ms shows 1″.
                            int musicTime = player.getDuration() / 1000;
                            if (musicTime == 0) {
                                musicTime = 1;
                            }
                            holder.audioTime.setText(musicTime + "″");
                            player.reset();
                        } else if (!audioDownloaderUtilMapView.containsKey(path)) {
                            // Otherwise a spinner shows and a download starts, once per path: the
                            // path is entered into audioDownloaderUtilMapView before the thread
                            // starts, so later renders skip this branch.
                            final ProgressBar loadingImage = (ProgressBar) convertView
                                    .findViewById(R.id.loadingBar);
                            loadingImage.setVisibility(View.VISIBLE);
                            // The download handler gets the whole row so it can hide the spinner
                            // and fill the duration once the file arrives.
                            final MyDownLoadAudioHandler myDownLoadAudioHandler = new MyDownLoadAudioHandler(
                                    convertView);
                            audioDownloaderUtilMapView.put(path, null);
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    // As for video, the thread gets a Looper for the downloader
                                    // and keeps it running after downFile.
                                    Looper.prepare();
                                    FileUtil fileUtil = new FileUtil();
                                    // Here path is only the folder and the file name is passed
                                    // separately; the outer path already included the name. Both
                                    // must derive the same name.
                                    String path = fileUtil.GetAudioPath() + "/";
                                    String urlStr = audioMessage.mUrl;
                                    String strs[] = urlStr
                                            .split("-");
                                    String fileName = new File(strs[strs.length - 1]).getName();
                                    if (fileName.indexOf(".amr") < 0) {
                                        fileName = fileName + ".amr";
                                    }
                                    AudioDownloader audioDownloader = new AudioDownloader(
                                            context, urlStr, path, fileName,
                                            myDownLoadAudioHandler);
                                    audioDownloader.downFile();
                                    Looper.loop();
                                }
                            }).start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            } else {// 自己发出的消息的状态--uploading
                // Sent audio reads its local recording directly; if that file cannot be opened,
                // the exception is logged and the row is left without duration or upload.
                try {
                    File file = new File(fileName);
                    FileInputStream fis = new FileInputStream(file);
                    player.setDataSource(fis.getFD());
                    fis.close();
                    player.prepare();
                    int musicTime = player.getDuration() / 1000;
                    if (musicTime == 0) {
                        musicTime = 1;
                    }
                    holder.audioTime.setText(musicTime + "″");
                    holder.formclient_row_msg
                            .setBackgroundResource(R.drawable.chatto_voice_playing);
                    player.reset();
                    // A queued request starts an upload exactly once, as for images and video,
                    // with this row's MyHandler passed as the upload's handler.
                    if (uploadReqTable != null) {

                        final KMessage kMessage = uploadReqTable
                                .get(msg.mUIId);
                        uploadReqTable.remove(msg.mUIId);
                        if (kMessage != null) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SendMediaMessageUtil sendMediaMessageUtil = new SendMediaMessageUtil(
                                            context, contact, mChat,
                                            mChatManager, chatMessageStorage,
                                            mHandler, mListMessages,
                                            kidStr, kMessage, ChatMessagesListAdapter.this,
                                            position);
                                    synchronized (sendMediaMessageUtilMapView) {
                                        sendMediaMessageUtilMapView.put(msg.mUIId, sendMediaMessageUtil);
                                    }
                                    sendMediaMessageUtil.SendAttachMessage();
                                }
                            }).start();

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Final copy of the bubble so the tap and completion listeners can change its icon.
            final TextView formclient_row_msg = holder.formclient_row_msg;
            // Tapping toggles playback. If the shared player is playing anything, the tap stops it
            // and restores this row's idle icon; otherwise it loads this row's file, prepares it,
            // and playback begins in the prepared listener.
            holder.msg_bg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        // Playing a received one-to-one clip marks it read.
                        if (!msg.bSendOut) {
                            if (msg.status != 40
                                    && msg.groupId == 0) {
                                try {
                                    msg.status = 40;
                                    mChat.sendMessageState(msg.msgId, 40);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        Log.i("ChatAdapterDebug", "player.isPlaying()=" + player.isPlaying());
                        // isPlaying is asked of the current shared instance, which may be playing
                        // another row's clip; that clip is stopped and this row's icon is reset.
                        if (player.isPlaying()) {
                            try {
                                player.stop();
                                player.reset();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!msg.bSendOut) {
                                formclient_row_msg
                                        .setBackgroundResource(R.drawable.chatfrom_voice_playing);
                            } else {
                                formclient_row_msg
                                        .setBackgroundResource(R.drawable.chatto_voice_playing);
                            }
                            // Removing what 0 drops every pending frame, which ends the animation
                            // cycle.
                            mHandler.removeMessages(0);
                        } else {

                            // Sent clips load fileName; received clips rebuild the same folder
                            // path and name that the render used.
                            if (msg.bSendOut) {
                                File file = new File(fileName);
                                FileInputStream fis = new FileInputStream(file);
                                player.setDataSource(fis.getFD());
                                fis.close();
                            } else {
                                FileUtil fileUtil = new FileUtil();
                                String strs[] = audioMessage.mUrl
                                        .split("-");
                                String audioFileName = new File(strs[strs.length - 1]).getName();
                                if (audioFileName != null && audioFileName.indexOf(".amr") < 0) {
                                    audioFileName = audioFileName + ".amr";
                                }
                                String path = fileUtil.GetAudioPath() + "/" + audioFileName;
                                File file = new File(path);
                                FileInputStream fis = new FileInputStream(file);
                                player.setDataSource(fis.getFD());
                                fis.close();
                            }
                            // On completion the idle icon returns, the animation stops, the player
                            // goes back to idle and the speakerphone is switched on again,
                            // whichever route was chosen for playback.
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    if (msg.bSendOut) {
                                        formclient_row_msg
                                                .setBackgroundResource(R.drawable.chatto_voice_playing);
                                    } else {
                                        formclient_row_msg
                                                .setBackgroundResource(R.drawable.chatfrom_voice_playing);
                                    }
                                    mHandler.removeMessages(0);
                                    player.reset();
                                    AudioManager am = (AudioManager) context
                                            .getSystemService(Context.AUDIO_SERVICE);
                                    if (!am.isSpeakerphoneOn()) {
                                        am.setSpeakerphoneOn(true);
                                    }
                                }
                            });
                            // Once the player reports prepared it starts, then what 1 applies the
                            // earpiece or speaker setting and what 0 starts the bubble animation;
                            // both are handled in that order.
                            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaPlayer) {
                                    player.start();
                                    mHandler.sendEmptyMessage(1);
                                    mHandler.sendEmptyMessage(0);
                                }
                            });
                            player.prepare();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (audioMessage.showTime) {
                holder.formclient_row_date.setVisibility(View.VISIBLE);
                TimerUtil timerUtil = new TimerUtil(audioMessage.time);
                holder.formclient_row_date.setText(timerUtil
                        .getMessageListCreateAt());
            } else {
                holder.formclient_row_date.setVisibility(View.GONE);
            }
        } else if (msg.type == 8) {// html卡片信息
            // Type 8 content is filled only for HtmlMessage objects.
            if (msg instanceof HtmlMessage) {
                final HtmlMessage htmlMessage = (HtmlMessage) msg;
                // mType chooses the card: 1 is a single card, 0 a list whose first stack item is
                // the header and the rest are rows, and 2 only inflates the app layout without
                // filling it.
                if (htmlMessage.mType == 1) {
                    if (view == null) {
                        convertView = inflater.inflate(R.layout.html_maincard, null);
                        hashMapView.put(id, convertView);
                    } else {
                        convertView = hashMapView.get(id);
                    }
                    TextView formclient_row_date = (TextView) convertView
                            .findViewById(R.id.formclient_row_date);
                    TextView title = (TextView) convertView.findViewById(R.id.title);
                    ImageView imageView1 = (ImageView) convertView
                            .findViewById(R.id.imageView1);
                    TextView description = (TextView) convertView
                            .findViewById(R.id.description);
                    LinearLayout msg_bg = (LinearLayout) convertView
                            .findViewById(R.id.msg_bg);

                    ArrayList<CardCellItem> mStacks = htmlMessage.mStacks;
                    // With no stack items nothing is filled and no tap listener is set, leaving an
                    // empty card.
                    if (mStacks != null && mStacks.size() != 0) {
                        final CardCellItem firstCardCellItem = mStacks.get(0);
                        title.setText(firstCardCellItem.mTitle);
                        // The first item's image becomes the card's image background, with the
                        // ic_empty drawable until it loads.
                        loaderImageUtils.loadImageBackground(firstCardCellItem.getImageUrl(), imageView1,
                                R.drawable.ic_empty, false);
                        description.setText(firstCardCellItem.mDes);
                        msg_bg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Unlike the media types there is no bSendOut check, so any
                                // one-to-one card not yet at status 40 is marked read on tap, sent
                                // or received.
                                if (msg.status != 40
                                        && msg.groupId == 0) {
                                    try {
                                        msg.status = 40;
                                        mChat.sendMessageState(msg.msgId, 40);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }

                                Log.i("ChatMessagesListAdapter",
                                        firstCardCellItem.mUrl);
                                Intent intent = new Intent(context,
                                        WebViewActivity.class);
                                intent.putExtra("url", firstCardCellItem.mUrl);
                                context.startActivity(intent);
                            }
                        });

                        if (htmlMessage.showTime) {
                            formclient_row_date.setVisibility(View.VISIBLE);
                            TimerUtil timerUtil = new TimerUtil(
                                    htmlMessage.time);
                            formclient_row_date.setText(timerUtil
                                    .getMessageListCreateAt());
                        } else {
                            formclient_row_date.setVisibility(View.GONE);
                        }
                    }
                } else if (htmlMessage.mType == 0) {
                    if (view == null) {
                        convertView = inflater.inflate(R.layout.html_listitem, null);
                        hashMapView.put(id, convertView);
                    } else {
                        convertView = hashMapView.get(id);
                    }
                    TextView formclient_row_date = (TextView) convertView
                            .findViewById(R.id.formclient_row_date);
                    RelativeLayout relativeLayout1 = (RelativeLayout) convertView
                            .findViewById(R.id.relativeLayout1);
                    TextView title = (TextView) convertView.findViewById(R.id.title);

                    ArrayList<CardCellItem> mStacks = htmlMessage.mStacks;
                    if (mStacks != null && mStacks.size() != 0) {
                        final CardCellItem firstCardCellItem = mStacks.get(0);
                        title.setText(firstCardCellItem.mTitle);
                        loaderImageUtils.loadImageBackground(firstCardCellItem.getImageUrl(), relativeLayout1,
                                R.drawable.ic_empty, false);
                        // Alpha 90 out of 255, about 35 percent opacity, keeps the header image
                        // visible behind the title.
                        title.getBackground().setAlpha(90);
                        relativeLayout1.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (msg.status != 40
                                        && msg.groupId == 0) {
                                    try {
                                        msg.status = 40;
                                        mChat.sendMessageState(msg.msgId, 40);
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Log.i("ChatMessagesListAdapter",
                                        firstCardCellItem.mUrl);
                                Intent intent = new Intent(context,
                                        WebViewActivity.class);
                                intent.putExtra("url", firstCardCellItem.mUrl);
                                context.startActivity(intent);
                            }
                        });

                        LinearLayout linearLayout1 = (LinearLayout) convertView
                                .findViewById(R.id.linearLayout1);
                        // The stored row keeps its children from the previous render, so they are
                        // cleared before being added again; stack items 1 to n-1 each get a row,
                        // so four items give three rows.
                        linearLayout1.removeAllViews();
                        for (int stackIndex = 1; stackIndex < mStacks.size(); stackIndex++) {
                            LinearLayout item = (LinearLayout) inflater
                                    .inflate(R.layout.html_listitem2, null);
                            TextView item_title = (TextView) item
                                    .findViewById(R.id.title);
                            ImageView item_imageView1 = (ImageView) item
                                    .findViewById(R.id.imageView1);
                            final CardCellItem cardCellItem = mStacks.get(stackIndex);
                            item_title.setText(cardCellItem.mTitle);
                            loaderImageUtils.loadImageBackground(cardCellItem.getImageUrl(), item_imageView1,
                                    R.drawable.ic_empty, false);
                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (msg.status != 40
                                            && msg.groupId == 0) {
                                        try {
                                            msg.status = 40;
                                            mChat.sendMessageState(msg.msgId, 40);
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    Log.i("ChatMessagesListAdapter", cardCellItem.mUrl);
                                    Intent intent = new Intent(context,
                                            WebViewActivity.class);
                                    intent.putExtra("url", cardCellItem.mUrl);
                                    context.startActivity(intent);
                                }
                            });
                            linearLayout1.addView(item);
                        }

                        if (htmlMessage.showTime) {
                            formclient_row_date.setVisibility(View.VISIBLE);
                            TimerUtil timerUtil = new TimerUtil(
                                    htmlMessage.time);
                            formclient_row_date.setText(timerUtil
                                    .getMessageListCreateAt());
                        } else {
                            formclient_row_date.setVisibility(View.GONE);
                        }
                    }

                } else if (htmlMessage.mType == 2) {
                    if (view == null) {
                        convertView = inflater.inflate(R.layout.html_appitem, null);
                        hashMapView.put(id, convertView);
                    } else {
                        convertView = hashMapView.get(id);
                    }

                }

            }

        } else if (msg.type == 10) {
            // App cards: the first stack item fills name, version, description and icon, and only
            // the button reacts to taps.
            if (msg instanceof HtmlMessage) {
                final HtmlMessage htmlMessage = (HtmlMessage) msg;
                if (view == null) {
                    convertView = inflater.inflate(R.layout.html_appitem, null);
                    hashMapView.put(id, convertView);
                } else {
                    convertView = hashMapView.get(id);
                }
                TextView formclient_row_date = (TextView) convertView.findViewById(R.id.formclient_row_date);
                TextView name = (TextView) convertView.findViewById(R.id.name);
                TextView version = (TextView) convertView.findViewById(R.id.version);
                TextView description = (TextView) convertView.findViewById(R.id.description);
                ImageView imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);
                Button button1 = (Button) convertView.findViewById(R.id.button1);


                // As with type 8, an empty stack leaves the card unfilled and the button without a
                // listener.
                ArrayList<CardCellItem> mStacks = htmlMessage.mStacks;
                if (mStacks != null && mStacks.size() != 0) {

                    final CardCellItem firstCardCellItem = mStacks.get(0);
                    name.setText(firstCardCellItem.mTitle);
                    version.setText(firstCardCellItem.mVersion);
                    description.setText(firstCardCellItem.mDes);
                    loaderImageUtils.loadImageBackground(firstCardCellItem.getImageUrl(), imageView1,
                            R.drawable.ic_empty, false);
                    button1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (msg.status != 40
                                    && msg.groupId == 0) {
                                try {
                                    msg.status = 40;
                                    mChat.sendMessageState(msg.msgId, 40);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                            }

                            Log.i("ChatMessagesListAdapter", firstCardCellItem.mUrl);
                            // The URL is opened with ACTION_VIEW, so whichever installed app
                            // handles it is started.
                            Uri uri = Uri.parse(firstCardCellItem.mUrl);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            context.startActivity(intent);
                        }
                    });

                    if (htmlMessage.showTime) {
                        formclient_row_date.setVisibility(View.VISIBLE);
                        TimerUtil timerUtil = new TimerUtil(htmlMessage.time);
                        formclient_row_date.setText(timerUtil.getMessageListCreateAt());
                    } else {
                        formclient_row_date.setVisibility(View.GONE);
                    }
                }

            }

        } else if (msg.type == 14) {// 返回消息
            // Return prompts compute their own local key with the same rule, hiding the id field,
            // and reuse the audio layout and holder for their text.
            String id = "";
            if (msg.mUIId != 0)
                id = String.valueOf(msg.mUIId);
            else
                id = String.valueOf(msg.msgId);

            convertView = hashMapView.get(id);
            AudioViewHolder holder;
            if (convertView == null) {
                if (msg.bSendOut) {
                    convertView = inflater.inflate(R.layout.send_audiomsg_layout, null);
                } else {
                    convertView = inflater.inflate(R.layout.receiver_audiomsg_layout,
                            null);
                }

                holder = new AudioViewHolder();
                holder.formclient_row_date = (TextView) convertView
                        .findViewById(R.id.formclient_row_date);
                holder.formclient_row_msg = (TextView) convertView
                        .findViewById(R.id.formclient_row_msg);

                holder.msg_bg = (LinearLayout) convertView.findViewById(R.id.msg_bg);
                holder.audioTime = (TextView) convertView.findViewById(R.id.audioTime);
                holder.statueTextView = (TextView) convertView.findViewById(R.id.status);

                convertView.setTag(holder);
                hashMapView.put(id, convertView);
            } else {
                convertView = hashMapView.get(id);
                holder = (AudioViewHolder) convertView.getTag();
            }

            // A ReturnMessage holds a prompt, option labels (show) and option values (data) at
            // matching indexes, plus the chosen value once answered.
            if (msg instanceof ReturnMessage) { // type=14-返回消息
                Log.i("ChatAdapterDebug", "msg.msgId=" + msg.msgId + ",msg.status=" + msg.status);
                final ReturnMessage returnMessage = ReturnMessage.FormatReturnMessage(msg);

                try {
                    String msgbodyString = returnMessage.getMsgBody();
                    String msgReturnResult = returnMessage.getMsgReturnResult();
                    String showString = null;
                    // When an answer is stored, its label is looked up by value and appended after
                    // a comma: data ["y","n"], show ["Yes","No"] and result "n" show "body,No"; a
                    // result with no matching value shows the body alone.
                    if (!msgReturnResult.equals("")) {
                        int msgReturnOptionSize = returnMessage.getMsgReturnOptionData().size();
                        for (int i = 0; i < msgReturnOptionSize; i++) {
                            if (returnMessage.getMsgReturnOptionData().get(i).equals(msgReturnResult)) {
                                showString = returnMessage.getMsgReturnOptionShow().get(i);
                                break;
                            }
                        }
                    }

                    if (showString == null) {
                        holder.formclient_row_msg.setText(msgbodyString);
                    } else {
                        holder.formclient_row_msg.setText(msgbodyString + "," + showString);
                    }

                    // Only received prompts open the chooser; sent ones are display-only.
                    if (!returnMessage.bSendOut) {
                        holder.formclient_row_msg.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                try {
                                    // Copies both option lists into arrays indexed by the show
                                    // list's size; if the data list is shorter the copy throws and
                                    // the empty catch swallows it, so no dialog appears.
                                    String[] show = new String[returnMessage.getMsgReturnOptionShow().size()];
                                    String[] data = new String[returnMessage.getMsgReturnOptionData().size()];
                                    for (int i = 0; i < returnMessage.getMsgReturnOptionShow().size(); i++) {
                                        show[i] = returnMessage.getMsgReturnOptionShow().get(i);
                                        data[i] = returnMessage.getMsgReturnOptionData().get(i);
                                    }
                                    // A single-choice dialog with the first option preselected;
                                    // each pick dismisses it.
                                    new AlertDialog.Builder(context)
                                            .setTitle(returnMessage.getMsgBody())
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setSingleChoiceItems(show, 0, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Answering requires a one-to-one prompt not yet at
                                                    // status 40. Sending marks it 40 below, so a second
                                                    // pick only logs "已经回复" (already replied); group
                                                    // prompts are never answered here.
                                                    if (msg.status != 40 && msg.groupId == 0) {
                                                        // 您的选择
                                                        String selectString = data[which];
                                                        Log.i("ChatMessagesListAdapter", "selectString=" + selectString);
                                                        new KID(returnMessage.from);
                                                        new KID(returnMessage.to);
                                                        int type = returnMessage.getOperateType();
                                                        long sendUserId = returnMessage.getSendId();
                                                        long receiveUserId = returnMessage.getReceiveId();
                                                        long operationId = returnMessage.getOperationId();
                                                        // The answer JSON combines the prompt's operation
                                                        // id, the chosen value, the sender and receiver ids
                                                        // and the operation type, and sendMsgReturnResult
                                                        // sends it.
                                                        String resultString = ReturnMessageJson.CreateReturnMsgResult(operationId, selectString, sendUserId, receiveUserId, type);
                                                        sendMsgReturnResult(resultString, (ReturnMessage) msg);

                                                        // Marking the prompt read after sending is what
                                                        // blocks a second answer.
                                                        if (!msg.bSendOut && msg.status != 40
                                                                && msg.groupId == 0) {
                                                            try {
                                                                msg.status = 40;
                                                                mChat.sendMessageState(msg.msgId, 40);
                                                            } catch (RemoteException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    } else {
                                                        Log.i("ChatMessagesListAdapter", "已经回复");
                                                    }
                                                    dialog.dismiss();
                                                }
                                            }).setNegativeButton("取消", null).show();
                                } catch (Exception e) {
                                }
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The date row follows showTime, as for the other types.
                if (returnMessage.showTime) {
                    holder.formclient_row_date.setVisibility(View.VISIBLE);
                    TimerUtil timerUtil = new TimerUtil(returnMessage.time);
                    holder.formclient_row_date.setText(timerUtil
                            .getMessageListCreateAt());
                } else {
                    holder.formclient_row_date.setVisibility(View.GONE);
                }

            }
        } else if (msg.type == 16) {// 新朋友消息-留言
            // Friend-note rows are inflated anew on every render and never stored, so no
            // selection, avatar or send-state handling reaches them.
            final NewFriendNoteMessage newFriendNoteMessage = (NewFriendNoteMessage) msg;
            convertView = inflater.inflate(R.layout.newfriend_text_layout, null);
            TextView formclient_row_date = (TextView) convertView.findViewById(R.id.formclient_row_date);
            TextView formclient_row_msg = (TextView) convertView.findViewById(R.id.formclient_row_msg);

            formclient_row_msg.setText(newFriendNoteMessage.getMsgBody());
            if (newFriendNoteMessage.showTime) {
                formclient_row_date.setVisibility(View.VISIBLE);
                TimerUtil timerUtil = new TimerUtil(newFriendNoteMessage.time);
                formclient_row_date.setText(timerUtil.getMessageListCreateAt());
            } else {
                formclient_row_date.setVisibility(View.GONE);
            }
        }

        // Selection and long-press apply to types 1, 2, 3, 4, 5, 8 and 10; their layouts must all
        // contain image_delete and msg_bg.
        if (msg.type == 1 || msg.type == 2 || msg.type == 4 || msg.type == 5
                || msg.type == 3 || msg.type == 8 || msg.type == 10) {
            final ImageView image_delete = (ImageView) convertView.findViewById(R.id.image_delete);
            // In selection mode the checkbox mirrors deleteHash, and taps on the row, the bubble
            // or the avatar toggle selection, replacing the content listeners set above.
            if (idDeleting) {
                image_delete.setVisibility(View.VISIBLE);
                Object uiid = deleteHash.get(msg.mUIId);
                if (uiid == null) {
                    image_delete.setBackgroundResource(R.drawable.batch_verification_uncheck);
                } else {
                    image_delete.setBackgroundResource(R.drawable.batch_verification_check);
                }

                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dealMsgId(msg.mUIId, image_delete);
                    }
                });
                LinearLayout msg_bg = (LinearLayout) convertView.findViewById(R.id.msg_bg);
                ImageView chatheader = (ImageView) convertView.findViewById(R.id.chatheader);
                if (chatheader != null) {
                    chatheader.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dealMsgId(msg.mUIId, image_delete);
                        }
                    });
                }

                // The long press returns false and does nothing, replacing the menu listener an
                // earlier render may have set.
                msg_bg.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        return false;
                    }
                });
                msg_bg.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dealMsgId(msg.mUIId, image_delete);
                    }
                });
            } else {
                // Outside selection mode the checkbox hides and a long press opens showDialog's
                // operation menu for each of these types; the listener returns false, so the press
                // is not reported as consumed.
                image_delete.setVisibility(View.GONE);
                LinearLayout msg_bg = (LinearLayout) convertView.findViewById(R.id.msg_bg);
                msg_bg.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        new KID(contact.getKID()).getUserId();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        String contactName = KidGetUserInfoUtil.GetUserName(context, contact.getKID(), contact.getGroupId());
                        builder.setTitle(contactName);
                        if (msg.type == 1) {

                            ChatMessagesListAdapter.this.showDialog(msg, image_delete);

                        } else if (msg.type == 2 || msg.type == 4) {
                            ChatMessagesListAdapter.this.showDialog(msg, image_delete);
                        } else if (msg.type == 3) {
                            ChatMessagesListAdapter.this.showDialog(msg, image_delete);
                        } else if (msg.type == 5) {
                            ChatMessagesListAdapter.this.showDialog(msg, image_delete);
                        } else if (msg.type == 8 || msg.type == 10) {
                            ChatMessagesListAdapter.this.showDialog(msg, image_delete);
                        }
                        return false;
                    }
                });
            }
        }

        // Avatar and sender name apply to types 1 to 5; their layouts must contain chatheader, and
        // contact_name is optional.
        if (msg.type == 1 || msg.type == 2 || msg.type == 4 || msg.type == 5
                || msg.type == 3) {
            ImageView chatheader = (ImageView) convertView
                    .findViewById(R.id.chatheader);
            final TextView contact_name = (TextView) convertView
                    .findViewById(R.id.contact_name);
            // The sender name is visible only when groupId is positive.
            if (contact_name != null) {
                if (msg.groupId > 0) {
                    contact_name.setVisibility(View.VISIBLE);
                } else {
                    contact_name.setVisibility(View.GONE);
                }
            }
            long msgTxID = 0;
            Drawable userheadImage = null;
            KID msgKID = new KID(msg.from);
            msgTxID = msgKID.getUserId();
            // A stored avatar is used only for received messages from ordinary senders; sent
            // messages and the three fixed ids always go through the fallbacks below.
            if (msg.bSendOut || msgTxID == 20201643L
                    || msgTxID == 20201641L
                    || msgTxID == 20201642L) {
                userheadImage = null;
            } else {
                userheadImage = headImageMapView.get(msg.from);
            }
            if (userheadImage != null) {
                chatheader.setBackgroundDrawable(userheadImage);
            } else {
                // Fallbacks in order: two fixed sender ids get built-in icons, the three
                // notification ids load their image through NotificationMsgUtil, other received
                // ids above 20000000 get the announcement icon, and everyone else shows the
                // default head while a stored icon is looked up.
                if (!msg.bSendOut
                        && new KID(msg.from).getUserId() == 20201630) {
                    chatheader
                            .setBackgroundResource(R.drawable.ic_nhva_announcement);
                } else if (!msg.bSendOut
                        && new KID(msg.from).getUserId() == 20201640) {
                    chatheader
                            .setBackgroundResource(R.drawable.ic_news);
                } else if (new KID(msg.from).getUserId() == 20201642) {
                    // The notification branches cast to TextMessage, so messages from those ids
                    // must be text messages.
                    TextMessage textMessage = (TextMessage) msg;
                    NotificationMsgUtil notificationMsgUtil = new NotificationMsgUtil();
                    notificationMsgUtil.LoadImage(context, msg.from, textMessage.text, chatheader, headImageMapView, headImageViewListMap);
                } else if (new KID(msg.from).getUserId() == 20201641) {
                    TextMessage textMessage = (TextMessage) msg;
                    NotificationMsgUtil notificationMsgUtil = new NotificationMsgUtil();
                    notificationMsgUtil.LoadImage(context, msg.from, textMessage.text, chatheader, headImageMapView, headImageViewListMap);
                } else if (new KID(msg.from).getUserId() == 20201643) {
                    TextMessage textMessage = (TextMessage) msg;
                    NotificationMsgUtil notificationMsgUtil = new NotificationMsgUtil();
                    notificationMsgUtil.LoadImage(context, msg.from, textMessage.text, chatheader, headImageMapView, headImageViewListMap);
                } else if (!msg.bSendOut
                        && new KID(msg.from).getUserId() > 20000000) {
                    chatheader.setBackgroundResource(R.drawable.ic_announcement);
                } else {
                    chatheader
                            .setBackgroundResource(R.drawable.ic_userinfo_head);
                    String userImage = null;
                    String contact_nameText = "";
                    // Group senders are looked up in GroupUser by group and user id, one-to-one
                    // senders in UserSimpleInfo by user id; a database error leaves the default
                    // head and an empty name.
                    if (msg.groupId != 0) {// 群消息
                        try {
                            GroupUser groupUser = BaseApplication
                                    .getDataBaseUtils().findFirst(
                                            Selector.from(GroupUser.class)
                                                    .where("groupId", "=", msg.groupId)
                                                    .and("txid", "=",
                                                            new KID(msg.from)
                                                                    .getUserId()));
                            if (groupUser != null) {
                                userImage = groupUser.getIcon();
                                contact_nameText = groupUser.getName();
                            }

                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    } else {// 个人消息
                        try {
                            UserSimpleInfo userSimpleInfo = BaseApplication
                                    .getDataBaseUtils().findFirst(
                                            Selector.from(UserSimpleInfo.class)
                                                    .where("txid", "=",
                                                            new KID(msg.from)
                                                                    .getUserId()));
                            if (userSimpleInfo != null) {
                                userImage = userSimpleInfo.getIcon();
                                contact_nameText = userSimpleInfo.getName();
                            }

                        } catch (DbException e) {
                            e.printStackTrace();
                        }
                    }
                    if (contact_name != null) {
                        contact_name.setText(contact_nameText);
                    }
                    // A known icon is loaded through ImageLoader and this avatar is queued under
                    // the sender's KID, so every avatar of that sender waiting at that moment is
                    // filled by the same load.
                    if (!TextUtils.isEmpty(userImage)) {
                        List<ImageView> list = headImageViewListMap.get(msg.from);
                        if (list == null) {
                            List<ImageView> newList = new ArrayList<ImageView>();
                            newList.add(chatheader);
                            headImageViewListMap.put(msg.from, newList);
                        } else {
                            list.add(chatheader);
                        }
                        LogUtils.d("loadImage=====");
                        String imgURL = userImage;
                        // A relative icon path is prefixed with the HTTP API base, so "img/a.png"
                        // becomes that base followed by "img/a.png"; absolute http URLs are used
                        // unchanged.
                        if (!TextUtil.StartWithHttp(imgURL)) {
                            imgURL = BaseApplication.getInstance().getHttpPostAPI() + imgURL;
                        }
                        ImageLoader.getInstance().loadImage(imgURL, new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                LogUtils.d("onLoadingStarted=" + imageUri);
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                LogUtils.d("onLoadingFailed=" + imageUri);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                LogUtils.d("onLoadingComplete=" + imageUri);
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(loadedImage);
                                headImageMapView.put(msg.from, bitmapDrawable);
                                List<ImageView> list = headImageViewListMap.get(msg.from);
                                LogUtils.d("list=" + list.size());
                                for (int i = list.size() - 1; i >= 0; i--) {
                                    list.get(i).setBackgroundDrawable(bitmapDrawable);
                                    list.remove(i);
                                }
                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                LogUtils.d("onLoadingCancelled=" + imageUri);
                            }
                        });
                    } else {
                        // Without a stored icon, KidGetUserInfoUtil fetches the data: the
                        // own-profile variant for sent messages, and for received ones the contact
                        // variant, which also gets the name view.
                        if (msg.bSendOut) {
                            KidGetUserInfoUtil kidGetUserInfoUtil = new KidGetUserInfoUtil();
                            kidGetUserInfoUtil.ChatMessagesListAdapterLoadMyData(
                                    msg.from, chatheader);
                        } else {
                            KidGetUserInfoUtil kidGetUserInfoUtil = new KidGetUserInfoUtil();
                            kidGetUserInfoUtil.ChatMessagesListAdapterLoadData(
                                    msg.from, msg.groupId, chatheader, contact_name);
                        }
                    }

                }

            }
            // Outside selection mode the avatar opens a profile; in selection mode the avatar
            // keeps the toggle listener set above.
            if (!idDeleting) {

                chatheader.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A received message's sender opens in FriendInfoActivity with its stored
                        // record; a sender without a stored record opens nothing, and a sent
                        // message opens the user's own UserInfoActivity.
                        if (!msg.bSendOut) {
                            UserSimpleInfo userinfo = null;

                            try {
                                if (msg.groupId != 0) {// 群消息
                                    GroupUser groupUser = BaseApplication
                                            .getDataBaseUtils().findFirst(
                                                    Selector.from(GroupUser.class)
                                                            .where("groupId", "=",
                                                                    msg.groupId)
                                                            .and("txid", "=",
                                                                    new KID(msg.from)
                                                                            .getUserId()));
                                    if (groupUser != null) {
                                        userinfo = groupUser;
                                    }
                                } else {// 个人消息
                                    userinfo = BaseApplication
                                            .getDataBaseUtils()
                                            .findFirst(
                                                    Selector.from(UserSimpleInfo.class)
                                                            .where("txid", "=",
                                                                    new KID(msg.from)
                                                                            .getUserId()));
                                }
                                if (userinfo != null) {
                                    Intent intent = new Intent(context,
                                            FriendInfoActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable(
                                            "friendinfo_key",
                                            userinfo);
                                    bundle.putSerializable(
                                            "friendinfo_index",
                                            1);
                                    intent.putExtras(bundle);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            Intent intent = new Intent(context,
                                    UserInfoActivity.class);
                            context.startActivity(intent);

                        }
                    }
                });
            }

        }
        // Send-state indicators for the user's own messages of types 1 to 5; any exception here is
        // logged and the row is returned as it stands.
        if (msg.type == 1 || msg.type == 2 || msg.type == 4 || msg.type == 5
                || msg.type == 3) {
            try {
                // One-to-one states: 0 shows the spinner while msgId is still 0; 10, 20, 30 and 50
                // show the sent label; 40 the read label; 70 the error icon plus the offline limit
                // notice; and any other value the error icon. Error states make taps offer a
                // resend.
                if (msg.bSendOut && msg.groupId == 0) {// 自己发送的单个消息
                    // The tag must be a ViewHolder, which holds for the stored rows of these
                    // types.
                    ViewHolder holder=(ViewHolder) convertView.getTag();
                    final ProgressBar loadingImage = (ProgressBar) convertView
                            .findViewById(R.id.loadingBar);
                    ImageView errormsg = (ImageView) convertView.findViewById(R.id.errormsg);
                    // Status 0 with a non-zero msgId goes to dealErrorMsg, which shows the error
                    // icon for -1 and -2 and attaches the resend taps.
                    if (msg.status == 0) {// 等待发送
                        if (msg.msgId == 0) {
                            holder.statueTextView
                                    .setVisibility(View.GONE);
                            errormsg.setVisibility(View.GONE);
                            loadingImage.setVisibility(View.VISIBLE);
                        } else {
                            dealErrorMsg(msg, convertView, position);
                        }

                    } else if (msg.status == 10
                            || msg.status == 50 ||
                            msg.status == 20 || msg.status == 30) {// ui消息已经发送
                        // Sent label in the success colour; the spinner and error icon are hidden.
                        holder.statueTextView
                                .setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(View.GONE);
                        errormsg.setVisibility(View.GONE);
                        holder.statueTextView.setTextColor(
                                context.getResources().getColor(R.color.send_success_state_text));
                        holder.statueTextView.setText("已发送");
                    } else if (msg.status == 40) {//对方已读
                        holder.statueTextView
                                .setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(View.GONE);
                        errormsg.setVisibility(View.GONE);
                        holder.statueTextView.setTextColor(
                                context.getResources().getColor(R.color.read_state_text));
                        holder.statueTextView.setText("已读");
                    } else if (msg.status == 70) {

                        // Status 70 shows the offline-limit notice as well as the error icon, then
                        // attaches the resend taps.
                        holder.statueTextView
                                .setVisibility(View.GONE);
                        loadingImage.setVisibility(View.GONE);
                        errormsg.setVisibility(View.VISIBLE);
                        holder.offline_message_limit.setVisibility(View.VISIBLE);
                        dealErrorMsg(msg, convertView, position);
                    } else {// 发送失败
                        // Every unlisted status is treated as a failure, shows the error icon and
                        // offers a resend.
                        holder.statueTextView
                                .setVisibility(View.GONE);
                        loadingImage.setVisibility(View.GONE);
                        errormsg.setVisibility(View.VISIBLE);
                        dealErrorMsg(msg, convertView, position);
                    }

                } else if (msg.bSendOut && msg.groupId > 0) {// 自己发送的群消息
                    // Group messages have fewer states: 0, 10 and 70 are handled as for one-to-one
                    // chats, there is no read label, and any other status leaves the indicators as
                    // the layout or an earlier render left them.
                    ViewHolder holder=(ViewHolder) convertView.getTag();
                    final ProgressBar loadingImage = (ProgressBar) convertView
                            .findViewById(R.id.loadingBar);
                    ImageView errormsg = (ImageView) convertView.findViewById(R.id.errormsg);
                    if (msg.status == 0) {// 等待发送
                        if (msg.msgId == 0) {
                            holder.statueTextView
                                    .setVisibility(View.GONE);
                            errormsg.setVisibility(View.GONE);
                            loadingImage.setVisibility(View.VISIBLE);
                        } else {
                            dealErrorMsg(msg, convertView, position);
                        }

                    } else if (msg.status == 10) {// 已经发送
                        holder.statueTextView
                                .setVisibility(View.VISIBLE);
                        loadingImage.setVisibility(View.GONE);
                        errormsg.setVisibility(View.GONE);
                        holder.statueTextView.setTextColor(
                                context.getResources().getColor(R.color.send_success_state_text));
                        holder.statueTextView.setText("已发送");
                    } else if (msg.status == 70) {
                        holder.statueTextView
                                .setVisibility(View.GONE);
                        loadingImage.setVisibility(View.GONE);
                        errormsg.setVisibility(View.VISIBLE);
                        holder.offline_message_limit.setVisibility(View.VISIBLE);
                        dealErrorMsg(msg, convertView, position);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Types not handled above return the convertView passed in, which is null when the call
        // came from RefreshItem(int).
        return convertView;
    }

    /**
     * Re-renders one position without a recycled view and discards the result, so it only
     * refreshes the stored row for that message, or builds and stores one if none exists yet.
     */
    public void RefreshItem(int position) {

        RefreshItem(position, null);
    }

    /**
     * The parent is not used; RefreshItem prefers the stored row for the message over convertView.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        return RefreshItem(position, convertView);

    }

    /**
     * Toggles one UI id in deleteHash, flips its checkbox and updates the counter: selecting ids 5
     * and 9 and then 5 again leaves only 9 and shows a count of 1.
     */
    private void dealMsgId(int msgId, ImageView image_delete) {
        Object uiid = deleteHash.get(msgId);
        if (uiid == null) {
            image_delete
                    .setBackgroundResource(R.drawable.batch_verification_check);
            deleteHash.put(msgId, msgId);
            selectCount++;
            selectCountTextView.setText("选中" + selectCount + "个");
        } else {
            image_delete
                    .setBackgroundResource(R.drawable.batch_verification_uncheck);
            deleteHash.remove(msgId);
            selectCount--;
            selectCountTextView.setText("选中" + selectCount + "个");
        }
    }

    /**
     * Shows the error icon for msgId -1 or -2 and, outside selection mode, makes taps on the
     * avatar, the bubble and the row open the resend dialog; other msgIds keep their indicators
     * but still get the resend taps.
     */
    private void dealErrorMsg(final BaseMessage msg, View convertView, final int position) {
        final ProgressBar loadingImage = (ProgressBar) convertView
                .findViewById(R.id.loadingBar);
        TextView statueTextView = (TextView) convertView
                .findViewById(R.id.status);
        ImageView errormsg = (ImageView) convertView.findViewById(R.id.errormsg);
        if (msg.msgId == -1L) {
            statueTextView.setVisibility(View.GONE);
            loadingImage.setVisibility(View.GONE);
            errormsg.setVisibility(View.VISIBLE);
        } else if (msg.msgId == -2L) {
            statueTextView.setVisibility(View.GONE);
            loadingImage.setVisibility(View.GONE);
            errormsg.setVisibility(View.VISIBLE);
        }

        LinearLayout msg_bg;


        if (!idDeleting) {
            msg_bg = (LinearLayout) convertView
                    .findViewById(R.id.msg_bg);
            // Types 1 to 5 reach here, and their layouts provide chatheader; a layout without it
            // would fail on this listener.
            ImageView chatheader = (ImageView) convertView.findViewById(R.id.chatheader);
            chatheader.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResendDialog(msg, convertView, position);
                }
            });
            msg_bg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResendDialog(msg, convertView, position);
                }
            });

            // The whole row also offers resend, so a tap outside the bubble works too.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showResendDialog(msg, convertView, position);
                }
            });
        }
    }

    /**
     * Enters selection mode with nothing selected, re-renders every row with checkboxes and sends
     * what 1 to the host; a call while selection mode is already on does nothing.
     */
    public void StartDeleteMode() {

        if (idDeleting == false) {
            idDeleting = true;

            deleteHash.clear();
            selectCount = 0;
            notifyDataSetChanged();
            this.mDeleteHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Holder fields shared by every message type; the send-state block reads statueTextView and
     * offline_message_limit through this base type.
     */
    private class ViewHolder {
        TextView formclient_row_date,statueTextView;

        ImageView chatheader,errormsg;

        LinearLayout  msg_bg,offline_message_limit;
    }

    /**
     * Holder for text and notification rows.
     */
    private class TextViewHolder extends ViewHolder {
        TextView formclient_row_msg;

    }

    /**
     * Holder for image rows; progress is the percentage text used during uploads.
     */
    private class ImageViewHolder extends ViewHolder {
        ImageView formclient_row_msg;
        TextView progress;
    }

    /**
     * Holder for video rows; tableRow1 holds the progress bar down_pb and the cancel icon
     * imageView1.
     */
    private class VideoViewHolder extends ViewHolder {
        ImageView formclient_row_msg;
        ImageView imageView1;
        ProgressBar down_pb;
        TableRow tableRow1;
    }

    /**
     * Holder for map rows.
     */
    private class MapViewHolder extends ViewHolder {
        ImageView formclient_row_msg;
        TextView address;
    }

    /**
     * Holder for audio rows, also reused by return-prompt rows.
     */
    private class AudioViewHolder extends ViewHolder {
        TextView formclient_row_msg;
        TextView audioTime;

    }

    /**
     * Null until the first audio row renders, which is why setSensorChanged checks for null.
     */
    private MediaPlayer player = null;

    /** Before the shared player is replaced: releases it unless it is still playing a clip. */
    private void releaseIdlePlayer() {
        // A playing instance is left running so its clip can finish.
        if (player != null && !player.isPlaying()) {
            player.release();
        }
    }

    /**
     * Drives one audio row: what 0 cycles the bubble through three playing frames every 200 ms
     * until what 0 messages are removed, and what 1 applies the "isHandset" route preference.
     */
    class MyHandler extends Handler {
        TextView formclient_row_msg;
        boolean isSend = false;

        public MyHandler(TextView formclient_row_msg, boolean isSend) {
            this.formclient_row_msg = formclient_row_msg;
            this.isSend = isSend;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    // An empty bundle starts the cycle; each later frame carries "id" 1, 2 or 3
                    // and schedules the next, so the bubble shows f1, f2, f3, f1, f2, f3 and so on
                    // at 200 ms steps.
                    if (bundle.size() == 0) {
                        if (!isSend) {
                            formclient_row_msg
                                    .setBackgroundResource(R.drawable.chatfrom_voice_playing_f1);
                        } else {
                            formclient_row_msg
                                    .setBackgroundResource(R.drawable.chatto_voice_playing_f1);
                        }
                        // Each frame posts the next to this same handler, so the cycle runs on the
                        // thread that created it, the UI thread for rendered rows.
                        Message m = obtainMessage();
                        Bundle bundle_1 = new Bundle();
                        bundle_1.putInt("id", 1);
                        m.setData(bundle_1);
                        sendMessageDelayed(m, 200);
                    } else {
                        int id = bundle.getInt("id", 0);
                        if (id == 1) {
                            if (!isSend) {
                                formclient_row_msg
                                        .setBackgroundResource(R.drawable.chatfrom_voice_playing_f2);
                            } else {
                                formclient_row_msg
                                        .setBackgroundResource(R.drawable.chatto_voice_playing_f2);
                            }
                            Message m = obtainMessage();
                            Bundle bundle_1 = new Bundle();
                            bundle_1.putInt("id", 2);
                            m.setData(bundle_1);
                            sendMessageDelayed(m, 200);
                        } else if (id == 2) {
                            if (!isSend) {
                                formclient_row_msg
                                        .setBackgroundResource(R.drawable.chatfrom_voice_playing_f3);
                            } else {
                                formclient_row_msg
                                        .setBackgroundResource(R.drawable.chatto_voice_playing_f3);
                            }
                            Message m = obtainMessage();
                            Bundle bundle_1 = new Bundle();
                            bundle_1.putInt("id", 3);
                            m.setData(bundle_1);
                            sendMessageDelayed(m, 200);
                        } else if (id == 3) {
                            if (!isSend) {
                                formclient_row_msg
                                        .setBackgroundResource(R.drawable.chatfrom_voice_playing_f1);
                            } else {
                                formclient_row_msg
                                        .setBackgroundResource(R.drawable.chatto_voice_playing_f1);
                            }

                            Message m = obtainMessage();
                            Bundle bundle_1 = new Bundle();
                            bundle_1.putInt("id", 1);
                            m.setData(bundle_1);
                            sendMessageDelayed(m, 200);
                        }
                    }
                    break;
                // Reads the route preference at each playback start rather than once, so a change
                // made through the audio menu applies to the next clip.
                case 1:
                    SharedPreferences appSharedPreferences = BaseApplication
                            .getInstance().getSharedPreferences();
                    boolean isReceiverModel = appSharedPreferences.getBoolean(
                            "isHandset", false);
                    AudioManager am = (AudioManager) context
                            .getSystemService(Context.AUDIO_SERVICE);
                    // Earpiece preferred: audio mode becomes MODE_IN_CALL and the speakerphone
                    // off. Otherwise MODE_NORMAL and the speakerphone on. Each value is written
                    // only if it differs.
                    if (isReceiverModel) {
                        if (am.getMode() != AudioManager.MODE_IN_CALL) {
                            am.setMode(AudioManager.MODE_IN_CALL);
                        }
                        if (am.isSpeakerphoneOn()) {
                            am.setSpeakerphoneOn(false);
                        }
                    } else {
                        if (am.getMode() != AudioManager.MODE_NORMAL) {
                            am.setMode(AudioManager.MODE_NORMAL);
                        }
                        if (!am.isSpeakerphoneOn()) {
                            am.setSpeakerphoneOn(true);
                        }
                    }
                    break;
            }
        }

    }

    /**
     * Fills in an audio row once its download finishes. what 0 must carry the saved file path
     * under "path". The spinner is then hidden, the duration measured, and the shared player
     * replaced by a fresh instance left in idle state (the old one is released unless it is
     * still playing).
     */
    class MyDownLoadAudioHandler extends Handler {
        /**
         * The whole audio row, so the spinner and the duration text can be found by id.
         */
        View view;

        public MyDownLoadAudioHandler(View view) {
            this.view = view;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Bundle bundle = msg.getData();
                    // A message without a "path" entry is ignored and leaves the spinner visible.
                    if (bundle != null) {
                        String path = bundle.getString("path");
                        if (path != null) {
                            view.setVisibility(View.VISIBLE);
                            TextView audioTime = (TextView) view
                                    .findViewById(R.id.audioTime);

                            final ProgressBar loadingImage = (ProgressBar) view
                                    .findViewById(R.id.loadingBar);
                            loadingImage.setVisibility(View.GONE);
                            try {
                                // The finished file is measured on a new shared player, which then
                                // replaces the old one for the next play tap.
                                releaseIdlePlayer();
                                player = new MediaPlayer();
                                File file = new File(path);
                                FileInputStream fis = new FileInputStream(file);
                                player.setDataSource(fis.getFD());
                                fis.close();

                                player.prepare();
                                // Same whole-second rule as the render path: 59900 ms shows 59″
                                // and 300 ms shows 1″.
                                int musicTime = player.getDuration() / 1000;
                                if (musicTime == 0) {
                                    musicTime = 1;
                                }
                                audioTime.setText(musicTime + "″");
                                player.reset();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Progress handler for media uploads and video downloads. Which views exist depends on the
     * constructor: a TextView for image percentages, a ProgressBar with its row for video, plus a
     * file name for a download that should open the player afterwards.
     */
    class MyHandler1 extends Handler {
        ProgressBar progressBar;
        TextView progressTextView;
        String fileName;
        TableRow tableRow1;
        /**
         * This handler's own player, separate from the adapter's shared one; what 0 assigns it.
         */
        MediaPlayer player;
        View view;

        /**
         * Only this constructor sets view, which what 0 requires.
         */
        public MyHandler1(View view, MediaPlayer player) {
            this.view = view;
            this.player = player;
        }

        /**
         * For video downloads; fileName is the local path that what 3 plays.
         */
        public MyHandler1(ProgressBar progressBar, String fileName, TableRow tableRow1) {
            this.progressBar = progressBar;
            this.fileName = fileName;
            this.tableRow1 = tableRow1;
        }

        /**
         * For video uploads; without fileName, a what 3 would open the player with a null path.
         */
        public MyHandler1(ProgressBar progressBar, TableRow tableRow1) {
            this.progressBar = progressBar;
            this.tableRow1 = tableRow1;
        }

        /**
         * For image uploads; the other cases check progressTextView first and fall back to
         * tableRow1 and progressBar otherwise.
         */
        public MyHandler1(TextView progressTextView) {
            this.progressTextView = progressTextView;
        }

        @Override
        public void handleMessage(Message msg) {
            // process incoming messages here
            switch (msg.what) {
                // what 0 fills an audio duration from the file at "path", in whole seconds with a
                // minimum of 1.
                case 0:
                    Bundle bundle = msg.getData();
                    if (bundle != null) {
                        String path = bundle.getString("path");
                        if (path != null) {
                            view.setVisibility(View.VISIBLE);
                            TextView audioTime = (TextView) view
                                    .findViewById(R.id.audioTime);
                            try {
                                player = new MediaPlayer();
                                File file = new File(path);
                                FileInputStream fis = new FileInputStream(file);
                                player.setDataSource(fis.getFD());
                                fis.close();

                                player.prepare();
                                int musicTime = player.getDuration() / 1000;
                                if (musicTime == 0) {
                                    musicTime = 1;
                                }
                                audioTime.setText(musicTime + "″");
                                player.reset();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

                // what 1 carries "index", the percent done; 0 is skipped, so index 37 shows "37%"
                // in the text view or sets the bar to 37 and shows its row.
                case 1:
                    bundle = msg.getData();
                    if (bundle != null) {
                        final int index = bundle.getInt("index", 0);
                        if (index != 0) {
                            // A Handler created here uses the looper of the thread handling this
                            // message, so the view update is queued after the current message
                            // rather than applied immediately.
                            Handler handler = new Handler();
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (progressTextView != null) {
                                        if (progressTextView.getVisibility() == View.GONE) {
                                            progressTextView.setVisibility(View.VISIBLE);
                                        }
                                        progressTextView.setText(index + "%");
                                        Log.i("ChatAdapterDebug", "handleMessage-case 1-index=" + index);
                                    } else {
                                        if (tableRow1.getVisibility() == View.GONE) {
                                            tableRow1.setVisibility(View.VISIBLE);
                                        }
                                        progressBar.setProgress(index);
                                        Log.i("ChatAdapterDebug", "handleMessage-case 1-index=" + index + ",progressBar.hashCode()=" + progressBar.hashCode());
                                    }
                                }
                            });
                        }
                    }
                    break;
                // what 2 shows the progress indicator without changing its value.
                case 2:
                    Handler handler2 = new Handler();
                    handler2.post(new Runnable() {

                        @Override
                        public void run() {
                            if (progressTextView != null) {
                                progressTextView.setVisibility(View.VISIBLE);
                            } else {
                                tableRow1.setVisibility(View.VISIBLE);
                                Log.i("ChatAdapterDebug", "handleMessage-case 2,progressBar.hashCode()=" + progressBar.hashCode());
                            }
                        }
                    });
                    break;
                // what 3 marks a finished download: PlayVideoActivity opens on fileName and what 4
                // is queued 200 ms later to hide the progress row.
                case 3:
                    Message m = obtainMessage();
                    m.what = 4;
                    sendMessageDelayed(m, 200);

                    Intent intent = new Intent(context, PlayVideoActivity.class);
                    intent.putExtra("path", fileName);
                    context.startActivity(intent);
                    break;
                // what 4 hides the progress indicator, text or row, whichever this handler was
                // built with.
                case 4:
                    bundle = msg.getData();
                    if (bundle != null) {
                        bundle.getInt("uiid");
                    }
                    Handler handler4 = new Handler();
                    handler4.post(new Runnable() {

                        @Override
                        public void run() {
                            if (progressTextView != null) {
                                progressTextView.setVisibility(View.GONE);
                                Log.i("ChatAdapterDebug", "handleMessage-case 4");
                            } else {
                                tableRow1.setVisibility(View.GONE);
                                Log.i("ChatAdapterDebug", "handleMessage-case 4,progressBar.hashCode()=" + progressBar.hashCode());
                            }
                        }
                    });

                    break;
                // what 5 means the server file does not exist: the row is hidden, the list
                // re-rendered and a toast says so.
                case 5:
                    Handler handler5 = new Handler();
                    handler5.post(new Runnable() {

                        @Override
                        public void run() {
                            tableRow1.setVisibility(View.GONE);
                            notifyDataSetChanged();
                            Log.i("ChatAdapterDebug", "handleMessage-case 5-文件不存在");
                            Toast.makeText(context, "服务器文件不存在", Toast.LENGTH_SHORT).show();
                        }
                    });
                    break;
            }
        }
    }

    /**
     * Menu labels per message type. Each item's index is the "which" value passed to the matching
     * deal method, so the order here must match the switch cases there: copy, forward, delete for
     * text.
     */
    private final String[] mTextItems = new String[]{"复制", "转发", "删除",};
    /**
     * The audio menu offers the route not currently chosen: "use earpiece" while the speaker is
     * active and "use speaker" while the earpiece is, with delete second in both.
     */
    private final String[] mAudioReceiverItems = new String[]{"使用听筒模式",
            "删除"};
    private final String[] mAudioSpeakerItems = new String[]{"使用扬声器模式", "删除"};
    private final String[] mPictureItems = new String[]{"删除",};
    private final String[] mMapItems = new String[]{"转发", "删除"};
    private final String[] mHtmlItems = new String[]{"删除",};

    /**
     * The resend dialog has one item, index 0.
     */
    private final String[] mResendItems = new String[]{"重发"};

    /**
     * Sends a menu tap to the handler for the message's type together with the item index; types
     * without a handler are ignored.
     */
    class MyOnClickListener implements View.OnClickListener {
        AlertDialog dialog;
        int index;
        BaseMessage msg;
        ImageView image_delete;

        public MyOnClickListener(AlertDialog dialog, int index, BaseMessage msg, ImageView image_delete) {
            this.dialog = dialog;
            this.index = index;
            this.msg = msg;
            this.image_delete = image_delete;
        }

        @Override
        public void onClick(View arg0) {
            // Text gets its own handler because the same index means different actions for
            // different contact ids.
            if (msg.type == 1) {// 文本消息
                TextMessage textMessage = (TextMessage) msg;
                dealTextOperation(dialog, index, textMessage, image_delete);
            } else if (msg.type == 2 || msg.type == 4) {// 图片和视频消息
                dealImageAndVideoOperation(dialog, index, msg, image_delete);
            } else if (msg.type == 3) {// 音频消息
                dealAudioOperation(dialog, index, msg, image_delete);
            } else if (msg.type == 5) {// 地图消息
                dealMapOperation(dialog, index, msg, image_delete);
            } else if (msg.type == 8 || msg.type == 10) {// html消息
                dealHtmlOperation(dialog, index, msg, image_delete);
            }

        }
    }

    /**
     * 重发消息
     */
    class OnReSendClickListener implements View.OnClickListener {
        AlertDialog dialog;
        int index;
        BaseMessage msg;
        View convertView;
        int position;

        public OnReSendClickListener(AlertDialog dialog, int index, BaseMessage msg, View convertView, int position) {
            this.dialog = dialog;
            this.index = index;
            this.msg = msg;
            this.convertView = convertView;
            this.position = position;
        }

        @Override
        public void onClick(View arg0) {
            // Text and map messages are rebuilt and sent again through the chat service; the row
            // switches to the spinner at once and the dialog closes, even if the remote call
            // failed.
            if (msg.type == 1 || msg.type == 5) {// 文本和地图消息
                KMessage kMessage;
                if (msg.type == 1) {
                    TextMessage textMessage = (TextMessage) msg;
                    kMessage = textMessage.buildSendMessage();
                } else {
                    MapMessage mapMessage = (MapMessage) msg;
                    kMessage = mapMessage.buildSendMessage();
                }
                try {
                    mChat.sendMessage(kMessage);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }

                final ProgressBar loadingImage = (ProgressBar) convertView
                        .findViewById(R.id.loadingBar);
                ImageView errormsg = (ImageView) convertView.findViewById(R.id.errormsg);
                errormsg.setVisibility(View.GONE);
                loadingImage.setVisibility(View.VISIBLE);

                dialog.dismiss();
                return;
            } else if (msg.type == 2 || msg.type == 4 || msg.type == 3) {// 图片、视频和音频消息
                final ProgressBar loadingImage = (ProgressBar) convertView
                        .findViewById(R.id.loadingBar);
                ImageView errormsg = (ImageView) convertView.findViewById(R.id.errormsg);

                // Media resends depend on msgId: -1 sends the rebuilt message, -2 runs the upload
                // again, 0 uploads images and audio when uploadReqTable exists, otherwise status
                // 70 sends again, and anything else only closes the dialog.
                final KMessage kMessage = msg.buildSendMessage();

                if (msg.msgId == -1) {
                    try {
                        mChat.sendMessage(kMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    errormsg.setVisibility(View.GONE);
                    loadingImage.setVisibility(View.VISIBLE);
                } else if (msg.msgId == -2) {
                    if (kMessage != null) {

                        Handler myHandler = null;
                        // Images track progress in their percentage text; audio and video get a
                        // plain Handler, whose default handling ignores progress messages.
                        if (msg.type == 2) {
                            TextView progress = (TextView) convertView.findViewById(R.id.progress);
                            errormsg.setVisibility(View.GONE);
                            progress.setVisibility(View.VISIBLE);
                            myHandler = new MyHandler1(progress);
                        } else if (msg.type == 3) {
                            errormsg.setVisibility(View.GONE);
                            loadingImage.setVisibility(View.VISIBLE);
                            myHandler = new Handler();
                        } else if (msg.type == 4) {
                            TableRow tableRow1 = (TableRow) convertView.findViewById(R.id.tableRow1);
                            errormsg.setVisibility(View.GONE);
                            loadingImage.setVisibility(View.VISIBLE);
                            tableRow1.setVisibility(View.GONE);
                            myHandler = new Handler();

                        }
                        // A final copy, so the thread below can capture the handler chosen by
                        // type.
                        final Handler myHandler1 = myHandler;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                SendMediaMessageUtil sendMediaMessageUtil = new SendMediaMessageUtil(
                                        context, contact, mChat,
                                        mChatManager, chatMessageStorage,
                                        myHandler1, mListMessages,
                                        kidStr, kMessage, ChatMessagesListAdapter.this,
                                        position);
                                synchronized (sendMediaMessageUtilMapView) {
                                    sendMediaMessageUtilMapView.put(msg.mUIId, sendMediaMessageUtil);
                                }
                                sendMediaMessageUtil.SendAttachMessage();
                            }
                        }).start();
                    }
                } else if (msg.msgId == 0) {// 收到上传消息，显示进度条并上传文件
                    // The table itself is not read; its presence only allows the upload, and the
                    // spinner shows even when no message was built.
                    if (uploadReqTable != null) {
                        if (msg.type == 2) {
                            if (kMessage != null) {
                                final TextView progress = (TextView) convertView.findViewById(R.id.progress);
                                progress.setVisibility(View.VISIBLE);
                                final MyHandler1 myHandler1 = new MyHandler1(progress);

                                new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        SendMediaMessageUtil sendMediaMessageUtil = new SendMediaMessageUtil(
                                                context, contact, mChat,
                                                mChatManager, chatMessageStorage,
                                                myHandler1, mListMessages,
                                                kidStr, kMessage, ChatMessagesListAdapter.this,
                                                position);
                                        synchronized (sendMediaMessageUtilMapView) {
                                            sendMediaMessageUtilMapView.put(msg.mUIId, sendMediaMessageUtil);
                                        }
                                        sendMediaMessageUtil.SendAttachMessage();
                                    }
                                }).start();

                            }
                        } else if (msg.type == 3) {
                            // Audio re-uploads pass a MyHandler bound to this row's bubble, like
                            // the first upload in the render path.
                            final TextView formclient_row_msg = (TextView) convertView
                                    .findViewById(R.id.formclient_row_msg);
                            final Handler mHandler = new MyHandler(
                                    formclient_row_msg, msg.bSendOut);

                            if (kMessage != null) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SendMediaMessageUtil sendMediaMessageUtil = new SendMediaMessageUtil(
                                                context, contact, mChat,
                                                mChatManager, chatMessageStorage,
                                                mHandler, mListMessages,
                                                kidStr, kMessage, ChatMessagesListAdapter.this,
                                                position);
                                        synchronized (sendMediaMessageUtilMapView) {
                                            sendMediaMessageUtilMapView.put(msg.mUIId, sendMediaMessageUtil);
                                        }
                                        sendMediaMessageUtil.SendAttachMessage();
                                    }
                                }).start();

                            }
                        }
                        errormsg.setVisibility(View.GONE);
                        loadingImage.setVisibility(View.VISIBLE);

                    }
                } else if (msg.status == 70) {// 发送失败
                    // A failed send at status 70 is simply sent again through the chat service.
                    try {
                        mChat.sendMessage(kMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    errormsg.setVisibility(View.GONE);
                    loadingImage.setVisibility(View.VISIBLE);

                }
                dialog.dismiss();
            }
        }
    }

    /**
     * 消息长按操作
     */
    private void showDialog(BaseMessage msg, ImageView image_delete) {


        // The dialog is shown first so its window exists; then the window's content is replaced
        // with a custom list of actions for the message type.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        String mItemsString[] = null;
        // Text from the three fixed contact ids offers only delete; every other text gets copy,
        // forward and delete.
        if (msg.type == 1) {// 文本消息
            long msgUserId = new KID(contact.getKID()).getUserId();
            if (msgUserId == 20201642L
                    || msgUserId == 20201641L
                    || msgUserId == 20201643L) {
                // This single item has index 0, which dealTextOperation handles per contact id
                // rather than as copy.
                mItemsString = mPictureItems;
            } else {
                mItemsString = mTextItems;
            }
        } else if (msg.type == 2 || msg.type == 4) {// 图片和视频消息
            mItemsString = mPictureItems;
        } else if (msg.type == 3) {// 音频消息
            // The label offered is the route not in use, read from the same "isHandset" preference
            // that playback applies.
            SharedPreferences appSharedPreferences = BaseApplication
                    .getInstance().getSharedPreferences();
            boolean isReceiverModel = appSharedPreferences.getBoolean(
                    "isHandset", false);
            if (isReceiverModel) {
                mItemsString = mAudioSpeakerItems;
            } else {
                mItemsString = mAudioReceiverItems;
            }

        } else if (msg.type == 5) {// 地图消息
            mItemsString = mMapItems;
        } else if (msg.type == 8 || msg.type == 10) {// html消息
            mItemsString = mHtmlItems;
        }
        View view = inflater.inflate(R.layout.dialog_msg_operation, null);
        LinearLayout items = (LinearLayout) view.findViewById(R.id.items);
        // mItemsString stays null for other types; RefreshItem calls this only for types 1, 2, 3,
        // 4, 5, 8 and 10.
        for (int i = 0; i < mItemsString.length; i++) {
            View item = inflater.inflate(R.layout.dialog_msg_operation_item,
                    null);
            TextView textView = (TextView) item.findViewById(R.id.msgoperation);
            textView.setText(mItemsString[i]);
            // Each item carries its index, the message and the row's checkbox, so the handler can
            // preselect this message.
            item.setOnClickListener(new MyOnClickListener(dialog, i, msg, image_delete));
            items.addView(item);
        }
        // The cancel button comes from the dialog_msg_operation layout and cancels without any
        // action.
        window.setContentView(view);
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * 消息重发选择
     */
    private void showResendDialog(BaseMessage msg, View convertView, int position) {
        // Same custom dialog as showDialog, with a single resend item.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        String mItemsString[] = mResendItems;// 只有重发选项
        View view = inflater.inflate(R.layout.dialog_msg_operation, null);
        LinearLayout items = (LinearLayout) view.findViewById(R.id.items);
        for (int i = 0; i < mItemsString.length; i++) {
            View item = inflater.inflate(R.layout.dialog_msg_operation_item,
                    null);
            TextView textView = (TextView) item.findViewById(R.id.msgoperation);
            textView.setText(mItemsString[i]);
            // The resend handler keeps the row and position so it can switch indicators and
            // restart the upload for that row.
            item.setOnClickListener(new OnReSendClickListener(dialog, i, msg, convertView, position));
            items.addView(item);
        }
        window.setContentView(view);
        LinearLayout cancel = (LinearLayout) window.findViewById(R.id.edit_cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Handles a text menu pick: 0 copies the text for ordinary contacts but deletes for the fixed
     * notification ids, 1 starts forward selection and 2 starts delete selection; the dialog is
     * cancelled afterwards.
     */
    private void dealTextOperation(AlertDialog dialog, int which,
                                   TextMessage textMessage, ImageView image_delete
    ) {
        switch (which) {
            case 0:// 复制
                long msgUserId = new KID(contact.getKID()).getUserId();
                if (msgUserId == 20201642L
                        || msgUserId == 20201641L) {
                    // Recursing with index 2 starts delete selection; the inner call also cancels
                    // the dialog, and the outer one cancels it again.
                    dealTextOperation(dialog, 2, textMessage, image_delete);
                } else if (msgUserId == 20201643L) {
                    // For the third fixed id the message is deleted at once from the service and
                    // from the list, without entering selection mode.
                    try {
                        mChat.deleteMsg(textMessage.mUIId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The host gets the index to select next: the same index if a later message
                    // exists, otherwise the new last index. Removing index 4 of 5 gives 3,
                    // removing index 2 of 5 gives 2, and 0 is sent if the message was not found.
                    int selectIndex = 0;
                    for (int i = 0, size = mListMessages.size(); i < size; i++) {
                        if (mListMessages.get(i).mUIId == textMessage.mUIId) {
                            mListMessages.remove(i);
                            if (i < mListMessages.size()) {
                                selectIndex = i;
                            } else {
                                selectIndex = mListMessages.size() - 1;
                            }
                            break;
                        }
                    }
                    notifyDataSetChanged();
                    Message message = mDeleteHandler.obtainMessage();
                    message.what = 2;
                    message.getData().putInt("selectIndex", selectIndex);
                    message.sendToTarget();
                } else {
                    // For ordinary contacts the raw text, including any expression codes, goes to
                    // the clipboard.
                    ClipboardManagerUtil.setClipBoard(context, textMessage.text);
                }

                break;
            case 1: {// 转发
                // Starts selection with this message preselected and the count at 1. The re-render
                // draws every checkbox from deleteHash, so the uncheck image set here on this row
                // is replaced by the checked one. Nothing happens if selection mode is already on.
                if (!idDeleting) {
                    idDeleting = true;
                    deleteHash.clear();
                    selectCount = 0;
                    Object uiid = deleteHash.get(textMessage.mUIId);
                    if (uiid == null) {
                        image_delete
                                .setBackgroundResource(R.drawable.batch_verification_check);
                        deleteHash.put(textMessage.mUIId, textMessage.mUIId);
                        selectCount++;
                        selectCountTextView.setText("选中" + selectCount + "个");
                    }
                    image_delete
                            .setBackgroundResource(R.drawable.batch_verification_uncheck);
                    notifyDataSetChanged();
                    // what 0 tells the host the selection is for forwarding.
                    this.mDeleteHandler.sendEmptyMessage(0);
                }
                break;
            }
            case 2: {// 删除
                if (!idDeleting) {
                    idDeleting = true;
                    deleteHash.clear();
                    selectCount = 0;
                    Object uiid = deleteHash.get(textMessage.mUIId);
                    if (uiid == null) {
                        image_delete
                                .setBackgroundResource(R.drawable.batch_verification_check);
                        deleteHash.put(textMessage.mUIId, textMessage.mUIId);
                        selectCount++;
                        selectCountTextView.setText("选中" + selectCount + "个");
                    }
                    image_delete
                            .setBackgroundResource(R.drawable.batch_verification_uncheck);
                    notifyDataSetChanged();
                    // what 1 tells the host the selection is for deleting, the same signal
                    // StartDeleteMode sends.
                    this.mDeleteHandler.sendEmptyMessage(1);
                }
                break;
            }
        }
        dialog.cancel();
    }

    /**
     * Image and video menus have one item, 0, which starts delete selection with this message
     * preselected.
     */
    private void dealImageAndVideoOperation(AlertDialog dialog, int which,
                                            BaseMessage msg, ImageView image_delete) {
        switch (which) {

            case 0: {// 删除
                if (!idDeleting) {
                    idDeleting = true;
                    deleteHash.clear();
                    selectCount = 0;
                    Object uiid = deleteHash.get(msg.mUIId);
                    if (uiid == null) {
                        image_delete
                                .setBackgroundResource(R.drawable.batch_verification_check);
                        deleteHash.put(msg.mUIId, msg.mUIId);
                        selectCount++;
                        selectCountTextView.setText("选中" + selectCount + "个");
                    }
                    image_delete
                            .setBackgroundResource(R.drawable.batch_verification_uncheck);
                    notifyDataSetChanged();
                    this.mDeleteHandler.sendEmptyMessage(1);
                }
                break;
            }
        }
        dialog.cancel();
    }

    /**
     * Item 0 flips the stored "isHandset" route, which MyHandler's what 1 applies at the next
     * playback start; item 1 starts delete selection.
     */
    private void dealAudioOperation(AlertDialog dialog, int which,
                                    BaseMessage msg, ImageView image_delete) {
        switch (which) {
            case 0:// 切换听筒和扬声器
                SharedPreferences appSharedPreferences = BaseApplication
                        .getInstance().getSharedPreferences();
                boolean isReceiverModel = appSharedPreferences.getBoolean(
                        "isHandset", false);
                // commit writes the preference synchronously, so the new route is stored before
                // the dialog closes.
                SharedPreferences.Editor editor = appSharedPreferences.edit();
                editor.putBoolean("isHandset", isReceiverModel ? false : true)
                        .commit();
                break;
            case 1: {// 删除
                if (!idDeleting) {
                    idDeleting = true;
                    deleteHash.clear();
                    selectCount = 0;
                    Object uiid = deleteHash.get(msg.mUIId);
                    if (uiid == null) {
                        image_delete
                                .setBackgroundResource(R.drawable.batch_verification_check);
                        deleteHash.put(msg.mUIId, msg.mUIId);
                        selectCount++;
                        selectCountTextView.setText("选中" + selectCount + "个");
                    }
                    image_delete
                            .setBackgroundResource(R.drawable.batch_verification_uncheck);
                    notifyDataSetChanged();
                    this.mDeleteHandler.sendEmptyMessage(1);
                }
                break;
            }
        }
        dialog.cancel();
    }

    /**
     * Map menu: 0 starts forward selection (what 0), 1 delete selection (what 1), both with this
     * message preselected.
     */
    private void dealMapOperation(AlertDialog dialog, int which,
                                  BaseMessage msg, ImageView image_delete) {
        switch (which) {
            case 0: {// 转发
                if (!idDeleting) {
                    idDeleting = true;
                    deleteHash.clear();
                    selectCount = 0;
                    Object uiid = deleteHash.get(msg.mUIId);
                    if (uiid == null) {
                        image_delete
                                .setBackgroundResource(R.drawable.batch_verification_check);
                        deleteHash.put(msg.mUIId, msg.mUIId);
                        selectCount++;
                        selectCountTextView.setText("选中" + selectCount + "个");
                    }
                    image_delete
                            .setBackgroundResource(R.drawable.batch_verification_uncheck);
                    notifyDataSetChanged();
                    this.mDeleteHandler.sendEmptyMessage(0);
                }
                break;
            }
            case 1: {// 删除
                if (!idDeleting) {
                    idDeleting = true;
                    deleteHash.clear();
                    selectCount = 0;
                    Object uiid = deleteHash.get(msg.mUIId);
                    if (uiid == null) {
                        image_delete
                                .setBackgroundResource(R.drawable.batch_verification_check);
                        deleteHash.put(msg.mUIId, msg.mUIId);
                        selectCount++;
                        selectCountTextView.setText("选中" + selectCount + "个");
                    }
                    image_delete
                            .setBackgroundResource(R.drawable.batch_verification_uncheck);
                    notifyDataSetChanged();
                    this.mDeleteHandler.sendEmptyMessage(1);
                }
                break;
            }
        }
        dialog.cancel();
    }

    /**
     * HTML and app cards have one item, 0, which starts delete selection.
     */
    private void dealHtmlOperation(AlertDialog dialog, int which,
                                   BaseMessage msg, ImageView image_delete) {
        switch (which) {

            case 0: {// 删除
                if (!idDeleting) {
                    idDeleting = true;
                    deleteHash.clear();
                    selectCount = 0;
                    Object uiid = deleteHash.get(msg.mUIId);
                    if (uiid == null) {
                        image_delete
                                .setBackgroundResource(R.drawable.batch_verification_check);
                        deleteHash.put(msg.mUIId, msg.mUIId);
                        selectCount++;
                        selectCountTextView.setText("选中" + selectCount + "个");
                    }
                    image_delete
                            .setBackgroundResource(R.drawable.batch_verification_uncheck);
                    notifyDataSetChanged();
                    this.mDeleteHandler.sendEmptyMessage(1);
                }
                break;
            }
        }
        dialog.cancel();
    }

    /**
     * 发送返回消息值
     */
    private void sendMsgReturnResult(String textString, ReturnMessage msg) {
        // An empty answer sends nothing. Otherwise the answer is saved locally, merged into the
        // prompt's stored body, and only then sent and the list re-rendered.
        if (!"".equals(textString)) {
            // The answer is built as a KMessage of type code 15 with the JSON as its body and no
            // body encryption.
            KMessage msgToSend = KMessage.createKMsg(15);

            // Group conversations address the group id; one-to-one conversations address the
            // contact's KID.
            if (contact.getGroupId() != 0) {
                // 群消息
                msgToSend.setGroupId(contact.getGroupId());
            } else {
                // 单聊消息
                msgToSend.setDesKid(contact.getKID());
            }
            msgToSend.setEnryptType(0);// 是否需要加密消息内容
            msgToSend.setMsgBody(textString);
            try {
                // kidStr is refreshed from the manager here, which also changes the sender id
                // handed to later uploads.
                kidStr = mChatManager.getUserKid();
                msgToSend.setSrcKid(kidStr);
                // The answer reuses the prompt's server msgId.
                msgToSend.setMsgId(msg.msgId);
                int uiid = chatMessageStorage.saveMessage(msgToSend, true, "", 0);
                // A non-positive id from saveMessage skips both the merge and the send.
                if (uiid > 0) {
                    msgToSend.setUIMsgId(uiid);
                    try {
                        // Merging "msgReturnResult" into the prompt's body is what makes the next
                        // render show the chosen label; a JSON error skips the merge but the
                        // answer is still sent.
                        JSONObject sourceJsonObject = new JSONObject(msg.getMsgBody());
                        JSONObject jsonObject = new JSONObject(textString);
                        sourceJsonObject.put("msgReturnResult", jsonObject.get("msgReturnResult"));
                        msg.setMsgText(sourceJsonObject.toString());
                        chatMessageStorage.updateMessageBody(msg.mUIId, sourceJsonObject.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A RemoteException from getUserKid or sendMessage is logged; an answer saved
                    // before a failed send stays stored.
                    mChat.sendMessage(msgToSend);
                    notifyDataSetChanged();
                }
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage());

                e.printStackTrace();
            }

        }
    }
}
