/*
 * Gson fills this from the JSON "PendingTenant" key and leaves it null when the key is absent.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.model.ModelPendingTenantDetails

data class GetPendingTenantResponse(
    @SerializedName("PendingTenant")
    val pendingTenant : ModelPendingTenantDetails? = null
)
