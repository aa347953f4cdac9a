// Stands in for Media for Mobile (org.m4m, no registry serves it): a media location, a file path
// with or without "file://".
package org.m4m;

public class Uri {
    private final String mString;

    public Uri(String uri) {
        mString = uri;
    }

    public String getString() {
        return mString;
    }
}
