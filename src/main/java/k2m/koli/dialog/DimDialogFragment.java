/*
 * Shows a transparent dialog with no title, pinned to the top-left, that closes when its root view
 * or content layout is tapped, or when the user touches outside it. The host window passed to the
 * constructor is registered with UserInteraction while the dialog is up. On close or destroy it is
 * reset along with the static _instance and cleared to null, and then the optional callback is
 * told. _instance always points to the fragment constructed most recently. The window and callback
 * come only from the two-argument constructor, so a fragment recreated through the no-argument one
 * holds null for both.
 */
package k2m.koli.dialog;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import k2m.koli.R;
import k2m.koli.utils.UserInteraction;

public class DimDialogFragment extends DialogFragment {

    public static final String TAG = "dimDialog";
    private Window window;
    private View view;
    private LinearLayout content;
    public static DimDialogFragment _instance;
    private DestroyDimDialogFragmentCallback callback;

    public DimDialogFragment(Window window, DestroyDimDialogFragmentCallback callback) {
        _instance = this;
        this.window = window;
        this.callback = callback;
    }

    public DimDialogFragment() {
        _instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This registers the host window handed in, not this dialog's own window.
        UserInteraction.Companion.setWindow(window);
        // ColorDrawable(0) is fully transparent, so only the inflated layout shows.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getDialog().setCanceledOnTouchOutside(true);
        view = inflater.inflate(R.layout.dim_dialog, null);
        content = (LinearLayout) view.findViewById(R.id.content);
        content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same reset, clear and callback steps run again in onDestroy when the
                // fragment is destroyed.
                dismissAllowingStateLoss();
                exit();
                UserInteraction.Companion.reset(window, _instance);
                UserInteraction.Companion.setWindow(null);
                if (callback != null)
                    callback.onDestroyDimDialogFragment();


            }
        });
        // The root view runs the same steps as the content layout, so a tap anywhere in the layout
        // closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
                exit();
                UserInteraction.Companion.reset(window, _instance);
                UserInteraction.Companion.setWindow(null);
                if (callback != null)
                    callback.onDestroyDimDialogFragment();
            }
        });
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.LEFT);
        return view;
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }


    /**
     * Removes this fragment in its own transaction using commit, which, unlike
     * dismissAllowingStateLoss, throws once state has been saved.
     */
    public void exit() {
        getFragmentManager().beginTransaction().remove(this).commit();
    }

    @Override
    public void onDestroy() {

        Log.v("Diming", "onDestroy");
        // Cleanup also runs on a destroy that was not caused by a tap, such as an outside touch.
        UserInteraction.Companion.reset(window, _instance);
        UserInteraction.Companion.setWindow(null);
        if (callback != null)
            callback.onDestroyDimDialogFragment();
        super.onDestroy();
    }

    /**
     * Lets the host react once the dim dialog has been torn down.
     */
    public interface DestroyDimDialogFragmentCallback {
        void onDestroyDimDialogFragment();
    }
}
