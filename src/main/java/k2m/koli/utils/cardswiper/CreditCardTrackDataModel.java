/*
 * Holds two magnetic-stripe track strings and a KSN string for each in mutable fields, and lets
 * them travel inside an Android Parcel. writeToParcel and the Parcel constructor write and read
 * the same four strings in the same order, which makes the round trip work. CREATOR is the hook
 * Android uses to rebuild single instances and arrays from a parcel.
 */
package k2m.koli.utils.cardswiper;

import android.os.Parcel;
import android.os.Parcelable;

public class CreditCardTrackDataModel implements Parcelable {

    private String track1;
    private String track2;
    private String track1KSN;
    private String track2KSN;

    public CreditCardTrackDataModel(String track1, String track2, String track1KSN, String track2KSN) {
        this.track1 = track1;
        this.track2 = track2;
        this.track1KSN = track1KSN;
        this.track2KSN = track2KSN;
    }

    /**
     * Reads in exactly the order writeToParcel writes: track1, track2, track1KSN, track2KSN.
     * Changing either order alone would swap values between fields.
     */
    public CreditCardTrackDataModel(Parcel in) {
        this.track1 = in.readString();
        this.track2 = in.readString();
        this.track1KSN  = in.readString();
        this.track2KSN  = in.readString();
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack1KSN() {
        return track1KSN;
    }

    public void setTrack1KSN(String track1KSN) {
        this.track1KSN = track1KSN;
    }

    public String getTrack2KSN() {
        return track2KSN;
    }

    public void setTrack2KSN(String track2KSN) {
        this.track2KSN = track2KSN;
    }

    /**
     * Android looks this field up by the name CREATOR, so it must stay public, static and named
     * this way.
     */
    public static final Parcelable.Creator<CreditCardTrackDataModel> CREATOR = new Parcelable.Creator<CreditCardTrackDataModel>(){
        public CreditCardTrackDataModel createFromParcel(Parcel in) {
            return new CreditCardTrackDataModel(in);
        }

        public CreditCardTrackDataModel[] newArray(int size) {
            return new CreditCardTrackDataModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero says the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any of these strings may be null, and writeString encodes that so readString returns
        // null again.
        dest.writeString(this.track1);
        dest.writeString(this.track2);
        dest.writeString(this.track1KSN);
        dest.writeString(this.track2KSN);
    }
}
