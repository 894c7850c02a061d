/*
 * Data holder for a host name, its pin and a message.
 */
package k2m.koli.model

data class ModelHost(var host: String, var host_pin: String, var message: String)
