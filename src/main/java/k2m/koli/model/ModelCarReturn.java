/*
 * Collects the data for checking a car out and turns it into a SOAP CheckOutWithData request, both
 * for a live call and for later replay from an offline queue. The caller fills the charge and tax
 * tables with setChargeCalculationsToSend, then either sends getSoapObject directly or calls
 * saveOffline. saveOffline updates the car's state in memory, stores this object in the car_return
 * table, and queues a CHECKOUT ModelOfflineRequest keyed to the stored row. getSoapObject sends
 * the guid creation time as an age in seconds, adds the car's stored payments, and adds one charge
 * entry, with its taxes, for each row of the charge table. Only the PIN and car condition travel
 * through a Parcel.
 */
package k2m.koli.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.task.MarkedCarAsPaidWithPayment;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "car_return")
public class ModelCarReturn implements Parcelable, ModelOfflineInteface {

	public static final String METHOD_NAME = "CheckOutWithData";
	public static final String SOAP_ACTION = "http://tempuri.org/"
			+ METHOD_NAME;

	public ModelCarReturn() {
	}

	/**
	 * Reads fields in the order writeToParcel writes them: the PIN, then a marker int, where -1
	 * means the condition was null and any other value means a condition string follows.
	 */
	public ModelCarReturn(Parcel in) {
		empPin = in.readString();
		if (in.readInt() != -1)
			carCondition = in.readString();
		else
			carCondition = null;
	}


	public long getCarId() {
		return carId;
	}

	public void setCarId(long carId) {
		this.carId = carId;
	}

	public static final Parcelable.Creator<ModelCarReturn> CREATOR = new Parcelable.Creator<ModelCarReturn>() {
		public ModelCarReturn createFromParcel(Parcel in) {
			return new ModelCarReturn(in);
		}

		public ModelCarReturn[] newArray(int size) {
			return new ModelCarReturn[size];
		}
	};

	@DatabaseField(generatedId = true)
	private int dbId;
	/**
	 * Not a database column; the car id lives only in memory and is copied into the
	 * ModelOfflineRequest by saveOffline.
	 */
	private long carId;
	
	@DatabaseField
	private String carCondition;
	
	/**
	 * Each row holds five values: index 0 TaxIncluded, 1 DictChargeAmountType, 2 AmountToPay, 3
	 * MoneyPay, 4 ObjectId. They are read by generateChargeParam.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private long[][] chargeCalculationsToSend;
	
	/**
	 * Each row holds four values: index 0 is the index of the charge row it belongs to, then
	 * VALLocationTaxId, TaxValue and TaxAmount.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private long[][] taxesCalculationsToSend;
	
	@DatabaseField
	private int androidCarAmount;
	
	@DatabaseField
	private String emailForReceipt;
	
	/**
	 * Taken from CompanyData when the object is created, so the PIN is the one in effect at that
	 * moment.
	 */
	@DatabaseField
	private String empPin = CompanyData.getPin();
	
	/**
	 * Creation time in server millis. It serves as the identifier and as the base for
	 * diffSecondsFromAction.
	 */
	@DatabaseField
	private long guid = DateUtils.getCurrentServerTimeMillis();
	
	public String getCarCondition() {
		return carCondition;
	}
	
	public void setCarCondition(String carCondition) {
		this.carCondition = carCondition;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(empPin);
		// marker read back by the Parcel constructor
		if (carCondition != null) {
			out.writeInt(1);
			out.writeString(carCondition);
		} else
			out.writeInt(-1);
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getEmpPin() {
		return empPin;
	}

	public void setEmpPin(String empPin) {
		this.empPin = empPin;
	}

	public long getGuid() {
		return guid;
	}

	public void setGuid(long guid) {
		this.guid = guid;
	}

	public String getEmailForReceipt() {
		return emailForReceipt;
	}

	public void setEmailForReceipt(String emailForReceipt) {
		this.emailForReceipt = emailForReceipt;
	}

	public int getAndroidCarAmount() {
		return androidCarAmount;
	}

	public void setAndroidCarAmount(int androidCarAmount) {
		this.androidCarAmount = androidCarAmount;
	};

	/**
	 * The car id comes from the offline request, not from the carId field. The payment list is
	 * read from the database by that car id each time this is called.
	 */
	@Override
	public SoapObject getSoapObject(ModelOfflineRequest request, Context mContext) {

		SoapObject carReturn = new SoapObject("http://tempuri.org/",
				METHOD_NAME);

		carReturn.addProperty("locationGuid", CompanyData.getlocGUID());
		carReturn.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
		carReturn.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(mContext));
		carReturn.addProperty("pin", getEmpPin());
		carReturn.addProperty("carId", request.getCarId());

		if (getEmailForReceipt() != null && getEmailForReceipt().length()>0)
			carReturn.addProperty("emailForReceipt", getEmailForReceipt());

		// androidCarAmount defaults to 0, so it is sent unless it was set negative.
		if (getAndroidCarAmount() >= 0)
			carReturn.addProperty("androidCarAmount", getAndroidCarAmount());

		// Age of the action in whole seconds, using integer division; an action created 90 500 ms
		// ago is sent as 90.
		carReturn.addProperty("diffSecondsFromAction", ((DateUtils
				.getCurrentServerTimeMillis() - guid) / 1000));

		ArrayList<ModelPaymentParameter> payments = DatabaseHelper.getInstance(
				mContext).getPaymentParameterByCarId(request.getCarId());

		PropertyInfo prop = new PropertyInfo();
		prop.setName("paymentList");
		SoapObject payment = new SoapObject("http://tempuri.org/",
				"paymentList");

		for (ModelPaymentParameter paymentParameter : payments) {

			PropertyInfo smProp = new PropertyInfo();
			smProp.setName("PaymentParameter");
			SoapObject dataElem = new SoapObject();

			dataElem.addProperty("CarId", request.getCarId());

			dataElem.addProperty("RealChargedAmount",
					paymentParameter.getRealChargedAmountDB());
			dataElem.addProperty("IsFullPayment",
					paymentParameter.isFullPayment());

			// Masks the payment type to its low 8 bits before sending it as an int.
			dataElem.addProperty("PaymentType",
					(int) (paymentParameter.getPaymentType() & 0xFF));

			dataElem.addProperty("AdditionalNote",
					paymentParameter.getAdditionalNote());

			// In shared mode each payment carries its own employee PIN, with -1 when it has none;
			// otherwise every payment gets the company PIN.
			if (CompanyData.getIsSharedMode()) {
				if (paymentParameter.getEmpPin() != null) {
					dataElem.addProperty("EmployeePin",
							paymentParameter.getEmpPin());
				} else {
					dataElem.addProperty("EmployeePin", -1);
				}
			} else {
				dataElem.addProperty("EmployeePin", CompanyData.getPin());
			}
			// The room, reservation and last-name fields are sent together, and only when a
			// non-empty room number exists.
			if (paymentParameter.getRoomNumber() != null && paymentParameter.getRoomNumber().length()>0) {
				dataElem.addProperty("RoomNumber", paymentParameter.getRoomNumber());
				dataElem.addProperty("ReservationNumber", paymentParameter.getReservationNumber());
				dataElem.addProperty("CustomerLastName", paymentParameter.getCustomerLastName());
			}
			// -1 means no tip and 0 means no coupon, so those properties are left out.
			if (paymentParameter.getTip() != -1)
				dataElem.addProperty("Tip", paymentParameter.getTip());
			if (paymentParameter.getCouponId() != 0)
				dataElem.addProperty("CouponId", paymentParameter.getCouponId());
			
			if (paymentParameter.getPaymentAmountDiff() != null)
				dataElem.addProperty("PaymentAmountDiff", paymentParameter.getPaymentAmountDiff().getCode());
			
			dataElem.addProperty("PaymentDefId",
					paymentParameter.getPaymentDefId());
			// The extra fields are copied into a VectorString, set both as property 0 and as the
			// values field of the wrapper, then attached as AddFields.
			if (paymentParameter.getAddFields().size() > 0) {
				MarkedCarAsPaidWithPayment.AddFieldsParameter addFieldsParameter = new MarkedCarAsPaidWithPayment.AddFieldsParameter();
				MarkedCarAsPaidWithPayment.VectorString value = new MarkedCarAsPaidWithPayment.VectorString();
				for (int i = 0; i < paymentParameter.getAddFields().size(); i++)
					value.add(paymentParameter.getAddFields().get(i));
				addFieldsParameter.setProperty(0, value);
				addFieldsParameter.values = value;
				dataElem.addProperty("AddFields", addFieldsParameter);
			}
			
			ArrayList<String> list = paymentParameter.getCouponAddFields();
			if (list != null && list.size() > 0) {
				MarkedCarAsPaidWithPayment.AddFieldsParameter addFieldsParameter = new MarkedCarAsPaidWithPayment.AddFieldsParameter();
				MarkedCarAsPaidWithPayment.VectorString value = new MarkedCarAsPaidWithPayment.VectorString();
				for (int i = 0; i < list.size(); i++)
					value.add(list.get(i));
				addFieldsParameter.setProperty(0, value);
				addFieldsParameter.values = value;
				dataElem.addProperty("CouponAddFields", addFieldsParameter);
			}
			
			// Same seconds-since calculation as the top-level one, but based on each payment's own
			// guid.
			dataElem.addProperty("diffSecondsFromAction", ((DateUtils
					.getCurrentServerTimeMillis() - paymentParameter.getGuid()) / 1000));
			dataElem.addProperty("AndroidGuid", paymentParameter.getGuid());
			
			smProp.setValue(dataElem);
			payment.addProperty(smProp);

			Log.v("ModelCarReturn", "smProp: " + smProp.getName());
			Log.v("ModelCarReturn", "dataElem: " + dataElem.getPropertyCount() + " properties");
		}

		prop.setValue(payment);
		carReturn.addProperty(prop);

		PropertyInfo chargeList = new PropertyInfo();
		chargeList.setName("chargeAmountList");
		SoapObject chargeAmountList = new SoapObject("http://tempuri.org/",
				"chargeAmountList");

		// With a null or empty charge table, an empty chargeAmountList element is still sent.
		if (chargeCalculationsToSend != null && chargeCalculationsToSend.length > 0) {
			for (int k = 0; k < chargeCalculationsToSend.length; k++) {
				chargeAmountList.addProperty(generateChargeParam(k));

			}

		}
		chargeList.setValue(chargeAmountList);
		carReturn.addProperty(chargeList);

		Log.v("ModelCarReturn", "payments: " + payment.getPropertyCount());

		return carReturn;
	}

	/**
	 * Builds one ChargeAmountParam from charge row k. ObjectId is sent as null unless it is
	 * positive. When a tax table exists, it is scanned in full and every tax row whose index 0
	 * equals k is nested under TaxList. For example, tax row {2, 7, 5, 100} lands under charge row
	 * 2.
	 */
	private PropertyInfo generateChargeParam(int k) {
		if (k > chargeCalculationsToSend.length)
			return null;

		PropertyInfo chargeParam = new PropertyInfo();
		chargeParam.setName("ChargeAmountParam");
		SoapObject dataElem = new SoapObject();

		dataElem.addProperty("DictChargeAmountType", chargeCalculationsToSend[k][1]);
		dataElem.addProperty("TaxIncluded", chargeCalculationsToSend[k][0]);
		dataElem.addProperty("ObjectId", chargeCalculationsToSend[k][4] > 0 ? chargeCalculationsToSend[k][4] : null);
		dataElem.addProperty("AmountToPay", chargeCalculationsToSend[k][2]);
		dataElem.addProperty("MoneyPay", chargeCalculationsToSend[k][3]);

		if (taxesCalculationsToSend != null) {
			PropertyInfo chargeTaxList = new PropertyInfo();
			chargeTaxList.setName("TaxList");
			SoapObject chargeTax = new SoapObject("http://tempuri.org/",
					"TaxList");
			for (int i = 0; i < taxesCalculationsToSend.length; i++) {
				if (k == taxesCalculationsToSend[i][0]) {
					PropertyInfo chargeAmountTaxParam = new PropertyInfo();
					chargeAmountTaxParam.setName("ChargeAmountTaxParam");
					SoapObject elem = new SoapObject();
					elem.addProperty("VALLocationTaxId",
							taxesCalculationsToSend[i][1]);
					elem.addProperty("TaxValue", taxesCalculationsToSend[i][2]);
					elem.addProperty("TaxAmount", taxesCalculationsToSend[i][3]);
					chargeAmountTaxParam.setValue(elem);
					chargeTax.addProperty(chargeAmountTaxParam);
				}
			}

			chargeTaxList.setValue(chargeTax);
			dataElem.addProperty(chargeTaxList);
		}

		chargeParam.setValue(dataElem);
		return chargeParam;
	}

	/**
	 * The car id is looked up among all cars. If the car is found, it is given status "1" and
	 * CompanyData.updateCar is called; only afterwards are its UTC and local check-out times set.
	 */
	public void saveOffline(Context context) {
		// 1. save this car return to the DB
		// 2. create a CHECKOUT ModelOfflineRequest pointing at the saved return
		// 3. save the ModelOfflineRequest to the DB

		CarData car = CompanyData.getCarByIdAllCars(Long.toString(getCarId()));
		if (car != null){
			car.setvALDictCarStatusId("1");
			CompanyData.updateCar(car);
			car.dateOutUtcTimestamp = DateUtils.getCurrentServerTimeMillis();
			car.dateOut = DateUtils.toLocationTimeMillis(car.dateOutUtcTimestamp);
			// Takes the car off the requested list, tells the main screen, and broadcasts that the
			// car data changed, so views can refresh.
			CompanyData.getInstance().carsRequestedArray.remove(car);
			MainScreenActivity._instance.onCarRegistrationPreExecute();
			Log.v("ModelCarReturn", "carRemoved");
			CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(context, car.getId());
		}

		// store empty arrays instead of null
		if (chargeCalculationsToSend == null) {
			chargeCalculationsToSend = new long[0][0];
		}

		if (taxesCalculationsToSend == null) {
			taxesCalculationsToSend = new long[0][0];
		}

		// The offline request gets the car GUID both as its Android GUID and as its car GUID, and
		// only when the car was found.
		ModelOfflineRequest request = new ModelOfflineRequest();
		request.setCarId(this.carId);
		if (car != null) {
			Log.v("OFFLINE******", "id "+car.getId()+", ticket "+car.getTicketNo()+", guid "+car.getGuid());
			request.setAndroidGUID(car.getGuid());
			request.setCarGuid(car.getGuid());
		}
		request.setRequestType(ModelOfflineRequest.RequestType.CHECKOUT);
		// The return row is saved first, because the value returned by saveCarReturn becomes the
		// request id that links the queued CHECKOUT back to this stored return.
		int updatedRowsCount = DatabaseHelper.getInstance(context)
				.saveCarReturn(this);
		request.setRequestId(updatedRowsCount);
		DatabaseHelper.getInstance(context).saveOfflineRequest(request);
	}

	/**
	 * The car computes its charge table first. The arrays are then sized from the car's charge and
	 * tax counts, with five and four columns, and filled by getChargesAfterValidations. If either
	 * count source is null, the previous tables are kept unchanged.
	 */
	public void setChargeCalculationsToSend(CarData car) {
		car.calculateChargeTable();

		if (car.getChargeCalculations() != null && car.getTaxesCalculations() != null) {
			long[][] charges = new long[car.getChargeCalculations().length][5];
			long[][] taxes = new long[car.getTaxesCalculations().length][4];
			car.getChargesAfterValidations(charges, taxes);
			chargeCalculationsToSend = charges;
			taxesCalculationsToSend = taxes;
		}

	}
}
