/*
 * Requests the Health Connect permissions listed in its launch intent and reports whether every
 * one was granted. onCreate launches the request only on first creation; the callback then returns
 * RESULT_OK with a boolean COMPLETED extra, while unsupported platforms and launch failures return
 * RESULT_CANCELED.
 */
package app.renvalix.health

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.health.connect.client.PermissionController

class RenvalixHealthPermissionActivity : ComponentActivity() {
  /**
   * Registered at construction, since ComponentActivity accepts registrations only before it
   * starts.
   */
  private val permissionLauncher: ActivityResultLauncher<Set<String>> =
    registerForActivityResult(
      PermissionController.createRequestPermissionResultContract(),
    ) { grantedPermissions ->
      val requestedPermissions =
        intent.getStringArrayListExtra(REQUEST_PERMISSIONS)?.toSet().orEmpty()
      // The requested set comes from the intent again, so recreation does not lose it.
      setResult(
        Activity.RESULT_OK,
        Intent().putExtra(
          RESULT_PERMISSION_CONTROLLER_COMPLETED,
          grantedPermissions.containsAll(requestedPermissions),
        ),
      )
      finish()
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      finishWithoutResult()
      return
    }
    if (savedInstanceState != null) {
      // The request was already launched before the activity was recreated.
      return
    }

    val requestedPermissions =
      intent.getStringArrayListExtra(REQUEST_PERMISSIONS)?.toSet().orEmpty()
    // An empty request counts as completed without opening the permission screen.
    if (requestedPermissions.isEmpty()) {
      setResult(
        Activity.RESULT_OK,
        Intent().putExtra(RESULT_PERMISSION_CONTROLLER_COMPLETED, true),
      )
      finish()
      return
    }

    // A launch failure ends the same way as the old-platform case.
    try {
      permissionLauncher.launch(requestedPermissions)
    } catch (_: RuntimeException) {
      finishWithoutResult()
    }
  }

  private fun finishWithoutResult() {
    setResult(Activity.RESULT_CANCELED)
    finish()
  }

  internal companion object {
    const val REQUEST_PERMISSIONS = "app.renvalix.health.PERMISSIONS"
    const val RESULT_PERMISSION_CONTROLLER_COMPLETED =
      "app.renvalix.health.COMPLETED"
  }
}
