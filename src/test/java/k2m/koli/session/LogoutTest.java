package k2m.koli.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CompanyData;
import k2m.koli.EnterGuidActivity;
import k2m.koli.R;
import k2m.koli.StatisticFragment;
import k2m.koli.dialog.CashierLogoutDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.support.Host;
import k2m.koli.task.Logout;
import server.valet.StubServer;

/**
 * Other ways out (the plain logout is StartFlowTest's): the logout the server forces when
 * the device's employee was clocked out elsewhere, held while an arrival is open (LogoutEvent on
 * its close), and the cashier's logout with the summary since clock-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    /**
     * The device's employee clocked out elsewhere (another device, which runs the same logout
     * call): the server's car list says so, and the device logs out to the GUID screen.
     */
    @Test
    public void employeeClockedOutElsewhereIsLoggedOutByServer() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        new Logout(Lot.VALET_PIN, null).execute();

        Activity next = Host.next(20_000);
        assertTrue(String.valueOf(next), next instanceof EnterGuidActivity);
        assertTrue(main.isFinishing());
    }

    /**
     * The cashier's logout shows the server's summary since clock-in (Yes logs out); when the
     * summary cannot be had, the plain logout question is asked instead. The cashier's count in
     * the header survives the header's recreation, and a header destroyed while its counts fail
     * stops fetching them.
     */
    @Test
    public void cashierLogoutShowsSummaryOrPlainQuestion() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.CASHIER_PIN);
        assertTrue(CompanyData.getCashierAvailable());
        // the cashier's one count, the requested cars, is kept when the header is recreated
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment header = fm.findFragmentById(R.id.statistic_fragment);
        assertTrue(Lot.waitFor(() -> !text(header.getView(), R.id.carsrequestedTextView).isEmpty(), 10_000));
        StatisticFragment restored = new StatisticFragment();
        restored.setInitialSavedState(fm.saveFragmentInstanceState(header));
        fm.beginTransaction().add(android.R.id.content, restored).commitNow();
        assertEquals(text(header.getView(), R.id.carsrequestedTextView), text(restored.getView(), R.id.carsrequestedTextView));
        fm.beginTransaction().remove(restored).commitNow();

        StubServer.startOutage("Maintenance", "Back soon");
        // a header whose counts fail during the outage, destroyed then, stops retrying them
        StatisticFragment gone = new StatisticFragment();
        TextView goneCount;
        try {
            fm.beginTransaction().add(android.R.id.content, gone).commitNow();
            goneCount = gone.getView().findViewById(R.id.carsrequestedTextView);
            Host.tap(main, R.id.clockOutButton);
            assertTrue(Lot.waitFor(() -> Lot.dialog(main, "logoutDialog") != null, 15_000));
            Host.tapInDialog(main, "logoutDialog", main.getString(R.string.no));
            fm.beginTransaction().remove(gone).commitNow();
            // cleared of what it showed while attached (the cached counts of an offline login)
            goneCount.setText("");
        } finally {
            StubServer.endOutage();
        }
        assertFalse(Lot.waitFor(() -> goneCount.getText().length() > 0, 5_000));

        Host.tap(main, R.id.clockOutButton);
        CashierLogoutDialogFragment[] summary = new CashierLogoutDialogFragment[1];
        assertTrue(Lot.waitFor(() -> (summary[0] = cashierDialog(main)) != null, 10_000));
        View view = summary[0].getDialog().getWindow().getDecorView();
        String center = text(view, R.id.tvMessageCenter);
        assertTrue(center, center.contains("Cass Cashier") && center.contains("Shared Lot - Main Entrance"));
        String left = text(view, R.id.tvMessageLeft);
        assertTrue(left, left.contains(main.getString(R.string.cashier_ticket_transactions_collected) + " 0"));

        view.findViewById(R.id.btYes).performClick();
        Activity next = Host.next(10_000);
        assertTrue(String.valueOf(next), next instanceof EnterGuidActivity);
    }

    /**
     * A logout the server forces while the arrival form is open waits for the form: closing
     * it posts the held logout (LogoutEvent), and the device returns to the GUID screen.
     */
    @Test
    public void forcedLogoutWaitsForOpenArrival() {
        FragmentActivity main = Lot.login(Lot.QUEUE, Lot.VALET_PIN);
        // a car list that asks for the employee list lifts any hold (CarListHeader): the first
        // lists after a login do, so the form is opened after them
        assertTrue(Host.waitFor(() -> CompanyData.getTimestamp() != null, 15_000));
        String first = CompanyData.getTimestamp();
        assertTrue(Host.waitFor(() -> !first.equals(CompanyData.getTimestamp()), 15_000));
        Host.tap(main, R.id.buttonAddCar);
        DialogFragment arrival = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(NewArrivalDialogFragment.TAG);
        assertTrue(arrival != null && arrival.getDialog() != null);

        new Logout(Lot.VALET_PIN, null).execute();
        assertTrue(Host.waitFor(CompanyData::isLogout, 20_000));
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        assertFalse(main.isFinishing());

        arrival.getDialog().getWindow().getDecorView().findViewById(R.id.btClose).performClick();
        Host.idle();
        Activity next = Host.next(10_000);
        assertTrue(String.valueOf(next), next instanceof EnterGuidActivity);
    }

    private static CashierLogoutDialogFragment cashierDialog(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CashierLogoutDialogFragment && ((DialogFragment) f).getDialog() != null) {
                return (CashierLogoutDialogFragment) f;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }
}
