/*
 * Drives an audio-jack card reader through BBDeviceController in swipe-only mode and reports
 * results to a CardSwiperCallback. The controller delivers plug events, errors and card results
 * through the listener methods here, and these move the shared connecting, connected and
 * devicePlugged flags. A plug event starts audio and a check-card request, onWaitingForCard marks
 * the reader connected, and each card result either hands track data to the callback or re-arms
 * the swipe. onError recovers by restarting audio, running audio auto-configuration, or releasing
 * and re-creating the controller. disconnect releases the controller and sets it to null, and the
 * callbacks check for null before using it.
 */
package k2m.koli.utils.cardswiper;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ACJackCardSwiper extends CardSwiperFactory implements BBDeviceController.BBDeviceControllerListener {

    public static final String TAG = ACJackCardSwiper.class.getSimpleName();
    /**
     * Keys read from the decodeData table that the controller passes to onReturnCheckCardResult
     * after a magnetic swipe.
     */
    private static final String TRACK1_KEY = "encTrack1";
    private static final String TRACK2_KEY = "encTrack2";
    private static final String KSN_KEY = "ksn";
    /**
     * Set by the plug and unplug callbacks; connect starts audio only when this is true and
     * otherwise waits for onAudioDevicePlugged.
     */
    private boolean devicePlugged;
    private Context context;
    /**
     * Null after disconnect until connect re-creates it; the callbacks test for null so that
     * events arriving after release do not reach a released controller.
     */
    private BBDeviceController controller;
    /**
     * True from onWaitingForCard until disconnect or unplug; it decides whether connect re-arms a
     * swipe or starts a new connection.
     */
    private boolean connected;

    public ACJackCardSwiper(Context context) {
        this.context = context;
        // Registers this object as the listener, so every controller event arrives through the
        // callback methods below.
        this.controller = BBDeviceController.getInstance(context, this);

        BBDeviceController.setDebugLogEnabled(true);

        // Plug detection fires onAudioDevicePlugged and onAudioDeviceUnplugged, and those two
        // events drive the rest of the connection.
        controller.setDetectAudioDevicePlugged(true);
    }

    @Override
    public void connect() {
        // There are three cases: when idle it starts a connection, when connected it re-arms the
        // swipe, and while connecting it does nothing, so an attempt in progress is not started
        // twice.
        if (!connected && !connecting) {
            connecting = true;

            // controller is null after disconnect, so a later connect re-creates it the same way
            // the constructor does.
            if (controller == null) {
                this.controller = BBDeviceController.getInstance(context, this);

                BBDeviceController.setDebugLogEnabled(true);

                controller.setDetectAudioDevicePlugged(true);
            }

            // If nothing is plugged in yet, connecting stays true and the connection continues
            // from onAudioDevicePlugged.
            if (devicePlugged)
                controller.startAudio();

        } else if(!connecting) {
            startSwipe();
        }


    }

    /**
     * Requests one swipe-only card check with a timeout of 120. The outcome comes back through the
     * listener methods, and each of them decides whether to re-arm.
     */
    private void startSwipe() {
        Hashtable<String, Object> optionHash = new Hashtable<String, Object>();
        optionHash.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
        optionHash.put("checkCardTimeout", 120);
        controller.checkCard(optionHash);
    }

    @Override
    public void disconnect() {
        // The flags are cleared before release so that isConnected reads false at once, and
        // stopAudio runs before releaseBBDeviceController.
        devicePlugged = false;
        connecting = false;
        connected = false;

        if(controller != null) {
            controller.stopAudio();
            controller.releaseBBDeviceController();
            controller = null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    // BBController Callback
    @Override
    public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
        // The reader counts as connected only once it is waiting for a card, not when audio
        // starts.
        connecting = false;
        connected = true;

        if(getCallback() != null) {
            getCallback().onReadyToSwipe();
        }
    }

    @Override
    public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
        Log.v(TAG, "onReturnCheckCardResult "+checkCardResult);

        // MSR is a successful magnetic read, and the encrypted tracks and KSN are wrapped and
        // handed over. When a callback is set, the swipe is not re-armed here; the next connect
        // call re-arms it because connected is true. When no callback is set, the swipe is
        // re-armed at once so the reader keeps listening.
        if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
            CreditCardTrackDataModel dataModel = new CreditCardTrackDataModel(
                    decodeData.get(TRACK1_KEY),
                    decodeData.get(TRACK2_KEY),
                    decodeData.get(KSN_KEY),
                    decodeData.get(KSN_KEY)
            );

            if(getCallback() != null) {
                getCallback().onReceivedData(dataModel);
            } else {
                startSwipe();
            }
        } else if (checkCardResult == BBDeviceController.CheckCardResult.NO_CARD) {
            // NO_CARD re-arms without telling the callback; the null check skips this when
            // disconnect has already run.
            if(controller != null)
                startSwipe();
        } else {
            // Any other result counts as a failed swipe: the callback is told and the swipe is
            // re-armed.
            if(getCallback() != null) {
                getCallback().onFailedSwipe();
            }

            if(controller != null)
                startSwipe();
        }
    }

    @Override
    public void onAudioDevicePlugged() {
        devicePlugged = true;

        // A null controller means disconnect has run; in that case a plug event only records
        // devicePlugged until connect re-creates the controller.
        if(controller != null) {
            controller.startAudio();
            startSwipe();
        }
    }

    @Override
    public void onAudioDeviceUnplugged() {
        // The controller is kept, so a later plug event restarts audio and the swipe without a
        // connect call.
        devicePlugged = false;
        connecting = false;
        connected = false;

        if(getCallback() != null)
            getCallback().onSwiperDisconnected();
    }

    @Override
    public void onError(BBDeviceController.Error errorState, String errorMessage) {
        // Cleared first; only the branches that restart something set it back to true, so an
        // ignored error leaves the swiper idle.
        connecting = false;

        if(controller == null) {
            return;
        }

        // When audio fails to start, auto-configuration runs instead, and
        // onAudioAutoConfigCompleted saves its result.
        if (errorState == BBDeviceController.Error.FAIL_TO_START_AUDIO) {
            connecting = false;
            controller.stopAudio();
            controller.startAudioAutoConfig();

        } else if (errorState == BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED) {
            // When the volume warning is declined, the controller is released and re-created with
            // plug detection, and connecting stays true while the new instance starts.
            connecting = true;
            controller.stopAudio();
            controller.releaseBBDeviceController();
            controller = BBDeviceController.getInstance(context, this);
            controller.setDetectAudioDevicePlugged(true);

        } else if (errorState == BBDeviceController.Error.TIMEOUT) {

            // A timeout before the first onWaitingForCard restarts audio. A timeout after it means
            // the check-card wait ran out, so only the swipe is re-armed.
            if(!connected) {
                connecting = true;
                controller.stopAudio();
                controller.startAudio();
            } else {
                startSwipe();
            }

        } else if (errorState == BBDeviceController.Error.DEVICE_BUSY) {
            // Device busy recovers the same way as the volume warning, by releasing and
            // re-creating the controller.
            connecting = true;
            controller.stopAudio();
            controller.releaseBBDeviceController();
            controller = BBDeviceController.getInstance(context, this);
            controller.setDetectAudioDevicePlugged(true);

        } else if (errorState == BBDeviceController.Error.COMM_LINK_UNINITIALIZED) {
            // An uninitialized link is also handled by releasing and re-creating the controller.
            connecting = true;
            controller.releaseBBDeviceController();
            controller = BBDeviceController.getInstance(context, this);
            controller.setDetectAudioDevicePlugged(true);

        } else if (errorState == BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE) {
            // ignored in the current connection mode

        } else {
            // Every other error restarts audio on the same controller.
            connecting = true;
            controller.stopAudio();
            controller.startAudio();

        }
    }

    @Override
    public void onAudioAutoConfigProgressUpdate(double progress) {

    }

    /**
     * Auto-config errors are not acted on; connecting is already false from onError, so recovery
     * waits for a later connect or plug event.
     */
    @Override
    public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError error) {

    }

    @Override
    public void onAudioAutoConfigCompleted(boolean isDefaultSettings, String audioVolume) {
        // Default settings delete the saved file; any other result stores the reported volume
        // string.
        saveSettingsFile(isDefaultSettings, audioVolume);
    }

    @Override
    public void onNoAudioDeviceDetected() {
        // With no reader on the jack, audio is stopped and the flags are not changed here.
        if(controller != null)
            controller.stopAudio();
    }

    /**
     * Writes data to settings.txt in a folder under the external storage directory, replacing any
     * earlier content; when isDefaultSettings is true it deletes the file instead. Exceptions are
     * printed and otherwise ignored, so callers never see a failure.
     */
    private static void saveSettingsFile(boolean isDefaultSettings, String data) {
        File file;
        String sFileName = "settings.txt";
        String sPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.bbpos.bbdevice/";
        if (isDefaultSettings) {
            file = new File(sPath + sFileName);
            file.delete();
            return;
        }

        try {
            File dir = new File(sPath);
            if (!dir.isDirectory()){
                dir.mkdirs();
            }

            FileOutputStream fos;
            // Passing false for append truncates the file, so only the latest volume is kept;
            // getBytes uses the platform default charset.
            fos = new FileOutputStream(sPath + sFileName, false);
            fos.write(data.getBytes());
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From here on the listener methods are empty: none of them changes the flags or reaches the
     * callback, so only the events handled above affect this swiper.
     */
    @Override
    public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {

    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> list) {

    }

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
    public void onReturnAmountConfirmResult(boolean b) {

    }

    @Override
    public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {

    }

    @Override
    public void onRequestPrintData(int i, boolean b) {

    }

    @Override
    public void onRequestOnlineProcess(String s) {

    }

    @Override
    public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {

    }

    @Override
    public void onReturnBatchData(String s) {

    }

    @Override
    public void onReturnReversalData(String s) {

    }

    @Override
    public void onReturnEmvCardDataResult(boolean b, String s) {

    }

    @Override
    public void onReturnEmvCardNumber(boolean b, String s) {

    }

    @Override
    public void onReturnApduResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnPowerOnIccResult(boolean b, String s, String s1, int i) {

    }

    @Override
    public void onReturnPowerOffIccResult(boolean b) {

    }

    @Override
    public void onDeviceHere(boolean b) {

    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnEncryptDataResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnVasResult(BBDeviceController.VASResult vasResult, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {

    }

    @Override
    public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult phoneEntryResult, String s) {

    }

    @Override
    public void onReturnEncryptPinResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean b, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onRequestTerminalTime() {

    }

    @Override
    public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus contactlessStatus) {

    }

    @Override
    public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone contactlessStatusTone) {

    }

    @Override
    public void onBTReturnScanResults(List<BluetoothDevice> list) {

    }

    @Override
    public void onBTScanTimeout() {

    }

    @Override
    public void onBTScanStopped() {

    }

    @Override
    public void onBTConnected(BluetoothDevice bluetoothDevice) {

    }

    @Override
    public void onBTDisconnected() {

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
    public void onReturnControlLEDResult(boolean b, String s) {

    }

    @Override
    public void onReturnCancelCheckCardResult(boolean b) {

    }

    @Override
    public void onWaitingReprintOrPrintNext() {

    }

    @Override
    public void onPrintDataCancelled() {

    }

    @Override
    public void onPrintDataEnd() {

    }

    @Override
    public void onEnterStandbyMode() {

    }

    @Override
    public void onBarcodeReaderConnected() {

    }

    @Override
    public void onBarcodeReaderDisconnected() {

    }

    @Override
    public void onReturnBarcode(String s) {

    }

    @Override
    public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus) {

    }

    @Override
    public void onReturnReadTerminalSettingResult(BBDeviceController.TerminalSettingStatus terminalSettingStatus, String s) {

    }

    @Override
    public void onRequestFinalConfirm() {

    }

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {

    }

    @Override
    public void onReturnReadGprsSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {

    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> hashtable) {

    }

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean b, Hashtable<String, BBDeviceController.TerminalSettingStatus> hashtable) {

    }

    @Override
    public void onReturnReadWiFiSettingsResult(boolean b, Hashtable<String, Object> hashtable) {

    }


    @Override
    public void onReturnUpdateCAPKResult(boolean b) {

    }

    @Override
    public void onReturnEnableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnDisableInputAmountResult(boolean b) {

    }

    @Override
    public void onReturnDisableAccountSelectionResult(boolean b) {

    }

    @Override
    public void onReturnEnableAccountSelectionResult(boolean b) {

    }

    @Override
    public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult accountSelectionResult, int i) {

    }

    @Override
    public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {

    }

    @Override
    public void onRequestSetAmount() {

    }

    @Override
    public void onRequestStartEmv() {

    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> hashtable) {

    }

    @Override
    public void onReturnEmvReport(String s) {

    }

    @Override
    public void onRequestClearDisplay() {

    }

    @Override
    public void onRequestDisplayAsterisk(int i) {

    }

    /**
     * Session errors do not go through onError, so they trigger no recovery.
     */
    @Override
    public void onSessionError(BBDeviceController.SessionError sessionError, String s) {

    }

    @Override
    public void onDeviceReset() {

    }

    @Override
    public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> hashtable) {

    }

    @Override
    public void onSessionInitialized() {

    }

    @Override
    public void onPowerDown() {

    }

    @Override
    public void onPowerButtonPressed() {

    }
}
