/*
 * A Button that carries two extra drawable states, full_paid and arrival_payment, which a
 * state-list drawable can style. Each setter stores its flag and calls refreshDrawableState(),
 * which leads back into onCreateDrawableState() to merge the set flags in. onSaveInstanceState()
 * and onRestoreInstanceState() carry both flags and the enabled state across recreation through
 * PaymentButtonSavedState.
 */
package k2m.koli.components;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import k2m.koli.R;

public class PaymentButton extends Button
{
	/**
	 * Single-attribute arrays, merged into the drawable state when the matching flag is set.
	 */
	private final static int[] STATE_FULL_PAID = { R.attr.full_paid };
	private final static int[] STATE_ARRIVAL_PAYMENT = { R.attr.arrival_payment };

	private boolean full_paid = false;
	private boolean arrivalPayment = false;

	public PaymentButton(Context context)
	{
		super(context);
	}

	public PaymentButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PaymentButton(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	public void setFullPaid(boolean full_paid)
	{
		this.full_paid = full_paid;
		this.refreshDrawableState();
	}

	public boolean getFullPaid()
	{
		return full_paid;
	}

	public boolean isArrivalPayment()
	{
		return arrivalPayment;
	}

	public void setArrivalPayment(boolean arrivalPayment)
	{
		this.arrivalPayment = arrivalPayment;
		this.refreshDrawableState();
	}

	@Override
	public Parcelable onSaveInstanceState()
	{
		Parcelable superState = super.onSaveInstanceState();
		// the Parcelable of your super class
		PaymentButtonSavedState ss = new PaymentButtonSavedState(superState);

		ss.full_paid = full_paid;
		ss.enabled = isEnabled();
		ss.arrivalPayment = arrivalPayment;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state)
	{
		// The incoming state must be a PaymentButtonSavedState as built by onSaveInstanceState();
		// any other type fails this cast.
		PaymentButtonSavedState ss = (PaymentButtonSavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Restoring through the setters also refreshes the drawable state for both flags.
		this.setFullPaid(ss.full_paid);
		this.setEnabled(ss.enabled);
		this.setArrivalPayment(ss.arrivalPayment);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace)
	{
		// Three extra slots are reserved, enough for the two custom states that may be merged
		// below.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
		if (full_paid)
		{
			mergeDrawableStates(drawableState, STATE_FULL_PAID);
		}
		if (arrivalPayment)
		{
			mergeDrawableStates(drawableState, STATE_ARRIVAL_PAYMENT);
		}
		return drawableState;
	}

	/**
	 * Holds the two flags and the enabled state on top of the framework's saved state for this
	 * view.
	 */
	private static class PaymentButtonSavedState extends View.BaseSavedState
	{
		private boolean full_paid = false;
		private boolean enabled = false;
		private boolean arrivalPayment = false;

		public PaymentButtonSavedState(Parcel source)
		{
			super(source);

			// Reads the flags in the same order writeToParcel wrote them; each int is 1 for true,
			// and any other value reads as false.
			full_paid = (source.readInt() == 1);
			enabled = (source.readInt() == 1);
			arrivalPayment = (source.readInt() == 1);
		}

		public PaymentButtonSavedState(Parcelable superState)
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);

			writeBoolean(dest, full_paid);
			writeBoolean(dest, enabled);
			writeBoolean(dest, arrivalPayment);
		}

		private void writeBoolean(Parcel parcel, boolean value)
		{
			if (value)
			{
				parcel.writeInt(1);
			}
			else
			{
				parcel.writeInt(0);
			}
		}

		/**
		 * Lets the framework rebuild the saved state from a parcel through the Parcel constructor.
		 */
		public static final Parcelable.Creator<PaymentButtonSavedState> CREATOR
			= new Parcelable.Creator<PaymentButtonSavedState>()
		{
			public PaymentButtonSavedState createFromParcel(Parcel in)
			{
				return new PaymentButtonSavedState(in);
			}

			public PaymentButtonSavedState[] newArray(int size)
			{
				return new PaymentButtonSavedState[size];
			}
		};
	}

}
