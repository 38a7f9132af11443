/*
 * Opens DateTimePickDialogUtil's dialog on a TextView holding a time, checks that the pickers
 * start at that time, changes them, and presses the positive button to see the field rewritten.
 */
package com.dorbelor.pm.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorbelor.pm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The picker CreateActivity and ActDetailActivity open on their time fields: it starts at the
 * field's "yyyy/MM/dd HH:mm" value and writes the choice back in that form, which the callers
 * turn into "yyyy-MM-dd HH:mm:00".
 */
@RunWith(RobolectricTestRunner.class)
public class DateTimePickDialogUtilTest {

    @Test
    public void writesThePickedDateAndTimeBackInTheFieldsForm() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView field = new TextView(activity);
        field.setText("2015/06/01 08:30");

        new DateTimePickDialogUtil(activity, field.getText().toString(), 2).dateTimePicKDialog(field);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        DatePicker date = (DatePicker) dialog.findViewById(R.id.datepicker);
        TimePicker time = (TimePicker) dialog.findViewById(R.id.timepicker);
        assertEquals(2015, date.getYear());
        // DatePicker months count from zero, so June in the field reads as 5.
        assertEquals(5, date.getMonth());
        assertEquals(8, (int) time.getCurrentHour());
        assertEquals(30, (int) time.getCurrentMinute());

        // Month 0 is January; the expected text pads the month, day and minute to two digits.
        date.updateDate(2016, 0, 9);
        time.setCurrentHour(17);
        time.setCurrentMinute(5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread before the field is read.
        ShadowLooper.idleMainLooper();
        assertEquals("2016/01/09 17:05", field.getText().toString());
    }
}
