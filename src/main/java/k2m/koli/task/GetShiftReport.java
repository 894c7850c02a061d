/*
 * Fetches one shift's report from a SOAP web service on a background thread and hands the parsed
 * result to a callback on the main thread. doInBackground builds the request from CompanyData and
 * the shift id, checks the response's Status and StatusCode, fills the ShiftInfo part of the
 * shared ModelShiftReport, then fills the rest through parseRegularShift or parseSupplementalShift
 * depending on the shift type code. onPostExecute turns the integer result into one of four
 * callback calls, picking the print or display pair by the toPrint flag. The report object is
 * created in the constructor, written only in the background step, and passed on only after a
 * success.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import k2m.koli.CompanyData;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelEmployeeActivity;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelShiftPayments;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.model.ShiftReport.ModelShiftCollectionsEmployeeSplit;
import k2m.koli.model.ShiftReport.ModelShiftCollectionsSplit;
import k2m.koli.model.ShiftReport.ModelShiftEmployee;
import k2m.koli.model.ShiftReport.ModelShiftEmployeePayments;
import k2m.koli.model.ShiftReport.ModelShiftService;
import k2m.koli.model.ShiftReport.ModelShiftStatisticField;
import k2m.koli.model.ShiftReport.ModelShiftValidation;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.ForcedOfflineHttpTLSTransportSE;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An AsyncTask runs at most once, so each instance fetches and delivers exactly one report; the
 * Integer result is either RESPONSE_SUCCESS, RESPONSE_SERVER_ERROR or a raw StatusCode taken from
 * the server, all sharing one number space.
 */
public class GetShiftReport extends AsyncTask<Void, Void, Integer>
{

    private final static String TAG = "GetShiftReport";

    private static final String SOAP_ACTION = "http://tempuri.org/GetShiftReport";
    private static final String METHOD_NAME = "GetShiftReport";
    /**
     * Read once per instance when the task is built, so a change to the configured endpoint only
     * affects tasks created afterwards.
     */
    private final String URL = Config.getWsdl();

    /**
     * onPostExecute compares its result against this value to decide between the success and error
     * callbacks; every other value, including server status codes, counts as an error.
     */
    private final Integer RESPONSE_SUCCESS = 0;
    /**
     * Returned for every local failure: network and XML errors, and any runtime exception such as
     * a number that fails to parse or a SOAP node of an unexpected type.
     */
    private final Integer RESPONSE_SERVER_ERROR = 1;

    /**
     * Receiver of the outcome; it can be swapped through updateCallback while the request is
     * running, and the one set at the time onPostExecute runs is the one that is called.
     */
    private ShiftReportCallback callback;

    /**
     * Scratch holder for raw date strings, shared by doInBackground and parseRegularShift; it is
     * only meaningful between reading a date and converting it.
     */
    private String tmpDate;

    private long shiftId;

    /**
     * Filled in place during doInBackground and handed to the callback only on success; after a
     * failure it may be partly filled but is never passed on.
     */
    private ModelShiftReport shiftReport;

    /**
     * Chooses which callback pair is used: when true the pre-execute notice is skipped and the
     * print success/error methods are called instead of the display ones.
     */
    private boolean toPrint;

    /**
     * Builds a display-mode task (toPrint false), so onPreExecute notifies the callback and the
     * result goes to onShiftReportSuccess or onShiftReportServerError.
     */
    public GetShiftReport(ShiftReportCallback callback, long shiftId)
    {
        this.shiftReport = new ModelShiftReport();
        this.toPrint = false;
        this.shiftId = shiftId;
        this.callback = callback;
        // Renames whichever thread constructs the task, not the background worker that later runs
        // doInBackground.
        Thread.currentThread().setName(TAG);
    }

    /**
     * Same as the two-argument constructor but lets the caller pick print mode; with toPrint true
     * an error result also carries the shift id back through onShiftReportToPrintError.
     */
    public GetShiftReport(ShiftReportCallback callback, long shiftId, boolean toPrint)
    {
        this.shiftReport = new ModelShiftReport();
        this.toPrint = toPrint;
        this.shiftId = shiftId;
        this.callback = callback;
        Thread.currentThread().setName(TAG);
    }

    /**
     * Replaces the receiver of the result; a null argument is ignored, so the previously set
     * callback stays in place.
     */
    public void updateCallback(ShiftReportCallback callback)
    {
        if(callback != null)
        {
            this.callback = callback;
        }
    }

    /**
     * Runs on the main thread before the request starts; in print mode no pre-execute notice is
     * sent.
     */
    @Override
    protected void onPreExecute()
    {
        if(!toPrint) {
            callback.onShiftReportPreExecute();
        }
        super.onPreExecute();
    }

    /**
     * Every path returns an Integer: 0 after a full parse, the server's StatusCode when the
     * service reports a problem, or 1 when any exception is caught; parse errors anywhere in the
     * helper methods end up in the RuntimeException branch.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        try
        {
            // Generate our request
            SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);
            // The request identifies the location, device, PIN and area from CompanyData along
            // with the shift id; the area id is converted to a Long before it is added.
            request.addProperty("locationGuid", CompanyData.getlocGUID());
            request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
            request.addProperty("deviceId", CompanyData.getDeviceId());
            request.addProperty("pin", CompanyData.getPin());
            request.addProperty("valShiftId", shiftId);
            request.addProperty("areaId", Long.valueOf(CompanyData.getAreaId()));
            Log.v(TAG,"request: valShiftId=" + shiftId);

            // Create soap enveloper
            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            // Set outputs soap object
            envelope.setOutputSoapObject(request);
            // Create transport
            ForcedOfflineHttpTLSTransportSE androidHttpTransport = new ForcedOfflineHttpTLSTransportSE(URL, CompanyData.getNetworkTimeout() + 60000);
            // With debug on, the transport keeps the raw response in responseDump, which is logged
            // below.
            androidHttpTransport.debug = true;
            // Call method
            androidHttpTransport.call(SOAP_ACTION, envelope);
            // Get response envelope body
            SoapObject body = (SoapObject) envelope.getResponse();


            // Status is a separate outer flag from StatusCode; only Status "OK" combined with a
            // StatusCode that maps to ModelError.SUCCESS leads to parsing.
            String responseStatus = body.getPropertyAsString("Status");
            Log.v(TAG,"response: " + androidHttpTransport.responseDump);

            // Get data
            SoapObject resultObject = (SoapObject) body.getProperty("AddData");

            // Check result
            if(responseStatus.equals("OK"))
            {

                // The numeric StatusCode is mapped to a ModelError; a code that is not numeric
                // throws NumberFormatException and becomes RESPONSE_SERVER_ERROR.
                ModelError error = ModelError.getErrorByCode(Integer.parseInt(resultObject.getPropertyAsString("StatusCode") ));

                if(error == ModelError.SUCCESS)
                {
                    SoapObject resultShiftInfo = (SoapObject) resultObject.getProperty("ShiftInfo");
                    shiftReport.getShiftInfo().setId(Long.parseLong(resultShiftInfo.getPropertyAsString("Id")));
                    tmpDate = resultShiftInfo.getPropertyAsString("StartTime");
                    // The start time string is converted to milliseconds, and only a positive
                    // result is converted again into the server-time UTC field.
                    shiftReport.getShiftInfo().setStartTime(DateUtils.getNoZoneTimestamp(tmpDate, true));
                    if(shiftReport.getShiftInfo().getStartTime() > 0){
                        shiftReport.getShiftInfo().setStartTimeUTC(DateUtils.toServerTimeMillis(shiftReport.getShiftInfo().getStartTime()));
                    }
                    else{
                        // A start time of zero or below is copied unchanged into the UTC field
                        // instead of being converted, so both fields hold the same non-positive
                        // value.
                        shiftReport.getShiftInfo().setStartTimeUTC(shiftReport.getShiftInfo().getStartTime());
                    }

                    // EndTime is read with the safe getter because a shift still running may have
                    // no end time; the same positive-only conversion as the start time applies.
                    tmpDate = resultShiftInfo.getPropertySafelyAsString("EndTime");
                    shiftReport.getShiftInfo().setEndTime(DateUtils.getNoZoneTimestamp(tmpDate, true));
                    if(shiftReport.getShiftInfo().getEndTime() > 0){
                        shiftReport.getShiftInfo().setEndTimeUTC(DateUtils.toServerTimeMillis(shiftReport.getShiftInfo().getEndTime()));
                    }
                    else{
                        shiftReport.getShiftInfo().setEndTimeUTC(shiftReport.getShiftInfo().getEndTime());
                    }

                    try{
                        // A missing or non-numeric EndShiftEmployeeId is stored as -1 through the
                        // catch below rather than failing the whole report.
                        shiftReport.getShiftInfo().setEndShiftEmployeeId(Long.parseLong(resultShiftInfo.getPropertySafelyAsString("EndShiftEmployeeId")));
                        Log.v("EndShiftEmployeeId", ": " + shiftReport.getShiftInfo().getEndShiftEmployeeId());
                    } catch(NumberFormatException e) {
                        shiftReport.getShiftInfo().setEndShiftEmployeeId(-1L);
                    }

                    try
                    {
                        // Any failure to read DictShiftType (missing, non-numeric or outside the
                        // byte range) falls back to 0, which then selects the regular-shift
                        // parser.
                        shiftReport.getShiftInfo().setDictShiftType(Byte.parseByte(resultShiftInfo.getPropertySafelyAsString("DictShiftType")));
                    }
                    catch (Exception e)
                    {
                        shiftReport.getShiftInfo().setDictShiftType((byte)0);
                    }

                    Log.v(TAG,"resultShiftInfo: " + resultShiftInfo);

                    // ksoap2 renders an empty element as the text "anyType{}", so that text is
                    // treated as no notes and the model keeps its default.
                    if(resultShiftInfo.hasProperty("Notes") && !resultShiftInfo.getPropertyAsString("Notes").equals("anyType{}"))
                    {
                        shiftReport.getShiftInfo().setNotes(resultShiftInfo.getPropertyAsString("Notes"));
                    }
                    // Same empty-element check as for Notes, applied to the deposit number.
                    if(resultShiftInfo.hasProperty("DepositNumber") && !resultShiftInfo.getPropertyAsString("DepositNumber").equals("anyType{}"))
                    {
                        shiftReport.getShiftInfo().setDepositNumber(resultShiftInfo.getPropertyAsString("DepositNumber"));
                    }
                    // Type 0 is parsed as a regular shift and type 2 as a supplemental shift; any
                    // other type returns success with only the ShiftInfo part filled.
                    if(shiftReport.getShiftInfo().getDictShiftType() == 0 )
                        parseRegularShift(resultObject);
                    else if(shiftReport.getShiftInfo().getDictShiftType() == 2){
                        parseSupplementalShift(resultObject);
                    }


                    return RESPONSE_SUCCESS;
                }
                else
                {
                    Log.v(TAG,"status code:" + resultObject.getPropertyAsString("StatusCode"));
                    // The non-success StatusCode is returned unchanged so the callback receives
                    // the server's own error number.
                    return Integer.parseInt(resultObject.getPropertyAsString("StatusCode"));
                }

            }
            else
            {
                Log.v(TAG,"status code:" + resultObject.getPropertyAsString("StatusCode"));
                // Status was not "OK"; the StatusCode is still read from AddData, so a missing
                // AddData here throws and is turned into RESPONSE_SERVER_ERROR by the catch below.
                return Integer.parseInt(resultObject.getPropertyAsString("StatusCode"));
            }


        }
        catch (IOException e)
        {
            e.printStackTrace();
            Log.v(TAG,"IOException RESPONSE_SERVER_ERROR" );
            return RESPONSE_SERVER_ERROR;
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            Log.v(TAG,"XmlPullParserException RESPONSE_SERVER_ERROR" );
            return RESPONSE_SERVER_ERROR;
        }
        catch (RuntimeException e)
        {
            e.printStackTrace();
            Log.v(TAG,"RuntimeException RESPONSE_SERVER_ERROR" );
            return RESPONSE_SERVER_ERROR;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return RESPONSE_SERVER_ERROR;
        }

    }


    @Override
    protected void onPostExecute(Integer result) {

        // Runs on the main thread after doInBackground; the result value alone decides which
        // callback is called.
        if(result == RESPONSE_SUCCESS)
        {
            if(toPrint){
                callback.onShiftReportToPrintSuccess(shiftReport);
            }else {
                callback.onShiftReportSuccess(shiftReport);
            }
        }
        else
        {
            if(toPrint){
                // In print mode the shift id is sent back with the error so the receiver can tell
                // which shift failed to print.
                callback.onShiftReportToPrintError(result, shiftId);
            }else{
                callback.onShiftReportServerError(result);
            }

        }

        super.onPostExecute(result);
    }

    /**
     * Fills the supplemental-shift parts of the report: a collections table, a services split and
     * the second validations split, each only when its element is present and non-null.
     */
    private void parseSupplementalShift(SoapObject resultObject){
        String tmpRevenue;
        // Without a ShiftSupplemental element nothing is parsed and the report keeps only its
        // ShiftInfo.
        if(resultObject.hasProperty("ShiftSupplemental") && resultObject.getProperty("ShiftSupplemental") != null){
            SoapObject resultShiftSupplemental = (SoapObject) resultObject.getProperty("ShiftSupplemental");
            if(resultShiftSupplemental.hasProperty("ShiftCollectionSplit") && resultShiftSupplemental.getProperty("ShiftCollectionSplit") != null){
                // The collections table is built as three maps: column key to column title, footer
                // key to footer value, and employee to that employee's row of key/value cells.
                HashMap<String, String> columns = new HashMap<>();
                HashMap<String, String> footer = new HashMap<>();
                HashMap<ModelEmployee, HashMap<String, String>> rows = new HashMap<>();

                SoapObject resultShiftCollectionSplit = (SoapObject) resultShiftSupplemental.getProperty("ShiftCollectionSplit");
                if(resultShiftCollectionSplit.hasProperty("Columns") && resultShiftCollectionSplit.getProperty("Columns") != null){
                    SoapObject resultShiftColumns = (SoapObject) resultShiftCollectionSplit.getProperty("Columns");
                    // Entries lacking a Key or a Value are skipped; a repeated key replaces the
                    // earlier value because the map keeps only the last put.
                    for(int i = 0; i < resultShiftColumns.getPropertyCount(); i++){
                        SoapObject resultShiftColumn = (SoapObject) resultShiftColumns.getProperty(i);
                        if(resultShiftColumn.hasProperty("Key") && resultShiftColumn.getProperty("Key") != null && resultShiftColumn.hasProperty("Value") && resultShiftColumn.getProperty("Value") != null){
                            columns.put(resultShiftColumn.getPropertyAsString("Key"), resultShiftColumn.getPropertyAsString("Value"));
                        }
                    }
                }

                if(resultShiftCollectionSplit.hasProperty("Footer") && resultShiftCollectionSplit.getProperty("Footer") != null){
                    SoapObject resultShiftFooters = (SoapObject) resultShiftCollectionSplit.getProperty("Footer");
                    for(int i = 0; i < resultShiftFooters.getPropertyCount(); i++){
                        SoapObject resultShiftFooter = (SoapObject) resultShiftFooters.getProperty(i);
                        if(resultShiftFooter.hasProperty("Key") && resultShiftFooter.getProperty("Key") != null && resultShiftFooter.hasProperty("Value") && resultShiftFooter.getProperty("Value") != null){
                            footer.put(resultShiftFooter.getPropertyAsString("Key"), resultShiftFooter.getPropertyAsString("Value"));
                        }
                    }
                }

                // Each row is keyed by the employee found through CompanyData for the row's
                // EmployeeId; rows without an EmployeeId, or with one containing non-digits, are
                // dropped.
                if(resultShiftCollectionSplit.hasProperty("Rows") && resultShiftCollectionSplit.getProperty("Rows") != null){
                    SoapObject resultShiftRows = (SoapObject) resultShiftCollectionSplit.getProperty("Rows");
                    for(int i = 0; i < resultShiftRows.getPropertyCount(); i++){
                        SoapObject resultShiftRow = (SoapObject) resultShiftRows.getProperty(i);
                        if(resultShiftRow.hasProperty("EmployeeId") && resultShiftRow.getProperty("EmployeeId") != null
                                && TextUtils.isDigitsOnly(resultShiftRow.getPropertyAsString("EmployeeId"))){
                            ModelEmployee emp = CompanyData.getEmployeeById(Long.parseLong(resultShiftRow.getPropertyAsString("EmployeeId")));
                            // A row with no Data element still gets an entry, with an empty cell
                            // map.
                            HashMap<String, String> data = new HashMap<>();
                            if(resultShiftRow.hasProperty("Data") && resultShiftRow.getProperty("Data") != null){
                                SoapObject resultShiftRowsData = (SoapObject) resultShiftRow.getProperty("Data");
                                for(int j = 0; j < resultShiftRowsData.getPropertyCount(); j++){
                                    SoapObject resultShiftColumnRowsData = (SoapObject) resultShiftRowsData.getProperty(j);
                                    if(resultShiftColumnRowsData.hasProperty("Key") && resultShiftColumnRowsData.getProperty("Key") != null && resultShiftColumnRowsData.hasProperty("Value") && resultShiftColumnRowsData.getProperty("Value") != null){
                                        data.put(resultShiftColumnRowsData.getPropertyAsString("Key"), resultShiftColumnRowsData.getPropertyAsString("Value"));
                                    }
                                }
                            }
                            // A later row whose employee is an equal map key replaces the earlier
                            // row's cells.
                            rows.put(emp, data);
                        }
                    }
                }

                // The three maps are stored even when empty, as long as ShiftCollectionSplit
                // itself was present.
                shiftReport.getSupplementalShift().getCollections().setColumns(columns);
                shiftReport.getSupplementalShift().getCollections().setFooters(footer);
                shiftReport.getSupplementalShift().getCollections().setRows(rows);
            }

            // Unlike the other sections this one is only checked for presence, not for null;
            // TotalRevenue and each item's numeric fields must parse or the whole report fails.
            if(resultShiftSupplemental.hasProperty("ShiftServicesSplit")){
                SoapObject resultShiftServicesSplit = (SoapObject) resultShiftSupplemental.getProperty("ShiftServicesSplit");
                tmpRevenue = resultShiftServicesSplit.getPropertyAsString("TotalRevenue");
                shiftReport.setTotalRevenue(Integer.parseInt(tmpRevenue));

                SoapObject resultServiceSplitItemList = (SoapObject) resultShiftServicesSplit.getProperty("ServiceSplitItemsList");
                for (int i = 0; i < resultServiceSplitItemList.getPropertyCount(); i++) {
                    SoapObject serviceItem = (SoapObject) resultServiceSplitItemList.getProperty(i);
                    ModelShiftService service = new ModelShiftService();
                    service.setId(Long.parseLong(serviceItem.getPropertyAsString("ServiceId")));
                    service.setName(serviceItem.getPropertyAsString("ServiceName"));
                    service.setCount(Integer.parseInt(serviceItem.getPropertyAsString("Count")));
                    service.setRevenue(Integer.parseInt(serviceItem.getPropertyAsString("Revenue")));

                    // Services are appended to the report's existing list, so running both parsers
                    // on one report would add entries twice.
                    shiftReport.getServices().add(service);
                }
            }

            // The validations split is taken as present only when its item list exists; only then
            // is useValidation2 set, so the four totals and the list are always set together.
            if(resultShiftSupplemental.hasProperty("ShiftValidationsSplit2") && resultShiftSupplemental.getProperty("ShiftValidationsSplit2") != null){
                SoapObject resultShiftValidationsSplit = (SoapObject) resultShiftSupplemental.getProperty("ShiftValidationsSplit2");
                SoapObject resultValidationSplitItemList = (SoapObject) resultShiftValidationsSplit.getProperty("ValidationSplit2ItemsList");
                if(resultValidationSplitItemList != null) {
                    shiftReport.setUseValidation2(true);
                    // Counts and amounts are parsed as int; a value that is not a whole number
                    // throws and ends the request with RESPONSE_SERVER_ERROR.
                    tmpRevenue = resultShiftValidationsSplit.getPropertyAsString("TotalValidationCount");
                    shiftReport.setTotalValidationCount(Integer.parseInt(tmpRevenue));

                    tmpRevenue = resultShiftValidationsSplit.getPropertyAsString("TotalValidationAmount");
                    shiftReport.setTotalValidationRevenue(Integer.parseInt(tmpRevenue));

                    tmpRevenue = resultShiftValidationsSplit.getPropertyAsString("TotalEValidationCount");
                    shiftReport.setTotalEValidationCount(Integer.parseInt(tmpRevenue));

                    tmpRevenue = resultShiftValidationsSplit.getPropertyAsString("TotalEValidationAmount");
                    shiftReport.setTotalEValidationRevenue(Integer.parseInt(tmpRevenue));

                    for (int i = 0; i < resultValidationSplitItemList.getPropertyCount(); i++) {
                        SoapObject validationItem = (SoapObject) resultValidationSplitItemList.getProperty(i);
                        ModelShiftValidation val = new ModelShiftValidation();
                        // An empty PartnerId leaves the validation's id at the model's default
                        // instead of parsing it.
                        if(validationItem.getPropertySafelyAsString("PartnerId").length() >0){
                            val.setId(Long.parseLong(validationItem.getPropertySafelyAsString("PartnerId")));
                        }
                        val.setName(validationItem.getPropertyAsString("PartnerName"));
                        val.setCount(Integer.parseInt(validationItem.getPropertyAsString("ValidationCount")));
                        val.setRevenue(Integer.parseInt(validationItem.getPropertyAsString("ValidationAmount")));
                        val.setECount(Integer.parseInt(validationItem.getPropertyAsString("EValidationCount")));
                        val.setERevenue(Integer.parseInt(validationItem.getPropertyAsString("EValidationAmount")));

                        shiftReport.getValidations2().add(val);
                    }
                }
            }
        }
    }

    /**
     * Fills a regular shift's report from mandatory sections (Counters, ShiftPayments,
     * EmployeeActivityList) and a set of optional sections that are read only when present; a
     * missing mandatory section throws and the task reports RESPONSE_SERVER_ERROR.
     */
    private void parseRegularShift(SoapObject resultObject){
        SoapObject resultCounters, tmpObj4;
        String tmpPayment;
        ModelShiftStatisticField stats;
        // Counters has no presence check; each counter below is read with the throwing getter, so
        // every numeric counter must be present and a whole number.
        resultCounters = (SoapObject) resultObject.getProperty("Counters");


        tmpPayment = resultCounters.getPropertyAsString("StartingCars");
        shiftReport.getCounters().getStartingCars().setFieldValue(Integer.parseInt(tmpPayment));

        tmpPayment = resultCounters.getPropertyAsString("CarsCheckedIn");
        shiftReport.getCounters().getCarsCheckedIn().setFieldValue(Integer.parseInt(tmpPayment));

        tmpPayment = resultCounters.getPropertyAsString("CarsCheckedOut");
        shiftReport.getCounters().getCarsCheckedOut().setFieldValue(Integer.parseInt(tmpPayment));

        tmpPayment = resultCounters.getPropertyAsString("CarsTransferedIn");
        shiftReport.getCounters().getCarsTransferedIn().setFieldValue(Integer.parseInt(tmpPayment));

        tmpPayment = resultCounters.getPropertyAsString("CarsTransferedOut");
        shiftReport.getCounters().getCarsTransferedOut().setFieldValue(Integer.parseInt(tmpPayment));

        tmpPayment = resultCounters.getPropertyAsString("RemainingCars");
        shiftReport.getCounters().getRemainingCars().setFieldValue(Integer.parseInt(tmpPayment));

        tmpPayment = resultCounters.getPropertyAsString("DamagedCars");
        shiftReport.getCounters().getDamagedCars().setFieldValue(Integer.parseInt(tmpPayment));

        tmpPayment = resultCounters.getPropertyAsString("WillComeBackCars");
        shiftReport.getCounters().getWillComeBackCars().setFieldValue(Integer.parseInt(tmpPayment));

        // The average delivery time is kept as the raw string rather than being parsed.
        tmpPayment = resultCounters.getPropertyAsString("AvgDeliveryTime");
        shiftReport.getCounters().getAvgDeliveryTime().setFieldValue(tmpPayment);


        tmpPayment = resultCounters.getPropertyAsString("MaxCars");
        shiftReport.getCounters().getMaxCars().setFieldValue(Integer.parseInt(tmpPayment));

        // Ticket ids are stored as strings, so they are not limited to numeric values.
        tmpPayment = resultCounters.getPropertyAsString("StartTicketID");
        shiftReport.getCounters().getFirstCheckIn().setFieldValue(tmpPayment);

        tmpPayment = resultCounters.getPropertyAsString("EndTicketID");
        shiftReport.getCounters().getLastCheckIn().setFieldValue(tmpPayment);


        // The tenant and hotel-guest ticket ranges are optional; when absent the corresponding
        // fields keep their defaults. The key name EndTicketIDTentant is used exactly as the
        // service sends it.
        if(resultCounters.hasProperty("StartTicketIDTenant") && resultCounters.getPropertyAsString("StartTicketIDTenant") != null){
            tmpPayment = resultCounters.getPropertyAsString("StartTicketIDTenant");
            shiftReport.getCounters().getFirstCheckInTenant().setFieldValue(tmpPayment);
        }
        if(resultCounters.hasProperty("EndTicketIDTentant") && resultCounters.getPropertyAsString("EndTicketIDTentant") != null){
            tmpPayment = resultCounters.getPropertyAsString("EndTicketIDTentant");
            shiftReport.getCounters().getLastCheckInTenant().setFieldValue(tmpPayment);
        }
        if(resultCounters.hasProperty("StartTicketIDHotelGuest") && resultCounters.getProperty("StartTicketIDHotelGuest") != null){
            tmpPayment = resultCounters.getPropertyAsString("StartTicketIDHotelGuest");
            shiftReport.getCounters().getFirstCheckInHotel().setFieldValue(tmpPayment);
        }
        if(resultCounters.hasProperty("EndTicketIDHotelGuest") && resultCounters.getProperty("EndTicketIDHotelGuest") != null){
            tmpPayment = resultCounters.getPropertyAsString("EndTicketIDHotelGuest");
            shiftReport.getCounters().getLastCheckInHotel().setFieldValue(tmpPayment);
        }


        // MaxCarsTime is read with the safe getter, so a missing value reaches the parser below
        // instead of throwing here.
        tmpDate = resultCounters.getPropertySafelyAsString("MaxCarsTime");

        try
        {
            // The text must match yyyy-MM-dd'T'HH:mm:ss; any value that does not match, including
            // an empty one, is stored as null through the ParseException branch.
            shiftReport.getCounters().getMaxCarsTime().setFieldValue(DateUtils.getSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(tmpDate));
        }
        catch (ParseException e)
        {
            shiftReport.getCounters().getMaxCarsTime().setFieldValue(null);
        }


        if(resultObject.hasProperty("ShiftStats"))
        {
            //Fill Stats
            tmpObj4= (SoapObject) resultObject.getProperty("ShiftStats");
            // Statistics sit one level below ShiftStats, so the element is unwrapped twice before
            // the loop.
            tmpObj4 = (SoapObject) tmpObj4.getProperty("Statistics");
            SoapObject soapStats;

            for(int i =0; i < tmpObj4.getPropertyCount(); i++)
            {
                soapStats = (SoapObject) tmpObj4.getProperty(i);

                stats = new ModelShiftStatisticField();
                stats.setHeader(soapStats.getPropertySafelyAsString("Header"));
                stats.setValueString(soapStats.getPropertySafelyAsString("ValueString"));
                stats.setValueString(soapStats.getPropertySafelyAsString("ValueString"));
                // ValueInt and DictValueType are parsed without a fallback, so a non-numeric value
                // in any statistic fails the whole report.
                stats.setValueInt(Integer.parseInt(soapStats.getPropertySafelyAsString("ValueInt")));

                int dictValueType = Integer.parseInt(soapStats.getPropertySafelyAsString("DictValueType"));
                stats.setValueType(ModelShiftStatisticField.ValueType.Companion.getValueTypeByCode(dictValueType));

                // A GroupType that fails to parse leaves the model's default group type in place,
                // and the item is still added.
                try {
                    stats.setGroupType(Integer.parseInt(soapStats.getPropertySafelyAsString("GroupType")));
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }

                // Every statistic goes into the full list; the branches below also put it into at
                // most one group list, and a group type matching none of them appears only in the
                // full list.
                shiftReport.getStatistics().add(stats);

                // Placed into different stats lists according to group type for rendering later
                if(stats.getGroupType() == ModelShiftStatisticField.Companion.getDICT_TYPE_REVENUE()) {
                    shiftReport.getRevenueStats().add(stats);
                } else if(stats.getGroupType() == ModelShiftStatisticField.Companion.getDICT_TYPE_NONE() || stats.getGroupType() == ModelShiftStatisticField.Companion.getDICT_TYPE_VEHICLE()) {
                    shiftReport.getVehicleStats().add(stats);
                } else if(stats.getGroupType() == ModelShiftStatisticField.Companion.getDICT_TYPE_ADDITIONAL_SERVICES()) {
                    shiftReport.getAdditionalServicesStatistics().add(stats);
                } else if(stats.getGroupType() == ModelShiftStatisticField.Companion.getDICT_TYPE_PARKING_STATS()) {
                    shiftReport.getParkingStatistics().add(stats);
                }
            }
        }

        // Check-out statistics carry no group type; they all go into the ticket breakdown list in
        // server order.
        if(resultObject.hasProperty("CheckOutStats")) //Fill TicketTypeBreakDown
        {
            tmpObj4 = (SoapObject) resultObject.getProperty("CheckOutStats");
            tmpObj4 = (SoapObject) tmpObj4.getProperty("CheckOutStatistics");
            SoapObject soapStats;

            for(int i =0; i < tmpObj4.getPropertyCount(); i++ )
            {
                soapStats = (SoapObject) tmpObj4.getProperty(i);

                stats = new ModelShiftStatisticField();
                stats.setHeader(soapStats.getPropertySafelyAsString("Header"));
                stats.setValueString(soapStats.getPropertySafelyAsString("ValueString"));
                stats.setValueString(soapStats.getPropertySafelyAsString("ValueString"));
                stats.setValueInt(Integer.parseInt(soapStats.getPropertySafelyAsString("ValueInt")));
                int dictValueType = Integer.parseInt(soapStats.getPropertySafelyAsString("DictValueType"));
                stats.setValueType(ModelShiftStatisticField.ValueType.Companion.getValueTypeByCode(dictValueType));
                shiftReport.getTicketBreakDown().add(stats);
            }



        }

        // The payment definition list mixes three kinds of rows: each names a payment type, and a
        // row with EmployeeId -1 carries that payment's grand total while any other EmployeeId
        // carries one employee's amount for it.
        if(resultObject.hasProperty("ShiftPaymentDef"))
        {
            ModelShiftEmployeePayments empPayments = new ModelShiftEmployeePayments();

            SoapObject resultShiftPaymentDef = (SoapObject) resultObject.getProperty("ShiftPaymentDef");
            SoapObject resultShiftPaymentDefList = (SoapObject) resultShiftPaymentDef.getProperty("ShiftPaymentDefEmpList");
            SoapObject resultShiftPayDefItem;

            long employeeId;
            String employeeName;
            long paymentId;
            String paymentName;
            int paymentTotal;
            int isCurrency;

            ModelShiftEmployee employee;
            ModelPayment payment;

            //Add payments
            for (int i = 0; i < resultShiftPaymentDefList.getPropertyCount(); i++)
            {
                resultShiftPayDefItem = (SoapObject) resultShiftPaymentDefList.getProperty(i);
                paymentId = Long.parseLong(resultShiftPayDefItem.getPropertySafelyAsString("PaymentId"));
                paymentName = resultShiftPayDefItem.getPropertySafelyAsString("PaymentName");
                isCurrency = Integer.parseInt(resultShiftPayDefItem.getPropertySafelyAsString("IsCurrency"));

                payment = empPayments.findPayment(paymentId);

                if(payment == null)
                {
                    payment = new ModelPayment();
                    empPayments.addPayment(payment);
                }

                payment.setId(paymentId);
                payment.setName(paymentName);
                payment.setCurrencyEnabled(isCurrency);
            }

            //Add employees and totals
            for (int i = 0; i < resultShiftPaymentDefList.getPropertyCount(); i++)
            {
                resultShiftPayDefItem = (SoapObject) resultShiftPaymentDefList.getProperty(i);

                employeeId = Long.parseLong(resultShiftPayDefItem.getPropertySafelyAsString("EmployeeId"));
                employeeName = resultShiftPayDefItem.getPropertySafelyAsString("EmployeeName");
                paymentId = Long.parseLong(resultShiftPayDefItem.getPropertySafelyAsString("PaymentId"));
                paymentName = resultShiftPayDefItem.getPropertySafelyAsString("PaymentName");
                paymentTotal = Integer.parseInt(resultShiftPayDefItem.getPropertySafelyAsString("Value"));
                isCurrency = Integer.parseInt(resultShiftPayDefItem.getPropertySafelyAsString("IsCurrency"));

                if(employeeId == -1)
                {
                    // Grand-total row: the total is written onto the catalogue entry, not onto any
                    // employee.
                    payment = empPayments.findPayment(paymentId);
                    payment.setTotal(paymentTotal);

                }
                else
                {
                    // Employees are found or created by id, so all rows for one employee collect
                    // under a single ModelShiftEmployee; a repeated employee/payment pair
                    // overwrites the earlier total.
                    employee = empPayments.findEmployee(employeeId);

                    if(employee == null)
                    {
                        employee = new ModelShiftEmployee();
                        empPayments.addEmployee(employee);
                        Log.v(TAG,"Create new employee: " + employeeName + "/" + employeeId);

                    }

                    employee.setId(employeeId);
                    employee.setName(employeeName);

                    payment = employee.findPayment(paymentId);

                    if(payment == null)
                    {
                        payment =new ModelPayment();
                        employee.addPayment(payment);
                        Log.v(TAG,"Create new payment: " + employeeName + "/" + paymentName);
                    }

                    payment.setName(paymentName);
                    payment.setId(paymentId);
                    payment.setTotal(paymentTotal);
                    payment.setCurrencyEnabled(isCurrency);


                }

            }

            // The employee payments object is attached only after both passes finish.
            shiftReport.setEmployeePayment(empPayments);

        }
        if(resultObject.hasProperty("BulkTransfer") && resultObject.getProperty("BulkTransfer") != null)
        {
            SoapObject bulkSoapArray = (SoapObject) resultObject.getProperty("BulkTransfer"); // Array
            // The list is set on the report only when the array has at least one entry; null
            // entries and entries with no Value are skipped.
            if(bulkSoapArray.getPropertyCount() > 0) {
                ArrayList<String> bulkTransfer = new ArrayList<String>();
                for (int i = 0; i < bulkSoapArray.getPropertyCount(); i++)
                {
                    SoapObject bulkSoapObject = (SoapObject) bulkSoapArray.getProperty(i); // BulkTransfer
                    if(bulkSoapObject != null && bulkSoapObject.hasProperty("Value") && bulkSoapObject.getProperty("Value") != null) {
                        bulkTransfer.add(bulkSoapObject.getPropertyAsString("Value"));
                    }
                }
                shiftReport.setBulkTransfer(bulkTransfer);
            }
        }

        // ShiftPayments and its EmployeePaymentList are mandatory; a missing element ends the
        // parse with an exception.
        SoapObject resultShiftPayments, resultEmpPayList; //fill employee list and EmployeePayments
        resultShiftPayments = (SoapObject) resultObject.getProperty("ShiftPayments");
        resultEmpPayList = (SoapObject) resultShiftPayments.getProperty("EmployeePaymentList");
        SoapObject resultEmployeePayment;
        ModelShiftPayments.EmployeeShiftPayment employeePayment;

        for (int i = 0; i < resultEmpPayList.getPropertyCount(); i++) {
            resultEmployeePayment = (SoapObject) resultEmpPayList.getProperty(i);
            // EmployeeShiftPayment is an inner class, so each item is created through the report's
            // own ShiftPayments instance before being added to its list.
            employeePayment = shiftReport.getShiftPayments().new EmployeeShiftPayment();

            employeePayment.employeeId = Long.parseLong(resultEmployeePayment.getPropertyAsString("EmployeeId"));
            employeePayment.employeeName = resultEmployeePayment.getPropertyAsString("EmployeeName");
            employeePayment.cashAmount = Integer.parseInt(resultEmployeePayment.getPropertyAsString("CashAmount"));
            employeePayment.creditCardAmount = Integer.parseInt(resultEmployeePayment.getPropertyAsString("CreditCardAmount"));
            employeePayment.tip = Integer.parseInt(resultEmployeePayment.getPropertyAsString("Tip"));
            employeePayment.compAmount = Integer.parseInt(resultEmployeePayment.getPropertyAsString("CompAmount"));
            employeePayment.validateAmount = Integer.parseInt(resultEmployeePayment.getPropertyAsString("ValidateAmount"));
            employeePayment.giftCardAmount = Integer.parseInt(resultEmployeePayment.getPropertyAsString("GiftCardAmount"));

            shiftReport.getShiftPayments().employeePaymentList.add(employeePayment);
        }


        // The totals are taken as sent by the server rather than summed from the per-employee rows
        // above.
        shiftReport.getShiftPayments().totalCash = Integer.parseInt(
                resultShiftPayments.getPropertyAsString("TotalCash"));
        shiftReport.getShiftPayments().totalCreditCard = Integer.parseInt(resultShiftPayments.getPropertyAsString("TotalCreditCard"));
        shiftReport.getShiftPayments().totalTip = Integer.parseInt(resultShiftPayments.getPropertyAsString("TotalTip"));
        shiftReport.getShiftPayments().totalComp = Integer.parseInt(resultShiftPayments.getPropertyAsString("TotalComp"));
        shiftReport.getShiftPayments().totalValidate = Integer.parseInt(resultShiftPayments.getPropertyAsString("TotalValidate"));
        shiftReport.getShiftPayments().totalGiftCard = Integer.parseInt(resultShiftPayments.getPropertyAsString("TotalGiftCard"));

        SoapObject resultEmployeeActivityList, resultEmployeeActivity;
        ModelEmployeeActivity activity;

        // EmployeeActivityList is mandatory and each activity's id, name and role fields must be
        // present.
        resultEmployeeActivityList = (SoapObject) resultObject.getProperty("EmployeeActivityList");
        for (int i = 0; i < resultEmployeeActivityList.getPropertyCount(); i++) {
            resultEmployeeActivity = (SoapObject) resultEmployeeActivityList.getProperty(i);

            activity = new ModelEmployeeActivity();
            activity.setEmployeeId(Long.parseLong(resultEmployeeActivity.getPropertyAsString("EmployeeId")));
            activity.setName(resultEmployeeActivity.getPropertyAsString("Name"));
            activity.setRoleId(Integer.parseInt(resultEmployeeActivity.getPropertyAsString("RoleId")));
            activity.setRoleName(resultEmployeeActivity.getPropertyAsString("RoleName"));

            tmpDate = resultEmployeeActivity.getPropertySafelyAsString("ClockIn");
            // Clock-in and clock-out follow the same rule as the shift times: only a positive
            // timestamp is converted to server time, while zero or below is copied into the UTC
            // field unchanged.
            activity.setClockIn(DateUtils.getNoZoneTimestamp(tmpDate, true));

            long clockin = activity.getClockIn();
            long clockinUtc = activity.getClockIn();
            if(clockin > 0){
                clockinUtc = DateUtils.toServerTimeMillis(clockinUtc);
            }
            activity.setClockInUTC(clockinUtc);

            tmpDate = resultEmployeeActivity.getPropertySafelyAsString("ClockOut");
            activity.setClockOut(DateUtils.getNoZoneTimestamp(tmpDate, true));

            long clockOut = activity.getClockOut();
            long clockOutUtc = activity.getClockOut();
            if(clockOut > 0){
                clockOutUtc = DateUtils.toServerTimeMillis(clockOutUtc);
            }
            activity.setClockOutUTC(clockOutUtc);

            shiftReport.getEmployeeActivityList().add(activity);
        }

        // Same services split format as in the supplemental parser, here read from the top level
        // of the result.
        if(resultObject.hasProperty("ShiftServicesSplit")){
            SoapObject resultShiftServicesSplit = (SoapObject) resultObject.getProperty("ShiftServicesSplit");
            tmpPayment = resultShiftServicesSplit.getPropertyAsString("TotalRevenue");
            shiftReport.setTotalRevenue(Integer.parseInt(tmpPayment));

            SoapObject resultServiceSplitItemList = (SoapObject) resultShiftServicesSplit.getProperty("ServiceSplitItemsList");
            for (int i = 0; i < resultServiceSplitItemList.getPropertyCount(); i++) {
                SoapObject serviceItem = (SoapObject) resultServiceSplitItemList.getProperty(i);
                ModelShiftService service = new ModelShiftService();
                service.setId(Long.parseLong(serviceItem.getPropertyAsString("ServiceId")));
                service.setName(serviceItem.getPropertyAsString("ServiceName"));
                service.setCount(Integer.parseInt(serviceItem.getPropertyAsString("Count")));
                service.setRevenue(Integer.parseInt(serviceItem.getPropertyAsString("Revenue")));

                shiftReport.getServices().add(service);
            }
        }

        // First validations format: one total revenue and per-partner count and revenue, stored
        // apart from the second format below.
        if(resultObject.hasProperty("ShiftValidationsSplit")){
            SoapObject resultShiftValidationsSplit = (SoapObject) resultObject.getProperty("ShiftValidationsSplit");
            tmpPayment = resultShiftValidationsSplit.getPropertyAsString("TotalRevenue");
            shiftReport.setValidationTotalRevenue(Integer.parseInt(tmpPayment));

            SoapObject resultValidationSplitItemList = (SoapObject) resultShiftValidationsSplit.getProperty("ValidationSplitItemsList");
            for (int i = 0; i < resultValidationSplitItemList.getPropertyCount(); i++) {
                SoapObject validationItem = (SoapObject) resultValidationSplitItemList.getProperty(i);
                ModelShiftValidation val = new ModelShiftValidation();
                // An empty PartnerId leaves the id at its default.
                if(validationItem.getPropertySafelyAsString("PartnerId").length() >0){
                    val.setId(Long.parseLong(validationItem.getPropertySafelyAsString("PartnerId")));
                }
                val.setName(validationItem.getPropertyAsString("PartnerName"));
                val.setCount(Integer.parseInt(validationItem.getPropertyAsString("Count")));
                val.setRevenue(Integer.parseInt(validationItem.getPropertyAsString("Revenue")));

                shiftReport.getValidations().add(val);
            }
        }

        // This section is wrapped in its own catch, so any failure in it leaves the collections
        // split unset but lets the rest of the report parse; the split is stored only after every
        // field, including the employee list, has been read.
        if(resultObject.hasProperty("ShiftEmployeePaymentsSummary")){
            SoapObject resultShiftEmployeePaymentSummary = (SoapObject) resultObject.getProperty("ShiftEmployeePaymentsSummary");
            ModelShiftCollectionsSplit  split;
            try {
                split = new ModelShiftCollectionsSplit();
                split.setTotalCash(Integer.parseInt(resultShiftEmployeePaymentSummary.getPropertyAsString("TotalCash")));
                split.setTotalCashTip(Integer.parseInt(resultShiftEmployeePaymentSummary.getPropertyAsString("TotalCashTip")));
                split.setTotalNonCashTip(Integer.parseInt(resultShiftEmployeePaymentSummary.getPropertyAsString("TotalNonCashTip")));
                split.setTotalValidations(Integer.parseInt(resultShiftEmployeePaymentSummary.getPropertyAsString("TotalValidations")));
                // Durations are parsed as floats while all money and car counts are ints.
                split.setTotalDuration(Float.parseFloat(resultShiftEmployeePaymentSummary.getPropertyAsString("TotalDuration")));
                split.setTotalCarsIn(Integer.parseInt(resultShiftEmployeePaymentSummary.getPropertyAsString("TotalCarsIn")));
                split.setTotalCarsOut(Integer.parseInt(resultShiftEmployeePaymentSummary.getPropertyAsString("TotalCarsOut")));
                // Without the per-employee list the split keeps only its totals and no employee
                // list is set.
                if(resultShiftEmployeePaymentSummary.hasProperty("ShiftEmployeePaymentsSummaryList")){
                    SoapObject resultShiftEmployeePaymentSummaryList = (SoapObject) resultShiftEmployeePaymentSummary.getProperty("ShiftEmployeePaymentsSummaryList");
                    ModelShiftCollectionsEmployeeSplit item;
                    List<ModelShiftCollectionsEmployeeSplit> list = new ArrayList<>();
                    for (int i = 0; i < resultShiftEmployeePaymentSummaryList.getPropertyCount(); i++) {
                        SoapObject current = (SoapObject) resultShiftEmployeePaymentSummaryList.getProperty(i);
                        item = new ModelShiftCollectionsEmployeeSplit();
                        item.setEmployeeId(Long.parseLong(current.getPropertyAsString("EmployeeId")));
                        item.setEmployeeName(current.getPropertyAsString("EmployeeName"));
                        item.setCash(Integer.parseInt(current.getPropertyAsString("Cash")));
                        item.setCashTip(Integer.parseInt(current.getPropertyAsString("CashTip")));
                        item.setNonCashTip(Integer.parseInt(current.getPropertyAsString("NonCashTip")));
                        item.setDuration(Float.parseFloat(current.getPropertyAsString("Duration")));
                        item.setValidations(Integer.parseInt(current.getPropertyAsString("Validations")));
                        item.setCarsIn(Integer.parseInt(current.getPropertyAsString("CarsIn")));
                        item.setCarsOut(Integer.parseInt(current.getPropertyAsString("CarsOut")));

                        list.add(item);
                    }
                    split.setCollectionsEmployeeSplit(list);
                }
                shiftReport.setCollectionsSplit(split);
            } catch(Exception e){
                e.printStackTrace();
            }
        }

        // Same second validations format and rules as in the supplemental parser, read from the
        // top level here; useValidation2 is set only when the item list exists.
        if(resultObject.hasProperty("ShiftValidationsSplit2") && resultObject.getProperty("ShiftValidationsSplit2") != null){
            SoapObject resultShiftValidationsSplit = (SoapObject) resultObject.getProperty("ShiftValidationsSplit2");
            SoapObject resultValidationSplitItemList = (SoapObject) resultShiftValidationsSplit.getProperty("ValidationSplit2ItemsList");
            if(resultValidationSplitItemList != null) {
                shiftReport.setUseValidation2(true);
                tmpPayment = resultShiftValidationsSplit.getPropertyAsString("TotalValidationCount");
                shiftReport.setTotalValidationCount(Integer.parseInt(tmpPayment));

                tmpPayment = resultShiftValidationsSplit.getPropertyAsString("TotalValidationAmount");
                shiftReport.setTotalValidationRevenue(Integer.parseInt(tmpPayment));

                tmpPayment = resultShiftValidationsSplit.getPropertyAsString("TotalEValidationCount");
                shiftReport.setTotalEValidationCount(Integer.parseInt(tmpPayment));

                tmpPayment = resultShiftValidationsSplit.getPropertyAsString("TotalEValidationAmount");
                shiftReport.setTotalEValidationRevenue(Integer.parseInt(tmpPayment));

                for (int i = 0; i < resultValidationSplitItemList.getPropertyCount(); i++) {
                    SoapObject validationItem = (SoapObject) resultValidationSplitItemList.getProperty(i);
                    ModelShiftValidation val = new ModelShiftValidation();
                    if (validationItem.getPropertySafelyAsString("PartnerId").length() > 0) {
                        val.setId(Long.parseLong(validationItem.getPropertySafelyAsString("PartnerId")));
                    }
                    val.setName(validationItem.getPropertyAsString("PartnerName"));
                    val.setCount(Integer.parseInt(validationItem.getPropertyAsString("ValidationCount")));
                    val.setRevenue(Integer.parseInt(validationItem.getPropertyAsString("ValidationAmount")));
                    val.setECount(Integer.parseInt(validationItem.getPropertyAsString("EValidationCount")));
                    val.setERevenue(Integer.parseInt(validationItem.getPropertyAsString("EValidationAmount")));

                    shiftReport.getValidations2().add(val);
                }
            }
        }
        // Payment-and-tips statistics use the throwing getter for Header, ValueString and
        // ValueInt, so each of those must be present; they go into their own list in server order.
        if(resultObject.hasProperty("PaymentAndTipsStatistics")) {
            SoapObject paymentAndTipsStat = (SoapObject) resultObject.getProperty("PaymentAndTipsStatistics");
            paymentAndTipsStat = (SoapObject) paymentAndTipsStat.getProperty("PaymentAndTips");
            SoapObject soapStats;

            for (int i = 0; i < paymentAndTipsStat.getPropertyCount(); i++ )
            {
                soapStats = (SoapObject) paymentAndTipsStat.getProperty(i);

                stats = new ModelShiftStatisticField();
                stats.setHeader(soapStats.getPropertyAsString("Header"));
                stats.setValueString(soapStats.getPropertyAsString("ValueString"));
                stats.setValueInt(Integer.parseInt(soapStats.getPropertyAsString("ValueInt")));
                int dictValueType = Integer.parseInt(soapStats.getPropertySafelyAsString("DictValueType"));
                stats.setValueType(ModelShiftStatisticField.ValueType.Companion.getValueTypeByCode(dictValueType));
                shiftReport.getPaymentAndTips().add(stats);
            }
        }
    }

    /**
     * Receiver of the task's outcome. The display pair (onShiftReportPreExecute,
     * onShiftReportSuccess, onShiftReportServerError) is used when toPrint is false, the print
     * pair when it is true; exactly one result method is called per run, on the main thread.
     */
    public interface ShiftReportCallback
    {
        void onShiftReportPreExecute();
        void onShiftReportSuccess(ModelShiftReport activeShiftReport);
        void onShiftReportServerError(int errorCode);
        void onShiftReportToPrintSuccess(ModelShiftReport shiftReport);
        /**
         * Receives the error code together with the shift id that was requested.
         */
        void onShiftReportToPrintError(int result, long shiftId);
    }
}
