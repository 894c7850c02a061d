/*
 * Base for replies that expose a success flag and an optional error model.
 */
package pl.selvario.speedcheck.methods.base

import pl.selvario.speedcheck.model.ModelError

abstract class AResponse {
    abstract val wasSuccessful: Boolean
    abstract val error: ModelError?
}
