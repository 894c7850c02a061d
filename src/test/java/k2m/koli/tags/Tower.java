package k2m.koli.tags;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.TicketInfoFragment;
import k2m.koli.dialog.UtilitiesDialogFragment;
import k2m.koli.utils.Config;
import k2m.koli.support.Host;
import k2m.koli.support.Session;

/**
 * The stand-in's home location "Tower Residences" (GUID 262-626-262, its own cars, VIP stickers,
 * lockers and tenants, bellman module on), and the way to its screens through the More menu.
 */
final class Tower {

    static final String GUID = "262626262";
    static final String VALET_PIN = "2626";
    static final String BELLMAN_PIN = "2627";

    private Tower() {
    }

    /**
     * The screens a test leaves open stay resumed under Robolectric; their process-wide "in front"
     * flags and the inventories' instances (which the main and arrival screens consult) are set
     * back as when those screens are gone.
     */
    static void screensGone() {
        k2m.koli.ProgramKeyTagActivity.active = false;
        k2m.koli.ProgramKeychainActivity.active = false;
        k2m.koli.TEZTicketInventoryActivity.active = false;
        k2m.koli.CarInventoryActivity.active = false;
        k2m.koli.CarInventoryActivity._instance = null;
        k2m.koli.BagInventoryActivity.Companion.setActive(false);
        k2m.koli.BagInventoryActivity.Companion.set_instance(null);
        k2m.koli.VipActivity.active = false;
        k2m.koli.NfcServer.active = false;
        k2m.koli.NfcKeyboard.active = false;
        k2m.koli.TenantActivity.active = false;
        k2m.koli.TenantDetailsActivity.Companion.setActive(false);
    }

    /** The valet's (bellman's) main screen, once the board has the location's cars. */
    static FragmentActivity valet() {
        return withCars(Session.mainScreen(GUID, VALET_PIN));
    }

    static FragmentActivity bellman() {
        return withCars(Session.mainScreen(GUID, BELLMAN_PIN));
    }

    private static FragmentActivity withCars(Activity main) {
        if (!Host.waitFor(() -> CompanyData.getInstance().cars != null && CompanyData.getCarById("62001") != null, 15_000)) {
            throw new IllegalStateException("the board has not got the location's cars");
        }
        return (FragmentActivity) main;
    }

    /** Opens the main screen's More menu and taps its button; returns the screen it opens, if any. */
    static Activity more(FragmentActivity main, int button) {
        tapMore(main, button);
        return Host.next(5_000);
    }

    /** Opens the More menu and taps its button (one that opens a dialog). */
    static void tapMore(FragmentActivity main, int button) {
        Host.tap(main, R.id.moreButton);
        Host.tap(main, button);
    }

    /** More, Utilities, then the utility's button; returns the screen it opens. */
    static Activity utility(FragmentActivity main, int button) {
        tapMore(main, R.id.utilitiesButton);
        tapInDialog(main, UtilitiesDialogFragment.TAG, button);
        return Host.next(5_000);
    }

    /** The view with the id in the shown dialog fragment with the tag. */
    static View inDialog(FragmentActivity activity, String tag, int id) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || dialog.getDialog() == null) {
            throw new IllegalStateException("no dialog " + tag);
        }
        View view = dialog.getDialog().getWindow().getDecorView().findViewById(id);
        if (view == null) {
            throw new IllegalStateException("no view " + activity.getResources().getResourceEntryName(id) + " in " + tag);
        }
        return view;
    }

    /** Taps the ticket's tile on the board, then the car panel's button with the label. */
    static void tapPanelButton(FragmentActivity main, String ticket, int label) {
        GridView grid = main.findViewById(R.id.carGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (ticket.equals(((CarData) grid.getAdapter().getItem(i)).getTicketNo())) {
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getItemIdAtPosition(i));
                Host.idle();
                TicketInfoFragment panel = (TicketInfoFragment) main.getSupportFragmentManager().findFragmentByTag(TicketInfoFragment.TAG);
                View button = Host.findText(panel.requireView(), main.getString(label));
                if (button == null) {
                    throw new IllegalStateException("no \"" + main.getString(label) + "\" on the panel of " + ticket);
                }
                button.performClick();
                Host.idle();
                return;
            }
        }
        throw new IllegalStateException("no ticket " + ticket + " on the board");
    }

    /** The server's value of the car's field, as the area's car-list feed gives it to any device. */
    static String server(String carId, String key) {
        try {
            URL url = new URL(Config.getCarListCommon5() + "locguid=" + CompanyData.getlocGUID() + "&pin="
                    + CompanyData.getPin() + "&areaId=" + CompanyData.getAreaId() + "&date=2000-01-01T00:00:00");
            String feed;
            try (InputStream in = url.openStream()) {
                feed = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            for (String record : feed.split("#")) {
                if (record.startsWith("id=" + carId + ";")) {
                    for (String pair : record.split(";")) {
                        if (pair.startsWith(key + "=")) {
                            return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
                        }
                    }
                }
            }
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void tapInDialog(FragmentActivity activity, String tag, int id) {
        inDialog(activity, tag, id).performClick();
        Host.idle();
    }
}
