/*
 * Tests the module through Host as JS would, against the shadowed VPN builder and tunnel, with an
 * EchoServer standing in as the remote end. Each test connects through the same helper and ends by
 * disconnecting and closing the echo server.
 */
package expo.modules.hafrikvpn

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import expo.modules.kotlin.exception.CodedException
import java.net.ServerSocket
import loopback.EchoServer
import loopback.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class HafrikVpnModuleTest {
  private val host = Host()
  private val echo = EchoServer()
  private val packet = "packet".toByteArray()

  @After fun disconnect() {
    host.disconnect()
    echo.close()
  }

  private fun link(server: EchoServer) = "tunnel://key@127.0.0.1:${server.port}"

  // Permission granted: the service starts at once.
  private fun connect(key: String = link(echo), opts: ConnectOptions? = null): String {
    // A null prepare result means VPN permission is already held, so connect resolves at once
    // without a permission activity.
    ShadowVpnService.setPrepareResult(null)
    assertNull(host.call("connect", key, "Home", opts).result)
    host.runServices()
    return host.await("connected")
  }

  private fun info() = host.call("getConnectionInfo").result as Map<*, *>

  @Test fun connectAsksPermissionThenCarriesPackets() {
    // Two overlapping connect calls are made. After the single denial, both are rejected and no
    // service has started.
    val first = host.call("connect", link(echo), "Home", null)
    val denied = host.call("connect", link(echo), "Home", null)
    host.answer(RESULT_CANCELED)
    assertTrue(first.result is CodedException)
    assertEquals("VPN permission was not granted", (denied.result as CodedException).message)
    assertNull(shadowOf(host.app).nextStartedService)
    // serverId is passed only through ConnectOptions and later reappears in the connection info.
    val call = host.call("connect", link(echo), "Home", ConnectOptions().apply { serverId = "s1" })
    host.answer(RESULT_OK)
    assertNull(call.result)
    host.runServices()
    assertEquals("connected", host.await("connected"))
    assertArrayEquals(packet, host.roundTrip(packet))
    assertEquals("s1", info()["serverId"])
  }

  @Test fun badAccessKeyEndsInError() {
    // "no link" has no host or port, so validateConfig throws and the status ends as "error" with
    // the link in the message.
    assertEquals("error", connect("no link"))
    assertTrue((host.call("getLastError").result as String).contains("no link"))
  }

  @Test fun allowLocalNetworkExcludesPrivateRanges() {
    // Reads the entries the builder shadow recorded for the last established interface.
    fun excluded() = ShadowVpnServiceBuilder.lastConfig.filter { it.startsWith("exclude") }
    connect()
    assertEquals(listOf<String>(), excluded())
    host.disconnect()
    connect(opts = ConnectOptions().apply { allowLocalNetwork = true })
    assertEquals(listOf("exclude 10.0.0.0/8", "exclude 172.16.0.0/12", "exclude 192.168.0.0/16"), excluded())
  }

  @Test fun trafficCountsWhileConnectedOnly() {
    connect()
    host.roundTrip(packet)
    // The 6-byte packet went out once and came back once, so each count is 6. Counts arrive as
    // Doubles.
    assertEquals(mapOf("rx" to 6.0, "tx" to 6.0), host.call("getTraffic").result)
    host.disconnect()
    assertNull(host.call("getTraffic").result)
    assertEquals(listOf("disconnected", null), listOf(info()["status"], info()["connectedAt"]))
  }

  @Test fun switchServerMovesTrafficOnlyWhenConnectedToAGoodKey() {
    // Switching before any connection is rejected because the status is not "connected".
    assertTrue(host.call("switchServer", link(echo), "Away", null).result is CodedException)
    connect()
    host.roundTrip(packet)
    // A failed switch must leave the first tunnel working, which the next round trip checks.
    assertTrue(host.call("switchServer", "no link", "Away", null).result is CodedException)
    val before = info()
    assertArrayEquals(packet, host.roundTrip(packet))
    EchoServer().use {
      assertNull(host.call("switchServer", link(it), "Away", "s2").result)
      // Closing the first echo server means the following round trip can only succeed through the
      // new one.
      echo.close()
      assertArrayEquals(packet, host.roundTrip(packet))
    }
    // A switch changes only the server fields; connectedAt and status keep their values.
    assertEquals(before + mapOf("serverId" to "s2", "serverName" to "Away"), info())
    // 18 = two 6-byte round trips on the first tunnel (12 moved into the bases by the switch) plus
    // one on the second.
    assertEquals(mapOf("rx" to 18.0, "tx" to 18.0), host.call("getTraffic").result)
  }

  @Test fun disconnectAndRevokeCloseTheTunnel() {
    connect()
    host.disconnect()
    assertEquals("disconnected", host.call("getStatus").result)
    assertNull(DalleRelService.getTunnel())
    assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
    connect()
    // Calls onRevoke directly, as the system would when another VPN takes over.
    host.service!!.get().onRevoke()
    assertEquals("disconnected", DalleRelService.getStatus())
    assertNull(DalleRelService.getTunnel())
  }

  @Test fun statusEventsReachJsUntilObservingStops() {
    host.definition.startObserving()
    connect()
    host.definition.stopObserving()
    host.disconnect()
    // "disconnected" is missing because the event came after stopObserving.
    assertEquals(listOf("connecting", "connected"), host.statuses)
  }

  @Test fun pingTimesAnOpenPortAndGivesNullForAClosedOne() {
    val closed = ServerSocket(0).use { it.localPort }
    ServerSocket(0).use { assertTrue(host.call("ping", "127.0.0.1", it.localPort, 1000).result is Double) }
    assertNull(host.call("ping", "127.0.0.1", closed, 1000).result)
  }
}
