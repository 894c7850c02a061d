/*
 * Maps each kind of result the app reports to a numeric code and a localized message, so a code
 * can be turned into user-facing text and text back into a code. Each enum constant supplies its
 * own pair by overriding the two abstract methods: getText reads a string resource through the
 * given Context, and getCode returns a fixed integer. The three static lookups each scan values()
 * in declaration order and stop at the first match, so that order decides which constant wins when
 * two share a text. Codes 2, 3 and 4 sit apart from the 2000-series, and getTextByCode also builds
 * a message for codes 400 to 503 that no constant carries.
 */
package k2m.koli.model;

import android.content.Context;

import k2m.koli.R;

/**
 * Every code in these constants is distinct, so a code lookup finds at most one match. A new
 * constant needs a code not used here, or the one declared earlier will shadow it in
 * getErrorByCode and getTextByCode.
 */
public enum ModelError {
    /**
     * Code 2000 means success but still resolves to a constant. getErrorByCode(2000) therefore
     * returns SUCCESS rather than null, and a caller has to tell it apart from the real failures.
     */
    SUCCESS {
        @Override
        public String getText(Context context) {
            // The string is resolved on each call rather than cached in the constant, so the text
            // follows the Context's current configuration, such as its locale.
            return context.getResources().getString(R.string.success);
        }

        @Override
        public int getCode() {
            return 2000;
        }
    },
    /**
     * From here the codes rise by one per constant, from 2001 up to 2020 in declaration order.
     */
    INCORRECT_PASSWORD {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.incorrect_password);
        }

        @Override
        public int getCode() {
            return 2001;
        }
    },
    LOCATION_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.location_not_found);
        }

        @Override
        public int getCode() {
            return 2002;
        }
    },
    LOCATION_BLOCKED {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.location_blocked);
        }

        @Override
        public int getCode() {
            return 2003;
        }
    },
    LOCATION_DISABLED {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.location_disabled);
        }

        @Override
        public int getCode() {
            return 2004;
        }
    },
    EMPLOYEE_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.employee_not_found);
        }

        @Override
        public int getCode() {
            return 2005;
        }
    },
    CAR_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.car_not_found);
        }

        @Override
        public int getCode() {
            return 2006;
        }
    },
    TICKET_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.ticket_not_found);
        }

        @Override
        public int getCode() {
            return 2007;
        }
    },
    TICKET_EXISTS {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.ticket_exists);
        }

        @Override
        public int getCode() {
            return 2008;
        }
    },
    SERVICE_EXPIRED {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.service_expired);
        }

        @Override
        public int getCode() {
            return 2009;
        }
    },
    CASHIER_NOT_ENABLED {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.cashier_not_enabled);
        }

        @Override
        public int getCode() {
            return 2010;
        }
    },
    NOT_ENABLED_FOR_CASHIER {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.not_enabled_for_cashier);
        }

        @Override
        public int getCode() {
            return 2011;
        }
    },
    TRANSFERRING_LOCATION_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.transfering_location_not_found);
        }

        @Override
        public int getCode() {
            return 2012;
        }
    },
    CAR_ASSIGNED_TO_OTHER_LOCATION {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.car_assigned_to_other_location);
        }

        @Override
        public int getCode() {
            return 2013;
        }
    },
    ANOTHER_EMPLOYEE_IS_ASSIGNED_TO_CAR {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.another_employee_is_assigned_to_car);
        }

        @Override
        public int getCode() {
            return 2014;
        }
    },
    CAR_MUST_BE_IN_REQUEST_STATUS {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.car_must_be_in_request_status);
        }

        @Override
        public int getCode() {
            return 2015;
        }
    },
    NOT_SEND_EMPTY_MESSAGE {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.not_send_empty_message);
        }

        @Override
        public int getCode() {
            return 2016;
        }
    },
    CAR_PHONE_IS_NOT_NUMBER {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.car_phone_is_not_number);
        }

        @Override
        public int getCode() {
            return 2017;
        }
    },
    METHOD_NOT_SELECTED {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.method_not_selected);
        }

        @Override
        public int getCode() {
            return 2018;
        }
    },
    NOT_ALL_SMS_SENT {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.not_all_sms_sent);
        }

        @Override
        public int getCode() {
            return 2019;
        }
    },
    CAR_NOT_FOUND_IN_LOCATION {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.car_not_found_in_location);
        }

        @Override
        public int getCode() {
            return 2020;
        }
    },

    /**
     * The codes jump from 2020 to 2024 here, so getErrorByCode returns null for 2021 to 2023 and
     * getTextByCode returns an empty string for them.
     */
    EMP_NOT_CLOCKED_IN {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.emp_not_clocked_in);
        }

        @Override
        public int getCode() {
            return 2024;
        }
    },
    EMP_ALREADY_CLOCKED_IN {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.emp_already_clocked_in);
        }

        @Override
        public int getCode() {
            return 2025;
        }
    },
    CAR_DAMAGE_NOT_EXIST {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.car_damage_not_exist);
        }

        @Override
        public int getCode() {
            return 2026;
        }
    },
    FILE_NOT_SAVE {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.file_not_save);
        }

        @Override
        public int getCode() {
            return 2027;
        }
    },
    INCORRECT_AREA {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.incorrect_area);
        }

        @Override
        public int getCode() {
            return 2028;
        }
    },
    INCORRECT_CAR_TRANSACTION {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.incorrect_car_transaction);
        }

        @Override
        public int getCode() {
            return 2029;
        }
    },
    TRANSACTION_IN_CLOSE_SHIFT {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.transaction_in_close_shift);
        }

        @Override
        public int getCode() {
            return 2030;
        }
    },
    DUPLICATED_TICKET_FROM_ANDROID {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.duplicated_ticket_from_android);
        }

        @Override
        public int getCode() {
            return 2031;
        }
    },
    DUPLICATED_PAYMENT_FROM_ANDROID {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.duplicated_payment_from_android);
        }

        @Override
        public int getCode() {
            return 2032;
        }
    },
    EMPLOYEE_IS_NOT_RUNNER {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.employee_is_not_runner);
        }

        @Override
        public int getCode() {
            return 2033;
        }
    },
    VIP_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.vip_not_found);
        }

        @Override
        public int getCode() {
            return 2034;
        }
    },
    TRANSACTION_REJECTED {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.transaction_rejected);
        }

        @Override
        public int getCode() {
            return 2035;
        }
    },
    /**
     * VIP_DEVICE_NOT_FOUND shows the same resource as VIP_NOT_FOUND, so getCodeByText on that text
     * returns 2034 from the earlier constant and never 2040. Codes 2036 to 2039 have no constant,
     * so lookups by them yield null or an empty string.
     */
    VIP_DEVICE_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.vip_not_found);
        }

        @Override
        public int getCode() {
            return 2040;
        }
    },
    TRANSACTION_BLACKLISTED {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.transaction_blacklisted);
        }

        @Override
        public int getCode() {
            return 2041;
        }
    },
    DISABLED_OPERA_CHARGING {
        @Override
        public String getText(Context context) {
            // Context.getString resolves the same resource table as the getResources().getString
            // calls in the earlier constants, so the two forms behave alike.
            return context.getString(R.string.bill_to_room_no_posting);
        }

        @Override
        public int getCode() {
            return 2042;
        }
    },

    TENANT_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.tenant_not_found_error);
        }

        @Override
        public int getCode() {
            return 2083;
        }
    },

    TENANT_ALREADY_REGISTERED {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.tenant_already_registered);
        }

        @Override
        public int getCode() {
            return 2088;
        }
    },
    TRANSACTION_NOT_CHANGE {
        @Override
        public String getText(Context context) {
            // This returns an empty literal without touching context, so it works even with a null
            // Context. getTextByCode(2231) therefore gives the same empty string as an unknown
            // code, and a caller cannot tell the two apart by text alone.
            return "";
        }

        @Override
        public int getCode() {
            return 2231;
        }
    },
    WAIT_FOR_ANDROID_ACTIONS {
        @Override
        public String getText(Context context) {
            // This text is empty too, and TRANSACTION_NOT_CHANGE comes earlier with the same empty
            // text. So getCodeByText of an empty string can never return 2232.
            return "";
        }

        @Override
        public int getCode() {
            return 2232;
        }
    },
    OPERA_GUEST_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.bill_to_room_guest_not_found);
        }

        @Override
        public int getCode() {
            return 2233;
        }
    },
    VIP_CARD_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.vip_card_not_found);
        }

        @Override
        public int getCode() {
            return 2235;
        }
    },
    VIP_CARD_NOT_VALID {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.vip_card_not_valid);
        }

        @Override
        public int getCode() {
            return 2236;
        }
    },
    VIP_CARD_ALREADY_ACTIVATED {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.vip_card_already_activated);
        }

        @Override
        public int getCode() {
            return 2237;
        }
    },
    VIP_CARD_NOT_ACTIVATED {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.vip_card_not_activated);
        }

        @Override
        public int getCode() {
            return 2238;
        }
    },
    INVALID_LOCATION_OR_TENANT {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.invalid_location_or_pending_tenant);
        }

        @Override
        public int getCode() {
            return 2239;
        }
    },
    EMPTY_DEVICE_ID {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.empty_device_id);
        }

        @Override
        public int getCode() {
            return 2240;
        }
    },
    DEVICE_ID_NOT_FOUND {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.device_id_not_found);
        }

        @Override
        public int getCode() {
            return 2241;
        }
    },
    INCORRECT_ACTION_GUID {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.incorrect_action_guid);
        }

        @Override
        public int getCode() {
            return 2242;
        }
    },
    INVALID_SEARCH_MODE {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.invalid_search_mode);
        }

        @Override
        public int getCode() {
            return 2243;
        }
    },
    SEARCH_QUERY_IS_EMPTY {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.empty_search_query);
        }

        @Override
        public int getCode() {
            return 2244;
        }
    },

    /**
     * Code 4 sits with the codes 2 and 3 of CONNECTION_ERROR and TIMEOUT_ERROR rather than in the
     * 2000-series. It is below 400, so it never reaches the ranged message in getTextByCode and
     * always gets this resource text.
     */
    BELLMAN_NOT_ENABLED {
        @Override
        public String getText(Context context) {
            return context.getString(R.string.bellman_not_enabled);
        }

        @Override
        public int getCode() {
            return 4;
        }
    },
    OTHER_ERROR {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.other_error);
        }

        @Override
        public int getCode() {
            return 2999;
        }
    },
    CONNECTION_ERROR {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.youre_offline);
        }

        // Code 2 maps to the offline message. It is matched in the constant loop of getTextByCode,
        // so it gets this text without the "#code" prefix that codes 400 to 503 receive.
        @Override
        public int getCode() {
            return 2;
        }
    },
    TIMEOUT_ERROR {
        @Override
        public String getText(Context context) {
            return context.getResources().getString(R.string.connection_timeout);
        }

        @Override
        public int getCode() {
            return 3;
        }
    };

    /**
     * Callers must pass a non-null Context, since the implementations read from its resources.
     * Only TRANSACTION_NOT_CHANGE and WAIT_FOR_ANDROID_ACTIONS ignore it and return an empty
     * string.
     */
    public abstract String getText(Context context);

    /**
     * Each code is fixed per constant and unique within this enum, which is what lets the static
     * lookups treat a code as an identifier.
     */
    public abstract int getCode();

    /**
     * This is a linear scan over values(), which builds a fresh array on each call. It returns the
     * constant with the matching code, or null for any code no constant carries, such as 2021 or
     * 404. Callers must null-check before calling getText or getCode on the result.
     */
    public static ModelError getErrorByCode(int code) {
        for (ModelError er : values()) {
            if (er.getCode() == code) return er;
        }
        // No default constant is returned. OTHER_ERROR (2999) is matched only by its exact code,
        // like every other constant, and is not a fallback here.
        return null;
    }

    // returns error text, empty if the error code is not found
    public static String getTextByCode(Context context, int code) {
        // Constant codes are checked first, so the range test below only sees codes that no
        // constant has. For example, 404 matches nothing and falls in 400 to 503, so the result is
        // "#404 " followed by the connection_error text. 503 is included in that range and 504 is
        // not.
        for (ModelError er : values()) {
            if (er.getCode() == code) {
                return er.getText(context);
            }
        }
        //if current error code is connection error
        if (code >= 400 && code <= 503) return "#" + code + " " + context.getResources().getString(R.string.connection_error);

        // This is reached for codes that match no constant and lie outside 400 to 503, such as 1,
        // 600 or 2021. Because 2231 and 2232 also yield an empty string, an empty result does not
        // prove the code was unknown.
        return "";
    }

    /**
     * This reverse lookup resolves each constant's text with the given Context and compares it
     * ignoring case, so the result depends on the Context's current resources and locale. It
     * returns the code of the first match in declaration order, or -1 when nothing matches.
     */
    public static int getCodeByText(Context context, String text) {
        for (ModelError er : values()) {
            // equalsIgnoreCase(null) is false, so a null text never matches and the method ends at
            // -1. An empty text matches TRANSACTION_NOT_CHANGE, or any earlier constant whose
            // resource is empty. Since each constant's text is resolved inside the loop, a failed
            // search reads the text of every constant before returning.
            if (er.getText(context).equalsIgnoreCase(text)) {
                return er.getCode();
            }
        }
        // -1 is below every code used here, including the low codes 2, 3 and 4, so it cannot be
        // mistaken for a real code.
        return -1;
    }
}
