/*
 * Drives a Bluetooth magnetic-stripe reader through the BBPOS device controller and hands swiped,
 * encrypted track data to the callback inherited from CardSwiperFactory. connect() goes straight
 * to the last saved reader address, or scans when none is saved. onBTConnected saves that address
 * and arms a swipe-only card check, and each check result re-arms it again. The inherited
 * connecting flag and the connected and scanStarted flags are shared between public calls and
 * controller callbacks; onError and onBTDisconnected loop back into connect(). Only a handful of
 * the listener methods act; the rest are empty.
 */
package k2m.koli.utils.cardswiper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.AccountSelectionResult;
import com.bbpos.bbdevice.BBDeviceController.AudioAutoConfigError;
import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatus;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatusTone;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.SessionError;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.VASResult;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import k2m.koli.utils.SharedPreferencesUtils;

public class ACBTCardSwiper extends CardSwiperFactory implements BBDeviceControllerListener {

    public static final String TAG = ACBTCardSwiper.class.getSimpleName();

    /**
     * Keys read from the decodeData table that the controller returns for a magnetic-stripe swipe.
     */
    private static final String TRACK1_KEY = "encTrack1";
    private static final String TRACK2_KEY = "encTrack2";
    private static final String KSN_KEY = "ksn";

    private Context mContext;
    private BBDeviceController controller;
    /**
     * Guards startBTScan and stopBTScan so a scan is started only when none is running and stopped
     * only when one is.
     */
    private boolean scanStarted = false;
    /**
     * Set true by onBTConnected or onWaitingForCard; cleared by disconnect() and
     * onBTDisconnected().
     */
    private boolean connected = false;

    /**
     * The controller is created here with this object as its listener. The reconnect argument sets
     * forceReconnect, which onBTDisconnected checks before reconnecting.
     */
    public ACBTCardSwiper(Context context, boolean reconnect) {
        super();

        connecting = false;
        forceReconnect = reconnect;
        mContext = context;
        controller = BBDeviceController.getInstance(context, this);
        BBDeviceController.setDebugLogEnabled(true);
    }

    /**
     * Connects by MAC address. The outcome arrives later through onBTConnected, or through onError
     * on failure.
     */
    private void connectToDevice(String address) {
        if (controller == null) return;

        connecting = true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(address);
        controller.connectBT(bluetoothDevice);
    }

    /**
     * Sets connecting even when a scan is already running. The String array and 120 are passed
     * straight to startBTScan, and found devices arrive at onBTReturnScanResults.
     */
    private void startBtScan() {
        if (controller == null) return;

        connecting = true;
        if (!scanStarted) {
            scanStarted = true;
            controller.startBTScan(new String[]{"CHB"}, 120);
        }
    }

    private void stopBtScan() {
        if (controller == null) return;

        // connecting is cleared whether or not a scan was running.
        connecting = false;
        if (scanStarted) {
            scanStarted = false;
            controller.stopBTScan();
        }
    }

    /**
     * Asks the reader to wait for a swipe only, with a timeout of 120. onWaitingForCard fires when
     * it is ready, and onReturnCheckCardResult or onError reports the outcome.
     */
    private void startSwipe() {
        Hashtable<String, Object> tableCheck = new Hashtable();
        tableCheck.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
        tableCheck.put("checkCardTimeout", 120);
        if (controller != null) {
            controller.checkCard(tableCheck);
        }
    }

    @Override
    public void connect() {
        if (connected) {
            if (!connecting && controller != null)
                startSwipe();
            else if (controller == null) {
                connected = false;
                connecting = false;
                connect();
            }
            return;
        } else if (connecting) {
            if (controller == null) {
                connected = false;
                connecting = false;
                connect();
            }
            return;
        }

        // Only true after disconnect() has released the controller, or if the constructor failed
        // to get one.
        if (controller == null) {
            try {
                controller = BBDeviceController.getInstance(mContext, this);
            } catch (Exception e) {
                e.printStackTrace();
                if (controller == null) {
                    // The retry first gives the calling thread a Looper. Looper.prepare throws if
                    // the thread already has one, and that exception is caught below.
                    try {
                        Looper.prepare();
                        controller = BBDeviceController.getInstance(mContext, this);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            BBDeviceController.setDebugLogEnabled(true);
        }
        // A saved address means a direct connect; a null or empty one means a scan. On a first run
        // with nothing saved, the scan connects to the first reader found. onBTConnected saves its
        // MAC, so the next connect() goes direct.
        if (!connected && !connecting) {
            String address = SharedPreferencesUtils.readLastBtSwiperMac(mContext);
            connecting = true;
            if (TextUtils.isEmpty(address)) {
                startBtScan();
            } else {
                connectToDevice(address);
            }
        }
    }

    @Override
    public void disconnect() {
        // Flags are reset first, so a later connect() starts a fresh attempt.
        connecting = false;
        connected = false;
        if (controller != null) {
            // The scan is stopped before release because stopBtScan needs the controller. The
            // field is then nulled so the next connect() gets a new instance.
            stopBtScan();
            controller.releaseBBDeviceController();
            controller = null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void onWaitingForCard(CheckCardMode checkCardMode) {
        // The reader is armed, which also proves the link is up, so the state is set to connected
        // and idle.
        connecting = false;
        connected = true;
        if (getCallback() != null) {
            getCallback().onReadyToSwipe();
        }
    }

    /**
     * No action is taken when a scan stops or times out; only onBTReturnScanResults acts on a
     * scan.
     */
    @Override
    public void onBTScanStopped() {

    }

    @Override
    public void onBTScanTimeout() {

    }

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> devices) {
        // The scan is stopped first, which also clears connecting. An empty or null list therefore
        // leaves the swiper idle and not connected.
        stopBtScan();
        if (controller == null || devices == null || devices.size() <= 0) return;
        // Only the first device found is used, even when several readers answer.
        controller.connectBT(devices.get(0));
    }

    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {
        // The saved address lets the next connect() skip scanning.
        SharedPreferencesUtils.writeLastBtSwipeMac(mContext, bluetoothDevice.getAddress());
        connecting = false;
        connected = true;
        startSwipe();
    }

    @Override
    public void onBTDisconnected() {
        // connecting is not touched here. With forceReconnect, connect() reconnects only if
        // connecting is already false, as it is after a normal onBTConnected.
        connected = false;
        if (getCallback() != null) {
            getCallback().onSwiperDisconnected();
        }
        if (forceReconnect) connect();
    }

    @Override
    public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        Log.v(TAG, "onReturnCheckCardResult " + checkCardResult);
        // A successful swipe builds the track model. With a callback, the swipe is not re-armed
        // here; a later connect() call does that because connected is true and connecting false.
        // Without a callback, the swipe is re-armed at once.
        if (checkCardResult == CheckCardResult.MSR) {

            // The value under the ksn key is passed as both the third and the fourth argument.
            CreditCardTrackDataModel trackDataModel = new CreditCardTrackDataModel(
                    decodeData.get(TRACK1_KEY),
                    decodeData.get(TRACK2_KEY),
                    decodeData.get(KSN_KEY),
                    decodeData.get(KSN_KEY)
            );
            if (getCallback() != null) {
                getCallback().onReceivedData(trackDataModel);
            } else {
                startSwipe();
            }
        } else if (checkCardResult == CheckCardResult.NO_CARD) {
            if (controller != null) {
                startSwipe();
            }
        } else {
            if (getCallback() != null) {
                getCallback().onFailedSwipe();
            }
            if (controller != null) {
                startSwipe();
            }
        }
    }

    /**
     * Barcode data is ignored.
     */
    @Override
    public void onReturnBarcode(String s) {

    }

    @Override
    public void onError(Error error, String s) {
        // Clearing connecting first lets the connect() calls below run past their early return.
        // Errors that arrive after disconnect() has nulled the controller are dropped.
        connecting = false;
        if (controller == null) return;

        // A timeout or Bluetooth start failure: before connecting, the scan is stopped and the
        // connection retried; once connected, it means the swipe wait ran out, so the swipe is
        // re-armed.
        if (error == Error.TIMEOUT || error == Error.FAIL_TO_START_BT) {
            if (!connected) {
                stopBtScan();
                connect();
            } else {
                startSwipe();
            }
        } else if (error == Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
            if (!connected) {
                disconnect();
                connect();
            }
        } else {
            // Any other error before connecting stops the scan and retries. When connected,
            // connect() re-arms the swipe because connecting is now false.
            if (!connected) {
                stopBtScan();
            }
            connect();
        }
    }

    /**
     * Audio-jack, USB, serial, power and print events do not apply to a Bluetooth swipe reader, so
     * these handlers do nothing.
     */
    @Override
    public void onAudioAutoConfigProgressUpdate(double v) {

    }

    @Override
    public void onAudioAutoConfigCompleted(boolean b, String s) {

    }

    @Override
    public void onAudioAutoConfigError(AudioAutoConfigError audioAutoConfigError) {

    }

    @Override
    public void onBatteryLow(BatteryStatus batteryStatus) {

    }

    @Override
    public void onAudioDevicePlugged() {

    }

    @Override
    public void onAudioDeviceUnplugged() {

    }

    @Override
    public void onEnterStandbyMode() {

    }

    @Override
    public void onDeviceHere(boolean b) {

    }

    @Override
    public void onPowerDown() {

    }

    @Override
    public void onDeviceReset() {

    }

    @Override
    public void onUsbConnected() {

    }

    @Override
    public void onUsbDisconnected() {

    }

    @Override
    public void onSerialConnected() {

    }

    @Override
    public void onSerialDisconnected() {

    }

    @Override
    public void onNoAudioDeviceDetected() {

    }

    @Override
    public void onPrintDataCancelled() {

    }

    @Override
    public void onPrintDataEnd() {

    }

    @Override
    public void onBarcodeReaderConnected() {

    }

    @Override
    public void onBarcodeReaderDisconnected() {

    }

    /**
     * EMV, PIN, amount and terminal-setting callbacks follow card modes other than SWIPE.
     * startSwipe only requests SWIPE, so these stay empty.
     */
    @Override
    public void onRequestOnlineProcess(String s) {

    }

    @Override
    public void onSessionInitialized() {

    }

    @Override
    public void onReturnCancelCheckCardResult(boolean b) {

    }

    @Override
    public void onReturnAmountConfirmResult(boolean b) {

    }

    @Override
    public void onReturnEmvCardNumber(boolean b, String s) {

    }

    @Override
    public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String s) {

    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> arrayList) {

    }

    @Override
    public void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data) {

    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onSessionError(SessionError sessionError, String s) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {

    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {

    }

    @Override
    public void onReturnEmvReport(String s) {

    }

    @Override
    public void onRequestSetAmount() {

    }

    @Override
    public void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone) {

    }

    @Override
    public void onReturnReversalData(String s) {

    }

    @Override
    public void onReturnUpdateCAPKResult(boolean b) {

    }

    @Override
    public void onRequestPrintData(int i, boolean b) {

    }

    @Override
    public void onReturnPrintResult(PrintResult printResult) {

    }

    @Override
    public void onReturnTransactionResult(TransactionResult transactionResult) {

    }

    @Override
    public void onWaitingReprintOrPrintNext() {

    }

    @Override
    public void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnEnableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnDisableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

    }

    @Override
    public void onRequestClearDisplay() {

    }

    @Override
    public void onRequestFinalConfirm() {

    }

    @Override
    public void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus) {

    }

    @Override
    public void onPowerButtonPressed() {

    }

    @Override
    public void onReturnReadTerminalSettingResult(TerminalSettingStatus terminalSettingStatus, String s) {

    }

    @Override
    public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean b) {

    }

    @Override
    public void onRequestTerminalTime() {

    }

    @Override
    public void onReturnAccountSelectionResult(AccountSelectionResult accountSelectionResult, int i) {

    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean b) {

    }

    @Override
    public void onRequestDisplayText(DisplayText displayText) {

    }

    @Override
    public void onReturnControlLEDResult(boolean b, String s) {

    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> hashtable) {

    }

    /**
     * CAPK, AID and report callbacks answer queries that this class never makes.
     */
    @Override
    public void onReturnCAPKList(List<CAPK> list) {

    }

    @Override
    public void onReturnCAPKLocation(String s) {

    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {

    }

    @Override
    public void onReturnAmount(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onRequestStartEmv() {

    }

    @Override
    public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnBatchData(String s) {

    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {

    }

    @Override
    public void onReturnVasResult(VASResult vasResult, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, TerminalSettingStatus> hashtable) {

    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, TerminalSettingStatus> hashtable) {

    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> hashtable) {

    }

    /**
     * PIN-entry and display requests are also left unhandled, since no flow here asks the reader
     * for a PIN.
     */
    @Override
    public void onRequestPinEntry(PinEntrySource pinEntrySource) {

    }

    @Override
    public void onRequestDisplayAsterisk(int i) {

    }
}
