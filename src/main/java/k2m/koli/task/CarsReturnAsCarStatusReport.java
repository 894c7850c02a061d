/*
 * Reports a batch of parked cars as returned, in one SOAP call to the service URL from Config. The
 * request carries the location GUID, the service password, the device id, a PIN and the car ids as
 * a valCarIds list of longs. The server's status is mapped to a ModelError. The callback then
 * receives a pre-execute notice, the same list of cars on success, or the error otherwise.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.model.ModelError;
import k2m.koli.utils.Config;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Asynchronous task for returning car from parked cars as car status report
 */

public class CarsReturnAsCarStatusReport extends AsyncTask<Void, Void, ModelError> {
    private static final String TAG = CarsReturnAsCarStatusReport.class.getSimpleName();
    private static final String SOAP_ACTION = "http://tempuri.org/CarsReturnAsCarStatusReport";
    private static final String METHOD_NAME = "CarsReturnAsCarStatusReport";

    private List<CarData> carsToRemove;
    private CarsReturnAsCarStatusReportCallback callback;
    private String pin;

    public interface CarsReturnAsCarStatusReportCallback {
        void onCarsReturnAsCarStatusReportPreExecute();
        void onCarsReturnAsCarStatusReportSuccess(List<CarData> carsRemoved);
        void onCarsReturnAsCarStatusReportError(ModelError error);
    }

    public CarsReturnAsCarStatusReport(List<CarData> carsToRemove, String pin, CarsReturnAsCarStatusReportCallback callback) {
        this.carsToRemove = carsToRemove;
        this.pin = pin;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        if (callback != null) {
            callback.onCarsReturnAsCarStatusReportPreExecute();
        }
        super.onPreExecute();
    }

    @Override
    protected ModelError doInBackground(Void... params) {
        String status;
        try {
            SoapObject request = new SoapObject("http://tempuri.org/",
                    METHOD_NAME);
            request.addProperty("locationGuid", CompanyData.getlocGUID());
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
            request.addProperty("deviceId", CompanyData.getDeviceId());
            // The pin passed to the constructor is used when it is non-empty; a null or empty pin
            // falls back to the stored one from CompanyData.
            request.addProperty("pin", (TextUtils.isEmpty(pin) ? CompanyData.getPin() : pin));

            SoapObject valCarIds = new SoapObject("http://tempuri.org/", "valCarIds");
            // Each car id becomes one "long" entry. A non-numeric or null id throws before any
            // request is sent, and an empty list sends an empty valCarIds element.
            for (CarData carData : carsToRemove) {
                valCarIds.addProperty("long", Long.parseLong(carData.getId()));
            }
            request.addSoapObject(valCarIds);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;

            envelope.setOutputSoapObject(request);

            ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(Config.getWsdl(),
                    CompanyData.getNetworkTimeout());
            androidHttpTransport.debug = true;
            androidHttpTransport.call(SOAP_ACTION, envelope);

            // responseDump is filled only because debug was turned on above.
            Log.v(TAG, "response:" + androidHttpTransport.responseDump);
            // Get the SoapResult from the envelope body.
            SoapObject result = (SoapObject) envelope
                    .getResponse();

            status = result
                    .getPropertyAsString("Status");

            SoapObject addData = (SoapObject) result.getProperty("AddData");
            // Success requires both Status "OK" and a StatusCode that maps to SUCCESS; in every
            // other case the StatusCode decides which error is returned.
            if (status.equals("OK")) {
                int errorCode = Integer.parseInt(addData
                        .getPropertyAsString("StatusCode"));
                ModelError error = ModelError.getErrorByCode(errorCode);
                if (error == ModelError.SUCCESS) {
                    return ModelError.SUCCESS;
                } else {
                    return ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode")));
                }
            } else {
                return ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode")));
            }

        } catch (IOException e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        }
    }

    @Override
    protected void onPostExecute(ModelError result) {
        if (callback != null) {
            // On success the callback gets back the same list that was sent, not a list confirmed
            // by the server.
            if (result != null && result == ModelError.SUCCESS) {
                callback.onCarsReturnAsCarStatusReportSuccess(carsToRemove);
            } else {
                callback.onCarsReturnAsCarStatusReportError(result);
            }
        }
        super.onPostExecute(result);
    }
}
