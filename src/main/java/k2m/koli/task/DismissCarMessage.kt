/*
 * Asks the SOAP service, on a background thread, to dismiss the messages of one car, and reports
 * the outcome to a callback on the main thread. onPreExecute notifies the callback first.
 * doInBackground then builds the request from CompanyData values plus carId, makes the call and
 * maps the reply's status code to a ModelError. onPostExecute sends SUCCESS to the success
 * callback and any other value to the error callback. Every exception, and OutOfMemoryError,
 * caught during the call becomes CONNECTION_ERROR.
 */
package k2m.koli.task

import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.text.SimpleDateFormat

import k2m.koli.CompanyData
import k2m.koli.model.ModelCarMessage
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.TAG
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class DismissCarMessage(private val callback: DismissCarMessagesCallback,
                        private val carId: String?) : AsyncTask<Void, Void, ModelError>() {

	/**
	 * AsyncTask calls the pre-execute method before the background work and exactly one of the
	 * other two afterwards, all on the main thread.
	 */
	interface DismissCarMessagesCallback {

		fun onDismissCarMessagesPreExecute()

		fun onDismissCarMessagesSuccess(listMessages: ArrayList<ModelCarMessage>)

		fun onDismissCarMessagesError(error: ModelError)
	}

	private val listMessages = ArrayList<ModelCarMessage>()

	internal var dateFormat: SimpleDateFormat? = DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss")

	override fun onPreExecute() {
		callback.onDismissCarMessagesPreExecute()
		super.onPreExecute()
	}

	override fun doInBackground(vararg params: Void): ModelError {
		try {
			val request = SoapObject("http://tempuri.org/", METHOD_NAME)
			request.addProperty("locationGuid", CompanyData.getlocGUID())
			request.addProperty("passwd", "<service-password>")
			request.addProperty("deviceId", CompanyData.getDeviceId())
			request.addProperty("pin", CompanyData.getPin())
			request.addProperty("carId", carId)
			request.addProperty("employeeId", CompanyData.getEmployeeId())

			val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
			envelope.dotNet = true
			envelope.setOutputSoapObject(request)

			val socket = ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout())
			// Turning debug on makes the transport keep responseDump, which the log line below
			// reads.
			socket.debug = true
			socket.call(SOAP_ACTION, envelope)
			Log.v(TAG<DismissCarMessage>(this), "response:" + socket.responseDump)

			// If the reply body is not a SoapObject, the cast throws ClassCastException, a
			// RuntimeException, and the task reports CONNECTION_ERROR.
			val response = envelope.response as SoapObject

			val statusXml = response.getPropertyAsString("Status")
			val data = response.getProperty("AddData") as SoapObject
			if (statusXml == "OK") {
				// A missing or non-numeric StatusCode, for example "abc", gives toIntOrNull null,
				// so -1 is looked up instead.
				return if (ModelError.getErrorByCode(data.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1) === ModelError.SUCCESS) {
					ModelError.SUCCESS
				} else {
					ModelError.getErrorByCode(data.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
				}
			} else {
				// Even when Status is not "OK", the StatusCode in AddData still decides which
				// error is returned.
				return ModelError.getErrorByCode(data.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1)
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
			// OutOfMemoryError is an Error, not an Exception, so it needs its own catch; other
			// Errors are not caught and propagate.
			e.printStackTrace()
			return ModelError.CONNECTION_ERROR
		} catch (e: Exception) {
			e.printStackTrace()
			return ModelError.CONNECTION_ERROR
		}
	}

	override fun onPostExecute(result: ModelError) {

		// The check compares by identity, so only the SUCCESS instance itself counts as success.
		if (result === ModelError.SUCCESS) {
			callback.onDismissCarMessagesSuccess(listMessages)
		} else {
			callback.onDismissCarMessagesError(result)
		}
		super.onPostExecute(result)
	}

	companion object {

		private val METHOD_NAME = "DismissCarMessage"
		private val SOAP_ACTION = "http://tempuri.org/DismissCarMessage"
	}
}
