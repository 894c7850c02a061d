/*
 * Lets the user write a keychain NFC sticker for one car. onCreate builds a ModelKeyChain from the
 * car named by the "carId" extra, or restores it from saved state, shows its fields read-only and
 * asks GetVipCar for the VIP record; the program button is disabled while that request runs and
 * re-enabled only on success. Pressing the button creates DialogUpdateSticker, and from then on a
 * scanned tag that is blank, non-NDEF, of empty TNF or a text record starting with "TEZKC"
 * triggers writeSticker. writeSticker encodes the keychain through writeNfc and hands it to the
 * base class's write, whose outcome arrives in the writeNdef* callbacks; success closes the dialog
 * and the activity.
 */
package k2m.koli;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NdefFormatable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import k2m.koli.components.ListButton;
import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.DialogUpdateSticker;
import k2m.koli.model.ModelCarField;
import k2m.koli.model.ModelKeyChain;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.GetVipCar;
import k2m.koli.utils.Config;
import k2m.koli.utils.PhoneFormatterNew;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

import pl.selvario.model.ModelNfcCar;
import pl.selvario.model.ModelVipCarValue;

@SuppressWarnings("deprecation")
public class ProgramKeychainActivity extends NfcReaderWriterActivity implements GetVipCar.GetVipCarCallback {


	public static final String TAG = ProgramKeychainActivity.class.getSimpleName();

	/**
	 * Static, and also reloaded from the "carId" extra when the activity is recreated from saved
	 * state.
	 */
	private static CarData carData;

	/**
	 * True only between onResume and onPause; public and static so it can be read without a
	 * reference to the activity.
	 */
	public static boolean active;

    /**
     * Fragment tag under which DialogUpdateSticker is shown.
     */
    public static final String TAG_DIALOG_UPDATE_STICKER = "TAG_DIALOG_UPDATE_STICKER";

    /**
     * Bundle keys for keyChain and vipCar, written in onSaveInstanceState and read back in
     * onCreate on recreation.
     */
    public static final String SIS_KEY_CHAIN = "SIS_KEY_CHAIN";
    public static final String SIS_KEY_NFCCAR = "SIS_KEY_NFCCAR";

    /**
     * VIP record from the server; null until onGetVipCarSuccess or a restore supplies it, and
     * setVip reads only its first VIP.
     */
    private ModelNfcCar vipCar;
    private ModelKeyChain keyChain;

    /**
     * Created only by the program button; every tag-read path checks it for non-null before
     * writing, so tags scanned before the button is pressed are never written.
     */
    private DialogUpdateSticker dialogUpdateSticker;

    /**
     * Not saved in the bundle, so a recreated activity starts with it false again.
     */
    private boolean isVipCarSynced = false; // set once the vip car request has finished

    /**
     * Read by writeSticker and formatAndWriteSticker to set the keychain's custom text just before
     * encoding.
     */
    private EditText etCustom;

	private Button btProgramKeychain;

    /**
     * Returns null; the message to write is built on demand by writeNfc instead.
     */
    @Override
    protected NdefMessage createNdefMessage() {
        return null;
    }

    /**
     * NFC availability and on/off changes are not acted on by this screen.
     */
    @Override
    protected void onNfcFeatureNotFound() {
    }

    @Override
    protected void onNfcStateChange(boolean enabled) {
    }

    @Override
    protected void onNfcStateDisabled() {
    }

    @Override
    protected void onNfcStateEnabled() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the layout is inflated with the dialog theme.
        setTheme(Config.getThemeDialog()); //set up theme
        setContentView(R.layout.program_keychain);

		// gradient text for the dark theme
		if (Config.getTheme() == R.style.Theme_Dark) {
			TextView programKeychainText = (TextView) findViewById(R.id.tvProgramKeychain);
			Utils.textViewGradient(programKeychainText);
		}

		// A fresh start copies plate, tag, vTicket and additional fields from the car; a restore
		// takes keyChain and vipCar from the bundle, but carData is still looked up again by id.
		if (savedInstanceState == null) {
			carData = CompanyData.getCarById(getIntent().getStringExtra("carId"));
			keyChain = new ModelKeyChain();
			keyChain.setNfcTag(carData.getNfcTag());
			keyChain.setPlate(carData.getPlate());
			keyChain.setVipCarValues(carData.carAdditionalFields);
			keyChain.setvTicket(carData.getVTicket());
		} else {
			carData = CompanyData.getCarById(getIntent().getStringExtra("carId"));
			keyChain = savedInstanceState.getParcelable(SIS_KEY_CHAIN);
			vipCar = savedInstanceState.getParcelable(SIS_KEY_NFCCAR);
		}

        Log.v(TAG, "carData " + carData.getId() + "; " + carData.getTicketNo() + "; " + carData.getName() + "; " + carData.getNfcTag());
        Log.v(TAG, "keychain " + keyChain.toString());

        setDetecting(true);

        ImageView ivBack = (ImageView) findViewById(R.id.ivBackToProgramKeychain);
        // Besides closing, re-runs the main screen's search when one is active so its results
        // refresh.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
                    MainScreenActivity._instance.executeSearch();
                }
            }
        });

        EditText etNfcTag = (EditText) findViewById(R.id.etNfcTag);
        etNfcTag.setText(String.valueOf(keyChain.getNfcTag()));
        etNfcTag.clearFocus();

        EditText etPlatePK = (EditText) findViewById(R.id.etPlatePK);
        etPlatePK.setText(keyChain.getPlate());

        // vticket
        LinearLayout vTicketLayout = (LinearLayout) findViewById(R.id.vticket_holder);
        // The vTicket row is shown only when the company has vTickets enabled and this keychain
        // carries one.
        if (CompanyData.getIsVTicketEnabled() == 0 || keyChain.getvTicket() == null) {
            vTicketLayout.setVisibility(View.GONE);
        } else {
            vTicketLayout.setVisibility(View.VISIBLE);
            EditText etVTicket = (EditText) findViewById(R.id.etVTicket);
            etVTicket.setText(keyChain.getvTicket());
        }

        InputFilter[] filter = new InputFilter[1];
        // Drops an insertion whose whole text appears inside the forbidden string, e.g. typing "#"
        // yields "", while pasting "A#" is not a substring and passes unchanged; returning null
        // keeps the input as typed.
        filter[0] = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                if (source != null && "_,;~#^|$%&*!".contains(("" + source))) {
                    return "";
                }
                return null;
            }
        };

        etCustom = (EditText) findViewById(R.id.etCustom);
        etCustom.requestFocus();
        // Filters run in order: forbidden characters, then a 20-character limit, then conversion
        // to upper case.
        etCustom.setFilters(new InputFilter[]{filter[0], new InputFilter.LengthFilter(20), new InputFilter.AllCaps()});
        etCustom.setText(carData.getCustomField());

        btProgramKeychain = (Button) findViewById(R.id.btProgramKeychain);
        btProgramKeychain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From this point the tag-read callbacks treat a suitable tag as the target to
                // program.
                dialogUpdateSticker = new DialogUpdateSticker(getString(R.string.program_keychain), getString(R.string.hold_tablet_to_sticker_for_programming), 0);
                dialogUpdateSticker.show(getSupportFragmentManager(), TAG_DIALOG_UPDATE_STICKER);
            }
        });

        // if vip is null get vip from server
        if (vipCar == null && !isVipCarSynced) {
            new GetVipCar(this, new Long(keyChain.getNfcTag())).execute();
        } else if (vipCar == null && isVipCarSynced) {
            btProgramKeychain.setEnabled(false);
        }


        setAdditionalFields();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving vipCar lets a recreated activity skip the server request when the VIP record was
        // already loaded.
        outState.putParcelable(SIS_KEY_CHAIN, keyChain);
        outState.putParcelable(SIS_KEY_NFCCAR, vipCar);
    }

    @Override
    public void onResume() {
        active = true;
        super.onResume();
    }

	@Override
	protected void onPause() {
        active = false;
        super.onPause();
    }


    /**
     * Copies the first VIP's name, first name and phone into keyChain so they are written to the
     * tag; the phone field shows the obscured form from PhoneFormatterNew while keyChain keeps the
     * raw number. An empty VIP list makes get(0) throw, which onGetVipCarSuccess catches.
     */
    private void setVip() {
        EditText etName = (EditText) findViewById(R.id.etName);
        keyChain.setName(vipCar.getVips().get(0).getName());
        etName.setText(vipCar.getVips().get(0).getName());

        EditText etFirstName = (EditText) findViewById(R.id.etVipFirstNamePK);
        keyChain.setFirstName(vipCar.getVips().get(0).getFirstName());
        etFirstName.setText(vipCar.getVips().get(0).getFirstName());

        EditText etVipPhone = (EditText) findViewById(R.id.etPhone);
        PhoneFormatterNew phoneFormatterNew;
        phoneFormatterNew = new PhoneFormatterNew(2, vipCar.getVips().get(0).getPhone());
        keyChain.setPhone(vipCar.getVips().get(0).getPhone());
        etVipPhone.setText(phoneFormatterNew.getObscuredPhone());
    }

    /**
     * Adds one read-only row per company car field whose dictionary id is 1 or 2, first counting
     * those fields. If keyChain already holds exactly that many values each row finds its value by
     * dictionary id; otherwise each row appends a new empty value. Example: two such fields and no
     * stored values, so the first row adds one (size 1, not 2) and the second adds another, ending
     * with 2.
     */
    private void setAdditionalFields(){

        ArrayList<ModelVipCarValue> vipFields = keyChain.getVipCarValues();

        LinearLayout additionalfieldsList = (LinearLayout) findViewById(R.id.llAdditionalFields);

        // These two objects are shared by every row, so margins set inside the loop apply to all
        // rows.
        LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams otherparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
        int carFieldsRealSize =0;

        for(ModelCarField field: CompanyData.getCarFields()){
            if(field.getLocalizedDictId() == 1 || field.getLocalizedDictId() == 2) {
                carFieldsRealSize++;

            }
        }

        for(ModelCarField field: CompanyData.getCarFields()){
            if(field.getLocalizedDictId() == 1 || field.getLocalizedDictId() == 2) {
                if (field != null) {

                LinearLayout listRow = new LinearLayout(this);

                // Smartphones get centred horizontal rows with 2 dp margins; tablets get 5 dp
                // right and bottom margins on the label only.
                if(MainScreenActivity.smartphone) {
                    listRow.setGravity(Gravity.CENTER);
                    listRow.setOrientation(LinearLayout.HORIZONTAL);
                    int margin5 = Utils.convertDpToPixel(2, this);
                    params.setMargins(0, 0, 0, margin5);
                    otherparams.setMargins(margin5,margin5,margin5,margin5);
                }else{
                    int margin10 = Utils.convertDpToPixel(5, this);
                    params.setMargins(0,0,margin10,margin10);
                }

                listRow.setLayoutParams(otherparams);

                TextView mName = new TextView(this);
                mName.setText(field.getFieldName() + ":");

                mName.setLayoutParams(params);
                if(MainScreenActivity.smartphone) {
                mName.setWidth(Utils.convertDpToPixel(100, this));
                }else{
                    mName.setWidth(Utils.convertDpToPixel(145, this));
                }
                mName.setGravity(Gravity.RIGHT);
                mName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

                final ListButton mlist = new ListButton(this,null, R.attr.Button_Custom,
                        null, field.getCustomList());

                LinearLayout.LayoutParams mlist_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = Utils.convertDpToPixel(3, this);
                mlist_params.setMargins(margin, margin, margin, margin);

                mlist.setLayoutParams(mlist_params);
                mlist.setDictionaryId(field.getLocalizedDictId());

                ModelVipCarValue carValue = null;

                if (vipFields.size() == carFieldsRealSize) {
                    for (ModelVipCarValue modelVipCarValue : vipFields) {
                        if (modelVipCarValue.getLocalizedDictId() == field.getLocalizedDictId()) {
                            carValue = modelVipCarValue;
                            break;
                        }
                    }
                } else {
                    carValue = new ModelVipCarValue();
                    carValue.setLocalizedDictId(field.getLocalizedDictId());
                    vipFields.add(carValue);
                    Log.v(TAG, "ADDING CAR FIELD; CarFIeldsRealSize " + carFieldsRealSize +
                                "; carFields.size()" + vipFields.size());
                }

                // An item id above 0 shows the matching dictionary entry; otherwise the "select
                // one" placeholder is shown.
                if (carValue != null && carValue.getLocalizedDictItemId() > 0) {
                    mlist.setSelectedValue(field.getLocalizedDictItemValueById(carValue.getLocalizedDictItemId()));
                    Log.v(TAG, "carValue.getLocalizedDictItemId() " + carValue.getLocalizedDictItemId());

                } else {
                    mlist.setSelectedValue(getString(R.string.select_one));
                }


                // Disabled so the additional fields are display only on this screen.
                mlist.setEnabled(false);

                listRow.addView(mName);
                listRow.addView(mlist);

                LinearLayout listHolder1 = new LinearLayout(this);
                listHolder1.setOrientation(LinearLayout.HORIZONTAL);

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1);
                int top = 5;
                int right = 5;
                int bottom = 0;
                int left = 5;
                // These margins are raw pixels, not converted from dp like the others.
                params2.setMargins(left, top, right, bottom);
                listHolder1.setLayoutParams(params2);

                additionalfieldsList.addView(listHolder1);
                listHolder1.addView(listRow);
                }
            }
        }
    }

    /**
     * Builds a single NDEF record laid out as a text record: a status byte, the language code
     * "en", then the keychain's encoded bytes. With "en" the status is 2 and data is 3 bytes plus
     * the payload. The record id is one byte, Config.vipKey.length - 1, which readRawNdefMessages
     * reads back as the key id.
     */
    private NdefMessage writeNfc(final ModelKeyChain keyChain) throws Exception {
        Log.v("BeforeCompress", "writeNFCCar : " + keyChain.toString());

        final byte[] payloadCompressed = keyChain.toEncodedBytes();

        final Locale locale = Locale.ENGLISH;
        final byte[] langBytes = locale.getLanguage().getBytes("UTF-8");

        final byte[] textBytes = payloadCompressed;

        final int utfBit = 0;
        // Bit 7 (UTF-16 flag) stays 0 and the low bits hold the language length, matching how
        // readRawNdefMessages decodes payload[0].
        final char status = (char) (utfBit + langBytes.length);

        final byte[] data = new byte[1 + langBytes.length + textBytes.length];

        data[0] = (byte) status;
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);

        Log.v(TAG, "payload size write:" + data.length);

        NdefRecord recordNfcCar = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, null, ByteBuffer.allocate(1).put((byte) ((Config.vipKey.length) - 1)).array(), data);
        Log.v(TAG, "payload size write:" + Arrays.toString(recordNfcCar.getPayload()));
        NdefRecord[] records = { recordNfcCar };
        NdefMessage ndefMessage = new NdefMessage(records);
        return ndefMessage;
    }

    /**
     * Stores the current custom text, switches the dialog to its progress state and passes the
     * message with the current intent to the base class's write; exceptions are only printed.
     */
    private void writeSticker() {
        keyChain.setCustom(etCustom.getText() == null ? "" : etCustom.getText().toString());
        Log.v(TAG, "custom " + keyChain.getCustom() + " ; " + etCustom.getText().toString());

        try {
            dialogUpdateSticker.setMessage(getString(R.string.keychain_programming));
            dialogUpdateSticker.showProgressDialog();
            write(writeNfc(keyChain), getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Formats an NdefFormatable tag taken from the intent and writes the same message during
	 * formatting; a failure shows the first stack frame in a toast.
	 */
	private void formatAndWriteSticker(){
		keyChain.setCustom(etCustom.getText() == null ? "" : etCustom.getText().toString());
		try {
			Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);
			NdefFormatable format = NdefFormatable.get(tag);
			format.connect();
			format.format(writeNfc(keyChain));
		} catch (Exception e) {
			ValetToast.Companion.makeText(this, "Error formatting sticker  " + e.getStackTrace()[0].toString(), 0).show();
			e.printStackTrace();
		}
	}


    @Override
    protected void readRawNdefMessages(NdefMessage[] messages) {
        for (NdefMessage m : messages) {
            Log.v(TAG, "read message = " + m.toString());
        }

		if (messages.length > 0) {
			if (messages[0] != null) {
				if (messages[0].getRecords().length > 0) {
					if (messages[0].getRecords()[0] != null) {
						final NdefRecord record = messages[0].getRecords()[0];
						byte[] payload = record.getPayload();
						Log.v(TAG, "read payload bytes = " + pl.selvario.model.common.Utils.bytesToString(payload));
						Log.v(TAG, "read payload unsigned bytes = " + pl.selvario.model.common.Utils.bytesToUnsignedString(payload));
						Log.v(TAG, "read payload hex = " + pl.selvario.model.common.Utils.bytesToHex(payload));

						// An empty record id makes get() throw, so the key id falls back to the
						// newest key index; the value is only logged.
						int readKeyId = 0;
						try {
							byte[] key_id = record.getId();
							ByteBuffer wrapped = ByteBuffer.wrap(key_id);
							int keyVersion = wrapped.get();// NFC_KEY_ID
							readKeyId = keyVersion;
							Log.v(TAG, "KeyId:" + readKeyId);
						} catch (Exception ex) {
							ex.printStackTrace();
							readKeyId = (Config.vipKey.length - 1);
						}

						Log.v(TAG, "Record get tnf:" + record.getTnf() );
						Log.v(TAG, "Record get type:" + record.getType() );
						if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN || record.getTnf() == NdefRecord.TNF_UNKNOWN || record.getTnf() == NdefRecord.TNF_EMPTY) {
							String nfcRecord = "0";
							if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
								// Try to read Custom sticker record
								try {
									// Per the text record layout, bit 7 selects the encoding and
									// the low 6 bits give the language length, e.g. payload[0] =
									// 0x02 means UTF-8 with text starting at index 3.
									String textEncoding = ((payload[0] & 128) == 0) ? "UTF-8" : "UTF-16";
									int languageCodeLength = payload[0] & 0x3F;
									nfcRecord = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
									if (nfcRecord.startsWith("TEZKC")) {
										if (dialogUpdateSticker != null) {
											writeSticker();
										}
									} else {
										if (nfcRecord.startsWith("TEZKT")) {
											ValetToast.Companion.makeText( this, getString(R.string.incorrect_keychain_keytag), 0).show();
										} else {
											ValetToast.Companion.makeText(this, getString(R.string.incorrect_keychain), 0).show();
										}
									}
									Log.v(TAG, "1. nfcRecord: " + nfcRecord + " tmpNfcTag: " + keyChain.getNfcTag());
								} catch (UnsupportedEncodingException | IndexOutOfBoundsException e) {
									e.printStackTrace();
								}
							}
							else if (record.getTnf() == NdefRecord.TNF_UNKNOWN) {
								ValetToast.Companion.makeText(this, getString(R.string.incorrect_keychain_vip), 0).show();
							} else if (record.getTnf() == NdefRecord.TNF_EMPTY) {
								if (dialogUpdateSticker != null) {
									writeSticker();
								}
							}
							Log.v(TAG, "2. nfcRecord: " + nfcRecord + " tmpNfcTag: " + keyChain.getNfcTag());

						} else {
							ValetToast.Companion.makeText( this, getString(R.string.incorrect_keychain), 0).show();
						}
					}
				}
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
    protected void writeNdefFailed(Exception exception) {
        ValetToast.Companion.makeText(this, getString(R.string.error_writing_keychain), 0).show();
    }

    @Override
    protected void writeNdefNotWritable() {
        ValetToast.Companion.makeText(this, getString(R.string.keychain_not_writable), 0).show();
    }

    @Override
    protected void writeNdefTooSmall(int required, int size) {
        ValetToast.Companion.makeText(this, getString(R.string.not_enough_space_keychain), 0).show();
    }

    @Override
    protected void writeNdefCannotWriteTech() {
        ValetToast.Companion.makeText(this, getString(R.string.cant_write_keychain), 0).show();
    }

    @Override
    protected void writeNdefSuccess() {
        // Not null here because writes start only from writeSticker, which every caller reaches
        // only after checking the dialog exists; the state-loss variant avoids an exception if
        // state was already saved.
        dialogUpdateSticker.dismissAllowingStateLoss();
        ValetToast.Companion.makeText(this, getString(R.string.keychain_updated_successfully), 0).show();
        if (MainScreenActivity._instance != null && CompanyData.isSearch()) {
            MainScreenActivity._instance.closeSearch();
        }
        finish();
    }

    @Override
    public void onGetVipCarPreExecute() {
        btProgramKeychain.setEnabled(false);
        Utils.showProgressDialog(this, getString(R.string.synchronizing_data), getString(R.string.please_wait));
    }

    @Override
    public void onGetVipCarSuccess(ModelNfcCar nfcCar, ArrayList<NfcServer.VipMessage> vipMessages) {
        Utils.hideProgressDialog(this);
        isVipCarSynced = true;
        vipCar = nfcCar;
        btProgramKeychain.setEnabled(true);
        try {
            setVip();
        } catch (Exception e) {
            e.printStackTrace();
            btProgramKeychain.setEnabled(false);
            CustomDialogFragment dialog = new CustomDialogFragment(1, getString(R.string.error), getString(R.string.cant_connect_to_server), null);
            dialog.show(getSupportFragmentManager(), "AlertPaper");
        }
    }

    @Override
    public void onGetVipCarServerError(int errorCode, long nfcTag) {
        Utils.hideProgressDialog(this);
        isVipCarSynced = true;
        btProgramKeychain.setEnabled(false);
        CustomDialogFragment dialog = new CustomDialogFragment(1, getString(R.string.error), getString(R.string.cant_connect_to_server), null);
        dialog.show(getSupportFragmentManager(), "AlertPaper");
    }

}
