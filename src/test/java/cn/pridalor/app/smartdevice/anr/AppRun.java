package cn.pridalor.app.smartdevice.anr;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import cn.pridalor.app.smartdevice.anr.core.ext.service.UIService;
import cn.pridalor.app.smartdevice.anr.service.UpdateService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric as a phone would: the system binds the app's services, the user
 * grants what the screens ask for, and each activity that the app starts is created in its turn
 * while the app's threads and the main looper run.
 */
public final class AppRun {
    private AppRun() {
    }

    /**
     * Starts the launcher activity that the manifest names and follows the app until it opens the
     * next screen (the splash screen finishes itself).
     */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication sa = shadowOf(app);
        sa.setComponentNameAndServiceForBindService(new ComponentName(app, UIService.class),
                Robolectric.buildService(UIService.class).create().get().onBind(null));
        sa.setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class),
                Robolectric.buildService(UpdateService.class).create().get().onBind(null));
        sa.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launcher);
        return open(nextStarted(20000));
    }

    /** Creates, starts and resumes the activity that an intent names. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
