package k2m.koli.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import k2m.koli.CompanyData;
import k2m.koli.HotelChatActivity;
import k2m.koli.LockerBoxActivity;
import k2m.koli.LockerBoxChooseActivity;
import k2m.koli.LockerBoxResendActivity;
import k2m.koli.R;
import k2m.koli.TicketsFragment;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelHotelChatMessage;
import k2m.koli.support.Host;
import k2m.koli.support.Session;
import k2m.koli.task.GetHotelChatHistory;
import k2m.koli.task.GetServerMessages;
import k2m.koli.utils.NewAPINetModule;

import pl.selvario.domain.methods.GetLockerBoxStateRequest;
import server.valet.StubServer;
import pl.selvario.model.ModelLockerBox;

/** Locker boxes, chat with the hotel's front desk, actions the server sends to the device. */
@RunWith(RobolectricTestRunner.class)
public class LockerHotelTest {

    @After
    public void tearDown() {
        Tower.screensGone();
    }

    /** The stand-in's hotel "Tower Hotel": Hana (desk messages, a print status) and Otto (an office message). */
    private static final String HOTEL = "262626263";

    /**
     * The keys of a parked car are put in a locker box chosen from the location's lockers;
     * saved, the server has the car in that box.
     */
    @Test
    public void keysGoIntoAChosenLockerBox() {
        FragmentActivity main = Tower.valet();
        Activity lockers = Tower.utility(main, R.id.btLockerBox);
        assertTrue(lockers instanceof LockerBoxActivity);
        pickBox(lockers, choose(lockers, "2602"), 1);
        assertTrue(((TextView) row(lockers, "2602").findViewById(R.id.locker_box_no)).getText().toString().contains("Box 2"));

        Host.tap(lockers, R.id.bt_save);
        assertTrue(Host.waitFor(lockers::isFinishing, 10_000));
        ModelLockerBox saved = null;
        for (ModelLockerBox box : NewAPINetModule.Companion.getRestApi().getLockerBoxState(new GetLockerBoxStateRequest(CompanyData.getlocGUID(),
                CompanyData.getDeviceId(), CompanyData.getPin(), CompanyData.getAreaId())).blockingFirst().getData().getLockerBoxes()) {
            if (box.getCarId() != null && box.getCarId() == 62002L) saved = box;
        }
        assertNotNull(saved);
        assertEquals(2681L, saved.getLockerId());
        assertEquals(2L, saved.getBoxId());
    }

    /**
     * A box whose number is past the int range is offered after the boxes with shorter
     * numbers, and the location, whose lockers hold it, is still logged in to.
     */
    @Test
    public void boxWithALongNumberComesLast() {
        FragmentActivity main = Tower.valet();
        Activity lockers = Tower.utility(main, R.id.btLockerBox);
        Activity choose = choose(lockers, "2602");
        RecyclerView boxes = choose.findViewById(R.id.locker_box_recycler_view).findViewById(R.id.locker_recycler_view);
        assertNotNull(Host.findText(boxes.getChildAt(boxes.getChildCount() - 1), "Lobby lockers / Box 10000000003"));
    }

    /**
     * A car without a valid phone gets no box (the customer could not be sent the code); the
     * resend screen (the boxes saved, the screen opened again) sends only for the ticket of a car in a box.
     */
    @Test
    public void lockerBoxNeedsThePhoneAndResendATicketInABox() {
        FragmentActivity main = Tower.valet();
        Activity lockers = Tower.utility(main, R.id.btLockerBox);
        Activity noPhone = choose(lockers, "2601");
        TextView empty = noPhone.findViewById(R.id.locker_box_empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(noPhone.getString(R.string.empty_phone), empty.getText().toString());

        pickBox(lockers, choose(lockers, "2602"), 0);
        Host.tap(lockers, R.id.bt_save);
        assertTrue(Host.waitFor(lockers::isFinishing, 10_000));
        Activity again = Tower.utility(main, R.id.btLockerBox);
        row(again, "2602");
        Host.tap(again, R.id.bt_resend);
        Activity resend = Host.start(shadowOf(again).getNextStartedActivity());
        assertTrue(resend instanceof LockerBoxResendActivity);
        EditText ticket = resend.findViewById(R.id.etTicket);
        ticket.setText("2601");
        Host.tap(resend, R.id.btSave);
        assertEquals(View.VISIBLE, resend.findViewById(R.id.tvError).getVisibility());
        ticket.setText("2602");
        Host.tap(resend, R.id.btSave);
        assertTrue(Host.waitFor(() -> resend.findViewById(R.id.done_group).getVisibility() == View.VISIBLE, 10_000));
    }

    /**
     * A resend the server cannot answer (an outage) shows the connection error and gives the
     * resend screen back, so the ticket can be sent again.
     */
    @Test
    public void failedResendGivesTheScreenBack() {
        FragmentActivity main = Tower.valet();
        Activity lockers = Tower.utility(main, R.id.btLockerBox);
        pickBox(lockers, choose(lockers, "2602"), 0);
        Host.tap(lockers, R.id.bt_save);
        assertTrue(Host.waitFor(lockers::isFinishing, 10_000));
        Activity again = Tower.utility(main, R.id.btLockerBox);
        row(again, "2602");
        Host.tap(again, R.id.bt_resend);
        Activity resend = Host.start(shadowOf(again).getNextStartedActivity());
        ((EditText) resend.findViewById(R.id.etTicket)).setText("2602");
        StubServer.startOutage(null, null);
        try {
            Host.tap(resend, R.id.btSave);
            assertTrue(Host.waitFor(() -> resend.findViewById(R.id.content_group).getVisibility() == View.VISIBLE
                    && resend.findViewById(R.id.progress_group).getVisibility() == View.GONE, 10_000));
        } finally {
            StubServer.endOutage();
        }
        assertEquals(ModelError.CONNECTION_ERROR.getText(resend), Host.lastToast());
    }

    /**
     * A front desk message lights the chat button on the board; the chat shows it, and a
     * reply typed there reaches the desk.
     */
    @Test
    public void frontDeskMessageIsAnswered() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(HOTEL, "2636");
        View chatButton = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).requireView()
                .findViewById(R.id.contactHotelButton);
        assertTrue(Host.waitFor(() -> chatButton.getVisibility() == View.VISIBLE, 15_000));
        chatButton.performClick();
        Activity chat = Host.next(5_000);
        assertTrue(chat instanceof HotelChatActivity);
        ListView messages = chat.findViewById(R.id.lvMessages);
        assertTrue(Host.waitFor(() -> messages.getAdapter().getCount() >= 1, 10_000));
        assertEquals("Guest in 402 needs the car at 8.", ((ModelHotelChatMessage) messages.getAdapter().getItem(0)).getMessage());

        Host.tap(chat, R.id.btSend);
        int before = deskHistory().size();
        ((EditText) chat.findViewById(R.id.messageEditText)).setText("On it, car ready at 8.");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.tap(chat, R.id.btSend);
        assertTrue(Host.waitFor(() -> messages.getAdapter().getCount() == 2, 10_000));
        assertEquals("On it, car ready at 8.", ((ModelHotelChatMessage) messages.getAdapter().getItem(1)).getMessage());
        List<ModelHotelChatMessage> history = deskHistory();
        assertEquals(before + 1, history.size());
        assertEquals("On it, car ready at 8.", history.get(history.size() - 1).getMessage());
        assertFalse(CompanyData.isNewHotelMessage());
    }

    /** A message the office sends to the employee's device is shown on the board. */
    @Test
    public void officeMessageIsShownOnTheBoard() {
        // a fresh process has not asked for actions yet (the task keeps the last answer's time)
        GetServerMessages.Companion.setTIMESTAMP(null);
        FragmentActivity main = (FragmentActivity) Session.mainScreen(HOTEL, "2637");
        assertTrue(Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return dialogText(main).contains("Lobby entrance closed tonight.");
        }, 15_000));
        assertTrue(dialogText(main).contains("Office"));
    }

    /**
     * A label printer status the server sends is told to the user once; the same action
     * sent again (same action id) is not told again.
     */
    @Test
    public void printStatusIsToldOnce() {
        GetServerMessages.Companion.setTIMESTAMP(null);
        FragmentActivity main = (FragmentActivity) Session.mainScreen(HOTEL, "2636");
        String printed = main.getString(R.string.TF_PRINTED);
        assertTrue(Host.waitFor(() -> printed.equals(Host.lastToast()), 15_000));
        int told = ShadowToast.shownToastCount();

        GetServerMessages.Companion.setTIMESTAMP(null);
        TicketsFragment board = (TicketsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        GetServerMessages again = new GetServerMessages(board);
        again.execute();
        Host.waitFor(() -> again.getStatus() == android.os.AsyncTask.Status.FINISHED, 10_000);
        Host.idle();
        assertEquals(told, ShadowToast.shownToastCount());
    }

    /** Taps the locker screen's "add box" of the ticket; returns the box chooser it opens. */
    private static Activity choose(Activity lockers, String ticket) {
        row(lockers, ticket).findViewById(R.id.add_locker_box_no).performClick();
        Host.idle();
        Activity choose = Host.start(shadowOf(lockers).getNextStartedActivity());
        assertTrue(choose instanceof LockerBoxChooseActivity);
        return choose;
    }

    /** Taps the box at the index of the chooser's first locker and hands the choice back. */
    private static void pickBox(Activity lockers, Activity choose, int index) {
        RecyclerView boxes = choose.findViewById(R.id.locker_box_recycler_view).findViewById(R.id.locker_recycler_view);
        boxes.getChildAt(index).performClick();
        assertTrue(choose.isFinishing());
        shadowOf(lockers).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        Host.idle();
    }

    /** The locker screen's row of the ticket, once the rows are there. */
    private static View row(Activity lockers, String ticket) {
        RecyclerView rows = lockers.findViewById(R.id.locker_box_state_recycler_view);
        View[] found = new View[1];
        Host.waitFor(() -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                if (Host.findText(rows.getChildAt(i), ticket) != null) {
                    found[0] = rows.getChildAt(i);
                    return true;
                }
            }
            return false;
        }, 10_000);
        if (found[0] == null) {
            throw new IllegalStateException("no row of " + ticket);
        }
        return found[0];
    }

    /** The texts of the dialogs shown on the activity. */
    private static String dialogText(FragmentActivity activity) {
        StringBuilder sb = new StringBuilder();
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof androidx.fragment.app.DialogFragment && ((androidx.fragment.app.DialogFragment) f).getDialog() != null) {
                sb.append(text(((androidx.fragment.app.DialogFragment) f).getDialog().getWindow().getDecorView()));
            }
        }
        return sb.toString();
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    /** The chat's messages as the server has them, read with the app's own GetHotelChatHistory. */
    private static List<ModelHotelChatMessage> deskHistory() {
        List<ModelHotelChatMessage> history = new ArrayList<>();
        boolean[] done = {false};
        new GetHotelChatHistory(new GetHotelChatHistory.GetHotelChatHistoryCallback() {
            @Override
            public void onGetHotelChatHistoryPreExecute() {
            }

            @Override
            public void onGetHotelChatHistorySuccess(List<ModelHotelChatMessage> messages) {
                history.addAll(messages);
                done[0] = true;
            }

            @Override
            public void onGetHotelChatHistoryError(ModelError modelError) {
                done[0] = true;
            }
        }, Host.app()).execute();
        Host.waitFor(() -> done[0], 10_000);
        return history;
    }
}
