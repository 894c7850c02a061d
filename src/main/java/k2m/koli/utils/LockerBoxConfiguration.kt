/*
 * Holds an enabled flag and the list of lockers in display order, which updateLockers rebuilds
 * from any given list.
 */
package k2m.koli.utils

import pl.selvario.model.ModelLocker

class LockerBoxConfiguration {
    var isEnabled = false

    val lockers = mutableListOf<ModelLocker>()

    fun updateLockers(lockers: List<ModelLocker>) {
        val ordinalNamed = mutableListOf<ModelLocker>()
        val alphabeticalNamed = mutableListOf<ModelLocker>()

        // Lockers whose names contain digits are sorted ordinally and listed first
        lockers.forEach {
            // Stripping non-digits decides the group: "Box 12" leaves "12" and is ordinal, while
            // "Main" leaves nothing and is alphabetical.
            if (it.name.replace("[^0-9]+".toRegex(), "").isNotBlank()){
                ordinalNamed.add(it)
            }else alphabeticalNamed.add(it)
        }

        ordinalNamed.sortWith(ModelLocker.SORT_NAME_ORDINAL)
        alphabeticalNamed.sortWith(ModelLocker.SORT_NAME_ALPHABETICAL)

        // The same list instance is cleared and refilled, so each call replaces the earlier
        // contents.
        this.lockers.clear()
        this.lockers.addAll(ordinalNamed)
        this.lockers.addAll(alphabeticalNamed)
    }
}
