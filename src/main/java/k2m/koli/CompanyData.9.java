package k2m.koli;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import k2m.koli.model.AccessRights;
import k2m.koli.model.AirportSettings;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.CreditCardSettings;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelConvenienceFeeLookup;
import k2m.koli.model.ModelDictionary;
import k2m.koli.model.ModelEmployee;
import k2m.koli.task.GetPaymentForCars;
import k2m.koli.utils.ButtonConfiguration;
import k2m.koli.utils.CarDetailsFieldConfiguration;
import k2m.koli.utils.LockerBoxConfiguration;
import k2m.koli.utils.RequestCarAction;

/**
 * Holds company-wide settings. The nested enums turn stored integer ids into location types and
 * ticket sort orders.
 */
public class CompanyData implements GetPaymentForCars.GetCarPaymentCallback, Serializable {

	long id;
	String name;
	private long checkoutPricingId;
	private boolean automaticCheckout;
	private long defaultCheckoutTimeUTC;
	private ArrayList<ModelDictionary> dictionaries;
	ArrayList<ModelEmployee> employees;
	private String lastVipCarModification;
	private int pinLength;
	private AirportSettings airportSettings;

	private int isVTicketEnabled;
	private int isDedicatedSpotEnabled;
	private boolean isReservationEnabled;
	private boolean isLostKeys;
	private boolean isSpeedCheckEnabled;
	private int speedCheckDamagePhotoLimit;

	private int bumpTheLinePrice;
	private ButtonConfiguration ticketInfoButtonConfig;
	private LockerBoxConfiguration lockerBoxConfiguration;

	private CreditCardSettings creditCardSettings;
	private AccessRights accessRights;

	private boolean enableBumpTheLine;

	private long overnightReportVALPricingDefId;
	private TICKET_SORT sort;

	private CarDetailsFieldConfiguration carDetailsFieldConfiguration;
	private ArrayList<ModelConvenienceFeeLookup> convenienceFeeLookups;

	public enum LOCATION_TYPE {
		STANDARD(0), HOTEL(1), AIRPORT(2);

		private int intValue;

		LOCATION_TYPE(int intValue) {
			this.intValue = intValue;
		}

		// Unknown ids fall back to STANDARD
		public static LOCATION_TYPE getLocationTypeById(int id) {
			for (LOCATION_TYPE type : values()) {
				if (type.intValue == id) {
					return type;
				}
			}
			return STANDARD;
		}
	}

	/**
	 * Each constant carries one Comparator<CarData> that is shared by every sort. Both comparators
	 * read the static company settings on each call, so the order follows whatever settings are
	 * current when the sort runs.
	 */
	public enum TICKET_SORT {
		TICKET_NO {
			final Comparator<CarData> comparator = new Comparator<CarData>() {

				@Override
				public int compare(CarData lhs, CarData rhs) {

					// ticketState is copied into locals so the remaps below affect only this
					// comparison and never change the cars.
					int lhsInt = lhs.ticketState;
					int rhsInt = rhs.ticketState;

					// Ticket number -11 is sorted as the highest number
					int lhsTicketNo = Integer.parseInt(rhs.getTicketNo());
					if (lhsTicketNo == -11) {
						lhsTicketNo = 999999;
					}

					// Ticket numbers must parse as int. A non-numeric ticket number throws
					// NumberFormatException out of the sort.
					int rhsTicketNo = Integer.parseInt(lhs.getTicketNo());
					if (rhsTicketNo == -11) {
						rhsTicketNo = 999999;
					}
					// Without a cashier, state 4 is ranked together with state 3.
					if (!getCashierAvailable()) {
						if (rhsInt == 4) {
							rhsInt = 3;
						}
						if (lhsInt == 4) {
							lhsInt = 3;
						}
					}
					// This runs after the cashier remap, so a 4 already turned into 3 also ends as
					// 0. States 3 and 4 then share rank 0 and its request-time order.
					if (CompanyData.getRequestCarAfterPaymentAction() == RequestCarAction.TURN_RED_GREEN || CompanyData.getRequestCarAction() == RequestCarAction.TURN_RED_GREEN) {
						if (rhsInt == 4 || rhsInt == 3) {
							rhsInt = 0;
						}
						if (lhsInt == 4 || lhsInt == 3) {
							lhsInt = 0;
						}
					}

					// Bump-the-line cars in car status 16 go ahead of the others
					if (isBumpTheLine() && lhs.isBumpTheLineService() && lhs.getvALDictCarStatusId().equals("16")
							&& !rhs.isBumpTheLineService()) {
						return -1;
					}
					// Mirror of the rule above, so swapping the arguments flips the sign.
					if (isBumpTheLine() && !lhs.isBumpTheLineService() && rhs.isBumpTheLineService() && rhs.getvALDictCarStatusId().equals("16")) {
						return 1;
					}
					// Two cars in state 6 are ordered by ticket number, lowest first. A state 6
					// car always comes before a state 5 car.
					if (lhsInt == 6 && rhsInt == 6) {
						return Integer.parseInt(lhs.getTicketNo()) - Integer.parseInt(rhs.getTicketNo());
					} else if (lhsInt == 5 && rhsInt == 6) {
						return 1;
					} else if (rhsInt == 5 && lhsInt == 6) {
						return -1;
					} else if (lhs.notifyAboutKeyInCalculate(true) && !rhs.notifyAboutKeyInCalculate(true)) {
						if (rhsInt == 0) {
							return 1;
						} else {
							return -1;
						}
					} else if (!lhs.notifyAboutKeyInCalculate(true) && rhs.notifyAboutKeyInCalculate(true)) {
						if (lhsInt == 0) {
							return -1;
						} else {
							return 1;
						}
					} else {

						// Both cars are in state 0, so the earliest request comes first.
						if (lhsInt == 0 && lhsInt == rhsInt) {

							return Long.valueOf(lhs.dateRequestUtcTimestamp).compareTo(rhs.dateRequestUtcTimestamp);

						} else if (lhsInt != rhsInt) {

							// The states differ, so the lower state comes first. For example, 2
							// against 5 gives -3.
							return (lhsInt - rhsInt);

						} else {

							// Same non-zero state. With vTickets enabled, vTickets are compared
							// before plain ticket numbers.
							if (getIsVTicketEnabled() == 1) {
								String lhsTicket = lhs.getVTicket();
								String rhsTicket = rhs.getVTicket();

								if (lhsTicket != null && rhsTicket != null && lhsTicket.length() > 0 && rhsTicket.length() > 0) {
									try {
										// Takes the leading digit run, so "12A" gives 12. A
										// vTicket starting with a non-digit yields an empty first
										// piece, parseInt throws, and the catch compares the whole
										// strings ignoring case.
										int lhsTicketInt = Integer.parseInt(lhsTicket.split("[^\\d]")[0]);
										int rhsTicketInt = Integer.parseInt(rhsTicket.split("[^\\d]")[0]);
										if (lhsTicketInt == rhsTicketInt) {

											// Equal numbers: compare what follows the number. For
											// example, "12A" against "12b" compares "A" with "b".
											// A ticket with nothing after the number compares as
											// empty, so it comes first.
											String[] lhsStrArr = lhsTicket.split("" + lhsTicketInt);
											if (lhsStrArr.length > 1) {
												lhsTicket = lhsStrArr[1];
											} else {
												lhsTicket = "";
											}

											// Splitting on lhsTicketInt is the same as splitting
											// on rhsTicketInt here, because the two are equal.
											String[] rhsStrArr = rhsTicket.split("" + lhsTicketInt);
											if (rhsStrArr.length > 1) {
												rhsTicket = rhsStrArr[1];
											} else {
												rhsTicket = "";
											}

											return lhsTicket.compareToIgnoreCase(rhsTicket);

										} else {
											// Different leading numbers: the lower one comes
											// first. For example, 9 against 12 gives -3.
											return lhsTicketInt - rhsTicketInt;
										}
									} catch (Exception e) {
										e.printStackTrace();
										return lhsTicket.compareToIgnoreCase(rhsTicket);
									}

								} else if (lhsTicket == null && rhsTicket == null) {

									// Both cars lack a vTicket. Baggage tags are used only when
									// both ticket numbers are -11; otherwise this falls through to
									// the ticket number order at the end.
									if (lhsTicketNo == 999999 && lhsTicketNo == rhsTicketNo) {
										// The "BT" text is removed, and tags compare numerically
										// only when both are non-empty digit strings. For example,
										// "BT105" against "BT98" gives 7.
										String lhsbagageTag = lhs.getBaggageTagAsTicketNo().replace("BT", "");
										String rhsbagageTag = rhs.getBaggageTagAsTicketNo().replace("BT", "");
										if (rhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(rhsbagageTag) && lhsbagageTag.isEmpty() == false
												&& TextUtils.isDigitsOnly(lhsbagageTag)) {
											return Integer.parseInt(lhsbagageTag) - Integer.parseInt(rhsbagageTag);
										} else {
											return lhsTicketNo - rhsTicketNo;
										}
									}
								} else if (lhsTicket != null && lhsTicket.length() > 0) {
									// Only lhs has a vTicket. Its leading number is weighed
									// against the other car's plain ticket number, and on a tie
									// the vTicket car goes after.
									String[] lhsTicketArr = lhsTicket.split("[^\\d]");
									if (lhsTicketArr.length > 0 && !lhsTicketArr[0].equals("")) {
										int lhsTicketInt = Integer.parseInt(lhsTicketArr[0]);
										if (lhsTicketInt == lhsTicketNo) {
											return 1;
										} else {
											return lhsTicketInt - lhsTicketNo;
										}
									} else {
										return 0 - lhsTicketNo;
									}
								} else if (rhsTicket != null && rhsTicket.length() > 0) {
									// Mirror case: only rhs has a vTicket, and on a tie it again
									// goes after.
									String[] rhsTicketArr = rhsTicket.split("[^\\d]");
									if (rhsTicketArr.length > 0 && !rhsTicketArr[0].equals("")) {
										int rhsTicketInt = Integer.parseInt(rhsTicketArr[0]);
										if (rhsTicketNo == rhsTicketInt) {
											return -1;
										} else {
											return rhsTicketNo - rhsTicketInt;
										}
									} else {
										return rhsTicketNo + 0;
									}

								} else if (lhsTicketNo == 999999 && lhsTicketNo == rhsTicketNo) {
									String lhsbagageTag = lhs.getBaggageTagAsTicketNo().replace("BT", "");
									String rhsbagageTag = rhs.getBaggageTagAsTicketNo().replace("BT", "");
									if (rhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(rhsbagageTag) && lhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(lhsbagageTag)) {
										return Integer.parseInt(lhsbagageTag) - Integer.parseInt(rhsbagageTag);
									} else {
										return lhsTicketNo - rhsTicketNo;
									}
								}

							} else if (lhsTicketNo == 999999 && lhsTicketNo == rhsTicketNo) {
								String lhsbagageTag = lhs.getBaggageTagAsTicketNo().replace("BT", "");
								String rhsbagageTag = rhs.getBaggageTagAsTicketNo().replace("BT", "");
								if (rhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(rhsbagageTag) && lhsbagageTag.isEmpty() == false && TextUtils.isDigitsOnly(lhsbagageTag)) {
									return Integer.parseInt(lhsbagageTag) - Integer.parseInt(rhsbagageTag);
								} else {
									return lhsTicketNo - rhsTicketNo;
								}
							}
							// lhsTicketNo was read from rhs and rhsTicketNo from lhs, so this is
							// lhs's number minus rhs's, giving ascending order. For example, 12
							// against 30 gives -18 and 12 comes first. Tickets numbered -11 count
							// as 999999 and come last.
							return rhsTicketNo - lhsTicketNo;
						}
					}
				}

			};

			@Override
			Comparator<CarData> getComparator() {
				return comparator;
			}

			@Override
			public int asInt() {
				return 0;
			}

			@Override
			public String asString() {
				return MainScreenActivity.getResString(R.string.ticket_number);
			}
		},
		DATE {
			final Comparator<CarData> comparator = new Comparator<CarData>() {

				@Override
				public int compare(CarData lhs, CarData rhs) {
					int lhsInt = lhs.ticketState;
					int rhsInt = rhs.ticketState;
					if (!getCashierAvailable()) {
						if (rhsInt == 4) {
							rhsInt = 3;
						}
						if (lhsInt == 4) {
							lhsInt = 3;
						}
					}
					if (CompanyData.getRequestCarAfterPaymentAction() == RequestCarAction.TURN_RED_GREEN || CompanyData.getRequestCarAction() == RequestCarAction.TURN_RED_GREEN) {
						if (rhsInt == 4 || rhsInt == 3) {
							rhsInt = 0;
						}
						if (lhsInt == 4 || lhsInt == 3) {
							lhsInt = 0;
						}
					}
					if (isBumpTheLine() && lhs.isBumpTheLineService() && lhs.getvALDictCarStatusId().equals("16")
							&& !rhs.isBumpTheLineService()) {
						return -1;
					}
					if (isBumpTheLine() && !lhs.isBumpTheLineService() && rhs.isBumpTheLineService() && rhs.getvALDictCarStatusId().equals("16")) {
						return 1;
					}

					if (lhsInt == 6 && rhsInt == 6) {
						// Two state 6 cars: the earliest arrival comes first.
						return Long.valueOf(lhs.dateInUtcTimestamp).compareTo(rhs.dateInUtcTimestamp);
					} else if (lhsInt == 5 && rhsInt == 6) {
						return 1;
					} else if (rhsInt == 5 && lhsInt == 6) {
						return -1;
					} else if (isKeyControllerHonkCriteriaMet2() && isLostKeys() && lhs.getStatuses().contains(CarData.CAR_STATUSES.KEYS_NOT_IN) && lhs.notifyKeyNotIn()
							&& (!rhs.getStatuses().contains(CarData.CAR_STATUSES.KEYS_NOT_IN) || !rhs.notifyKeyNotIn())) {
						if (rhsInt == 0) {
							return 1;
						} else {
							return -1;
						}
					} else if (isKeyControllerHonkCriteriaMet2() && isLostKeys() && (!lhs.getStatuses().contains(CarData.CAR_STATUSES.KEYS_NOT_IN) || !lhs.notifyKeyNotIn())
							&& rhs.getStatuses().contains(CarData.CAR_STATUSES.KEYS_NOT_IN) && rhs.notifyKeyNotIn()) {
						if (lhsInt == 0) {
							return -1;
						} else {
							return 1;
						}
					} else {

						if (lhsInt == 0 && lhsInt == rhsInt) {
							return Long.valueOf(lhs.dateRequestUtcTimestamp).compareTo(rhs.dateRequestUtcTimestamp);

						} else if (lhsInt != rhsInt) {
							return (lhsInt - rhsInt);
						} else {
							// Same non-zero state: the earliest arrival comes first.
							return Long.valueOf(lhs.dateInUtcTimestamp).compareTo(rhs.dateInUtcTimestamp);
						}
					}
				}

			};

			@Override
			Comparator<CarData> getComparator() {
				return comparator;
			}

			@Override
			public int asInt() {
				return 1;
			}

			@Override
			public String asString() {
				return MainScreenActivity.getResString(R.string.arrival_time);
			}
		};

		abstract Comparator<CarData> getComparator();

		public abstract int asInt();

		public abstract String asString();

		/**
		 * Maps the stored sort setting to a constant. Values other than 0 and 1 fall back to
		 * TICKET_NO, so asInt values must stay distinct.
		 */
		public static TICKET_SORT getTicketSort(int val) {
			for (TICKET_SORT ticketSort : TICKET_SORT.values()) {
				if (ticketSort.asInt() == val) {
					return ticketSort;
				}
			}
			return TICKET_NO;
		}

	}

	/**
	 * Transient, so this is not serialized and is null again after deserialization.
	 */
	private transient String newestAppVersion;
	private boolean isHomeLocation;
	private boolean isBusinessLocation;
	private boolean isLoggerEnabled;

	/**
	 * This is an inner class, so every instance keeps a reference to its enclosing CompanyData.
	 */
	public class TemporaryCompanyData {

		public int speedCheckDamagePhotoLimit;
		public boolean isSpeedCheckEnabled;
		private long overnightReportVALPricingDefId;
		private CarDetailsFieldConfiguration carDetailsFieldConfiguration;
		public boolean showWillComeBack;
		public int ticketSortingType;
		public boolean isSpecialEvent;
		private boolean enableValetToOrderBumpTheLine;
		public int maxBumpTheLineCount;
		private long checkoutPricingId;
		private boolean automaticCheckout;
		private long defaultCheckoutTimeUTC;
		private AirportSettings airportSettings;
		public boolean isLoggerEnabled;
		public boolean enableEmailShiftReport;
		public int isDedicatedSpotEnabled;
		public boolean isHomeLocation;
		public String GUID;
		private AccessRights accessRights;
		public ArrayList<ModelDictionary> dictionaries = new ArrayList<ModelDictionary>();
		private ButtonConfiguration ticketInfoButtonConfig;
		private LockerBoxConfiguration lockerBoxConfiguration;

		public byte chargeAlgorithm = 0;
		public String lastTermsAndConditions = "";
		public LOCATION_TYPE locationType;

		private ArrayList<ArrivalOrderItem> arrivalOrderItems;

		public String currentVersionUrl;
		public String newestAppVersion;
		public ArrayList<ModelEmployee> employees;
		public String lastVipCarModification;
		public int pinLength;
		public String name;
		public long id;
		public boolean isReservationEnabled;

		public int isVTicketEnabled;

		public boolean isBusinessLocation;

		private boolean enableBumpTheLine;
		private int bumpTheLinePrice;
		public boolean isLostKeys;
		public ArrayList<ModelArea> areaArray;
		public String currentVersionCheckSum;
		public boolean enablePinRequestOnReprinting;
		private CreditCardSettings creditCardSettings;
		public boolean enableRoomNumberField;
		public boolean enableManulaCC;
		public ArrayList<ModelConvenienceFeeLookup> convenienceFeeLookups;
		public boolean isLoggerEnabled() {
			return isLoggerEnabled;
		}

		public void setLoggerEnabled(boolean isLoggerEnabled) {
			this.isLoggerEnabled = isLoggerEnabled;
		}

		public void setNewestAppVersion(String newestAppVersion) {
			this.newestAppVersion = newestAppVersion;
		}

		public String getCurrentVersionUrl() {
			return currentVersionUrl;
		}

		public void setCurrentVersionUrl(String currentVersionUrl) {
			this.currentVersionUrl = currentVersionUrl;
		}

		public CarDetailsFieldConfiguration getCarDetailsFieldConfiguration() {
			return carDetailsFieldConfiguration;
		}

		public void setCarDetailsFieldConfiguration(CarDetailsFieldConfiguration carDetailsFieldConfiguration) {
			this.carDetailsFieldConfiguration = carDetailsFieldConfiguration;
		}

		public void setId(long val) {
			id = val;
		}

		public void setName(String val) {
			name = val;
		}

		public void setGUID(String val) {
			GUID = val;
		}

		public void setAreaList(ArrayList<ModelArea> areaArray) {
			this.areaArray = areaArray;
		}

		public void setEmployees(ArrayList<ModelEmployee> employees) {
			this.employees = employees;
		}

		public void setEnablePinRequestOnReprintin(boolean enablePinRequestOnReprinting) {
			this.enablePinRequestOnReprinting = enablePinRequestOnReprinting;
		}

		public void setCreditCardSettings(CreditCardSettings creditCardSettings) {
			this.creditCardSettings = creditCardSettings;
		}

		public void setShowWillComeBack(boolean showWillComeBack) {
			this.showWillComeBack = showWillComeBack;
		}

		public void setAndroidTicketSortingType(int ticketSortingType) {
			this.ticketSortingType = ticketSortingType;
		}

		public void setSpecialEvent(boolean isSpecialEvent) {
			this.isSpecialEvent = isSpecialEvent;
		}

		public void setPinLength(int val) {
			pinLength = val;
		}

		public void setLastVipCarModification(String val) {
			lastVipCarModification = val;
		}

		public void setIsVTicketEnabled(int val) {
			isVTicketEnabled = val;
		}

		public void setBusinessLocation(boolean isBusinessLoc) {
			this.isBusinessLocation = isBusinessLoc;
		}

		public void setHomeLocation(boolean val) {
			this.isHomeLocation = val;
		}

		public String getCurrentVersionCheckSum() {
			return currentVersionCheckSum;
		}

		public void setCurrentVersionCheckSum(String currentVersionCheckSum) {
			this.currentVersionCheckSum = currentVersionCheckSum;
		}

		public int getIsDedicatedSpotEnabled() {
			return isDedicatedSpotEnabled;
		}

		public void setIsDedicatedSpotEnabled(int isDedicatedSpotEnabled) {
			this.isDedicatedSpotEnabled = isDedicatedSpotEnabled;
		}

		public boolean getIsReservationEnabled() {
			return isReservationEnabled;
		}

		public void setIsReservationEnabled(boolean val) {
			isReservationEnabled = val;
		}

		public boolean isSpeedCheckEnabled() {
			return isSpeedCheckEnabled;
		}

		public void setSpeedCheckEnabled(boolean isSpeedCheckEnabled) {
			this.isSpeedCheckEnabled = isSpeedCheckEnabled;
		}

		public int getSpeedCheckDamagePhotoLimit() {
			return speedCheckDamagePhotoLimit;
		}

		public void setSpeedCheckDamagePhotoLimit(int speedCheckDamagePhotoLimit) {
			this.speedCheckDamagePhotoLimit = speedCheckDamagePhotoLimit;
		}

		public void setLostKeys(boolean val) {
			isLostKeys = val;

		}

		public boolean isEnableEmailShiftReport() {
			return enableEmailShiftReport;
		}

		public void setEnableEmailShiftReport(boolean enableEmailShiftReport) {
			this.enableEmailShiftReport = enableEmailShiftReport;
		}

		public boolean isEnableBumpTheLine() {
			return enableBumpTheLine;
		}

		public void setEnableBumpTheLine(boolean value) {
			enableBumpTheLine = value;
		}

		public boolean isEnableValetToOrderBumpTheLine() {
			return enableValetToOrderBumpTheLine;
		}

		public void setEnableValetToOrderBumpTheLine(boolean enableValetToOrderBumpTheLine) {
			this.enableValetToOrderBumpTheLine = enableValetToOrderBumpTheLine;
		}

		public int getBumpTheLinePrice() {
			return bumpTheLinePrice;
		}

		public void setBumpTheLinePrice(int value) {
			bumpTheLinePrice = value;
		}

		public ButtonConfiguration getTicketInfoButtonConfig() {
			return ticketInfoButtonConfig;
		}

		public void setTicketInfoButtonConfig(ButtonConfiguration value) {
			ticketInfoButtonConfig = value;
		}

		public LockerBoxConfiguration getLockerBoxConfiguration() {
			return lockerBoxConfiguration;
		}

		public void setLockerBoxConfiguration(LockerBoxConfiguration value) {
			lockerBoxConfiguration = value;
		}

		public AccessRights getAccessRights() {
			return accessRights;
		}

		public void setAccessRights(AccessRights accessRights) {
			this.accessRights = accessRights;
		}

		public long getCheckoutPricingId() {
			return checkoutPricingId;
		}

		public void setCheckoutPricingId(long checkoutPricingId) {
			this.checkoutPricingId = checkoutPricingId;
		}

		public boolean isAutomaticCheckout() {
			return automaticCheckout;
		}

		public void setAutomaticCheckout(boolean automaticCheckout) {
			this.automaticCheckout = automaticCheckout;
		}

		public long getDefaultCheckoutTimeUTC() {
			return defaultCheckoutTimeUTC;
		}

		public void setDefaultCheckoutTimeUTC(long defaultCheckoutTimeUTC) {
			this.defaultCheckoutTimeUTC = defaultCheckoutTimeUTC;
		}

		public ArrayList<ArrivalOrderItem> getArrivalOrderItems() {
			return arrivalOrderItems;
		}

		public void setArrivalOrderItems(ArrayList<ArrivalOrderItem> arrivalOrderItems) {
			this.arrivalOrderItems = arrivalOrderItems;
		}

		public long getOvernightReportVALPricingDefId() {
			return overnightReportVALPricingDefId;
		}

		public void setOvernightReportVALPricingDefId(long pricingDefId) {
			overnightReportVALPricingDefId = pricingDefId;
		}

		public ArrayList<ModelDictionary> getDictionaries() {
			return dictionaries;
		}

		public void setDictionaries(ArrayList<ModelDictionary> dictionaries) {
			// A null list is ignored, which keeps the list created at construction.
			// getDictionaries therefore stays non-null unless the public field is assigned
			// directly.
			if (dictionaries != null) {
				this.dictionaries = dictionaries;
			}
		}

		public AirportSettings getAirportSettings() {
			return airportSettings;
		}

		public void setAirportSettings(AirportSettings airportSettings) {
			this.airportSettings = airportSettings;
		}

	}

}
