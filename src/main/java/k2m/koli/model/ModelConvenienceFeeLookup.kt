/*
 * Holds a lookup id and a list of steps, each pairing a minimum value with an amount.
 */
package k2m.koli.model

class ModelConvenienceFeeLookup {
    var id: Long = 0
    var steps: ArrayList<Step> = ArrayList()

    class Step {
        var minValue: Int = 0
        var amount: Int = 0
    }
}
