/*
 * Fetches the payment transactions for a batch of cars from the SOAP service on a background
 * thread, then merges them into the app's in-memory car records on the main thread. doInBackground
 * sends one request that carries every car id as a comma-separated string. It parses each returned
 * car entry's payments into ModelPaymentTransaction objects and stores them by position in
 * carPaymentList. onPostExecute walks the same carData list and, for each car still found, passes
 * its filled slot to syncPayments, clears the pending-update state and broadcasts the change
 * before handing the whole array to the callback. syncPayments is static, so it can also be called
 * directly with any car and received list.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class GetPaymentForCars extends AsyncTask<Void, Void, Boolean> {
    
	private static final String TAG = GetPaymentForCars.class.getSimpleName();
	private GetCarPaymentCallback callback;
	private static final String SOAP_ACTION = "http://tempuri.org/GetPaymentForCars";
	private static final String METHOD_NAME = "GetPaymentForCars";
	private final String URL = Config.getWsdl();
	private ArrayList<CarData> carData;
	private String pin;
	/**
	 * One list per car. Slot i is filled from the i-th car entry of the response, so the response
	 * is read as being in the same order as carData. Slots the response does not reach stay null,
	 * and onPostExecute skips them.
	 */
	private ArrayList<ModelPaymentTransaction>[] carPaymentList;
	
	public GetPaymentForCars(GetCarPaymentCallback callback, String pin, ArrayList<CarData> carData) {
        this.callback = callback;
        this.pin = pin;
        this.carData = carData;
        // Sized to the car list, so an empty carData gives a zero-length array.
        carPaymentList = new ArrayList[carData.size()];
        // This names the thread that constructs the task, not the AsyncTask worker thread that
        // later runs doInBackground.
        Thread.currentThread().setName(METHOD_NAME);
    }

    /**
     * Swaps the listener while the task may still be running, for example after the owning screen
     * is recreated. A null argument is ignored, so the previous callback stays attached.
     */
    public void updateCallback(GetCarPaymentCallback cb) {
        if (cb != null) {
            callback = cb;
        }
    }
    
	@Override
	protected void onPreExecute() {
		if (callback != null) {
            callback.onGetCarPaymentPreExecute();
        }
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);         	
			request.addProperty("locationGuid", CompanyData.getlocGUID());
        	request.addProperty("passwd", "SOAP_PASSWORD_PLACEHOLDER");
        	request.addProperty("deviceId", CompanyData.getDeviceId());
			request.addProperty("areaId",  CompanyData.getAreaId());

			// Joins the car ids with commas and no trailing separator, for example ids 5, 7 and 9
			// give "5,7,9". An empty carData sends an empty string.
			String carIds = "";
			for (int i = 0; i < carData.size(); i++) {
				if (carIds.length() == 0) {
					carIds = "" + carData.get(i).getId();
				} else {
					carIds += "," + carData.get(i).getId();
				}
			}
			request.addProperty("carsId", carIds);

			// A null pin passed to the constructor falls back to the globally stored pin.
			if (pin == null) {
				request.addProperty("pin", CompanyData.getPin());
			} else {
				request.addProperty("pin", pin);
			}


			request.addProperty("offCalculatedAmount", 1);

			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
			envelope.dotNet = true;
			envelope.setOutputSoapObject(request);
			ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout());
			androidHttpTransport.debug = true;
			androidHttpTransport.call(SOAP_ACTION, envelope);
			final SoapObject bodyResponse = (SoapObject) envelope.getResponse();
			Log.v(METHOD_NAME, "response received");
			SoapObject addData = (SoapObject)bodyResponse.getProperty("AddData");

			String status = bodyResponse.getPropertyAsString("Status");
			// Success requires both an "OK" Status and a StatusCode that ModelError maps to
			// SUCCESS. Any other combination returns false, and no car is touched.
			if (status.equals("OK")) {
				int statusCode = Integer.parseInt(addData.getPropertyAsString("StatusCode"));

				switch (ModelError.getErrorByCode(statusCode)) {
					case SUCCESS:
						// A response without PaymentCarList still counts as success. Every slot
						// stays null, so onPostExecute only clears the update state and
						// broadcasts.
						if (addData.hasProperty("PaymentCarList")) {
							SoapObject tmp = (SoapObject) addData.getProperty("PaymentCarList");
							for (int i = 0; i < tmp.getPropertyCount(); i++) {
								SoapObject tmp2 = (SoapObject) tmp.getProperty(i);
								carPaymentList[i] = new ArrayList<>();
								SoapObject carToc = (SoapObject) tmp2.getProperty("CarPaymentList");
								for (int j = 0; j < carToc.getPropertyCount(); j++) {
									SoapObject tmp3 = (SoapObject) carToc.getProperty(j);
									ModelPaymentTransaction pay = new ModelPaymentTransaction();
									// PreviousVALPricingDefId is set only when present, non-null
									// and all digits after trimming. For example " 42 " gives 42,
									// while a blank or "abc" leaves it unset.
									if(tmp3.hasProperty("PreviousVALPricingDefId")) {
										if (tmp3.getProperty("PreviousVALPricingDefId") != null) {
											String previousPriceId = tmp3.getPropertyAsString("PreviousVALPricingDefId");
											if (previousPriceId.trim().length() > 0 && TextUtils.isDigitsOnly(previousPriceId.trim())) {
												pay.setPreviousPricingId(Long.parseLong(previousPriceId.trim()));
											}
										}
									}
									pay.paymentTypeName = tmp3.getPropertyAsString("PaymentTypeName");
									// These fields are parsed without guards. A missing or
									// non-numeric value throws, the exception is caught below, and
									// the whole batch fails.
									pay.setPaymentTypeId(Integer.parseInt(tmp3.getPropertyAsString("PaymentType")));
									pay.setPaymentDefId(Long.parseLong(tmp3.getPropertyAsString("PaymentDefId")));
									pay.setAccountPaymentDefId(Long.parseLong(tmp3.getPropertyAsString("AccountPaymentDefId")));
									pay.setPaymentDefinition(ModelPayment.getPaymentByAccountDefId(pay.getAccountPaymentDefId()));
									pay.amount = Integer.parseInt(tmp3.getPropertyAsString("Amount"));
									pay.setId(Long.parseLong(tmp3.getPropertyAsString("CarPaymentId")));
									if (tmp3.hasProperty("CardType") && tmp3.getProperty("CardType") != null) {
										pay.setCreditCardType(tmp3.getPropertyAsString("CardType"));
									}

									if (tmp3.hasProperty("CardNo") && tmp3.getProperty("CardNo") != null) {
										pay.setCreditCardNumber(tmp3.getPropertyAsString("CardNo"));
									}

									if (tmp3.hasProperty("CardAuthCode") && tmp3.getProperty("CardAuthCode") != null) {
										pay.setCreditCardAuthCode(tmp3.getPropertyAsString("CardAuthCode"));
									}

									if (tmp3.hasProperty("IsPreAuth")) {
										pay.setPreAuthPayment(tmp3.getPropertyAsString("IsPreAuth").equals("1"));
									}

									// When the server omits this field, it defaults to 1.
									if (tmp3.hasProperty("GetForMarkAsPaidAfterAction") && tmp3.getPropertyAsString("GetForMarkAsPaidAfterAction") != null) {
										pay.setGetForMarkAsPaidAfterAction(Integer.parseInt(tmp3.getPropertyAsString("GetForMarkAsPaidAfterAction")));
									} else {
										pay.setGetForMarkAsPaidAfterAction(1);
									}

									if (tmp3.hasProperty("ConvenienceFee") && tmp3.getProperty("ConvenienceFee") != null) {
										pay.setConvenienceFee(Integer.parseInt(tmp3.getPropertyAsString("ConvenienceFee")));
									}

									if (tmp3.hasProperty("Tip") && tmp3.getProperty("Tip") != null) {
										pay.setServerTip(Integer.parseInt(tmp3.getPropertyAsString("Tip")));
									}

									pay.setPaymentAmountDiff(ModelPayment.FullPaymentType.getTypeByCode(Integer.parseInt(tmp3.getPropertyAsString("DictPaymentAmountDiff"))));
									// An empty or absent AndroidGuid leaves the transaction's guid
									// unset. That guid is later used to match offline payments and
									// photos.
									if(tmp3.getPropertySafelyAsString("AndroidGuid").length() > 0) {
										pay.setAndroidGuid(Long.parseLong(tmp3.getPropertySafelyAsString("AndroidGuid")));
									}
									// Reversibility is set only for an exact value of 1. Any other
									// number leaves the model's default.
									if (Integer.parseInt(tmp3.getPropertyAsString("CanReverse")) == 1) {
										pay.setCanReverse(true);
									}
									pay.timestamp = DateUtils.getNoZoneTimestamp(tmp3.getPropertyAsString("PaymentDate"), true);
									// A zone-free local timestamp is parsed first, and the
									// UTC-based value is derived from it.
									pay.timestampUTC = DateUtils.toServerTimeMillis(pay.timestamp);

									String couponId = "";
									if(tmp3.hasProperty("CouponId")) {
										couponId = tmp3.getPropertySafelyAsString("CouponId");
									}
									// A non-empty CouponId sets both the id and the coupon object
									// looked up from CompanyData.
									if ((couponId != null) && (couponId.length() > 0)) {
										pay.setCouponId(Long.parseLong(tmp3.getPropertyAsString("CouponId")));
										pay.setCoupon(CompanyData.getCouponById(Long.parseLong(couponId)));
									}
									
									if (tmp3.hasProperty("CarTaxes") && tmp3.getProperty("CarTaxes") != null) {
										SoapObject tmp4 = (SoapObject) tmp3.getProperty("CarTaxes");
										HashMap<Long, Integer> taxes = new HashMap<>();
										for (int k = 0; k < tmp4.getPropertyCount(); k++) {
											SoapObject carTax = (SoapObject) tmp4.getProperty(k);
											long taxId = 0;
											int taxAmount = 0;
											// A missing or non-digit tax id or amount falls back
											// to 0. Entries with the same id are summed, for
											// example two taxes with id 3 and amounts 100 and 50
											// give {3=150}. Entries without a valid id pool under
											// key 0.
											if (carTax.hasProperty("VALLocationTaxId") && carTax.getProperty("VALLocationTaxId") != null && !TextUtils.isEmpty(carTax.getPropertyAsString("VALLocationTaxId")) && TextUtils.isDigitsOnly(carTax.getPropertyAsString("VALLocationTaxId"))) {
												taxId = Long.parseLong(carTax.getPropertyAsString("VALLocationTaxId"));
											}
											
											if (carTax.hasProperty("Amount") && carTax.getProperty("Amount") != null  && !TextUtils.isEmpty(carTax.getPropertyAsString("Amount")) && TextUtils.isDigitsOnly(carTax.getPropertyAsString("Amount"))) {
												taxAmount = Integer.parseInt(carTax.getPropertyAsString("Amount"));
											}
											
											if (taxes.containsKey(taxId))
												taxAmount += taxes.get(taxId);
											
											taxes.put(taxId, taxAmount);
										}
										
										pay.setTaxes(taxes);
									}

									carPaymentList[i].add(pay);
								}
							}
						}

						return true;
					default: return false;
				}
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
	protected void onPostExecute(Boolean success) {
		if (success) {
			for (int i = 0; i < carData.size(); i++) {
				// Looks up the live car record by id across all cars. The entries held by this
				// task may be different objects from the ones the app currently uses.
				CarData car = CompanyData.getCarByIdAllCars(carData.get(i).getId());
				if (car != null) {
					if (carPaymentList[i] != null) {
						syncPayments(car, carPaymentList[i]);
					}
					car.updatePayment = false;
					CompanyData.removeTicketFromUpdatePayments(carData.get(i));
					if (MainScreenActivity._instance != null)
						CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(MainScreenActivity._instance.getApplicationContext(), car.getId());
				} else {
					// The car no longer exists locally, so only its pending-update entry is
					// dropped, and any exception from that is ignored.
					try {
						CompanyData.removeTicketFromUpdatePayments(carData.get(i));
					} catch (Exception e) {}
				}
			}

			if (callback != null) {
				// The callback receives the raw array, so it must handle null slots for cars the
				// response did not cover.
				callback.onGetCarPaymentSuccess(carPaymentList);
			}
		} else {
			if (callback != null) {
				callback.onGetCarPaymentFailure(new Exception("Error"));
			}
		}
		super.onPostExecute(success);
	}

	/**
	 * Merges receivedList into the car's payment list by payment id, where an id of 0 marks a
	 * payment created offline. When the car has no local payments, it adopts the received list.
	 * Otherwise it updates matching payments, swaps offline payments for their server versions,
	 * drops local payments the server no longer returns and appends new server payments.
	 */
	public static void syncPayments(CarData car, ArrayList<ModelPaymentTransaction> receivedList) {
		/*
		 *  refresh the payments of the car currently held by the printer with the received values
		 */
		if (CompanyData.getPrinter() != null && CompanyData.getPrinter().carData != null && car.getGuid() == CompanyData.getPrinter().carData.getGuid()) {
			for (ModelPaymentTransaction receivedPayment : receivedList) {
				for (ModelPaymentTransaction loaclPayment : car.getPaymentList()) {
					if (loaclPayment.getId() == receivedPayment.getId()) {
						loaclPayment.setPreAuthPayment(receivedPayment.isPreAuthPayment());
						loaclPayment.setAmount(receivedPayment.getAmount());
						loaclPayment.setCreditCardType(receivedPayment.getCreditCardType());
						loaclPayment.setCreditCardNumber(receivedPayment.getCreditCardNumber());
						loaclPayment.setCreditCardAuthCode(receivedPayment.getCreditCardAuthCode());
					}
				}
			}
		}

		// Despite its name, removeList ends up holding the server payments to append. tmpList is
		// reused for two different purposes below.
		ArrayList<ModelPaymentTransaction> removeList = new ArrayList<>(), tmpList = new ArrayList<>(), tmpAdded = new ArrayList<>();

		// With no local payments, the received list object itself becomes the car's list. Offline
		// photos stored under each payment's Android guid are repointed to the server id, and the
		// merge steps are skipped.
		if (car.getPaymentList().size() == 0) {
			car.setPaymentList(receivedList);
			car.updatePayments();

			for(ModelPaymentTransaction payment : receivedList) {
				if(CompanyData.getDatabaseInstance() != null) {
					ModelOfflinePhoto modelPhoto = CompanyData.getDatabaseInstance().getPaymentPhotoByAndroidGuid(payment.getAndroidGuid());
					if(modelPhoto != null) {
						modelPhoto.setModelObjectId(payment.getId());
						CompanyData.getDatabaseInstance().updateOfflinePhoto(modelPhoto);
					}
				}
			}

			return;
		}

		// Starts with every received payment. It is narrowed below to payments whose ids are not
		// yet known locally, which are the candidates to replace offline entries.
		tmpAdded.addAll(receivedList);

		/**
		 * update local payments with the received values
		 */

		for (ModelPaymentTransaction receivedPayment : receivedList) {
			for (ModelPaymentTransaction loaclPayment : car.getPaymentList()) {
				if (loaclPayment.getId() == receivedPayment.getId()) {
					loaclPayment.setPreAuthPayment(receivedPayment.isPreAuthPayment());
					loaclPayment.setAmount(receivedPayment.getAmount());
					loaclPayment.setCreditCardType(receivedPayment.getCreditCardType());
					loaclPayment.setCreditCardNumber(receivedPayment.getCreditCardNumber());
					loaclPayment.setCreditCardAuthCode(receivedPayment.getCreditCardAuthCode());
				}
			}
		}

		// Collects the received payments whose id already exists locally, so they can be removed
		// from the replacement candidates.
		for (ModelPaymentTransaction receivedPayment : receivedList) {
			for (ModelPaymentTransaction loaclPayment : car.getPaymentList()) {
				if (loaclPayment.getId() == receivedPayment.getId()) {
					tmpList.add(receivedPayment);
				}
			}
		}

		/**
		 * keep only received payments not yet known locally
		 */

		tmpAdded.removeAll(tmpList);

		/**
		 * replace offline payments with their server counterparts
		 */

		for (int i = 0; i < car.getPaymentList().size(); i++) {
			// An offline payment (id 0) is matched to a server payment by its Android guid when it
			// has one. Otherwise it is matched by amount and payment type name among the
			// not-yet-known payments.
			ModelPaymentTransaction android = null;
			ModelPaymentTransaction pay = car.getPaymentList().get(i);
			if (pay.getId() == 0) {
				if (pay.getAndroidGuid() > 0) {
					android = ModelPaymentTransaction.findTransactionByAndroidGuid(tmpAdded, pay.getAndroidGuid());
				} else {
					android = ModelPaymentTransaction.findTransactionByCriteria(tmpAdded, true, pay.amount, pay.paymentTypeName);
				}
			}
			// On a match, the photo stored under the Android guid is linked to the server id. The
			// server object then takes the offline entry's place, and it is removed from the
			// candidates so it cannot match a second offline payment.
			if (android != null) {
				if(CompanyData.getDatabaseInstance() != null) {
					ModelOfflinePhoto modelPhoto = CompanyData.getDatabaseInstance().getPaymentPhotoByAndroidGuid(android.getAndroidGuid());
					if(modelPhoto != null) {
						modelPhoto.setModelObjectId(android.getId());
						CompanyData.getDatabaseInstance().updateOfflinePhoto(modelPhoto);
					}
				}
				pay = car.getPaymentList().get(i);
				int index = car.getPaymentList().indexOf(pay);
				car.getPaymentList().set(index, android);
				tmpAdded.remove(android);
			}
		}

		/**
		 * remove local payments no longer on the server; offline payments (id 0) stay
		 */
		tmpList.clear();

		// For example, local ids {0, 11, 12} and received ids {11, 13} put 12 on the removal list.
		// The 0 entry stays because it was not matched to a server payment.
		for (ModelPaymentTransaction localPay : car.getPaymentList()) {
			boolean contains = false;
			for (ModelPaymentTransaction servicePay : receivedList) {
				if (localPay.getId() == servicePay.getId()) {
					contains = true;
				}
			}
			if (!contains && localPay.getId() != 0) {
				tmpList.add(localPay);
			}
		}

		car.getPaymentList().removeAll(tmpList);

		/**
		 * add payments that are new on the server
		 */
		removeList.clear();
		// Continuing the example, 13 is appended. A server payment that already replaced an
		// offline entry has its id present, so it is not added twice.
		for (ModelPaymentTransaction servicePay : receivedList) {
			boolean contains = false;
			for (ModelPaymentTransaction localPay : car.getPaymentList()) {
				if(localPay.getId() == servicePay.getId()) {
					contains = true;
				}
			}
			if(!contains) {
				removeList.add(servicePay);
			}
		}

		car.getPaymentList().addAll(removeList);
		// After the list has changed, the car recomputes its payment state and then its amount
		// total.
		car.updatePayments();

		car.getAmountTotal();
	}

	/**
	 * onGetCarPaymentPreExecute and the result methods are called on the main thread from
	 * onPreExecute and onPostExecute. A failure always passes a generic exception, not the one
	 * that was caught.
	 */
	public interface GetCarPaymentCallback {
		void onGetCarPaymentPreExecute();
		void onGetCarPaymentSuccess(ArrayList<ModelPaymentTransaction>[] carData);
		void onGetCarPaymentFailure(Exception e);
	}
}
