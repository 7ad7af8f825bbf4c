// Stand-in for Expo's module API (expo-modules-core): the app context, and the host's part
// that Expo's runtime does in a React Native app.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller
import expo.modules.kotlin.modules.Module
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class AppContext(val reactContext: Context?, val currentActivity: Activity?)

/**
 * Loads the module that expo-module.config.json names, as autolinking does, for [activity], and
 * calls its functions by name with arguments already converted from JavaScript.
 */
class ModuleHost(activity: Activity) {
  private val appContext = AppContext(activity.application, activity)
  private val definition = run {
    val config = JSONObject(File("expo-module.config.json").readText())
    val className = config.getJSONObject("android").getJSONArray("modules").getString(0)
    val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
    module.appContext = appContext
    module.definition()
  }

  init {
    definition.activityContracts.forEach { it(AppContextActivityResultCaller(appContext)) }
  }

  /** Starts the call; one that waits for an activity's result completes once it arrives. */
  fun callAsync(name: String, vararg args: Any?): Deferred<Any?> =
    CoroutineScope(Dispatchers.Unconfined).async {
      definition.functions.getValue(name)(args.toList())
    }

  fun call(name: String, vararg args: Any?): Any? = runBlocking { callAsync(name, *args).await() }
}
