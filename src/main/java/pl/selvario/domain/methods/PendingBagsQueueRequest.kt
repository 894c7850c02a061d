/*
 * Asks for the pending bags queue of one area, sending the credentials and the area id as JSON.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest

/**
 * As a plain class rather than a data class, instances compare by identity.
 */
class PendingBagsQueueRequest(
    @SerializedName("locationGuid")
    override val locationGuid: String,

    @SerializedName("deviceId")
    override val deviceId: String,

    @SerializedName("pin")
    override val pin: String,

    @SerializedName("ValAreaId")
    val areaId: Long,
) : AAuthorizedRequest()
