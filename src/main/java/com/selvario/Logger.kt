/*
 * Collects log events into a local Room table and controls the scheduled job that uploads them.
 * Callers either call initLogger once or rely on log, which opens the database lazily through
 * initialize. Builder gathers key/value pairs, turns them into two JSON strings and passes them to
 * log. The database, job manager, interval and debug flag live in this singleton and are shared by
 * every caller, and setHost also rewrites Config.SERVER_API_URL.
 */
package com.selvario

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.google.gson.GsonBuilder
import com.selvario.domain.db.Database
import com.selvario.domain.db.LogEntity
import com.selvario.domain.db.MessageType
import com.selvario.domain.web.Config
import com.selvario.service.JobSchedulingManager

object Logger {
    /**
     * Ten minutes in milliseconds: 1000 * 60 * 10 = 600000.
     */
    const val DEFAULT_INTERVAL: Long = 1000 * 60 * 10
    const val MIN_INTERVAL: Long = 1000 * 60
    const val MAX_LOGS_COUNT = 500

    private var host: String = ""
    /**
     * Delay in milliseconds that reschedule adds to the current time.
     */
    var interval: Long = DEFAULT_INTERVAL
    var database: Database? = null
    var jobSchedulingManager: JobSchedulingManager? = null
    var debug: Boolean = false
        @JvmName("isDebug") get

    fun initialize(context: Context) {
        // The database is opened only on first use. Because this passes true for debug, the first
        // lazy setup also turns on verbose output.
        if (database == null)
            initLogger(context, false, true)
    }

    /**
     * Sets all the defaults and necessary properties for logger to function.
     * DEFAULT VALUES => {Url => [Config.LOGGER_PROD_A_HOST]; Interval => [Logger.DEFAULT_INTERVAL]}
     */
    fun initLogger(context: Context, startService: Boolean, debug: Boolean? = null) {
        // The database is built once and kept, while the job manager is replaced on every call.
        if (database == null)
            // allowMainThreadQueries lets log insert synchronously even when it is called on the
            // main thread.
            database = Room.databaseBuilder(
                    context,
                    Database::class.java,
                    "selvario_logger_db"
            ).allowMainThreadQueries().build()

        jobSchedulingManager = JobSchedulingManager(context)
        // A null debug leaves the current flag unchanged.
        if (debug != null) this.debug = debug
        if (startService) start()
    }

    /**
     * Sets logger host
     */
    fun setHost(host: String) {
        Config.SERVER_API_URL = host
        this.host = host
    }

    /**
     * Schedules the log upload job
     */
    fun start() {
        jobSchedulingManager?.scheduleJob()
    }

    /**
     * Schedules the next log upload after the current interval
     */
    internal fun reschedule() {
        // The job is scheduled at an absolute time, for example now + 600000 ms with the default
        // interval.
        jobSchedulingManager?.scheduleJob(System.currentTimeMillis() + interval)
    }

    /**
     * Cancels the log upload job
     */
    fun stop() {
        jobSchedulingManager?.cancelJob()
    }

    /**
     * Registers a log event by activity information, message, and the MessageType
     */
    fun log(identification: String, message: String, type: MessageType = MessageType.TRACE,
            context: Context) {
        initialize(context)    //setup db and jobScheduler

        // If the database is still null, nothing is stored, but the debug line is still printed.
        database?.let {
            val logDao = it.logDao()
            logDao?.insertLog(LogEntity(identification, message, type))
        }

        if (debug)
            Log.v("LOGGER", "TAG: '$identification', MESSAGE: '$message'")
    }

    /**
     * Collects identification and message pairs and logs them as one entry. Rows whose
     * identification JSON strings are equal are later grouped into the same upload requests by
     * LogRequest.
     */
    class Builder(val context: Context) {
        private val messageMap = mutableMapOf<String, Any?>()
        private val identificationMap = mutableMapOf<String, Any?>()
        private var messageType: MessageType? = null

        fun addValue(key: String?, value: Any?): Builder {
            var keyValue: String = key ?: ""
            // A null key falls back to the value's simple class name, for example 42 gives
            // Integer. If the value is also null, the key is an empty string. A repeated key
            // overwrites the earlier value.
            if (key == null)
                keyValue = value?.javaClass?.simpleName ?: ""

            messageMap.put(keyValue, value)
            return this
        }

        fun addIdentification(key: String, value: Any?): Builder {
            identificationMap.put(key, value)
            return this
        }

        fun setMessageType(type: MessageType): Builder {
            messageType = type
            return this
        }

        fun log() {
            // serializeNulls keeps null entries in the JSON, and disableHtmlEscaping leaves
            // characters such as < and = unescaped.
            val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

            // Without a set type, the call uses the TRACE default of log.
            if (messageType == null)
                log(
                        gson.toJson(identificationMap),
                        gson.toJson(messageMap),
                        context = context
                )
            else
                log(
                        gson.toJson(identificationMap),
                        gson.toJson(messageMap),
                        messageType!!,
                        context
                )
        }
    }
}
