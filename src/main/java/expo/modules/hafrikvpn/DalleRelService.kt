/*
 * Runs a VPN service that, on a connect intent, checks the access key, builds a VPN interface that
 * routes all IPv4 traffic, and opens a tunnel on a background thread. Once connected, one thread
 * copies packets from the interface into the tunnel, and the shared writer copies the tunnel's
 * packets back out to the interface. All state lives in the companion, so the module can read
 * status, server and traffic, switch servers and register listeners without binding to the
 * service. A disconnect intent or a revocation closes everything, reports "disconnected" and stops
 * the service.
 */
package expo.modules.hafrikvpn

import android.content.Intent
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.dallerel.tunnel.PacketWriter
import com.dallerel.tunnel.Tunnel
import com.dallerel.tunnel.Tunnel_
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.concurrent.thread

/** Carries the VPN interface's packets through a [Tunnel_]; [HafrikVpnModule] reads its companion. */
class DalleRelService : VpnService() {
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A null intent or an unknown action does nothing. The return value below tells the system not
    // to restart the service after it is killed.
    when (intent?.action) {
      "veylo.CONNECT" -> {
        val accessKey = intent.getStringExtra("accessKey") ?: ""
        val allowLocalNetwork = intent.getBooleanExtra("allowLocalNetwork", false)
        // The server name and id are stored before connecting, so they stay set even if the
        // connect then fails.
        serverName = intent.getStringExtra("serverName")
        serverId = intent.getStringExtra("serverId")
        // "connecting" is reported on the calling thread before the worker starts, so listeners
        // always see it before "connected" or "error".
        setStatus("connecting")
        thread { connect(accessKey, allowLocalNetwork) }
      }
      "veylo.DISCONNECT" -> disconnect()
    }
    return START_NOT_STICKY
  }

  override fun onRevoke() = disconnect()

  private fun connect(accessKey: String, allowLocalNetwork: Boolean) {
    try {
      // A bad key throws here, before any interface exists, and ends in the catch below with
      // status "error".
      Tunnel.validateConfig(accessKey)
      val builder = Builder()
        .addAddress("10.8.0.2", 32)
        .addRoute("0.0.0.0", 0)
        .addDnsServer("1.1.1.1")
        .setMtu(Tunnel.MTU.toInt())
        .setSession(serverName ?: "")
        // The tunnel's own socket must not loop back into the VPN.
        .addDisallowedApplication(packageName)
      // excludeRoute exists only from API 33, so on older devices allowLocalNetwork has no effect
      // and private ranges still go through the VPN.
      if (allowLocalNetwork && Build.VERSION.SDK_INT >= 33) {
        for ((address, length) in listOf("10.0.0.0" to 8, "172.16.0.0" to 12, "192.168.0.0" to 16)) {
          builder.excludeRoute(IpPrefix(InetAddress.getByName(address), length))
        }
      }
      // establish gives null when the app is not prepared for VPN use.
      val fd = builder.establish() ?: throw IllegalStateException("VPN permission was revoked")
      pfd = fd
      // out is set before Tunnel.connect because the shared writer drops packets while out is
      // null.
      out = FileOutputStream(fd.fileDescriptor)
      tunnel = Tunnel.connect(accessKey, writer)
      // A new connection restarts the traffic totals, which switchServer otherwise carries
      // forward.
      rxBase = 0
      txBase = 0
      connectedAt = System.currentTimeMillis()
      val input = FileInputStream(fd.fileDescriptor)
      // forward ends when read returns -1 or throws, such as after close() closes the descriptor.
      // The daemon flag keeps the thread from holding the process open.
      thread(isDaemon = true) { forward(input) }
      setStatus("connected")
    } catch (e: Exception) {
      // Releases whatever was opened before the failure, such as an established interface whose
      // tunnel failed to connect.
      close()
      lastError = e.message ?: e.toString()
      setStatus("error")
    }
  }

  // Hands each packet read from the VPN interface to the current tunnel.
  private fun forward(input: FileInputStream) {
    val buffer = ByteArray(Tunnel.MTU.toInt())
    try {
      while (true) {
        val n = input.read(buffer)
        if (n < 0) break
        // The buffer is reused, so each packet is copied to its exact length. tunnel is read again
        // for each packet, so after switchServer packets go to the new tunnel, and after close()
        // they are dropped.
        if (n > 0) tunnel?.writePacket(buffer.copyOf(n))
      }
    } catch (e: IOException) {
    }
  }

  private fun disconnect() {
    close()
    setStatus("disconnected")
    stopSelf()
  }

  companion object {
    /**
     * A copy-on-write set lets listeners be added or removed while setStatus iterates on another
     * thread. A listener added twice is kept once.
     */
    private val listeners = CopyOnWriteArraySet<(String) -> Unit>()
    @Volatile private var status = "disconnected"
    @Volatile private var lastError: String? = null
    @Volatile private var connectedAt: Long? = null
    @Volatile private var serverId: String? = null
    @Volatile private var serverName: String? = null
    @Volatile private var tunnel: Tunnel_? = null
    private var pfd: ParcelFileDescriptor? = null
    private var out: FileOutputStream? = null
    /**
     * One writer serves every tunnel, so a tunnel opened by switchServer delivers to the same
     * interface. Write errors are ignored.
     */
    private val writer = PacketWriter { data ->
      try {
        out?.write(data)
      } catch (e: IOException) {
      }
    }

    // Counts of the tunnels closed by switchServer since connecting.
    var rxBase = 0L
    var txBase = 0L

    fun addListener(listener: (String) -> Unit) = listeners.add(listener)

    fun removeListener(listener: (String) -> Unit) = listeners.remove(listener)

    fun getStatus() = status

    fun getLastError() = lastError

    fun getConnectedAt(): Long? = connectedAt

    fun getServerId() = serverId

    fun getServerName() = serverName

    fun getTunnel(): Tunnel_? = tunnel

    /**
     * The new tunnel connects before the old one closes, so a key that fails to connect throws and
     * leaves the old tunnel and bases untouched. Example: an old tunnel that received 12 bytes
     * raises rxBase from 0 to 12, and the new tunnel counts from 0.
     */
    fun switchServer(accessKey: String, serverName: String, serverId: String?) {
      val old = tunnel
      if (status != "connected" || old == null) throw IllegalStateException("Not connected")
      tunnel = Tunnel.connect(accessKey, writer)
      rxBase += old.bytesReceived()
      txBase += old.bytesSent()
      old.close()
      this.serverName = serverName
      this.serverId = serverId
    }

    private fun setStatus(s: String) {
      status = s
      listeners.forEach { it(s) }
    }

    /**
     * Each step does nothing for a field that is already null, so disconnecting twice or after an
     * error is harmless.
     */
    private fun close() {
      tunnel?.close()
      tunnel = null
      pfd?.close()
      pfd = null
      out = null
    }
  }
}
