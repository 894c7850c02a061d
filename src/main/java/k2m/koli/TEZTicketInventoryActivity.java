/*
 * Lets a user take stock of tickets by scanning NFC tags: the tickets already stored in the local
 * database are loaded, or restored from saved state, into a grid. Each tag's first NDEF text
 * record is decoded, and only text that starts with the TEZTICKET marker counts as a ticket code.
 * A code not yet in the grid is added to the grid and to the list of codes scanned in this
 * session. The save button sends only the session's codes through SaveTezCardCodeInLocation, and
 * that task's callbacks drive the progress dialog, finishing or error dialog. The NFC write
 * callbacks do nothing, and createNdefMessage returns null.
 */
package k2m.koli;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.model.ModelError;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.task.SaveTezCardCodeInLocation;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

public class TEZTicketInventoryActivity extends NfcReaderWriterActivity implements
		SaveTezCardCodeInLocation.SaveTezCardCodeInLocationCallback {

	/**
	 * Static, so it is shared by every instance; it is true only between onResume and onPause.
	 */
	public static boolean active = false;
	/**
	 * Codes accepted during this session; these are the only codes sent on save.
	 */
	private ArrayList<String> scannedTicketsList;
	/**
	 * Every code in the grid, including those loaded from the database; it is the adapter's
	 * backing list, so it is changed in place and never replaced after onCreate.
	 */
	private ArrayList<String> inventoryList;
	private GridView gvInventory;
	private TextView tvLastTickets;
	private ArrayAdapter<String> inventoryAdapter;
	public static final String KEY_SCANNED_CARDS = "KEY_SCANNED_CARDS";
	public static final String KEY_INVENTORY_LIST = "KEY_INVENTORY_LIST";
	public static final int LAST_TICKETS_SHOWN_COUNT = 5;
	public static final String TAG = TEZTicketInventoryActivity.class
			.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Config.getThemeDialog());
		setContentView(R.layout.activity_tezticket_inventory);

		final View header = findViewById(R.id.header);
		Utils.setHeader(header, 0,
				getString(R.string.tezticket_inventory_title));

		setDetecting(true);
		((ImageView) findViewById(R.id.btClose))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		tvLastTickets = (TextView) findViewById(R.id.tvLastTickets);
		gvInventory = (GridView) findViewById(R.id.gvInventory);

		scannedTicketsList = new ArrayList<String>();

		// On restore, both lists come from the bundle, so the database is not read again and codes
		// scanned but not yet saved survive recreation.
		if (savedInstanceState != null) { // get prev state
			scannedTicketsList = savedInstanceState
					.getStringArrayList(KEY_SCANNED_CARDS);
			inventoryList = savedInstanceState
					.getStringArrayList(KEY_INVENTORY_LIST);
		} else { // make actual state
			List<ModelTEZTicketInventory> list = DatabaseHelper.getInstance(
					this).getTEZTicketList();
			inventoryList = new ArrayList<String>();
			for (ModelTEZTicketInventory m : list) {
				inventoryList.add(m.getTezTicket());
			}
		}

		// The adapter is built on inventoryList itself, so codes appended by addTicket appear once
		// notifyDataSetChanged is called.
		inventoryAdapter = new ArrayAdapter<String>(this,
				R.layout.simple_list_item, inventoryList);
		showLastTickets(LAST_TICKETS_SHOWN_COUNT);

		findViewById(R.id.btnSave).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With nothing scanned the screen just closes; otherwise it stays open
						// until the task reports success or error.
						if (scannedTicketsList.size() > 0) {
							SaveTezCardCodeInLocation task = new SaveTezCardCodeInLocation(
									scannedTicketsList,
									TEZTicketInventoryActivity.this);
							task.execute();
						} else {
							finish();
						}
					}
				});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putStringArrayList(KEY_SCANNED_CARDS, scannedTicketsList);
		outState.putStringArrayList(KEY_INVENTORY_LIST, inventoryList);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "OnResume");
		active = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(TAG, "onPause");
		active = false;
		super.onPause();
	}

	/**
	 * The duplicate check runs against the whole grid, so a code already in the database is
	 * rejected even on its first scan in this session.
	 */
	private boolean isTicketNew(String code) {
		return !inventoryList.contains(code);
	}

	private void addTicket(String code) {
		inventoryList.add(code);
		// Both lists must get the code: the grid for display and duplicate checks, the session
		// list for saving.
		scannedTicketsList.add(code);
	}

	private void handleScannedTicket(String tezTicket) {
		if (isTicketNew(tezTicket)) {
			addTicket(tezTicket);
			inventoryAdapter.notifyDataSetChanged();
			// Scrolls to the appended code, which is always the last position.
			gvInventory.smoothScrollToPosition(inventoryList.size() - 1);
		} else {
			ValetToast.Companion
					.makeText(
							this,
							String.format(
									getString(R.string.tezticket_inventory_ticket_already_scanned),
									tezTicket), Toast.LENGTH_SHORT).show();
		}
	}

	private void showLastTickets(int numberOfTickets) {
		gvInventory.setAdapter(inventoryAdapter);

		// An empty list would give position -1, so scrolling is skipped.
		if (inventoryList.size() > 0) {
			gvInventory.smoothScrollToPosition(inventoryList.size() - 1);
		}
	}

	@Override
	protected void writeNdefSuccess() {
		// nothing
	}

	@Override
	protected void writeNdefCannotWriteTech() {
		// nothing
	}

	@Override
	protected void writeNdefFailed(Exception e) {
		// nothing
	}

	@Override
	protected void writeNdefNotWritable() {
		// nothing
	}

	@Override
	protected void writeNdefTooSmall(int required, int size) {
		// nothing
	}

	@Override
	protected void readRawNdefMessages(NdefMessage[] msgs) {
		for (NdefMessage m : msgs) {
			Log.v(TAG, "read message = " + m.toString());
		}

		// Only the first record of the first message is read, and it needs a non-empty payload;
		// anything else falls through to the wrong-ticket toast.
		if (msgs.length > 0 && msgs[0] != null
				&& msgs[0].getRecords().length > 0
				&& msgs[0].getRecords()[0] != null
				&& msgs[0].getRecords()[0].getPayload().length > 0) {
			NdefRecord r = msgs[0].getRecords()[0];
			byte[] payload = r.getPayload();
			Log.v(TAG,
					"read payload bytes = "
							+ pl.selvario.model.common.Utils.bytesToString(payload));
			Log.v(TAG,
					"read payload unsigned bytes = "
							+ pl.selvario.model.common.Utils
									.bytesToUnsignedString(payload));
			Log.v(TAG,
					"read payload hex = "
							+ pl.selvario.model.common.Utils.bytesToHex(payload));

			try {
				// An empty record id makes get() throw, which is caught so that decoding still
				// goes on.
				ByteBuffer wrapped = ByteBuffer.wrap(r.getId());
				byte keyId = wrapped.get();
				Log.v(TAG, "KeyId:" + keyId);
			} catch (Exception e) {
				e.printStackTrace();
				int vipKeyLength = Config.vipKey.length;
			}
			Log.v(TAG, "Record get tnf:" + r.getTnf());
			Log.v(TAG, "Record get type:" + r.getType());
			// This is the NDEF Text record status byte: bit 7 (octal 0200) selects UTF-16, and the
			// low six bits (octal 0077) give the length of the language code that follows it.
			String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8"
					: "UTF-16"; // Get the Text
								// Encoding
			int languageCodeLength = payload[0] & 0077; // Get the Language Code,
														// e.g. "en"

			try {
				// For a payload of status byte 2, then "en", then "TEZTICKET123", the text starts
				// at offset 3 and is "TEZTICKET123".
				String text = new String(payload, languageCodeLength + 1,
						payload.length - languageCodeLength - 1, textEncoding);

				if (text.startsWith("TEZTICKET")) {
					Log.v(TAG, "TEZ TICKET: " + text);
					// replace strips every occurrence of the marker, so the example above passes
					// "123".
					handleScannedTicket(text.replace("TEZTICKET", ""));
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();

			}
		}

		// not our message
		ValetToast.Companion.makeText(
				this,
				getString(R.string.tezticket_inventory_wrong_ticket),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void readEmptyNdefMessage() {
		ValetToast.Companion.makeText(this,
				getString(R.string.tezticket_inventory_ticket_empty),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void readNonNdefMessage() {
		ValetToast.Companion.makeText(
				this,
				getString(R.string.tezticket_inventory_wrong_ticket),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onNfcFeatureNotFound() {
		// nothing
	}

	@Override
	protected void onNfcStateChange(boolean enabled) {
		// nothing
	}

	@Override
	protected void onNfcStateEnabled() {
		// nothing
	}

	@Override
	protected void onNfcStateDisabled() {
		// nothing
	}

	@Override
	protected NdefMessage createNdefMessage() {
		return null;
	}

	@Override
	public void onSaveTezCardCodeInLocationPreExecute() {
		Utils.showProgressDialog(this, getString(R.string.please_wait2),
				getString(R.string.loading));
	}

	@Override
	public void onSaveTezCardCodeInLocationSuccess() {
		Utils.hideProgressDialog(TEZTicketInventoryActivity.this);
		finish();
	}

	@Override
	public void onSaveTezCardCodeInLocationError(ModelError me) {
		Utils.hideProgressDialog(TEZTicketInventoryActivity.this);
		// The activity stays open with the session list unchanged, so pressing save again sends
		// the same codes.
		CustomDialogFragment customDialogFragment = new CustomDialogFragment(
				1, me.getCode());
		customDialogFragment.show(getSupportFragmentManager(),
				"CustomDialogFragment");
	}

}
