// Stand-in for Realm's RealmQuery (no registry serves a JVM Realm): conditions on the models' Java
// fields, read by reflection, over all stored rows of a class or over the rows of the results it
// was made from. equalTo(false) does not match null; isNotEmpty means non-null and non-empty.
package io.realm;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean matches(Object value);
    }

    private final Realm mRealm;
    private final Class<E> mClass;
    private final RealmQuery<E> mParent;
    private final List<Field> mFields = new ArrayList<>();
    private final List<Condition> mConditions = new ArrayList<>();
    private Field mSortField;
    private Sort mSortOrder;

    RealmQuery(Realm realm, Class<E> clazz, RealmQuery<E> parent) {
        mRealm = realm;
        mClass = clazz;
        mParent = parent;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return add(fieldName, v -> v != null);
    }

    /**
     * This stub accepts a field of any type and tests its toString(), so a number or boolean field
     * always counts as non-empty, whereas Realm throws IllegalArgumentException unless the field
     * is a String, byte array or list.
     */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        return add(fieldName, v -> v != null && !v.toString().isEmpty());
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException("Non-empty 'values' must be provided");
        }
        final Collection<String> accepted = Arrays.asList(values);
        return add(fieldName, accepted::contains);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRealm, copy(), true);
    }

    public E findFirst() {
        List<E> rows = evaluate();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public RealmResults<E> findAllSortedAsync(String fieldName, Sort sortOrder) {
        if (Looper.myLooper() == null) {
            throw new IllegalStateException("Async queries need a thread with a Looper");
        }
        RealmQuery<E> query = copy();
        query.mSortField = RealmStore.field(mClass, fieldName);
        query.mSortOrder = sortOrder;
        return new RealmResults<>(mRealm, query, false);
    }

    Class<E> getModelClass() {
        return mClass;
    }

    /**
     * Runs the query now: the parent's rows (or all stored rows) that meet every condition, sorted
     * when a sort field is set, nulls last.
     */
    List<E> evaluate() {
        List<E> rows = mParent != null ? mParent.evaluate() : mRealm.mStore.rows(mClass);
        List<E> result = new ArrayList<>();
        for (E row : rows) {
            boolean matches = true;
            for (int i = 0; i < mConditions.size() && matches; i++) {
                matches = mConditions.get(i).matches(RealmStore.read(mFields.get(i), row));
            }
            if (matches) {
                result.add(row);
            }
        }
        if (mSortField != null) {
            Comparator<E> byField = (a, b) -> compare(RealmStore.read(mSortField, a), RealmStore.read(mSortField, b));
            Collections.sort(result, byField);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        int order = ((Comparable<Object>) a).compareTo(b);
        return mSortOrder == Sort.DESCENDING ? -order : order;
    }

    private RealmQuery<E> add(String fieldName, Condition condition) {
        mFields.add(RealmStore.field(mClass, fieldName));
        mConditions.add(condition);
        return this;
    }

    private RealmQuery<E> copy() {
        RealmQuery<E> query = new RealmQuery<>(mRealm, mClass, mParent);
        query.mFields.addAll(mFields);
        query.mConditions.addAll(mConditions);
        query.mSortField = mSortField;
        query.mSortOrder = mSortOrder;
        return query;
    }
}
