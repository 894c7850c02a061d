/*
 * Stores a message from the server in the "server_message" table and decodes its integer type
 * codes. Only dbId and actionGuid carry DatabaseField, so the ORM persists just those two columns
 * and the other fields live in memory only. Each nested enum maps integer codes to constants
 * through a lookup that scans values() and returns null for an unknown code, so callers must
 * handle null.
 */
package k2m.koli.model

import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable

@DatabaseTable(tableName = "server_message")
class ModelServerMessage {

    @DatabaseField(generatedId = true)
    private var dbId: Int = 0
    @DatabaseField
    var actionGuid: Long = 0
    var objectId: Long? = null
    var status: Int = 0
    var objectType: ANDROID_ACTION_OBJECT_TYPE? = null
    var messageType: MESSAGE_TYPE? = null
    var header: String? = null
    /**
     * String concatenation means a null body reads back as the text "null", never as null.
     */
    var body: String? = null
        get() = "" + field

    enum class MESSAGE_TYPE private constructor(value: Int) {
        PrintLabelOnNFCProgrammer(1), ShowMessage(2), OperaBillToRoom(3);

        var value: Int = value
            internal set

        companion object {

            /**
             * For example, 2 gives ShowMessage and 4 gives null.
             */
            fun getMessageTypeByValue(value: Int): MESSAGE_TYPE? {
                for (type in MESSAGE_TYPE.values()) {
                    if (type.value == value) {
                        return type
                    }
                }
                return null
            }
        }
    }

    enum class ANDROID_ACTION_OBJECT_TYPE private constructor(value: Int) {
        /**
         * Codes here start at 0, while MESSAGE_TYPE starts at 1, so the same integer means
         * different things in each enum.
         */
        PrintLabelStatusFromNFC(0), CarId(1);

        var value: Int = value
            internal set

        companion object {

            fun getAndroidObjectTypeByValue(value: Int): ANDROID_ACTION_OBJECT_TYPE? {
                for (type in ANDROID_ACTION_OBJECT_TYPE.values()) {
                    if (type.value == value) {
                        return type
                    }
                }
                return null
            }
        }
    }

    enum class PRINT_LABEL_ON_NFC_PROGRAMMER_STATUS private constructor(value: Int) {
        CREATED(0), PRINTED(1), ERROR(2);

        var value: Int = value
            internal set

        companion object {

            /**
             * For example, 1 gives PRINTED and 3 gives null.
             */
            fun getStatusByValue(value: Int): PRINT_LABEL_ON_NFC_PROGRAMMER_STATUS? {
                for (status in PRINT_LABEL_ON_NFC_PROGRAMMER_STATUS.values()) {
                    if (status.value == value) {
                        return status
                    }
                }
                return null
            }
        }
    }
}
