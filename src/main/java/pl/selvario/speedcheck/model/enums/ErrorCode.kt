/*
 * Gson reads and writes each constant as its quoted number, so a JSON "404" becomes NOT_FOUND; an
 * unlisted number deserializes to null.
 */
package pl.selvario.speedcheck.model.enums

import com.google.gson.annotations.SerializedName

enum class ErrorCode {
    @SerializedName("200") SUCCESS,
    @SerializedName("400") BAD_REQUEST,
    @SerializedName("401") UNAUTHORIZED,
    @SerializedName("404") NOT_FOUND,
    @SerializedName("500") INTERNAL_SERVER_ERROR,
    @SerializedName("1001") INVALID_ID,
    @SerializedName("1002") INVALID_TYPE,
    @SerializedName("1006") BLOCKED_IP
}
