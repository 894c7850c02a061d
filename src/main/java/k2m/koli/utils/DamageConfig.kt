/*
 * Holds the 536 by 463 server damage-image size and its split into nine zones: a 3x3 grid with ids
 * 0 to 8, numbered row by row from the top left.
 */
package k2m.koli.utils

import android.graphics.Point

import pl.selvario.model.Zone

object DamageConfig {
    const val serverWidth = 536
    const val serverHeight = 463

    /**
     * Columns span x 0–174, 175–348 and 349–536; rows span y 0–149, 150–313 and 314–463.
     */
    val serverZones = arrayListOf(
        Zone(0, Point(0, 0), Point(174, 149)),
        Zone(1, Point(175, 0), Point(348, 149)),
        Zone(2, Point(349, 0), Point(536, 149)),
        Zone(3, Point(0, 150), Point(174, 313)),
        Zone(4, Point(175, 150), Point(348, 313)),
        Zone(5, Point(349, 150), Point(536, 313)),
        Zone(6, Point(0, 314), Point(174, 463)),
        Zone(7, Point(175, 314), Point(348, 463)),
        Zone(8, Point(349, 314), Point(536, 463))
    )
}
