package com.nhn.android.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.nhn.android.util.Assertion;

/**
 * Singleton that owns the data queue drained by RequestWorker, the network queue served by a
 * NetworkDispatcher, and one DB adapter slot per type index.
 */
public class DataManager {
    private static DataManager instance = null;

    public RequestWorker dataWorker = null;
    public RequestQueue networkQueue;
    public RequestQueue dataQueue = new RequestQueue("DataQueue");

    private DBAdapter[] dbAdapters = null;
    private int dbAdapterCount;
    private NetworkDispatcher dispatcher;

    public static Context appContext = null;
    private static DBAdapterProvider dbAdapterProvider = null;

    /**
     * Building an instance starts the worker thread at once.
     */
    public DataManager() {
        this.dataWorker = new RequestWorker(this);
        dataWorker.start();

        dispatcher = new NetworkDispatcher(2);
        networkQueue = new RequestQueue("NetworkQueue");
        dispatcher.addQueue(networkQueue);
    }

    /**
     * Created on first call. release() clears it, so a later call builds a new instance with new
     * threads.
     */
    public static DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
        }
        return instance;
    }

    private CancelSessionRequestCreator cancelRequestCreator;

    public void init(Context context, IDataProcess processor, DBAdapterProvider provider, boolean isBeta) {
        String packageName = context.getPackageName();
        ApiConfig.setPackageName(packageName);

        // With a null provider no adapter array is allocated, and the adapter getters return null.
        if (provider != null) {
            DBAdapter.setDebugMode(isBeta);
            createDbAdapters(provider.getDBSize());
        }

        setProcessor(processor);

        // ensureDbAdapter and the external path read these statics, so adapters can only be
        // created after init.
        DataManager.appContext = context;
        DataManager.dbAdapterProvider = provider;

        // "x.x" is kept when the package lookup fails.
        String version = "x.x";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Format is appName/versionName (Android release; model), for example AtlasMobile/x.x
        // (Android <release>; <model>) when the lookup failed.
        StringBuilder sb = new StringBuilder();
        sb.append(ApiConfig.appName);
        sb.append("/");
        sb.append(version);
        sb.append(" (Android ");
        sb.append(Build.VERSION.RELEASE);
        sb.append("; ");
        sb.append(Build.MODEL);
        sb.append(")");
        ApiConfig.setUserAgent(sb.toString());

        // The builder is reused, so it is emptied before each header value.
        sb.setLength(0);
        sb.append("client://");
        sb.append(ApiConfig.appName);
        ApiConfig.setReferer(sb.toString());

        sb.setLength(0);
        sb.append("android_AtlasMobile_");
        sb.append(version);
        ApiConfig.setServerName(sb.toString());

        sb.setLength(0);
        sb.append("nApps (Android ");
        sb.append(Build.VERSION.RELEASE);
        sb.append("; ");
        sb.append(Build.MODEL);
        sb.append("; ");
        sb.append(ApiConfig.appName);
        sb.append("; ");
        sb.append(version);
        sb.append(")");
        ApiConfig.setNAppsUserAgent(sb.toString());
    }

    public static interface DBAdapterProvider {
        int getDBSize();
        DBAdapter createDBAdapter(Context context, int type);
        DBAdapter getOfflineDBAdapterIfExist(Context context, int type);
        boolean isExternalMemory(int type);
        DBAdapter getExternalDBAdapter(Context context, int type);
    }

    public static interface CancelSessionRequestCreator {
        IDataObject createCancelNetworkSessionRequestWithKey(int requestKey, boolean addToNetworkQueue);
        IDataObject createCancelNetworkSessionRequestWithType(int type, boolean addToNetworkQueue);
        IDataObject createCancelAllNetworkSessionRequest();
    }

    /**
     * Only the first call allocates. Later calls keep the existing array and size and return
     * false, until closeAllDbAdapters sets it back to null.
     */
    public boolean createDbAdapters(int dbSize) {
        boolean isCreated = false;

        if (dbAdapters == null) {
            dbAdapterCount = dbSize;
            dbAdapters = new DBAdapter[dbAdapterCount];
            isCreated = true;
        } else {
            Log.e("DataManager", "mDBAdapter is not null");
        }

        return isCreated;
    }

    public void setProcessor(IDataProcess processor) {
        dataWorker.setProcessor(processor);
    }

    private void setDbAdapter(DBAdapter dbAdapter, int idx) {
        if (!Assertion.checkBoundary(idx, 0, dbAdapterCount))
            return;

        if (!Assertion.checkNotNull(dbAdapters))
            return;

        dbAdapters[idx] = dbAdapter;
    }

    public DBAdapter getDbAdapter(int idx) {
        return getDbAdapterInternal(idx, true);
    }

    /**
     * External types are closed and replaced by a fresh adapter on every call, or cleared to null
     * when storage is not mounted. Other types are created once and cached. Any exception clears
     * the slot and returns null.
     */
    private DBAdapter getDbAdapterInternal(int idx, boolean useExternalStorageWhenPossible) {
        if (!Assertion.checkNotNull(dbAdapters))
            return null;

        // idx is not range-checked here; an out-of-range value throws before the try.
        DBAdapter dbAdapter = dbAdapters[idx];
        DBAdapter newDbAdapter = null;
        try {
            if (dbAdapterProvider != null) {
                if (true == useExternalStorageWhenPossible && dbAdapterProvider.isExternalMemory(idx)) {
                    if (StorageUtil.isExternalStorageMounted()) {
                        if (dbAdapter != null) {
                            if (dbAdapter.isOpen()) {
                                dbAdapter.close();
                            }
                            dbAdapter = null;
                            dbAdapters[idx] = dbAdapter;
                        }
                        newDbAdapter = dbAdapterProvider.getExternalDBAdapter(appContext, idx);
                    } else {
                        Log.e("getDBAdapter", "not available external memory " + idx);
                        dbAdapter = null;
                        dbAdapters[idx] = dbAdapter;
                    }
                } else {
                    ensureDbAdapter(idx);
                    dbAdapter = dbAdapters[idx];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbAdapter = null;
            dbAdapters[idx] = dbAdapter;
        }

        // The new external adapter is stored only after the old one was closed without an
        // exception.
        if (newDbAdapter != null) {
            dbAdapters[idx] = newDbAdapter;
            dbAdapter = newDbAdapter;
        }
        return dbAdapter;
    }

    public void closeDbAdapter(int idx) {
        if (!Assertion.checkNotNull(dbAdapters))
            return;

        if (dbAdapters[idx] != null) {
            dbAdapters[idx].close();
            dbAdapters[idx] = null;
        }
    }

    public void closeAllDbAdapters() {
        // Closes every slot before the array is dropped. dbAdapterCount keeps its value.
        for (int i = 0; i < dbAdapterCount; i++) {
            closeDbAdapter(i);
        }

        dbAdapters = null;
    }

    /**
     * handler and what are ignored. object must be an IDataObject, or the cast throws.
     */
    public void handleResult(Handler handler, int what, Object object) {
        addDataObject((IDataObject) object);
    }

    public void addDataObject(IDataObject dataObj) {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        dataQueue.add(dataObj);
    }

    public synchronized void cancelByKey(int key) {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        // At most one queued request is removed, the data queue first. Only when neither queue
        // held the key is the running session cancelled.
        if (dataQueue.removeByKey(key)) {
            return;
        }
        if (!Assertion.checkNotNull(networkQueue))
            return;

        if (networkQueue.removeByKey(key)) {
            return;
        }

        // not queued any more, so cancel the running network session
        cancelNetworkSessionByKey(key, false);
    }

    public synchronized void removeRequest(int key) {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        if (dataQueue.removeByKey(key)) {
            return;
        }
        if (!Assertion.checkNotNull(networkQueue))
            return;

        if (networkQueue.removeByKey(key)) {
            return;
        }
    }

    public synchronized void cancelByRequestType(int type) {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        dataQueue.removeByType(type);

        if (!Assertion.checkNotNull(networkQueue))
            return;

        networkQueue.removeByType(type);

        // Running sessions of this type are cancelled even when queued ones were removed, and the
        // cancel request is added to the network queue.
        cancelNetworkSessionByType(type, true);
    }

    public synchronized void cancelAll() {
        if (!Assertion.checkNotNull(dataQueue))
            return;

        dataQueue.clear();

        if (!Assertion.checkNotNull(networkQueue))
            return;

        networkQueue.clear();

        cancelAllNetworkSessions();
    }

    private void cancelAllNetworkSessions() {
        // Without a creator only queued work is dropped; running sessions continue.
        if (cancelRequestCreator == null)
            return;

        IDataObject cancelSessionRequest = cancelRequestCreator.createCancelAllNetworkSessionRequest();
        sendToNetwork(cancelSessionRequest);
    }

    private void cancelNetworkSessionByKey(int reqKey, boolean flushOtherRequests) {
        if (cancelRequestCreator == null)
            return;

        IDataObject cancelSessionRequest = cancelRequestCreator.createCancelNetworkSessionRequestWithKey(reqKey, flushOtherRequests);
        sendToNetwork(cancelSessionRequest);
    }

    private void cancelNetworkSessionByType(int type, boolean flushOtherRequests) {
        if (cancelRequestCreator == null)
            return;

        IDataObject cancelSessionRequest = cancelRequestCreator.createCancelNetworkSessionRequestWithType(type, flushOtherRequests);
        sendToNetwork(cancelSessionRequest);
    }

    private void sendToNetwork(IDataObject dataObject) {
        Assertion.checkNotNull(dispatcher);
        dispatcher.dispatch(dataObject);
    }

    public boolean isContextNull() {
        return appContext == null;
    }

    public void release() {
        // Queued and running work is cancelled before the dispatcher is released and the adapters
        // are closed.
        cancelAll();
        releaseSessionPool();
        closeAllDbAdapters();

        // Must come before dataQueue is nulled, because stopWorker adds its marker to dataQueue.
        dataWorker.stopWorker();
        dataWorker = null;

        networkQueue = null;
        dataQueue = null;
        appContext = null;
        instance = null;
        dbAdapterProvider = null;
    }

    private void releaseSessionPool() {
        if (dispatcher != null) {
            dispatcher.release();
            dispatcher = null;
        }
    }

    /**
     * dbAdapterProvider is used without a null check, so init must have received a provider.
     */
    public void ensureDbAdapter(int dbType) {
        if (dbAdapters != null) {
            if (null == dbAdapters[dbType]) {
                setDbAdapter(dbAdapterProvider.createDBAdapter(appContext, dbType), dbType);
            }
            if (!Assertion.checkNotNull(dbAdapters[dbType])) {
                return;
            }
        }
    }

    public void setCancelSessionRequestCreator(CancelSessionRequestCreator creator) {
        cancelRequestCreator = creator;
    }
}
