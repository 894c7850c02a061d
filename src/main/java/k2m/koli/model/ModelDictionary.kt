/*
 * Holds a dictionary's items and derives its type from its id whenever dictId is set.
 */
package k2m.koli.model

import java.util.ArrayList

import k2m.koli.model.enums.DictionaryType

class ModelDictionary {

    var dictId: Long = 0
        set(value) {
            field = value
            type = DictionaryType.getById(value)
        }

    var type: DictionaryType? = null

    /**
     * The setter replaces null with an empty list, so items!! below cannot throw.
     */
    var items: ArrayList<ModelDictionaryItem>? = ArrayList()
        set(value) {
            field = value ?: ArrayList()
        }

    /**
     * Returns the first item whose non-null itemId equals id, or null if none does.
     */
    fun getDictionaryItemById(id: Long): ModelDictionaryItem? {
        for (item in items!!) {
            val itemId = item.itemId
            if (itemId != null && itemId == id) {
                return item
            }
        }
        return null
    }
}
