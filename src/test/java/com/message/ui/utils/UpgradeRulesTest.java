/*
 * Checks two rules behind the update check. The download's progress notification must show the
 * right percentage, and a version answer from a local server must parse into a newer version with
 * the store's code and name. The server is started from a seed file, has its app record changed,
 * and is stopped in a finally block whether the assertions pass or not.
 */
package com.message.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbelor.pm.R;
import com.dorbelor.pm.http.HttpAdapter;
import com.dorbelor.pm.http.HttpDataPaser;
import com.dorbelor.pm.http.reqbean.RqCheckUpdateInfo;
import com.gau.utils.net.IConnectListener;
import com.gau.utils.net.request.THttpRequest;
import com.gau.utils.net.response.IResponse;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.Main;

/**
 * Rules the update check rests on: the download's percentage, and the volunteer API's version
 * answer (funid 18).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class UpgradeRulesTest {

	@Test
	public void progressOfADownloadLargerThan21MbIsItsPercentage() {
		UpgradeUtils upgrade = UpgradeUtils.getInstance();
		// The notification is shown before the progress update, and the shadow manager is then
		// read for the one posted with id 0.
		upgrade.showNotification();
		// Both counts exceed 21 MB (22,020,096 bytes); 25,000,000 is half of 50,000,000, so the
		// label must read 50%.
		upgrade.showNotificationProgress(50000000L, 25000000L);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification progress = shadowOf(manager).getNotification(0);
		Context app = RuntimeEnvironment.getApplication();
		// contentView is a RemoteViews; applying it inflates a real view tree so the percentage
		// TextView's text can be read.
		TextView percent = progress.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.notificationPercent);
		assertEquals("50%", percent.getText().toString());
	}

	@Test
	public void versionCheckAnswersTheNewerVersionsCode() throws Exception {
		Main server = Main.start(Paths.get("stubs/server/seed.json"), 80, 0);
		try {
			// The store is changed under its own lock before the request is sent, so the answer
			// carries version code 3 and name "1.2".
			synchronized (server.store) {
				server.store.app.put("versioncode", 3);
				server.store.app.put("versionname", "1.2");
			}
			JSONObject[] answer = { null };
			// HttpAdapter takes an Activity; setup() takes a plain one through its lifecycle.
			Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
			new HttpAdapter(screen, new IConnectListener() {
				@Override public void onStart(THttpRequest request) {}
				@Override public void onFinish(THttpRequest request, IResponse response) {
					answer[0] = (JSONObject) response.getResponse();
				}
				@Override public void onException(THttpRequest request, int code) {}
			}).reqCheckUpdate(1);
			long end = System.currentTimeMillis() + 10000;
			// Idling the main looper runs any callback posted there; the wait ends at the first
			// answer or after ten seconds.
			while (answer[0] == null && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
			RqCheckUpdateInfo info = HttpDataPaser.paserCheckUpdateResult(answer[0]);
			// The parsed answer must flag a newer version and echo the code and name put in the
			// store.
			assertTrue(info.hasnew);
			assertEquals(3, info.versioncode);
			assertEquals("1.2", info.versionname);
		} finally {
			server.stop();
		}
	}
}
