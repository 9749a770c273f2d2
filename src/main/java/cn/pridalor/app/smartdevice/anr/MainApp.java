package cn.pridalor.app.smartdevice.anr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityStack;
import cn.pridalor.app.smartdevice.anr.core.ext.app.AppEx;
import cn.pridalor.app.smartdevice.anr.core.ext.service.UIService;
import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.service.UpdateService;
import cn.pridalor.app.smartdevice.anr.view.guide.WelcomeAct;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 应用入口: the Application object (registered as the manifest's application) and the static
 * facade the screens use.<br>
 * initialize() creates the LogicControlCenter and binds the UI and update services;
 * releaseClearly() exits the app.
 */
public class MainApp extends AppEx {

    private static volatile MainApp s_app = null;
    private static volatile LogicControlCenter s_lcc = null;
    private static volatile UIService s_uiSvr = null;
    private static volatile UpdateService s_updateSvr = null;

    /**
     * Activities left out of page tracking: they host fragments, which FragEx tracks as pages.
     */
    private static final Set<String> s_exPages4UM = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "cn.pridalor.app.smartdevice.anr.view.MainAct",
            "cn.pridalor.app.smartdevice.anr.view.bind.BindDeviceAct",
            "cn.pridalor.app.smartdevice.anr.view.device.DeviceUpdateAct")));

    private static final ServiceConnection s_uiSvrConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof UIService.UIServiceBinder) {
                s_uiSvr = ((UIService.UIServiceBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            s_uiSvr = null;
        }
    };

    private static final ServiceConnection s_updateSvrConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof UpdateService.UpdateServiceBinder) {
                s_updateSvr = ((UpdateService.UpdateServiceBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            s_updateSvr = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        s_app = this;

        // The splash screen finishes itself shortly, so no update dialog is put on it.
        UpdateService.canNotShowUpgradeActs.add(WelcomeAct.class);
    }

    /**
     * The application; set from process start.
     */
    public static MainApp getApp() {
        return s_app;
    }

    /**
     * The logic control center; null before initialize() and after releaseClearly().
     */
    public static LogicControlCenter getLcc() {
        return s_lcc;
    }

    /**
     * The UI service; null until it is bound.
     */
    public static UIService getUISvr() {
        return s_uiSvr;
    }

    /**
     * The update service; null until it is bound.
     */
    public static UpdateService getUpdateSvr() {
        return s_updateSvr;
    }

    /**
     * Full class names of the activities left out of page tracking.
     */
    public static Set<String> getExPages4UM() {
        return s_exPages4UM;
    }

    /**
     * Creates and initializes the logic control center and binds the services. Safe from any
     * thread; later calls return true at once.
     * @return true once the logic control center is ready
     */
    public static synchronized boolean initialize() {
        if (s_lcc != null) {
            return true;
        }
        MainApp app = s_app;
        if (app == null) {
            return false;
        }
        Context ctx = app.getApplicationContext();

        new File(Config.PATH_DOWNLOAD).mkdirs();

        // Published before initialize(): the device sync thread started there reaches the drivers
        // through getLcc().
        LogicControlCenter lcc = new LogicControlCenter(ctx);
        s_lcc = lcc;
        if (!lcc.initialize()) {
            lcc.release();
            s_lcc = null;
            return false;
        }

        ctx.bindService(new Intent(ctx, UIService.class), s_uiSvrConn, Context.BIND_AUTO_CREATE);
        ctx.bindService(new Intent(ctx, UpdateService.class), s_updateSvrConn, Context.BIND_AUTO_CREATE);
        return true;
    }

    /**
     * Exits the app from any thread: finishes every activity (on the main thread), releases the
     * logic control center (this stops the device sync), unbinds the services and ends the
     * process. Under Robolectric the process is left alive.
     */
    public static void releaseClearly() {
        Runnable finishAll = new Runnable() {
            @Override
            public void run() {
                ActivityStack.finishAllActivity();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finishAll.run();
        } else {
            new Handler(Looper.getMainLooper()).post(finishAll);
        }

        synchronized (MainApp.class) {
            LogicControlCenter lcc = s_lcc;
            if (lcc != null) {
                lcc.release();

                Context ctx = s_app.getApplicationContext();
                ctx.unbindService(s_uiSvrConn);
                ctx.unbindService(s_updateSvrConn);
                s_uiSvr = null;
                s_updateSvr = null;

                s_lcc = null;
            }
        }

        if (!"robolectric".equals(Build.FINGERPRINT)) {
            Process.killProcess(Process.myPid());
        }
    }
}
