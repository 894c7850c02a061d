/*
 * Holds one labelled statistics value and maps a numeric type code from 1 to 3 onto
 * DictFieldValueType.
 */
package k2m.koli.model

class ModelPaymentStatistics {
    var header: String? = null
    var dictValueType: DictFieldValueType? = null
    var valueString: String? = null
    var valueInt: Int = 0

    fun setDictValueType(dictValueType: Int) {
        // Any code other than 1, 2 or 3 leaves the current type unchanged.
        when (dictValueType) {
            1 -> this.dictValueType = DictFieldValueType.StringValue
            2 -> this.dictValueType = DictFieldValueType.IntValue
            3 -> this.dictValueType = DictFieldValueType.CurrencyValue
        }
    }

    enum class DictFieldValueType {
        StringValue {
            override val code: Int
                get() = 1
        },
        IntValue {
            override val code: Int
                get() = 2
        },
        CurrencyValue {
            override val code: Int
                get() = 3
        };

        /**
         * Each constant returns the same number that setDictValueType maps to it.
         */
        abstract val code: Int
    }
}
