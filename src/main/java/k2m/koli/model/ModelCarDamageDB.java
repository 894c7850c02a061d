/*
 * Holds one car damage mark as an ORMLite row in the modelcardamage table, built from a
 * ModelCarDamage by the static factory createModelCarDamageDB. The factory copies the scalar
 * fields, converts each photo through addPhoto so that photo points back at this damage, and takes
 * the damage's place on the car as the x and y columns. The lists of photos and photo URLs are not
 * annotated, so they stay in memory only. findDamageDB looks up a damage in a list by its exact
 * coordinates.
 */
package k2m.koli.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.LinkedList;
import java.util.List;

import k2m.koli.CarData;
import k2m.koli.PhotoDataDB;

import pl.selvario.model.ModelCarDamage;
import pl.selvario.model.PhotoData;

@DatabaseTable(tableName = "modelcardamage")
public class ModelCarDamageDB {
	public static final transient String DB_ID_COLUMN_NAME = "_id";
	public static final transient String X_COLUMN_NAME = "x";
	public static final transient String Y_COLUMN_NAME = "y";
	public static final transient String DELETED_COLUMN_NAME = "deleted";
	public static final transient String EDITED_COLUMN_NAME = "edited";
	public static final transient String VAL_EMPLOYEE_ID_COLUMN_NAME = "val_employee_id";
	public static final transient String DAMAGE_DESC_COLUMN_NAME = "damage_desc";
	public static final transient String DAMAGE_DESC_ID_COLUMN_NAME = "damage_desc_id";
	public static final transient String DAMAGE_IMPORTANCE_COLUMN_NAME = "damage_importance";
	public static final transient String DAMAGE_TYPE_COLUMN_NAME = "damage_type";
	public static final transient String ID_COLUMN_NAME = "id";
	public static final transient String IS_VIP_COLUMN_NAME = "is_vip";
	public static final transient String SPEED_CHECK_DAMAGE_ID_COLUMN_NAME = "speed_check_damage_id";

	/**
	 * Generated by ORMLite on insert; until then it stays at the int default of 0.
	 */
	@DatabaseField(generatedId = true, columnName = DB_ID_COLUMN_NAME)
	private int dbId;

	@DatabaseField(columnName = DAMAGE_DESC_COLUMN_NAME, canBeNull = true)
	private String damageDescription;

	@DatabaseField(columnName = DAMAGE_DESC_ID_COLUMN_NAME, canBeNull = true)
	private long damageDescriptionId;

	@DatabaseField(columnName = DAMAGE_IMPORTANCE_COLUMN_NAME, canBeNull = true)
	private int damageImportant;

	@DatabaseField(columnName = DAMAGE_TYPE_COLUMN_NAME, canBeNull = true)
	private ModelCarDamage.DamageType damageType;

	@DatabaseField(columnName = ID_COLUMN_NAME, canBeNull = true)
	private long id;

	@DatabaseField(columnName = IS_VIP_COLUMN_NAME, canBeNull = true)
	private int isVip;

	@DatabaseField(columnName = SPEED_CHECK_DAMAGE_ID_COLUMN_NAME, canBeNull = true)
	private String speedCheckDamageId;

	/**
	 * Not a database column; photos are linked through the back-reference that addPhoto sets on
	 * each PhotoDataDB.
	 */
	private List<PhotoDataDB> photos = new LinkedList<PhotoDataDB>();
	
	/**
	 * Not a database column; holds only what createModelCarDamageDB or setPhotoUrls gives it.
	 */
	private List<String> photoUrls = new LinkedList<String>();
	
	@DatabaseField(columnName = DELETED_COLUMN_NAME, canBeNull = true)
	private boolean deleted;

	@DatabaseField(columnName = EDITED_COLUMN_NAME, canBeNull = true)
	private boolean edited;

	@DatabaseField(columnName = VAL_EMPLOYEE_ID_COLUMN_NAME, canBeNull = true)
	private Long valEmployeeId;

	/**
	 * x and y are declared not null, so each row needs a position; createModelCarDamageDB takes it
	 * from the damage's car place.
	 */
	@DatabaseField(columnName = X_COLUMN_NAME, canBeNull = false)
	private int x;

	@DatabaseField(columnName = Y_COLUMN_NAME, canBeNull = false)
	private int y;
	
	/**
	 * Foreign field: the row keeps the related CarData's id. Being transient, it is also skipped
	 * by Java serialization.
	 */
	@DatabaseField(foreign = true)
	private transient CarData carData;
	
	/**
	 * Copies every mapped field, in the order shown, from the domain damage. Each photo is cast to
	 * PhotoData, converted, and added through addPhoto rather than added to the list directly, so
	 * each converted photo gets its back-reference to this row. The photo URL list is stored by
	 * reference.
	 */
	static public ModelCarDamageDB createModelCarDamageDB(
			ModelCarDamage modelCarDamage) {
		ModelCarDamageDB modelCarDamageDB = new ModelCarDamageDB();
		modelCarDamageDB.setDamageDescription(modelCarDamage.getDamageDescription());
		modelCarDamageDB.setDamageImportant(modelCarDamage.getDamageImportant());
		modelCarDamageDB.setDamageType(modelCarDamage.getDamageType());
		modelCarDamageDB.setDamageDescriptionId(modelCarDamage.getDamageDescriptionId());
		modelCarDamageDB.setDeleted(modelCarDamage.isDeleted());
		modelCarDamageDB.setEdited(modelCarDamage.getIsEdited());
		modelCarDamageDB.setValEmployeeId(modelCarDamage.getValEmployeeId());
		modelCarDamageDB.setId(modelCarDamage.getId());
		modelCarDamageDB.setIsVip(modelCarDamage.getIsVip());
		modelCarDamageDB.setSpeedCheckDamageId(modelCarDamage.getSpeedCheckDamageId());
		// Indexed loop over getPhotos(); a photo for which createPhotoDataDB returns null is
		// dropped by addPhoto.
		for (int i = 0; i < modelCarDamage.getPhotos().size() ; i++) {
			modelCarDamageDB.addPhoto(PhotoDataDB.createPhotoDataDB((PhotoData) modelCarDamage.getPhotos().get(i)));
		}
		modelCarDamageDB.setPhotoUrls(modelCarDamage.getPhotoUrls());
		// The car place is read twice, once for x and once for y.
		modelCarDamageDB.setX(modelCarDamage.getCarPlace().x);
		modelCarDamageDB.setY(modelCarDamage.getCarPlace().y);
		return modelCarDamageDB;
	}
	
	public CarData getCarData() {
		return carData;
	}

	public void setCarData(CarData carData) {
		this.carData = carData;
	}

	/**
	 * Null photos are ignored. A non-null photo is first pointed at this damage, then appended, so
	 * photos added this way always refer back to their owner.
	 */
	public void addPhoto(PhotoDataDB photo) {
		if (photo != null) {
			photo.setModelCarDamage(this);
			this.photos.add(photo);
		}
	}
	
	public List<PhotoDataDB> getPhotos() {
		return photos;
	}

	/**
	 * Replaces the list outright; photos in the new list do not get their back-reference set here,
	 * unlike addPhoto.
	 */
	public void setPhotos(List<PhotoDataDB> photos) {
		this.photos = photos;
	}
	
	public List<String> getPhotoUrls() {
		return photoUrls;
	}

	public void setPhotoUrls(List<String> photoUrls) {
		this.photoUrls = photoUrls;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isEdited() {
		return edited;
	}

	public void setEdited(boolean edited) {
		this.edited = edited;
	}

	public Long getValEmployeeId() {
		return valEmployeeId;
	}

	public void setValEmployeeId(Long valEmployeeId) {
		this.valEmployeeId = valEmployeeId;
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getDbId() {
		return dbId;
	}

	public void setDbId(int dbId) {
		this.dbId = dbId;
	}

	public String getDamageDescription() {
		return damageDescription;
	}

	public void setDamageDescription(String damageDescription) {
		this.damageDescription = damageDescription;
	}

	public long getDamageDescriptionId() {
		return damageDescriptionId;
	}

	public void setDamageDescriptionId(long damageDescriptionId) {
		this.damageDescriptionId = damageDescriptionId;
	}

	public int getDamageImportant() {
		return damageImportant;
	}

	public void setDamageImportant(int damageImportant) {
		this.damageImportant = damageImportant;
	}

	public ModelCarDamage.DamageType getDamageType() {
		return damageType;
	}

	public void setDamageType(ModelCarDamage.DamageType damageType) {
		this.damageType = damageType;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getIsVip() {
		return isVip;
	}

	public void setIsVip(int isVip) {
		this.isVip = isVip;
	}

	public String getSpeedCheckDamageId() {
		return speedCheckDamageId;
	}

	public void setSpeedCheckDamageId(String speedCheckDamageId) {
		this.speedCheckDamageId = speedCheckDamageId;
	}
	
	/**
	 * Linear scan that returns the first damage whose x and y both match exactly, or null when
	 * none does or the list is empty. For example, with two damages at (10, 20), the earlier one
	 * in the list is returned.
	 */
	public static ModelCarDamageDB findDamageDB(List<ModelCarDamageDB> modelCarDamages,
			int x, int y) {
		for (ModelCarDamageDB modelCarDamage : modelCarDamages) {
			if (modelCarDamage.getX() == x && modelCarDamage.getY() == y) {
				return modelCarDamage;
			}
		}
		return null;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("Damage x:");
		s.append(getX());
		s.append(" y:");
		s.append(getY());
		s.append(" carID:");
		// Without a car, the text ends with "carID:null" and the dbID part is left out.
		if (getCarData() != null) {
			s.append(getCarData().getId());
			s.append(" dbID:");
			s.append(getCarData().getDb_id());
		} else {
			s.append("null");
		}
		return s.toString();
	}

}
