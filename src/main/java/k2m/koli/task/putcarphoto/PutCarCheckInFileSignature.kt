/*
 * Uploads a signature image file to the server as a multipart/form-data POST, then turns the
 * integer the server sends back into a PutCarPhotoResultCode. The multipart body carries the file
 * and several text fields: location GUID, device ID, an optional car id and the android GUID. The
 * task is built either from an explicit file and ids or from a stored offline photo record.
 * doInBackground performs the upload and puts a result or an exception into a ReturnValue.
 * onPostExecute then either removes the stored record and its file, or stamps the record for a
 * later retry.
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

class PutCarCheckInFileSignature : OfflinePhotoTask {

	private var fileToSend: File? = null
	private var androidGuid = 0L
	private var carId = 0L
	private val callback: PutCarCheckInFileSignatureCallback?
	private var photo: ModelOfflinePhoto? = null

	/**
	 * In this constructor photo stays null, so onPostExecute passes null to the database calls.
	 */
	constructor(fileToSend: File, androidGuid: Long, carId: Long, callback: PutCarCheckInFileSignatureCallback){
		this.fileToSend = fileToSend
		this.androidGuid = androidGuid
		this.carId = carId
		this.callback = callback
	}

	/**
	 * Derives the file, car id and android guid from the record; filePath must be non-null or the
	 * !! throws.
	 */
	constructor(photo: ModelOfflinePhoto, callback: PutCarCheckInFileSignatureCallback?){
		this.photo = photo
		this.callback = callback
		this.fileToSend = File(photo.filePath!!)
		this.carId = photo.modelObjectId
		this.androidGuid = photo.androidGuid
	}

	override fun doInBackground(vararg p0: Void?): ReturnValue<PutCarPhotoResultCode> {
		val TWO_HYPHENS = "--"
		// Adding the server time makes the boundary differ between requests; it separates every
		// part of the body.
		val BOUNDARY = "*****" + DateUtils.getCurrentServerTimeMillis() + "*****"
		val LINE_END = "\r\n"
		val FILE_PARAM_NAME = "fileContent"
		val LOC_GUID_PARAM_NAME = "locGuid"
		val DEVICE_ID_PARAM_NAME = "deviceId"
		val PAYMENT_ID_PARAM_NAME = "carId"
		val ANDROID_GUID_PARAM_NAME = "androidGuid"
		val PASSWD_PARAM_NAME = "passwd"
		// File bytes are copied in chunks of at most 1 MiB.
		val MAX_BUFFER_SIZE = 1048576
		val returnValue = ReturnValue<PutCarPhotoResultCode>()
		// Returns OTHER_ERROR before any network work is done.
		if(fileToSend == null){
			returnValue.setResult(PutCarPhotoResultCode.OTHER_ERROR)
			return returnValue
		}
		try {
			val inputStream = FileInputStream(fileToSend)
			val url = "${Config.getHost_Url()}/PutCarRegistrationFileSignature.ashx"
			val connection = URL(url).openConnection() as HttpURLConnection
			// On API 21 and older, TLS12SocketFactory is installed. For a plain http URL the cast
			// fails, the exception is printed, and the request goes ahead.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
				try {
					(connection as HttpsURLConnection).sslSocketFactory = TLS12SocketFactory()
				} catch (e: Exception) {
					e.printStackTrace()
				}
			}
			connection.requestMethod = "POST"
			connection.doInput = true
			connection.doOutput = true
			connection.useCaches = false
			connection.setRequestProperty("Connection", "Keep-Alive")
			connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0")
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$BOUNDARY")

			val outputStream = connection.outputStream
			val dos = DataOutputStream(outputStream)

			dos.writeBytes(TWO_HYPHENS + BOUNDARY + LINE_END)
			val name = fileToSend!!.name
			dos.writeBytes("Content-Disposition: form-data; name=\"$FILE_PARAM_NAME\"; filename=\"$name\"" + LINE_END)
			dos.writeBytes("Content-Type: image/jpeg$LINE_END")
			dos.writeBytes(LINE_END)

			// For a 2.5 MB file the reads take 1 MiB, 1 MiB and then the rest. After that
			// available() is 0, the read returns 0 and the loop stops.
			var bytesAvailable = inputStream.available()
			var bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE)
			// The buffer is sized from the first available() value; later sizes only shrink, so
			// they always fit.
			val buffer = ByteArray(bufferSize)
			var bytesRead = inputStream.read(buffer, 0, bufferSize)

			// read file and write it into form...
			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead)

				bytesAvailable = inputStream.available()
				bufferSize = Math.min(bytesAvailable, MAX_BUFFER_SIZE)
				bytesRead = inputStream.read(buffer, 0, bufferSize)

			}
			// send multipart form data necesssary after file data...
			dos.writeBytes(LINE_END)
			//send password, locguid, device id, car id, android guid
			writeParameter(TWO_HYPHENS + BOUNDARY + LINE_END, dos, PASSWD_PARAM_NAME, "PASSWORD_PLACEHOLDER")
			writeParameter(TWO_HYPHENS + BOUNDARY + LINE_END, dos, LOC_GUID_PARAM_NAME, CompanyData.getlocGUID())
			writeParameter(TWO_HYPHENS + BOUNDARY + LINE_END, dos, DEVICE_ID_PARAM_NAME, CompanyData.getDeviceId())
			// The car id part is only sent when the id is positive, so the default 0 leaves it
			// out.
			if (carId > 0) {
				writeParameter(TWO_HYPHENS + BOUNDARY + LINE_END, dos, PAYMENT_ID_PARAM_NAME, carId.toString())
			}
			writeParameter(TWO_HYPHENS + BOUNDARY + LINE_END, dos, ANDROID_GUID_PARAM_NAME, androidGuid.toString())
			// close multipart form data

			dos.writeBytes(TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END)

			// Asking for the response finishes the request and blocks until the server answers.
			val serverInputStream = connection.inputStream
			val response = convertStreamToString(serverInputStream)

			inputStream.close()
			serverInputStream.close()
			dos.flush()
			dos.close()

			// The body must parse as an integer, otherwise the NumberFormatException is caught
			// below.
			val resultCode = Integer.parseInt(response)
			Log.v(TAG, "result code: $resultCode")
			// An unknown code leaves the result unset, so onPostExecute takes the retry branch.
			PutCarPhotoResultCode.getStatusByCode(resultCode)?.let {
				returnValue.setResult(it)
			} ?: run {
				Log.e(TAG, "uknown result code: $resultCode")
			}
		}catch (e: FileNotFoundException){
			Log.e(TAG, e.message, e)
			returnValue.setException(e)
		}catch (e: MalformedURLException){
			Log.e(TAG, e.message, e)
			returnValue.setException(e)
		}catch (e: IOException){
			Log.e(TAG, e.message, e)
			returnValue.setException(e)
		}catch (e: NumberFormatException){
			Log.e(TAG, e.message, e)
			returnValue.setException(e)
		}

		return returnValue
	}

	/**
	 * Each text part is a boundary line, a disposition, a text/plain type, a blank line, the
	 * value, then CRLF. writeBytes keeps only the low byte of each char.
	 */
	@Throws(IOException::class)
	private fun writeParameter(end: String, outputStream: DataOutput, parameterName: String, parameterValue: String) {
		val LINE_END = "\r\n"
		outputStream.writeBytes(end)
		outputStream.writeBytes("Content-Disposition: form-data; name=\"$parameterName\"$LINE_END")
		outputStream.writeBytes("Content-Type: text/plain$LINE_END")
		outputStream.writeBytes(LINE_END)
		outputStream.writeBytes(parameterValue)
		outputStream.writeBytes(LINE_END)
	}

	/**
	 * Lines are joined without separators, so "1\n" becomes "1". The stream is closed in the
	 * finally block even when reading fails.
	 */
	private fun convertStreamToString(`is`: InputStream): String {
		val reader = BufferedReader(InputStreamReader(`is`))
		val sb = StringBuilder()
		try {
			while (true) {
				val line = reader.readLine()
				if (line != null) {
					sb.append(line)
				} else {
					break
				}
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

	override fun onPostExecute(result: ReturnValue<PutCarPhotoResultCode>?) {
		// Only SUCCESS deletes the stored request and its file.
		if (result != null && result.getResult() != null && result.getResult() == PutCarPhotoResultCode.SUCCESS) {
			CompanyData.getDatabaseInstance().deleteOfflinePhotoRequest(photo)
			Utils.deleteFile(photo?.filePath)
		} else {
			// Any other outcome records the send time and a 30 000 ms wait, then saves the record
			// again.
			photo?.lastSendTime = (DateUtils.getCurrentServerTimeMillis())
			photo?.waitTime = ((30 * 1000).toLong())
			CompanyData.getDatabaseInstance().updateOfflinePhoto(photo)
		}
		super.onPostExecute(result)
	}

	interface PutCarCheckInFileSignatureCallback {
		fun onPutCarCheckInSignaturePreExecute()

		fun onPutCarCheckInSignatureSuccess()

		fun onPutCarCheckInSignatureError()
	}

	companion object {
		val TAG: String = PutCarCheckInFileSignature::class.java.simpleName
	}
}
