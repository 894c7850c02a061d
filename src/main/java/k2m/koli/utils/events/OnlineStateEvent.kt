/*
 * Event carrying an online flag that can be reassigned after it is created.
 */
package k2m.koli.utils.events

data class OnlineStateEvent(var isOnline: Boolean)
