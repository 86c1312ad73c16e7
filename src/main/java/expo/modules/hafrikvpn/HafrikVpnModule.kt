/*
 * Lets a JavaScript app control DalleRelService, a VPN service. Starting and stopping the service
 * is done by sending it intents, and status, timing and traffic are read from its static getters.
 * When Android still needs VPN consent, connect stores its arguments and promise and opens the
 * system dialog; OnActivityResult then starts the service or rejects the promise. The status
 * listener is registered only while JavaScript observes events.
 */
package expo.modules.hafrikvpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Expo module that drives [DalleRelService]: connect, switch and disconnect,
 * status events, traffic counters and a TCP latency probe.
 */
class HafrikVpnModule : Module() {
  private val main = Handler(Looper.getMainLooper())
  /**
   * Kept as one field so removeListener gets the same lambda instance that addListener received.
   * Events are posted to the main looper whatever thread the service reports from.
   */
  private val listener: (String) -> Unit = { s ->
    main.post { sendEvent("onStatusChange", mapOf("status" to s)) }
  }
  // A VPN-permission request stashed between connect() and the activity result.
  private var pending: Triple<String, String, ConnectOptions>? = null
  /**
   * Set together with pending and cleared together in OnActivityResult.
   */
  private var pendingPromise: Promise? = null

  /**
   * Throws when React has no context, so any function that reads this rejects with that message.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw CodedException("No Android context")

  override fun definition() = ModuleDefinition {
    Name("HafrikVpn")

    Events("onStatusChange")

    OnStartObserving { DalleRelService.addListener(listener) }
    OnStopObserving { DalleRelService.removeListener(listener) }

    AsyncFunction("connect") { accessKey: String, serverName: String, opts: ConnectOptions?, promise: Promise ->
      val o = opts ?: ConnectOptions()
      // Android returns null here when consent is already granted, otherwise an Intent for the
      // consent dialog.
      val prepare = VpnService.prepare(context)

      if (prepare != null) {
        val activity = appContext.currentActivity
        if (activity == null) {
          promise.reject(CodedException("Open the app to allow the VPN"))
          return@AsyncFunction
        }
        // Only one request is held; a second connect before the result rejects the first.
        pendingPromise?.reject(CodedException("Replaced by a newer connect"))
        pending = Triple(accessKey, serverName, o)
        pendingPromise = promise
        // This request code must match the check in OnActivityResult.
        activity.startActivityForResult(prepare, 4217)
      } else {
        startService(accessKey, serverName, o)
        promise.resolve(null)
      }
    }

    // Any failure reaches JavaScript as a CodedException, using a fallback text when the exception
    // has no message.
    AsyncFunction("switchServer") { accessKey: String, serverName: String, serverId: String? ->
      try {
        DalleRelService.switchServer(accessKey, serverName, serverId)
      } catch (e: Exception) {
        throw CodedException(e.message ?: "Could not switch servers")
      }
    }

    AsyncFunction("disconnect") {
      // Only sends the intent and returns; it does not wait for the tunnel to close.
      val intent = Intent(context, DalleRelService::class.java).setAction("veylo.DISCONNECT")
      context.startService(intent)
    }

    AsyncFunction("getStatus") { DalleRelService.getStatus() }

    AsyncFunction("getLastError") { DalleRelService.getLastError() }

    AsyncFunction("getConnectionInfo") {
      mapOf(
        "status" to DalleRelService.getStatus(),
        "connectedAt" to if (DalleRelService.getStatus() == "connected") DalleRelService.getConnectedAt()?.toDouble() else null,
        "serverId" to DalleRelService.getServerId(),
        "serverName" to DalleRelService.getServerName(),
      )
    }

    AsyncFunction("getTraffic") {
      val t = DalleRelService.getTunnel()
      if (t == null || DalleRelService.getStatus() != "connected") {
        null
      } else {
        // Adds the service's stored base counts to the live tunnel counts, e.g. rxBase 1000 plus
        // 500 received gives 1500.
        mapOf(
          "rx" to (DalleRelService.rxBase + t.bytesReceived()).toDouble(),
          "tx" to (DalleRelService.txBase + t.bytesSent()).toDouble(),
        )
      }
    }

    // TCP handshake round-trip time to host:port in milliseconds, or null on failure.
    AsyncFunction("ping") { host: String, port: Int, timeoutMs: Int? ->
      try {
        Socket().use {
          val start = System.nanoTime()
          // A null timeout means 3000 ms. The result is elapsed nanoseconds divided by a million,
          // e.g. 12,500,000 ns gives 12.5 ms.
          it.connect(InetSocketAddress(host, port), timeoutMs ?: 3000)
          (System.nanoTime() - start) / 1_000_000.0
        }
      } catch (e: Exception) {
        // A timeout, an unresolvable host or a refused connection all yield null.
        null
      }
    }

    OnActivityResult { _, payload ->
      if (payload.requestCode == 4217) {
        // Both fields are read and then cleared before anything resolves, so a later result with
        // this code finds nothing pending.
        val p = pendingPromise
        val params = pending
        pendingPromise = null
        pending = null
        // If no arguments were stored, any waiting promise is rejected even when consent was
        // granted.
        if (payload.resultCode == Activity.RESULT_OK && params != null) {
          startService(params.first, params.second, params.third)
          p?.resolve(null)
        } else {
          p?.reject(CodedException("VPN permission was not granted"))
        }
      }
    }
  }

  private fun startService(accessKey: String, serverName: String, opts: ConnectOptions) {
    val intent = Intent(context, DalleRelService::class.java)
      .setAction("veylo.CONNECT")
      .putExtra("accessKey", accessKey)
      .putExtra("serverName", serverName)
      .putExtra("allowLocalNetwork", opts.allowLocalNetwork)
      .putExtra("serverId", opts.serverId)
    // serverId may be a null extra when the options omit it.
    context.startService(intent)
  }
}
