/*
 * Holds the per-request state of one network exchange. It keeps the target URL and port, the
 * socket channel, a receive buffer with its fill counters, facts from the response headers, timing
 * and retry counters, and the data object the response belongs to. applyRequest fills the target
 * from an IDataObject. reset returns the fields to their starting values so one instance can be
 * reused. The state is an int the caller sets and reads; it starts at 0.
 */
package com.nhn.android.maps.opt;

import android.util.Log;

import com.nhn.android.data.IDataObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.SocketChannel;

public class SessionInfo
{
  public String requestUrl;
  private URL url;
  public String requestText;
  public int port;
  public SocketChannel channel;
  public byte[] buffer;
  public int bufferLimit;
  public int bufferLength;
  public int bufferGrown;
  public int contentLength;
  public int bodyOffset;
  public boolean headersParsed;
  public int statusCode;
  public boolean chunkedEncoding;
  public boolean gzipped;
  public long startTime;
  public int readRetryCount;
  public int connectFailCount;
  public long connectTime;
  public long lastActiveTime;
  public IDataObject dataObject;
  public boolean cancelled;
  private int state;

  /**
   * Starts with no buffer, zero counters and port 80.
   */
  public SessionInfo()
  {
    this.state = 0;
    this.port = 80;
    this.buffer = null;
    this.bufferLimit = 0;
    this.bufferLength = 0;
    this.bufferGrown = 0;
    this.contentLength = 0;
    this.bodyOffset = 0;
    this.headersParsed = false;
    this.statusCode = 0;
    this.chunkedEncoding = false;
    this.gzipped = false;
    this.startTime = 0L;
    this.readRetryCount = 0;
    this.connectFailCount = 0;
    this.connectTime = 0L; this.lastActiveTime = 0L; this.cancelled = false;
  }

  /**
   * A URL that fails to parse is logged and thrown as MalformedURLException.
   */
  public void applyRequest(IDataObject request) throws MalformedURLException
  {
    // Set before parsing so the failure log can show the URL; on failure, dataObject and port keep
    // their earlier values.
    this.requestUrl = request.getRequestUrl();
    try {
      setUrl(new URL(request.getRequestUrl()));
    } catch (Exception e) {
      Log.e("NWSession", "makeInfo url " + this.requestUrl);
      throw new MalformedURLException(this.requestUrl);
    }
    this.dataObject = request;
    // URL.getPort returns -1 when the URL has no explicit port, so it falls back to 80; an
    // explicit port such as 8080 is kept.
    this.port = this.url.getPort();
    if (this.port <= 0)
      this.port = 80;
  }

  public int getState()
  {
    return this.state;
  }

  public void setState(int newState)
  {
    this.state = newState;
  }

  public void setUrl(URL endpoint)
  {
    this.url = endpoint;
  }

  public URL getUrl()
  {
    return this.url;
  }

  /**
   * Same defaults as the constructor, and it also clears the URL, request strings, channel and
   * data object. The channel reference is dropped without closing it.
   */
  public void reset()
  {
    setUrl((URL)null);
    this.state = 0;
    this.requestUrl = null;
    this.requestText = null; this.requestText = null;
    this.port = 80;
    this.channel = null;
    this.buffer = null;
    this.bufferLimit = 0;
    this.bufferLength = 0;
    this.bufferGrown = 0;
    this.contentLength = 0;
    this.bodyOffset = 0;
    this.headersParsed = false;
    this.statusCode = 0;
    this.chunkedEncoding = false;
    this.gzipped = false;
    this.startTime = 0L;
    this.readRetryCount = 0;
    this.connectFailCount = 0;
    this.connectTime = 0L; this.lastActiveTime = 0L;
    this.dataObject = null;
    this.cancelled = false;
  }
}
