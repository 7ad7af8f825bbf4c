package app.renvalix.health

import expo.modules.kotlin.exception.CodedException

/**
 * Thrown by the data functions while Health Connect is not available.
 */
class HealthUnavailableException : CodedException("Health Connect is not available on this device.")
