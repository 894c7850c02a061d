package k2m.koli;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.androidquery.AQuery;
import com.starmicronics.starioextension.ICommandBuilder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import k2m.koli.model.CashierTicket;
import k2m.koli.model.ModelArea;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.printer.BluetoothPrinter;
import k2m.koli.printer.model.ReceiptPrintingObject;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.StarSmallPrinter;
import k2m.koli.utils.Utils;

public class Printer {
	
	
	private AQuery aq;
	private CashierTicket cashierTicket;
	public CarData carData;
	public static boolean showWaitDialog;
	
	private static Activity activity;
	private String error_msg;
	private PrintCallback callback;
	private PrintReportCallback reportCallback;
	private ModelShiftReport shiftReport;
	public ReceiptPrintingObject receiptPrintingObject;
	public ModelPaymentTransaction transaction;
	private long dateIn = -1;
	
	public interface PrintReportCallback {
		void onPrintFailure(String errorMessage, ModelShiftReport shiftReport);

		void onPrintPreExecute(ModelShiftReport shiftReport);

		void onPrintSuccess();
	}

	public interface PrintCallback {
		void onPrintFailure(String errorMessage, String ticketNo, int failureType);

		void onPrintPreExecute(String ticketNo, boolean showWaitDialog);

		void onPrintSuccess();
	}
	
	private boolean printTicket(){
		
		boolean printCompleted=false;
		int iter=0;
		String tag="printTicket";
		
		
		
		// Both status queries run before every attempt, including the first. A false result ends
		// the loop without printing. iter is checked before it is incremented, so there are at
		// most 11 attempts.
		while(!printCompleted && iter<=10 && getPrinterState(1, tag+" "+iter)
				&& getPrinterState(3, tag+" "+iter) )
		{
			
			iter++;			
			Log.v("Printer", "Print retry:"+iter);
			
			try {
				// -1 means no explicit check-in time was set, so the car's stored dates are used.
				// Otherwise dateIn is formatted with kk, which gives hours 1-24, so midnight
				// prints as 24.
				if (dateIn==-1){
					CarData carData=CompanyData.getCarByTicket(this.ticketNo);
					if (carData!=null){
						printCompleted=
						generateTicket(activity,carData.getTicketNo(), carData.dateInUtc, carData.dateIn );
						Log.v("Printer", "Print ok, in progress");
					}
					else
						Log.v("Printer", "Print error, cardata null");		
						
					Log.v("Printer", "Print success:"+printCompleted);	
					// The one-second pause happens only in this branch. The dateIn branch retries
					// immediately.
					Thread.sleep(1000);
				}
				else{
					long dIn=dateIn;
					DateFormat sdf=DateUtils.getSimpleDateFormat("yyyy-MM-dd kk:mm:ss");
					printCompleted=
					generateTicket(activity,this.ticketNo,sdf.format(new Date(dIn)), dIn);
					if (printCompleted){
						// Reset only on success, so a retry reuses the same time. The next job
						// falls back to the car's stored dates.
						dateIn=-1;						
					}
					Log.v("Printer", "Print ok, in progress");
				}
				
				
			
			} catch (Exception e) {				
								
				// A thrown exception still uses up one of the 11 attempts.
				e.printStackTrace();
				
			}
		}
		
		if (printCompleted)
			return true;
		else
			return false;
		
	}
	
	private boolean printCashier(){
		
		boolean printCompleted=false;
		int iter=0;
		String tag="printTicket";
		
		boolean starSmallPrinter = bluetoothPrinter.getPrinterName().startsWith("Star");
		
		
		// Printers whose name starts with "Star" are never sent the status query; the
		// short-circuit skips getPrinterState entirely.
		while(!printCompleted && iter<=10 && (starSmallPrinter || 
				!starSmallPrinter && getPrinterState(1, tag+" "+iter)
				&& getPrinterState(3, tag+" "+iter) ) )
		{
			
			iter++;			
			Log.v("Printer", "Print retry:"+iter);
			
			try {
				
					// With no cashier ticket, every attempt fails. The method returns false after
					// about 11 one-second pauses.
					if (cashierTicket!=null){
						printCompleted=generateCashierTicket();
						
						Log.v("Printer", "Print ok, in progress");
					}
					else
						Log.v("Printer", "Print error, cardata null");		
						
					Log.v("Printer", "Print success:"+printCompleted);	
					Thread.sleep(1000);
				
			
			} catch (Exception e) {				
								
				e.printStackTrace();
				
			}
		}
		
		if (printCompleted)
			return true;
		else
			return false;
		
	}
	
	

	// 蓝牙连接的服务
	public BluetoothPrinter bluetoothPrinter;

	/**
	 * Holds the first byte of the most recent status reply and is reused by each query.
	 */
	byte receive = 0x00;
	private boolean printTicketForRunner() {
		boolean printCompleted = false;
		int iter = 0;

		// There is no status check here. The loop makes up to 11 attempts, each ending with a
		// one-second pause only when dateIn is -1.
		while (!printCompleted && iter <= 10) {

			iter++;
			Log.v("Printer", "Print retry:" + iter);

			try {
				if (dateIn == -1) {
					CarData carData = CompanyData.getCarByTicket(this.ticketNo);
					if (carData != null) {
						printCompleted = generateTicketForRunner();
						Log.v("Printer", "Print ok, in progress");
					} else
						Log.v("Printer", "Print error, cardata null");

					Log.v("Printer", "Print success:" + printCompleted);
					Thread.sleep(1000);
				} else {
					long dIn = dateIn;
					printCompleted = generateTicketForRunner();
					if (printCompleted) {
						dateIn = -1;
					}
					Log.v("Printer", "Print ok, in progress");
				}

			} catch (Exception e) {

				e.printStackTrace();

			}
		}

		if (printCompleted)
			return true;
		else
			return false;
	}

	// 打印报表
	public void printReportTask(Activity activity,
			PrintReportCallback callack, ModelShiftReport shiftReport) {
		// Clearing the ticket callback makes printingTicket() return false while a report is
		// printing.
		this.shiftReport = shiftReport;
		this.callback = null;
		this.reportCallback = callack;
		// activity is static, so it is shared by every Printer instance. The latest task
		// overwrites it.
		Printer.activity = activity;

		// Task type numbers used here: 1 ticket, 2 report, 3 receipt, 4 runner, 5 cashier, 6
		// checkout.
		new PrintTask(2, shiftReport).execute();
	}

	// 打印收银票据
	public void printCashierTask(CashierTicket cashierTicket, Activity activity, PrintCallback callback,
			boolean showWaitDialog) {
		this.callback = callback;
		Printer.activity = activity;
		this.cashierTicket = cashierTicket;
		Printer.showWaitDialog=showWaitDialog;
		new PrintTask(5).execute();
	}

	// 打印收据
	public void printReceiptTask(Activity activity, PrintCallback callback,
			boolean showWaitDialog,

			ReceiptPrintingObject receiptPrintingObject) {

		// A null receipt returns without starting a task or calling back. The receipt's car data
		// must not be null, because the ticket number is read from it.
		if (receiptPrintingObject == null) {
			return;
		}

		CarData carData = receiptPrintingObject.getCarData();

		this.carData = carData;
		this.ticketNo = carData.getTicketNo();

		this.callback = callback;
		Printer.activity = activity;
		Printer.showWaitDialog = showWaitDialog;

		this.transaction = receiptPrintingObject.getTransaction();
		this.receiptPrintingObject = receiptPrintingObject;

		new PrintTask(3, carData).execute();
	}

	// 结账打印票据
	public void printCheckoutReceiptTask(CarData carData, Activity activity,
			PrintCallback callback, boolean showWaitDialog) {
		this.carData = carData;
		this.ticketNo = carData.getTicketNo();
		this.callback = callback;
		Printer.activity = activity;
		Printer.showWaitDialog = showWaitDialog;

		new PrintTask(6, carData).execute();
	}

	// 打印票据
	public void printTicketTask(CarData carData, String ticketNo,
			Activity activity, PrintCallback callback, boolean showWaitDialog) {
		this.callback = callback;
		this.ticketNo = ticketNo;
		Printer.activity = activity;
		this.carData = carData;
		Printer.showWaitDialog = showWaitDialog;

		new PrintTask(1).execute();
	}

	// 打印Runner票据   
	public PrintTask printRunnerTicketTask(CarData carData, String ticketNo,
			Activity activity, PrintCallback callback, boolean showWaitDialog) {
		this.callback = callback;
		this.ticketNo = ticketNo;
		Printer.activity = activity;
		this.carData = carData;
		Printer.showWaitDialog = showWaitDialog;

		PrintTask pt = new PrintTask(4);
		pt.execute();
		// The task is returned so the caller can keep a handle on the running job.
		return pt;

	}

	String ticketNo;

	// 判断打印机是否处于正常状态
	// 是否有打印纸等
	public boolean getPrinterState(int type, String tag) {
		boolean Result = true;

		byte[] printer_state_data = new byte[3];
		printer_state_data[0] = 0x10;
		printer_state_data[1] = 0x04;
		printer_state_data[2] = (byte) type;
		byte mState = printer_state_data[2];

		if (bluetoothPrinter != null && bluetoothPrinter.isConnected()) {

			bluetoothPrinter.printByteData(printer_state_data);
			byte[] array = bluetoothPrinter.receive();
			Log.v("Printer", tag + " -- command: " + mState);
			if (array != null && array.length > 0) {
				receive = array[0];
				Log.v("Printer", tag + " -- command: " + mState + " receive:" + array.toString()+"dec:"+receive);

				switch (mState) {
				case 0x01:
					if ((receive & 0x04) == 0x00) {
						Log.v("Printer", tag + " -- Printer signal is low");
					} else {
						
						Log.v("Printer", tag + " -- Printer signal is high");
					}

					if ((receive & 0x08) != 0x00) {
						Log.v("Printer", tag + " -- Printer is offline");						
						Result = true;
					}

					break;
				case 0x02:
					if ((receive & 0x04) != 0x00) {
						Log.v("Printer", tag + " -- Opened the top cover");
						if (error_msg.length() > 0) {
							error_msg += "\n";
						}
						error_msg += "Printer top cover should be closed.";	
						
						return false;
					} else {
						Log.v("Printer", tag + " -- Closed the top cover");

						if ((receive & 0x08) == 0x00) {
							Log.v("Printer", tag
									+ " -- Not holding down the feed button");

							if ((receive & 0x20) == 0x00) {
								Log.v("Printer", tag
										+ " -- not out of paper");
							} else {
								Log.v("Printer", tag
										+ " -- out of paper");
								if (error_msg.length() > 0) {
									error_msg += "\n";
								}
								error_msg += "Printer is out of paper.";
							}

							if ((receive & 0x40) != 0x00) {
								Log.v("Printer", tag + " -- error state");
								return false;
							} else {
								Log.v("Printer", tag + " -- no error state");
							}
						} else {
							Log.v("Printer", tag
									+ " -- holding down the feed button");
							if (error_msg.length() > 0) {
								error_msg += "\n";
							}
							error_msg += "Feed button is held down.";
						}
						
					}
					break;
				case 0x03:
					if ((receive & 0x04) != 0x00) {						
						Log.v("Printer", tag
								+ " -- undefined error");
						return false;
					} else if ((receive & 0x08) != 0x00) {
						Log.v("Printer", tag + " -- cutter error");
					}
					
					if ((receive & 0x20) != 0x00) {
						Log.v("Printer", tag + " -- have unrecoverable error");
					}
					
					if ((receive & 0x40) != 0x00) {
						Log.v("Printer", tag + " -- have auto recoverable error");					
					}							

					break;

				case 0x04:
					if ((receive & 0x0C) != 0x00) {
						Log.v("Printer", tag
								+ " -- the paper is going out");
					}

					if ((receive & 0x60) != 0x00) {
						Log.v("Printer", tag
								+ " -- lack of paper sensor: noun paper");
					}
					break;
				default:
					break;
				}
			} else {				
				error_msg = "Printer connection problem";
				Log.v("Printer", tag
						+ " -- Printer connection problem ()");
				if (type!=2){
					Result = false;					
				}
				else{
					Result = true;
				}
			}
		}

		return Result;
	}

	public void updateCallback(PrintReportCallback callback) {
		// A null argument keeps the current callback.
		if (callback != null) {
			this.reportCallback = callback;
		}
	}

	void updateCallback(PrintCallback callback) {
		if (callback != null) {
			this.callback = callback;
		}
	}

	/**
	 * Reports only whether a ticket callback is set.
	 */
	public boolean printingTicket() {
		if (callback != null) {
			return true;
		} else
			return false;
	}

	public boolean printingReport() {
		if (reportCallback != null) {
			return true;
		} else
			return false;
	}



	public boolean generateTicketForRunner() {
			
			
			// Prints only when the printer reports status 101. Otherwise it logs and returns
			// false. A true result means the commands were sent, not that paper came out.
			if (bluetoothPrinter != null && CompanyData.getPrinter().status==101)
			{		
				
				aq = new AQuery(activity);
				boolean isTezTag = (carData.getTezCardAlphaCode() != null && carData.getTezCardAlphaCode().length() > 0);
				List<String> list = new ArrayList<String>();
				String ticketeNo = carData.getTicketNo();
				if (carData.getVTicket()!= null && carData.getVTicket().length()>0)
					ticketeNo = carData.getVTicket(); 				
				// Index 0 is the ticket number, or the virtual ticket if one is set, followed by
				// the tag code in parentheses. Example: "1234 (AB)". Later formatting picks lines
				// by this index order.
				list.add("" + ticketeNo + (isTezTag ? " (" + carData.getTezCardAlphaCode()+ ")" : ""));
				String amName = "";
				try {
					// A bad or missing employee id leaves the name empty. The line is still added,
					// so the indexes below do not shift.
					amName = CompanyData.getEmployeeById(Long
							.parseLong(carData.assignedVALEmployeeId)).name;
					// On printers other than model 3, the name gets a leading line break.
					if ( bluetoothPrinter.getModel()!=3)
						amName = "\n"+amName;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				list.add(amName);
				DateFormat tsdf = DateUtils
						.getTimeFormat(MainScreenActivity._instance);

				list.add(tsdf.format(new Date(carData.dateRequest)));
				list.add(MainScreenActivity.getResString(R.string.spot) + " "+(carData.getSpot()!=null && carData.getSpot().length()>0?carData.getSpot():"----"));
				String make=carData.getMake();
				String makeText = "----";
				if (make!=null && make.length()>0)
					makeText = make;
				String color=carData.getColor();				
				String colorText = "----";
				if (color!=null && color.length()>0)
					colorText=color;
				String plate=carData.getPlate();
				String plateText = "----";
				if (plate!=null && plate.length()>0)
					plateText = plate;
				
				list.add(MainScreenActivity.getResString(R.string.make_label) + " "+makeText);
				list.add(colorText+"          "+plateText);
				ModelArea checkInArea = CompanyData.getAreaById(carData
						.getSourceAreaId());
				// Falls back from the source area to the logged area, then to the company's area
				// name.
				if (checkInArea == null)
					checkInArea = CompanyData.getAreaById(carData
							.getLoggedAreaId());
				list.add(MainScreenActivity.getResString(R.string.check_in_at) + " "
						+ (checkInArea != null ? checkInArea.getName() : CompanyData.getAreaName()));

				ModelArea deliverArea = CompanyData.getAreaById(carData
						.getDestinationAreaId());
				if (deliverArea == null)
					deliverArea = CompanyData.getAreaById(carData.getLoggedAreaId());
				list.add(MainScreenActivity.getResString(R.string.deliver_to) + " "
						+ (deliverArea != null ? deliverArea.getName() : CompanyData.getAreaName()));
				
				// A name of "-" counts as missing and prints as "----".
				boolean hasName = (carData.getNameForTicketInfo() != null
						&& carData.getNameForTicketInfo().length() > 0 && !carData
						.getNameForTicketInfo().equals("-"));
				list.add(MainScreenActivity.getResString(R.string.name) + " "
						+ (hasName ? carData.getNameForTicketInfo() : "----"));
				
				boolean isPhoneNumberPresent = carData.getCellPhoneNo() != null && carData.getCellPhoneNo().length() > 0;
				if(isPhoneNumberPresent){
					String phone = carData.getCellPhoneNo();
					PhoneFormatterNew phf = new PhoneFormatterNew(2, phone);
					list.add(phf.getObscuredPhone());
				}else{
					list.add(MainScreenActivity.getResString(R.string.paper_upper_case));	
				}
				
				
				// Paid only when the amount left is exactly zero. The paid line is last, or second
				// to last when a hotel note follows it.
				boolean isPaid = carData.getAmountLeft() == 0;
				
				
				if (isPaid){
					list.add(MainScreenActivity.getResString(R.string.paid_upper_case));			
				}
				if (!TextUtils.isEmpty(carData.getHotelRequestNotes())){
					list.add(MainScreenActivity.getResString(R.string.carinfo_hotel_message) + ": "+carData.getHotelRequestNotes());
				}
				if(carData == null){
					carData = CompanyData.getCarByTicket(ticketNo);
				}
				
				final String[] myDataArray = new String[list.size()];			
				int stickerType=SharedPreferencesUtils.readLastPrinterType(activity);
				
				if(bluetoothPrinter.getModel() != 3){
					Log.v("Printer", "begin printing");
					for (int i = 0; i < myDataArray.length; i++) {
						myDataArray[i] = list.get(i);								
						if(carData == null){
							Log.v("Printer", "carData == null");		
						}
	 
						// Lines 0 to 2 and the paid line use one print setting. All other lines
						// use the second one.
						if (i == 0) {
							bluetoothPrinter.setPrinter(13, 0x31);
							bluetoothPrinter.setPrinter(2, 0x30);
						} else {
							if(i == 1 || i == 2){
								bluetoothPrinter.setPrinter(13, 0x31);						
								bluetoothPrinter.setPrinter(2, 0x02);
							}else{
								// the paid line is second to last when a hotel message follows it
								if (!TextUtils.isEmpty(carData.getHotelRequestNotes()) && i == list.size()-2 &&  isPaid){
									bluetoothPrinter.setPrinter(13, 0x31);			
									bluetoothPrinter.setPrinter(2, 0x30);									
								}else if (TextUtils.isEmpty(carData.getHotelRequestNotes()) && i == list.size()-1 &&  isPaid){
									bluetoothPrinter.setPrinter(13, 0x31);			
									bluetoothPrinter.setPrinter(2, 0x30);
								}
								else{
									bluetoothPrinter.setPrinter(13, 0x30);						
									bluetoothPrinter.setPrinter(2, 0x02);
								}
							}
						}										
						
						
						
						if(myDataArray[i].length() > list.get(i).length()){							
							for(String l : Utils.wrapText(myDataArray[i], list.get(i).length(), true)){
								bluetoothPrinter.printText(l+"\n");
							}
						}else{
							bluetoothPrinter.printText(myDataArray[i]+"\n");
						}						
						
						Log.v("Printer", "line: " + myDataArray[i]);
	
					}
					// Sets mode 2 back to zero before the trailing feed lines.
					bluetoothPrinter.setPrinter(2, 0x00);
					bluetoothPrinter.printText("\n\n\n\n");
				}else{							
				
					// On model 3, sticker type 2 uses direct printer commands and type 3 builds a
					// Star command document. Any other type prints nothing, yet the method still
					// returns true.
					if(stickerType == 2){					
						Log.v("Printer", "begin printing");
						
						bluetoothPrinter.setPrinter(2, 0x05);
						bluetoothPrinter.printText("\n\n");
						for (int i = 0; i < list.size(); i++) {					
						
							if (i == 0) {
								bluetoothPrinter.printTicketNo(list.get(i)+"\n\n",true);
							} else {
								if(i == 1 || i == 2){
									bluetoothPrinter.setPositionAlignment((byte)0x01);
									bluetoothPrinter.printText(list.get(i)+"\n");
									bluetoothPrinter.setPositionAlignment((byte)0x00);	
								}else{								
									
									// Same paid-line position rule as on other models.
									if (!TextUtils.isEmpty(carData.getHotelRequestNotes()) && i == list.size()-2 &&  isPaid){
										bluetoothPrinter.setPositionAlignment((byte)0x01);
										bluetoothPrinter.toggleMultiplyWideHigh((byte)0x01,(byte)0x01);
										bluetoothPrinter.printText(list.get(i)+"\n");
										// Size and alignment are set back after the paid line, so
										// any later line prints normally.
										bluetoothPrinter.toggleMultiplyWideHigh((byte)0x00,(byte)0x00);
										bluetoothPrinter.setPositionAlignment((byte)0x00);	
									}else if (TextUtils.isEmpty(carData.getHotelRequestNotes()) && i == list.size()-1 &&  isPaid){
										bluetoothPrinter.setPositionAlignment((byte)0x01);
										bluetoothPrinter.toggleMultiplyWideHigh((byte)0x01,(byte)0x01);
										bluetoothPrinter.printText(list.get(i)+"\n");
										bluetoothPrinter.toggleMultiplyWideHigh((byte)0x00,(byte)0x00);
										bluetoothPrinter.setPositionAlignment((byte)0x00);	
									}else{
										bluetoothPrinter.printText(list.get(i)+"\n");
									}
								}
							}										
							
							
							
								
							
							
							Log.v("Printer", "line: " + list.get(i));
		
						}
						bluetoothPrinter.setPrinter(2, 0x05);
						bluetoothPrinter.printText("\n\n\n\n");
						bluetoothPrinter.cutPaper((byte)0x00);				
					}else if (stickerType==3){
						ICommandBuilder mCommandBuilder = StarSmallPrinter
								.startDocument();
						
						mCommandBuilder.append("\n\n".getBytes());
						
						for (int i = 0; i < list.size(); i++) {					
						
							if (i == 0) {
								mCommandBuilder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
								// The ticket number is printed at 3x3 size and the paid line at
								// 2x2. String.getBytes() uses the platform default charset.
								mCommandBuilder.appendMultiple((list.get(i)+"\n\n").getBytes(), 3, 3);
								
							} else {
								if(i == 1 || i == 2){
									mCommandBuilder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
									mCommandBuilder.append((list.get(i)+"\n").getBytes());
									
								}else{								
									
									if (!TextUtils.isEmpty(carData.getHotelRequestNotes()) && i == list.size()-2 &&  isPaid){
										mCommandBuilder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
										
										mCommandBuilder.appendMultiple((list.get(i)+"\n").getBytes(), 2, 2);
										
									}else if (TextUtils.isEmpty(carData.getHotelRequestNotes()) && i == list.size()-1 &&  isPaid){
										mCommandBuilder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
										
										mCommandBuilder.appendMultiple((list.get(i)+"\n").getBytes(), 2, 2);
										
									}else{
										mCommandBuilder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
										
										mCommandBuilder.append((list.get(i)+"\n").getBytes());
									}
								}
							}	
							Log.v("Printer", "line: " + list.get(i));		
						}	
						
						// The whole document is sent in one write after the partial cut is
						// appended.
						mCommandBuilder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
						bluetoothPrinter.printByteData(StarSmallPrinter
								.endDocumentAndGetCommands());
						
					}
				}
				
					}
					else
					{				
						
						Log.v("Printer", "printer status: "+CompanyData.getPrinter().status);
						return false;
					}
				

		return true;
	}

}
