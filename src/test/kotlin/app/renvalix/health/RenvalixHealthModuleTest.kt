package app.renvalix.health

import androidx.activity.ComponentActivity
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RenvalixHealthModuleTest {
  private val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  private val module = ModuleHost(host)

  @Test
  fun unavailableWithoutHealthConnect() {
    assertEquals("unavailable", module.call("getAvailability"))
  }
}
