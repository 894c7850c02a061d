/*
 * Bag inventory screen for bellmen. It holds two static lists: every visible bag of each car not
 * in status "1", sorted by tag, and a copy of that list from which scanned bags are removed.
 * readRawNdefMessages decodes the first NFC text record and passes "TEZBT..." text to
 * processBagTag. A known tag drops the bag from the not-found list and refreshes the adapter and
 * counters; an unknown one opens or feeds the new-arrival dialog. EventBus is registered only
 * while the screen is resumed, and close() empties both lists before finishing.
 */
package k2m.koli

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Arrays

import k2m.koli.dialog.CustomDialogFragment
import k2m.koli.dialog.NewArrivalDialogFragment
import k2m.koli.model.ModelBaggage
import k2m.koli.model.enums.VirtualCarMode
import k2m.koli.nfc.NfcReaderWriterActivity
import k2m.koli.utils.BagInventoryAdapter
import k2m.koli.utils.Config
import k2m.koli.utils.PauseHandler
import k2m.koli.utils.Utils
import k2m.koli.utils.ValetToast
import k2m.koli.utils.events.AddBaggagesToInventoryEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Bag inventory for bellmen: lists the checked-in bags and marks each one found when its NFC bag
 * tag ("TEZBT...") is scanned. An unknown tag starts a bag check-in, whose bags then count as
 * found.
 */
class BagInventoryActivity : NfcReaderWriterActivity(), BagInventoryAdapter.BagInventoryAdapterCallback {

    companion object {
        const val MODE_NOT_FOUND = 0
        const val MODE_ALL_BAGS = 1
        private const val KEY_SIS_MODE = "KEY_SIS_MODE"

        /**
         * True only between onResume and onPause.
         */
        var active = false
        /**
         * Set in onCreate and cleared only by close(), not when the activity is destroyed some
         * other way.
         */
        var _instance: BagInventoryActivity? = null
        /**
         * Shared by every instance; onPause and onResume call pause() and resume() on it, so the
         * messages handleDialog posts are held around a pause.
         */
        val pauseHandler = PauseHandler()

        /**
         * Kept across recreation; a fresh start rebuilds them.
         */
        private var allBagList = ArrayList<ModelBaggage>()
        private var notFoundBagList = ArrayList<ModelBaggage>()
    }

    /**
     * Restored from the saved state on recreation; a fresh start opens on the not-found view.
     */
    private var mode = MODE_NOT_FOUND
    private lateinit var adapter: BagInventoryAdapter
    private lateinit var rvInventory: RecyclerView
    private lateinit var tvInfoBagsIn: TextView
    private lateinit var tvInfoBagsRemaining: TextView
    private lateinit var btSwitchMode: Button
    private lateinit var btClose: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _instance = this
        setTheme(Config.getThemeDialog())
        setContentView(R.layout.activity_bag_inventory)
        Utils.setHeader(findViewById<View>(R.id.header), 0, getString(R.string.bag_inventory_title))
        setDetecting(true)

        rvInventory = findViewById<RecyclerView>(R.id.rvBagInventory)!!
        rvInventory.layoutManager = LinearLayoutManager(this)
        tvInfoBagsIn = findViewById<TextView>(R.id.tvInfoBagsIn)!!
        tvInfoBagsRemaining = findViewById<TextView>(R.id.tvInfoBagsRemaining)!!
        btSwitchMode = findViewById<Button>(R.id.btSwitchMode)!!
        btClose = findViewById<View>(R.id.btClose)!!

        // Only a fresh start rebuilds the lists. After recreation the static lists keep the bags
        // already removed, so scanning progress survives, for example, a rotation.
        if (savedInstanceState == null) {
            allBagList = checkedInBags()
            notFoundBagList = ArrayList(allBagList)
        } else {
            mode = savedInstanceState.getInt(KEY_SIS_MODE)
        }
        // The adapter must exist before onResume registers for events and scans can arrive,
        // because processBagTag and onAddBaggagesToInventory use it.
        setMode(mode)
        setInfoData()

        btSwitchMode.setOnClickListener {
            setMode(if (mode == MODE_NOT_FOUND) MODE_ALL_BAGS else MODE_NOT_FOUND)
        }
        btClose.setOnClickListener {
            // Yes calls close(), which throws the inventory away; No leaves everything as it is.
            CustomDialogFragment(3, getString(R.string.bag_inventory_title), getString(R.string.bag_inventory_close_message),
                    getString(R.string.yes), getString(R.string.no), object : CustomDialogFragment.CustomDialogFragmentCallback {
                override fun onYesClicked() = close()
                override fun onNoClicked() {}
                override fun on3rdClicked() {}
                override fun onClose() {}
            }, 0).show(supportFragmentManager, "CustomDialogFragment")
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_SIS_MODE, mode)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        pauseHandler.resume()
        // Events posted while this screen is paused are not delivered here, so those bags are not
        // added to the list.
        EventBus.getDefault().register(this)
        active = true
        super.onResume()
    }

    override fun onPause() {
        pauseHandler.pause()
        EventBus.getDefault().unregister(this)
        active = false
        super.onPause()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back asks before the inventory is dropped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning false without calling super keeps Back from finishing the screen; only Yes
            // in the dialog leaves.
            btClose.performClick()
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun close() {
        allBagList = ArrayList()
        notFoundBagList = ArrayList()
        _instance = null
        finish()
    }

    /**
     * The visible bags of every car that is not checked out, sorted by tag.
     */
    private fun checkedInBags(): ArrayList<ModelBaggage> {
        val bags = ArrayList<ModelBaggage>()
        // A null car list gives an empty inventory. Tags sort as strings, so "BT10" comes before
        // "BT2".
        CompanyData.getInstance().cars?.forEach { car ->
            if (car.getvALDictCarStatusId() != "1")
                car.getBaggageAsList().filterTo(bags) { it.isVisible }
        }
        bags.sortBy { it.tag }
        return bags
    }

    private fun setMode(mode: Int) {
        this.mode = mode
        // The adapter holds these list objects themselves, so later removals and additions show
        // after notifyDataSetChanged without building a new adapter.
        adapter = BagInventoryAdapter(if (mode == MODE_NOT_FOUND) notFoundBagList else allBagList, notFoundBagList, mode, this)
        rvInventory.adapter = adapter
        btSwitchMode.text = getString(if (mode == MODE_NOT_FOUND) R.string.car_inventory_show_all else R.string.car_inventory_show_not_found)
    }

    private fun setInfoData() {
        tvInfoBagsIn.text = getString(R.string.bag_inventory_bags_in, allBagList.size)
        tvInfoBagsRemaining.text = getString(R.string.car_inventory_cars_remaining, notFoundBagList.size)
    }

    private fun processBagTag(tag: String) {
        // Scanning the same tag a second time finds the bag again, but the remove then does
        // nothing, so the counters stay the same.
        val bag = allBagList.firstOrNull { it.tag == tag }
        if (bag != null) {
            notFoundBagList.remove(bag)
            adapter.notifyDataSetChanged()
            setInfoData()
        } else {
            startBagCheckIn(tag)
        }
    }

    /**
     * Opens the bag check-in for an unknown tag; a check-in already open takes the tag instead.
     */
    private fun startBagCheckIn(tag: String) {
        // An open dialog is found through its fragment tag, which also works after recreation. The
        // shared MainScreenActivity field is set to it, or to null when there is none, before the
        // choice is made.
        val open = supportFragmentManager.findFragmentByTag(NewArrivalDialogFragment.TAG) as NewArrivalDialogFragment?
        MainScreenActivity.newArrivalDialogFragment = open
        if (open != null) {
            open.addBaggageByNfcTag(tag)
            return
        }
        val fragment = NewArrivalDialogFragment(tag, VirtualCarMode.ENABLED_ON)
        fragment.setSendSMSInvisible(true)
        MainScreenActivity.newArrivalDialogFragment = fragment
        fragment.show(supportFragmentManager, NewArrivalDialogFragment.TAG)
    }

    /**
     * Shows or hides a dialog once this activity is resumed.
     */
    fun handleDialog(dialog: DialogFragment, show: Boolean) {
        pauseHandler.setActivity(this)
        val message = if (show) pauseHandler.createShowDialogMessage(dialog) else pauseHandler.createHideDialogMessage(dialog)
        // The message goes out after 100 ms through the shared pauseHandler, which was given this
        // activity first.
        pauseHandler.sendMessageDelayed(message, 100)
    }

    /**
     * Bags just checked in are in the room, so they count as found.
     */
    @Subscribe
    fun onAddBaggagesToInventory(event: AddBaggagesToInventoryEvent) {
        // Only visible bags whose tag is not listed yet are added, and never to notFoundBagList.
        // Example: an event with BT5 (already listed) and BT9 (new) adds only BT9, so "bags in"
        // rises by one and "remaining" stays the same.
        event.baggageList.filter { bag -> bag.isVisible && allBagList.none { it.tag == bag.tag } }.forEach { allBagList.add(it) }
        adapter.notifyDataSetChanged()
        setInfoData()
    }

    override fun onBagClick(bag: ModelBaggage) {
        // A bag with no matching car shows an empty ticket.
        val car = CompanyData.getCarByBaggageTag(bag.tag)
        val ticket = car?.getTicketToDisplay() ?: ""
        CustomDialogFragment(2, bag.tag, getString(R.string.bag_inventory_bag_ticket, bag.tag, ticket),
                getString(R.string.ok), null, null, 0).show(supportFragmentManager, "CustomDialogFragment")
    }

    override fun readRawNdefMessages(messages: Array<NdefMessage>) {
        // Only the first record of the first message is read. An empty message array returns
        // without a toast.
        val record = messages.firstOrNull()?.records?.firstOrNull() ?: return
        val payload = record.payload
        if (record.tnf == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.type, NdefRecord.RTD_TEXT) && payload.isNotEmpty()) {
            // Text record: status byte (bit 7 = UTF-16, low 6 bits = language code length),
            // language code, then the text.
            val charset = Charset.forName(if ((payload[0].toInt() and 0x80) == 0) "UTF-8" else "UTF-16")
            // Example: payload 0x02 'e' 'n' 'T' 'E' 'Z' 'B' 'T' '1' '2' has bit 7 clear, so UTF-8,
            // and a language length of 2. The text starts at index 3 and reads "TEZBT12".
            val languageCodeLength = payload[0].toInt() and 0x3f
            // Guards against a language length longer than the payload, which would give String a
            // negative length.
            if (languageCodeLength + 1 <= payload.size) {
                val text = String(payload, languageCodeLength + 1, payload.size - languageCodeLength - 1, charset)
                if (text.startsWith("TEZBT")) {
                    // Derived as on the baggage screen, which stored the tags: "TEZBT12" is bag
                    // "BT12".
                    processBagTag(text.replace("TEZ", ""))
                    return
                }
            }
        }
        // Reached by any record that is not a text record, has a bad length, or does not start
        // with "TEZBT".
        ValetToast.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
    }

    override fun readEmptyNdefMessage() {
        ValetToast.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
    }

    override fun readNonNdefMessage() {
        ValetToast.makeText(this, getString(R.string.incorrect_sticker), Toast.LENGTH_SHORT).show()
    }

    /**
     * This screen only reads tags: it offers nothing to write, and the write and NFC-state
     * callbacks below do nothing.
     */
    override fun createNdefMessage(): NdefMessage? = null

    override fun writeNdefSuccess() {}

    override fun writeNdefFailed(e: Exception) {}

    override fun writeNdefNotWritable() {}

    override fun writeNdefTooSmall(required: Int, capacity: Int) {}

    override fun writeNdefCannotWriteTech() {}

    override fun onNfcFeatureNotFound() {}

    override fun onNfcStateEnabled() {}

    override fun onNfcStateDisabled() {}

    override fun onNfcStateChange(enabled: Boolean) {}
}
