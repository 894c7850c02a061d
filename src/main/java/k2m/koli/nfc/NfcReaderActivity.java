/*
 * Turns a detected tag intent into one of three reader callbacks. nfcIntentDetected picks the
 * callback from the NDEF messages the intent carries and from the tag's technologies. Subclasses
 * only implement the three read callbacks.
 */
package k2m.koli.nfc;

import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Parcelable;
import android.util.Log;

import org.ndeftools.Message;

/**
 * Base of the screens that only read tags: the records of a detected tag arrive parsed as one
 * {@link Message} (readNdefMessage), or as readEmptyNdefMessage / readNonNdefMessage.
 */
public abstract class NfcReaderActivity extends NfcDetectorActivity {

    private static final String TAG = NfcReaderActivity.class.getSimpleName();

    @Override
    void nfcIntentDetected(Intent intent) {
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        // With no NDEF message extra, the tag itself decides: a tag with the Ndef technology
        // counts as an empty NDEF tag, and any other tag as a non-NDEF tag.
        if (raw == null) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (Ndef.get(tag) != null)
                readEmptyNdefMessage();
            else
                readNonNdefMessage();
            return;
        }
        // An empty message array gets the same callback as an NDEF tag without a message.
        if (raw.length == 0) {
            readEmptyNdefMessage();
            return;
        }
        Message message;
        try {
            // A FormatException from parsing the records sends the tag to readNonNdefMessage. An
            // NDEF tag with unreadable records is therefore reported like a tag without NDEF.
            message = new Message(raw);
        } catch (FormatException e) {
            Log.w(TAG, "unreadable NDEF message", e);
            readNonNdefMessage();
            return;
        }
        readNdefMessage(message);
    }

    protected abstract void readNdefMessage(Message message);

    protected abstract void readEmptyNdefMessage();

    protected abstract void readNonNdefMessage();
}
