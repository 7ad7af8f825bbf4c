// Stand-in for Expo's module API (expo-modules-core): only what this module calls.
package expo.modules.kotlin.exception

/** An error that the host hands to JavaScript as a rejected promise. */
open class CodedException(message: String) : RuntimeException(message)

object Exceptions {
  class ReactContextLost : CodedException("The React context has been lost.")
}
