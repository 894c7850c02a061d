/*
 * Groups a fixed set of labelled statistic fields (car counts, average delivery time, peak count
 * with its time, and first and last check-in details) and registers each one in a single list at
 * construction, so they can be walked in a fixed order.
 */
package k2m.koli.model

import java.util.ArrayList

class ModelCounters {

    /**
     * Holds the same field objects as the properties below, added once in init; assigning a new
     * object to a property later does not update this list.
     */
    var list: ArrayList<FieldBase<*>> = ArrayList()
    var startingCars: FieldInt = FieldInt("Starting Cars")
    var carsCheckedIn: FieldInt = FieldInt("Cars Checked IN")
    var carsTransferedIn: FieldInt = FieldInt("Cars Transferred IN")
    var carsTransferedOut: FieldInt = FieldInt("Cars Transferred OUT")
    var carsCheckedOut: FieldInt = FieldInt("Cars Checked OUT")
    var remainingCars: FieldInt = FieldInt("Remaining  Cars")
    var damagedCars: FieldInt = FieldInt("Damaged Cars")
    var willComeBackCars: FieldInt = FieldInt("Will-come-back Cars")
    var avgDeliveryTime: FieldString = FieldString("Average Delivery Time")
    var maxCars: FieldInt = FieldInt("Maximum Cars")
    var maxCarsTime: FieldDate = FieldDate("Maximum Cars Time")

    var firstCheckIn: FieldString = FieldString("First Check IN")
    var firstCheckInTenant: FieldString = FieldString("First Check IN Tenant")
    var firstCheckInHotel: FieldString = FieldString("First Check IN Hotel")
    var lastCheckIn: FieldString = FieldString("Last Check IN")
    var lastCheckInTenant: FieldString = FieldString("Last Check IN Tenant")
    var lastCheckInHotel: FieldString = FieldString("Last Check IN Hotel")

    /**
     * The order of these adds sets the iteration order of list, from startingCars through
     * lastCheckInHotel.
     */
    init {
        list.add(startingCars)
        list.add(carsCheckedIn)
        list.add(carsTransferedIn)
        list.add(carsTransferedOut)
        list.add(carsCheckedOut)
        list.add(remainingCars)
        list.add(damagedCars)
        list.add(willComeBackCars)
        list.add(avgDeliveryTime)
        list.add(maxCars)
        list.add(maxCarsTime)
        list.add(firstCheckIn)
        list.add(firstCheckInTenant)
        list.add(firstCheckInHotel)
        list.add(lastCheckIn)
        list.add(lastCheckInTenant)
        list.add(lastCheckInHotel)
    }
}
