package k2m.koli;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.GetPaymentForCars;
import k2m.koli.utils.ConfigDatabaseHelper;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.SharedPreferencesUtils;

/**
 * Holder of the ticket lists, reached through static accessors on getInstance(). Static and
 * transient fields are not part of its serialized form.
 */
public class CompanyData implements GetPaymentForCars.GetCarPaymentCallback, Serializable {
	private static final transient String TAG = CompanyData.class.getSimpleName();
	public static transient CompanyData _instance;
	public ArrayList<CarData> cars;
	public ArrayList<CarData> updatePayments;
	/**
	 * Guard flag around every sort of a shared list: it is spun on while set, set before
	 * Collections.sort and cleared right after. If it stays true, every later sort spins forever.
	 */
	public static transient boolean semafor = false;
	/**
	 * Upper bound on tickets passed to one GetPaymentForCars run; with 120 pending, the first
	 * batch holds 50.
	 */
	static transient int numberOfTicketsToSendAtOneTime = 50;
	static transient boolean updatePaymentsInProgress = false;
	ArrayList<ModelCarField> carFields;
	private transient byte searchService;

	private TICKET_SORT sort;
	/**
	 * True when some car has a non-empty phone number that is neither "PAPER" nor the localized
	 * paper marker, has no Tez card code, and is not in status "1".
	 */
	public static boolean isTherePhoneTicket() {
		if (getInstance().cars == null)
			return false;

		for (CarData carData : getInstance().cars) {
			if (carData.getCellPhoneNo().length() > 0
					&& !carData.getCellPhoneNo().equals("PAPER")
					&& !carData.getCellPhoneNo().equals(
							MainScreenActivity
									.getResString(R.string.paper_upper_case))
					&& TextUtils.isEmpty(carData.getTezCardAlphaCode())
					&& !carData.getvALDictCarStatusId().equals("1")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * With no fields loaded, a new empty list is returned, so additions to it are not stored.
	 */
	public static ArrayList<ModelCarField> getCarFields() {
		if (getInstance().carFields == null) {
			return new ArrayList();
		}
		return getInstance().carFields;
	}

	public static ModelCarField getCarFieldByDictId(long vALDictLocalizedStringId) {
		if (getInstance().carFields == null) {
			return null;
		}

		for (ModelCarField it : getInstance().carFields) {
			if (it.getLocalizedDictId() == vALDictLocalizedStringId) {
				return it;
			}
		}
		return null;
	}

	public static ModelCarField getCarFieldById(long id) {
		if (getInstance().carFields == null) {
			return null;
		}

		for (ModelCarField it : getInstance().carFields) {
			// getAddFieldsId() is unboxed here, so a field with a null id throws.
			if (it.getAddFieldsId().longValue() == id) {
				return it;
			}
		}
		return null;
	}

	public static ModelCarField getCarFieldByName(String name) {
		if (getInstance().carFields == null) {
			return null;
		}
		for (ModelCarField it : getInstance().carFields) {
			if (it.getFieldName().equalsIgnoreCase(name)) {
				return it;
			}
		}
		return null;
	}

	public static ArrivalOrderItem getArrivalOrderItemByAdditionalFieldId(long id) {
		// Entries with no additional field id are skipped rather than unboxed.
		for (ArrivalOrderItem it : getArrivalFieldsOrder()) {
			if ((it.getAdditionalFieldId() != null)
					&& (it.getAdditionalFieldId().longValue() == id)) {
				return it;
			}
		}
		return null;
	}

	public static void setCarFields(ArrayList<ModelCarField> carFields) {
		getInstance().carFields = carFields;
	}

	public static void setDatabaseInstance(Context context) {
		getInstance().databaseInstance = DatabaseHelper.getInstance(context);
	}

	public static DatabaseHelper getDatabaseInstance() {
		return getInstance().databaseInstance;
	}

	/**
	 * Creates the helper on the first call only; later calls ignore the context.
	 */
	public static DatabaseHelper getDatabaseInstance(Context context) {
		if (getDatabaseInstance() == null) {
			setDatabaseInstance(context);
		}
		return getInstance().databaseInstance;
	}

	public static ConfigDatabaseHelper getConfigDatabaseHelper() {
		return getInstance().configDatabaseHelper;
	}

	public static void setConfigDatabaseHelper(Context context) {
		getInstance().configDatabaseHelper = ConfigDatabaseHelper
				.getInstance(context);
	}

	public static void updateCars(Context context) {
		// Bellmen read the show-all-bags preference and everyone else the show-all-cars one; a
		// stored 1 means every car is shown.
		final boolean showAllCars = ((getEmployeeRoleId() == EmployeeRole.BELLMAN
				.getId())
				&& (SharedPreferencesUtils.readShowAllBags(context) == 1))
				|| ((getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) && (SharedPreferencesUtils
						.readShowAllCars(context) == 1));

		// PGA areas also fold queued cars into the list; other areas use cars only.
		if (!getAreaById(getAreaId()).isPGA()) {
			if (!showAllCars) {
				final boolean showAllCarsStaying15MinsOnly;
				// A non-empty search string skips the preference filters.
				if (getSearchString().equals("")) {
					final int showAllCarsForPref;
					if (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) {
						showAllCarsForPref = SharedPreferencesUtils
								.readShowAllCars(context);
					} else {
						showAllCarsForPref = SharedPreferencesUtils
								.readShowAllBags(context);
					}

					// Preference 0 selects the 15-minute view and 2 the spot prefix filter. With
					// any other value besides 1, no car is listed.
					showAllCarsStaying15MinsOnly = showAllCarsForPref == 0;

					boolean showAllCarsStayingWithPrefixName = false;
					if (showAllCarsForPref == 2) {
						showAllCarsStayingWithPrefixName = true;
					}
					final String spotUserPrefix = SharedPreferencesUtils
							.readSpotStartsWithFilter(context);

					updateCarsRequestArray15mins(showAllCarsStaying15MinsOnly,
							showAllCarsStayingWithPrefixName, spotUserPrefix);
				} else {
					updateCarsRequestArray();
				}
			} else {
				updateCarsRequestArray();
			}
		} else {
			if (!showAllCars) {
				final boolean showAllCarsStaying15MinsOnly;
				if (getSearchString().equals("")) {
					final int showAllCarsForPref;
					if (getEmployeeRoleId() != EmployeeRole.BELLMAN.getId()) {
						showAllCarsForPref = SharedPreferencesUtils
								.readShowAllCars(context);
					} else {
						showAllCarsForPref = SharedPreferencesUtils
								.readShowAllBags(context);
					}

					showAllCarsStaying15MinsOnly = showAllCarsForPref == 0;

					boolean showAllCarsStayingWithPrefixName = false;
					if (showAllCarsForPref == 2) {
						showAllCarsStayingWithPrefixName = true;
					}
					final String spotUserPrefix = SharedPreferencesUtils
							.readSpotStartsWithFilter(context);

					updateCarQueuedAndStayingFor15MinsRequestArray(
							showAllCarsStaying15MinsOnly,
							showAllCarsStayingWithPrefixName, spotUserPrefix);
				} else {
					updateCarQueuedAndRequestArray();
				}
			} else {
				updateCarQueuedAndRequestArray();
			}
		}
	}

	/**
	 * updateCarsRequestArray runs first, then updateCars rebuilds the list again from the
	 * preferences, so the adapter gets the list updateCars left. Any exception is logged and null
	 * is returned.
	 */
	public static ArrayAdapter<CarData> getCarsAdapter2(Context context,
			LayoutInflater inflater) {
		ArrayAdapter tmpAdapter;
		try {
			updateCarsRequestArray();
			updateCars(context);
			tmpAdapter = new CarAdapter(context, R.layout.caritem,
					getInstance().carsRequestedArray, inflater);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			tmpAdapter = null;
		}
		return tmpAdapter;
	}

	public static void updateCarsRequestArray15mins(
			boolean showAllCarsStaying15MinsOnly,
			boolean showAllCarsStayingWithPrefixName, String spotUserPrefix) {
		// A new list is assigned on each rebuild, so anyone holding the previous list keeps its
		// old contents.
		getInstance().carsRequestedArray = new ArrayList();
		ArrayList inStatus2 = new ArrayList();

		ArrayList cars = getInstance().cars;
		if (cars == null) {
			cars = new ArrayList();
		}

		for (int i = 0; i < cars.size(); i++) {
			CarData car = (CarData) cars.get(i);
			byte requestedServicesFlag = getSearchService();
			// Bit 0x8 marks a car as paid. It is required when only paid tickets are searched, and
			// it is set on any car with nothing left to pay.
			if (isSearchOnlyPaid()) {
				requestedServicesFlag = (byte) (requestedServicesFlag | 0x8);
			}

			byte statusServicesFlag = car.servicesByte;
			if (car.getAmountLeft() == 0) {
				statusServicesFlag = (byte) (statusServicesFlag | 0x8);
			}
			// A car passes only if it has every requested bit. For example, a request of 0x9
			// against a car with 0x8 gives 0x8, so the car is dropped. A request of 0 matches
			// every car.
			if (carMetCriteria(car)
					&& ((statusServicesFlag & requestedServicesFlag) == requestedServicesFlag)) {
				// In the 15-minute view, status "16" cars, ticketState 1 cars and baggage requests
				// outside status "1" and "32" are listed unconditionally.
				if ((showAllCarsStaying15MinsOnly)
						&& ((car.getvALDictCarStatusId().equals("16"))
								|| (car.ticketState == 1)
								|| ((car.isBaggageRequested())
										&& (!car.getvALDictCarStatusId().equals(
												"1")) && (!car
										.getvALDictCarStatusId().equals("32"))))) {
					getInstance().carsRequestedArray.add(car);
				} else {
					if ((car.getvALDictCarStatusId().equals("1"))
							|| (car.getvALDictCarStatusId().equals("32"))) {
						continue;
					}

					// Both ages are in milliseconds measured against server time; 900000 ms is 15
					// minutes.
					long date = DateUtils.getCurrentServerTimeMillis()
							- car.dateInUtcTimestamp;
					long last15min = DateUtils.getCurrentServerTimeMillis()
							- car.getLastActionTime();
					if (showAllCarsStaying15MinsOnly) {
						if (car.getvALDictCarStatusId().equals("2")) {
							// A status "2" car is hidden only when both its creation and its last
							// action are older than 15 minutes, so a recent action keeps an old
							// ticket visible.
							if ((date > 900000L) && (last15min > 900000L))
								continue;
							inStatus2.add(car);
						} else if (!car.getvALDictCarStatusId().equals("2")) {
							inStatus2.add(car);
						}
					} else if (showAllCarsStayingWithPrefixName) {
						// The spot prefix is compared case-insensitively. Cars with no spot never
						// match, and an empty prefix matches every spot.
						if ((car.getSpot() != null)
								&& (car.getSpot()
										.toUpperCase()
										.startsWith(spotUserPrefix
												.toUpperCase())))
							inStatus2.add(car);
					}
				}
			}
		}
		// Priority cars are placed ahead of the rest before sorting. Collections.sort is stable,
		// so that order survives among cars the comparator ranks equal.
		getInstance().carsRequestedArray.addAll(inStatus2);

		while (semafor) {
			;
		}
		semafor = true;
		Log.v("CompanyDataTest", "start updateCarsRequestArray");
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		Log.v("CompanyDataTest", "end updateCarsRequestArray");
		semafor = false;
	}

	/**
	 * Unfiltered rebuild: status "16" cars first, then everything except status "1" and "32".
	 */
	public static void updateCarsRequestArray() {
		getInstance().carsRequestedArray = new ArrayList();
		ArrayList inStatus2 = new ArrayList();

		ArrayList cars = getInstance().cars;
		Log.v("id_test", "updateCarsRequestArray cars " + cars);

		if (cars == null) {
			cars = new ArrayList();
		}

		for (int i = 0; i < cars.size(); i++) {
			CarData car = (CarData) cars.get(i);
			byte requestedServicesFlag = getSearchService();
			if (isSearchOnlyPaid()) {
				requestedServicesFlag = (byte) (requestedServicesFlag | 0x8);
			}

			byte statusServicesFlag = car.servicesByte;
			if (car.getAmountLeft() == 0) {
				statusServicesFlag = (byte) (statusServicesFlag | 0x8);
			}

			if (carMetCriteria(car)
					&& (statusServicesFlag & requestedServicesFlag) == requestedServicesFlag)
				if (car.getvALDictCarStatusId().equals("16")) {
					getInstance().carsRequestedArray.add(car);
				} else if ((!car.getvALDictCarStatusId().equals("1"))
						&& (!car.getvALDictCarStatusId().equals("32")))
					inStatus2.add(car);
		}
		getInstance().carsRequestedArray.addAll(inStatus2);
		while (semafor) {
			;
		}
		semafor = true;
		Log.v("CompanyDataTest", "start updateCarsRequestArray");
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		Log.v("CompanyDataTest", "end updateCarsRequestArray");
		Log.v("id_test", "updateCarsRequestArray carsRequestedArray " + getInstance().carsRequestedArray);
		semafor = false;
	}

	public static void updateCarQueuedAndRequestArray() {
		getInstance().carsRequestedArray = new ArrayList();
		ArrayList inStatus2 = new ArrayList();

		// Works on a copy, so queued entries appended below never enter the shared cars list.
		// Unlike updateCarsRequestArray, cars must be non-null here.
		ArrayList cars = new ArrayList(getInstance().cars);

		if (getInstance().queuedCars == null)
			getInstance().queuedCars = new ArrayList();
		ArrayList carToAdd = new ArrayList();
		ArrayList carToRemove = new ArrayList();
		for (CarData carQueued : getInstance().queuedCars) {
			// Queued entries in status "1" or "64" count as exit cars.
			boolean isExitCar = true;
			if (!carQueued.getvALDictCarStatusId().equals("1")
					&& !carQueued.getvALDictCarStatusId().equals("64")) {
				isExitCar = false;
			}
			CarData corespondingCar = getCarById(carQueued.getId());
			CarData corespondingCarByTicketNo = getCarByTicket(carQueued
					.getTicketNo());
			CarData corespondingCarByQueueId = getCarByQueueId(carQueued.getId());

			Log.v("test_queue",
					"byQueueId " + String.valueOf(corespondingCarByQueueId));
			Log.v("test_queue", "byTicketNo "
					+ String.valueOf(corespondingCarByTicketNo));
			// queued entries whose matching car is already in status 64 are left untouched
			if ((corespondingCar == null)
					|| (!corespondingCar.getvALDictCarStatusId().equals("64"))) {

				if ((corespondingCarByQueueId == null)
						|| (!corespondingCarByQueueId.getvALDictCarStatusId()
								.equals("64"))) {
					// An exit entry is shown only while no car with its ticket number exists. Once
					// one arrives, the queued copy is dropped from queuedCars.
					if (isExitCar && (corespondingCarByTicketNo == null)) {
						carToAdd.add(carQueued);
					} else {
						carToRemove.add(carQueued);
					}
				}
			}

		}
		cars.addAll(carToAdd);
		// Removal waits until after the loop, because removing inside the for-each over queuedCars
		// would throw ConcurrentModificationException.
		getInstance().queuedCars.removeAll(carToRemove);

		for (int i = 0; i < cars.size(); i++) {
			CarData car = (CarData) cars.get(i);
			byte requestedServicesFlag = getSearchService();
			if (isSearchOnlyPaid()) {
				requestedServicesFlag = (byte) (requestedServicesFlag | 0x8);
			}

			byte statusServicesFlag = car.servicesByte;
			if (car.getAmountLeft() == 0) {
				statusServicesFlag = (byte) (statusServicesFlag | 0x8);
			}

			if (carMetCriteria(car)
					&& (statusServicesFlag & requestedServicesFlag) == requestedServicesFlag)
				if (car.getvALDictCarStatusId().equals("16")) {
					getInstance().carsRequestedArray.add(car);
				} else if ((!car.getvALDictCarStatusId().equals("1"))
						&& (!car.getvALDictCarStatusId().equals("32")))
					inStatus2.add(car);
		}
		getInstance().carsRequestedArray.addAll(inStatus2);
	
		while (semafor) {
			;
		}
		semafor = true;
		Log.v("CompanyDataTest", "start updateCarsRequestArray");
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		Log.v("CompanyDataTest", "end updateCarsRequestArray");
		semafor = false;
	}

	public static void updateCarQueuedAndStayingFor15MinsRequestArray(
			boolean showAllCarsStaying15MinsOnly,
			boolean showAllCarsStayingWithPrefixName, String spotUserPrefix) {
		getInstance().carsRequestedArray = new ArrayList();
		ArrayList inStatus2 = new ArrayList();

		ArrayList cars = new ArrayList(getInstance().cars);

		if (getInstance().queuedCars == null)
			getInstance().queuedCars = new ArrayList();
		ArrayList carToAdd = new ArrayList();
		ArrayList carToRemove = new ArrayList();
		for (CarData carQueued : getInstance().queuedCars) {
			boolean isExitCar = false;
			if ((carQueued.getvALDictCarStatusId().equals("1"))
					|| (carQueued.getvALDictCarStatusId().equals("64"))) {
				isExitCar = true;
			}
			CarData corespondingCar = getCarById(carQueued.getId());
			CarData corespondingCarByTicketNo = getCarByTicket(carQueued
					.getTicketNo());
			CarData corespondingCarByQueueId = getCarByQueueId(carQueued.getId());
			// queued entries whose matching car is already in status 64 are left untouched
			if ((corespondingCar == null)
					|| (!corespondingCar.getvALDictCarStatusId().equals("64"))) {

				if ((corespondingCarByQueueId == null)
						|| (!corespondingCarByQueueId.getvALDictCarStatusId()
								.equals("64"))) {
					if (isExitCar && (corespondingCarByTicketNo == null)) {
						carToAdd.add(carQueued);
					} else {
						carToRemove.add(carQueued);
					}
				}
			}

		}
		cars.addAll(carToAdd);
		getInstance().queuedCars.removeAll(carToRemove);

		for (int i = 0; i < cars.size(); i++) {
			CarData car = (CarData) cars.get(i);
			byte requestedServicesFlag = getSearchService();
			if (isSearchOnlyPaid()) {
				requestedServicesFlag = (byte) (requestedServicesFlag | 0x8);
			}

			byte statusServicesFlag = car.servicesByte;
			if (car.getAmountLeft() == 0) {
				statusServicesFlag = (byte) (statusServicesFlag | 0x8);
			}

			if (carMetCriteria(car)
					&& (statusServicesFlag & requestedServicesFlag) == requestedServicesFlag) {
				if ((showAllCarsStaying15MinsOnly)
						&& ((car.getvALDictCarStatusId().equals("16"))
								|| (car.ticketState == 1)
								|| ((car.isBaggageRequested())
										&& (!car.getvALDictCarStatusId().equals(
												"1")) && (!car
										.getvALDictCarStatusId().equals("32"))))) {
					getInstance().carsRequestedArray.add(car);
				} else {
					if ((car.getvALDictCarStatusId().equals("1"))
							|| (car.getvALDictCarStatusId().equals("32"))) {
						continue;
					}

					long date = DateUtils.getCurrentServerTimeMillis()
							- car.dateInUtcTimestamp;
					long last15min = DateUtils.getCurrentServerTimeMillis()
							- car.getLastActionTime();
					if (showAllCarsStaying15MinsOnly) {
						if (car.getvALDictCarStatusId().equals("2")) {
							if ((date > 900000L) && (last15min > 900000L))
								continue;
							inStatus2.add(car);
						} else if (!car.getvALDictCarStatusId().equals("2")) {
							inStatus2.add(car);
						}
					} else if (showAllCarsStayingWithPrefixName) {
						if ((car.getSpot() != null)
								&& (car.getSpot()
										.toUpperCase()
										.startsWith(spotUserPrefix
												.toUpperCase())))
							inStatus2.add(car);
					}
				}
			}
		}
		getInstance().carsRequestedArray.addAll(inStatus2);

		while (semafor) {
			;
		}
		semafor = true;
		Log.v("CompanyDataTest", "start updateCarsRequestArray");
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		Log.v("CompanyDataTest", "end updateCarsRequestArray");
		semafor = false;
	}

	/**
	 * Re-sorts the current list in place without filtering it again.
	 */
	public static void sortCarsRequestedArray() {
		while (semafor) {
			;
		}
		semafor = true;
		Collections.sort(getInstance().carsRequestedArray, getTicketsSort());
		semafor = false;
	}

	/**
	 * Equal when ticket number, status, ready flag and VTicket all match, and two null VTickets
	 * count as equal. Both arguments and their ticket numbers must be non-null.
	 */
	public static boolean compareCarDatas(CarData a, CarData b) {
		if (!a.getTicketNo().equals(b.getTicketNo())) {
			return false;
		}

		if (!a.getvALDictCarStatusId().equals(b.getvALDictCarStatusId())) {
			return false;
		}

		if (a.isReady() != b.isReady()) {
			return false;
		}

		if (((a.getVTicket() != null) && (b.getVTicket() == null))
				|| ((a.getVTicket() == null) && (b.getVTicket() != null))) {
			return false;
		}

		if ((a.getVTicket() != null) && (b.getVTicket() != null)
				&& (!a.getVTicket().equals(b.getVTicket()))) {
			return false;
		}
		return true;
	}

	/**
	 * Merges into queuedCars by id. Unknown ids are appended, and matched entries are updated only
	 * when their source changed or was null.
	 */
	public static void updateQueuedCarList(ArrayList<CarData> newCars)
			throws Exception {
		ArrayList oldCars = getInstance().queuedCars;
		if (oldCars == null)
			oldCars = new ArrayList();
		if (newCars != null)
			for (int i = 0; i < newCars.size(); i++) {
				boolean need2Add = true;
				boolean isReturned = false;
				for (int j = 0; j < oldCars.size(); j++) {
					if (((CarData) oldCars.get(j)).getId().equals(newCars.get(i).getId())) {
						if ((((CarData) oldCars.get(j)).source == null)
								|| (!((CarData) oldCars.get(j)).source
										.equals(((CarData) newCars.get(i)).source))) {
							Log.v("CompanyData1", "updating");
							((CarData) oldCars.get(j)).source = ((CarData) newCars.get(i)).source;
							((CarData) oldCars.get(j)).edited = true;
							((CarData) oldCars.get(j)).setSynced(true);
							// A matched entry that turned to status "1" is switched to it locally.
							if ((((CarData) newCars.get(i)).getvALDictCarStatusId()
									.equals("1"))
									&& (!((CarData) oldCars.get(j))
											.getvALDictCarStatusId().equals("1"))) {
								// need to update status
								((CarData) oldCars.get(j))
										.setvALDictCarStatusId("1");
							}

							// Status int 3 or status "1" marks the car as returned.
							// changeToReturned then acts on the car with the same id in the main
							// cars list, not on the queued entry.
							if ((((CarData) newCars.get(i)).getStatusInt() == 3)
									|| (((CarData) newCars.get(i))
											.getvALDictCarStatusId().equals("1"))) {
								isReturned = true;
							}

						}
						Log.v("CompanyData1", "oldCars.get(i) after "
								+ ((CarData) oldCars.get(j)).source);
						need2Add = false;
					}
					if (isReturned) {
						changeToReturned((CarData) oldCars.get(j));
						isReturned = false;
					}
				}
				if (need2Add)
					oldCars.add(newCars.get(i));
			}

		getInstance().queuedCars = oldCars;
	}

	/**
	 * Two passes. The first refreshes source and the edited and synced flags on cars already held,
	 * and applies returns. The second adds unseen cars, merges known ones and collects the cars to
	 * announce.
	 */
	public static void updateCarList(ArrayList<CarData> newCars,
			Activity activity) throws Exception {
		ArrayList oldCars = getInstance().cars;
		if (oldCars == null)
			oldCars = new ArrayList();
		if (newCars != null) {
			int i = 0;
			while (i < oldCars.size()) {
				boolean isReturned = false;
				for (int j = 0; j < newCars.size(); j++) {
					// A car matches by id or by a shared non-zero previousCarId; zero never
					// matches, so unrelated cars are not merged.
					if ((((CarData) oldCars.get(i)).getId().equals(((CarData) newCars.get(j)).getId())) || ((((CarData) oldCars.get(i)).getPreviousCarId() != 0L) && (((CarData) oldCars.get(i)).getPreviousCarId() == ((CarData) newCars.get(j))
							.getPreviousCarId())))
						if ((((CarData) oldCars.get(i)).source != null)
								&& (((CarData) oldCars.get(i)).source
										.equals(((CarData) newCars.get(j)).source))) {
						} else {
							((CarData) oldCars.get(i)).source = ((CarData) newCars.get(j)).source;
							((CarData) oldCars.get(i)).edited = true;
							((CarData) oldCars.get(i)).setSynced(true);

							if (((CarData) newCars.get(j)).getStatusInt() == 3) {
								isReturned = true;
							}
						}
				}
				if (isReturned)
					changeToReturned((CarData) oldCars.get(i));
				i++;
				continue;

			}
		}
		ArrayList carToNotifyNewOrMessage = new ArrayList();
		if (newCars != null) {
			Log.v(TAG, "Need2Request new list size:" + newCars.size());
			for (int i = 0; i < newCars.size(); i++) {
				CarData car = (CarData) newCars.get(i);
				// Lookup order is id, then guid, then previous car id.
				CarData carItem = getCarById(car.getId());
				if (carItem == null) {
					carItem = getCarByGuid(car.getGuid());
				}
				if ((carItem == null) && (car.getPreviousCarId() != 0L)) {
					carItem = getCarByPrevCarId(String.valueOf(car
							.getPreviousCarId()));
				}

				if (carItem == null) {
					oldCars.add(car);
					if (car.getvALDictCarStatusId().equals("16")) {
						carToNotifyNewOrMessage.add(car);
					}
				} else {
					// An existing car is announced only when it moves into status "16" from any
					// status other than "16" or "8".
					if ((!carItem.getvALDictCarStatusId().equals("16"))
							&& (!carItem.getvALDictCarStatusId().equals("8"))
							&& (carItem.source.equals(car.source))
							&& (car.getvALDictCarStatusId().equals("16")))
						carToNotifyNewOrMessage.add(car);
					carItem.updateData(car);
				}
				// Cars with a message are announced too, so one car can appear twice in the list.
				if (car.isHasMessage()) {
					carToNotifyNewOrMessage.add(car);
				}
			}
		}

		((MainScreenActivity) activity)
				.showNewRequestCarInfo(carToNotifyNewOrMessage);

		// Payments are fetched only when some are pending and no fetch is running. This instance
		// receives the result as the callback.
		if ((getUpdatePayments().size() > 0) && (!updatePaymentsInProgress)) {
			while (semafor) {
				;
			}
			semafor = true;
			Log.v("CompanyDataTest", "start updateCarList");
			Collections.sort(getInstance().updatePayments, getTicketsSort());
			Log.v("CompanyDataTest", "end updateCarList");
			semafor = false;
			// Sends at most numberOfTicketsToSendAtOneTime tickets from the front of the sorted
			// list. The sublist is copied, so the task does not hold a view of updatePayments.
			GetPaymentForCars getPays = new GetPaymentForCars(
					_instance,
					null,
					new ArrayList(getUpdatePayments().subList(
							0,
							getUpdatePayments().size() <= numberOfTicketsToSendAtOneTime ? getUpdatePayments()
									.size() : numberOfTicketsToSendAtOneTime)));
			getPays.execute(new Void[0]);
		}
	}

	/**
	 * Sets the flag true as soon as one car has a non-empty Tez card code outside status "1",
	 * otherwise false. Needs _instance and its cars list to exist.
	 */
	public static void checkIfTezTicketInUse() {
		boolean isTezTicketInUse=false;
		int vRequestCount = _instance.cars.size();

		for (int i = 0; i < vRequestCount; i++) {

			CarData car = (CarData) getInstance().cars.get(i);

			if (car != null) {

				if (car.getTezCardAlphaCode() != null
						&& car.getTezCardAlphaCode().length() > 0) {

					if (!car.getvALDictCarStatusId().equals("1")) {
						isTezTicketInUse = true;
						setTezTicketInUse(isTezTicketInUse);
						return;
					}

				}

			}

		}

		isTezTicketInUse = false;
		setTezTicketInUse(isTezTicketInUse);

	}

	/**
	 * Only the car with the same id in the main cars list is set to status "1". If it is the car
	 * shown in TicketInfoFragment, the selection is cleared as well.
	 */
	public static void changeToReturned(CarData carToReturned) throws Exception {
		CarData car = getCarById(carToReturned.getId());
		if (car != null) {
			if (car.getId().equals(carToReturned.getId())) {
				car.setvALDictCarStatusId("1");

				if ((TicketInfoFragment.getCarData() != null)
						&& (car.getId().equals(TicketInfoFragment.getCarData()
								.getId()))) {
					// The selection is cleared only when the main screen and its info fragment
					// exist.
					if ((MainScreenActivity._instance != null)
							&& (MainScreenActivity._instance.carInfoFragment != null)) {
						MainScreenActivity._instance.carInfoFragment
								.noCarSelected();
						TicketInfoFragment.setCarData(null);
						MainScreenActivity.selectedCar = null;
					}
				}
			}
		}
	}

	public static long getOffsetTimeZone() {
		return getInstance().offsetTimeZone;
	}

	/**
	 * The value is given in minutes and stored in milliseconds, so "120" becomes 7200000. Null or
	 * unparseable input keeps the previous offset.
	 */
	public static void setOffsetTimeZone(String offsetTimeZone) {
		if (offsetTimeZone != null) {
			try {
				long offset = Long.parseLong(offsetTimeZone) * 60L * 1000L;

				getInstance().offsetTimeZone = offset;
			} catch (Exception localException) {
			}
		}
	}

	/**
	 * cars must already exist, because it is not created here.
	 */
	public static void addNewCar(CarData car) {
		getInstance().cars.add(car);
	}

}
