/*
 * Maps one row of the ORMLite table "photodata": a photo's local file path, its creation date, a
 * timestamp flag, its server id and a foreign link to a damage row. createPhotoDataDB copies a
 * PhotoData model into a fresh row object, leaving the local id for the database to generate.
 * getUrl combines the host from Config, the CompanyData credentials and the stored server id into
 * the address of the photo on the server.
 */
package k2m.koli;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import k2m.koli.model.ModelCarDamageDB;
import k2m.koli.utils.Config;

import pl.selvario.model.PhotoData;

@DatabaseTable(tableName = "photodata")
public class PhotoDataDB {
	public static final transient String DB_ID_COLUMN_NAME = "_id";
	public static final transient String FILE_PATH_COLUMN_NAME = "filePath";
	public static final transient String CREATION_DATE_COLUMN_NAME = "creationDate";
	public static final transient String TIMESTAMP_ADDED_COLUMN_NAME = "timestampAdded";

	/**
	 * generatedId means the database assigns this value on insert, so it stays 0 until the row has
	 * been created.
	 */
	@DatabaseField(columnName = DB_ID_COLUMN_NAME, generatedId = true)
	private int id;
	@DatabaseField(canBeNull = false, columnName = FILE_PATH_COLUMN_NAME)
	private String filePath;
	/**
	 * DATE_LONG stores the Date as a long of epoch milliseconds instead of a formatted string.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG, columnName = CREATION_DATE_COLUMN_NAME)
	private Date creationDate;
	@DatabaseField(canBeNull = true, columnName = TIMESTAMP_ADDED_COLUMN_NAME)
	private boolean timestampAdded;
	/**
	 * Only the id of the linked ModelCarDamageDB row is stored in this table. The field is
	 * transient, so serializers that honour that modifier skip it.
	 */
	@DatabaseField(foreign = true)
	private transient ModelCarDamageDB modelCarDamage;
	@DatabaseField
	private long server_id;

    /**
     * The model's id is copied into server_id and not into id, so the new object still gets its
     * own generated local id when ORMLite inserts it.
     */
    public static PhotoDataDB createPhotoDataDB(PhotoData photoData) {
        PhotoDataDB photoDataDB = new PhotoDataDB();
        photoDataDB.setCreationDate(photoData.getCreationDate());
        photoDataDB.setFilePath(photoData.getFilePath());
        photoDataDB.setServerId(photoData.getId());
        photoDataDB.setTimestampAdded(photoData.isTimestampAdded());
        return photoDataDB;
    }

	public ModelCarDamageDB getModelCarDamage() {
		return modelCarDamage;
	}

	public void setModelCarDamage(ModelCarDamageDB modelCarDamage) {
		this.modelCarDamage = modelCarDamage;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getServerId() {
		return server_id;
	}

	public void setServerId(long server_id) {
		this.server_id = server_id;
	}

	public boolean isTimestampAdded() {
		return timestampAdded;
	}

	public void setTimestampAdded(boolean timestampAdded) {
		this.timestampAdded = timestampAdded;
	}

	@Override
	public String toString() {
		// The value printed as "id" is server_id, not the local database id.
		return "id: " + server_id + ", creationDate: " + creationDate + ", filePath: " + filePath
				+ ", modelCarDamage: " + modelCarDamage + ", timestampAdded: " + timestampAdded;
	}

	/**
	 * For host H, locguid G, pin P and server id 42 this yields
	 * H/GetCarPhoto.ashx?locguid=G&pin=P&Id=42. The values are joined as they are, with no URL
	 * encoding.
	 */
	public String getUrl() {
		return Config.getHost_Url() + "/GetCarPhoto.ashx?locguid=" + CompanyData.getlocGUID()
				+ "&pin=" + CompanyData.getPin() + "&Id=" + Long.toString(getServerId());
	}
}
