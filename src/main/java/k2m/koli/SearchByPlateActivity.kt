/*
 * Shows a dialog-themed screen that lists the cars it was given and the phones on them. The user
 * picks one entry, and the screen returns that car, cut down to the chosen phone, as the activity
 * result. The car list comes from the Intent built by newInstance, or from the saved state after
 * the activity is recreated. PhonesAdapter turns the list into selectable items and calls
 * updateCarData whenever the selection changes. The last visit of each item is fetched once from
 * the REST API and cached on the item. Pending requests live in a CompositeDisposable that is
 * cleared in onDestroy.
 */
package k2m.koli

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.text.SimpleDateFormat

import k2m.koli.model.enums.ArrivalOrderViewItemType
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.PhonesAdapter
import k2m.koli.utils.TAG
import k2m.koli.utils.Utils

import kotlinx.android.synthetic.main.activity_search_by_plate.*

import pl.selvario.speedcheck.common.NetModule
import pl.selvario.speedcheck.exception.UnsuccessfulResponseException
import pl.selvario.speedcheck.methods.GetAdditionalDataRequest
import pl.selvario.speedcheck.model.ModelCar
import pl.selvario.speedcheck.model.ModelCarPhone

class SearchByPlateActivity : MainFragmentActivity() {

    /**
     * Source list for the adapter and for building the result. It stays empty when neither the
     * intent nor the saved state supplies cars.
     */
    private var cars = listOf<ModelCar>()
    private var phonesAdapter: PhonesAdapter? = null
    private val disposables = CompositeDisposable()
    /**
     * Parses the server's timestamp strings. Its output is reformatted into the device's date and
     * time patterns.
     */
    private val formatter = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.activity_search_by_plate)
        // Portrait is locked only on smartphones, and not on API level O.
        if(MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        Utils.setHeader(tvHeader, 0, getString(R.string.search_result))
        if (intent.hasExtra(KEY_CARS_BUNDLE)) {
            cars = intent.getBundleExtra(KEY_CARS_BUNDLE)!!.getParcelableArrayList<ModelCar>(KEY_CARS) ?: listOf()
            intent.removeExtra(KEY_CARS_BUNDLE)
        }
        // Saved state is read after the intent, so when both hold a list the saved one wins.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_CARS)) {
            cars = savedInstanceState.getParcelableArrayList<ModelCar>(KEY_CARS)?: listOf()
        }
        prepareView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The list is copied into an ArrayList because the Bundle API accepts only that type.
        outState.putParcelableArrayList(KEY_CARS, ArrayList(cars))
        super.onSaveInstanceState(outState)
    }

    private fun prepareView() {
        prepareAdapter()
        btClose.setOnClickListener { cancelResultAndFinish() }
        btSave.setOnClickListener { setResultAndFinish() }
    }

    private fun prepareAdapter() {
        phonesAdapter = PhonesAdapter(cars) {
            updateCarData(it)
        }
        val selectedItem = phonesAdapter?.selectedItem
        // If there is no selected item, there are no phones to show. The empty view appears, and
        // the save button becomes a plain OK button that still returns a null car.
        if(selectedItem == null) {
            phone_details.visibility = View.GONE
            phones_recycler_view.visibility = View.GONE
            phones_empty_view.visibility = View.VISIBLE
            btSave.setText(R.string.ok)
            btSave.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            phones_recycler_view.adapter = phonesAdapter
            phones_recycler_view.layoutManager = LinearLayoutManager(this)
            phones_recycler_view.visibility = View.VISIBLE
            phones_empty_view.visibility = View.GONE
            btSave.setText(R.string.save)
            btSave.layoutParams.width = 0

            // Shows the details of the item that is already selected, without waiting for a click.
            updateCarData(selectedItem)
        }
    }

    private fun updateCarData(item: PhonesAdapter.Item) {
        // The "-2" entry has no car details, so the details panel is hidden.
        if (item.id == "-2") {
            phone_details.visibility = View.GONE
        } else {
            phone_details.visibility = View.VISIBLE

            val arrivalOrderItemByType = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE)
            if (arrivalOrderItemByType != null) {
                // A make id that is null or not above zero, for example 0, shows "none" instead of
                // a dictionary lookup.
                val makeCarName = if (item.makeId != null && (item.makeId ?: 0L) > 0L)
                    arrivalOrderItemByType.carField?.getLocalizedDictItemValueById(item.makeId!!)
                else getString(R.string.none)
                tvMakeValue.text = makeCarName
            }
            val arrivalOrderItemByType1 = CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR)
            if (arrivalOrderItemByType1 != null) {
                val colorCarName = if (item.colorId != null && (item.colorId ?: 0L) > 0L)
                    arrivalOrderItemByType1.carField?.getLocalizedDictItemValueById(item.colorId!!)
                else getString(R.string.none)
                tvColorValue.text = colorCarName
            }

            // A null lastVisit means it has not been fetched yet. An empty string means it was
            // fetched but is unknown. Any other value is an already formatted date.
            if (item.lastVisit == null) {
                getAdditionalData(item)
                tvLastVisitValue.setText(R.string.loading)
            } else tvLastVisitValue.text =
                    if (item.lastVisit.isNullOrBlank()) getString(R.string.overnight_report_unknown) else item.lastVisit
        }
    }

    private fun getAdditionalData(item: PhonesAdapter.Item) {
        // The location GUID is sent with its hyphens removed, and a missing PIN is sent as an
        // empty string. Results are delivered on the main thread so that views can be touched.
        disposables.add(NetModule.getRestApi().getAdditionalData(
                GetAdditionalDataRequest(
                        locGuid = CompanyData.getlocGUID().replace("-", ""),
                        pin = CompanyData.getPin() ?: "", phoneCarId = item.id))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            if (response.wasSuccessful) {
                                // A blank value or EMPTY_DATE becomes an empty string, which
                                // updateCarData shows as unknown.
                                if(response.data?.lastVisit.isNullOrBlank() || response.data?.lastVisit == EMPTY_DATE)
                                    item.lastVisit = ""
                                else item.lastVisit = getFormattedDateTime(response.data?.lastVisit?: "")
                                // The view is redrawn only if this item is still selected, because
                                // the user may have moved on while the request ran.
                                if(phonesAdapter?.selectedItem?.id == item.id) updateCarData(item)
                            } else throw UnsuccessfulResponseException(response)
                        },
                        {
                            // An unsuccessful response is thrown in onNext and lands here too.
                            // lastVisit stays null, so selecting the item again starts a new
                            // request.
                            Log.d(TAG(), "Fetching additional data failed for item id: ${item.id}")
                        }))
    }

    /**
     * Builds the text as the localized date, a space, then the localized time. Any failure is
     * caught and returns what was built so far. A parse failure gives an empty string, and a
     * failed time cast leaves only the date.
     */
    private fun getFormattedDateTime(dateTime: String): String {
        var result = ""
        try {
            val date = formatter.parse(dateTime)
            val dateFormat = DateUtils.getDateFormat(this)
            result = "" + DateUtils.getSimpleDateFormat((dateFormat as SimpleDateFormat)
                    .toLocalizedPattern()).format(date)
            val timeFormat = DateUtils.getTimeFormat(this)
            result += " " + DateUtils.getSimpleDateFormat((timeFormat as SimpleDateFormat).toLocalizedPattern())
                    .format(date)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Returns a copy of the car whose phones list holds only the selected phone. The "-2" entry is
     * returned as a car with nulls and a single phone of that id. It returns null when nothing is
     * selected or no phone matches.
     */
    private fun getSelectedCarWithPhone(): ModelCar? {
        phonesAdapter?.selectedItem?.let {
            if(it.id == "-2") return ModelCar(null, null, null,
                    mutableListOf(ModelCarPhone("-2", null, null, null, null, null)))
            cars.forEach { car ->
                car.phones?.forEach { phone ->
                    if (phone.id == it.id) return car.copy(phones = mutableListOf(phone))
                }
            }
        }
        return null
    }

    private fun setResultAndFinish() {
        val intent = Intent().putExtra(KEY_CAR, getSelectedCarWithPhone())
        setResult(RESULT_OK, intent)
        finish()
    }

    private fun cancelResultAndFinish() {
        // The activity's own launch intent is passed back as the result data.
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops pending requests, so their callbacks cannot reach views after
        // destruction.
        disposables.dispose()
    }

    companion object {
        /**
         * ${'$'} puts a literal dollar sign into the key.
         */
        private const val KEY_CARS_BUNDLE = "KeyCarsBundle${'$'}SearchByPlateActivity"
        private const val KEY_CARS = "KeyCars${'$'}SearchByPlateActivity"
        const val KEY_CAR = "KeyCar${'$'}SearchByPlateActivity"
        /**
         * The server returns this timestamp for an item with no recorded visit.
         */
        private const val EMPTY_DATE = "0001-01-01T00:00:00"

        /**
         * The list is nested inside its own Bundle under KEY_CARS_BUNDLE. onCreate unpacks it in
         * the same way.
         */
        fun newInstance(context: Context,
                        phones: List<ModelCar>) = Intent(context, SearchByPlateActivity::class.java).apply {
            val bundle = Bundle().apply {
                putParcelableArrayList(KEY_CARS, ArrayList(phones))
            }
            putExtra(KEY_CARS_BUNDLE, bundle)
        }
    }
}
