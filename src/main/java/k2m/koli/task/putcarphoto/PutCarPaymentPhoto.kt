/*
 * Uploads one queued offline payment photo to the host's PutCarPaymentPhoto.ashx handler as a
 * multipart/form-data POST and records the outcome in the local database. doInBackground builds
 * the body from the photo file and from text parts via writeParameter. It then reads the server's
 * integer reply through convertStreamToString and maps it to a PutCarPhotoResultCode. On SUCCESS,
 * onPostExecute removes the queued request and deletes the file; on any other outcome it logs the
 * error, stamps the photo with lastSendTime and a waitTime of 30000, and saves it back. The
 * ModelOfflinePhoto passed in is the object later written back to the database.
 */
package k2m.koli.task.putcarphoto

import android.content.Context
import android.os.Build
import android.util.Log

import java.io.BufferedReader
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

import javax.net.ssl.HttpsURLConnection

import k2m.koli.CompanyData
import k2m.koli.model.ModelOfflinePhoto
import k2m.koli.task.ReturnValue
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.LogUtils
import k2m.koli.utils.TLS12SocketFactory
import k2m.koli.utils.Utils

/**
 * paymentPhoto may be null, which yields OTHER_ERROR; otherwise its filePath and modelObjectId
 * supply the file and the carPaymentId field, and context is used only when logging errors.
 */
class PutCarPaymentPhoto(private val paymentPhoto: ModelOfflinePhoto?, private val context: Context) : OfflinePhotoTask() {

    companion object {
        val TAG: String = PutCarPaymentPhoto::class.java.simpleName

        /**
         * Largest single read from the photo file: 1,048,576 bytes.
         */
        private var MAX_BUFFER_SIZE = 1024 * 1024

        /**
         * A part separator is TWO_HYPHENS + boundary + LINE_END; the terminator appends
         * TWO_HYPHENS after the boundary instead.
         */
        private var TWO_HYPHENS = "--"
        private var LINE_END = "\r\n"

        /**
         * Field names read by the server; the deviceId name is written as a literal in
         * doInBackground.
         */
        private var FILE_PARAM_NAME = "fileContent"

        private var LOC_GUID_PARAM_NAME = "locGuid"

        private var PASSWD_PARAM_NAME = "passwd"

        private var PAYMENT_ID_PARAM_NAME = "carPaymentId"

    }

    @Throws(IOException::class)
    private fun convertStreamToString(inputStream: InputStream): String {

        // Joins all reply lines without separators using the default charset, so a reply of 42
        // followed by CRLF becomes 42.
        val reader = BufferedReader(InputStreamReader(inputStream))
        val sb = StringBuilder()

        var line: String? = null

        try {
            // Assigns each readLine result to line and tests it, ending at end of stream.
            while ({ line = reader.readLine(); line }() != null) {
                sb.append(line)
            }
        } finally {
            // Closes the stream even when reading throws; a close failure is only logged, so an
            // exception from reading is the one that propagates.
            try {
                inputStream.close()
            } catch (ex: IOException) {
                Log.e(TAG, ex.message, ex)
            }

        }

        return sb.toString()
    }

    override fun doInBackground(vararg params: Void?): ReturnValue<PutCarPhotoResultCode> {
        // A new boundary is made per run from server time, e.g. 5000 gives *****5000***** and
        // lineEnd --*****5000*****\r\n; it is used both in the Content-Type header and between
        // parts.
        val boundary = "*****" + DateUtils.getCurrentServerTimeMillis() + "*****"
        val lineEnd = TWO_HYPHENS + boundary + LINE_END
        val returnValue = ReturnValue<PutCarPhotoResultCode>()

        // A null photo yields OTHER_ERROR before any file or connection is touched.
        if (paymentPhoto == null) {
            returnValue.setResult(PutCarPhotoResultCode.OTHER_ERROR)
            return returnValue
        }

        // filePath must be non-null here; the !! runs outside the try block.
        val filePath = paymentPhoto.filePath
        val paymntPhoto = File(filePath!!)

        try {
            // A missing file throws FileNotFoundException before any connection is opened, and the
            // handler below stores it.
            val fileInputStream = FileInputStream(paymntPhoto)

            val url = Config.getHost_Url() + "/PutCarPaymentPhoto.ashx"
            val urlConnection = URL(url).openConnection() as HttpURLConnection
            // Up to Lollipop a TLS12SocketFactory is installed; for a plain HTTP URL the cast
            // throws, the exception is printed and the default factory stays.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    val tlSv12SocketFactory = TLS12SocketFactory()
                    (urlConnection as HttpsURLConnection).sslSocketFactory = tlSv12SocketFactory
                } catch (exc: java.lang.Exception) {
                    exc.printStackTrace()
                }

            }
            urlConnection.requestMethod = "POST"
            urlConnection.doInput = true
            urlConnection.doOutput = true
            urlConnection.useCaches = false
            urlConnection.setRequestProperty("Connection", "Keep-Alive")
            urlConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0")
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            // The file part comes first, then the text parts, each opened by lineEnd.
            val outputStream = DataOutputStream(urlConnection.outputStream)
            outputStream.writeBytes(lineEnd)

            val fileName = paymntPhoto.name

            outputStream.writeBytes("Content-Disposition: form-data; " +
                    "name=\"" + FILE_PARAM_NAME + "\"; filename=\"" + fileName + "\"" + LINE_END)
            outputStream.writeBytes("Content-Type: image/jpeg" + LINE_END)
            outputStream.writeBytes(LINE_END)

            // For an empty file available() is 0, the buffer has zero length, read returns 0 and
            // no file bytes are written.
            var bytesAvailable = fileInputStream.available()

            var bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE)
            var buffer = ByteArray(bufferSize)

            // read file and write it into form...
            var bytesRead = fileInputStream.read(buffer, 0, bufferSize)

            // Where available() reports the remaining bytes, a 1,500,000-byte photo is sent as
            // 1,048,576 + 451,424 bytes; the loop stops when read returns 0 or -1.
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead)

                bytesAvailable = fileInputStream.available()
                bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE)
                bytesRead = fileInputStream.read(buffer, 0, bufferSize)
            }

            // send multipart form data necesssary after file data...
            outputStream.writeBytes(LINE_END)

            // carPaymentId is always sent here, taken from modelObjectId, and no androidGuid part
            // is written.
            writeParameter(lineEnd, outputStream, PASSWD_PARAM_NAME, "PASSWORD_PLACEHOLDER")
            writeParameter(lineEnd, outputStream, LOC_GUID_PARAM_NAME, CompanyData.getlocGUID())
            writeParameter(lineEnd, outputStream, "deviceId", CompanyData.getDeviceId())
            writeParameter(lineEnd, outputStream, PAYMENT_ID_PARAM_NAME, paymentPhoto.modelObjectId.toString())

            // closing boundary
            outputStream.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END)

            // Reading the response makes the connection complete the request and wait for the
            // reply, which comes before the output stream is flushed and closed.
            val iStream = urlConnection.inputStream
            val statusString = convertStreamToString(iStream)

            fileInputStream.close()
            iStream.close()
            outputStream.flush()
            outputStream.close()

            // interpret returned status in here

            val resultCode = Integer.parseInt(statusString)

            // The reply must parse as an integer; any other text throws NumberFormatException,
            // which is caught below.
            Log.v(TAG, "result code: $resultCode")

            val resultCodeStatus = PutCarPhotoResultCode.getStatusByCode(resultCode)

            // An unknown code is only logged and setResult is not called.
            if (resultCodeStatus != null) {
                returnValue.setResult(resultCodeStatus)
            } else {
                Log.e(TAG, "uknown result code: $resultCode")
            }

        } catch (fe: FileNotFoundException) {
            // Each handler logs the exception and stores it with setException without setting a
            // result.
            Log.e(TAG, fe.message, fe)
            returnValue.setException(fe)
        } catch (mue: MalformedURLException) {
            Log.e(TAG, mue.message, mue)
            returnValue.setException(mue)
        } catch (ioe: IOException) {
            Log.e(TAG, ioe.message, ioe)
            returnValue.setException(ioe)
        } catch (nfe: NumberFormatException) {
            Log.e(TAG, nfe.message, nfe)
            returnValue.setException(nfe)
        }

        return returnValue
    }

    override fun onPostExecute(result: ReturnValue<PutCarPhotoResultCode>?) {
        // On SUCCESS the queued request is removed from the database before the photo file is
        // deleted.
        if (result != null && result.getResult() != null && result.getResult() === PutCarPhotoResultCode.SUCCESS) {
            CompanyData.getDatabaseInstance().deleteOfflinePhotoRequest(paymentPhoto)
            Utils.deleteFile(paymentPhoto!!.filePath)
        } else {
            // A stored exception logs its message; otherwise the result's code is logged, or the
            // text null when no result was set.
            if (result != null && result.hasException()) {
                LogUtils.logPaymentPhotoError(paymentPhoto!!.modelObjectId,
                        result.getException()?.message, context)
            } else {
                LogUtils.logPaymentPhotoError(paymentPhoto!!.modelObjectId,
                        result?.getResult()?.code ?: "null",
                        context)
            }
            // The photo is stamped with the current server time and a waitTime of 30000, then
            // saved with updateOfflinePhoto.
            paymentPhoto!!.lastSendTime = (DateUtils.getCurrentServerTimeMillis())
            paymentPhoto.waitTime = (30000)

            CompanyData.getDatabaseInstance().updateOfflinePhoto(paymentPhoto)
        }

        super.onPostExecute(result)
    }

    @Throws(IOException::class)
    private fun writeParameter(lineEnd: String, outputStream: DataOutput, paramName: String, paramValue: String) {
        outputStream.writeBytes(lineEnd)
        outputStream.writeBytes("Content-Disposition: form-data; " +
                "name=\"" + paramName + "\"" + LINE_END)
        outputStream.writeBytes("Content-Type: text/plain" + LINE_END)
        // empty line...
        outputStream.writeBytes(LINE_END)
        outputStream.writeBytes(paramValue)
        outputStream.writeBytes(LINE_END)
    }
}
