// Stand-in for Realm's RealmObject (no registry serves a JVM Realm): the base of stored models. An
// object handed out by a query is the stored instance itself, so changes made to it inside a
// transaction are what later queries see.
package io.realm;

public abstract class RealmObject {

    RealmStore mStore;

    public final void deleteFromRealm() {
        if (mStore == null) {
            throw new IllegalStateException("Only objects stored in a Realm can be deleted from it");
        }
        mStore.delete(this);
    }
}
