/*
 * Logs an employee in by PIN against a SOAP service and, in the same round trip, loads the
 * location's working configuration: flags, printer layouts, price lists, employees, payment
 * definitions, coupons, taxes and screen layouts. The task runs as an AsyncTask. onPreExecute
 * notifies the callback, doInBackground sends one request and walks the AddData sections of the
 * reply, and onPostExecute routes the result to one callback method. Most settings are written
 * straight into the static CompanyData store while parsing, but employee flags, payments, messages
 * and UI configurations are first gathered in fields and published only on success. Section order
 * matters, because car fields, price lists and additional services must already be stored when
 * arrival items and tax links are resolved against them near the end.
 */
package k2m.koli.task;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import k2m.koli.CompanyData;
import k2m.koli.model.AccessRights;
import k2m.koli.model.ArrivalOrderItem;
import k2m.koli.model.CustomList;
import k2m.koli.model.DateStartEnd;
import k2m.koli.model.FieldInt;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelCompany;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelHonkConfig;
import k2m.koli.model.ModelLineToPrint;
import k2m.koli.model.ModelMessage;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPeriodPricingItem;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelScheduledEmployee;
import k2m.koli.model.ModelSpecialEventInfo;
import k2m.koli.model.ModelStepPricingNew;
import k2m.koli.model.ModelTax;
import k2m.koli.model.PeriodPricing2;
import k2m.koli.model.enums.ArrivalOrderViewGroupType;
import k2m.koli.model.enums.ArrivalOrderViewItemType;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.model.enums.KeyTagTapAction;
import k2m.koli.model.enums.PricingColor;
import k2m.koli.printer.model.EmailReceiptReplacement;
import k2m.koli.printer.model.ReceiptReplacement;
import k2m.koli.utils.ButtonConfiguration;
import k2m.koli.utils.ButtonConfigurationItem;
import k2m.koli.utils.CarDetailsField;
import k2m.koli.utils.CarDetailsFieldConfiguration;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.HttpTLSTransportSE;
import k2m.koli.utils.LockerBoxConfiguration;
import k2m.koli.utils.MarkAsPaidAction;
import k2m.koli.utils.RequestCarAction;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

import pl.selvario.model.ModelBox;
import pl.selvario.model.ModelLocker;

public class LoginData extends AsyncTask<Void, Void, Integer> {
	/**
	 * Result codes shared by doInBackground and onPostExecute. Any other value returned from
	 * doInBackground is a raw server status code and is passed to onLoginDataServerError. They are
	 * boxed Integers, so onPostExecute compares them with equals rather than ==.
	 */
	private final Integer RESPONSE_SUCCESS = 0, RESPONSE_INVALID_PIN = 1, RESPONSE_SERVER_ERROR=2;
	private static final String TAG = LoginData.class.getSimpleName();
	/**
	 * Per-employee notification flags read from the EmployeeLogIn section. They stay false or 0
	 * when that section or a property is missing, and they reach CompanyData and the matching
	 * ModelEmployee only in onPostExecute after a successful result.
	 */
	public boolean honk,vibration,rehonk;
	/**
	 * pin is sent in the request and saved to CompanyData on success. employeeId and token stay
	 * empty unless EmployeeLogIn is present with a success status code.
	 */
	private String pin = "";
	private String employeeId = "";
	private String token = "";
	/**
	 * Read from EmployeeLogIn and copied only onto the cached ModelEmployee in onPostExecute. The
	 * CompanyData cashier flag is decided separately, from the role id.
	 */
	private boolean isCashier = false;
	private boolean ShowMarkAsPaid = false;
	/**
	 * Filled from LocationInfo.AndroidMessageList in the order the server lists the items, then
	 * handed to CompanyData.setMessages on success. Each ModelMessage keeps its own OrderNumber
	 * for any later sorting.
	 */
	private ArrayList<ModelMessage> messagesArray = new ArrayList<ModelMessage>();
	
	/**
	 * payments collects entries from PaymentDefinitions, and paymentsAll collects entries from
	 * CorporationPayments. Only paymentsAll is handed to CompanyData in onPostExecute.
	 */
	private ArrayList<ModelPayment> payments = new ArrayList<ModelPayment>();
	private ArrayList<ModelPayment> paymentsAll = new ArrayList<ModelPayment>();
	/**
	 * One FieldInt per LocationInfo.FieldOrder entry, carrying the field name and its numeric
	 * order. It is published as-is through CompanyData.setFieldOrder.
	 */
	private ArrayList<FieldInt> fieldOrderList = new ArrayList<FieldInt>();

    /**
     * Holder objects filled from APPCarDetailsOrderList and APPButtonOrderList and stored in
     * CompanyData on success. If a section is absent, the empty instances created here are stored
     * instead.
     */
    CarDetailsFieldConfiguration carDetailsFieldConfiguration = new CarDetailsFieldConfiguration();
    ButtonConfiguration buttonConfiguration = new ButtonConfiguration();
	
	/**
	 * Car-request settings from the Configuration section. They keep their Java defaults (0 or
	 * false) when the section or a property is absent, except for the null fallbacks of 7 and 3
	 * applied while parsing.
	 */
	public int reHonkInterval;
	public boolean currentEnableCarRequest;
	public int carRequestOption;
	public int offCarRequestCount;
	public int onCarRequestCount;
	public boolean enableCarRequest;
	/**
	 * Location switches parsed into fields rather than CompanyData, so they take effect only once
	 * onPostExecute sees a successful result.
	 */
	private boolean enabledShiftReport;
	private boolean askForCheckInDriver;
	private boolean enablePinRequestOnReprinting;
	private boolean enableWCBButton;
	/**
	 * Null until ButtonsConfig is parsed. onPostExecute substitutes BLUE_HONK and TAKE_PAYMENT for
	 * null request-car and mark-as-paid actions, while requestCarAfterPaymentAction may stay null.
	 */
	private RequestCarAction requestCarAction;
	private RequestCarAction requestCarAfterPaymentAction;
	private boolean promptForPaymentAfterRequest;
	private MarkAsPaidAction markAsPaidAction;

	private boolean hideMarkAsPaid;
	public boolean enableEditCarRequestConfig = false;
	
	/**
	 * Read as integers from LocationInfo. onPostExecute turns each into a boolean with != 0, so
	 * any non-zero server value enables the feature.
	 */
	private int enableCarPlate, plateRequired, allowSearchByPlate;
	private int ticketSortingType;
	
	/**
	 * Endpoint captured when the task is constructed. A later change in Config does not affect a
	 * task that already exists.
	 */
	private String URL = Config.getWsdl();
	
	/**
	 * The SOAPAction header value and the operation element name must match the service contract.
	 * METHOD_NAME also serves as a log tag.
	 */
	private static final String 
	SOAP_ACTION = "http://tempuri.org/EmployeeLogInWithData3", 
	METHOD_NAME = "EmployeeLogInWithData3";
	
	/**
	 * Sent in the request as deviceId and areaId, so the server can tailor the returned
	 * configuration to this device and area.
	 */
	private String deviceId;
	private long areaId;
	
	/**
	 * Receives lifecycle events on the main thread. It can be swapped through updateCallback while
	 * the request is running.
	 */
	private LoginDataCallback callback;

	/**
	 * Replaced with a fresh list when ArrivalScreenPositions has items. Otherwise this empty list
	 * is what CompanyData.setArrivalFieldsOrder receives, which clears the arrival layout.
	 */
	private ArrayList<ArrivalOrderItem> arrivalOrderItems = new ArrayList<ArrivalOrderItem>();

	/**
	 * Defaults used when LockerBoxConfiguration or AccessRights are absent. The parsing code fills
	 * these instances in place.
	 */
	private LockerBoxConfiguration lockerBoxConfiguration = new LockerBoxConfiguration();
	private AccessRights accessRights = new AccessRights();
	private boolean isHandsFreeShoppingEnabled;
	
	/**
	 * Tax links keyed by pricing-definition id and by additional-service id. They are filled while
	 * parsing TaxesConfig and applied only after all pricings and services are in CompanyData,
	 * because TaxesConfig may be parsed before the objects it refers to can be looked up.
	 */
	private HashMap<Long, TaxConnectionModel> pricingTaxConnection = new HashMap<>();
	private HashMap<Long, TaxConnectionModel> additionalServiceTaxConnection = new HashMap<>();

    /**
     * Temporary holder for one TaxesConfig entry: the DictTaxesType value and the location tax
     * ids. It is copied onto the matching ModelPrice or ModelAdditionalService at the end of
     * parsing.
     */
    public static class TaxConnectionModel
	{
		int taxType;
		ArrayList<Long> taxIds;
	}

	/**
	 * Outcome listener. onLoginDataPreExecute runs from onPreExecute, and one of the remaining
	 * three methods runs from onPostExecute, all on the main thread.
	 */
	public static interface LoginDataCallback{
		public void onLoginDataPreExecute();
		public void onLoginDataSuccess();
		public void onLoginDataInvalidPin();
		public void onLoginDataServerError(int errorCode);
	}
	
	/**
	 * Stores everything the request needs. Nothing is sent until execute is called. Because
	 * callback is dereferenced in onPreExecute without a check, it must not be null at that point.
	 */
	public LoginData(String pin, LoginDataCallback callback, long areaId, String deviceId){
		this.pin = pin;
		this.callback = callback;
		this.areaId = areaId;
		this.deviceId = deviceId;
		Thread.currentThread().setName(METHOD_NAME);
	}
	
	/**
	 * Lets a new listener, for example a recreated screen, take over a running task. A null
	 * argument is ignored, so the previous listener keeps receiving the result.
	 */
	public void updateCallback(LoginDataCallback callback){
		if (callback != null){
			this.callback = callback;
		}
	}
	
	/**
	 * Notifies the listener before the background work starts, so it can show progress while the
	 * request runs.
	 */
	@Override
	protected void onPreExecute() {
		callback.onLoginDataPreExecute();
		super.onPreExecute();
	}
	
    	/**
    	 * Builds one EmployeeLogInWithData3 request, sends it, checks the top-level Status and the
    	 * AddData StatusCode, then parses each optional AddData section in a fixed order. Returns
    	 * RESPONSE_SUCCESS, RESPONSE_INVALID_PIN, a raw server status code, or
    	 * RESPONSE_SERVER_ERROR for any exception. Many sections are written to CompanyData as
    	 * they are read, so a failure partway through leaves the earlier sections applied even
    	 * though the result is a server error.
    	 */
    	protected Integer doInBackground(Void... arg0) {
    		
    		  // Declared outside the try so they stay in scope across the block. Every use is
    		  // inside it, so any failure falls through to the single catch.
    		  SoapObject request = null;
    	      SoapSerializationEnvelope envelope = null; 
    	      SoapObject response = null;

    	        try {
    	            Log.v("PinWSDL", "SoapAction: " + SOAP_ACTION);
    	            
    	            // Request parameters: the location GUID and current role id come from
    	            // CompanyData, the OS release identifies the client platform, and pin,
    	            // deviceId and areaId come from the constructor.
    	            request = new SoapObject("http://tempuri.org/", METHOD_NAME);
    	    		request.addProperty("locationGuid", CompanyData.getlocGUID());
    	    		request.addProperty("passwd", "YOUR_SERVICE_PASSWORD");
    	    		request.addProperty("deviceId", deviceId);
    	    		request.addProperty("pin", pin);
    	    		request.addProperty("areaId", areaId);
    	    		request.addProperty("roleId", CompanyData.getEmployeeRoleId());
    	    		request.addProperty("versionOS", Build.VERSION.RELEASE);

    	            // A SOAP 1.1 envelope with ksoap2's dotNet flag set, which selects the
    	            // encoding style expected by .NET web services. Without it, the server may not
    	            // bind the parameters.
    	            envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	            envelope.dotNet = true;

    	            // the request carries the pin and the service password, so only its name is logged
    	            Log.v(METHOD_NAME, "request: " + request.getName());

		            envelope.setOutputSoapObject(request);
		            // The timeout comes from CompanyData, so a NetworkTimeout value received by an
		            // earlier login (stored further down in this method) governs this call.
		            HttpTLSTransportSE androidHttpTransport = new HttpTLSTransportSE(URL, CompanyData.getNetworkTimeout());

    	            androidHttpTransport.call(SOAP_ACTION, envelope);
    				// The response body must be a complex object with Status and AddData. A
    				// primitive or missing AddData makes the cast or a later lookup throw, which
    				// is reported as RESPONSE_SERVER_ERROR.
    				response = (SoapObject) envelope.getResponse();
    				String answerStatus = response.getPropertyAsString("Status");
        			SoapObject addData = (SoapObject) response.getProperty("AddData");
        			// Only the literal "OK" status leads to parsing. Any other status goes to the
        			// else branch at the end, which still reads AddData.StatusCode to tell a wrong
        			// PIN from other errors.
        			if(answerStatus.equals("OK")){
    	    				
    	    				// The AddData StatusCode is a second, inner status. If it is not
    	    				// SUCCESS, nothing is parsed and the raw code is returned.
    	    				ModelError error = ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode")));
    	    				if(error == ModelError.SUCCESS){
							// EmployeeLogIn is optional. When it is missing or not successful,
							// employeeId and token stay empty, and onPostExecute still takes the
							// success path.
							if (addData.hasProperty("EmployeeLogIn")){
							SoapObject employeeLogIn = (SoapObject) addData.getProperty("EmployeeLogIn");
    	    					ModelError employeeError = ModelError.getErrorByCode(Integer.parseInt(employeeLogIn.getPropertyAsString("StatusCode")));
    	    					if(employeeError == ModelError.SUCCESS){
    	    							employeeId = employeeLogIn.getPropertyAsString("Id");
    	    							token = employeeLogIn.getPropertyAsString("Token");
    	    							// These flags use a case-sensitive comparison with "true",
    	    							// so any other text, including "True" or "1", leaves the
    	    							// flag false.
    	    							isCashier = employeeLogIn.getPropertyAsString("IsCashier").equals("true")?true:false;
    	    							if(employeeLogIn.hasProperty("ShowMarkAsPaid"))
    	    							ShowMarkAsPaid = employeeLogIn.getPropertyAsString("ShowMarkAsPaid").equals("true")?true:false;
    	    							
    	    							if (employeeLogIn.hasProperty("EnableHonk"))
    	    								honk = employeeLogIn.getPropertyAsString("EnableHonk").equals("true")?true:false;
    	    							if (employeeLogIn.hasProperty("EnableReHonk"))
    	    								rehonk = employeeLogIn.getPropertyAsString("EnableReHonk").equals("true")?true:false;
    	    							// Guarded against an absent or null value, but an empty or
    	    							// non-numeric interval still throws NumberFormatException
    	    							// and turns the login into a server error.
    	    							if (employeeLogIn.hasProperty("ReHonkInterval") && employeeLogIn.getProperty("ReHonkInterval") != null)
    	    								reHonkInterval =  Integer.parseInt(employeeLogIn.getPropertyAsString("ReHonkInterval"));
    	    							if (employeeLogIn.hasProperty("EnableVibration"))
    	    								vibration = employeeLogIn.getPropertyAsString("EnableVibration").equals("true")?true:false;						    							
									if (employeeLogIn.hasProperty("EnableCarRequest"))
										enableCarRequest = employeeLogIn.getPropertyAsString("EnableCarRequest").equals("true")?true:false;
								}
    	    				}

						// The location block has its own StatusCode. Most settings below apply
						// only when it is SUCCESS, but the plate and field-order settings after
						// this block are read even when it is not.
						if (addData.hasProperty("LocationInfo")){
    	    					SoapObject locationInfo = (SoapObject) addData.getProperty("LocationInfo");
    	    					ModelError locationError = ModelError.getErrorByCode(Integer.parseInt(locationInfo.getPropertyAsString("StatusCode")));
    	    					if(locationError == ModelError.SUCCESS){
															// Prefixing "0" lets an empty Id parse as 0 instead
															// of throwing. For example, "57" becomes "057" and
															// parses to 57.
															CompanyData.setId(Long.parseLong("0" + locationInfo.getPropertyAsString("Id")));
															CompanyData.setName(locationInfo.getPropertyAsString("Name"));
															// Boolean.parseBoolean is case-insensitive and
															// returns false for anything other than "true", so a
															// malformed value disables the feature instead of
															// failing the login.
															if (locationInfo.hasProperty("IsCashierEnabled")){
																CompanyData.setCashierAvailable(Boolean.parseBoolean(locationInfo.getPropertyAsString("IsCashierEnabled")));
															}
															if (locationInfo.hasProperty("IsParkToPay")){
																CompanyData.setParkToPay(Boolean.parseBoolean(locationInfo.getPropertyAsString("IsParkToPay")));
															}
															if (locationInfo.hasProperty("IsSharedMode")){
																CompanyData.setIsSharedMode(Boolean.parseBoolean(locationInfo.getPropertyAsString("IsSharedMode")));
															}
															if (locationInfo.hasProperty("IsSpecialEvent")){
																// IsSpecialEvent arrives as an integer. Only 1
																// enables special-event mode, and a non-numeric
																// value throws and aborts the login.
																CompanyData.setSpecialEvent(Integer.parseInt(locationInfo.getPropertyAsString("IsSpecialEvent")) == 1 );
															}
															if (locationInfo.hasProperty("EnableFirstPaidBeforeCheckout")) {
																CompanyData.setEnableFirstPaidBeforeCheckout(Boolean.parseBoolean(locationInfo.getPropertyAsString("EnableFirstPaidBeforeCheckout")));
															}
															if (locationInfo.hasProperty("AllowEmployeeToCollectMoney")) {
																CompanyData.setAllowEmployeeToCollectMoney(Boolean.parseBoolean(locationInfo.getPropertyAsString("AllowEmployeeToCollectMoney")));
															}

															if (locationInfo.hasProperty("CurrencyStringFormatId")){
																CompanyData.setCurrencyStringFormatId(Integer.parseInt(locationInfo.getPropertyAsString("CurrencyStringFormatId")));
															}
															if (locationInfo.hasProperty("CurrencySymbol")){
																CompanyData.setCurrencySymbol(locationInfo.getPropertyAsString("CurrencySymbol"));
															}
															if (locationInfo.hasProperty("EnableSelfPayment")){
																CompanyData.setEnableSelfPayment(Boolean.parseBoolean(locationInfo.getPropertyAsString("EnableSelfPayment")));
															}
															// Honk is applied here and again in onPostExecute
															// from the employee-level EnableHonk, so on success
															// the employee value is what remains.
															if (locationInfo.hasProperty("Honk") && locationInfo.getProperty("Honk") != null){
																CompanyData.setHonk(Boolean.parseBoolean(locationInfo.getPropertyAsString("Honk")));
															}
															if (locationInfo.hasProperty("NetworkTimeout") && locationInfo.getProperty("NetworkTimeout") != null){
																// Stored for later calls, including the transport
																// timeout of the next login, not the call already
																// made above.
																CompanyData.setNetworkTimeout(Integer.parseInt(locationInfo.getPropertyAsString(("NetworkTimeout"))));
															}
															if (locationInfo.hasProperty("DisplayCompButton")){
																CompanyData.setDisplayCompButton(Boolean.parseBoolean(locationInfo.getPropertyAsString("DisplayCompButton")));
															}
															if (locationInfo.hasProperty("EnableYellowBox")){
																// These location flags are encoded as "1"/"0"
																// strings, unlike the "true"/"false" flags above.
																// Only the exact string "1" enables them.
																CompanyData.setEnableYellowBox(locationInfo.getPropertyAsString("EnableYellowBox").equals("1"));
															}
															if (locationInfo.hasProperty("EnableFreeFormText")){
																CompanyData.setEnableYellowBoxFreeformText(locationInfo.getPropertyAsString("EnableFreeFormText").equals("1"));
															}
															//AndroidCultureName
															if (locationInfo.hasProperty("AndroidCultureName") && locationInfo.getProperty("AndroidCultureName") != null){
																// The culture name must contain an underscore. For
																// "en_US", the second part "US" is stored and the
																// full name is passed to findLocale. A value without
																// an underscore throws
																// ArrayIndexOutOfBoundsException, which the outer
																// catch reports as a server error.
																CompanyData.setAndroidCultureName(locationInfo.getPropertyAsString("AndroidCultureName").split("_")[1]);
																CompanyData.setLocale(CompanyData.findLocale(locationInfo.getPropertyAsString("AndroidCultureName")));
															}
															// Stored only when the property is present and
															// non-null. Otherwise CompanyData keeps whatever
															// value it already holds.
															if (locationInfo.hasProperty("IsEnableGateTransponders") && locationInfo.getProperty("IsEnableGateTransponders") != null){
																CompanyData.setEnableGateTransponders(locationInfo.getPropertyAsString("IsEnableGateTransponders").equals("1"));
															}
															if (locationInfo.hasProperty("IsPaymentRequiredForWCB") && locationInfo.getProperty("IsPaymentRequiredForWCB") != null){
																CompanyData.setPaymentRequiredForWCB(locationInfo.getPropertyAsString("IsPaymentRequiredForWCB").equals("1"));
															}
															//ConvenienceFeeTxt
															if (locationInfo.hasProperty("ConvenienceFeeTxt") && locationInfo.getProperty("ConvenienceFeeTxt") != null){
																CompanyData.setConvenienceFeeText(locationInfo.getPropertyAsString("ConvenienceFeeTxt"));
															}
															
															//Set printer config
															if (locationInfo.hasProperty("BluetoothPrinterConfig")){
																// Printer settings are read with the "Safely"
																// accessors, so missing TicketText or AdditionalNote
																// do not throw at this step.
																SoapObject printerConfig = (SoapObject) locationInfo.getPropertySafely("BluetoothPrinterConfig");
																
																CompanyData.setPrinterTicketText(printerConfig.getPropertySafelyAsString("TicketText"));
																// Removes the "anyType{}" text that ksoap2 produces
																// for an empty element, so an empty note prints as
																// an empty string rather than that marker.
																String adaptedMessage = printerConfig.getPropertySafelyAsString("AdditionalNote").replace("anyType{}", "");
																CompanyData.setPrinterTicketToSText(adaptedMessage);
																// Both Logo and LogoOnPrintingLine write the same
																// CompanyData value. When both are present,
																// LogoOnPrintingLine is stored because it is written
																// last.
																if (printerConfig.hasProperty("Logo")){
																	CompanyData.setPrinterLogo(printerConfig.getPropertySafelyAsString("Logo"));
																}
																if (printerConfig.hasProperty("LogoOnPrintingLine")){
																	CompanyData.setPrinterLogo(printerConfig.getPropertySafelyAsString("LogoOnPrintingLine"));
																}
																// A fresh list is stored even when LinesOnTicket is
																// missing, so a previous ticket layout is replaced
																// by an empty one whenever BluetoothPrinterConfig is
																// present.
																ArrayList<ModelLineToPrint> lines = new ArrayList<ModelLineToPrint>();

																if (printerConfig.hasProperty("LinesOnTicket")){
																	SoapObject linesOnTicket = (SoapObject) printerConfig.getProperty("LinesOnTicket");
																	// Lines keep the server's order. Type, Alignment and
																	// FontSize must be integers, and a blank or
																	// non-numeric value throws and aborts the whole
																	// login.
																	for (int j=0; j<linesOnTicket.getPropertyCount(); j++){
																		SoapObject lineToPrint = (SoapObject) linesOnTicket.getProperty(j);
																		ModelLineToPrint modelLine = new ModelLineToPrint();
																		modelLine.setType(Integer.parseInt(lineToPrint.getPropertySafelyAsString("Type")));
																		modelLine.setAligment(Integer.parseInt(lineToPrint.getPropertySafelyAsString("Alignment")));
																		modelLine.setFont_size(Integer.parseInt(lineToPrint.getPropertySafelyAsString("FontSize")));
																		modelLine.setValue(lineToPrint.getPropertySafelyAsString("Value"));
																		lines.add(modelLine);
																	}
																}

																CompanyData.setTickeLines(lines);
															}
															
															//printer lines:
															if (locationInfo.hasProperty("ReceiptsPrinterLines") && locationInfo.getProperty("ReceiptsPrinterLines") != null){
																SoapObject linesConfigs = (SoapObject) locationInfo.getProperty("ReceiptsPrinterLines");
																ArrayList<ModelLineToPrint> lines = new ArrayList<ModelLineToPrint>();
																if (linesConfigs.hasProperty("Lines")){
																	SoapObject linesOnTicket = (SoapObject) linesConfigs.getProperty("Lines");
																	for (int j=0; j<linesOnTicket.getPropertyCount(); j++){
																		SoapObject lineToPrint = (SoapObject) linesOnTicket.getProperty(j);
																		ModelLineToPrint modelLine = new ModelLineToPrint();
																		modelLine.setValue(lineToPrint.getPropertySafelyAsString("Value"));
																		modelLine.setType(Integer.parseInt(lineToPrint.getPropertySafelyAsString("Type")));
																		modelLine.setAligment(Integer.parseInt(lineToPrint.getPropertySafelyAsString("Alignment")));
																		modelLine.setFont_size(Integer.parseInt(lineToPrint.getPropertySafelyAsString("FontSize")));
																		lines.add(modelLine);
																	}
																}
																CompanyData.setReceiptLines(lines);
															}
															
															// Email receipt template:
															if (locationInfo.hasProperty("EmailReceiptConfiguration") && locationInfo.getProperty("EmailReceiptConfiguration") != null){
																// The charge algorithm stored in CompanyData selects
																// the template format: algorithm 1 fills a
																// ReceiptReplacement map, and any other value fills
																// the EmailReceiptReplacement map. The other map is
																// left untouched.
																if (CompanyData.getChargeAlgorithm() == 1) {
																	SoapObject templateKeyValue = (SoapObject) locationInfo.getProperty("EmailReceiptConfiguration");
																	HashMap<ReceiptReplacement, String> map = new HashMap<>();
																	for (int j=0; j<templateKeyValue.getPropertyCount(); j++){
																		SoapObject lineToPrint = (SoapObject) templateKeyValue.getProperty(j);
																		// Entries missing Replacement or Value, or whose
																		// Replacement text matches no known key, are
																		// skipped. A duplicate key keeps the last value.
																		if (lineToPrint.hasProperty("Replacement") && lineToPrint.getProperty("Replacement") != null
																				&& lineToPrint.hasProperty("Value") && lineToPrint.getProperty("Value") != null) {
																			ReceiptReplacement replacement = ReceiptReplacement.Companion.getReplacementByValue(lineToPrint.getPropertyAsString("Replacement"));
																			if (replacement != null) {
																				map.put(replacement, lineToPrint.getPropertyAsString("Value"));
																			}
																		}
																	}

																	CompanyData.setReceiptReplacement(map);
																} else {
																	SoapObject templateKeyValue = (SoapObject) locationInfo.getProperty("EmailReceiptConfiguration");
																	HashMap<EmailReceiptReplacement.EMAIL_REPLACEMENT, String> emailReceiptReplacement = new HashMap<>();
																	for (int j=0; j<templateKeyValue.getPropertyCount(); j++){
																		SoapObject lineToPrint = (SoapObject) templateKeyValue.getProperty(j);
																		if (lineToPrint.hasProperty("Replacement") && lineToPrint.getProperty("Replacement") != null
																				&& lineToPrint.hasProperty("Value") && lineToPrint.getProperty("Value") != null) {
																			EmailReceiptReplacement.EMAIL_REPLACEMENT replacement = EmailReceiptReplacement.EMAIL_REPLACEMENT.getReplacementByValue(lineToPrint.getPropertyAsString("Replacement"));
																			if (replacement != null) {
																				emailReceiptReplacement.put(replacement, lineToPrint.getPropertyAsString("Value"));
																			}
																		}
																	}

																	CompanyData.setEmailReceipt(emailReceiptReplacement);
																}
															}
															
															//enable pin request on reprinting
															if (locationInfo.hasProperty("EnablePinRequestOnReprinting")){
																// The reprint-PIN, shift-report, check-in-driver and
																// WCB flags are held in fields and published in
																// onPostExecute, so they change only on a successful
																// login.
																enablePinRequestOnReprinting = Boolean.parseBoolean(locationInfo.getPropertyAsString("EnablePinRequestOnReprinting"));
															}
															
															//EnabledShiftReport
															if (locationInfo.hasProperty("EnabledShiftReport")){
																enabledShiftReport = Boolean.parseBoolean(locationInfo.getPropertyAsString("EnabledShiftReport"));
															}
															
															if (locationInfo.hasProperty("AskForCheckInDriver")){
																askForCheckInDriver = Boolean.parseBoolean(locationInfo.getPropertyAsString("AskForCheckInDriver"));
															}
															
															if (locationInfo.hasProperty("AndroidTicketSortingType")){
																// Parsed into a field that must hold an integer. A
																// non-numeric value throws and aborts the login.
																ticketSortingType = Integer.parseInt(locationInfo.getPropertyAsString("AndroidTicketSortingType"));
															}
															
															if (locationInfo.hasProperty("EnableWCBButton")){
																enableWCBButton = Boolean.parseBoolean(locationInfo.getPropertyAsString("EnableWCBButton"));
															}
															
															if (locationInfo.hasProperty("IsDisableTextOnRecheck") && locationInfo.getProperty("IsDisableTextOnRecheck") != null){
																CompanyData.setDisableTextOnRecheck(Boolean.parseBoolean(locationInfo.getPropertySafelyAsString("IsDisableTextOnRecheck")));
															}
															
															if (locationInfo.hasProperty("IsExcessiveLimitEnabled") ){
																// The excessive-limit settings are independent
																// properties. Each is updated only when present, and
																// the numeric ones must parse as integers.
																CompanyData.setExcessiveLimitEnabled(Boolean.parseBoolean(locationInfo.getPropertyAsString("IsExcessiveLimitEnabled")));
															}

															if (locationInfo.hasProperty("ExcessiveLimitDaily")){
																CompanyData.setExcessiveLimitDaily(Integer.parseInt(locationInfo.getPropertyAsString("ExcessiveLimitDaily")));
															}
															if (locationInfo.hasProperty("ExcessiveAmount")){
																CompanyData.setExcessiveAmount(Integer.parseInt(locationInfo.getPropertyAsString("ExcessiveAmount")));
															}

															if (locationInfo.hasProperty("ExcessiveMessage")){
																CompanyData.setExcessiveMessage(locationInfo.getPropertyAsString("ExcessiveMessage"));
															}

															if (locationInfo.hasProperty("StartDayHour")){
																// StartDayHour must be an integer, and it is stored
																// as sent, without range checks.
																CompanyData.setStartDayHour(Integer.parseInt(locationInfo.getPropertyAsString("StartDayHour")));
															}

															if (locationInfo.hasProperty("EnableSpotOnArrival")){
																CompanyData.setEnableSpotOnArrival(Boolean.parseBoolean(locationInfo.getPropertyAsString("EnableSpotOnArrival")));
															}
														
															//DefaultPricingConfig
															if (locationInfo.hasProperty("DefaultPricingConfig")){
																// The string "1" enables the default pricing
																// configuration, and any other present value
																// explicitly disables it.
																if (locationInfo.getPropertySafelyAsString("DefaultPricingConfig").equals("1")){
																	CompanyData.setDefaultPricingConfig(true);
																}else{
																	CompanyData.setDefaultPricingConfig(false);
																}
															}
															
															if (locationInfo.hasProperty("EnableLostKeys")){
																// Lost-keys mode is enabled only by 1. It must be
																// set before LostKeyNotifyTime is read below, which
																// checks isLostKeys.
																CompanyData.setLostKeys(Integer.parseInt(locationInfo.getPropertySafelyAsString("EnableLostKeys")) == 1);
															}

															// Unlike most settings, the bellman module and
															// bellman role are reset to false when the property
															// is absent, so a previous location's value never
															// carries over.
															if (locationInfo.hasProperty("EnableBellmanModule")){
																CompanyData.setBellmanModuleEnabled(Integer.parseInt(locationInfo.getPropertySafelyAsString("EnableBellmanModule")) == 1);
															}else{
																CompanyData.setBellmanModuleEnabled(false);
															}

															if (locationInfo.hasProperty("EnableBellmanRole")){
																CompanyData.setValetWithBellmanRoleEnabled(locationInfo.getPropertySafelyAsString("EnableBellmanRole").equals("1"));
															}else{
																CompanyData.setValetWithBellmanRoleEnabled(false);
															}

															if (locationInfo.hasProperty("TEZTicketOnly") && locationInfo.getProperty("TEZTicketOnly") != null){
																CompanyData.setTezCardOnly(Integer.parseInt(locationInfo.getPropertySafelyAsString("TEZTicketOnly")) == 1);
															}

															if (locationInfo.hasProperty("TEZTicketBarcodeReaderEnabled") && locationInfo.getProperty("TEZTicketBarcodeReaderEnabled") != null){
																CompanyData.setTEZTicketBarcodeReaderEnabled(Integer.parseInt(locationInfo.getPropertySafelyAsString("TEZTicketBarcodeReaderEnabled")) == 1);
															}

															// The notify time is stored only when lost keys is
															// on and the value is a plain non-empty digit string
															// other than "anyType{}". Minutes are converted to
															// milliseconds, so "15" gives 15 × 60 × 1000 =
															// 900000.
															if (locationInfo.hasProperty("LostKeyNotifyTime") && CompanyData.isLostKeys() && locationInfo.getPropertySafelyAsString("LostKeyNotifyTime") != null
																	&& !locationInfo.getPropertySafelyAsString("LostKeyNotifyTime").equals("anyType{}") && locationInfo.getPropertySafelyAsString("LostKeyNotifyTime").length() > 0 &&
																	StringUtils.isNumeric(locationInfo.getPropertySafelyAsString("LostKeyNotifyTime")) ){
																CompanyData.setLostKeysNotifyTime(Long.parseLong(locationInfo.getPropertySafelyAsString("LostKeyNotifyTime")) * 60L * 1000L);
															}
															// Logs the lost-keys state after both lost-keys
															// properties have been processed.
															Log.v("LOST KEYS", "" + CompanyData.isLostKeys() );

															// A non-numeric value is swallowed and treated as 0,
															// so checkout for cashiers is disabled rather than
															// failing the login.
															if (locationInfo.hasProperty("EnableCheckoutForCashier")){
																int val = 0;
																try {
																	val = Integer.parseInt(locationInfo.getPropertySafelyAsString("EnableCheckoutForCashier"));
																} catch (Exception e){

																}
																CompanyData.setEnableCheckoutForCashier(val == 1);
															}
															
															//DictAfterMarkAsPaidAction

															if (locationInfo.hasProperty("DictAfterMarkAsPaidAction")){
																// Parse failures fall back to 0. The mapping is 0 to
																// NOTHING, 1 to STOP_TIMER, 2 to GRACE_PERIOD, and
																// any other number to NOTHING.
																int value = 0;
																try {
																	value = Integer.parseInt(locationInfo.getPropertySafelyAsString("DictAfterMarkAsPaidAction"));
																} catch(Exception e){
																	
																}
																switch (value){
																case 0:
																	CompanyData.setAfterMarkAsPaidAction(CompanyData.AFTER_MARK_AS_PAID_ACTION.NOTHING);
																	break;
																case 1:
																	CompanyData.setAfterMarkAsPaidAction(CompanyData.AFTER_MARK_AS_PAID_ACTION.STOP_TIMER);
																	break;
																case 2:
																	CompanyData.setAfterMarkAsPaidAction(CompanyData.AFTER_MARK_AS_PAID_ACTION.GRACE_PERIOD);
																	break;
																default:
																	CompanyData.setAfterMarkAsPaidAction(CompanyData.AFTER_MARK_AS_PAID_ACTION.NOTHING);
																	break;	
																}
															}

															if (locationInfo.hasProperty(("IsRequestTimeEnabled")) && locationInfo.getProperty("IsRequestTimeEnabled") != null){
																// Only "1" applies the after-payment action to
																// requests.
																CompanyData.setApplyAfterPayActionToRequest(locationInfo.getPropertySafelyAsString("IsRequestTimeEnabled").equals("1"));
															}
															
															if (locationInfo.hasProperty("GracePeriodTime")){
																// Minutes become milliseconds, and an unparsable
																// value counts as 0. For example, "5" stores 5 ×
																// 1000 × 60 = 300000.
																int gracePeriod = 0;
																try {
																	gracePeriod = Integer.parseInt(locationInfo.getPropertySafelyAsString("GracePeriodTime"));
																} catch (Exception e){
																	
																}
																CompanyData.setGracePeriod(gracePeriod * 1000 * 60);
															}
															
															if (locationInfo.hasProperty("EnableAssignAllLoggedEmployee")){
																// Only "1" enables assigning all logged-in
																// employees.
																CompanyData.setShowAllEmployees(locationInfo.getPropertySafelyAsString("EnableAssignAllLoggedEmployee").equals("1"));
															}
															
															//ReparkWarningMsg
															if (locationInfo.hasProperty("ReparkWarningMsg")){
																// The message is stored first and then cleared if it
																// is the empty-element marker "anyType{}", so
																// CompanyData never keeps that marker.
																CompanyData.setReparkWarningMsg(locationInfo.getPropertyAsString("ReparkWarningMsg"));
																if (CompanyData.getReparkWarningMsg().equals("anyType{}")){
																	CompanyData.setReparkWarningMsg("");
																}
															}
															
															//CarReadyMsg
															if (locationInfo.hasProperty("CarReadyMsg")){
																CompanyData.setCarReadyMsg(locationInfo.getPropertyAsString("CarReadyMsg"));
																if (CompanyData.getCarReadyMsg().equals("anyType{}")){
																	CompanyData.setCarReadyMsg("");
																}
															}
															
															//WelcomeMsg
															if (locationInfo.hasProperty("WelcomeMsg")){
																// The welcome texts are checked for the
																// empty-element marker before storing, and the
																// marker becomes an empty string.
																String msg = locationInfo.getPropertyAsString("WelcomeMsg");
																if (msg.equals("anyType{}")){
																	CompanyData.setWelcomeMsg("");
																}else{
																	CompanyData.setWelcomeMsg(msg);
																}
															}
															//WelcomeMsgRequestDisabled
															if (locationInfo.hasProperty("WelcomeMsgRequestDisabled")){
																String msg = locationInfo.getPropertyAsString("WelcomeMsgRequestDisabled");
																if (msg.equals("anyType{}")){
																	CompanyData.setWelcomeMsgRequestDisabled("");
																}else{
																	CompanyData.setWelcomeMsgRequestDisabled(msg);
																}
															}
															
															if (locationInfo.hasProperty("ValetLink")){
																// Stored as returned by the safe accessor, with no
																// check for the empty-element marker.
																CompanyData.setLinkForValetList(locationInfo.getPropertySafelyAsString("ValetLink"));
															}

															if (locationInfo.hasProperty("IsTezCardsRequired") && locationInfo.getProperty("IsTezCardsRequired") != null ){
																// These flags must be integers, and only 1 enables
																// them. A non-numeric value throws and aborts the
																// login.
																CompanyData.setTezCardRequired(Integer.parseInt(locationInfo.getPropertySafelyAsString("IsTezCardsRequired")) == 1);
															}

															if (locationInfo.hasProperty("PromptCustomerHere") && locationInfo.getProperty("PromptCustomerHere") != null ){
																CompanyData.setPromptCashierForCustomerHere(Integer.parseInt(locationInfo.getPropertySafelyAsString("PromptCustomerHere")) == 1);
															}
															//IsCheckDamagesEnable
															if (locationInfo.hasProperty("IsCheckDamagesEnable")){
																// Any present value other than "1", including an
																// empty one, explicitly turns damage checking off.
																if (locationInfo.getPropertySafelyAsString("IsCheckDamagesEnable").equals("1")){
																	CompanyData.setCheckDamageEnable(true);
																}else{
																	CompanyData.setCheckDamageEnable(false);
																}
															}
															
															//IsCheckoutDamagesEnable
															if (locationInfo.hasProperty("IsCheckoutDamagesEnable")){
																if (locationInfo.getPropertySafelyAsString("IsCheckoutDamagesEnable").equals("1")){
																	CompanyData.setCheckoutDamageEnable(true);
																}else{
																	CompanyData.setCheckoutDamageEnable(false);
																}
															}
															
															//IsOperaEnabled
															if (locationInfo.hasProperty("IsOperaEnabled") && locationInfo.getProperty("IsOperaEnabled") != null){
																// A numeric flag in which only 1 enables the
																// feature. It is left unchanged when absent or null.
																CompanyData.setOperaEnabled(Integer.parseInt(locationInfo.getPropertyAsString("IsOperaEnabled")) == 1);
															}

															//IsAutoPayEnabled
															if (locationInfo.hasProperty("IsAutoPayEnabled") && locationInfo.getProperty("IsAutoPayEnabled") != null){
																// The auto-pay flag is compared as the string "1"
																// rather than parsed, so a non-numeric value simply
																// disables it.
																CompanyData.setAutoPayEnabled(locationInfo.getPropertyAsString("IsAutoPayEnabled").equals("1"));
															}

															//messageArray
															if (locationInfo.hasProperty("AndroidMessageList")){
																// Every entry must have a numeric OrderNumber.
																// Messages are appended to the field in the server's
																// order.
																SoapObject messageList = (SoapObject) locationInfo.getProperty("AndroidMessageList");
																for (int j=0; j < messageList.getPropertyCount(); j++){
																	SoapObject message = (SoapObject) messageList.getProperty(j);
																	ModelMessage tempMessage = new ModelMessage();
																	tempMessage.setMessage(message.getPropertySafelyAsString("Message"));
																	tempMessage.setOrder(Integer.parseInt(message.getPropertySafelyAsString("OrderNumber")));
																	tempMessage.setTitle(message.getPropertySafelyAsString("Title"));
																	messagesArray.add(tempMessage);
																}
															}
															if (locationInfo.hasProperty("EnableTenantTicketId") && locationInfo.getProperty("EnableTenantTicketId") != null){
																// Stored as the integer 1 or 0 rather than a
																// boolean.
																CompanyData.setTenantTicketIdEnabled(locationInfo.getPropertyAsString("EnableTenantTicketId")
																		.equals("1") ? 1 : 0);
															}
													}
    	    					// These plate settings sit outside the location success check, so
    	    					// they are read whenever LocationInfo exists. They must be
    	    					// integers.
    	    					if (locationInfo.hasProperty("EnableCarPlate")){
    	    						enableCarPlate = Integer.parseInt(locationInfo.getPropertyAsString("EnableCarPlate"));
    	    					}
    	    					
    	    					if (locationInfo.hasProperty("IsPlateRequired")){
    	    						plateRequired = Integer.parseInt(locationInfo.getPropertyAsString("IsPlateRequired"));
    	    					}
    	    					
    	    					if (locationInfo.hasProperty("IsAllowSearchByPlate")){
    	    						allowSearchByPlate = Integer.parseInt(locationInfo.getPropertyAsString("IsAllowSearchByPlate"));
    	    					}
    	    					
    	    					//FieldOrder
    	    					if (locationInfo.hasProperty("FieldOrder")){
    	    						SoapObject fieldOrder = (SoapObject) locationInfo.getProperty("FieldOrder");
    	    						// Each FieldOrder entry supplies a field name and an integer
    	    						// order. A non-numeric Order aborts the login.
    	    						for (int j=0; j< fieldOrder.getPropertyCount(); j++){
    	    							SoapObject order = (SoapObject) fieldOrder.getProperty(j);
    	    							FieldInt fieldIntElement = new FieldInt(order.getPropertySafelyAsString("Field"));
    	    							fieldIntElement.setFieldValue(Integer.parseInt(order.getPropertySafelyAsString("Order")));
    	    							fieldOrderList.add(fieldIntElement);
    	    						}
    	    					}
								
								if (locationInfo.hasProperty("EnableEmailShiftReport")){
									// Parsed with Boolean.parseBoolean, so only "true" in any case
									// enables the feature.
									CompanyData.setEmailShiftReport(Boolean.parseBoolean(locationInfo.getPropertySafelyAsString("EnableEmailShiftReport")));
								}
								
								if (locationInfo.hasProperty("IsHomeLocation")){
									// The home and business location flags are integers, and only
									// 1 enables each.
									CompanyData.setHomeLocation(Integer.parseInt(locationInfo.getPropertySafelyAsString("IsHomeLocation")) == 1 );
								}

								if (locationInfo.hasProperty("IsBusinessLocation")){
									CompanyData.setBusinessLocation(Integer.parseInt(locationInfo.getPropertySafelyAsString("IsBusinessLocation")) == 1  );
								}
								
								if (locationInfo.hasProperty("EnableManualCC") ){
									CompanyData.setEnableManualCC(Boolean.parseBoolean(locationInfo.getPropertySafelyAsString("EnableManualCC")));
								}

								//XpressConfig
								if (locationInfo.hasProperty("XpressConfig")){
									// getPropertySafely is followed by a null check, so a missing
									// XpressConfig is skipped instead of throwing.
									SoapObject xpressConfig = (SoapObject) locationInfo.getPropertySafely("XpressConfig");
									if (xpressConfig != null){
										if (xpressConfig.hasProperty("IsEnabled")){
											CompanyData.setBumpTheLine(Boolean.parseBoolean(xpressConfig.getPropertySafelyAsString("IsEnabled")));
										}
										if (xpressConfig.hasProperty("EnableValetToOrder")){
											CompanyData.setEnableValetToOrderXpress(Boolean.parseBoolean(xpressConfig.getPropertySafelyAsString("EnableValetToOrder")));
										}
										if (xpressConfig.hasProperty("Price")){
											// Price has no try/catch, so a non-numeric price
											// aborts the login, while a bad MaxVipCount below is
											// only logged and leaves the stored count unchanged.
											CompanyData.setBumpTheLinePrice(Integer.parseInt(xpressConfig.getPropertySafelyAsString(("Price"))));
										}
										if (xpressConfig.hasProperty("MaxVipCount")){
                                        	try {
												CompanyData.setMaxBumpTheLineCount(Integer.parseInt(xpressConfig.getPropertySafelyAsString(("MaxVipCount"))));
											} catch (Exception e){
                                        		e.printStackTrace();
											}
										}
									}
								}

								// Without DictLocationType the location falls back to STANDARD, so
								// an earlier location type never carries over.
								if (locationInfo.hasProperty("DictLocationType") && locationInfo.getProperty("DictLocationType") != null ){
									CompanyData.setLocationType(CompanyData.LOCATION_TYPE.getLocationTypeById(Integer.parseInt(locationInfo.getPropertySafelyAsString("DictLocationType"))) );
								}else{
									CompanyData.setLocationType(CompanyData.LOCATION_TYPE.STANDARD);
								}

								if (locationInfo.hasProperty("HotelConfig")){
									// Hotel settings are applied one by one. Each is guarded by
									// presence and null checks, and the numeric ones must parse.
									SoapObject hotelConfig = (SoapObject) locationInfo.getPropertySafely("HotelConfig");
									if (hotelConfig != null){
										if (hotelConfig.hasProperty("IsCheckoutTimeRequired") && hotelConfig.getProperty("IsCheckoutTimeRequired") != null){
											CompanyData.setCheckoutDateRequired(hotelConfig.getPropertySafelyAsString("IsCheckoutTimeRequired").equals("1"));
										}
										if (hotelConfig.hasProperty("EnableAutomaticCheckout") && hotelConfig.getProperty("EnableAutomaticCheckout") != null ){
											CompanyData.setAutomaticCheckout(hotelConfig.getPropertySafelyAsString("EnableAutomaticCheckout").equals("1"));
										}
										// Values containing "{}" are the empty-element marker and
										// are skipped, so the stored checkout time stays
										// unchanged.
										if (hotelConfig.hasProperty("CheckoutTimeUTC") && hotelConfig.getProperty("CheckoutTimeUTC") != null && !hotelConfig.getPropertySafelyAsString("CheckoutTimeUTC").contains("{}")){
											CompanyData.setDefaultCheckoutTimeUTC(DateUtils.getNoZoneTimestamp(hotelConfig.getPropertySafelyAsString("CheckoutTimeUTC"), true));
										}
										if (hotelConfig.hasProperty("CheckoutPricingDefId") && hotelConfig.getProperty("CheckoutPricingDefId") != null){
											CompanyData.setCheckoutPricingId(Long.parseLong(hotelConfig.getPropertySafelyAsString("CheckoutPricingDefId")));
										}
										if (hotelConfig.hasProperty("EnableRoomNumberField") && hotelConfig.getProperty("EnableRoomNumberField") != null){
											CompanyData.setEnableRoomNumberField(hotelConfig.getPropertySafelyAsString("EnableRoomNumberField").equals("1"));
										}
										if (hotelConfig.hasProperty("OvernightReportVALPricingDefId") && hotelConfig.getProperty("OvernightReportVALPricingDefId") != null){
											CompanyData.setOvernightReportVALPricingDefId(Long.parseLong(hotelConfig.getPropertyAsString
													("OvernightReportVALPricingDefId")));
										}
										if (hotelConfig.hasProperty("OvernightReportTime") && hotelConfig.getProperty("OvernightReportTime") != null){
											CompanyData.setOvernightReportLocalTime(DateUtils.getNoZoneTimestamp(hotelConfig.getPropertyAsString("OvernightReportTime"), true));
										}
									}
								}

								//CustomerScreenConfig
								if (locationInfo.hasProperty("CustomerScreenConfig")){
									// Customer-screen flags use "1" to enable. A null section or
									// property leaves CompanyData untouched.
									SoapObject customerScreenConfig = (SoapObject) locationInfo.getProperty("CustomerScreenConfig");
									if (customerScreenConfig != null){
										if (customerScreenConfig.hasProperty("EnableCustomerScreen") && customerScreenConfig.getProperty("EnableCustomerScreen") != null ){
											CompanyData.setCustomerArrivalScreenEnabled(customerScreenConfig.getPropertyAsString("EnableCustomerScreen").equals("1"));
										}
										if (customerScreenConfig.hasProperty("EnableSignature") && customerScreenConfig.getProperty("EnableSignature") != null ){
											CompanyData.setCustomerArrivalSignatureEnabled(customerScreenConfig.getPropertyAsString("EnableSignature").equals("1"));
										}
										if (customerScreenConfig.hasProperty("EnablePhoto") && customerScreenConfig.getProperty("EnablePhoto") != null ){
											CompanyData.setCustomerArrivalPhotoEnabled(customerScreenConfig.getPropertyAsString("EnablePhoto").equals("1"));
										}
									}
								}

								//CheckInDriverConfig
								if (locationInfo.hasProperty("CheckInDriverConfig")){
									// Each check-in-driver trigger (arrival, repark, recheck) and
									// the required flag are set independently from "1"/"0" values.
									SoapObject checkInDriverConfig = (SoapObject) locationInfo.getProperty("CheckInDriverConfig");
									if (checkInDriverConfig != null){
										if (checkInDriverConfig.hasProperty("IsCheckInDriverRequired") && checkInDriverConfig.getProperty("IsCheckInDriverRequired") != null){
											CompanyData.setCheckInDriverRequired(checkInDriverConfig.getPropertyAsString("IsCheckInDriverRequired").equals("1"));
										}
										if (checkInDriverConfig.hasProperty("EnableCheckInDriverArrival") && checkInDriverConfig.getProperty("EnableCheckInDriverArrival") != null){
											CompanyData.setCheckInDriverOnArrival(checkInDriverConfig.getPropertyAsString("EnableCheckInDriverArrival").equals("1"));
										}
										if (checkInDriverConfig.hasProperty("EnableCheckInDriverRepark") && checkInDriverConfig.getProperty("EnableCheckInDriverRepark") != null){
											CompanyData.setCheckInDriverOnRepark(checkInDriverConfig.getPropertyAsString("EnableCheckInDriverRepark").equals("1"));
										}
										if (checkInDriverConfig.hasProperty("EnableCheckInDriverRecheck") && checkInDriverConfig.getProperty("EnableCheckInDriverRecheck") != null){
											CompanyData.setCheckInDriverOnRecheck(checkInDriverConfig.getPropertyAsString("EnableCheckInDriverRecheck").equals("1"));
										}
									}
								}
							}

							if (addData.hasProperty("AreaWithOpenShiftList")){
								// Collects the ids of areas with an open shift. Entries that are
								// null or have a non-numeric Id are skipped, and the bad Id is
								// logged, so one bad item does not fail the login.
								SoapObject openShiftLocationsList = (SoapObject) addData.getProperty("AreaWithOpenShiftList");
								ArrayList<Long> list = new ArrayList<>();
								for (int j=0; j<openShiftLocationsList.getPropertyCount(); j++){
									SoapObject tempTapAction = (SoapObject) openShiftLocationsList.getProperty(j);
									if (tempTapAction != null){
										try{
											list.add(Long.parseLong(tempTapAction.getPropertyAsString("Id")));
										} catch(NumberFormatException nfe){
											Log.d(TAG, Log.getStackTraceString(nfe));
										}
									}
								}
								CompanyData.setAreaWithOpenShiftIdsList(list);
							}

							if (addData.hasProperty("TappingKeySettingList")){
								SoapObject tappingKeySettingList = (SoapObject) addData.getProperty("TappingKeySettingList");
								// Builds a map from role key to allowed key-tag tap actions: 0 for
								// valet, 3 for cashier, 4 for key controller. The same action may
								// appear under several keys.
								HashMap<Integer, List<KeyTagTapAction>> map = new HashMap<>();
								if (tappingKeySettingList != null){
									for (int j=0; j<tappingKeySettingList.getPropertyCount(); j++){
										SoapObject tappingKeySettings = (SoapObject) tappingKeySettingList.getProperty(j);
										if (tappingKeySettings != null){
											if (tappingKeySettings.hasProperty("DictTappingKeyType")){
												// Once DictTappingKeyType is present, ValetEnable,
												// CashierEnable and KeyControlEnable must also be
												// present. Otherwise getPropertyAsString throws and
												// the login fails.
												boolean valet = tappingKeySettings.getPropertyAsString("ValetEnable").equals("1") ;
												boolean cashier = tappingKeySettings.getPropertyAsString("CashierEnable").equals("1") ;
												boolean keyController = tappingKeySettings.getPropertyAsString("KeyControlEnable").equals("1") ;
												KeyTagTapAction tempTapAction = KeyTagTapAction.Companion.getActionByServerValue(Integer.parseInt(tappingKeySettings.getPropertyAsString("DictTappingKeyType")));
												// A type code that getActionByServerValue does not
												// recognize yields null, and the entry is skipped
												// for every role.
												if (tempTapAction != null){
													// For example, an entry with ValetEnable "1",
													// CashierEnable "0" and KeyControlEnable "1" adds
													// its action to the lists under keys 0 and 4,
													// creating a list the first time a key is used.
													if (valet){
														if (map.containsKey(0)){
															map.get(0).add(tempTapAction);
														}else{
															List<KeyTagTapAction> tapActions = new ArrayList<KeyTagTapAction>();
															tapActions.add(tempTapAction);
															map.put(0, tapActions);
														}
													}
													if (cashier){
														if (map.containsKey(3)){
															map.get(3).add(tempTapAction);
														}else{
															List<KeyTagTapAction> tapActions = new ArrayList<KeyTagTapAction>();
															tapActions.add(tempTapAction);
															map.put(3, tapActions);
														}
													}													
													if (keyController){
														if (map.containsKey(4)){
															map.get(4).add(tempTapAction);
														}else{
															List<KeyTagTapAction> tapActions = new ArrayList<KeyTagTapAction>();
															tapActions.add(tempTapAction);
															map.put(4, tapActions);
														}
													}
												}
											}
										}
									}
								}
								// The map is stored even when empty, replacing any earlier
								// tap-action configuration.
								CompanyData.setKeyTagTapActionsForRoles(map);
							}


							if (addData.hasProperty("PriceList")){
								// The price list has its own status. Only on SUCCESS is the
								// PriceLists collection parsed and stored, replacing the previous
								// price lists as a whole.
								SoapObject priceInfo = (SoapObject) addData.getProperty("PriceList");
								ModelError priceError = ModelError.getErrorByCode(Integer.parseInt(priceInfo.getPropertyAsString("StatusCode")));
								if( priceError == ModelError.SUCCESS){
									SoapObject priceLists = (SoapObject) priceInfo.getProperty("PriceLists");
									ArrayList<ModelPrice> priceArray = new ArrayList<ModelPrice>();
									for(int j=0;j<priceLists.getPropertyCount();j++){
										ModelPrice priceTmp = new ModelPrice();
										SoapObject priceList = (SoapObject) priceLists.getProperty(j);
										// Pricing fields are XML attributes, read with attribute
										// accessors, while nested collections such as PriceSteps
										// are properties.
										Log.v(METHOD_NAME, "find price list: " + priceList.getAttributeAsString("Name"));
										priceTmp.id = Long.parseLong(priceList.getAttributeAsString("Id"));
										priceTmp.name = priceList.getAttributeAsString("Name");
										if (priceList.hasAttribute("DictPricingType")){
											priceTmp.setPricingType(Integer.parseInt(priceList.getAttributeAsString("DictPricingType")));
										}
										
										// EnableOvernightCharges and OvernightChargesAmount are
										// read without presence checks, so every price list must
										// carry them or the login fails.
										if (priceList.getAttributeAsString("EnableOvernightCharges").equals("1")){
											priceTmp.setEnableOvernightCharges(true);
										}
										
										//IsOvernightPricing
										if (priceList.hasAttribute("IsOvernightPricing") && priceList.getAttribute("IsOvernightPricing") != null ){
											priceTmp.setIsOvernightPricing(Integer.parseInt(priceList.getAttributeAsString("IsOvernightPricing")));
										}
										
										//LockPricing
										if (priceList.hasAttribute("LockPricing") && priceList.getAttribute("LockPricing") != null ){
											priceTmp.setLockPricing(Integer.parseInt(priceList.getAttributeAsString("LockPricing")));
										}
										
										//ValidFrom
									 	if (priceList.hasAttribute("ValidFrom") && priceList.getAttribute("ValidFrom") != null){
									 		priceTmp.setValidFrom(priceList.getAttributeAsString("ValidFrom"));
									 	}
									 	if (priceList.hasAttribute("ValidTo") && priceList.getAttribute("ValidTo") != null){
									 		priceTmp.setValidTo(priceList.getAttributeAsString("ValidTo"));
									 	}

										//NotAllowedAccountPaymentDef
										if (priceList.hasProperty("NotAllowedAccountPaymentDef") && priceList.getProperty("NotAllowedAccountPaymentDef") != null){
											List<Long> notAllowedPayments = new ArrayList<>();
											SoapObject accountPayments = (SoapObject) priceList.getProperty("NotAllowedAccountPaymentDef");
											for (int i=0; i<accountPayments.getPropertyCount(); i++){
												try{
													notAllowedPayments.add(Long.parseLong(((SoapObject)priceList.getProperty("NotAllowedAccountPaymentDef")).getPropertyAsString(i)));
												} catch (Exception e){
													e.printStackTrace();
												}
											}
											priceTmp.setNotAllowedPaymentsIds(notAllowedPayments);
										}

										//NotAllowedNonBillToRoomAccountPaymentDef
										if (priceList.hasProperty("NotAllowedNonBillToRoomAccountPaymentDef") && priceList.getProperty("NotAllowedNonBillToRoomAccountPaymentDef") != null){
											List<Long> notAllowedPayments = new ArrayList<>();
											SoapObject accountPayments = (SoapObject) priceList.getProperty("NotAllowedNonBillToRoomAccountPaymentDef");
											for (int i=0; i<accountPayments.getPropertyCount(); i++){
												try{
													notAllowedPayments.add(Long.parseLong(((SoapObject)priceList.getProperty("NotAllowedNonBillToRoomAccountPaymentDef")).getPropertyAsString(i)));
												} catch (Exception e){
													e.printStackTrace();
												}
											}
											priceTmp.setNotAllowedNonBillToRoomPaymentsIds(notAllowedPayments);
										}
										
										//OvernightChargesAmount
										priceTmp.setOvernightChargesAmount(Integer.parseInt(priceList.getAttributeAsString("OvernightChargesAmount")));
										// The overnight window is parsed in its own try. A bad
										// time is logged and leaves both ends unset, but the price
										// list is still added.
										try{
											SimpleDateFormat sdf = DateUtils.getSimpleDateFormat("HH:mm");
											Date overnightFrom = null;
											Date overnightTo = null;
											if (priceList.getAttributeAsString("OvernightChargesFrom").length() > 0) {
												// Parsing "HH:mm" alone yields that time on the
												// formatter's base epoch day. One day is then added
												// and seconds are zeroed, so "22:00" becomes 22:00
												// on the day after that base day.
												overnightFrom = sdf.parse(priceList
														.getAttributeAsString("OvernightChargesFrom"));
												Calendar temporary2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
												temporary2.setTime(overnightFrom);
												temporary2.add(Calendar.DATE, 1);
												temporary2.set(Calendar.SECOND, 0); 
												overnightFrom = temporary2.getTime();
											}
											
											if (priceList.getAttributeAsString("OvernightChargesTo").length() > 0) {	
												overnightTo = sdf.parse(priceList.getAttributeAsString("OvernightChargesTo"));
												Calendar temporary2 = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
												temporary2.setTime(overnightTo);
												temporary2.add(Calendar.DATE, 1);
												temporary2.set(Calendar.SECOND, 0); 
												overnightTo = temporary2.getTime();
											}
											// pricing type 4 keeps local times, all others use UTC
											if (priceTmp.getPricingType() != 4) {
												priceTmp.setOvernightChargesFromUTC(overnightFrom);
												priceTmp.setOvernightChargesToUTC(overnightTo);
											} else {
												priceTmp.setOvernightChargesFrom(overnightFrom);
												priceTmp.setOvernightChargesTo(overnightTo);
											}
											
										} catch (Exception e){
											e.printStackTrace();
										}

										//ConstantPrice
										if (priceList.hasAttribute("ConstantPrice") && priceList.getAttribute("ConstantPrice") != null ){
											// Constant price and one-time charge are only set when
											// present. OneTimeCharge must also be all digits, so a
											// negative or decimal value is ignored rather than
											// failing.
											priceTmp.setConstantPrice(Integer.parseInt(priceList.getAttributeAsString("ConstantPrice")));
										}

										//IsMandatoryPrePay
										if (priceList.hasAttribute("IsMandatoryPrePay") && priceList.getAttribute("IsMandatoryPrePay") != null ){
											// Mandatory prepay is explicitly reset to false when
											// the attribute is absent.
											priceTmp.setMandatoryPrepay(priceList.getAttributeAsString("IsMandatoryPrePay").equals("1"));
										}else{
											priceTmp.setMandatoryPrepay(false);
										}

										//DayStarsAt
										if (priceList.hasAttribute("DayStarsAt") && priceList.getAttribute("DayStarsAt") != null && !TextUtils.isEmpty(priceList.getAttributeAsString("DayStarsAt"))){
											priceTmp.setDayStartsTime((priceList.getAttributeAsString("DayStarsAt")));

										}

										// Free parking and IsActive are true only for the exact
										// value "1". A missing or empty attribute gives false.
										priceTmp.setIsFreeParkingEnabled(priceList.hasAttribute("IsFreeParkingEnabled") && priceList.getAttributeSafelyAsString("IsFreeParkingEnabled").toString().length() > 0 && priceList.getAttributeSafelyAsString("IsFreeParkingEnabled").equals("1"));

										//FreeParkingMinutes
										if (priceList.hasAttribute("FreeParkingMinutes")){
											// Free parking minutes must be numeric when present.
											priceTmp.setFreeParking(Integer.parseInt(priceList.getAttributeAsString("FreeParkingMinutes")));
										}
										
										priceTmp.setActive(priceList.hasAttribute("IsActive") && priceList.getAttributeSafelyAsString("IsActive").toString().length() > 0 && priceList.getAttributeSafelyAsString("IsActive").equals("1"));

										// Landlord pricing is only ever switched on here, never
										// off.
										if (priceList.hasAttribute("IsForLandlord") && priceList.getAttributeSafelyAsString("IsForLandlord").equals("1")){
											priceTmp.setForLandlord(true);
										}
										
										if (priceList.hasProperty("PriceSteps")){
											// Each step pairs a MinTime with a Value, both integer
											// attributes. Steps keep the server's order.
											ArrayList<ModelPrice.PriceStep> steps = new ArrayList<ModelPrice.PriceStep>();
											SoapObject stepPricing = (SoapObject) priceList.getProperty("PriceSteps");
											for(int k=0; k<stepPricing.getPropertyCount(); k++){
												SoapObject step = (SoapObject) stepPricing.getProperty(k);
												ModelPrice.PriceStep tempStep = new ModelPrice.PriceStep();
												tempStep.setMinTime(Integer.parseInt(step.getAttributeAsString("MinTime")));
												tempStep.setValue(Integer.parseInt(step.getAttributeAsString("Value")));
												steps.add(tempStep);
											}
											priceTmp.setPriceSteps(steps);
										}
										
										//DictPricingDefColor
										if (priceList.hasProperty("DictPricingDefColor") && priceList.getProperty("DictPricingDefColor") != null && NumberUtils.isDigits(priceList.getPropertySafelyAsString("DictPricingDefColor"))){
											priceTmp.setPricingColor(PricingColor.Companion.getPricingColorById(Integer.parseInt(priceList.getPropertySafelyAsString("DictPricingDefColor"))));
										}
										
										if (priceList.hasAttribute("OneTimeCharge")  && priceList.getAttribute("OneTimeCharge") != null && NumberUtils.isDigits(priceList.getAttributeAsString("OneTimeCharge"))){
											priceTmp.setOneTimeCharge(Integer.parseInt(priceList.getAttributeAsString("OneTimeCharge")));
										}
										
										// Each period is stored twice: as a ModelPeriodPricingItem
										// with hour and minute parts, and as a PeriodPricing2
										// holding parsed Dates. Both lists are sorted before they
										// are stored.
										if (priceList.hasProperty("PricePeriods")){
											ArrayList<ModelPeriodPricingItem> periods = new ArrayList<ModelPeriodPricingItem>();
											ArrayList<PeriodPricing2> periods2 = new ArrayList<PeriodPricing2>();
											SoapObject periodPricing = (SoapObject) priceList.getProperty("PricePeriods");
											for(int k=0; k<periodPricing.getPropertyCount(); k++){
												SoapObject period = (SoapObject) periodPricing.getProperty(k);
												ModelPeriodPricingItem item = new ModelPeriodPricingItem();
												item.setPrice(Integer.parseInt(period.getPropertyAsString("Value")));
												item.setDayOfWeek(Integer.parseInt(period.getPropertyAsString("DictWeekDay")));
												String from = period.getPropertyAsString("StartDate");
												// "08:30" splits into hour 8 and minute 30. A value
												// without a colon leaves the start unset on this
												// item.
												if (from.contains(":")){
													String[] fromArray = from.split(":");
													ModelPeriodPricingItem.PeriodTime periodTime = new ModelPeriodPricingItem.PeriodTime(Integer.parseInt(fromArray[0]), Integer.parseInt(fromArray[1]));
													item.setPricingFrom(periodTime);
												}
												
												String to = period.getPropertyAsString("EndDate");
												if (to.contains(":")){
													String[] toArray = to.split(":");
													ModelPeriodPricingItem.PeriodTime periodTime = new ModelPeriodPricingItem.PeriodTime(Integer.parseInt(toArray[0]), Integer.parseInt(toArray[1]));
													item.setPricingTo(periodTime);
												}
												periods.add(item);
												
												// Unlike the colon check above, this parse has no
												// guard. A StartDate or EndDate that is not "HH:mm"
												// throws ParseException into the outer catch and
												// fails the login.
												SimpleDateFormat sdf = DateUtils.getSimpleDateFormat("HH:mm");
												Date dateFrom = sdf.parse(period.getPropertyAsString("StartDate"));
												Date dateTo = sdf.parse(period.getPropertyAsString("EndDate"));
												PeriodPricing2 periodPricing2 = new PeriodPricing2(dateFrom, dateTo, Integer.parseInt(period.getPropertyAsString("DictWeekDay")), Integer.parseInt(period.getPropertyAsString("Value")));
												periods2.add(periodPricing2);
											}
											Collections.sort(periods, new ModelPeriodPricingItem.PeriodPricingComparator());
											priceTmp.setPeriodPricingItems(periods);
											// Sorts by US weekday, then by start minute. For two
											// periods on day 2 starting at minute 480 and minute
											// 600, the comparator returns 480 − 600 = −120, so the
											// earlier period comes first.
											Collections.sort(periods2, new Comparator<PeriodPricing2>() {

												@Override
												public int compare(PeriodPricing2 arg0, PeriodPricing2 arg1) {
													int dayCompares = arg0.getDictUSWeekDay() - arg1.getDictUSWeekDay();
													if (dayCompares == 0){
														return arg0.getStartMinute() - arg1.getStartMinute();
													}
													return dayCompares;
												}
											});
											priceTmp.setPeriodPricing2Items(periods2);
										}
										
										if (priceList.hasProperty("PriceWeeklyPeriods")){
											// Each row in PriceWeeklyPeriods is one time threshold
											// with a value per weekday. The rows are turned into
											// seven per-day step lists.
											SoapObject pricingWeek = (SoapObject) priceList.getProperty("PriceWeeklyPeriods");
											ArrayList<ModelStepPricingNew> list = new ArrayList<ModelStepPricingNew>();

											for(int k=0; k<pricingWeek.getPropertyCount(); k++){
												SoapObject dayStep = (SoapObject) pricingWeek.getProperty(k);
												
												// The seven day entries are created lazily on the
												// first row, so an empty PriceWeeklyPeriods stores
												// an empty list rather than seven empty days.
												if (list.size() == 0){
													for (int w=0; w<7; w++){
														list.add(new ModelStepPricingNew());
													}
												}
												
												// Index 0 is Monday through index 6 Sunday, each
												// tagged with its Calendar constant. A row with
												// MinTime 60 and MonValue 500 appends the step (60,
												// 500) to Monday's list, and likewise for each other
												// day.
												ModelStepPricingNew stepPricingNew = list.get(0);
												stepPricingNew.setDayOfWeek(Calendar.MONDAY);
												stepPricingNew.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(dayStep.getAttributeAsString("MinTime")), Integer.parseInt(dayStep.getAttributeAsString("MonValue"))));
												
												stepPricingNew = list.get(1);
												stepPricingNew.setDayOfWeek(Calendar.TUESDAY);
												stepPricingNew.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(dayStep.getAttributeAsString("MinTime")), Integer.parseInt(dayStep.getAttributeAsString("TueValue"))));
												
												stepPricingNew = list.get(2);
												stepPricingNew.setDayOfWeek(Calendar.WEDNESDAY);
												stepPricingNew.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(dayStep.getAttributeAsString("MinTime")), Integer.parseInt(dayStep.getAttributeAsString("WedValue"))));
												
												stepPricingNew = list.get(3);
												stepPricingNew.setDayOfWeek(Calendar.THURSDAY);
												stepPricingNew.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(dayStep.getAttributeAsString("MinTime")), Integer.parseInt(dayStep.getAttributeAsString("ThuValue"))));
												
												stepPricingNew = list.get(4);
												stepPricingNew.setDayOfWeek(Calendar.FRIDAY);
												stepPricingNew.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(dayStep.getAttributeAsString("MinTime")), Integer.parseInt(dayStep.getAttributeAsString("FriValue"))));
												
												stepPricingNew = list.get(5);
												stepPricingNew.setDayOfWeek(Calendar.SATURDAY);
												stepPricingNew.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(dayStep.getAttributeAsString("MinTime")), Integer.parseInt(dayStep.getAttributeAsString("SatValue"))));
												
												stepPricingNew = list.get(6);
												stepPricingNew.setDayOfWeek(Calendar.SUNDAY);
												stepPricingNew.getPriceSteps().add(ModelPrice.getPriceStep(Integer.parseInt(dayStep.getAttributeAsString("MinTime")), Integer.parseInt(dayStep.getAttributeAsString("SunValue"))));
											}
											
											
											
											priceTmp.setNewPricingItems(list);
										}
										
										priceArray.add(priceTmp);
									}
									// Only SUCCESS reaches this point, so a failed price-list
									// status leaves the previous lists in CompanyData.
									CompanyData.setPriceLists(priceArray);
								}
	    					}
    	    					if (addData.hasProperty("EmployeeList")){
									// Employees get a nested status. The outer EmployeeList holds
									// both StatusCode and an inner EmployeeList collection.
									Log.v(METHOD_NAME, "employee: " + addData.getProperty("EmployeeList"));
								SoapObject employeeList = (SoapObject) addData.getProperty("EmployeeList");
								ModelError errorEmp = ModelError.getErrorByCode(Integer.parseInt(employeeList.getPropertyAsString("StatusCode")));
								if(errorEmp == ModelError.SUCCESS){
									SoapObject empList = (SoapObject) employeeList.getProperty("EmployeeList");
	    							ArrayList<ModelEmployee> empArray = new ArrayList<ModelEmployee>();
									for(int j=0;j<empList.getPropertyCount();j++){
										ModelEmployee empTmp;
										SoapObject employee = (SoapObject) empList.getProperty(j);
										// An existing ModelEmployee with the same PIN is reused
										// and updated in place, so fields this loop does not set,
										// such as a token, survive a reload. Otherwise a new
										// record is created.
										empTmp = ModelEmployee.findEmpByPin(employee.getAttributeAsString("Pin"));
	    								if (empTmp == null) {
	    									empTmp = new ModelEmployee();
	    								}									    								
										empTmp.id = Long.parseLong(employee.getAttributeAsString("Id"));
										empTmp.name = employee.getAttributeAsString("Name");
										empTmp.role_id = Integer.parseInt(employee.getPropertyAsString("OriginalRoleId"));
										empTmp.role_name = employee.getPropertyAsString("OriginalRoleName");
										empTmp.pin = employee.getAttributeAsString("Pin");
										// IsLoggedIn is kept as the raw attribute string rather
										// than converted to a boolean.
										empTmp.isLoggedIn = employee.getAttributeAsString("IsLoggedIn");

										if (employee.hasProperty("BellmanAreasList")) {
											// Only non-empty, digit-only area ids are kept, so
											// malformed entries are dropped silently.
											SoapObject bellmanAreasArr = (SoapObject) employee.getProperty("BellmanAreasList");
											if (bellmanAreasArr != null) {
												ArrayList<Long> bellmanAreaIds = new ArrayList<>();
												for (int k = 0; k < bellmanAreasArr.getPropertyCount(); k++) {
													SoapObject bellman = (SoapObject) bellmanAreasArr.getProperty(k);
													if (bellman != null && bellman.hasProperty("Id")) {
														String areaId = bellman.getPropertyAsString("Id");
														if (!TextUtils.isEmpty(areaId) && TextUtils.isDigitsOnly(areaId)) {
															bellmanAreaIds.add(Long.parseLong(areaId));
														}
													}
												}
												empTmp.bellmanAreaIds = bellmanAreaIds;
											}
										}
										
										empArray.add(empTmp);
									}
									
									// The new employee list is stored before
									// setIsKeyControllerLoggedInKCArea runs, so that call works on
									// this list.
									CompanyData.setEmployees(empArray);
									CompanyData.setIsKeyControllerLoggedInKCArea();
								}
    	    					}
								
							if (addData.hasProperty("AddServices")){
								// Additional services require Id, Name, Badge, Price and
								// AddServicePriceType attributes. The service list is replaced
								// only when the section's status is SUCCESS.
								SoapObject getAddServicesInfo = (SoapObject) addData.getProperty("AddServices");
								ModelError errorAddServices = ModelError.getErrorByCode(Integer.parseInt(getAddServicesInfo.getPropertyAsString("StatusCode")));
								if(errorAddServices == ModelError.SUCCESS){
									SoapObject addServicesList = (SoapObject) getAddServicesInfo.getProperty("AddServicesList");
									ArrayList<ModelAdditionalService> addServices = new ArrayList<ModelAdditionalService>();
									for(int j=0;j<addServicesList.getPropertyCount();j++){
										SoapObject service = (SoapObject) addServicesList.getProperty(j);
										ModelAdditionalService addServiceTmp = new ModelAdditionalService();
										addServiceTmp.setServiceId(Long.parseLong(service.getAttributeAsString("Id")));
										addServiceTmp.setServiceName(service.getAttributeAsString("Name"));
										addServiceTmp.setServiceBadge(service.getAttributeAsString("Badge"));
										addServiceTmp.setPrice(Integer.parseInt(service.getAttributeAsString("Price")));
										addServiceTmp.setType(ModelAdditionalService.AdditionalServiceType.Companion.getTypeByCode(Integer.parseInt(service.getAttributeAsString("AddServicePriceType"))));
										if (service.hasAttribute("DictAddServiceType"))
										addServiceTmp.setTypeId(Long.parseLong(service.getAttributeAsString("DictAddServiceType")));
										if (service.hasAttribute("IsRecuring") && service.getAttribute("IsRecuring") != null  ){
											// IsRecuring is parsed as a byte, so it must be a
											// small integer when present.
											addServiceTmp.setRecuring(Byte.parseByte(service.getAttributeAsString("IsRecuring")));
										}
										// Every PriceCollection item must carry a numeric Value.
										// Name is optional.
										SoapObject priceCollection = (SoapObject) service.getPropertySafely("PriceCollection");
										ArrayList<ModelAdditionalService.PriceItem> items = new ArrayList<ModelAdditionalService.PriceItem>();
										for (int k=0; k < priceCollection.getPropertyCount(); k++){
											ModelAdditionalService.PriceItem tempItem = new ModelAdditionalService.PriceItem();
											SoapObject tmpPriceItem = (SoapObject) priceCollection.getProperty(k);
											tempItem.setValue(Integer.parseInt(tmpPriceItem.getPropertySafelyAsString("Value")));
											if (tmpPriceItem.hasProperty("Name") && tmpPriceItem.getProperty("Name") != null ){
												tempItem.setName(tmpPriceItem.getPropertyAsString("Name"));
											}
											items.add(tempItem);
										}
										addServiceTmp.setListPrices(items);
										addServices.add(addServiceTmp);
									}
									CompanyData.setAdditionalServiceList(addServices);
								}
							}
							
							if (addData.hasProperty("CompanyList")){
								// Companies are always reset. A missing section or a non-success
								// status stores an empty list instead of leaving the old one.
								SoapObject companies = (SoapObject) addData.getProperty("CompanyList");
								ModelError errorCompanies = ModelError.getErrorByCode(Integer.parseInt(companies.getPropertyAsString("StatusCode")));
								if(errorCompanies == ModelError.SUCCESS){
									SoapObject companyResult = (SoapObject) companies.getProperty("CompanyList");
									ArrayList<ModelCompany> companyList = new ArrayList<ModelCompany>();
									for(int j=0;j<companyResult.getPropertyCount();j++){
										SoapObject company = (SoapObject) companyResult.getProperty(j);
										ModelCompany companyTmp = new ModelCompany();
										companyTmp.setId(Long.parseLong(company.getPropertyAsString("Id")));
										companyTmp.setName(company.getPropertyAsString("Name"));
										Log.v("GetCompanyList", "company: " + companyTmp.getName() + " id:" + companyTmp.getId());
										companyList.add(companyTmp);
									}
									CompanyData.setCompanies(companyList);
								}else{
									CompanyData.setCompanies(new ArrayList<ModelCompany>());
								}
							}else{
								CompanyData.setCompanies(new ArrayList<ModelCompany>());
							} 
							
							if (addData.hasProperty("AddFields")){

								SoapObject Fields = (SoapObject) addData.getProperty("AddFields");
								ModelError errorFields = ModelError.getErrorByCode(Integer.parseInt(Fields.getPropertyAsString("StatusCode")));
								if(errorFields == ModelError.SUCCESS){
									SoapObject fieldsList = (SoapObject) Fields.getProperty("FieldsList");
									ArrayList<ModelCarField> fields = new ArrayList<ModelCarField>();
									for(int j=0;j<fieldsList.getPropertyCount();j++){
										SoapObject field = (SoapObject) fieldsList.getProperty(j);
										ModelCarField fieldTmp = new ModelCarField();
										fieldTmp.setAddFieldsId(Long.parseLong(field.getAttributeAsString("AddFieldsId")));
										fieldTmp.setFieldName(field.getAttributeAsString("FieldName"));
										fieldTmp.setFieldLenght(field.getAttributeAsString("FieldLength"));
										// IsRequired is read with the safe accessor, so a missing
										// attribute gives a non-required field.
										fieldTmp.setRequired(field.getAttributeSafelyAsString("IsRequired").equals("1"));
										fieldTmp.setOrderNumber(Integer.parseInt(field.getAttributeAsString("OrderNumber")));
										
										//DictAddFieldShowType
										
										if (field.hasAttribute("DictAddFieldShowType")){
											// Look-up-and-narrow is enabled only when
											// DictAddFieldShowType is 2, and search only when
											// IsSearchEnabled is 1.
											fieldTmp.setLookUpAndNarrow(Integer.parseInt(field.getAttributeAsString("DictAddFieldShowType")) == 2);
										}
										
										if (field.hasAttribute("IsSearchEnabled")){
											fieldTmp.setSearchable(Integer.parseInt(field.getAttributeAsString("IsSearchEnabled")) == 1 );
										}
										if (field.hasProperty("LocalizedDictId") && field.getProperty("LocalizedDictId") != null){
											fieldTmp.setLocalizedDictId(Long.parseLong(field.getPropertySafelyAsString("LocalizedDictId")));
										}
										
										// orderToSend is the field's position in the server list,
										// independent of its display OrderNumber. For example, the
										// third field gets 2 whatever its OrderNumber is.
										fieldTmp.setOrderToSend(j);
										fieldTmp.setFieldType(field.getAttributeAsString("AdditionalFieldsType"));
										// CustomList fields carry their allowed values. Each value
										// inherits the field's localized dictionary id and is
										// sorted after loading.
										if (fieldTmp.getFieldType().equals("CustomList")){
											SoapObject customValues = (SoapObject) field.getProperty("AddFieldCustomValuesList");
											for (int k=0; k<customValues.getPropertyCount(); k++) {
												CustomList custom = new CustomList();
												SoapObject customSoap = (SoapObject) customValues.getProperty(k);
												custom.setValue(customSoap.getAttributeAsString("Value"));
												custom.setLocalizedDictId(fieldTmp.getLocalizedDictId());
												custom.setOrderNumber(Integer.parseInt(customSoap.getAttributeAsString("OrderNumber")));
												custom.setAdditionalValue(customSoap.getPropertySafelyAsString("AdditionalValue"));
												// An AdditionalValue of "anyType{}" or an empty
												// string is normalised to null.
												if (custom.getAdditionalValue().equals("anyType{}") || (custom.getAdditionalValue() != null && custom.getAdditionalValue().length() == 0)){
													custom.setAdditionalValue(null);
												}

												// LocalizedDictItemId is set only when non-empty,
												// and it must then be numeric.
												String localizedId = customSoap.getPropertySafelyAsString("LocalizedDictItemId");
												if (localizedId != null && localizedId.length() > 0){
													custom.setLocalizedDictItemId(Long.parseLong(localizedId));
												}
												custom.setDefault(customSoap.getAttributeSafelyAsString("IsDefault").equals("1"));
												fieldTmp.getCustomList().add(custom);
											}
											fieldTmp.sortCustomList();
										}
										
										// A CustomList field with no values is logged and dropped,
										// so it never reaches CompanyData.
										if (fieldTmp.getFieldType().equals("CustomList") && fieldTmp.getCustomList().size() == 0){
											Log.e(TAG, "Error CustomList field " + fieldTmp.getFieldName() + " with 0 items");
										}else{
											fields.add(fieldTmp);
										}
									}
									CompanyData.setCarFields(fields);
								}
	    					}
							
							if (addData.hasProperty("PaymentDefinitions")){
								// Each payment definition requires many numeric properties, read
								// without presence checks. One missing value fails the whole
								// login. Parsed entries are appended to the payments field.
								SoapObject paymentDefs = (SoapObject) addData.getProperty("PaymentDefinitions");
								SoapObject collection = (SoapObject) paymentDefs.getProperty("PaymentDefCollections");
								for(int j=0;j<collection.getPropertyCount();j++){
									SoapObject payment = (SoapObject) collection.getProperty(j);
									ModelPayment paymentTmp = new ModelPayment();
									paymentTmp.setName(payment.getPropertySafelyAsString("Name"));
									paymentTmp.setPaymentType(Integer.parseInt(payment.getPropertySafelyAsString("DictCarPaymentType")));
									paymentTmp.setTipEnabled(Integer.parseInt(payment.getPropertySafelyAsString("IsTipEnabled")));
									paymentTmp.setCashEnabled(Integer.parseInt(payment.getPropertySafelyAsString("IsCashEnabled")));
									paymentTmp.setPaidInFull(Integer.parseInt(payment.getPropertySafelyAsString("IsPaidInFull")));
									paymentTmp.setIsReceipt(Integer.parseInt(payment.getPropertySafelyAsString("IsReceipt")));
									//AllowPreAuthTransactions
									if (payment.hasProperty("AllowPreAuthTransactions") && payment.getProperty("AllowPreAuthTransactions") != null){
										paymentTmp.setAllowPreAuthTransactions(Integer.parseInt(payment.getPropertySafelyAsString("AllowPreAuthTransactions")) == 1);
									}
									//PreAuthTransactionFactor
									if (payment.hasProperty("PreAuthTransactionFactor") && payment.getProperty("PreAuthTransactionFactor") != null){
										paymentTmp.setPreAuthTransactionFactor(Integer.parseInt(payment.getPropertyAsString("PreAuthTransactionFactor")));
									}								
									paymentTmp.setShowWhenBalanceIsZero(Integer.parseInt(payment.getPropertySafelyAsString("ShowWhenBalanceIsZero")));
									paymentTmp.setValidation(Integer.parseInt(payment.getPropertySafelyAsString("IsValidation")));
									paymentTmp.setRequireEmployee(Integer.parseInt(payment.getPropertySafelyAsString("IsRequireEmployee")));
									paymentTmp.setIconId(Integer.parseInt(payment.getPropertySafelyAsString("IconId")));
									paymentTmp.setPaymentVisibility(ModelPayment.PaymentVisibility.getPaymentVisibilityByCode(Integer.parseInt(payment.getPropertySafelyAsString("DictPaymentAvailableOn"))));
									// Payment type 3 is always hidden by forcing visibility to
									// NEVER, whatever DictPaymentAvailableOn says.
									if (paymentTmp.getPaymentType() == 3){
										paymentTmp.setPaymentVisibility(ModelPayment.PaymentVisibility.NEVER);
									}
									paymentTmp.setId(Long.parseLong(payment.getPropertySafelyAsString("Id")));
									
									paymentTmp.setFullPaymentType(ModelPayment.FullPaymentType.getTypeByCode(Integer.parseInt(payment.getPropertySafelyAsString("DictPaymentAmountDiff"))));
									// IsSwipeEnable is parsed as an integer, so only 1 enables
									// swiping and a missing value aborts the login.
									if(Integer.parseInt(payment.getPropertyAsString("IsSwipeEnable")) == 1){
										paymentTmp.setSwipeEnable(Boolean.TRUE);
									}else{
										paymentTmp.setSwipeEnable(Boolean.FALSE);
									}

									int suggestedTipType = Integer.parseInt(payment.getPropertySafelyAsString("DictPaymentSuggestedTipType"));

									// Suggested tip type: 0 is OFF, 1 PERCENT, 2 FIXED. Any other
									// number falls back to OFF.
									switch (suggestedTipType) {
										case 0:
											paymentTmp.setSuggestedTipType(ModelPayment.SUGGESTED_TIP_TYPE.OFF);
											break;
										case 1:
											paymentTmp.setSuggestedTipType(ModelPayment.SUGGESTED_TIP_TYPE.PERCENT);
											break;
										case 2:
											paymentTmp.setSuggestedTipType(ModelPayment.SUGGESTED_TIP_TYPE.FIXED);
											break;
										default:
											paymentTmp.setSuggestedTipType(ModelPayment.SUGGESTED_TIP_TYPE.OFF);
											break;
									}
									//DisableSignature
									if (payment.hasProperty("DisableSignature") && payment.getProperty("DisableSignature") != null){
										paymentTmp.setSignatureDisabled(Integer.parseInt(payment.getPropertySafelyAsString("DisableSignature")) == 1);
									}
									
									// The three suggested tips become null when their property is
									// null. The default option falls back to 0 in that case.
									Integer[] suggestedTips = new Integer[3];
									suggestedTips[0] = payment.getProperty("TipSuggestedOne") != null ? Integer.valueOf(Integer.parseInt(payment.getPropertySafelyAsString("TipSuggestedOne"))) : null;
									suggestedTips[1] = payment.getProperty("TipSuggestedTwo") != null ? Integer.valueOf(Integer.parseInt(payment.getPropertySafelyAsString("TipSuggestedTwo"))) : null;
									suggestedTips[2] = payment.getProperty("TipSuggestedThree")!= null ? Integer.valueOf(Integer.parseInt(payment.getPropertySafelyAsString("TipSuggestedThree"))) : null;
									paymentTmp.setSuggestedTips(suggestedTips);
									paymentTmp.setDefaultSuggestedTip(payment.getProperty("TipDefaultSuggestedOption") != null ? Integer.parseInt(payment.getPropertySafelyAsString("TipDefaultSuggestedOption")) : 0);
									
									// In this section CouponList is required, and each coupon
									// needs Id, Name and TAG. PartnerId is applied only when
									// non-empty.
									SoapObject couponList = (SoapObject) payment.getProperty("CouponList");
										for(int k=0;k<couponList.getPropertyCount();k++){
											
											SoapObject coupon = (SoapObject) couponList.getProperty(k);
											ModelCoupon tmpCoupon = new ModelCoupon();
											tmpCoupon.setId(Long.parseLong(coupon.getPropertyAsString("Id")));
											tmpCoupon.setName(coupon.getPropertyAsString("Name"));			
											tmpCoupon.setTag(coupon.getPropertyAsString("TAG"));
											if (coupon.getPropertySafelyAsString("PartnerId").length() > 0)
											tmpCoupon.setPartnerId(Long.parseLong(coupon.getPropertySafelyAsString("PartnerId")));
											if (coupon.hasProperty("AddFieldsList")){
												// A coupon's own additional fields keep the server
												// order. IsRequired is set only when present.
												SoapObject addFieldsList = (SoapObject) coupon.getPropertySafely("AddFieldsList");
												ArrayList<ModelCarField> tempFields = new ArrayList<ModelCarField>();
												for (int u=0; u<addFieldsList.getPropertyCount(); u++){
													SoapObject tempSoap = (SoapObject) addFieldsList.getProperty(u);
													Log.v(METHOD_NAME, u +": Field name: " + tempSoap.getAttributeAsString("FieldName") + " field lenght:" + tempSoap.getAttributeAsString("FieldLength") + " AdditionalFieldsType:" + tempSoap.getAttributeAsString("AdditionalFieldsType") );
													ModelCarField field = new ModelCarField();
													field.setAddFieldsId(Long.parseLong(tempSoap.getAttributeAsString("AddFieldsId")));
													field.setFieldName(tempSoap.getAttributeAsString("FieldName"));
													field.setFieldLenght(tempSoap.getAttributeAsString("FieldLength"));
													if (tempSoap.hasAttribute("IsRequired") && tempSoap.getAttribute("IsRequired") != null){
														field.setRequired(tempSoap.getAttributeSafelyAsString("IsRequired").equals("1"));
													}
													field.setOrderNumber(Integer.parseInt(tempSoap.getAttributeAsString("OrderNumber")));
													field.setOrderToSend(u);
													field.setFieldType(tempSoap.getAttributeAsString("AdditionalFieldsType"));
													Log.v(METHOD_NAME, u +": Field2 name: " + field.getFieldName() + " field lenght:" + field.getFieldLenght() + " AdditionalFieldsType:" + field.getFieldType() );
													tempFields.add(field);
												}
												Log.v(METHOD_NAME, tmpCoupon.getName() + " couponFields:" + tempFields.size());
												tmpCoupon.setAddFields(tempFields);
											}
											paymentTmp.addListCoupons(tmpCoupon);
										}										
									// Partners are derived from the coupons added above, so this
									// call must come after the coupon loop.
									paymentTmp.generatePartnersList();
									// AddFieldsList is required for every payment. The custom-list
									// values here carry no localized ids and are not sorted,
									// unlike the top-level car fields.
									SoapObject Fields = (SoapObject) payment.getProperty("AddFieldsList");
									ArrayList<ModelCarField> fields = new ArrayList<ModelCarField>();
									for(int u=0;u<Fields.getPropertyCount();u++){
										SoapObject field = (SoapObject) Fields.getProperty(u);
										
										Log.v(METHOD_NAME, u +": Field name: " + field.getAttributeAsString("FieldName") + " field lenght:" + field.getAttributeAsString("FieldLength") + " AdditionalFieldsType:" + field.getAttributeAsString("AdditionalFieldsType") );
										ModelCarField fieldTmp = new ModelCarField();
										fieldTmp.setAddFieldsId(Long.parseLong(field.getAttributeAsString("AddFieldsId")));
										fieldTmp.setFieldName(field.getAttributeAsString("FieldName"));
										fieldTmp.setFieldLenght(field.getAttributeAsString("FieldLength"));										
										fieldTmp.setOrderNumber(Integer.parseInt(field.getAttributeAsString("OrderNumber")));
										
										fieldTmp.setOrderToSend(u);
										fieldTmp.setFieldType(field.getAttributeAsString("AdditionalFieldsType"));
										if (fieldTmp.getFieldType().equals("CustomList")){
											SoapObject customValues = (SoapObject) field.getProperty("AddFieldCustomValuesList");
											for (int k=0; k<customValues.getPropertyCount(); k++) {
												CustomList custom = new CustomList();
												SoapObject customSoap = (SoapObject) customValues.getProperty(k);
												custom.setValue(customSoap.getAttributeAsString("Value"));
												custom.setOrderNumber(Integer.parseInt(customSoap.getAttributeAsString("OrderNumber")));
												fieldTmp.getCustomList().add(custom);
											}
										}
										
										// As with car fields, an empty CustomList field is logged
										// and left out.
										if (fieldTmp.getFieldType().equals("CustomList") && fieldTmp.getCustomList().size() == 0){
											Log.v(METHOD_NAME, "Error CustomList " + fieldTmp.getFieldName() + " with 0 items");
										}else{
											fields.add(fieldTmp);
										}
									}
									
									paymentTmp.setAddFields(fields);
									
									if (payment.hasProperty("IsMoneyPayment") && payment.getProperty("IsMoneyPayment") != null){
										paymentTmp.setMoneyPayment(payment.getPropertyAsString("IsMoneyPayment").equals("1"));
									}
									
									// The convenience-fee lookup id is used only when it is digits
									// only.
									if (payment.hasProperty("VALConvenienceFeeLookupId") && payment.getProperty("VALConvenienceFeeLookupId") != null
											&& TextUtils.isDigitsOnly(payment.getPropertyAsString("VALConvenienceFeeLookupId"))){
										paymentTmp.setConvenienceFeeLookupTableId(Long.parseLong(payment.getPropertyAsString("VALConvenienceFeeLookupId")));
									}
									
									payments.add(paymentTmp);
								}
	    					}
							if (addData.hasProperty("CouponPaymentDefinitions")){
								// Standalone coupon definitions are added to CompanyData one by
								// one through addCoupon, not collected into a list here.
								SoapObject paymentDefs = (SoapObject) addData.getProperty("CouponPaymentDefinitions");
								Log.v(TAG, paymentDefs.toString());
								for(int j=0;j<paymentDefs.getPropertyCount();j++){
									SoapObject payment = (SoapObject) paymentDefs.getProperty(j);
									ModelCoupon paymentTmp = new ModelCoupon();
									paymentTmp.setId(Long.parseLong(payment.getPropertyAsString("Id")));
									paymentTmp.setName(payment.getPropertyAsString("Name"));		

									if (payment.hasProperty("DiscountTimeValue") && payment.getProperty("DiscountTimeValue") != null){
										// DiscountTimeValue is given in minutes and stored in
										// milliseconds. For example, 30 becomes 30 × 60 × 1000 =
										// 1800000.
										paymentTmp.setDiscountTime(Integer.parseInt(payment.getPropertySafelyAsString("DiscountTimeValue"))*60*1000);
									}

									if (payment.hasProperty("UseOnlyOneTime") && payment.getProperty("UseOnlyOneTime") != null){
										paymentTmp.setOneTimeUseOnly(Integer.parseInt(payment.getPropertySafelyAsString("UseOnlyOneTime")) == 1);
									}
									
									// Empty PartnerId and AddServiceId values are skipped.
									// Non-empty ones must be numeric.
									if (payment.getPropertySafelyAsString("PartnerId").length() > 0)
										paymentTmp.setPartnerId(Long.parseLong(payment.getPropertySafelyAsString("PartnerId")));
									// IsPaidInFull, DictPaymentAmountDiff, DiscountValue and
									// PartnerCost are required and numeric.
									paymentTmp.setPaidInFull(Integer.parseInt(payment.getPropertyAsString("IsPaidInFull")));
									paymentTmp.setDictPaymentAmountDiff(ModelPayment.FullPaymentType.getTypeByCode(Integer.parseInt(payment.getPropertySafelyAsString("DictPaymentAmountDiff"))));
									
									//AddServiceId
									if (payment.getPropertySafelyAsString("AddServiceId").length() > 0)
										paymentTmp.setAddServiceId(Long.parseLong(payment.getPropertySafelyAsString("AddServiceId")));
									
									paymentTmp.setDiscountValue(Integer.parseInt(payment.getPropertyAsString("DiscountValue")));
									paymentTmp.setPartnerCost(Integer.parseInt(payment.getPropertyAsString("PartnerCost")));
									
									// PartnerName is stored only when it is neither empty nor the
									// empty-element marker.
									if (payment.getPropertySafelyAsString("PartnerName").length() > 0 &&  !payment.getPropertySafelyAsString("PartnerName").equals("anyType{}")){
										paymentTmp.setPartnerName(payment.getPropertyAsString("PartnerName"));
									}
									
									// DictCouponType
									if (payment.hasProperty("DictCouponType") && payment.getProperty("DictCouponType") != null){
										// The coupon type and the optional pricing,
										// parking-minute, photo and hotel-guest settings are
										// applied only when present and non-null.
										paymentTmp.setType(ModelCoupon.COUPON_TYPE.Companion.getCouponTypeById(Integer.parseInt(payment.getPropertySafelyAsString("DictCouponType"))));
									}
									
									if (payment.hasProperty("VALPricingDefId") && payment.getProperty("VALPricingDefId") != null){
										paymentTmp.setPricingId(Long.parseLong(payment.getPropertySafelyAsString("VALPricingDefId")));
									}
									
									if (payment.hasProperty("ParkFromMinute") && payment.getProperty("ParkFromMinute") != null){
										paymentTmp.setParkFromMinute(Long.parseLong(payment.getPropertySafelyAsString("ParkFromMinute")));
									}
									
									if (payment.hasProperty("ParkToMinute") && payment.getProperty("ParkToMinute") != null){
										paymentTmp.setParkToMinute(Long.parseLong(payment.getPropertySafelyAsString("ParkToMinute")));
									}
									
									//IsFotoRequired
									if (payment.hasProperty("IsFotoRequired") && payment.getProperty("IsFotoRequired") != null){
										paymentTmp.setPhotoRequired(Integer.parseInt(payment.getPropertySafelyAsString("IsFotoRequired")) == 1);
									}

									//IsExcludeHotelGuest
									if (payment.hasProperty("IsExcludeHotelGuest") && payment.getProperty("IsExcludeHotelGuest") != null){
										paymentTmp.setExcludeHotelGuests(Integer.parseInt(payment.getPropertySafelyAsString("IsExcludeHotelGuest")) == 1);
									}
									
									Log.v("COUPON", "login " + paymentTmp.getPricingId());
									CompanyData.addCoupon(paymentTmp);
								}
	    					}
							
							if (addData.hasProperty("Configuration")){
								// Configuration must contain CurrentEnableCarRequest, and only "1"
								// turns it on.
								SoapObject configuration = (SoapObject) addData.getProperty("Configuration");
								currentEnableCarRequest = configuration.getPropertyAsString("CurrentEnableCarRequest").equals("1");
								if (configuration.hasProperty("DictCarRequestOption")){
									// A malformed car-request option is logged and leaves the
									// option at its previous value, which is 0 for a new task.
									try{
										carRequestOption = Integer.parseInt(configuration.getPropertySafelyAsString("DictCarRequestOption"));
									} catch(Exception e){
										e.printStackTrace();
									}
								}
								
								if (configuration.hasProperty("OffCarRequestCount")){
									// When the element is present but null, the counts fall back
									// to 7 (off) and 3 (on). When it is absent, they stay 0.
									offCarRequestCount = configuration.getProperty("OffCarRequestCount") == null ? 7 : Integer.parseInt(configuration.getPropertySafelyAsString("OffCarRequestCount"));
								}
								
								if (configuration.hasProperty("OnCarRequestCount")){
									onCarRequestCount = configuration.getProperty("OnCarRequestCount") == null ? 3 : Integer.parseInt(configuration.getPropertySafelyAsString("OnCarRequestCount"));
								}
								
								//enableEditCarRequestConfig
								if (configuration.hasProperty("EnableEditCarRequestConfig")){
									enableEditCarRequestConfig = Integer.parseInt(configuration.getPropertySafelyAsString("EnableEditCarRequestConfig")) == 1;
								}

								// Without DictHonkNotificationType, the honk notification type
								// falls back to ONLY_KEY_CONTROLLER.
								if (configuration.hasProperty("DictHonkNotificationType")){
									CompanyData.setHonkNotificationType(CompanyData.HONK_NOTIFICATION_TYPE.getHonkTypeByValue(Integer.parseInt(configuration.getPropertyAsString("DictHonkNotificationType"))));
								}else{
									CompanyData.setHonkNotificationType(CompanyData.HONK_NOTIFICATION_TYPE.ONLY_KEY_CONTROLLER);
								}
								if (configuration.hasProperty("HonkStartWith")){
									CompanyData.setHonkIfSpotStartsWith(configuration.getPropertyAsString("HonkStartWith"));
								}
								if (configuration.hasProperty("AreasHonkingConfiguration") && configuration.getProperty("AreasHonkingConfiguration") != null){
									SoapObject areasHonkingConfig = (SoapObject) configuration.getProperty("AreasHonkingConfiguration");
									ArrayList<ModelHonkConfig> honkConfigs = new ArrayList<ModelHonkConfig>();
									// Each area honk config needs VALAreaId and
									// DictHonkNotificationType. A missing HonkStartWith becomes an
									// empty prefix.
									if (areasHonkingConfig.getPropertyCount() != 0){
										for (int j=0; j<areasHonkingConfig.getPropertyCount(); j++){
											SoapObject honkConfig = (SoapObject) areasHonkingConfig.getProperty(j);
											if (honkConfig != null){
												ModelHonkConfig tempConfig = new ModelHonkConfig();
												tempConfig.setAreaId(Long.parseLong(honkConfig.getPropertyAsString("VALAreaId")));
												if (honkConfig.hasProperty("HonkStartWith")){
													tempConfig.setHonkSpotStartsWith(honkConfig.getPropertyAsString("HonkStartWith"));
												}else{
													tempConfig.setHonkSpotStartsWith("");
												}
												tempConfig.setType(CompanyData.HONK_NOTIFICATION_TYPE.getHonkTypeByValue(Integer.parseInt(honkConfig.getPropertyAsString("DictHonkNotificationType"))));
												honkConfigs.add(tempConfig);
											}
										}
									}
									// The per-area list is stored whenever the section is present
									// and non-null, even when empty.
									CompanyData.setKeyControllerAreasHonkConfig(honkConfigs);
								}
							}


							if (addData.hasProperty("CorporationPayments")){
								// Corporation payment definitions are appended to paymentsAll and
								// published through CompanyData.setPaymentsAll on success.
								SoapObject paymentDefs = (SoapObject) addData.getProperty("CorporationPayments");
								Log.v(TAG, paymentDefs.toString());
								for(int j=0;j<paymentDefs.getPropertyCount();j++){
									SoapObject payment = (SoapObject) paymentDefs.getProperty(j);
									ModelPayment paymentTmp = new ModelPayment();
									paymentTmp.setName(payment.getPropertySafelyAsString("Name"));
									paymentTmp.setPaymentType(Integer.parseInt(payment.getPropertySafelyAsString("DictCarPaymentType")));
									paymentTmp.setTipEnabled(Integer.parseInt(payment.getPropertySafelyAsString("IsTipEnabled")));
									paymentTmp.setCashEnabled(Integer.parseInt(payment.getPropertySafelyAsString("IsCashEnabled")));
									paymentTmp.setPaidInFull(Integer.parseInt(payment.getPropertySafelyAsString("IsPaidInFull")));
									paymentTmp.setIsReceipt(Integer.parseInt(payment.getPropertySafelyAsString("IsReceipt")));
									paymentTmp.setValidation(Integer.parseInt(payment.getPropertySafelyAsString("IsValidation")));
									paymentTmp.setRequireEmployee(Integer.parseInt(payment.getPropertySafelyAsString("IsRequireEmployee")));
									paymentTmp.setIconId(Integer.parseInt(payment.getPropertySafelyAsString("IconId")));
									//AllowPreAuthTransactions
									if (payment.hasProperty("AllowPreAuthTransactions") && payment.getProperty("AllowPreAuthTransactions") != null){
										paymentTmp.setAllowPreAuthTransactions(Integer.parseInt(payment.getPropertySafelyAsString("AllowPreAuthTransactions")) == 1);
									}
									//PreAuthTransactionFactor
									if (payment.hasProperty("PreAuthTransactionFactor") && payment.getProperty("PreAuthTransactionFactor") != null){
										paymentTmp.setPreAuthTransactionFactor(Integer.parseInt(payment.getPropertyAsString("PreAuthTransactionFactor")));
									}
									paymentTmp.setPaymentVisibility(ModelPayment.PaymentVisibility.getPaymentVisibilityByCode(Integer.parseInt(payment.getPropertySafelyAsString("DictPaymentAvailableOn"))));

									// A null DictPaymentConveniencePaidBy counts as 0. The stored
									// paid-by-customer flag ends up true only when the server
									// value is non-zero.
									boolean conveniencePaidByCustomer = (payment.getProperty("DictPaymentConveniencePaidBy") == null ? 0 : Integer.parseInt(payment.getPropertySafelyAsString("DictPaymentConveniencePaidBy"))) == 0;
									paymentTmp.setConveniencePaidByCustomer(!conveniencePaidByCustomer);

									int type = payment.getProperty("DictPaymentConvenienceType") == null ? 0 : Integer.parseInt(payment.getPropertySafelyAsString("DictPaymentConvenienceType"));

									// Convenience fee type: 0 is NO_FEE, 1 PERCENT, 2 FLAT, 3
									// FLAT_PERCENT, 4 LOOKUP_TABLE. Any other number falls back to
									// NO_FEE.
									switch (type) {
										case 0:
											paymentTmp.setConvenienceType(ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE);
											break;
										case 1:
											paymentTmp.setConvenienceType(ModelPayment.CONVENIENCE_FEE_TYPE.PERCENT);
											break;
										case 2:
											paymentTmp.setConvenienceType(ModelPayment.CONVENIENCE_FEE_TYPE.FLAT);
											break;
										case 3:
											paymentTmp.setConvenienceType(ModelPayment.CONVENIENCE_FEE_TYPE.FLAT_PERCENT);
											break;
										case 4:
											paymentTmp.setConvenienceType(ModelPayment.CONVENIENCE_FEE_TYPE.LOOKUP_TABLE);
											break;
										default:
											paymentTmp.setConvenienceType(ModelPayment.CONVENIENCE_FEE_TYPE.NO_FEE);
											break;
									}
									// Each convenience amount defaults to 0 when its property is
									// null, so unconfigured fees add nothing.
									paymentTmp.setConveniencePercentage(payment.getProperty("PercentageConvenience") == null ? 0 : Integer.parseInt(payment.getPropertySafelyAsString("PercentageConvenience")));
									paymentTmp.setFlatFeeConvenience(payment.getProperty("FlatFeeConvenience") == null ? 0 : Integer.parseInt(payment.getPropertySafelyAsString("FlatFeeConvenience")));
									paymentTmp.setRoundUpConvenienceValue(payment.getProperty("RoundUpConvenienceValue") == null ? 0 : Integer.parseInt(payment.getPropertySafelyAsString("RoundUpConvenienceValue")));
									paymentTmp.setLookupTableFixedFeeConvenience(payment.getProperty("LookupTableFixedFeeConvenience") == null ? 0 : Integer.parseInt(payment.getPropertySafelyAsString("LookupTableFixedFeeConvenience")));
									paymentTmp.setPercentageConvenienceNotLess(payment.getProperty("PercentageConvenienceNotLess") == null ? 0 : Integer.parseInt(payment.getPropertySafelyAsString("PercentageConvenienceNotLess")));
									
									if (paymentTmp.getPaymentType() == 3){
										paymentTmp.setPaymentVisibility(ModelPayment.PaymentVisibility.NEVER);
									}								
									
									if (payment.hasProperty("DisableSignature") && payment.getProperty("DisableSignature") != null){
										paymentTmp.setSignatureDisabled(Integer.parseInt(payment.getPropertySafelyAsString("DisableSignature")) == 1);
									}
									paymentTmp.setFullPaymentType(ModelPayment.FullPaymentType.getTypeByCode(Integer.parseInt(payment.getPropertySafelyAsString("DictPaymentAmountDiff"))));
									paymentTmp.setAccountPaymentDefId(Long.parseLong(payment.getPropertySafelyAsString("AccountPaymentDefId")));
									// Only active definitions are marked active and receive their
									// Id, and only if the Id is non-empty. Inactive ones keep the
									// model's default id.
									if(Integer.parseInt(payment.getPropertySafelyAsString("IsActive")) == 1){
										paymentTmp.setActive(true);
										if (payment.getPropertySafelyAsString("Id").length() > 0)
											paymentTmp.setId(Long.parseLong(payment.getPropertySafelyAsString("Id")));
									}

									paymentTmp.setShowWhenBalanceIsZero(Integer.parseInt(payment.getPropertySafelyAsString("ShowWhenBalanceIsZero")));

									// A swipe-enabled payment marks the card swiper as needed only
									// when it is also active.
									if(Integer.parseInt(payment.getPropertyAsString("IsSwipeEnable")) == 1){
										paymentTmp.setSwipeEnable(Boolean.TRUE);
										if (paymentTmp.isActive()){
											CompanyData.setSwiperNeeded(true);
										}
									} else {
										paymentTmp.setSwipeEnable(Boolean.FALSE);
									}

									int suggestedTipType = Integer.parseInt(payment.getPropertySafelyAsString("DictPaymentSuggestedTipType").toString());
									switch (suggestedTipType) {
										case 0:
											paymentTmp.setSuggestedTipType(ModelPayment.SUGGESTED_TIP_TYPE.OFF);
											break;
										case 1:
											paymentTmp.setSuggestedTipType(ModelPayment.SUGGESTED_TIP_TYPE.PERCENT);
											break;
										case 2:
											paymentTmp.setSuggestedTipType(ModelPayment.SUGGESTED_TIP_TYPE.FIXED);
											break;
										default:
											paymentTmp.setSuggestedTipType(ModelPayment.SUGGESTED_TIP_TYPE.OFF);
											break;
									}

									Integer[] suggestedTips = new Integer[3];
									suggestedTips[0] = payment.getProperty("TipSuggestedOne") != null ? Integer.valueOf(Integer.parseInt(payment.getPropertySafelyAsString("TipSuggestedOne"))) : null;
									suggestedTips[1] = payment.getProperty("TipSuggestedTwo") != null ? Integer.valueOf(Integer.parseInt(payment.getPropertySafelyAsString("TipSuggestedTwo"))) : null;
									suggestedTips[2] = payment.getProperty("TipSuggestedThree")!= null ? Integer.valueOf(Integer.parseInt(payment.getPropertySafelyAsString("TipSuggestedThree"))) : null;
									paymentTmp.setSuggestedTips(suggestedTips);
									paymentTmp.setDefaultSuggestedTip(payment.getProperty("TipDefaultSuggestedOption") != null ? Integer.parseInt(payment.getPropertySafelyAsString("TipDefaultSuggestedOption")) : 0);
									

									// Here CouponList is optional, and each coupon also needs a
									// numeric DictPaymentAmountDiff.
									if (payment.hasProperty("CouponList")){
										SoapObject couponList = (SoapObject) payment.getProperty("CouponList");
										for(int k=0;k<couponList.getPropertyCount();k++){
											
											SoapObject coupon = (SoapObject) couponList.getProperty(k);
											ModelCoupon tmpCoupon = new ModelCoupon();
											tmpCoupon.setId(Long.parseLong(coupon.getPropertyAsString("Id")));
											tmpCoupon.setName(coupon.getPropertyAsString("Name"));			
											tmpCoupon.setTag(coupon.getPropertyAsString("TAG"));
											if (coupon.getPropertySafelyAsString("PartnerId").length() > 0)
												tmpCoupon.setPartnerId(Long.parseLong(coupon.getPropertySafelyAsString("PartnerId")));
											
											tmpCoupon.setDictPaymentAmountDiff(ModelPayment.FullPaymentType.getTypeByCode(Integer.parseInt(coupon.getPropertySafelyAsString("DictPaymentAmountDiff"))));
											
											if (coupon.hasProperty("AddFieldsList")){
												SoapObject addFieldsList = (SoapObject) coupon.getPropertySafely("AddFieldsList");
												ArrayList<ModelCarField> tempFields = new ArrayList<ModelCarField>();
												for (int u=0; u<addFieldsList.getPropertyCount(); u++){
													SoapObject tempSoap = (SoapObject) addFieldsList.getProperty(u);
													ModelCarField field = new ModelCarField();
													field.setAddFieldsId(Long.parseLong(tempSoap.getAttributeAsString("AddFieldsId")));
													field.setFieldName(tempSoap.getAttributeAsString("FieldName"));
													field.setFieldLenght(tempSoap.getAttributeAsString("FieldLength"));
													if (tempSoap.hasAttribute("IsRequired") && tempSoap.getAttribute("IsRequired") != null){
														field.setRequired(tempSoap.getAttributeSafelyAsString("IsRequired").equals("1"));
													}
													field.setOrderNumber(Integer.parseInt(tempSoap.getAttributeAsString("OrderNumber")));
													field.setOrderToSend(u);
													field.setFieldType(tempSoap.getAttributeAsString("AdditionalFieldsType"));
													tempFields.add(field);
												}
												Log.v(METHOD_NAME, tmpCoupon.getName() + " couponFields:" + tempFields.size());
												tmpCoupon.setAddFields(tempFields);
											}
											// The payment keeps the coupon object returned by
											// addCouponWOPricingUpdate, which may be an instance
											// CompanyData already holds rather than tmpCoupon.
											paymentTmp.addListCoupons(CompanyData.addCouponWOPricingUpdate(tmpCoupon));
										}										
										paymentTmp.generatePartnersList();
									}
									// AddFieldsList is required for every corporation payment, as
									// in PaymentDefinitions.
									SoapObject Fields = (SoapObject) payment.getProperty("AddFieldsList");
									ArrayList<ModelCarField> fields = new ArrayList<ModelCarField>();
									for(int u=0;u<Fields.getPropertyCount();u++){
										SoapObject field = (SoapObject) Fields.getProperty(u);
										
										ModelCarField fieldTmp = new ModelCarField();
										fieldTmp.setAddFieldsId(Long.parseLong(field.getAttributeAsString("AddFieldsId")));
										fieldTmp.setFieldName(field.getAttributeAsString("FieldName"));
										fieldTmp.setFieldLenght(field.getAttributeAsString("FieldLength"));										
										fieldTmp.setOrderNumber(Integer.parseInt(field.getAttributeAsString("OrderNumber")));
										
										fieldTmp.setOrderToSend(u);
										fieldTmp.setFieldType(field.getAttributeAsString("AdditionalFieldsType"));
										if (fieldTmp.getFieldType().equals("CustomList")){
											SoapObject customValues = (SoapObject) field.getProperty("AddFieldCustomValuesList");
											for (int k=0; k<customValues.getPropertyCount(); k++) {
												CustomList custom = new CustomList();
												SoapObject customSoap = (SoapObject) customValues.getProperty(k);
												custom.setValue(customSoap.getAttributeAsString("Value"));
												custom.setOrderNumber(Integer.parseInt(customSoap.getAttributeAsString("OrderNumber")));
												fieldTmp.getCustomList().add(custom);
											}
										}
										
										if (fieldTmp.getFieldType().equals("CustomList") && fieldTmp.getCustomList().size() == 0){
											Log.v(METHOD_NAME, "Error CustomList " + fieldTmp.getFieldName() + " with 0 items");
										}else{
											fields.add(fieldTmp);
										}
									}
									
									paymentTmp.setAddFields(fields);
									
									if (payment.hasProperty("IsMoneyPayment") && payment.getProperty("IsMoneyPayment") != null){
										paymentTmp.setMoneyPayment(payment.getPropertyAsString("IsMoneyPayment").equals("1"));
									}
									
									if (payment.hasProperty("VALConvenienceFeeLookupId") && payment.getProperty("VALConvenienceFeeLookupId") != null
											&& TextUtils.isDigitsOnly(payment.getPropertyAsString("VALConvenienceFeeLookupId"))){
										paymentTmp.setConvenienceFeeLookupTableId(Long.parseLong(payment.getPropertyAsString("VALConvenienceFeeLookupId")));
									}
									
									paymentsAll.add(paymentTmp);
								}
							}
									
							// Taxes, pricing links and service links are read in that order. The
							// links are only recorded here and attached to pricings and services
							// at the end of parsing.
							if (addData.hasProperty("TaxesConfig")){
								ArrayList<ModelTax> taxes = new ArrayList<>();
								SoapObject taxesConfig = (SoapObject) addData.getProperty("TaxesConfig");
								if (taxesConfig != null) {
									if (taxesConfig.hasProperty("Taxes") && taxesConfig.getProperty("Taxes") != null) {
										SoapObject taxesArray = (SoapObject) taxesConfig.getProperty("Taxes");
										for (int i=0; i<taxesArray.getPropertyCount(); i++) {
											SoapObject tax = (SoapObject) taxesArray.getProperty(i);
											ModelTax mTax = new ModelTax();
											// A tax without a digit-only Id keeps the model's
											// default id and is still added.
											if (tax.hasProperty("Id") && tax.getProperty("Id") != null
													&& TextUtils.isDigitsOnly(tax.getPropertyAsString("Id"))) {
												mTax.setId(Long.parseLong(tax.getPropertyAsString("Id")));
											}

											if (tax.hasProperty("Name") && tax.getProperty("Name") != null) {
												mTax.setName(tax.getPropertyAsString("Name"));
											}

											if (tax.hasProperty("TaxValue") && tax.getProperty("TaxValue") != null) {
												// TaxValue is scaled down by 100000, so 8250 becomes
												// 0.0825.
												mTax.setTaxValue(Double.parseDouble(tax.getPropertyAsString("TaxValue")) / 100000);
											}

											Log.v(TAG, "tax: " + mTax);
											taxes.add(mTax);
										}

										// The tax list is stored only when Taxes is present, and
										// it replaces the previous list.
										CompanyData.setTaxes(taxes);
									}

									if (taxesConfig.hasProperty("PricingDef") && taxesConfig.getProperty("PricingDef") != null) {
										SoapObject pricingArray = (SoapObject) taxesConfig.getProperty("PricingDef");
										for (int i=0; i<pricingArray.getPropertyCount(); i++) {
											SoapObject pricingDef = (SoapObject) pricingArray.getProperty(i);
											TaxConnectionModel model = new TaxConnectionModel();
											// A missing or non-digit Id is recorded under key 0.
											// Duplicate ids overwrite earlier entries in the map.
											long id = 0;
											if (pricingDef.hasProperty("Id") && pricingDef.getProperty("Id") != null
													&& TextUtils.isDigitsOnly(pricingDef.getPropertyAsString("Id"))) {
												id = Long.parseLong(pricingDef.getPropertyAsString("Id"));
											}

											if (pricingDef.hasProperty("DictTaxesType") && pricingDef.getProperty("DictTaxesType") != null) {
												model.taxType = Integer.parseInt(pricingDef.getPropertyAsString("DictTaxesType"));
											}

											ArrayList<Long> taxIds = new ArrayList<>();

											if (pricingDef.hasProperty("VALLocationTaxIds") && pricingDef.getProperty("VALLocationTaxIds") != null) {
												SoapObject taxIdsArray = (SoapObject) pricingDef.getProperty("VALLocationTaxIds");
												for (int j=0; j<taxIdsArray.getPropertyCount(); j++) {
													// Each tax id child must be numeric, with no
													// per-item recovery.
													taxIds.add(Long.parseLong(taxIdsArray.getPropertyAsString(j)));
												}
											}

											model.taxIds = taxIds;
											pricingTaxConnection.put(id, model);
										}
									}

									if (taxesConfig.hasProperty("AddServiceDef") && taxesConfig.getProperty("AddServiceDef") != null) {
										// Additional-service tax links follow the same rules as
										// the pricing links and go into the separate map.
										SoapObject pricingArray = (SoapObject) taxesConfig.getProperty("AddServiceDef");
										for (int i=0; i<pricingArray.getPropertyCount(); i++) {
											TaxConnectionModel model = new TaxConnectionModel();
											SoapObject pricingDef = (SoapObject) pricingArray.getProperty(i);
											long id = 0;
											if (pricingDef.hasProperty("Id") && pricingDef.getProperty("Id") != null
													&& TextUtils.isDigitsOnly(pricingDef.getPropertyAsString("Id"))) {
												id = Long.parseLong(pricingDef.getPropertyAsString("Id"));
											}

											if (pricingDef.hasProperty("DictTaxesType") && pricingDef.getProperty("DictTaxesType") != null) {
												model.taxType = Integer.parseInt(pricingDef.getPropertyAsString("DictTaxesType"));
											}

											ArrayList<Long> taxIds = new ArrayList<>();

											if (pricingDef.hasProperty("VALLocationTaxIds") && pricingDef.getProperty("VALLocationTaxIds") != null) {
												SoapObject taxIdsArray = (SoapObject) pricingDef.getProperty("VALLocationTaxIds");
												for (int j=0; j<taxIdsArray.getPropertyCount(); j++) {
													taxIds.add(Long.parseLong(taxIdsArray.getPropertyAsString(j)));
												}
											}

											model.taxIds = taxIds;
											additionalServiceTaxConnection.put(id, model);
										}
									}
								}
							}


							//ButtonsConfig
							if (addData.hasProperty("ButtonsConfig")){
								// When ButtonsConfig is present, requestCarAction and
								// markAsPaidAction get defaults for missing values. When it is
								// absent, the else branch applies the same two defaults.
								SoapObject buttonsConfig = (SoapObject) addData.getProperty("ButtonsConfig");
								if (buttonsConfig != null){
									if (buttonsConfig.hasProperty("RequestCarAction") && buttonsConfig.getProperty("RequestCarAction") != null){
										requestCarAction = RequestCarAction.Companion.getRequestCarActionByCode(Integer.parseInt(buttonsConfig.getPropertySafelyAsString("RequestCarAction")));
									}else{
										requestCarAction = RequestCarAction.BLUE_HONK;
									}

									if (buttonsConfig.hasProperty("RequestCarAfterPaymentAction") && buttonsConfig.getProperty("RequestCarAfterPaymentAction") != null){
										// requestCarAfterPaymentAction has no default and may stay
										// null.
										requestCarAfterPaymentAction = RequestCarAction.Companion.getRequestCarActionByCode(Integer.parseInt(buttonsConfig.getPropertySafelyAsString("RequestCarAfterPaymentAction")));
									}

									if (buttonsConfig.hasProperty("RequestCarPaymentPrompt") && buttonsConfig.getProperty("RequestCarPaymentPrompt") != null){
										promptForPaymentAfterRequest = Boolean.parseBoolean(buttonsConfig.getPropertySafelyAsString("RequestCarPaymentPrompt"));
									}

									if (buttonsConfig.hasProperty("MarkAsPaidHideOnZeroBalance") && buttonsConfig.getProperty("MarkAsPaidHideOnZeroBalance") != null){
										hideMarkAsPaid = Boolean.parseBoolean(buttonsConfig.getPropertySafelyAsString("MarkAsPaidHideOnZeroBalance"));
									}

									if (buttonsConfig.hasProperty("MarkAsPaidAction") && buttonsConfig.getProperty("MarkAsPaidAction") != null){
										markAsPaidAction = MarkAsPaidAction.Companion.getMarkAsPaidActionByCode(Integer.parseInt(buttonsConfig.getPropertySafelyAsString("MarkAsPaidAction")));
									}else{
										markAsPaidAction = MarkAsPaidAction.TAKE_PAYMENT;
									}

								}
							}else{
								requestCarAction = RequestCarAction.BLUE_HONK;
								markAsPaidAction = MarkAsPaidAction.TAKE_PAYMENT;
							}

							if (addData.hasProperty("APPButtonOrderList")){
								// Buttons are grouped by their State: 0 normal, 1 blue, 2 red, 3
								// green. A button with any other state is dropped.
								SoapObject buttonList = (SoapObject) addData.getPropertySafely("APPButtonOrderList");
								ArrayList<ButtonConfigurationItem> normalButtons = new ArrayList<ButtonConfigurationItem>();
								ArrayList<ButtonConfigurationItem> redButtons = new ArrayList<ButtonConfigurationItem>();
								ArrayList<ButtonConfigurationItem> greenButtons = new ArrayList<ButtonConfigurationItem>();
								ArrayList<ButtonConfigurationItem> blueButtons = new ArrayList<ButtonConfigurationItem>();

								for (int j=0; j< buttonList.getPropertyCount(); j++){
									SoapObject buttonSoap = (SoapObject) buttonList.getProperty(j);
									ButtonConfigurationItem buttonConfigurationItem = new ButtonConfigurationItem();
									// Field, Order and State are optional and stay at the item's
									// defaults when absent. Each value must be numeric when
									// present.
									if (buttonSoap.hasProperty("Field"))
										buttonConfigurationItem.setField(Integer.parseInt(buttonSoap.getPropertySafelyAsString("Field")));
									if (buttonSoap.hasProperty("Order"))
										buttonConfigurationItem.setOrder(Integer.parseInt(buttonSoap.getPropertySafelyAsString("Order")));
									if (buttonSoap.hasProperty("State"))
										buttonConfigurationItem.setState(Integer.parseInt(buttonSoap.getPropertySafelyAsString("State")));
									if (buttonSoap.hasProperty("Id") && buttonSoap.getProperty("Id") != null)
										buttonConfigurationItem.setId(Long.parseLong(buttonSoap.getPropertySafelyAsString("Id")));

									switch (buttonConfigurationItem.getState()){
										case 0:
											normalButtons.add(buttonConfigurationItem);
											break;
										case 1:
											blueButtons.add(buttonConfigurationItem);
											break;
										case 2:
											redButtons.add(buttonConfigurationItem);
											break;
										case 3:
											greenButtons.add(buttonConfigurationItem);
											break;
									}
								}
								// All four groups are replaced, so a colour with no buttons gets
								// an empty list.
								buttonConfiguration.setNormalButtonConfig(normalButtons);
								buttonConfiguration.setBlueButtonConfig(blueButtons);
								buttonConfiguration.setRedButtonConfig(redButtons);
								buttonConfiguration.setGreenButtonConfig(greenButtons);
							}

							if (addData.hasProperty("ArrivalScreenPositions")){
								// A new list is built only when the Items child exists. Otherwise
								// arrivalOrderItems stays as it was, normally empty.
								SoapObject arrivalScreenPositions = (SoapObject) addData.getPropertySafely("ArrivalScreenPositions");
								if (arrivalScreenPositions != null && arrivalScreenPositions.hasProperty("Items") && arrivalScreenPositions.getProperty("Items") != null
										) {
									arrivalScreenPositions = (SoapObject) arrivalScreenPositions.getPropertySafely("Items");
									arrivalOrderItems = new ArrayList<ArrivalOrderItem>();
									for (int i=0; i<arrivalScreenPositions.getPropertyCount(); i++) {
										SoapObject positionItem = (SoapObject) arrivalScreenPositions.getProperty(i);
										ArrivalOrderItem item = new ArrivalOrderItem();
										// Null items are skipped. Every present property is
										// optional and must be numeric where it is parsed.
										if (positionItem != null) {
											if (positionItem.hasProperty("DictOrderViewItem") && positionItem.getProperty("DictOrderViewItem") != null) {
												item.setTypeId(ArrivalOrderViewItemType.Companion.getArrivalItemById(Integer.parseInt(positionItem.getPropertySafelyAsString("DictOrderViewItem"))));
											}

											if (positionItem.hasProperty("ItemName") && positionItem.getProperty("ItemName") != null) {
												item.setName(positionItem.getPropertySafelyAsString("ItemName"));
											}

											if (positionItem.hasProperty("ItemType") && positionItem.getProperty("ItemType") != null) {
												item.setType(positionItem.getPropertySafelyAsString("ItemType"));
											}

											if (positionItem.hasProperty("IsEnabled") && positionItem.getProperty("IsEnabled") != null) {
												item.setEnabled(positionItem.getPropertySafelyAsString("IsEnabled").equals("1"));
											}

											if (positionItem.hasProperty("ObjectId") && positionItem.getProperty("ObjectId") != null) {
												// The car field lookup depends on AddFields having
												// been stored earlier in this method.
												item.setAdditionalFieldId(Long.parseLong(positionItem.getPropertySafelyAsString("ObjectId")));
												item.setCarField(CompanyData.getCarFieldById(item.getAdditionalFieldId()));
											}

											if (positionItem.hasProperty("Order") && positionItem.getProperty("Order") != null) {
												item.setOrder(Integer.parseInt(positionItem.getPropertySafelyAsString("Order")));
											}

											if (positionItem.hasProperty("DictOrderViewGroupType") && positionItem.getProperty("DictOrderViewGroupType") != null) {
												item.setGroupId(ArrivalOrderViewGroupType.Companion.getArrivalGroupById(Integer.parseInt(positionItem.getPropertySafelyAsString("DictOrderViewGroupType"))));
											}

											if (positionItem.hasProperty("AllowEditMinutes") && positionItem.getProperty("AllowEditMinutes") != null) {
												item.setAllowEditMinutes(Integer.parseInt(positionItem.getPropertySafelyAsString("AllowEditMinutes")));
											}

											arrivalOrderItems.add(item);
										}

									}

									// Items are sorted by the comparator from ArrivalOrderItem,
									// not kept in server order.
									Collections.sort(arrivalOrderItems, ArrivalOrderItem.Companion.getORDER_SORT());
								}
							}
							//APPCarDetailsOrderList
							if (addData.hasProperty("APPCarDetailsOrderList")){
								// Car-detail fields are grouped by State in the same four buckets
								// as the buttons, and unknown states are dropped.
								SoapObject carDetailsConfig = (SoapObject) addData.getPropertySafely("APPCarDetailsOrderList");
								if (carDetailsConfig != null){

									ArrayList<CarDetailsField> normalButtons = new ArrayList<CarDetailsField>();
									ArrayList<CarDetailsField> redButtons = new ArrayList<CarDetailsField>();
									ArrayList<CarDetailsField> greenButtons = new ArrayList<CarDetailsField>();
									ArrayList<CarDetailsField> blueButtons = new ArrayList<CarDetailsField>();

									for (int j=0; j<carDetailsConfig.getPropertyCount(); j++){
										SoapObject carDetailsFieldSoap = (SoapObject) carDetailsConfig.getProperty(j);
										if (carDetailsFieldSoap != null){
											CarDetailsField carDetailsField = new CarDetailsField();
											if (carDetailsFieldSoap.hasProperty("Field") && carDetailsFieldSoap.getProperty("Field") != null)
												carDetailsField.setField(Integer.parseInt(carDetailsFieldSoap.getPropertySafelyAsString("Field")));

											if (carDetailsFieldSoap.hasProperty("Order") && carDetailsFieldSoap.getProperty("Order") != null)
												carDetailsField.setOrder(Integer.parseInt(carDetailsFieldSoap.getPropertySafelyAsString("Order")));

											// State is parsed as a byte, so it must fit in
											// −128..127.
											if (carDetailsFieldSoap.hasProperty("State") && carDetailsFieldSoap.getProperty("State") != null)
												carDetailsField.setState(Byte.parseByte(carDetailsFieldSoap.getPropertySafelyAsString("State")));

											if (carDetailsFieldSoap.hasProperty("Id") && carDetailsFieldSoap.getProperty("Id") != null)
												carDetailsField.setId(Long.parseLong(carDetailsFieldSoap.getPropertySafelyAsString("Id")));

											if (carDetailsFieldSoap.hasProperty("AddFieldDefId") && carDetailsFieldSoap.getProperty("AddFieldDefId") != null)
												carDetailsField.setAddFieldDefId(Long.parseLong(carDetailsFieldSoap.getPropertySafelyAsString("AddFieldDefId")));

											switch (carDetailsField.getState()){
												case 0:
													normalButtons.add(carDetailsField);
													break;
												case 1:
													blueButtons.add(carDetailsField);
													break;
												case 2:
													redButtons.add(carDetailsField);
													break;
												case 3:
													greenButtons.add(carDetailsField);
													break;
											}
										}

									}

									carDetailsFieldConfiguration.setNormalFieldConfig(normalButtons);
									carDetailsFieldConfiguration.setBlueFieldConfig(blueButtons);
									carDetailsFieldConfiguration.setRedFieldConfig(redButtons);
									carDetailsFieldConfiguration.setGreenFieldConfig(greenButtons);
									// Logs each group after the holder is filled, showing what the
									// screen will receive.
									Log.v(METHOD_NAME, "" + carDetailsFieldConfiguration.getNormalFieldConfig()); //normalButtons
									Log.v(METHOD_NAME, "" + carDetailsFieldConfiguration.getBlueFieldConfig()); //blueButtons
									Log.v(METHOD_NAME, "" + carDetailsFieldConfiguration.getRedFieldConfig()); //redButtons
									Log.v(METHOD_NAME, "" + carDetailsFieldConfiguration.getGreenFieldConfig()); //greenButtons
								}
							}
							//Hands free shopping
							if (addData.hasProperty("IsHandsFreeShoppingEnabled")){
								// Hands-free shopping is enabled only by "1" and published in
								// onPostExecute.
								isHandsFreeShoppingEnabled =addData.getPropertySafelyAsString("IsHandsFreeShoppingEnabled").equals("1");
							}

							if (addData.hasProperty("LockerBoxConfiguration")){
								// This local variable shadows the field, so the field is reached
								// with this.lockerBoxConfiguration below.
								SoapObject lockerBoxConfiguration = (SoapObject) addData.getPropertySafely("LockerBoxConfiguration");
								if (lockerBoxConfiguration != null){
									if (lockerBoxConfiguration.hasProperty("Lockers") && lockerBoxConfiguration.getProperty("Lockers") != null){
										SoapObject lockers = (SoapObject) lockerBoxConfiguration.getPropertySafely("Lockers");
										ArrayList<ModelLocker> list = new ArrayList<>();
										for (int i=0; i<lockers.getPropertyCount(); i++) {
											SoapObject lockerSoap = (SoapObject) lockers.getProperty(i);
											ModelLocker locker = null;
											// A locker or box whose id is missing or non-numeric
											// is logged and skipped rather than failing the login.
											if (lockerSoap != null) {
												if (lockerSoap.hasProperty("LockerId") && lockerSoap.getProperty("LockerId") != null) {
													try {
														long id = Long.parseLong(lockerSoap.getPropertySafelyAsString("LockerId"));
														locker = new ModelLocker(id);
													} catch (NumberFormatException nfe) {
														Log.d(TAG, Log.getStackTraceString(nfe));
													}
												}
												if (locker != null) {
													if (lockerSoap.hasProperty("Name") && lockerSoap.getProperty("Name") != null)
														locker.setName(lockerSoap.getPropertySafelyAsString("Name"));

													if (lockerSoap.hasProperty("LockerBoxes") && lockerSoap.getProperty("LockerBoxes") != null) {
														SoapObject boxes = (SoapObject) lockerSoap.getPropertySafely("LockerBoxes");
														ArrayList<ModelBox> modelBoxes = new ArrayList<>();
														for (int j=0; j<boxes.getPropertyCount(); j++) {
															SoapObject lockerBox = (SoapObject) boxes.getProperty(j);
															if (lockerBox != null) {
																ModelBox modelLockerBox = null;
																if (lockerBox.hasProperty("LockerBoxId") && lockerBox.getProperty("LockerBoxId") != null) {
																	try {
																		long id = Long.parseLong(lockerBox.getPropertySafelyAsString("LockerBoxId"));
																		modelLockerBox = new ModelBox(id);
																	} catch (NumberFormatException nfe) {
																		Log.d(TAG, Log.getStackTraceString(nfe));
																	}
																}

																if (modelLockerBox != null) {
																	if (lockerBox.hasProperty("Name") && lockerBox.getProperty("Name") != null)
																		modelLockerBox.setName(lockerBox.getPropertySafelyAsString("Name"));

																	modelBoxes.add(modelLockerBox);
																}
															}
														}

														// Boxes are sorted with sortBoxes once all of them
														// are read.
														locker.setBoxes(modelBoxes);
														locker.sortBoxes();
													}

													list.add(locker);
												}
											}

										}
										// The lockers are replaced only when the Lockers child
										// exists.
										this.lockerBoxConfiguration.updateLockers(list);
									}

									if (lockerBoxConfiguration.hasProperty("IsEnabled") && lockerBoxConfiguration.getProperty("IsEnabled") != null) {
										// The locker feature is enabled only by the exact string
										// "true".
										this.lockerBoxConfiguration.setEnabled(lockerBoxConfiguration.getPropertySafelyAsString("IsEnabled").equals("true"));
									}
								}
							}


							if (addData.hasProperty("AccessRights")){
								// Access rights are enabled only by the exact string "true".
								// Missing ones keep the defaults of the AccessRights instance
								// created with the task.
								SoapObject accessRightsSoap = (SoapObject) addData.getPropertySafely("AccessRights");
								if (accessRightsSoap.hasProperty("IsPendingTenantsEnabled") && accessRightsSoap.getProperty("IsPendingTenantsEnabled") != null) {
									this.accessRights.setPendingTenantsEnabled(accessRightsSoap.getPropertySafelyAsString("IsPendingTenantsEnabled").equals("true"));
								}
								if (accessRightsSoap.hasProperty("IsTermTenantsEnabled") && accessRightsSoap.getProperty("IsTermTenantsEnabled") != null) {
									this.accessRights.setTermTenantsEnabled(accessRightsSoap.getPropertySafelyAsString("IsTermTenantsEnabled").equals("true"));
								}
								if (accessRightsSoap.hasProperty("IsXPRESSStickerEnabled") && accessRightsSoap.getProperty("IsXPRESSStickerEnabled") != null) {
									this.accessRights.setXpressStickerEnabled(accessRightsSoap.getPropertySafelyAsString("IsXPRESSStickerEnabled").equals("true"));
								}
							}

							//SpecialEventInfo
							if (addData.hasProperty("SpecialEventInfo")){
								// A new special-event object is built from scratch, so properties
								// missing from the reply stay at its defaults instead of old
								// values.
								SoapObject specialEventInfo = (SoapObject) addData.getProperty("SpecialEventInfo");
								Log.v(TAG, specialEventInfo.toString());
								ModelSpecialEventInfo modelSpecialEventInfo = new ModelSpecialEventInfo();
								if (specialEventInfo.hasProperty("EventContactPerson"))
									modelSpecialEventInfo.setEventContactPerson(specialEventInfo.getPropertySafelyAsString("EventContactPerson"));
								if (specialEventInfo.hasProperty("EventContactPhone"))
									modelSpecialEventInfo.setEventContactPhone(specialEventInfo.getPropertySafelyAsString("EventContactPhone"));
								if (specialEventInfo.hasProperty("EventContactEmail"))
									modelSpecialEventInfo.setEventContactEmail(specialEventInfo.getPropertySafelyAsString("EventContactEmail"));
								if (specialEventInfo.hasProperty("EventStartDate"))
									modelSpecialEventInfo.setEventStartDate(specialEventInfo.getPropertySafelyAsString("EventStartDate"));
								if (specialEventInfo.hasProperty("EventEndDate"))
									modelSpecialEventInfo.setEventEndDate(specialEventInfo.getPropertySafelyAsString("EventEndDate"));
								if (specialEventInfo.hasProperty("EventAddress"))
									modelSpecialEventInfo.setEventAddress(specialEventInfo.getPropertySafelyAsString("EventAddress"));
								if (specialEventInfo.hasProperty("EventNote"))
									modelSpecialEventInfo.setNote(specialEventInfo.getPropertySafelyAsString("EventNote"));

								if (specialEventInfo.hasProperty("SpecialEventMsg")){
									SoapObject specialEventMsg = (SoapObject) specialEventInfo.getProperty("SpecialEventMsg");
									Log.v(TAG, specialEventMsg.toString());
									if (specialEventMsg.hasProperty("WelcomeMsg"))
										modelSpecialEventInfo.setWelcomeMsg(specialEventMsg.getPropertySafelyAsString("WelcomeMsg"));
									if (specialEventMsg.hasProperty("CarResponseFreeMsg"))
										modelSpecialEventInfo.setCarResponseFreeMsg(specialEventMsg.getPropertySafelyAsString("CarResponseFreeMsg"));
									if (specialEventMsg.hasProperty("CarResponseAmountMsg"))
										modelSpecialEventInfo.setCarResponseAmountMsg(specialEventMsg.getPropertySafelyAsString("CarResponseAmountMsg"));
									if (specialEventMsg.hasProperty("ReparkWarningMsg"))
										modelSpecialEventInfo.setReparkWarningMsg(specialEventMsg.getPropertySafelyAsString("ReparkWarningMsg"));
									if (specialEventMsg.hasProperty("ReparkMessage"))
										modelSpecialEventInfo.setReparkMessage(specialEventMsg.getPropertySafelyAsString("ReparkMessage"));
									if (specialEventMsg.hasProperty("UnrecognizedCommand"))
										modelSpecialEventInfo.setUnrecognizedCommand(specialEventMsg.getPropertySafelyAsString("UnrecognizedCommand"));
									if (specialEventMsg.hasProperty("AdvertisementMsg"))
										modelSpecialEventInfo.setAdvertisementMsg(specialEventMsg.getPropertySafelyAsString("AdvertisementMsg"));
									if (specialEventMsg.hasProperty("SurveyMsg"))
										modelSpecialEventInfo.setSurveyMsg(specialEventMsg.getPropertySafelyAsString("SurveyMsg"));
									if (specialEventMsg.hasProperty("SurveyInvitationMsg"))
										modelSpecialEventInfo.setSurveyInvitationMsg(specialEventMsg.getPropertySafelyAsString("SurveyInvitationMsg"));
									if (specialEventMsg.hasProperty("IsAdvertisementMsgEnabled"))
										modelSpecialEventInfo.setAdvertisementMsgEnabled(specialEventMsg.getPropertySafelyAsString("IsAdvertisementMsgEnabled").equals("1"));
									if (specialEventMsg.hasProperty("IsSurveyMsgEnabled"))
										modelSpecialEventInfo.setSurveyMsgEnabled(specialEventMsg.getPropertySafelyAsString("IsSurveyMsgEnabled").equals("1"));
									if (specialEventMsg.hasProperty("IsSurveyInvitationMsgEnabled"))
										modelSpecialEventInfo.setSurveyInvitationMsgEnabled(specialEventMsg.getPropertySafelyAsString("IsSurveyInvitationMsgEnabled").equals("1"));
								}

								if (specialEventInfo.hasProperty("EmployeeScheduleList")){
									// Rows for the same scheduled employee, as found by
									// findScheduledEmployee, are merged. Each row adds one
									// start/end window to that employee.
									SoapObject employeeScheduleList = (SoapObject) specialEventInfo.getProperty("EmployeeScheduleList");
									Log.v(TAG, employeeScheduleList.toString());
									ArrayList<ModelScheduledEmployee> scheduledEmployees = new ArrayList<ModelScheduledEmployee>();
									for(int j=0; j<employeeScheduleList.getPropertyCount(); j++) {
										SoapObject scheduledEmployeeSoap = (SoapObject) employeeScheduleList.getProperty(j);
										ModelScheduledEmployee tempScheduledEmployee = new ModelScheduledEmployee();
										DateStartEnd dateStartEnd = new DateStartEnd();
										if (scheduledEmployeeSoap.hasProperty("SpecialEventEmployeeId"))
											tempScheduledEmployee.setSpecialEventEmployeeId(Long.parseLong(scheduledEmployeeSoap.getPropertySafelyAsString("SpecialEventEmployeeId")));
										if (scheduledEmployeeSoap.hasProperty("EmployeeId"))
											tempScheduledEmployee.setEmployeeId(Long.parseLong(scheduledEmployeeSoap.getPropertySafelyAsString("EmployeeId")));
										if (scheduledEmployeeSoap.hasProperty("EmployeeRole"))
											tempScheduledEmployee.setEmployeeRole(Integer.parseInt(scheduledEmployeeSoap.getPropertySafelyAsString("EmployeeRole")));
										if (scheduledEmployeeSoap.hasProperty("SpecialEventEmployeeTimeId"))
											dateStartEnd.setSpecialEventEmployeeTimeId(Integer.parseInt(scheduledEmployeeSoap.getPropertySafelyAsString("SpecialEventEmployeeTimeId")));
										if (scheduledEmployeeSoap.hasProperty("StartDate"))
											dateStartEnd.setStart(scheduledEmployeeSoap.getPropertySafelyAsString("StartDate"));
										if (scheduledEmployeeSoap.hasProperty("EndDate"))
											dateStartEnd.setEnd(scheduledEmployeeSoap.getPropertySafelyAsString("EndDate"));

										ModelScheduledEmployee foundEmployee = ModelScheduledEmployee.Companion.findScheduledEmployee(scheduledEmployees, tempScheduledEmployee);
										if (foundEmployee != null) {
											foundEmployee.addDateStartEnd(dateStartEnd);
										}else{
											tempScheduledEmployee.addDateStartEnd(dateStartEnd);
											scheduledEmployees.add(tempScheduledEmployee);
										}

									}
									modelSpecialEventInfo.setScheduledEmployees(scheduledEmployees);
								}

								// The special-event info is stored only when the section is
								// present. Otherwise the previous object stays in CompanyData.
								CompanyData.setSpecialEventInfo(modelSpecialEventInfo);
							}

							// Runs whether or not ArrivalScreenPositions was present, so an absent
							// section clears the arrival layout.
							CompanyData.setArrivalFieldsOrder(arrivalOrderItems);
							// The make and colour items are looked up from the order just stored,
							// so these calls must follow setArrivalFieldsOrder.
							CompanyData.setCarMakeArrivalItem(CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.MAKE ));
							CompanyData.setCarColorArrivalItem(CompanyData.getArrivalOrderItemByType(ArrivalOrderViewItemType.COLOR ));
							// Each item's car field is resolved again from the final car-field
							// list, so the link also holds for items built before a field could be
							// found.
							for (ArrivalOrderItem item : CompanyData.getArrivalFieldsOrder()) {
								if (item.getAdditionalFieldId() != null) {
									item.setCarField(CompanyData.getCarFieldById(item.getAdditionalFieldId()));
								}
							}

							// Connect taxes to pricings
							for (Map.Entry<Long, TaxConnectionModel> entrySet : pricingTaxConnection.entrySet()) {
								ModelPrice pricing = CompanyData.getPricingById(entrySet.getKey());
								if (pricing == null) {
									continue;
								}

								TaxConnectionModel saved = entrySet.getValue();
								pricing.setTaxType(saved.taxType);
								pricing.setTaxIds(saved.taxIds);
							}

							// The whole pricing-to-tax map is also stored as parsed, including
							// entries that matched no pricing.
							CompanyData.setPricingTaxConnection(pricingTaxConnection);

							// taxes to additional services
							for (Map.Entry<Long, TaxConnectionModel> entrySet : additionalServiceTaxConnection.entrySet()) {
								ModelAdditionalService service = CompanyData.getAdditionalServiceById(entrySet.getKey());
								if (service == null) {
									continue;
								}

								TaxConnectionModel saved = entrySet.getValue();
								service.setTaxType(saved.taxType);
								service.setTaxIds(saved.taxIds);
							}

							// Success means the whole reply parsed without an exception. Sections
							// that are missing or have a non-success status do not change this.
							return RESPONSE_SUCCESS;
    	    				}
    	    				else{
	    						// A non-success AddData status is returned as its raw numeric code
	    						// for onPostExecute to pass on.
	    						return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
	    					}
    	    			}
    	    			else{
    	    				// When Status is not "OK", the AddData code still decides the result.
    	    				// INCORRECT_PASSWORD becomes RESPONSE_INVALID_PIN, and anything else
    	    				// is returned as the raw code.
    	    				if(ModelError.getErrorByCode(Integer.parseInt(addData.getPropertyAsString("StatusCode"))) == ModelError.INCORRECT_PASSWORD){
    	    					return RESPONSE_INVALID_PIN;
    	    				}
    	    				return Integer.parseInt(addData.getPropertyAsString("StatusCode"));
    	    			}						

    	        } catch (Exception e) {
    	            e.printStackTrace();
    	            return RESPONSE_SERVER_ERROR;
    	        }
    	}

    	/**
    	 * Runs on the main thread. On success it publishes the values collected in fields, updates
    	 * the cached employee and notifies the listener. Otherwise it reports an invalid PIN or
    	 * passes the code to onLoginDataServerError.
    	 */
    	protected void onPostExecute(Integer result) {
			if(result.equals(RESPONSE_SUCCESS)){
				CompanyData.setPin(pin);
				CompanyData.setEmployeeId(employeeId);
				CompanyData.setEmployeeToken(token);
				Log.v("Offline_te", "employee role = " + CompanyData.getEmployeeRoleId());
				// Cashier availability is decided from the current role id. This overrides any
				// IsCashierEnabled value stored during parsing.
				if (CompanyData.getEmployeeRoleId() == EmployeeRole.CASHIER.getId()){
					CompanyData.setCashierAvailable(true);
				}
				else{
					CompanyData.setCashierAvailable(false);
				}
				//ticketInfoButtonConfig
                CompanyData.setTicketInfoButtonConfig(buttonConfiguration);
                CompanyData.setCarDetailsFieldConfiguration(carDetailsFieldConfiguration);
				//lockerBoxConfiguration
				CompanyData.setLockerBoxConfiguration(this.lockerBoxConfiguration);
				CompanyData.setAccessRights(this.accessRights);
				CompanyData.setShowMarkAsPaid(ShowMarkAsPaid);
				// Employee-level honk overrides the location Honk value written during parsing.
				CompanyData.setHonk(honk);
				CompanyData.setRehonk(rehonk);
				CompanyData.setVibration(vibration);
				
				CompanyData.setEnableCarRequest(enableCarRequest);
				CompanyData.setCurrentEnableCarRequest(currentEnableCarRequest);
				CompanyData.setCarRequestOption(carRequestOption);
				CompanyData.setOffCarRequestCount(offCarRequestCount);
				CompanyData.setOnCarRequestCount(onCarRequestCount);
				
				CompanyData.setReHonkInterval(reHonkInterval);
				CompanyData.setPaymentsAll(paymentsAll);
				CompanyData.setMessages(messagesArray);
				CompanyData.setEnabledShiftReport(enabledShiftReport);
				CompanyData.setAskForCheckInDriver(askForCheckInDriver);
				CompanyData.setEnablePinRequestOnReprintin(enablePinRequestOnReprinting);
				CompanyData.setEnableEditCarRequestConfig(enableEditCarRequestConfig);
				// Integer flags become booleans, so any non-zero server value enables them.
				CompanyData.setEnableCarPlate(enableCarPlate != 0);
				CompanyData.setPlateRequired(plateRequired != 0);
				CompanyData.setAllowSearchByPlate(allowSearchByPlate != 0);
				CompanyData.setFieldOrder(fieldOrderList);
				CompanyData.setShowWillComeBack(enableWCBButton);

				// Null actions fall back to BLUE_HONK and TAKE_PAYMENT. The after-payment action
				// is stored as-is, even if null.
				CompanyData.setRequestCarAction(requestCarAction != null ? requestCarAction : RequestCarAction.BLUE_HONK);
				CompanyData.setRequestCarAfterPaymentAction(requestCarAfterPaymentAction);
				CompanyData.setPromptForPaymentAfterRequest(promptForPaymentAfterRequest);
				CompanyData.setMarkAsPaidAction(markAsPaidAction != null ? markAsPaidAction : MarkAsPaidAction.TAKE_PAYMENT);
				CompanyData.setHideMarkAsPaidButton(hideMarkAsPaid);

				CompanyData.setHandsFreeShoppingEnabled(this.isHandsFreeShoppingEnabled);
				// Pending bags are cleared on every successful login.
				CompanyData.setHasPendingBags(false);
				// The cached employee found by id receives the session token and the per-employee
				// flags. If no employee has that id, only CompanyData is updated.
				ModelEmployee tempEmp = ModelEmployee.getEmpById(Long.parseLong(employeeId));
				if(tempEmp != null) {
						tempEmp.token = token;
						tempEmp.isCashier = isCashier;
						tempEmp.showMarkAsPaid = ShowMarkAsPaid;
						tempEmp.honk = honk;
						tempEmp.rehonk = rehonk;
						tempEmp.vibration = vibration;
						tempEmp.reHonkInterval = reHonkInterval;
				}	
				// The success callback runs after CompanyData is fully updated, so the listener
				// sees the new configuration.
				callback.onLoginDataSuccess();
			} else if(result.equals(RESPONSE_INVALID_PIN)){
				callback.onLoginDataInvalidPin();
    		} else {
    			// Server status codes reach the listener unchanged, including
    			// RESPONSE_SERVER_ERROR for exceptions.
    			callback.onLoginDataServerError(result);
    		}		
			super.onPostExecute(result);
		}
    	
}
