/*
 * Shows a message dialog with a title, an optional image and a progress indicator that callers can
 * show or hide. Title, message and drawable id sit in fields that the constructor or setters fill.
 * They are written to the saved-state bundle and read back in onCreateView, so a dialog recreated
 * through the no-argument constructor shows the same content. The setters and progress methods
 * work on the inflated view, so they must only be called after onCreateView has run.
 */
package k2m.koli.dialog;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import k2m.koli.R;
import k2m.koli.utils.Utils;

public class DialogUpdateSticker extends DialogFragment {

    private String message;
    private String title;
    private int drawableId;
    private View view;
    private View progressBar;

    public DialogUpdateSticker() {
    }

    public DialogUpdateSticker(String title, String message, int drawableId) {
        this.title = title;
        this.message = message;
        this.drawableId = drawableId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title bar must be turned off before the dialog gets its content, which is why this
        // comes first.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Saved values override whatever the constructor set. On a first show the bundle is null
        // and the constructor's fields are used as they are.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
            title = savedInstanceState.getString("title");
            drawableId = savedInstanceState.getInt("drawableId");
        }
        view = inflater.inflate(R.layout.custom_dialog, null);
        progressBar = view.findViewById(R.id.progressBar);
        ImageView close = (ImageView) view.findViewById(R.id.overlay_close);
        close.setOnClickListener(onClose);
        // The progress indicator always starts hidden, whatever its layout default is.
        progressBar.setVisibility(View.GONE);
        Utils.setHeader(view.findViewById(R.id.header), 0, title);
        setMessage(message);
        // A drawable id of 0 means no image, so the image view keeps the visibility it has in the
        // layout.
        if (drawableId != 0)
            setImage(drawableId);
        return view;
    }

    /**
     * Throws if called before onCreateView, because view is still null. Storing the title also
     * means it is saved with the instance state.
     */
    public void setTitle(String title) {
        this.title = title;
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        Utils.textViewGradient(tvTitle);
    }

    public void setMessage(String message) {
        this.message = message;
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        tvMessage.setText(message);
    }

    /**
     * The id must name a drawable resource, or the resource lookup throws.
     */
    public void setImage(int drawableId) {
        this.drawableId = drawableId;
        ((ImageView) view.findViewById(R.id.ivImage)).setImageDrawable(getResources().getDrawable(drawableId));
        ((ImageView) view.findViewById(R.id.ivImage)).setVisibility(View.VISIBLE);
    }

    public void showProgressDialog() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressDialog() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Dismisses with state loss allowed, so tapping close after onSaveInstanceState does not
     * throw.
     */
    private final View.OnClickListener onClose = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            dismissAllowingStateLoss();

		}
	};

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read in onCreateView, or the content is lost on
        // recreation.
        savedInstanceState.putString("message", message);
        savedInstanceState.putString("title", title);
        savedInstanceState.putInt("drawableId", drawableId);

        super.onSaveInstanceState(savedInstanceState);
    }

}
