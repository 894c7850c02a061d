package k2m.koli.utils;

import android.util.Log;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonemetadata;
import com.google.i18n.phonenumbers.Phonenumber;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import k2m.koli.CompanyData;

public class PhoneFormatterNew {
    private static final String TAG = "PhoneFormatter";
    public static final int TYPE_COUNTRY = 1;
    public static final int TYPE_PHONE = 2;
    private static final int COUNTRY_CODE_MAX_LENGTH = 12;
    public int currentCountry = -1;
    /**
     * Leading digits to mask, fixed at 6 and never recomputed from the number. delChar lowers it
     * as the text shrinks and sets -1 on an empty number, after which nothing is masked.
     */
    private int patternChar =6 ;
    private boolean obscured = false;

    public PhoneFormatterNew(int type, String phone) {
        if (type == TYPE_COUNTRY) {
            //if string is a country search through all
            for (int i = 0; i < CountryCode.getCountryCodes().size(); i++) {
                if (CountryCode.getCountryCodes().get(i).country.equals(phone)) {
                    currentCountry = i;
                    return;
                }
            }
        } else {
            setPhoneWithCountryCode(phone);
        }
    }

    public PhoneFormatterNew(int type, String phone, int defCountry) {
        if (type == TYPE_COUNTRY) {
            currentCountry = defCountry;
            currentPhone = "";
        } else {
            setPhoneWithCountryCode(phone);
        }
    }

    private String currentPhone = "";

    /**
     * Rejects input once the digit count reaches getPatternLength (the pattern's slot count, or
     * 12). A new AsYouTypeFormatter is built per call and fed every digit of currentPhone, because
     * that formatter keeps its own state. Non-digit characters such as '*' are appended, skipped
     * by the loop and therefore dropped; if no digit remains, currentPhone becomes "".
     */
    public String addChar(char character) {

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        if(!(currentPhone.replaceAll ("[^0-9]", "").length() < getPatternLength()))
        {
            //return phone and continue
            if (obscured) {
                return getObscuredPhone();
            } else {
                return currentPhone;
            }
        }

        // Uses the selected entry's country value as the region code, falling back to
        // CompanyData's locale country when none is selected.
        AsYouTypeFormatter formatter = phoneUtil.getAsYouTypeFormatter( (currentCountry >= 0 ? CountryCode.getCountryCodes().get(currentCountry).country : CompanyData.getLocale().getCountry()) );

        currentPhone += character;

        String inputNumberAsap = "";
        for (int i = 0; i < currentPhone.length(); i++) {
            if(Character.isDigit(currentPhone.charAt(i)))
                inputNumberAsap = formatter.inputDigit(currentPhone.charAt(i));
        }

        currentPhone = inputNumberAsap;
        //return phone and continue
        if(obscured){
            return getObscuredPhone();
        }else{
            return currentPhone;
        }
    }
    public String getPhoneNumber(){
        if(obscured){
            return getObscuredPhone();
        }else{
            return currentPhone;
        }
    }

    /**
     * Yields "+<country_code> <phone>", or just a leading space and the phone when no country is
     * selected.
     */
    public String currentPhonePlusCC(){
        String currentPhoneCC = (currentCountry >= 0 ? "+" + CountryCode.getCountryCodes().get(currentCountry).country_code : "") + " " + currentPhone;
        return currentPhoneCC;

    }

    /**
     * The "+code" prefix lets parse resolve the country itself; the region argument requires
     * currentCountry to be a valid index.
     */
    public Phonenumber.PhoneNumber PhoneNumer() throws NumberParseException {
        Phonenumber.PhoneNumber phone_number = PhoneNumberUtil.getInstance().parse(currentPhonePlusCC(), CountryCode.getCountryCodes().get(currentCountry).country);
        return phone_number;
    }

    /**
     * Parses the number as if c were already appended, without changing currentPhone.
     */
    public Phonenumber.PhoneNumber PhoneNumer(char c) throws NumberParseException {
        Phonenumber.PhoneNumber phone_number = PhoneNumberUtil.getInstance().parse(currentPhonePlusCC()+c, CountryCode.getCountryCodes().get(currentCountry).country);
        return phone_number;
    }
    /**
     * Removes only the last character, so deleting a formatter-inserted space or dash leaves the
     * digits unchanged until the next call. An empty number sets patternChar to -1 and clears the
     * state through clrPhoneNo.
     */
    public String delChar() {
        //return string if empty
        Log.v(TAG, "delChar number: "+currentPhone);
        if (currentPhone.length() == 0 || currentCountry != -1) {
        if(currentPhone.length() == 0) {
            Log.v(TAG, "delChar currentPhone.length() == 0 number: "+currentPhone);
            patternChar = -1;
            clrPhoneNo();
            return currentPhone;
        }
        else{
            if(currentPhone.length() != 0) {
                currentPhone = currentPhone.substring(0, currentPhone.length() - 1);
                if(currentPhone.length() < patternChar) {
                    patternChar--;
                }
            }
        }

            if(obscured){
                return getObscuredPhone();
            }else{
                return currentPhone;
            }
        }else {
            // Reached only with no country and non-empty text, so the substring is in range.
            currentPhone = currentPhone.substring(0, currentPhone.length() - 1);
            Log.v(TAG, "delChar currentPhone.length() != 0 && currentCountry == -1 number: "+currentPhone);
            if(currentPhone.length() < patternChar) {
                patternChar--;
            }
            if(obscured){
                return getObscuredPhone();
            }else{
                return currentPhone;
            }
        }
    }

    /**
     * Leaves patternChar as it is, so the mask length survives a clear.
     */
    public String clrPhoneNo(){
        obscured = false;
        currentPhone = "";
        return currentPhone;
    }

    public String getPattern() {
        if (currentCountry != -1)
            return CountryCode.getCountryCodes().get(currentCountry).pattern;
        else return null;
    }

    /**
     * Each 'N' and each literal digit in the pattern counts as a slot; with no pattern, the limit
     * is 12 digits.
     */
    public int getPatternLength() {
        if (currentCountry != -1 && getPattern()!=null )
            return CountryCode.getCountryCodes().get(currentCountry).pattern.replaceAll("N","0").replaceAll("\\D+", "").length();
        else return COUNTRY_CODE_MAX_LENGTH;
    }

    /**
     * Merges an original that may hold '*'-masked digits with an edited copy. Position by
     * position, masked or out-of-range digits come from edited at the same index, and every chosen
     * digit goes through addChar.
     */
    public String setPhone(String original, String edited){
        if (currentCountry == -1) {
            currentPhone = original;
        } else {
            String digitsOriginal = original.replaceAll("[^0-9\\^*]", "");
            String digitsEdited = edited.replaceAll("[^0-9\\^*]", "");
            for (int i = 0; i < digitsOriginal.length(); i++) {
                if(digitsOriginal.charAt(i) != '*' && i < getPatternLength()){
                    addChar(digitsOriginal.charAt(i));
                }else{
                    if(i < digitsEdited.length()){
                        addChar(digitsEdited.charAt(i));
                    }
                }
            }
        }
        return currentPhone;
    }
    /**
     * With a country, only digits, '^' and '*' are kept and fed to addChar, which drops the
     * non-digits and appends to the current text.
     */
    public String setPhone(String phone) {
        if (currentCountry == -1) {
            currentPhone = phone;
        } else {
            String digits = phone.replaceAll("[^0-9\\^*]", "");
            for (int i = 0; i < digits.length(); i++) {
                addChar(digits.charAt(i));
            }
        }
        return currentPhone;

    }


    public String getPhone() {
        return currentPhone;
    }

    /**
     * Parses currentPhone for the region and formats it NATIONAL, then replaces the first
     * patternChar digits one at a time with '*'. For example, with 6, "555 123 4567" becomes "***
     * *** 4567". If parsing fails, the unmasked text is returned even though obscured is now set.
     */
    public String getObscuredPhone() {
        if(currentPhone.length()==0){
            return currentPhone;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        StringBuilder obscuredPhone = new StringBuilder(currentPhone);
        obscured = true;
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(currentPhone,(currentCountry >= 0 ? CountryCode.getCountryCodes().get(currentCountry).country : CompanyData.getLocale().getCountry()));
            String formattedPhone = phoneUtil.format(phoneNumber,PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            for (int i = 0; i < patternChar; i++){
                formattedPhone = formattedPhone.replaceFirst("\\d", "*");
            }
            return formattedPhone;
        } catch (NumberParseException e) {
            Log.v(TAG, e.getMessage()+" number: "+currentPhone);
            return obscuredPhone.toString();
        }
    }

    /**
     * Splits "+code.number" at the dot and selects the first entry whose country_code equals the
     * code's digits. The first occurrence of the pattern's embedded digits is then stripped from
     * the number. The code must match an entry, or a country must already be selected, because the
     * log line below indexes currentCountry.
     */
    public String setPhoneWithCountryCode(String phone) {
        Log.v(TAG, "phone " + phone);
        if (phone.contains(".")) {
            String[] phoneList = phone.split("\\.");
            phoneList[0]=phoneList[0].replaceAll("\\D+", "");
            for (int i = 0; i < CountryCode.getCountryCodes().size(); i++) {
                if (CountryCode.getCountryCodes().get(i).country_code.equals(phoneList[0])) {
                    currentCountry = i;
                    break;
                }
            }
            Log.v(TAG, "country code " + CountryCode.getCountryCodes().get(currentCountry));
            if (phoneList.length > 1) {
                if(getPattern() != null)
                phoneList[1] = phoneList[1].replaceFirst(getPattern().replaceAll("\\D+", ""), "");
                phone = phoneList[1];
            } else {
                phone = "";
            }
        }
        setPhone(phone);
        return currentPhone;
    }

    public String getCountryCodeByCountry(String country) {
        for (int i = 0; i < CountryCode.getCountryCodes().size(); i++) {
            if (CountryCode.getCountryCodes().get(i).country.equals(country))
                return CountryCode.getCountryCodes().get(i).country_code;
        }
        return null;
    }

    /**
     * Returns "" instead of indexing the list when no country is selected.
     */
    public String getCountryCode() {
        if(currentCountry >= 0)
            return CountryCode.getCountryCodes().get(currentCountry).country_code;
        else
            return "";
    }

    /**
     * Produces "+<country_code>.<digits>" from the formatted text, dropping the pattern's embedded
     * digits as setPhoneWithCountryCode does on input.
     */
    public String getPhoneToSend() {
        if (currentCountry == -1) {
            return currentPhone;
        } else {
            String trimmedPhone = currentPhone.replaceAll("\\D+", "");
            if (getPattern() != null) {
                trimmedPhone = trimmedPhone.replaceFirst(getPattern().replaceAll("\\D+", ""), "");
            }
            return "+" + getCountryCode() + "." + trimmedPhone;
        }
    }

    public String getCountry() {
        if (currentCountry >= 0)
        return CountryCode.getCountryCodes().get(currentCountry).country;
        else return "none";
    }

    /**
     * Parses "+" plus the country code plus the formatted currentPhone and returns
     * libphonenumber's validity check. A parse failure or an ArrayIndexOutOfBoundsException yields
     * false.
     */
    public boolean validateNumber() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        try {
            Log.v(TAG, "parsing +" + CountryCode.getCountryCodes().get(currentCountry).country_code+currentPhone + " % " + CountryCode.getCountryCodes().get(currentCountry).country);
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse("+"+CountryCode.getCountryCodes().get(currentCountry).country_code+currentPhone,CountryCode.getCountryCodes().get(currentCountry).country);
            // The number type is computed only for this log line and does not affect the result.
            Log.v(TAG, "validateNumber"+" currentPhone: "+ currentPhone + " PhoneNumber:" + phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL ) + "  is valid:" + phoneUtil.isValidNumber(phoneNumber) + " is mobile:" + ( phoneUtil.getNumberType(phoneNumber) == PhoneNumberUtil.PhoneNumberType.MOBILE ) );
            return phoneUtil.isValidNumber(phoneNumber);
        } catch (NumberParseException e) {
            Log.v(TAG, e.getMessage()+" number: "+currentPhone);
            return false;
        }
        catch ( ArrayIndexOutOfBoundsException e ){
        }
        return false;
    }

    /**
     * Country names in list order, so positions line up with currentCountry indexes.
     */
    public static ArrayList<String> getPhoneCodes(){
        int sizeOfFile = CountryCode.getCountryCodes().size();
        ArrayList<String> codes = new ArrayList<String >();
        for(int c = 0; c < sizeOfFile; c++){
            codes.add(CountryCode.getCountryCodes().get(c).country);
        }
        return codes;
    }

    /**
     * Returns -1 when no lengths are known, including when the lookup below fails.
     */
    public int getPhoneNumberPossibleMinLength(){
        List<Integer> phoneNumberPossibleLengthList = getPhoneNumberPossibleLengths();
        return phoneNumberPossibleLengthList.isEmpty()?-1: Collections.min(phoneNumberPossibleLengthList);
    }

    /**
     * Maps the numeric country_code to its main region, then reads that region's number
     * description for type UNKNOWN. The two lookups are reached through reflection and
     * setAccessible. Any failure is logged and gives an empty list: no country selected, a
     * non-numeric code, or a missing method.
     */
    public List<Integer> getPhoneNumberPossibleLengths(){
        List<Integer> phoneNumberPossibleLengthList = new ArrayList<>();
        try {
            if(currentCountry < 0)
                throw new RuntimeException("No country code selected");
            int country_code = Integer.valueOf(CountryCode.getCountryCodes().get(currentCountry).country_code);
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            String regionCode = phoneUtil.getRegionCodeForCountryCode(country_code);
            // metadata lookups are not public in PhoneNumberUtil, so they are reached via reflection
            Method getMetadataForRegion = phoneUtil.getClass().getDeclaredMethod("getMetadataForRegion", String.class);
            getMetadataForRegion.setAccessible(true);
            Phonemetadata.PhoneMetadata metadata = (Phonemetadata.PhoneMetadata)getMetadataForRegion.invoke(phoneUtil, regionCode);
            Method getNumberDescByType = phoneUtil.getClass().getDeclaredMethod("getNumberDescByType", new Class[]{Phonemetadata.PhoneMetadata.class, PhoneNumberUtil.PhoneNumberType.class});
            getNumberDescByType.setAccessible(true);
            Phonemetadata.PhoneNumberDesc phoneNumberDesc = (Phonemetadata.PhoneNumberDesc)getNumberDescByType.invoke(phoneUtil, metadata, PhoneNumberUtil.PhoneNumberType.UNKNOWN);
            phoneNumberPossibleLengthList = phoneNumberDesc.getPossibleLengthList();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            e.printStackTrace();
        }
        return phoneNumberPossibleLengthList;
    }

    /**
     * Checks the first character of currentPhone as stored, formatting included.
     */
    public boolean hasItalianLeadingZero() {
        return currentPhone.startsWith("0");
    }
}
