package k2m.koli.utils

/**
 * Base interface for each search subfragment with 'open' attribute.
 */
interface SearchBaseFragment {
    /**
     * Opens fragment.
     */
    fun open()

    /**
     * Closes fragment.
     */
    fun close()

    /**
     * Tell if fragment is opened or closed
     */
    fun isOpen(): Boolean
}
