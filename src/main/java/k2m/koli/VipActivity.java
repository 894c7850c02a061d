/*
 * Identifies a car's VIP sticker, either from an NFC tag or from a 9-digit number typed on the
 * numpad, and fetches the car through GetVipCar. It shows up to four VIP entries plus
 * dictionary-backed extra fields, and can rewrite the sticker. The update path writes an encoded
 * NDEF record to the tag and saves the same object through SaveVipObject at the same time. The
 * activity closes only after both report success. The shared state is nfcCarAll and the update
 * dialog, and the view fields used by getNfcCar exist only after generateVipList has run.
 */
package k2m.koli;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import k2m.koli.components.ComponentSingleVip;
import k2m.koli.components.ListButton;
import k2m.koli.components.NoSelectionEditText;
import k2m.koli.dialog.CountryCodeDialogFragment;
import k2m.koli.dialog.DialogUpdateSticker;
import k2m.koli.dialog.ListDialog;
import k2m.koli.model.CustomList;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelError;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.GetVipCar;
import k2m.koli.task.SaveVipObject;
import k2m.koli.utils.AdditionalFieldsHintAdapter;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

import org.apache.commons.lang3.text.WordUtils;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVip;
import pl.selvario.model.ModelVipCarValue;

/**
 * Acts as the NFC reader/writer subclass and as the callback target for the server fetch, the
 * numpad, the country code dialog and the server save, all on one instance.
 */
public class VipActivity extends NfcReaderWriterActivity implements GetVipCar.GetVipCarCallback, KeyboardNumpad.KeyboardNumpadCallback, CountryCodeDialogFragment.CountryCodeCallback, SaveVipObject.SaveVipObjectCallback {

    private static final String TAG = VipActivity.class.getSimpleName();
    private static final String KEY_EXTRA_NFC_CAR_ALL = "KEY_EXTRA_NFC_CAR_ALL";
    private static final String KEY_EXTRA_FORCE_WRITE = "KEY_EXTRA_FORCE_WRITE";
    private static final String KEY_EXTRA_STICKER_SUCCESS = "KEY_EXTRA_STICKER_SUCCESS";
    private static final String KEY_EXTRA_SERVER_SUCCESS = "KEY_EXTRA_SERVER_SUCCESS";
    private static final String TAG_DIALOG_UPDATE_STICKER = "TAG_DIALOG_UPDATE_STICKER";
    private Button btUpdateSticker;
    private Button btOK;
    private LinearLayout llLoading;
    private TextView tvInfo;
    private LinearLayout llVip;
    private NoSelectionEditText etSticker;
    /**
     * Car decoded from the last sticker read, kept so its VIPs can be merged into the server copy
     * or shown when the server fails.
     */
    private ModelNfcCar nfcCarTag;
    /**
     * Incremented on each completion callback and reset to zero after a full success.
     */
    private int countTaskSucess = 0;
    /**
     * Set after the first confirmation prompt for a blank, empty or unreadable tag, so that the
     * next tap of the same tag writes without asking again.
     */
    private boolean forceWrite = false;
    /**
     * Set by writeNdefSuccess and checked together with serverUpdateSuccess before the activity
     * closes.
     */
    private boolean stickerUpdateSuccess = false;
    private boolean serverUpdateSuccess = false;
    /**
     * A non-null value means the user started an update, so tag reads are treated as write targets
     * instead of lookups.
     */
    private DialogUpdateSticker dialogUpdateSticker;
    /**
     * Car currently being edited, also snapshotted from the screen on pause and on state save so
     * it survives rotation.
     */
    private ModelNfcCar nfcCarAll;
    private EditText etCarPlate;
    private EditText etVipNumber;
    private LinearLayout llVips;
    private LinearLayout llAdditionalFields;
    private LinearLayout llKeyboard;
    /**
     * VIPs queued by addVipToDelete, passed to SaveVipObject on the next sticker update.
     */
    private ArrayList<ModelVip> vipsToDelete = new ArrayList<>();
    /**
     * True only between onResume and onPause.
     */
    public static boolean active = false;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(Config.getThemeDialog());
        setContentView(R.layout.vip);

        if (Config.getTheme() == R.style.Theme_Dark) {
            Utils.textViewGradient(findViewById(R.id.tvTitle));
        }

        setDetecting(true);

        btUpdateSticker = findViewById(R.id.btUpdateSticker);
        btOK = findViewById(R.id.btOK);
        tvInfo = findViewById(R.id.tvInfo);
        llLoading = findViewById(R.id.llLoading);
        llVip = findViewById(R.id.llVip);
        llKeyboard = findViewById(R.id.llKeyboard);

        etSticker = findViewById(R.id.etSticker);
        // Input type 0 keeps the soft keyboard away, so the sticker number can only be entered
        // through the KeyboardNumpad callbacks.
        etSticker.setInputType(0);

        findViewById(R.id.btBack).setOnClickListener(v -> finish());

        // The button is enabled only once the field reaches exactly 9 characters, so the text
        // parses as a 9-digit sticker number.
        btOK.setOnClickListener(v -> {
            new GetVipCar(VipActivity.this, Long.parseLong(etSticker.getText().toString())).execute();
        });

        btUpdateSticker.setOnClickListener(v -> {
            // Both flags are cleared so a success from an earlier attempt cannot close the
            // activity on the next one.
            serverUpdateSuccess = false;
            stickerUpdateSuccess= false;

            if (llVips != null) {
                for (int i = 0; i < llVips.getChildCount(); i++) {
                    ComponentSingleVip comp = (ComponentSingleVip) llVips.getChildAt(i);
                    // An empty phone passes, because blank VIP slots are dropped when writing, but
                    // a typed phone must be valid before the dialog opens.
                    if (comp.getEditTextPhone().length() > 0) {
                        if (!comp.isPhoneNumerValid()){
                            ValetToast.Companion.makeText(this,
                                    getString(R.string.enter_valid_phone),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                    }
                }
            }

            // The open dialog switches readRawNdefMessages and readNonNdefMessage into write mode
            // for the next tag the user holds to the tablet.
            dialogUpdateSticker = new DialogUpdateSticker(getString(R.string.update_vip_sticker), getString(R.string.hold_tablet_to_sticker), 0);
            dialogUpdateSticker.show(getSupportFragmentManager(), TAG_DIALOG_UPDATE_STICKER);
        });

        new KeyboardNumpad(findViewById(R.id.keyboardNumeric), this, 2);

        // The update dialog is restored by its fragment tag along with the flags, so an update in
        // progress continues after recreation.
        if (savedInstanceState != null) {
            nfcCarAll = savedInstanceState.getParcelable(KEY_EXTRA_NFC_CAR_ALL);
            dialogUpdateSticker = (DialogUpdateSticker) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_UPDATE_STICKER);
            forceWrite = savedInstanceState.getBoolean(KEY_EXTRA_FORCE_WRITE);
            stickerUpdateSuccess = savedInstanceState.getBoolean(KEY_EXTRA_STICKER_SUCCESS);
            serverUpdateSuccess = savedInstanceState.getBoolean(KEY_EXTRA_SERVER_SUCCESS);
        }
    }


    @Override
    protected void onResume() {
        Log.v(TAG, "OnResume");
        active = true;
        // Rebuilds the list from the snapshot taken in onPause or onSaveInstanceState, hiding the
        // numpad because a car is already loaded.
        if (nfcCarAll != null) {
            tvInfo.setVisibility(View.GONE);
            llKeyboard.setVisibility(View.GONE);
            generateVipList(nfcCarAll);
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        active = false;
        super.onPause();
        // Passing false keeps every slot, blank ones included, so the screen comes back unchanged
        // when the activity resumes.
        if (nfcCarAll != null) {
            nfcCarAll = getNfcCar(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");

        // Refreshes the snapshot from the widgets before it is parcelled.
        if (nfcCarAll != null) {
            nfcCarAll = getNfcCar(false);
        }

        outState.putParcelable(KEY_EXTRA_NFC_CAR_ALL, nfcCarAll);
        outState.putBoolean(KEY_EXTRA_FORCE_WRITE, forceWrite);
        outState.putBoolean(KEY_EXTRA_SERVER_SUCCESS, serverUpdateSuccess);
        outState.putBoolean(KEY_EXTRA_STICKER_SUCCESS, stickerUpdateSuccess);
    }

    /**
     * Builds a single-record NDEF message whose payload is laid out as [language length][language
     * bytes][encoded car].
     */
    private NdefMessage writeNfc(ModelNfcCar nfcCar) throws Exception {
        Log.v("BeforeCompress", "writeNFCCar : " + nfcCar.toString());
        byte[] bies = nfcCar.toString().getBytes();
        for (int inta: bies) {
            Log.v("BeforeCompress", "" + inta);
        }

        // Encodes with the last entry of Config.vipKey, and the record id below stores that
        // entry's index so a reader can pick the same key.
        byte[] textBytes = nfcCar.toEncodedBytes(Config.vipKey[Config.vipKey.length-1]);
        byte[] langBytes = "en".getBytes("UTF-8");
        int langLength = langBytes.length;
        int textLength = textBytes.length;
        // With the language code "en" (2 bytes) and, for example, 40 encoded bytes, the payload is
        // 1 + 2 + 40 = 43 bytes, and the encoded car starts at offset 3.
        byte[] payload = new byte[1 + langLength + textLength];

        Log.v("Before Compress", "langBytes = " + pl.selvario.model.common.Utils.bytesToString(langBytes));
        Log.v("Before Compress", "textBytes = " + pl.selvario.model.common.Utils.bytesToString(textBytes));

        // set status byte (see NDEF spec for actual bits)
        payload[0] = (byte) langLength;

        // copy langbytes and textbytes into payload
        System.arraycopy(langBytes, 0, payload, 1, langLength);
        System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

        Log.v("Before Compress", "payload = " + pl.selvario.model.common.Utils.bytesToString(payload));
        Log.v(TAG, "payload size write:" + payload.length);

        // Written as TNF_UNKNOWN with a one-byte id holding the key index; readRawNdefMessages
        // relies on both to choose its decode branch and key.
        NdefRecord recordNFC = new NdefRecord(NdefRecord.TNF_UNKNOWN,
                null,
                ByteBuffer.allocate(1).put((byte)(Config.vipKey.length-1)).array(),
                payload);

        Log.v(TAG, "payload size write:" + Arrays.toString(recordNFC.getPayload()));
        NdefRecord[] records = {recordNFC};
        NdefMessage message = new NdefMessage(records);
        return message;
    }

    /**
     * Starts the tag write and the server save together; each reports back separately and
     * checkIsUpdateSuccess closes the activity once both have succeeded.
     */
    private void writeSticker() {
        // Passing true leaves out VIP slots without a valid phone, so blank slots are neither
        // written to the tag nor sent to the server.
        nfcCarAll = getNfcCar(true);

        try {
            dialogUpdateSticker.setMessage(getString(R.string.sticker_update_progress));
            dialogUpdateSticker.showProgressDialog();
            // Success or failure of the tag write arrives later through writeNdefSuccess or one of
            // the writeNdef error callbacks.
            write(writeNfc(nfcCarAll), getIntent());
            new SaveVipObject(this, nfcCarAll, vipsToDelete).execute();
        } catch (Exception e) {
            // The server save is not started when encoding or writing throws here, and the dialog
            // shows the update error instead.
            e.printStackTrace();
            dialogUpdateSticker.setMessage(getString(R.string.error_sticker_update));
        }
    }

    /**
     * Collects the car from the widgets built by generateVipList, so it can run only after that
     * method has set etCarPlate, etVipNumber, llVips and llAdditionalFields.
     */
    private ModelNfcCar getNfcCar(boolean writeSticker) {
        ModelNfcCar nfcCar = new ModelNfcCar();
        nfcCar.setPlate(etCarPlate.getText().toString());
        nfcCar.setNfcTag(Long.parseLong(etVipNumber.getText().toString()));
        ArrayList<ModelVip> vips = new ArrayList<>();
        for (int i = 0; i < llVips.getChildCount(); i++) {
            ComponentSingleVip comp = (ComponentSingleVip) llVips.getChildAt(i);
            // When writing the sticker, only slots with a non-empty, valid phone are kept;
            // otherwise all four slots are kept so the UI state round-trips.
            if ((writeSticker && comp.getEditTextPhone().length() > 0 && comp.isPhoneNumerValid()) || !writeSticker) {
                vips.add(comp.getVip());
            }
        }
        nfcCar.setVips(vips);

        ArrayList<ModelVipCarValue> vipCarValues = new ArrayList<>();
        for (int i = 0; i < llAdditionalFields.getChildCount(); i++) {
            // Each child of llAdditionalFields is a row holding up to two field containers; in
            // each container, child 0 is the label and child 1 is the input.
            for(int y =0 ; y<((LinearLayout) llAdditionalFields.getChildAt(i)).getChildCount(); y++) {

                if((((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(y)).getChildAt(1)) instanceof ListButton){

                    ListButton btn = (ListButton) ((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(y)).getChildAt(1);
                    // An id of -1 means the default "select one" value is still shown, so no value
                    // is stored for that dictionary.
                    if (btn.getSelectedDictionaryItemId() != -1) {
                        ModelVipCarValue vipCarValue = new ModelVipCarValue();
                        vipCarValue.setLocalizedDictId(btn.getDictionaryId());
                        vipCarValue.setLocalizedDictItemId(btn.getSelectedDictionaryItemId());
                        vipCarValues.add(vipCarValue);
                    }
                } else {
                    AutoCompleteTextView autoCompl = (AutoCompleteTextView) ((LinearLayout) ((LinearLayout) llAdditionalFields.getChildAt(i)).getChildAt(y)).getChildAt(1);
                    // The tag holds the CustomList chosen or matched for the typed text; a null
                    // tag means nothing valid was entered, so the field is skipped.
                    if(autoCompl.getTag()!= null) {

                        CustomList customList = (CustomList) autoCompl.getTag();
                        ModelVipCarValue vipCarValue = new ModelVipCarValue();
                        vipCarValue.setLocalizedDictId(customList.getLocalizedDictId());
                        vipCarValue.setLocalizedDictItemId(customList.getLocalizedDictItemId());
                        vipCarValues.add(vipCarValue);
                    }
                }
            }
        }
        nfcCar.setVipCarValues(vipCarValues);

        return nfcCar;
    }

    /**
     * Queues a VIP for removal; the list is sent with the next SaveVipObject.
     */
    public void addVipToDelete(ModelVip vip) {
        vipsToDelete.add(vip);
    }

    @Override
    protected void readRawNdefMessages(NdefMessage[] messages)
    {
        for (NdefMessage message: messages) {
            Log.v(TAG, "read message = " + message.toString());
        }

        // Only the first record of the first message is examined; later records and messages are
        // only logged.
        if (messages.length > 0) {
            if (messages[0] != null) {
                if (messages[0].getRecords().length > 0){
                    if (messages[0].getRecords()[0] != null) {
                        NdefRecord record = messages[0].getRecords()[0];

                        byte[] payload = record.getPayload();
                        Log.v(TAG, "read payload bytes = " + pl.selvario.model.common.Utils.bytesToString(payload));
                        Log.v(TAG, "read payload unsigned bytes = " + pl.selvario.model.common.Utils.bytesToUnsignedString(payload));
                        Log.v(TAG, "read payload hex = " + pl.selvario.model.common.Utils.bytesToHex(payload));

                        int keyId;
                        boolean tag_vip = false;
                        try {
                            // The record id's first byte selects the Config.vipKey entry used to
                            // decode; if reading it throws, the last key is assumed, which matches
                            // what writeNfc writes.
                            keyId = ByteBuffer.wrap(record.getId()).get();
                            Log.v(TAG, "KeyId:" + keyId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            keyId = Config.vipKey.length - 1;
                        }
                        Log.v(TAG, "Record get tnf:" + record.getTnf());
                        Log.v(TAG, "Record get type:" + record.getType());
                        // Only well-known, unknown and empty TNFs are accepted; anything else is
                        // reported as an incorrect sticker.
                        if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN || record.getTnf() == NdefRecord.TNF_UNKNOWN || record.getTnf() == NdefRecord.TNF_EMPTY) {
                            String nfcRecord = "0";
                            Long tmpNfcTag = new Long(0);
                            // A plain NDEF text record follows the standard layout: bit 7 of the
                            // status byte selects UTF-16 over UTF-8, and the low 6 bits give the
                            // language code length.
                            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {

                                String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                                int languageCodeLength = payload[0] & 63;
                                try {
                                    nfcRecord = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                                    // A 12-character text starting with "TEZ" leaves a 9-digit
                                    // sticker number, for example "TEZ123456789" gives 123456789.
                                    if (nfcRecord.length() == 12 && nfcRecord.startsWith("TEZ")) {
                                        tmpNfcTag = Long.parseLong(nfcRecord.replace("TEZ", ""));
                                        nfcCarTag = new ModelNfcCar(tmpNfcTag);
                                    } else if (nfcRecord.startsWith("TEZVIP3") && nfcRecord.length() == 15) {
                                        String vip = nfcRecord.replace("TEZVIP", "");
                                        if (TextUtils.isDigitsOnly(vip)) {
                                            tag_vip = true;
                                            long vipCard = Long.valueOf(vip);
                                            Log.v(TAG, "VIP CARD: " + vipCard);
                                            startActivity(VipCardActivity.Companion.newInstance(this, vipCard, true));
                                        }
                                    }
                                    Log.v(TAG, "1. nfcRecord: " + nfcRecord + " tmpNfcTag: " + tmpNfcTag);
                                } catch (UnsupportedEncodingException | NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else if (record.getTnf() == NdefRecord.TNF_UNKNOWN) {

                                try {

                                    // Skips 3 bytes, which are the status byte plus the two-byte
                                    // "en" written by writeNfc, then decrypts the rest with the
                                    // key chosen from the record id.
                                    nfcCarTag = ModelNfcCar.parseEncodedBytes(Arrays.copyOfRange(payload,3, payload.length), Config.vipKey[keyId]);
                                    tmpNfcTag = nfcCarTag.getNfcTag();
                                    Log.v(TAG, "nfctag: " + nfcCarTag.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Only TNF_EMPTY reaches this branch; during an update it is
                                // treated as a blank sticker, where the first tap asks for
                                // confirmation and the next one writes.
                                if (dialogUpdateSticker != null) {
                                    if (forceWrite) {
                                        writeSticker();
                                    } else {
                                        dialogUpdateSticker.setMessage(getString(R.string.make_sure_sticker_number) + etVipNumber.getText().toString()
                                                + ".\n" + getString(R.string.then_place_tablet));
                                        forceWrite = true;
                                    }
                                    return;
                                }
                            }

                            Log.v(TAG, "2. nfcRecord: " + nfcRecord + " tmpNfcTag: " + tmpNfcTag);
                            // Any value below 100000000 has fewer than 9 digits, including the 0
                            // left when parsing failed, so it is treated as not a valid sticker
                            // number.
                            if (tmpNfcTag < 100000000) {
                                if (dialogUpdateSticker != null) {
                                    if (forceWrite) {
                                        writeSticker();
                                    } else {
                                        dialogUpdateSticker.setMessage(getString(R.string.make_sure_sticker_number) + etVipNumber.getText().toString()
                                                + ".\n" + getString(R.string.then_place_tablet));
                                        forceWrite = true;
                                    }
                                    return;
                                } else if(!tag_vip) {
                                    ValetToast.Companion.makeText(this, getString(R.string.error_read_vip_sticker), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (dialogUpdateSticker != null) {
                                    // During an update, the tag is written only when its number
                                    // equals the one shown in etVipNumber; a different sticker
                                    // only triggers the reminder message.
                                    if (tmpNfcTag == Long.parseLong(etVipNumber.getText().toString())) {
                                        writeSticker();
                                    } else {
                                        dialogUpdateSticker.setMessage(getString(R.string.make_sure_sticker_number) + etVipNumber.getText().toString()
                                                + ".\n" + getString(R.string.then_place_tablet));
                                    }
                                } else {
                                    // Outside an update, a valid sticker number triggers the
                                    // server lookup for that car.
                                    new GetVipCar(VipActivity.this, tmpNfcTag).execute();
                                }

                            }
                        } else {
                            ValetToast.Companion.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void readEmptyNdefMessage() {
        Log.v(TAG, "readEmptyNdefMessage");
        // An NDEF tag with no messages is reported as empty and is never written from here.
        ValetToast.Companion.makeText(this, getString(R.string.vip_sticker_empty), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void readNonNdefMessage() {
        Log.v(TAG, "readNonNdefMessage");
        // A tag without NDEF data is accepted as a write target during an update, after the same
        // two-tap confirmation used for blank stickers.
        if (dialogUpdateSticker != null) {
            if (forceWrite) {
                writeSticker();
            } else {
                dialogUpdateSticker.setMessage(getString(R.string.make_sure_sticker_number) + etVipNumber.getText().toString()
                        + ".\n" + getString(R.string.then_place_tablet));
                forceWrite = true;
            }
        } else {
            ValetToast.Companion.makeText(this, getString(R.string.error_read_vip_sticker), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onNfcFeatureNotFound() {

    }

    @Override
    protected void onNfcStateChange(boolean enabled) {

    }

    @Override
    protected void onNfcStateEnabled() {

    }

    @Override
    protected void onNfcStateDisabled() {

    }

    @Override
    protected NdefMessage createNdefMessage() {
        // Returns null, so no message is offered by this path; writes go through write() with the
        // message built in writeSticker.
        return null;
    }

    @Override
    protected void writeNdefFailed(Exception e) {
        ValetToast.Companion.makeText(this, getString(R.string.error_sticker_update), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefNotWritable() {
        ValetToast.Companion.makeText(this, getString(R.string.sticker_not_writable), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefTooSmall(int i, int i1) {
        ValetToast.Companion.makeText(this, getString(R.string.not_enough_space_sticker), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefCannotWriteTech() {
        ValetToast.Companion.makeText(this, getString(R.string.cant_write_sticker), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefSuccess() {
        // Marks the tag half of the update done, and the server half is tracked separately in
        // serverUpdateSuccess.
        stickerUpdateSuccess = true;
        checkIsUpdateSuccess();
    }

    @Override
    public void onGetVipCarPreExecute() {
        tvInfo.setVisibility(View.GONE);
        llLoading.setVisibility(View.VISIBLE);
        llVip.setVisibility(View.GONE);
        llKeyboard.setVisibility(View.GONE);
        btUpdateSticker.setVisibility(View.GONE);
    }

    @Override
    public void onGetVipCarSuccess(final ModelNfcCar nfcCar, ArrayList<NfcServer.VipMessage> receivedMessages) {
        ArrayList<ModelVip> vipsToAdd = new ArrayList<>();

        // VIPs that are on the sticker but absent from the server result, compared by phone, are
        // appended, so for example a sticker VIP with a new phone is kept next to the server's
        // list.
        if (nfcCarTag != null) {
            for (ModelVip vip : nfcCarTag.getVips()) {
                boolean isThere = false;
                for (ModelVip vipAll : nfcCar.getVips()) {
                    if (vipAll.getPhone().equals(vip.getPhone())) {
                        isThere = true;
                    }
                }
                if (!isThere) {
                    vipsToAdd.add(vip);
                }
            }
        }
        // The server object becomes the edited car, and the merged VIPs are added to its own list.
        nfcCarAll = nfcCar;
        nfcCarAll.getVips().addAll(vipsToAdd);

        llLoading.setVisibility(View.GONE);
        generateVipList(nfcCarAll);
    }

    @Override
    public void onGetVipCarServerError(int statusCode, long receivedNfc) {
        llLoading.setVisibility(View.GONE);

        // Status 2006 for a number that starts with "TEZVIP3" or "3" is taken as a VIP card rather
        // than a car, so the card screen opens and this activity finishes.
        if (statusCode == 2006 && (etSticker.getText().toString().startsWith("TEZVIP3")||etSticker.getText().toString().startsWith("3"))) {
            LinearLayout containerbg = findViewById(R.id.container);
            containerbg.setVisibility(View.GONE);
            long vipCard;
            if (!etSticker.getText().toString().isEmpty()) {
                vipCard = Long.valueOf(etSticker.getText().toString().replace("TEZVIP", ""));
            } else {
                vipCard = receivedNfc;
            }
            Log.v(TAG, "VIP CARD: " + vipCard);
            startActivity(VipCardActivity.Companion.newInstance(this, vipCard, true));
            finish();
        } else {
            // For every other status only a connection message is shown.
            tvInfo.setText(getString(R.string.cant_connect_to_server));
        }

        tvInfo.setVisibility(View.VISIBLE);
        // If a sticker was read, its decoded contents are shown, so the car can still be viewed
        // from the tag alone.
        if (nfcCarTag != null) {
            newTagDetected(nfcCarTag);
        }
    }

    /**
     * Same merge as onGetVipCarSuccess, but the result is shown without server data and the info
     * text is hidden.
     */
    public void newTagDetected(ModelNfcCar nfcCar) {
        ArrayList<ModelVip> vipsToAdd = new ArrayList<>();

        if (nfcCarTag != null) {
            for (ModelVip vip : nfcCarTag.getVips()) {
                boolean isThere = false;
                for (ModelVip vipAll : nfcCar.getVips()) {
                    if (vipAll.getPhone().equals(vip.getPhone())) {
                        isThere = true;
                    }
                }
                if (!isThere) {
                    vipsToAdd.add(vip);
                }
            }
        }
        nfcCarAll = nfcCar;
        nfcCarAll.getVips().addAll(vipsToAdd);

        llLoading.setVisibility(View.GONE);
        tvInfo.setVisibility(View.GONE);
        generateVipList(nfcCarAll);
    }

    private void generateVipList(ModelNfcCar nfcCar) {

        Log.v(TAG,"execute generate vip list");
        // Looks up the views on every call, and clears both containers so repeated calls from
        // onResume never duplicate rows.
        etCarPlate = findViewById(R.id.etCarPlate);
        etVipNumber = findViewById(R.id.etVipNumber);
        llVips = findViewById(R.id.llVips);
        llAdditionalFields = findViewById(R.id.llAdditionalFields);
        llVips.removeAllViews();
        llAdditionalFields.removeAllViews();


        etCarPlate.setText(nfcCar.getPlate());
        etVipNumber.setText(Long.toString(nfcCar.getNfcTag()));

        LinearLayout.LayoutParams llpVips = new LinearLayout.LayoutParams(Utils.convertDpToPixel(110.0f, this), ViewGroup.LayoutParams.WRAP_CONTENT);
        llpVips.setMargins(0, 0,  Utils.convertDpToPixel(1.0f, this), 0);
        LinearLayout.LayoutParams llpVip = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams llpEtPhone = new LinearLayout.LayoutParams(Utils.convertDpToPixel(200.0f, this), ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams llpCarPlateVip = new LinearLayout.LayoutParams(Utils.convertDpToPixel(70.0f, this), ViewGroup.LayoutParams.MATCH_PARENT);
        llpCarPlateVip.setMargins(0, 0,  Utils.convertDpToPixel(1.0f, this), 0);

        // Always creates four VIP slots; slots beyond the car's VIP count stay empty, and entries
        // past the fourth are not shown.
        for ( int i = 0; i < 4; i++) {
            ComponentSingleVip cmpVip = new ComponentSingleVip(this);
            if (nfcCar.getVips().size() > i) {
                Log.v(TAG,"set vip, " + nfcCar.getVips().get(i).getName());
                cmpVip.setVip(nfcCar.getVips().get(i));

            }
            // Odd slots (the second and fourth) get a transparent background, giving alternating
            // row shading.
            if (i % 2 == 1) {
                cmpVip.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
            llVips.addView(cmpVip);
        }

        LinearLayout.LayoutParams llpRow = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        LinearLayout holder = null;
        int index = 0;
        for ( ModelCarField additionalField: CompanyData.getCarFields()) {
            // Only fields with localized dictionary id 1 or 2 are shown here.
            if (additionalField.getLocalizedDictId() == 1 || additionalField.getLocalizedDictId() == 2) {
                if (additionalField != null) {
                    // The index counts shown fields from 1 and drives the two-per-row grouping
                    // below.
                    index++;

                    LinearLayout llAdditionalField = new LinearLayout(this);
                    // On smartphones the label sits above the input; otherwise the two sit side by
                    // side, and the shared layout params are changed accordingly.
                    if(MainScreenActivity.smartphone) {
                        llAdditionalField.setGravity(Gravity.CENTER);
                        llAdditionalField.setOrientation(LinearLayout.VERTICAL);

                        int margin = Utils.convertDpToPixel(2.0f,this);
                        int marginTop = Utils.convertDpToPixel(5.0f, this);
                        llpVip.setMargins(0, 0,0,margin);
                        llpRow.setMargins(margin,margin,margin,margin);
                    } else{
                        llpVip.setMargins(0, 0, Utils.convertDpToPixel(5.0f, this), 0);
                    }
                    llAdditionalField.setLayoutParams(llpRow);

                    TextView tvAdditionalField = new TextView(this);
                    tvAdditionalField.setText(additionalField.getFieldName() + ":");
                    tvAdditionalField.setLayoutParams(llpVip);

                    // Fields that are not look-up-and-narrow use a ListButton picker; the others
                    // use a filtered AutoCompleteTextView.
                    if (!additionalField.isLookUpAndNarrow()) {
                        final ListButton button = new ListButton(VipActivity.this, null, R.attr.Button_Custom, null, additionalField.getCustomList());
                        button.setDictionaryId(additionalField.getLocalizedDictId());
                        // A stored value preselects the matching item and its id; without one the
                        // button shows "select one" with id -1, which getNfcCar skips.
                        ModelVipCarValue vipCarValue = nfcCar.findVipCarValueByDictionaryId(additionalField.getLocalizedDictId());
                        if (vipCarValue != null) {
                            Log.v(TAG, "value:" + additionalField.getLocalizedDictItemValueById(vipCarValue.getLocalizedDictItemId()));
                            button.setSelectedValue(additionalField.getLocalizedDictItemValueById(vipCarValue.getLocalizedDictItemId()));
                            button.setSelectedDictionaryItemId(vipCarValue.getLocalizedDictItemId());
                        } else {
                            button.setSelectedValue(getString(R.string.select_one));
                            button.setSelectedDictionaryItemId(-1);
                        }

                        final ModelCarField listField = additionalField;

                        button.setOnClickListener(view -> {
                            new ListDialog(listField, new ListDialog.ListDialogCallback() {
                                @Override
                                public void setValue(String value) {

                                    ((ListButton) view).setSelectedValue(value);
                                    // Both the shown text and the dictionary item id are updated,
                                    // because getNfcCar reads only the id.
                                    button.setSelectedDictionaryItemId(listField.getLocalizedDictItemIdByValue(value));
                                }

                                @Override
                                public void onListDialogClose() {

                                }
                            }).show(getSupportFragmentManager(), "ListDialog");
                        });

                        llAdditionalField.addView(tvAdditionalField);
                        llAdditionalField.addView(button);


                    } else {

                        final AutoCompleteTextView autocomplete=new AutoCompleteTextView(this);

                        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                        int dp = Utils.convertDpToPixel(3.0f, VipActivity.this);
                        textViewParams.setMargins(dp, 0, dp * 2, 0);
                        autocomplete.setLayoutParams(textViewParams);
                        final AdditionalFieldsHintAdapter aAdapter = new AdditionalFieldsHintAdapter(VipActivity.this,R.layout.additional_field_hint_item, additionalField.getCustomList());
                        autocomplete.setAdapter(aAdapter);
                        // Suggestions appear after 2 typed characters.
                        autocomplete.setThreshold(2);

                        ModelVipCarValue vipCarValue = nfcCar.findVipCarValueByDictionaryId(additionalField.getLocalizedDictId());

                        //to set autocomplete text.
                        if(vipCarValue!=null){

                            // Restores a saved value by finding the CustomList with the same item
                            // id, and keeps it in the view tag for getNfcCar.
                            CustomList selectedCustom = null;
                            for(CustomList custom : additionalField.getCustomList()) {
                                if(custom.getLocalizedDictItemId()==vipCarValue.getLocalizedDictItemId()){
                                    selectedCustom = custom;
                                    break;
                                }
                            }
                            if(selectedCustom!=null){
                                autocomplete.setText(selectedCustom.getValue());
                                autocomplete.setTag(selectedCustom);
                            }
                        }

                        // Picking a suggestion stores that CustomList in the tag, which is what
                        // getNfcCar reads.
                        autocomplete.setOnItemClickListener((parent, arg1, pos, id) -> autocomplete.setTag(aAdapter.getItem(pos)));
                        autocomplete.setOnFocusChangeListener((v, hasFocus) -> {
                            if(!hasFocus){
                                // On focus loss, text not in the list is retried fully capitalised
                                // (for example "dark blue" becomes "Dark Blue" if that is listed);
                                // otherwise it is cleared.
                                if(!additionalField.getStringCustomList().contains(autocomplete.getText().toString())){
                                    if(additionalField.getStringCustomList().contains(WordUtils.capitalizeFully(autocomplete.getText().toString()))){
                                        autocomplete.setText(WordUtils.capitalizeFully(autocomplete.getText().toString()));
                                    }else autocomplete.setText("");
                                }
                                String text = autocomplete.getText().toString();
                                CustomList current = (CustomList) autocomplete.getTag();
                                // Re-syncs the tag with the final text, so edited or cleared text
                                // cannot leave a stale selection; no match leaves a null tag.
                                if (current == null || !text.equals(current.getValue())) {
                                    CustomList matched = null;
                                    for (CustomList custom : additionalField.getCustomList()) {
                                        if (text.equals(custom.getValue())) {
                                            matched = custom;
                                            break;
                                        }
                                    }
                                    autocomplete.setTag(matched);
                                }

                            }
                        });

                        llAdditionalField.addView(tvAdditionalField);
                        llAdditionalField.addView(autocomplete);
                    }

                    // Odd indexes open a new horizontal row, so fields 1 and 2 share the first
                    // row, field 3 starts the second, and so on.
                    if (index%2 != 0) {
                        holder = new LinearLayout(this);
                        holder.setOrientation(LinearLayout.HORIZONTAL);
                        holder.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                        llAdditionalFields.addView(holder);
                    }
                    holder.addView(llAdditionalField);

                }
            }
        }

        llVip.setVisibility(View.VISIBLE);
        btUpdateSticker.setVisibility(View.VISIBLE);

        // Must run after all widgets exist, since it disables them by walking the same view tree.
        disableEditable(nfcCar.getNfcTag());

    }

    private void disableEditable(long nfcTag) {
        // Without the xpress sticker right, the plate, extra fields and VIPs become read-only and
        // the update button is hidden.
        if (!CompanyData.getAccessRights().isXpressStickerEnabled()) {
            etCarPlate.setEnabled(false);
            for (int i = 0; i < llAdditionalFields.getChildCount(); i++) {
                LinearLayout ll = (LinearLayout) llAdditionalFields.getChildAt(i);
                for (int j = 0; j < ll.getChildCount(); j++) {
                    LinearLayout ll2 = (LinearLayout) ll.getChildAt(j);
                    for (int k = 0; k < ll2.getChildCount(); k++) {
                        ll2.getChildAt(k).setEnabled(false);
                    }
                }
            }
            for (int i = 0; i < llVips.getChildCount(); i++) {
                ComponentSingleVip cmpVip = (ComponentSingleVip) llVips.getChildAt(i);
                cmpVip.setEditable(false);
            }
            btUpdateSticker.setVisibility(View.GONE);
        } else {
            // With the right but without term tenants, VIPs are locked only when the local
            // database holds a ticket for this sticker number.
            if (!CompanyData.getAccessRights().isTermTenantsEnabled()) {
                if (DatabaseHelper.getInstance(this).getVTicketByNFC(String.valueOf(nfcTag)) != null) {
                    for (int i = 0; i < llVips.getChildCount(); i++) {
                        ComponentSingleVip cmpVip = (ComponentSingleVip) llVips.getChildAt(i);
                        cmpVip.setEditable(false);
                    }
                }
            }
        }
    }



    @Override
    public void keyboardNumpadAddChar(String character) {
        String tmpSticker = etSticker.getText().toString()+character;
        etSticker.setText(tmpSticker);
        // OK is enabled only at exactly 9 characters; the numpad does not cap the length.
        if (tmpSticker.length() == 9) {
            btOK.setEnabled(true);
        }
    }

    @Override
    public void keyboardNumpadDeleteChar() {
        String oldStickerValue = etSticker.getText().toString();
        if (oldStickerValue.length() > 0) {
            etSticker.setText(oldStickerValue.substring(0, oldStickerValue.length()-1));
        }
        // OK is disabled for any length other than 9, and the empty append then re-enables it if
        // the field is back at exactly 9.
        if (etSticker.length() != 9) {
            btOK.setEnabled(false);
        }
        keyboardNumpadAddChar("");
    }

    @Override
    public void keyboardNumpadDeleteCharLongPress() {
    }

    @Override
    public void keyboardNumpadOK() {
        // Clears the typed number and disables OK; the empty append leaves the field as it is.
        etSticker.setText("");
        btOK.setEnabled(false);
        keyboardNumpadAddChar("");
    }

    @Override
    public void onCountryCodeSuccess(int nack) {
    }

    @Override
    public void onCountryCodeFailure() {
    }

    @Override
    public void onCountryCodeClose() {
    }

    @Override
    public void onSaveVipObjectPreExecute() {

    }

    @Override
    public void onSaveVipObjectSuccess() {
        // Marks the server half done; whichever of the two callbacks arrives second will close the
        // activity.
        serverUpdateSuccess = true;
        checkIsUpdateSuccess();
    }

    @Override
    public void onSaveVipObjectError(ModelError error) {
        // Only the message changes, so the dialog stays open and the activity does not finish.
        dialogUpdateSticker.setMessage(getString(R.string.save_on_server_error));
    }

    private void checkIsUpdateSuccess() {
        countTaskSucess++;
        // Finishes only when both the tag write and the server save have succeeded, clearing
        // forceWrite and the counter first so they do not carry over.
        if (serverUpdateSuccess && stickerUpdateSuccess) {
            dialogUpdateSticker.dismissAllowingStateLoss();
            ValetToast.Companion.makeText(this,
                    getString(R.string.sticker_update_success),
                    Toast.LENGTH_SHORT)
                    .show();
            countTaskSucess = 0;
            forceWrite = false;
            finish();
        }
    }
}
