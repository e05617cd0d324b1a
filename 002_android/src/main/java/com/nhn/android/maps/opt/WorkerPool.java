/*
 * Starts threadCount HttpSelectorThread workers named NWThread_0, NWThread_1, … that share one
 * DataObjectQueue, hands each of them cancel requests, and stops them all by ending their loops
 * and then offering "stop" to the queue. start must run before dispatch or stop, since the worker
 * list is created there.
 */
package com.nhn.android.maps.opt;

import com.nhn.android.data.IDataObject;

import java.util.ArrayList;

public class WorkerPool {
	public int threadCount = 0;
	private ArrayList<HttpSelectorThread> workers;
	 
	private DataObjectQueue consumer;
	
	public WorkerPool(int count) {
		threadCount = count;
	}
	
	public void start(DataObjectQueue consumer) {
		this.consumer = consumer;
		this.workers = new ArrayList<HttpSelectorThread>();
		
		for (int i = 0; i < threadCount; i++) {
			HttpSelectorThread thread = new HttpSelectorThread(this.consumer);
			thread.setName("NWThread_"+i);
			thread.start();
			workers.add(thread);
		}
	}

	public synchronized void dispatch(IDataObject dataObject) {
		// Each worker receives the same object as a cancel request.
		for (int i = workers.size() - 1; i >= 0; i--) {
			workers.get(i).addCancelRequest(dataObject);
		}
	}

	public synchronized void stop() {
		for (int i = workers.size() - 1; i >= 0; i--) {
			HttpSelectorThread worker = workers.get(i);
			worker.stopLoop();
			// Removing from the end keeps the remaining indices valid during the loop.
			workers.remove(i);
		}
		
		// Offered after every loop has been told to stop.
		consumer.offer("stop");
	}
}
