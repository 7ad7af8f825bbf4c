/*
 * Opens the privacy policy link in another app on first creation, then closes at once, including
 * after recreation or when no app can handle the link.
 */
package app.renvalix.health

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle

class RenvalixHealthRationaleActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    if (savedInstanceState == null) {
      try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)))
      } catch (_: ActivityNotFoundException) {
        // No app can open the link; just close.
      }
    }
    finish()
  }

  private companion object {
    const val PRIVACY_POLICY_URL = "https://health-app.example/privacy"
  }
}
