/*
 * Draws damage markers over a car picture in an ImageView, splits the view into zones with painted
 * lines, and lets the user add markers by double tap, select them by touch, drag them within their
 * zone and remove them. Touch events pass through a GestureDetector that calls back into this
 * view, and selection changes are reported through CarViewCallback. Points are held in view
 * coordinates: setupPoints scales incoming points from the pixel size of car.png to the view size,
 * getAllPoints scales copies back, and changePointsLocation rescales them when the view is
 * resized, using oldWidth and oldHeight as the size the points currently refer to. Zones are
 * rebuilt and points reassigned to them on every onDraw, so zone checks in gesture handlers use
 * the layout of the last drawn frame. Points, the selection index, the size and the default type
 * survive recreation through SavedState.
 */
package k2m.koli.carpic

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager

import java.io.IOException

import k2m.koli.R
import k2m.koli.camera.AsyncDeleteFiles
import k2m.koli.dialog.CustomDialogFragment
import k2m.koli.utils.BitmapUtils
import k2m.koli.utils.DamageUtils
import k2m.koli.utils.TAG
import k2m.koli.utils.Utils

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import pl.selvario.model.ModelCarDamage
import pl.selvario.model.Zone

class CarView : ImageView, GestureDetector.OnGestureListener, ICarView,
        GestureDetector.OnDoubleTapListener {

    /**
     * Holds every marker, including those flagged isDeleted; deleted ones are skipped when drawing
     * and hit-testing but stay in the list so getAllPoints still returns them.
     */
    private var points: MutableList<ModelCarDamage> = ArrayList()
    private var detector: GestureDetector? = null
    private var fragmentManager: FragmentManager? = null
    private var selectedPoint: ModelCarDamage? = null
    private var callback: CarViewCallback? = null
    /**
     * Type given to points created by double tap; it also decides whether the arrival or the
     * checkout list of a zone is checked against the limit of two.
     */
    private var defaultPoint: ModelCarDamage.DamageType = ModelCarDamage.DamageType.ARRIVAL
    /**
     * setSelectedPoint stores the selected point's own carPlace object here, and an in-zone scroll
     * replaces it with a new Point; it is null whenever nothing is selected.
     */
    private var lastValid: Point? = null      //stores last valid position of selected Point

    /**
     * Cache of decoded marker icons keyed by drawable resource id, filled in advance by
     * loadPointBitmaps and on demand by getBitmap.
     */
    private val bitmaps = SparseArray<Bitmap>()
    /**
     * Emptied and refilled by setupZones on every draw, so it reflects the zone layout and point
     * assignment of the last frame.
     */
    private val zonesWithPoints = ArrayList<Zone>()
    /**
     * Together with oldHeight, this is the view size that point coordinates are relative to; zero
     * means no size has been recorded yet, which makes onSizeChanged call setupPoints instead of
     * rescaling.
     */
    private var oldWidth = 0
    private var oldHeight = 0
    private var readOnly = false
    /**
     * When true, onTouchEvent consumes every event without handing it to the detector, so nothing
     * can be selected, added or dragged.
     */
    private var blockPointsSelection = false
    /**
     * Decides whether a touch down that hits no marker clears the current selection.
     */
    private var selectNoPointOnTouch = false

    /**
     * Paint used only for the zone lines drawn in setupZones.
     */
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.red)
        strokeWidth = 3f
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init(context)
    }

    /**
     * The Parcel constructor must read fields in exactly the order writeToParcel writes them:
     * damages, selected index, width, height, the flag as a string, then the type name.
     */
    private class SavedState : View.BaseSavedState {
        var damages: MutableList<ModelCarDamage>? = null
        var selectedIndex = -1
        var width = 0
        var height = 0
        var selectNoPointOnTouch = false
        var defaultPointType: String? = null

        constructor(superState: Parcelable?) : super(superState)

        constructor(`in`: Parcel) : super(`in`) {
            val modelCarDamages = `in`.readParcelableArray(ModelCarDamage::class.java.classLoader)
            // A null array read from the parcel becomes an empty list, so damages is never null
            // after reading.
            damages = if (modelCarDamages != null) {
                val tList = ArrayList<ModelCarDamage>(modelCarDamages.size).apply {
                    if (modelCarDamages.isNotEmpty()) modelCarDamages.mapTo(this) { it as ModelCarDamage }
                }
                tList
            } else {
                ArrayList()
            }

            selectedIndex = `in`.readInt()
            width = `in`.readInt()
            height = `in`.readInt()
            // The flag is stored as the text "true" or "false"; toBoolean returns false for any
            // other text, including null.
            selectNoPointOnTouch = `in`.readString().toBoolean()
            defaultPointType = `in`.readString()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            // A null damages list is written as a null array, which the Parcel constructor turns
            // back into an empty list.
            val array = damages?.toTypedArray()
            dest.writeParcelableArray(array, 0)
            dest.writeInt(selectedIndex)
            dest.writeInt(width)
            dest.writeInt(height)
            dest.writeString(selectNoPointOnTouch.toString())
            dest.writeString(defaultPointType)
        }

        override fun describeContents(): Int { return 0 }

        companion object CREATOR : Parcelable.Creator<SavedState> {

            override fun createFromParcel(parcel: Parcel) = SavedState(parcel)
            override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
        }
    }

    override fun setSelectNoPointOnTouch(selectNoPointOnTouch: Boolean) {
        this.selectNoPointOnTouch = selectNoPointOnTouch
    }

    /**
     * Does nothing in read-only mode. The zone is found from the tap position, and a new point is
     * added only while that zone holds fewer than two points of the matching kind; every
     * non-ARRIVAL type counts against checkoutPointList. For example, with ARRIVAL as default and
     * two arrival points already in the zone, the error dialog is shown instead. Zone lists come
     * from the last draw, so a point added since then is counted only after the next onDraw.
     */
    override fun onDoubleTap(motionEvent: MotionEvent): Boolean {
        if (!readOnly) {
            val x = motionEvent.x
            val y = motionEvent.y
            val zone = DamageUtils.getZone(Point(x.roundToInt(), y.roundToInt()), zonesWithPoints)

            //only add a point while the zone has fewer than 2 points of the current type
            if (defaultPoint == ModelCarDamage.DamageType.ARRIVAL && zone.arrivalPointList.size < 2
                    || defaultPoint != ModelCarDamage.DamageType.ARRIVAL && zone.checkoutPointList.size < 2) {

                val damage = createNewDamage(x, y, zone)
                points.add(damage)
                setSelectedPoint(damage)
                lastValid = selectedPoint?.carPlace
                invalidate()

            } else {
                // The dialog needs a manager from addFragmentManager; without one a rejected
                // double tap gives no feedback.
                fragmentManager?.let {
                    val dialog = CustomDialogFragment(2, context.getString(
                            R.string.error), context.getString(R.string.three_damages_error_message))
                    dialog.show(it, "CustomDialogFragment")
                }
            }
        }
        // Returning false leaves the double tap unconsumed, which has no effect here because
        // onTouchEvent ignores the detector's result.
        return false
    }

    override fun addCallback(callback: CarViewCallback) {
        this.callback = callback
    }

    override fun addFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    //create a Damage at specified place on the car
    private fun createNewDamage(x: Float, y: Float, zone: Zone): ModelCarDamage {
        // The selected icon is measured because the new point becomes the selected one straight
        // away; its size is passed with the tap position and zone to DamageUtils.moveFromGap,
        // whose returned pair becomes the point's position.
        val bitmap = getBitmap(defaultPoint.selectedDrawable)

        val pair = DamageUtils.moveFromGap(Point(x.roundToInt(), y.roundToInt()), zone, bitmap?.width,
                bitmap?.height)

        val px = pair.first
        val py = pair.second

        val damage = ModelCarDamage().apply {
            carPlace = Point(px, py)
            damageType = defaultPoint
            damageDescription = ""
            setIsEdited(true)
            valEmployeeId = Utils.getUserOrNull()
        }
        return damage
    }

    /**
     * Called when onSizeChanged() is called (view size is known or changed) -> changes points location.
     *
     * @param width     - current width.
     * @param height    - current height.
     */
    private fun changePointsLocation(width: Int, height: Int) {
        for (damage in points) {
            val point = damage.carPlace
            val xRatio = point.x.toFloat() / oldWidth
            val yRatio = point.y.toFloat() / oldHeight
            point.x = (width * xRatio).roundToInt()
            point.y = (height * yRatio).roundToInt()
        }
        this.oldWidth = width
        this.oldHeight = height
    }

    /**
     * Returns All points with respect to image dimensions.
     *
     * @return List of points.
     */
    override fun getAllPoints(): List<ModelCarDamage> {

        try {
            //gets bitmap dimensions
            val dimension = BitmapUtils.getBitmapDimensions(context, Companion.CAR_FILENAME)
            val width = dimension[0]
            val height = dimension[1]

            //gets View dimensions
            val vWidth = this.width
            val vHeight = this.height
            val newPoints: MutableList<ModelCarDamage> = ArrayList(points.size)
            //if view size equals bitmap size, points are copied unchanged
            if (width == vWidth && height == vHeight) {
                for (model in points) {
                    val tModel = model.copy()
                    newPoints.add(tModel)
                }
            } else {
                //recalculate point position
                Log.i(TAG(), "getAllPoints: different dimens, changing points location")

                for (model in points) {
                    val tModel = model.copy()
                    val point = tModel.carPlace

                    val xRatio = point.x.toFloat() / vWidth
                    val yRatio = point.y.toFloat() / vHeight

                    point.x = (xRatio * width).roundToInt()
                    point.y = (yRatio * height).roundToInt()
                    newPoints.add(tModel)
                }
            }
            return newPoints

        } catch (e: IOException) {
            Log.e(TAG(), e.message, e)
        }
        return emptyList()
    }

    /**
     * Input points are expected in car image coordinates. They are copied, the selection is
     * cleared with an onNoPointSelected callback, and setupPoints converts them to view
     * coordinates and selects the first one; if the view has no size yet, that work happens in
     * onSizeChanged, which calls setupPoints while oldWidth or oldHeight is still zero.
     */
    override fun setAllPoints(listDamages: List<ModelCarDamage>) {
        points.clear()
        setNoPointSelected()
        for (tmpPoint in listDamages) {
            points.add(tmpPoint.copy())
        }

        Log.v(TAG(), "width:" + width + " heigth:" + height)
        setupPoints(width, height)

        invalidate()
    }

    /**
     * A touch hits a marker when it is closer than one full icon width and one full icon height to
     * the marker centre, so the hit box is twice the icon size in each direction. The first hit in
     * list order wins, and the callback fires only when the selection changes. The unselected icon
     * is measured and must decode to a bitmap, or the non-null assertion throws.
     */
    private fun findSelectedPoint(e: MotionEvent): Boolean {
        val x = e.x
        val y = e.y

        for (model in points) {
            if (!model.isDeleted()) {
                val point = model.carPlace
                val bitmap = getBitmap(model.damageType.drawable)

                val xDiff = abs(x - point.x)

                if (xDiff < bitmap!!.width && abs(y - point.y) < bitmap.height) {
                    if (selectedPoint != model) {
                        setSelectedPoint(model)
                    }
                    return true
                }
            }
        }
        return false
    }

    private fun init(context: Context) {
        // In the layout editor no detector is created, so touches are ignored there.
        if (!isInEditMode) {
            detector = GestureDetector(context, this)
            detector?.setOnDoubleTapListener(this)
            loadPointBitmaps(defaultPoint)
        }
    }

    /**
     * Decodes both the normal and the selected icon of a type ahead of use, skipping any already
     * cached.
     */
    private fun loadPointBitmaps(type: ModelCarDamage.DamageType) {
        var icon = type.drawable
        if (bitmaps.get(icon) == null) {
            val bitmap = BitmapFactory.decodeResource(resources, icon)
            bitmaps.put(icon, bitmap)
        }

        icon = type.selectedDrawable
        if (bitmaps.get(icon) == null) {
            val bitmap = BitmapFactory.decodeResource(resources, icon)
            bitmaps.put(icon, bitmap)
        }
    }

    private val isPointSelected: Boolean
        get() = selectedPoint != null

    /**
     * Zones are rebuilt before the markers are drawn. Each icon is centred on its carPlace: a 40
     * by 40 icon at (100, 200) is drawn from (80, 180). The selected point uses its type's
     * selected drawable.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        setupZones(canvas, false)
        if (points.isNotEmpty()) {
            for (model in points) {
                if (!model.isDeleted()) {
                    val point = model.carPlace
                    var icon: Bitmap? = null
                    if (model === selectedPoint) {
                        icon = getBitmap(model.damageType.selectedDrawable)
                    } else {
                        icon = getBitmap(model.damageType.drawable)
                    }
                    if (icon != null) //Point can be an empty Pin without bitmap on photo
                        canvas.drawBitmap(icon, point.x.toFloat() - icon.width / 2, point.y.toFloat() - icon.height / 2, null)
                }
            }
        }
    }

    //draw zone lines on canvas
    private fun setupZones(canvas: Canvas, showOutlines: Boolean) {
        zonesWithPoints.clear()             //clear zones

        val zoneData = DamageUtils.getViewZones(width, height)  //gets zones and line X and Y coordinates
        val listX: List<Zone> = zoneData.first
        val listY: MutableList<Int> = zoneData.second
        val listX2: MutableList<Int> = zoneData.third

        zonesWithPoints.addAll(listX)       //new Zone objects

        // A new list with the same point objects is passed, so assignment cannot change the view's
        // own list.
        DamageUtils.assignPointsToZones(ArrayList(points), zonesWithPoints)     //assign current points for the new zone list

        if (!showOutlines) {                //remove zone edges (x=0, x=width...)
            listY.removeAll(arrayListOf(0, width))
            listX2.removeAll(arrayListOf(0, height))
        }
        for (x in listY) {              //draw line
            val xSymbol = if (x == 0) 1f else (x - 1).toFloat()
            canvas.drawLine(xSymbol, 0f, xSymbol, height.toFloat(), paint)
        }

        for (y in listX2) {
            val ySymbol = if (y == 0) 1f else (y - 1).toFloat()
            canvas.drawLine(0f, ySymbol, width.toFloat(), ySymbol, paint)
        }
    }

    /**
     * Decodes on first use and caches the result; a null decode result is stored but reads back as
     * absent, so decoding is retried on the next call.
     */
    private fun getBitmap(icon: Int): Bitmap? {

        var bitmap: Bitmap?
        if (bitmaps.get(icon) != null) {
            bitmap = bitmaps.get(icon)
        } else {
            bitmap = BitmapFactory.decodeResource(resources, icon)
            bitmaps.put(icon, bitmap)
        }
        return bitmap
    }

    //region override methods

    override fun onLongPress(e: MotionEvent) {
        // Selection is made on ACTION_DOWN in onTouchEvent, which has run by the time the detector
        // reports a long press.
        if (isPointSelected) {
            callback?.onPointLongPress()
        }
    }

    /**
     * The first non-zero size goes to setupPoints, which converts from image coordinates; later
     * size changes rescale proportionally from the previous size. After a restore, oldWidth and
     * oldHeight hold the saved size, so restored points are rescaled from it.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        Log.v(TAG(), "w:$w h:$h oldw:$oldw oldh:$oldh")
        super.onSizeChanged(w, h, oldw, oldh)
        //if (setup is done
        if (oldWidth != 0 && oldHeight != 0) {
            //if(sizes has been Changed
            if (oldWidth != w || oldHeight != h) {
                changePointsLocation(w, h)
            }
        } else {
            setupPoints(w, h)
        }
    }

    override fun onRestoreInstanceState(state: Parcelable) {
        val saved = state as SavedState
        super.onRestoreInstanceState(saved.superState)

        points = saved.damages ?: ArrayList()

        val index = saved.selectedIndex
        // The selection is restored only if a callback is already registered; otherwise no point
        // is selected. lastValid is not set here.
        if (index != -1 && callback != null) {
            selectedPoint = points[index]
            callback?.onPointSelected(selectedPoint)
        }

        oldHeight = saved.height
        oldWidth = saved.width

        selectNoPointOnTouch = saved.selectNoPointOnTouch
        defaultPoint = ModelCarDamage.DamageType.valueOf(saved.defaultPointType ?: "")
    }

    /**
     * The live points list is stored, and the selected index is found by identity, staying -1 when
     * nothing is selected. The saved size becomes oldWidth and oldHeight on restore.
     */
    override fun onSaveInstanceState(): Parcelable {
        val superParcelable = super.onSaveInstanceState()
        val state = SavedState(superParcelable)
        state.damages = points
        if (selectedPoint != null) {
            for (i in points.indices)
                if (selectedPoint === points[i]) {
                    state.selectedIndex = i
                    break
                }
        }
        state.width = width
        state.height = height
        state.selectNoPointOnTouch = selectNoPointOnTouch
        state.defaultPointType = defaultPoint.name
        return state
    }

    /**
     * Move point over the Car
     */
    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        if (isPointSelected && selectedPoint != null && 0L == selectedPoint!!.id) {

            // get start position in limited (from 0 to image size) coordinates
            val startX = min(max(0f, e1.x), width.toFloat())
            val startY = min(max(0f, e1.y), height.toFloat())

            //current position limited in the same way
            val currentX = min(max(0f, e2.x), width.toFloat())
            val currentY = min(max(0f, e2.y), height.toFloat())

            val startZone = DamageUtils.getZone(selectedPoint?.carPlace, zonesWithPoints)
            val currentZone = DamageUtils.getZone(Point(currentX.roundToInt(), currentY.roundToInt()),
                    zonesWithPoints)

            if (startZone.id == currentZone.id) {
                val bitmap = getBitmap(selectedPoint?.damageType?.selectedDrawable ?: 0)

                val pair = DamageUtils.moveFromGap(Point(currentX.roundToInt(), currentY.roundToInt()), currentZone,
                        bitmap?.width, bitmap?.height)

                val px = pair.first
                val py = pair.second

                lastValid = Point(px, py)
                selectedPoint?.carPlace?.set(px, py)

            } else {
                //use the last valid position
                selectedPoint?.carPlace?.set(lastValid?.x ?: startX.roundToInt(),
                        lastValid?.y ?: startY.roundToInt())
            }
            invalidate()
            return true
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true consumes the event while nothing reaches the detector.
        if (blockPointsSelection) return true

        // The detector sees every event before the hit test, and its result is ignored.
        detector?.onTouchEvent(event)
        return when (event.action) {
            // ACTION_DOWN is always consumed so the following move and up events keep coming to
            // this view; a miss clears the selection only if something was selected and
            // selectNoPointOnTouch is set.
            MotionEvent.ACTION_DOWN -> {
                val isSelected = isPointSelected
                val selected = findSelectedPoint(event)

                if (isSelected && !selected && selectNoPointOnTouch) {
                    setNoPointSelected()
                }

                invalidate()
                true
            }

            else -> super.onTouchEvent(event)
        }
    }

    override fun removeCallbacks() {
        callback = null
    }

    /**
     * A point with id 0 is dropped from the list and its photo files are deleted in the
     * background; any other point is flagged deleted and stamped as edited so getAllPoints still
     * reports it. The callback then receives onNoPointSelected even if nothing was selected.
     */
    override fun removeSelectedPoint() {
        // this point was created by user
        if (selectedPoint != null && selectedPoint!!.id == 0L) {
            points.remove(selectedPoint!!)
            AsyncDeleteFiles(selectedPoint?.getPhotoFiles(), context).execute()
        } else {  // this point was retrieved from DB, we need to mark it as deleted
            selectedPoint?.isDeleted = true
            setSelectedPointToEdited()
        }
        setNoPointSelected()
        invalidate()
    }

    /**
     * Preloads the new type's icons so double tap and drawing find them cached.
     */
    override fun setDefaultDamageType(damageType: ModelCarDamage.DamageType) {
        this.defaultPoint = damageType
        loadPointBitmaps(defaultPoint)
    }

    override fun setReadOnly(readOnly: Boolean) {
        this.readOnly = readOnly
    }

    override fun isReadOnly(): Boolean {
        return readOnly
    }

    /**
     * Posted to the view's message queue, so deselection and redraw run later on the UI thread
     * rather than immediately.
     */
    override fun deselectAllPoints() {
        post {
            setNoPointSelected()
            invalidate()
        }
    }

    override fun blockPointsSelection(blockPointsSelection: Boolean) {
        this.blockPointsSelection = blockPointsSelection
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {

    }

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        return false
    }

    /**
     * Sets selected point Edited = true.
     */
    override fun setSelectedPointToEdited() {
        if (selectedPoint != null) {
            selectedPoint?.setIsEdited(true)
            selectedPoint?.valEmployeeId = Utils.getUserOrNull()
        }
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        return false
    }

    /**
     * Notifies the callback even when nothing was selected before.
     */
    private fun setNoPointSelected() {
        lastValid = null
        selectedPoint = null
        callback?.onNoPointSelected()
    }

    private fun setSelectedPoint(model: ModelCarDamage) {
        lastValid = model.carPlace
        selectedPoint = model
        callback?.onPointSelected(selectedPoint)
    }

    /**
     * Change points position according to view/image size differences.
     * @param width     - View width
     * @param height    - View height
     */
    private fun setupPoints(width: Int, height: Int) {
        if (points.isNotEmpty() && width != 0 && height != 0) {

            val dimension: IntArray = try {
                BitmapUtils.getBitmapDimensions(context, CAR_FILENAME)
            } catch (e: IOException) {
                Log.e(TAG(), e.message, e)
                return
            }

            val bitmapWidth = dimension[0]
            val bitmapHeight = dimension[1]

            //if (size of the View and the bitmap differs -> change points location
            if (width != bitmapWidth || height != bitmapHeight) {
                for (damage in points) {
                    val point = damage.carPlace
                    val xRatio = point.x.toFloat() / bitmapWidth
                    val yRatio = point.y.toFloat() / bitmapHeight

                    point.x = (xRatio * width).roundToInt()
                    point.y = (yRatio * height).roundToInt()
                }
            }
            if (selectedPoint == null) {
                setSelectedPoint(points[0])
            }
        }
        // Points added later are in view coordinates, so the size is recorded even without points.
        if (width != 0 && height != 0) {
            this.oldWidth = width
            this.oldHeight = height
        }
    }

    override fun onSingleTapConfirmed(motionEvent: MotionEvent): Boolean {
        return false
    }

    override fun onDoubleTapEvent(motionEvent: MotionEvent): Boolean {
        return false
    }
    //endregion

    companion object {
        /**
         * The pixel size of this image defines the coordinate space of points passed in through
         * setAllPoints and returned by getAllPoints.
         */
        private const val CAR_FILENAME = "car.png"
    }
}
