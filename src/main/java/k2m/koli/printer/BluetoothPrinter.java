/*
 * Drives a receipt printer over a Bluetooth RFCOMM serial link by writing raw command bytes to a
 * socket. A constructor resolves the BluetoothDevice, openConnection connects on a background
 * thread and reports progress through an optional Handler, and every print or command method then
 * writes to the socket's output stream through printByteData or printText. Mutable state is shared
 * across calls: barcode settings from setBarCode steer printBarCode, the title fields from
 * setTitle feed printTitle, and the table fields carry a row's overflow text from printTableLine
 * to printNewLine. Callers must wait for Handler_Connect_Success before printing; until then the
 * socket is null and every write returns -1.
 */
package k2m.koli.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.printer.bluetooth.android.BluetoothDiscover;
import com.printer.bluetooth.android.PrintGraphics;
import com.printer.bluetooth.android.PrinterType;
import com.printer.bluetooth.android.Table;
import com.printer.bluetooth.android.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * One instance owns one socket; btSocket, the two streams and isConnected are written by the
 * connection thread and read by every send method, and closeConnection clears btDevice, so
 * reconnecting needs a new instance.
 */
public class BluetoothPrinter {
    private final String printerCompanyName = "Example Printer Company";

    private static final String TAG = "BluetoothPrinter";

    private String printerName = "";

    private String macAddress = "";

    /**
     * Stays null when the constructor's lookup fails; isPrinterNull reports that case.
     */
    private BluetoothDevice btDevice;

    /**
     * Assigned only by the connection thread; each write or read fetches its stream from this
     * socket again instead of caching it.
     */
    private BluetoothSocket btSocket;

    private OutputStream sendStream;

    private InputStream receiveStream;

    private BluetoothAdapter btAdapt;

    public String companyTitle;

    private String companySubTitle;

    /**
     * Set to true only after a socket connect call returns without throwing, and back to false in
     * closeConnection.
     */
    private boolean isConnected = false;

    private String SDK_Vesion = "1.1.0";

    private Bitmap companyLogo;

    /**
     * Starts at 0, which equals BAR_CODE_TYPE_UPC_A, until setBarCode stores another type.
     */
    private byte currentBarCodeType;

    /**
     * When null, printText encodes with GBK.
     */
    private String mEncoding;

    /**
     * Width of each table column in character units; columns past the end of this array fall back
     * to 8 in printTableLine.
     */
    private int[] tableColWidth;

    private String tableReg;

    private List tableData;

    private String[] tableLine;

    /**
     * Maps a column index to the text still waiting for the next printed line of the current row;
     * printTable resets it to null for each row.
     */
    private HashMap unPrintColumnMap;

    private PrinterType currentPrintType = PrinterType.T9;

    private Handler printerHandler;

    /**
     * The standard Serial Port Profile UUID, used to look up the printer's RFCOMM service.
     */
    private final UUID PRINTER_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * printTable uses this separator when currentPrintType is T9 and the shorter one below for
     * every other type.
     */
    private String separator_T9 = "==============================================\n";

    private String separator_T3 = "==============================\n";

    // 打印机型号
    // 厂家型号
    public static final int Printer_Model_HHW = 2;

    /**
     * printImage(Bitmap) compares model against these; the field defaults to 0, which matches none
     * of them, so images then go through printDraw.
     */
    public static final int Printer_Model_T9 = 1;

    public static final int Printer_Model_Star = 3;

    private int model;

    /**
     * Command codes for setPrinter(int); the one-argument overload reads 0 as ESC @ and 1 as a NUL
     * byte.
     */
    public static final int COMM_INIT_PRINTER = 0;

    public static final int COMM_WAKE_PRINTER = 1;

    /**
     * These codes go to setPrinter(int, int) and reuse the values 0 and 1: there 0 sends ESC J n
     * and 1 sends ESC d n, so the chosen overload decides the meaning.
     */
    public static final int COMM_PRINT_AND_WAKE_PAPER_BY_LNCH = 0;

    public static final int COMM_PRINT_AND_WAKE_PAPER_BY_LINE = 1;

    /**
     * Codes 2 to 6 belong to setPrinter(int): form feed, line feed, carriage return, horizontal
     * tab and ESC 2.
     */
    public static final int COMM_PRINT_AND_RETURN_STANDARD = 2;

    public static final int COMM_PRINT_AND_NEWLINE = 3;

    public static final int COMM_PRINT_AND_ENTER = 4;

    public static final int COMM_MOVE_NEXT_TAB_POSITION = 5;

    public static final int COMM_DEF_LINE_SPACING = 6;

    /**
     * Codes 10 and 11 belong to setPrinter(int, int) and send ESC 3 n and ESC SP n, with the value
     * as n.
     */
    public static final int COMM_LINE_HEIGHT = 10;

    public static final int COMM_CHARACTER_RIGHT_MARGIN = 11;

    /**
     * Not commands but values for command 13 of setPrinter(int, int), which rejects anything
     * outside 48 to 50.
     */
    public static final int COMM_ALIGN_LEFT = 48;

    public static final int COMM_ALIGN_CENTER = 49;

    public static final int COMM_ALIGN_RIGHT = 50;

    /**
     * Bar code type(UPC-A)
     */
    public static final byte BAR_CODE_TYPE_UPC_A = 0;
    /**
     * Bar code type(UPC-E)
     */
    public static final byte BAR_CODE_TYPE_UPC_E = 1;
    /**
     * Bar code type(JAN13)
     */
    public static final byte BAR_CODE_TYPE_JAN13 = 2;
    /**
     * Bar code type(JAN8)
     */
    public static final byte BAR_CODE_TYPE_JAN8 = 3;
    /**
     * Bar code type(CODE39)
     */
    public static final byte BAR_CODE_TYPE_CODE39 = 4;
    /**
     * Bar code type(ITF)
     */
    public static final byte BAR_CODE_TYPE_ITF = 5;
    /**
     * Bar code type(CODABAR)
     */
    public static final byte BAR_CODE_TYPE_CODABAR = 6;
    /**
     * Bar code type(CODE93)
     */
    public static final byte BAR_CODE_TYPE_CODE93 = 72;
    /**
     * Bar code type(CODE128)
     */
    public static final byte BAR_CODE_TYPE_CODE128 = 73;
    /**
     * clockwise rotating 90
     */
    public static final int COMM_CLOCKWISE_ROTATE_90 = 4;

    /**
     * Bit values of the ESC ! mode byte; setPrintModel sets the 8, 16, 32 and 128 bits, while the
     * 1 bit can only go through setPrinter(2, value).
     */
    public static final int PRINT_MODE_COMPRESING_ASCII = 0x00000001;
    /**
     * turn on blod font
     */
    public static final int PRINT_MODE_BOLD_FONT = 0x00000008;
    /**
     * turn on double height
     */
    public static final int PRINT_MODE_DOUBLE_HEIGHT = 0x00000010;
    /**
     * turn on double with
     */
    public static final int PRINT_MODE_DOUBLE_WIDTH = 0x00000020;
    /**
     * turn on underline
     */
    public static final int PRINT_MODE_UNDERLINE = 0x00000080;

    /**
     * Message "what" codes posted to the Handler: 100 when a connect starts, 101 when it succeeds,
     * 102 one second after a failed attempt is closed, 103 when a live connection closes or a
     * status write fails.
     */
    public static final int Handler_Connect_Connecting = 100;
    public static final int Handler_Connect_Success = 101;
    public static final int Handler_Connect_Failed = 102;
    public static final int Handler_Connect_Closed = 103;
    /**
     * Used both as the argument of printerRealtimeStatus and as the "what" of the message that
     * carries the reply bytes.
     */
    public static final int Handler_Realtime_PrinterStatus = 201;
    public static final int Handler_Realtime_OfflineStatus = 202;
    public static final int Handler_Realtime_TransmitErrorStatus = 203;
    public static final int Handler_Realtime_PaperRollStatus = 204;

    /**
     * constructor function
     *
     * @param device the printer's Bluetooth device
     */
    public BluetoothPrinter(BluetoothDevice device) {
        // A null device is accepted; name and address then stay empty strings.
        this.btDevice = device;
        if (this.btDevice != null) {
            this.printerName = this.btDevice.getName();
            this.macAddress = this.btDevice.getAddress();
        }
    }

    public BluetoothPrinter(String name) {
        if ((name != null) && (!name.equals(""))) {
            // Only devices already bonded can be found by name; a null or empty name leaves
            // btDevice null.
            this.btDevice = BluetoothDiscover.getBondedPrinterByName(name);
            if (this.btDevice != null) {
                this.printerName = this.btDevice.getName();
                this.macAddress = this.btDevice.getAddress();
            }
        }
    }

    /**
     * The type argument is not read.
     */
    public BluetoothPrinter(String address, int type) {
        this.btAdapt = BluetoothAdapter.getDefaultAdapter();
        try {
            // The address is uppercased before lookup, the form Android's getRemoteDevice accepts.
            // A malformed address, or a missing adapter that makes getDefaultAdapter return null,
            // ends in the catch and leaves btDevice null.
            this.btDevice = this.btAdapt.getRemoteDevice(address.toUpperCase());
        } catch (Exception e) {
            e.printStackTrace();
            this.btDevice = null;
        }
        if (this.btDevice != null) {
            this.printerName = this.btDevice.getName();
            this.macAddress = this.btDevice.getAddress();
        }
    }

    public int getModel() {
        return this.model;
    }

    public void setModel(int model) {
        this.model = model;
    }

    public String getEncoding() {
        return this.mEncoding;
    }

    public void setEncoding(String encoding) {
        this.mEncoding = encoding;
    }

    public void setHandler(Handler handler) {
        this.printerHandler = handler;
    }

    public PrinterType getCurrentPrintType() {
        return this.currentPrintType;
    }

    public void setCurrentPrintType(PrinterType printerType) {
        this.currentPrintType = printerType;
    }

    public String getSDK_Vesion() {
        return this.SDK_Vesion;
    }

    /**
     * Reflects the background connect thread, so it can still read false right after
     * openConnection returns.
     */
    public boolean isConnected() {
        return this.isConnected;
    }

    public String getMacAddress() {
        return this.macAddress;
    }

    public String getFriendName() {
        return getPrinterName();
    }

    public String getPrinterName() {
        return this.printerName;
    }

    /**
     * Check this before openConnection, which dereferences btDevice at once.
     */
    public boolean isPrinterNull() {
        return this.btDevice == null;
    }

    public String getCompanyName() {
        return this.printerCompanyName;
    }

    /**
     * Returns 0 as soon as the connect thread starts; the outcome arrives only through the Handler
     * and isConnected.
     */
    public int open() {
        openConnection();
        return 0;
    }

    /**
     * connect printer
     */
    public synchronized void openConnection() {
        // A second call while connected is ignored; the synchronized method guards only this
        // check, not the thread it starts.
        if (this.isConnected) {
            return;
        } else {
            // Requires a non-null btDevice; a null one throws NullPointerException here, before
            // any message is posted.
            Log.v(TAG, "openConnection " + this.btDevice.getName() + ":" + this.btDevice.getAddress());
            if (this.printerHandler != null) {
                // 100 is Handler_Connect_Connecting.
                this.printerHandler.obtainMessage(100).sendToTarget();
            }

            // connect() blocks until the link is up or fails, so it runs off the caller's thread;
            // the three attempts below are tried in order until one connect returns.
            new Thread() {
                public void run() {
                    try {
                        // First attempt: a secure socket found through the service lookup for the
                        // SPP UUID.
                        btSocket = btDevice.createRfcommSocketToServiceRecord(PRINTER_UUID);
                        if (btSocket != null) {
                            btSocket.connect();
                            Log.v(TAG, "connect establish, wait encryption verify"
                                    + "   isConnected:" + btSocket.isConnected());
                        }
                    } catch (Exception e) {
                        Log.v(TAG, "connect failed, wait reflect method or 4.0 method to retry..");
                        e.printStackTrace();
                        try {
                            // Second attempt depends on API level: 14 and above open an insecure
                            // socket for the same UUID, lower levels use the reflective channel-1
                            // socket.
                            int sdkV = Integer.parseInt(Build.VERSION.SDK);
                            Log.v(TAG, "sdk is.." + sdkV);
                            if (sdkV >= 14) {
                                btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(PRINTER_UUID);
                                Log.v(TAG, "4.0 method success, wait connect....");
                            } else {
                                // createRfcommSocket(int) is reached by reflection and opens
                                // RFCOMM channel 1 directly instead of looking up the UUID.
                                Method method = btDevice.getClass().getMethod("createRfcommSocket", new Class[]{Integer.TYPE});
                                btSocket = ((BluetoothSocket) method.invoke(btDevice, new Object[]{Integer.valueOf(1)}));
                                Log.v(TAG, "reflect success, wait connect....");
                            }
                            if (btSocket != null)
                                btSocket.connect();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            try {
                                // Last attempt, whatever the API level: the reflective channel-1
                                // socket again.
                                Method method = btDevice.getClass().getMethod("createRfcommSocket", new Class[]{Integer.TYPE});
                                btSocket = ((BluetoothSocket) method.invoke(btDevice, new Object[]{Integer.valueOf(1)}));

                                if (btSocket != null)
                                    btSocket.connect();
                                Log.v(TAG, "reflect success, wait connect.... btSocket:" + btSocket.isConnected());
                            } catch (Exception e3) {
                                Log.v(TAG, "all method connect failed, return.");
                                e3.printStackTrace();
                                // isConnected is still false here, so closeConnection posts
                                // Handler_Connect_Failed after one second and also clears
                                // btDevice.
                                closeConnection();
                                return;
                            }
                        }
                    }
                    Log.v(TAG, "encryption verify success"

                            + "  isConnected:" + btSocket.isConnected());
                    // Reached only after one of the connect calls returned without an exception.
                    isConnected = true;
                    if (printerHandler != null) {
                        printerHandler.obtainMessage(Handler_Connect_Success).sendToTarget();
                    }
                    return;
                }
            }.start();
        }
    }

    /**
     * Sends DLE EOT 1, then polls available() once a second, up to 40 times. A checksum is derived
     * from the device address and logged beside the reply. The result depends only on whether any
     * reply bytes arrived in time and no IOException was thrown.
     */
    private boolean verifyEncryption() {
        int btReceiveLength;
        try {
            sendStream = btSocket.getOutputStream();
            byte[] btSendData = {0x10, 0x4, 0x1};
            sendStream.write(btSendData);
            sendStream.flush();
            int retryCount = 40;// up to 40 one-second retries
            receiveStream = btSocket.getInputStream();
            btReceiveLength = receiveStream.available();
            while ((btReceiveLength <= 0) && (retryCount-- > 0)) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                btReceiveLength = receiveStream.available();
                Log.v(TAG, "receiveStream length is : " + btReceiveLength);
            }
            if (btReceiveLength <= 0)
                return false;
            byte[] tmpData = new byte[btReceiveLength];
            receiveStream.read(tmpData);
            // Expects the address to leave at least 12 characters once the colons are removed, as
            // a standard MAC string does.
            String btAddrStr = btDevice.getAddress().replaceAll(":", "").toUpperCase();
            char[] btAddrChars = btAddrStr.toCharArray();
            Log.v(TAG, "btDevice.getAddress() is : " + btDevice.getAddress());
            int CheckSum = 0;
            // Each address character is shifted into byte lane i % 4 and summed. For
            // "00:11:22:33:44:55", lane 0 gets '0' + '2' + '4' = 48 + 50 + 52 = 150, lane 1 also
            // gets 150, lanes 2 and 3 get 49 + 51 + 53 = 153, giving 0x99999696 before the XOR.
            for (int i = 0; i < 12; i++) {
                int offset;
                offset = 8 * (i % 4);
                CheckSum = CheckSum + (btAddrChars[i] << offset);
            }
            Log.v(TAG, "CheckSum is : " + CheckSum);
            CheckSum ^= 0x53505254;
            Log.v(TAG, "CheckSum is(after ..) : " + CheckSum);
            int offset;
            byte[] tmpResult = new byte[4];
            // Splits the checksum into bytes, most significant first, so index 0 holds bits 24 to
            // 31.
            for (int i = 0; i < btReceiveLength; i++) {
                offset = 8 * (3 - i);
                tmpResult[i] = (byte) (CheckSum >> offset);
                Log.v(TAG, "tmpData[" + i + "] is : " + tmpData[i] + ", tmpResult[" + i + "] is: " + tmpResult[i]);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            Log.v(TAG, "receive input Stream error!");
            return false;
        }
    }

    public int close() {
        closeConnection();
        return 0;
    }

    /**
     * close printer
     *
     * @return true or false
     */
    public boolean closeConnection() {
        // btDevice is cleared only when the socket closes without an IOException.
        try {
            if (btSocket != null)
                btSocket.close();
            btDevice = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns true only when a live connection was closed and a Handler exists to be told;
        // every other path returns false.
        if (isConnected) {
            isConnected = false;
            if (printerHandler != null) {
                printerHandler.obtainMessage(Handler_Connect_Closed).sendToTarget();
                return true;
            }
        } else if (printerHandler != null) {
            // The not-connected branch also serves the failed-connect path, where it reports
            // Handler_Connect_Failed one second later.
            Message msg = printerHandler.obtainMessage(Handler_Connect_Failed);
            printerHandler.sendMessageDelayed(msg, 1000);
        }
        return false;
    }

    /**
     * receive data from port
     *
     * @return byte array of receive
     */
    public byte[] receive() {
        // Polls available() up to 15 times, 100 ms apart, so it waits about 1.5 s at most. It
        // returns an empty array when nothing arrived and null when the socket or stream throws,
        // for example before a connection exists.
        byte[] byteData = null;
        try {
            this.receiveStream = this.btSocket.getInputStream();
            int retryCount = 15;
            int available = this.receiveStream.available();
            while ((available <= 0) && (retryCount-- > 0)) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                available = this.receiveStream.available();
                Log.v("BluetoothPrinter", "receive()-->receiveStream length is : " + available);
            }
            byteData = new byte[available];
            // Reads only what available() reported at the last poll; bytes arriving later stay in
            // the stream for the next call.
            this.receiveStream.read(byteData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteData;
    }

    public int send(String text) {
        return printText(text);
    }

    /**
     * Returns 0 when the encoded bytes were written and flushed, and -1 for null text, a missing
     * socket or an encoding or I/O error.
     */
    public int printText(String text) {
        Log.v("BluetoothPrinter", "Printing text:" + text);
        if (text == null) {
            return -1;
        }
        try {
            this.sendStream = this.btSocket.getOutputStream();
            // Encodes with GBK unless setEncoding chose another charset name; an unknown name
            // throws, which is caught and gives -1.
            this.sendStream.write(text.getBytes(this.mEncoding == null ? "GBK" : this.mEncoding));
            this.sendStream.flush();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * BitmapFactory.decodeFile returns null for a file it cannot decode; mode 0 is the default
     * conversion mode passed to Utils.
     */
    public int printImage(String path) {
        if (path != null)
            return printByteData(Utils.bitmap2PrinterBytes(BitmapFactory.decodeFile(path), 0));
        return -1;
    }

    public int printImage(String path, int mode) {
        if (path != null)
            return printByteData(Utils.bitmap2PrinterBytes(BitmapFactory.decodeFile(path), mode));
        return -1;
    }

    /**
     * Models T9 and Star get Utils' byte conversion; any other model, including the default 0,
     * goes through the row-by-row raster path in printDraw.
     */
    public int printImage(Bitmap bitmap) {
        if (bitmap != null) {
            if ((this.model == Printer_Model_T9) || (this.model == Printer_Model_Star))
                return printByteData(Utils.bitmap2PrinterBytes(bitmap, 0));
            return printDraw(bitmap);
        }
        return -1;
    }

    /**
     * print image
     */
    public int printDraw(Bitmap bitmap) {
        // Converts the bitmap to 1-bit rows and sends them two rows at a time, each pair preceded
        // by its own raster header. Returns the OR of all write results, so one failed write gives
        // -1.
        int h = bitmap.getHeight();
        int w = bitmap.getWidth();
        // Bytes per row are w / 8, rounded down; a 384-pixel-wide image gives 48 bytes per row and
        // a 96-byte buffer for two rows, and columns past the last full byte are not sent.
        int par = w / 8;
        byte[] dd = new byte[par];
        byte[] send = new byte[dd.length * 2];
        Bitmap abc = Bitmap.createBitmap(bitmap, 0, 0, w, h);
        // GS v 0 raster header: mode 0, width in bytes as xL with xH 0, and a height of 2 rows,
        // matching the two rows held in send.
        byte[] cc = new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) (abc.getWidth() / 8), 0x00, (byte) 2, 0x00};
        int result = 0;

        for (int i = 0; i < h; i++) {
            int k = 0;
            for (int j = 0; j < par; j++) {

                // Only pixels equal to -1, opaque white 0xFFFFFFFF, become 0 bits; every other
                // colour, including transparent, prints as a dot.
                int c1 = abc.getPixel(j * 8 + 0, i) == -1 ? 0 : 1;
                int c2 = abc.getPixel(j * 8 + 1, i) == -1 ? 0 : 1;
                int c3 = abc.getPixel(j * 8 + 2, i) == -1 ? 0 : 1;
                int c4 = abc.getPixel(j * 8 + 3, i) == -1 ? 0 : 1;
                int c5 = abc.getPixel(j * 8 + 4, i) == -1 ? 0 : 1;
                int c6 = abc.getPixel(j * 8 + 5, i) == -1 ? 0 : 1;
                int c7 = abc.getPixel(j * 8 + 6, i) == -1 ? 0 : 1;
                int c8 = abc.getPixel(j * 8 + 7, i) == -1 ? 0 : 1;

                // The leftmost pixel becomes the top bit; for example, black pixels at positions 0
                // and 7 give 128 + 1 = 129.
                k = c1 * 128 + c2 * 64 + c3 * 32 + c4 * 16 + c5 * 8 + c6 * 4 + c7 * 2 + c8 * 1;

                dd[j] = (byte) k;
            }

            for (int i1 = 0; i1 < par; i1++) {
                // Even rows fill the first half of send and odd rows the second half, so after
                // each odd row both halves hold a complete pair.
                send[dd.length * (i % 2) + i1] = dd[i1];
            }
            try {
                // rows are sent in pairs
                if (i % 2 == 1) {
                    // Writes return 0 or -1, so OR-ing them keeps -1 once any write fails.
                    result |= printByteData(cc);
                    result |= printByteData(send);
                }
                // Waits 100 ms after every row, sent or not, so a 200-row image takes about 20 s.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Returns 0 when every write went out, -1 when one failed.
        return result;
    }

    public int printImageDot(String path, int width, int height) {
        if (path != null)
            return printByteData(Utils.bitmap2PrinterBytesDot(BitmapFactory.decodeFile(path), width, height));
        return -1;
    }

    public int printImageDot(Bitmap bitmap, int width, int height) {
        if (bitmap != null)
            return printByteData(Utils.bitmap2PrinterBytesDot(bitmap, width, height));
        return -1;
    }

    public int printImage(Bitmap bitmap, int mode) {
        if (bitmap != null)
            return printByteData(Utils.bitmap2PrinterBytes(bitmap, mode));
        return -1;
    }

    public int send(byte[] data) {
        return printByteData(data);
    }

    /**
     * Returns 0 after the bytes are written and flushed. Before a connection exists btSocket is
     * null; that NullPointerException is caught and -1 returned, like an IOException.
     */
    public int printByteData(byte[] data) {
        try {
            this.sendStream = this.btSocket.getOutputStream();
            this.sendStream.write(data);
            this.sendStream.flush();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sends ESC @ through setPrinter(0).
     */
    public void init() {
        setPrinter(0);
    }

    /**
     * Maps a one-argument command code to its bytes; the result is always true, whether or not the
     * write succeeded.
     */
    public boolean setPrinter(int command) {
        byte[] data = null;
        switch (command) {
            case 0:
                data = new byte[]{27, 64};
                break;
            case 1:
                data = new byte[]{0};
                break;
            case 2:
                data = new byte[]{12};
                break;
            case 3:
                data = new byte[]{10};
                break;
            case 4:
                data = new byte[]{13};
                break;
            case 5:
                data = new byte[]{9};
                break;
            case 6:
                data = new byte[]{27, 50};
                break;
        }
        printByteData(data);
        return true;
    }

    /**
     * Builds a three-byte command whose last byte is always value, written at the end after the
     * switch. The result is true for every command except an alignment value outside 48 to 50,
     * which returns false and sends nothing.
     */
    public boolean setPrinter(int command, int value) {
        byte[] data = new byte[3];
        switch (command) {
            case 0:
                data[0] = 27;
                data[1] = 74;
                break;
            case 1:
                data[0] = 27;
                data[1] = 100;
                break;
            case 2:
                data[0] = 27;
                data[1] = 33;
                break;
            case 3:
                data[0] = 27;
                data[1] = 85;
                break;
            case 4:
                data[0] = 27;
                data[1] = 86;
                break;
            case 5:
                data[0] = 27;
                data[1] = 87;
                break;
            case 6:
                data[0] = 27;
                data[1] = 45;
                break;
            case 7:
                data[0] = 27;
                data[1] = 43;
                break;
            case 8:
                data[0] = 27;
                data[1] = 105;
                break;
            case 9:
                data[0] = 27;
                data[1] = 99;
                break;
            case 10:
                data[0] = 27;
                data[1] = 51;
                break;
            case 11:
                data[0] = 27;
                data[1] = 32;
                break;
            case 12:
                data[0] = 28;
                data[1] = 80;
                break;
            case 13:
                //Selecting_alignment_mode
                data[0] = 27;
                data[1] = 97;
                // Only 48, 49 and 50 (COMM_ALIGN_LEFT, CENTER, RIGHT) pass.
                if ((value > 50) || (value < 48)) {
                    return false;
                }
                Log.v(TAG, "Selecting alignment mode 27 97 v:" + value);
                break;
            case 14:
                //Select/Cancel_bold_font_print
                data[0] = 27;
                data[1] = 69;
                Log.v(TAG, "Select/Cancel bold font print 27 69 v:" + value);
                break;
            case 15:
                //Selecting_international_characterset
                data[0] = 27;
                data[1] = 82;
                Log.v(TAG, "Selecting international characterset 27 82 v:" + value);
                break;
            case 16:
                //Selecting_character_code_table
                data[0] = 27;
                data[1] = 116;
                Log.v(TAG, "Selecting character code table 27 116 v:" + value);
                break;
            case 17:
                //select_of_fonts
                data[0] = 27;
                data[1] = 77;
                Log.v(TAG, "Select font 27 77 v:" + value);
                break;
            case 18:
                //Turn white/black reverse printing mode
                data[0] = 29;
                data[1] = 66;
                Log.v(TAG, "Turn white/black reverse printing mode 29 66 v:" + value);
                break;
            case 19:
                //Select/Cancel_double-strike_mode
                data[0] = 27;
                data[1] = 71;
                Log.v(TAG, "Select/Cancel double-strike mode 27 71 v:" + value);
                break;
            case 20:
                //Select/Cancel user-defined character set
                data[0] = 27;
                data[1] = 37;
                Log.v(TAG, "Select/Cancel user-defined character set 27 37 v:" + value);
            default:
                //start realtime status
                switch (command) {
                    // These status codes set the DLE EOT prefix; the third byte is then replaced
                    // by value below.
                    case 201:
                        data[0] = 16;
                        data[1] = 4;
                        data[2] = 1;
                        break;
                    case 202:
                        data[0] = 16;
                        data[1] = 4;
                        data[2] = 1;
                        break;
                    case 203:
                        data[0] = 16;
                        data[1] = 4;
                        data[2] = 1;
                        break;
                    case 204:
                        data[0] = 16;
                        data[1] = 4;
                        data[2] = 1;
                        break;
                }
                //end realtime status
                break;
        }

        // Overwrites the third byte for every command, including the status codes above.
        data[2] = (byte) value;
        printByteData(data);
        return true;
    }

    /**
     * Sends ESC & with y = 3 and the same code as first and last character, so exactly one
     * character is defined; pattern must not be null, because its length is read first.
     */
    public boolean setUserDefinedCharacter(int code, byte[] pattern) {
        byte[] data = new byte[5 + pattern.length];
        data[0] = 27;
        data[1] = 38;
        data[2] = 3;
        data[3] = (byte) code;
        data[4] = (byte) code;
        for (int i = 5; i < data.length; i++)
            data[i] = pattern[(i - 5)];
        printByteData(data);
        return true;
    }

    /**
     * Sends DLE EOT n and waits up to about 1.5 s for the reply. Each of the four known codes
     * sends n = 1; any other code leaves n = 0. The reply, possibly empty or null, is posted with
     * the status code as "what".
     */
    public void printerRealtimeStatus(int status) {
        byte[] data = new byte[3];
        data[0] = 16;
        data[1] = 4;
        switch (status) {
            case 201:
                Log.v(TAG, "printerRealtimeStatus Handler_Realtime_PrinterStatus");
                data[2] = 1;
                break;
            case 202:
                Log.v(TAG, "printerRealtimeStatus Handler_Realtime_OfflineStatus");
                data[2] = 1;
                break;
            case 203:
                Log.v(TAG, "printerRealtimeStatus Handler_Realtime_TransmitErrorStatus");
                data[2] = 1;
                break;
            case 204:
                Log.v(TAG, "printerRealtimeStatus Handler_Realtime_PaperRollStatus");
                data[2] = 1;
                break;
        }
        if (printByteData(data) == 0) {
            byte[] temp = receive();
            Log.v(TAG, "printerRealtimeStatus temp " + temp);
            if (this.printerHandler != null) {
                this.printerHandler.obtainMessage(status, temp).sendToTarget();
            }
        } else {
            // A failed write is reported as Handler_Connect_Closed, not as a status reply.
            Log.v(TAG, "printByteData(arrayOfByte) != 0");
            if (printerHandler != null) {
                printerHandler.obtainMessage(Handler_Connect_Closed).sendToTarget();
            }
        }
    }

    /**
     * GS ! takes the width multiple in the high nibble and the height in the low one; width 1 and
     * height 2 give 1 * 16 + 2 = 18. A value outside 0 to 7 sends nothing.
     */
    public void setCharacterMultiple(int widthMultiple, int heightMultiple) {
        byte[] data = new byte[3];
        data[0] = 29;
        data[1] = 33;
        if ((widthMultiple >= 0) && (widthMultiple <= 7) && (heightMultiple >= 0) && (heightMultiple <= 7)) {
            data[2] = (byte) (widthMultiple * 16 + heightMultiple);
            printByteData(data);
        }
    }

    /**
     * GS L margin, low byte first: low 40 and high 1 give 40 + 1 * 256 = 296 dots.
     */
    public void setLeftMargin(int low, int high) {
        printByteData(new byte[]{29, 76, (byte) low, (byte) high});
    }

    /**
     * ESC ! mode byte from the PRINT_MODE bits: bold plus underline gives 8 + 128 = 136, sent as
     * byte -120.
     */
    public void setPrintModel(boolean bold, boolean doubleHeight, boolean doubleWidth, boolean underline) {
        byte[] data = new byte[3];
        data[0] = 27;
        data[1] = 33;
        int mode = 0;
        if (bold)
            mode |= 8;
        if (doubleHeight)
            mode |= 16;
        if (doubleWidth)
            mode |= 32;
        if (underline)
            mode |= 128;
        data[2] = (byte) mode;
        printByteData(data);
    }

    /**
     * Same as the four-flag overload with underline always off.
     */
    public void setPrintModel(boolean bold, boolean doubleHeight, boolean doubleWidth) {
        int mode = 0;
        if (bold)
            mode |= 8;
        if (doubleHeight)
            mode |= 16;
        if (doubleWidth)
            mode |= 32;
        byte[] data = {27, 33, (byte) mode};
        printByteData(data);
    }

    /**
     * Sends three commands: GS w module width (2 to 6, else 2), GS h height (1 to 255, else the
     * byte -94, which is 162 dots unsigned) and GS H text position (0 to 3, else 0). Nothing is
     * printed; the type is only stored, so call this before printBarCode.
     */
    public void setBarCode(int width, int height, int textPosition, byte barCodeType) {
        byte[] data = new byte[3];
        data[0] = 29;
        data[1] = 119;
        if ((width >= 2) && (width <= 6)) {
            data[2] = (byte) width;
            printByteData(data);
        } else {
            data[2] = (byte) 2;
            printByteData(data);
        }
        data[0] = 29;
        data[1] = 104;
        if ((height >= 1) && (height <= 255)) {
            data[2] = (byte) height;
            printByteData(data);
        } else {
            data[2] = (byte) -94;
            printByteData(data);
        }
        data[0] = 29;
        data[1] = 72;
        if ((textPosition >= 0) && (textPosition <= 3)) {
            data[2] = (byte) textPosition;
            printByteData(data);
        } else {
            data[2] = (byte) 0;
            printByteData(data);
        }
        // Only remembered here; printBarCode puts it in GS k and picks the encoding from it.
        this.currentBarCodeType = barCodeType;
    }

    /**
     * Builds a GS k command for the type stored by setBarCode. CODE128 gets code-set switches,
     * CODE93 a length-prefixed form, and every other type a NUL-terminated form. A null code
     * prints nothing.
     */
    public void printBarCode(String barCode) {
        if (barCode == null) {
            return;
        }
        // CODE128 payload is staged here; count tracks how many of its bytes are used.
        byte[] allz = new byte[1024];
        int length = barCode.length();
        int pos = 0;
        byte[] command;
        if (this.currentBarCodeType == BAR_CODE_TYPE_CODE128) {
            char[] chars = barCode.toCharArray();
            int count = length;
            int codeA = 0;
            int codeB = 0;
            int codeC = 0;
            int digitRun = 0;
            for (int index = 0; index < length; index++) {
                byte b = (byte) chars[index];
                // Bytes 0 to 31 are control characters and go to code set A; everything else,
                // including non-ASCII characters that cast to negative bytes, is handled as code
                // set B or C.
                if ((b < 0) || (b > 31)) {
                    if ((b >= 48) && (b <= 57)) {
                        if (codeC == 0) {
                            // code set C is used only for a run of at least nine digits
                            for (int ahead = 1; ahead < 9; ahead++) {
                                int next = index + ahead;
                                if ((next == length) || !Utils.isNum((byte) chars[next])) {
                                    digitRun = 0;
                                    break;
                                }
                                // digitRun becomes 1 only when the current character and the next
                                // eight are digits; a shorter run leaves the lookahead at 0 and
                                // keeps code set B.
                                if (ahead == 8)
                                    digitRun = 1;
                            }
                        }

                        if (digitRun != 0) {
                            if (codeC == 0) {
                                // 123 67 is the "{C" switch; the A and B switches below use "{A"
                                // (65) and "{B" (66).
                                allz[pos++] = 123;
                                allz[pos++] = 67;
                                count += 2;
                                codeA = 0;
                                codeB = 0;
                                codeC = 1;
                            }
                            if (index != length - 1) {
                                int next = index + 1;
                                byte b2 = (byte) chars[next];
                                if (Utils.isNum(b2)) {
                                    // two digits packed into one code set C byte
                                    allz[pos++] = (byte) ((b - 48) * 10 + b2 - 48);
                                    count--;
                                    index = next;
                                    continue;
                                }
                            }
                        }
                    }
                    if (codeB == 0) {
                        allz[pos++] = 123;
                        allz[pos++] = 66;
                        count += 2;
                        codeA = 0;
                        codeB = 1;
                        codeC = 0;
                    }
                    allz[pos++] = b;

                } else {
                    // A control character at index 0 always gets "{A", even though codeA already
                    // starts at 0.
                    if ((index == 0) || (codeA == 0)) {
                        allz[pos++] = 123;
                        allz[pos++] = 65;
                        count += 2;
                        codeA = 1;
                        codeB = 0;
                        codeC = 0;
                    }
                    allz[pos++] = b;
                }
            }

            command = new byte[4 + count];
            command[0] = 29;
            command[1] = 107;
            command[2] = this.currentBarCodeType;
            // The n byte counts payload bytes, code-set switches included.
            command[3] = (byte) count;
            for (int i = 0; i < count; i++)
                command[(i + 4)] = allz[i];
        } else if (this.currentBarCodeType == BAR_CODE_TYPE_CODE93) {
            // CODE93 uses the form GS k m n followed by the n data bytes.
            command = new byte[4 + length];
            command[0] = 29;
            command[1] = 107;
            command[2] = this.currentBarCodeType;
            command[3] = (byte) length;
            byte[] barCodeBytes = barCode.getBytes();
            for (int i = 0; i < length; i++)
                command[(i + 4)] = barCodeBytes[i];
        } else {
            // The remaining types use the form GS k m, then the data, then a terminating 0 byte at
            // index length + 3.
            command = new byte[4 + barCode.length()];
            command[0] = 29;
            command[1] = 107;
            command[2] = this.currentBarCodeType;
            byte[] barCodeBytes = barCode.getBytes();
            for (int i = 0; i < barCode.length(); i++)
                command[(i + 3)] = barCodeBytes[i];
            command[(length + 3)] = 0;
        }
        // Logs the whole command as two-digit hex bytes separated by spaces.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < command.length; i++) {
            String str = Integer.toHexString(command[i] & 0xFF);
            if (str.length() == 1)
                str = "0" + str;
            buffer.append(str + " ");
        }
        Log.v(TAG, "bar code command is : " + buffer.toString());
        printByteData(command);
    }

    /**
     * Stores the title parts for printTitle; a logo wider than 200 pixels is replaced by
     * Utils.compressBitmap(logo, 100), and a null logo clears the stored one.
     */
    public void setTitle(String companyTitle, String companySubTitle, Bitmap companyLogo) {
        this.companyTitle = companyTitle;
        this.companySubTitle = companySubTitle;
        if (companyLogo != null) {
            if (companyLogo.getWidth() > 200) {
                this.companyLogo = Utils.compressBitmap(companyLogo, 100);
                return;
            }
            this.companyLogo = companyLogo;
        } else {
            this.companyLogo = null;
        }
    }

    /**
     * Renders the logo, title and subtitle onto a PrintGraphics canvas sized for currentPrintType
     * and prints that canvas as one image. Nothing is printed when all three are null.
     */
    public void printTitle() {
        if ((this.companyTitle == null) && (this.companySubTitle == null) && (this.companyLogo == null))
            return;
        PrintGraphics graphics = new PrintGraphics();
        graphics.init(getCurrentPrintType());
        float titleWidth = 0.0F;
        if (this.companyTitle != null) {
            int textSize = 40;
            titleWidth = this.companyTitle.length() * graphics.getCharacterWidth(textSize);
            // shrink the text until title and logo fit in one line
            while (titleWidth > graphics.getWidth() - (this.companyLogo == null ? 0 : this.companyLogo.getWidth())) {
                // The loop measures the current size, then decrements. From 40, if size 38 is the
                // first that fits, the loop exits with textSize 37, so the title is drawn one step
                // smaller than the size titleWidth was measured at.
                titleWidth = this.companyTitle.length() * graphics.getCharacterWidth(textSize);
                textSize--;
            }
            graphics.setTextSize(textSize);
        }
        if (this.companyLogo != null) {
            Log.v(TAG, "companyLogo.getWidth() is :" + this.companyLogo.getWidth() + "companyLogo.getHeight() is : " + this.companyLogo.getHeight());
            if (this.companyTitle != null) {
                // Logo and title are centred together as one block: the logo at the left edge of
                // the block, the title 5 pixels after it, with its baseline 5 pixels below the
                // logo height.
                graphics.drawImage((graphics.getWidth() - this.companyLogo.getWidth() - titleWidth) / 2.0F, 10.0F, this.companyLogo);
                graphics.drawText((graphics.getWidth() - this.companyLogo.getWidth() - titleWidth) / 2.0F + this.companyLogo.getWidth() + 5, 5 + this.companyLogo.getHeight(), this.companyTitle);
            } else {
                // Logo alone is centred at the top.
                graphics.drawImage((graphics.getWidth() - this.companyLogo.getWidth()) / 2, 0.0F, this.companyLogo);
            }
        } else if (this.companyTitle != null) {
            graphics.drawText((graphics.getWidth() - titleWidth) / 2.0F, 40.0F, this.companyTitle);
        }
        if (this.companySubTitle != null) {
            int textSize = 25;
            // Same shrink loop as the title, starting at size 25 and fitting the full canvas
            // width.
            float subTitleWidth = this.companySubTitle.length() * graphics.getCharacterWidth(textSize);
            while (subTitleWidth > graphics.getWidth()) {
                subTitleWidth = this.companySubTitle.length() * graphics.getCharacterWidth(textSize);
                textSize--;
            }
            graphics.setTextSize(textSize);
            // The subtitle sits at y 75 without a logo, otherwise 35 pixels below the logo height.
            graphics.drawText((graphics.getWidth() - subTitleWidth) / 2.0F, this.companyLogo == null ? 75.0F : 35 + this.companyLogo.getHeight(), this.companySubTitle);
        }
        // The canvas goes through printImage(Bitmap), so the model decides between Utils'
        // conversion and printDraw.
        printImage(graphics.getCanvasImage());
    }

    /**
     * Sets font 16, a 2-by-2 multiple, smoothing on and centre alignment, prints the text, then
     * sets all four back to 0 so later text is not affected. The flag is not read.
     */
    public void printTextForStar(String text, boolean flag) {
        selectFont((byte) 16);
        toggleMultiplyWideHigh((byte) 2, (byte) 2);
        toggleTextSmoothing((byte) 1);
        setPositionAlignment((byte) 1);
        printText(text);
        selectFont((byte) 0);
        toggleMultiplyWideHigh((byte) 0, (byte) 0);
        toggleTextSmoothing((byte) 0);
        setPositionAlignment((byte) 0);
    }

    public void printTicketNo(String ticketNo, boolean flag) {
        if (ticketNo != null)
            printTextForStar(ticketNo, flag);
    }

    /**
     * Prints each row string of the table, split into columns by its regular expression, between
     * optional separator lines. Wide or multi-line cells continue on extra printed lines.
     */
    public void printTable(Table table) {
        if (table == null)
            return;
        this.tableReg = table.getRegularExpression();
        this.tableData = table.getTableData();
        this.tableColWidth = table.getColumnWidth();
        if (table.hasSeparator()) {
            if (this.currentPrintType == PrinterType.T9)
                printText(this.separator_T9);
            else
                printText(this.separator_T3);
        }
        for (int j = 0; j < this.tableData.size(); j++) {
            this.tableLine = ((String) this.tableData.get(j)).split(this.tableReg);
            // Clearing the overflow map per row keeps one row's leftover text out of the next row.
            this.unPrintColumnMap = null;
            printTableLine(this.tableLine);
        }
        if (table.hasSeparator()) {
            if (this.currentPrintType == PrinterType.T9)
                printText(this.separator_T9);
            else
                printText(this.separator_T3);
        }
    }

    /**
     * Pads each column to its width and prints the row. The first column whose text holds a
     * newline or is too wide is cut; its rest goes into unPrintColumnMap, the shortened row is
     * printed by recursion, and printNewLine then prints the saved rests as the next line.
     */
    private void printTableLine(String[] columns) {
        StringBuffer buffer = new StringBuffer();
        for (int j = 0; j < columns.length; j++) {
            // Trims and cuts the caller's array in place, which the recursive call relies on.
            columns[j] = columns[j].trim();
            int newLineIndex = columns[j].indexOf("\n");
            if (newLineIndex != -1) {
                // the rest after the line break goes to the next printed line
                if (this.unPrintColumnMap == null) {
                    this.unPrintColumnMap = new HashMap<Integer, String>();
                }
                this.unPrintColumnMap.put(Integer.valueOf(j), columns[j].substring(newLineIndex + 1));
                columns[j] = columns[j].substring(0, newLineIndex);
                // The recursive call may cut further columns and add them to the map; the
                // innermost printNewLine prints all saved rests together and sets the map to null,
                // so outer printNewLine calls do nothing.
                printTableLine(columns);
                printNewLine(columns);
                return;
            }
            int characterLength = Utils.getStringCharacterLength(columns[j]);
            int columnWidth = 8;
            if (j < this.tableColWidth.length)
                columnWidth = this.tableColWidth[j];
            if (characterLength > columnWidth) {
                // text wider than the column is wrapped to the next printed line
                int subLength = Utils.getSubLength(columns[j], columnWidth);
                if (this.unPrintColumnMap == null) {
                    this.unPrintColumnMap = new HashMap<Integer, String>();
                }
                this.unPrintColumnMap.put(Integer.valueOf(j), columns[j].substring(subLength, columns[j].length()));
                columns[j] = columns[j].substring(0, subLength);
                printTableLine(columns);
                printNewLine(columns);
                return;
            }
            // The first column is left-aligned and the others right-aligned: with widths [10, 6],
            // "Tea" and "2.50" give "Tea" plus 7 spaces, then 2 spaces and "2.50".
            if (j == 0) {
                buffer.append(columns[j]);
                for (int k = 0; k < columnWidth - characterLength; k++) {
                    buffer.append(" ");
                }
            } else {
                for (int k = 0; k < columnWidth - characterLength; k++) {
                    buffer.append(" ");
                }
                buffer.append(columns[j]);
            }
        }
        this.printText(buffer.toString() + "\n");
    }

    /**
     * Builds the continuation line from the saved rests; a rest whose column index is not below
     * the array length is dropped.
     */
    private void printNewLine(String[] columns) {
        if ((this.unPrintColumnMap != null) && (this.unPrintColumnMap.size() > 0)) {
            String[] nextColumns = new String[columns.length];
            for (Map.Entry entry : (Set<Map.Entry>) this.unPrintColumnMap.entrySet()) {
                Integer key = (Integer) entry.getKey();
                String value = (String) entry.getValue();
                if (key.intValue() < columns.length)
                    nextColumns[key.intValue()] = value;
            }
            this.unPrintColumnMap = null;
            for (int i = 0; i < nextColumns.length; i++) {
                // Null or empty cells become one space so padding still keeps the columns aligned.
                if ((nextColumns[i] == null) || (nextColumns[i] == ""))
                    nextColumns[i] = " ";
            }
            // The continuation line goes through printTableLine, so it can wrap again.
            this.printTableLine(nextColumns);
        }
    }

    /**
     * Only fonts 0, 1 and 16 are sent; any other value is ignored.
     */
    public void selectFont(byte font) {
        if ((font != 0) && (font != 1) && (font != 16))
            return;
        printByteData(new byte[]{27, 30, 70, font});
    }

    /**
     * The two multiples go out unchecked, as given.
     */
    public void toggleMultiplyWideHigh(byte wide, byte high) {
        printByteData(new byte[]{27, 105, wide, high});
    }

    public void toggleTextSmoothing(byte smoothing) {
        printByteData(new byte[]{27, 29, 98, smoothing});
    }

    public void setPositionAlignment(byte alignment) {
        printByteData(new byte[]{27, 29, 97, alignment});
    }

    /**
     * Sends ESC d with the mode byte as given.
     */
    public void cutPaper(byte mode) {
        printByteData(new byte[]{27, 100, mode});
    }

    /**
     * Sends a fixed six-byte prefix, the code's bytes in the default charset, then 30 as the
     * terminator; barCode must not be null.
     */
    public void printBarcodeStar(String barCode) {
        byte[] data = new byte[7 + barCode.getBytes().length];
        data[0] = 27;
        data[1] = 98;
        data[2] = 4;
        data[3] = 2;
        data[4] = 3;
        data[5] = 80;
        for (int i = 6; i < data.length - 1; i++)
            data[i] = barCode.getBytes()[(i - 6)];
        data[(-1 + data.length)] = 30;
        printByteData(data);
    }

    /**
     * Sends ESC K 1, then the bitmap's row byte count cast to a byte, then the bitmap compressed
     * as PNG.
     */
    public void printLogo(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] imageBytes = stream.toByteArray();
        byte[] data = new byte[4 + imageBytes.length];
        data[0] = 27;
        data[1] = 75;
        data[2] = 1;
        data[3] = (byte) bitmap.getRowBytes();
        for (int i = 4; i < data.length; i++)
            data[i] = imageBytes[(i - 4)];
        printByteData(data);
    }
}
