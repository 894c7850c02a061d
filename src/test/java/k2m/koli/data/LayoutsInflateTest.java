package k2m.koli.data;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.R;
import k2m.koli.StatisticFragment;
import k2m.koli.support.Host;

/**
 * Every layout of src/main/res/layout inflates in both app themes (Config.THEME is Theme_Dark or
 * Theme_Light), so a layout that names a missing view class, style attribute or resource fails.
 * Layouts come from k2m.koli.R.layout; those of the libraries (merged into the same R) are left
 * out. Each theme gets its own FragmentActivity, as main.xml holds a fragment tag; like the main
 * screen it takes the StatisticFragment's calls.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

    @Test
    public void everyLayoutInflatesInBothThemes() throws IllegalAccessException {
        Host.boot();
        File dir = new File("src/main/res/layout");
        List<String> failures = new ArrayList<>();
        int inflated = 0;
        for (int theme : new int[]{R.style.Theme_Dark, R.style.Theme_Light}) {
            ActivityController<StatisticHost> controller = Robolectric.buildActivity(StatisticHost.class);
            controller.get().setTheme(theme);
            FragmentActivity activity = controller.setup().get();
            LayoutInflater inflater = activity.getLayoutInflater();
            for (Field field : R.layout.class.getFields()) {
                if (!new File(dir, field.getName() + ".xml").exists()) {
                    continue;
                }
                FrameLayout parent = new FrameLayout(activity);
                activity.setContentView(parent);
                try {
                    inflater.inflate(field.getInt(null), parent, true);
                    inflated++;
                } catch (RuntimeException e) {
                    Throwable cause = e;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }
                    failures.add(activity.getResources().getResourceEntryName(theme) + " " + field.getName()
                            + ": " + e.getMessage() + " / " + cause);
                }
            }
        }
        assertTrue("layouts that do not inflate:\n" + String.join("\n", failures), failures.isEmpty());
        assertTrue("no layouts found in " + dir.getAbsolutePath(), inflated > 0);
    }

    /** An activity that hosts main.xml's StatisticFragment as MainScreenActivity does. */
    public static class StatisticHost extends FragmentActivity implements StatisticFragment.StatisticFragmentListener {
        @Override
        public void onLogout() {
        }

        @Override
        public void onStatisticClick() {
        }

        @Override
        public void onPrinterConnect() {
        }
    }
}
