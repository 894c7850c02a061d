package k2m.koli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import k2m.koli.dialog.CustomDialogFragment;
import k2m.koli.dialog.ScanBagTagDialogFragment;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelDictionaryItem;
import k2m.koli.nfc.NfcReaderWriterActivity;
import k2m.koli.utils.BaggageAdapter;
import k2m.koli.utils.Config;
import k2m.koli.utils.OnItemClickListener;
import k2m.koli.utils.Utils;
import k2m.koli.utils.ValetToast;

/**
 * Class for editing and adding baggage to car
 * 
 *
 */
public class BaggageActivity extends NfcReaderWriterActivity implements ScanBagTagDialogFragment.ScanBagTagDialogCallback {

	private static final String TAG = BaggageActivity.class.getSimpleName();
	/**
	 * This fragment tag is used only for the remove confirmation dialog.
	 */
	private static final String TAG_BAGGAGE_REQUEST = "TagBaggageRequest$BaggageActivity";

	// indicate whether Activity is active
	public static boolean active = false;

	// parameters for Intent
	public static final String KEY_BAGGAGE = "KeyBaggage$BaggageActivity";
	public static final String KEY_NEW_BAGGAGE = "KeyNewBaggage$BaggageActivity";
	public static final String KEY_BAGGAGE_DETAILS = "KeyBaggageDetails$BaggageActivity";

    // Activity UI references
	private ImageView btClose;
	private Button btSaveChanges;
    private View btAddBaggage;
    private RecyclerView rvBaggage;
	private TextView tvBaggageEmpty;

	private BaggageAdapter baggageAdapter;
    boolean openNewBaggagePopup = false;

	private LinearLayoutManager baggageLayoutManager;
	private ArrayList<ModelBaggage> baggageList = new ArrayList<>();

	/**
	 * Get Intent for this Activity
	 * @param context Context of current Activity.
	 * @param baggage Baggage to be edited
	 */
	public static Intent newInstance(Context context, ArrayList<ModelBaggage> baggage, ModelBaggage baggageDetail) {
		Intent intent = new Intent(context, BaggageActivity.class);
		// The list is copied into a new ArrayList before it goes into the Intent.
		intent.putParcelableArrayListExtra(KEY_BAGGAGE, new ArrayList<>(baggage));
        intent.putExtra(KEY_BAGGAGE_DETAILS, baggageDetail);
		return intent;
	}
	/**
	 * Get Intent for this Activity
	 * @param context Context of current Activity.
	 * @param baggage Baggage to be edited
	 * parameter NewBaggage allows opening start Activity with show new baggage popup
	 */
	public static Intent newInstance(Context context, ArrayList<ModelBaggage> baggage, boolean NewBaggage) {
		Intent intent = new Intent(context, BaggageActivity.class);
		intent.putParcelableArrayListExtra(KEY_BAGGAGE, new ArrayList<>(baggage));
		intent.putExtra(KEY_NEW_BAGGAGE, NewBaggage);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setTheme(Config.getThemeDialog());
		setContentView(R.layout.activity_baggage);

		Utils.setHeader(findViewById(R.id.header), 0, getString(R.string.baggage_claim));

		// we are in detecting mode
		setDetecting(true);

		// lock orientation to portrait on smartphones, but don't lock it on android 8
		if (MainScreenActivity.smartphone && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// get params
		if (getIntent().hasExtra(KEY_BAGGAGE)) {
			// getParcelableArrayListExtra can return null, which is handled below.
			baggageList = getIntent().getParcelableArrayListExtra(KEY_BAGGAGE);
            getIntent().removeExtra(KEY_BAGGAGE);
        }
		// Saved state is read after the Intent. On re-creation it replaces the list the Intent
		// carried, so edits made before the restart are kept.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_BAGGAGE)) {
			baggageList = savedInstanceState.getParcelableArrayList(KEY_BAGGAGE);
		}
		if (getIntent().hasExtra(KEY_NEW_BAGGAGE)) {
			openNewBaggagePopup = getIntent().getBooleanExtra(KEY_NEW_BAGGAGE, false);
			getIntent().removeExtra(KEY_NEW_BAGGAGE);
		}
		// Later code iterates, sorts and adds to baggageList, so it must never be null.
		if (baggageList == null) {
            baggageList = new ArrayList<>();
        }

		// set header icon depending on theme
		if (Config.getTheme() == R.style.Theme_Dark) {
			((ImageView) findViewById(R.id.header_ico)).setImageDrawable(getResources().getDrawable(R.drawable.bag_yellow));
		} else {
			((ImageView) findViewById(R.id.header_ico)).setImageDrawable(getResources().getDrawable(R.drawable.bag_black));
		}

		// set UI references
        btClose = (ImageView) findViewById(R.id.bt_close);
        rvBaggage = (RecyclerView) findViewById(R.id.baggage_recycler_view);
        tvBaggageEmpty = (TextView) findViewById(R.id.baggage_empty_view);
        btSaveChanges = (Button) findViewById(R.id.save_changes);
        btAddBaggage = findViewById(R.id.btAddNewBaggage);

		// prepare Activity view
        prepareView();

		// show Baggage Details View if need
		if (getIntent().hasExtra(KEY_BAGGAGE_DETAILS)) {
			ModelBaggage baggage = getIntent().getParcelableExtra(KEY_BAGGAGE_DETAILS);
			if (baggage != null) {
				showBaggageDetails(baggage);
			}
            getIntent().removeExtra(KEY_BAGGAGE_DETAILS);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelableArrayList(KEY_BAGGAGE, new ArrayList<>(baggageList));
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		active = true;
		super.onResume();
        // btAddBaggage gets its listener in prepareView during onCreate, so performClick opens the
        // scan dialog here.
        if (openNewBaggagePopup) {
            btAddBaggage.performClick();
            // The flag is reset so the dialog opens only on the first resume, not on every return
            // to this Activity.
            openNewBaggagePopup = false;
        }
	}

	@Override
	protected void onPause() {
		active = false;
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// baggage details request
				case 79:
					if (data != null) {
						String tag = data.getStringExtra("KeyBaggageTag$BaggageDetailsActivity");
						ModelDictionaryItem size = data.getParcelableExtra("KeyBaggageSize$BaggageDetailsActivity");
						ModelDictionaryItem type = data.getParcelableExtra("KeyBaggageType$BaggageDetailsActivity");
						ModelDictionaryItem color = data.getParcelableExtra("KeyBaggageColor$BaggageDetailsActivity");
						String firstPhotoPath = data.getStringExtra("KeyFirstPhotoPath$BaggageDetailsActivity");
						String secondPhotoPath = data.getStringExtra("KeySecondPhotoPath$BaggageDetailsActivity");
						String thirdPhotoPath = data.getStringExtra("KeyThirdPhotoPath$BaggageDetailsActivity");
						boolean isEdit = data.getBooleanExtra("KeyIsEdit$BaggageDetailsActivity", false);

						// get baggage with this tag (FIRST - baggage from CompanyDataService. If baggage with current tag doesn't exists - try to find in baggage list.
						ModelBaggage baggageFromCompanyData = CompanyData.getBaggageByTag(tag);
						ModelBaggage baggageFromList = getBaggageByTag(tag);

						// add or edit baggage (NOT ADD BAGGAGE FROM COMPANY DATA - user can change data)
						if (baggageFromCompanyData == null && baggageFromList == null) {
							// baggage doesn't exists
							addBaggage(tag, size, type, color, firstPhotoPath, secondPhotoPath, thirdPhotoPath);
						} else if (baggageFromList != null && !isEdit) {
							// baggage was removed before
							addBaggage(baggageFromList, size, type, color, firstPhotoPath, secondPhotoPath, thirdPhotoPath);
						} else if (baggageFromList != null) {
							// baggage exists in baggage list
							editBaggage(baggageFromList, size, type, color, firstPhotoPath, secondPhotoPath, thirdPhotoPath);
						}
					}
					break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Prepare Activity view
	 */
	private void prepareView() {

		// prepare baggage adapter view
		prepareBaggageAdapter();

		// set listener for close button
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaggageActivity.this.setResultAndFinish();
			}
		});

		// set listener for save changes button
		btSaveChanges.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaggageActivity.this.setResultAndFinish();
			}
		});

		// set listener for add new baggage button
		btAddBaggage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                ScanBagTagDialogFragment
						.newInstance(BaggageActivity.this)
						.show(getSupportFragmentManager(), ScanBagTagDialogFragment.TAG);
			}
		});
	}

	/**
	 * Set result Intent and finish Activity
	 */
	private void setResultAndFinish() {

		// disable highlighting
		for (ModelBaggage baggage: baggageList) baggage.setHighlightItem(false);

		// prepare result Intent
		Intent result = new Intent();
		
		// final sort
		Collections.sort(baggageList, new Comparator<ModelBaggage>() {
			public int compare(ModelBaggage z1, ModelBaggage z2) {
				return z1.getTag().compareToIgnoreCase(z2.getTag());
			}
		});
		
		// add baggage list to result Intent
		result.putParcelableArrayListExtra(KEY_BAGGAGE, baggageList);

		// set result and finish
		setResult(Activity.RESULT_OK, result);
		BaggageActivity.this.finish();
	}

	/**
	 * Prepare adapter for baggage RecyclerView
	 */
	private void prepareBaggageAdapter() {
        // The list is sorted before the adapter is built, so the first display is in tag order.
        Collections.sort(baggageList, new Comparator<ModelBaggage>() {

            /**
             * Sort baggage by TAG
             *
             */
            public int compare(ModelBaggage z1, ModelBaggage z2) {
                return z1.getTag().compareToIgnoreCase(z2.getTag());
            }
        });
		baggageAdapter = new BaggageAdapter(baggageList, onRemoveBaggageListener, onClickBaggageListener);
		rvBaggage.setAdapter(baggageAdapter);

		// use a linear layout manager
		baggageLayoutManager = new LinearLayoutManager(this);
		rvBaggage.setLayoutManager(baggageLayoutManager);

		// check if adapter is initially empty
		if (baggageAdapter.getItemCount() == 0) {
			showEmptyBaggageView();
		} else {
			hideEmptyBaggageView();
		}
	}

	/**
	 * Onclick listener for remove baggage button
	 */
	private OnItemClickListener<ModelBaggage> onRemoveBaggageListener = new OnItemClickListener<ModelBaggage>() {

		@Override
		public void notifyItemClicked(final ModelBaggage selectedItem) {
			// Any highlight from an earlier scan is cleared before the confirmation dialog opens.
			baggageAdapter.clearAllItemsHighlight();
			new CustomDialogFragment(3, getString(R.string.baggage) + "    " + selectedItem.getTag(),
					getString(R.string.baggage_remove_message), getString(R.string.yes), getString(R.string.no),
					new CustomDialogFragment.CustomDialogFragmentCallback() {
				@Override
				public void onYesClicked() {
					// Nothing is removed unless the user confirms with yes.
					removeBaggage(selectedItem);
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
			}, 0).show(getSupportFragmentManager(), TAG_BAGGAGE_REQUEST);
		}
	};

	/**
	 * Onclick listener for baggage item
	 */
	private OnItemClickListener<ModelBaggage> onClickBaggageListener = new OnItemClickListener<ModelBaggage>() {

		@Override
		public void notifyItemClicked(final ModelBaggage selectedItem) {
			showBaggageDetails(selectedItem);
		}
	};

	/**
	 * Show empty baggage view instead of RecyclerView
	 */
	private void showEmptyBaggageView() {
		rvBaggage.setVisibility(View.GONE);
		tvBaggageEmpty.setVisibility(View.VISIBLE);
	}

	/**
	 * Hide empty baggage view and show RecyclerView
	 */
	private void hideEmptyBaggageView() {
		rvBaggage.setVisibility(View.VISIBLE);
		tvBaggageEmpty.setVisibility(View.GONE);
	}

	/**
	 * Update list of baggage for RecyclerView
	 * @param newBaggageList actual list of baggage
	 */
	@SuppressWarnings("unused")
	private void updateBaggage(ArrayList<ModelBaggage> newBaggageList) {

		baggageList.clear();

		if (baggageAdapter.getItemCount() == 0) {

			// show empty baggage view
			showEmptyBaggageView();
		} else {

			// final sort
			Collections.sort(newBaggageList, new Comparator<ModelBaggage>() {
				public int compare(ModelBaggage z1, ModelBaggage z2) {
					return z1.getTag().compareToIgnoreCase(z2.getTag());
				}
			});
			
			// update baggage list
			baggageList.addAll(newBaggageList);

			// notify adapter
			baggageAdapter.notifyDataSetChanged();

			// show RecyclerView
			hideEmptyBaggageView();
		}
	}

	/**
	 * Add current baggage to car and adapter
	 * @param tag tag of baggage
	 * @param size size of baggage
	 * @param type type of baggage
	 * @param color color of baggage
	 * @param firstPhotoPath path to first photo
	 * @param secondPhotoPath path to second photo
	 * @param thirdPhotoPath path to third photo
	 */
	private void addBaggage(String tag, ModelDictionaryItem size, ModelDictionaryItem type, ModelDictionaryItem color,
			String firstPhotoPath, String secondPhotoPath, String thirdPhotoPath) {

		// clear highlighting of all items
		baggageAdapter.clearAllItemsHighlight();

		// create baggage
		ModelBaggage baggage = new ModelBaggage();
		baggage.setTag(tag);
		baggage.setSize(size);
		baggage.setType(type);
		baggage.setColor(color);
		baggage.setFirstPhotoPath(firstPhotoPath);
		baggage.setSecondPhotoPath(secondPhotoPath);
		baggage.setThirdPhotoPath(thirdPhotoPath);
		baggage.updateLastActionTime();

		// check if adapter was empty
		if (baggageAdapter.getItemCount() == 0) {

			// hide empty baggage view
			hideEmptyBaggageView();
		}

		// add baggage to baggage list
		baggageList.add(baggage);
		
		// get item position
		int newItemPosition = baggageAdapter.getPositionByItem(baggage);

		// update adapter view
		baggageAdapter.updateViewAfterItemInserted(newItemPosition, baggageLayoutManager);
	}

	/**
	 * Add baggage to car and adapter
	 * @param baggage baggage to add
	 * @param size size of baggage
	 * @param type type of baggage
	 * @param color color of baggage
	 * @param firstPhotoPath path to first photo
	 * @param secondPhotoPath path to second photo
	 * @param thirdPhotoPath path to third photo
	 */
	private void addBaggage(ModelBaggage baggage, ModelDictionaryItem size, ModelDictionaryItem type, ModelDictionaryItem color, String firstPhotoPath, String secondPhotoPath, String thirdPhotoPath) {

		// check if adapter was empty
		if (baggageAdapter.getItemCount() == 0) {

			// hide empty baggage view
			hideEmptyBaggageView();
		}

		// unset baggage removed
		baggage.setRemoved(false);

		baggage.setSize(size);
		baggage.setType(type);
		baggage.setColor(color);
		baggage.setFirstPhotoPath(firstPhotoPath);
		baggage.setSecondPhotoPath(secondPhotoPath);
		baggage.setThirdPhotoPath(thirdPhotoPath);
		baggage.updateLastActionTime();

		// update adapter view
		baggageAdapter.updateViewAfterItemInserted(baggageAdapter.getPositionByItem(baggage), baggageLayoutManager);
	}

	/**
	 * Edit baggage and notify adapter for change
	 * @param baggage baggage to edit
	 * @param size size of baggage
	 * @param type type of baggage
	 * @param color color of baggage
	 * @param firstPhotoPath path to first photo
	 * @param secondPhotoPath path to second photo
	 * @param thirdPhotoPath path to third photo
	 */
	private void editBaggage(ModelBaggage baggage, ModelDictionaryItem size, ModelDictionaryItem type, ModelDictionaryItem color, String firstPhotoPath, String secondPhotoPath, String thirdPhotoPath) {

		// check if adapter was empty
		if (baggageAdapter.getItemCount() == 0) {

			// hide empty baggage view
			hideEmptyBaggageView();
		}

		baggage.setSize(size);
		baggage.setType(type);
		baggage.setColor(color);
		baggage.setFirstPhotoPath(firstPhotoPath);
		baggage.setSecondPhotoPath(secondPhotoPath);
		baggage.setThirdPhotoPath(thirdPhotoPath);
		baggage.updateLastActionTime();

		// notify adapter view about change
		baggageAdapter.notifyItemChanged(baggageAdapter.getPositionByItem(baggage));
	}

	/**
	 * Remove position from baggage list or set isRemove flag to true if position was sync to CompanyDataService for final saving
	 * @param baggage baggage to remove
	 */
	private void removeBaggage(ModelBaggage baggage) {

		// The position is taken before the item is removed, because afterwards it can no longer be
		// looked up.
		int itemPosition = baggageAdapter.getPositionByItem(baggage);

		// An item with no id, no dbId and NOT_SYNCED status exists only locally, so it is dropped
		// entirely.
		if (baggage.getId() == null && baggage.getDbId() == null && baggage.getSyncStatus() == ModelBaggage.SyncStatus.NOT_SYNCED) {

			// position was not synced to CompanyDataService - just remove from baggage list
			baggageList.remove(baggage);
		} else {

			// position was sync to CompanyDataService - set isDeleted flag for final saving on backend
			baggage.setRemoved(true);
			baggage.updateLastActionTime();
		}

		// update adapter view
		baggageAdapter.updateViewAfterItemRemoved(itemPosition);

		// check if adapter is empty
		if (baggageAdapter.getItemCount() == 0) {

			// show empty baggage view
			showEmptyBaggageView();
		}
	}

	/**
	 * Highlight baggage in list or open baggage details for the tag
	 * @param tag tag of baggage
	 */
	private void highlightOrAddBaggage(String tag) {

		// The scan dialog's presence changes the flow. While it is open, even a tag already in the
		// list goes to the details screen instead of being highlighted.
		DialogFragment baggageDialog = (DialogFragment)getSupportFragmentManager().findFragmentByTag(ScanBagTagDialogFragment.TAG);

		// try to highlight item in adapter
		int itemPosition = baggageAdapter.highlightItem(tag);

		if (itemPosition != -1 && baggageDialog == null) {

			// baggage item exists and highlighted - scroll list to position
			if (baggageLayoutManager != null) baggageLayoutManager.scrollToPosition(itemPosition);
		} else {

			// baggage item isn't highlighted - look it up in company data and baggage list
			final ModelBaggage baggageFromCompanyData = CompanyData.getBaggageByTag(tag);
			final ModelBaggage baggageFromList = getBaggageByTag(tag);
			if (baggageFromCompanyData != null || baggageFromList != null) {
				// A tag found only in company data belongs to other baggage. It is refused with a
				// toast and no details screen opens.
				if (baggageFromList == null) {
					// baggage is assigned elsewhere
					ValetToast.Companion.makeText(this, getString(R.string.baggage_already_assigned), Toast.LENGTH_SHORT).show();
				} else {
					// show baggage details, this will add baggage to list or edit baggage in list
					if (baggageDialog != null) baggageDialog.dismiss();
					showBaggageDetails(tag);
				}
			} else {
				if (baggageDialog != null) baggageDialog.dismiss();
				showBaggageDetails(tag);
			}
		} 
	}

	/**
	 * Open BaggageDetailsActivity Activity for adding baggage by tag
	 * @param tag tag of baggage
	 */
	private void showBaggageDetails(String tag) {
		Intent intent = BaggageDetailsActivity.newInstance(this, tag);
		startActivityForResult(intent, 79);
	}

	/**
	 * Open BaggageDetailsActivity Activity for editing current baggage
	 * @param baggage current baggage
	 */
	private void showBaggageDetails(ModelBaggage baggage) {
		Intent intent = BaggageDetailsActivity.newInstance(this, baggage);
		startActivityForResult(intent, 79);
	}

	/**
	 * Get baggage from baggageList by tag
	 * @param tag tag to find.
	 * @return baggage or null if baggage with passed tag doesn't exists
	 */
	private ModelBaggage getBaggageByTag(String tag) {
		// The match is exact and case-sensitive, unlike the case-insensitive sort. Removed items
		// are returned too, and the first match wins.
		for (ModelBaggage baggage : baggageList) {
			if (baggage.getTag().equals(tag)) {
				return baggage;
			}
		}
		return null;
	}

	/**
	 * **************************
	 * NFC CARD SECTION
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
	protected void readNonNdefMessage() {
	}

	@Override
	protected void readEmptyNdefMessage() {
	}

	/**
	 * Handle and process NFC message from tag
	 * @param messages NFC messages
	 */
	private void processNFCMessage(NdefMessage[] messages) {
		// check for null
		if (messages.length > 0 && messages[0] != null && messages[0].getRecords().length > 0 && messages[0].getRecords()[0] != null) {

			// get record
			NdefRecord record = messages[0].getRecords()[0];
			byte[] payload = record.getPayload();
			try {
				// An empty record id makes get() throw. The exception is only logged, and
				// processing continues.
				byte idInt = ByteBuffer.wrap(record.getId()).get();
				Log.v(TAG, "KeyId:" + idInt);
			} catch (Exception e) {
				e.printStackTrace();
				Log.v(TAG, "Caught KeyId:" + (Config.vipKey.length-1));
			}

			// check for text type
			if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {

				// check encoding
				String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";

				// get language
				int languageCodeLength = payload[0] & 0077;

				try {
					// get text
					String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

					// check if related to valet
					if (text.startsWith("TEZBT")) {
						// replace removes every "TEZ" occurrence, not only the prefix. For
						// example, "TEZBT12" becomes "BT12".
						final String tag = text.replace("TEZ", "");
						highlightOrAddBaggage(tag);
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected NdefMessage createNdefMessage() {
		return null;
	}

	@Override
	protected void writeNdefSuccess() {
	}

	@Override
	protected void writeNdefFailed(Exception e) {
	}

	@Override
	protected void writeNdefCannotWriteTech() {
	}

	@Override
	protected void writeNdefNotWritable() {
	}

	@Override
	protected void writeNdefTooSmall(int required, int capacity) {
	}

	@Override
	protected void readRawNdefMessages(NdefMessage[] messages) {
		processNFCMessage(messages);
	}

	// check if tag is already in use (return true, if baggage is in company data or in baggage list and not removed)
	@Override
	public boolean isScannedTagInUse(String tag) {
		ModelBaggage baggageFromCompanyData = CompanyData.getBaggageByTag(tag);
		ModelBaggage baggageFromList = getBaggageByTag(tag);
		// A tag is free if it is unknown everywhere, or if its list entry is flagged removed. A
		// removed entry counts as free even when company data also has the tag.
		if ((baggageFromCompanyData == null && baggageFromList == null) || (baggageFromList != null && baggageFromList.isRemoved())) {
			return false;
		}
		return true;
	}

	// handle tag added in scan dialog
	@Override
	public void onBagTagAdded(String tag) {
		highlightOrAddBaggage(tag);
	}

}
