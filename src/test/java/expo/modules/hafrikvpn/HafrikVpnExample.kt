/*
 * Runs one scripted session through Host and prints each call and event. It connects through a
 * permission prompt, sends a packet to a first echo server and back, reads traffic and info, then
 * switches to a second server and repeats. It then pings an open and a closed port, disconnects
 * and reads the status.
 */
package expo.modules.hafrikvpn

import android.app.Activity
import java.net.ServerSocket
import loopback.EchoServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An example session, the app's side: mvn -B test -Dtest=HafrikVpnExample */
@RunWith(RobolectricTestRunner::class)
class HafrikVpnExample {
  // An IPv4 header (UDP, 10.8.0.2 to 192.0.2.1) and the payload "hey".
  private val packet = byteArrayOf(69, 0, 0, 23, 0, 1, 0, 0, 64, 17, 0, 0, 10, 8, 0, 2, -64, 0, 2, 1) + "hey".toByteArray()

  @Test
  fun session() {
    val host = Host(::println)
    host.definition.startObserving()
    EchoServer().use { first ->
      EchoServer().use { second ->
        val connect = host.call("connect", "tunnel://key1@127.0.0.1:${first.port}", "First", null)
        host.answer(Activity.RESULT_OK)
        println("granted: connect -> ${connect.result}")
        host.runServices()
        host.await("connected")
        // The echoed bytes start with the packet's 20-byte IPv4 header, so the 3 bytes after it
        // are the payload.
        println("packet back: ${String(host.roundTrip(packet), 20, 3)}")
        host.call("getTraffic")
        host.call("getConnectionInfo")
        host.call("switchServer", "tunnel://key2@127.0.0.1:${second.port}", "Second", "2")
        println("packet back: ${String(host.roundTrip(packet), 20, 3)}")
        host.call("getTraffic")
      }
    }
    ServerSocket(0).use { host.call("ping", "127.0.0.1", it.localPort, 1000) }
    // The port comes from a socket that has already closed, so nothing listens there and the ping
    // should fail.
    val closed = ServerSocket(0).use { it.localPort }
    host.call("ping", "127.0.0.1", closed, 1000)
    host.disconnect()
    host.call("getStatus")
  }
}
