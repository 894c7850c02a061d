/*
 * Describes a coupon with its partner, payment, discount, pricing and minute-range data, and moves
 * it between Android components as a Parcelable. The Parcel constructor reads fields in exactly
 * the order writeToParcel writes them, with nullable minute bounds sent as -1 and booleans as 0 or
 * 1. updateCoupon and updateCouponLess each merge a different subset of fields from a coupon with
 * the same id, and blankCoupon builds a placeholder entry.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

class ModelCoupon : Parcelable {

    /**
     * isEnabled is not part of the parcel, so a coupon rebuilt from a Parcel always starts
     * enabled.
     */
    var isEnabled: Boolean = true
    var type: COUPON_TYPE = COUPON_TYPE.REGULAR
    var addFields: ArrayList<ModelCarField> = ArrayList()

    var groupName: String? = null
    var id: Long = 0
    var name: String? = null
    var partnerId: Long = 0
    var partnerName: String? = null
    var tag: String? = null
    var isPaidInFull: Int = 0
    var dictPaymentAmountDiff: ModelPayment.FullPaymentType? = null

    var addServiceId: Long = 0
    var discountValue: Int = 0
    var partnerCost: Int = 0
    var discountTime: Long = 0
    var pricingId: Long = 0
    var parkFromMinute: Long? = null
    var parkToMinute: Long? = null

    var isPhotoRequired: Boolean = false
    var isOneTimeUseOnly: Boolean = false
    var isExcludeHotelGuests: Boolean = false


    constructor()

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ModelCoupon> = object : Parcelable.Creator<ModelCoupon> {

            override fun createFromParcel(parcel: Parcel): ModelCoupon {
                return ModelCoupon(parcel)
            }

            override fun newArray(size: Int): Array<ModelCoupon?> {
                return arrayOfNulls(size)
            }
        }

        // Builds a new placeholder on each call, with id -1, name Back and payment type ALL;
        // setting dictPaymentAmountDiff keeps writeToParcel from failing on it.
        val blankCoupon: ModelCoupon
            get() {
                val coup = ModelCoupon()
                coup.id = -1
                coup.name = "Back"
                coup.dictPaymentAmountDiff = ModelPayment.FullPaymentType.ALL
                coup.addFields = ArrayList()
                return coup
            }

    }

    /**
     * Must read the same sequence and types that writeToParcel writes; reading one value out of
     * place shifts every later field.
     */
    constructor(p: Parcel) : this() {
        groupName = p.readString()
        id = p.readLong()
        name = p.readString()
        partnerId = p.readLong()
        partnerName = p.readString()
        tag = p.readString()
        isPaidInFull = p.readInt()
        // The int code is mapped back through FullPaymentType.getTypeByCode, the reverse of
        // writing .code.
        dictPaymentAmountDiff = ModelPayment.FullPaymentType.getTypeByCode(p.readInt())

        addServiceId = p.readLong()
        discountValue = p.readInt()
        partnerCost = p.readInt()
        discountTime = p.readLong()
        // Items are appended to the addFields list created at construction, which is still empty
        // at this point.
        readParcelableArray(p.readParcelableArray(ModelCarField::class.java.classLoader), addFields)

        // An unknown id falls back to REGULAR via getCouponTypeById.
        type = COUPON_TYPE.getCouponTypeById(p.readInt())

        pricingId = p.readLong()
        // -1 marks an absent value
        var readLong = p.readLong()
        parkFromMinute = if (readLong == -1L) null else readLong
        readLong = p.readLong()
        parkToMinute = if (readLong == -1L) null else readLong

        isPhotoRequired = p.readInt() == 1
        isOneTimeUseOnly = p.readInt() == 1
        isExcludeHotelGuests = p.readInt() == 1
    }

    /**
     * Appends each element to list as T; a null array leaves list unchanged.
     */
    private fun <T> readParcelableArray(
            parcelables: Array<out Parcelable>?,
            list: MutableList<T>
    ) {
        if (parcelables != null)
            for (parcelable in parcelables) {
                list.add(parcelable as T)
            }
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(groupName)
        parcel.writeLong(id)
        parcel.writeString(name)
        parcel.writeLong(partnerId)
        parcel.writeString(partnerName)
        parcel.writeString(tag)
        parcel.writeInt(isPaidInFull)
        // dictPaymentAmountDiff must be set before parceling; the !! throws a NullPointerException
        // when it is null.
        parcel.writeInt(dictPaymentAmountDiff!!.code)
        parcel.writeLong(addServiceId)
        parcel.writeInt(discountValue)
        parcel.writeInt(partnerCost)
        parcel.writeLong(discountTime)
        parcel.writeParcelableArray(addFields.toTypedArray(), 0)
        parcel.writeInt(type.id)
        parcel.writeLong(pricingId)
        // Null minute bounds are written as -1, so a stored value of -1 also reads back as null.
        parcel.writeLong(parkFromMinute ?: -1)
        parcel.writeLong(parkToMinute ?: -1)
        parcel.writeInt(if (isPhotoRequired) 1 else 0)
        parcel.writeInt(if (isOneTimeUseOnly) 1 else 0)
        parcel.writeInt(if (isExcludeHotelGuests) 1 else 0)
    }

    /**
     * Copies the scalar fields only when the ids match and otherwise does nothing; tag and
     * addFields are left alone here and are handled by updateCouponLess.
     */
    fun updateCoupon(newCoupon: ModelCoupon) {
        if (this.id == newCoupon.id) {
            this.groupName = newCoupon.groupName
            this.name = newCoupon.name
            this.pricingId = newCoupon.pricingId
            this.type = newCoupon.type
            this.parkFromMinute = newCoupon.parkFromMinute
            this.parkToMinute = newCoupon.parkToMinute
            this.isPhotoRequired = newCoupon.isPhotoRequired

            this.isPaidInFull = newCoupon.isPaidInFull
            this.partnerName = newCoupon.partnerName
            this.partnerId = newCoupon.partnerId
            this.dictPaymentAmountDiff = newCoupon.dictPaymentAmountDiff
            this.addServiceId = newCoupon.addServiceId
            this.discountValue = newCoupon.discountValue
            this.partnerCost = newCoupon.partnerCost
            this.isEnabled = newCoupon.isEnabled
            this.discountTime = newCoupon.discountTime
            this.isOneTimeUseOnly = newCoupon.isOneTimeUseOnly
            this.isExcludeHotelGuests = newCoupon.isExcludeHotelGuests
        }
    }

    /**
     * Uses the same id check; addFields is assigned by reference, so both coupons then share one
     * list.
     */
    fun updateCouponLess(newCoupon: ModelCoupon) {
        if (this.id == newCoupon.id) {
            this.groupName = newCoupon.groupName
            this.tag = newCoupon.tag
            this.addFields = newCoupon.addFields
        }
    }

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("name: ")
        sb.append(name)
        // Shows discountTime when it is positive, otherwise discountValue; for example name X with
        // discountTime 0 and discountValue 10 gives "name: X; discount = 10".
        if (discountTime > 0) {
            sb.append("; discountTime = ")
            sb.append(discountTime)
        } else {
            sb.append("; discount = ")
            sb.append(discountValue)
        }
        return sb.toString()
    }

    override fun describeContents(): Int {
        return 0
    }

    enum class COUPON_TYPE(id: Int) {
        REGULAR(0),
        CHANGE_PRICE_LIST(1);

        var id: Int = id
            internal set

        companion object {
            /**
             * Scans the values in order; any unmatched id, such as 5, returns REGULAR.
             */
            fun getCouponTypeById(id: Int): COUPON_TYPE {
                for (type in COUPON_TYPE.values()) {
                    if (type.id == id) {
                        return type
                    }
                }
                return REGULAR
            }
        }

    }

}
