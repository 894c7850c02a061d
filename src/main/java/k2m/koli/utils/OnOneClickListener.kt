/*
 * Lets a click through to onOneClick, then ignores clicks until one second has passed.
 */
package k2m.koli.utils

import android.os.Handler
import android.view.View

abstract class OnOneClickListener : View.OnClickListener {
    private var clickable = true
    private var TIME: Long = 1000// In ms

    override fun onClick(v: View) {
        if (clickable) {
            clickable = false
            onOneClick(v)
            // Re-enables clicks after TIME ms; reset can also be called directly.
            Handler().postDelayed({this.reset()}, TIME.toLong())
        }
    }

    abstract fun onOneClick(v: View)

    fun reset() {
        clickable = true
    }
}
