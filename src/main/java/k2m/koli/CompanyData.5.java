package k2m.koli;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.GetPaymentForCars;
import k2m.koli.utils.Config;
import k2m.koli.utils.SearchType;

/**
 * Session-wide company settings and car lists live in the static _instance, and the static
 * accessors read and write that one object.
 */
public class CompanyData implements GetPaymentForCars.GetCarPaymentCallback, Serializable
{

	private transient static final String TAG = CompanyData.class.getSimpleName();

	public static transient CompanyData _instance;
	private boolean isParkToPay;
	public ArrayList<CarData> cars;
	String name;
	long id;
	private String locGUID;
	private Locale locale;
	private boolean isBellmanModuleEnabled;
	private boolean isAreaUnderKeyController;
	/**
	 * Transient flags are not serialized, so they read false after deserialization.
	 */
	private transient boolean logout;
	private boolean isHomeLocation;
	private boolean isBusinessLocation;
	private transient boolean isNewHotelMessage;
	private transient boolean hasPendingBags;

    public static void updateCar(CarData newCarData)
	{
		// ArrayList.set is not a structural change, so replacing an element during the for-each
		// does not throw ConcurrentModificationException. Every entry with a matching id is
		// replaced.
		for (CarData carData : getInstance().cars)
		{
			if (carData.getId().equals(newCarData.getId()))
			{
				int index = getInstance().cars.indexOf(carData);
				getInstance().cars.set(index, newCarData);
			}
		}
	}

    public static void updateQueueCar(CarData newCarData)
	{
		for (CarData carData : getInstance().queuedCars)
		{
			if (carData.getId().equals(newCarData.getId()))
			{
				int index = getInstance().queuedCars.indexOf(carData);
				getInstance().queuedCars.set(index, newCarData);
			}
		}
	}

	public static void clearCarList()
	{
		// The list is emptied in place, so code holding this list reference sees it empty.
		if (getInstance().cars != null)
			getInstance().cars.clear();
	}

    /**
     * This rebuilds the instance from only id, name and locGUID, so every other setting, the car
     * lists and the flags come from that constructor and are not carried over. It does nothing
     * when there is no instance.
     */
    public static void logout()
	{
		if (_instance != null)
			_instance = new CompanyData(_instance.id, _instance.name, _instance.locGUID);
	}

	public static Boolean getCashierAvailable()
	{
		// This never returns null. A missing instance or an unset value both give false.
		if (getInstance() != null && getInstance().cashierAvailable != null)
			return getInstance().cashierAvailable;
		else
			return false;
	}

	public static void setCashierAvailable(Boolean cashierAvailable)
	{
		getInstance().cashierAvailable = cashierAvailable;
	}

	public static String getSearchString()
	{
		return getInstance().searchString;
	}

	public static void setSearchString(String searchString)
	{
		getInstance().searchString = searchString;
	}

	public static SearchType getSearchType()
	{
		return getInstance().searchType;
	}

	public static void setSearchType(SearchType searchType)
	{
		getInstance().searchType = searchType;
	}

	public static String getSearchAdditionalField()
	{
		return getInstance().searchAdditionalField;
	}

	public static void setSearchAdditionalField(String searchAdditionalField)
	{
		getInstance().searchAdditionalField = searchAdditionalField;
	}

	public static byte getSearchService()
	{
		return getInstance().searchService;
	}

	public static void setSearchService(byte searchService)
	{
		getInstance().searchService = searchService;
	}

	public static Printer getPrinter()
	{
		return getInstance().printer;
	}

	public static void setPrinter(Printer printer)
	{
		getInstance().printer = printer;
	}

	public static String getPrinterTicketText()
	{
		return getInstance().printerTicketText;
	}

	public static void setPrinterTicketText(String printerTicketText)
	{
		getInstance().printerTicketText = printerTicketText;
	}

	public static String getPrinterTicketToSText()
	{
		return getInstance().printerTicketToSText;
	}

	public static void setPrinterTicketToSText(String printerTicketToSText)
	{
		getInstance().printerTicketToSText = printerTicketToSText;
	}

	public static String getPrinterLogo()
	{
		return getInstance().printerLogo;
	}

	public static void setPrinterLogo(String printerLogo)
	{
		getInstance().printerLogo = printerLogo;
	}

	public static Boolean getIsSharedMode()
	{
		return getInstance().isSharedMode;
	}

	public static void setIsSharedMode(Boolean IsSharedMode)
	{
		getInstance().isSharedMode = IsSharedMode;
	}

	/**
	 * Mark-as-paid shows only when both this flag and park-to-pay are on.
	 */
	public static boolean isShowMarkAsPaid()
	{
		return getInstance().ShowMarkAsPaid && getInstance().isParkToPay;
	}

	public static void setShowMarkAsPaid(boolean showMarkAsPaid)
	{
		getInstance().ShowMarkAsPaid = showMarkAsPaid;
	}

	public static boolean isParkToPay()
	{
		return getInstance().isParkToPay;
	}

	public static void setParkToPay(boolean isParkToPay)
	{
		getInstance().isParkToPay = isParkToPay;
	}

	public static boolean isEnableFirstPaidBeforeCheckout()
	{
		return getInstance().enableFirstPaidBeforeCheckout;
	}

	public static void setEnableFirstPaidBeforeCheckout(boolean enableFirstPaidBeforeCheckout)
	{
		getInstance().enableFirstPaidBeforeCheckout = enableFirstPaidBeforeCheckout;
	}

	public static boolean isAllowEmployeeToCollectMoney()
	{
		return getInstance().allowEmployeeToCollectMoney;
	}

	public static void setAllowEmployeeToCollectMoney(boolean allowEmployeeToCollectMoney)
	{
		getInstance().allowEmployeeToCollectMoney = allowEmployeeToCollectMoney;
	}

	public static boolean isEnableSelfPayment()
	{
		return getInstance().enableSelfPayment;
	}

	public static void setEnableSelfPayment(boolean enableSelfPayment)
	{
		getInstance().enableSelfPayment = enableSelfPayment;
	}

	public static boolean isHonk()
	{
		return getInstance().honk;
	}

	public static void setHonk(boolean honk)
	{
		getInstance().honk = honk;
	}

	public static boolean isRehonk()
	{
		return getInstance().rehonk;
	}

	public static void setRehonk(boolean rehonk)
	{
		getInstance().rehonk = rehonk;
	}

	public static boolean isVibration()
	{
		return getInstance().vibration;
	}

	public static void setVibration(boolean vibration)
	{
		getInstance().vibration = vibration;
	}

	public static boolean isEnableCarRequest()
	{
		return getInstance().enableCarRequest;
	}

	public static void setEnableCarRequest(boolean enableCarRequest)
	{
		getInstance().enableCarRequest = enableCarRequest;
	}

	public static boolean isEnableEditCarRequestConfig()
	{
		return getInstance().enableEditCarRequestConfig;
	}

	public static void setEnableEditCarRequestConfig(boolean enableEditCarRequestConfig)
	{
		getInstance().enableEditCarRequestConfig = enableEditCarRequestConfig;
	}

	public static boolean isCurrentEnableCarRequest()
	{
		return getInstance().currentEnableCarRequest;
	}

	public static void setCurrentEnableCarRequest(boolean currentEnableCarRequest)
	{
		getInstance().currentEnableCarRequest = currentEnableCarRequest;
	}

	public static int getCarRequestOption()
	{
		return getInstance().carRequestOption;
	}

	public static void setCarRequestOption(int carRequestOption)
	{
		getInstance().carRequestOption = carRequestOption;
	}

	public static int getOnCarRequestCount()
	{
		return getInstance().onCarRequestCount;
	}

	public static void setOnCarRequestCount(int onCarRequestCount)
	{
		getInstance().onCarRequestCount = onCarRequestCount;
	}

	public static int getOffCarRequestCount()
	{
		return getInstance().offCarRequestCount;
	}

	public static void setOffCarRequestCount(int offCarRequestCount)
	{
		getInstance().offCarRequestCount = offCarRequestCount;
	}

	public static long getReHonkInterval()
	{
		return getInstance().reHonkInterval;
	}

	public static void setReHonkInterval(long reHonkInterval)
	{
		getInstance().reHonkInterval = reHonkInterval;
	}

	public static boolean isDisplayCompButton()
	{
		return getInstance().displayCompButton;
	}

	public static void setDisplayCompButton(boolean displayCompButton)
	{
		Log.v(TAG, "setDisplayCompButton: " + displayCompButton);
		getInstance().displayCompButton = displayCompButton;
	}

	public static int getNetworkTimeout()
	{
		// The stored value is in seconds and is returned in milliseconds. Zero means unset and
		// gives the 15000 ms default; for example, 20 returns 20000.
		if (getInstance().networkTimeout == 0)
			return 15000;
		else
			return getInstance().networkTimeout * 1000;
	}

	public static void setNetworkTimeout(int networkTimeout)
	{
		getInstance().networkTimeout = networkTimeout;
	}

	public static String getTimestamp()
	{
		return getInstance().timestamp;
	}

	public static void setTimestamp(String timestamp)
	{
		getInstance().timestamp = timestamp;
	}

	public static boolean isEnabledShiftReport()
	{
		return getInstance().enabledShiftReport;
	}

	public static void setEnabledShiftReport(boolean enabledShiftReport)
	{
		getInstance().enabledShiftReport = enabledShiftReport;
	}

	public static String getAndroidCultureName()
	{
		return _instance.AndroidCultureName;
	}

	public static void setAndroidCultureName(String androidCultureName)
	{
		_instance.AndroidCultureName = androidCultureName;
	}

	public static boolean isEnableManualCC()
	{
		return _instance.enableManualCC;
	}

	public static void setEnableManualCC(boolean enableManualCC)
	{
		_instance.enableManualCC = enableManualCC;
	}

	public static boolean isHomeLocation()
	{
		return getInstance().isHomeLocation;
	}

	public static void setHomeLocation(boolean homeLocation)
	{
		getInstance().isHomeLocation = homeLocation;
	}

	public static boolean isBusinessLocation()
	{
		return getInstance().isBusinessLocation;
	}

	public static void setBusinessLocation(boolean businessLocation)
	{
		getInstance().isBusinessLocation = businessLocation;
	}

	public static Locale getLocale()
	{
		// en-US is returned only when no instance exists.
		if (_instance != null)
			return _instance.locale;
		return new Locale("en", "US");
	}

	public static void setLocale(Locale locale)
	{
		_instance.locale = locale;
		Log.v(TAG, "locale:" + locale.getLanguage());
	}

	public static int getBumpTheLineCarCount()
	{
		int count = 0;
		for (CarData carData : getInstance().cars)
			if (!carData.getvALDictCarStatusId().equals("1") && carData.isBumpTheLineService())
				count++;
		return count;
	}

	// Not met while an employee is logged into the key controller area of this area.
	public static boolean isKeyControllerHonkCriteriaMet()
	{
		// An area that is itself key controlled always meets the criteria. Otherwise the criteria
		// are met unless this area sits under a key controller with a non-zero id and some
		// employee is logged into that controller's area.
		if (isAreaKeyControlled())
		{
			return true;
		}
		boolean setKCFlag = isAreaUnderKeyController();
		boolean setCAFlag = true;

		long areaKCId = getKeyControllerAreaId();

		if (!setKCFlag)
		{
			return true;
		} else
		{
			if (areaKCId != 0)
			{
				ArrayList<ModelEmployee> employeeList;
				// The employee list is copied while holding its lock, and the loop walks the copy
				// so it does not iterate the shared list.
				synchronized (getEmployees())
				{
					employeeList = new ArrayList<>(getEmployees());
				}
				for (ModelEmployee employee : employeeList)
				{
					if (employee.loggedAreaId == areaKCId)
					{
						setCAFlag = false;
						break;
					}
				}
			} else
			{
				return true;
			}
		}

		return setCAFlag;
	}

	public static boolean isKeyControllerHonkCriteriaMet2()
	{
		if (isAreaKeyControlled())
		{
			return true;
		}
		boolean setKCFlag = isAreaUnderKeyController();
		boolean setCAFlag = true;

		long areaKCId = getKeyControllerAreaId();

		if (!setKCFlag)
		{
			return true;
		} else
		{
			if (areaKCId != 0)
			{
				ArrayList<ModelEmployee> employeeList;
				synchronized (getEmployees())
				{
					employeeList = new ArrayList<>(getEmployees());
				}
				for (ModelEmployee employee : employeeList)
				{
					if (employee.loggedAreaId == areaKCId)
					{
						setCAFlag = false;
						// This is the only difference from isKeyControllerHonkCriteriaMet: the
						// shared status index is reset to 0 whenever the criteria fail.
						Config.CAR_STATUSES_INDEX = 0;
						break;
					}
				}
			} else
			{
				return true;
			}
		}

		return setCAFlag;
	}

	public static void setAreaKCData()
	{
		boolean setKCFlag = false;
		long areaKCId = 0;

		// Later areas overwrite the flag and id until a match breaks out, so the result is the
		// first key-control area listing the current area id, or false and 0 when none does.
		for (ModelArea area : getInstance().areaList)
		{
			if (area.isKeyControl())
			{
				for (Long kcId : area.getKeyControlledAreas())
				{
					if (kcId == getAreaId())
					{
						setKCFlag = true;
						areaKCId = area.getId();
						break;
					} else
					{
						setKCFlag = false;
						areaKCId = 0;
					}
				}
				if (setKCFlag)
					break;
			} else
			{
				setKCFlag = false;
				areaKCId = 0;
			}
		}

		setAreaUnderKeyController(setKCFlag);
		setKeyControllerAreaId(areaKCId);

	}

	public static boolean need2request()
	{
		// Hotel messages and pending bags are checked first, so they trigger a request even when
		// the car list is null or empty.
		if (getLocationType() == LOCATION_TYPE.HOTEL && isNewHotelMessage())
			return true;

		if (hasPendingBags())
		{
			return true;
		}

		if (getInstance().cars != null)
		{
			int size = getInstance().cars.size();
			for (int i = 0; i < size; i++)
			{
				// Cars with status "1" or "32" never trigger a request.
				if (!getInstance().cars.get(i).getvALDictCarStatusId().equals("1")
						&& !getInstance().cars.get(i).getvALDictCarStatusId().equals("32"))
				{
					if (getInstance().cars.get(i).notifyAboutRequested())
					{
						return true;
					} else if (getInstance().cars.get(i).isHasMessage())
					{
						// A bellman is not alerted by a message on a car with no checked-in
						// baggage. The scan moves on to the next car instead of returning.
						if (getEmployeeRoleId() == EmployeeRole.BELLMAN.getId() && getInstance().cars.get(i).getCheckedInBaggageAsList().size() == 0)
							continue;
						return true;
					} else if (getInstance().cars.get(i).notifyAboutKeyInCalculate(true))
					{
						return true;
					} else
					{
						// A baggage request counts only when no employee is assigned to it,
						// meaning the assigned id is 0 or negative.
						if (isBellmanModuleEnabled()
								&& (getEmployeeRoleId() == EmployeeRole.BELLMAN.getId()
								|| isValetWithBellmanRoleEnabled())
								&& getInstance().cars.get(i).isBaggageRequested()
								&& getInstance().cars.get(i).getAssignedBaggageEmployeeId() <= 0)
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	public static boolean isThereRequestedTicket()
	{
		if (getInstance().cars != null)
		{
			int size = getInstance().cars.size();
			for (int i = 0; i < size; i++)
			{

				// && binds tighter than ||. A car matches if it has status "16", is unassigned and
				// no cashier is available, or if it has a message and its status is neither "32"
				// nor "1".
				if (getInstance().cars.get(i).getvALDictCarStatusId().equals("16")
						&& !getInstance().cars.get(i).isAssigned() && !CompanyData.getCashierAvailable()
						|| (getInstance().cars.get(i).isHasMessage()
						&& !getInstance().cars.get(i).getvALDictCarStatusId().equals("32")
						&& !getInstance().cars.get(i).getvALDictCarStatusId().equals("1")))
				{
					return true;
				}
			}
		}
		return false;
	}

	public static CarData getCarByTicket(String ticket)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				// Tickets are compared as integers, so "007" matches "7". An empty ticket on
				// either side is skipped. A non-numeric ticket throws NumberFormatException from
				// parseInt.
				if (carData.getTicketNo().length() <= 0 || ticket.length() <= 0 || Integer.parseInt(carData.getTicketNo()) != Integer.parseInt(ticket))
				{
					continue;
				}
				if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("64"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}
		return null;

	}

	public static ModelBaggage getBaggageByTag(String tag)
	{
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					// Only visible baggage matches, and cars with status "1" are skipped. The
					// first match in list order wins.
					for (ModelBaggage baggage : carData.getBaggageAsList())
					{
						if (baggage.getTag().equals(tag) && baggage.isVisible())
							return baggage;
					}
				}
			}
		}
		return null;
	}


	public static CarData getCarByBaggageTag(String tag)
	{
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					for (ModelBaggage baggage : carData.getBaggageAsList())
					{
						// This follows the same matching rule as getBaggageByTag but returns the
						// owning car.
						if (baggage.getTag().equals(tag) && baggage.isVisible())
							return carData;
					}
				}
			}
		}
		return null;
	}

	public static CarData getCarByVipCardNumber(long vipCardNumber)
	{
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				// A card number of 0 never matches, so passing 0 always returns null.
				if (!carData.getvALDictCarStatusId().equals("1") && carData.getVipCardNumber() != 0 && carData.getVipCardNumber() == vipCardNumber)
					return carData;
			}
		}
		return null;
	}

	public static CarData getCarByPhoneNo(String phoneNo)
	{

		ArrayList<CarData> filteredCars = new ArrayList<CarData>();
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				if (!carData.getvALDictCarStatusId().equals("1") && carData.cellPhoneNo.equals(phoneNo))
					filteredCars.add(carData);
			}
		}

		if (filteredCars.isEmpty())
			return null;
		// Sorting ascends by dateInUtcTimestamp, so the earliest matching car is returned. For
		// example, timestamps 300 and 100 return the car with 100.
		Collections.sort(filteredCars, new Comparator<CarData>()
		{
			@Override
			public int compare(CarData lhs, CarData rhs)
			{
				return Long.valueOf(lhs.dateInUtcTimestamp).compareTo(rhs.dateInUtcTimestamp);
			}
		});
		return filteredCars.get(0);

	}

	public static CarData getCarByVTicket(String vticket)
	{
		// A null or empty vticket returns null before the list is touched. Cars with status "1" or
		// "64" are skipped.
		if (vticket == null || vticket.length() == 0) return null;
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getVTicket() == null || carData.getVTicket().length() <= 0 || vticket.length() <= 0 || !carData.getVTicket().equals(vticket))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("64"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}
		return null;

	}

	public static CarData getCarByTezCard(String tezCardCode)
	{
		// A null or empty code returns null at once. Cars with status "1" or "64" are skipped.
		if (tezCardCode == null || tezCardCode.length() == 0) return null;
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getTezCardAlphaCode() == null || carData.getTezCardAlphaCode().length() <= 0 || tezCardCode.length() <= 0 || !carData.getTezCardAlphaCode().equals(tezCardCode))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("64"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}
		return null;

	}

	public static CarData getCarByTicketAllCarsAndQueue(String ticket)
	{
		// The main list is searched before the queue, so a match in cars wins over one in
		// queuedCars. Only status "1" is excluded here, not "64".
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getTicketNo().length() <= 0 || ticket.length() <= 0 || Integer.parseInt(carData.getTicketNo()) != Integer.parseInt(ticket))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}

		if (getInstance().queuedCars != null)
		{
			for (int i = 0; i < getInstance().queuedCars.size(); i++)
			{
				CarData carData = getInstance().queuedCars.get(i);
				if (carData.getTicketNo().length() <= 0 || ticket.length() <= 0 || Integer.parseInt(carData.getTicketNo()) != Integer.parseInt(ticket))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}

		return null;

	}

	public static CarData getQueuedCarByTicket(String ticket)
	{
		if (getInstance().queuedCars != null)
		{
			for (int i = 0; i < getInstance().queuedCars.size(); i++)
			{
				CarData carData = getInstance().queuedCars.get(i);
				if (carData.getTicketNo().length() <= 0 || ticket.length() <= 0 || Integer.parseInt(carData.getTicketNo()) != Integer.parseInt(ticket))
					continue;
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					return carData;
				} else
				{
					continue;
				}
			}
		}
		return null;

	}

	public static CarData getCarByTicketAllCars(String ticket)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				// Unlike getCarByTicket, this compares exact strings, so "007" does not match "7".
				// No status is excluded.
				if (carData.getTicketNo().equals(ticket))
					return carData;
			}
		}
		return null;
	}

	public static CarData getCarByNfcTag(long nfcTag)
	{
		if (getInstance().cars != null)
		{
			for (CarData carData : getInstance().cars)
			{
				if (carData.getNfcTag() == nfcTag)
				{
					// Cars with status "1" or "32" are skipped even when their tag matches.
					if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("32"))
					{
						return carData;
					}
				}
			}
		}
		return null;
	}

	public static ArrayList<Long> getAreasOfParkedCars(long currentAreaId)
	{
		ArrayList<Long> areaIds = new ArrayList<Long>();
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (!carData.getvALDictCarStatusId().equals("1"))
				{
					// The result holds distinct area ids in first-seen order and never includes
					// currentAreaId.
					if (!areaIds.contains(carData.getLoggedAreaId()))
					{
						if (currentAreaId != carData.getLoggedAreaId())
						{
							areaIds.add(carData.getLoggedAreaId());
						}
					}
				}
			}
		}
		return areaIds;
	}

	public static CarData getCarById(String Id)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				// A same-id car with status "1" is skipped rather than ending the search, so a
				// later entry with that id can still be returned.
				if (carData.getId().equals(Id))
				{
					if (!carData.getvALDictCarStatusId().equals("1"))
					{
						return carData;
					} else
					{
						continue;
					}
				}

			}
		}
		return null;
	}

	public static CarData getCarByQueueId(String queueId)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.queueId.equals(queueId))
				{
					// Cars with status "1" or "64" are skipped, and the search continues.
					if (!carData.getvALDictCarStatusId().equals("1") && !carData.getvALDictCarStatusId().equals("64"))
					{
						return carData;
					} else
					{
						continue;
					}
				}

			}
		}
		return null;
	}

	public static CarData getCarByGUID(long guid)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				// No status filter is applied here, and the first car with the guid is returned.
				if (carData.getGuid() == guid)
				{
					return carData;
				}
			}
		}
		return null;
	}

	public static CarData getCarByGuid(long guid)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getGuid() == guid)
				{
					return carData;
				}
			}
		}
		return null;
	}

	public static CarData getCarByIdAllCars(String Id)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				if (carData.getId().equals(Id))
					return carData;
			}
		}
		return null;
	}

	public static CarData getCarByPrevCarId(String prevCarId)
	{
		if (getInstance().cars != null)
		{
			for (int i = 0; i < getInstance().cars.size(); i++)
			{
				CarData carData = getInstance().cars.get(i);
				// prevCarId is parsed on every pass. A null or non-numeric value throws
				// NumberFormatException once the list has at least one car.
				if (carData.getPreviousCarId() == Long.parseLong(prevCarId))
					return carData;
			}
		}
		return null;
	}

	public static CarData getQueuedCarById(String Id)
	{
		if (getInstance().queuedCars != null)
		{
			for (int i = 0; i < getInstance().queuedCars.size(); i++)
			{
				CarData carData = getInstance().queuedCars.get(i);
				if (carData.getId().equals(Id))
					return carData;
			}
		}
		return null;
	}

	public enum LOCATION_TYPE
	{
		/**
		 * These int codes are what getLocationTypeById matches against.
		 */
		STANDARD(0),
		HOTEL(1),
		AIRPORT(2);

		private int intValue;

		private LOCATION_TYPE(int value)
		{
			this.intValue = value;
		}

		public static LOCATION_TYPE getLocationTypeById(int id)
		{
			LOCATION_TYPE[] allValues = values();
			for (LOCATION_TYPE locationType : allValues)
			{
				if (locationType.intValue == id)
					return locationType;
			}
			// An unknown id falls back to STANDARD instead of failing.
			return LOCATION_TYPE.STANDARD;
		}
	}

	public static boolean isDoNotLogout()
	{
		return _instance.doNotLogout;
	}

	public static void setDoNotLogout(boolean doNotLogout)
	{
		_instance.doNotLogout = doNotLogout;
	}

	public static boolean isLogout()
	{
		return _instance.logout;
	}

	public static void setLogout(boolean logout)
	{
		_instance.logout = logout;
	}

	public static ArrayList<ModelPayment> getPaymentsAll()
	{
		return _instance.paymentsAll;
	}

}
