// Stand-in for Realm's OrderedRealmCollection (no registry serves a JVM Realm): an ordered list of
// stored objects, as handed to RealmRecyclerViewAdapter.
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E> {
}
