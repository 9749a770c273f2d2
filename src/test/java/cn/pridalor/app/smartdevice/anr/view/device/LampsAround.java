package cn.pridalor.app.smartdevice.anr.view.device;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import stubs.lamp.Lamp;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone among lamp stand-ins, for the tests of the lamp screens: lamps on 127.0.0.11... that
 * are on the router "Home", the phone on the same Wi-Fi, and the user's hand on the screens.
 */
public final class LampsAround {
    public static final String ROUTER = "Home";
    public static final String ROUTER_PASSWORD = "secret123";

    private LampsAround() {
    }

    /**
     * One lamp per name, at 127.0.0.11, .12 ... (MAC aa:bb:cc:00:00:11 ...), on the router, and the
     * core's lamp addresses set to them.
     */
    public static Lamp[] start(String... names) {
        return start(11, names);
    }

    /** The same from 127.0.0.nFirst (MAC aa:bb:cc:00:00:nFirst), for a test class of its own. */
    public static Lamp[] start(int nFirst, String... names) {
        Lamp[] lamps = new Lamp[names.length];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; ++i) {
            String strAddress = "127.0.0." + (nFirst + i);
            lamps[i] = new Lamp(strAddress, "aa:bb:cc:00:00:" + (nFirst + i), names[i]).router(ROUTER, ROUTER_PASSWORD, true);
            try {
                start(lamps[i]);
            } catch (AssertionError e) {
                stop(java.util.Arrays.copyOf(lamps, i));
                throw e;
            }
            sb.append(i > 0 ? "," : "").append(strAddress);
        }
        Config.LAMP_ADDRESSES = sb.toString();
        return lamps;
    }

    /**
     * Starts (or starts again) a lamp; another test run on this machine may hold its address for a
     * while, so it waits for it (up to 2 minutes).
     */
    public static void start(Lamp lamp) {
        try {
            AppRun.startWhenFree(lamp::start);
        } catch (Exception e) {
            throw new AssertionError("a lamp cannot start", e);
        }
    }

    public static void stop(Lamp[] lamps) {
        if (lamps != null) {
            for (Lamp lamp : lamps) {
                if (lamp != null) {
                    lamp.stop();
                }
            }
        }
    }

    /**
     * A signed-in user (one of its own: the phone's files outlive a test) starts the app on the
     * lamps' Wi-Fi (airplane mode, so the start uses the data on the phone) and opens the devices
     * page; returns once the named lamps are listed.
     */
    public static Activity devicesPage(String... names) {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        AppRun.wifiConnected(ROUTER, "02:5e:00:00:00:01");
        Activity main = AppRun.launchSignedIn("lamps" + System.nanoTime() + "@example.com", "secret1");
        if (main.findViewById(R.id.nav_view) == null) {
            throw new AssertionError("the start reached " + AppRun.describe(main));
        }
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.drawer_item_device, 0);
        for (String strName : names) {
            AppRun.waitFor(() -> row(main, strName) != null, 8000);
        }
        return main;
    }

    /**
     * Ends the screens as the system ends them when the app goes (their fragments, kept in
     * statics, are let go), then the app, then the lamps.
     */
    public static void close(Lamp[] lamps, Activity... acts) {
        for (Activity act : acts) {
            if (act != null && !act.isDestroyed()) {
                new Instrumentation().callActivityOnDestroy(act);
            }
        }
        MainApp.releaseClearly();
        stop(lamps);
    }

    /**
     * The list row (a child of a RecyclerView) that shows the text, or null.
     */
    public static View row(Activity act, String strText) {
        return row(act.getWindow().getDecorView(), strText);
    }

    public static View row(View root, String strText) {
        TextView tv = findText(root, strText);
        View view = tv;
        while (view != null && !(view.getParent() instanceof RecyclerView)) {
            view = (view.getParent() instanceof View) ? (View) view.getParent() : null;
        }
        return view;
    }

    /** The shown TextView with exactly that text, or null. */
    public static TextView findText(View view, String strText) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && strText.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                TextView tv = findText(group.getChildAt(i), strText);
                if (tv != null) {
                    return tv;
                }
            }
        }
        return null;
    }

    /** The user drags a seek bar to nProgress and lets go. */
    public static void seek(SeekBar sb, int nProgress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(sb).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(sb);
        sb.setProgress(nProgress);
        listener.onStopTrackingTouch(sb);
    }

    /** The user pulls the list down to refresh it. */
    public static void pull(SwipeRefreshLayout srl) throws Exception {
        Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
        field.setAccessible(true);
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) field.get(srl)).onRefresh();
    }

    /** The dialog shown last, once it is showing. */
    public static Dialog dialog() {
        AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
        return ShadowDialog.getLatestDialog();
    }

    /** The lamp of that name on the phone (in any group), or null. */
    public static DeviceNode lamp(String strName) {
        for (DeviceNode group : MainApp.getLcc().getDeviceMgr().getDeviceNodes()) {
            for (DeviceNode child : group.getChildren()) {
                if (strName.equals(child.getShowName())) {
                    return child;
                }
            }
        }
        return null;
    }

    /** The first list inside a view (a dialog's choices), or null. */
    public static RecyclerView list(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                RecyclerView rv = list(((ViewGroup) view).getChildAt(i));
                if (rv != null) {
                    return rv;
                }
            }
        }
        return null;
    }

    /** Waits for the app to say that (its latest toast). */
    public static void toast(String strText) {
        AppRun.waitFor(() -> strText.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }
}
