/*
 * Removes one photo from a car damage record by calling a SOAP web service on a background thread
 * and reports the outcome to a callback. onPreExecute notifies the callback first, doInBackground
 * builds and sends the request and turns the reply into an integer code, and onPostExecute
 * dispatches success or error to the callback on the UI thread. The code is 0 for success, 1 for
 * any exception, or otherwise the StatusCode the server returned. updateCallback can replace the
 * listener while the task runs, so results go to whichever callback is set when onPostExecute
 * runs.
 */
package k2m.koli.task.putcarphoto;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import k2m.koli.CompanyData;
import k2m.koli.model.ModelError;
import k2m.koli.utils.Config;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class RemoveDamageImage extends AsyncTask<Void, Void, Integer>{

	private static final String TAG = "RemoveDamageImage";

	// SOAP web service method and action
	private static final String METHOD_NAME = "RemoveImageFromCarDamage";

	private static final String SOAP_ACTION = "http://tempuri.org/RemoveImageFromCarDamage";

	// end WEB SERVICES constants
	
	private final Integer RESPONSE_SUCCESS = 0;
	/**
	 * Returned for any exception raised while building, sending or parsing the call.
	 */
	private final Integer RESPONSE_SERVER_ERROR = 1;
	private final long damageId;
	private final long photoId;
	/**
	 * Not final so updateCallback can replace it while the task is running.
	 */
	private  RemoveDamageImageCallback callback;

	public RemoveDamageImage(long photoId, long damageId, RemoveDamageImageCallback callback) {
		super();
		this.callback = callback;
		this.damageId = damageId;
		this.photoId = photoId;
	}
	
	@Override
	protected void onPreExecute() {
		callback.onRemoveDamageImagePreExecute();
		super.onPreExecute();
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		final String methodName = METHOD_NAME;
		try {


			// Each call carries the location GUID, device id and PIN from CompanyData along with
			// the photo and damage ids; the property names must match the service's parameter
			// names.
			SoapObject request = new SoapObject("http://tempuri.org/",
					methodName);
			request.addProperty("locationGuid",
					CompanyData.getlocGUID());
			request.addProperty("passwd",
					"PASSWORD_PLACEHOLDER");

			request.addProperty("deviceId", CompanyData.getDeviceId());
			request.addProperty("pin", CompanyData.getPin());
			request.addProperty("fileId", photoId);
			request.addProperty("carDamageId", damageId);


			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
					SoapEnvelope.VER11);
			// Switches ksoap2 to .NET-style serialization for this endpoint.
			envelope.dotNet = true;

			envelope.setOutputSoapObject(request);

			ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(
					Config.getWsdl(), CompanyData.getNetworkTimeout());
			// With debug on, the transport keeps the raw reply text in responseDump, which the log
			// line after the call prints.
			androidHttpTransport.debug = true;
			Log.v(methodName, "request: fileId=" + photoId + " carDamageId=" + damageId);
			androidHttpTransport.call(SOAP_ACTION, envelope);
			Log.v(methodName,"response: " + androidHttpTransport.responseDump);

			SoapObject response = (SoapObject) envelope.getResponse();
			String status = response.getPropertyAsString("Status");
			SoapObject addData = (SoapObject) response.getProperty("AddData");

			// Success needs both an OK envelope status and a StatusCode that ModelError maps to
			// SUCCESS; otherwise the raw StatusCode is returned, e.g. StatusCode 7 reaches
			// onPostExecute as 7 and goes to onRemoveDamageImageServerError.
			if (status.equals("OK")) {
				if (ModelError.getErrorByCode(
						Integer.parseInt(addData.getPropertyAsString("StatusCode"))) == ModelError.SUCCESS) {
					Log.v(methodName, "Status "
							+ addData.getPropertyAsString("Status")
							+ " StatusCode: "
							+ addData.getPropertyAsString("StatusCode"));
					return RESPONSE_SUCCESS;
				} else {
					Log.v(methodName, "Status "
							+ addData.getPropertyAsString("Status")
							+ " StatusCode: "
							+ addData.getPropertyAsString("StatusCode"));
					return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
				}
			} else {
				Log.v(methodName, "Status "
						+ addData.getPropertyAsString("Status") + " StatusCode: "
						+ addData.getPropertyAsString("StatusCode"));
				return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
			}
		} catch (IOException e) {
			e.printStackTrace();
			return RESPONSE_SERVER_ERROR;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			return RESPONSE_SERVER_ERROR;
		} catch (Exception e) {
			e.printStackTrace();
			return RESPONSE_SERVER_ERROR;
		}
	}
	
	@Override
	protected void onPostExecute(Integer response) {
		// Any code other than 0 goes to the error callback, including 1 for exceptions.
		if (response == RESPONSE_SUCCESS) {
			callback.onRemoveDamageImageSuccess();
		} else {
			callback.onRemoveDamageImageServerError(response);
		}
		super.onPostExecute(response);
	}
	
	public interface RemoveDamageImageCallback {
		public void onRemoveDamageImagePreExecute();
		public void onRemoveDamageImageServerError(final int response);
		public void onRemoveDamageImageSuccess();
	}
	
	/**
	 * A null argument is ignored and the current callback stays in place.
	 */
	public void updateCallback(final RemoveDamageImageCallback callback) {
		if (callback != null) {
			this.callback = callback;
		}
	}
}
