package com.message.ui.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.AddGroupActivity;
import com.message.ui.Chat;
import com.message.ui.activity.FriendInfoActivity;
import com.message.ui.activity.MainActivity;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import server.Store;

/**
 * From the contacts tab's "+" popup "扫一扫": a user's code (as my QR code page makes it)
 * opens that user's profile, one's own a dialog and then the home screen; a group's code (as the group's QR page makes it) shows the group, and
 * joining it opens the group chat and makes zhangsan a member on the server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanJobsTest extends ContactsJobs {
	@After
	public void clearPicture() {
		System.clearProperty("zxing.capture.image");
	}

	@Test
	public void scanAUsersCodeThenAGroupsCodeAndJoinIt() throws Exception {
		Store.Group group;
		synchronized (store) {
			// lisi's group chat, made as the messaging server makes it for lisi (CreateGroup)
			group = store.addGroup("周末环保群", lisi.imId, 1);
		}
		Activity home = host.top();
		home.findViewById(R.id.main_tab_contacts).performClick();
		host.settle();

		scan(home, code(1, sunqi.vol.vnum));
		waitFor("sunqi's profile", () -> host.top() instanceof FriendInfoActivity);
		check("sunqi is shown", sunqi.uname.equals(text(R.id.friendinfo_kmsgnum)));
		host.top().findViewById(R.id.leftButton).performClick();
		waitFor("the home screen", () -> host.top() == home);

		// one's own code: a dialog, then the home screen
		scan(home, code(1, me.vol.vnum));
		waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.positiveButton).performClick();
		waitFor("the home screen", () -> host.top() instanceof MainActivity);
		Activity home2 = host.top();
		home2.findViewById(R.id.main_tab_contacts).performClick();
		host.settle();

		scan(home2, code(4, Integer.valueOf(group.groupId)));
		waitFor("the group", () -> host.top() instanceof AddGroupActivity && group.name.equals(text(R.id.addgroup_name)));
		host.top().findViewById(R.id.addgroup).performClick();
		waitFor("the group chat", () -> host.top() instanceof Chat);
		check("the chat is the group's", group.name.equals(text(R.id.topbar_title)));
		synchronized (store) {
			check("zhangsan is a member", group.members.has(me.imId));
		}
	}

	/** The "+" popup's "扫一扫" on the contacts tab, the camera seeing this picture. */
	static void scan(Activity home, File picture) {
		System.setProperty("zxing.capture.image", picture.getPath());
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.content);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) {
				tabs.getChildAt(i).findViewById(R.id.rightButton).performClick();
			}
		}
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(home.getWindowManager())).getViews();
		windows.get(windows.size() - 1).findViewById(R.id.chat_more_sweep).performClick();
	}

	/** The picture of a code as EditUserCodeFragment makes it: "nhva#" and {t, v}. */
	static File code(int t, Object v) throws Exception {
		JSONObject json = new JSONObject();
		json.put("t", t);
		json.put("v", v);
		File picture = File.createTempFile("qrcode", ".png");
		picture.deleteOnExit();
		try (OutputStream out = new FileOutputStream(picture)) {
			EncodingHandler.createQRCode("nhva#" + json.toJSONString(), 350).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return picture;
	}

	private String text(int id) {
		View v = host.top().findViewById(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}
}
