/*
 * Event wrapping one CarData; as a data class, events with equal cars are equal.
 */
package k2m.koli.utils.events

import k2m.koli.CarData

data class AddCarToInventoryEvent(
        val carData: CarData
)
