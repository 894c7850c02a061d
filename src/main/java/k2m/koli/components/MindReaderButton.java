/*
 * Button that adds the custom drawable state requested_cars_exist, so a state-list drawable can
 * show it differently when the flag is on. setExist stores the flag and refreshes the drawable
 * state, which calls onCreateDrawableState. The flag and enabled state survive instance-state save
 * and restore through MindReaderButtonSavedState, written and read as two ints in a fixed order.
 */
package k2m.koli.components;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import k2m.koli.R;

public class MindReaderButton extends Button {

    /**
     * Attribute set merged into the drawable state while the flag is on.
     */
    private final static int[] STATE_REQUESTED_CARS_EXIST = {R.attr.requested_cars_exist};

    private boolean requestedExist = false;

    public MindReaderButton(Context context) {
        super(context);
    }

    public MindReaderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MindReaderButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
    }

    public void setExist(boolean requestedCarsExist) {
        this.requestedExist = requestedCarsExist;
        // Without the refresh the drawable would keep showing the old state until something else
        // invalidated it.
        refreshDrawableState();
    }

    public boolean getRequestedExist() {
        return requestedExist;
    }

    /**
     * Wraps the superclass state and adds the flag and enabled state, which the base view state
     * does not restore here.
     */
    @Override
    public Parcelable onSaveInstanceState(){

        Parcelable superState = super.onSaveInstanceState();
        MindReaderButtonSavedState ss = new MindReaderButtonSavedState(superState);

        ss.requested_exist = (boolean) this.requestedExist;
        ss.enabled = (boolean) this.isEnabled();

        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state){

        // The cast relies on the state coming from onSaveInstanceState above; the superclass part
        // is restored before the flag.
        MindReaderButtonSavedState ss = (MindReaderButtonSavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        setExist(ss.requested_exist);
        setEnabled(ss.enabled);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Extra slots are reserved so mergeDrawableStates has room to append the custom state to
        // the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (requestedExist) {
            mergeDrawableStates(drawableState, STATE_REQUESTED_CARS_EXIST);
        }
        return drawableState;
    }


    private static class MindReaderButtonSavedState extends View.BaseSavedState {

        private boolean requested_exist = false;
        private boolean enabled = false;

        public static final Parcelable.Creator<MindReaderButtonSavedState> CREATOR = new Parcelable.Creator<MindReaderButtonSavedState>() {
            @Override
            public MindReaderButtonSavedState createFromParcel(Parcel in) {
                return new MindReaderButtonSavedState(in);
            }

            public MindReaderButtonSavedState[] newArray(int size) {
                return new MindReaderButtonSavedState[size];
            }
        };

        /**
         * Reads must match writeToParcel's order: flag first, then enabled, each stored as 1 for
         * true and anything else read as false.
         */
        public MindReaderButtonSavedState(Parcel source) {
            super(source);
            int temp = source.readInt();

            requested_exist = temp == 1;
            temp = source.readInt();
            enabled = temp == 1;
        }

        public MindReaderButtonSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel destination, int flags) {
            super.writeToParcel(destination, flags);
            writeBoolean(destination, requested_exist);
            writeBoolean(destination, enabled);
        }

        /**
         * Writes 1 or 0 because the reading constructor compares each int with 1.
         */
        private void writeBoolean(Parcel dest, boolean value) {
            if (value) {
                dest.writeInt(1);
            } else {
                dest.writeInt(0);
            }
        }
    }
}
