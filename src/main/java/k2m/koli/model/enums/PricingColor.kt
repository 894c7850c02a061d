/*
 * Assigns colours to ticket-number ranges and also to numeric ids. Each range is inclusive and
 * covers 1000 numbers, except YELLOW, which starts at 100.
 */
package k2m.koli.model.enums

enum class PricingColor (private val id: Int, val minValue: Long, val maxValue: Long) {
    YELLOW(1, 100, 999),
    BLUE(2, 1000, 1999),
    GREEN(3, 2000, 2999),
    RED(4, 3000, 3999),
    PURPLE(5, 4000, 4999),
    WHITE(6, 5000, 5999),
    ORANGE(7, 6000, 6999),
    GRAY(8, 7000, 7999);

    companion object {
        /**
         * The id is private, so this lookup is the only way to reach a colour by id; unknown ids
         * give null.
         */
        fun getPricingColorById(id: Int): PricingColor? {
            for (pricingColor in PricingColor.values()) {
                if (pricingColor.id == id) {
                    return pricingColor
                }
            }

            return null
        }
        
        /**
         * Bounds are inclusive. For example, 2500 gives GREEN and 1000 gives BLUE. Numbers below
         * 100 or above 7999 give null.
         */
        fun getPricingColorBtTicketNo(ticketNo: Int): PricingColor? {
            for (pricingColor in PricingColor.values()) {
                if (ticketNo >= pricingColor.minValue && ticketNo <= pricingColor.maxValue) {
                    return pricingColor
                }
            }

            return null
        }
    }
}
