/*
 * Mutable per-request connection state: the URL and port, the socket channel, a byte buffer with
 * read and write offsets, byte and chunk counters, HTTP status, lifecycle flags and timestamps.
 * applyRequest fills in the URL, port and request object from an IDataObject. reset returns every
 * field to its starting value so the same object can be handed out again, as NetworkSessionPool
 * does. The fields are public and unsynchronized, so one owner should use a session at a time.
 */
package com.nhn.android.data;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.SocketChannel;

public class NetworkSession {
    private int retryCount = 0;

    public String requestUrl;

    public String host;
    private URL parsedUrl;

    public int port = 80;
    public SocketChannel channel;

    public byte[] buffer = null;

    public int readOffset = 0;
    public int writeOffset = 0;
    public int bytesRead = 0;
    public int bytesWritten = 0;
    public int chunkCount = 0;

    public boolean keepAlive = false;
    public int statusCode = 0;
    public boolean connected = false;
    public boolean finished = false;

    public long startTime = 0;
    public int attempts = 0;
    public int maxAttempts = 0;

    public long connectedAt = 0;
    public long finishedAt = 0;

    public IDataObject request;

    public boolean cancelled = false;

    public void applyRequest(IDataObject dataObject) throws MalformedURLException {
        requestUrl = dataObject.getRequestUrl();
        // A malformed URL is logged and thrown as MalformedURLException.
        try {
            // Any exception from building the URL, including a null string, becomes a
            // MalformedURLException. requestUrl is already set when that happens, but request and
            // port keep their earlier values.
            setParsedUrl(new URL(dataObject.getRequestUrl()));
        } catch (Exception e) {
            Log.e("NWSession", "makeInfo url " + requestUrl);
            throw new MalformedURLException(requestUrl);
        }
        request = dataObject;

        port = parsedUrl.getPort();

        if (port <= 0) {
            port = 80;
        }
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setParsedUrl(URL parsedUrl) {
        this.parsedUrl = parsedUrl;
    }

    public URL getParsedUrl() {
        return parsedUrl;
    }

    /**
     * Restores the same defaults the field initializers give, including port 80. The channel
     * reference is only dropped, not closed.
     */
    public void reset() {
        setParsedUrl(null);
        retryCount = 0;
        requestUrl = null;

        host = null;

        host = null;
        port = 80;
        channel = null;

        buffer = null;

        readOffset = 0;
        writeOffset = 0;
        bytesRead = 0;
        bytesWritten = 0;
        chunkCount = 0;

        keepAlive = false;
        statusCode = 0;
        connected = false;
        finished = false;

        startTime = 0;
        attempts = 0;
        maxAttempts = 0;

        connectedAt = 0;
        finishedAt = 0;

        request = null;
        cancelled = false;
    }

}
