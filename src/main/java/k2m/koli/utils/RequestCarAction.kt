/*
 * Maps each car request action to a fixed Int code (1, 2 or 3) and back. The lookup scans all
 * values and returns null for any unlisted code, such as 0 or 4.
 */
package k2m.koli.utils

enum class RequestCarAction {
    BLUE_HONK {
        override fun getCode(): Int {
            return 1
        }
    },
    ASSIGN_RUNNER {
        override fun getCode(): Int {
            return 2
        }
    },
    TURN_RED_GREEN {
        override fun getCode(): Int {
            return 3
        }
    };


    abstract fun getCode(): Int

    companion object {
        fun getRequestCarActionByCode(code: Int): RequestCarAction? {
            for (status in values()) {
                if (status.getCode() == code) {
                    return status
                }
            }
            return null
        }
    }
}
