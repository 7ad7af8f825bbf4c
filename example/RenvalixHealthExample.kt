// The start: the host's part, under Robolectric. It makes Health Connect available (the stand-in),
// starts a host activity, loads the module that expo-module.config.json names, lets a pedometer app
// write steps, then calls each function once and prints what it answers.
// Run it with: mvn -q test -Dtest=RenvalixHealthExample
package app.renvalix.health

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Device
import androidx.health.connect.client.records.metadata.Metadata
import expo.modules.kotlin.ModuleHost
import healthconnect.HealthConnectStandIn
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RenvalixHealthExample {
  @Test
  fun run() {
    // install clears the shared in-memory store and registers the Health Connect service before
    // the module is loaded, so every call below sees Health Connect available and only the records
    // written in this run.
    HealthConnectStandIn.install()
    // The host must be a ComponentActivity: the launcher casts the current activity to one to
    // reach its activityResultRegistry.
    val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    // ModuleHost reads expo-module.config.json from the working directory, so the test has to run
    // from the project root.
    val module = ModuleHost(host)
    // Writing as another package makes the pedometer the data origin of these records; the writer
    // goes back to this app when the block ends.
    HealthConnectStandIn.asApp("com.example.pedometer", "Pedometer") {
      runBlocking {
        HealthConnectClient.getOrCreate(host).insertRecords(
          listOf("2026-05-04T07:00:00Z" to 3200L, "2026-05-04T16:30:00Z" to 4100L, "2026-05-05T09:00:00Z" to 5800L)
            .map { (at, steps) ->
              val start = Instant.parse(at)
              // Each record lasts 1800 s. By UTC start, 2026-05-04 gets 3200 + 4100 = 7300 steps
              // and 2026-05-05 gets 5800.
              StepsRecord(start, null, start.plusSeconds(1800), null, steps, Metadata.autoRecorded(Device(type = Device.TYPE_WATCH)))
            },
        )
      }
    }
    // A thrown exception is printed as its class name and message, so one failing call does not
    // stop the calls after it.
    fun show(call: String, result: () -> Any?) =
      println("$call\n  -> " + try { result() } catch (e: Exception) { "${e.javaClass.simpleName}: ${e.message}" })
    fun bodyMass(id: String, at: String, weight: Long) =
      BodyMassWrite().apply { clientId = id; clientVersion = 1; date = at; grams = weight }
    val may = HealthDateRange().apply { startDate = "2026-05-04"; endDate = "2026-05-06" }

    show("getAvailability()") { module.call("getAvailability") }
    // The order matters. callAsync runs on the Unconfined dispatcher until launch suspends with
    // the permission activity started. answerPermissionRequest then finds that activity, grants it
    // and hands back the result, which resumes the call. With call() here, runBlocking would wait
    // for an answer that never comes.
    show("requestPermissions([readBodyMass, writeBodyMass, readSteps]), the user allows") {
      val granted = module.callAsync("requestPermissions", listOf("readBodyMass", "writeBodyMass", "readSteps"))
      HealthConnectStandIn.answerPermissionRequest(host)
      runBlocking { granted.await() }
    }
    show("getCapabilitiesNeedingAttention([readBodyMass, readSteps, writeWorkouts])") {
      // writeWorkouts was not among the permissions requested above.
      module.call("getCapabilitiesNeedingAttention", listOf("readBodyMass", "readSteps", "writeWorkouts"))
    }
    show("upsertBodyMass(scale-0504, 2026-05-04T06:45:00Z, 72450 g)") {
      module.call("upsertBodyMass", bodyMass("scale-0504", "2026-05-04T06:45:00Z", 72_450))
    }
    show("upsertBodyMass(scale-0505, 2026-05-05, 72100 g)") {
      // This date has no time, unlike the previous write.
      module.call("upsertBodyMass", bodyMass("scale-0505", "2026-05-05", 72_100))
    }
    show("upsertBodyMass with an empty clientId (a mistake)") {
      module.call("upsertBodyMass", bodyMass("", "2026-05-05", 72_100))
    }
    show("readBodyMassSamples(2026-05-04, 2026-05-06)") { module.call("readBodyMassSamples", may) }
    show("readDailySteps(2026-05-04, 2026-05-06)") { module.call("readDailySteps", may) }
    show("saveWorkout(gym-0505, 17:00-18:10 in Europe/Berlin, strength training)") {
      module.call("saveWorkout", WorkoutWrite().apply {
        // 15:00Z to 16:10Z at a +120-minute offset is 17:00 to 18:10 local time, 70 minutes long.
        clientId = "gym-0505"; clientVersion = 1; startDate = "2026-05-05T15:00:00Z"; endDate = "2026-05-05T16:10:00Z"
        timeZone = "Europe/Berlin"; utcOffsetMinutes = 120; title = "Upper body"
        kind = "traditionalStrengthTraining"; recordingMethod = "activelyRecorded"
      })
    }
    show("openPermissionManagement()") {
      "${module.call("openPermissionManagement")}, started ${shadowOf(host.application).nextStartedActivity.action}"
    }
    show("Health Connect shows the privacy-policy screen") {
      val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE")
      // The rationale screen is built with Health Connect's rationale action. The output shows the
      // data of the intent it started and whether it finishes itself.
      val screen = Robolectric.buildActivity(RenvalixHealthRationaleActivity::class.java, intent).setup().get()
      "opened ${shadowOf(screen).nextStartedActivity.data}, finishing: ${screen.isFinishing}"
    }
  }
}
