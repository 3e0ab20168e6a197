/*
 * Positive-button handler of the time picker: writes the picked hour and minute into the start or
 * end calendar of DateTimePickerFragment, marks that side as set and redraws its labels.
 */
package app.home;

import android.view.View;

import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Calendar;

public final class TimeSetListener implements View.OnClickListener {
    public final DateTimePickerFragment fragment;
    public final Calendar calendar;
    public final MaterialTimePicker dialog;
    public final boolean isStart;

    public TimeSetListener(DateTimePickerFragment fragment, Calendar calendar, MaterialTimePicker dialog, boolean isStart) {
        this.fragment = fragment;
        this.calendar = calendar;
        this.dialog = dialog;
        this.isStart = isStart;
    }

    @Override
    public final void onClick(View view) {
        MaterialTimePicker dialog = this.dialog;
        Calendar calendar = this.calendar;
        // The hour is reduced modulo 24, so 24 becomes 0. The date part of the calendar is left
        // untouched.
        calendar.set(Calendar.HOUR_OF_DAY, dialog.getHour() % 24);
        calendar.set(Calendar.MINUTE, dialog.getMinute());
        // Seconds are zeroed so a calendar built from the current time keeps no stray seconds;
        // milliseconds are not reset.
        calendar.set(Calendar.SECOND, 0);
        DateTimePickerFragment dateTimePickerFragment = this.fragment;
        // If only the time was picked, the date part may still be the construction day, yet the
        // side counts as set.
        if (this.isStart) {
            dateTimePickerFragment.startSet = true;
            dateTimePickerFragment.updateStartLabels();
            return;
        }
        dateTimePickerFragment.endSet = true;
        dateTimePickerFragment.updateEndLabels();
    }
}
