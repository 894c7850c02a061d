/*
 * Lets the user assign a locker and box to each requested car, then sends the changed assignments
 * to the server. On first start, prepareView loads the current occupancy with getLockerBoxState,
 * and setupLockerBoxStateAdapter turns it into one editable LockerBoxState per requested car.
 * After a recreation, both lists come back from the saved bundle and the network load is skipped.
 * Tapping a row either opens LockerBoxChooseActivity with request code 91, whose result
 * onActivityResult writes back into the row, or clears the row. Saving compares the edited
 * lockerBoxStateList with the server snapshot in lockerBoxes and posts only the differences.
 */
package k2m.koli

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.io.Serializable

import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.LockerBoxStateAdapter
import k2m.koli.utils.NewAPINetModule
import k2m.koli.utils.PhoneFormatterNew
import k2m.koli.utils.Utils

import kotlinx.android.synthetic.main.activity_locker_box.*

import pl.selvario.domain.common.ServerErrorException
import pl.selvario.domain.methods.GetLockerBoxStateRequest
import pl.selvario.domain.methods.GetLockerBoxStateResponse
import pl.selvario.domain.methods.UpdateLockerBoxStateRequest
import pl.selvario.domain.methods.base.BaseResponse
import pl.selvario.model.ModelBox
import pl.selvario.model.ModelLocker
import pl.selvario.model.ModelLockerBox
import pl.selvario.model.ModelResendLocker

class LockerBoxActivity : MainFragmentActivity() {

    companion object {
        val TAG: String = LockerBoxActivity::class.java.simpleName
        /**
         * Read from the starting intent; the two keys below are used only for the saved instance
         * state bundle.
         */
        const val KEY_ALLOW_RESEND = "KeyAllowResend\$LockerBoxActivity"
        const val KEY_LOCKER_BOX_STATE_LIST = "KeyLockerBoxStateList\$LockerBoxActivity"
        const val KEY_LOCKER_BOXES = "KeyLockerBoxes\$LockerBoxActivity"
    }

    private val disposables = CompositeDisposable()
    private var lockerBoxStateAdapter: LockerBoxStateAdapter? = null
    private var phoneFormatter: PhoneFormatterNew? = null
    private var resendEnabled: Boolean = false

    /**
     * Edited assignments with one entry per requested car; rows change this list in place, and the
     * adapter shows it directly.
     */
    private val lockerBoxStateList = ArrayList<LockerBoxStateAdapter.LockerBoxState>()
    /**
     * Snapshot of occupied boxes as the server reported them; updateLockerBoxState treats it as
     * the baseline when computing changes, and getAvailableLockers uses it to hide occupied boxes.
     */
    private val lockerBoxes = ArrayList<ModelLockerBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.activity_locker_box)
        if (MainScreenActivity.smartphone && android.os.Build.VERSION.SDK_INT != 26) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        Utils.setHeader(tvHeader, 0, getString(R.string.remaining_cars))
        resendEnabled = intent.getBooleanExtra(KEY_ALLOW_RESEND, false)
        if (savedInstanceState != null) {
            try {
                // If restoring throws, the stack trace is printed and the lists keep whatever was
                // added before the failure; a non-empty lockerBoxStateList then makes prepareView
                // skip the network load.
                lockerBoxStateList.addAll(savedInstanceState.getParcelableArrayList(KEY_LOCKER_BOX_STATE_LIST) ?: emptyList())
                lockerBoxes.addAll(savedInstanceState.getParcelableArrayList(KEY_LOCKER_BOXES) ?: emptyList())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        prepareView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList(KEY_LOCKER_BOX_STATE_LIST, lockerBoxStateList)
        outState.putParcelableArrayList(KEY_LOCKER_BOXES, lockerBoxes)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 91: request code used when starting LockerBoxChooseActivity
        if (resultCode == RESULT_OK && requestCode == 91 && data != null) {
            // Each extra defaults to -1 when missing, which matches no car or locker below.
            val carId = data.getLongExtra("KeyCarId\$LockerBoxChooseActivity", -1)
            val lockerId = data.getLongExtra("KeyLockerId\$LockerBoxChooseActivity", -1)
            val boxId = data.getLongExtra("KeyBoxId\$LockerBoxChooseActivity", -1)
            // If no row has this car id, the chosen locker and box are ignored.
            val lockerBoxState = lockerBoxStateList.firstOrNull { ls -> ls.carData.idAsInt == carId }
            if (lockerBoxState != null) {
                // The locker comes from the current configuration; an unknown lockerId sets both
                // locker and box to null, which clears the row.
                lockerBoxState.locker = getLockerById(lockerId)
                lockerBoxState.box = lockerBoxState.locker?.boxes?.firstOrNull { b -> b.boxId == boxId }
                lockerBoxStateAdapter?.updateItemView(lockerBoxState)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun prepareView() {
        btClose.setOnClickListener {
            cancelResultAndFinish()
        }
        bt_save.setOnClickListener {
            updateLockerBoxState()
        }
        bt_resend.visibility = if (resendEnabled) View.VISIBLE else View.GONE
        bt_resend.setOnClickListener {
            resendLockerMessage()
        }
        // The condition is true when the requested car array is null as well as when it is empty,
        // and no request is made in either case.
        if (CompanyData.getInstance().carsRequestedArray?.isEmpty() != false) {
            showError(getString(R.string.remaining_cars_empty))
            hideProgress()
        } else if (lockerBoxStateList.isNotEmpty()) {
            prepareLockerBoxStateAdapterView()
            hideProgress()
        } else {
            getLockerBoxState()
        }
    }

    private fun getLockerBoxState() {
        showProgress()
        disposables.add(NewAPINetModule.getRestApi().getLockerBoxState(GetLockerBoxStateRequest(CompanyData.getlocGUID(),
                CompanyData.getDeviceId(), CompanyData.getPin(), CompanyData.getAreaId()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: BaseResponse<GetLockerBoxStateResponse> ->
                    if (response.wasSuccessful && response.data != null) {
                        // Entries without a carId are dropped, so lockerBoxes keeps only boxes
                        // that are actually assigned to a car.
                        lockerBoxes.addAll(response.data?.lockerBoxes?.filter { it.carId != null } ?: ArrayList())
                        setupLockerBoxStateAdapter()
                        hideProgress()
                    } else {
                        // Throwing inside the success consumer makes RxJava deliver the exception
                        // to the error consumer below, so server failures and connection failures
                        // share one error path.
                        throw ServerErrorException(response.error)
                    }
                }, { throwable: Throwable ->
                    var errorMessage = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this)
                    if (throwable is ServerErrorException) {
                        if (throwable.errorDetails != null) {
                            errorMessage = ModelError.getErrorByCode(throwable.errorDetails!!.errorCode).getText(this)
                        }
                        Log.d(TAG, errorMessage)
                    } else {
                        Log.d(TAG, Log.getStackTraceString(throwable))
                    }
                    showError(errorMessage)
                    hideProgress()
                })
        )
    }

    private fun resendLockerMessage() {
        // Any car with a locker is included, even if its box is null.
        val messages = lockerBoxStateList.filter { ls -> ls.locker != null }.map { ls -> ModelResendLocker(ls.carData.id.toLong(), ls.carData.ticketNo) }
        val intent = Intent(this, LockerBoxResendActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelableArrayList("ResendMessageList\$LockerBoxResendActivity", ArrayList(messages))
        intent.putExtra("ResendMessageListBundle\$LockerBoxResendActivity", bundle)
        startActivity(intent)
    }

    /**
     * The list and its header are hidden while saving and are shown again only if the request
     * fails; on success the activity finishes.
     */
    private fun updateLockerBoxState() {
        locker_box_state_header.visibility = View.GONE
        locker_box_state_container.visibility = View.GONE
        hideError()
        showProgress(getString(R.string.saving_locker_box_state))
        val modelLockerBoxes = ArrayList<ModelLockerBox>()
        // Only rows that have both a locker and a box count as assigned.
        val currentBoxes = lockerBoxStateList.filter { ls ->
            ls.locker != null && ls.box != null
        }.map { ls ->
            ModelLockerBox(ls.locker!!.lockerId, ls.box!!.boxId, ls.carData.idAsInt)
        }
        // changed assignments are sent together with a release of the previously used box
        currentBoxes.forEach {
            val existingLockerBox = lockerBoxes.firstOrNull { lb -> lb.carId == it.carId }
            if (existingLockerBox != null) {
                // Example: car 7 had locker 1, box 3 and now has locker 1, box 5, so (1,5,7) and
                // the release (1,3,null) are both added; an unchanged row adds nothing.
                if (existingLockerBox.lockerId != it.lockerId || existingLockerBox.boxId != it.boxId) {
                    modelLockerBoxes.add(it)
                    modelLockerBoxes.add(existingLockerBox.copy(carId = null))
                }
            } else {
                modelLockerBoxes.add(it)
            }
        }
        // cars without a box release the box they had before
        lockerBoxStateList.filter { ls -> ls.locker == null || ls.box == null }.forEach {
            val existingLockerBox = lockerBoxes.firstOrNull { lb -> lb.carId == it.carData.idAsInt }
            if (existingLockerBox != null) {
                modelLockerBoxes.add(existingLockerBox.copy(carId = null))
            }
        }
        // a release is dropped when the same box is assigned to another car
        modelLockerBoxes.groupBy { lb -> lb.boxId }.forEach {
            if (it.value.size > 1) {
                modelLockerBoxes.removeAll(it.value.filter { lb -> lb.carId == null })
            }
        }
        // With no differences, the activity finishes with RESULT_OK and no request is sent.
        if (modelLockerBoxes.isEmpty()) {
            setResultAndFinish()
            return
        }
        disposables.add(NewAPINetModule.getRestApi().updateLockerBoxState(UpdateLockerBoxStateRequest(CompanyData.getlocGUID(),
                CompanyData.getDeviceId(), CompanyData.getPin(), modelLockerBoxes))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: BaseResponse<Unit> ->
                    if (response.wasSuccessful) {
                        setResultAndFinish()
                    } else {
                        throw ServerErrorException(response.error)
                    }
                }, { throwable: Throwable ->
                    var errorMessage = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this)
                    if (throwable is ServerErrorException) {
                        if (throwable.errorDetails != null) {
                            errorMessage = ModelError.getErrorByCode(throwable.errorDetails!!.errorCode).getText(this)
                        }
                        Log.d(TAG, errorMessage)
                    } else {
                        Log.d(TAG, Log.getStackTraceString(throwable))
                    }
                    // This restores the views that were hidden when saving started, so the user
                    // can edit and try again.
                    locker_box_state_header.visibility = View.VISIBLE
                    locker_box_state_container.visibility = View.VISIBLE
                    showError(errorMessage)
                    hideProgress()
                })
        )
    }

    private fun setupLockerBoxStateAdapter() {
        // The starting locker and box for each row come from the server snapshot; a car with no
        // assignment, or with one that is missing from the configuration, starts empty.
        CompanyData.getInstance().carsRequestedArray?.forEach {
            val lockerBox = getLockerBoxByCarId(it.idAsInt)
            val lockerBoxState = LockerBoxStateAdapter.LockerBoxState(it, lockerBox?.first, lockerBox?.second)
            lockerBoxStateList.add(lockerBoxState)
        }
        prepareLockerBoxStateAdapterView()
    }

    private fun prepareLockerBoxStateAdapterView() {
        if (lockerBoxStateList.isEmpty()) {
            showError(getString(R.string.remaining_cars_empty))
        } else {
            phoneFormatter = PhoneFormatterNew(1, CompanyData.getAndroidCultureName())
            // When showDialog is true, the row's car id, phone validity and free lockers are
            // passed to the chooser. Otherwise the row's assignment is cleared locally, and saving
            // turns that into a release. The formatter is cleared and loaded with the car's phone
            // number before each use.
            lockerBoxStateAdapter = LockerBoxStateAdapter(lockerBoxStateList) { lockerBoxState, showDialog ->
                phoneFormatter?.clrPhoneNo()
                phoneFormatter?.setPhoneWithCountryCode(lockerBoxState.carData.cellPhoneNo)
                if (showDialog) {
                    val intent = Intent(this, LockerBoxChooseActivity::class.java)
                    intent.putExtra("KeyCarId\$LockerBoxChooseActivity", lockerBoxState.carData.idAsInt)
                    intent.putExtra("KeyPhoneValid\$LockerBoxChooseActivity", phoneFormatter?.validateNumber() as Serializable?)
                    val bundle = Bundle()
                    bundle.putParcelableArrayList("KeyLockers\$LockerBoxChooseActivity", ArrayList(getAvailableLockers()))
                    intent.putExtra("KeyLockersBundle\$LockerBoxChooseActivity", bundle)
                    startActivityForResult(intent, 91)
                } else {
                    lockerBoxState.locker = null
                    lockerBoxState.box = null
                    lockerBoxStateAdapter?.updateItemView(lockerBoxState)
                }
            }
            locker_box_state_recycler_view.adapter = lockerBoxStateAdapter
            locker_box_state_recycler_view.layoutManager = LinearLayoutManager(this)
            locker_box_state_header.visibility = View.VISIBLE
            locker_box_state_container.visibility = View.VISIBLE
            hideError()
        }
    }

    /**
     * Returns null if the car has no assigned box, if the locker is not in the configuration, or
     * if the box is not in that locker.
     */
    private fun getLockerBoxByCarId(carId: Long): Pair<ModelLocker, ModelBox>? {
        val lockerBox = lockerBoxes.firstOrNull { lb -> lb.carId == carId } ?: return null
        val locker = CompanyData.getLockerBoxConfiguration().lockers.firstOrNull { l -> l.lockerId == lockerBox.lockerId }
                ?: return null
        val box = locker.boxes.firstOrNull { b -> b.boxId == lockerBox.boxId } ?: return null
        return Pair(locker, box)
    }

    /**
     * A box is offered only if no row currently holds it and the server snapshot does not show it
     * held by a car outside this list. Example: box 4 held by car 99, which is not requested,
     * stays hidden, while box 2, which car 7 held before the user cleared car 7, becomes available
     * again.
     */
    private fun getAvailableLockers(): List<ModelLocker> {
        val availableLockers = ArrayList<ModelLocker>()
        val selectedCarIds = lockerBoxStateList.map { it.carData.idAsInt }
        val selectedBoxes = lockerBoxes.filter { !selectedCarIds.contains(it.carId) }
        CompanyData.getLockerBoxConfiguration().lockers.forEach { l ->
            val locker = l.copy(boxes = ArrayList())
            l.boxes.forEach { b ->
                val selectedBox = lockerBoxStateList.firstOrNull { ls -> ls.box != null && ls.box!!.boxId == b.boxId }
                val lockerBox = selectedBoxes.firstOrNull { lb -> lb.boxId == b.boxId }
                if (selectedBox == null && lockerBox == null) {
                    locker.boxes.add(b.copy())
                }
            }
            // Lockers with no free box are left out of the list.
            if (locker.boxes.isNotEmpty()) {
                availableLockers.add(locker)
            }
        }
        return availableLockers
    }

    private fun getLockerById(lockerId: Long): ModelLocker? {
        return CompanyData.getLockerBoxConfiguration().lockers.firstOrNull { l -> l.lockerId == lockerId }
    }

    /**
     * The caller gets RESULT_OK, whether after a successful save or when there was nothing to
     * save.
     */
    private fun setResultAndFinish() {
        setResult(RESULT_OK, Intent())
        finish()
    }

    private fun cancelResultAndFinish() {
        setResult(RESULT_CANCELED, Intent())
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing stops pending requests from calling back into this activity's views after it
        // is destroyed.
        disposables.dispose()
    }

    private fun showError(errorMessage: String) {
        message.text = errorMessage
        message.visibility = View.VISIBLE
    }

    private fun hideError() {
        message.visibility = View.GONE
    }

    private fun showProgress(message: String? = null) {
        progress_group.visibility = View.VISIBLE
        // With no message, the default loading text is shown; saving passes its own text.
        progress_bar_message.text = message ?: getString(R.string.loading_locker_box_state)
    }

    private fun hideProgress() {
        progress_group.visibility = View.GONE
        progress_group.requestLayout()
    }
}
