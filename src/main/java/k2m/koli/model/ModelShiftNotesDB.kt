/*
 * Keeps shift notes written while offline in the "shiftnotes" table and turns a stored row into an
 * AddShiftNotes SOAP request. createModelShiftNotesDB builds a row from the note text and a flag
 * for whether shift notes had already been downloaded. getSoapObject then adds the location GUID,
 * pin and area from CompanyData and the device id from shared preferences to the stored notes.
 */
package k2m.koli.model

import android.content.Context

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

import k2m.koli.CompanyData
import k2m.koli.utils.SharedPreferencesUtils

import org.ksoap2.serialization.SoapObject

@DatabaseTable(tableName = "shiftnotes")
class ModelShiftNotesDB : ModelOfflineInteface {

    @DatabaseField(generatedId = true)
    var dbId: Int = 0
    @DatabaseField
    var shiftNoteDownloaded: Boolean = false
    @DatabaseField
    var offlineNotes: String? = null

    /**
     * offlineRequest is not read. Company and device values are fetched when this runs, not when
     * the row was saved, so a queued note is sent with whatever values are current at send time.
     */
    override fun getSoapObject(offlineRequest: ModelOfflineRequest, context: Context): SoapObject {
        val soapObject = SoapObject("http://tempuri.org/", METHOD_NAME)
        soapObject.addProperty("passwd", "YOUR_SERVICE_PASSWORD")
        soapObject.addProperty("locationGuid", CompanyData.getlocGUID())
        soapObject.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context))
        soapObject.addProperty("pin", CompanyData.getPin())
        soapObject.addProperty("areaId", CompanyData.getAreaId())
        // offlineNotes is null if the row was built without createModelShiftNotesDB and never
        // assigned.
        soapObject.addProperty("notes", offlineNotes)
        return soapObject
    }

    companion object {
        const val METHOD_NAME = "AddShiftNotes"
        const val SOAP_ACTION = "http://tempuri.org/AddShiftNotes"

        const val KEY_SHIFT_NOTE_DOWNLOADED = "shift_note_downloaded"
        const val KEY_OFFLINE_NOTES = "offline_notes"

        fun createModelShiftNotesDB(notes: String, wasShiftNoteDownloaded: Boolean): ModelShiftNotesDB {
            val modelShiftNotesDB = ModelShiftNotesDB()
            modelShiftNotesDB.offlineNotes = notes
            modelShiftNotesDB.shiftNoteDownloaded = wasShiftNoteDownloaded
            return modelShiftNotesDB
        }
    }
}
