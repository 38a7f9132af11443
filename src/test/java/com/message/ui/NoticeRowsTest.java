/*
 * Checks that a chat with a notice account opens, on a click, the screen its notice names.
 * noticeFrom stores a KMessage from the notice account straight into the chat storage, as if the
 * server had delivered it. open, from TwoAccounts, then starts Chat with that account's kid, and
 * row builds the first row. Clicking the row's msg_bg must bring ActDetailActivity,
 * MyCouponActivity or FriendInfoActivity to the top. The friend case first needs the friend in the
 * local store.
 */
package com.message.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.zenlatra.kmsg.service.KMessage;

import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.MyCouponActivity;
import com.dorbelor.pm.views.home.ActDetailActivity;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.models.UserSimpleInfo;
import com.pelnodor.BaseApplication;

import org.junit.Test;

/**
 * Notice rows (activity dynamics, notifications) open the screens their notices name.
 */
public class NoticeRowsTest extends TwoAccounts {

	/** A notice as the messaging server delivers it from a notice account, stored as the chat manager stores it. */
	private static void noticeFrom(long account, String json) {
		String myKid = BaseApplication.getInstance().getUserKid();
		// The notice account's id is the sender's kid and also a long argument. The last argument
		// is the current time in microseconds (milliseconds times 1000).
		KMessage notice = new KMessage(1, 0, kid(account), myKid, json, "", "", 0, 0, account, System.currentTimeMillis() * 1000);
		BaseApplication.getInstance().getChatMessageStorage().saveMessage(notice, false, "", 30);
	}
	@Test
	public void noticeRowsOpenTheScreensTheyName() throws Exception {
		// A type 1 notice with actid 1: the test later checks that this actid reaches
		// ActDetailActivity as its "actid" extra.
		noticeFrom(20201643L, "{\"type\":1,\"actid\":1,\"title\":\"活动动态\",\"content\":\"社区清洁日已通过审核\"}");
		Chat chat = open(new Intent().putExtra("groupId", 0).putExtra("kid", kid(20201643L)).putExtra("userName", "活动动态"));
		View row = row(chat, 0);
		assertEquals("社区清洁日已通过审核", ((TextView) row.findViewById(R.id.textmsg_formclient_row_msg)).getText().toString());
		row.findViewById(R.id.msg_bg).performClick();
		host.waitFor("the activity", 10000, () -> host.top() instanceof ActDetailActivity);
		assertEquals(1, host.top().getIntent().getIntExtra("actid", 0));

		// The same type 1, without actid, from another notice account must lead to the coupon
		// screen instead, so the type alone does not choose the screen.
		noticeFrom(20201641L, "{\"type\":1,\"title\":\"通知\",\"content\":\"你获得一张优惠券\"}");
		chat = open(new Intent().putExtra("groupId", 0).putExtra("kid", kid(20201641L)).putExtra("userName", "通知"));
		row(chat, 0).findViewById(R.id.msg_bg).performClick();
		host.waitFor("my coupons", 10000, () -> host.top() instanceof MyCouponActivity);
	}

	@Test
	public void aFriendNoticeOpensThatFriend() throws Exception {
		// The friend is brought into the local store first; the opened FriendInfoActivity must
		// carry a UserSimpleInfo whose txid equals the notice's friendUid.
		bringTheFriendsIn();
		noticeFrom(20201642L, "{\"type\":8,\"friendUid\":" + friend.imId + ",\"title\":\"动态\",\"content\":\"李四更新了资料\"}");
		Chat chat = open(new Intent().putExtra("groupId", 0).putExtra("kid", kid(20201642L)).putExtra("userName", "动态"));
		row(chat, 0).findViewById(R.id.msg_bg).performClick();
		host.waitFor("the friend", 10000, () -> host.top() instanceof FriendInfoActivity);
		UserSimpleInfo shown = (UserSimpleInfo) host.top().getIntent().getSerializableExtra("friendinfo_key");
		assertEquals(friend.imId, shown.getTxid());
	}
}
