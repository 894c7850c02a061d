/*
 * Carries an error code and its messages, mapped by Gson from ErrorCode and Messages.
 */
package pl.selvario.speedcheck.model

import com.google.gson.annotations.SerializedName
import pl.selvario.speedcheck.model.enums.ErrorCode

data class ModelError (
    @SerializedName("ErrorCode") var errorCode: ErrorCode?,
    @SerializedName("Messages") var messages: MutableList<String>? = mutableListOf()
) {
}
