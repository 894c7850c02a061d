/*
 * Shows a dim dialog built on the framework DialogFragment and, unlike the other dim dialog, takes
 * no host window or callback. While it is shown it registers its own dialog window with
 * UserInteraction, and any tap on the layout or outside it dismisses it. On destroy it resets the
 * activity's window and clears the registered window. _instance holds the fragment constructed
 * most recently.
 */
package k2m.koli.dialog;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import k2m.koli.R;
import k2m.koli.utils.UserInteraction;

public class DimDialogFragmentNoSupport extends DialogFragment {

    public static final String TAG = "dimDialog";
    private View view;
    private LinearLayout content;
    public static DimDialogFragmentNoSupport _instance;

    public DimDialogFragmentNoSupport() {
        _instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Registers the dialog's own window, so no window has to be passed in.
        UserInteraction.Companion.setWindow(getDialog().getWindow());
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCanceledOnTouchOutside(true);
        view = inflater.inflate(R.layout.dim_dialog, null);
        content = (LinearLayout) view.findViewById(R.id.content);
        content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps only dismiss the dialog. All UserInteraction cleanup is left to onDestroy.
                dismissAllowingStateLoss();
            }
        });
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }


    public void exit() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onDestroy() {
        // Resets the activity's window, which is a different window from the dialog window
        // registered in onCreateView.
        UserInteraction.Companion.reset(getActivity().getWindow());
        UserInteraction.Companion.setWindow(null);
        super.onDestroy();
    }

}
