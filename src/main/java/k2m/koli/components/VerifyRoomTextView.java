/*
 * Shows a room-verification state as an icon on the right of a text label. Callers pick one of
 * four statuses through setStatus, which stores it and redraws the icon at once. DEFAULT clears
 * the compound drawables, and WAITING, VERIFIED and NOT_VERIFIED each map to a fixed drawable
 * resource.
 */
package k2m.koli.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

import k2m.koli.R;

public class VerifyRoomTextView extends TextView {

	private static final String TAG = VerifyRoomTextView.class.getSimpleName();

	private static final int waiting_icon = R.drawable.wait_3;
	private static final int verified_icon = R.drawable.ok;
	private static final int not_verified_icon = R.drawable.nook;
	
	private static final int text_id = R.string.verify_room;
	
	public enum VERIFY_ROOM_STATUS {
		DEFAULT, // no status
		WAITING,
		VERIFIED,
		NOT_VERIFIED
	}
	
	/**
	 * Starts as DEFAULT, so no icon is shown until setStatus is called; getStatus returns the last
	 * value passed in.
	 */
	private VERIFY_ROOM_STATUS status = VERIFY_ROOM_STATUS.DEFAULT;
	
	public VerifyRoomTextView(Context context) {
		super(context);
	}
	
	public VerifyRoomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerifyRoomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * The icon is redrawn on every call, even when the status has not changed.
	 */
	public void setStatus(VERIFY_ROOM_STATUS status) {
		this.status = status;
		updateUI();
	}
	
	public VERIFY_ROOM_STATUS getStatus() {
		return this.status;
	}
	
	/**
	 * Looks up the drawable for the current status and puts it in the right-hand slot with its
	 * intrinsic bounds. A null drawable clears all four slots, so going back to DEFAULT removes
	 * any icon set before.
	 */
	private void updateUI() {
		Drawable drawable = null;
		
		switch (status) {
		case WAITING:
			drawable = getResources().getDrawable(waiting_icon);
			break;
		case NOT_VERIFIED:
			drawable = getResources().getDrawable(not_verified_icon);
			break;
		case VERIFIED:
			drawable = getResources().getDrawable(verified_icon);
			break;
		case DEFAULT:
			drawable = null;
			break;
		}
		
		if (drawable == null)
			this.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		else
			this.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

}
