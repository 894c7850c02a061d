/*
 * Maps numeric dictionary ids to dictionary kinds, with UNKNOWN as the fallback.
 */
package k2m.koli.model.enums

enum class DictionaryType(val id: Long) {
    UNKNOWN(-1),
    MAKE(1),
    COLOR(2),
    LEVEL(4),
    VEHICLE_TYPE(5),
    COLOR_SPANISH(6),
    AIRLINE(7),

    TEST(100011),
    BODY_STYLE(100021),
    BAG_TYPE(100031),
    BAG_COLOR(100041),
    BAG_SIZE(100051);

    companion object {
        /**
         * Returns UNKNOWN instead of null when no id matches; for example, 3 gives UNKNOWN.
         */
        fun getById(id: Long): DictionaryType {
            for (dictionaryType in DictionaryType.values()) {
                if (dictionaryType.id == id) {
                    return dictionaryType
                }
            }

            return DictionaryType.UNKNOWN
        }
    }
}
