/*
 * Checks that HealthAvailabilityGate.status maps an API level and a provider status code to an
 * availability string.
 */
package app.renvalix.health

import org.junit.Assert.assertEquals
import org.junit.Test

class HealthAvailabilityGateTest {
  @Test
  fun mapsApiLevelAndProviderStatus() {
    // The lambda throws, so this also proves the status code is never asked for below API 28.
    assertEquals("unavailable", HealthAvailabilityGate.status(27) { error("asked below API 28") })
    assertEquals("available", HealthAvailabilityGate.status(28) { 3 })
    assertEquals("updateRequired", HealthAvailabilityGate.status(34) { 2 })
    assertEquals("unavailable", HealthAvailabilityGate.status(34) { 1 })
    assertEquals("unavailable", HealthAvailabilityGate.status(34) { 99 })
  }
}
