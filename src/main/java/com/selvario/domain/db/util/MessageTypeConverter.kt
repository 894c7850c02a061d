/*
 * Converts MessageType to and from the integer that Room stores, using the enum ordinal.
 */
package com.selvario.domain.db.util

import androidx.room.TypeConverter
import com.selvario.domain.db.MessageType

class MessageTypeConverter {
    companion object {
        @TypeConverter
        @JvmStatic
        fun toMessageType(value: Int): MessageType {
            // Values outside 0 to 2 decode to TRACE instead of failing.
            return when (value) {
                0 -> MessageType.TRACE
                1 -> MessageType.WARN
                2 -> MessageType.ERROR
                else -> MessageType.TRACE
            }
        }

        @TypeConverter
        @JvmStatic
        fun toInt(value: MessageType): Int {
            return value.ordinal
        }
    }
}
