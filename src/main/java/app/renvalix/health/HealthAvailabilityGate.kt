/*
 * Turns an API level and a provider status code into a status string.
 */
package app.renvalix.health

internal object HealthAvailabilityGate {
  const val SDK_UNAVAILABLE: Int = 1
  const val SDK_UPDATE_REQUIRED: Int = 2
  const val SDK_AVAILABLE: Int = 3
  const val MIN_HEALTH_CONNECT_API: Int = 28

  fun status(
    apiLevel: Int,
    providerStatus: () -> Int,
  ): String {
    // Below 28 the providerStatus callback is never invoked.
    if (apiLevel < MIN_HEALTH_CONNECT_API) {
      return "unavailable"
    }
    // Codes other than 2 or 3, such as 1, yield unavailable.
    return when (providerStatus()) {
      SDK_AVAILABLE -> "available"
      SDK_UPDATE_REQUIRED -> "updateRequired"
      else -> "unavailable"
    }
  }
}
