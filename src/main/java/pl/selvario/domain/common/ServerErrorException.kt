/*
 * Unchecked exception carrying server ErrorDetails, which may be null.
 */
package pl.selvario.domain.common

import pl.selvario.domain.methods.base.ErrorDetails

class ServerErrorException(val errorDetails: ErrorDetails?) : RuntimeException()
