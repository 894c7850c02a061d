/*
 * Maps a card number to a card brand by its leading digits, and gives each brand a display name, a
 * drawable icon and an expected number length. getCreditCardType picks the brand, and
 * getCreditCardLength takes that brand back together with the number to give the digit count.
 */
package k2m.koli.utils;

import k2m.koli.R;

import org.apache.commons.lang3.math.NumberUtils;

public enum CreditCardType {
    AMERICAN_EXPRESS {
        public String getName() {
            return "American Express";
        }

        public int getIconId() {
            return R.drawable.american_express;
        }

    },
    DINERS_CLUB {
        public String getName() {
            return "Diners Club";
        }

        public int getIconId() {
            return R.drawable.diners_club;
        }

    },
    DISCOVER {
        public String getName() {
            return "Discover";
        }

        public int getIconId() {
            return R.drawable.discover;
        }
    },
    JCB {
        public String getName() {
            return "JCB";
        }

        public int getIconId() {
            return R.drawable.jcb;
        }
    },
    MASTER_CARD {
        public String getName() {
            return "Master Card";
        }

        public int getIconId() {
            return R.drawable.master_card;
        }
    },
    VISA {
        public String getName() {
            return "Visa";
        }

        public int getIconId() {
            return R.drawable.visa;
        }
    },
    /**
     * Fallback for numbers that are too short, non-numeric or match no prefix. It has no drawable
     * and returns 0 as its icon id.
     */
    UNKNOWN {
        public String getName() {
            return "Unknown";
        }

        public int getIconId() {
            return 0;
        }
    };

    public abstract String getName();
    public abstract int getIconId();

    /**
     * Returns UNKNOWN unless the trimmed number has at least 14 characters and is all digits, so
     * substrings of up to four digits stay in range. Checks run in a fixed order and the first
     * match wins: two-digit prefixes, then four-digit, then three-digit, then the first digit. For
     * example, 30123456789012 fails 30, 3012 and 6011, then 301 falls in 300-305 and gives
     * DINERS_CLUB; 35301234567890 reaches the first-digit test and gives JCB.
     */
    public static CreditCardType getCreditCardType(String number) {
        CreditCardType result = CreditCardType.UNKNOWN;

        if (number.trim().length() >= 14
                && NumberUtils.isDigits(number.trim())) {
            number = number.trim();
            int amex_prefix = Integer.parseInt(number.substring(0, 2));
            int diners_club_prefix = Integer.parseInt(number.substring(0,
                    3));
            int discover_prefix = Integer.parseInt(number.substring(0, 4));
            int jcb_prefix = Integer.parseInt(number.substring(0, 4));
            int mastercard_prefix = Integer.parseInt(number.substring(0, 2));
            int visa_prefix = Integer.parseInt(number.substring(0, 1));
            if (amex_prefix == 34 || amex_prefix == 37) {
                result = CreditCardType.AMERICAN_EXPRESS;
            } else if (amex_prefix == 36) {
                result = CreditCardType.DINERS_CLUB;
            } else if (mastercard_prefix >= 51 && mastercard_prefix <= 55) {
                result = CreditCardType.MASTER_CARD;
            } else if (jcb_prefix == 2131 || jcb_prefix == 1800) {
                result = CreditCardType.JCB;
            } else if (discover_prefix == 6011) {
                result = CreditCardType.DISCOVER;
            } else if (diners_club_prefix >= 300 && diners_club_prefix <= 305) {
                result = CreditCardType.DINERS_CLUB;
            } else if (visa_prefix == 3) {
                result = CreditCardType.JCB;
            } else if (visa_prefix == 4) {
                result = CreditCardType.VISA;
            }
        }

        return result;
    }

    /**
     * Defaults to 16 for brands not listed, including UNKNOWN. The untrimmed number is consulted
     * only for JCB: a number starting with 3 gives 16, one starting with 2131 or 1800 gives 15,
     * and any other JCB number keeps the default of 16.
     */
    public static int getCreditCardLength(CreditCardType creditCardType, String number) {
        int result = 16;

        if (creditCardType == CreditCardType.AMERICAN_EXPRESS) {
            result = 15;
        } else if (creditCardType == CreditCardType.DINERS_CLUB) {
            result = 14;
        } else if (creditCardType == CreditCardType.DISCOVER) {
            result = 16;
        } else if (creditCardType == CreditCardType.JCB
                && number.startsWith("3")) {
            result = 16;
        } else if (creditCardType == CreditCardType.JCB
                && (number.startsWith("2131") || number.startsWith("1800"))) {
            result = 15;
        } else if (creditCardType == CreditCardType.MASTER_CARD) {
            result = 16;
        } else if (creditCardType == CreditCardType.VISA) {
            result = 16;
        }

        return result;
    }
}
