/*
 * Reports to the SOAP web service that a car was paid with a given charged amount, and on success
 * updates the locally held copy of that car. doInBackground sends the MarkCarAsPaid call and
 * reduces the reply to true or false. onPostExecute then copies the car from CompanyData, marks it
 * paid, recomputes its ticket state and stores it with CompanyData.updateCarList before telling
 * the listener.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.model.ModelError;
import k2m.koli.utils.Config;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

@Deprecated
public class MarkedCarAsPaid extends AsyncTask<Void, Void, Boolean> {

    private final static String METHOD_NAME = "MarkCarAsPaid";
    private final static String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
    private final String URL;

    public interface MarkedCarAsPaidCallback {
        public void onMarkedCarAsPaidPreExecute();
        public void onMarkedCarAsPaidSuccess();
        public void onMarkedCarAsPaidFailure(Exception exception);
        public void onMarkedCarAsPaidCancelled();
    }

    private MarkedCarAsPaidCallback callback;
    private Integer carId;
    private Integer amount;

    public MarkedCarAsPaid(final Integer carId, final Integer amount, MarkedCarAsPaidCallback callback) {
        this.URL = Config.getWsdl();
        this.callback = callback;
        this.carId = carId;
        this.amount = amount;
        // As in the will-come-back task, this renames the constructing thread, not the background
        // worker.
        Thread.currentThread().setName(METHOD_NAME);
    }

    protected void onPreExecute() {
        this.callback.onMarkedCarAsPaidPreExecute();
        super.onPreExecute();
    }

    protected Boolean doInBackground(Void... voids) {
        SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);

        request.addProperty("locationGuid", CompanyData.getlocGUID());
        request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER");
        request.addProperty("pin", CompanyData.getPin());
        request.addProperty("carId", carId);
        request.addProperty("realChargedAmount", amount);

        Log.v("CarChargeAmount", "request: carId=" + carId + " realChargedAmount=" + amount);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, CompanyData.getNetworkTimeout());
        // debug keeps the raw reply in responseDump, which is logged after the call.
        androidHttpTransport.debug = true;


        try {
            androidHttpTransport.call(SOAP_ACTION, envelope);
            SoapObject response = (SoapObject) envelope.getResponse();
            Log.v(METHOD_NAME, "response: " + androidHttpTransport.responseDump.toString());

            SoapObject addData = (SoapObject) response.getProperty("AddData");

            String status = response.getPropertyAsString("Status");

            // True only when Status is "OK" and StatusCode maps to ModelError.SUCCESS; the
            // server's code itself is not passed on.
            if (status.equals("OK")) {

                if (ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode"))) == ModelError.SUCCESS) {
                    return true;
                } else
                    return false;

            } else
                return false;

        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }

    }

    protected void onPostExecute(Boolean result) {

        if (result) {
            try {
                // Works on a copy from getCarById, keyed by the id as a string, and writes it back
                // through updateCarList below.
                CarData carData = CompanyData.getCarById(carId + "").copy();
                if(carData != null){
                    carData.isPaid = 1;
                    // The state follows from the status id and from whether the car is unassigned
                    // ("-1") while no cashier is available. Status "16", unassigned, with no
                    // cashier gives 0; status "64" gives 6; any other "16", such as one with
                    // employee "7", gives 4; any other unassigned car gives 5; otherwise
                    // ticketState keeps its copied value.
                    if(carData.getvALDictCarStatusId().equals("16") && carData.assignedVALEmployeeId.equals("-1") && !CompanyData.getCashierAvailable())
                        carData.ticketState = 0;
                    else if (carData.getvALDictCarStatusId().equals("64"))
                        carData.ticketState = 6;
                    else if (carData.isPaid != 0 && carData.getvALDictCarStatusId().equals("16") && !(carData.assignedVALEmployeeId.equals("-1") && !CompanyData.getCashierAvailable())){
                        carData.ticketState = 4;
                    }else if (carData.isPaid == 0 && carData.getvALDictCarStatusId().equals("16") && !(carData.assignedVALEmployeeId.equals("-1") && !CompanyData.getCashierAvailable()))
                        carData.ticketState = 3;
                    else if(carData.assignedVALEmployeeId.equals("-1"))
                        carData.ticketState = 5;

                    final ArrayList<CarData> carDatas = new ArrayList<CarData>();
                    carDatas.add(carData);

                    // The single updated car is passed as a one-element list.
                    CompanyData.updateCarList(carDatas, MainScreenActivity._instance);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

            this.callback.onMarkedCarAsPaidSuccess();
        } else {
            // The listener gets a generic exception; the cause of the failure is not carried over.
            this.callback.onMarkedCarAsPaidFailure(new Exception("Error"));
        }
        super.onPostExecute(result);
    }

}
