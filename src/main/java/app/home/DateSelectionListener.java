/*
 * Positive-button handler of the date picker: copies the chosen day into the start or end calendar
 * of DateTimePickerFragment, marks that side as set and redraws its labels.
 */
package app.home;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.util.Calendar;
import java.util.TimeZone;

public final class DateSelectionListener implements MaterialPickerOnPositiveButtonClickListener {
    public final DateTimePickerFragment fragment;
    public final Calendar calendar;
    public final boolean isStart;

    public DateSelectionListener(DateTimePickerFragment fragment, Calendar calendar, boolean isStart) {
        this.fragment = fragment;
        this.calendar = calendar;
        this.isStart = isStart;
    }

    @Override
    public final void onPositiveButtonClick(Object obj) {
        Long selection = (Long) obj;
        // A null selection is ignored, leaving the calendar, flag and labels as they were.
        if (selection != null) {
            // The picker's value is read in UTC so the day doesn't shift: UTC midnight read in a
            // UTC-5 zone would land on the previous day at 19:00.
            Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            instance.setTimeInMillis(selection.longValue());
            Calendar calendar = this.calendar;
            // Only YEAR, MONTH and DAY_OF_MONTH are copied, so an hour picked earlier
            // survives.
            calendar.set(Calendar.YEAR, instance.get(Calendar.YEAR));
            calendar.set(Calendar.MONTH, instance.get(Calendar.MONTH));
            calendar.set(Calendar.DAY_OF_MONTH, instance.get(Calendar.DAY_OF_MONTH));
            DateTimePickerFragment dateTimePickerFragment = this.fragment;
            if (this.isStart) {
                dateTimePickerFragment.startSet = true;
                dateTimePickerFragment.updateStartLabels();
                return;
            }
            dateTimePickerFragment.endSet = true;
            dateTimePickerFragment.updateEndLabels();
        }
    }
}
