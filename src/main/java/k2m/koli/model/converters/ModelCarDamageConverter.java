/*
 * Builds a ModelCarDamage from a stored ModelCarDamageDB by copying its fields one to one, turning
 * the X/Y pair into a Point and each stored photo into a PhotoData through PhotoDataConverter.
 */
package k2m.koli.model.converters;

import android.graphics.Point;

import k2m.koli.CarData;
import k2m.koli.PhotoDataDB;
import k2m.koli.model.ModelCarDamageDB;

import pl.selvario.model.ModelCarDamage;

public class ModelCarDamageConverter {

	public static ModelCarDamage createModelCarDamage(ModelCarDamageDB modelCarDamageDB)
	{
		ModelCarDamage model = new ModelCarDamage();
		
		CarData car = modelCarDamageDB.getCarData();
		// The car id is set only when a car is linked; that car's string id must parse as a long,
		// or parseLong throws NumberFormatException.
		if(car!=null)
			model.setCarId(Long.parseLong(car.getId()));
		
		model.setCarPlace(new Point(modelCarDamageDB.getX(), modelCarDamageDB.getY()));
		model.setDamageDescription(modelCarDamageDB.getDamageDescription());
		model.setDamageDescriptionId(modelCarDamageDB.getDamageDescriptionId());
		model.setDamageImportant(modelCarDamageDB.getDamageImportant());
		model.setDamageType(modelCarDamageDB.getDamageType());
		model.setDeleted(modelCarDamageDB.isDeleted());
		model.setIsEdited(modelCarDamageDB.isEdited());
		model.setValEmployeeId(modelCarDamageDB.getValEmployeeId());
		model.setId(modelCarDamageDB.getId());
		model.setIsVip(modelCarDamageDB.getIsVip());
		model.setSpeedCheckDamageId(modelCarDamageDB.getSpeedCheckDamageId());
		
		// Each element of getPhotos() is cast to PhotoDataDB, so the list must hold only that
		// type.
		for(int i=0; i<modelCarDamageDB.getPhotos().size(); i++)
		{
			model.addPhotoToList(PhotoDataConverter.createPhotoData((PhotoDataDB) modelCarDamageDB.getPhotos().get(i)));
		}
		
		model.setPhotoUrls(modelCarDamageDB.getPhotoUrls());
		
		return model;
	}
	
}
