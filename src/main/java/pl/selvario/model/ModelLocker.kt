/*
 * Parcelable locker that holds its boxes, with an in-place box sort and two comparators for
 * ordering lockers by name. writeToParcel writes id, name, box count and then each box, and
 * CREATOR reads them back in that same order, so both sides must change together.
 */
package pl.selvario.model

import android.os.Parcel
import android.os.Parcelable

data class ModelLocker(
    var lockerId: Long,
    var name: String = "",
    var boxes: MutableList<ModelBox> = mutableListOf()) : Parcelable {

    constructor(lockerId: Long) : this(lockerId, "", ArrayList())

    // Boxes whose names contain digits come first, ordered by number; the rest follow alphabetically.
    fun sortBoxes() {
        val numeric = ArrayList<ModelBox>()
        val alfabetical = ArrayList<ModelBox>()

        for (it in boxes) {
            // A name counts as numeric if any digit survives after every non-digit run is removed,
            // so "Box" goes to the alphabetical group and "A7" to the numeric one.
            if (it.name.replace("[^0-9]+".toRegex(), "").isNotBlank()) {
                numeric.add(it)
            } else {
                alfabetical.add(it)
            }
        }

        numeric.sortWith(ModelBox.SORT_NAME_ORDINAL)
        alfabetical.sortWith(ModelBox.SORT_NAME_ALPHABETICAL)

        // Clearing and refilling the same list means any code holding a reference to this list
        // sees the new order.
        boxes.clear()
        boxes.addAll(numeric)
        boxes.addAll(alfabetical)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(lockerId)
        dest.writeString(name)
        // The count tells createFromParcel how many boxes to read back.
        dest.writeInt(boxes.size)
        for (box in boxes) {
            box.writeToParcel(dest, 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ModelLocker> = object : Parcelable.Creator<ModelLocker> {
            override fun createFromParcel(androidParcel: Parcel): ModelLocker {
                val lockerId = androidParcel.readLong()
                // writeToParcel always writes name from a non-null String, so this assertion only
                // fails on a parcel written some other way.
                val name = androidParcel.readString()!!
                val numBoxes = androidParcel.readInt()
                val boxes = ArrayList<ModelBox>(numBoxes)
                for (i in 0 until numBoxes){
                    boxes.add(ModelBox.CREATOR.createFromParcel(androidParcel))
                }

                return ModelLocker(lockerId, name, boxes)
            }

            override fun newArray(size: Int): Array<ModelLocker?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * All digits in a name are joined into one number, so "R1-B2" gives 12. A name with no
         * digits throws NumberFormatException. Equal numbers fall back to case-insensitive names.
         */
        val SORT_NAME_ORDINAL : Comparator<ModelLocker> = Comparator { obj, other ->
            val objInt = obj.name.replace("[^0-9]+".toRegex(), "").toBigInteger()
            val otherInt = other.name.replace("[^0-9]+".toRegex(), "").toBigInteger()

            if (objInt == otherInt){
                return@Comparator obj.name.compareTo(other.name, true)
            }

            objInt.compareTo(otherInt)
        }

        /**
         * This compares names case-insensitively without parsing digits, so "B10" sorts before
         * "B2".
         */
        val SORT_NAME_ALPHABETICAL: Comparator<ModelLocker> = Comparator { obj, other ->
            obj.name.compareTo(other.name, true)
        }
    }
}
