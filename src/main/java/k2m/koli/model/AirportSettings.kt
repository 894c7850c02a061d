/*
 * Airport options: private planes are off by default, and the mutable airline list starts empty.
 */
package k2m.koli.model

data class AirportSettings(var isPrivatePlanesEnabled: Boolean = false,
                           var availableAirlines: MutableList<Long> = mutableListOf()) {

    companion object {
        const val PRIVATE_PLANE = "Private Plane"
    }
}
