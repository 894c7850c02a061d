/*
 * Maps each outcome of the car photo upload task to a fixed integer code and turns a received
 * integer back into its constant. Each constant overrides the abstract code property with a
 * constant getter. The companion lookup scans all constants for a matching number. All numbers
 * shown are distinct, so at most one constant can match.
 */
package k2m.koli.task.putcarphoto

enum class PutCarPhotoResultCode {
    ANOTHER_EMPLOYEE_IS_ASSIGNED_TO_CAR {
        override val code: Int get() = 2014
    },
    CAR_ASSIGNET_TO_OTHER_LOCATION {
        override val code: Int get() = 2013
    },
    CAR_DAMAGE_NOT_EXISTS {
        override val code: Int get() = 2026
    },
    CAR_MUST_BE_IN_REQUEST_STATUS {
        override val code: Int get() = 2015
    },
    CAR_NOT_FOUND {
        override val code: Int get() = 2006
    },
    CAR_NOT_FOUND_IN_LOCATION {
        override val code: Int get() = 2020
    },
    CAR_PHONE_IS_NOT_NUMBER {
        override val code: Int get() = 2017
    },
    CASHIER_NOT_ENABLED {
        override val code: Int get() = 2010
    },
    EMPLOYEE_NOT_FOUND {
        override val code: Int get() = 2005
    },
    FILE_NOT_SAVED {
        override val code: Int get() = 2027
    },
    INCORRECT_PASSWORD {
        override val code: Int get() = 2001
    },
    INCORRECT_SHIFT {
        override val code: Int get() = 2023
    },
    LOCATION_BLOCKED {
        override val code: Int get() = 2003
    },
    LOCATION_DISABLED {
        override val code: Int get() = 2004
    },
    LOCATION_NOT_FOUND {
        override val code: Int get() = 2002
    },
    METHOD_NOT_SELECTED {
        override val code: Int get() = 2018
    },
    NOT_ALL_SMS_SENDED {
        override val code: Int get() = 2019
    },
    NOT_ENABLED_FOR_CASHIER {
        override val code: Int get() = 2011
    },
    NOT_SEND_EMPTY_MESSAGE {
        override val code: Int get() = 2016
    },
    /**
     * 2999 lies outside the 2000–2028 block used by the other constants.
     */
    OTHER_ERROR {
        override val code: Int get() = 2999
    },
    SERVICE_EXPIRED {
        override val code: Int get() = 2009
    },
    SHIFTS_ARE_NOT_ENABLED {
        override val code: Int get() = 2022
    },
    SUCCESS {
        override val code: Int get() = 2000
    },
    TICKET_EXISTS {
        override val code: Int get() = 2008
    },
    TICKET_NOT_FOUND {
        override val code: Int get() = 2007
    },
    TOO_MUCH_PHOTO {
        override val code: Int get() = 2028
    },
    TRANSFERING_LOCATION_NOT_FOUND {
        override val code: Int get() = 2012
    },
    UKNOWN_PAYMENT_TYPE {
        override val code: Int get() = 2021
    };

    /**
     * Every constant must supply this; getStatusByCode depends on the values staying distinct.
     */
    abstract val code: Int

    companion object {
        /**
         * Linear search over values(). For example, 2000 gives SUCCESS, 2028 gives TOO_MUCH_PHOTO
         * and 1234 gives null, so callers must handle an unknown code.
         */
        fun getStatusByCode(code: Int): PutCarPhotoResultCode? = values().find { it.code == code }
    }
}
