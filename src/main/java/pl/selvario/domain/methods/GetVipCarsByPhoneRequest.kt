/*
 * Request body for looking up VIP cars by phone, adding passwd, areaId and phone to the
 * AAuthorizedRequest overrides.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest

/**
 * areaId is a Long, so it is written as a JSON number, while every other field is a string.
 */
data class GetVipCarsByPhoneRequest(
    @SerializedName("locationGuid")
    override val locationGuid: String,

    @SerializedName("deviceId")
    override val deviceId: String,

    @SerializedName("pin")
    override val pin: String,

    @SerializedName("passwd")
    val passwd: String,

    @SerializedName("areaId")
    val areaId: Long,

    @SerializedName("phone")
    val phone: String
) : AAuthorizedRequest()
