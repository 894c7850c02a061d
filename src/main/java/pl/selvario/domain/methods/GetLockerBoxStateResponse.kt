/*
 * Response listing locker boxes; an explicit JSON null still yields null despite the empty
 * default.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.model.ModelLockerBox

data class GetLockerBoxStateResponse(

    @SerializedName("LockerBoxes")
    val lockerBoxes: List<ModelLockerBox>? = ArrayList()

)
