package k2m.koli;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelConvenienceFeeLookup;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.task.GetPaymentForCars;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

public class CompanyData
        implements GetPaymentForCars.GetCarPaymentCallback,Serializable {
	
	public static transient CompanyData _instance;
	/**
	 * Transient: the search string and the pending-bags flag are not kept when this object is
	 * serialized.
	 */
	private transient String searchString;
	private transient boolean hasPendingBags;
	
	long id;
	String name;
	private String locGUID;
	private TICKET_SORT sort;

	public static transient boolean semafor;
	public ArrayList<CarData> updatePayments;
	/**
	 * Batch size for each payment request.
	 */
	static transient int numberOfTicketsToSendAtOneTime = 50;

	static transient boolean updatePaymentsInProgress = false;
    private boolean isBellmanModuleEnabled;

    @Override
	public void onGetCarPaymentSuccess(
			ArrayList<ModelPaymentTransaction>[] result) {
		// Cleared first so the flag is reset even when nothing is left to send.
		updatePaymentsInProgress = false;

		
	
		if (getUpdatePayments().size() > 0) {
			// busy-wait until no other thread is working on the pending payments
			while (semafor)
				;
			semafor = true;
			Log.v("CompanyDataTest", "start onGetCarPaymentSuccess");

			// The pending list is sorted with the current ticket sort while semafor is held, so
			// the batch follows the order chosen in setTicketsSort.
			Collections.sort(getInstance().updatePayments,
					CompanyData.getTicketsSort());
			Log.v("CompanyDataTest", "end onGetCarPaymentSuccess");
			semafor = false;
			// Sends at most numberOfTicketsToSendAtOneTime of the sorted pending cars: with 120
			// pending, the first 50. The copy is needed because subList is a view backed by
			// updatePayments.
			ArrayList<CarData> listPayments = new ArrayList<CarData>(
					getUpdatePayments().subList(
							0,
							(getUpdatePayments().size() <= numberOfTicketsToSendAtOneTime ? 
									getUpdatePayments().size()
									: numberOfTicketsToSendAtOneTime)));

			// Passing _instance as callback brings the next batch back into this method when the
			// request completes.
			GetPaymentForCars getPaymentForCars = new GetPaymentForCars(
					_instance, null, listPayments);
			getPaymentForCars.execute();
		}
	}

	@Override
	public void onGetCarPaymentFailure(Exception exception) {
		// The in-progress flag is cleared on failure as on success.
		updatePaymentsInProgress = false;
		if (getUpdatePayments().size() > 0) {
			ArrayList<CarData> listPayments = new ArrayList<CarData>(
					getUpdatePayments().subList(
							0,
							(getUpdatePayments().size() <= numberOfTicketsToSendAtOneTime ? 
									getUpdatePayments().size()
									: numberOfTicketsToSendAtOneTime)));
		}
	}
    public static ModelEmployee getEmployeeById(long id)
    {
        // Looks among all logged employees or only active ones, per isShowAllEmployees. Returns
        // null when no id matches.
        if (isShowAllEmployees())
        {
            for(ModelEmployee e : getAllLoggedEmployees())
            {
                if (e.id == id)
                {
                    return e;
                }
            }
        }else {
            for(ModelEmployee e : getActiveEmployees())
            {
                if (e.id == id)
                {
                    return e;
                }
            }
        }
        return null;
    }

	public static String getNewestAppVersion()
	{
		return getInstance().newestAppVersion;
	}

	public static void setNewestAppVersion(String newestAppVersion)
	{
		getInstance().newestAppVersion = newestAppVersion;
	}

    public static void setHasPendingBags(boolean hasPendingBags)
    {
        getInstance().hasPendingBags = hasPendingBags;
    }

    public static boolean hasPendingBags()
    {
        return getInstance().hasPendingBags;
    }

	public TemporaryCompanyData getTemporaryCompanyData(long id, String name, String GUID)
	{
		TemporaryCompanyData returnData = new TemporaryCompanyData();

		returnData.setId(id);
		returnData.setName(name);
		returnData.setGUID(GUID);

		return returnData;
	}

	public static void setTicketsSort(TICKET_SORT sort)
	{
		getInstance().sort = sort;
	}

	/**
	 * The int is mapped to a TICKET_SORT by TICKET_SORT.getTicketSort.
	 */
	public static void setTicketsSort(int sort)
	{
		setTicketsSort(TICKET_SORT.getTicketSort(sort));
	}

	/**
	 * Expects a sort to have been set; getComparator is called on it directly.
	 */
	public static Comparator<CarData> getTicketsSort()
	{
		return getInstance().sort.getComparator();
	}

	public static TICKET_SORT getTicketsSortType()
	{
		return getInstance().sort;
	}

	public static ModelConvenienceFeeLookup getConvenienceFeeLookupById(long id)
    {
        // A null lookup list and null entries are tolerated. An unknown id gives null.
        if (getConvenienceFeeLookups() == null) return null;
        for(ModelConvenienceFeeLookup c : getConvenienceFeeLookups())
        {
            if (c != null && c.getId() == id)
            {
                return c;
            }
        }
        return null;
    }
	public static void setOfflineData(TemporaryCompanyData returnData)
	{
		setId(returnData.id);
		setName(returnData.name);
		setlocGUID(returnData.GUID);
		setAreaList(returnData.areaArray);
		// Employees are merged by pin into the stored list rather than replaced.
		updateEmployees(returnData.employees);
		setSpecialEvent(returnData.isSpecialEvent);
		setPinLength(returnData.pinLength);
		setLastVipCarModification(returnData.lastVipCarModification);
		setIsVTicketEnabled(returnData.isVTicketEnabled);
		setNewestAppVersion(returnData.newestAppVersion);
		setCurrentAppUrl(returnData.getCurrentVersionUrl());
		setCurrentAppCheckSum(returnData.getCurrentVersionCheckSum());
		setIsDedicatedSpotEnabled(returnData.isDedicatedSpotEnabled);
		setIsReservationEnabled(returnData.isReservationEnabled);
		setSpeedCheckEnabled(returnData.isSpeedCheckEnabled);
		setSpeedCheckDamagePhotoLimit(returnData.speedCheckDamagePhotoLimit);
		setLoggerEnabled(returnData.isLoggerEnabled);
		setCreditCardSettings(returnData.creditCardSettings);
		setLastTermsAndConditionsDate(returnData.lastTermsAndConditions);
		setConvenienceFeeLookups(returnData.convenienceFeeLookups);
		setDictionaries(returnData.dictionaries);
		setAirportSettings(returnData.airportSettings);
		setChargeAlgorithm(returnData.chargeAlgorithm);
	}

	public static boolean isAreaControlledByKeycontroller()
	{
		if(CompanyData.isAreaKeyControlled()){
			return true;
		}

		// True if the current area is key-controlled itself. Otherwise false as soon as a
		// key-control area lists the current area id, and true when none does.
		for(ModelArea area : CompanyData.getAreaList())
		{
			if(area.isKeyControl()){
				for(long i : area.getKeyControlledAreas()){
					if(i == CompanyData.getAreaId()){
						return false;
					}
				}
			}
		}
		return true;
	}

    public static void updateEmployees(ArrayList<ModelEmployee> newEmployees)
    {
        if (getEmployees() != null)
        {
	        // Employees are matched by pin. Matches get the new roles, a copy of the new bellman
	        // area ids, and the new id only where the stored id is 0. With equal sizes, no
	        // employee is added or removed.
	        if(getEmployees().size() == newEmployees.size())
	        {
	            //most of times when updateing
	            for(ModelEmployee e : getEmployees())
	            {
	                for(ModelEmployee f : newEmployees)
	                {
	                    if(f.pin.equals(e.pin))
	                    {
	                        e.setModelEmployeeRoles(f.getModelEmployeeRoles());
                            e.bellmanAreaIds = new ArrayList<Long>(f.bellmanAreaIds);
							if(e.id == 0 && f.id != 0)
							{
								e.id = f.id;
							}
	                    }
	                }
	            }
	        }else{
	            //when empoyess were deleted or added.
	            if(getEmployees().size() > newEmployees.size())
	            {
	                ArrayList<ModelEmployee> toRemoveOfEmployeelist = new ArrayList<ModelEmployee>();
	                for(ModelEmployee e : getEmployees())
	                {
	                    boolean pinWasUsed = false;
	                    for(ModelEmployee f : newEmployees)
	                    {
	                        if(f.pin.equals(e.pin))
	                        {
	                            e.setModelEmployeeRoles(f.getModelEmployeeRoles());
                                e.bellmanAreaIds = new ArrayList<Long>(f.bellmanAreaIds);
								if(e.id == 0 && f.id != 0)
								{
									e.id = f.id;
								}
	                            pinWasUsed = true;
	                        }
	                    }
	                    if(pinWasUsed == false)
	                    {
	                        toRemoveOfEmployeelist.add(e);
	                    }
	                }
	                getEmployees().removeAll(toRemoveOfEmployeelist);
	            }else {
	                ArrayList<ModelEmployee> toAddToEmploylist = new ArrayList<ModelEmployee>();
	                for(ModelEmployee f : newEmployees)
	                {
	                    boolean pinWasUsed = false;
	                    for(ModelEmployee e : getEmployees())
	                    {
	                        if(f.pin.equals(e.pin))
	                        {
	                            e.setModelEmployeeRoles(f.getModelEmployeeRoles());
                                e.bellmanAreaIds = new ArrayList<Long>(f.bellmanAreaIds);
								if(e.id == 0 && f.id != 0)
								{
									e.id = f.id;
								}
	                            pinWasUsed = true;
	                        }
	                    }
	                    if(pinWasUsed == false)
	                    {
	                        toAddToEmploylist.add(f);
	                    }
	                }
	                getEmployees().addAll(toAddToEmploylist);
	            }
	        }
        }else{
            // With no stored list, the incoming list itself becomes the employee list.
            setEmployees(newEmployees);
        }
    }

    /**
     * Stored employees with the same pin lend their roles and bellman area ids to the incoming
     * ones. The incoming list then always replaces the stored one, whatever the sizes.
     */
    public static void updateEmployeesWORoles(ArrayList<ModelEmployee> currentEmployess)
    {
        if (getEmployees()!= null)
        {
            if(getEmployees().size() == currentEmployess.size())
            {
                for(ModelEmployee f : currentEmployess)
                {
                    for(ModelEmployee e : getEmployees())
                    {
                        if(e.pin.equals(f.pin))
                        {
                            f.setModelEmployeeRoles(e.getModelEmployeeRoles());
                            f.bellmanAreaIds = new ArrayList<Long>(e.bellmanAreaIds);

                        }
                    }
                }
                setEmployees(currentEmployess);
            }else if(getEmployees().size() > currentEmployess.size()){
                ArrayList<ModelEmployee> employeesWRoles = new ArrayList<ModelEmployee>();
                for(ModelEmployee f : currentEmployess)
                {
                    boolean wasUsed = false;
                    for(ModelEmployee e : getEmployees())
                    {
                        if(e.pin.equals(f.pin))
                        {
                            f.setModelEmployeeRoles(e.getModelEmployeeRoles());
                            f.bellmanAreaIds = new ArrayList<Long>(e.bellmanAreaIds);
                            wasUsed = true;
                        }
                    }
                    if(wasUsed == false)
                    {
                        employeesWRoles.add(f);
                    }
                }
                setEmployees(currentEmployess);
            }else{
                ArrayList<ModelEmployee> toAdd = new ArrayList<ModelEmployee>();
                for(ModelEmployee f : currentEmployess)
                {
                    boolean pinWasUsed = false;
                    for(ModelEmployee e : getEmployees())
                    {
                        if(f.pin.equals(e.pin))
                        {
                            f.setModelEmployeeRoles(e.getModelEmployeeRoles());
                            f.bellmanAreaIds = new ArrayList<Long>(e.bellmanAreaIds);
                            pinWasUsed = true;
                        }
                    }
                    if(pinWasUsed == false)
                    {
                        toAdd.add(f);
                    }
                }
                setEmployees(currentEmployess);
            }
        }else{
            setEmployees(currentEmployess);
        }
    }

    @Override
	public String toString() {
		return "[id=" + id + ", guid=" + locGUID + ", name=" + name + "]";
	}

	public static boolean carMetCriteria(CarData carData) {

		// A virtual car with no baggage never matches, whatever the search.
		if(carData.isVirtualCar()){
			if(carData.getBaggage().isEmpty()){
				return false;
			}
		}

        if(isBellmanModuleEnabled())
        {
            // With the bellman module on, a bellman sees only cars with checked-in baggage.
            if(getEmployeeRoleId() == EmployeeRole.BELLMAN.getId())
            {
                if(carData.getCheckedInBaggageAsList().isEmpty())
                {
                    return false;
                }
            }
            if(!isValetWithBellmanRoleEnabled())
            {
                //without valet with bellman role, employees other than bellmen don't see virtual cars
                if(getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && carData.isVirtualCar())
                {
                    return false;
                }
            }
        }

		// An empty search matches every car that passed the role filters above. The search string
		// must not be null.
		if (getSearchString().equals(""))
			return true;

		switch (getSearchType()) {
		case PHONE_TICKET:
			// The ticket number match is case-sensitive. The phone number is not searched when it
			// holds "PAPER". vTicket and TezCard codes are compared ignoring case.
			if (carData.getTicketNo().contains(getSearchString())) {
				return true;
			} else if (!carData.getCellPhoneNo().equals("PAPER")) {
				if (carData.getCellPhoneNo().contains(getSearchString())) {
					return true;
				}
			}
			if (carData.getVTicket() != null && carData.getVTicket().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
			if (carData.getTezCardAlphaCode() != null && carData.getTezCardAlphaCode().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			break;
		case VTICKET_TEZCARD:
			if (carData.getVTicket() != null && carData.getVTicket().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			if (carData.getTezCardAlphaCode() != null && carData.getTezCardAlphaCode().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			break;
		case NAME:
			if (carData.getName() != null && carData.getName().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
			if (carData.getFirstName() != null && carData.getFirstName().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
            if (carData.getCustomerName() != null && carData.getCustomerName().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
            if (carData.getCustomerFirstName() != null && carData.getCustomerFirstName().toUpperCase().contains(getSearchString().toUpperCase())) {
                return true;
            }
			break;
		case PLATE:
			if (carData.getPlate() != null && carData.getPlate().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			break;

		case ROOM_NUMBER:
			if (carData.getRoomNumber() != null && carData.getRoomNumber().toUpperCase().contains(getSearchString().toUpperCase())) {
				return true;
			}
			break;
		case BAGGAGE_TAG:
			String tag = getSearchString();
			if(carData.getBaggageAsList() != null && carData.getBaggageAsList().size()> 0){
				for(ModelBaggage baggage : carData.getBaggageAsList()){
					// The baggage tag match is case-sensitive.
					if(baggage.getTag().contains(tag)){
						return true;
					}
				}
			}
			break;
		case VIP_CARD_NUMBER:
			String cardNumber = getSearchString();
			// Only all-digit input is searched, and a card number of 0 counts as no card.
			if (!cardNumber.isEmpty() && TextUtils.isDigitsOnly(cardNumber)) {
				if (carData.getVipCardNumber() != 0 && String.valueOf(carData.getVipCardNumber()).contains(cardNumber)) {
					return true;
				}
			}
			break;
		case ADDITIONAL_FIELD:
			int i = 0;
			if(!getSearchAdditionalField().equals("")){

				HashMap<Long, String> tempAdditionalFieldMap = new HashMap<Long, String>();

				// entries are either "<x>_<fieldId>_<value>" or plain values in car field order
				for(String field : carData.carAdditionalFields)
				{
					if(field.contains("_"))
					{
						// Entries with an underscore carry their field id in the second part:
						// "a_12_Blue" maps 12 to "Blue", and "a_12" maps 12 to "". A non-numeric
						// second part makes parseLong throw.
						String[] fields = field.split("_");
						// split drops trailing empty strings, so "a_12_" gives two parts but two
						// underscores; its value is empty.
						if(fields.length == 2 && StringUtils.countMatches(field, "_") == 2)
						{
							tempAdditionalFieldMap.put(Long.parseLong(fields[1]), "");
						}else if(fields.length > 2)
						{
							tempAdditionalFieldMap.put(Long.parseLong(fields[1]), fields[2]);
						}else{
							tempAdditionalFieldMap.put(Long.parseLong(fields[1]), "");
						}
					}else {
						// Entries without an underscore take their field id from getCarFields() at
						// the same position. The index counts every entry, including underscored
						// ones, and plain entries past the end of getCarFields() are skipped.
						if(i < getCarFields().size())
						{
							tempAdditionalFieldMap.put(getCarFields().get(i).getAddFieldsId(), field);
						}
					}
					i++;
				}
				ModelCarField cf = getCarFieldByName(getSearchAdditionalField());
				if(cf != null && tempAdditionalFieldMap.containsKey(cf.getAddFieldsId())){
					// capitalizeFully puts both sides in the same case, so "blue sedan" matches a
					// stored "Blue Sedan".
					if(WordUtils.capitalizeFully(tempAdditionalFieldMap.get(cf.getAddFieldsId())).contains(WordUtils.capitalizeFully(getSearchString()))){
						return true;
					}
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

}
