// Stand-in for Expo's module API (expo-modules-core): only what this module calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.activityresult.AppContextActivityResultCaller

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

/** What a module's definition() declares: its name, functions and activity contracts. */
class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, suspend (List<Any?>) -> Any?>,
  val activityContracts: List<AppContextActivityResultCaller.() -> Unit>,
)

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, suspend (List<Any?>) -> Any?>()
  private val activityContracts = mutableListOf<AppContextActivityResultCaller.() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun <R> AsyncFunction(name: String, body: () -> R) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(name)

  fun RegisterActivityContracts(body: AppContextActivityResultCaller.() -> Unit) {
    activityContracts.add(body)
  }

  inner class AsyncFunctionBuilder(private val name: String) {
    @Suppress("UNCHECKED_CAST")
    infix fun <R, P0> Coroutine(body: suspend (P0) -> R) {
      // Takes args[0] with an unchecked cast and no conversion or count check. Expo's own
      // functions convert arguments by type and reject wrong counts.
      functions[name] = { args -> body(args[0] as P0) }
    }
  }

  fun build() = ModuleDefinitionData(name, functions, activityContracts)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionBuilder().apply(block).build()
