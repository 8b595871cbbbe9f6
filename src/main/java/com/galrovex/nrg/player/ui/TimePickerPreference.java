/*
 * Preference whose dialog holds a 24-hour time picker, read as a duration from now rather than a
 * clock time. Opening the dialog loads the persisted "H:M" string into hours and minutes. Each
 * picker change updates them, the message showing when the duration ends, and whether the positive
 * start button is enabled. Start persists the value and passes it to the change listener, while
 * stop only passes an empty string.
 */
package com.galrovex.nrg.player.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galrovex.nrg.player.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimePickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener {

	public static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
	
	private SimpleDateFormat timeFormat  = new SimpleDateFormat("HH:mm");
	
	private TimePicker timePicker;
	private boolean dialogShowing;
	private TextView messageView;
	private String messageFormat;
	private String tomorrowText;
	private String todayText;
	private int hours;
	private int minutes;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initStrings(context);
	}

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initStrings(context);
	}

	// Whole hours left until the given time, or 0 if it is not in the future.
	public static int getHoursUntil(Date time) {
		int hours = 0;
		Date now = new Date();
		
		if (time.after(now)) {
			// When the target's minute is below now's, one hour is borrowed for the minutes: a
			// target of 10:15 at now 9:30 gives 9, then 9 - 9 = 0 whole hours.
			int timeHours = time.getMinutes() < now.getMinutes() ? time.getHours() - 1: time.getHours();
			if (timeHours >= now.getHours()) {
				hours = timeHours - now.getHours();
			} else {
				// Wraps past midnight using hour fields only, so the result is always 0 to 23: a
				// target of 01:10 at now 23:20 gives (0 + 24) - 23 = 1.
				hours = (timeHours + 24) - now.getHours();
			}
		}
		
		return hours;
	}
	
	// Minutes left beyond the whole hours until the given time, or 0 if it is not in the future.
	public static int getMinutesRemainder(Date time) {
		Date now = new Date();
		int minutes = 0;
		
		if (time.after(now)) {
			if (time.getMinutes() >= now.getMinutes()) {
				minutes = time.getMinutes() - now.getMinutes();
			} else {
				// Same borrow as for hours: 10:15 at now 9:30 gives (15 + 60) - 30 = 45.
				minutes = (time.getMinutes() + 60) - now.getMinutes();
			}
		}
		return minutes; 
	}
	
	private void updateButtonState() {
		Button buttonPositive = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		// Start is enabled only for a non-zero duration, so 0:00 leaves it disabled.
		boolean enabled = hours > 0 || minutes > 0;
		buttonPositive.setEnabled(enabled);
	}
	
	private void initStrings(Context context) {
		setPersistent(true);
		messageFormat = context.getString(R.string.sleep_timer_message);
		tomorrowText = context.getString(R.string.tomorrow_at);
		todayText = context.getString(R.string.today_at);
	}

	private void updateSummary() {
		Calendar now = Calendar.getInstance();
		String time = null;
		
		now.add(Calendar.HOUR, hours);
		now.add(Calendar.MINUTE, minutes);
		
		// The picker allows at most 23:59, so the end falls today or the next day: now 22:40 plus
		// 2:00 gives a different date and reads tomorrow at 00:40.
		time = now.get(Calendar.DATE) == Calendar.getInstance().get(Calendar.DATE) ? todayText + " " : tomorrowText + " ";
		
		time += timeFormat.format(now.getTime());
		time = "<b><font color='white'>" + time + "</font></b>";
		
		// The bold white time is substituted into messageFormat, which needs a %s specifier to
		// show it, and the result is rendered as HTML.
		messageView.setText(Html.fromHtml(String.format(messageFormat, time)));
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if (defaultValue instanceof String) {
			if (((String)defaultValue).matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
				// Only strings like 1:30 or 23:45 replace the fallback used when nothing is
				// persisted.
				this.defaultValue = (String)defaultValue;
			}
		}
	}
	
	private String defaultValue;
	
	private int getPersistedHours() {
		String time = getPersistedString(defaultValue);
		if (time != null && time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
			// Splits at the colon: 1:30 gives hours 1 here and minutes 30 below, and a missing or
			// non-matching value gives 0.
			return Integer.valueOf(time.split(":")[0]).intValue();
		}
		return 0;
	}
	
	private int getPersistedMinutes() {
		String time = getPersistedString(defaultValue);
		if (time != null && time.matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
			return Integer.valueOf(time.split(":")[1]).intValue();
		}
		return 0;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Clears focus so a value still being typed into the picker is applied before it is read.
		timePicker.clearFocus();
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// Stored unpadded, such as 1:5, which the persisted-value pattern still accepts.
			String value = timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute();
			persistString(value);
			callChangeListener(value);
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			callChangeListener("");
			break;
		}
		super.onClick(dialog, which);
	}

	@Override
	protected View onCreateDialogView() {
		View dialogView = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sleep_timer,
				null);
		messageView = (TextView)dialogView.findViewById(R.id.msg);
		timePicker = (TimePicker)dialogView.findViewById(R.id.time);
		timePicker.setIs24HourView(true);
		
		// Registered before the values are set, so those calls may reach onTimeChanged while
		// dialogShowing is still false, leaving hours, minutes and the summary untouched.
		timePicker.setOnTimeChangedListener(this);
		
		this.hours = getPersistedHours();
		this.minutes = getPersistedMinutes();
		
		if (hours >= 0 && minutes >= 0) {
			timePicker.setCurrentHour(hours);
			timePicker.setCurrentMinute(minutes);	
		}
		
		updateSummary();
		dialogShowing = true;
		return dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		dialogShowing = false;
		super.onDialogClosed(positiveResult);
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		if (dialogShowing) {
			this.hours = hourOfDay;
			this.minutes = minute;
			updateSummary();
		}
		
		if (getDialog() != null) {
			updateButtonState();
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		AlertDialog dialog = (AlertDialog)getDialog();
		// Buttons exist only once the dialog is shown, so their enabled state and start/stop
		// labels are set here. A persisted 0:00 opens with start disabled.
		if (dialog != null) {
			Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			if (positive != null) {
				updateButtonState();
				positive.setText(R.string.start);
			}
			if (negative != null) {
				negative.setText(R.string.stop);
			}
		}
	}
}
