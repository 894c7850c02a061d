/*
 * Fetches a location's configuration from a SOAP web service in the background and hands the
 * parsed result to the app through a callback. The caller sets a task number, then executes the
 * task with the server base address. doInBackground sends the location GUID, device ID and app and
 * OS versions, parses the "AddData" payload into the task's fields and returns a status code.
 * onPostExecute then takes one of two routes. If the callback is an EnterGuidActivity, it packs
 * the fields into a temporary data object and makes a single call. Otherwise it writes them into
 * CompanyData, as offline data or as new global data, and calls the callback method that matches
 * the result.
 */
package k2m.koli.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;

import k2m.koli.CompanyData;
import k2m.koli.EnterGuidActivity;
import k2m.koli.model.AirportSettings;
import k2m.koli.model.CreditCardSettings;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelConvenienceFeeLookup;
import k2m.koli.model.ModelDictionary;
import k2m.koli.model.ModelDictionaryItem;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelEmployeeRole;
import k2m.koli.model.ModelError;
import k2m.koli.model.enums.DictionaryType;
import k2m.koli.utils.Config;
import k2m.koli.utils.HttpTLSTransportSE;
import k2m.koli.utils.SharedPreferencesUtils;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs one location lookup; the String parameter is the server base address, the Integer result is
 * one of the RESPONSE_ constants or a raw server status code.
 */
public class LocationGUID extends AsyncTask<String, Void, Integer>{
	//response codes
	public static final Integer RESPONSE_SUCCESS = 0;
	/**
	 * Returned for network, parsing or any other exception, and as the fallback after all catch
	 * blocks.
	 */
	public static final Integer RESPONSE_SERVER_ERROR = 1;
	/**
	 * Returned when ModelError maps the server StatusCode to LOCATION_NOT_FOUND.
	 */
	public static final Integer RESPONSE_INVALID_GUID = 2;
	/**
	 * Server status code meaning "ask another server"; doInBackground returns this same constant
	 * object, so onPostExecute can match it with == on Integer.
	 */
	public static final Integer RESPONSE_DESTINATION_SERVER = 2071;
	//name of tag
	private static final String TAG = LocationGUID.class.getSimpleName();
	// url is taken from the config
	private final String URL = Config.getWsdl();
	//method in server
	private static final String METHOD_NAME = "GetLocationInfo2";
	// SOAP action of the method
	private static final String SOAP_ACTION = "http://tempuri.org/GetLocationInfo2";
	// password sent to the service
	private static final String SERVICE_PASSWORD = "YOUR_SERVICE_PASSWORD";
	//callback
	private LocationGUIDCallback callback;
	//guid
	private String guid = "";
	//current version name and code
	String versionName;
	/**
	 * Sent to the service as "versionCode"; versionName is sent as an empty string when null.
	 */
	int versionCode;

    //airport settings
    private AirportSettings airportSettings;

	/**
	 * Set only in the non-EnterGuidActivity route, when a new CompanyData replaces the global one.
	 */
	private CompanyData companyData;

	//server results
	private long locationId;
	/**
	 * Stays null until doInBackground fills it; onPostExecute reads these fields only when the
	 * result is RESPONSE_SUCCESS.
	 */
	private String locationName;
	/**
	 * These lists are created in the constructor, so a success with no such section in the
	 * response still passes empty lists rather than null.
	 */
	private ArrayList<ModelArea> areaArray;
	private ArrayList<ModelEmployee> employees;
    private ArrayList<ModelDictionary> dictionaries;
    private ArrayList<ModelConvenienceFeeLookup> convenienceFeeLookups;
    private CreditCardSettings creditCardSettings;
	/**
	 * Set only when the response has "CurrentAppUrl"; otherwise left null and passed on as null.
	 */
	private String currentVersionUrl;
	private String lastVipCarModification;
	/**
	 * Starts empty and is reset to empty when the server sends no usable date, so consumers never
	 * get null here.
	 */
	private String lastTermsAndConditionsDate = "";
	/**
	 * Kept as the raw integer from "IsVTagEnable", not turned into a boolean, and 0 when absent.
	 */
	private int isVTicketEnabled;
	private int isDedicatedSpotEnabled;
	private boolean isSpecialEvent;
	/**
	 * Stays 0 when the response has no "PinLength".
	 */
	private int pinLength;
	private boolean isSpeedCheckEnabled;
	private boolean isLoggerEnabled;
	private boolean isReservationEnabled;
	/**
	 * Stays 0 when the response has no "SpeedCheckDamagePhotoLimit".
	 */
	private int speedcheckDamagePhotoLimit;
	/**
	 * Only 0 or 1 is ever stored: 1 when "UseCalculateAmountLibraryForLocationV1" is exactly "1",
	 * otherwise 0.
	 */
	private byte chargeAlgorithm = 0; //!! 0 is default value

	//new app version and destinationServer
	private String newestAppVersion;
	/**
	 * Filled from "CurrentAppCheckSum" and passed on next to the version and URL.
	 */
	String newestAppCheckSum;
	/**
	 * Filled only on the 2071 redirect path; null when the property is absent or comes back as
	 * "anyType{}".
	 */
	private String destinationServer;

	//number of the task
	private int taskNumber;
	//modification taskNumber
	public void setTaskNumber(int taskNumber) {
		// Call this before execute: every callback, including onLocationGUIDPreExecute, reports
		// this number so the caller can tell overlapping tasks apart.
		this.taskNumber = taskNumber;
	}

	/**
	 * Used only to read the stored device ID for the request.
	 */
	private Context context;

	//interface LocationGUID
	public interface LocationGUIDCallback {
	    /**
	     * Callbacks run on the UI thread through onPreExecute, onPostExecute or onCancelled; only
	     * EnterGuidActivity receives onLocationGUIDPostExecute, and other callbacks get the split
	     * success, redirect, invalid or failure methods.
	     */
	    public void onLocationGUIDInvalidGUID( int taskNumber );
	    public void onLocationGUIDFailure( int taskNumber );
	    public void onLocationGUIDSuccess( int taskNumber );
	    public void onLocationGUIDDestinationServer( int taskNumber, String serverName );
        /**
         * tempCompanyData is non-null only when returnCode is RESPONSE_SUCCESS; serverName is
         * filled only after a 2071 redirect.
         */
        public void onLocationGUIDPostExecute( int taskNumber, int returnCode, String serverName, CompanyData.TemporaryCompanyData tempCompanyData );
        /**
         * Fires before the request starts; the other methods report how it ended.
         */
        public void onLocationGUIDPreExecute( int taskNumber );
        /**
         * Called instead of a post-execute method when the task was cancelled, since AsyncTask
         * skips onPostExecute after cancel.
         */
        public void onLocationGUIDCancelled(int taskNumber);
	}

	/**
	 * Stores the request inputs and creates the empty result lists that doInBackground appends to.
	 */
	public LocationGUID( String guid, LocationGUIDCallback callback, String versionName, int versionCode, Context context) {
	    this.areaArray = new ArrayList<ModelArea>();
	    this.employees = new ArrayList<ModelEmployee>();
        this.convenienceFeeLookups = new ArrayList<ModelConvenienceFeeLookup>();
        this.dictionaries = new ArrayList<ModelDictionary>();
		this.guid = guid;
		this.callback = callback;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.context = context;
		// Renames the thread that builds the task, usually the UI thread, and not the worker
		// thread that runs doInBackground.
		Thread.currentThread().setName(METHOD_NAME);
	}
	//!!!!!!!!!!! on pre execute of AsyncTask !!!!!!!!!!!!!!!!!
	protected void onPreExecute() {
		// The callback is notified before super; taskNumber must already be set, or it reports 0.
		this.callback.onLocationGUIDPreExecute( this.taskNumber );
	    super.onPreExecute();
	}
	//background service - calling SOAP method from AsyncTask
    @Override
    protected Integer doInBackground(String... params) {
    	// Only params[0] is used; with no parameters the address stays null and the request falls
    	// back to Config's URL.
    	String address = null;
    	if (params != null && params.length > 0) {
            address = params[0];
        }
    	// This DNS lookup only logs the host's IP. Any failure is printed and ignored; for
    	// example, a null address makes the URL constructor throw, and the request still goes
    	// ahead.
    	try {
            java.net.URL url = new java.net.URL( address );
            String ip = InetAddress.getByName(url.getHost()).getHostAddress();
            Log.v("IP HOST", "host " + address + "; ip " + ip);
        } catch(Exception e) {
        	e.printStackTrace();
        }
    	if ( address != null ) {
    		address += "/Vallet2.asmx?WSDL";
    	} 
    	try {
    		//create request object
            SoapObject request = new SoapObject("http://tempuri.org/", METHOD_NAME);
            // Use this to add parameters
            request.addProperty("locationGuid", guid);
	        // The password goes into the request as plain text; the log lines below replace it
	        // with "***".
	        request.addProperty("passwd", SERVICE_PASSWORD);
	        // Identifies the device to the server alongside the app and OS version fields.
	        request.addProperty("deviceId", SharedPreferencesUtils.readDeviceId( context ) );
	        request.addProperty("versionCode", versionCode);
	        request.addProperty("versionName", versionName != null ? versionName : "");
	        request.addProperty("versionOS", Build.VERSION.RELEASE );
	        //Declare the version of the SOAP request
	        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope( SoapEnvelope.VER11 );
	        envelope.dotNet = true;
	        envelope.setOutputSoapObject( request );
	        //create HTTP stream for https and send the request envelope
	        HttpTLSTransportSE androidHttpTransport = new HttpTLSTransportSE( address != null ? address : URL, CompanyData.getNetworkTimeout( ) );
	        // Without debug, requestDump and responseDump would not be kept, and the logging two
	        // lines below would fail, and that exception would turn the whole call into
	        // RESPONSE_SERVER_ERROR.
	        androidHttpTransport.debug = true; // keeps request and response dumps
	        Log.v( METHOD_NAME + taskNumber, "request " + taskNumber + ": " + request.toString().replace( SERVICE_PASSWORD, "***" ) + " URL: " + (address != null ? address : URL) );
	        androidHttpTransport.call( SOAP_ACTION, envelope );
	        // The response must be a complex object with a "Status" text and an "AddData" child; a
	        // different shape throws, and the catch blocks return RESPONSE_SERVER_ERROR.
	        SoapObject response = (SoapObject) (envelope.getResponse());
	        SoapObject response_values = (SoapObject) response.getProperty( "AddData" );
            Log.v( METHOD_NAME + taskNumber, "request: " + androidHttpTransport.requestDump.toString().replace( SERVICE_PASSWORD, "***" ) );
            Log.v( METHOD_NAME + taskNumber, "response: " + androidHttpTransport.responseDump.toString() );
			    //if server response is OK then we accept the data
				if ( response.getPropertyAsString( "Status" ).equals( "OK" ) ) {
				    // StatusCode is parsed again in each else-if below; a non-numeric value throws
				    // and ends in RESPONSE_SERVER_ERROR.
				    if ( ModelError.getErrorByCode( Integer.parseInt( response_values.getPropertyAsString( "StatusCode" ) ) ) == ModelError.SUCCESS ) {
                        if ( response_values.hasProperty( "Name" ) )
						    this.locationName = response_values.getPropertyAsString( "Name" );
                        else this.locationName = "";

						// "Id" is required: if it is missing or non-numeric, parsing throws and
						// the whole lookup fails even though Status was OK.
						this.locationId = Long.parseLong( response_values.getPropertyAsString( "Id" ) );
						if ( response_values.hasProperty( "CurrentAppVersion" ) )
							newestAppVersion = response_values.getPropertySafelyAsString( "CurrentAppVersion" );
						if ( response_values.hasProperty( "CurrentAppUrl" ) )
						    this.currentVersionUrl = response_values.getPropertySafelyAsString( "CurrentAppUrl" );
                        if ( response_values.hasProperty( "CurrentAppCheckSum" ) )
                            this.newestAppCheckSum = response_values.getPropertySafelyAsString("CurrentAppCheckSum");
                        if (response_values.hasProperty("IsSpecialEvent"))
                            this.isSpecialEvent = Integer.parseInt( response_values.getPropertyAsString("IsSpecialEvent") ) == 1;
                        if (response_values.hasProperty("PinLength"))
                            this.pinLength = Integer.parseInt( response_values.getPropertyAsString("PinLength") );

                        //convenience fee lookups
                        if(response_values.hasProperty("ConvenienceFeeLookupList") && response_values.getProperty("ConvenienceFeeLookupList") != null) {
                            SoapObject convenienceFeeLookupsEl = (SoapObject)response_values.getProperty("ConvenienceFeeLookupList");
                            for (int i = 0; i < convenienceFeeLookupsEl.getPropertyCount(); i++) {
                                SoapObject o2 = (SoapObject) convenienceFeeLookupsEl.getProperty(i);
                                if(o2 != null) {
                                    long id = 0;
                                    if(o2.hasProperty("Id") && TextUtils.isDigitsOnly(o2.getPropertyAsString("Id"))) {
                                        id = Long.parseLong(o2.getPropertyAsString("Id"));
                                    }
                                    if (id != 0) {
                                        ModelConvenienceFeeLookup modelConvenienceFeeLookup = new ModelConvenienceFeeLookup();
                                        modelConvenienceFeeLookup.setId(id);
                                        if (o2.hasProperty("Steps") && o2.getProperty("Steps") != null) {
                                            ArrayList<ModelConvenienceFeeLookup.Step> steps = new ArrayList<>();
                                            SoapObject convenienceFeeLookupSteps = (SoapObject) o2.getProperty("Steps");
                                            for (int j = 0; j < convenienceFeeLookupSteps.getPropertyCount(); j++) {
                                                SoapObject o3 = (SoapObject) convenienceFeeLookupSteps.getProperty(j);
                                                if (o3 != null) {
                                                    ModelConvenienceFeeLookup.Step step = new ModelConvenienceFeeLookup.Step();
                                                    // MinValue and Amount must both be present integers;
                                                    // a bad step throws and fails the whole task, not
                                                    // just this lookup.
                                                    step.setMinValue(Integer.parseInt(o3.getPropertyAsString("MinValue")));
                                                    step.setAmount(Integer.parseInt(o3.getPropertyAsString("Amount")));

                                                    steps.add(step);
                                                }
                                            }
                                            // Without a "Steps" element the lookup is still added,
                                            // with its steps never set.
                                            modelConvenienceFeeLookup.setSteps(steps);
                                        }
                                        convenienceFeeLookups.add(modelConvenienceFeeLookup);
                                    }
                                }
                            }
                        }

                        // The area list is wrapped twice, so the inner "AreaList" is read from the
                        // outer one before iterating.
                        if ( response_values.hasProperty( "AreaList" ) ) {
                            SoapObject areaList = (SoapObject) response_values.getProperty( "AreaList" );
                            areaList = (SoapObject) areaList.getProperty( "AreaList" );
                            for ( int i = 0; i < areaList.getPropertyCount(); i++ ) {
                                SoapObject userAreas = (SoapObject) areaList.getProperty( i );
                                ModelArea tmpArea = new ModelArea();
                                tmpArea.setName( userAreas.getPropertySafelyAsString( "Name" ) );
                                // An area with a missing or non-numeric Id throws here and fails
                                // the whole lookup.
                                tmpArea.setId( Long.parseLong( userAreas.getPropertySafelyAsString("Id") ) );
                                // Logged before the hasProperty check, so areas without
                                // "EnableCarQueue" still log a line.
                                Log.v( TAG, "area PGA? " + userAreas.getPropertySafelyAsString("EnableCarQueue" ) );
                                if ( userAreas.hasProperty( "EnableCarQueue" ) ) {
                                    // Sets the PGA flag when "EnableCarQueue" is 1; areas without
                                    // the property keep ModelArea's default.
                                    tmpArea.setPGA( Integer.parseInt( userAreas.getPropertySafelyAsString("EnableCarQueue" ) ) == 1 );
                                }
                                if ( userAreas.hasProperty( "DictAreaType" ) ) {
                                    // DictAreaType 1 marks a self-park area. Type 2 skips the area
                                    // entirely via continue, so it never reaches areaArray. For
                                    // example, types 0, 1 and 2 give two areas, one of them
                                    // self-park.
                                    tmpArea.setSelfPark(  Integer.parseInt( userAreas.getPropertySafelyAsString( "DictAreaType" ) ) == 1 );
                                    if (  Integer.parseInt( userAreas.getPropertySafelyAsString( "DictAreaType" ) ) == 2 ) {
                                        continue;
                                    }
                                }
                                if ( userAreas.hasProperty( "IsKeyControl" ) ) {
                                    tmpArea.setKeyControl( Integer.parseInt( userAreas.getPropertySafelyAsString("IsKeyControl" ) ) == 1 );
                                }
                                // The key-controlled area list is read only for areas already
                                // flagged by IsKeyControl = 1 above, so this order must be kept.
                                if ( tmpArea.isKeyControl() && userAreas.hasProperty( "KeyControlAreaList" ) ) {
                                    ArrayList<Long> kcList = new ArrayList<Long>();
                                    SoapObject keyControlledAreas = (SoapObject) userAreas.getProperty( "KeyControlAreaList" );
                                    for ( int j = 0; j < keyControlledAreas.getPropertyCount(); j++ ) {
                                        try {
                                            // Each entry is a primitive ID; one that fails to
                                            // parse is logged and skipped while the rest are kept.
                                            kcList.add( Long.parseLong( ((SoapPrimitive) keyControlledAreas.getProperty( j )).toString() ));
                                        } catch ( Exception e) {
                                            Log.w( TAG, "couldnt parse to long " );
                                            e.printStackTrace();
                                        }
                                    }
                                    tmpArea.setKeyControlledAreas( kcList );
                                }

           
                                areaArray.add( tmpArea );
                                Log.v( TAG, "Area name:" + tmpArea.getName() );
                              
                           }    
                            }
                        if(response_values.hasProperty("EmployeeWithRoles")) {
                            // Each employee needs "Pin" and a "Roles" element; a missing Roles
                            // element fails the cast or the loop and ends the whole task as a
                            // server error.
                            SoapObject employeesList = (SoapObject) response_values.getPropertySafely( "EmployeeWithRoles" );
                            for ( int i = 0; i < employeesList.getPropertyCount(); i++ ) {
                                ModelEmployee tmpEmployee = new ModelEmployee();
                                SoapObject employeeData = (SoapObject) employeesList.getProperty( i );
                                
                                tmpEmployee.setPin( employeeData.getPropertySafelyAsString( "Pin" ) );
                                SoapObject roles = (SoapObject) employeeData.getPropertySafely( "Roles" );
                                for ( int j = 0; j < roles.getPropertyCount(); j++ ) {
                                    SoapObject role = (SoapObject) roles.getProperty( j );
                                    // RoleId must be an integer; a bad role fails the whole lookup
                                    // instead of being skipped.
                                    tmpEmployee.addModelEmployeeRole( new ModelEmployeeRole( Integer.parseInt( role.getPropertyAsString("RoleId") ), role.getPropertyAsString( "RoleName" ) ) );
                                }
                                if (employeeData.hasProperty("BellmanAreasList")) {
                                    SoapObject soapObject = (SoapObject) employeeData.getProperty("BellmanAreasList");
                                    if (soapObject != null) {
                                        ArrayList<Long> bellmanAreas = new ArrayList<>();
                                        for (int k = 0; k < soapObject.getPropertyCount(); k++) {
                                            SoapObject bellmanArea = (SoapObject) soapObject.getProperty(k);
                                            if (bellmanArea != null) {
                                                if (bellmanArea.hasProperty("Id")) {
                                                    String idStr = bellmanArea.getPropertyAsString("Id");
                                                    // Only non-empty, all-digit IDs are kept, so {"5",
                                                    // "x7"} gives [5]; the field is left untouched when
                                                    // the list element is absent or null.
                                                    if (!TextUtils.isEmpty(idStr) && TextUtils.isDigitsOnly(idStr)) {
														bellmanAreas.add(Long.parseLong(idStr));
													}
                                                }
                                            }
                                        }
                                        tmpEmployee.bellmanAreaIds = bellmanAreas;
                                    }
                                }
                                employees.add( tmpEmployee );
                            }
                        }
                        if ( response_values.hasProperty( "LastVipCarModification" ) )
                            this.lastVipCarModification = response_values.getPropertySafelyAsString( "LastVipCarModification" );
                        if ( response_values.hasProperty( "LastTermsAndConditionsModificationDateUTC") ) {
                            // A nil element comes back as text containing "anyType"; that case,
                            // like a null property, gives an empty date instead of that text.
                            if ( response_values.getProperty( "LastTermsAndConditionsModificationDateUTC" ) != null && !response_values.getPropertyAsString( "LastTermsAndConditionsModificationDateUTC" ).contains("anyType")) {
                                this.lastTermsAndConditionsDate = response_values.getPropertyAsString("LastTermsAndConditionsModificationDateUTC");
                            } else this.lastTermsAndConditionsDate = "";
                        }
                        // A non-numeric value here throws and fails the whole lookup; compare
                        // ReservationEnabled below, which tolerates that.
                        if ( response_values.hasProperty( "IsVTagEnable" ) ) {
                            this.isVTicketEnabled = Integer.parseInt( response_values.getPropertySafelyAsString( "IsVTagEnable" ) );
                        }
                        if (response_values.hasProperty("EnableDedicatedSpot"))
                            this.isDedicatedSpotEnabled = Integer.parseInt( response_values.getPropertySafelyAsString( "EnableDedicatedSpot" ) );

                        // Any parse failure is printed and counts as 0, so a bad value disables
                        // reservations instead of failing the task; only 1 enables them.
                        if ( response_values.hasProperty( "ReservationEnabled" ) ) {
							int value = 0;
							try {
								value = Integer.parseInt(response_values.getPropertySafelyAsString("ReservationEnabled"));
							} catch (NumberFormatException e) {
								e.printStackTrace();
							}
                            this.isReservationEnabled = value == 1;
                        }

                        if (response_values.hasProperty("UseCalculateAmountLibraryForLocationV1") ) {
                            // Only the exact text "1" selects algorithm 1; "true", "01" or
                            // anything else gives 0.
                            chargeAlgorithm = (byte) (response_values.getPropertyAsString("UseCalculateAmountLibraryForLocationV1").equals("1") ? 1 : 0);
                        }

                        if (response_values.hasProperty("IsSpeedcheckEnabled") ) {
						    // Exact text "1" enables speed check; any other value disables it
						    // without an error.
						    this.isSpeedCheckEnabled = response_values.getPropertySafelyAsString("IsSpeedcheckEnabled").equals("1");
					    }
                        if ( response_values.hasProperty("SpeedCheckDamagePhotoLimit")) {
                            this.speedcheckDamagePhotoLimit = Integer.parseInt(response_values.getPropertyAsString("SpeedCheckDamagePhotoLimit"));
                        }
                        if ( response_values.hasProperty("IsAdvancedLogsEnabled") ) {
						    // Advanced logging follows the same exact-"1" rule as speed check.
						    this.isLoggerEnabled = response_values.getPropertySafelyAsString("IsAdvancedLogsEnabled").equals("1");
					    }

                        //airport available airlines
                        airportSettings = new AirportSettings();
                        if(response_values.hasProperty("AirportSettings") && response_values.getProperty("AirportSettings") != null) {
                            SoapObject o2 = (SoapObject)response_values.getProperty("AirportSettings");

                            if(o2.hasProperty("AvailableAirlines") && o2.getProperty("AvailableAirlines") != null) {
                                ArrayList<Long> availableAirlines = new ArrayList<>();
                                SoapObject airlines = (SoapObject)o2.getProperty("AvailableAirlines");
                                for (int n = 0; n < airlines.getPropertyCount(); n++) {
                                    // Each airline ID is read as text and kept only if it is all
                                    // digits, so non-numeric entries are dropped.
                                    String s = airlines.getPropertyAsString(n);
                                    if (TextUtils.isDigitsOnly(s))
                                        availableAirlines.add(Long.parseLong(s));
                                }
                                airportSettings.setAvailableAirlines(availableAirlines);
                            }

                            // The private-plane flag is set only for a numeric value; 1 enables it
                            // and any other number disables it.
                            if(o2.hasProperty("IsPrivatePlanesEnabled") && o2.getProperty("IsPrivatePlanesEnabled") != null) {
                                if (TextUtils.isDigitsOnly(o2.getPropertyAsString("IsPrivatePlanesEnabled")))
                                    airportSettings.setPrivatePlanesEnabled(Integer.parseInt(o2.getPropertyAsString("IsPrivatePlanesEnabled")) == 1);
                            }
                        }

                        // Always created, so the credit card settings keep their defaults when the
                        // section or any single requirement is missing; present values must be
                        // integers or the task fails.
                        creditCardSettings = new CreditCardSettings();
                        if (response_values.hasProperty("CreditCardSettings") && response_values.getProperty("CreditCardSettings") != null) {
                            SoapObject o2 = (SoapObject) response_values.getProperty("CreditCardSettings");
                            if (o2.hasProperty("SwipeRequireCVV") && o2.getProperty("SwipeRequireCVV") != null) {
                                creditCardSettings.setSwipeRequireCVV(Integer.parseInt(o2.getPropertyAsString("SwipeRequireCVV")));
                            }
                            if (o2.hasProperty("SwipeRequireZipCode") && o2.getProperty("SwipeRequireZipCode") != null) {
                                creditCardSettings.setSwipeRequireZipCode(Integer.parseInt(o2.getPropertyAsString("SwipeRequireZipCode")));
                            }
                            if (o2.hasProperty("ManualRequireCVV") && o2.getProperty("ManualRequireCVV") != null) {
                                creditCardSettings.setManualRequireCVV(Integer.parseInt(o2.getPropertyAsString("ManualRequireCVV")));
                            }
                            if (o2.hasProperty("ManualRequireZipCode") && o2.getProperty("ManualRequireZipCode") != null) {
                                creditCardSettings.setManualRequireZipCode(Integer.parseInt(o2.getPropertyAsString("ManualRequireZipCode")));
                            }
                        }

                        // Dictionaries are kept only when "DictId" is numeric; entries without it
                        // are skipped without error.
                        if (response_values.hasProperty("GlobalDictionaries") && response_values.getProperty("GlobalDictionaries") != null) {
                            SoapObject globalDictionaries = (SoapObject)response_values.getProperty("GlobalDictionaries");
                            for (int i = 0; i < globalDictionaries.getPropertyCount(); i++) {
                                SoapObject o2 = (SoapObject)globalDictionaries.getProperty(i);
                                if (o2 != null && o2.hasProperty("DictId") && TextUtils.isDigitsOnly(o2.getPropertyAsString("DictId"))) {
                                    long dictId = Long.parseLong(o2.getPropertyAsString("DictId"));
                                    ModelDictionary modelDictionary = new ModelDictionary();
                                    modelDictionary.setDictId(dictId);
                                    if (o2.hasProperty("Values") && o2.getProperty("Values") != null) {
                                        SoapObject values = (SoapObject)o2.getProperty("Values");
                                        ArrayList<ModelDictionaryItem> items = new ArrayList<>();
                                        for (int j = 0; j < values.getPropertyCount(); j++) {
                                            SoapObject o3 = (SoapObject)values.getProperty(j);
                                            if (o3 != null) {
                                                ModelDictionaryItem modelDictionaryItem = new ModelDictionaryItem();
                                                // Items are added even when ItemId, Value or
                                                // AdditionalValue is missing; only the fields that
                                                // are present are set.
                                                if (o3.hasProperty("ItemId") && TextUtils.isDigitsOnly(o3.getPropertyAsString("ItemId"))) {
                                                    modelDictionaryItem.setItemId(Long.parseLong(o3.getPropertyAsString("ItemId")));
                                                }
                                                if (o3.hasProperty("Value") && o3.getPropertyAsString("Value") != null) {
                                                    modelDictionaryItem.setValue(o3.getPropertyAsString("Value"));
                                                }
                                                if (o3.hasProperty("AdditionalValue") && o3.getPropertyAsString("AdditionalValue") != null) {
                                                    modelDictionaryItem.setAdditionalValue(o3.getPropertyAsString("AdditionalValue"));
                                                }
                                                items.add(modelDictionaryItem);
                                            }
                                        }
                                        // Items are sorted with the color comparator for COLOR,
                                        // COLOR_SPANISH and BAG_COLOR dictionaries and with the
                                        // default comparator for all others.
                                        if (modelDictionary.getType() == DictionaryType.COLOR || modelDictionary.getType() == DictionaryType.COLOR_SPANISH || modelDictionary.getType() == DictionaryType.BAG_COLOR) {
                                            Collections.sort(items, ModelDictionaryItem.COLOR_DICTIONARY_ITEM_COMPARATOR);
                                        } else  Collections.sort(items, ModelDictionaryItem.DEFAULT_DICTIONARY_ITEM_COMPARATOR);
                                        modelDictionary.setItems(items);
                                    }
                                    // A dictionary without a "Values" element is still added, with
                                    // no items set.
                                    dictionaries.add(modelDictionary);
                                }
                            }
                        }

						// Reached only after every section parsed without exceptions; any earlier
						// throw leaves partly filled fields and returns RESPONSE_SERVER_ERROR
						// instead.
						return RESPONSE_SUCCESS;
					} else if ( ModelError.getErrorByCode( Integer.parseInt( response_values.getPropertyAsString( "StatusCode" ) ) ) == ModelError.LOCATION_NOT_FOUND ) {
            			return RESPONSE_INVALID_GUID;
					} else if ( Integer.parseInt( response_values.getPropertyAsString( "StatusCode" ) ) == RESPONSE_DESTINATION_SERVER ) {
						if ( response_values.hasProperty( "DestinationServer" ) ) {
							destinationServer = response_values.getPropertySafelyAsString( "DestinationServer" );
							// "anyType{}" is the text ksoap2 gives for an empty element; it
							// becomes null so the callback gets no server name.
							destinationServer = destinationServer.equals("anyType{}") ? null : destinationServer;
						}
						return RESPONSE_DESTINATION_SERVER;
					} else {
						// Other status codes are returned as the raw number; onPostExecute treats
						// them as failures.
						return Integer.parseInt( response_values.getPropertyAsString( "StatusCode" ) );
					}
						
			
				} else if ( Integer.parseInt( response_values.getPropertyAsString( "StatusCode" ) ) == RESPONSE_DESTINATION_SERVER ) {
					if ( response_values.hasProperty( "DestinationServer" ) ) {
						destinationServer = response_values.getPropertySafelyAsString( "DestinationServer" );
						destinationServer = destinationServer.equals("anyType{}") ? null : destinationServer;
					}
					return RESPONSE_DESTINATION_SERVER;
				} else {
					// A non-OK status with any other code returns that raw code; if AddData or
					// StatusCode is missing, the exception leads to RESPONSE_SERVER_ERROR.
					return Integer.parseInt( response_values.getPropertyAsString( "StatusCode" ) );
				}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch ( Exception e) {
			e.printStackTrace();
		}
    	// Reached only through one of the catch blocks above; each of them prints the stack trace
    	// and nothing else.
    	return RESPONSE_SERVER_ERROR;
    }
    
    
    @Override
    protected void onCancelled() {
    	// Runs on the UI thread after cancel(); AsyncTask does not call onPostExecute afterwards,
    	// so this callback is the task's only end signal.
    	Log.v( "InterruptTest", "cancelled " + this.taskNumber );
		this.callback.onLocationGUIDCancelled( this.taskNumber );
    	super.onCancelled();
    };
    
	@Override
	protected void onPostExecute( Integer result ) {
		Log.v( "InterruptTest", "post Execute task " + this.taskNumber );

		// The EnterGuidActivity route touches no global CompanyData state; it only builds a
		// temporary object and passes everything in one call.
		if (this.callback instanceof EnterGuidActivity) {
			CompanyData.TemporaryCompanyData tempCompanyData = null;
			if (result == RESPONSE_SUCCESS) {
				// This global flag is set only on success in this route; it is never reset in this
				// class.
				Config.successBlock = true;

				// The temporary object gets the location ID, name and GUID here; the setters below
				// copy in the rest of the parsed fields.
				tempCompanyData = CompanyData.getInstance().getTemporaryCompanyData(this.locationId, this.locationName, this.guid);
				tempCompanyData.setAreaList(this.areaArray);
				tempCompanyData.setEmployees(this.employees);
				tempCompanyData.setSpecialEvent(this.isSpecialEvent);
				tempCompanyData.setPinLength(this.pinLength);
				tempCompanyData.setLastVipCarModification(this.lastVipCarModification);
				tempCompanyData.lastTermsAndConditions = this.lastTermsAndConditionsDate;
				tempCompanyData.setIsVTicketEnabled(this.isVTicketEnabled);
				tempCompanyData.setNewestAppVersion(this.newestAppVersion);
				tempCompanyData.setCurrentVersionUrl(this.currentVersionUrl);
				tempCompanyData.setCurrentVersionCheckSum(this.newestAppCheckSum);
				tempCompanyData.setIsDedicatedSpotEnabled(this.isDedicatedSpotEnabled);
				tempCompanyData.setIsReservationEnabled(this.isReservationEnabled);
				tempCompanyData.setCreditCardSettings(creditCardSettings);
				tempCompanyData.convenienceFeeLookups = convenienceFeeLookups;
                tempCompanyData.setDictionaries(dictionaries);

                tempCompanyData.setAirportSettings(airportSettings);
				tempCompanyData.chargeAlgorithm = chargeAlgorithm;
				tempCompanyData.isSpeedCheckEnabled = isSpeedCheckEnabled;
				tempCompanyData.speedCheckDamagePhotoLimit = speedcheckDamagePhotoLimit;
				tempCompanyData.isLoggerEnabled = isLoggerEnabled;
            }

            // Called for every result; tempCompanyData stays null unless the lookup succeeded, and
            // destinationServer is non-null only after a redirect with a name.
            this.callback.onLocationGUIDPostExecute(this.taskNumber, result, destinationServer, tempCompanyData);
        } else {
			if ( result == RESPONSE_SUCCESS ) {
                //if guid is same -> the data is stored as offline data
				if ( CompanyData.getlocGUID() != null && CompanyData.getlocGUID().equals( this.guid ) ) {
					CompanyData.TemporaryCompanyData tempCompanyData = CompanyData.getInstance().getTemporaryCompanyData(this.locationId, this.locationName, this.guid);
					tempCompanyData.setAreaList(this.areaArray);
					tempCompanyData.setEmployees(this.employees);
					tempCompanyData.setSpecialEvent(this.isSpecialEvent);
					tempCompanyData.setPinLength(this.pinLength);
					tempCompanyData.setLastVipCarModification(this.lastVipCarModification);
					tempCompanyData.lastTermsAndConditions = this.lastTermsAndConditionsDate;
					tempCompanyData.setIsVTicketEnabled(this.isVTicketEnabled);
					tempCompanyData.setNewestAppVersion(this.newestAppVersion);
					tempCompanyData.setCurrentVersionUrl(this.currentVersionUrl);
					tempCompanyData.setCurrentVersionCheckSum(this.newestAppCheckSum);
					tempCompanyData.setIsDedicatedSpotEnabled(this.isDedicatedSpotEnabled);
					tempCompanyData.setIsReservationEnabled(this.isReservationEnabled);
					tempCompanyData.setCreditCardSettings(creditCardSettings);
					tempCompanyData.convenienceFeeLookups = convenienceFeeLookups;
                    tempCompanyData.setDictionaries(dictionaries);

                    tempCompanyData.setAirportSettings(airportSettings);
					tempCompanyData.chargeAlgorithm = chargeAlgorithm;
					tempCompanyData.isSpeedCheckEnabled = isSpeedCheckEnabled;
					tempCompanyData.speedCheckDamagePhotoLimit = speedcheckDamagePhotoLimit;
					tempCompanyData.isLoggerEnabled = isLoggerEnabled;

					// The same fields as the EnterGuidActivity route are copied, then handed to
					// CompanyData as offline data.
					CompanyData.setOfflineData(tempCompanyData);
				} else {
				    //else new companyData is created
					companyData = new CompanyData( this.locationId, this.locationName, this.guid );
					CompanyData.setCompanyData( companyData );
					CompanyData.setPin( "" );
					CompanyData.setAreaList( this.areaArray );
					CompanyData.setEmployees( this.employees );
					// Runs after the areas and employees for the new location have been stored.
					CompanyData.setIsKeyControllerLoggedInKCArea();
					CompanyData.setSpecialEvent(this.isSpecialEvent);
					CompanyData.setPinLength(this.pinLength);
					CompanyData.setLastVipCarModification(this.lastVipCarModification);
					CompanyData.setLastTermsAndConditionsDate(this.lastTermsAndConditionsDate);
					CompanyData.setIsVTicketEnabled(this.isVTicketEnabled);
					CompanyData.setNewestAppVersion(this.newestAppVersion);
					CompanyData.setCurrentAppUrl(this.currentVersionUrl);
					CompanyData.setCurrentAppCheckSum(this.newestAppCheckSum);
					CompanyData.setIsDedicatedSpotEnabled(this.isDedicatedSpotEnabled);
					CompanyData.setIsReservationEnabled(this.isReservationEnabled);
					CompanyData.setCreditCardSettings(creditCardSettings);
					CompanyData.setConvenienceFeeLookups(convenienceFeeLookups);
                    CompanyData.setDictionaries(dictionaries);

                    CompanyData.setAirportSettings(airportSettings);
					CompanyData.setChargeAlgorithm(chargeAlgorithm);
					CompanyData.setSpeedCheckEnabled(isSpeedCheckEnabled);
					CompanyData.setSpeedCheckDamagePhotoLimit(speedcheckDamagePhotoLimit);
					CompanyData.setLoggerEnabled(isLoggerEnabled);
				}
				// Success is reported only after CompanyData has been updated, so the callback can
				// read the new values.
				callback.onLocationGUIDSuccess(taskNumber);
			} else if ( result == RESPONSE_DESTINATION_SERVER ) {
				callback.onLocationGUIDDestinationServer( this.taskNumber, this.destinationServer );
			} else if ( result == RESPONSE_INVALID_GUID ) {
				callback.onLocationGUIDInvalidGUID( this.taskNumber );
			} else {
				// Raw server codes and RESPONSE_SERVER_ERROR both end up here as a plain failure.
				callback.onLocationGUIDFailure( this.taskNumber );
			}
		}
		// Reached in both routes, after the callback has run.
		super.onPostExecute(result);
	}
}
