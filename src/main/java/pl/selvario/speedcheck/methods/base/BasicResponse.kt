/*
 * Generic reply that Gson fills from the Success, Error and Data keys, with the payload typed by
 * T.
 */
package pl.selvario.speedcheck.methods.base

import com.google.gson.annotations.SerializedName

import pl.selvario.speedcheck.model.ModelError

class BasicResponse<T>(
    @SerializedName("Success")
    override val wasSuccessful: Boolean,
    @SerializedName("Error")
    override val error: ModelError?,
    @SerializedName("Data")
    var data: T
) : AResponse()
