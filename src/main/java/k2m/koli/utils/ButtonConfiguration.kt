/*
 * Holds four lists of button configuration items, one per colour, and picks which list applies to
 * a car. Each setter sorts the given list in place by order before storing it; items added later
 * through the getter are not resorted.
 */
package k2m.koli.utils

import k2m.koli.CarData
import k2m.koli.CompanyData

class ButtonConfiguration {
    var normalButtonConfig: ArrayList<ButtonConfigurationItem> = ArrayList()
        set(normalButtonConfig) {
            normalButtonConfig.sort()
            field = normalButtonConfig
        }

    var blueButtonConfig: ArrayList<ButtonConfigurationItem> = ArrayList()
        set(blueButtonConfig) {
            blueButtonConfig.sort()
            field = blueButtonConfig
        }

    var redButtonConfig: ArrayList<ButtonConfigurationItem> = ArrayList()
        set(redButtonConfig) {
            redButtonConfig.sort()
            field = redButtonConfig
        }

    var greenButtonConfig: ArrayList<ButtonConfigurationItem> = ArrayList()
        set(greenButtonConfig) {
            greenButtonConfig.sort()
            field = greenButtonConfig
        }

    /**
     * Status "2" uses the normal list; status "16" uses red when an amount is left and green
     * otherwise if the car is assigned or a cashier is available, else blue. Any other status, or
     * an empty chosen list, gives null. E.g. status "16", unassigned, cashier available, amount 0
     * gives green.
     */
    fun getConfigForCar(carData: CarData) : ArrayList<ButtonConfigurationItem>? {
        return when {
            carData.getvALDictCarStatusId() == "2" -> if (normalButtonConfig.isNotEmpty()) normalButtonConfig else null
            carData.getvALDictCarStatusId() == "16" && (carData.isAssigned() || CompanyData.getCashierAvailable()!!) -> if (carData.getAmountLeft() > 0) (if (redButtonConfig.isNotEmpty()) redButtonConfig else null) else if (greenButtonConfig.isNotEmpty()) greenButtonConfig else null
            carData.getvALDictCarStatusId() == "16" && !(carData.isAssigned() || CompanyData.getCashierAvailable()!!) -> if (blueButtonConfig.isNotEmpty()) blueButtonConfig else null
            else -> null
        }
    }
}
