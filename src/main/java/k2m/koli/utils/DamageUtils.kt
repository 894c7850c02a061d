/*
 * Maps damage positions onto the 3x3 zone grid and thins out crowded zones. getViewZones rescales
 * the server grid from DamageConfig to a view size and also returns the grid line positions.
 * getZone and assignPointsToZones sort damages into zones, and moveFromGap keeps a centred bitmap
 * inside its zone. merge splits damages into arrivals and all other types, then buckets each group
 * by server zone. Where a zone holds more than two live damages, the rest are folded into the two
 * damages farthest apart and flagged deleted. The ModelCarDamage objects passed to merge are
 * changed in place.
 */
package k2m.koli.utils

import android.graphics.Point

import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

import pl.selvario.model.ModelCarDamage
import pl.selvario.model.PhotoData
import pl.selvario.model.Zone

/**
 * Klasa narzędziowa z metodami użytecznymi dla modułu szkód
 */
object DamageUtils {


    /**
     * Funckja zwraca zoney, które są pomnniejszone/powiększone w stosunku
     * do strefa ze średzy config, jak wymagane jest przez wymiary kontenera
     */
    fun getViewZones(width: Int, height: Int): Triple<ArrayList<Zone>, ArrayList<Int>, ArrayList<Int>> {
        val outZones = arrayListOf<Zone>()
        // When the size equals the server size, the same Zone objects are added rather than new
        // ones, so clearing or filling their point lists also affects DamageConfig.serverZones.
        if (width == DamageConfig.serverWidth && height == DamageConfig.serverHeight) {
            for (baseZone in DamageConfig.serverZones) {
                outZones.add(baseZone)
            }
        } else {
            for (baseZone in DamageConfig.serverZones) {
                val scaledTopLeft = scalePointToView(baseZone.topLeft, width, height)
                val scaledBottomRight = scalePointToView(baseZone.bottomRight, width, height)
                outZones.add(Zone(baseZone.id, scaledTopLeft, scaledBottomRight))
            }
        }

        // These are the grid line positions: 0, the right edges of zones 0 and 1, and the full
        // width. For y they are 0, the bottoms of zones 0 and 3, and the full height. For width
        // 268 the x lines are 0, 87, 174 and 268.
        val xPoints = arrayListOf(0, outZones[0].bottomRight.x, outZones[1].bottomRight.x, width)
        val yPoints = arrayListOf(0, outZones[0].bottomRight.y, outZones[3].bottomRight.y, height)
        return Triple(outZones, xPoints, yPoints)
    }

    private fun scalePointToView(point: Point, width: Int, height: Int): Point {
        // Scales each coordinate by its ratio to the server size, then rounds. For width 1072, x
        // 174 maps to 348 and x 175 maps to 350, so neighbouring scaled zones can be a pixel
        // apart.
        val x = (width * (point.x.toFloat() / DamageConfig.serverWidth)).roundToInt()
        val y = (height * (point.y.toFloat() / DamageConfig.serverHeight)).roundToInt()
        return Point(x, y)
    }

    private fun getGapSize(bitmapWidth: Int?, bitmapHeight: Int?): Pair<Int, Int> {
        // Returns half of each bitmap dimension using integer division, or 0 when the size is
        // null; a width of 51 gives 25.
        return Pair(bitmapWidth?.div(2) ?: 0, bitmapHeight?.div(2) ?: 0)
    }

    /**
     * Przesuwa punkt tak, aby bitmapa o podanych wymiarach, wyśrodkowana
     * w tym punkcie, nie wychodziła poza granice strefy.
     */
    fun moveFromGap(point: Point, zone: Zone, width: Int?, height: Int?): Pair<Int, Int> {
        val (gapWidth, gapHeight) = getGapSize(width, height)
        val outX = when {
            // The right edge is tested before the left, so a bitmap wider than its zone is pinned
            // against the right side. For a zone spanning x 0..174 with gap 20: x 165 becomes 154,
            // x 10 becomes 20, and x 100 stays as it is. y works the same way.
            point.x + gapWidth >= zone.bottomRight.x -> zone.bottomRight.x - gapWidth
            point.x - gapWidth <= zone.topLeft.x -> zone.topLeft.x + gapWidth
            else -> point.x
        }
        val outY = when {
            point.y + gapHeight >= zone.bottomRight.y -> zone.bottomRight.y - gapHeight
            point.y - gapHeight <= zone.topLeft.y -> zone.topLeft.y + gapHeight
            else -> point.y
        }
        return Pair(outX, outY)
    }

    fun getZone(point: Point?, zones: ArrayList<Zone>): Zone {
        // A null point is tested as (0, 0). When no zone matches, the first zone is returned, so
        // an empty list throws.
        return zones.firstOrNull { it.isInZone(point ?: Point()) } ?: zones[0]
    }

    fun getZone(point: Point?, zones: List<Zone>): Zone {
        return zones.firstOrNull { it.isInZone(point ?: Point()) } ?: zones[0]
    }


    /**
     * Pitagoras
     */
    private fun getDistance(pointA: Point, pointB: Point): Double {
        // Straight-line distance; (0, 0) to (3, 4) gives 5.0.
        return sqrt((pointB.x - pointA.x.toDouble()).pow(2) + (pointB.y - pointA.y.toDouble()).pow(2))
    }

    /**
     * Compares every ordered pair of unequal elements, so the cost grows with the square of the
     * list size. A pair must beat a maximum that starts at 0, so the result is null when all
     * positions coincide. On ties, the first pair found is kept.
     */
    private fun findFarthest(points: ArrayList<ModelCarDamage>): Pair<ModelCarDamage, ModelCarDamage>? {
        var maxDistance = 0.0
        var farthestPair: Pair<ModelCarDamage, ModelCarDamage>? = null

        for (point1 in points) {
            for (point2 in points) {
                if (point1 != point2) {
                    val distance = getDistance(point1.carPlace, point2.carPlace)
                    if (distance > maxDistance) {
                        maxDistance = distance
                        farthestPair = Pair(point1, point2)
                    }
                }
            }
        }

        return farthestPair
    }

    /**
     * Arrival damages come first in the result, followed by all other types. Each group is merged
     * separately, so an arrival never absorbs a damage of another type.
     */
    fun merge(damages: ArrayList<ModelCarDamage>): ArrayList<ModelCarDamage> {
        val inList = arrayListOf<ModelCarDamage>()
        val outList = arrayListOf<ModelCarDamage>()
        for (damage in damages) {
            if (damage.damageType == ModelCarDamage.DamageType.ARRIVAL) {
                inList.add(damage)
            } else {
                outList.add(damage)
            }
        }

        val result = arrayListOf<ModelCarDamage>()
        result.addAll(mergeDamages(inList))
        result.addAll(mergeDamages(outList))

        return result
    }

    //TODO: optimize this
    private fun mergeDamages(damages: ArrayList<ModelCarDamage>): ArrayList<ModelCarDamage> {
        // Buckets damages by the server zones, so carPlace is read in server coordinates. The nine
        // buckets are indexed by zone id, which depends on the ids being 0 to 8.
        val zones = DamageConfig.serverZones

        val dmgs = List(9) { ArrayList<ModelCarDamage>() }
        for (damage in damages) {
            dmgs[getZone(damage.carPlace, zones).id].add(damage)
        }
        val outList = arrayListOf<ModelCarDamage>()
        for (damageListInZone in dmgs) {
            val noDeletedDamageListInZone = ArrayList(damageListInZone.filter { !it.isDeleted })
            when {
                // A zone with at most two live damages passes through unchanged, deleted ones
                // included. In this branch only live damages are output, so damages already marked
                // deleted in the zone are left out of the result.
                noDeletedDamageListInZone.size > 2 -> {
                    val farthest = findFarthest(noDeletedDamageListInZone)
                    if (farthest == null) {
                        outList.addAll(damageListInZone)
                        continue
                    }
                    val (spot1, spot2) = farthest
                    // The two farthest damages become anchors and are removed from the candidates
                    // by equals.
                    noDeletedDamageListInZone.removeAll(listOf(spot1, spot2))
                    val merged = arrayListOf<ModelCarDamage>()
                    for (spot in noDeletedDamageListInZone) {
                        val distanceToSpot1 = getDistance(spot.carPlace, spot1.carPlace)
                        val distanceToSpot2 = getDistance(spot.carPlace, spot2.carPlace)
                        // Each remaining damage joins the nearer anchor, and ties go to spot2.
                        // With anchors at (0,0) and (100,0), a damage at (10,0) joins the first.
                        // Absorbed damages stay in the output but are flagged deleted.
                        if (distanceToSpot1 < distanceToSpot2) {
                            merge(spot1, spot)
                            spot.isDeleted = true
                            merged.add(spot)
                        } else {
                            merge(spot2, spot)
                            spot.isDeleted = true
                            merged.add(spot)
                        }
                    }
                    outList.addAll(listOf(spot1, spot2))
                    outList.addAll(merged)
                }
                else -> outList.addAll(damageListInZone)
            }
        }
        return outList
    }

    private fun merge(target: ModelCarDamage, carDamageToMerge: ModelCarDamage) {
        // Appends the absorbed description to the target's with a newline between them, or uses it
        // alone when the target's is blank; "a" then "b" gives "a\nb". A blank absorbed
        // description leaves the target unchanged.
        carDamageToMerge.damageDescription.let {
            if (!it.isNullOrBlank()) {
                when {
                    target.damageDescription.isNullOrBlank() -> target.damageDescription = ""
                    else -> target.damageDescription = target.damageDescription + "\n"
                }
                target.damageDescription = target.damageDescription + carDamageToMerge.damageDescription
            }
        }
        // The photo list is rebuilt only when the absorbed damage has photos. It holds the
        // target's photos first, then the absorbed ones, and skips any photo whose nonzero id is
        // already present. Photos with id 0 are always kept.
        if (!carDamageToMerge.photos.isNullOrEmpty()) {
            val photos = arrayListOf<PhotoData>()
            for (photo in target.photos ?: listOf<PhotoData>()) {
                if (photo.id != 0L && photos.any { it.id == photo.id }) continue
                photos.add(photo)
            }
            for (photo in carDamageToMerge.photos ?: listOf<PhotoData>()) {
                if (photo.id != 0L && photos.any { it.id == photo.id }) continue
                photos.add(photo)
            }
            target.photos = photos
        }
    }

    fun getDamagesCount(damages: ArrayList<ModelCarDamage>?): Int {
        // Counts only damages not flagged deleted; a null list gives 0.
        return damages?.count { !it.isDeleted } ?: 0
    }

    fun assignPointsToZones(points: ArrayList<ModelCarDamage>, zones: List<Zone>) {
        // Every zone's lists are cleared first, so repeated calls do not pile up entries.
        zones.forEach {
            it.arrivalPointList.clear()
            it.checkoutPointList.clear()
        }
        for (point in points) {
            // Deleted damages are skipped. Arrivals go to arrivalPointList and every other type to
            // checkoutPointList. A damage that matches no zone lands in the first zone.
            if (point.isDeleted) continue
            when {
                (point.damageType == ModelCarDamage.DamageType.ARRIVAL) -> getZone(point.carPlace, zones).arrivalPointList.add(
                    point
                )
                else -> getZone(point.carPlace, zones).checkoutPointList.add(point)
            }
        }
    }

}
