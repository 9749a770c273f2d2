package cn.pridalor.app.smartdevice.anr.view;

import android.app.Activity;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.view.bind.BindDeviceAct;
import cn.pridalor.app.smartdevice.anr.view.device.DevicePhysicsSwitchAct1;
import cn.pridalor.app.smartdevice.anr.view.group.GroupManagerAct;
import cn.pridalor.app.smartdevice.anr.view.setting.SettingAboutAct;
import cn.pridalor.app.smartdevice.anr.view.setting.SettingLanguageAct;
import cn.pridalor.app.smartdevice.anr.view.setting.account.AccManagerAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen of a signed-in user: the scenes page with the preset scenes of the device core,
 * the devices page, and the screens that the drawer opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @After
    public void tearDown() {
        MainApp.releaseClearly();
    }

    /** A signed-in user starts the app in airplane mode: the start uses the data on the phone. */
    private static Activity startSignedIn() {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        return AppRun.launchSignedIn("user@example.com", "secret1");
    }

    private static String className(Activity act) {
        return shadowOf(act.getApplication()).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void signedInStartShowsPresetScenes() {
        Activity act = startSignedIn();
        assertEquals(MainAct.class, act.getClass());
        RecyclerView scenes = MainFrag1.getInstance().getContentView().findViewById(R.id.recyclerView);
        AppRun.waitFor(() -> scenes.getChildCount() == 3, 10000);
        String strScreen = AppRun.describe(act);
        assertEquals(act.getString(R.string.main_frag1_title), ((TextView) act.findViewById(R.id.title)).getText().toString());
        assertTrue(strScreen, strScreen.contains("| Go home ") && strScreen.contains("| Go out ") && strScreen.contains("| Rest "));
    }

    @Test
    public void drawerSwitchesPagesAndOpensScreens() {
        Activity act = startSignedIn();
        NavigationView nav = act.findViewById(R.id.nav_view);

        // The devices page: no lamp yet, so it offers to bind one.
        nav.getMenu().performIdentifierAction(R.id.drawer_item_device, 0);
        String strBind = act.getString(R.string.main_frag2_widget_bindDevice);
        AppRun.waitFor(() -> AppRun.describe(act).contains(strBind), 10000);
        assertEquals(act.getString(R.string.main_frag2_title), ((TextView) act.findViewById(R.id.title)).getText().toString());
        MainFrag2.getInstance().getContentView().findViewById(R.id.emptyView).performClick();
        assertEquals(BindDeviceAct.class.getName(), className(act));

        int[] items = {R.id.drawer_item_bind, R.id.drawer_item_group, R.id.drawer_item_switch,
                R.id.drawer_item_lang, R.id.drawer_item_about};
        Class<?>[] screens = {BindDeviceAct.class, GroupManagerAct.class, DevicePhysicsSwitchAct1.class,
                SettingLanguageAct.class, SettingAboutAct.class};
        for (int i = 0; i < items.length; ++i) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), className(act));
        }

        // Check update stays on the main screen and says that it looks for a new version.
        nav.getMenu().performIdentifierAction(R.id.drawer_item_update, 0);
        AppRun.waitFor(() -> ShadowToast.showedToast(act.getString(R.string.cmn_upgrade_msg_tryCheck)), 10000);
        assertNull(shadowOf(act.getApplication()).getNextStartedActivity());

        // The drawer header of a signed-in user opens the account.
        nav.getHeaderView(0).performClick();
        assertEquals(AccManagerAct.class.getName(), className(act));
    }
}
