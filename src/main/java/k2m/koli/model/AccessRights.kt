/*
 * Holds three mutable feature flags, each enabled by default.
 */
package k2m.koli.model

data class AccessRights(var isPendingTenantsEnabled: Boolean = true,
                        var isTermTenantsEnabled: Boolean = true,
                        var isXpressStickerEnabled: Boolean = true
)
