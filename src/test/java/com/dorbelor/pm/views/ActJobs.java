package com.dorbelor.pm.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorbelor.pm.R;
import com.dorbelor.pm.activity.ScreenJobs;
import com.pelnodor.BaseApplication;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/**
 * What the tests of creating and managing activities share beyond ScreenJobs: the server's store,
 * a fresh local database per test, toasts, the dialogs a user answers, and activities set up in
 * the store.
 */
public abstract class ActJobs extends ScreenJobs {
	protected static final DateTimeFormatter FIELD = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm");

	/** Each test opens the local database of its own application (BaseApplication keeps one open). */
	@Before
	public void freshDatabase() {
		BaseApplication.closeDataBase();
	}

	protected static Store store() {
		return server.store;
	}

	/** Waits for the given toast. */
	protected static void waitForToast(String text) throws InterruptedException {
		waitFor("toast " + text + " (last: " + ShadowToast.getTextOfLatestToast() + ")",
				() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The toast shown last, after what is due on the main thread has run. */
	protected static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Presses the confirm button of the CustomAlertDialog shown last. */
	protected static void confirm() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.getWindow().findViewById(R.id.positiveButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a date field and sets the picker DateTimePickDialogUtil opens to the given time. */
	protected static void pick(TextView field, LocalDateTime time) {
		field.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		DatePicker date = (DatePicker) dialog.findViewById(R.id.datepicker);
		TimePicker clock = (TimePicker) dialog.findViewById(R.id.timepicker);
		date.updateDate(time.getYear(), time.getMonthValue() - 1, time.getDayOfMonth());
		clock.setHour(time.getHour());
		clock.setMinute(time.getMinute());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FIELD.format(time), field.getText().toString());
	}

	/**
	 * A new approved activity of zhangsan's (vnum 10001), registration open now, starting in three
	 * days, in the given state (0 not started, 1 running, 2 ended).
	 */
	protected static Store.Activity activity(String name, String neednum, int actstatus) {
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		Map<String, Object> form = new HashMap<String, Object>();
		form.put("actname", name);
		form.put("actdetails", name);
		form.put("actplace", "桂城");
		form.put("neednum", neednum);
		form.put("sexlimit", "不限");
		form.put("acttype", "其他");
		form.put("actarea", "桂城");
		form.put("cost", "0");
		form.put("regstime", f.format(days(-1, 9)));
		form.put("regetime", f.format(days(2, 18)));
		form.put("actstarttime", f.format(days(3, 9)));
		form.put("actendtime", f.format(days(3, 12)));
		synchronized (store()) {
			Store.Activity act = store().addActivity("10001", form);
			act.vstatus = 2;
			act.actstatus = actstatus;
			if (actstatus > 0) act.starttime = Store.now();
			return act;
		}
	}

	/** An approved application of the volunteer to the activity (signed in when signedIn). */
	protected static Store.Apply member(Store.Activity act, String vnum, boolean signedIn) {
		synchronized (store()) {
			Store.Apply ap = store().apply(act, vnum);
			ap.check = 2;
			if (signedIn) {
				ap.vactstatus = 1;
				ap.signin = Store.now();
			}
			return ap;
		}
	}

	/** A whole minute some days from now. */
	protected static LocalDateTime days(int days, int hour) {
		return LocalDateTime.now().plusDays(days).withHour(hour).withMinute(30).withSecond(0).withNano(0);
	}
}
