/*
 * Gson reads the pending-tenant list from the "PendingTenants" key, and the list stays null if the
 * reply lacks that key.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.model.ModelPendingTenant

data class GetPendingTenantsResponse(
    @SerializedName("PendingTenants")
    val pendingTenants : ArrayList<ModelPendingTenant>? = null
)
