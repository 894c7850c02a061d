/*
 * Room queries and writes for the logs_data table, used to insert entries from Logger and to read,
 * count and delete stored rows.
 */
package com.selvario.domain.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LogDao {
    @Query("SELECT * FROM logs_data")
    fun getAllLogs(): List<LogEntity>

    @get:Query("SELECT count(*) FROM logs_data")
    val logsCount: Int

    /**
     * Returns the oldest rows first, at most numberOfElements of them.
     */
    @Query("SELECT * FROM logs_data ORDER BY timestamp LIMIT :numberOfElements")
    fun getNLogs(numberOfElements: Int): List<LogEntity>

    @Query("SELECT * FROM logs_data WHERE identification = :identification")
    fun getLogsByIdentification(identification: String): List<LogEntity>

    /**
     * Room matches rows to delete by primary key, so dbId must be the value assigned at insert.
     */
    @Delete(entity = LogEntity::class)
    fun deleteLog(logEntity: LogEntity)

    @Insert
    fun insertLog(logEntity: LogEntity)

    @Query("DELETE FROM logs_data WHERE dbId = :dbId")
    fun deleteById(dbId: Long)

    @Delete
    fun deleteLogs(logs: List<LogEntity>)
}
