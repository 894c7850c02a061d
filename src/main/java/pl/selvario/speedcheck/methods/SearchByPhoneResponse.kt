/*
 * Gson reads the Phones array into phones, a ModelPhone list that starts empty but may be null.
 */
package pl.selvario.speedcheck.methods

import com.google.gson.annotations.SerializedName

import pl.selvario.speedcheck.model.ModelPhone

data class SearchByPhoneResponse(@SerializedName("Phones") var phones: List<ModelPhone>? = ArrayList())
