/*
 * Holds one configurable field of a car details display: a field type code, a color state and a
 * position. compareTo orders instances by ascending order, so sorting a list puts lower order
 * values first. toString turns the codes into a readable label, for example field 4, state 2,
 * order 3 gives "Name => RED => order: 3".
 */
package k2m.koli.utils

class CarDetailsField : Comparable<CarDetailsField> {
    var id: Long? = null
    var addFieldDefId: Long? = null
    var field: Int = 0
    var state: Byte = 0
    var order: Int = 0
    /**
     * Subtraction gives a negative result when this order is lower, e.g. orders 3 and 5 give -2,
     * so the order-3 field sorts first.
     */
    override fun compareTo(other: CarDetailsField) =
            this.order - other.order

    override fun toString(): String {
        var ret = ""
        // A field code with no branch here, such as 18, adds nothing, so the string starts
        // directly with " => ".
        when (field) {
            1 -> ret += "Ticket# / vTicket"
            2 -> ret += "Driver (lost keys)"
            3 -> ret += "Phone# / TezTicket"
            4 -> ret += "Name"
            5 -> ret += "Park Time"
            6 -> ret += "Request"
            7 -> ret += "Spot"
            8 -> ret += "Arrived"
            9 -> ret += "Amount"
            10 -> ret += "Pricing"
            11 -> ret += "Assigned to"
            12 -> ret += "Custom Field"
            13 -> ret += "Car Plate"
            14 -> ret += "Baggage"
            15 -> ret += "Airline Returning Date Time"
            16 -> ret += "Flight Number / Tail Number"
            17 -> ret += "Gate"
            19 -> ret += "Stand"
            20 -> ret += "Checking Bag"
            100 -> ret += "AdditionalFields"
            101 -> ret += "Checkout Time"
            102 -> ret += "RoomNumber"
            103 -> ret += "HotelMessage"
            104 -> ret += "HotelTicketNumber"
            105 -> ret += "Assigned Bellman"
            106 -> ret += "Delivery"
            else -> ret += ""
        }
        ret += " => "
        // Only states 1, 2 and 3 get a color name; 0 and every other value print as NORMAL.
        when (state.toInt()) {
            1 -> ret += "BLUE"
            2 -> ret += "RED"
            3 -> ret += "GREEN"
            else -> ret += "NORMAL"
        }
        ret += " => "
        ret += "order: $order"
        return ret
    }
}
