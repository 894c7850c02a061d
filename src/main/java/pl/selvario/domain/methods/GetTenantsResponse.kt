/*
 * Gson fills the tenant list from the "Tenants" key of a search reply.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.model.ModelTenantVipCar

data class GetTenantsResponse(
    @SerializedName("Tenants")
    val tenantList : ArrayList<ModelTenantVipCar>

)
