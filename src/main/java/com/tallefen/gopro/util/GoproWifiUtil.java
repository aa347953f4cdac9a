/*
 * Decides whether a Wi-Fi network belongs to a camera and connects to a camera access point.
 * connectBlind reuses a saved network whose SSID matches the access point's name. Otherwise it
 * asks for the key through GoproDialogUtil.showWpaDialog, and once the key is entered it adds a
 * WPA2 personal network and enables it. Saved networks are looked up by SSID with their quotes
 * removed, and -1 stands for no match throughout.
 */
package com.tallefen.gopro.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.tallefen.gopro.model.GoproWirelessAP;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoproWifiUtil {
    // MAC address prefixes of GoPro access points
    private static final String[] GOPRO_OUIS = new String[]{
            "D4:D9:19",
            "DA:96:85",
            "D8:96:85",
            "F4:DD:9E",
            "D6:D9:19",
            "F6:DD:9E",
    };

    public static boolean isGoproBSSID(String bssid) {
        if (bssid == null) return false;
        // Upper-casing first makes the prefix match case-insensitive, so a lower-case BSSID such
        // as "d4:d9:19:..." still matches.
        bssid = bssid.toUpperCase();
        for (String oui: GOPRO_OUIS) {
            if (bssid.startsWith(oui)) {
                return true;
            }
        }
        return false;
    }

    private static WifiConfiguration addGoproAP(GoproWirelessAP ap, String wpa) {
        WifiConfiguration wc = new WifiConfiguration();

        // WifiConfiguration expects plain-text SSID and key values wrapped in double quotes.
        wc.SSID = "\"" + ap.getName() + "\"";
        wc.preSharedKey = "\"" + wpa + "\"";
        wc.status = WifiConfiguration.Status.ENABLED;
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        // Only RSN with PSK key management is allowed, and both TKIP and CCMP ciphers are
        // accepted.
        wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

        return wc;
    }

    // adds a new network and connects to it
    public static void connectNewGoproAP(WifiManager wm, GoproWirelessAP ap, String wpa) {
        WifiConfiguration wc = addGoproAP(ap, wpa);
        int netId = wm.addNetwork(wc);
        wm.enableNetwork(netId, true /* disable other nets */);
    }

    // saved network ids by SSID, without the surrounding quotes
    private static Map<String, Integer> configuredByName(WifiManager wm) {
        Map<String, Integer> nets = new HashMap<String, Integer>();
        List<WifiConfiguration> configured = wm.getConfiguredNetworks();
        if (configured != null) {
            for (WifiConfiguration conf : configured) {
                // The regex strips one leading and one trailing quote. When two saved networks
                // share a name, the later one in the list wins.
                nets.put(conf.SSID.replaceAll("^\"|\"$", ""), conf.networkId);
            }
        }
        return nets;
    }

    // -1 when no saved network has the AP's name
    public static int getConfiguredId(WifiManager wm, GoproWirelessAP ap) {
        Integer netId = configuredByName(wm).get(ap.getName());
        return netId == null ? -1 : netId;
    }

    public static boolean isAPConfigured(WifiManager wm, GoproWirelessAP ap) {
        return GoproWifiUtil.getConfiguredId(wm, ap) != -1;
    }

    // reconnects to an existing saved network, if there is one
    public static void connectToConfigured(WifiManager wm, GoproWirelessAP ap) {
        int netId = GoproWifiUtil.getConfiguredId(wm, ap);
        if (netId != -1) {
            wm.enableNetwork(netId, true /* disable other nets */);
        }
    }

    /**
     * context must be an Activity, because showWpaDialog casts it. Cancelling the key dialog
     * leaves the Wi-Fi state untouched.
     */
    public static void connectBlind(Context context, final GoproWirelessAP gopro) {
        final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (GoproWifiUtil.isAPConfigured(wm, gopro)) {
            GoproWifiUtil.connectToConfigured(wm, gopro);
        } else {
            GoproDialogUtil.showWpaDialog(
                    context,
                    new GoproDialogUtil.WpaDialogListener() {
                        @Override
                        public void completed(String wpa) {
                            GoproWifiUtil.connectNewGoproAP(wm, gopro, wpa);
                        }

                        @Override
                        public void cancelled() { }
                    }
            );
        }
    }
}
