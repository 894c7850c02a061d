/*
 * Collects a hotel room number and guest last name (plus a parker last name when that row is
 * shown) in a dialog-styled screen, shows the amount to charge, and returns a filled
 * ModelPaymentParameter to the caller through setResult. The nested BillToRoomOperaIntent builds
 * the starting payment parameter and, as a side effect, stores the car in the static carData
 * field, which onCreate needs or it finishes at once. When Done passes validation, either a
 * CheckIntegrationGuest task is started, tagged with androidGuid, or finalize runs directly. Task
 * results come back through the callback methods or as EventBus events matched on that tag. Errors
 * travel as a private ErrorEvent posted on EventBus and are shown in tvMessage. finalize fills the
 * parameter, saves it according to the arrival and checkout flags, and closes the screen.
 */
package k2m.koli;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.model.BillToRoomOperaClient;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.task.CheckIntegrationGuest;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class BillToRoomOperaActivity extends MainFragmentActivity implements CheckIntegrationGuest.CheckIntegrationGuestCallback {
	public static final String KEY_SIS_PAYMENT_PARAMETER = "KEY_SIS_PAYMENT_PARAMETER";
	public static final String KEY_SIS_ANDROID_GUID = "KEY_SIS_ANDROID_GUID";

	private ModelPaymentParameter modelPaymentParameter;
	/**
	 * Taken from the launching intent both on first start and on recreation, so it is not put into
	 * the saved state.
	 */
	public ModelPayment payment;

	private TextView tvTotal, tvMessage;

	private EditText etRoomNumber, etLastNameRoom, etLastNameParker;

	private boolean checkout;
        private boolean arrival;

	/**
	 * Static car shared with BillToRoomOperaIntent, which sets it before launch; every method here
	 * reads or changes this one object.
	 */
	public static CarData carData;

	private LinearLayout llLastNameParker;

	/**
	 * Static so the running task outlives a recreated activity; onResume points its callback at
	 * the current instance.
	 */
	private static CheckIntegrationGuest checkIntegrationGuest;

	/**
	 * Tag sent with the guest check and compared in onAndroidActions, so results tagged for
	 * another request are ignored; it is kept in the saved state so a recreated screen still
	 * matches.
	 */
	private long androidGuid;

	/**
	 * Payload for error messages posted on EventBus; onErrorMessage receives it on this activity.
	 */
	private class ErrorEvent {
		private String message;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(Config.getThemeDialog());
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.bill_to_room_opera);

		// Portrait is locked only on smartphones and never on API level 26
		// (Build.VERSION_CODES.O).
		if (MainScreenActivity.smartphone) {
			if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}

		if (null == savedInstanceState) {
			payment = BillToRoomOperaIntent.getPayment(getIntent());
			modelPaymentParameter = BillToRoomOperaIntent.getPaymentParameter(getIntent());
			arrival = BillToRoomOperaIntent.isArrival(getIntent());
                        checkout = BillToRoomOperaIntent.isCheckout(getIntent());
		} else {
			payment = BillToRoomOperaIntent.getPayment(getIntent());
			modelPaymentParameter = savedInstanceState.getParcelable(KEY_SIS_PAYMENT_PARAMETER);
			arrival = savedInstanceState.getBoolean(BillToRoomOperaIntent.KEY_ARRIVAL);
			checkout = savedInstanceState.getBoolean(BillToRoomOperaIntent.KEY_CHECKOUT);
			androidGuid = savedInstanceState.getLong(KEY_SIS_ANDROID_GUID);
		}

		// Without the static car there is nothing to bill, so the screen closes before any view is
		// bound.
		if (null == carData) {
			finish();
			return;
		}

		String ticketId = "";
		// A ticket number of "-10" is skipped like a null one, and the virtual ticket is used
		// instead; with neither, the header shows only the payment name.
		if (carData.getTicketNo() != null && !carData.getTicketNo().equals("-10")) {
			ticketId = carData.getTicketNo();
		} else if (carData.getVTicket() != null) {
			ticketId = carData.getVTicket();
		}

		TextView tvHeader = (TextView) findViewById(R.id.header);
		tvHeader.setText(payment.getName() + "    " + ticketId);
		Utils.textViewGradient(tvHeader);

		llLastNameParker = (LinearLayout) findViewById(R.id.llLastNameParker);

		etRoomNumber = (EditText) findViewById(R.id.etRoomNumber);
		etLastNameRoom = (EditText) findViewById(R.id.etLastNameRoom);
		etLastNameParker = (EditText) findViewById(R.id.etLastNameParker);
		tvMessage = (TextView) findViewById(R.id.tvMessage);

		tvTotal = (TextView) findViewById(R.id.tvTotal);
		TextView tvTotalLabel = (TextView) findViewById(R.id.tvTotalLabel);

                if (BillToRoomOperaIntent.isFromWCB(getIntent())) {
                    tvTotalLabel.setText(R.string.hot_car_wcb_payment_amount_for_24h);
                }
		
		// The parker last-name row is hidden when the company has no LAST_NAME arrival item, or
		// when the car already has a customer name.
		if (null == CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.LAST_NAME)) {
			llLastNameParker.setVisibility(View.GONE);
		} else if (!TextUtils.isEmpty(carData.getCustomerName())) {
			llLastNameParker.setVisibility(View.GONE);
		}

		findViewById(R.id.btDone).setOnClickListener(onDoneClickListener);

		findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close(v);
			}
		});

                // Three ways to show the total: the passed amount for the WCB flow, an amount
                // rebuilt from the car's pricing when the checkout amount left is negative, and
                // otherwise the amount the intent computed.
                if (BillToRoomOperaIntent.isFromWCB(getIntent())) {
                    tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(modelPaymentParameter.getRealChargedAmount()));
                } else if (carData.getCheckoutAmountLeft() < 0 && null != carData.getPricing()) {
                        ModelPrice pricing = carData.getPricing();

                        // Base amount by pricing type: the first price step for flat fee and type
                        // 1, the first step of today's weekday table for type 3, and car-provided
                        // amounts for types 2, 4 and 5; any other type starts at 0.
                        int amount = 0;
                        if (pricing.isFlatFee()) {
                                amount = pricing.getPriceSteps().get(0).getValue();
                        } else if (pricing.getPricingType() == 1) {
                                if (null != pricing.getPriceSteps() && pricing.getPriceSteps().size() > 0) {
                                        amount = pricing.getPriceSteps().get(0).getValue();
                                }
                        } else if (pricing.getPricingType() == 3) {
                                // The weekday comes from server time in the location's time zone;
                                // if the lookup throws, the amount stays 0 and only active
                                // services and payments change it.
                                Calendar calendar = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
                                calendar.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());
                                try {
                                        amount = pricing.getPriceStepsForDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)).getPriceSteps().get(0).getValue();
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        } else if (pricing.getPricingType() == 2) {
                                amount = BillToRoomOperaActivity.carData.getAmountPeriodPricing2ForArrival();
                        } else if (pricing.getPricingType() == 4) {
                                amount = BillToRoomOperaActivity.carData.getAmountLeft();
                        } else if (pricing.getPricingType() == 5) {
                                amount = BillToRoomOperaActivity.carData.getAmountLeft();
                        }


                        // Active services (status > 0) are added and earlier car payments
                        // subtracted, e.g. step 1500 + service 300 - payment 500 = 1300 shown.
                        if (null != BillToRoomOperaActivity.carData) {
                                for (ModelAdditionalService modelAdditionalService : BillToRoomOperaActivity.carData.getAdditionalServices()) {
                                        if (modelAdditionalService.getStatus() > 0) {
                                                amount += modelAdditionalService.getPrice();
                                        }
                                }

                                if (BillToRoomOperaActivity.carData.carPaymentList != null && BillToRoomOperaActivity.carData.carPaymentList.size() > 0) {
                                        for (ModelPaymentParameter modelPaymentParameter : BillToRoomOperaActivity.carData.carPaymentList) {
                                                amount -= modelPaymentParameter.getAmount();
                                        }
                                }
                        }

                        tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(amount));
                } else {
                        int realChargedAmount = modelPaymentParameter.getRealChargedAmount();

                        tvTotal.setText(PriceUtils.INSTANCE.priceToDisplay(realChargedAmount));
                }

		// Pre-fills the room guest name from the stored hotel guest name; failing that, it uses
		// the customer name, but only when the parker row is hidden.
		if (!TextUtils.isEmpty(carData.getHotelGuestName())) {
			etLastNameRoom.setText(carData.getHotelGuestName());
		} else if (llLastNameParker.getVisibility() == View.GONE && !TextUtils.isEmpty(carData.getCustomerName())) {
			etLastNameRoom.setText(carData.getCustomerName());
		}

		// Pre-fills the room number from the hotel guest data first, then from the car's own room
		// number.
		if (!TextUtils.isEmpty(carData.getHotelGuestRoomNumber())) {
			etRoomNumber.setText(carData.getHotelGuestRoomNumber());
		} else if (!TextUtils.isEmpty(carData.getRoomNumber())) {
			etRoomNumber.setText(carData.getRoomNumber());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The payment is left out here because onCreate reads it from the intent again.
		outState.putParcelable(KEY_SIS_PAYMENT_PARAMETER, modelPaymentParameter);
		outState.putBoolean(BillToRoomOperaIntent.KEY_CHECKOUT, checkout);
		outState.putBoolean(BillToRoomOperaIntent.KEY_ARRIVAL, arrival);
		outState.putLong(KEY_SIS_ANDROID_GUID, androidGuid);

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration lasts from onStart to onStop, so events posted while the screen is stopped
		// do not reach it.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onResume() {
		// Rebinds a task started by an earlier instance of this screen to this one, so its
		// callbacks update the visible UI.
		if (checkIntegrationGuest != null) {
			checkIntegrationGuest.setCallback(this);
		}
		super.onResume();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	private View.OnClickListener onDoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Checks run in order (parker name when shown, room number, room guest name), and only
			// the first empty field is reported.
			tvMessage.setText("");

			if (llLastNameParker.getVisibility() == View.VISIBLE && TextUtils.isEmpty(etLastNameParker.getText().toString())) {
				tvMessage.setText(String.format(getString(R.string.bill_to_room_validation), getString(R.string.bill_to_room_last_name_of_parker)));
			} else if (TextUtils.isEmpty(etRoomNumber.getText().toString())) {
				tvMessage.setText(String.format(getString(R.string.bill_to_room_validation), getString(R.string.bill_to_room_room_number)));
			} else if (TextUtils.isEmpty(etLastNameRoom.getText().toString())) {
				tvMessage.setText(String.format(getString(R.string.bill_to_room_validation), getString(R.string.bill_to_room_last_name_on_room)));
			} else {
				// With the integration on, the guest is looked up remotely using a fresh tag taken
				// from server time; otherwise the typed values go straight to finalize with an
				// empty reservation number.
				if (CompanyData.isOperaEnabled()) {
					androidGuid = DateUtils.getCurrentServerTimeMillis();

					checkIntegrationGuest = new CheckIntegrationGuest(BillToRoomOperaActivity.this,
							etRoomNumber.getText().toString(), etLastNameRoom.getText().toString(), androidGuid, true);
					checkIntegrationGuest.execute();
				} else {
					BillToRoomOperaClient billToRoomOperaClient = new BillToRoomOperaClient(etRoomNumber.getText().toString(), "");
					billToRoomOperaClient.setCustomerLastName(etLastNameRoom.getText().toString());

					BillToRoomOperaActivity.this.finalize(billToRoomOperaClient);
				}
			}
		}
	};

	public void close(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etRoomNumber.getWindowToken(), 0);

		finish();
	}

	@Override
	public void onCheckIntegrationGuestPreExecute() {
		// The progress dialog shown here is hidden again by the success callback, by
		// onAndroidActions and by onErrorMessage.
		Utils.showProgressDialog(BillToRoomOperaActivity.this, getString(R.string.synchronizing_data), getString(R.string.please_wait));
	}

	@Override
	public void onCheckIntegrationGuestErrorWait() {
		// After 60000 ms (one minute) posts a "guest not found" error through EventBus, which
		// hides the progress dialog and shows the message.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ErrorEvent errorEvent = new ErrorEvent();
				errorEvent.message = getString(R.string.bill_to_room_guest_not_found);
				EventBus.getDefault().post(errorEvent);
			}
		}, 60000);
	}

	@Override
	public void onCheckIntegrationGuestError(ModelError error) {
		ErrorEvent errorEvent = new ErrorEvent();

		// Only disabled charging and guest not found keep their own text; every other error is
		// shown as a connection error.
		if (error == ModelError.DISABLED_OPERA_CHARGING || error == ModelError.OPERA_GUEST_NOT_FOUND) {
			errorEvent.message = error.getText(BillToRoomOperaActivity.this);
		} else {
			errorEvent.message = ModelError.CONNECTION_ERROR.getText(BillToRoomOperaActivity.this);
		}

		EventBus.getDefault().post(errorEvent);
	}

	@Override
	public void onCheckIntegrationGuestSuccess(BillToRoomOperaClient billToRoomOperaClient) {
		Utils.hideProgressDialog(BillToRoomOperaActivity.this);

		finalize(billToRoomOperaClient);
	}

	/**
	 * Copies room and reservation into the parameter, fills in a missing guest last name from the
	 * parker field or the car's customer name, and writes room and name onto the static car and
	 * onto the matching car held in CompanyData.
	 */
	private ModelPaymentParameter generateParameter(BillToRoomOperaClient billToRoomOperaClient) {
		modelPaymentParameter.setRoomNumber(billToRoomOperaClient.getRoomNumber());
		modelPaymentParameter.setReservationNumber(billToRoomOperaClient.getReservationNumber());

		if (TextUtils.isEmpty(billToRoomOperaClient.getCustomerLastName())) {
			if (llLastNameParker.getVisibility() == View.VISIBLE) {
				billToRoomOperaClient.setCustomerLastName(etLastNameParker.getText().toString());
			} else {
				billToRoomOperaClient.setCustomerLastName(carData.getCustomerName());
			}
		}

		// The parker name is saved on the car and the parameter only when its row is shown;
		// otherwise both keep their values.
		if (llLastNameParker.getVisibility() == View.VISIBLE) {
			carData.setCustomerName(etLastNameParker.getText().toString());
			modelPaymentParameter.setParkerLastName(carData.getCustomerName());
		}

		carData.setRoomNumber(etRoomNumber.getText().toString());

		// The static car is not assumed to be the one held in CompanyData, so the matching car is
		// looked up by id and updated too.
		CarData carData2 = CompanyData.getCarById(carData.getId());
		if (carData2 != null) {
			if (llLastNameParker.getVisibility() == View.VISIBLE) {
				carData2.setCustomerName(etLastNameParker.getText().toString());
			}
			carData2.setRoomNumber(etRoomNumber.getText().toString());
			carData2.setHotelGuestName(billToRoomOperaClient.getCustomerLastName());
		}

		modelPaymentParameter.setCustomerLastName(billToRoomOperaClient.getCustomerLastName());
		return modelPaymentParameter;
	}

	@Subscribe
	public void onAndroidActions(BillToRoomOperaClient result) {
		// An empty or room-less result is reported as "guest not found" before its tag is
		// compared, so this happens whatever request it answers.
		if (result == null || TextUtils.isEmpty(result.getRoomNumber())) {
			ErrorEvent errorEvent = new ErrorEvent();
			errorEvent.message = getString(R.string.bill_to_room_guest_not_found);
			EventBus.getDefault().post(errorEvent);
			return;
		}
		if (result.getAndroidGuid() != androidGuid) return;
		Utils.hideProgressDialog(BillToRoomOperaActivity.this);
		finalize(result);
	}

	@Subscribe
	public void onErrorMessage(ErrorEvent errorEvent) {
		// If showing the message in the dialog throws, it is shown as a toast instead.
		try {
			Utils.hideProgressDialog(BillToRoomOperaActivity.this);
			tvMessage.setText(errorEvent.message);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, errorEvent.message, Toast.LENGTH_SHORT).show();
		}
	}

	public void finalize(BillToRoomOperaClient billToRoomOperaClient) {
		// Timestamps are refreshed on every call, in UTC and in location time.
		modelPaymentParameter.timestampUTC = DateUtils.getCurrentServerTimeMillis();
		modelPaymentParameter.timestamp = DateUtils.toLocationTimeMillis(modelPaymentParameter.timestampUTC);
		// Everything else runs only while the parameter has no room number; generateParameter sets
		// one, so a later call only updates the timestamps.
		if (modelPaymentParameter.getRoomNumber() == null) {


			modelPaymentParameter = generateParameter(billToRoomOperaClient);

			if (arrival || checkout) {

                                // A checkout payment is saved offline as checkout, added to the
                                // car's payments and taken off the checkout amount left (e.g. 2000
                                // - 500 = 1500), and then a car-updated broadcast is sent.
                                if (checkout) {
                                    modelPaymentParameter.setCheckoutPayment(true);

                                    modelPaymentParameter.saveOfflineCheckout(this);
                                    BillToRoomOperaActivity.carData.getPaymentList().add(modelPaymentParameter);
                                    carData.setCheckoutAmountLeft(carData.getCheckoutAmountLeft() - modelPaymentParameter.getAmount());

                                    CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(this, carData.getId());
                                } else if (!BillToRoomOperaIntent.isFromWCB(getIntent()) && carData.getCheckoutAmountLeft() < 0 && null != carData.getPricing()) {
                                        ModelPrice pricing = carData.getPricing();

                                        int amount = 0;
                                        if (pricing.isFlatFee()) {
                                                amount = pricing.getPriceSteps().get(0).getValue();
                                        } else if (pricing.getPricingType() == 1) {
                                                if (null != pricing.getPriceSteps() && pricing.getPriceSteps().size() > 0) {
                                                        amount = pricing.getPriceSteps().get(0).getValue();
                                                }
                                        } else if (pricing.getPricingType() == 3) {
                                                Calendar calendar = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
                                                calendar.setTimeInMillis(DateUtils.getCurrentServerTimeMillis());
                                                try {
                                                        amount = pricing.getPriceStepsForDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)).getPriceSteps().get(0).getValue();
                                                } catch (Exception e) {
                                                        e.printStackTrace();
                                                }
                                        } else if (pricing.getPricingType() == 2) {
                                                amount = BillToRoomOperaActivity.carData.getAmountPeriodPricing2ForArrival();
                                        } else if (pricing.getPricingType() == 4) {
                                                amount = BillToRoomOperaActivity.carData.getAmountLeft();
                                        } else if (pricing.getPricingType() == 5) {
                                                amount = BillToRoomOperaActivity.carData.getAmountLeft();
                                        }

                                        if (null != BillToRoomOperaActivity.carData) {
                                                for (ModelAdditionalService modelAdditionalService : BillToRoomOperaActivity.carData.getAdditionalServices()) {
                                                        if (modelAdditionalService.getStatus() > 0) {
                                                                amount += modelAdditionalService.getPrice();
                                                        }
                                                }

                                                if (BillToRoomOperaActivity.carData.carPaymentList != null && BillToRoomOperaActivity.carData.carPaymentList.size() > 0) {
                                                        for (ModelPaymentParameter modelPaymentParameter : BillToRoomOperaActivity.carData.carPaymentList) {
                                                                amount -= modelPaymentParameter.getAmount();
                                                        }
                                                }
                                        }

                                        modelPaymentParameter.setRealChargedAmount(amount);
                                }

			} else {
				// Plain payments, neither arrival nor checkout, are saved offline here.
				modelPaymentParameter.saveOffline(this);
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(etRoomNumber.getWindowToken(), 0);

			// The parameter goes back on the launching intent under
			// "KEY_INTENT_EXTRA_PAYMENT_PARAMETER".
			setResult(RESULT_OK, getIntent().putExtra("KEY_INTENT_EXTRA_PAYMENT_PARAMETER", modelPaymentParameter));
			finish();
		}
	}

        /**
         * Launch intent that also prepares the payment parameter and sets the static car, so it
         * must be built for the car being billed just before starting the screen.
         */
        public static class BillToRoomOperaIntent extends Intent {
		private static final String KEY_MODEL_PAYMENT = "KEY_SIS_MODEL_PAYMENT";
                private static final String KEY_CHECKOUT = "KEY_CHECKOUT";
                private static final String KEY_ARRIVAL = "KEY_ARRIVAL";
                private static final String KEY_FROM_WCB = "KEY_FROM_WCB";

		/**
		 * Non-money payments charge PricingCalculations.getNetAmountLeft; money payments charge
		 * the checkout amount left, or amountLeft when that is negative (e.g. -1 gives
		 * amountLeft).
		 */
		public BillToRoomOperaIntent(Context packageContext, ModelPayment payment, CarData carData, String empPin,
                                         boolean checkout, boolean isArrival) {
			super(packageContext, BillToRoomOperaActivity.class);
			putExtra(KEY_MODEL_PAYMENT, payment);
                        putExtra(KEY_CHECKOUT, checkout);
                        putExtra(KEY_ARRIVAL, isArrival);

			ModelPaymentParameter modelPaymentParameter = new ModelPaymentParameter();
			modelPaymentParameter.setPaymentType(payment.getPaymentType());
			modelPaymentParameter.setPaymentDefId(payment.getId());
			modelPaymentParameter.setPaymentType(payment.getPaymentType());
			modelPaymentParameter.setFullPayment(0);

                        // The car id is parsed as a long only for non-arrival payments, so there
                        // it must be numeric.
                        if (!isArrival) {
                                modelPaymentParameter.setCarId(Long.parseLong(carData.getId()));
                        }

			modelPaymentParameter.paymentTypeName = payment.getName();

			modelPaymentParameter.setEmpPin(empPin);

                        int netAmount = carData.getCheckoutAmountLeft() < 0 ? carData.getAmountLeft() : carData.getCheckoutAmountLeft();
                        modelPaymentParameter.setRealChargedAmount(
                                !payment.isMoneyPayment() ? PricingCalculations.getNetAmountLeft(carData) : netAmount
                        );

			putExtra(KEY_SIS_PAYMENT_PARAMETER, modelPaymentParameter);

			BillToRoomOperaActivity.carData = carData;
		}

                /**
                 * Variant for the WCB flow: a non-negative amount is charged as given; a negative
                 * one is replaced by amountLeft for money payments or by the net amount left
                 * otherwise.
                 */
                public BillToRoomOperaIntent(Context packageContext, ModelPayment payment, CarData carData, String empPin,
                                             boolean checkout, boolean isArrival, boolean isFromWCB, int amount) {
                        super(packageContext, BillToRoomOperaActivity.class);
                        putExtra(KEY_MODEL_PAYMENT, payment);
                        putExtra(KEY_CHECKOUT, checkout);
                        putExtra(KEY_ARRIVAL, isArrival);

                        ModelPaymentParameter modelPaymentParameter = new ModelPaymentParameter();
                        modelPaymentParameter.setPaymentType(payment.getPaymentType());
                        modelPaymentParameter.setPaymentDefId(payment.getId());
                        modelPaymentParameter.setPaymentType(payment.getPaymentType());
                        modelPaymentParameter.setFullPayment(0);

                        if (!isArrival) {
                                modelPaymentParameter.setCarId(Long.parseLong(carData.getId()));
                        }

                        modelPaymentParameter.paymentTypeName = payment.getName();

                        modelPaymentParameter.setEmpPin(empPin);

                        if (amount < 0) {
                                amount = payment.isMoneyPayment() ? carData.getAmountLeft() :  PricingCalculations.getNetAmountLeft(carData);
                        }

                        modelPaymentParameter.setRealChargedAmount(amount);

                        putExtra(KEY_SIS_PAYMENT_PARAMETER, modelPaymentParameter);
                        // This flag makes onCreate show the passed amount under the 24-hour label
                        // and skips the arrival recalculation in finalize.
                        putExtra(KEY_FROM_WCB, isFromWCB);

                        BillToRoomOperaActivity.carData = carData;
                }

		public static ModelPayment getPayment(Intent intent) {
			return intent.getParcelableExtra(KEY_MODEL_PAYMENT);
		}

		public static ModelPaymentParameter getPaymentParameter(Intent intent) {
			return intent.getParcelableExtra(KEY_SIS_PAYMENT_PARAMETER);
		}

                /**
                 * Each flag reads as false when its extra is missing, as with the first
                 * constructor, which never sets KEY_FROM_WCB.
                 */
                public static boolean isCheckout(Intent intent) {
                        return intent.getBooleanExtra(KEY_CHECKOUT, false);
                }

                public static boolean isArrival(Intent intent) {
                        return intent.getBooleanExtra(KEY_ARRIVAL, false);
                }

                public static boolean isFromWCB(Intent intent) {
                    return intent.getBooleanExtra(KEY_FROM_WCB, false);
                }
	}
}
