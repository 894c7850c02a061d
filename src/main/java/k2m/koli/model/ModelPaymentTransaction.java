/*
 * Models one payment on a car, built either from a ModelPaymentParameter or from a Parcel. It
 * travels between Android components through writeToParcel and the parcel constructor, which must
 * read fields in the same order they are written. On rebuild, the coupon and payment definition
 * are resolved from stored ids. Those two objects drive the type test in isTransactionOfType and
 * the ordering in VALIDATION_COMPARATOR. Static helpers sum amounts and pick transactions out of
 * lists, and getSoapObject turns a transaction plus a ModelOfflineRequest into a reversal request.
 */
package k2m.koli.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import k2m.koli.CompanyData;
import k2m.koli.utils.DateUtils;

import org.ksoap2.serialization.SoapObject;

public class ModelPaymentTransaction implements Parcelable, ModelOfflineInteface{

    public static final Parcelable.Creator<ModelPaymentTransaction> CREATOR = new Parcelable.Creator<ModelPaymentTransaction>() {
        public ModelPaymentTransaction createFromParcel(Parcel source) {
            return new ModelPaymentTransaction(source);
        }

        public ModelPaymentTransaction[] newArray(int size) {
            return new ModelPaymentTransaction[size];
        }
    };

    public String paymentTypeName;
    public int amount;

    /**
     * Local time in the location's zone, in milliseconds; the parameter constructor derives it
     * from timestampUTC when the parameter supplies 0.
     */
    public long timestamp;

    /**
     * Server time in milliseconds; a value of zero or less makes getDateUTC return null.
     */
    public long timestampUTC;

    private long id;

    private int dbId;
    private long androidGuid;

    private String message;
    private boolean canReverse = false;
    private String creditCardNumber;
    private String creditCardType;
    private String creditCardAuthCode;
    private int paymentTypeId;

    private long couponId;
    private long paymentDefId;
    private long accountPaymentDefId;

    private int getForMarkAsPaidAfterAction;

    long carId;

    private boolean isCheckout = false;
    /**
     * May be null; the parcel stores a null value as -1.
     */
    private ModelPayment.FullPaymentType paymentAmountDiff;

    private ModelPayment paymentDefinition;

    protected ModelCoupon coupon;

    private int convenienceFee;

    private boolean isPreAuthPayment;

    private int serverTip;

    private long previousPricingId;

    /**
     * May be null; it goes into the parcel through writeSerializable and comes back through a
     * cast.
     */
    private HashMap<Long, Integer> taxes;

    public int getDbId() {
        return dbId;
    }

    public void setDbId(int dbId) {
        this.dbId = dbId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCarId() {
        return carId;
    }

    public void setCarId(long carId) {
        this.carId = carId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isCanReverse() {
        return canReverse;
    }

    public void setCanReverse(boolean canReverse) {
        this.canReverse = canReverse;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getPaymentTypeId() {
        return paymentTypeId;
    }

    public void setPaymentTypeId(int paymentTypeId) {
        this.paymentTypeId = paymentTypeId;
    }

    public ModelPayment getPaymentDefinition() {

        return paymentDefinition;
    }

    public boolean isCheckout() {
        return isCheckout;
    }

    public void setCheckout(boolean isCheckout) {
        this.isCheckout = isCheckout;
    }

    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    public void setCreditCardNumber(String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    public String getCreditCardType() {
        return creditCardType;
    }

    public void setCreditCardType(String creditCardType) {
        this.creditCardType = creditCardType;
    }

    public String getCreditCardAuthCode() {
        return creditCardAuthCode;
    }

    public void setCreditCardAuthCode(String creditCardAuthCode) {
        this.creditCardAuthCode = creditCardAuthCode;
    }

    /**
     * A non-null definition also overwrites paymentTypeName with its name, so it replaces any name
     * set earlier; null leaves the name untouched.
     */
    public void setPaymentDefinition(ModelPayment paymentDefinition) {
        if(paymentDefinition != null) {
            this.paymentTypeName = paymentDefinition.getName();
        }
        this.paymentDefinition = paymentDefinition;
    }

    public long getPaymentDefId() {
        return paymentDefId;
    }

    public void setPaymentDefId(long paymentDefId) {
        this.paymentDefId = paymentDefId;
    }

    public long getAccountPaymentDefId() {
        return accountPaymentDefId;
    }

    public void setAccountPaymentDefId(long accountPaymentDefId) {
        this.accountPaymentDefId = accountPaymentDefId;
    }

    public ModelPayment.FullPaymentType getPaymentAmountDiff() {
        return paymentAmountDiff;
    }

    public void setPaymentAmountDiff(ModelPayment.FullPaymentType paymentAmountDiff) {
        this.paymentAmountDiff = paymentAmountDiff;
    }

    public ModelPaymentTransaction() {

    }


    public ModelPaymentTransaction(ModelPaymentParameter parameter) {

        this.id                 = parameter.getId();
        this.paymentTypeName    = parameter.paymentTypeName;
        this.amount             = parameter.realChargedAmount;
        // A zero UTC time counts as unset, so the current server time is used. The local timestamp
        // is then derived from the final UTC value, so these two assignments must stay in this
        // order.
        this.timestampUTC       = parameter.timestampUTC == 0 ? DateUtils.getCurrentServerTimeMillis() : parameter.timestampUTC;
        this.timestamp          = parameter.timestamp == 0 ? DateUtils.toLocationTimeMillis(this.timestampUTC) : parameter.timestamp;
        this.canReverse         = parameter.isCanReverse();

        setCouponId(parameter.getCouponId());
        setCoupon(parameter.getCoupon());
        this.paymentDefId = parameter.getPaymentDefId();

        setPaymentTypeId(parameter.getPaymentTypeId());
        setAndroidGuid(parameter.getGuid());
        setAccountPaymentDefId(parameter.getAccountPaymentDefId());
        // The definition found by account payment definition id takes priority. The parameter's
        // own definition is used only when that lookup gives null. Either non-null result replaces
        // the paymentTypeName copied above.
        setPaymentDefinition(ModelPayment.getPaymentByAccountDefId(this.accountPaymentDefId));
        if(getPaymentDefinition() == null) {
            setPaymentDefinition(parameter.getPaymentDefinition());
        }
        this.paymentAmountDiff = parameter.getPaymentAmountDiff();
        this.isCheckout = parameter.isCheckoutPayment();
        this.convenienceFee = parameter.getConvenienceFee();
        // Negative tips are stored as 0.
        this.serverTip = parameter.getTip() >= 0 ? parameter.getTip() : 0;
        this.previousPricingId = parameter.getTempPreviousPricingId();
        if(parameter.getTaxes() != null) {
            // Copied into a new map, so later changes to the parameter's map do not reach this
            // transaction.
            taxes = new HashMap<Long, Integer>(parameter.getTaxes());
        }

    }



    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one must be
     * mirrored in the other. id, dbId, androidGuid, message, canReverse, the card fields and carId
     * are not in the parcel and keep their defaults.
     */
    public ModelPaymentTransaction(Parcel in) {
        paymentTypeName = in.readString();
        amount = in.readInt();
        couponId = in.readLong();
        paymentDefId = in.readLong();
        accountPaymentDefId = in.readLong();
        paymentTypeId = in.readInt();
        // The definition and coupon are looked up in CompanyData by the ids just read. These
        // lookups consume nothing from the parcel, so the read position is unaffected.
        setPaymentDefinition(CompanyData.getPaymentById(accountPaymentDefId));
        setCoupon(CompanyData.getCouponById(couponId));
        isCheckout = in.readInt() == 1;
        timestamp = in.readLong();
        timestampUTC = in.readLong();
        convenienceFee = in.readInt();
        isPreAuthPayment = in.readInt() == 1 ? true : false;
        serverTip = in.readInt();
        previousPricingId = in.readLong();
        taxes = (HashMap<Long, Integer>) in.readSerializable();
        // -1 marks a null paymentAmountDiff, matching the write side.
        int paymentAmountDiffCode = in.readInt();
        if(paymentAmountDiffCode != -1) {
            paymentAmountDiff = ModelPayment.FullPaymentType.getTypeByCode(paymentAmountDiffCode);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(paymentTypeName);
        dest.writeInt(amount);
        dest.writeLong(couponId);
        dest.writeLong(paymentDefId);
        dest.writeLong(accountPaymentDefId);
        dest.writeInt(paymentTypeId);
        dest.writeInt(isCheckout ? 1 : 0);
        dest.writeLong(timestamp);
        dest.writeLong(timestampUTC);
        dest.writeInt(convenienceFee);
        dest.writeInt(isPreAuthPayment ? 1 : 0);
        dest.writeInt(serverTip);
        dest.writeLong(previousPricingId);
        dest.writeSerializable(taxes);
        if(paymentAmountDiff != null) {
            dest.writeInt(paymentAmountDiff.getCode());
        } else {
            dest.writeInt(-1);
        }
    }

    /**
     * A null or empty list gives 0. Amounts are added as int, so a very large total wraps around.
     */
    public static int getAmountSum(List<ModelPaymentTransaction> payments) {
        if(payments == null) {
            return 0;
        }

        int sum = 0;
        for (ModelPaymentTransaction carPayment : payments) {
            sum += carPayment.getAmount();
        }

        Log.v("CarPayment", "CarPayment sum: " + sum);

        return sum;
    }

    public void setCoupon(ModelCoupon coupon)
    {
        this.coupon = coupon;
    }

    public ModelCoupon getCoupon()
    {
        return coupon;
    }

    public long getCouponId()
    {
        return couponId;
    }

    public void setCouponId(long couponId)
    {
        this.couponId = couponId;
    }

    public long getAndroidGuid() {
        return androidGuid;
    }

    public void setAndroidGuid(long androidGuid) {
        this.androidGuid = androidGuid;
    }

    public int getGetForMarkAsPaidAfterAction() {
        return getForMarkAsPaidAfterAction;
    }

    public void setGetForMarkAsPaidAfterAction(int getForMarkAsPaidAfterAction) {
        this.getForMarkAsPaidAfterAction = getForMarkAsPaidAfterAction;
    }

    public int getConvenienceFee() {
        return convenienceFee;
    }

    public void setConvenienceFee(int convenienceFee) {
        this.convenienceFee = convenienceFee;
    }

    public boolean isPreAuthPayment() {
        return isPreAuthPayment;
    }

    public void setPreAuthPayment(boolean isPreAuthPayment) {
        this.isPreAuthPayment = isPreAuthPayment;
    }

    public int getServerTip() {
        return serverTip;
    }

    public void setServerTip(int serverTip) {
        this.serverTip = serverTip;
    }

    public long getPreviousPricingId() {
        return previousPricingId;
    }

    public void setPreviousPricingId(long previousPricingId) {
        this.previousPricingId = previousPricingId;
    }

    public HashMap<Long, Integer> getTaxes() {
        return taxes;
    }

    public void setTaxes(HashMap<Long, Integer> taxes) {
        this.taxes = taxes;
    }

    public Date getDate() {
        return timestamp > 0 ? new Date(timestamp) : null;
    }

    public Date getDateUTC() {
        return timestampUTC > 0 ? new Date(timestampUTC) : null;
    }

    /**
     * An entry matches on amount and type name, and on a nonzero id when withId is true or a zero
     * id when it is false. The date bound stays at Long.MAX_VALUE, so every match passes the date
     * test and the last match in list order is returned, or null if none matches. Entries that get
     * as far as the name and date checks need a non-null paymentTypeName and a positive
     * timestampUTC, because getDateUTC returns null otherwise.
     */
    public static ModelPaymentTransaction findTransactionByCriteria(ArrayList<ModelPaymentTransaction> transactions, boolean withId,
                                                                    int amount, String typeName) {
        Date date = new Date(Long.MAX_VALUE);
        ModelPaymentTransaction found = null;
        for (int i = 0; i < transactions.size(); i++) {
            ModelPaymentTransaction trn = transactions.get(i);
            if (withId) {
                if (trn.getId() != 0 && trn.getAmount() == amount && trn.paymentTypeName.equals(typeName) &&
                        (trn.getDateUTC().before(date))) {
                    found = trn;
                }
            } else {
                if (trn.getId() == 0 && trn.getAmount() == amount && trn.paymentTypeName.equals(typeName) &&
                        (trn.getDateUTC().before(date))) {
                    found = trn;
                }
            }
        }

        return found;
    }

    /**
     * Returns the first transaction whose androidGuid equals the given one, or null. A guid of 0
     * matches any transaction whose guid was never set.
     */
    public static ModelPaymentTransaction findTransactionByAndroidGuid(ArrayList<ModelPaymentTransaction> transactions, final long androidGuid) {
        for (int i = 0; i < transactions.size(); i++) {
            ModelPaymentTransaction trn = transactions.get(i);
            if (trn.getAndroidGuid() == androidGuid) {
                return trn;
            }
        }

        return null;
    }


    /**
     * The coupon's own type is checked first, and the definition's full payment type counts only
     * when there is no coupon. If neither matches, the stored paymentAmountDiff decides, except
     * for PROMPT, which can never match through that field. For example, a transaction with no
     * coupon, a null definition and paymentAmountDiff PROMPT returns false when asked about
     * PROMPT.
     */
    public static boolean isTransactionOfType(ModelPaymentTransaction trn, ModelPayment.FullPaymentType paymentType) {

        if (trn.getCoupon() != null && trn.getCoupon().getDictPaymentAmountDiff() == paymentType) {
            return true;
        } else if (trn.getCoupon() == null && trn.getPaymentDefinition() != null &&
                trn.getPaymentDefinition().getFullPaymentType() == paymentType) {
            return true;
        } else if (paymentType != ModelPayment.FullPaymentType.PROMPT &&
                trn.getPaymentAmountDiff() == paymentType) {
            return true;
        }

        return false;
    }


    @Override
    public SoapObject getSoapObject(ModelOfflineRequest request, Context context) {
        // Builds a reversal request. Location, car and pin come from the request, while
        // carPaymentId and reverseAdditionalNote come from this transaction's id and message.
        SoapObject result = new SoapObject("http://tempuri.org/", "ReverseCarPaymentTransaction");
        result.addProperty("locationGuid", request.getLocationGUID());
        result.addProperty("passwd", "YOUR_SERVER_PASSWORD");

        result.addProperty("carId", request.getCarId());
        result.addProperty("carPaymentId", getId());
        result.addProperty("reverseAdditionalNote", getMessage());
        result.addProperty("pin", request.getPin());

        return result;
    }

    @Override
    public String toString() {
        String str = "";
        str += "id = " + id + "; " +
                "coupon = " + coupon + "; " +

                "amount " + amount;
        return str;
    }

    /**
     * Sorts in three steps. Transactions tied to an added service (coupon addServiceId above 0)
     * come first. Next, the higher amount-difference code comes first. Last, the lower
     * paid-in-full value comes first. For example, with no added services, codes 2 and 1 give -1,
     * so the code-2 transaction leads; with equal codes, paid-in-full 0 comes before 1.
     */
    public static Comparator<ModelPaymentTransaction> VALIDATION_COMPARATOR = new Comparator<ModelPaymentTransaction>() {

        @Override
        public int compare(ModelPaymentTransaction lhs, ModelPaymentTransaction rhs) {

            //     - Add Service Payment Transactions
            long lhsAddServiceId =
                    lhs.getCoupon() != null ? lhs.getCoupon().getAddServiceId() : 0;
            long rhsAddServiceId =
                    rhs.getCoupon() != null ? rhs.getCoupon().getAddServiceId() : 0;
            //     - Payment amount difference type
            ModelPayment.FullPaymentType lhsDictPaymentAmountDiff =
                    lhs.getCoupon() != null ? lhs.getCoupon().getDictPaymentAmountDiff() :
                            (lhs.getPaymentDefinition() != null && lhs.getPaymentDefinition().getFullPaymentType() != ModelPayment.FullPaymentType.PROMPT ? lhs.getPaymentDefinition().getFullPaymentType() : lhs.getPaymentAmountDiff());
            // Both sides derive the type the same way. A coupon's type is used when there is a
            // coupon. Otherwise the definition's type is used, unless the definition is missing or
            // its type is PROMPT, in which case paymentAmountDiff is used.
            ModelPayment.FullPaymentType rhsDictPaymentAmountDiff =
                    rhs.getCoupon() != null ? rhs.getCoupon().getDictPaymentAmountDiff() :
                            (rhs.getPaymentDefinition() != null && rhs.getPaymentDefinition().getFullPaymentType() != ModelPayment.FullPaymentType.PROMPT ? rhs.getPaymentDefinition().getFullPaymentType() : rhs.getPaymentAmountDiff());
            // A missing type uses -1, the same marker the parcel uses for null.
            int lhsDiffCode = lhsDictPaymentAmountDiff != null ? lhsDictPaymentAmountDiff.getCode() : -1;
            int rhsDiffCode = rhsDictPaymentAmountDiff != null ? rhsDictPaymentAmountDiff.getCode() : -1;

            //     - Pay-in-Full Payment Transactions
            int lhsPaidInFull =
                    lhs.getCoupon() != null ? lhs.getCoupon().isPaidInFull() : (lhs.getPaymentDefinition() != null ? lhs.getPaymentDefinition().getPaidInFull() : 0);
            int rhsPaidInFull =
                    rhs.getCoupon() != null ? rhs.getCoupon().isPaidInFull() : (rhs.getPaymentDefinition() != null ? rhs.getPaymentDefinition().getPaidInFull() : 0);

            // Two added-service transactions, or two without one, fall through to the type
            // comparison.
            if (lhsAddServiceId > 0 && rhsAddServiceId == 0) {
                return -1;
            } else if (lhsAddServiceId == 0 && rhsAddServiceId > 0) {
                return 1;
            } else if (lhsDiffCode > rhsDiffCode) {
                return -1;
            } else if (lhsDiffCode < rhsDiffCode) {
                return 1;
            } else if (lhsPaidInFull > rhsPaidInFull) {
                // Unlike the code comparison, a higher paid-in-full value sorts later.
                return 1;
            } else if (lhsPaidInFull < rhsPaidInFull) {
                return -1;
            } else {
                return 0;
            }
        }
    };
}
