/*
 * Request body carrying a VIP register id under VALVipRegisterId, plus the location, device and
 * pin values overriding AAuthorizedRequest members; Gson serializes it.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest

data class GetPendingTenantRequest(

    @SerializedName("locationGuid")
    override val locationGuid: String,

    @SerializedName("deviceId")
    override val deviceId: String,

    @SerializedName("pin")
    override val pin: String,

    @SerializedName("VALVipRegisterId")
    val valVipRegisterId: Long

) : AAuthorizedRequest()
