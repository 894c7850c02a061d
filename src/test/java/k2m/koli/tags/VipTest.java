package k2m.koli.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import k2m.koli.CarRequestsActivity;
import k2m.koli.GenerateVIPParkerCodeActivity;
import k2m.koli.NfcAddPhone;
import k2m.koli.NfcKeyboard;
import k2m.koli.NfcServer;
import k2m.koli.R;
import k2m.koli.VipActivity;
import k2m.koli.VipCardActivity;
import k2m.koli.support.Host;
import k2m.koli.task.GetVipCar;
import k2m.koli.utils.Config;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVip;

/** VIPs: VIP stickers (VIP screen, sticker list, extra phone, sticker writer), VIP cards, parker codes, car requests. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Nfc.WritableNdef.class, Nfc.FormatableTag.class})
public class VipTest {

    @After
    public void tearDown() {
        Tower.screensGone();
    }

    private static final long STICKER = 262000001L;

    @Before
    public void setUp() {
        Nfc.reset();
    }

    /**
     * A sticker number typed on the VIP screen brings the car and its VIPs from the server;
     * an edited plate is written to the sticker (held for the update) and saved on the server.
     */
    @Test
    public void vipScreenUpdatesStickerAndServer() throws Exception {
        FragmentActivity main = Tower.valet();
        Activity screen = Tower.more(main, R.id.vipButton);
        assertTrue(screen instanceof VipActivity);
        Host.typeOnNumpad(screen, String.valueOf(STICKER));
        Host.tap(screen, R.id.btOK);
        EditText plate = screen.findViewById(R.id.etCarPlate);
        assertTrue(Host.waitFor(() -> plate != null && "TW 1001".contentEquals(plate.getText()), 10_000));
        LinearLayout vips = screen.findViewById(R.id.llVips);
        assertEquals("ORTIZ", ((EditText) vips.getChildAt(0).findViewById(R.id.etName)).getText().toString());

        plate.setText("TW 1001V");
        Host.tap(screen, R.id.btUpdateSticker);
        Nfc.tap(screen, sticker(STICKER, "TW 1001"));
        assertTrue(Host.waitFor(screen::isFinishing, 10_000));
        assertEquals(screen.getString(R.string.sticker_update_success), Host.lastToast());

        ModelNfcCar written = read(Nfc.written.get(0));
        assertEquals(STICKER, written.getNfcTag());
        assertEquals("TW 1001V", written.getPlate());
        assertEquals("+1.2015550102", written.getVips().get(0).getPhone());
        ModelNfcCar saved = serverCar(STICKER);
        assertEquals("TW 1001V", saved.getPlate());
        assertEquals("+1.2015550102", saved.getVips().get(0).getPhone());
    }

    /**
     * An empty sticker is reported; while updating, a sticker of another number is not
     * written before the user confirms it; a number the server does not know shows no car.
     */
    @Test
    public void vipScreenGuardsAgainstWrongStickers() {
        Activity screen = Tower.more(Tower.valet(), R.id.vipButton);
        Nfc.tap(screen, null);
        assertEquals(screen.getString(R.string.vip_sticker_empty), Host.lastToast());

        Nfc.tap(screen, Nfc.text("TEZ" + STICKER));
        EditText plate = screen.findViewById(R.id.etCarPlate);
        assertTrue(Host.waitFor(() -> plate != null && plate.length() > 0, 10_000));
        Host.tap(screen, R.id.btUpdateSticker);
        Nfc.tap(screen, Nfc.text("TEZ262000777"));
        assertTrue(Nfc.written.isEmpty());
        assertFalse(screen.isFinishing());

        Activity other = Tower.more(Tower.valet(), R.id.vipButton);
        Host.typeOnNumpad(other, "262999999");
        Host.tap(other, R.id.btOK);
        TextView info = other.findViewById(R.id.tvInfo);
        assertTrue(Host.waitFor(() -> info.getVisibility() == View.VISIBLE, 10_000));
        assertEquals(View.GONE, other.findViewById(R.id.llVip).getVisibility());
    }

    /**
     * A VIP sticker tapped on arrival lists the server's VIPs; its message is dismissed on
     * the server; picking a VIP hands back the phone. A sticker the server lacks says so.
     */
    @Test
    public void stickerListOffersTheServersVips() {
        Tower.valet();
        FragmentActivity list = (FragmentActivity) Host.start(new Intent(Host.app(), NfcServer.class)
                .putExtra(NfcServer.KEY_EXTRA_NFC_TAG, STICKER));
        assertTrue(Host.waitFor(() -> list.getSupportFragmentManager().findFragmentByTag("VipMessageDialog") != null, 10_000));
        Host.tapInDialog(list, "VipMessageDialog", list.getString(R.string.dismiss));
        assertTrue(Host.waitFor(() -> serverCarMessages(STICKER) == 0, 10_000));

        LinearLayout vips = list.findViewById(R.id.llVips);
        Button ortiz = (Button) vips.getChildAt(0);
        assertTrue(ortiz.getText().toString(), ortiz.getText().toString().toUpperCase().startsWith("ANA ORTIZ"));
        assertEquals(list.getString(R.string.other_phone), ((Button) vips.getChildAt(1)).getText().toString());
        ortiz.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("+1.2015550102", shadowOf(list).getResultIntent().getStringExtra(NfcServer.KEY_EXTRA_PHONE));

        Activity unknown = Host.start(new Intent(Host.app(), NfcServer.class).putExtra(NfcServer.KEY_EXTRA_NFC_TAG, 262999998L));
        TextView error = unknown.findViewById(R.id.tvError);
        assertTrue(Host.waitFor(() -> error.getVisibility() == View.VISIBLE, 10_000));
        assertEquals(unknown.getString(R.string.vip_not_found_server), error.getText().toString());
    }

    /** Another phone typed for the VIP comes back in the sticker's form, to be saved. */
    @Test
    public void extraPhoneIsHandedBackWithItsCountryCode() {
        Tower.valet();
        Activity phone = Host.start(new Intent(Host.app(), NfcAddPhone.class));
        Host.typeOnNumpad(phone, "201555");
        assertEquals(View.GONE, phone.findViewById(R.id.llButtons).getVisibility());
        Host.typeOnNumpad(phone, "0107");
        assertEquals(View.VISIBLE, phone.findViewById(R.id.llButtons).getVisibility());
        Host.tap(phone, R.id.btYes);
        Intent result = shadowOf(phone).getResultIntent();
        assertEquals("+1.2015550107", result.getStringExtra(NfcAddPhone.KEY_EXTRA_PHONE));
        assertTrue(result.getBooleanExtra(NfcAddPhone.KEY_EXTRA_PHONE_SAVE, false));
    }

    /**
     * The arrival's sticker update (NfcKeyboard, mode 4) writes the car to the sticker it
     * was given, and refuses a sticker with another number.
     */
    @Test
    public void stickerWriterWritesOnlyTheExpectedSticker() throws Exception {
        Tower.valet();
        ModelNfcCar car = new ModelNfcCar(STICKER);
        car.setPlate("TW 1001");
        ModelVip vip = new ModelVip();
        vip.setPhone("+1.2015550102");
        vip.setName("Ortiz");
        car.setVips(new ArrayList<>(Arrays.asList(vip)));
        car.setVipCarValues(new ArrayList<>());
        Activity writer = Host.start(new Intent(Host.app(), NfcKeyboard.class)
                .putExtra(NfcKeyboard.KEY_EXTRA_MODE_NFC, NfcKeyboard.MODE_UPDATE_SEND_NFC)
                .putExtra(NfcKeyboard.KEY_EXTRA_CAR_NFC, car)
                .putExtra(NfcKeyboard.KEY_EXTRA_STICKER_NFC, String.valueOf(STICKER)));
        Nfc.tap(writer, Nfc.text("TEZ262000777"));
        assertTrue(Nfc.written.isEmpty());
        assertEquals(writer.getString(R.string.make_sure_sticker_number_), ((TextView) writer.findViewById(R.id.tvInfo)).getText().toString());

        Nfc.tap(writer, Nfc.text("TEZ" + STICKER));
        assertEquals(1, Nfc.written.size());
        ModelNfcCar written = read(Nfc.written.get(0));
        assertEquals(STICKER, written.getNfcTag());
        assertEquals("+1.2015550102", written.getVips().get(0).getPhone());
        assertEquals(STICKER, shadowOf(writer).getResultIntent().getLongExtra(NfcKeyboard.KEY_EXTRA_STICKER, 0));
        assertTrue(writer.isFinishing());
    }

    /**
     * A VIP card number typed on the VIP screen opens the card; a registered card is
     * activated with its holder, and the server then has it activated for that holder.
     */
    @Test
    public void vipCardIsActivatedFromTheVipScreen() {
        FragmentActivity main = Tower.valet();
        Activity screen = Tower.more(main, R.id.vipButton);
        Host.typeOnNumpad(screen, "300000026");
        Host.tap(screen, R.id.btOK);
        Activity card = Host.next(10_000);
        assertTrue(card instanceof VipCardActivity);
        assertTrue(screen.isFinishing());
        View activate = card.findViewById(R.id.bt_activate);
        // the button is enabled before the card's data is in, and does nothing until the form shows
        View group = card.findViewById(R.id.activation_group);
        assertTrue(Host.waitFor(() -> group.getVisibility() == View.VISIBLE, 10_000));
        ((EditText) card.findViewById(R.id.phone_number)).setText("2015550133");
        ((EditText) card.findViewById(R.id.first_name)).setText("Lee");
        ((EditText) card.findViewById(R.id.last_name)).setText("Park");
        activate.performClick();
        Host.idle();
        assertTrue(Host.waitFor(card::isFinishing, 10_000));
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());

        Activity again = Host.start(VipCardActivity.Companion.newInstance(main, 300000026L, true));
        EditText lastName = again.findViewById(R.id.last_name);
        assertTrue(Host.waitFor(() -> "PARK".contentEquals(lastName.getText()), 10_000));
        assertEquals(again.getString(R.string.save_vip_card), ((Button) again.findViewById(R.id.bt_activate)).getText().toString());
    }

    /**
     * An unknown card and a blocked card show why and offer no form; an activated card opened
     * from arrival hands its holder back at once; activation needs the holder's names.
     */
    @Test
    public void vipCardRefusesUnknownAndBlockedCards() {
        FragmentActivity main = Tower.valet();
        Activity unknown = Host.start(VipCardActivity.Companion.newInstance(main, 300000099L, true));
        TextView message = unknown.findViewById(R.id.message);
        assertTrue(Host.waitFor(() -> message.getVisibility() == View.VISIBLE, 10_000));
        assertEquals(unknown.getString(R.string.vip_card_not_found), message.getText().toString());

        Activity blocked = Host.start(VipCardActivity.Companion.newInstance(main, 300000044L, true));
        TextView blockedMessage = blocked.findViewById(R.id.message);
        assertTrue(Host.waitFor(() -> blockedMessage.getVisibility() == View.VISIBLE, 10_000));
        assertEquals(blocked.getString(R.string.vip_card_blocked), blockedMessage.getText().toString());
        assertEquals(View.GONE, blocked.findViewById(R.id.activation_group).getVisibility());

        FragmentActivity form = (FragmentActivity) Host.start(VipCardActivity.Companion.newInstance(main, 300000027L, true));
        View activate = form.findViewById(R.id.bt_activate);
        assertTrue(Host.waitFor(() -> form.findViewById(R.id.activation_group).getVisibility() == View.VISIBLE, 10_000));
        ((EditText) form.findViewById(R.id.phone_number)).setText("2015550134");
        ((EditText) form.findViewById(R.id.first_name)).setText("Lee");
        activate.performClick();
        Host.idle();
        assertNotNull(form.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment"));
        assertFalse(form.isFinishing());
    }

    /**
     * A resident's phone and unit get a parker code; a missing or invalid phone is refused
     * first, and a unit where that phone has no resident by the server.
     */
    @Test
    public void parkerCodeNeedsAValidPhone() {
        FragmentActivity code = (FragmentActivity) Tower.utility(Tower.valet(), R.id.btGenerateVIPParkerCode);
        assertTrue(code instanceof GenerateVIPParkerCodeActivity);
        TextView shown = code.findViewById(R.id.tvVipParkerCode);
        Host.tap(code, R.id.btGenerateCode);
        Host.tapInDialog(code, "CustomDialogFragment", code.getString(R.string.ok));
        ((EditText) code.findViewById(R.id.etVipParkerPhone)).setText("555");
        Host.tap(code, R.id.btGenerateCode);
        assertNotNull(code.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment"));
        assertEquals("", shown.getText().toString());

        Host.tapInDialog(code, "CustomDialogFragment", code.getString(R.string.ok));
        ((EditText) code.findViewById(R.id.etVipParkerPhone)).setText("2015550102");
        ((EditText) code.findViewById(R.id.etVipParkerUnit)).setText("12B");
        Host.tap(code, R.id.btGenerateCode);
        assertTrue(Host.waitFor(() -> shown.getText().toString().matches("\\d{6}"), 10_000));

        ((EditText) code.findViewById(R.id.etVipParkerUnit)).setText("51A");
        Host.tap(code, R.id.btGenerateCode);
        assertTrue(Host.waitFor(() -> code.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") != null, 10_000));
    }

    /** The mind reader lists the server's automatic car requests, a V-ticket where there is no ticket. */
    @Test
    public void mindReaderListsAutomaticRequests() {
        Activity requests = Tower.more(Tower.valet(), R.id.mindReaderButton);
        assertTrue(requests instanceof CarRequestsActivity);
        TableLayout table = requests.findViewById(R.id.tlRequests);
        assertTrue(Host.waitFor(() -> table.getChildCount() == 3, 10_000));
        assertEquals("2601", ((TextView) table.getChildAt(1).findViewById(R.id.tvTicketNo)).getText().toString());
        assertEquals("TW 1001 Ortiz", ((TextView) table.getChildAt(1).findViewById(R.id.tvCarDetails)).getText().toString());
        assertEquals("V2604", ((TextView) table.getChildAt(2).findViewById(R.id.tvTicketNo)).getText().toString());
    }

    /** A VIP sticker as the app writes it: [2, "en", encoded car] in an unknown-type record, key index as id. */
    static NdefMessage sticker(long tag, String plate) throws Exception {
        ModelNfcCar car = new ModelNfcCar(tag);
        car.setPlate(plate);
        car.setVips(new ArrayList<>());
        car.setVipCarValues(new ArrayList<>());
        byte[] body = car.toEncodedBytes(Config.vipKey[Config.vipKey.length - 1]);
        byte[] payload = new byte[3 + body.length];
        payload[0] = 2;
        payload[1] = 'e';
        payload[2] = 'n';
        System.arraycopy(body, 0, payload, 3, body.length);
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_UNKNOWN, null,
                new byte[]{(byte) (Config.vipKey.length - 1)}, payload));
    }

    /** The car a VIP sticker message holds, read as the app reads it. */
    static ModelNfcCar read(NdefMessage message) throws Exception {
        NdefRecord record = message.getRecords()[0];
        int key = record.getId().length > 0 ? record.getId()[0] : Config.vipKey.length - 1;
        byte[] payload = record.getPayload();
        return ModelNfcCar.parseEncodedBytes(Arrays.copyOfRange(payload, 3, payload.length), Config.vipKey[key]);
    }

    /** The server's VIP car of the sticker, fetched with the app's own GetVipCar. */
    static ModelNfcCar serverCar(long tag) {
        ModelNfcCar[] car = new ModelNfcCar[1];
        new GetVipCar(new GetVipCar.GetVipCarCallback() {
            @Override
            public void onGetVipCarSuccess(ModelNfcCar nfcCar, ArrayList<NfcServer.VipMessage> messages) {
                car[0] = nfcCar;
            }

            @Override
            public void onGetVipCarServerError(int responseCode, long nfcTag) {
            }

            @Override
            public void onGetVipCarPreExecute() {
            }
        }, tag).execute();
        Host.waitFor(() -> car[0] != null, 10_000);
        return car[0];
    }

    /** How many messages the server still has for the sticker's car. */
    static int serverCarMessages(long tag) {
        int[] count = {-1};
        new GetVipCar(new GetVipCar.GetVipCarCallback() {
            @Override
            public void onGetVipCarSuccess(ModelNfcCar nfcCar, ArrayList<NfcServer.VipMessage> messages) {
                count[0] = messages.size();
            }

            @Override
            public void onGetVipCarServerError(int responseCode, long nfcTag) {
            }

            @Override
            public void onGetVipCarPreExecute() {
            }
        }, tag).execute();
        Host.waitFor(() -> count[0] >= 0, 10_000);
        return count[0];
    }
}
