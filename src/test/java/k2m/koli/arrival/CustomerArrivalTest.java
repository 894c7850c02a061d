package k2m.koli.arrival;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.CustomerArrivalScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/** The customer's own arrival screen (phone, photo, signature) before the valet's arrival form. */
@RunWith(RobolectricTestRunner.class)
public class CustomerArrivalTest {

    /** The stand-in's "Arrival Kiosk" location: customer screen with photo and signature on. */
    static final String KIOSK = "222222223";

    /** Arrival opens the customer screen; phone, photo and signature given, OK opens the arrival form with them; Save checks the car in. */
    @Test
    public void customerScreenLeadsToCheckIn() throws IOException {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(KIOSK, Session.VALET_PIN);
        // as the user sees the board first: its first car list after the login replaces the cars
        Host.waitFor(() -> !CompanyData.isAfterLogin(), 15_000);
        Host.tap(main, R.id.buttonAddCar);
        Activity next = Host.next(5_000);
        assertTrue(next instanceof CustomerArrivalScreenActivity);
        FragmentActivity screen = (FragmentActivity) next;

        ((EditText) screen.findViewById(R.id.phoneNoEditText)).setText("2025550143");
        Host.idle();
        Host.tap(screen, R.id.ivTakePhoto);
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertNotNull(camera);
        File photo = new File(screen.getFilesDir(), "customer.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("RESULT_INTENT_FILEPATH", photo.getPath()));
        sign(screen.findViewById(R.id.signature_pad));
        Host.tap(screen, R.id.btOk);

        assertTrue(Host.waitFor(() -> Arrival.form(screen) != null, 5_000));
        View form = Arrival.form(screen);
        NewArrivalDialogFragment arrival = (NewArrivalDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(NewArrivalDialogFragment.TAG);
        Arrival.type(form, R.id.ticketEditText, "2301");
        Arrival.tap(form, R.id.savePaperButton);
        assertTrue(Host.waitFor(() -> {
            CarData car = CompanyData.getCarByTicket("2301");
            return car != null && car.getIdAsInt() > 0;
        }, 15_000));
        CarData car = CompanyData.getCarByTicket("2301");
        assertTrue(car.getCellPhoneNo(), car.getCellPhoneNo().endsWith("2025550143"));
        // the photo queue may have uploaded the photo already: the stand-in took it, and the app
        // then drops it from the queue and the car's path to it
        String path = car.getCustomerPhotoPath();
        assertTrue(path, photo.getPath().equals(path) || path == null
                && k2m.koli.utils.DatabaseHelper.getInstance(screen).getAllOfflinePhotos().stream()
                        .noneMatch(p -> photo.getPath().equals(p.getFilePath())));
        assertNotNull(car.getSignaturePhotoPath());
        assertTrue(new File(car.getSignaturePhotoPath()).length() > 0);
    }

    /** OK is refused without a valid phone number, then without a signature; the arrival form stays closed. */
    @Test
    public void phoneAndSignatureAreRequired() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(KIOSK, Session.VALET_PIN);
        Host.tap(main, R.id.buttonAddCar);
        FragmentActivity screen = (FragmentActivity) Host.next(5_000);

        Host.tap(screen, R.id.btOk);
        DialogFragment refused = Arrival.shown(screen, "CustomDialogFragment");
        assertNotNull(refused);
        assertNotNull(Host.findText(refused.getDialog().getWindow().getDecorView(), screen.getString(R.string.enter_valid_phone)));
        refused.dismiss();
        Host.idle();

        ((EditText) screen.findViewById(R.id.phoneNoEditText)).setText("2025550143");
        Host.idle();
        screen.findViewById(R.id.btOk).setEnabled(true);
        Host.tap(screen, R.id.btOk);
        refused = Arrival.shown(screen, "CustomDialogFragment");
        assertNotNull(refused);
        assertNotNull(Host.findText(refused.getDialog().getWindow().getDecorView(),
                screen.getString(R.string.customer_arrival_signature_required)));
        assertNull(Arrival.form(screen));
    }

    /** A stroke across the signature pad, as a finger draws it. */
    static void sign(View pad) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 5; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 10 + i * 15, 10 + i * 4, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 85, 30, 0));
        Host.idle();
    }
}
