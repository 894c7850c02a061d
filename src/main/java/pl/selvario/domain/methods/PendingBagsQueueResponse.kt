/*
 * Holds pending bags parsed from the PendingBags key. The list is nullable, so readers must handle
 * null as well as empty.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.model.ModelPendingBags

data class PendingBagsQueueResponse(

    @SerializedName("PendingBags")
    val pendingBags: List<ModelPendingBags>? = listOf(),
)
