/*
 * Shows a tenant's details from a ModelTenantVipCar intent extra as an editable form, then
 * programs an NFC sticker and, if chosen, a key chain, and saves the tenant through SaveTenant.
 * onCreate builds the form in prepareView. The Done button validates and opens
 * KeyChainActionDialogFragment, whose answer in onKeyChainAction sets the four program/print flags
 * and opens DialogUpdateSticker. While that dialog exists, each tag read callback picks between
 * asking for confirmation, writing the sticker or writing the key chain; with no dialog, a valid
 * sticker read fills the form instead. The NFC write result and the server save both report to
 * checkIsUpdateSuccess, which counts them and moves on at two.
 */
package k2m.koli

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentTransaction

import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Arrays

import k2m.koli.components.ComponentSingleDriver
import k2m.koli.components.ListButton
import k2m.koli.components.NoSelectionAutoCompleteEditText
import k2m.koli.components.NoSelectionEditText
import k2m.koli.dialog.CountryCodeDialogFragment
import k2m.koli.dialog.CustomDialogFragment
import k2m.koli.dialog.DialogUpdateSticker
import k2m.koli.dialog.KeyChainActionDialogFragment
import k2m.koli.model.CustomList
import k2m.koli.model.ModelCarField
import k2m.koli.model.ModelError
import k2m.koli.model.ModelKeyChain
import k2m.koli.nfc.NfcReaderWriterActivity
import k2m.koli.task.SaveTenant
import k2m.koli.task.SaveVipObject
import k2m.koli.utils.AdditionalFieldsHintAdapter
import k2m.koli.utils.Config
import k2m.koli.utils.CountryCode
import k2m.koli.utils.PhoneFormatterNew
import k2m.koli.utils.ValetToast

import kotlin.jvm.internal.Ref

import pl.selvario.model.ModelDriver
import pl.selvario.model.ModelNfcCar
import pl.selvario.model.ModelTenant
import pl.selvario.model.ModelTenantVipCar
import pl.selvario.model.ModelVip
import pl.selvario.model.ModelVipCarValue
import pl.selvario.model.common.Utils

/**
 * Acts as the NFC reader/writer, the country-code picker callback, the key-chain action listener
 * and the save callback, so every step of the programming flow comes back to this activity.
 */
class TenantDetailsActivity : NfcReaderWriterActivity(), CountryCodeDialogFragment.CountryCodeCallback, KeyChainActionDialogFragment.OnKeyChainActionListener, SaveVipObject.SaveVipObjectCallback {

    /**
     * Dismissed together with the update dialog in checkIsUpdateSuccess when neither a sticker nor
     * a key chain is being programmed; the safe call makes the dismiss a no-op while it is null.
     */
    private var progressDialog: CustomDialogFragment? = null
    /**
     * Non-null while a programming step is open; every read callback tests it to choose between
     * writing to the tag and loading the tag's data into the form.
     */
    private var dialogUpdateSticker: DialogUpdateSticker? = null
    /**
     * Counts finished steps: writeNdefSuccess and onSaveVipObjectSuccess each add one through
     * checkIsUpdateSuccess. Done and all three check-in dialog answers reset it to 0.
     */
    private var countTaskSucess = 0
    /**
     * Set once the user has been asked to confirm the sticker number, so the next tap writes
     * without asking again; checkIsUpdateSuccess also sets it when switching from sticker to key
     * chain.
     */
    private var forceWrite = false
    /**
     * Built from the form by writeSticker. getKeyChain reads it later for the key chain, and the
     * Yes answer of the check-in dialog returns it as the activity result.
     */
    private var nfcCarAll: ModelNfcCar? = null
    /**
     * Car decoded from the last readable tag. It is only assigned when decoding succeeds, so a
     * failed read keeps the previous value.
     */
    private var nfcCarTag: ModelNfcCar? = null
    private var tenant: ModelTenantVipCar? = null
    /**
     * Position in the country list; -1 means no country was picked, and preparePhone then builds
     * the formatter from the company culture name.
     */
    private var selectedCountry = -1
    private var phoneFormatter: PhoneFormatterNew? = null

    /**
     * One value per make/color field built in prepareAdditionalFields. The pickers and
     * loadXpressStickerData update its entries, and validateForm reports any entry whose
     * localizedDictItemId is 0 as empty.
     */
    val carFields = ArrayList<ModelVipCarValue>()
    /**
     * Baseline copies of the drivers shown on screen; getDrivers compares the current drivers
     * against it to collect deletions.
     */
    private val allDrivers = ArrayList<ModelDriver>()

    /**
     * The four flags below come from onKeyChainAction. checkIsUpdateSuccess clears
     * programXpressSticker when it hands over to the key chain step.
     */
    private var programXpressSticker = false
    private var programKeyChain = false
    private var printXpressSticker = false
    private var printKeyChain = false
    private var dialogCheckInTenant: CustomDialogFragment? = null

    /**
     * NFC availability changes get no handling in this screen; the four callbacks below are empty.
     */
    override fun onNfcFeatureNotFound() {
    }

    override fun onNfcStateChange(enabled: Boolean) {
    }

    override fun onNfcStateEnabled() {
    }

    override fun onNfcStateDisabled() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setTheme has to run before setContentView for the inflated layout to use the theme.
        setTheme(Config.getThemeDialog())

        setContentView(R.layout.tenant_details_activity);
        // prepareView needs the content view in place because it looks up every field by id.
        prepareView();
        detecting = true;
    }

    override fun onPause() {
        // active sits in the companion object, so it is shared by all instances and reports
        // whether one of them is in the foreground.
        active = false;
        super.onPause();
    }

    override fun onResume() {
        active = true;
        super.onResume();
    }

    override fun onCountryCodeClose() {
    }

    override fun onCountryCodeFailure() {
    }

    override fun writeNdefSuccess() {
        // A finished tag write is one of the two steps checkIsUpdateSuccess waits for.
        checkIsUpdateSuccess();
    }

    override fun writeNdefFailed(e: Exception) {
        // The failure callbacks below only show a toast and do not add to the counter, so the
        // update dialog stays open and the next tap retries through the read callbacks.
        ValetToast.makeText(this, getString(R.string.error_sticker_update), Toast.LENGTH_SHORT).show();
    }

    override fun writeNdefTooSmall(size: Int, maxSize: Int) {
        ValetToast.makeText(this, getString(R.string.not_enough_space_sticker), Toast.LENGTH_SHORT).show();
    }

    override fun writeNdefNotWritable() {
        ValetToast.makeText(this, getString(R.string.sticker_not_writable), Toast.LENGTH_SHORT).show();
    }

    override fun writeNdefCannotWriteTech() {
        ValetToast.makeText(this, getString(R.string.cant_write_sticker), Toast.LENGTH_SHORT).show();
    }

    /**
     * Decodes a tag that carries NDEF data. A text record must hold "TEZ" plus nine characters
     * that parse as a number. An unknown-TNF record holds a car encoded with one of Config.vipKey.
     * The resulting number then decides between a write, a confirmation prompt, an error toast, or
     * loading the tag into the form.
     */
    override fun readRawNdefMessages(messages: Array<NdefMessage>?) {
        // A null message array is treated as empty, so record ends up null and nothing happens.
        val rawMessages = messages ?: arrayOf()
        for (message in rawMessages) {
            Log.v(TAG, "read message = $message")
        }
        // Only the first record of the first message is examined; any others are just logged.
        val record = rawMessages.getOrNull(0)?.records?.getOrNull(0)
        if (record != null) {
            val payload = record.payload
            Log.v(TAG, "read payload bytes = " + Utils.bytesToString(payload))
            Log.v(TAG, "read payload unsigned bytes = " + Utils.bytesToUnsignedString(payload))
            Log.v(TAG, "read payload hex = " + Utils.bytesToHex(payload))

            // the record id holds the index of the key used to encode the payload
            var keyId: Int
            try {
                // The first byte of the record id is read as a signed number. An empty or missing
                // id throws, and the catch falls back to the newest key, which is the same index
                // writeNfc stores in the id.
                keyId = ByteBuffer.wrap(record.id).get().toInt()
                Log.v(TAG, "KeyId:$keyId")
            } catch (e: Exception) {
                e.printStackTrace()
                keyId = Config.vipKey.size - 1
            }
            Log.v(TAG, "Record get tnf:" + record.tnf.toInt())
            Log.v(TAG, "Record get type:" + record.type)

            // Only well-known, unknown and empty TNFs are handled; any other type is rejected at
            // once.
            if (record.tnf != NdefRecord.TNF_WELL_KNOWN && record.tnf != NdefRecord.TNF_UNKNOWN && record.tnf != NdefRecord.TNF_EMPTY) {
                ValetToast.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
            } else {
                // The defaults "0" and 0 make a record that yields no number fall into the
                // below-threshold branch further down.
                var nfcRecord = "0"
                var tmpNfcTag = 0L
                if (record.tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.type, NdefRecord.RTD_TEXT)) {
                    // Text-record status byte: bit 7 selects UTF-16 over UTF-8 and the low six
                    // bits give the language code length. Example: status 2 with "en" means UTF-8,
                    // langLength 2, and the text starts at index 3.
                    val charset = if ((payload[0].toInt() and 0x80) == 0) Charsets.UTF_8 else Charsets.UTF_16
                    val langLength = payload[0].toInt() and 0x3f
                    try {
                        nfcRecord = String(payload, langLength + 1, payload.size - langLength - 1, charset)
                        // Example: "TEZ123456789" is 12 characters, so after removing "TEZ" the
                        // tag number is 123456789. Text starting with "TEZKC" is skipped, and a
                        // non-numeric rest throws NumberFormatException, which is caught below.
                        if (nfcRecord.length == 12 && nfcRecord.startsWith("TEZ") && !nfcRecord.startsWith("TEZKC")) {
                            tmpNfcTag = nfcRecord.replace("TEZ", "").toLong()
                            nfcCarTag = ModelNfcCar(tmpNfcTag)
                        }
                        Log.v(TAG, "1. nfcRecord: $nfcRecord tmpNfcTag: $tmpNfcTag")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    } catch (e: NumberFormatException) {
                        e.printStackTrace()
                    }
                } else if (record.tnf == NdefRecord.TNF_UNKNOWN) {
                    try {
                        // Skips three bytes, the length byte and the two "en" bytes that writeNfc
                        // puts in front of the encoded car, and decodes the rest with the key
                        // chosen from the record id.
                        nfcCarTag = ModelNfcCar.parseEncodedBytes(Arrays.copyOfRange(payload, 3, payload.size), Config.vipKey[keyId])
                        // The tag number falls back to -1 when decoding produced no car; a thrown
                        // exception leaves tmpNfcTag at 0.
                        tmpNfcTag = nfcCarTag?.nfcTag ?: -1L
                        Log.v(TAG, "nfctag: $nfcCarTag")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // Reached for an empty TNF or a well-known record that is not text. This
                    // branch returns without a tag number; with no open dialog it falls through to
                    // the threshold check, where tmpNfcTag is still 0.
                    if (dialogUpdateSticker != null) {
                        // Sticker mode: write when already confirmed, otherwise ask the user to
                        // confirm the last decoded number and arm forceWrite, or reject when
                        // nothing was decoded yet. Key chain mode writes whether or not forceWrite
                        // is set.
                        if (forceWrite && programXpressSticker) {
                            writeSticker()
                        } else if (programXpressSticker && nfcCarTag != null) {
                            dialogUpdateSticker?.setMessage(getString(R.string.make_sure_sticker_number) + (nfcCarTag?.nfcTag ?: "null") + ".\n" + getString(R.string.then_place_tablet))
                            forceWrite = true
                        } else if (programXpressSticker && nfcCarTag == null) {
                            ValetToast.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
                        } else if (forceWrite && programKeyChain) {
                            writeKeyChain()
                        } else if (programKeyChain) {
                            writeKeyChain()
                        }
                        return
                    }
                }

                Log.v(TAG, "2. nfcRecord: $nfcRecord tmpNfcTag: $tmpNfcTag")
                // Numbers below 100000000 (fewer than nine digits, including the 0 and -1
                // fallbacks) count as no sticker number, so the same decision ladder as above runs
                // while a dialog is open, and an error toast is shown otherwise.
                if (tmpNfcTag < 100000000) {
                    if (dialogUpdateSticker != null) {
                        if (forceWrite && programXpressSticker) {
                            writeSticker()
                        } else if (programXpressSticker && nfcCarTag != null) {
                            dialogUpdateSticker?.setMessage(getString(R.string.make_sure_sticker_number) + (nfcCarTag?.nfcTag ?: "null") + ".\n" + getString(R.string.then_place_tablet))
                            forceWrite = true
                        } else if (programXpressSticker && nfcCarTag == null) {
                            ValetToast.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
                        } else if (forceWrite && programKeyChain) {
                            writeKeyChain()
                        } else if (programKeyChain) {
                            writeKeyChain()
                        }
                        return
                    }
                    ValetToast.makeText(this, getString(R.string.error_read_vip_sticker), Toast.LENGTH_SHORT).show()
                } else if (dialogUpdateSticker != null) {
                    // The tag carries the same number as the tenant's car, so it is rewritten
                    // at once without asking for confirmation.
                    if (tenant?.vipCar?.nfcTag == tmpNfcTag && programXpressSticker) {
                        writeSticker()
                        return
                    }
                    // A tag that already carries a valid sticker number is refused while a key
                    // chain is being programmed.
                    if (programKeyChain) {
                        ValetToast.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
                    } else {
                        // A sticker with a different number only gets a prompt naming the tenant's
                        // number; unlike the ladder above, forceWrite is not set here.
                        dialogUpdateSticker?.setMessage(getString(R.string.make_sure_sticker_number) + (tenant?.vipCar?.nfcTag ?: "null") + ".\n" + getString(R.string.then_place_tablet))
                    }
                } else {
                    // With no programming dialog open, a valid sticker fills the form through
                    // loadXpressStickerData.
                    nfcCarTag?.let { loadXpressStickerData(it) }
                }
            }
        }
    }

    /**
     * Runs for a tag without NDEF data. While a dialog is open it shows a toast and then follows
     * the same decision ladder as readRawNdefMessages; otherwise it reports a read error.
     */
    override fun readNonNdefMessage() {
        Log.v(TAG, "readNonNdefMessage")
        if (dialogUpdateSticker != null) {
            ValetToast.makeText(this, getString(R.string.read_sticker), Toast.LENGTH_SHORT).show()
            if (forceWrite && programXpressSticker) {
                writeSticker()
            } else if (programXpressSticker && nfcCarTag != null) {
                dialogUpdateSticker?.setMessage(getString(R.string.make_sure_sticker_number) + (nfcCarTag?.nfcTag ?: "null") + ".\n" + getString(R.string.then_place_tablet))
                forceWrite = true
            } else if (programXpressSticker && nfcCarTag == null) {
                ValetToast.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
            } else if (forceWrite && programKeyChain) {
                writeKeyChain()
            } else if (programKeyChain) {
                writeKeyChain()
            }
            return
        }
        ValetToast.makeText(this, getString(R.string.error_read_vip_sticker), Toast.LENGTH_SHORT).show()
    }

    override fun readEmptyNdefMessage() {
        Log.v(TAG, "readEmptyNdefMessage")
        if (dialogUpdateSticker != null) {
            // Only a key chain write that is already armed proceeds, as after checkIsUpdateSuccess
            // switches from sticker to key chain with forceWrite true; every other case while the
            // dialog is open shows the empty-sticker toast.
            if (forceWrite && !programXpressSticker && programKeyChain) {
                writeKeyChain()
            } else {
                ValetToast.makeText(this, getString(R.string.vip_sticker_empty), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Builds a formatter for the picked country. A dialling code starting with 1 is mapped to the
     * US entry, and one starting with 77 or 76 to the RU entry, carrying the phone over to the new
     * formatter. The country button then shows the entry actually in use.
     */
    override fun onCountryCodeSuccess(position: Int) {
        selectedCountry = position;
        phoneFormatter = PhoneFormatterNew(1, "", position);

        // currentCountry is the index the formatter settled on, which may differ from position
        // after the mapping below.
        val countryCode = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).country_code;
        if (countryCode[0] == '1') {
            var oldPhone: String? = phoneFormatter?.phone;
            phoneFormatter = PhoneFormatterNew(1, "", CountryCode.getCodePosition("US"));
            phoneFormatter?.setPhone(oldPhone);

            var button: Button = findViewById(R.id.country);
            button.text = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).toString();
        } else if (countryCode[0] == '7' && countryCode.length > 1 && (countryCode[1] == '7' || countryCode[1] == '6')) {
            var oldPhone: String? = phoneFormatter?.phone;
            phoneFormatter = PhoneFormatterNew(1, "", CountryCode.getCodePosition("RU"));
            phoneFormatter?.setPhone(oldPhone);

            var button: Button = findViewById(R.id.country);
            button.text = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).toString();
        } else {
            var button: Button = findViewById(R.id.country);
            button.text = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).toString();
        }

        // The formatted number replaces the landline text, which also triggers the landline
        // TextWatcher set up in preparePhone.
        var landlineEditText = findViewById<NoSelectionEditText>(R.id.etLandlinePhone);
        landlineEditText.setText(phoneFormatter?.getPhoneNumber());
        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).requestFocus();
    }

    override fun createNdefMessage(): NdefMessage? {
        // No message is offered from here; writes go through write() with the messages built by
        // writeNfc and writeNfcKeyChain.
        return null;
    }

    /**
     * Stores the four choices from the action dialog, with sticker programming taking priority
     * over the key chain. carId is not used. With neither programming flag set no dialog opens, so
     * no write or save starts here.
     */
    override fun onKeyChainAction(programXpressSticker: Boolean, printXpressSticker: Boolean, programKeyChain: Boolean, printKeyChain: Boolean, carId: String?) {
        this.programXpressSticker = programXpressSticker;
        this.programKeyChain = programKeyChain;
        this.printXpressSticker = printXpressSticker;
        this.printKeyChain = printKeyChain;

        if (programXpressSticker) {
            dialogUpdateSticker = DialogUpdateSticker(
                getString(R.string.program_vip_sticker),
                getString(R.string.hold_tablet_to_xpress_program),
                getDrawableForAction(1)
            );
            dialogUpdateSticker?.show(supportFragmentManager, DIALOG_UPDATE_STICKER);
        } else if (programKeyChain) {
            dialogUpdateSticker = DialogUpdateSticker(
                getString(R.string.program_key_chain),
                getString(R.string.hold_tablet_to_keychain_program),
                getDrawableForAction(2)
            );
            dialogUpdateSticker?.show(supportFragmentManager, DIALOG_UPDATE_STICKER);
        }
    }

    /**
     * Vip ids queued for deletion; getDrivers appends to it and removes duplicate ids, and
     * saveTenant passes it to SaveTenant.
     */
    private var vipsToDelete = ArrayList<ModelVip>();

    /**
     * Fills the form from the intent extra and wires the buttons. The order matters:
     * prepareDrivers must run before the two prepareTextWatcher calls, because they cast child 0
     * of driver_holder, and disableEditable must run last because it walks the views that the
     * earlier steps created.
     */
    private fun prepareView() {

        k2m.koli.utils.Utils.setHeader(findViewById<TextView>(R.id.tvHeader), 0, getString(R.string.tenant_details_header));

        // The tenant comes only from the INTENT_MODEL_TENANT extra; every later read of it is
        // null-safe.
        tenant = intent.getParcelableExtra(INTENT_MODEL_TENANT);
        findViewById<NoSelectionEditText>(R.id.etSticker).setText(tenant?.vipCar?.nfcTag.toString());
        // The sticker number is read-only here; only loadXpressStickerData changes its text.
        findViewById<NoSelectionEditText>(R.id.etSticker).setInputType(InputType.TYPE_NULL);
        findViewById<NoSelectionEditText>(R.id.etSticker).setEnabled(false);
        findViewById<NoSelectionEditText>(R.id.etSticker).setAllowSoftKeyboard(true);

        // AllCaps upper-cases the name as it is typed.
        findViewById<NoSelectionEditText>(R.id.etLastName).setFilters(arrayOf<InputFilter>(InputFilter.AllCaps()));
        findViewById<NoSelectionEditText>(R.id.etLastName).setAllowSoftKeyboard(true);

        findViewById<NoSelectionEditText>(R.id.etFirstName).setFilters(arrayOf<InputFilter>(InputFilter.AllCaps()));
        findViewById<NoSelectionEditText>(R.id.etFirstName).setAllowSoftKeyboard(true);

        // The header name fields mirror the first driver, so they take their text from drivers[0].
        if (!tenant?.tenant?.drivers.isNullOrEmpty()) {
            findViewById<NoSelectionEditText>(R.id.etLastName).setText(tenant?.tenant?.drivers?.get(0)?.lastName);
            findViewById<NoSelectionEditText>(R.id.etFirstName).setText(tenant?.tenant?.drivers?.get(0)?.firstName);
        }

        findViewById<NoSelectionEditText>(R.id.etUnit).setText(tenant?.tenant?.unitNumber);
        findViewById<NoSelectionEditText>(R.id.etUnit).setAllowSoftKeyboard(true);

        findViewById<NoSelectionEditText>(R.id.etCustom).setText(tenant?.tenant?.customField);
        findViewById<NoSelectionEditText>(R.id.etCustom).setAllowSoftKeyboard(true);

        findViewById<NoSelectionEditText>(R.id.etSpot).setText(tenant?.tenant?.dedicatedSpot);
        findViewById<NoSelectionEditText>(R.id.etSpot).setAllowSoftKeyboard(true);
        // The dedicated spot row is shown only when the company flag equals 1.
        findViewById<LinearLayout>(R.id.dspot_holder).visibility = if (CompanyData.getIsDedicatedSpotEnabled() == 1) View.VISIBLE else View.GONE

        findViewById<NoSelectionEditText>(R.id.etPlate).setText(tenant?.tenant?.plate);
        findViewById<NoSelectionEditText>(R.id.etPlate).setAllowSoftKeyboard(true);

        preparePhone();
        prepareAdditionalFields();
        prepareDrivers(tenant?.tenant?.drivers);

        // Header to first-driver copy; together with the reverse watchers set in prepareDrivers
        // this keeps both pairs of name fields in step.
        prepareTextWatcher(findViewById<NoSelectionEditText>(R.id.etLastName) as EditText,
            (findViewById<LinearLayout>(R.id.driver_holder).getChildAt(0) as ComponentSingleDriver).etLastName);

        prepareTextWatcher(findViewById<NoSelectionEditText>(R.id.etFirstName) as EditText,
            (findViewById<LinearLayout>(R.id.driver_holder).getChildAt(0) as ComponentSingleDriver).etFirstName);

        findViewById<ImageView>(R.id.btClose).setOnClickListener(
            object : View.OnClickListener {

                override fun onClick(v: View?) {
                    finish();
                }
            }
        );

        findViewById<Button>(R.id.btDone).setOnClickListener(
            object : View.OnClickListener {

                override fun onClick(v: View?) {
                    // The counter restarts at 0 for each attempt, before checkIsUpdateSuccess
                    // starts counting the new write and save.
                    countTaskSucess = 0;
                    // validate
                    if (validateForm()) {
                        KeyChainActionDialogFragment(
                            this@TenantDetailsActivity,
                            true,
                            false,
                            true
                        )
                            .show(supportFragmentManager, KeyChainActionDialogFragment.TAG);

                    }
                }

            }
        );

        disableEditable();
    }

    /**
     * Two access levels. Without the Xpress sticker right everything becomes read-only and Done is
     * hidden. With it but without the term-tenants right, only the names and drivers are locked.
     */
    private fun disableEditable() {
        if (!CompanyData.getAccessRights().isXpressStickerEnabled) {
            for (editText in listOf(
                findViewById<NoSelectionEditText>(R.id.etLastName),
                findViewById<NoSelectionEditText>(R.id.etFirstName),
                findViewById<NoSelectionEditText>(R.id.etUnit),
                findViewById<NoSelectionEditText>(R.id.etCustom),
                findViewById<NoSelectionEditText>(R.id.etSpot),
                findViewById<NoSelectionEditText>(R.id.etPlate)
            )) {
                editText.inputType = InputType.TYPE_NULL
                editText.isEnabled = false
            }

            // The nesting follows prepareAdditionalFields: llAdditionalFields holds rows, each row
            // holds one LinearLayout, and that holds the label and the input, all of which get
            // disabled.
            for (i in 0 until findViewById<LinearLayout>(R.id.llAdditionalFields).childCount) {
                val child_1 = findViewById<LinearLayout>(R.id.llAdditionalFields).getChildAt(i) as LinearLayout;
                for (i2 in 0 until child_1.childCount) {
                    val child_2 = child_1.getChildAt(i2) as LinearLayout;
                    for (i3 in 0 until child_2.childCount) {
                        val child_3 = child_2.getChildAt(i3);
                        child_3.isEnabled = false;
                    }
                }
            }

            for (i in 0 until findViewById<LinearLayout>(R.id.driver_holder).childCount) {
                val componentSingleDriver: ComponentSingleDriver = findViewById<LinearLayout>(R.id.driver_holder).getChildAt(i) as ComponentSingleDriver;
                componentSingleDriver.disableFields();
            }
            // Hiding the add/remove holder stops the driver list from changing once its fields are
            // locked.
            findViewById<RelativeLayout>(R.id.driver_button_holder).visibility = View.GONE
            findViewById<Button>(R.id.btDone).visibility = View.GONE
        } else if (!CompanyData.getAccessRights().isTermTenantsEnabled) {
            for (editText in listOf(
                findViewById<NoSelectionEditText>(R.id.etLastName),
                findViewById<NoSelectionEditText>(R.id.etFirstName)
            )) {
                editText.inputType = InputType.TYPE_NULL
                editText.isEnabled = false
            }

            for (i in 0 until findViewById<LinearLayout>(R.id.driver_holder).childCount) {
                val componentSingleDriver: ComponentSingleDriver = findViewById<LinearLayout>(R.id.driver_holder).getChildAt(i) as ComponentSingleDriver;
                componentSingleDriver.disableFields();
            }

            findViewById<RelativeLayout>(R.id.driver_button_holder).visibility = View.GONE
        }
    }

    private fun prepareTextWatcher(firstEditText: EditText, secondEditText: EditText) {
        // copies the text of the first field into the second one
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // The inequality check ends the loop between two fields that are mirrored both ways:
            // the copy triggers the other watcher, which then finds equal text and stops.
            override fun afterTextChanged(s: Editable?) {
                if (secondEditText.text.toString() != s.toString()) {
                    secondEditText.setText(s.toString())
                }
            }
        }
        firstEditText.addTextChangedListener(watcher)
    }

    private fun preparePhone() {
        // With a country already picked, the first space-separated token of its list entry is
        // passed to the formatter; on the first build selectedCountry is -1, so the company
        // culture branch runs.
        val codeList: List<String> = ArrayList<String>(PhoneFormatterNew.getPhoneCodes())
        if (selectedCountry != -1) {
            val phoneCode: String = codeList[selectedCountry].toString().split(" ").toTypedArray()[0]
            phoneFormatter = PhoneFormatterNew(1, phoneCode);
        } else {
            phoneFormatter = PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
        }

        // The formatter receives the stored phone only when the tenant has one; otherwise the
        // field shows whatever getPhone returns for an empty formatter.
        if (tenant?.tenant?.landlinePhone != null) {
            phoneFormatter?.setPhone(tenant?.tenant?.landlinePhone);
        }

        // The button shows the country the formatter settled on, so it matches the number shown
        // below it.
        findViewById<Button>(R.id.country).text = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).toString()
        findViewById<Button>(R.id.country).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                k2m.koli.utils.Utils.hideKeyboard(findViewById<NoSelectionEditText>(R.id.etLandlinePhone), this@TenantDetailsActivity);

                val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
                ft.addToBackStack(null)
                val dialogFragment = CountryCodeDialogFragment.newInstance(this@TenantDetailsActivity)
                dialogFragment.show(ft, "CountryCodeDialogFragment")
            }
        })

        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setText(phoneFormatter?.getPhone());
        // The landline field and the country button are disabled, so here the phone is for display
        // only.
        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setInputType(InputType.TYPE_NULL);
        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setEnabled(false);

        findViewById<Button>(R.id.country).setEnabled(false);

        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                // Reformats only when the text differs from the formatter's phone, which keeps the
                // text that this watcher writes itself from being processed again.
                if (s.toString() != phoneFormatter?.phone) {
                    var oldPhone: String? = phoneFormatter?.phone;

                    phoneFormatter?.clrPhoneNo();
                    phoneFormatter?.setPhone(s.toString(), oldPhone);

                    var nlength: Int? = s?.length;
                    // The field is rewritten only when formatting changed the length. The watcher
                    // removes itself during setText so that the write does not call it again. Text
                    // containing "*" is shown in its obscured form.
                    if (nlength != phoneFormatter?.phone?.length) {
                        var mtw: TextWatcher? = this;
                        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).removeTextChangedListener(mtw);
                        if (s.toString().contains("*")) {
                            findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setText(phoneFormatter?.obscuredPhone);
                        } else {
                            findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setText(phoneFormatter?.phone);
                        }
                        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).addTextChangedListener(mtw);
                    }
                }
                // The cursor goes to the end after every change, including rewrites.
                findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setSelection(findViewById<NoSelectionEditText>(R.id.etLandlinePhone).length());
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        });
    }

    /**
     * Adds one row for each company car field with dictionary 1 or 2, which getTenant stores as
     * makeId and colorId. A field gets a ListButton with a pick dialog, or an autocomplete field
     * when it is lookup-and-narrow. Each input starts with the tenant's current value or the
     * matching carFields entry.
     */
    private fun prepareAdditionalFields() {
        var params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        var params2: LinearLayout.LayoutParams  = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

        // Each field gets a new row holding a single LinearLayout whose child 1 is the input;
        // getNfcCar, getTenant, disableEditable and loadXpressStickerData all rely on that shape.
        var rowLayout = Ref.ObjectRef<LinearLayout>()

        // Counts every field with a dictionary, not only dictionaries 1 and 2; the count decides
        // below whether carFields is looked up or appended to.
        val carFieldsRealSize = CompanyData.getCarFields().filter { it.localizedDictId != -1L }.size;

        for (carField: ModelCarField in CompanyData.getCarFields()) {
            if (carField.localizedDictId == 1L || carField.localizedDictId == 2L) {
                var context: Context = this@TenantDetailsActivity

                val linearLayout = LinearLayout(context)
                val orientation = resources.configuration.orientation
                // Smartphones and landscape tablets get centred horizontal rows and a 100dp label;
                // portrait tablets keep the default layout with a 145dp label.
                if (MainScreenActivity.smartphone || !MainScreenActivity.smartphone && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    linearLayout.gravity = Gravity.CENTER
                    linearLayout.orientation = LinearLayout.HORIZONTAL
                }
                val margins =  k2m.koli.utils.Utils.convertDpToPixel(5f, context)
                // params is one object shared by every label, so each pass sets the same margins
                // again.
                params.setMargins(0, 0, margins, margins)

                linearLayout.layoutParams = params2

                val textView = TextView(context)
                textView.text = carField.fieldName + ":";
                textView.layoutParams = params;
                if (MainScreenActivity.smartphone || !MainScreenActivity.smartphone && orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textView.width = k2m.koli.utils.Utils.convertDpToPixel(100f, context)
                } else {
                    textView.width = k2m.koli.utils.Utils.convertDpToPixel(145f, context)
                }
                textView.gravity = Gravity.END
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)

                // list button unless lookup and narrow
                if (!carField.isLookUpAndNarrow) {
                    // button
                    val button = ListButton(context, null, R.attr.Button_Custom, null, carField.customList)

                    val btnParam = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    val margin = k2m.koli.utils.Utils.convertDpToPixel(3f, context)
                    btnParam.setMargins(margin, margin, margin, margin)
                    button.layoutParams = btnParam
                    button.setDictionaryId(carField.localizedDictId);

                    var carValue: ModelVipCarValue? = null;

                    // Example: on the first build carFields is empty and the count is 2, so the
                    // first field appends (size 1) and the second appends (size 2). Only a list
                    // that already holds as many entries as there are dictionary fields is
                    // searched instead.
                    if (carFields.size == carFieldsRealSize) {
                        for (value in carFields) {
                            if (value.localizedDictId == carField.localizedDictId) {
                                carValue = value;
                                break;
                            }
                        }
                    } else {
                        carValue = ModelVipCarValue();
                        carValue.localizedDictId = carField.localizedDictId;
                        carFields.add(carValue);

                        Log.v(TAG, "ADDING CAR FIELD; CarFIeldsRealSize $carFieldsRealSize; carFields.size()" + carFields.size)
                    }


                    // Presets the value from the tenant's makeId or colorId when one is stored.
                    if (carValue != null && carValue.localizedDictId == 1L) {
                        if (tenant?.tenant?.makeId != null) {
                            carValue.localizedDictItemId = tenant?.tenant?.makeId?.toLong() ?: 0;
                        }
                    } else if (carValue != null && carValue.localizedDictId == 2L) {
                        if (tenant?.tenant?.colorId != null) {
                            carValue.localizedDictItemId = tenant?.tenant?.colorId?.toLong() ?: 0;
                        }
                    }

                    // Only ids above 0 count as chosen; otherwise the button shows the "select
                    // one" text.
                    if (carValue != null && carValue.localizedDictItemId > 0) {
                        button.setSelectedValue(carField.getLocalizedDictItemValueById(carValue.localizedDictItemId))
                        button.setSelectedDictionaryItemId(carValue.localizedDictItemId)
                        Log.v(TAG, "carValue.getLocalizedDictItemId() " + carValue.localizedDictItemId)
                    } else {
                        button.setSelectedValue(getString(R.string.select_one))
                    }

                    // Picking an item updates both the button and the matching carFields entry, so
                    // validateForm sees the choice and getNfcCar reads it from the button.
                    button.setOnClickListener(View.OnClickListener {
                        val items = carField.customList
                        AlertDialog.Builder(context)
                            .setItems(items.map { it.value }.toTypedArray()) { _, which ->
                                val selectedItem = items[which]
                                button.setSelectedValue(selectedItem.value)
                                button.setSelectedDictionaryItemId(selectedItem.localizedDictItemId)
                                for (value in carFields) {
                                    if (value.localizedDictId == carField.localizedDictId) {
                                        value.localizedDictItemId = selectedItem.localizedDictItemId
                                        break
                                    }
                                }
                            }
                            .show()
                    });

                    linearLayout.addView(textView);
                    linearLayout.addView(button);
                } else {
                    var carValue: ModelVipCarValue? = null;

                    if (carFields.size == carFieldsRealSize) {
                        for (value in carFields) {
                            if (value.localizedDictId == carField.localizedDictId) {
                                carValue = value;
                                break;
                            }
                        }
                    } else {
                        carValue = ModelVipCarValue();
                        carValue.localizedDictId = carField.localizedDictId;
                        carFields.add(carValue);

                        Log.v(TAG, "ADDING CAR FIELD; CarFIeldsRealSize $carFieldsRealSize; carFields.size()" + carFields.size)
                    }

                    val editText: NoSelectionAutoCompleteEditText = NoSelectionAutoCompleteEditText(context);
                    val iparams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    iparams.setMargins(0, 0, 0, k2m.koli.utils.Utils.convertDpToPixel(3f, context));
                    editText.setLayoutParams(iparams);
                    // loadXpressStickerData later looks up this row's car field by the id stored
                    // here, with 0 used when the field has none.
                    editText.additionalFieldId = carField.addFieldsId ?: 0L;

                    val additionalFieldsHintAdapter = AdditionalFieldsHintAdapter(context, R.layout.additional_field_hint_item,  carField.customList);
                    editText.setAdapter(additionalFieldsHintAdapter);
                    // Suggestions appear once two characters are typed.
                    editText.threshold = 2;

                    // A stored item id puts the matching text in the field and the CustomList in
                    // its tag; getNfcCar reads only the tag, so text typed without picking a
                    // suggestion is not stored.
                    if (carValue != null && carValue.localizedDictItemId != -1L) {
                        var selectedItem: CustomList? = null;
                        for (list in carField.customList) {
                            if (list.localizedDictItemId == carValue.localizedDictItemId) {
                                selectedItem = list;
                                break;
                            }
                        }
                        if (selectedItem != null) {
                            editText.setText(selectedItem.value);
                            editText.setTag(selectedItem);
                        }
                    }

                    editText.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            editText.tag = additionalFieldsHintAdapter.getItem(position) as? CustomList
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {
                        }
                    }

                    // A click on a suggestion also updates the matching carFields entry, which the
                    // keyboard selection listener above does not do.
                    editText.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
                        val selectedItem = additionalFieldsHintAdapter.getItem(position) as? CustomList
                        editText.tag = selectedItem
                        if (selectedItem != null) {
                            for (value in carFields) {
                                if (value.localizedDictId == carField.localizedDictId) {
                                    value.localizedDictItemId = selectedItem.localizedDictItemId
                                    break
                                }
                            }
                        }
                    }

                    linearLayout.addView(textView)
                    linearLayout.addView(editText)
                }

                // A new row for every field, so rows never share a child.
                rowLayout.element = LinearLayout(context)
                rowLayout.element!!.orientation = LinearLayout.HORIZONTAL
                val horizontalLayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                horizontalLayoutParams.setMargins(5, 5, 5, 0)
                rowLayout.element!!.layoutParams = horizontalLayoutParams

                findViewById<LinearLayout>(R.id.llAdditionalFields).addView(rowLayout.element)
                rowLayout.element!!.addView(linearLayout)
            }
        }
    }

    /**
     * Rebuilds driver_holder from the array, skipping null slots and numbering components from 1.
     * It records each driver as a baseline for getDrivers, then adds the first-driver to header
     * watchers. It runs from prepareView and again from loadXpressStickerData.
     */
    private fun prepareDrivers(drivers: Array<out ModelDriver?>?) {
        findViewById<LinearLayout>(R.id.driver_holder).removeAllViews();

        if (drivers != null) {
            for (driver in drivers.filterNotNull()) {
                val singleDriverView = ComponentSingleDriver(this);
                singleDriverView.number = findViewById<LinearLayout>(R.id.driver_holder).childCount + 1;
                singleDriverView.driver = driver;

                singleDriverView.setUseLastName(driver.useLastName);

                 // Only a phone starting with "+" is passed on with its country code.
                 if (driver.phone?.startsWith("+") == true) {
                    singleDriverView.setDriverPhoneWithCode(driver.phone);
                }
                singleDriverView.enableSoftKeyboard(true);
                singleDriverView.setFirstLastNameLimit(50);

                // Stores the result of driver.copy() as the baseline that getDrivers compares
                // against; each call appends, so drivers loaded from a sticker join the earlier
                // ones.
                allDrivers.add(singleDriverView.driver.copy());
                findViewById<LinearLayout>(R.id.driver_holder).addView(singleDriverView);
            }
        }

        // The reverse watchers pair with those set by prepareView, so name edits flow both ways.
        val firstDriver = findViewById<LinearLayout>(R.id.driver_holder).getChildAt(0) as ComponentSingleDriver
        prepareTextWatcher(
            firstDriver.etLastName,
            findViewById<NoSelectionEditText>(R.id.etLastName)
        )
        prepareTextWatcher(firstDriver.etFirstName,
            findViewById<NoSelectionEditText>(R.id.etFirstName));

        findViewById<Button>(R.id.btAddDriver).setOnClickListener(
            object : View.OnClickListener {

                override fun onClick(view: View?) {
                    addDriver();
                }
            }
        );

        findViewById<Button>(R.id.btRemoveDriver).setOnClickListener(
            object : View.OnClickListener {

                override fun onClick(view: View?) {
                    removeDriver();
                }
            }
        );
        // The add/remove buttons are refreshed for the new count.
        setDriverButtonVisibility();
    }

    /**
     * Appends an empty driver numbered after the existing ones and scrolls to it.
     */
    private fun addDriver() {
        val singleDriverView = ComponentSingleDriver(this);
        singleDriverView.number = findViewById<LinearLayout>(R.id.driver_holder).childCount + 1;

        singleDriverView.enableSoftKeyboard(true);
        singleDriverView.setFirstLastNameLimit(50);

        findViewById<LinearLayout>(R.id.driver_holder).addView(singleDriverView);

        // Posting the scroll lets it run after the new view is laid out, so bottom already
        // includes it.
        findViewById<ScrollView>(R.id.scrollView).post(object : Runnable {
            override fun run() {
                findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, findViewById<ScrollView>(R.id.scrollView).bottom);
            }
        });

        setDriverButtonVisibility();
    }

    private fun removeDriver() {
        // Always removes the last driver; the remove button is shown only while there are two or
        // more.
        findViewById<LinearLayout>(R.id.driver_holder).removeViewAt(findViewById<LinearLayout>(R.id.driver_holder).childCount - 1);
        setDriverButtonVisibility();

        findViewById<ScrollView>(R.id.scrollView).post(object : Runnable {
            override fun run() {
                findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private fun setDriverButtonVisibility() {
        // Remove is shown only with two or more drivers, and Add is hidden at exactly four, which
        // caps the list at four.
        if (findViewById<LinearLayout>(R.id.driver_holder).childCount > 1) {
            findViewById<Button>(R.id.btRemoveDriver).visibility = View.VISIBLE;
        } else {
            findViewById<Button>(R.id.btRemoveDriver).visibility = View.GONE;
        }
        if (findViewById<LinearLayout>(R.id.driver_holder).childCount == 4) {
            findViewById<Button>(R.id.btAddDriver).visibility = View.GONE;
        } else {
            findViewById<Button>(R.id.btAddDriver).visibility = View.VISIBLE;
        }
    }

    /**
     * Collects the names of all missing values and shows them in one dialog, so the user sees
     * every gap at once. It returns true only when nothing is missing.
     */
    private fun validateForm(): Boolean {
        val emptyFields = ArrayList<String>();
        for (value in carFields) {
            // no item selected for this car field
            if (value.localizedDictItemId == 0L) {
                val carField = CompanyData.getCarFieldByDictId(value.localizedDictId);
                emptyFields.add(carField.fieldName ?: "");
            }
        }

        if (findViewById<NoSelectionEditText>(R.id.etSticker).getText().isBlank()) { emptyFields.add(getString(R.string.sticker_field)); };
        if (findViewById<NoSelectionEditText>(R.id.etLastName).getText().isBlank()) { emptyFields.add(getString(R.string.last_name_field)); };
        if (findViewById<NoSelectionEditText>(R.id.etFirstName).getText().isBlank()) { emptyFields.add(getString(R.string.first_name_field)); };
        if (findViewById<NoSelectionEditText>(R.id.etUnit).getText().isBlank()) { emptyFields.add(getString(R.string.unit_field)); };
        if (findViewById<NoSelectionEditText>(R.id.etPlate).getText().isBlank()) { emptyFields.add(getString(R.string.plate_field)); };

        if (findViewById<LinearLayout>(R.id.driver_holder).childCount < 1) {
            emptyFields.add(getString(R.string.drivers_phone_field));
        } else {
            for (i in 0 until findViewById<LinearLayout>(R.id.driver_holder).childCount) {
                val componentSingleDriver: ComponentSingleDriver = findViewById<LinearLayout>(R.id.driver_holder).getChildAt(i) as ComponentSingleDriver;
                val driver = componentSingleDriver.driver;
                // Position words cover the first four drivers, matching the four-driver cap.
                val position = when (i) {
                    0 -> getString(R.string.first);
                    1 -> getString(R.string.second);
                    2 -> getString(R.string.third);
                    3 -> getString(R.string.fourth);
                    else -> "";
                }
                // Each driver reports at most one problem, checked in this order: phone, first
                // name, last name. A null name is not reported, only a blank one.
                if (!driver.isPhoneCorrect) {
                    emptyFields.add(position + " " + getString(R.string.drivers_phone_field));
                } else if (driver.firstName?.isBlank() == true) {
                    emptyFields.add(position + " " + getString(R.string.drivers_first_name_field));
                } else if (driver.lastName?.isBlank() == true) {
                    emptyFields.add(position + " " + getString(R.string.drivers_last_name_field));
                }
            }
        }

        if (!emptyFields.isEmpty()) {
            val title = getString(R.string.required_field)
            // Example: a missing plate and a bad second phone give two entries joined with ", "
            // into the provide_value text.
            val msg = getString(R.string.provide_value) .format(emptyFields.joinToString(", "))
            val customDialogFragment = CustomDialogFragment(5, title, msg, null)
            customDialogFragment.show(supportFragmentManager, "AlertPaper")
        }

        return emptyFields.isEmpty();
    }

    /**
     * 1 selects the sticker image and 2 the key chain image, each in a phone or tablet variant;
     * any other value gives -1.
     */
    private fun getDrawableForAction(forAction: Int): Int {
        return when (forAction) {
            1 -> if (MainScreenActivity.smartphone) R.drawable.xpress_tel else R.drawable.xpress_tablet;
            2 -> if (MainScreenActivity.smartphone) R.drawable.keychain_tel else R.drawable.keychain_tablet;
            else -> -1;
        }
    }

    private fun writeKeyChain() {
        // The key chain is built from nfcCarAll, which writeSticker fills, so in the chained flow
        // it carries the data just written to the sticker.
        val keyChain: ModelKeyChain = getKeyChain();
        try {
            dialogUpdateSticker?.setMessage(getString(R.string.keychain_programming));
            dialogUpdateSticker?.showProgressDialog();
            // The write uses the activity's current intent; its outcome comes back through the
            // writeNdef callbacks.
            write(writeNfcKeyChain(keyChain), intent);
        } catch (e: Exception) {
            e.printStackTrace()
            dialogUpdateSticker?.setMessage(getString(R.string.error_keychain_update));
        }
    }

    /**
     * Builds the car from the form, writes it to the tag, then starts the server save; each of the
     * two reports to checkIsUpdateSuccess. If building or writing throws, saveTenant is skipped
     * because it follows write in the same try.
     */
    private fun writeSticker() {
        nfcCarAll = getNfcCar();
        try {
            dialogUpdateSticker?.setMessage(getString(R.string.sticker_update_progress));
            dialogUpdateSticker?.showProgressDialog();
            write(writeNfc(nfcCarAll ?: ModelNfcCar()), intent);

            // getTenant runs before SaveTenant is created, so the deletions that getDrivers adds
            // to vipsToDelete are included in the save.
            saveTenant(getTenant(), nfcCarAll ?: ModelNfcCar());
        } catch (e: Exception) {
            e.printStackTrace();
            dialogUpdateSticker?.setMessage(getString(R.string.error_sticker_update));
        }
    }

    /**
     * Builds a one-record message with TNF unknown whose payload is 1 length byte, "en", then the
     * car encoded with the newest key. The record id is that key's index. Example: 40 encoded
     * bytes give a 43-byte payload with payload[0] = 2. readRawNdefMessages reverses this by
     * skipping three bytes.
     */
    private fun writeNfc(nfcCar: ModelNfcCar): NdefMessage? {

        Log.v("BeforeCompress", "writeNFCCar : $nfcCar")

        // The plain UTF-8 form is only logged, byte by byte; the encoded bytes are what gets
        // written.
        val nfcCarUncompressed = nfcCar.toString().toByteArray(Charsets.UTF_8)
        for (q in nfcCarUncompressed.indices) {
            Log.v("BeforeCompress", nfcCarUncompressed[q].toInt().toString() + "")
        }

        val text = nfcCar.toEncodedBytes(Config.vipKey.get(Config.vipKey.size - 1))
        val utfEncoding = Charset.forName("UTF-8")
        val langBytes = "en".toByteArray(utfEncoding)
        val size = langBytes.size + text.size + 1
        val payload = ByteArray(size)

        Log.v("Before Compress", "langBytes = " + bytesToString(langBytes))
        Log.v("Before Compress", "textBytes = " + bytesToString(text))

        payload[0] = langBytes.size.toByte()
        System.arraycopy(langBytes, 0, payload, 1, langBytes.size)
        System.arraycopy(text, 0, payload, 1 + langBytes.size, text.size)

        Log.v("Before Compress", "payload = " + bytesToString(payload))
        Log.v(TAG, "payload size write:" + payload.size)

        // The one-byte id holds the newest key index, which the reader uses to pick the same key.
        val record: NdefRecord = NdefRecord(
            NdefRecord.TNF_UNKNOWN,
            null,
            ByteBuffer.allocate(1).put((Config.vipKey.size - 1).toByte()).array(),
            payload
        )

        Log.v(TAG, "payload size write:" + record.payload.contentToString())
        return NdefMessage(
            arrayOf(
                record
            )
        )
    }

    /**
     * Copies number, plate and car values from nfcCarAll and the name and phone of its first vip,
     * plus the custom field text. When nfcCarAll is null the key chain stays as ModelKeyChain()
     * created it.
     */
    private fun getKeyChain(): ModelKeyChain {
        val keyChain = ModelKeyChain();

        val nfcCarAll = this.nfcCarAll
        if (nfcCarAll != null) {
            keyChain.setNfcTag(nfcCarAll.nfcTag);
            keyChain.setPlate(nfcCarAll.plate);
            keyChain.setVipCarValues(nfcCarAll.getVipCarValues());
            keyChain.setName(nfcCarAll.vips.get(0).name);
            keyChain.setFirstName(nfcCarAll.vips.get(0).firstName);
            keyChain.setPhone(nfcCarAll.vips.get(0).phone);
            keyChain.setCustom(findViewById<NoSelectionEditText>(R.id.etCustom).getText().toString());
            keyChain.setvTicket("");
        }
        return keyChain;
    }

    /**
     * Uses the same three-byte prefix as writeNfc, but a well-known TNF with no type, and the
     * bytes are encoded by ModelKeyChain itself. The id byte still carries the newest key index.
     */
    private fun writeNfcKeyChain(keyChain: ModelKeyChain): NdefMessage? {
        Log.v("BeforeCompress", "writeNFCCar : $keyChain")

        val text = keyChain.toEncodedBytes()
        val utfEncoding = Charset.forName("UTF-8")
        val langBytes = "en".toByteArray(utfEncoding)
        val size = langBytes.size + text.size + 1
        val payload = ByteArray(size)
        payload[0] = langBytes.size.toByte()
        System.arraycopy(langBytes, 0, payload, 1, langBytes.size)
        System.arraycopy(text, 0, payload, 1 + langBytes.size, text.size)
        Log.v(TAG, "payload size write:" + payload.size)
        val record: NdefRecord = NdefRecord(
            NdefRecord.TNF_WELL_KNOWN,
            null,
            ByteBuffer.allocate(1).put((Config.vipKey.size - 1).toByte()).array(),
            payload
        )
        Log.v(TAG, "payload size write:" + record.payload.contentToString())
        return NdefMessage(
            arrayOf(
                record
            )
        )
    }

    /**
     * Takes the tag number from the loaded tenant, or -1 without one, not from the sticker field.
     * Each driver component becomes a vip, and each chosen make/color value becomes a car value.
     */
    private fun getNfcCar(): ModelNfcCar {
        val nfcCar = ModelNfcCar();
        nfcCar.plate = findViewById<NoSelectionEditText>(R.id.etPlate).getText().toString();
        nfcCar.nfcTag = tenant?.vipCar?.nfcTag ?: -1;

        val vips = ArrayList<ModelVip>();
        for (i in 0 until findViewById<LinearLayout>(R.id.driver_holder).childCount) {
            val componentSingleDriver: ComponentSingleDriver = findViewById<LinearLayout>(R.id.driver_holder)
                .getChildAt(i) as ComponentSingleDriver
            val driver: ModelDriver = componentSingleDriver.driver

            val modelVip = ModelVip();
            modelVip.name = driver.lastName;
            modelVip.firstName = driver.firstName;
            // phoneToSend is stored rather than the displayed phone.
            modelVip.phone = driver.phoneToSend;
            vips.add(modelVip);
        }
        nfcCar.vips = vips;

        val carValues = ArrayList<ModelVipCarValue>();

        for (i in 0 until findViewById<LinearLayout>(R.id.llAdditionalFields).childCount) {
            val child_1 = findViewById<LinearLayout>(R.id.llAdditionalFields).getChildAt(i) as LinearLayout;
            for (i2 in 0 until child_1.childCount) {
                val child = child_1.getChildAt(i2) as LinearLayout
                if (child.getChildAt(1) is ListButton) {
                    val button = child.getChildAt(1) as ListButton

                    // -1 means no item was set on the button, so the field is left out of the car
                    // values.
                    if (button.selectedDictionaryItemId != -1L) {
                        val carValue = ModelVipCarValue();
                        carValue.localizedDictId = button.dictionaryId;
                        carValue.localizedDictItemId = button.selectedDictionaryItemId;
                        carValues.add(carValue);
                    }
                } else {
                    val seditText: NoSelectionAutoCompleteEditText =
                        child.getChildAt(1) as NoSelectionAutoCompleteEditText;

                    // Autocomplete rows count only when a CustomList was selected and stored in
                    // the tag.
                    if (seditText.tag != null) {
                        val carValue = ModelVipCarValue();
                        val selectedItem = seditText.tag as CustomList
                        carValue.localizedDictId = selectedItem.localizedDictId
                        carValue.localizedDictItemId = selectedItem.localizedDictItemId
                        carValues.add(carValue);

                        Log.v(
                            TAG,
                            "selectedItem " + carValue.localizedDictItemId + "; " + carValue.localizedDictId
                        )
                    }

                    Log.v(TAG, "seditText $seditText")
                }
            }
        }

        nfcCar.vipCarValues = carValues;
        return nfcCar
    }

    /**
     * Returns the drivers shown on screen and, as a side effect, queues baseline drivers for
     * deletion. A baseline driver is queued whenever no current driver has both its id and its
     * phoneToSend. Example: baseline id 7 with phone A and current id 7 with phone B queues vip 7.
     */
    private fun getDrivers(): Array<ModelDriver> {
        val currentDrivers = ArrayList<ModelDriver>()
        for (i in 0 until findViewById<LinearLayout>(R.id.driver_holder).childCount) {
            val componentSingleDriver: ComponentSingleDriver = findViewById<LinearLayout>(R.id.driver_holder)
                .getChildAt(i) as ComponentSingleDriver;
            val driver: ModelDriver = componentSingleDriver.driver;
            currentDrivers.add(driver);
        }

        // check for drivers removed from list
        for (driver in allDrivers) {
            if(!currentDrivers.any { it.id == driver.id && it.phoneToSend == driver.phoneToSend }) {
                vipsToDelete.add(
                    ModelVip().apply {
                        // A null driver id is queued as vip 0.
                        vipId = driver.id ?: 0
                    }
                );
            } else if (!currentDrivers.any { it.id == driver.id }) {
                vipsToDelete.add(
                    ModelVip().apply {
                        vipId = driver.id ?: 0
                    }
                );
            }
        }
        // Removing duplicate ids keeps repeated calls from queuing the same vip twice.
        vipsToDelete = vipsToDelete
            .distinctBy { it.vipId }
            .let { ArrayList(it) };

        return currentDrivers.toTypedArray();
    }

    /**
     * Builds the tenant to save. Make and color come only from ListButton rows, dictionary 1
     * giving makeId and 2 giving colorId, with -1 when nothing is chosen. Plate, unit, custom and
     * spot come from the form, and landline, company, rate and transponder are copied from the
     * loaded tenant.
     */
    private fun getTenant(): ModelTenant {
        var vMakeId = -1;
        var vColorId = -1;

        for (i in 0 until findViewById<LinearLayout>(R.id.llAdditionalFields).childCount) {
            val child_1 = findViewById<LinearLayout>(R.id.llAdditionalFields).getChildAt(i) as LinearLayout;
            for (i2 in 0 until child_1.childCount) {
                val child = child_1.getChildAt(i2) as LinearLayout
                if (child.getChildAt(1) is ListButton) {
                    val button = child.getChildAt(1) as ListButton
                    if (button.selectedDictionaryItemId != -1L) {

                        val carField = CompanyData.getCarFieldByDictId(button.dictionaryId);
                        if (carField.localizedDictId == 1L) {
                            vMakeId = button.selectedDictionaryItemId.toInt()
                        } else if (carField.localizedDictId == 2L) {
                            vColorId = button.selectedDictionaryItemId.toInt()
                        }
                    }
                }
            }
        }

        val tenant = ModelTenant();
        tenant.plate = findViewById<NoSelectionEditText>(R.id.etPlate).getText().toString();
        tenant.unitNumber = findViewById<NoSelectionEditText>(R.id.etUnit).getText().toString();
        tenant.customField = findViewById<NoSelectionEditText>(R.id.etCustom).getText().toString();
        tenant.dedicatedSpot = findViewById<NoSelectionEditText>(R.id.etSpot).getText().toString();
        tenant.landlinePhone = this.tenant?.tenant?.landlinePhone;
        tenant.company = this.tenant?.tenant?.company;
        tenant.parkingRate = this.tenant?.tenant?.parkingRate ?: 0;
        tenant.transponderId = this.tenant?.tenant?.transponderId;
        // getDrivers also fills vipsToDelete, which SaveTenant receives in saveTenant.
        tenant.drivers = getDrivers();
        tenant.makeId = vMakeId
        tenant.colorId = vColorId
        return tenant;
    }

    /**
     * Lists signed byte values, each followed by a comma; for example {2, 101, 110} gives
     * "2,101,110,".
     */
    private fun bytesToString(bytes: ByteArray): String {
        var hash = ""
        for (aByte in bytes) {
            hash += "$aByte,"
        }
        return hash
    }

    private fun saveTenant(tenant: ModelTenant, nfcCar: ModelNfcCar) {
        // SaveTenant receives this activity, which implements SaveVipObjectCallback, together with
        // the print flags chosen in the action dialog.
        SaveTenant(this, nfcCar, vipsToDelete, tenant, printXpressSticker, printKeyChain).execute();
    }

    override fun onSaveVipObjectPreExecute() {
    }

    override fun onSaveVipObjectSuccess() {
        // A finished save is the second step that checkIsUpdateSuccess waits for.
        checkIsUpdateSuccess();
    }

    override fun onSaveVipObjectError(error: ModelError) {
        // A failed save only shows a message and does not add to the counter, so the dialog stays
        // open.
        dialogUpdateSticker?.setMessage(getString(R.string.save_on_server_error));
    }

    /**
     * Example, sticker only: the tag write gives 1 and the save gives 2, so the dialog closes and
     * the check-in question follows. With a key chain too, the count of 2 switches to a key chain
     * dialog with forceWrite set, and that write brings the count to 3, which meets the second
     * branch.
     */
    private fun checkIsUpdateSuccess() {
        countTaskSucess++;
        if (programXpressSticker && countTaskSucess == 2) {
            dialogUpdateSticker?.dismissAllowingStateLoss();
            ValetToast.makeText(this, getString(R.string.sticker_update_success), Toast.LENGTH_SHORT).show();
            if (!programKeyChain) {
                showCheckInTenantDialog();
            } else {
                // forceWrite and the cleared sticker flag let readEmptyNdefMessage and the read
                // ladder go straight to writeKeyChain.
                forceWrite = true;
                programXpressSticker = false;

                dialogUpdateSticker = DialogUpdateSticker(
                    getString(R.string.program_key_chain),
                    getString(R.string.hold_tablet_to_keychain_program),
                    getDrawableForAction(2)
                );
                dialogUpdateSticker?.show(supportFragmentManager, DIALOG_UPDATE_STICKER);
            }
        } else if (programKeyChain && countTaskSucess >= 2) {
            dialogUpdateSticker?.dismissAllowingStateLoss();
            ValetToast.makeText(this, getString(R.string.keychain_updated_successfully), Toast.LENGTH_SHORT).show();
            showCheckInTenantDialog();
        } else if (!programKeyChain && !programXpressSticker && countTaskSucess >= 2) {
            dialogUpdateSticker?.dismissAllowingStateLoss();
            progressDialog?.dismissAllowingStateLoss();
            ValetToast.makeText(this, getString(R.string.tenant_added), Toast.LENGTH_SHORT).show();
            showCheckInTenantDialog();
        }
    }

    /**
     * Asks whether to check the tenant in. The dialog cannot be cancelled, and every answer ends
     * with RESULT_OK. Yes also returns nfcCarAll under "KEY_INTENT_NFC_CAR", while No and close
     * return an empty intent. Each answer resets the counter and forceWrite first.
     */
    private fun showCheckInTenantDialog() {
        dialogCheckInTenant = CustomDialogFragment(
            3,
            getString(R.string.check_in_tenant_title),
            getString(R.string.check_in_tenant_content),
            getString(R.string.yes),
            getString(R.string.no),
            object : CustomDialogFragment.CustomDialogFragmentCallback {

                override fun onYesClicked() {
                    countTaskSucess = 0;
                    forceWrite = false;
                    val intent: Intent = Intent();
                    intent.putExtra("KEY_INTENT_NFC_CAR", nfcCarAll as Parcelable?);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                override fun onNoClicked() {
                    countTaskSucess = 0;
                    forceWrite = false;
                    setResult(Activity.RESULT_OK, Intent());
                    finish();
                }

                override fun onClose() {
                    countTaskSucess = 0;
                    forceWrite = false;
                    setResult(Activity.RESULT_OK, Intent());
                    finish();
                }

                override fun on3rdClicked() {
                }

            },
            0
        )
        dialogCheckInTenant?.isCancelable = false;
        dialogCheckInTenant?.show(supportFragmentManager, DIALOG_CHECK_IN_TENANT);
    }

    /**
     * Fills the form from a sticker: the car field values matched by dictionary id, the plate, the
     * sticker number and up to four drivers. The matching carFields entries are kept in step so
     * that validation sees the loaded values.
     */
    private fun loadXpressStickerData(nfcCar: ModelNfcCar) {
        for (i in 0 until findViewById<LinearLayout>(R.id.llAdditionalFields).childCount) {
            val child_1 =
                findViewById<LinearLayout>(R.id.llAdditionalFields).getChildAt(i) as LinearLayout
            for (i2 in 0 until child_1.childCount) {
                val child = child_1.getChildAt(i2) as LinearLayout
                if (child.getChildAt(1) is ListButton) {
                    val button = child.getChildAt(1) as ListButton
                    val vCarValue = nfcCar.findVipCarValueByDictionaryId(button.dictionaryId)
                    val carField = CompanyData.getCarFieldByDictId(button.dictionaryId)
                    // Only ids above 0 are applied; other fields keep their current choice.
                    if (vCarValue != null && vCarValue.localizedDictItemId > 0) {
                        if (carField != null) {
                            button.setSelectedValue(
                                carField.getLocalizedDictItemValueById(
                                    vCarValue.localizedDictItemId
                                )
                            )
                            button.setSelectedDictionaryItemId(vCarValue.localizedDictItemId)

                            for (carValue in carFields) {
                                if (carValue.localizedDictId == carField.localizedDictId) {
                                    carValue.localizedDictItemId = vCarValue.localizedDictItemId
                                    break
                                }
                            }
                        }
                    }
                } else {
                    val seditText: NoSelectionAutoCompleteEditText =
                        child.getChildAt(1) as NoSelectionAutoCompleteEditText
                    // An autocomplete row finds its car field by the id stored in
                    // prepareAdditionalFields, then finds the value by that field's dictionary.
                    val carField = CompanyData.getCarFieldById(seditText.additionalFieldId)
                    if (carField != null) {
                        val vCarValue =
                            nfcCar.findVipCarValueByDictionaryId(carField.localizedDictId)

                        if (vCarValue != null && vCarValue.localizedDictItemId > 0) {
                            seditText.setText(carField.getLocalizedDictItemValueById(vCarValue.localizedDictItemId))

                            for (item in carField.customList) {
                                if (item.localizedDictItemId == vCarValue.localizedDictItemId) {
                                    seditText.setTag(item)
                                    break
                                }
                            }

                            for (carValue in carFields) {
                                if (carValue.localizedDictId == carField.localizedDictId) {
                                    carValue.localizedDictItemId = vCarValue.localizedDictItemId
                                    break
                                }
                            }
                        }
                    }
                }
            }
        }

        findViewById<NoSelectionEditText>(R.id.etPlate).setText(nfcCar.plate);

        findViewById<NoSelectionEditText>(R.id.etSticker).setText(nfcCar.nfcTag.toString());

        // set drivers
        val maxCount = if (nfcCar.vips.size >= 4) 4 else nfcCar.vips.size;
        if (maxCount > findViewById<LinearLayout>(R.id.driver_holder).childCount) {
            // The range is fixed before the loop starts, so adding views inside it does not change
            // the count. Example: maxCount 3 with one driver shown adds two.
            for (i in 0 until maxCount - findViewById<LinearLayout>(R.id.driver_holder).childCount) {
                addDriver();
            }
        } else if (maxCount < findViewById<LinearLayout>(R.id.driver_holder).childCount) {
            for (i in 0 until findViewById<LinearLayout>(R.id.driver_holder).childCount - maxCount) {
                removeDriver();
            }
        }

        // Slots from maxCount up stay null, and prepareDrivers skips them. Example: two vips give
        // [d0, d1, null, null] and two components.
        val drivers = arrayOfNulls<ModelDriver>(4)

        // One formatter is reused for all drivers; clrPhoneNo clears the previous number before
        // each one.
        val phoneFormatter = PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
        for (i in 0 until maxCount) {
            val vip = nfcCar.vips.get(i);
            val driver = ModelDriver();
            driver.firstName = vip.firstName;
            driver.lastName = vip.name;
            phoneFormatter.clrPhoneNo();
            phoneFormatter.setPhoneWithCountryCode(vip.phone);
            driver.phone = phoneFormatter.phone;
            driver.selectedCountry = phoneFormatter.currentCountry;
            driver.isPhoneCorrect = phoneFormatter.validateNumber()
            driver.phoneToSend = phoneFormatter.phoneToSend;
            driver.useLastName = false;
            drivers[i] = driver;
        }
        // prepareDrivers clears driver_holder and rebuilds it from the array, and it also adds
        // these drivers to the allDrivers baseline.
        prepareDrivers(drivers);
        // The new first-driver component needs the header to driver watchers again; prepareDrivers
        // has already added the reverse ones.
        val firstDriver = findViewById<LinearLayout>(R.id.driver_holder).getChildAt(0) as ComponentSingleDriver
        prepareTextWatcher(findViewById<NoSelectionEditText>(R.id.etLastName) as EditText, firstDriver.etLastName)
        prepareTextWatcher(findViewById<NoSelectionEditText>(R.id.etFirstName) as EditText, firstDriver.etFirstName)
    }

    companion object {
        /**
         * Written by onResume and onPause, and shared by all instances through the companion
         * object.
         */
        var active: Boolean = false
        val TAG: String = TenantDetailsActivity::class.java.simpleName

        /**
         * Extra key from which prepareView reads the tenant.
         */
        const val INTENT_MODEL_TENANT = "INTENT_MODEL_TENANT"
        /**
         * Fragment tags for the update dialog and the check-in dialog.
         */
        const val DIALOG_UPDATE_STICKER = "TAG_DIALOG_UPDATE_STICKER"
        const val DIALOG_CHECK_IN_TENANT = "DIALOG_CHECK_IN_TENANT"
    }
}
