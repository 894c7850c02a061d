/*
 * Pairs a tenant with a VIP car, parceling the tenant's fields and then the car's directly into
 * one parcel with no separator. createFromParcel must read the tenant first, because each reader
 * consumes exactly the values its writer produced.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class ModelTenantVipCar(
        @SerializedName("Tenant") val tenant: ModelTenant,
        @SerializedName("VipCar") val vipCar: ModelVipCar
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        tenant.writeToParcel(parcel, 0)
        vipCar.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<ModelTenantVipCar> {
        override fun createFromParcel(parcel: Parcel): ModelTenantVipCar {
            return ModelTenantVipCar(ModelTenant.CREATOR.createFromParcel(parcel), ModelVipCar.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<ModelTenantVipCar?> {
            return arrayOfNulls(size)
        }

    }
}
