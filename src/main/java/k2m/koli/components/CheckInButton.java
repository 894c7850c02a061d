/*
 * Button that carries two extra flags, fast check-in and registering, and exposes each as a custom
 * drawable state so a selector can style it. Each setter stores its flag and calls
 * refreshDrawableState, which makes onCreateDrawableState merge the matching attribute. Both flags
 * and the enabled state survive recreation through a nested saved-state class that writes them to
 * a Parcel as ints.
 */
package k2m.koli.components;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import k2m.koli.R;

public class CheckInButton extends Button
{
	
	private boolean fastCheckIn = false;
	private boolean registrating = false; 
	
	public CheckInButton(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	}
	
	public CheckInButton(Context context, AttributeSet attrs) {

	    super(context, attrs);
	}
	
	public CheckInButton(Context context) {
	    super(context);
	}
	
	public void setRegistrating(boolean registrating)
	{
		this.registrating=registrating;
		this.refreshDrawableState();
	}
	
	public boolean getRegistrating()
	{
		return this.registrating;
	}
	
	/**
	 * The parent's state is wrapped so that Button's own state is restored first on the way back.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
	    //begin boilerplate code so parent classes can save state
	    Parcelable superState = super.onSaveInstanceState();
	    CheckInButtonSavedState ss = new CheckInButtonSavedState(superState);
	    ss.fastCheckIn = this.fastCheckIn;
	    ss.enabled = this.isEnabled();
	    ss.registrating = this.registrating;
	    
	    return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
	    // The cast needs the state made by onSaveInstanceState; any other Parcelable throws
	    // ClassCastException.
	    CheckInButtonSavedState ss = (CheckInButtonSavedState) state;

	    super.onRestoreInstanceState(ss.getSuperState());

	    // Going through the setters rather than the fields refreshes the drawable state and
	    // reapplies enabled.
	    setFastCheckIn(ss.fastCheckIn);
	    setEnabled(ss.enabled);
	    setRegistrating(ss.registrating);
	}
	
	private static class CheckInButtonSavedState extends View.BaseSavedState
	{
		public static final Creator<CheckInButtonSavedState> CREATOR = new Creator<CheckInButtonSavedState>() {
            public CheckInButtonSavedState createFromParcel(Parcel in) {
                return new CheckInButtonSavedState(in);
            }

            public CheckInButtonSavedState[] newArray(int size) {
                return new CheckInButtonSavedState[size];
            }
        };
        
        /**
         * These stay false when built from superState until onSaveInstanceState fills them in.
         */
        private boolean fastCheckIn = false;
        private boolean registrating = false;
        private boolean enabled = false;
        public CheckInButtonSavedState(Parcel in)
        {
              super(in);

              // Reads must keep the order writeToParcel uses: fast check-in, enabled, registering;
              // any int other than 1 reads as false.
              if(in.readInt()==1)
            	  fastCheckIn=true;
              
              if(in.readInt()==1)
            	  enabled=true;

              if(in.readInt()==1)
            	  registrating=true;
        }
        
        public CheckInButtonSavedState(Parcelable superState)
        {
            super(superState);
        }
        
        @Override
        public void writeToParcel(Parcel out, int flags)
        {

              super.writeToParcel(out, flags);
              writeBoolean(out, fastCheckIn);
              writeBoolean(out, enabled);
              writeBoolean(out, registrating);
        }
        
        private void writeBoolean(Parcel out, boolean val) {
        	if(val)
        		out.writeInt(1);
        	else
        		out.writeInt(0);
        }
        
	}
	
	private static final int[] STATE_FAST_CHECK_IN = { R.attr.state_fast_check_in };
	private static final int[] STATE_REGISTRATING = { R.attr.state_registrating };
	@Override
    protected int[] onCreateDrawableState(int extraSpace)
    {
        // Two extra slots are reserved, one for each custom state merged below, since both flags
        // can be set at once.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 2);
        if (this.fastCheckIn)
            mergeDrawableStates(drawableState, STATE_FAST_CHECK_IN);

        if (this.registrating)
            mergeDrawableStates(drawableState, STATE_REGISTRATING);
        
        return drawableState;
    }
	
	public void setFastCheckIn(boolean fastCheckIn)
	{
		this.fastCheckIn=fastCheckIn;
		this.refreshDrawableState();
	}
	
	public boolean getFastCheckIn()
	{
		return this.fastCheckIn;
	}

}
