/*
 * Maps numeric group ids to arrival-order view groups. The ids are not contiguous: 3 to 6, 8, and
 * 10 to 12.
 */
package k2m.koli.model.enums

enum class ArrivalOrderViewGroupType constructor(var value: Int, var description: String) {
    LastFirstName(3, "LastFirstName"),
    DamageXpress(4, "DamageXpress"),
    PlateMakeColor(5, "PlateMakeColor"),
    SpotDriverIn(6, "SpotDriverIn"),
    PricingPromoCode(8, "PricingPromoCode"),
    CheckOutDateRoom(10, "CheckOutDateRoom"),
    AirlineFlightNumberCheckingBag(11, "AirlineFlightNumberCheckingBag"),
    ReturnDateTime(12, "ReturnDateTime");

    companion object {
        /**
         * Linear search by value; an id with no matching constant, such as 7 or 9, returns null.
         */
        fun getArrivalGroupById(id: Int): ArrivalOrderViewGroupType? {
            for (viewGroupType in ArrivalOrderViewGroupType.values()) {
                if (viewGroupType.value == id) {
                    return viewGroupType
                }
            }

            return null
        }
    }
}
