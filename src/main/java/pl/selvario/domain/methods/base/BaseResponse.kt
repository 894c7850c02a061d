/*
 * Generic server reply mapped from the JSON keys Success, Error and Data, with the payload typed
 * as T.
 */
package pl.selvario.domain.methods.base

import com.google.gson.annotations.SerializedName

class BaseResponse<out T: Any?>(
        @SerializedName("Success")
        override val wasSuccessful: Boolean,
        @SerializedName("Error")
        override val error: ErrorDetails?,
        @SerializedName("Data")
        val data: T)
    : AResponse()
