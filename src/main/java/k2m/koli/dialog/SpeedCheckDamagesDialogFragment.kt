/*
 * Shows a dialog with no title: a progress view while damages load, or, after a failure, a message
 * with retry and action buttons. Each button press is passed to SpeedCheckDamagesCallback. The
 * mode decides the message text and which callback the action button fires. onCreateView wires
 * everything and applies the starting state. After that, the host switches between the two states
 * with setDamagesLoading and setDamagesLoadingFailed, which toggle views and record the state in
 * isDamagesLoading.
 */
package k2m.koli.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import k2m.koli.R
import k2m.koli.utils.Utils

class SpeedCheckDamagesDialogFragment : DialogFragment {

    /**
     * Stays null until onCreateView runs; a state setter called before then changes only the flag.
     */
    private var dialogView: View? = null
    /**
     * Decides which state onCreateView applies; both setters keep it up to date, so a recreated
     * view shows the last state set.
     */
    private var isDamagesLoading: Boolean = true
    private var mode: DialogMode = DialogMode.SHOW_DAMAGES
    /**
     * Every handler calls it with ?., so while it is null a click does nothing beyond any dismiss
     * in that handler.
     */
    var speedCheckDamagesCallback: SpeedCheckDamagesCallback? = null

    companion object {
        val TAG: String = SpeedCheckDamagesDialogFragment::class.java.simpleName
    }

    /**
     * Keeps the defaults: loading shown, SHOW_DAMAGES mode and no callback. A fragment that
     * Android recreates through this constructor gets these defaults, and updateCallback can
     * attach the callback again.
     */
    constructor() {

    }

    constructor(speedCheckDamagesCallback: SpeedCheckDamagesCallback, isDamagesLoading: Boolean, mode: DialogMode) : this() {
        this.speedCheckDamagesCallback = speedCheckDamagesCallback
        this.isDamagesLoading = isDamagesLoading
        this.mode = mode
    }

    fun updateCallback(speedCheckDamagesCallback: SpeedCheckDamagesCallback) {
        this.speedCheckDamagesCallback = speedCheckDamagesCallback
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)

        dialogView = inflater.inflate(R.layout.dialog_speed_check_damages, container, false)

        // The header always shows the loading text, whatever the mode or state.
        Utils.setHeader(dialogView?.findViewById(R.id.header), 0, getString(R.string.loading_damages))
        dialogView?.run {
            findViewById<ImageView>(R.id.btClose)?.let {
                // onDismissed is reported before the dialog closes.
                it.setOnClickListener {
                    speedCheckDamagesCallback?.onDismissed()
                    dismiss()
                }
            }
        }

        dialogView?.run {
            findViewById<Button>(R.id.btRetry)?.let {
                it.setOnClickListener {
                    // Retry neither dismisses nor changes visibility; the dialog keeps showing the
                    // failure views until setDamagesLoading is called.
                    speedCheckDamagesCallback?.onDamagesReload()

                }
            }
        }

        // SHOW_DAMAGES makes the action button fire onDamagesLoaded, and CHECKOUT_DAMAGES makes it
        // fire onDamagesLoadingCancel; in both modes the dialog is dismissed afterwards.
        when (mode) {
            DialogMode.SHOW_DAMAGES -> {
                dialogView?.run {
                    findViewById<TextView>(R.id.tvMessage)?.let {
                        it.setText(R.string.loading_damages_error)
                    }
                }
                dialogView?.run {
                    findViewById<Button>(R.id.btMarkDamages)?.let {
                        it.setText(R.string.add_new_damages)
                    }
                }
                dialogView?.run {
                    findViewById<Button>(R.id.btMarkDamages)?.let {
                        it.setOnClickListener {
                            speedCheckDamagesCallback?.onDamagesLoaded()
                            dismiss()
                        }
                    }
                }
            }
            DialogMode.CHECKOUT_DAMAGES -> {
                dialogView?.run {
                    findViewById<TextView>(R.id.tvMessage)?.let {
                        it.setText(R.string.loading_damages_checkout_error)
                    }
                }
                dialogView?.run {
                    findViewById<Button>(R.id.btMarkDamages)?.let {
                        it.setText(R.string.mark_damages)
                    }
                }
                dialogView?.run {
                    findViewById<Button>(R.id.btMarkDamages)?.let {
                        it.setOnClickListener {
                            speedCheckDamagesCallback?.onDamagesLoadingCancel()
                            dismiss()
                        }
                    }
                }

            }
        }


        // Applied after the wiring, when dialogView is already set, so the setter finds the views.
        if (isDamagesLoading) {
            setDamagesLoading()
        } else {
            setDamagesLoadingFailed()
        }

        return dialogView
    }


    /**
     * Shows the progress view and hides the message and button row.
     */
    fun setDamagesLoading() {

        dialogView?.run {
            findViewById<RelativeLayout>(R.id.rlProgress)?.let {
                it.visibility = View.VISIBLE
            }
        }

        dialogView?.run {
            findViewById<TextView>(R.id.tvMessage)?.let {
                it.visibility = View.GONE
            }
        }


        dialogView?.run {
            findViewById<LinearLayout>(R.id.llButtons)?.let {
                it.visibility = View.GONE
            }
        }

        isDamagesLoading = true
    }


    /**
     * The reverse of setDamagesLoading: hides the progress view and shows the message and button
     * row.
     */
    fun setDamagesLoadingFailed() {

        dialogView?.run {
            findViewById<RelativeLayout>(R.id.rlProgress)?.let {
                it.visibility = View.GONE
            }
        }

        dialogView?.run {
            findViewById<TextView>(R.id.tvMessage)?.let {
                it.visibility = View.VISIBLE
            }
        }

        dialogView?.run {
            findViewById<LinearLayout>(R.id.llButtons)?.let {
                it.visibility = View.VISIBLE
            }
        }

        isDamagesLoading = false
    }


    /**
     * onDismissed belongs to the close button and onDamagesReload to retry; onDamagesLoaded or
     * onDamagesLoadingCancel comes from the action button, depending on the mode.
     */
    interface SpeedCheckDamagesCallback {
        fun onDamagesLoaded()
        fun onDamagesLoadingCancel()
        fun onDamagesReload()
        fun onDismissed()
    }


    enum class DialogMode {
        SHOW_DAMAGES, CHECKOUT_DAMAGES
    }

}
