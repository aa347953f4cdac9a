package com.tallefen.gopro.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Which Wi-Fi networks the wizard offers: those whose BSSID has a GoPro prefix. */
public class GoproWifiUtilTest {

    @Test
    public void goproPrefixesMatchInAnyCaseAndOthersDoNot() {
        for (String bssid : new String[]{"D4:D9:19:00:00:01", "da:96:85:00:00:01", "D8:96:85:aa:bb:cc",
                "f4:dd:9e:00:00:01", "D6:D9:19:00:00:01", "F6:DD:9E:00:00:01"}) {
            assertTrue(bssid, GoproWifiUtil.isGoproBSSID(bssid));
        }
        assertFalse(GoproWifiUtil.isGoproBSSID("00:D4:D9:19:00:01"));
        assertFalse(GoproWifiUtil.isGoproBSSID("D4:D9:18:00:00:01"));
        assertFalse(GoproWifiUtil.isGoproBSSID(null));
    }
}
