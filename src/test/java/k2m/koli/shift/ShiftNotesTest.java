package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.R;
import k2m.koli.ShiftNotesActivity;
import k2m.koli.support.Host;
import k2m.koli.utils.DatabaseHelper;
import server.valet.StubServer;

/** Shift notes (Stand-in Hotel). */
@RunWith(RobolectricTestRunner.class)
public class ShiftNotesTest {

    /**
     * More → Shift notes loads the open shift's notes; what is added is saved, and the next
     * opening shows the notes once, with the addition.
     */
    @Test
    public void notesAreLoadedEditedAndSaved() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        String before = write(main, "Valet podium moved to door B");
        String after = write(main, "Key box 3 jammed");
        assertEquals(before + "Valet podium moved to door B\n", after);
        assertEquals(after + "Key box 3 jammed", ShiftStatusTest.lastShifts().get(0).getNotes());
    }

    /**
     * Offline: a note saved while the backend is unreachable is kept on the device as a
     * SHIFT_NOTE request and sent once the backend answers again.
     */
    @Test
    public void noteSavedOfflineIsSentLater() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Activity notes = open(main);
        String text = ((EditText) notes.findViewById(R.id.etNotes)).getText() + "Lost ticket 3009 at bell desk";
        StubServer.startOutage(null, null);
        try {
            ((EditText) notes.findViewById(R.id.etNotes)).setText(text);
            Host.tap(notes, R.id.btAccept);
            assertTrue(Host.waitFor(notes::isFinishing, 15_000));
            assertTrue(DatabaseHelper.getInstance(main).getOfflineRequestForShiftNotes() != null);
        } finally {
            StubServer.endOutage();
        }
        assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance(main).getOfflineRequestForShiftNotes() == null, 20_000));
        assertEquals(text, ShiftStatusTest.lastShifts().get(0).getNotes());
    }

    /** Opens Shift notes from the More menu and waits for the notes to load. */
    private static Activity open(FragmentActivity main) {
        Steps.more(main, R.id.shiftNotesButton);
        Activity notes = Host.next(5_000);
        assertTrue(notes instanceof ShiftNotesActivity);
        assertTrue(Host.waitFor(() -> Steps.shown(notes.findViewById(R.id.llContent)), 10_000));
        return notes;
    }

    /** Adds a line to the notes as shown and saves them; returns the notes shown before. */
    private static String write(FragmentActivity main, String line) {
        Activity notes = open(main);
        EditText field = notes.findViewById(R.id.etNotes);
        String shown = field.getText().toString();
        field.append(line);
        Host.tap(notes, R.id.btAccept);
        assertTrue(Host.waitFor(notes::isFinishing, 10_000));
        return shown;
    }
}
