/*
 * Maps the numeric codes 4 and 5 to enum constants; looking up any other code returns null.
 */
package k2m.koli.utils

enum class MarkAsPaidAction() {
    TAKE_PAYMENT {
        override val code: Int
            get() = 4
    },
    REQUEST_CAR {
        override val code: Int
            get() = 5
    };

    abstract val code: Int

    companion object {

        fun getMarkAsPaidActionByCode(code: Int): MarkAsPaidAction? {
            return values().filter { it.code == code }.firstOrNull()
        }
    }
}
