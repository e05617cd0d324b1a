/*
 * Caches resolved socket addresses per host and port in a list searched from the start. A miss
 * builds a new entry through DnsResolver. It returns null when that entry has no InetAddress and
 * keeps the entry only while fewer than 32 are stored. removeAddress drops one matching entry.
 */
package com.nhn.android.maps.opt;

import java.net.InetSocketAddress;
import java.util.ArrayList;

public class SocketAddressCache
{
  private final ArrayList<CachedAddress> cache = new ArrayList<CachedAddress>();

  /**
   * host must be non-null, since it is compared with equals.
   */
  public InetSocketAddress getSocketAddress(String host, int port) {
    boolean found = false;
    int size = this.cache.size();
    CachedAddress entry = null;
    for (int index = 0; index < size; index++) {
      entry = this.cache.get(index);
      if ((host.equals(entry.host)) && (port == entry.port)) {
        found = true;
        break;
      }
    }
    if (found) {
      return entry.address;
    }

    CachedAddress addr = new CachedAddress(host, port);
    if (addr.address.getAddress() == null) {
      return null;
    }
    // When the list is full, the new address is still returned but not cached, so later calls
    // resolve it again.
    if (size < 32) {
      this.cache.add(addr);
    }
    return addr.address;
  }

  public void removeAddress(String hostName, int port)
  {
    if ((hostName == null) || (port < 0)) {
      return;
    }
    CachedAddress entry = null;
    int size = this.cache.size();
    for (int index = 0; index < size; index++) {
      entry = this.cache.get(index);
      if ((hostName.equals(entry.host)) && (port == entry.port)) {
        this.cache.remove(index);
        break;
      }
    }
  }

  public class CachedAddress
  {
    public InetSocketAddress address;
    public String host;
    public int port;

    /**
     * The lookup happens here, so each construction resolves the host.
     */
    public CachedAddress(String portAddress, int portNumber)
    {
      this.address = new InetSocketAddress(DnsResolver.resolve(portAddress), portNumber);
      this.host = portAddress;
      this.port = portNumber;
    }
  }
}
