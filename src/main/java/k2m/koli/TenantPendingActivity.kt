/*
 * Fetches the pending tenants from the REST API and lists them, with sorting by last name, plate
 * or unit, and opens a details screen for a tapped tenant. loadPendingTenants shows a progress
 * panel, then, on the main thread, refills tenantList (the list given to the adapter) and calls
 * sortBy with activeSort. activeSort is shared by the three sort buttons and by every reload, so a
 * reload keeps the chosen order. A details result that carries a car is passed back to this
 * screen's caller, which then closes; any other OK result from details reloads the list. Each API
 * subscription goes into disposables, which onDestroy disposes.
 */
package k2m.koli

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.NewAPINetModule
import k2m.koli.utils.PendingTenantAdapter
import k2m.koli.utils.Utils

import pl.selvario.domain.common.ServerErrorException
import pl.selvario.domain.methods.GetPendingTenantsRequest
import pl.selvario.model.ModelNfcCar
import pl.selvario.model.ModelPendingTenant

class TenantPendingActivity : MainFragmentActivity() {

    /**
     * Built in prepareView; every later use goes through ?. so a call before that does nothing.
     */
    private var tenantAdapter: PendingTenantAdapter? = null
    /**
     * Disposing in onDestroy stops the API callbacks from reaching views of a destroyed screen.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Starts at LAST_NAME_ASC. Both the sort buttons and loadPendingTenants read it.
     */
    private var activeSort: PendingTenantAdapter.SortType = PendingTenantAdapter.SortType.LAST_NAME_ASC
    /**
     * Only cleared and refilled, never reassigned, so the adapter keeps working with the same list
     * object.
     */
    private var tenantList: MutableList<ModelPendingTenant> = ArrayList()

    companion object {
        val TAG: String = TenantPendingActivity::class.java.simpleName
        // Request code for the details screen, matched again in onActivityResult.
        const val INTENT_PENDING_DETAILS_RESULT_CODE = 1001
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so that the layout is inflated with the dialog
        // theme.
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.tenant_pending_activity)
        prepareView()
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A car returned from the details screen is passed on to the caller; otherwise the list is reloaded
        if (requestCode == INTENT_PENDING_DETAILS_RESULT_CODE && resultCode == Activity.RESULT_OK && data?.getParcelableExtra<ModelNfcCar?>("KEY_INTENT_NFC_CAR") != null) {
            val intent = Intent()
            // The car extra is read a second time as a plain Parcelable and placed in a new Intent
            // for the caller.
            intent.putExtra("KEY_INTENT_NFC_CAR", data.getParcelableExtra<Parcelable?>("KEY_INTENT_NFC_CAR"))
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else if (requestCode == INTENT_PENDING_DETAILS_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            // OK without a car means the pending data may have changed, so it is fetched again.
            // Cancelled results and other request codes only reach super.
            loadPendingTenants()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun prepareView() {
        val headerLabel = findViewById<View>(R.id.tvHeader)
        Utils.setHeader(headerLabel, 0, getString(R.string.pending_tenants_header))
        // The click callback receives the tapped tenant and sends only its valVipRegisterId to the
        // details screen.
        tenantAdapter = PendingTenantAdapter(tenantList) {
            val intent = Intent(this@TenantPendingActivity, PendingTenantDetailsActivity::class.java)
            intent.putExtra("VAL_VIP_REGISTER_ID", it.valVipRegisterId)
            startActivityForResult(intent, INTENT_PENDING_DETAILS_RESULT_CODE)
        }

        findViewById<RecyclerView>(R.id.rvSearch).also { list ->
            list.layoutManager = LinearLayoutManager(this@TenantPendingActivity)
            list.adapter = tenantAdapter
        }

        // Sort listeners are attached before the first load, so they can fire while the list is
        // still empty.
        prepareSort()

        findViewById<ImageView>(R.id.btClose).setOnClickListener {
            finish()
        }

        loadPendingTenants()
    }

    /**
     * Each button flips between ascending and descending when its own key is already active;
     * otherwise it switches to ascending. Example: from LAST_NAME_ASC, tapping last name gives
     * LAST_NAME_DESC, and tapping plate then gives PLATE_ASC. The other two labels go back to
     * their neutral text, so only the active key shows a direction.
     */
    private fun prepareSort() {
        findViewById<Button>(R.id.btSortLastName).setOnClickListener {
            if (activeSort == PendingTenantAdapter.SortType.LAST_NAME_ASC) {
                activeSort = PendingTenantAdapter.SortType.LAST_NAME_DESC
                findViewById<Button>(R.id.btSortLastName).text = getString(R.string.sort_last_name_des)
            } else {
                activeSort = PendingTenantAdapter.SortType.LAST_NAME_ASC
                findViewById<Button>(R.id.btSortLastName).text = getString(R.string.sort_last_name_asc)
            }
            findViewById<Button>(R.id.btSortPlate).text = getString(R.string.sort_plate)
            findViewById<Button>(R.id.btSortUnit).text = getString(R.string.sort_unit)

            tenantAdapter?.sortBy(activeSort)
        }

        findViewById<Button>(R.id.btSortPlate).setOnClickListener {
            if (activeSort == PendingTenantAdapter.SortType.PLATE_ASC) {
                activeSort = PendingTenantAdapter.SortType.PLATE_DESC
                findViewById<Button>(R.id.btSortPlate).text = getString(R.string.sort_plate_des)
            } else {
                activeSort = PendingTenantAdapter.SortType.PLATE_ASC
                findViewById<Button>(R.id.btSortPlate).text = getString(R.string.sort_plate_asc)
            }
            findViewById<Button>(R.id.btSortLastName).text = getString(R.string.sort_last_name)
            findViewById<Button>(R.id.btSortUnit).text = getString(R.string.sort_unit)

            tenantAdapter?.sortBy(activeSort)
        }

        findViewById<Button>(R.id.btSortUnit).setOnClickListener {
            if (activeSort == PendingTenantAdapter.SortType.UNIT_ASC) {
                activeSort = PendingTenantAdapter.SortType.UNIT_DESC
                findViewById<Button>(R.id.btSortUnit).text = getString(R.string.sort_unit_des)
            } else {
                activeSort = PendingTenantAdapter.SortType.UNIT_ASC
                findViewById<Button>(R.id.btSortUnit).text = getString(R.string.sort_unit_asc)
            }
            findViewById<Button>(R.id.btSortLastName).text = getString(R.string.sort_last_name)
            findViewById<Button>(R.id.btSortPlate).text = getString(R.string.sort_plate)

            tenantAdapter?.sortBy(activeSort)
        }

    }

    private fun loadPendingTenants() {
        // Hides the list and sort bar and shows the sync panel. Both the success path and the
        // error path hide the sync panel again.
        showProgress()

        // The credentials are read from CompanyData at the moment of each call, not cached here.
        val disposable = NewAPINetModule.getRestApi().getPendingTenants(GetPendingTenantsRequest(
                CompanyData.getlocGUID(),
                CompanyData.getDeviceId(),
                CompanyData.getPin()
        ))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    hideProgress()
                    // A null data object, a null list and an empty list all show the tenants_empty
                    // message. The list and sort bar stay hidden from showProgress.
                    if (it.data?.pendingTenants.isNullOrEmpty()) {
                        findViewById<TextView>(R.id.tvError).also { label ->
                            label.text = getString(R.string.tenants_empty)
                            label.visibility = View.VISIBLE
                        }
                    } else {
                        findViewById<LinearLayout>(R.id.llSort).apply { visibility = View.VISIBLE }
                        findViewById<RecyclerView>(R.id.rvSearch).apply { visibility = View.VISIBLE }

                        tenantList.clear()
                        // This branch runs only when the check above found data and the list
                        // non-null, so the !! assertions hold.
                        tenantList.addAll(it.data!!.pendingTenants!!)
                        // Sorting the fresh content with activeSort keeps the order the user
                        // picked before the reload.
                        tenantAdapter?.sortBy(activeSort)
                    }
                }, {
                    hideProgress()
                    // The connection error is the default. It is replaced only for a
                    // ServerErrorException that carries errorDetails, using that server error
                    // code.
                    var error = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this)
                    if (it is ServerErrorException) {
                        it.errorDetails?.let { errorDetails ->
                            error = ModelError.getErrorByCode(errorDetails.errorCode).getText(this)
                        }
                        Log.d(TAG, error)
                    } else {
                        Log.d(TAG, Log.getStackTraceString(it))
                    }
                    // The message is shown for any failure, while the list stays hidden.
                    findViewById<TextView>(R.id.tvError).also { label ->
                        label.text = error
                        label.visibility = View.VISIBLE
                    }
                })
        // Registered so onDestroy can dispose it.
        disposables.add(disposable)
    }

    private fun showProgress() {
        findViewById<RecyclerView>(R.id.rvSearch).apply { visibility = View.GONE }
        findViewById<LinearLayout>(R.id.llSort).apply { visibility = View.GONE }
        findViewById<LinearLayout>(R.id.llSync).apply{ visibility = View.VISIBLE}
    }

    private fun hideProgress() {
        findViewById<LinearLayout>(R.id.llSync).apply{ visibility = View.GONE }
    }
}
