package k2m.koli.cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.AssignEmployeeFragment;
import k2m.koli.model.ModelError;
import k2m.koli.support.Host;

/** Requesting a car from its panel, assigning the runner, marking the customer here. */
@RunWith(RobolectricTestRunner.class)
public class CarRequestTest {

    /**
     * The request reaches the server and the board shows the car requested; "Assign employee" on
     * its panel makes me the runner on the server; "Mark as important" tells the server the
     * customer is here, and the panel no longer offers it.
     */
    @Test
    public void requestAssignRunnerAndCustomerHere() {
        Activity main = Cars.mainScreen();
        String id = Cars.park(main, "2301");

        Cars.tapPanelButton(main, "2301", R.string.ticket_info_request_car);
        assertTrue(Cars.serverHas("2301", "status", "16"));
        assertTrue(Host.waitFor(() -> "16".equals(Cars.onBoard(id).getvALDictCarStatusId()), Cars.STEP));

        Cars.tapPanelButton(main, "2301", R.string.header_assign_employee);
        Activity assign = Host.next(5000);
        assertTrue(assign instanceof AssignEmployeeFragment);
        Host.tap(assign, R.id.sendButton);
        Cars.finishInto(assign, main);
        assertTrue(Cars.serverHas("2301", "assignedEmployeeId", "501"));
        assertTrue(Host.waitFor(() -> "501".equals(Cars.onBoard(id).assignedVALEmployeeId), Cars.STEP));

        Cars.tapPanelButton(main, "2301", R.string.assign_driver_mark_as_exclamation);
        assertTrue(Cars.serverHas("2301", "important", "1"));
        assertTrue(Host.waitFor(() -> !Cars.panelButtons(main).contains(main.getString(R.string.assign_driver_mark_as_exclamation)), Cars.STEP));
    }

    /** A request for a car the server does not know (2007) is reported, and the car stays parked on the board. */
    @Test
    public void requestForUnknownCarIsReported() {
        Activity main = Cars.mainScreen();
        // a car the board still holds but the server no longer knows (as its car-list feed gives it)
        CarData ghost = new CarData("id=99023;ticket=2399;status=2;areaId=11;pricingId=21;guid=1;assignedEmployeeId=-1;dateIn=2024-01-01T10:00:00");
        CompanyData.getInstance().cars.add(ghost);
        ((MainScreenActivity) main).ticketsFragment.updateTickets();
        assertTrue(Cars.boardShows(main, "2399", true));

        Cars.tapPanelButton(main, "2399", R.string.ticket_info_request_car);
        // the error shows once the server's answer is in, which may take longer than a dialog's wait
        assertTrue(Host.waitFor(() -> ((MainScreenActivity) main).getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") != null, Cars.STEP));
        DialogFragment error = Cars.dialog(main, "CustomDialogFragment");
        assertNotNull(error);
        String text = ModelError.getTextByCode(main, ModelError.TICKET_NOT_FOUND.getCode());
        assertNotNull(Host.findText(error.getDialog().getWindow().getDecorView(), text));
        assertEquals("2", ghost.getvALDictCarStatusId());
    }
}
