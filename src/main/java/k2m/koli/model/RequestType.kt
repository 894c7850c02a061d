/*
 * Kinds of request with numeric codes. getByValue maps 1 to AUTO_REQUEST and any other value to
 * OTHER.
 */
package k2m.koli.model

enum class RequestType(val value: Int) {
    OTHER(0), AUTO_REQUEST(1);

    companion object {
        fun getByValue(value: Int): RequestType {
            return if (value == 1) AUTO_REQUEST else OTHER
        }
    }
}
