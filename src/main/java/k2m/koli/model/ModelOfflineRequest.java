/*
 * Holds one server call that could not be sent yet, as an ORMLite-persisted row, and replays it
 * later. Callers first ask canSend whether the request may go now. canSend checks the resend wait
 * window, then per-type rules that hold dependent calls (payments, checkouts, key-in and others)
 * back while related registration or queue requests for the same car are still stored, and records
 * why in canSendProblemCause. getRequest then builds the SOAP body: most types load a linked row
 * by requestId and let it build itself, while KEY_IN, CUSTOMER_HERE and SEND_VIOLATION_EMAIL are
 * built from this object's own fields. getSoapAction supplies the matching action URI. For
 * CAR_UPDATE_NONFUNCTIONAL_FIELDS, canSend must run on the same instance before getRequest,
 * because it fills carFieldsToSend.
 */
package k2m.koli.model;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;

import org.ksoap2.serialization.SoapObject;

/**
 * Each instance is one row in the offline request table. Its requestType decides which linked row,
 * which send rules and which SOAP action apply.
 */
public class ModelOfflineRequest {
    public static final int MAX_TRY = 5;
    /**
     * Method names and SOAP actions for the three requests this class builds itself; getSoapAction
     * returns these constants so the action matches the method name in the body.
     */
    public static final String KEY_IN_METHOD_NAME = "AssignKeysToCar";
    public static final String KEY_IN_SOAP_ACTION = "http://tempuri.org/AssignKeysToCar";
    public static final String CUSTOMER_HERE_METHOD_NAME = "CustomerHere";
    public static final String CUSTOMER_HERE_SOAP_ACTION = "http://tempuri.org/CustomerHere";

    public static final String SEND_VIOLATION_EMAIL_METHOD_NAME ="SendTezCardCodeAlert";
    public static final String SEND_VIOLATION_EMAIL_SOAP_ACTION ="http://tempuri.org/SendTezCardCodeAlert";
    /**
     * Filled from CompanyData in the constructor. The SOAP builders below read
     * CompanyData.getlocGUID() again at send time rather than this stored value.
     */
    @DatabaseField
    private String locationGUID;

    /**
     * Defaults to the configured WSDL when an object is created; when ORMLite loads a row, the
     * stored column replaces this default.
     */
    @DatabaseField
    private String url = Config.getWsdl();

    /**
     * ORMLite stores enum fields by constant name by default, so renaming a constant would leave
     * older stored rows unreadable. getCode gives the separate numeric code for each constant.
     */
    public enum RequestType {
        PAYMENT {
            public int getCode() {
                return 1;
            }

            public String toString() {
                return "PAYMENT";
            }
        },
        CHECKOUT {
            public int getCode() {
                return 2;
            }

            public String toString() {
                return "CHECKOUT";
            }
        },
        REGISTRATION {
            public int getCode() {
                return 3;
            }

            public String toString() {
                return "REGISTRATION";
            }
        },
        REVERSE_PAYMENT {
            public int getCode() {
                return 4;
            }

            public String toString() {
                return "REVERSE_PAYMENT";
            }
        },
        CAR_READY {
            public int getCode() {
                return 5;
            }

            public String toString() {
                return "CAR_READY";
            }
        },
        /**
         * Its label is SHIFT_NOTES, not the constant name, so the outer toString and any code
         * comparing labels see the plural form.
         */
        SHIFT_NOTE {
            public int getCode() {
                return 6;
            }

            public String toString() {
                return "SHIFT_NOTES";
            }
        },
        LOGIN_HISTORY {
            public int getCode() {
                return 7;
            }

            public String toString() {
                return "LOGIN_HISTORY";
            }
        },
        ADD_TO_QUEUE {
            public int getCode() {
                return 8;
            }

            public String toString() {
                return "ADD_TO_QUEUE";
            }
        },
        REMOVE_FROM_QUEUE {
            public int getCode() {
                return 9;
            }

            public String toString() {
                return "REMOVE_FROM_QUEUE";
            }
        },
        KEY_IN {
            public int getCode() {
                return 10;
            }

            public String toString() {
                return "KEY_IN";
            }
        },
        CAR_UPDATE_NONFUNCTIONAL_FIELDS {
            public int getCode() {
                return 11;
            }

            public String toString() {
                return "CAR_UPDATE_NONFUNCTIONAL_FIELDS";
            }
        },
        CUSTOMER_HERE {
            public int getCode() {
                return 12;
            }

            public String toString() {
                return "CUSTOMER_HERE";
            }
        },
        SEND_VIOLATION_EMAIL {
            public int getCode() {
                return 13;
            }

            public String toString() {
                return "SEND_VIOLATION_EMAIL";
            }
        },
        /**
         * canSend always refuses this type, and neither getRequest nor getSoapAction has a case
         * for it, so such a row is never sent.
         */
        TEMP_FOR_DELETING {
            public int getCode() {
                return 99;
            }
            public String toString() {
                return "TEMP_FOR_DELETING";
            }
        },
        SAVE_CAR_FIELDS {
            public int getCode() {
                return 14;
            }

            public String toString() {
                return "SAVE_CAR_FIELDS";
            }
        };



        /**
         * Codes are assigned by hand rather than taken from ordinal(), which would differ because
         * TEMP_FOR_DELETING, code 99, is declared before SAVE_CAR_FIELDS, code 14.
         */
        public abstract int getCode();

        /**
         * Declared abstract so every constant must supply its own label.
         */
        @Override
        public abstract String toString();
    }

    /**
     * Generated by the database on insert. The ordering checks in canSend compare it against the
     * first entry of the stored request list, so it must be set, meaning the row is saved, before
     * canSend is meaningful.
     */
    @DatabaseField(generatedId = true)
    private int dbId;

    /**
     * Starts at zero for a new request; this class only exposes it through the getter and setter.
     */
    @DatabaseField
    private int count;

    /**
     * Key of the linked row for most types. SAVE_CAR_FIELDS looks it up with
     * getSaveCarFieldsByDbId. KEY_IN, CUSTOMER_HERE, SEND_VIOLATION_EMAIL, LOGIN_HISTORY and
     * CAR_UPDATE_NONFUNCTIONAL_FIELDS never read it.
     */
    @DatabaseField
    private int requestId;

    @DatabaseField
    private RequestType requestType;

    @DatabaseField
    private String pin;

    /**
     * canSend refuses CHECKOUT, PAYMENT, CAR_READY, REVERSE_PAYMENT, KEY_IN, CUSTOMER_HERE and
     * SAVE_CAR_FIELDS while this is negative. KEY_IN and CUSTOMER_HERE send it as carId.
     */
    @DatabaseField
    private long carId;

    @DatabaseField
    private long carGuid;

    /**
     * Sent as status 1 when true and 0 when false by getCustomerHereSoapObject.
     */
    @DatabaseField
    private boolean customerHere;

    /**
     * The constructor sets this to the current server time. Because ORMLite calls the no-arg
     * constructor and then applies stored columns, a reloaded row keeps its original creation
     * time.
     */
    @DatabaseField
    private long createTime = 0;

    /**
     * Together with lastSendTime, this defines the earliest moment canSend will allow another
     * attempt.
     */
    @DatabaseField
    private long waitTime;

    @DatabaseField
    private long lastSendTime;

    /**
     * Links requests about the same car across the queue. The ordering checks match on this value
     * rather than on carId.
     */
    @DatabaseField
    private long androidGUID;

    /**
     * Used by REGISTRATION in canSend as a fallback lookup key when no car is found by carId.
     */
    @DatabaseField
    private long previousCarId;

    /**
     * Read only by getSendViolationEmailSoapObject.
     */
    @DatabaseField
    private long areaId;

    /**
     * Sent as tezCardCode by the violation alert request.
     */
    @DatabaseField
    private String tezTicket;

    /**
     * Not a database column, so a freshly loaded instance has null here. canSend replaces it with
     * a new list for CAR_UPDATE_NONFUNCTIONAL_FIELDS, and getRequest passes it to the carrier row.
     */
    public ArrayList<ModelSaveNonFunctionalCarFields> carFieldsToSend;


    /**
     * Not persisted. canSend resets it on every call, so it describes only the most recent
     * decision.
     */
    private String canSendProblemCause = "";

    private static final String TAG = ModelOfflineRequest.class.getSimpleName();

    /**
     * Also runs before ORMLite fills in stored columns, so these defaults only survive for new,
     * unsaved requests.
     */
    public ModelOfflineRequest() {
        locationGUID = CompanyData.getlocGUID();
        count = 0;
        createTime = DateUtils.getCurrentServerTimeMillis();
    }

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public ModelOfflineRequest.RequestType getRequestType() {
        return requestType;
    }

    public void setRequestType(ModelOfflineRequest.RequestType requestType) {
        this.requestType = requestType;
    }

    /**
     * Returns null when the linked row is missing, when LOGIN_HISTORY fails to build, or for
     * TEMP_FOR_DELETING, which has no case here.
     */
    public SoapObject getRequest(Context context) {
        switch (requestType) {
            case CHECKOUT:
                ModelOfflineInteface carReturn = DatabaseHelper.getInstance(context)
                        .getModelCarReturnById(requestId);
                if (carReturn != null) {
                    return carReturn.getSoapObject(this, context);
                }
                break;
            case PAYMENT:
                ModelOfflineInteface payment = DatabaseHelper.getInstance(context)
                        .getPaymentParameterById(requestId);
                if (payment != null) {
                    return payment.getSoapObject(this, context);
                }
                break;
            case REGISTRATION:
                ModelOfflineInteface car = DatabaseHelper.getInstance(context).getCarDataById(requestId);
                // ORMLite refresh reloads each baggage item's size, type and color from their
                // table, so the registration builder sees full dictionary items.
                if (car != null && (((CarData)car).getBaggage()!=null)) {
                    for (ModelBaggage bag : ((CarData)car).getBaggage()) {
                        DatabaseHelper.getInstance(context).getModelDictionaryItemDao().refresh(bag.getSize());
                        DatabaseHelper.getInstance(context).getModelDictionaryItemDao().refresh(bag.getType());
                        DatabaseHelper.getInstance(context).getModelDictionaryItemDao().refresh(bag.getColor());
                    }
                }
                if (car != null) {
                    Log.v("OFFLINE_P", "CR carId " + ((CarData) car).getId() + ", android " + ((CarData) car).getGuid() + ", reqGUID " + this.getAndroidGUID() + ", reqCarId " + this.getCarId());
                }
                if (car != null) {
                    return car.getSoapObject(this, context);
                }
                break;
            case CAR_READY:
                ModelOfflineInteface carReady = DatabaseHelper.getInstance(context).getModelCarReadyById(requestId);
                if (null != carReady) {
                    return carReady.getSoapObject(this, context);
                }
                break;
            case REVERSE_PAYMENT:
                ModelOfflineInteface reverseTransaction = DatabaseHelper.getInstance(context).getReverseTransactionById(requestId);
                if (null != reverseTransaction) {
                    return reverseTransaction.getSoapObject(this, context);
                }
                break;
            case SHIFT_NOTE:
                ModelOfflineInteface shiftNote = DatabaseHelper.getInstance(context).getShiftNotesById(requestId);
                if (shiftNote == null) {
                    Log.v(TAG, "null shift requestId=" + requestId);
                }
                if (null != shiftNote) {
                    return shiftNote.getSoapObject(this, context);
                }
                break;
            case LOGIN_HISTORY:
                try {
                    // Ignores requestId and wraps every stored login history entry into one
                    // request.
                    ModelEmployeeLoginHistory loginHistory = new ModelEmployeeLoginHistory(DatabaseHelper.getInstance(context).getAllLoginHistory());
                    return loginHistory.getSoapObject(this, context);
                } catch (Exception e) {
                    // no request can be built; null is returned
                }
                break;
            case ADD_TO_QUEUE:
                // ADD_TO_QUEUE, REMOVE_FROM_QUEUE and REGISTRATION all read the same CarData row
                // by requestId but call different builders on it.
                CarData carAddToQueue = (CarData) DatabaseHelper.getInstance(context).getCarDataById(requestId);
                if (carAddToQueue != null) {
                    Log.v("OFFLINE_P", "ADD carId " + carAddToQueue.getId() + ", android " + carAddToQueue.getGuid() + ", reqGUID " + this.getAndroidGUID() + ", reqCarId " + this.getCarId());
                    return carAddToQueue.getAddToQueueSoapObject(this, context);
                }
                break;
            case REMOVE_FROM_QUEUE:
                CarData carRemoveFromQueue = (CarData)(DatabaseHelper.getInstance(context).getCarDataById(requestId));
                if (carRemoveFromQueue != null) {
                    Log.v("OFFLINE_P", "RM carId " + carRemoveFromQueue.getId() + ", android " + carRemoveFromQueue.getGuid() + ", reqGUID " + this.getAndroidGUID() + ", reqCarId " + this.getCarId());
                    return carRemoveFromQueue.getRemoveFromQueueSoapObject(this, context);
                }
                break;
            case KEY_IN:
                return getKeyInSoapObject(context);
            case CAR_UPDATE_NONFUNCTIONAL_FIELDS:
                // The first stored row serves as the carrier, and the fields gathered by canSend
                // are attached to it. If canSend has not run on this instance, null is passed.
                ModelSaveNonFunctionalCarFields saveNonFunctionalCarFields = DatabaseHelper.getInstance(context).getFirstCarFieldsToSend();
                if (null != saveNonFunctionalCarFields) {
                    saveNonFunctionalCarFields.setFieldsToSend(carFieldsToSend);
                    return saveNonFunctionalCarFields.getSoapObject(this, context);
                }
                break;
            case CUSTOMER_HERE:
                return getCustomerHereSoapObject(context);
            case SEND_VIOLATION_EMAIL:
                return getSendViolationEmailSoapObject(context);
            // The last case needs no break: a missing row falls through to return null.
            case SAVE_CAR_FIELDS:
                ModelSaveCarFields modelSaveCarFields = DatabaseHelper.getInstance(context).getSaveCarFieldsByDbId(requestId);
                if(modelSaveCarFields != null){
                    return modelSaveCarFields.getSoapObject(this, context);
                }
        }
        return null;
    }

    /**
     * pin and locationGuid come from CompanyData at send time, not from this object's pin or
     * locationGUID fields.
     */
    public SoapObject getSendViolationEmailSoapObject(Context context){
        SoapObject request = new SoapObject("http://tempuri.org/", SEND_VIOLATION_EMAIL_METHOD_NAME);
        request.addProperty("locationGuid", CompanyData.getlocGUID());
        request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER");
        request.addProperty("areaId", areaId);
        request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context));
        request.addProperty("pin", CompanyData.getPin());
        request.addProperty("tezCardCode", tezTicket);

        return request;
    }

    public SoapObject getKeyInSoapObject(Context context){
        SoapObject request = new SoapObject("http://tempuri.org/", KEY_IN_METHOD_NAME);
        request.addProperty("locationGuid", CompanyData.getlocGUID());
        request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER");
        request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context));
        request.addProperty("pin", CompanyData.getPin());
        request.addProperty("carId", carId);
        // Integer division truncates toward zero. For example, createTime 1,000,000 and a current
        // time of 1,095,500 give 95,500 ms, which becomes 95 seconds. This tells the server how
        // long ago the action happened.
        long diffSeconds = ((DateUtils.getCurrentServerTimeMillis() - createTime)/1000);
        request.addProperty("diffSecondsFromAction", diffSeconds);
        return request;
    }

    /**
     * Same properties as the key-in request, plus status derived from customerHere.
     */
    public SoapObject getCustomerHereSoapObject(Context context){
        SoapObject request = new SoapObject("http://tempuri.org/", CUSTOMER_HERE_METHOD_NAME);
        request.addProperty("locationGuid", CompanyData.getlocGUID());
        request.addProperty("passwd", "SERVICE_PASSWORD_PLACEHOLDER");
        request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context));
        request.addProperty("pin", CompanyData.getPin());
        request.addProperty("carId", carId);
        long diffSeconds = ((DateUtils.getCurrentServerTimeMillis() - createTime)/1000);
        request.addProperty("diffSecondsFromAction", diffSeconds);
        int status = 0;
        if(customerHere){
            status = 1;
        }
        request.addProperty("status", status);
        return request;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public long getCarGuid() {
        return carGuid;
    }

    public void setCarGuid(long carGuid) {
        this.carGuid = carGuid;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getCarId() {
        return carId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public boolean isCustomerHere() {
        return customerHere;
    }

    public void setCustomerHere(boolean customerHere) {
        this.customerHere = customerHere;
    }

    public long getWaitTime() {
        return waitTime;
    }

    public void setWaitTime(long waitTime) {
        this.waitTime = waitTime;
    }

    public long getLastSendTime() {
        return lastSendTime;
    }

    public void setLastSendTime(long lastSendTime) {
        this.lastSendTime = lastSendTime;
    }

    public long getAndroidGUID() {
        return androidGUID;
    }

    public void setAndroidGUID(long androidGUID) {
        this.androidGUID = androidGUID;
    }

    public long getPreviousCarId() {
        return previousCarId;
    }

    public void setPreviousCarId(long previousCarId) {
        this.previousCarId = previousCarId;
    }

    public String getTezTicket() {
        return tezTicket;
    }

    public void setTezTicket(String tezTicket) {
        this.tezTicket = tezTicket;
    }

    public long getAreaId() {
        return areaId;
    }

    public void setAreaId(long areaId) {
        this.areaId = areaId;
    }

    /**
     * Returns false and sets canSendProblemCause when the request must wait. The time window is
     * checked first for every type, then the per-type rules.
     */
    public boolean canSend(final DatabaseHelper dbHelper, Context context) {
        canSendProblemCause = "";
        Log.v(TAG, "carSend "+this.getRequestType() + "; carId " + this.getCarId() + "; guid " + this.getAndroidGUID());
        // Not yet time for the next sending attempt
        if (getLastSendTime() + getWaitTime() > DateUtils.getCurrentServerTimeMillis()) {
            // For example, lastSendTime 10,000 and waitTime 5,000 with a current time of 12,000
            // give 15,000 > 12,000, so the call is refused and 3,000 ms remaining is logged.
            canSendProblemCause = "GLOBAL getLastSendTime() + getWaitTime() > DateUtils.getCurrentServerTimeMillis()";
            Log.v(TAG,
                    "Need to wait, remaining:"
                            + (getLastSendTime() + getWaitTime() - DateUtils.getCurrentServerTimeMillis()));
            return false;
        }
        switch (requestType) {
            // Passing getDbId lets the helper look only at other registration or reverse requests
            // for this carId. A registration stored under the same androidGUID also blocks the
            // checkout.
            case CHECKOUT:
                Log.v("OFFLINE****", "checkout can send id " + this.getCarId() + ", guid " + this.getAndroidGUID());
                if ((this.carId < 0)) {
                    canSendProblemCause = "CHECKOUT carId: " + this.carId;
                    return false;
                }
                if (dbHelper.haveAnyOfflineRegistrationOrReverseRequestForCarId(this.getDbId(), this.getCarId())) {
                    canSendProblemCause = "CHECKOUT haveAnyOfflineRegistrationOrReverseRequestForCarId";
                    return false;
                }
                if (dbHelper.haveAnyOfflineRegistrationRequestsForAndroidGUID(this.getAndroidGUID())) {
                    canSendProblemCause = "CHECKOUT haveAnyOfflineRegistrationRequestsForAndroidGUID";
                    return false;
                }
                return true;
            // A payment also waits for an earlier stored payment for the same car and for any
            // registration under its androidGUID.
            case PAYMENT:                
            	if (this.carId < 0) {
                    canSendProblemCause = "PAYMENT carId: " + this.carId;
                    return false;
                }
                
                if (dbHelper.havePreviousOfflinePaymentRequestForCarId(this.getDbId(), this.getCarId())) {
                    canSendProblemCause = "PAYMENT havePreviousOfflinePaymentRequestForCarId";
                    return false;
                }
            	if (dbHelper.haveAnyOfflineRegistrationRequestsForAndroidGUID(this.getAndroidGUID())) {
            		canSendProblemCause = "PAYMENT haveAnyOfflineRegistrationRequestsForAndroidGUID";
            		return false;
            	}
                ModelPaymentParameter payment = DatabaseHelper.getInstance(context).getPaymentParameterById(this.requestId);
                if(payment != null){
                    Log.v(TAG, "carSend payment carId " + payment.getCarId() + "; isCheckoutPayment " + payment.isCheckoutPayment());
                } else {
                    Log.v(TAG, "carSend payment null");
                }
            	// This reduces to payment == null or not a checkout payment. A missing payment row
            	// passes, while a checkout payment is always held back here.
            	if((payment == null) || (payment != null && payment.isCheckoutPayment() == false)){
                    return true;
                }
                else {
                    canSendProblemCause = "PAYMENT payment!=null && payment.isCheckoutPayment()";
                    return false;
                }
            case REGISTRATION:
                Log.v(TAG, "carSend "+this.getRequestType() + "; carId " + this.getCarId() + "; guid " + this.getAndroidGUID()+"; prevcarId " + this.previousCarId);
                // Applies only to hotel locations with automatic checkout. The car is looked up in
                // CompanyData by carId, then by previousCarId when the first lookup finds nothing
                // and previousCarId is non-zero.
                if (CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL && CompanyData.isAutomaticCheckout()) {
                    CarData car = CompanyData.getCarById(String.valueOf(this.carId));
                    Log.v(TAG, "car " + car);
                    // Blocks when the car's previousCarId is negative, or when it is positive
                    // while this request's carId is still negative.
                    if ((car != null && (car.getPreviousCarId() < 0 || (car.getPreviousCarId() > 0 && carId < 0)))) {
                        canSendProblemCause = "REGISTRATION getCarById -> car != null && (car.getPreviousCarId() < 0 || (car.getPreviousCarId()>0 && carId<0))";
                        return false;
                    } else {
                        if(car == null && previousCarId != 0){
                            CarData car2 = CompanyData.getCarByPrevCarId(String.valueOf(this.previousCarId));
                            Log.v(TAG, "car2 " + car2);
                            if((car2 != null && (car2.getPreviousCarId() < 0 || (car2.getPreviousCarId()>0 && carId<0)))){
                                canSendProblemCause = "REGISTRATION getCarByPrevCarId -> (car != null && (car.getPreviousCarId() < 0 || (car.getPreviousCarId()>0 && carId<0)))";
                                return false;
                            }
                        }
                    }
                }
                // Allowed when this row is first in the stored list, or when no other ADD_TO_QUEUE
                // request shares its androidGUID.
                boolean canSend=false;
                List<ModelOfflineRequest> modelOfflineRequestList = DatabaseHelper.getInstance(context).getAllOfflineRequest();
                // get(0) is read without a size check, so the stored list must hold at least one
                // request.
                if(modelOfflineRequestList.get(0).getDbId() == this.getDbId()){
                    canSend=true;
                }
                else {
                    boolean canSend2=false;
                    for(ModelOfflineRequest request : modelOfflineRequestList){
                        // For example, with stored rows [dbId 3 ADD_TO_QUEUE guid 7, dbId 5
                        // REGISTRATION guid 7], request 5 is not first, finds row 3, and is
                        // refused until row 3 is gone.
                        if(request.getRequestType() == RequestType.ADD_TO_QUEUE && request.getAndroidGUID() == this.androidGUID && request.getDbId() != this.getDbId()){
                            canSend2=true;
                            break;
                        }
                    }
                    if(canSend2==false){
                        canSend=true;
                    }
                }
                if(canSend==false){
                    canSendProblemCause = "REGISTRATION no other conditions met";
                    return false;
                }
                return true;
            // CAR_READY and REVERSE_PAYMENT apply the same two checks: a non-negative carId and no
            // registration still stored under the same androidGUID.
            case CAR_READY:
                if (this.carId < 0) {
                    canSendProblemCause = "CAR_READY carId: " + this.carId;
                    return false;
                }
                if (dbHelper.haveAnyOfflineRegistrationRequestsForAndroidGUID(this.getAndroidGUID())) {
                    canSendProblemCause = "CAR_READY haveAnyOfflineRegistrationRequestsForAndroidGUID";
                    return false;
                }
                return true;
            case REVERSE_PAYMENT:
                if (this.carId < 0) {
                    canSendProblemCause = "REVERSE_PAYMENT carId: " + this.carId;
                    return false;
                }
                if (dbHelper.haveAnyOfflineRegistrationRequestsForAndroidGUID(this.getAndroidGUID())) {
                    canSendProblemCause = "REVERSE_PAYMENT haveAnyOfflineRegistrationRequestsForAndroidGUID";
                    return false;
                }
                return true;
            case SHIFT_NOTE:
                // Sends only while at least one shift note is stored; the specific note behind
                // requestId is not checked here.
                if(dbHelper.haveAnyShiftNotes() == true){
                    return true;
                }
                else{
                    canSendProblemCause = "SHIFT_NOTE haveAnyShiftNotes == false";
                    return false;
                }
            case LOGIN_HISTORY:
                return true;
            // Queue additions are never blocked beyond the wait window, which lets registrations
            // and removals wait on them.
            case ADD_TO_QUEUE:
                return true;
            case REMOVE_FROM_QUEUE:
                // A removal waits until no ADD_TO_QUEUE request remains for the same androidGUID.
                if(dbHelper.haveAnyAddToQueueRequestsForAndroidGUID(this.getAndroidGUID())){
                    canSendProblemCause = "REMOVE_FROM_QUEUE haveAnyAddToQueueRequestsForAndroidGUID";
                    return false;
                }
                return true;
            // KEY_IN has no statements of its own and falls into the CUSTOMER_HERE checks, so its
            // cause strings also say CUSTOMER_HERE.
            case KEY_IN:
            case CUSTOMER_HERE:
                if (this.carId < 0) {
                    canSendProblemCause = "CUSTOMER_HERE carId: " + this.carId;
                    return false;
                }

                if (dbHelper.haveAnyOfflineRegistrationRequestsForAndroidGUID(this.getAndroidGUID())) {
                    canSendProblemCause = "CUSTOMER_HERE haveAnyOfflineRegistrationRequestsForAndroidGUID";
                    return false;
                }
                boolean customerKeyCanSend=false;
                List<ModelOfflineRequest> modelOfflineRequestList2 = DatabaseHelper.getInstance(context).getAllOfflineRequest();
                if(modelOfflineRequestList2.get(0).getDbId() == this.getDbId()){
                    customerKeyCanSend=true;
                }
                else {
                    // only the oldest request for the same car may be sent
                    for(ModelOfflineRequest mor : modelOfflineRequestList2){
                        // Stops at the first row in list order with this androidGUID, whatever its
                        // type. If that row is this one, the send is allowed; otherwise it is
                        // refused. For example, rows [1 guid 4, 2 guid 9, 6 guid 9] let row 2 go
                        // and refuse row 6.
                        if(mor.getAndroidGUID() == this.getAndroidGUID()){
                            if(mor.getDbId() == this.getDbId()){
                                customerKeyCanSend=true;
                                break;
                            }
                            else {
                                customerKeyCanSend=false;
                                canSendProblemCause = "CUSTOMER_HERE mor.getDbId() != this.getDbId()";
                                return false;
                            }
                        }
                    }
                }
                // Stays false only when no stored row, including this one, carries this
                // androidGUID.
                if(customerKeyCanSend==false) {
                    canSendProblemCause = "CUSTOMER_HERE no other conditions met";
                    return false;
                }
                else {
                    return true;
                }
            case CAR_UPDATE_NONFUNCTIONAL_FIELDS:
                List<ModelSaveNonFunctionalCarFields> list2 = DatabaseHelper.getInstance(context).getAllSaveNonFunctionalCarFieldsRequests();
                // Rebuilt on every call, so stale selections from an earlier call never carry
                // over.
                carFieldsToSend = new ArrayList<>();
                if (null != list2) {
                    for (ModelSaveNonFunctionalCarFields firstField : list2) {
                        boolean haveRegistrationForThisCar = DatabaseHelper.getInstance(context).haveAnyOfflineRegistrationForCarId(firstField.getCarId());

                        CarData car = CompanyData.getCarById(firstField.getCarId());
                        // The second check catches a registration stored under the car's guid when
                        // no registration matches its carId string.
                        if(haveRegistrationForThisCar == false && car != null && dbHelper.haveAnyOfflineRegistrationRequestsForAndroidGUID(car.getGuid())){
                            haveRegistrationForThisCar = true;
                        }
                        // Long.parseLong requires a numeric carId string. For example, carIds
                        // "12", "-3" and "15", where 15 has a pending registration, keep only 12.
                        if(Long.parseLong(firstField.getCarId()) > 0 && haveRegistrationForThisCar == false) {
                            this.carFieldsToSend.add(firstField);
                        }
                    }
                    if(carFieldsToSend.size() > 0) {
                        return true;
                    }
                    else {
                        canSendProblemCause = "CAR_UPDATE_NONFUNCTIONAL_FIELDS carFieldsToSend.size()<=0";
                        return false;
                    }
                } else {
                    canSendProblemCause = "CAR_UPDATE_NONFUNCTIONAL_FIELDS list2==null";
                    return false;
                }
            case SEND_VIOLATION_EMAIL:
                return true;
            case SAVE_CAR_FIELDS:
                // Refused when the linked row is missing, or when either its carId string or this
                // request's carId is negative.
                ModelSaveCarFields modelSaveCarFields = DatabaseHelper.getInstance(context).getSaveCarFieldsByDbId(requestId);
                if(modelSaveCarFields == null){
                    canSendProblemCause = "SAVE_CAR_FIELDS modelSaveCarFields == null";
                    return false;
                }
                else{
                    if (modelSaveCarFields.getCarId().startsWith("-") || this.carId < 0) {
                        canSendProblemCause = "SAVE_CAR_FIELDS modelSaveCarFields.getCarId().startsWith(\"-\") || carId < 0";
                        return false;
                    }
                }
                return true;
            case TEMP_FOR_DELETING:
                return false;
        }
        // Every current constant returns inside the switch, so this line is reached only by a
        // constant with no case above.
        return true;
    }

    public String getLocationGUID() {
        return locationGUID;
    }

    public void setLocationGIUD(String locationGUID) {
        this.locationGUID = locationGUID;
    }


    /**
     * Returns the linked row for six types and null for all others, including CAR_READY and
     * REVERSE_PAYMENT, which do have linked rows in getRequest.
     */
    public Object getDatabaseModel(Context context){
        switch (requestType) {
            case CHECKOUT:
                return DatabaseHelper.getInstance(context).getModelCarReturnById(requestId);
            case PAYMENT:
                return DatabaseHelper.getInstance(context).getPaymentParameterById(requestId);
            case REGISTRATION:
                return DatabaseHelper.getInstance(context).getCarDataById(requestId);
            case SHIFT_NOTE:
                return DatabaseHelper.getInstance(context).getShiftNotesById(requestId);
            case ADD_TO_QUEUE:
                return DatabaseHelper.getInstance(context).getCarDataById(requestId);
            case REMOVE_FROM_QUEUE:
                return DatabaseHelper.getInstance(context).getCarDataById(requestId);
            default:
                return null;
        }
    }

    /**
     * TEMP_FOR_DELETING has no case and yields null.
     */
    public String getSoapAction(){
        switch (requestType) {
            case CHECKOUT: return "http://tempuri.org/CheckOutWithData";
            case PAYMENT: return "http://tempuri.org/MarkCarAsPaidWithPayment";
            case REGISTRATION: return "http://tempuri.org/CarRegistration2";
            case CAR_READY: return "http://tempuri.org/CarReady";
            case REVERSE_PAYMENT: return "http://tempuri.org/ReverseCarPaymentTransaction";
            case SHIFT_NOTE: return "http://tempuri.org/AddShiftNotes";
            case LOGIN_HISTORY: return "http://tempuri.org/SaveEmployeeLogin";
            case ADD_TO_QUEUE: return "http://tempuri.org/AddCarToQueue";
            case REMOVE_FROM_QUEUE: return "http://tempuri.org/DeleteCarsFromQueue";
            case KEY_IN: return KEY_IN_SOAP_ACTION;
            case CAR_UPDATE_NONFUNCTIONAL_FIELDS: return "http://tempuri.org/SaveCarNonFunctionalFieldsV2";
            case CUSTOMER_HERE: return CUSTOMER_HERE_SOAP_ACTION;
            case SEND_VIOLATION_EMAIL: return SEND_VIOLATION_EMAIL_SOAP_ACTION;
            case SAVE_CAR_FIELDS: return "http://tempuri.org/SaveCarFields";
        }
        return null;
    }

    @Override
    public String toString() {
        // Uses the enum's label, so a SHIFT_NOTE request prints SHIFT_NOTES. A null requestType
        // throws NullPointerException.
        return "ModelOfflineRequest " + this.getRequestType().toString();
    }

    /**
     * Meaningful only after canSend; it is empty when that call allowed the send.
     */
    public String getCanSendProblemCause() {
        return canSendProblemCause;
    }
}
