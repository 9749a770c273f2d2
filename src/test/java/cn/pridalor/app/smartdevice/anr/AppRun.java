package cn.pridalor.app.smartdevice.anr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.pridalor.app.smartdevice.anr.core.ext.service.UIService;
import cn.pridalor.app.smartdevice.anr.logic.data.UserSharedPrefs;
import cn.pridalor.app.smartdevice.anr.service.UpdateService;

import stubs.time.TimeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a phone would: the system binds the app's services, the user
 * grants what the screens ask for, and each activity that the app starts is created in its turn
 * while the app's threads and the main looper run.
 */
public final class AppRun {
    /** The services that the last launch created, as the system would have. */
    private static final List<ServiceController<?>> s_services = new ArrayList<>();
    /** The activities open() made in this launch, for endFinished(). */
    private static final List<ActivityController<? extends Activity>> s_acts = new ArrayList<>();

    private AppRun() {
    }

    /**
     * Starts the launcher activity that the manifest names and follows the app until it opens the
     * next screen (the splash screen finishes itself).
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication sa = shadowOf(app);
        // The services of an earlier launch end first (the system ends them once the app is gone),
        // so their threads do not outlive that run.
        for (ServiceController<?> sc : s_services) {
            sc.destroy();
        }
        s_services.clear();
        // A launch on a phone starts a new process: the main screen's fragments, kept in statics,
        // start afresh (an earlier run's still belong to that run's screen).
        for (String strFrag : new String[]{"cn.pridalor.app.smartdevice.anr.view.MainFrag1",
                "cn.pridalor.app.smartdevice.anr.view.MainFrag2"}) {
            try {
                java.lang.reflect.Field field = Class.forName(strFrag).getDeclaredField("m_instance");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        s_acts.clear();
        s_services.add(Robolectric.buildService(UIService.class).create());
        s_services.add(Robolectric.buildService(UpdateService.class).create());
        // Per intent: the plain default holds one binder, which every bind would then receive.
        sa.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UIService.class), new ComponentName(app, UIService.class),
                s_services.get(0).get().onBind(null));
        sa.setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UpdateService.class), new ComponentName(app, UpdateService.class),
                s_services.get(1).get().onBind(null));
        sa.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        return open(nextStarted(20000));
    }

    /**
     * Starts the app for a user who signed in on this phone before (the sign-in screen leaves the
     * same marks in the user's preferences).
     */
    public static Activity launchSignedIn(String strUsername, String strPassword) {
        UserSharedPrefs usp = new UserSharedPrefs(RuntimeEnvironment.getApplication());
        usp.setUsername(strUsername);
        usp.setPassword(strPassword);
        usp.setSignIn(true);
        return launch();
    }

    /**
     * The phone is on the Wi-Fi network strSsid (access point strBssid), as a phone reports it:
     * the connectivity and Wi-Fi services say so, and the network-state broadcast goes out to the
     * receivers registered now (not sticky: Robolectric would hand a sticky one to a receiver inside
     * registerReceiver, where a phone posts it for later).
     */
    public static void wifiConnected(String strSsid, String strBssid) {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        WifiManager wm = app.getSystemService(WifiManager.class);
        wm.setWifiEnabled(true);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID(strSsid);
        shadowOf(wifiInfo).setBSSID(strBssid);
        shadowOf(wm).setConnectionInfo(wifiInfo);
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
        app.sendBroadcast(intent);
    }

    /** Creates, starts and resumes the activity that an intent names. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent).setup();
            s_acts.add(ctl);
            return ctl.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Ends each activity open() made that has finished since, as the system does once it finishes
     * (after the main thread has handled what was posted to it before).
     */
    public static void endFinished() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Iterator<ActivityController<? extends Activity>> it = s_acts.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> ctl = it.next();
            if (ctl.get().isFinishing()) {
                ctl.pause().stop().destroy();
                it.remove();
            }
        }
    }

    /** A stand-in's start. */
    public interface Start {
        void run() throws IOException;
    }

    /** Starts a stand-in, waiting while another run on this machine holds its port. */
    public static void startWhenFree(Start start) throws Exception {
        for (long lEnd = System.currentTimeMillis() + 120000; ; Thread.sleep(1000)) {
            try {
                start.run();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > lEnd) {
                    throw e;
                }
            }
        }
    }

    /**
     * The time server's stand-in for a test class ({@code @ClassRule}), as a phone on the home
     * Wi-Fi reaches it. Without it each time stamp of the app waits 2 s for a reply that does not
     * come, one after another under the time driver's lock, and the sync's lock attempts take
     * their turns before the job's own.
     */
    public static ExternalResource timeServer() {
        TimeServer time = new TimeServer(TimeServer.PORT, 0);
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                startWhenFree(time::start);
            }

            @Override
            protected void after() {
                time.stop();
            }
        };
    }

    /** Lets the app run until it starts an activity, and returns its intent. */
    public static Intent nextStarted(long lTimeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null, lTimeoutMs);
        return intent[0];
    }

    /** Lets the app's threads and main looper run until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long lTimeoutMs) {
        long lEnd = System.currentTimeMillis() + lTimeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > lEnd) {
                throw new AssertionError("timed out waiting for the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * A tap on a list row, as the finger gives it. First the app's clock moves on, as between a
     * finger lifted and put down again: the list's gesture detector takes a second tap within 300 ms
     * as a double tap, and a screen drops a touch within 500 ms of its last.
     */
    public static void tapRow(RecyclerView rv, int nPos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        View row = rv.getChildAt(nPos);
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The screen as a user reads it: the activity, then each shown text. */
    public static String describe(Activity act) {
        StringBuilder sb = new StringBuilder(act.getClass().getSimpleName());
        describe(act.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void describe(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                sb.append(" | ").append(text);
            } else if (hint != null && hint.length() > 0) {
                sb.append(" | [").append(hint).append(']');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                describe(group.getChildAt(i), sb);
            }
        }
    }
}
