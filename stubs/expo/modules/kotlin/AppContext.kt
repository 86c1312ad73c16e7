// Stand-in for Expo's Kotlin runtime (the host app): a module's app context, and a JS call's promise.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.exception.CodedException

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  // Takes each sendEvent, which Expo would pass to JS.
  val onEvent: (String, Map<String, Any?>) -> Unit,
)

interface Promise {
  fun resolve(value: Any?)
  fun reject(exception: CodedException)
}
