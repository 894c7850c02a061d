/*
 * Registers a parked car with a SOAP web service on a background thread and reports the outcome
 * through a callback on the UI thread. The constructor works out how long ago the car was checked
 * in. doInBackground first looks for a local ticket clash, then builds the request from the car,
 * its services, payments and VIP fields, and calls the service. It returns either a local result
 * constant or the server's status code. onPostExecute merges the car into the shared CompanyData
 * lists, or saves it to the database on failure, then broadcasts the change and calls the
 * callback. The nested KvmSerializable classes let ksoap2 write string vectors.
 */
package k2m.koli.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class CarRegistration extends AsyncTask<Void, Void, Integer> {

    /**
     * Used as the log tag for most messages here, though some lines log under literal tags
     * instead.
     */
    private static final String TAG = CarRegistration.class.getSimpleName();
    /**
     * Local result codes returned by doInBackground and dispatched in onPostExecute; any other
     * returned value is a status code passed through from the server.
     */
    final private Integer RESPONSE_SUCCESS = 0;
    final private Integer RESPONSE_TICKET_EXIST = 1;
    final private Integer RESPONSE_SERVER_TIMEOUT = 3;
    final private Integer RESPONSE_OFFLINE_TICKET = 4;
    public static final String METHOD_NAME = "CarRegistration2";
    public static final String SOAP_ACTION = "http://tempuri.org/CarRegistration2";
    private CarData carDataToSend;
    /**
     * Set in doInBackground when the new services total exceeds the old one, and read in
     * onPostExecute for the success callback.
     */
    boolean addServicesChanged = false;
    /**
     * Receives the task's outcome; every method is called from onPreExecute or onPostExecute, so
     * on the UI thread.
     */
    public interface CarRegistrationCallback {
        public void onCarRegistrationPreExecute();
        public void onCarRegistrationSuccess (String ticketNo, String phoneNo, String carId, int dbId, boolean addServicesChanged, long assignedPriceListId);
        public void onCarRegistrationTimeout (String ticketNo, String phoneNo, String carId);
        public void onCarRegistrationFailure (int errorCode, String ticketNo, String phoneNo);
        public void onCarRegistrationTicketExist (String ticketNo);
    }
    /**
     * Stays 0 unless the car has a check-in timestamp; it is sent to the server only when
     * positive.
     */
    private long diffSecondsFromCheckIn = 0;
    /**
     * Stays -1 unless a successful response carries an AssignedPriceListId that parses as a long.
     */
    private long assignedPriceListId = -1;
    private CarRegistrationCallback callback;
    private Context context;

    /**
     * The check-in gap is fixed here, when the task is built, not when it runs. Example: server
     * time 1,000,000 ms and check-in 940,000 ms give (1,000,000 - 940,000) / 1000 = 60 seconds.
     */
    public CarRegistration(CarData carDataToSend, Context context, CarRegistrationCallback callback) {
        this.carDataToSend = carDataToSend;
        if (carDataToSend.dateInUtcTimestamp > 0) {
            //calculate dif seconds from checkIn
            diffSecondsFromCheckIn = (DateUtils.getCurrentServerTimeMillis()
                    - carDataToSend.dateInUtcTimestamp) / 1000;
        }
        this.callback = callback;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // The callback runs before the background work starts, so the caller can update the UI
        // first.
        callback.onCarRegistrationPreExecute();
        super.onPreExecute();
    }

    /**
     * Any exception while building or sending the request, such as a null field or an unexpected
     * response type, is caught at the end and turns into RESPONSE_SERVER_TIMEOUT. That makes
     * onPostExecute take the offline path.
     */
    @Override
    protected Integer doInBackground(Void... params) {
        // Tickets "-10" and "-11" skip the local duplicate check entirely.
        if (!carDataToSend.getTicketNo().equals("-10") && !carDataToSend.getTicketNo().equals("-11")) {
            try {
                CarData carData = CompanyData.getCarByTicket(carDataToSend.getTicketNo());
                if (carData != null) {
                    // Only a new registration (no id) counts as a clash, and only against a stored
                    // car with a positive id whose status is not 1. A lookup exception is logged,
                    // and registration then goes ahead.
                    if (carDataToSend.getId() == null && carData.getStatusInt() != 1 && carData.getIdAsInt() > 0) {
                        Log.v(TAG, "ticket exists");
                        return RESPONSE_TICKET_EXIST;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The pause happens after diffSecondsFromCheckIn was computed, so it does not change the
        // value sent.
        if (diffSecondsFromCheckIn > 0) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {

            // Assumes carAdditionalFields is non-null; its order must match
            // CompanyData.getCarFields(), because the VIP values loop below indexes both with the
            // same position.
            StringArraySerializer stringArraySerializer = new StringArraySerializer();
            for (int i = 0; i < carDataToSend.carAdditionalFields.length; i++) {
                stringArraySerializer.add(carDataToSend.carAdditionalFields[i]);
            }

            PropertyInfo pi_stringArray = new PropertyInfo();
            pi_stringArray.setName("addFields");
            pi_stringArray.setValue(stringArraySerializer);
            pi_stringArray.setType(stringArraySerializer.getClass());
            pi_stringArray.setNamespace("http://tempuri.org/");

            SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);
            request.addProperty(pi_stringArray);
            request.addProperty("locationGuid", CompanyData.getlocGUID());
            request.addProperty("deviceId", CompanyData.getDeviceId());
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
            request.addProperty("areaId", CompanyData.getAreaId());
            request.addProperty("androidGuid", carDataToSend.getGuid());
            request.addProperty("isFreePayment", carDataToSend.complimentary);

            if(carDataToSend.getSpot() != null && carDataToSend.getSpot().length() > 0) {
                request.addProperty("spot", carDataToSend.getSpot());
            }
            // In shared mode without a driver prompt, the employee is cleared both in the request
            // and on the local car, so the offline copy matches what was sent.
            if (CompanyData.getIsSharedMode() && !CompanyData.isAskForCheckInDriver()) {
                request.addProperty("employeeId", null);
                carDataToSend.employeeId = null;
            } else {
                // An employeeId of -1 is sent as a nil value.
                request.addProperty("employeeId", carDataToSend.employeeId!=-1?carDataToSend.employeeId:null);
            }
            // Empty, null or "-1" assigned employee ids are all sent as nil.
            if(carDataToSend.assignedVALEmployeeId != null && carDataToSend.assignedVALEmployeeId.length() > 0
                    && !carDataToSend.assignedVALEmployeeId.equals("-1")) {
                request.addProperty("assignedEmployeeId", carDataToSend.assignedVALEmployeeId);
            } else {
                request.addProperty("assignedEmployeeId", null);
            }
            // The company pin is copied onto the car, so a later offline save keeps the pin used
            // for this request.
            if (carDataToSend.user_pin == null) {
                request.addProperty("pin", CompanyData.getPin());
                carDataToSend.user_pin = CompanyData.getPin();
            } else {
                request.addProperty("pin", carDataToSend.user_pin);
            }

            if (diffSecondsFromCheckIn > 0) {
                request.addProperty("diffSecondsFromCheckIn", diffSecondsFromCheckIn);
            }

            request.addProperty("ticket", carDataToSend.getTicketNo());
            request.addProperty("plate", carDataToSend.getPlate());

            // Short numbers are dropped. Example: "12345" (5 chars) is omitted, and "123456" is
            // sent. A null cellPhoneNo throws here and ends as a timeout.
            if(carDataToSend.cellPhoneNo.length() >= 6) {
                request.addProperty("phoneNo", carDataToSend.cellPhoneNo);
            }

            if(carDataToSend.getPricingId()!=-1) {
                request.addProperty("priceListId", carDataToSend.getPricingId());
            }

            if(carDataToSend.getId()!=null && carDataToSend.getId().length() > 0) {
                // The id is sent only when its numeric value is positive; a non-empty non-positive
                // id is sent as nil.
                request.addProperty("valCarId", carDataToSend.getIdAsInt() > 0 ? carDataToSend.getId() : null);
            }
            // Example: a VTicket of "A1" gives 1, while null or "" gives 0.
            int isVTag = carDataToSend.getVTicket()!=null && carDataToSend.getVTicket().length() > 0 ? 1 : 0;
            Log.v(TAG, "isVTag = " + isVTag);
            request.addProperty("isVTag",isVTag);
            if(carDataToSend.getCustomerName() != null) {
                request.addProperty("customerName",carDataToSend.getCustomerName());
            }
            CarData carData = null;
            // The stored copy is fetched only for a car the server already knows (positive id); it
            // supplies the old service prices for the change check below.
            if(carDataToSend.getId() != null && carDataToSend.getId().length() > 0 && carDataToSend.getIdAsInt() > 0) {
                carData = CompanyData.getCarById(carDataToSend.getId());
            }

            PropertyInfo pi_addServices = new PropertyInfo();
            pi_addServices.setName("addServices");
            SoapObject addServices = new SoapObject("http://tempuri.org/", "addServices");
            // Rows of additionalServices_db are read as key [0], status [1] and price [2], each
            // indexed by service position.
            long newServicesTotal = 0, oldServicesTotal = 0;//long - to avoid an overflow
            for (int i = 0; i < carDataToSend.additionalServices_db[0].length; i++) {
                PropertyInfo pi_dataItem = new PropertyInfo();
                pi_dataItem.setName("DataItem");
                SoapObject dataItem = new SoapObject("http://tempuri.org/", "DataItem");

                dataItem.addProperty("ItemKey", carDataToSend.additionalServices_db[0][i])
                        .addProperty("ItemValue", (int) carDataToSend.additionalServices_db[1][i])
                        .addProperty("ItemPrice", (int) carDataToSend.additionalServices_db[2][i]);
                // The stored car's additionalServices list must line up by index with these
                // columns and be at least as long, or get(i) throws and the request ends as a
                // timeout.
                if(carData != null) {

                    //NEW SERVICES
                    if(carDataToSend.additionalServices_db[1][i] > 0 && carDataToSend.additionalServices_db[2][i] > 0) {
                        // Only services that are active (status > 0) and priced (price > 0) count
                        // toward either total.
                        newServicesTotal += carDataToSend.additionalServices_db[2][i];
                    }

                    //OLD SERVICES
                    if(carData.additionalServices.get(i).getStatus() > 0
                            && carData.additionalServices.get(i).getPrice() > 0) {
                        oldServicesTotal += carData.additionalServices.get(i).getPrice();
                    }

                }
                pi_dataItem.setValue(dataItem);
                addServices.addProperty(pi_dataItem);
            }

            pi_addServices.setValue(addServices);
            request.addProperty(pi_addServices);
            // Example: old active services priced 300, new ones 300 and 200 give 500 > 300, so
            // true. Removing a service or keeping the same total gives false. For a car with no
            // stored copy both totals stay 0, so the flag is false.
            addServicesChanged = newServicesTotal > oldServicesTotal;
            request.addProperty("addServicesChanged", addServicesChanged);

            // payment list
            ArrayList<ModelPaymentParameter> paymentList = carDataToSend.carPaymentList;
            // With a null payment list, no paymentList element is added at all.
            if(paymentList != null) {
                PropertyInfo pi_paymentList = new PropertyInfo();
                pi_paymentList.setName("paymentList");
                SoapObject paymentsListSO = new SoapObject("http://tempuri.org/", "paymentList");
                for (int i = 0; i < paymentList.size(); i++) {
                    PropertyInfo pi_paymentParameter = new PropertyInfo();
                    pi_paymentParameter.setName("PaymentParameter");
                    SoapObject paymentParameterSO = new SoapObject("http://tempuri.org/", "PaymentParameter");

                    paymentParameterSO.addProperty("AndroidGuid", paymentList.get(i).getGuid());
                    Log.v("CarRegistration", "PaymentParameter carData androidGuid: " +
                            paymentList.get(i).getGuid());
                    // Non-positive car ids and payment types are sent as nil, as are PaymentDefId
                    // and CouponId below.
                    paymentParameterSO.addProperty("CarId",
                            paymentList.get(i).getCarId() > 0 ? paymentList.get(i).getCarId() : null);
                    paymentParameterSO.addProperty("RealChargedAmount",
                            paymentList.get(i).getRealChargedAmountDB());
                    paymentParameterSO.addProperty("PaymentType",
                            paymentList.get(i).getPaymentType() > 0 ? paymentList.get(i).getPaymentType() : null);
                    paymentParameterSO.addProperty("AdditionalNote", paymentList.get(i).getAdditionalNote());
                    // A tip of -1 means none, and the Tip element is omitted.
                    if(paymentList.get(i).getTip() != -1) {
                        paymentParameterSO.addProperty("Tip", paymentList.get(i).getTip());
                    }

                    paymentParameterSO.addProperty("IsFullPayment", paymentList.get(i).isFullPayment());
                    if(paymentList.get(i).getPaymentAmountDiff() != null) {
                        paymentParameterSO.addProperty("PaymentAmountDiff",paymentList.get(i).getPaymentAmountDiff().getCode());
                    }

                    if (paymentList.get(i).getAddFields().size() > 0) {
                        AddFieldsParameter addFieldsParameter = new AddFieldsParameter();
                        VectorString addFields = new VectorString();
                        for (int x = 0; x < paymentList.get(i).getAddFields().size(); x++) {
                            addFields.add(paymentList.get(i).getAddFields().get(x));
                        }
                        // The vector reaches serialization through the values field, as
                        // setProperty ignores its arguments.
                        addFieldsParameter.setProperty(0, addFields);
                        addFieldsParameter.values = addFields;
                        paymentParameterSO.addProperty("AddFields", addFieldsParameter);
                    }

                    ArrayList<String> couponAddFields = paymentList.get(i).getCouponAddFields();
                    if (couponAddFields != null && couponAddFields.size() > 0) {
                        AddFieldsParameter couponAddFieldsParameter = new AddFieldsParameter();
                        VectorString couponAddFieldsVector = new VectorString();
                        for (int x = 0; x < couponAddFields.size(); x++) {
                            couponAddFieldsVector.add(couponAddFields.get(x));
                        }
                        couponAddFieldsParameter.setProperty(0, couponAddFieldsVector);
                        couponAddFieldsParameter.values = couponAddFieldsVector;
                        paymentParameterSO.addProperty("CouponAddFields", couponAddFieldsParameter);
                    }
                    paymentParameterSO.addProperty("PaymentDefId",
                            paymentList.get(i).getPaymentDefId() > 0 ? paymentList.get(i).getPaymentDefId() : null);
                    paymentParameterSO.addProperty("CouponId",
                            paymentList.get(i).getCouponId() > 0 ? paymentList.get(i).getCouponId() : null);

                    // In shared mode each payment carries its own employee pin, or -1 when it has
                    // none; otherwise all payments use the device's company pin.
                    if(CompanyData.getIsSharedMode()) {
                        if(paymentList.get(i).getEmpPin() != null)
                            paymentParameterSO.addProperty("EmployeePin", paymentList.get(i).getEmpPin());
                        else
                            paymentParameterSO.addProperty("EmployeePin", -1);
                    } else {
                        paymentParameterSO.addProperty("EmployeePin", CompanyData.getPin());
                    }
                    pi_paymentParameter.setValue(paymentParameterSO);
                    paymentsListSO.addProperty(pi_paymentParameter);
                }

                pi_paymentList.setValue(paymentsListSO);
                request.addProperty(pi_paymentList);
            }

            // The car and VIP sections are added only when an NFC tag is set (not -1).
            if (carDataToSend.getNfcTag() != -1) {
                // car fields
                SoapObject carSO = new SoapObject("http://tempuri.org/", "car");

                carSO.addProperty("NFCTag", carDataToSend.getNfcTag());
                carSO.addProperty("Plate", carDataToSend.getPlate());
                carSO.addProperty("LastContact", null);

                // values
                PropertyInfo pi_valuesList = new PropertyInfo();
                pi_valuesList.setName("Values");
                SoapObject valuesListSO = new SoapObject("http://tempuri.org/", "Values");
                for (int y = 0; y < CompanyData.getCarFields().size(); y++) {
                    // A field is sent only when it has a dictionary id and the car has a non-empty
                    // value for it. The value is turned into a dictionary item id through the
                    // matching car field.
                    if (CompanyData.getCarFields().get(y).getLocalizedDictId() != -1
                            && carDataToSend.carAdditionalFields[y].length() > 0) {
                        PropertyInfo pi_vipCarValue = new PropertyInfo();
                        pi_vipCarValue.setName("VipCarValue");
                        SoapObject vipCarValueSO = new SoapObject("http://tempuri.org/", "VipCarValue");

                        vipCarValueSO.addProperty("LocalizedDictId",
                                CompanyData.getCarFields().get(y).getLocalizedDictId());
                        vipCarValueSO.addProperty("LocalizedDictItemId",
                                CompanyData.getCarFields().get(y).getLocalizedDictItemIdByValue(carDataToSend.carAdditionalFields[y]));
                        pi_vipCarValue.setValue(vipCarValueSO);
                        valuesListSO.addProperty(pi_vipCarValue);
                    }
                }
                pi_valuesList.setValue(valuesListSO);
                carSO.addProperty(pi_valuesList);

                PropertyInfo pi_carSO = new PropertyInfo();
                pi_carSO.setName("car");
                pi_carSO.setValue(carSO);
                request.addProperty(pi_carSO);

                request.addProperty("forcePricing", carDataToSend.forcePricing);

                // The profile's AndroidGuid is the current server time in milliseconds.
                if (carDataToSend.isAddToProfile()) {
                    SoapObject vipSO = new SoapObject("http://tempuri.org/", "vip");

                    vipSO.addProperty("VipId", null);
                    vipSO.addProperty("AndroidGuid", DateUtils.getCurrentServerTimeMillis());
                    vipSO.addProperty("Phone", carDataToSend.cellPhoneNo);
                    vipSO.addProperty("Name", carDataToSend.getName());

                    PropertyInfo pi_vipSO = new PropertyInfo();
                    pi_vipSO.setName("vip");
                    pi_vipSO.setValue(vipSO);
                    request.addProperty(pi_vipSO);
                }

            }

            // A negative id marks a car known only on the device. The request is built but never
            // sent, and onPostExecute saves the car offline as it does for a timeout.
            if (carDataToSend.getIdAsInt() < 0) {
                return RESPONSE_OFFLINE_TICKET;
            }

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // dotNet makes ksoap2 write a .NET-compatible envelope, and implicitTypes leaves out
            // xsi:type attributes on the values.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            envelope.implicitTypes = true;

            Log.v(TAG, "request: " + METHOD_NAME);

            //Use our own HttpTLSTransport
            ForcedOfflineHttpTLSTransportSE httpTransport = new ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout());

            // debug keeps the raw response so responseDump can be logged below.
            httpTransport.debug = true;
            httpTransport.call(SOAP_ACTION, envelope);

            SoapObject response = (SoapObject) envelope.getResponse();
            Log.v(TAG, "response: " + httpTransport.responseDump.toString());

            String status = response.getPropertyAsString("Status");
            Log.v("VDB", "carreg: " + status);
            SoapObject addData = (SoapObject) response.getProperty("AddData");
            // On success the server's CarId is stored on carDataToSend, which onPostExecute uses
            // to find or add the car. A TICKET_EXISTS code becomes the local constant, and every
            // other code is returned as a raw number.
            if (status.equals("OK")) {
                if (ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode"))) == ModelError.SUCCESS) {
                    carDataToSend.setId(addData.getPropertyAsString("CarId"));
                    if(addData.hasProperty("AssignedPriceListId") && addData.getProperty("AssignedPriceListId") != null) {
                        String assignedPLId = addData.getPropertySafelyAsString("AssignedPriceListId");
                        // An unparseable id is ignored, and assignedPriceListId keeps -1.
                        try {
                            assignedPriceListId = Long.parseLong(assignedPLId);
                        } catch (Exception ignored) {}
                    }

                    return RESPONSE_SUCCESS;
                } else if (ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode"))) == ModelError.TICKET_EXISTS) {
                    return RESPONSE_TICKET_EXIST;
                } else {
                    return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
                }
            } else {
                return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return RESPONSE_SERVER_TIMEOUT;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // On success a car already held in CompanyData only gets its services updated. Otherwise
        // this car is marked as offline data and added to both lists, but only when both lists
        // exist.
        if (result == RESPONSE_SUCCESS) {
            CarData carData = CompanyData.getCarById(carDataToSend.getId());
            if(carData != null) {
                carData.setAdditionalServices(carDataToSend.additionalServices_db);
            } else {
                carDataToSend.setAdditionalServices(carDataToSend.additionalServices_db);
                carDataToSend.setOfflineCarData();
                if(CompanyData.getInstance().cars != null && CompanyData.getInstance().carsRequestedArray!= null ) {
                    CompanyData.getInstance().cars.add(carDataToSend);
                    CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
                }
            }
            // Broadcast failures are swallowed, so the callback still runs.
            try {
                CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(context, carDataToSend.getId());
            } catch (Exception ignored) {
            }
            Log.v("CarRegistration", "CarRegistration onCarRegistrationSuccess");
            callback.onCarRegistrationSuccess(carDataToSend.getTicketNo(), carDataToSend.getCellPhoneNo(), carDataToSend.getId(), carDataToSend.getDb_id(), addServicesChanged, assignedPriceListId);

        } else if (result == RESPONSE_TICKET_EXIST) {
            Log.v("CarRegistration", "CarRegistration onCarRegistrationTicketExist");
            callback.onCarRegistrationTicketExist(carDataToSend.getTicketNo());

        } else if (result == RESPONSE_SERVER_TIMEOUT || result == RESPONSE_OFFLINE_TICKET) {
            // On a timeout or an offline ticket, the car is stamped with the current location and
            // area, merged into memory, written to the database and broadcast, so it can be sent
            // again later.
            carDataToSend.setLocationGuid(CompanyData.getlocGUID());
            carDataToSend.setAreaId(CompanyData.getAreaId());
            addOfflineData();
            DatabaseHelper.getInstance(context).saveCarData(carDataToSend);
            try {
                CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(context, carDataToSend.getId());
            } catch (Exception ignored) {
            }
            Log.v("CarRegistration", "CarRegistration onCarRegistrationTimeout");
            callback.onCarRegistrationTimeout(carDataToSend.getTicketNo(), carDataToSend.getCellPhoneNo(), carDataToSend.getId());

        }
        super.onPostExecute(result);
    }

    /**
     * Merges a car that was not registered online into the in-memory CompanyData lists. It looks
     * the car up by ticket first and then by id. Exceptions are logged and the merge is skipped.
     */
    private void addOfflineData() {
        try {
            CarData carData = CompanyData.getCarByTicket(carDataToSend.getTicketNo());
            if (carData == null) {
                carData = CompanyData.getCarById(carDataToSend.getId());
            }
            if (carData != null) {
                // A new car clashing with a stored ticket is only logged, and the stored car stays
                // unchanged.
                if (carDataToSend.getId() == null && carData.getStatusInt() != 1 && carDataToSend.getIdAsInt() > 0) {
                    Log.v("CarRegistration", "carData TICKET_EXIST");
                } else if(carDataToSend.getId() != null && carDataToSend.getId().equals(carData.getId()) && carDataToSend.getIdAsInt() > 0) {
                    carData.updateOfflineData(carDataToSend);
                } else {
                    // With a price list chosen and no positive id of its own, the car updates the
                    // stored one only when that one is also offline (negative id).
                    if (carDataToSend.getPricingId() != -1
                            && (carDataToSend.getId() == null || carDataToSend.getId().length() == 0 || carDataToSend.getIdAsInt() < 0)) {
                        if(carData.getIdAsInt() < 0) {
                            carData.updateOfflineData(carDataToSend);
                        }
                    }
                }
            } else {
                // An unknown car is added to both lists only when it has a price list and no
                // positive id; otherwise it is left out of memory, though onPostExecute still
                // writes it to the database.
                if (carDataToSend.getPricingId() != -1 && ((carDataToSend.getId() == null || carDataToSend.getId().length() == 0
                        || carDataToSend.getIdAsInt() < 0))) {
                    carDataToSend.setOfflineCarData();
                    CompanyData.getInstance().cars.add(carDataToSend);
                    CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.v("CarRegistration", "carData onCarRegistrationPreExecute finish");
    }

    /**
     * A null argument keeps the current callback.
     */
    public void updateCallback(CarRegistrationCallback callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }

    /**
     * Wraps a string vector as a single "Values" property of vector type for ksoap2 serialization.
     */
    public class AddFieldsParameter implements KvmSerializable {

        public VectorString values;

        public AddFieldsParameter() { }

        /**
         * A null or value-less SoapObject leaves values null.
         */
        public AddFieldsParameter(SoapObject addFields) {
            if (addFields == null) return;

            if (addFields.hasProperty("Values")) {
                SoapObject values = (SoapObject) addFields.getProperty("Values");
                this.values = new VectorString(values);
            }
        }

        @Override
        public Object getProperty(int i) {
            switch(i) {
                case 0:
                    return values;
            }
            return null;
        }

        @Override
        public int getPropertyCount() {
            return 1;
        }

        /**
         * Ignores writes, so the values field must be set directly.
         */
        @Override
        public void setProperty(int index, Object value) {
        }

        @Override
        public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
            switch (index) {
                case 0:
                    info.type = PropertyInfo.VECTOR_CLASS;
                    info.name = "Values";
                    break;
            }
        }
    }

    /**
     * A string vector that ksoap2 writes as repeated "string" elements; the SoapObject constructor
     * reads one back.
     */
    public class VectorString extends Vector<String> implements KvmSerializable {

        public VectorString() { }

        /**
         * Keeps only primitive children, as strings, and skips null and nested-object entries.
         */
        public VectorString(SoapObject values) {
            if (values == null) return;

            if(values != null) {
                int count = values.getPropertyCount();
                for(int i = 0; i < count; i++) {
                    Object value = values.getProperty(i);
                    if(value != null) {
                        if (value.getClass().equals(SoapPrimitive.class)) {
                            this.add(((SoapPrimitive)values.getProperty(i)).toString());
                        }
                    }
                }
            }
        }

        @Override
        public Object getProperty(int index) {
            return this.get(index);
        }

        @Override
        public int getPropertyCount() {
            return this.size();
        }

        /**
         * Ignores writes; strings are added through the Vector methods.
         */
        @Override
        public void setProperty(int index, Object value) {
        }

        @Override
        public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
            info.name = "string";
            info.type = String.class;
        }
    }

    /**
     * Serializes each element as a "string" element in the tempuri namespace. It backs the
     * addFields request parameter.
     */
    public class StringArraySerializer extends Vector<String> implements KvmSerializable {

        @Override
        public Object getProperty(int i) {
            return this.get(i);
        }

        @Override
        public int getPropertyCount() {
            return this.size();
        }

        /**
         * Appends rather than replacing at index i, so repeated calls grow the list; a null value
         * throws.
         */
        @Override
        public void setProperty(int i, Object o) {
            this.add(o.toString());
        }

        @Override
        public void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
            propertyInfo.name = "string";
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.namespace = "http://tempuri.org/";
        }
    }
}
