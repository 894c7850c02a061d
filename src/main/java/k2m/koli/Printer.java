/*
 * Drives Bluetooth receipt printers for the valet app. It picks a bonded device by name prefix,
 * opens a connection, and turns tickets, runner tickets, cashier summaries, receipts and shift
 * reports into printer commands. Each public *Task method stores its job data in fields and starts
 * a PrintTask. On a background thread that task waits for status to leave the connecting, failed
 * or closed codes, runs the matching print routine, and reports through PrintCallback or
 * PrintReportCallback. Connection events reach printerHandler, which keeps status on the Printer
 * held by CompanyData and forwards the codes to mainPrinterHandler. Output branches on the saved
 * printer type (below 2, 2 or 3) and on bluetoothPrinter's model, and REPLACEMENT fills #TOKEN#
 * placeholders in ticket lines.
 */
package k2m.koli;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.printer.bluetooth.android.BluetoothDiscover;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;
import k2m.koli.model.CashierTicket;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelShiftReport;
import k2m.koli.printer.BluetoothPrinter;
import k2m.koli.printer.model.ReceiptPrintingObject;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.JustifyText;
import androidx.fragment.app.FragmentActivity;
import com.printer.bluetooth.android.PrinterType;
import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;
import java.text.SimpleDateFormat;
import k2m.koli.dialog.ChooseStarPrinterTypeDialogFragment;
import k2m.koli.model.ModelLineToPrint;
import k2m.koli.utils.PriceUtils;
import k2m.koli.utils.SharedPreferencesUtils;
import k2m.koli.utils.Utils;
import android.text.TextUtils;
import java.util.List;
import k2m.koli.model.ModelArea;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.StarSmallPrinter;
import com.printer.bluetooth.android.PrintGraphics;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import k2m.koli.model.FieldBase;
import k2m.koli.model.FieldInt;
import k2m.koli.model.FieldString;
import k2m.koli.model.ModelCounters;
import k2m.koli.model.ModelEmployee;
import k2m.koli.model.ModelShiftInfo;
import k2m.koli.model.ShiftReport.ModelShiftCollectionsEmployeeSplit;
import k2m.koli.utils.StarBigPrinter;
import k2m.koli.model.ModelShiftPayments;
import k2m.koli.model.ShiftReport.ModelShiftStatisticField;
import java.util.Collections;
import java.util.Comparator;
import k2m.koli.model.ModelEmployeeActivity;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ShiftReport.ModelShiftEmployee;
import java.util.Calendar;
import java.util.TimeZone;
import k2m.koli.model.ShiftReport.ModelShiftService;
import k2m.koli.model.ShiftReport.ModelShiftValidation;
import k2m.koli.printer.model.EmailReceipt;
import k2m.koli.printer.model.PaymentConfirmationReplacement;
import k2m.koli.printer.model.ReceiptsPrintingQueue;
import android.os.AsyncTask;
import android.os.Looper;
import java.util.Random;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelCarField;
import k2m.koli.utils.PricingCalculations;

/**
 * One instance holds one printer connection and the data of one job. The *Task methods overwrite
 * carData, ticketNo, callback, cashierTicket, receiptPrintingObject and shiftReport each time, so
 * only the latest job's data is kept. activity, lastPrinterMac, showWaitDialog and printer_state
 * are static and shared by every instance.
 */
public class Printer {

	/**
	 * Most of these byte values equal the literal masks that getPrinterState tests against the
	 * reply byte. For example, PAPER_SENSOR_PAPER_IS_GOING_OUT is 12, the 0x0C mask, and
	 * PAPER_SENSOR_LACK_OF_PAPER is 96, the 0x60 mask; getPrinterState writes the literals rather
	 * than these names.
	 */
	static final byte ERROR_AUTO_RECOVERABLE_ERROR = 64;
	static final byte ERROR_CUTTER_ERROR = 8;
	static final byte ERROR_UNDEFINED = 4;
	static final byte ERROR_UNRECOVERABLE_ERROR = 32;
	static final byte FIX_AS = 18;
	static final byte FIX_AS_MASK = -109;
	static final byte OFFLINE_ERROR_STATE = 64;
	static final byte OFFLINE_FEED_BUTTON = 8;
	static final byte OFFLINE_PAPER_STATE = 32;
	static final byte OFFLINE_TOP_COVER = 4;
	static final byte PAPER_SENSOR_LACK_OF_PAPER = 96;
	static final byte PAPER_SENSOR_PAPER_IS_GOING_OUT = 12;
	static final byte PRINTER_OFFLINE = 8;
	static final byte PRINTER_SIGNAL = 4;
	protected static final String TAG = "Printer";
	/**
	 * Date and time patterns used by the REPLACEMENT date and time tokens. formatTime gives a
	 * 12-hour clock with an AM/PM marker, and those tokens swap it for "HH:mm" when the device is
	 * set to a 24-hour clock.
	 */
	static String formatDate = "yyyy-MM-dd";
	static String formatTime = "hh:mm a";
	private static final String PREFS_NAME = "k2m.koli.smsvalet.Printer";
	/**
	 * Static, so the Activity passed most recently to any *Task method or to connectAnyPrinter is
	 * the one every instance uses for preferences, the printer-type dialog, date formats and
	 * resource-based formatting.
	 */
	private static Activity activity;
	/**
	 * Address of the device chosen in openConnection. It is reloaded from shared preferences
	 * before each choice and written back after it, so the same printer is preferred on later
	 * connects.
	 */
	public static String lastPrinterMac;
	/**
	 * Passed through to PrintCallback.onPrintPreExecute so the caller can decide whether to show a
	 * waiting dialog while the job runs.
	 */
	public static boolean showWaitDialog;
	/**
	 * Connection code that mirrors the handler messages: 100 connecting, 101 connected, 102
	 * failed, 103 closed. printerHandler writes it on the instance returned by
	 * CompanyData.getPrinter(). PrintTask waits while it is 100, 102 or 103. It starts at 103, so
	 * a fresh instance counts as closed until a connect succeeds.
	 */
	public int status = 103;
	/**
	 * Candidate devices for the current connect call. openConnection removes each device it tries,
	 * so the list shrinks to the untried ones and later failure messages move on to the next
	 * candidate.
	 */
	ArrayList<BluetoothDevice> printers;
	public BluetoothPrinter bluetoothPrinter;
	/**
	 * Handler that receives the connection codes forwarded by printerHandler. After a successful
	 * connect it is also set on bluetoothPrinter directly; connect, connectAnyPrinter and
	 * updatePrinterHandler replace it.
	 */
	private Handler mainPrinterHandler;
	/**
	 * When set, PrintTask's wait loop returns an error with an empty message on its next pass and
	 * clears the flag, so a waiting job can be abandoned.
	 */
	public boolean retryPrint = false;
	public boolean isPrinting = false;
	public static final int STATE_PRINTER_OFFLINE = 0;
	public static final int STATE_PRINTER_CONNECTED = 1;
	public static final int STATE_PRINTER_CONNECTING = 2;
	/**
	 * Static connection state read through getPrinterState(). printerHandler sets it to connected
	 * or offline, and PrintTask.onPostExecute sets it to 1 (connected) after every job, whatever
	 * the job's result.
	 */
	static int printer_state = STATE_PRINTER_OFFLINE;
	String ticketNo;
	public CarData carData;
	public ModelPaymentTransaction transaction;
	/**
	 * AQuery used to read the cached logo image. generateTicket, generateTicketForRunner and
	 * printReceipt create it. createTicketToPrint and logoTicketToPrint read it, so one of those
	 * creators must run first.
	 */
	private AQuery aq;
	private PrintCallback callback;
	private CashierTicket cashierTicket;
	/**
	 * Error text for the running job. doInBackground resets it to empty, getPrinterState appends
	 * reasons separated by newlines, and the resulting text is handed to onPrintFailure.
	 */
	private String error_msg;
	public ReceiptPrintingObject receiptPrintingObject;
	private PrintReportCallback reportCallback;
	private ModelShiftReport shiftReport;
	/**
	 * First byte of the most recent status reply read in getPrinterState, kept after the call
	 * returns.
	 */
	byte receive = 0;

	/**
	 * Height of the last rendered logo plus 20 pixels. The logo methods set it, and it stays in
	 * place for later renders, including footerTicketToPrint's layout height.
	 */
	private int logoHeight = 0;
	/**
	 * Base height added to logoHeight when the ticket layout is measured for the logo and footer
	 * renders.
	 */
	private int ticketHeight = 540;
	/**
	 * Optional check-in time in milliseconds; -1 means none. With -1, printTicket and
	 * printTicketForRunner look the car up by ticketNo. Any other value is formatted and used
	 * directly, then reset to -1 after a successful print.
	 */
	private long dateIn = -1L;
	/**
	 * Time of the last connection attempt, kept only through the getter and setter at the end of
	 * the class.
	 */
	private long lastTimeTryToConnect = 0L;

	/**
	 * Receives the bluetooth printer's connection and status messages, keeps the
	 * printer state up to date and forwards them to the main printer handler.
	 */
	private Handler printerHandler = new Handler() {
		// Treats a byte[] payload's first byte as state, using -1 when the payload is missing or
		// empty, so the status replies 201–204 can pass it on as a Byte.
		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			if (msg.obj instanceof byte[]) {
				data = (byte[]) msg.obj;
			}
			byte state = -1;
			if (data != null && data.length >= 1) {
				state = data[0];
			}
			switch (msg.what) {
				// Connecting is forwarded only when the shared status was not already 100, so a
				// run of connecting messages reaches mainPrinterHandler once.
				case 100:
					Log.v(TAG, "BluetoothPrinter.Handler_Connect_Connecting");
					if (CompanyData.getPrinter() != null && CompanyData.getPrinter().status != 100) {
						mainPrinterHandler.obtainMessage(100).sendToTarget();
					}
					if (CompanyData.getPrinter() != null) {
						CompanyData.getPrinter().status = 100;
					}
					break;
				case 101:
					Log.v(TAG, "BluetoothPrinter.Handler_Connect_Success mac:" + lastPrinterMac);
					if (CompanyData.getPrinter() != null) {
						CompanyData.getPrinter().status = 101;
					}
					// Once connected, bluetoothPrinter sends its later messages straight to
					// mainPrinterHandler and bypasses this handler, so status updates after this
					// point come from elsewhere.
					bluetoothPrinter.setHandler(mainPrinterHandler);
					printer_state = STATE_PRINTER_CONNECTED;
					mainPrinterHandler.obtainMessage(101).sendToTarget();
					break;
				case 102:
					Log.v(TAG, "BluetoothPrinter.Handler_Connect_Failed");
					// try the next printer before reporting the failure
					if (!openConnection()) {
						if (CompanyData.getPrinter() != null) {
							CompanyData.getPrinter().status = 102;
						}
						printer_state = STATE_PRINTER_OFFLINE;
						mainPrinterHandler.obtainMessage(102).sendToTarget();
						break;
					}
					// openConnection has started another candidate, so the state goes back to
					// connecting and no failure is reported yet; the next 101 or 102 message
					// settles it.
					if (CompanyData.getPrinter() != null) {
						CompanyData.getPrinter().status = 100;
					}
					break;
				case 103:
					// A closed connection marks both the shared status and printer_state offline,
					// so the next PrintTask waits and then fails with a connection problem unless
					// a reconnect happens.
					Log.v(TAG, "BluetoothPrinter.Handler_Connect_Closed");
					if (CompanyData.getPrinter() != null) {
						CompanyData.getPrinter().status = 103;
					}
					printer_state = STATE_PRINTER_OFFLINE;
					mainPrinterHandler.obtainMessage(103).sendToTarget();
					break;
				// Status replies 201–204 are forwarded with the reply's first byte, or -1 when it
				// had none. Any other code is dropped.
				case 201:
				case 202:
				case 203:
				case 204:
					mainPrinterHandler.obtainMessage(msg.what, Byte.valueOf(state)).sendToTarget();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * openConnection(true, callback) calls onPrinterConnected once it has started opening a
	 * device, before the connect result message arrives, and calls onPrinterNotConnected when no
	 * candidate is left.
	 */
	public interface PrinterConnectionCallback {

		void onPrinterConnected();

		void onPrinterNotConnected();

	}

	public interface PrinterCallback {

		void onPrinterSuccess();

		void onPrinterError(String error);

		void onPrinterTimeout();

	}

	/**
	 * onPrintPreExecute receives ticketNo and showWaitDialog. onPrintFailure receives error_msg,
	 * ticketNo and the PrintTask type constant in its status argument.
	 */
	public interface PrintCallback {

		void onPrintPreExecute(String ticketNo, boolean isPrinting);

		void onPrintSuccess();

		void onPrintFailure(String error, String ticketNo, int status);

	}

	/**
	 * Used by report jobs. PrintTask calls it only while callback is null, which printReportTask
	 * ensures by clearing callback.
	 */
	public interface PrintReportCallback {

		void onPrintPreExecute(ModelShiftReport shiftReport);

		void onPrintSuccess();

		void onPrintFailure(String error, ModelShiftReport shiftReport);

	}

    /**
     * Reports offline while no BluetoothPrinter has been created, even if printer_state still
     * holds a connected value from an earlier job.
     */
    public int getPrinterState() {
        if (bluetoothPrinter == null) {
            return Printer.STATE_PRINTER_OFFLINE;
        }
        return printer_state;
    }

	/****************************************** Code for ticket printing ******************************************/
    public String getTicketNo() {
        return this.ticketNo;
    }

    /**
     * Create bitmap to print from TICKET PRINT layout
     */
    public Bitmap createTicketToPrint(Activity context, String ticketNo, String date, long time) {
        // Renders the whole ticket layout (logo, ticket number, date, text and terms) into a
        // 576-pixel-wide bitmap whose height follows the measured content.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ticket_print, null);
        // Uses aq, so a caller must have created it first. When the image is not cached, logo is
        // null and getHeight throws; the empty catch then leaves logoHeight at its previous value.
        if (CompanyData.getPrinterLogo() != null) {
            ImageView iv = (ImageView) view.findViewById(R.id.ivLogo);
            Log.v(TAG, "Print LOGO " + CompanyData.getPrinterLogo());
            Bitmap logo = aq.getCachedImage(CompanyData.getPrinterLogo());
            iv.setImageBitmap(logo);
            LinearLayout hr = (LinearLayout) view.findViewById(R.id.hr);
            hr.setVisibility(View.VISIBLE);
            try {
                logoHeight = logo.getHeight() + 20;
            } catch (Exception ex) {
            }
        }
        TextView tvTicketNo = (TextView) view.findViewById(R.id.tvTicketNo);
        TextView tvTicketDate = (TextView) view.findViewById(R.id.tvTicketDate);
        TextView tvText = (TextView) view.findViewById(R.id.tvTicketText);
        TextView tvToS = (TextView) view.findViewById(R.id.tvTicketToSText);
        LinearLayout footer = (LinearLayout) view.findViewById(R.id.footer);
        // An 80-pixel bottom padding on the footer leaves blank paper after the text in the
        // rendered bitmap.
        footer.setPadding(0, 0, 0, 80);
        tvTicketNo.setVisibility(View.VISIBLE);
        tvTicketDate.setVisibility(View.VISIBLE);
        tvText.setVisibility(View.VISIBLE);
        // The terms text is shown only when it is non-empty, and the later setText and
        // justification run only in that case.
        if (CompanyData.getPrinterTicketToSText() != null && CompanyData.getPrinterTicketToSText().length() > 0) {
            tvToS.setVisibility(View.VISIBLE);
        }
        tvTicketNo.setText(ticketNo);

        DateFormat dateFormat = DateUtils.getDateFormat(context);
        DateFormat timeFormat = DateUtils.getTimeFormat(context);
        tvTicketDate.setText(dateFormat.format(new Date(time)) + " " + timeFormat.format(new Date(time)));

        // The literal "[Valet Area Name]" placeholder in the configured ticket text is replaced
        // with the company name.
        tvText.setText(CompanyData.getPrinterTicketText().replace("[Valet Area Name]", CompanyData.getName()));
        if (tvToS.getVisibility() == View.VISIBLE) {
            tvToS.setText(CompanyData.getPrinterTicketToSText());
            // Justifies the terms paragraph to a 385-pixel line width.
            JustifyText.INSTANCE.run(tvToS, 385.0F);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(576, View.MeasureSpec.AT_MOST),
                -2);
        // The bitmap is exactly as tall as the measured view, so longer ticket text gives a longer
        // image while the width stays capped at 576.
        Bitmap bitmap = Bitmap.createBitmap(576,
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.layout(0, 0, 576, view.getMeasuredHeight());
        view.draw(c);
        Log.v(TAG, " view.getMeasuredHeight(): " + view.getMeasuredHeight());
        // A JPEG copy at quality 95 is written to /sdcard/image.jpg, overwriting the last render.
        // A missing path only logs the exception, and the bitmap is still returned.
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(
                    "/sdcard/image.jpg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Renders only the logo and the rule below it into a 576-pixel-wide bitmap logoHeight rows
     * tall. Returns null when no logo URL is set, when the cached image is missing (getHeight
     * throws and the catch returns null) or when logoHeight is 0.
     */
    public Bitmap logoTicketToPrint(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ticket_print, null);

        ImageView logoImagView = (ImageView) view.findViewById(R.id.ivLogo);
        LinearLayout hr = (LinearLayout) view.findViewById(R.id.hr);
        LinearLayout footerLayout = (LinearLayout) view.findViewById(R.id.footer);

        if (CompanyData.getPrinterLogo() != null) {
            Log.v(TAG, "Print LOGO " + CompanyData.getPrinterLogo());
            Bitmap logo = aq.getCachedImage(CompanyData.getPrinterLogo());
            logoImagView.setImageBitmap(logo);
            hr.setVisibility(View.VISIBLE);
            try {
                logoHeight = logo.getHeight() + 20;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

        if (logoHeight == 0) {
            return null;
        }

        // Hides the footer so only the logo and the rule take part in the drawing.
        footerLayout.setVisibility(View.GONE);
        logoImagView.setVisibility(View.VISIBLE);
        hr.setVisibility(View.VISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The layout is sized at ticketHeight + logoHeight, for example 540 + 120 = 660 rows for a
        // 100-pixel logo. The bitmap keeps only the top logoHeight rows, so anything below the
        // logo and its margin is cropped.
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(576,
                View.MeasureSpec.AT_MOST);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(
                ticketHeight + logoHeight, View.MeasureSpec.AT_MOST);

        // Cause the view to re-layout
        view.measure(measuredWidth, measuredHeight);

        view.layout(0, 0, 576, ticketHeight + logoHeight);
        Log.v(TAG, "width" + view.getMeasuredWidth() + " height"
                + view.getMeasuredHeight() + " bitmap:" + logoHeight);
        Bitmap bitmap = Bitmap.createBitmap(576, logoHeight,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(
                    "/sdcard/image.jpg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Renders only the footer part of the ticket layout into a fixed 576 x 180 bitmap. The layout
     * height still adds logoHeight from the last logo render, so the result depends on that
     * earlier call.
     */
    public Bitmap footerTicketToPrint(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ticket_print, null);

        ImageView logoImagView = (ImageView) view.findViewById(R.id.ivLogo);
        LinearLayout hr = (LinearLayout) view.findViewById(R.id.hr);
        LinearLayout footerLayout = (LinearLayout) view.findViewById(R.id.footer);
        footerLayout.setVisibility(View.VISIBLE);
        logoImagView.setVisibility(View.GONE);
        hr.setVisibility(View.GONE);

        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(576, View.MeasureSpec.AT_MOST);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(ticketHeight + logoHeight, View.MeasureSpec.AT_MOST);

        // Cause the view to re-layout
        view.measure(measuredWidth, measuredHeight);

        view.layout(0, 0, 576, ticketHeight + logoHeight);
        Log.v(TAG, "width" + view.getMeasuredWidth() + " height" + view.getMeasuredHeight() + " bitmap:" + logoHeight);
        // Footer content taller than 180 rows is cropped, because the bitmap height is fixed
        // whatever the measured height is.
        Bitmap bitmap = Bitmap.createBitmap(576, 180, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.draw(c);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream("/sdcard/image.jpg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Builds the candidate list from bonded devices by name prefix. With printer "Star", only
     * names starting with "Star" are taken, falling back to HHW, T9 and TEZ names when there are
     * none. Otherwise only HHW, T9 and TEZ names count. It then stores the handler and starts
     * openConnection, posting 100 when an attempt began or 102 when none could.
     */
    public synchronized void connect(final Handler handler, PrinterCallback callback, String printer) {
        Log.v(TAG, "connect");

        Set<BluetoothDevice> bondedPrinters = BluetoothDiscover.getBondedPrinters();
        Log.v(TAG, "bondedPrinters size:" + bondedPrinters.size());
        printers = new ArrayList<BluetoothDevice>();

        if (bondedPrinters.size() > 0) {
            for (BluetoothDevice element : bondedPrinters) {
                Log.v(TAG, "Bluetooth device name: " + element.getName() + " mac: " + element.getAddress());
                if (printer.equals("Star")) {
                    if (element.getName().startsWith("Star")) {
                        printers.add(element);
                    }
                    // In Star mode the HHW, T9 and TEZ check is skipped for every device, so the
                    // fallback loop below is the only way those names join the list.
                    continue;
                }
                if (element.getName().startsWith("HHW") ||
                        element.getName().startsWith("T9") || element.getName().startsWith("TEZ")) {
                    printers.add(element);
                }
            }

            // If we failed to find the right printer, just connect with the default printer
            if (printer.equals("Star") && printers.size() == 0) {
                for (BluetoothDevice element : bondedPrinters) {
                    Log.v(TAG, "Bluetooth device name: " + element.getName() + " mac: " + element.getAddress());

                    if (element.getName().startsWith("HHW") ||
                            element.getName().startsWith("T9") || element.getName().startsWith("TEZ")) {
                        printers.add(element);
                    }
                }
            }
        } else {
            Log.v(TAG, "printer not found!");
        }

        // The handler must be stored before openConnection runs, because openConnection decides by
        // its type whether bluetoothPrinter talks to it directly.
        mainPrinterHandler = handler;
        Log.v("Print", "hander " + mainPrinterHandler);

        if (!openConnection()) {
            // When nothing could be opened but the status is already 101, no failure is posted, so
            // an existing connection is not reported as failed.
            if (status != 101) {
                Log.v(TAG, "com.printer.bluetooth.android.BluetoothPrinter.Handler_Connect_Failed");
                handler.obtainMessage(102).sendToTarget();
            }
        } else {
            Log.v(TAG, "com.printer.bluetooth.android.BluetoothPrinter.Handler_Connect_Connecting");
            handler.obtainMessage(100).sendToTarget();
        }
    }

    /**
     * Same flow as the Star-aware overload, but only HHW, T9 and TEZ devices become candidates,
     * and no printer-type prompt can appear.
     */
    public synchronized void connect(final Handler handler, PrinterCallback callback) {
        Log.v(TAG, "connect");

        Set<BluetoothDevice> bondedPrinters = BluetoothDiscover.getBondedPrinters();
        Log.v(TAG, "bondedPrinters size:" + bondedPrinters.size());
        printers = new ArrayList<BluetoothDevice>();

        if (bondedPrinters.size() > 0) {
            for (BluetoothDevice element : bondedPrinters) {
                Log.v(TAG, "Bluetooth device name: " + element.getName() + " mac: " + element.getAddress());
                if (element.getName().startsWith("HHW") ||
                        element.getName().startsWith("T9") || element.getName().startsWith("TEZ")) {
                    printers.add(element);
                }
            }
        } else {
            Log.v(TAG, "printer not found!");
        }

        mainPrinterHandler = handler;

        if (!openConnection()) {
            if (status != 101) {
                Log.v(TAG, "com.printer.bluetooth.android.BluetoothPrinter.Handler_Connect_Failed");
                handler.obtainMessage(102).sendToTarget();
            }
        } else {
            Log.v(TAG, "com.printer.bluetooth.android.BluetoothPrinter.Handler_Connect_Connecting");
            handler.obtainMessage(100).sendToTarget();
        }

    }

    /**
     * Accepts HHW, T9, TEZ and Star devices and keeps the activity statically for preferences and
     * the type dialog. It opens with the type prompt enabled, so a Star device may first ask for
     * its type. When the dialog is shown, openConnection returns false, 102 is posted at once, and
     * the real reconnect comes later from the dialog callback.
     */
    public synchronized void connectAnyPrinter(final Handler handler, PrinterCallback callback, Activity activity, PrinterConnectionCallback callback2) {
        Printer.activity = activity;
        Log.v(TAG, "connect");

        Set<BluetoothDevice> bondedPrinters = BluetoothDiscover.getBondedPrinters();
        Log.v(TAG, "bondedPrinters size:" + bondedPrinters.size());
        printers = new ArrayList<BluetoothDevice>();

        if (bondedPrinters.size() > 0) {
            for (BluetoothDevice element : bondedPrinters) {
                Log.v(TAG, "Bluetooth device name: " + element.getName() + " mac: " + element.getAddress());
                if (element.getName().startsWith("HHW") ||
                        element.getName().startsWith("T9") || element.getName().startsWith("TEZ") ||
                        element.getName().startsWith("Star")) {
                    printers.add(element);
                }
            }
        } else {
            Log.v(TAG, "printer not found!");
        }

        mainPrinterHandler = handler;

        if (!openConnection(true, callback2)) {
            if (status != 101) {
                Log.v(TAG, "com.printer.bluetooth.android.BluetoothPrinter.Handler_Connect_Failed");
                handler.obtainMessage(102).sendToTarget();
            }
        } else {
            Log.v(TAG, "com.printer.bluetooth.android.BluetoothPrinter.Handler_Connect_Connecting");
            handler.obtainMessage(100).sendToTarget();
        }

    }

    /**
     * Swaps the handler that receives forwarded codes, and also repoints bluetoothPrinter so its
     * direct messages go to the new handler. A null handler is ignored.
     */
    public void updatePrinterHandler(Handler newHandler) {
        if (newHandler != null) {
            mainPrinterHandler = newHandler;
            if (bluetoothPrinter != null) {
                bluetoothPrinter.setHandler(mainPrinterHandler);
            }
        }
    }

    /**
     * Empties the candidate list at once. It then, on a new thread, sends status request 202 when
     * connected and closes bluetoothPrinter. Returns true immediately, before the close has
     * happened.
     */
    public boolean closeConnection() {
        printers = new ArrayList<BluetoothDevice>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "closeConnection before while " + "|status:" + status);
                if (status == 101) {
                    bluetoothPrinter.printerRealtimeStatus(202);
                }
                while (!isPrinting && isPrinting) {
                    if (status == 101) {
                        bluetoothPrinter.printerRealtimeStatus(202);
                    }
                    Log.v(TAG, "closeConnection  Printing... " + isPrinting);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (bluetoothPrinter != null) {
                    bluetoothPrinter.closeConnection();
                    Log.v(TAG, "close connection true");
                }
                else {
                    Log.v(TAG, "close connection false");
                }
            }
        }).start();

        return true;
    }

    /**
     * Chooses the first candidate, or the one whose address matches the saved MAC. It creates a
     * BluetoothPrinter for it, saves its MAC, may prompt for a Star type, sets the model from the
     * name and starts opening. Each tried device is removed from printers, so repeated calls walk
     * the list until it is empty and false is returned.
     */
    private boolean openConnection(final boolean requireToChoosePrinterType, final PrinterConnectionCallback printerConnectionCallback) {
        if (printers.size() > 0) {
            BluetoothDevice targetPrinter = null;
            boolean printerSameAsLast = false;
            try {
                targetPrinter = printers.get(0);
                try {
                    // A failed preference read leaves lastPrinterMac at its previous value, which
                    // is still used for matching below.
                    lastPrinterMac = SharedPreferencesUtils.readLastPrinterMac(activity);
                } catch (Exception ignored) {
                }
                // The loop does not stop at a match, so if several candidates share the saved MAC
                // the last one wins. With no match, the first candidate stays.
                for (BluetoothDevice btDevice : printers) {
                    if (null != lastPrinterMac && btDevice.getAddress().equals(lastPrinterMac)) {
                        targetPrinter = btDevice;
                        printerSameAsLast = true;
                    }
                }
                bluetoothPrinter = new BluetoothPrinter(targetPrinter);
                bluetoothPrinter.setCurrentPrintType(PrinterType.T9);
                lastPrinterMac = targetPrinter.getAddress();
                try {
                    SharedPreferencesUtils.writeLastPrinterMac(activity, lastPrinterMac);
                } catch (Exception ignored) {
                }
                // Star printers: let the user pick the printer type first, then reconnect
                if (requireToChoosePrinterType && !printerSameAsLast && bluetoothPrinter.getPrinterName().startsWith("Star")) {
                    // On a choice, the type is saved and connectAnyPrinter runs again. That device
                    // is now the saved one, so the same-as-last branch applies: a type of 2 or
                    // more lets the connection proceed, a lower one asks again.
                    ChooseStarPrinterTypeDialogFragment.ChooseStarPrinterCallback chooseStarPrinterCallback = new ChooseStarPrinterTypeDialogFragment.ChooseStarPrinterCallback() {
                        @Override
                        public void onPrinterClick(int printerType) {
                            SharedPreferencesUtils.writeLastPrinterType(activity, printerType);
                            connectAnyPrinter(mainPrinterHandler, null, activity, printerConnectionCallback);
                        }

                        @Override
                        public void onCancel() {
                            SharedPreferencesUtils.writeLastPrinterType(activity, 0);
                        }

                        @Override
                        public void onDestroy() {

                        }
                    };
                    ChooseStarPrinterTypeDialogFragment chooseStarPrinterTypeDialogFragment = ChooseStarPrinterTypeDialogFragment.getInstance(chooseStarPrinterCallback);
                    // Type 0 is stored before the dialog is shown, so a dismissed or cancelled
                    // dialog leaves a value below 2 and the next prompted connect asks again.
                    SharedPreferencesUtils.writeLastPrinterType(activity, 0);
                    // activity must be a FragmentActivity. A failed cast throws into the catch
                    // below, which drops this device and tries the next candidate.
                    chooseStarPrinterTypeDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ChooseStarPrinterTypeDialogFragment.TAG);
                    // Returning false here leaves the device in printers and leaves the new
                    // BluetoothPrinter unopened. The dialog callback is what continues the
                    // connection.
                    return false;
                } else if (requireToChoosePrinterType && printerSameAsLast && bluetoothPrinter.getPrinterName().startsWith("Star") && SharedPreferencesUtils.readLastPrinterType(activity) < 2) {
                    ChooseStarPrinterTypeDialogFragment.ChooseStarPrinterCallback chooseStarPrinterCallback = new ChooseStarPrinterTypeDialogFragment.ChooseStarPrinterCallback() {
                        @Override
                        public void onPrinterClick(int printerType) {
                            SharedPreferencesUtils.writeLastPrinterType(activity, printerType);
                            connectAnyPrinter(mainPrinterHandler, null, activity, printerConnectionCallback);
                        }

                        @Override
                        public void onCancel() {
                            SharedPreferencesUtils.writeLastPrinterType(activity, 0);
                        }

                        @Override
                        public void onDestroy() {

                        }
                    };
                    ChooseStarPrinterTypeDialogFragment chooseStarPrinterTypeDialogFragment = ChooseStarPrinterTypeDialogFragment.getInstance(chooseStarPrinterCallback);
                    SharedPreferencesUtils.writeLastPrinterType(activity, 0);
                    chooseStarPrinterTypeDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), ChooseStarPrinterTypeDialogFragment.TAG);
                    return false;
                } else {
                    // Non-Star devices store type 1, so every report and receipt routine takes its
                    // below-2 branches for them and chooses by model.
                    if (!bluetoothPrinter.getPrinterName().startsWith("Star")) {
                        SharedPreferencesUtils.writeLastPrinterType(activity, 1);
                    }
                }
                // Model follows the name: HHW and TEZ give 2, T9 gives 1, and anything else, such
                // as a Star device, gives 3.
                if (targetPrinter.getName().startsWith("HHW") || targetPrinter.getName().startsWith("TEZ")) {
                    bluetoothPrinter.setModel(2);
                } else if (targetPrinter.getName().startsWith("T9")) {
                    bluetoothPrinter.setModel(1);
                } else {
                    bluetoothPrinter.setModel(3);
                }
                Log.v(TAG, "printer found! name:" + targetPrinter.getName() + " address" + targetPrinter.getAddress());
                // A RunnerTicketPrintHandler gets bluetoothPrinter's messages directly. Any other
                // handler hears them through printerHandler, which updates the shared status
                // first.
                if (mainPrinterHandler instanceof RunnerTicketPrintHandler) {
                    bluetoothPrinter.setHandler(mainPrinterHandler);
                } else {
                    bluetoothPrinter.setHandler(printerHandler);
                }
                Log.v(TAG, "bluetoothPrinter.setHandler(handler);");
                bluetoothPrinter.openConnection();
                // The device is removed once opening has started, so a later 102 message makes
                // printerHandler try the next remaining candidate.
                printers.remove(targetPrinter);
            } catch (Exception e) {
                // Any exception drops the current device and retries with the rest. The recursion
                // depth is bounded by the number of candidates.
                Log.v(TAG, "openConnection catch");
                e.printStackTrace();
                if (printers != null && targetPrinter != null) {
                    printers.remove(targetPrinter);
                }
                return openConnection(requireToChoosePrinterType, printerConnectionCallback);
            }
            // Reported as connected when opening was started, not when the connection has actually
            // succeeded.
            if (printerConnectionCallback != null) {
                printerConnectionCallback.onPrinterConnected();
            }
            return true;
        } else {
            Log.v(TAG, "printers.size() <= 0");
            // With no candidates left, the listener hears onPrinterNotConnected and the caller
            // gets false.
            if (printerConnectionCallback != null) {
                printerConnectionCallback.onPrinterNotConnected();
            }
        }
        return false;
    }

    private boolean openConnection() {
        // Opens without the Star type prompt and without a listener. connect and the 102 message
        // handler use it.
        return openConnection(false, null);
    }

    /**
     * Prints the company's configured ticket lines for carData, which is looked up by ticketNo
     * when unset. LOGO lines print the logo bitmap, BARCODE lines print a barcode only on model 1,
     * and other lines get token replacement, alignment, font size and wrapping. Returns false
     * without printing unless bluetoothPrinter exists and the shared status is 101.
     */
    public Boolean generateTicket(Activity activity, String ticketNo, String value, long price) {
        if (bluetoothPrinter != null && CompanyData.getPrinter().status == 101) {
            aq = new AQuery(activity);
            // When a logo URL is set but the image is not cached, Utils.getCompanyLogo is called.
            // logoTicketToPrint still returns null for as long as the image is not in the cache.
            if (CompanyData.getPrinterLogo() == null) {
                Log.v(TAG, "CompanyData.getPrinterLogo==null");
            } else if (CompanyData.getPrinterLogo() != null && aq.getCachedImage(CompanyData.getPrinterLogo()) == null) {
                Log.v(TAG, "generateTicket");
                Utils.getCompanyLogo(activity);
            }
            Bitmap primtImg = logoTicketToPrint(activity);
            ArrayList<ModelLineToPrint> lines = CompanyData.getTicketLines();

            if (carData == null)
                carData = CompanyData.getCarByTicket(ticketNo);

            String[] linesToPrint = new String[lines.size()];
            Log.v(TAG, "begin printing");
            // With carData null, no token replacement happens, and LOGO lines fall through to the
            // text branch below with their raw value.
            for (int i = 0; i < linesToPrint.length; i++) {
                linesToPrint[i] = lines.get(i).getValue();
                if (carData != null) {
                    if (lines.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
                        if (primtImg != null) {
                            bluetoothPrinter.printImage(primtImg);
                        }
                    } else {
                        Log.v(TAG, "carData != null");
                        // Every REPLACEMENT token found in the line is replaced by its computed
                        // text. The whole line is passed as the destination, so multi-line values
                        // can indent by the text before the first '#'.
                        for (REPLACEMENT rep : REPLACEMENT.values()) {
                            if (linesToPrint[i].contains(rep.getReplace())) {
                                linesToPrint[i] = linesToPrint[i].replace(rep.getReplace(), rep.replace(linesToPrint[i], carData));
                                Log.v(TAG, lines.get(i).getValue() + " f:" + lines.get(i).getFont_size() + " a:" + lines.get(i).getAligment() + " t:" + lines.get(i).getType());
                            }
                        }
                    }
                } else {
                    Log.v(TAG, "carData == null");
                }
                // LOGO lines are not BARCODE lines, so after their image they also reach the text
                // branch and print their value as a line.
                if (lines.get(i).getType() == ModelLineToPrint.TYPE.BARCODE.asInt()) {
                    if (bluetoothPrinter.getModel() == 1) {
                        // Command 13 carries the alignment and command 2 the font size, as the
                        // text branch below shows. The barcode wraps the ticket number in
                        // asterisks, for example "*1234*".
                        bluetoothPrinter.setPrinter(13, 49);
                        bluetoothPrinter.setBarCode(3, 0x50, 0x02, (byte) 0x04);
                        bluetoothPrinter.printBarCode("*" + carData.getTicketNo() + "*");
                    }
                } else {
                    bluetoothPrinter.setPrinter(13, lines.get(i).getAligment());
                    bluetoothPrinter.setPrinter(2, lines.get(i).getFont_size());
                    // Lines longer than the configured length are wrapped into pieces of that
                    // length, each printed as its own line.
                    if (linesToPrint[i].length() > lines.get(i).getLength()) {
                        String[] lineSplited = Utils.wrapText(linesToPrint[i], lines.get(i).getLength(), true);
                        for (String line : lineSplited) {
                            bluetoothPrinter.printText(line + "\n");
                        }
                    } else {
                        bluetoothPrinter.printText(linesToPrint[i] + "\n");
                    }
                }
                Log.v(TAG, "line: " + linesToPrint[i]);
            }
            // Resets the font size to 0 and feeds four blank lines after the last configured line.
            bluetoothPrinter.setPrinter(2, 0);

            bluetoothPrinter.printText("\n\n\n\n");
            return true;
        } else {
            Log.v(TAG, "printer status: " + CompanyData.getPrinter().status);
        }
        return false;
    }

    /**
     * Builds the cashier summary lines from cashierTicket, stamping the time-out with the current
     * location time, then prints them in one of three ways. Models other than 3 use setPrinter
     * styles. Model 3 with saved type 2 uses alignment and multiply commands plus a cut. Other
     * model-3 cases send one StarIO EscPosMobile command buffer. Needs a non-null bluetoothPrinter
     * and status 101.
     */
    public boolean generateCashierTicket() {
        if (bluetoothPrinter != null && CompanyData.getPrinter().status == 101) {
            ArrayList<String> lines = new ArrayList<String>();
            lines.add("\n");
            lines.add(cashierTicket.getEmployeeName());
            lines.add(CompanyData.getName());
            lines.add(CompanyData.getAreaName());
            lines.add("\n");
            lines.add(MainScreenActivity.getResString(R.string.date_label) + " " + cashierTicket.getDate());
            lines.add(MainScreenActivity.getResString(R.string.time_in) + " " + cashierTicket.getTimeIn());
            SimpleDateFormat sdf = DateUtils.getSimpleDateFormat("hh:mm aa");
            // Writes the time-out back into cashierTicket, so each retry from printCashier
            // restamps it with the moment of that attempt.
            cashierTicket.setTimeOut(sdf.format(new Date(DateUtils.getCurrentLocationTimeMillis())));
            lines.add(MainScreenActivity.getResString(R.string.time_out) + " " + cashierTicket.getTimeOut());

            lines.add("\n");
            // Transactions collected is the sum of the three counts, for example 4 credit card + 5
            // cash + 2 validations = 11.
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_transactions_collected) + " " + (cashierTicket.getCreditCardCount() + cashierTicket.getCashCount() + cashierTicket.getValidationCount()));
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_cash) + " " + cashierTicket.getCashCount() + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCashAmount()) + ") " + MainScreenActivity.getResString(R.string.cashier_ticket_plus_tips) + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCashTip()) + ")");
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_credit_card) + " " + cashierTicket.getCreditCardCount() + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCreditCardAmount()) + ") " + MainScreenActivity.getResString(R.string.cashier_ticket_plus_tips) + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCreditCardTip()) + ")");
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_total_cash_incl_tips) + " " + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCashTotalAmountIncTips()));
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_total_cash_excl_tips) + " " + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getCashTotalAmountExcTips()));

            lines.add("\n");
            lines.add(MainScreenActivity.getResString(R.string.cashier_ticket_validation) + " " + cashierTicket.getValidationCount() + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierTicket.getValidationAmount()) + ")");

            // Adds one "validator/coupon: count (amount)" line for each validation entry, after
            // the validation total line.
            if (cashierTicket.getValidations() != null && cashierTicket.getValidations().size() > 0) {
                for (CashierTicket.CashierValidation cashierValidation : cashierTicket.getValidations()) {
                    lines.add(cashierValidation.getValidator() + "/" + cashierValidation.getCoupon() + ": " + cashierValidation.getCount() + " (" + PriceUtils.INSTANCE.priceToDisplay(cashierValidation.getAmount()) + ")");
                }
            }

            String[] linesToPrint = new String[lines.size()];
            if (bluetoothPrinter.getModel() != 3) {
                Log.v(TAG, "begin printing");
                for (int i = 0; i < linesToPrint.length; i++) {
                    linesToPrint[i] = lines.get(i);
                    if (carData == null) {
                        Log.v(TAG, "carData == null");
                    }
                    // Indexes 0 to 3 are the leading blank, the employee, the company and the
                    // area, and they get the header style. Every later line uses the body style.
                    if (i <= 3) {
                        bluetoothPrinter.setPrinter(13, 49);
                        bluetoothPrinter.setPrinter(2, 48);
                    } else {
                        bluetoothPrinter.setPrinter(13, 48);
                        bluetoothPrinter.setPrinter(2, 2);
                    }
                    if (linesToPrint[i].length() > lines.get(i).length()) {
                        String[] lineSplited = Utils.wrapText(linesToPrint[i], lines.get(i).length(), true);
                        for (String line : lineSplited) {
                            bluetoothPrinter.printText(line + "\n");
                        }
                    } else {
                        bluetoothPrinter.printText(linesToPrint[i] + "\n");
                    }
                    Log.v(TAG, "line: " + linesToPrint[i]);
                }
                bluetoothPrinter.setPrinter(2, 0);

                // Models other than 3 get a long blank feed and no cut command.
                bluetoothPrinter.printText("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
            } else {
                // The saved type is read through the static activity, so the last Activity set by
                // a *Task method decides the branch.
                if (SharedPreferencesUtils.readLastPrinterType(activity) == 2) {
                    for (int i = 0; i < linesToPrint.length; i++) {
                        linesToPrint[i] = lines.get(i);
                        if (carData == null) {
                            Log.v(TAG, "carData == null");
                        }
                        if (i <= 3) {
                            bluetoothPrinter.setPositionAlignment((byte) 1);
                            bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) (0x01));
                        } else {
                            bluetoothPrinter.setPositionAlignment((byte) 0);
                            bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) (0x00));
                        }
                        if (linesToPrint[i].length() > lines.get(i).length()) {
                            String[] lineSplited = Utils.wrapText(linesToPrint[i], lines.get(i).length(), true);
                            for (String line : lineSplited) {
                                bluetoothPrinter.printText(line + "\n");
                            }
                        } else {
                            bluetoothPrinter.printText(linesToPrint[i] + "\n");
                        }
                    }

                    bluetoothPrinter.printText("\n\n\n\n\n\n\n\n\n\n\n\n\n");
                    bluetoothPrinter.cutPaper((byte) 2);
                } else {
                    // EscPosMobile emulation. Commands are collected between beginDocument and
                    // endDocument and sent to the printer in a single printByteData call.
                    ICommandBuilder builder = StarIoExt.createCommandBuilder(StarIoExt.Emulation.EscPosMobile);
                    builder.beginDocument();
                    Log.v(TAG, "begin printing");
                    for (int i = 0; i < linesToPrint.length; i++) {
                        linesToPrint[i] = lines.get(i);
                        if (carData == null) {
                            Log.v(TAG, "carData == null");
                        }
                        if (i <= 3) {
                            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
                            // Header lines are doubled in width and height, and the body lines go
                            // back to single size.
                            builder.appendMultiple(2, 2);
                        } else {
                            builder.appendAlignment(ICommandBuilder.AlignmentPosition.Left);
                            builder.appendMultiple(1, 1);
                        }
                        if (linesToPrint[i].length() > lines.get(i).length()) {
                            String[] lineSplited = Utils.wrapText(linesToPrint[i], lines.get(i).length(), true);
                            for (String line : lineSplited) {
                                builder.append((line + "\n").getBytes());
                            }
                        } else {
                            builder.append((linesToPrint[i] + "\n").getBytes());
                        }
                    }

                    builder.append("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n".getBytes());
                    builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
                    builder.endDocument();
                    bluetoothPrinter.printByteData(builder.getCommands());
                }
            }
            return true;
        } else {
            Log.v(TAG, "printer status: " + CompanyData.getPrinter().status);
        }
        return false;
    }
	
	/**
	 * Calls generateTicket up to 11 times (iter 0 to 10) while status queries 1 and 3 both pass.
	 * Attempts in the lookup branch sleep one second afterwards. Exceptions are logged and the
	 * loop simply tries again.
	 */
	private boolean printTicket(){
		
		boolean printCompleted=false;
		int iter=0;
		String tag="printTicket";
		
		
		
		while(!printCompleted && iter<=10 && getPrinterState(1, tag+" "+iter)
				&& getPrinterState(3, tag+" "+iter) )
		{
			
			iter++;			
			Log.v("Printer", "Print retry:"+iter);
			
			try {
				// With no explicit check-in time, the car is looked up by ticketNo, and its ticket
				// number, UTC check-in string and check-in time are passed on. A missing car only
				// logs.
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
					Thread.sleep(1000);
				}
				else{
					long dIn=dateIn;
					// An explicit check-in time is formatted as yyyy-MM-dd kk:mm:ss, where kk is
					// hour 1–24. It is cleared after a successful print, so the next ticket uses
					// the lookup branch.
					DateFormat sdf=DateUtils.getSimpleDateFormat("yyyy-MM-dd kk:mm:ss");
					printCompleted=
					generateTicket(activity,this.ticketNo,sdf.format(new Date(dIn)), dIn);
					if (printCompleted){
						dateIn=-1;						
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
	
	/**
	 * Same retry shape as printTicket. For a device whose name starts with "Star", the status
	 * queries are skipped and only the 11-attempt limit applies. bluetoothPrinter must exist,
	 * since its name is read first.
	 */
	private boolean printCashier(){
		
		boolean printCompleted=false;
		int iter=0;
		String tag="printTicket";
		
		boolean starSmallPrinter = bluetoothPrinter.getPrinterName().startsWith("Star");
		
		
		while(!printCompleted && iter<=10 && (starSmallPrinter || 
				!starSmallPrinter && getPrinterState(1, tag+" "+iter)
				&& getPrinterState(3, tag+" "+iter) ) )
		{
			
			iter++;			
			Log.v("Printer", "Print retry:"+iter);
			
			try {
				
					// With no cashier ticket stored, each attempt only logs and sleeps, so the
					// loop ends after about 11 seconds and returns false.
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
	/**
	 * Calls generateTicketForRunner up to 11 times with no status queries. When dateIn is -1, an
	 * attempt runs only if the car can still be found by ticketNo; otherwise it just logs and
	 * sleeps one second.
	 */
	private boolean printTicketForRunner() {
		boolean printCompleted = false;
		int iter = 0;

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
		// Clears callback so PrintTask routes its pre and post events to reportCallback. The
		// report is kept in the field and also given to the task, whose copy is the one printed.
		this.shiftReport = shiftReport;
		this.callback = null;
		this.reportCallback = callack;
		Printer.activity = activity;

		new PrintTask(2, shiftReport).execute();
	}

	// 打印收银票据
	public void printCashierTask(CashierTicket cashierTicket, Activity activity, PrintCallback callback,
			boolean showWaitDialog) {
		// Does not clear reportCallback. PrintTask checks callback first, so a non-null callback
		// given here takes the events.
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

		// A null object returns without starting a task or calling back. Otherwise carData,
		// ticketNo and the transaction come from it, and the type-3 task takes the car's id as
		// carId.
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
		// Starts a type-6 task with the car. printCheckoutReceipt prints only when the stored
		// carData's id still equals the task's carId.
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
		// Starts a type-1 task with no car argument. printTicket finds the car by the stored
		// ticketNo, and generateTicket reuses the stored carData when it is set.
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
		// Same setup as printTicketTask, but it starts a runner-ticket task and returns it so the
		// caller can keep a reference.
		this.callback = callback;
		this.ticketNo = ticketNo;
		Printer.activity = activity;
		this.carData = carData;
		Printer.showWaitDialog = showWaitDialog;

		PrintTask pt = new PrintTask(4);
		pt.execute();
		return pt;

	}

	// 判断打印机是否处于正常状态
	// 是否有打印纸等
	public boolean getPrinterState(int type, String tag) {
		// Sends the bytes 0x10 0x04 type and reads the reply's first byte into receive, then tests
		// bits by type: 2 checks cover, feed, paper and error bits, 3 checks error bits, and 1 and
		// 4 only log. Returns true when no BluetoothPrinter is connected. Returns false on an open
		// cover, an error bit, a type-3 0x04 bit, or an empty reply for any type but 2.
		boolean Result = true;

		byte[] printer_state_data = new byte[3];
		printer_state_data[0] = 0x10;
		printer_state_data[1] = 0x04;
		printer_state_data[2] = (byte) type;
		// mState is the type as a byte, so the switch matches queries 1 to 4 and ignores any other
		// type.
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

					// The offline bit only logs. Result stays true, so query 1 never fails on a
					// reply.
					if ((receive & 0x08) != 0x00) {
						Log.v("Printer", tag + " -- Printer is offline");						
						Result = true;
					}

					break;
				case 0x02:
					if ((receive & 0x04) != 0x00) {
						Log.v("Printer", tag + " -- Opened the top cover");
						// Reasons accumulate in error_msg separated by newlines, for example
						// "Printer connection problem\nPrinter top cover should be closed." when
						// an earlier query had no reply.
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

							// Running out of paper adds a message but does not fail this query on
							// its own; only the error bit 0x40 does.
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
					// For query 3 only bit 0x04 fails the check. The cutter, unrecoverable and
					// auto-recoverable bits are only logged.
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
				// An empty reply replaces error_msg with the connection text. Every query type
				// except 2 then fails.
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

	/**
	 * Lets another screen take over report notifications for the running task. A null callback is
	 * ignored.
	 */
	public void updateCallback(PrintReportCallback callback) {
		if (callback != null) {
			this.reportCallback = callback;
		}
	}

	/**
	 * Lets another screen take over ticket notifications for the running task. A null callback is
	 * ignored.
	 */
	void updateCallback(PrintCallback callback) {
		if (callback != null) {
			this.callback = callback;
		}
	}

	public boolean printingTicket() {
		// True while a PrintCallback is held. Only printReportTask clears it, so it stays true
		// after ticket jobs finish.
		if (callback != null) {
			return true;
		} else
			return false;
	}

	public boolean printingReport() {
		// reportCallback is never set back to null here, so this stays true once any report print
		// has been started.
		if (reportCallback != null) {
			return true;
		} else
			return false;
	}



	/**
	 * Builds the runner ticket as text lines: ticket number, employee, request time, spot, make,
	 * color and plate, areas, name, phone, an optional PAID line and hotel notes. It prints them
	 * with per-line styles for models other than 3. Model 3 uses saved type 2 (direct commands and
	 * a cut) or type 3 (StarSmallPrinter buffer); any other type prints nothing but still returns
	 * true.
	 */
	public boolean generateTicketForRunner() {
			
			
			if (bluetoothPrinter != null && CompanyData.getPrinter().status==101)
			{		
				
				aq = new AQuery(activity);
				if (carData == null)
					carData = CompanyData.getCarByTicket(ticketNo);
				// A non-empty Tez code is appended in parentheses, for example "1234 (AB7)". A
				// non-empty V-ticket replaces the ticket number.
				boolean isTezTag = (carData.getTezCardAlphaCode() != null && carData.getTezCardAlphaCode().length() > 0);
				List<String> list = new ArrayList<String>();
				String ticketeNo = carData.getTicketNo();
				if (carData.getVTicket()!= null && carData.getVTicket().length()>0)
					ticketeNo = carData.getVTicket(); 				
				list.add("" + ticketeNo + (isTezTag ? " (" + carData.getTezCardAlphaCode()+ ")" : ""));
				String amName = "";
				// Any failure to parse or find the assigned employee leaves the name empty. On
				// non-Star models the name gets a leading newline.
				try {
					amName = CompanyData.getEmployeeById(Long
							.parseLong(carData.assignedVALEmployeeId)).name;
					if ( bluetoothPrinter.getModel()!=3)
						amName = "\n"+amName;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				list.add(amName);
				DateFormat tsdf = DateUtils
						.getTimeFormat(MainScreenActivity._instance);

				// The request time uses the time format of MainScreenActivity._instance, not the
				// stored activity.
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
				// Color and plate share one line separated by ten spaces, with "----" standing in
				// for any missing value.
				list.add(colorText+"          "+plateText);
				// The check-in area falls back from the source area to the logged area and then to
				// the company's area name. The deliver-to line below does the same from the
				// destination area.
				ModelArea checkInArea = CompanyData.getAreaById(carData
						.getSourceAreaId());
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
				
				// A name of "-" counts as missing and prints "----".
				boolean hasName = (carData.getNameForTicketInfo() != null
						&& carData.getNameForTicketInfo().length() > 0 && !carData
						.getNameForTicketInfo().equals("-"));
				list.add(MainScreenActivity.getResString(R.string.name) + " "
						+ (hasName ? carData.getNameForTicketInfo() : "----"));
				
				// A phone number prints in obscured form. Without one, the paper marker string
				// takes its place.
				boolean isPhoneNumberPresent = carData.getCellPhoneNo() != null && carData.getCellPhoneNo().length() > 0;
				if(isPhoneNumberPresent){
					String phone = carData.getCellPhoneNo();
					PhoneFormatterNew phf = new PhoneFormatterNew(2, phone);
					list.add(phf.getObscuredPhone());
				}else{
					list.add(MainScreenActivity.getResString(R.string.paper_upper_case));	
				}
				
				
				// PAID is added only when the amount left is exactly 0. It then sits just before
				// the hotel-notes line, or last when there are no notes.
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
				// The saved printer type picks the model-3 output path: 2 sends direct commands, 3
				// builds a StarSmallPrinter buffer.
				int stickerType=SharedPreferencesUtils.readLastPrinterType(activity);
				
				if(bluetoothPrinter.getModel() != 3){
					Log.v("Printer", "begin printing");
					for (int i = 0; i < myDataArray.length; i++) {
						myDataArray[i] = list.get(i);								
						if(carData == null){
							Log.v("Printer", "carData == null");		
						}
	 
						// Index 0 is the ticket number, and indexes 1 and 2 are the employee and
						// request time. Each gets its own alignment and size values.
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
									// Every other line, from the spot line down, uses the body
									// alignment and size.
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
					// Resets the font size and feeds four blank lines. There is no cut on these
					// models.
					bluetoothPrinter.setPrinter(2, 0x00);
					bluetoothPrinter.printText("\n\n\n\n");
				}else{							
				
					if(stickerType == 2){					
						Log.v("Printer", "begin printing");
						
						// Sets font value 5 and feeds two blank lines before the first row.
						bluetoothPrinter.setPrinter(2, 0x05);
						bluetoothPrinter.printText("\n\n");
						for (int i = 0; i < list.size(); i++) {					
						
							if (i == 0) {
								// The ticket number goes through printTicketNo with its own
								// trailing blank line, instead of printText.
								bluetoothPrinter.printTicketNo(list.get(i)+"\n\n",true);
							} else {
								if(i == 1 || i == 2){
									bluetoothPrinter.setPositionAlignment((byte)0x01);
									bluetoothPrinter.printText(list.get(i)+"\n");
									bluetoothPrinter.setPositionAlignment((byte)0x00);	
								}else{								
									
									if (!TextUtils.isEmpty(carData.getHotelRequestNotes()) && i == list.size()-2 &&  isPaid){
										bluetoothPrinter.setPositionAlignment((byte)0x01);
										bluetoothPrinter.toggleMultiplyWideHigh((byte)0x01,(byte)0x01);
										bluetoothPrinter.printText(list.get(i)+"\n");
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
						// startDocument returns the shared builder. Appended commands stay in it
						// until endDocumentAndGetCommands returns the bytes, which are sent in one
						// call.
						ICommandBuilder mCommandBuilder = StarSmallPrinter
								.startDocument();
						
						mCommandBuilder.append("\n\n".getBytes());
						
						for (int i = 0; i < list.size(); i++) {					
						
							if (i == 0) {
								mCommandBuilder.appendAlignment(ICommandBuilder.AlignmentPosition.Center);
								// The ticket number prints centred at three times width and
								// height, and the PAID line below at double size.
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
						
						mCommandBuilder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
						bluetoothPrinter.printByteData(StarSmallPrinter
								.endDocumentAndGetCommands());
						
					}
				}
				
					}
					else
					{				
						
						// Without a BluetoothPrinter or with a status other than 101, nothing is
						// printed and the retry loop gets false.
						Log.v("Printer", "printer status: "+CompanyData.getPrinter().status);
						return false;
					}
				

		return true;
	}

    /**
     * Prints the report header: shift start and end (end blank while endTime is 0), the closing
     * employee when known, the location name, and the area when it is named and the company has
     * more than two areas. Types below 2 draw an image on model 1 and text on model 2, with other
     * models printing nothing; types 2 and 3 delegate. Returns false only when the model-1 image
     * print fails.
     */
    private boolean printShiftInfo(ModelShiftReport shiftReport) {
        ModelShiftInfo shiftInfo = shiftReport.getShiftInfo();
        final DateFormat dateFormat = DateUtils.getDateFormat(activity);
        final DateFormat dateFormatTime = DateUtils.getTimeFormat(activity);
        String startTimeString = dateFormat.format(new Date(shiftInfo.getStartTime())) + " " + dateFormatTime.format(new Date(shiftInfo.getStartTime()));
        String endTimeString = shiftInfo.getEndTime() > 0 ? dateFormat.format(new Date(shiftInfo.getEndTime())) + " " + dateFormatTime.format(new Date(shiftInfo.getEndTime())) : "";
        ModelArea area = ModelArea.Companion.getAreaById(CompanyData.getAreaId());
        String areaNameStr = area.getName();
        Log.v("Printer", "area :" + areaNameStr);
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // types below 2 print directly; 2 and 3 are handled by the Star printer helpers
        if (printerType < 2) {
            if (bluetoothPrinter.getModel() == 1) {
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(34);
                // The header is one 600-pixel-wide image with text size 34. Rows step down by 50
                // pixels, and the x offsets differ per label.
                pg.drawText(15, 50, MainScreenActivity.getResString(R.string.shift_start) + " " + startTimeString); //start shift datetime
                pg.drawText(31, 100, MainScreenActivity.getResString(R.string.shift_end) + " " + endTimeString); //end shift
                if (ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()) == null) {
                    if (areaNameStr != null && areaNameStr.length() > 0 && CompanyData.getAreaList().size() > 2) {
                        pg.drawText(31, 150, MainScreenActivity.getResString(R.string.location) + " " + CompanyData.getName()); //name
                        pg.drawText(90, 200, MainScreenActivity.getResString(R.string.area_label) + " " + areaNameStr); //area
                        pg.drawLine(0, 220, 4, 170);
                    } else {
                        pg.drawText(31, 150, MainScreenActivity.getResString(R.string.location) + " " + CompanyData.getName()); //name
                        pg.drawLine(0, 170, 4, 120);
                    }
                } else {
                    pg.drawText(15, 150, MainScreenActivity.getResString(R.string.closed_by) + " " + ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()).name); //emp name
                    pg.drawText(31, 200, MainScreenActivity.getResString(R.string.location) + " " + CompanyData.getName()); //name
                    if (areaNameStr != null && areaNameStr.length() > 0 && CompanyData.getAreaList().size() > 2) {
                        pg.drawText(90, 250, MainScreenActivity.getResString(R.string.area_label) + " " + areaNameStr); //area
                        pg.drawLine(0, 280, 4, 230);
                    } else {
                        pg.drawLine(0, 220, 4, 170);
                    }
                }
                if (bluetoothPrinter.printImage((pg.getCanvasImage()))!=0) return false;
            } else if (bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 185);
                // Shift type 2 adds the supplemental label as the first line. printShiftReport
                // also gives that type its own section list.
                if (shiftInfo.getDictShiftType() == 2) {
                    bluetoothPrinter.printText(MainScreenActivity.getResString(R.string.shift_supplemental)+"\n");
                }
                bluetoothPrinter.printText(MainScreenActivity.getResString(R.string.shift_start) + " " + startTimeString + "\n");  //start shift datetime
                bluetoothPrinter.printText("  " + MainScreenActivity.getResString(R.string.shift_end) + " " + endTimeString + "\n");  //end shift
                if (ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()) != null) {
                    bluetoothPrinter.printText("  " + MainScreenActivity.getResString(R.string.closed_by) + " " + ModelEmployee.getEmpById(shiftInfo.getEndShiftEmployeeId()).name + "\n"); //emp name
                }
                bluetoothPrinter.printText("   " + MainScreenActivity.getResString(R.string.location) + " " + CompanyData.getName() + "\n");  //name
                if (areaNameStr != null && areaNameStr.length() > 0 && CompanyData.getAreaList().size() > 2) {
                    bluetoothPrinter.printText("       " + MainScreenActivity.getResString(R.string.area_label) + " " + areaNameStr + "\n"); //area
                } else {
                    bluetoothPrinter.printText("\n");
                }
                bluetoothPrinter.printText("\n");
            }
        } else {
            if (printerType == 2) {
                StarBigPrinter.printShiftInfo(shiftReport, bluetoothPrinter, activity);
            } else if (printerType == 3) {
                StarSmallPrinter.printShiftInfo(shiftReport, bluetoothPrinter, activity);
            }
        }

        return true;
    }

    /**
     * Used by printShiftReport when neither revenue statistics nor statistics exist. Draws a title
     * image, then a grid of counter fields: labels at per-index x positions, values at x 350, rows
     * at y = 40·i + 40. It loops to size − 1, so the final field is not drawn. Index 8 is read as
     * a string field and index 9 as max cars with an optional time.
     */
    @Deprecated
    private boolean printShiftCounters(ModelShiftReport shiftReport) {
        ModelCounters counters = shiftReport.getCounters();
        PrintGraphics line_st = new PrintGraphics();
        DateFormat dateFormatTime = DateUtils.getTimeFormat(activity);
        line_st.initPaint();
        line_st.initCanvas(600);
        line_st.setTextSize(30);
        line_st.drawText(20, 70, MainScreenActivity.getResString(R.string.statistics));
        line_st.drawRectangle(20, 74, 600, 76);
        if (bluetoothPrinter.printImage((line_st.getCanvasImage()))!=0) return false;

        int y_text = 0;
        PrintGraphics pg = new PrintGraphics();
        pg.initPaint();
        pg.initCanvas(600);
        ArrayList<FieldBase<?>> list = counters.getList();
        pg.setTextSize(20);

        // For example, index 3 draws its label at x 134 and its value at x 350, both at y 160.
        for (int i = 0; i < list.size() - 1; i++) {
            switch (i) {
                case 0:
                    y_text = 40 * i + 40;
                    pg.drawText(210, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 1:
                    y_text = 40 * i + 40;
                    pg.drawText(180, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 2:
                    y_text = 40 * i + 40;
                    pg.drawText(153, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 3:
                    y_text = 40 * i + 40;
                    pg.drawText(134, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 4:
                    y_text = 40 * i + 40;
                    pg.drawText(156, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 5:
                    y_text = 40 * i + 40;
                    pg.drawText(184, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 6:
                    y_text = 40 * i + 40;
                    pg.drawText(195, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 7:
                    y_text = 40 * i + 40;
                    pg.drawText(136, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + String.valueOf(((FieldInt) list.get(i)).getFieldValue()));
                    break;
                case 8:
                    y_text = 40 * i + 40;
                    pg.drawText(125, y_text, list.get(i).getFieldName() + ":");
                    pg.drawText(350, y_text, " " + ((FieldString) list.get(i)).getFieldValue());
                    break;
                case 9:
                    y_text = 40 * i + 40;
                    pg.drawText(190, y_text, list.get(i).getFieldName() + ":");
                    if (counters.getMaxCarsTime().getFieldValue() != null) {
                        pg.drawText(350, y_text, "(" + counters.getMaxCars().getFieldValue() + ") " + dateFormatTime.format(counters.getMaxCarsTime().getFieldValue()));
                    } else {
                        pg.drawText(350, y_text, "(" + counters.getMaxCars().getFieldValue() + ")");
                    }
                    break;
            }
            Log.v("Printer", list.get(i).getFieldName() + ":");
            if (i == list.size() - 2)
                pg.drawLine(0, 40 * i + 40, 0, 40 * i + 39);
        }

        return bluetoothPrinter.printImage((pg.getCanvasImage()))==0;
    }

    /**
     * Prints the collections table: six column labels (cars in, cars out, cash, cash tips,
     * non-cash tips, validations), then each employee's name and six values, then TOTAL. Model 1
     * draws a three-column grid image. Any other model in this branch prints right-aligned
     * 16-character cells, three per line. Types 2 and 3 delegate.
     */
    private boolean printNewCollectionsSplit(ModelShiftReport shiftReport) {
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        if (printerType < 2) {
            if (bluetoothPrinter.getModel() == 1) {
                final int width = 180;
                PrintGraphics title = new PrintGraphics();
                title.initPaint();
                title.initCanvas(600);
                title.setTextSize(30);
                title.drawText(20, 55, MainScreenActivity.getResString(R.string.collections));
                title.drawRectangle(20, 59, 600, 61);
                title.drawLine(0, 70, 1, 70);
                if (bluetoothPrinter.printImage((title.getCanvasImage()))!=0) return false;
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);

                int x_text = 0;
                int y_text = 0;
                List<String> list = new ArrayList<String>();

                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_in));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_out));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cash));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cash_tips));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_non_cash_tips));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_val));
                for (int i = 0; i < list.size(); i++) {
                    // Column x is (i % 3)·180 + 30 and row y is (i / 3)·40 + 30. For example,
                    // label 4 sits at x 210, y 70.
                    x_text = (i % 3) * width + 30;
                    y_text = (i / 3) * 40 + 30;
                    pg.drawText(x_text, y_text, list.get(i));
                }
                if (shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit() != null) {
                    for (int i = 0; i < shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit().size(); i++) {
                        ModelShiftCollectionsEmployeeSplit employeeSplit = shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit().get(i);
                        // Each employee's name goes 35 pixels below the previous y_text. After the
                        // labels (last row at y 70), the first name sits at 105 and its values at
                        // 135 and 175.
                        int y_name = y_text + 35;
                        pg.drawText(0, y_name, employeeSplit.getEmployeeName());
                        List<String> list2 = new ArrayList<String>();
                        list2.add(String.valueOf(employeeSplit.getCarsIn()));
                        list2.add(String.valueOf(employeeSplit.getCarsOut()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCash()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCashTip()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getNonCashTip()));
                        list2.add(String.valueOf(employeeSplit.getValidations()));
                        boolean b = true;
                        for (int j = 0; j < list2.size(); j++) {
                            x_text = (j % 3) * width + 30;
                            int y_sub_text = (j / 3) * 40;
                            pg.drawText(x_text, y_name + 30 + y_sub_text, list2.get(j));
                            // remember the y of the second row as the base for the next block
                            if (y_sub_text > 0 && b) {
                                y_text = y_name + 30 + y_sub_text;
                                b = false;
                            }
                        }

                    }
                }
                // TOTAL goes 35 pixels below the last value row, with its six values in the same
                // grid.
                y_text += 35;
                pg.drawText(0, y_text, MainScreenActivity.getResString(R.string.total_caps));
                List<String> listTotal = new ArrayList<String>();
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsIn()));
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsOut()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCash()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCashTip()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalNonCashTip()));
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalValidations()));
                for (int i = 0; i < listTotal.size(); i++) {
                    x_text = (i % 3) * width + 30;
                    int y_sub_text = (i / 3) * 40;
                    pg.drawText(x_text, y_text + 30 + y_sub_text, listTotal.get(i));
                }

                if (bluetoothPrinter.printImage((pg.getCanvasImage()))!=0) return false;
            } else {
                // Text branch for every model other than 1. Each section heading uses the same
                // setPrinter values as the other report sections.
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.collections) + "\n");
                bluetoothPrinter.setPrinter(2, 8);
                String pattern = "------------------------------------------------\n";
                bluetoothPrinter.printText(pattern);

                List<String> list = new ArrayList<String>();

                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_in));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cars_out));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cash));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_cash_tips));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_non_cash_tips));
                list.add(MainScreenActivity.getResString(R.string.new_shift_label_val));
                for (int i = 0; i < list.size(); i++) {
                    String strItem = "";
                    // Labels shorter than 16 are left-padded to 16 characters. Longer ones are
                    // trimmed and cut to 14, so a 20-character label prints as 14 characters.
                    if (list.get(i).trim().length() < 16) {
                        char[] whiteSpace = new char[16 - list.get(i).length()];
                        Arrays.fill(whiteSpace, ' ');
                        strItem = String.valueOf(whiteSpace) + list.get(i);
                    } else {
                        strItem = list.get(i).trim().substring(0, 14);
                    }
                    bluetoothPrinter.printText(strItem);
                    // A newline follows every third cell and the last cell, so the six values
                    // always fill two lines.
                    if ((i % 3 == 2)||(i == list.size()-1)) {
                        bluetoothPrinter.printText("\n");
                    }
                }
                if (shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit() != null) {
                    for (ModelShiftCollectionsEmployeeSplit employeeSplit : shiftReport.getCollectionsSplit().getCollectionsEmployeeSplit()) {
                        bluetoothPrinter.setPrinter(2, 8);
                        bluetoothPrinter.printText(employeeSplit.getEmployeeName() + "\n");
                        bluetoothPrinter.setPrinter(2, 0);

                        List<String> list2 = new ArrayList<String>();
                        list2.add(String.valueOf(employeeSplit.getCarsIn()));
                        list2.add(String.valueOf(employeeSplit.getCarsOut()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCash()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getCashTip()));
                        list2.add(PriceUtils.INSTANCE.priceToDisplay(employeeSplit.getNonCashTip()));
                        list2.add(String.valueOf(employeeSplit.getValidations()));
                        for (int j = 0; j < list2.size(); j++) {
                            String strItem = "";
                            // Values use the same 16-character right alignment as the labels.
                            // Values of 16 or more are cut to 14 without trimming.
                            if (list2.get(j).length() < 16) {
                                char[] whiteSpace = new char[16 - list2.get(j).length()];
                                Arrays.fill(whiteSpace, ' ');
                                strItem = String.valueOf(whiteSpace) + list2.get(j);
                            } else {
                                strItem = list2.get(j).substring(0, 14);
                            }
                            bluetoothPrinter.printText(strItem);
                            if ((j % 3 == 2)||(j == list2.size()-1)) {
                                bluetoothPrinter.printText("\n");
                            }
                        }

                    }
                }

                bluetoothPrinter.setPrinter(2, 136);
                bluetoothPrinter.printText("        ========================================\n");
                bluetoothPrinter.printText("TOTAL\n");
                bluetoothPrinter.setPrinter(2, 8);
                List<String> listTotal = new ArrayList<String>();
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsIn()));
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalCarsOut()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCash()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalCashTip()));
                listTotal.add(PriceUtils.INSTANCE.priceToDisplay(shiftReport.getCollectionsSplit().getTotalNonCashTip()));
                listTotal.add(String.valueOf(shiftReport.getCollectionsSplit().getTotalValidations()));
                for (int i = 0; i < listTotal.size(); i++) {
                    String strItem = "";
                    if (listTotal.get(i).length() < 16) {
                        char[] whiteSpace = new char[16 - listTotal.get(i).length()];
                        Arrays.fill(whiteSpace, ' ');
                        strItem = String.valueOf(whiteSpace) + listTotal.get(i);
                    } else {
                        strItem = listTotal.get(i).substring(0, 14);
                    }
                    bluetoothPrinter.printText(strItem);
                    if ((i % 3 == 2)||(i == listTotal.size()-1)) {
                        bluetoothPrinter.printText("\n");
                    }
                }
                bluetoothPrinter.printText("\n");
            }
        } else {
            if (printerType == 2) {
                StarBigPrinter.printNewCollectionsSplit(shiftReport, bluetoothPrinter, activity);
            } else if (printerType == 3) {
                StarSmallPrinter.printNewCollectionsSplit(shiftReport, bluetoothPrinter, activity);
            }
        }
        return true;
    }

    /**
     * Builds a text table from the supplemental shift's columns, rows and footers, every cell 12
     * characters wide. The header shows column names, then one line per employee with amounts, a
     * rule, and TOTAL with footer amounts. Empty or non-digit values print as 0. Three data cells
     * go on each line; header and footer wrap at counter % 4 because the counter also counts the
     * 12-character leading cell.
     */
    private String getSupplementalCollectionsForPrinters(ModelShiftReport shiftReport) {
        StringBuilder st_print = new StringBuilder();
        int counter = 0;
        for (Map.Entry<String, String> x : shiftReport.getSupplementalShift().getCollections().getColumns().entrySet()) {
            // For five columns the header comes out as indent, name1, name2, name3, indent,
            // newline, then name4 and name5.
            if (counter % 4 == 0) {
                st_print.append("            ");
                if (counter != 0) {
                    st_print.append("\n");
                }
                counter += 1;
            }
            st_print.append(getValueWithWhiteSpaces(x.getValue(), 12));
            counter += 1;
        }
        st_print.append("\n");
        for (Map.Entry<ModelEmployee, HashMap<String, String>> x : shiftReport.getSupplementalShift().getCollections().getRows().entrySet()) {
            st_print.append(getValueWithWhiteSpaces(x.getKey().name, 12));
            counter = 0;
            for (Map.Entry<String, String> xx : shiftReport.getSupplementalShift().getCollections().getColumns().entrySet()) {
                if (counter != 0 && counter % 3 == 0) {
                    st_print.append("\n");
                }
                String customValue = x.getValue().get(xx.getKey());
                // isDigitsOnly treats signed or decimal text as not numeric, so those values are
                // shown as 0.
                if (TextUtils.isEmpty(customValue) || !TextUtils.isDigitsOnly(customValue)) {
                    customValue = "0";
                }
                st_print.append(getValueWithWhiteSpaces(PriceUtils.INSTANCE.priceToDisplay(Integer.parseInt(customValue)), 12));
                counter += 1;
            }
            st_print.append("\n");
        }
        st_print.append("        ========================================\n");
        counter = 0;
        for (Map.Entry<String, String> x : shiftReport.getSupplementalShift().getCollections().getColumns().entrySet()) {
            // The first footer slot is the TOTAL label, which fills the 12-character name column
            // before the first amount.
            if (counter == 0) {
                st_print.append(getValueWithWhiteSpaces(MainScreenActivity.getResString(R.string.total_caps), 12));
                counter += 1;
            } else if (counter % 4 == 0) {
                st_print.append("\n");
                st_print.append("            ");
                counter += 1;
            }
            String currentValue = shiftReport.getSupplementalShift().getCollections().getFooters().get(x.getKey());
            if (TextUtils.isEmpty(currentValue) || !TextUtils.isDigitsOnly(currentValue)) {
                currentValue = "0";
            }
            st_print.append(getValueWithWhiteSpaces(PriceUtils.INSTANCE.priceToDisplay(Integer.parseInt(currentValue)), 12));
            counter += 1;
        }
        return st_print.toString();
    }

    /**
     * Makes a fixed-width cell: cuts the value to maxLength or right-pads it with spaces. For
     * example, ("Cash", 6) gives "Cash  " and ("Validations", 6) gives "Valida".
     */
    private String getValueWithWhiteSpaces(String value, int maxLength) {
        StringBuilder stringBuilder = new StringBuilder();
        if (value.length() > maxLength) {
            stringBuilder.append(value.substring(0, maxLength));
        } else {
            stringBuilder.append(value);
            for (int i = value.length(); i < maxLength; i++) {
                stringBuilder.append(" ");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Used when revenue statistics exist. Model 1 prints a series of separate images: title,
     * revenue fields, vehicle fields with first and last check-in (plus tenant and hotel pairs
     * when set), ticket breakdown, parking statistics and additional services. Each empty list
     * prints a no-data line, and any non-zero printImage result returns false. Other models print
     * text through printStatisticsCategory; types 2 and 3 delegate.
     */
    private boolean printNewShiftStatistics(ModelShiftReport shiftReport) {
        int lastPrinterType = SharedPreferencesUtils.readLastPrinterType(activity);
        if (lastPrinterType < 2) {// 2 - Star big printer, 3 - Star small printer
            if (bluetoothPrinter.getModel() == 1) {
                PrintGraphics graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(30);
                graphics.drawText(20, 70, MainScreenActivity.getResString(R.string.statistics));
                graphics.drawRectangle(20, 74, 600, 76);
                int status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;
                //revenue
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.revenue));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);

                graphics.setTextSize(20);
                int i = 0;
                for (ModelShiftStatisticField field : shiftReport.getRevenueStats()) {
                    // Cash and card deposit rows, matched by their localized header ignoring case,
                    // are drawn at text size 25 instead of 20.
                    if (field.getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cash_deposit)) ||
                            field.getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cc_deposit))) {
                        graphics.setTextSize(25);
                    } else {
                        graphics.setTextSize(20);
                    }
                    graphics.drawText(100, 35 + i * 40, field.getHeader() + ":");
                    graphics.drawText(350, 35 + i * 40, " " + field.getValueAsString());
                    i++;
                }

                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                // vehicles
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.vehicles));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(20);
                i = 0;
                for (ModelShiftStatisticField field : shiftReport.getVehicleStats()) {
                    graphics.drawText(100, 35 + i * 40, field.getHeader() + ":");
                    graphics.drawText(350, 35 + i * 40, " " + field.getValueAsString());
                    i++;
                }
                //add check in information
                graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getFirstCheckIn().getFieldName() + ":");
                graphics.drawText(350, 35 + i * 40, " " + shiftReport.getCounters().getFirstCheckIn().getFieldValue());
                i++;
                graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getLastCheckIn().getFieldName() + ":");
                graphics.drawText(350, 35 + i * 40, " " + shiftReport.getCounters().getLastCheckIn().getFieldValue());

                if (shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null) {
                    i++;
                    graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getFirstCheckInTenant().getFieldName() + ":");
                    graphics.drawText(350, 35 + i * 40, " " +shiftReport.getCounters().getFirstCheckInTenant().getFieldValue());
                    i++;
                    graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getLastCheckInTenant().getFieldName() + ":");
                    graphics.drawText(350, 35 + i * 40, " " + shiftReport.getCounters().getLastCheckInTenant().getFieldValue());
                }

                if (shiftReport.getCounters().getFirstCheckInHotel().getFieldValue() != null) {
                    i++;
                    graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getFirstCheckInHotel().getFieldName() + ":");
                    graphics.drawText(350, 35 + i * 40, " " +shiftReport.getCounters().getFirstCheckInHotel().getFieldValue());
                    i++;
                    graphics.drawText(100, 35 + i * 40, shiftReport.getCounters().getLastCheckInHotel().getFieldName() + ":");
                    graphics.drawText(350, 35 + i * 40, " " + shiftReport.getCounters().getLastCheckInHotel().getFieldValue());
                }
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                // ticket break down stats
                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.ticket_breakdown));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                if (shiftReport.getTicketBreakDown().size() > 0) {
                    PrintGraphics listGraphics = new PrintGraphics();
                    listGraphics.initPaint();
                    listGraphics.initCanvas(600);
                    listGraphics.setTextSize(20);
                    i = 0;
                    for (ModelShiftStatisticField field : shiftReport.getTicketBreakDown()) {
                        // Breakdown rows draw only the field's valueString followed by a colon,
                        // with no value column.
                        listGraphics.drawText(100, 35 + i * 40, field.getValueString() + ":");
                        i++;
                    }
                    status = bluetoothPrinter.printImage(listGraphics.getCanvasImage());
                    if (status != 0)
                        return false;
                } else {
                    // printText reinitialises the earlier graphics object to a fresh canvas, so
                    // the same object is reused for the no-data line.
                    graphics = printText(graphics, MainScreenActivity.getResString(R.string.new_shift_no_data_to_display));
                    status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                    if (status != 0)
                        return false;
                }

                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.parking_statistics));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;


                if (shiftReport.getParkingStatistics().size() > 0) {
                    PrintGraphics listGraphics = new PrintGraphics();
                    listGraphics.initPaint();
                    listGraphics.initCanvas(600);
                    listGraphics.setTextSize(20);
                    i = 0;
                    for (ModelShiftStatisticField field : shiftReport.getParkingStatistics()) {
                        listGraphics.drawText(100, 35 + i * 40, field.getHeader() + ":");
                        listGraphics.drawText(350, 35 + i * 40, " " + field.getValueAsString());
                        i++;
                    }
                    status = bluetoothPrinter.printImage(listGraphics.getCanvasImage());
                    if (status != 0)
                        return false;
                } else {
                    graphics = printText(graphics, MainScreenActivity.getResString(R.string.new_shift_no_data_to_display));
                    status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                    if (status != 0)
                        return false;
                }

                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(25);
                graphics.drawText(20, 35, MainScreenActivity.getResString(R.string.additional_services_statistics));
                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                if (shiftReport.getAdditionalServicesStatistics().size() > 0) {
                    PrintGraphics listGraphics = new PrintGraphics();
                    listGraphics.initPaint();
                    listGraphics.initCanvas(600);
                    listGraphics.setTextSize(20);
                    i = 0;
                    for (ModelShiftStatisticField field : shiftReport.getAdditionalServicesStatistics()) {
                        listGraphics.drawText(100, 35 + i * 40, field.getHeader() + ":");
                        listGraphics.drawText(350, 35 + i * 40, " " + field.getValueAsString());
                        i++;
                    }
                    status = bluetoothPrinter.printImage(listGraphics.getCanvasImage());
                    if (status != 0)
                        return false;
                } else {
                    graphics = printText(graphics, MainScreenActivity.getResString(R.string.new_shift_no_data_to_display));
                    status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                    if (status != 0)
                        return false;
                }
            } else {
                // head
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.statistics) + "\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");

                // Revenue prints with labels, heading value 40, label value 8 and value value 0.
                // These are the raw numbers passed as command 2.
                printStatisticsCategory(shiftReport.getRevenueStats(), MainScreenActivity.getResString(R.string.revenue), true, 40, 8, 0);
                // A copy of the vehicle list is made, so appending the check-in fields here does
                // not change the report's own list.
                List<ModelShiftStatisticField> vehicleStatistics = new ArrayList<>(shiftReport.getVehicleStats());
                ModelShiftStatisticField tmpField = new ModelShiftStatisticField();
                tmpField.setValueType(ModelShiftStatisticField.ValueType.STRING);
                tmpField.setHeader(shiftReport.getCounters().getFirstCheckIn().getFieldName());
                tmpField.setValueString(shiftReport.getCounters().getFirstCheckIn().getFieldValue());
                vehicleStatistics.add(tmpField);
                tmpField = new ModelShiftStatisticField();
                tmpField.setValueType(ModelShiftStatisticField.ValueType.STRING);
                tmpField.setHeader(shiftReport.getCounters().getLastCheckIn().getFieldName());
                tmpField.setValueString(shiftReport.getCounters().getLastCheckIn().getFieldValue());
                vehicleStatistics.add(tmpField);

                // The tenant pair is appended only when the tenant first check-in has a value.
                if (shiftReport.getCounters().getFirstCheckInTenant().getFieldValue() != null) {
                    tmpField = new ModelShiftStatisticField();
                    tmpField.setValueType(ModelShiftStatisticField.ValueType.STRING);
                    tmpField.setHeader(shiftReport.getCounters().getFirstCheckInTenant().getFieldName());
                    tmpField.setValueString(shiftReport.getCounters().getFirstCheckInTenant().getFieldValue());
                    vehicleStatistics.add(tmpField);
                    tmpField = new ModelShiftStatisticField();
                    tmpField.setValueType(ModelShiftStatisticField.ValueType.STRING);
                    tmpField.setHeader(shiftReport.getCounters().getLastCheckInTenant().getFieldName());
                    tmpField.setValueString(shiftReport.getCounters().getLastCheckInTenant().getFieldValue());
                    vehicleStatistics.add(tmpField);
                }

                bluetoothPrinter.setPrinter(2, 40);
                bluetoothPrinter.printText(MainScreenActivity.getResString(R.string.vehicles) + "\n");
                bluetoothPrinter.setPrinter(2, 8);
                // Labels are padded to the longest header plus one. With headers of 8 and 12
                // characters, every "label:" plus padding spans 14 characters, so the values line
                // up.
                int maxLength = 0;
                for (int i = 0; i < vehicleStatistics.size(); i++) {
                    if (maxLength < vehicleStatistics.get(i).getHeader().length())
                        maxLength = vehicleStatistics.get(i).getHeader().length();
                }
                maxLength++;
                for (int i = 0; i < vehicleStatistics.size(); i++) {
                    char[] spaceFill = new char[maxLength - vehicleStatistics.get(i).getHeader().length()];
                    Arrays.fill(spaceFill, ' ');
                    String nameAndSpaces = vehicleStatistics.get(i).getHeader() + ":" + new String(spaceFill);
                    bluetoothPrinter.setPrinter(2, 8);
                    bluetoothPrinter.printText(nameAndSpaces);
                    bluetoothPrinter.setPrinter(2, 0);
                    bluetoothPrinter.printText(vehicleStatistics.get(i).getValueAsString() + "\n");
                }

                // The ticket breakdown prints values only. It sits inside a try, so an exception
                // there does not stop the parking and services sections.
                try {
                    printStatisticsCategory(shiftReport.getTicketBreakDown(), MainScreenActivity.getResString(R.string.ticket_breakdown), false, 40, 8, 0);
                }catch (Exception e){e.printStackTrace();}
                printStatisticsCategory(shiftReport.getParkingStatistics(), MainScreenActivity.getResString(R.string.parking_statistics), true, 40, 8, 0);
                printStatisticsCategory(shiftReport.getAdditionalServicesStatistics(), MainScreenActivity.getResString(R.string.additional_services_statistics_for_print), true, 40, 8, 0);
            }
        } else if (lastPrinterType == 2) {
            StarBigPrinter.printNewShiftStatistics(shiftReport, bluetoothPrinter, activity);
        } else if (lastPrinterType == 3) {
            StarSmallPrinter.printNewShiftStatistics(shiftReport, bluetoothPrinter);
        }
        return true;
    }

    /**
     * Resets the given graphics to a fresh 600-pixel canvas and draws one line at (100, 35) in
     * size 20. Returns the same object for the caller to print.
     */
    private PrintGraphics printText(PrintGraphics graphics, String text) {
        graphics.initPaint();
        graphics.initCanvas(600);
        graphics.setTextSize(20);
        graphics.drawText(100, 35, text);
        return graphics;
    }

    /**
     * Prints listName in headerType style, then one line per field. When skipValue is true, each
     * value is preceded by its header, a colon and padding to the longest header, with deposit
     * rows in style 25. When false, only the values print. Each value uses valueType.
     */
    private void printStatisticsCategory(List<ModelShiftStatisticField> vehicleStatistics, String listName, boolean skipValue, int headerType, int textType, int valueType) {
        bluetoothPrinter.setPrinter(2, headerType);
        bluetoothPrinter.printText(listName + "\n");

        bluetoothPrinter.setPrinter(2, textType);
        int maxLength = 0;
        for (int i = 0; i < vehicleStatistics.size(); i++) {
            if (maxLength < vehicleStatistics.get(i).getHeader().length())
                maxLength = vehicleStatistics.get(i).getHeader().length();
        }
        maxLength++;
        for (int i = 0; i < vehicleStatistics.size(); i++) {
            if (skipValue) {
                char[] spaceFill = new char[maxLength - vehicleStatistics.get(i).getHeader().length()];
                Arrays.fill(spaceFill, ' ');
                String nameAndSpaces = vehicleStatistics.get(i).getHeader() + ":" + new String(spaceFill);
                if (vehicleStatistics.get(i).getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cash_deposit)) ||
                        vehicleStatistics.get(i).getHeader().equalsIgnoreCase(MainScreenActivity.getResString(R.string.cc_deposit))) {
                    bluetoothPrinter.setPrinter(2, 25);
                } else {
                    bluetoothPrinter.setPrinter(2, textType);
                }

                bluetoothPrinter.printText(nameAndSpaces);
            }
            bluetoothPrinter.setPrinter(2, valueType);
            bluetoothPrinter.printText(vehicleStatistics.get(i).getValueAsString() + "\n");
        }
    }

    /**
     * Used when revenue statistics are empty but the statistics list exists. Model 1 draws a title
     * image and rows at y = 40 + 40·i with values at x 350. Model 2 prints padded text. Other
     * models print nothing. Types 2 and 3 delegate to the old-statistics routines.
     */
    private boolean printShiftStatistics(ModelShiftReport shiftReport) {
        int lastPrinterType = SharedPreferencesUtils.readLastPrinterType(activity);
        if (lastPrinterType < 2) {// 2 - Star big printer, 3 - Star small printer
            ModelCounters modelCounters = shiftReport.getCounters();
            if (bluetoothPrinter.getModel() == 1) {
                PrintGraphics graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);
                graphics.setTextSize(30);
                graphics.drawText(20, 70, MainScreenActivity.getResString(R.string.statistics));
                graphics.drawRectangle(20, 74, 600, 76);
                int status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;

                graphics = new PrintGraphics();
                graphics.initPaint();
                graphics.initCanvas(600);

                modelCounters.getList();

                graphics.setTextSize(20);
                for (int i = 0; i < shiftReport.getStatistics().size(); i++) {
                    graphics.drawText(100, 40 + i * 40, shiftReport.getStatistics().get(i).getHeader() + ":");
                    graphics.drawText(350, 40 + i * 40, " " + shiftReport.getStatistics().get(i).getValueAsString());
                }
                graphics.drawLine(0, (shiftReport.getStatistics().size() * 40) + 20, 5, (shiftReport.getStatistics().size() * 40) + 20);

                status = bluetoothPrinter.printImage(graphics.getCanvasImage());
                if (status != 0)
                    return false;
            } else if (bluetoothPrinter.getModel() == 2) {
                // head
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.statistics) + "\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");
                int maxLength = 0;
                for (int i = 0; i < shiftReport.getStatistics().size(); i++) {
                    if (maxLength < shiftReport.getStatistics().get(i).getHeader().length())
                        maxLength = shiftReport.getStatistics().get(i).getHeader().length();
                }
                maxLength++;
                for (int i = 0; i < shiftReport.getStatistics().size(); i++) {
                    // Same padding rule as the text vehicle list: the header, a colon and spaces
                    // up to the longest header plus one.
                    char[] spaceFill = new char[maxLength - shiftReport.getStatistics().get(i).getHeader().length()];
                    Arrays.fill(spaceFill, ' ');
                    String nameAndSpaces = shiftReport.getStatistics().get(i).getHeader() + ":" + new String(spaceFill);
                    bluetoothPrinter.setPrinter(2, 8);
                    bluetoothPrinter.printText(nameAndSpaces);
                    bluetoothPrinter.setPrinter(2, 0);
                    bluetoothPrinter.printText(shiftReport.getStatistics().get(i).getValueAsString() + "\n");
                }
            }
        } else if (lastPrinterType == 2) {
            StarBigPrinter.printOldStatistics(shiftReport, bluetoothPrinter);
        } else if (lastPrinterType == 3) {
            StarSmallPrinter.printOldStatistics(shiftReport, bluetoothPrinter);
        }

        return true;
    }

    /**
     * Used when neither a collections split nor employee payment data exists. Draws a title image,
     * then six column heads from a resource array, then for each employee a rule, the name and six
     * amounts. A bold totals row follows. Amounts are left-padded to 8 characters with figure
     * spaces (U+2007) so the digits line up. The resource array needs at least six entries.
     */
    @Deprecated
    private boolean printShiftPayments(ModelShiftReport modelShiftStatistics) {
        PrintGraphics graphics = new PrintGraphics();
        graphics.initPaint();
        graphics.initCanvas(600);
        graphics.setTextSize(30);
        graphics.drawText(20, 55, MainScreenActivity.getResString(R.string.collections));
        graphics.drawRectangle(20, 59, 600, 61);
        int status = bluetoothPrinter.printImage(graphics.getCanvasImage());
        if (status != 0)
            return false;

        graphics = new PrintGraphics();
        graphics.initPaint();
        graphics.initCanvas(600);

        ArrayList<ModelShiftPayments.EmployeeShiftPayment> payments = modelShiftStatistics.getShiftPayments().employeePaymentList;

        graphics.setTextSize(20);

        String[] paymentKeys = MainScreenActivity.getResStringArray(R.array.shift_report_printer_collections);
        int leftIndent = 38;
        int cellWidth = 95;
        int firstIndent = 0;
        int x;
        String text;
        // Each heading gets its own nudge from the 38-pixel indent. Column 2, for example, lands
        // at 38 + 15 + 2·95 = 243.
        for (int i = 0; i < 6; i++) {
            switch (i) {
                case 0:
                    x = leftIndent;
                    break;
                case 1:
                    x = leftIndent - 8;
                    break;
                case 2:
                    x = leftIndent + 15;
                    break;
                case 3:
                    x = leftIndent - 8;
                    break;
                case 4:
                    x = leftIndent - 28;
                    break;
                default:
                    x = 0;
                    break;
            }

            graphics.drawText(x + i * cellWidth, 40, paymentKeys[i]);
        }

        // The loop runs one past the list, and that extra pass draws the totals row. Employee row
        // i puts its name at y 60·i + 75 and its amounts at y 60·i + 100.
        for (int i = 0; i <= payments.size(); i++) {
            if (i < payments.size()) {
                graphics.drawRectangle(firstIndent, i * 60 + 50, 600, i * 60 + 51);
                graphics.drawText(firstIndent, i * 60 + 75, payments.get(i).employeeName);

                for (int j = 0; j < 6; j++) {
                    switch (j) {
                        case 0:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).cashAmount);
                            break;
                        case 1:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).creditCardAmount);
                            break;
                        case 2:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).tip);
                            break;
                        case 3:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).compAmount);
                            break;
                        case 4:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).validateAmount);
                            break;
                        case 5:
                            text = PriceUtils.INSTANCE.priceToDisplay(payments.get(i).giftCardAmount);
                            break;
                        default:
                            text = "";
                            break;
                    }

                    while (text.length() < 8) {
                        text = "\u2007" + text;
                    }

                    graphics.drawText(firstIndent + j * cellWidth, i * 60 + 100, text);
                }
            } else {
                //draw last row with totals
                graphics.drawRectangle(firstIndent, i * 60 + 60, 600, i * 61 + 60);
                graphics.drawRectangle(firstIndent, i * 60 + 64, 600, i * 65 + 60);

                for (int j = 0; j < 6; j++) {
                    switch (j) {
                        case 0:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalCash);
                            break;
                        case 1:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalCreditCard);
                            break;
                        case 2:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalTip);
                            break;
                        case 3:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalComp);
                            break;
                        case 4:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalValidate);
                            break;
                        case 5:
                            text = PriceUtils.INSTANCE.priceToDisplay(modelShiftStatistics.getShiftPayments().totalGiftCard);
                            break;
                        default:
                            text = "";
                    }
                    while (text.length() < 8) {
                        text = "\u2007" + text;
                    }

                    graphics.setFakeBoldText(true);
                    graphics.drawText(firstIndent + j * cellWidth, i * 60 + 90, text);
                    graphics.drawLine(firstIndent, i * 60 + 100, firstIndent, i * 60 + 102);
                }
            }
        }

        status = bluetoothPrinter.printImage(graphics.getCanvasImage());
        if (status != 0)
            return false;
        return true;
    }
	
	/**
	 * Prints the employee payment grid: payment names as column heads, one block per employee with
	 * that employee's total for each payment, then a TOTAL block with the overall totals. Each
	 * employee's payment list must line up index for index with the payments list. Model 1 draws
	 * an image, model 2 prints text, types 2 and 3 delegate.
	 */
	private boolean printShiftEmployeePayments(ModelShiftReport modelShiftReport) {
		int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
		
		if(printerType < 2) {
			ArrayList<ModelShiftEmployee> employees = modelShiftReport.getEmployeePayment().getEmployees();
			ArrayList<ModelPayment> payments = modelShiftReport.getEmployeePayment().getPayments();
			
			if(bluetoothPrinter.getModel() == 1) {
				int width = 600;
				int startY = 0;
				int lineStartX = 0;
				int lineStopX = 0;
				int lineStartY = 0;
				int lineStopY = 0;
				
				PrintGraphics pg = new PrintGraphics();
				
				pg.initPaint();
				pg.initCanvas(width);
				pg.setTextSize(30);
				startY += 55;
				lineStartY = startY + 4;
				lineStartX = 20;
				lineStopX = 600;
				pg.drawText(20, startY, MainScreenActivity.getResString(R.string.collections));
				pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStartY + 2);
				startY += 15;
				pg.drawLine(0, startY, 1, startY);
							
				if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0)
					return false;
				
				pg = new PrintGraphics();
				pg.initPaint();
				pg.initCanvas(width);
				pg.setTextSize(20);
				
				startY = 0;
				int passo = 60;
				
				int colWidth = 114;
				//rows order: 5 on 1st row, 4 on 2nd row
				for(int i = 0; i < payments.size(); i++) {
					String str = payments.get(i).getName();
					
					// Each group of nine values takes two rows: five on the first row, then four
					// shifted 75 pixels right on the second. For example, index 6 lands at x 189,
					// y 60, and index 10 starts the next group at x 114, y 90.
					int col = i % 9;
					
					if(col < 5) {
						startY = i / 9 * passo + 30;
						
						pg.drawText(colWidth * col, startY, str);
					}
					else {
						col -= 5;
						
						startY = i / 9 * passo + 60;
						
						pg.drawText(colWidth * col + 75, startY, str);
					}
				}
				
				// A block is 60 pixels per full group of nine, plus 60, plus 40 when more than
				// five leftovers need a second row. For example, 7 payments give 0 + 60 + 40 =
				// 100, and employee e starts at (e + 1)·100.
				int rowHeight = passo * (payments.size() / 9) + 60 + (payments.size() % 9 > 5 ? 40 : 0);
				
				//one block of rowHeight per employee, the last block holds the totals
				for(int e = 0; e <= employees.size(); e++) {
					if(e < employees.size()) {
						pg.setFakeBoldText(true);
						startY = (e + 1) * rowHeight;
						
						lineStartY = startY - 22;
						lineStopY = startY - 22;
						lineStartX = 0;
						lineStopX = 600;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						pg.drawText(0, startY, employees.get(e).getName());
						pg.setFakeBoldText(false);
						
						for(int i = 0; i < payments.size(); i++) {
							String str = employees.get(e).getPayments().get(i).getTotalAsString();
							
							int col = i % 9;
							
							if(col < 5) {
								pg.drawText(colWidth * col, passo * (i / 9) + 30 + startY, str);
							}
							else {
								col -= 5;
								
								pg.drawText(colWidth * col + 75, passo * (i / 9) + 60 + startY, str);
							}
						}
					}
					else {
						// The totals block is the last pass of the loop. It draws a double rule
						// and TOTAL, with its values 15 pixels lower than an employee block's.
						pg.setFakeBoldText(true);
						startY = (e + 1) * rowHeight;
						
						lineStartY = startY - 15;
						lineStopY = startY - 14;
						lineStartX = 0;
						lineStopX = 600;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						
						lineStartY = startY - 11;
						lineStopY = startY - 10;
						lineStartX = 0;
						lineStopX = 600;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						
						pg.drawText(0, startY + 15, "TOTAL");
						
						for(int i = 0; i < payments.size(); i++) {
							String str = payments.get(i).getTotalAsString();
							
							int col = i % 9;
							
							if(col < 5) {
								pg.drawText(colWidth * col, passo * (i / 9) + 45 + startY, str);
							}
							else {
								col -= 5;
								
								pg.drawText(colWidth * col + 75, passo * (i / 9) + 75 + startY, str);
							}
						}
					}
				}
				
				if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0)
					return false;
			}
			else if(bluetoothPrinter.getModel() == 2) {
				bluetoothPrinter.setPrinter(2, 185);
				bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.collections) + "\n");
				bluetoothPrinter.setPrinter(2, 8);
				
				bluetoothPrinter.printText("------------------------------------------------\n");
				
				for(int i = 0; i < payments.size(); i++) {
					String str = payments.get(i).getName().trim();
					
					// Names shorter than 12 are left-padded to 12. Longer ones are trimmed and cut
					// to 10. Four cells go on a line, with a break after the last.
					if(str.length() < 12) {
						char[] chars = new char[12 - payments.get(i).getName().length()];
						Arrays.fill(chars, ' ');
						
						str = new String(chars) + payments.get(i).getName();
					}
					else
						str = str.substring(0, 10);
					
					bluetoothPrinter.printText(str);
					
					if(i % 4 == 3 || i == payments.size() - 1)
						bluetoothPrinter.printText("\n");
				}
				
				for(int e = 0; e <= employees.size(); e++) {
					if(e < employees.size()) {
						bluetoothPrinter.setPrinter(2, 8);
						bluetoothPrinter.printText(employees.get(e).getName() + "\n");
						bluetoothPrinter.setPrinter(2, 0);
						
						for(int i = 0; i < payments.size(); i++) {
							String str = employees.get(e).getPayments().get(i).getTotalAsString();
							
							if(str.length() < 12) {
								char[] chars = new char[12 - employees.get(e).getPayments().get(i).getTotalAsString().length()];
								Arrays.fill(chars, ' ');
								
								str = new String(chars) + employees.get(e).getPayments().get(i).getTotalAsString();
							}
							else
								str = str.substring(0, 10);
							
							bluetoothPrinter.printText(str);
							
							if(i % 4 == 3 || i == payments.size() - 1)
								bluetoothPrinter.printText("\n");
						}
					}
					else {
						bluetoothPrinter.setPrinter(2, 136);
						bluetoothPrinter.printText("        ========================================\n");
						bluetoothPrinter.printText("TOTAL\n");
						bluetoothPrinter.setPrinter(2, 8);
						
						for(int i = 0; i < payments.size(); i++) {
							String str = payments.get(i).getTotalAsString();
							
							if(str.length() < 12) {
								char[] chars = new char[12 - payments.get(i).getTotalAsString().length()];
								Arrays.fill(chars, ' ');
								
								str = new String(chars) + payments.get(i).getTotalAsString();
							}
							else
								str = str.substring(0, 10);
							
							bluetoothPrinter.printText(str);
							
							if(i % 4 == 3 || i == payments.size() - 1)
								bluetoothPrinter.printText("\n");
						}
						
						bluetoothPrinter.printText("\n");
					}
				}
			}
		}
		else if(printerType == 2)
			StarBigPrinter.printShiftEmployeePayments(modelShiftReport, bluetoothPrinter);
		else if(printerType == 3)
			StarSmallPrinter.printShiftEmployeePayments(modelShiftReport, bluetoothPrinter);
		
		return true;
	}
	
	/*
	 * print the employees' clock in / clock out list with the worked time totals
	 * modelShiftReport: ModelShiftReport
	 */
	private boolean printEmployeeActivityList(ModelShiftReport modelShiftReport) {
		// Sorts the entries by name, prints name, role, clock in and clock out (the name only on
		// the first row of each employee), and after each employee's last row prints their rounded
		// worked time, then a shift total. The group check re-reads getEmployeeActivityList(), so
		// it relies on that getter returning the list sorted here.
		final int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
		
		if(printerType < 2) {
			final DateFormat dateFormat = DateUtils.getTimeFormat(activity);
			ArrayList<ModelEmployeeActivity> employeeActivityList = modelShiftReport.getEmployeeActivityList();
			
			Collections.sort(employeeActivityList, new Comparator<ModelEmployeeActivity>(){
				@Override
				public int compare(ModelEmployeeActivity item1, ModelEmployeeActivity item2) {
					return item1.getName().compareTo(item2.getName());
				}
			});
			
			if(bluetoothPrinter.getModel() == 1) {
				int width = 600;
				int startY = 0;
				int lineStartX = 0;
				int lineStopX = 0;
				int lineStartY = 0;
				int lineStopY = 0;
				
				PrintGraphics pg = new PrintGraphics();
				
				pg.initPaint();
				pg.initCanvas(width);
				pg.setTextSize(30);
				startY += 55;
				lineStartY = startY + 4;
				lineStartX = 20;
				lineStopX = 600;
				pg.drawText(20, startY, MainScreenActivity.getResString(R.string.employees));
				pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStartY + 2);
							
				if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0)
					return false;
				
				pg = new PrintGraphics();
				pg.initPaint();
				pg.initCanvas(width);
				pg.setTextSize(20);
				
				startY = 40;
				
				String head[] = {"", "Role", "CLK IN", "CLK OUT"};
				int x = 0, y = 0;
				
				// Column heads are placed at x 0, 200, 350 and 450 by the running increments.
				for(int i = 0; i < 4; i++) {
					switch(i) {
						case 1:
							x += 200;
							break;
						case 2:
							x += 150;
							break;
						case 3:
							x += 100;
							break;
					}
					
					pg.drawText(x, startY, head[i]);
				}
				
				long shiftTimeTotal = 0;
				long employeeTimeTotal = 0;
				int tot = 0;
				
				for(int i = 0; i < employeeActivityList.size(); i++) {
					String str = "";
					startY += 40;
					x = 0;
					y = 0;
					
					for(int j = 0; j < 4; j++) {
						str = "";
						
						switch(j) {
							case 0:
								str = (i != 0 && employeeActivityList.get(i).getName().equals(employeeActivityList.get(i - 1).getName())) ? "" : employeeActivityList.get(i).getName();
								break;
							case 1:
								str = employeeActivityList.get(i).getRoleName();
								x += 200;
								break;
							case 2:
								str = (employeeActivityList.get(i).getClockIn() > 0) ? dateFormat.format(new Date(employeeActivityList.get(i).getClockIn())) : "-----";
								x += 150;
								break;
							case 3:
								str = (employeeActivityList.get(i).getClockOut() > 0) ? dateFormat.format(new Date(employeeActivityList.get(i).getClockOut())) : "-----";
								x += 100;
								break;
						}
						
						pg.drawText(x, startY, str);
					}
					
					long employeeTime = 0;
					
					// Worked time per row: clock out minus clock in when both are set. An open end
					// uses the shift end or the current server time. A missing clock in uses the
					// shift start. Neither set counts the whole shift.
					if(employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() > 0)
						employeeTime = employeeActivityList.get(i).getClockOutUTC() - employeeActivityList.get(i).getClockInUTC();
					else if(employeeActivityList.get(i).getClockOutUTC() <= 0 && employeeActivityList.get(i).getClockInUTC() > 0) {
						if(modelShiftReport.getShiftInfo().getEndTimeUTC() > 0)
							employeeTime = modelShiftReport.getShiftInfo().getEndTimeUTC() - employeeActivityList.get(i).getClockInUTC();
						else
							employeeTime = DateUtils.getCurrentServerTimeMillis() - employeeActivityList.get(i).getClockInUTC();
					}
					else if(employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() <= 0)
						employeeTime = - modelShiftReport.getShiftInfo().getStartTimeUTC() + employeeActivityList.get(i).getClockOutUTC();
					else {
						if(modelShiftReport.getShiftInfo().getEndTimeUTC() > 0)
							employeeTime = modelShiftReport.getShiftInfo().getEndTimeUTC() - modelShiftReport.getShiftInfo().getStartTimeUTC();
						else
							employeeTime = DateUtils.getCurrentServerTimeMillis() - modelShiftReport.getShiftInfo().getStartTimeUTC();
					}
					
					employeeTimeTotal += employeeTime;
					
					if(i + 1 == employeeActivityList.size() || !modelShiftReport.getEmployeeActivityList().get(i).getName().equals(modelShiftReport.getEmployeeActivityList().get(i + 1).getName())) {
						// For a first employee with rows at y 80 and 120, the rule falls at 140
						// and the subtotal at 160. tot moves later rules down one row per subtotal
						// already printed.
						y = 140 + (i - 1 + tot) * 40;
						
						lineStartX = 200;
						lineStopX = 600;
						lineStartY = y;
						lineStopY = y + 1;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						
						// Each employee total is rounded up to a whole minute. The running shift
						// total is rounded without rounding up, which only zeroes its seconds.
						employeeTime = roundTime(employeeTimeTotal, true);
						str = k2m.koli.printer.Utils.formatDateWithoutDays(employeeTime);
						char[] chars = new char[48 - str.length()];
						Arrays.fill(chars, ' ');
						
						startY += 40;
						
						pg.drawText(450, startY, str);
						
						shiftTimeTotal += employeeTime;
						shiftTimeTotal = roundTime(shiftTimeTotal, false);
						
						employeeTimeTotal = 0;
						tot++;
					}
					
					if(i == employeeActivityList.size() - 1) {
						y = 137 + (i - 1 + tot) * 40;
						
						lineStartX = 200;
						lineStopX = 600;
						lineStartY = y;
						lineStopY = y + 1;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
						
						y += 3;
						
						lineStartX = 200;
						lineStopX = 600;
						lineStartY = y;
						lineStopY = y + 1;
						pg.drawRectangle(lineStartX, lineStartY, lineStopX, lineStopY);
					}
				}
				
				startY += 40;
				String str = MainScreenActivity.getResString(R.string.shift_total) + " " + k2m.koli.printer.Utils.formatDateWithoutDays(shiftTimeTotal);
				char[] chars = new char[48 - str.length()];
				Arrays.fill(chars, ' ');
				
				pg.drawText(350, startY, str);
				
				if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0)
					return false;
			}
			else if(bluetoothPrinter.getModel() == 2) {
				bluetoothPrinter.setPrinter(2, 185);
				bluetoothPrinter.printText("\n" + MainScreenActivity.getResString(R.string.employees) + "\n");
				bluetoothPrinter.setPrinter(2, 8);
				
				bluetoothPrinter.printText("------------------------------------------------\n");
				
				// The heading cells are 18, 10, 10 and 10 characters wide, 48 columns in all,
				// matching the padding of the rows below.
				String head[] = {"                  ", "      ROLE", "    CLK IN", "   CLK OUT"};
				
				for(int i = 0; i < 4; i++)
					bluetoothPrinter.printText(head[i]);
				
				bluetoothPrinter.printText("\n");
				
				long shiftTimeTotal = 0;
				long employeeTimeTotal = 0;
				
				for(int i = 0; i < employeeActivityList.size(); i++) {
					String str = "";
					
					for(int j = 0; j < 4; j++) {
						str = "";
						
						switch(j) {
							case 0:
								str = (i != 0 && employeeActivityList.get(i).getName().equals(employeeActivityList.get(i - 1).getName())) ? "" : employeeActivityList.get(i).getName();
								
								// Names are right-padded to 18 or cut to 17. Role and both times
								// are left-padded to 10 or cut to 9, and a missing time prints as
								// dashes.
								if(str.length() < 18) {
									char[] chars = new char[18 - str.length()];
									Arrays.fill(chars, ' ');
									
									str += new String(chars);
								}
								else
									str = str.substring(0, 17);
								
								break;
							case 1:
								str = employeeActivityList.get(i).getRoleName();
								
								if(str.length() < 10) {
									char[] chars = new char[10 - employeeActivityList.get(i).getRoleName().length()];
									Arrays.fill(chars, ' ');
									
									str = new String(chars) + employeeActivityList.get(i).getRoleName();
								}
								else
									str = str.substring(0, 9);
								
								break;
							case 2:
								if(employeeActivityList.get(i).getClockIn() > 0) {
									str = dateFormat.format(new Date(employeeActivityList.get(i).getClockIn()));
									
									if(str.length() < 10) {
										char[] chars = new char[10 - str.length()];
										Arrays.fill(chars, ' ');
										
										str = new String(chars) + str;
									}
									else
										str = str.substring(0, 9);
								}
								else
									str = "     -----";
								
								break;
							case 3:
								if(employeeActivityList.get(i).getClockOut() > 0) {
									str = dateFormat.format(new Date(employeeActivityList.get(i).getClockOut()));
									
									if(str.length() < 10) {
										char[] chars = new char[10 - str.length()];
										Arrays.fill(chars, ' ');
										
										str = new String(chars) + str;
									}
									else
										str = str.substring(0, 9);
								}
								else
									str = "     -----";
								
								break;
						}
						
						bluetoothPrinter.printText(str);
					}
					
					bluetoothPrinter.printText("\n");
					
					long employeeTime = 0;
					
					if(employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() > 0) {
						employeeTime = employeeActivityList.get(i).getClockOutUTC() - employeeActivityList.get(i).getClockInUTC();
						
						employeeTimeTotal += employeeTime;
					}
					else if(employeeActivityList.get(i).getClockOutUTC() <= 0 && employeeActivityList.get(i).getClockInUTC() > 0) {
						if(modelShiftReport.getShiftInfo().getEndTimeUTC() > 0)
							employeeTime = modelShiftReport.getShiftInfo().getEndTimeUTC() - employeeActivityList.get(i).getClockInUTC();
						else
							employeeTime = DateUtils.getCurrentServerTimeMillis() - employeeActivityList.get(i).getClockInUTC();
						
						employeeTimeTotal += employeeTime;
					}
					else if(employeeActivityList.get(i).getClockOutUTC() > 0 && employeeActivityList.get(i).getClockInUTC() <= 0) {
						employeeTime = - modelShiftReport.getShiftInfo().getStartTimeUTC() + employeeActivityList.get(i).getClockOutUTC();
						
						employeeTimeTotal += employeeTime;
					}
					else {
						if(modelShiftReport.getShiftInfo().getEndTimeUTC() > 0)
							employeeTime = modelShiftReport.getShiftInfo().getEndTimeUTC() - modelShiftReport.getShiftInfo().getStartTimeUTC();
						else
							employeeTime = DateUtils.getCurrentServerTimeMillis() - modelShiftReport.getShiftInfo().getStartTimeUTC();
						
						employeeTimeTotal += employeeTime;
					}
					
					if(i + 1 == employeeActivityList.size() || !modelShiftReport.getEmployeeActivityList().get(i).getName().equals(modelShiftReport.getEmployeeActivityList().get(i + 1).getName())) {
						bluetoothPrinter.setPrinter(2, 136);
						bluetoothPrinter.printText("                  ------------------------------\n");
						bluetoothPrinter.setPrinter(2, 8);
						
						employeeTime = roundTime(employeeTimeTotal, true);
						str = k2m.koli.printer.Utils.formatDate(employeeTime);
						// The subtotal is right-aligned to 48 columns by prefixing spaces, for
						// example a 7-character time gets 41 spaces.
						char[] chars = new char[48 - str.length()];
						Arrays.fill(chars, ' ');
						str = new String(chars) + str + "\n";
						
						bluetoothPrinter.printText(str);
						
						shiftTimeTotal += employeeTime;
						shiftTimeTotal = roundTime(shiftTimeTotal, false);
						
						employeeTimeTotal = 0;
					}
				}
				
				bluetoothPrinter.setPrinter(2, 136);
				bluetoothPrinter.printText("                  ==============================\n");
				bluetoothPrinter.setPrinter(2, 8);
				
				String str = MainScreenActivity.getResString(R.string.shift_total) + " " + k2m.koli.printer.Utils.formatDate(shiftTimeTotal);
				char[] chars = new char[48 - str.length()];
				Arrays.fill(chars, ' ');
				str = new String(chars) + str + "\n";
				
				bluetoothPrinter.printText(str);
				bluetoothPrinter.printText("\n");
			}
		}
		else if(printerType == 2)
			StarBigPrinter.printEmployeeActivity(modelShiftReport, bluetoothPrinter, activity);
		else if(printerType == 3)
			StarSmallPrinter.printEmployeeActivity(modelShiftReport, bluetoothPrinter, activity);
		
		return true;
	}

    // Returns rounding (up / down) of a time provided (min precision) zeroing the seconds
    public static long roundTime(final long time, final boolean tRoundUp) {
        // Zeroes the seconds and sets the minute field to time's minute of the hour, adding one
        // when rounding up with non-zero seconds; milliseconds are kept. For example, 3,930,000 ms
        // (1 h 5 min 30 s) gives 3,960,000 when rounding up and 3,900,000 otherwise. Minute 60
        // rolls into the next hour through Calendar's lenient set.
        final long seconds = time / 1000 % 60;
        long minutes = time / (1000 * 60) % 60;
        final Date curDate = new Date(time);
        final Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        now.setTime(curDate);
        if(tRoundUp && seconds > 0) {
            minutes += 1;
        }
        final int sec = 0;
        now.set(Calendar.SECOND, sec);
        now.set(Calendar.MINUTE, (int) minutes);
        return now.getTimeInMillis();
    }

    private boolean printSupplementalCollections(final ModelShiftReport model) {
        // The table text is built first for every printer type. For types below 2 only model 2
        // prints it, and the small Star routine receives just the string.
        String suppColls = getSupplementalCollectionsForPrinters(model);
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            if(bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n"+MainScreenActivity.getResString(R.string.collections)+"\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");
                // print values
                bluetoothPrinter.printText(suppColls);
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                StarBigPrinter.printSupplementalCollections(suppColls, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printSupplementalCollections(suppColls);
            }
        }
        return true;
    }

    /**
     * An empty services list returns true without printing anything. Model 1 draws a title image
     * and a table with count at x 200 and revenue at x 400, rows 40 pixels apart, then a rule and
     * TOTAL. Model 2 prints padded text columns. Types 2 and 3 delegate.
     */
    private boolean printServices(final ModelShiftReport model) {
        if(model.getServices().size() == 0) {
            return true;
        }
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            ArrayList<ModelShiftService> services = model.getServices();
            if(bluetoothPrinter.getModel() == 1) {
                // print title as image
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(30);
                pg.drawText(20, 55, MainScreenActivity.getResString(R.string.services));
                pg.drawRectangle(20, 59, 600, 61);
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
                // column headers
                pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);
                pg.setFakeBoldText(true);
                pg.drawText(200, 30, MainScreenActivity.getResString(R.string.no_of_cars));
                pg.drawText(400, 30, MainScreenActivity.getResString(R.string.revenue));
                pg.setFakeBoldText(false);
                int line = 0;
                for(ModelShiftService ser : services) {
                    line++;
                    pg.drawText(0, 20+line*40, ser.getName());
                    pg.drawText(200, 20+line*40, Integer.toString(ser.getCount()));
                    pg.drawText(400, 20+line*40, ser.getRevenueAsString());
                }
                pg.drawRectangle(200, 30+line*40, 600, 31+line*40);
                line++;
                pg.drawText(200, 20+line*40, "TOTAL:");
                pg.drawText(400, 20+line*40, model.getTotalRevenueAsString());
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
            } else if(bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n"+MainScreenActivity.getResString(R.string.services)+"\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");
                String[] headers = {"                  ",
                        "      "+MainScreenActivity.getResString(R.string.no_of_cars),
                        "        "+MainScreenActivity.getResString(R.string.revenue)};
                // column headers
                bluetoothPrinter.printText(headers[0]);
                bluetoothPrinter.printText(headers[1]);
                bluetoothPrinter.printText(headers[2]);
                bluetoothPrinter.printText("\n");
                // print table
                for(int i = 0; i < services.size(); i++) {
                    ModelShiftService ms = services.get(i);
                    // Apostrophes are removed from the name. It is then right-padded to 18 or cut
                    // to 17, while count and revenue are left-padded to 15 or cut to 14.
                    String serviceName = services.get(i).getName().replaceAll("'", "");
                    String serviceNameForPrinter = null;
                    if(serviceName.length() < 18) {
                        int howMuchToReach18 = 18 - serviceName.length();
                        char[] c = new char[howMuchToReach18];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        serviceNameForPrinter = serviceName + toAppend;
                    } else {
                        serviceNameForPrinter = serviceName.substring(0, 17);
                    }
                    bluetoothPrinter.printText(serviceNameForPrinter);
                    String count = Integer.toString(ms.getCount());
                    String countForPrinter = null;
                    if(count.length() < 15) {
                        int howMuchToReach15 = 15 - count.length();
                        char[] c = new char[howMuchToReach15];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        countForPrinter = toAppend + count;
                    } else {
                        countForPrinter = count.substring(0, 14);
                    }
                    bluetoothPrinter.printText(countForPrinter);
                    String revenue = ms.getRevenueAsString();
                    String revenueForPrinter = null;
                    if(revenue.length() < 15) {
                        int howMuchToReach15 = 15 - revenue.length();
                        char[] c = new char[howMuchToReach15];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        revenueForPrinter = toAppend + revenue;
                    } else {
                        revenueForPrinter = revenue.substring(0, 14);
                    }
                    bluetoothPrinter.printText(revenueForPrinter);
                    bluetoothPrinter.printText("\n");
                }
                // add underline before total
                bluetoothPrinter.printText("                  ==============================\n");
                // append "TOTAL:"
                bluetoothPrinter.printText("                  TOTAL:         ");
                // append value
                String sumOfRevenue = model.getTotalRevenueAsString();
                String sumOfRevenueForPrinter = null;
                if(sumOfRevenue.length() < 15) {
                    int howMuchToReach15 = 15 - sumOfRevenue.length();
                    char[] c = new char[howMuchToReach15];
                    Arrays.fill(c, ' ');
                    String toAppend = new String(c);
                    sumOfRevenueForPrinter = toAppend + sumOfRevenue;
                } else {
                    sumOfRevenueForPrinter = sumOfRevenue.substring(0, 14);
                }
                bluetoothPrinter.printText(sumOfRevenueForPrinter);
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                StarBigPrinter.printServices(model, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printServices(model, bluetoothPrinter);
            }
        }
        return true;
    }

    /**
     * An empty list returns true without printing anything. There is no heading. Model 1 draws
     * header and value rows as one image. Model 2 prints a 30-character header cell followed by an
     * 18-character value cell, and adds no newline between rows. Types 2 and 3 delegate.
     */
    private boolean printPaymentsAndTips(final ModelShiftReport model) {
        if(model.getPaymentAndTips().size() == 0) {
            return true;
        }
        ArrayList<ModelShiftStatisticField> payments = model.getPaymentAndTips();
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            if(bluetoothPrinter.getModel() == 1) {
                // print rows as image
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);
                for(int i = 0; i < payments.size(); i++) {
                    pg.drawText(100, 40+i*40, payments.get(i).getHeader() + ":");
                    pg.drawText(350, 40+i*40, " " + payments.get(i).getValueAsString());
                }
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
            } else if(bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("\n");
                for(int i = 0; i < payments.size(); i++) {
                    // header
                    bluetoothPrinter.setPrinter(2, 8);
                    // A five-space indent comes first. The header with its colon is then padded to
                    // 30 or cut to 29, so a value always starts at column 31.
                    String payHeaderName = "     " + payments.get(i).getHeader() +":";
                    String payHeaderNameForPrinter = null;
                    if(payHeaderName.length() < 30) {
                        int howMuchToReach30 = 30 - payHeaderName.length();
                        char[] c = new char[howMuchToReach30];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        payHeaderNameForPrinter = payHeaderName + toAppend;
                    } else {
                        payHeaderNameForPrinter = payHeaderName.substring(0, 29);
                    }
                    bluetoothPrinter.printText(payHeaderNameForPrinter);
                    // value
                    bluetoothPrinter.setPrinter(2, 8);
                    String payHeaderValue = "     " + payments.get(i).getValueAsString();
                    String payHeaderValueForPrinter = null;
                    if(payHeaderValue.length() < 18) {
                        int howMuchToReach18 = 18 - payHeaderValue.length();
                        char[] c = new char[howMuchToReach18];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        payHeaderValueForPrinter = payHeaderValue + toAppend;
                    } else {
                        payHeaderValueForPrinter = payHeaderValue.substring(0, 17);
                    }
                    bluetoothPrinter.printText(payHeaderValueForPrinter);
                }
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                StarBigPrinter.printPaymentsAndTips(model, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printPaymentsAndTips(model, bluetoothPrinter);
            }
        }
        return true;
    }

    /**
     * An empty validation list returns true without printing anything. The layout matches
     * printServices, except that the text count column is 16 wide and the revenue column 14 wide.
     * Types 2 and 3 use the old-validation routines.
     */
    private boolean printValiation(final ModelShiftReport model) {
        if(model.getValidations().size() == 0) {
            return true;
        }
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            ArrayList<ModelShiftValidation> validations = model.getValidations();
            if(bluetoothPrinter.getModel() == 1) {
                // print title as image
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(30);
                pg.drawText(20, 55, MainScreenActivity.getResString(R.string.validation));
                pg.drawRectangle(20, 59, 600, 61);
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
                // column headers
                pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);
                // make bold
                pg.setFakeBoldText(true);
                pg.drawText(200, 30, MainScreenActivity.getResString(R.string.no_of_validations));
                pg.drawText(400, 30, MainScreenActivity.getResString(R.string.revenue));
                pg.setFakeBoldText(false);
                int line = 0;
                for(ModelShiftValidation ms : validations) {
                    line++;
                    pg.drawText(0, 20+line*40, ms.getName());
                    pg.drawText(200, 20+line*40, Integer.toString(ms.getCount()));
                    pg.drawText(400, 20+line*40, ms.getRevenueAsString());
                }
                pg.drawRectangle(200, 30+line*40, 600, 31+line*40);
                line++;
                pg.drawText(200, 20+line*40, "TOTAL:");
                pg.drawText(400, 20+line*40, model.getValidationTotalRevenueAsString());
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
            } else if(bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n"+MainScreenActivity.getResString(R.string.validation)+"\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");
                String[] headers = {"                  ",
                        MainScreenActivity.getResString(R.string.no_of_validations),
                        "       "+MainScreenActivity.getResString(R.string.revenue)};
                // column headers
                bluetoothPrinter.printText(headers[0]);
                bluetoothPrinter.printText(headers[1]);
                bluetoothPrinter.printText(headers[2]);
                bluetoothPrinter.printText("\n");
                // print table
                for(int i = 0; i < validations.size(); i++) {
                    ModelShiftValidation ms = validations.get(i);
                    String serviceName = validations.get(i).getName().replaceAll("'", "");
                    String serviceNameForPrinter = null;
                    if(serviceName.length() < 18) {
                        int howMuchToReach18 = 18 - serviceName.length();
                        char[] c = new char[howMuchToReach18];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        serviceNameForPrinter = serviceName + toAppend;
                    } else {
                        serviceNameForPrinter = serviceName.substring(0, 17);
                    }
                    bluetoothPrinter.printText(serviceNameForPrinter);
                    String count = Integer.toString(ms.getCount());
                    String countForPrinter = null;
                    if(count.length() < 16) {
                        int howMuchToReach16 = 16 - count.length();
                        char[] c = new char[howMuchToReach16];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        countForPrinter = toAppend + count;
                    } else {
                        countForPrinter = count.substring(0, 15);
                    }
                    bluetoothPrinter.printText(countForPrinter);
                    String revenue = ms.getRevenueAsString();
                    String revenueForPrinter = null;
                    if(revenue.length() < 14) {
                        int howMuchToReach14 = 14 - revenue.length();
                        char[] c = new char[howMuchToReach14];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        revenueForPrinter = toAppend + revenue;
                    } else {
                        revenueForPrinter = revenue.substring(0, 13);
                    }
                    bluetoothPrinter.printText(revenueForPrinter);
                    bluetoothPrinter.printText("\n");
                }
                // add underline before total
                bluetoothPrinter.printText("                  ==============================\n");
                // append "TOTAL:"
                bluetoothPrinter.printText("                  TOTAL:         ");
                // append value
                String sumOfRevenue = model.getValidationTotalRevenueAsString();
                String sumOfRevenueForPrinter = null;
                if(sumOfRevenue.length() < 15) {
                    int howMuchToReach15 = 15 - sumOfRevenue.length();
                    char[] c = new char[howMuchToReach15];
                    Arrays.fill(c, ' ');
                    String toAppend = new String(c);
                    sumOfRevenueForPrinter = toAppend + sumOfRevenue;
                } else {
                    sumOfRevenueForPrinter = sumOfRevenue.substring(0, 14);
                }
                bluetoothPrinter.printText(sumOfRevenueForPrinter);
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                StarBigPrinter.printOldValidations(model, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printOldValidations(model, bluetoothPrinter);
            }
        }
        return true;
    }

    /**
     * Prints validations with separate counts for #VAL and #eVAL and a combined revenue column.
     * The empty check reads getValidations(), while the rows come from getValidations2(). Types 2
     * and 3 use the new-validation routines.
     */
    private boolean printValiation2(final ModelShiftReport model) {
        if(model.getValidations().size() == 0) {
            return true;
        }
        ArrayList<ModelShiftValidation> validations = model.getValidations2();
        int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
        // Check printer type
        if(printerType < 2) {
            if(bluetoothPrinter.getModel() == 1) {
                // print title as image
                PrintGraphics pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(30);
                pg.drawText(20, 55, MainScreenActivity.getResString(R.string.validation));
                pg.drawRectangle(20, 59, 600, 61);
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
                // column headers
                pg = new PrintGraphics();
                pg.initPaint();
                pg.initCanvas(600);
                pg.setTextSize(20);
                // make bold
                pg.setFakeBoldText(true);
                pg.drawText(200, 30, "#VAL");
                pg.drawText(300, 30, "#eVAL");
                pg.drawText(400, 30, MainScreenActivity.getResString(R.string.revenue));
                pg.setFakeBoldText(false);
                int line = 0;
                for(ModelShiftValidation ms : validations) {
                    String val = ms.getName();
                    String[] valArray = {ms.getName()};
                    // long names are split on " / " into two rows
                    if(val.length() > 18) {
                        if(val.contains(" / ")) {
                            valArray = val.split(" / ");
                            if(valArray[0].length() > 18) {
                                valArray[0] = valArray[0].substring(0, 17);
                            }
                            if(valArray[1].length() > 18) {
                                valArray[1] = valArray[1].substring(0, 17);
                            }
                        } else {
                            valArray[0] = valArray[0].substring(0, 17);
                        }
                    }
                    line++;
                    pg.drawText(0, 20+line*40, valArray[0]);
                    if(valArray.length > 1) {
                        pg.drawText(0, 20+(line+1)*40, valArray[1]);
                    }
                    pg.drawText(200, 20+line*40, Integer.toString(ms.getCount()));
                    pg.drawText(300, 20+line*40, Integer.toString(ms.getECount()));
                    pg.drawText(400, 20+line*40, ms.getRevenueAndERevenueAsString());
                    if(valArray.length > 1) {
                        line++;
                    }
                }
                pg.drawRectangle(200, 30+(line)*40, 600, 31+(line)*40);
                line++;
                pg.drawText(200, 20+line*40, "TOTAL:");
                pg.drawText(400, 20+line*40, model.getValidationSumAsString());
                if(bluetoothPrinter.printImage(pg.getCanvasImage()) != 0) {
                    return false;
                }
            } else if(bluetoothPrinter.getModel() == 2) {
                bluetoothPrinter.setPrinter(2, 185);
                bluetoothPrinter.printText("\n"+MainScreenActivity.getResString(R.string.validation)+"\n");
                bluetoothPrinter.setPrinter(2, 8);
                bluetoothPrinter.printText("------------------------------------------------\n");
                String[] headers = {"                    ",
                        "#VAL",
                        "      #eVAL",
                        "      "+MainScreenActivity.getResString(R.string.revenue)};
                // column headers
                bluetoothPrinter.printText(headers[0]);
                bluetoothPrinter.printText(headers[1]);
                bluetoothPrinter.printText(headers[2]);
                bluetoothPrinter.printText(headers[3]);
                bluetoothPrinter.printText("\n");
                // print table
                for(int i = 0; i < validations.size(); i++) {
                    ModelShiftValidation ms = validations.get(i);
                    String serviceName = ms.getName().replaceAll("'", "");
                    String serviceNameForPrinter = null;
                    int nameLength = 0;
                    if(serviceName.length() < 18) {
                        int howMuchToReach18 = 18 - serviceName.length();
                        char[] c = new char[howMuchToReach18];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        serviceNameForPrinter = serviceName + toAppend;
                        nameLength = serviceNameForPrinter.length();
                    } else {
                        if(serviceName.contains(" / ")) {
                            String[] serviceNameArray = serviceName.split(" / ");
                            if(serviceNameArray[0].length() >= 17) {
                                serviceNameArray[0] = serviceNameArray[0].substring(0, 17);
                            }
                            if(serviceNameArray[1].length() >= 17) {
                                serviceNameArray[1] = serviceNameArray[1].substring(0, 17);
                            }
                            serviceNameForPrinter = serviceNameArray[0] + "\n" + serviceNameArray[1];
                            nameLength = serviceNameArray[1].length();
                        } else {
                            serviceNameForPrinter = serviceName.substring(0, 17);
                            nameLength = serviceNameForPrinter.length();
                        }
                    }
                    bluetoothPrinter.printText(serviceNameForPrinter);
                    String VAL = Integer.toString(ms.getCount());
                    String VALForPrinter = null;
                    int startingMargin = 24;
                    // The VAL cell is padded so the count ends at column 24 whatever the name's
                    // width. For example, an 18-wide name and count "5" get 5 spaces. For a split
                    // name the second line's length is used, because the count follows it.
                    if(VAL.length() < 7) {
                        int howMuchToReach7 = startingMargin - nameLength - VAL.length();
                        char[] c = new char[howMuchToReach7];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        VALForPrinter = toAppend + VAL;
                    } else {
                        VALForPrinter = VAL.substring(0, 6);
                    }
                    bluetoothPrinter.printText(VALForPrinter);
                    String eVAL = Integer.toString(ms.getECount());
                    String eVALForPrinter = null;
                    if(eVAL.length() < 11) {
                        int howMuchToReach11 = 11 - eVAL.length();
                        char[] c = new char[howMuchToReach11];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        eVALForPrinter = toAppend + eVAL;
                    } else {
                        eVALForPrinter = eVAL.substring(0, 10);
                    }
                    bluetoothPrinter.printText(eVALForPrinter);
                    String totalRevenue = ms.getRevenueAndERevenueAsString();
                    String totalRevenueForPrinter = null;
                    if(totalRevenue.length() < 13) {
                        int howMuchToReach13 = 13 - totalRevenue.length();
                        char[] c = new char[howMuchToReach13];
                        Arrays.fill(c, ' ');
                        String toAppend = new String(c);
                        totalRevenueForPrinter = toAppend + totalRevenue;
                    } else {
                        totalRevenueForPrinter = totalRevenue.substring(0, 12);
                    }
                    bluetoothPrinter.printText(totalRevenueForPrinter);
                    bluetoothPrinter.printText("\n");
                }
                // add underline before total
                bluetoothPrinter.printText("                  ==============================\n");
                // append "TOTAL:"
                bluetoothPrinter.printText("                  TOTAL:         ");
                // append value
                String sumOfRevenue = model.getValidationSumAsString();
                String sumOfRevenueForPrinter = null;
                if(sumOfRevenue.length() < 15) {
                    int howMuchToReach15 = 15 - sumOfRevenue.length();
                    char[] c = new char[howMuchToReach15];
                    Arrays.fill(c, ' ');
                    String toAppend = new String(c);
                    sumOfRevenueForPrinter = toAppend + sumOfRevenue;
                } else {
                    sumOfRevenueForPrinter = sumOfRevenue.substring(0, 14);
                }
                bluetoothPrinter.printText(sumOfRevenueForPrinter);
                bluetoothPrinter.printText("\n");
            }
        } else {
            if(printerType == 2) {
                StarBigPrinter.printNewValidations(model, bluetoothPrinter);
            } else if(printerType == 3) {
                StarSmallPrinter.printNewValidations(model, bluetoothPrinter);
            }
        }
        return true;
    }

    // Right-aligns each line of the bulk transfer to a 48-character row
    public static String getBulkTransferToPrint(String rawBulkTransfer) {
        // Starts the result with a newline. Each line shorter than 48 is left-padded to 48, so
        // "abc" gets 45 spaces, and longer lines are kept whole.
        String[] rawBulkTransferLines = rawBulkTransfer.split("\n");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("\n");
        for(int i = 0; i < rawBulkTransferLines.length; i++) {
            // calculate spaces to reach 48 chars per row
            int size = 48-rawBulkTransferLines[i].length();
            if(size > 0) {
                for(int k = 0; k < size; k++) {
                    stringBuilder.append(" ");
                }
            }
            stringBuilder.append(rawBulkTransferLines[i]);
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

	/**
	 * Cuts s into pieces of interval characters, with a shorter last piece. For example, 60
	 * characters with interval 28 give 28, 28 and 4. Here it is called only with strings longer
	 * than the interval.
	 */
	private String[] splitStringEvery(String s, int interval) {
	    int arrayLength = (int) Math.ceil(((s.length() / (double)interval)));
	    String[] result = new String[arrayLength];

	    int j = 0;
	    int lastIndex = result.length - 1;
	    for (int i = 0; i < lastIndex; i++) {
	        result[i] = s.substring(j, j + interval);
	        j += interval;
	    } // Add the last bit
	    result[lastIndex] = s.substring(j);

	    return result;
	}

	/**
	 * Prints the deposit slip number, shift notes and bulk transfer. Model 1 draws the title
	 * image, then labels at x 30 and values at x 200. Model 2 prints each label, three spaces, the
	 * value and a blank line. Empty values print as n/a. Types 2 and 3 delegate.
	 */
	private boolean printOtherInformation(ModelShiftReport reportData) {
		int printerType = SharedPreferencesUtils.readLastPrinterType(activity);

		if (printerType < 2) {

			Bitmap canvasImage = null;

			String[] rows = {
					MainScreenActivity.getResString(R.string.deposit_slip_number),
					MainScreenActivity.getResString(R.string.shift_notes) + ":",
					MainScreenActivity.getResString(R.string.bulk_transfer_label)
			};

			String bulkTransferValue = "";
			// The bulk transfer is shown only when entries exist and the display text is
			// non-empty. It is pre-formatted into right-aligned 48-column lines.
			if (reportData.getBulkTransfer().size() > 0
					&& !TextUtils.isEmpty(reportData.getBulkTransferToDisplay())) {

				bulkTransferValue = Printer.getBulkTransferToPrint(
						reportData.getBulkTransferToDisplay());
			}

			String[] values = {
					reportData.getShiftInfo().getDepositNumber(),
					reportData.getShiftInfo().getNotes(),
					bulkTransferValue
			};

			if (bluetoothPrinter.getModel() == 1) {
				PrintGraphics canvas = new PrintGraphics();
				canvas.initPaint();
				canvas.initCanvas(600);

				canvas.setTextSize(30);
				canvas.drawText(20, 70, MainScreenActivity.getResString(R.string.other_information));
				canvas.drawRectangle(20, 74, 600, 76);

				canvasImage = canvas.getCanvasImage();
				int receiptImageResult = bluetoothPrinter.printImage(canvasImage);
				if (receiptImageResult != 0)
					return false;

				canvas = new PrintGraphics();
				canvas.initPaint();
				canvas.initCanvas(600);

				int offset = 0;
				canvas.setTextSize(20);

				for (int i = 0; i < rows.length; i++) {
					canvas.drawText(30, offset * 40 + 40, rows[i] + ":");
					
					String[] splitValue;
					// Values over 28 characters are split into 28-character pieces, one row each.
					if (values[i] != null && values[i].length() > 28) {
						splitValue = splitStringEvery(values[i], 28);
						Log.v("Printer", "splitValue length " + splitValue.length);
						
						for (int j = 0; j < splitValue.length; j++) {
							canvas.drawText(200, offset*40 + 40, splitValue[j]);
							offset++;
						}
					} else {
						canvas.drawText(
								200,
								offset * 40 + 40,
								values[i] == null
								|| values[i].length() == 0 ? " n/a" : "" + values[i]
						);
					}
					// After a split value, this extra increment leaves one empty row before the
					// next label.
					offset++;
				}
				canvas.drawLine(0, offset * 40 + 20, 5, offset * 40 + 20);
				int readPaymentInfoResult = bluetoothPrinter.printImage(canvas.getCanvasImage());
				if (readPaymentInfoResult != 0)
					return false;

			} else if (bluetoothPrinter.getModel() == 2) {
				bluetoothPrinter.setPrinter(2, 185);
				bluetoothPrinter.printText("\n"
						+ MainScreenActivity.getResString(R.string.other_information) + "\n");
				bluetoothPrinter.setPrinter(2, 8);
				bluetoothPrinter
						.printText("------------------------------------------------\n");

				int maxlength = 0;
				for (int i = 0; i < rows.length; i++) {
					if (maxlength < rows[i].length())
						maxlength = rows[i].length();
				}
				for (int i = 0; i < rows.length; i++) {

					bluetoothPrinter.setPrinter(2, 8);
					bluetoothPrinter.printText(rows[i] + "   ");
					bluetoothPrinter.setPrinter(2, 0);
					bluetoothPrinter.printText(values[i] == null
							|| values[i].length() == 0 ? "n/a \n\n" : values[i] + "\n\n");

				}
			}
		} else if (printerType == 2) {
			StarBigPrinter.printOtherShiftInformation(reportData, bluetoothPrinter, activity);
		} else if (printerType == 3) {
			StarSmallPrinter.printOtherShiftInformation(reportData, bluetoothPrinter, activity);
		}

		return true;
	}

	/**
	 * Prints the header, then for shift type 0: statistics (new, old or counters, by which data
	 * exists), collections (split, employee grid or legacy payments), payments and tips, services,
	 * validations, employee activity, other information, an optional special-event note and a
	 * closing feed. Type 2 prints supplemental collections, services and validations.
	 * Synchronized, so two report tasks on one instance run one after the other.
	 */
	private synchronized boolean printShiftReport(ModelShiftReport reportData) {

		boolean result = printShiftInfo(reportData);
		if (result != true)
			return false;

		if (reportData.getShiftInfo().getDictShiftType() == 0) {

			if (reportData.getRevenueStats().isEmpty()) {
				if (reportData.getStatistics().isEmpty())
					result = printShiftCounters(reportData);
				else
					result = printShiftStatistics(reportData);
			} else {
				result = printNewShiftStatistics(reportData);
			}
			if (result == false)
				return false;

			if (reportData.getCollectionsSplit() == null) {
				if (reportData.getEmployeePayment() == null)
					result = printShiftPayments(reportData);
				else
					result = printShiftEmployeePayments(reportData);
			} else {
				result = printNewCollectionsSplit(reportData);
			}
			if (!result) {
				return false;
			}

			result = printPaymentsAndTips(reportData);

			if (result != true)
				return false;

			// The results of printServices and the validation print are not tested. result ends up
			// holding the employee-activity outcome, which is checked after the note.
			result = printServices(reportData);

			if (reportData.isUseValidation2())
				result = printValiation2(reportData);
			else
				result = printValiation(reportData);

			result = printEmployeeActivityList(reportData);

			printOtherInformation(reportData);

			// The event note prints only on a special-event day with a non-empty note. It is
			// left-aligned in small font and wrapped at the small font's line length.
			if (CompanyData.isSpecialEvent()
					&& CompanyData.getSpecialEventInfo().getNote()
							.length() > 0) {
				bluetoothPrinter.setPrinter(2, 185);
				bluetoothPrinter.printText("\n"
						+ MainScreenActivity.getResString(R.string.notes) + "\n");
				bluetoothPrinter.setPrinter(2, 8);
				bluetoothPrinter
						.printText("------------------------------------------------\n");

				// Event note
				String event = CompanyData.getSpecialEventInfo().getNote();
				
				bluetoothPrinter.setPrinter(13,
						ModelLineToPrint.ALIGMENT.LEFT.asInt());
				bluetoothPrinter.setPrinter(2,
						ModelLineToPrint.FONT_SIZE.SMALL.asInt());
				
				if (event.length() > ModelLineToPrint.FONT_SIZE.SMALL.length()) {
					String[] noteText = Utils.wrapText(event, ModelLineToPrint.FONT_SIZE.SMALL.length(), true);
					for (String noteLine : noteText) {
						bluetoothPrinter.printText(noteLine + "\n");
					}
				} else {
					bluetoothPrinter.printText(event + "\n");
				}
			}

			// Result of the employee activity list
			if (result != true)
				return false;

			// The closing feed on model 1 is a mostly blank 600-pixel image with a rectangle drawn
			// at y 160. Model 2 sends command 3 three times.
			PrintGraphics canvas = new PrintGraphics();
			canvas.initPaint();
			canvas.initCanvas(600);
			canvas.drawRectangle(600, 160, 600, 161);
			if (bluetoothPrinter.getModel() == 1) {
				bluetoothPrinter.printImage(canvas
						.getCanvasImage());
			} else if (bluetoothPrinter.getModel() == 2) {
				bluetoothPrinter.setPrinter(3);
				bluetoothPrinter.setPrinter(3);
				bluetoothPrinter.setPrinter(3);
			}
		} else if (reportData.getShiftInfo().getDictShiftType() == 2) {
			
			// A supplemental shift (type 2) skips the statistics, employee and other-information
			// sections and ends with four blank lines.
			printSupplementalCollections(reportData);
			printServices(reportData);
			printValiation2(reportData);
			
			bluetoothPrinter.printText("\n\n\n\n");
		}

		return true;
	}

	/**
	 * Prints an email-style receipt for carData when its id equals the task's carId; otherwise it
	 * returns false. The lines come from the new-taxes builder when the charge algorithm is 1, and
	 * from the email template otherwise. Non-Star devices use setPrinter styles. Type 3 builds one
	 * StarSmallPrinter buffer. Other Star devices use alignment and font commands and end with a
	 * cut.
	 */
	private boolean printCheckoutReceipt(String ticket) {
		if (!carData.getId().equals(ticket)) {
			return false;
		}

		if (carData == null) {
			carData = CompanyData.getCarByTicket(ticketNo);
		}

		// Payments are refreshed on the car before the receipt lines are built from it.
		if (carData != null)
			carData.updatePayments();

		List<ModelLineToPrint> receipt;
		if (CompanyData.getChargeAlgorithm() == 1)
			receipt = EmailReceipt.getEmailReceiptForNewTaxesAlgorithm(carData,
					CompanyData.getReceiptReplacement());
		else
			receipt = EmailReceipt.getEmailReceipt(carData,
					CompanyData.getEmailReceipt());

		int printerType = SharedPreferencesUtils.readLastPrinterType(activity);

		if (!bluetoothPrinter.getPrinterName().startsWith("Star")) {
			for (ModelLineToPrint lineToPrint : receipt) {

				bluetoothPrinter.setPrinter(13,
						lineToPrint.getAligment());
				int style = -1;
				if (lineToPrint.isBold()) {
					// Bold gives style 57. Underline alone gives 144, and underline with bold adds
					// 0x80 to give 57 | 128 = 185. Otherwise the line's own font size is used.
					style = 57;
				}
				if (lineToPrint.isUnderline() && style < 0) {
					style = 144;
				} else if (lineToPrint.isUnderline()) {
					style |= 0x80;
				}

				if (style > 0) {
					bluetoothPrinter.setPrinter(2, style);
				} else {
					bluetoothPrinter.setPrinter(2,
							lineToPrint.getFont_size());
				}
				// Long values are split on newlines first, then each part is wrapped to the line
				// length.
				if (lineToPrint.getValue().length() > lineToPrint.getLength()) {
					for (String valueLine : lineToPrint.getValue().split("\n")) {
						String[] noteText = Utils.wrapText(valueLine,
								lineToPrint.getLength(), true);
						for (String noteLine : noteText) {
							bluetoothPrinter.printText(noteLine + "\n");
						}
					}
				} else {
					bluetoothPrinter.printText(lineToPrint.getValue() + "\n");
				}
			}
			bluetoothPrinter.printText("\n\n\n\n");
		} else {

			if (printerType == 3) {

				StarSmallPrinter.startDocument();
				for (ModelLineToPrint lineToPrint : receipt) {

					StarSmallPrinter.getBuilderInstance().appendAlignment(
							StarSmallPrinter.getAlignment(lineToPrint.getAligment()));

					// On type 3, large or bold lines print at double width and height. The buffer
					// ends with a partial cut and is sent in one call, and the method returns
					// before the feed that other Star types get.
					if (lineToPrint.getFontSizeType() == ModelLineToPrint.FONT_SIZE.LARGE
							|| lineToPrint.isBold()) {
						StarSmallPrinter.getBuilderInstance()
								.appendMultiple(
										(lineToPrint.getValue() + "\n")
												.getBytes(), 2, 2);
					} else {
						StarSmallPrinter.getBuilderInstance().append(
								(lineToPrint.getValue() + "\n")
										.getBytes());
					}
				}

				StarSmallPrinter.getBuilderInstance().appendCutPaper(
						ICommandBuilder.CutPaperAction.PartialCutWithFeed);

				bluetoothPrinter.printByteData(StarSmallPrinter.endDocumentAndGetCommands());

				return true;
			}

			for (ModelLineToPrint lineToPrint : receipt) {

				bluetoothPrinter.setPositionAlignment((byte) lineToPrint.getAligment());
				switch (lineToPrint.getFontSizeType()) {
				case SMALL:
					bluetoothPrinter.selectFont((byte) 1);
					break;
				case LARGE:
					bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
					bluetoothPrinter.toggleTextSmoothing((byte) 1);
					break;
				default:
					break;
				}

				if (lineToPrint.isBold()) {
					bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
					bluetoothPrinter.toggleTextSmoothing((byte) 1);
				} else if (lineToPrint.isUnderline()) {
					bluetoothPrinter.selectFont((byte) 16);
				}
				if (lineToPrint.getValue().length() > lineToPrint.getLength()) {
					for (String valueLine : lineToPrint.getValue().split("\n")) {
						String[] noteText = Utils.wrapText(valueLine,
								lineToPrint.getLength(), true);
						for (String noteLine : noteText) {
							bluetoothPrinter.printText(noteLine + "\n");
						}
					}
				} else {
					bluetoothPrinter.printText(lineToPrint.getValue() + "\n");
				}

				// Font, size, smoothing and alignment are reset after every line, so one line's
				// style never carries into the next.
				bluetoothPrinter.selectFont((byte) 0);
				bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
				bluetoothPrinter.toggleTextSmoothing((byte) 0);
				bluetoothPrinter.setPositionAlignment((byte) 0);
			}

			bluetoothPrinter.cutPaper((byte) 2);

		}

		return true;
	}

	private boolean printReceipt(String ticket) {
		
		// Prints the configured receipt lines using the car and transaction from
		// receiptPrintingObject, replacing PaymentConfirmationReplacement tokens. Logo and barcode
		// lines take device-specific commands. Type 3 collects everything in one StarSmallPrinter
		// buffer sent at the end. A successful run removes the object from ReceiptsPrintingQueue.
		CarData carData = receiptPrintingObject.getCarData();
		ModelPaymentTransaction paymentTransaction = receiptPrintingObject.getTransaction();
		ArrayList<ModelLineToPrint> replacements = CompanyData.getReceiptLines();
		String[] receipt = new String[replacements.size()];

		aq = new AQuery(activity);

		int printerType = SharedPreferencesUtils.readLastPrinterType(activity);
		// For type 3 the shared builder is started here, before any line is appended to it.
		if (printerType == 3) {
			StarSmallPrinter.startDocument();
		}

		// The logo is rendered once for the whole receipt. It is null when no logo is set or the
		// image is not cached, and then logo lines print nothing.
		Bitmap logoTicketBitmap = logoTicketToPrint(activity);

		for (int i = 0; i < receipt.length; i++) {
			Log.v("Printer", "begin printing");
			receipt[i] = replacements.get(i).getValue();

			if (carData != null) {
				Log.v("Printer", "carData != null");
				if (replacements.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
					if (logoTicketBitmap != null) {
						if (printerType < 2) {
							bluetoothPrinter.printImage(logoTicketBitmap);
							Log.v("Printer", "LineToPrint.TYPE.LOGO " + i);
						}
					}
				} else {

					for (PaymentConfirmationReplacement r : PaymentConfirmationReplacement
							.values()) {
						Log.v("Printer", "replacement: " + r.getReplacement());
						// Each token found is replaced with text computed from the car and the
						// payment transaction. Logo lines are not replaced.
						if (receipt[i].contains(r.getReplacement())) {
							receipt[i] = receipt[i].replace(
									r.getReplacement(),
									r.replace(carData,
											paymentTransaction));
							Log.v("Printer", replacements.get(i).getValue()
									+ " f:"
									+ replacements.get(i).getFont_size()
									+ " a:"
									+ replacements.get(i).getAligment()
									+ " t:"
									+ replacements.get(i).getType());
						}
					}
					
				}
			} else {
				Log.v("Printer", "carData == null");
			}

			if (!bluetoothPrinter.getPrinterName().startsWith("Star")) {
				if (replacements.get(i).getType() == ModelLineToPrint.TYPE.BARCODE.asInt()) {
					if (bluetoothPrinter.getModel() == 1) {
						bluetoothPrinter.setPrinter(13, 49);
						// Model 1 prints the barcode centred, with the ticket number wrapped in
						// asterisks. Other non-Star models skip barcode lines.
						bluetoothPrinter.setBarCode(3, 80, 2, (byte) 4);
						bluetoothPrinter.printBarCode("*" + carData.getTicketNo() + "*");
					}
				} else if (replacements.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
					if (logoTicketBitmap != null) {
						bluetoothPrinter.printImage(logoTicketBitmap);
						Log.v("Printer", "LineToPrint.TYPE.LOGO " + i);
					}
				} else {
					bluetoothPrinter.setPrinter(13,
							replacements.get(i).getAligment());
					bluetoothPrinter.setPrinter(2, replacements.get(i)
							.getFont_size());
					if (receipt[i].length() > replacements.get(i).getLength()) {
						String[] noteText = Utils.wrapText(receipt[i], replacements.get(i)
								.getLength(), true);
						{
							for (String noteLine : noteText) {
								bluetoothPrinter.printText(noteLine + "\n");
							}
						}
					} else {
						bluetoothPrinter.printText(receipt[i] + "\n");
					}
				}
				// The font size goes back to 0 after every line on non-Star devices.
				bluetoothPrinter.setPrinter(2, 0);
			} else {
				if (printerType == 3) {

					if (replacements.get(i).getType() == ModelLineToPrint.TYPE.BARCODE.asInt()) {
						StarSmallPrinter.getBuilderInstance().appendAlignment(
								ICommandBuilder.AlignmentPosition.Center);
						StarSmallPrinter.getBuilderInstance().appendBarcode(
								carData.getTicketNo().getBytes(),
								ICommandBuilder.BarcodeSymbology.Code39,
								ICommandBuilder.BarcodeWidth.Mode1, 40,
								true);
						// After the Code39 barcode, a unit feed of 32 adds space before the next
						// line.
						StarSmallPrinter.getBuilderInstance().appendUnitFeed(32);
					} else if (replacements.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
						if (logoTicketBitmap != null) {
							StarSmallPrinter.getBuilderInstance().appendAlignment(
									ICommandBuilder.AlignmentPosition.Center);
							StarSmallPrinter.getBuilderInstance().appendBitmap(logoTicketBitmap,
									true);
						}
					} else {
						StarSmallPrinter.getBuilderInstance().appendAlignment(
								StarSmallPrinter.getAlignment(replacements.get(i).getAligment()));

						if (replacements.get(i).getFontSizeType() == ModelLineToPrint.FONT_SIZE.LARGE) {
							StarSmallPrinter.getBuilderInstance().appendMultiple(
									(receipt[i] + "\n").getBytes(), 2, 2);
						} else {
							StarSmallPrinter.getBuilderInstance().append(
									(receipt[i] + "\n").getBytes());
						}
					}

					// Type 3 lines skip the per-line style resets below, since their style lives
					// in the buffer commands.
					continue;
				}

				if (replacements.get(i).getType() == ModelLineToPrint.TYPE.BARCODE.asInt()) {
					bluetoothPrinter.setPositionAlignment((byte) 1);
					bluetoothPrinter.printBarcodeStar(carData.getTicketNo());
					bluetoothPrinter.setPositionAlignment((byte) 0);
				} else if (replacements.get(i).getType() == ModelLineToPrint.TYPE.LOGO.asInt()) {
					if (logoTicketBitmap != null) {
						bluetoothPrinter.printLogo(logoTicketBitmap);
						Log.v("Printer", "LineToPrint.TYPE.LOGO " + i);
					}
				} else {
					bluetoothPrinter.setPositionAlignment((byte) replacements.get(i)
							.getAligment());
					switch (replacements.get(i).getFontSizeType()) {
					case SMALL:
						bluetoothPrinter.selectFont((byte) 1);
						break;
					case LARGE:
						bluetoothPrinter.toggleMultiplyWideHigh((byte) 1, (byte) 1);
						bluetoothPrinter.toggleTextSmoothing((byte) 1);
						break;
					default:
						break;
					}

					if (receipt[i].length() > replacements.get(i).getLength()) {
						String[] noteText = Utils.wrapText(receipt[i], replacements.get(i)
								.getLength(), true);
						{
							for (String noteLine : noteText) {
								bluetoothPrinter.printText(noteLine + "\n");
							}
						}
					} else {
						bluetoothPrinter.printText(receipt[i] + "\n");
					}

					bluetoothPrinter.selectFont((byte) 0);
					bluetoothPrinter.toggleMultiplyWideHigh((byte) 0, (byte) 0);
					bluetoothPrinter.toggleTextSmoothing((byte) 0);
					bluetoothPrinter.setPositionAlignment((byte) 0);

				}
			}
		}

		// Types other than 3 get a four-line feed. Star devices of those types also get cut
		// command 2, and type 3 ends its buffer with a partial cut.
		if (printerType != 3)
			bluetoothPrinter.printText("\n\n\n\n");

		if (bluetoothPrinter.getPrinterName().startsWith("Star") && printerType != 3)
			bluetoothPrinter.cutPaper((byte) 2);
		else if (bluetoothPrinter.getPrinterName().startsWith("Star") && printerType == 3) {
			StarSmallPrinter.getBuilderInstance().appendCutPaper(
					ICommandBuilder.CutPaperAction.PartialCutWithFeed);

			bluetoothPrinter.printByteData(StarSmallPrinter.endDocumentAndGetCommands());
		}

		// The queue entry is removed only when the method reaches its end.
		ReceiptsPrintingQueue.getInstance().remove(receiptPrintingObject);

		return true;
	}

	/**
	 * Builds "Amount Paid" lines for non-zero payments whose definition is marked for receipts, or
	 * for all of them when showHidden is set. The first line starts with the label and later lines
	 * with 13 spaces. The padding before each amount is based on the width of the last kept
	 * payment, plus one.
	 */
	private ArrayList<String> printReplacementPayments(CarData carData, boolean showHidden) {
		ArrayList<String> result = new ArrayList<String>();
		ArrayList<ModelPaymentTransaction> paymentList = new ArrayList<ModelPaymentTransaction>();
		int lengthString = 0;
		for (int i = 0; i < carData.getPaymentList().size(); i++) {
			ModelPayment modelPayment = CompanyData.getPaymentById(carData.getPaymentList().get(i)
					.getPaymentDefId());

			if (modelPayment != null && (modelPayment.isReceipt() == 1 || showHidden)
					&& carData.getPaymentList().get(i).amount != 0) {
				paymentList.add(carData.getPaymentList().get(i));
				lengthString = PriceUtils.INSTANCE.priceToDisplay(
						carData.getPaymentList().get(i).amount).replaceAll("\\s+", " ").length();
			}
		}

		for (int i = 0; i < paymentList.size(); i++) {
			String value = "";

			// For example, if the last kept amount displays as 5 characters and this one as 6, the
			// gap is 5 − 6 + 1 = 0 spaces.
			int tmpLength = lengthString
					- PriceUtils.INSTANCE.priceToDisplay(paymentList.get(i).amount)
							.replaceAll("\\s+", " ").length() + 1;

			String emptySpace = new String(new char[tmpLength]).replace('\0', ' ');

			if (i == 0) {
				value = "Amount Paid: "
						+ emptySpace
						+ PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(paymentList.get(i).amount))
								.replaceAll("\\s+", " ") + " ("
						+ paymentList.get(i).paymentTypeName + ")";
			} else {
				value = "             "
						+ emptySpace
						+ PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(paymentList.get(i).amount))
								.replaceAll("\\s+", " ") + " ("
						+ paymentList.get(i).paymentTypeName + ")";
			}

			result.add(value);
		}

		return result;
	}

	public long getLastTimeTryToConnect() {
		return lastTimeTryToConnect;
	}

	public void setLastTimeTryToConnect(long lastTimeTryToConnect) {
		this.lastTimeTryToConnect = lastTimeTryToConnect;
	}

    /**
     * Runs one print job off the UI thread. onPreExecute notifies callback, or reportCallback when
     * callback is null. doInBackground waits for the connection and dispatches on type.
     * onPostExecute reports the outcome. It reads the outer Printer's fields, so a second task
     * started before the first finishes sees the newer job's data.
     */
    public class PrintTask extends AsyncTask<Void,Void, Integer>{
        public static final int PRINT_TYPE_TICKET = 1;
        public static final int PRINT_TYPE_SHIFT_REPORT = 2;
        public static final int PRINT_TYPE_RECEIPT = 3;
        public static final int PRINT_TYPE_TICKET_RUNNER = 4;
        public static final int PRINT_TYPE_CASHIER = 5;
        public static final int PRINT_TYPE_CHECKOUT_RECEIPT = 6;

        /**
         * Result codes returned by doInBackground and compared in onPostExecute.
         */
        final int STATUS_PRINTER_SUCCESS = 1;
        final int STATUS_PRINTER_ERROR = 2;
        int type = PRINT_TYPE_TICKET;
        /**
         * The car id the receipt routines receive. The CarData and String constructors set it; the
         * other two leave it null.
         */
        private String carId;
        private CarData carData;
        ModelShiftReport shiftReport;

        public PrintTask(int type, ModelShiftReport report)
        {
            this.type = type;
            shiftReport = report;
        }
        /**
         * car must not be null, since its id is read at once.
         */
        public PrintTask(int type, CarData car)
        {
            this.type = type;
            carData = car;
            carId = carData.getId();
        }

        public PrintTask(int type, String car)
        {
            this.type = type;
            carId = car;
        }
        public PrintTask(int type)
        {
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            if(callback != null)
            {
                callback.onPrintPreExecute(ticketNo,showWaitDialog);
            }
            else
            {
                if(reportCallback != null)
                {
                    reportCallback.onPrintPreExecute(shiftReport);
                }
            }
            super.onPreExecute();
        }
        @Override
        protected Integer doInBackground(Void... params) {
            // Starts each job with an empty error text, so reasons from an earlier job are not
            // reported again.
            error_msg =  "";

            // we need to check printer status: wait while it is 103, 102 or 100.
            int i = 0;
            // Runs at least five passes while the status is 103, 102 or 100, sleeping one second
            // each, and keeps going past five only while it is 100. Any other status breaks out.
            // So a closed or failed printer gets about five seconds to recover, and a connecting
            // one as long as it stays connecting.
            while (i < 5 || status == 100) {

                if(retryPrint){
                    retryPrint = false;
                    error_msg = "";
                    Log.v("Printer"," STATUS_PRINTER_ERROR " + i);
                    return STATUS_PRINTER_ERROR;
                }
                i++;

                Log.v("Printer"," try to connect: " + i);

                if (status == 103
                        || status == 102
                        || status == 100)
                {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    Log.v("Printer"," try to connect: " + i + " and break");
                    break;
                }
            }
            if (status == 103
                    || status == 102
                    || status == 100) {
                try {
                    error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If the resource lookup throws, a Looper is prepared on this background
                    // thread and the lookup is tried once more.
                    Looper.prepare();
                    error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                }
                return STATUS_PRINTER_ERROR;
            }

            if(error_msg.length() == 0)
            {
                switch (type)
                {
                    case PRINT_TYPE_TICKET:
                        if (printTicket())
                        {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    case PRINT_TYPE_TICKET_RUNNER:
                        if (printTicketForRunner()) {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }

                    case PRINT_TYPE_CASHIER:
                        if (printCashier()) {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    case PRINT_TYPE_CHECKOUT_RECEIPT:
                        // The checkout receipt gets carId, which it checks against the stored
                        // car's id before printing.
                        if (printCheckoutReceipt(carId)) {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    case PRINT_TYPE_RECEIPT:
                        if (printReceipt(carId)) {return STATUS_PRINTER_SUCCESS;}
                        else {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    case PRINT_TYPE_SHIFT_REPORT:
                        // Report jobs need the report passed to the constructor; a null report is
                        // reported as a connection problem.
                        if ((shiftReport != null) && printShiftReport(shiftReport))
                        {
                            return STATUS_PRINTER_SUCCESS;
                        }
                        else
                        {
                            error_msg = MainScreenActivity.getResString(R.string.printer_connection_problem);
                            return STATUS_PRINTER_ERROR;
                        }
                    default:
                        // An unknown type fails with the default-problem message without touching
                        // the printer.
                        error_msg = MainScreenActivity.getResString(R.string.printer_default_problem);
                        return STATUS_PRINTER_ERROR;
                }
            }
            else
            {
                return  STATUS_PRINTER_ERROR;

            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // printer_state is set to 1, which is the connected value, after every job whether it
            // succeeded or not.
            printer_state = 1;
            if(result==STATUS_PRINTER_SUCCESS)
            {
                if(callback !=null){
                    // A runner print with a MainScreenActivity callback and a
                    // RunnerTicketPrintHandler goes to onRunnerPrintSuccess instead of the normal
                    // success callback.
                    if (callback instanceof MainScreenActivity && mainPrinterHandler instanceof RunnerTicketPrintHandler){
                        ((MainScreenActivity) callback).onRunnerPrintSuccess();
                        return;
                    }
                    else {
                        callback.onPrintSuccess();
                        Log.v("Printer", "callback != null  callback.onPrintSuccess()");
                    }
                }
                else
                {

                    if(reportCallback !=null)
                    {
                        Log.v("Printer", "reportCallback != null  reportCallback.onPrintSuccess()");
                        reportCallback.onPrintSuccess();
                    }

                }
            }
            else
            {
                if(callback !=null)
                {
                    Log.v("Print",  "handler " + String.valueOf(mainPrinterHandler));
                    // The same runner case on failure calls onStarPrintFailure with the handler,
                    // and no error text is passed.
                    if (callback instanceof MainScreenActivity && mainPrinterHandler instanceof RunnerTicketPrintHandler){
                        ((MainScreenActivity) callback).onStarPrintFailure((RunnerTicketPrintHandler) mainPrinterHandler);
                        return;
                    }
                    else {
                        Log.v("Printer", "callback != null  onPrintFailure("+ error_msg + ","+ ticketNo +  ")");
                        // The job type is passed in the callback's status argument, so the caller
                        // can tell which kind of print failed.
                        callback.onPrintFailure(error_msg, ticketNo, type);
                    }
                }
                else
                {
                    if(reportCallback !=null)
                    {
                        if(reportCallback !=null) {
                            Log.v("Printer", "reportCallback != null  reportCallback.onPrintFailure("+ error_msg +  ")");
                            reportCallback.onPrintFailure(error_msg, shiftReport);
                        }
                    }

                }

                Log.v("Print", "call back " + String.valueOf(callback));
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Each constant pairs a #TOKEN# from getReplace with a replace method that computes its text,
     * and generateTicket tries every constant on each line. The destination is the whole line, so
     * the multi-line values (fields, services, payments) indent continuation lines by the length
     * of the text before the first '#'.
     */
    public enum REPLACEMENT {

        REP_TICKET_NO {
            @Override
            public String replace(String destination, CarData car) {
                // A null car makes the lookup throw; the exception is caught and the token becomes
                // empty.
                String t = "";
                try {
                    t = car.getTicketNo();
                } catch (NullPointerException e) {
                }
                return t;
            }

            @Override
            public String getReplace() {
                return "#TICKETNO#";
            }
        },
        REP_DATE_IN {
            @Override
            public String replace(String destination, CarData car) {
                // Formats the car's check-in time with the yyyy-MM-dd pattern.
                return DateUtils.getSimpleDateFormat(formatDate).format(new Date(car.dateIn));
            }

            @Override
            public String getReplace() {
                return "#DATEIN#";
            }
        },
        REP_TIME_IN {
            @Override
            public String replace(String destination, CarData car) {
                // If the 24-hour check fails, for example with no stored activity, the 12-hour
                // pattern stays.
                String pattern = formatTime;
                try {
                    if (android.text.format.DateFormat.is24HourFormat(activity.getApplicationContext()))
                        pattern = "HH:mm";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return DateUtils.getSimpleDateFormat(pattern).format(new Date(car.dateIn));
            }

            @Override
            public String getReplace() {
                return "#TIMEIN#";
            }
        },
        REP_DATE_OUT {
            @Override
            public String replace(String destination, CarData car) {
                long dateOut = car.dateOut;
                // A car that has not checked out (dateOut 0 or below) shows the current location
                // time instead.
                if (car.dateOut <= 0) {
                    dateOut = DateUtils.getCurrentLocationTimeMillis();
                }
                return DateUtils.getSimpleDateFormat(formatDate).format(new Date(dateOut));
            }

            @Override
            public String getReplace() {
                return "#DATEOUT#";
            }
        },
        REP_TIME_OUT {
            @Override
            public String replace(String destination, CarData car) {
                long dateOut = car.dateOut;
                if (car.dateOut <= 0) {
                    dateOut = DateUtils.getCurrentLocationTimeMillis();
                }
                String pattern = formatTime;
                try {
                    if (android.text.format.DateFormat.is24HourFormat(activity.getApplicationContext()))
                        pattern = "HH:mm";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return DateUtils.getSimpleDateFormat(pattern).format(new Date(dateOut));
            }

            @Override
            public String getReplace() {
                return "#TIMEOUT#";
            }
        },
        REP_DATE_CURRENT {
            @Override
            public String replace(String destination, CarData car) {
                // Current location date, independent of the car.
                return DateUtils.getCurrentLocationTime(formatDate);
            }

            @Override
            public String getReplace() {
                return "#CURRENTDATE#";
            }
        },
        REP_TIME_CURRENT {
            @Override
            public String replace(String destination, CarData car) {
                String pattern = formatTime;
                try {
                    if (android.text.format.DateFormat.is24HourFormat(activity.getApplicationContext()))
                        pattern = "HH:mm";
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return DateUtils.getCurrentLocationTime(pattern);
            }

            @Override
            public String getReplace() {
                return "#CURRENTTIME#";
            }
        },
        REP_LOCATION_NAME {
            @Override
            public String replace(String destination, CarData car) {
                try {
                    // A missing company name yields an empty token instead of failing the ticket.
                    return CompanyData.getName();
                } catch (NullPointerException e) {
                }
                return "";
            }

            @Override
            public String getReplace() {
                return "#LOCATION#";
            }
        },
        REP_AREA {
            @Override
            public String replace(String destination, CarData car) {
                String area = "";
                try {
                    area = CompanyData.getAreaName();
                } catch (NullPointerException e) {
                }
                return area;
            }

            @Override
            public String getReplace() {
                return "#AREA#";
            }
        },
        REP_ADDITIONAL_FIELDS {
            @Override
            public String replace(String destination, CarData car) {
                // Produces one "Label: value" line per configured car field that has a value, with
                // labels right-aligned to the longest and continuation lines indented. New-format
                // values look like "x_12_Blue": field id 12 is looked up for the label, and "Blue"
                // is the value. Old-format values are paired with company car fields by index.
                String txt = "";
                // The indent is a run of spaces as long as the text before the first '#'. For
                // example, "Info: #ADDFIELDS#" gives 6 spaces.
                String formattingPadding = destination.split("#")[0];
                formattingPadding = new String(new char[formattingPadding.length()]).replace('\0', ' ');
                boolean isNewFormat = false;
                String[] addLabels;
                int maxLenLeft = 0;

                try {
                    // The format is detected from the first entry only; an underscore there
                    // switches every entry to the id-based format.
                    if (car.carAdditionalFields != null && car.carAdditionalFields.length > 0 && car.carAdditionalFields[0].contains("_")) {
                        isNewFormat = true;
                    }
                } catch (NullPointerException e) {
                    return "";
                }
                try {
                    addLabels = new String[CompanyData.getCarFields().size()];
                    for (int a = 0; a < addLabels.length; a++) {
                        addLabels[a] = addLabels[a] + "\n";
                        if (car.carAdditionalFields.length > a && car.carAdditionalFields[a].length() > 0) {
                            if (isNewFormat) {
                                String[] tempCAF = car.carAdditionalFields[a].split("_");
                                if (tempCAF.length > 2) {
                                    ModelCarField carFieldObject = CompanyData.getCarFieldById(Long.parseLong(tempCAF[1]));
                                    if (carFieldObject != null)
                                        addLabels[a] = carFieldObject.getFieldName() + ": " + tempCAF[2];
                                    else
                                        addLabels[a] = "";
                                } else {
                                    addLabels[a] = "";
                                }
                            } else {
                                addLabels[a] = CompanyData.getCarFields().get(a).getFieldName() + ": " + car.carAdditionalFields[a];
                            }
                            // maxLenLeft tracks the longest label, the part before the first ':',
                            // for right alignment below.
                            if (maxLenLeft < addLabels[a].split(":")[0].length()) {
                                maxLenLeft = addLabels[a].split(":")[0].length();
                            }
                        } else
                            addLabels[a] = "";
                        // A newline follows every non-empty entry except the last slot, so entries
                        // stack into separate lines.
                        if (a != addLabels.length - 1) {
                            if (addLabels[a].length() > 0)
                                addLabels[a] = addLabels[a] + "\n";
                        }
                    }
                } catch (NullPointerException ex1) {
                    return "";
                }
                try {
                    for (int i = 0; i < addLabels.length; i++) {
                        if (addLabels[i].length() > 0) {
                            // The indent goes only before entries after something has already been
                            // written.
                            if (i != 0) {
                                if (txt.trim().length() != 0)
                                    txt = txt + formattingPadding;
                            }
                            // Labels are right-aligned by prefixing spaces. With labels "Color"
                            // and "Plate No", "Color" gets 3 spaces.
                            int delta = maxLenLeft - (addLabels[i]).split(":")[0].replaceAll("\\s+", " ").length();
                            String formattingSpacing = new String(new char[delta]).replace('\0', ' ');
                            txt = txt + formattingSpacing + addLabels[i];
                        }
                    }
                } catch (NullPointerException ex1) {

                }
                return txt;
            }

            @Override
            public String getReplace() {
                return "#ADDFIELDS#";
            }
        },
        REP_ADDITIONAL_SERVICES {
            @Override
            public String replace(String destination, CarData car) {
                String formattingPadding = destination.split("#")[0];
                formattingPadding = new String(new char[formattingPadding.length()]).replace('\0', ' ');
                String txt = "";
                String[] addLabels;
                String ExcessiveServicesString = null;

                int maxLenRight = 0;
                int maxLenLeft = 0;
                try {
                    addLabels = new String[CompanyData.getAdditionalServiceList().size()];
                    for (int a = 0; a < addLabels.length; a++) {
                        try {
                            ModelAdditionalService service = CompanyData.getAdditionalServiceById(car.additionalServices.get(a).getServiceId());
                            //additionalService of this car is existed
                            if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(car.additionalServices.get(a).getPrice()).length()) {
                                maxLenRight = PriceUtils.INSTANCE.priceToDisplay(car.additionalServices.get(a).getPrice()).length();
                            }

                            if (service != null && service.isRecuring() == 1) {
                                // A recurring service charges its price for every day plus one.
                                // For example, 500 with staysForDays 2 gives 1500.
                                if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(service.getPrice() * (car.staysForDays() + 1)).length()) {
                                    maxLenRight = PriceUtils.INSTANCE.priceToDisplay(service.getPrice() * (car.staysForDays() + 1)).length();
                                }
                            }
                        } catch (Exception e) {
                            //AdditionalService of this car is not existed; using bumpTheLinePrice
                            if (CompanyData.isBumpTheLine()) {
                                if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(CompanyData.getBumpTheLinePrice()).length()) {
                                    maxLenRight = PriceUtils.INSTANCE.priceToDisplay(CompanyData.getBumpTheLinePrice()).length();
                                }
                            }
                        }
                    }
                    if (CompanyData.isExcessiveLimitEnabled() && car.getWcbExceedCountAll() > 0) {
                        int excessiveWCBNetAmount = PricingCalculations.getExcessiveWCBNetAmount(car,car.getPricing());
                        if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(excessiveWCBNetAmount).length()) {
                            maxLenRight = PriceUtils.INSTANCE.priceToDisplay(excessiveWCBNetAmount).length();
                        }
                    }


                    for (int a = 0; a < addLabels.length; a++) {
                        String priceTxt = "";
                        String serviceStatusString = "";
                        try {
                            ModelAdditionalService service = CompanyData.getAdditionalServiceById(car.additionalServices.get(a).getServiceId());
                            serviceStatusString = car.additionalServices.get(a).getStatusAsString();

                            if (service != null && service.isRecuring() == 1) {
                                //recurring charges
                                priceTxt = PriceUtils.INSTANCE.priceToDisplay(service.getPrice() * (car.staysForDays() + 1)).replaceAll("\\s+", " ");
                            } else {
                                //not recurring charge
                                if (car.additionalServices.get(a).getPrice() >= 0) {
                                    priceTxt = PriceUtils.INSTANCE.priceToDisplay(car.additionalServices.get(a).getPrice()).replaceAll("\\s+", " ");
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        if(!serviceStatusString.equals("NOT ORDERED")) {
                            int delta = (int) (maxLenRight - priceTxt.length());
                            String formattingSpacing = new String(new char[delta]).replace('\0', ' ');
                            addLabels[a] = CompanyData.getAdditionalServiceList().get(a).getServiceName() + ": " + formattingSpacing + priceTxt;
                            if (maxLenLeft < addLabels[a].split(":")[0].length()) {
                                maxLenLeft = addLabels[a].split(":")[0].length();
                            }
                        }else{
                            addLabels[a] = "";
                        }
                        if (a != addLabels.length - 1) {
                            if (addLabels[a].length() > 0)
                                addLabels[a] = addLabels[a] + "\n";
                        }
                    }

                    if (CompanyData.isExcessiveLimitEnabled() && car.getWcbExceedCountAll() > 0) {
                        // The last entry gets a newline so the excessive-limit line starts on its
                        // own line.
                        int delta = (int) (addLabels.length - 1);
                        if (delta >= 0)
                            addLabels[delta] = addLabels[delta] + "\n";
                        int excessiveWCBNetAmount = PricingCalculations.getExcessiveWCBNetAmount(car,car.getPricing());
                        String priceTxt = PriceUtils.INSTANCE.priceToDisplay(excessiveWCBNetAmount).replaceAll("\\s+", " ");
                        int delta2 = (int) (maxLenRight - priceTxt.length());
                        String formattingSpacing = new String(new char[delta2]).replace('\0', ' ');
                        ExcessiveServicesString = MainScreenActivity.getResString(R.string.excessive_wcb_print_label) + ": " + formattingSpacing + priceTxt;
                        if (maxLenLeft < ExcessiveServicesString.split(":")[0].length())
                            maxLenLeft = ExcessiveServicesString.split(":")[0].length();
                    }
                } catch (NullPointerException e) {
                    return "";
                }

                try {
                    for (int i = 0; i < addLabels.length; i++) {
                        if (addLabels[i].length() > 0) {
                            if (i != 0) {
                                txt = txt + formattingPadding;
                            }
                            int delta = (int) (maxLenLeft - (addLabels[i]).split(":")[0].replaceAll("\\s+", " ").length());
                            String formattingSpacing = new String(new char[delta]).replace('\0', ' ');
                            txt = txt + formattingSpacing + addLabels[i];
                        }
                    }

                    if (CompanyData.isExcessiveLimitEnabled() && car.getWcbExceedCountAll() > 0) {
                        int delta = (int) (maxLenLeft - (ExcessiveServicesString).split(":")[0].replaceAll("\\s+", " ").length());
                        String formattingSpacing = new String(new char[delta]).replace('\0', ' ');
                        txt = txt + formattingPadding + formattingSpacing + ExcessiveServicesString;
                    }
                } catch (NullPointerException e) {
                }

                return txt;
            }

            @Override
            public String getReplace() {
                return "#ADDSERVICES#";
            }
        },
        REP_SPOT {
            @Override
            public String replace(String destination, CarData car) {
                String spot = "";
                try {
                    spot = car.getSpot();
                } catch (NullPointerException e) {
                }
                return spot;
            }

            @Override
            public String getReplace() {
                return "#SPOT#";
            }
        },
        /**
         * Amount still owed on the car, in display form.
         */
        REP_CURR_BALANCE {
            @Override
            public String replace(String destination, CarData car) {
                String bal = "";
                try {
                    bal = PriceUtils.INSTANCE.priceToDisplay(car.getAmountLeft());
                } catch (NullPointerException e) {
                }
                return bal;
            }

            @Override
            public String getReplace() {
                return "#BALANCE#";
            }
        },
        REP_TANDC_LINK {
            @Override
            public String replace(String destination, CarData car) {
                String txt = "";
                try {
                    txt = CompanyData.getPrinterTicketToSText();
                } catch (NullPointerException e) {
                }
                return txt;
            }

            @Override
            public String getReplace() {
                return "#TANDCLINK#";
            }
        },
        REP_TOTAL_PAYMENT {
            @Override
            public String replace(String destination, CarData car) {
                // Adds amount, convenience fee and server tip over every payment. For example,
                // 1000 + 50 + 200 gives priceToDisplay(1250).
                int amountTotal = 0;
                try {
                    for (ModelPaymentTransaction pt : car.getPaymentList()) {
                        amountTotal += pt.getAmount();
                        amountTotal += pt.getConvenienceFee();
                        amountTotal += pt.getServerTip();
                    }
                } catch (NullPointerException e) {
                    //do nothing
                }
                return PriceUtils.INSTANCE.priceToDisplay(amountTotal);
            }

            @Override
            public String getReplace() {
                return "#TOTALPAYMENT#";
            }
        },
        REP_PAYMENTS {
            @Override
            public String replace(String destination, CarData car) {
                String formattingPadding = destination.split("#")[0];
                formattingPadding = new String(new char[formattingPadding.length()]).replace('\0', ' ');
                StringBuilder txtB = new StringBuilder();
                try {
                    //calculating max length
                    ArrayList<ModelPaymentTransaction> paymentsListPrint = new ArrayList<ModelPaymentTransaction>();
                    int amountTotal = 0;
                    int maxLenRight = 0;
                    int tipTotal = 0;

                    for (int i = 0; i < car.getPaymentList().size(); i++) {
                        ModelPayment modelPayment = CompanyData.getPaymentById(car.getPaymentList().get(i).getPaymentDefId());

                        if (modelPayment != null && modelPayment.isReceipt() == 1 && car.getPaymentList().get(i).amount != 0) {
                            //here we prepare data - only payments which should be displayed on the receipt
                            //convenience fees calculation
                            if (modelPayment.isConveniencePaidByCustomer()) {
                                amountTotal += car.getPaymentList().get(i).getConvenienceFee();
                            }
                            if (car.getPaymentList().get(i).getServerTip() > 0) {
                                tipTotal += car.getPaymentList().get(i).getServerTip();
                            }
                            paymentsListPrint.add(car.getPaymentList().get(i));

                            if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(car.getPaymentList().get(i).amount).replaceAll("\\s+", " ").length()) {
                                maxLenRight = PriceUtils.INSTANCE.priceToDisplay(car.getPaymentList().get(i).amount).replaceAll("\\s+", " ").length();
                            }
                        } else {
                            if (modelPayment != null && modelPayment.isReceipt() == 1 && car.getPaymentList().get(i).getServerTip() > 0) {
                                tipTotal += car.getPaymentList().get(i).getServerTip();
                            }
                        }
                    }
                    if (amountTotal > 0) {
                        if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(amountTotal).replaceAll("\\s+", " ").length()) {
                            maxLenRight = PriceUtils.INSTANCE.priceToDisplay(amountTotal).replaceAll("\\s+", " ").length();
                        }
                    }
                    if (tipTotal > 0) {
                        if (maxLenRight < PriceUtils.INSTANCE.priceToDisplay(tipTotal).replaceAll("\\s+", " ").length()) {
                            maxLenRight = PriceUtils.INSTANCE.priceToDisplay(tipTotal).replaceAll("\\s+", " ").length();
                        }
                    }

                    int maxLenLeft = 32;

                    //define date format
                    String datePattern;
                    // Date order follows the system date setting: when it is absent or the day
                    // comes before the month, "dd MMM" is used, otherwise "MMM dd".
                    String dateFormat = android.provider.Settings.System.getString(activity.getContentResolver(), android.provider.Settings.System.DATE_FORMAT);

                    if (dateFormat == null || dateFormat.indexOf("d") < dateFormat.indexOf("M"))
                        datePattern = "dd MMM";
                    else datePattern = "MMM dd";

                    //create actual content:
                    boolean addtr = false;
                    // A prefix longer than 10 characters that does not end in a newline starts the
                    // list on a new line without indenting. An empty prefix means no indent. A
                    // shorter prefix such as "Paid: " indents every row.
                    if (destination.split("#")[0].length() > 10 && destination.split("#")[0].charAt(destination.split("#")[0].length() - 1) != 10) {
                        txtB.append("\n");
                    } else if (destination.split("#")[0].length() == 0)
                        addtr = false;
                    else
                        addtr = true;

                    String finalDate = "";
                    String priceTxt;
                    String singleSpace = new String(new char[1]).replace('\0', ' ');
                    String paymentTypeName;
                    String formattedDate;
                    String formattedTime;

                    // space before the amount
                    int add_delta = 1;

                    int convenienceLen = 32 - (addtr ? formattingPadding.length() : 0) - (android.text.format.DateFormat.is24HourFormat(activity) ? 0 : 3) - PriceUtils.INSTANCE.priceToDisplay(amountTotal).replaceAll("\\s+", " ").length() - 1;
                    int tipLen = 32 - (addtr ? formattingPadding.length() : 0) - (android.text.format.DateFormat.is24HourFormat(activity) ? 0 : 3) - PriceUtils.INSTANCE.priceToDisplay(tipTotal).replaceAll("\\s+", " ").length() - 1;

                    //Loop for payment transactions
                    for (int j = 0; j < paymentsListPrint.size(); j++) {

                        // For example, a 6-character indent on a 12-hour clock leaves 32 − 6 − 3 =
                        // 23 columns. With one space and "$10.00", 16 columns remain for the
                        // payment type name.
                        int maxLongStringLength = maxLenLeft - (addtr ? formattingPadding.length() : 0) - (android.text.format.DateFormat.is24HourFormat(activity) ? 0 : 3);

                        priceTxt = PriceUtils.INSTANCE.priceToDisplay(paymentsListPrint.get(j).amount).replaceAll("\\s+", " ");
                        int delta = maxLongStringLength - add_delta - priceTxt.length();

                        String res = j == 0 ? "" : formattingPadding;

                        Date date = paymentsListPrint.get(j).getDate();
                        formattedDate = DateUtils.getSimpleDateFormat(datePattern).format(date);
                        formattedTime = DateUtils.getTimeFormat(activity).format(date);
                        finalDate = formattedDate + " " + formattedTime + " ";

                        int spacingLen = maxLenRight - (finalDate.replaceAll("\\s+", " ")).length();
                        paymentTypeName = paymentsListPrint.get(j).paymentTypeName;
                        int chars_num = delta;

                        // Type names are cut or right-padded to exactly that width, so every
                        // amount ends at the same column.
                        if (paymentTypeName.length() > chars_num) {
                            paymentTypeName = paymentTypeName.substring(0, chars_num);
                        } else if (paymentTypeName.length() < chars_num) {
                            StringBuilder sb = new StringBuilder(paymentTypeName);
                            for (int i = paymentTypeName.length(); i < chars_num; i++) {
                                sb.append(" ");
                            }
                            paymentTypeName = sb.toString();
                        }

                        if (addtr) {
                            txtB.append(res);
                            txtB.append(singleSpace);
                        }
                        txtB.append(finalDate);
                        txtB.append(" ");
                        txtB.append(paymentTypeName);
                        txtB.append(" ");
                        txtB.append(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(paymentsListPrint.get(j).amount)).replaceAll("\\s+", " "));

                        if (j != paymentsListPrint.size() - 1) {
                            txtB.append("\n");
                        }
                    }
                    int km;
                    // The fee line starts with spaces as wide as the date and time, then the
                    // company's fee text padded to convenienceLen, then the total fee.
                    if (amountTotal > 0) {
                        txtB.append("\n");
                        if (addtr) {
                            txtB.append(formattingPadding);
                            txtB.append(new String(new char[1]).replace('\0', ' '));
                        }
                        for (int h = 0; h < finalDate.length(); h++) {
                            txtB.append(" ");
                        }
                        String convenienceFeeText = CompanyData.getConvenienceFeeText();
                        txtB.append(" ");
                        txtB.append(convenienceFeeText);// print Convenience fee text from company settings
                        int delta = convenienceLen - convenienceFeeText.length();
                        for (km = 0; km < delta; km++) {
                            txtB.append(" ");
                        }
                        txtB.append(" ");
                        txtB.append(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(amountTotal)).replaceAll("\\s+", " "));
                    }
                    if (tipTotal > 0) {
                        txtB.append("\n");
                        if (addtr) {
                            txtB.append(formattingPadding);
                            txtB.append(new String(new char[1]).replace('\0', ' '));
                        }
                        for (int l = 0; l < finalDate.length(); l++) {
                            txtB.append(" ");
                        }
                        int delta = tipLen - "Tip".length();
                        txtB.append(" ");
                        txtB.append("Tip");
                        for (km = 0; km < delta; km++) {
                            txtB.append(" ");
                        }
                        txtB.append(" ");
                        txtB.append(PriceUtils.INSTANCE.priceToDisplay(Integer.valueOf(tipTotal)).replaceAll("\\s+", " "));
                    }


                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
                String s = txtB.toString();
                int l = s.length();
                return s;
            }

            @Override
            public String getReplace() {
                return "#PAYMENTS#";
            }
        },
        REP_AMOUNT {
            @Override
            public String replace(String destination, CarData car) {
                // Sums amount, the convenience fee when the customer pays it, and the server tip.
                // Payments whose definition is paid in full, and coupon payments, are skipped.
                int am = 0;
                try {
                    for (ModelPaymentTransaction pt : car.getPaymentList()) {

                        if (pt.getPaymentDefinition() != null && pt.getPaymentDefinition().getPaidInFull() == 1 || pt.getCoupon() != null)
                            continue;
                        am += pt.getAmount();
                        if (pt.getPaymentDefinition() != null && pt.getPaymentDefinition().isConveniencePaidByCustomer())
                            am += pt.getConvenienceFee();
                        //server tip calculation
                        am += pt.getServerTip();
                    }
                } catch (NullPointerException e) {
                    //do nothing
                }
                return PriceUtils.INSTANCE.priceToDisplay(am);
            }

            @Override
            public String getReplace() {
                return "#AMOUNT#";
            }
        },
        PARKINGFEE {
            @Override
            public String replace(String destination, CarData car) {
                String pf = "";
                try {
                    // The car's total charge in display form; a null car gives an empty token.
                    pf = PriceUtils.INSTANCE.priceToDisplay(car.getAmountTotal());
                } catch (NullPointerException e) {
                }
                return pf;
            }

            @Override
            public String getReplace() {
                return "#PARKINGFEE#";
            }
        },
        LONG_TEXT {
            @Override
            public String replace(String destination, CarData car) {
                // Returns one of three fixed phrases, picked at random on every call.
                String[] longPhrases = {"Siedze wieczorem ogarniety moja cisza Oni nie slysza a ja tak jak w transie Te proste dzwieki mnie kolysza nade mna chmury wisza Wszystko jest takie latwe i paradoksalne",
                "Zachodni wiatr spienione goni fale, Wysoko gdzies zawisnal mewy krzyk, Gasnacy dzien zachodem sie rozpalil, Stoimy tak, bez slowa, ja i ty.",
                "A gdybys mogl dzisiaj zamienic sie w spadochron Moglabym poleciec gdziekolwiek razem z toba A gdybys mogl dzisiaj zamienic si\u0119 w falochron Moglabym byc statkiem portem i brzegiem"};

                List<String> list = Arrays.asList(longPhrases);
                int index = new Random().nextInt(list.size());

                return list.get(index);
            }

            @Override
            public String getReplace() {
                return "#LONG_TEXT#";
            }
        };

        public abstract String getReplace();

        public abstract String replace(String input, CarData car);
    }


}
