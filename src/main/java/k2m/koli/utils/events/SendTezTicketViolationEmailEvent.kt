/*
 * Event carrying one ticket string, compared and printed by value.
 */
package k2m.koli.utils.events

data class SendTezTicketViolationEmailEvent(val tezTicket: String)
