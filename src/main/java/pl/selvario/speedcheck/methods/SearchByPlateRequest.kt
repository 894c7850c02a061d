package pl.selvario.speedcheck.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.speedcheck.common.Config
import pl.selvario.speedcheck.methods.base.AAuthorizedRequest

/**
 * SystemID defaults to Config.SYSTEM_ID. The plate is sent as given under the Plate key.
 */
data class SearchByPlateRequest(@SerializedName("SystemID") override val systemId: String = Config.SYSTEM_ID,
                                @SerializedName("User") override val user: String,
                                @SerializedName("Password") override val password: String,
                                @SerializedName("Plate") val plate: String) : AAuthorizedRequest() {
    // Callers name the credentials by their source: the location GUID goes out as User, the PIN as Password.
    constructor(guid: String, pin: String, plate: String) : this(user = guid, password = pin, plate = plate)
}
