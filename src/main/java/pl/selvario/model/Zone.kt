/*
 * Describes a numbered rectangle by its corners, with damage lists for arrival and checkout, and
 * tests whether a point lies inside it.
 */
package pl.selvario.model

import android.graphics.Point

import java.util.ArrayList

data class Zone(
    val id: Int,
    val topLeft: Point,
    val bottomRight: Point,
    val arrivalPointList: ArrayList<ModelCarDamage> = arrayListOf(),
    val checkoutPointList: ArrayList<ModelCarDamage> = arrayListOf<ModelCarDamage>()
) {

    /**
     * Edges count as inside, so corners (0,0) and (10,10) include (10,5).
     */
    fun isInZone(point: Point) =
        if (topLeft.x <= point.x && bottomRight.x >= point.x && topLeft.y <= point.y && bottomRight.y >= point.y) {
            true
        } else false

}
