/*
 * Opens a dialog for picking a date, or a date and time, starting from a given value.
 * dateTimePicKDialog builds the two pickers from the parsed start value and registers this object
 * as their listener. Every change calls onDateChanged, which reads both pickers and formats the
 * choice into dateTime. The dialog title shows dateTime, and the Set button copies it into the
 * text view.
 */
package com.dorbelor.pm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorbelor.pm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间选择对话框: 以"yyyy/MM/dd HH:mm"格式的初始时间打开, 点"设置"后把选择写回输入框。
 * mode 2 选日期和时间; 1 只选日期("yyyy/MM/dd")。
 */
public class DateTimePickDialogUtil implements DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	private static final String DATE_TIME_FORMAT = "yyyy/MM/dd HH:mm";
	private static final String DATE_FORMAT = "yyyy/MM/dd";

	private Activity activity;
	/**
	 * Parsed again each time the dialog is opened, so reopening starts from this value, not from
	 * the last choice.
	 */
	private String initDateTime;
	private int mode;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog ad;
	/**
	 * The formatted current choice; the title and the Set button both read it.
	 */
	private String dateTime;

	/**
	 * @param activity 所在的界面
	 * @param initDateTime 初始时间, 如"2015/06/01 08:30"; 为空或无法解析时取当前时间
	 * @param mode 2 日期和时间, 1 只选日期
	 */
	public DateTimePickDialogUtil(Activity activity, String initDateTime, int mode) {
		this.activity = activity;
		this.initDateTime = initDateTime;
		this.mode = mode;
	}

	/**
	 * 弹出日期时间选择框
	 * 
	 * @param inputDate 显示并接收所选时间的输入框
	 */
	public void dateTimePicKDialog(final TextView inputDate) {
		View dateTimeLayout = activity.getLayoutInflater().inflate(R.layout.dialog_datetime_pick_layout, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);

		Calendar calendar = getCalendarByInitData(initDateTime);
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		timePicker.setOnTimeChangedListener(this);
		// In date-only mode the time picker is hidden but still read. Its hour and minute are left
		// out of the date-only format, so they do not show.
		if (mode != 2) {
			timePicker.setVisibility(View.GONE);
		}
		// Fills dateTime before the dialog exists, so the title starts with the initial value; ad
		// is still null here, so no title is set yet.
		onDateChanged(null, 0, 0, 0);

		// Each call replaces the pickers and the dialog held in the fields, so listener calls
		// always refer to the latest dialog.
		ad = new AlertDialog.Builder(activity).setTitle(dateTime).setView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						inputDate.setText(dateTime);
					}
				}).setNegativeButton("取消", null).show();
	}

	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Both pickers share one update path, and it ignores its arguments.
		onDateChanged(null, 0, 0, 0);
	}

	/** 按两个选择器的当前值更新所选时间和对话框标题 */
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		// Clearing first zeroes seconds and milliseconds, so only the picked fields affect the
		// result.
		calendar.clear();
		// Reads the pickers instead of the arguments, which is why the other callers pass null and
		// zeros.
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());
		SimpleDateFormat sdf = new SimpleDateFormat(mode == 2 ? DATE_TIME_FORMAT : DATE_FORMAT);
		dateTime = sdf.format(calendar.getTime());
		if (ad != null) {
			ad.setTitle(dateTime);
		}
	}

	/** 解析"yyyy/MM/dd HH:mm"(或只有日期)的初始时间; 多出的部分(如秒)不计 */
	private Calendar getCalendarByInitData(String initDateTime) {
		Calendar calendar = Calendar.getInstance();
		if (initDateTime == null) {
			return calendar;
		}
		// Dashes become slashes, so "2015-06-01 08:30" parses like "2015/06/01 08:30".
		String text = initDateTime.trim().replace('-', '/');
		// The full pattern is tried first. "2015/06/01" fails it and matches the date-only
		// pattern, giving midnight of that day.
		for (String pattern : new String[] { DATE_TIME_FORMAT, DATE_FORMAT }) {
			try {
				Date date = new SimpleDateFormat(pattern).parse(text);
				calendar.setTime(date);
				return calendar;
			} catch (ParseException e) {
				// 试下一种格式
			}
		}
		// Reached when neither pattern matches; the dialog then opens at the current time.
		return calendar;
	}
}
