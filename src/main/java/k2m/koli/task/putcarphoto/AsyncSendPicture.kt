/*
 * Uploads a photo file as a multipart/form-data POST to PutCarPhoto.ashx on the configured host,
 * then turns the plain-text numeric reply into a PutCarPhotoResultCode. doInBackground writes the
 * file part first and then the text fields through writeParameter. It closes the body with the
 * final boundary, reads the reply through convertStreamToString and parses it as an integer. Every
 * outcome, either a code or a caught exception, travels in a ReturnValue, and onPostExecute hands
 * it to the optional callback as success, error or cancellation. The boundary and its prefixed
 * form are computed once per run and shared by every part.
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

class AsyncSendPicture(
        private val filePath: String,
        private val carDamageId : Long,
        private val fileCreationInMillis : Long,
        private val isVip : Int,
        private val callback: AsyncSendPictureCallback?,
        private val timestampAdded : Boolean
) : AsyncTask<Void, Void, ReturnValue<PutCarPhotoResultCode>>() {

    companion object {
        private val LINE_END = "\r\n"
        private val TWO_HYPHENS = "--"
        private val FILE_PARAM_NAME = "fileContent"
        private val PASSWD_PARAM_NAME = "passwd"
        private val LOC_GUID_PARAM_NAME = "locGuid"
        private val PIN_PARAM_NAME = "pin"
        private val CAR_DAMAGE_ID_PARAM_NAME = "carDamageId"
        private val TIMESTAMP_ADDED_PARAM_NAME = "haveTimestamp"
        private val DIFF_SECOND_FROM_CREATE_PHOTO_PARAM_NAME = "diffSecondFromCreatePhoto"
        private val CAR_DAMAGE_IS_VIP_PARAM_NAME = "IsVip"
        private val TAG = AsyncSendPicture::class.java.simpleName
        /**
         * Each read of the photo is capped at 1024*1024 = 1,048,576 bytes, so a large file is
         * streamed in chunks rather than loaded whole.
         */
        private val MAX_BUFFER_SIZE = 1024*1024
    }

    @Throws(IOException::class)
    private fun convertStreamToString(`is`: InputStream): String {
        val reader = BufferedReader(InputStreamReader(`is`))
        val sb = StringBuilder()
        var line: String? = null
        try {
            line = reader.readLine()
            while (line != null) {
                sb.append(line)
                line = reader.readLine()
            }
        } finally {
            try {
                `is`.close()
            } catch (e: IOException) {
                Log.e(TAG, e.message, e)
            }

        }
        return sb.toString()
    }

    override fun doInBackground(vararg arg0: Void?): ReturnValue<PutCarPhotoResultCode> {
        // With a server time of 123456 ms the boundary is "*****123456*****". The Content-Type
        // header names it, and every part opens with "--", the boundary and CRLF.
        val boundary = "*****" + DateUtils.getCurrentServerTimeMillis() + "*****"
        val twoHyphensAndBoundaryAndLineEnd = TWO_HYPHENS + boundary + LINE_END

        val r = ReturnValue<PutCarPhotoResultCode>()

        val picture = File(filePath)
        try {
            val pictureForPut = FileInputStream(picture)

            val url = URL(Config.getHost_Url() + "/PutCarPhoto.ashx")
            val conn = url.openConnection() as HttpURLConnection
            // On API level 21 or lower, a TLS12SocketFactory is installed. If the connection
            // cannot be cast to HTTPS, the exception is printed and the upload goes on with the
            // default factory.
            if (Build.VERSION.SDK_INT <= 21) {
                try {
                    (conn as HttpsURLConnection).sslSocketFactory = TLS12SocketFactory()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            conn.requestMethod = "POST"

            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Connection", "Keep-Alive")
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0")
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            // Getting outputStream connects, so every setRequestProperty call has to come before
            // this line; a later one throws IllegalStateException.
            val outputStream = DataOutputStream(conn.outputStream)
            with(outputStream) {
                writeBytes(twoHyphensAndBoundaryAndLineEnd)
                writeBytes("Content-Disposition: form-data; name=\"$FILE_PARAM_NAME\"; filename=\"" + picture.name + "\"" + LINE_END)
                writeBytes("Content-Type: image/jpeg" + LINE_END)
                writeBytes(LINE_END)

                // Each read asks for min(available(), 1 MiB) bytes. A 2.5 MiB file is read as 1
                // MiB, 1 MiB and 0.5 MiB, then a zero-length read returns 0 and ends the loop. An
                // empty file yields an empty file part.
                var bytesAvailable = pictureForPut.available()

                var bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE)
                var buffer = ByteArray(bufferSize)

                var bytesRead = pictureForPut.read(buffer, 0, bufferSize)

                while (bytesRead > 0) {
                    write(buffer, 0, bytesRead)
                    bytesAvailable = pictureForPut.available()
                    bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE)
                    bytesRead = pictureForPut.read(buffer, 0, bufferSize)
                }

                // This CRLF ends the file data, so the next boundary starts on its own line.
                writeBytes(LINE_END)

            }

            //writing token password
            writeParameter(twoHyphensAndBoundaryAndLineEnd, outputStream, PASSWD_PARAM_NAME, "YOUR_PASSWD_HERE")
            // The text fields follow the file part in a fixed order, each as its own form-data
            // part.
            writeParameter(twoHyphensAndBoundaryAndLineEnd, outputStream, "deviceId", CompanyData.getDeviceId())
            writeParameter(twoHyphensAndBoundaryAndLineEnd, outputStream, LOC_GUID_PARAM_NAME, CompanyData.getlocGUID())
            writeParameter(twoHyphensAndBoundaryAndLineEnd, outputStream, PIN_PARAM_NAME, CompanyData.getPin())
            writeParameter(twoHyphensAndBoundaryAndLineEnd, outputStream, CAR_DAMAGE_ID_PARAM_NAME, carDamageId.toString())
            writeParameter(twoHyphensAndBoundaryAndLineEnd, outputStream, CAR_DAMAGE_IS_VIP_PARAM_NAME, isVip.toString())
            // The server receives "1" or "0", not true or false.
            writeParameter(twoHyphensAndBoundaryAndLineEnd, outputStream, TIMESTAMP_ADDED_PARAM_NAME, if (timestampAdded) 1.toString() else 0.toString())

            // This is the photo's age in whole seconds on the server clock, truncated by integer
            // division, e.g. 90,500 ms gives 90.
            val diffSeconds = (DateUtils.getCurrentServerTimeMillis() - fileCreationInMillis) / 1000
            writeParameter(twoHyphensAndBoundaryAndLineEnd, outputStream, DIFF_SECOND_FROM_CREATE_PHOTO_PARAM_NAME, diffSeconds.toString())

            // The closing delimiter is the boundary with a trailing "--", and it must come after
            // all parts.
            outputStream.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END)

            // Reading conn.inputStream sends the body and waits for the reply. An HTTP error
            // status makes it throw an IOException, which is caught below.
            val responseStream = conn.inputStream

            val responseStreamAsString = convertStreamToString(responseStream)

            pictureForPut.close()
            responseStream.close()

            outputStream.flush()
            outputStream.close()

            // The reply must be a bare integer; anything else throws NumberFormatException and
            // ends up as the ReturnValue's exception.
            val returnCode = Integer.parseInt(responseStreamAsString)
            val result = PutCarPhotoResultCode.getStatusByCode(returnCode)
            // An unknown code is logged and stored in r as an exception.
            if (result != null)
                r.setResult(result)
            else {
                Log.e(TAG, "uknown result code: " + returnCode)
                r.setException(IOException("uknown result code: " + returnCode))
            }

        } catch (e: FileNotFoundException) {
            Log.e(TAG, e.message, e)
            r.setException(e)
        } catch (e: MalformedURLException) {
            Log.e(TAG, e.message, e)
            r.setException(e)
        } catch (e: IOException) {
            Log.e(TAG, e.message, e)
            r.setException(e)
        } catch (e: NumberFormatException) {
            Log.e(TAG, e.message, e)
            r.setException(e)
        }
        return r
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancellation, so the callback still
     * hears that the upload stopped.
     */
    override fun onCancelled() {
        callback?.onAsyncSendPictureCallbackCancelled()
        super.onCancelled()
    }

    override fun onPostExecute(result: ReturnValue<PutCarPhotoResultCode>?) {
        callback?.let {
            // A null result is reported the same way as a cancellation.
            if (result == null)
                it.onAsyncSendPictureCallbackCancelled()
            else
                if (result.hasException())
                    // The !! operators rely on ReturnValue holding an exception whenever
                    // hasException() is true, and a result otherwise.
                    it.onAsyncSendPictureError(result.exception!!)
                else
                    it.onAsyncSendPictureSuccess(result.result!!)
        }
        super.onPostExecute(result)
    }

    override fun onPreExecute() {
        callback?.onAsyncSendPicturePreExecute()
        super.onPreExecute()
    }

    @Throws(IOException::class)
    private fun writeParameter(separator: String, outputStream: DataOutput, name: String, value: String) {
                outputStream.writeBytes(separator)
                outputStream.writeBytes("Content-Disposition: form-data; name=\"$name\"" + LINE_END)
                outputStream.writeBytes("Content-Type: text/plain" + LINE_END)
                outputStream.writeBytes(LINE_END)
                outputStream.writeBytes(value)
                outputStream.writeBytes(LINE_END)
    }

}
