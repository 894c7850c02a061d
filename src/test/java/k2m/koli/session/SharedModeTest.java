package k2m.koli.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CompanyData;
import k2m.koli.EnterGuidActivity;
import k2m.koli.R;
import k2m.koli.dialog.ChooseRoleFragment;
import k2m.koli.model.ModelEmployee;
import k2m.koli.support.Host;

/** A device in shared mode, where employees clock in and out from its More menu. */
@RunWith(RobolectricTestRunner.class)
public class SharedModeTest {

    /**
     * An employee with two roles clocks in (role chosen) on the shared device; when the
     * device's own employee clocks out the device carries on as the one left, and when that one
     * clocks out too the device logs out.
     */
    @Test
    public void employeesClockInAndOutOnSharedDevice() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        assertTrue(CompanyData.getIsSharedMode());

        Lot.more(main, R.id.clockButton);
        Host.typeOnNumpad(main, Lot.TWO_ROLES_PIN);
        Host.tap(main, R.id.sendButton);
        Activity roles = Host.next(5_000);
        assertTrue(roles instanceof ChooseRoleFragment);
        Host.pause(main);
        Host.findText(roles.getWindow().getDecorView(), "Valet").performClick();
        assertTrue(roles.isFinishing());
        shadowOf(main).receiveResult(roles.getIntent(), shadowOf(roles).getResultCode(), shadowOf(roles).getResultIntent());
        Host.resume(main);

        // the server's employee list (refreshed when the car list flags it) has him in the area
        assertTrue(Host.waitFor(() -> area(Lot.MAX_ID) == CompanyData.getAreaId(), 20_000));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("clockFramgent"));

        clockOut(main, Lot.VALET_PIN);
        assertEquals(Lot.TWO_ROLES_PIN, CompanyData.getPin());
        assertEquals(String.valueOf(Lot.MAX_ID), CompanyData.getEmployeeId());

        clockOut(main, Lot.TWO_ROLES_PIN);
        Activity next = Host.next(10_000);
        assertTrue(String.valueOf(next), next instanceof EnterGuidActivity);
    }

    private static void clockOut(FragmentActivity main, String pin) {
        Lot.more(main, R.id.clockButton);
        Host.typeOnNumpad(main, pin);
        Host.tap(main, R.id.clockOut);
        assertTrue(Host.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("clockFramgent") == null, 10_000));
        assertEquals("0", ModelEmployee.findEmpByPin(pin).isLoggedIn);
    }

    /**
     * The buttons wait for a whole PIN; a PIN nobody has is refused for clock-in on the device
     * and for clock-out by the server, each with the incorrect-PIN notice.
     */
    @Test
    public void unknownPinIsRefusedForClockInAndOut() {
        FragmentActivity main = Lot.login(Lot.SHARED, Lot.VALET_PIN);
        Lot.more(main, R.id.clockButton);
        Host.typeOnNumpad(main, "999");
        assertFalse(main.findViewById(R.id.sendButton).isEnabled());
        assertFalse(main.findViewById(R.id.clockOut).isEnabled());
        Host.typeOnNumpad(main, "9");
        assertTrue(main.findViewById(R.id.sendButton).isEnabled());

        Host.tap(main, R.id.sendButton);
        DialogFragment refused = Lot.dialog(main, "dialog");
        assertNotNull(refused);
        assertNull(shadowOf(Host.app()).getNextStartedActivity());

        Host.typeOnNumpad(main, "9999");
        Host.tap(main, R.id.clockOut);
        assertTrue(Host.waitFor(() -> Lot.dialog(main, "dialog") != null && Lot.dialog(main, "dialog") != refused, 10_000));
        assertNotNull(Host.findText(Lot.dialog(main, "dialog").getDialog().getWindow().getDecorView(),
                main.getString(R.string.incorrectpin)));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("clockFramgent"));
    }

    private static long area(long employeeId) {
        ModelEmployee e = CompanyData.getEmployeeById(employeeId);
        return e == null ? -1 : e.loggedAreaId;
    }
}
