/*
 * Uploads one image file to the host's PutCarPaymentFileSignature.ashx handler as a
 * multipart/form-data POST on an AsyncTask background thread, then reports the outcome to a
 * callback on the main thread. doInBackground streams the file part and then the text parts
 * through writeParameter. It reads the plain-text reply with convertStreamToString and maps it to
 * a PutCarPhotoResultCode held in a ReturnValue. onPostExecute deletes the local file and calls
 * onSignatureSentSuccess only for SUCCESS, and calls onSignatureSentFail for every other outcome.
 * The boundary and the part separator are built once per run and shared by all parts.
 */
package k2m.koli.task.putcarphoto

import android.os.AsyncTask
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
import k2m.koli.task.ReturnValue
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.TLS12SocketFactory
import k2m.koli.utils.Utils

/**
 * fileToSend may be null, which is reported as OTHER_ERROR without any network call; androidGuid
 * is always sent, paymentId only when positive.
 */
class PutCarPaymentFileSignature(private val fileToSend: File?, private val androidGuid: Long, private val paymentId: Long, private val callback: PutCarPaymentFileSignatureCallback)
    : AsyncTask<Void, Void, ReturnValue<PutCarPhotoResultCode>>() {

    /**
     * Exactly one of these two methods is called per run, from onPostExecute.
     */
    interface PutCarPaymentFileSignatureCallback {
        fun onSignatureSentSuccess()
        fun onSignatureSentFail()
    }

    companion object {
        val TAG: String = PutCarPaymentFileSignature::class.java.simpleName

        /**
         * Upper bound for one read from the file: 1024 * 1024 = 1,048,576 bytes.
         */
        private var MAX_BUFFER_SIZE = 1024 * 1024

        /**
         * A part separator is TWO_HYPHENS + boundary + LINE_END; the closing delimiter appends
         * TWO_HYPHENS after the boundary instead.
         */
        private var TWO_HYPHENS = "--"
        private var LINE_END = "\r\n"

        /**
         * Form field names read by the server; FILE_PARAM_NAME names the file part and each other
         * name becomes one text/plain part.
         */
        private var FILE_PARAM_NAME = "fileContent"

        private var LOC_GUID_PARAM_NAME = "locGuid"

        private var PASSWD_PARAM_NAME = "passwd"

        private var PAYMENT_ID_PARAM_NAME = "carPaymentId"

        private var ANDROID_GUID_PARAM_NAME = "androidGuid"

        private const val DEVICE_ID_PARAM_NAME = "deviceId"
    }

    override fun doInBackground(vararg params: Void?): ReturnValue<PutCarPhotoResultCode> {
        // The boundary embeds the current server time, e.g. 1000 gives *****1000***** and lineEnd
        // --*****1000*****\r\n; the same boundary goes into the Content-Type header so the server
        // can split the parts.
        val boundary = "*****" + DateUtils.getCurrentServerTimeMillis() + "*****"
        val lineEnd = TWO_HYPHENS + boundary + LINE_END
        val returnValue = ReturnValue<PutCarPhotoResultCode>()

        // A null file yields OTHER_ERROR before any stream or connection is opened.
        if (fileToSend == null) {
            returnValue.setResult(PutCarPhotoResultCode.OTHER_ERROR)
            return returnValue
        }

        try {
            val fileInputStream = FileInputStream(fileToSend)

            val urlConnection = URL(Config.getHost_Url() + "/PutCarPaymentFileSignature.ashx").openConnection() as HttpURLConnection
            // On API levels up to Lollipop the connection gets a TLS12SocketFactory; if the URL is
            // plain HTTP the cast throws, the exception is printed and the default factory stays.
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

            // The body starts with the separator line, and the file part comes before all text
            // parts.
            val outputStream = DataOutputStream(urlConnection.outputStream)
            outputStream.writeBytes(lineEnd)

            val fileName = fileToSend.name

            outputStream.writeBytes("Content-Disposition: form-data; " +
                    "name=\"" + FILE_PARAM_NAME + "\"; filename=\"" + fileName + "\"" + LINE_END)
            outputStream.writeBytes("Content-Type: image/jpeg" + LINE_END)
            outputStream.writeBytes(LINE_END)

            // For an empty file available() is 0, so the buffer has zero length, read returns 0
            // and the loop writes nothing.
            var bytesAvailable = fileInputStream.available()

            var bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE)
            var buffer = ByteArray(bufferSize)

            // read file and write it into form...
            var bytesRead = fileInputStream.read(buffer, 0, bufferSize)

            // Where available() reports the remaining bytes, a 2,500,000-byte file goes out as
            // 1,048,576 + 1,048,576 + 402,848 bytes; the loop ends when read returns 0 or -1.
            while (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead)

                bytesAvailable = fileInputStream.available()
                bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE)
                bytesRead = fileInputStream.read(buffer, 0, bufferSize)
            }

            // send multipart form data necesssary after file data...
            outputStream.writeBytes(LINE_END)

            // Each text part is preceded by lineEnd inside writeParameter, so no extra separator
            // is written here.
            writeParameter(lineEnd, outputStream, PASSWD_PARAM_NAME, "PASSWORD_PLACEHOLDER")
            writeParameter(lineEnd, outputStream, LOC_GUID_PARAM_NAME, CompanyData.getlocGUID())
            writeParameter(lineEnd, outputStream, DEVICE_ID_PARAM_NAME, CompanyData.getDeviceId())

            // The carPaymentId part is left out when paymentId is zero or negative.
            if (paymentId > 0)
                writeParameter(lineEnd, outputStream, PAYMENT_ID_PARAM_NAME, paymentId.toString())

            writeParameter(lineEnd, outputStream, ANDROID_GUID_PARAM_NAME, androidGuid.toString())

            // closing boundary
            outputStream.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END)

            // Reading the response makes the connection complete the request and wait for the
            // server's reply, so the reply is taken before the output stream is flushed and
            // closed.
            val iStream = urlConnection.inputStream
            val statusString = convertStreamToString(iStream)

            fileInputStream.close()
            iStream.close()
            outputStream.flush()
            outputStream.close()

            // interpret returned status in here

            val resultCode = Integer.parseInt(statusString)

            // The reply must be a bare integer: lines are joined without separators, so 200
            // followed by a newline parses as 200, while any other text throws
            // NumberFormatException, caught below.
            Log.v(TAG, "result code: $resultCode")

            val resultCodeStatus = PutCarPhotoResultCode.getStatusByCode(resultCode)

            // An unknown code is only logged and setResult is not called.
            if (resultCodeStatus != null) {
                returnValue.setResult(resultCodeStatus)
            } else {
                Log.e(TAG, "uknown result code: $resultCode")
            }

        } catch (fe: FileNotFoundException) {
            // Each handler logs the exception and stores it with setException; no result is set on
            // these paths.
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
        // fileToSend!! holds on this branch because a null file produces OTHER_ERROR, never
        // SUCCESS; the file is deleted only after the server accepted it.
        if (result != null && result.getResult() != null && result.getResult() === PutCarPhotoResultCode.SUCCESS) {
            Utils.deleteFile(fileToSend!!.path)
            callback.onSignatureSentSuccess()
        } else {
            callback.onSignatureSentFail()
        }

        super.onPostExecute(result)
    }

    @Throws(IOException::class)
    private fun convertStreamToString(inputStream: InputStream): String {

        // Uses the platform default charset and concatenates lines with no separators, e.g. 2 and
        // 00 on two lines become 200.
        val reader = BufferedReader(InputStreamReader(inputStream))
        val sb = StringBuilder()

        var line: String? = null

        try {
            // The lambda assigns readLine's value to line and returns it, so the loop stops at end
            // of stream.
            while ({ line = reader.readLine(); line }() != null) {
                sb.append(line)
            }
        } finally {
            // The stream is closed even when reading throws; a failure on close is only logged, so
            // an exception from reading is the one that propagates.
            try {
                inputStream.close()
            } catch (ex: IOException) {
                Log.e(TAG, ex.message, ex)
            }

        }

        return sb.toString()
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
