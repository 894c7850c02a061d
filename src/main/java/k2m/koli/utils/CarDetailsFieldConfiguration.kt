/*
 * Keeps four lists of CarDetailsField, one per display state, and picks the list for a car from
 * its status id, assignment and amount left. Each setter sorts the incoming list in place by order
 * before storing it. Only assignment sorts: items added later to a stored list are not re-sorted.
 */
package k2m.koli.utils

import k2m.koli.CarData

class CarDetailsFieldConfiguration {

    var normalFieldConfig: ArrayList<CarDetailsField> = arrayListOf()
        set(normalFieldConfig) {
            normalFieldConfig.sort()
            field = normalFieldConfig
        }

    var blueFieldConfig: ArrayList<CarDetailsField> = arrayListOf()
        set(blueFieldConfig) {
            blueFieldConfig.sort()
            field = blueFieldConfig
        }

    var redFieldConfig: ArrayList<CarDetailsField> = arrayListOf()
        set(redFieldConfig) {
            redFieldConfig.sort()
            field = redFieldConfig
        }

    var greenFieldConfig: ArrayList<CarDetailsField> = arrayListOf()
        set(greenFieldConfig) {
            greenFieldConfig.sort()
            field = greenFieldConfig
        }

    /**
     * Status "2" gives the normal list. Status "16" gives the blue list when unassigned, otherwise
     * red when amountLeft is above zero and green when it is zero or less. For example an assigned
     * car with status "16" and amountLeft 0 gets the green list. Any other status, or a chosen
     * list that is empty, returns null.
     */
    fun getConfigForCar(carData: CarData): ArrayList<CarDetailsField>? =
            if (carData.getvALDictCarStatusId() == "2")
                if (normalFieldConfig.size == 0) null else normalFieldConfig
            else if (carData.getvALDictCarStatusId() == "16")
                if (carData.isAssigned)
                    if (carData.amountLeft > 0)
                        if (redFieldConfig.size == 0) null else redFieldConfig
                    else
                        if (greenFieldConfig.size == 0) null else greenFieldConfig
                else
                    if (blueFieldConfig.size == 0) null else blueFieldConfig
            else
                null

}
