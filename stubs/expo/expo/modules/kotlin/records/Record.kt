// Stand-in for Expo's module API (expo-modules-core): only what this module calls.
package expo.modules.kotlin.records

/** A JavaScript object that the host converts into the class by its [Field] properties. */
interface Record

@Retention(AnnotationRetention.RUNTIME)
annotation class Field
