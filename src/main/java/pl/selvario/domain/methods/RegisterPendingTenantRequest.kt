/*
 * Registers a pending tenant, sending credentials, two print flags, an action id, an NFC tag and a
 * VIP register id as one JSON body.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest

/**
 * No field has a default, so callers must supply every flag and id.
 */
data class RegisterPendingTenantRequest(

    @SerializedName("locationGuid")
    override val locationGuid: String,

    @SerializedName("deviceId")
    override val deviceId: String,

    @SerializedName("pin")
    override val pin: String,

    @SerializedName("PrintKeyChain")
    val printKeyChain: Boolean,

    @SerializedName("PrintXPressSticker")
    val printXPressSticker: Boolean,

    @SerializedName("ActionGuid")
    val actionGuid: Long,

    @SerializedName("NFCTag")
    val nfcTag: String,

    @SerializedName("VALVipRegisterId")
    val valVipRegisterId: Long

) : AAuthorizedRequest()
