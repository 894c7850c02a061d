/*
 * Baggage record that ORMLite persists in the "baggage" table and that moves between Android
 * components as a Parcelable. It holds a locally generated key, a server id, a tag, dates, three
 * dictionary references, photo paths, a sync status and the owning car. updateLastActionTime
 * stamps an edit and marks an already synced record as updated. The two copy methods duplicate
 * records for editing, and isBaggageChanged compares an edited copy with another record.
 * generateBaggagePhotoLink builds a photo URL from the host configuration and company data.
 */
package k2m.koli.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.utils.Config;
import k2m.koli.utils.DateUtils;

@DatabaseTable(tableName = "baggage")
public class ModelBaggage implements Parcelable {

    /**
     * Handler name that generateBaggagePhotoLink places before ".ashx".
     */
    private static final String BAGGAGE_PHOTO_API_METHOD = "GetCarBaggagePhoto";

    /**
     * Parcels store the ordinal, so reordering or inserting constants changes how existing parcel
     * data is read.
     */
    public enum SyncStatus {
        NOT_SYNCED, // Not saved on server
        SYNCED, // Saved on server
        SYNCED_SENT, // Saved on server, but errors from server
        SYNCED_UPDATED // Updated DB but not send to server
    }

    /**
     * Local key filled in by the database on insert; it is null until then.
     */
    @DatabaseField(generatedId = true)
    private Long dbId;

    /**
     * Server id; it can be null, and setRemoved(false) clears it.
     */
    @DatabaseField
    private Long id;

    @DatabaseField
    private String tag;

    @DatabaseField
    private String requestDate;

    @DatabaseField
    private String checkOutDate;

    /**
     * ORMLite stores only the referenced item's id in colorId, inserts the item if it has no id
     * yet, and reloads it when this record is queried; type and size below behave the same way.
     */
    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnName = "colorId")
    private ModelDictionaryItem color;

    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnName = "typeId")
    private ModelDictionaryItem type;

    @DatabaseField(foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true, columnName = "sizeId")
    private ModelDictionaryItem size;

    @DatabaseField
    private Long lastActionTime;

    /**
     * Soft-delete flag; removed records stay in the table but isVisible returns false for them.
     */
    @DatabaseField
    private boolean isRemoved = false;

    @DatabaseField
    private SyncStatus syncStatus = SyncStatus.NOT_SYNCED;

    @DatabaseField
    private String firstPhotoPath = "";

    @DatabaseField
    private String secondPhotoPath = "";

    @DatabaseField
    private String thirdPhotoPath = "";

    /**
     * Set to the current server time when an instance is constructed; loading from the database or
     * a parcel replaces it.
     */
    @DatabaseField
    private long androidGuid = DateUtils.getCurrentServerTimeMillis();

    @DatabaseField
    private String deliveryPoint = "";

    /**
     * Stored as the carId column and refreshed on query. It is transient, and neither the parcel
     * nor the copy methods carry it.
     */
    @DatabaseField(foreign = true, columnName = "carId", foreignAutoRefresh = true)
    public transient CarData carData;

    /**
     * UI-only flag with no database column. It travels in the parcel, but neither copy method sets
     * it.
     */
    private boolean highlightItem = false;

    /**
     * No-argument constructor that ORMLite uses when building rows from query results.
     */
    public ModelBaggage() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each nullable Long is preceded
     * by a flag byte: 0 means null, and 1 means a long value follows.
     */
    protected ModelBaggage(Parcel in) {
        if (in.readByte() == 0) {
            dbId = null;
        } else {
            dbId = in.readLong();
        }
        if (in.readByte() == 0) {
            id = null;
        } else {
            id = in.readLong();
        }
        tag = in.readString();
        requestDate = in.readString();
        checkOutDate = in.readString();
        size = in.readParcelable(ModelDictionaryItem.class.getClassLoader());
        type = in.readParcelable(ModelDictionaryItem.class.getClassLoader());
        color = in.readParcelable(ModelDictionaryItem.class.getClassLoader());
        if (in.readByte() == 0) {
            lastActionTime = null;
        } else {
            lastActionTime = in.readLong();
        }
        isRemoved = in.readByte() != 0;
        highlightItem = in.readByte() != 0;
        // Maps the stored ordinal back to a constant; an ordinal outside the enum throws.
        syncStatus = SyncStatus.values()[in.readInt()];
        firstPhotoPath = in.readString();
        secondPhotoPath = in.readString();
        thirdPhotoPath = in.readString();
        androidGuid = in.readLong();
        deliveryPoint = in.readString();
    }

    public static final Creator<ModelBaggage> CREATOR = new Creator<ModelBaggage>() {
        @Override
        public ModelBaggage createFromParcel(Parcel in) {
            return new ModelBaggage(in);
        }

        @Override
        public ModelBaggage[] newArray(int size) {
            return new ModelBaggage[size];
        }
    };

    /**
     * Creates a record that carries only a server id; every other field keeps its default.
     */
    public ModelBaggage(Long _id) {
        id = _id;
    }

    public Long getId() {
        return id;
    }

    /**
     * Takes a primitive long, so it cannot clear the id; only setRemoved(false) sets it to null.
     */
    public void setId(long id) {
        this.id = id;
    }

    public Long getDbId() {
        return dbId;
    }

    public void setDbId(Long id) {
        this.dbId = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(String requestDate) {
        this.requestDate = requestDate;
    }

    public String getCheckOutDate() {
        return checkOutDate;
    }

    public void setCheckOutDate(String checkOutDate) {
        this.checkOutDate = checkOutDate;
    }

    public ModelDictionaryItem getSize() {
        return size;
    }

    public void setSize(ModelDictionaryItem size) {
        this.size = size;
    }

    public ModelDictionaryItem getType() {
        return type;
    }

    public void setType(ModelDictionaryItem type) {
        this.type = type;
    }

    public ModelDictionaryItem getColor() {
        return color;
    }

    public void setColor(ModelDictionaryItem color) {
        this.color = color;
    }

    public String getFirstPhotoPath() {
        return firstPhotoPath;
    }

    public void setFirstPhotoPath(String firstPhotoPath) {
        this.firstPhotoPath = firstPhotoPath;
    }

    public String getSecondPhotoPath() {
        return secondPhotoPath;
    }

    public void setSecondPhotoPath(String secondPhotoPath) {
        this.secondPhotoPath = secondPhotoPath;
    }

    public String getThirdPhotoPath() {
        return thirdPhotoPath;
    }

    public void setThirdPhotoPath(String thirdPhotoPath) {
        this.thirdPhotoPath = thirdPhotoPath;
    }

    public long getAndroidGuid() {
        return androidGuid;
    }

    public void setAndroidGuid(long androidGuid) {
        this.androidGuid = androidGuid;
    }

    public String getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(String deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    /**
     * A NOT_SYNCED record keeps that status; SYNCED, SYNCED_SENT and SYNCED_UPDATED all become
     * SYNCED_UPDATED.
     */
    public void updateLastActionTime() {

        lastActionTime = DateUtils.getCurrentServerTimeMillis();

        if(syncStatus != SyncStatus.NOT_SYNCED) {
            syncStatus = SyncStatus.SYNCED_UPDATED;
        }
    }

    /**
     * Returns elapsed whole seconds, not the stored timestamp. For example, stamped at 1,000,000
     * ms with the time now 1,065,500 ms, the result is 65. It returns 0 when the record was never
     * stamped.
     */
    public Long getLastActionTime() {

        if(lastActionTime != null) {
            return (DateUtils.getCurrentServerTimeMillis() - lastActionTime) / 1000;
        }

        return 0L;
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    /**
     * Restoring a record also drops its server id; marking it removed keeps the id.
     */
    public void setRemoved(boolean removed) {
        isRemoved = removed;
        if(!removed) {
            id = null;
        }
    }

    public boolean isHighlightItem() {
        return highlightItem;
    }

    public void setHighlightItem(boolean highlightItem) {
        this.highlightItem = highlightItem;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    public CarData getCarData() {
        return carData;
    }

    public void setCarData(CarData carData) {
        this.carData = carData;
    }

    /**
     * Builds a new record and gives it its own copies of the dictionary items; null items stay
     * null.
     */
    public ModelBaggage copy() {
        ModelBaggage unblocked = new ModelBaggage();

        unblocked.dbId = dbId;
        unblocked.id = id;
        unblocked.tag = tag;
        unblocked.requestDate = requestDate;
        unblocked.checkOutDate = checkOutDate;
        unblocked.lastActionTime = lastActionTime;
        unblocked.isRemoved = isRemoved;
        unblocked.syncStatus = syncStatus;

        if (size != null) {
            unblocked.size = size.copy();
        }
        if (type != null) {
            unblocked.type = type.copy();
        }
        if (color != null) {
            unblocked.color = color.copy();
        }
        unblocked.firstPhotoPath = firstPhotoPath;
        unblocked.secondPhotoPath = secondPhotoPath;
        unblocked.thirdPhotoPath = thirdPhotoPath;
        unblocked.androidGuid = androidGuid;
        unblocked.deliveryPoint = deliveryPoint;

        return unblocked;
    }

    /**
     * Overwrites this record with the source's fields. A null dictionary item in the source leaves
     * this record's current item in place.
     */
    public void copy(ModelBaggage copy) {

        dbId = copy.dbId;
        id = copy.id;
        tag = copy.tag;
        requestDate = copy.requestDate;
        checkOutDate = copy.checkOutDate;
        lastActionTime = copy.lastActionTime;
        isRemoved = copy.isRemoved;
        syncStatus = copy.syncStatus;

        if (copy.size != null) {
            size = copy.size.copy();
        }
        if (copy.type != null) {
            type = copy.type.copy();
        }
        if (copy.color != null) {
            color = copy.color.copy();
        }

        firstPhotoPath = copy.firstPhotoPath;
        secondPhotoPath = copy.secondPhotoPath;
        thirdPhotoPath = copy.thirdPhotoPath;
        androidGuid = copy.androidGuid;
        deliveryPoint = copy.deliveryPoint;
    }

    public boolean isVisible() {
        // A record is visible when it is not removed and has no check-out date, with null or empty
        // counting as none.
        return !isRemoved && (checkOutDate == null || checkOutDate.isEmpty());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the Parcel constructor field for field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dbId == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(dbId);
        }
        if (id == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(id);
        }
        dest.writeString(tag);
        dest.writeString(requestDate);
        dest.writeString(checkOutDate);
        dest.writeParcelable(size, flags);
        dest.writeParcelable(type, flags);
        dest.writeParcelable(color, flags);
        if (lastActionTime == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(lastActionTime);
        }
        dest.writeByte((byte) (isRemoved ? 1 : 0));
        dest.writeByte((byte) (highlightItem ? 1 : 0));
        dest.writeInt(syncStatus.ordinal());
        dest.writeString(firstPhotoPath);
        dest.writeString(secondPhotoPath);
        dest.writeString(thirdPhotoPath);
        dest.writeLong(androidGuid);
        dest.writeString(deliveryPoint);
    }

    /**
     * A null argument counts as unchanged. Only the tag, request date, size, type and color are
     * compared; photos, delivery point and removal are not.
     */
    public boolean isBaggageChanged(ModelBaggage comparedItem) {

        if (comparedItem == null) {
            return false;
        }

        // getTag() is dereferenced, so this record's tag must be non-null.
        if (!getTag().equals(comparedItem.getTag())) {
            return true;
        }

        // Both directions are checked, so null on one side and a value on the other counts as a
        // change.
        if (requestDate != null && !requestDate.equals(comparedItem.requestDate)) {
            return true;
        }

        if (comparedItem.requestDate != null && !comparedItem.requestDate.equals(requestDate)) {
            return true;
        }

        // Dictionary items are compared only when this record's item is non-null, so null here
        // against a value there does not count as a change.
        if (size != null && !size.equals(comparedItem.size)) {
            return true;
        }

        if (type != null && !type.equals(comparedItem.type)) {
            return true;
        }

        if (color != null && !color.equals(comparedItem.color)) {
            return true;
        }

        return false;
    }

    public static String generateBaggagePhotoLink(String photoId) {
        // The link is the host, then "/GetCarBaggagePhoto.ashx", with query parameters locguid,
        // pin, Id (the given photo id) and deviceId in that order.
        String photoLink = Config.getHost_Url() + "/" + BAGGAGE_PHOTO_API_METHOD + ".ashx" +
                "?locguid=" + CompanyData.getlocGUID() +
                "&pin=" + CompanyData.getPin() +
                "&Id=" + photoId +
                "&deviceId=" + CompanyData.getDeviceId();

        return photoLink;
    }

}
