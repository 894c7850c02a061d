/*
 * Sends one queued offline SOAP request in the background and then applies the server's answer to
 * the local database and to in-memory car state. doInBackground builds the envelope, calls the
 * server, checks Status and the StatusCode inside AddData, and handles each request type's reply.
 * A registration can move a temporary car id to the server's id across database rows, static
 * screen data and photos, and can upload the car's damages again. Server ids and results are kept
 * in the fields id, nonFunctionalFieldsCarUpdatedList and paymentId. onPostExecute reads them on
 * the UI thread to delete or reschedule the request, and isSuccess reports the result.
 */
package k2m.koli.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CardPaymentActivity;
import k2m.koli.CompanyData;
import k2m.koli.CustomerTipActivity;
import k2m.koli.MarkAsPaidActivity;
import k2m.koli.MarkAsPaidWithPaymentActivity;
import k2m.koli.dialog.CheckoutDamageDialogFragment;
import k2m.koli.model.ModelCarDamageDB;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelOfflineRequest.RequestType;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelSaveNonFunctionalCarFields;
import k2m.koli.model.converters.ModelCarDamageConverter;
import k2m.koli.task.putcarphoto.AsyncSendPicture;
import k2m.koli.task.putcarphoto.AsyncSendPictureCallback;
import k2m.koli.task.putcarphoto.PutCarPhotoResultCode;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.FileUtils;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;
import k2m.koli.utils.LogUtils;
import k2m.koli.utils.events.OnlineStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import pl.selvario.model.ModelCarDamage;
import pl.selvario.model.PhotoData;

public class OfflineRequest extends AsyncTask<Void, Void, ModelError> {

    private static final String TAG = OfflineRequest.class.getSimpleName();
    /**
     * Retry backoff settings: a non-connection failure starts the wait at minTime (10 s) and
     * multiplies it by timeMultiplier while it is below maxTime (one hour).
     */
    public final double timeMultiplier = 1.5;
    public static final long maxTime = 3600000L;
    public static final long minTime = 10000L;
    private final Context context;
    public final ModelOfflineRequest offlineRequest;

    /**
     * Server-assigned id (CarId for registration, CarQueueId for queue add), set in doInBackground
     * and used by onPostExecute to find the car.
     */
    private String id;
    /**
     * Becomes true only at the end of onPostExecute's success branch; it stays false before
     * onPostExecute runs.
     */
    private boolean success = false;

    /**
     * Car ids the server accepted in a CAR_UPDATE_NONFUNCTIONAL_FIELDS reply; it stays null for
     * other request types.
     */
    List<String> nonFunctionalFieldsCarUpdatedList;

    /**
     * Stays 0 unless a PAYMENT reply has a digits-only PaymentId; onPostExecute acts on it only
     * when it is above 0.
     */
    private long paymentId;

    public OfflineRequest(Context c, ModelOfflineRequest offlineRequest) {
        this.context = c;
        this.offlineRequest = offlineRequest;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected ModelError doInBackground(Void... voids) {
        try {
            SoapObject request = offlineRequest.getRequest(context);
            String SOAP_ACTION = offlineRequest.getSoapAction();

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            // For these six request types the envelope keeps its default typing. All other types
            // get implicit types and a mapping of addFields to the AddFieldsParameter class.
            if (offlineRequest.getRequestType().getCode() == ModelOfflineRequest.RequestType.SHIFT_NOTE.getCode()
                    || offlineRequest.getRequestType().getCode() == ModelOfflineRequest.RequestType.LOGIN_HISTORY.getCode()
                    || offlineRequest.getRequestType().getCode() == ModelOfflineRequest.RequestType.ADD_TO_QUEUE.getCode()
                    || offlineRequest.getRequestType().getCode() == ModelOfflineRequest.RequestType.REMOVE_FROM_QUEUE.getCode()
                    || offlineRequest.getRequestType().getCode() == ModelOfflineRequest.RequestType.KEY_IN.getCode()
                    || offlineRequest.getRequestType().getCode() == ModelOfflineRequest.RequestType.SEND_VIOLATION_EMAIL.getCode()) {

            } else {
                envelope.implicitTypes = true;
                envelope.addMapping("http://tempuri.org/", "addFields", new MarkedCarAsPaidWithPayment.AddFieldsParameter().getClass());
            }
            envelope.setOutputSoapObject(request);

            ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(offlineRequest.getUrl(), CompanyData.getNetworkTimeout());
            androidHttpTransport.debug = true;
            // Blocking network call; an unresolved host surfaces here as UnknownHostException and
            // becomes CONNECTION_ERROR below.
            androidHttpTransport.call(SOAP_ACTION, envelope);
            // Only registration dumps get the car id prefixed, so their log lines can be matched
            // to a car.
            String requestString = "request: " + (offlineRequest.getRequestType() == ModelOfflineRequest.RequestType.REGISTRATION ? "" + offlineRequest.getCarId() : "") + androidHttpTransport.requestDump;
            Log.v(TAG, requestString);

            SoapObject response = (SoapObject) envelope.getResponse();
            String statusMain = response.getPropertyAsString("Status");
            if (CompanyData.isLoggerEnabled()) {
                HashMap<String, String> params = new HashMap<>();
                // The network log gets a carId parameter only for registrations, taken from the
                // request's database model.
                if(offlineRequest.getRequestType() == RequestType.REGISTRATION) {
                    CarData car = (CarData) offlineRequest.getDatabaseModel(context);
                    params.put("carId", car.getId());
                }
                LogUtils.INSTANCE.logNetwork(context, request.toString(), response.toString(), params);
            }

            String responseString = "response: " + response.toString();
            Log.v(TAG, responseString);

            // The top-level Status must be "OK", and then the numeric StatusCode in AddData must
            // map to SUCCESS. Otherwise that StatusCode, converted with getErrorByCode, is
            // returned as the error.
            SoapObject addData = (SoapObject) response.getProperty("AddData");
            if (statusMain.equals("OK")) {
                int status = Integer.parseInt(addData.getPropertyAsString("StatusCode"));
                if (ModelError.getErrorByCode(status) == ModelError.SUCCESS) {
                    if (offlineRequest.getRequestType() == RequestType.REGISTRATION) {
                        // id is recorded even when the server kept the same car id, because
                        // onPostExecute always looks the car up by it.
                        id = addData.getPropertyAsString("CarId");
                        // Remapping runs only when the server's CarId differs from the valCarId
                        // that was sent; for example, sending 123 and getting back 456 moves every
                        // local reference from 123 to 456.
                        if (!request.getPropertySafelyAsString("valCarId").equals(addData.getPropertyAsString("CarId"))) {
                            CarData carData = (CarData) offlineRequest.getDatabaseModel(context);
                            String oldID = carData.getId();
                            // Rows keyed by the old car id and by the old previous-car id are both
                            // moved to the new id before the saved car fields are updated.
                            DatabaseHelper.getInstance(context).setNewCarId(Long.parseLong(oldID), Long.parseLong(addData.getPropertyAsString("CarId")));
                            DatabaseHelper.getInstance(context).setNewPreviousCarId(Long.parseLong(oldID), Long.parseLong(addData.getPropertyAsString("CarId")));
                            Log.v(TAG, "wywoluje funkcje setNewCarId oldcarid:" +oldID + " new car id:"+addData.getPropertyAsString("CarId") );
                            DatabaseHelper.getInstance(context).updateModelSaveCarFieldsById(oldID, addData.getPropertyAsString("CarId"));

                            // Saved non-functional field requests of the old car are re-keyed one
                            // by one, so a later field sync sends the server id.
                            List<ModelSaveNonFunctionalCarFields> nonFunctionalCarFieldsList = DatabaseHelper.getInstance(context).getModelSaveNonFunctionalCarFieldsByCarId(oldID);
                            if(nonFunctionalCarFieldsList != null && nonFunctionalCarFieldsList.size() > 0){
                                for(ModelSaveNonFunctionalCarFields car : nonFunctionalCarFieldsList){
                                    car.setCarId(addData.getPropertyAsString("CarId"));
                                    DatabaseHelper.getInstance(context).updateNonFunctionalFieldsForCar(car);
                                }
                            }

                            // Each screen that holds a static car is matched first by old id, then
                            // by android guid, so an open screen keeps working with the new id.
                            if (MarkAsPaidWithPaymentActivity.carData != null && MarkAsPaidWithPaymentActivity.carData.getId() != null && MarkAsPaidWithPaymentActivity.carData.getId().equals(oldID)) {
                                MarkAsPaidWithPaymentActivity.carData.setId(addData.getPropertyAsString("CarId"));
                            } else if(MarkAsPaidWithPaymentActivity.carData != null && MarkAsPaidWithPaymentActivity.carData.getGuid() == carData.getGuid()){
                                MarkAsPaidWithPaymentActivity.carData.setId(addData.getPropertyAsString("CarId"));
                            }

                            if (MarkAsPaidWithPaymentActivity.carId != null && MarkAsPaidWithPaymentActivity.carId.equalsIgnoreCase(oldID)) {
                                MarkAsPaidWithPaymentActivity.carId = addData.getPropertyAsString("CarId");
                            }  else if(MarkAsPaidWithPaymentActivity.carData != null && MarkAsPaidWithPaymentActivity.carData.getGuid() == carData.getGuid()){
                                MarkAsPaidWithPaymentActivity.carData.setId(addData.getPropertyAsString("CarId"));
                            }

                            // Only for this screen, an OnlineStateEvent(true) is posted after its
                            // car id changes.
                            if (MarkAsPaidActivity.carData != null && MarkAsPaidActivity.carData.getId() != null && MarkAsPaidActivity.carData.getId().equals(oldID)) {
                                MarkAsPaidActivity.carData.setId(addData.getPropertyAsString("CarId"));
                                EventBus.getDefault().post(new OnlineStateEvent(true));
                            } else if(MarkAsPaidActivity.carData != null && MarkAsPaidActivity.carData.getGuid() == carData.getGuid()){
                                MarkAsPaidActivity.carData.setId(addData.getPropertyAsString("CarId"));
                                EventBus.getDefault().post(new OnlineStateEvent(true));
                            }

                            if (CheckoutDamageDialogFragment.carData != null && CheckoutDamageDialogFragment.carData.getId() != null && CheckoutDamageDialogFragment.carData.getId().equals(oldID)) {
                                CheckoutDamageDialogFragment.carData.setId(addData.getPropertyAsString("CarId"));
                            } else if(CheckoutDamageDialogFragment.carData != null && CheckoutDamageDialogFragment.carData.getGuid() == carData.getGuid()){
                                CheckoutDamageDialogFragment.carData.setId(addData.getPropertyAsString("CarId"));
                            }

                            // Wrapped in try so an exception while touching this screen's static
                            // data cannot abort the rest of the remapping.
                            try {
                                if (CustomerTipActivity.carData != null && CustomerTipActivity.carData.getId() != null && CustomerTipActivity.carData.getId().equals(oldID)) {
                                    CustomerTipActivity.carData.setId(addData.getPropertyAsString("CarId"));
                                } else if(CustomerTipActivity.carData != null && CustomerTipActivity.carData.getGuid() == carData.getGuid()){
                                    CustomerTipActivity.carData.setId(addData.getPropertyAsString("CarId"));
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                            try {
                                if (CardPaymentActivity.carData != null && CardPaymentActivity.carData.getId() != null && CardPaymentActivity.carData.getId().equals(oldID)) {
                                    CardPaymentActivity.carData.setId(addData.getPropertyAsString("CarId"));
                                } else if(CardPaymentActivity.carData != null && CardPaymentActivity.carData.getGuid() == carData.getGuid()){
                                    CardPaymentActivity.carData.setId(addData.getPropertyAsString("CarId"));
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                            }

                            // Offline photos are found by the car's android guid, not its id, so
                            // they can be re-pointed to the numeric server id.
                            List<ModelOfflinePhoto> photos = CompanyData.getDatabaseInstance().getPhotosByAndroidGuid(carData.getGuid());
                            for (ModelOfflinePhoto photo : photos) {
                                photo.setModelObjectId(Long.parseLong(addData.getPropertyAsString("CarId")));
                                CompanyData.getDatabaseInstance().updateOfflinePhoto(photo);
                            }

                            // The in-memory car list entry is renamed; if it is missing, only a
                            // log line records that.
                            CarData car = CompanyData.getCarByIdAllCars(oldID);
                            if (car != null) {
                                car.setId(addData.getPropertyAsString("CarId"));
                                CompanyData.updateCar(car);
                                Log.v(TAG, "Update ticket no:" + carData.getTicketNo());
                            } else
                                Log.v(TAG, "Update ticket no NULL");

                            // A car whose previous-car id pointed at the old id is re-linked; a
                            // parse failure is caught so registration still succeeds.
                            car = CompanyData.getCarByPrevCarId(oldID);
                            if (car != null) {
                                try {
                                    car.setPreviousCarId(Long.parseLong(addData.getPropertyAsString("CarId")));
                                    CompanyData.updateCar(car);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Looked up by the server id, which works whether or not the remap above
                        // ran, and queued for a payment refresh.
                        CarData car = CompanyData.getCarByIdAllCars(addData.getPropertyAsString("CarId"));
                        if(car != null) {
                            CompanyData.addToUpdatePayments(car);
                        }

                        // Stored damages are converted, rebound to the new numeric car id and sent
                        // again with AddCarDamage. The car's own damage list is cleared before the
                        // upload starts.
                        if(car != null && car.getCarDamages() != null && !car.getCarDamages().isEmpty()){
                            Log.v("OfflineRequest", "CarRegistration carId old: "+offlineRequest.getCarId()+" new: "+car.getId()+" listDamages size: "+car.getCarDamages().size());
                            List<ModelCarDamage> listDamages = new ArrayList<>();
                            for(int i=0;i<car.getCarDamages().size();i++){
                                ModelCarDamage dmg = ModelCarDamageConverter.createModelCarDamage(car.getCarDamages().get(i));

                                Log.v("OfflineRequest", "CarRegistration listDamages dmgId: "+dmg.getId()+" carId: "+dmg.getCarId()+" newCarId: "+car.getId());
                                dmg.setCarId(Long.parseLong(car.getId()));
                                listDamages.add(dmg);
                            }
                            car.getCarDamages().clear();
                            // Every callback except success is left empty, so a damage upload
                            // failure never changes this request's result.
                            AddCarDamage addCarDamage = new AddCarDamage(listDamages, car.getId(), new AddCarDamage.AddCarDamageCallback() {
                                @Override
                                public void onAddCarDamagePreExecute() {
                                    //nothing to do
                                }

                                @Override
                                public void onAddCarDamageServerError(int serverErrorCode) {
                                    //nothing to do
                                }

                                @Override
                                public void onAddCarDamageSuccess(List<ModelCarDamage> modelCarDamages, List<ModelCarDamageDB> carDamagesFromDB, String carId, String ticketNo) {
                                    // Saved damages are matched to the server's copies by their
                                    // x/y position on the car, which gives the local list the
                                    // server's damage ids.
                                    for (ModelCarDamage modelCarDamage : modelCarDamages) {
                                        ModelCarDamage savedCarDamage = ModelCarDamage.findDamage(listDamages, modelCarDamage.getCarPlace().x, modelCarDamage.getCarPlace().y);
                                        if (savedCarDamage != null) {
                                            savedCarDamage.setId(modelCarDamage.getId());
                                        }
                                    }
                                    //send photos
                                    ArrayList<Long> deletedPhotos = new ArrayList<>();
                                    for (ModelCarDamage damage : listDamages) {
                                        if (damage.isDeleted()) {
                                            for (PhotoData photo : damage.getPhotos()) {
                                                deletedPhotos.add(photo.getId());
                                            }
                                        }
                                    }

                                    // Second pass: a damage that is not deleted but shares a photo
                                    // id with a deleted one has that photo downloaded from its URL
                                    // and uploaded again with isVip set to 0. Photos in
                                    // getPhotosToSend are uploaded as they are.
                                    for (ModelCarDamage damage : listDamages) {
                                        if (damage.getPhotos().size() > 0) {
                                            Log.v(TAG, "Send Picture damage.getPhotos().size()=" + damage.getPhotos().size() + " damage.getPhotosToSend()=" + damage.getPhotosToSend().size());
                                            if (!damage.isDeleted()) {
                                                for (PhotoData photo : damage.getPhotos()) {
                                                    if (deletedPhotos.contains(photo.getId())) {
                                                        damage.setIsVip(0);
                                                        final String url = Config.getUrl(photo);
                                                        getBitmapFromURL(url, photo.getId(), damage);
                                                    }
                                                }
                                            }

                                            for (PhotoData photo : damage.getPhotosToSend()) {
                                                sendPicture(photo, damage, null);
                                            }
                                        }
                                    }
                                }
                            }, null,car.getTicketNo());
                            addCarDamage.execute();
                        }
                    } else if (offlineRequest.getRequestType().getCode() == ModelOfflineRequest.RequestType.ADD_TO_QUEUE.getCode()) {
                        // Queue add uses CarQueueId and always remaps the car id in the database.
                        // A non-numeric id throws, which is caught below as OTHER_ERROR.
                        id = addData.getPropertyAsString("CarQueueId");
                        CarData carData = (CarData) offlineRequest.getDatabaseModel(context);
                        String oldID = carData.getId();
                        DatabaseHelper.getInstance(context).setNewCarId(Long.parseLong(oldID), Long.parseLong(id));
                        Log.v(TAG, "wywoluje funkcje setNewCarId oldcarid:" +oldID + " new car id:"+id );
                        CarData car = CompanyData.getQueuedCarById(oldID);
                        if (car != null) {
                            car.setId(id);
                            CompanyData.updateQueueCar(car);
                            Log.v(TAG, "Update ticket no:" + carData.getTicketNo());
                        } else
                            Log.v(TAG, "Update ticket no NULL");
                    } else if (offlineRequest.getRequestType().getCode() == ModelOfflineRequest.RequestType.CAR_UPDATE_NONFUNCTIONAL_FIELDS.getCode()) {
                        // Each child of Result is expected to hold a status code at index 0 and a
                        // car id at index 1. Children with fewer than two values, or whose status
                        // fails to parse, are skipped. A car id is kept only when its status
                        // equals SUCCESS's code.
                        nonFunctionalFieldsCarUpdatedList = new ArrayList<>();
                        if(addData.hasProperty("Result")){
                            if(addData.getProperty("Result") != null) {
                                SoapObject result = (SoapObject) addData.getProperty("Result");
                                for(int i =0; i< result.getPropertyCount(); i++){
                                    SoapObject obj = (SoapObject) result.getProperty(i);
                                    if(obj.getPropertyCount() >= 2) {
                                        try {
                                            int carFiledUpdateResult = Integer.parseInt(obj.getPropertyAsString(0));
                                            String carId = obj.getPropertyAsString(1);
                                            if(carFiledUpdateResult == ModelError.SUCCESS.getCode()){
                                                //czyli nie było bledu wiec ta co tu bedzie to ta co ok dostalismy
                                                nonFunctionalFieldsCarUpdatedList.add(carId);
                                            }
                                        } catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    } else if(offlineRequest.getRequestType().getCode() == RequestType.PAYMENT.getCode() ){
                        // paymentId is filled only from a present, non-null, digits-only
                        // PaymentId, so a reply without it leaves the value 0.
                        if(addData.hasProperty("PaymentId")){
                            if(addData.getProperty("PaymentId") != null) {
                                String paymentIdStr = addData.getPropertyAsString("PaymentId");
                                if(TextUtils.isDigitsOnly(paymentIdStr)){
                                    paymentId = Long.parseLong(paymentIdStr);
                                }
                            }
                        }
                    }

                    // Success is returned for every type once StatusCode maps to SUCCESS, even
                    // when the type-specific handling above found nothing to store.
                    return ModelError.SUCCESS;
                } else {
                    return ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode")));
                }
            } else {
                return ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode")));
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return ModelError.CONNECTION_ERROR;
        } catch (IOException e) {
            e.printStackTrace();
            return ModelError.OTHER_ERROR;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return ModelError.OTHER_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            return ModelError.OTHER_ERROR;
        }
    }

    /**
     * Loads the image into an off-screen ImageView. On success, after a 100 ms delay, it writes
     * the bitmap to a file named by photoId and uploads that file for the damage. A load error is
     * only printed, so nothing is uploaded.
     */
    public void getBitmapFromURL(final String src, final Long photoId, final ModelCarDamage damage) {
        final ImageView im = new ImageView(context);
        Picasso.get().load(src).into(im, new Callback() {
            @Override
            public void onSuccess() {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The drawable is expected to be a BitmapDrawable once Picasso reports
                        // success; any other drawable type would throw here.
                        Bitmap myBitmap = ((BitmapDrawable) im.getDrawable()).getBitmap();
                        File file = FileUtils.INSTANCE.getFileFromBitmap(context, myBitmap, photoId);
                        PhotoData photo = new PhotoData();
                        photo.setFilePath(file.getPath());
                        // The new PhotoData carries only the file path; the file is passed as
                        // fileDelete so it is removed after a successful upload.
                        sendPicture(photo, damage, file);
                    }
                }, 100);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Uploads one photo for the damage's id with its isVip value and timestamp flag. The upload
     * runs as its own task, so this method returns before it finishes.
     */
    private void sendPicture(PhotoData photo, ModelCarDamage damage, final File fileDelete) {
        AsyncSendPicture sendPicture = new AsyncSendPicture(photo.getFilePath(), damage.getId(), 0, damage.getIsVip(), new AsyncSendPictureCallback() {
            @Override
            public void onAsyncSendPictureError(Exception e) {
                Log.e(TAG, "Send Picture error" + e.getMessage());
            }

            @Override
            public void onAsyncSendPictureCallbackCancelled() {
                Log.e(TAG, "Send Picture cancelled");
            }

            @Override
            public void onAsyncSendPicturePreExecute() {
                Log.v(TAG, "Send Picture PreExecute");
            }

            @Override
            public void onAsyncSendPictureSuccess(PutCarPhotoResultCode code) {
                Log.v(TAG, "Send Picture" + code.toString());
                // Only a successful upload deletes the temporary file; after an error or
                // cancellation the file stays on disk.
                if(fileDelete != null){
                    fileDelete.delete();
                }
            }
        }, photo.isTimestampAdded());
        sendPicture.execute();
    }

    @Override
    protected void onPostExecute(ModelError modelError) {
        if (modelError == ModelError.SUCCESS) {
            Log.v(TAG, "Response: Success");

            ModelPaymentParameter payment = null;
            // The payment parameter is read by request id before the offline request row is
            // deleted on the next lines.
            if(offlineRequest.getRequestType() == RequestType.PAYMENT){
                payment = DatabaseHelper.getInstance(context).getPaymentParameterById(offlineRequest.getRequestId());
            }
            // A non-functional fields request is kept here; it is deleted further down only once
            // no saved field requests remain.
            if(offlineRequest.getRequestType() != RequestType.CAR_UPDATE_NONFUNCTIONAL_FIELDS){
                DatabaseHelper.getInstance(context).deleteOfflineRequest(offlineRequest);
            }
            if (offlineRequest.getRequestType() == ModelOfflineRequest.RequestType.REGISTRATION) {
                // Uses the server id from doInBackground, so the car is found under its new id and
                // marked synced.
                CarData carData = CompanyData.getCarByIdAllCars(id);
                Log.v("CarRegistration", "carId : "+offlineRequest.getCarId()+" carData: "+(carData != null ? " !null" : "null"));
                if (carData != null) {
                    carData.setSynced(true);
                    CompanyData.updateCar(carData);
                }

            } else if (offlineRequest.getRequestType() == ModelOfflineRequest.RequestType.ADD_TO_QUEUE) {
                CarData carData = CompanyData.getQueuedCarById(id);
                Log.v("CarRegistration", "carId : "+offlineRequest.getCarId()+" carData: "+(carData != null ? " !null" : "null"));
                if (carData != null) {
                    carData.setSynced(true);
                    CompanyData.updateQueueCar(carData);
                }
                // Other queued requests for the same android GUID are re-pointed. Queue add and
                // remove requests get the queue id as their car id, and the rest get it as
                // queueId; both the car row and the request are saved.
                List<ModelOfflineRequest> requests = DatabaseHelper.getInstance(context).getOfflineDeleteAndRegisterRequestsForCarId(offlineRequest.getAndroidGUID());
                for (ModelOfflineRequest carRq : requests) {
                    CarData request = DatabaseHelper.getInstance(context).getCarDataById(carRq.getRequestId());
                    if (carRq.getRequestType() == ModelOfflineRequest.RequestType.ADD_TO_QUEUE || carRq.getRequestType() == ModelOfflineRequest.RequestType.REMOVE_FROM_QUEUE) {
                        request.setId(id);
                    } else {
                        request.queueId = id;
                    }
                    DatabaseHelper.getInstance(context).updateCarData(request);
                    DatabaseHelper.getInstance(context).updateOfflineRequest(carRq);
                    Log.v("OFFLINE***", "updating");
                }
            } else if (offlineRequest.getRequestType() == ModelOfflineRequest.RequestType.SHIFT_NOTE) {
                DatabaseHelper.getInstance(context).deleteShiftNotesById(1);
                Log.v(TAG, "deleting shift note");
            } else if (offlineRequest.getRequestType() == ModelOfflineRequest.RequestType.CHECKOUT) {
                // Local payments for the car are deleted and the number removed is logged; the car
                // is then queued for a payment refresh.
                int count = DatabaseHelper.getInstance(context).deleteLocalPayments(String.valueOf(offlineRequest.getCarId()),false);
                CarData carData = CompanyData.getCarById(String.valueOf(offlineRequest.getCarId()));
                if(carData != null) {
                    CompanyData.addToUpdatePayments(carData);
                } else {
                    // When the car is not in memory, a CarData with only the id and ticket number
                    // "0" is queued, so the payment refresh still runs for that id.
                    carData = new CarData();
                    carData.setId(String.valueOf(offlineRequest.getCarId()));
                    carData.setTicketNo("0");
                    CompanyData.addToUpdatePayments(carData);
                }
                Log.v(TAG, "deleted " + count);
            } else if (offlineRequest.getRequestType() == ModelOfflineRequest.RequestType.LOGIN_HISTORY) {
                DatabaseHelper.getInstance(context).deleteAllLoginHistoryOfflineRequests();
                CompanyData.setOfflineLogin(false);
            } else if(offlineRequest.getRequestType() == RequestType.PAYMENT){
                CarData carData = CompanyData.getCarById(String.valueOf(offlineRequest.getCarId()));
                if(carData != null) {
                    CompanyData.addToUpdatePayments(carData);
                    // The server payment id is applied only when the local parameter was found,
                    // the car has a payment list and paymentId is above 0. The first parameter
                    // whose guid matches gets the id, and so does its photo; then the loop stops.
                    if(payment != null && carData.carPaymentList != null && paymentId > 0){
                        for(ModelPaymentParameter param : carData.carPaymentList){
                            if(param.getGuid() == payment.getGuid()){
                                param.setId(paymentId);
                                Log.v(TAG, "payment id set");
                                ModelOfflinePhoto photo = DatabaseHelper.getInstance(context).getPaymentPhotoByAndroidGuid(param.getGuid());
                                if(photo != null){
                                    photo.setModelObjectId(paymentId);
                                    DatabaseHelper.getInstance(context).updateOfflinePhoto(photo);
                                    Log.v(TAG, "payment id set for photo");
                                }
                                break;
                            }
                        }
                    }
                } else {
                    carData = new CarData();
                    carData.setId(String.valueOf(offlineRequest.getCarId()));
                    carData.setTicketNo("0");
                    CompanyData.addToUpdatePayments(carData);
                }

            } else if(offlineRequest.getRequestType() == RequestType.CAR_UPDATE_NONFUNCTIONAL_FIELDS) {
                // Only field requests whose car id the server accepted are removed; rejected ones
                // stay for the next send.
                if(nonFunctionalFieldsCarUpdatedList != null && nonFunctionalFieldsCarUpdatedList.size() > 0 ){
                    for(ModelSaveNonFunctionalCarFields updateCar : offlineRequest.carFieldsToSend){
                        if(nonFunctionalFieldsCarUpdatedList.contains(updateCar.getCarId())){
                            DatabaseHelper.getInstance(context).deleteSaveCarNonFunctionalFieldsRequest(updateCar);
                        }
                    }
                }
                //czy są jeszcze inne requesty?
                List<ModelSaveNonFunctionalCarFields> listCars = DatabaseHelper.getInstance(context).getAllSaveNonFunctionalCarFieldsRequests();
                // The shared offline request is deleted only once no saved field requests remain,
                // so one queued entry covers all pending cars.
                if(listCars == null || listCars.size() == 0){
                    DatabaseHelper.getInstance(context).deleteOfflineRequest(offlineRequest);
                }

            }
            success = true;
        } else if (modelError == ModelError.CONNECTION_ERROR) {
            // Connection errors raise the try count and stamp the send time but keep the wait
            // time, so the retry delay does not grow while offline.
            offlineRequest.setCount(offlineRequest.getCount() + 1);
            offlineRequest.setLastSendTime(DateUtils.getCurrentServerTimeMillis());
            Log.v(TAG, "WaitTime:" + offlineRequest.getWaitTime() + " LastSendTime " + offlineRequest.getLastSendTime());
            DatabaseHelper.getInstance(context).updateOfflineRequest(offlineRequest);
            success = false;
            Log.v(TAG, "Try:" + offlineRequest.getCount());
        } else {
            offlineRequest.setCount(offlineRequest.getCount() + 1);
            // Backoff: 0 becomes 10000 ms, then 15000, 22500, 33750 and so on, multiplying by 1.5
            // and truncating. Growth stops once the wait reaches 3600000 ms, so the last step can
            // pass that value by up to half.
            if (offlineRequest.getWaitTime() < maxTime) {
                if (offlineRequest.getWaitTime() == 0) {
                    offlineRequest.setWaitTime(minTime);
                } else {
                    offlineRequest.setWaitTime((long) (offlineRequest.getWaitTime() * timeMultiplier));
                }
            }
            offlineRequest.setLastSendTime(DateUtils.getCurrentServerTimeMillis());
            Log.v(TAG, "WaitTime:" + offlineRequest.getWaitTime() + " LastSendTime " + offlineRequest.getLastSendTime());
            DatabaseHelper.getInstance(context).updateOfflineRequest(offlineRequest);
            success = false;
        }
        Log.v(TAG, "Try:" + offlineRequest.getCount());
        super.onPostExecute(modelError);
    }

    /**
     * Meaningful only after onPostExecute has run; until then it returns false.
     */
    public boolean isSuccess() {
        return success;
    }
}
