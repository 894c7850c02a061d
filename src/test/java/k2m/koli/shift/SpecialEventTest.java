package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.ValidatePINActivity;
import k2m.koli.dialog.EditScheduleDialog;
import k2m.koli.dialog.EventInformationDialog;
import k2m.koli.dialog.EventMessagesDialog;
import k2m.koli.dialog.MoreFragment;
import k2m.koli.dialog.OnDutyFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelScheduledEmployee;
import k2m.koli.support.Host;
import k2m.koli.task.GetSpecialEventInfo;
import server.valet.StubServer;

/**
 * On-duty list and special-event schedule, special-event messages and note (Stand-in
 * Arena, a special event; Ada Arena works there, Eli Event has not come in).
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialEventTest {
    /** Stand-in Stadium: a second special event with the Arena's staff, schedule and cars. */
    private static final String STADIUM = "456789456";

    /** More → On duty lists the employees at work, with role and area, and no one else. */
    @Test
    public void onDutyListsTheEmployeesAtWork() {
        FragmentActivity main = Steps.login(Steps.ARENA, Steps.ARENA_PIN);
        Steps.board(main, "4001");
        Steps.more(main, R.id.onDutyButton);
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("OnDutyFragment") != null
                && Host.findText(main.findViewById(R.id.employees), "Ada Arena") != null
                // the list drawn at once from the device's employees has no area: the server's list is in
                && Host.findText(main.findViewById(R.id.employees), "Arena Gate") != null, 20_000));
        View table = main.findViewById(R.id.employees);
        assertNotNull(Host.findText(table, "Arena Gate"));
        assertNotNull(Host.findText(table, "Valet"));
        assertNull(Host.findText(table, "Eli Event"));
    }

    /**
     * Schedule: More → On duty → Edit with the PIN of a supervisor of the event (Ada Arena),
     * Add employee, and a time for Eli Event saved on the schedule dialog is in the event's
     * schedule the server sends, and On duty shows it.
     */
    @Test
    public void scheduledTimeIsSaved() {
        FragmentActivity main = Steps.login(Steps.ARENA, Steps.ARENA_PIN);
        Steps.board(main, "4001");
        newTimeForEli(main).findViewById(R.id.save).performClick();
        assertTrue(Host.waitFor(() -> Steps.dialog(main, EditScheduleDialog.class) == null, 10_000));
        // On duty opened again shows the saved time
        editOnDuty(main);
        View table = main.findViewById(R.id.employees);
        assertTrue(Host.waitFor(() -> Host.findText(table, "6:00 PM") != null && Host.findText(table, "11:30 PM") != null, 5_000));

        refreshEventInfo();
        ModelScheduledEmployee scheduled = null;
        for (ModelScheduledEmployee e : CompanyData.getSpecialEventInfo().getScheduledEmployees()) {
            scheduled = e.getEmployeeId() == 702 ? e : scheduled;
        }
        assertNotNull(scheduled);
        assertTrue(scheduled.getDateStartEnds().get(0).getStart(), scheduled.getDateStartEnds().get(0).getStart().startsWith("2030-02-01T18:00"));
        assertTrue(scheduled.getDateStartEnds().get(0).getEnd().startsWith("2030-02-01T23:30"));

        // Ada Arena's time, 17:00 to midnight, saved again on its dialog still ends on the next day
        ((View) Host.findText(table, "5:00 PM").getParent()).performClick();
        Host.idle();
        Steps.dialog(main, EditScheduleDialog.class).findViewById(R.id.save).performClick();
        assertTrue(Host.waitFor(() -> Steps.dialog(main, EditScheduleDialog.class) == null, 10_000));
        refreshEventInfo();
        for (ModelScheduledEmployee e : CompanyData.getSpecialEventInfo().getScheduledEmployees()) {
            scheduled = e.getEmployeeId() == 701 ? e : scheduled;
        }
        assertTrue(scheduled.getDateStartEnds().get(0).getStart().startsWith("2030-02-01T17:00"));
        assertTrue(scheduled.getDateStartEnds().get(0).getEnd(), scheduled.getDateStartEnds().get(0).getEnd().startsWith("2030-02-02T00:00"));
    }

    /**
     * Schedule at Stand-in Stadium (the Arena's staff and schedule): a time for Eli Event the server
     * can't take shows an error and the dialog stays with it; saved again while the app goes to the
     * background, the dialog closes; back at the front, Ada Arena's time opens with its own hours.
     */
    @Test
    public void scheduleSavedWhileInTheBackground() {
        FragmentActivity main = Steps.login(STADIUM, Steps.ARENA_PIN);
        Steps.board(main, "4001");
        View dialog = newTimeForEli(main);
        // the server is down: the save fails once its answer is in
        StubServer.startOutage(null, null);
        try {
            dialog.findViewById(R.id.save).performClick();
            Host.backgroundDone();
            Host.idle();
        } finally {
            StubServer.endOutage();
        }
        assertEquals(main.getString(R.string.error), Host.lastToast());
        assertNotNull(Steps.dialog(main, EditScheduleDialog.class));

        // Save again, and the app goes to the background before the server answers
        dialog.findViewById(R.id.save).performClick();
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        system.callActivityOnSaveInstanceState(main, new Bundle());
        assertTrue(Host.waitFor(() -> Steps.dialog(main, EditScheduleDialog.class) == null, 10_000));
        system.callActivityOnRestart(main);
        system.callActivityOnStart(main);
        Host.resume(main);
        View table = main.findViewById(R.id.employees);
        assertTrue(Host.waitFor(() -> Host.findText(table, "6:00 PM") != null, 5_000));

        ((View) Host.findText(table, "5:00 PM").getParent()).performClick();
        Host.idle();
        View ada = Steps.dialog(main, EditScheduleDialog.class);
        assertEquals(17, (int) ((TimePicker) ada.findViewById(R.id.timeStart)).getHour());
        assertEquals(0, (int) ((TimePicker) ada.findViewById(R.id.timeEnd)).getHour());
        assertEquals(0, (int) ((TimePicker) ada.findViewById(R.id.timeEnd)).getMinute());
    }

    /**
     * On a large screen (the two-pane main layout), More → Messages and More → Event info:
     * the event's messages and its note, edited on their dialogs, are what the server then sends.
     */
    @Test
    @Config(qualifiers = "w1024dp-h768dp-large-land")
    public void messagesAndNoteAreSaved() {
        FragmentActivity main = Steps.login(Steps.ARENA, Steps.ARENA_PIN);
        Steps.board(main, "4001");
        moreOnLargeScreen(main, R.id.eventMessagesButton);
        assertTrue(Host.waitFor(() -> Steps.dialog(main, EventMessagesDialog.class) != null, 5_000));
        // the messages the dialog fetches on opening are in before typing
        Host.backgroundDone();
        Host.idle();
        View messages = Steps.dialog(main, EventMessagesDialog.class);
        ((EditText) messages.findViewById(R.id.welcomeMessageEditText)).setText("Welcome to the Arena");
        ((EditText) messages.findViewById(R.id.carRequestEq0EditText)).setText("Your car is on its way");
        messages.findViewById(R.id.doneButton).performClick();
        assertTrue(Host.waitFor(() -> Steps.dialog(main, EventMessagesDialog.class) == null, 10_000));

        moreOnLargeScreen(main, R.id.eventInfoButton);
        assertTrue(Host.waitFor(() -> Steps.dialog(main, EventInformationDialog.class) != null
                && ((android.widget.TextView) Steps.dialog(main, EventInformationDialog.class).findViewById(R.id.eventDetails))
                        .getText().toString().contains("Rita Ring"), 5_000));
        View info = Steps.dialog(main, EventInformationDialog.class);
        ((EditText) info.findViewById(R.id.notesEditText)).setText("Gates open 17:30");
        info.findViewById(R.id.doneButton).performClick();
        assertTrue(Host.waitFor(() -> Steps.dialog(main, EventInformationDialog.class) == null, 10_000));

        refreshEventInfo();
        assertEquals("Welcome to the Arena", CompanyData.getSpecialEventInfo().getWelcomeMsg());
        assertEquals("Your car is on its way", CompanyData.getSpecialEventInfo().getCarResponseFreeMsg());
        assertEquals("Gates open 17:30", CompanyData.getSpecialEventInfo().getNote());

        // Messages again: Done, and the dialog closed at once, before the server has answered
        moreOnLargeScreen(main, R.id.eventMessagesButton);
        assertTrue(Host.waitFor(() -> Steps.dialog(main, EventMessagesDialog.class) != null, 5_000));
        Host.backgroundDone();
        Host.idle();
        View again = Steps.dialog(main, EventMessagesDialog.class);
        ((EditText) again.findViewById(R.id.welcomeMessageEditText)).setText("Welcome back");
        again.findViewById(R.id.doneButton).performClick();
        again.findViewById(R.id.ivHeaderBack).performClick();
        assertTrue(Host.waitFor(() -> "Welcome back".equals(CompanyData.getSpecialEventInfo().getWelcomeMsg()), 10_000));
        refreshEventInfo();
        assertEquals("Welcome back", CompanyData.getSpecialEventInfo().getWelcomeMsg());
    }

    /** The main screen's More, shown as a dialog beside the panes, and one of its buttons. */
    private static void moreOnLargeScreen(FragmentActivity main, int button) {
        Host.tap(main, R.id.moreButton);
        Steps.later(200);
        assertTrue(Host.waitFor(() -> Steps.dialog(main, MoreFragment.class) != null, 5_000));
        Steps.dialog(main, MoreFragment.class).findViewById(button).performClick();
        Steps.later(200);
    }

    /** More → On duty, once its list is in, then Edit with the PIN of a supervisor of the event. */
    private static void editOnDuty(FragmentActivity main) {
        Steps.more(main, R.id.onDutyButton);
        // the list the dialog fetches on opening is in
        assertTrue(Host.waitFor(() -> Host.findText(main.findViewById(R.id.employees), "Ada Arena") != null, 20_000));
        Host.backgroundDone();
        Host.idle();
        Host.tap(main, R.id.edit);
        Activity pinCheck = Host.next(5_000);
        assertTrue(pinCheck instanceof ValidatePINActivity);
        Host.pause(main);
        Steps.typePin(pinCheck, Steps.ARENA_PIN);
        Host.returnResult(pinCheck, main);
        Host.resume(main);
    }

    /** Sets a time picker as a finger on its clock would. */
    /** On duty's new time dialog, filled in for Eli Event on 1 Feb 2030 from 18:00 to 23:30. */
    private static View newTimeForEli(FragmentActivity main) {
        editOnDuty(main);
        View add = Host.findText(main.findViewById(R.id.employees), main.getString(R.string.add_new_employee));
        assertNotNull(add);
        add.performClick();
        Host.idle();
        View dialog = Steps.dialog(main, EditScheduleDialog.class);
        Spinner employee = dialog.findViewById(R.id.employee);
        int eli = -1;
        for (int i = 1; i < employee.getAdapter().getCount(); i++) {
            eli = ((ModelEmployee) employee.getAdapter().getItem(i)).id == 702 ? i : eli;
        }
        employee.setSelection(eli);
        ((DatePicker) dialog.findViewById(R.id.dateStart)).updateDate(2030, 1, 1);
        dial(dialog.findViewById(R.id.timeStart), 18, 0);
        dial(dialog.findViewById(R.id.timeEnd), 23, 30);
        return dialog;
    }

    private static void dial(TimePicker picker, int hour, int minute) {
        picker.getRootView().findViewById(R.id.save).requestFocus();
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    /** The event's information as the server sends it now (the app's own task). */
    private static void refreshEventInfo() {
        List<Integer> done = new ArrayList<>();
        new GetSpecialEventInfo(new GetSpecialEventInfo.GetSpecialEventInfoCallback() {
            public void onGetSpecialEventInfoPreExecute() {
            }

            public void onGetSpecialEventInfoSuccess() {
                done.add(0);
            }

            public void onGetSpecialEventInfoServerError(int error) {
                done.add(error);
            }
        }).execute();
        assertTrue(Host.waitFor(() -> !done.isEmpty(), 10_000));
        assertEquals(0, (int) done.get(0));
    }
}
