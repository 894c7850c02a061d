/*
 * Maps a nullable integer reservation code to airport, hotel or UNKNOWN.
 */
package k2m.koli.model.enums

enum class ReservationType(val value: Int?) {
    UNKNOWN(-1),
    AIRPORT(1),
    HOTEL(2);

    companion object {
        /**
         * Never returns null: a null code, -1 and any unlisted code all fall through to UNKNOWN.
         */
        fun getByValue(value: Int?): ReservationType {
            return when (value) {
                null -> UNKNOWN
                AIRPORT.value -> AIRPORT
                HOTEL.value -> HOTEL
                else -> UNKNOWN
            }
        }
    }
}
