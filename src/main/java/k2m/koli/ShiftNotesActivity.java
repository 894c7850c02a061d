/*
 * Dialog-styled screen that loads the current shift's notes for editing and sends the edited text.
 * A first open shows the loading panel and runs GetLastShiftWithCurrentReport. Success fills the
 * editor from the first returned shift, and a server error falls back to the newest note stored
 * locally. Accept starts AddShiftNotes with the whole editor text, and its callbacks manage the
 * progress dialog and close the screen. shiftNotes is saved in the instance state, so a restored
 * screen with notes skips the fetch.
 */
package k2m.koli;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import k2m.koli.model.ModelShiftInfo;
import k2m.koli.model.ModelShiftNotesDB;
import k2m.koli.task.AddShiftNotes;
import k2m.koli.task.GetLastShiftWithCurrentReport;
import k2m.koli.utils.Config;
import k2m.koli.utils.DatabaseHelper;
import k2m.koli.utils.Utils;

public class ShiftNotesActivity extends MainFragmentActivity implements
		GetLastShiftWithCurrentReport.LastShiftCallback, AddShiftNotes.AddShiftNotesCallback {

	private static final String TAG = "ShiftNotesActivity";
	private static final String KEY_SIS_SHIFT_NOTES = "KEY_SIS_SHIFT_NOTES";

	private EditText etNotes;
	/**
	 * Static, so each field holds the most recently started task beyond this activity instance. A
	 * new task replaces it.
	 */
	private static GetLastShiftWithCurrentReport getLastShiftWithCurrentReport;
	private static AddShiftNotes addShiftNotes;
	/**
	 * Null means not loaded yet and triggers the fetch and loading panel. An empty string counts
	 * as loaded. Notes that came back null are fetched again after recreation.
	 */
	private String shiftNotes;
	private LinearLayout llContent, llLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog theme is set before super.onCreate so it is in place before the window and
		// views are created.
		setTheme(Config.getThemeDialog());
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shift_notes_dialog);

		if (savedInstanceState != null) {
			shiftNotes = savedInstanceState.getString(KEY_SIS_SHIFT_NOTES);
		}

        Utils.setHeader(findViewById(R.id.header), 0, getString(R.string.shift_notes));

		llContent = (LinearLayout) findViewById(R.id.llContent);
		llLoading = (LinearLayout) findViewById(R.id.llLoading);

		if (shiftNotes != null) {
			llLoading.setVisibility(View.GONE);
			llContent.setVisibility(View.VISIBLE);
		} else {
			llLoading.setVisibility(View.VISIBLE);
			llContent.setVisibility(View.GONE);
		}

		View.OnClickListener closeListener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		};

		ImageView ivClose = (ImageView) findViewById(R.id.ivClose);
		ivClose.setOnClickListener(closeListener);

		Button btCancel = (Button) findViewById(R.id.btCancel);
		btCancel.setOnClickListener(closeListener);

		Button btAccept = (Button) findViewById(R.id.btAccept);
		btAccept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Sends the full editor content, including any loaded notes and the appended line
				// break, not only newly typed text.
				addShiftNotes = new AddShiftNotes(
						ShiftNotesActivity.this, etNotes.getText().toString());
				addShiftNotes.execute();
			}
		});

		etNotes = (EditText) findViewById(R.id.etNotes);

		if (shiftNotes != null && shiftNotes.length() > 0) {
			etNotes.setText(shiftNotes + "\n");
		}

		// pobierz notatki z serwera
		if (shiftNotes == null) {
			getLastShiftWithCurrentReport = new GetLastShiftWithCurrentReport(
					this);
			getLastShiftWithCurrentReport.execute();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(KEY_SIS_SHIFT_NOTES, shiftNotes);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLastShiftPreExecute() {
	}

	@Override
	public void onLastShiftSuccess(ArrayList<ModelShiftInfo> shiftInfo,
			long shiftId) {
		// Only the first shift in the list is used, so the callback expects at least one entry.
		shiftNotes = shiftInfo.get(0).getNotes();

		if (shiftNotes != null && shiftNotes.length() > 0) {
			etNotes.setText(shiftNotes + "\n");
		}

		llLoading.setVisibility(View.GONE);
		llContent.setVisibility(View.VISIBLE);
		etNotes.requestFocus();
	}

	@Override
	public void onLastShiftServerError(int errorCode) {
		llLoading.setVisibility(View.GONE);
		llContent.setVisibility(View.VISIBLE);
		etNotes.requestFocus();

		ModelShiftNotesDB model = DatabaseHelper.getInstance(this).getShiftNotesById(DatabaseHelper.getInstance(this).getShiftNoteWithGreatestId());
		if (model != null) {
			Log.v(TAG, "note in database: " + model.getOfflineNotes() + "; db_id: " + model.getDbId());
		}else {
			Log.v(TAG, "note in database: null");
		}
		if (model != null) {
			shiftNotes = model.getOfflineNotes();
			if (shiftNotes != null && shiftNotes.length() > 0) {
				etNotes.setText(shiftNotes + "\n");
			}
		}
		// From here on the method only writes log output and does not change the screen.
		Log.v(TAG, "max id " + DatabaseHelper.getInstance(this).getShiftNoteWithGreatestId());
		ArrayList<ModelShiftNotesDB> arrayModelShiftNotesDBs = (ArrayList<ModelShiftNotesDB>) DatabaseHelper.getInstance(this).getAllShiftNotes();
		if (arrayModelShiftNotesDBs != null && arrayModelShiftNotesDBs.size() > 0) {
			for (ModelShiftNotesDB shiftNotesDB : arrayModelShiftNotesDBs) {
				Log.v(TAG, "shift in db + " + shiftNotesDB.getDbId() + " ; " + shiftNotesDB.getOfflineNotes());
			}
		}else {
			Log.v(TAG, "w bazie nie ma notatek null");
		}
	}

	@Override
	public void onAddShiftNotesPreExecute() {
		Utils.showProgressDialog(this, getString(R.string.shift_notes),
				getString(R.string.please_wait));
	}

	/**
	 * Success and server error both hide the progress dialog and close. After an error the screen
	 * closes without showing a message.
	 */
	@Override
	public void onAddShiftNotesSuccess() {
		Utils.hideProgressDialog(this);
		finish();
	}

	@Override
	public void onAddShiftNotesServerError(int err) {
		Utils.hideProgressDialog(this);
		finish();
	}

	/**
	 * Gives the task callbacks the application context rather than this activity.
	 */
	@Override
	public Context getContext() {
		return getApplicationContext();
	}
}
