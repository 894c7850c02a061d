/*
 * Holds one inflated car row and exposes small setters that CarAdapter.getView calls to toggle
 * icons, set the ticket text and swap the background. It keeps only the root view and looks each
 * child up by id on every call, so the holder never holds stale child references when the row is
 * recycled. Ticket text shrinking runs after layout through a posted Runnable, because the width
 * has not been measured yet when the text is set.
 */
package k2m.koli;

import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CarAdapterView {
    View view;

    public CarAdapterView(View view) {
        this.view = view;
    }

    public TextView getTicketTextView(){
        return (TextView) view.findViewById(R.id.ticketIdTextView);
    }
    public TextView getStatusTextView(){
        return (TextView) view.findViewById(R.id.statusTextView);
    }
    public RelativeLayout getBackground(){
        return ((RelativeLayout) view.findViewById(R.id.carItemFrameLayout));
    }

    /**
     * Same effect as setSelectedMark: the int is a drawable resource id, not a color value.
     */
    public void setBackgroundColor(int drawable){
       getBackground().setBackgroundResource(drawable);
    }
    /**
     * This and the other show methods use GONE rather than INVISIBLE when hiding, so a hidden icon
     * takes no space in the row.
     */
    public void showTick(boolean show){
        if(show){
            view.findViewById(R.id.tick).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tick).setVisibility(View.GONE);
        }
    }

    public void showTip(boolean show){
        if(show){
            view.findViewById(R.id.ivTip).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ivTip).setVisibility(View.GONE);
        }
    }

    public void showReady(boolean show){
        if(show){
            view.findViewById(R.id.ready).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ready).setVisibility(View.GONE);
        }
    }

    public void showExclamation(boolean show){
        if(show){
            view.findViewById(R.id.exclamation).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.exclamation).setVisibility(View.GONE);
        }
    }

    public void showStar(boolean show){
        if(show){
            view.findViewById(R.id.ivStar).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ivStar).setVisibility(View.GONE);
        }
    }

    public void showBaggage(boolean show){
        if(show){
            view.findViewById(R.id.ivBaggage).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ivBaggage).setVisibility(View.GONE);
        }
    }

    public void showAutoRequested(boolean show){
        if(show){
            view.findViewById(R.id.ivAutoRequested).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.ivAutoRequested).setVisibility(View.GONE);
        }
    }

    public void setSelectedMark(int resId) {
        ((RelativeLayout) view.findViewById(R.id.carItemFrameLayout)).
                setBackgroundResource(resId);
    }

    /**
     * An icon is shown only when show is true and resid is positive; any other case falls back to
     * the ticket text. The text is set INVISIBLE rather than GONE, so it keeps its space under the
     * icon.
     */
    public void showIcon(boolean show, int resid){
        if(show && resid > 0) {
            ImageView statusImageView = ((ImageView) view.findViewById(R.id.ivIcon));
            statusImageView.setVisibility(View.VISIBLE);
            statusImageView.setImageDrawable(view.getContext().getResources().getDrawable(resid));
            getTicketTextView().setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.ivIcon).setVisibility(View.GONE);
            getTicketTextView().setVisibility(View.VISIBLE);
        }
        // Forces a redraw so the icon and text swap takes effect immediately.
        view.invalidate();
    }

    public void showHotelMessage(boolean show){
        view.findViewById(R.id.tvHotelMessage).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void changeHotelMessageColor(int color){
        (((TextView) view.findViewById(R.id.tvHotelMessage))).setTextColor(color);
    }

    public void setTextAndAdjustTextSize(final String text) {
        final TextView tvTicket = getTicketTextView();

        tvTicket.setText(text);

        // Short tickets reset to 25 with no measuring. Longer ones, over 3 characters on a
        // smartphone or over 4 otherwise, are measured and shrunk to fit.
        if ((MainScreenActivity.smartphone && text.length() > 3) ||
                (!MainScreenActivity.smartphone && text.length() > 4)) { // long ticket texts are shrunk to fit
            // Posted so that the run happens after layout, when getMeasuredWidth returns the real
            // width instead of 0.
            tvTicket.post(new Runnable() {
                @Override
                public void run() {
                    float desiredWidth = tvTicket.getMeasuredWidth() - tvTicket.getPaddingLeft() - tvTicket.getPaddingRight();
                    // A width of 0 or less, for example when the view is still unmeasured, skips
                    // resizing and leaves the size from an earlier bind.
                    if (desiredWidth > 0) {
                        Rect textRect = new Rect();
                        tvTicket.setTextSize(25f);
                        TextPaint paint = tvTicket.getPaint();
                        paint.getTextBounds(text, 0, text.length(), textRect);
                        float r = (float) textRect.width();
                        // The text is scaled only when its bounds come within 20 of the available
                        // width. For example, with a width of 200 and bounds of 190 at size 25,
                        // the new size is 25 × 175 / 190 ≈ 23.0.
                        if (r >= (desiredWidth - 20)) {
                            tvTicket.setTextSize(25f * (desiredWidth - 25f) / r);
                        }
                    }
                }
            });
        } else {
            tvTicket.setTextSize(25f);
        }
    }
}
