package pl.selvario.speedcheck.methods.base

/**
 * A request that carries a system id, a user name and a password.
 */
abstract class AAuthorizedRequest {
    /**
     * Each credential is nullable, so a subclass may leave any unset.
     */
    abstract val systemId: String?
    abstract val user: String?
    abstract val password: String?
}
