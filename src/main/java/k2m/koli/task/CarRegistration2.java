/*
 * Registers a car with the SOAP service on a background thread, using a request built by
 * CarData.getSoapObject together with a REGISTRATION offline-request record. If the server
 * succeeds and returns a car id different from the one sent, the new id is copied into several
 * places: the static car data held by open payment, tip and checkout screens, the stored offline
 * photos, and the cached car records. If the stored car has damages, they are then re-sent through
 * AddCarDamage under the new id, and their photos are uploaded with AsyncSendPicture once that
 * succeeds. onPostExecute runs after doInBackground and removes temporary car records for both the
 * old and new ids. On success it marks the car as synced, and in every case it reports the result
 * to the callback.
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

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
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
import k2m.koli.model.converters.ModelCarDamageConverter;
import k2m.koli.task.putcarphoto.AsyncSendPicture;
import k2m.koli.task.putcarphoto.AsyncSendPictureCallback;
import k2m.koli.task.putcarphoto.PutCarPhotoResultCode;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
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

/**
 * Asynchronous task for registering car
 */

public class CarRegistration2 extends AsyncTask<Void, Void,  ModelError> {
    private final static String TAG = CarRegistration2.class.getSimpleName();
    public static final String METHOD_NAME = "CarRegistration2";
    public static final String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
    CarData carData;
    CarRegistration2Callback callback;
    Context context;
    ModelOfflineRequest offlineRequest;
    /**
     * Holds the id captured in the constructor, before the server can replace it; onPostExecute
     * uses it to delete the temporary record kept under the pre-registration id. A local variable
     * of the same name inside doInBackground hides this field there.
     */
    private String oldCarId = ""; //carId prior check-in

    /**
     * onSuccess receives the car id as it stands after registration, which is the server-assigned
     * one on success; onError carries no error detail.
     */
    public interface CarRegistration2Callback {
        void onSuccess(String carId);
        void onError();
    }

    /**
     * The current id is copied into oldCarId here, before any network call can change carData's
     * id.
     */
    public CarRegistration2(CarData carData, Context context, CarRegistration2Callback callback) {
        this.carData = carData;
        this.context = context;
        this.callback = callback;
        this.oldCarId = carData.getId();
    }

    @Override
    protected ModelError doInBackground(Void... params) {
        String status;
        try {
            offlineRequest = new ModelOfflineRequest();
            // A null or empty id is sent as 0, meaning a car not yet known to the server; a
            // non-numeric id throws NumberFormatException, which ends in OTHER_ERROR.
            offlineRequest.setCarId( carData.getId()!=null && carData.getId().length()!=0 ? Long.parseLong(carData.getId()) : 0);
            offlineRequest.setCarGuid(carData.getGuid());
            offlineRequest.setLocationGIUD(CompanyData.getlocGUID());
            offlineRequest.setRequestType(ModelOfflineRequest.RequestType.REGISTRATION);

            // The offline request is handed to the request builder before the transport is
            // created, and the transport then reads its URL from that same record.
            SoapObject request = carData.getSoapObject(offlineRequest, context);

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            envelope.dotNet = true;
            // The request type was just set to REGISTRATION, which is none of the excluded types,
            // so this branch runs for this task and enables implicit types plus the addFields
            // mapping.
            if (offlineRequest.getRequestType().getCode() != ModelOfflineRequest.RequestType.SHIFT_NOTE.getCode() &&
                    offlineRequest.getRequestType().getCode() != ModelOfflineRequest.RequestType.LOGIN_HISTORY.getCode() &&
                    offlineRequest.getRequestType().getCode() != ModelOfflineRequest.RequestType.ADD_TO_QUEUE.getCode() &&
                    offlineRequest.getRequestType().getCode() != ModelOfflineRequest.RequestType.REMOVE_FROM_QUEUE.getCode() &&
                    offlineRequest.getRequestType().getCode() != ModelOfflineRequest.RequestType.KEY_IN.getCode()) {
                envelope.implicitTypes = true;
                envelope.addMapping("http://tempuri.org/", "addFields", new  MarkedCarAsPaidWithPayment.AddFieldsParameter().getClass());
            }

            envelope.setOutputSoapObject(request);
            ForcedOfflineHttpTLSTransportSE androidHttpTransport =
                    new ForcedOfflineHttpTLSTransportSE(offlineRequest.getUrl(),CompanyData.getNetworkTimeout());
            // debug keeps the raw exchange in requestDump.
            androidHttpTransport.debug = true;
            androidHttpTransport.call("http://tempuri.org/"+METHOD_NAME,
                    envelope);
            Log.v(TAG, "request: " + (offlineRequest.getRequestType() == ModelOfflineRequest.RequestType.REGISTRATION ? offlineRequest.getCarId() : ""));

            // Get the SoapResult from the envelope body.
            SoapObject result = (SoapObject) envelope
                    .getResponse();

            // The outcome needs two checks: Status must be "OK" and AddData's StatusCode must map
            // to SUCCESS; otherwise the StatusCode alone decides which error is returned.
            status = result
                    .getPropertyAsString("Status");

            // The full request and response are recorded only when logging is enabled, tagged with
            // the id the car had when it was sent.
            if (CompanyData.isLoggerEnabled()) {
                HashMap<String, String> parameterMap = new HashMap<>();
                parameterMap.put("carId", String.valueOf(carData.getId()));
                LogUtils.INSTANCE.logNetwork(context, request.toString(), result.toString(), parameterMap);
            }
            Log.v(TAG, "response: " + result.toString());

            // AddData is read before the status branch because both the success and error paths
            // need its StatusCode.
            SoapObject addData = (SoapObject) result.getProperty("AddData");
            if (status.equals("OK")) {
                int errorCode = Integer.parseInt(addData
                        .getPropertyAsString("StatusCode"));
                ModelError error = ModelError.getErrorByCode(errorCode);
                if (error == ModelError.SUCCESS) {
                    //check if carId has been changed
                    if(!request.getPropertySafelyAsString("valCarId").equals(addData
                            .getPropertyAsString("CarId"))) {
                        // carDataOld keeps the task's CarData reference, and oldCarId is read
                        // again here, while the field still holds the id that was sent.
                        CarData carDataOld = this.carData;
                        String oldCarId = this.carData.getId();
                        // The cached car with the same GUID gets the new id. This copy may be a
                        // different object from the task's carData.
                        CarData carData = CompanyData.getCarByGuid(carDataOld.getGuid());
                        if (carData != null) {
                            carData.setId(addData
                                .getPropertyAsString("CarId"));
                        }
                        // Screens keep the car they show in static fields. Each one whose car
                        // matches this GUID is given the new id, so later payment or checkout
                        // calls use the registered id.
                        if (MarkAsPaidWithPaymentActivity.carData != null) {
                            if (MarkAsPaidWithPaymentActivity.carData.getGuid() == this.carData.getGuid()) {
                                MarkAsPaidWithPaymentActivity.carData.setId(addData
                                        .getPropertyAsString("CarId"));
                            }
                        }
                        if (MarkAsPaidWithPaymentActivity.carId != null && MarkAsPaidWithPaymentActivity.carData != null) {
                            if (MarkAsPaidWithPaymentActivity.carData.getGuid() == this.carData.getGuid()) {
                                MarkAsPaidWithPaymentActivity.carId = addData
                                        .getPropertyAsString("CarId");
                            }
                        }
                        if (MarkAsPaidActivity.carData != null) {
                            if (MarkAsPaidActivity.carData.getGuid() == this.carData.getGuid()) {
                                MarkAsPaidActivity.carData.setId(addData
                                        .getPropertyAsString("CarId"));
                                // An OnlineStateEvent(true) is posted on the default EventBus only
                                // when the mark-as-paid screen's car was updated.
                                EventBus.getDefault().post(new OnlineStateEvent(true));
                            }
                        }
                        if (CheckoutDamageDialogFragment.carData != null) {
                            if (CheckoutDamageDialogFragment.carData.getGuid() == this.carData.getGuid()) {
                                CheckoutDamageDialogFragment.carData.setId(addData
                                        .getPropertyAsString("CarId"));
                            }
                        }
                        // The tip and card-payment updates are wrapped separately so that an
                        // exception in one does not stop the rest of the propagation.
                        try {
                            if (CustomerTipActivity.carData != null) {
                                if (CustomerTipActivity.carData.getGuid() == this.carData.getGuid()) {
                                    CustomerTipActivity.carData.setId(addData
                                            .getPropertyAsString("CarId"));
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        try {
                            if (CardPaymentActivity.carData != null) {
                                if (CardPaymentActivity.carData.getGuid() == this.carData.getGuid()) {
                                    CardPaymentActivity.carData.setId(addData
                                            .getPropertyAsString("CarId"));
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                        try {
                            // Queued offline photos are linked by the car's GUID. Their object id
                            // is rewritten to the new car id so that later uploads attach them to
                            // the registered car.
                            List<ModelOfflinePhoto> offlinePhotos = CompanyData.getDatabaseInstance().getPhotosByAndroidGuid(carDataOld.getGuid());
                            for (ModelOfflinePhoto photo : offlinePhotos) {
                                photo.setModelObjectId(Long.parseLong(addData
                                        .getPropertyAsString("CarId")));
                                CompanyData.getDatabaseInstance()
                                        .updateOfflinePhoto(photo);
                            }
                            // The car cached under the old id gets the new id and is saved back.
                            CarData carDataAllCars = CompanyData.getCarByIdAllCars(oldCarId);
                            if(carDataAllCars != null) {
                                carDataAllCars.setId(addData
                                        .getPropertyAsString("CarId"));
                                CompanyData.updateCar(carDataAllCars);
                                Log.v(TAG, "Update ticket no:" + carDataOld.getTicketNo());
                            }else{
                                Log.v(TAG, "Update ticket no NULL");
                            }
                            // Any car whose previous-car link pointed at the old id is relinked to
                            // the new id, with its own failures swallowed.
                            CarData carDataPrevCarId = CompanyData.getCarByPrevCarId(oldCarId);
                            if(carDataPrevCarId != null){

                                try {
                                    carDataPrevCarId.setPreviousCarId(Long.parseLong(addData
                                            .getPropertyAsString("CarId")));
                                    CompanyData.updateCar(carDataPrevCarId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // The lookup by GUID is a fallback, used only when neither the old-id
                            // lookup nor the previous-car lookup found a record.
                            if(carDataAllCars == null && carDataPrevCarId == null) {
                                CarData car = CompanyData.getCarByGUID(this.carData.getGuid());
                                if(car != null) {
                                    car.setId(addData
                                            .getPropertyAsString("CarId"));
                                    CompanyData.updateCar(car);
                                }
                            }
                        } catch (Exception e) {
                            // Every exception in this block, including a parse failure on an empty
                            // CarId, is logged and ignored, so the registration still counts as
                            // successful.
                            Log.v(TAG,
                                    "carId empty - not an error");
                        }
                    }
                    // This local hides the field and is looked up by the new id, so it finds the
                    // record that was just updated; that record is queued for a payment update.
                    CarData carData = CompanyData.getCarByIdAllCars(addData
                            .getPropertyAsString("CarId"));
                    if(carData!=null) {
                        CompanyData.addToUpdatePayments(carData);
                    }

                    // The task's own CarData now holds the returned id; onPostExecute compares it
                    // with oldCarId and uses it to find the car to mark as synced.
                    this.carData.setId(addData
                            .getPropertyAsString("CarId"));

                    // Damages stored on the car are re-sent only when the list exists and is
                    // non-empty.
                    if (carData != null && carData.getCarDamages() != null && !carData.getCarDamages().isEmpty()) {
                        Log.v(TAG, "CarRegistration carId old: " + offlineRequest.getCarId() + " new: " + carData.getId() + " listDamages size: " + carData.getCarDamages().size());
                        final List<ModelCarDamage> finalCarDamages = new ArrayList<>();
                        for (int i = 0; i < carData.getCarDamages().size(); i++) {
                            // Each stored damage is converted to the service model and reassigned
                            // to the new numeric car id.
                            ModelCarDamage modelCarDamage = ModelCarDamageConverter.createModelCarDamage(carData.getCarDamages().get(i));
                            Log.v(TAG, "CarRegistration listDamages dmgId: " + modelCarDamage.getId() + " carId: " + modelCarDamage.getCarId() + " newCarId: " + carData.getId());
                            modelCarDamage.setCarId(Long.parseLong(carData.getId()));
                            finalCarDamages.add(modelCarDamage);

                        }
                        // The cached car's damage list is emptied here; from this point the
                        // damages exist only in finalCarDamages, which AddCarDamage and its
                        // callback use.
                        carData.getCarDamages().clear();
                        // The pre-execute and server-error callbacks do nothing, so a failed
                        // damage upload leaves no trace in this task.
                        AddCarDamage addCarDamage = new AddCarDamage(finalCarDamages, carData.getId(), new AddCarDamage.AddCarDamageCallback() {
                            @Override
                            public void onAddCarDamagePreExecute() {

                            }

                            @Override
                            public void onAddCarDamageServerError(int keyIsemptyNull) {

                            }

                            @Override
                            public void onAddCarDamageSuccess( List<ModelCarDamage> carDamages, List<ModelCarDamageDB> carDamagesDb, String carId, String comment) {
                                // Each damage the server returns is matched to a local one by its
                                // x,y position on the car, and the server id is copied onto it.
                                // The photo uploads below are keyed by that damage id.
                                for (ModelCarDamage modelCarDamage : carDamages) {
                                    ModelCarDamage damageFromView = ModelCarDamage.findDamage(finalCarDamages, modelCarDamage.getCarPlace().x,
                                            modelCarDamage.getCarPlace().y);
                                    if (damageFromView != null) {

                                        damageFromView.setId(modelCarDamage.getId());

                                    }

                                }

                                // Collects the ids of every photo that belongs to a damage marked
                                // as deleted.
                                ArrayList deletedPhotoIds=new ArrayList();
                                for(ModelCarDamage photo :finalCarDamages ){
                                    if(photo.isDeleted()){

                                        for(PhotoData photos : photo.getPhotos()) {
                                            deletedPhotoIds.add(photos.getId());
                                        }
                                    }
                                }

                                for(ModelCarDamage damage :finalCarDamages ){
                                    // A damage with no photos, and so no photos to send, is
                                    // skipped entirely.
                                    if(damage.getPhotos().size()>0) {
                                        Log.v(TAG, "Send Picture damage.getPhotos().size()="+damage.getPhotos().size()+" damage.getPhotosToSend()="+damage.getPhotosToSend().size());
                                        // In a damage that is not deleted, a photo whose id also
                                        // appears under a deleted damage is downloaded again from
                                        // its server URL and re-uploaded with isVip set to 0.
                                        if(!damage.isDeleted()){

                                        for(PhotoData photos : damage.getPhotos()) {
                                            if(deletedPhotoIds.contains(photos.getId())){
                                                damage.setIsVip(0);
                                                String imageUrl = Config.getUrl(photos);
                                                getBitmapFromURL(imageUrl,photos.getId(),damage);
                                            }
                                        }
                                        }

                                        // Pending photos are uploaded straight from their local
                                        // file paths, with no temporary file to delete afterward.
                                        for(PhotoData photo :damage.getPhotosToSend()){
                                            sendPicture(photo,damage,null);
                                        }
                                    }
                                }
                            }
                        }, null, carData.getTicketNo());
                        addCarDamage.execute();
                    }

                    // SUCCESS is returned right after AddCarDamage is started, without waiting for
                    // the damage or photo uploads to finish.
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
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ModelError.OTHER_ERROR;
    }
    /**
     * The image is loaded by Picasso into an ImageView that is never shown, used only to get at
     * the bitmap. After a 100 ms delay the bitmap is written to a file named from the photo id and
     * uploaded with that file, which sendPicture deletes once the upload succeeds. Load errors are
     * only printed.
     */
    public void getBitmapFromURL(final String src,final Long id, final ModelCarDamage damage) {

        final ImageView profile = new ImageView(context);

        Picasso.get()
                .load(src)
                .into(profile, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Bitmap giud= ((BitmapDrawable)profile.getDrawable()).getBitmap();
                                PhotoData picture=new PhotoData();
                                File file = FileUtils.INSTANCE.getFileFromBitmap(context,giud,id);
                                picture.setFilePath(file.getPath());
                                sendPicture(picture,damage,file);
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
     * The upload targets the damage's id with 0L as the third argument. The file argument is
     * non-null only for bitmaps this task downloaded itself; such a file is deleted after a
     * successful upload and kept after an error or cancellation.
     */
    private void sendPicture(PhotoData photo,ModelCarDamage damage, final File file){
        new AsyncSendPicture(
                photo.getFilePath(),
                damage.getId(),
                0L,
                damage.getIsVip(),
                new AsyncSendPictureCallback(){

                    @Override
                    public void onAsyncSendPicturePreExecute() {
                        Log.v(TAG, "Send Picture PreExecute");
                    }

                    @Override
                    public void onAsyncSendPictureSuccess(PutCarPhotoResultCode resultCode) {
                        Log.v(TAG, "Send Picture"+resultCode.toString());
                        if(file!=null){
                            file.delete();
                        }
                    }

                    @Override
                    public void onAsyncSendPictureCallbackCancelled() {
                        Log.e(TAG, "Send Picture cancelled");
                    }

                    @Override
                    public void onAsyncSendPictureError(Exception e) {
                        Log.e(TAG, "Send Picture error"+e.getMessage());
                    }
                },
                photo.isTimestampAdded()
        ).execute();
    }
    @Override
    protected void onPostExecute( ModelError modelError) {
        // Temporary car records are removed under the old id, and also under the new id when
        // registration changed it.
        DatabaseHelper.getInstance(context).deleteTempCarForDeleting(oldCarId);
        if(!TextUtils.equals(oldCarId, carData.getId())) {
            DatabaseHelper.getInstance(context).deleteTempCarForDeleting(carData.getId());
        }
        // Only on success is the car record stored under the current id looked up, flagged as
        // synced and saved.
        if(modelError == ModelError.SUCCESS) {
            // Looked up by the car's current id, which is the id the server returned.
            CarData car = CompanyData.getCarByIdAllCars(carData.getId());
            Log.v("CarRegistration","carId : "+offlineRequest.getCarId()+" carData: " + (car==null?"null":" !null"));
            if(car != null) {
                car.setSynced(true);
                CompanyData.updateCar(car);
            }
            // The callback is optional; with none set, the result is dropped after cleanup.
            if(callback!=null) {
                callback.onSuccess(carData.getId());
            }
        }
        else{
            if(callback!=null) {
                callback.onError();
            }
        }
        super.onPostExecute(modelError);
    }

}
