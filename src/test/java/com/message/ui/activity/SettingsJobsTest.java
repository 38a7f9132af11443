/*
 * Drives my center, the settings, the profile, the privacy switches, the mobile binding, the
 * password, the feedback, the QR code and the update check through the real screens, logged in as
 * lisi. tap clicks a view, settles the host and returns whatever is on top, and back does the same
 * with the top bar's left button, so each test walks the screens as a user would. Effects are
 * checked both on screen and in the stub server's Store. Many checks wait with host.waitFor,
 * because screens and the store change only after the server replies. restart clears the font-size
 * singleton to show what survives in storage.
 */
package com.message.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dorbelor.pm.AppHost;
import com.dorbelor.pm.HostJobs;
import com.dorbelor.pm.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.lidroid.xutils.http.HttpHandler;
import com.message.kmsg.ChatThroughServiceTest;
import com.message.ui.Chat;
import com.message.ui.constant.ConstantUtil2;
import com.message.ui.download.DownloadManager;
import com.message.ui.download.DownloadService;
import com.message.ui.models.UserSimpleInfo;
import com.message.ui.utils.TextFontSizeUtil;
import com.pelnodor.BaseApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.imageio.ImageIO;

import server.Store;

/**
 * My center, the settings, the profile and the update check through the real screens,
 * logged in as lisi, with stubs/server and the app's services (AppHost).
 */
public class SettingsJobsTest extends HostJobs {
	/**
	 * The activity logIn returns; the tabs and the me-tab views are read from it, and screens
	 * return to it.
	 */
	private Activity home;

	@Before
	public void logInAsLisi() throws Exception {
		home = host.logIn("lisi", "123456");
	}

	private Store store() {
		return host.server().store;
	}

	/**
	 * Settles after the click so that a screen or dialog it starts is already on top; if the click
	 * starts nothing, the same screen comes back.
	 */
	private Activity tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		host.settle();
		return host.top();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void myCenterShowsTheFiguresOfTheServersRecords() throws Exception {
		tap(home, R.id.main_tab_mycenter);
		Store.Volunteer me = store().volunteer("10002");
		// Rounds to one decimal: hours 12.345 gives 123.45, rounded to 123, divided by 10.0f to
		// 12.3, so "12.3小时". The check waits because the figures arrive from the server.
		String hours = Math.round(store().hours(me) * 10) / 10.0f + "小时";
		host.waitFor("the statistics", 10000, () -> hours.equals(text(home, R.id.userinfo_servicetime_text)));
		assertEquals("李四", text(home, R.id.userinfo_name_text));
		// Points are cast to float so the text carries a decimal, e.g. 35 becomes "35.0分".
		assertEquals((float) store().points(me) + "分", text(home, R.id.userinfo_score_text));
		// A delta of 0: the bar's rating must equal the store's stars exactly.
		assertEquals(store().stars(me), ((RatingBar) home.findViewById(R.id.userinfo_ratingBar)).getRating(), 0);
		assertTrue(tap(home, R.id.userinfo_settings_layout) instanceof com.dorbelor.pm.activity.SettingActivity);
	}

	/** My center's settings screen, opened as the user does. */
	private Activity settings() {
		// The settings entry is on my center's tab, hosted by the home activity, so the tab is
		// tapped first.
		tap(home, R.id.main_tab_mycenter);
		return tap(home, R.id.userinfo_settings_layout);
	}

	/** Back from the screen in front, as the top bar's left button does. */
	private Activity back() {
		return tap(host.top(), R.id.leftButton);
	}

	/**
	 * Reads, through Robolectric's shadow, which drawable resource the ImageView's picture was
	 * made from; switches are judged by btn_open/btn_close this way.
	 */
	private static int image(Activity screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void notificationAndCommonSettingsAreKeptAcrossARestart() throws Exception {
		Activity settings = settings();
		Activity notification = tap(settings, R.id.setting_notification_layout);
		notification.findViewById(R.id.voice).performClick();
		notification.findViewById(R.id.autodetele).performClick();
		Activity common = tap(back(), R.id.setting_common_layout);
		common.findViewById(R.id.setting_handset_layout).performClick();
		Activity fontSize = tap(common, R.id.setting_fontsize_layout);
		fontSize.findViewById(R.id.setting_fontsize_big_layout).performClick();
		back();
		Activity background = tap(common, R.id.setting_chatbackground_layout);
		Activity wallpapers = tap(background, R.id.setting_chat_background_choose_wallpaper_layout);
		// Picks position 2 (the third wallpaper); after the restart, its selection mark must be
		// the one shown.
		wallpapers(wallpapers).performItemClick(null, 2, 2);
		back();
		back();
		back();
		// Each back pops one screen: wallpapers, background, common, then settings, landing on
		// MainActivity.
		assertTrue(back() instanceof MainActivity);

		// a restart keeps only what was stored: the process's copy of the font size goes
		restart();
		// Home is still on my center's tab, so the settings entry can be tapped without selecting
		// the tab again.
		settings = tap(home, R.id.userinfo_settings_layout);
		notification = tap(settings, R.id.setting_notification_layout);
		// Voice was switched off and vibrate left on, so the stored notify defaults must hold only
		// DEFAULT_VIBRATE; autodetele was clicked once and shows open.
		assertEquals(R.drawable.btn_close, image(notification, R.id.voice));
		assertEquals(R.drawable.btn_open, image(notification, R.id.vibrate));
		assertEquals(R.drawable.btn_open, image(notification, R.id.autodetele));
		assertEquals(Notification.DEFAULT_VIBRATE, BaseApplication.getInstance().getkMsgSetting().getNotifyDefaults());
		common = tap(back(), R.id.setting_common_layout);
		assertEquals(R.drawable.btn_open, image(common, R.id.handset));
		fontSize = tap(common, R.id.setting_fontsize_layout);
		// The font size singleton was cleared, so "big" being selected here comes from stored
		// settings.
		assertEquals(R.drawable.btn_select, image(fontSize, R.id.big));
		assertEquals(R.drawable.btn_unselect, image(fontSize, R.id.middle));
		back();
		wallpapers = tap(tap(common, R.id.setting_chatbackground_layout), R.id.setting_chat_background_choose_wallpaper_layout);
		GridView grid = wallpapers(wallpapers);
		// Only the picked tile, position 2, shows its selection mark; position 0 shows none.
		assertEquals(View.VISIBLE, grid.getAdapter().getView(2, null, grid).findViewById(R.id.chatbackground_select).getVisibility());
		assertEquals(View.GONE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.chatbackground_select).getVisibility());
	}

	/** The colour in the middle of a picture the app loaded. */
	private static int colour(Drawable picture) {
		// Expects a BitmapDrawable; callers wait until the picture has loaded as one.
		Bitmap b = ((BitmapDrawable) picture).getBitmap();
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	@Test
	public void tenWallpapersAndThePickedOneIsTheChatsBackground() throws Exception {
		Activity common = tap(settings(), R.id.setting_common_layout);
		GridView grid = wallpapers(tap(tap(common, R.id.setting_chatbackground_layout), R.id.setting_chat_background_choose_wallpaper_layout));
		List<ImageView> tiles = new ArrayList<ImageView>();
		// Builds each tile's view once and keeps its ImageView; the wait below holds until every
		// tile has a bitmap.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			tiles.add((ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.chatbackground_image));
		}
		host.waitFor("the tiles", 10000, () -> tiles.stream().allMatch(t -> t.getDrawable() instanceof BitmapDrawable));
		Set<Integer> colours = new HashSet<Integer>();
		for (ImageView tile : tiles) {
			colours.add(colour(tile.getDrawable()));
		}
		// Ten distinct middle colours: the grid shows ten different wallpapers.
		assertEquals(10, colours.size());

		// Picks tile 3, then opens a chat with zhangsan; the chat root's background must have tile
		// 3's middle colour.
		grid.performItemClick(null, 3, 3);
		Intent chat = new Intent(host.top(), Chat.class).putExtra("groupId", 0).putExtra("userName", "张三")
				.putExtra("kid", ChatThroughServiceTest.kid(store().accountByName("zhangsan").imId));
		host.top().startActivity(chat);
		host.waitFor("the chat's background", 10000, () -> host.top() instanceof Chat
				&& host.top().findViewById(R.id.chat_root).getBackground() instanceof BitmapDrawable);
		assertEquals(colour(tiles.get(3).getDrawable()), colour(host.top().findViewById(R.id.chat_root).getBackground()));
	}

	@Test
	public void theNoNetworkBarOnMyCenterGoesWhenTheNetworkIsBack() throws Exception {
		// the network goes while my center's settings are in front; back on the home screen (a resume)
		ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager network = shadowOf(connectivity);
		// The network as it is now, kept to be put back later.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		settings();
		// The network goes while settings is in front, so home sees the loss only when back()
		// resumes it.
		network.setActiveNetworkInfo(null);
		back();
		assertTrue(home.findViewById(R.id.viewstub_message).isShown());
		// the network comes back and the messaging connection logs in again
		network.setActiveNetworkInfo(online);
		// With the network restored, the ConnectedAction broadcast must hide the no-network bar
		// once settled.
		home.sendBroadcast(new Intent(ConstantUtil2.ConnectedAction));
		host.settle();
		assertFalse(home.findViewById(R.id.viewstub_message).isShown());
	}

	/** The messaging "me" tab, which loads the own profile (getmyinfo) when none is stored. */
	private void meTab() throws InterruptedException {
		// The me tab counts as loaded when its account field shows "lisi".
		tap(home, R.id.main_tab_setting);
		host.waitFor("the profile", 10000, () -> "lisi".equals(text(home, R.id.userinfo_kmsgnum)));
	}

	private void waitForImage(Activity screen, int id, int drawable) throws InterruptedException {
		// A switch's picture changes only after the server answers, so the check polls the
		// drawable.
		host.waitFor("the switch's new state", 10000, () -> image(screen, id) == drawable);
	}

	@Test
	public void privacySwitchesAndTheBlacklistAreKeptByTheServer() throws Exception {
		Store.Account me = store().accountByName("lisi");
		meTab();
		Activity privacy = tap(settings(), R.id.setting_privacy_layout);
		assertEquals(R.drawable.btn_open, image(privacy, R.id.privacy_canbefound));
		assertEquals(R.drawable.btn_open, image(privacy, R.id.privacy_canbeadded));
		assertEquals(R.drawable.btn_close, image(privacy, R.id.privacy_canbegetdynamicmsg));
		// The stored values do not follow the switches directly. Closing "can be found" stores
		// isFind 1, and closing "can be added" stores isVerify 0. Closing "get user info" stores
		// isView 1, and opening "dynamic" stores dynamic 0.
		privacy.findViewById(R.id.privacy_canbefound).performClick();
		waitForImage(privacy, R.id.privacy_canbefound, R.drawable.btn_close);
		assertEquals(1, me.isFind);
		privacy.findViewById(R.id.privacy_canbeadded).performClick();
		waitForImage(privacy, R.id.privacy_canbeadded, R.drawable.btn_close);
		assertEquals(0, me.isVerify);
		privacy.findViewById(R.id.privacy_canbegetuserinfo).performClick();
		waitForImage(privacy, R.id.privacy_canbegetuserinfo, R.drawable.btn_close);
		assertEquals(1, me.isView);
		privacy.findViewById(R.id.privacy_canbegetdynamicmsg).performClick();
		waitForImage(privacy, R.id.privacy_canbegetdynamicmsg, R.drawable.btn_open);
		assertEquals(0, me.dynamic);
		Activity blacklist = tap(privacy, R.id.privacy_blacklist);
		assertEquals(blacklist.getString(R.string.setting_blacklist), text(blacklist, R.id.topbar_title));

		// a friend's settings (as his profile opens them) put him on the blacklist and take him off
		Store.Account friend = store().accountByName("zhangsan");
		UserSimpleInfo him = new UserSimpleInfo();
		him.setId(friend.imId);
		// setting_index 9 opens SettingDetailMoreActivity as a friend's settings; the friend
		// carries only his id.
		Intent open = new Intent(blacklist, SettingDetailMoreActivity.class).putExtra("setting_index", 9).putExtra("friendinfo_key", him);
		blacklist.startActivity(open);
		host.settle();
		Activity friendSettings = host.top();
		friendSettings.findViewById(R.id.contacts_join_blacklist).performClick();
		// Joining the blacklist needs the dialog's confirmation; leaving it, below, is a single
		// click.
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		host.waitFor("the blacklist", 10000, () -> me.blacklist.contains(friend.imId));
		friendSettings.findViewById(R.id.contacts_join_blacklist).performClick();
		host.waitFor("the blacklist", 10000, () -> !me.blacklist.contains(friend.imId));
	}

	private void waitForToast(String text) throws InterruptedException {
		// Polls the latest toast until it has exactly this text.
		host.waitFor("the toast " + text, 10000, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unbindAndBindAMobileWithTheTextedCode() throws Exception {
		Store.Account me = store().accountByName("lisi");
		meTab();
		Activity settings = settings();
		Activity bind = tap(settings, R.id.setting_binding_mobile_layout);
		// The bind screen shows the mobile stored for lisi; unbinding must empty it in the store.
		assertEquals("13800000002", text(bind, R.id.binded_mobile_phone));
		bind.findViewById(R.id.btn_unbind_mobile).performClick();
		waitForToast("手机解除绑定成功.");
		assertEquals("", me.mobile);

		bind = tap(settings, R.id.setting_binding_mobile_layout);
		// After unbinding, the bind screen no longer offers the unbind button.
		assertEquals(View.GONE, bind.findViewById(R.id.btn_unbind_mobile).getVisibility());
		Activity number = tap(bind, R.id.btn_bind_mobile);
		// Next with an empty number must stop with a toast and open nothing.
		number.findViewById(R.id.rightButton).performClick();
		assertEquals("请填写手机号码...", ShadowToast.getTextOfLatestToast());
		((EditText) number.findViewById(R.id.edit_bind_mobile)).setText("13900000009");
		number.findViewById(R.id.rightButton).performClick();
		host.waitFor("the code's screen", 10000, () -> host.top() instanceof SettingDetailMoreActivity);
		Activity code = host.top();
		assertEquals("13900000009", text(code, R.id.edit_your_number));
		// Asking for the code again right after it was sent must give a toast to wait; submitting
		// with no code is refused.
		code.findViewById(R.id.btn_verifycode_unreceive).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("后再重新点击获取验证码！"));
		code.findViewById(R.id.btn_submit).performClick();
		assertEquals("请先输入手机验证码.", ShadowToast.getTextOfLatestToast());
		// The store keeps each SMS as "number: text"; the digits after "验证码是 " in the last one are
		// the code to type.
		String sms = store().smsSent.get(store().smsSent.size() - 1);
		assertTrue(sms.startsWith("13900000009: "));
		Matcher texted = Pattern.compile("验证码是 (\\d+)").matcher(sms);
		assertTrue(texted.find());
		((EditText) code.findViewById(R.id.edit_verifycode)).setText(texted.group(1));
		code.findViewById(R.id.btn_submit).performClick();
		waitForToast("手机绑定成功.");
		assertEquals("13900000009", me.mobile);
		// back past the number's screen, the bind screen offers the unbinding again
		host.waitFor("the number's screen", 10000, () -> host.top() == number);
		assertEquals(bind, back());
		assertEquals(View.VISIBLE, bind.findViewById(R.id.btn_unbind_mobile).getVisibility());
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void changeThePasswordWithTheOldOne() throws Exception {
		Store.Account me = store().accountByName("lisi");
		Activity password = tap(settings(), R.id.setting_changePassword_layout);
		type(password, R.id.old_password, "123456");
		// "abc12" has 5 characters, below the 6–12 the rule asks for, so the error goes on the new
		// password field.
		type(password, R.id.new_password, "abc12");
		password.findViewById(R.id.submit_password).performClick();
		assertEquals("密码为6-12位数字、字母组合！", ((EditText) password.findViewById(R.id.new_password)).getError().toString());
		type(password, R.id.new_password, "abc123");
		type(password, R.id.confirm_password, "abc124");
		password.findViewById(R.id.submit_password).performClick();
		assertEquals(password.getString(R.string.confirm_password_error),
				((EditText) password.findViewById(R.id.confirm_password)).getError().toString());

		// Only the old password is wrong now (confirm matches), so the server refuses and the
		// stored password stays 123456.
		type(password, R.id.old_password, "654321");
		type(password, R.id.confirm_password, "abc123");
		password.findViewById(R.id.submit_password).performClick();
		waitForToast(password.getString(R.string.old_password_error));
		assertEquals("123456", me.password);

		// With the right old password, the change goes through, the store holds abc123, and the
		// screen finishes.
		type(password, R.id.old_password, "123456");
		password.findViewById(R.id.submit_password).performClick();
		waitForToast(password.getString(R.string.new_password_set_succeed));
		assertEquals("abc123", me.password);
		assertTrue(password.isFinishing());
	}

	@Test
	public void sendFeedback() throws Exception {
		Activity feedback = tap(settings(), R.id.setting_feedback_layout);
		// Sending empty feedback must show the label as a toast and store nothing.
		feedback.findViewById(R.id.rightButton).performClick();
		assertEquals(feedback.getString(R.string.userinfo_feedback_label), ShadowToast.getTextOfLatestToast());
		assertTrue(store().feedback.isEmpty());
		type(feedback, R.id.edit_userinfofeedback, "签到按钮再大一点");
		feedback.findViewById(R.id.rightButton).performClick();
		waitForToast(feedback.getString(R.string.userinfo_feedback_success));
		assertEquals("签到按钮再大一点", store().feedback.get(0).get("content"));
		// The server records the sender's imId as the feedback's "id".
		assertEquals(store().accountByName("lisi").imId, store().feedback.get(0).get("id"));
		assertTrue(feedback.isFinishing());
	}

	/** A picture as the gallery or the crop would leave it: a JPEG file. */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		// An 80×80 black RGB JPEG written with ImageIO, enough for a picker or crop result.
		ImageIO.write(new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** The system's part for a picker the screen started for a result: it answers with data. */
	private IntentForResult answer(Activity screen, Intent data) {
		// Consumes the next activity started for a result and answers it with RESULT_OK and the
		// data; the request is returned so the caller can check what was asked.
		IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, data);
		return request;
	}

	@Test
	public void editNicknameSignatureAndHeadPicture() throws Exception {
		Store.Account me = store().accountByName("lisi");
		meTab();
		Activity profile = tap(home, R.id.user_info_layout);
		Activity nickname = tap(profile, R.id.userinfo_nickname_layout);
		type(nickname, R.id.edit_usernickname, "小李");
		nickname.findViewById(R.id.rightButton).performClick();
		host.waitFor("the profile", 10000, () -> host.top() == profile);
		assertEquals("小李", me.nickName);
		assertEquals("小李", text(profile, R.id.userinfo_nickname));

		// head picture: pick one from the gallery, crop it, upload it
		profile.findViewById(R.id.userinfo_head_layout).performClick();
		// "Choose photo" must start an ACTION_PICK; answering it with the picked file's uri must
		// start a crop of that uri.
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_choose_photo).performClick();
		File picked = picture(new File(AppHost.app().getCacheDir(), "picked.jpg"));
		assertEquals(Intent.ACTION_PICK, answer(profile, new Intent().setData(Uri.fromFile(picked))).intent.getAction());
		// Peeked, not consumed, so its EXTRA_OUTPUT path can be filled with a picture before the
		// crop is answered.
		IntentForResult crop = shadowOf(profile).peekNextStartedActivityForResult();
		assertEquals(Uri.fromFile(picked), crop.intent.getData());
		picture(new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The crop's answer carries no data; the app has to read the picture from the output file.
		answer(profile, new Intent());
		// The upload is done when the store sets the icon; its file must have bytes, and the app's
		// user info must hold the same icon.
		host.waitFor("the upload", 10000, () -> !me.icon.isEmpty());
		assertTrue(store().files.get(me.icon).length > 0);
		assertEquals(me.icon, BaseApplication.getInstance().getUserInfo().getIcon());
		back();

		Activity signature = tap(home, R.id.userinfo_signature_layout);
		// 52 characters (five runs of ten, then two): the field keeps 50 and the counter shows 0
		// left.
		type(signature, R.id.edit_userinfosignature, "一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二");
		assertEquals(50, text(signature, R.id.edit_userinfosignature).length());
		assertEquals("0", text(signature, R.id.edit_userinfosignature_size));
		type(signature, R.id.edit_userinfosignature, "天天向上");
		// "天天向上" has 4 characters, so 50 − 4 = 46 are left.
		assertEquals("46", text(signature, R.id.edit_userinfosignature_size));
		signature.findViewById(R.id.rightButton).performClick();
		host.waitFor("the me tab", 10000, () -> host.top() == home);
		assertEquals("天天向上", me.signature);
		assertEquals("天天向上", text(home, R.id.userinfo_signature));
		// The nickname changed earlier also shows on the me tab.
		assertEquals("小李", text(home, R.id.userinfo_nickname));
	}

	@Test
	public void showAndSaveTheOwnQrCode() throws Exception {
		meTab();
		Activity code = tap(tap(home, R.id.user_info_layout), R.id.userinfo_code_layout);
		assertEquals("lisi", text(code, R.id.userinfo_code_num));
		// Copies the shown bitmap's pixels and decodes them with ZXing's QRCodeReader; the whole
		// decoded text must match.
		Bitmap shown = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.userinfo_qr_image)).getDrawable()).getBitmap();
		int[] pixels = new int[shown.getWidth() * shown.getHeight()];
		shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
		LuminanceSource source = new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels);
		assertEquals("nhva#{\"t\":1,\"v\":\"10002\"}", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

		code.findViewById(R.id.rightButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.edit_qrcode_save_to_moblie).performClick();
		// The saved picture goes under external storage in KMsg/image, named by the userinfo_code
		// string.
		File saved = new File(Environment.getExternalStorageDirectory(), "KMsg/image/" + code.getString(R.string.userinfo_code) + ".jpg");
		assertTrue(saved.length() > 0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(code.getString(R.string.dialog_qrcode_save_to_moblie)));
	}

	@Test
	public void checkForAnUpdateAndDownloadTheNewerOne() throws Exception {
		Activity settings = settings();
		settings.findViewById(R.id.setting_version_update_layout).performClick();
		// The server's app record is not newer yet, so the check ends with the "latest version"
		// toast.
		waitForToast("你的版本已经是最新的...");

		// the server gets a newer version: the build's own package stands in for its file
		byte[] apk = Files.readAllBytes(Paths.get("target/resources.ap_"));
		// Changed under the store's lock; the key "apk/pm-2.apk" is the download URL's part after
		// "upload/".
		synchronized (store()) {
			store().files.put("apk/pm-2.apk", apk);
			store().app.put("versioncode", 2);
			store().app.put("downloadurl", "http://files.example/volunteer/upload/apk/pm-2.apk");
		}
		settings.findViewById(R.id.setting_version_update_layout).performClick();
		// The offer counts only when the latest dialog's message view shows the newer-version
		// text.
		host.waitFor("the offer", 10000, () -> ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
				&& settings.getString(R.string.dialog_the_newer_version_message).equals(
						((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
		ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
		DownloadManager downloads = DownloadService.getDownloadManager(AppHost.app());
		// Exactly one download, finished with SUCCESS; the file must then hold the same bytes as
		// the served package.
		host.waitFor("the download", 20000, () -> downloads.getDownloadInfoListCount() == 1
				&& downloads.getDownloadInfo(0).getState() == HttpHandler.State.SUCCESS);
		File target = new File(Environment.getExternalStorageDirectory(), "KMsg/download/pm-2.apk");
		assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
		// its version (1) is not newer than the running one, so nothing is installed
		assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
	}

	private static GridView wallpapers(Activity screen) {
		// The wallpaper grid sits inside a PullToRefreshGridView; getRefreshableView gives the
		// GridView itself.
		return ((PullToRefreshGridView) screen.findViewById(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/**
	 * What a new process forgets: the singletons' copies of stored settings (the screens are
	 * opened anew).
	 */
	private static void restart() throws ReflectiveOperationException {
		// Nulls the static "instance" of TextFontSizeUtil, so later font-size reads cannot come
		// from the old process's copy.
		Field font = TextFontSizeUtil.class.getDeclaredField("instance");
		font.setAccessible(true);
		font.set(null, null);
	}
}
