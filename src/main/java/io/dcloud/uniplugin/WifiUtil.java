package io.dcloud.uniplugin;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * The phone's current Wi-Fi connection, read and dropped through WifiManager.
 */
public class WifiUtil {

    public static WifiManager getWifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The SSID without the quotes Android puts around it, e.g. "dev" becomes dev.
     */
    public static String getWifiSSID(Context context) {
        WifiInfo info = getWifiManager(context).getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Forgets the current network, then disconnects from it.
     */
    public static void disconnectCurrentWifi(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
            wifiManager.removeNetwork(info.getNetworkId());
        }
        wifiManager.disconnect();
    }
}
