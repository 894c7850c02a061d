/*
 * Gson reads the CarDamages array into carDamages, a ModelCarDamage list that starts empty but may
 * be null.
 */
package pl.selvario.speedcheck.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.speedcheck.model.ModelCarDamage

data class GetDamagesResponse(@SerializedName("CarDamages") var carDamages: List<ModelCarDamage>? = ArrayList())
