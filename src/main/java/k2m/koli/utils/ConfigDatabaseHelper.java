package k2m.koli.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import k2m.koli.CompanyData;

/**
 * Keeps the last company data (CompanyData as JSON, transient fields left out) so that a login
 * can go on offline with the location, employees, configuration and cars of the last online
 * session. JSON rather than Java serialization, because most model classes CompanyData holds are
 * not Serializable.
 */
public class ConfigDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = ConfigDatabaseHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "config.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_COMPANY_DATA = "companyData";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_DATA = "data";

    private static ConfigDatabaseHelper instance;

    // Map keys go through their type adapters, so enum keys are written by name, not toString().
    // Names carry the declaring class, as some models hide a field of their superclass
    // (ModelPaymentParameter.timestamp), which Gson refuses under one name.
    private final Gson gson = new GsonBuilder().enableComplexMapKeySerialization()
            .setFieldNamingStrategy(f -> f.getDeclaringClass().getSimpleName() + "." + f.getName()).create();

    private ConfigDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized ConfigDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_COMPANY_DATA + " (" + COLUMN_ID
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_DATA + " TEXT)");
    }

    /**
     * Stored data of an older version cannot be read back, so it is dropped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMPANY_DATA);
        onCreate(db);
    }

    /**
     * Replaces the stored company data with the current CompanyData. Nothing is stored while no
     * CompanyData exists.
     */
    public synchronized void saveCompanyData() {
        if (!CompanyData.checkInstance()) return;
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_DATA, gson.toJson(CompanyData.getInstance()));
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                db.delete(TABLE_COMPANY_DATA, null, null);
                db.insert(TABLE_COMPANY_DATA, null, values);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception | StackOverflowError e) {
            Log.e(TAG, "company data not saved", e);
        }
    }

    /**
     * The stored company data, or null when none is stored or it cannot be read.
     */
    public synchronized CompanyData getFirstCompanyData(Context context) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_COMPANY_DATA, new String[]{COLUMN_DATA},
                    null, null, null, null, COLUMN_ID, "1");
            if (!cursor.moveToFirst()) return null;
            return gson.fromJson(cursor.getString(0), CompanyData.class);
        } catch (Exception e) {
            Log.e(TAG, "company data not read", e);
            return null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}
