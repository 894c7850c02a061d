/*
 * Requests a locker box message resend for the car given by carId.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest

/**
 * carId is a var, so changing it after construction alters equals and hashCode of this data class.
 */
data class ResendLockerBoxMessageRequest(

    @SerializedName("locationGuid")
    override val locationGuid: String,

    @SerializedName("deviceId")
    override val deviceId: String,

    @SerializedName("pin")
    override val pin: String,

    @SerializedName("VALCarId")
    var carId: Long

) : AAuthorizedRequest()
