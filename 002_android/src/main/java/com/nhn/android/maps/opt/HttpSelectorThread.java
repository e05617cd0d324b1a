package com.nhn.android.maps.opt;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.data.IDataObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * The sessions vector, the selector and requestBuilder are used by the loop in run; the public
 * entry points besides run are the constructor, stopLoop and addCancelRequest.
 */
public class HttpSelectorThread extends Thread {

	/**
	 * Shared with whoever enqueues requests; run blocks on awaitNotEmpty, and pollRequest takes
	 * the highest-priority entry.
	 */
	private final DataObjectQueue requestQueue;
	/**
	 * Holds data objects whose cancellation has been requested; each is handed to drainCancelQueue
	 * one by one.
	 */
	private final DataObjectQueue cancelQueue;
	/**
	 * Built from the static maxSessions and bufferSize as they stand when this constructor starts,
	 * before the try block below rewrites maxSessions.
	 */
	private final BufferPool bufferPool;
	/**
	 * acquire returning null is what stops dispatchNextRequest from taking on another request.
	 */
	private final SessionPool sessionPool;
	/**
	 * Static and rewritten by every constructor: 5 when a selector opens, 1 when it cannot.
	 */
	public static int maxSessions = 5;	// 최대 Session 갯수
	/**
	 * Size of each pooled buffer, of the first response array (plus one byte), and of each later
	 * growth step in appendBody.
	 */
	public static int bufferSize = 8192;
	/**
	 * Active sessions in dispatch order; processAllSessions walks it by index, and every removal
	 * in this class is paired with releaseSessionResources.
	 */
	private final Vector<SessionInfo> sessions;
	/**
	 * Maps host and port to a socket address; entries are dropped after a failed connect or after
	 * three connect failures.
	 */
	private SocketAddressCache addressCache;
	private Selector selector = null;
	/**
	 * Cleared by stopLoop; checked by run after each wait and by completeSession before delivering
	 * a response.
	 */
	private boolean running = true;
	/**
	 * Reused for every request text; between calls it holds only the four characters "GET ".
	 */
	private final StringBuilder requestBuilder = new StringBuilder();
	/**
	 * Static, so a failed selector open in any instance turns off processSessions in run for all
	 * instances until a later constructor opens one.
	 */
	private static boolean selectorUsable = true;
	
	public HttpSelectorThread(DataObjectQueue requestQueue) {
		this.requestQueue = requestQueue;
		this.cancelQueue = new DataObjectQueue("CancelQueue");
		this.sessions = new Vector<SessionInfo>();
		this.bufferPool = new BufferPool(maxSessions, bufferSize);
		this.sessionPool = new SessionPool(maxSessions);
		addressCache = new SocketAddressCache();
		
		
		// If the selector cannot be opened, the thread falls back to one session with
		// selectorUsable false, and any selector that was opened is closed and dropped.
		try { 
			selector = createSelector();
			// On API level 8 and above, wakeup is called at once; by the Selector contract this
			// makes the next select call return without blocking.
			if (Build.VERSION.SDK_INT >= 8) {
				selector.wakeup();
			}
			selectorUsable = true;
			maxSessions = 5;
		} catch (Exception e) { 
			e.printStackTrace();
			selectorUsable = false;
			maxSessions = 1;
			if (selector != null && selector.isOpen()) {
				try {
					selector.close();
				} catch (Exception e1) { 
					e1.printStackTrace();
				}
			}
			selector = null;
		}
	}
	
	/**
	 * On an emulator, IPv4 is preferred through the system property before the selector opens;
	 * errors from the emulator check are printed and ignored, while an IOException from
	 * Selector.open reaches the caller.
	 */
	private Selector createSelector() throws IOException {
		try {
			if (EmulatorDetector.isEmulator()) {
				System.setProperty("java.net.preferIPv6Addresses", "false");
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
		
		return Selector.open();
	}
	
	
	/**
	 * Each pass blocks in awaitNotEmpty; any exception from a pass is swallowed and the loop goes
	 * on, and the selector is closed only after running becomes false.
	 */
	public void run() {
		while (this.running) {
			try {
				boolean iterationAvailable = this.requestQueue.awaitNotEmpty();
				// Rechecked after the wait so that a stopLoop call made while waiting ends the
				// loop before more sessions are processed.
				if (!this.running) {
					break;
				}
				
				// With no usable selector the queue is still waited on, but no session is ever
				// processed.
				if (iterationAvailable && selectorUsable) {
					processSessions();
				}
				
			}
			catch (Exception e) {}
		}
		
		if (selector != null) {
			if (selector.isOpen()) {
				try {
					selector.close();
				} catch (Exception e) { 
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Only clears the flag; the loop notices it after its current wait or pass, and
	 * completeSession stops delivering responses from then on.
	 */
	public void stopLoop() {
		this.running = false;
	}
	
	
	private int sessionCount() {
		return sessions.size();
	}
	
	
	private void addSession(SessionInfo sessionInfo) {
		sessions.add(sessionInfo);
	}
	
	
	/**
	 * Returns true only when the polled object is an IDataObject and the session pool supplied a
	 * session, which then gets the request and joins the sessions list.
	 */
	private boolean dispatchNextRequest() throws MalformedURLException {
		Object requestObj = pollRequest();
		boolean dispatched = false;
		if (requestObj != null && requestObj instanceof IDataObject) {
			SessionInfo sessionInfo = sessionPool.acquire();
			if (sessionInfo != null) {
				sessionInfo.applyRequest((IDataObject) requestObj);
				addSession(sessionInfo);
				dispatched = true;
			}
		}
		return dispatched;
	}
	
	
	
	/**
	 * Pending cancellations are applied to the running sessions before a new request is taken, so
	 * they neither get lost nor hit the new request.
	 */
	private Object pollRequest() {
		drainCancelQueue();
		return requestQueue.takeHighestPriority();
	}
	
	/**
	 * Each cancelled data object gets callbackFunc with the live sessions vector, length 0 and
	 * code 0; the loop later checks SessionInfo.cancelled, which nothing in this class sets.
	 */
	private void drainCancelQueue() {
		IDataObject cancelled = (IDataObject) cancelQueue
				.takeHighestPriority();
		while (cancelled != null) {
			cancelled.callbackFunc(this.sessions, 0, 0);
			cancelled = (IDataObject) cancelQueue
					.takeHighestPriority();
		}
	}
	
	
	/**
	 * Repeats until no session is left or the sweep leaves none; any exception fails every session
	 * with 1034 and replaces the selector, which drops every key registered on the old one.
	 */
	private void processSessions() {
		
		try {

			do {

				// Requests are dispatched one by one until the slots are full or
				// dispatchNextRequest returns false (empty queue, non-IDataObject entry or empty
				// pool).
				if (sessionCount() < maxSessions) {
					boolean newRequest = dispatchNextRequest();
					
					/*
					 * If new request has been added and session
					 * count is less than maxSessions, paste request
					 */
					
					while (newRequest && sessionCount() < maxSessions) {
						newRequest = dispatchNextRequest();
					}
				}
				
				// Second - Process all the connections
				if (sessionCount() != 0)
				{
					// The sweep connects new sessions, retries or fails stale ones and returns how
					// many remain; 0 ends this call so run waits on the queue again.
					int totalSessions = processAllSessions();
					if (totalSessions == 0) {
						break;
					}

					// Waits at most one second for I/O before the next sweep, so timeouts are
					// checked about once a second even with no traffic.
					handleSelectedKeys();
				} else {
					break;
				}
				
			} while (true);

		} catch (Exception e) {
			e.printStackTrace();
			// Each session is reported with 1034 before the selector is closed and reopened.
			failAllSessions();

			try {
				selector.close();
				selector = createSelector();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	
	
	/**
	 * Each selected key is either a pending connect or readable data; on the failure paths that
	 * call clearAllSessions, every session is failed and the keys not yet handled are cancelled.
	 */
	private void handleSelectedKeys() throws IOException {
		
		// A result of 0 means the one-second wait ran out or was woken, and control goes back to
		// processSessions for another sweep.
		int n = selector.select(1000);
		
		if (n <= 0) {
			return;
		}

		/*
		 * If no connection(key) is available to handle, it return. Then
		 * processSessions() again connect processAllSessions() &
		 * handleSelectedKeys();
		 */

		Set<SelectionKey> keySet = selector.selectedKeys();
		Iterator<SelectionKey> keys = keySet.iterator();

		// 4. READY - NIO select "key" --> I/O completion check
		while (keys.hasNext()) {

			/*
			 *  If Cancel Queue has any data, remove those data
			 *  */ 
			drainCancelQueue();

			SelectionKey key = keys.next();
			// The selector never clears its selected-key set by itself, so a key left there would
			// be handed back again by the next select.
			keys.remove();
			
			try { 
				// An invalid key is handled and then skipped, since asking its ready operations
				// would throw.
				if (!key.isValid())
				{
					logMessage( "key is not valid ");
					SessionInfo sessionInfo = (SessionInfo) key.attachment();
					if (sessionInfo == null) 
					{
						clearAllSessions(keys, key);
						break;
					}
					else
					{   
						// false means the session had a data object, got 1034 and was removed, so
						// only this key is dropped; true means no data object, and every session
						// is cleared.
						if (failOnDataLoss(sessionInfo) == false) { 
							key.cancel();
							continue;
						}
						logMessage("key invalid & data loss --> remove all session & keys");
						clearAllSessions(keys, key);
						break;
						
					}
				}

				// Readable keys are registered only after the request was written, so by then the
				// session is in state 4 unless something reset it.
				if (key.isReadable()) {

					logMessage( "isReadable");

					SessionInfo sessionInfo = (SessionInfo) key.attachment();
					if (sessionInfo == null) {
						logMessage( "attachment session == null");
						clearAllSessions(keys, key);
						break;
					}
					if (sessionInfo.channel == null) {
						logMessage( "key is readable but session sock ch is null....session is not null "
									+sessionInfo.requestUrl);
						clearAllSessions(keys, key);
						break;
					}
					
					// If a session is canceled by user handler, release the
					// sessions
					if (sessionInfo.cancelled) { 

						logMessage( "session canceled " + sessionInfo.requestUrl);
						releaseSession(key, sessionInfo);
						continue;
					}
					// Reading is done only in state 4; in any other state the readable event is
					// ignored for this round.
					if (sessionInfo.getState() == 4) {
						
						int res = completeSession(sessionInfo, key);
						// completeSession has already removed and released the session on both of
						// these codes, so the key is cancelled; other codes keep the key for
						// further reads.
						if ((res == 1025) ||
							(res == 1026)) {
								key.cancel();
						}
					}

				} else if (key.isConnectable()) {

					// Connect-ready keys come from the OP_CONNECT registration made in
					// connectSession.
					SocketChannel currentChannel = (SocketChannel) key
							.channel();

					logMessage( "isConnectable " +
									"pending " + currentChannel.isConnectionPending() + " " +
									"connected? " + currentChannel.isConnected());

					// Session 연결 시도
					if (currentChannel.isConnectionPending()) {

						try {
							// finishConnect completes the non-blocking connect begun in
							// connectSession and throws if it failed.
							currentChannel.finishConnect();
						} catch (Exception e) {
							SessionInfo sessionInfo = (SessionInfo) key
									.attachment();
							if (sessionInfo == null) {
								logMessage("Connec cahnnel finishException and attach session is null");
																
								clearAllSessions(keys, key);
								break;

							} else {

								// true means the session had no data object, so everything is
								// cleared; false means it was reported with 1029, removed, and its
								// key cancelled, so the loop moves to the next key.
								if (handleConnectFailure(key, sessionInfo)) {
									logMessage("connect Exception --> abnormal & dataloss --> clear ALL!!");
									clearAllSessions(keys, key);
									break;
								} else {	
									continue;
								}
							}
						}
					} else {
						logMessage("ch is not connted");
					}

					
					
					// A connect that is still neither pending nor connected falls through with no
					// action; the 15-second check in checkTimeout then retries it.
					if (currentChannel.isConnected()) {
						SessionInfo sessionInfo = (SessionInfo) key
								.attachment();
						if (sessionInfo == null) {
							logMessage( "channel is connected true but attach session is null");

						} else {
							// If a session is canceled by user handler,
							// release the sessions
							if (sessionInfo.cancelled) {

								logMessage( "session canceled " + sessionInfo.requestUrl);
								releaseSession(key, sessionInfo);
								continue;
							}
	
							// State 2 makes the send step in checkState take its write branch.
							sessionInfo.setState(2);
	
							// Operation 1 builds and writes the request; 1028 comes back when the
							// text cannot be built, the channel is gone or the write throws.
							if (checkState(sessionInfo,
									1) == 1028) {
	
								// dispose session due to send failure
								logMessage( "Send_error");
	
								if (sessionInfo.dataObject != null) {
									sessionInfo.dataObject.callbackFunc(null, 0,
											1028);
								}
	
								releaseSession(key, sessionInfo);
								continue;
							}
	
							// Restarting the clock here makes the 15-second timeout in
							// checkTimeout count from the moment the request was sent.
							sessionInfo.startTime = SystemClock.elapsedRealtime();
							sessionInfo.setState(4);
	
							currentChannel.configureBlocking(false);
							// Registering a channel that already has a key with this selector
							// replaces its interest set and attachment, so from now on the key
							// reports readable rather than connectable.
							currentChannel.register(selector,
									SelectionKey.OP_READ).attach(sessionInfo);
						}
						
					} else { 
						logMessage("channel isConnected false!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					}
				}
			}
			catch (Exception e)
			{
				// Any exception while handling one key fails every session and stops handling the
				// rest of this round.
				e.printStackTrace();
				clearAllSessions(keys, key);
				break;
			} 
		}

	}

	/**
	 * Used for sessions found cancelled: closes the channel, removes the session, returns it to
	 * the pool and cancels its key.
	 */
	private void releaseSession(SelectionKey key, SessionInfo sessionInfo) throws IOException {
		
		// close channel & remove session
		if (sessionInfo.channel != null) {
			sessionInfo.channel.close();
			sessionInfo.channel = null;
		}
		sessions.remove(sessionInfo);
		releaseSessionResources(sessionInfo);
		key.cancel();
	}
	
	
	
	/**
	 * Messages given here are discarded.
	 */
	private void logMessage(String message) { 
		// do nothing
	}
	
	/**
	 * Returns false after reporting 1029 and removing the session with its key; returns true, with
	 * only the channel closed, when the session has no IDataObject.
	 */
	private boolean handleConnectFailure(SelectionKey key, SessionInfo sessionInfo) throws IOException {
		// Failed in connecting to server
		if (sessionInfo.channel != null) {
			sessionInfo.channel.close();
			sessionInfo.channel = null;
		}

		// Set error code & response to user
		if ((sessionInfo.dataObject != null)
				&& (sessionInfo.dataObject instanceof IDataObject)) {

			sessionInfo.dataObject.callbackFunc(null, 0,
					1029); 
			sessions.remove(sessionInfo);
			releaseSessionResources(sessionInfo);
			key.cancel();
			return false;
		}
		return true;
	}
	
	
	/**
	 * Fails every session with 1034, then cancels the current key and drains and cancels every key
	 * left in this round's iterator.
	 */
	private void clearAllSessions(Iterator<SelectionKey> keys,SelectionKey key) {
		failAllSessions();
		key.cancel();
		while (keys.hasNext()) {
			SelectionKey key_arr = keys.next();
			keys.remove();
			key_arr.cancel();
		}
	}
	
	/**
	 * Unlike handleConnectFailure, this leaves cancelling the key to the caller; it returns false
	 * after reporting 1034 and removing the session, and true when there is no data object.
	 */
	private boolean failOnDataLoss(SessionInfo sessionInfo) throws IOException {
		// close channel
		if (sessionInfo.channel != null) {
			sessionInfo.channel.close();
			sessionInfo.channel = null;
		}
		// set error code
		if ((sessionInfo.dataObject != null)
				&& (sessionInfo.dataObject instanceof IDataObject)) {
			sessionInfo.dataObject.callbackFunc(null, 0,
					1034);
			sessions.remove(sessionInfo);
			releaseSessionResources(sessionInfo);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Always returns false, which tells processAllSessions that the session is gone.
	 */
	private boolean failWithCode(SessionInfo sessionInfo, int errorCode) {
		if (sessionInfo.dataObject != null) {
			sessionInfo.dataObject.callbackFunc(null, 0, errorCode);
		}
		sessions.remove(sessionInfo);
		releaseSessionResources(sessionInfo);
		return false;
	}
	
	
	/**
	 * Removes without any callback and returns false, like failWithCode.
	 */
	private boolean removeSession(SessionInfo sessionInfo) {
		sessions.remove(sessionInfo);
		releaseSessionResources(sessionInfo);
		return false;
	}
	
	/**
	 * Each call counts one failed connect: the first two put the session back to state 0 so the
	 * next sweep reconnects, and the third reports 1029, drops the cached address and removes the
	 * session.
	 */
	private boolean retryOrFail(SessionInfo sessionInfo) {
		sessionInfo.connectFailCount++;
		if (sessionInfo.connectFailCount >= 3) {
			if (sessionInfo.dataObject != null) {
				sessionInfo.dataObject.callbackFunc(null, 0,
						1029);
			}
			addressCache.removeAddress(
					sessionInfo.getUrl().getHost(),
					sessionInfo.port);
			sessions.remove(sessionInfo);
			releaseSessionResources(sessionInfo);
			return false;
		} else {
			// Clearing requestText makes buildRequestText produce it again for the new connection.
			sessionInfo.requestText = null;
			if (sessionInfo.channel != null) {
				try {
					sessionInfo.channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sessionInfo.channel = null;
			}
			sessionInfo.setState(0);
			return true;
			
		}
	}
	
	/**
	 * Returns false when the session was removed and true when it stays. A cancelled session is
	 * removed with no callback; otherwise two clocks are checked: startTime, which connect, send
	 * and each read reset, against 15000 ms, and connectTime against 60000 ms. For example, a
	 * response still arriving in small pieces 60 s after connecting fails with 1035 even though
	 * each read keeps startTime fresh.
	 */
	private boolean checkTimeout(SessionInfo sessionInfo, long now) {
		if (sessionInfo.cancelled) {
			if (sessionInfo.channel != null) {
				try {
					sessionInfo.channel.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				sessionInfo.channel = null;
			}
			sessions.remove(sessionInfo);
			releaseSessionResources(sessionInfo);
			return false;
		} else {
			if (now - sessionInfo.startTime >= 15000L) {
				// A connect still pending after 15 s is retried, and the third attempt, counted in
				// connectFailCount, fails with 1029.
				if (sessionInfo.getState() == 1) {

					sessionInfo.connectFailCount++;
					if (sessionInfo.connectFailCount >= 3) {
						// Set error code & response to user
						if (sessionInfo.dataObject != null) {
							sessionInfo.dataObject.callbackFunc(null, 0,
									1029);
						}
						sessions.remove(sessionInfo);
						releaseSessionResources(sessionInfo);
						return false;
					} else {
						sessionInfo.requestText = null;
						if (sessionInfo.channel != null) {
							try {
								sessionInfo.channel.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							sessionInfo.channel = null;
						}
						sessionInfo.setState(0);
						return true;
					}
				} else if (sessionInfo.getState() == 4) {
					// retrySession returns 1036 when the session was reconnected and stays; any
					// other code is reported and the session is removed.
					int result = retrySession(sessionInfo);
					if (result != 1036) {
						// Set error code & response to user
						if (sessionInfo.dataObject != null) {
							sessionInfo.dataObject.callbackFunc(null, 0,
									result);
						}
						sessions.remove(sessionInfo);
						releaseSessionResources(sessionInfo);
						return false;
					} else {
						return true;
					}
				} else {
					// Set error code & response to user
					if (sessionInfo.dataObject != null) {
						sessionInfo.dataObject.callbackFunc(null, 0,
								1035);
					}
					sessions.remove(sessionInfo);
					releaseSessionResources(sessionInfo);
					return false;
				}
			} else if ((sessionInfo.connectTime != 0)
					&& (now - sessionInfo.connectTime >= 60000L)) {
				// Set error code & response to user
				if (sessionInfo.dataObject != null) {
					sessionInfo.dataObject.callbackFunc(null, 0,
							1035);
				}
				sessions.remove(sessionInfo);
				releaseSessionResources(sessionInfo);
				return false;
			}
		}

		return true;
	}

	/**
	 * Needs a non-empty list, since index 0 is read at once; processSessions checks this. A
	 * removal shifts later entries down, so the index stays put and the size drops: with three
	 * sessions and the middle one removed, index 1 next holds the former third session and the
	 * size is 2.
	 */
	private int processAllSessions() {
		int sessionsSize = sessions.size();

		int currentIndex = 0;
		SessionInfo sessionInfo = sessions.get(currentIndex);

		long now = SystemClock.elapsedRealtime();

		while (sessionInfo != null) {

			/*
			 *  If Cancel Queue has any data, remove those data
			 */ 
			drainCancelQueue();

			// Operation 0 only acts in state 0, by starting a connect; sessions in other states
			// get 0 and go straight to the timeout check.
			int state = checkState(sessionInfo, 0);
			boolean sessionRetained = true;

			if (state == 1031) {
				sessionRetained = failWithCode(sessionInfo, state);
			} else if (state == 1033) {
				sessionRetained = removeSession(sessionInfo);
			} else if (state == 1029) {
				sessionRetained = retryOrFail(sessionInfo);

			} else {
				// 데이터 요청 이후 HTTP Response 수신시까지 Timeout Check
				sessionRetained = checkTimeout(sessionInfo, now);
			}

			if (sessionRetained) {
				currentIndex++;
			} else {
				sessionsSize--;
			}
			
			sessionInfo = (currentIndex < sessionsSize) ? sessions
					.get(currentIndex) : null;
		}

		return sessionsSize;

	}

	// operation: 0 = connect, 1 = send request, 2 = read response
	private int checkState(SessionInfo sessionInfo, int operation) {

		// Each state reacts only to its own operation; any other pairing, and any state not
		// listed, returns 0 with no action.
		int state = sessionInfo.getState();
		int result = 0;
		
		switch (state) {

		case 0:
			if (operation == 0) {
				// connectSession results map as follows: -1 to 1031, 1 to 0, 2 to 1033, and any
				// other value, including 0 and 3, to 1029.
				int connectResult = connectSession(sessionInfo);
				if (connectResult == -1) {
					result = 1031;
				} else if (connectResult == 1) {
					result = 0;
				} else if (connectResult == 2) {
					result = 1033;
				} else {
					result = 1029;
				}
			}
			break;

		case 1:
		case 2:
			if (operation == 1) {
				if (!writeRequest(sessionInfo)) {
					result = 1028;
				}
			}
			break;

		case 4:
			if (operation == 2) {
				// The read result goes back unchanged, so 1024, 1025, 1026 and 1030 all reach
				// completeSession.
				return readResponse(sessionInfo);
			}
			break;
		}

		return result;
	}

	/**
	 * Returns 3 when there is no session or URL, 1 for an https URL without opening anything, 0
	 * when no address is cached or opening throws, and 1 once a non-blocking connect has started
	 * in state 1 with its key registered.
	 */
	private int connectSession(SessionInfo sessionInfo) {

		int isHttps = isHttps(sessionInfo);

		if (isHttps < 0)
			return 3;
		else if (isHttps == 1)
			return 1; // https requests are not connected here

		InetSocketAddress socketAddr = addressCache.getSocketAddress(
				sessionInfo.getUrl().getHost(), sessionInfo.port);

		if (socketAddr == null) {
			return 0;
		}

		try {
			sessionInfo.channel = SocketChannel.open();
			sessionInfo.channel.configureBlocking(false);
			// A non-blocking connect normally returns before it completes; completion is picked up
			// through OP_CONNECT and finishConnect in handleSelectedKeys.
			sessionInfo.channel.connect(socketAddr);	
			
			sessionInfo.startTime = SystemClock.elapsedRealtime();
			sessionInfo.connectTime = SystemClock.elapsedRealtime();
			// startTime drives the 15-second checks, while connectTime stays fixed for the
			// 60-second limit in checkTimeout.
			sessionInfo.lastActiveTime = sessionInfo.connectTime;
			sessionInfo.setState(1);
			// register only while a selector could be opened
			if (selectorUsable) {
				sessionInfo.channel.register(selector, SelectionKey.OP_CONNECT)
						.attach(sessionInfo);
			}
		} catch (Exception e) {
			// The cached address for this host and port is dropped, so a later attempt does not
			// reuse it.
			addressCache.removeAddress(
					sessionInfo.getUrl().getHost(), sessionInfo.port);
			if (sessionInfo.channel != null) {
				try {
					sessionInfo.channel.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				sessionInfo.channel = null;
			}
			return 0;
		}

		return 1;
	}

	/**
	 * Returns true when a single channel write completed without throwing; the request text is
	 * rebuilt on every call.
	 */
	private boolean writeRequest(SessionInfo sessionInfo) {
		boolean success = false;
		if (buildRequestText(sessionInfo) < 0) {
			return false;
		} else if (sessionInfo.channel == null) {
			return false;
		} else {

			// getBytes uses the platform default charset.
			byte[] sendBytes = sessionInfo.requestText.getBytes();
			ByteBuffer buffer = null;
			// Spins until the pool hands out a buffer.
			while (buffer == null) {
				buffer = bufferPool.acquire();
			}
			buffer.clear();

			// A request longer than the buffer fails here, and the buffer still goes back below.
			try {
				buffer.put(sendBytes);
				buffer.flip();
				sessionInfo.channel.write(buffer);
				success = true;
			} catch (Exception e) {
			}

			buffer.flip();
			bufferPool.release(buffer);
		}

		return success;
	}

	/**
	 * Every result of 1025 or 1026 from the read removes and releases the session, and the
	 * returned state tells handleSelectedKeys whether to cancel the key. The early returns before
	 * that leave the session in the list.
	 */
	private int completeSession(SessionInfo sessionInfo, SelectionKey key)
			throws IOException {
		int state = checkState(sessionInfo, 2);

		if (!ValidationUtils.isNotNull(sessionInfo.dataObject))
			return 1025;

		if (!ValidationUtils.isNotNull(sessionInfo.channel))
			return 1025;

		// response complete ....
		if (state == 1026) {

			// Only status codes from 200 to 299 are delivered with the response stream and code
			// 1030; any other status is reported with 1025.
			if (sessionInfo.statusCode >= 200
					&& sessionInfo.statusCode < 300) {

				// Once stopLoop has run, a finished response is dropped without any callback.
				if (running == true) {
					if (sessionInfo.dataObject != null) {
						CompressedInputStream responseStream = buildResponse(sessionInfo);
						
						// cancelled 가 true 이면 callbackFunc 처리하지 않음 (sessions 정리 필요)
						drainCancelQueue();
						
						if (sessionInfo.cancelled == false) {
							sessionInfo.dataObject.callbackFunc(responseStream,
									responseStream.length, 1030);
						}
					}
					sessions.remove(sessionInfo);
					releaseSessionResources(sessionInfo);
				} else {
					sessions.remove(sessionInfo);
					releaseSessionResources(sessionInfo);
				}

			} else {
				// abnormal....
				if (sessionInfo.dataObject != null) {
					sessionInfo.dataObject.callbackFunc(null, 0,
							1025);
				}
				sessions.remove(sessionInfo);
				releaseSessionResources(sessionInfo);
			}

		} else if (state == 1025) {
			if (sessionInfo.dataObject != null) {
				sessionInfo.dataObject.callbackFunc(null, 0,
						1025);
			}
			sessions.remove(sessionInfo);
			releaseSessionResources(sessionInfo);
		}

		return state;
	}

	/**
	 * The stream covers bytes from bodyOffset to bufferLength; after chunked decoding,
	 * bufferLength has been cut to the joined payload, so only that is wrapped.
	 */
	private CompressedInputStream buildResponse(SessionInfo sessionInfo) throws IOException {	
		return CompressedInputStream.create(sessionInfo.buffer, sessionInfo.bodyOffset,
				sessionInfo.bufferLength - sessionInfo.bodyOffset, sessionInfo.gzipped);
	}
	
	/**
	 * Reads once into a pooled buffer and appends to the session array. End of stream gives 1025
	 * with nothing received, 1024 with no header end, 1026 after a successful decode with positive
	 * contentLength, or 1025 otherwise. Data gives 1025 if the append fails or the response is
	 * bad, 1026 when complete and decoded, and 1030 when more is expected; an IOException gives
	 * 1025.
	 */
	private int readResponse(SessionInfo sessionInfo) {

		SocketChannel channel = sessionInfo.channel;

		ByteBuffer buffer = null;
		while (buffer == null) {
			buffer = bufferPool.acquire();
		}

		if (buffer.hasRemaining()) {
		}
		int state;

		try {
			int n = channel.read(buffer);
			// Each read restarts the 15-second timeout clock, so only a stalled read times out.
			sessionInfo.startTime = SystemClock.elapsedRealtime();

			if (n == -1) {
				if (sessionInfo.buffer == null) {
					state = 1025;
				} else if (sessionInfo.bufferLength <= 0
						|| sessionInfo.bodyOffset <= 0) {
					state = 1024;
				} else {
					// A server that closes after the body is handled here, with the same decoding
					// as a complete response.
					if (decodeBody(sessionInfo)) {
						if (sessionInfo.contentLength > 0) {
							sessionInfo.setState(5);
							state = 1026;
						} else {
							state = 1025;
						}
					} else {
						state = 1025;
					}
				}
				channel.close();
			} else {
				buffer.flip();
				// appendBody returns 0 on success and 1025 when the buffer cannot be grown.
				state = appendBody(sessionInfo, buffer, buffer.remaining());
				buffer.clear();

				if (state != 1025) {

					boolean closed = false;

					// checkResponseComplete gives 1 when complete, 0 when more is needed and -1
					// for a chunked response too short to test.
					state = checkResponseComplete(sessionInfo);
					if (state == 1) {
						closed = decodeBody(sessionInfo);
						if (!closed) {
							state = 1025;
							bufferPool.release(buffer);
							channel.close();
							return state;
						}
					} else if (state == -1) {
						state = 1025;
						bufferPool.release(buffer);
						channel.close();
						return state;
					}
					
					if (closed) {
						sessionInfo.setState(5);
						channel.close();
						state = 1026;
					} else {
						state = 1030;
					}
				}
			}
		} catch (IOException ioe) {
			state = 1025;
		}
		bufferPool.release(buffer);
		return state;
	}

	/**
	 * Produces "GET path[?query] HTTP/1.1", then Host and User-Agent lines, an optional Referer
	 * and Cookie, and a blank line, all in requestText; returns -1 for a null session or URL and 0
	 * otherwise.
	 */
	private int buildRequestText(SessionInfo sessionInfo) {
		if (sessionInfo == null) {
			return -1;
		}

		if (sessionInfo.requestUrl == null) {
			return -1;
		}

		// The query is added only when the raw URL contains '?', and its text comes from the
		// parsed URL's getQuery.
		int queryStart = sessionInfo.requestUrl.indexOf("?");

		// Only the first call on an empty builder appends the method; later calls find the "GET "
		// left by the truncation at the end.
		if (requestBuilder.length() == 0)
			requestBuilder.append("GET ");

		requestBuilder.append(sessionInfo.getUrl().getPath());

		if (queryStart > -1) {
			requestBuilder.append("?");
			requestBuilder.append(sessionInfo.getUrl().getQuery());
		}

		requestBuilder.append(" HTTP/1.1\r\nHost: ");

		requestBuilder.append(sessionInfo.getUrl().getHost());

		requestBuilder.append("\r\nUser-Agent: ");
		requestBuilder.append(ServerConfig.getUserAgent());
		
		// referer is added only for requests to this host
		if (sessionInfo.getUrl().getHost().equals("cc.example")) {
			requestBuilder.append("\r\nReferer: ");
			requestBuilder.append(ServerConfig.getServiceName());
		}
		
		String cookie = buildCookieHeader(sessionInfo.dataObject);
		if (!TextUtils.isEmpty(cookie)) {
			requestBuilder.append(cookie);
		}
		
		requestBuilder.append("\r\n\r\n");

		sessionInfo.requestText = requestBuilder.toString();
		// Truncating to four characters keeps "GET " and drops this request's path and headers
		// before the next request is built.
		requestBuilder.setLength(4);

		return 0;
	}
	
	/**
	 * Gives "\r\nCookie: " followed by the data object's cookie when it has one, or an empty
	 * string, which buildRequestText then skips.
	 */
	private String buildCookieHeader(IDataObject data) {
		StringBuilder cookie = new StringBuilder();
		if (data != null) {
			boolean cookieAppended = false;
			if (data.getCookie() != null) {
				if (!cookieAppended) {
					cookie.append("\r\nCookie: ");					
				}
				cookie.append(data.getCookie());
			} 
		}
		return cookie.toString();
	}
	
	
	/**
	 * Returns 1025 for null input or a bad Content-Length at the first growth, and 0 after copying
	 * the bytes in. The first array of bufferSize+1 bytes takes one full pooled read of bufferSize
	 * bytes. For a first growth with Content-Length 20000, bodyOffset 300 and a 4096-byte read,
	 * requiredSize is 24397, so the array has 24397 bytes and the limit is 24396.
	 */
	private int appendBody(SessionInfo sessionInfo, ByteBuffer buffer, int length) {
		
		if ((sessionInfo == null) || (buffer == null)) {
			return 1025;
		}

		// bufferLimit is the capacity limit of sessionInfo.buffer, and 0 means nothing has been
		// received yet. The first buffer holds bufferSize+1 bytes, 8193 by default, with a limit
		// of 8192.
		if (sessionInfo.bufferLimit == 0) {
			// first case..
			sessionInfo.buffer = new byte[bufferSize + 1];
			sessionInfo.bufferLimit = bufferSize;
			sessionInfo.bufferGrown = 0;

		} else if (sessionInfo.bufferLength + length >= sessionInfo.bufferLimit) {

			// bufferGrown is 0 until the first growth. The first growth sizes the buffer from the
			// parsed Content-Length, and every later growth adds bufferSize.
			if (sessionInfo.bufferGrown == 0) {
				byte[] newBuffer = null;
				long requiredSize = (long) sessionInfo.contentLength + sessionInfo.bodyOffset
						+ length + 1;

				// A negative contentLength (the parse-failure marker) or a total of 5 MiB (5242880
				// bytes) or more fails the session with 1025.
				if ((sessionInfo.contentLength <= -1)
						|| (requiredSize >= 5 * 1024 * 1024)) {
					// wrong header...
					Log.e("NWTHREAD",					
									"abnormal content length : " + sessionInfo.contentLength + " "
									+ sessionInfo.bodyOffset + " " + length + " " 
									+ sessionInfo.requestUrl 
									);
					return 1025;
				}
				int newSize = (int) requiredSize;

				// contentLength is 0 when no Content-Length has been parsed yet or the response is
				// chunked, so a fixed 153600-byte array is used and the whole of it counts as the
				// limit.
				if (sessionInfo.contentLength == 0) {
					// anyway some data should be received before
					// 150k buffer
					newBuffer = new byte[153600];
					sessionInfo.bufferLimit = newBuffer.length;

				} else {
					newBuffer = new byte[newSize];

					sessionInfo.bufferLimit = newSize - 1;
				}

				// copy old data
				System.arraycopy(sessionInfo.buffer, 0, newBuffer, 0,
						sessionInfo.bufferLength);

				sessionInfo.buffer = newBuffer;
				sessionInfo.bufferGrown = 1;

			} else {
				// Later growths add bufferSize: with bufferLength 10000 and the default 8192, the
				// new array holds 18193 bytes and the limit is 18192.
				byte[] newBuffer = new byte[sessionInfo.bufferLength
						+ bufferSize + 1];

				// copy old data
				System.arraycopy(sessionInfo.buffer, 0, newBuffer, 0,
						sessionInfo.bufferLength);

				sessionInfo.bufferLimit = sessionInfo.bufferLength
						+ bufferSize;
				sessionInfo.buffer = newBuffer;
			}
		}

		// append new chunck
		buffer.get(sessionInfo.buffer, sessionInfo.bufferLength, length);
		sessionInfo.bufferLength += length;

		return 0;
	}
	

	/**
	 * Offsets of header names found by one scan, where 0 means not found; scanIndex is the scan
	 * cursor, and cookiePositions holds the offset just past each "Cookie: ".
	 */
	private class HeaderPositions { 
		public int contentLengthPos = 0;
		public int transferEncodingPos = 0;
		public int headerEndPos = 0;
		public int cacheControlPos = 0;
		public int cookiePos = 0;
		public int contentEncodingPos = 0;
		private ArrayList<Integer> cookiePositions = null;
		public int scanIndex = 0;
		
		public HeaderPositions() { 
			cookiePositions = new ArrayList<Integer>();
		}
		
		public void addCookiePosition(int startPosition) {
			cookiePositions.add(startPosition);			
		}
	}
	
	/**
	 * Headers are parsed until the header end is seen. A response with both a positive
	 * contentLength and a header end is judged by length; otherwise a chunked response is judged
	 * by its terminator. The result is 1 when complete, 0 when not yet, and -1 when a chunked
	 * response has fewer than 7 bytes.
	 */
	private int checkResponseComplete(SessionInfo sessionInfo) {

		int result = 0;
		int state = 0;

		if (sessionInfo.headersParsed != true) {
			result = parseHeaders(sessionInfo);
			if (result < 0) {
				return result;
			}

		}

		// A length-delimited body is complete once the bytes after the header reach contentLength.
		// With a 300-byte header and Content-Length 1000, that happens at bufferLength 1300.
		if ((sessionInfo.bodyOffset > 0) && (sessionInfo.contentLength > 0)) {
			if ((sessionInfo.bufferLength - sessionInfo.bodyOffset) < sessionInfo.contentLength) {
				// not completed yet...
			} else {
				state = 1;
			}
		} else if ((sessionInfo.bodyOffset > 0) && (sessionInfo.bufferLength > sessionInfo.bodyOffset) && (sessionInfo.chunkedEncoding == true)) {
			if (sessionInfo.bufferLength < 7) { 
				return -1;
			}
			
			// look for the terminating "\r\n0\r\n" chunk
			for (int jj = sessionInfo.bufferLength - 7; jj + 4 < sessionInfo.bufferLength; jj++) { 

				if ((sessionInfo.buffer[jj] == '\r' && sessionInfo.buffer[jj + 1] == '\n')
							&& sessionInfo.buffer[jj + 2] == '0'
							&& (sessionInfo.buffer[jj + 3] == '\r' && sessionInfo.buffer[jj + 4] == '\n')) {
					return 1; 
				}
			}
		}

		return state;
	}

	/**
	 * Until the header end arrives, each read rescans the whole received data from offset 0 and
	 * recomputes every value, so headers split across reads are picked up on a later pass.
	 */
	private int parseHeaders(SessionInfo sessionInfo) {

		if (sessionInfo.headersParsed == true) {
			return 0;
		}

		// Twelve bytes must be present before the status digits at indices 9 to 11 can be read.
		// For example, "HTTP/1.1 200" gives (50-48)*100 + 0 + 0 = 200. The status is stored in
		// statusCode, which completeSession accepts only in the range 200 to 299.
		if (sessionInfo.bufferLength < 12) {
			return 0;
		}

		// HTTP status code from "HTTP/1.x NNN"
		sessionInfo.statusCode = (sessionInfo.buffer[9] - 48) * 100
				+ (sessionInfo.buffer[10] - 48) * 10
				+ (sessionInfo.buffer[11] - 48);

		int currentPosition = 0;
		while (currentPosition < sessionInfo.bufferLength) {
			if (sessionInfo.buffer[currentPosition] == '\r') {
				break;
			}
			currentPosition++;
		}

		// With no '\r' yet the status line is still incomplete, so nothing else is parsed on this
		// pass.
		if (currentPosition == sessionInfo.bufferLength) {
			return 0;
		}

		
		HeaderPositions headerPositions = new HeaderPositions();
		
		scanHeaders(sessionInfo, headerPositions);
		
		if (headerPositions.contentLengthPos != 0) {
			
			parseContentLength(sessionInfo, headerPositions);

		} 

		if (headerPositions.transferEncodingPos != 0) {
			parseTransferEncoding(sessionInfo, headerPositions);	
		}

		if (headerPositions.cacheControlPos != 0) {
			parseCacheControl(sessionInfo, headerPositions);
		}

		if (headerPositions.contentEncodingPos != 0) {
			parseContentEncoding(sessionInfo, headerPositions);
		}
		
		if (headerPositions.cookiePos != 0) {
			parseOtherHeader(sessionInfo, headerPositions);
		}

		if (headerPositions.headerEndPos != 0) {
			// bodyOffset becomes the offset of the first body byte, just past the "\r\n\r\n".
			// Setting headersParsed marks the headers as parsed, so parseHeaders is not run again on
			// later reads.
			sessionInfo.bodyOffset = headerPositions.headerEndPos + 4;
			sessionInfo.headersParsed = true;
		}

		return 0;
	}

	private void parseOtherHeader(SessionInfo sessionInfo,HeaderPositions headerPositions) {
	}

	/**
	 * The value starts 15 bytes after the name, the length of "Cache-Control: ". Digits between
	 * the last '=' and the '\r' are read as a decimal number passed to setCacheControl, so
	 * "max-age=300" gives 300. Without '=' or a line end nothing is set.
	 */
	private void parseCacheControl(SessionInfo sessionInfo,HeaderPositions headerPositions) {

		int valStart = headerPositions.cacheControlPos + 15;

		int valEnd = valStart;
		int equalSign = valEnd;

		for (; valEnd < sessionInfo.bufferLength; valEnd++) {
			if (sessionInfo.buffer[valEnd] == '=') { 
				equalSign = valEnd;
			}

			if (sessionInfo.buffer[valEnd] == '\r') {
				break;
			}
		}

		if (valEnd == sessionInfo.bufferLength) {
			return;
		}

		if (equalSign != valStart) { // digits after the last '='

			long multiplier = 1;
			long max_age = 0;
			
			// Digits are read right to left with a growing place value; characters are not checked
			// to be digits.
			for (int ii = valEnd - 1; ii > equalSign; ii--) {
				max_age += multiplier * (sessionInfo.buffer[ii] - 48);
				
				multiplier *= 10;
			}
			
			if (sessionInfo.dataObject != null)
				 sessionInfo.dataObject.setCacheControl(max_age);
		}
	}

	/**
	 * The value after the 18-byte "Content-Encoding: " is compared with "gzip"; regionMatches
	 * bounds the comparison by the array length, not by bufferLength.
	 */
	private void parseContentEncoding(SessionInfo sessionInfo,HeaderPositions headerPositions) {

		int valStart = headerPositions.contentEncodingPos +  "Content-Encoding: ".length();
		String keyword = "gzip";

		if (regionMatches(sessionInfo.buffer, keyword.getBytes(), valStart, 0,
				keyword.length())) {
			// A gzip Content-Encoding sets gzipped, which is passed to CompressedInputStream.create
			// as its last argument.
			sessionInfo.gzipped = true;
		}
	}

	private void parseTransferEncoding(SessionInfo sessionInfo,HeaderPositions headerPositions) {

		// 19 is the length of "Transfer-Encoding: ". The value must start with the 7 bytes
		// "chunked". chunkedEncoding is the flag that switches completion and decoding to chunked mode.
		int valStart = headerPositions.transferEncodingPos + 19;

		// The line must extend past valStart+7 in the received data, so the seven letters of
		// "chunked" are all present before they are compared.
		if (valStart + 7 >= sessionInfo.bufferLength) { 
			return;
		}

		if (sessionInfo.buffer[valStart] == 'c'
				&& sessionInfo.buffer[valStart + 1] == 'h'
				&& sessionInfo.buffer[valStart + 2] == 'u'
				&& sessionInfo.buffer[valStart + 3] == 'n'
				&& sessionInfo.buffer[valStart + 4] == 'k'
				&& sessionInfo.buffer[valStart + 5] == 'e'
				&& sessionInfo.buffer[valStart + 6] == 'd') {
			sessionInfo.chunkedEncoding = true;
		}
	}

	/**
	 * For "Content-Length: 1300\r", the digits 0, 0, 3 and 1 are read right to left with place
	 * values 1, 10, 100 and 1000 to give 1300. Characters are not checked to be digits.
	 */
	private void parseContentLength(SessionInfo sessionInfo,HeaderPositions headerPositions) {
		
		int valEnd = sessionInfo.bufferLength;

		// 16 is the length of "Content-Length: ". The value runs from there to the next '\r'. If
		// no '\r' has arrived yet, contentLength is left unchanged.
		int valStart = headerPositions.contentLengthPos + 16;

		if (valStart >= valEnd) {
			return;
		}

		while (true) {
			if (sessionInfo.buffer[valStart] == '\r') {
				break;
			}
			
			valStart++;

			if (valStart == valEnd) { 
				return;
			}

		}

		// A value of more than 10 characters, or one that does not fit in an int, sets
		// contentLength to -1, which later makes appendBody fail the session with 1025.
		if (valStart - (headerPositions.contentLengthPos + 16) > 10) {
			sessionInfo.contentLength = -1;
			return;
		}

		long length = 0;
		long multiplier = 1;
		
		for (int ii = valStart - 1; ii >= headerPositions.contentLengthPos + 16; ii--) { 
			length += multiplier * (sessionInfo.buffer[ii] - 48);
			multiplier *= 10;
		}
		if (length > Integer.MAX_VALUE || length < Integer.MIN_VALUE) {
			sessionInfo.contentLength = -1;
			return;
		}
		sessionInfo.contentLength = (int) length;
	}

	/**
	 * Walks every received byte up to bufferLength, body bytes included. Names are matched
	 * case-sensitively by their first letter and a fixed run of following letters; a later match
	 * of the same name replaces an earlier position, but the header end keeps its first match.
	 */
	private void scanHeaders(SessionInfo sessionInfo, HeaderPositions headerPositions)
	{
		while ( headerPositions.scanIndex < sessionInfo.bufferLength) {

			if (sessionInfo.buffer[headerPositions.scanIndex] == 'C') {
				
				// Thirteen bytes from scanIndex must be received before the fixed-letter checks
				// read up to scanIndex+12.
				if (headerPositions.scanIndex + 12 < sessionInfo.bufferLength) {
					if (isContentLength(sessionInfo, headerPositions)) { 
						headerPositions.contentLengthPos = headerPositions.scanIndex;
					} else if (isCacheControl(sessionInfo, headerPositions)) {
						headerPositions.cacheControlPos = headerPositions.scanIndex;
					} else if (isCookieHeader(sessionInfo, headerPositions)){
						headerPositions.cookiePos = headerPositions.scanIndex;
						headerPositions.addCookiePosition(headerPositions.scanIndex + 8);
					} else if (isContentEncoding(sessionInfo, headerPositions)){
						headerPositions.contentEncodingPos = headerPositions.scanIndex;
					}		
				}	
				
			} else if (sessionInfo.buffer[headerPositions.scanIndex] == 'T') {
	
				if (headerPositions.scanIndex + 12 < sessionInfo.bufferLength) {
					if (isTransferEncoding(sessionInfo, headerPositions)) {
						headerPositions.transferEncodingPos = headerPositions.scanIndex;
					}
				}	
				
			} else if (sessionInfo.buffer[headerPositions.scanIndex] == '\r') {

					if (headerPositions.scanIndex + 3 < sessionInfo.bufferLength) {
	
						if (headerPositions.headerEndPos == 0) {
							if (isHeaderEnd(sessionInfo, headerPositions)) 
								headerPositions.headerEndPos = headerPositions.scanIndex;
						}
					}				
			} 
			headerPositions.scanIndex++;
		}
	}
	
	/**
	 * True when the '\r' at scanIndex begins "\r\n\r\n"; the caller has checked that three more
	 * bytes are present.
	 */
	private boolean isHeaderEnd(SessionInfo sessionInfo, HeaderPositions headerPositions) { 
		
		if (sessionInfo.buffer[headerPositions.scanIndex + 1] == '\n'
				&& sessionInfo.buffer[headerPositions.scanIndex + 2] == '\r'
				&& sessionInfo.buffer[headerPositions.scanIndex + 3] == '\n') {
			return true;
		} else { 
			return false;
		}
		
	}
	
	/**
	 * Matches the 13-character prefix "Transfer-Enco"; parseTransferEncoding assumes the full
	 * "Transfer-Encoding: " of 19 bytes.
	 */
	private boolean isTransferEncoding(SessionInfo sessionInfo, HeaderPositions headerPositions) { 
		
		if (sessionInfo.buffer[headerPositions.scanIndex + 1] == 'r'
				&& sessionInfo.buffer[headerPositions.scanIndex + 2] == 'a'
				&& sessionInfo.buffer[headerPositions.scanIndex + 3] == 'n'
				&& sessionInfo.buffer[headerPositions.scanIndex + 4] == 's'
				&& sessionInfo.buffer[headerPositions.scanIndex + 5] == 'f'
				&& sessionInfo.buffer[headerPositions.scanIndex + 6] == 'e'
				&& sessionInfo.buffer[headerPositions.scanIndex + 7] == 'r'
				&& sessionInfo.buffer[headerPositions.scanIndex + 8] == '-'
				&& sessionInfo.buffer[headerPositions.scanIndex + 9] == 'E'
				&& sessionInfo.buffer[headerPositions.scanIndex + 10] == 'n'
				&& sessionInfo.buffer[headerPositions.scanIndex + 11] == 'c'
				&& sessionInfo.buffer[headerPositions.scanIndex + 12] == 'o') {
			return true; 
		} 
	
		return false;
	}
	
	/**
	 * Matches "Cookie" only; the offset just past the 8 bytes of "Cookie: " is recorded.
	 */
	private boolean isCookieHeader(SessionInfo sessionInfo, HeaderPositions headerPositions) { 
		if (sessionInfo.buffer[headerPositions.scanIndex + 1] == 'o'
				&& sessionInfo.buffer[headerPositions.scanIndex + 2] == 'o'
				&& sessionInfo.buffer[headerPositions.scanIndex + 3] == 'k'
				&& sessionInfo.buffer[headerPositions.scanIndex + 4] == 'i'
				&& sessionInfo.buffer[headerPositions.scanIndex + 5] == 'e') { 
			return true; 
		} 
		return false;
	}
	
	private boolean isCacheControl(SessionInfo sessionInfo, HeaderPositions headerPositions) { 
		
		if (sessionInfo.buffer[headerPositions.scanIndex + 1] == 'a'
				&& sessionInfo.buffer[headerPositions.scanIndex + 2] == 'c'
				&& sessionInfo.buffer[headerPositions.scanIndex + 3] == 'h'
				&& sessionInfo.buffer[headerPositions.scanIndex + 4] == 'e'
				&& sessionInfo.buffer[headerPositions.scanIndex + 5] == '-'
				&& sessionInfo.buffer[headerPositions.scanIndex + 6] == 'C'
				&& sessionInfo.buffer[headerPositions.scanIndex + 7] == 'o'
				&& sessionInfo.buffer[headerPositions.scanIndex + 8] == 'n'
				&& sessionInfo.buffer[headerPositions.scanIndex + 9] == 't'
				&& sessionInfo.buffer[headerPositions.scanIndex + 10] == 'r'
				&& sessionInfo.buffer[headerPositions.scanIndex + 11] == 'o'
				&& sessionInfo.buffer[headerPositions.scanIndex + 12] == 'l') { 
			return true;
		}
		return false;
	}

	
	/**
	 * Matches the 13-character prefix "Content-Lengt"; parseContentLength assumes the full
	 * "Content-Length: " of 16 bytes.
	 */
	private boolean isContentLength(SessionInfo sessionInfo, HeaderPositions headerPositions) { 
		
		if (sessionInfo.buffer[headerPositions.scanIndex + 1] == 'o'
				&& sessionInfo.buffer[headerPositions.scanIndex + 2] == 'n'
				&& sessionInfo.buffer[headerPositions.scanIndex + 3] == 't'
				&& sessionInfo.buffer[headerPositions.scanIndex + 4] == 'e'
				&& sessionInfo.buffer[headerPositions.scanIndex + 5] == 'n'
				&& sessionInfo.buffer[headerPositions.scanIndex + 6] == 't'
				&& sessionInfo.buffer[headerPositions.scanIndex + 7] == '-'
				&& sessionInfo.buffer[headerPositions.scanIndex + 8] == 'L'
				&& sessionInfo.buffer[headerPositions.scanIndex + 9] == 'e'
				&& sessionInfo.buffer[headerPositions.scanIndex + 10] == 'n'
				&& sessionInfo.buffer[headerPositions.scanIndex + 11] == 'g'
				&& sessionInfo.buffer[headerPositions.scanIndex + 12] == 't') { 
			return true;} 
		
		return false;
	}
	
	/**
	 * Unlike the other name checks, this compares the full name with its trailing space, bounded
	 * by the array length.
	 */
	private boolean isContentEncoding(SessionInfo sessionInfo, HeaderPositions headerPositions) { 
		
		String keyword = "Content-Encoding: ";
		if (regionMatches(sessionInfo.buffer, keyword.getBytes(),
				headerPositions.scanIndex, 0, keyword.length())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Finds the header end if bodyOffset is not set yet, then, for chunked responses, moves every
	 * chunk payload down to start at bodyOffset and trims bufferLength. Returns false when no
	 * header end is found or a chunk size is bad, and true otherwise.
	 */
	private boolean decodeBody(SessionInfo sessionInfo) {

		if (sessionInfo.bodyOffset == 0) {
			int currentIndex = 0;
			while ((currentIndex + 4) < sessionInfo.bufferLength) {
				if (sessionInfo.buffer[currentIndex] == '\r'
						&& sessionInfo.buffer[currentIndex + 1] == '\n'
						&& sessionInfo.buffer[currentIndex + 2] == '\r'
						&& sessionInfo.buffer[currentIndex + 3] == '\n') {
					break;
				}
				currentIndex++;
			}

			// With no "\r\n\r\n" found the loop ends at bufferLength-4, which this test treats as
			// not found.
			if (currentIndex >= (sessionInfo.bufferLength - 4)) {
				return false;
			}

			sessionInfo.bodyOffset = currentIndex + 4;
		}

		if (sessionInfo.chunkedEncoding) {
			// join the chunk payloads in place right after the header
			int contentCount = 0;
			// Example: with bodyOffset 100 and body "5\r\nhello\r\n0\r\n\r\n" (bufferLength 115),
			// the size line ends at 101, parseHex gives 5, and "hello" is copied from 103 to 100.
			// The next size line starts at 110 and gives 0.
			int chunkStartIndex = sessionInfo.bodyOffset;
			int oldLength = chunkStartIndex;

			while (true) {
				int chunkEndIndex = chunkStartIndex;
				while (chunkEndIndex < sessionInfo.bufferLength
						&& sessionInfo.buffer[chunkEndIndex] != '\r') {
					chunkEndIndex++;
				}

				// A size line with no '\r' yet still returns true, and contentLength is left
				// unchanged.
				if (chunkEndIndex >= sessionInfo.bufferLength) {
					return true;
				}

				int chunkSize = parseHex(sessionInfo.buffer, chunkStartIndex,
						chunkEndIndex);
				int dataStart = chunkEndIndex + 2;

				// A size that overflowed in parseHex, or a payload reaching past the received
				// bytes, fails the decode.
				if (chunkSize < 0 || chunkSize > sessionInfo.bufferLength - dataStart) {
					return false;
				}
				// The zero-size chunk ends the body. In the example above, contentLength becomes 5
				// and bufferLength becomes 105, which drops the chunk framing after the payload.
				if (chunkSize == 0) {
					sessionInfo.contentLength = contentCount;
					sessionInfo.bufferLength = contentCount + sessionInfo.bodyOffset;
					return true;
				}

				System.arraycopy(sessionInfo.buffer, dataStart,
						sessionInfo.buffer, oldLength, chunkSize);
				oldLength += chunkSize;
				contentCount += chunkSize;
				// The next size line starts after the payload and its trailing "\r\n".
				chunkStartIndex = dataStart + (chunkSize + 2);
			}
		}

		return true;
	}

	
	/**
	 * Returns false when either array is too short for length bytes from its offset, so no index
	 * can run past the end.
	 */
	private boolean regionMatches(byte[] thisBuffer, byte[] otherBuffer, int thisOffset, int otherOffset, int length) { 
		if (thisBuffer.length - thisOffset < length) {
			return false;
		}

		if (otherBuffer.length - otherOffset < length) {
			return false;
		}

		for (int offset = 0; offset < length; offset++) {
			if (thisBuffer[thisOffset + offset] != otherBuffer[otherOffset
					+ offset]) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Reads hex digits right to left, with the place value multiplied by 16 per position; "1a"
	 * gives 10 + 1*16 = 26. Characters other than 0-9, a-f and A-F count as 0 but still move the
	 * place value. Returns -1 when a nonzero digit meets a place value or total above
	 * Integer.MAX_VALUE.
	 */
	private int parseHex(byte[] buffer, int begin, int end) {
		long value = 0;
		long c = 1;

		for (int position = end - 1; position >= begin; position--) { 

			int digit = 0;
			if ((buffer[position] >= '0') && (buffer[position] <= '9')) {
				digit = buffer[position] - '0';
			}
			if ((buffer[position] >= 0x61) && (buffer[position] <= 0x66)) {
				digit = buffer[position] - 0x61 + 10;
			}
			if ((buffer[position] >= 0x41) && (buffer[position] <= 0x46)) {
				digit = buffer[position] - 0x41 + 10;
			}
			// Zero digits skip the overflow checks, so leading zeros never cause -1 however many
			// there are.
			if (digit != 0) {
				if (c > Integer.MAX_VALUE) {
					return -1;
				}
				value += digit * c;
				if (value > Integer.MAX_VALUE) {
					return -1;
				}
			}
			if (c <= Integer.MAX_VALUE) {
				c = c << 4;
			}

		}
		return (int) value;
	}

	/**
	 * Closes the channel, resets the session and returns it to the pool; every caller removes the
	 * session from the sessions list first.
	 */
	private void releaseSessionResources(SessionInfo sessionInfo) {
		if (sessionInfo.channel != null) {
			try {
				sessionInfo.channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			sessionInfo.channel = null;
		}
		sessionInfo.reset();
		sessionPool.release(sessionInfo);
	}

	/**
	 * Returns -1 with no session or URL, 1 when the URL starts with "https:", and 0 otherwise.
	 */
	private int isHttps(SessionInfo sessionInfo) {
		if (sessionInfo == null) {
			return -1;
		}

		if (sessionInfo.requestUrl == null) {
			return -1;
		}

		int https_flag = 0;

		if (sessionInfo.requestUrl.substring(0, 6).compareTo("https:") == 0) {
			https_flag = 1;
		}

		return https_flag;
	}

	/**
	 * Takes the head of the list once for each session counted at the start, reporting 1034 and
	 * removing it; exceptions thrown by a callback are printed and do not stop the loop.
	 */
	private void failAllSessions() { 
		
		if (sessionPool == null)
			return;
		
		int totalSessions = sessions.size();

		for (int i = 0; i < totalSessions; i++) {
			SessionInfo sessionInfo = sessions.get(0);
			if (sessionInfo == null)
				continue;
			if (sessionInfo.dataObject != null) {

				try {
					sessionInfo.dataObject.callbackFunc(null, 0,
							1034);
				} catch (Exception e) {
					e.printStackTrace();
				}
				sessions.remove(0);
				releaseSessionResources(sessionInfo);
			}
		}
	}
		

	/**
	 * readRetryCount counts read retries, and the third one gives 1035. Otherwise all parse fields are
	 * reset and a reconnect is made at once. On that reconnect, connectFailCount counts failed connects
	 * up to 3.
	 */
	private int retrySession(SessionInfo sessionInfo) {
		int errorCode = 1036;

		sessionInfo.readRetryCount++;
		if (sessionInfo.readRetryCount >= 3) {
			errorCode = 1035;
		} else {
			sessionInfo.setState(0);

			sessionInfo.requestText = null;
			if (sessionInfo.channel != null) {

				try {
					sessionInfo.channel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sessionInfo.channel = null;

			}
			// Clearing every parse field lets the new response start from an empty array with
			// bufferLimit 0, as on the first read.
			sessionInfo.buffer = null;
			sessionInfo.bufferLimit = 0;
			sessionInfo.bufferLength = 0;
			sessionInfo.bufferGrown = 0;
			sessionInfo.contentLength = 0;
			sessionInfo.bodyOffset = 0;
			sessionInfo.headersParsed = false;
			sessionInfo.statusCode = 0;
			sessionInfo.chunkedEncoding = false;
			sessionInfo.gzipped = false;

			sessionInfo.connectTime = 0;
			sessionInfo.startTime = SystemClock.elapsedRealtime();

			// The reconnect is tried at once with operation 0. A 1029 result adds to
			// connectFailCount, and the third failure gives 1029. Any other result resets the
			// count to 0 and gives 1036, so the session stays.
			if (checkState(sessionInfo, 0) == 1029) {
				sessionInfo.connectFailCount++;
				if (sessionInfo.connectFailCount >= 3) {
					errorCode = 1029;
				} else {
					errorCode = 1036;
				}
			} else {
				sessionInfo.connectFailCount = 0;
				errorCode = 1036;
			}
		}

		return errorCode;
	}

	/**
	 * Only queues the object; the cancellation takes effect when the loop next drains the queue.
	 */
	public void addCancelRequest(IDataObject dataObject) {
		cancelQueue.offer(dataObject);
	}

}
