/*
 * Lists the area's pending bags with sortable columns and returns the tapped one to the caller.
 * getPendingBagsList reads the database off the main thread and passes the rows to
 * updatePendingBags on it; this reload runs on each resume and whenever the pending bags
 * observable notifies while the screen is resumed. Header buttons call sort, which toggles the
 * adapter's mode and relabels the buttons. Both closing and a row tap end in setResultAndFinish.
 */
package k2m.koli

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.Observable
import java.util.Observer
import k2m.koli.utils.Config
import k2m.koli.utils.DatabaseHelper
import k2m.koli.utils.PendingBagsAdapter
import k2m.koli.utils.TAG
import k2m.koli.utils.Utils
import kotlinx.android.synthetic.main.activity_pending_bags.*
import pl.selvario.model.ModelPendingBags

class PendingBagsActivity : MainFragmentActivity() {

    private var pendingBagsAdapter: PendingBagsAdapter? = null
    /**
     * Holds every load subscription so onDestroy can cancel loads still running; a result arriving
     * after that is not delivered to the finished screen.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    /**
     * update may be called from any thread; runOnUiThread moves the reload to the main thread
     * before the Rx load starts.
     */
    private val observer = object : Observer {
        override fun update(o: Observable?, arg: Any?) {
            runOnUiThread { getPendingBagsList() }
        }
    }

    private var pendingBags = mutableListOf<ModelPendingBags>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.getThemeDialog())
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_pending_bags)
        // Phones are locked to portrait except on API 26 (Android O), where the orientation is
        // left unset.
        if (MainScreenActivity.smartphone
            && Build.VERSION.SDK_INT != Build.VERSION_CODES.O
        )
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        tvHeader.text = getString(R.string.pending_bags_title)
        if (Config.getTheme() == R.style.Theme_Dark)
            Utils.textViewGradient(tvHeader)
        prepareView()
    }

    /**
     * Reloads first, then registers, so changes made while paused are picked up; onPause
     * unregisters, so the observer is attached only while resumed.
     */
    override fun onResume() {
        super.onResume()
        getPendingBagsList()
        DatabaseHelper.pendingBagsObservable.addObserver(observer)
    }

    override fun onPause() {
        super.onPause()
        DatabaseHelper.pendingBagsObservable.deleteObserver(observer)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    private fun prepareView() {
        btClose.setOnClickListener {
            setResultAndFinish(null)
        }
        prepareAdapter()
    }

    private fun prepareAdapter() {
        pendingBagsAdapter = PendingBagsAdapter(pendingBags) {
            setResultAndFinish(it)
        }
        pending_bags_recycler_view.adapter = pendingBagsAdapter
        pending_bags_recycler_view.layoutManager = LinearLayoutManager(this)
        // Applies the creation time sort at start: descending, unless the adapter's mode is
        // already creation time descending, in which case it flips to ascending.
        sort(sort_creation_time_button)
    }

    /**
     * An empty list hides the list and its header and shows the empty view; the adapter receives
     * the list in both cases.
     */
    private fun updatePendingBags(pendingBags: List<ModelPendingBags>) {
        if (pendingBags.isEmpty()) {
            pending_bags_recycler_view.visibility = View.GONE
            pending_bags_header.visibility = View.GONE
            pending_bags_empty_view.visibility = View.VISIBLE
        } else {
            pending_bags_recycler_view.visibility = View.VISIBLE
            pending_bags_header.visibility = View.VISIBLE
            pending_bags_empty_view.visibility = View.GONE
        }
        pendingBagsAdapter?.updateItems(pendingBags)
    }

    /**
     * Resets all four labels, then sets a direction label only on the tapped column. Each tap on
     * the same column flips direction: store and name start ascending, bag count and time start
     * descending. For example, tapping store gives STORE_NAME_ASC, again gives DESC, and a third
     * tap gives ASC.
     */
    fun sort(sortButton: View) {
        sort_store_name_button.text = getString(R.string.sort_store)
        sort_client_name_button.text = getString(R.string.sort_name)
        sort_bag_count_button.text = getString(R.string.sort_bag_count)
        sort_creation_time_button.text = getString(R.string.sort_time)

        // A tag matching none of the four tag strings leaves every label plain and the order
        // unchanged.
        val s = sortButton.tag.toString()
        if (s == getString(R.string.store_tag)) {
            if (pendingBagsAdapter?.sortMode == PendingBagsAdapter.SORT_STORE_NAME_ASC) {
                pendingBagsAdapter?.sort(PendingBagsAdapter.SORT_STORE_NAME_DESC)
                sort_store_name_button.text = getString(R.string.sort_store_desc)
            } else {
                pendingBagsAdapter?.sort(PendingBagsAdapter.SORT_STORE_NAME_ASC)
                sort_store_name_button.text = getString(R.string.sort_store_asc)
            }
        } else if (s == getString(R.string.name_tag)) {
            if (pendingBagsAdapter?.sortMode == PendingBagsAdapter.SORT_CLIENT_NAME_ASC) {
                pendingBagsAdapter?.sort(PendingBagsAdapter.SORT_CLIENT_NAME_DESC)
                sort_client_name_button.text = getString(R.string.sort_name_desc)
            } else {
                pendingBagsAdapter?.sort(PendingBagsAdapter.SORT_CLIENT_NAME_ASC)
                sort_client_name_button.text = getString(R.string.sort_name_asc)
            }
        } else if (s == getString(R.string.bags_tag)) {
            if (pendingBagsAdapter?.sortMode == PendingBagsAdapter.SORT_BAGS_COUNT_DESC) {
                pendingBagsAdapter?.sort(PendingBagsAdapter.SORT_BAGS_COUNT_ASC)
                sort_bag_count_button.text = getString(R.string.sort_bag_count_asc)
            } else {
                pendingBagsAdapter?.sort(PendingBagsAdapter.SORT_BAGS_COUNT_DESC)
                sort_bag_count_button.text = getString(R.string.sort_bag_count_desc)
            }
        } else if (s == getString(R.string.time_tag)) {
            if (pendingBagsAdapter?.sortMode == PendingBagsAdapter.SORT_CREATION_TIME_DESC) {
                pendingBagsAdapter?.sort(PendingBagsAdapter.SORT_CREATION_TIME_ASC)
                sort_creation_time_button.text = getString(R.string.sort_time_asc)
            } else {
                pendingBagsAdapter?.sort(PendingBagsAdapter.SORT_CREATION_TIME_DESC)
                sort_creation_time_button.text = getString(R.string.sort_time_desc)
            }
        }
    }

    /**
     * The query runs on RxJava's single shared thread, so loads run one after another, and the
     * rows are applied on the main thread. The result is false once onDestroy has disposed the
     * set, in which case the new subscription is disposed at once.
     */
    internal fun getPendingBagsList(): Boolean {
        val disposable = Single.create<List<ModelPendingBags>> {
            it.onSuccess(
                DatabaseHelper.getInstance(this)
                    .getPendingBags(CompanyData.getAreaId()))
        }
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                updatePendingBags(it as MutableList<ModelPendingBags>)
            }, {
                // A failed query is treated as no pending bags, so the empty view shows; the error
                // is only logged.
                updatePendingBags(mutableListOf())
                Log.d(TAG(this), Log.getStackTraceString(it))
            })
        return disposables.add(disposable)
    }

    /**
     * A null argument, from the close button, gives RESULT_CANCELED; otherwise the chosen bag goes
     * into the result intent under KEY_PENDING_BAGS.
     */
    private fun setResultAndFinish(pendingBags: ModelPendingBags?) {
        if (pendingBags != null) {
            val intent = Intent()
            intent.putExtra(KEY_PENDING_BAGS, pendingBags)
            setResult(Activity.RESULT_OK, intent)
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    companion object {

        const val KEY_PENDING_BAGS = "KeyPendingBags" + "$" + "PendingBagsActivity"
    }
}
