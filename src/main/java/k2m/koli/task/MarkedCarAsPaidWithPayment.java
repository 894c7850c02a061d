/*
 * Records a car payment locally and sends it to a SOAP web service as an Android AsyncTask.
 * onPreExecute applies the payment to the cached car, broadcasts the change, queues the payment as
 * an offline request, reports success with payment id 0 and then cancels the task. By AsyncTask's
 * rules, cancelling guarantees that onPostExecute is not invoked. doInBackground builds a
 * MarkCarAsPaidWithPayment request from the ModelPaymentParameter and CompanyData, sends it, and
 * reduces the reply's Status and StatusCode to a boolean that onPostExecute turns into a paid car
 * or a re-queued payment. The nested KvmSerializable classes let ksoap2 serialize string lists as
 * SOAP arrays.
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
import k2m.koli.MainScreenActivity;
import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;
import k2m.koli.utils.LogUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Used for marking car as paid by payment.
 */
public class MarkedCarAsPaidWithPayment extends AsyncTask<Void, Void, Boolean> {
    /**
     * Serves both as the SOAP operation name and as the thread name set in the constructor.
     */
    public static final String METHOD_NAME = "MarkCarAsPaidWithPayment";
    private static final String TAG = MarkedCarAsPaidWithPayment.class.getSimpleName();
    private static final String SOAP_ACTION = "http://tempuri.org/MarkCarAsPaidWithPayment";
    /**
     * doInBackground writes the employee pin and the server's payment id back into this object, so
     * a later saveToDB and the success callback see those values.
     */
    private ModelPaymentParameter payment = null;
    private MarkedCarAsPaidWithPaymentCallback callback;
    private SoapObject request;

    /**
     * Constructor for MarkedCarAsPaidWithPayment
     *
     * @param payment  Payment param
     * @param callback Callback
     */
    public MarkedCarAsPaidWithPayment(ModelPaymentParameter payment, MarkedCarAsPaidWithPaymentCallback callback) {
        this.payment = payment;
        this.callback = callback;

        // Renames the thread that constructs the task, normally the caller's thread, not the
        // AsyncTask worker thread.
        Thread.currentThread().setName(METHOD_NAME);
    }

    /**
     * A null argument is ignored and the previous listener stays in place.
     */
    public void updateCallback(MarkedCarAsPaidWithPaymentCallback callback) {
        if (callback != null) {
            this.callback = callback;
        }
    }

    @Override
    protected void onPreExecute() {
        // update the car locally, store the payment for offline sending
        // and report success without waiting for the server
        if (callback != null) callback.onMarkedCarAsPaidWithPaymentPreExecute();
        // The car is looked up by its id as a string among all cars. If none is found, the local
        // update and broadcast are skipped, but the payment is still queued below.
        CarData car = CompanyData.getCarByIdAllCars("" + payment.getCarId());
        if (car != null) {
            if (CompanyData.isPaymentReceipt(payment.getPaymentDefId())) {
                car.setReceipt(true);
            }
            // add this payment data from parameter into car's payment list
            ModelPaymentTransaction transaction = new ModelPaymentTransaction();
            transaction.amount = payment.getRealChargedAmount( );
            transaction.paymentTypeName = payment.paymentTypeName;

            // timestampUTC comes from the server-aligned clock; timestamp is the same instant
            // converted to the location's local time.
            transaction.timestampUTC = DateUtils.getCurrentServerTimeMillis();
            transaction.timestamp = DateUtils.toLocationTimeMillis(transaction.timestampUTC);
            transaction.setPaymentDefId(payment.getPaymentDefId());

            transaction.setPaymentDefinition(ModelPayment.getPaymentById(payment.getPaymentDefId()));
            car.getPaymentList().add(transaction);
            ArrayList<CarData> cars = new ArrayList<>();
            cars.add(car);
            try {
                // A failure to persist the car is only logged; the broadcast is still sent so
                // listeners reload that car id.
                CompanyData.updateCarList(cars, MainScreenActivity._instance);
            } catch (Exception e) {
                e.printStackTrace();
            }

            CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(MainScreenActivity._instance, car.getId());
        }
        // The payment is queued for offline sending whether or not the car was found.
        saveToDB();
        // just assume that we got the result from the server
        if (callback != null) callback.onMarkedCarAsPaidWithPaymentSuccess(Long.toString(payment.getCarId()), 0);
        // Cancelling from onPreExecute means AsyncTask calls onCancelled instead of onPostExecute
        // once the task finishes.
        cancel(true);
        super.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            request = new SoapObject("http://tempuri.org/", METHOD_NAME);
            request.addProperty("locationGuid", CompanyData.getlocGUID());
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
            request.addProperty("deviceId", CompanyData.getDeviceId());
            request.addProperty("pin", CompanyData.getPin());
            request.addProperty("carId", payment.getCarId());
            request.addProperty("realChargedAmount", payment.getRealChargedAmount());
            request.addProperty("isFullPayment", payment.isFullPayment());
            // The cast binds to getPaymentType() before the mask, so the value is cut to a byte
            // and read back as unsigned: 200 becomes byte -56, and -56 & 0xFF gives int 200.
            // Values above 255 keep only their low eight bits.
            request.addProperty("paymentType", (byte) payment.getPaymentType() & 0xFF);
            // In shared mode the employee pin comes from the payment. Otherwise the device's own
            // pin is used and copied into the payment.
            if (CompanyData.getIsSharedMode()) {
                if (payment.getEmpPin() != null) {
                    request.addProperty("employeePin", payment.getEmpPin());
                } else {
                    // The request carries the integer -1, while the payment stores the string
                    // "-1", so a queued copy records the same marker.
                    request.addProperty("employeePin", -1);
                    payment.setEmpPin("-1");
                }
            } else {
                request.addProperty("employeePin", CompanyData.getPin());
                payment.setEmpPin(CompanyData.getPin());
            }

            // Optional fields are left out: tip when -1, coupon when its id is 0, and the amount
            // difference when null (otherwise it is sent as its code).
            if (payment.getTip() != -1) request.addProperty("tip", payment.getTip());
            if (payment.getCouponId() != 0)
                request.addProperty("couponId", payment.getCouponId());
            if (payment.getPaymentAmountDiff() != null)
                request.addProperty("paymentAmountDiff", payment.getPaymentAmountDiff().getCode());

				/* id of payment definition */
            request.addProperty("paymentDefId", payment.getPaymentDefId());

            // The values are copied into a VectorString. AddFieldsParameter.setProperty ignores
            // its input, so the direct assignment to values is what actually gets serialized.
            if (payment.getAddFields().size() > 0) {
                AddFieldsParameter addFields = new AddFieldsParameter();
                VectorString values = new VectorString();
                for (int i = 0; i < payment.getAddFields().size(); i++) {
                    values.add(payment.getAddFields().get(i));
                }
                addFields.setProperty(0, values);
                addFields.values = values;
                request.addProperty("addFields", addFields);
            }

            // Coupon fields use the same wrapper under the name couponAddFields. A null or empty
            // list is not sent.
            ArrayList<String> couponAdditionalFields = payment.getCouponAddFields();
            if (couponAdditionalFields != null && couponAdditionalFields.size() > 0) {
                // payment fields
                AddFieldsParameter aprams = new AddFieldsParameter();

                VectorString vstr = new VectorString();

                for (int i = 0; i < couponAdditionalFields.size(); i++) {
                    vstr.add(couponAdditionalFields.get(i));
                }

                aprams.setProperty(0, vstr);

                aprams.values = vstr;

                request.addProperty("couponAddFields", aprams);
            }

            // A negative car id returns false after the request is built and before anything is
            // sent. onPostExecute then queues the payment and reports failure.
            if (payment.getCarId() < 0) return false;

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.implicitTypes = true;
            // Configures a SOAP 1.1 envelope in the .NET style and registers AddFieldsParameter
            // under "addFields" in the tempuri.org namespace.
            envelope.dotNet = true;
            envelope.addMapping("http://tempuri.org/", "addFields",
                    new AddFieldsParameter().getClass());
            envelope.setOutputSoapObject(request);
            Log.v(TAG, "request:" + METHOD_NAME);
            ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(Config.getWsdl(), CompanyData.getNetworkTimeout());
            // Debug mode keeps responseDump filled so the raw reply can be logged below.
            androidHttpTransport.debug = true;
            // this is the actual part that will call the webservice
            androidHttpTransport.call(SOAP_ACTION, envelope);
            // Get the SoapResult from the envelope body.
            SoapObject response = (SoapObject) envelope.getResponse();
            Log.v(TAG, "request: " + METHOD_NAME);
            Log.v(TAG, "response: " + androidHttpTransport.responseDump);
            // The AddData child holds the StatusCode and, on success, the CarPaymentId.
            SoapObject addData = (SoapObject) response.getProperty("AddData");

            String resultStatus = response.getPropertyAsString("Status");
            if (CompanyData.isLoggerEnabled()) {
                LogUtils.INSTANCE.logNetwork(MainScreenActivity._instance, request.toString(), response.toString());
            }
            // Success needs both Status equal to "OK" and a StatusCode that ModelError maps to
            // SUCCESS. For example, Status "OK" with a non-success code still returns false.
            if (resultStatus.equals("OK")) {
                if (ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode"))) == ModelError.SUCCESS) {
                    if ( addData != null && addData.hasProperty( "CarPaymentId" ) ) {
                        // payment value is not null
                        if ( addData.getProperty( "CarPaymentId" ) != null ) {
                            try {
                                // CarPaymentId is parsed as a long. An unparsable value is only
                                // logged and leaves the payment id unchanged.
                                payment.setId(Long.parseLong(addData.getPropertySafelyAsString("CarPaymentId")));
                            } catch ( Exception e ) {
                                e.printStackTrace( );
                            }
                        }
                    }
                }

                return ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode")))
                        == ModelError.SUCCESS ? true : false;
            } else {
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On success the car is looked up with getCarById, not among all cars, and marked paid
        // with isPaid set to 1. Errors are swallowed, and the success callback still fires with
        // the server payment id.
        if (result) {
            try {
                CarData car = CompanyData.getCarById("" + payment.getCarId());
                if (car != null) {
                    car.isPaid = 1;
                    ArrayList<CarData> cars = new ArrayList<CarData>();
                    cars.add(car);
                    CompanyData.updateCarList(cars, MainScreenActivity._instance);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            callback.onMarkedCarAsPaidWithPaymentSuccess("" + payment.getCarId(), payment.getId());
            Log.v(TAG, "MarkCarAsPaidWithPayment Success");
        } else {
            // On failure the payment is queued again, carrying any pin and id written during
            // doInBackground.
            saveToDB();
            Log.v(TAG, "MarkCarAsPaidWithPayment Error");
            callback.onMarkedCarAsPaidWithPaymentFailure(new Exception("Problem with payment"));
        }
        super.onPostExecute(result);
    }

    /**
     * The callback is cast to Context, so it must be a Context such as an Activity, or a
     * ClassCastException follows. The payment is stored first, and its returned id becomes the
     * requestId of a PAYMENT offline request keyed by car id, which links the two records.
     */
    private void saveToDB() {
        // save into database
        ModelOfflineRequest request = new ModelOfflineRequest();
        request.setRequestType(ModelOfflineRequest.RequestType.PAYMENT);
        request.setCarId(payment.getCarId());
        request.setRequestId(DatabaseHelper.getInstance((Context) callback).savePaymentParameter(payment));
        DatabaseHelper.getInstance((Context) callback).saveOfflineRequest(request);
    }

    /**
     * Wraps a string list as a single property named "Values", typed as a vector, at index 0.
     */
    public static class AddFieldsParameter implements KvmSerializable {
        public VectorString values;

        public AddFieldsParameter() {
        }

        /**
         * Builds the wrapper from a reply. A null object or a missing "Values" property leaves
         * values null.
         */
        public AddFieldsParameter(SoapObject so) {
            if (so == null) return;

            // load string parameters
            if (so.hasProperty("Values")) {
                SoapObject obj = (SoapObject) so.getProperty("Values");
                values = new VectorString(obj);
            }
        }

        @Override
        public Object getProperty(int index) {
            switch (index) {
                case 0:
                    return values;
            }
            return null;
        }

        @Override
        public void setProperty(int index, Object value) {
        }

        @Override
        public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
            if (index == 0) {
                info.type = PropertyInfo.VECTOR_CLASS;
                info.name = "Values";
            }
        }

        @Override
        public int getPropertyCount() {
            return 1;
        }
    }

    /**
     * A string list that ksoap2 serializes as one element named "string" for each entry.
     */
    public static class VectorString extends Vector<String> implements KvmSerializable {
        public VectorString() {
        }

        /**
         * Keeps only SoapPrimitive children, as text, and skips null and nested objects. For
         * example, three children of which one is null give two strings.
         */
        public VectorString(SoapObject so) {
            if (so == null) return;

            if (so != null) {
                int n = so.getPropertyCount();
                for (int i = 0; i < n; i++) {
                    Object obj = so.getProperty(i);
                    if (obj == null) continue;
                    if (obj.getClass().equals(SoapPrimitive.class)) {
                        SoapPrimitive sp = (SoapPrimitive) so.getProperty(i);
                        add(sp.toString());
                    }
                }
            }
        }

        @Override
        public Object getProperty(int arg0) {
            return get(arg0);
        }

        @Override
        public int getPropertyCount() {
            return size();
        }

        @Override
        public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
            info.name = "string";
            info.type = String.class;
        }

        /**
         * Ignores every write, so entries must be added through the Vector methods.
         */
        @Override
        public void setProperty(int index, Object arg1) {
        }
    }

    /**
     * A non-static inner class, so creating one needs an instance of the enclosing task.
     * setProperty appends o.toString() whatever the index, and each entry is a string in the
     * tempuri.org namespace.
     */
    public class StringArraySerializer extends Vector<String> implements KvmSerializable {
        public Object getProperty(int i) {
            return get(i);
        }

        public int getPropertyCount() {
            return size();
        }

        public void setProperty(int i, Object o) {
            add(o.toString());
        }

        public void getPropertyInfo(int i, Hashtable v, PropertyInfo propertyInfo) {
            propertyInfo.name = "string";
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.namespace = "http://tempuri.org/";
        }
    }

    /**
     * PreExecute runs before the local update. Success is called from onPreExecute with id 0 and
     * from onPostExecute with the server id. Failure comes after the payment has been re-queued.
     */
    public interface MarkedCarAsPaidWithPaymentCallback {
        public void onMarkedCarAsPaidWithPaymentPreExecute();

        public void onMarkedCarAsPaidWithPaymentSuccess(String carId, long paymentId);

        public void onMarkedCarAsPaidWithPaymentFailure(Exception e);
    }
}
