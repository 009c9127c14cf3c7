/*
 * Provides the date and time dialog. The constructor keeps the start instant cut down to a whole
 * minute, and onCreate fills the pickers from it. "Now" reports Date(-1) marked as changed. "Done"
 * builds the picked minute and marks it changed when it differs from the start or when the shown
 * departure/arrival choice was flipped. report picks the arrival flag, calls the listener if one
 * is set, and dismisses the dialog. setShowDepArrToggle works before or after onCreate, because
 * the stored flag is applied again there.
 */
package com.ixvatro.MdvCompanion.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TimePicker;

import com.ixvatro.MdvCompanion.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time picker of the route screens: date, time, departure/arrival (when shown) and the
 * buttons "Now" (reports a Date of -1) and "Done" (reports the picked minute).
 */
public class CompanionDateTimePickerDialog extends Dialog {

    /** Receives the choice; selectedDate.getTime() == -1 means "now". */
    public interface DatePickerDialogListener {
        /**
         * selectedDate.getTime() == -1 comes with didChangeDate true; isArrival comes from the
         * toggle only while it is shown.
         */
        void datePickerDoneButtonClicked(Date selectedDate, boolean didChangeDate, boolean isArrival);
    }

    /**
     * Cut to the minute: for example 125,000 ms becomes 120,000. This lets an unchanged pick
     * compare equal under Done.
     */
    private final long dateTime;
    private final boolean isArrival;
    private boolean showDepArrToggle = true;
    private DatePickerDialogListener listener;
    private RadioGroup depArrGroup;

    /** mode: the screens always pass 1, date and time, which is what this dialog offers. */
    public CompanionDateTimePickerDialog(Context context, long dateTime, boolean isArrival, int mode) {
        super(context);
        this.dateTime = dateTime - dateTime % 60000;
        this.isArrival = isArrival;
    }

    public void setShowDepArrToggle(boolean showDepArrToggle) {
        this.showDepArrToggle = showDepArrToggle;
        // The group exists only after onCreate; before that only the flag is kept, and onCreate
        // applies it.
        if (depArrGroup != null) {
            depArrGroup.setVisibility(showDepArrToggle ? View.VISIBLE : View.GONE);
        }
    }

    public void setListener(DatePickerDialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_time_picker);
        final DatePicker datePicker = findViewById(R.id.date_time_dialog_date);
        final TimePicker timePicker = findViewById(R.id.date_time_dialog_time);
        depArrGroup = findViewById(R.id.date_time_dialog_dep_arr);

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dateTime);
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        // Starts with the choice given by the caller.
        depArrGroup.check(isArrival ? R.id.date_time_dialog_arrival : R.id.date_time_dialog_departure);
        setShowDepArrToggle(showDepArrToggle);

        findViewById(R.id.date_time_dialog_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report(new Date(-1), true);
            }
        });
        findViewById(R.id.date_time_dialog_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar picked = Calendar.getInstance();
                // clear() zeroes seconds and milliseconds, so the built time lines up with the
                // minute-cut dateTime when nothing was changed.
                picked.clear();
                picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                // A flip counts as a change only while the toggle is shown; a hidden group cannot
                // have been changed by the user.
                boolean arrival = depArrGroup.getCheckedRadioButtonId() == R.id.date_time_dialog_arrival;
                // A switch between departure and arrival is a change too: the results depend on it.
                report(picked.getTime(), picked.getTimeInMillis() != dateTime || (showDepArrToggle && arrival != isArrival));
            }
        });
    }

    private void report(Date date, boolean didChangeDate) {
        // With the toggle hidden, the caller's own isArrival is passed back unchanged.
        boolean arrival = showDepArrToggle ? depArrGroup.getCheckedRadioButtonId() == R.id.date_time_dialog_arrival : isArrival;
        if (listener != null) {
            listener.datePickerDoneButtonClicked(date, didChangeDate, arrival);
        }
        // Dismisses even when no listener is set.
        dismiss();
    }
}
