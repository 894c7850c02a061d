/*
 * Pairs an input View with an Int order number; both can be reassigned.
 */
package k2m.koli.model

import android.view.View

class FieldsToSend(field: View, order: Int) {
    var field: View
    var order: Int = 0

    init {
        this.field = field
        this.order = order
    }
}
