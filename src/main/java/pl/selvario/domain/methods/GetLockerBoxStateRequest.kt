/*
 * Request body naming one area by id under VALAreaId, alongside the location, device and pin
 * credentials overridden from AAuthorizedRequest.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest

data class GetLockerBoxStateRequest(

    @SerializedName("locationGuid")
    override val locationGuid: String,

    @SerializedName("deviceId")
    override val deviceId: String,

    @SerializedName("pin")
    override val pin: String,

    @SerializedName("VALAreaId")
    val areaId: Long

) : AAuthorizedRequest()
