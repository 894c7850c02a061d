package k2m.koli.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import k2m.koli.support.Host;

/**
 * Starts the program with Robolectric as its host (README, "Start"): the stand-in backend, then
 * the application and the launcher activity from the app's own manifest. With -Dguid the GUID is
 * typed on the GUID screen's keypad, with -Dpin the PIN on the PIN screen's keypad; each screen the
 * app opens is started as the system would. The last screen is saved as a PNG (-Dscreen, default
 * target/screen.png). Not a test: it runs only when named (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {

    private static final long STEP_MILLIS = 30_000;

    @Test
    public void start() throws Exception {
        Host.boot();
        Activity screen = Host.launch();
        String guid = System.getProperty("guid", "");
        String pin = System.getProperty("pin", "");
        if (!guid.isEmpty()) {
            Host.typeOnNumpad(screen, guid);
            Activity next = Host.next(STEP_MILLIS);
            if (next != null) {
                screen = next;
            }
            if (next != null && !pin.isEmpty()) {
                Host.typeOnNumpad(screen, pin);
                // the PIN screen may open the area/role choice before the main screen
                Activity after = Host.next(STEP_MILLIS);
                while (after != null) {
                    screen = after;
                    after = Host.next(3000);
                }
            }
        }
        Host.waitFor(() -> false, 3000);
        File png = Host.screenshot(screen, new File(System.getProperty("screen", "target/screen.png")));
        System.out.println("START: " + screen.getClass().getName() + " shown; screen saved to " + png.getAbsolutePath());
    }
}
