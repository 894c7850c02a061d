package k2m.koli.tags;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.support.Host;

/**
 * NFC tags held to the device under Robolectric: a tag intent as the system's foreground dispatch
 * delivers it (EXTRA_TAG with the tag's technologies, EXTRA_NDEF_MESSAGES with what it holds),
 * and a writable NDEF tag whose writes are kept (the test's shadow of Ndef / NdefFormatable,
 * which stand for the tag's radio).
 */
public final class Nfc {

    /** Tag technology ids of android.nfc.tech.TagTechnology. */
    private static final int NFC_A = 1, NDEF = 6, NDEF_FORMATABLE = 7;

    /** Messages written to tags since the last reset, and whether the last write locked the tag. */
    static final List<NdefMessage> written = new ArrayList<>();
    static boolean lockedReadOnly;

    private Nfc() {
    }

    static void reset() {
        written.clear();
        lockedReadOnly = false;
    }

    /** A well-known text record ("en"), as the app's stickers and key tags hold their text. */
    static NdefMessage text(String text) {
        byte[] lang = "en".getBytes(StandardCharsets.US_ASCII);
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        byte[] payload = new byte[1 + lang.length + body.length];
        payload[0] = (byte) lang.length;
        System.arraycopy(lang, 0, payload, 1, lang.length);
        System.arraycopy(body, 0, payload, 1 + lang.length, body.length);
        return new NdefMessage(new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
    }

    /** The text of a well-known text record's payload. */
    static String textOf(NdefRecord record) {
        byte[] p = record.getPayload();
        int lang = p[0] & 0x3f;
        return new String(p, 1 + lang, p.length - 1 - lang, StandardCharsets.UTF_8);
    }

    /** Holds a writable NDEF tag with the message (none: an empty NDEF tag) to the activity. */
    static void tap(Activity activity, NdefMessage message) {
        Bundle ndef = new Bundle();
        ndef.putParcelable("ndefmsg", message);
        ndef.putInt("ndefmaxlength", 888);
        ndef.putInt("ndefcardstate", Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt("ndeftype", Ndef.TYPE_2);
        Tag tag = Tag.createMockTag(new byte[]{4, 26, 1, 2}, new int[]{NFC_A, NDEF}, new Bundle[]{new Bundle(), ndef}, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).setClass(activity, activity.getClass());
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        }
        deliver(activity, intent);
    }

    /** Holds a blank tag that has no NDEF yet (formatable) to the activity. */
    static void tapBlank(Activity activity) {
        Tag tag = Tag.createMockTag(new byte[]{4, 26, 9, 9}, new int[]{NFC_A, NDEF_FORMATABLE}, new Bundle[]{new Bundle(), new Bundle()}, 0);
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).setClass(activity, activity.getClass());
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        deliver(activity, intent);
    }

    private static void deliver(Activity activity, Intent intent) {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent);
        Host.idle();
    }

    /** The tag's NDEF technology: a write lands in {@link #written}. */
    @Implements(Ndef.class)
    public static class WritableNdef extends ShadowBasicTagTechnology {
        @Implementation
        protected void writeNdefMessage(NdefMessage message) {
            written.add(message);
        }

        @Implementation
        protected boolean canMakeReadOnly() {
            return true;
        }

        @Implementation
        protected boolean makeReadOnly() {
            lockedReadOnly = true;
            return true;
        }
    }

    /** The blank tag's formatting: the first message lands in {@link #written}. */
    @Implements(android.nfc.tech.NdefFormatable.class)
    public static class FormatableTag extends ShadowBasicTagTechnology {
        @Implementation
        protected void format(NdefMessage message) {
            written.add(message);
        }

        @Implementation
        protected void formatReadOnly(NdefMessage message) {
            written.add(message);
            lockedReadOnly = true;
        }
    }
}
