/*
 * DialogFragment that shows a TimePicker and reports the chosen hour and minute through
 * TimePickerListener. The picker starts at the time given to the constructor or to
 * setTimeToDisplay, and each value left at -1 falls back to the current time from DateUtils. OK
 * passes the picker's values to the callback, if one is set, and dismisses; Cancel only dismisses.
 * Saving state marks the dialog for dismissal, so a recreated instance closes itself in onResume.
 */
package k2m.koli.dialog;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.TimeZone;

import k2m.koli.R;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;

public class TimePickerDialog extends DialogFragment {

    public static final String TAG = TimePickerDialog.class.getSimpleName();
    public static final String KEY_HOURS = "KEY_HOURS";
    public static final String KEY_MINUTES = "KEY_MINUTES";
    public static final String KEY_DISMISS = "KEY_DISMISS";

    View view;
    TimePicker timePicker;
    TimePickerListener callback;
    Button btOk;
    Button btCancel;
    /**
     * Set only from saved state, where it is always true, so it is false on a first show.
     */
    boolean dismiss;

    /**
     * The framework uses this constructor when it recreates the fragment, so callback stays null
     * until setCallback is called.
     */
    public TimePickerDialog() {}

    /**
     * -1 marks a value as not given, which makes the picker use the current time instead.
     */
    int minutes = -1;
    int hours = -1;

    public TimePickerDialog(TimePickerListener callback) {
        this.callback = callback;
    }

    public TimePickerDialog(TimePickerListener callback, int hour, int minute) {

        this.callback = callback;

        hours = hour;
        minutes = minute;
    }

    public void setCallback(TimePickerListener callback) {
        this.callback = callback;
    }

    public void setTimeToDisplay(int hours, int minutes) {
        this.hours = hours;
        this.minutes = minutes;
    }

    public interface TimePickerListener {
        void onTimeSet(int hour, int minutes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.time_picker_dialog, container, false);

        if (Config.getTheme() == R.style.Theme_Light) {
            view.setBackgroundColor(view.getContext().getResources().getColor(R.color.gray));
        }

        // getDialog is null when the fragment is shown embedded rather than as a dialog, so the
        // no-title request is skipped then.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        timePicker = view.findViewById(R.id.timePicker);
        btOk = view.findViewById(R.id.btOk);
        btCancel = view.findViewById(R.id.btCancel);

        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(view.getContext()));

        // Restored values replace any that were passed to the constructor or setter.
        if (savedInstanceState != null) {
            hours = savedInstanceState.getInt(KEY_HOURS);
            minutes = savedInstanceState.getInt(KEY_MINUTES);
            dismiss = savedInstanceState.getBoolean(KEY_DISMISS);
        }

        Log.v(TAG, "hours " + hours);

        if (hours != -1) {
            timePicker.setCurrentHour(hours);
        } else {
            // Reads the hour in UTC from DateUtils' millis. For example, 34,200,000 ms gives hour
            // 9, and the minute branch below gives 30.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis());
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        }
        if (minutes != -1) {
            timePicker.setCurrentMinute(minutes);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis());
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing focus commits a value still being typed in the picker before the hour
                // and minute are read.
                timePicker.clearFocus();
                Log.v("TimePicker", timePicker.getCurrentHour() + "; " + timePicker.getCurrentMinute());
                if (callback != null) {
                    callback.onTimeSet(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
                }
                dismiss();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a recreation this closes the dialog as soon as it resumes, so a restored picker is
        // never left showing.
        if (dismiss) {
            dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.v(TAG, "current hour " + timePicker.getCurrentHour());
        outState.putInt(KEY_HOURS, timePicker.getCurrentHour());
        outState.putInt(KEY_MINUTES, timePicker.getCurrentMinute());
        // Always stores true, which is what makes every recreated instance dismiss itself.
        outState.putBoolean(KEY_DISMISS, true);
        super.onSaveInstanceState(outState);
    }

}
