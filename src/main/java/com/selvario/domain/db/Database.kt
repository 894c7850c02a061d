/*
 * Declares the Room database, which holds one table of LogEntity rows at schema version 1.
 * MessageTypeConverter stores each MessageType as an integer.
 */
package com.selvario.domain.db

import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.selvario.domain.db.util.MessageTypeConverter

@androidx.room.Database(
        entities = [LogEntity::class],
        version = 1
)
@TypeConverters(MessageTypeConverter::class)
abstract class Database : RoomDatabase() {
    abstract fun logDao(): LogDao?
}
