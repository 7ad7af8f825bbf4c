/*
 * Bridges requestPermissions to RenvalixHealthPermissionActivity. createIntent passes the
 * requested Android permission names as a string-list extra, and parseResult reduces the
 * activity's answer to one boolean.
 */
package app.renvalix.health

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.activityresult.AppContextActivityResultContract

/**
 * Starts RenvalixHealthPermissionActivity; true only when it completed with every permission granted.
 */
class HealthPermissionContract :
  AppContextActivityResultContract<HealthPermissionRequest, Boolean> {
  override fun createIntent(context: Context, input: HealthPermissionRequest): Intent =
    Intent(context, RenvalixHealthPermissionActivity::class.java)
      .putStringArrayListExtra(RenvalixHealthPermissionActivity.REQUEST_PERMISSIONS, input.permissions)

  /**
   * A cancelled result, a null intent or a missing flag all give false, because the flag defaults
   * to false and only an explicit true passes.
   */
  override fun parseResult(input: HealthPermissionRequest, resultCode: Int, intent: Intent?): Boolean =
    resultCode == Activity.RESULT_OK &&
      intent?.getBooleanExtra(RenvalixHealthPermissionActivity.RESULT_PERMISSION_CONTROLLER_COMPLETED, false) == true
}
