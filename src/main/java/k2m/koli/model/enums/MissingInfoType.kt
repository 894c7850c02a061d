/*
 * Four kinds of missing order information; these constants carry no codes of their own.
 */
package k2m.koli.model.enums

enum class MissingInfoType {
    LAST_NAME,
    ROOM_NUMBER,
    SPOT,
    CAR_PLATE
}
