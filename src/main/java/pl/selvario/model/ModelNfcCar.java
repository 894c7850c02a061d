/*
 * Holds one car record keyed by a numeric tag: its plate, last contact time, assigned people with
 * phone numbers, pairs of dictionary ids and item ids, and two damage lists. It converts this
 * record among four forms: Gson JSON through the SerializedName keys, an Android Parcel, a
 * semicolon-separated text form, and a compact encrypted payload. The compact path writes a binary
 * header followed by the toString2 text, deflates it with compress and encrypts it with DES under
 * a Base64-encoded key. The string variant then Base64-encodes the result behind encryptStart, and
 * parseEncoded and parseEncodedBytes run those steps backwards before handing the bytes to parse2.
 * The writers and parse2 must agree on the byte layout, and writeToParcel and the Parcel
 * constructor must agree on field order.
 */
package pl.selvario.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import pl.selvario.model.common.Utils;

public class ModelNfcCar implements Parcelable{
    @SerializedName("Id")
    private long id;
    @SerializedName("NFCTag")
    private long nfcTag;
    @SerializedName("Plate")
    private String plate;
    @SerializedName("LastContact")
    private Date lastContact;
    @SerializedName("Values")
    private ArrayList<ModelVipCarValue> vipCarValues;
    @SerializedName("AssignedVips")
    private ArrayList<ModelVip> vips;

    /**
     * Starts at -1 and stays -1 when nothing sets it. Gson builds instances through the
     * no-argument constructor, so JSON without this key also leaves -1.
     */
    @SerializedName("AssignedPricingId")
    private long assignedPricingId = -1;

    /**
     * These two lists have no SerializedName, so Gson uses the field names as keys. The
     * no-argument and tag constructors leave both lists null.
     */
    private ArrayList<ModelCarDamage> damages;
    private ArrayList<ModelCarDamage> damagesHistoric;

    /**
     * Builds an independent copy. Scalars are copied, lastContact gets a new Date with the same
     * milliseconds, and each list element is copied through its own copy(), so editing the copy's
     * lists or elements leaves this object unchanged. All four lists must be non-null; an object
     * from the no-argument or tag constructor has null damage lists and makes these loops throw
     * NullPointerException.
     */
    public ModelNfcCar copy(){
        ModelNfcCar copy = new ModelNfcCar();
        copy.setId(getId());
        copy.setNfcTag(getNfcTag());
        copy.setPlate(getPlate());
        if(getLastContact() != null){
            copy.setLastContact(new Date(getLastContact().getTime()));
        }
        copy.setAssignedPricingId(getAssignedPricingId());

        ArrayList<ModelVipCarValue> tmpVipCarValues = new ArrayList<ModelVipCarValue>();
        for(ModelVipCarValue vipCarValue : getVipCarValues()){
            tmpVipCarValues.add(vipCarValue.copy());
        }
        copy.setVipCarValues(tmpVipCarValues);

        ArrayList<ModelVip> tmpVips = new ArrayList<ModelVip>();
        for(ModelVip vip : getVips()){
            tmpVips.add(vip.copy());
        }
        copy.setVips(tmpVips);

        ArrayList<ModelCarDamage> tmpDamages = new ArrayList<ModelCarDamage>();
        for(ModelCarDamage damage : getDamages()){
            tmpDamages.add(damage.copy());
        }
        copy.setDamages(tmpDamages);

        ArrayList<ModelCarDamage> tmpDamagesHistoric = new ArrayList<ModelCarDamage>();
        for(ModelCarDamage damage : getDamagesHistoric()){
            tmpDamagesHistoric.add(damage.copy());
        }
        copy.setDamagesHistoric(tmpDamagesHistoric);

        return copy;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getNfcTag() {
        return nfcTag;
    }

    public void setNfcTag(long nfcTag) {
        this.nfcTag = nfcTag;
    }

    /**
     * Returns empty text instead of null. toString, toString2 and writeToParcel read the field
     * directly and so still see null.
     */
    public String getPlate() {
        return (plate != null ? plate : "");
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public Date getLastContact() {
        return lastContact;
    }

    public void setLastContact(Date lastContact) {
        this.lastContact = lastContact;
    }

    public ArrayList<ModelVipCarValue> getVipCarValues() { return vipCarValues; }

    public void setVipCarValues(ArrayList<ModelVipCarValue> vipCarValues) {
        this.vipCarValues = vipCarValues;
    }

    public ArrayList<ModelVip> getVips() {
        return vips;
    }

    public void setVips(ArrayList<ModelVip> vips) {
        this.vips = vips;
    }

    public ArrayList<ModelCarDamage> getDamages() {
        return damages;
    }

    public void setDamages(ArrayList<ModelCarDamage> damages) {
        this.damages = damages;
    }

    public ArrayList<ModelCarDamage> getDamagesHistoric() {
        return damagesHistoric;
    }

    public long getAssignedPricingId() {
        return assignedPricingId;
    }

    public void setAssignedPricingId(long assignedPricingId) {
        this.assignedPricingId = assignedPricingId;
    }

    public void setDamagesHistoric(ArrayList<ModelCarDamage> damagesHistoric) {
        this.damagesHistoric = damagesHistoric;
    }

    /**
     * Scans vipCarValues in order and returns the first entry whose dictionary id matches, or null
     * when none does. The list must be non-null.
     */
    public ModelVipCarValue findVipCarValueByDictionaryId(long id){
        for(ModelVipCarValue vipCarValue : vipCarValues){
            if(vipCarValue.getLocalizedDictId() == id){
                return vipCarValue;
            }
        }
        return null;
    }
    /**
     * Joins first name and name with one space, skipping either one when it is null or empty, then
     * keeps at most 15 characters. For example, Alexandra and Montgomery give Alexandra Montg. An
     * index at or past the end returns null, and two empty names give empty text.
     */
    public String getShortNameForVip(int vipPos){
        if(vipPos >= vips.size()){
            return null;
        }
        String result = "";
        if(vips.get(vipPos).getFirstName() != null && vips.get(vipPos).getFirstName().length() > 0){
            result = vips.get(vipPos).getFirstName();
        }
        if(vips.get(vipPos).getName() != null && vips.get(vipPos).getName().length() > 0){
            if(result.length() > 0){
                result += " ";
            }
            result += vips.get(vipPos).getName();
        }
        result = result.substring(0, result.length() < 15 ? result.length() : 15);
        return result;
    }
    /**
     * Same joining and 15-character cut as the index overload, applied to the given person; null
     * in gives null out.
     */
    public String getShortNameForVip(ModelVip vip){
        if(vip == null){
            return null;
        }
        String result = "";
        if(vip.getFirstName() != null && vip.getFirstName().length() > 0){
            result = vip.getFirstName();
        }
        if(vip.getName() != null && vip.getName().length() > 0){
            if(result.length() > 0){
                result += " ";
            }
            result += vip.getName();
        }
        result = result.substring(0, result.length() < 15 ? result.length() : 15);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(nfcTag);
        dest.writeString(plate);
        if(lastContact == null){
            dest.writeLong(0);
        } else {
            dest.writeLong(lastContact.getTime());
        }

        dest.writeList(vipCarValues);
        dest.writeList(vips);
        dest.writeList(damages);
        dest.writeList(damagesHistoric);
        dest.writeLong(assignedPricingId);
    }

    /**
     * Android uses this static CREATOR to rebuild Parcelable instances; it delegates to the Parcel
     * constructor.
     */
    public static final Creator<ModelNfcCar> CREATOR = new Creator<ModelNfcCar>() {
        @Override
        public ModelNfcCar createFromParcel(Parcel source) {
            return new ModelNfcCar(source);
        }

        @Override
        public ModelNfcCar[] newArray(int size) {
            return new ModelNfcCar[size];
        }
    };

    public ModelNfcCar(){}
    /**
     * Reads in writeToParcel's order. lastContact is always rebuilt as a Date, so a null written
     * as 0 comes back as the epoch date, not null. Each list is created empty and filled by
     * readList with its element class's loader.
     */
    public ModelNfcCar(Parcel source){
        id = source.readLong();
        nfcTag = source.readLong();
        plate = source.readString();
        lastContact = new Date(source.readLong());
        vipCarValues = new ArrayList<ModelVipCarValue>();
        source.readList(vipCarValues, ModelVipCarValue.class.getClassLoader());
        vips = new ArrayList<ModelVip>();
        source.readList(vips, ModelVip.class.getClassLoader());
        damages = new ArrayList<ModelCarDamage>();
        source.readList(damages, ModelCarDamage.class.getClassLoader());
        damagesHistoric = new ArrayList<ModelCarDamage>();
        source.readList(damagesHistoric, ModelCarDamage.class.getClassLoader());
        assignedPricingId = source.readLong();
    }
    /**
     * Sets the tag and empty value and person lists. The damage lists stay null and
     * assignedPricingId stays -1.
     */
    public ModelNfcCar(long tag){
        nfcTag = tag;
        vipCarValues = new ArrayList<ModelVipCarValue>();
        vips = new ArrayList<ModelVip>();
    }
    @Override
    public String toString(){
        String valuesString = "";
        for(int i = 0; i < vipCarValues.size(); i++){
            valuesString += vipCarValues.get(i).getLocalizedDictId() + ":" + vipCarValues.get(i).getLocalizedDictItemId();
            if(i != vipCarValues.size() - 1){
                valuesString += ",";
            }
        }

        String vipString = "";
        for(int i = 0; i < vips.size(); i++){
            String result = "";
            if(vips.get(i).getFirstName() != null && vips.get(i).getFirstName().length() > 0){
                result = vips.get(i).getFirstName();
            }
            if(vips.get(i).getName() != null && vips.get(i).getName().length() > 0){
                if(result.length() > 0){
                    result += " ";
                }
                result += vips.get(i).getName();
            }
            result =  result.substring(0,result.length() < 15 ? result.length() : 15);
            vipString += result + ":" + vips.get(i).getPhone();
            if(i != vips.size() - 1){
                vipString += ",";
            }
        }
        Log.v("NfcCar", nfcTag + ";" + plate + ";" + vipString + ";" + valuesString);
        return nfcTag + ";" + plate + ";" + vipString + ";" + valuesString;
    }

    /**
     * Gives only plate;short names, without tag, phones or values, because the encoders write
     * those into the binary header. parse2 reads this text from the tail of the payload.
     */
    public String toString2(){
        String vipString = "";
        for(int i = 0; i < vips.size(); i++){
            String result = "";
            if(vips.get(i).getFirstName() != null && vips.get(i).getFirstName().length() > 0){
                result = vips.get(i).getFirstName();
            }
            if(vips.get(i).getName() != null && vips.get(i).getName().length() > 0){
                if(result.length() > 0){
                    result += " ";
                }
                result += vips.get(i).getName();
            }
            result =  result.substring(0,result.length() < 15 ? result.length() : 15);
            vipString += result;
            if(i != vips.size() - 1){
                vipString += ",";
            }
        }
        return plate + ";" + vipString ;
    }

    /**
     * Prefix of toEncodedString output; parseEncoded skips this many leading characters.
     */
    private static final String encryptStart = "*0%";
    /**
     * Returns the same payload as toEncodedBytes, Base64-encoded with encryptStart in front, for
     * parseEncoded to reverse. The key text is Base64-decoded into the DES key, and a key of
     * unsuitable length makes init throw.
     */
    public String toEncodedString(String base64key) throws Exception{
        byte[] keyBytes = Base64.decode(base64key, 0);
        Key key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "DES");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] inputBytes = toString().getBytes("UTF8");
        byte[] inputBytes2 = toString2().getBytes("UTF8");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        // Header: the low 32 bits of the tag, then the person count and value count as one byte
        // each, read by parse2 at offsets 0, 4 and 5. Counts above 255 wrap, and parse2 reads the
        // count bytes signed, so a count of 200 comes back as -56 and no records are read.
        outputStream.write(ByteBuffer.allocate(4).putInt((int)nfcTag).array());
        outputStream.write(ByteBuffer.allocate(1).put((byte)getVips().size()).array());
        outputStream.write(ByteBuffer.allocate(1).put((byte)getVipCarValues().size()).array());
        for(ModelVip vip : getVips()){
            // phone is stored as "+prefix.number": 2 bytes prefix, lowest 5 bytes of the number
            String[] separated = vip.getPhone().replaceAll("\\+","").split("\\.");
            // Example: +12.345678 gives prefix 12 as 00 0C and number 345678 as the five bytes 00
            // 00 05 46 4E, seven bytes per person. The prefix must fit a short and the number 40
            // bits. A part that is not a number throws NumberFormatException, and a phone without
            // a dot throws ArrayIndexOutOfBoundsException.
            byte[] prefixArray = ByteBuffer.allocate(2).putShort(Short.parseShort(separated[0])).array();
            outputStream.write(prefixArray);
            byte[] numberArray = ByteBuffer.allocate(8).putLong(Long.parseLong(separated[1])).array();
            outputStream.write(new byte[]{numberArray[3],numberArray[4],numberArray[5],numberArray[6],numberArray[7]});
        }
        Log.v("Write", "values size:" + getVipCarValues().size());
        for(ModelVipCarValue modelVipCarValue : getVipCarValues()){
            Log.v("Write", "dict id:" + (short)modelVipCarValue.getLocalizedDictId());
            // Each value takes four bytes, dictionary id then item id. The short casts keep only
            // the low 16 bits, so 40000 is stored and read back as -25536.
            byte[] dictIdArray = ByteBuffer.allocate(2).putShort((short)modelVipCarValue.getLocalizedDictId()).array();
            outputStream.write(dictIdArray);
            byte[] itemIdArray = ByteBuffer.allocate(2).putShort((short)modelVipCarValue.getLocalizedDictItemId()).array();
            outputStream.write(itemIdArray);
        }
        Log.v("Write", "string:" + toString2());
        // The text goes last with no length field, so parse2 takes every byte after the fixed-size
        // records as text.
        outputStream.write(inputBytes2);
        Log.v("ByteArray","ByteArray before:" + inputBytes.length);
        Log.v("ByteArray","ByteArray after:" + outputStream.toByteArray().length);
        // Cipher.doFinal returns the cipher to its initialized state, so these logging calls don't
        // change the final doFinal below.
        Log.v("ByteArray","DES ByteArray before:" + cipher.doFinal(inputBytes).length);
        Log.v("ByteArray","DES ByteArray after:" + cipher.doFinal(outputStream.toByteArray()).length);
        Log.v("ByteArray","DES ByteArray to string before:" + Base64.encodeToString(cipher.doFinal(inputBytes), Base64.DEFAULT).length());
        Log.v("ByteArray","DES ByteArray to string after:" + Base64.encodeToString(cipher.doFinal(outputStream.toByteArray()), Base64.DEFAULT).length());
        Log.v("ByteArray","DES Compress ByteArray to string before:" + Base64.encodeToString(cipher.doFinal(compress(inputBytes)), Base64.DEFAULT).length());
        Log.v("ByteArray","DES Compress ByteArray to string after:" + Base64.encodeToString(cipher.doFinal(compress(outputStream.toByteArray())), Base64.DEFAULT).length());

        // Compression runs before encryption because ciphertext does not compress. Base64.DEFAULT
        // wraps long output with line breaks, so the string can contain newlines.
        return encryptStart + Base64.encodeToString(cipher.doFinal(compress(outputStream.toByteArray())), Base64.DEFAULT);
    }

    /**
     * Same binary layout, compression and encryption as toEncodedString, but returns the raw
     * ciphertext, which parseEncodedBytes accepts. The Log.v calls only print intermediate forms.
     */
    public byte[] toEncodedBytes(String base64key) throws Exception{
        byte[] keyBytes = Base64.decode(base64key, 0);
        Key key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "DES");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] inputBytes = toString().getBytes("UTF8");
        byte[] inputBytes2 = toString2().getBytes("UTF8");

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
        outputStream.write(ByteBuffer.allocate(4).putInt((int)nfcTag).array());
        outputStream.write(ByteBuffer.allocate(1).put((byte)getVips().size()).array());
        outputStream.write(ByteBuffer.allocate(1).put((byte)getVipCarValues().size()).array());
        for(ModelVip vip : getVips()){
            // phone is stored as "+prefix.number": 2 bytes prefix, lowest 5 bytes of the number
            String[] separated = vip.getPhone().replaceAll("\\+","").split("\\.");
            byte[] prefixArray = ByteBuffer.allocate(2).putShort(Short.parseShort(separated[0])).array();
            outputStream.write(prefixArray);
            byte[] numberArray = ByteBuffer.allocate(8).putLong(Long.parseLong(separated[1])).array();
            outputStream.write(new byte[]{numberArray[3],numberArray[4],numberArray[5],numberArray[6],numberArray[7]});
        }
        Log.v("Write", "values size:" + getVipCarValues().size());
        for(ModelVipCarValue modelVipCarValue : getVipCarValues()){
            Log.v("Write", "dict id:" + (short)modelVipCarValue.getLocalizedDictId());
            byte[] dictIdArray = ByteBuffer.allocate(2).putShort((short)modelVipCarValue.getLocalizedDictId()).array();
            outputStream.write(dictIdArray);
            byte[] itemIdArray = ByteBuffer.allocate(2).putShort((short)modelVipCarValue.getLocalizedDictItemId()).array();
            outputStream.write(itemIdArray);
        }
        Log.v("Write", "string:" + toString2());
        outputStream.write(inputBytes2);
        Log.v("ModelNfcCar", "output " + new String(outputStream.toByteArray(),"UTF8"));
        Log.v("BeforeCompress", "toString2 = " + toString2());
        Log.v("BeforeCompress", "utf82[] = " + Utils.bytesToString(inputBytes2));
        Log.v("BeforeCompress", "output = " + outputStream.toString());
        Log.v("BeforeCompress", "output unsigned bytes = " + Utils.bytesToString(outputStream.toByteArray()));
        Log.v("BeforeCompress", "output hex = " + Utils.bytesToHex(outputStream.toByteArray()));
        Log.v("ByteArray","ByteArray before:" + inputBytes.length);
        Log.v("ByteArray","ByteArray after:" + outputStream.toByteArray().length);
        Log.v("ByteArray","DES ByteArray before:" + cipher.doFinal(inputBytes).length);
        Log.v("ByteArray","DES ByteArray after:" + cipher.doFinal(outputStream.toByteArray()).length);
        Log.v("ByteArray","DES Compress ByteArray before:" + cipher.doFinal(compress(inputBytes)).length);
        Log.v("ByteArray","DES Compress ByteArray after:" + cipher.doFinal(compress(outputStream.toByteArray())).length);

        // The returned ciphertext is the encryption of exactly this compressed array.
        byte[] compressedBytes = compress(outputStream.toByteArray());
        Log.v("AfterCompress", "aftercompress bytes = " + Utils.bytesToString(compressedBytes));
        Log.v("AfterCompress", "aftercompress unsigned bytes = " + Utils.bytesToUnsignedString(compressedBytes));
        Log.v("AfterCompress", "aftercompress hex = " + Utils.bytesToHex(compressedBytes));

        byte[] cryptedBytes = cipher.doFinal(compressedBytes);
        Log.v("AfterCompress", "enc bytes = " + Utils.bytesToString(cryptedBytes));
        Log.v("AfterCompress", "enc unsigned bytes = " + Utils.bytesToUnsignedString(cryptedBytes));
        Log.v("AfterCompress", "enc hex = " + Utils.bytesToHex(cryptedBytes));
        return cryptedBytes;
    }

    /**
     * Drops the first encryptStart.length() characters without checking them. It then
     * Base64-decodes the rest, decrypts with the same key, inflates, and parses the binary layout
     * with parse2.
     */
    public static ModelNfcCar parseEncoded(String input, String base64key) throws Exception{
        String input2 = input.substring(encryptStart.length());
        byte[] keyBytes = Base64.decode(base64key, 0);
        SecretKey key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "DES");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decomBytes = decompress(cipher.doFinal(Base64.decode(input2, Base64.DEFAULT)));
        Log.v("Encode", "parseEncoded :" + new String(decomBytes, "UTF8"));
        return parse2(decomBytes);
    }

    /**
     * Byte counterpart of parseEncoded: there is no prefix or Base64 step, only decryption,
     * inflation and parse2.
     */
    public static ModelNfcCar parseEncodedBytes(byte[] input, String base64key) throws Exception{
        byte[] keyBytes = Base64.decode(base64key, 0);
        SecretKey key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "DES");
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decomBytes = decompress(cipher.doFinal(input));
        Log.v("Encode", "decompressed bytes = " + Utils.bytesToString(decomBytes));
        Log.v("Encode", "decompressed unsigned bytes = " + Utils.bytesToUnsignedString(decomBytes));
        Log.v("Encode", "decompressed hex = " + Utils.bytesToHex(decomBytes));


        Log.v("Encode", "parseEncoded :" + new String(decomBytes, "UTF8"));
        return parse2(decomBytes);
    }

    /**
     * Reads the toString form. Plates and names must not contain semicolons, commas or colons,
     * since those separate fields. A tag that is not a number, fewer than two parts, a person
     * without a colon, or a value without two numbers throws.
     */
    public static ModelNfcCar parse(String input) throws  Exception{
        String[] mainSplit = input.split(";");
        ModelNfcCar result = new ModelNfcCar();
        result.setNfcTag(Long.parseLong(mainSplit[0]));
        result.setPlate(mainSplit[1]);
        // String.split drops trailing empty parts, so 42;AB123;; yields only tag and plate and
        // both lists come back empty. 42;AB123;;3:7 keeps an empty people part and one value.
        String[] vips = (mainSplit.length > 2 && mainSplit[2].length() > 0) ? mainSplit[2].split(",") : new String[0];
        ArrayList<ModelVip> vipsArray = new ArrayList<ModelVip>();
        for(int i = 0; i < vips.length; i++){
            ModelVip modelVip = new ModelVip();
            String[] vipSplit = vips[i].split(":");
            // The whole short name goes into name, not first name, unlike parse2, which splits it.
            modelVip.setName(vipSplit[0]);
            modelVip.setPhone(vipSplit[1]);
            vipsArray.add(modelVip);
        }
        result.setVips(vipsArray);
        if(mainSplit.length >= 4){
            String[] vipValues = mainSplit[3].split(",");
            ArrayList<ModelVipCarValue> valuesArray = new ArrayList<ModelVipCarValue>();
            for(int i = 0; i < vipValues.length; i++){
                ModelVipCarValue modelVipCarValue = new ModelVipCarValue();
                String[] vipCarValuesSplit = vipValues[i].split(":");
                modelVipCarValue.setLocalizedDictId(Long.parseLong(vipCarValuesSplit[0]));
                modelVipCarValue.setLocalizedDictItemId(Long.parseLong(vipCarValuesSplit[1]));
                valuesArray.add(modelVipCarValue);
            }
            result.setVipCarValues(valuesArray);
        } else {
            result.setVipCarValues(new ArrayList<ModelVipCarValue>());
        }
        return result;
    }

    /**
     * Reads the layout written by the encoders: a 4-byte big-endian tag, person count, value
     * count, 7 bytes per person, 4 per value, then UTF-8 text plate;names. With 2 people and 3
     * values, the person records span bytes 6 to 19, the values 20 to 31, and the text starts at
     * 32.
     */
    public static ModelNfcCar parse2(byte[] input) throws  Exception{
        ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOfRange(input,0,4));
        byte[] bytesCountVip = Arrays.copyOfRange(input,4,5);
        Log.v("Decoded","bytesCountVip:" + Arrays.toString(bytesCountVip));
        int CountVip = ByteBuffer.wrap(bytesCountVip).get();
        Log.v("Decoded","CountVip:" + CountVip);
        byte[] bytesCountService = Arrays.copyOfRange(input,5,6);
        Log.v("Decoded","bytesCountServices:" + Arrays.toString(bytesCountService));
        int CountServices = ByteBuffer.wrap(bytesCountService).get();
        Log.v("Decoded","CountServices:" + CountServices);

        // Offset 6 is the 4 tag bytes plus the 2 count bytes; it advances past each record block
        // that is present.
        int lastStep = 1 + 5;
        byte[] bytesVips = new byte[]{};
        byte[] bytesServices = new byte[]{};
        if(CountVip > 0) {
            // Arrays.copyOfRange pads with zeros when the range passes the end of input, so a
            // short input yields zero bytes here rather than an exception.
            bytesVips = Arrays.copyOfRange(input,1 + 5,1 + 5 + 7 * CountVip);
            lastStep = 1 + 5 + 7 * CountVip;
        }
        if(CountServices > 0) {
            bytesServices = Arrays.copyOfRange(input,lastStep,lastStep + 4 * CountServices);
            lastStep += 4 * CountServices;
        }
        byte[] bytesString = Arrays.copyOfRange(input, lastStep, input.length);

        String string = new String(bytesString,"UTF8");
        Log.v("Decoded","string:" + string);
        String[] mainSplit = string.split(";");

        ModelNfcCar result = new ModelNfcCar();
        // getInt reads the four bytes as a signed int, so a tag above 2147483647 comes back
        // negative (4294967295 as -1), and bits above 32 are lost.
        result.setNfcTag(bb.getInt());
        // Empty text splits into one empty part, so the plate becomes empty text rather than
        // staying null.
        if(mainSplit.length > 0) {
            result.setPlate(mainSplit[0]);
        }
        String[] vips = new String[0];
        if(mainSplit.length > 1)
            vips = mainSplit[1].split(",");
        ArrayList<ModelVip> vipsArray = new ArrayList<ModelVip>();
        // Person records come from the header count and names from the text by position. If the
        // text has fewer names, the remaining people get only a phone.
        for(int i = 0; i < CountVip; i++){
            byte[] vipBytes = Arrays.copyOfRange(bytesVips, 7 * (i > 0 ? i : 0),7 * (i > 0 ? i : 0) + 7);
            ByteBuffer bb2 = ByteBuffer.wrap(new byte[]{vipBytes[0],vipBytes[1]});
            // Three zero bytes in front of the stored five rebuild the long; for example, 00 00 05
            // 46 4E gives 345678.
            ByteBuffer bb3 = ByteBuffer.wrap(new byte[]{0, 0, 0,vipBytes[2],vipBytes[3],vipBytes[4],vipBytes[5],vipBytes[6]});
            ModelVip modelVip = new ModelVip();
            if(vips.length > i) {
                // the last word is the name, the words before it the first name
                String shortName = vips[i];
                String name;
                // For example, Ann Lee Ray gives name Ray and first name Ann Lee, while a single
                // word Ann gives first name Ann and an empty name. Since names were cut to 15
                // characters, the last word may be partial.
                if(shortName.contains(" ")){
                    String[] nameSplit = shortName.split(" ");
                    name = nameSplit[nameSplit.length - 1];
                    shortName = "";
                    for(int nsi = 0; nsi < nameSplit.length - 1; nsi++){
                        if(nsi != 0){
                            shortName += " ";
                        }
                        shortName += nameSplit[nsi];
                    }
                } else {
                    name = "";
                }
                modelVip.setName(name);
                modelVip.setFirstName(shortName);
            }

            // Rebuilt as plus sign, prefix, dot, number, such as +12.345678. Leading zeros of the
            // number are not kept, so +12.0345 comes back as +12.345.
            modelVip.setPhone("+" + bb2.getShort() + "." + bb3.getLong());
            vipsArray.add(modelVip);
        }
        result.setVips(vipsArray);

        if(CountServices > 0) {
            ArrayList<ModelVipCarValue> valuesArray = new ArrayList<ModelVipCarValue>();
            for (int i = 0; i < CountServices; i++) {
                // Both ids are read back as signed shorts, matching the low 16 bits the encoders
                // stored.
                byte[] carValueBytes = Arrays.copyOfRange(bytesServices, 4 * (i > 0 ? i : 0), 4 * (i > 0 ? i : 0) + 4);
                ByteBuffer bb4 = ByteBuffer.wrap(new byte[]{carValueBytes[0], carValueBytes[1]});
                ByteBuffer bb5 = ByteBuffer.wrap(new byte[]{carValueBytes[2],carValueBytes[3]});
                ModelVipCarValue modelVipCarValue = new ModelVipCarValue();
                modelVipCarValue.setLocalizedDictId(bb4.getShort());
                modelVipCarValue.setLocalizedDictItemId(bb5.getShort());
                valuesArray.add(modelVipCarValue);
            }
            result.setVipCarValues(valuesArray);
        } else {
            result.setVipCarValues(new ArrayList<ModelVipCarValue>());
        }
        Log.v("Decoded", "nfccar:" + result.toString());
        return result;
    }
    /**
     * Deflates the whole input at BEST_COMPRESSION in the zlib format of a default Deflater,
     * pulling output 1 KB at a time. finish() comes before the loop because finished() only turns
     * true after finish() and once all output is drained. The Log lines only report sizes.
     */
    public static byte[] compress( byte[] input ) throws IOException // Compress
    {
        Deflater deflater = new Deflater( );
        deflater.setLevel( Deflater.BEST_COMPRESSION );
        deflater.setInput( input );

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( input.length );
        deflater.finish( );
        byte[] buffer = new byte[ 1024 ]; // 1 kb
        while( !deflater.finished( ) ) {
            int bytesCompressed = deflater.deflate( buffer );
            outputStream.write( buffer, 0, bytesCompressed );
        }
        outputStream.close( );
        byte[] output = outputStream.toByteArray( );
        Log.v( "Encode", "Original: " + input.length );
        Log.v( "Encode", "Compressed: " + output.length );
        Log.v( "Encode", "Original length : " + (encryptStart + Base64.encodeToString(input, Base64.DEFAULT)).length());
        Log.v( "Encode", "Compressed length: " + (encryptStart + Base64.encodeToString(output, Base64.DEFAULT)).length());
        Log.v( "Encode", "Original: " + encryptStart + Base64.encodeToString(input, Base64.DEFAULT));
        Log.v( "Encode", "Compressed: " + encryptStart + Base64.encodeToString(output, Base64.DEFAULT));

        return output;
    }

    /**
     * Inflates zlib data as produced by compress, 1 KB per step, until the stream end; corrupt
     * data throws DataFormatException. The output stream starts at the compressed length and grows
     * as needed.
     */
    public static byte[] decompress( byte[] input ) throws IOException,DataFormatException // DeCompress
    {
        Inflater decompresser = new Inflater( );
        decompresser.setInput( input );

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream( input.length );
        byte[] buffer = new byte[ 1024 ]; // 1 kb
        while( !decompresser.finished( ) ) {
            int bytesCompressed = decompresser.inflate( buffer );
            outputStream.write( buffer, 0, bytesCompressed );
        }
        outputStream.close( );
        byte[] output = outputStream.toByteArray( );
        Log.v( "Encode", "Original: " + input.length );
        Log.v( "Encode", "Decompressed: " + output.length );
        Log.v( "Encode", "Original length : " + (encryptStart + Base64.encodeToString(input, Base64.DEFAULT)).length());
        Log.v( "Encode", "Decompressed length: " + (encryptStart + Base64.encodeToString(output, Base64.DEFAULT)).length());
        Log.v( "Encode", "Original: " + encryptStart + Base64.encodeToString(input, Base64.DEFAULT));
        Log.v( "Encode", "Decompressed: " + encryptStart + Base64.encodeToString(output, Base64.DEFAULT));
        return output;
    }
}
