/*
 * Gson-mapped response whose car getter attaches the current and historic damage lists to the
 * returned car.
 */
package pl.selvario.model

import com.google.gson.annotations.SerializedName

data class ModelGetVipCarReturn(
    @SerializedName("Car")
    private var _car: ModelNfcCar? = null,
    @SerializedName("CarDamageDesc")
    var carDamages: ArrayList<ModelCarDamage>? = null,
    @SerializedName("CarDamageHistory")
    var carDamagesHistoric: ArrayList<ModelCarDamage>? = null
) {
    val car: ModelNfcCar?
        get() = _car?.also { car ->
            carDamages?.forEach {
                // This runs on every read of car, and only current damages, not historic ones, are
                // flagged VIP.
                it.isVip = 1
            }

            car.damages = carDamages
            car.damagesHistoric = carDamagesHistoric
        }
}
