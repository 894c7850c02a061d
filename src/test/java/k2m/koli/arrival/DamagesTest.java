package k2m.koli.arrival;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.DamagesActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.carpic.CarView;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/** Recording a car's damages on the car diagram during arrival. */
@RunWith(RobolectricTestRunner.class)
public class DamagesTest {

    /** Arrival -> Damages -> a damage marked on the diagram -> Done -> Save: the server keeps it; the car's edit form counts it. */
    @Test
    public void damageMarkedAtArrivalIsKept() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        View form = Arrival.open(main);
        Arrival.type(form, R.id.ticketEditText, "2231");
        clickable(form.findViewById(R.id.buttonDamages2)).performClick();
        Activity damages = Host.next(5_000);
        assertTrue(damages instanceof DamagesActivity);
        CarView car = damages.findViewById(R.id.carView);
        doubleTap(car, car.getWidth() / 2f, car.getHeight() / 2f);
        assertEquals(1, car.getAllPoints().size());
        Host.tap(damages, R.id.buttonDone);
        assertTrue(damages.isFinishing());
        Host.returnResult(damages, main);
        assertTrue(((TextView) form.findViewById(android.R.id.text1)).getText().toString().endsWith("1"));

        Arrival.tap(form, R.id.savePaperButton);
        assertTrue(Host.waitFor(() -> {
            CarData c = CompanyData.getCarByTicket("2231");
            return c != null && c.getIdAsInt() > 0;
        }, 15_000));
        assertTrue(Host.waitFor(() -> Arrival.form(main) == null, 5_000));
        Host.backgroundDone(); // the registration sends the damages on with the car's new id

        ((MainScreenActivity) main).editTicket(CompanyData.getCarByTicket("2231"));
        assertTrue(Host.waitFor(() -> Arrival.form(main) != null, 5_000));
        View edit = Arrival.form(main);
        assertTrue(Host.waitFor(() -> ((TextView) edit.findViewById(android.R.id.text1)).getText().toString().endsWith("1"), 10_000));
    }

    /** A zone of the diagram takes at most two damages: a third is refused with a message. */
    @Test
    public void zoneTakesAtMostTwoDamages() {
        FragmentActivity main = (FragmentActivity) Session.mainScreen(CheckInTest.LANE, Session.VALET_PIN);
        View form = Arrival.open(main);
        Arrival.type(form, R.id.ticketEditText, "2232");
        clickable(form.findViewById(R.id.buttonDamages2)).performClick();
        FragmentActivity damages = (FragmentActivity) Host.next(5_000);
        CarView car = damages.findViewById(R.id.carView);
        float x = car.getWidth() / 2f;
        float y = car.getHeight() / 2f;
        doubleTap(car, x, y);
        doubleTap(car, x + 2, y + 2);
        doubleTap(car, x + 4, y + 4);
        assertEquals(2, car.getAllPoints().size());
        assertNotNull(Arrival.shown(damages, "CustomDialogFragment"));
    }

    /** The view under v (or v itself, or a parent) that takes clicks. */
    static View clickable(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * A double tap at a point, after the diagram has been drawn once (its zones are made while
     * drawing). The gesture is handed to the view's double-tap listener as its GestureDetector
     * does; the detector's own timing does not run on the test's paused clock.
     */
    static void doubleTap(CarView view, float x, float y) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        long t = SystemClock.uptimeMillis();
        view.onDoubleTap(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.idle();
    }
}
