/*
 * Turns a notification message into an action based on who sent it. The message text is parsed
 * into a NotificationMsg and the sender KID into a user id. For the three sender ids 20201641,
 * 20201642 and 20201643, the message type then picks either a screen to open (Redirect) or an icon
 * to show (LoadImage). Redirect builds a single Intent and uses isRedirect to record whether any
 * case gave it a target. Only then does it start the activity, fire the optional RedirectCallBack
 * and, for some types, finish the calling Activity. Any other sender, or any type not listed,
 * leaves everything unchanged.
 */
package com.message.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import cn.zenlatra.kmsg.data.KID;

import com.pelnodor.BaseApplication;
import com.lidroid.xutils.db.sqlite.Selector;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.MainActivity;
import com.message.ui.models.NotificationMsg;
import com.message.ui.models.UserSimpleInfo;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.CreditsExchangeActivity;
import com.dorbelor.pm.activity.MyCouponActivity;
import com.dorbelor.pm.views.home.ActDetailActivity;

import java.util.HashMap;
import java.util.List;

public class NotificationMsgUtil {
    /**
     * Optional hook run after a redirect starts. It stays null with the no-argument constructor,
     * and Redirect then skips it.
     */
    RedirectCallBack redirectCallBack;
    /**
     * Reset to false at the start of each Redirect call and set to true by any case that picks a
     * target. After the call it still shows whether that last call started an activity.
     */
    boolean isRedirect = false;

    public NotificationMsgUtil() {

    }

    public NotificationMsgUtil(RedirectCallBack redirectCallBack) {
        this.redirectCallBack = redirectCallBack;
    }

    /**
     * The kid string gives the sender user id, which picks the mapping table; msg gives the type
     * and the extras. The Intent is only used if a case sets its target class.
     */
    public void Redirect(Context context, String kid, String msg) {

        NotificationMsg notificationMsg = new NotificationMsg(msg);
        KID kidSrc = new KID(kid);
        long userId = kidSrc.getUserId();
        Intent intent = new Intent();
        isRedirect = false;
        // Mapping for sender 20201642. Types 1 and 5 open CreditsExchangeActivity, and types 2, 3,
        // 4 and 9 open ActDetailActivity with the message's actid. For example, type 3 gives
        // ActDetailActivity with extra "actid". Type 8 opens a friend's profile.
        if (userId == 20201642L) {
            switch (notificationMsg
                    .getType()) {
                case 1:
                case 5:
                    intent.setClass(context, CreditsExchangeActivity.class);
                    isRedirect = true;
                    break;
                case 2:
                case 3:
                case 4:
                case 9:
                    intent.setClass(context, ActDetailActivity.class);
                    intent.putExtra("actid", notificationMsg.getActid());
                    isRedirect = true;
                    break;
                // Friend profile case. If no stored UserSimpleInfo matches, KidGetUserInfoUtil
                // loads it instead and nothing opens on this call. A lookup exception is printed
                // and also leaves isRedirect false. Control then falls into default, which only
                // breaks.
                case 8:
                    try {
                        // Looks up the stored friend record whose txid equals getFriendUid().
                        UserSimpleInfo userSimpleInfo = BaseApplication
                                .getDataBaseUtils().findFirst(
                                        Selector.from(UserSimpleInfo.class)
                                                .where("txid", "=", notificationMsg.getFriendUid()));

                        if (userSimpleInfo != null) {
                            intent.setClass(context, FriendInfoActivity.class);
                            Bundle bundle = new Bundle();
                            // The found record and the index 1 travel together in one Bundle under
                            // the keys "friendinfo_key" and "friendinfo_index".
                            bundle.putSerializable("friendinfo_key",
                                    userSimpleInfo);
                            bundle.putSerializable("friendinfo_index", 1);
                            intent.putExtras(bundle);
                            isRedirect = true;
                        } else {
                            new KidGetUserInfoUtil()
                                    .LoadUserInfo(notificationMsg.getFriendUid()
                                            + "");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                default:
                    break;
            }
        } else if (userId == 20201641L) {
            switch (notificationMsg
                    .getType()) {
                case 1:
                    intent.setClass(context, MyCouponActivity.class);
                    isRedirect = true;
                    break;
                case 2:
                    intent.setClass(context, CreditsExchangeActivity.class);
                    isRedirect = true;
                    break;
                case 3:
                case 4:
                    intent.setClass(context, MainActivity.class);
                    intent.putExtra("index", 4);
                    isRedirect = true;
                    break;
                default:
                    break;
            }
        } else if (userId == 20201643L) {
            switch (notificationMsg
                    .getType()) {
                case 7:
                case 13:
                    intent.setClass(context, MainActivity.class);
                    intent.putExtra("index", 4);
                    isRedirect = true;
                    break;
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
                    intent.setClass(context, ActDetailActivity.class);
                    intent.putExtra("actid", notificationMsg.getActid());
                    isRedirect = true;
                    break;
                default:
                    break;
            }

        }
        // An Intent that no case filled is never started. The callback and the finish step below
        // therefore run only after a real start.
        if (isRedirect) {
            context.startActivity(intent);

            if (redirectCallBack != null) {
                redirectCallBack.CallBack();
            }
            // The caller is finished only in the cases that opened MainActivity with index 4:
            // sender 20201643 with type 7 or 13, and sender 20201641 with type 3 or 4. In those
            // cases context must be an Activity, or the cast throws ClassCastException.
            if (userId == 20201643L) {
                switch (notificationMsg
                        .getType()) {
                    case 7:
                    case 13:
                        ((Activity) context).finish();
                        break;
                    default:
                        break;
                }
            } else if (userId == 20201641L) {
                switch (notificationMsg
                        .getType()) {
                    case 3:
                    case 4:
                        ((Activity) context).finish();
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * Uses the same sender and type selection as Redirect, but only sets the background resource
     * of imageView. A sender or type not listed leaves the view's current background in place.
     */
    public void LoadImage(Context context, String kid, String msg, ImageView imageView,
                          HashMap<String, Drawable> headImageMapView,
                          HashMap<String, List<ImageView>> headImageViewListMap) {

        NotificationMsg notificationMsg = new NotificationMsg(msg);
        KID kidSrc = new KID(kid);
        long userId = kidSrc.getUserId();

        // Sender 20201642: types 2, 3, 4, 7, 8 and 9 share one head photo, types 1 and 5 share the
        // credits icon, and type 6 uses the star icon.
        if (userId == 20201642L) {
            switch (notificationMsg
                    .getType()) {

                case 2:
                case 3:
                case 4:
                case 7:
                case 8:
                case 9:
                    imageView.setBackgroundResource(R.drawable.dynamic_head_photo);
                    break;
                case 1:
                    imageView.setBackgroundResource(R.drawable.credits_exchange);
                    break;
                case 5:
                    imageView.setBackgroundResource(R.drawable.credits_exchange);
                    break;
                case 6:
                    imageView.setBackgroundResource(R.drawable.star_upgrade);
                    break;

                default:
                    break;
            }
        } else if (userId == 20201641L) {

            switch (notificationMsg
                    .getType()) {
                case 1:
                    imageView.setBackgroundResource(R.drawable.ticket);
                    break;
                case 2:
                    imageView.setBackgroundResource(R.drawable.volunteer_points);
                    break;
                case 3:
                    imageView.setBackgroundResource(R.drawable.credits_exchange);
                    break;
                case 4:
                    imageView.setBackgroundResource(R.drawable.star_upgrade);
                    break;
                default:
                    break;
            }
        } else if (userId == 20201643L) {

            switch (notificationMsg
                    .getType()) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    imageView.setBackgroundResource(R.drawable.my_apply_dynamic);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                    imageView.setBackgroundResource(R.drawable.my_create_dynamicn);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * CallBack runs once per started redirect, after startActivity and before any finish of the
     * calling Activity.
     */
    public interface RedirectCallBack {
        // 处理回调函数的方法设置成接口方式
        public void CallBack();
    }
}
