/*
 * Holds a pair of dictionary ids that Gson fills from JSON and that Android can pass between
 * components as a Parcelable. The Parcel constructor must read the two longs in the same order
 * that writeToParcel writes them. copy builds a separate instance that carries both ids.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Both ids stay 0 until they are set, or until Gson fills them from the JSON.
 */
class ModelVipCarValue() : Parcelable {

    @SerializedName(value = "LocalizedDictId")
    var localizedDictId: Long = 0L

    @SerializedName(value = "LocalizedDictItemId")
    var localizedDictItemId: Long = 0L

    constructor(source: Parcel) : this() {
        localizedDictId = source.readLong()
        localizedDictItemId = source.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeLong(localizedDictId)
        writeLong(localizedDictItemId)
    }

    fun copy(): ModelVipCarValue {
        val modelVipCarValue = ModelVipCarValue()
        modelVipCarValue.localizedDictId = this.localizedDictId
        modelVipCarValue.localizedDictItemId = this.localizedDictItemId
        return modelVipCarValue
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<ModelVipCarValue> {
        override fun createFromParcel(parcel: Parcel): ModelVipCarValue {
            return ModelVipCarValue(parcel)
        }

        override fun newArray(size: Int): Array<ModelVipCarValue?> {
            return arrayOfNulls(size)
        }
    }
}
