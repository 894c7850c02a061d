package com.selvario.domain.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "logs_data")
data class LogEntity(
    var identification: String = "",
    var message: String = "",
    var type: MessageType = MessageType.TRACE
) {
    /**
     * A value of 0 lets Room generate the id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var dbId: Long = 0
    var timestamp: Long = 0

    /**
     * Stamps the creation time. When Room loads a row, it sets the stored timestamp afterwards.
     */
    init {
        timestamp = System.currentTimeMillis()
    }
}
