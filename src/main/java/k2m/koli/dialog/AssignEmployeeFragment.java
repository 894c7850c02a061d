/*
 * An activity shown as a dialog where the user picks which employee takes a car's ticket, and the
 * choice goes back to the caller through setResult. onCreate reads the car id and print flag from
 * the launching intent. It then shows reminders, baggage delivery points, request messages and
 * area or spot details, and derives requestType from the car's state. In shared mode it builds a
 * grid with a button per offered employee; otherwise one send button assigns the logged-in
 * employee. The static handler and printerConnected flag are shared by onPrintRunnerTicket,
 * connectPrinter and print, so the most recently stored handler receives every print message.
 */
package k2m.koli.dialog;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainFragmentActivity;
import k2m.koli.MainScreenActivity;
import k2m.koli.Printer;
import k2m.koli.R;
import k2m.koli.RunnerTicketPrintHandler;
import k2m.koli.UpdateCarSpotAndDriverActivity;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.enums.EmployeeRole;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class AssignEmployeeFragment extends MainFragmentActivity implements UpdateCarSpotAndDriverActivity.UpdateCarSpotActivityCallback {

	private static final String TAG = AssignEmployeeFragment.class.getSimpleName();

	private String carId;
	private boolean printReceipt;
	private Button cbMarkAsImportant;
	public ImageView btClose;
	/**
	 * Static, so every instance of the dialog and the static print methods use the same handler;
	 * onPrintRunnerTicket replaces it with whatever handler it is given.
	 */
	public static RunnerTicketPrintHandler handler= new RunnerTicketPrintHandler();
	/**
	 * 0 is the default, 1 and 2 are set in onCreate from the car's baggage state, and the value is
	 * returned to the caller in the result intent.
	 */
	private int requestType = 0;
	/**
	 * The car id and print receipt key strings match the nested intent class's private keys, so
	 * the result intent uses the same extra names as the launching intent.
	 */
	public static final String KEY_EXTRA_REQUEST_TYPE = "KEY_EXTRA_REQUEST_TYPE";
	public static final String KEY_EXTRA_CAR_ID = "KEY_EXTRA_CAR_ID";
	public static final String KEY_EXTRA_EMP_ID = "KEY_EXTRA_EMP_ID";
	/**
	 * Set to true when connectPrinter starts a connection attempt and again from its connected
	 * callback; nothing shown here sets it back to false.
	 */
	public static boolean printerConnected = false;
	public static final String KEY_EXTRA_PRINT_RECEIPT = "KEY_EXTRA_PRINT_RECEIPT";
	private long carAreaId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Config.getThemeDialog());
		Log.v("blue ticket", "activity create");

		// Rebuilds the handler if an earlier onPrintRunnerTicket call stored null in the shared
		// field.
		if(handler==null)
			handler = new RunnerTicketPrintHandler();

		// Must run before setContentView, because Android rejects window features requested after
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.assign_employee_dialog);
		carId = AssignEmployeeFragmentIntent.getCarId(getIntent());
		printReceipt = AssignEmployeeFragmentIntent.isPrintReceipt(getIntent());

		// A printer connection is attempted only if the printer preference equals 1, ticket text
		// exists, the area is key-controlled or PGA, and both a car id and a printer object exist.
		// The PGA lookup runs only when the area is not key-controlled.
		if(SharedPreferencesUtils.readPrinterEnabled(this) == 1 && CompanyData.getPrinterTicketText()!=null) {
			if (CompanyData.isAreaKeyControlled() || CompanyData.getAreaById(CompanyData.getAreaId()).isPGA()) {
				if (carId != null) {

					if (CompanyData.getPrinter() != null) {

						CompanyData.getPrinter().updatePrinterHandler(handler);
						onPrintRunnerTicket("Star", handler);
					}
				}
			}
		}

		TextView tvCheckoutReminder = (TextView) findViewById(R.id.tvCheckoutReminder);
		TextView tvHotelMessage     = (TextView) findViewById(R.id.tvHotelMessage);
		TextView tvDeliveryPoint    = (TextView) findViewById(R.id.tvBaggageDeliveryPoint);
		LinearLayout LLEmployees    = (LinearLayout) findViewById(R.id.employees);
		cbMarkAsImportant           = (Button) findViewById(R.id.cbImportant);

		// If no car matches carId, requestType stays 0 and these views keep their layout defaults.
		CarData car = CompanyData.getCarById(carId);
		if (car != null) {

			// A car already marked important gets a disabled button, so the customer-here request
			// is not saved a second time.
			if(car.isMarkedAsImportant()) {
				cbMarkAsImportant.setEnabled(false);
			}

			/* CHECKOUT REMINDER - visible only for ticket state 0 when the hotel car is leaving today */
			if (car.ticketState == 0 && car.isHotelCarLeavingToday()) {
				tvCheckoutReminder.setText(R.string.checkout_reminder);
				tvCheckoutReminder.setVisibility(View.VISIBLE);
			} else {
				tvCheckoutReminder.setVisibility(View.GONE);
			}

			/* BAGGAGE DELIVERY POINT - it will list all unique values of delivery points  */
			if (car.ticketState == 2) {
				// Keeps the first occurrence of each non-blank point in baggage order. For
				// example, "Lobby", "", "Room 12", "Lobby" becomes "Lobby, Room 12", shown on a
				// new line after the label. For any state other than 2, this view's visibility is
				// left unchanged.
				List<String> uniqueDeliveryPoints = new ArrayList<>();
				for (ModelBaggage baggage : car.getBaggageAsList()) {
					String deliveryPoint = baggage.getDeliveryPoint();
					if (StringUtils.isNotBlank(deliveryPoint) && !uniqueDeliveryPoints.contains(deliveryPoint)) {
						uniqueDeliveryPoints.add(deliveryPoint);
					}
				}

				if (uniqueDeliveryPoints.isEmpty()) {
					tvDeliveryPoint.setVisibility(View.GONE);
				} else {
					StringBuilder deliveryPointBuilder = new StringBuilder();
					for (String deliveryPoint : uniqueDeliveryPoints) {
						if (deliveryPointBuilder.length() > 0) {
							deliveryPointBuilder.append(", ");
						}
						deliveryPointBuilder.append(deliveryPoint);
					}
					tvDeliveryPoint.setVisibility(View.VISIBLE);
					tvDeliveryPoint.setText(getString(R.string.delivery_point) + ":" + " \n" + deliveryPointBuilder.toString());
				}
			}

			// A baggage request message shows the view at any location type, while hotel notes
			// count only at hotel locations; the text itself comes from
			// getRequestMessageToDisplay.
			if ((CompanyData.getLocationType() == CompanyData.LOCATION_TYPE.HOTEL && !TextUtils.isEmpty(car.getHotelRequestNotes())) || !TextUtils.isEmpty(car.getBaggageRequestMessage())) {
				/* HOTEL MESSAGE - display special requests of hotel customers or the baggage message */
				tvHotelMessage.setVisibility(View.VISIBLE);
				tvHotelMessage.setText(car.getRequestMessageToDisplay());
			} else {
				tvHotelMessage.setVisibility(View.GONE);
			}

			// Type 1 needs three conditions: the current role is not bellman, the status id string
			// is "16", and baggage is requested. Baggage requested without the other two gives
			// type 2.
			if (CompanyData.getEmployeeRoleId() != EmployeeRole.BELLMAN.getId() && car.getvALDictCarStatusId().equals("16") && car.isBaggageRequested()){
                // status 16 and "baggage requested"
				requestType = 1;
			} else if (car.isBaggageRequested()){
				// "baggage requested"
				requestType = 2;
			}else{
				// default request type
				requestType = 0;
			}
		}

		// Looks the car up again at click time rather than reusing the car read during onCreate.
		cbMarkAsImportant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CarData car = CompanyData.getCarById(carId);
				if (car != null) {
					// Queues a CUSTOMER_HERE request with request id 0, using the car's guid for
					// both the car guid and the Android GUID.
					ModelOfflineRequest modelOfflineRequest = new ModelOfflineRequest();
					modelOfflineRequest.setRequestType(ModelOfflineRequest.RequestType.CUSTOMER_HERE);
					modelOfflineRequest.setCarId(Long.parseLong(car.getId()));
					modelOfflineRequest.setCarGuid(car.getGuid());
					modelOfflineRequest.setAndroidGUID(car.getGuid());
					modelOfflineRequest.setRequestId(0);
					modelOfflineRequest.setCustomerHere(true);

					DatabaseHelper.getInstance(MainScreenActivity._instance).saveOfflineRequest(modelOfflineRequest);
					car.setMarkedAsImportant(true);
					view.setEnabled(false);

					// Any exception from redrawing the ticket list is printed and swallowed, so
					// the dialog still closes.
					try {
						MainScreenActivity._instance.ticketsFragment.redrawList();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Closes without setResult, so the caller receives RESULT_CANCELED and no
					// assignment.
					finish();
				}
			}
		});

		// If car is null, the first call throws. The exception is caught and logged, which skips
		// the header and the area details but lets the rest of onCreate run.
		try{
			Log.v(TAG, "logged area id " + car.getLoggedAreaId());
			carAreaId =car.getLoggedAreaId();
			if(CompanyData.getIsSharedMode()){
				// In shared mode, state 0 gets the assign header and states 3 or 4 the reassign
				// header; other states get no header here. When the ticket number is the string
				// "-10", getVTicket is shown in its place.
				if(car.ticketState==0) {
					Utils.setHeader(findViewById(R.id.header), 0, getString(R.string.header_assign_employee) + "    " + (car.getTicketNo().equals("-10") ? car.getVTicket() : car.getTicketNo()));
				}else if(car.ticketState==3||car.ticketState==4){
					Utils.setHeader(findViewById(R.id.header), 0, getString(R.string.header_reassign_employee) + "    " + (car.getTicketNo().equals("-10") ? car.getVTicket() : car.getTicketNo()));
				}
			}else{Utils.setHeader(findViewById(R.id.header), 0, getString(R.string.header_assign_to_me) + "    " + (car.getTicketNo().equals("-10") ? car.getVTicket() : car.getTicketNo()));}
			// Runs after the branches above, so for state 2 the bellman header overrides any
			// header they set.
			if(car.ticketState==2) {
				Utils.setHeader(findViewById(R.id.header), 0, getString(R.string.header_assign_bellman) + "    " + car.getTicketToDisplay());
			}
			showOtherInformation(car);
		}catch(Exception e){
			Log.e(TAG, e.getMessage(), e);
		}

		Button btnSend = (Button)findViewById(R.id.sendButton);

		// Outside shared mode, only the send button is offered, and it assigns the logged-in
		// employee.
		boolean isShared = CompanyData.getIsSharedMode();
		if (!isShared) {
			btnSend.setVisibility(View.VISIBLE);
		} else {
			// Roles 4 and 3 are always excluded. For type 2 without valet-with-bellman, roles 0,
			// 1, 2 and 5 are excluded too. Types 0 and 1 exclude role 8 instead, and type 2 with
			// valet-with-bellman excludes only 3 and 4.
			ArrayList<Integer> roleIdsToExclude = new ArrayList<Integer>();
			roleIdsToExclude.add(4);
			roleIdsToExclude.add(3);

            /*
            for a baggage request also exclude role ids 0, 1, 2 and 5 unless valet with bellman role is enabled,
            otherwise exclude role id 8
             */
			if(requestType==2){
				if (!CompanyData.isValetWithBellmanRoleEnabled()){
					roleIdsToExclude.add(0);
					roleIdsToExclude.add(1);
					roleIdsToExclude.add(2);
					roleIdsToExclude.add(5);
				}
			}else{
				roleIdsToExclude.add(8);
			}


			List<ModelEmployee> availableEmployees;
			// Uses the active-employee list only when neither show-all nor area key control is on;
			// either list is then passed through duplicate removal.
			if (!CompanyData.isShowAllEmployees() && !CompanyData.isAreaKeyControlled()) {
			    availableEmployees = CompanyData.getActiveEmployeesWORoles(roleIdsToExclude);
            } else {
                availableEmployees = CompanyData.getAllLoggedEmployeesWORoles(roleIdsToExclude);
            }
            List<ModelEmployee> onlyLoggedEmployees = CompanyData.getEmployeesWODuplicates(availableEmployees);
			
			LinearLayout.LayoutParams paramsInside = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams params2 = null;

			// Orientation is read from the main screen's resources, not this dialog's. Rows wrap
			// their content in landscape with fewer than 4 employees, or on a non-smartphone with
			// fewer than 2; otherwise they fill the width.
			Configuration configuration = MainScreenActivity._instance.getResources().getConfiguration();
			if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && onlyLoggedEmployees.size() < 4) {
				params2 =  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			} else if(!MainScreenActivity.smartphone && onlyLoggedEmployees.size() < 2) {
				params2 =  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			} else {
				params2 =  new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}

			params2.setMargins(0, 20, 0, 0);
			LinearLayout LLInside = new LinearLayout(this);
			LLInside.setOrientation(LinearLayout.HORIZONTAL);
			LLInside.setLayoutParams(params2);
			// The weight sum equals the column count computed in the loop below: up to 4 in
			// landscape, 2 on non-smartphones, and 1 on smartphones.
			if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (onlyLoggedEmployees.size() > 4) {
					LLInside.setWeightSum(4.0f);
				} else {
					LLInside.setWeightSum(onlyLoggedEmployees.size());
				}
			} else if(!MainScreenActivity.smartphone) {
				LLInside.setWeightSum(2.0f);
			} else {
				LLInside.setWeightSum(1.0f);
			}
			
			// i counts skipped role-3 entries as well, so column positions follow list indexes
			// rather than buttons actually added.
			for(int i=0;i<onlyLoggedEmployees.size();i++){
				if(onlyLoggedEmployees.get(i).role_id == 3) {
					continue; // employees with role id 3 are not offered for assignment
				}

				Button button = new Button(this, null, R.attr.Button_Custom);
				if(MainScreenActivity._instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					button.setMinWidth(Utils.convertDpToPixel(180, this));	
				} else {
					button.setMinWidth(Utils.convertDpToPixel(80, this));
				}
				
				button.setTextSize(17);

				button.setSingleLine();
				button.setEllipsize(TruncateAt.END);

				// A single LayoutParams object is shared by every employee button and blank
				// button, so changing it changes all of them.
				paramsInside.setMargins(8, 0, 8, 0);
				paramsInside.weight=1.0f;
				button.setLayoutParams(paramsInside);
				button.setText(onlyLoggedEmployees.get(i).name);

				final long employeeId =  onlyLoggedEmployees.get(i).id;

				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The progress dialog is shown through the pause handler after 100 ms, and
						// any failure while showing it is ignored.
						if(CompanyData.isAreaKeyControlled() || CompanyData.getAreaById(CompanyData.getAreaId()).isPGA()){
							try {
								Utils.assignDialog = Utils.getProgressDialog(MainScreenActivity._instance, getString(R.string.assigning_employee), getString(R.string.please_wait), null);
								MainScreenActivity.pauseHandler.setActivity(MainScreenActivity._instance);
								MainScreenActivity.pauseHandler.sendMessageDelayed(MainScreenActivity.pauseHandler.createShowDialogMessage(Utils.assignDialog), 100);
							}catch(Exception e){};
						}
						String assignedEmployeeId = String.valueOf(employeeId);

						// The chosen id is written to the car before the print message is posted,
						// and the result is set whether or not printing applies.
						if(SharedPreferencesUtils.readPrinterEnabled(AssignEmployeeFragment.this) == 1 && CompanyData.getPrinterTicketText()!=null){
							if(CompanyData.isAreaKeyControlled() || CompanyData.getAreaById(CompanyData.getAreaId()).isPGA()) {
								CarData car= CompanyData.getCarById(carId);
								if (car != null) {
									car.assignedVALEmployeeId = assignedEmployeeId;
									print(car, car.getTicketNo(), false);
								}
							}
						}
						setResultAndFinish(assignedEmployeeId);
					}
				});
				LLInside.addView(button);
				
				// Worked example with 3 employees on a portrait non-smartphone: col is 2. At i=1,
				// mod is 0, so the row is flushed. At i=2, mod is 1 and it is the last item, so
				// one blank pads the row. With 6 in landscape, col is 4 and the last row gets two
				// blanks. On a smartphone, each button gets its own row.
				int col;
				if(MainScreenActivity._instance.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					col = onlyLoggedEmployees.size() > 4 ? 4 : onlyLoggedEmployees.size();
				} else if(!MainScreenActivity.smartphone) {
					col = onlyLoggedEmployees.size() > 2 ? 2 : 1;
				} else {
					col = 1;
				}
				// A full row is added to the container, and a fresh row with the same params takes
				// its place.
				int mod = (i+1)%col;
				if(mod==0){
					LLEmployees.addView(LLInside);
					LLInside = new LinearLayout(this);
					LLInside.setOrientation(LinearLayout.HORIZONTAL);
					LLInside.setLayoutParams(params2);
				}else if(i+1==onlyLoggedEmployees.size()){ // this is the last element, add blank spaces if needed
					int blankSpaces = col - mod;
					Log.v("Blank spaces", "blankSpaces " + blankSpaces +"; columns " + col  + "; i+1 " +  (i+1)  + "; i+1%3 " + mod);
					for (int k =0; k < blankSpaces ; k++ ) {
						Button blankBtn = new Button(this, null, R.attr.Button_Custom);
						blankBtn.setMinWidth(Utils.convertDpToPixel(80, this));
						blankBtn.setTextSize(17);
						paramsInside.setMargins(8, 0, 8, 0);
						paramsInside.weight=1.0f;
						blankBtn.setLayoutParams(paramsInside);
						// INVISIBLE still takes up layout space, so buttons in the last row keep
						// the same width as those in full rows, which GONE would not.
						blankBtn.setVisibility(View.INVISIBLE);
						LLInside.addView(blankBtn);
					}
					LLEmployees.addView(LLInside);
				}
			}

			// In shared mode, only the employee buttons can assign; the send listener below is
			// still attached but its button is hidden.
			btnSend.setVisibility(View.GONE);
		}
		
		btClose = (ImageView)findViewById(R.id.btn_close);
		btClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		btnSend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assigns the logged-in employee's own id.
				setResultAndFinish(CompanyData.getEmployeeId());
			}
		});	
		Log.v("blue ticket", "activity created");
	}

	/**
	 * Stores the given handler as the shared one; the cast fails if it is not a
	 * RunnerTicketPrintHandler. A connection is tried only when a default Bluetooth adapter exists
	 * and is in STATE_ON.
	 */
	public static void onPrintRunnerTicket(String printer_codename, Handler _handler){
		handler = (RunnerTicketPrintHandler) _handler;

		boolean peripheralsAlive = false;

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter!=null){
			if(mBluetoothAdapter.getState()==BluetoothAdapter.STATE_ON){
				peripheralsAlive = true;
			}
		}

		if(!peripheralsAlive){
			Log.v("onPrintTicket", "CompanyData.getPrinter() == null || CompanyData.getPrinter().bluetoothPrinter == null");

		} else{
			// A true return means a connection attempt was started, not that the printer is
			// already connected.
			if(connectPrinter(printer_codename)){
				printerConnected = true;
			}
		}
	};


	/**
	 * Posts what=99 with a one-element array holding the car id to the shared handler; the bar
	 * code and guest arguments are not read.
	 */
	public void print(CarData car, String ticket_bar_code, boolean guest) {
		Message msg = handler.obtainMessage(99);
		msg.obj = new String[]{car.getId()};
		msg.sendToTarget();
	}

	/**
	 * Starts connectAnyPrinter only when a printer exists and its status is 103 or 102, returning
	 * true in that case and false otherwise. The Star codename sets tryingOnStar on the handler
	 * before connecting.
	 */
	public static boolean connectPrinter(String printer_codename){
		if(CompanyData.getPrinter() != null) {

			if(CompanyData.getPrinter().status == 103 || CompanyData.getPrinter().status == 102) {


				if(printer_codename.equals("Star")){
					handler.tryingOnStar = true;
				}
				CompanyData.getPrinter().connectAnyPrinter(handler, MainScreenActivity._instance, MainScreenActivity._instance, new Printer.PrinterConnectionCallback() {

					@Override
					public void onPrinterConnected() {
						printerConnected = true;
					}

					@Override
					public void onPrinterNotConnected() {
					}
				});

				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}

	}
	
	private void showOtherInformation(CarData car) {
		
		LinearLayout llSpotNo = (LinearLayout) findViewById(R.id.llSpotNo);
		
		
		String[] labels=null;
		String[] data=null;
		
		Log.v(TAG, "source: shourceArea = " + car.getSourceAreaId() + " DestinationArea = " + car.getDestinationAreaId());
		// When both area ids are -1, only the spot row is built; otherwise there are pick-up,
		// delivery and spot rows. An area id that matches no area gives null.
		if(car.getSourceAreaId() == -1 && car.getDestinationAreaId() == -1) {
			labels = new String[] {
					getString(R.string.spot_label)
				};
			data = new String[] {
					car.getSpot()
				};
		}else{
			labels = new String[] {
					getString(R.string.pick_up),
					getString(R.string.delivery),
					getString(R.string.spot_label)
				};
			
			data = new String[] {
					ModelArea.Companion.getAreaById(car.getSourceAreaId())==null?null:ModelArea.Companion.getAreaById(car.getSourceAreaId()).getName(),
					ModelArea.Companion.getAreaById(car.getDestinationAreaId())==null?null:ModelArea.Companion.getAreaById(car.getDestinationAreaId()).getName(),
					car.getSpot()
				};
		}
		
		for (int i = 0; i < labels.length; i++) {
			TextView tv = new TextView(this);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			tv.setLayoutParams(params);
			tv.setTypeface(null, Typeface.BOLD);
			tv.setGravity(Gravity.LEFT);
			tv.setTextSize(18);
			// Non-spot rows with data are red. An empty pick-up or delivery value falls back to
			// the company area name, and an empty spot is hidden and never added.
			if (data[i] != null && data[i].length() > 0) {
				if(!labels[i].equals(this.getString(R.string.spot_label)))
					tv.setTextColor(Color.RED);
				tv.setText(labels[i] + ": " + data[i]);
			} else {
				if(!labels[i].equals(this.getString(R.string.spot_label))) {
					data[i]=CompanyData.getAreaName();
					tv.setText(labels[i] + ": " + data[i]);
				}else if(labels[i].equals(this.getString(R.string.spot_label))){
					tv.setVisibility(View.GONE);
				}else{
					tv.setText(labels[i] + ": " + this.getString(R.string.na));
				}
			}
			if(tv.getVisibility()!=View.GONE){
				llSpotNo.addView(tv);
			}
		}
	}

	/**
	 * Source and destination ids of -1 fall back to the company area name in normal colour; real
	 * area names are shown in red via getLabel.
	 */
	private void showOtherInformation2(CarData car){

		LinearLayout llSpotNo = (LinearLayout) findViewById(R.id.llSpotNo);

		if(car.getSourceAreaId() == -1 && car.getDestinationAreaId() == -1) {
			if(car.getSpot() !=null && car.getSpot().length()>0)
				llSpotNo.addView(getLabel(this.getString(R.string.spot_label), car.getSpot(), false));
		}else{

			String car_area = "";
			if(car.getSourceAreaId() == -1) {
				car_area = CompanyData.getAreaName();
				llSpotNo.addView(getLabel(this.getString(R.string.pick_up), car_area, false));
			}else{
				car_area = ModelArea.Companion.getAreaById(car.getSourceAreaId()).getName();
				llSpotNo.addView(getLabel(this.getString(R.string.pick_up), car_area, true));
			}

			if(car.getDestinationAreaId() == -1) {
				car_area = CompanyData.getAreaName();
				llSpotNo.addView(getLabel(this.getString(R.string.delivery), car_area, false));
			}else{
				car_area = ModelArea.Companion.getAreaById(car.getDestinationAreaId()).getName();
				llSpotNo.addView(getLabel(this.getString(R.string.delivery), car_area, true));
			}

			llSpotNo.addView(getLabel(this.getString(R.string.spot_label), car.getSpot(), false));

			if(car.getSpot() !=null && car.getSpot().length()>0)
				llSpotNo.addView(getLabel(this.getString(R.string.spot_label), car.getSpot(), false));
			
		}
	}
	/**
	 * Builds a bold, left-aligned, full-width 18sp row, red only for source or destination areas.
	 */
	private TextView getLabel(String label, String data, boolean isSourceOrDestinationArea /*false: car spot or area name, true: source or destination area name*/){
		TextView tv = new TextView(this);

		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		
		tv.setLayoutParams(params);
		tv.setTypeface(null, Typeface.BOLD);
		tv.setGravity(Gravity.LEFT);
		tv.setTextSize(18);
		if(isSourceOrDestinationArea)
			tv.setTextColor(Color.RED);
		
		// Null or empty data shows the "na" string instead of a blank value.
		if (data != null && data.length() > 0) {
			tv.setText(label + ": " + data);
		} else {
			tv.setText(label + ": " + this.getString(R.string.na));
		}
		return tv;
	}

	/**
	 * Returns RESULT_OK with the car id, chosen employee id, print flag and requestType under this
	 * class's public keys.
	 */
	private void setResultAndFinish(String assignedEmployeeId) {
		Intent intent = new Intent();
		intent.putExtra(KEY_EXTRA_CAR_ID, carId);
		intent.putExtra(KEY_EXTRA_EMP_ID, assignedEmployeeId);
		intent.putExtra(KEY_EXTRA_PRINT_RECEIPT, printReceipt);

		intent.putExtra(KEY_EXTRA_REQUEST_TYPE, requestType);


		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Builds the launch intent aimed at this activity, and reads back the same two extras that
	 * onCreate uses.
	 */
	public static class AssignEmployeeFragmentIntent extends Intent {

		private static final String KEY_EXTRA_CAR_ID = "KEY_EXTRA_CAR_ID";
		private static final String KEY_EXTRA_PRINT_RECEIPT = "KEY_EXTRA_PRINT_RECEIPT";
		private static final String KEY_EXTRA_CHECK_SPOT = "KEY_EXTRA_CHECK_SPOT";

		public AssignEmployeeFragmentIntent(Context context, String carId, boolean printReceipt) {
			super(context, AssignEmployeeFragment.class);
			putExtra(KEY_EXTRA_CAR_ID, carId);
			putExtra(KEY_EXTRA_PRINT_RECEIPT, printReceipt);
		}

		public static String getCarId(Intent assignIntent) {
			return assignIntent.getStringExtra(KEY_EXTRA_CAR_ID);
		}

		public static boolean isPrintReceipt(Intent assignIntent) {
			// Defaults to false when the launching intent lacks the flag.
			return assignIntent.getBooleanExtra(KEY_EXTRA_PRINT_RECEIPT, false);
		}

	}

	/**
	 * Redraws the area and spot rows for the updated car.
	 */
	@Override
	public void onCarSpotUpdated(CarData car, String spot) {
		showOtherInformation(car);
	}

}
