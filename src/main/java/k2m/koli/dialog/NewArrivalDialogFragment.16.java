package k2m.koli.dialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.ArrayList;
import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.KeyboardNumpad;
import k2m.koli.KeyboardQwerty;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.components.AirportFieldsHelper;
import k2m.koli.components.HotelFieldsHelper;
import k2m.koli.components.UniversalFieldsHelper;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelReservation;
import k2m.koli.task.AddCarDamage;
import k2m.koli.task.CarRepark;
import k2m.koli.task.GetCarDamage;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import pl.selvario.model.ModelPendingBags;

/**
 * Dialog for registering a new arrival or, once type is 1, editing the car just registered; it
 * collects universal, hotel and airport fields and saves cars offline when needed.
 */
public class NewArrivalDialogFragment extends DialogFragment implements CountryCodeDialogFragment.CountryCodeCallback, KeyboardQwerty.KeyboardQwertyCallback, KeyboardNumpad.KeyboardNumpadCallback, CarRepark.CarReparkCallback, AddCarDamage.AddCarDamageCallback, GetCarDamage.GetCarDamageCallback, MissingVipStickerInfoDialog.MissingVipStickerInfoDialogCallback, UniversalFieldsHelper.PhoneValidCallback, HotelReminderDialogFragment.HotelReminderDialogCallback, UniversalFieldsHelper.PricingSelectedCallback, UniversalFieldsHelper.PlateSearchCallback {

	public static final String TAG = NewArrivalDialogFragment.class.getSimpleName();
	/**
	 * Static, so the last registered car outlives this dialog instance and is shared with any
	 * other instance.
	 */
	public static CarData carData;
	private UniversalFieldsHelper universalFieldsHelper;
	HotelFieldsHelper hotelFieldsHelper = null;
	private AirportFieldsHelper airportFieldsHelper = null;
	private long vipId;
	private String pin;
	private String carID;
	private boolean fastCheckIn = false;
	private boolean fastCheckInCompleted = false;
	private boolean ticketNoCheck = false;
	private boolean dontPrint = false;

	private String reservationId;
	private ModelReservation currentReservation = null;
	private String speedCheckId;
	private String email;
	private long vipCardNumber = 0;
	public int type = 0;
	private boolean alreadyAddedToDB = false;

	/**
	 * Static; its entries are merged into the sent car's payment list, skipping any the list
	 * already contains.
	 */
	public static ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<>();
	/**
	 * Only an existing car with the same positive id whose status is not "64" is updated in place.
	 * A car with pricing set and an empty or negative id is added locally. Any exception is
	 * swallowed and the argument is still returned.
	 */
	private CarData addOffline(CarData carDataToSend){
		carDataToSend.setOfflineCarData();
		try {
			CarData currCar = CompanyData.getCarByTicket(carDataToSend.getTicketNo());
			if (currCar == null)
				currCar = CompanyData.getCarById(carDataToSend.getId());
			if(currCar != null && carDataToSend.getId() == null && currCar.getStatusInt() != 1 && carDataToSend.getIdAsInt() > 0) {
				Log.v("CarRegistration", "carData TICKET_EXIST");
			}
			else if(currCar != null && carDataToSend.getId().equals(currCar.getId()) && carDataToSend.getIdAsInt() > 0 && !currCar.getvALDictCarStatusId().equals("64")){//offline car
				currCar.updateOfflineData(carDataToSend);
			}
			else if(carDataToSend.getPricingId() != -1 && (carDataToSend.getId() == null || carDataToSend.getId().length() == 0 || carDataToSend.getIdAsInt() < 0)) {
				if (currCar == null) {
					carDataToSend.setOfflineCarData();
					//Check if processed by queue
					if (CompanyData.getAreaById(CompanyData.getAreaId()).isPGA()) {
						// In PGA areas a car already queued under the same ticket is reused. The
						// new data takes the queued car's id as queueId and keeps its guid, and
						// the queued entry leaves queuedCars before being saved.
						CarData carQueued = CompanyData.getQueuedCarByTicket(carDataToSend.getTicketNo());
						Log.v("id_test","queued " + carQueued);
						if(carQueued != null) {
							carDataToSend.queueId = carQueued.getId();
							carDataToSend.setGuid(carQueued.getGuid());

							CompanyData.getInstance().queuedCars.remove(carQueued);
							carQueued.updateData(carDataToSend);
							carQueued.setOfflineCarData();
							Log.v("id_test","queued iid " + carQueued.getId());
							DatabaseHelper.getInstance(getActivity()).newSaveCarData(carDataToSend);
							Log.v("id_test","queued iid " + carQueued.getId());
							// The id is copied only after the save, so the queued object ends up
							// with whatever id carDataToSend holds after saving.
							carQueued.setId(carDataToSend.getId());
							Log.v("id_test","queued iid " + carQueued.getId());
							alreadyAddedToDB = true;
							Log.v("OFFLINE_PPP", "queued guid " + carDataToSend.getGuid());
						}
						else{
							CompanyData.getInstance().cars.add(carDataToSend);
							CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
						}
					}
					else {
						CompanyData.getInstance().cars.add(carDataToSend);
						CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
					}
				}
				else if(currCar != null && currCar.getIdAsInt() < 0) {
					currCar.updateOfflineData(carDataToSend);
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		Log.v("CarRegistration", "carData onCarRegistrationPreExecute finish");
		return carDataToSend;
	}
	public static ModelPendingBags pendingBags;

    public static View focusEditText;
    public ArrayList<ModelBaggage> baggageList = new ArrayList<>();

	public void onCarRegistrationSuccess(String ticketNum, String cellPhone, final String carId, final int queueNum, boolean isVip, final long dateCreatedMillis) {

		// Cleared so the next registration falls back to the company pin in addOfflineData.
		pin = null;
		universalFieldsHelper.setCheckInButtonRegistrating(false);
		if(!fastCheckIn) {
			Log.v("CarRegistration","onCarRegistrationSuccess !this.fastCheckIn");
			if(focusEditText != null && focusEditText == universalFieldsHelper.getEtTicket()) {
				checkIsTestTicket();
			}
			if(getActivity() != null)
				getActivity().runOnUiThread(() -> {
					// Skips printing when this dialog is already editing the car with this same
					// ticket.
					if (type != 1 || carData == null || !ticketNum.equals(carData.ticketNo)) {
						if ((cellPhone.equals("PAPER") || cellPhone.equals(MainScreenActivity.getResString(R.string.paper_upper_case))) && CompanyData.getPrinterTicketText() != null) {
							if (TextUtils.isEmpty(carData.getTezCardAlphaCode()))
								((MainScreenActivity) getActivity()).onPrintTicket(carData, ticketNum, true);
						}
					}
				});
		}
		else
			Log.v("CarRegistration","onCarRegistrationSuccess this.fastCheckIn");
		if(carId != null) {
			Log.v("CarRegistration","carId old: " + this.carID + " new: " + carId);
			this.carID = carId;
			if (fastCheckIn){
				fastCheckIn(carId, ticketNum);
				carData = CompanyData.getCarById(carId);
				if ((cellPhone.equals("PAPER") || cellPhone.equals(MainScreenActivity.getResString(R.string.paper_upper_case))))
					if (CompanyData.getPrinterTicketText() != null) {
						int printSetting = SharedPreferencesUtils.readPrinterEnabled(MainScreenActivity._instance);
						if (printSetting != 0)
							if (TextUtils.isEmpty(carData.getTezCardAlphaCode()))
								((MainScreenActivity) getActivity()).onArrivalSuccess(carData, ticketNum, false);
					}
			}
			else {
				closeArrivalDialogFragment();
				if(MainScreenActivity._instance != null && CompanyData.isSearch())
					MainScreenActivity._instance.closeSearch();
			}
		} else
			carData = CompanyData.getCarById(this.carID);
		// This runs on every success, not only fast check-in, so type is always 1 afterwards and
		// the check-in button stays disabled.
		fastCheckIn(carId, ticketNum);
		ticketNoCheck = false;
		dontPrint = false;
	}

	/**
	 * Switches the dialog into edit mode after a successful check-in and consumes the one-shot
	 * fastCheckIn flag.
	 */
	private void fastCheckIn(String carId, String ticketNum){
		type = 1;
		Utils.hideProgressDialog(getActivity(), TAG, true);
		universalFieldsHelper.setCheckInButtonFastCheckIn(true);
		universalFieldsHelper.setCheckInButtonEnabled(false);
		fastCheckIn =false;
		fastCheckInCompleted = true;

	}

	public CarData setLocationTypeData(CarData carDataToSend) {


		if (hotelFieldsHelper.isCheckOutDate()) {//Check if checkout timestamp
            carDataToSend.setAutoCheckoutSendValue(hotelFieldsHelper.getAutoCheckoutValueUTC());
            // If parsing fails, hotelTime stays 0, so both checkout fields end up 0 and only
            // positive values are converted to location time.
            long hotelTime = 0;
            try {
                hotelTime = DateUtils.getNoZoneTimestamp(carDataToSend.getAutoCheckoutSendValue(), true);
            } catch (Exception e) {
                e.printStackTrace();
                carDataToSend.hotelCheckoutTime  = 0;
				carDataToSend.hotelCheckoutTimeUtcTimestamp = 0;
                carDataToSend.setAutoCheckoutSendValue(null);
            }
            carDataToSend.hotelCheckoutTimeUtcTimestamp  = hotelTime;
            carDataToSend.hotelCheckoutTime = hotelTime > 0 ? DateUtils.toLocationTimeMillis(hotelTime) : hotelTime;
        }

		if (CompanyData.isOperaEnabled()) {
			// With Opera enabled, an unverified room (state other than 1) is not sent, except when
			// type is 2.
			if( hotelFieldsHelper.getVerifyRoomState() != 1 && type != 2) {
				hotelFieldsHelper.setRoomGuestNameValue("");
				hotelFieldsHelper.setRoomNumberValue("");
			}
        }

		if(hotelFieldsHelper.isRoomNumber()){
			carDataToSend.setRoomNumber(hotelFieldsHelper.getRoomNumberValue());
		}
		carDataToSend.setHotelTicketNumber(hotelFieldsHelper.getHotelTicketNumber());
		hotelFieldsHelper.requestFocusRoomGuestNameField();
		carDataToSend.setHotelGuestName(hotelFieldsHelper.getRoomGuestName());
		int verifyRoomState = hotelFieldsHelper.getVerifyRoomState();
		// Only 0 and 1 pass through; every other verify state is sent as -1.
		if(verifyRoomState == 1 || verifyRoomState == 0)
			carDataToSend.setRoomNumberMatched(verifyRoomState);
		else
			carDataToSend.setRoomNumberMatched(-1);

		carDataToSend.setFlightNumber(airportFieldsHelper.getFlightNumberFieldValue());
		carDataToSend.setTailNumber(airportFieldsHelper.getTailNumberFieldValue());
		carDataToSend.setReturnDate(airportFieldsHelper.getReturnDateFieldValue());
		carDataToSend.setReturnTime(airportFieldsHelper.getReturnTimeFieldValue());
		if (!TextUtils.isEmpty(carDataToSend.getReturnTime()))
			carDataToSend.setReturnTimeSet(true);
		else
			carDataToSend.setReturnTimeSet(false);

		carDataToSend.setCheckingBag(airportFieldsHelper.getCheckingBagFieldValue());
		carDataToSend.setReservationId(reservationId);
		if (currentReservation != null) {
			carDataToSend.setReservationNumber(currentReservation.getReservationNumber());
			carDataToSend.setReservationType(currentReservation.getReservationType());
		}
		// "-100" is sent as no speed check id.
		carDataToSend.setSpeedCheckId(speedCheckId != null && speedCheckId.equals("-100") ?  null : speedCheckId);
		// The link is kept on the car while the stored pending entry is deleted in the background;
		// the static pendingBags field itself is not cleared here.
		if(pendingBags != null){
			carDataToSend.setCarBaggageQueueId(pendingBags.getId());
			removePendingBagsById(pendingBags.getId());
		}
		carDataToSend.setEmail(email);
		// VIP data is sent only for a positive card number.
		if (vipCardNumber > 0) {
			carDataToSend.setVipCardNumber(vipCardNumber);
			carDataToSend.setVipId(vipId);
		}
        if(!baggageList.isEmpty()) {
            // Bags identical to those already stored on this car (same tag, same removed flag,
            // unchanged) are marked sent so they are not advanced again.
            CarData carData = CompanyData.getCarByGuid(carDataToSend.getGuid());
            if(carData != null) {
                for (ModelBaggage currBaggage : baggageList) {
                    if (currBaggage.getSyncStatus() == ModelBaggage.SyncStatus.SYNCED_SENT)
                        continue;
                    for (ModelBaggage baggage : carData.getBaggageAsList()) {
                        if (currBaggage.getTag().equals(baggage.getTag()) && currBaggage.isRemoved() == baggage.isRemoved() && !currBaggage.isBaggageChanged(baggage)) {
                            currBaggage.setSyncStatus(ModelBaggage.SyncStatus.SYNCED_SENT);
                        }
                    }
                }
            }
            // Each bag not yet sent moves one step per save. A new bag becomes SYNCED on its first
            // save and SYNCED_SENT on the next.
            for(ModelBaggage baggage : baggageList) {
                switch (baggage.getSyncStatus()) {
                    case SYNCED_SENT:
                        continue;
                    case SYNCED:
                        baggage.setSyncStatus(ModelBaggage.SyncStatus.SYNCED_SENT);
                        break;
                    default:
                        baggage.setSyncStatus(ModelBaggage.SyncStatus.SYNCED);
                }
            }
            carDataToSend.setBaggage(baggageList);
            // A baggage request stays only while some visible bag has a request date. Otherwise
            // the assignee becomes -1, the flag and status are removed and the ticket state is
            // recomputed.
            if(carDataToSend.isBaggageRequested()){
                boolean visible = false;
                for(ModelBaggage baggage : baggageList){
                    if(baggage.isVisible() && baggage.getRequestDate() != null && !baggage.getRequestDate().isEmpty())
                        visible = true;
                }
                if(!visible){
                    carDataToSend.setAssignedBaggageEmployeeId(-1);
                    carDataToSend.setBaggageRequested(visible);
                    carDataToSend.removeStatus(CarData.CAR_STATUSES.BAGGAGE_REQUESTED);
                    carDataToSend.updateTicketState();
                }
            }
        }
		return carDataToSend;
	}

	private void removePendingBagsById(String id){
		// Schedulers.single() runs these deletions one after another off the UI thread; failures
		// are only logged.
		Completable.create(new CompletableOnSubscribe() {
			@Override
			public void subscribe(CompletableEmitter emitter) throws Exception {
				DatabaseHelper.getInstance((getActivity())).removePendingBagById(id);
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.single())
				.subscribe(new CompletableObserver() {
					@Override
					public void onSubscribe(Disposable d) {

					}

					@Override
					public void onComplete() {
						Log.d(TAG,"Pending bags with id: " + id + " removed");
					}

					@Override
					public void onError(Throwable e) {
						Log.d(TAG,Log.getStackTraceString(e));
					}
				});
	}

	private void addOfflineData(CarData carDataToSend){
		carDataToSend.setLocationGuid(CompanyData.getlocGUID());
		carDataToSend.setAreaId(CompanyData.getAreaId());
		// A dialog pin wins only when non-empty; null or "" falls back to the company pin.
		if(pin != null && pin.length() > 0)
			carDataToSend.setUser_pin(pin);
		else
			carDataToSend.setUser_pin(CompanyData.getPin());
		CarData offlineCarData = null;
		// Set when a car matched from the queue has already been saved
		boolean savedFromQueue = false;

		Log.v("id_test","addOfflineData");
		// When editing a car, its previous id and payments carry over to the data being sent.
		if(carData != null){
			carDataToSend.setPreviousCarId(carData.getPreviousCarId());
			carDataToSend.setPaymentList(carData.getPaymentList());
			if(carPaymentList != null) {
				for (ModelPaymentParameter carPayment : carPaymentList) {
					if (!carDataToSend.getPaymentList().contains(carPayment))
						carDataToSend.addToPaymentList(carPayment);
				}
			}
		}
		try{
			offlineCarData = CompanyData.getCarByTicket(carDataToSend.getTicketNo());
			// A match whose ticket is "-10" is redone by vticket when one is present.
			if(offlineCarData != null && offlineCarData.getTicketNo().equals("-10") && carDataToSend.getVTicket() != null && carDataToSend.getVTicket().length() > 0){
				offlineCarData = CompanyData.getCarByVTicket(carDataToSend.getVTicket());
			}
			if(offlineCarData == null)
				offlineCarData = CompanyData.getCarById(carDataToSend.getId());
			if(offlineCarData != null && carDataToSend.getId().equals(offlineCarData.getId()) && carDataToSend.getIdAsInt() > 0 && !offlineCarData.getvALDictCarStatusId().equals("64")){//offline car
				Log.v("Offline_test", "updating offline car, car found");
				offlineCarData.updateOfflineData(carDataToSend);
			}
			else {
				Log.v("id_test","carDataToSend id " + carDataToSend.getId() + " carData " + offlineCarData);
				// Only cars without a positive id (null, empty or negative) are added or merged
				// here.
				if(carDataToSend.getId() == null || carDataToSend.getId().length() == 0 || carDataToSend.getIdAsInt() < 0) {
					if (offlineCarData == null) {
						Log.v("Offline_test", "setting offline car, car not found");
						carDataToSend.setOfflineCarData();
						if (carData != null) {
							carDataToSend.setPaymentList(carData.getPaymentList());
							if(carPaymentList != null) {
								for (ModelPaymentParameter carPayment : carPaymentList) {
									if (!carDataToSend.getPaymentList().contains(carPayment))
										carDataToSend.addToPaymentList(carPayment);
								}
							}
						}
						//Check if processed by queue
						if (CompanyData.getAreaById(CompanyData.getAreaId()).isPGA()) {
							CarData carQueued = CompanyData.getQueuedCarByTicket(carDataToSend.getTicketNo());
							Log.v("id_test","queued " + carQueued);
							if(carQueued != null) {
								carDataToSend.queueId = carQueued.getId();
								carDataToSend.setGuid(carQueued.getGuid());

								CompanyData.getInstance().queuedCars.remove(carQueued);
								carQueued.updateData(carDataToSend);
								carQueued.setOfflineCarData();
								Log.v("id_test","queued iid " + carQueued.getId());
								DatabaseHelper.getInstance(getActivity()).newSaveCarData(carDataToSend);
								Log.v("id_test","queued iid " + carQueued.getId());
								carQueued.setId(carDataToSend.getId());
								Log.v("id_test","queued iid " + carQueued.getId());
								savedFromQueue = true;
								Log.v("OFFLINE_PPP", "queued guid " + carDataToSend.getGuid());
							}
							else{
								CompanyData.getInstance().cars.add(carDataToSend);
								CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
							}
						}
						else {
							Log.v("id_test","adding car " + carDataToSend);
							// This path guards against adding the same car twice; the PGA path
							// without a queue match does not.
							if(!CompanyData.getInstance().cars.contains(carDataToSend))
								CompanyData.getInstance().cars.add(carDataToSend);
							if(!CompanyData.getInstance().carsRequestedArray.contains(carDataToSend))
								CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
						}
					} else if (offlineCarData != null && offlineCarData.getIdAsInt() < 0) {
						Log.v("Offline_test", "updating offline car, car found id<0");
						offlineCarData.updateOfflineData(carDataToSend);
					}
					else if(offlineCarData.getvALDictCarStatusId().equals("64")){
						CarData carData = CompanyData.getQueuedCarByTicket(carDataToSend.getTicketNo());
						Log.v("id_test","queued found by id " + carData);
						if(carData != null) {
							carDataToSend.queueId = carData.getId();
							carDataToSend.setGuid(carData.getGuid());

							CompanyData.getInstance().queuedCars.remove(carData);
							carData.updateData(carDataToSend);
							carData.setOfflineCarData();
							Log.v("id_test","queued iid " + carData.getId());
							DatabaseHelper.getInstance(getActivity()).newSaveCarData(carDataToSend);
							Log.v("id_test","queued iid " + carData.getId());
							carData.setId(carDataToSend.getId());
							Log.v("id_test","queued iid " + carData.getId());
							savedFromQueue = true;
							Log.v("OFFLINE_PPP", "queued guid " + carDataToSend.getGuid());
						}
						else{
							CompanyData.getInstance().cars.add(carDataToSend);
							CompanyData.getInstance().carsRequestedArray.add(carDataToSend);
						}
					}
				}
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
		//Save in DB
		if(!savedFromQueue)
			DatabaseHelper.getInstance(getActivity()).newSaveCarData(carDataToSend);
		//Print ticket

		if((offlineCarData == null) || (type == 1 && carData != null && !(carDataToSend.ticketNo.equals(carData.ticketNo)))) {
			String cellPhone = carDataToSend.getCellPhoneNo();
			if ((cellPhone.equals("PAPER") || cellPhone.equals(MainScreenActivity.getResString(R.string.paper_upper_case)))) {
				if (CompanyData.getPrinterTicketText() != null) {
					if (TextUtils.isEmpty(carDataToSend.getTezCardAlphaCode()))
						((MainScreenActivity) getActivity()).onArrivalSuccess(offlineCarData, carDataToSend.ticketNo, false);
				}
			}
		}
		// Later edits and prints in this dialog refer to the car just sent.
		carData = carDataToSend;
		if(MainScreenActivity._instance.ticketsFragment != null)
			MainScreenActivity._instance.ticketsFragment.updateTickets();
		closeArrivalDialogFragment();
		if(MainScreenActivity._instance != null && CompanyData.isSearch())
			MainScreenActivity._instance.closeSearch();
	}

	}
