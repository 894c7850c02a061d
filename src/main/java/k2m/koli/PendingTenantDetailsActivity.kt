/*
 * Shows a pending tenant's details, fetched from the server by the register id passed in the
 * intent, in a read-only form, and lets the user program an NFC sticker, a key chain or both from
 * that data. loadPendingTenant fills pendingTenant and calls prepareView, which builds the form,
 * the phone field, the dictionary fields and the driver rows. The Done button opens
 * KeyChainActionDialogFragment, and its answer in onKeyChainAction sets the program and print
 * flags and opens DialogUpdateSticker. From then on, each tag tap reaches readRawNdefMessages,
 * readNonNdefMessage or readEmptyNdefMessage, which choose between asking for confirmation,
 * writeSticker and writeKeyChain. Each completed step (NDEF write success, server registration)
 * calls checkIsUpdateSuccess, which counts steps in countTaskSucess and moves on to the key chain
 * dialog or the check-in dialog that finishes the activity with a result.
 */
package k2m.koli

import android.app.Activity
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
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.UnsupportedEncodingException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.ArrayList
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
import k2m.koli.utils.AdditionalFieldsHintAdapter
import k2m.koli.utils.Config
import k2m.koli.utils.CountryCode
import k2m.koli.utils.DateUtils
import k2m.koli.utils.NewAPINetModule
import k2m.koli.utils.PhoneFormatterNew
import k2m.koli.utils.Utils
import k2m.koli.utils.ValetToast

import kotlin.Unit
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

import pl.selvario.domain.common.ServerErrorException
import pl.selvario.domain.methods.GetPendingTenantRequest
import pl.selvario.domain.methods.GetPendingTenantResponse
import pl.selvario.domain.methods.RegisterPendingTenantRequest
import pl.selvario.domain.methods.base.BaseResponse
import pl.selvario.model.ModelDriver
import pl.selvario.model.ModelNfcCar
import pl.selvario.model.ModelPendingTenantDetails
import pl.selvario.model.ModelVip
import pl.selvario.model.ModelVipCarValue

/**
 * Also serves as the callback target for the country code picker and for the key chain action
 * dialog, so both dialogs report back into this activity's state.
 */
class PendingTenantDetailsActivity : NfcReaderWriterActivity(), CountryCodeDialogFragment.CountryCodeCallback, KeyChainActionDialogFragment.OnKeyChainActionListener {

    /**
     * Number of completed steps in the current programming run. writeNdefSuccess and a successful
     * registerTenant response each add one, so a sticker run reaches 2 only when both have
     * happened. It is reset when Done is tapped and when any check-in dialog button closes the
     * activity.
     */
    private var countTaskSucess: Int = 0
    private var dialogCheckInTenant: CustomDialogFragment? = null
    private var dialogUpdateSticker: DialogUpdateSticker? = null
    /**
     * Set after the user has been shown the sticker number to confirm, or after the sticker step
     * succeeds with a key chain still pending. While set, the next suitable tap writes at once
     * instead of asking again.
     */
    private var forceWrite: Boolean = false
    /**
     * Car model built from the form by writeSticker. getKeyChain copies from it, and the check-in
     * dialog returns it to the caller.
     */
    private var nfcCarAll: ModelNfcCar? = null
    /**
     * Car decoded from, or created for, the last tag read. Its nfcTag is what the confirmation
     * message shows and what a new tag number is compared against.
     */
    private var nfcCarTag: ModelNfcCar? = null
    private var phoneFormatter: PhoneFormatterNew? = null
    /**
     * The four program and print flags are copied from onKeyChainAction. The print flags only
     * travel to the server in registerTenant, while the program flags steer the tag handling and
     * the step counting.
     */
    private var printKeyChain: Boolean = false
    private var printXpressSticker: Boolean = false
    private var programKeyChain: Boolean = false
    private var programXpressSticker: Boolean = false
    private var progressDialog: CustomDialogFragment? = null
    private val disposables: CompositeDisposable = CompositeDisposable()
    private var pendingTenant: ModelPendingTenantDetails = ModelPendingTenantDetails()
    /**
     * Sticker number taken from the last accepted tag read, and -1 before any read. getNfcCar
     * writes it into the car that goes onto the new sticker.
     */
    private var stickerNfcTag: Long = -1
    /**
     * Index into PhoneFormatterNew.getPhoneCodes() chosen in the country picker, and -1 when none
     * was picked, in which case preparePhone falls back to the culture name.
     */
    private var selectedCountry: Int = -1
    /**
     * One value per dictionary car field, added lazily by prepareAdditionalFields and updated by
     * loadXpressStickerData when a sticker is read outside programming mode.
     */
    val carFields: ArrayList<ModelVipCarValue> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // -1 when the extra is missing. The value is still sent to the server unchanged.
        val valVipCarRegisterId = intent.getLongExtra(INTENT_TENANT_VAL_VIP_REGISTER_ID, -1)

        // The theme is applied before setContentView, so the inflated layout picks it up.
        this.setTheme(Config.getThemeDialog())
        setContentView(R.layout.pending_tenant_details_activity)

        Utils.setHeader(findViewById<View>(R.id.tvHeader), 0, getString(R.string.tenant_details_header))

        // The sticker row stays hidden, although loadXpressStickerData still writes the sticker
        // number into etSticker.
        findViewById<View>(R.id.sticker_holder).visibility = View.GONE

        findViewById<View>(R.id.btClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) = this@PendingTenantDetailsActivity.finish()
        })

        // Asynchronous. showProgress hides the form until the response arrives.
        loadPendingTenant(valVipCarRegisterId)

        detecting = true
    }

    override fun onPause() {
        // Held in the companion object, so it reflects the pause or resume of whichever instance
        // ran last, not of one particular instance.
        active = false

        super.onPause()
    }

    override fun onResume() {
        active = true

        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels the loadPendingTenant and registerTenant subscriptions, so their callbacks no
        // longer touch views after the activity is gone.
        disposables.dispose()
    }

    /**
     * Returns null, so no message is offered for pushing. This activity only reads tags and writes
     * them through write().
     */
    override fun createNdefMessage(): NdefMessage? = null

    override fun onNfcFeatureNotFound() {
    }

    override fun onNfcStateEnabled() {
    }

    override fun onNfcStateDisabled() {
    }

    override fun onNfcStateChange(enabled: Boolean) {
    }

    /**
     * The write failure callbacks only show a toast. They do not touch countTaskSucess or the
     * dialog, so the user can tap again.
     */
    override fun writeNdefCannotWriteTech() = ValetToast.makeText(this, getString(R.string.cant_write_sticker), Toast.LENGTH_SHORT).show()

    override fun writeNdefTooSmall(required: Int, capacity: Int) = ValetToast.makeText(this, getString(R.string.not_enough_space_sticker), Toast.LENGTH_SHORT).show()

    override fun writeNdefNotWritable() = ValetToast.makeText(this, getString(R.string.sticker_not_writable), Toast.LENGTH_SHORT).show()

    /**
     * Only the first record of the first message is decoded. The record's TNF picks the decoder:
     * RTD_TEXT stickers carry a prefixed number, TNF_UNKNOWN records carry an encoded car, and
     * empty records have no data. The resulting number and the open dialog then decide whether to
     * write, to ask for confirmation, to show an error, or to fill the form from the sticker.
     */
    override fun readRawNdefMessages(messages: Array<out NdefMessage>?) {
        // Logs every message, but only the first record of the first one is interpreted below.
        for (message in messages ?: emptyArray()) {
            Log.v(TAG, "read message = " + message)
        }

        // Nothing happens when there are no messages or the first message has no records.
        messages?.getOrNull(0)?.records?.getOrNull(0)?.let { record ->
            val payload: ByteArray = record.payload
            Log.v(TAG, "read payload bytes = " + pl.selvario.model.common.Utils.bytesToString(payload))
            Log.v(TAG, "read payload unsigned bytes = " + pl.selvario.model.common.Utils.bytesToUnsignedString(payload))
            Log.v(TAG, "read payload hex = " + pl.selvario.model.common.Utils.bytesToHex(payload))

            // the record id holds the index of the key used to encode the payload
            val keyId: Int = try {
                // Only the first id byte is used. A missing or empty id throws, and the catch
                // falls back to the last key index, the same index writeNfc stores in the records
                // it creates.
                val id = ByteBuffer.wrap(record.id).get().toInt()
                Log.v(TAG, "KeyId:" + id)
                id
            } catch (e: Exception) {
                e.printStackTrace()
                Config.vipKey.size - 1
            }

            // The defaults stand for "no sticker number". nfcRecord keeps "0" when the text
            // payload cannot be extracted.
            var tmpNfcTag = 0L
            var nfcRecord = "0"
            val tnf = record.tnf
            Log.v(TAG, "Record get tnf:" + tnf.toInt())
            Log.v(TAG, "Record get type:" + record.type)

            // Only well-known, unknown and empty TNFs are handled. Any other TNF shows an error
            // and returns without changing stickerNfcTag.
            if (tnf != NdefRecord.TNF_WELL_KNOWN && tnf != NdefRecord.TNF_UNKNOWN && tnf != NdefRecord.TNF_EMPTY) {
                ValetToast.makeText(this@PendingTenantDetailsActivity, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
            } else {
                // NFC Forum text record layout: the status byte has the encoding in bit 7 (0 for
                // UTF-8, 1 for UTF-16) and the language code length in its low six bits, and the
                // text follows the language code.
                if (tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.type, NdefRecord.RTD_TEXT)) {
                    val statusByte: Int = payload.firstOrNull()?.toInt() ?: 0
                    // Example: status byte 0x02 gives UTF-8 with a language length of 2, so for
                    // "en" the text starts at index 3.
                    val textEncoding: Charset = if ((statusByte and 0x80) == 0) Charsets.UTF_8 else Charsets.UTF_16
                    val languageCodeLength: Int = statusByte and 0x3f
                    try {
                        // The bounds check keeps the offset inside the payload. An empty payload
                        // leaves nfcRecord as "0".
                        if (payload.isNotEmpty() && languageCodeLength + 1 <= payload.size) {
                            nfcRecord = String(payload, languageCodeLength + 1, payload.size - languageCodeLength - 1, textEncoding)
                        }
                        // Example: "TEZ123456789" is 12 characters long, so every "TEZ" is removed
                        // and 123456789 remains. A "TEZKC" prefix or any other length gives null.
                        val stickerNumber: Long? = if (nfcRecord.length == 12 && nfcRecord.startsWith("TEZ") && !nfcRecord.startsWith("TEZKC")) {
                            nfcRecord.replace("TEZ", "").toLongOrNull()
                        } else {
                            null
                        }
                        // A non-numeric remainder gives 0 here, and nfcCarTag then keeps whatever
                        // car an earlier read left in it.
                        if (stickerNumber != null) {
                            tmpNfcTag = stickerNumber
                            nfcCarTag = ModelNfcCar(tmpNfcTag)
                        } else {
                            tmpNfcTag = 0
                        }

                        Log.v(TAG, "1. nfcRecord: $nfcRecord tmpNfcTag: $tmpNfcTag")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                } else if (tnf == NdefRecord.TNF_UNKNOWN) {
                    try {
                        // This is the layout writeNfc produces: a status byte and "en" (3 bytes)
                        // come before the encoded car, so decoding starts at offset 3 with the key
                        // chosen by the record id. An out-of-range key index leaves tmpNfcTag at
                        // 0.
                        if (keyId >= 0 && keyId < Config.vipKey.size && payload.size >= 3) {
                            nfcCarTag = ModelNfcCar.parseEncodedBytes(Arrays.copyOfRange(payload, 3, payload.size), Config.vipKey[keyId])
                            // -1 when decoding yields no car. Like 0, this falls below the sticker
                            // number threshold further down.
                            tmpNfcTag = nfcCarTag?.let { it.nfcTag } ?: -1L
                        }
                        Log.v(TAG, "nfctag: $nfcCarTag")
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else {
                    // Reached for empty records, and for well-known records whose type is not
                    // RTD_TEXT, such as the ones writeNfcKeyChain creates. While programming, the
                    // same decision chain runs and the method returns without updating
                    // stickerNfcTag.
                    if (dialogUpdateSticker != null) {
                        // Decision chain: a confirmed sticker write goes ahead; a first sticker
                        // tap with a known car shows its number and arms forceWrite; a sticker tap
                        // with no car is rejected; a key chain is written on every tap whether or
                        // not forceWrite is set.
                        if (forceWrite && programXpressSticker) {
                            writeSticker()
                        } else if (programXpressSticker && nfcCarTag != null) {
                            dialogUpdateSticker?.setMessage(getString(R.string.make_sure_sticker_number) + (nfcCarTag?.let { it.nfcTag } ?: "null") + ".\n" + getString(R.string.then_place_tablet))
                            forceWrite = true
                        } else if (programXpressSticker && nfcCarTag == null) {
                            ValetToast.makeText(this@PendingTenantDetailsActivity, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
                        } else if (forceWrite && programKeyChain) {
                            writeKeyChain()
                        } else if (programKeyChain) {
                            writeKeyChain()
                        }

                        return
                    }

                    // Outside programming, such a record counts as no sticker number.
                    tmpNfcTag = 0
                }

                // Stored before the threshold check, so getNfcCar puts this number, even 0 or -1,
                // into the car it builds.
                stickerNfcTag = tmpNfcTag

                Log.v(TAG, "2. nfcRecord: $nfcRecord tmpNfcTag: $tmpNfcTag")

                // Numbers below 100000000, including the 0 and -1 fallbacks, are not accepted as a
                // sticker. Example: "TEZ000000123" gives 123, which lands here. While programming,
                // the same chain as above runs; otherwise an error toast is shown.
                if (tmpNfcTag < 100000000) {
                    if (dialogUpdateSticker != null) {
                        if (forceWrite && programXpressSticker) {
                            writeSticker()
                        } else if (programXpressSticker && nfcCarTag != null) {
                            dialogUpdateSticker?.setMessage(getString(R.string.make_sure_sticker_number) + (nfcCarTag?.let { it.nfcTag } ?: "null") + ".\n" + getString(R.string.then_place_tablet))
                            forceWrite = true
                        } else if (programXpressSticker && nfcCarTag == null) {
                            ValetToast.makeText(this@PendingTenantDetailsActivity, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
                        } else if (forceWrite && programKeyChain) {
                            writeKeyChain()
                        } else if (programKeyChain) {
                            writeKeyChain()
                        }
                    } else {
                        ValetToast.makeText(this@PendingTenantDetailsActivity, getString(R.string.error_read_vip_sticker), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (dialogUpdateSticker != null) {
                        // In a programming run, a valid number that matches the decoded car's tag
                        // is written over at once. For text stickers the car was built from this
                        // same number, and for encoded stickers the number was taken from the car,
                        // so both match whenever nfcCarTag is set.
                        if (nfcCarTag != null && tmpNfcTag == nfcCarTag?.let { it.nfcTag } && programXpressSticker) {
                            writeSticker()
                        } else {
                            // A key chain run rejects sticker tags. A sticker run shows the number
                            // to confirm but, unlike the branch above, does not arm forceWrite.
                            if (programKeyChain) {
                                ValetToast.makeText(this@PendingTenantDetailsActivity, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
                            } else {
                                dialogUpdateSticker?.setMessage(getString(R.string.make_sure_sticker_number) + (nfcCarTag?.let { it.nfcTag } ?: "null") + ".\n" + getString(R.string.then_place_tablet))
                            }
                        }
                    } else {
                        // Outside programming, a valid sticker fills the form from its car. For a
                        // text sticker that car holds only the number.
                        nfcCarTag?.let { it -> loadXpressStickerData(it) }
                    }
                }

            }
            Unit
        }
    }

    /**
     * Called for tags without NDEF content. While a programming dialog is open, the same decision
     * chain runs, so an armed forceWrite writes the sticker onto such a tag.
     */
    override fun readNonNdefMessage() {
        Log.v(TAG, "readNonNdefMessage")

        if (dialogUpdateSticker != null) {
            ValetToast.makeText(this, getString(R.string.read_sticker), Toast.LENGTH_SHORT).show()
            if (forceWrite && programXpressSticker) {
                writeSticker()
            } else if (programXpressSticker && nfcCarTag != null) {
                dialogUpdateSticker?.setMessage(getString(R.string.make_sure_sticker_number) + (nfcCarTag?.let { it.nfcTag } ?: "null") + ".\n" + getString(R.string.then_place_tablet))
                forceWrite = true
            } else if (programXpressSticker && nfcCarTag == null) {
                ValetToast.makeText(this@PendingTenantDetailsActivity, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
            } else if (forceWrite && programKeyChain) {
                writeKeyChain()
            } else if (programKeyChain) {
                writeKeyChain()
            }
        } else {
            ValetToast.makeText(this@PendingTenantDetailsActivity, getString(R.string.error_read_vip_sticker), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes only a key chain, and only when forceWrite is set without a pending sticker step,
     * which is the state checkIsUpdateSuccess leaves after the sticker succeeds. Outside
     * programming, empty tags are ignored.
     */
    override fun readEmptyNdefMessage() {
        Log.v(TAG, "readEmptyNdefMessage")

        if (dialogUpdateSticker != null) {
            if (forceWrite && !programXpressSticker && programKeyChain) {
                writeKeyChain()
            } else {
                ValetToast.makeText(this@PendingTenantDetailsActivity, getString(R.string.vip_sticker_empty), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each successful write counts as one step toward completion.
     */
    override fun writeNdefSuccess() = checkIsUpdateSuccess()

    /**
     * A failed write is not counted, so the step stays open for another tap.
     */
    override fun writeNdefFailed(e: Exception?) = ValetToast.makeText(this, getString(R.string.error_sticker_update), Toast.LENGTH_SHORT).show()

    override fun onCountryCodeClose() {
    }

    override fun onCountryCodeFailure() {
    }

    /**
     * Rebuilds the formatter for the picked position. A country code starting with 1, or with 7
     * followed by 7 or 6, is switched to the US or RU formatter respectively, and the number held
     * by the formatter is carried over. The button then shows the resulting country.
     */
    override fun onCountryCodeSuccess(position: Int) {
        selectedCountry = position
        phoneFormatter = PhoneFormatterNew(1, "", position)
        var code = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).country_code
        if (code[0] == '1') {
            var tmpPhone = phoneFormatter?.getPhone()
            phoneFormatter = PhoneFormatterNew(1, "", CountryCode.getCodePosition("US"))
            phoneFormatter?.setPhone(tmpPhone)
            findViewById<Button>(R.id.country).text = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).toString()
        } else if (code[0] == '7') {
            if (code.length > 1 && (code[1] == '7' || code[1] == '6')) {
                var tmpPhone = phoneFormatter?.getPhone();
                phoneFormatter = PhoneFormatterNew(1, "", CountryCode.getCodePosition("RU"));
                phoneFormatter?.setPhone(tmpPhone);
                findViewById<Button>(R.id.country).text = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).toString()
            } else {
                findViewById<Button>(R.id.country).text = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).toString()
            }
        } else {
            findViewById<Button>(R.id.country).text = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).toString()
        }

        // Refilling the field also goes through the phone TextWatcher set up in preparePhone.
        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setText(phoneFormatter?.getPhoneNumber() ?: null)
        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).requestFocus()
    }

    /**
     * carId is not used here. When both kinds are chosen, the sticker dialog opens first, and
     * checkIsUpdateSuccess opens the key chain dialog after the sticker step finishes. When
     * neither is chosen, no dialog opens.
     */
    override fun onKeyChainAction(programXpressSticker: Boolean, printXpressSticker: Boolean, programKeyChain: Boolean, printKeyChain: Boolean, carId: String?) {
        this.programXpressSticker = programXpressSticker
        this.programKeyChain = programKeyChain
        this.printXpressSticker = printXpressSticker
        this.printKeyChain = printKeyChain

        if (programXpressSticker) {
            // Action 1 selects the sticker illustration in getDrawableForAction, and action 2 the
            // key chain one.
            dialogUpdateSticker = DialogUpdateSticker(getString(R.string.program_vip_sticker), getString(R.string.hold_tablet_to_xpress_program), getDrawableForAction(1))
            dialogUpdateSticker?.show(supportFragmentManager, DIALOG_UPDATE_STICKER)
        } else if (programKeyChain) {
            dialogUpdateSticker = DialogUpdateSticker(getString(R.string.program_key_chain), getString(R.string.hold_tablet_to_keychain_program), getDrawableForAction(2))
            dialogUpdateSticker?.show(supportFragmentManager, DIALOG_UPDATE_STICKER)
        }
    }

    /**
     * Order matters: fields, phone, dictionary fields and drivers are built first, because
     * disableEditable walks the views they create. The first driver's names fill the main name
     * fields.
     */
    private fun prepareView() {
        changeFormVisibility(true)

        findViewById<NoSelectionEditText>(R.id.etLastName).setText(pendingTenant.drivers?.get(0)?.lastName ?: "")
        findViewById<NoSelectionEditText>(R.id.etLastName).setFilters(arrayOf<InputFilter>(InputFilter.AllCaps()))

        findViewById<NoSelectionEditText>(R.id.etFirstName).setText(pendingTenant.drivers?.get(0)?.firstName ?: "")
        findViewById<NoSelectionEditText>(R.id.etFirstName).setFilters(arrayOf<InputFilter>(InputFilter.AllCaps()))

        findViewById<NoSelectionEditText>(R.id.etUnit).setText(pendingTenant.unitNumber)
        findViewById<NoSelectionEditText>(R.id.etCustom).setText(pendingTenant.customField)

        findViewById<NoSelectionEditText>(R.id.etSpot).setText(pendingTenant.dedicatedSpot)
        findViewById<NoSelectionEditText>(R.id.etPlate).setText(pendingTenant.plate)

        preparePhone()

        prepareAdditionalFields()

        prepareDrivers(pendingTenant.drivers)

        // Links each main name field to the first driver's matching field through
        // TenantDetailsActivitySecondFieldTextWatcher. prepareDrivers attached the reverse
        // pairing.
        findViewById<LinearLayout>(R.id.driver_holder).getChildAt(0)?.let { singleDriver ->
            prepareTextWatcher(findViewById<NoSelectionEditText>(R.id.etLastName), (singleDriver as ComponentSingleDriver).getEtLastName())
            prepareTextWatcher(findViewById<NoSelectionEditText>(R.id.etFirstName), (singleDriver as ComponentSingleDriver).getEtFirstName())
        }

        findViewById<Button>(R.id.btDone).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // A fresh programming run starts counting from zero.
                countTaskSucess = 0

                // The dialog's choice comes back through onKeyChainAction.
                KeyChainActionDialogFragment(this@PendingTenantDetailsActivity, true, false).show(supportFragmentManager, KeyChainActionDialogFragment.TAG)
            }
        })

        // The whole form is made read-only after it is built, since its data comes from the
        // server.
        disableEditable()

        // Without the sticker access right the Done button is hidden, so no programming run can
        // start from this screen.
        if (!CompanyData.getAccessRights().isXpressStickerEnabled) {
            findViewById<Button>(R.id.btDone).visibility = View.GONE
        }
    }

    private fun prepareTextWatcher(firstEditText: EditText, secondEditText: EditText) {
        firstEditText.addTextChangedListener(TenantDetailsActivitySecondFieldTextWatcher(secondEditText))
    }

    /**
     * Toggles every form section together. llSync is handled separately by showProgress and
     * hideProgress.
     */
    private fun changeFormVisibility(visible: Boolean) {
        if (visible) {
            findViewById<LinearLayout>(R.id.last_name_holder).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.first_name_holder).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.unit_holder).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.custom_holder).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.spot_holder).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.plate_holder).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.phone_holder).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.driver_header_holder).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.driver_holder).visibility = View.VISIBLE
            findViewById<RelativeLayout>(R.id.driver_button_holder).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.done_holder).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.ImageView01).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llAdditionalFields).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.last_name_holder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.first_name_holder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.unit_holder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.custom_holder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.spot_holder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.plate_holder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.phone_holder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.driver_header_holder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.driver_holder).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.driver_button_holder).visibility = View.GONE
            findViewById<LinearLayout>(R.id.done_holder).visibility = View.GONE
            findViewById<ImageView>(R.id.ImageView01).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llAdditionalFields).visibility = View.GONE
        }
    }

    /**
     * TYPE_NULL keeps the soft keyboard from opening, and disabling blocks interaction.
     */
    private fun disableEditable() {
        val editableViews = arrayOf<TextView>(
                findViewById<NoSelectionEditText>(R.id.etLastName),
                findViewById<NoSelectionEditText>(R.id.etFirstName),
                findViewById<NoSelectionEditText>(R.id.etUnit),
                findViewById<NoSelectionEditText>(R.id.etCustom),
                findViewById<NoSelectionEditText>(R.id.etSpot),
                findViewById<NoSelectionEditText>(R.id.etPlate),
                findViewById<NoSelectionEditText>(R.id.etLandlinePhone)
        )

        for (tv in editableViews) {
            tv.inputType = InputType.TYPE_NULL
            tv.isEnabled = false
        }

        findViewById<Button>(R.id.country).isEnabled = false

        val llAdditionalFields = findViewById<LinearLayout>(R.id.llAdditionalFields)

        // Relies on the nesting built by prepareAdditionalFields (llAdditionalFields, then a row,
        // then a field layout, then title and input). Any other child type there would fail these
        // casts.
        for (i in 0 until llAdditionalFields.childCount) {
            val vertical = llAdditionalFields.getChildAt(i) as LinearLayout

            for (j in 0 until vertical.childCount) {
                val horizontal = vertical.getChildAt(j) as LinearLayout

                for (k in 0 until horizontal.childCount) {
                    horizontal.getChildAt(k).isEnabled = false
                }
            }
        }

        val driverHolder = findViewById<LinearLayout>(R.id.driver_holder)

        // Every child of driver_holder is expected to be a ComponentSingleDriver, as
        // prepareDrivers and addDriver create.
        for (i in 0 until driverHolder.childCount) {
            (driverHolder.getChildAt(i) as ComponentSingleDriver).disableFields()
        }

        findViewById<RelativeLayout>(R.id.driver_button_holder).visibility = View.GONE
    }

    /**
     * With a picked country, the first space-separated token of its phone code entry configures
     * the formatter; otherwise the company culture name does.
     */
    private fun preparePhone() {
        val phoneCodes = ArrayList<String>(PhoneFormatterNew.getPhoneCodes())

        phoneFormatter = if (selectedCountry != -1) {
            val phoneCode = phoneCodes[selectedCountry].split(" ")?.get(0)
            PhoneFormatterNew(1, phoneCode)
        } else {
            PhoneFormatterNew(1, CompanyData.getAndroidCultureName())
        }

        // The stored landline number is loaded into the formatter so it is shown formatted.
        pendingTenant.landlinePhone?.let {
            phoneFormatter?.setPhone(it)
        }

        findViewById<Button>(R.id.country).text = CountryCode.getCountryCodes().get(phoneFormatter?.currentCountry ?: -1).toString()
        findViewById<Button>(R.id.country).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                Utils.hideKeyboard(findViewById<NoSelectionEditText>(R.id.etLandlinePhone), this@PendingTenantDetailsActivity)

                val fragmentTransaction = supportFragmentManager.beginTransaction()
                // The picker is shown in a transaction added to the back stack, so Back pops it.
                // Its result arrives in onCountryCodeSuccess.
                fragmentTransaction.addToBackStack(null)
                val dialogFragment = CountryCodeDialogFragment.newInstance(this@PendingTenantDetailsActivity)
                dialogFragment.show(fragmentTransaction, "CountryCodeDialogFragment")
            }
        })


        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setText(phoneFormatter?.getPhone())

        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = Unit

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            // Changes are reparsed only when the text differs from the formatter's current number,
            // which stops the watcher's own setText from looping. The previous number is passed
            // along while reparsing.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString() != phoneFormatter?.getPhone()) {
                    val temp: String? = phoneFormatter?.getPhone()

                    phoneFormatter?.clrPhoneNo()
                    phoneFormatter?.setPhone(s.toString(), temp)

                    // When formatting changes the length, the listener is removed during setText
                    // so this watcher does not run on its own update. Text containing "*" is
                    // redisplayed in obscured form.
                    if (s?.length != phoneFormatter?.getPhone()?.length) {
                        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).removeTextChangedListener(this)

                        if (s.toString().contains("*")) {
                            findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setText(phoneFormatter?.getObscuredPhone() ?: null)
                        } else {
                            findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setText(phoneFormatter?.getPhone() ?: null)
                        }

                        findViewById<NoSelectionEditText>(R.id.etLandlinePhone).addTextChangedListener(this)
                    }
                }

                // Runs on every change, including the watcher's own, so the cursor always ends up
                // after the last character.
                findViewById<NoSelectionEditText>(R.id.etLandlinePhone).setSelection(findViewById<NoSelectionEditText>(R.id.etLandlinePhone).length()) // move cursor to the end
            }
        })
    }

    /**
     * Only fields with dictionary id 1 or 2 are shown, each in its own row. carFieldsSize counts
     * the company fields whose dictionary id is not -1. While carFields is smaller than that, each
     * shown field appends a new value; once the sizes match, the existing value for the dictionary
     * id is reused.
     */
    private fun prepareAdditionalFields() {
        val lpView: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val lpHoriz: LinearLayout.LayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)
        // One Ref is shared by every listener and reassigned for each field, so when a listener
        // runs it sees the most recently created row.
        var lvHorizontal = Ref.ObjectRef<LinearLayout>()
        val carFieldsSize = CompanyData.getCarFields().filter { it.localizedDictId != -1L }.size

        for (field in CompanyData.getCarFields()) {
            if (field.localizedDictId == 1L || field.localizedDictId == 2L) {
                val layout = LinearLayout(this@PendingTenantDetailsActivity)
                val orientation = resources.configuration.orientation

                // Phones, and tablets in landscape, get a centred horizontal row and a 100dp
                // title. Otherwise the row keeps LinearLayout's defaults and the title is 145dp
                // wide.
                if (MainScreenActivity.smartphone || (!MainScreenActivity.smartphone && orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    layout.gravity = Gravity.CENTER
                    layout.orientation = LinearLayout.HORIZONTAL
                }

                val margin = Utils.convertDpToPixel(5f, this@PendingTenantDetailsActivity).toInt()

                // lpView is shared by every title, and the same margins are set on it again for
                // each field.
                lpView.setMargins(0, 0, margin, margin)

                layout.layoutParams = lpHoriz

                val fieldTitle = TextView(this@PendingTenantDetailsActivity)

                fieldTitle.text = field.fieldName + ":"
                fieldTitle.layoutParams = lpView

                if (MainScreenActivity.smartphone || (!MainScreenActivity.smartphone && orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    fieldTitle.width = Utils.convertDpToPixel(100f, this@PendingTenantDetailsActivity).toInt()
                } else {
                    fieldTitle.width = Utils.convertDpToPixel(145f, this@PendingTenantDetailsActivity).toInt()
                }

                fieldTitle.gravity = Gravity.END
                fieldTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)

                val isLookUpAndNarrow: Boolean = field.isLookUpAndNarrow

                if (!isLookUpAndNarrow) {
                    // Fields without look-up get a list button tagged with their dictionary id,
                    // which getNfcCar and loadXpressStickerData read back.
                    val additionalFieldInput = ListButton(this@PendingTenantDetailsActivity, null, R.attr.Button_Custom, null, field.customList)
                    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    val margin = Utils.convertDpToPixel(3f, this@PendingTenantDetailsActivity).toInt()

                    layoutParams.setMargins(margin, margin, margin, margin)
                    additionalFieldInput.layoutParams = layoutParams
                    additionalFieldInput.setDictionaryId(field.localizedDictId)

                    val carValues: ModelVipCarValue? = if (carFields.size == carFieldsSize) {
                        carFields.firstOrNull { it.localizedDictId == field.localizedDictId }
                    } else {
                        ModelVipCarValue().apply {
                            localizedDictId = field.localizedDictId
                            carFields.add(this)
                            Log.v(TAG, "ADDING CAR FIELD; CarFIeldsRealSize " + carFieldsSize + "; carFields.size()" + carFields.size)
                        }
                    }

                    // Dictionary 1 takes the tenant's makeId and dictionary 2 its colorId, with 0
                    // when either is null.
                    carValues?.let {
                        if (it.localizedDictId == 1L) {
                            it.localizedDictItemId = pendingTenant.makeId ?: 0L
                        } else if (it.localizedDictId == 2L) {
                            it.localizedDictItemId = pendingTenant.colorId ?: 0L
                        }
                    }

                    // Only a positive item id is looked up and displayed; 0 shows the "select one"
                    // prompt.
                    if (carValues != null && carValues.localizedDictItemId > 0) {
                        additionalFieldInput.setSelectedValue(field.getLocalizedDictItemValueById(carValues.localizedDictItemId))
                        Log.v(TAG, "carValue.getLocalizedDictItemId() " + carValues.localizedDictItemId)
                    } else {
                        additionalFieldInput.setSelectedValue(getString(R.string.select_one))
                    }

                    additionalFieldInput.setOnClickListener(CarFieldClickListener(
                            carField = field,
                            customList = additionalFieldInput,
                            activity = this@PendingTenantDetailsActivity,
                            lp1 = lpView,
                            additionalFieldLayoutParams = lpHoriz,
                            carFieldsRealSize = carFieldsSize,
                            row = lvHorizontal
                    ))

                    layout.addView(fieldTitle)
                    layout.addView(additionalFieldInput)
                } else {
                    // Look-up fields get an autocomplete input. Unlike the list branch, the
                    // tenant's make and colour ids are not applied to these values.
                    val carValues = if (carFields.size == carFieldsSize) {
                        carFields.firstOrNull { it.localizedDictId == field.localizedDictId }
                    } else {
                        ModelVipCarValue().apply {
                            localizedDictId = field.localizedDictId
                            carFields.add(this)
                            Log.v(TAG, "ADDING CAR FIELD; CarFIeldsRealSize " + carFieldsSize + "; carFields.size()" + carFields.size)
                        }
                    }

                    val action = NoSelectionAutoCompleteEditText(this@PendingTenantDetailsActivity)
                    val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                    layoutParams.setMargins(0, 0, 0, Utils.convertDpToPixel(3f, this@PendingTenantDetailsActivity).toInt())
                    action.layoutParams = layoutParams
                    action.setAdditionalFieldId(field.addFieldsId ?: 0L)

                    var adapter = AdditionalFieldsHintAdapter(this@PendingTenantDetailsActivity, R.layout.additional_field_hint_item, field.customList)

                    action.setAdapter(adapter)
                    // Suggestions appear after two typed characters.
                    action.setThreshold(2)

                    // -1 marks an unset value. A matching list item is shown, and it is stored as
                    // the view's tag, which getNfcCar and loadXpressStickerData read back as a
                    // CustomList.
                    if (carValues != null && carValues.localizedDictItemId != -1L) {
                        val selectedItem = field.customList.firstOrNull {
                            it.localizedDictItemId == carValues.localizedDictItemId
                        }

                        if (selectedItem != null) {
                            action.setText(selectedItem.value)
                            action.tag = selectedItem
                        }
                    }

                    action.onItemSelectedListener = CarFieldItemSelectedListener(adapter, action)
                    action.setOnItemClickListener(CarFieldItemClickListener(
                            adapter = adapter,
                            customField = action,
                            carField = field,
                            activity = this@PendingTenantDetailsActivity,
                            lp1 = lpView,
                            additionalFieldLayoutParams = lpHoriz,
                            carFieldsRealSize = carFieldsSize,
                            row = lvHorizontal
                    ))

                    layout.addView(fieldTitle)
                    layout.addView(action)
                }

                // Each field gets a new horizontal row in llAdditionalFields, giving the row,
                // field layout, title and input nesting that the view walks elsewhere depend on.
                lvHorizontal.element = LinearLayout(this@PendingTenantDetailsActivity)
                lvHorizontal.element.orientation = LinearLayout.HORIZONTAL

                val layoutParamsHorizontal = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f)

                // These margins are raw pixels, not converted from dp.
                layoutParamsHorizontal.setMargins(5, 5, 5, 0)

                lvHorizontal.element.layoutParams = layoutParamsHorizontal

                findViewById<LinearLayout>(R.id.llAdditionalFields).addView(lvHorizontal.element)
                lvHorizontal.element.addView(layout)
            }
        }
    }

    /**
     * Rebuilds driver_holder from scratch. Null entries are skipped, since loadXpressStickerData
     * passes a four-slot array. Rows are numbered from 1 in order, and phones starting with "+"
     * are set together with their country code.
     */
    private fun prepareDrivers(drivers: Array<out ModelDriver?>?) {
        findViewById<LinearLayout>(R.id.driver_holder).removeAllViews()

        drivers?.filterNotNull()?.let {
            for (driverModel in it) {
                val driver = ComponentSingleDriver(this)
                driver.setNumber(findViewById<LinearLayout>(R.id.driver_holder).childCount + 1)
                driver.setDriver(driverModel)
                driver.setUseLastName(driverModel.useLastName)
                if (driverModel.phone?.startsWith("+") ?: false) driver.setDriverPhoneWithCode(driverModel.phone)
                findViewById<LinearLayout>(R.id.driver_holder).addView(driver)
            }
        }

        // Attaches the reverse of the pairing made in prepareView, from the first driver's fields
        // to the main name fields.
        findViewById<LinearLayout>(R.id.driver_holder).getChildAt(0)?.let {
            if (it is ComponentSingleDriver) {
                prepareTextWatcher(it.getEtLastName(), findViewById<NoSelectionEditText>(R.id.etLastName))
                prepareTextWatcher(it.getEtFirstName(), findViewById<NoSelectionEditText>(R.id.etFirstName))
            }
        }

        findViewById<Button>(R.id.btAddDriver).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                addDriver()
            }
        })

        findViewById<Button>(R.id.btRemoveDriver).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

                removeDriver()
            }
        })

        // Button visibility is recomputed from the rebuilt row count.
        setDriverButtonVisibility()
    }

    /**
     * Adds an empty driver row numbered after the existing ones. The scroll is posted so it runs
     * after the new row has been laid out.
     */
    private fun addDriver() {
        val driver = ComponentSingleDriver(this)
        driver.setNumber(findViewById<LinearLayout>(R.id.driver_holder).childCount + 1)
        findViewById<LinearLayout>(R.id.driver_holder).addView(driver)

        findViewById<ScrollView>(R.id.scrollView).post(object : Runnable {
            override fun run() {
                findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, findViewById<ScrollView>(R.id.scrollView).bottom)
            }
        })

        setDriverButtonVisibility()
    }

    /**
     * Removes the last driver row. The scroll to the bottom is posted so it runs after layout.
     */
    private fun removeDriver() {
        findViewById<LinearLayout>(R.id.driver_holder).removeViewAt(findViewById<LinearLayout>(R.id.driver_holder).childCount - 1)
        setDriverButtonVisibility()

        findViewById<ScrollView>(R.id.scrollView).post(object : Runnable {
            override fun run() {
                findViewById<ScrollView>(R.id.scrollView).fullScroll(ScrollView.FOCUS_DOWN)
            }
        })
    }

    private fun setDriverButtonVisibility() {
        // Remove shows only while there is more than one driver, and Add hides at exactly four,
        // the same cap loadXpressStickerData applies.
        if (findViewById<LinearLayout>(R.id.driver_holder).childCount > 1) {
            findViewById<Button>(R.id.btRemoveDriver).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.btRemoveDriver).visibility = View.GONE
        }

        if (findViewById<LinearLayout>(R.id.driver_holder).childCount == 4) {
            findViewById<Button>(R.id.btAddDriver).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.btAddDriver).visibility = View.VISIBLE
        }
    }

    // 1 = Xpress sticker, 2 = key chain
    private fun getDrawableForAction(action: Int): Int {
        // Stays -1 for any action other than 1 or 2. Otherwise the phone or tablet variant is
        // chosen from MainScreenActivity.smartphone.
        var drawable = -1

        when (action) {
            1 -> {
                drawable = when (MainScreenActivity.smartphone) {
                    true -> R.drawable.xpress_tel
                    false -> R.drawable.xpress_tablet
                }
            }

            2 -> {
                drawable = when (MainScreenActivity.smartphone) {
                    true -> R.drawable.keychain_tel
                    false -> R.drawable.keychain_tablet
                }
            }

            else -> {
            }
        }

        return drawable
    }

    /**
     * The key chain data comes from getKeyChain, which copies from nfcCarAll; only writeSticker
     * sets that field, and while it is null the model stays as newly constructed. The outcome is
     * handled by the NDEF write callbacks above, where only success advances countTaskSucess.
     */
    private fun writeKeyChain() {
        val keyChain = getKeyChain()
        val message: NdefMessage

        try {
            dialogUpdateSticker?.setMessage(getString(R.string.keychain_programming))
            dialogUpdateSticker?.showProgressDialog()
            message = writeNfcKeyChain(keyChain)
            write(message, intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Covers exceptions thrown while building or starting the write; the dialog shows the
            // error and stays open.
            dialogUpdateSticker?.setMessage(getString(R.string.error_keychain_update))
        }
    }

    /**
     * Builds the car from the current form, writes it, and then starts server registration in the
     * same try. The write success and the registration response each call checkIsUpdateSuccess, so
     * the run completes only when both have been counted, in either order.
     */
    private fun writeSticker() {
        nfcCarAll = getNfcCar()

        val message: NdefMessage

        try {
            dialogUpdateSticker?.setMessage(getString(R.string.sticker_update_progress))
            dialogUpdateSticker?.showProgressDialog()

            message = writeNfc(nfcCarAll ?: ModelNfcCar())
            write(message, intent)

            registerTenant(nfcCarAll?.nfcTag.toString())
        } catch (ex: Exception) {
            ex.printStackTrace()
            dialogUpdateSticker?.setMessage(getString(R.string.error_sticker_update))
        }
    }

    /**
     * Payload layout: a status byte equal to the language length (2, with the UTF-8 bit clear),
     * "en", then the car encoded with the last key in Config.vipKey. The record is TNF_UNKNOWN
     * with no type and a one-byte id holding that key index. The TNF_UNKNOWN branch of
     * readRawNdefMessages reverses this by skipping 3 bytes and reading the key index from the id.
     */
    private fun writeNfc(nfcCar: ModelNfcCar): NdefMessage {
        Log.v("BeforeCompress", "writeNFCCar : " + nfcCar)

        // These UTF-8 bytes of toString() are only logged; they are not what gets written.
        val stringsss = nfcCar.toString()
        val array: ByteArray = stringsss.toByteArray(Charsets.UTF_8)

        for (byte: Byte in array) {
            Log.v("BeforeCompress", "" + byte.toInt())
        }

        val textBytes: ByteArray = nfcCar.toEncodedBytes(Config.vipKey[Config.vipKey.size - 1])

        val utfEncoding = "UTF-8"
        val languageCode = "en"
        val languageCodeBytes: ByteArray = languageCode.toByteArray(charset = Charset.forName(utfEncoding))
        val languageCodeLength = languageCodeBytes.size
        val statusByte = languageCodeLength
        val payloadLength = 1 + languageCodeLength + textBytes.size

        val payload = ByteArray(payloadLength)
        Log.v("Before Compress", "langBytes = " + bytesToString(languageCodeBytes))
        Log.v("Before Compress", "textBytes = " + bytesToString(textBytes))
        // Example: with 10 encoded bytes, the payload is 13 bytes: [2, 'e', 'n', then the 10
        // bytes].
        payload[0] = statusByte.toByte()
        System.arraycopy(languageCodeBytes, 0, payload, 1, languageCodeLength)
        System.arraycopy(textBytes, 0, payload, 1 + languageCodeLength, textBytes.size)

        Log.v("Before Compress", "payload = " + bytesToString(payload))
        Log.v(TAG, "payload size write:" + payload.size)

        val record = NdefRecord(NdefRecord.TNF_UNKNOWN, null, ByteBuffer.allocate(1).put((Config.vipKey.size - 1).toByte()).array(), payload)

        Log.v(TAG, "payload size write:" + Arrays.toString(record.payload))

        return NdefMessage(arrayOf(record))
    }

    /**
     * Copies plate, tag, car values and the first VIP's names and phone from nfcCarAll. The custom
     * value is taken from the etCustom field at call time, and vTicket is set to an empty string.
     */
    private fun getKeyChain(): ModelKeyChain {
        val keyChain = ModelKeyChain()

        nfcCarAll?.let {
            keyChain.setNfcTag(it.getNfcTag())
            keyChain.setPlate(it.getPlate())
            keyChain.setVipCarValues(it.getVipCarValues())
            keyChain.setName((it.getVips().get(0) as ModelVip).name)
            keyChain.setFirstName((it.getVips().get(0) as ModelVip).firstName)
            keyChain.setPhone((it.getVips().get(0) as ModelVip).phone)
            keyChain.setCustom(findViewById<NoSelectionEditText>(R.id.etCustom).getText().toString())
            keyChain.setvTicket("")
        }

        return keyChain
    }

    /**
     * Same status, "en" and data layout as writeNfc, but the data comes from
     * ModelKeyChain.toEncodedBytes without a key argument, and the record is TNF_WELL_KNOWN with
     * no type. Read back by readRawNdefMessages, such a record falls into its last branch, because
     * its type is not RTD_TEXT.
     */
    private fun writeNfcKeyChain(_keychain: ModelKeyChain): NdefMessage {
        Log.v("BeforeCompress", "writeNFCCar : " + _keychain)

        val textBytes: ByteArray = _keychain.toEncodedBytes()
        val utfEncoding = "UTF-8"
        val languageCode = "en"
        val languageCodeBytes: ByteArray = languageCode.toByteArray(charset = Charset.forName(utfEncoding))
        val languageCodeLength = languageCodeBytes.size
        val statusByte = languageCodeLength
        val payloadLength = 1 + languageCodeLength + textBytes.size
        val payload = ByteArray(payloadLength)

        payload[0] = statusByte.toByte()
        System.arraycopy(languageCodeBytes, 0, payload, 1, languageCodeLength);
        System.arraycopy(textBytes, 0, payload, 1 + languageCodeLength, textBytes.size);
        Log.v(TAG, "payload size write:" + payload.size);
        val record = NdefRecord(NdefRecord.TNF_WELL_KNOWN, null, ByteBuffer.allocate(1).put((Config.vipKey.size - 1).toByte()).array(), payload);

        Log.v(TAG, "payload size write:" + Arrays.toString(record.payload));

        return NdefMessage(arrayOf(
                record
        ))
    }


    /**
     * Builds the car written to the sticker from the screen state: the plate field, the last read
     * sticker number, one VIP per driver row in display order, and the chosen dictionary values.
     */
    private fun getNfcCar(): ModelNfcCar {
        val car = ModelNfcCar()

        car.setPlate(findViewById<NoSelectionEditText>(R.id.etPlate).getText().toString())
        car.setNfcTag(stickerNfcTag)

        val vips = ArrayList<ModelVip>()

        // The driver's last name goes into the VIP name, and the phone used is phoneToSend.
        for (i in 0 until findViewById<LinearLayout>(R.id.driver_holder).childCount) {
            val driver: ModelDriver = (findViewById<LinearLayout>(R.id.driver_holder).getChildAt(i) as ComponentSingleDriver).getDriver()
            var vip = ModelVip()
            vip.name = driver.lastName
            vip.firstName = driver.firstName
            vip.phone = driver.phoneToSend
            vips.add(vip)
        }

        car.setVips(vips)

        var vipsValues = ArrayList<ModelVipCarValue>()

        for (i in 0 until findViewById<LinearLayout>(R.id.llAdditionalFields).childCount) {
            val vertical: LinearLayout = findViewById<LinearLayout>(R.id.llAdditionalFields).getChildAt(i) as LinearLayout

            for (j in 0 until vertical.childCount) {
                val horizontal: LinearLayout = vertical.getChildAt(j) as LinearLayout

                // Walks the row, field layout and input nesting. Only list buttons with a selected
                // item id other than -1 add a value to the car.
                if (horizontal.getChildAt(1) is ListButton) {
                    val additionalFieldInput: ListButton = horizontal.getChildAt(1) as ListButton

                    if (additionalFieldInput.getSelectedDictionaryItemId() != -1L) {
                        val vipCarValues = ModelVipCarValue()

                        vipCarValues.localizedDictId = additionalFieldInput.getDictionaryId()
                        vipCarValues.localizedDictItemId = additionalFieldInput.getSelectedDictionaryItemId()

                        vipsValues.add(vipCarValues)
                    } else {
                        val text = horizontal.getChildAt(1) as? NoSelectionAutoCompleteEditText

                        if (text != null && text.tag != null) {
                            val vCarValue = ModelVipCarValue()
                            val selectedItem = (text.tag as CustomList)

                            vCarValue.localizedDictId = selectedItem.localizedDictId
                            vCarValue.localizedDictItemId = selectedItem.localizedDictItemId
                            Log.v(TAG, "selectedItem " + vCarValue.localizedDictItemId + "; " + vCarValue.localizedDictId)
                        }

                        Log.v(TAG, "seditText " + text)
                    }
                }

            }
        }

        car.setVipCarValues(vipsValues)

        return car
    }

    /**
     * Collects driver models from the driver rows, in display order.
     */
    private fun getDrivers(): Array<ModelDriver> {
        var drivers = ArrayList<ModelDriver>()

        for (i in 0 until findViewById<LinearLayout>(R.id.driver_holder).childCount) {
            drivers.add((findViewById<LinearLayout>(R.id.driver_holder).getChildAt(i) as ComponentSingleDriver).getDriver())
        }

        return drivers.toTypedArray()
    }

    /**
     * Sends the print choices, the current server time, the sticker number as text and the
     * register id, which is -1 when the tenant has none.
     */
    private fun registerTenant(nfcTag: String) {
        val disposable: Disposable = NewAPINetModule.getRestApi().registerPendingTenant(RegisterPendingTenantRequest(
                CompanyData.getlocGUID(),
                CompanyData.getDeviceId(),
                CompanyData.getPin(),
                printKeyChain,
                printXpressSticker,
                DateUtils.getCurrentServerTimeMillis(),
                nfcTag,
                pendingTenant.valVipCarRegisterId ?: -1L
        )).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer<BaseResponse<Unit>> { response ->
                    if (response.wasSuccessful) {
                        // A successful registration counts as one step of the sticker run.
                        checkIsUpdateSuccess()
                    } else {
                        // An unsuccessful response shows the mapped error, or a generic save
                        // error, in the dialog. The step is not counted, so the run cannot
                        // complete.
                        val errorMessage: String? = if (response.error != null) {
                            response.error?.let { ModelError.getErrorByCode(it.errorCode).getText(this@PendingTenantDetailsActivity) }
                        } else {
                            getString(R.string.save_on_server_error)
                        }

                        if (errorMessage != null) {
                            dialogUpdateSticker?.setMessage(errorMessage)
                        }
                    }
                },
                Consumer<Throwable> { error ->
                    hideProgress()

                    // Starts from the connection error text and replaces it with the server's
                    // error code text when the exception carries details.
                    var errorMessage: String = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this@PendingTenantDetailsActivity)

                    if (error is ServerErrorException) {
                        error.errorDetails?.let {
                            errorMessage = ModelError.getErrorByCode(it.errorCode)
                                    .getText(this@PendingTenantDetailsActivity)
                        }

                        Log.d(TAG, errorMessage)
                    } else {
                        Log.d(TAG, Log.getStackTraceString(error))
                    }

                    // Network failures are shown in tvError on the form, not in the programming
                    // dialog.
                    findViewById<TextView>(R.id.tvError).text = errorMessage
                    findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                }
        )

        disposables.add(disposable)
    }

    /**
     * Example with both chosen: the sticker write makes 1, registration makes 2, so the sticker
     * dialog closes, the sticker flags are cleared and the key chain dialog opens; the key chain
     * write then makes 3, which meets the second branch. With only a sticker chosen, 2 leads
     * straight to the check-in dialog.
     */
    private fun checkIsUpdateSuccess() {
        countTaskSucess++

        if (programXpressSticker && countTaskSucess == 2) {
            // Allowing state loss lets this run from the asynchronous registration callback even
            // after the activity state has been saved.
            dialogUpdateSticker?.dismissAllowingStateLoss()

            ValetToast.makeText(this, getString(R.string.sticker_update_success), Toast.LENGTH_SHORT).show()

            if (!programKeyChain) {
                showCheckInTenantDialog()
            } else {
                // forceWrite is armed so the key chain is written on the first tap, including an
                // empty tag in readEmptyNdefMessage. Clearing programXpressSticker sends later
                // counts to the key chain branch.
                forceWrite = true
                programXpressSticker = false
                dialogUpdateSticker = DialogUpdateSticker(getString(R.string.program_key_chain), getString(R.string.hold_tablet_to_keychain_program), getDrawableForAction(2))
                dialogUpdateSticker?.show(supportFragmentManager, DIALOG_UPDATE_STICKER)
            }
        } else if (programKeyChain && countTaskSucess >= 2) {
            dialogUpdateSticker?.dismissAllowingStateLoss()

            ValetToast.makeText(this, getString(R.string.keychain_updated_successfully), Toast.LENGTH_SHORT).show()

            showCheckInTenantDialog()
        } else if (!programKeyChain && !programXpressSticker && countTaskSucess >= 2) {
            dialogUpdateSticker?.dismissAllowingStateLoss()
            progressDialog?.dismissAllowingStateLoss()

            ValetToast.makeText(this, getString(R.string.tenant_added), Toast.LENGTH_SHORT).show()
            showCheckInTenantDialog()
        }
    }

    /**
     * The dialog cannot be cancelled, so one of its buttons always finishes the activity. Each
     * button resets the run state and returns RESULT_OK; only Yes adds nfcCarAll under
     * KEY_INTENT_NFC_CAR.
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
                        countTaskSucess = 0
                        forceWrite = false

                        val resultIntent = Intent()

                        resultIntent.putExtra("KEY_INTENT_NFC_CAR", nfcCarAll as Parcelable?)
                        setResult(Activity.RESULT_OK, resultIntent)

                        this@PendingTenantDetailsActivity.finish()
                    }

                    override fun onNoClicked() {
                        countTaskSucess = 0
                        forceWrite = false

                        setResult(Activity.RESULT_OK, Intent())

                        this@PendingTenantDetailsActivity.finish()
                    }

                    override fun onClose() {
                        countTaskSucess = 0
                        forceWrite = false

                        setResult(Activity.RESULT_OK, Intent())

                        this@PendingTenantDetailsActivity.finish()
                    }

                    override fun on3rdClicked() {
                    }
                },
                0
        )
        dialogCheckInTenant?.isCancelable = false
        dialogCheckInTenant?.show(supportFragmentManager, DIALOG_CHECK_IN_TENANT)
    }

    /**
     * Fills the form from a sticker read outside programming. Dictionary inputs are matched by
     * dictionary id or by additional field id, and the matching carFields entry is updated. Then
     * plate, sticker number and drivers are set.
     */
    private fun loadXpressStickerData(nfcCar: ModelNfcCar) {

        for (i in 0 until findViewById<LinearLayout>(R.id.llAdditionalFields).childCount) {
            val vertical: LinearLayout = findViewById<LinearLayout>(R.id.llAdditionalFields).getChildAt(i) as LinearLayout

            for (j in 0 until vertical.childCount) {
                val horizontal: LinearLayout = vertical.getChildAt(j) as LinearLayout

                if (horizontal.getChildAt(1) is ListButton) {
                    val listButton: ListButton = horizontal.getChildAt(1) as ListButton

                    val vipCar: ModelVipCarValue? = nfcCar.findVipCarValueByDictionaryId(listButton.getDictionaryId())
                    val field: ModelCarField? = CompanyData.getCarFieldByDictId(listButton.getDictionaryId())

                    // Only positive item ids known to a company field are applied; others leave
                    // the button as it was.
                    if (vipCar != null && vipCar.localizedDictItemId > 0 && field != null) {
                        listButton.setSelectedValue(field.getLocalizedDictItemValueById(vipCar.localizedDictItemId))
                        listButton.setSelectedDictionaryItemId(vipCar.localizedDictItemId)

                        val carFieldValue = carFields.firstOrNull { it.localizedDictId == field.localizedDictId }
                        carFieldValue?.localizedDictItemId = vipCar.localizedDictItemId
                    }
                } else {
                    val text = horizontal.getChildAt(1) as? NoSelectionAutoCompleteEditText

                    text?.let { editText ->
                        val field: ModelCarField? = CompanyData.getCarFieldById(editText.getAdditionalFieldId())

                        field?.let { carField ->
                            val vipCarValue: ModelVipCarValue? = nfcCar.findVipCarValueByDictionaryId(carField.localizedDictId)

                            vipCarValue?.let { value ->
                                if (value.localizedDictItemId > 0) {
                                    editText.setText(carField.getLocalizedDictItemValueById(value.localizedDictItemId))

                                    // The matching list item is stored as the tag, as
                                    // prepareAdditionalFields does, so getNfcCar can read it back.
                                    for (customList in carField.customList) {
                                        if (customList.localizedDictItemId == value.localizedDictItemId) {
                                            editText.tag = customList
                                            break
                                        }
                                    }

                                    val carFieldValue = carFields.firstOrNull { it.localizedDictId == carField.localizedDictId }
                                    carFieldValue?.localizedDictItemId = value.localizedDictItemId
                                }

                            }

                        }
                    }
                }

            }
        }

        findViewById<NoSelectionEditText>(R.id.etPlate).setText(nfcCar.getPlate())
        findViewById<NoSelectionEditText>(R.id.etSticker).setText(nfcCar.getNfcTag().toString())

        // Drivers are capped at four. Example: six VIPs on a sticker with one row shown give size
        // 4, so addDriver runs three times.
        val size: Int = if (nfcCar.getVips().size >= 4) 4 else nfcCar.getVips().size

        if (size > findViewById<LinearLayout>(R.id.driver_holder).childCount) {
            for (i in 0 until size - findViewById<LinearLayout>(R.id.driver_holder).childCount) {
                addDriver()
            }
        } else if (size < findViewById<LinearLayout>(R.id.driver_holder).childCount) {
            for (i in 0 until findViewById<LinearLayout>(R.id.driver_holder).childCount - size) {
                removeDriver()
            }
        }

        // One formatter is cleared and reused for each VIP. It parses the phone with its country
        // code and provides the display number, country, validity and number to send.
        val formatter = PhoneFormatterNew(1, CompanyData.getAndroidCultureName())
        // Unused slots stay null and are skipped by prepareDrivers, which clears driver_holder and
        // rebuilds it from this array.
        var drivers: Array<ModelDriver?> = arrayOfNulls(4)

        for (i in 0 until size) {
            val vip: ModelVip = nfcCar.getVips().get(i) as ModelVip
            var driver = ModelDriver()
            driver.firstName = vip.firstName
            driver.lastName = vip.name
            formatter.clrPhoneNo()
            formatter.setPhoneWithCountryCode(vip.phone)
            driver.phone = formatter.getPhone()
            driver.selectedCountry = formatter.currentCountry
            driver.isPhoneCorrect = formatter.validateNumber()
            driver.phoneToSend = formatter.getPhoneToSend()
            driver.useLastName = false
            drivers[i] = driver
        }

        prepareDrivers(drivers)
        // The driver rows are new views, so the main-field watchers are attached to them again.
        findViewById<LinearLayout>(R.id.driver_holder).getChildAt(0)?.let { singleDriver ->
            prepareTextWatcher(findViewById<NoSelectionEditText>(R.id.etLastName), (singleDriver as ComponentSingleDriver).getEtLastName())
            prepareTextWatcher(findViewById<NoSelectionEditText>(R.id.etFirstName), (singleDriver as ComponentSingleDriver).getEtFirstName())
        }
    }

    /**
     * Joins signed byte values with a trailing comma, for logging only. Example: [2, 101] gives
     * "2,101,".
     */
    private fun bytesToString(bytes: ByteArray): String {
        var string = ""

        for (b in bytes) {
            string += "" + b.toInt() + ","
        }

        return string
    }

    /**
     * A successful response with data stores the tenant and builds the form. A successful response
     * without data, or an unsuccessful one, hides the form and shows the empty-tenant message. A
     * thrown error shows the mapped error text.
     */
    private fun loadPendingTenant(valVipRegisterId: Long) {
        showProgress()

        val disposable: Disposable = NewAPINetModule.getRestApi().getPendingTenant(GetPendingTenantRequest(
                CompanyData.getlocGUID(),
                CompanyData.getDeviceId(),
                CompanyData.getPin(),
                valVipRegisterId
        )).observeOn(AndroidSchedulers.mainThread()).subscribe(
                Consumer<BaseResponse<GetPendingTenantResponse>> { response ->
                    hideProgress()
                    // Data is read before the success check, so a successful response without a
                    // tenant is treated like a failure.
                    val pendingTenantDetails: ModelPendingTenantDetails? = response.data?.pendingTenant

                    if (response.wasSuccessful && pendingTenantDetails != null) {
                        pendingTenant = pendingTenantDetails
                        prepareView()
                    } else {
                        changeFormVisibility(false)
                        findViewById<TextView>(R.id.tvError).text = getString(R.string.tenants_empty)
                        findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                    }
                },
                Consumer<Throwable> { error ->
                    hideProgress()
                    var errorMessage: String = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this@PendingTenantDetailsActivity)

                    if (error is ServerErrorException) {
                        error.errorDetails?.let {
                            errorMessage = ModelError.getErrorByCode(it.errorCode)
                                    .getText(this@PendingTenantDetailsActivity)
                        }

                        Log.d(TAG, errorMessage)
                    } else {
                        Log.d(TAG, Log.getStackTraceString(error))
                    }

                    findViewById<TextView>(R.id.tvError).text = errorMessage
                    findViewById<TextView>(R.id.tvError).visibility = View.VISIBLE
                }
        )

        disposables.add(disposable)
    }

    /**
     * The sync indicator and the form are shown one at a time; hideProgress reverses this.
     */
    private fun showProgress() {
        findViewById<LinearLayout>(R.id.llSync).visibility = View.VISIBLE
        changeFormVisibility(false)
    }

    private fun hideProgress() {
        findViewById<LinearLayout>(R.id.llSync).visibility = View.GONE
        changeFormVisibility(true)
    }

    companion object {
        /**
         * Log tag, which is also used for the NFC payload logs.
         */
        val TAG: String = PendingTenantDetailsActivity::class.java.simpleName
        /**
         * Intent extra holding the pending tenant register id read in onCreate.
         */
        const val INTENT_TENANT_VAL_VIP_REGISTER_ID = "VAL_VIP_REGISTER_ID"
        const val DIALOG_CHECK_IN_TENANT = "DIALOG_CHECK_IN_TENANT"
        /**
         * Fragment tags under which the check-in and update dialogs are shown.
         */
        const val DIALOG_UPDATE_STICKER = "TAG_DIALOG_UPDATE_STICKER"
        /**
         * Set true in onResume and false in onPause.
         */
        var active: Boolean = false
    }
}
