/*
 * Holds one payment entered on the device for a car, so it can be stored in the local ORMLite
 * table "paymentparameter", passed between components as a Parcelable, and later sent as a
 * MarkCarAsPaidWithPayment SOAP request. A caller fills the fields through the setters, then calls
 * saveOffline or saveOfflineCheckout. These save this row, queue a PAYMENT offline request that
 * points at the row's id, store any payment photo under the same guid, and tell the rest of the
 * app that the car changed. When the queued request is replayed, getSoapObject builds the request
 * from the stored fields. The parcel constructor and writeToParcel must read and write the fields
 * in the same order.
 */
package k2m.koli.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashMap;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.broadcast.CarDataUpdateReceiver;
import k2m.koli.task.MarkedCarAsPaidWithPayment;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;

import org.ksoap2.serialization.SoapObject;

@DatabaseTable(tableName = "paymentparameter")
public class ModelPaymentParameter extends ModelPaymentTransaction implements ModelOfflineInteface {

	private static final String TAG = ModelPaymentParameter.class.getSimpleName();

	/**
	 * Method name and SOAP action of the web service call that getSoapObject builds; the request
	 * namespace in getSoapObject must match this action's prefix.
	 */
	public static final String METHOD_NAME = "MarkCarAsPaidWithPayment";
	public static final String SOAP_ACTION = "http://tempuri.org/MarkCarAsPaidWithPayment";

	@DatabaseField(generatedId = true)
	private int dbId;

	public static final Parcelable.Creator<ModelPaymentParameter> CREATOR = new Parcelable.Creator<ModelPaymentParameter>() {
		public ModelPaymentParameter createFromParcel(Parcel in) {
			return new ModelPaymentParameter(in);
		}

		public ModelPaymentParameter[] newArray(int size) {
			return new ModelPaymentParameter[size];
		}
	};

	@DatabaseField
	private String empPin = null;

	@DatabaseField
	private String pin = CompanyData.getPin();

	@DatabaseField
	private int paymentType;

	@DatabaseField
	private int tip;

	@DatabaseField
	private int isFullPayment;

	@DatabaseField
	private long paymentDefId;

	@DatabaseField
	private long couponId;

	@DatabaseField
	private String additionalNote;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<String> addFields;

	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ArrayList<String> couponAddFields;


	@DatabaseField(dataType = DataType.SERIALIZABLE)
	private ModelPayment.FullPaymentType paymentAmountDiff;

	/**
	 * Set to the current server time when the object is built. It acts both as the device-side id
	 * for the payment (passed as androidGuid and given to the photo and the local transaction) and
	 * as the time of the action used for diffSecondsFromAction.
	 */
	@DatabaseField
	private long guid = DateUtils.getCurrentServerTimeMillis();

	@DatabaseField
	private boolean isCheckoutPayment;

	/**
	 * Column that keeps the charged amount for the upload; setRealChargedAmount writes it together
	 * with the inherited amount field.
	 */
	@DatabaseField
	public int realChargedAmount;

	/**
	 * Not a database column, so it only survives parceling and is lost when the row is stored and
	 * loaded again.
	 */
	public long timestamp;

	/**
	 * Not a column of this table; the saveOffline methods store it in its own table, linked to
	 * this payment by guid.
	 */
	private ModelOfflinePhoto paymentPhoto;


	// region ctor

	public ModelPaymentParameter() {
		// default ctor - needed by ORMLite
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, after the superclass part.
	 * Adding or moving a field on one side without the other shifts every later read.
	 */
	public ModelPaymentParameter(Parcel in) {
		super(in);
		carId = in.readLong();
		paymentType = in.readInt();
		tip = in.readInt();
		paymentDefId = in.readLong();
		setCouponId(in.readLong());
		isFullPayment = in.readInt();
		additionalNote = in.readString();
		realChargedAmount = in.readInt();

		empPin = in.readString();

		// A length of -1 marks a null list. Any other value, including 0, creates a list and fills
		// it, so an empty list comes back empty rather than null.
		int addFieldsLength = in.readInt();
		if (addFieldsLength != -1) {
			if (addFields == null) {
				addFields = new ArrayList<String>(addFieldsLength);
			}
			in.readStringList(addFields);
		}

		int couponAddFieldsLength = in.readInt();
		if (couponAddFieldsLength != -1) {
			if (couponAddFields == null) {
				couponAddFields = new ArrayList<String>(couponAddFieldsLength);
			}
			in.readStringList(couponAddFields);
		}

		// -1 stands for no full payment type; any other value is turned back into the enum through
		// its code.
		int paymentAmountDiffCode = in.readInt();
		if (paymentAmountDiffCode != -1) {
			paymentAmountDiff = ModelPayment.FullPaymentType.getTypeByCode(paymentAmountDiffCode);
		}
		// Runs after paymentDefId and couponId have been read, so the related objects can be
		// looked up from CompanyData by those ids.
		setPaymentDefinition(CompanyData.getPaymentById(paymentDefId));
		setCoupon(CompanyData.getCouponById(getCouponId()));
		setCheckoutPayment(in.readInt() == 1);

		timestamp = in.readLong();
		setId(in.readLong());
		paymentPhoto = (ModelOfflinePhoto) in.readParcelable(ModelOfflinePhoto.class.getClassLoader());
		guid = in.readLong();
		tempPreviousPricingId = in.readLong();
		roomNumber = in.readString();
		reservationNumber = in.readString();
		customerLastName = in.readString();
		parkerLastName = in.readString();
		setTaxes((HashMap) in.readSerializable());

	}

	public ArrayList<String> getCouponAddFields() {
		return couponAddFields;
	}

	public void setCouponAddFields(ArrayList<String> couponAddFields) {
		this.couponAddFields = couponAddFields;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeLong(carId);
		dest.writeInt(paymentType);
		dest.writeInt(tip);
		dest.writeLong(paymentDefId);
		dest.writeLong(getCouponId());
		dest.writeInt(isFullPayment);
		dest.writeString(additionalNote);
		dest.writeInt(realChargedAmount);

		dest.writeString(empPin);

		// Writes the list size before the list, or -1 for null, which the parcel constructor uses
		// to tell a null list from an empty one.
		if (addFields != null) {
			dest.writeInt(addFields.size());
			dest.writeStringList(addFields);
		} else {
			dest.writeInt(-1);
		}
		if (couponAddFields != null) {
			dest.writeInt(couponAddFields.size());
			dest.writeStringList(couponAddFields);
		} else {
			dest.writeInt(-1);
		}

		if (paymentAmountDiff != null) {
			dest.writeInt(paymentAmountDiff.getCode());
		} else {
			dest.writeInt(-1);
		}
		dest.writeInt(isCheckoutPayment ? 1 : 0);
		dest.writeLong(timestamp);
		dest.writeLong(getId());
		dest.writeParcelable(paymentPhoto, 0);
		dest.writeLong(guid);
		dest.writeLong(tempPreviousPricingId);
		dest.writeString(roomNumber);
		dest.writeString(reservationNumber);
		dest.writeString(customerLastName);
		dest.writeString(parkerLastName);
		dest.writeSerializable(getTaxes());
	}

	@Override
	public int getDbId() {
		return dbId;
	}

	@Override
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getEmpPin() {
		return empPin;
	}

	public void setEmpPin(String empPin) {
		this.empPin = empPin;
	}

	// region getters & setters
	@Override
	public long getCarId() {
		return carId;
	}

	@Override
	public void setCarId(long carId) {
		this.carId = carId;
	}

	/**
	 * Returns the inherited amount field, while getRealChargedAmountDB returns the stored column.
	 * The setter writes both, so they only differ if one is changed some other way.
	 */
	public int getRealChargedAmount() {
		return amount;
	}

	public int getRealChargedAmountDB() {
		return realChargedAmount;
	}


	public void setRealChargedAmount(int realChargedAmount) {
		this.amount = realChargedAmount;
		this.realChargedAmount = realChargedAmount;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public int getTip() {
		return tip;
	}

	public void setTip(int tip) {
		this.tip = tip;
	}

	@Override
	public long getPaymentDefId() {
		return paymentDefId;
	}

	@Override
	public void setPaymentDefId(long paymentDefId) {
		this.paymentDefId = paymentDefId;
	}

	@Override
	public long getCouponId() {
		return couponId;
	}

	@Override
	public void setCouponId(long couponId) {
		this.couponId = couponId;
	}

	public String getAdditionalNote() {
		return additionalNote;
	}

	public void setAdditionalNote(String additionalNote) {
		this.additionalNote = additionalNote;
	}

	public int isFullPayment() {
		return isFullPayment;
	}

	public void setFullPayment(int isFullPayment) {
		this.isFullPayment = isFullPayment;
	}

	/**
	 * Creates an empty list on first use, so this getter never returns null. getCouponAddFields
	 * has no such guard and can return null.
	 */
	public ArrayList<String> getAddFields() {
		if (addFields == null) {
			addFields = new ArrayList<String>();
		}
		return addFields;
	}

	public void setAddFields(ArrayList<String> addFields) {
		this.addFields = addFields;
	}

	@Override
	public ModelPayment.FullPaymentType getPaymentAmountDiff() {
		return paymentAmountDiff;
	}

	@Override
	public void setPaymentAmountDiff(ModelPayment.FullPaymentType paymentAmountDiff) {
		this.paymentAmountDiff = paymentAmountDiff;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public long getGuid() {
		return guid;
	}

	public void setGuid(long guid) {
		this.guid = guid;
	}

	public boolean isCheckoutPayment() {
		return isCheckoutPayment;
	}

	public void setCheckoutPayment(boolean isCheckoutPayment) {
		this.isCheckoutPayment = isCheckoutPayment;
	}

	public ModelOfflinePhoto getPaymentPhoto() {
		return paymentPhoto;
	}

	public void setPaymentPhoto(ModelOfflinePhoto paymentPhotoFileName) {
		this.paymentPhoto = paymentPhotoFileName;
	}

	/**
	 * Extra details that getSoapObject sends only when roomNumber is not empty.
	 */
	@DatabaseField
	private String roomNumber;
	@DatabaseField
	private String reservationNumber;
	@DatabaseField
	private String customerLastName;
	@DatabaseField
	private String parkerLastName;

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}
	public String getReservationNumber() {
		return reservationNumber;
	}

	public void setReservationNumber(String reservationNumber) {
		this.reservationNumber = reservationNumber;
	}
	public String getCustomerLastName() {
		return customerLastName;
	}

	public void setCustomerLastName(String customerLastName) {
		this.customerLastName = customerLastName;
	}
	public String getParkerLastName() {
		return parkerLastName;
	}

	public void setParkerLastName(String parkerLastName) {
		this.parkerLastName = parkerLastName;
	}


	/**
	 * Foreign key stored in column cardata_id. ORMLite refreshes the linked CarData automatically
	 * when this row is loaded.
	 */
	@DatabaseField(columnName = "cardata_id", foreign = true, foreignAutoRefresh = true)
	public CarData carData;

	// region ModelOfflineInteface
	@Override
	public SoapObject getSoapObject(ModelOfflineRequest model, Context context) {
		SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);
		request.addProperty("locationGuid", model.getLocationGUID());
		request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
		request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId(context));
		request.addProperty("pin", getPin());
		request.addProperty("carId", model.getCarId());
		request.addProperty("realChargedAmount", getRealChargedAmountDB());
		request.addProperty("isFullPayment", isFullPayment());
		// The cast binds before the mask. The value is cut to one byte and then read back as
		// 0–255, for example 200 becomes byte -56 and then 200 again.
		request.addProperty("paymentType", (byte) getPaymentType() & 0xFF);
		request.addProperty("androidGuid", getGuid());
		// Sends the employee pin as a string when it is set; otherwise it sends the number -1.
		if (!(getEmpPin() == null)) {
			request.addProperty("employeePin", getEmpPin());
		}
		else{
			request.addProperty("employeePin", -1);
		}


		// Seconds since the payment was created, truncated by integer division. If the payment was
		// made 90,500 ms before the upload, the result is 90. Values under one second, and
		// negative values after a server clock change, are not sent.
		long diffSecondsFromAction = ((DateUtils.getCurrentServerTimeMillis()- getGuid()) / 1000);




		if (diffSecondsFromAction > 0) {
			request.addProperty("diffSecondsFromAction", diffSecondsFromAction);
		}

		if (roomNumber != null && roomNumber.length() > 0) {
			request.addProperty("roomNumber", roomNumber);
			request.addProperty("reservationNumber", reservationNumber);
			request.addProperty("customerLastName", customerLastName);
			if (!TextUtils.isEmpty(parkerLastName))
				request.addProperty("parkerLastName", parkerLastName);
		}
		if (getTip() > 0)
			request.addProperty("tip", getTip());
		if (getCouponId() != 0) // 0 means no coupon
			request.addProperty("couponId", getCouponId());
		if (getPaymentAmountDiff() != null)
			request.addProperty("paymentAmountDiff", getPaymentAmountDiff().getCode());
		request.addProperty("paymentDefId", getPaymentDefId());

		// The additional fields are copied into a VectorString. That vector is both set as
		// property 0 of the wrapper and assigned to its values field before the wrapper is added.
		// The coupon fields below are packed the same way.
		if (getAddFields().size() > 0) {
			MarkedCarAsPaidWithPayment.AddFieldsParameter addFields = new MarkedCarAsPaidWithPayment.AddFieldsParameter();
			MarkedCarAsPaidWithPayment.VectorString items = new MarkedCarAsPaidWithPayment.VectorString();
			addFields.setProperty(0, items);
			for (int i = 0; i < getAddFields().size(); i++) {
				items.add(getAddFields().get(i));
			}
			addFields.values = items;
			request.addProperty("addFields", addFields);
		}
		// Checked for null because, unlike getAddFields, getCouponAddFields does not create the
		// list.
		ArrayList<String> mCopounauAddFields = getCouponAddFields();
		if (mCopounauAddFields != null){
			if (mCopounauAddFields.size() > 0) {
				MarkedCarAsPaidWithPayment.AddFieldsParameter addFields = new MarkedCarAsPaidWithPayment.AddFieldsParameter();
				MarkedCarAsPaidWithPayment.VectorString items = new MarkedCarAsPaidWithPayment.VectorString();
				addFields.setProperty(0, items);
				for (int i = 0; i < mCopounauAddFields.size(); i++) {
					items.add(mCopounauAddFields.get(i));
				}
				addFields.values = items;
				request.addProperty("couponAddFields", addFields);
			}
		}

		return request;
	}

	/**
	 * Stores this payment the same way saveOffline does. It saves the row, queues a PAYMENT
	 * request holding the row id, and saves the photo under this guid. When the car is known, it
	 * also sets the receipt flag and sends the car-updated broadcast.
	 */
	public void saveOfflineCheckout(Context context) {
		CarData car = CompanyData.getCarByIdAllCars(Long.toString(getCarId()));
		ModelOfflineRequest offlineRequest = new ModelOfflineRequest();
		offlineRequest.setRequestType(ModelOfflineRequest.RequestType.PAYMENT);
		offlineRequest.setCarId(getCarId());
		if (car != null) {
			offlineRequest.setCarGuid(car.getGuid());
		}
		// The row is saved first because the id returned from savePaymentParameter becomes the
		// offline request's request id. This is how the queued request finds this payment later.
		offlineRequest.setRequestId(DatabaseHelper.getInstance(context).savePaymentParameter(this));
		DatabaseHelper.getInstance(context).saveOfflineRequest(offlineRequest);
		if (paymentPhoto != null) {
			paymentPhoto.setAndroidGuid(getGuid());
			DatabaseHelper.getInstance(context).saveOfflinePhoto(paymentPhoto);
		}
		if (car != null) {
			if (CompanyData.isPaymentReceipt(getPaymentDefId())) {
				car.setReceipt(true);
			}
			ModelPaymentTransaction modelPaymentResult = new ModelPaymentTransaction();
			modelPaymentResult.amount = getRealChargedAmount();
			modelPaymentResult.setPreviousPricingId(tempPreviousPricingId);
			modelPaymentResult.paymentTypeName = this.paymentTypeName;
			modelPaymentResult.timestampUTC = DateUtils.getCurrentServerTimeMillis();
			modelPaymentResult.timestamp = DateUtils.toLocationTimeMillis(modelPaymentResult.timestampUTC);
			Log.v("payment",  car.getTicketNo()  + "|: " + modelPaymentResult.timestamp);

			modelPaymentResult.setPaymentAmountDiff(getPaymentAmountDiff());
			modelPaymentResult.setPaymentDefId(getPaymentDefId());
			modelPaymentResult.setPaymentDefinition(ModelPayment.getPaymentById(getPaymentDefId()));

			modelPaymentResult.setCouponId(couponId);
			modelPaymentResult.setCoupon(coupon);
			modelPaymentResult.setAndroidGuid(guid);
			modelPaymentResult.setDbId(offlineRequest.getDbId());


		}
		if (car != null) {
			CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(context, car.getId());
		}
	}

	/**
	 * Saves the payment for later upload and also records it on the car at once. If the car id is
	 * found among all cars, it builds a local transaction with the charged amount, the pricing id
	 * and the server and location timestamps. It adds that transaction to the car's payment list,
	 * saves the car through CompanyData.updateCar and sends a broadcast. If the car is not found,
	 * only the database rows are written.
	 */
	public void saveOffline(Context context) {
		CarData car = CompanyData.getCarByIdAllCars(Long.toString(getCarId()));

		ModelOfflineRequest offlineRequest = new ModelOfflineRequest();
		offlineRequest.setRequestType(ModelOfflineRequest.RequestType.PAYMENT);
		offlineRequest.setCarId(getCarId());
		if (car != null) {
			offlineRequest.setCarGuid(car.getGuid());
		}
		offlineRequest.setRequestId(DatabaseHelper.getInstance(context).savePaymentParameter(this));
		DatabaseHelper.getInstance(context).saveOfflineRequest(offlineRequest);
		if (paymentPhoto != null) {
			// Gives the photo this payment's guid before saving it, so the photo and the payment
			// can be matched.
			paymentPhoto.setAndroidGuid(getGuid());
			DatabaseHelper.getInstance(context).saveOfflinePhoto(paymentPhoto);
		}
		if (car != null) {
			if (CompanyData.isPaymentReceipt(getPaymentDefId())) {
				car.setReceipt(true);
			}
			ModelPaymentTransaction modelPaymentResult = new ModelPaymentTransaction();
			modelPaymentResult.amount = getRealChargedAmount();
			modelPaymentResult.paymentTypeName = this.paymentTypeName;
			modelPaymentResult.setPreviousPricingId(tempPreviousPricingId);
			modelPaymentResult.timestampUTC = DateUtils.getCurrentServerTimeMillis();
			modelPaymentResult.timestamp = DateUtils.toLocationTimeMillis(modelPaymentResult.timestampUTC);
			modelPaymentResult.setPaymentAmountDiff(getPaymentAmountDiff());
			modelPaymentResult.setPaymentDefId(getPaymentDefId());
			modelPaymentResult.setPaymentDefinition(ModelPayment.getPaymentById(getPaymentDefId()));

			modelPaymentResult.setCouponId(couponId);
			modelPaymentResult.setCoupon(coupon);
			modelPaymentResult.setAndroidGuid(guid);
			// The id is read after saveOfflineRequest has run, so the transaction refers to the
			// stored request.
			modelPaymentResult.setDbId(offlineRequest.getDbId());
			car.getPaymentList().add(modelPaymentResult);
			CompanyData.updateCar(car);
		}
		if (car != null) {
			CarDataUpdateReceiver.sendCarDataUpdatedBroadcast(context, car.getId());
		}
	}

	/**
	 * Not a database column; it is only parceled and copied into the local transaction as the
	 * previous pricing id.
	 */
	private long tempPreviousPricingId;

	public long getTempPreviousPricingId() {
		return tempPreviousPricingId;
	}

	public void setTempPreviousPricingId(long tempPreviousPricingId) {
		this.tempPreviousPricingId = tempPreviousPricingId;
	}

}
