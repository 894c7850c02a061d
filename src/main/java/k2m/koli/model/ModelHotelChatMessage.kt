/*
 * Chat message model with an id, creation date, text and a VALET or HOTEL type, formatted into a
 * readable string.
 */
package k2m.koli.model

import k2m.koli.utils.DateUtils
import java.text.SimpleDateFormat
import java.util.Date

class ModelHotelChatMessage {
    enum class HOTEL_CHAT_MESSAGE_TYPE {
        VALET, HOTEL
    }

    var id: Long = 0
    internal var dateFormat: SimpleDateFormat

    var dateCreated: Date? = null
    var message: String? = null
    var type: HOTEL_CHAT_MESSAGE_TYPE? = null

    init {
        dateFormat = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
    }

    override fun toString(): String {
        // Any type other than VALET, including null, prints as HOTEL.
        return "{id:$id, date:${dateFormat.format(dateCreated)}, msg:$message, ${(if (type == HOTEL_CHAT_MESSAGE_TYPE.VALET) "VALET" else "HOTEL")}}"
    }
}
