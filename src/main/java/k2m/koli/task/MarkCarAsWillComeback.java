/*
 * Asks the SOAP web service to mark one car as will-come-back and reports the outcome to a
 * listener. The constructor records the car id and the service URL, and onPreExecute notifies the
 * listener. doInBackground sends the MarkCarAsWillComeBack call with session values from
 * CompanyData and maps the reply to an integer code. onPostExecute then passes either the car id
 * or that code to the listener.
 */
package k2m.koli.task;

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

public class MarkCarAsWillComeback extends AsyncTask<Void, Void, Integer> {

    private final static String METHOD_NAME = "MarkCarAsWillComeBack";
    private final static String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
    /**
     * Read from Config when the task is created, so a task already built keeps the address it was
     * given.
     */
    private final String URL;

    private final Integer RESPONSE_SUCCESS = 0;
    private final Integer RESPONSE_SERVER_ERROR = 1;

    private MarkCarAsWillComeBackCallback callback;
    /**
     * Static, so a newer task overwrites it; each task sends and reports its own copy below.
     */
    public static String carId;
    private final String requestCarId;

    public interface MarkCarAsWillComeBackCallback {
        public void onMarkCarAsWillComeBackPreExecute();
        public void onMarkCarAsWillComeBackServerError(final int error);
        public void onMarkCarAsWillComeBackSuccess(final String val);
    }



    public MarkCarAsWillComeback(final String carId, MarkCarAsWillComeBackCallback callback) {
        this.URL = Config.getWsdl();
        this.callback = callback;
        MarkCarAsWillComeback.carId = carId;
        this.requestCarId = carId;
        // Renames the thread that constructs the task, not the worker that later runs
        // doInBackground.
        Thread.currentThread().setName(METHOD_NAME);
    }

    protected void onPreExecute() {
        this.callback.onMarkCarAsWillComeBackPreExecute();
        super.onPreExecute();
    }

    protected Integer doInBackground(Void... voids) {
        try {
            SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);
            request.addProperty("locationGuid", CompanyData.getlocGUID());
            request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER");
            request.addProperty("deviceId", CompanyData.getDeviceId());
            request.addProperty("pin", CompanyData.getPin());
            request.addProperty("valCarId", requestCarId);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            // dotNet switches ksoap2 to the .NET-style encoding the service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);


            ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout());

            androidHttpTransport.call(SOAP_ACTION, envelope);
            Log.v(METHOD_NAME, "request: valCarId=" + requestCarId);
            SoapObject response = (SoapObject) envelope.getResponse();

            // The reply carries an outer Status and an AddData object whose StatusCode decides the
            // result.
            String status = response.getPropertyAsString("Status");
            // If AddData is missing, the getPropertyAsString calls below throw, and the catch
            // turns that into RESPONSE_SERVER_ERROR; a non-numeric StatusCode ends the same way.
            SoapObject addData = (SoapObject) response.getProperty("AddData");
            // Success needs both Status "OK" and a StatusCode that ModelError maps to SUCCESS.
            // Otherwise the raw StatusCode is returned and forwarded to the listener as the error
            // code.
            if (status.equals("OK")) {

                if (ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode"))) == ModelError.SUCCESS) {
                    Log.v(METHOD_NAME, "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"));

                    return RESPONSE_SUCCESS;
                } else {
                    Log.v(METHOD_NAME, "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"));

                    return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
                }

            } else {


                Log.v(METHOD_NAME, "Status " + addData.getPropertyAsString("Status") + " StatusCode: " + addData.getPropertyAsString("StatusCode"));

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

    /**
     * Any result other than RESPONSE_SUCCESS, whether the server's StatusCode or 1 for a failure,
     * goes to the error callback.
     */
    protected void onPostExecute(Integer result) {
        if (result == this.RESPONSE_SUCCESS) {
            this.callback.onMarkCarAsWillComeBackSuccess(requestCarId);
        } else {
            this.callback.onMarkCarAsWillComeBackServerError(result);
        }
        super.onPostExecute(result);
    }


}
