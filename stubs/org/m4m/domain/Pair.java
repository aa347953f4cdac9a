// Stands in for Media for Mobile (org.m4m, no registry serves it): two values, left and right.
package org.m4m.domain;

public class Pair<L, R> {
    public final L left;
    public final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }
}
