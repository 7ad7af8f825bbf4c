// Stand-in for Android's Health Connect service and its screens: registers the service that
// ShadowHealthConnectManager serves, grants as the user's "Allow" does, and lets another app write.
package healthconnect

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.aidl.IHealthConnectService
import android.os.Binder
import android.os.ext.SdkExtensions
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

object HealthConnectStandIn {
  /** The app that writes now; null for this app. */
  var writer: String? = null
    private set

  /** Makes Health Connect available, with an empty store. */
  fun install() {
    ShadowHealthConnectManager.store.clear()
    // Android 15 devices report SDK extension 13, which Health Connect's aggregate data origins need.
    ReflectionHelpers.setStaticField(SdkExtensions::class.java, "U_EXTENSION_INT", 13)
    ShadowServiceManager.addBinderService(
      "healthconnect",
      IHealthConnectService::class.java,
      IHealthConnectService.Stub.asInterface(Binder()),
    )
    ShadowServiceManager.setServiceAvailability("healthconnect", true)
  }

  /** Makes Health Connect unavailable, as on a device without it; call it before the first use. */
  fun remove() = ShadowServiceManager.setServiceAvailability("healthconnect", false)

  /** What the user's "Allow" does: the runtime grant and the package's requested-permission flags. */
  fun grant(vararg permissions: String) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(*permissions)
    val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    val requested = info.requestedPermissions.orEmpty()
    val flags = info.requestedPermissionsFlags ?: IntArray(requested.size)
    requested.forEachIndexed { i, permission ->
      if (permission in permissions) flags[i] = flags[i] or PackageInfo.REQUESTED_PERMISSION_GRANTED
    }
    info.requestedPermissionsFlags = flags
  }

  /** Installs another app under [label] and runs [block] as that app. */
  fun <T> asApp(packageName: String, label: String, block: () -> T): T {
    shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
      PackageInfo().also {
        it.packageName = packageName
        it.applicationInfo = ApplicationInfo().apply {
          this.packageName = packageName
          nonLocalizedLabel = label
        }
      },
    )
    writer = packageName
    try {
      return block()
    } finally {
      writer = null
    }
  }

  /**
   * Android's and the user's part of a permission request from [host]: starts the activity it asked
   * for, answers Health Connect's screen (allowing all but [denied]) and hands the result back.
   */
  fun answerPermissionRequest(host: Activity, denied: Set<String> = emptySet()): Activity {
    val started = shadowOf(host).nextStartedActivityForResult
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(started.intent.component!!.className) as Class<Activity>
    val activity = Robolectric.buildActivity(type, started.intent).setup().get()
    shadowOf(activity).lastRequestedPermission?.let { request ->
      val allowed = request.requestedPermissions.filter { it !in denied }
      grant(*allowed.toTypedArray())
      activity.onRequestPermissionsResult(
        request.requestCode,
        request.requestedPermissions,
        request.requestedPermissions.map {
          if (it in allowed) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray(),
      )
    }
    shadowOf(host).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    return activity
  }
}
