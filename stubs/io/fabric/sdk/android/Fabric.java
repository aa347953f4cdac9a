// Stand-in for Fabric (no registry serves Fabric): starts the given kits for the process; nothing
// goes over the network.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class Fabric {

    private static final Map<Class<? extends Kit>, Kit> sKits = new HashMap<>();

    public static synchronized void with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
            sKits.put(kit.getClass(), kit);
        }
    }

    public static synchronized <T extends Kit> T getKit(Class<T> kitClass) {
        // This stub gives null before Fabric.with has run, unlike Fabric, which throws when it is
        // not yet initialized.
        return kitClass.cast(sKits.get(kitClass));
    }
}
