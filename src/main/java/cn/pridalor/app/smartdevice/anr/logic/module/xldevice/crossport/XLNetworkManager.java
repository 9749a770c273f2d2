package cn.pridalor.app.smartdevice.anr.logic.module.xldevice.crossport;

import android.content.Context;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;

/**
 * 网络访问.<br>
 */
public class XLNetworkManager {
    /**
     * Captured once per instance from the application context, which outlives any single activity.
     */
    private Context m_ctx = MainApp.getApp().getApplicationContext();   // 全局操作句柄

    /**
     * @return 是否处于飞行模式
     */
    public boolean isAirplane() {
        // Each call fetches the network driver anew through MainApp, so nothing here is cached
        // between calls.
        return MainApp.getLcc().getNetworkDriver().isAirplane(m_ctx);
    }
    
    /**
     * @return 是否连接互联网
     */
    public boolean isConnected() {
        return MainApp.getLcc().getNetworkDriver().isConnected(m_ctx);
    }

    /**
     * @return 设备的WiFi功能是否可用
     */
    public boolean isWiFiEnabled() {
        return MainApp.getLcc().getNetworkDriver().isWiFiEnabled(m_ctx);
    }

    /**
     * @return 设备是否连接到无线网络上
     */
    public boolean isWiFiConnected() {
        return MainApp.getLcc().getNetworkDriver().isWiFiConnected(m_ctx);
    }

    /**
     * @return 设备的GPRS功能是否可用
     */
    public boolean isGPRSEnabled() {
        return MainApp.getLcc().getNetworkDriver().isGPRSEnabled(m_ctx);
    }

    /**
     * @return 设备是否通过GPRS上网
     */
    public boolean isGPRSConnected() {
        return MainApp.getLcc().getNetworkDriver().isGPRSConnected(m_ctx);
    }

    /**
     * @return the Wi-Fi network the phone is on (ssid without quotes, bssid, the phone's mac...),
     *         or null when it is on none
     */
    public WiFiInfo getWiFiInfo() {
        if (!isWiFiConnected()) {
            return null;
        }
        WiFiInfo wifiInfo = new WiFiInfo();
        return new WiFiManager(m_ctx).getCurrentWiFiInfo(wifiInfo) ? wifiInfo : null;
    }

}
