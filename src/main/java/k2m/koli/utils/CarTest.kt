/*
 * Creates CarData objects for manual testing. offlineTest fills and saves offline cars to the
 * local database. The two checkout methods build pairs of cars with the same pricing id and log
 * each car's amountTotal. Results are only written to the log; nothing is compared.
 */
package k2m.koli.utils

import android.app.Activity
import android.util.Log
import java.util.ArrayList
import java.util.Date
import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.model.ModelPrice

object CarTest {
    val TAG = CarTest::class.java.getSimpleName()
    /**
     * Saves carCount offline cars with ticket numbers "1" up to carCount; a carCount below 1 saves
     * nothing. The company price list must have at least one entry, because its first entry
     * supplies the pricing id.
     */
    fun offlineTest(activity: Activity, carCount: Int) {
        for (i in 1..carCount) {

            val carData = CarData()
            carData.ticketNo = "" + i
            carData.setOfflineCarData()
            // Each car's check-in time lies i * 2000 ms before now, e.g. car 3 is 6000 ms back, so
            // entries differ and guid, copied from dateIn, differs per car too.
            carData.dateIn = Date().time - i * 2000
            carData.cellPhoneNo = "PAPER"
            carData.guid = carData.dateIn
            carData.paymentList = ArrayList()
            carData.carPaymentList = ArrayList()
            carData.carAdditionalFields = arrayOf()
            carData.additionalServices_db = Array(3) { LongArray(0) }
            carData.pricingId = (CompanyData.getPriceList().get(0) as ModelPrice).id
            carData.locationGuid = CompanyData.getlocGUID()
            carData.areaId = CompanyData.getAreaId()
            carData!!.updateOfflineData(carData)
            carData.user_pin = CompanyData.getPin()

            Log.v("id_test", "addOfflineData")
            DatabaseHelper.getInstance(activity).newSaveCarData(carData)
        }
    }

    /**
     * Both cars check in at the same time. The first checks out before midnight, the second just
     * after, so the two logged totals show how the pricing id handles a stay that crosses into the
     * next day.
     */
    fun testCheckoutSatSun() {
        val carData = CarData()
        carData.pricingId = 112211
        carData.dateIn = DateUtils.getNoZoneTimestamp("2017-05-13T21:18:00", false)
        carData.dateOut = DateUtils.getNoZoneTimestamp("2017-05-13T23:59:00", false)
        Log.v(TAG, "car dateIn: 2017-05-13T21:18:00; dateOut: 2017-05-13T23:59:00; amount: " + carData.amountTotal)

        val carData2 = CarData()
        carData2.pricingId = 112211
        carData2.dateIn = DateUtils.getNoZoneTimestamp("2017-05-13T21:18:00", false)
        carData2.dateOut = DateUtils.getNoZoneTimestamp("2017-05-14T00:22:00", false)
        Log.v(TAG, "car dateIn: 2017-05-13T21:18:00; dateOut: 2017-05-14T00:22:00; amount: " + carData2.amountTotal)
    }

    /**
     * Same two-car check as testCheckoutSatSun, with every timestamp one calendar day earlier.
     */
    fun testCheckoutSatSunAssertTrue() {
        val carData = CarData()
        carData.pricingId = 112211
        carData.dateIn = DateUtils.getNoZoneTimestamp("2017-05-12T21:18:00", false)
        carData.dateOut = DateUtils.getNoZoneTimestamp("2017-05-12T23:59:00", false)
        Log.v(TAG, "car dateIn: 2017-05-12T21:18:00; dateOut: 2017-05-12T23:59:00; amount: " + carData.amountTotal)

        val carData2 = CarData()
        carData2.pricingId = 112211
        carData2.dateIn = DateUtils.getNoZoneTimestamp("2017-05-12T21:18:00", false)
        carData2.dateOut = DateUtils.getNoZoneTimestamp("2017-05-13T00:22:00", false)
        Log.v(TAG, "car dateIn: 2017-05-12T21:18:00; dateOut: 2017-05-13T00:22:00; amount: " + carData2.amountTotal)
    }

}
