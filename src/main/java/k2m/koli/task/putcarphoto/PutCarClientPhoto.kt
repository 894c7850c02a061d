/*
 * Uploads one photo file to the server as a multipart/form-data POST from a background task, then
 * updates local offline-photo storage based on the reply. doInBackground writes a JPEG file part
 * followed by text parts from writeParameter, all separated by a boundary built from the current
 * server time. It reads the whole response with convertStreamToString and parses it as an integer
 * result code. onPostExecute then receives that ReturnValue: on SUCCESS it deletes the queued
 * photo record and file and clears the car's customer photo path, otherwise it stamps the photo
 * for a later retry.
 */
package k2m.koli.task.putcarphoto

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
import k2m.koli.utils.TLS12SocketFactory
import k2m.koli.utils.Utils

/**
 * Of the two constructors, only the one taking a ModelOfflinePhoto sets photo, which onPostExecute
 * uses for its database and file updates.
 */
class PutCarClientPhoto : OfflinePhotoTask {

  companion object {
    val TAG: String = PutCarClientPhoto::class.java.simpleName
    private val LINE_END = "\r\n"
    private val TWO_HYPHENS = "--"
    private val FILE_PARAM_NAME = "fileContent"
    private val ANDROID_GUID_PARAM_NAME = "androidGuid"


    private val PAYMENT_ID_PARAM_NAME = "carId"
    private val PASSWD_PARAM_NAME = "passwd"
    private val LOC_GUID_PARAM_NAME = "locGuid"

    private val DEVICE_ID_PARAM_NAME = "deviceId"

    /**
     * Caps each read chunk at 1024 * 1024 = 1,048,576 bytes, so a larger file is streamed in
     * several writes rather than buffered whole.
     */
    private val MAX_BUFFER_SIZE = 1024 * 1024 * 1
  }

  private var fileToSend: File? = null

  private var androidGuid: Long = 0
  private var carId: Long = 0


  private val callback: PutCarCheckInFileSignatureCallback?
  private var photo: ModelOfflinePhoto? = null

  constructor(
    fileToSend: File, androidGuid: Long, carId: Long,
    callback: PutCarCheckInFileSignatureCallback
  ) :
      super() {
    this.fileToSend = fileToSend
    this.androidGuid = androidGuid
    this.carId = carId

    this.callback = callback
  }

  /**
   * photo.filePath must be non-null, because the !! throws NullPointerException before any upload
   * is attempted.
   */
  constructor(photo: ModelOfflinePhoto, callback: PutCarCheckInFileSignatureCallback?) {
    this.photo = photo
    this.callback = callback
    fileToSend = File(photo.filePath!!)
    carId = photo.modelObjectId
    androidGuid = photo.androidGuid
  }

  override fun doInBackground(vararg params: Void): ReturnValue<PutCarPhotoResultCode> {


    // For a server time of 12345, the boundary is "*****12345*****", each part opens with
    // "--*****12345*****\r\n" and the body ends with "--*****12345*****--\r\n".
    val boundary = "*****" + DateUtils.getCurrentServerTimeMillis() + "*****"

    val boundaryLineBytes = (TWO_HYPHENS + boundary + LINE_END)

    val returnValue = ReturnValue<PutCarPhotoResultCode>()
    // Returns OTHER_ERROR without opening a connection when there is no file.
    if (fileToSend == null) {
      returnValue.result = PutCarPhotoResultCode.OTHER_ERROR
      return returnValue
    }

    try {
      val fileInputStream = FileInputStream(fileToSend!!)
      val url = URL(Config.getHost_Url() + "/PutCarClientPhoto.ashx")
      val httpUrlConnection = url.openConnection() as HttpURLConnection
      // On API level 21 and below, the connection is given a TLS12SocketFactory; any failure of
      // the cast or assignment is only printed and the request goes on with the default factory.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
        try {
          (httpUrlConnection as HttpsURLConnection)
              .sslSocketFactory = TLS12SocketFactory()
        } catch (e: Exception) {
          e.printStackTrace()
        }

      }
      httpUrlConnection.requestMethod = "POST"
      httpUrlConnection.doInput = true
      httpUrlConnection.doOutput = true
      httpUrlConnection.useCaches = false
      httpUrlConnection.setRequestProperty("Connection", "Keep-Alive")
      httpUrlConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0")
      httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
      // Fetching outputStream connects, so every request property has to be set before this line;
      // HttpURLConnection rejects header changes once connected.
      val outputStream = httpUrlConnection.outputStream
      val dataOutputStream = DataOutputStream(outputStream)
      dataOutputStream.writeBytes(boundaryLineBytes)
      //part file content
      val fileName = fileToSend!!.name
      dataOutputStream.writeBytes(
        "Content-Disposition: form-data; name=\"" + FILE_PARAM_NAME
            + "\"; filename=\"" + fileName + "\"" + LINE_END
      )

      dataOutputStream.writeBytes("Content-Type: image/jpeg" + LINE_END)
      dataOutputStream.writeBytes(LINE_END)
      // For an empty file, available() gives 0, the buffer has length 0, read returns 0 and the
      // loop is skipped, so the file part is sent with no content.
      var bytesAvailable = Math.min(fileInputStream.available(), MAX_BUFFER_SIZE)
      val buffer = ByteArray(bytesAvailable)
      var bytesRead = fileInputStream.read(buffer, 0, bytesAvailable)

      while (bytesRead > 0) {
        dataOutputStream.write(buffer, 0, bytesRead)
        bytesAvailable = Math.min(fileInputStream.available(), MAX_BUFFER_SIZE)
        bytesRead = fileInputStream.read(buffer, 0, bytesAvailable)
      }
      dataOutputStream.writeBytes(LINE_END)
      //password
      writeParameter(boundaryLineBytes, dataOutputStream,
          PASSWD_PARAM_NAME, "SERVER_PASSWORD_PLACEHOLDER"
      )
      writeParameter(boundaryLineBytes, dataOutputStream,
          LOC_GUID_PARAM_NAME, CompanyData.getlocGUID()
      )
      // device Id
      writeParameter(
        boundaryLineBytes, dataOutputStream, DEVICE_ID_PARAM_NAME,
        CompanyData.getDeviceId()
      )
      // The carId part is left out when carId is 0 or negative.
      if (carId > 0) {
        writeParameter(
          boundaryLineBytes, dataOutputStream, PAYMENT_ID_PARAM_NAME,
          carId.toString()
        )
      }
      writeParameter(
          boundaryLineBytes, dataOutputStream, ANDROID_GUID_PARAM_NAME,
          androidGuid.toString()
      )
      //add last separated line
      val ending = TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_END
      dataOutputStream.writeBytes(ending)
      // Reading the response sends the request and waits for the server; an HTTP status of 400 or
      // above makes inputStream throw IOException, which the catch below records.
      val inputStream = httpUrlConnection.inputStream
      val result = convertStreamToString(inputStream)
      fileInputStream.close()
      inputStream.close()
      dataOutputStream.flush()
      dataOutputStream.close()
      // The response body must be a bare integer, otherwise NumberFormatException is recorded; an
      // integer that getStatusByCode does not know leaves result null, which onPostExecute treats
      // as a failure.
      val resultCode = Integer.parseInt(result)


      Log.v(TAG, "result code: $resultCode")
      val code = PutCarPhotoResultCode.getStatusByCode(resultCode)
      if (code != null) {
        returnValue.result = code
      } else
        Log.e(TAG, "uknown result code: $resultCode")
    } catch (e: FileNotFoundException) {
      Log.e(TAG, e.message, e)
      returnValue.exception = e
    } catch (e: MalformedURLException) {
      Log.e(TAG, e.message, e)
      returnValue.exception = e
    } catch (e: IOException) {
      Log.e(TAG, e.message, e)
      returnValue.exception = e
    } catch (e: NumberFormatException) {
      Log.e(TAG, e.message, e)
      returnValue.exception = e
    }



    return returnValue
  }

  override fun onPostExecute(result: ReturnValue<PutCarPhotoResultCode>?) {
    if (result != null && result.result != null && result.result === PutCarPhotoResultCode.SUCCESS) {
      CompanyData.getDatabaseInstance().deleteOfflinePhotoRequest(photo)

      Utils.deleteFile(if (photo != null) photo!!.filePath else null)
      // The car is looked up by carId as a decimal string, for example 42 becomes "42".
      val car = CompanyData.getCarById(carId.toString())
      if (car != null) car.customerPhotoPath = null
    } else {
      // On any non-success, the photo records the current server time and a 30,000 ms wait before
      // the record is written back.
      if (photo != null)
        photo!!.lastSendTime = DateUtils.getCurrentServerTimeMillis()
      if (photo != null)
        photo!!.waitTime = 30000L
      CompanyData.getDatabaseInstance().updateOfflinePhoto(photo)
    }

    super.onPostExecute(result)
  }

  /**
   * Joins the lines without separators, so a body of "12\r\n" becomes "12" for parseInt; the
   * stream is closed in finally, and a failed close is only logged.
   */
  @Throws(IOException::class)
  private fun convertStreamToString(`is`: InputStream): String {

    val reader = BufferedReader(InputStreamReader(`is`))
    val sb = StringBuilder()
    var line: String? = null
    try {
      while (reader.readLine()
              .also { line = it } != null
      ) {
        sb.append(line)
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
   * Writes one text part: boundary line, Content-Disposition and text/plain headers, a blank line,
   * then the value and CRLF. DataOutput.writeBytes keeps only the low byte of each char, so only
   * single-byte characters arrive unchanged.
   */
  @Throws(IOException::class)
  private fun writeParameter(
    boundaryLineBytes: String,
    dataOutputStream: DataOutput,
    parameterName: String,
    parameterValue: String
  ) {
    dataOutputStream.writeBytes(boundaryLineBytes)
    dataOutputStream.writeBytes(
      "Content-Disposition: form-data; name=\"" + parameterName + "\"" + LINE_END
    )
    dataOutputStream.writeBytes("Content-Type: text/plain" + LINE_END)
    dataOutputStream.writeBytes(LINE_END)
    dataOutputStream.writeBytes(parameterValue)
    dataOutputStream.writeBytes(LINE_END)
  }

  /**
   * Declares three no-argument notifications that an implementer supplies to the task.
   */
  interface PutCarCheckInFileSignatureCallback {
    fun onPutCarClientPhotoPreExecute()
    fun onPutCarClientPhotoSuccess()
    fun onPutCarClientPhotoError()
  }

}
