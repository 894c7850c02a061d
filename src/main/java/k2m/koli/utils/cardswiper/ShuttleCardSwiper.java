package k2m.koli.utils.cardswiper;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.UniMagTools.uniMagReaderToolsMsg;
import IDTech.MSR.uniMag.UniMagTools.uniMagSDKTools;
import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderMsg;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import k2m.koli.R;

/**
 * Shuttle card swiper implementation
 */
public class ShuttleCardSwiper extends CardSwiperFactory implements uniMagReaderMsg, uniMagReaderToolsMsg {

    public static final String TAG = ShuttleCardSwiper.class.getSimpleName();

    /**
     * if the card swiper is connected to device
     */
    private boolean connected = false;

    /**
     * uniMagReader - class with that we can operate credit cards functions
     */
    public uniMagReader myUniMagReader;

    /**
     * other sdk tool
     */
    private uniMagSDKTools firmwareUpdateTool = null;

    private Context context;

    public ShuttleCardSwiper(Context context) {
        this.context = context;
    }

    /**
     * Connect to shuttle
     */
    @Override
    public void connect() {
        // Check if reader is already connected
        if(this.isConnected()) {
            myUniMagReader.startSwipeCard();
        } else {
            Log.v(TAG, "connect");
            this.connecting = true;
            this.initializeReader(uniMagReader.ReaderType.SHUTTLE);
        }
    }

    /**
     * Disconnect from shuttle
     */
    @Override
    public void disconnect() {
        Log.v(TAG, "disconnect");
        this.connected = false;
        this.connecting = false;
        if(this.myUniMagReader != null) {
            this.myUniMagReader.stopSwipeCard();
            try {
                this.myUniMagReader.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.myUniMagReader = null;
        }
    }

    /**
     * Checks if the device is connected to the reader.
     * If yes, operations on credit card (with use of shuttle) can be done.
     * @return if the device is connected (true), otherwise (false)
     */
    @Override
    public boolean isConnected() {
        return this.connected;
    }

    private void initializeReader(uniMagReader.ReaderType type) {
        if (myUniMagReader != null) {
            try {
                myUniMagReader.unregisterListen();
                myUniMagReader.release();
                myUniMagReader = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        myUniMagReader = new uniMagReader(this, context, type);
        if (myUniMagReader == null)
            return;

        myUniMagReader.setVerboseLoggingEnable(true);
        myUniMagReader.registerListen();

        // set configuration file for reader and load file
        String fname = getConfigurationFileFromRaw();
        if (!isFileExist(fname))
            fname = null;
        try {
            myUniMagReader.setXMLFileNameWithPath(fname); // set context file
            myUniMagReader.loadingConfigurationXMLFile(true); // load context file
        } catch (Exception e) {
            new LoadingContextFile().execute(); // load file in another thread
        }

        // set up the SDK tool and its proxy for the reader
        firmwareUpdateTool = new uniMagSDKTools(this, context);
        firmwareUpdateTool.setUniMagReader(myUniMagReader);
        myUniMagReader.setSDKToolProxy(firmwareUpdateTool.getSDKToolProxy());
    }

    public String getConfigurationFileFromRaw() {
        return getXMLFileFromRaw("idt_unimagcfg_5.xml");
    }

    /**
     * save the xml id to a file in APP /files/xxxx.xml
     *
     * @param pathfile file path&name
     * @return the full path name with the file name.
     */
    private String getXMLFileFromRaw(String pathfile) {
        String fname = null;

        try {
            InputStream rawResource = context.getResources().openRawResource(R.raw.idt_unimagcfg_5);

            int size = rawResource.available();
            byte[] buffer = new byte[size];

            rawResource.read(buffer);
            rawResource.close();

            context.deleteFile(pathfile);

            FileOutputStream fos = context.openFileOutput(pathfile,
                    Context.MODE_PRIVATE);

            fos.write(buffer);
            fos.close();

            File res = context.getFilesDir();
            fname = res.getParent() + File.separator + res.getName();
            fname += File.separator + pathfile;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return fname;
    }

    private boolean isFileExist(String filename) {
        if (filename == null)
            return false;
        else {
            File f = new File(filename);
            if (!f.exists())
                return false;
        }

        return true;
    }

    /**
     * called when connecting to the device starts
     */
    @Override
    public void onReceiveMsgToConnect() {
        this.connecting = true;
    }

    /**
     * method after finish connecting to device, if the setting and resources
     * exists you can swipe card
     */
    @Override
    public void onReceiveMsgConnected() {
        this.connecting = false;
        this.connected = true;
        if(this.getCallback() != null) {
            this.getCallback().onSwiperConnected();
        }
        if (myUniMagReader != null) {
            boolean ret = myUniMagReader.startSwipeCard();
            if (ret) {
                if(this.getCallback() != null) {
                    this.getCallback().onReadyToSwipe();
                }
            }
        }
    }

    /**
     * method after the device disconnects
     */
    @Override
    public void onReceiveMsgDisconnected() {
        this.connecting = false;
        this.connected = false;
        if(this.getCallback() != null) {
            this.getCallback().onSwiperDisconnected();
        }
    }

    /**
     * method no message return from device end in specify time
     */
    @Override
    public void onReceiveMsgTimeout(String msg) {
        if (myUniMagReader != null)
            myUniMagReader.startSwipeCard();
    }

    /**
     * This method is called when shuttle return errors
     */
    @Override
    public void onReceiveMsgFailureInfo(int i, String s) {

    }

    /**
     * card data received; data longer than 200 bytes counts as a successful swipe
     */
    @Override
    public void onReceiveMsgCardData(byte flagMagData, byte[] cardData) {
        if (cardData.length > 200) {
            // This method which call after swipe card successfully will be set in another class
            if(this.getCallback() != null) {
                this.getCallback().onReceivedData(cardData);
            } else if (myUniMagReader != null) {
                // immediately swipe next card
                myUniMagReader.startSwipeCard();
            }
        } else {
            if (myUniMagReader != null) {
                // read card data with error
                myUniMagReader.startSwipeCard();
                if(this.getCallback() != null) {
                    this.getCallback().onFailedSwipe();
                }
            }
        }
    }

    @Override
    public void onReceiveMsgProcessingCardData() {

    }

    @Override
    public void onReceiveMsgToSwipeCard() {

    }

    @Override
    public void onReceiveMsgUpdateFirmwareProgress(int i) {

    }

    @Override
    public void onReceiveMsgUpdateFirmwareResult(int i) {

    }

    @Override
    public void onReceiveMsgSDCardDFailed(String s) {

    }

    @Override
    public void onReceiveMsgToCalibrateReader() {

    }

    @Override
    public void onReceiveMsgCommandResult(int i, byte[] bytes) {

    }

    @Override
    public boolean getUserGrant(int i, String s) {
        return true;
    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i, double v, String s) {

    }

    @Override
    public void onReceiveMsgAutoConfigCompleted(StructConfigParameters structConfigParameters) {

    }

    @Override
    public void onReceiveMsgAutoConfigProgress(int i) {

    }

    @Override
    public void onReceiveMsgChallengeResult(int i, byte[] bytes) {

    }

    /**
     * load context file in background
     */
    private class LoadingContextFile extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            String fname = getConfigurationFileFromRaw();
            if (!isFileExist(fname)) {
                fname = null;
            }
            if (myUniMagReader != null) {
                myUniMagReader.setXMLFileNameWithPath(fname);
                myUniMagReader.loadingConfigurationXMLFile(true);
            }

            return null;
        }
    }
}
