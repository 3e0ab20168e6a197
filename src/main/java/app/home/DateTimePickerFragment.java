/*
 * Dialog for creating, editing or viewing one permission item, with a start and end date-time, an
 * open-ended checkbox and notes. onViewCreated binds the views and decides from the selection
 * whether the dialog is new, editable or read-only. It then loads existing values into the two
 * calendars and wires ClickDispatcher, DateSelectionListener, TimeSetListener and
 * ToggleCheckListener. The pickers write into startCalendar and endCalendar, set startSet or
 * endSet and redraw the labels, and the save action reads those calendars and flags. selection and
 * listener are public fields read during setup and save, so they must be in place before the view
 * is created.
 */
package app.home;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.example.sisytecprototipouno.R;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import api.PermissionEdit;
import model.PermissionItem;

public class DateTimePickerFragment extends androidx.fragment.app.DialogFragment {
    public static final Locale SPAIN_LOCALE = new Locale("es", "ES");
    /**
     * Null means a new item; a non-null item with status 0 is editable, and any other status opens
     * read-only.
     */
    public PermissionItem selection;
    public TextView headerText;
    public TextView startDateView;
    public TextView startTimeView;
    public TextView endDateView;
    public TextView endTimeView;
    public CheckBox openEndedCheckBox;
    public EditText notesField;
    public Button saveButton;
    public Button cancelButton;
    public PermissionDialogListener listener;
    /**
     * Display formats for the labels, in the Spanish locale.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", SPAIN_LOCALE);
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", SPAIN_LOCALE);
    /**
     * Formats used when saving, fixed to Locale.US so the output does not depend on the device
     * locale.
     */
    public final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public final SimpleDateFormat isoTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Both calendars start at the time the fragment is built; until a side is picked or loaded,
     * its flag stays false and saving is refused.
     */
    public final Calendar startCalendar = Calendar.getInstance();
    public final Calendar endCalendar = Calendar.getInstance();
    public boolean startSet = false;
    public boolean endSet = false;
    public boolean readOnly = false;

    @Override
    public final void onResume() {
        super.onResume();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // The window is 92% of the screen width and wraps its content in height. For a
            // 1080 px width, 993.6 is truncated to 993.
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.92), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated without attaching, since the dialog attaches the returned view itself.
        return layoutInflater.inflate(R.layout.fragment_date_time_picker, viewGroup, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        this.headerText = (TextView) view.findViewById(R.id.headerText);
        this.startDateView = (TextView) view.findViewById(R.id.startDateView);
        this.startTimeView = (TextView) view.findViewById(R.id.startTimeView);
        this.endDateView = (TextView) view.findViewById(R.id.endDateView);
        this.endTimeView = (TextView) view.findViewById(R.id.endTimeView);
        this.openEndedCheckBox = (CheckBox) view.findViewById(R.id.openEndedCheckBox);
        this.notesField = (EditText) view.findViewById(R.id.notesField);
        this.saveButton = (Button) view.findViewById(R.id.saveButton);
        this.cancelButton = (Button) view.findViewById(R.id.cancelButton);
        // Read-only is the default and is lifted for a new item or status 0, so any other status
        // locks the dialog.
        boolean isReadOnly = true;
        boolean isNew = this.selection == null;
        if (this.selection == null || this.selection.status == 0) {
            isReadOnly = false;
        }
        this.readOnly = isReadOnly;
        if (isNew) {
            this.headerText.setText(R.string.title_add_permission);
            // New items never show the open-ended checkbox.
            this.openEndedCheckBox.setVisibility(View.GONE);
        } else {
            this.headerText.setText(R.string.title_edit_permission);
        }
        if (this.readOnly) {
            // Read-only overrides the add or edit header set just above.
            this.headerText.setText(R.string.title_permission_details);
            for (TextView textView : new TextView[]{this.startDateView, this.startTimeView, this.endDateView, this.endTimeView}) {
                textView.setEnabled(false);
                textView.setClickable(false);
            }
            this.openEndedCheckBox.setEnabled(false);
            this.notesField.setEnabled(false);
            // Only saveButton stays visible, relabelled, and it keeps the action 1 listener
            // assigned below.
            this.cancelButton.setVisibility(View.GONE);
            this.saveButton.setText(R.string.btnListCancelRequest);
        }
        if (this.selection != null) {
            Date startDate = this.selection.start;
            Date endDate = this.selection.end;
            if (this.selection.notes != null) {
                this.notesField.setText(this.selection.notes);
            }
            // In read-only mode a pending edit, when present, supplies the shown dates, notes and
            // checkbox in place of the item's own.
            if (this.readOnly && this.selection.edit != null) {
                PermissionEdit edit = this.selection.edit;
                Date editStart = (Date) edit.start;
                Date editEnd = (Date) edit.end;
                String notes = (String) edit.notes;
                // A null edit note keeps the item's notes set above.
                if (notes != null) {
                    this.notesField.setText(notes);
                }
                this.openEndedCheckBox.setChecked(this.selection.edit.openEnded);
                startDate = editStart;
                endDate = editEnd;
            }
            // A null date leaves that calendar at its construction time and its flag false.
            if (startDate != null) {
                this.startCalendar.setTime(startDate);
                this.startSet = true;
                updateStartLabels();
            }
            if (endDate != null) {
                this.endCalendar.setTime(endDate);
                this.endSet = true;
                updateEndLabels();
            }
        }
        // Pickers are attached only when editable, so read-only fields get no click listeners.
        if (!this.readOnly) {
            this.startDateView.setOnClickListener(new ClickDispatcher(this, 2));
            this.startTimeView.setOnClickListener(new ClickDispatcher(this, 3));
            this.endDateView.setOnClickListener(new ClickDispatcher(this, 4));
            this.endTimeView.setOnClickListener(new ClickDispatcher(this, 5));
        }
        // Attached in every mode; in read-only mode the checkbox was disabled above, so the user
        // can't toggle it.
        this.openEndedCheckBox.setOnCheckedChangeListener(new ToggleCheckListener(0, this));
        // saveButton runs action 1 (validate and save) and cancelButton runs action 0 (close, no save).
        this.saveButton.setOnClickListener(new ClickDispatcher(this, 1));
        this.cancelButton.setOnClickListener(new ClickDispatcher(this, 0));
    }

    public final void showDatePicker(Calendar calendar, boolean isStart) {
        long selectionMillis;
        if (isStart) {
            // An unset side opens on today (UTC) rather than on the calendar's default.
            selectionMillis = this.startSet ? calendar.getTimeInMillis() : MaterialDatePicker.todayInUtcMilliseconds();
        } else {
            selectionMillis = this.endSet ? calendar.getTimeInMillis() : MaterialDatePicker.todayInUtcMilliseconds();
        }
        // The selection is in UTC milliseconds, and DateSelectionListener writes the chosen day
        // back into this same calendar.
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        builder.setSelection(Long.valueOf(selectionMillis));
        MaterialDatePicker<Long> picker = builder.build();
        picker.addOnPositiveButtonClickListener(new DateSelectionListener(this, calendar, isStart));
        // Shown through the parent fragment manager under a fixed tag.
        picker.show(getParentFragmentManager(), "date_picker");
    }

    public final void showTimePicker(Calendar calendar, boolean isStart) {
        // The picker opens on the calendar's current
        // time, so reopening it shows the last pick.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(hour)
                .setMinute(minute)
                .build();
        // TimeSetListener receives the picker itself so it can read the hour and minute on
        // confirm.
        picker.addOnPositiveButtonClickListener(new TimeSetListener(this, calendar, picker, isStart));
        picker.show(getParentFragmentManager(), "time_picker");
    }

    /**
     * Labels are formatted from the calendar in the default time zone, so they show the same
     * fields that the ISO formats later save.
     */
    public final void updateStartLabels() {
        this.startDateView.setText(this.dateFormat.format(this.startCalendar.getTime()));
        this.startTimeView.setText(this.timeFormat.format(this.startCalendar.getTime()));
    }

    public final void updateEndLabels() {
        this.endDateView.setText(this.dateFormat.format(this.endCalendar.getTime()));
        this.endTimeView.setText(this.timeFormat.format(this.endCalendar.getTime()));
    }
}
