/*
 * Holds the car list returned by a plate search; the list may be null.
 */
package pl.selvario.speedcheck.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.speedcheck.model.ModelCar

data class SearchByPlateResponse(
    @SerializedName("Cars")
    var cars: List<ModelCar>? = ArrayList()
)
