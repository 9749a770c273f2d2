package cn.pridalor.app.smartdevice.anr.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import stubs.update.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * "Check update" in the drawer against the update server stand-in on 127.0.0.1:18381, which serves
 * SmartLED/Android/versionDesc.txt and the apk it names from a folder. The app is version 13.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private UpdateServer m_server;
    private final byte[] m_apk = new byte[300 * 1024];

    /**
     * A phone's external storage stays put, while Robolectric gives each test its own: Config read
     * it once in this JVM, and the FileProvider's root must be the same folder.
     */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageDirectory(new File(Config.PATH_ROOT).getParentFile().toPath());
    }

    @After
    public void tearDown() {
        MainApp.releaseClearly();
        if (m_server != null) {
            m_server.stop();
        }
    }

    /** The same version on the server: the user is told the app is the latest. */
    @Test
    public void sameVersionIsTheLatest() throws Exception {
        Activity main = startAndServe(13, null, false);
        checkUpdate(main);
        waitForToast(R.string.cmn_upgrade_msg_latest);
        assertNull(updateDialog());
    }

    /** A newer version: it is offered, and confirming opens the installer with the downloaded apk. */
    @Test
    public void newerVersionOpensInstaller() throws Exception {
        Activity main = startAndServe(14, null, false);
        checkUpdate(main);
        AppRun.waitFor(() -> updateDialog() != null, 20000);
        AlertDialog dlg = updateDialog();
        String strMessage = ((TextView) dlg.findViewById(android.R.id.message)).getText().toString();
        assertTrue(strMessage, strMessage.startsWith("Version: 1.0.14 (14)\nSize: 300KB"));

        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent installer = AppRun.nextStarted(2000);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        File apk = new File(Config.PATH_DOWNLOAD + "SmartLED-14.apk");
        assertEquals(FileProvider.getUriForFile(main, "cn.pridalor.app.smartdevice.anr.fileProvider", apk),
                installer.getData());
        assertArrayEquals(m_apk, Files.readAllBytes(apk.toPath()));
    }

    /** A forced update that the user refuses ends the app. */
    @Test
    public void refusedForcedUpdateEndsTheApp() throws Exception {
        Activity main = startAndServe(14, null, true);
        checkUpdate(main);
        AppRun.waitFor(() -> updateDialog() != null, 20000);
        updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertNull(MainApp.getLcc());
        assertTrue(main.isFinishing());
    }

    /** No version description on the server: the check fails and says so. */
    @Test
    public void missingDescriptionFailsTheCheck() throws Exception {
        Activity main = startAndServe(0, null, false);
        checkUpdate(main);
        waitForToast(R.string.cmn_upgrade_msg_checkFailure);
    }

    /** An apk that does not match the MD5 of its description is refused: no offer, a failed check. */
    @Test
    public void damagedApkIsRefused() throws Exception {
        Activity main = startAndServe(14, "0123456789abcdef0123456789abcdef", false);
        checkUpdate(main);
        waitForToast(R.string.cmn_upgrade_msg_checkFailure);
        assertNull(updateDialog());
    }

    /**
     * Starts the app for a signed-in user, then serves version nVerCode (none when 0) with an apk
     * whose MD5 is given as strMD5 (its real one when null), forced or not.
     */
    private Activity startAndServe(int nVerCode, String strMD5, boolean bForce) throws Exception {
        Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 1);
        Activity main = AppRun.launchSignedIn("user@example.com", "secret1");

        File dir = m_tmp.newFolder("SmartLED", "Android");
        if (nVerCode > 0) {
            new Random(nVerCode).nextBytes(m_apk);
            String strName = "SmartLED-" + nVerCode + ".apk";
            Files.write(new File(dir, strName).toPath(), m_apk);
            if (strMD5 == null) {
                strMD5 = hex(MessageDigest.getInstance("MD5").digest(m_apk));
            }
            String strDesc = "{\"fileName\":\"" + strName + "\",\"fileMD5\":\"" + strMD5 + "\",\"verCode\":" + nVerCode
                    + ",\"force\":" + bForce + ",\"verName\":\"1.0." + nVerCode + "\",\"fileSize\":" + m_apk.length
                    + ",\"time\":\"2019-06-01\",\"content\":\"修复问题\",\"content-en\":\"Fixes\"}";
            Files.write(new File(dir, "versionDesc.txt").toPath(), strDesc.getBytes(StandardCharsets.UTF_8));
        }
        m_server = new UpdateServer(18381, m_tmp.getRoot().getPath());
        // another run on this machine may hold the port for a while
        for (int i = 0; ; ++i) {
            try {
                m_server.start();
                break;
            } catch (BindException e) {
                if (i == 30) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        return main;
    }

    /** The drawer's "check update" item. */
    private static void checkUpdate(Activity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.drawer_item_update, 0);
    }

    /** The update dialog, once shown (other screens show their own working dialogs). */
    private static AlertDialog updateDialog() {
        for (Dialog dlg : ShadowDialog.getShownDialogs()) {
            if (dlg instanceof AlertDialog) {
                return (AlertDialog) dlg;
            }
        }
        return null;
    }

    private static void waitForToast(int nResId) {
        String strText = RuntimeEnvironment.getApplication().getString(nResId);
        AppRun.waitFor(() -> strText.equals(ShadowToast.getTextOfLatestToast()), 20000);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
