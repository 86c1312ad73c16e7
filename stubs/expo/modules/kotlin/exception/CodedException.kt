// Stand-in for Expo's Kotlin runtime: the exception a module throws to reject a JS call.
package expo.modules.kotlin.exception

open class CodedException(message: String?) : Exception(message)
