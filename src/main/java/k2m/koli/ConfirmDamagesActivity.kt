/*
 * Dialog-themed screen that shows car damage points read-only on a car view and reports the user's
 * choice to the caller. newInstance packs the damages into a nested Bundle. onCreate reads them
 * from the intent and then lets saved state override them, so after recreation the saved list
 * wins. Close returns RESULT_CANCELED, while the other two buttons return RESULT_OK with a boolean
 * under KEY_ADD_REMOVE_DAMAGES: false for confirm and true for the damages button.
 */
package k2m.koli

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import k2m.koli.utils.Config
import k2m.koli.utils.Utils
import kotlinx.android.synthetic.main.activity_confirm_damages.*
import pl.selvario.model.ModelCarDamage

class ConfirmDamagesActivity : MainFragmentActivity() {

    private var carDamages: MutableList<ModelCarDamage> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so the inflated layout uses it.
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.activity_confirm_damages)

        // On smartphones the screen is locked to portrait, except on API level 26, where the
        // orientation is left unset.
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        Utils.setHeader(tvHeader, 0, getString(R.string.damages))

        if (intent.hasExtra(KEY_CAR_DAMAGES_BUNDLE)) {

            carDamages = intent.getBundleExtra(KEY_CAR_DAMAGES_BUNDLE)
                .getParcelableArrayList<ModelCarDamage>(KEY_CAR_DAMAGES) ?: ArrayList()

            // The bundle is removed from the intent once read; from then on the list is carried
            // through onSaveInstanceState.
            intent.removeExtra(KEY_CAR_DAMAGES_BUNDLE)
        }

        savedInstanceState?.let {
            if (it.containsKey(KEY_CAR_DAMAGES)) {
                carDamages = it.getParcelableArrayList<ModelCarDamage>(KEY_CAR_DAMAGES) ?: ArrayList()
            }
        }

        prepareView()
    }

    override fun onSaveInstanceState(outState: Bundle) {

        // The list is copied into an ArrayList because putParcelableArrayList accepts only that
        // type.
        outState.putParcelableArrayList(KEY_CAR_DAMAGES, ArrayList(carDamages))

        super.onSaveInstanceState(outState)
    }

    private fun prepareView() {

        prepareCarView()

        btClose.setOnClickListener { cancelResultAndFinish() }
        btConfirm.setOnClickListener { setResultAndFinish(false) }
        btDamages.setOnClickListener { setResultAndFinish(true) }
    }

    private fun prepareCarView() {

        carView.setAllPoints(carDamages)
        carView.deselectAllPoints()
        carView.blockPointsSelection(true)
        carView.setReadOnly(true)

        val screenWidth = Utils.getScreenWidthInPixels(this)
        val screenHeight = Utils.getScreenHeightInPixels(this)

        // Uses the shorter screen side: on a 1080x1920 screen width is 1080, so carView becomes
        // 540 pixels wide.
        var width = if (screenHeight >= screenWidth) screenWidth else screenHeight

        val params = carView.layoutParams
        params.width = width / 2
        carView.layoutParams = params
        carView.requestLayout()
    }

    private fun setResultAndFinish(addRemoveDamages: Boolean) {

        val resultIntent = Intent()
        resultIntent.putExtra(KEY_ADD_REMOVE_DAMAGES, addRemoveDamages)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    private fun cancelResultAndFinish() {

        // The caller receives the launching intent as result data, without the damages bundle
        // removed in onCreate.
        val resultIntent = intent
        setResult(Activity.RESULT_CANCELED, resultIntent)
        finish()
    }

    companion object {

        private const val KEY_CAR_DAMAGES_BUNDLE = "KeyCarDamagesBundle\$ConfirmDamagesActivity"
        private const val KEY_CAR_DAMAGES = "KeyCarDamages\$ConfirmDamagesActivity"

        const val KEY_ADD_REMOVE_DAMAGES = "KeyAddRemoveDamages\$ConfirmDamagesActivity"

        /**
         * Returns the launching Intent rather than an activity. The list travels under private
         * keys, so only this class unpacks it.
         */
        fun newInstance(context: Context, carDamages: List<ModelCarDamage>): Intent {

            val intent = Intent(context, ConfirmDamagesActivity::class.java)

            val bundle = Bundle()
            bundle.putParcelableArrayList(KEY_CAR_DAMAGES, ArrayList(carDamages))
            intent.putExtra(KEY_CAR_DAMAGES_BUNDLE, bundle)

            return intent
        }
    }
}
