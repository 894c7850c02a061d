package k2m.koli;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarDamageDB;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelDictionary;
import k2m.koli.model.ModelDictionaryItem;
import k2m.koli.model.ModelOfflineInteface;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelTax;
import k2m.koli.model.RequestType;
import k2m.koli.model.enums.DictionaryType;
import k2m.koli.model.enums.ReservationType;
import k2m.koli.task.MarkedCarAsPaidWithPayment;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PricingCalculations;
import k2m.koli.utils.StringArraySerializer;
import k2m.koli.utils.Utils;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import pl.selvario.model.ModelCarDamage;

/**
 * One ticket (a car at the location): the record of the car-list feed, the row kept in the local
 * database while the car waits to be registered, and the object the screens and the pricing work
 * on.
 * <p>
 * Car-list record (one '#'-separated field of the GetCarList / GetSearchList text): ';'-separated
 * {@code key=value} pairs in any order. Every value is percent-encoded (so ';', '#', '=' and ','
 * never appear raw); list values are ','-separated items, each percent-encoded on its own. Unknown
 * keys are ignored and missing keys keep their defaults. Dates are UTC {@code yyyy-MM-ddTHH:mm:ss}.
 * <pre>
 * id, ticket, status (1 returned, 2 parked, 16 requested, 32 will come back, 64 queued), guid,
 * plate, phone, spot, pricingId, dateIn, dateOut, dateRequest, keyInStart, hotelCheckout,
 * employeeId, assignedEmployeeId ("-1" none), assignedBaggageEmployeeId, paid (0/1), vTicket,
 * customerName, customerFirstName, name, firstName, email, room, guestName, guestRoom,
 * hotelTicket, roomMatched, hotelNotes, requestMessage, baggageMessage, flight, tail, returnDate,
 * returnTime, checkingBag (0/1), gate, stand, reservationId, reservationNumber, reservationType
 * (1 airport, 2 hotel), nfcTag, tezCode, vipCardNumber, vipId, previousCarId, queueStatus,
 * queueId, areaId, sourceAreaId, destinationAreaId, requestType (1 auto request), wcbCount,
 * wcbExceedCount, parkingTotal, ticketIdPrefix, ticketId, customerPhoto, signaturePhoto,
 * customField, valetLinkGuid; flags 0/1: updatePayment, message, ready, keysIn, important,
 * disableAutoPayment, virtual, baggageRequested, complimentary, ccBlackList;
 * services: list of serviceId_status_price; addFields: list of additional field values
 * (id_fieldId_value_order); baggage: list of id|tag|androidGuid|colorId|typeId|sizeId|
 * requestDate|checkOutDate|deliveryPoint|removed(0/1).
 * </pre>
 * Amounts are in the smallest currency unit. Times ending in UtcTimestamp are server UTC
 * milliseconds; their twins without the suffix are location wall-clock milliseconds
 * (DateUtils.toLocationTimeMillis). The pricing rules live in PricingCalculations. Two cars are
 * equal only when they are the same object: the lists of CompanyData hold the shown instances.
 */
@DatabaseTable(tableName = "cardata")
public class CarData implements Serializable, ModelOfflineInteface {

	private static final long serialVersionUID = 1L;
	private static final String TAG = CarData.class.getSimpleName();
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String REGISTRATION_METHOD_NAME = "CarRegistration2";
	private static final String ADD_TO_QUEUE_METHOD_NAME = "AddCarToQueue";
	private static final String REMOVE_FROM_QUEUE_METHOD_NAME = "DeleteCarsFromQueue";
	private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	/**
	 * Marks shown on the ticket tile in turn (CarAdapter cycles through getStatuses()).
	 */
	public enum CAR_STATUSES {
		KEYS_NOT_IN(R.drawable.keychain_tablet),
		BAGGAGE_REQUESTED(R.drawable.bag_white_big);

		private final int iconId;

		CAR_STATUSES(int iconId) {
			this.iconId = iconId;
		}

		public int getIconId() {
			return iconId;
		}
	}

	/**
	 * HOT_CAR: a hotel guest's car on an overnight (room charged) pricing. NON_HOT_CAR: any other
	 * car of a hotel location. NORMAL: a car of a location that is not a hotel.
	 */
	public enum HOT_CAR_STATUS {
		HOT_CAR, NON_HOT_CAR, NORMAL
	}

	// ----------------------------------------------------------------------------------------
	// Record (stored in the local database)
	// ----------------------------------------------------------------------------------------

	@DatabaseField(generatedId = true, columnName = "_id")
	private int db_id;
	/**
	 * Server car id. Cars not yet registered have none (null) or a negative local id "-dbId".
	 */
	@DatabaseField(columnName = "id")
	private String id;
	@DatabaseField
	private long guid;
	@DatabaseField(columnName = "ticketNo")
	public String ticketNo = "";
	@DatabaseField
	private String vALDictCarStatusId = "";
	@DatabaseField
	public int ticketState = 5;
	@DatabaseField
	private String plate;
	@DatabaseField
	public String cellPhoneNo = "";
	@DatabaseField
	private String spot;
	@DatabaseField
	private long pricingId = -1;
	@DatabaseField
	public boolean forcePricing;
	@DatabaseField
	public boolean complimentary;

	@DatabaseField
	public long dateIn;
	@DatabaseField
	public long dateInUtcTimestamp;
	@DatabaseField
	public String dateInUtc;
	@DatabaseField
	public long dateOut;
	@DatabaseField
	public long dateOutUtcTimestamp;
	@DatabaseField
	public long dateRequest;
	@DatabaseField
	public long dateRequestUtcTimestamp;
	@DatabaseField
	public long keyInStartDate;
	@DatabaseField
	public long keyInStartDateUtcTimestamp;
	@DatabaseField
	public long hotelCheckoutTime;
	@DatabaseField
	public long hotelCheckoutTimeUtcTimestamp;
	@DatabaseField
	private String autoCheckoutSendValue;

	/**
	 * Check-in employee, null when none is sent.
	 */
	@DatabaseField
	public Long employeeId;
	@DatabaseField
	public String assignedVALEmployeeId = "-1";
	@DatabaseField
	public boolean assigned;
	@DatabaseField
	private long assignedBaggageEmployeeId = -1;
	@DatabaseField
	public String user_pin;
	@DatabaseField
	private String locationGuid;
	@DatabaseField
	public long areaId;
	@DatabaseField
	private long sourceAreaId = -1;
	@DatabaseField
	private long destinationAreaId = -1;

	@DatabaseField
	public int isPaid;
	@DatabaseField
	private String vTicket;
	@DatabaseField
	private String customerName;
	@DatabaseField
	private String customerFirstName;
	@DatabaseField
	private String name;
	@DatabaseField
	private String firstName;
	@DatabaseField
	private String email;

	@DatabaseField
	private String roomNumber;
	@DatabaseField
	private String hotelGuestName;
	@DatabaseField
	private String hotelGuestRoomNumber;
	@DatabaseField
	private String hotelTicketNumber;
	@DatabaseField
	private int roomNumberMatched = -1;
	@DatabaseField
	private String hotelRequestNotes;
	@DatabaseField
	private String requestMessage;
	@DatabaseField
	private String baggageRequestMessage;

	@DatabaseField
	private String flightNumber;
	@DatabaseField
	private String tailNumber;
	@DatabaseField
	private String returnDate;
	@DatabaseField
	private String returnTime;
	@DatabaseField
	private boolean returnTimeSet;
	@DatabaseField
	private Boolean checkingBag;
	@DatabaseField
	private String gate;
	@DatabaseField
	private String stand;
	@DatabaseField
	private String reservationId;
	@DatabaseField
	private String reservationNumber;
	@DatabaseField
	private ReservationType reservationType;
	@DatabaseField
	private String speedCheckId;
	@DatabaseField
	private String carBaggageQueueId;

	@DatabaseField
	private long nfcTag = -1;
	@DatabaseField
	private String tezCardAlphaCode = "";
	@DatabaseField
	private long vipCardNumber;
	@DatabaseField
	private Long vipId;
	@DatabaseField
	private long vipCarId;
	@DatabaseField
	private boolean vipChanged;
	@DatabaseField
	private boolean addToProfile;

	@DatabaseField
	private long previousCarId;
	@DatabaseField
	public String queueId = "-1";
	@DatabaseField
	public int queueStatus;

	/**
	 * Values of the car's additional fields, "id_fieldId_value_order" (ModelAdditionalFieldValue)
	 * or, for cars entered on this device, indexed like CompanyData.getCarFields().
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public String[] carAdditionalFields = new String[0];
	/**
	 * Additional services as three rows read by the same index: [0] service id, [1] status,
	 * [2] price.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public long[][] additionalServices_db = new long[3][0];
	@DatabaseField
	public byte servicesByte;

	@DatabaseField
	private boolean synced = true;
	@DatabaseField
	private boolean ready;
	@DatabaseField
	private boolean keysIn = true;
	@DatabaseField
	private boolean keyTagActionDone;
	@DatabaseField
	private boolean markedAsImportant;
	@DatabaseField
	private boolean bumpTheLineService;
	@DatabaseField
	private boolean disableAutoPayment;
	@DatabaseField
	private boolean disableSendSms;
	@DatabaseField
	private boolean virtualCar;
	@DatabaseField
	private boolean baggageRequested;
	@DatabaseField
	private boolean hasMessage;
	@DatabaseField
	private boolean customerCheckedNotHere;
	@DatabaseField
	public boolean receipt;
	@DatabaseField
	private boolean onCreditCardBlackList;
	@DatabaseField
	private RequestType requestType = RequestType.OTHER;
	@DatabaseField
	private int wcbCount;
	@DatabaseField
	private int wcbExceedCountAll;
	@DatabaseField
	private long lastEditTime;
	@DatabaseField
	private int lastCarAction;
	@DatabaseField
	private String customerPhotoPath;
	@DatabaseField
	private String signaturePhotoPath;
	@DatabaseField
	private String customField;
	@DatabaseField
	private String valetLinkGuid;
	@DatabaseField
	private String ticketIDPrefix = "";
	@DatabaseField
	private long ticketID;
	/**
	 * Parking amount fixed by the server (-1 when the amount is calculated here).
	 */
	@DatabaseField
	public int parkingTotal = -1;

	@ForeignCollectionField(eager = true)
	public Collection<ModelPaymentParameter> carPaymentCollection;
	@ForeignCollectionField(eager = true)
	public Collection<ModelBaggage> baggageList = new ArrayList<>();

	// ----------------------------------------------------------------------------------------
	// In memory only
	// ----------------------------------------------------------------------------------------

	/** The feed record this car was read from; a changed record means changed data. */
	public String source;
	public boolean edited;
	/** Set by the feed when the server has payments that are not on this device yet. */
	public boolean updatePayment;
	public boolean isOpen;
	public long lastMinutes;
	/** Payments entered on this device that go out with the registration. */
	public ArrayList<ModelPaymentParameter> carPaymentList = new ArrayList<>();
	public transient ArrayList<ModelAdditionalService> additionalServices = new ArrayList<>();
	private transient ArrayList<ModelPaymentTransaction> paymentList = new ArrayList<>();
	private transient List<ModelCarDamageDB> carDamages = new ArrayList<>();
	private transient ArrayList<CAR_STATUSES> statuses = new ArrayList<>();
	private long lastActionTime;
	private long stopTime;
	private long gracePeriodStart;
	private long gracePeriodTo;
	private long discountTime;
	private int checkoutAmountLeft = -1;
	private int checkoutAmountTotal = -1;
	private int checkoutAmountParkingLeft = -1;
	private int checkoutAmountServicesLeft = -1;
	private int charge = -1;
	/**
	 * Charge table, one row per charge: [0] tax included (1) or added (0), [1] charge type (0
	 * parking, 1 additional service, 2 excessive will-come-back charge), [2] amount to pay (without
	 * added tax), [3] amount left including taxes, [4] object id (service id, 0 for none).
	 */
	private long[][] chargeCalculations;
	/**
	 * One row per tax: [0] charge row index, [1] location tax id, [2] tax value x 100000, [3] tax
	 * amount.
	 */
	private long[][] taxesCalculations;

	// ----------------------------------------------------------------------------------------
	// Constructors and copies
	// ----------------------------------------------------------------------------------------

	public CarData() {
	}

	/**
	 * Reads one car-list record (see the class comment).
	 */
	public CarData(String record) {
		this();
		source = record;
		// a car without a sticker has none (0), as the key-chain label reads it
		nfcTag = 0;
		ArrayList<long[]> services = new ArrayList<>();
		String[] pairs = record.split(";");
		for (String pair : pairs) {
			int eq = pair.indexOf('=');
			if (eq <= 0) {
				continue;
			}
			String key = pair.substring(0, eq);
			String raw = pair.substring(eq + 1);
			try {
				if (key.equals("services")) {
					for (String item : list(raw)) {
						String[] p = item.split("_");
						if (p.length >= 3) {
							services.add(new long[]{Long.parseLong(p[0]), Long.parseLong(p[1]), Long.parseLong(p[2])});
						}
					}
				} else if (key.equals("addFields")) {
					carAdditionalFields = list(raw).toArray(new String[0]);
				} else if (key.equals("baggage")) {
					ArrayList<ModelBaggage> bags = new ArrayList<>();
					for (String item : list(raw)) {
						bags.add(parseBaggage(item));
					}
					baggageList = bags;
				} else {
					setRecordValue(key, Uri.decode(raw));
				}
			} catch (Exception e) {
				Log.e(TAG, "bad value for " + key + " in car record", e);
			}
		}
		long[][] db = new long[3][services.size()];
		for (int i = 0; i < services.size(); i++) {
			db[0][i] = services.get(i)[0];
			db[1][i] = services.get(i)[1];
			db[2][i] = services.get(i)[2];
		}
		setAdditionalServices(db);
		if (id == null) {
			id = "0";
		}
		assigned = isEmployee(assignedVALEmployeeId);
		if (keyInStartDateUtcTimestamp == 0) {
			keyInStartDateUtcTimestamp = dateInUtcTimestamp;
			keyInStartDate = dateIn;
		}
		servicesByte = getServiceByte();
		updateTicketState();
	}

	private static List<String> list(String raw) {
		List<String> items = new ArrayList<>();
		if (raw.length() == 0) {
			return items;
		}
		for (String item : raw.split(",", -1)) {
			items.add(Uri.decode(item));
		}
		return items;
	}

	private void setRecordValue(String key, String v) {
		switch (key) {
			case "id": id = v; break;
			case "ticket": ticketNo = v; break;
			case "status": vALDictCarStatusId = v; break;
			case "guid": guid = toLong(v, 0); break;
			case "plate": plate = v; break;
			case "phone": cellPhoneNo = v; break;
			case "spot": spot = v; break;
			case "pricingId": pricingId = toLong(v, -1); break;
			case "dateIn":
				dateInUtc = v;
				dateInUtcTimestamp = utc(v);
				dateIn = DateUtils.toLocationTimeMillis(dateInUtcTimestamp);
				break;
			case "dateOut":
				dateOutUtcTimestamp = utc(v);
				dateOut = DateUtils.toLocationTimeMillis(dateOutUtcTimestamp);
				break;
			case "dateRequest":
				dateRequestUtcTimestamp = utc(v);
				dateRequest = DateUtils.toLocationTimeMillis(dateRequestUtcTimestamp);
				break;
			case "keyInStart":
				keyInStartDateUtcTimestamp = utc(v);
				keyInStartDate = DateUtils.toLocationTimeMillis(keyInStartDateUtcTimestamp);
				break;
			case "hotelCheckout":
				autoCheckoutSendValue = v.length() > 0 ? v : null;
				hotelCheckoutTimeUtcTimestamp = utc(v);
				hotelCheckoutTime = DateUtils.toLocationTimeMillis(hotelCheckoutTimeUtcTimestamp);
				break;
			case "employeeId": employeeId = v.length() > 0 ? Long.valueOf(v) : null; break;
			case "assignedEmployeeId": assignedVALEmployeeId = v.length() > 0 ? v : "-1"; break;
			case "assignedBaggageEmployeeId": assignedBaggageEmployeeId = toLong(v, -1); break;
			case "paid": isPaid = (int) toLong(v, 0); break;
			case "vTicket": vTicket = v; break;
			case "customerName": customerName = v; break;
			case "customerFirstName": customerFirstName = v; break;
			case "name": name = v; break;
			case "firstName": firstName = v; break;
			case "email": email = v; break;
			case "room": roomNumber = v; break;
			case "guestName": hotelGuestName = v; break;
			case "guestRoom": hotelGuestRoomNumber = v; break;
			case "hotelTicket": hotelTicketNumber = v; break;
			case "roomMatched": roomNumberMatched = (int) toLong(v, -1); break;
			case "hotelNotes": hotelRequestNotes = v; break;
			case "requestMessage": requestMessage = v; break;
			case "baggageMessage": baggageRequestMessage = v; break;
			case "flight": flightNumber = v; break;
			case "tail": tailNumber = v; break;
			case "returnDate": returnDate = v; break;
			case "returnTime":
				returnTime = v;
				returnTimeSet = v.length() > 0;
				break;
			case "checkingBag": checkingBag = v.length() > 0 ? v.equals("1") : null; break;
			case "gate": gate = v; break;
			case "stand": stand = v; break;
			case "reservationId": reservationId = v; break;
			case "reservationNumber": reservationNumber = v; break;
			case "reservationType":
				reservationType = ReservationType.Companion.getByValue(v.length() > 0 ? Integer.valueOf(v) : null);
				break;
			case "nfcTag": nfcTag = toLong(v, 0); break;
			case "tezCode": tezCardAlphaCode = v; break;
			case "vipCardNumber": vipCardNumber = toLong(v, 0); break;
			case "vipId": vipId = v.length() > 0 ? Long.valueOf(v) : null; break;
			case "previousCarId": previousCarId = toLong(v, 0); break;
			case "queueStatus": queueStatus = (int) toLong(v, 0); break;
			case "queueId": queueId = v.length() > 0 ? v : "-1"; break;
			case "areaId": areaId = toLong(v, 0); break;
			case "sourceAreaId": sourceAreaId = toLong(v, -1); break;
			case "destinationAreaId": destinationAreaId = toLong(v, -1); break;
			case "requestType": requestType = RequestType.Companion.getByValue((int) toLong(v, 0)); break;
			case "wcbCount": wcbCount = (int) toLong(v, 0); break;
			case "wcbExceedCount": wcbExceedCountAll = (int) toLong(v, 0); break;
			case "parkingTotal": parkingTotal = (int) toLong(v, -1); break;
			case "ticketIdPrefix": ticketIDPrefix = v; break;
			case "ticketId": ticketID = toLong(v, 0); break;
			case "customerPhoto": customerPhotoPath = v; break;
			case "signaturePhoto": signaturePhotoPath = v; break;
			case "customField": customField = v; break;
			case "valetLinkGuid": valetLinkGuid = v; break;
			case "updatePayment": updatePayment = v.equals("1"); break;
			case "message": hasMessage = v.equals("1"); break;
			case "ready": ready = v.equals("1"); break;
			case "keysIn": keysIn = v.equals("1"); break;
			case "important": markedAsImportant = v.equals("1"); break;
			case "disableAutoPayment": disableAutoPayment = v.equals("1"); break;
			case "virtual": virtualCar = v.equals("1"); break;
			case "baggageRequested": baggageRequested = v.equals("1"); break;
			case "complimentary": complimentary = v.equals("1"); break;
			case "ccBlackList": onCreditCardBlackList = v.equals("1"); break;
			default: break;
		}
	}

	private static ModelBaggage parseBaggage(String item) {
		String[] p = item.split("\\|", -1);
		ModelBaggage bag = new ModelBaggage();
		if (p.length > 0 && p[0].length() > 0) bag.setId(Long.parseLong(p[0]));
		if (p.length > 1) bag.setTag(p[1]);
		if (p.length > 2 && p[2].length() > 0) bag.setAndroidGuid(Long.parseLong(p[2]));
		if (p.length > 3) bag.setColor(dictionaryItem(DictionaryType.BAG_COLOR, p[3]));
		if (p.length > 4) bag.setType(dictionaryItem(DictionaryType.BAG_TYPE, p[4]));
		if (p.length > 5) bag.setSize(dictionaryItem(DictionaryType.BAG_SIZE, p[5]));
		if (p.length > 6) bag.setRequestDate(p[6]);
		if (p.length > 7) bag.setCheckOutDate(p[7]);
		if (p.length > 8) bag.setDeliveryPoint(p[8]);
		if (p.length > 9 && p[9].equals("1")) bag.setRemoved(true);
		bag.setSyncStatus(ModelBaggage.SyncStatus.SYNCED);
		return bag;
	}

	private static ModelDictionaryItem dictionaryItem(DictionaryType type, String itemId) {
		if (itemId.length() == 0) {
			return null;
		}
		ModelDictionary dictionary = CompanyData.getDictionaryByType(type);
		return dictionary == null ? null : dictionary.getDictionaryItemById(Long.parseLong(itemId));
	}

	private static long utc(String value) {
		return value.length() > 0 ? DateUtils.getNoZoneTimestamp(value, true) : 0;
	}

	private static long toLong(String value, long def) {
		try {
			return value.length() > 0 ? Long.parseLong(value) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static boolean isEmployee(String employee) {
		return employee != null && employee.length() > 0 && !employee.equals("-1");
	}

	/**
	 * A detached copy: the lists are new (services cloned, transactions shared), so pricing can
	 * try changes on it without touching this car.
	 */
	public CarData copy() {
		CarData car = new CarData();
		car.copyRecord(this);
		car.db_id = db_id;
		car.carPaymentCollection = carPaymentCollection;
		car.carPaymentList = carPaymentList == null ? null : new ArrayList<>(carPaymentList);
		car.paymentList = new ArrayList<>(getPaymentList());
		car.carDamages = new ArrayList<>(getCarDamages());
		car.source = source;
		car.edited = edited;
		car.updatePayment = updatePayment;
		car.isOpen = isOpen;
		car.lastMinutes = lastMinutes;
		car.keyTagActionDone = keyTagActionDone;
		car.customerCheckedNotHere = customerCheckedNotHere;
		car.lastActionTime = lastActionTime;
		car.stopTime = stopTime;
		car.gracePeriodStart = gracePeriodStart;
		car.gracePeriodTo = gracePeriodTo;
		car.discountTime = discountTime;
		car.checkoutAmountLeft = checkoutAmountLeft;
		car.checkoutAmountTotal = checkoutAmountTotal;
		car.checkoutAmountParkingLeft = checkoutAmountParkingLeft;
		car.checkoutAmountServicesLeft = checkoutAmountServicesLeft;
		car.charge = charge;
		car.statuses = new ArrayList<>(getStatuses());
		return car;
	}

	/**
	 * Takes the server state of a newer copy of this car (from the car list or a local save):
	 * every record field. Payments, damages and what only this device knows (timers, checkout
	 * amounts, screen state) stay.
	 */
	public void updateData(CarData car) {
		if (car == null || car == this) {
			return;
		}
		copyRecord(car);
		source = car.source;
		updatePayment = car.updatePayment;
		if (car.carPaymentList != null && !car.carPaymentList.isEmpty()) {
			carPaymentList = car.carPaymentList;
		}
		updateTicketState();
	}

	/**
	 * Takes what was edited on this device (the arrival form) from the car about to be sent, so
	 * the shown car matches it until the server answers. Arrival payments not yet on the car are
	 * added to its payments.
	 */
	public void updateOfflineData(CarData car) {
		if (car != null && car != this) {
			copyEditable(car);
			carPaymentList = car.carPaymentList;
			if (car.carDamages != null && !car.carDamages.isEmpty()) {
				carDamages = car.carDamages;
			}
		}
		if (carPaymentList != null) {
			for (ModelPaymentParameter payment : carPaymentList) {
				if (!getPaymentList().contains(payment)) {
					addToPaymentList(payment);
				}
			}
		}
		longToAdditionalServicesModel(additionalServices_db);
		servicesByte = getServiceByte();
		lastEditTime = DateUtils.getCurrentServerTimeMillis();
		synced = false;
		updateTicketState();
	}

	/**
	 * Completes a car made on this device so it can be shown and priced before the server knows
	 * it: check-in now, status parked, this area and location, services built from
	 * additionalServices_db, arrival payments on the payment list. The id is left as it is.
	 */
	public void setOfflineCarData() {
		long now = DateUtils.getCurrentServerTimeMillis();
		if (dateInUtcTimestamp <= 0) {
			dateInUtcTimestamp = now;
		}
		if (dateIn <= 0) {
			dateIn = DateUtils.toLocationTimeMillis(dateInUtcTimestamp);
		}
		dateInUtc = DateUtils.getSimpleDateFormat(SERVER_DATE_FORMAT).format(new Date(dateInUtcTimestamp));
		if (guid == 0) {
			guid = now;
		}
		if (TextUtils.isEmpty(vALDictCarStatusId)) {
			vALDictCarStatusId = "2";
		}
		if (source == null) {
			source = "";
		}
		if (areaId == 0) {
			areaId = CompanyData.getAreaId();
		}
		if (locationGuid == null) {
			locationGuid = CompanyData.getlocGUID();
		}
		if (user_pin == null) {
			user_pin = CompanyData.getPin();
		}
		if (assignedVALEmployeeId == null) {
			assignedVALEmployeeId = "-1";
		}
		if (queueId == null) {
			queueId = "-1";
		}
		if (cellPhoneNo == null) {
			cellPhoneNo = "";
		}
		if (keyInStartDateUtcTimestamp == 0) {
			keyInStartDateUtcTimestamp = dateInUtcTimestamp;
			keyInStartDate = DateUtils.toLocationTimeMillis(keyInStartDateUtcTimestamp);
			keysIn = !CompanyData.isLostKeys();
		}
		if (additionalServices == null || additionalServices.isEmpty()) {
			longToAdditionalServicesModel(additionalServices_db);
		}
		if (carPaymentList != null) {
			for (ModelPaymentParameter payment : carPaymentList) {
				if (!getPaymentList().contains(payment)) {
					addToPaymentList(payment);
				}
			}
		}
		assigned = assigned || isEmployee(assignedVALEmployeeId);
		servicesByte = getServiceByte();
		synced = false;
		updateTicketState();
	}

	private void copyRecord(CarData c) {
		copyEditable(c);
		id = c.id;
		guid = c.guid;
		vALDictCarStatusId = c.vALDictCarStatusId;
		ticketState = c.ticketState;
		dateInUtc = c.dateInUtc;
		dateOut = c.dateOut;
		dateOutUtcTimestamp = c.dateOutUtcTimestamp;
		dateRequest = c.dateRequest;
		dateRequestUtcTimestamp = c.dateRequestUtcTimestamp;
		keyInStartDate = c.keyInStartDate;
		keyInStartDateUtcTimestamp = c.keyInStartDateUtcTimestamp;
		assignedVALEmployeeId = c.assignedVALEmployeeId;
		assigned = c.assigned;
		assignedBaggageEmployeeId = c.assignedBaggageEmployeeId;
		locationGuid = c.locationGuid;
		areaId = c.areaId;
		sourceAreaId = c.sourceAreaId;
		destinationAreaId = c.destinationAreaId;
		isPaid = c.isPaid;
		hotelRequestNotes = c.hotelRequestNotes;
		requestMessage = c.requestMessage;
		baggageRequestMessage = c.baggageRequestMessage;
		gate = c.gate;
		stand = c.stand;
		previousCarId = c.previousCarId;
		queueId = c.queueId;
		queueStatus = c.queueStatus;
		synced = c.synced;
		ready = c.ready;
		keysIn = c.keysIn;
		markedAsImportant = c.markedAsImportant;
		baggageRequested = c.baggageRequested;
		hasMessage = c.hasMessage;
		receipt = c.receipt;
		onCreditCardBlackList = c.onCreditCardBlackList;
		requestType = c.requestType;
		wcbCount = c.wcbCount;
		wcbExceedCountAll = c.wcbExceedCountAll;
		lastEditTime = c.lastEditTime;
		lastCarAction = c.lastCarAction;
		valetLinkGuid = c.valetLinkGuid;
		ticketIDPrefix = c.ticketIDPrefix;
		ticketID = c.ticketID;
		parkingTotal = c.parkingTotal;
		statuses = new ArrayList<>(c.getStatuses());
	}

	private void copyEditable(CarData c) {
		ticketNo = c.ticketNo;
		plate = c.plate;
		cellPhoneNo = c.cellPhoneNo;
		spot = c.spot;
		pricingId = c.pricingId;
		forcePricing = c.forcePricing;
		complimentary = c.complimentary;
		// an edit on the arrival form carries no check-in time: the car keeps its own
		if (c.dateInUtcTimestamp != 0) {
			dateIn = c.dateIn;
			dateInUtcTimestamp = c.dateInUtcTimestamp;
		}
		hotelCheckoutTime = c.hotelCheckoutTime;
		hotelCheckoutTimeUtcTimestamp = c.hotelCheckoutTimeUtcTimestamp;
		autoCheckoutSendValue = c.autoCheckoutSendValue;
		employeeId = c.employeeId;
		user_pin = c.user_pin;
		vTicket = c.vTicket;
		customerName = c.customerName;
		customerFirstName = c.customerFirstName;
		name = c.name;
		firstName = c.firstName;
		email = c.email;
		roomNumber = c.roomNumber;
		hotelGuestName = c.hotelGuestName;
		hotelGuestRoomNumber = c.hotelGuestRoomNumber;
		hotelTicketNumber = c.hotelTicketNumber;
		roomNumberMatched = c.roomNumberMatched;
		flightNumber = c.flightNumber;
		tailNumber = c.tailNumber;
		returnDate = c.returnDate;
		returnTime = c.returnTime;
		returnTimeSet = c.returnTimeSet;
		checkingBag = c.checkingBag;
		reservationId = c.reservationId;
		reservationNumber = c.reservationNumber;
		reservationType = c.reservationType;
		speedCheckId = c.speedCheckId;
		carBaggageQueueId = c.carBaggageQueueId;
		nfcTag = c.nfcTag;
		tezCardAlphaCode = c.tezCardAlphaCode;
		vipCardNumber = c.vipCardNumber;
		vipId = c.vipId;
		vipCarId = c.vipCarId;
		vipChanged = c.vipChanged;
		addToProfile = c.addToProfile;
		carAdditionalFields = c.carAdditionalFields == null ? null : c.carAdditionalFields.clone();
		additionalServices_db = c.additionalServices_db == null ? null : copyTable(c.additionalServices_db);
		additionalServices = c.additionalServices == null ? new ArrayList<ModelAdditionalService>()
				: ModelAdditionalService.Companion.clone(c.additionalServices);
		servicesByte = c.servicesByte;
		bumpTheLineService = c.bumpTheLineService;
		disableAutoPayment = c.disableAutoPayment;
		disableSendSms = c.disableSendSms;
		virtualCar = c.virtualCar;
		// the photo files live on this device: a record from the feed, which has none, keeps them
		if (c.customerPhotoPath != null) {
			customerPhotoPath = c.customerPhotoPath;
		}
		if (c.signaturePhotoPath != null) {
			signaturePhotoPath = c.signaturePhotoPath;
		}
		customField = c.customField;
		if (c.baggageList != null) {
			baggageList = c.baggageList;
		}
	}

	private static long[][] copyTable(long[][] table) {
		long[][] copy = new long[table.length][];
		Utils.copyArray(table, copy);
		return copy;
	}

	// ----------------------------------------------------------------------------------------
	// Status rules
	// ----------------------------------------------------------------------------------------

	/**
	 * The status id as a number (1 returned, 2 parked, 16 requested, 32 will come back, 64
	 * queued), 0 when it is not one.
	 */
	public int getStatusInt() {
		try {
			return Integer.parseInt(vALDictCarStatusId);
		} catch (Exception e) {
			return 0;
		}
	}

	private boolean isStatus(String status) {
		return status.equals(vALDictCarStatusId);
	}

	/**
	 * Works out ticketState, the colour of the ticket tile, from the status and flags:
	 * 6 queued; requested: 0 waiting for a driver (no cashier at the location), 3 unpaid, 4 paid;
	 * 1 a customer message; 2 baggage requested; 5 any other car. Also refreshes getStatuses().
	 */
	public void updateTicketState() {
		refreshStatuses();
		boolean outOfLot = isStatus("1") || isStatus("32");
		if (isStatus("64")) {
			ticketState = 6;
		} else if (isStatus("16")) {
			if (!isAssigned() && !Boolean.TRUE.equals(CompanyData.getCashierAvailable())) {
				ticketState = 0;
			} else {
				ticketState = isPaid != 0 ? 4 : 3;
			}
		} else if (hasMessage && !outOfLot) {
			ticketState = 1;
		} else if (baggageRequested && !outOfLot) {
			ticketState = 2;
		} else {
			ticketState = 5;
		}
	}

	private void refreshStatuses() {
		if (statuses == null) {
			statuses = new ArrayList<>();
		}
		statuses.clear();
		boolean outOfLot = isStatus("1") || isStatus("32");
		if (CompanyData.isLostKeys() && !keysIn && !outOfLot && !isStatus("64")) {
			statuses.add(CAR_STATUSES.KEYS_NOT_IN);
		}
		if (baggageRequested && !outOfLot) {
			statuses.add(CAR_STATUSES.BAGGAGE_REQUESTED);
		}
	}

	public ArrayList<CAR_STATUSES> getStatuses() {
		if (statuses == null) {
			statuses = new ArrayList<>();
		}
		return statuses;
	}

	public void removeStatus(CAR_STATUSES status) {
		getStatuses().remove(status);
	}

	/**
	 * True while the keys of this car are reported missing (lost-keys option on, keys not in).
	 * With afterNotifyTime the location's notify time must also have passed since check-in.
	 */
	public boolean notifyAboutKeyInCalculate(boolean afterNotifyTime) {
		if (!CompanyData.isLostKeys() || keysIn || !getStatuses().contains(CAR_STATUSES.KEYS_NOT_IN)) {
			return false;
		}
		return !afterNotifyTime || notifyKeyNotIn();
	}

	/**
	 * True once the lost-keys notify time has passed since the keys were expected in.
	 */
	public boolean notifyKeyNotIn() {
		return !keysIn && keyInStartDateUtcTimestamp > 0
				&& DateUtils.getCurrentServerTimeMillis() - keyInStartDateUtcTimestamp >= CompanyData.getLostKeysNotifyTime();
	}

	/**
	 * A requested car nobody has taken yet.
	 */
	public boolean notifyAboutRequested() {
		return isStatus("16") && !isAssigned();
	}

	public HOT_CAR_STATUS isHotCar() {
		if (CompanyData.getLocationType() != CompanyData.LOCATION_TYPE.HOTEL) {
			return HOT_CAR_STATUS.NORMAL;
		}
		ModelPrice pricing = getPricing();
		if (pricing != null && pricing.getIsOvernightPricing() == 1) {
			return HOT_CAR_STATUS.HOT_CAR;
		}
		return HOT_CAR_STATUS.NON_HOT_CAR;
	}

	/**
	 * The hotel checkout of this car is on today's date at the location.
	 */
	public boolean isHotelCarLeavingToday() {
		if (hotelCheckoutTime <= 0) {
			return false;
		}
		Calendar checkout = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		checkout.setTimeInMillis(hotelCheckoutTime);
		Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		today.setTimeInMillis(DateUtils.getCurrentLocationTimeMillis());
		return checkout.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& checkout.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	public String getStatusString(Context context) {
		if (isStatus("1")) {
			return context.getString(R.string.recently_returned);
		} else if (isStatus("16")) {
			return context.getString(R.string.currently_requested);
		} else if (isStatus("32")) {
			return context.getString(R.string.will_come_back);
		}
		return context.getString(R.string.currently_parked);
	}

	/**
	 * After the automatic hotel checkout the car stays as a new ticket on the location's checkout
	 * pricing: same car and ticket, starting at the checkout time, no payments, a local id until
	 * the server sends the ticket it opened (which carries this car's id as previous car id).
	 */
	public CarData getHotelCarAfterAutoCheckout() {
		CarData car = copy();
		car.db_id = 0;
		car.previousCarId = getIdAsInt();
		car.id = "-" + getIdAsInt();
		car.guid = DateUtils.getCurrentServerTimeMillis();
		car.vALDictCarStatusId = "2";
		car.dateInUtcTimestamp = hotelCheckoutTimeUtcTimestamp;
		car.dateIn = DateUtils.toLocationTimeMillis(hotelCheckoutTimeUtcTimestamp);
		car.dateInUtc = DateUtils.getSimpleDateFormat(SERVER_DATE_FORMAT).format(new Date(hotelCheckoutTimeUtcTimestamp));
		car.dateOut = 0;
		car.dateOutUtcTimestamp = 0;
		car.hotelCheckoutTime = 0;
		car.hotelCheckoutTimeUtcTimestamp = 0;
		car.autoCheckoutSendValue = null;
		if (CompanyData.getCheckoutPricingId() > 0) {
			car.pricingId = CompanyData.getCheckoutPricingId();
		}
		car.paymentList = new ArrayList<>();
		car.carPaymentList = new ArrayList<>();
		car.carPaymentCollection = null;
		car.parkingTotal = -1;
		car.isPaid = 0;
		car.stopTime = 0;
		car.gracePeriodStart = 0;
		car.gracePeriodTo = 0;
		car.discountTime = 0;
		car.checkoutAmountLeft = -1;
		car.checkoutAmountTotal = -1;
		car.checkoutAmountParkingLeft = -1;
		car.checkoutAmountServicesLeft = -1;
		car.synced = false;
		car.updateTicketState();
		return car;
	}

	/**
	 * Queues the customer-here answer for the server (sent with the offline requests). A customer
	 * who is here marks the car important.
	 */
	public void sendCustomerHere(Context context, boolean customerHere) {
		if (customerHere) {
			markedAsImportant = true;
		}
		ModelOfflineRequest request = new ModelOfflineRequest();
		request.setRequestType(ModelOfflineRequest.RequestType.CUSTOMER_HERE);
		request.setCarId(getIdAsInt());
		request.setCarGuid(guid);
		request.setAndroidGUID(guid);
		request.setCustomerHere(customerHere);
		request.setRequestId(0);
		DatabaseHelper.getInstance(context).saveOfflineRequest(request);
	}

	public void setDateRequest() {
		dateRequestUtcTimestamp = DateUtils.getCurrentServerTimeMillis();
		dateRequest = DateUtils.toLocationTimeMillis(dateRequestUtcTimestamp);
	}

	/**
	 * Check-in now; with the lost-keys option the keys are expected in from now on.
	 */
	public void initializeDateIn() {
		dateInUtcTimestamp = DateUtils.getCurrentServerTimeMillis();
		dateIn = DateUtils.toLocationTimeMillis(dateInUtcTimestamp);
		dateInUtc = DateUtils.getSimpleDateFormat(SERVER_DATE_FORMAT).format(new Date(dateInUtcTimestamp));
		keyInStartDateUtcTimestamp = dateInUtcTimestamp;
		keyInStartDate = dateIn;
		keysIn = !CompanyData.isLostKeys();
	}

	/**
	 * The after-payment action applies once the car is paid, or when requested if the location
	 * applies it to requests too.
	 */
	private boolean isAfterPayActionDue() {
		return (!getPaymentList().isEmpty() && getAmountLeft() == 0)
				|| (isStatus("16") && CompanyData.isApplyAfterPayActionToRequest());
	}

	/**
	 * With the "stop timer" after-payment action, the parking time stops now (once).
	 */
	public void setStopTime() {
		if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.STOP_TIMER
				&& stopTime == 0 && isAfterPayActionDue()) {
			stopTime = DateUtils.getCurrentServerTimeMillis();
		}
	}

	/**
	 * With the "grace period" after-payment action, a grace period starts now unless one is still
	 * running; while it runs the parking is priced up to its start.
	 */
	public void setGracePeriodTo() {
		long now = DateUtils.getCurrentServerTimeMillis();
		if (CompanyData.getAfterMarkAsPaidAction() == CompanyData.AFTER_MARK_AS_PAID_ACTION.GRACE_PERIOD
				&& (gracePeriodTo == 0 || now >= gracePeriodTo) && isAfterPayActionDue()) {
			gracePeriodStart = now;
			gracePeriodTo = now + CompanyData.getGracePeriod();
		}
	}

	/**
	 * The discount time is the sum of the time coupons used on this car.
	 */
	public void setDiscountedTime() {
		long time = 0;
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (transaction.getCoupon() != null && transaction.getCoupon().getDiscountTime() > 0) {
				time += transaction.getCoupon().getDiscountTime();
			}
		}
		discountTime = time;
	}

	public long staysForMinutes() {
		return PricingCalculations.staysForMinutes(dateInUtcTimestamp, dateOutUtcTimestamp);
	}

	public int staysForDays() {
		return PricingCalculations.staysForDays(dateInUtcTimestamp, dateOutUtcTimestamp);
	}

	public long staysForMinutesForPayments(boolean withDiscountTime) {
		return PricingCalculations.staysForMinutesForPayments(this, dateInUtcTimestamp, dateOutUtcTimestamp, withDiscountTime);
	}

	// ----------------------------------------------------------------------------------------
	// Display
	// ----------------------------------------------------------------------------------------

	/**
	 * How long the car has stayed (until now, or until checkout), e.g. "01h 05m".
	 */
	public String getDateInString() {
		long end = dateOutUtcTimestamp > 0 ? dateOutUtcTimestamp : DateUtils.getCurrentServerTimeMillis();
		return dateStaysFor_Ago(Math.max(0, end - dateInUtcTimestamp), true);
	}

	/**
	 * A time span for display, e.g. "01d 02h" or "01h 05m"; displayMinutes rounds seconds up to
	 * the next minute.
	 */
	public static String dateStaysFor_Ago(long millis, boolean displayMinutes) {
		return DateUtils.timeToDisplay(millis, displayMinutes).trim();
	}

	/**
	 * How long ago a requested car was requested, "" for a car that is not requested.
	 */
	public String getRequestedTimeString() {
		if (!isStatus("16") || dateRequestUtcTimestamp <= 0) {
			return "";
		}
		return dateStaysFor_Ago(DateUtils.getServerTimePassedForMillis(dateRequestUtcTimestamp), true);
	}

	/**
	 * The ticket as the tile shows it: the baggage tag of a virtual car, the V-ticket when
	 * V-tickets are on, else the ticket number.
	 */
	public String getTicketToDisplay() {
		if ((virtualCar || "-11".equals(ticketNo)) && !getBaggageAsList().isEmpty()) {
			return getBaggageTagAsTicketNo();
		}
		if (CompanyData.getIsVTicketEnabled() == 1 && !TextUtils.isEmpty(vTicket)) {
			return vTicket;
		}
		if ("-10".equals(ticketNo) && !TextUtils.isEmpty(vTicket)) {
			return vTicket;
		}
		return ticketNo;
	}

	/**
	 * The tag of the first bag still checked in ("" without one).
	 */
	public String getBaggageTagAsTicketNo() {
		for (ModelBaggage baggage : getBaggageAsList()) {
			if (baggage.isVisible() && baggage.getTag() != null) {
				return baggage.getTag();
			}
		}
		return "";
	}

	public String getNameForTicketInfo() {
		if (!TextUtils.isEmpty(customerName)) {
			return customerName;
		}
		if (!TextUtils.isEmpty(hotelGuestName)) {
			return hotelGuestName;
		}
		return name;
	}

	/**
	 * The phone with every digit but the last four hidden.
	 */
	public String getObscuredCellPhone() {
		if (cellPhoneNo == null) {
			return "";
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < cellPhoneNo.length(); i++) {
			builder.append(i < cellPhoneNo.length() - 4 && Character.isDigit(cellPhoneNo.charAt(i)) ? '*' : cellPhoneNo.charAt(i));
		}
		return builder.toString();
	}

	/**
	 * The obscured phone with the searched part shown, so the match can be highlighted.
	 */
	public String getObscuredCellPhoneForBulkPayment(String phrase) {
		String obscured = getObscuredCellPhone();
		int start = phrase == null || phrase.isEmpty() ? -1 : cellPhoneNo.indexOf(phrase);
		if (start < 0) {
			return obscured;
		}
		return obscured.substring(0, start) + phrase + obscured.substring(start + phrase.length());
	}

	public String getMake() {
		return getAdditionalFieldValue(CompanyData.getCarMakeArrivalItem());
	}

	public String getColor() {
		return getAdditionalFieldValue(CompanyData.getCarColorArrivalItem());
	}

	/**
	 * The value of the additional field an arrival item shows, from carAdditionalFields.
	 */
	private String getAdditionalFieldValue(ArrivalOrderItem item) {
		if (item == null || item.getAdditionalFieldId() == null || carAdditionalFields == null) {
			return null;
		}
		long fieldId = item.getAdditionalFieldId();
		ArrayList<ModelCarField> carFields = CompanyData.getCarFields();
		for (int i = 0; i < carAdditionalFields.length; i++) {
			String field = carAdditionalFields[i];
			if (field == null) {
				continue;
			}
			if (field.contains("_")) {
				String[] parts = field.split("_", -1);
				if (parts.length > 2 && parts[1].equals(String.valueOf(fieldId))) {
					return parts[2];
				}
			} else if (carFields != null && i < carFields.size() && Long.valueOf(fieldId).equals(carFields.get(i).getAddFieldsId())) {
				return field;
			}
		}
		return null;
	}

	/**
	 * The notes that came with the request, one a line: the hotel's (hotel locations), the
	 * customer's and the baggage request's.
	 */
	public String getRequestMessageToDisplay() {
		StringBuilder builder = new StringBuilder();
		String hotelNotes = CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL ? hotelRequestNotes : null;
		for (String message : new String[]{hotelNotes, requestMessage, baggageRequestMessage}) {
			if (!TextUtils.isEmpty(message)) {
				if (builder.length() > 0) {
					builder.append("\n");
				}
				builder.append(message);
			}
		}
		return builder.toString();
	}

	/**
	 * A receipt is due when a payment asked for one.
	 */
	public boolean shouldShowReceipt() {
		if (receipt) {
			return true;
		}
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (transaction.getPaymentDefinition() != null && transaction.getPaymentDefinition().isReceipt() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Bits 0-2: the first three of the location's services are ordered (the search filter).
	 */
	public byte getServiceByte() {
		byte value = 0;
		ArrayList<ModelAdditionalService> services = getAdditionalServices();
		for (int i = 0; i < services.size() && i < 3; i++) {
			if (services.get(i).getStatus() > 0) {
				value |= (byte) (1 << i);
			}
		}
		return value;
	}

	// ----------------------------------------------------------------------------------------
	// Pricing and amounts (the rules are in PricingCalculations)
	// ----------------------------------------------------------------------------------------

	public ModelPrice getPricing() {
		return ModelPrice.getPriceListById(pricingId);
	}

	/**
	 * The pricing the payments and their taxes are counted with: the car's own pricing.
	 */
	public ModelPrice getPricingForPayments() {
		return getPricing();
	}

	public boolean isPricingForPaymentsHaveTaxIncluded() {
		ModelPrice pricing = getPricingForPayments();
		return pricing != null && pricing.getTaxType() != 0 && pricing.getTaxIds() != null && !pricing.getTaxIds().isEmpty();
	}

	/**
	 * Every tax on this car is contained in the prices (none is added on top).
	 */
	public boolean isTaxIncluded() {
		return !getCalculatedTaxes(ModelTax.TAX_TYPE.INCLUDED).isEmpty()
				&& getCalculatedTaxes(ModelTax.TAX_TYPE.ADDITIONAL_CHARGE).isEmpty();
	}

	private boolean hasTaxes() {
		ModelPrice pricing = getPricingForPayments();
		if (pricing != null && pricing.getTaxIds() != null && !pricing.getTaxIds().isEmpty()) {
			return true;
		}
		for (ModelAdditionalService service : getAdditionalServices()) {
			if (service.getStatus() > 0 && service.getTaxIds() != null && !service.getTaxIds().isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parking amount as the pricing gives it (before added taxes), or the server's fixed total.
	 */
	public int getAllAmountParking() {
		if (parkingTotal >= 0) {
			return parkingTotal;
		}
		return getAllAmountParkingForPayments();
	}

	/**
	 * Parking amount calculated here from the pricing, up to checkout (or now, the stop time or
	 * the grace period start).
	 */
	public int getAllAmountParkingForPayments() {
		return PricingCalculations.getTotalAmountParkingWODiscounts(this, dateInUtcTimestamp, dateOutUtcTimestamp);
	}

	/**
	 * The parking amount the receipt prints.
	 */
	public int getParkingAmount() {
		return getAllAmountParking();
	}

	public int getAllAmountServices() {
		return PricingCalculations.getAllAmountServices(this, dateInUtcTimestamp, dateOutUtcTimestamp);
	}

	public int getAllAmountOvernightCharges(boolean withDiscountTime, ModelPrice price) {
		CarData car = this;
		if (price != null && price.getId() != pricingId) {
			car = copy();
			car.pricingId = price.getId();
		}
		return PricingCalculations.getAllAmountOvernightCharges(car, dateInUtcTimestamp, dateOutUtcTimestamp, withDiscountTime);
	}

	public int getAmountLeftParking() {
		return PricingCalculations.getAmountLeftParking(this, dateInUtcTimestamp, dateOutUtcTimestamp);
	}

	public int getAmountLeftServices() {
		return PricingCalculations.getAmountLeftServices(this, dateInUtcTimestamp, dateOutUtcTimestamp);
	}

	/**
	 * Everything the stay costs, taxes included (parts covered by validations carry no tax).
	 */
	public int getAmountTotal() {
		return PricingCalculations.calculateGrossTotal(this);
	}

	/**
	 * What is still to pay. Without taxes: parking and services left after every payment and
	 * validation. With taxes: the amount left after validations (getSubtotal) less the money paid.
	 */
	public int getAmountLeft() {
		int left;
		if (!hasTaxes()) {
			left = getAmountLeftParking() + getAmountLeftServices();
		} else {
			left = getSubtotal() - getMoneyPaid();
		}
		return left < 0 ? 0 : left;
	}

	/**
	 * What is still to pay when pre-authorised card amounts are not counted as paid.
	 */
	public int getAmountLeftWithoutPreAuth() {
		CarData car = copy();
		car.getPaymentList().clear();
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (!transaction.isPreAuthPayment()) {
				car.getPaymentList().add(transaction);
			}
		}
		return car.getAmountLeft();
	}

	/**
	 * The amount left without the taxes added on top of the prices.
	 */
	public int getNetAmountLeft() {
		int left = getAmountLeft();
		if (!hasTaxes() || left == 0) {
			return left;
		}
		calculateChargeTable();
		long[][] charges = new long[chargeCalculations.length][5];
		long[][] taxes = new long[taxesCalculations.length][4];
		getChargesAfterValidations(charges, taxes);
		int gross = PricingCalculations.getAmountLeftGross(charges);
		int net = PricingCalculations.getAmountLeftNet(charges, taxes);
		if (gross <= 0) {
			return 0;
		}
		return (int) Math.round((double) left * net / gross);
	}

	/**
	 * The amount to pay in money: every charge after the validations, taxes included.
	 */
	public int getSubtotal() {
		calculateChargeTable();
		long[][] charges = new long[chargeCalculations.length][5];
		long[][] taxes = new long[taxesCalculations.length][4];
		getChargesAfterValidations(charges, taxes);
		return PricingCalculations.getAmountLeftGross(charges);
	}

	/**
	 * Taxes of the charges after the validations by tax id, only those added on top
	 * (ADDITIONAL_CHARGE), only those contained in the prices (INCLUDED) or both (ALL).
	 */
	public HashMap<Long, Long> getCalculatedTaxes(ModelTax.TAX_TYPE type) {
		calculateChargeTable();
		long[][] charges = new long[chargeCalculations.length][5];
		long[][] taxes = new long[taxesCalculations.length][4];
		getChargesAfterValidations(charges, taxes);
		HashMap<Long, Long> result = new HashMap<>();
		for (long[] tax : taxes) {
			boolean included = charges[(int) tax[0]][0] == 1;
			if ((type == ModelTax.TAX_TYPE.INCLUDED && !included)
					|| (type == ModelTax.TAX_TYPE.ADDITIONAL_CHARGE && included) || tax[3] <= 0) {
				continue;
			}
			Long sum = result.get(tax[1]);
			result.put(tax[1], (sum == null ? 0 : sum) + tax[3]);
		}
		return result;
	}

	/**
	 * Parking value of a paid-in-full coupon used at arrival: the first price of the pricing
	 * (the day's for daily steps, the arrival period's for period pricing), or the parking amount
	 * for the pricings without steps.
	 */
	public int getArrivalCouponFullValue() {
		ModelPrice pricing = getPricing();
		if (pricing == null) {
			return 0;
		}
		if (pricing.isFlatFee() || pricing.getPricingType() == 1) {
			return pricing.getPriceSteps().get(0).getValue();
		} else if (pricing.getPricingType() == 3) {
			Calendar calendar = Calendar.getInstance(DateUtils.getCurrentLocationTimeZone());
			calendar.setTimeInMillis(dateInUtcTimestamp > 0 ? dateInUtcTimestamp : DateUtils.getCurrentServerTimeMillis());
			return pricing.getPriceStepsForDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK)).getPriceSteps().get(0).getValue();
		} else if (pricing.getPricingType() == 2) {
			return getAmountPeriodPricing2ForArrival();
		}
		return getAllAmountParking();
	}

	/**
	 * With period pricing: the amount of the period the car arrives in.
	 */
	public int getAmountPeriodPricing2ForArrival() {
		ModelPrice pricing = getPricing();
		if (pricing == null || pricing.getPeriodPricing2Items() == null) {
			return 0;
		}
		Date arrival = new Date(dateInUtcTimestamp > 0 ? dateInUtcTimestamp : DateUtils.getCurrentServerTimeMillis());
		List<Integer> amounts = PricingCalculations.getAmountForPeriodParking(arrival, arrival, pricing.getPeriodPricing2Items());
		return amounts.isEmpty() ? 0 : amounts.get(0);
	}

	/**
	 * Sum of the payments that pay part of the bill (not the paid-in-full ones): money and other
	 * cash-enabled payments, partial coupons on everything and custom payments. Without
	 * includePreAuth, pre-authorised card amounts are left out.
	 */
	public int getAllAmountTransactionNotFullPayment(boolean includePreAuth) {
		int sum = 0;
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (!includePreAuth && transaction.isPreAuthPayment()) {
				continue;
			}
			ModelPayment definition = transaction.getPaymentDefinition();
			ModelCoupon coupon = transaction.getCoupon();
			if (definition != null && definition.getCashEnabled() == 1) {
				sum += transaction.getAmount();
			} else if (coupon != null && coupon.isPaidInFull() == 0 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL) {
				sum += coupon.getDiscountValue();
			} else if (coupon == null && (definition == null || definition.getCashEnabled() == 0) && transaction.getAmount() > 0) {
				sum += transaction.getAmount();
			}
		}
		return sum;
	}

	/**
	 * Discount of the partial coupons given for one part of the bill: ONLY_ADD_SERVICES (coupons
	 * bound to one service first, capped at that service; the others capped at what the services
	 * cost) or ONLY_PARKING.
	 */
	public int getAllAmountOfValidationDiscount(ModelPayment.FullPaymentType type) {
		int sum = 0;
		if (type == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES) {
			ArrayList<ModelAdditionalService> services = ModelAdditionalService.Companion.clone(getAdditionalServices());
			for (ModelPaymentTransaction transaction : getPaymentList()) {
				ModelCoupon coupon = transaction.getCoupon();
				if (coupon == null || coupon.getDictPaymentAmountDiff() != type || coupon.getAddServiceId() == 0) {
					continue;
				}
				ModelAdditionalService service = ModelAdditionalService.Companion.getById(services, coupon.getAddServiceId());
				if (service == null || service.getStatus() <= 0 || service.getPrice() <= 0) {
					continue;
				}
				// A recurring service costs its price for every day begun; its per-day price stays.
				int original = service.getPrice();
				int price = service.isRecuring() == 1 ? (staysForDays() + 1) * original : original;
				int discount = coupon.isPaidInFull() == 1 ? price : Math.min(price, coupon.getDiscountValue());
				sum += discount;
				service.setPrice(service.isRecuring() == 1 ? original : price - discount);
			}
			int servicesLeft = ModelAdditionalService.Companion.priceSum(services);
			for (ModelPaymentTransaction transaction : getPaymentList()) {
				ModelCoupon coupon = transaction.getCoupon();
				if (coupon != null && coupon.getDictPaymentAmountDiff() == type && coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0) {
					int discount = Math.min(servicesLeft, coupon.getDiscountValue());
					sum += discount;
					servicesLeft -= discount;
				}
			}
		} else if (type == ModelPayment.FullPaymentType.ONLY_PARKING) {
			for (ModelPaymentTransaction transaction : getPaymentList()) {
				ModelCoupon coupon = transaction.getCoupon();
				if (coupon != null && coupon.isPaidInFull() == 0 && coupon.getAddServiceId() == 0 && coupon.getDictPaymentAmountDiff() == type) {
					sum += coupon.getDiscountValue();
				}
			}
		}
		return sum;
	}

	/**
	 * Money (not a validation) paid so far.
	 */
	private int getMoneyPaid() {
		int sum = 0;
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (!isValidation(transaction)) {
				sum += transaction.getAmount();
			}
		}
		return sum;
	}

	/**
	 * Coupons and payments that are not money (bill to room, validations...).
	 */
	private static boolean isValidation(ModelPaymentTransaction transaction) {
		return transaction.getCoupon() != null
				|| (transaction.getPaymentDefinition() != null && !transaction.getPaymentDefinition().isMoneyPayment());
	}

	/**
	 * Payment types that lower the price itself rather than pay a part of it.
	 */
	private static boolean isPriceReduction(ModelPaymentTransaction transaction) {
		ModelPayment definition = transaction.getPaymentDefinition();
		if (definition == null) {
			return false;
		}
		int type = definition.getPaymentType();
		return type == 12 || type == 13 || type == 14 || type == 16;
	}

	private static boolean isPaidInFull(ModelPaymentTransaction transaction) {
		if (transaction.getCoupon() != null) {
			return transaction.getCoupon().isPaidInFull() == 1;
		}
		return transaction.getPaymentDefinition() != null && transaction.getPaymentDefinition().getPaidInFull() == 1;
	}

	// ----------------------------------------------------------------------------------------
	// Charge table (what is charged per part, with its taxes; sent with the checkout)
	// ----------------------------------------------------------------------------------------

	/**
	 * Builds the charge and tax tables: the parking, each ordered service and the excessive
	 * will-come-back charge, each with the taxes of its pricing or service.
	 */
	public void calculateChargeTable() {
		ArrayList<long[]> charges = new ArrayList<>();
		ArrayList<long[]> taxes = new ArrayList<>();
		ModelPrice pricing = getPricingForPayments();
		ArrayList<Long> pricingTaxes = pricing == null ? null : pricing.getTaxIds();
		int parkingTaxIncluded = pricing != null && pricing.getTaxType() != 0 ? 1 : 0;
		addChargeRow(charges, taxes, parkingTaxIncluded, 0, getAllAmountParking(), 0, pricingTaxes);
		for (ModelAdditionalService service : getAdditionalServices()) {
			if (service.getStatus() > 0 && service.getPrice() > 0) {
				addChargeRow(charges, taxes, 1, 1, service.getGrossAmount(this), service.getServiceId(), service.getTaxIds());
			}
		}
		if (CompanyData.isExcessiveLimitEnabled() && wcbExceedCountAll > 0) {
			addChargeRow(charges, taxes, parkingTaxIncluded, 2, PricingCalculations.getExcessiveWCBAmount(this, pricing), 0, pricingTaxes);
		}
		chargeCalculations = charges.toArray(new long[0][]);
		taxesCalculations = taxes.toArray(new long[0][]);
		for (int i = 0; i < chargeCalculations.length; i++) {
			recalculateTaxesForTable(i, chargeCalculations, taxesCalculations, false);
		}
	}

	private static void addChargeRow(List<long[]> charges, List<long[]> taxes, int taxIncluded, int type, long amount,
			long objectId, List<Long> taxIds) {
		int index = charges.size();
		charges.add(new long[]{taxIncluded, type, amount, amount, objectId});
		if (taxIds == null) {
			return;
		}
		for (Long taxId : taxIds) {
			ModelTax tax = taxId == null ? null : CompanyData.getTaxById(taxId);
			if (tax != null) {
				taxes.add(new long[]{index, tax.getId(), tax.getTaxIntValue(), 0});
			}
		}
	}

	public long[][] getChargeCalculations() {
		if (chargeCalculations == null) {
			calculateChargeTable();
		}
		return chargeCalculations;
	}

	public long[][] getTaxesCalculations() {
		if (taxesCalculations == null) {
			calculateChargeTable();
		}
		return taxesCalculations;
	}

	/**
	 * Recomputes the taxes of one charge row from its column 3. Tax added on top (column 0 is 0),
	 * or amountWithoutTax: column 3 holds the amount without tax and gets the taxes added. Tax
	 * included: the taxes are the shares contained in column 3.
	 */
	public static void recalculateTaxesForTable(int index, long[][] charges, long[][] taxes, boolean amountWithoutTax) {
		double rates = 0;
		for (long[] tax : taxes) {
			if (tax[0] == index) {
				rates += tax[2] / 100000.0;
			}
		}
		boolean addTax = amountWithoutTax || charges[index][0] == 0;
		long amount = charges[index][3];
		long taxSum = 0;
		for (long[] tax : taxes) {
			if (tax[0] != index) {
				continue;
			}
			double rate = tax[2] / 100000.0;
			tax[3] = addTax ? Math.round(amount * rate) : Math.round(amount / (1 + rates) * rate);
			taxSum += tax[3];
		}
		if (addTax) {
			charges[index][3] = amount + taxSum;
		}
	}

	/**
	 * Copies the charge tables into the given arrays (sized like getChargeCalculations() and
	 * getTaxesCalculations()) and applies every validation to them, so column 3 is what is left
	 * to pay in money.
	 */
	public void getChargesAfterValidations(long[][] charges, long[][] taxes) {
		Utils.copyArray(getChargeCalculations(), charges);
		Utils.copyArray(getTaxesCalculations(), taxes);
		List<ModelPaymentTransaction> validations = new ArrayList<>();
		List<ModelPaymentTransaction> priceReductions = new ArrayList<>();
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (isPriceReduction(transaction)) {
				priceReductions.add(transaction);
			} else if (isValidation(transaction)) {
				validations.add(transaction);
			}
		}
		recalculateNotMoneyPaymentsForTable(charges, taxes, validations, priceReductions);
	}

	/**
	 * Applies validations to the tables: first the ones paying a part (in validation order), then
	 * the price reductions.
	 */
	public void recalculateNotMoneyPaymentsForTable(long[][] charges, long[][] taxes,
			List<ModelPaymentTransaction> validations, List<ModelPaymentTransaction> priceReductions) {
		List<ModelPaymentTransaction> ordered = new ArrayList<>(validations);
		try {
			Collections.sort(ordered, ModelPaymentTransaction.VALIDATION_COMPARATOR);
		} catch (RuntimeException e) {
			Log.e(TAG, "validations kept in list order", e);
		}
		ordered.addAll(priceReductions);
		for (ModelPaymentTransaction transaction : ordered) {
			applyToTable(transaction, charges, taxes);
		}
	}

	private static void applyToTable(ModelPaymentTransaction transaction, long[][] charges, long[][] taxes) {
		ModelCoupon coupon = transaction.getCoupon();
		long amount = transaction.getAmount();
		if (isPaidInFull(transaction)) {
			amount = Long.MAX_VALUE / 2;
		} else if (amount <= 0 && coupon != null) {
			// a partial coupon whose share has not been worked out yet counts with its value
			amount = coupon.getDiscountValue();
		}
		if (isPriceReduction(transaction)) {
			// The price itself gets lower: spread over the rows from the last, taxes recounted.
			for (int index = charges.length - 1; index >= 0 && amount > 0; index--) {
				if (charges[index][3] == 0) {
					continue;
				}
				long rowTax = rowTaxes(index, taxes);
				long rowAmount = charges[index][3] - rowTax;
				long paid = Math.min(amount, rowAmount);
				amount -= paid;
				charges[index][3] = rowAmount - paid;
				recalculateTaxesForTable(index, charges, taxes, true);
				if (charges[index][0] == 1) {
					charges[index][2] = charges[index][2] - rowTax + rowTaxes(index, taxes);
				}
			}
			return;
		}
		if (coupon != null && coupon.getAddServiceId() > 0) {
			for (int index = charges.length - 1; index >= 0; index--) {
				if (charges[index][4] == coupon.getAddServiceId()) {
					payRow(index, amount, charges, taxes);
					break;
				}
			}
			return;
		}
		ModelPayment.FullPaymentType type = getPaymentType(transaction);
		for (int index = charges.length - 1; index >= 0 && amount > 0; index--) {
			if ((type == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES && charges[index][1] == 0)
					|| (type == ModelPayment.FullPaymentType.ONLY_PARKING && charges[index][1] != 0)) {
				continue;
			}
			amount = payRow(index, amount, charges, taxes);
		}
	}

	/**
	 * Pays a row from its amount without added tax; returns what is left of the payment.
	 */
	private static long payRow(int index, long amount, long[][] charges, long[][] taxes) {
		long payable = charges[index][3] - (charges[index][0] == 0 ? rowTaxes(index, taxes) : 0);
		if (amount >= payable) {
			amount -= payable;
			charges[index][3] = 0;
		} else {
			charges[index][3] = payable - amount;
			amount = 0;
		}
		recalculateTaxesForTable(index, charges, taxes, false);
		return amount;
	}

	private static long rowTaxes(int index, long[][] taxes) {
		long sum = 0;
		for (long[] tax : taxes) {
			if (tax[0] == index) {
				sum += tax[3];
			}
		}
		return sum;
	}

	/**
	 * Which part a payment pays: the coupon's, the definition's (for PROMPT the one chosen on the
	 * payment), else the one chosen on the payment; ALL when none is given.
	 */
	private static ModelPayment.FullPaymentType getPaymentType(ModelPaymentTransaction transaction) {
		ModelPayment.FullPaymentType type = null;
		if (transaction.getCoupon() != null) {
			type = transaction.getCoupon().getDictPaymentAmountDiff();
		} else if (transaction.getPaymentDefinition() != null
				&& transaction.getPaymentDefinition().getFullPaymentType() != ModelPayment.FullPaymentType.PROMPT) {
			type = transaction.getPaymentDefinition().getFullPaymentType();
		}
		if (type == null || type == ModelPayment.FullPaymentType.PROMPT) {
			type = transaction.getPaymentAmountDiff();
		}
		return type == null ? ModelPayment.FullPaymentType.ALL : type;
	}

	// ----------------------------------------------------------------------------------------
	// Payments
	// ----------------------------------------------------------------------------------------

	public ArrayList<ModelPaymentTransaction> getPaymentList() {
		if (paymentList == null) {
			paymentList = new ArrayList<>();
		}
		return paymentList;
	}

	public void setPaymentList(ArrayList<ModelPaymentTransaction> paymentList) {
		this.paymentList = paymentList != null ? paymentList : new ArrayList<ModelPaymentTransaction>();
		chargeCalculations = null;
		taxesCalculations = null;
	}

	public void setPaymentList(List<ModelPaymentTransaction> paymentList) {
		setPaymentList(paymentList == null || paymentList instanceof ArrayList
				? (ArrayList<ModelPaymentTransaction>) paymentList : new ArrayList<>(paymentList));
	}

	/**
	 * Adds a payment taken on this device; its tax shares are worked out first when it has none.
	 */
	public void addToPaymentList(ModelPaymentParameter payment) {
		if (payment.getTaxes() == null) {
			PricingCalculations.calculateAmountAndTaxesForPayment(payment, payment.getRealChargedAmount(), this);
		}
		getPaymentList().add(payment);
		setDiscountedTime();
		chargeCalculations = null;
		taxesCalculations = null;
	}

	/**
	 * Takes a reversed payment off the car (matched by object, server id or android guid).
	 */
	public void removePaymentTransaction(ModelPaymentTransaction transaction) {
		for (int i = getPaymentList().size() - 1; i >= 0; i--) {
			ModelPaymentTransaction payment = getPaymentList().get(i);
			if (payment == transaction || (transaction.getId() != 0 && payment.getId() == transaction.getId())
					|| (transaction.getAndroidGuid() != 0 && payment.getAndroidGuid() == transaction.getAndroidGuid())) {
				getPaymentList().remove(i);
			}
		}
		if (carPaymentList != null) {
			for (int i = carPaymentList.size() - 1; i >= 0; i--) {
				if (carPaymentList.get(i) == transaction
						|| (transaction.getAndroidGuid() != 0 && carPaymentList.get(i).getGuid() == transaction.getAndroidGuid())) {
					carPaymentList.remove(i);
				}
			}
		}
		updatePayments();
	}

	public ArrayList<ModelPaymentTransaction> getPaymentTransactionCanReverse() {
		ArrayList<ModelPaymentTransaction> result = new ArrayList<>();
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (transaction.isCanReverse()) {
				result.add(transaction);
			}
		}
		return result;
	}

	public boolean hasTipPaidByCreditCard() {
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (transaction.getServerTip() > 0 && (!TextUtils.isEmpty(transaction.getCreditCardNumber())
					|| (transaction.getPaymentDefinition() != null && transaction.getPaymentDefinition().isSwipeEnable()))) {
				return true;
			}
		}
		return false;
	}

	public int getAllTip() {
		int sum = 0;
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			sum += transaction.getServerTip();
		}
		return sum;
	}

	/**
	 * Convenience fees the customer paid on top of the payments.
	 */
	public int getAllConvenienceFee() {
		int sum = 0;
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (transaction.getPaymentDefinition() != null && transaction.getPaymentDefinition().isConveniencePaidByCustomer()) {
				sum += transaction.getConvenienceFee();
			}
		}
		return sum;
	}

	/**
	 * After the payment list changed: links payments to their definitions and coupons, sums the
	 * time coupons and works out what each validation covers (PricingCalculations).
	 */
	public void updatePayments() {
		boolean validations = false;
		for (ModelPaymentTransaction transaction : getPaymentList()) {
			if (transaction.getPaymentDefinition() == null) {
				ModelPayment definition = ModelPayment.getPaymentByAccountDefId(transaction.getAccountPaymentDefId());
				transaction.setPaymentDefinition(definition != null ? definition : CompanyData.getPaymentById(transaction.getPaymentDefId()));
			}
			if (transaction.getCoupon() == null && transaction.getCouponId() != 0) {
				transaction.setCoupon(CompanyData.getCouponById(transaction.getCouponId()));
			}
			validations |= isValidation(transaction);
		}
		setDiscountedTime();
		chargeCalculations = null;
		taxesCalculations = null;
		if (validations) {
			try {
				PricingCalculations.calculateValidationsWithNewTaxes(this);
			} catch (RuntimeException e) {
				Log.e(TAG, "validations of ticket " + ticketNo + " not recalculated", e);
			}
		}
	}

	// ----------------------------------------------------------------------------------------
	// Additional services, damages, baggage
	// ----------------------------------------------------------------------------------------

	public ArrayList<ModelAdditionalService> getAdditionalServices() {
		if (additionalServices == null) {
			additionalServices = new ArrayList<>();
		}
		return additionalServices;
	}

	public ArrayList<ModelAdditionalService> getOrderedAdditionalServices() {
		ArrayList<ModelAdditionalService> ordered = new ArrayList<>();
		for (ModelAdditionalService service : getAdditionalServices()) {
			if (service.getStatus() > 0) {
				ordered.add(service);
			}
		}
		return ordered;
	}

	public void setAdditionalServices(long[][] services) {
		longToAdditionalServicesModel(services);
	}

	/**
	 * Builds additionalServices from the [id, status, price] rows: the location's services in its
	 * order, each with this car's status and price, then services the location no longer lists.
	 * additionalServices_db is then rewritten in the same order.
	 */
	public void longToAdditionalServicesModel(long[][] services) {
		ArrayList<ModelAdditionalService> result = new ArrayList<>();
		ArrayList<ModelAdditionalService> location = CompanyData.getAdditionalServiceList();
		if (location != null) {
			for (ModelAdditionalService service : location) {
				ModelAdditionalService carService = ModelAdditionalService.Companion.clone(service);
				carService.setStatus(ModelAdditionalService.NOT_ORDERED);
				result.add(carService);
			}
		}
		if (services != null && services.length >= 3) {
			for (int i = 0; i < services[0].length; i++) {
				ModelAdditionalService service = ModelAdditionalService.Companion.getById(result, services[0][i]);
				if (service == null) {
					service = new ModelAdditionalService();
					service.setServiceId(services[0][i]);
					result.add(service);
				}
				service.setStatus((byte) services[1][i]);
				service.setPrice((int) services[2][i]);
			}
		}
		additionalServices = result;
		additionalServices_db = getAdditionalServicesAsLong();
		bumpTheLineService = false;
		for (ModelAdditionalService service : result) {
			if (service.getTypeId() == 1 && service.getStatus() > 0) {
				bumpTheLineService = true;
			}
		}
	}

	/**
	 * The services as three rows: [0] id, [1] status, [2] price.
	 */
	public long[][] getAdditionalServicesAsLong() {
		ArrayList<ModelAdditionalService> services = getAdditionalServices();
		long[][] result = new long[3][services.size()];
		for (int i = 0; i < services.size(); i++) {
			long[] service = services.get(i).getAsLong();
			result[0][i] = service[0];
			result[1][i] = service[1];
			result[2][i] = service[2];
		}
		return result;
	}

	/**
	 * Same services with the same status and price, in the same order.
	 */
	public boolean compareAdditionalServices(ArrayList<ModelAdditionalService> services) {
		if (services == null || services.size() != getAdditionalServices().size()) {
			return false;
		}
		for (int i = 0; i < services.size(); i++) {
			if (!ModelAdditionalService.Companion.compare(getAdditionalServices().get(i), services.get(i))) {
				return false;
			}
		}
		return true;
	}

	public List<ModelCarDamageDB> getCarDamages() {
		if (carDamages == null) {
			carDamages = new ArrayList<>();
		}
		return carDamages;
	}

	/**
	 * Replaces the damages with the ones recorded in the arrival form.
	 */
	public void setCarDamages(ArrayList<ModelCarDamage> damages, Context context) {
		getCarDamages().clear();
		if (damages != null) {
			for (ModelCarDamage damage : damages) {
				addModelCarDamage(damage);
			}
		}
	}

	public void addModelCarDamage(ModelCarDamage damage) {
		ModelCarDamageDB damageDB = ModelCarDamageDB.createModelCarDamageDB(damage);
		damageDB.setCarData(this);
		getCarDamages().add(damageDB);
	}

	public ArrayList<ModelBaggage> getBaggage() {
		return getBaggageAsList();
	}

	/**
	 * The bags of this car (the list itself when it is one, else a copy of the stored ones).
	 */
	public ArrayList<ModelBaggage> getBaggageAsList() {
		if (baggageList == null) {
			return new ArrayList<>();
		}
		if (baggageList instanceof ArrayList) {
			return (ArrayList<ModelBaggage>) baggageList;
		}
		return new ArrayList<>(baggageList);
	}

	public void setBaggage(List<ModelBaggage> baggage) {
		baggageList = baggage;
	}

	/**
	 * Bags still checked in (not removed, not checked out).
	 */
	public ArrayList<ModelBaggage> getCheckedInBaggageAsList() {
		ArrayList<ModelBaggage> result = new ArrayList<>();
		for (ModelBaggage baggage : getBaggageAsList()) {
			if (baggage.isVisible()) {
				result.add(baggage);
			}
		}
		return result;
	}

	// ----------------------------------------------------------------------------------------
	// SOAP requests (CarRegistration2 and the offline queue)
	// ----------------------------------------------------------------------------------------

	/**
	 * The CarRegistration2 request for this car (also for a queued REGISTRATION): the fields of
	 * CarRegistration, plus the hotel, airport, reservation, V-ticket, previous car and baggage
	 * data of the arrival form.
	 */
	@Override
	public SoapObject getSoapObject(ModelOfflineRequest offlineRequest, Context context) {
		SoapObject request = new SoapObject(NAMESPACE, REGISTRATION_METHOD_NAME);

		StringArraySerializer addFields = new StringArraySerializer();
		if (carAdditionalFields != null) {
			for (String field : carAdditionalFields) {
				addFields.add(field);
			}
		}
		PropertyInfo addFieldsInfo = new PropertyInfo();
		addFieldsInfo.setName("addFields");
		addFieldsInfo.setValue(addFields);
		addFieldsInfo.setType(addFields.getClass());
		addFieldsInfo.setNamespace(NAMESPACE);
		request.addProperty(addFieldsInfo);

		request.addProperty("locationGuid", locationGuid != null ? locationGuid : CompanyData.getlocGUID());
		request.addProperty("deviceId", CompanyData.getDeviceId());
		request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
		request.addProperty("areaId", areaId != 0 ? areaId : CompanyData.getAreaId());
		request.addProperty("androidGuid", guid);
		request.addProperty("isFreePayment", complimentary);
		if (!TextUtils.isEmpty(spot)) {
			request.addProperty("spot", spot);
		}
		if (Boolean.TRUE.equals(CompanyData.getIsSharedMode()) && !CompanyData.isAskForCheckInDriver()) {
			request.addProperty("employeeId", null);
		} else {
			request.addProperty("employeeId", employeeId != null && employeeId != -1 ? employeeId : null);
		}
		request.addProperty("assignedEmployeeId", isEmployee(assignedVALEmployeeId) ? assignedVALEmployeeId : null);
		request.addProperty("pin", user_pin != null ? user_pin : CompanyData.getPin());
		if (dateInUtcTimestamp > 0) {
			long diffSecondsFromCheckIn = (DateUtils.getCurrentServerTimeMillis() - dateInUtcTimestamp) / 1000;
			if (diffSecondsFromCheckIn > 0) {
				request.addProperty("diffSecondsFromCheckIn", diffSecondsFromCheckIn);
			}
		}
		request.addProperty("ticket", ticketNo);
		request.addProperty("plate", plate);
		if (cellPhoneNo != null && cellPhoneNo.length() >= 6) {
			request.addProperty("phoneNo", cellPhoneNo);
		}
		if (pricingId != -1) {
			request.addProperty("priceListId", pricingId);
		}
		if (!TextUtils.isEmpty(id)) {
			request.addProperty("valCarId", getIdAsInt() > 0 ? id : null);
		}
		request.addProperty("isVTag", TextUtils.isEmpty(vTicket) ? 0 : 1);
		if (customerName != null) {
			request.addProperty("customerName", customerName);
		}

		CarData shown = getIdAsInt() > 0 ? CompanyData.getCarById(id) : null;
		long newServicesTotal = 0;
		long oldServicesTotal = 0;
		SoapObject addServices = new SoapObject(NAMESPACE, "addServices");
		long[][] services = additionalServices_db != null && additionalServices_db.length >= 3 ? additionalServices_db : getAdditionalServicesAsLong();
		for (int i = 0; i < services[0].length; i++) {
			SoapObject dataItem = new SoapObject(NAMESPACE, "DataItem");
			dataItem.addProperty("ItemKey", services[0][i])
					.addProperty("ItemValue", (int) services[1][i])
					.addProperty("ItemPrice", (int) services[2][i]);
			if (services[1][i] > 0 && services[2][i] > 0) {
				newServicesTotal += services[2][i];
			}
			PropertyInfo dataItemInfo = new PropertyInfo();
			dataItemInfo.setName("DataItem");
			dataItemInfo.setValue(dataItem);
			addServices.addProperty(dataItemInfo);
		}
		if (shown != null && shown != this) {
			for (ModelAdditionalService service : shown.getAdditionalServices()) {
				if (service.getStatus() > 0 && service.getPrice() > 0) {
					oldServicesTotal += service.getPrice();
				}
			}
		}
		PropertyInfo addServicesInfo = new PropertyInfo();
		addServicesInfo.setName("addServices");
		addServicesInfo.setValue(addServices);
		request.addProperty(addServicesInfo);
		request.addProperty("addServicesChanged", shown != null && shown != this && newServicesTotal > oldServicesTotal);

		Collection<ModelPaymentParameter> payments = carPaymentList != null && !carPaymentList.isEmpty() ? carPaymentList : carPaymentCollection;
		if (payments != null) {
			SoapObject paymentListSO = new SoapObject(NAMESPACE, "paymentList");
			for (ModelPaymentParameter payment : payments) {
				PropertyInfo paymentInfo = new PropertyInfo();
				paymentInfo.setName("PaymentParameter");
				paymentInfo.setValue(getPaymentSoapObject(payment));
				paymentListSO.addProperty(paymentInfo);
			}
			PropertyInfo paymentListInfo = new PropertyInfo();
			paymentListInfo.setName("paymentList");
			paymentListInfo.setValue(paymentListSO);
			request.addProperty(paymentListInfo);
		}

		if (nfcTag != -1) {
			SoapObject car = new SoapObject(NAMESPACE, "car");
			car.addProperty("NFCTag", nfcTag);
			car.addProperty("Plate", plate);
			car.addProperty("LastContact", null);
			SoapObject values = new SoapObject(NAMESPACE, "Values");
			ArrayList<ModelCarField> carFields = CompanyData.getCarFields();
			for (int y = 0; carFields != null && carAdditionalFields != null && y < carFields.size() && y < carAdditionalFields.length; y++) {
				if (carFields.get(y).getLocalizedDictId() != -1 && !TextUtils.isEmpty(carAdditionalFields[y])) {
					SoapObject value = new SoapObject(NAMESPACE, "VipCarValue");
					value.addProperty("LocalizedDictId", carFields.get(y).getLocalizedDictId());
					value.addProperty("LocalizedDictItemId", carFields.get(y).getLocalizedDictItemIdByValue(carAdditionalFields[y]));
					PropertyInfo valueInfo = new PropertyInfo();
					valueInfo.setName("VipCarValue");
					valueInfo.setValue(value);
					values.addProperty(valueInfo);
				}
			}
			PropertyInfo valuesInfo = new PropertyInfo();
			valuesInfo.setName("Values");
			valuesInfo.setValue(values);
			car.addProperty(valuesInfo);
			PropertyInfo carInfo = new PropertyInfo();
			carInfo.setName("car");
			carInfo.setValue(car);
			request.addProperty(carInfo);

			request.addProperty("forcePricing", forcePricing);
			if (addToProfile) {
				SoapObject vip = new SoapObject(NAMESPACE, "vip");
				vip.addProperty("VipId", null);
				vip.addProperty("AndroidGuid", DateUtils.getCurrentServerTimeMillis());
				vip.addProperty("Phone", cellPhoneNo);
				vip.addProperty("Name", name);
				PropertyInfo vipInfo = new PropertyInfo();
				vipInfo.setName("vip");
				vipInfo.setValue(vip);
				request.addProperty(vipInfo);
			}
		}

		addIfSet(request, "vTicket", vTicket);
		if (previousCarId != 0) {
			request.addProperty("previousCarId", previousCarId);
		}
		addIfSet(request, "tezCardCode", tezCardAlphaCode);
		addIfSet(request, "customerFirstName", customerFirstName);
		addIfSet(request, "email", email);
		addIfSet(request, "roomNumber", roomNumber);
		addIfSet(request, "hotelGuestName", hotelGuestName);
		addIfSet(request, "hotelTicketNumber", hotelTicketNumber);
		if (roomNumberMatched != -1) {
			request.addProperty("roomNumberMatched", roomNumberMatched);
		}
		addIfSet(request, "checkoutDate", autoCheckoutSendValue);
		addIfSet(request, "flightNumber", flightNumber);
		addIfSet(request, "tailNumber", tailNumber);
		addIfSet(request, "returnDate", returnDate);
		addIfSet(request, "returnTime", returnTime);
		if (checkingBag != null) {
			request.addProperty("checkingBag", checkingBag);
		}
		addIfSet(request, "reservationId", reservationId);
		addIfSet(request, "reservationNumber", reservationNumber);
		if (reservationType != null && reservationType != ReservationType.UNKNOWN) {
			request.addProperty("reservationType", reservationType.getValue());
		}
		addIfSet(request, "speedCheckId", speedCheckId);
		addIfSet(request, "carBaggageQueueId", carBaggageQueueId);
		if (vipCardNumber > 0) {
			request.addProperty("vipCardNumber", vipCardNumber);
			request.addProperty("vipId", vipId);
		}
		if (disableSendSms) {
			request.addProperty("disableSendSms", true);
		}
		if (disableAutoPayment) {
			request.addProperty("disableAutoPayment", true);
		}
		if (virtualCar) {
			request.addProperty("isVirtual", true);
		}

		List<ModelBaggage> bags = getBaggageAsList();
		if (!bags.isEmpty()) {
			SoapObject baggage = new SoapObject(NAMESPACE, "baggage");
			for (ModelBaggage bag : bags) {
				SoapObject bagSO = new SoapObject(NAMESPACE, "CarBaggageParam");
				bagSO.addProperty("Id", bag.getId());
				bagSO.addProperty("Tag", bag.getTag());
				bagSO.addProperty("AndroidGuid", bag.getAndroidGuid());
				bagSO.addProperty("ColorId", bag.getColor() != null ? bag.getColor().getItemId() : null);
				bagSO.addProperty("TypeId", bag.getType() != null ? bag.getType().getItemId() : null);
				bagSO.addProperty("SizeId", bag.getSize() != null ? bag.getSize().getItemId() : null);
				bagSO.addProperty("DeliveryPoint", bag.getDeliveryPoint());
				bagSO.addProperty("IsRemoved", bag.isRemoved());
				PropertyInfo bagInfo = new PropertyInfo();
				bagInfo.setName("CarBaggageParam");
				bagInfo.setValue(bagSO);
				baggage.addProperty(bagInfo);
			}
			PropertyInfo baggageInfo = new PropertyInfo();
			baggageInfo.setName("baggage");
			baggageInfo.setValue(baggage);
			request.addProperty(baggageInfo);
		}
		return request;
	}

	private static void addIfSet(SoapObject request, String name, String value) {
		if (!TextUtils.isEmpty(value)) {
			request.addProperty(name, value);
		}
	}

	private static SoapObject getPaymentSoapObject(ModelPaymentParameter payment) {
		SoapObject so = new SoapObject(NAMESPACE, "PaymentParameter");
		so.addProperty("AndroidGuid", payment.getGuid());
		so.addProperty("CarId", payment.getCarId() > 0 ? payment.getCarId() : null);
		so.addProperty("RealChargedAmount", payment.getRealChargedAmountDB());
		so.addProperty("PaymentType", payment.getPaymentType() > 0 ? payment.getPaymentType() : null);
		so.addProperty("AdditionalNote", payment.getAdditionalNote());
		if (payment.getTip() != -1) {
			so.addProperty("Tip", payment.getTip());
		}
		so.addProperty("IsFullPayment", payment.isFullPayment());
		if (payment.getPaymentAmountDiff() != null) {
			so.addProperty("PaymentAmountDiff", payment.getPaymentAmountDiff().getCode());
		}
		if (payment.getAddFields() != null && payment.getAddFields().size() > 0) {
			so.addProperty("AddFields", addFieldsParameter(payment.getAddFields()));
		}
		if (payment.getCouponAddFields() != null && payment.getCouponAddFields().size() > 0) {
			so.addProperty("CouponAddFields", addFieldsParameter(payment.getCouponAddFields()));
		}
		so.addProperty("PaymentDefId", payment.getPaymentDefId() > 0 ? payment.getPaymentDefId() : null);
		so.addProperty("CouponId", payment.getCouponId() > 0 ? payment.getCouponId() : null);
		if (Boolean.TRUE.equals(CompanyData.getIsSharedMode())) {
			so.addProperty("EmployeePin", payment.getEmpPin() != null ? payment.getEmpPin() : "-1");
		} else {
			so.addProperty("EmployeePin", CompanyData.getPin());
		}
		return so;
	}

	private static MarkedCarAsPaidWithPayment.AddFieldsParameter addFieldsParameter(List<String> fields) {
		MarkedCarAsPaidWithPayment.AddFieldsParameter parameter = new MarkedCarAsPaidWithPayment.AddFieldsParameter();
		MarkedCarAsPaidWithPayment.VectorString values = new MarkedCarAsPaidWithPayment.VectorString();
		values.addAll(fields);
		parameter.values = values;
		return parameter;
	}

	/**
	 * AddCarToQueue for a car queued on this device (the tag is its ticket).
	 */
	public SoapObject getAddToQueueSoapObject(ModelOfflineRequest offlineRequest, Context context) {
		SoapObject request = new SoapObject(NAMESPACE, ADD_TO_QUEUE_METHOD_NAME);
		request.addProperty("locationGuid", locationGuid != null ? locationGuid : CompanyData.getlocGUID());
		request.addProperty("deviceId", CompanyData.getDeviceId());
		request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
		request.addProperty("areaId", areaId != 0 ? areaId : CompanyData.getAreaId());
		request.addProperty("pin", user_pin != null ? user_pin : CompanyData.getPin());
		request.addProperty("tag", ticketNo);
		return request;
	}

	/**
	 * DeleteCarsFromQueue for this queued car.
	 */
	public SoapObject getRemoveFromQueueSoapObject(ModelOfflineRequest offlineRequest, Context context) {
		SoapObject request = new SoapObject(NAMESPACE, REMOVE_FROM_QUEUE_METHOD_NAME);
		request.addProperty("locationGuid", locationGuid != null ? locationGuid : CompanyData.getlocGUID());
		request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
		request.addProperty("areaId", areaId != 0 ? areaId : CompanyData.getAreaId());
		request.addProperty("deviceId", CompanyData.getDeviceId());
		request.addProperty("pin", user_pin != null ? user_pin : CompanyData.getPin());
		SoapObject carQueueIds = new SoapObject(NAMESPACE, "carQueueIds");
		carQueueIds.addProperty("long", getIdAsInt() > 0 ? getIdAsInt() : offlineRequest.getCarId());
		request.addSoapObject(carQueueIds);
		return request;
	}

	// ----------------------------------------------------------------------------------------
	// Accessors
	// ----------------------------------------------------------------------------------------

	public int getDb_id() {
		return db_id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The id as a number: 0 without one, negative for a car not registered yet.
	 */
	public long getIdAsInt() {
		try {
			return id == null ? 0 : Long.parseLong(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getvALDictCarStatusId() {
		return vALDictCarStatusId;
	}

	public void setvALDictCarStatusId(String vALDictCarStatusId) {
		this.vALDictCarStatusId = vALDictCarStatusId;
	}

	public long getPricingId() {
		return pricingId;
	}

	public void setPricingId(long pricingId) {
		this.pricingId = pricingId;
		chargeCalculations = null;
		taxesCalculations = null;
	}

	public boolean isAssigned() {
		return assigned || isEmployee(assignedVALEmployeeId);
	}

	public long getLoggedAreaId() {
		return areaId;
	}

	public String getCellPhoneNo() {
		return cellPhoneNo;
	}

	public void setCellPhoneNo(String cellPhoneNo) {
		this.cellPhoneNo = cellPhoneNo;
	}

	public String getTicketNo() {
		return ticketNo;
	}

	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}

	public void setUser_pin(String user_pin) {
		this.user_pin = user_pin;
	}

	public long getAreaId() {
		return areaId;
	}

	public void setAreaId(long areaId) {
		this.areaId = areaId;
	}

	public void setKeysIn(boolean keysIn) {
		this.keysIn = keysIn;
	}

	public void setDiscountTime(long discountTime) {
		this.discountTime = discountTime;
	}

	public long getRequestDateUtcTimestamp() {
		return dateRequestUtcTimestamp;
	}

	public boolean isHasMessage() {
		return hasMessage;
	}

	public long getEmployeeId() {
		return employeeId != null ? employeeId : -1;
	}

	public long getGuid() {
		return guid;
	}

	public void setGuid(long guid) {
		this.guid = guid;
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}

	public String getSpot() {
		return spot;
	}

	public void setSpot(String spot) {
		this.spot = spot;
	}

	public String getVTicket() {
		return vTicket;
	}

	public void setVTicket(String vTicket) {
		this.vTicket = vTicket;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getCustomerFirstName() {
		return customerFirstName;
	}

	public void setCustomerFirstName(String customerFirstName) {
		this.customerFirstName = customerFirstName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public String getHotelGuestName() {
		return hotelGuestName;
	}

	public void setHotelGuestName(String hotelGuestName) {
		this.hotelGuestName = hotelGuestName;
	}

	public String getHotelGuestRoomNumber() {
		return hotelGuestRoomNumber;
	}

	public void setHotelGuestRoomNumber(String hotelGuestRoomNumber) {
		this.hotelGuestRoomNumber = hotelGuestRoomNumber;
	}

	public String getHotelTicketNumber() {
		return hotelTicketNumber;
	}

	public void setHotelTicketNumber(String hotelTicketNumber) {
		this.hotelTicketNumber = hotelTicketNumber;
	}

	public void setRoomNumberMatched(int roomNumberMatched) {
		this.roomNumberMatched = roomNumberMatched;
	}

	public String getAutoCheckoutSendValue() {
		return autoCheckoutSendValue;
	}

	public void setAutoCheckoutSendValue(String autoCheckoutSendValue) {
		this.autoCheckoutSendValue = autoCheckoutSendValue;
	}

	public String getHotelRequestNotes() {
		return hotelRequestNotes;
	}

	public String getBaggageRequestMessage() {
		return baggageRequestMessage;
	}

	public String getFlightNumber() {
		return flightNumber;
	}

	public void setFlightNumber(String flightNumber) {
		this.flightNumber = flightNumber;
	}

	public String getTailNumber() {
		return tailNumber;
	}

	public void setTailNumber(String tailNumber) {
		this.tailNumber = tailNumber;
	}

	public String getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(String returnDate) {
		this.returnDate = returnDate;
	}

	public String getReturnTime() {
		return returnTime;
	}

	public void setReturnTime(String returnTime) {
		this.returnTime = returnTime;
	}

	public boolean isReturnTimeSet() {
		return returnTimeSet;
	}

	public void setReturnTimeSet(boolean returnTimeSet) {
		this.returnTimeSet = returnTimeSet;
	}

	public Boolean getCheckingBag() {
		return checkingBag;
	}

	public void setCheckingBag(Boolean checkingBag) {
		this.checkingBag = checkingBag;
	}

	public String getGate() {
		return gate;
	}

	public String getStand() {
		return stand;
	}

	public String getReservationId() {
		return reservationId;
	}

	public void setReservationId(String reservationId) {
		this.reservationId = reservationId;
	}

	public String getReservationNumber() {
		return reservationNumber;
	}

	public void setReservationNumber(String reservationNumber) {
		this.reservationNumber = reservationNumber;
	}

	public ReservationType getReservationType() {
		return reservationType;
	}

	public void setReservationType(ReservationType reservationType) {
		this.reservationType = reservationType;
	}

	public void setSpeedCheckId(String speedCheckId) {
		this.speedCheckId = speedCheckId;
	}

	public void setCarBaggageQueueId(String carBaggageQueueId) {
		this.carBaggageQueueId = carBaggageQueueId;
	}

	public long getNfcTag() {
		return nfcTag;
	}

	public void setNfcTag(long nfcTag) {
		this.nfcTag = nfcTag;
	}

	public String getTezCardAlphaCode() {
		return tezCardAlphaCode;
	}

	public void setTezCardAlphaCode(String tezCardAlphaCode) {
		this.tezCardAlphaCode = tezCardAlphaCode;
	}

	public long getVipCardNumber() {
		return vipCardNumber;
	}

	public void setVipCardNumber(long vipCardNumber) {
		this.vipCardNumber = vipCardNumber;
	}

	public void setVipId(Long vipId) {
		this.vipId = vipId;
	}

	public void setVipCarId(long vipCarId) {
		this.vipCarId = vipCarId;
	}

	public void setVipChanged(boolean vipChanged) {
		this.vipChanged = vipChanged;
	}

	public boolean isAddToProfile() {
		return addToProfile;
	}

	public void setAddToProfile(boolean addToProfile) {
		this.addToProfile = addToProfile;
	}

	public long getPreviousCarId() {
		return previousCarId;
	}

	public void setPreviousCarId(long previousCarId) {
		this.previousCarId = previousCarId;
	}

	public long getSourceAreaId() {
		return sourceAreaId;
	}

	public long getDestinationAreaId() {
		return destinationAreaId;
	}

	public long getAssignedBaggageEmployeeId() {
		return assignedBaggageEmployeeId;
	}

	public void setAssignedBaggageEmployeeId(long assignedBaggageEmployeeId) {
		this.assignedBaggageEmployeeId = assignedBaggageEmployeeId;
	}

	public boolean isSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isKeyTagActionDone() {
		return keyTagActionDone;
	}

	public void setKeyTagActionDone(boolean keyTagActionDone) {
		this.keyTagActionDone = keyTagActionDone;
	}

	public boolean isMarkedAsImportant() {
		return markedAsImportant;
	}

	public void setMarkedAsImportant(boolean markedAsImportant) {
		this.markedAsImportant = markedAsImportant;
	}

	public boolean isBumpTheLineService() {
		return bumpTheLineService;
	}

	public void setBumpTheLineService(boolean bumpTheLineService) {
		this.bumpTheLineService = bumpTheLineService;
	}

	public boolean isDisableAutoPayment() {
		return disableAutoPayment;
	}

	public void setDisableAutoPayment(boolean disableAutoPayment) {
		this.disableAutoPayment = disableAutoPayment;
	}

	public void setDisableSendSms(boolean disableSendSms) {
		this.disableSendSms = disableSendSms;
	}

	public boolean isVirtualCar() {
		return virtualCar;
	}

	public void setVirtualCar(boolean virtualCar) {
		this.virtualCar = virtualCar;
	}

	public boolean isBaggageRequested() {
		return baggageRequested;
	}

	public void setBaggageRequested(boolean baggageRequested) {
		this.baggageRequested = baggageRequested;
	}

	public void setCustomerCheckedNotHere(boolean customerCheckedNotHere) {
		this.customerCheckedNotHere = customerCheckedNotHere;
	}

	public boolean isReceipt() {
		return receipt;
	}

	public void setReceipt(boolean receipt) {
		this.receipt = receipt;
	}

	public boolean isOnCreditCardBlackList() {
		return onCreditCardBlackList;
	}

	public RequestType getRequestType() {
		return requestType;
	}

	public int getWcbCount() {
		return wcbCount;
	}

	public void setWcbCount(int wcbCount) {
		this.wcbCount = wcbCount;
	}

	public int getWcbExceedCountAll() {
		return wcbExceedCountAll;
	}

	public void setWcbExceedCountAll(int wcbExceedCountAll) {
		this.wcbExceedCountAll = wcbExceedCountAll;
	}

	public long getLastActionTime() {
		return lastActionTime;
	}

	public void setLastActionTime(long lastActionTime) {
		this.lastActionTime = lastActionTime;
	}

	public void setLastEditTime(long lastEditTime) {
		this.lastEditTime = lastEditTime;
	}

	public void setLastCarAction(int lastCarAction) {
		this.lastCarAction = lastCarAction;
	}

	public String getCustomerPhotoPath() {
		return customerPhotoPath;
	}

	public void setCustomerPhotoPath(String customerPhotoPath) {
		this.customerPhotoPath = customerPhotoPath;
	}

	public String getSignaturePhotoPath() {
		return signaturePhotoPath;
	}

	public void setSignaturePhotoPath(String signaturePhotoPath) {
		this.signaturePhotoPath = signaturePhotoPath;
	}

	public String getCustomField() {
		return customField;
	}

	public String getValetLinkGuid() {
		return valetLinkGuid;
	}

	public String getTicketIDPrefix() {
		return ticketIDPrefix;
	}

	public long getTicketID() {
		return ticketID;
	}

	public String getLocationGuid() {
		return locationGuid;
	}

	public void setLocationGuid(String locationGuid) {
		this.locationGuid = locationGuid;
	}

	public long getStopTime() {
		return stopTime;
	}

	public long getGracePeriodStart() {
		return gracePeriodStart;
	}

	public long getGracePeriodTo() {
		return gracePeriodTo;
	}

	public long getDiscountTime() {
		return discountTime;
	}

	public int getCheckoutAmountLeft() {
		return checkoutAmountLeft;
	}

	public void setCheckoutAmountLeft(int checkoutAmountLeft) {
		this.checkoutAmountLeft = checkoutAmountLeft;
	}

	public int getCheckoutAmountTotal() {
		return checkoutAmountTotal;
	}

	public void setCheckoutAmountTotal(int checkoutAmountTotal) {
		this.checkoutAmountTotal = checkoutAmountTotal;
	}

	public int getCheckoutAmountParkingLeft() {
		return checkoutAmountParkingLeft;
	}

	public void setCheckoutAmountParkingLeft(int checkoutAmountParkingLeft) {
		this.checkoutAmountParkingLeft = checkoutAmountParkingLeft;
	}

	public int getCheckoutAmountServicesLeft() {
		return checkoutAmountServicesLeft;
	}

	public void setCheckoutAmountServicesLeft(int checkoutAmountServicesLeft) {
		this.checkoutAmountServicesLeft = checkoutAmountServicesLeft;
	}

	public int getCharge() {
		return charge;
	}

	public void setCharge(int charge) {
		this.charge = charge;
	}
}
