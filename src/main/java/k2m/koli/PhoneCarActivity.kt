/*
 * Shows a dialog-styled screen that looks up cars linked to a phone number passed in the starting
 * intent, then returns the car the user picks to the caller. onCreate reads the phone and starts
 * one request; its result fills a list of buttons through generateCarList, or shows an error text.
 * Pressing a car button packs that car and its first vip's data into a result intent under the
 * companion keys and finishes. The progress panel is shown only while the request is pending.
 * Subscriptions live in one CompositeDisposable that is released in onDestroy.
 */
package k2m.koli

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.DamageUtils
import k2m.koli.utils.NewAPINetModule
import k2m.koli.utils.Utils
import kotlinx.android.synthetic.main.nfc_server.*
import pl.selvario.domain.common.ServerErrorException
import pl.selvario.domain.methods.GetVipCarsByPhoneRequest
import pl.selvario.model.ModelNfcCar

class PhoneCarActivity : MainFragmentActivity() {

    /**
     * Holds the running request so onDestroy can dispose it, which keeps the callbacks from
     * touching views after the activity is gone.
     */
    private val disposables = CompositeDisposable()

    /**
     * Set once from the starting intent and sent back unchanged in the result intent.
     */
    var phone = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to run before setContentView, because Android rejects window features once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.nfc_server)

        if (Config.getTheme() == R.style.Theme_Dark) Utils.textViewGradient(tvHeader)
        tvHeader.setText(R.string.NPK_PHONE_NUMBER)

        // A missing extra becomes an empty string, so no request is made and the list stays empty
        // with no error shown.
        phone = intent?.extras?.getString(KEY_EXTRA_PHONE) ?: ""

        btClose.setOnClickListener { finish() }
        if (phone.isNotBlank()) getVipCars()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun getVipCars() {
        showProgress()
        // Only the handling is moved to the main thread by observeOn, so both callbacks below may
        // update views directly.
        disposables.add(
                NewAPINetModule.getRestApi().getVipCarsByPhone(GetVipCarsByPhoneRequest(
                        CompanyData.getlocGUID(),
                        CompanyData.getDeviceId(),
                        CompanyData.getPin(),
                        "YOUR_API_HASH",
                        CompanyData.getAreaId(),
                        phone
                ))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    hideProgress()
                                    // A null data or vip list yields an empty list, and entries
                                    // without a car are dropped, so a reply holding only car-less
                                    // entries shows the not-found message.
                                    val cars = it.data?.vipCarList?.mapNotNull { it.car } ?: emptyList()
                                    if (cars.isNotEmpty()) {
                                        // Damages are merged in place before any button is built,
                                        // so the car returned in the result carries the merged
                                        // list.
                                        cars.forEach { it.damages = DamageUtils.merge(it.damages) }
                                        generateCarList(cars)
                                    } else {
                                        tvError.text = getString(R.string.phone_not_found)
                                        tvError.visibility = View.VISIBLE
                                    }
                                },
                                {
                                    hideProgress()
                                    // Starts as the connection-error text; it is replaced only
                                    // when a ServerErrorException carries error details, so other
                                    // failures keep this text.
                                    var msg = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this)
                                    when (it) {
                                        is ServerErrorException -> {
                                            it.errorDetails?.let {
                                                msg = ModelError.getErrorByCode(it.errorCode).getText(this)
                                            }
                                            Log.d(TAG, msg)
                                        }
                                        else -> Log.d(TAG, Log.getStackTraceString(it))
                                    }
                                    tvError.text = msg
                                    tvError.visibility = View.VISIBLE
                                }
                        )
        )
    }

    private fun generateCarList(cars: List<ModelNfcCar>) {
        // One params object is shared by every button: 250dp wide, wrap height, weight 1, plus the
        // 5dp margins set below.
        val params = LinearLayout.LayoutParams(
                Utils.convertDpToPixel(250f, this), LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f
        )
        val margin = Utils.convertDpToPixel(5f, this)
        params.setMargins(margin, margin, margin, margin)
        // Clears buttons from any earlier call, so the list shows only the given cars.
        llVips.removeAllViews()

        cars.forEach { car ->
            val brand = car.vipCarValues.filter { it.localizedDictId == 1L }.map {
                CompanyData.getCarFieldByDictId(it.localizedDictId).getLocalizedDictItemValueById(it.localizedDictItemId) ?: ""
            }.lastOrNull() ?: ""
            val model = car.vipCarValues.filter { it.localizedDictId == 2L }.map {
                CompanyData.getCarFieldByDictId(it.localizedDictId).getLocalizedDictItemValueById(it.localizedDictItemId) ?: ""
            }.lastOrNull() ?: ""

            val nfc = car.nfcTag
            val bt = Button(this, null, R.attr.Button_Custom)
            bt.layoutParams = params
            // Joins the non-blank parts with single spaces. Brand "A", model "B" and tag 12 give
            // "A B (12)". A tag of 0 or less is left out, so tag 12 alone gives "(12)".
            var text = ""
            if (brand.isNotBlank()) text += brand
            if (model.isNotBlank()) {
                if (text.isNotBlank()) text += " "
                text += model
            }
            if (nfc > 0) {
                if (text.isNotBlank()) text += " "
                text += "($nfc)"
            }
            bt.text = text
            bt.setOnClickListener {
                val resultIntent = Intent()
                resultIntent.putExtra(KEY_EXTRA_NFC, car.nfcTag)
                resultIntent.putExtra(KEY_EXTRA_CAR, car as Parcelable)
                resultIntent.putExtra(KEY_EXTRA_PHONE, phone)
                resultIntent.putExtra(KEY_EXTRA_VIP_ID, car.vips[0].vipId)
                resultIntent.putExtra(KEY_EXTRA_PRICING, car.assignedPricingId)

                val vip = car.vips[0]
                val firstName = vip.firstName
                val name = vip.name
                // With a blank first name and a spaced name, the name is split on single spaces.
                // "X Y Z" sends first name "X" and name "Y" and drops "Z". "X  Y" sends an empty
                // name.
                if ((firstName.isNullOrBlank()) && name != null && name.contains(" ")) {
                    val sname = name.split(" ")
                    sname.getOrNull(0)?.let { resultIntent.putExtra(KEY_EXTRA_FIRST_NAME, it) }
                    sname.getOrNull(1)?.let { resultIntent.putExtra(KEY_EXTRA_NAME, it) }
                } else {
                    // Null values are sent as empty strings, so the caller always finds both keys
                    // in this branch.
                    resultIntent.putExtra(KEY_EXTRA_NAME, name ?: "")
                    resultIntent.putExtra(KEY_EXTRA_FIRST_NAME, firstName ?: "")
                }
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
            llVips.addView(bt)
        }

    }

    companion object {
        /**
         * The phone key is read from the starting intent as well as written to the result, so the
         * caller uses the same key both ways.
         */
        @JvmField val KEY_EXTRA_NFC = "KEY_EXTRA_NFC"
        @JvmField val KEY_EXTRA_CAR = "KEY_EXTRA_CAR"
        @JvmField val KEY_EXTRA_PHONE = "KEY_EXTRA_PHONE"
        @JvmField val KEY_EXTRA_VIP_ID = "KEY_EXTRA_VIP_ID"
        @JvmField val KEY_EXTRA_PRICING = "KEY_EXTRA_PRICING"
        @JvmField val KEY_EXTRA_FIRST_NAME = "KEY_EXTRA_FIRST_NAME"
        @JvmField val KEY_EXTRA_NAME = "KEY_EXTRA_NAME"

        val TAG = PhoneCarActivity::class.java.simpleName
    }

    //GUI
    private fun showProgress() {
        llSync.visibility = View.VISIBLE
    }

    private fun hideProgress() {
        llSync.visibility = View.GONE
    }

}
