package k2m.koli.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;

import k2m.koli.BaseFragmentActivity;

/**
 * Common part of the NFC screens: foreground dispatch of tags to this activity while it is in
 * front and detecting, the NFC on/off callbacks, and hand-over of a tag intent (a new one or the
 * one the activity was started with) to {@link #nfcIntentDetected(Intent)}. A device without NFC
 * (nfcAdapter null) gets onNfcFeatureNotFound and nothing else.
 */
public abstract class NfcDetectorActivity extends BaseFragmentActivity {

    protected NfcAdapter nfcAdapter;
    protected PendingIntent nfcPendingIntent;
    /**
     * Whether tags are dispatched to this activity while it is resumed. Kotlin subclasses set the
     * field in onCreate; later changes go through setDetecting.
     */
    protected boolean detecting;

    private boolean foreground;
    private boolean nfcEnabled;
    private boolean resumed;
    private boolean intentProcessed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity has handled its intent already.
        intentProcessed = savedInstanceState != null;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null) {
            onNfcFeatureNotFound();
            return;
        }
        // The system fills the tag extras into this intent, so it must stay mutable from S on.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), flags);
        nfcEnabled = nfcAdapter.isEnabled();
        if (nfcEnabled)
            onNfcStateEnabled();
        else
            onNfcStateDisabled();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (nfcAdapter != null) {
            // NFC may have been switched in the settings while this activity was away.
            boolean enabled = nfcAdapter.isEnabled();
            if (enabled != nfcEnabled) {
                nfcEnabled = enabled;
                onNfcStateChange(enabled);
                if (enabled)
                    onNfcStateEnabled();
                else
                    onNfcStateDisabled();
            }
            if (detecting)
                enableForeground();
        }
        processIntent();
    }

    @Override
    protected void onPause() {
        disableForeground();
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(NfcAdapter.EXTRA_TAG)) {
            // write(..., getIntent()) reaches the tag through this intent.
            setIntent(intent);
            intentProcessed = false;
            if (resumed)
                processIntent();
        }
    }

    private void processIntent() {
        if (intentProcessed)
            return;
        intentProcessed = true;
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra(NfcAdapter.EXTRA_TAG))
            nfcIntentDetected(intent);
    }

    public void setDetecting(boolean detecting) {
        this.detecting = detecting;
        if (resumed) {
            if (detecting)
                enableForeground();
            else
                disableForeground();
        }
    }

    protected void startDetecting() {
        setDetecting(true);
    }

    protected void stopDetecting() {
        setDetecting(false);
    }

    private void enableForeground() {
        if (nfcAdapter != null && !foreground) {
            // No filters: every tag comes here while this activity is in front.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
            foreground = true;
        }
    }

    private void disableForeground() {
        if (nfcAdapter != null && foreground) {
            nfcAdapter.disableForegroundDispatch(this);
            foreground = false;
        }
    }

    /** Called with an intent that holds {@link NfcAdapter#EXTRA_TAG}. */
    abstract void nfcIntentDetected(Intent intent);

    protected abstract void onNfcFeatureNotFound();

    protected abstract void onNfcStateEnabled();

    protected abstract void onNfcStateDisabled();

    protected abstract void onNfcStateChange(boolean enabled);
}
