/*
 * Loads the available price lists from the SOAP service on a background thread and stores them in
 * CompanyData. doInBackground returns 0 on success, the server's StatusCode when the server
 * rejects the call, and 1 when anything throws. onPostExecute routes that code to the success or
 * failure callback. The callback is invoked without null checks, so the constructor must receive
 * one.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import k2m.koli.CompanyData;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPrice;
import k2m.koli.utils.Config;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class GetPriceLists extends AsyncTask<Void, Void, Integer> {
	private static final String SOAP_ACTION = "http://tempuri.org/GetPriceList";
	private static final String METHOD_NAME = "GetPriceList";
	private final String URL = Config.getWsdl();
	private GetPriceListsCallback callback;
	/**
	 * The failure callback gets either a server StatusCode or this value of 1 for exceptions. A
	 * server code of 1 is therefore reported the same way as a transport or parse error.
	 */
	private final Integer RESPONSE_SUCCESS = 0;
	private final Integer RESPONSE_SERVER_ERROR = 1;

	public interface GetPriceListsCallback {
		void onGetPriceListsPreExecute();
		void onGetPriceListsSuccess();
		void onGetPriceListsFailure(int errorCode);
	}

	public GetPriceLists(GetPriceListsCallback callback) {
		this.callback = callback;
		// This names the thread that creates the task, not the worker thread that runs
		// doInBackground.
		Thread.currentThread().setName(METHOD_NAME);
	}

	@Override
	protected void onPreExecute() {
		callback.onGetPriceListsPreExecute();
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);
			request.addProperty("locationGuid", CompanyData.getlocGUID());
			request.addProperty("passwd", "SOAP_PASSWORD_PLACEHOLDER");
			request.addProperty("pin", CompanyData.getPin());

	    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout());
			Log.v(METHOD_NAME, "request URL: "+URL);
			androidHttpTransport.call(SOAP_ACTION, envelope);
			final SoapObject bodyResponse = (SoapObject) envelope.getResponse();
			SoapObject addData = (SoapObject)bodyResponse.getProperty("AddData");

			// When Status is not "OK", the code is still read from AddData. If AddData is absent,
			// the resulting exception yields 1.
			if (bodyResponse.getPropertyAsString("Status").equals("OK")) {
				int statusCode = Integer.parseInt(addData.getPropertyAsString("StatusCode"));

				if (ModelError.getErrorByCode(statusCode) == ModelError.SUCCESS) {
					SoapObject tmp = (SoapObject) addData.getProperty("PriceLists");
					ArrayList<ModelPrice> priceList = new ArrayList<ModelPrice>();
					for (int i = 0; i < tmp.getPropertyCount(); i++) {
						ModelPrice priceListItem = new ModelPrice();
						SoapObject soapPriceListItem = (SoapObject) tmp.getProperty(i);
						// Id and Name are read as XML attributes of each item rather than as child
						// properties.
						priceListItem.id = Long.parseLong(soapPriceListItem.getAttributeAsString("Id"));
						priceListItem.name = soapPriceListItem.getAttributeAsString("Name");
						priceList.add(priceListItem);

						Log.v(METHOD_NAME, "find price list: "+priceListItem.name+" priceListItem.id: "+priceListItem.id);
					}
					// The stored price lists are replaced only on full success. Any failure leaves
					// the previous lists in place.
					CompanyData.setPriceLists(priceList);
					return RESPONSE_SUCCESS;
				} else {
					return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
				}
			} else {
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
	protected void onPostExecute(Integer errorCode) {
		if (errorCode == RESPONSE_SUCCESS)
			callback.onGetPriceListsSuccess();
		else
			callback.onGetPriceListsFailure(errorCode);
		super.onPostExecute(errorCode);
	}
}
