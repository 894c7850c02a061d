/*
 * Builds the grid of payment buttons for an arrival form inside a parent LinearLayout.
 * generatePaymentField() adds two containers and fills the second through
 * generatePaymentButtons(). That method rebuilds the grid from the company's active payments,
 * skipping those the pricing forbids and grouping the rest into rows. addPaymentButton() creates
 * each PaymentButton and sets its enabled, full-paid and arrival-payment states from payments
 * already recorded, read from static fields of NewArrivalDialogFragment. mandatoryPayment is
 * shared state: generatePaymentButtons() overwrites it from its argument and addPaymentButton()
 * reads it.
 */
package k2m.koli.components;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;
import k2m.koli.R;
import k2m.koli.dialog.NewArrivalDialogFragment;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelPrice;
import k2m.koli.utils.Utils;

public class PaymentsArrivalHelper extends ArrivalFieldsHelper
{
	public final static String TAG = PaymentsArrivalHelper.class.getSimpleName();

	private LinearLayout llParent;
	/**
	 * Created in generatePaymentField() and null until then, which is why setPaymentsVisibility()
	 * checks it; generatePaymentButtons() needs it to exist.
	 */
	private LinearLayout llPaymentButtons;
	private View.OnClickListener onPaymentButtonClickListener;
	/**
	 * When false, buttons can be disabled or marked full-paid; when true, used payments are marked
	 * as arrival payments instead.
	 */
	private boolean mandatoryPayment;
	private Context context;

	/**
	 * Leaves mandatoryPayment false until the other constructor, the setter or
	 * generatePaymentButtons() sets it.
	 */
	public PaymentsArrivalHelper(Context context, LinearLayout llParent,
	                             View.OnClickListener onPaymentButtonClickListener)
	{
		this.context = context;
		this.llParent = llParent;
		this.onPaymentButtonClickListener = onPaymentButtonClickListener;
	}

	public PaymentsArrivalHelper(Context context, LinearLayout llParent,
	                             View.OnClickListener onPaymentButtonClickListener, boolean mandatoryPayment)
	{
		this.context = context;
		this.llParent = llParent;
		this.onPaymentButtonClickListener = onPaymentButtonClickListener;
		this.mandatoryPayment = mandatoryPayment;
	}

	public void setMandatoryPayment(boolean mandatoryPayment)
	{
		this.mandatoryPayment = mandatoryPayment;
	}

	public void setPaymentsVisibility(int visibility)
	{
		if (llPaymentButtons != null)
		{
			llPaymentButtons.setVisibility(visibility);
		}
	}

	public void generatePaymentField(long pricingId)
	{
		context.getString(R.string.payments);
		// Nothing is placed in this first container here; the second container holds the button
		// rows.
		LinearLayout llRowContainer = initializeRowContainer(context);
		llRowContainer.setGravity(Gravity.LEFT);
		llParent.addView(llRowContainer);

		llPaymentButtons = initializeRowContainer(context);
		llPaymentButtons.setOrientation(LinearLayout.VERTICAL);
		generatePaymentButtons(pricingId, mandatoryPayment);
		llParent.addView(llPaymentButtons);
	}

	/**
	 * Returns false only when the pricing is found and lists paymentDefId among its not-allowed
	 * payments; an unknown pricing or a null list allows every payment.
	 */
	private boolean isPaymentAllowed(long paymentDefId, long pricingId)
	{
		ModelPrice modelPrice = CompanyData.getPricingById(pricingId);
		if (modelPrice == null)
		{
			return true;
		}
		//jezeli np nie maja platnosci kartami dodanych do cennika
		if (modelPrice.getNotAllowedPaymentsIdsList() == null)
		{
			return true;
		}
		else
		{
			for (Long idNotAllowedPayment : modelPrice.getNotAllowedPaymentsIdsList())
			{
				if (idNotAllowedPayment == paymentDefId)
				{
					return false;
				}
			}
		}
		return true;
	}

	public void generatePaymentButtons(long pricingId, boolean mandatoryPayment)
	{
		// With marking as paid switched off, existing buttons are left untouched and
		// mandatoryPayment is not updated.
		if (!CompanyData.isShowMarkAsPaid())
		{
			return;
		}
		this.mandatoryPayment = mandatoryPayment;
		// Rebuilding starts from an empty container, so repeated calls replace the buttons rather
		// than add more.
		llPaymentButtons.removeAllViews();
		// lpRows is one LayoutParams object shared by every row created below; on a smartphone
		// rows get no top margin.
		LinearLayout.LayoutParams lpRows = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		int marginColumnsPixels = Utils.convertDpToPixel(3f, context);
		lpRows.setMargins(0, (MainScreenActivity.smartphone ? 0 : marginColumnsPixels), 0, Utils.convertDpToPixel(3f, context));
		lpRows.weight = 1f;
		lpRows.gravity = Gravity.CENTER;
		// -99 marks an unknown balance; it is never 0, so when neither branch below runs, every
		// visible payment is shown whatever getShowWhenBalanceIsZero() returns.
		int amount = -99;
		if (NewArrivalDialogFragment.carPaymentList != null && NewArrivalDialogFragment.carPaymentList.size() > 0)
		{
			// The balance is the pricing's amount left minus each listed payment's real charged
			// amount and the swiped amount; for example 5000 left, payments of 3000 and 2000 and
			// nothing swiped give 0.
			CarData activityData = new CarData();
			activityData.setPricingId(pricingId);
			activityData.setOfflineCarData();
			amount = activityData.getAmountLeft();
			Log.v("platnosc", "amount " + amount + " pricingId " + pricingId + " pricing " + activityData.getPricingId());

			for (ModelPaymentParameter modelPaymentParameter : NewArrivalDialogFragment.carPaymentList)
			{
				amount -= modelPaymentParameter.getRealChargedAmount();
			}
			amount -= NewArrivalDialogFragment.swipedAmount;
			Log.v("platnosc", "amount " + amount);
		}
		else if (NewArrivalDialogFragment.swipedAmount > 0)
		{
			// Without listed payments but with a swiped amount, only the swipe is subtracted from
			// the amount left.
			CarData activityData = new CarData();
			activityData.setPricingId(pricingId);
			activityData.setOfflineCarData();
			amount = activityData.getAmountLeft() - NewArrivalDialogFragment.swipedAmount;
			Log.v("platnosc", "amount " + amount);
		}
		// buttons per row: 4 on a tablet in portrait, otherwise 3
		int maxOnRow = ((!MainScreenActivity.smartphone && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		                ? 4 : 3);
		LinearLayout llRow = null;
		for (ModelPayment payment : CompanyData.getPaymentsActive())
		{
			// Payments the pricing forbids are skipped before any row is created for them.
			if (!isPaymentAllowed(payment.getAccountPaymentDefId(), pricingId))
			{
				continue;
			}
			// A payment gets a button only if it shows on arrival or always, and either shows on a
			// zero balance or the balance is not 0; with the balance of 0 from the example above,
			// payments whose getShowWhenBalanceIsZero() is 0 are left out.
			if ((payment.getPaymentVisibility() == ModelPayment.PaymentVisibility.ON_ARRIVAL
				|| payment.getPaymentVisibility() == ModelPayment.PaymentVisibility.ALWAYS)
				&& (payment.getShowWhenBalanceIsZero() != 0 || amount != 0))
			{
				// A new row starts when none exists yet or the current one already holds maxOnRow
				// children.
				if (llRow == null || llRow.getChildCount() >= maxOnRow)
				{
					llRow = new LinearLayout(context);
					llRow.setLayoutParams(lpRows);
					llRow.setGravity(Gravity.LEFT);
					llPaymentButtons.addView(llRow);
					// Tablets get taller rows (60 dp) than smartphones (45 dp).
					if (!MainScreenActivity.smartphone)
					{
						llRow.setMinimumHeight(Utils.convertDpToPixel(60f, context));
					}
					else
					{
						llRow.setMinimumHeight(Utils.convertDpToPixel(45f, context));
					}
				}
				CarData activityData = new CarData();
				activityData.setPricingId(pricingId);
				ModelPayment modifiedPayment = null;
				if (payment.getListCoupons() != null && payment.getListCoupons().size() > 0)
				{
					// For overnight pricing, coupons flagged isExcludeHotelGuests() are removed
					// from a copy of the payment, and the copy's partners list is cleared and
					// regenerated; if none were removed, the copy is dropped and the original
					// payment is used.
					if (activityData.getPricing() != null && activityData.getPricing().getIsOvernightPricing() == 1)
					{
						modifiedPayment = payment.copy();
						boolean updated = false;
						for (ModelCoupon coupon : payment.getListCoupons())
						{
							if (coupon.isExcludeHotelGuests())
							{
								modifiedPayment.getListCoupons().remove(coupon);
								updated = true;
							}
						}
						if (updated)
						{
							modifiedPayment.getListCouponsPartners().clear();
							modifiedPayment.generatePartnersList();
						}
						else
						{
							modifiedPayment = null;
						}
					}

				}
				// A copy whose coupons were all removed gets no button; otherwise the copy, if
				// any, is used in place of the original.
				if (modifiedPayment == null || (modifiedPayment != null && modifiedPayment.getListCoupons() != null
												&& modifiedPayment.getListCoupons().size() > 0))
				{
					if (modifiedPayment != null)
					{
						addPaymentButton(llRow, modifiedPayment);
					}
					else
					{
						addPaymentButton(llRow, payment);
					}
				}
			}
		}
		// fill the last row with empty placeholders so the buttons keep an equal width
		if (llRow != null && (llRow.getChildCount() == maxOnRow - 1 || llRow.getChildCount() == 1))
		{

			// Fillers are added only when the last row has 1 or maxOnRow - 1 children: with 3 per
			// row, a row of 1 gets 2 fillers and a row of 2 gets 1; with 4 per row, a row of 2 is
			// left as is.
			for (int i = llRow.getChildCount(); i < maxOnRow; i++)
			{
				LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				llParam.weight = 1f;
				LinearLayout linearLayout = new LinearLayout(context);
				linearLayout.setLayoutParams(llParam);
				llRow.addView(linearLayout);
			}
		}
	}

	/**
	 * Creates one button in llRow for payment, derives its enabled and marked states from recorded
	 * payments, and attaches the shared click listener.
	 */
	private void addPaymentButton(LinearLayout llRow, ModelPayment payment)
	{
		PaymentButton bPayment = new PaymentButton(context, null, R.attr.Button_Custom);
		bPayment.setText(payment.getName());
		bPayment.setGravity(Gravity.CENTER);
		bPayment.setMaxLines(2);
		bPayment.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		bPayment.setTag("PAYMENT_ID_" + payment.getId());
		Log.v("ModelPayment", "start");
		boolean full_payed_all = false; //wyplacone w calosci wszystko
		boolean full_paid_parking = false; //wyplacone caly parking samo
		boolean full_paid_services = false; //wyplacone same dodatkowe uslugi
		// Transactions of an existing car in carData take precedence; the list of payments being
		// entered is read only when carData is null.
		if (NewArrivalDialogFragment.carData != null)
		{
			for (ModelPaymentTransaction transaction : NewArrivalDialogFragment.carData.getPaymentList())
			{
				ModelPayment modelPayment = CompanyData.getPaymentById(transaction.getPaymentDefId());
				Log.v("ModelPayment", "modelPayment null ?:" + modelPayment);
				if (modelPayment != null)
				{
					Log.v("ModelPayment", "getFullPaymentType:" + modelPayment.getFullPaymentType());
					// A payment covers a scope when its definition is paid-in-full with that full
					// payment type, or its type is PROMPT and the recorded amount diff equals that
					// type; continue stops one transaction from setting more than one flag.
					if ((modelPayment.getPaidInFull() == 1 && modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.ALL)
						|| (modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL))
					{
						full_payed_all = true;
						continue;
					}
					if ((modelPayment.getPaidInFull() == 1 && modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)
						|| (modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES))
					{
						full_paid_services = true;
						continue;
					}
					if ((modelPayment.getPaidInFull() == 1 && modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING)
						|| (modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && transaction.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING))
					{
						full_paid_parking = true;
					}
				}
			}
		}
		else if (NewArrivalDialogFragment.carPaymentList != null)
		{
			for (ModelPaymentParameter paymentParameter : NewArrivalDialogFragment.carPaymentList)
			{
				ModelPayment modelPayment = CompanyData.getPaymentById(paymentParameter.getPaymentDefId());
				if (modelPayment == null)
				{
					continue;
				}
				Log.v("ModelPayment", "getFullPaymentType:" + modelPayment.getFullPaymentType());
				//w calosci
				if ((modelPayment.getPaidInFull() == 1 && modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.ALL)
					|| (modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && paymentParameter.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ALL))
				{
					full_payed_all = true;
					continue;
				}
				if ((modelPayment.getPaidInFull() == 1 && modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)
					|| (modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && paymentParameter.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES))
				{
					full_paid_services = true;
					continue;
				}
				if ((modelPayment.getPaidInFull() == 1 && modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING)
					|| (modelPayment.getFullPaymentType() == ModelPayment.FullPaymentType.PROMPT && paymentParameter.getPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING))
				{
					full_paid_parking = true;
				}
			}
		}

		// A button is disabled only without mandatory payment: when everything is covered, when
		// both parking and services are, or when its own paid-in-full type matches the part
		// already covered.
		if (!this.mandatoryPayment)
		{
			//ma wyplacone wszystko nawet jezeli jest wyplacone w czesci inny payment
			if (full_payed_all || (full_paid_parking && full_paid_services))
			{
				bPayment.setEnabled(false);
			}
			//ma wyplacony sam parking
			else if (full_paid_parking && payment.getPaidInFull() == 1 && payment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_PARKING)
			{
				bPayment.setEnabled(false);
			}
			//ma wyplacone same dodatkowe uslugi
			else if (full_paid_services && payment.getPaidInFull() == 1 && payment.getFullPaymentType() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES)
			{
				bPayment.setEnabled(false);
			}
		}
		// Both the car's transactions and the entered list are checked; a match on the payment
		// definition id marks the button full-paid (non-mandatory, paid-in-full only) or as an
		// arrival payment (mandatory).
		if (NewArrivalDialogFragment.carData != null)
		{
			for (ModelPaymentTransaction transaction : NewArrivalDialogFragment.carData.getPaymentList())
			{
				if (!this.mandatoryPayment && transaction.getPaymentDefinition() != null && transaction.getPaymentDefinition().getId() == payment.getId() && payment.getPaidInFull() == 1)
				{
					bPayment.setFullPaid(true);
					break;
				}
				else if (this.mandatoryPayment && transaction.getPaymentDefinition() != null && transaction.getPaymentDefinition().getId() == payment.getId())
				{
					bPayment.setArrivalPayment(true);
					break;
				}
			}
		}
		if (NewArrivalDialogFragment.carPaymentList != null)
		{
			for (ModelPaymentParameter transaction : NewArrivalDialogFragment.carPaymentList)
			{
				// Null entries and entries without a definition are logged and skipped.
				if (transaction == null)
				{
					Log.v(TAG, "transaction == null ");
				}
				else if (transaction.getPaymentDefinition() == null)
				{
					Log.v(TAG, "transaction.getPaymentDefinition() == null ");
				}
				else if (!this.mandatoryPayment && transaction.getPaymentDefinition().getId() == payment.getId() && payment.getPaidInFull() == 1)
				{
					bPayment.setFullPaid(true);
					break;
				}
				else if (this.mandatoryPayment && transaction.getPaymentDefinition().getId() == payment.getId())
				{
					bPayment.setArrivalPayment(true);
					break;
				}
			}
		}
		// In mandatory mode, a swipe-capable payment is marked as an arrival payment whenever a
		// positive swiped amount exists, even without a matching entry.
		if (payment.isSwipeEnable() && NewArrivalDialogFragment.swipedAmount > 0 && this.mandatoryPayment)
		{
			bPayment.setArrivalPayment(true);
		}
		// The tag becomes the ModelPayment itself, replacing the string tag set earlier, so the
		// click listener can read the payment from the clicked view.
		bPayment.setTag(payment);
		bPayment.setOnClickListener(onPaymentButtonClickListener);
		LinearLayout.LayoutParams lpPayment = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lpPayment.weight = 1f;
		if (llRow.getChildCount() == 0)
		{
			lpPayment.setMargins(0, 0, Utils.convertDpToPixel(3f, context), 0);
		}
		else
		{
			lpPayment.setMargins(0, 0, Utils.convertDpToPixel(3f, context), 0);
		}
		bPayment.setLayoutParams(lpPayment);
		// -1 means no icon; any other value is used as a drawable resource id, shown left of the
		// text.
		if (payment.getIcon() != -1)
		{
			bPayment.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(payment.getIcon()), null, null, null);
		}
		llRow.addView(bPayment);
	}
}
