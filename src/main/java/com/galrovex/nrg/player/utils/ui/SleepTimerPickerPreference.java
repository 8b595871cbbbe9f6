/*
 * A preference dialog that sets the time at which the sleep timer fires and stores it as formatted
 * text. When the dialog opens, onCreateDialogView fills the time picker from the stored value, or
 * from the current time if nothing valid is stored. onTimeChanged keeps the label that shows the
 * remaining time up to date. onClick stores either the next occurrence of the picked time or an
 * empty string, which means the timer is off. The static helpers parseDate, formatRemaining and
 * getSavedTime let other code read and display the stored value with the same format.
 */
package com.galrovex.nrg.player.utils.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.TimePicker;

import com.galrovex.nrg.player.R;
import com.galrovex.nrg.player.utils.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SleepTimerPickerPreference extends DialogPreference implements TimePicker.OnTimeChangedListener {
    /**
     * The format of the stored value: 24-hour hour and minute, then day/month/year. It is shared
     * by parseDate and onClick, so both sides must keep this one pattern.
     */
    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm dd/MM/yyyy");

    /**
     * The fallback passed to getPersistedString. It is set only from a String default in
     * setDefaultValue.
     */
    private String defaultValue;

    private TimePicker timePicker;
    private TextView timeTextView;
    /**
     * Stays false while onCreateDialogView loads the initial picker values. The setCurrentHour
     * call fires onTimeChanged with the old minute, and this flag stops that callback from
     * overwriting selectedMinute before it is applied.
     */
    private boolean dialogShown;
    private int selectedHour;
    private int selectedMinute;

    public SleepTimerPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes persistString write to SharedPreferences under this preference's key; getSavedTime
        // reads that same key back.
        setPersistent(true);
    }

    public SleepTimerPickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPersistent(true);
    }

    @Override
    protected View onCreateDialogView() {
        View layout = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sleep_timer, null);

        timeTextView = (TextView)layout.findViewById(R.id.msg);
        timePicker = (TimePicker) layout.findViewById(R.id.time);
        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);

        // There are three outcomes. No stored value gives the current hour. A value that is not
        // empty and still in the future gives its hour. An empty value, which means the timer was
        // stopped, or one that is past or cannot be parsed, falls back to the current hour.
        // parseDate cannot return null here, because isPastTime already treats a failed parse as
        // past.
        String persistedTimeString = getPersistedString(defaultValue);
        if (persistedTimeString == null) {
            selectedHour = currentHour();
        } else if (!TextUtils.isEmpty(persistedTimeString) && !isPastTime(persistedTimeString)) {
            Date time = parseDate(persistedTimeString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);
            selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
        } else {
            selectedHour = currentHour();
        }

        // Reads the value again and applies the same three cases to the minute.
        persistedTimeString = getPersistedString(defaultValue);
        if (persistedTimeString == null) {
            selectedMinute = currentMinute();
        } else if (!TextUtils.isEmpty(persistedTimeString) && !isPastTime(persistedTimeString)) {
            Date time = parseDate(persistedTimeString);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);
            selectedMinute = calendar.get(Calendar.MINUTE);
        } else {
            selectedMinute = currentMinute();
        }

        if (selectedHour >= 0 && selectedMinute >= 0) {
            timePicker.setCurrentHour(selectedHour);
            timePicker.setCurrentMinute(selectedMinute);
        }
        updateTimeText();
        // Set only after the picker holds its initial values; from this point, user changes update
        // the selection.
        dialogShown = true;

        return layout;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        dialogShown = false;
        super.onDialogClosed(positiveResult);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        AlertDialog alertDialog = (AlertDialog)getDialog();
        if(alertDialog != null) {
            Button pButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button nButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (pButton != null) {
                enablePositiveButton();
                pButton.setText(R.string.start);
            }
            if(nButton != null) {
                nButton.setText(R.string.stop);
            }
        }
    }

    private void enablePositiveButton() {
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
    }

    private void updateTimeText() {
        // Shows the time left until the next occurrence of the selected time, which may be
        // tomorrow.
        Date date = buildNextDate(selectedHour, selectedMinute);
        String text = formatRemaining(getContext(), date);
        timeTextView.setText(text);
    }

    public void onTimeChanged(TimePicker timePicker, int hour, int minute) {
        if (dialogShown) {
            selectedHour = hour;
            selectedMinute = minute;
            updateTimeText();
        }

        // Any change to the time enables the start button again, whether or not the dialog is
        // fully set up.
        if (getDialog() != null) enablePositiveButton();
    }

    @Override
    public void setDefaultValue(Object value) {
        super.setDefaultValue(value);
        // Values that are not strings reach the superclass but leave the local fallback unchanged.
        if (value instanceof String) defaultValue = (String)value;
    }

    private static boolean isPastTime(String timeString) {
        Date date = parseDate(timeString);
        // A value that cannot be parsed counts as past, so callers treat it as "timer off".
        return (date == null) || date.before(new Date());
    }

    /**
     * Returns null after logging when the text does not match DATE_FORMAT.
     */
    public static Date parseDate(String timeString) {
        Date time = null;

        try {
            time = DATE_FORMAT.parse(timeString);
        } catch (ParseException e) {
            Logger.errorWithThrowable("TimePickerPreference", "Fail parse sleep timer", e);
        }
        return time;
    }

    private static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    private static int currentMinute() {
        return Calendar.getInstance().get(Calendar.MINUTE);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than positive, such as the stop button, stores the empty string, which
        // every reader treats as "timer off".
        String value = "";
        timePicker.clearFocus();

        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // Worked example: at 22:30, picking 07:15 gives 07:15 tomorrow, because today's
                // 07:15 has already passed.
                final Date date = buildNextDate(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                value = DATE_FORMAT.format(date);
                break;
        }
        persistString(value);
        // The value has already been stored before listeners are told about it.
        callChangeListener(value);

        super.onClick(dialog, which);
    }

    /**
     * Returns the sleep_timer_off text for a null or past date. Otherwise it fills sleep_timer_on
     * with the hours and minutes left, using only the hour and minute fields, so the result covers
     * less than 24 hours.
     */
    public static String formatRemaining(Context context, Date date) {
        Resources res = context.getResources();
        String summary = res.getString(R.string.sleep_timer_off);

        if (date != null && date.after(new Date())) {
            int hoursRemaining = 0;
            int minutesRemaining = 0;

            Date curDate = new Date();

            if (date.after(curDate)) {
                // Borrows an hour when the target minute is below the current minute. Worked
                // example: from 22:50 to 01:10, the hour becomes 0, and since 0 < 22 the result is
                // 24 + 0 - 22 = 2 hours.
                int hour = date.getMinutes() < curDate.getMinutes()?date.getHours()-1:date.getHours();
                hoursRemaining = hour >= curDate.getHours()?hour-curDate.getHours():(24+hour-curDate.getHours());
            }

            // Takes the current time again, so the minutes stay 0 if the target time passed after
            // the hours were computed.
            curDate = new Date();
            if (date.after(curDate)) {
                // Continuing the example: 10 < 50, so the minutes are 10 + (60 - 50) = 20, which
                // gives 2 hours and 20 minutes.
                minutesRemaining = date.getMinutes() >= curDate.getMinutes()?(date.getMinutes()-curDate.getMinutes()):(date.getMinutes()+(60-curDate.getMinutes()));
            }

            String hours   = res.getString(R.string.hours);
            String minutes = res.getString(R.string.minutes);
            String and     = res.getString(R.string.and);

            String hPart = hoursRemaining > 0 ? (hoursRemaining+hours) : "";
            String mPart = minutesRemaining > 0 ? (minutesRemaining+" "+minutes): "";
            // A part equal to zero is left out, and "and" appears only when both parts are
            // present.
            String andPart = hoursRemaining > 0 && minutesRemaining > 0 ? (and+" "):"";

            String msg = hPart+" "+andPart+mPart;

            summary = String.format(res.getString(R.string.sleep_timer_on), msg);
        }
        return summary;
    }

    private static Date buildNextDate(int hour, int min) {
        // Only the hour and minute are set, so the seconds and milliseconds keep the values they
        // had when the Calendar was created.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.HOUR_OF_DAY, hour);
        Date date = c.getTime();
        // A time earlier than now moves to the same hour and minute on the next day, so the result
        // is never in the past when it is computed.
        if (date.before(new Date())) {
            c.add(Calendar.DAY_OF_YEAR, 1);
            date = c.getTime();
        }
        return date;
    }

    /**
     * Returns null when nothing is stored, when the timer is off (empty value) or when the text
     * cannot be parsed. A returned date may already be in the past.
     */
    public static Date getSavedTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        Resources r = context.getResources();
        String timeString = sp.getString(r.getString(R.string.sleep_timer_key), null);

        if (!TextUtils.isEmpty(timeString)) return parseDate(timeString);
        else return null;
    }
}
