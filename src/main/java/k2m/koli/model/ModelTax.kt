/*
 * Tax rate stored as a fraction. taxIntValue scales it by 100000 and truncates, so 0.25 gives
 * 25000, and taxPercentValue gives 25.0.
 */
package k2m.koli.model

class ModelTax {
    var id: Long = 0
    var name: String? = null
    var taxValue = 0.0
    val taxIntValue: Int
        get() = (taxValue * 100 * 1000).toInt()
    val taxPercentValue: Double
        get() = taxValue * 100

    constructor(id: Long, name: String, taxValue: Int) {
        this.id = id
        this.name = name
        this.taxValue = taxValue.toDouble()
    }

    constructor() {}

    override fun toString(): String {
        return name + " = " + taxValue
    }

    enum class TAX_TYPE {
        INCLUDED, ADDITIONAL_CHARGE, ALL
    }
}
