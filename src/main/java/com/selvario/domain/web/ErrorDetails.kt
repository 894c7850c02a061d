/*
 * Holds the error part of an upload response, read from ErrorCode and Messages: a numeric code and
 * an optional list of messages.
 */
package com.selvario.domain.web

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ErrorDetails(
    @Expose @SerializedName("ErrorCode") var errorCode: Int,
    @Expose @SerializedName("Messages") var messages: List<String>?
)
