package k2m.koli.nfc;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.os.Parcelable;

import java.io.IOException;

/**
 * Base of the screens that read and write NFC stickers and tags. A detected tag arrives as
 * readRawNdefMessages (the tag's NDEF messages), readEmptyNdefMessage (an NDEF tag with no
 * message) or readNonNdefMessage (a tag without NDEF); write puts a message on the tag of such an
 * intent and reports through the writeNdef* callbacks.
 */
public abstract class NfcReaderWriterActivity extends NfcDetectorActivity {

    @Override
    void nfcIntentDetected(Intent intent) {
        Parcelable[] raw = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (raw != null) {
            if (raw.length == 0) {
                readEmptyNdefMessage();
                return;
            }
            NdefMessage[] messages = new NdefMessage[raw.length];
            for (int i = 0; i < raw.length; i++)
                messages[i] = (NdefMessage) raw[i];
            readRawNdefMessages(messages);
        } else {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (Ndef.get(tag) != null)
                readEmptyNdefMessage();
            else
                readNonNdefMessage();
        }
    }

    protected void write(NdefMessage message, Intent intent) {
        write(message, intent, false);
    }

    /**
     * Writes the message to the tag held by the intent: an NDEF tag gets it written, a
     * formatable one is formatted with it. With makeReadOnly the tag is locked afterwards, so it
     * keeps this content. The outcome comes back through the writeNdef* callbacks.
     */
    protected void write(NdefMessage message, Intent intent, boolean makeReadOnly) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null)
            throw new IllegalStateException("no NFC tag in the intent");
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            try {
                ndef.connect();
                if (!ndef.isWritable()) {
                    writeNdefNotWritable();
                    return;
                }
                int size = message.toByteArray().length;
                if (ndef.getMaxSize() < size) {
                    writeNdefTooSmall(size, ndef.getMaxSize());
                    return;
                }
                ndef.writeNdefMessage(message);
                if (makeReadOnly && ndef.canMakeReadOnly())
                    ndef.makeReadOnly();
            } catch (Exception e) {
                writeNdefFailed(e);
                return;
            } finally {
                close(ndef);
            }
            writeNdefSuccess();
            return;
        }
        NdefFormatable formatable = NdefFormatable.get(tag);
        if (formatable == null) {
            writeNdefCannotWriteTech();
            return;
        }
        try {
            formatable.connect();
            if (makeReadOnly)
                formatable.formatReadOnly(message);
            else
                formatable.format(message);
        } catch (Exception e) {
            writeNdefFailed(e);
            return;
        } finally {
            close(formatable);
        }
        writeNdefSuccess();
    }

    private static void close(android.nfc.tech.TagTechnology tech) {
        try {
            tech.close();
        } catch (IOException ignored) {
        }
    }

    /** The message this screen hands out; writes go through write(). */
    protected abstract NdefMessage createNdefMessage();

    protected abstract void readRawNdefMessages(NdefMessage[] messages);

    protected abstract void readEmptyNdefMessage();

    protected abstract void readNonNdefMessage();

    protected abstract void writeNdefSuccess();

    protected abstract void writeNdefFailed(Exception e);

    protected abstract void writeNdefNotWritable();

    protected abstract void writeNdefTooSmall(int required, int capacity);

    protected abstract void writeNdefCannotWriteTech();
}
