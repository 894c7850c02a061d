package pl.selvario.speedcheck.exception

/**
 * Signals that required parameters are missing.
 */
class ParametersRequiredException : RuntimeException()
