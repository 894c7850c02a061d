package pl.selvario.speedcheck.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.speedcheck.common.Config
import pl.selvario.speedcheck.methods.base.AAuthorizedRequest

/**
 * SystemID defaults to Config.SYSTEM_ID, so callers supply only the credentials and Id. The JSON
 * keys come from the SerializedName values.
 */
data class GetAdditionalDataRequest(@SerializedName("SystemID") override val systemId: String = Config.SYSTEM_ID,
                                    @SerializedName("User") override val user: String,
                                    @SerializedName("Password") override val password: String,
                                    @SerializedName("Id") val id: String) : AAuthorizedRequest() {
    // Callers name the credentials by their source: the location GUID goes out as User, the PIN as Password.
    constructor(locGuid: String, pin: String, phoneCarId: String) : this(user = locGuid, password = pin, id = phoneCarId)
}
