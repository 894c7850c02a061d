/*
 * Shows the current special event's start and end, its contact details and an editable area note,
 * all read from CompanyData, and saves a changed note with SaveAreaNote. Fresh event data is
 * fetched with GetSpecialEventInfo on first creation and again each time SpecialEventInfoReceiver
 * hears an update broadcast. Each fetch result refills the views through fillEventInformation. The
 * receiver is registered when the view is built and unregistered on every way out: Close, Done
 * without changes, a successful save and onDestroy. The noteEdited flag keeps a refresh from
 * overwriting text the user has typed.
 */
package k2m.koli.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.text.DateFormat;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.broadcast.SpecialEventInfoReceiver;
import k2m.koli.task.GetSpecialEventInfo;
import k2m.koli.task.SaveAreaNote;
import k2m.koli.utils.DateUtils;
import k2m.koli.utils.Utils;

public class EventInformationDialog extends DialogFragment implements SaveAreaNote.SaveAreaNoteCallback,
GetSpecialEventInfo.GetSpecialEventInfoCallback {
    public static final String TAG = "EventInformationDialog";
    public View view;


    private TextView eventStartTv,eventEndTv,eventDetailsTv,countTV;
    private EditText notesEditText;
    private Button done;
    private ImageView btClose;
    /**
     * Shown as the denominator of the counter, so a 12-character note reads "12/3000".
     */
    static final int noteLength = 3000;
    /**
     * Set once the note field holds text that fillEventInformation did not put there.
     */
    private boolean noteEdited;

    /**
     * Refetches event info on each update broadcast, for example the one the schedule editor sends
     * after a save, but only while CompanyData marks a special event; the result arrives in
     * onGetSpecialEventInfoSuccess.
     */
    SpecialEventInfoReceiver specialEventInfoReceiver = new SpecialEventInfoReceiver() {

        @Override
        public void onSpecialEventInfoUpdate() {
            if (CompanyData.isSpecialEvent()) {
                new GetSpecialEventInfo(EventInformationDialog.this).execute();
                Log.v(TAG, "onSpecialEventInfoUpdate CompanyData.isSpecialEvent()");
            }
            Log.v(TAG, "onSpecialEventInfoUpdate end ");
        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers exits that skip the close, done and save-success paths, which unregister on their
        // own.
        specialEventInfoReceiver.unregister(getActivity());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = (LinearLayout) inflater.inflate(R.layout.event_informations_dialog, container, false);

        if (getDialog() != null) {
            // remove title bar
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Utils.textViewGradient((TextView) view.findViewById(R.id.eventStartInfo));
        Utils.textViewGradient((TextView) view.findViewById(R.id.detailsInfo));
        Utils.textViewGradient((TextView) view.findViewById(R.id.notesTextView));
        eventStartTv = (TextView) view.findViewById(R.id.eventStartTv);
        eventEndTv = (TextView) view.findViewById(R.id.eventEndTv);
        eventDetailsTv = (TextView) view.findViewById(R.id.eventDetails);
        countTV = (TextView) view.findViewById(R.id.counter);


        notesEditText = (EditText) view.findViewById(R.id.notesEditText);
        notesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on every change, including the setText in fillEventInformation, so the
                // counter stays right after a refresh too.
                countTV.setText(charSequence.length()+"/"+noteLength);
                noteEdited = true;


            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        Utils.setHeader(view.findViewById(R.id.header), 0, CompanyData.getAreaName());
        view.findViewById(R.id.header_ico);

        done = (Button) view.findViewById(R.id.doneButton);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unchanged text closes without a server call. A null stored note never equals the
                // field's text, so in that case Done always saves.
                if (!notesEditText.getText().toString().equals(CompanyData.getSpecialEventInfo().getNote())) {
                    new SaveAreaNote(EventInformationDialog.this, notesEditText.getText().toString()).execute();
                }else {
                    specialEventInfoReceiver.unregister(getActivity());
                    getFragmentManager().popBackStack();
                    getFragmentManager().beginTransaction().remove(EventInformationDialog.this).commit();
                }

            }
        });
        btClose = (ImageView) view.findViewById(R.id.closeButton);
        btClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                specialEventInfoReceiver.unregister(getActivity());
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(EventInformationDialog.this).commit();


            }
        });
        // Filling and fetching run only on a first creation; a re-created dialog gets new event
        // values only from later update broadcasts.
        if (savedInstanceState == null){
            fillEventInformation();
            if (CompanyData.isSpecialEvent()) {
                new GetSpecialEventInfo(this).execute();
            }
        }
        // Registered after every view exists, so a fetch set off by a broadcast always has views
        // to fill.
        specialEventInfoReceiver.register(getActivity());
        return view;
    }

    /**
     * Each date is written with the user's date format, then a space, then the time format. The
     * details text is address, a space, contact person, a line break, then email, a space and
     * phone.
     */
    void fillEventInformation(){
        String startDate,endDate,eventDetails;
        DateFormat dateFormat = DateUtils.getDateFormat(getActivity());
        DateFormat timeFormat = DateUtils.getTimeFormat(getActivity());
        startDate = dateFormat.format(CompanyData.getSpecialEventInfo().getEventStartDate())+" "+timeFormat.format(CompanyData.getSpecialEventInfo().getEventStartDate());
        endDate = dateFormat.format(CompanyData.getSpecialEventInfo().getEventEndDate())+" "+timeFormat.format(CompanyData.getSpecialEventInfo().getEventEndDate());
        eventStartTv.setText(startDate);
        eventEndTv.setText(endDate);
        eventDetails = CompanyData.getSpecialEventInfo().getEventAddress()+" "+CompanyData.getSpecialEventInfo().getEventContactPerson()+"\n"
                +CompanyData.getSpecialEventInfo().getEventContactEmail()+" "+CompanyData.getSpecialEventInfo().getEventContactPhone();
        eventDetailsTv.setText(eventDetails);
        if (!noteEdited) {
            notesEditText.setText(CompanyData.getSpecialEventInfo().getNote());
            // The setText above fires the watcher, which sets noteEdited; clearing it again lets
            // later refreshes keep replacing the note until the user actually types.
            noteEdited = false;
        }
    }
    @Override
    public void onResume() {

        notesEditText.clearFocus();
        // Posted so it runs once pending layout is done and the field has a window token to hide
        // the keyboard from.
        notesEditText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(notesEditText.getWindowToken(), 0);
            }
        });
        super.onResume();
    }

    @Override
    public void onSaveAreaNoteSuccess() {
        // Stores the field's text as the known note, so the next Done compares against what was
        // saved.
        CompanyData.getSpecialEventInfo().setNote(notesEditText.getText().toString());
        specialEventInfoReceiver.unregister(getActivity());
        getFragmentManager().popBackStack();
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onSaveAreaNoteServerError(int statusCode) {

    }

    @Override
    public void onSaveAreaNotePreExecute() {

    }

    @Override
    public void onGetSpecialEventInfoSuccess() {
        // Skips the refill once the fragment is detached, since the date and time formats are
        // built from the activity.
        if (getActivity() != null)
            fillEventInformation();
    }

    @Override
    public void onGetSpecialEventInfoPreExecute() {

    }

    @Override
    public void onGetSpecialEventInfoServerError(int statusCode) {

    }


}
