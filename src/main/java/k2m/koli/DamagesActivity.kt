/*
 * Lets a user place, describe, photograph and remove damage points on a car picture, and step back
 * through earlier days of the car's damage history. Damages arrive in one of two ways. Either the
 * starting intent carries them as arrays, or, when it carries a positive car id, a GetCarDamage
 * fetch fills listDamages, listHistories and listPhotos in its success callback. generateDates
 * turns the history into sorted distinct UTC days, and currentHistoryId indexes that list: the
 * last entry is the editable live state and earlier ones are read-only snapshots built by
 * showHistoryDamages. Closing either uploads the points through AddCarDamage and then their new
 * photos, or returns the points to the caller in the result intent.
 */
package k2m.koli

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.androidquery.AQuery

import java.text.DateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Comparator
import java.util.Date
import java.util.TimeZone

import k2m.koli.camera.AsyncDeleteFiles
import k2m.koli.camera.CarDamageInfo
import k2m.koli.camera.ValetCameraActivityIntent
import k2m.koli.camera.ValetCameraAdapter
import k2m.koli.carpic.CarView
import k2m.koli.carpic.CarViewCallback
import k2m.koli.carpic.ICarView
import k2m.koli.dialog.CustomDialogFragment
import k2m.koli.model.ModelCarDamageDB
import k2m.koli.model.ModelPhotoHistory
import k2m.koli.task.AddCarDamage
import k2m.koli.task.GetCarDamage
import k2m.koli.task.putcarphoto.AsyncSendPicture
import k2m.koli.task.putcarphoto.AsyncSendPictureCallback
import k2m.koli.task.putcarphoto.PutCarPhotoResultCode
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.FragmentUtils
import k2m.koli.utils.PhotoDownloader
import k2m.koli.utils.TAG
import k2m.koli.utils.Utils

import kotlin.jvm.JvmStatic

import pl.selvario.model.ModelCarDamage
import pl.selvario.model.PhotoData
import pl.selvario.speedcheck.model.ModelCarPhoto

/**
 * Acts as the callback for the car view's point selection, the remove dialog, the damage fetch and
 * the damage upload. All of them report into the same fields below, so selected, listDamages and
 * currentHistoryId are shared state across every callback.
 */
class DamagesActivity : MainFragmentActivity(), CarViewCallback, CustomDialogFragment.CustomDialogFragmentCallback, GetCarDamage.GetCarDamageCallback, AddCarDamage.AddCarDamageCallback {
    // camera
    private var gridView: GridView? = null
    /**
     * Handed to the camera screen; when a point is selected, its description is copied in first,
     * see buttonAddPhotoListener.
     */
    private var carDamageInfo: CarDamageInfo? = null
    // callback
    private val onPhotoClick = AdapterView.OnItemClickListener { _, _, position, _ -> startActivityForResult(PreviewDamagePhotoActivity.PreviewDamagePhotoActivityIntent(this@DamagesActivity, selected, shownPhotos()!![position]), 45) }
    // ui
    private var aQuery: AQuery? = null
    private var etDescription: EditText? = null
    /**
     * Holds the points on screen: allPoints is what close() uploads and setResultAndFinish
     * returns, and it is switched between listDamages and a filtered history list.
     */
    private var carView: ICarView? = null
    private var btDone: Button? = null
    private var btRemove: Button? = null
    private var btAddPhoto: Button? = null
    private var btClose: Button? = null
    private var btNoDamages: Button? = null
    /**
     * Shows at most MAX_PHOTO_SIZE photos of the selected point; refreshGridView rebuilds its
     * list, and onPhotoClick indexes the same trimmed list through shownPhotos().
     */
    private var adapter: ValetCameraAdapter? = null
    /**
     * Point currently chosen on the car view, or null when none is; set only by onPointSelected
     * and cleared by onNoPointSelected. Camera, preview and download results all apply to this
     * point and are ignored while it is null.
     */
    private var selected: ModelCarDamage? = null
    /**
     * Kept so the fetch can be cancelled on close, back or destroy.
     */
    private var getCarDamage: GetCarDamage? = null
    private var tvAdditionalPhotos: TextView? = null
    private var btShowMore: Button? = null
    private var tvArrowLeft: TextView? = null
    private var tvArrowRight: TextView? = null
    private var tvDate: TextView? = null
    private var baseView: View? = null
    private var rlArrows: RelativeLayout? = null
    private var tvCreateDate: TextView? = null
    /**
     * True once the user has confirmed the car has no damages. While it is false and the company
     * setting allows it, the no-damages button is offered. The flag is saved across recreation and
     * passed back in the result.
     */
    private var noDamagesChecked = false
    /**
     * Locale formats from DateUtils, used for the history date label and the selected point's
     * creation time.
     */
    private var dateFormat: DateFormat? = null
    private var timeFormat: DateFormat? = null

    /**
     * Copies carPlace onto each given point from the listDamages entry with the same id, so such a
     * point is sent or returned with that entry's position. Points with id 0 are never matched.
     * Example: a point with id 12 gets the carPlace of listDamages' entry 12, while a new point
     * with id 0 keeps its own. Nothing happens if either list is null.
     */
    private fun checkPoints(listPoints: List<ModelCarDamage>?) {
        listPoints?.let { listPoints ->
            for (newDamage in listPoints) {
                listDamages?.let { damages ->
                    for (damage in damages) {
                        if (newDamage.id != 0L && newDamage.id == damage.id) {
                            newDamage.carPlace = damage.carPlace
                        }
                    }
                }
            }
        }
    }

    // listeners
    private val btArrowListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // The live points keep their local photo files in listDamages while a historic list
            // is shown.
            if (view.id == R.id.tvArrowLeft) {
                currentHistoryId--
            } else if (view.id == R.id.tvArrowRight) {
                currentHistoryId++
            }
            // There is no bounds check here. showHistoryDamages hides the left arrow at index 0
            // and the right arrow at the last index, and that hiding is what keeps
            // currentHistoryId inside dates.
            showHistoryDamages(currentHistoryId)
        }
    }

    /**
     * Uses the description field's window token; callers first move focus to baseView, so the
     * keyboard opened for the description closes.
     */
    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(etDescription?.windowToken, 0)
    }

    /**
     * Collects the local photo files of every point on the car view and deletes them in the
     * background; nothing is started when there are none. It runs only from
     * onGetCarDamageServerError, just before the screen finishes with RESULT_ERROR.
     */
    private fun removeUnusedPhotos() {
        carView?.let {
            val carDamages = it.allPoints
            val fileList: MutableList<String> = ArrayList()
            carDamages?.let {
                for (modelCarDamage in carDamages) {
                    val photoFiles = modelCarDamage.getPhotoFiles()
                    fileList.addAll(photoFiles)
                }
            }
            if (fileList.isNotEmpty()) AsyncDeleteFiles(fileList, this).execute()
        }
    }

    /**
     * Finds the remove dialog by the tag showRemoveDialog gives it; the yes, no and close answers
     * all dismiss through here.
     */
    private fun dismissRemoveDialog() {
        val fragmentByTag = this.findCustomDialogFragment()
        if (fragmentByTag != null) {
            (fragmentByTag as DialogFragment).dismiss()
        }
    }

    private fun findCustomDialogFragment(): Fragment? {
        return supportFragmentManager.findFragmentByTag("CustomDialogFragment")
    }

    /**
     * Request 45 is the photo preview, whose result names a photo to delete. Request 46 is the
     * camera, whose result carries the new file path and the RESULT_INTENT_TIMESTAMP_ADDED flag.
     * Results other than RESULT_OK are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                45 -> {
                    val photoData: PhotoData? = data?.getParcelableExtra("KEY_EXTRA_PHOTO")
                    photoData?.let {
                        deletePhoto(it)
                    }
                }
                46 -> {
                    data?.let {
                        val filePath = it.getStringExtra("RESULT_INTENT_FILEPATH")
                        val isTimestampAdded = it.getBooleanExtra("RESULT_INTENT_TIMESTAMP_ADDED", false)
                        selected?.let { selected ->
                            val photoData = PhotoData()
                            // The photo is stamped with DateUtils' server time, not the device
                            // clock. The point is then marked edited with the current user, and
                            // the grid is redrawn so the new file shows if it is among the last
                            // MAX_PHOTO_SIZE.
                            photoData.creationDate = Date(DateUtils.getCurrentServerTimeMillis())
                            photoData.filePath = filePath
                            photoData.isTimestampAdded = isTimestampAdded
                            selected.addPhotoToList(photoData)
                            selected.setIsEdited(true)
                            selected.valEmployeeId = Utils.getUserOrNull()
                            refreshGridView()
                        }
                    }
                }
            }
        }
    }

    /**
     * History entries of the car's damages, each with create and delete dates plus historic
     * photos; both generateDates and showHistoryDamages read them.
     */
    private var listHistories: ArrayList<ModelCarDamage>? = null
    /**
     * Only stored and saved here; if it is non-null after recreation, onCreate knows a fetch
     * already completed.
     */
    private var listPhotos: ArrayList<ModelPhotoHistory>? = null
    /**
     * Live, editable damages, shown at the last history index, or at all times when there is no
     * history.
     */
    private var listDamages: ArrayList<ModelCarDamage>? = null
    /**
     * Distinct days, truncated to UTC midnight and sorted ascending, on which a damage or historic
     * photo was created or deleted. It is never cleared, so repeated generateDates calls only add
     * new days.
     */
    private val dates = ArrayList<Date>()
    /**
     * -1 means no history navigation; otherwise it is an index into dates. dates.size - 1 is the
     * live editable state and lower values are read-only. Example: with three days, index 2 is
     * live and indexes 0 and 1 are snapshots.
     */
    private var currentHistoryId = -1
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Config.getTheme())
        setContentView(R.layout.damages_fragment)
        dateFormat = DateUtils.getDateFormat(this)
        timeFormat = DateUtils.getTimeFormat(this)
        if (!resources.getBoolean(R.bool.isTablet)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        // After recreation the lists come back from the bundle, and dates is rebuilt from
        // listHistories because dates itself is not saved.
        if (savedInstanceState != null) {
            carDamageInfo = savedInstanceState.getParcelable(KEY_SIS_INFO)
            currentHistoryId = savedInstanceState.getInt(KEY_EXTRA_CURRENT_HISTORY_ID)
            listHistories = savedInstanceState.getParcelableArrayList(KEY_EXTRA_LIST_HISTORY_DAMAGES)
            listPhotos = savedInstanceState.getParcelableArrayList(KEY_EXTRA_LIST_PHOTOS)
            listDamages = savedInstanceState.getParcelableArrayList(KEY_EXTRA_LIST_DAMAGES)
            noDamagesChecked = savedInstanceState.getBoolean(KEY_EXTRA_NO_DAMAGES_CHECKED)
            generateDates()
        } else {
            val intent = this.intent
            if (intent != null) {
                carDamageInfo = DamagesActivityIntent.getCarDamageInfo(intent)
                // On a new instance these lists are still null. When the intent lacks the arrays,
                // getDamages and getDamagesHistory return empty lists rather than null.
                if (listDamages == null) {
                    listDamages = DamagesActivityIntent.getDamages(intent)
                }
                if (listHistories == null) {
                    listHistories = DamagesActivityIntent.getDamagesHistory(intent)
                }
                generateDates()
                // History navigation starts on the newest day, the live state; with one day or
                // none, the index stays -1.
                if (dates.size > 1) {
                    currentHistoryId = dates.size - 1
                }
                // The flag defaults to true when the intent does not carry it, as with the car-id
                // constructor, and that keeps the no-damages button hidden.
                noDamagesChecked = DamagesActivityIntent.isNoDamagesChecked(intent)
            }
        }
        aQuery = AQuery(this)
        // title
        val tvTitle = findViewById<View>(R.id.tvTitle) as? TextView
        tvTitle?.let {
            it.setTypeface(Typeface.DEFAULT_BOLD)
            Utils.textViewGradient(it)
        }
        baseView = findViewById(R.id.baseView)
        rlArrows = findViewById(R.id.rlArrows)
        aQuery?.id(R.id.btClose)?.clicked(btCloseListener)
        aQuery?.id(R.id.buttonDone)?.clicked(btCloseListener)
        tvArrowLeft = findViewById(R.id.tvArrowLeft)
        tvArrowRight = findViewById(R.id.tvArrowRight)
        tvDate = findViewById(R.id.tvDate)
        aQuery?.id(R.id.tvArrowLeft)?.clicked(btArrowListener)
        aQuery?.id(R.id.tvArrowRight)?.clicked(btArrowListener)
        carView = aQuery?.id(R.id.carView)?.getView() as? CarView
        carView?.let {
            it.addCallback(this)
            it.addFragmentManager(supportFragmentManager)
        }
        btDone = findViewById(R.id.buttonDone)
        btRemove = findViewById(R.id.buttonRemove)
        btAddPhoto = findViewById(R.id.buttonAddPhoto)
        btClose = findViewById(R.id.btClose)
        if (MainScreenActivity.smartphone) {
            if (Config.getTheme() == R.style.Theme_Dark) {
                btClose?.setBackgroundResource(R.drawable.close)
            } else {
                btClose?.setBackgroundResource(R.drawable.light_button_close)
            }
        }
        btNoDamages = findViewById(R.id.btNoDamages)
        tvCreateDate = findViewById(R.id.tvCreateDate)
        aQuery?.id(R.id.buttonRemove)?.clicked(buttonRemoveListener)
        aQuery?.id(R.id.buttonAddPhoto)?.clicked(buttonAddPhotoListener)
        etDescription = aQuery?.id(R.id.etDescription)?.getView() as? EditText?
        etDescription?.addTextChangedListener(descriptionTextWatcher)
        carView?.let {
            it.setSelectNoPointOnTouch(true)
        }
        val photos: List<PhotoData> = emptyList()
        adapter = ValetCameraAdapter(this, photos)
        // While the button is offered, the close button is made invisible on non-smartphone
        // layouts; pressing the button records the choice and then closes the usual way.
        if (!noDamagesChecked && CompanyData.isCheckDamageEnable()) {
            btNoDamages?.visibility = View.VISIBLE
            if (btClose != null && !MainScreenActivity.smartphone) {
                btClose?.visibility = View.INVISIBLE
            }
            btNoDamages?.setOnClickListener(View.OnClickListener {
                noDamagesChecked = true
                close()
            })
        }
        // showHistoryDamages runs before the grid view is looked up below; its grid calls use safe
        // calls and do nothing until gridView is set.
        if (currentHistoryId == -1) {
            carView?.allPoints = listDamages
        } else {
            rlArrows?.visibility = View.VISIBLE
            showHistoryDamages(currentHistoryId)
        }
        gridView = aQuery?.id(R.id.gridViewPhotos)?.getView() as? GridView
        gridView?.adapter = adapter
        gridView?.setSelector(android.R.color.transparent)
        gridView?.onItemClickListener = onPhotoClick
        tvAdditionalPhotos = findViewById(R.id.tvAdditionalPhotos) as TextView?
        btShowMore = findViewById(R.id.buttonShowMore) as Button?
        btShowMore?.let {
            it.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Fills in the hidden photos of the selected point, but only while it shows
                    // fewer than two. If every url parses as a number, the urls are treated as
                    // photo ids and added directly as PhotoData with that id. Otherwise they go to
                    // PhotoDownloader, and the photos arrive later in photoDownloadCallback.
                    val photosCount = selected?.photos?.size ?: 0

                    if (photosCount < 2) {
                        selected?.photoUrls?.let { photoUrls ->
                            val areAllNumeric = photoUrls.all { it.toLongOrNull() != null }
                            if (areAllNumeric && photoUrls.size > photos.size) {
                                // Takes the urls after those already loaded, keeps only as many as
                                // fit under MAX_PHOTO_SIZE, and orders them descending as strings.
                                // Example: with one photo loaded and urls 11, 12, 13, 14, drop(1)
                                // gives 12, 13, 14 and takeLast(1) gives 14. With none loaded, the
                                // result is 14, 13.
                                photoUrls.drop(photosCount).takeLast(MAX_PHOTO_SIZE - photosCount).sortedDescending().forEach { photoId ->
                                    val photoData = PhotoData().apply {
                                        this.id = photoId.toLong()
                                    }
                                    selected?.photos?.add(photoData)
                                }

                                tvAdditionalPhotos?.visibility = View.GONE
                                btShowMore?.visibility = View.GONE
                                changeGridHeight(false)

                                refreshGridView()
                            } else {
                                val urlList = photoUrls.drop(photosCount).takeLast(MAX_PHOTO_SIZE - photosCount).sortedDescending().toMutableList()
                                if (urlList.isNotEmpty()) {
                                    PhotoDownloader.getInstance().downloadDamagesPhotos(urlList)
                                }
                            }
                        }
                    }
                }
            })
        }
        // Registers on the shared PhotoDownloader instance, so downloads requested by the
        // show-more button are delivered to photoDownloadCallback.
        PhotoDownloader.getInstance().setPhotosCallback(photoDownloadCallback)

        intent?.let {
            DamagesActivityIntent.getCarId(it)?.let {
                // Fetches on first creation, and again after recreation if no fetch had finished.
                // Otherwise the lists come from the saved state. Ids of 0 or less are not fetched.
                if (savedInstanceState == null || listPhotos == null) {
                    dismissProgressDialog()
                    if (it > 0L) {
                        getCarDamage = GetCarDamage(it, this).also {
                            it.execute()
                        }
                    }
                }
            }
            // The intent stores the type by enum name; here it becomes the car view's default
            // damage type.
            DamagesActivityIntent.getDamageType(it)?.let {
                carView?.setDefaultDamageType(it)
            }
        }
    }

    /**
     * Closing has three outcomes. On a past history day it just finishes without setting a result.
     * With a car id on the live day, non-empty points are uploaded through AddCarDamage and the
     * screen finishes from its callbacks; with no points it finishes without a result, so the
     * no-damages flag is not returned on that path. Without a car id, setResultAndFinish returns
     * the points.
     */
    private fun close() {
        dismissProgressDialog()
        stopGetCarDamage()
        val intent = intent
        val carId = DamagesActivityIntent.getCarId(intent)
        if (carId != null) {
            if (dates.size > 1 && currentHistoryId != dates.size - 1) {
                finish()
            } else {
                val points = carView?.allPoints
                if (points != null && points.isNotEmpty()) {
                    // checkPoints runs just before the upload, so points matching listDamages by
                    // id are sent with that entry's carPlace.
                    checkPoints(points)
                    AddCarDamage(points, carId.toString(), this, null, null).execute()
                } else {
                    finish()
                }
            }
        } else {
            if (dates.size > 1 && currentHistoryId != dates.size - 1) {
                finish()
            } else {
                setResultAndFinish()
            }
        }
    }

    private val btCloseListener = View.OnClickListener {
        close()
    }

    /**
     * Takes the same steps as close() for the back key. For every key it returns false without
     * calling super.onKeyDown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissProgressDialog()
            stopGetCarDamage()
            val intent = intent
            val carId = DamagesActivityIntent.getCarId(intent)
            if (carId != null) {
                if (dates.size > 1 && currentHistoryId != dates.size - 1) {
                    finish()
                } else {
                    val points = carView?.allPoints
                    if (points != null && points.isNotEmpty()) {
                        checkPoints(points)
                        AddCarDamage(points, carId.toString(), this, null, null).execute()
                    } else {
                        finish()
                    }
                }
            } else {
                if (dates.size > 1 && currentHistoryId != dates.size - 1) {
                    finish()
                } else {
                    setResultAndFinish()
                }
            }
        }
        return false
    }

    /**
     * Hides the arrival dialog while this screen is visible; onStop shows it again.
     */
    override fun onStart() {
        FragmentUtils.hideArrivalDialogFragment(this.supportFragmentManager)
        super.onStart()
    }

    override fun onStop() {
        FragmentUtils.showArrivalDialogFragment(this.supportFragmentManager)
        super.onStop()
    }

    override fun onNoClicked() {
        dismissRemoveDialog()
    }

    /**
     * Resets the screen to no selection. The editing controls go away. The no-damages button comes
     * back only when it is offered and the car has zero points. The info text shows only when the
     * car view is editable. The grid returns to its weighted height with no photos, and focus
     * moves to baseView before the keyboard is hidden.
     */
    override fun onNoPointSelected() {
        aQuery?.id(R.id.buttonDone)?.visibility(View.GONE)
        aQuery?.id(R.id.buttonRemove)?.visibility(View.GONE)
        aQuery?.id(R.id.buttonAddPhoto)?.visibility(View.GONE)
        aQuery?.id(R.id.etDescription)?.visibility(View.GONE)
        aQuery?.id(R.id.tvCreateDate)?.visibility(View.GONE)
        if (CompanyData.isCheckDamageEnable() && !noDamagesChecked) {
            carView?.let {
                val points = it.allPoints
                if (points != null && points.size == 0) {
                    btNoDamages?.visibility = View.VISIBLE
                    if (btClose != null && !MainScreenActivity.smartphone) {
                        btClose?.visibility = View.INVISIBLE
                    }
                }
            }
        }
        if (carView?.isReadOnly == true) {
            aQuery?.id(R.id.tvInfo)?.visibility(View.GONE)
        } else {
            aQuery?.id(R.id.tvInfo)?.visibility(View.VISIBLE)
        }
        selected = null
        changeGridHeight(false)
        tvAdditionalPhotos?.visibility = View.GONE
        btShowMore?.visibility = View.GONE
        refreshGridView()
        baseView?.requestFocus()
        hideKeyboard()
    }

    /**
     * Shows the editing controls for the chosen point and loads its description, creation time and
     * photos. The close button is made visible again in case the no-damages branch had hidden it.
     */
    override fun onPointSelected(modelCarDamage: ModelCarDamage) {
        aQuery?.id(R.id.buttonDone)?.visibility(View.VISIBLE)
        aQuery?.id(R.id.buttonRemove)?.visibility(View.VISIBLE)
        aQuery?.id(R.id.buttonAddPhoto)?.visibility(View.VISIBLE)
        aQuery?.id(R.id.etDescription)?.visibility(View.VISIBLE)
        aQuery?.id(R.id.tvInfo)?.visibility(View.GONE)
        btNoDamages?.visibility = View.GONE
        btClose?.visibility = View.VISIBLE
        selected = modelCarDamage
        // The watcher is detached while the text is replaced; otherwise loading the description
        // would mark the point edited and stamp the current user on it.
        etDescription?.removeTextChangedListener(descriptionTextWatcher)
        etDescription?.setText(selected!!.damageDescription)
        etDescription?.addTextChangedListener(descriptionTextWatcher)
        if (selected?.createDate != null) {
            aQuery?.id(R.id.tvCreateDate)?.visibility(View.VISIBLE)
            if (tvCreateDate != null) {
                // Date and time are joined with a space, both using the locale formats made in
                // onCreate.
                tvCreateDate?.setText(dateFormat!!.format(selected?.createDate!!) + " " + timeFormat!!.format(selected!!.createDate))
            }
        }
        refreshAdditionalPhotos()
        refreshGridView()
        baseView?.requestFocus()
        hideKeyboard()
    }

    /**
     * Decides whether the show-more row appears; the hidden count is the url count minus the
     * loaded photos. With two or more photos loaded, or nothing hidden, the grid takes its full
     * weighted height. Otherwise the grid shrinks to one row and the text names the hidden count,
     * capped at MAX_PHOTO_SIZE. Example: 5 urls and 1 photo leave 4 hidden, and the text says 2; 2
     * urls and 1 photo leave 1.
     */
    private fun refreshAdditionalPhotos() {
        val photosSize = (selected?.photoUrls?.size ?: 0) - (selected?.photos?.size ?: 0)

        val shownPhotosSize = selected?.photos?.size ?: 0

        if (shownPhotosSize >= 2) {
            changeGridHeight(false)
            tvAdditionalPhotos?.visibility = View.GONE
            btShowMore?.visibility = View.GONE
        } else if (shownPhotosSize < 2) {
            if (photosSize > 0) {
                changeGridHeight(true)
                tvAdditionalPhotos?.visibility = View.VISIBLE
                tvAdditionalPhotos?.text = getString(R.string.hidden_damages, if (photosSize >= 2) MAX_PHOTO_SIZE else photosSize)
                btShowMore?.visibility = View.VISIBLE
            } else {
                changeGridHeight(false)
                tvAdditionalPhotos?.visibility = View.GONE
                btShowMore?.visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebinds any CustomDialogFragment found under the remove dialog's tag to this instance,
        // so a dialog the fragment manager restored after recreation answers the current activity.
        updateDialogCallback()
    }

    /**
     * Keys and values mirror the restore branch of onCreate; dates and selected are not stored,
     * and dates is rebuilt from listHistories.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.putParcelable(KEY_SIS_INFO, carDamageInfo)
        savedInstanceState.putInt(KEY_EXTRA_CURRENT_HISTORY_ID, currentHistoryId)
        savedInstanceState.putParcelableArrayList(KEY_EXTRA_LIST_HISTORY_DAMAGES, listHistories)
        savedInstanceState.putParcelableArrayList(KEY_EXTRA_LIST_PHOTOS, listPhotos)
        savedInstanceState.putParcelableArrayList(KEY_EXTRA_LIST_DAMAGES, listDamages)
        savedInstanceState.putBoolean(KEY_EXTRA_NO_DAMAGES_CHECKED, noDamagesChecked)
        super.onSaveInstanceState(savedInstanceState)
    }

    /**
     * Removes the selected point from the car view and clears the description field; the clear
     * goes through descriptionTextWatcher like any other edit.
     */
    override fun onYesClicked() {
        carView?.let {
            carView?.removeSelectedPoint()
            etDescription?.setText("")
        }
        dismissRemoveDialog()
    }

    override fun onClose() {
        dismissRemoveDialog()
    }

    override fun on3rdClicked() {

    }

    override fun onPointLongPress() {

    }

    override fun onDestroy() {
        stopGetCarDamage()
        super.onDestroy()
    }

    /**
     * cancel(true) also allows the running fetch to be interrupted; with no fetch started, nothing
     * happens.
     */
    private fun stopGetCarDamage() {
        getCarDamage?.let {
            it.cancel(true)
        }
    }

    /**
     * Picks the photo list for the grid. With no selection it is empty; on a past day it is the
     * selected point's photos as of that day; otherwise it is the point's live photos. Only the
     * last MAX_PHOTO_SIZE are passed on. shownPhotos() makes the same choice, so a clicked grid
     * position indexes the same photo.
     */
    private fun refreshGridView() {
        val photos = if (selected != null)
            if (dates.size > 1 && currentHistoryId != dates.size - 1)
                selected?.getPhotosHistoric(dates[currentHistoryId])
            else
                selected?.photos
        else
            emptyList<PhotoData>()

        adapter?.setPhotos(photos?.takeLast(MAX_PHOTO_SIZE))
    }

    private fun shownPhotos() =
        (if (dates.size > 1 && currentHistoryId != dates.size - 1) selected?.getPhotosHistoric(dates[currentHistoryId]) else selected?.photos)?.takeLast(MAX_PHOTO_SIZE)

    /**
     * The tag set here is the one findCustomDialogFragment looks up, both for dismissal and for
     * rebinding the callback.
     */
    private fun showRemoveDialog() {
        CustomDialogFragment(
            3,
            getString(R.string.remove_damage_title),
            getString(R.string.remove_damage),
            getString(R.string.yes),
            getString(R.string.no),
            this, -1).show(supportFragmentManager, "CustomDialogFragment")
    }

    private fun showProgressDialog() {
        Log.v("DamagesActivity", "showProgressDialog")
        Utils.showProgressDialog(this, getString(R.string.please_wait), getString(R.string.downloading_damages))
    }

    private fun dismissProgressDialog() {
        Log.v("DamagesActivity", "dismissProgressDialog")
        Utils.hideProgressDialog(this)
    }

    private fun updateDialogCallback() {
        this.findCustomDialogFragment()?.let {
            (it as CustomDialogFragment).updateCallback(this)
        }
    }

    /**
     * Appends each downloaded photo to the selected point as a local PhotoData; with no point
     * selected, the photos are dropped. The show-more row is then hidden and the grid restored to
     * full height.
     */
    private val photoDownloadCallback: PhotoDownloader.PhotoCallback = object : PhotoDownloader.PhotoCallback {
        override fun onPhotosLoaded(damagePhotos: List<ModelCarPhoto>): Boolean {
            damagePhotos.forEach { speedCheckPhoto ->
                selected?.let {
                    selected?.photos?.add(convertSpeedCheckPhoto(speedCheckPhoto))
                }
            }
            tvAdditionalPhotos?.visibility = View.GONE
            btShowMore?.visibility = View.GONE
            changeGridHeight(false)
            refreshGridView()
            return true
        }
    }

    /**
     * Removal goes through the point's own list and marks the point edited with the current user,
     * as the other edit paths do.
     */
    fun deletePhoto(photo: PhotoData?) {
        selected?.deletePhotoFromList(photo)
        selected?.setIsEdited(true)
        selected?.valEmployeeId = Utils.getUserOrNull()
        refreshGridView()
    }

    override fun onGetCarDamagePreExecute() {
        showProgressDialog()
    }

    /**
     * Replaces all three lists with the server's and rebuilds dates. With more than one day, the
     * arrows appear and the newest, live day is shown; otherwise the live points go straight to
     * the car view.
     */
    override fun onGetCarDamageSuccess(listCarDamages: ArrayList<ModelCarDamage>, listHistories: ArrayList<ModelCarDamage>, listPhotos: ArrayList<ModelPhotoHistory>) {
        this.listDamages = listCarDamages
        this.listHistories = listHistories
        this.listPhotos = listPhotos
        dismissProgressDialog()
        generateDates()
        if (dates.size > 1) {
            rlArrows?.visibility = View.VISIBLE
            currentHistoryId = dates.size - 1
            showHistoryDamages(currentHistoryId)
        } else {
            carView?.allPoints = listDamages
        }
    }

    /**
     * Adds to dates the UTC day of every create and delete date of each history entry and of each
     * of its historic photos, skipping nulls and days already present, then sorts ascending and
     * logs them. Example: a damage created at 14:20 UTC one day and deleted two days later at
     * 09:00 UTC adds two midnights, two days apart.
     */
    private fun generateDates() {
        listHistories?.let {
            for (modelCarDamage in it) {
                checkDate(modelCarDamage.createDate)
                checkDate(modelCarDamage.deleteDate)
                val photosHistoric = modelCarDamage.photosHistoric
                for (photoData in photosHistoric!!) {
                    checkDate(photoData.createDate)
                    checkDate(photoData.deletedTime)
                }
            }
        }
        Collections.sort(dates, dateComparator)
        val dateFormat = DateUtils.getSimpleDateFormat("MM/d/yyyy hh:mm:ss a")
        for (date in dates) {
            Log.v(TAG(this), "DATE2:" + dateFormat.format(date))
        }
    }

    /**
     * Shows the state at dates[currentHistoryId]; callers pass that same index as id. The last
     * index restores editing and the live listDamages. Any earlier index makes the car view and
     * controls read-only and builds the point list from listHistories.
     */
    private fun showHistoryDamages(id: Int) {
        if (currentHistoryId == 0) {
            tvArrowLeft?.visibility = View.INVISIBLE
        } else {
            tvArrowLeft?.visibility = View.VISIBLE
        }
        tvDate?.text = dateFormat?.format(dates[currentHistoryId])
        if (currentHistoryId == dates.size - 1) {
            tvArrowRight?.visibility = View.INVISIBLE
            carView?.isReadOnly = false
            btRemove?.isEnabled = true
            btAddPhoto?.isEnabled = true
            etDescription?.isEnabled = true
            carView?.allPoints = listDamages
            onNoPointSelected()
            return
        } else {
            tvArrowRight?.visibility = View.VISIBLE
            carView?.isReadOnly = true
            btRemove?.isEnabled = false
            btAddPhoto?.isEnabled = false
            etDescription?.isEnabled = false
        }
        // Selection is cleared after isReadOnly is set, so onNoPointSelected keeps the info text
        // hidden on past days.
        onNoPointSelected()
        val list = ArrayList<ModelCarDamage>()
        val date = dates[id]
        listHistories?.let {
            for (modelCarDamage in it) {
                // One UTC calendar is reused to truncate both dates to midnight, matching how
                // checkDate stored the days in dates.
                val calendarCreate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                calendarCreate.time = modelCarDamage.createDate
                calendarCreate[Calendar.HOUR_OF_DAY] = 0
                calendarCreate[Calendar.MINUTE] = 0
                calendarCreate[Calendar.SECOND] = 0
                calendarCreate[Calendar.MILLISECOND] = 0
                val createDate = calendarCreate.time
                var deleteDate: Date? = null
                if (modelCarDamage.deleteDate != null) {
                    calendarCreate.time = modelCarDamage.deleteDate
                    calendarCreate[Calendar.HOUR_OF_DAY] = 0
                    calendarCreate[Calendar.MINUTE] = 0
                    calendarCreate[Calendar.SECOND] = 0
                    calendarCreate[Calendar.MILLISECOND] = 0
                    deleteDate = calendarCreate.time
                }
                // A history damage shows on the displayed day when, comparing UTC days, it was
                // created on or before that day and is either not deleted, deleted on a later day,
                // or created and deleted on that very day. Example: created on day 3 and deleted
                // on day 5, it shows on days 3 and 4 but not 5; created and deleted on day 3, it
                // shows only on day 3.
                if (deleteDate == null && createDate <= date
                        || deleteDate != null && deleteDate > date && createDate <= date
                        || deleteDate != null && createDate.compareTo(date) == 0 && deleteDate.compareTo(createDate) == 0) {
                    list.add(modelCarDamage)
                }
            }
        }
        Log.v(TAG(this), "listDamages first:" + date)
        for (modelCarDamage in list) {
            Log.v(TAG(this), "listDamages:" + modelCarDamage.carPlace.toString() + " desc:" + modelCarDamage.damageDescription + " create:" + modelCarDamage.createDate + " delete:" + modelCarDamage.deleteDate)
        }
        carView?.allPoints = list
    }

    /**
     * Truncates to UTC midnight and appends the day unless an equal one is already in dates; a
     * null date adds nothing. Order is not kept here; generateDates sorts afterwards.
     */
    private fun checkDate(dateInput: Date?) {
        if (dateInput == null) return
        val calendarCreate = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        calendarCreate.time = dateInput
        var exists = false
        calendarCreate[Calendar.HOUR_OF_DAY] = 0
        calendarCreate[Calendar.MINUTE] = 0
        calendarCreate[Calendar.SECOND] = 0
        calendarCreate[Calendar.MILLISECOND] = 0
        for (date in dates) {
            if (date.compareTo(calendarCreate.time) == 0) {
                exists = true
            }
        }
        if (!exists) {
            dates.add(calendarCreate.time)
        }
    }

    /**
     * On a failed fetch, the local photo files of the current points are deleted and the caller
     * gets RESULT_ERROR.
     */
    override fun onGetCarDamageServerError(errorCode: Int) {
        Log.e(TAG(this), "onGetCarDamageServerError, errorCode: $errorCode")
        dismissProgressDialog()
        removeUnusedPhotos()
        setResult(RESULT_ERROR, Intent())
        finish()
    }

    override fun onAddCarDamagePreExecute() {
        Utils.showProgressDialog(this, getString(R.string.please_wait), getString(R.string.updating_car_damages))
    }

    /**
     * Gives each local point the server id of the returned damage at the same carPlace x and y. It
     * then uploads the photosToSend of every point that has photos, tagged with that point's id.
     * Example: a returned damage at x 120, y 45 with id 987 sets id 987 on the local point there,
     * and that point's new photos are sent with damage id 987. Uploads only log their outcome; the
     * screen finishes right after starting them.
     */
    override fun onAddCarDamageSuccess(listCarDamages: List<ModelCarDamage>?, listCarDamagesDB: List<ModelCarDamageDB>?, carId: String?, ticket: String?) {
        // get car damages
        val carDamages = carView?.allPoints
        listCarDamages?.let { it ->
            for (damageFromServer in it) {
                ModelCarDamage.findDamage(carDamages, damageFromServer.carPlace.x, damageFromServer.carPlace.y)?.apply {
                    this.id = damageFromServer.id
                }
            }
        }
        // upload the new photos of the damages
        val photos: MutableList<PhotoData> = ArrayList()

        carDamages?.forEach {
            if (it.photos.isNotEmpty()) {
                it.photosToSend.forEach { photoData ->
                    photoData.modelCarDamageId = it.id
                    photos.add(photoData)
                }
            }
        }

        for (i in photos.indices) {
            AsyncSendPicture(photos[i].filePath, photos[i].modelCarDamageId, 0, 0, object : AsyncSendPictureCallback {
                override fun onAsyncSendPictureCallbackCancelled() {
                    Log.v(TAG(this), "onAsyncSendPicture")
                }

                override fun onAsyncSendPictureError(e: Exception) {
                    Log.v(TAG(this), "onAsyncSendPictureError")
                }

                override fun onAsyncSendPicturePreExecute() {
                    Log.v(TAG(this), "onAsyncSendPicturePreExecute")
                }

                override fun onAsyncSendPictureSuccess(result: PutCarPhotoResultCode) {
                    Log.v(TAG(this), "onAsyncSendPictureSuccess")
                }
            }, photos[i].isTimestampAdded).execute()
        }
        dismissProgressDialog()

        setResultAndFinish()
    }

    /**
     * Runs checkPoints, then returns the points, the history list and the no-damages flag under
     * the public DamagesActivityIntent keys. The caller can read them back with getDamages,
     * getDamagesHistory and isNoDamagesChecked.
     */
    private fun setResultAndFinish() {
        val intent = Intent()
        val damages = carView?.allPoints
        Log.v(TAG(this), "damages $damages")
        checkPoints(damages)
        intent.apply {
            putExtra(DamagesActivityIntent.KEY_EXTRA_DAMAGES, damages?.toTypedArray())
            putExtra(DamagesActivityIntent.KEY_EXTRA_DAMAGES_HISTORY, listHistories?.toTypedArray())
            putExtra(DamagesActivityIntent.KEY_EXTRA_NO_DAMAGES_CHECKED, noDamagesChecked)
        }
        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Finishes with RESULT_ERROR and an empty intent; unlike a failed fetch, this path leaves
     * local photo files in place.
     */
    override fun onAddCarDamageServerError(errorCode: Int) {
        dismissProgressDialog()
        setResult(RESULT_ERROR, Intent())
        finish()
    }

    /**
     * Builds the starting intent for one of two modes. The list constructor passes damages and
     * history in, and the result returns them. The car-id constructor makes the screen fetch and
     * upload by id.
     */
    class DamagesActivityIntent : Intent {
        constructor(context: Context?, listDamages: List<ModelCarDamage>, listDamagesHistory: List<ModelCarDamage>, info: CarDamageInfo?, defaultType: ModelCarDamage.DamageType, noDamagesChecked: Boolean) : super(context, DamagesActivity::class.java) {
            putExtra(KEY_EXTRA_DAMAGES, listDamages.toTypedArray())
            putExtra(KEY_EXTRA_DAMAGES_HISTORY, listDamagesHistory.toTypedArray())
            putExtra(KEY_EXTRA_CAR_INFO, info)
            putExtra(KEY_EXTRA_DEFAULT_TYPE, defaultType.name)
            putExtra(KEY_EXTRA_NO_DAMAGES_CHECKED, noDamagesChecked)
        }

        /**
         * No damage arrays and no no-damages flag are put here, so for this intent getDamages
         * returns an empty list and isNoDamagesChecked returns true.
         */
        constructor(context: Context?, carId: Long, info: CarDamageInfo?, defaultType: ModelCarDamage.DamageType) : super(context, DamagesActivity::class.java) {
            putExtra(KEY_EXTRA_CAR_ID, carId)
            putExtra(KEY_EXTRA_CAR_INFO, info)
            putExtra(KEY_EXTRA_DEFAULT_TYPE, defaultType.name)
        }

        companion object {
            const val KEY_EXTRA_DAMAGES = "KEY_EXTRA_DAMAGES"
            const val KEY_EXTRA_DAMAGES_HISTORY = "KEY_EXTRA_DAMAGES_HISTORY"
            const val KEY_EXTRA_NO_DAMAGES_CHECKED = "KEY_EXTRA_NO_DAMAGES_CHECKED"
            private const val KEY_EXTRA_CAR_ID = "KEY_EXTRA_CAR_ID"
            private const val KEY_EXTRA_DEFAULT_TYPE = "KEY_EXTRA_DEFAULT_TYPE"
            private const val KEY_EXTRA_CAR_INFO = "KEY_EXTRA_CAR_INFO"

            /**
             * -1 is the absent value, so a car id of -1 reads back as null and the screen behaves
             * as in list mode.
             */
            fun getCarId(intent: Intent): Long? {
                val carId = intent.getLongExtra(KEY_EXTRA_CAR_ID, -1)
                return if (carId != -1L) {
                    carId
                } else null
            }

            /**
             * Reverses the defaultType.name written by the constructors, using valueOf.
             */
            fun getDamageType(intent: Intent): ModelCarDamage.DamageType? {
                val stringExtra = intent.getStringExtra(KEY_EXTRA_DEFAULT_TYPE)
                return stringExtra?.let { ModelCarDamage.DamageType.valueOf(it) }
            }

            fun getCarDamageInfo(intent: Intent): CarDamageInfo? {
                val parcelableExtra = intent.getParcelableExtra<Parcelable>(
                    KEY_EXTRA_CAR_INFO
                )
                return parcelableExtra as CarDamageInfo?
            }

            @JvmStatic
            fun isNoDamagesChecked(intent: Intent): Boolean {
                // A missing extra reads as true.
                return intent.getBooleanExtra(KEY_EXTRA_NO_DAMAGES_CHECKED, true)
            }

            @JvmStatic
            fun getDamages(intent: Intent): ArrayList<ModelCarDamage> {
                // A missing array gives an empty list; each element is cast to ModelCarDamage.
                return intent
                    .getParcelableArrayExtra(KEY_EXTRA_DAMAGES)
                    ?.mapTo(ArrayList()) { it as ModelCarDamage }
                    ?: ArrayList()
            }

            @JvmStatic
            fun getDamagesHistory(intent: Intent): ArrayList<ModelCarDamage> {
                return intent
                    .getParcelableArrayExtra(KEY_EXTRA_DAMAGES_HISTORY)
                    ?.mapTo(ArrayList()) { it as ModelCarDamage }
                    ?: ArrayList()
            }
        }

    }

    /**
     * Carries over only the creation date and file path and always marks the timestamp as added;
     * the id stays unset.
     */
    private fun convertSpeedCheckPhoto(speedCheckPhoto: ModelCarPhoto): PhotoData {
        val photoData = PhotoData()
        photoData.creationDate = speedCheckPhoto.creationDate
        photoData.filePath = speedCheckPhoto.filePath
        photoData.isTimestampAdded = true
        return photoData
    }

    /**
     * Switches the grid between two heights. One is a single cell row, used while the show-more
     * row is visible. The other is a weight of 1 with zero height, which fills the remaining space
     * of its LinearLayout parent.
     */
    private fun changeGridHeight(oneRow: Boolean) {
        val params: LinearLayout.LayoutParams
        if (oneRow) {
            params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen.grid_cell_height)
            )
        } else {
            params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }

        gridView?.layoutParams = params
    }

    companion object {
        /**
         * Distinct from the platform's RESULT_OK (-1) and RESULT_CANCELED (0); sent on fetch or
         * upload server errors.
         */
        const val RESULT_ERROR = 2
        /**
         * Ascending order, so the newest day ends up last in dates.
         */
        private val dateComparator: Comparator<Date> = object : Comparator<Date> {
            override fun compare(o1: Date, o2: Date): Int {
                return o1.compareTo(o2)
            }
        }
        /**
         * Caps photos per point: the grid shows at most this many, the show-more fill stops there,
         * and the add-photo button opens the camera only below it.
         */
        const val MAX_PHOTO_SIZE = 2

        /**
         * Bundle keys for onSaveInstanceState. KEY_EXTRA_NO_DAMAGES_CHECKED has the same text as
         * the intent key, but the two are used in different bundles.
         */
        private const val KEY_SIS_INFO = "KEY_SIS_INFO"
        private const val KEY_EXTRA_CURRENT_HISTORY_ID = "KEY_EXTRA_CURRENT_HISTORY_ID"
        private const val KEY_EXTRA_LIST_HISTORY_DAMAGES = "KEY_EXTRA_LIST_HISTORY_DAMAGES"
        private const val KEY_EXTRA_LIST_PHOTOS = "KEY_EXTRA_LIST_PHOTOS"
        private const val KEY_EXTRA_LIST_DAMAGES = "KEY_EXTRA_LIST_DAMAGES"
        private const val KEY_EXTRA_NO_DAMAGES_CHECKED = "KEY_EXTRA_NO_DAMAGES_CHECKED"
    }

    private val buttonRemoveListener = View.OnClickListener {
        showRemoveDialog()
    }

    /**
     * Below the cap, the camera opens with request code 46 and carries the selected description in
     * carDamageInfo; at the cap, an error dialog is shown instead.
     */
    private val buttonAddPhotoListener = View.OnClickListener {
        if ((selected?.photos?.size ?: 0) < MAX_PHOTO_SIZE) {
            // take photo
            if (selected != null && carDamageInfo != null) {
                carDamageInfo?.description = selected?.damageDescription;
            }

            startActivityForResult(ValetCameraActivityIntent(this, null, carDamageInfo), 46)
        } else {
            val fragment = CustomDialogFragment(2, getString(R.string.error), getString(R.string.too_many_damages))
            fragment.show(supportFragmentManager, fragment.tag)
        }
    }

    private val descriptionTextWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

        }

        // Only afterTextChanged acts. Every change writes the whole text to the selected point,
        // marks it edited and stamps the current user; with no selection, text changes are
        // ignored.
        override fun afterTextChanged(editable: Editable) {
            selected?.let {
                selected?.damageDescription = editable.toString()
                selected?.setIsEdited(true)
                selected?.valEmployeeId = Utils.getUserOrNull()
            }
        }
    }
}
