package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import k2m.koli.R;
import k2m.koli.ValidatePINActivity;
import k2m.koli.dialog.DatePickerDialog;
import k2m.koli.dialog.PickDateAndTimeDialogFragment;
import k2m.koli.model.ModelShiftInfo;
import k2m.koli.support.Host;
import k2m.koli.utils.DateUtils;

/** Close the shift at a chosen date and time, then log in again (Stand-in Hotel). */
@RunWith(RobolectricTestRunner.class)
public class ShiftCloseAtTest {

    /**
     * More → Shift status → End shift at a time, the PIN check, then the picked date and
     * time two hours ago close the shift there, a new one starts there, and the employee is logged
     * in again.
     */
    @Test
    public void closesShiftAtPickedTimeAndLogsInAgain() {
        FragmentActivity main = pickDialog();
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        at.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis() - 2 * 3600_000L);
        pick(main, at);
        Steps.dialog(main, PickDateAndTimeDialogFragment.class).findViewById(R.id.btDone).performClick();
        // the dialog closes once the employee has logged in again
        assertTrue(Host.waitFor(() -> Steps.dialog(main, PickDateAndTimeDialogFragment.class) == null, 15_000));

        SimpleDateFormat minute = DateUtils.getSimpleDateFormat("yyyy-MM-dd HH:mm");
        String picked = minute.format(at.getTime());
        ArrayList<ModelShiftInfo> shifts = ShiftStatusTest.lastShifts();
        assertEquals(picked, minute.format(new Date(shifts.get(1).getEndTime())));
        assertEquals(picked, minute.format(new Date(shifts.get(0).getStartTime())));
        assertEquals(0, shifts.get(0).getEndTime());
    }

    /** A time still to come is refused on the dialog; no shift is closed. */
    @Test
    public void futureTimeIsRefused() {
        FragmentActivity main = pickDialog();
        long open = ShiftStatusTest.lastShifts().get(0).getId();
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        at.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis() + 2 * 3600_000L);
        pick(main, at);
        View dialog = Steps.dialog(main, PickDateAndTimeDialogFragment.class);
        dialog.findViewById(R.id.btDone).performClick();
        Host.idle();
        assertTrue(dialog.findViewById(R.id.tvValidation).isShown());
        assertNotNull(Steps.dialog(main, PickDateAndTimeDialogFragment.class));
        assertEquals(open, ShiftStatusTest.lastShifts().get(0).getId());
    }

    private static FragmentActivity pickDialog() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN_2);
        Steps.more(main, R.id.shiftStatusButton);
        TextView end = main.findViewById(R.id.shift_end);
        assertTrue(Host.waitFor(() -> main.getString(R.string.current).contentEquals(end.getText())
                && !Steps.shown(main.findViewById(R.id.llLoading)), 15_000));
        Host.tap(main, R.id.end_shift_at);
        Activity validate = Host.next(5_000);
        assertTrue(validate instanceof ValidatePINActivity);
        Steps.typePin(validate, Steps.HOTEL_PIN_2);
        Host.returnResult(validate, main);
        Steps.later(200);
        assertTrue(Host.waitFor(() -> Steps.dialog(main, PickDateAndTimeDialogFragment.class) != null, 5_000));
        return main;
    }

    /** Dials the date and the time on the dialog's pickers and confirms each. */
    private static void pick(FragmentActivity main, Calendar at) {
        View dialog = Steps.dialog(main, PickDateAndTimeDialogFragment.class);
        dialog.findViewById(R.id.btDate).performClick();
        Host.idle();
        View date = Steps.dialog(main, DatePickerDialog.class);
        ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
        date.findViewById(R.id.btOk).performClick();
        Host.idle();
        dialog.findViewById(R.id.btTime).performClick();
        Host.idle();
        View time = Steps.dialog(main, k2m.koli.dialog.TimePickerDialog.class);
        // a finger on the clock face, not a keyboard in the clock's hour field
        time.findViewById(R.id.btOk).requestFocus();
        TimePicker clock = time.findViewById(R.id.timePicker);
        clock.setHour(at.get(Calendar.HOUR_OF_DAY));
        clock.setMinute(at.get(Calendar.MINUTE));
        time.findViewById(R.id.btOk).performClick();
        Host.idle();
    }
}
