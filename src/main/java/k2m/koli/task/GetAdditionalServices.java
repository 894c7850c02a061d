/*
 * Requests the location's additional services from a SOAP endpoint on a background thread and
 * turns the reply into ModelAdditionalService entries stored in CompanyData. The callback first
 * gets a pre-execute notice on the UI thread. doInBackground then sends the request and leaves the
 * raw service list in soapFieldsList, which onPostExecute reads once the integer result arrives.
 * The result is 0 for success, 1 for any request or parsing failure, or otherwise a status code
 * taken from the reply, and it decides which callback method runs.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import k2m.koli.CompanyData;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelError;
import k2m.koli.utils.Config;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class GetAdditionalServices extends AsyncTask<Void, Void, Integer> {

    /**
     * Read from Config once per instance, when the task is constructed.
     */
    private final String URL = Config.getWsdl();
    private static final String SOAP_ACTION 			= "http://tempuri.org/GetAddServices";
    private static final String METHOD_NAME 			= "GetAddServices";

    /**
     * Result codes shared by doInBackground and onPostExecute; any other value comes straight from
     * the reply's StatusCode and goes to the server-error callback.
     */
    private final Integer RESPONSE_SUCCESS              = 0;
    private final Integer RESPONSE_SERVER_ERROR			= 1;
    private final Integer RESPONSE_INVALID_GUID 		= 2;

    /**
     * Set only on the success path of doInBackground and read later in onPostExecute, so it stays
     * null for every other result.
     */
    private SoapObject soapFieldsList;
    private String pin;
    private GetAddServicesCallback callback;

    public interface GetAddServicesCallback {
        void onGetAddServicesPreExecute();
        void onGetAddServicesSuccess();
        void onGetAddServicesServerError(int errorCode);
        void onGetAddServicesInvalidGUID();
    }

    /**
     * The pin is sent with the request; the callback must be non-null because every lifecycle step
     * calls it.
     */
    public GetAdditionalServices(GetAddServicesCallback callback, String pin){
        this.pin=pin;
        this.callback=callback;
        Thread.currentThread().setName(METHOD_NAME);
    }


    @Override
    protected void onPreExecute() {
        callback.onGetAddServicesPreExecute();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // The request carries the location GUID from CompanyData, a password and the pin,
            // under the tempuri.org namespace that matches SOAP_ACTION.
            SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);

            request.addProperty("locationGuid", CompanyData.getlocGUID());
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
            request.addProperty("pin", pin);

            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 encode the body in the form .NET services expect.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(request);

            // The timeout comes from CompanyData; debug keeps the raw exchange so responseDump can
            // be logged below.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, CompanyData.getNetworkTimeout());
            androidHttpTransport.debug = true;
            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            SoapObject response = (SoapObject) soapEnvelope.getResponse();
            SoapObject addData               = (SoapObject) response.getProperty("AddData");
            Log.v("GetAdditionalServices", "response: "+androidHttpTransport.responseDump.toString());

            // addData and statusResponse are the same AddData element; the top-level Status
            // chooses the path and AddData's StatusCode decides the result.
            String ResponseStatus = response.getPropertyAsString("Status");
            SoapObject statusResponse = (SoapObject) response.getProperty("AddData");

            if(ResponseStatus.equals("OK")) {
                // Only a code that ModelError maps to SUCCESS keeps the service list; any other
                // code is returned as the result, so a StatusCode of 2 reaches onPostExecute as
                // the invalid-GUID case.
                if (ModelError.getErrorByCode(Integer.parseInt(statusResponse.getPropertyAsString("StatusCode")))==ModelError.SUCCESS) {

                    soapFieldsList = (SoapObject) addData.getProperty("AddServicesList");
                    Log.v(METHOD_NAME, "Status " + statusResponse.getPropertyAsString("Status") + " StatusCode: " + statusResponse.getPropertyAsString("StatusCode"));
                    return RESPONSE_SUCCESS;
                } else
                {
                    Log.v(METHOD_NAME, "Status " + statusResponse.getPropertyAsString("Status") + " StatusCode: " + statusResponse.getPropertyAsString("StatusCode"));
                    return Integer.parseInt(statusResponse.getPropertyAsString("StatusCode"));
                }
            }
            Log.v(METHOD_NAME, "Status " + statusResponse.getPropertyAsString("Status") + " StatusCode: " + statusResponse.getPropertyAsString("StatusCode"));
            // A Status other than OK also returns AddData's StatusCode unchanged.
            return Integer.parseInt(statusResponse.getPropertyAsString("StatusCode"));

        } catch (IOException ex) {
            ex.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        }catch (XmlPullParserException ex) {
            ex.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        }catch (Exception ex) {
            ex.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the UI thread; the CompanyData list is replaced only after every entry has
        // parsed.
        if(result == RESPONSE_SUCCESS){
            try {
                ArrayList<ModelAdditionalService> serviceList = new ArrayList<>();

                for (int i = 0; i < soapFieldsList.getPropertyCount(); i++) {
                    SoapObject field = (SoapObject) soapFieldsList.getProperty(i);

                    ModelAdditionalService additionalService = new ModelAdditionalService();
                    // Each service is read from XML attributes; a missing or non-numeric Id or
                    // Price throws, which drops the whole list and reports a server error carrying
                    // result 0.
                    additionalService.setServiceId(Long.parseLong(field.getAttributeAsString("Id")));
                    additionalService.setServiceName(field.getAttributeAsString("Name"));
                    additionalService.setServiceBadge(field.getAttributeAsString("Badge"));
                    additionalService.setPrice(Integer.parseInt(field.getAttributeAsString("Price")));
                    serviceList.add(additionalService);
                }
                CompanyData.setAdditionalServiceList(serviceList);
                Log.v("GetAdditionalServices", "serviceList size: " + serviceList.size());
                callback.onGetAddServicesSuccess();
            } catch(RuntimeException ex){
                ex.printStackTrace();
                callback.onGetAddServicesServerError(result);
            }
        } else if(result == RESPONSE_INVALID_GUID) {
            callback.onGetAddServicesInvalidGUID();
        } else {
            callback.onGetAddServicesServerError(result);
        }
        super.onPostExecute(result);
    }
}
