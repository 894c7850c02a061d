package pl.selvario.model.enums

import com.google.gson.annotations.SerializedName

/**
 * What GetTenants searches by ("SearchMode", sent as its number); displayName is the spinner
 * text of TenantSearchActivity.
 */
enum class TenantSearchType(val displayName: String) {
    @SerializedName("1") PHONE_NUMBER("Phone Number"),
    @SerializedName("2") LAST_NAME("Last Name"),
    @SerializedName("3") PLATE("Plate"),
    @SerializedName("4") UNIT_NUMBER("Unit Number");

    override fun toString(): String {
        return displayName
    }

    companion object {
        @JvmStatic
        fun getSearchTypes(): List<TenantSearchType> {
            return values().toList()
        }

        /**
         * The type whose displayName is name; PHONE_NUMBER for any other text.
         */
        @JvmStatic
        fun getTypeFromName(name: String?): TenantSearchType {
            return values().firstOrNull { it.displayName == name } ?: PHONE_NUMBER
        }
    }
}
