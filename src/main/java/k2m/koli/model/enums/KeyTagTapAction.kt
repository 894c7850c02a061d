/*
 * Maps the integer actions sent by the server for a key-tag tap to named actions.
 */
package k2m.koli.model.enums

enum class KeyTagTapAction (var serverValue: Int) {
    CLEAR_KEYS_IN(0),
    PROMPT_FOR_CHECKIN_DRIVER(1),
    PROMPT_FOR_SPOT(2);

    companion object {
        /**
         * Returns the first action whose serverValue matches; any other value, such as 3, gives
         * null.
         */
        fun getActionByServerValue(serverValue: Int): KeyTagTapAction? {
            for (keyTagTapAction in KeyTagTapAction.values()) {
                if (keyTagTapAction.serverValue == serverValue) {
                    return keyTagTapAction
                }
            }

            return null
        }
    }
}
