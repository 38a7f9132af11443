package com.dorbelor.pm;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.dorbelor.pm.activity.LoginActivity;
import com.message.ui.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's start (README "Start"): starts stubs/server, launches the manifest's LAUNCHER
 * activity with AppHost doing the system's part, and writes a picture of each screen it reaches
 * under target/screens/. On the way it does what a new user does: pages through the first-run
 * guide, logs in with start.account / start.password (default zhangsan / 123456) and opens each
 * tab of the home screen. Not a test: run it with mvn test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	private final File dir = new File("target/screens");
	private int shot;

	@Test
	public void start() throws Exception {
		dir.mkdirs();
		try (AppHost host = AppHost.start()) {
			Activity screen = host.launchLauncher();
			if (!(screen instanceof LoginActivity)) {
				// first launch: the guide
				save(screen);
				ViewPager pager = screen.findViewById(R.id.preview_viewpager);
				pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
				host.settle();
				save(screen);
				screen.findViewById(R.id.preview_start).performClick();
				host.waitFor("the login", 5000, () -> host.top() instanceof LoginActivity);
				screen = host.top();
			}
			save(screen);
			host.pass(2000); // the welcome picture goes after 2 s
			save(screen);

			((EditText) screen.findViewById(R.id.login_account_edittext))
					.setText(System.getProperty("start.account", "zhangsan"));
			((EditText) screen.findViewById(R.id.login_password_edittext))
					.setText(System.getProperty("start.password", "123456"));
			host.settle();
			screen.findViewById(R.id.btn_login).performClick();
			host.waitFor("the home screen", 30000, () -> host.top() instanceof MainActivity);
			screen = host.top();
			int[] tabs = { R.id.main_tab_message, R.id.main_tab_contacts, R.id.main_tab_activities,
					R.id.main_tab_services, R.id.main_tab_mycenter, R.id.main_tab_setting };
			for (int tab : tabs) {
				screen.findViewById(tab).performClick();
				host.pass(1000);
				save(screen);
			}
		}
	}

	/** Draws the window's decor view, and a dialog on top if one shows, into a PNG. */
	private void save(Activity activity) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			if (d.getWidth() == 0) {
				d.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.AT_MOST));
				d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
			}
			canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		File file = new File(dir, String.format("%02d-%s.png", ++shot, activity.getClass().getSimpleName()));
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + file);
	}
}
