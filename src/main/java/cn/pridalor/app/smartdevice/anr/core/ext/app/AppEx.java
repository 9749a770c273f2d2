/*
 * Application subclass whose creation hook only runs the base Application setup.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.app;

import android.app.Application;

/**
 * @brief 全局 Application 对象
 */
public class AppEx extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
