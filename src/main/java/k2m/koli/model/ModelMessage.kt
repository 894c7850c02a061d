package k2m.koli.model

class ModelMessage {
    var message: String? = null
    var order = 0

    // Falls back to the first 10 characters of the message when no title is set
    var title: String? = null
        get() = if (field == null || field!!.isEmpty()) {
            // When title is empty, message must be non-null or this throws.
            if (message!!.length > 10) {
                message!!.substring(0, 10) + "..."
            } else message
        } else field
}
