/*
 * Synchronized queue of at most 200 items, taken out by priority rather than arrival order. add
 * appends an item and wakes waiters; when the queue is full it first evicts the earliest
 * IDataObject of request type 12 and rejects the new item if there is none. Consumers call
 * waitForItem to block until the queue is non-empty, then poll to remove the highest-priority
 * item. removeByKey, removeByType and clear drop items that are still queued.
 */
package com.nhn.android.data;

import java.util.ArrayList;

public class RequestQueue {
    private final ArrayList<Object> items;

    public RequestQueue(String name) {
        this.items = new ArrayList<Object>();
    }

    public synchronized boolean add(Object obj) {
        // when full, drop one request of type 12 to make room
        if (items.size() == 200) {
            for (int i = 0; i < items.size(); i++) {
                Object obj2 = items.get(i);
                if (obj2 != null && obj2 instanceof IDataObject) {
                    if (((IDataObject) obj2).getRequestType() == 12) {
                        items.remove(i);
                        break;
                    }
                }
            }
            // Nothing was evicted. For example, with 200 queued items and none of type 12, the
            // call returns false and the list is unchanged.
            if (items.size() == 200) {
                return false;
            }
        }

        items.add(obj);
        // Wakes threads blocked in waitForItem.
        notifyAll();
        return true;
    }

    /**
     * Does not remove anything, so another consumer may empty the queue before this caller polls.
     * InterruptedException propagates to the caller.
     */
    public synchronized boolean waitForItem() throws InterruptedException {
        while (this.items.size() == 0) {
            wait();
        }
        return true;
    }

    // removes the item with the highest priority, the first one on ties
    public synchronized Object poll() {
        int removePos;
        int i, priority;

        Object obj = null;
        int size = this.items.size();

        if (size != 0) {
            i = removePos = 0;

            obj = this.items.get(0); // first

            // If the first item is not an IDataObject, the scan is skipped and that item is
            // removed, whatever priorities follow it.
            if (obj instanceof IDataObject) {
                priority = ((IDataObject) obj).getPriority();
                i++;

                while (i < size) {
                    obj = this.items.get(i);
                    if (obj instanceof IDataObject) {
                        IDataObject dataObject = (IDataObject) obj;
                        // The strict comparison keeps the earliest item on a tie. With priorities
                        // [2, 5, 5], index 1 is removed.
                        if (priority < dataObject.getPriority()) {
                            priority = dataObject.getPriority();
                            removePos = i;
                        }
                    }
                    i++;
                }
            }

            obj = this.items.remove(removePos);
        }
        return obj;
    }

    public synchronized boolean removeByKey(int requestKey) {
        boolean removed = false;
        // Scans from the end, so only the most recently added match is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            Object obj = items.get(i);
            if (obj instanceof IDataObject) {
                IDataObject obj2 = (IDataObject) obj;
                if (obj2.getRequestKey() == requestKey) {
                    items.remove(i);
                    removed = true;
                    break;
                }
            }
        }
        return removed;
    }

    public synchronized void removeByType(int requestType) {
        // Walking backwards lets removals happen without shifting indices that have not been
        // visited yet.
        for (int i = items.size() - 1; i >= 0; i--) {
            Object obj = items.get(i);
            if (obj instanceof IDataObject) {
                IDataObject obj2 = (IDataObject) obj;
                if (obj2.getRequestType() == requestType) {
                    items.remove(i);
                }
            }
        }
    }

    public synchronized void clear() {
        for (int i = items.size() - 1; i >= 0; i--) {
            items.remove(i);
        }
    }
}
