/*
 * Lists the arrival-order view items, each with a numeric id, an English description and a string
 * resource for display. getArrivalItemById turns an incoming id back into its item.
 */
package k2m.koli.model.enums

import k2m.koli.R

/**
 * resourceId points to a string resource for the label, while description is a plain fixed text.
 */
enum class ArrivalOrderViewItemType (var id: Int, var description: String, var resourceId: Int) {
    TICKET(1, "Ticket", R.string.AOVIT_TICKET),
    PHONE(2, "Phone", R.string.AOVIT_PHONE),
    LAST_NAME(3, "Last Name", R.string.AOVIT_LAST_NAME),
    FIRST_NAME(4, "First Name", R.string.AOVIT_FIRST_NAME),
    XPRESS_STICKER(5, "XPRESS Sticker", R.string.AOVIC_XPRESS_STICKER),
    DAMAGES (6, "Damages", R.string.AOVIT_DAMAGES),
    PRICING (7, "Pricing", R.string.AOVIT_PRICING),
    PAYMENTS (8, "Payments", R.string.AOVIT_PAYMENTS),
    SPOT (9, "Spot", R.string.AOVIT_SPOT),
    CHECKIN_DRIVER (10, "Checkin Driver", R.string.AOVIT_CHECKIN_DRIVER),
    ROOM_NUMBER (11, "Room Number", R.string.AOVIT_ROOM_NUMBER),
    CHECKOUT_DATE (12, "Checkout Date", R.string.AOVIT_CHECKOUT_DATE),
    REGULAR_ADDITIONAL_FIELD (13, "Regular Field", R.string.AOVIT_REGULAR_ADDITIONAL_FIELD),
    PLATE (14, "Plate", R.string.AOVIT_PLATE),
    ADDITIONAL_SERVICES (15, "Add Services", R.string.AOVIT_ADDITIONAL_SERVICES),
    MAKE (16, "Make", R.string.AOVIT_MAKE),
    COLOR (17, "Color", R.string.AOVIT_COLOR),
    MODEL (18, "Model", R.string.AOVIT_MODEL),
    TOWER (19, "Tower", R.string.AOVIT_TOWER),
    AIRLINE (20, "Airline", R.string.AOVIT_AIRLINE),
    FLIGHT_NUMBER (21, "Flight Number", R.string.AOVIT_FLIGHT_NUMBER),
    RETURN_DATE (22, "Return Date", R.string.AOVIT_RETURN_DATE),
    RETURN_TIME (23, "Return Time", R.string.AOVIT_RETURN_TIME),
    CHECKING_BAG (24, "Checking Bag", R.string.AOVIT_CHECKING_BAG),
    PROMO_CODE (25, "Promo Code", R.string.AOVIT_PROMO_CODE),
    VIP_SERVICE (26, "VIP Service", R.string.AOVIT_VIP_SERVICE),
    /**
     * The ids jump from 26 to 29, so ids 27 and 28 match no item.
     */
    HOTEL_TICKET_NUMBER (29, "Hotel Ticket", R.string.AOVIT_HOTEL_TICKET_NUMBER),
    DISABLE_ROOM_BILLING (30, "Disable Room Billing", R.string.AOVIT_DISABLE_ROOM_BILLING),
    BAGGAGE (31, "Baggage", R.string.AOVIT_BAGGAGE);

    companion object {
        /**
         * Checks every constant in declaration order and returns the first one whose id matches.
         * Unknown ids give null, for example 27, 0 or 32.
         */
        fun getArrivalItemById(id: Int): ArrivalOrderViewItemType? {
            for (value in ArrivalOrderViewItemType.values()) {
                if (value.id == id)
                    return value
            }

            return null
        }
    }
}
