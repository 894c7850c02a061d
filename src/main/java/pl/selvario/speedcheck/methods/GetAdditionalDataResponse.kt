/*
 * Gson fills lastVisit from the LastVisit key; it starts as an empty string.
 */
package pl.selvario.speedcheck.methods

import com.google.gson.annotations.SerializedName

data class GetAdditionalDataResponse(
    @SerializedName("LastVisit")
    var lastVisit: String? = ""
)
