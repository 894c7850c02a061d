/*
 * Validates the phone typed in this dialog and starts GetVipParkerCode with it and the unit, and
 * that task reports back through the three callback methods here. The pre-execute callback shows a
 * progress dialog, and either outcome hides it. Success writes the code into the result field,
 * while an error opens a dialog built from the error's code.
 */
package k2m.koli

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView

import k2m.koli.dialog.CustomDialogFragment
import k2m.koli.model.ModelError
import k2m.koli.task.GetVipParkerCode
import k2m.koli.utils.Config
import k2m.koli.utils.PhoneFormatterNew
import k2m.koli.utils.Utils

/**
 * Asks the server for the VIP parker code of a resident (phone number and unit) and shows it.
 */
class GenerateVIPParkerCodeActivity : BaseFragmentActivity(), GetVipParkerCode.GetVipParkerCodeCallback {

    private lateinit var etPhone: EditText
    private lateinit var etUnit: EditText
    private lateinit var tvVipParkerCode: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // The dialog theme is set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(Config.getThemeDialog())
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generate_vip_parker_code)
        Utils.setHeader(findViewById<View>(R.id.header), 0, getString(R.string.vip_parker_code_title))

        etPhone = findViewById<EditText>(R.id.etVipParkerPhone)!!
        etUnit = findViewById<EditText>(R.id.etVipParkerUnit)!!
        tvVipParkerCode = findViewById<TextView>(R.id.tvVipParkerCode)!!
        findViewById<View>(R.id.btClose)!!.setOnClickListener { finish() }
        findViewById<View>(R.id.btGenerateCode)!!.setOnClickListener { generate() }
    }

    private fun generate() {
        val phone = etPhone.text.toString()
        if (phone.isBlank()) {
            showMessage(getString(R.string.phone_number_required))
            return
        }
        // The phone is sent as "+<country code>.<number>" in the location's country, or as typed
        // when that country is not in the list.
        val phoneFormatter = PhoneFormatterNew(PhoneFormatterNew.TYPE_COUNTRY, CompanyData.getAndroidCultureName())
        phoneFormatter.setPhone(phone)
        // A number is only validated when the location's country was found (index 0 or more), so
        // an unmatched country lets any non-blank input through.
        if (phoneFormatter.currentCountry >= 0 && !phoneFormatter.validateNumber()) {
            showMessage(getString(R.string.enter_valid_phone))
            return
        }
        // Clears the last code so it is not shown beside a new request that is still running.
        tvVipParkerCode.text = ""
        // The unit is only trimmed and may be empty, because the phone is the only required field.
        GetVipParkerCode(phoneFormatter.getPhoneToSend(), etUnit.text.toString().trim(), this).execute()
    }

    private fun showMessage(message: String) {
        CustomDialogFragment(2, getString(R.string.vip_parker_code_title), message,
                getString(R.string.ok), null, null, 0).show(supportFragmentManager, "CustomDialogFragment")
    }

    override fun onGetVipParkerCodePreExecute() {
        Utils.showProgressDialog(this, getString(R.string.vip_parker_code_title), getString(R.string.please_wait))
    }

    override fun onGetVipParkerCodeSuccess(vipParkerCode: String) {
        Utils.hideProgressDialog(this)
        tvVipParkerCode.text = vipParkerCode
    }

    override fun onGetVipParkerCodeError(error: ModelError) {
        Utils.hideProgressDialog(this)
        // Only the error's code is passed to the dialog, so it decides what text the user sees.
        CustomDialogFragment(1, error.code).show(supportFragmentManager, "CustomDialogFragment")
    }
}
