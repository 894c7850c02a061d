/*
 * Three states: disabled, enabled and on, or enabled and off.
 */
package k2m.koli.model.enums

enum class VirtualCarMode {
    DISABLED,
    ENABLED_ON,
    ENABLED_OFF
}
