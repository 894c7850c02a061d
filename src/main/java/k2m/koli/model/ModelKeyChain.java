/*
 * Holds one key-chain record (tag number, plate, phone, names, ticket, custom text and a list of
 * dictionary value pairs). It moves the record between components through Parcelable, and to and
 * from a compact encrypted byte form. toEncodedBytes packs the fields into a fixed binary layout
 * followed by a semicolon-separated UTF-8 tail, deflates it, encrypts it with DES using the last
 * key in Config.vipKey and prepends a five-byte ASCII header. parseEncodedBytes decrypts the bytes
 * it is given directly with a chosen key index, inflates them and hands them to parse2, which
 * reads the same layout back. setVipCarValues(String[]) builds the value list from raw strings
 * using CompanyData car field definitions.
 */
package k2m.koli.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import k2m.koli.CompanyData;
import k2m.koli.utils.Config;

import org.apache.commons.lang3.StringUtils;

import pl.selvario.model.ModelVipCarValue;

public class ModelKeyChain implements Parcelable {

    /**
     * Kept as a long, but the encoded form stores only its low 32 bits, read back as a signed int.
     */
    private long nfcTag;
    private String plate;
    /**
     * Each element pairs a localized dictionary id with an item id; the encoded form stores both
     * as 16-bit shorts.
     */
    private ArrayList<ModelVipCarValue> vipCarValues;
    private String vTicket;
    private String custom;
    private String phone;
    private String name;
    private String firstName;

    public static final String encryptStart = "*0%";

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two must change
     * together.
     */
    public ModelKeyChain(Parcel in){
        nfcTag = in.readLong();
        plate = in.readString();
        vipCarValues = new ArrayList<>();
        in.readList(vipCarValues, ModelVipCarValue.class.getClassLoader());
        vTicket = in.readString();
        custom = in.readString();
        phone = in.readString();
        name = in.readString();
        firstName = in.readString();
    }

    public ModelKeyChain(){}

    public long getNfcTag() {
        return nfcTag;
    }

    public void setNfcTag(long nfcTag) {
        this.nfcTag = nfcTag;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }

    public ArrayList<ModelVipCarValue> getVipCarValues() {
        return vipCarValues;
    }

    public String getvTicket() {
        return vTicket;
    }

    public void setvTicket(String VTicket) {
        this.vTicket = VTicket;
    }

    public String getCustom() {
        return custom;
    }

    public void setCustom(String app) {
        this.custom = app;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setVipCarValues(ArrayList<ModelVipCarValue> vipCarValues) {
        this.vipCarValues = vipCarValues;
    }

    /**
     * Appends to any existing list, creating it if null. An entry with an underscore names its car
     * field by id; an entry without one is matched to the car field at the same index.
     */
    public void setVipCarValues(String[] values){
        if (vipCarValues == null){
            vipCarValues = new ArrayList<>();
        }

        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            // The text after the first underscore must be a numeric field id, or parseLong or the
            // array access throws.
            if (value != null && value.contains("_")) {
                String[] valueSplit = value.split("_");
                ModelCarField mc = CompanyData.getCarFieldById(Long.parseLong(valueSplit[1]));
                // Only fields whose localized dictionary id is 1 or 2 produce a value; all others
                // are dropped.
                if (mc != null && (mc.getLocalizedDictId() == 1 || mc.getLocalizedDictId() == 2)) {
                    ModelVipCarValue mv = new ModelVipCarValue();
                    mv.setLocalizedDictId(mc.getLocalizedDictId());

                    // Example: "a_7_" splits to ["a","7"] because trailing empties are removed,
                    // but has two underscores, so item id -1. "a_7_red" looks the item up by
                    // "red". "a_7" also gets -1.
                    if (valueSplit.length == 2 && StringUtils.countMatches(value, "_") == 2) {
                        mv.setLocalizedDictItemId(-1L);
                    } else if (valueSplit.length > 2) {
                        mv.setLocalizedDictItemId(mc.getLocalizedDictItemIdByValue(valueSplit[2]));
                    } else {
                        mv.setLocalizedDictItemId(-1L);
                    }

                    vipCarValues.add(mv);
                }
            } else if (value != null && i < CompanyData.getCarFields().size()) {
                if (CompanyData.getCarFields().get(i).getLocalizedDictId() == 1 ||
                        CompanyData.getCarFields().get(i).getLocalizedDictId() == 2) {
                    if (values[i].length() > 0) {
                        ModelVipCarValue mv = new ModelVipCarValue();
                        mv.setLocalizedDictId(CompanyData.getCarFields().get(i).getLocalizedDictId());
                        mv.setLocalizedDictItemId(CompanyData.getCarFields().get(i).getLocalizedDictItemIdByValue(values[i]));
                        vipCarValues.add(mv);
                    }
                }
            }
        }
    }

    /**
     * Format is tag;count;dictId:itemId;...;phone followed directly by the name, then
     * ;plate;ticket;custom, with null ticket or custom written as empty. vipCarValues must be
     * non-null here.
     */
    @Override
    public String toString(){

        String s = nfcTag +";"+ vipCarValues.size() +";";

        for (ModelVipCarValue val : vipCarValues){
            s = s+ val.getLocalizedDictId() +":"+ val.getLocalizedDictItemId() +";";
        }

        s = s + phone + getNameString() +";"+ plate+";"+ (vTicket == null? "": vTicket)+";"+ (custom == null? "" : custom);

        return s;
    }

    /**
     * Builds the same tail as toString; toEncodedBytes uses it as the UTF-8 text part. A null
     * plate is written as "null".
     */
    private String restString() {
        return getNameString() + ";" + plate + ";" + (vTicket == null ? "" : vTicket) + ";" + (custom == null ? "" : custom);
    }

    /**
     * Joins first name and name with one space, skipping either when null or empty. Example: "Ab"
     * plus "Cdefghijklmnop" gives 17 characters, which is cut to the first 14.
     */
    private String getNameString() {
        String resultName = "";
        if (firstName != null && firstName.length() > 0) {
            resultName = firstName;
        }
        if (name != null && name.length() > 0) {
            if (resultName.length() > 0) {
                resultName = resultName + " ";
            }
            resultName = resultName + name;
        }
        // limit the length of the combined name
        if (resultName.length() > 15) {
            // A result of exactly 15 characters is kept whole; anything longer keeps only 14.
            resultName = resultName.substring(0, 14);
        }
        return resultName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must mirror the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(nfcTag);
        dest.writeString(plate);
        dest.writeList(vipCarValues);
        dest.writeString(vTicket);
        dest.writeString(custom);
        dest.writeString(phone);
        dest.writeString(name);
        dest.writeString(firstName);
    }

    public static final Parcelable.Creator<ModelKeyChain> CREATOR
            = new Parcelable.Creator<ModelKeyChain>() {
        @Override
        public ModelKeyChain createFromParcel(Parcel in) {
            return new ModelKeyChain(in);
        }

        @Override
        public ModelKeyChain[] newArray(int size) {
            return new ModelKeyChain[size];
        }
    };

    /**
     * Requires a non-null vipCarValues and a phone of the form "+prefix.number" containing a dot.
     * Output is the header followed by DES(deflate(binary part + UTF-8 tail)).
     */
    public byte[] toEncodedBytes() throws Exception {
        // Encoding always uses the last key; decoding picks a key by index, so older records stay
        // readable by earlier indices.
        String key = Config.vipKey[Config.vipKey.length -1];

        byte[] encodedKey = Base64.decode(key, Base64.DEFAULT);
        SecretKeySpec secretKey = null;
        secretKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "DES");
        Cipher cipher = null;

        cipher = Cipher.getInstance("DES");

        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        ByteArrayOutputStream byteResult = new ByteArrayOutputStream();

        //int val
        byte[] v = ByteBuffer.allocate(4).putInt((int) nfcTag).array();
        // ByteBuffer is big-endian by default, so the four bytes run from most to least
        // significant.
        byteResult.write(v);

        //n val Int
        byte[] n = ByteBuffer.allocate(1).put((byte) (getVipCarValues().size())).array();
        // The count occupies a single byte, so only the low 8 bits of the list size are kept.
        byteResult.write(n);
        Log.v("Write", "values size:" + getVipCarValues().size());

        //x,y Short(2) Short(2)
        for (ModelVipCarValue value : getVipCarValues()) {
            Log.v("Write", "dict id:" + (short) value.getLocalizedDictId());
            // Each value takes 4 bytes: dictionary id then item id, each cast to a short. An item
            // id of -1 becomes 0xFFFF and reads back as -1.
            byte[] a = ByteBuffer.allocate(2).putShort((short) value.getLocalizedDictId()).array();
            byteResult.write(a);
            byte[] b = ByteBuffer.allocate(2).putShort((short) value.getLocalizedDictItemId()).array();
            byteResult.write(b);
        }

        //country prefix and number from getPhone
        String[] binary = getPhone().replaceAll("\\+", "").split("\\.");

        // Example: "+1.5551234" loses the plus, splits on the dot into "1" and "5551234", and
        // writes 1 as a short. A prefix above 32767 or a missing dot throws.
        byte[] c = ByteBuffer.allocate(2).putShort(Short.parseShort(binary[0])).array();
        byteResult.write(c);

        byte[] d = ByteBuffer.allocate(8).putLong(Long.parseLong(binary[1])).array();

        // only the lowest 5 bytes of the number are written
        byte[] e = new byte[5];
        // Bytes 3 to 7 of the big-endian long are its lowest 40 bits, so numbers up to
        // 1099511627775 survive the round trip.
        e[0] = d[3];
        e[1] = d[4];
        e[2] = d[5];
        e[3] = d[6];
        e[4] = d[7];
        byteResult.write(e);

        // strings to write with ; separators
        if (name != null && name.length() > 15) {
            // This shortens the object's own name field, not just the encoded copy.
            name = name.substring(0, 14);
        }

        byte[] str = this.restString().getBytes("UTF8");
        byteResult.write(str);

        byte[] encrypted = byteResult.toByteArray();
        byte[] enc;

        // Compression runs before encryption. "DES" without a mode uses the provider's default
        // mode and padding, which decoding must match.
        enc = cipher.doFinal(compress(encrypted));

        ByteArrayOutputStream byteResult2 = new ByteArrayOutputStream();

        String start = "TEZKC";
        // The five header bytes come before the ciphertext; parseEncodedBytes decrypts its whole
        // input, so callers strip this header first.
        byteResult2.write(ByteBuffer.allocate(start.getBytes().length).put(start.getBytes()).array());
        byteResult2.write(ByteBuffer.allocate(enc.length).put(enc).array());

        byte[] bytesWithHead = byteResult2.toByteArray();
        Log.v("Compressed", "size " + byteResult2.size() + "; bytes size " + bytesWithHead.length);

        // Returns a fresh copy equal to bytesWithHead.
        return byteResult2.toByteArray();
    }

    /**
     * finish() must be called before the loop, or finished() never becomes true. Output is
     * collected in 1024-byte chunks at best compression.
     */
    public static byte[] compress(byte[] bytesToCompress) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        deflater.setInput(bytesToCompress);
        ByteArrayOutputStream bytesCompressed = new ByteArrayOutputStream(bytesToCompress.length);

        deflater.finish();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int byteCount = deflater.deflate(buffer);
            bytesCompressed.write(buffer, 0, byteCount);
        }

        bytesCompressed.close();

        return bytesCompressed.toByteArray();
    }

    /**
     * keyNumber indexes Config.vipKey. Cipher and inflate exceptions propagate to the caller
     * unchanged.
     */
    public static ModelKeyChain parseEncodedBytes(byte[] bytes, int keyNumber) throws Exception {

        String key = Config.vipKey[keyNumber];

        byte[] encodedKey = Base64.decode(key, Base64.DEFAULT);
        SecretKeySpec secretKey = null;
        secretKey = new SecretKeySpec(encodedKey, 0, encodedKey.length, "DES");
        Cipher cipher = null;

        cipher = Cipher.getInstance("DES");

        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        ModelKeyChain modelNFCCar = null;

        byte[] bytesDecoded = cipher.doFinal(bytes);

        byte[] bytesDecoded2 = decompress(bytesDecoded);

        modelNFCCar = parse2(bytesDecoded2);

        return modelNFCCar;
    }

    /**
     * Layout: 4-byte tag, 1-byte count n, n times 4 bytes of values, 2-byte prefix, 5-byte number,
     * then UTF-8 text to the end.
     */
    public static ModelKeyChain parse2(byte[] decoded) throws Exception {
        //int val
        byte[] v = Arrays.copyOfRange(decoded, 0, 4);
        ByteBuffer buffV = ByteBuffer.wrap(v);

        //n val Int
        byte[] nBytes = Arrays.copyOfRange(decoded, 4, 5);
        Log.v("Decoded", "bytesCountVip:" + Arrays.toString(nBytes));
        // Read as a signed byte, so a stored count above 127 comes back negative, and no values
        // are then read.
        byte n = ByteBuffer.wrap(nBytes).get();
        Log.v("Decoded", "CountVip:" + n);

        int startPosition = 5;
        int n2 = 0;
        // Stays empty when n is not positive, so the value loop below never touches it.
        byte[] dictValues = new byte[n2];
        if (n > 0) {
            n2 = n * 4;
            dictValues = Arrays.copyOfRange(decoded, startPosition, startPosition + n2);
        }

        startPosition += n2;

        //country prefix (2 bytes) and phone number (5 bytes)
        byte[] phoneAndprefix = Arrays.copyOfRange(decoded, startPosition, startPosition + 7);

        ByteBuffer buffCountryPhone = ByteBuffer.wrap(new byte[]{phoneAndprefix[0], phoneAndprefix[1]});
        // Three leading zero bytes rebuild the 40-bit number as a long.
        ByteBuffer buffPhone = ByteBuffer.wrap(new byte[]{0, 0, 0, phoneAndprefix[2],
                phoneAndprefix[3],
                phoneAndprefix[4],
                phoneAndprefix[5],
                phoneAndprefix[6]});

        startPosition += 7;

        String string = new String(Arrays.copyOfRange(decoded, startPosition, decoded.length), "UTF8");
        Log.v("Decoded", "string:" + string);

        ModelKeyChain modelNFCCar = new ModelKeyChain();
        // Example: prefix 1 and number 5551234 give "+1.5551234".
        modelNFCCar.setPhone("+" + buffCountryPhone.getShort() + "." + buffPhone.getLong());
        modelNFCCar.setNfcTag(buffV.getInt());

        if (string.length() > 0) {
            // Fields are taken by position: 0 name, 1 plate, 2 ticket, 3 custom. split drops
            // trailing empty strings, so an empty custom or ticket leaves the field null.
            String[] strings = string.split(";");
            if (strings.length > 3) {
                modelNFCCar.setCustom(strings[3]);
            }
            if (strings.length > 2) {
                modelNFCCar.setvTicket(strings[2]);
            }
            if (strings.length > 1) {
                modelNFCCar.setPlate(strings[1]);
            }
            if (strings.length > 0) {
                String name = strings[0];
                String fName = "";
                // The last space-separated word goes to name and the rest, rejoined with single
                // spaces, to firstName. Example: "Ab Cd Ef" gives name "Ef" and firstName "Ab Cd".
                // With no space, the whole text goes to firstName and name is empty.
                if (name.contains(" ")) {
                    String[] names = name.split(" ");
                    fName = names[names.length - 1];
                    name = "";
                    for (int i = 0; i < names.length - 1; i++) {
                        if (i != 0) {
                            name += " ";
                        }
                        name += names[i];
                    }
                }
                modelNFCCar.setName(fName);
                modelNFCCar.setFirstName(name);
            }
        }

        if (n > 0) {
            ArrayList<ModelVipCarValue> values = new ArrayList<>();

            // Value x is read from offset 4x within dictValues.
            for (int x = 0; x < n; x++) {
                int start = 0;
                if (x > 0) {
                    start = x * 4;
                }
                byte[] vc = Arrays.copyOfRange(dictValues, start, start + 4);
                ByteBuffer buffVDict = ByteBuffer.wrap(new byte[]{vc[0], vc[1]});
                ByteBuffer buffVDictItem = ByteBuffer.wrap(new byte[]{vc[2], vc[3]});

                ModelVipCarValue modelVipCarValue = new ModelVipCarValue();
                modelVipCarValue.setLocalizedDictId(buffVDict.getShort());
                modelVipCarValue.setLocalizedDictItemId(buffVDictItem.getShort());
                values.add(modelVipCarValue);
            }

            modelNFCCar.setVipCarValues(values);
        } else {
            // An empty list rather than null keeps toString below from failing.
            modelNFCCar.setVipCarValues(new ArrayList<ModelVipCarValue>());

        }

        Log.v("Decoded", "nfccar:" + modelNFCCar.toString());
        return modelNFCCar;
    }

    /**
     * Inflates in 1024-byte chunks until the stream's end marker is reached.
     */
    public static byte[] decompress(byte[] bytesToDecompress) throws IOException, DataFormatException {

        Inflater inflater = new Inflater();
        inflater.setInput(bytesToDecompress);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(bytesToDecompress.length);
        byte[] buffer = new byte[1024];
        while (!inflater.finished()) {
            int byteCount = inflater.inflate(buffer);
            outputStream.write(buffer, 0, byteCount);
        }
        outputStream.close();
        byte[] output = outputStream.toByteArray();
        return output;


    }


}
