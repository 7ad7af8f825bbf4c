/*
 * Static entry points reaching Health Connect types: one returns the SDK status code, the other
 * builds a gateway typed as Any.
 */
package app.renvalix.health

import android.content.Context
import androidx.health.connect.client.HealthConnectClient

internal class HealthConnectApi28 private constructor() {
  companion object {
    @JvmStatic
    fun sdkStatus(context: Context): Int {
      return HealthConnectClient.getSdkStatus(context)
    }

    @JvmStatic
    fun createGateway(context: Context): Any {
      return HealthConnectGateway(context)
    }
  }
}
