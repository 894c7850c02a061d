/*
 * Uploads one stored offline baggage photo to the server as a multipart POST, then updates local
 * state to match the result. The constructor copies the car id, baggage id, Android GUID and file
 * from the offline-photo record. doInBackground streams the JPEG part and then the text fields
 * through writeParameter, reads the reply with convertStreamToString and parses a result code and
 * an optional photo id into a ReturnValue. onPostExecute reads that value: on SUCCESS it removes
 * the stored request and the file and repoints the matching baggage photo slot, otherwise it
 * stamps the record with retry timing.
 */
package k2m.koli.task.putcarphoto

import android.os.Build
import android.text.TextUtils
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

import k2m.koli.CarData
import k2m.koli.CompanyData
import k2m.koli.model.ModelBaggage
import k2m.koli.model.ModelOfflinePhoto
import k2m.koli.task.ReturnValue
import k2m.koli.utils.Config
import k2m.koli.utils.DateUtils
import k2m.koli.utils.TLS12SocketFactory
import k2m.koli.utils.Utils

class PutCarBaggagePhoto(private val photo: ModelOfflinePhoto) : OfflinePhotoTask() {
    private val carId: String?
    private val baggageId: Long
    private val androidGuid: Long
    private val fileToSend: File?
    private var photoId: String? = null

    /**
     * Values are copied from the record once; a null filePath throws here, before any upload
     * starts.
     */
    init {
        fileToSend = File(this.photo.filePath!!)
        carId = this.photo.carId
        androidGuid = this.photo.androidGuid
        baggageId = this.photo.modelObjectId
    }

    override fun doInBackground(vararg params: Void): ReturnValue<PutCarPhotoResultCode>? {
        // The boundary puts the current server time in milliseconds between asterisks, so each
        // request gets a different delimiter unless two start in the same millisecond.
        val boundary = "*****" + DateUtils.getCurrentServerTimeMillis() + "*****"
        val twoHyphens = "--"
        val lineEnd = "\r\n"
        var conn: HttpURLConnection
        val returnValue = ReturnValue<PutCarPhotoResultCode>()
        // Caps each read at 1 MiB (1,048,576 bytes), so a large photo is copied in chunks instead
        // of through one buffer of its full size.
        val maxBufferSize = 1 * 1024 * 1024

        if (fileToSend == null) {
            returnValue.setResult(PutCarPhotoResultCode.OTHER_ERROR)
            return returnValue
        }

        try {
            val inputStream = FileInputStream(fileToSend)

            val url = URL(Config.getHost_Url() + "/PutCarBaggagePhoto.ashx")

            conn = url.openConnection() as HttpURLConnection

            // On API 21 and below the connection gets a TLS12SocketFactory; if the URL is not
            // https the cast fails, the exception is only printed, and the default setup stays.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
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
            // The boundary declared here must match the delimiter lines written below byte for
            // byte, or the server cannot split the parts.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            val outputStream = DataOutputStream(conn.outputStream)
            // Opening delimiter of the file part; every later part starts with the same line.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd)

            run {
                val filename = fileToSend!!.name
                outputStream.writeBytes("Content-Disposition: form-data; name=\"$FILE_PARAM_NAME\"; filename=\"$filename\"$lineEnd")
                outputStream.writeBytes("Content-Type: image/jpeg$lineEnd")
                outputStream.writeBytes(lineEnd)

                // The buffer is sized once, from the bytes available at the start. For a 2.5 MiB
                // file it holds 1 MiB, and the reads copy 1 MiB, 1 MiB and 0.5 MiB; the next read,
                // of length zero, returns 0 and ends the loop. An empty file gives a zero-length
                // buffer and no data bytes.
                var bufferSize = Math.min(inputStream.available(), maxBufferSize)
                val buffer = ByteArray(bufferSize)

                var bytesRead = inputStream.read(buffer, 0, bufferSize)
                while (bytesRead > 0) {
                    outputStream.write(buffer, 0, bytesRead)
                    bufferSize = Math.min(inputStream.available(), maxBufferSize)
                    bytesRead = inputStream.read(buffer, 0, bufferSize)
                }
                // A CRLF must follow the binary data before the next delimiter line.
                outputStream.writeBytes(lineEnd)
            }

            //PostData params
            writeParameter(twoHyphens + boundary + lineEnd, outputStream, PASSWD_PARAM_NAME, "YOUR_API_PASSWORD")
            writeParameter(twoHyphens + boundary + lineEnd, outputStream, LOC_GUID_PARAM_NAME, CompanyData.getlocGUID())
            writeParameter(twoHyphens + boundary + lineEnd, outputStream, DEVICE_ID_PARAM_NAME, CompanyData.getDeviceId())
            // The car id field is sent only when it is non-empty and does not start with a minus,
            // so "42" is sent and "-3" is left out; a null carId throws here.
            if (carId!!.isNotEmpty() && !carId.startsWith("-")) {
                writeParameter(twoHyphens + boundary + lineEnd, outputStream, CAR_ID_PARAM_NAME, carId)
            }
            writeParameter(twoHyphens + boundary + lineEnd, outputStream, BAGGAGE_ID_PARAM_NAME, baggageId.toString())
            writeParameter(twoHyphens + boundary + lineEnd, outputStream, ANDROID_GUID_PARAM_NAME, androidGuid.toString())

            // Closing delimiter: the boundary followed by two hyphens ends the body.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd)

            // Response from the server: result code and optional photo id
            val isStr = conn.inputStream
            // Reading the response is what completes the request, so it comes after the whole body
            // is written; convertStreamToString already closes this stream.
            val resultStr = convertStreamToString(isStr)
            inputStream.close()
            isStr.close()
            outputStream.flush()
            outputStream.close()
            val result: Int
            // Reply forms: "1;789" gives result 1 and photoId "789". "1;" splits to ["1", ""], the
            // trailing empty part is dropped, and photoId stays null. "1" with no semicolon is
            // parsed whole, and a non-numeric code throws NumberFormatException, caught below.
            if (resultStr.contains(";")) {
                val parts = resultStr.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                result = Integer.parseInt(parts[0])
                if (parts.size > 1) {
                    photoId = parts[1]
                }
            } else {
                result = Integer.parseInt(resultStr)
            }
            Log.v(TAG, "result code: $result, photoId $photoId")
            // A code that getStatusByCode does not know leaves the result unset, which
            // onPostExecute handles like a failure.
            val rc = PutCarPhotoResultCode.getStatusByCode(result)
            if (rc != null) {
                returnValue.setResult(rc)
            } else {
                Log.e(TAG, "uknown result code: $result")
            }
        } catch (ex: FileNotFoundException) {
            Log.e(TAG, ex.message, ex)
            returnValue.setException(ex)
        } catch (ex: MalformedURLException) {
            Log.e(TAG, ex.message, ex)
            returnValue.setException(ex)
        } catch (ex: IOException) {
            Log.e(TAG, ex.message, ex)
            returnValue.setException(ex)
        } catch (ex: NumberFormatException) {
            Log.e(TAG, ex.message, ex)
            returnValue.setException(ex)
        }
        return returnValue
    }

    override fun onPostExecute(result: ReturnValue<PutCarPhotoResultCode>?) {
        // Only an explicit SUCCESS clears the stored request; a null value or any other code falls
        // to the else branch.
        if (result != null && result.result != null && result.result == PutCarPhotoResultCode.SUCCESS) {
            CompanyData.getDatabaseInstance().deleteOfflinePhotoRequest(photo)
            Utils.deleteFile(photo.filePath)
            val carById: CarData? = CompanyData.getCarById(carId)
            if (carById != null) {
                // Only the baggage with a matching id is touched; the loop breaks after it,
                // whether or not any slot held this file path.
                for (baggage in carById.baggageAsList) {
                    if (baggage.id != baggageId) {
                        continue
                    }
                    // Replace the local path with the server link, or clear it when no photo id came back
                    if (!TextUtils.isEmpty(photoId)) {
                        // Slots are checked in order first, second, third, and only the first one
                        // holding this path changes, so a path stored in two slots updates only
                        // the earlier one.
                        if (baggage.firstPhotoPath == photo.filePath) {
                            baggage.firstPhotoPath = ModelBaggage.generateBaggagePhotoLink(photoId)
                        } else if (baggage.secondPhotoPath == photo.filePath) {
                            baggage.secondPhotoPath = ModelBaggage.generateBaggagePhotoLink(photoId)
                        } else if (baggage.thirdPhotoPath == photo.filePath) {
                            baggage.thirdPhotoPath = ModelBaggage.generateBaggagePhotoLink(photoId)
                        }
                    } else {
                        if (baggage.firstPhotoPath == photo.filePath) {
                            baggage.firstPhotoPath = ""
                        } else if (baggage.secondPhotoPath == photo.filePath) {
                            baggage.secondPhotoPath = ""
                        } else if (baggage.thirdPhotoPath == photo.filePath) {
                            baggage.thirdPhotoPath = ""
                        }
                    }
                    break
                }
            }
        } else {
            // The record keeps the time of this attempt and a 30,000 ms (30 s) wait, both written
            // back to the database.
            photo.lastSendTime = DateUtils.getCurrentServerTimeMillis()
            photo.waitTime = 30000L
            CompanyData.getDatabaseInstance().updateOfflinePhoto(photo)
        }
        super.onPostExecute(result)
    }

    /**
     * Joins the reply line by line with no separators, so "1;" followed by a line "789" becomes
     * "1;789". The stream is closed even if reading throws, and an error on close is only logged.
     */
    private fun convertStreamToString(`is`: InputStream): String {

        val reader = BufferedReader(InputStreamReader(`is`))
        val sb = StringBuilder()
        var line: String?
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

    /**
     * The first argument is the full delimiter line, not the bare boundary. Each part carries a
     * text/plain header, a blank line, the value and a CRLF; writeBytes keeps only the low eight
     * bits of each char.
     */
    @Throws(IOException::class)
    private fun writeParameter(boundary: String, outputStream: DataOutput, name: String, value: String) {
        outputStream.writeBytes(boundary)
        outputStream.writeBytes("Content-Disposition: form-data; name=\"$name\"$LINE_END")
        outputStream.writeBytes("Content-Type: text/plain$LINE_END")
        outputStream.writeBytes(LINE_END)

        outputStream.writeBytes(value)
        outputStream.writeBytes(LINE_END)
    }

    interface PutCarCheckInFileSignatureCallback {
        fun onPutCarClientPhotoPreExecute()

        fun onPutCarClientPhotoSuccess()

        fun onPutCarClientPhotoError()
    }

    /**
     * Form-field names the server reads; LINE_END is the same CRLF as the local lineEnd used for
     * the file part.
     */
    companion object {
        val TAG = PutCarClientPhoto::class.java.simpleName
        private val LINE_END = "\r\n"
        private val FILE_PARAM_NAME = "fileContent"
        private val LOC_GUID_PARAM_NAME = "locGuid"
        private const val DEVICE_ID_PARAM_NAME = "deviceId"
        private val CAR_ID_PARAM_NAME = "carId"
        private val BAGGAGE_ID_PARAM_NAME = "carBaggageId"
        private val ANDROID_GUID_PARAM_NAME = "androidGuid"

        private val PASSWD_PARAM_NAME = "passwd"
    }
}
