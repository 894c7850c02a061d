/*
 * Exception with a fixed message saying Logger.initLogger(context) must be called first.
 */
package com.selvario.exception

class NotInitializedException : Exception("You must call Logger.initLogger(context: Context) first!")
