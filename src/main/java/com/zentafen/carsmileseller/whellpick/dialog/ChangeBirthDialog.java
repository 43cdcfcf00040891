/*
 * Shows a bottom-anchored dialog of five NumberPickers for year, month, day, hour and minute. The
 * constructor seeds the current time, and setDate, setDayType and setBirthdayListener only store
 * values. onCreate reads those values when the dialog is first shown, so the setters must be
 * called before show(). Changing the year or month re-bounds the day picker, and the confirm
 * button hands the picked values to the listener; both buttons dismiss the dialog.
 */
package com.zentafen.carsmileseller.whellpick.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.zentafen.carsmileseller.R;

import java.util.Calendar;

/**
 * 日期时间选择框(年 月 日 时 分)
 *
 */
public class ChangeBirthDialog extends Dialog implements View.OnClickListener {

	// 从今年起往后的年份
	public static final int YEAR_TYPE_AFTER = 1;
	/**
	 * Width of the year range: the picker spans this many years plus the current one, so it holds
	 * 21 values.
	 */
	private static final int YEAR_COUNT = 20;

	private NumberPicker wvYear, wvMonth, wvDay, wvHour, wvMinute;

	private int curYear, curMonth, curDay, curHour, curMinute;
	private int dayType = 0;
	private OnBirthListener onBirthListener;

	public ChangeBirthDialog(Context context) {
		super(context, R.style.dialog);
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so 1 is added to match the one-based month that setDate
		// expects.
		setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_myinfo_changebirth);
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		wvYear = (NumberPicker) findViewById(R.id.wv_birth_year);
		wvMonth = (NumberPicker) findViewById(R.id.wv_birth_month);
		wvDay = (NumberPicker) findViewById(R.id.wv_birth_day);
		wvHour = (NumberPicker) findViewById(R.id.wv_birth_hour);
		wvMinute = (NumberPicker) findViewById(R.id.wv_birth_minute);
		findViewById(R.id.btn_myinfo_sure).setOnClickListener(this);
		findViewById(R.id.btn_myinfo_cancel).setOnClickListener(this);

		// YEAR_TYPE_AFTER lists this year and the ones after it, otherwise this year and the ones
		// before it.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		if (dayType == YEAR_TYPE_AFTER) {
			initPicker(wvYear, thisYear, thisYear + YEAR_COUNT, curYear);
		} else {
			initPicker(wvYear, thisYear - YEAR_COUNT, thisYear, curYear);
		}
		initPicker(wvMonth, 1, 12, curMonth);
		// The day range comes from the pickers' values after clamping rather than from curYear and
		// curMonth, so an out-of-range year still gets a matching day count.
		initPicker(wvDay, 1, getDays(wvYear.getValue(), wvMonth.getValue()), curDay);
		initPicker(wvHour, 0, 23, curHour);
		initPicker(wvMinute, 0, 59, curMinute);

		// 年月变化时刷新当月天数
		NumberPicker.OnValueChangeListener dayChange = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// NumberPicker lowers its current value when the maximum drops below it, so a day
				// of 31 becomes 30 on moving to a 30-day month.
				wvDay.setMaxValue(getDays(wvYear.getValue(), wvMonth.getValue()));
			}
		};
		wvYear.setOnValueChangedListener(dayChange);
		wvMonth.setOnValueChangedListener(dayChange);
	}

	private void initPicker(NumberPicker picker, int min, int max, int value) {
		// Stops the picker's inner text field from taking focus, so values change by scrolling
		// rather than by typing.
		picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		// A value outside min..max is clamped by the picker.
		picker.setValue(value);
	}

	private int getDays(int year, int month) {
		Calendar c = Calendar.getInstance();
		// clear() resets every field first, and day 1 keeps the date from rolling into the next
		// month before getActualMaximum reads it; the month is turned back to zero-based.
		c.clear();
		c.set(year, month - 1, 1);
		return c.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * month starts at 1. Kept until onCreate, so it is called before show().
	 */
	public void setDate(int year, int month, int day, int hour, int minute) {
		this.curYear = year;
		this.curMonth = month;
		this.curDay = day;
		this.curHour = hour;
		this.curMinute = minute;
	}

	public void setDayType(int dayType) {
		this.dayType = dayType;
	}

	public void setBirthdayListener(OnBirthListener onBirthListener) {
		this.onBirthListener = onBirthListener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_myinfo_sure && onBirthListener != null) {
			// Values are plain decimal strings without padding, so March and minute 5 arrive as
			// "3" and "5"; cancel skips the listener and only dismisses.
			onBirthListener.onClick(wvYear.getValue() + "", wvMonth.getValue() + "", wvDay.getValue() + "",
					wvHour.getValue() + "", wvMinute.getValue() + "");
		}
		dismiss();
	}

	public interface OnBirthListener {
		void onClick(String year, String month, String day, String hour, String minute);
	}
}
