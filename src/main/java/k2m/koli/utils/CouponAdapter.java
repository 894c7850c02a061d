/*
 * Backs a list of coupon rows in one of two modes, chosen by the constructor: a list of partners,
 * each holding coupons, or a flat list of coupons that may include a back entry with id -1. In
 * both modes each row is drawn with a radio button whose enabled state comes from the coupon's
 * enabled flag. The coupon-list constructor and validateCoupons clear that flag by checking a
 * CarData's remaining amounts, parking duration, recorded payments and pending payment parameters.
 * Taps go to the caller through CouponAdapterCallback, and the caller marks the checked row by
 * passing the chosen instance to setSelectedCoupon. Only one of the two lists is set, so getCount,
 * getItemId and getView test which one is non-null.
 */
package k2m.koli.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.R;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelCouponPartner;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;

public class CouponAdapter extends BaseAdapter {

    private final static String TAG = CouponAdapter.class.getSimpleName();
    /**
     * Receives row taps from the click listeners set in getView, so a null callback fails only
     * when a row is tapped.
     */
    private final CouponAdapterCallback callback;

    private Context context;
    /**
     * Set only by the coupon-list constructor; it stays null in partner mode, where getItem
     * returns null.
     */
    private ArrayList<ModelCoupon> coupons;
    /**
     * Set only by the partner constructor; when non-null it takes precedence in getCount,
     * getItemId and getView.
     */
    private ArrayList<ModelCouponPartner> partners;

    /**
     * Partner mode: coupons stays null, and the coupons' enabled flags are left unchanged until
     * validateCoupons runs.
     */
    public CouponAdapter(Context context, ArrayList<ModelCouponPartner> partners, CouponAdapterCallback callback) {
        this.callback = callback;
        this.context = context;
        this.partners = partners;
    }

    /**
     * Coupon mode: stores the list and, when carData is non-null, disables coupons that cannot be
     * applied. Each check only sets enabled to false, so a coupon that is already disabled stays
     * disabled. The amount and range branches end with continue, which skips the usage scans once
     * a coupon has been disabled.
     */
    public CouponAdapter(Context context, ArrayList<ModelCoupon> coupons, CouponAdapterCallback callback, CarData carData, List<ModelPaymentParameter> pendingParams) {
        super();
        this.callback = callback;
        this.context = context;
        this.coupons = coupons;

        if (carData != null) {
            for (ModelCoupon coupon: coupons) {
                final long minutes = carData.staysForMinutes();
                // A full-payment coupon that covers only parking cannot apply once no parking
                // amount is left; the next branch applies the same rule to additional services.
                if (carData.getAmountLeftParking() == 0
                        && coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
                    coupon.setEnabled(false);
                    continue;
                } else if (carData.getAmountLeftServices() == 0
                        && coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES ) {
                    coupon.setEnabled(false);
                    continue;
                } else if (coupon.getParkFromMinute() != null && coupon.getParkToMinute() != null) {
                    if (minutes < coupon.getParkFromMinute() || minutes > coupon.getParkToMinute()) {
                        coupon.setEnabled(false);
                        continue;
                    }
                } else if (coupon.getParkFromMinute() != null) {
                    if (minutes < coupon.getParkFromMinute()) {
                        coupon.setEnabled(false);
                        continue;
                    }
                } else if (coupon.getParkToMinute() != null) {
                    if (minutes > coupon.getParkToMinute()) {
                        coupon.setEnabled(false);
                        continue;
                    }
                }
                // A coupon whose id appears in a recorded payment is disabled if it is
                // full-payment or one-time-use; either match ends the scan.
                for (ModelPaymentTransaction payment: carData.getPaymentList()) {
                    if (payment.getCoupon() != null && payment.getCoupon().getId() == coupon.getId() &&  coupon.isPaidInFull() == 1) {
                        coupon.setEnabled(false);
                        break;
                    }
                    if (coupon.isOneTimeUseOnly() && payment.getCoupon() != null && payment.getCoupon().getId() == coupon.getId()) {
                        coupon.setEnabled(false);
                        break;
                    }
                }
                // Pending payment parameters get the same check, so a coupon already queued for a
                // payment that is not yet recorded cannot be picked again; a null list skips this
                // step.
                if (pendingParams != null) {
                    for (ModelPaymentParameter modelPaymentParameter : pendingParams) {
                        if (modelPaymentParameter.getCoupon() != null && modelPaymentParameter.getCoupon().getId() == coupon.getId() &&  coupon.isPaidInFull() == 1) {
                            coupon.setEnabled(false);
                            break;
                        }
                        if (coupon.isOneTimeUseOnly() && modelPaymentParameter.getCoupon() != null && modelPaymentParameter.getCoupon().getId() == coupon.getId()) {
                            coupon.setEnabled(false);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the constructor's amount and usage checks to every coupon of every partner, but not
     * the parking-duration range checks. It walks partners, so it is meant for an adapter built in
     * partner mode, and it does nothing when carData is null. Like the constructor, it only clears
     * enabled flags.
     */
    public void validateCoupons(CarData carData, List<ModelPaymentParameter> pendingParams) {
        if (carData != null) {
            carData.staysForMinutes();

            for (ModelCouponPartner partner : partners) {
                for (ModelCoupon coupon : partner.getCoupons()) {
                    if (carData.getAmountLeftParking() == 0
                            && coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_PARKING) {
                        coupon.setEnabled(false);
                    } else if (carData.getAmountLeftServices() == 0
                            && coupon.isPaidInFull() == 1 && coupon.getDictPaymentAmountDiff() == ModelPayment.FullPaymentType.ONLY_ADD_SERVICES ) {
                        coupon.setEnabled(false);
                    } else {
                        for (ModelPaymentTransaction payment : carData.getPaymentList()) {
                            if (payment.getCoupon() != null && payment.getCoupon().getId() == coupon.getId() && coupon.isPaidInFull() == 1) {
                                coupon.setEnabled(false);
                                break;
                            }
                            if (coupon.isOneTimeUseOnly() && payment.getCoupon() != null && payment.getCoupon().getId() == coupon.getId()) {
                                coupon.setEnabled(false);
                                break;
                            }
                        }
                        if (pendingParams != null) {
                            for (ModelPaymentParameter modelPaymentParameter : pendingParams) {
                                if (modelPaymentParameter.getCoupon() != null && modelPaymentParameter.getCoupon().getId() == coupon.getId() && coupon.isPaidInFull() == 1) {
                                    coupon.setEnabled(false);
                                    break;
                                }
                                if (coupon.isOneTimeUseOnly() && modelPaymentParameter.getCoupon() != null && modelPaymentParameter.getCoupon().getId() == coupon.getId()) {
                                    coupon.setEnabled(false);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * getView calls onSelectCouponPartnerCallback for partner rows and onSelectCouponCallback for
     * coupon rows and the back row.
     */
    public interface CouponAdapterCallback {
        void onSelectCouponPartnerCallback(ModelCouponPartner coupon);
        void onSelectCouponCallback(ModelCoupon coupon);
    }

    /**
     * The partner count wins when partners is set; otherwise the coupon count is returned,
     * including any back entry.
     */
    @Override
    public int getCount() {
        if(partners != null) {
            return partners.size();
        }
        return coupons.size();
    }

    /**
     * Returns null in partner mode; getPartnerItem serves partner rows instead.
     */
    @Override
    public ModelCoupon getItem(int position) {
        if (coupons == null) {
            return null;
        }
        return coupons.get(position);
    }

    public ModelCouponPartner getPartnerItem(int position) {
        return partners.get(position);
    }

    /**
     * Ids come from whichever list is set. Any exception, such as a position out of range, is
     * printed and mapped to 0.
     */
    @Override
    public long getItemId(int position) {
        try {
            if(partners != null) {
                return partners.get(position).getId();
            }

            return coupons.get(position).getId();
        } catch(Exception e){
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds a row or reuses a recycled one. A back row's holder has no radio button, so such a
     * view is inflated again when the current coupon is not the back entry.
     */
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        boolean isBackButton = false;
        LayoutInflater inflater = LayoutInflater.from(context);
        // The getTag cast relies on every recycled view having been built here, since each
        // inflated row gets a ViewHolder tag below.
        if (view == null || (coupons != null && ((ViewHolder) view.getTag()).rbCoupon == null
                && getItem(position).getId() != -1L)) {
            // An id of -1 marks the "back" entry
            if(coupons != null && getItem(position).getId() == -1L) {
                view = inflater.inflate(R.layout.coupon_back_item, null);
                isBackButton = true;
            } else {
                view = inflater.inflate(R.layout.coupon_item, null);
            }

            holder = new ViewHolder();
            // Back rows keep an empty holder. Only regular rows look up the radio button and
            // texts, which the coupon and partner branches dereference.
            if (!isBackButton) {
                holder.rbCoupon = ((RadioButton) view.findViewById(R.id.rbCoupon));
                holder.tvCoupon = ((TextView) view.findViewById(R.id.tvCoupon));
                holder.tvValidator = ((TextView) view.findViewById(R.id.tvValidator));

                // Under the light theme the radio background is replaced and both texts are set to
                // black.
                if (Config.getTheme() == R.style.Theme_Light) {
                    holder.rbCoupon.setBackgroundResource(R.drawable.light_button_custom);
                    holder.tvValidator.setTextColor(Color.BLACK);
                    holder.tvCoupon.setTextColor(Color.BLACK);
                }
            }

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if(coupons != null) {
            // The id test also catches a back entry shown in a recycled regular row, where
            // isBackButton stayed false. The listener goes on the row's first child and passes the
            // back item to onSelectCouponCallback.
            if (isBackButton || getItem(position).getId() == -1L) {

                ((ViewGroup)view).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onSelectCouponCallback(getItem(position));
                    }
                });

            } else {

                // Selection is compared by reference, so setSelectedCoupon must receive the same
                // instance held in the list, not an equal copy.
                if (selectedCoupon == getItem(position)) {
                    holder.rbCoupon.setChecked(true);
                } else {
                    holder.rbCoupon.setChecked(false);
                }

                if (getItem(position).isEnabled()) {
                    holder.rbCoupon.setEnabled(true);
                } else {
                    holder.rbCoupon.setEnabled(false);
                }

                holder.tvValidator.setVisibility(View.GONE);

                holder.tvCoupon.setText(coupons.get(position).getName());

                // Listeners are replaced on every bind, so a recycled row reports its current
                // position.
                holder.rbCoupon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onSelectCouponCallback(getItem(position));
                    }
                });
            }
        } else if(partners != null) {
            // Reset first, because a recycled row keeps the previous partner's enabled, checked
            // and visibility state.
            holder.rbCoupon.setEnabled(true);
            holder.rbCoupon.setChecked(false);
            holder.tvValidator.setVisibility(View.GONE);
            holder.tvCoupon.setText(partners.get(position).getName());
            // With exactly two coupons, the partner name moves to the validator line, the second
            // coupon's name is shown, and that coupon's enabled flag and selection drive the
            // radio. With exactly one coupon the radio is disabled. Any other count keeps the
            // defaults above.
            if (partners.get(position).getCoupons().size() == 2) {

                holder.tvValidator.setVisibility(View.VISIBLE);
                holder.tvValidator.setText(partners.get(position).getName());

                holder.tvCoupon.setText(partners.get(position).getCoupons().get(1).getName());
                if (!partners.get(position).getCoupons().get(1).isEnabled()) {
                    holder.rbCoupon.setEnabled(false);
                }
                if (selectedCoupon == partners.get(position).getCoupons().get(1)) {
                    holder.rbCoupon.setChecked(true);
                } else {
                    holder.rbCoupon.setChecked(false);
                }

            } else if (partners.get(position).getCoupons().size() == 1){
                holder.rbCoupon.setEnabled(false);
            }

            // A partner tap reports the whole partner, not the coupon shown in the row.
            holder.rbCoupon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onSelectCouponPartnerCallback(getPartnerItem(position));
                }
            });
        }
        return view;
    }

    /**
     * The coupon to show as checked. getView compares it by identity, and null leaves every row
     * unchecked.
     */
    ModelCoupon selectedCoupon;

    /**
     * Only stores the value and does not call notifyDataSetChanged, so visible rows change on
     * their next redraw.
     */
    public void setSelectedCoupon(ModelCoupon selectedCoupon) {
        this.selectedCoupon = selectedCoupon;
    }

    /**
     * Cached child views kept in each row's tag; every field stays null for a back row.
     */
    class ViewHolder {
        RadioButton rbCoupon;
        TextView tvCoupon;
        TextView tvValidator;
    }
}
