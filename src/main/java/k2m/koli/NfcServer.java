/*
 * Shows the VIP phone entries linked to a scanned NFC car tag and returns the one the user picks
 * to the calling activity. onCreate first lists the entries carried by the tag, then starts
 * GetVipCar; its success callback merges the server's entries with tag-only entries, redraws the
 * list through generateVipList and shows any pending VIP messages. A tap on a VIP button, or a
 * phone entered in NfcAddPhone, ends the activity with RESULT_OK and extras holding the tag model,
 * the server model and the chosen phone. The tag, server and merged models are saved across
 * recreation, so a restored merged list skips the refetch.
 */
package k2m.koli;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Point;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelVTicket;
import k2m.koli.nfc.NfcReaderActivity;
import k2m.koli.task.DismissVipMessage;
import k2m.koli.task.GetVipCar;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.Utils;

import org.ndeftools.Message;
import org.ndeftools.Record;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVip;

public class NfcServer extends NfcReaderActivity implements GetVipCar.GetVipCarCallback {

    /**
     * The KEY_EXTRA_* constants are the extra names of the result Intent built by the VIP button
     * listener and onActivityResult; KEY_EXTRA_NFC_TAG also names the long read from the launching
     * Intent and the saved-state entry for the tag model.
     */
    public static final String TAG = NfcServer.class.getSimpleName();
    public static final String KEY_EXTRA_NFC_TAG = "KEY_EXTRA_NFC_TAG";
    public static final String KEY_EXTRA_NFC_SERVER = " KEY_EXTRA_NFC_SERVER";
    public static final String KEY_EXTRA_PHONE = "KEY_EXTRA_PHONE";
    public static final String KEY_EXTRA_NAME = "KEY_EXTRA_NAME";
    public static final String KEY_EXTRA_FIRST_NAME = "KEY_EXTRA_FIRST_NAME";
    public static final String KEY_EXTRA_TICKET_NO = "KEY_EXTRA_TICKET_NO";
    public static final String KEY_EXTRA_VIP_ID = "KEY_EXTRA_VIP_ID";
    /**
     * Saved-state key for the merged tag-plus-server model, whose presence on restore prevents a
     * second GetVipCar request.
     */
    private static final String KEY_EXTRA_NFC_CAR_ALL = "KEY_EXTRA_NFC_CAR_ALL";
    /**
     * Process-wide flag, true only between onResume and onPause of an instance.
     */
    public static boolean active = false;
    /**
     * nfcCarTag is the model passed in by the launcher, nfcCarServer a copy of the server reply,
     * and nfcCarAll the server reply with tag-only VIPs appended.
     */
    private ModelNfcCar nfcCarTag;
    private ModelNfcCar nfcCarServer;
    private ModelNfcCar nfcCarAll;
    private LinearLayout llSync;
    private LinearLayout llVips;
    private TextView tvDate;
    private TextView tvError;

    /**
     * Server-side message attached to a car; the list received in onGetVipCarSuccess is handed
     * back whole to DismissVipMessage when the dialog's yes callback fires.
     */
    public static class VipMessage {
        private long id;
        private String message;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setTheme(Config.getThemeDialog());
        setContentView(R.layout.nfc_server);
        setDetecting(true);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // FLAG_ACTIVITY_SINGLE_TOP makes a relaunch through this PendingIntent reach the instance
        // already on top instead of stacking a new one.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, NfcServer.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        if (savedInstanceState != null)
            nfcCarAll = savedInstanceState.getParcelable(KEY_EXTRA_NFC_CAR_ALL);

        if (Config.getTheme() == R.style.Theme_Dark)
            Utils.textViewGradient((TextView) findViewById(R.id.tvNFCTitle));
        tvDate = (TextView) findViewById(R.id.tvDate);
        tvError = (TextView) findViewById(R.id.tvError);
        llSync = (LinearLayout) findViewById(R.id.llSync);
        llVips = (LinearLayout) findViewById(R.id.llVips);
        ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
        ivClose.setOnClickListener(v -> finish());

        // The tag model comes from the launching Intent; saved state fills it only when the Intent
        // has none.
        nfcCarTag = getIntent().getExtras().getParcelable("KEY_EXTRA_CAR_NFC");
        if (savedInstanceState != null) {
            if (nfcCarTag == null)
                nfcCarTag = savedInstanceState.getParcelable(KEY_EXTRA_NFC_TAG);
            nfcCarServer = savedInstanceState.getParcelable(KEY_EXTRA_NFC_SERVER);
        }

        // Draw what is known right away: the merged list if it was restored, otherwise the tag's
        // own entries, so the user sees something while the server request runs.
        if (nfcCarTag != null && nfcCarAll == null)
            generateVipList(nfcCarTag);
        else if (nfcCarAll != null)
            generateVipList(nfcCarAll);

        // Only fetch when no merged list exists; after a rotation that followed a successful
        // fetch, the restored list is reused as is.
        if (nfcCarAll == null) {
            new GetVipCar(this, getIntent().getExtras().getLong(KEY_EXTRA_NFC_TAG)).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onNfcFeatureNotFound() {

    }

    @Override
    protected void onNfcStateEnabled() {

    }

    @Override
    protected void onNfcStateDisabled() {

    }

    @Override
    protected void onNfcStateChange(boolean enabled) {

    }

    @Override
    public void onGetVipCarPreExecute() {
        // Shows the progress row while GetVipCar runs; the success and error callbacks hide it
        // again.
        llSync.setVisibility(View.VISIBLE);
    }

    @Override
    public void onGetVipCarSuccess(final ModelNfcCar nfcCarServer, final ArrayList<VipMessage> messages) {
        // The copy is taken before tag-only entries are appended to the parameter's list further
        // down, and it is what the result Intent carries as the server model.
        this.nfcCarServer = nfcCarServer.copy();

        llSync.setVisibility(View.GONE);
        // Collects tag VIPs whose phone matches no server VIP. For example, tag phones A,B and
        // server phones B,C give nfcVips [A], so the merged list reads B, C, A.
        ArrayList<ModelVip> nfcVips = new ArrayList<>();
        if (this.nfcCarTag != null) {
            for (ModelVip vip : this.nfcCarTag.getVips()) {
                boolean found = false;
                for (ModelVip v : nfcCarServer.getVips()) {
                    if (v.getPhone().equals(vip.getPhone()))
                        found = true;
                }
                if (!found)
                    nfcVips.add(vip);
            }
        }

        // The merged model is the server object itself, with the tag-only VIPs added at the end of
        // its list.
        this.nfcCarAll = nfcCarServer;
        this.nfcCarAll.getVips().addAll(nfcVips);

        generateVipList(this.nfcCarAll);

        if (messages != null && messages.size() > 0) {
            String sMsg = "";
            // Joins all messages with a blank line between them, so "x","y","z" become
            // "x\n\ny\n\nz" in a single dialog.
            for (int i = 0; i < messages.size(); i++) {
                sMsg += messages.get(i).getMessage();
                if (i != messages.size() - 1)
                    sMsg += "\n\n";
            }

            new CustomDialogFragment(3,
                    getString(R.string.header_message),
                    sMsg,
                    getString(R.string.dismiss), null,
                    new CustomDialogFragment.CustomDialogFragmentCallback() {
                        @Override
                        public void onYesClicked() {
                            // Confirming the dialog sends the whole message list to
                            // DismissVipMessage.
                            new DismissVipMessage(messages).execute();
                        }

                        @Override
                        public void onNoClicked() {

                        }

                        @Override
                        public void on3rdClicked() {

                        }

                        @Override
                        public void onClose() {

                        }
                    }, 0).show(getSupportFragmentManager(), "VipMessageDialog");
        }
    }

    @Override
    public void onGetVipCarServerError(int errorCode, long nfcTag) {
        // CAR_NOT_FOUND is only reported when there are no tag entries to fall back on; with tag
        // entries the list stays usable and tvError keeps its current text. Any other code reports
        // a connection failure.
        llSync.setVisibility(View.INVISIBLE);
        if (errorCode == ModelError.CAR_NOT_FOUND.getCode()) {
            if (nfcCarTag == null)
                tvError.setText(getString(R.string.vip_not_found_server));
        } else
            tvError.setText(getString(R.string.cant_connect_to_server));
        tvError.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds llVips from scratch: one button per VIP, plus an optional "other phone" button.
     * Called with the tag model, the restored merged model, or the fresh merged model.
     */
    private void generateVipList(ModelNfcCar car) {
        // The last-visit line appears only for a non-null, non-zero last contact time; otherwise
        // the progress row is hidden instead.
        if (car.getLastContact() != null && car.getLastContact().getTime() != 0) {
            DateFormat dateFormat = DateUtils.getDateFormat(this);
            DateFormat timeFormat = DateUtils.getTimeFormat(this);

            tvDate.setText(getString(R.string.last_visited) + " " + dateFormat.format(car.getLastContact()) + " " + timeFormat.format(car.getLastContact()));
            tvDate.setVisibility(View.VISIBLE);
        } else
            llSync.setVisibility(View.INVISIBLE);

        llVips.removeAllViews();

        // One params object serves every button: 250dp wide, wrap height, weight 1, with 5dp
        // margins on all sides.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.convertDpToPixel(250, this), LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        int margin = Utils.convertDpToPixel(5, this);
        params.setMargins(margin, margin, margin, margin);
        for (ModelVip vip : car.getVips()) {
            Log.v(TAG, vip.getVipId() + "/" + vip.getPhone() + "/" + vip.getAndroidGuid());
            Button button = new Button(this, null, R.attr.Button_Custom);
            button.setLayoutParams(params);
            String countryCode = null;
            // The label shows the obscured phone returned by PhoneFormatterNew; countryCode holds
            // that obscured number, not a country code.
            PhoneFormatterNew pfn = new PhoneFormatterNew(1, CompanyData.getAndroidCultureName());
            pfn.setPhoneWithCountryCode(vip.getPhone());
            countryCode = pfn.getObscuredPhone();
            String prefix = "+" + pfn.getCountryCode();

            // The name part is "First Last", whichever halves are non-empty. A label is "Ann Lee
            // (obscured)" or just "(obscured)" when both names are empty.
            String info = "";
            if (vip.getFirstName() != null && vip.getFirstName().length() > 0)
                info = vip.getFirstName();

            if (vip.getName() != null && vip.getName().length() > 0) {
                if (info.length() > 0)
                    info += " ";
                info += vip.getName();
            }

            if (info != null && info.length() > 0)
                button.setText(info + " (" + countryCode + ")");
            else
                button.setText("(" + countryCode + ")");

            // The raw phone, names and VIP id ride on the button's tags so that buttonVipListener
            // can build the result without looking the VIP up again.
            button.setTag(R.id.TAG_PHONE, vip.getPhone());
            button.setTag(R.id.TAG_NAME, vip.getName());
            button.setTag(R.id.TAG_FIRST_NAME, vip.getFirstName());
            Log.v(TAG, "read vip id: " + vip.getVipId());
            button.setTag(R.id.TAG_ID, vip.getVipId());
            button.setOnClickListener(buttonVipListener);

            llVips.addView(button);
        }
        // The "other phone" button needs the Xpress sticker right and either the term-tenants
        // right or no local ticket for this tag. For example, with sticker on, tenants off and a
        // ticket found, showNoCode becomes true and no button is added.
        boolean showNoCode = false;
        ModelVTicket ticket = DatabaseHelper.getInstance(this).getVTicketByNFC(String.valueOf(car.getNfcTag()));
        if (!CompanyData.getAccessRights().isXpressStickerEnabled()) {
            showNoCode = true;
        } else if (!(CompanyData.getAccessRights().isTermTenantsEnabled() || ticket == null)) {
            showNoCode = true;
        }
        // The extra button is also limited to cars with at most three VIPs listed.
        if (!showNoCode && car.getVips().size() < 4) {

            Button button = new Button(this, null, R.attr.Button_Custom);
            button.setLayoutParams(params);
            button.setText(getString(R.string.other_phone));
            button.setOnClickListener(buttonOtherPhoneListener);

            llVips.addView(button);
        }
    }

    /**
     * Ends the activity with the tapped VIP's phone and id plus both car models; name extras are
     * added only when the VIP had them.
     */
    View.OnClickListener buttonVipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent data = new Intent();
            data.putExtra(KEY_EXTRA_NFC_TAG, nfcCarTag);
            data.putExtra(KEY_EXTRA_NFC_SERVER, nfcCarServer);
            data.putExtra(KEY_EXTRA_PHONE, v.getTag(R.id.TAG_PHONE).toString());
            // The id tag is cast to Long, so the value stored from getVipId must be a Long.
            data.putExtra(KEY_EXTRA_VIP_ID, (Long) v.getTag(R.id.TAG_ID));

            if (v.getTag(R.id.TAG_NAME) != null)
                data.putExtra(KEY_EXTRA_NAME, v.getTag(R.id.TAG_NAME).toString());
            if (v.getTag(R.id.TAG_FIRST_NAME) != null)
                data.putExtra(KEY_EXTRA_FIRST_NAME, v.getTag(R.id.TAG_FIRST_NAME).toString());

            if (nfcCarTag != null)
                Log.v(TAG, KEY_EXTRA_NFC_TAG + ": " + nfcCarTag.toString());
            else
                Log.v(TAG, KEY_EXTRA_NFC_TAG + ": null");

            if (nfcCarServer != null)
                Log.v(TAG, "KEY_EXTRA_NFC_SERVER: " + nfcCarServer.toString());
            else
                Log.v(TAG, "KEY_EXTRA_NFC_SERVER: null");

            NfcServer.this.setResult(RESULT_OK, data);
            NfcServer.this.finish();
        }
    };

    /**
     * Opens NfcAddPhone with request code 61, which onActivityResult matches to forward the typed
     * phone.
     */
    View.OnClickListener buttonOtherPhoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(NfcServer.this, NfcAddPhone.class);
            startActivityForResult(intent, 61);
        }
    };


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Builds the same result shape as a VIP tap, but with no VIP id or names and with the save
        // flag from NfcAddPhone, which defaults to false when absent.
        if (resultCode == RESULT_OK && requestCode == 61) {
            if (data != null) {

                Intent intent = new Intent();
                intent.putExtra(KEY_EXTRA_NFC_TAG, nfcCarTag);
                intent.putExtra(KEY_EXTRA_NFC_SERVER, nfcCarServer);
                intent.putExtra(KEY_EXTRA_PHONE, data.getStringExtra(NfcAddPhone.KEY_EXTRA_PHONE));
                intent.putExtra(NfcAddPhone.KEY_EXTRA_PHONE_SAVE, data.getBooleanExtra(NfcAddPhone.KEY_EXTRA_PHONE_SAVE, false));

                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving nfcCarAll is what lets onCreate skip the server request after recreation.
        outState.putParcelable(KEY_EXTRA_NFC_CAR_ALL, nfcCarAll);
        outState.putParcelable(KEY_EXTRA_NFC_TAG, nfcCarTag);
        outState.putParcelable(KEY_EXTRA_NFC_SERVER, nfcCarServer);
    }

    @Override
    protected void readNdefMessage(Message ndefMessage) {
        // Scans every record, handling only NDEF well-known Text records.
        for (Record record : ndefMessage) {
            NdefRecord nfcRecord = record.getNdefRecord();
            byte[] payload = nfcRecord.getPayload();
            Log.v(TAG, nfcRecord.toString());
            if (nfcRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(nfcRecord.getType(), NdefRecord.RTD_TEXT)) {
                // Per the NDEF Text record format, status byte bit 7 selects UTF-16 over UTF-8 and
                // its low six bits give the language-code length. Status 0x02, for example, means
                // UTF-8 with a 2-byte code, so the text starts at index 3.
                String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
                int languageCodeLength = payload[0] & 0x3f;
                try {
                    String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
                    String nfcRecord1 = text;
                    // The lookup below needs both the main activity and the arrival dialog
                    // fragment; without either the ticket is not filled.
                    if (nfcRecord1.startsWith("TEZKT")) {
                        Log.v(TAG, "nfcRecord: " + nfcRecord1);

                        // Without a main activity there is no fragment manager to search, so the
                        // record is dropped.
                        if (((SMSValetApplication) getApplicationContext()).getMainActivity() == null) {
                            Log.v(TAG, "MainActivity == null");
                            return;
                        }
                        ((SMSValetApplication) this.getApplicationContext()).getMainActivity();
                        if (MainScreenActivity.newArrivalDialogFragment == null)
                            Log.v(TAG, "ArrivalFragment == null");

                        NewArrivalDialogFragment fragment = (NewArrivalDialogFragment) (((SMSValetApplication) this.
                                getApplicationContext()).getMainActivity().
                                getSupportFragmentManager().
                                findFragmentByTag(NewArrivalDialogFragment.TAG));
                        if (fragment != null)
                            fragment.fillNfcTicket(new Integer(nfcRecord1.replace("TEZKT", "")).toString());
                        // Only the first matching record is used; later records in the message are
                        // ignored.
                        return;
                    } else if (nfcRecord1.length() == 12) {
                        if (nfcRecord1.startsWith("TEZ"))
                            ;
                    }
                } catch (UnsupportedEncodingException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void readNonNdefMessage() {

    }

    @Override
    protected void readEmptyNdefMessage() {

    }

    @Override
    @SuppressLint("RtlHardcoded")
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On devices not flagged as smartphones, the dialog window is anchored top-center and
        // pushed down by a share of the display height.
        if (!MainScreenActivity.smartphone) {

            Window window = getWindow();

            View decorView = window.getDecorView();

            Point outSize = new Point();
            getWindowManager().getDefaultDisplay().getSize(outSize);
            int width = outSize.x;
            int height = outSize.y;

            WindowManager.LayoutParams wlp = (WindowManager.LayoutParams) decorView.getLayoutParams();
            wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // Landscape uses 10%, portrait 20%: on a 1920x1080 landscape display, wlp.y = 108.
            if (width > height) {
                wlp.y = (int) (outSize.y * 0.1);
            } else {
                wlp.y = (int) (outSize.y * 0.2);
            }
            Log.v(TAG, "y:" + wlp.y);

            getWindowManager().updateViewLayout(decorView, wlp);
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {

        super.onAttachFragment(fragment);
    }

}
