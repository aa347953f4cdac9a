// Stand-in for Realm's Sort (no registry serves a JVM Realm): the order of a sorted query.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
