/*
 * Runs a SOAP call on a background thread that fetches a location's terms-and-conditions HTML and,
 * when the server sends any, writes it to terms.html in the app's private files directory.
 * doInBackground builds the request from CompanyData values and sends it through
 * ForcedOfflineHttpTLSTransportSE. It then reads Status and AddData and passes ContentHtml to
 * writeToFile, which also records the file path in shared preferences. The Int result is
 * RESPONSE_SUCCESS, RESPONSE_SERVER_ERROR for any caught exception, or else the server's
 * StatusCode, or -1 when that code is not an integer.
 */
package k2m.koli.task

import android.content.Context
import android.os.AsyncTask
import android.text.Html

import java.io.File
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.util.ConcurrentModificationException

import k2m.koli.CompanyData
import k2m.koli.model.ModelError
import k2m.koli.utils.Config
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE
import k2m.koli.utils.SharedPreferencesUtils

import org.ksoap2.SoapEnvelope
import org.ksoap2.serialization.SoapObject
import org.ksoap2.serialization.SoapSerializationEnvelope
import org.xmlpull.v1.XmlPullParserException

class GetLocationTermsAndConditionsAndSaveToFile(private val context: Context) :
    AsyncTask<Void, Void, Int>() {
    /**
     * Read once, when the task is constructed, so a later change to Config does not affect a task
     * that already exists.
     */
    private val URL: String = Config.getWsdl()

    companion object {
        private const val METHOD_NAME = "GetLocationTermsAndConditions"
        private const val SOAP_ACTION = "http://tempuri.org/$METHOD_NAME"

        // Local result codes; when the server reports a failure, the task returns the server's own
        // StatusCode instead.
        private const val RESPONSE_SUCCESS = 0
        private const val RESPONSE_SERVER_ERROR = 1
    }

    override fun doInBackground(vararg params: Void?): Int? {
        try {
            val request = SoapObject("http://tempuri.org/", METHOD_NAME)

            request.addProperty("passwd", "PASSWORD_PLACEHOLDER")
            request.addProperty("locationGuid", CompanyData.getlocGUID())
            request.addProperty("deviceId", CompanyData.getDeviceId())

            val envelope = SoapSerializationEnvelope(SoapEnvelope.VER11)
            envelope.dotNet = true
            envelope.setOutputSoapObject(request)
            val networkTimeout = CompanyData.getNetworkTimeout()
            val transport = ForcedOfflineHttpTLSTransportSE(URL, networkTimeout)
            transport.debug = true
            transport.call(SOAP_ACTION, envelope)

            // A response that is not a SoapObject throws ClassCastException, which the
            // RuntimeException handler turns into RESPONSE_SERVER_ERROR.
            val soapResult = envelope.response as SoapObject

            val statusResult = soapResult.getPropertyAsString("Status")

            // AddData is read before Status is checked because both failure branches need its
            // StatusCode.
            val addData = soapResult.getProperty("AddData") as SoapObject

            return if ((statusResult == "OK")) {
                // "0" parses to 0, while a null or non-numeric value such as "abc" falls back to
                // -1 before ModelError maps it.
                val statusCode = addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                if (ModelError.getErrorByCode(statusCode) == ModelError.SUCCESS) {
                    if (addData.hasProperty("ContentHtml")
                        && addData.getProperty("ContentHtml") != null
                    ) {
                        val termsAndConditionsHtml =
                            addData.getPropertyAsString("ContentHtml")
                        // an empty element comes back as "anyType{}"
                        if (!termsAndConditionsHtml.contains("anyType{}")) {
                            writeToFile(termsAndConditionsHtml, context)
                        }
                    }
                    // Success is returned even when ContentHtml is missing or empty, and even when
                    // writeToFile fails, since writeToFile handles its own exceptions.
                    RESPONSE_SUCCESS
                } else {
                    addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
                }
            } else {
                addData.getPropertyAsString("StatusCode")?.toIntOrNull() ?: -1
            }

        } catch (e: IOException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: XmlPullParserException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: RuntimeException) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        } catch (e: Exception) {
            e.printStackTrace()
            return RESPONSE_SERVER_ERROR
        }

    }

    private fun writeToFile(data: String, context: Context) {
        try {
            // Text not starting with "<" is unescaped once by Html.fromHtml, e.g.
            // "&lt;p&gt;Hi&lt;/p&gt;" becomes "<p>Hi</p>". Text already starting with "<" is kept
            // as is.
            val cleanData =
                if (!data.startsWith("<")) Html.fromHtml(data).toString() else data
            val localDir = context.filesDir
            // Same path that openFileOutput below resolves, since it writes by name into filesDir.
            val file = File(localDir.path.toString() + "/terms.html")
            if (!file.exists()) {
                file.createNewFile()
            }
            // MODE_PRIVATE truncates any earlier terms.html, so each successful fetch replaces the
            // whole file.
            val fos = context.openFileOutput(
                file.name,
                Context.MODE_PRIVATE
            )
            // Kotlin's toByteArray encodes as UTF-8.
            fos.write(cleanData.toByteArray())
            fos.close()
            // The path is stored only after the write and close succeed, so an exception above
            // leaves any earlier stored path as it was.
            SharedPreferencesUtils.writeTermsAndConditionsFilePath(context, file.absolutePath)
        } catch (e: ConcurrentModificationException) {
            e.printStackTrace()
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
