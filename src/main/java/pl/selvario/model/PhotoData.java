/*
 * Holds one photo of a damage: its server id, the owning damage id, a local file path, three
 * timestamps and a flag. It can be deep-copied and passed through an Android Parcel. In the
 * parcel, creationDate uses -1 for "missing" while createDate and deletedTime use 0, and the
 * constructor reads in the same order writeToParcel writes.
 */
package pl.selvario.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PhotoData implements Parcelable {
	
	/**
	 * 0 means the photo has no server id yet; ModelCarDamage only sends photos with id 0.
	 */
	private long id;
	private long modelCarDamageId;
	private Date creationDate;
	private String filePath;
	private Date createDate;
	/**
	 * Together with createDate, decides whether a photo counts as present at a given moment in
	 * ModelCarDamage.getPhotosHistoric.
	 */
	private Date deletedTime;
	private boolean timestampAdded;
	
	
	public PhotoData() {
		
	}
	
	/**
	 * Reads the fields back in writeToParcel's order, turning -1 or 0 markers back into null
	 * dates.
	 */
	public PhotoData(Parcel source) {
		long creationDateTime = source.readLong();
		if(creationDateTime != -1) {
			creationDate = new Date(creationDateTime);
		} else {
			creationDate = null;
		}
		filePath = source.readString();
		id = source.readLong();
		modelCarDamageId = source.readLong();
		long createDate = source.readLong();
		if(createDate == 0) {
			this.createDate = null;
		} else {
			this.createDate = new Date(createDate);
		}
		long deletedTime = source.readLong();
		if(deletedTime == 0) {
			this.deletedTime = null;
		} else {
			this.deletedTime = new Date(deletedTime);
		}
		// The flag travels as an int, 1 for true and anything else read as false.
		timestampAdded = source.readInt() == 1;
	}
	
	/**
	 * Each non-null Date is cloned, so changing a date on the copy leaves the original unchanged.
	 */
	public PhotoData copy(){
		PhotoData copy = new PhotoData();
		copy.setId(getId());
		copy.setModelCarDamageId(getModelCarDamageId());
		copy.setFilePath(getFilePath());
		copy.setTimestampAdded(isTimestampAdded());
		if (getCreationDate()!=null) {
			copy.setCreationDate(new Date(getCreationDate().getTime()));
		}
		if (getCreateDate()!=null) {
			copy.setCreateDate(new Date(getCreateDate().getTime()));
		}
		if (getDeletedTime()!=null) {
			copy.setDeletedTime(new Date(getDeletedTime().getTime()));
		}
		return copy;
	}
	
	public long getModelCarDamageId() {
		return modelCarDamageId;
	}

	public void setModelCarDamageId(long modelCarDamageId) {
		this.modelCarDamageId = modelCarDamageId;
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

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getDeletedTime() {
		return deletedTime;
	}

	public void setDeletedTime(Date deletedTime) {
		this.deletedTime = deletedTime;
	}

	public boolean isTimestampAdded() {
		return timestampAdded;
	}

	public void setTimestampAdded(boolean timestampAdded) {
		this.timestampAdded = timestampAdded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * creationDate null is written as -1, while the other two dates use 0, and the constructor
	 * checks each against the same value.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (creationDate != null) {
			dest.writeLong(creationDate.getTime());
		} else {
			dest.writeLong(-1);
		}
		dest.writeString(filePath);
		dest.writeLong(id);
		dest.writeLong(modelCarDamageId);
		if(createDate == null) {
			dest.writeLong(0);
		} else {
			dest.writeLong(createDate.getTime());
		}
		if(deletedTime == null) {
			dest.writeLong(0);
		} else {
			dest.writeLong(deletedTime.getTime());
		}
		dest.writeInt(timestampAdded ? 1 : 0);
	}
	
	public static final Parcelable.Creator<PhotoData> CREATOR
   	= new Parcelable.Creator<PhotoData>() {
				public PhotoData createFromParcel(Parcel source) {
					return new PhotoData(source);
				}
				public PhotoData[] newArray(int size) {
					return new PhotoData[size];
				}
	};
}
