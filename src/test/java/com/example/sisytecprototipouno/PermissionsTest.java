/*
 * Tests the hours tab, where PermissionsFragment lists requests from ApiStandIn and opens
 * DateTimePickerFragment to add, edit or view one. openRow opens the dialog from the add button or
 * from a list row, and pick opens a date or time picker from a field and confirms its default. The
 * tests check that save is validated before anything is sent and what each save sends. Pending
 * rows are editable and can be marked open-ended, while rows in any other status are read-only and
 * offer a cancel request. The date and time listeners each change only their own part of the
 * calendar.
 */
package com.example.sisytecprototipouno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.example.sisytecprototipouno.activities.HomeActivity;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

import app.home.DateSelectionListener;
import app.home.DateTimePickerFragment;
import app.home.PermissionsFragment;
import app.home.TimeSetListener;
import server.ApiStandIn;

public class PermissionsTest extends AppTestBase {
    private HomeActivity activity;
    private PermissionsFragment hours;

    private void openHours() throws Exception {
        activity = openHome("ana", "ana123");
        activity.bottomNavigationView.setSelectedItemId(R.id.nav_hours);
        settle();
        hours = shown(activity);
    }

    private Fragment byTag(String tag) throws Exception {
        settle();
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A negative index means the add button; any other value taps that row of the list.
     */
    private DateTimePickerFragment openRow(int index) throws Exception {
        if (index < 0) {
            hours.getView().findViewById(R.id.addPermissionButton).performClick();
        } else {
            hours.permissionList.getChildAt(index).performClick();
        }
        // byTag settles first, so the dialog transaction has committed before the lookup.
        return (DateTimePickerFragment) byTag("permission_dialog");
    }

    /**
     * The picker is confirmed with its own default, today's date or the current time, since
     * nothing is chosen in it.
     */
    private void pick(View field, String tag, int button) throws Exception {
        field.performClick();
        byTag(tag).getView().findViewById(button).performClick();
        settle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void aNewRequestIsPickedValidatedAndSaved() throws Exception {
        openHours();
        // ApiStandIn returns two requests: the first pending, the second approved.
        assertEquals(2, hours.permissionList.getChildCount());
        assertTrue(text((TextView) hours.permissionList.getChildAt(0)).contains("11/01/2027 09:00"));
        assertTrue(text((TextView) hours.permissionList.getChildAt(0)).endsWith("Pendiente"));
        assertTrue(text((TextView) hours.permissionList.getChildAt(1)).endsWith("Aprobado"));

        DateTimePickerFragment dialog = openRow(-1);
        assertEquals(app.getString(R.string.title_add_permission), text(dialog.headerText));
        assertEquals(View.GONE, dialog.openEndedCheckBox.getVisibility());
        int before = ApiStandIn.received.size();
        // Saving with no date picked gives the invalid-date toast and sends nothing.
        dialog.saveButton.performClick();
        assertEquals(app.getString(R.string.toast_invalid_date), toast());

        int confirm = com.google.android.material.R.id.confirm_button;
        int ok = com.google.android.material.R.id.material_timepicker_ok_button;
        // Both ends take today's date and the current time, so end equals start, and that counts
        // as end before start.
        pick(dialog.startDateView, "date_picker", confirm);
        pick(dialog.startTimeView, "time_picker", ok);
        pick(dialog.endDateView, "date_picker", confirm);
        pick(dialog.endTimeView, "time_picker", ok);
        String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date());
        assertEquals(today, text(dialog.startDateView));
        assertEquals(text(dialog.startTimeView), text(dialog.endTimeView));
        dialog.saveButton.performClick();
        assertEquals(app.getString(R.string.toast_end_before_start), toast());
        settle();
        assertEquals(before, ApiStandIn.received.size());

        // The end date moves a day ahead through the listener itself, so end is now after start
        // and the save goes through.
        Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        new DateSelectionListener(dialog, dialog.endCalendar, false).onPositiveButtonClick(tomorrow.getTimeInMillis());
        // The padded notes are sent trimmed.
        dialog.notesField.setText("  Formación  ");
        dialog.saveButton.performClick();
        settle();
        JSONObject data = ApiStandIn.received.get(before).getJSONObject("data");
        assertEquals("permisos.set", ApiStandIn.received.get(before).getString("accion"));
        // A new request is sent without an id.
        assertFalse(data.has("id"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), data.getString("fecha_inicio"));
        assertTrue(data.getString("hora_fin").matches("\\d\\d:\\d\\d"));
        assertEquals("Formación", data.getString("notas"));
        // After a successful save the dialog is dismissed and the reloaded list has three rows.
        assertNull(byTag("permission_dialog"));
        assertEquals(3, hours.permissionList.getChildCount());
    }

    @Test
    public void aPendingItemLoadsTogglesOpenEndedAndSavesWithItsId() throws Exception {
        openHours();
        // The pending row opens with its stored dates, times and notes, and open-ended is offered.
        DateTimePickerFragment dialog = openRow(0);
        assertEquals("11/01/2027", text(dialog.startDateView));
        assertEquals("13:00", text(dialog.endTimeView));
        assertEquals("Cita médica", text(dialog.notesField));
        assertEquals(View.VISIBLE, dialog.openEndedCheckBox.getVisibility());
        assertTrue(dialog.startDateView.isEnabled());

        // Checking open-ended disables the four date and time fields and dims them to 0.4 alpha;
        // the cancel button reads btnSave until it is unchecked again.
        dialog.openEndedCheckBox.setChecked(true);
        for (TextView field : new TextView[]{dialog.startDateView, dialog.startTimeView, dialog.endDateView, dialog.endTimeView}) {
            assertFalse(field.isEnabled());
            assertEquals(0.4f, field.getAlpha(), 0f);
        }
        assertEquals(app.getString(R.string.btnSave), text(dialog.cancelButton));
        dialog.openEndedCheckBox.setChecked(false);
        assertTrue(dialog.endTimeView.isEnabled());
        assertEquals(app.getString(R.string.btnCancel), text(dialog.cancelButton));

        int before = ApiStandIn.received.size();
        // Saving an existing item sends its id, 1, and then reloads the list, so the last request
        // is permisos.list.
        dialog.saveButton.performClick();
        settle();
        JSONObject data = ApiStandIn.received.get(before).getJSONObject("data");
        assertEquals(1, data.getLong("id"));
        assertEquals("2027-01-11", data.getString("fecha_inicio"));
        assertEquals("permisos.list", lastRequest().getString("accion"));
    }

    @Test
    public void anItemOfAnotherStatusIsReadOnlyAndSendsTheCancelRequest() throws Exception {
        openHours();
        // The approved row is read-only; its cancel button is hidden and the save button becomes
        // the cancel request.
        DateTimePickerFragment dialog = openRow(1);
        assertEquals(app.getString(R.string.title_permission_details), text(dialog.headerText));
        assertFalse(dialog.startDateView.isEnabled());
        assertFalse(dialog.notesField.isEnabled());
        assertFalse(dialog.openEndedCheckBox.isEnabled());
        assertEquals("03/12/2026", text(dialog.startDateView));
        assertEquals("Cambio de fechas", text(dialog.notesField));
        assertEquals(View.GONE, dialog.cancelButton.getVisibility());
        assertEquals(app.getString(R.string.btnListCancelRequest), text(dialog.saveButton));

        int before = ApiStandIn.received.size();
        dialog.saveButton.performClick();
        settle();
        JSONObject data = ApiStandIn.received.get(before).getJSONObject("data");
        assertEquals(2, data.getLong("id"));
        // The cancel request sends the item's own id and stored end date.
        assertEquals("2026-12-04", data.getString("fecha_fin"));
    }

    @Test
    public void cancelClosesWithoutSending() throws Exception {
        openHours();
        DateTimePickerFragment dialog = openRow(0);
        int before = ApiStandIn.received.size();
        // Cancel dismisses the dialog and sends no request.
        dialog.cancelButton.performClick();
        settle();
        assertNull(byTag("permission_dialog"));
        assertEquals(before, ApiStandIn.received.size());
    }

    @Test
    public void thePickersWriteOnlyTheirPartOfTheCalendar() throws Exception {
        openHours();
        DateTimePickerFragment dialog = openRow(-1);
        Calendar calendar = dialog.startCalendar;
        // The seconds, 45, are set so the test can show the date listener keeps the time part.
        calendar.set(2026, Calendar.MAY, 10, 10, 30, 45);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.clear();
        day.set(2027, Calendar.JANUARY, 2);
        DateSelectionListener dates = new DateSelectionListener(dialog, calendar, true);
        // A null selection is ignored and startSet stays false.
        dates.onPositiveButtonClick(null);
        assertFalse(dialog.startSet);
        // UTC midnight of 2 January 2027 changes only the date; 10:30:45 is kept.
        dates.onPositiveButtonClick(day.getTimeInMillis());
        assertEquals("2027-01-02 10:30:45", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime()));
        assertTrue(dialog.startSet);

        // The picker must be shown and settled before its listener reads hour 18 and minute 5 from
        // it.
        MaterialTimePicker picker = new MaterialTimePicker.Builder().setHour(18).setMinute(5).build();
        picker.show(activity.getSupportFragmentManager(), "time");
        settle();
        new TimeSetListener(dialog, calendar, picker, true).onClick(null);
        // The time listener writes the hour and minute, sets the seconds to 00, and updates the
        // start time field.
        assertEquals("2027-01-02 18:05:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(calendar.getTime()));
        assertEquals("18:05", text(dialog.startTimeView));
    }
}
