/*
 * Hides the soft keyboard when the user touches any view that is not an EditText, by walking a
 * view tree recursively and attaching a touch listener to each such view. It also offers direct
 * hide and forced-show helpers. Both helpers go through the InputMethodManager fetched from the
 * given activity, so a null activity makes them do nothing.
 */
package k2m.koli.utils

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

public class KeyboardUtils {
    companion object {
        fun setupAutoHideKeyboard(view: View?, activity: Activity?) {
            // EditTexts get no listener, so touching a field still focuses it instead of hiding
            // the keyboard.
            if (view !is EditText) {
                view?.setOnTouchListener { v, event ->
                    view.rootView.requestFocus()
                    hideSoftKeyboard(activity)

                    // Returning false leaves the touch unconsumed, so the view's own click and
                    // scroll handling still runs.
                    false
                }
            }
            // Containers get the listener themselves and then have each child visited recursively;
            // views added after this call are not covered.
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    val innerView: View = view.getChildAt(i)
                    setupAutoHideKeyboard(innerView, activity)
                }
            }
        }

        fun hideSoftKeyboard(activity: Activity?) {
            val inputMethodManager: InputMethodManager? =
                activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            // The token comes from the currently focused view; with no focused view the token
            // passed is null.
            inputMethodManager?.hideSoftInputFromWindow(activity?.getCurrentFocus()?.windowToken, 0)
        }

        fun showSoftKeyboard(activity: Activity?) {
            val inputMethodManager: InputMethodManager? =
                activity?.getSystemService(Activity.INPUT_METHOD_SERVICE) as? InputMethodManager
            inputMethodManager?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
        }
    }
}
