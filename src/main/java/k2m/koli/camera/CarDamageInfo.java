/*
 * Holds a damage report's ticket number, phone number, description and complimentary flag, so it
 * can be passed in an Intent as a Parcelable. writeToParcel and the Parcel constructor must keep
 * the same field order, because a Parcel is read back in sequence.
 */
package k2m.koli.camera;

import android.os.Parcel;
import android.os.Parcelable;

public class CarDamageInfo implements Parcelable {

    private String ticketNr, phoneNr, description;
    private boolean complimentary;

    public CarDamageInfo(Parcel dest) {
        ticketNr = dest.readString();
        phoneNr = dest.readString();
        // The flag travels as the string "true" or "false", and parseBoolean turns it back; any
        // other string would read as false.
        complimentary = Boolean.parseBoolean(dest.readString());
        description = dest.readString();
    }

    public CarDamageInfo() {

    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isComplimentary() {
        return complimentary;
    }

    public void setComplimentary(boolean complimentary) {
        this.complimentary = complimentary;
    }

    public String getTicketNr() {
        return ticketNr;
    }

    public void setTicketNr(String ticketNr) {
        this.ticketNr = ticketNr;
    }

    public String getPhoneNr() {
        return phoneNr;
    }

    public void setPhoneNr(String phoneNr) {
        this.phoneNr = phoneNr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ticketNr);
        dest.writeString(phoneNr);
        dest.writeString(String.valueOf(complimentary));
        dest.writeString(description);
    }

    /**
     * Android calls CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<CarDamageInfo> CREATOR = new Creator<CarDamageInfo>() {
        @Override
        public CarDamageInfo createFromParcel(Parcel source) {
            return new CarDamageInfo(source);
        }

        @Override
        public CarDamageInfo[] newArray(int size) {
            return new CarDamageInfo[size];
        }
    };
}
