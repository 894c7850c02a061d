/*
 * Holds the price steps for one weekday, read either as one matching step or as a summed total.
 */
package k2m.koli.model

import java.util.ArrayList

class ModelStepPricingNew {
    var priceSteps: ArrayList<ModelPrice.PriceStep> = ArrayList()
    var dayOfWeek = 0

    /**
     * A stay over 1440 minutes drops one day, so 1500 becomes 60. The first step in list order
     * with minTime at or below the stay wins; if none does, the result is 0.
     */
    fun getValueForMinutesStay(minutesStay: Long): Int {
        val dayMinutes: Long = 60 * 24
        var minutesStay = minutesStay
        if (minutesStay > dayMinutes) {
            minutesStay -= dayMinutes
        }
        for (step in priceSteps) {
            if (step.minTime <= minutesStay) {
                return step.value
            }
        }
        return 0
    }

    /**
     * Adds up every step reached: steps 0→5 and 60→3 with a stay of 90 give 8.
     */
    fun getValueFromPricing(stayTime: Int): Int {
        var sum = 0
        for (step in priceSteps) {
            if (step.minTime <= stayTime) {
                sum += step.value
            }
        }
        return sum
    }
}
