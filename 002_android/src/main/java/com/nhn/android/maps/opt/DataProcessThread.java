/*
 * Runs a background loop that waits on the data manager's data queue and takes its
 * highest-priority entry. Data objects are passed to the installed processor, and any object the
 * processor declines is sent on to the network queue. shutdown sets a stop flag and then offers a
 * marker so that a blocked wait wakes up and the loop exits. setDataProcess should be called
 * before work arrives, because with no processor the objects are taken and not forwarded.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.data.DataManager;
import com.nhn.android.data.IDataObject;
import com.nhn.android.data.IDataProcess;

/**
 * Processing service for data queue.
 */
public class DataProcessThread extends Thread {
    private final DataManager dataManager;
    private IDataProcess dataProcess;
    private boolean stopped;
    
    public DataProcessThread(DataManager dataManager) {
        this.dataManager = dataManager;
    }
    
    public void setDataProcess(IDataProcess dataProcess) {
        this.dataProcess = dataProcess;
    }
        
    @Override
    public void start() {
        super.start();
        stopped = false;
    }
     
    public void shutdown() {
        // The flag has to be set before the offer. The marker only wakes the waiting loop, which
        // then sees the flag and breaks.
        stopped = true;
        dataManager.dataQueue.offer("stop");
    }

    @Override
    public void run() {
        try {
            while (true) {
                boolean signaled = false;
                try {
                    signaled = dataManager.dataQueue.awaitNotEmpty();
                } catch (Exception ex) {
                    // ignore
                }
                // This check runs after every wake, including a wait that threw, so nothing more
                // is taken from the queue once shutdown has run.
                if (stopped) {
                    break;
                }
                try {
                    if (signaled) {
                        Object obj = dataManager.dataQueue.takeHighestPriority();
                        // Entries that are not data objects, such as the shutdown marker string,
                        // are skipped.
                        if (obj != null && obj instanceof IDataObject) {
                            if (dataProcess != null
                                    && !dataProcess.processData(obj, dataManager)) {
                                // The request was not processed.
                                dataManager.networkQueue.offer(obj);
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
}
