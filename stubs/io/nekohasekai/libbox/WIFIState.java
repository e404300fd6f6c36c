// Stand-in for libbox's WIFIState (the core is not served): the Wi-Fi the platform is on.
package io.nekohasekai.libbox;

public final class WIFIState {
    final String ssid, bssid;

    public WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }

    public String getSSID() {
        return ssid;
    }

    public String getBSSID() {
        return bssid;
    }
}
