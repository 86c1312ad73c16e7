package com.dallerel.tunnel;

/**
 * PacketWriter is the callback interface for writing tunnel packets.
 */
public interface PacketWriter {
	/**
	 * Write a tunnel packet.
	 *
	 * @param data packet data
	 */
	public void writePacket(byte[] data);
}
