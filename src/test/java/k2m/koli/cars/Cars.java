package k2m.koli.cars;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.TicketInfoFragment;
import k2m.koli.dialog.AreaFragment;
import k2m.koli.model.ModelCarMessage;
import k2m.koli.model.ModelError;
import k2m.koli.support.Host;
import k2m.koli.support.Session;
import k2m.koli.task.GetCarMessages;
import k2m.koli.utils.CarRegistrationHelper;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;

/**
 * The car jobs' user and a second look at the server: logs in at the car jobs' location, parks a
 * car of the test's own (as the arrival screen registers one), taps its ticket on the board and
 * the buttons of the car panel, holds a key tag to the device, and reads the server's record of a
 * car from the car-list feed as another device would.
 */
final class Cars {

    static final long STEP = 15_000;

    /** The car jobs' location of the stand-in (a hotel, stubs/server/location.json). */
    static final String GUID = "232323232";

    private Cars() {
    }

    /** Logs the valet in at the car jobs' location (GUID, PIN, area) and waits until the board has its cars. */
    static Activity mainScreen() {
        Activity pin = Session.pinScreen(GUID);
        Host.typeOnNumpad(pin, Session.VALET_PIN);
        Activity main = Host.next(STEP);
        if (main instanceof AreaFragment) {
            // the location has two areas: the valet picks the main entrance; the PIN screen,
            // back in front, logs in
            Host.findText(main.getWindow().getDecorView(), "Main Entrance").performClick();
            Host.idle();
            finishInto(main, pin);
            try {
                java.lang.reflect.Method postResume = android.app.Activity.class.getDeclaredMethod("onPostResume");
                postResume.setAccessible(true);
                postResume.invoke(pin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            main = Host.next(STEP);
        }
        if (main == null || !Host.waitFor(() -> CompanyData.getInstance().cars != null, STEP)) {
            throw new IllegalStateException("no main screen with its car list");
        }
        return main;
    }

    /** {@link #park(Activity, String, long)} with the standard pricing. */
    static String park(Activity main, String ticket) {
        return park(main, ticket, 21);
    }

    /**
     * Checks a new car in as the arrival screen does (CarRegistrationHelper, CarRegistration2 on
     * the server, the car added to the board) and waits until the board holds it under the id the
     * server gave it; returns that id.
     */
    static String park(Activity main, String ticket, long pricingId) {
        CarData car = new CarData();
        car.setTicketNo(ticket);
        car.setGuid(DateUtils.getCurrentServerTimeMillis());
        car.setVTicket("");
        car.setPlate("TC " + ticket);
        car.setSpot("T" + ticket);
        car.setPricingId(pricingId);
        car.employeeId = -1L;
        car.carPaymentList = new ArrayList<>();
        car.initializeDateIn();
        new CarRegistrationHelper(car, main, new ArrayList<>(), null, null, 0).registerCar();
        if (CompanyData.getCarByGuid(car.getGuid()) == null) {
            CompanyData.getInstance().cars.add(car);
            CompanyData.getInstance().carsRequestedArray.add(car);
        }
        String[] id = new String[1];
        if (!Host.waitFor(() -> {
            Map<String, String> record = server(ticket);
            id[0] = record == null ? null : record.get("id");
            return id[0] != null && onBoard(id[0]) != null;
        }, STEP)) {
            throw new IllegalStateException("car " + ticket + " not registered and on the board");
        }
        return id[0];
    }

    /** The car as the board holds it, or null. */
    static CarData onBoard(String carId) {
        return CompanyData.getInstance().cars == null ? null : CompanyData.getCarById(carId);
    }

    /** Waits until the board shows the car with the ticket (true), or no longer shows it (false). */
    static boolean boardShows(Activity main, String ticket, boolean shown) {
        return Host.waitFor(() -> (position(main, ticket) >= 0) == shown, STEP);
    }

    private static int position(Activity main, String ticket) {
        GridView grid = main.findViewById(R.id.carGridView);
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (ticket.equals(((CarData) grid.getAdapter().getItem(i)).getTicketNo())) {
                return i;
            }
        }
        return -1;
    }

    /** Closes the car panel shown over the board (its close button), if one is shown. */
    static void closePanel(Activity main) {
        TicketInfoFragment shown = panel(main);
        if (shown != null) {
            shown.requireView().findViewById(R.id.btTicketInfoClose).performClick();
            Host.idle();
        }
    }

    /** The car panel shown on the main screen, or null. */
    static TicketInfoFragment panel(Activity main) {
        TicketInfoFragment panel = (TicketInfoFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(TicketInfoFragment.TAG);
        return panel != null && panel.isVisible() && TicketInfoFragment.carData != null ? panel : null;
    }

    /** The labels of the panel's buttons. */
    static List<String> panelButtons(Activity main) {
        List<String> labels = new ArrayList<>();
        TicketInfoFragment panel = panel(main);
        if (panel != null) {
            LinearLayout buttons = panel.requireView().findViewById(R.id.llTicketInfoButtons);
            for (int i = 0; i < buttons.getChildCount(); i++) {
                labels.add(((Button) buttons.getChildAt(i)).getText().toString());
            }
        }
        return labels;
    }

    /**
     * Taps the ticket (a car panel shown over the board is closed first, as the user gets back to
     * the board), then the button with the label on the car panel it opens.
     */
    static void tapPanelButton(Activity main, String ticket, int label) {
        closePanel(main);
        Host.tapTicket(main, ticket);
        TicketInfoFragment panel = panel(main);
        if (panel == null || !ticket.equals(TicketInfoFragment.carData.getTicketNo())) {
            throw new IllegalStateException("no panel of " + ticket);
        }
        LinearLayout buttons = panel.requireView().findViewById(R.id.llTicketInfoButtons);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button b = (Button) buttons.getChildAt(i);
            if (main.getString(label).contentEquals(b.getText())) {
                b.performClick();
                Host.idle();
                return;
            }
        }
        throw new IllegalStateException("no \"" + main.getString(label) + "\" on the panel of " + ticket + ": " + panelButtons(main));
    }

    /** Lets the main looper's clock run on (messages the app posts with a delay come due). */
    static void later(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The dialog fragment with the tag once it shows (dialogs may be posted with a delay), or null. */
    static DialogFragment dialog(Activity main, String tag) {
        DialogFragment[] found = new DialogFragment[1];
        Host.waitFor(() -> {
            found[0] = (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
            return found[0] != null && found[0].getDialog() != null && found[0].getDialog().isShowing();
        }, 3000);
        return found[0] != null && found[0].getDialog() != null && found[0].getDialog().isShowing() ? found[0] : null;
    }

    /** All the text the views under root show, one line a view. */
    static String text(View root) {
        StringBuilder sb = new StringBuilder();
        if (root instanceof android.widget.TextView) {
            sb.append(((android.widget.TextView) root).getText()).append('\n');
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                sb.append(text(((android.view.ViewGroup) root).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Taps the view showing the text in the dialog. */
    static void tapIn(DialogFragment dialog, String text) {
        Host.findText(dialog.getDialog().getWindow().getDecorView(), text).performClick();
        Host.idle();
    }

    /** Hands the result of an activity the app started for a result back to the one that started it. */
    static void finishInto(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        Host.idle();
    }

    /** Holds a key tag with the text (a well-known text record) to the activity, as the system delivers it. */
    static void tapKeyTag(Activity activity, String text) {
        byte[] lang = "en".getBytes(StandardCharsets.US_ASCII);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + lang.length + body.length];
        payload[0] = (byte) lang.length;
        System.arraycopy(lang, 0, payload, 1, lang.length);
        System.arraycopy(body, 0, payload, 1 + lang.length, body.length);
        NdefMessage message = new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 888);
        ndef.putInt("ndefcardstate", 1);
        ndef.putInt("ndeftype", 2);
        Tag tag = Tag.createMockTag(new byte[]{4, 23, 1, 2}, new int[]{1, 6}, new Bundle[]{new Bundle(), ndef}, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(activity, activity.getClass());
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        Host.idle();
    }

    /**
     * The server's record of the car with the ticket (the last one registered with it), as the
     * car-list feed of the logged-in area gives it to any device: key to value, or null.
     */
    static Map<String, String> server(String ticket) {
        return server(ticket, CompanyData.getAreaId());
    }

    /** As {@link #server(String)}, from the car-list feed of another area. */
    static Map<String, String> server(String ticket, long areaId) {
        try {
            URL url = new URL(Config.getCarListCommon5() + "locguid=" + CompanyData.getlocGUID() + "&pin="
                    + CompanyData.getPin() + "&areaId=" + areaId + "&date=2000-01-01T00:00:00");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = url.openStream()) {
                in.transferTo(out);
            }
            Map<String, String> found = null;
            for (String record : out.toString("UTF-8").split("#")) {
                Map<String, String> fields = new HashMap<>();
                for (String pair : record.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
                if (ticket.equals(fields.get("ticket"))) {
                    found = fields;
                }
            }
            return found;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the server's record of the ticket has the value. */
    static boolean serverHas(String ticket, String key, String value) {
        return Host.waitFor(() -> {
            Map<String, String> car = server(ticket);
            return car != null && value.equals(car.get(key));
        }, STEP);
    }

    /** The texts of the car's messages as the server keeps them (GetCarMessages, as the page screens load them). */
    static List<String> messages(String carId) {
        List<String> texts = new ArrayList<>();
        boolean[] done = new boolean[1];
        new GetCarMessages(new GetCarMessages.GetCarMessagesCallback() {
            @Override
            public void onGetCarMessagesPreExecute() {
            }

            @Override
            public void onGetCarMessagesSuccess(ArrayList<ModelCarMessage> list) {
                for (ModelCarMessage m : list) {
                    texts.add(m.getMessage());
                }
                done[0] = true;
            }

            @Override
            public void onGetCarMessagesError(ModelError error) {
                done[0] = true;
            }
        }, carId).execute();
        Host.waitFor(() -> done[0], STEP);
        return texts;
    }
}
