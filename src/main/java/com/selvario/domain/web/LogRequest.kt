/*
 * Turns stored log rows into upload request bodies. Rows are grouped by their identification
 * string, and each group is split into batches of at most 20. Every batch becomes a LogRequest
 * whose model holds the parsed identification fields plus a messages array, while sendingLogsIds
 * records which database rows that request carries.
 */
package com.selvario.domain.web

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.selvario.domain.db.LogEntity
import java.text.SimpleDateFormat
import java.util.Date

class LogRequest {
    @Expose var model: MutableMap<String, Any?> = mutableMapOf()
    /**
     * Ids of the rows packed into this request, in the same order as the messages array.
     */
    var sendingLogsIds: MutableList<Long> = mutableListOf()

    /**
     * Gson shape of one message: the formatted text, and the type ordinal under DictInfoType.
     */
    class Message(
        @SerializedName("text") var text: String,
        @SerializedName("DictInfoType") var type: Int
    )

    companion object {
        private fun groupLogData(logList: List<LogEntity>): MutableMap<String, MutableList<LogEntity>> {
            // mutableMapOf keeps insertion order, so groups appear in the order of their first row
            // in logList.
            val sortedData: MutableMap<String, MutableList<LogEntity>> = mutableMapOf()
            logList.forEach {
                val key = it.identification
                if (sortedData[key] == null) sortedData[key] = mutableListOf()
                sortedData[key]!!.add(it)
            }
            return sortedData
        }

        fun generateLogRequestsFromData(logList: List<LogEntity>): List<LogRequest> {
            val sortedData: MutableMap<String, MutableList<LogEntity>> = groupLogData(logList)
            val messageCount = 20
            val logsRequests: MutableList<LogRequest> = mutableListOf()
            // Each group holds at least one row, so every distinct identification produces at
            // least one request.
            sortedData.forEach { (key, value) ->
                var logRequest = initRequest(key)    //init new model
                var jsonArray = JsonArray()
                val gson = GsonBuilder().serializeNulls().create()

                var msgCount = 0
                value.forEach {
                    // A batch is closed only when a 21st row arrives. So 45 rows give 20, 20 and 5
                    // messages, and 40 rows give exactly two requests with no empty one.
                    if (msgCount == messageCount) {
                        logRequest.model["messages"] = jsonArray
                        logsRequests.add(logRequest)

                        //Reset for new entry
                        jsonArray = JsonArray()
                        logRequest = initRequest(key)
                        msgCount = 0
                    }

                    // The text is the row's time in SERVER_DATE_FORMAT, then a dash and the
                    // message.
                    val text = "${SimpleDateFormat(
                        Config.SERVER_DATE_FORMAT
                    ).format(Date(it.timestamp))} - ${it?.message}"

                    val message = Message(text, it.type.ordinal)
                    jsonArray.add(gson.toJsonTree(message))
                    logRequest.sendingLogsIds.add(it.dbId)
                    msgCount++
                }
                logRequest.model["messages"] = jsonArray
                logsRequests.add(logRequest)
            }

            return logsRequests
        }

        // Parses the identification JSON into string fields, which are copied to the top level of
        // the model. The identification must be a JSON object, as Logger.Builder produces.
        private fun initRequest(identification: String): LogRequest {
            val logRequest = LogRequest()
            val identificationMap = GsonBuilder().serializeNulls()
                .create().fromJson<Any>(identification, object :
                        TypeToken<Map<String, String?>>() {}.type) as Map<String, String?>

            logRequest.model.putAll(identificationMap)
            return logRequest
        }
    }
}
