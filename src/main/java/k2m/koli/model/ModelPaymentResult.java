/*
 * Holds, for the car as a whole, for additional services and for parking, a total amount and the
 * amount still left. Each paid value is computed as total minus left. allParkingCalculatedAmount
 * is stored without a paid counterpart. The class is Parcelable, and the parcel constructor reads
 * the seven ints in the same order writeToParcel writes them.
 */
package k2m.koli.model;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class ModelPaymentResult implements Parcelable {

	// region fields

	private int allAmountCar;
	private int leftAmountCar;
	private int allAmountAdditionalServices;
	private int leftAmountAdditionalServices;
	private int allAmountParking;
	private int leftAmountParking;
	/**
	 * The only field with an explicit default; it stays 0 unless its setter or a parcel sets it.
	 */
	private int allParkingCalculatedAmount = 0;

	// endregion

	// region ctor

	public ModelPaymentResult() {
		// default ctor
	}

	/**
	 * Must read the fields in the same order as writeToParcel, because a parcel stores values by
	 * position, not by name.
	 */
	public ModelPaymentResult(Parcel in) {
		allAmountCar = in.readInt();
		leftAmountCar = in.readInt();
		allAmountAdditionalServices = in.readInt();
		leftAmountAdditionalServices = in.readInt();
		allAmountParking = in.readInt();
		leftAmountParking = in.readInt();
		allParkingCalculatedAmount = in.readInt();
	}

	// endregion

	// region getters & setters

	public int getAllAmountCar() {
		return allAmountCar;
	}

	public void setAllAmountCar(int allAmountCar) {
		this.allAmountCar = allAmountCar;
	}

	public int getLeftAmountCar() {
		return leftAmountCar;
	}

	public void setLeftAmountCar(int leftAmountCar) {
		this.leftAmountCar = leftAmountCar;
	}

	/**
	 * Computed each time rather than stored. For example, a total of 1500 with 400 left gives 1100
	 * paid. A left value larger than the total gives a negative result.
	 */
	public int getAllPaidCar() {
		return allAmountCar - leftAmountCar;
	}

	public int getAllAmountAdditionalServices() {
		return allAmountAdditionalServices;
	}

	public void setAllAmountAdditionalServices(int allAmountAdditionalServices) {
		this.allAmountAdditionalServices = allAmountAdditionalServices;
	}

	public int getLeftAmountAdditionalServices() {
		return leftAmountAdditionalServices;
	}

	public void setLeftAmountAdditionalServices(int leftAmountAdditionalServices) {
		this.leftAmountAdditionalServices = leftAmountAdditionalServices;
	}

	public int getAllPaidAdditionalServices() {
		return allAmountAdditionalServices - leftAmountAdditionalServices;
	}

	public int getAllAmountParking() {
		return allAmountParking;
	}

	public void setAllAmountParking(int allAmountParking) {
		this.allAmountParking = allAmountParking;
	}

	public int getLeftAmountParking() {
		return leftAmountParking;
	}

	public void setLeftAmountParking(int leftAmountParking) {
		this.leftAmountParking = leftAmountParking;
	}

	public int getAllPaidParking() {
		return allAmountParking - leftAmountParking;
	}

	public int getAllParkingCalculatedAmount() {
		return allParkingCalculatedAmount;
	}

	public void setAllParkingCalculatedAmount(int allParkingCalculatedAmount) {
		this.allParkingCalculatedAmount = allParkingCalculatedAmount;
	}
	// endregion

	// region overrides

	@Override
	public int describeContents() {
		// Returns 0 because only plain ints are written, with no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(allAmountCar);
		out.writeInt(leftAmountCar);
		out.writeInt(allAmountAdditionalServices);
		out.writeInt(leftAmountAdditionalServices);
		out.writeInt(allAmountParking);
		out.writeInt(leftAmountParking);
		out.writeInt(allParkingCalculatedAmount);
	}

	public static final Parcelable.Creator<ModelPaymentResult> CREATOR = new Parcelable.Creator<ModelPaymentResult>() {
		public ModelPaymentResult createFromParcel(Parcel in) {
			return new ModelPaymentResult(in);
		}

		public ModelPaymentResult[] newArray(int size) {
			return new ModelPaymentResult[size];
		}
	};
	// endregion
}
