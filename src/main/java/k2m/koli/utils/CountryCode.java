/*
 * Keeps one static, ordered table of phone dialing entries that is filled once when the class
 * loads. Each entry pairs a two-letter country key with its dialing digits and, for some entries,
 * a number pattern of N placeholders, a tail length widened to cover separators, and a list of
 * prefix strings. The static block builds every entry through one of the two constructors.
 * getCountryCodes hands out that same list, and getCodePosition returns an index into it, so any
 * index depends on the order in which entries were added. toString renders an entry as its key
 * followed by its code in parentheses.
 */
package k2m.koli.utils;

import java.util.ArrayList;

/**
 * Each instance is one table entry. Every field can be written after construction, and the shared
 * table lives in phone_codes.
 */
public class CountryCode {
	/**
	 * This key is matched exactly and case-sensitively by getCodePosition. Several entries share a
	 * key (CA, DO, PR), so a key alone does not pick a single entry.
	 */
	public String country;
	/**
	 * The dialing digits kept as text, such as "1" or "1204". toString also uses this value as the
	 * input string to replaceFirst.
	 */
	public String country_code;
	/**
	 * N marks a digit position and every other character is a separator. Every three-argument call
	 * in the static block passes null here.
	 */
	String pattern;
	/**
	 * Stays -1 for entries built with the three-argument constructor. Otherwise it holds the
	 * requested digit count plus the separators found in that many trailing pattern characters.
	 */
	int obscureLength = -1;
	/**
	 * The three-argument constructor leaves this null. The five-argument one stores the given
	 * array as passed, which may be null (BS, CA) or empty (RU).
	 */
	String[] validationRules;
	
	/**
	 * Filled once by the static block and shared by every caller through getCountryCodes. Entry
	 * order here is what getCodePosition's indices refer to.
	 */
	private static final ArrayList<CountryCode> phone_codes = new ArrayList<>();
	
	/**
	 * Sets only the three given fields and checks none of them, so obscureLength keeps -1 and
	 * validationRules stays null.
	 */
	public CountryCode(String country, String country_code, String pattern) {
		this.country = country;
		this.pattern = pattern;
		this.country_code = country_code;
	}
	
	/**
	 * Requires a non-null pattern and an obscureLength no larger than the pattern length.
	 * Otherwise pattern.length() throws a NullPointerException, or charAt gets a negative index
	 * and throws. An obscureLength of 0 skips the loop and stores 0.
	 */
	public CountryCode(String country, String country_code, String pattern, int obscureLength,
					   String[] rules) {
		this.country = country;
		this.pattern = pattern;
		this.country_code = country_code;
		this.validationRules = rules;
		
		// Count the non-digit characters within the last obscureLength positions of the pattern
		int re = 0;
		// The window is fixed at the last obscureLength characters. It is not widened while
		// counting, so separators inside it reduce how many placeholders it actually covers.
		for (int i = pattern.length() - obscureLength; i < pattern.length(); i++) {
			// Turning every uppercase N into 0 lets placeholders pass isDigit, so only separators
			// such as spaces, dashes and parentheses are counted. The replacement is rebuilt on
			// the whole pattern each pass, and only its character at i is read.
			if (!Character.isDigit(pattern.replace("N", "0").charAt(i))) {
				re++;
			}
		}
		// Worked example for CH, "NN NNN NN NN" with 4: the last four characters are "N NN" and
		// hold one space, so the result is 5, and the last five characters "NN NN" cover four
		// placeholders. The widened window is not scanned again, so a separator it newly takes in
		// is not added.
		this.obscureLength = obscureLength + re;
	}
	
	
	/**
	 * Produces "key (code)", for example "US (1)" or "CA (1204)". Entries without a pattern skip
	 * the stripping step and show country_code directly.
	 */
	public String toString() {
		String number = country_code;
		String codeNumber;
		
		if (this.pattern != null) {
			// \D+ deletes every run of non-digits. Every pattern in the table contains only N
			// placeholders and separators, so this yields an empty string.
			codeNumber = pattern.replaceAll("\\D+","");
			
			// Remove the pattern's digits from the code
			number = country_code.replaceFirst(codeNumber, "");
		}
		
		return country + " (" + number + ")";
	}
	
	/**
	 * Returns the shared list itself, not a copy. Adding, removing or reordering through it is
	 * seen by every later caller and shifts the indices getCodePosition returns.
	 */
	public static ArrayList<CountryCode> getCountryCodes() {
		return phone_codes;
	}
		
	
	/**
	 * A linear scan that compares only the key, not country_code. It returns the index of the
	 * first match, or -1 when nothing matches. A null argument also gives -1, because equals(null)
	 * is false. "CA" yields the index of the 1204 entry, the first CA added.
	 */
	public static int getCodePosition(String country) {
		int re = -1;
		for (int i=0; i<phone_codes.size(); i++) {
			// The break keeps the earliest match, which matters for keys that occur more than
			// once.
			if (phone_codes.get(i).country.equals(country)) {
				re = i;
				break;
			}
		}
		// Callers must check for -1 before using the result as an index into getCountryCodes().
		return re;
	}

	
	static {
		// Add all the elements to the country codes
		phone_codes.add(new CountryCode("AD", "376", null));
		// Goes through the five-argument constructor. "NNN NNN NNNN" with 4 has "NNNN" as its last
		// four characters, no separator, so obscureLength stays 4. The prefix array is stored as
		// given.
		phone_codes.add(new CountryCode("AE", "971", "NNN NNN NNNN", 4,
				new String[]{"055", "050", "052", "056"}));
		phone_codes.add(new CountryCode("AF", "93", null));
		phone_codes.add(new CountryCode("AL", "355", null));
		phone_codes.add(new CountryCode("AM", "374", null));
		phone_codes.add(new CountryCode("AO", "244", null));
		phone_codes.add(new CountryCode("AQ", "672", null));
		phone_codes.add(new CountryCode("AR", "54", null));
		phone_codes.add(new CountryCode("AT", "43", null));
		phone_codes.add(new CountryCode("AU", "61", null));
		phone_codes.add(new CountryCode("AW", "297", null));
		phone_codes.add(new CountryCode("AZ", "994", null));
		phone_codes.add(new CountryCode("BA", "387", null));
		phone_codes.add(new CountryCode("BD", "880", null));
		phone_codes.add(new CountryCode("BE", "32", null));
		phone_codes.add(new CountryCode("BF", "226", null));
		phone_codes.add(new CountryCode("BG", "359", null));
		phone_codes.add(new CountryCode("BH", "973", null));
		phone_codes.add(new CountryCode("BI", "257", null));
		phone_codes.add(new CountryCode("BJ", "229", null));
		phone_codes.add(new CountryCode("BL", "590", null));
		phone_codes.add(new CountryCode("BN", "673", null));
		phone_codes.add(new CountryCode("BO", "591", null));
		phone_codes.add(new CountryCode("BR", "55", null));
		// Rules are passed as null here, while RU passes an empty array. Code that reads
		// validationRules can therefore meet either form.
		phone_codes.add(new CountryCode("BS", "1242", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("BT", "975", null));
		phone_codes.add(new CountryCode("BW", "267", null));
		phone_codes.add(new CountryCode("BY", "375", null));
		phone_codes.add(new CountryCode("BZ", "501", null));
		// Many consecutive entries share the key CA with different four-digit codes.
		// getCodePosition can reach only this first one, and the rest are found only by walking
		// getCountryCodes.
		phone_codes.add(new CountryCode("CA", "1204", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1226", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1249", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1250", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1289", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1306", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1343", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1403", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1403", "(NNN) NNN-NNNN", 4 , null));
		phone_codes.add(new CountryCode("CA", "1416", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1418", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1438", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1450", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1506", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1514", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1519", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1579", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1581", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1587", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1604", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1613", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1647", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1705", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1709", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1778", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1780", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1807", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1819", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1867", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1873", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1902", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CA", "1905", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("CD", "243", null));
		phone_codes.add(new CountryCode("CF", "236", null));
		phone_codes.add(new CountryCode("CG", "242", null));
		// The last four characters, "N NN", hold one space, so this entry's obscureLength becomes
		// 5.
		phone_codes.add(new CountryCode("CH", "41", "NN NNN NN NN", 4, null));
		phone_codes.add(new CountryCode("CI", "225", null));
		phone_codes.add(new CountryCode("CK", "682", null));
		phone_codes.add(new CountryCode("CL", "56", null));
		phone_codes.add(new CountryCode("CM", "237", null));
		phone_codes.add(new CountryCode("CN", "86", null));
		phone_codes.add(new CountryCode("CO", "57", null));
		phone_codes.add(new CountryCode("CR", "506", null));
		phone_codes.add(new CountryCode("CU", "53", null));
		phone_codes.add(new CountryCode("CV", "238", null));
		phone_codes.add(new CountryCode("CY", "357", null));
		phone_codes.add(new CountryCode("CZ", "420", null));
		// The leading parenthesis and spaces fall outside the four-character tail "N NN". Only its
		// single space counts, giving an obscureLength of 5.
		phone_codes.add(new CountryCode("DE", "49", "(N NN) N NN NN", 4, null));
		phone_codes.add(new CountryCode("DJ", "253", null));
		phone_codes.add(new CountryCode("DK", "45", null));
		phone_codes.add(new CountryCode("DO", "1809", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("DO", "1829", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("DO", "1849", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("DZ", "213", null));
		phone_codes.add(new CountryCode("EC", "593", null));
		phone_codes.add(new CountryCode("EE", "372", null));
		phone_codes.add(new CountryCode("EG", "20", null));
		phone_codes.add(new CountryCode("ER", "291", null));
		phone_codes.add(new CountryCode("ES", "34", "NNN NNN NNN", 4, null));
		phone_codes.add(new CountryCode("ET", "251", null));
		phone_codes.add(new CountryCode("FI", "358", null));
		phone_codes.add(new CountryCode("FJ", "679", null));
		phone_codes.add(new CountryCode("FK", "500", null));
		phone_codes.add(new CountryCode("FM", "691", null));
		phone_codes.add(new CountryCode("FO", "298", null));
		phone_codes.add(new CountryCode("FR", "33", null));
		phone_codes.add(new CountryCode("GA", "241", null));
		phone_codes.add(new CountryCode("GB", "44", null));
		phone_codes.add(new CountryCode("GE", "995", null));
		phone_codes.add(new CountryCode("GH", "233", null));
		phone_codes.add(new CountryCode("GI", "350", null));
		phone_codes.add(new CountryCode("GL", "299", null));
		phone_codes.add(new CountryCode("GM", "220", null));
		phone_codes.add(new CountryCode("GN", "224", null));
		phone_codes.add(new CountryCode("GQ", "240", null));
		phone_codes.add(new CountryCode("GR", "30", null));
		phone_codes.add(new CountryCode("GT", "502", null));
		phone_codes.add(new CountryCode("GW", "245", null));
		phone_codes.add(new CountryCode("GY", "592", null));
		phone_codes.add(new CountryCode("HK", "852", null));
		phone_codes.add(new CountryCode("HN", "504", null));
		phone_codes.add(new CountryCode("HR", "385", null));
		phone_codes.add(new CountryCode("HT", "509", null));
		phone_codes.add(new CountryCode("HU", "36", null));
		phone_codes.add(new CountryCode("ID", "62", null));
		phone_codes.add(new CountryCode("IE", "353", null));
		phone_codes.add(new CountryCode("IL", "972", null));
		phone_codes.add(new CountryCode("IN", "91", null));
		phone_codes.add(new CountryCode("IQ", "964", null));
		phone_codes.add(new CountryCode("IR", "98", null));
		phone_codes.add(new CountryCode("IS", "354", null));
		phone_codes.add(new CountryCode("IT", "39", null));
		phone_codes.add(new CountryCode("JO", "962", null));
		phone_codes.add(new CountryCode("JP", "81", null));
		phone_codes.add(new CountryCode("KE", "254", null));
		phone_codes.add(new CountryCode("KG", "996", null));
		phone_codes.add(new CountryCode("KH", "855", null));
		phone_codes.add(new CountryCode("KI", "686", null));
		phone_codes.add(new CountryCode("KM", "269", null));
		phone_codes.add(new CountryCode("KP", "850", null));
		phone_codes.add(new CountryCode("KR", "82", null));
		// The tail "NNNN" has no separator, so obscureLength stays 4. The three prefixes are kept
		// in the order given.
		phone_codes.add(new CountryCode("KW", "965", "NN NNN NNNN", 4, new String[]{"05", "06", "09"}));
		phone_codes.add(new CountryCode("LA", "856", null));
		phone_codes.add(new CountryCode("LB", "961", "NN NNN NNN", 4, new String[]{"03", "70",
				"71", "76", "78", "79"}));
		phone_codes.add(new CountryCode("LI", "423", null));
		phone_codes.add(new CountryCode("LK", "94", null));
		phone_codes.add(new CountryCode("LR", "231", null));
		phone_codes.add(new CountryCode("LS", "266", null));
		phone_codes.add(new CountryCode("LT", "370", null));
		phone_codes.add(new CountryCode("LU", "352", null));
		phone_codes.add(new CountryCode("LV", "371", null));
		phone_codes.add(new CountryCode("LY", "218", null));
		phone_codes.add(new CountryCode("MA", "212", null));
		phone_codes.add(new CountryCode("MC", "377", null));
		phone_codes.add(new CountryCode("MD", "373", null));
		phone_codes.add(new CountryCode("ME", "382", null));
		phone_codes.add(new CountryCode("MG", "261", null));
		phone_codes.add(new CountryCode("MH", "692", null));
		phone_codes.add(new CountryCode("MK", "389", null));
		phone_codes.add(new CountryCode("ML", "223", null));
		phone_codes.add(new CountryCode("MM", "95", null));
		phone_codes.add(new CountryCode("MN", "976", null));
		phone_codes.add(new CountryCode("MO", "853", null));
		phone_codes.add(new CountryCode("MR", "222", null));
		phone_codes.add(new CountryCode("MT", "356", null));
		phone_codes.add(new CountryCode("MU", "230", null));
		phone_codes.add(new CountryCode("MV", "960", null));
		phone_codes.add(new CountryCode("MW", "265", null));
		phone_codes.add(new CountryCode("MX", "52", null));
		phone_codes.add(new CountryCode("MY", "60", null));
		phone_codes.add(new CountryCode("MZ", "258", null));
		phone_codes.add(new CountryCode("NA", "264", null));
		phone_codes.add(new CountryCode("NC", "687", null));
		phone_codes.add(new CountryCode("NE", "227", null));
		phone_codes.add(new CountryCode("NG", "234", null));
		phone_codes.add(new CountryCode("NI", "505", null));
		phone_codes.add(new CountryCode("NL", "31", "NN NNNNNNNN", 4, null));
		phone_codes.add(new CountryCode("NO", "47", "NNN NN NNN", 4, null));
		phone_codes.add(new CountryCode("NP", "977", null));
		phone_codes.add(new CountryCode("NR", "674", null));
		phone_codes.add(new CountryCode("NU", "683", null));
		phone_codes.add(new CountryCode("NZ", "64", null));
		phone_codes.add(new CountryCode("OM", "968", null));
		phone_codes.add(new CountryCode("PA", "507", null));
		phone_codes.add(new CountryCode("PE", "51", "NN NNN NNNN", 4, null));
		phone_codes.add(new CountryCode("PF", "689", null));
		phone_codes.add(new CountryCode("PG", "675", null));
		phone_codes.add(new CountryCode("PH", "63", null));
		phone_codes.add(new CountryCode("PK", "92", "NN NNNNNNNN", 4, null));
		// The only entry that asks for 3. The tail "NNN" has no separator, so the stored value is
		// 3.
		phone_codes.add(new CountryCode("PL", "48", "NNN-NNN-NNN", 3, null));
		phone_codes.add(new CountryCode("PM", "508", null));
		phone_codes.add(new CountryCode("PN", "870", null));
		phone_codes.add(new CountryCode("PR", "1787", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("PR", "1939", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("PT", "351", null));
		phone_codes.add(new CountryCode("PW", "680", null));
		phone_codes.add(new CountryCode("PY", "595", null));
		phone_codes.add(new CountryCode("QA", "974", "NNN NNN NNN", 4, new String[]{"033", "055", "066", "077"}));
		phone_codes.add(new CountryCode("RO", "40", null));
		phone_codes.add(new CountryCode("RS", "381", null));
		// An empty array rather than null, so validationRules is non-null but has no elements for
		// this entry.
		phone_codes.add(new CountryCode("RU", "7", "(NNN) NNN NN NN", 4, new String[]{}));
		phone_codes.add(new CountryCode("RW", "250", null));
		phone_codes.add(new CountryCode("SA", "966", "NNN NNN NNNN", 4, new String[]{"050",
				"053", "054", "055", "056", "058", "059"}));
		phone_codes.add(new CountryCode("SB", "677", null));
		phone_codes.add(new CountryCode("SC", "248", null));
		phone_codes.add(new CountryCode("SD", "249", null));
		phone_codes.add(new CountryCode("SE", "46", null));
		phone_codes.add(new CountryCode("SG", "65", "NNNN NNNN", 4, null));
		phone_codes.add(new CountryCode("SH", "290", null));
		phone_codes.add(new CountryCode("SI", "386", null));
		phone_codes.add(new CountryCode("SK", "421", null));
		phone_codes.add(new CountryCode("SL", "232", null));
		phone_codes.add(new CountryCode("SM", "378", null));
		phone_codes.add(new CountryCode("SN", "221", null));
		phone_codes.add(new CountryCode("SO", "252", null));
		phone_codes.add(new CountryCode("SR", "597", null));
		phone_codes.add(new CountryCode("ST", "239", null));
		phone_codes.add(new CountryCode("SV", "503", null));
		phone_codes.add(new CountryCode("SY", "963", null));
		phone_codes.add(new CountryCode("SZ", "268", null));
		phone_codes.add(new CountryCode("TD", "235", null));
		phone_codes.add(new CountryCode("TG", "228", null));
		phone_codes.add(new CountryCode("TH", "66", null));
		phone_codes.add(new CountryCode("TJ", "992", null));
		phone_codes.add(new CountryCode("TK", "690", null));
		phone_codes.add(new CountryCode("TL", "670", null));
		phone_codes.add(new CountryCode("TM", "993", null));
		phone_codes.add(new CountryCode("TN", "216", null));
		phone_codes.add(new CountryCode("TO", "676", null));
		phone_codes.add(new CountryCode("TR", "90", null));
		phone_codes.add(new CountryCode("TV", "688", null));
		phone_codes.add(new CountryCode("TW", "886", null));
		phone_codes.add(new CountryCode("TZ", "255", null));
		phone_codes.add(new CountryCode("UA", "380", null));
		phone_codes.add(new CountryCode("UG", "256", null));
		phone_codes.add(new CountryCode("UK", "44", null));
		// The code "1" is also the leading digit of the CA, DO, BS and PR codes. Those entries
		// keep their own four-digit strings, so toString shows them apart.
		phone_codes.add(new CountryCode("US", "1", "(NNN) NNN-NNNN", 4, null));
		phone_codes.add(new CountryCode("UY", "598", null));
		phone_codes.add(new CountryCode("UZ", "998", null));
		phone_codes.add(new CountryCode("VE", "58", null));
		phone_codes.add(new CountryCode("VN", "84", null));
		phone_codes.add(new CountryCode("VU", "678", null));
		phone_codes.add(new CountryCode("WF", "681", null));
		phone_codes.add(new CountryCode("WS", "685", null));
		phone_codes.add(new CountryCode("YE", "967", null));
		phone_codes.add(new CountryCode("YT", "262", null));
		phone_codes.add(new CountryCode("ZA", "27", null));
		phone_codes.add(new CountryCode("ZM", "260", null));
		// Last entry added. Appending after it leaves existing indices unchanged, but inserting
		// anywhere above shifts every later index that getCodePosition returns.
		phone_codes.add(new CountryCode("ZW", "263", null));
	}
}
