/*
 * Fetches the auto-pay lock status for the configured area over SOAP on a background thread and
 * passes the lock-until date, lock date and employee name to a callback. doInBackground stores the
 * three optional values in instance fields, and onPostExecute reads them afterwards on the main
 * thread, so they mean something only after a successful run. The callback may be null, comes from
 * the constructor or setCallback, and is null-checked before each call. A Status other than "OK"
 * and every caught exception or OutOfMemoryError give CONNECTION_ERROR.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.TAG
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetAutoPayStatus(callback: GetAutoPayStatusCallback?) : AsyncTask<Void, Void, ModelError>() {

	/**
	 * These stay null unless a successful reply carried the matching property with a value.
	 */
	private var employeeName: String? = null
	private var lockDate: String? = null

	private var lockUntilDate: String? = null

	private var callback: GetAutoPayStatusCallback? = null

	/**
	 * It replaces any callback given to the constructor; it must be set before execute for the
	 * pre-execute notice to arrive.
	 */
	fun setCallback(callback: GetAutoPayStatusCallback) {
		this.callback = callback
	}

	interface GetAutoPayStatusCallback {

		fun onGetAutoPayStatusPreExecute()

		fun onGetAutoPayStatusSuccess(lockUntilDate: String?, lockDate: String?, employeeName: String?)

		fun onGetAutoPayStatusError(error: ModelError)
	}

	/**
	 * The constructor parameter is not a property, so it is copied here into the mutable field.
	 */
	init {
		this.callback = callback
	}


	override fun onPreExecute() {
		if (callback != null) {
			// Because callback is a mutable property, Kotlin cannot smart-cast it after the null
			// check, hence the !!.
			callback!!.onGetAutoPayStatusPreExecute()
		}
		super.onPreExecute()
	}

	override fun doInBackground(vararg params: Void): ModelError {
		try {
			val request = SoapObject("http://tempuri.org/", METHOD_NAME)
			request.addProperty("locationGuid", CompanyData.getlocGUID())
			request.addProperty("passwd", "<service-password>")
			request.addProperty("deviceId", CompanyData.getDeviceId())
			// Unlike the dismiss tasks, this request identifies the caller by areaId and sends no
			// pin.
			request.addProperty("areaId", CompanyData.getAreaId())

			val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
			envelope.dotNet = true
			envelope.setOutputSoapObject(request)

			var socket = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
			socket.debug = true
			socket.call(SOAP_ACTION, envelope)
			Log.v(TAG<GetAutoPayStatus>(this), "response:" + socket.responseDump)
			val response = envelope.response as SoapObject
			val statusXml = response.getPropertyAsString("Status")
			val data = response.getProperty("AddData") as SoapObject
			if (statusXml == "OK") {
				return if (ModelError.getErrorByCode(data.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) === ModelError.SUCCESS) {
					// hasProperty is checked first so that an absent name is not looked up; if the
					// reply lacks a field or it has no value, the field keeps its previous value.
					if (data.hasProperty("LockUntilDate") && data.getProperty("LockUntilDate") != null) {
						lockUntilDate = data.getPropertyAsString("LockUntilDate")
					}
					if (data.hasProperty("LockDate") && data.getProperty("LockDate") != null) {
						lockDate = data.getPropertyAsString("LockDate")
					}
					if (data.hasProperty("EmployeeName") && data.getProperty("EmployeeName") != null) {
						employeeName = data.getPropertyAsString("EmployeeName")
					}

					ModelError.SUCCESS
				} else {
					// Non-success codes keep their mapped error, and a missing or non-numeric code
					// is looked up as -1.
					ModelError.getErrorByCode(data.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
				}
			} else {
				// A Status other than "OK" is reported as CONNECTION_ERROR whatever StatusCode
				// says, unlike in DismissCarMessage.
				return ModelError.CONNECTION_ERROR
			}
		} catch (e: IOException) {
			e.printStackTrace()
			return ModelError.CONNECTION_ERROR
		} catch (e: XmlPullParserException) {
			e.printStackTrace()
			return ModelError.CONNECTION_ERROR
		} catch (e: RuntimeException) {
			e.printStackTrace()
			return ModelError.CONNECTION_ERROR
		} catch (e: OutOfMemoryError) {
			e.printStackTrace()
			return ModelError.CONNECTION_ERROR
		} catch (e: Exception) {
			e.printStackTrace()
			return ModelError.CONNECTION_ERROR
		}
	}

	override fun onPostExecute(result: ModelError) {

		// Identity comparison: only the SUCCESS instance triggers the success callback with the
		// stored fields.
		if (result === ModelError.SUCCESS) {
			if (callback != null) {
				callback!!.onGetAutoPayStatusSuccess(lockUntilDate, lockDate, employeeName)
			}
		} else {
			if (callback != null) {
				callback!!.onGetAutoPayStatusError(result)
			}
		}
		super.onPostExecute(result)
	}

	companion object {

		/**
		 * The service operation name differs from the class name, and SOAP_ACTION must match it.
		 */
		private val METHOD_NAME = "AutoPayStatus"
		private val SOAP_ACTION = "http://tempuri.org/AutoPayStatus"
	}
}
