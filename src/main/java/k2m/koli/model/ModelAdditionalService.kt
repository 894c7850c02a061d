/*
 * Defines an additional service as a parcelable model and computes its prices. A service can be
 * built from a Parcel, from another service, or from a compact [id, status, price] LongArray that
 * pairs with getAsLong. The price methods look up tax rates through CompanyData.getTaxById. For
 * recurring services they also look up the catalog price through
 * CompanyData.getAdditionalServiceById and multiply it by the stay length from CarData. The
 * companion holds the status constants, the Parcel creator, and helpers that search, copy, compare
 * and sum lists of services.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import k2m.koli.CarData
import k2m.koli.CompanyData

class ModelAdditionalService() : Parcelable {
    var serviceId: Long = 0
    var serviceName = ""
    var serviceBadge: String = ""
    var price: Int = 0
    var status: Byte = 0
    var type: AdditionalServiceType? = null
    var listPrices: ArrayList<PriceItem>? = null
    var typeId: Long = 0
    var isRecuring: Byte = 0
    var taxType = 0
    var taxIds = ArrayList<Long>()

    /**
     * Each price type has a numeric code; that code is what writeToParcel stores and what
     * getTypeByCode turns back into a constant.
     */
    enum class AdditionalServiceType {
        FIXED_PRICE {
            override val code: Int
                get() = 1
        },
        CHOOSE_PRICE {
            override val code: Int
                get() = 2
        },
        ENTER_PRICE {
            override val code: Int
                get() = 3
        };

        abstract val code: Int

        companion object {
            /**
             * Scans all constants in turn; an unknown code yields null rather than an exception.
             */
            fun getTypeByCode(code: Int): AdditionalServiceType? {
                for(type in AdditionalServiceType.values())
                    if(type.code == code)
                        return type
                return null
            }
        }
    }

    /**
     * One selectable price option; it parcels its value first, then its name, and the Parcel
     * constructor must read them in that same order.
     */
    class PriceItem() : Parcelable {
        var value: Int = 0
        var name: String? = null

        constructor(parcel: Parcel) : this() {
            value = parcel.readInt()
            name = parcel.readString()
        }

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(value)
            parcel.writeString(name)
        }

        companion object CREATOR : Parcelable.Creator<PriceItem> {
            override fun createFromParcel(parcel: Parcel): PriceItem {
                return PriceItem(parcel)
            }

            override fun newArray(size: Int): Array<PriceItem?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored on the other or every later field is misread.
     */
    constructor(parcel: Parcel) : this() {
        serviceId = parcel.readLong()
        serviceName = parcel.readString() ?: ""
        serviceBadge = parcel.readString() ?: ""
        price = parcel.readInt()
        status = parcel.readByte()
        type = AdditionalServiceType.getTypeByCode(parcel.readInt())
        // listPrices is still null here after the primary constructor, so this always creates the
        // list before the parcel's items are appended to it.
        if (listPrices == null)
            listPrices = ArrayList()
        readParcelableArray(parcel.readParcelableArray(PriceItem::class.java.classLoader), listPrices!!)
        typeId = parcel.readLong()
        isRecuring = parcel.readByte()
        taxType = parcel.readInt()
        parcel.readList(taxIds as List<Long>, null)
    }

    /**
     * Copies identity, price and tax settings, but status, type and listPrices stay at their
     * defaults (0, null, null). taxIds is assigned by reference, so the copy and the source share
     * one list.
     */
    constructor(newElem: ModelAdditionalService) : this() {
        serviceId = newElem.serviceId
        serviceName = newElem.serviceName
        serviceBadge = newElem.serviceBadge
        price = newElem.price
        typeId = newElem.typeId
        isRecuring = newElem.isRecuring
        taxIds = newElem.taxIds
        taxType = newElem.taxType
    }

    /**
     * Expects the layout produced by getAsLong: [serviceId, status, price]. Name and badge are
     * filled from the matching service in CompanyData's list and stay empty when no service has
     * that id.
     */
    constructor(newElem: LongArray) : this() {
        serviceId = newElem[0]
        status = newElem[1].toByte()
        price = newElem[2].toInt()
        val serviceInfo = getById(CompanyData.getAdditionalServiceList(), serviceId)
        if (serviceInfo != null) {
            serviceName = serviceInfo.serviceName
            serviceBadge = serviceInfo.serviceBadge
        }
    }

    /**
     * Parses "id_status_price", for example "7_1_500". The log line reads the first three parts
     * before the id check, so fewer than three parts throws even when the id would not match. A
     * non-numeric part throws NumberFormatException.
     */
    fun update(elemToUptade: String): Boolean {
        // Trailing empty parts are dropped
        val elemsToUptade = elemToUptade.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        Log.v("AdditionalService", "dataoUptade  update service:  " + elemsToUptade[0] + " | " + elemsToUptade[1] + " | " + elemsToUptade[2])
        Log.v("AdditionalService", "elemToUptade update service:  " + serviceId + " | " + status + " | " + price)
        if (this.serviceId == elemsToUptade[0].toLong()) {
            //update data
            this.status = elemsToUptade[1].toByte()
            this.price = elemsToUptade[2].toInt()
            return true
        }
        return false
    }

    /**
     * A null status or price leaves that field unchanged, so callers can update one field alone;
     * nothing changes when the id differs.
     */
    fun update(serviceId: Long, status: Byte?, price: Int?): Boolean {
        if (this.serviceId == serviceId) {
            //update data
            if (status != null)
                this.status = status
            if (price != null)
                this.price = price
            return true
        }
        return false
    }

    /**
     * type and listPrices must both be set before parceling, since both are dereferenced with !!;
     * a service built by the copy or LongArray constructors has neither.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(serviceId)
        parcel.writeString(serviceName)
        parcel.writeString(serviceBadge)
        parcel.writeInt(price)
        parcel.writeByte(status)
        parcel.writeInt(type!!.code)
        parcel.writeParcelableArray(listPrices!!.toTypedArray(), 0)
        parcel.writeLong(typeId)
        parcel.writeByte(isRecuring)
        parcel.writeInt(taxType)
        parcel.writeList(taxIds as List<Long>)
    }


    /**
     * Appends every element with an unchecked cast; a null array leaves the list as it was.
     */
    private fun <T> readParcelableArray(parcelables: Array<Parcelable?>?, list: MutableList<T>) {
        if (parcelables == null) return
        for (parcelable in parcelables) {
            list.add(parcelable as T)
        }
    }

    /**
     * Inverse of the LongArray constructor; the three slots must keep the same order.
     */
    fun getAsLong(): LongArray {
        val array = LongArray(3)
        array[0] = serviceId
        array[1] = status.toLong()
        array[2] = price.toLong()
        return array
    }

    /**
     * With taxType 1 the price already includes tax and is returned as is. Otherwise each known
     * tax adds round(price * rate); for example, price 100 with one 0.2 tax gives 100 + 20 = 120.
     * Tax ids that CompanyData cannot resolve are skipped.
     */
    val grossAmountFormNet: Int
        get() =

            if (taxIds.size != 0) {
                if (taxType == 1) {
                    price
                } else {
                    var taxes = 0
                    for (id in taxIds) {
                        val taxeTR = CompanyData.getTaxById(id)
                        if (taxeTR != null) {
                            taxes += Math.round(
                                price.toDouble() * taxeTR.taxValue
                            ).toInt()
                        }
                    }
                    Log.v("AdditionalService", "taxes: $taxes")
                    price + taxes
                }
            } else price

    val isTaxIncluded: Boolean
        get() {
            var taxes = 0.0
            for (id in taxIds) {
                val taxeTR = CompanyData.getTaxById(id)
                if (taxeTR != null) {
                    taxes += taxeTR.taxValue
                }
            }
            // True only when taxType is 1 and the resolved tax rates sum above zero; unknown tax
            // ids add nothing.
            return taxType == 1 && taxes > 0
        }

    fun getPriceToShow(): Int {
        return if (taxType == 0) {
            // Passing null to getNetAmount means the recurring stay multiplier is never applied
            // here.
            getNetAmount(null)
        } else price
    }

    val statusAsString: String
        get() = when (status) {
            NOT_ORDERED -> "NOT ORDERED"
            ORDERED -> "ORDERED"
            COMPLETED -> "COMPLETED"
            else -> "" + status
        }

    /**
     * For a recurring service, the catalog price is multiplied by staysForDays() + 1; for example,
     * 10 per day with staysForDays() of 2 gives 30. The service's own price is used when the
     * catalog has no such id.
     */
    fun getPrice(carData: CarData): Int {
        return if (isRecuring.toInt() == 1) {
            val modelAdditionalService = CompanyData.getAdditionalServiceById(
                serviceId
            )
            modelAdditionalService?.price?.times(carData.staysForDays() + 1) ?: price
        } else {
            price
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    fun getTaxAmount(carData: CarData): Int {
        // Tax is the difference between the gross and net results, so both must use the same
        // carData to refer to the same amount.
        return getGrossAmount(carData) - getNetAmount(carData)
    }

    fun getGrossAmount(carData: CarData?): Int {
        // A non-recurring service, or a null carData, returns the stored price unchanged.
        if (isRecuring.toInt() != 1 || carData == null) return price
        val modelAdditionalService = CompanyData.getAdditionalServiceById(serviceId)
        return if (modelAdditionalService != null) {
            val stayDays = carData.staysForDays() + 1
            modelAdditionalService.price * stayDays
        } else {
            price
        }
    }

    fun getNetAmount(carData: CarData?): Int {
        // With no taxes, the net amount equals the gross amount, using the same recurring rules as
        // getGrossAmount.
        if (taxIds.size == 0) {
            if (isRecuring.toInt() != 1 || carData == null) return price
            val modelAdditionalService = CompanyData.getAdditionalServiceById(
                serviceId
            )
            return if (modelAdditionalService != null) {
                val stayDays = carData.staysForDays() + 1
                modelAdditionalService.price * stayDays
            } else {
                price
            }
        }
        var taxes = 0.0
        for (i in taxIds.indices) {
            val id = taxIds[i]
            val taxToApply = CompanyData.getTaxById(id)
            if (taxToApply != null) taxes += taxToApply.taxValue
        }
        Log.v("AdditionalService", "taxes: $taxes")
        // Adding 1 turns the rate sum into the gross-to-net divisor. The division by taxes below
        // is done in Double, since taxes is Double.
        taxes += 1.0
        return if (isRecuring.toInt() != 1 || carData == null) {
            var netAmount = price
            for (i in taxIds.indices) {
                val taxToApply = CompanyData.getTaxById(taxIds[i])
                if (taxToApply != null) {
                    // Removes each tax's share of the gross price. For example, price 120 with a
                    // single 0.2 tax gives divisor 1.2, and 120 - round(120 / 1.2 * 0.2) = 100.
                    // Rounding each tax separately can leave the result off by a unit when there
                    // are several taxes.
                    netAmount -= Math.round(price / taxes * taxToApply.taxValue).toInt()
                }
            }
            netAmount
        } else {
            // The recurring branch applies the same tax split to the catalog price times the stay
            // days, and falls back to the stored price when the catalog lookup fails.
            val modelAdditionalService = CompanyData.getAdditionalServiceById(serviceId)
            if (modelAdditionalService != null) {
                val stayDays = carData.staysForDays() + 1
                val grossAmount = modelAdditionalService.price * stayDays
                var netAmount = grossAmount
                for (i in taxIds.indices) {
                    val taxToApply = CompanyData.getTaxById(taxIds[i])
                    if (taxToApply != null) {
                        netAmount -= Math.round(grossAmount / taxes * taxToApply.taxValue).toInt()
                    }
                }
                netAmount
            } else {
                var netAmount = price
                for (i in taxIds.indices) {
                    val taxToApply = CompanyData.getTaxById(taxIds[i])
                    if (taxToApply != null) {
                        netAmount -= Math.round(price / taxes * taxToApply.taxValue).toInt()
                    }
                }
                netAmount
            }
        }
    }

    companion object {
        const val NOT_ORDERED = 0.toByte()
        const val ORDERED = 1.toByte()
        const val COMPLETED = 2.toByte()

        /**
         * Exposed as a JVM static field so the Android Parcel machinery can find CREATOR on the
         * class.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ModelAdditionalService?> =
            object : Parcelable.Creator<ModelAdditionalService?> {
                override fun createFromParcel(parcel: Parcel): ModelAdditionalService {
                    return ModelAdditionalService(parcel)
                }

                override fun newArray(size: Int): Array<ModelAdditionalService?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Returns the first match by id; duplicate ids after the first are never returned.
         */
        fun getById(list: ArrayList<ModelAdditionalService>, serviceId: Long): ModelAdditionalService? {
            for (service in list) {
                if (service.serviceId == serviceId) return service
            }
            return null
        }

        /**
         * Each element goes through the copy constructor, so status, type and listPrices are reset
         * and taxIds lists are shared with the source.
         */
        fun copy(list2copy: ArrayList<ModelAdditionalService>): ArrayList<ModelAdditionalService> {
            val newList = ArrayList<ModelAdditionalService>()
            for (i in list2copy.indices) {
                newList.add(ModelAdditionalService(list2copy[i]))
            }
            return newList
        }

        /**
         * Like copy, but also carries over status, type and a new listPrices list. The PriceItem
         * objects inside that list are the same instances as in the source.
         */
        fun clone(list2clone: ArrayList<ModelAdditionalService>): ArrayList<ModelAdditionalService> {
            val newList = ArrayList<ModelAdditionalService>()
            for (i in list2clone.indices) {
                newList.add(ModelAdditionalService(list2clone[i]))
                newList[i].status = list2clone[i].status
                newList[i].type = list2clone[i].type
                newList[i].listPrices =
                    if (list2clone[i].listPrices == null) null else ArrayList(
                        list2clone[i].listPrices!!
                    )
            }
            return newList
        }

        /**
         * Single-service form of the list clone, with the same shared taxIds and PriceItem
         * instances.
         */
        fun clone(serviceToClone: ModelAdditionalService): ModelAdditionalService {
            val clonedService = ModelAdditionalService(serviceToClone)
            clonedService.status = serviceToClone.status
            clonedService.type = serviceToClone.type
            clonedService.listPrices =
                if (serviceToClone.listPrices == null) null else ArrayList(
                    serviceToClone.listPrices!!
                )
            return clonedService
        }

        fun compare(left: ModelAdditionalService, right: ModelAdditionalService): Boolean {
            // Only id, price and status are compared; name, type and taxes are ignored.
            return left.serviceId == right.serviceId && left.price == right.price && left.status == right.status
        }

        fun priceSum(list: ArrayList<ModelAdditionalService>): Int {
            var priceSum = 0
            for (service in list) {
                // Counts only services that are ordered or completed and have a positive price.
                // For example, prices 100 (ORDERED), 50 (NOT_ORDERED) and 0 (COMPLETED) sum to
                // 100.
                if (service.status > NOT_ORDERED && service.price > 0) {
                    priceSum += service.price
                }
            }
            return priceSum
        }
    }
}
