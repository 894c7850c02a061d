/*
 * Drives a screen that loads a VIP card by number, then either edits it, activates it, shows a
 * status error, or returns it to the caller at once. onCreate reads the card number and edit flag
 * from the launching Intent and restores any saved card data. prepareView then either reuses that
 * data or fetches it from the REST API. handleVipData picks the mode from the card status. The
 * phone field is kept in step with a shared PhoneFormatterNew by a TextWatcher, and that formatter
 * is replaced whenever a country is picked. Submitting sends an edit or activate request and
 * finishes with RESULT_OK carrying the card data.
 */
package k2m.koli

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputFilter.AllCaps
import android.text.InputFilter.LengthFilter
import android.text.TextWatcher
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.view.isGone
import androidx.core.view.isVisible

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import k2m.koli.dialog.CountryCodeDialogFragment
import k2m.koli.dialog.CustomDialogFragment
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.CountryCode
import k2m.koli.utils.NewAPINetModule
import k2m.koli.utils.PhoneFormatterNew
import k2m.koli.utils.Utils

import kotlinx.android.synthetic.main.activity_vip_card.*

import pl.selvario.domain.common.ServerErrorException
import pl.selvario.domain.methods.ActivateVipCardRequest
import pl.selvario.domain.methods.GetVipDataRequest
import pl.selvario.domain.methods.base.EditVipCardRequest
import pl.selvario.model.ModelVipData
import pl.selvario.model.enums.VipCardStatus

class VipCardActivity : MainFragmentActivity() {
    /**
     * Reformats the phone field through phoneFormatter on every change; it is attached in onResume
     * and removed in onPause, so it only runs while the screen is in the foreground.
     */
    private val textChangedListener = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // Only reformats when the typed text differs from what the formatter already holds;
            // the old value is passed to setPhone together with the new text.
            if (s.toString() != phoneFormatter.phone) {
                val phone = phoneFormatter.phone
                phoneFormatter.clrPhoneNo()
                phoneFormatter.setPhone(s.toString(), phone)
                // The field is rewritten only when the formatter's result has a different length
                // from the typed text. The listener is detached around setText so the rewrite does
                // not call this method again.
                if (s == null || s.length != phoneFormatter.phone.length) {
                    phone_number.removeTextChangedListener(this)
                    // A '*' in the text means the field shows the masked number set by
                    // handleCardEdit, so the masked form is written back instead of the plain one.
                    if(s.toString().contains("*")) {
                        phone_number.setText(phoneFormatter.obscuredPhone)
                    } else{
                        phone_number.setText(phoneFormatter.phone)
                    }
                    phone_number.addTextChangedListener(this)
                }
            }
            // The check icon is always made visible here; its enabled state carries the validity
            // result that validateCardActivation reads later.
            val isPhoneNoValid = phoneFormatter.validateNumber()
            phone_number_check.isEnabled = isPhoneNoValid
            phone_number_check.visibility = View.VISIBLE
            // Moves the caret to the end, because setText above would otherwise leave it at the
            // start.
            phone_number.setSelection(phone_number.length())
        }

        override fun afterTextChanged(s: Editable?) {}
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    }
    /**
     * Receives the country picked in CountryCodeDialogFragment; only a successful pick changes
     * state.
     */
    private val countryCodeCallback = object : CountryCodeDialogFragment.CountryCodeCallback {
        override fun onCountryCodeClose() = Unit
        override fun onCountryCodeFailure() {}
        override fun onCountryCodeSuccess(codePos: Int) {
            // Stored so the choice survives recreation through onSaveInstanceState and is applied
            // again in prepareView.
            selectedCountryCode = codePos
            // A fresh formatter is built for the picked position, so the number typed before the
            // pick is not carried into it.
            phoneFormatter = PhoneFormatterNew(1, "", codePos)
            val kodKraju = CountryCode.getCountryCodes()[phoneFormatter.currentCountry].country_code
            // przy wybieraniu kraju z kodu +1 automatycznie jest ustawiane US, a jak jest +7 to Rosja
            if (kodKraju[0] == '1') {
                val savedPhoneData = phoneFormatter.phone
                // The digits captured just above from the new formatter are copied into the
                // replacement formatter, so they are not lost when the country is switched.
                phoneFormatter = PhoneFormatterNew(1, "", CountryCode.getCodePosition("US"))
                phoneFormatter.setPhone(savedPhoneData)
                bt_country_code.text = CountryCode.getCountryCodes()[phoneFormatter.currentCountry].toString()
            } else if (kodKraju[0] == '7' && kodKraju.length > 1 && (kodKraju[1] == '7' || kodKraju[1] == '6')) {
                val savedPhoneData = phoneFormatter.phone
                phoneFormatter = PhoneFormatterNew(1, "", CountryCode.getCodePosition("RU"))
                phoneFormatter.setPhone(savedPhoneData)
                bt_country_code.text = CountryCode.getCountryCodes()[phoneFormatter.currentCountry].toString()
            } else {
                bt_country_code.text = CountryCode.getCountryCodes()[phoneFormatter.currentCountry].toString()
            }
            // Writing the number into the field also runs the TextWatcher, which recomputes
            // validity for the new country.
            phone_number.setText(phoneFormatter.phoneNumber)
            phone_number.requestFocus()
            // Posted so the keyboard is requested after the focus change has been handled.
            phone_number.post {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
            }
        }
    }
    /**
     * Created in prepareView before any listener can use it; it is replaced on each country pick
     * and on edit-mode load.
     */
    private lateinit var phoneFormatter: PhoneFormatterNew
    /**
     * Card data from the server or from saved state; when non-null, prepareView skips the network
     * fetch.
     */
    private var vipData: ModelVipData? = null
    /**
     * Stays 0 when the launching Intent has no card number extra.
     */
    private var vipCardNumber: Long = 0
    private var isEdit: Boolean = false
    /**
     * -1 means no country has been picked, so prepareView falls back to the device culture.
     */
    private var selectedCountryCode: Int = -1
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.activity_vip_card)
        // API level 26 is left out of the portrait lock.
        if (MainScreenActivity.smartphone) {
            if (Build.VERSION.SDK_INT != 26) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        Utils.setHeader(tvHeader, 0, getString(R.string.vip_card))
        if(intent.hasExtra(KEY_VIP_CARD_NUMBER)) {
            vipCardNumber = intent.getLongExtra(KEY_VIP_CARD_NUMBER, 0)
        }
        if(intent.hasExtra(KEY_VIP_IS_EDIT)) {
            isEdit = intent.getBooleanExtra(KEY_VIP_IS_EDIT, false)
        }
        // Restores data kept by onSaveInstanceState, so a configuration change does not trigger
        // another getVipData call.
        if(savedInstanceState != null)   {
            vipData = savedInstanceState.getParcelable(KEY_VIP_DATA)
            selectedCountryCode = savedInstanceState.getInt(KEY_COUNTRY_CODE)
        }
        prepareView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_VIP_DATA, vipData)
        outState.putInt(KEY_COUNTRY_CODE, selectedCountryCode)
    }

    override fun onResume() {
        super.onResume()
        // Re-setting the existing text makes the newly attached watcher format the restored text
        // and refresh the check icon.
        phone_number.addTextChangedListener(textChangedListener)
        if (phone_number.length() > 0) {
            phone_number.setText(phone_number.text)
        }
    }

    override fun onPause() {
        super.onPause()
        phone_number.removeTextChangedListener(textChangedListener)
    }

    private fun prepareView() {
        btClose.setOnClickListener { cancelResultAndFinish() }

        // With a saved pick, the first space-separated token of that phone-code entry seeds the
        // formatter; otherwise the device culture name does.
        val phoneCodes = PhoneFormatterNew.getPhoneCodes()
        val selectedCountryCodeValue = selectedCountryCode
        if(selectedCountryCodeValue != -1) {
            val countryCodeString = phoneCodes[selectedCountryCodeValue]
            val countryCodeShort = countryCodeString.split(" ")[0]
            phoneFormatter = PhoneFormatterNew(1 , countryCodeShort)
        } else {
            phoneFormatter = PhoneFormatterNew(1 , CompanyData.getAndroidCultureName())
        }
        vip_card_number.text = vipCardNumber.toString()

        bt_country_code.text = CountryCode.getCountryCodes()[phoneFormatter.currentCountry].toString()

        // Hides the keyboard first so it does not stay over the country dialog.
        bt_country_code.setOnClickListener {
            Utils.hideKeyboard(phone_number, this@VipCardActivity)
            val fm = supportFragmentManager
            val ft = fm.beginTransaction()
            ft.addToBackStack(null)
            // Create and show the dialog.
            val newFragment = CountryCodeDialogFragment.newInstance(countryCodeCallback)
            newFragment.show(ft, "CountryCodeDialogFragment")
        }

        // Names are forced to upper case and capped at 20 characters; both fields share one filter
        // array.
        val fil = arrayOf<InputFilter>(AllCaps(), LengthFilter(20))
        first_name.filters = fil
        last_name.filters = fil

        // Edit mode on an activated card saves without running validateCardActivation. Every other
        // case must pass validation and have loaded vipData before anything is sent.
        bt_activate.setOnClickListener { view ->
            if(isEdit && vipData?.vipCardStatus == VipCardStatus.ACTIVATED) {
                // The form values overwrite the matching fields of a copy of the loaded data; the
                // phone comes from the formatter's send form, not from the raw field text.
                val updatedVipData: ModelVipData? = vipData?.copy(
                    phoneNumber = phoneFormatter.phoneToSend,
                    firstName = first_name.text.toString(),
                    lastName = last_name.text.toString(),
                    email = email.text.toString(),
                )
                editVipCard(updatedVipData)
                val imm: InputMethodManager? =
                    getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.getWindowToken(), 0)
            } else {
                if(validateCardActivation() && vipData != null) {
                    val updatedVipData: ModelVipData? = vipData?.copy(
                        phoneNumber = phoneFormatter.phoneToSend,
                        firstName = first_name.text.toString(),
                        lastName = last_name.text.toString(),
                        email = email.text.toString(),
                    )
                    activateVipCard(updatedVipData)
                    val imm: InputMethodManager? =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(view.getWindowToken(), 0)
                }
            }
        }
        // Copied into a local value so the null check and the call see the same reference.
        val vipDataValue = vipData
        if(vipDataValue != null) {
            handleVipData(vipDataValue)
        } else {
            getVipData()
        }
    }

    /**
     * Loads the card for vipCardNumber using the location GUID, device id and PIN from
     * CompanyData, and handles the result on the main thread.
     */
    private fun getVipData() {
        showProgress()
        disposables.add(
            NewAPINetModule.getRestApi()
                .getVipData(
                    GetVipDataRequest(
                        CompanyData.getlocGUID(),
                        CompanyData.getDeviceId(),
                        CompanyData.getPin(),
                        vipCardNumber,
                    )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (!response.wasSuccessful || response.data == null) {
                        // Throwing inside the success lambda makes RxJava pass the exception to
                        // the error lambda below, so failed and empty responses share one error
                        // path.
                        throw ServerErrorException(response.error)
                    }
                    response.data?.let {
                        vipData = it
                        handleVipData(it)
                    }
                }, { error ->
                    var message = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this)
                    if (error is ServerErrorException) {
                        error.errorDetails?.let { errorDetails ->
                            message = ModelError.getErrorByCode(errorDetails.errorCode).getText(this)
                        }
                        Log.d(TAG, message)
                    } else {
                        Log.d(TAG, Log.getStackTraceString(error))
                    }
                    showError(message)
                })
        )
    }

    /**
     * ACTIVATED opens the edit form when isEdit is set, otherwise it returns the card at once.
     * REGISTERED opens activation, and any other status shows a message in place of the form.
     */
    private fun handleVipData(vipData: ModelVipData) {
        when(vipData.vipCardStatus) {
            VipCardStatus.ACTIVATED -> {
                if(isEdit) {
                    handleCardEdit()
                } else {
                    setResultAndFinish(vipData)
                }
            }
            VipCardStatus.REGISTERED -> handleCardActivation()
            VipCardStatus.PENDING -> showError(getString(R.string.vip_card_pending))
            VipCardStatus.BLOCKED -> showError(getString(R.string.vip_card_blocked))
            VipCardStatus.DELETED -> showError(getString(R.string.vip_card_deleted))
            else -> showError(getString(R.string.vip_card_not_found))
        }
    }

    /**
     * Shows the edit form filled from vipData; an optional message replaces the default label.
     */
    private fun handleCardEdit(errorMessage: String? = null) {
        Utils.setHeader(tvHeader, 0, getString(R.string.edit_vip_card))
        activation_label.text = errorMessage ?: getString(R.string.vip_card_hand_to_customer)
        activation_label.isVisible = true
        cb_send_coupons_and_promotions.text =
            getString(R.string.send_coupons_and_promotions, vipData?.partnerName ?: CompanyData.getName())
        bt_activate.isEnabled = true
        message.isGone = true
        activation_group.isVisible = true

        // The stored number is parsed together with its country code, so the country button below
        // reflects the saved number rather than the earlier pick.
        phoneFormatter.setPhoneWithCountryCode(vipData?.phoneNumber)

        cb_send_coupons_and_promotions.isChecked = vipData?.sendCoupons ?: false
        bt_country_code.text = CountryCode.getCountryCodes()[phoneFormatter.currentCountry].toString()
        // The masked number goes into the field; the '*' in it makes the TextWatcher keep the
        // masked form.
        phone_number.setText(phoneFormatter.obscuredPhone)
        first_name.setText(vipData?.firstName)
        last_name.setText(vipData?.lastName)
        email.setText(vipData?.email)
        bt_activate.text = getString(R.string.save_vip_card)
        hideProgress()
    }

    /**
     * Shows the empty activation form. It is also the failure path of both save requests, where
     * the error text replaces the label and the submit button is enabled again.
     */
    private fun handleCardActivation(errorMessage: String? = null) {
        Utils.setHeader(tvHeader, 0, getString(R.string.activate_vip_card))
        activation_label.text = errorMessage ?: getString(R.string.vip_card_hand_to_customer)
        activation_label.isVisible = true
        cb_send_coupons_and_promotions.text =
            getString(R.string.send_coupons_and_promotions, vipData?.partnerName ?: CompanyData.getName())
        bt_activate.isEnabled = true
        message.isGone = true
        activation_group.isVisible = true
        hideProgress()
    }

    /**
     * Does nothing without data. Otherwise it hides the label and disables the submit button until
     * the request ends.
     */
    private fun editVipCard(vipData: ModelVipData?) {
        if (vipData == null) return
        activation_label.isGone = true
        bt_activate.isEnabled = false
        showProgress(getString(R.string.saving_vip_data))
        disposables.add(
            NewAPINetModule.getRestApi()
                .editVipCard(
                    EditVipCardRequest(
                        CompanyData.getlocGUID(),
                        CompanyData.getDeviceId(),
                        CompanyData.getPin(),
                        vipCardNumber,
                        vipData.vipId ?: 0,
                        vipData.phoneNumber ?: "",
                        vipData.firstName ?: "",
                        vipData.lastName ?: "",
                        vipData.email,
                        cb_send_coupons_and_promotions.isChecked,
                    )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (!response.wasSuccessful) {
                        throw ServerErrorException(response.error)
                    }
                    // Finishes with the data that was sent, not with data returned by the server.
                    setResultAndFinish(vipData)
                }, { error ->
                    var message = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this)
                    if (error is ServerErrorException) {
                        error.errorDetails?.let { errorDetails ->
                            message = ModelError.getErrorByCode(errorDetails.errorCode).getText(this)
                        }
                        Log.d(TAG, message)
                    } else {
                        Log.d(TAG, Log.getStackTraceString(error))
                    }
                    handleCardActivation(message)
                })
        )
    }


    /**
     * Same request shape and flow as editVipCard, but it calls the activation endpoint.
     */
    private fun activateVipCard(vipData: ModelVipData?) {
        if (vipData == null) return
        activation_label.isGone = true
        bt_activate.isEnabled = false
        showProgress(getString(R.string.saving_vip_data))
        disposables.add(
            NewAPINetModule.getRestApi()
                .activateVipCard(
                    ActivateVipCardRequest(
                        CompanyData.getlocGUID(),
                        CompanyData.getDeviceId(),
                        CompanyData.getPin(),
                        vipCardNumber,
                        vipData.vipId ?: 0,
                        vipData.phoneNumber ?: "",
                        vipData.firstName ?: "",
                        vipData.lastName ?: "",
                        vipData.email,
                        cb_send_coupons_and_promotions.isChecked,
                    )
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    if (!response.wasSuccessful) {
                        throw ServerErrorException(response.error)
                    }
                    setResultAndFinish(vipData)
                }, { error ->
                    var message = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this)
                    if (error is ServerErrorException) {
                        error.errorDetails?.let { errorDetails ->
                            message = ModelError.getErrorByCode(errorDetails.errorCode).getText(this)
                        }
                        Log.d(TAG, message)
                    } else {
                        Log.d(TAG, Log.getStackTraceString(error))
                    }
                    handleCardActivation(message)
                })
        )
    }

    /**
     * Checks run in order and only the first failure is reported in a dialog. For example, a blank
     * phone with a blank first name reports only the phone.
     */
    private fun validateCardActivation(): Boolean {
        val dialog = when {
            phone_number.text.isBlank() -> {
                CustomDialogFragment(
                    5,
                    getString(R.string.required_field),
                    getString(R.string.phone_number_required)
                )
            }
            // Uses the validity the TextWatcher left on the check icon; if the icon was never
            // shown, this check is skipped.
            phone_number_check.isVisible && !phone_number_check.isEnabled -> {
                CustomDialogFragment(
                    5,
                    getString(R.string.required_field),
                    getString(R.string.car_phone_is_not_number)
                )
            }
            first_name.text.isBlank() -> {
                CustomDialogFragment(
                    5,
                    getString(R.string.required_field),
                    getString(R.string.first_name_required)
                )
            }
            last_name.text.isBlank() -> {
                CustomDialogFragment(
                    5,
                    getString(R.string.required_field),
                    getString(R.string.last_name_required)
                )
            }
            // Email is optional: a blank value passes, and only a non-blank value must match the
            // platform email pattern.
            !email.text.isBlank() && !isEmailValid(email.text.toString()) -> {
                CustomDialogFragment(
                    5,
                    getString(R.string.required_field),
                    getString(R.string.invalid_email)
                )
            }
            else -> null
        }
        return if (dialog == null) {
            true
        } else {
            dialog.show(supportFragmentManager, "CustomDialogFragment")
            false
        }
    }

    private fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Shows the message in place of the form and stops the progress display.
     */
    private fun showError(errorMessage: String) {
        message.text = errorMessage
        message.isVisible = true
        hideProgress()
    }

    /**
     * Returns the card number and data with RESULT_OK under the same keys used for the launching
     * Intent and saved state.
     */
    private fun setResultAndFinish(vipData: ModelVipData) {
        val resultIntent = Intent()
        resultIntent.putExtra(KEY_VIP_CARD_NUMBER, vipCardNumber)
        resultIntent.putExtra(KEY_VIP_DATA, vipData)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    /**
     * The close button returns only the card number with RESULT_CANCELED.
     */
    private fun cancelResultAndFinish() {
        val resultIntent = Intent()
        resultIntent.putExtra(KEY_VIP_CARD_NUMBER, vipCardNumber)
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending requests so their callbacks do not update views after the activity is
        // gone.
        disposables.dispose()
    }

    /**
     * With no message given, the loading text is shown.
     */
    private fun showProgress(progressMessage: String? = null) {
        progress_group.isVisible = true
        progress_bar_message.text = progressMessage ?: getString(R.string.loading_vip_data)
    }

    private fun hideProgress() {
        progress_group.isGone = true
        // Requests a new layout after the progress group is hidden.
        progress_group.requestLayout()
    }

    companion object {
        val TAG = VipCardActivity::class.java.simpleName
        /**
         * These keys are shared by the launching Intent, the result Intent and the saved-instance
         * Bundle.
         */
        const val KEY_VIP_CARD_NUMBER = "KeyVipCardNumber\$VipCardActivity"
        const val KEY_VIP_DATA = "KeyVipData\$VipCardActivity"
        const val KEY_VIP_IS_EDIT = "KeyVipIsEdit\$VipCardActivity"
        const val KEY_COUNTRY_CODE = "KeyCountryCode\$VipCardActivity"

        /**
         * Builds the Intent that starts this screen for a card number, in edit or activation mode.
         */
        fun newInstance(context: Context, vipCardNumber: Long, isEdit: Boolean): Intent {
            return Intent(context, VipCardActivity::class.java).apply {
                putExtra(KEY_VIP_CARD_NUMBER, vipCardNumber)
                putExtra(KEY_VIP_IS_EDIT, isEdit)
            }
        }
    }
}
