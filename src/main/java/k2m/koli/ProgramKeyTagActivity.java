/*
 * Writes a key-tag code that the user types onto an NFC tag as a single NDEF text record. Program
 * checks that at least 4 characters were entered, opens a DialogUpdateSticker asking for a tag and
 * schedules a 15 second timeout. When the NfcReaderWriterActivity base reports a tag that is
 * blank, non-NDEF or holds one record with an empty payload, writeSticker builds the record and
 * writes it; tags that already hold data are rejected with a toast. A successful write dismisses
 * the dialog and clears the field, and so does the timeout when no tag was handled. While
 * dialogUpdateSticker is non-null, the read callbacks are allowed to write.
 */
package k2m.koli;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.DialogUpdateSticker;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.utils.Config;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

public class ProgramKeyTagActivity extends NfcReaderWriterActivity {
    private final static String TAG = ProgramKeyTagActivity.class.getSimpleName();

    private final static String TAG_DIALOG_UPDATE_STICKER = "TAG_DIALOG_UPDATE_STICKER";

    /**
     * Static and shared with failMsgRunnable. Its non-null state arms the read callbacks to write,
     * and setting it to null after success or timeout disarms them.
     */
    private static DialogUpdateSticker dialogUpdateSticker;
    /**
     * Points at the current instance's input field so the timeout runnable can clear it.
     */
    static EditText activeEditText;

    /**
     * Becomes true once a write has started or succeeded, which tells failMsgRunnable not to
     * dismiss the dialog.
     */
    private static boolean tagAction = false;
    /**
     * True between onResume and onPause.
     */
    public static boolean active = false;

    Handler msgHandler = new Handler();

    Button btProgram;
    Button btCancel;
    EditText etKeyTag;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTheme(Config.getThemeDialog());
        setContentView(R.layout.program_key_tag_activity);

        if (Config.getTheme() == R.style.Theme_Dark) {
            TextView btProgram = (TextView) findViewById(R.id.tvProgramTag);
            Utils.textViewGradient(btProgram);
        }

        btProgram = (Button) findViewById(R.id.btProgram);
        btCancel = (Button) findViewById(R.id.btCancel);
        etKeyTag = (EditText) findViewById(R.id.etKeyTag);
        activeEditText = etKeyTag;
        tagAction = false;

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes shorter than 4 characters get an information dialog, and no tag is
                // requested.
                if (etKeyTag.getText().length() < 4) {
                    CustomDialogFragment dialog = new CustomDialogFragment(2, getString(R.string.make_key_tag),
                            getString(R.string.program_key_tag_validation_failed), getString(R.string.ok), null, null, 0);
                    dialog.show(getSupportFragmentManager(), "CustomDialogFragment");
                } else {
                    // tagAction is reset so the 15000 ms timeout applies to this attempt. Pressing
                    // again posts another copy of the runnable, and removeCallbacks later cancels
                    // all pending copies at once.
                    tagAction = false;
                    dialogUpdateSticker = new DialogUpdateSticker(getString(R.string.program_key_tag), getString(R.string.program_key_tag_msg), 0);
                    dialogUpdateSticker.show(getSupportFragmentManager(), TAG_DIALOG_UPDATE_STICKER);
                    msgHandler.postDelayed(failMsgRunnable, 15000);
                }
            }
        });

        ImageView ivClose = (ImageView)findViewById(R.id.ivClose);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard before finishing so it does not stay on screen after the
                // activity closes.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etKeyTag.getWindowToken(), 0);
                finish();
            }
        });

        if (savedInstanceState != null) {
            // After recreation the static reference is pointed at the restored dialog fragment,
            // looked up by its tag.
            dialogUpdateSticker = (DialogUpdateSticker) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_UPDATE_STICKER);
        }
        setDetecting(true);
    }

    /**
     * These NFC availability and state hooks do nothing in this activity.
     */
    @Override
    protected void onNfcStateChange(boolean enabled) {}

    @Override
    protected void onNfcFeatureNotFound() {}

    @Override
    protected void onNfcStateEnabled() {}

    @Override
    protected void onNfcStateDisabled() {}

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause");
        active = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "OnResume");
        active = true;
        super.onResume();
    }

    private void writeSticker() {
        // tagAction is set and the timeout cancelled before writing, so the timeout cannot dismiss
        // the dialog mid-write. Example: input 1234 gives the text TEZKT1234 (9 bytes) and
        // language en (2 bytes), so the payload is 12 bytes, [2, e, n, then the 9 text bytes].
        tagAction = true;
        msgHandler.removeCallbacks(failMsgRunnable);
        try {
            dialogUpdateSticker.setMessage(getString(R.string.tag_update_progress));
            dialogUpdateSticker.showProgressDialog();
            String keyTag = "TEZKT" + etKeyTag.getText().toString();
            String lang = "en";
            byte[] textBytes = keyTag.getBytes();
            byte[] langBytes = lang.getBytes("UTF-8");
            int langLength = langBytes.length;
            int textLength = textBytes.length;
            byte[] payload = new byte[1 + langLength + textLength];

            // Status byte of the text record: length of the language code
            payload[0] = (byte) langLength;

            // Copy the language code into payload starting at position 1
            System.arraycopy(langBytes, 0, payload, 1, langLength);

            // Copy the text right after the language code
            System.arraycopy(textBytes, 0, payload, 1 + langLength, textLength);

            // The record id is one byte whose value is the length of Config.vipKey minus one. The
            // record uses TNF 1, the NFC well-known type, with the text RTD.
            byte[] magic = ByteBuffer.allocate(1).put((byte) (Config.vipKey.length - 1)).array();
            NdefRecord[] records = {new NdefRecord((short) 1, NdefRecord.RTD_TEXT, magic, payload)};
            NdefMessage message = new NdefMessage(records);
            write(message, getIntent(), true);
        } catch (Exception e) {
            e.printStackTrace();
            dialogUpdateSticker.setMessage(getString(R.string.error_tag_update));
        }
    }

    @Override
    protected void readRawNdefMessages(NdefMessage[] messages) {
        Log.v(TAG, "messages " + messages);
        if (dialogUpdateSticker != null) {
            if (messages.length == 0) {
                writeSticker();
            } else if (messages.length == 1) {
                byte[] payload = messages[0].getRecords()[0].getPayload();
                if (payload != null && payload.length != 0) {
                    ValetToast.Companion.makeText(this, getString(R.string.tag_not_writable), Toast.LENGTH_SHORT).show();
                } else {
                    writeSticker();
                }
            } else {
                ValetToast.Companion.makeText(this, getString(R.string.tag_not_writable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void readEmptyNdefMessage() {
        if (dialogUpdateSticker != null) {
            writeSticker();
        }
    }

    @Override
    protected void readNonNdefMessage() {
        if (dialogUpdateSticker != null) {
            writeSticker();
        }
    }

    @Override
    protected NdefMessage createNdefMessage() {
        return null;
    }

    @Override
    protected void writeNdefFailed(Exception e) {
        ValetToast.Companion.makeText(this, getString(R.string.error_tag_update), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefNotWritable() {
        ValetToast.Companion.makeText(this, getString(R.string.tag_not_writable), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefTooSmall(int required, int capacity) {
        ValetToast.Companion.makeText(this, getString(R.string.not_enough_space_tag), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefCannotWriteTech() {
        ValetToast.Companion.makeText(this, getString(R.string.cant_write_tag), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void writeNdefSuccess() {
        tagAction = true;
        msgHandler.removeCallbacks(failMsgRunnable);
        dialogUpdateSticker.dismissAllowingStateLoss();
        dialogUpdateSticker = null;
        ValetToast.Companion.makeText(this, getString(R.string.tag_update_success), Toast.LENGTH_SHORT).show();
        etKeyTag.setText("");
    }

    /**
     * Runs 15 s after Program. If no tag was handled, it dismisses the dialog, falling back to a
     * lookup by fragment tag when the static reference is null, then disarms writing and clears
     * the input.
     */
    Runnable failMsgRunnable = new Runnable() {

        @Override
        public void run() {
            if (!tagAction) {
                if (dialogUpdateSticker != null) {
                    dialogUpdateSticker.dismissAllowingStateLoss();
                } else {
                    dialogUpdateSticker = (DialogUpdateSticker) getSupportFragmentManager().findFragmentByTag(TAG_DIALOG_UPDATE_STICKER);
                    if (dialogUpdateSticker != null) {
                        dialogUpdateSticker.dismissAllowingStateLoss();
                    }
                }
                dialogUpdateSticker = null;
                activeEditText.setText("");
            }
        }
    };

}
