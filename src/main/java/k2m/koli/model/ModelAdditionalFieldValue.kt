package k2m.koli.model

import android.net.Uri
import org.apache.commons.lang3.StringUtils

// TODO: The separator "_" inside the value can create problems.
@Suppress("DEPRECATION")
class ModelAdditionalFieldValue(values: String) {
    var id: Long? = null
    var additionalFieldId: Long = 0
    var value = ""
    var orderNumber = 0

    init {
        // The value is URL-decoded before splitting, so an encoded "_" inside a part still counts
        // as a separator.
        val values2Decode = Uri.decode(values)
        // Trailing empty parts are dropped
        val splitValues = values2Decode.split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // toString writes a null id as "null", so that text and an empty first part both read back
        // as null.
        id = if (splitValues[0].isEmpty() || splitValues[0] == "null") null else splitValues[0].toLong()
        additionalFieldId = splitValues[1].toLong()
        // An empty value without an order number (ex: "1_5_") leaves only two parts after the split
        value =
            if (splitValues.size == 2 && StringUtils.countMatches(values2Decode, "_") == 2)
                ""
            else splitValues[2]
        // Without a fourth part the order number stays 0.
        if (splitValues.size > 3)
            orderNumber = splitValues[3].toInt()
    }

    override fun toString(): String {
        return "${id}_${additionalFieldId}_${value}_${orderNumber}"
    }

    companion object {
        fun getStringValue(id: Long?, additionalFieldId: Long, value: String, orderNumber: Int) =
            "${id}_${additionalFieldId}_${value}_${orderNumber}"
    }
}
