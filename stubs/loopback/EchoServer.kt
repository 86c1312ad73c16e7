// Stand-in for the VPN server: a UDP echo on 127.0.0.1 that returns each datagram to its sender.
package loopback

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread

class EchoServer : AutoCloseable {
  private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
  val port = socket.localPort

  init {
    thread(isDaemon = true) {
      val buf = ByteArray(65535)
      try {
        while (true) DatagramPacket(buf, buf.size).let { socket.receive(it); socket.send(it) }
      } catch (e: IOException) {
      }
    }
  }

  override fun close() = socket.close()
}
