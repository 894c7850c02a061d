/*
 * Request body for listing pending tenants; it carries only the location, device and pin values it
 * overrides from AAuthorizedRequest.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.domain.methods.base.AAuthorizedRequest

data class GetPendingTenantsRequest(

    @SerializedName("locationGuid")
    override val locationGuid : String,

    @SerializedName("deviceId")
    override val deviceId : String,

    @SerializedName("pin")
    override val pin : String

) : AAuthorizedRequest()
