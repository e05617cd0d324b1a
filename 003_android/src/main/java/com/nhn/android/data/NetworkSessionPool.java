/*
 * Blocking pool of NetworkSession objects that are all created up front. acquire takes the first
 * free session and waits while none is left; release puts one back and wakes every waiter.
 */
package com.nhn.android.data;

import android.util.Log;

import java.util.ArrayList;

public class NetworkSessionPool {
    private int poolSize = 5;
    private final ArrayList<NetworkSession> sessions;

    public NetworkSessionPool(int poolSize) {

        this.poolSize = poolSize;
        sessions = new ArrayList<NetworkSession>();

        allocateSessions();
    }

    private void allocateSessions() {
        for (int i = 0; i < poolSize; i++) {
            NetworkSession session = new NetworkSession();
            sessions.add(session);
        }
    }

    public NetworkSession acquire() {
        synchronized (sessions) {
            while (sessions.size() == 0) {
                try {
                    sessions.wait();
                } catch (InterruptedException e) {
                    Log.e("NwSessionPool", "poolArray can't wait~");
                    // Interruption returns null, so callers must handle a null session.
                    return null;
                }
            }

            // Sessions are handed out as they are; the pool does not call reset.
            return sessions.remove(0);
        }
    }

    public void release(NetworkSession item) {
        synchronized (sessions) {
            sessions.add(item);
            // Every waiter wakes, but each one rechecks the size in its while loop, so only one
            // takes the returned session and the rest wait again.
            sessions.notifyAll();
        }
    }

}
