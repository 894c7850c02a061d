/*
 * Saves one or more cars for registration: it first stamps each car with the current location,
 * area, PIN and merged payment list and links it to any car already held in CompanyData, then
 * stores it in the local database with rows for its signature, customer and baggage photos. The
 * cars wait in carsToSend, and index marks the next one. registerCar must be called first; when
 * type is 0 it sends the first car to the server through CarRegistration2, whose onSuccess or
 * onError callback then carries the queue on. Once index passes the last car and
 * setArrivalClosed(true) has been called, the helper removes itself from CompanyData.
 */
package k2m.koli.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.task.CarRegistration2;

public class CarRegistrationHelper implements CarRegistration2.CarRegistration2Callback {
    public static final String TAG = CarRegistrationHelper.class.getSimpleName();
    /**
     * Cars in the order they are processed; index points at the next one to handle.
     */
    ArrayList<CarData> carsToSend = new ArrayList<>();
    /**
     * Set by setOfflineData when it has already written the car through the queued-car path, so
     * later save steps skip a second write; reset at the start of each setOfflineData.
     */
    boolean alreadyAddedToDB;
    private int index = 0;
    Activity activity;
    String pin;
    ArrayList<ModelPaymentParameter> carPaymentList;
    /**
     * carData holds the existing car that setOfflineData matched for the car being processed, or
     * null when none matched; arrivalCarData is a copy of the arrival car whose payments are
     * carried over.
     */
    CarData carData, arrivalCarData;
    /**
     * True while the CarRegistration2 request is outstanding; addCarToSend only processes a new
     * car itself when this is false.
     */
    private boolean taskRunning = false;
    /**
     * 0 makes registerCar try the server request first; 1 lets registerOfflineCar call
     * onArrivalSuccess when the ticket differs from the arrival car's.
     */
    int type;

    private boolean arrivalClosed = false;


    /**
     * Queues the first car and copies the payment list, so later changes to the caller's list do
     * not reach the cars; a null carData2 leaves arrivalCarData null and no arrival payments are
     * merged.
     */
    public CarRegistrationHelper(CarData carData, Activity activity, ArrayList<ModelPaymentParameter> _carPaymentList, CarData carData2, String pin, int type){
        carsToSend.add(carData);
        this.activity = activity;
        carPaymentList = new ArrayList<>(_carPaymentList);
        if(carData2!=null)
            this.arrivalCarData = carData2.copy();
        this.pin = pin;
        this.type = type;
    }


    public void addCarToSend(CarData carData){
        carsToSend.add(carData);
        // With no request pending the new car is handled at once; otherwise it stays queued until
        // onSuccess or onError advances index to it.
        if(!taskRunning) {
            setOfflineData(carsToSend.size() - 1);
            registerOfflineCar(carsToSend.size() - 1);
        }
    }

    public void setArrivalClosed(boolean arrivalClosed) {
        this.arrivalClosed = arrivalClosed;
        // If index has already passed the last car, nothing else will call removeHelper, so it
        // runs here; otherwise the final registerOfflineCar or onSuccess does it.
        if(carsToSend.size()<=index){
            removeHelper();
        }
    }

    private void removeHelper(){
        // The helper is keyed by the GUID of the last queued car, as a string.
        CompanyData.removeCarRegistrationHelper(String.valueOf(carsToSend.get(carsToSend.size() - 1).getGuid()));
    }


    public void registerCar(){
        setOfflineData(index);
        // When setOfflineData already saved the car, the server request is skipped even for type
        // 0. The request always sends carsToSend.get(0), which matches index on the first call
        // because index starts at 0.
        if(type == 0 && !alreadyAddedToDB) {
            taskRunning = true;
            // The car is written with newTempSaveCarDataForId and then deleted again before the
            // request starts.
            registerTempOfflineCar(index);
            CarRegistration2 carRegistration2 = new CarRegistration2(carsToSend.get(0), activity, this);
            carRegistration2.execute();
        } else {
            registerOfflineCar(index);
        }

    }

    /**
     * Leaves this.carData set to the match it finds, which registerOfflineCar reads right
     * afterwards, so the two must run in this order for the same car.
     */
    private void setOfflineData(int i){
        CarData carData = carsToSend.get(i);
        carData.setLocationGuid(CompanyData.getlocGUID());
        carData.setAreaId(CompanyData.getAreaId());
        // A non-empty helper PIN wins; a null or empty one falls back to the company PIN.
        if (this.pin != null && this.pin.length() > 0) {
            carData.setUser_pin(this.pin);
        } else {

            carData.setUser_pin(CompanyData.getPin());
        }

        Log.v("id_test", "addOfflineData");
        alreadyAddedToDB = false;

        // The arrival car's payment list replaces the car's own, then each carPaymentList entry
        // not already contained is appended, so an entry present in both lists appears once.
        if (arrivalCarData != null) {
            carData.setPreviousCarId(arrivalCarData.getPreviousCarId());
            carData.setPaymentList(arrivalCarData.getPaymentList());

            if (carPaymentList != null) {
                for (ModelPaymentParameter mpp : carPaymentList) {
                    if (!carData.getPaymentList().contains(mpp)) {
                        carData.addToPaymentList(mpp);
                    }
                }
            }
        } else if (carPaymentList != null) {
            for (ModelPaymentParameter mpp : carPaymentList) {
                if (!carData.getPaymentList().contains(mpp)) {
                    carData.addToPaymentList(mpp);
                }
            }
        }

        this.carData = null;
        try {
            // "-11" is the ticket of every bag-only check-in, so it names no one car
            this.carData = "-11".equals(carData.getTicketNo()) ? null : CompanyData.getCarByTicket(carData.getTicketNo());
            if (this.carData != null && this.carData.getTicketNo().equals("-10") && carData.getVTicket() != null && carData.getVTicket().length() > 0) {
                this.carData = CompanyData.getCarByVTicket(carData.getVTicket());
            }
            if (this.carData == null)
                this.carData = CompanyData.getCarById(carData.getId());

            // A match with a positive id equal to this car's and a status other than "64" is
            // updated in place instead of adding a new car.
            if (this.carData != null && carData.getIdAsInt() > 0 && carData.getId().equals(this.carData.getId()) && !this.carData.getvALDictCarStatusId().equals("64")) {
                Log.v("Offline_test", "updating offline car, car found");
                this.carData.updateOfflineData(carData);

            } else {
                Log.v("id_test", "carDataToSend id " + carData.getId() + " carData " + this.carData);

                // Only cars with a null, empty or negative id are added or merged; a car with a
                // positive id that matched nothing, or matched a different id, is left unchanged
                // here.
                if (carData.getId() == null || carData.getId().length() == 0 || carData.getIdAsInt() < 0) {
                    if (this.carData == null) {
                        Log.v("Offline_test", "setting offline car, car not found");
                        carData.setOfflineCarData();
                        // Arrival payments are merged again after setOfflineCarData, in the same
                        // way as above.
                        if (arrivalCarData != null) {
                            carData.setPaymentList(arrivalCarData.getPaymentList());
                            if (carPaymentList != null) {
                                for (ModelPaymentParameter mpp : carPaymentList) {
                                    if (!carData.getPaymentList().contains(mpp)) {
                                        carData.addToPaymentList(mpp);
                                    }
                                }
                            }
                        }

                        // In a PGA area, a queued car with the same ticket is turned into this car
                        // instead of a second car being added.
                        if (CompanyData.getAreaById(CompanyData.getAreaId()).isPGA()) {

                            CarData queuedCar = CompanyData.getQueuedCarByTicket(carData.getTicketNo());

                            Log.v("id_test", "queued " + queuedCar);

                            if (queuedCar != null) {
                                // the new car takes over the queued car's id and GUID
                                carData.queueId = queuedCar.getId();
                                carData.setGuid(queuedCar.getGuid());
                                CompanyData.getInstance().queuedCars.remove(queuedCar);
                                queuedCar.updateData(carData);
                                queuedCar.setOfflineCarData();
                                Log.v("id_test", "queued iid " + queuedCar.getId());

                                // Saved here so that queuedCar can take the id carData holds after
                                // the save; alreadyAddedToDB then stops the later steps from
                                // saving it again.
                                DatabaseHelper.getInstance(activity).newSaveCarData(carData);

                                Log.v("id_test", "queued iid " + queuedCar.getId());

                                queuedCar.setId(carData.getId());
                                Log.v("id_test", "queued iid " + queuedCar.getId());
                                alreadyAddedToDB = true;
                                Log.v("OFFLINE_PPP", "queued guid " + carData.getGuid());
                            } else {
                                // Without a queued match the car is added to both lists, without
                                // the contains checks used in the non-PGA branch below.
                                CompanyData.getInstance().cars.add(carData);
                                CompanyData.getInstance().carsRequestedArray.add(carData);
                            }
                        } else {
                            Log.v("id_test", "adding car " + carData);
                            if(!CompanyData.getInstance().cars.contains(carData))
                                CompanyData.getInstance().cars.add(carData);
                            if(!CompanyData.getInstance().carsRequestedArray.contains(carData))
                                CompanyData.getInstance().carsRequestedArray.add(carData);
                        }
                    } else if (this.carData != null && this.carData.getIdAsInt() < 0) {
                        Log.v("Offline_test", "updating offline car, car found id<0");
                        this.carData.updateOfflineData(carData);
                    } else if (this.carData.getvALDictCarStatusId().equals("64")) {

                        CarData queuedCar = CompanyData.getQueuedCarByTicket(carData.getTicketNo());

                        Log.v("id_test", "queued found by id " + queuedCar);

                        if (queuedCar != null) {
                            carData.queueId = queuedCar.getId();
                            carData.setGuid(queuedCar.getGuid());
                            CompanyData.getInstance().queuedCars.remove(queuedCar);
                            queuedCar.updateData(carData);
                            queuedCar.setOfflineCarData();

                            Log.v("id_test", "queued iid " + queuedCar.getId());

                            DatabaseHelper.getInstance(activity).newSaveCarData(carData);

                            Log.v("id_test", "queued iid " + queuedCar.getId());

                            queuedCar.setId(carData.getId());
                            Log.v("id_test", "queued iid " + queuedCar.getId());
                            alreadyAddedToDB = true;
                            Log.v("OFFLINE_PPP", "queued guid " + carData.getGuid());
                        } else {
                            CompanyData.getInstance().cars.add(carData);
                            CompanyData.getInstance().carsRequestedArray.add(carData);
                        }

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();

        }

        // Photo type 1 holds the signature and type 2 the customer photo, both keyed by the car's
        // GUID.
        if (!TextUtils.isEmpty(carData.getSignaturePhotoPath())) {
            ModelOfflinePhoto offlinePhoto = new ModelOfflinePhoto();
            offlinePhoto.setCreationDate(new Date(DateUtils.getCurrentServerTimeMillis()));
            offlinePhoto.setFilePath(carData.getSignaturePhotoPath());
            offlinePhoto.setAndroidGuid(carData.getGuid());
            offlinePhoto.setPhotoType(1);
            CompanyData.getDatabaseInstance(activity).saveOfflinePhoto(offlinePhoto);
        }

        if (!TextUtils.isEmpty(carData.getCustomerPhotoPath())) {
            ModelOfflinePhoto offlinePhoto = new ModelOfflinePhoto();
            offlinePhoto.setCreationDate(new Date(DateUtils.getCurrentServerTimeMillis()));
            offlinePhoto.setFilePath(carData.getCustomerPhotoPath());
            offlinePhoto.setAndroidGuid(carData.getGuid());
            offlinePhoto.setPhotoType(2);
            CompanyData.getDatabaseInstance(activity).saveOfflinePhoto(offlinePhoto);
        }

        // Each baggage item can add up to three type-3 photo rows, keyed by the baggage's own
        // GUID.
        if (carData.getBaggageAsList() != null) {
            for (ModelBaggage baggage : carData.getBaggageAsList()) {
                if (!TextUtils.isEmpty(baggage.getFirstPhotoPath()))
                    generateOfflinePhoto(baggage.getFirstPhotoPath(), baggage.getAndroidGuid());
                if (!TextUtils.isEmpty(baggage.getSecondPhotoPath()))
                    generateOfflinePhoto(baggage.getSecondPhotoPath(), baggage.getAndroidGuid());
                if (!TextUtils.isEmpty(baggage.getThirdPhotoPath()))
                    generateOfflinePhoto(baggage.getThirdPhotoPath(), baggage.getAndroidGuid());
            }
        }
    }

    private void generateOfflinePhoto(String photoPath, long androidGuid){
        ModelOfflinePhoto offlinePhoto = new ModelOfflinePhoto();
        offlinePhoto.setCreationDate(new Date(DateUtils.getCurrentServerTimeMillis()));
        offlinePhoto.setFilePath(photoPath);
        offlinePhoto.setAndroidGuid(androidGuid);
        offlinePhoto.setPhotoType(3);
        CompanyData.getDatabaseInstance(activity).saveOfflinePhoto(offlinePhoto);
    }

    private void registerTempOfflineCar(int i){
        CarData carData = carsToSend.get(i);
        // Skipped when setOfflineData already saved the car.
        if (!alreadyAddedToDB) {
            DatabaseHelper.getInstance(activity).newTempSaveCarDataForId(carData);
            DatabaseHelper.getInstance(activity).deleteCarData(carData);
        }
    }

    /**
     * Saves car i, refreshes the tickets list and closes search, then advances index and recurses
     * into the next queued car, so each remaining car adds one stack frame.
     */
    private void registerOfflineCar(int i){
        CarData carData = carsToSend.get(i);
        if (!alreadyAddedToDB)
            DatabaseHelper.getInstance(activity).newSaveCarData(carData);

        // && binds tighter than ||, so this runs when no existing car matched, or when type is 1,
        // an arrival car exists and its ticket differs.
        if (this.carData == null || type == 1 && arrivalCarData != null && !carData.ticketNo.equals(arrivalCarData.ticketNo)) {
            String number = carData.getCellPhoneNo();

            // onArrivalSuccess is called only for a paper number, either the literal "PAPER" or
            // the localized string, when printer ticket text is set and getTezCardAlphaCode is
            // empty.
            if ((number.equals("PAPER") || number.equals(MainScreenActivity.getResString(R.string.paper_upper_case))) && CompanyData.getPrinterTicketText() != null && TextUtils.isEmpty(carData.getTezCardAlphaCode()))
                ((MainScreenActivity) activity).onArrivalSuccess(this.carData, carData.ticketNo, false);
        }

        if (MainScreenActivity._instance != null && MainScreenActivity._instance.ticketsFragment != null) {
            MainScreenActivity._instance.ticketsFragment.updateTickets();
        }

        if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
            MainScreenActivity._instance.closeSearch();
        }

        // Example: with three queued cars and index 0, this call saves car 0 and recurses for cars
        // 1 and 2, leaving index at 3; removeHelper then runs only if arrivalClosed is already
        // true.
        index++;
        if (carsToSend.size() > index) {
            setOfflineData(index);
            registerOfflineCar(index);
        } else if (arrivalClosed) {
            removeHelper();
        }
    }

    @Override
    public void onError() {
        // The car from the failed request is saved offline instead, which also carries on with the
        // remaining cars; taskRunning is cleared only after that chain returns.
        registerOfflineCar(index);
        taskRunning = false;
    }

    @Override
    public void onSuccess(String id) {
        // The server id goes to every queued car, including cars added after the request started.
        // The first car is not saved offline here; index just moves past it and the rest take the
        // offline path.
        for(CarData car : carsToSend){
            car.setId(id);
        }

        index++;
        if (carsToSend.size() > index) {
            setOfflineData(index);
            registerOfflineCar(index);
        } else if (arrivalClosed) {
            removeHelper();
        }
        taskRunning = false;
    }

}
