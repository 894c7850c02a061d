/*
 * Starts a portrait-locked barcode scan when the view is clicked; the scan result returns to the
 * given activity under the supplied request code.
 */
package k2m.koli.utils

import android.app.Activity
import android.view.View
import com.google.zxing.integration.android.IntentIntegrator
import k2m.koli.ScanBarcodePortraitActivity

/**
 * It's a [View.OnClickListener] that launches the barcode scan action.
 */
class OnBarcodeScannerClickListener(
        private val activity: Activity,
        private val requestCode: Int) :
        View.OnClickListener {

    override fun onClick(view: View) {
        val integrator = IntentIntegrator(activity)

        // Replaces the library's default capture screen with the portrait one.
        integrator.setCaptureActivity(ScanBarcodePortraitActivity::class.java)
        integrator.setRequestCode(requestCode)
        integrator.setOrientationLocked(true)
        integrator.initiateScan()
    }

}
