/*
 * Copies a stored PhotoDataDB into a PhotoData, using the server id as the id and taking the
 * damage id from the linked damage record.
 */
package k2m.koli.model.converters;

import k2m.koli.PhotoDataDB;
import k2m.koli.model.ModelCarDamageDB;

import pl.selvario.model.PhotoData;

public class PhotoDataConverter {

	public static PhotoData createPhotoData(PhotoDataDB photoDB)
	{
		PhotoData photoData = new PhotoData();
		
		photoData.setId(photoDB.getServerId());
		ModelCarDamageDB modelCarDamageDB = photoDB.getModelCarDamage();
		// With no linked damage record, the damage id stays unset.
		if(modelCarDamageDB!=null)
			photoData.setModelCarDamageId(modelCarDamageDB.getId());
		photoData.setCreationDate(photoDB.getCreationDate());
		photoData.setFilePath(photoDB.getFilePath());
		photoData.setTimestampAdded(photoDB.isTimestampAdded());
		
		return photoData;
	}
	
}
