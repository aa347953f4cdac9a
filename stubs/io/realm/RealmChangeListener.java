// Stand-in for Realm's RealmChangeListener (no registry serves a JVM Realm): called on the looper
// of the results' thread when they have loaded and after each committed write.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T element);
}
