/*
 * Process-wide singleton that routes request objects. addDataObject puts them on dataQueue, which
 * the DataProcessThread dispatcher drains using the IDataProcess set at initialize. A WorkerPool
 * is bound to networkQueue. Cancellation first removes matching objects from dataQueue, then from
 * networkQueue, and can also send a cancel object built by the CancelSessionRequestCreator
 * straight to the WorkerPool. Database adapters sit in a fixed-size array sized by the
 * DBAdapterProvider and are created lazily per index. destroy tears everything down and clears the
 * singleton, so a later getInstance starts fresh threads.
 */
package com.nhn.android.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.nhn.android.maps.opt.DataObjectQueue;
import com.nhn.android.maps.opt.DataProcessThread;
import com.nhn.android.maps.opt.ServerConfig;
import com.nhn.android.maps.opt.StorageUtil;
import com.nhn.android.maps.opt.ValidationUtils;
import com.nhn.android.maps.opt.WorkerPool;

public class DataManager {
	
	/**
	 * Created lazily by getInstance and reset to null by destroy.
	 */
	private static DataManager instance = null;
	
	public DataProcessThread dispatcher = null;
	public DataObjectQueue dataQueue;
	public DataObjectQueue networkQueue;

	private DBAdapter dbAdapters[] = null;
	private WorkerPool requestHandler;
	private int dbSize;
	
	public static Context context;
	private static DBAdapterProvider dbAdapterProvider;
	private CancelSessionRequestCreator cancelRequestCreator;
	
	/**
	 * Both threads start as soon as the instance exists, before any IDataProcess has been set.
	 */
	public DataManager() {
		
		dataQueue = new DataObjectQueue("DataQueue");
		dispatcher = new DataProcessThread(this);
		dispatcher.start();
		
		requestHandler = new WorkerPool(2);
		networkQueue = new DataObjectQueue("NetworkQueue");
		// networkQueue is bound to the request handler rather than to the dispatcher.
		requestHandler.start(networkQueue);
	}
	
	public static DataManager getInstance(){
		
		if(instance == null){
			
			instance = new DataManager();
		}
		
		return instance;
	}
	
	/**
	 * DB slots are allocated only when a provider is given. The externalMemory flag is passed on
	 * as the debug flag. These strings feed HttpSender: userAgent becomes the User-Agent and
	 * serviceName the Referer.
	 */
	public void initialize(Context context, IDataProcess dataProcess, DBAdapterProvider provider, boolean externalMemory){
		
		String apiKey = context.getPackageName();
		ServerConfig.setApiKey(apiKey);
		
		// Without a provider, dbAdapters stays null, so getDBAdapter returns null and release or
		// create calls do nothing.
		if(provider != null){
			DBAdapter.setDebugMode(externalMemory);
			this.initDBAdapters(provider.getDBSize());
		}
		
		this.setDataProcess(dataProcess);
		DataManager.context = context;		
		DataManager.dbAdapterProvider = provider;
		
		String packageName = context.getPackageName();
		ServerConfig.setApiKey(packageName);
		
		String version;

		try {
			version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Used when the package lookup fails, so every string built below then carries "x.x"
			// as its version.
			version = "x.x";
		}

		StringBuilder sb = new StringBuilder();

		sb.append(ServerConfig.appName).append("/").append(version);
		sb.append(" (Android ").append(Build.VERSION.RELEASE);
		sb.append("; ").append(Build.MODEL).append(")");
		ServerConfig.setUserAgent(sb.toString());

		sb.setLength(0);
		sb.append("client://").append(ServerConfig.appName);
		ServerConfig.setServiceName(sb.toString());

		sb.setLength(0);
		sb.append("android_NaverMap_").append(version);
		ServerConfig.setServerName(sb.toString());

		sb.setLength(0);
		sb.append("nApps (Android ").append(Build.VERSION.RELEASE);
		sb.append("; ").append(Build.MODEL).append("; ").append(ServerConfig.appName);
		sb.append("; ").append(version).append(")");
		ServerConfig.setUserId(sb.toString());
		
	}
	
	/**
	 * Only the first call allocates the array. Later calls log and return false until
	 * releaseAllDBAdapters sets the array back to null.
	 */
	public boolean initDBAdapters(int size){
		
		boolean result = false;
		
		if(this.dbAdapters == null){
			
			this.dbSize = size;
			this.dbAdapters = new DBAdapter[size];
			result = true;
		}else{
			
			Log.e("DataManager", "mDBAdapter is not null");
		}
		
		return result;
	}
	
	public void setDataProcess(IDataProcess iDataProcess) {
		this.dispatcher.setDataProcess(iDataProcess);
	}
	
	private void setDBAdapter(DBAdapter adapter, int index) {
		
		if(ValidationUtils.isOutOfRange(index, 0, this.dbSize) == false){
			return;
		}
		
		if(ValidationUtils.isNotNull(this.dbAdapters) == false){
			return;
		}
		
		this.dbAdapters[index] = adapter;
	}
	
	public DBAdapter getDBAdapter(int index) {
		
		return getDBAdapterInternal(index, true);
	}
	
	/**
	 * There are three paths. An internal slot, or any slot when external memory is not allowed, is
	 * created on demand. An external slot with storage mounted closes and drops the internal
	 * adapter, then asks the provider for the external one. An external slot without storage
	 * clears the slot and returns null.
	 */
	private DBAdapter getDBAdapterInternal(int index, boolean allowExternalMemory) {
		
		if(ValidationUtils.isNotNull(this.dbAdapters) == false){
			return null;
		}
		
		// The index is not range-checked here, so it must be below the size given to
		// initDBAdapters.
		DBAdapter adapter = this.dbAdapters[index];
		DBAdapter externalAdapter = null;
		try{
			if(dbAdapterProvider != null){
				
				if(!allowExternalMemory || !dbAdapterProvider.isExternalMemory(index)){
					
					this.createDBAdapterIfAbsent(index);
					adapter = this.dbAdapters[index];
				}else if(StorageUtil.isExternalStorageMounted() ){
					
					if(adapter != null){
						
						if(adapter.isOpen()){
							adapter.close();
						}
						adapter = null;
						this.dbAdapters[index] = null;
					}
					
					// The provider is asked again on every call for an external slot, and the
					// result overwrites the slot below.
					externalAdapter = dbAdapterProvider.getExternalDBAdapter(context, index);

				}else{
					
					Log.e("getDBAdapter", "not available external memory "+index);
					
					adapter = null;
					this.dbAdapters[index] = null;
				}
			}
		} catch(Exception e){
			
			// Any failure along these paths clears the slot, so the caller gets null and the next
			// call starts again.
			e.printStackTrace();
			
			adapter = null;
			this.dbAdapters[index] = null;
		}
		
		if(externalAdapter != null){
			this.dbAdapters[index] = externalAdapter;
			adapter = externalAdapter;
		}
		
		return adapter;
	}
	
	/**
	 * Closing and clearing the slot lets the next getDBAdapter create a new adapter for it.
	 */
	public void releaseDBAdapter(int index){
		
		if(ValidationUtils.isNotNull(this.dbAdapters) == false){
			return;
		}
		
		if(this.dbAdapters[index] != null){
			this.dbAdapters[index].close();
			this.dbAdapters[index] = null;
		}
	}
	
	public void releaseAllDBAdapters(){
		
		// Walks the slots up to dbSize and then drops the array, which allows a new initDBAdapters
		// call to allocate again.
		for(int index = 0; index < this.dbSize; index++){
			this.releaseDBAdapter(index);
		}
		
		this.dbAdapters = null;
	}
	
	public void onHandlerMessage(Handler handler, int msgCode, Object msg) {
		
		// msg must be an IDataObject, otherwise the cast throws ClassCastException.
		this.addDataObject((IDataObject) msg);
	}
	
	public void addDataObject(IDataObject dataObject) {
		
		if(ValidationUtils.isNotNull(this.dataQueue) == false){
			return;
		}
		this.dataQueue.offer(dataObject);
	}
	
	/**
	 * Stops at the first place the key is found. A request still waiting on either queue is simply
	 * removed. Only when neither queue holds it is a non-forced session cancel for that key sent.
	 */
	public synchronized void removeRequest(int requestKey){
		
		if(ValidationUtils.isNotNull(this.dataQueue) == false){
			return;
		}
		
		boolean result = this.dataQueue.removeByRequestKey(requestKey);
		
		if (result) {
			return;
		}
		
		if(ValidationUtils.isNotNull(this.networkQueue) == false){
			return;
		}
		result = this.networkQueue.removeByRequestKey(requestKey);

		if (result) {
			return;
		}

		this.cancelNetworkSessionWithKey(requestKey, false);
	}
	
	/**
	 * Removes by key from the queues only and never sends a session cancel.
	 */
	public synchronized void cancelRequest(int requestKey){
		
		if(ValidationUtils.isNotNull(this.dataQueue) == false){
			return;
		}
		
		boolean result = this.dataQueue.removeByRequestKey(requestKey);

		if(result){
			return;
		}
		
		if(ValidationUtils.isNotNull(this.networkQueue) == false){
			return;
		}
		
		this.networkQueue.removeByRequestKey(requestKey);
	}
	
	/**
	 * Works by request type rather than key. It clears matches from both queues and then always
	 * sends a forced session cancel for that type.
	 */
	public synchronized void cancelRequestAndSession(int requestType) {

		if(ValidationUtils.isNotNull(this.dataQueue) == false){
			return;
		}
		
		this.dataQueue.removeByRequestType(requestType);

		if(ValidationUtils.isNotNull(this.networkQueue) == false){
			return;
		}
		this.networkQueue.removeByRequestType(requestType);
		
		this.cancelNetworkSessionWithType(requestType, true);
	}
	
	public synchronized void cancelAllRequests() {
		
		if(ValidationUtils.isNotNull(this.dataQueue) == false){
			return;
		}
		
		this.dataQueue.clear();
		
		if(ValidationUtils.isNotNull(this.networkQueue) == false){
			return;
		}
		
		this.networkQueue.clear();
		this.cancelAllNetworkSessions();
	}
	
	/**
	 * Without a creator set, none of the session cancels is sent.
	 */
	private void cancelAllNetworkSessions() {

		if(cancelRequestCreator == null){
			return;
		}
		
		IDataObject cancelRequest = cancelRequestCreator.createCancelAllNetworkSessionRequest();
		this.dispatchObject(cancelRequest);
	}

	private void cancelNetworkSessionWithKey(int requestKey, boolean forced) {
		
		if(cancelRequestCreator == null){
			return;
		}
		
		IDataObject cancelRequest = cancelRequestCreator.createCancelNetworkSessionRequestWithKey(requestKey, forced);
		this.dispatchObject(cancelRequest);
	}

	private void cancelNetworkSessionWithType(int requestType, boolean forced) {
		
		if(cancelRequestCreator == null){
			return;
		}
		
		IDataObject cancelRequest = cancelRequestCreator.createCancelNetworkSessionRequestWithType(requestType, forced);
		this.dispatchObject(cancelRequest);
	}
	
	/**
	 * Cancel objects go straight to the request handler and never pass through the queues, so the
	 * queue removals above cannot drop them.
	 */
	private void dispatchObject(IDataObject dataObject) {
		
		ValidationUtils.isNotNull(this.requestHandler);
		this.requestHandler.dispatch(dataObject);
	}
	
	public boolean isContextNull() {
		
		if(context == null){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Requests are cancelled while the queues and handler still exist. Then the handler stops, the
	 * databases close and the dispatcher shuts down. The static context and provider are cleared
	 * as well, so initialize must run again after the next getInstance.
	 */
	public void destroy() {
		
		this.cancelAllRequests();
		this.releaseRequestHandler();
		
		this.releaseAllDBAdapters();
		
		this.dispatcher.shutdown();
		this.dispatcher = null;

		this.networkQueue = null;
		this.dataQueue = null;
		
		context = null;
		instance = null;
		
		dbAdapterProvider = null;
	}
	
	private void releaseRequestHandler(){
	    
	    if(this.requestHandler != null){
	        this.requestHandler.stop();
	        this.requestHandler = null;
	    }
	}

	public void createDBAdapterIfAbsent(int index) {
		
		if(this.dbAdapters == null){
			// if dbAdapters is null, just return.
			return;
		}
		
		// Relies on the static provider and context from initialize, since the provider is called
		// here without a null check.
		if (this.dbAdapters[index] == null) {
			this.setDBAdapter(dbAdapterProvider.createDBAdapter(context, index), index);
		}
		
		if (ValidationUtils.isNotNull(this.dbAdapters[index]) == false) {
			return;
		}
	}

	public void setCancelRequestCreator(CancelSessionRequestCreator creator) {
	    cancelRequestCreator = creator;
	}
	
    /**
     * This method and the ones after it, up to setCancelSessionRequestCreator, are aliases that
     * delegate to the methods above.
     */
    public boolean createDbAdapters(int dbSize) {
        return initDBAdapters(dbSize);
    }

    public void init(Context context, IDataProcess processor, DBAdapterProvider provider, boolean isBeta) {
        initialize(context, processor, provider, isBeta);
    }

    public void setProcessor(IDataProcess processor) {
        setDataProcess(processor);
    }

    public DBAdapter getDbAdapter(int idx) {
        return getDBAdapter(idx);
    }

    public void closeDbAdapter(int idx) {
        releaseDBAdapter(idx);
    }

    public void closeAllDbAdapters() {
        releaseAllDBAdapters();
    }

    public void handleResult(Handler handler, int what, Object object) {
        addDataObject((IDataObject) object);
    }

    public synchronized void cancelByKey(int key) {
        removeRequest(key);
    }

    public synchronized void cancelByRequestType(int type) {
        cancelRequestAndSession(type);
    }

    public synchronized void cancelAll() {
        cancelAllRequests();
    }

    public void release() {
        destroy();
    }

    public void ensureDbAdapter(int dbType) {
        createDBAdapterIfAbsent(dbType);
    }

    public void setCancelSessionRequestCreator(CancelSessionRequestCreator creator) {
        cancelRequestCreator = creator;
    }

	/**
	 * getDBSize fixes the slot count at initialize. createDBAdapter fills internal slots on first
	 * use. isExternalMemory picks the path getDBAdapter takes for each index.
	 */
	public interface DBAdapterProvider {

		public int getDBSize();
		
		public DBAdapter createDBAdapter(Context context, int index);
		
		public DBAdapter getOfflineDBAdapterIfExist(Context context, int index);
		
		boolean isExternalMemory(int index);
		
		DBAdapter getExternalDBAdapter(Context context, int index);
	}
	
	/**
	 * Builds the cancel objects that DataManager sends to its request handler. forced is false for
	 * cancel by key and true for cancel by type.
	 */
	public interface CancelSessionRequestCreator {
	    IDataObject createCancelAllNetworkSessionRequest();
	    IDataObject createCancelNetworkSessionRequestWithKey(int requestKey, boolean forced);
	    IDataObject createCancelNetworkSessionRequestWithType(int requestType, boolean forced);
	}
}
