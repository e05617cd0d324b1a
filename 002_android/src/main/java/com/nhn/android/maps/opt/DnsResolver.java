/*
 * Single static helper that turns a host name into an IP address string and falls back to the name
 * itself.
 */
package com.nhn.android.maps.opt;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DnsResolver {

	/**
	 * Looks the host up and returns its numeric address. An unknown host is returned unchanged, so
	 * the InetSocketAddress built from it stays unresolved (getAddress() == null), which
	 * SocketAddressCache reports as a failed lookup.
	 */
	public static String resolve(String host) {
		try {
			// This is a blocking lookup. For a literal IP address, getByName returns it without
			// querying.
			return InetAddress.getByName(host).getHostAddress();
		} catch (UnknownHostException e) {
			return host;
		}
	}
}
