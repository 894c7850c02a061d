/*
 * Shows a phone lookup result as a dialog-themed screen and returns the caller's choice. A caller
 * builds the launch intent with newInstance, which packs the ModelPhone list into a nested bundle.
 * onCreate loads that list, or the saved copy after recreation, into phones. prepareView then
 * fills the name fields and a plate grid from the first entry only. A plate tap or save returns
 * RESULT_OK with a copy of that entry under KEY_PHONE; close or an empty list returns
 * RESULT_CANCELED.
 */
package k2m.koli

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import k2m.koli.utils.Config
import k2m.koli.utils.PlatesAdapter
import k2m.koli.utils.TAG
import k2m.koli.utils.Utils
import kotlinx.android.synthetic.main.activity_search_by_phone.*
import pl.selvario.speedcheck.model.ModelPhone
import pl.selvario.speedcheck.model.ModelPhoneCar

class SearchByPhoneActivity : MainFragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.activity_search_by_phone)
        // Portrait is locked only on smartphones, and never on API 26.
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        Utils.setHeader(tvHeader, 0, getString(R.string.search_result))
        if(intent.hasExtra(KEY_PHONES_BUNDLE)){
            phones = intent.getBundleExtra(KEY_PHONES_BUNDLE)!!.getParcelableArrayList<ModelPhone>(KEY_PHONES) ?: arrayListOf()
            intent.removeExtra(KEY_PHONES_BUNDLE)
        }
        // Saved state is read after the launch extra, so after recreation it replaces whatever the
        // extra held.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PHONES)) {
            phones = savedInstanceState.getParcelableArrayList<ModelPhone>(KEY_PHONES) ?: arrayListOf()
        }
        prepareView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores a plain ArrayList so onCreate can restore phones after recreation.
        outState.putParcelableArrayList(KEY_PHONES, ArrayList(phones))
        super.onSaveInstanceState(outState)
    }

    private fun prepareView(){
        // The steps below and setResultAndFinish call first(), which would throw on an empty list,
        // so an empty result cancels at once.
        if (phones.isEmpty()) {
            cancelResultAndFinish()
            return
        }
        val firstName = phones.first().firstName
        val lastName = phones.first().lastName
        // Cars with a null or blank plate are dropped, and a null car list becomes empty, so the
        // grid only shows usable plates.
        val cars = phones.first().cars?.filter { !it.plate.isNullOrBlank() }?.toMutableList() ?: arrayListOf()

        // Both names blank hides the name group. Both names present with no cars shows them
        // locked. Any other mix, such as a first name with a blank last name, shows them editable.
        if (firstName.isNullOrBlank() && lastName.isNullOrBlank()) {
            person_details_group.isVisible = false
        }
        else if (!firstName.isNullOrBlank() && !lastName.isNullOrBlank() && cars.isEmpty()) {
            etFirstName.setText(firstName)
            etFirstName.isEnabled = false
            etFirstName.isFocusable = false
            etLastName.setText(lastName)
            etLastName.isEnabled = false
            etLastName.isFocusable = false
            person_details_group.isVisible = true
        } else {
            etFirstName.setText(firstName)
            etFirstName.isEnabled = true
            etFirstName.isFocusable = true
            etLastName.setText(lastName)
            etLastName.isEnabled = true
            etLastName.isFocusable = true
            person_details_group.isVisible = true
        }
        etFirstName.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        etLastName.filters = arrayOf<InputFilter>(InputFilter.AllCaps())

        prepareAdapter(cars)

        btClose.setOnClickListener {
            cancelResultAndFinish()
        }

        btSave.setOnClickListener {
            setResultAndFinish()
        }

    }

    private fun prepareAdapter(cars: MutableList<ModelPhoneCar>) {
        // With no plates, save is the only way to return a result. With plates, save is hidden and
        // tapping a plate returns instead.
        if (cars.isEmpty()) {
            plates_group.isVisible = false
            btSave.isVisible = true
        }else {
            plates_recycler_view.apply {
                adapter = PlatesAdapter(cars) {
                    when {
                        // id "-2" returns the result without a chosen car
                        it.id == "-2" -> {
                            setResultAndFinish()
                        }
                        else -> {
                            setResultAndFinish(it)
                            Log.d(TAG(), "chosen car: ${it.id} ${it.plate}")
                        }
                    }
                }
                // The plates are laid out three per row.
                layoutManager = GridLayoutManager(this@SearchByPhoneActivity, 3)
            }
            plates_group.isVisible = true
            btSave.isVisible = false
        }
    }


    /**
     * The copy takes the current field text as its first two arguments. A null phoneCar leaves
     * cars empty, and otherwise cars holds just that one car.
     */
    fun setResultAndFinish(phoneCar: ModelPhoneCar? = null) {
        val intent = Intent()
        val phone = phones.first().copy(etFirstName.text.toString(), etLastName.text.toString())
        phone.cars = phoneCar?.let { mutableListOf(it) } ?: mutableListOf()
        intent.putExtra(KEY_PHONE, phone)
        setResult(Activity.RESULT_OK, intent)
        finish()

    }

    private fun cancelResultAndFinish() {
        // Cancelling hands back the launch intent as the result data.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    private var phones: List<ModelPhone> = arrayListOf()

    companion object {
        // Public so the caller can read the returned phone from the result intent.
        const val KEY_PHONE = "KeyPhone${"$"}SearchByPhoneActivity"
        private const val KEY_PHONES = "KeyPhones${"$"}SearchByPhoneActivity"
        private const val KEY_PHONES_BUNDLE = "KeyPhonesBundle${"$"}SearchByPhoneActivity"
        // The list travels inside a bundle stored under KEY_PHONES_BUNDLE, which onCreate unwraps.
        fun newInstance(context: Context, phones: List<ModelPhone>):Intent{
            val intent = Intent(context, SearchByPhoneActivity::class.java)
            val bundle = Bundle()
            bundle.putParcelableArrayList(KEY_PHONES, ArrayList(phones))
            intent.putExtra(KEY_PHONES_BUNDLE,bundle)
            return intent
        }
    }
}
