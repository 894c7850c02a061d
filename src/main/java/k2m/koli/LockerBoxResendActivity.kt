/*
 * Lets the user pick a locker-box ticket from a list passed in the launching intent and asks the
 * server to resend its message. onCreate reads and sorts that list and restores the typed text,
 * then prepareView wires an autocomplete field backed by ResendHintAdapter. Save checks the text
 * against the known ticket IDs and calls resendLockerBoxMessage with the matching carId, switching
 * between the progress, done and content groups. While the screen is resumed, a data set observer
 * and a global layout listener recompute the dropdown height off the main thread.
 * isUpdateDropdownHeightInProgress stops the layout listener from starting that work again while a
 * result is still pending.
 */
package k2m.koli

import android.content.pm.ActivityInfo
import android.database.DataSetObserver
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import k2m.koli.components.NoSelectionAutoCompleteEditText
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.KeyboardUtils
import k2m.koli.utils.NewAPINetModule
import k2m.koli.utils.ResendHintAdapter
import k2m.koli.utils.TAG
import k2m.koli.utils.Utils
import k2m.koli.utils.toast
import kotlinx.android.synthetic.main.activity_lockerbox_resend.*
import kotlinx.android.synthetic.main.view_resend_hint_item.view.*
import pl.selvario.domain.common.ServerErrorException
import pl.selvario.domain.methods.ResendLockerBoxMessageRequest
import pl.selvario.model.ModelResendLocker

class LockerBoxResendActivity : MainFragmentActivity() {
    private var adapter: ResendHintAdapter? = null
    /**
     * Shared by the adapter, the save check and the carId lookup, so all three see the same sorted
     * entries.
     */
    var lockerBoxes: ArrayList<ModelResendLocker> = arrayListOf()
    /**
     * Holds the pending height computation so a newer request, onPause or onDestroy can cancel it.
     */
    private var dropdownHeightDisposable: Disposable? = null
    /**
     * Set by dropDownObserver and cleared in both the success and error callbacks of
     * updateDropdownHeight.
     */
    private var isUpdateDropdownHeightInProgress = false

    companion object {
        /**
         * Key for the typed ticket text kept across recreation. The other two keys read a list
         * nested in a bundle extra of the intent.
         */
        const val TICKER_NUMBER = "TicketNumber\$LockerBoxResendActivity"
        const val RESEND_MESSAGE_LIST_BUNDLE = "ResendMessageListBundle\$LockerBoxResendActivity"
        const val RESEND_MESSAGE_LIST = "ResendMessageList\$LockerBoxResendActivity"
    }

    /**
     * Holds the resend request so onDestroy can dispose it before its callbacks touch destroyed
     * views.
     */
    val disposables = CompositeDisposable()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.activity_lockerbox_resend)
        if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        Utils.setHeader(tvHeader, 0, getString(R.string.RDF_HEADER))
        // A missing parcelable list falls back to an empty list, which leaves save always showing
        // tvError.
        lockerBoxes = intent.getBundleExtra(RESEND_MESSAGE_LIST_BUNDLE).getParcelableArrayList(RESEND_MESSAGE_LIST)
                ?: arrayListOf()
        // Sorts numerically: IDs that are null or not numbers map to null and sortBy puts nulls
        // first, so "12", "3", "x" become "x", "3", "12".
        lockerBoxes.sortBy { it.ticketId?.toIntOrNull() }
        if (null != savedInstanceState && savedInstanceState.containsKey(TICKER_NUMBER))
            etTicket.setText(savedInstanceState.getString(TICKER_NUMBER, ""))
        prepareView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(TICKER_NUMBER, etTicket.text.toString())
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
        dropdownHeightDisposable?.dispose()
    }

    override fun onResume() {
        super.onResume()
        // Registered here and removed in onPause, so the observer and the listener are active only
        // while the screen is visible.
        adapter?.registerDataSetObserver(dropDownObserver)
        etTicket.viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
    }

    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Layout changes such as the keyboard appearing trigger a recompute. The flag keeps
            // the relayout requested by updateDropdownHeight from starting another one.
            if (etTicket.isPopupShowing and !isUpdateDropdownHeightInProgress)
                dropDownObserver.onChanged()
        }
    }

    override fun onPause() {
        super.onPause()
        dropdownHeightDisposable?.dispose()
        adapter?.unregisterDataSetObserver(dropDownObserver)
        etTicket.viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }

    private fun prepareView() {
        KeyboardUtils.setupAutoHideKeyboard(findViewById<View>(android.R.id.content), this)
        btClose.setOnClickListener { finish() }
        btDone.setOnClickListener { finish() }
        adapter = ResendHintAdapter(this, R.layout.view_resend_hint_item, lockerBoxes)
        etTicket.setAdapter(adapter)
        etTicket.setAllowSoftKeyboard(true)
        etTicket.threshold = 0
        etTicket.dropDownVerticalOffset = 0
        etTicket.dropDownHeight = LinearLayout.LayoutParams.WRAP_CONTENT

        // Posting delays the focus request until the view has been attached and laid out.
        etTicket.post { etTicket.requestFocus() }

        etTicket.setOnItemClickListener { _, _, position, _ ->
            adapter?.getItem(position)?.let {
                // The tag keeps the chosen model, and the text is set to its exact ticketId so the
                // save check matches it.
                etTicket.tag = it
                etTicket.setText(it.ticketId)
                tvError.visibility = View.GONE
            }
            KeyboardUtils.hideSoftKeyboard(this)
        }

        btSave.setOnClickListener {
            val items = lockerBoxes.map { item -> item.ticketId }
            // Exact, case-sensitive match with no trimming, so " 12" fails and tvError is shown.
            if (items.contains(etTicket.text.toString())) {
                tvError.visibility = View.GONE
                // sending
                KeyboardUtils.hideSoftKeyboard(this)
                showProgress()
                // The request carries the location GUID, device ID and PIN from CompanyData plus
                // the carId of the matching entry. single() throws on the click thread if two
                // entries share the ticket ID.
                disposables.add(
                        NewAPINetModule.getRestApi().resendLockerBoxMessage(ResendLockerBoxMessageRequest(CompanyData.getlocGUID(), CompanyData.getDeviceId(), CompanyData.getPin(),
                                lockerBoxes.filter { item -> item.ticketId == etTicket.text.toString() }.single().carId))
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe({
                                    if (it.wasSuccessful)
                                        hideProgress()
                                    else
                                        throw ServerErrorException(it.error)
                                }, {
                                    // Starts with the connection-error text and switches to the
                                    // server's code text only when a ServerErrorException carries
                                    // details.
                                    var errorMessage: String = ModelError.getErrorByCode(ModelError.CONNECTION_ERROR.code).getText(this)
                                    if (it is ServerErrorException) {
                                        val error = it.errorDetails
                                        if (error != null) {
                                            val errorX = ModelError.getErrorByCode(error.errorCode)
                                            errorMessage = errorX.getText(this)
                                        }
                                        Log.d(TAG(this), errorMessage)
                                    } else {
                                        Log.d(TAG(this), Log.getStackTraceString(it))
                                    }

                                    // Brings the form back instead of the done group, so the user
                                    // can retry.
                                    progress_group.visibility = View.GONE
                                    content_group.visibility = View.VISIBLE
                                    toast(this, errorMessage)
                                }))
            } else {
                tvError.visibility = View.VISIBLE
            }
        }
    }

    private val dropDownObserver = object : DataSetObserver() {
        override fun onChanged() {
            super.onChanged()
            // Cancels the previous computation so only the latest adapter data sets the height.
            dropdownHeightDisposable?.dispose()
            isUpdateDropdownHeightInProgress = true
            // No adapter gives an empty list, whose children height is 0, so the available screen
            // height is used.
            dropdownHeightDisposable = updateDropdownHeight(adapter?.data ?: arrayListOf())
        }
    }

    /**
     * Polls on the computation thread every 200 ms until there is a positive available height. It
     * uses the items' total height only if that is positive and below the limit: with a limit of
     * 600, items of 160 give 160 and items of 700 give 600.
     */
    private fun updateDropdownHeight(items: List<ModelResendLocker>): Disposable {
        return Single.create<Int> { emitter ->
            try {
                var maxheight = 0
                // wait until the window layout gives a usable height, then shrink to the items if they fit
                while (maxheight <= 0) {
                    maxheight = calculateMaxDropdownHeight()
                    if (maxheight > 0) {
                        val stdheight = calculateChildrenBasedDropdownHeight(items)
                        if (stdheight in 1 until maxheight) {
                            maxheight = stdheight
                        }
                    } else {
                        Thread.sleep(200)
                    }
                }
                emitter.onSuccess(maxheight)
            } catch (ex: Exception) {
                // Failures reach the error consumer below, which logs them and clears the
                // in-progress flag.
                if (emitter.isDisposed)
                    emitter.onSuccess(LinearLayout.LayoutParams.WRAP_CONTENT)
                else
                    emitter.onError(ex)
            }
        }.subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ dropdownHeight ->
                    if (etTicket.dropDownHeight != dropdownHeight) {
                        // Setting the height only when it changes avoids needless relayouts, each
                        // of which fires the global layout listener again.
                        etTicket.dropDownHeight = dropdownHeight
                        etTicket.requestLayout()
                        Log.d(TAG(this), "Dropdown height set to: ${dropdownHeight}")
                    }
                    isUpdateDropdownHeightInProgress = false
                }, {
                    Log.d(TAG(this), Log.getStackTraceString(it))
                    isUpdateDropdownHeightInProgress = false
                })
    }

    private fun calculateMaxDropdownHeight(): Int {
        // Status bar height comes from the system dimension resource and is 0 when that resource
        // is missing.
        val statusBarHeight: Int = if (resources.getIdentifier("status_bar_height", "dimen", "android") > 0)
            resources.getDimensionPixelSize(resources.getIdentifier("status_bar_height", "dimen", "android"))
        else 0
        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels
        val r = Rect()
        window.decorView.getWindowVisibleDisplayFrame(r)
        // Returns 0, and so keeps updateDropdownHeight polling, until the visible frame plus
        // status bar is shorter than the display, for example while the soft keyboard is up.
        // Example: display 1920, status 72, frame 1000, field top 300, height 120, padding 4 gives
        // 1072 - 300 - 120 - 8 = 644.
        val contentViewTop = r.height() + statusBarHeight
        return if (height - contentViewTop > 0) {
            val location = intArrayOf(0, 0)
            etTicket.getLocationOnScreen(location)
            (r.height() + statusBarHeight - location[1]) - (etTicket.height) - resources.getDimensionPixelSize(R.dimen.standard_2_dip) * 2
        } else 0
    }

    /**
     * Reuses one inflated item view and measures each ticketId at the field's exact width with an
     * unspecified height, then adds the heights to twice the standard padding.
     */
    private fun calculateChildrenBasedDropdownHeight(items: List<ModelResendLocker>): Int {
        return if (items.isNotEmpty()) {
            var stdheight = 0
            stdheight += resources.getDimensionPixelSize(R.dimen.standard_2_dip) * 2
            val widthSpec = View.MeasureSpec.makeMeasureSpec(etTicket.width, View.MeasureSpec.EXACTLY)

            val view = layoutInflater.inflate(R.layout.view_resend_hint_item, null)
            for (item in items) {
                view.tvName.text = item.ticketId
                view.measure(widthSpec, 0)
                stdheight += view.measuredHeight
            }
            stdheight
        } else {
            0
        }
    }

    /**
     * Without a message argument it shows the default progress string and hides the form.
     */
    private fun showProgress(progressMessage: String? = null) {
        progress_group.visibility = View.VISIBLE
        progress_bar_message.text = progressMessage ?: getString(R.string.RDF_PROGRESS)
        content_group.visibility = View.GONE
    }

    /**
     * The done group replaces the progress group, while content_group stays hidden, so the form
     * does not return after a successful resend.
     */
    internal fun hideProgress() {
        progress_group.visibility = View.GONE
        done_group.visibility = View.VISIBLE
        KeyboardUtils.hideSoftKeyboard(this)
    }
}
