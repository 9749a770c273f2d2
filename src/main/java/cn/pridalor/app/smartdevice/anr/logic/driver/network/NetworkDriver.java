/*
 * Answers yes/no questions about the device's network state through Android system services, and
 * carries a lifecycle flag for the driver framework. The questions cover airplane mode, an active
 * connection, internet reachability, and the Wi-Fi and mobile-data switches and links. Each query
 * takes a Context per call, keeps no state, and turns any exception into false, so false means
 * either no or could not tell. isReachable builds on isConnected, and isWiFiLAN builds on the two
 * Wi-Fi checks. None of the queries reads the initialized flag, so they work whether or not
 * initialize has run.
 */
package cn.pridalor.app.smartdevice.anr.logic.driver.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.BaseDriver;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 只描述网络连接状态,不进行协议协商
 */
public class NetworkDriver extends BaseDriver {
    private boolean         m_bIsInitialized = false; // 是否已经初始化

    public NetworkDriver(LogicControlCenter lcc) {
        super(lcc);
    }

    @Override
    public boolean initialize() {
        // Nothing is set up beyond the flag, so initialize and release always return true and may
        // be called repeatedly in any order.
        m_bIsInitialized = true;
        return true;
    }

    @Override
    public boolean release() {
        m_bIsInitialized = false;
        return true;
    }

    @Override
    public boolean isInitialized() {
        return m_bIsInitialized;
    }

    //飞行模式的开启和关闭
    public boolean isAirplane(Context context) {
        boolean bRet = false;
        try {
            // Reads the global airplane-mode key through Settings.System. The default 0 covers a
            // missing entry, and only the value 1 counts as on.
            int nVal = Settings.System.getInt(context.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
            bRet = (nVal == 1);
        } catch (Exception e) {
        }
        return bRet;
    }

    //当前是否有已连接的网络
    public boolean isConnected(Context context) {
        boolean bRet = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info != null) {
                    // Only State.CONNECTED counts. A network still CONNECTING, or no active
                    // network at all (null), gives false.
                    bRet = (info.getState() == NetworkInfo.State.CONNECTED);
                }
            }
        } catch(Exception e) {
        }
        return bRet;
    }

    //网络已连接且能访问外网
    public boolean isReachable(Context context) {
        boolean bRet = false;
        if (isConnected(context)) {
            try {
                // A connection alone does not prove internet access, so a real HTTP request for
                // this page is tried. Opening and closing the stream is enough, and no body is
                // read.
                final URL url = new URL("http://www.baidu.com/");
                Callable<Boolean> task = new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        try {
                            InputStream is = url.openStream();
                            is.close();
                            return true;
                        } catch (Exception e) {
                            return false;
                        }
                    }
                };
                // The fetch runs on the cached thread pool of the LogicControlCenter held by
                // MainApp, while the calling thread waits on the Future.
                Future<Boolean> future = MainApp.getLcc().getCachedThreadPool().submit(task);
                // Blocks the caller for up to 2000 ms. A timeout, an interruption or a failed
                // fetch all end in the catch and leave false, so a stream that would open after 3
                // s still yields false.
                bRet = future.get(2000, TimeUnit.MILLISECONDS);
            }catch(Exception e) {
            }
        }
        return bRet;
    }

    //WiFi是否是局域网
    public boolean isWiFiLAN(Context context) {
        boolean bRet = false;
        // Both Wi-Fi checks must pass before the gateway is read. If either is false the lookup is
        // skipped and false is returned.
        if (isWiFiEnabled(context) && isWiFiConnected(context)) {// 得到网关IP
            WiFiInfo wifiInfo = new WiFiInfo();
            WiFiManager wifiMgr = new WiFiManager(context);
            wifiMgr.getCurrentWiFiInfo(wifiInfo);
            if (wifiInfo.gateway != null && wifiInfo.gateway.startsWith("10.")) {
                bRet = true;
            }
        }
        return bRet;
    }

    //WiFi的开关是否打开
    public boolean isWiFiEnabled(Context context) {
        boolean bRet = false;
        try {
            WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // If the Wi-Fi service is unavailable, wifiMgr is null, the NullPointerException is
            // caught, and false is returned.
            bRet = wifiMgr.isWifiEnabled();
        }catch(Exception e) {
        }
        return bRet;
    }

    //WiFi是否连接成功
    public boolean isWiFiConnected(Context context) {
        boolean bRet = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // getNetworkInfo returns null when the device has no Wi-Fi, which is treated as
                // not connected.
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (info != null) {
                    bRet = (info.getState() == NetworkInfo.State.CONNECTED);
                }
            }
        } catch(Exception e) {
        }
        return bRet;
    }
    //无线数据网开关是否打开
    public boolean isGPRSEnabled(Context context) {
        boolean bRet = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // getMobileDataEnabled is called by reflection. If it is not declared on this
                // ConnectivityManager class, the NoSuchMethodException is caught and false is
                // returned.
                Method method = cm.getClass().getDeclaredMethod("getMobileDataEnabled");
                if (method != null) {
                    method.setAccessible(true);
                    // If invoke returned null, the cast to Boolean would fail when unboxed; that
                    // exception is caught too, so the result stays false.
                    bRet = (Boolean)method.invoke(cm);
                }
            }
        }catch(Exception e) {
        }
        return bRet;
    }

    //无线数据网是否连接成功
    public boolean isGPRSConnected(Context context) {
        boolean bRet = false;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                // Same test as isWiFiConnected but for TYPE_MOBILE. A device without a mobile
                // network gets null and so false.
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (info != null) {
                    bRet = (info.getState() == NetworkInfo.State.CONNECTED);
                }
            }
        } catch(Exception e) {
        }
        return bRet;
    }
}
