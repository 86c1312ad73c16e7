package com.dallerel.tunnel;

import go.Seq;

public abstract class Tunnel {
	// Tunnel shouldn't be instantiated by user.
	private Tunnel() {}
	
	/**
	 * Empty on purpose: calling it loads this class, which runs the static block that touches Seq
	 * and calls _init.
	 */
	public static void touch() {}
	
	static {Seq.touch(); _init();}
	private static native void _init();
	
	public static final long MTU = 1500L;
	
	/**
	 * Open a tunnel with PacketWriter.
	 *
	 * @param w PacketWriter
	 * @param link Tunnel link
	 */
	public static native Tunnel_ connect(String link, PacketWriter w) throws Exception;
	
	private static final class proxyPacketWriter implements Seq.Proxy, PacketWriter {
		private final int refnum;

		@Override public final int incRefnum() {
        	Seq.incGoRef(refnum, this);
        	return refnum;
		}

		/**
		 * Registers the wrapped refnum with Seq as soon as it is set.
		 */
		proxyPacketWriter(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

		public native void writePacket(byte[] data);
	}
	
	/**
	 * Validate a tunnel link.
	 *
	 * @param link
	 */
	public static native void validateConfig(String link) throws Exception;
}
