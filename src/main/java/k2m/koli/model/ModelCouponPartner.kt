/*
 * Pairs a coupon partner's id and name with its coupons and parcels them, reading fields back in
 * the order writeToParcel writes them: id, name, then the coupon array.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class ModelCouponPartner : Parcelable {

    var name: String = ""
    var coupons: ArrayList<ModelCoupon> = ArrayList()
    var id: Long = 0

    constructor()

    constructor(p: Parcel) : this() {
        id = p.readLong()
        // A null string from the parcel becomes an empty name, keeping name non-null.
        name = p.readString() ?: ""
        readParcelableArray(p.readParcelableArray(ModelCoupon::class.java.classLoader), coupons)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ModelCouponPartner> = object : Parcelable.Creator<ModelCouponPartner> {

            override fun createFromParcel(parcel: Parcel): ModelCouponPartner {
                return ModelCouponPartner(parcel)
            }

            override fun newArray(size: Int): Array<ModelCouponPartner?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(name)
        dest.writeParcelableArray(coupons.toTypedArray(), 0)
    }

    /**
     * Appends each parcelable to list as T; a null array adds nothing, so coupons stays empty.
     */
    private fun <T> readParcelableArray(parcelables: Array<out Parcelable>?, list: MutableList<T>) {
        if (parcelables != null) {
            val len = parcelables.size
            for (i in 0 until len) {
                list.add(parcelables[i] as T)
            }
        }
    }

    /**
     * Returns only name, so two partners with the same name print alike.
     */
    override fun toString(): String {
        return name
    }

    override fun describeContents(): Int {
        return 0
    }
}
