// Stand-in for the storage behind Realm (no registry serves a JVM Realm): one in-memory set of
// tables per configuration name, shared by every Realm instance of that name in the process.
// Writes take the store's lock (beginTransaction to commitTransaction); a commit re-runs the live
// RealmResults of open Realm instances on their own looper.
package io.realm;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

class RealmStore {

    final long mSchemaVersion;
    private final Map<Class<?>, List<RealmObject>> mTables = new HashMap<>();
    private final List<WeakReference<RealmResults<?>>> mLiveResults = new ArrayList<>();
    private final ReentrantLock mWriteLock = new ReentrantLock();

    RealmStore(long schemaVersion) {
        mSchemaVersion = schemaVersion;
    }

    void lockForWrite() {
        if (mWriteLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        mWriteLock.lock();
    }

    void unlockAfterWrite() {
        mWriteLock.unlock();
        List<RealmResults<?>> live = new ArrayList<>();
        synchronized (this) {
            for (Iterator<WeakReference<RealmResults<?>>> it = mLiveResults.iterator(); it.hasNext(); ) {
                RealmResults<?> results = it.next().get();
                if (results == null || results.isClosed()) {
                    it.remove();
                } else {
                    live.add(results);
                }
            }
        }
        for (RealmResults<?> results : live) {
            results.scheduleRefresh();
        }
    }

    void checkInTransaction() {
        if (!mWriteLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    synchronized void addLiveResults(RealmResults<?> results) {
        mLiveResults.add(new WeakReference<RealmResults<?>>(results));
    }

    synchronized <E extends RealmObject> List<E> rows(Class<E> clazz) {
        List<E> rows = new ArrayList<>();
        List<RealmObject> table = mTables.get(clazz);
        if (table != null) {
            for (RealmObject row : table) {
                rows.add(clazz.cast(row));
            }
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    <E extends RealmObject> E copyOrUpdate(E object) {
        checkInTransaction();
        if (object.mStore == this) {
            return object;
        }
        Class<E> clazz = (Class<E>) object.getClass();
        List<Field> fields = fields(clazz);
        Field key = null;
        for (Field field : fields) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                key = field;
            }
            if (field.isAnnotationPresent(Required.class) && read(field, object) == null) {
                throw new IllegalArgumentException("Field '" + field.getName() + "' of "
                        + clazz.getSimpleName() + " does not support null values");
            }
        }
        if (key == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key defined");
        }
        synchronized (this) {
            List<RealmObject> table = mTables.get(clazz);
            if (table == null) {
                table = new ArrayList<>();
                mTables.put(clazz, table);
            }
            E stored = null;
            for (RealmObject row : table) {
                if (Objects.equals(read(key, row), read(key, object))) {
                    stored = (E) row;
                }
            }
            if (stored == null) {
                try {
                    java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    stored = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(clazz.getSimpleName() + " needs a no-argument constructor", e);
                }
                stored.mStore = this;
                table.add(stored);
            }
            // Field values are copied shallowly: a field that refers to another RealmObject or a
            // list keeps the caller's instances, whereas Realm copies or updates such linked
            // objects in the Realm as well.
            for (Field field : fields) {
                try {
                    field.set(stored, field.get(object));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
            // The stored instance itself is returned, so assigning its fields later, even outside
            // a transaction, changes the stored data without error; Realm throws
            // IllegalStateException for a write to a managed object outside a transaction.
            return stored;
        }
    }

    void delete(RealmObject object) {
        checkInTransaction();
        synchronized (this) {
            List<RealmObject> table = mTables.get(object.getClass());
            if (table != null) {
                // Rows are removed by identity: models may define equals over their fields.
                for (Iterator<RealmObject> it = table.iterator(); it.hasNext(); ) {
                    if (it.next() == object) {
                        it.remove();
                    }
                }
            }
            // Afterwards the instance's fields stay readable with their last values, whereas Realm
            // throws IllegalStateException when any field of a deleted object is read.
            object.mStore = null;
        }
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' does not exist in class "
                + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
