package pl.selvario.speedcheck.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.speedcheck.common.Config
import pl.selvario.speedcheck.methods.base.AAuthorizedRequest

/**
 * SystemID defaults to Config.SYSTEM_ID. The country code and phone number are sent as separate
 * strings under CountryCode and Phone.
 */
data class SearchByPhoneRequest(@SerializedName("SystemID") override val systemId: String = Config.SYSTEM_ID,
                                @SerializedName("User") override val user: String,
                                @SerializedName("Password") override val password: String,
                                @SerializedName("CountryCode") val countryCode: String,
                                @SerializedName("Phone") val phone: String) : AAuthorizedRequest() {
    // Callers name the credentials by their source: the location GUID goes out as User, the PIN as Password.
    constructor(guid: String, pin: String, countryCode: String, phone: String) : this(user = guid, password = pin, countryCode = countryCode, phone = phone)
}
