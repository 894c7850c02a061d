/*
 * Turns content holding the fixed URL into a TEZTICKET-prefixed tag, and strips either known
 * prefix from a tag.
 */
package k2m.koli.utils

class TezTicketFormatter
{
    companion object {
        private val BRING_MY_CAR_URL = "http://valet-ticket.example/"
        const val TEZTICKET = "TEZTICKET"
        private val TEZKC = "TEZKC"
    }

    fun extractAlphaCode(content: String): String
    {
        return when
        {
            content.contains(BRING_MY_CAR_URL) -> content.replace(BRING_MY_CAR_URL, TEZTICKET)
            else -> content
        }
    }

    fun processTag(tag: String): String
    {
        return when
        {
            // replace removes every occurrence, not only the leading one; a tag with neither
            // prefix yields "0".
            tag.startsWith(TEZTICKET) -> tag.replace(TEZTICKET, "")
            tag.startsWith(TEZKC) -> tag.replace(TEZKC, "")
            else -> "0"
        }
    }
}
