/*
 * Fixed integer codes, one per screen, dialog or action, kept in a single class so the code that
 * starts a request and the code that handles its outcome can compare against the same number.
 * Because each is a public static final int, it is a compile-time constant copied into every class
 * that reads it, so a changed value only takes effect in classes that are rebuilt.
 */
package k2m.koli.utils;

/**
 * Holds constants only: it has no state and no methods, and nothing in it is computed at run time.
 */
public class RequestCodes {

    /**
     * The first six codes count down from 49 to 44; the later codes start at 50 and mostly count
     * upward one by one.
     */
    public static final int ASSIGN_EMPLOYEE_ACTIVITY_REQUEST_CODE = 49;
    public static final int CONNECTION_ERROR_ACTIVITY_REQUEST_CODE = 48;
    public static final int VALIDATE_PIN_ACTIVITY_REQUEST_CODE = 47;
    public static final int VALET_CAMERA_ACTIVITY_REQUEST_CODE = 46;
    public static final int DAMAGE_PHOTO_ACTIVITY_REQUEST_CODE = 45;
    public static final int DAMAGES_ACTIVITY_REQUEST_CODE = 44;
    /**
     * From here on the values climb from 50, so a new constant is easiest to place after the
     * largest value in use.
     */
    public static final int MARK_AS_PAID_ACTIVITY_REQUEST_CODE = 50;
    public static final int MARK_AS_PAID_WITH_PAYMENT_ACTIVITY_REQUEST_CODE = 51;
    public static final int AREA_ACTIVITY_REQUEST_CODE = 52;
    public static final int TEXT_CAR_ACTIVITY_REQUEST_CODE = 53;
    public static final int SEARCH_SERVER_ACTIVITY_REQUEST_CODE = 54;
    public static final int ADDITIONAL_SERVICE_CHOOSE_PRICE_REQUEST_CODE = 55;
    public static final int ROLE_ACTIVITY_REQUEST_CODE = 56;
    public static final int REVERSE_PAYMENT_REQUEST_CODE = 57;
    public static final int STICKER_WRITE_REQUEST_CODE = 58;
    public static final int STICKER_READ_REQUEST_CODE = 59;
    public static final int STICKER_DATA_REQUEST_CODE = 60;
    public static final int STICKER_PHONE_REQUEST_CODE = 61;
    public static final int STICKER_UPDATE_AND_SEND_REQUEST_CODE = 62;
    public static final int STICKER_WRITE_AND_SEND_REQUEST_CODE = 63;
    public static final int ENDING_SHIFT_ACTIVITY_REQUEST_CODE = 64;
    /**
     * Declared like the others despite lacking the REQUEST_CODE suffix; at run time only the int
     * value exists, so the name has no effect on matching.
     */
    public static final int SWIPE_TRANSACTION_END = 65;
    public static final int CHANGE_TEZ_CODE_REQUEST_CODE = 66;
    public static final int STICKER_UPDATE_MISSING_INFO_AND_SEND_REQUEST_CODE = 67;
    public static final int VALET_COUPON_CAMERA_REQUEST_CODE = 68;
    public static final int CHOOSE_PAYMENT_PHOTO_REQUEST_CODE = 69;
    public static final int SPOT_FILTER_REQUEST_CODE = 70;
    public static final int FINISH_PRE_AUTH_TRANSACTION_REQUEST_CODE = 71;
    public static final int FINISH_PRE_AUTH_TRANSACTION_FOR_MARKASPAID_REQUEST_CODE = 72;
    public static final int COMMIT_PRE_AUTH_PAYMENT_REQUEST_CODE = 73;
    /**
     * The PIN validation codes (47, 74, 75, 76, 78, 88) each belong to a different reason for
     * asking for a PIN, so the handler can tell from the number which step to resume after the PIN
     * is checked.
     */
    public static final int VALIDATE_PIN_FOR_SMS = 74;
    public static final int VALIDATE_PIN_FOR_SMS2 = 75;
    public static final int VALIDATE_PIN_FOR_TRANSFER = 76;
    public static final int HOT_CAR_WCB_PAYMENT_REQUEST_CODE = 77;
    public static final int VALIDATE_PIN_FOR_SHIFT_REQUEST_CODE = 78;
    public static final int CUSTOMER_ARRIVAL_SCREEN_REQUEST_CODE = 79;
    public static final int BAGGAGE_ACTIVITY_REQUEST_CODE = 78;
    public static final int BAGGAGE_DETAILS_ACTIVITY_REQUEST_CODE = 79;
    public static final int CHECKOUT_BAGGAGE_ACTIVITY_REQUEST_CODE = 81;
    public static final int RESERVATION_ACTIVITY_REQUEST_CODE = 80;
    public static final int VERIFY_ROOM_ACTIVITY_REQUEST_CODE = 82;
    /**
     * The two permission codes use the same number range as the screen codes rather than a
     * separate one.
     */
    public static final int REQUEST_PERMISSION_REQUEST_CODE = 83;
    public static final int REQUEST_PERMISSION_INSTALL_PACKAGES = 84;
    public static final int SEARCH_BY_PHONE_ACTIVITY_REQUEST_CODE = 85;
    public static final int SEARCH_BY_PLATE_ACTIVITY_REQUEST_CODE = 86;
    public static final int PENDING_BAGS_ACTIVITY_REQUEST_CODE = 87;
    public static final int VALIDATE_PIN_FOR_PENDING_BAGS_REQUEST_CODE = 88;
    public static final int VIP_CARD_ACTIVITY_REQUEST_CODE = 89;
    public static final int LOCKER_BOX_ACTIVITY_REQUEST_CODE = 90;
    public static final int LOCKER_BOX_CHOOSE_ACTIVITY_REQUEST_CODE = 91;
    public static final int CONFIRM_DAMAGES_ACTIVITY_REQUEST_CODE = 92;
    public static final int TENANT_ACTIVITY_REQUEST_CODE = 93;
    public static final int ARRIVAL_PHONE_REQUEST_CODE = 94;
    public static final int CHECKOUT_DAMAGES_REQUEST_CODE = 95;
    public static final int DOORMAN_BAR_CODE_SCANNER_REQUEST_CODE = 96;
    /**
     * 97 is the largest value assigned, so the next free number above every existing code is 98.
     */
    public static final int TEZ_TICKET_BAR_CODE_SCANNER_REQUEST_CODE = 97;
}
