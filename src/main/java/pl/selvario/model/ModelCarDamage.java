/*
 * Holds one damage mark on a car: its point on the car drawing, type, importance, description,
 * dates and photos. Objects come either from Gson, through the annotated server fields, or from an
 * Android Parcel. Several getters convert raw Gson fields on their first call and then clear them:
 * CoordX/CoordY become a Point, the photo id list becomes PhotoData entries, and the date strings
 * become Date objects. writeToParcel and the Parcel constructor must keep the same field order and
 * the same markers for missing values. getPhotosHistoric(Date) picks the photos that existed at a
 * given moment.
 */
package pl.selvario.model;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import pl.selvario.model.common.Utils;

public class ModelCarDamage implements Parcelable {
	
	private static final String TAG = ModelCarDamage.class.getSimpleName();
	/**
	 * Typy uszkodzeń
	 */
	public static enum DamageType {
		/**
		 * Gson maps the JSON values "1" to "4" to these constants through the annotations, and
		 * getCode returns the same number so getTypeByCode can turn an int back into a constant.
		 */
		@SerializedName("1")
		ARRIVAL {
			@Override
			public int getDrawable() {
				return R.drawable.cross_yellow;
			}
			@Override
			public int getSelectedDrawable() {
				return R.drawable.cross_yellow_active;
			}
			@Override
			public int getCode() {
				return 1;
			}
		},
		/**
		 * CHECKED_OUT, WILL_COME_BACK and REPARK share the red cross drawables; only ARRIVAL is
		 * drawn with the yellow ones.
		 */
		@SerializedName("2")
		CHECKED_OUT {
			@Override
			public int getDrawable() {
				return R.drawable.cross_red;
			}
			@Override
			public int getSelectedDrawable() {
				return R.drawable.cross_red_active;
			}
			@Override
			public int getCode() {
				return 2;
			}
		},
		@SerializedName("3")
		WILL_COME_BACK {
			@Override
			public int getDrawable() {
				return R.drawable.cross_red;
			}
			@Override
			public int getSelectedDrawable() {
				return R.drawable.cross_red_active;
			}
			@Override
			public int getCode() {
				return 3;
			}
		},
		@SerializedName("4")
		REPARK {
			@Override
			public int getDrawable() {
				return R.drawable.cross_red;
			}
			@Override
			public int getSelectedDrawable() {
				return R.drawable.cross_red_active;
			}

			@Override
			public int getCode() {
				return 4;
			}
		};
		public  abstract int getDrawable();
		public  abstract int getSelectedDrawable();
		public abstract int getCode();
		/**
		 * Scans values() in order and returns null for a code no constant has, such as 0 or 5, so
		 * callers must handle null.
		 */
		public static DamageType getTypeByCode(int code){
			for(DamageType t : DamageType.values()){
				if(t.getCode()==code){
					return t;
				}
			}
			return null;
		}
	}
	
	/**
	 * Month/day/year with a 12-hour clock and AM/PM marker; each instance holds its own formatter,
	 * used only to parse _createDate and _deleteDate.
	 */
	private SimpleDateFormat dateFormat = Utils.getSimpleDateFormat("MM/d/yyyy hh:mm:ss a");
	@SerializedName("Id")
	private long id = 0;
	@SerializedName("CarDamageType")
	private DamageType damageType = DamageType.ARRIVAL;
	@SerializedName("CarDamageImportant")
	private int damageImportant = 0;
	@SerializedName("CarDamageDescription")
	private String damageDescription = "";
	/**
	 * Not read from JSON; getDamageDescriptionId falls back to id while this is 0.
	 */
	private long damageDescriptionId = 0;
	/**
	 * Raw string from JSON, parsed at most once into createDate by getCreateDate and then cleared;
	 * the same holds for _deleteDate.
	 */
	@SerializedName("CreateDate")
	private String _createDate = null;
	private Date createDate = null;
	@SerializedName("DeleteDate")
	private String _deleteDate = null;
	private Date deleteDate = null;
	/**
	 * Raw coordinates from JSON, folded into carPlace by getCarPlace and then set to null.
	 */
	@SerializedName("CoordX")
	private Integer x = null;
	@SerializedName("CoordY")
	private Integer y = null;
	/**
	 * Server photo ids, turned into PhotoData entries by the first getPhotos call and then set to
	 * null.
	 */
	@SerializedName("PhotoList")
	private List<Long> photoListIds = new ArrayList<Long>();
	private List<PhotoData> photos = new ArrayList<PhotoData>();
	private List<String> photoUrls = new ArrayList<String>(); // Keeps the web urls of the photos
	private List<PhotoData> photosHistoric = new ArrayList<PhotoData>();
	private long carId;
	private Point carPlace;
	private boolean deleted;
	private int isVip = 0;
	private String speedCheckDamageId;
	private Long valEmployeeId;
	private Boolean isEdited = false;
	
	public ModelCarDamage() {
	}
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
	 * made to the other.
	 */
	public ModelCarDamage(Parcel source) {
		carId = source.readLong();
		isVip = source.readInt();
		int x = source.readInt();
		int y = source.readInt();
		// -1 on either axis marks "no place", so a real point with a coordinate of -1 also comes
		// back as a null carPlace.
		if(!(x == -1 || y == -1)) {
			setCarPlace(new Point(x,y));
		}
		damageDescription = source.readString();
		setDamageDescriptionId(source.readLong());
		damageImportant = source.readInt();
		// An empty name comes from a null type; the field then keeps its ARRIVAL default.
		String dtName = source.readString();
		if(!TextUtils.isEmpty(dtName)) {
			damageType = DamageType.valueOf(dtName);
		}
		// Written as the text "true" or "false"; Boolean.valueOf turns any other text into false.
		deleted = Boolean.valueOf(source.readString());
		id = source.readLong();
		int sizePhotos  = source.readInt();
		for(int i = 0; i < sizePhotos; i++) {
			// getPhotos is safe here because photoListIds is still the empty initial list, so no
			// id conversion runs.
			getPhotos().add((PhotoData)source.readParcelable(PhotoData.class.getClassLoader()));
		}

		int sizePhotosHistoric  = source.readInt();
		for(int i = 0; i < sizePhotosHistoric; i++) {
			getPhotosHistoric().add((PhotoData)source.readParcelable(PhotoData.class.getClassLoader()));
		}

		int sizePhotoUrls = source.readInt();
		for(int i = 0; i < sizePhotoUrls; i++) {
			getPhotoUrls().add(source.readString());
		}

		// 0 is the marker for a missing date, so a Date at epoch zero also comes back as null.
		long createDate = source.readLong();
		if(createDate != 0) {
			setCreateDate(new Date(createDate));
		}
		long deleteDate = source.readLong();
		if(deleteDate != 0) {
			setDeleteDate(new Date(deleteDate));
		}
		
		speedCheckDamageId = source.readString();
		
		// A null valEmployeeId is written as 0, so it comes back as 0L, not null.
		valEmployeeId = source.readLong();
		
		// A null isEdited is written as the text "null" and comes back as false.
		isEdited = Boolean.valueOf(source.readString());
		
	}

	/**
	 * Photo lists are filled with PhotoData.copy() results and the URL list is rebuilt, so list
	 * edits on the copy leave the original alone. The create and delete Date objects are passed
	 * over as they are and stay shared.
	 */
	public ModelCarDamage copy(){
		ModelCarDamage copy = new ModelCarDamage();
		copy.setId(getId());
		copy.setDamageType(getDamageType());
		copy.setDamageImportant(getDamageImportant());
		copy.setDamageDescription(getDamageDescription());
		copy.setDamageDescriptionId(getDamageDescriptionId());
		copy.setCreateDate(getCreateDate());
		copy.setDeleteDate(getDeleteDate());
		// A new Point, so moving the copy's place does not move the original.
		copy.setCarPlace(new Point(getCarPlace()));
		copy.setCarId(getCarId());
		copy.setDeleted(isDeleted());
		copy.setIsVip(getIsVip());
		copy.setSpeedCheckDamageId(getSpeedCheckDamageId());
		copy.setValEmployeeId(getValEmployeeId());
		copy.setIsEdited(getIsEdited());
		List<PhotoData> photosCopy = new ArrayList<PhotoData>();
		for (PhotoData photo : getPhotos()){
			photosCopy.add(photo.copy());
		}
		copy.setPhotos(photosCopy);
		List<PhotoData> photosHistoricCopy = new ArrayList<PhotoData>();
		for (PhotoData photo : getPhotosHistoric()){
			photosHistoricCopy.add(photo.copy());
		}
		copy.setPhotosHistoric(photosHistoricCopy);
		List<String> photoUrlsCopy = new ArrayList<String>();
		for (String url : getPhotoUrls()){
			photoUrlsCopy.add(url);
		}
		copy.setPhotoUrls(photoUrlsCopy);
		return copy;
	}
	
	/**
	 * Returns the first damage, in list order, whose place matches both coordinates exactly, for
	 * example x=120, y=45 matches only a point (120,45); returns null if none matches.
	 */
	public static ModelCarDamage findDamage(List<ModelCarDamage> damagesList, int x, int y) {
		for(ModelCarDamage damage : damagesList) {
				if(damage.getCarPlace().x == x && damage.getCarPlace().y == y) {
					return damage;
				}
			
		}
		return null;
	}
	
	public void addPhotoToList(PhotoData photo) {
		getPhotos().add(photo);
	}
	
	/**
	 * PhotoData does not override equals, so the first remove only matches the same instance. The
	 * fallback then removes the first photo with the same non-empty file path or the same non-zero
	 * id, and at most one photo is removed.
	 */
	public void deletePhotoFromList(PhotoData photo) {
		if(!getPhotos().remove(photo)){
			for(int i=0;i<getPhotos().size();i++){
				PhotoData compare = getPhotos().get(i);
				// porownujemy sciezke pliku lub id zdjecia
				String pathCompare = compare.getFilePath();
				String pathPhoto = photo.getFilePath();
				if((!TextUtils.isEmpty(pathCompare) && !TextUtils.isEmpty(pathPhoto) && pathCompare.equals(pathPhoto)) ||
				(photo.getId()!=0 && compare.getId()!=0 && photo.getId() == compare.getId())){
					getPhotos().remove(i);
					break;
				}
			}
		}
	}

	public long getCarId() {
		return carId;
	}
	
	public void setCarId(long carId) {
		this.carId = carId;
	}
	/**
	 * Builds the Point from the JSON coordinates on the first call only; clearing x and y keeps a
	 * later setCarPlace from being undone.
	 */
	public Point getCarPlace() {
		if(carPlace == null && x != null && y != null) {
			carPlace = new Point(x,y);
			x = null;
			y = null;
		}
		return carPlace;
	}
	
	public void setCarPlace(Point carPlace) {
		this.carPlace = carPlace;
	}
	public String getDamageDescription() {
		return damageDescription;
	}
	public void setDamageDescription(String damageDescription) {
		this.damageDescription = damageDescription;
	}

	/**
	 * For example, with id 57 and damageDescriptionId 0 this returns 57 and stores it, so a later
	 * setId leaves it at 57.
	 */
	public long getDamageDescriptionId() {
		if(damageDescriptionId == 0 && getId() != 0) {
			damageDescriptionId = getId();
		}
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
	public DamageType getDamageType() {
		return damageType;
	}
	public void setDamageType(DamageType damageType) {
		this.damageType = damageType;
	}
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<PhotoData> getPhotos() {
		/* Turns the deserialized photo ids (once) into PhotoData entries
		 *  added to the photo list.
		 */
		if (photoListIds != null && !photoListIds.isEmpty()) {
			for (long id : photoListIds) {
				PhotoData photo = new PhotoData();
				photo.setId(id);
				// The owner id is read at conversion time, so an id set after the first getPhotos
				// call is not passed on to these photos.
				photo.setModelCarDamageId(getId());
				photos.add(photo);
			}
		
			photoListIds = null;
		}
		return photos;
	}

	public void setPhotos(List<PhotoData> photos) {
		this.photos = photos;
	}

	public List<PhotoData> getPhotosHistoric() {
		return photosHistoric;
	}

	public void setPhotosHistoric(List<PhotoData> photosHistoric) {
		this.photosHistoric = photosHistoric;
	}

	public List<String> getPhotoUrls() {
		return photoUrls;
	}

	public void setPhotoUrls(List<String> photosUrl) {
		this.photoUrls = photosUrl;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
	
	
	public int getIsVip() {
		return isVip;
	}

	public void setIsVip(int isVip) {
		this.isVip = isVip;
	}
	
	/**
	 * Keeps a photo when it was created at or before date and is either not deleted or deleted
	 * after date. A photo created and deleted at exactly date is kept as well. With date 12:00, a
	 * photo created 10:00 and deleted 12:00 is dropped, while one created and deleted at 12:00 is
	 * kept. date and each photo's create date must be non-null.
	 */
	public List<PhotoData> getPhotosHistoric(Date date) {
		List<PhotoData> filtered = new ArrayList<PhotoData>();
		Log.v(TAG, "PhotoHistoric size:"+photosHistoric.size()+" date:"+date.toString());
		for(PhotoData photoData : photosHistoric) {
			Log.v(TAG, "PhotoHistoric create:"+photoData.getCreateDate()+" delete:"+photoData.getDeletedTime());
			if((photoData.getDeletedTime() == null && photoData.getCreateDate().compareTo(date) <= 0) ||
					(photoData.getDeletedTime() != null && photoData.getDeletedTime().compareTo(date) > 0 && photoData.getCreateDate().compareTo(date) <= 0) ||
					(photoData.getDeletedTime() != null && photoData.getCreateDate().compareTo(date)==0 && photoData.getDeletedTime().compareTo(photoData.getCreateDate())==0)
				) {
				filtered.add(photoData);
			} 
		}
		Log.v(TAG, "PhotoHistoric added size:"+filtered.size()+" date:"+date.toString());
		return filtered;
	}

	/**
	 * A photo with id 0 has no server id yet, so only those are returned; the others are just
	 * logged.
	 */
	public List<PhotoData> getPhotosToSend() {
		List<PhotoData> photosToSend = new ArrayList<PhotoData>();

		for (PhotoData photo : getPhotos()) {
			if (photo.getId() == 0)
				photosToSend.add(photo);
			else
				Log.v("ModelCarDamage", "Send Picture photo.id=" + photo.getId());
		}
		return photosToSend;
	}


	/**
	 * If parsing fails, the error is logged and the result stays null. The finally block clears
	 * the raw string in both cases, so a bad value is not parsed again.
	 */
	public Date getCreateDate() {
		if(createDate == null && !TextUtils.isEmpty(_createDate)) {
			try {
				createDate = dateFormat.parse(_createDate);
			} catch (Exception e) {
				Log.d(TAG,Log.getStackTraceString(e));
			} finally {
				//we no longer need _createDate String
				_createDate = null;
			}
		}
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}
	
	public Date getDeleteDate() {
		if(deleteDate == null && !TextUtils.isEmpty(_deleteDate)) {
			try {
				deleteDate = dateFormat.parse(_deleteDate);
			} catch (Exception e) {
				Log.d(TAG,Log.getStackTraceString(e));
			} finally {
				//we no longer need _deleteDate String
				_deleteDate = null;
			}
		}
		return deleteDate;
	}

	public void setDeleteDate(Date deleteDate) {
		this.deleteDate = deleteDate;
	}
	
	public String getSpeedCheckDamageId() {
		return speedCheckDamageId;
	}

	public void setSpeedCheckDamageId(String speedCheckDamageId) {
		this.speedCheckDamageId = speedCheckDamageId;
	}

	public Long getValEmployeeId() {
		return valEmployeeId;
	}

	public void setValEmployeeId(Long valEmployeeId) {
		this.valEmployeeId = valEmployeeId;
	}
	
	public Boolean getIsEdited() {
		return isEdited;
	}
	
	public void setIsEdited(Boolean isEdited) {
		this.isEdited = isEdited;
	}
	
	
	
	
	
	/**
	 * Goes through getCarPlace and getPhotos, so printing a freshly deserialized object also runs
	 * their one-time conversions.
	 */
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("carId: ");
		sb.append(carId);
		sb.append(", ");
		sb.append("carPlace: ");
		sb.append(getCarPlace());
		sb.append(", ");
		sb.append("isDeleted: ");
		sb.append(isDeleted());
		sb.append(", ");
		sb.append("damageDescription: ");
		sb.append(damageDescription);
		sb.append(", ");
		sb.append("damageType: ");
		sb.append(damageType);
		sb.append(", ");
		sb.append("id: ");
		sb.append(id);
		sb.append(", ");
		sb.append(", photos:\n");
		for (int i=0;i<getPhotos().size();i++){
			sb.append(getPhotos().get(i));
			sb.append(",\n");
		}

		return sb.toString();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Uses the converting getters, not the raw fields, so JSON coordinates, photo ids and date
	 * strings are written in their converted form; dateFormat and carId-only state outside this
	 * list are not parcelled.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(carId);
		dest.writeInt(isVip);
		if(getCarPlace() != null) {
			dest.writeInt(getCarPlace().x);
			dest.writeInt(getCarPlace().y);
		} else {
			dest.writeInt(-1);
			dest.writeInt(-1);
		}
		dest.writeString(damageDescription);
		// Writes the getter's value, so a 0 here is already replaced by id before it reaches the
		// parcel.
		dest.writeLong(getDamageDescriptionId());
		dest.writeInt(damageImportant);
		if(damageType != null) {
			dest.writeString(damageType.name());
		} else {
			// An empty string stands for a null type, which the constructor then skips.
			dest.writeString("");
		}
		dest.writeString(String.valueOf(deleted));
		dest.writeLong(id);
		dest.writeInt(getPhotos().size());
		for (int i=0;i<getPhotos().size();i++){
			dest.writeParcelable(getPhotos().get(i), flags);
		}
		dest.writeInt(photosHistoric.size());
		for (int i=0;i<photosHistoric.size();i++){
			dest.writeParcelable(photosHistoric.get(i), flags);
		}
		dest.writeInt(photoUrls.size());
		for (int i=0;i<photoUrls.size();i++){
			dest.writeString(photoUrls.get(i));
		}
		// 0 marks a missing date, matching the check in the Parcel constructor.
		if(getCreateDate() == null) {
			dest.writeLong(0);
		} else {
			dest.writeLong(getCreateDate().getTime());
		}
		if(getDeleteDate() == null) {
			dest.writeLong(0);
		} else {
			dest.writeLong(getDeleteDate().getTime());
		}
		dest.writeString(speedCheckDamageId);
		if(valEmployeeId == null) {
			dest.writeLong(0);
		} else {
			dest.writeLong(valEmployeeId);
		}
		dest.writeString(String.valueOf(isEdited));
	}
	
	/**
	 * Used by Parcel.readParcelable and typed array creation to rebuild damages through the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<ModelCarDamage> CREATOR
	   	= new Parcelable.Creator<ModelCarDamage>() {
					public ModelCarDamage createFromParcel(Parcel source) {
						return new ModelCarDamage(source);
					}
					public ModelCarDamage[] newArray(int size) {
						return new ModelCarDamage[size];
					}
		};
		

		/**
		 * Lists the local file paths of the photos that have one, in photo order; photos known
		 * only by server id are skipped.
		 */
		public List<String> getPhotoFiles(){
			List<String> strings = new LinkedList<String>();
			for (int i=0;i<getPhotos().size();i++){
				if (getPhotos().get(i).getFilePath()!=null){

					strings.add(getPhotos().get(i).getFilePath());
				}
			}
			return strings;
		}
}
