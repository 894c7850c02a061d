/*
 * Holds one labelled shift-report statistic as text or an integer, plus a type code. The type code
 * decides how getValueAsString renders the value.
 */
package k2m.koli.model.ShiftReport

import android.util.Log
import k2m.koli.utils.PriceUtils

class ModelShiftStatisticField {
    var header: String? = null

    var valueString: String? = null
    /**
     * INT and CURRENCY both use valueInt; CURRENCY only changes the formatting, through
     * PriceUtils.priceToDisplay.
     */
    var valueInt: Int = 0

    var groupType: Int = 0
    var valueType: ValueType? = null

    enum class ValueType(val code: Int) {
        STRING(1),
        INT(2),
        CURRENCY(3);

        companion object {
            /**
             * Searches the three codes in order; any code other than 1, 2 or 3 returns null.
             */
            fun getValueTypeByCode(code: Int): ValueType? {
                for (valueType in values()) {
                    if (valueType.code == code) {
                        return valueType
                    }
                }
                return null
            }
        }
    }

    /**
     * valueType must be set before calling, because the !! throws when it is null. For STRING the
     * result is valueString, which may itself be null.
     */
    fun getValueAsString(): Any? {
        return when {
            valueType!!.code == ValueType.STRING.code -> valueString
            valueType!!.code == ValueType.INT.code -> Integer.toString(valueInt)
            valueType!!.code == ValueType.CURRENCY.code -> PriceUtils.priceToDisplay(valueInt)
            else -> {
                Log.e(TAG, "Nieznany ValueType")
                ""
            }
        }
    }

    companion object {
        /**
         * Group codes run from 0 to 4; their setters are private, so only this class can change
         * them.
         */
        val DICT_TYPE_NONE = 0
        var DICT_TYPE_VEHICLE = 1
            private set
        var DICT_TYPE_REVENUE = 2
            private set
        var DICT_TYPE_PARKING_STATS = 3
            private set
        var DICT_TYPE_ADDITIONAL_SERVICES = 4
            private set
        private val TAG = ModelShiftStatisticField::class.java.simpleName
    }
}
