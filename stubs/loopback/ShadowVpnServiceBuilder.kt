// Stand-in for the device's VPN interface (TUN), a shadow of VpnService.Builder: establish() gives one
// end of a loopback datagram pair; the other, appSide, is the apps' side.
package loopback

import android.net.IpPrefix
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.DatagramChannel
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
  @RealObject private lateinit var real: VpnService.Builder
  private val config = mutableListOf<String>()

  private fun add(entry: String): VpnService.Builder = real.also { config += entry }

  @Implementation fun addAddress(address: String, length: Int) = add("address $address/$length")

  @Implementation fun addRoute(address: String, length: Int) = add("route $address/$length")

  @Implementation fun excludeRoute(prefix: IpPrefix) = add("exclude $prefix")

  @Implementation fun addDnsServer(address: String) = add("dns $address")

  @Implementation fun addDisallowedApplication(name: String) = add("disallow $name")

  @Implementation fun establish(): ParcelFileDescriptor {
    val loopback = InetSocketAddress(InetAddress.getLoopbackAddress(), 0)
    val vpn = DatagramChannel.open().bind(loopback)
    appSide = DatagramChannel.open().bind(loopback).connect(vpn.localAddress)
    vpn.connect(appSide.localAddress)
    vpnSides += vpn
    lastConfig = config
    val fd = vpn.javaClass.getDeclaredField("fdVal").apply { isAccessible = true }
    return ParcelFileDescriptor.adoptFd(fd.getInt(vpn))
  }

  companion object {
    // What the last established interface was given, e.g. "exclude 10.0.0.0/8".
    @JvmField var lastConfig = listOf<String>()
    lateinit var appSide: DatagramChannel
    // Kept referenced: their descriptors belong to the ParcelFileDescriptors now.
    private val vpnSides = mutableListOf<DatagramChannel>()
  }
}
