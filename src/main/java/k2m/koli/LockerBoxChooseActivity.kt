/*
 * Dialog-themed picker that lists lockers and returns the chosen locker box to the caller.
 * onCreate reads a phone-valid flag, a car id and a lockers bundle from the launching intent, and
 * the flag selects the header text. When there are lockers and the phone is valid, a LockerAdapter
 * lists them, and picking a box returns RESULT_OK with the car id, locker id and box id. Otherwise
 * an empty-state message is shown and only close, which returns RESULT_CANCELED, ends the screen.
 */
package k2m.koli

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import k2m.koli.utils.Config
import k2m.koli.utils.LockerAdapter
import k2m.koli.utils.LockerBoxAdapter
import k2m.koli.utils.Utils
import kotlinx.android.synthetic.main.activity_locker_box_choose.*
import pl.selvario.model.ModelLocker

class LockerBoxChooseActivity : MainFragmentActivity() {

    private var lockers: MutableList<ModelLocker> = arrayListOf()
    /**
     * Stays -1 when the intent has no KEY_CAR_ID, and is passed back unchanged in the result.
     */
    private var carId: Long = -1
    private var isPhoneValid = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTheme(Config.getThemeDialog())
        setContentView(R.layout.activity_locker_box_choose)

        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        isPhoneValid = intent.getBooleanExtra(KEY_PHONE_VALID, false);
        if(isPhoneValid){
            Utils.setHeader(tvHeader, 0, getString(R.string.choose_locker_box))
        } else{
            Utils.setHeader(tvHeader, 0, getString(R.string.invalid_phone))
        }

        carId = intent.getLongExtra(KEY_CAR_ID, -1)

        // The caller must supply KEY_LOCKERS_BUNDLE; a bundle without a lockers list yields an
        // empty list.
        val bundle = intent.getBundleExtra(KEY_LOCKERS_BUNDLE)

        // No state is saved, so a recreated activity rebuilds the list from the intent again.
        this.lockers.addAll(bundle.getParcelableArrayList<ModelLocker>(KEY_LOCKERS) ?: arrayListOf())

        prepareView()
    }

    private fun prepareView() {

        setupLockerBoxAdapter()

        btClose.setOnClickListener { cancelResultAndFinish() }
    }

    private fun setupLockerBoxAdapter() {

        fun showEmpty(message: String){

            locker_box_recycler_view.visibility = View.GONE
            locker_box_empty_view.visibility = View.VISIBLE
            locker_box_empty_view.text = message
        }

        // An empty list is checked first: with no lockers and an invalid phone the body shows
        // locker_not_available, while the header still shows invalid_phone.
        if (lockers.isEmpty()) {
            showEmpty(getString(R.string.locker_not_available))

        } else if(!isPhoneValid) {
            showEmpty(getString(R.string.empty_phone))
            
        } else {
            locker_box_recycler_view.adapter = LockerAdapter(lockers) {
                setResultAndFinish(it)
            }

            locker_box_recycler_view.layoutManager = LinearLayoutManager(this)
        }
    }

    /**
     * KEY_CAR_ID serves both as the input key and the result key, so the caller reads back the id
     * it passed.
     */
    private fun setResultAndFinish(lockerBox: LockerBoxAdapter.LockerBox) {

        val resultIntent = Intent()
        resultIntent.putExtra(KEY_CAR_ID, carId)
        resultIntent.putExtra(KEY_LOCKER_ID, lockerBox.lockerId)
        resultIntent.putExtra(KEY_BOX_ID, lockerBox.boxId)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun cancelResultAndFinish() {

        // Cancelling returns an empty intent, unlike ConfirmDamagesActivity, which hands back its
        // launching intent.
        val resultIntent = Intent()
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    companion object {

        val TAG: String = LockerBoxChooseActivity::class.java.simpleName

        const val KEY_LOCKERS_BUNDLE = "KeyLockersBundle\$LockerBoxChooseActivity"
        const val KEY_LOCKERS = "KeyLockers\$LockerBoxChooseActivity"
        const val KEY_PHONE_VALID = "KeyPhoneValid\$LockerBoxChooseActivity"

        const val KEY_CAR_ID = "KeyCarId\$LockerBoxChooseActivity"
        const val KEY_LOCKER_ID = "KeyLockerId\$LockerBoxChooseActivity"
        const val KEY_BOX_ID = "KeyBoxId\$LockerBoxChooseActivity"
    }
}
