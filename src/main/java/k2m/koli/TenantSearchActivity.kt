/*
 * Lets the user pick a search type, type a query, fetch matching tenants from the REST API and
 * browse them in a sortable list. Tapping a tenant opens TenantDetailsActivity, whose result may
 * be passed straight back to this activity's caller. The stage field records whether the screen
 * shows the input, results or an error, and the close button uses it to return to the input or to
 * finish. Every load goes showProgress, then loadTenants, then a callback that hides the progress
 * row and reveals either the list or tvError. Subscriptions are collected in disposables and
 * disposed in onDestroy.
 */
package k2m.koli

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.NewAPINetModule
import k2m.koli.utils.TenantAdapter
import k2m.koli.utils.Utils
import k2m.koli.utils.filter.DigitOnlyFilter

import kotlinx.android.synthetic.main.tenant_search_activity.*

import pl.selvario.domain.common.ServerErrorException
import pl.selvario.domain.methods.GetTenantsRequest
import pl.selvario.model.ModelNfcCar
import pl.selvario.model.ModelTenantVipCar
import pl.selvario.model.enums.TenantSearchType

class TenantSearchActivity : MainFragmentActivity() {
    private var tenantAdapter: TenantAdapter? = null
    private val disposables = CompositeDisposable()
    /**
     * Kept across searches and re-applied after each successful load. Because it starts at
     * LAST_NAME_ASC, the first tap on the last-name button switches to descending.
     */
    private var activeSort = TenantAdapter.SortType.LAST_NAME_ASC
    /**
     * The same list object is handed to the adapter in prepareAdapter and is never reassigned.
     * loadTenants refills it in place with clear and addAll.
     */
    private var tenantList = mutableListOf<ModelTenantVipCar>()
    private var stage: SearchStage = SearchStage.BEFORE_SEARCH

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.tenant_search_activity)
        prepareView()
    }

    /**
     * A details result of OK that carries a car is forwarded to this activity's caller, and the
     * screen closes. An OK result without a car re-runs the current search, using the search type
     * and text still held in the hidden widgets. Any other result changes nothing here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == INTENT_DETAILS_RESULT_CODE && resultCode == Activity.RESULT_OK
                && data?.getParcelableExtra<ModelNfcCar>("KEY_INTENT_NFC_CAR") != null) {
            val returnIntent = Intent()
            returnIntent.putExtra("KEY_INTENT_NFC_CAR", data.getParcelableExtra<ModelNfcCar>("KEY_INTENT_NFC_CAR"))
            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        } else if (requestCode == INTENT_DETAILS_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            showProgress()
            loadTenants()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun prepareView() {
        Utils.setHeader(tvHeader, 0, getString(R.string.tenant_list))

        val dataAdapter = ArrayAdapter(this, R.layout.tenant_search_spinner_item, android.R.id.text1, TenantSearchType.getSearchTypes())
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sSearchType.adapter = dataAdapter

        sSearchType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Phone searches accept only digits, up to 15 characters. Every other type takes
                // free text with no filters.
                if (TenantSearchType.getTypeFromName(sSearchType.selectedItem.toString()) == TenantSearchType.PHONE_NUMBER) {
                    searchEditText.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    searchEditText.filters = arrayOf(DigitOnlyFilter(), InputFilter.LengthFilter(15))
                } else {
                    searchEditText.inputType = InputType.TYPE_CLASS_TEXT
                    searchEditText.filters = arrayOf()
                }
                // Clearing the text on every type change also disables btSearch through the text
                // watcher below.
                searchEditText.setText("")
                searchEditText.requestFocus()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        searchEditText.setAllowSoftKeyboard(true)

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The button is enabled only for non-blank text, so "   " leaves it disabled.
                btSearch.isEnabled = s?.isBlank() == false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        prepareAdapter()
        prepareSort()

        btClose.setOnClickListener {
            // From a result or error screen, the close button restores the input widgets with an
            // empty query and the keyboard, and goes back to BEFORE_SEARCH. Only from
            // BEFORE_SEARCH does it close the activity.
            when (stage) {
                SearchStage.TENANTS_FOUND -> {
                    tvError.visibility = View.GONE
                    sSearchType.visibility = View.VISIBLE
                    llInputContainer.visibility = View.VISIBLE
                    btSearch.visibility = View.VISIBLE
                    llSync.visibility = View.GONE
                    llSort.visibility = View.GONE
                    rvSearch.visibility = View.GONE
                    searchEditText.setText("")
                    searchEditText.requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
                    stage = SearchStage.BEFORE_SEARCH
                }
                SearchStage.NO_TENANTS -> {
                    tvError.visibility = View.GONE
                    sSearchType.visibility = View.VISIBLE
                    llInputContainer.visibility = View.VISIBLE
                    btSearch.visibility = View.VISIBLE
                    llSync.visibility = View.GONE
                    llSort.visibility = View.GONE
                    rvSearch.visibility = View.GONE
                    searchEditText.setText("")
                    searchEditText.requestFocus()
                    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
                    stage = SearchStage.BEFORE_SEARCH
                }
                SearchStage.BEFORE_SEARCH -> {
                    Utils.hideKeyboard(searchEditText, this)
                    finish()
                }
            }
        }

        // The query starts empty, and the watcher only fires on later edits, so the button is
        // disabled here.
        btSearch.isEnabled = false
        btSearch.setOnClickListener {
            Utils.hideKeyboard(searchEditText, this)
            showProgress()
            loadTenants()
        }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    /**
     * Reads the search type and the trimmed query from the widgets and sends them with the
     * location, device id and pin from CompanyData. Callbacks run on the main thread because they
     * change views.
     */
    private fun loadTenants() {
        val searchType = TenantSearchType.getTypeFromName(sSearchType.selectedItem.toString())
        val query = searchEditText.text.toString().trim()
        val disposable = NewAPINetModule.getRestApi()
                .getTenants(GetTenantsRequest(CompanyData.getlocGUID(), CompanyData.getDeviceId(),
                        CompanyData.getPin(), searchType, query))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    hideProgress()
                    // A response with no data counts as an empty list. An unsuccessful response or
                    // an empty list both end in NO_TENANTS with the "empty" message.
                    val tenantList = it.data?.tenantList ?: arrayListOf()
                    if (it.wasSuccessful && tenantList.isNotEmpty()) {
                        stage = SearchStage.TENANTS_FOUND
                        llSort.visibility = View.VISIBLE
                        rvSearch.visibility = View.VISIBLE
                        this.tenantList.clear()
                        this.tenantList.addAll(tenantList)
                        // The new rows are sorted with the last chosen order, so a reload keeps
                        // the order the user picked.
                        tenantAdapter?.notifyDataSetChanged()
                        tenantAdapter?.sortBy(activeSort)
                    } else {
                        stage = SearchStage.NO_TENANTS
                        tvError.text = getString(R.string.tenants_empty)
                        tvError.visibility = View.VISIBLE
                    }
                }, Consumer{
                    hideProgress()
                    stage = SearchStage.NO_TENANTS
                    // Starts with the connection-error text. Only a ServerErrorException that
                    // carries error details replaces it with the text for the server's error code.
                    var error = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this)
                    if (it is ServerErrorException) {
                        val errorDetails = it.errorDetails
                        if (errorDetails != null) {
                            error = ModelError.getErrorByCode(errorDetails.errorCode).getText(this)
                        }
                        Log.d(TAG, error)
                    } else {
                        Log.d(TAG, Log.getStackTraceString(it))
                    }
                    // The input widgets stay hidden after showProgress, so only the message is
                    // visible until the close button restores them.
                    tvError.text = error
                    tvError.visibility = View.VISIBLE
                })
        disposables.add(disposable)
    }

    /**
     * Hides the input and any results and shows the sync row. It must run before loadTenants,
     * because the callbacks reveal only the parts they need.
     */
    private fun showProgress() {
        sSearchType.visibility = View.GONE
        llInputContainer.visibility = View.GONE
        rvSearch.visibility = View.GONE
        btSearch.visibility = View.GONE
        llSort.visibility = View.GONE
        llSync.visibility = View.VISIBLE
    }

    /**
     * Hides only the progress row; the callbacks decide what else becomes visible.
     */
    private fun hideProgress() {
        llSync.visibility = View.GONE
    }

    private fun prepareAdapter() {
        // A tapped tenant is sent under "INTENT_MODEL_TENANT" with INTENT_DETAILS_RESULT_CODE, so
        // its result comes back through onActivityResult.
        tenantAdapter = TenantAdapter(tenantList) {
            val intent = Intent(this, TenantDetailsActivity::class.java)
            intent.putExtra("INTENT_MODEL_TENANT", it)
            startActivityForResult(intent, INTENT_DETAILS_RESULT_CODE)
        }
        rvSearch.layoutManager = LinearLayoutManager(this)
        rvSearch.adapter = tenantAdapter
    }

    /**
     * Each button toggles its own field between ascending and descending, and switching to another
     * field always starts ascending. For example, from LAST_NAME_ASC a tap on plate gives
     * PLATE_ASC, and a second tap gives PLATE_DESC. The other two buttons fall back to their plain
     * labels.
     */
    private fun prepareSort() {
        btSortLastName.setOnClickListener {
            if (activeSort == TenantAdapter.SortType.LAST_NAME_ASC) {
                activeSort = TenantAdapter.SortType.LAST_NAME_DESC
                btSortLastName.text = getString(R.string.sort_last_name_des)
            } else {
                activeSort = TenantAdapter.SortType.LAST_NAME_ASC
                btSortLastName.text = getString(R.string.sort_last_name_asc)
            }
            btSortPlate.text = getString(R.string.sort_plate)
            btSortUnit.text = getString(R.string.sort_unit)
            tenantAdapter?.sortBy(activeSort)
            // Detaching and re-attaching the adapter makes the RecyclerView bind every row again
            // from the sorted data.
            rvSearch.adapter = null
            rvSearch.adapter = tenantAdapter
        }
        btSortPlate.setOnClickListener {
            if (activeSort == TenantAdapter.SortType.PLATE_ASC) {
                activeSort = TenantAdapter.SortType.PLATE_DESC
                btSortPlate.text = getString(R.string.sort_plate_des)
            } else {
                activeSort = TenantAdapter.SortType.PLATE_ASC
                btSortPlate.text = getString(R.string.sort_plate_asc)
            }
            btSortLastName.text = getString(R.string.sort_last_name)
            btSortUnit.text = getString(R.string.sort_unit)
            tenantAdapter?.sortBy(activeSort)
            rvSearch.adapter = null
            rvSearch.adapter = tenantAdapter
        }
        btSortUnit.setOnClickListener {
            if (activeSort == TenantAdapter.SortType.UNIT_ASC) {
                activeSort = TenantAdapter.SortType.UNIT_DESC
                btSortUnit.text = getString(R.string.sort_unit_des)
            } else {
                activeSort = TenantAdapter.SortType.UNIT_ASC
                btSortUnit.text = getString(R.string.sort_unit_asc)
            }
            btSortLastName.text = getString(R.string.sort_last_name)
            btSortPlate.text = getString(R.string.sort_plate)
            tenantAdapter?.sortBy(activeSort)
            rvSearch.adapter = null
            rvSearch.adapter = tenantAdapter
        }
    }

    /**
     * BEFORE_SEARCH shows the input. TENANTS_FOUND and NO_TENANTS are both reached only from a
     * loadTenants callback.
     */
    enum class SearchStage {
        BEFORE_SEARCH,
        TENANTS_FOUND,
        NO_TENANTS
    }

    companion object {
        /**
         * Request code used when starting the details screen; onActivityResult acts only on
         * results that carry it.
         */
        const val INTENT_DETAILS_RESULT_CODE = 1002

        val TAG: String = TenantSearchActivity::class.java.simpleName
    }
}
