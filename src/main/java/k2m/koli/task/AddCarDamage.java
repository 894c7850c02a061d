/*
 * Uploads a car's damage list to the SOAP web service and returns the damage ids and positions the
 * server assigns. onPreExecute notifies the callback, and doInBackground builds an AddCarDamages
 * request with device credentials from CompanyData and one CarDamageParam per damage, then sends
 * it. On success it replaces the carDamage field with entries built from the reply. onPostExecute
 * passes that list, with the unchanged carDamageDB, carId and ticket, to the success callback, or
 * passes the numeric code to the error callback.
 */
package k2m.koli.task;

import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.CompanyData;
import k2m.koli.model.ModelCarDamageDB;
import k2m.koli.model.ModelError;
import k2m.koli.utils.Config;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import pl.selvario.model.ModelCarDamage;

public class AddCarDamage extends AsyncTask<Void, Void, Integer>  {

    private static final String TAG = "AddCarDamage";
    private static final String SOAP_ACTION = "http://tempuri.org/AddCarDamages";
    private static final String METHOD_NAME = "AddCarDamages";

    private AddCarDamageCallback callback;
    /**
     * Holds the damages to send until a successful reply arrives, and the parsed result list after
     * that.
     */
    private List<ModelCarDamage> carDamage;
    private final List<ModelCarDamageDB> carDamageDB;
    private String ticket;
    private final String carId;

    /**
     * Local result codes; any other value returned by doInBackground is the server's own
     * StatusCode.
     */
    private final Integer RESPONSE_SUCCESS = 0;
    private final Integer RESPONSE_SERVER_ERROR = 1;

    public AddCarDamage(List<ModelCarDamage> carDamage, String carId, AddCarDamageCallback callback, List<ModelCarDamageDB> carDamageDB, String ticket) {
        this.callback = callback;
        this.carDamage = carDamage;
        this.carId = carId;
        this.carDamageDB = carDamageDB;
        this.ticket = ticket;
    }

    @Override
    protected void onPreExecute() {
        callback.onAddCarDamagePreExecute();
        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Void... params) {

        try {
            SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);

            request.addProperty("locationGuid", CompanyData.getlocGUID());
            request.addProperty("passwd", "YOUR_WS_PASSWORD");
            request.addProperty("deviceId", CompanyData.getDeviceId());
            request.addProperty("pin", CompanyData.getPin());
            request.addProperty("carId", carId);
            request.addProperty("areaId", Long.valueOf(CompanyData.getAreaId()));

            PropertyInfo carDamagesPI = new PropertyInfo();
            carDamagesPI.setName("carDamages");

            // The damage array is one carDamages element whose children are all named
            // CarDamageParam, one per damage, in list order.
            SoapObject modelArrayInfo =
                    new SoapObject("http://tempuri.org/", "carDamages");

            for (ModelCarDamage i : carDamage) {
                PropertyInfo carDamagesPI2 = new PropertyInfo();
                carDamagesPI2.setName("CarDamageParam");

                SoapObject modelArrayInfo2 =
                        new SoapObject("http://tempuri.org/", "CarDamageParam");

                // Optional fields are added only when they are set and are left out otherwise: a
                // non-zero description id, IsDeleted 1, IsVip 1 and a non-empty SCDamageId.
                if (i.getDamageDescriptionId() != 0) {
                    modelArrayInfo2.addProperty("CarDamageDescId", i.getDamageDescriptionId());
                }

                if(i.isDeleted()) {
                    modelArrayInfo2.addProperty("IsDeleted", 1);
                }

                modelArrayInfo2.addProperty("CarDamageType", i.getDamageType().getCode());
                // CarDamageImportant is always sent as 1, for every damage.
                modelArrayInfo2.addProperty("CarDamageImportant", 1);
                modelArrayInfo2.addProperty("CarDamageDesc", i.getDamageDescription());
                modelArrayInfo2.addProperty("CoordX", i.getCarPlace().x);
                modelArrayInfo2.addProperty("CoordY", i.getCarPlace().y);

                if (i.getIsVip() == 1)
                    modelArrayInfo2.addProperty("IsVip", i.getIsVip());

                if(i.getSpeedCheckDamageId() != null && !i.getSpeedCheckDamageId().isEmpty()) {
                    modelArrayInfo2.addProperty("SCDamageId", i.getSpeedCheckDamageId());
                }

                // VALEmployeeId is sent only for edited damages; the check reduces to non-null and
                // non-zero, so id 15 is sent as 15 while a null or 0 id is sent as an explicit
                // null value.
                if(i.getIsEdited()) {
                    if(i.getValEmployeeId() != null && !(i.getValEmployeeId() != null && i.getValEmployeeId() == 0)) {
                        modelArrayInfo2.addProperty("VALEmployeeId", i.getValEmployeeId());
                    } else {
                        modelArrayInfo2.addProperty("VALEmployeeId", null);
                    }
                }

                carDamagesPI2.setValue(modelArrayInfo2);
                modelArrayInfo.addProperty(carDamagesPI2);
            }

            carDamagesPI.setValue(modelArrayInfo);
            request.addProperty(carDamagesPI);
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            // dotNet mode makes ksoap2 write the request in the form a .NET service expects.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout());
            // debug must be on for responseDump to hold the raw reply that is logged below.
            androidHttpTransport.debug = true;
            androidHttpTransport.call(SOAP_ACTION, envelope);
            Log.v("AddCarDamages", "response: " + androidHttpTransport.responseDump);
            SoapObject response = (SoapObject) envelope.getResponse();

            String status = response.getPropertyAsString("Status");
            SoapObject AddData = (SoapObject) response.getProperty("AddData");

            // A reply counts as success only when the outer Status is OK and the StatusCode inside
            // AddData maps to ModelError.SUCCESS; otherwise the raw StatusCode is returned for the
            // error callback.
            if (status.equals("OK")) {
                int statusCode = Integer.parseInt(AddData.getPropertyAsString("StatusCode"));
                if (ModelError.getErrorByCode(statusCode) == ModelError.SUCCESS) {
                    Log.v("AddCarDamages", "Status " + AddData.getPropertyAsString("Status") + " StatusCode: " + AddData.getPropertyAsString("StatusCode"));
                    SoapObject CarDamageInfo = (SoapObject) AddData.getProperty("CarDamageInfo");
                    // The parsed list replaces the sent one, and each entry carries only the
                    // server id and coordinates: a CarDamageInfo child with CarDamageId 57, CoordX
                    // 120 and CoordY 40 becomes a damage with id 57 at Point(120, 40).
                    carDamage = new ArrayList<>();

                    for(int i = 0; i < CarDamageInfo.getPropertyCount(); i++) {
                        ModelCarDamage damage = new ModelCarDamage();
                        SoapObject damageSO = (SoapObject) CarDamageInfo.getProperty(i);

                        damage.setId(Long.parseLong(damageSO.getPropertySafelyAsString("CarDamageId")));

                        int car_x = Integer.parseInt(damageSO.getPropertySafelyAsString("CoordX"));
                        int car_y = Integer.parseInt(damageSO.getPropertySafelyAsString("CoordY"));

                        damage.setCarPlace(new Point(car_x, car_y));

                        carDamage.add(damage);
                    }

                    return RESPONSE_SUCCESS;
                } else {
                    Log.v("AddCarDamages", "Status " + AddData.getPropertyAsString("Status") + " StatusCode: " + AddData.getPropertyAsString("StatusCode"));
                    return Integer.parseInt(AddData.getPropertyAsString("StatusCode"));
                }
            } else {
                Log.v("AddCarDamages", "Status " + AddData.getPropertyAsString("Status") + " StatusCode: " + AddData.getPropertyAsString("StatusCode"));
                return Integer.parseInt(AddData.getPropertyAsString("StatusCode"));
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
    protected void onPostExecute(Integer integer) {
        // equals compares the boxed values, so any code other than 0 takes the error path.
        if(integer.equals(RESPONSE_SUCCESS)) {
            callback.onAddCarDamageSuccess(carDamage, carDamageDB, carId, ticket);
            Log.v(TAG, "AddCarDamage onAddCarDamageSuccess");
        } else {
            callback.onAddCarDamageServerError(integer);
            Log.v(TAG, "AddCarDamage onAddCarDamageServerError");
        }

        super.onPostExecute(integer);
    }

    public interface AddCarDamageCallback {
        void onAddCarDamagePreExecute();
        void onAddCarDamageSuccess(List<ModelCarDamage> carDamage, List<ModelCarDamageDB> carDamageDB, String carId, String ticket);
        void onAddCarDamageServerError(int error);
    }
}
