// Stand-in for Expo's Kotlin runtime (the host app): a module and the definition its DSL builds, kept
// so a host can call functions by name, fire the observers and hand in activity results.
package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

abstract class Module {
  lateinit var appContext: AppContext

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)

  abstract fun definition(): ModuleDefinition
}

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var startObserving = {}
  var stopObserving = {}
  var activityResult: (Activity, OnActivityResultPayload) -> Unit = { _, _ -> }

  init { block() }

  fun Name(name: String) {}
  fun Events(vararg names: String) {}
  fun OnStartObserving(body: () -> Unit) { startObserving = body }
  fun OnStopObserving(body: () -> Unit) { stopObserving = body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { activityResult = body }

  fun AsyncFunction(name: String, body: () -> Any?) = plain(name) { body() }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) =
    plain(name) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2, Promise) -> Unit) {
    functions[name] = { a, p -> body(a[0] as P0, a[1] as P1, a[2] as P2, p) }
  }

  // A plain function's return value (Unit as null) resolves its promise; a thrown CodedException
  // rejects it.
  private fun plain(name: String, call: (List<Any?>) -> Any?) {
    functions[name] = { a, p ->
      try {
        p.resolve(call(a).takeUnless { it == Unit })
      } catch (e: CodedException) {
        p.reject(e)
      }
    }
  }
}
