/*
 * Lists the card reader connection types, each with its own display name, and getTypeByTypeName
 * maps a display name back to its constant by an exact, case-sensitive comparison.
 */
package k2m.koli.utils.cardswiper;

/**
 * Device connection types
 */
public enum CardSwiperType {

    BTMAG {
        @Override
        public String getTypeName() {
            return "BT MAG";
        }
    },
    SHUTTLE {
        @Override
        public String getTypeName() {
            return "SHUTTLE";
        }
    },
    AC_Jack {
        @Override
        public String getTypeName() {
            return "AC Jack";
        }
    },
    AC_BT {
        @Override
        public String getTypeName() {
            return "AC BT";
        }
    };

    public abstract String getTypeName();

    public static CardSwiperType getTypeByTypeName(String typeName) {
        for(CardSwiperType type : CardSwiperType.values()) {
            if (type.getTypeName().equals(typeName)) {
                return type;
            }
        }
        // Reached when no display name matches, including for a null argument, so callers must
        // handle null.
        return null;
    }


}
