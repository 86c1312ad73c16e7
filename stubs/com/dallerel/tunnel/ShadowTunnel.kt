// Stand-in for the Go tunnel library behind the binding's native methods (libgojni.so), as shadows:
// a link is a URI with host and port; a tunnel is a UDP socket to it, a datagram a packet.
package com.dallerel.tunnel

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(Tunnel::class)
class ShadowTunnel {
  companion object {
    @JvmStatic @Implementation
    fun connect(link: String, w: PacketWriter) = Tunnel_().also { Shadow.extract<ShadowTunnel_>(it).open(address(link), w) }

    @JvmStatic @Implementation
    fun validateConfig(link: String) {
      address(link)
    }

    private fun address(link: String) = URI(link).run {
      if (host == null || port < 0) throw Exception("invalid tunnel link: $link")
      InetSocketAddress(host, port)
    }
  }
}

@Implements(Tunnel_::class)
class ShadowTunnel_ {
  private val received = AtomicLong()
  private val sent = AtomicLong()
  private val socket = DatagramSocket()

  fun open(server: InetSocketAddress, w: PacketWriter) {
    socket.connect(server)
    thread(isDaemon = true) {
      val buf = ByteArray(Tunnel.MTU.toInt())
      try {
        while (true) {
          val p = DatagramPacket(buf, buf.size)
          socket.receive(p)
          received.addAndGet(p.length.toLong())
          w.writePacket(buf.copyOf(p.length))
        }
      } catch (e: IOException) {
      }
    }
  }

  @Implementation
  fun writePacket(data: ByteArray) {
    sent.addAndGet(data.size.toLong())
    try {
      socket.send(DatagramPacket(data, data.size))
    } catch (e: IOException) {
    }
  }

  @Implementation fun close() = socket.close()

  @Implementation fun bytesReceived() = received.get()

  @Implementation fun bytesSent() = sent.get()
}
