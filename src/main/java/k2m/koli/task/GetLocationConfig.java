/*
 * Fetches a location's configuration from a SOAP web service on a background thread and loads its
 * coupons, price lists and open-shift area ids into CompanyData. doInBackground builds the request
 * from CompanyData values and stores the response's AddData object in a field. It also turns
 * Status and StatusCode into an Integer result. onPostExecute then runs on the main thread and
 * parses that shared AddData whatever the result was. It changes a success into a server error if
 * a NumberFormatException escapes parsing, then reports through one of the two
 * GetLocationConfigCallback methods.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import k2m.koli.CompanyData;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPeriodPricingItem;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelStepPricingNew;
import k2m.koli.model.PeriodPricing2;
import k2m.koli.model.enums.PricingColor;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;

import org.apache.commons.lang3.math.NumberUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The Integer result is RESPONSE_SUCCESS (0) when the server reports OK with a success code,
 * RESPONSE_SERVER_ERROR (1) when the call or response handling throws, and otherwise the server's
 * own numeric StatusCode passed through unchanged.
 */
public class GetLocationConfig extends AsyncTask<Void, Void, Integer> {

    public static final String TAG = "GetLocationConfig";

    private static final String METHOD_NAME = "GetLocationConfig";
    private static final String SOAP_ACTION = "http://tempuri.org/" + METHOD_NAME;
    /**
     * Read once when the task is constructed, so a WSDL change in Config only affects tasks
     * created afterwards.
     */
    private final String URL = Config.getWsdl();

    private final Integer RESPONSE_SUCCESS = 0;
    private final Integer RESPONSE_SERVER_ERROR = 1;
    private GetLocationConfigCallback callback;
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the main thread.
     * It stays null if the call fails before the response is read, and parseData then returns at
     * once.
     */
    private SoapObject addData;

    public GetLocationConfig(GetLocationConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Void... param) {
        try {
            // The namespace and METHOD_NAME must match the service contract, and SOAP_ACTION is
            // built from the same two values.
            SoapObject request = new SoapObject("http://tempuri.org/",
                    METHOD_NAME);
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
            request.addProperty("locationGuid", CompanyData.getlocGUID());
            request.addProperty("deviceId", CompanyData.getDeviceId());
            request.addProperty("pin", CompanyData.getPin());
            request.addProperty("areaId", CompanyData.getAreaId());

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                    SoapEnvelope.VER11);
            // Makes ksoap2 serialize the envelope the way .NET SOAP services expect.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout());
            // With debug on, ksoap2 keeps the raw response text in responseDump, which the next
            // log line prints.
            androidHttpTransport.debug = true;

            androidHttpTransport.call(SOAP_ACTION, envelope);
            Log.v(TAG, "response:" + androidHttpTransport.responseDump);
            // getResponse unwraps the body's result element. It is cast to SoapObject, so a
            // primitive reply ends in the RuntimeException branch and becomes
            // RESPONSE_SERVER_ERROR.
            SoapObject response = (SoapObject) envelope.getResponse();

            String status = response.getPropertyAsString("Status");
            // Assigned before the status checks so that AddData is parsed in onPostExecute even
            // when the result is an error code.
            addData = (SoapObject) response.getProperty("AddData");
            if (status.equals("OK")) {
                // Both Status == "OK" and a StatusCode that ModelError maps to SUCCESS are needed
                // for RESPONSE_SUCCESS. For example, Status "OK" with a non-success code returns
                // that code itself.
                if (ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode"))) == ModelError.SUCCESS) {
                    return RESPONSE_SUCCESS;
                } else {
                    return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
                }

            } else {
                // A missing AddData here throws NullPointerException, and an unparsable StatusCode
                // throws NumberFormatException. Both are caught below as RESPONSE_SERVER_ERROR.
                return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
            }

        } catch (IOException e) {
            e.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        } catch (Exception e) {
            e.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        }
    }

    @Override
    protected void onPostExecute(Integer result) {
        try {
            // Parsing runs before the callback so CompanyData is already filled when
            // onGetLocationConfigSuccess fires. It runs for error results too, with whatever
            // AddData arrived.
            parseData(addData);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            if (result == RESPONSE_SUCCESS) {
                result = RESPONSE_SERVER_ERROR;
            }
        }
        // Exactly one callback method is invoked per run, and the error path receives the raw
        // code, either 1 or the server's StatusCode.
        if (result == RESPONSE_SUCCESS) {
            callback.onGetLocationConfigSuccess();
        } else {
            callback.onGetLocationConfigError(result);
        }
        super.onPostExecute(result);
    }


    /**
     * Handles three optional sections in order: coupons, price lists and open-shift areas. Each
     * section writes to CompanyData as soon as it finishes, so a failure in a later section leaves
     * the earlier ones applied.
     */
    public void parseData(SoapObject addData) {
        if (addData == null) {
            return;
        }

        //kody kuponow
        if (addData.hasProperty("CouponPaymentDefinitions")) {
            SoapObject coupons = (SoapObject) addData.getProperty("CouponPaymentDefinitions");
            Log.v(TAG, coupons.toString());
            ModelCoupon coupon;
            // Each child of CouponPaymentDefinitions is one coupon. Coupons are appended to
            // CompanyData one by one, so a bad coupon stops the loop after the earlier ones were
            // added.
            for (int i = 0; i < coupons.getPropertyCount(); i++) {
                SoapObject couponDetails = (SoapObject) coupons.getProperty(i);
                coupon = new ModelCoupon();
                // Id, Name, IsPaidInFull, DictPaymentAmountDiff, DiscountValue and PartnerCost are
                // read without presence checks. A missing or non-numeric value there ends
                // parseData.
                coupon.setId(Long.parseLong(couponDetails.getPropertyAsString("Id")));
                coupon.setName(couponDetails.getPropertyAsString("Name"));
                if (couponDetails.hasProperty("DiscountTimeValue") && couponDetails.getProperty("DiscountTimeValue") != null) {
                    // DiscountTimeValue arrives in minutes and is stored in milliseconds, for
                    // example 15 becomes 15 * 60 * 1000 = 900000.
                    coupon.setDiscountTime(Integer.parseInt(couponDetails.getPropertySafelyAsString("DiscountTimeValue")) * 60 * 1000);
                }
                if (couponDetails.hasProperty("UseOnlyOneTime") && couponDetails.getProperty("UseOnlyOneTime") != null) {
                    coupon.setOneTimeUseOnly(Integer.parseInt(couponDetails.getPropertySafelyAsString("UseOnlyOneTime")) == 1);
                }
                // getPropertySafelyAsString gives an empty string for an absent property, so a
                // missing or blank PartnerId leaves the partner unset instead of failing the
                // parse.
                if (couponDetails.getPropertySafelyAsString("PartnerId").length() > 0) {
                    coupon.setPartnerId(Long.parseLong(couponDetails.getPropertySafelyAsString("PartnerId")));
                }
                // Required, as are DiscountValue and PartnerCost: a missing or non-numeric value
                // throws out of parseData.
                coupon.setPaidInFull(Integer.parseInt(couponDetails.getPropertyAsString("IsPaidInFull")));

                coupon.setDictPaymentAmountDiff(ModelPayment.FullPaymentType.getTypeByCode(Integer.parseInt(couponDetails.getPropertySafelyAsString("DictPaymentAmountDiff"))));

                if (couponDetails.getPropertySafelyAsString("AddServiceId").length() > 0) {
                    coupon.setAddServiceId(Long.parseLong(couponDetails.getPropertySafelyAsString("AddServiceId")));
                }

                coupon.setDiscountValue(Integer.parseInt(couponDetails.getPropertyAsString("DiscountValue")));
                coupon.setPartnerCost(Integer.parseInt(couponDetails.getPropertyAsString("PartnerCost")));
                // Skips an empty PartnerName and also the literal "anyType{}" text that ksoap2
                // produces when the element is present but empty.
                if (couponDetails.getPropertySafelyAsString("PartnerName").length() > 0 && !couponDetails.getPropertySafelyAsString("PartnerName").equals("anyType{}")) {
                    coupon.setPartnerName((couponDetails.getPropertyAsString("PartnerName")));
                }
                if (couponDetails.hasProperty("DictCouponType") && couponDetails.getProperty("DictCouponType") != null) {
                    // The numeric DictCouponType is turned into a COUPON_TYPE through its
                    // companion lookup. If the element is absent, the type keeps whatever default
                    // ModelCoupon has.
                    coupon.setType(ModelCoupon.COUPON_TYPE.Companion.getCouponTypeById(Integer.parseInt(couponDetails.getPropertySafelyAsString("DictCouponType"))));
                }
                if (couponDetails.hasProperty("VALPricingDefId") && couponDetails.getProperty("VALPricingDefId") != null) {
                    coupon.setPricingId(Long.parseLong(couponDetails.getPropertySafelyAsString("VALPricingDefId")));
                }

                // ParkFromMinute and ParkToMinute are each optional and set independently, so a
                // coupon can carry only one bound.
                if (couponDetails.hasProperty("ParkFromMinute") && couponDetails.getProperty("ParkFromMinute") != null) {
                    coupon.setParkFromMinute(Long.parseLong(couponDetails.getPropertySafelyAsString("ParkFromMinute")));
                }

                if (couponDetails.hasProperty("ParkToMinute") && couponDetails.getProperty("ParkToMinute") != null) {
                    coupon.setParkToMinute(Long.parseLong(couponDetails.getPropertySafelyAsString("ParkToMinute")));
                }

                if (couponDetails.hasProperty("IsFotoRequired") && couponDetails.getProperty("IsFotoRequired") != null) {
                    coupon.setPhotoRequired(Integer.parseInt(couponDetails.getPropertySafelyAsString("IsFotoRequired")) == 1);
                }

                if (couponDetails.hasProperty("IsExcludeHotelGuest") && couponDetails.getProperty("IsExcludeHotelGuest") != null) {
                    coupon.setExcludeHotelGuests(Integer.parseInt(couponDetails.getPropertySafelyAsString("IsExcludeHotelGuest")) == 1);
                }

                Log.v("COUPON", "login " + coupon.getPricingId());
                CompanyData.addCoupon(coupon);
            }
        }

        //priceLists
        if (addData.hasProperty("PriceLists")) {
            // Price lists are collected into a fresh list and stored in one setPriceLists call
            // after the loop, so an exception inside any list leaves the previous CompanyData
            // price lists in place.
            SoapObject priceLists = (SoapObject) addData.getProperty("PriceLists");
            ArrayList<ModelPrice> priceList = new ArrayList<>();
            for (int i = 0; i < priceLists.getPropertyCount(); i++) {
                ModelPrice price = new ModelPrice();
                SoapObject priceDetails = (SoapObject) priceLists.getProperty(i);
                Log.v("GetLocationConfig", "find price list: " + priceDetails.getAttributeAsString("Name"));
                // Most price list fields are XML attributes of the list element, read with the
                // attribute getters. Child collections such as PriceSteps and PricePeriods are
                // read as properties.
                price.id = Long.parseLong(priceDetails.getAttributeAsString("Id"));
                price.name = priceDetails.getAttributeAsString("Name");

                if (priceDetails.hasAttribute("DictPricingType")) {
                    price.setPricingType(Integer.parseInt(priceDetails.getAttributeAsString("DictPricingType")));
                }

                // Overnight charges are only switched on for the exact value "1", and nothing is
                // set otherwise.
                if (priceDetails.getAttributeAsString("EnableOvernightCharges").equals("1")) {
                    price.setEnableOvernightCharges(true);
                }

                if (priceDetails.hasAttribute("IsOvernightPricing") && priceDetails.getAttribute("IsOvernightPricing") != null) {
                    price.setIsOvernightPricing(Integer.parseInt(priceDetails.getAttributeAsString("IsOvernightPricing")));
                }
                if (priceDetails.hasAttribute("LockPricing") && priceDetails.getAttribute("LockPricing") != null) {
                    price.setLockPricing(Integer.parseInt(priceDetails.getAttributeAsString("LockPricing")));
                }
                if (priceDetails.hasAttribute("ValidFrom") && priceDetails.getAttribute("ValidFrom") != null) {
                    price.setValidFrom(priceDetails.getAttributeAsString("ValidFrom"));
                }
                if (priceDetails.hasAttribute("ValidTo") && priceDetails.getAttribute("ValidTo") != null) {
                    price.setValidTo(priceDetails.getAttributeAsString("ValidTo"));
                }
                if (priceDetails.hasAttribute("DayStarsAt") && priceDetails.getAttribute("DayStarsAt") != null && !TextUtils.isEmpty(priceDetails.getAttributeAsString("DayStarsAt"))) {
                    price.setDayStartsTime(priceDetails.getAttributeAsString("DayStarsAt"));
                }
                // A non-numeric entry in NotAllowedAccountPaymentDef is logged and skipped, so
                // only the ids that parse end up in the list.
                if (priceDetails.hasProperty("NotAllowedAccountPaymentDef") && priceDetails.getProperty("NotAllowedAccountPaymentDef") != null) {
                    List<Long> notAllowedPaymentIds = new ArrayList<>();
                    SoapObject values = ((SoapObject) priceDetails.getProperty("NotAllowedAccountPaymentDef"));
                    int count = values.getPropertyCount();
                    for (int j = 0; j < count; j++) {
                        try {
                            notAllowedPaymentIds.add(Long.parseLong(((SoapObject) priceDetails.getProperty("NotAllowedAccountPaymentDef")).getPropertyAsString(j)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    price.setNotAllowedPaymentsIds(notAllowedPaymentIds);
                }
                // Same handling as the account list above, for the non bill-to-room payment
                // definitions.
                if (priceDetails.hasProperty("NotAllowedNonBillToRoomAccountPaymentDef") && priceDetails.getProperty("NotAllowedNonBillToRoomAccountPaymentDef") != null) {
                    List<Long> notAllowedNonBillToRoomPaymentIds = new ArrayList<>();
                    SoapObject values = ((SoapObject) priceDetails.getProperty("NotAllowedNonBillToRoomAccountPaymentDef"));
                    int count = values.getPropertyCount();
                    for (int j = 0; j < count; j++) {
                        try {
                            notAllowedNonBillToRoomPaymentIds.add(Long.parseLong(((SoapObject) priceDetails.getProperty("NotAllowedNonBillToRoomAccountPaymentDef")).getPropertyAsString(j)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    price.setNotAllowedNonBillToRoomPaymentsIds(notAllowedNonBillToRoomPaymentIds);
                }

                // OvernightChargesAmount is required, and a missing or non-numeric value ends
                // parseData through a NumberFormatException.
                price.setOvernightChargesAmount(Integer.parseInt(priceDetails.getAttributeAsString("OvernightChargesAmount")));

                try {
                    // The HH:mm parse gives a time on the formatter's base day. Moving it one day
                    // forward and zeroing seconds keeps only hour and minute. For example, "22:00"
                    // becomes 22:00:00 on the following day.
                    SimpleDateFormat simpleDateFormat = DateUtils.getSimpleDateFormat("HH:mm");
                    Date fromDate = null;
                    if (priceDetails.getAttributeAsString("OvernightChargesFrom").length() > 0) {
                        fromDate = simpleDateFormat.parse(priceDetails.getAttributeAsString("OvernightChargesFrom"));
                        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        c.setTime(fromDate);
                        c.add(Calendar.DATE, 1);
                        c.set(Calendar.SECOND, 0);
                        fromDate = c.getTime();
                    }
                    // A blank OvernightChargesTo leaves toDate null, and null is then stored, so
                    // an absent bound clears rather than keeps a value.
                    Date toDate = null;
                    if (priceDetails.getAttributeAsString("OvernightChargesTo").length() > 0) {
                        toDate = simpleDateFormat.parse(priceDetails.getAttributeAsString("OvernightChargesTo"));
                        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        c.setTime(toDate);
                        c.add(Calendar.DATE, 1);
                        c.set(Calendar.SECOND, 0);
                        toDate = c.getTime();
                    }

                    // pricing type 4 keeps local overnight times, the others use UTC
                    if (price.getPricingType() != 4) {
                        price.setOvernightChargesFromUTC(fromDate);
                        price.setOvernightChargesToUTC(toDate);
                    } else {
                        price.setOvernightChargesFrom(fromDate);
                        price.setOvernightChargesTo(toDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (priceDetails.hasAttribute("ConstantPrice") && priceDetails.getAttribute("ConstantPrice") != null) {
                    price.setConstantPrice(Integer.parseInt(priceDetails.getAttributeAsString("ConstantPrice")));
                }
                // IsMandatoryPrePay is always set explicitly, to true only for "1" and to false
                // when the attribute is absent.
                if (priceDetails.hasAttribute("IsMandatoryPrePay") && priceDetails.getAttribute("IsMandatoryPrePay") != null) {
                    price.setMandatoryPrepay(priceDetails.getAttributeAsString("IsMandatoryPrePay").equals("1"));
                } else {
                    price.setMandatoryPrepay(false);
                }
                // Free parking counts as enabled only when the attribute exists and equals "1".
                // FreeParkingMinutes is parsed separately, so minutes can be present while the
                // flag is off.
                price.setIsFreeParkingEnabled(priceDetails.hasAttribute("IsFreeParkingEnabled") && priceDetails.getAttributeSafelyAsString("IsFreeParkingEnabled").toString().length() > 0 && priceDetails.getAttributeSafelyAsString("IsFreeParkingEnabled").equals("1"));
                if (priceDetails.hasAttribute("FreeParkingMinutes")) {
                    price.setFreeParking(Integer.parseInt(priceDetails.getAttributeAsString("FreeParkingMinutes")));
                }
                // IsActive follows the same rule, and a price list without the attribute is stored
                // as inactive.
                price.setActive(priceDetails.hasAttribute("IsActive") && priceDetails.getAttributeSafelyAsString("IsActive").toString().length() > 0 && priceDetails.getAttributeSafelyAsString("IsActive").equals("1"));
                if (priceDetails.hasAttribute("IsForLandlord") && priceDetails.getAttributeSafelyAsString("IsForLandlord").equals("1")) {
                    price.setForLandlord(true);
                }

                if (priceDetails.hasProperty("PriceSteps")) {
                    ArrayList<ModelPrice.PriceStep> priceSteps = new ArrayList<>();
                    SoapObject priceStepsDetails = (SoapObject) priceDetails.getProperty("PriceSteps");
                    for (int j = 0; j < priceStepsDetails.getPropertyCount(); j++) {
                        SoapObject priceStepDetails = (SoapObject) priceStepsDetails.getProperty(j);
                        ModelPrice.PriceStep priceStep = new ModelPrice.PriceStep();
                        // MinTime and Value are both required for each step, and steps keep the
                        // order in which the server sent them.
                        priceStep.setMinTime(Integer.parseInt(priceStepDetails.getAttributeAsString("MinTime")));
                        priceStep.setValue(Integer.parseInt(priceStepDetails.getAttributeAsString("Value")));
                        priceSteps.add(priceStep);
                    }
                    price.setPriceSteps(priceSteps);
                }

                // NumberUtils.isDigits accepts only plain digits, so a blank or signed colour id
                // is skipped rather than failing the parse.
                if (priceDetails.hasProperty("DictPricingDefColor") && priceDetails.getProperty("DictPricingDefColor") != null && NumberUtils.isDigits(priceDetails.getPropertySafelyAsString("DictPricingDefColor"))) {
                    price.setPricingColor(PricingColor.Companion.getPricingColorById(Integer.parseInt(priceDetails.getPropertySafelyAsString("DictPricingDefColor"))));
                }

                if (priceDetails.hasAttribute("OneTimeCharge") && priceDetails.getAttribute("OneTimeCharge") != null && NumberUtils.isDigits(priceDetails.getAttributeAsString("OneTimeCharge"))) {
                    price.setOneTimeCharge(Integer.parseInt(priceDetails.getAttributeAsString("OneTimeCharge")));
                }

                if (priceDetails.hasProperty("PricePeriods")) {
                    ArrayList<ModelPeriodPricingItem> periodPricingItems = new ArrayList<>();
                    ArrayList<PeriodPricing2> periodPricingItems2 = new ArrayList<>();
                    SoapObject periodPricingItemsDetails = (SoapObject) priceDetails.getProperty("PricePeriods");
                    for (int j = 0; j < periodPricingItemsDetails.getPropertyCount(); j++) {
                        SoapObject periodPricingItemDetails = (SoapObject) periodPricingItemsDetails.getProperty(j);
                        ModelPeriodPricingItem periodPricingItem = new ModelPeriodPricingItem();
                        // Value and DictWeekDay are required. StartDate and EndDate are split on
                        // ":" into hour and minute, so "08:30" becomes PeriodTime(8, 30), and a
                        // value without a colon leaves that bound unset.
                        periodPricingItem.setPrice(Integer.parseInt(periodPricingItemDetails.getPropertyAsString("Value")));
                        periodPricingItem.setDayOfWeek(Integer.parseInt(periodPricingItemDetails.getPropertyAsString("DictWeekDay")));
                        String startTime = periodPricingItemDetails.getPropertyAsString("StartDate");
                        if (startTime.contains(":")) {
                            String[] startTimeSplit = startTime.split(":");
                            periodPricingItem.setPricingFrom(new ModelPeriodPricingItem.PeriodTime(Integer.parseInt(startTimeSplit[0]), Integer.parseInt(startTimeSplit[1])));
                        }
                        String stopTime = periodPricingItemDetails.getPropertyAsString("EndDate");
                        if (stopTime.contains(":")) {
                            String[] stopTimeSplit = stopTime.split(":");
                            periodPricingItem.setPricingTo(new ModelPeriodPricingItem.PeriodTime(Integer.parseInt(stopTimeSplit[0]), Integer.parseInt(stopTimeSplit[1])));
                        }
                        periodPricingItems.add(periodPricingItem);
                        // The PeriodPricing2 entry is built separately. If either time fails to
                        // parse as HH:mm, only this list skips the period, so the two period lists
                        // can differ in length.
                        try {
                            SimpleDateFormat simpleDateFormat = DateUtils.getSimpleDateFormat("HH:mm");

                            Date startDate = simpleDateFormat.parse(periodPricingItemDetails.getPropertyAsString("StartDate"));

                            Date stopDate = simpleDateFormat.parse(periodPricingItemDetails.getPropertyAsString("EndDate"));

                            periodPricingItems2.add(new PeriodPricing2(startDate, stopDate, Integer.parseInt(periodPricingItemDetails.getPropertyAsString("DictWeekDay")), Integer.parseInt(periodPricingItemDetails.getPropertyAsString("Value"))));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Collections.sort(periodPricingItems, new ModelPeriodPricingItem.PeriodPricingComparator());
                    price.setPeriodPricingItems(periodPricingItems);
                    Collections.sort(periodPricingItems2, new Comparator<PeriodPricing2>() {
                        public int compare(PeriodPricing2 v1, PeriodPricing2 v2) {
                            // Orders by US weekday first and then by start minute within a day.
                            // For example, (day 2, minute 480) sorts before (day 2, minute 600),
                            // which sorts before (day 3, minute 0).
                            int dayComparision = v1.getDictUSWeekDay() - v2.getDictUSWeekDay();
                            return dayComparision == 0 ? v1.getStartMinute() - v2.getStartMinute() : dayComparision;
                        }
                    });
                    price.setPeriodPricing2Items(periodPricingItems2);
                }

                if (priceDetails.hasProperty("PriceWeeklyPeriods")) {
                    SoapObject priceSteps = (SoapObject) priceDetails.getProperty("PriceWeeklyPeriods");
                    ArrayList<ModelStepPricingNew> newPricingItems = new ArrayList<>();
                    ModelStepPricingNew pricingItem;
                    for (int j = 0; j < priceSteps.getPropertyCount(); j++) {
                        SoapObject step = (SoapObject) priceSteps.getProperty(j);
                        // The seven day entries are created lazily on the first step, so an empty
                        // PriceWeeklyPeriods yields an empty list. Index 0 is Monday and index 6
                        // is Sunday.
                        if (newPricingItems.size() == 0) {
                            for (int k = 0; k < 7; k++) {
                                newPricingItems.add(new ModelStepPricingNew());
                            }
                        }
                        pricingItem = newPricingItems.get(0);
                        pricingItem.setDayOfWeek(Calendar.MONDAY);
                        // Each weekly step row carries one MinTime and seven per-day values. Every
                        // row appends one step to each day. For example, two rows with MinTime 0
                        // and 60 give Monday two steps, the first at 0 and the second at 60 with
                        // their MonValue prices.
                        pricingItem.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(step.getAttributeAsString("MinTime")), Integer.parseInt(step.getAttributeAsString("MonValue"))));
                        pricingItem = newPricingItems.get(1);
                        pricingItem.setDayOfWeek(Calendar.TUESDAY);
                        pricingItem.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(step.getAttributeAsString("MinTime")), Integer.parseInt(step.getAttributeAsString("TueValue"))));
                        pricingItem = newPricingItems.get(2);
                        pricingItem.setDayOfWeek(Calendar.WEDNESDAY);
                        pricingItem.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(step.getAttributeAsString("MinTime")), Integer.parseInt(step.getAttributeAsString("WedValue"))));
                        pricingItem = newPricingItems.get(3);
                        pricingItem.setDayOfWeek(Calendar.THURSDAY);
                        pricingItem.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(step.getAttributeAsString("MinTime")), Integer.parseInt(step.getAttributeAsString("ThuValue"))));
                        pricingItem = newPricingItems.get(4);
                        pricingItem.setDayOfWeek(Calendar.FRIDAY);
                        pricingItem.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(step.getAttributeAsString("MinTime")), Integer.parseInt(step.getAttributeAsString("FriValue"))));
                        pricingItem = newPricingItems.get(5);
                        pricingItem.setDayOfWeek(Calendar.SATURDAY);
                        pricingItem.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(step.getAttributeAsString("MinTime")), Integer.parseInt(step.getAttributeAsString("SatValue"))));
                        pricingItem = newPricingItems.get(6);
                        pricingItem.setDayOfWeek(Calendar.SUNDAY);
                        pricingItem.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(step.getAttributeAsString("MinTime")), Integer.parseInt(step.getAttributeAsString("SunValue"))));
                    }
                    price.setNewPricingItems(newPricingItems);
                }
                priceList.add(price);
            }
            CompanyData.setPriceLists(priceList);

            // Runs after setPriceLists so the tax settings are applied to the newly stored models.
            // Pricing ids that getPricingById does not resolve are skipped.
            if (CompanyData.getPricingTaxConnection() != null) {
                for (Map.Entry<Long, LoginData.TaxConnectionModel> entry : CompanyData.getPricingTaxConnection().entrySet()) {
                    ModelPrice model = CompanyData.getPricingById(entry.getKey());
                    if (model == null) {
                        continue;
                    }
                    LoginData.TaxConnectionModel taxModel = entry.getValue();
                    model.setTaxType(taxModel.taxType);
                    model.setTaxIds(taxModel.taxIds);

                }
            }
        }

        //ids for areas with open shift
        if (addData.hasProperty("AreaWithOpenShiftList")) {
            SoapObject areaWithOpenShiftList = (SoapObject) addData.getProperty("AreaWithOpenShiftList");
            ArrayList<Long> openShiftAreaList = new ArrayList<>();
            // Null entries and non-numeric Id values are dropped with a debug log, so a single bad
            // area does not block the rest.
            for (int i = 0; i < areaWithOpenShiftList.getPropertyCount(); i++) {
                SoapObject areaDetails = (SoapObject) areaWithOpenShiftList.getProperty(i);
                try {
                    if (areaDetails != null) {
                        openShiftAreaList.add(Long.parseLong(areaDetails.getPropertyAsString("Id")));
                    }
                } catch (NumberFormatException e) {
                    Log.d(TAG, Log.getStackTraceString(e));
                }
            }
            CompanyData.setAreaWithOpenShiftIdsList(openShiftAreaList);
        }
    }

    /**
     * Implemented by the caller to learn the outcome. Both methods are called from onPostExecute,
     * on the main thread.
     */
    public interface GetLocationConfigCallback {
        /**
         * errorCode is either RESPONSE_SERVER_ERROR (1) or the StatusCode returned by the server.
         */
        void onGetLocationConfigError(Integer errorCode);

        void onGetLocationConfigSuccess();
    }
}
