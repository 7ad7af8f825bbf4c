/*
 * Robolectric tests for the module's data functions, run through ModuleHost against
 * ShadowHealthConnectManager's in-memory store. They cover availability, body-mass upserts and
 * reads, daily steps written by another app, workout saving and input checks. Times are built and
 * compared in Europe/Berlin, which the zone field also sets as the JVM default, so date-only
 * inputs and local-day boundaries follow Berlin time. Other apps write through HealthConnectClient
 * inside HealthConnectStandIn.asApp. Results are read back through the module, or straight from
 * the shadow's store.
 */
package app.renvalix.health

import android.health.connect.datatypes.ExerciseSessionRecord
import android.health.connect.datatypes.ExerciseSessionType
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Mass
import expo.modules.kotlin.ModuleHost
import healthconnect.HealthConnectStandIn
import healthconnect.ShadowHealthConnectManager
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenvalixHealthModuleTest {
  /**
   * This runs as each test instance is created, before any test body. Expected values such as
   * 2026-03-01T23:00:00Z for the date 2026-03-02 depend on it.
   */
  private val zone = ZoneId.of("Europe/Berlin").also { TimeZone.setDefault(TimeZone.getTimeZone(it)) }
  private val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  private val module = ModuleHost(host)
  /**
   * The client is lazy, so it is only created in tests that use it, after install() has made
   * Health Connect available.
   */
  private val client by lazy { HealthConnectClient.getOrCreate(host) }

  /**
   * This reads a local Berlin time. For example, 2026-03-10T20:00 gives 19:00Z, because Berlin is
   * at +01:00 before 2026-03-29.
   */
  private fun local(dateTime: String) = LocalDateTime.parse(dateTime).atZone(zone).toInstant()

  private fun range(start: String, end: String) =
    HealthDateRange().apply { startDate = start; endDate = end }

  private fun bodyMass(id: String, version: Long, at: String, weight: Long) = BodyMassWrite().apply {
    clientId = id; clientVersion = version; date = at; grams = weight
  }

  private fun workout(zoneId: String = "Europe/Berlin", configure: WorkoutWrite.() -> Unit = {}) =
    WorkoutWrite().apply {
      clientId = "run-1"; clientVersion = 1; timeZone = zoneId; utcOffsetMinutes = 120
      startDate = "2026-03-29T00:30:00Z"; endDate = "2026-03-29T01:30:00Z"
      title = "  Leg day  "; kind = "traditionalStrengthTraining"; recordingMethod = "activelyRecorded"
      configure()
    }

  /**
   * single() fails unless exactly one session is stored. That is why savesWorkouts calls install()
   * again to clear the store between its two saves.
   */
  private fun storedWorkout() = ShadowHealthConnectManager.store.filterIsInstance<ExerciseSessionRecord>().single()

  private fun assertRejected(function: String, argument: Any) {
    assertThrows(IllegalArgumentException::class.java) { module.call(function, argument) }
  }

  @Test
  fun unavailableWithoutHealthConnect() {
    // Unavailability must be set before the module touches Health Connect.
    HealthConnectStandIn.remove()
    assertEquals("unavailable", module.call("getAvailability"))
    assertThrows(HealthUnavailableException::class.java) {
      // While Health Connect is unavailable, data functions throw HealthUnavailableException
      // rather than returning empty results.
      module.call("readBodyMassSamples", range("2026-03-01", "2026-03-02"))
    }
  }

  @Test
  fun upsertsAndReadsBodyMass() {
    HealthConnectStandIn.install()
    assertEquals("available", module.call("getAvailability"))
    module.call("upsertBodyMass", bodyMass("w-1", 1, "2026-03-01T07:00:00Z", 80_000))
    // The padded id matches w-1 once trimmed, and version 2 is higher, so this write replaces the
    // first. Only one 2026-03-01 sample remains, at 79500 g.
    module.call("upsertBodyMass", bodyMass(" w-1 ", 2, "2026-03-01T07:00:00Z", 79_500))
    // Version 0 is accepted here. A date with no time becomes Berlin midnight, which is
    // 2026-03-01T23:00:00Z.
    module.call("upsertBodyMass", bodyMass("w-2", 0, "2026-03-02", 79_000))

    val samples = module.call("readBodyMassSamples", range("2026-03-01", "2026-03-03")) as List<*>

    // Both source fields are this app's package, because these writes happen outside asApp.
    assertEquals(
      listOf(
        listOf("2026-03-01T07:00:00Z", 79_500L, "app.renvalix.health", "app.renvalix.health"),
        listOf("2026-03-01T23:00:00Z", 79_000L, "app.renvalix.health", "app.renvalix.health"),
      ),
      samples.map { (it as Map<*, *>).let { s -> listOf(s["date"], s["grams"], s["sourceName"], s["sourceBundleId"]) } },
    )
  }

  @Test
  fun readsEveryPageOfBodyMass() {
    HealthConnectStandIn.install()
    val start = Instant.parse("2026-01-01T00:00:00Z")
    runBlocking {
      client.insertRecords(
        (0L until 1001).map {
          // 1001 weights are written one minute apart from 00:00Z. All of them fall inside the
          // Berlin day range, and there are enough to span more than one page, so the module has
          // to follow page tokens.
          WeightRecord(start.plusSeconds(it * 60), ZoneOffset.UTC, Mass.grams(70_000.0), Metadata.manualEntry())
        },
      )
    }
    assertEquals(1001, (module.call("readBodyMassSamples", range("2026-01-01", "2026-01-02")) as List<*>).size)
  }

  @Test
  fun readsDailyStepsFromAnotherApp() {
    HealthConnectStandIn.install()
    HealthConnectStandIn.asApp("com.example.pedometer", "Pedometer") {
      runBlocking {
        // Berlin local times: 2026-03-10 gets 1000 + 500 = 1500 steps, 2026-03-12 gets 700 + 300 =
        // 1000 steps, and 2026-03-11 gets none.
        client.insertRecords(
          listOf("2026-03-10T08:00" to 1000L, "2026-03-10T20:00" to 500L, "2026-03-12T09:00" to 700L, "2026-03-12T15:00" to 300L)
            .map { (at, count) ->
              val start = local(at)
              StepsRecord(start, null, start.plusSeconds(600), null, count, Metadata.autoRecorded(Device(type = Device.TYPE_WATCH)))
            },
        )
      }
    }

    fun days(end: String) = (module.call("readDailySteps", range("2026-03-10", end)) as List<*>).map {
      (it as Map<*, *>).let { day -> listOf(day["localDate"], day["count"], day["sourceNames"]) }
    }

    // The day with no steps is left out, and sources are named by the writing app's label,
    // Pedometer, not by its package.
    assertEquals(
      listOf(listOf("2026-03-10", 1500L, listOf("Pedometer")), listOf("2026-03-12", 1000L, listOf("Pedometer"))),
      days("2026-03-13"),
    )
    // The end 2026-03-12T11:00:00Z is 12:00 in Berlin, so the last day is cut there. It keeps the
    // 09:00 record (700 steps) and drops the 15:00 record.
    assertEquals(listOf(1500L, 700L), days("2026-03-12T11:00:00Z").map { it[1] })
  }

  @Test
  fun savesWorkouts() {
    HealthConnectStandIn.install()
    assertEquals(true, module.call("saveWorkout", workout()))
    val session = storedWorkout()
    assertEquals(ExerciseSessionType.EXERCISE_SESSION_TYPE_STRENGTH_TRAINING, session.exerciseType)
    // The title comes back trimmed.
    assertEquals("Leg day", session.title)
    assertEquals(Metadata.RECORDING_METHOD_ACTIVELY_RECORDED, session.metadata.recordingMethod)
    // Berlin moves from +01:00 to +02:00 at 01:00 UTC on 2026-03-29.
    assertEquals(listOf(ZoneOffset.ofHours(1), ZoneOffset.ofHours(2)), listOf(session.startZoneOffset, session.endZoneOffset))

    // This empties the store so that storedWorkout sees only the next session.
    HealthConnectStandIn.install()
    module.call("saveWorkout", workout("Mars/Olympus") { kind = "other"; recordingMethod = "manualEntry" })
    // The zone id is unknown, but saving still succeeds: both offsets fall back to
    // utcOffsetMinutes, giving +02:00 at each end.
    assertEquals(listOf(ZoneOffset.ofHours(2), ZoneOffset.ofHours(2)), storedWorkout().let { listOf(it.startZoneOffset, it.endZoneOffset) })
    assertEquals(Metadata.RECORDING_METHOD_MANUAL_ENTRY, storedWorkout().metadata.recordingMethod)
  }

  @Test
  fun rejectsInvalidInput() {
    HealthConnectStandIn.install()
    // An unparseable start, an empty range and a reversed range are all rejected.
    for ((start, end) in listOf("yesterday" to "2026-03-02", "2026-03-02" to "2026-03-02", "2026-03-02" to "2026-03-01")) {
      assertRejected("readDailySteps", range(start, end))
    }
    // A blank id, a negative version, 0 g and 1,000,001 g are each rejected.
    for (write in listOf(bodyMass(" ", 1, "2026-03-01", 80_000), bodyMass("w", -1, "2026-03-01", 80_000),
      bodyMass("w", 1, "2026-03-01", 0), bodyMass("w", 1, "2026-03-01", 1_000_001))) {
      assertRejected("upsertBodyMass", write)
    }
    // Rejected cases: zero duration, an offset one minute past +14:00, a blank title, a
    // 257-character title, an unknown kind and an unknown recording method.
    for (write in listOf(workout { endDate = startDate }, workout { utcOffsetMinutes = 841 }, workout { title = " " },
      workout { title = "x".repeat(257) }, workout { kind = "swimming" }, workout { recordingMethod = "guessed" })) {
      assertRejected("saveWorkout", write)
    }
    // Every rejection happens before anything is written.
    assertEquals(emptyList<Any>(), ShadowHealthConnectManager.store)
  }
}
