/*
 * Sends a batch of locker box states in one request, with the list serialized under LockerBoxes
 * alongside the credentials.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest
import pl.selvario.model.ModelLockerBox

/**
 * An empty list is still sent, as an empty JSON array.
 */
data class UpdateLockerBoxStateRequest(

    @SerializedName("locationGuid")
    override val locationGuid: String,

    @SerializedName("deviceId")
    override val deviceId: String,

    @SerializedName("pin")
    override val pin: String,

    @SerializedName("LockerBoxes")
    val lockerBoxes: List<ModelLockerBox>

) : AAuthorizedRequest()
