/*
 * Lets the user pick a sleep-timer duration in a 24-hour TimePicker dialog and stores it as an
 * "H:M" string. onCreateDialogView loads the persisted value into the picker. While the dialog is
 * up, onTimeChanged keeps hours, minutes and the message in step. showDialog relabels the buttons,
 * and onClick either persists the choice or reports an empty string. The static helpers split the
 * time left until a Date into hours and minutes.
 */
package com.galrovex.nrg.player.ui.widget;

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

/**
 * A {@link android.preference.DialogPreference preference} that displays a
 * TimePicker as a dialog.
 */
public class TimePickerPreference extends DialogPreference implements
    TimePicker.OnTimeChangedListener {
  private String sleepMessage;
  private String tomorrowText;
  private String todayText;
  private int hours, minutes;
  /**
   * True only between building the dialog view and closing the dialog. onTimeChanged copies picker
   * values only while it is set.
   */
  private boolean dialogShown;
  private String defaultValue;

  private TimePicker timePicker;
  private TextView messageView;
  private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
  public static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
      "HH:mm dd/MM/yyyy");

  public TimePickerPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadStrings(context);
  }

  public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadStrings(context);
  }

  private void loadStrings(Context context) {
    setPersistent(true);
    sleepMessage = context.getString(R.string.sleep_timer_message);
    tomorrowText = context.getString(R.string.tomorrow_at);
    todayText = context.getString(R.string.today_at);
  }

  /**
   * Compares only the minute of the hour, wrapping by 60. With now at 22:50 and the date at 00:10,
   * this gives 10 + 60 - 50 = 20. A date that is not after now gives 0.
   */
  public static int minutesUntil(Date date) {
    Date now = new Date();
    if (date.after(now)) {
      int minutes = date.getMinutes() >= now.getMinutes() ? date.getMinutes()
          - now.getMinutes() : date.getMinutes() + 60 - now.getMinutes();
      return minutes;
    }

    return 0;
  }

  public static int hoursUntil(Date date) {
    Date now = new Date();
    if (date.after(now)) {
      // Borrows an hour when the date's minutes are smaller, then wraps by 24. With now at 22:50
      // and the date at 00:10, hr is -1, so the result is -1 + 24 - 22 = 1. Together with
      // minutesUntil, that makes 1:20.
      int hr = date.getMinutes() < now.getMinutes() ? date.getHours() - 1
          : date.getHours();
      if (hr >= now.getHours()) {
        return hr - now.getHours();
      } else {
        return hr + 24 - now.getHours();
      }
    }

    return 0;
  }

  /**
   * Start is enabled only for a non-zero duration.
   */
  private void updateOkButton() {
    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
        .setEnabled(hours > 0 || minutes > 0);
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    dialogShown = false;
    super.onDialogClosed(positiveResult);
  }

  @Override
  protected View onCreateDialogView() {
    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
        Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.sleep_timer, null);
    messageView = (TextView) view.findViewById(R.id.msg);
    timePicker = (TimePicker) view.findViewById(R.id.time);
    timePicker.setIs24HourView(true);
    timePicker.setOnTimeChangedListener(this);

    String time = getPersistedString(defaultValue);
    // A missing value or one without the H:M shape gives 0. The pattern accepts one-digit minutes,
    // so a stored "1:5" reads as 1 hour 5 minutes.
    hours = time == null ? 0 : time.matches("[0-2]*[0-9]:[0-5]*[0-9]") ? Integer
        .valueOf(time.split(":")[0]) : 0;
    time = getPersistedString(defaultValue);
    minutes = time == null ? 0 : time.matches("[0-2]*[0-9]:[0-5]*[0-9]") ? Integer
        .valueOf(time.split(":")[1]) : 0;

    if (hours >= 0 && minutes >= 0) {
      // dialogShown is still false here, so the time-changed callbacks these setters trigger
      // cannot overwrite hours and minutes halfway through loading.
      timePicker.setCurrentHour(hours);
      timePicker.setCurrentMinute(minutes);
    }

    updateMessage();
    dialogShown = true;
    return view;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Clearing focus commits any value still being typed into the picker before it is read.
    timePicker.clearFocus();

    switch (which) {
    case AlertDialog.BUTTON_NEGATIVE:
      // Stop reports an empty string to the change listener without persisting anything.
      callChangeListener("");
      break;

    case AlertDialog.BUTTON_POSITIVE:
      String value = String.valueOf(timePicker.getCurrentHour()) + ":"
          + String.valueOf(timePicker.getCurrentMinute());

      // The value is stored without zero padding and is persisted whatever the change listener
      // returns.
      persistString(value);
      callChangeListener(value);
      break;
    }

    super.onClick(dialog, which);
  }

  private void updateMessage() {
    // The picked hours and minutes are added to now as a duration. The result is labelled today or
    // tomorrow by comparing the day of the month, then formatted in bold and passed as the one
    // argument to the sleep_timer_message format.
    Calendar calendar = Calendar.getInstance();
    calendar.add(Calendar.HOUR, hours);
    calendar.add(Calendar.MINUTE, minutes);

    StringBuilder text = new StringBuilder();
    text.append("<b><font color='white'>");

    text.append(calendar.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ? todayText
        + ' '
        : tomorrowText + ' ');

    text.append(timeFormat.format(calendar.getTime())).append("</font></b>");

    text = new StringBuilder(String.format(sleepMessage, text.toString()));
    messageView.setText(Html.fromHtml(text.toString()));
  }

  @Override
  public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
    if (dialogShown) {
      this.hours = hourOfDay;
      this.minutes = minute;

      updateMessage();
    }

    if (getDialog() != null) {
      updateOkButton();
    }
  }

  @Override
  public void setDefaultValue(Object defaultValue) {
    super.setDefaultValue(defaultValue);

    // Only values in the H:M shape are kept. Anything else leaves defaultValue as it was, which is
    // null at first.
    if (defaultValue instanceof String
        && ((String) defaultValue).matches("[0-2]*[0-9]:[0-5]*[0-9]")) {
      this.defaultValue = (String) defaultValue;
    }
  }

  @Override
  protected void showDialog(Bundle state) {
    super.showDialog(state);
    // The buttons exist only after super.showDialog has built the dialog, so they are relabelled
    // and the Start state is set here.
    AlertDialog dialog = (AlertDialog) getDialog();
    if (dialog != null) {
      Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      Button cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

      if (okButton != null) {
        updateOkButton();
        okButton.setText(R.string.start);
      }

      if (cancelButton != null) {
        cancelButton.setText(R.string.stop);
      }
    }
  }
}
