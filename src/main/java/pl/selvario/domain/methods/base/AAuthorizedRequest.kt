/*
 * Credentials every authorized request supplies: device id, location GUID and PIN.
 */
package pl.selvario.domain.methods.base

abstract class AAuthorizedRequest {
    abstract val deviceId: String
    abstract val locationGuid: String
    abstract val pin: String
}
