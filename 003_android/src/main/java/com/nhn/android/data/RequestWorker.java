/*
 * A background thread that drains DataManager's data queue. It waits until the queue has an item,
 * takes the highest-priority one and gives IDataObjects to the processor; items the processor
 * returns false for are offered to the network queue. stopWorker sets a flag and enqueues a marker
 * so a blocked wait returns, and the loop checks the flag after each wake-up.
 */
package com.nhn.android.data;

public class RequestWorker extends Thread {
    private final DataManager dataManager;
    private IDataProcess processor;
    private boolean stopped;

    public RequestWorker(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void setProcessor(IDataProcess processor) {
        this.processor = processor;
    }

    @Override
    public void start() {
        super.start();
        this.stopped = false;
    }

    public void stopWorker() {
        this.stopped = true;

        // wakes the worker waiting on the queue
        this.dataManager.dataQueue.offer("stop");

    }

    @Override
    public void run() {
        try {
            boolean available;

            while (true) {
                available = false;

                try {
                    // Failures while waiting are swallowed; available stays false and the loop
                    // waits again.
                    available = this.dataManager.dataQueue.awaitNotEmpty();
                } catch (Exception e) {
                }

                // Checked before taking an item, so once stopped nothing more is processed.
                if (this.stopped) {
                    break;
                }

                if (available) {
                    try {
                        Object obj = this.dataManager.dataQueue.takeHighestPriority();

                        // Items that are not IDataObjects, such as the "stop" marker, are taken
                        // and dropped. Every item is also dropped while no processor is set.
                        if (obj != null && obj instanceof IDataObject && this.processor != null) {
                            if (this.processor.processData(obj, this.dataManager) == false) {
                                this.dataManager.networkQueue.offer(obj);
                            }
                        }
                    } catch (Exception e) {
                        // One failed item is logged and the loop goes on to the next item.
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

}
