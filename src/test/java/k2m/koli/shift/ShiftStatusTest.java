package k2m.koli.shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import com.printer.bluetooth.android.util.Utils;

import k2m.koli.CompanyData;
import k2m.koli.EndingShiftReportActivity;
import k2m.koli.R;
import k2m.koli.model.ModelShiftInfo;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.support.Host;
import k2m.koli.task.CloseShift;
import k2m.koli.task.GetLastShiftWithCurrentReport;
import k2m.koli.task.GetShiftReport;
import server.valet.StubServer;

/** Shift status, change shift, end shift (Stand-in Hotel). */
@RunWith(RobolectricTestRunner.class)
public class ShiftStatusTest {

    /**
     * More → Shift status shows the open shift; End shift with notes and deposit (clocking
     * everyone out, as it does unless switched off) closes it at the server with no new shift after it.
     */
    @Test
    public void endShiftClosesTheOpenShift() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.more(main, R.id.shiftStatusButton);
        TextView end = main.findViewById(R.id.shift_end);
        assertTrue(Host.waitFor(() -> main.getString(R.string.current).contentEquals(end.getText())
                && !Steps.shown(main.findViewById(R.id.llLoading)), 15_000));
        assertTrue(Steps.shown(main.findViewById(R.id.end_shift)));

        Host.tap(main, R.id.end_shift);
        Activity ending = Steps.nextForResult(5_000);
        assertTrue(ending instanceof EndingShiftReportActivity);
        ((EditText) ending.findViewById(R.id.etNotes)).setText("Gate 2 light out");
        ((EditText) ending.findViewById(R.id.etDepositSlipNumber)).setText("D-77");
        Host.tap(ending, R.id.btEndShiftNow);
        assertTrue(Host.waitFor(ending::isFinishing, 15_000));
        Host.returnResult(ending, main);

        ArrayList<ModelShiftInfo> shifts = lastShifts();
        System.out.println("SHIFTS " + shifts.size());
        ModelShiftInfo closed = shifts.get(0);
        assertTrue(closed.getEndTime() > 0);
        assertEquals("Gate 2 light out", closed.getNotes());
    }

    /**
     * Change shift + shift report: Change lists the shifts (the open one with no one who
     * ended it); picking the closed one shows its end and, with a printer, Print sends its report
     * to the printer, and Print again again.
     */
    @Test
    public void changeShiftShowsAClosedShiftAndPrintsItsReport() throws Exception {
        ByteArrayOutputStream printer = Steps.bondPrinter("T9 Front Desk");
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        closedShift(main);

        // a T9 printer gets the report as raster images (GS v 0)
        Utils.getPrintedBitmaps().clear();
        Host.tap(main, R.id.print_shift);
        // done: the app closes the printer connection after printing, or offers a retry
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShiftDialogPrintFailed") != null
                || Steps.text(printer).length() > 0 && !CompanyData.getPrinter().bluetoothPrinter.isConnected(), 20_000));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ShiftDialogPrintFailed"));
        assertTrue(Steps.text(printer).contains("\u001dv0"));
        assertTrue(Utils.getPrintedBitmaps().size() >= 5);

        // Print again once the connection is closed: the app connects anew, and no failure shows
        assertTrue(Host.waitFor(() -> CompanyData.getPrinter().status == 103, 5_000));
        int first = Steps.text(printer).length();
        Host.tap(main, R.id.print_shift);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ShiftDialogPrintFailed"));
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShiftDialogPrintFailed") != null
                || Steps.text(printer).length() > first && !CompanyData.getPrinter().bluetoothPrinter.isConnected(), 20_000));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ShiftDialogPrintFailed"));
        assertTrue(Steps.text(printer).indexOf("\u001dv0", first) >= 0);
    }

    /**
     * On an HHW printer, which takes the report's images two rows at a time: the closed
     * shift's report prints whole, past its statistics, and no failure shows.
     */
    @Test
    public void closedShiftReportPrintsWholeOnAnHhwPrinter() throws Exception {
        ByteArrayOutputStream printer = Steps.bondPrinter("HHW Valet Stand");
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        closedShift(main);
        Host.tap(main, R.id.print_shift);
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShiftDialogPrintFailed") != null
                || Steps.text(printer).length() > 0 && !CompanyData.getPrinter().bluetoothPrinter.isConnected(), 180_000));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("ShiftDialogPrintFailed"));
        // the report's last part, after the images, went out too
        assertTrue(Steps.text(printer).contains(main.getString(R.string.other_information)));
    }

    /** More → Shift status → Change → the last closed shift, once its details show (closed first). */
    private static void closedShift(FragmentActivity main) {
        closeShift("Shift handed to night team");
        Steps.more(main, R.id.shiftStatusButton);
        assertTrue(Host.waitFor(() -> Steps.shown(main.findViewById(R.id.change))
                && Steps.shown(main.findViewById(R.id.llShiftDetail)), 15_000));
        Host.tap(main, R.id.change);
        String open = ((Button) main.findViewById(R.id.shift0)).getText().toString();
        assertFalse(open, open.contains("anyType"));
        Button closed = main.findViewById(R.id.shift1);
        assertTrue(closed.getText().toString(), closed.getText().toString().contains(" - "));
        closed.performClick();
        Host.idle();
        TextView end = main.findViewById(R.id.shift_end);
        assertTrue(Host.waitFor(() -> !main.getString(R.string.current).contentEquals(end.getText())
                && Steps.shown(main.findViewById(R.id.llShiftDetail)), 15_000));
        assertTrue(Steps.shown(main.findViewById(R.id.print_shift)));
        assertFalse(Steps.shown(main.findViewById(R.id.end_shift)));
    }

    /** With the backend unreachable the shift status says it could not get the shifts. */
    @Test
    public void shiftStatusShowsTheErrorWhenTheServerIsOut() {
        FragmentActivity main = Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        Steps.board(main, "3001");
        StubServer.startOutage(null, null);
        try {
            Steps.more(main, R.id.shiftStatusButton);
            assertTrue(Host.waitFor(() -> Steps.shown(main.findViewById(R.id.error)), 15_000));
            assertFalse(Steps.shown(main.findViewById(R.id.llLoading)));
            assertEquals("", ((TextView) main.findViewById(R.id.shift_start)).getText().toString());
        } finally {
            StubServer.endOutage();
        }
    }

    /**
     * The report of a shift counts the cars that were parked when it began (the hotel's, parked
     * before), and no payment made before it (3004's cash).
     */
    @Test
    public void shiftReportCountsTheCarsParkedAtItsStart() {
        Steps.login(Steps.HOTEL, Steps.HOTEL_PIN);
        closeShift("Handover");
        ModelShiftReport[] got = {null};
        new GetShiftReport(new GetShiftReport.ShiftReportCallback() {
            public void onShiftReportPreExecute() {
            }

            public void onShiftReportSuccess(ModelShiftReport report) {
                got[0] = report;
            }

            public void onShiftReportServerError(int errorCode) {
            }

            public void onShiftReportToPrintSuccess(ModelShiftReport report) {
            }

            public void onShiftReportToPrintError(int result, long shiftId) {
            }
        }, lastShifts().get(0).getId()).execute();
        assertTrue(Host.waitFor(() -> got[0] != null, 15_000));
        assertTrue(got[0].getCounters().getStartingCars().getFieldValue() > 0);
        assertEquals(0, got[0].getShiftPayments().totalCash);
    }

    /** Closes the open shift as the app's own task does (a new one opens). */
    static void closeShift(String notes) {
        int[] code = {0};
        new CloseShift(null, new CloseShift.CloseShiftCallback() {
            public void onCloseShiftPreExecute() {
            }

            public void onCloseShiftCancelled() {
            }

            public void onCloseShiftFailure(Exception e, int errorCode) {
                code[0] = errorCode;
            }

            public void onCloseShiftSuccess(long shiftId) {
                code[0] = 2000;
            }
        }, 0, true, notes, "", null, null).execute();
        assertTrue(Host.waitFor(() -> code[0] != 0, 10_000));
        assertEquals(2000, code[0]);
    }

    /** The location's shifts as the app's own task reads them, newest first. */
    static ArrayList<ModelShiftInfo> lastShifts() {
        ArrayList<ArrayList<ModelShiftInfo>> got = new ArrayList<>();
        new GetLastShiftWithCurrentReport(new GetLastShiftWithCurrentReport.LastShiftCallback() {
            @Override
            public void onLastShiftSuccess(ArrayList<ModelShiftInfo> lastShifts, long id) {
                got.add(lastShifts);
            }

            @Override
            public void onLastShiftServerError(int errorCode) {
                got.add(null);
            }

            @Override
            public void onLastShiftPreExecute() {
            }
        }).execute();
        assertTrue(Host.waitFor(() -> !got.isEmpty(), 10_000));
        assertNotNull(got.get(0));
        return got.get(0);
    }
}
