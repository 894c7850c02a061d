/*
 * Error code plus messages; both the list and its entries may be null.
 */
package pl.selvario.domain.methods.base

import com.google.gson.annotations.SerializedName

data class ErrorDetails (
        @SerializedName("ErrorCode")
        val errorCode: Int,
        @SerializedName("Messages")
        val messages: List<String?>?)
