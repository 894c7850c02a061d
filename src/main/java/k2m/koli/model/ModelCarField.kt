/*
 * Describes one extra car field: its name, type and ordering, plus an optional list of choices
 * that map display values to localized dictionary item ids. It travels as a Parcel, with the
 * reading constructor mirroring writeToParcel field for field. It also offers lookups between
 * values and ids and sorts the choices by order number.
 */
package k2m.koli.model

import android.os.Parcel
import android.os.Parcelable

class ModelCarField() : Parcelable {

    var addFieldsId: Long? = null
    var fieldName: String? = null
    var fieldLenght: String? = null
    var orderNumber: Int = 0
    var orderToSend: Int = 0
    var fieldType: String? = null
    var isLookUpAndNarrow: Boolean = false
    var isRequired: Boolean = false
    var isSearchable: Boolean = false
    var localizedDictId: Long = -1L
    var customList: ArrayList<CustomList> = ArrayList()

    /**
     * Reads in the same order writeToParcel writes; isSearchable is not part of the parcel, so a
     * restored field has it false.
     */
    constructor(p:Parcel) : this() {
        addFieldsId = p.readLong()
        fieldName = p.readString()
        fieldLenght = p.readString()
        orderNumber = p.readInt()
        orderToSend = p.readInt()
        fieldType = p.readString()
        localizedDictId = p.readLong()

        // Each element is cast to CustomList; an empty or absent array leaves customList empty.
        val customListArray = p.readParcelableArray(CustomList::class.java.classLoader)
        if (customListArray != null && customListArray.isNotEmpty()) {
            for (list in customListArray) {
                customList.add(list as CustomList)
            }
        }

        // Booleans travel as ints: 1 means true and any other value means false.
        isLookUpAndNarrow = p.readInt() == 1
        isRequired = p.readInt() == 1
    }
    fun getStringCustomList():ArrayList<String> {
        var arr = ArrayList<String>()
        for(m in customList) arr.add(m.value)
        return arr
    }

    fun sortCustomList() {
        customList.sortWith(comparator)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null id is written as 0, so after a round trip addFieldsId reads back as 0 rather than
        // null.
        if (addFieldsId != null) parcel.writeLong(addFieldsId!!)
        else parcel.writeLong(0)
        parcel.writeString(fieldName)
        parcel.writeString(fieldLenght)
        parcel.writeInt(orderNumber)
        parcel.writeInt(orderToSend)
        parcel.writeString(fieldType)
        parcel.writeLong(localizedDictId)
        val customListArray: Array<CustomList> = customList.toTypedArray()
        parcel.writeParcelableArray(customListArray, 0)
        parcel.writeInt(if (isLookUpAndNarrow) 1 else 0)
        parcel.writeInt(if (isRequired) 1 else 0)
    }


    /**
     * Returns the id of the first item whose value equals the argument, or -1 when none matches;
     * the matching item's id must be non-null.
     */
    fun getLocalizedDictItemIdByValue(value: String):Long{
        for (item in customList){
            if (item.value == value){
                return item.localizedDictItemId!!
            }
        }
        return -1L
    }

    fun getLocalizedDictItemValueById(id: Long): String?{
        for (item in customList){
            if (item.localizedDictItemId == id){
                return item.value
            }
        }
        return null
    }
    fun getItemByLocalizedDictItemId(id:Long):CustomList? {
        for(i in customList) {
            if (i.localizedDictItemId == id) return i
        }
        return null
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ModelCarField> = object : Parcelable.Creator<ModelCarField> {
            override fun createFromParcel(parcel: Parcel): ModelCarField {
                return ModelCarField(parcel)
            }

            override fun newArray(size: Int): Array<ModelCarField?> {
                return arrayOfNulls(size)
            }
        }
        /**
         * Orders by orderNumber ascending: items numbered 3, 1, 2 become 1, 2, 3, and sortWith
         * keeps ties in their existing order.
         */
        internal val comparator: Comparator<CustomList> = Comparator { o1, o2 -> o1.orderNumber.compareTo(o2.orderNumber) }
    }
}
