/*
 * Lets the user edit five special-event messages kept in CompanyData.getSpecialEventInfo(), and
 * saves them through SaveAreaMessages. The fields are filled from that shared info on first
 * creation and again whenever GetSpecialEventInfo reports success, whether it was started at
 * creation or by the broadcast receiver. Done either just closes the dialog, when nothing differs
 * from the stored info, or starts a save, disables itself and shows a progress dialog until a save
 * callback arrives. A successful save writes the typed texts back into the shared info and removes
 * the dialog. The receiver is registered in onCreateView and unregistered in onDestroy.
 */
package k2m.koli.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import k2m.koli.CompanyData;
import k2m.koli.R;
import k2m.koli.broadcast.SpecialEventInfoReceiver;
import k2m.koli.task.GetSpecialEventInfo;
import k2m.koli.task.SaveAreaMessages;
import k2m.koli.utils.Utils;

public class EventMessagesDialog extends DialogFragment implements SaveAreaMessages.SaveAreaMessagesCallback, GetSpecialEventInfo.GetSpecialEventInfoCallback {

    public static final String TAG = "EventMessagesDialog";

    public android.view.View view;
    private EditText welcomeMessage;
    private EditText carRequestEq0;
    private EditText carRequestGt0;
    private EditText advertising;
    private EditText postEventMessage;
    private Button done;
    private ImageView btClose;

    /**
     * Re-fetches the event info only while CompanyData.isSpecialEvent() is true; the result lands
     * in onGetSpecialEventInfoSuccess, which refills every field and so replaces anything typed
     * but not yet saved.
     */
    SpecialEventInfoReceiver specialEventInfoReceiver = new SpecialEventInfoReceiver() {

        @Override
        public void onSpecialEventInfoUpdate() {

            if (CompanyData.isSpecialEvent()) {
                new GetSpecialEventInfo(EventMessagesDialog.this).execute();
                Log.v(TAG, "onSpecialEventInfoUpdate CompanyData.isSpecialEvent()");
            }
            Log.v(TAG, "onSpecialEventInfoUpdate end ");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances the register call at the end of onCreateView, using the same activity.
        specialEventInfoReceiver.unregister(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (LinearLayout) inflater.inflate(R.layout.event_messages_dialog, container, false);
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        Utils.textViewGradient((TextView) view.findViewById(R.id.welcomeMessageTextView));
        Utils.textViewGradient((TextView) view.findViewById(R.id.carRequestEq0TextView));
        Utils.textViewGradient((TextView) view.findViewById(R.id.carRequestGt0TextView));
        Utils.textViewGradient((TextView) view.findViewById(R.id.advertisingTextView));
        Utils.textViewGradient((TextView) view.findViewById(R.id.postEventMessageTextView));

        welcomeMessage = (EditText) view.findViewById(R.id.welcomeMessageEditText);
        carRequestEq0 = (EditText) view.findViewById(R.id.carRequestEq0EditText);
        carRequestGt0 = (EditText) view.findViewById(R.id.carRequestGt0EditText);
        advertising = (EditText) view.findViewById(R.id.advertisingEditText);
        postEventMessage = (EditText) view.findViewById(R.id.postEventMessageEditText);

        // Each field switches the window to resize mode on every touch so the keyboard shrinks the
        // dialog instead of covering the field; returning false lets the EditText still handle the
        // touch, take focus and open the keyboard.
        welcomeMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return false;
            }
        });

        carRequestEq0.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return false;
            }
        });

        carRequestGt0.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return false;
            }
        });

        advertising.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return false;
            }
        });

        postEventMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                return false;
            }
        });

        Utils.setHeader(view.findViewById(R.id.header), 0, getString(R.string.header_messages));

        view.findViewById(R.id.header_ico);
        done = (Button) view.findViewById(R.id.doneButton);
        done.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All five fields must equal their stored counterparts for the dialog to close
                // without saving; a single changed character in any field sends the whole set.
                if (CompanyData.getSpecialEventInfo().getWelcomeMsg().equals(welcomeMessage.getText().toString())
                        && CompanyData.getSpecialEventInfo().getCarResponseFreeMsg().equals(carRequestEq0.getText().toString())
                        && CompanyData.getSpecialEventInfo().getCarResponseAmountMsg().equals(carRequestGt0.getText().toString())
                        && CompanyData.getSpecialEventInfo().getAdvertisementMsg().equals(advertising.getText().toString())
                        && CompanyData.getSpecialEventInfo().getSurveyInvitationMsg().equals(postEventMessage.getText().toString())) {

                    // Closing needs both steps: the back-stack entry is popped and the fragment
                    // itself is removed.
                    getFragmentManager().popBackStack();
                    getFragmentManager().beginTransaction().remove(EventMessagesDialog.this).commit();
                } else {
                    // The save takes nine messages in fixed slots, but only five are editable
                    // here; slots 3, 4, 5 and 7 are refilled from the stored info so they are sent
                    // unchanged. For example, editing only the advertising text sends the new text
                    // in slot 6 and the current stored values everywhere else.
                    String[] arr = new String[9];
                    arr[0] = welcomeMessage.getText().toString();
                    arr[1] = carRequestEq0.getText().toString();
                    arr[2] = carRequestGt0.getText().toString();
                    arr[3] = CompanyData.getSpecialEventInfo().getReparkWarningMsg();
                    arr[4] = CompanyData.getSpecialEventInfo().getReparkMessage();
                    arr[5] = CompanyData.getSpecialEventInfo().getUnrecognizedCommand();
                    arr[6] = advertising.getText().toString();
                    arr[7] = CompanyData.getSpecialEventInfo().getSurveyMsg();
                    arr[8] = postEventMessage.getText().toString();

                    new SaveAreaMessages(EventMessagesDialog.this, arr).execute();
                    // Disabled so a second save cannot start while one is running; only the
                    // server-error callback enables it again, since success removes the dialog.
                    done.setEnabled(false);
                    Utils.showProgressDialog(getActivity(), getString(R.string.saving_messages), getString(R.string.please_wait));
                }
            }
        });

        btClose = (ImageView) view.findViewById(R.id.ivHeaderBack);
        btClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction().remove(EventMessagesDialog.this).commit();
            }
        });
        // Only on first creation; after re-creation the EditTexts restore the user's typed text
        // through the framework's view state, and refilling them here would overwrite it.
        if (savedInstanceState == null) {
            fillMessages();
            if (CompanyData.isSpecialEvent()) {
                new GetSpecialEventInfo(this).execute();
            }
        }

        // Recomputed each time the view is built, so the optional advertising and survey rows
        // follow the current flags of the shared info.
        int visibilitA = CompanyData.getSpecialEventInfo().isAdvertisementMsgEnabled() ? View.VISIBLE : View.GONE;
        int visibilitSnm = CompanyData.getSpecialEventInfo().isSurveyMsgEnabled() ? View.VISIBLE : View.GONE;

        view.findViewById(R.id.advertisingLL).setVisibility(visibilitA);
        view.findViewById(R.id.postEventMessageLL).setVisibility(visibilitSnm);

        specialEventInfoReceiver.register(getActivity());
        return view;
    }

    @Override
    public void onResume() {

        // Focus is cleared and the keyboard hidden in a posted runnable so the field is attached
        // and has a window token; if the dialog has already detached, getActivity() is null and
        // the resulting NullPointerException is caught.
        welcomeMessage.clearFocus();
        welcomeMessage.post(new Runnable() {
            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(welcomeMessage.getWindowToken(), 0);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        super.onResume();
    }

    /**
     * Overwrites whatever is in the five fields with the stored texts.
     */
    void fillMessages() {
        welcomeMessage.setText(CompanyData.getSpecialEventInfo().getWelcomeMsg());
        carRequestEq0.setText(CompanyData.getSpecialEventInfo().getCarResponseFreeMsg());
        carRequestGt0.setText(CompanyData.getSpecialEventInfo().getCarResponseAmountMsg());
        advertising.setText(CompanyData.getSpecialEventInfo().getAdvertisementMsg());
        postEventMessage.setText(CompanyData.getSpecialEventInfo().getSurveyInvitationMsg());
    }

    @Override
    public void onSaveAreaMessagesPreExecute() {
    }

    @Override
    public void onSaveAreaMessagesSuccess() {
        // The typed texts become the stored values, so a later Done on the same texts compares
        // equal and closes without saving. This runs before the isAdded check, so it happens even
        // when the dialog is already gone.
        Utils.hideProgressDialog(getActivity());
        CompanyData.getSpecialEventInfo().setWelcomeMsg(welcomeMessage.getText().toString());
        CompanyData.getSpecialEventInfo().setCarResponseFreeMsg(carRequestEq0.getText().toString());
        CompanyData.getSpecialEventInfo().setCarResponseAmountMsg(carRequestGt0.getText().toString());
        CompanyData.getSpecialEventInfo().setAdvertisementMsg(advertising.getText().toString());
        CompanyData.getSpecialEventInfo().setSurveyInvitationMsg(postEventMessage.getText().toString());

        // A dialog closed or re-created (rotation) while the save was under way is no longer added.
        if (!isAdded()) {
            return;
        }
        // Once the activity has saved its state (the app went to the background) the pop would
        // throw, so only the dialog goes.
        if (!getFragmentManager().isStateSaved()) {
            getFragmentManager().popBackStack();
        }
        getFragmentManager().beginTransaction().remove(EventMessagesDialog.this).commitAllowingStateLoss();
    }

    @Override
    public void onSaveAreaMessagesServerError(int status) {
        Utils.hideProgressDialog(getActivity());
        // The typed texts stay in the fields, and Done is usable again so the user can retry.
        done.setEnabled(true);
    }

    @Override
    public void onGetSpecialEventInfoPreExecute() {
    }

    @Override
    public void onGetSpecialEventInfoSuccess() {
        // The fetch can finish after the dialog has left its activity; then the fields are not
        // touched.
        if (null == getActivity()) {
            return;
        }
        fillMessages();
    }

    @Override
    public void onGetSpecialEventInfoServerError(int status) {
    }
}
