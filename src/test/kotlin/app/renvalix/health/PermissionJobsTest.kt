/*
 * Robolectric tests for the permission side of the module that ModuleHost loads: requesting scopes
 * through RenvalixHealthPermissionActivity, reporting the scopes that still lack a grant, opening
 * the system permission screen and resolving the rationale screen. A request starts with callAsync
 * and stops at the activity start. HealthConnectStandIn.answerPermissionRequest then acts as
 * Android and the user, and only after that is the result awaited. Each test sets Health Connect
 * availability itself with install or remove, because HealthConnectStandIn and
 * ShadowHealthConnectManager keep their state in static objects.
 */
package app.renvalix.health

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.activity.ComponentActivity
import expo.modules.kotlin.ModuleHost
import healthconnect.HealthConnectStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionJobsTest {
  /**
   * JUnit creates a new instance for each test, so every test gets its own host activity and
   * module.
   */
  private val app = RuntimeEnvironment.getApplication()
  private val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  private val module = ModuleHost(host)

  /**
   * The order matters. callAsync runs on an unconfined dispatcher until the launcher suspends, so
   * the activity start is already recorded when answerPermissionRequest reads it. Awaiting before
   * answering would never return.
   */
  private fun requestPermissions(scopes: List<String>, denied: Set<String> = emptySet()): Pair<Any?, Activity> {
    val granted = module.callAsync("requestPermissions", scopes)
    val activity = HealthConnectStandIn.answerPermissionRequest(host, denied)
    return runBlocking { granted.await() } to activity
  }

  @Test
  fun requestsPermissionsThenReportsTheMissingOnes() {
    HealthConnectStandIn.install()
    val (granted, activity) = requestPermissions(listOf("readBodyMass", "readSteps"))

    assertTrue(activity is RenvalixHealthPermissionActivity)
    // Scopes become Android permission names in request order: readBodyMass gives READ_WEIGHT and
    // readSteps gives READ_STEPS.
    assertEquals(
      listOf("android.permission.health.READ_WEIGHT", "android.permission.health.READ_STEPS"),
      activity.intent.getStringArrayListExtra(RenvalixHealthPermissionActivity.REQUEST_PERMISSIONS),
    )
    assertEquals(true, granted)
    // Granted scopes drop out, including the repeated readSteps. Only writeWorkouts, which was
    // never requested, is reported.
    assertEquals(
      listOf("writeWorkouts"),
      module.call("getCapabilitiesNeedingAttention", listOf("readBodyMass", "readSteps", "writeWorkouts", "readSteps")),
    )
    // Denying WRITE_WEIGHT makes the whole request resolve to false.
    assertEquals(false, requestPermissions(listOf("writeBodyMass"), setOf("android.permission.health.WRITE_WEIGHT")).first)
  }

  @Test
  fun checksAvailabilityAndScopes() {
    HealthConnectStandIn.remove()
    // Plain call() only returns here because no activity is started. Without Health Connect the
    // answer is false at once.
    assertEquals(false, module.call("requestPermissions", listOf("readSteps")))
    // While Health Connect is unavailable, the scopes come back unchanged, duplicates included.
    assertEquals(listOf("readSteps", "readSteps"), module.call("getCapabilitiesNeedingAttention", listOf("readSteps", "readSteps")))

    HealthConnectStandIn.install()
    // An empty scope list answers true, and the next line checks that no activity was started for
    // it.
    assertEquals(true, module.call("requestPermissions", emptyList<String>()))
    assertNull(shadowOf(host).nextStartedActivityForResult)
    for (function in listOf("requestPermissions", "getCapabilitiesNeedingAttention")) {
      // An unknown scope name is rejected by both functions, even with Health Connect available.
      assertThrows(IllegalArgumentException::class.java) { module.call(function, listOf("heartRate")) }
    }
  }

  @Test
  fun permissionActivityAsksOnlyOnce() {
    // Started without the permissions extra, the activity finishes at once. It reports RESULT_OK
    // with the completed flag true, which HealthPermissionContract reads as true.
    val empty = Robolectric.buildActivity(RenvalixHealthPermissionActivity::class.java).setup().get()
    assertTrue(empty.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(empty).resultCode)
    assertEquals(true, shadowOf(empty).resultIntent.getBooleanExtra(RenvalixHealthPermissionActivity.RESULT_PERMISSION_CONTROLLER_COMPLETED, false))

    val intent = Intent(app, RenvalixHealthPermissionActivity::class.java)
      .putStringArrayListExtra(RenvalixHealthPermissionActivity.REQUEST_PERMISSIONS, arrayListOf("android.permission.health.READ_STEPS"))
    val controller = Robolectric.buildActivity(RenvalixHealthPermissionActivity::class.java, intent).setup()
    // The first creation asks once, for the single permission in the extra.
    assertEquals(1, shadowOf(controller.get()).lastRequestedPermission.requestedPermissions.size)
    // A recreated activity, as after a configuration change, does not ask again.
    assertNull(shadowOf(controller.recreate().get()).lastRequestedPermission)
  }

  @Test
  fun opensPermissionManagement() {
    HealthConnectStandIn.install()
    // With strict activity checks, an intent that nothing resolves fails to start, and
    // openPermissionManagement then answers false.
    shadowOf(app).checkActivities(true)
    assertEquals(false, module.call("openPermissionManagement"))

    val settings = ComponentName("com.android.healthconnect.controller", "ManagePermissions")
    shadowOf(app.packageManager).addActivityIfNotPresent(settings)
    val filter = IntentFilter("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
    // Implicit activity starts only match filters that declare CATEGORY_DEFAULT, so the settings
    // activity registered here needs it to resolve.
    filter.addCategory(Intent.CATEGORY_DEFAULT)
    shadowOf(app.packageManager).addIntentFilterForActivity(settings, filter)
    assertEquals(true, module.call("openPermissionManagement"))
    val started = shadowOf(app).nextStartedActivity
    assertEquals("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS", started.action)
    // The package extra carries this app's package name.
    assertEquals(app.packageName, started.getStringExtra(Intent.EXTRA_PACKAGE_NAME))
  }

  @Test
  fun rationaleOpensThePrivacyPolicy() {
    val rationale = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
    // The rationale action must resolve directly to RenvalixHealthRationaleActivity.
    assertEquals(RenvalixHealthRationaleActivity::class.java.name, app.packageManager.resolveActivity(rationale, 0)!!.activityInfo.name)
    val usage = Intent("android.intent.action.VIEW_PERMISSION_USAGE")
      .addCategory("android.intent.category.HEALTH_PERMISSIONS").setPackage(app.packageName)
    // The permission-usage intent resolves to an activity alias whose targetActivity is the
    // rationale activity.
    assertEquals(RenvalixHealthRationaleActivity::class.java.name, app.packageManager.resolveActivity(usage, 0)!!.activityInfo.targetActivity)

    val shown = Robolectric.buildActivity(RenvalixHealthRationaleActivity::class.java).setup().get()
    // The rationale activity starts a view of the privacy policy URL and finishes itself.
    assertEquals(Uri.parse("https://health-app.example/privacy"), shadowOf(shown).nextStartedActivity.data)
    assertTrue(shown.isFinishing)

    shadowOf(app).checkActivities(true)
    // With strict checks nothing resolves that view, yet the activity still finishes instead of
    // failing.
    assertTrue(Robolectric.buildActivity(RenvalixHealthRationaleActivity::class.java).setup().get().isFinishing)
  }
}
