/*
 * Formats a phone number as it is typed, using a pattern from the selected CountryCode entry in
 * which each 'N' is a digit slot and every other character is inserted automatically. The shared
 * state is currentCountry (an index into CountryCode.getCountryCodes(), -1 for none), the typed
 * text currentPhone, and the masking pair obscured/patternChar. addChar and delChar edit
 * currentPhone against the pattern. setPhone and setPhoneWithCountryCode replay digits through
 * addChar, so a country must be selected before the digits arrive. getPhoneToSend,
 * getObscuredPhone and validateNumber read the result back out.
 */
package k2m.koli.utils;

import java.util.ArrayList;

public class PhoneFormatter {
    private static final String TAG = "PhoneFormatter";
    public static final int TYPE_COUNTRY = 1;
    public static final int TYPE_PHONE = 2;
    /**
     * Cap on the typed length when no pattern applies; getPatternLength also returns it as the
     * fallback digit count.
     */
    private static final int COUNTRY_CODE_MAX_LENGTH = 12;
    /**
     * Index into CountryCode.getCountryCodes(); -1 means no country is selected, and most methods
     * then skip pattern handling.
     */
    public int currentCountry = -1;
    /**
     * Number of leading positions getObscuredPhone masks; -1 means not yet computed, so the next
     * getObscuredPhone call derives it.
     */
    private int patternChar =-1 ;
    /**
     * Set by getObscuredPhone; while true, the editing methods return the masked form instead of
     * currentPhone. clrPhoneNo and delChar on an empty number clear it.
     */
    private boolean obscured = false;

    /**
     * With TYPE_COUNTRY the first entry whose country equals phone is selected, and no match
     * leaves currentCountry at -1; any other type parses phone as "code.number".
     */
    public PhoneFormatter(int type, String phone) {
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

    /**
     * TYPE_COUNTRY selects defCountry by index without checking it against the list size.
     */
    public PhoneFormatter(int type, String phone, int defCountry) {
        if (type == TYPE_COUNTRY) {
            currentCountry = defCountry;
            currentPhone = "";
        } else {
            setPhoneWithCountryCode(phone);
        }
    }

    /**
     * Field initializers run before any constructor body, so setPhoneWithCountryCode already sees
     * "" here rather than null.
     */
    private String currentPhone = "";

    /**
     * With a pattern, literal pattern characters are copied up to the next 'N' and then the typed
     * character fills that slot. For example, with "(NNN) NNN", typing '5' into "" appends '(' and
     * then '5', giving "(5". Without a pattern, characters are appended raw up to 12.
     */
    public String addChar(char character) {

        if (currentCountry != -1 && CountryCode.getCountryCodes().get(currentCountry).pattern != null) {
            // A full pattern makes further characters a no-op; the current text is returned
            // unchanged.
            if (currentPhone.length() == getPattern().length()) {
              if(obscured){
                  return getObscuredPhone();
              }else {
                  return currentPhone;
              }

                //if ends with "N" check string against pattern and append not N again
            } else {
                char nextChar = getPattern().charAt(currentPhone.length());
                while (nextChar != 'N') {
                    currentPhone += nextChar;
                    nextChar = getPattern().charAt(currentPhone.length());
                }
                currentPhone += character;
            }
        } else {
            if (currentPhone.length() < COUNTRY_CODE_MAX_LENGTH) {
                //if not search for pattern by the length
                currentPhone += character;
            }else{
                if(obscured){
                    return getObscuredPhone();
                }else{
                    return currentPhone;
                }

            }
        }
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
     * With a country selected, the last character is removed, and then trailing literal pattern
     * characters are stripped so the text ends on a digit slot. For example, with "(NNN) NNN",
     * "(555) 1" becomes "(555) " and then "(555". Without a country, one character is removed.
     * patternChar shrinks with the text so the mask never reaches past its end.
     */
    public String delChar() {
        //return string if empty
        if (currentPhone.length() == 0 || currentCountry != -1) {
        //if contains less delete non digits
        if(currentPhone.length() == 0) {
            // An empty number also resets masking, so a fresh entry is shown unmasked.
            patternChar = -1;
            obscured = false;
            return currentPhone;
        }
        else{
            if(currentPhone.length() != 0) {
                currentPhone = currentPhone.substring(0, currentPhone.length() - 1);
                if(currentPhone.length() < patternChar) {
                    patternChar--;
                }
            }
            if(currentPhone.length() != 0){
                // Countries without a pattern only lose the single character removed above.
                if(getPattern() != null && getPattern().charAt(currentPhone.length() - 1) != 'N'){
                    while(currentPhone.length() != 0 && getPattern().charAt(currentPhone.length() - 1) != 'N'){
                        currentPhone = currentPhone.substring(0, currentPhone.length() - 1);
                        if(currentPhone.length() < patternChar) {
                            patternChar--;
                        }
                    }
                }
            }
        }

            if(obscured){
                return getObscuredPhone();
            }else{
                return currentPhone;
            }
        }else {
            // Reached only when there is no country and the text is non-empty, so the substring is
            // in range.
            currentPhone = currentPhone.substring(0, currentPhone.length() - 1);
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
     * Resetting patternChar to -1 makes the next getObscuredPhone recompute the mask length.
     */
    public String clrPhoneNo(){
        obscured = false;
        currentPhone = "";
        patternChar = -1;
        return currentPhone;
    }

    public String getPattern() {
        if (currentCountry != -1)
            return CountryCode.getCountryCodes().get(currentCountry).pattern;
        else return null;
    }

    /**
     * Counts the digit slots: each 'N' becomes '0' and the non-digits are dropped, so digits
     * written into the pattern also count. For example, "(NNN) NNN-NNNN" gives 10.
     */
    public int getPatternLength() {
        if (currentCountry != -1 && getPattern()!=null )
            return CountryCode.getCountryCodes().get(currentCountry).pattern.replaceAll("N","0").replaceAll("\\D+", "").length();
        else return COUNTRY_CODE_MAX_LENGTH;
    }

    /**
     * With a country, only digits, '^' and '*' are kept and are fed through addChar, so literal
     * pattern characters are re-inserted. The result is appended to the existing currentPhone, not
     * substituted for it.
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
    /**
     * original may hold '*'-masked digits. Each masked position, or each position past the pattern
     * length, takes the digit at the same index in edited. patternChar becomes one past the last
     * '*', so the same prefix stays masked. For example, "***45" with "12345" feeds 1, 2, 3, 4, 5
     * with patternChar 3.
     */
    public String setPhone(String original, String edited){
        if (currentCountry == -1) {
            currentPhone = original;
        } else {
            patternChar = original.lastIndexOf("*") + 1;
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

    public String getPhone() {
        return currentPhone;
    }

    /**
     * Calling this switches the formatter into masked mode. The mask length is computed once:
     * length minus 4 for 7 or more characters, otherwise 3. With a pattern, it is the pattern
     * length minus the entry's obscureLength. For example, "5551234567" with no pattern gives
     * "******4567".
     */
    public String getObscuredPhone() {
        if(currentPhone.length()==0){
            return currentPhone;
        }
        StringBuilder obscuredPhone = new StringBuilder(currentPhone);
        obscured = true;
        if(patternChar == -1){
            patternChar = currentPhone.length() >= 7 ? currentPhone.length()-4 : 3;
            if(getPattern() != null && currentCountry != -1 ){
                int obscureLength = CountryCode.getCountryCodes().get(currentCountry).obscureLength;
                patternChar = getPattern().length() - obscureLength;
            }
        }
        if (getPattern() != null) {
            for (int i = 0; i < patternChar; i++) {
                if(i < obscuredPhone.length()){
                    // Only digit slots of the pattern ('N' or a literal digit) are masked, so
                    // brackets and spaces stay visible.
                    if (Character.isDigit(getPattern().replace("N", "0").charAt(i))) {
                        obscuredPhone.setCharAt(i, '*');
                    }
                }
            }
        } else {
            // Without a pattern, only digit characters within the mask length become '*'.
            for (int i = 0; i < patternChar; i++) {
                if(i < obscuredPhone.length()){
                    if (Character.isDigit(obscuredPhone.charAt(i)))
                        obscuredPhone.setCharAt(i, '*');
                }
            }
        }

        return obscuredPhone.toString();
    }

    /**
     * Input like "+44.7911" is split at the dot. The part before the dot, stripped to digits,
     * selects the first entry with that country_code, and no match keeps the prior selection. The
     * first occurrence of the pattern's embedded digits, used as a regex, is then removed from the
     * number part. Input with no dot goes to setPhone whole.
     */
    public String setPhoneWithCountryCode(String phone) {
        if (phone.contains(".")) {
            String[] phoneList = phone.split("\\.");
            phoneList[0]=phoneList[0].replaceAll("\\D+", "");
            for (int i = 0; i < CountryCode.getCountryCodes().size(); i++) {
                if (CountryCode.getCountryCodes().get(i).country_code.equals(phoneList[0])) {
                    currentCountry = i;
                    break;
                }
            }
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
     * Requires a selected country, since currentCountry is used directly as an index.
     */
    public String getCountryCode() {
        return CountryCode.getCountryCodes().get(currentCountry).country_code;
    }

    /**
     * Produces "+<country_code>.<digits>" with the pattern's embedded digits removed, matching the
     * form setPhoneWithCountryCode parses. With no country, the typed text is returned as it is.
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
     * The digit count must equal the pattern's slot count, or be at least 7 without a pattern. If
     * the country has validationRules, the formatted currentPhone must also start with one of
     * those prefixes.
     */
    public boolean validateNumber() {

        String digits = currentPhone.replaceAll("N", "0").replaceAll("\\D+", "");
        if (((getPattern() != null) ? getPatternLength() != digits.length() : digits.length() < 7)) {
            return false;
        } else {
            if (currentCountry == -1 || CountryCode.getCountryCodes().get(currentCountry).validationRules == null) {
                return true;
            } else {
                String[] rules = CountryCode.getCountryCodes().get(currentCountry).validationRules;
                for (int i = 0; i < rules.length; i++) {
                    if (currentPhone.startsWith(rules[i]))
                        return true;
                }
            }
        }

        return false;

    }
    /**
     * Country names in list order, so a position in this list equals the matching currentCountry
     * index.
     */
    public static ArrayList<String> getPhoneCodes(){
        int sizeOfFile = CountryCode.getCountryCodes().size();
        ArrayList<String> codes = new ArrayList<String >();
        for(int c = 0; c < sizeOfFile; c++){
            codes.add(CountryCode.getCountryCodes().get(c).country);
        }
        return codes;
    }
}
