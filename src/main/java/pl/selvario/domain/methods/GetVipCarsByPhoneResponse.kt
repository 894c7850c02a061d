/*
 * Gson reads the car list from "VipCarList", and this reassignable property stays null when that
 * key is absent.
 */
package pl.selvario.domain.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.model.ModelGetVipCarReturn

data class GetVipCarsByPhoneResponse(
    @SerializedName("VipCarList")
    var vipCarList: ArrayList<ModelGetVipCarReturn>? = null
)
