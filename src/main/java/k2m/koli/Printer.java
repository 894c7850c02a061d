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

/**
 * Renders tickets to 576 px bitmaps and manages the bluetooth printer connection. Connection
 * results are reported to a caller-supplied handler as 100 connecting, 101 connected, 102 failed
 * and 103 closed. Status replies are reported as 201–204.
 */
public class Printer {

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
	static String formatDate = "yyyy-MM-dd";
	static String formatTime = "hh:mm a";
	private static final String PREFS_NAME = "k2m.koli.smsvalet.Printer";
	private static Activity activity;
	public static String lastPrinterMac;
	public static boolean showWaitDialog;
	/**
	 * Starts at 103, the same code printerHandler sets when a connection closes.
	 */
	public int status = 103;
	ArrayList<BluetoothDevice> printers;
	public BluetoothPrinter bluetoothPrinter;
	private Handler mainPrinterHandler;
	public boolean retryPrint = false;
	public boolean isPrinting = false;
	public static final int STATE_PRINTER_OFFLINE = 0;
	public static final int STATE_PRINTER_CONNECTED = 1;
	public static final int STATE_PRINTER_CONNECTING = 2;
	/**
	 * Static, so every Printer instance shares one connection state.
	 */
	static int printer_state = STATE_PRINTER_OFFLINE;
	String ticketNo;
	public CarData carData;
	public ModelPaymentTransaction transaction;
	private AQuery aq;
	private PrintCallback callback;
	private CashierTicket cashierTicket;
	private String error_msg;
	public ReceiptPrintingObject receiptPrintingObject;
	private PrintReportCallback reportCallback;
	private ModelShiftReport shiftReport;
	byte receive = 0;

	private int logoHeight = 0;
	private int ticketHeight = 540;
	private long dateIn = -1L;
	private long lastTimeTryToConnect = 0L;

	/**
	 * Receives the bluetooth printer's connection and status messages, keeps the
	 * printer state up to date and forwards them to the main printer handler.
	 */
	private Handler printerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			byte[] data = null;
			if (msg.obj instanceof byte[]) {
				data = (byte[]) msg.obj;
			}
			// -1 marks "no status byte" for the 201–204 replies below.
			byte state = -1;
			if (data != null && data.length >= 1) {
				state = data[0];
			}
			switch (msg.what) {
				case 100:
					Log.v(TAG, "BluetoothPrinter.Handler_Connect_Connecting");
					// 100 is forwarded only on the change into connecting, so repeated connecting
					// messages during retries reach the main handler once. This check has to run
					// before status is set at 108.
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
					// From here bluetoothPrinter is handed mainPrinterHandler in place of this
					// handler.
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
					// openConnection() accepted another attempt, so the state goes back to 100 and
					// no failure reaches the main handler; 102 is forwarded only once
					// openConnection() returns false.
					if (CompanyData.getPrinter() != null) {
						CompanyData.getPrinter().status = 100;
					}
					break;
				case 103:
					Log.v(TAG, "BluetoothPrinter.Handler_Connect_Closed");
					if (CompanyData.getPrinter() != null) {
						CompanyData.getPrinter().status = 103;
					}
					printer_state = STATE_PRINTER_OFFLINE;
					mainPrinterHandler.obtainMessage(103).sendToTarget();
					break;
				case 201:
				case 202:
				case 203:
				case 204:
					// Status replies forward only the first payload byte, boxed as a Byte; it is
					// -1 when the payload is missing, empty or not a byte array.
					mainPrinterHandler.obtainMessage(msg.what, Byte.valueOf(state)).sendToTarget();
					break;
				default:
					break;
			}
		}
	};

	public interface PrinterConnectionCallback {

		void onPrinterConnected();

		void onPrinterNotConnected();

	}

	public interface PrinterCallback {

		void onPrinterSuccess();

		void onPrinterError(String error);

		void onPrinterTimeout();

	}

	public interface PrintCallback {

		void onPrintPreExecute(String ticketNo, boolean isPrinting);

		void onPrintSuccess();

		void onPrintFailure(String error, String ticketNo, int status);

	}

	public interface PrintReportCallback {

		void onPrintPreExecute(ModelShiftReport shiftReport);

		void onPrintSuccess();

		void onPrintFailure(String error, ModelShiftReport shiftReport);

	}

    /**
     * bluetoothPrinter being null always reads as offline, whatever the shared printer_state
     * holds.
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
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ticket_print, null);
        if (CompanyData.getPrinterLogo() != null) {
            ImageView iv = (ImageView) view.findViewById(R.id.ivLogo);
            Log.v(TAG, "Print LOGO " + CompanyData.getPrinterLogo());
            Bitmap logo = aq.getCachedImage(CompanyData.getPrinterLogo());
            iv.setImageBitmap(logo);
            LinearLayout hr = (LinearLayout) view.findViewById(R.id.hr);
            hr.setVisibility(View.VISIBLE);
            try {
                // 20 px is added below the logo. If the logo cannot be read, logoHeight keeps its
                // previous value.
                logoHeight = logo.getHeight() + 20;
            } catch (Exception ex) {
            }
        }
        TextView tvTicketNo = (TextView) view.findViewById(R.id.tvTicketNo);
        TextView tvTicketDate = (TextView) view.findViewById(R.id.tvTicketDate);
        TextView tvText = (TextView) view.findViewById(R.id.tvTicketText);
        TextView tvToS = (TextView) view.findViewById(R.id.tvTicketToSText);
        LinearLayout footer = (LinearLayout) view.findViewById(R.id.footer);
        // 80 px of bottom padding is left under the footer.
        footer.setPadding(0, 0, 0, 80);
        tvTicketNo.setVisibility(View.VISIBLE);
        tvTicketDate.setVisibility(View.VISIBLE);
        tvText.setVisibility(View.VISIBLE);
        // The terms view is shown only for non-empty text; its visibility decides at 243 whether
        // the text is set.
        if (CompanyData.getPrinterTicketToSText() != null && CompanyData.getPrinterTicketToSText().length() > 0) {
            tvToS.setVisibility(View.VISIBLE);
        }
        tvTicketNo.setText(ticketNo);

        DateFormat dateFormat = DateUtils.getDateFormat(context);
        DateFormat timeFormat = DateUtils.getTimeFormat(context);
        tvTicketDate.setText(dateFormat.format(new Date(time)) + " " + timeFormat.format(new Date(time)));

        // "[Valet Area Name]" in the configured ticket text is replaced with the company name; the
        // ticket text must be non-null.
        tvText.setText(CompanyData.getPrinterTicketText().replace("[Valet Area Name]", CompanyData.getName()));
        if (tvToS.getVisibility() == View.VISIBLE) {
            tvToS.setText(CompanyData.getPrinterTicketToSText());
            // The terms text is justified to a width of 385.0F before the view is measured.
            JustifyText.INSTANCE.run(tvToS, 385.0F);
        }
        // Width is capped at the 576 px bitmap width; the bitmap then takes whatever height the
        // view measures.
        view.measure(View.MeasureSpec.makeMeasureSpec(576, View.MeasureSpec.AT_MOST),
                -2);
        Bitmap bitmap = Bitmap.createBitmap(576,
                view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        view.layout(0, 0, 576, view.getMeasuredHeight());
        view.draw(c);
        Log.v(TAG, " view.getMeasuredHeight(): " + view.getMeasuredHeight());
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(
                    "/sdcard/image.jpg"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public Bitmap logoTicketToPrint(Activity context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ticket_print, null);

        ImageView logoImagView = (ImageView) view.findViewById(R.id.ivLogo);
        LinearLayout hr = (LinearLayout) view.findViewById(R.id.hr);
        LinearLayout footerLayout = (LinearLayout) view.findViewById(R.id.footer);

        // With no logo, or a logo whose height cannot be read, null is returned and nothing is
        // drawn.
        if (CompanyData.getPrinterLogo() != null) {
            Log.v(TAG, "Print LOGO " + CompanyData.getPrinterLogo());
            Bitmap logo = aq.getCachedImage(CompanyData.getPrinterLogo());
            logoImagView.setImageBitmap(logo);
            hr.setVisibility(View.VISIBLE);
            try {
                // 20 px is added below the logo, so a 200 px logo gives 220.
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

        footerLayout.setVisibility(View.GONE);
        logoImagView.setVisibility(View.VISIBLE);
        hr.setVisibility(View.VISIBLE);

        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int measuredWidth = View.MeasureSpec.makeMeasureSpec(576,
                View.MeasureSpec.AT_MOST);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(
                ticketHeight + logoHeight, View.MeasureSpec.AT_MOST);

        // Cause the view to re-layout
        view.measure(measuredWidth, measuredHeight);

        // Height is ticketHeight plus logoHeight, e.g. 540 + 220 = 760 for a 200 px logo.
        view.layout(0, 0, 576, ticketHeight + logoHeight);
        Log.v(TAG, "width" + view.getMeasuredWidth() + " height"
                + view.getMeasuredHeight() + " bitmap:" + logoHeight);
        // The bitmap is only logoHeight tall, so only the top slice (logo and rule) of the
        // laid-out view is kept. A 200 px logo gives a 220 px bitmap out of a 760 px layout.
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
        // The footer bitmap is a fixed 180 px; anything the footer draws below that is cut. The
        // layout height above uses logoHeight from the last logo render, 0 if none has run.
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
     * Picks bonded printers by name. "Star" selects only Star-named devices and falls back to HHW,
     * T9 and TEZ ones when none is bonded. Any other value selects only HHW, T9 and TEZ. printer
     * must be non-null.
     */
    public synchronized void connect(final Handler handler, PrinterCallback callback, String printer) {
        Log.v(TAG, "connect");

        Set<BluetoothDevice> bondedPrinters = BluetoothDiscover.getBondedPrinters();
        Log.v(TAG, "bondedPrinters size:" + bondedPrinters.size());
        // The candidate list is rebuilt on every call, so printers bonded since the last call are
        // picked up.
        printers = new ArrayList<BluetoothDevice>();

        if (bondedPrinters.size() > 0) {
            for (BluetoothDevice element : bondedPrinters) {
                Log.v(TAG, "Bluetooth device name: " + element.getName() + " mac: " + element.getAddress());
                if (printer.equals("Star")) {
                    if (element.getName().startsWith("Star")) {
                        printers.add(element);
                    }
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

        // Must be set before openConnection(), since printerHandler forwards every connection
        // message to it.
        mainPrinterHandler = handler;
        Log.v("Print", "hander " + mainPrinterHandler);

        if (!openConnection()) {
            // A failed open is not reported while status is already 101.
            if (status != 101) {
                Log.v(TAG, "com.printer.bluetooth.android.BluetoothPrinter.Handler_Connect_Failed");
                handler.obtainMessage(102).sendToTarget();
            }
        } else {
            Log.v(TAG, "com.printer.bluetooth.android.BluetoothPrinter.Handler_Connect_Connecting");
            // 100 is sent directly to the caller's handler as soon as an attempt starts.
            handler.obtainMessage(100).sendToTarget();
        }
    }

    /**
     * Same as the three-argument connect, but only HHW, T9 and TEZ devices are considered.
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
     * Accepts HHW, T9, TEZ and Star devices alike and opens through openConnection(true,
     * callback2). The activity is stored in a static field, so it outlives this call.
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
     * A null handler is ignored. Otherwise bluetoothPrinter is switched as well, so its messages
     * go to the new handler.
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
     * Empties the candidate list at once and closes on a background thread, so true is always
     * returned before the connection is actually closed.
     */
    public boolean closeConnection() {
        printers = new ArrayList<BluetoothDevice>();

        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "closeConnection before while " + "|status:" + status);
                if (status == 101) {
                    // A 202 status request is sent before closing only while status is 101.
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

                // bluetoothPrinter may still be null when no connection was ever made; then only a
                // log line is written.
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


}
