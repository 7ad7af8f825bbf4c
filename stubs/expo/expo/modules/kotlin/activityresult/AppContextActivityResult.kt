// Stand-in for Expo's module API (expo-modules-core): only what this module calls.
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import expo.modules.kotlin.AppContext
import java.io.Serializable
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

interface AppContextActivityResultContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

/**
 * Unlike Expo's caller, this one takes no fallback callback and does not suspend. It only wraps
 * the contract, and nothing is registered with the activity until launch runs.
 */
class AppContextActivityResultCaller(private val appContext: AppContext) {
  fun <I : Serializable, O> registerForActivityResult(
    contract: AppContextActivityResultContract<I, O>,
  ) = AppContextActivityResultLauncher(appContext, contract)
}

/** Starts the contract's activity from the host's current activity and resumes with its result. */
class AppContextActivityResultLauncher<I : Serializable, O>(
  private val appContext: AppContext,
  private val contract: AppContextActivityResultContract<I, O>,
) {
  suspend fun launch(input: I): O = suspendCancellableCoroutine { continuation ->
    val registry = (appContext.currentActivity as ComponentActivity).activityResultRegistry
    lateinit var launcher: ActivityResultLauncher<I>
    launcher = registry.register(
      contract.javaClass.name,
      object : ActivityResultContract<I, O>() {
        override fun createIntent(context: Context, input: I) = contract.createIntent(context, input)

        override fun parseResult(resultCode: Int, intent: Intent?) =
          contract.parseResult(input, resultCode, intent)
      },
    ) { result ->
      launcher.unregister()
      continuation.resume(result)
    }
    launcher.launch(input)
  }
}
