/*
 * Keeps one shared object, reached through companion properties, holding the last interaction
 * time, a saved brightness and a saved window. reset stamps the current time and, for both the
 * given window and the stored one, puts back the saved brightness when that window sits at exactly
 * 0.01; the dialog overload dismisses the dialog first. destroy drops the object, so the next
 * access creates a new one with the time set to its creation and brightness back to 1.
 */
package k2m.koli.utils

import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.fragment.app.DialogFragment

class UserInteraction protected constructor() {

    companion object {
        private var instance: UserInteraction? = null

        /**
         * Only creation and reset change this value.
         */
        val date: Long
            get() = getInstance().date

        /**
         * Stays 1 until set, so a restore with nothing saved sets full brightness.
         */
        var startBrightness: Float
            get() = getInstance().brightness
            set(value) {
                getInstance().brightness = value
            }

        var window: Window?
            get() = getInstance().window
            set(value) {
                getInstance().window = value
            }

        /**
         * Creates the object on the first call and again after destroy.
         */
        fun getInstance(): UserInteraction {
            if (instance == null)
                instance = UserInteraction()

            return instance as UserInteraction
        }

        fun reset(window: Window?, dialog: DialogFragment?) {
            try {
                if (dialog != null) {
                    // Dismissing while allowing state loss does not throw if the host state is
                    // already saved.
                    dialog.dismissAllowingStateLoss()
                }
                getInstance().date = System.currentTimeMillis()

                var param: WindowManager.LayoutParams

                // Restore the start brightness if the screen was dimmed
                if (window != null) {
                    param = window.attributes
                    // Only an exact 0.01 counts as dimmed; any other brightness is left alone.
                    if (param.screenBrightness == .01f) {
                        Log.v("Diming", "light1")
                        param.screenBrightness = UserInteraction.startBrightness
                        // Assigning the attributes back is what applies the change to the window.
                        window.attributes = param
                    }
                }

                // When the stored window is the same as the one passed in, it is already restored
                // above, so this check finds brightness no longer 0.01 and skips it.
                val window1 = UserInteraction.window
                if (window1 != null) {
                    param = window1.attributes
                    if (param.screenBrightness == .01f) {
                        val window2 = UserInteraction.window
                        Log.v("Diming", "light2")
                        param.screenBrightness = UserInteraction.startBrightness
                        window2?.attributes = param
                    }
                }
            } catch (e: Exception) {
                // Any failure is logged and swallowed; the time may already be updated while
                // brightness is not.
                Log.e("UserInteraction", "Can't reset timer! " + e.message)
            }

        }

        /**
         * Same as the dialog overload, without the dismiss and the log lines.
         */
        fun reset(window: Window?) {
            try {
                getInstance().date = System.currentTimeMillis()

                var param: WindowManager.LayoutParams

                if (window != null) {
                    param = window.attributes
                    if (param.screenBrightness == .01f) {
                        param.screenBrightness = UserInteraction.startBrightness
                        window.attributes = param
                    }
                }

                val window1 = UserInteraction.window
                if (window1 != null) {
                    param = window1.attributes
                    if (param.screenBrightness == .01f) {
                        val window2 = UserInteraction.window
                        param.screenBrightness = UserInteraction.startBrightness
                        window2?.attributes = param
                    }
                }
            } catch (e: Exception) {
                Log.e("UserInteraction", "Can't reset timer! " + e.message)
            }

        }

        fun destroy() {
            instance = null
        }
    }

    private var window: Window? = null
    private var date: Long = 0
    private var brightness = 1f

    init {
        date = System.currentTimeMillis()
    }
}
