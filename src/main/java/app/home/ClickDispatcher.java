/*
 * One click listener type for the buttons and fields of DateTimePickerFragment, with its behaviour
 * picked by the action code given at construction. The save path reads the fragment's calendars,
 * flags, notes and checkbox. It validates them and hands the formatted values to
 * PermissionsFragment.savePermission through the fragment's listener.
 */
package app.home;

import android.view.View;
import android.widget.Toast;

import com.example.sisytecprototipouno.R;

import java.text.DateFormat;
import java.util.Calendar;

import model.PermissionItem;

/**
 * Action codes are assigned in DateTimePickerFragment.onViewCreated. 0 (cancelButton) dismisses
 * without saving, 1 (saveButton) validates and saves, and 2 to 4 open pickers. Any value above 4
 * opens the end time picker.
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final int action;
    public final DateTimePickerFragment fragment;

    public ClickDispatcher(DateTimePickerFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        DateTimePickerFragment fragment = this.fragment;
        switch (action) {
            case 0:
                fragment.dismiss();
                return;
            case 1:
                // Saved values use the US-locale "yyyy-MM-dd" and "HH:mm" patterns, not the
                // Spanish display formats.
                DateFormat timeFormat = fragment.isoTimeFormat;
                DateFormat dateFormat = fragment.isoDateFormat;
                Calendar calendar = fragment.startCalendar;
                Calendar calendar2 = fragment.endCalendar;
                boolean isChecked = fragment.openEndedCheckBox.isChecked();
                // Both sides must have been picked or loaded, or nothing is saved and the dialog
                // stays open.
                if (!fragment.startSet || !fragment.endSet) {
                    Toast.makeText(fragment.requireContext(), R.string.toast_invalid_date, Toast.LENGTH_SHORT).show();
                    return;
                } else if (!calendar2.after(calendar)) {
                    Toast.makeText(fragment.requireContext(), R.string.toast_end_before_start, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    PermissionItem selection = fragment.selection;
                    // A null selection, the new-item case in onViewCreated, gives a null id.
                    Long selectionId = selection != null ? Long.valueOf(selection.id) : null;
                    String trim = fragment.notesField.getText().toString().trim();
                    PermissionDialogListener listener = fragment.listener;
                    // Without a listener nothing is saved, yet the dialog is still dismissed
                    // below.
                    if (listener != null) {
                        PermissionsFragment.savePermission(listener.host, selectionId, dateFormat.format(calendar.getTime()), timeFormat.format(calendar.getTime()), dateFormat.format(calendar2.getTime()), timeFormat.format(calendar2.getTime()), trim, isChecked);
                    }
                    fragment.dismiss();
                    return;
                }
            case 2:
                // Actions 2 to 5 open a picker on the start or end calendar; the boolean tells the
                // picker which side's flag and labels to update.
                fragment.showDatePicker(fragment.startCalendar, true);
                return;
            case 3:
                fragment.showTimePicker(fragment.startCalendar, true);
                return;
            case 4:
                fragment.showDatePicker(fragment.endCalendar, false);
                return;
            default:
                fragment.showTimePicker(fragment.endCalendar, false);
                return;
        }
    }
}
