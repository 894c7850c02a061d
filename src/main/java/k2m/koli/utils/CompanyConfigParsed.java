/*
 * Writes the whole CompanyData object as JSON to config.json in the app's files directory and
 * reads it back. The class is also mapped as an ORMLite table. set serializes ArrayList values
 * through ArrayListAdapter, while get reads with a plain Gson. Both return null when the file
 * cannot be written or is missing, so callers must check the result.
 */
package k2m.koli.utils;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import k2m.koli.CompanyData;
import k2m.koli.MainScreenActivity;

@DatabaseTable
public class CompanyConfigParsed {


    /**
     * The id defaults to 1, so every saved instance maps to the same row.
     */
    @DatabaseField(id = true)
    private int db_id = 1;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String data;
    @DatabaseField
    private long timestamp;



    /**
     * Returns a new empty instance as a success marker, or null after any exception; the files
     * directory comes from MainScreenActivity._instance, and if that is null the resulting
     * exception is also caught here.
     */
    public static CompanyConfigParsed set(CompanyData companyData){
        long time = System.currentTimeMillis();
        try {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(ArrayList.class, new ArrayListAdapter())
                    .create();
            File file = new File(MainScreenActivity._instance.getFilesDir().getPath().toString() + "/config.json");
            if(!file.exists())
                file.createNewFile();

            // FileOutputStream truncates an existing file, so each call replaces the previous
            // config.
            FileOutputStream fileOutputStream = new FileOutputStream(file);

            JsonWriter jsonWriter    = new JsonWriter(new OutputStreamWriter(fileOutputStream, "UTF-8"));

            gson.toJson(companyData, CompanyData.class, jsonWriter);

            jsonWriter.close();
            Log.v("ConfigCompany", "saved file " + (System.currentTimeMillis() - time) + "ms");
            return new CompanyConfigParsed();
        }
        catch (ConcurrentModificationException ex){
            ex.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.v("ConfigCompany", "saved file " + (System.currentTimeMillis() - time) + "ms");

        return null;
    }

    /**
     * Returns null when the file is missing or cannot be opened.
     */
    public static CompanyData get( CompanyConfigParsed save, Context context){
        long time = System.currentTimeMillis();
        File file = new File(context.getFilesDir().getPath().toString() + "/config.json");
        if(!file.exists()){
            Log.v("ConfigCompany", "DIDNT read file not exists " + (System.currentTimeMillis() - time) + "ms");

            return null;
        }

        try
        {

            Gson gson = new Gson();

            JsonReader jsonReader = new JsonReader(new FileReader(file));
            CompanyData companyData = gson.fromJson(jsonReader, CompanyData.class);
            Log.v("ConfigCompany", "read file " + (System.currentTimeMillis() - time) + "ms");
            return companyData;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Log.v("ConfigCompany", "read file " + (System.currentTimeMillis() - time) + "ms");
        return null;
    }


    /**
     * Copies the list and serializes the copy as List, so Gson uses its normal collection handling
     * and does not call this adapter again for the same value.
     */
    public static class ArrayListAdapter implements JsonSerializer<ArrayList>{

        @Override
        public JsonElement serialize(ArrayList src, Type typeOfSrc, JsonSerializationContext context) {
            return context.serialize(new ArrayList(src), List.class);
        }
    }
}
