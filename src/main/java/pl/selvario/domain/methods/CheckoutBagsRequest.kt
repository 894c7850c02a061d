/*
 * Request body sending bag ids as a JSON array under valBagIds, with the location, device and pin
 * fields AAuthorizedRequest declares.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest

data class CheckoutBagsRequest(

    @SerializedName("locationGuid")
    override val locationGuid: String,

    @SerializedName("deviceId")
    override val deviceId: String,

    @SerializedName("pin")
    override val pin: String,

    @SerializedName("valBagIds")
    val bagIds: List<Long>

) : AAuthorizedRequest()
