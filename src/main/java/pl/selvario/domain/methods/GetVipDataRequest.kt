/*
 * Pairs location, device and PIN credentials with a VIP card number, which Gson serializes under
 * the annotated keys.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest

data class GetVipDataRequest(
    @SerializedName("locationGuid")
    override val locationGuid: String,

    @SerializedName("deviceId")
    override val deviceId: String,

    @SerializedName("pin")
    override val pin: String,

    @SerializedName("VALVipCardNumber")
    val vipCardNumber: Long,
) : AAuthorizedRequest()
