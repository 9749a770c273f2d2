package cn.pridalor.app.smartdevice.anr.view.setting;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.view.MainAct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screens: the language switch reached from the drawer, the about screen with its
 * terms of service, and the language dialog of the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    @After
    public void tearDown() {
        MainApp.releaseClearly();
    }

    /** Picking each language on the language screen turns the drawer's texts into it. */
    @Test
    public void languageSwitchChangesDrawerTexts() {
        // airplane mode: the signed-in start uses the data on the phone
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        Activity main = AppRun.launchSignedIn("user@example.com", "secret1");
        assertEquals(MainAct.class, main.getClass());
        NavigationView nav = main.findViewById(R.id.nav_view);

        // rows: system, zh-CN, zh-TW, English
        String[] texts = {null, "语言 检查更新", "語言 檢查更新", "Language Check for updates"};
        for (int nRow : new int[]{1, 2, 3}) {
            nav.getMenu().performIdentifierAction(R.id.drawer_item_lang, 0);
            Intent intent = AppRun.nextStarted(2000);
            Activity lang = AppRun.open(intent);
            AppRun.tapRow((RecyclerView) lang.findViewById(R.id.recyclerView), nRow);
            lang.onBackPressed();
            shadowOf(main).receiveResult(intent, shadowOf(lang).getResultCode(), null);

            assertEquals(texts[nRow], nav.getMenu().findItem(R.id.drawer_item_lang).getTitle() + " "
                    + nav.getMenu().findItem(R.id.drawer_item_update).getTitle());
        }
    }

    /** The about screen shows the version, and its link opens the terms of service page. */
    @Test
    public void aboutShowsVersionAndOpensTerms() throws Exception {
        Activity about = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SettingAboutAct.class));
        assertTrue(AppRun.describe(about), AppRun.describe(about).contains("V1.0.9.013"));

        about.findViewById(R.id.tv2).performClick();
        Activity terms = AppRun.open(AppRun.nextStarted(2000));
        String strUrl = shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("file:///android_asset/www/TermsOfService.html", strUrl);
        try (InputStream is = terms.getAssets().open("www/TermsOfService.html")) {
            assertTrue(is.read() != -1);
        }
    }

    /** The about screen lists its four entries. */
    @Test
    public void aboutListsItsEntries() {
        Activity about = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SettingAboutAct.class));
        assertTrue(AppRun.describe(about), AppRun.describe(about).contains("| Terms of service | Features | Help | Feedback | Website"));
    }

    /** The settings list's language dialog offers English and switches to it. */
    @Test
    public void settingListSwitchesToEnglish() {
        Activity act = AppRun.open(new Intent(RuntimeEnvironment.getApplication(), SettingAct.class));
        RecyclerView rv = act.findViewById(R.id.recyclerView);
        // signed out: device label, bind, group, account label, sign in, other label, language
        rv.getChildAt(6).performClick();

        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        dlg.getListView().performItemClick(null, 3, 3);
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.waitFor(() -> ShadowToast.getLatestToast() != null, 2000);
        assertEquals("Language switched to English", ShadowToast.getTextOfLatestToast());
        assertEquals("en_US", MainApp.getLcc().getUserSharedPrefs().getLang());
    }
}
