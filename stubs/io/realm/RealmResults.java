// Stand-in for Realm's RealmResults (no registry serves a JVM Realm): the rows a query found, as a
// read-only list of the stored instances. Results made on a thread with a Looper are live: after
// each committed write they re-run their query on that looper and call their change listeners;
// async results start empty and unloaded and load the same way right after creation.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E extends RealmObject> extends AbstractList<E> implements OrderedRealmCollection<E> {

    private final Realm mRealm;
    private final RealmQuery<E> mQuery;
    private final Handler mHandler;
    private final List<RealmChangeListener<RealmResults<E>>> mListeners = new CopyOnWriteArrayList<>();
    private volatile List<E> mRows;
    private volatile boolean mLoaded;

    RealmResults(Realm realm, RealmQuery<E> query, boolean load) {
        mRealm = realm;
        mQuery = query;
        mRows = load ? query.evaluate() : Collections.<E>emptyList();
        mLoaded = load;
        Looper looper = Looper.myLooper();
        mHandler = looper != null ? new Handler(looper) : null;
        if (mHandler != null) {
            realm.mStore.addLiveResults(this);
            if (!load) {
                scheduleRefresh();
            }
        }
    }

    @Override
    public E get(int location) {
        // Reads the rows of the last refresh, so a commit shows only after the looper runs it;
        // Realm's own results already reflect it on the writing thread.
        return mRows.get(location);
    }

    @Override
    public int size() {
        return mRows.size();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(mRealm, mQuery.getModelClass(), mQuery);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (mHandler == null) {
            throw new IllegalStateException("Change listeners need a thread with a Looper");
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        mListeners.remove(listener);
    }

    public boolean deleteAllFromRealm() {
        mRealm.mStore.checkInTransaction();
        boolean deleted = false;
        for (E row : new ArrayList<>(mRows)) {
            // Rows deleted since the last refresh are skipped.
            if (row.mStore != null) {
                row.deleteFromRealm();
                deleted = true;
            }
        }
        mRows = Collections.emptyList();
        return deleted;
    }

    boolean isClosed() {
        return mRealm.isClosed();
    }

    void scheduleRefresh() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mRealm.isClosed()) {
                    mRows = mQuery.evaluate();
                    mLoaded = true;
                    for (RealmChangeListener<RealmResults<E>> listener : mListeners) {
                        listener.onChange(RealmResults.this);
                    }
                }
            }
        });
    }
}
