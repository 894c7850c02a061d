package k2m.koli.dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.nfc.NfcAdapter;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.ConfirmDamagesActivity;
import k2m.koli.DamagesActivity;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.NfcServer;
import k2m.koli.R;
import k2m.koli.camera.CarDamageInfo;
import k2m.koli.components.AdditionalFieldsFieldsHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.VirtualCarMode;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DamageUtils;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVip;
import pl.selvario.model.ModelVipCarValue;
import pl.selvario.model.PhotoData;
import pl.selvario.speedcheck.model.ModelCarDamage;
import pl.selvario.speedcheck.model.ModelCarPhoto;

public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback,
        AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback,
        MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback,
        UniversalFieldsHelper.PhoneValidCallback,
        HotelReminderDialogFragment.HotelReminderDialogCallback,
        UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {
    public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();
    /**
     * Static so the keyboard callbacks reach the focused field. Every keyboard callback casts it
     * to EditText.
     */
    public static View focusEditText;
    public static CarData carData;
    private static CustomDialogFragment noDamagesDialog;
    public VirtualCarMode virtualCarMode = null;
    public int type = 0;
    public int startType = 0;
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamages = new ArrayList<>();
    /**
     * Stays null until speed-check damages are loaded.
     */
    private ArrayList<pl.selvario.speedcheck.model.ModelCarDamage> speedCheckDamages = null;
    private ArrayList<pl.selvario.model.ModelCarDamage> listDamagesHistory = new ArrayList<>();
    private boolean noDamagesChecked;
    private NfcAdapter nfcAdapter;
    private ModelNfcCar nfcCar;
    private ModelNfcCar nfcCarServer;
    private boolean addToProfile = false;
    private Boolean isNameTemporary;
    private UniversalFieldsHelper universalFieldsHelper;
    private AdditionalFieldsFieldsHelper additionalFieldsFieldsHelper;
    private boolean reparkCheck;
    private boolean nfcStickerSynced = true;
    private boolean isNameChanged = false;
    private boolean isDamagesConfirmed = false;
    private Button btDone;

    /**
     * Returns true only when the scanned sticker (nfcCar) agrees with the form and with the server
     * copy (nfcCarServer). As a side effect it sets nfcStickerSynced and, on some paths,
     * isNameChanged.
     */
    private boolean isNfcCardSynced() {
        Log.v(TAG, "isNFCCardSynced");
        // With no NFC adapter, or NFC turned off, the sticker always counts as synced.
        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // This path returns false but leaves nfcStickerSynced true.
            if (nfcCar == null && nfcCarServer != null) {
                nfcStickerSynced = true;

                Log.v(TAG, "vip synced1");

                return false;
            }
            // With no sticker and no server copy, the flag is set only for a temporary name;
            // otherwise it keeps its previous value and the method returns true.
            if (nfcCar == null && nfcCarServer == null) {

                if (isNameTemporary != null && isNameTemporary) {
                    nfcStickerSynced = true;
                }
            }

            if (nfcCar != null) {
                // A plate mismatch means the sticker belongs to another car, so a sync is
                // required.
                if (!nfcCar.getPlate().equals(universalFieldsHelper.getCarPlateValue())) {
                    //sticker jest przypisany do wypoz.ogolnej. WYMAGANA SYNCHRONIZACJA
                    nfcStickerSynced = false;

                    Log.v(TAG, "vip synced2");

                    return false;
                } else {
                    List<ModelVip> vipList = nfcCar.getVips();
                    // When adding to a profile, the form's phone must already be on the sticker. A
                    // name mismatch here only marks isNameChanged and does not fail by itself.
                    if (addToProfile) {
                        boolean found = false;
                        //czy jest klient z numerem kontaktowym wypozyczenia
                        for (ModelVip modelVip : vipList) {
                            Log.v(TAG, "check:" + modelVip.getPhone() + ","
                                    + universalFieldsHelper.getPhoneString());

                            if (modelVip.getPhone()
                                    .equals(universalFieldsHelper.getPhoneString())) {
                                if (!modelVip.getName().equalsIgnoreCase(
                                        universalFieldsHelper.getLastNameFieldValue()) || !modelVip
                                        .getFirstName().equalsIgnoreCase(
                                                universalFieldsHelper.getFirstNameFieldValue())) {
                                    Log.v(TAG, "isNameChanged");
                                    isNameChanged = true;
                                }
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            nfcStickerSynced = false;
                            Log.v(TAG, "vip synced3");

                            return false;
                        }
                    }//if(addToProfile)
                    // A name mismatch for the matching phone is accepted when both short names
                    // agree ignoring case; otherwise the sticker needs a sync.
                    for (ModelVip modelVip : vipList) {
                        Log.v(TAG, "check1:" + modelVip.getPhone() + ","
                                + universalFieldsHelper.getPhoneString());
                        Log.v(TAG, "check2:" + modelVip.getName() + ","
                                + universalFieldsHelper.getLastNameFieldValue()
                        );
                        if (modelVip.getPhone().equals(universalFieldsHelper.getPhoneString())) {
                            //sticker dla wypozyczajacego - jest gab=DOBRZE
                            nfcStickerSynced = true;
                            if (!modelVip.getName().equalsIgnoreCase(
                                    universalFieldsHelper.getLastNameFieldValue()) || !modelVip
                                    .getFirstName().equalsIgnoreCase(
                                            universalFieldsHelper.getFirstNameFieldValue())) {
                                String shortNameForVip = nfcCar.getShortNameForVip(modelVip);
                                String shortName = getShortName();
                                if (shortNameForVip == null || shortName == null || !shortNameForVip
                                        .equalsIgnoreCase(shortName)) {
                                    isNameChanged = true;
                                    Log.v(TAG, "isNameChanged");
                                    Log.v(TAG, "vip synced4");
                                    return false;
                                }
                            }
                        }
                    }
                    //sprawdzanie dodatkowych pol
                    String[] additionalFieldsToSend = additionalFieldsFieldsHelper
                            .getAdditionalFieldsToSend(carData);
                    // The format is chosen from the first entry only. Without "_" the array is
                    // positional: entry i belongs to CompanyData.getCarFields().get(i).
                    boolean isAddFieldsId =
                            additionalFieldsToSend.length > 0 && additionalFieldsToSend[0]
                                .contains("_");
                    if (!isAddFieldsId) {
                        // Only dictionary-backed fields (localizedDictId != -1) with a non-empty
                        // value are compared. Fields past the end of the array are not checked.
                        for (int i = 0; i < CompanyData.getCarFields().size(); i++) {
                            String value = "";
                            if (i < additionalFieldsToSend.length) {
                                value = additionalFieldsToSend[i];
                                if ((CompanyData.getCarFields().get(i).getLocalizedDictId() != -1)
                                        && value.length() > 0) {
                                    long localizedDictId =
                                            CompanyData.getCarFields().get(i).getLocalizedDictId();
                                    long localizedDictItemId = CompanyData.getCarFields().get(i)
                                            .getLocalizedDictItemIdByValue(value);

                                    boolean found = false;
                                    // The sticker must hold a value with the same dictionary id
                                    // and item id, otherwise it needs a sync.
                                    for (ModelVipCarValue modelVipCarValue : nfcCar
                                            .getVipCarValues()) {
                                        if (modelVipCarValue.getLocalizedDictId() == localizedDictId
                                                && modelVipCarValue
                                                .getLocalizedDictItemId() == localizedDictItemId) {
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        nfcStickerSynced = false;
                                        Log.v(TAG, "vip synced5");
                                        return false;
                                    }
                                }
                            }
                        }
                    } else {
                        // Each entry here has the form "<prefix>_<addFieldsId>_<value>"; for
                        // "x_12_3" the field with getAddFieldsId() == 12 is checked against value
                        // "3". An entry without "_" gets id -1 and an empty value, so it is
                        // skipped. A non-numeric middle part makes Long.parseLong throw
                        // NumberFormatException.
                        for (int i = 0; i < additionalFieldsToSend.length; i++) {
                            String addFieldPosition = "";
                            long addFieldId = -1;
                            String[] split = additionalFieldsToSend[i].split("_");
                            if (split.length > 2) {
                                addFieldPosition = split[2];
                            }
                            if (split.length > 1) {
                                addFieldId = Long.parseLong(split[1]);
                            }
                            for (int j = 0; j < CompanyData.getCarFields().size(); j++) {
                                String value = "";
                                if ((CompanyData.getCarFields().get(j).getLocalizedDictId() != -1)
                                        && addFieldPosition.length() > 0
                                        && CompanyData.getCarFields().get(j).getAddFieldsId()
                                        == addFieldId) {
                                    value = addFieldPosition;
                                    long localizedDictId =
                                            CompanyData.getCarFields().get(j).getLocalizedDictId();
                                    long localizedDictItemId = CompanyData.getCarFields().get(j)
                                            .getLocalizedDictItemIdByValue(value);

                                    boolean found = false;
                                    for (ModelVipCarValue modelVipCarValue : nfcCar
                                            .getVipCarValues()) {
                                        if (modelVipCarValue.getLocalizedDictId() == localizedDictId
                                                && modelVipCarValue
                                                .getLocalizedDictItemId() == localizedDictItemId) {
                                            found = true;
                                        }
                                    }
                                    if (!found) {
                                        nfcStickerSynced = false;
                                        Log.v(TAG, "vip synced5");
                                        return false;
                                    }
                                }
                            }
                        }
                    }

                    // The sticker and the server copy must list the same number of VIPs before
                    // they are matched one by one.
                    if (nfcCarServer != null && nfcCarServer.getVips().size() != nfcCar.getVips()
                            .size()) {
                        nfcStickerSynced = false;
                        Log.v(TAG, "vip synced6");

                        return false;
                    }
                    if (nfcCarServer != null) {
                        // A server VIP counts as present when the phone matches and either both
                        // names match ignoring case or both short names match ignoring case.
                        for (ModelVip serverVip : nfcCarServer.getVips()) {
                            String shortNameForVip = nfcCarServer.getShortNameForVip(serverVip);
                            boolean found = false;
                            for (ModelVip carVip : nfcCar.getVips()) {
                                String carShortNameForVip = nfcCar.getShortNameForVip(carVip);
                                if ((carVip.getPhone().equals(serverVip.getPhone())
                                        && carVip.getName().equalsIgnoreCase(serverVip.getName())
                                        && carVip.getFirstName()
                                        .equalsIgnoreCase(serverVip.getFirstName())) || (
                                        carVip.getPhone().equals(serverVip.getPhone())
                                                && shortNameForVip != null
                                                && carShortNameForVip != null
                                                && shortNameForVip
                                                .equalsIgnoreCase(carShortNameForVip))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                nfcStickerSynced = false;
                                Log.v(TAG, "vip synced7");
                                return false;
                            }
                        }
                    }

                }//else
                nfcStickerSynced = true;
            }
        } else {
            nfcStickerSynced = true;
        }
        // isNameChanged is cleared only when the check passes.
        isNameChanged = false;
        return true;
    }

    private CarDamageInfo createCarDamageInfo() {
        CarDamageInfo carDamageInfo = new CarDamageInfo();

        carDamageInfo.setTicketNr(universalFieldsHelper.getTicketFieldValue());
        carDamageInfo.setPhoneNr(universalFieldsHelper.getOnlyPhoneString());
        return carDamageInfo;
    }

    private void setDamagesCount() {

        try {
            int damagesCount =
                    DamageUtils.INSTANCE.getDamagesCount(listDamages);

            // The "no damages" flag is shown only when type is not 1. Any exception is printed and
            // the count is left unchanged.
            if (noDamagesChecked && type != 1)
                universalFieldsHelper.setDamagesCount(damagesCount, true);
            else
                universalFieldsHelper.setDamagesCount(damagesCount, false);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Converts the loaded speed-check damages into arrival damages. Returns an empty list while
     * they are null.
     */
    private ArrayList<pl.selvario.model.ModelCarDamage> convertSpeedCheckDamages() {
        ArrayList<pl.selvario.model.ModelCarDamage> modelCarDamages = new ArrayList<>();
        if (speedCheckDamages != null) {
            for (pl.selvario.speedcheck.model.ModelCarDamage scCardamage : speedCheckDamages) {
                pl.selvario.model.ModelCarDamage modelCarDamage = new pl.selvario.model.ModelCarDamage();
                modelCarDamage.setSpeedCheckDamageId(scCardamage.getId());
                modelCarDamage.setDamageDescription(scCardamage.getDescription());

                // A missing coordinate becomes 0; intValue() drops the fraction, so 12.9 becomes
                // 12.
                int x = 0;
                int y = 0;
                if (scCardamage.getX() != null) {
                    x = scCardamage.getX().intValue();
                }
                if (scCardamage.getY() != null) {
                    y = scCardamage.getY().intValue();
                }
                modelCarDamage.setCarPlace(new Point(x, y));

                modelCarDamage.setDamageType(pl.selvario.model.ModelCarDamage.DamageType.ARRIVAL);

                // Photo URLs are copied only when the photo list is non-null.
                if (scCardamage.getPhotos() != null) {
                    for (ModelCarPhoto scCarPhoto : scCardamage.getPhotos()) {
                        PhotoData photoData = new PhotoData();
                        photoData.setCreationDate(scCarPhoto.getCreationDate());
                        photoData.setFilePath(scCarPhoto.getFilePath());
                        photoData.setTimestampAdded(true);
                        modelCarDamage.addPhotoToList(photoData);
                    }
                    modelCarDamage.setPhotoUrls(scCardamage.getPhotoUrls());
                }

                modelCarDamages.add(modelCarDamage);
            }
        }
        return modelCarDamages;
    }

    private void showDamagesActivity() {
        String ticket = universalFieldsHelper.isVTicket() ?
                "" : universalFieldsHelper.getTicketFieldValue();
        // The damages screen opens only when reparkCheck returns false. A virtual ticket is sent
        // as an empty string.
        if (ticket != null && !reparkCheck(ticket)) {

            DamagesActivity.DamagesActivityIntent damagesActivityIntent =
                    new DamagesActivity.DamagesActivityIntent(
                    (getActivity() == null) ? MainScreenActivity._instance : getActivity(),
                    listDamages,
                    listDamagesHistory,
                    createCarDamageInfo(),
                    pl.selvario.model.ModelCarDamage.DamageType.ARRIVAL,
                    type == 0 ? noDamagesChecked : true);

            // Request code 44 marks the damages screen result.
            startActivityForResult(damagesActivityIntent, 44);
        }
    }

    private void validateForm() {
        if (universalFieldsHelper != null && btDone != null) {
            // Done, check-in and save stay in step. They are enabled by a non-empty ticket, or, in
            // virtual-car mode, by type 1 or by type 0 with a non-empty baggage list.
            if ((universalFieldsHelper.getTicketFieldValue() != null &&
                    universalFieldsHelper.getTicketFieldValue().length() > 0) ||
                (virtualCarMode == VirtualCarMode.ENABLED_ON && ((type == 0 &&
                    !isBaggageListEmpty()) || type == 1))) {
                universalFieldsHelper.setCheckInButtonEnabled(true);
                btDone.setEnabled(true);
                universalFieldsHelper.setBtSaveEnabled(true);
            } else {
                universalFieldsHelper.setCheckInButtonEnabled(false);
                btDone.setEnabled(false);
                universalFieldsHelper.setBtSaveEnabled(false);
            }
        }
    }

    public void openNfcDialog(long nfcTag, ModelNfcCar nfcCar) {
        Intent intent = new Intent(
                getActivity(), NfcServer.class);
        intent.putExtra("KEY_EXTRA_NFC_TAG", nfcTag);
        // The car extra is omitted when nfcCar is null.
        if (nfcCar != null) {
            intent.putExtra("KEY_EXTRA_CAR_NFC", nfcCar);
        }
        // Request code 60 marks the NFC screen result.
        startActivityForResult(intent, 60);
    }

    @Override
    public void onCountryCodeSuccess(int phoneIndex) {
        universalFieldsHelper.setCountryCode(phoneIndex);

        focusEditText = universalFieldsHelper.getEtPhone();
        if (focusEditText != null) {
            // Runs after the current layout pass. The lambda reads the static field when it runs,
            // not when it was posted.
            focusEditText.post(() -> {
                focusEditText.requestFocus();
                //Open keyboard for smartphones
                if (MainScreenActivity.smartphone) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        InputMethodManager imm =
                                (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null) {
                            imm.toggleSoftInput(0, 0);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void keyboardNumpadAddChar(String c) {
        if (focusEditText != null && !focusEditText.isEnabled()) {
            return;
        }

        if (focusEditText == null) {
            return;
        }

        // Views tagged 200–299 take no numpad input. The tag must be an Integer, or the cast
        // throws ClassCastException.
        if (focusEditText.getTag() != null &&
                (int) focusEditText.getTag() >= 200 &&
                (int) focusEditText.getTag() < 300) {
            return;
        }

        EditText editText = (EditText) focusEditText;
        Editable editable = editText.getText();
        if (editable != null) {
            String text = editable.toString();
            // Text is always appended at the end, whatever the cursor position.
            editText.getText().insert(text.length(), c);

        }
        if (focusEditText == universalFieldsHelper.getEtTicket()) {
            if (CompanyData.isAnyPricingOfColor()) {
                setPricingOfColor(universalFieldsHelper.isVTicket() ? "" : universalFieldsHelper.getTicketFieldValue());
            }
            // A four-character ticket moves focus to the next field.
            if (universalFieldsHelper.getTicketFieldValue().length() == 4) {
                setNextFocus(ArrivalOrderViewItemType.TICKET);
            }
        }

        validateForm();
    }

    @Override
    public void keyboardNumpadDeleteChar() {
        if (focusEditText != null && !focusEditText.isEnabled()) {
            return;
        }

        if (focusEditText != null && (focusEditText.getTag() != null &&
                (int) focusEditText.getTag() >= 200 &&
                (int) focusEditText.getTag() < 300)) {
            return;
        }

        if (focusEditText != null) {
            EditText editText = (EditText) focusEditText;
            Editable editable = editText.getText();
            if (editable != null) {
                String text = editable.toString();
                if (text.length() > 0) {
                    text = text.substring(0, text.length() - 1);
                    editText.setText(text);
                }
            }
            if (focusEditText == universalFieldsHelper.getEtTicket()) {
                if (CompanyData.isAnyPricingOfColor()) {
                    setPricingOfColor(universalFieldsHelper.isVTicket() ? "" : universalFieldsHelper.getTicketFieldValue());
                }
                // This also runs after a delete, so removing the fifth character of a ticket moves
                // focus on.
                if (universalFieldsHelper.getTicketFieldValue().length() == 4) {
                    setNextFocus(ArrivalOrderViewItemType.TICKET);
                }
            }
        }

        validateForm();
    }

    @Override
    public void keyboardQwertyAddChar(String c) {
        if (focusEditText != null && !focusEditText.isEnabled()) {
            return;
        }

        if (focusEditText == null) {
            return;
        }

        // Unlike the numpad, the QWERTY keyboard has no tag filter, so it can type into fields
        // tagged 200–299.
        EditText editText = (EditText) focusEditText;
        Editable editable = editText.getText();
        if (editable != null) {
            String text = editable.toString();
            editText.getText().insert(text.length(), c);
        }

        validateForm();
    }

    @Override
    public void keyboardQwertDeleteChar() {
        if (focusEditText != null && !focusEditText.isEnabled()) {
            return;
        }

        // Delete is ignored for type 2, but the form is still validated.
        if (type != 2) {
            if (focusEditText != null) {
                EditText editText = (EditText) focusEditText;
                Editable editable = editText.getText();
                if (editable != null) {
                    String text = editable.toString();
                    if (text.length() > 0) {
                        text = text.substring(0, text.length() - 1);
                        editText.setText(text);
                    }
                }
            }
        }

        validateForm();
    }

    private boolean checkForNoDamages() {

        // Virtual-car mode skips every damage check.
        if (virtualCarMode == VirtualCarMode.ENABLED_ON) {
            return false;
        }

        // Checks run in order: confirm the listed damages (request 92), then wait for speed-check
        // damages, then ask about "no damages". Each returns true so the caller stops and waits
        // for the result.
        if (startType != 1 && !isDamagesConfirmed) {
            if (listDamages != null && !listDamages.isEmpty()) {
                startActivityForResult(ConfirmDamagesActivity.Companion.newInstance(getActivity(), listDamages), 92);
                return true;
            } else if (!isSpeedCheckDamagesFullyLoaded()) {
                showSpeedCheckDamagesLoadingDialog(SpeedCheckDamagesDialogFragment.DialogMode.CHECKOUT_DAMAGES, checkoutDamagesLoadingDialogCallback);
                return true;
            }
        }
        // The prompt appears when damage checks are enabled, "no damages" is not yet ticked, and
        // either the list is empty outside startType 1 or type is 2.
        if (CompanyData.isCheckDamageEnable() && !noDamagesChecked && ((listDamages.size() == 0 && startType != 1) || type == 2)) {
            noDamagesDialog =
                    new CustomDialogFragment(3, getString(R.string.damages),
                            getString(R.string.confirm_damages), getString(R.string.no_damages),
                            getString(R.string.damages), noDamagesDialogCallback, -1);

            // The dialog is not retained across configuration changes. It is held in a static
            // field shared by all instances.
            noDamagesDialog.setRetainInstance(false);
            noDamagesDialog.show(getFragmentManager(), "noDamagesDialog");
            return true;
        }
        return false;
    }
}
