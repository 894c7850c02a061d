/*
 * Stand-in for the BBPOS BBDevice SDK (vendor library, not served by any registry); it is not
 * that SDK. It holds only the members ACBTCardSwiper and ACJackCardSwiper call. There is no
 * reader behind it: Bluetooth scans and connections, audio-jack detection and card checks start
 * nothing and never call back by themselves. A swipe reaches the app only when a test calls
 * deliverSwipe(...), which hands it to the listener of the current controller.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {

    public enum CheckCardMode { SWIPE }

    public enum CheckCardResult { MSR, NO_CARD }

    public enum Error {
        TIMEOUT, FAIL_TO_START_BT, FAIL_TO_START_AUDIO, INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        COMM_LINK_UNINITIALIZED, DEVICE_BUSY, VOLUME_WARNING_NOT_ACCEPTED
    }

    // Types that only appear in listener signatures; no value of them is ever produced here.
    public enum AccountSelectionResult { }
    public enum AudioAutoConfigError { }
    public enum BatteryStatus { }
    public enum ContactlessStatus { }
    public enum ContactlessStatusTone { }
    public enum DisplayText { }
    public enum NfcDetectCardResult { }
    public enum PhoneEntryResult { }
    public enum PinEntryResult { }
    public enum PinEntrySource { }
    public enum PrintResult { }
    public enum SessionError { }
    public enum TerminalSettingStatus { }
    public enum TransactionResult { }
    public enum VASResult { }

    public interface BBDeviceControllerListener {
        void onWaitingForCard(CheckCardMode a0);
        void onBTScanStopped();
        void onBTScanTimeout();
        void onBTReturnScanResults(List<BluetoothDevice> a0);
        void onBTConnected(BluetoothDevice a0);
        void onBTDisconnected();
        void onReturnCheckCardResult(CheckCardResult a0, Hashtable<String, String> a1);
        void onReturnBarcode(String a0);
        void onError(Error a0, String a1);
        void onAudioAutoConfigProgressUpdate(double a0);
        void onAudioAutoConfigCompleted(boolean a0, String a1);
        void onAudioAutoConfigError(AudioAutoConfigError a0);
        void onBatteryLow(BatteryStatus a0);
        void onAudioDevicePlugged();
        void onAudioDeviceUnplugged();
        void onEnterStandbyMode();
        void onDeviceHere(boolean a0);
        void onPowerDown();
        void onDeviceReset();
        void onUsbConnected();
        void onUsbDisconnected();
        void onSerialConnected();
        void onSerialDisconnected();
        void onNoAudioDeviceDetected();
        void onPrintDataCancelled();
        void onPrintDataEnd();
        void onBarcodeReaderConnected();
        void onBarcodeReaderDisconnected();
        void onRequestOnlineProcess(String a0);
        void onSessionInitialized();
        void onReturnCancelCheckCardResult(boolean a0);
        void onReturnAmountConfirmResult(boolean a0);
        void onReturnEmvCardNumber(boolean a0, String a1);
        void onReturnPhoneNumber(PhoneEntryResult a0, String a1);
        void onReturnDeviceInfo(Hashtable<String, String> a0);
        void onRequestSelectApplication(ArrayList<String> a0);
        void onReturnNfcDetectCardResult(NfcDetectCardResult a0, Hashtable<String, Object> a1);
        void onReturnNfcDataExchangeResult(boolean a0, Hashtable<String, String> a1);
        void onSessionError(SessionError a0, String a1);
        void onReturnPowerOffIccResult(boolean a0);
        void onReturnEmvCardDataResult(boolean a0, String a1);
        void onReturnEmvReport(String a0);
        void onRequestSetAmount();
        void onRequestProduceAudioTone(ContactlessStatusTone a0);
        void onReturnReversalData(String a0);
        void onReturnUpdateCAPKResult(boolean a0);
        void onRequestPrintData(int a0, boolean a1);
        void onReturnPrintResult(PrintResult a0);
        void onReturnTransactionResult(TransactionResult a0);
        void onWaitingReprintOrPrintNext();
        void onReturnApduResult(boolean a0, Hashtable<String, Object> a1);
        void onReturnEnableInputAmountResult(boolean a0);
        void onReturnDisableInputAmountResult(boolean a0);
        void onReturnPowerOnIccResult(boolean a0, String a1, String a2, int a3);
        void onRequestClearDisplay();
        void onRequestFinalConfirm();
        void onRequestDisplayLEDIndicator(ContactlessStatus a0);
        void onPowerButtonPressed();
        void onReturnReadTerminalSettingResult(TerminalSettingStatus a0, String a1);
        void onReturnEncryptDataResult(boolean a0, Hashtable<String, String> a1);
        void onReturnDisableAccountSelectionResult(boolean a0);
        void onRequestTerminalTime();
        void onReturnAccountSelectionResult(AccountSelectionResult a0, int a1);
        void onReturnReadWiFiSettingsResult(boolean a0, Hashtable<String, Object> a1);
        void onReturnReadGprsSettingsResult(boolean a0, Hashtable<String, Object> a1);
        void onReturnEnableAccountSelectionResult(boolean a0);
        void onRequestDisplayText(DisplayText a0);
        void onReturnControlLEDResult(boolean a0, String a1);
        void onReturnEmvReportList(Hashtable<String, String> a0);
        void onReturnCAPKList(List<CAPK> a0);
        void onReturnCAPKLocation(String a0);
        void onReturnCAPKDetail(CAPK a0);
        void onReturnAmount(Hashtable<String, String> a0);
        void onReturnReadAIDResult(Hashtable<String, Object> a0);
        void onRequestStartEmv();
        void onReturnEncryptPinResult(boolean a0, Hashtable<String, String> a1);
        void onReturnBatchData(String a0);
        void onReturnInjectSessionKeyResult(boolean a0, Hashtable<String, String> a1);
        void onReturnPinEntryResult(PinEntryResult a0, Hashtable<String, String> a1);
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus a0);
        void onReturnVasResult(VASResult a0, Hashtable<String, Object> a1);
        void onReturnUpdateGprsSettingsResult(boolean a0, Hashtable<String, TerminalSettingStatus> a1);
        void onReturnUpdateWiFiSettingsResult(boolean a0, Hashtable<String, TerminalSettingStatus> a1);
        void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> a0);
        void onRequestPinEntry(PinEntrySource a0);
        void onRequestDisplayAsterisk(int a0);
    }

    private static BBDeviceController instance;

    private final BBDeviceControllerListener listener;

    private BBDeviceController(BBDeviceControllerListener listener) {
        this.listener = listener;
    }

    /** The controller; a new listener replaces the previous one. */
    public static synchronized BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
        if (instance == null || instance.listener != listener) {
            instance = new BBDeviceController(listener);
        }
        return instance;
    }

    public static void setDebugLogEnabled(boolean enabled) {
    }

    /**
     * Test hook: a card swiped through the reader. Calls onReturnCheckCardResult(MSR, data) of the
     * current controller's listener with the keys "encTrack1", "encTrack2" and "ksn" (null values
     * are left out). Returns false when no controller is in use.
     */
    public static boolean deliverSwipe(String encTrack1, String encTrack2, String ksn) {
        BBDeviceController controller;
        synchronized (BBDeviceController.class) {
            controller = instance;
        }
        if (controller == null) {
            return false;
        }
        Hashtable<String, String> data = new Hashtable<String, String>();
        if (encTrack1 != null) data.put("encTrack1", encTrack1);
        if (encTrack2 != null) data.put("encTrack2", encTrack2);
        if (ksn != null) data.put("ksn", ksn);
        controller.listener.onReturnCheckCardResult(CheckCardResult.MSR, data);
        return true;
    }

    /** Waits for a card in the given mode; only deliverSwipe supplies one. */
    public void checkCard(Hashtable<String, Object> options) {
    }

    public void connectBT(BluetoothDevice device) {
    }

    public void startBTScan(String[] deviceNames, int timeoutSeconds) {
    }

    public void stopBTScan() {
    }

    public void startAudio() {
    }

    public void stopAudio() {
    }

    public void startAudioAutoConfig() {
    }

    public void setDetectAudioDevicePlugged(boolean detect) {
    }

    public void releaseBBDeviceController() {
        synchronized (BBDeviceController.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
