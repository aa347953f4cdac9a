// Stand-in for Realm's Realm (no registry serves a JVM Realm): an instance opens the in-memory
// store named by the default configuration. The data lives as long as the Application passed to
// init: init with another Application (a new process) starts with empty stores. Writes happen
// between beginTransaction and commitTransaction; there is no rollback, so close() inside a
// transaction publishes what was written so far.
package io.realm;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Realm {

    private static Context sContext;
    private static RealmConfiguration sDefaultConfiguration;
    private static final Map<String, RealmStore> sStores = new HashMap<>();

    final RealmStore mStore;
    private boolean mInTransaction;
    private volatile boolean mClosed;

    private Realm(RealmStore store) {
        mStore = store;
    }

    public static synchronized void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required");
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext != sContext) {
            sContext = appContext;
            sDefaultConfiguration = null;
            sStores.clear();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        sDefaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (sContext == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method");
        }
        if (sDefaultConfiguration == null) {
            sDefaultConfiguration = new RealmConfiguration.Builder().build();
        }
        RealmStore store = sStores.get(sDefaultConfiguration.mName);
        if (store == null) {
            store = new RealmStore(sDefaultConfiguration.mSchemaVersion);
            sStores.put(sDefaultConfiguration.mName, store);
        } else if (store.mSchemaVersion != sDefaultConfiguration.mSchemaVersion) {
            throw new IllegalStateException("Realm '" + sDefaultConfiguration.mName + "' is at schema version "
                    + store.mSchemaVersion + ", not " + sDefaultConfiguration.mSchemaVersion + ": a migration is needed");
        }
        // Each call builds a new instance over the shared store, whereas the Realm library hands
        // back one reference-counted instance per thread and configuration; here, closing one
        // instance leaves every other instance open.
        return new Realm(store);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz, null);
    }

    public void beginTransaction() {
        checkOpen();
        mStore.lockForWrite();
        mInTransaction = true;
    }

    public void commitTransaction() {
        checkOpen();
        if (!mInTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
        mInTransaction = false;
        mStore.unlockAfterWrite();
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm");
        }
        return mStore.copyOrUpdate(object);
    }

    public void close() {
        if (!mClosed) {
            mClosed = true;
            if (mInTransaction) {
                mInTransaction = false;
                mStore.unlockAfterWrite();
            }
        }
    }

    boolean isClosed() {
        return mClosed;
    }

    private void checkOpen() {
        if (mClosed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }
}
