/*
 * Singleton in which the instance lock guards the listener list, version and changed.
 * setChanged(true) copies the list under the lock and calls the listeners after releasing it. A
 * listener may therefore call registerListener or unregisterListener from inside its callback
 * without the iteration failing, and without holding this lock.
 */
package com.nhn.android.maps;

import java.util.ArrayList;

/**
 * Process-wide holder of the current traffic tile version and of a "changed" flag. Raising the
 * flag tells every registered listener; NMapController then redraws and, while drawing, adopts
 * the version and lowers the flag again (checkTrafficVersion).
 */
public class NMapTrafficVersion {

    public interface OnTrafficVersionListener {
        public void onTrafficVersionChanged();
    }

    private static NMapTrafficVersion instance;

    /**
     * registerListener skips a listener that is already in the list, so each listener is called at
     * most once for each raise.
     */
    private final ArrayList<OnTrafficVersionListener> listeners = new ArrayList<OnTrafficVersionListener>();
    private int version;
    private boolean changed;

    /**
     * The instance is created lazily under the class lock, so concurrent first calls all receive
     * the same instance.
     */
    public static synchronized NMapTrafficVersion getInstance() {
        if (instance == null) {
            instance = new NMapTrafficVersion();
        }
        return instance;
    }

    public synchronized void registerListener(OnTrafficVersionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unregisterListener(OnTrafficVersionListener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isChanged() {
        return changed;
    }

    public synchronized int getVersion() {
        return version;
    }

    public void setChanged(boolean changed) {
        ArrayList<OnTrafficVersionListener> targets;
        synchronized (this) {
            this.changed = changed;
            // Lowering the flag notifies nobody. Every call with true notifies again, even when
            // the flag was already raised.
            if (!changed) {
                return;
            }
            // The snapshot lets the callbacks below run without the lock, while other threads
            // change the live list.
            targets = new ArrayList<OnTrafficVersionListener>(listeners);
        }
        for (OnTrafficVersionListener listener : targets) {
            listener.onTrafficVersionChanged();
        }
    }
}
