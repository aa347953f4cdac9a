/*
 * Immutable record of one Gopro access point: two instances are equal and hash alike when their
 * BSSIDs match, while sorting orders them by signal level, weakest first.
 */
package com.tallefen.gopro.model;

import android.support.annotation.NonNull;

public class GoproWirelessAP implements Comparable<GoproWirelessAP> {
    final private String name;
    final private String bssid;
    final private int level;

    public GoproWirelessAP(String name, String bssid, int level) {
        this.name = name;
        this.bssid = bssid;
        this.level = level;
    }

    public String getName() {
        // Strips every double quote, as WifiInfo.getSSID wraps SSIDs in them; a stored "ABC" in
        // quotes yields ABC.
        return name.replace("\"", "");
    }

    public String getBSSID() {
        return bssid;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof GoproWirelessAP && this.bssid.equals(((GoproWirelessAP) object).getBSSID());
    }

    @Override
    public int hashCode() {
        return this.bssid.hashCode();
    }

    @Override
    public int compareTo(@NonNull GoproWirelessAP another) {
        // Levels 7 and 3 give 4, so the stronger one sorts after.
        return  this.level - another.getLevel();
    }
}
