package com.dallerel.tunnel;

import go.Seq;

import java.util.Arrays;

public final class Tunnel_ implements Seq.Proxy, PacketWriter {
	static {Tunnel.touch();}
	
	private final int refnum;
	
	/**
	 * Raises the reference count for refnum before handing the number out.
	 */
	@Override public final int incRefnum() {
		Seq.incGoRef(refnum, this);
		return refnum;
	}
	
	Tunnel_(int refnum) {this.refnum = refnum; Seq.trackGoRef(refnum, this); }

	public  Tunnel_() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }

	// New is called to create a new Tunnel_.
	private static native int __New();

	/**
	 * Any two Tunnel_ instances are equal, because no fields are compared; hashCode is always 1,
	 * keeping both consistent.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Tunnel_;
	}
	
	@Override public int hashCode() {
		return Arrays.hashCode(new Object[] {});
	}
	
	@Override public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Tunnel_").append("{");
		return b.append("}").toString();
	}
	
	public native void writePacket(byte[] data);
	
	/**
	 * Close the tunnel
	 */
	public native void close();
	
	/**
	 * The number of bytes received.
	 */
	public native long bytesReceived();
	
	/**
	 * The number of bytes sent.
	 */
	public native long bytesSent();
}
