/*
 * Plays the Expo runtime and the host app. It instantiates the module named first in
 * expo-module.config.json, builds its definition with an AppContext that records each event's
 * status, and invokes functions by name with a Call that holds the outcome. Robolectric only
 * records started services and activities, so callers must drive them in order: answer for
 * permission, runServices to start the service, and await or idle to deliver events.
 */
package expo.modules.hafrikvpn

import android.app.Activity
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.OnActivityResultPayload
import java.io.File
import java.net.DatagramPacket
import java.nio.ByteBuffer
import loopback.ShadowVpnServiceBuilder
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The Expo app's part, for the example and the tests. */
class Host(private val log: (String) -> Unit = {}) {
  val app = RuntimeEnvironment.getApplication()
  val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val statuses = mutableListOf<Any?>()
  var service: ServiceController<DalleRelService>? = null
  private val module = Class.forName(
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0),
  ).getDeclaredConstructor().newInstance() as Module
  val definition = module.run {
    appContext = AppContext(app, activity) { name, body ->
      statuses += body["status"]
      log("event $name $body")
    }
    definition()
  }

  class Call : Promise {
    /**
     * "pending" marks a call not yet resolved or rejected, so a connect waiting on permission can
     * be checked after answer.
     */
    var result: Any? = "pending"

    override fun resolve(value: Any?) { result = value }

    override fun reject(exception: CodedException) { result = exception }
  }

  fun call(name: String, vararg args: Any?) = Call().apply {
    definition.functions.getValue(name)(args.toList(), this)
    log("$name${args.toList()} -> $result")
  }

  fun answer(resultCode: Int) {
    // Reuses the request code of the last activity started for a result, so the module matches the
    // permission reply.
    val code = shadowOf(activity).nextStartedActivityForResult.requestCode
    definition.activityResult(activity, OnActivityResultPayload(code, resultCode))
  }

  fun runServices() {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      // The first intent creates the service. Later intents go to the same controller, so
      // onStartCommand runs on the same instance.
      service = (service?.withIntent(intent) ?: Robolectric.buildService(DalleRelService::class.java, intent).create())
        .startCommand(0, 1)
    }
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  // Waits up to 5 s for the status, then delivers the events.
  fun await(status: String): String {
    // Polls every 50 ms, 100 times at most. It returns the status it ends on even when that is not
    // the one awaited, so callers can assert it.
    repeat(100) { if (DalleRelService.getStatus() != status) Thread.sleep(50) }
    idle()
    return DalleRelService.getStatus()
  }

  fun disconnect() {
    // The disconnect intent only takes effect once runServices delivers it, and idle then flushes
    // the status events.
    call("disconnect")
    runServices()
    idle()
  }

  // Sends a packet into the VPN as an app would; returns what the VPN delivers back.
  fun roundTrip(packet: ByteArray): ByteArray {
    ShadowVpnServiceBuilder.appSide.write(ByteBuffer.wrap(packet))
    // A reply longer than 2048 bytes is truncated. If nothing returns within 5 s, receive throws.
    val p = DatagramPacket(ByteArray(2048), 2048)
    ShadowVpnServiceBuilder.appSide.socket().apply { soTimeout = 5000 }.receive(p)
    return p.data.copyOf(p.length)
  }
}
