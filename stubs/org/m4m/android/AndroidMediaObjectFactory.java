// Stands in for Media for Mobile (org.m4m, no registry serves it): the factory of platform media
// objects; here only the EGL helper that effects take.
package org.m4m.android;

import android.content.Context;

public class AndroidMediaObjectFactory {
    private final EglUtil mEglUtil = new EglUtil();

    public AndroidMediaObjectFactory(Context context) {
    }

    public EglUtil getEglUtil() {
        return mEglUtil;
    }
}
