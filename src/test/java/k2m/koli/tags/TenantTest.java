/*
 * Robolectric tests that drive the tenant screens of a home location from the main screen's More
 * menu and its tenant dialogs, with NFC tags simulated by the Nfc shadows that @Config puts in
 * place of Ndef and NdefFormatable. Before each test Nfc.reset() empties the list of recorded tag
 * writes, so counts and get(0) see only that test's writes. Each test checks the screens and also
 * asks the server through tenants(), which uses the app's own REST client with the device's
 * current location credentials. Private helpers type the tenant form, read the required-field
 * alert and walk a view tree for its text.
 */
package k2m.koli.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import k2m.koli.CompanyData;
import k2m.koli.PendingTenantDetailsActivity;
import k2m.koli.R;
import k2m.koli.TenantActivity;
import k2m.koli.TenantDetailsActivity;
import k2m.koli.TenantPendingActivity;
import k2m.koli.TenantSearchActivity;
import k2m.koli.components.ComponentSingleDriver;
import k2m.koli.dialog.ChooseTenantTermDialogFragment;
import k2m.koli.dialog.KeyChainActionDialogFragment;
import k2m.koli.dialog.TenantsDialogFragment;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.support.Host;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.NewAPINetModule;

import pl.selvario.domain.methods.GetTenantsRequest;
import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelTenantVipCar;
import pl.selvario.model.enums.TenantSearchType;

/** Tenants of a home location: add a tenant, search and edit tenants, register pending tenants. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Nfc.WritableNdef.class, Nfc.FormatableTag.class})
public class TenantTest {

    @After
    public void tearDown() {
        Tower.screensGone();
    }

    @Before
    public void setUp() {
        // Without this reset, writes from an earlier test would stay in Nfc.written and break the
        // size and first-record checks.
        Nfc.reset();
    }

    /**
     * A short-term tenant (renter) typed in gets a virtual sticker number from the server, is
     * saved, and its key chain is programmed with that number and the driver.
     */
    @Test
    public void shortTermTenantIsSavedAndGetsAKeyChain() throws Exception {
        FragmentActivity main = Tower.valet();
        Tower.tapMore(main, R.id.tenantButton);
        Tower.tapInDialog(main, TenantsDialogFragment.Companion.getTAG(), R.id.btAddTenant);
        Tower.tapInDialog(main, ChooseTenantTermDialogFragment.TAG, R.id.btShortTerm);
        FragmentActivity form = (FragmentActivity) Host.next(5_000);
        assertTrue(form instanceof TenantActivity);
        // The phone goes in digit by digit through fill(), so any formatting the field applies
        // while typing is in place before saving.
        fill(form, "TW 5700", "57C", "2015550157", "SAM", "SHORT");
        ((TextView) form.findViewById(R.id.etMoveOutDate)).setText(
                DateUtils.getDateFormat(form).format(new Date(System.currentTimeMillis() + 30L * 86_400_000)));

        Host.tap(form, R.id.savePaperButton);
        // Waits until no fragment tagged CustomDialogFragment is left; only then is the key-chain
        // action dialog looked up.
        assertTrue(Host.waitFor(() -> form.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") == null, 5_000));
        CheckBox sticker = (CheckBox) Tower.inDialog(form, KeyChainActionDialogFragment.TAG, R.id.cbProgramXpressSticker);
        // Passes only if the sticker box is both unchecked and disabled; either one being true
        // fails it.
        assertFalse(sticker.isChecked() || sticker.isEnabled());
        Tower.tapInDialog(form, KeyChainActionDialogFragment.TAG, R.id.btReadKeyChain);
        // Polls the server until unit 57C has exactly one tenant, because the save completes
        // asynchronously after the read button is tapped.
        assertTrue(Host.waitFor(() -> tenants(TenantSearchType.UNIT_NUMBER, "57C").size() == 1, 10_000));
        long virtualTag = tenants(TenantSearchType.UNIT_NUMBER, "57C").get(0).getVipCar().getNfcTag();
        // The sticker number the server assigned must be above 100,000,000; its exact value is
        // read back and compared with the tag below.
        assertTrue(virtualTag > 100_000_000L);

        // The tag already holds the key-chain prefix text with nothing after it, so the app treats
        // it as a key chain and writes to it.
        Nfc.tap(form, Nfc.text("TEZKC"));
        assertEquals(1, Nfc.written.size());
        byte[] payload = Nfc.written.get(0).getRecords()[0].getPayload();
        // Offset 8 skips the status byte and the two language bytes (3) plus the five-character
        // prefix (5), as the prefix check in TagsTest also assumes; the record id's first byte
        // goes to the parser along with the bytes.
        ModelKeyChain chain = ModelKeyChain.parseEncodedBytes(Arrays.copyOfRange(payload, 8, payload.length),
                Nfc.written.get(0).getRecords()[0].getId()[0]);
        assertEquals(virtualTag, chain.getNfcTag());
        // Typed as "2015550157", the phone is read back as "+1.2015550157", with the country code
        // and dot added.
        assertEquals("+1.2015550157", chain.getPhone());
        assertEquals("TW 5700", chain.getPlate());
        // Closing the form is the last step of a successful key-chain write, so it is waited for
        // after the write.
        assertTrue(Host.waitFor(form::isFinishing, 5_000));
    }

    /** A tenant without plate, or without a valid phone of the first driver, is not saved. */
    @Test
    public void tenantNeedsPlateAndFirstDriversPhone() {
        FragmentActivity main = Tower.valet();
        Tower.tapMore(main, R.id.tenantButton);
        Tower.tapInDialog(main, TenantsDialogFragment.Companion.getTAG(), R.id.btAddTenant);
        Tower.tapInDialog(main, ChooseTenantTermDialogFragment.TAG, R.id.btLongTerm);
        FragmentActivity form = (FragmentActivity) Host.next(5_000);
        // The plate is empty first, so the first save is refused for the plate alone while the
        // phone is still valid.
        fill(form, "", "58D", "2015550158", "LEE", "LONG");
        EditText phone = ((ComponentSingleDriver) ((LinearLayout) form.findViewById(R.id.llDriversHolder)).getChildAt(0)).getEtPhone();
        // The phone text after key-by-key typing is the reference every paste below must match.
        String typed = phone.getText().toString();
        Host.tap(form, R.id.savePaperButton);
        assertTrue(alert(form).contains(form.getString(R.string.car_plate_field)));

        dismissAlert(form);
        // "201555" has only six digits, so this save fails on the phone instead.
        fill(form, "TW 5800", "58D", "201555", "LEE", "LONG");
        Host.tap(form, R.id.savePaperButton);
        assertTrue(alert(form).contains(form.getString(R.string.drivers_phone_field)));
        // A refused save opens no key-chain dialog.
        assertNullFragment(form, KeyChainActionDialogFragment.TAG);

        // the missing digits pasted at once; then the last four selected, deleted and pasted back
        dismissAlert(form);
        // Appending "0158" to the six digits in one call must yield the same text as typing all
        // ten digits one at a time.
        phone.append("0158");
        assertEquals(typed, phone.getText().toString());
        // Removes the last four characters of the formatted text and pastes them back, which must
        // again give the reference text.
        phone.getText().delete(phone.length() - 4, phone.length());
        phone.append("0158");
        assertEquals(typed, phone.getText().toString());
        // the same for the tenant's landline: pasted at once, it reads as typed key by key
        EditText landline = form.findViewById(R.id.etPhone);
        for (char c : "2015550158".toCharArray()) {
            landline.append(String.valueOf(c));
        }
        String keyed = landline.getText().toString();
        landline.setText("");
        // Pasting the landline as one string must equal the text built character by character just
        // above.
        landline.append("2015550158");
        assertEquals(keyed, landline.getText().toString());
    }

    /**
     * A tenant found by last name is opened, its unit changed and its sticker rewritten; the
     * server then finds it under the new unit.
     */
    @Test
    public void tenantFoundByLastNameIsEditedAndSaved() throws Exception {
        FragmentActivity main = Tower.valet();
        Tower.tapMore(main, R.id.tenantButton);
        Tower.tapInDialog(main, TenantsDialogFragment.Companion.getTAG(), R.id.btTenantList);
        Activity search = Host.next(5_000);
        assertTrue(search instanceof TenantSearchActivity);
        ((Spinner) search.findViewById(R.id.sSearchType)).setSelection(TenantSearchType.LAST_NAME.ordinal());
        Host.idle();
        ((EditText) search.findViewById(R.id.searchEditText)).setText("ortiz");
        Host.tap(search, R.id.btSearch);
        RecyclerView list = search.findViewById(R.id.rvSearch);
        // Both counts are waited for so that getChildAt(0) returns a row that is actually laid
        // out.
        assertTrue(Host.waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1, 10_000));
        list.getChildAt(0).performClick();
        FragmentActivity details = (FragmentActivity) Host.next(5_000);
        assertTrue(details instanceof TenantDetailsActivity);
        // the location has no dedicated spots: no field to type one in
        assertEquals(View.GONE, details.findViewById(R.id.dspot_holder).getVisibility());
        EditText unit = details.findViewById(R.id.etUnit);
        assertEquals("12B", unit.getText().toString());
        unit.setText("14A");

        Host.tap(details, R.id.btDone);
        assertTrue(Host.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") == null, 5_000));
        ((CheckBox) Tower.inDialog(details, KeyChainActionDialogFragment.TAG, R.id.cbProgramKeyChain)).setChecked(false);
        // The key-chain box is unchecked just above, so only a sticker is expected, and
        // Nfc.written.get(0) is read as a sticker.
        Tower.tapInDialog(details, KeyChainActionDialogFragment.TAG, R.id.btReadKeyChain);
        Nfc.tap(details, VipTest.sticker(262000001L, "TW 1001"));
        // The check-in question appears only after the sticker is written and the tenant saved, so
        // its appearance is the signal to continue.
        assertTrue(Host.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag(TenantDetailsActivity.DIALOG_CHECK_IN_TENANT) != null, 10_000));
        assertEquals(262000001L, VipTest.read(Nfc.written.get(0)).getNfcTag());
        // Answering no closes the details screen without checking the tenant in.
        Host.tapInDialog(details, TenantDetailsActivity.DIALOG_CHECK_IN_TENANT, details.getString(R.string.no));
        assertTrue(details.isFinishing());
        // The server must now find the tenant under the new unit 14A with the same sticker number.
        List<ModelTenantVipCar> found = tenants(TenantSearchType.UNIT_NUMBER, "14A");
        assertEquals(1, found.size());
        assertEquals(262000001L, found.get(0).getVipCar().getNfcTag());
    }

    /** While a tenant's sticker is programmed, a sticker of another car is not overwritten. */
    @Test
    public void tenantStickerIsNotWrittenOverAnotherCarsSticker() throws Exception {
        FragmentActivity main = Tower.valet();
        // The details screen is opened directly with the tenant the server returns for that phone,
        // skipping the search screens.
        FragmentActivity details = (FragmentActivity) Host.start(new Intent(main, TenantDetailsActivity.class)
                .putExtra("INTENT_MODEL_TENANT", tenants(TenantSearchType.PHONE_NUMBER, "2015550102").get(0)));
        Host.tap(details, R.id.btDone);
        assertTrue(Host.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") == null, 5_000));
        ((CheckBox) Tower.inDialog(details, KeyChainActionDialogFragment.TAG, R.id.cbProgramKeyChain)).setChecked(false);
        Tower.tapInDialog(details, KeyChainActionDialogFragment.TAG, R.id.btReadKeyChain);
        // This sticker carries 262000777 and another plate, not the tenant's 262000001, so nothing
        // is written and the screen stays open.
        Nfc.tap(details, VipTest.sticker(262000777L, "TW 7777"));
        assertTrue(Nfc.written.isEmpty());
        assertFalse(details.isFinishing());
    }

    /** A search nobody matches says so; a tenant without a last name is not saved. */
    @Test
    public void tenantSearchAndEditRules() {
        FragmentActivity main = Tower.valet();
        Tower.tapMore(main, R.id.tenantButton);
        Tower.tapInDialog(main, TenantsDialogFragment.Companion.getTAG(), R.id.btTenantList);
        Activity search = Host.next(5_000);
        ((Spinner) search.findViewById(R.id.sSearchType)).setSelection(TenantSearchType.PLATE.ordinal());
        Host.idle();
        ((EditText) search.findViewById(R.id.searchEditText)).setText("ZZ 9999");
        Host.tap(search, R.id.btSearch);
        TextView error = search.findViewById(R.id.tvError);
        // contentEquals is used because getText() returns a CharSequence, not a String.
        assertTrue(Host.waitFor(() -> search.getString(R.string.tenants_empty).contentEquals(error.getText()), 10_000));

        // An existing tenant is reopened and its last name cleared, so the save is refused with
        // that field named.
        FragmentActivity details = (FragmentActivity) Host.start(new Intent(main, TenantDetailsActivity.class)
                .putExtra("INTENT_MODEL_TENANT", tenants(TenantSearchType.PHONE_NUMBER, "2015550102").get(0)));
        ((EditText) details.findViewById(R.id.etLastName)).setText("");
        Host.tap(details, R.id.btDone);
        assertTrue(alert(details).contains(details.getString(R.string.last_name_field)));
        assertNullFragment(details, KeyChainActionDialogFragment.TAG);
    }

    /**
     * A pending tenant is opened from the pending list and given a sticker: the sticker is
     * written and the tenant registered; it leaves the pending list and is a tenant with that sticker.
     */
    @Test
    public void pendingTenantIsRegisteredWithASticker() throws Exception {
        FragmentActivity main = Tower.valet();
        Tower.tapMore(main, R.id.tenantButton);
        Tower.tapInDialog(main, TenantsDialogFragment.Companion.getTAG(), R.id.btPendingTenants);
        Activity pending = Host.next(5_000);
        assertTrue(pending instanceof TenantPendingActivity);
        RecyclerView list = pending.findViewById(R.id.rvSearch);
        // The adapter may still be null until the list loads, so it is checked before its count.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1, 10_000));
        list.getChildAt(0).performClick();
        FragmentActivity details = (FragmentActivity) Host.next(5_000);
        assertTrue(details instanceof PendingTenantDetailsActivity);
        EditText unit = details.findViewById(R.id.etUnit);
        // The form is filled from the server after it opens, so the test waits for unit 51A to
        // show before saving.
        assertTrue(Host.waitFor(() -> "51A".contentEquals(unit.getText()), 10_000));

        Host.tap(details, R.id.btDone);
        assertTrue(Host.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag("CustomDialogFragment") == null, 5_000));
        ((CheckBox) Tower.inDialog(details, KeyChainActionDialogFragment.TAG, R.id.cbProgramKeyChain)).setChecked(false);
        Tower.tapInDialog(details, KeyChainActionDialogFragment.TAG, R.id.btReadKeyChain);
        // The held tag's text ends in 262000051; the checks below expect the written sticker to
        // carry that same number and the pending tenant's plate.
        Nfc.tap(details, Nfc.text("TEZ262000051"));
        assertTrue(Host.waitFor(() -> details.getSupportFragmentManager().findFragmentByTag(PendingTenantDetailsActivity.DIALOG_CHECK_IN_TENANT) != null, 10_000));
        ModelNfcCar written = VipTest.read(Nfc.written.get(0));
        assertEquals(262000051L, written.getNfcTag());
        assertEquals("TW 5100", written.getPlate());
        // Being registered is checked on the server: one tenant with that last name, holding the
        // new sticker number.
        List<ModelTenantVipCar> registered = tenants(TenantSearchType.LAST_NAME, "PENDER");
        assertEquals(1, registered.size());
        assertEquals(262000051L, registered.get(0).getVipCar().getNfcTag());
    }

    /** A pending registration the server no longer has shows no form. */
    @Test
    public void unknownPendingTenantShowsNoForm() {
        Tower.valet();
        // The register id 62999 is one the server has no registration for.
        Activity details = Host.start(new Intent(Host.app(), PendingTenantDetailsActivity.class)
                .putExtra(PendingTenantDetailsActivity.INTENT_TENANT_VAL_VIP_REGISTER_ID, 62999L));
        TextView error = details.findViewById(R.id.tvError);
        assertTrue(Host.waitFor(() -> error.getVisibility() == View.VISIBLE, 10_000));
        // isShown() is false when the button or any of its ancestors is not visible, so this
        // passes however the form is hidden.
        assertFalse(details.findViewById(R.id.btDone).isShown());
    }

    /** Types the tenant form's plate, unit and first driver (the phone key by key). */
    private static void fill(Activity form, String plate, String unit, String phone, String first, String last) {
        ((EditText) form.findViewById(R.id.etPlate)).setText(plate);
        ((EditText) form.findViewById(R.id.etSuite)).setText(unit);
        // The first child of the drivers holder is the first driver, the one whose phone is
        // required.
        ComponentSingleDriver driver = (ComponentSingleDriver) ((LinearLayout) form.findViewById(R.id.llDriversHolder)).getChildAt(0);
        // Cleared first so typing starts from an empty field; each append stands for one key
        // press.
        driver.getEtPhone().setText("");
        for (char c : phone.toCharArray()) {
            driver.getEtPhone().append(String.valueOf(c));
        }
        driver.getEtFirstName().setText(first);
        driver.getEtLastName().setText(last);
        Host.idle();
    }

    /** The message of the form's required-field dialog. */
    private static String alert(FragmentActivity form) {
        // The assertion fails the test with a clear message when no alert was shown, instead of a
        // NullPointerException below.
        Fragment dialog = form.getSupportFragmentManager().findFragmentByTag("AlertPaper");
        assertNotNull(dialog);
        return allText(dialog.requireView());
    }

    // Host.idle() runs after the dismiss, so a later lookup of "AlertPaper" finds the next alert
    // rather than this one.
    private static void dismissAlert(FragmentActivity form) {
        ((androidx.fragment.app.DialogFragment) form.getSupportFragmentManager().findFragmentByTag("AlertPaper")).dismiss();
        Host.idle();
    }

    // Collects the text of every TextView, EditText fields included, depth first in child order,
    // each followed by a newline; contains() checks rely on this.
    private static String allText(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    // Used to prove a refused save opened no dialog with this tag.
    private static void assertNullFragment(FragmentActivity a, String tag) {
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(tag) == null);
    }

    /** The server's tenants for a search, asked with the app's own REST client. */
    static List<ModelTenantVipCar> tenants(TenantSearchType type, String query) {
        // blockingFirst() waits for the server's first answer, so the caller gets the list
        // synchronously; tests poll it inside Host.waitFor where the save is still running.
        return NewAPINetModule.Companion.getRestApi().getTenants(new GetTenantsRequest(CompanyData.getlocGUID(),
                CompanyData.getDeviceId(), CompanyData.getPin(), type, query)).blockingFirst().getData().getTenantList();
    }
}
