/*
 * Event with no fields; as a plain class, its instances compare by identity.
 */
package k2m.koli.utils.events

class LogoutEvent
