/*
 * Stores the app's offline data in SQLite through ORMLite: cars with their payments, baggage,
 * damages and photos, plus tickets, shift notes, login history, reservations and pending bags.
 * Most writes follow one pattern: a data row is created, then a ModelOfflineRequest row points at
 * it through requestId (the data row's dbId) and carId. deleteOfflineRequest later removes both,
 * and offlineRequestOnStart replays the queue into the in-memory CompanyData state. One instance
 * is shared through getInstance; it holds lazily cached DAOs and the context used for change
 * broadcasts. Raising DATABASE_VERSION makes onUpgrade drop and recreate all tables, queued
 * requests included.
 */
package k2m.koli.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import k2m.koli.CarData;
import k2m.koli.CompanyData;
import k2m.koli.PhotoDataDB;
import k2m.koli.R;
import k2m.koli.broadcast.DatabaseUpdateReceiver;
import k2m.koli.model.ModelAdditionalService;
import k2m.koli.model.ModelBaggage;
import k2m.koli.model.ModelCarDamageDB;
import k2m.koli.model.ModelCarReady;
import k2m.koli.model.ModelCarReturn;
import k2m.koli.model.ModelCoupon;
import k2m.koli.model.ModelDictionaryItem;
import k2m.koli.model.ModelEmployeeLogin;
import k2m.koli.model.ModelOfflinePhoto;
import k2m.koli.model.ModelOfflineRequest;
import k2m.koli.model.ModelOfflineRequest.RequestType;
import k2m.koli.model.ModelPayment;
import k2m.koli.model.ModelPaymentParameter;
import k2m.koli.model.ModelPaymentTransaction;
import k2m.koli.model.ModelPrice;
import k2m.koli.model.ModelReservation;
import k2m.koli.model.ModelReverseTransaction;
import k2m.koli.model.ModelSaveCarFields;
import k2m.koli.model.ModelSaveNonFunctionalCarFields;
import k2m.koli.model.ModelServerMessage;
import k2m.koli.model.ModelShiftNotesDB;
import k2m.koli.model.ModelTEZTicketInventory;
import k2m.koli.model.ModelVTicket;
import k2m.koli.model.enums.ReservationType;

import pl.selvario.model.ModelPendingBags;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String TAG = DatabaseHelper.class.getSimpleName();

	// name of the database file
	private static final String DATABASE_NAME = "offline_cardata.db";
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 127;
	// the DAO object we use to access the CarData table
	private Dao<CarData, Integer> simpleDao = null;

	/**
	 * Each DAO field starts null and is filled on the first call of its getter; close() resets
	 * only simpleCarDataDao, so the others keep the DAO objects made before a close.
	 */
	private RuntimeExceptionDao<ModelCarDamageDB, Integer> modelCarDamageDao = null;
	private RuntimeExceptionDao<CarData, Integer> simpleCarDataDao = null;
	private RuntimeExceptionDao<ModelPaymentParameter, Integer> modelPaymentParameterDao = null;
	private RuntimeExceptionDao<ModelReverseTransaction, Integer> ModelReverseTransactionDao = null;
	private RuntimeExceptionDao<ModelCarReturn, Integer> modelCarRetrunDao = null;
	private RuntimeExceptionDao<ModelCarReady, Integer> modelCarReadyDao = null;
	private RuntimeExceptionDao<ModelOfflineRequest, Integer> modelOfflineRequestDao = null;
	private RuntimeExceptionDao<ModelShiftNotesDB, Integer> modelShiftNotesDao = null;
	private RuntimeExceptionDao<ModelVTicket, Integer> modelVTicketDao = null;
	private RuntimeExceptionDao<ModelEmployeeLogin, Integer> modelEmployeeLoginDao = null;
	private RuntimeExceptionDao<ModelOfflinePhoto, Integer> modelOfflinePhotoRuntimeExceptionDao = null;
	private RuntimeExceptionDao<ModelSaveNonFunctionalCarFields, Integer> modelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao = null;
	private RuntimeExceptionDao<ModelTEZTicketInventory, Integer> modelTEZTicketInventoryRuntimeExceptionDao = null;
	private RuntimeExceptionDao<ModelServerMessage, Integer> modelServerMessageIntegerRuntimeExceptionDao = null;
	private RuntimeExceptionDao<ModelSaveCarFields, Integer> modelSaveCarFieldsIntegerRuntimeExceptionDao = null;
	private RuntimeExceptionDao<ModelBaggage, Integer> modelBaggageDao = null;
	private RuntimeExceptionDao<ModelDictionaryItem, Integer> modelDictionaryItemDao = null;
	private RuntimeExceptionDao<ModelReservation, Integer> modelReservationDao = null;
	private RuntimeExceptionDao<ModelPendingBags, Integer> modelPendingBagsDao = null;

	/**
	 * Cache used by getPhotoDataDao; several photo methods below call
	 * getRuntimeExceptionDao(PhotoDataDB.class) directly instead of going through it.
	 */
	private RuntimeExceptionDao<PhotoDataDB, Integer> photoDataDao = null;
    /**
     * Set once by getInstance and returned by every later call.
     */
    private static DatabaseHelper instance;
	/**
	 * Holds the context exactly as the first getInstance caller passed it; deleteOfflineRequest
	 * and saveOfflineRequest broadcast through it only when it is non-null, and onUpgrade and
	 * getPaymentParameterByCarId use it as well.
	 */
	private Context context;
    
    /**
     * Constructor is private to enforce use through singleton
     * 
     */
	private DatabaseHelper(Context context) {
		// R.raw.cardata_db_conf is the ORMLite table configuration resource; DATABASE_VERSION
		// decides whether onUpgrade runs when the database is opened.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.cardata_db_conf);
	}

	/**
	 * Only the first call builds the helper, with the application context; later calls return the
	 * same object and ignore their argument.
	 */
	public static DatabaseHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
			// Assigned right after construction, before any database access through the helper, so
			// onUpgrade and the broadcast paths can read it.
			instance.context = context;
			Log.i(TAG, "created new DatabaseHelper instance");
		}
		return instance;
	}

	/**
	 * Lazily creates the DAO on first call and returns the cached one afterwards;
	 * RuntimeExceptionDao wraps SQLException in a runtime exception, so callers of these getters
	 * need no checked handling.
	 */
	public RuntimeExceptionDao<ModelServerMessage, Integer> getModelServerMessageDao() {
		if (modelServerMessageIntegerRuntimeExceptionDao == null) {
			modelServerMessageIntegerRuntimeExceptionDao = getRuntimeExceptionDao(ModelServerMessage.class);
		}
		return modelServerMessageIntegerRuntimeExceptionDao;
	}

	public RuntimeExceptionDao<ModelCarDamageDB, Integer> getModelCarDamageDao() {
		if (modelCarDamageDao == null) {
			modelCarDamageDao = getRuntimeExceptionDao(ModelCarDamageDB.class);
		}
		return modelCarDamageDao;
	}

	public RuntimeExceptionDao<ModelPaymentParameter, Integer> getModelPaymentParameterDao() {
		if (modelPaymentParameterDao == null) {
			modelPaymentParameterDao = getRuntimeExceptionDao(ModelPaymentParameter.class);
		}
		return modelPaymentParameterDao;
	}

	public RuntimeExceptionDao<ModelReverseTransaction, Integer> getModelReverseTransactionDao() {
		if (ModelReverseTransactionDao == null) {
			ModelReverseTransactionDao = getRuntimeExceptionDao(ModelReverseTransaction.class);
		}
		return ModelReverseTransactionDao;
	}

	public RuntimeExceptionDao<ModelCarReturn, Integer> getModelCarReturnDao() {
		if (modelCarRetrunDao == null) {
			modelCarRetrunDao = getRuntimeExceptionDao(ModelCarReturn.class);
		}
		return modelCarRetrunDao;
	}

	public RuntimeExceptionDao<ModelCarReady, Integer> getModelCarReadyDao() {
		if (modelCarReadyDao == null) {
			modelCarReadyDao = getRuntimeExceptionDao(ModelCarReady.class);
		}
		return modelCarReadyDao;
	}

	public RuntimeExceptionDao<ModelOfflineRequest, Integer> getModelOfflineRequestDao() {
		if (modelOfflineRequestDao == null) {
			modelOfflineRequestDao = getRuntimeExceptionDao(ModelOfflineRequest.class);
		}
		return modelOfflineRequestDao;
	}
	
	public RuntimeExceptionDao<ModelShiftNotesDB, Integer> getModelShiftNotesDao() {
		if (modelShiftNotesDao == null) {
			modelShiftNotesDao = getRuntimeExceptionDao(ModelShiftNotesDB.class);
		}
		return modelShiftNotesDao;
	}

	public RuntimeExceptionDao<ModelVTicket, Integer> getModelVTicketDao() {
		if (modelVTicketDao == null) {
			modelVTicketDao = getRuntimeExceptionDao(ModelVTicket.class);
		}
		return modelVTicketDao;
	}


	public RuntimeExceptionDao<ModelEmployeeLogin, Integer> getModelEmployeeLoginDao() {
		if (modelEmployeeLoginDao == null) {
			modelEmployeeLoginDao = getRuntimeExceptionDao(ModelEmployeeLogin.class);
		}
		return modelEmployeeLoginDao;
	}

	public RuntimeExceptionDao<ModelOfflinePhoto, Integer> getModelOfflinePhotoRuntimeExceptionDao() {
		if (modelOfflinePhotoRuntimeExceptionDao == null) {
			modelOfflinePhotoRuntimeExceptionDao = getRuntimeExceptionDao(ModelOfflinePhoto.class);
		}
		return modelOfflinePhotoRuntimeExceptionDao;
	}

	public RuntimeExceptionDao<ModelSaveNonFunctionalCarFields, Integer> getModelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao() {
		if (modelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao == null) {
			modelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao = getRuntimeExceptionDao(ModelSaveNonFunctionalCarFields.class);
		}
		return modelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao;
	}

	public RuntimeExceptionDao<ModelTEZTicketInventory, Integer> getModelTEZTicketInventoryRuntimeExceptionDao() {
		if (modelTEZTicketInventoryRuntimeExceptionDao == null) {
			modelTEZTicketInventoryRuntimeExceptionDao = getRuntimeExceptionDao(ModelTEZTicketInventory.class);
		}
		return modelTEZTicketInventoryRuntimeExceptionDao;
	}
	public RuntimeExceptionDao<ModelSaveCarFields, Integer> getModelSaveCarFieldsRuntimeExceptionDao() {
		if (modelSaveCarFieldsIntegerRuntimeExceptionDao == null) {
			modelSaveCarFieldsIntegerRuntimeExceptionDao = getRuntimeExceptionDao(ModelSaveCarFields.class);
		}
		return modelSaveCarFieldsIntegerRuntimeExceptionDao;
	}

	public RuntimeExceptionDao<ModelBaggage, Integer> getModelBaggageDao() {
		if (modelBaggageDao == null) {
			modelBaggageDao = getRuntimeExceptionDao(ModelBaggage.class);
		}
		return modelBaggageDao;
	}

	public RuntimeExceptionDao<ModelDictionaryItem, Integer> getModelDictionaryItemDao() {
		if (modelDictionaryItemDao == null) {
			modelDictionaryItemDao = getRuntimeExceptionDao(ModelDictionaryItem.class);
		}
		return modelDictionaryItemDao;
	}

	public RuntimeExceptionDao<ModelReservation, Integer> getModelReservationDao() {
		if (modelReservationDao == null) {
			modelReservationDao = getRuntimeExceptionDao(ModelReservation.class);
		}
		return modelReservationDao;
	}

	public RuntimeExceptionDao<ModelPendingBags, Integer> getModelPendingBagsDao() {
		if (modelPendingBagsDao == null) {
			modelPendingBagsDao = getRuntimeExceptionDao(ModelPendingBags.class);
		}
		return modelPendingBagsDao;
	}

	/**
	 * Static, so every helper user shares it; updatePendingBags and removePendingBagById notify it
	 * after setTransactionSuccessful but before endTransaction commits.
	 */
	public static SimpleObservable pendingBagsObservable = new SimpleObservable();

	
	/**
	 * When the database is closed, reset the cached CarData dao so it gets recreated.
	 */
	@Override
	public void close() {
		super.close();
		simpleCarDataDao = null;
	}
	
	/**
	 * Looks the row up by primary key and hands it to the object overload; when no row has that id
	 * it logs an error and returns 0 rows deleted.
	 */
	public int deletePhotoDataAndPhoto(Context ctx, int photoData_db_id) {
		
		PhotoDataDB photoData = getPhotoDataDao().queryForId(photoData_db_id);
		
		if (photoData != null) return deletePhotoDataAndPhoto(ctx, photoData);
		else Log.e(TAG, "Nie znaleziono obiektu o id: " + photoData_db_id);
		return 0;
	}

	public void deleteOfflinePhotoRequest (ModelOfflinePhoto modelOfflinePhoto) {
		getModelOfflinePhotoRuntimeExceptionDao().delete(modelOfflinePhoto);
	}

	/**
	 * Context.deleteFile takes a bare name inside the app's private files directory, so only the
	 * last path segment of filePath is used; a failed file delete is only logged and the row is
	 * still removed. Returns the number of rows deleted, 0 for a null argument.
	 */
	public int deletePhotoDataAndPhoto(Context ctx, PhotoDataDB photoData) {
		
		if (photoData != null) {
			/* delete the photo file */
			String fileToDeleteString = new File(photoData.getFilePath()).getName();
			if (!ctx.deleteFile(fileToDeleteString)) Log.e(TAG, "File " + fileToDeleteString + " not deleted!");
			else Log.i(TAG, "File: " + fileToDeleteString + " deleted");
			return getRuntimeExceptionDao(PhotoDataDB.class).delete(photoData);
		}
		return 0;
	}
	
	public int deletePhotoDataAndPhoto(Context ctx, String photoFilePath) {
		
		if (photoFilePath != null) {
			// Matches the stored filePath exactly; only the first matching row and its file are
			// deleted, so other rows with the same path stay.
			List<PhotoDataDB> listWithFoundObjects = getRuntimeExceptionDao(PhotoDataDB.class).queryForEq("filePath", photoFilePath);
			
			if (listWithFoundObjects != null && !listWithFoundObjects.isEmpty()) return deletePhotoDataAndPhoto(ctx, listWithFoundObjects.get(0));
			else Log.e(TAG, "nie znaleziono obiektu o \u015bcie\u017cce: " + photoFilePath);
		}
		return 0;
	}
	
	/**
	 * Returns the Database Access Object (DAO) for the CarData class. It will
	 * create it or just give the cached value.
	 */
	public Dao<CarData, Integer> getDao() throws SQLException {
		// Checked-exception variant of getCarDataDao, cached in its own field.
		if (simpleDao == null) {
			simpleDao = getDao(CarData.class);
		}
		return simpleDao;
	}

	public RuntimeExceptionDao<CarData, Integer> getCarDataDao() {
		if (simpleCarDataDao == null) {
			simpleCarDataDao = getRuntimeExceptionDao(CarData.class);
		}
		return simpleCarDataDao;
	}
	
	public RuntimeExceptionDao<PhotoDataDB, Integer> getPhotoDataDao() {
		if (photoDataDao == null) {
			photoDataDao = getRuntimeExceptionDao(PhotoDataDB.class);
		}
		return photoDataDao;
	}
	
	/**
	 * Get List with car damages for car. It uses carData_db_id for filtering out the results
	 * @param caData_db_id
	 * @return
	 */
	public List<ModelCarDamageDB> getDamagesByCarId(int caData_db_id) {
		
		// Loads the whole damage table and filters in memory by the owning car's db_id; it expects
		// every damage row to have its car set.
		List<ModelCarDamageDB> listWithAllDamages = getRuntimeExceptionDao(ModelCarDamageDB.class).queryForAll();
		List<ModelCarDamageDB> listToReturn = new ArrayList<ModelCarDamageDB>();
		
		for (ModelCarDamageDB tmpDamage : listWithAllDamages) {
			
			if (tmpDamage.getCarData().getDb_id() == caData_db_id) listToReturn.add(tmpDamage);
		}
		return listToReturn;
	}

	
	/**
	 * Get List with car photoDataDB. It uses damageId for filtering out the results
	 * @param damageId
	 * @return
	 */
	public List<PhotoDataDB> getPhotosByDamageId(int damageId) {
		
		// Same in-memory filtering as getDamagesByCarId, by the dbId of each photo's damage.
		List<PhotoDataDB> listWithAllPhotos = getRuntimeExceptionDao(PhotoDataDB.class).queryForAll();
		List<PhotoDataDB> listToReturn = new ArrayList<PhotoDataDB>();
		
		for (PhotoDataDB tmpPhoto: listWithAllPhotos) {
			
			if (tmpPhoto.getModelCarDamage().getDbId() == damageId) listToReturn.add(tmpPhoto);
		}
		return listToReturn;
	}
	
	public void deletePhoto(PhotoDataDB photo) {

		getRuntimeExceptionDao(PhotoDataDB.class).delete(photo);
	}

	/**
	 * Deletes the children first: the car's payment parameters, then each baggage row together
	 * with the size, type and color dictionary items it references by id, and finally the car row
	 * itself.
	 */
	public void deleteCarData (CarData carData) {

		if(carData.carPaymentCollection!=null){
			for(ModelPaymentParameter element:carData.carPaymentCollection){
				getModelPaymentParameterDao().delete(element);
			}
		}

		if(carData.baggageList != null) {
			// The null check is on the baggageList field, but the rows deleted come from
			// getBaggageAsList().
			List<ModelBaggage> baggageList = carData.getBaggageAsList();
			for(ModelBaggage baggage : baggageList) {
				getModelBaggageDao().delete(baggage);

				if(baggage.getSize() != null)
					getModelDictionaryItemDao().deleteById(baggage.getSize().getDbIdAsInt());

				if(baggage.getType() != null)
					getModelDictionaryItemDao().deleteById(baggage.getType().getDbIdAsInt());

				if(baggage.getColor() != null)
					getModelDictionaryItemDao().deleteById(baggage.getColor().getDbIdAsInt());
			}
		}

		getCarDataDao().delete(carData);
	}

	public int deletePaymentParameterById(int dbId) {
		return getModelPaymentParameterDao().deleteById(dbId);
	}

	public int deletePaymentTransactionById(int dbId) {
		return getModelReverseTransactionDao().deleteById(dbId);
	}

	public int deleteModelCarReturnById(int dbId) {
		return getModelCarReturnDao().deleteById(dbId);
	}

	public int deleteCarDataById(int dbId) {
		return getCarDataDao().deleteById(dbId);
	}

	public int deleteShiftNotesById(int dbId) {
		return getModelShiftNotesDao().deleteById(dbId);
	}
	
	public int deleteLoginHistoryById(int dbId) {
		return getModelEmployeeLoginDao().deleteById(dbId);
	}
	
	public int deleteVTicketDataById(int dbId) {
		return getModelVTicketDao().deleteById(dbId);
	}

	/**
	 * Loads the car by its local db id and deletes its baggage and their dictionary items; the car
	 * row stays. The car must exist, because getBaggageAsList is called on the loaded object, and
	 * baggage without a dbId is skipped.
	 */
	public void deleteBaggageByCarDataId(int dbId) {

		CarData carData = findCarDataById(dbId);
		List<ModelBaggage> baggageList = carData.getBaggageAsList();
		for(ModelBaggage baggage: baggageList) {
			if(baggage.getDbId() != null) {
				getModelBaggageDao().deleteById(baggage.getDbId().intValue());

				if(baggage.getSize() != null)
					getModelDictionaryItemDao().deleteById(baggage.getSize().getDbIdAsInt());

				if(baggage.getType() != null)
					getModelDictionaryItemDao().deleteById(baggage.getType().getDbIdAsInt());

				if(baggage.getColor() != null)
					getModelDictionaryItemDao().deleteById(baggage.getColor().getDbIdAsInt());
			}
		}
	}

	public ModelBaggage getBaggageByDbId(int dbId) {
		return getModelBaggageDao().queryForId(dbId);
	}

	public CarData findCarDataById(Integer carDataDbId) {
		return getCarDataDao().queryForId(carDataDbId);
	}
	
	/**
	 * Drops and recreates the table instead of deleting rows; dropTable with ignoreErrors true
	 * does not fail when the table is missing, and any SQLException is only printed.
	 */
	public void deleteAllVTickets(){
		try {
			TableUtils.dropTable(getConnectionSource(), ModelVTicket.class, true);
			TableUtils.createTable(getConnectionSource(), ModelVTicket.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void deleteAllTezCards(){
		try {
			TableUtils.dropTable(getConnectionSource(), ModelTEZTicketInventory.class, true);
			TableUtils.createTable(getConnectionSource(), ModelTEZTicketInventory.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each match goes through deleteOfflineRequest, so the data row behind every request is
	 * removed as well and a broadcast is sent per request.
	 */
	public void deleteAllOfflineRequestByCarId(long carId) {
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().eq("carId",carId).query();
			for (ModelOfflineRequest or : list) {
				deleteOfflineRequest(or);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public List<ModelSaveNonFunctionalCarFields> getAllSaveNonFunctionalCarFieldsRequests() {
		return getModelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao().queryForAll();
	}

	/**
	 * Returns the first row in queryForAll order, or null when the table is empty.
	 */
	public ModelSaveNonFunctionalCarFields getFirstCarFieldsToSend() {

		List<ModelSaveNonFunctionalCarFields> carFields = getAllSaveNonFunctionalCarFieldsRequests();

		if (carFields != null && carFields.size() > 0) return carFields.get(0);
		else return null;
	}

	/**
	 * Scans the whole queue in memory for at least one CAR_UPDATE_NONFUNCTIONAL_FIELDS request.
	 */
	public boolean existsModelOfflieRequestForCarNonFunctionalUpdate() {

		List<ModelOfflineRequest> requests = getModelOfflineRequestDao().queryForAll();
		for (ModelOfflineRequest request : requests) {
			if (request.getRequestType() == ModelOfflineRequest.RequestType.CAR_UPDATE_NONFUNCTIONAL_FIELDS)
				return true;
		}
		return false;
	}

	public void deleteSaveCarNonFunctionalFieldsRequest(ModelSaveNonFunctionalCarFields modelSaveNonFunctionalCarFields) {

		getModelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao().delete(modelSaveNonFunctionalCarFields);
	}

	public int saveModelSaveCarFields(ModelSaveCarFields model) {
		return getModelSaveCarFieldsRuntimeExceptionDao().create(model);
	}

	/**
	 * Re-points every saved-fields row from oldCarId to newCarId and returns how many rows were
	 * updated; for two rows with carId "-5" and a new id "1234" it returns 2, and 0 when nothing
	 * matches.
	 */
	public int updateModelSaveCarFieldsById(String oldCarId, String newCarId) {
		int result = 0;
		List<ModelSaveCarFields> res = getModelSaveCarFieldsRuntimeExceptionDao().queryForEq("carId",oldCarId);
		if (res != null && res.size() > 0) {
			for (ModelSaveCarFields carFields : res) {
				carFields.setCarId(newCarId);
				result += getModelSaveCarFieldsRuntimeExceptionDao().update(carFields);
			}
		}
		return result;

	}

	public ModelSaveCarFields getSaveCarFieldsByDbId(int saveCarFieldsById) {
		return getModelSaveCarFieldsRuntimeExceptionDao().queryForId(saveCarFieldsById);
	}

	public List<ModelOfflineRequest> getAllOfflineRequest() {
		return getModelOfflineRequestDao().queryForAll();
	}

	public List<ModelCarDamageDB> getAllDamages() {
		return getModelCarDamageDao().queryForAll();
	}

	public List<PhotoDataDB> getAllPhotos() {
		return getRuntimeExceptionDao(PhotoDataDB.class).queryForAll();
	}
	
	/**
	 * The queue row is deleted first, then the data row its requestId points at, chosen by type:
	 * REGISTRATION removes the car's baggage and the car, PAYMENT a payment parameter,
	 * REVERSE_PAYMENT a reverse transaction, CHECKOUT every other request for the car plus the
	 * car-return row, SHIFT_NOTE a note, LOGIN_HISTORY a login entry. Any other type, such as
	 * CAR_READY or TEMP_FOR_DELETING, loses only its queue row.
	 */
	public void deleteOfflineRequest(ModelOfflineRequest req) {
		getModelOfflineRequestDao().delete(req);
			switch (req.getRequestType()) {
				case REGISTRATION: {
					deleteBaggageByCarDataId(req.getRequestId());
					deleteCarDataById(req.getRequestId());
					break;
				}
				case PAYMENT: {
					deletePaymentParameterById(req.getRequestId());
					break;
				}
				case REVERSE_PAYMENT: {
					deletePaymentTransactionById(req.getRequestId());
					break;
				}
				case CHECKOUT: {
					// The CHECKOUT row was already removed above, so the query no longer returns
					// it; a second CHECKOUT for the same car recurses once more and ends the same
					// way, because each call deletes its own row before querying.
					deleteAllOfflineRequestByCarId(req.getCarId());
					deleteModelCarReturnById(req.getRequestId());
					break;
				}
				case SHIFT_NOTE: {
					deleteShiftNotesById(req.getRequestId());
					break;
				}
				case LOGIN_HISTORY: {
					deleteLoginHistoryById(req.getRequestId());
					break;
				}
				default:
					break;
			}

			// Listeners are told about the change once per deleted request.
			if (context != null)
				DatabaseUpdateReceiver.sendDatabaseChangeBroadcast(context);
	}
	
	/**
	 * Goes through deleteOfflineRequest per request so the linked login rows go too; any exception
	 * is caught and printed, leaving the rest undeleted.
	 */
	public void deleteAllLoginHistoryOfflineRequests() {
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryForAll();
			for (ModelOfflineRequest req : list) {
				if(req.getRequestType() == ModelOfflineRequest.RequestType.LOGIN_HISTORY)
					deleteOfflineRequest(req);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateOfflineRequest(ModelOfflineRequest modelOfflineRequest) {
		getModelOfflineRequestDao().update(modelOfflineRequest);
	}

	public	void updateCarData(CarData carData){
		getCarDataDao().update(carData);
	}

	/**
	 * Deletes the first SHIFT_NOTE request found and creates req in its place. Unlike
	 * saveOfflineRequest, it neither stamps location and area nor sends a change broadcast.
	 */
	public void updateShiftNoteOfflineRequest(ModelOfflineRequest req) {
		ModelOfflineRequest oldReq = getOfflineRequestForShiftNotes();
		getModelOfflineRequestDao().delete(oldReq);
		
		getModelOfflineRequestDao().create(req);
	}
	
	public void updateVTicketData(ModelVTicket ticket) {
		getModelVTicketDao().update(ticket);
	}
	
	
	/**
	 * Always creates a new CarData row; the earlier lookup by server id only feeds the log lines.
	 * Long.parseLong on the id needs it to be numeric by the time the request is built.
	 */
	public int saveQueueCarData(CarData carData, ModelOfflineRequest.RequestType reqType) {
		List<CarData> savedData = null;
		
		try {
			if( carData.getId()!= null && carData.getId().length()>0 ){
				savedData = getCarDataDao().queryBuilder().where().eq("id", carData.getId()).query();
			
				Log.v("OfflineRequest","savedData.size():"+savedData.size()+" ticketNo:"+carData.getTicketNo());
			}
		} catch (SQLException e) {
			Log.v("OfflineRequest","newdata SQLException");
		}
		
		getCarDataDao().create(carData);
		
		// A car without a positive id gets a negative local one taken from its generated db_id,
		// e.g. db_id 42 gives id "-42" and carId -42 on the request.
		if(carData.getIdAsInt() <= 0L){
			carData.setId(""+"-"+carData.getDb_id());
			getCarDataDao().update(carData);
		}
		
		ModelOfflineRequest oReq = new ModelOfflineRequest();
		oReq.setRequestType(reqType);
		oReq.setRequestId(	carData.getDb_id());
		oReq.setAndroidGUID(carData.getGuid());
		oReq.setCarId(Long.parseLong(carData.getId()));
		oReq.setCarGuid(carData.getGuid());
		saveOfflineRequest(oReq);

		
		if(savedData!=null&&savedData.size()>0){
			Log.v("OfflineRequest","carData already found in database "+savedData.get(0).getTicketNo()+" carPaymentCollection: "+savedData.get(0).carPaymentCollection.size());
		}

		return carData.getDb_id();
	}

	/**
	 * Copies carPaymentList into the persisted collection, creates the car row, assigns a local id
	 * where needed, queues a REGISTRATION request, then writes the payments and baggage linked to
	 * the new row. The request is created before those child rows, and the return value is the
	 * car's generated db_id.
	 */
	public int newSaveCarData(CarData carData){
		carData.carPaymentCollection = carData.carPaymentList;
		List<CarData> savedData = null;

		try {
			if( carData.getId()!= null && carData.getId().length()>0 ){
				savedData = getCarDataDao().queryBuilder().where().eq("id", carData.getId()).query();

				Log.v("OfflineRequest","savedData.size():"+savedData.size()+" ticketNo:"+carData.getTicketNo());
			}
		} catch (SQLException e) {
			Log.v("OfflineRequest","newdata SQLException");
		}

		getCarDataDao().create(carData);

		// A non-positive id is replaced only when automatic checkout is off and the car has a
		// previous car id; otherwise only an id of exactly 0 is replaced. For example an incoming
		// id "-7" with previousCarId 0 fails both tests and stays "-7", while "0" becomes "-" plus
		// db_id.
		if (carData.getIdAsInt() <= 0L && !(CompanyData.isAutomaticCheckout()) && carData.getPreviousCarId() != 0L) {
			carData.setId("-" + carData.getDb_id());
			getCarDataDao().update(carData);
		}
		else if (carData.getIdAsInt() == 0L) {
			carData.setId("-" + carData.getDb_id());
			getCarDataDao().update(carData);
		}

		Log.v("Offline","new CarData id "+carData.getId()+"prev "+carData.getPreviousCarId());

		ModelOfflineRequest oReq = new ModelOfflineRequest();
		oReq.setRequestType(ModelOfflineRequest.RequestType.REGISTRATION);
		oReq.setRequestId(	carData.getDb_id());
		oReq.setAndroidGUID(carData.getGuid());
		oReq.setCarId(Long.parseLong(carData.getId()));
		oReq.setCarGuid(carData.getGuid());
		oReq.setPreviousCarId(carData.getPreviousCarId());

		Log.v("id_test","request id " + oReq.getRequestId());

		saveOfflineRequest(oReq);

		Log.v("id_test","request1 id " + oReq.getRequestId());

		if (carData.carPaymentCollection != null) {
			for (ModelPaymentParameter element : carData.carPaymentCollection) {
				element.carData = carData;
				getModelPaymentParameterDao().create(element);
			}
		}

		if (carData.baggageList != null) {
			for (ModelBaggage element : carData.baggageList) {
				element.carData = carData;
				saveBaggage(element);
			}
		}

		Log.v("id_test","request3 id " + oReq.getRequestId());

		if (savedData != null && savedData.size() > 0) {
			Log.v("OfflineRequest", "carData already found in database " + savedData.get(0).getTicketNo() + " carPaymentCollection: " + savedData.get(0).carPaymentCollection.size());
		}

		Log.v("id_test","request4 id " + oReq.getRequestId());

		return carData.getDb_id();
	}

	/**
	 * Same row creation and id rules as newSaveCarData, but the queued request is
	 * TEMP_FOR_DELETING, carGuid is not set, and no payments or baggage are written.
	 */
	public int newTempSaveCarDataForId(CarData carData) {
		getCarDataDao().create(carData);

		if (carData.getIdAsInt() <= 0L && !(CompanyData.isAutomaticCheckout()) && carData.getPreviousCarId() != 0L) {
			carData.setId("-" + carData.getDb_id());
			getCarDataDao().update(carData);
		}
		else if (carData.getIdAsInt() == 0L) {
			carData.setId("-" + carData.getDb_id());
			getCarDataDao().update(carData);
		}

		Log.v("Offline","new CarData id "+carData.getId()+"prev "+carData.getPreviousCarId());

		ModelOfflineRequest oReq = new ModelOfflineRequest();
		oReq.setRequestType(ModelOfflineRequest.RequestType.TEMP_FOR_DELETING);
		oReq.setRequestId(	carData.getDb_id());
		oReq.setAndroidGUID(carData.getGuid());
		oReq.setCarId(Long.parseLong(carData.getId()));
		oReq.setPreviousCarId(carData.getPreviousCarId());

		Log.v("id_test","request id " + oReq.getRequestId());

		saveOfflineRequest(oReq);

		return carData.getDb_id();
	}

	/**
	 * Iterates over a copy of the query result and removes only the TEMP_FOR_DELETING requests for
	 * carId; deleteOfflineRequest has no case for that type, so the car row itself stays.
	 */
	public void deleteTempCarForDeleting(String carId) {

		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().eq("carId",carId).query();
			List<ModelOfflineRequest> listTmp = new ArrayList<>(list);

			for (ModelOfflineRequest request : listTmp) {
				if (request.getRequestType() == ModelOfflineRequest.RequestType.TEMP_FOR_DELETING) {
					deleteOfflineRequest(request);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each temporary request the queue row is deleted first and then the car is removed only
	 * when offlineReqestsForCarId reports nothing left for it. A car "-42" that still has a
	 * non-checkout PAYMENT request counts 1 and is kept.
	 */
	public void deleteAllTempCarsForDeleting() {

		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().
					eq("requestType", ModelOfflineRequest.RequestType.TEMP_FOR_DELETING).query();

			List<ModelOfflineRequest> listTmp = new ArrayList<>(list);

			for (ModelOfflineRequest req : listTmp) {

				//delete offline request
				deleteOfflineRequest(req);

				//delete CarData if needed
				CarData carData = getCarDataById(req.getRequestId());
				if (carData != null)
					if (offlineReqestsForCarId(carData.getId()) == 0) {
						deleteCarData(carData);
					}
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the number of rows created, not the generated id.
	 */
	private int saveBaggage(ModelBaggage modelBaggage) {
		int result = 0;
		result += getModelBaggageDao().create(modelBaggage);

		return result;
	}

	/**
	 * Behaves as an upsert keyed on the server id. When a row with that id exists, status,
	 * services and ticket state are copied onto it, it is updated, new payments and baggage are
	 * attached to it and no request is queued; otherwise a new row, a local negative id where
	 * needed, and a REGISTRATION request are created. Damages and their photos are then created in
	 * both cases. Returns carData's db_id.
	 */
	public int saveCarData(CarData carData) {

		carData.carPaymentCollection=carData.carPaymentList;
		List<CarData> savedData = null;
		
		try {
			if( carData.getId()!= null && carData.getId().length()>0 ){
				savedData = getCarDataDao().queryBuilder().where().eq("id", carData.getId()).query();
			
				Log.v("OfflineRequest","savedData.size():"+savedData.size()+" ticketNo:"+carData.getTicketNo());
			}
		} catch (SQLException e) {
			Log.v("OfflineRequest","newdata SQLException");
		}

		// Only the first stored row with that server id is updated; any others are left as they
		// are.
		if(savedData!=null&&savedData.size()>0){

			savedData.get(0).additionalServices_db = carData.additionalServices_db;
			savedData.get(0).setvALDictCarStatusId(carData.getvALDictCarStatusId());

			savedData.get(0).ticketState = carData.ticketState;

			savedData.get(0).updateData(carData);			
			
			getCarDataDao().update(savedData.get(0));
					
			Log.v("OfflineRequest","carData already found in database "+savedData.get(0).getTicketNo()+" carPaymentCollection: "+savedData.get(0).carPaymentCollection.size());
			
			if(carData.carPaymentCollection!=null){
				for(ModelPaymentParameter element:carData.carPaymentCollection){
					element.carData = savedData.get(0);
					getModelPaymentParameterDao().create(element);
				}
			}

			if(carData.baggageList!=null) {
				for (ModelBaggage element : carData.baggageList) {
					element.carData = savedData.get(0);
					saveBaggage(element);
				}
			}
			
			try {
				savedData = getCarDataDao().queryBuilder().where().eq("id", carData.getId()).query();
			} catch (Exception e) {
				// keep the previously loaded data if the reload fails
			}
			
			Log.v("OfflineRequest","ModelOfflineRequest.size(): "+getModelOfflineRequestDao().queryForAll().size()+" reqType: REGISTRATION (edit) id:"+carData.getId());
		}else{
			getCarDataDao().create(carData);				
			
			// Unlike newSaveCarData, any non-positive id is replaced here, with no
			// automatic-checkout or previous-car condition.
			if(carData.getIdAsInt() <= 0){
				carData.setId(""+"-"+carData.getDb_id());
				getCarDataDao().update(carData);
			}

			// This request carries no androidGUID or previousCarId, unlike the one built by
			// newSaveCarData.
			ModelOfflineRequest oReq = new ModelOfflineRequest();
			oReq.setRequestType(ModelOfflineRequest.RequestType.REGISTRATION);
			oReq.setRequestId(	carData.getDb_id());
			oReq.setCarId(Long.parseLong( carData.getId() ));
			oReq.setCarGuid(carData.getGuid());
			saveOfflineRequest(oReq);
			
			if(carData.carPaymentCollection!=null){
				for(ModelPaymentParameter element:carData.carPaymentCollection){
					element.carData = carData;
					getModelPaymentParameterDao().create(element);
				}
			}

			if(carData.baggageList!=null) {
				for (ModelBaggage element : carData.baggageList) {
					element.carData = carData;
					saveBaggage(element);
				}
			}

		}
		
		// These log lines query the whole damage table on every save.
		Log.v("SLOW", "databaseDamages " +
				""+getDamagesByCarId(carData.getDb_id()).size());
		Log.v("SLOW", "carDamages " +
				""+carData.getCarDamages().size());
		
			// Every damage is inserted as a new row linked to carData; a photo is inserted only
			// when it has both a creation date and a file path.
			for (ModelCarDamageDB d : carData.getCarDamages()){
				d.setCarData(carData);
					getModelCarDamageDao().create(d);

				for(PhotoDataDB p: d.getPhotos()){
				    p.setModelCarDamage(d);
				    if(p.getCreationDate() != null && p.getFilePath() != null)
					    getPhotoDataDao().create(p);
				}
			}
		
		if(savedData!=null&&savedData.size()>0){
			Log.v("OfflineRequest","carData already found in database "+savedData.get(0).getTicketNo()+" carPaymentCollection: "+savedData.get(0).carPaymentCollection.size());
		}
		
        return carData.getDb_id();
    }

	/**
	 * ORMLite fills the generated dbId into the object during create, which is why it can be
	 * returned right after.
	 */
	public int saveOfflinePhoto (ModelOfflinePhoto modelOfflinePhoto) {

        getModelOfflinePhotoRuntimeExceptionDao().create(modelOfflinePhoto);

        Log.v(TAG, "saved photo " + modelOfflinePhoto.getDbId());
        return modelOfflinePhoto.getDbId();
    }
	
	public int saveNunFunctionalFieldsForCar (ModelSaveNonFunctionalCarFields modelSaveNonFunctionalCarFields) {
		getModelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao().create(modelSaveNonFunctionalCarFields);
		return modelSaveNonFunctionalCarFields.getDbId();
	}

	public void updateNonFunctionalFieldsForCar (ModelSaveNonFunctionalCarFields modelSaveNonFunctionalCarFields) {
		getModelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao().update(modelSaveNonFunctionalCarFields);
	}

	public void updateOfflinePhoto(ModelOfflinePhoto modelOfflinePhoto) {

		getModelOfflinePhotoRuntimeExceptionDao().update(modelOfflinePhoto);
	}

	public int savePaymentParameter(ModelPaymentParameter modelPaymentParameter) {
		getModelPaymentParameterDao().create(modelPaymentParameter);
		return modelPaymentParameter.getDbId();
	}

	public int savePaymentTransaction(ModelReverseTransaction modelPaymentTransaction) {
		getModelReverseTransactionDao().create(modelPaymentTransaction);
		return modelPaymentTransaction.getDbId();
	}

	public int saveCarReturn(ModelCarReturn modelCarReturn) {
		getModelCarReturnDao().create(modelCarReturn);
		return modelCarReturn.getDbId();
	}

	public int saveCarReady(ModelCarReady modelCarReady) {
		getModelCarReadyDao().create(modelCarReady);
		return modelCarReady.getDbId();
	}
	
	public int saveShiftNotes(ModelShiftNotesDB modelShiftNotes) {
		getModelShiftNotesDao().create(modelShiftNotes);
		return modelShiftNotes.getDbId();
	}
	
	/**
	 * Returns ORMLite's count of rows created, normally 1, not the generated id like the other
	 * save methods.
	 */
	public int saveVTicketData(ModelVTicket model) {
		return getModelVTicketDao().create(model);
	}
	
	/**
	 * Each insert runs on its own without a surrounding transaction; a null list returns 0.
	 */
	public int saveVTicketData(List<ModelVTicket> model) {
		int result = 0;
		if (model != null) {
			for (int i = 0; i < model.size(); i++) {
				result += getModelVTicketDao().create(model.get(i));
			}
		}
		
		Log.v(TAG, "saveVTicetData "+result);
		return result;
	}
	
	/**
	 * Same inserts inside one SQLite transaction: if any create throws, setTransactionSuccessful
	 * is skipped, endTransaction rolls back every insert, and the exception propagates.
	 */
	public int saveVTicketData2(List<ModelVTicket> model) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		int result = 0;
		try {
			if (model != null) {
				for (int i = 0; i < model.size(); i++) {
					result += getModelVTicketDao().create(model.get(i));
				}
			}
			
			Log.v(TAG, "saveVTicetData "+result);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		return result;
	}

	/**
	 * Inserts the whole list in one transaction with the same all-or-nothing rule as
	 * saveVTicketData2; returns the number of rows created.
	 */
	public int saveTEZTicketInventory(List<ModelTEZTicketInventory> model) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		int result = 0;
		try {
			if (model != null) {
				for (int i = 0; i < model.size(); i++) {
					result += getModelTEZTicketInventoryRuntimeExceptionDao().create(model.get(i));
				}
			}
			Log.v(TAG, "saveTezTicketData "+result);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return result;
	}
	
	/**
	 * Binds the first inventory row holding this ticket to carId; returns 1 when a row was updated
	 * and 0 when the ticket is unknown.
	 */
	public int updateTEZTicketData(String tezTicket, Long carId) {
		int result = 0;
		
		ModelTEZTicketInventory modelTEZTicketInventory = getTEZTicketData(tezTicket);
		
		if (modelTEZTicketInventory != null) {
			modelTEZTicketInventory.setCarId(carId);
			result += getModelTEZTicketInventoryRuntimeExceptionDao().update(modelTEZTicketInventory);
		}
		
		return result;
	}
	
	/**
	 * First row with this ticket value, or null.
	 */
	public ModelTEZTicketInventory getTEZTicketData(String tezTicket) {
		
		List<ModelTEZTicketInventory> list = getModelTEZTicketInventoryRuntimeExceptionDao().queryForEq("tezTicket",tezTicket);
		if (list != null && list.size() > 0)
			return list.get(0);
		else
			return null;
		
	}
	
	/**
	 * The carId string is compared with the stored column value; the first match or null is
	 * returned.
	 */
	public ModelTEZTicketInventory getTEZTicketDataForCarId(String carId) {
		List<ModelTEZTicketInventory> list = getModelTEZTicketInventoryRuntimeExceptionDao().queryForEq("carId", carId);
		if (list != null && list.size() > 0)
			return list.get(0);
		else
			return null;
	}
	
	public List<ModelTEZTicketInventory> getTEZTicketList() {
		return getModelTEZTicketInventoryRuntimeExceptionDao().queryForAll();
	}
	
	/**
	 * Deletes all stored notes and then creates the given one, so afterwards the table holds only
	 * this note; returns its generated dbId.
	 */
	public int updateShiftNotes(ModelShiftNotesDB modelShiftNotes) {
		List<ModelShiftNotesDB> allNotes = getAllShiftNotes();
		if(allNotes != null && allNotes.size() > 0) {
			for (ModelShiftNotesDB n : allNotes) {
				getModelShiftNotesDao().delete(n);
			}

			getModelShiftNotesDao().create(modelShiftNotes);
		}
		else
			getModelShiftNotesDao().create(modelShiftNotes);
		return modelShiftNotes.getDbId();
	}


    /**
     * Replaces the whole reservation table inside one transaction. On any exception, including a
     * null list, the transaction rolls back, the old reservations stay and false is returned.
     */
    public boolean updateReservations(final List<ModelReservation> reservations) {
        SQLiteDatabase db = this.getWritableDatabase();
        boolean result = false;
        db.beginTransaction();
        try {
            TableUtils.clearTable(getConnectionSource(),ModelReservation.class);
              for (ModelReservation anotherReservation : reservations) {
                   getModelReservationDao().create(anotherReservation);
              }
            db.setTransactionSuccessful();
        result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Returns an empty list instead of failing when the query throws.
     */
    public  ArrayList<ModelReservation> getReservations(){
        List<ModelReservation> reservations = new ArrayList<>();
        try {
            reservations = getModelReservationDao().queryForAll();
        } catch (Exception e){
            e.printStackTrace();
        }
        return (ArrayList<ModelReservation>) (reservations == null ? new ArrayList<ModelReservation>() : reservations);
    }

    /**
     * HOTEL and AIRPORT map to the matching ReservationType; every other location is filtered as
     * UNKNOWN.
     */
    public ArrayList<ModelReservation> getReservations(CompanyData.LOCATION_TYPE location){

        ReservationType locationType;

        switch (location){
            case HOTEL:
                locationType = ReservationType.HOTEL;
                break;
            case AIRPORT:
                locationType = ReservationType.AIRPORT;
                break;
            default:
                locationType = ReservationType.UNKNOWN;
        }

        List<ModelReservation> reservations = new ArrayList<>();
        try {
            reservations = getModelReservationDao().queryBuilder().where().eq("reservationType",locationType).query();
        } catch (Exception e){
            e.printStackTrace();
        }
        return (ArrayList<ModelReservation>) (reservations == null ? new ArrayList<ModelReservation>() : reservations);
    }

    public ArrayList<ModelReservation> getReservations(String query){
        List<ModelReservation> reservations = new ArrayList<>();
        try {
            // The argument to split is a regex, so the escape makes it split on literal dots.
            // "123.abc" gives two parts and matches phoneNo equal to "123.abc" or
            // customerPhoneNoEscaped LIKE "abc"; "123." gives one part and only the phone test.
            String[] split = query.split("\\.");
            if(split.length > 1) {
                String nameQuery = split[1];
                // The LIKE value has no wildcards added, so SQLite matches the whole column value,
                // ignoring ASCII case.
                reservations = getModelReservationDao().queryBuilder().where().eq("phoneNo", query).or().like("customerPhoneNoEscaped", nameQuery).query();
                } else {
                reservations = getModelReservationDao().queryBuilder().where().eq("phoneNo", query).query();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return (ArrayList<ModelReservation>) (reservations == null ? new ArrayList<ModelReservation>() : reservations);
    }

    /**
     * Both conditions must hold: exact phone number and the location's reservation type, mapped as
     * in the single-location overload.
     */
    public  ArrayList<ModelReservation> getReservations(String text, CompanyData.LOCATION_TYPE location){
        List<ModelReservation> reservations = new ArrayList<>();

        ReservationType locationType;

        switch (location){
            case HOTEL:
                locationType = ReservationType.HOTEL;
                break;
            case AIRPORT:
                locationType = ReservationType.AIRPORT;
                break;
            default:
                locationType = ReservationType.UNKNOWN;
        }

        try {
            reservations = getModelReservationDao().queryBuilder().where().eq("phoneNo", text).and().eq("reservationType",locationType).query();
        } catch (Exception e){
            e.printStackTrace();
        }
        return (ArrayList<ModelReservation>) (reservations == null ? new ArrayList<ModelReservation>() : reservations);
    }

	/**
	 * Replaces the pending bags of one area in a single transaction: existing rows for areaId are
	 * deleted, the new ones are stamped with areaId and inserted, and observers are notified. A
	 * null list just empties the area; on an exception everything rolls back, no notification is
	 * sent and false is returned.
	 */
	public boolean updatePendingBags(long areaId, final List<ModelPendingBags> pendingBags) {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean result = false;
		db.beginTransaction();
		try {
			List<ModelPendingBags> inDB = getPendingBags(areaId);
			for (ModelPendingBags element:inDB) {
				getModelPendingBagsDao().delete(element);
			}

			if(pendingBags!=null) {
				for (ModelPendingBags element : pendingBags) {
					element.setAreaId(areaId);
					getModelPendingBagsDao().create(element);
				}
			}

			db.setTransactionSuccessful();
			pendingBagsObservable.notifyObservers();
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return result;
	}

    /**
     * Empty list on any query error.
     */
    public  ArrayList<ModelPendingBags> getPendingBags(long areaId){
        List<ModelPendingBags> pendingBags = new ArrayList<>();
        try {
            pendingBags = getModelPendingBagsDao().queryBuilder().where().eq("areaId",areaId).query();
        } catch (Exception e){
            e.printStackTrace();
        }

        return (ArrayList<ModelPendingBags>) (pendingBags == null ? new ArrayList<ModelPendingBags>() : pendingBags);
    }

	/**
	 * Deletes the first pending bag whose id column equals the argument. When none is found the
	 * transaction ends without being marked successful, nothing changes, observers are not
	 * notified and false is returned.
	 */
	public boolean removePendingBagById(String id) {
		SQLiteDatabase db = this.getWritableDatabase();
		boolean result = false;
		db.beginTransaction();
		try {
            ModelPendingBags pendingBag = getModelPendingBagsDao().queryBuilder().where().eq("id", id).queryForFirst();

			if(pendingBag != null) {
                getModelPendingBagsDao().delete(pendingBag);
				db.setTransactionSuccessful();
				pendingBagsObservable.notifyObservers();
				result = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Re-points every queued request for oldCarId to newCarId, for example from a local -42 to
	 * 1234, updating rows one by one.
	 */
	public void setNewCarId(long oldCarId, long newCarId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().
					eq("carId",oldCarId).query();

			for(ModelOfflineRequest req: list){
				req.setCarId(newCarId);
				getModelOfflineRequestDao().update(req);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as setNewCarId except REGISTRATION requests keep their old carId.
	 */
	public void setNewCarIdWORegistration(long oldCarId, long newCarId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().
					eq("carId",oldCarId).query();

			for(ModelOfflineRequest req: list){
				if(req.getRequestType() != ModelOfflineRequest.RequestType.REGISTRATION){
					req.setCarId(newCarId);
					getModelOfflineRequestDao().update(req);
				}

			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Finds requests by carGuid instead of carId and rewrites carId on all but REGISTRATION
	 * requests.
	 */
	public void setNewCarIdWORegistrationForGuid(long guid, long newCarId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().
					eq("carGuid",guid).query();

			for(ModelOfflineRequest req: list){
				if(req.getRequestType()!= ModelOfflineRequest.RequestType.REGISTRATION){
					req.setCarId(newCarId);
					getModelOfflineRequestDao().update(req);
				}

			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites previousCarId on every request that references oldPreviousId.
	 */
	public void setNewPreviousCarId(long oldPreviousId, long newPreviousId) {
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().
					eq("previousCarId", oldPreviousId).query();

			for (ModelOfflineRequest req : list) {
				req.setPreviousCarId(newPreviousId);
				getModelOfflineRequestDao().update(req);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The log line loads the whole queue to count it. Location GUID and area id are taken from
	 * CompanyData and overwrite whatever the caller set, then the row is created and listeners are
	 * told.
	 */
	public void saveOfflineRequest(ModelOfflineRequest oReq) {
		
		Log.v("OfflineRequest","ModelOfflineRequest.size(): "+getModelOfflineRequestDao().queryForAll().size()+" reqType: "+oReq.getRequestType().toString()+" id:"+oReq.getRequestId()+"; prev "+oReq.getPreviousCarId());


		oReq.setLocationGIUD(CompanyData.getlocGUID());
		oReq.setAreaId(CompanyData.getAreaId());

		getModelOfflineRequestDao().create(oReq);
		
		if (context != null)
			DatabaseUpdateReceiver.sendDatabaseChangeBroadcast(context);
	}
	
	/**
	 * Only an actionType of 1 is logged as LOGIN; any other value is logged as LOGOUT.
	 */
	public int saveLoginHistory(ModelEmployeeLogin modelEmployeeLogin) {
		Log.v("Offline_text", ""+(modelEmployeeLogin.actionType == 1 ? "LOGIN" : "LOGOUT")+" "+modelEmployeeLogin.employeeId+" "+modelEmployeeLogin.actionTime);
		getModelEmployeeLoginDao().create(modelEmployeeLogin);
		return modelEmployeeLogin.getDbId();
	}

	/**
	 * Returns one request with dbId above id, or null when none exists or the query fails; the
	 * query sets no ordering, so the row returned is whichever SQLite yields first.
	 */
	public ModelOfflineRequest getOfflineRequestGreaterThanId (long id) {
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().limit(new Long(1)).where().gt("dbId", id).query();
			
			if (list.size() > 0) {
				return list.get(0);
				
			}
			else
				return null;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Walks the queue in ascending waitTime and collects requests whose canSend passes, stopping
	 * after count hits. With count 0 the check i == count never matches after i++, so every
	 * sendable request is returned. Skipped requests are logged with their cause when logging is
	 * enabled; any exception returns null.
	 */
	public List<ModelOfflineRequest> getTopOfflineRequestsOrderByWaitTime(int count, DatabaseHelper db, Context context) {

		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().orderBy("waitTime", true).query();

			List<ModelOfflineRequest> resultList = new ArrayList<>();

			int i = 0;
			for (ModelOfflineRequest req : list) {

				if (req.canSend(db, context)) {
					resultList.add(req);
					i++;
					if (i == count)
						break;
				} else {
					if (CompanyData.isLoggerEnabled()) {
						HashMap<String, String> extra = new HashMap<>();
						extra.put("event", "ModelOfflineRequest could not be sent");
						extra.put("canSendProblemCause", req.getCanSendProblemCause());

						LogUtils.INSTANCE.logNetwork(context, req.getRequest(context).toString(), null, extra);
					}


				}
			}

			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the requests with dbId above id, keeping only the first LOGIN_HISTORY request in
	 * query order; later ones are dropped from the returned list but not from the table. For
	 * [LOGIN_HISTORY 3, PAYMENT 4, LOGIN_HISTORY 5] it returns 3 and 4. No rows gives null, not an
	 * empty list.
	 */
	public List<ModelOfflineRequest> getOfflineRequestsGreaterThanId (long id) {
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().gt("dbId", id).query();

			if (list.size() > 0) {
				List<ModelOfflineRequest> toRemove = new ArrayList<>();
				ModelOfflineRequest firstFound = null;
				for (ModelOfflineRequest r : list) {
					if(r.getRequestType() == ModelOfflineRequest.RequestType.LOGIN_HISTORY) {
						if(firstFound == null)
							firstFound = r;
						else {
							toRemove.add(r);
						}
					}
				}

				list.removeAll(toRemove);

				return list;
				
			}
			else
				return null;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * First queued SHIFT_NOTE request, or null.
	 */
	public ModelOfflineRequest getOfflineRequestForShiftNotes() {
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().eq("requestType", ModelOfflineRequest.RequestType.SHIFT_NOTE).query();
			
			if (list != null && list.size() > 0)
				return list.get(0);
			else
				return null;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Sorts by dbId descending and takes one row; returns -1 when the table is empty or the query
	 * fails.
	 */
	public int getShiftNoteWithGreatestId() {

        int greatestId = -1;

		try {
			QueryBuilder<ModelShiftNotesDB, Integer> builder = getModelShiftNotesDao().queryBuilder();
			builder.orderBy("dbId", false);
            builder.limit((long) 1);
            List<ModelShiftNotesDB> notes = builder.query();

            if (notes != null && notes.size() > 0) {
                greatestId = notes.get(0).getDbId();
            }
		}
		catch (SQLException exception) {
			exception.printStackTrace();
            return -1;
		}
        return greatestId;
	}
	
	/**
	 * Returns a fresh ArrayList copy of all notes.
	 */
	public List<ModelShiftNotesDB> getAllShiftNotes(){
		return new ArrayList<ModelShiftNotesDB>(getModelShiftNotesDao().queryForAll());
	}
	
    public ModelVTicket getVTicketById(int dbId) {

    	return getModelVTicketDao().queryForId(dbId);
    }

    /**
     * Looks up by the NFCTag column and returns the first match, or null.
     */
    public ModelVTicket getVTicketByNFC(String nfc) {

		List<ModelVTicket> vListTmp = getModelVTicketDao().queryForEq("NFCTag", nfc);

		ModelVTicket result = null;

		if ((vListTmp != null) && (vListTmp.size() > 0))
			result = vListTmp.get(0);
    	return result;

    }
    
	public long getVTicketCount() {
		long result = 0;
		
		result = getModelVTicketDao().countOf();
		Log.v(TAG, "vticket count = " + result);
		return result;
	}
	
	/**
	 * True when any request for carId has a dbId smaller than requestId; a query error gives
	 * false.
	 */
	public boolean havePreviousOfflineRequestForCarId(long requestId,long carId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().
			where().
			lt("dbId",requestId).
			and().
			eq("carId", carId).query();
			list = new ArrayList<ModelOfflineRequest>(list);
			
			if(list.size()>0)
				return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * True when any request for carId other than the one with dbId exists; a query error gives
	 * false.
	 */
	public boolean haveAnyOfflineRequestForCarIdExcept(long dbId,long carId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().
			where().
			not().
			eq("dbId",dbId).
			and().
			eq("carId", carId).query();
			list = new ArrayList<ModelOfflineRequest>(list);
			
			if(list.size()>0)
				return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean haveAnyOfflineRequestForCarId(long carId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().
					where().
					eq("carId", carId).query();
			list = new ArrayList<ModelOfflineRequest>(list);

			if(list.size()>0)
				return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Only REGISTRATION requests count; the carId string is compared with the stored column value.
	 */
	public boolean haveAnyOfflineRegistrationForCarId(String carId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().
			where().
			eq("carId", carId).query();
			list = new ArrayList<ModelOfflineRequest>(list);
			
			for (ModelOfflineRequest r : list) {
				if(r.getRequestType()==RequestType.REGISTRATION)
					return true;
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Excludes the request with dbId and looks for a REGISTRATION or REVERSE_PAYMENT request for
	 * the same car.
	 */
	public boolean haveAnyOfflineRegistrationOrReverseRequestForCarId(long dbId,long carId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().
			where().
			not().
			eq("dbId",dbId).
			and().
			eq("carId", carId).query();
			list = new ArrayList<ModelOfflineRequest>(list);
			
				for(ModelOfflineRequest req: list){
					if(req.getRequestType()==RequestType.REGISTRATION||req.getRequestType()==RequestType.REVERSE_PAYMENT)
				return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Matches on androidGUID rather than carId; REGISTRATION, REVERSE_PAYMENT and ADD_TO_QUEUE
	 * requests count.
	 */
	public boolean haveAnyOfflineRegistrationRequestsForAndroidGUID(long guid) {

		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where()
					.eq("androidGUID", guid).query();

			list = new ArrayList<ModelOfflineRequest>(list);

			for (ModelOfflineRequest req : list) {
				if (req.getRequestType() == RequestType.REGISTRATION ||
						req.getRequestType() == RequestType.REVERSE_PAYMENT ||
						req.getRequestType() == RequestType.ADD_TO_QUEUE)
					return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * True only when an ADD_TO_QUEUE request carries this androidGUID.
	 */
	public boolean haveAnyAddToQueueRequestsForAndroidGUID(long guid) {

		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where()
					.eq("androidGUID", guid).query();

			list = new ArrayList<ModelOfflineRequest>(list);

			for (ModelOfflineRequest req : list) {
				if (req.getRequestType() == RequestType.ADD_TO_QUEUE)
					return true;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Filters on androidGUID and returns every REMOVE_FROM_QUEUE and REGISTRATION request, or an
	 * empty list on a query error.
	 */
	public ArrayList<ModelOfflineRequest> getOfflineDeleteAndRegisterRequestsForCarId(long guid) {

		ArrayList<ModelOfflineRequest> foundRequests = new ArrayList<>();
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where()
					.eq("androidGUID", guid).query();

			list = new ArrayList<ModelOfflineRequest>(list);

			for (ModelOfflineRequest req : list) {
				if (req.getRequestType() == RequestType.REMOVE_FROM_QUEUE ||
						req.getRequestType() == RequestType.REGISTRATION)
					foundRequests.add(req);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return foundRequests;
	}
	
	public boolean haveAnyShiftNotes() {
		
		List<ModelShiftNotesDB> list = new ArrayList<ModelShiftNotesDB>(getModelShiftNotesDao().queryForAll());
		
		return list.size() > 0;
	}
	
	/**
	 * Chains lt, or, eq and and into one where clause over dbId, requestType and carId; any query
	 * error makes the result false.
	 */
	public boolean havePreviousOfflinePaymentRequestForCarId(long requestId,long carId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().
			where().
			lt("dbId",requestId).
			or().
			eq("requestType",ModelOfflineRequest.RequestType.CHECKOUT).
			and().
			eq("carId", carId).query();
			list = new ArrayList<ModelOfflineRequest>(list);
			
			if(list.size()>0)
				return true;
			
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * Rebuilds in-memory state from the queue at startup. Only requests whose stored url equals
	 * the current Config.getWsdl() are replayed, in queryForAll order. PAYMENT adds a recalculated
	 * payment to the car found in CompanyData, REGISTRATION merges or adds the stored car,
	 * CAR_READY marks the car ready, CHECKOUT sets status "1", REVERSE_PAYMENT does nothing. A
	 * PAYMENT or CAR_READY request is applied only if its car is already in CompanyData when the
	 * loop reaches it.
	 */
	public void offlineRequestOnStart(){
		List<ModelOfflineRequest> list;
		
		try {
			list = getModelOfflineRequestDao().queryForAll();
			
			for( int i=0;i<list.size();i++){
				Log.v("OfflineRequest","request type "+list.get(i).getRequestType().toString()+" carId:"+list.get(i).getCarId()+" same enviroment? "+(Config.getWsdl().equals(list.get(i).getUrl())?"yes":"no"));
				if(Config.getWsdl().equals(list.get(i).getUrl())==true){//only requests for the same server url
					switch(list.get(i).getRequestType()){
					case PAYMENT: {
						
						List<ModelPaymentParameter> itemList = getModelPaymentParameterDao().queryBuilder().limit(new Long(1)).where().eq("dbId", list.get(i).getRequestId()).query();
						if(itemList.size()>0) {
							CarData savedData = CompanyData.getCarById(""+list.get(i).getCarId());
							if(savedData!=null) {

								ModelPaymentParameter paymentParameter = itemList.get(0);
								// The stored timestamps are replaced with the current server time,
								// converted to location time for the local field.
								paymentParameter.timestampUTC = DateUtils.getCurrentServerTimeMillis();
								paymentParameter.timestamp = DateUtils.toLocationTimeMillis(paymentParameter.timestampUTC);
								paymentParameter.paymentTypeName = CompanyData.getPaymentById(paymentParameter.getPaymentDefId()).getName();
								paymentParameter.setRealChargedAmount(paymentParameter.getRealChargedAmountDB());


								paymentParameter.setCoupon(CompanyData.getCouponById(paymentParameter.getCouponId()));
								ModelCoupon myCoupon = paymentParameter.getCoupon();

								if (myCoupon != null) {

									// A paid-in-full coupon sets the charge by its full-payment
									// type. If the first price step is 20 and priceSum returns 8,
									// ALL gives 28, ONLY_PARKING 20, and ONLY_ADD_SERVICES without
									// a service id 8. With a service id, only that service's price
									// is used, and only if both its price and status are positive.
									// A coupon not paid in full charges its discount value.
									if (myCoupon.isPaidInFull()!=0 ){

										if (myCoupon.getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ALL){
											// Reads the first price step, so the car's pricing
											// must have at least one step.
											paymentParameter.setRealChargedAmount(savedData.getPricing().getPriceSteps().get(0).getValue() + ModelAdditionalService.Companion.priceSum(savedData.getAdditionalServices()));
										}
										else if (myCoupon.getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_PARKING){
											paymentParameter.setRealChargedAmount(savedData.getPricing().getPriceSteps().get(0).getValue());
										}
										else if (myCoupon.getDictPaymentAmountDiff()== ModelPayment.FullPaymentType.ONLY_ADD_SERVICES){
											if(myCoupon.getAddServiceId() != 0){
												ModelAdditionalService myAddService = ModelAdditionalService.Companion.getById(savedData.getAdditionalServices(),myCoupon.getAddServiceId());
												if (myAddService!= null){
													if(myAddService.getPrice()>0)
													if(myAddService.getStatus()>0){
														paymentParameter.setRealChargedAmount(myAddService.getPrice());
													}
												}
											}else {
												paymentParameter.setRealChargedAmount(ModelAdditionalService.Companion.priceSum(savedData.getAdditionalServices()));
		
											}
		                    			}
		
									}else{
		                    			paymentParameter.setRealChargedAmount(myCoupon.getDiscountValue());
		                                }
									}


								Log.v("OfflineRequest", "carId: "+paymentParameter.getCarId()+" charge:"+paymentParameter.realChargedAmount+" name: "+paymentParameter.paymentTypeName+" coupon:"+paymentParameter.getCouponId()+" ticketNo:"+savedData.getTicketNo()+(myCoupon!=null? " name: "+myCoupon.getName():" coupon == null"));
								
								Log.v("OfflineRequest",paymentParameter.getSoapObject(list.get(i), context).toString());
								
								savedData.addToPaymentList(paymentParameter);
								
								Log.v("OfflineRequest","add payment for ticketNo "+savedData.getTicketNo());
							}
						}
						}
						break;
					case REGISTRATION: {
						
						// Queries the local primary key column "_id", because a REGISTRATION
						// request stores the car's db_id in requestId.
						List<CarData> itemList = getCarDataDao().queryBuilder().limit(new Long(1)).where().eq("_id", list.get(i).getRequestId()).query();
						if (itemList.size() > 0) {
							// Cars registered in a different area than the current one are not
							// restored.
							if (itemList.get(0).getAreaId() == CompanyData.getAreaId()) {


								List<ModelOfflineRequest> modelOfflineRequests = getModelOfflineRequestDao().queryBuilder().where().eq("carId", itemList.get(0).getId()).
										and().
										eq("requestType", ModelOfflineRequest.RequestType.CHECKOUT).query();


								itemList.get(0).updateTicketState();
								itemList.get(0).longToAdditionalServicesModel(itemList.get(0).additionalServices_db);

								// A car already in memory with the same GUID takes the stored data
								// and is marked unsynced; otherwise the stored car is added as a
								// new entry, but only when no CHECKOUT is queued for it.
								CarData foundById = CompanyData.getCarByGUID((itemList.get(0).getGuid()));

								if(foundById!=null){

									foundById.updateData(itemList.get(0));
									foundById.setSynced(false);

								}else {
									if (modelOfflineRequests.size() == 0) {
										itemList.get(0).setSynced(true);
										ModelPrice.getPriceListById(itemList.get(0).getPricingId());

										for (ModelAdditionalService as : itemList.get(0).additionalServices) {
											if(as.getStatus() > 0 && as.getPrice() > 0) {
												as.getPrice();
											}

											Log.v("CarRegistration","OfflineRequest service:"+as.getServiceName()+" status:"+(int) as.getStatus());

										}

										Log.v(TAG," carPaymentCollection: "+itemList.get(0).carPaymentCollection.size());

										// Wraps each persisted payment parameter in a
										// ModelPaymentTransaction so the restored car carries its
										// payments in the list form it uses in memory.
										ArrayList<ModelPaymentTransaction> resultList = new ArrayList<>();
										if(itemList.get(0).carPaymentCollection!=null){
											for(ModelPaymentParameter item:itemList.get(0).carPaymentCollection){
												resultList.add(new ModelPaymentTransaction(item));
											}
										}
										itemList.get(0).setPaymentList(resultList);
										ModelPaymentParameter.getAmountSum(itemList.get(0).getPaymentList());

										CompanyData.getInstance().cars.add(itemList.get(0));
										CompanyData.getInstance().carsRequestedArray.add(itemList.get(0));

										Log.v("OfflineRequest", "new Data " + itemList.get(0).getTicketNo());
									}
								}
							}
						}
						}
						break;
					case REVERSE_PAYMENT:

						break;
					case CAR_READY: {
						List<ModelCarReady> itemList = getModelCarReadyDao().queryBuilder().limit(new Long(1)).where().eq("dbId", list.get(i).getRequestId()).query();
						if(itemList.size()>0) {
							CarData savedData = CompanyData.getCarById(Long.toString(list.get(i).getCarId()));
							if(savedData!=null) {
								savedData.setReady(true);
								Log.v("OfflineRequest", "ticket " + savedData.getTicketNo() + " READY!");
							}
						}
						}
						break;
					case CHECKOUT: {
						List<ModelCarReturn> itemList = getModelCarReturnDao().queryBuilder().limit(new Long(1)).where().eq("dbId", list.get(i).getRequestId()).query();
						if(itemList.size()>0) {
							CarData savedData = CompanyData.getCarById(Long.toString(list.get(i).getCarId()));
							if(savedData!=null) {
								savedData.setvALDictCarStatusId("1");
								Log.v("OfflineRequest", "return ticket " + savedData.getTicketNo());
							}
						}
						}
						break;
					default: break;
					}
				}
			}
		} catch (SQLException e) {
			Log.v("OfflineRequest","newdata SQLException");
			e.printStackTrace();
		}
	}


	/**
	 * Counts queued requests for carId, except PAYMENT requests whose payment row exists and is a
	 * checkout payment. A PAYMENT with a missing row still counts: REGISTRATION plus a checkout
	 * PAYMENT plus a PAYMENT with no row gives 2.
	 */
	public int offlineReqestsForCarId (String carId){
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().eq("carId", carId).query();
			List<ModelOfflineRequest> result = new LinkedList<>();

			for (ModelOfflineRequest req: list) {
				if (req.getRequestType() == ModelOfflineRequest.RequestType.PAYMENT) {
					ModelPaymentParameter payment = getPaymentParameterById(req.getRequestId());
					if (payment != null && payment.isCheckoutPayment())
						continue;
					else
						result.add(req);
				} else
					result.add(req);
			}

			return result.size();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Deletes every checkout payment queued for carId together with its request, optionally also
	 * the matching offline photo row and file. Returns payment rows plus request rows deleted, so
	 * two checkout payments give 4. Request rows are deleted directly, so no change broadcast is
	 * sent.
	 */
	public int deleteLocalPayments (String carId, boolean deletePhotosToo) {

		int result = 0;

		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().eq("carId", carId).query();
			List<ModelOfflineRequest> result2 = new ArrayList<>();

			for (ModelOfflineRequest req: list) {
				if (req.getRequestType() == ModelOfflineRequest.RequestType.PAYMENT) {
					ModelPaymentParameter payment = getPaymentParameterById(req.getRequestId());

					if (payment != null && payment.isCheckoutPayment()){

						if(deletePhotosToo) {
							ModelOfflinePhoto offlinePhoto = getPaymentPhotoByAndroidGuid(payment.getGuid());
							if (offlinePhoto != null) {
								deleteOfflinePhotoRequest(offlinePhoto);
								Utils.deleteFile(offlinePhoto.getFilePath());
							}
						}

						result2.add(req);
						result += getModelPaymentParameterDao().delete(payment);
					}
				} else
					continue;
			}

			result += getModelOfflineRequestDao().delete(result2);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result ;
	}


	/**
	 * Deletes only the checkout payment whose GUID equals androidGuid, along with its photo and
	 * request, and stops after the first match; a successful delete usually returns 2, otherwise
	 * 0.
	 */
	public int deleteLocalPayment (String carId, long androidGuid) {

		int result = 0;

		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().eq("carId", carId).query();
			List<ModelOfflineRequest> result2 = new ArrayList<>();

			for (ModelOfflineRequest req: list) {
				if (req.getRequestType() == ModelOfflineRequest.RequestType.PAYMENT) {
					ModelPaymentParameter payment = getPaymentParameterById(req.getRequestId());

					if (!payment.isCheckoutPayment() || payment.getGuid() != androidGuid)
						continue;

					ModelOfflinePhoto offlinePhoto = getPaymentPhotoByAndroidGuid(payment.getGuid());
					if (offlinePhoto != null) {
						deleteOfflinePhotoRequest(offlinePhoto);
						Utils.deleteFile(offlinePhoto.getFilePath());
					}

					result2.add(req);
					result += getModelPaymentParameterDao().delete(payment);
					break;
				}
			}

			result += getModelOfflineRequestDao().delete(result2);

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result ;
	}


	/**
	 * Saves the photo only when no stored photo has the same androidGuid, so repeated calls for
	 * one payment keep a single row.
	 */
	public void checkIfExistsAndSavePaymentPhoto(ModelOfflinePhoto modelOfflinePhoto) {

		List<ModelOfflinePhoto> list;

		try {
			list =  getModelOfflinePhotoRuntimeExceptionDao().queryBuilder().where().eq("androidGuid", modelOfflinePhoto.getAndroidGuid()).query();

			if (list != null && list.size() > 0) {
				//don't save
			}
			else {
				saveOfflinePhoto(modelOfflinePhoto);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads every request just to count them; a query error returns 0.
	 */
	public int offlineRequestsCount () {
		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().query();
			
			return list.size();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return 0;
	}

	/**
	 * First photo stored for this androidGuid, or null.
	 */
	public ModelOfflinePhoto getPaymentPhotoByAndroidGuid(long androidGuid) {

		try {
			List<ModelOfflinePhoto> list =  getModelOfflinePhotoRuntimeExceptionDao().queryBuilder().where().eq("androidGuid", androidGuid).query();

			if (list != null && list.size() > 0)
				return list.get(0);
			else
				return null;
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns an empty list rather than null when nothing is found or the query fails.
	 */
	public List<ModelOfflinePhoto> getPhotosByAndroidGuid(long androidGuid) {

		try {
			List<ModelOfflinePhoto> list =  getModelOfflinePhotoRuntimeExceptionDao().queryBuilder().where().eq("androidGuid", androidGuid).query();

			if (list != null && list.size() > 0)
				return list;
			else
				return new LinkedList<ModelOfflinePhoto>();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return new LinkedList<ModelOfflinePhoto>();
	}
	
	/**
	 * Returns the DAO result as is, null only if the DAO itself returned null.
	 */
	public List<ModelOfflinePhoto> getAllOfflinePhotos () {
		
		List<ModelOfflinePhoto> list = getModelOfflinePhotoRuntimeExceptionDao().queryForAll();
		
		if (list != null) {
			return list;
		}
		else
			return null;
	}
	
	/**
	 * Unlike most readers here, a query error returns null instead of an empty list.
	 */
	public List<ModelEmployeeLogin> getAllLoginHistory() {
		
		List<ModelEmployeeLogin> list = new ArrayList<ModelEmployeeLogin>();
		
		try {
			list = getModelEmployeeLoginDao().queryBuilder().query();
		} catch (SQLException e) {
			e.printStackTrace();
			list = null;
		}
		
		return list;
	}
	
	
	/**
	 * Points every matching photo at the saved baggage object and the car, and returns how many
	 * rows were updated, 0 on any error.
	 */
	public int findAndUpdateBaggagePhotos (long androidId, long objId, String carId) {

		int result = 0;
		try {
			// photo type 3: baggage photos
			List<ModelOfflinePhoto> list = getModelOfflinePhotoRuntimeExceptionDao().queryBuilder().where().
					eq("androidGuid", androidId).
					and().eq("photoType", 3).query();

			if (list != null && list.size() > 0) {

				for (ModelOfflinePhoto photo: list) {
					photo.setModelObjectId(objId);
					photo.setCarId(carId);
					result += getModelOfflinePhotoRuntimeExceptionDao().update(photo);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Counts distinct (carId, requestType) pairs, and each PAYMENT request on its own. A PAYMENT
	 * entry counts only when its payment row exists and is not a checkout payment. This differs
	 * from offlineReqestsForCarId, where a missing payment row counts.
	 */
	public int offlineRequestCountByCarId () {
		try {
			// Only carId, requestType and requestId are selected, so the other fields of these
			// request objects are not loaded and must not be read here.
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().selectColumns("carId", "requestType", "requestId").distinct().query();
			List<ModelOfflineRequest> list2 = new ArrayList<>();
			HashSet<String> pairs = new HashSet<>();

			for (ModelOfflineRequest req: list) {
				Log.v(TAG, "request " + req.getCarId());
				if (req.getRequestType() == ModelOfflineRequest.RequestType.PAYMENT) {
					ModelPaymentParameter payment = getPaymentParameterById(req.getRequestId());
					if (payment != null && !payment.isCheckoutPayment())
						list2.add(req);
				} else if (pairs.add(req.getCarId() + "/" + req.getRequestType())) {
					list2.add(req);
				}
			}

			return list2.size();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Walks the cars with this ticket number in query order. The first one with no counted pending
	 * requests is deleted from the database and null is returned at once, even if later rows
	 * match. Otherwise the first car with no queued CHECKOUT is returned, and null when none
	 * qualifies.
	 */
	public CarData getCarDataByTicketNo(String ticketNo) {
		CarData carData = null;
		
		try {
			List<CarData> list = getCarDataDao().queryBuilder().where().eq("ticketNo", ticketNo).query();
			
			for (int i=0;i<list.size();i++) {
				if (offlineReqestsForCarId(list.get(i).getId()) == 0) {
					deleteCarData(list.get(i));
					return null;
				}
				else {
					List <ModelOfflineRequest> offlineRequests = getModelOfflineRequestDao().queryBuilder().where().eq("carId", list.get(i).getId()).
							and().
							eq("requestType", ModelOfflineRequest.RequestType.CHECKOUT).query();

					if (offlineRequests.size() == 0) {
						return list.get(i);
					}
				}
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return carData;
	}

	public void saveReadServerMessage(ModelServerMessage message){

		getModelServerMessageDao().create(message);
	}

	/**
	 * First stored message with this actionGuid, or null on no match or error.
	 */
	public ModelServerMessage getModelServerMessageByGuid(long guid){


		try {
			List<ModelServerMessage> list = getModelServerMessageDao().queryBuilder().where().eq("actionGuid", guid).query();

			if(list.size() > 0){
				return list.get(0);
			}
		}catch (Exception e){
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Each PAYMENT request for carId loads its model through getDatabaseModel with the stored
	 * context, and the result is cast to a payment parameter.
	 */
	public ArrayList<ModelPaymentParameter> getPaymentParameterByCarId(long carId) {

		ArrayList<ModelPaymentParameter> result = new ArrayList<>();

		try {
			List<ModelOfflineRequest> list = getModelOfflineRequestDao().queryBuilder().where().eq("carId", carId).query();

			for (ModelOfflineRequest req: list) {
				if (req.getRequestType() == ModelOfflineRequest.RequestType.PAYMENT) {
					result.add((ModelPaymentParameter) req.getDatabaseModel(context));

					Log.v("OfflineRequest",  " PaymentParameterByCarId " + result.size());
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	public ModelPaymentParameter getPaymentParameterById(int dbId) {

		return getModelPaymentParameterDao().queryForId(dbId);
	}

	public ModelReverseTransaction getReverseTransactionById(int dbId) {

		return getModelReverseTransactionDao().queryForId(dbId);
	}

	public ModelCarReturn getModelCarReturnById(int dbId) {
		return getModelCarReturnDao().queryForId(dbId);
	}

	public ModelCarReady getModelCarReadyById(int dbId) {
		return getModelCarReadyDao().queryForId(dbId);
	}

	public ModelSaveNonFunctionalCarFields getModelSaveNonFunctionalCarFieldsById(int dbId) {
		return getModelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao().queryForId(dbId);
	}

	/**
	 * Null on error, an empty list when nothing matches.
	 */
	public List<ModelSaveNonFunctionalCarFields> getModelSaveNonFunctionalCarFieldsByCarId(String carId) {
		try {
			return getModelSaveNonFunctionalCarFieldsIntegerRuntimeExceptionDao().queryBuilder()
					.where().eq("carId", carId).query();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public CarData getCarDataById(int carDataDbId) {

		return getCarDataDao().queryForId(carDataDbId);
	}
	
	/**
	 * Same lookup as a primary-key query, done through the query builder; null when missing or on
	 * error.
	 */
	public ModelShiftNotesDB getShiftNotesById (int dbId) {
		try {
			List<ModelShiftNotesDB> list = getModelShiftNotesDao().queryBuilder().where().eq("dbId", dbId).query();
			Log.v(TAG, "list = " + (list == null ? "null" : list.size()));
			if (list != null && list.size() > 0 )
				return list.get(0);
			else
				return null;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Sets waitTime to 0 and lastSendTime to the current server time on every request returned by
	 * getOfflineRequestsGreaterThanId(0), all in one transaction. That call keeps only the first
	 * LOGIN_HISTORY request, so later login requests keep their old times.
	 */
	public void resetRequestsWaitTime() {
		List<ModelOfflineRequest> requests = getOfflineRequestsGreaterThanId(0);

		if(requests != null && requests.size() > 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();

			int i = 0;
			try {
				for (ModelOfflineRequest request : requests) {
					Random r = new Random(DateUtils.getCurrentServerTimeMillis() + i * 100);
					Random r2 = new Random(r.nextLong());
					r2.nextInt(8);

					long waitTime = 0;
					Log.v("offline", "updating wait time to " + waitTime);
					request.setWaitTime(waitTime);
					request.setLastSendTime(DateUtils.getCurrentServerTimeMillis());
					updateOfflineRequest(request);
					i++;
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}
	
    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			// Any table that fails to be created aborts startup with a RuntimeException wrapping
			// the SQLException.
			TableUtils.createTable(connectionSource, CarData.class);
			TableUtils.createTable(connectionSource, ModelPaymentParameter.class);
			TableUtils.createTable(connectionSource, ModelCarReturn.class);
			TableUtils.createTable(connectionSource, ModelCarReady.class);
			TableUtils.createTable(connectionSource, ModelCarDamageDB.class);
			TableUtils.createTable(connectionSource, PhotoDataDB.class);
			TableUtils.createTable(connectionSource, ModelOfflineRequest.class);
			TableUtils.createTable(connectionSource, ModelReverseTransaction.class);
			TableUtils.createTable(connectionSource, ModelShiftNotesDB.class);
			TableUtils.createTable(connectionSource, ModelVTicket.class);
			TableUtils.createTable(connectionSource, ModelEmployeeLogin.class);
			TableUtils.createTable(connectionSource, ModelOfflinePhoto.class);
			TableUtils.createTable(connectionSource, ModelSaveNonFunctionalCarFields.class);
			TableUtils.createTable(connectionSource, ModelTEZTicketInventory.class);
			TableUtils.createTable(connectionSource, ModelServerMessage.class);
			TableUtils.createTable(connectionSource, ModelSaveCarFields.class);
			TableUtils.createTable(connectionSource, ModelBaggage.class);
			TableUtils.createTable(connectionSource, ModelDictionaryItem.class);
			TableUtils.createTable(connectionSource, ModelReservation.class);
			TableUtils.createTable(connectionSource, ModelPendingBags.class);


	        Log.v(TAG, "created");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is called when your application is upgraded and it has a higher version number. All tables
	 * are dropped and created again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// The stored vticket timestamp is overwritten through the context field before the tables
		// are dropped.
		SharedPreferencesUtils.writeVTicketTimestamp(context,"");
		try {
			// ignoreErrors true lets a missing table pass silently. Every table is dropped,
			// including the offline request queue, so any version change loses unsent requests
			// before onCreate rebuilds empty tables.
			TableUtils.dropTable(connectionSource, CarData.class, true);
			TableUtils.dropTable(connectionSource, ModelPaymentParameter.class, true);
			TableUtils.dropTable(connectionSource, ModelCarReturn.class, true);
			TableUtils.dropTable(connectionSource, ModelCarReady.class, true);
			TableUtils.dropTable(connectionSource, ModelCarDamageDB.class, true);
			TableUtils.dropTable(connectionSource, PhotoDataDB.class, true);
			TableUtils.dropTable(connectionSource, ModelOfflineRequest.class, true);
			TableUtils.dropTable(connectionSource, ModelReverseTransaction.class, true);
			TableUtils.dropTable(connectionSource, ModelShiftNotesDB.class, true);
			TableUtils.dropTable(connectionSource, ModelVTicket.class, true);
			TableUtils.dropTable(connectionSource, ModelEmployeeLogin.class, true);
			TableUtils.dropTable(connectionSource, ModelOfflinePhoto.class, true);
			TableUtils.dropTable(connectionSource, ModelSaveNonFunctionalCarFields.class, true);
			TableUtils.dropTable(connectionSource, ModelTEZTicketInventory.class, true);
			TableUtils.dropTable(connectionSource, ModelServerMessage.class, true);
			TableUtils.dropTable(connectionSource, ModelSaveCarFields.class, true);
			TableUtils.dropTable(connectionSource, ModelBaggage.class, true);
			TableUtils.dropTable(connectionSource, ModelDictionaryItem.class, true);
			TableUtils.dropTable(connectionSource, ModelReservation.class, true);
			TableUtils.dropTable(connectionSource, ModelPendingBags.class, true);



			Log.v(TAG, "dropped");
			onCreate(db, connectionSource);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Deletes all rows but keeps the tables, so the cached DAOs stay usable; unlike onUpgrade it
	 * leaves the vticket timestamp preference alone, and a failure is rethrown as a
	 * RuntimeException.
	 */
	public void clearDatabase() {
		
		try {
			TableUtils.clearTable(getConnectionSource(), CarData.class);
			TableUtils.clearTable(getConnectionSource(), ModelPaymentParameter.class);
			TableUtils.clearTable(getConnectionSource(), ModelCarReturn.class);
			TableUtils.clearTable(getConnectionSource(), ModelCarReady.class);
			TableUtils.clearTable(getConnectionSource(), ModelCarDamageDB.class);
			TableUtils.clearTable(getConnectionSource(), PhotoDataDB.class);
			TableUtils.clearTable(getConnectionSource(), ModelOfflineRequest.class);
			TableUtils.clearTable(getConnectionSource(), ModelReverseTransaction.class);
			TableUtils.clearTable(getConnectionSource(), ModelShiftNotesDB.class);
			TableUtils.clearTable(getConnectionSource(), ModelVTicket.class);
			TableUtils.clearTable(getConnectionSource(), ModelEmployeeLogin.class);
			TableUtils.clearTable(getConnectionSource(), ModelOfflinePhoto.class);
			TableUtils.clearTable(getConnectionSource(), ModelSaveNonFunctionalCarFields.class);
			TableUtils.clearTable(getConnectionSource(), ModelTEZTicketInventory.class);
			TableUtils.clearTable(getConnectionSource(), ModelServerMessage.class);
			TableUtils.clearTable(getConnectionSource(), ModelSaveCarFields.class);
			TableUtils.clearTable(getConnectionSource(), ModelBaggage.class);
			TableUtils.clearTable(getConnectionSource(), ModelDictionaryItem.class);
			TableUtils.clearTable(getConnectionSource(), ModelReservation.class);
			TableUtils.clearTable(getConnectionSource(), ModelPendingBags.class);


			Log.v(TAG, "cleared");
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
