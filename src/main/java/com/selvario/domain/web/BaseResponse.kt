/*
 * Holds the upload response body: a success flag plus optional error details, under the Gson names
 * Success and Error.
 */
package com.selvario.domain.web

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class BaseResponse(
    @Expose @SerializedName("Success") var success: Boolean,
    @Expose @SerializedName("Error") var error: ErrorDetails?
)
