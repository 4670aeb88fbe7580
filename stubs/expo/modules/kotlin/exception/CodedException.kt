// Stand-in for Expo modules' CodedException: an exception that carries a code for JS.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
