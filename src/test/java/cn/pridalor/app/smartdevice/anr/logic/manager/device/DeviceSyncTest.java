package cn.pridalor.app.smartdevice.anr.logic.manager.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.pridalor.app.smartdevice.anr.AppRun;
import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;
import cn.pridalor.app.smartdevice.anr.core.utils.FileUtils;
import cn.pridalor.app.smartdevice.anr.core.utils.ZipUtils;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.driver.lock.LockDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import stubs.lock.LockServer;
import stubs.oss.OssServer;
import stubs.time.TimeServer;

/**
 * Two phones of one user against the object storage, lock and time stand-ins. The app keeps one
 * folder per user, so the phones take turns in one process: the app exits, the other phone's copy
 * of the user's folder comes in, and the app starts again signed in as the same user.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {
    private static final String USER = "sync@example.com";

    @Rule
    public TemporaryFolder m_tmp = new TemporaryFolder();

    private OssServer m_oss;
    private LockServer m_lock;
    private TimeServer m_time;
    private File m_phones;
    private String m_strPhone = null;

    @Before
    public void setUp() throws Exception {
        m_phones = new File(new File(Config.PATH_ROOT).getParentFile(), "phones");
        FileUtils.removePath(m_phones.getPath());
        m_phones.mkdirs();
        // The user's folder of the phone last run in an earlier test is gone too.
        FileUtils.removePath(String.format(Config.PATH_USER_LOCAL, AlgoMD5.getMD54String(USER)));
        int nOssPort = Integer.parseInt(Config.HOST_OSS_SVR.substring(Config.HOST_OSS_SVR.indexOf(':') + 1));
        m_oss = new OssServer(nOssPort, m_tmp.newFolder("cloud").getPath(), Config.OSS_BUCKET,
                Config.OSS_ACCESS_KEY, Config.OSS_SECRET_KEY);
        m_lock = new LockServer(LockServer.PORT, LockServer.LEASE);
        m_time = new TimeServer(TimeServer.PORT, 0);
        AppRun.startWhenFree(m_oss::start);
        AppRun.startWhenFree(m_lock::start);
        AppRun.startWhenFree(m_time::start);
    }

    @After
    public void tearDown() throws Exception {
        exitApp();
        m_oss.stop();
        m_lock.stop();
        m_time.stop();
    }

    @Test
    public void groupsTravelBetweenPhonesOfOneUser() throws Exception {
        DeviceMgr a = phone("A");
        assertNotNull(a.createDevice("Kitchen"));
        waitUploaded();

        // Signing in on a new phone loads the user's set from the cloud.
        final DeviceMgr b = phone("B");
        AppRun.waitFor(() -> groups(b).toString().equals("[Kitchen]"), 10000);

        a = phone("A");
        assertTrue(a.deleteDevice(group(a, "Kitchen")));
        assertNotNull(a.createDevice("Bedroom"));
        waitUploaded();

        // A phone that has the set takes both changes from the patches of its next sync cycles.
        final DeviceMgr b2 = phone("B");
        AppRun.waitFor(() -> groups(b2).toString().equals("[Bedroom]"), 60000);
    }

    @Test
    public void patchesWaitWhileAnotherPhoneCommits() throws Exception {
        assertNotNull(phone("A").createDevice("Hall"));
        waitUploaded();
        final DeviceMgr b = phone("B");
        AppRun.waitFor(() -> groups(b).toString().equals("[Hall]"), 10000);
        assertNotNull(phone("A").createDevice("Porch"));
        waitUploaded();

        // A third phone of the user is committing its patches: it holds the write lock.
        LockDriver.WriteLock lock = MainApp.getLcc().getLockDriver().writeLock(AlgoMD5.getMD54String(USER));
        assertTrue(lock.tryLock(5000, TimeUnit.MILLISECONDS));
        final DeviceMgr b2 = phone("B");
        long lEnd = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < lEnd && groups(b2).size() == 1) {
            Thread.sleep(100);
        }
        assertEquals("[Hall]", groups(b2).toString());

        assertTrue(lock.unlock());
        AppRun.waitFor(() -> groups(b2).toString().equals("[Hall, Porch]"), 60000);
    }

    /** The names of the groups the phone shows. */
    private static TreeSet<String> groups(DeviceMgr mgr) {
        TreeSet<String> names = new TreeSet<String>();
        for (DeviceNode node : mgr.getDeviceNodes()) {
            if (node.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP && node != mgr.m_devNodeUND) {
                names.add(node.getShowName());
            }
        }
        return names;
    }

    private static DeviceNode group(DeviceMgr mgr, String strName) {
        for (DeviceNode node : mgr.getDeviceNodes()) {
            if (strName.equals(node.getShowName())) {
                return node;
            }
        }
        throw new AssertionError("no group " + strName);
    }

    /**
     * Puts the phone's copy of the user's folder in place and starts the app on it, signed in; a
     * phone seen for the first time has no folder, as a new phone.
     */
    private DeviceMgr phone(String strPhone) throws Exception {
        exitApp();
        File user = new File(String.format(Config.PATH_USER_LOCAL, AlgoMD5.getMD54String(USER)));
        if (m_strPhone != null && user.exists()) {
            Files.move(user.toPath(), new File(m_phones, m_strPhone).toPath());
        }
        File mine = new File(m_phones, strPhone);
        if (mine.exists()) {
            user.getParentFile().mkdirs();
            Files.move(mine.toPath(), user.toPath());
        }
        m_strPhone = strPhone;
        AppRun.launchSignedIn(USER, "secret123");
        return MainApp.getLcc().getDeviceMgr();
    }

    /** The snapshot's zip takes the files of a folder that also holds a subfolder. */
    @Test
    public void zipTakesTheFilesBesideASubfolder() throws Exception {
        File folder = m_tmp.newFolder("cache");
        Files.write(new File(folder, "xldevice.db").toPath(), new byte[]{1, 2, 3});
        new File(folder, "old").mkdir();
        File zip = new File(m_tmp.getRoot(), "db.zip");
        assertTrue(ZipUtils.zip(folder.getPath(), zip.getPath()));
        File out = m_tmp.newFolder("out");
        assertTrue(ZipUtils.unzip(zip.getPath(), out.getPath()));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(out, "xldevice.db").toPath()));
    }

    /** Exits the app and waits for its sync thread to end, as when the app's process is gone. */
    private static void exitApp() throws InterruptedException {
        if (MainApp.getLcc() == null) {
            return;
        }
        Thread thd = MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().m_thd;
        MainApp.releaseClearly();
        thd.join(40000);
        assertFalse("the sync thread ends", thd.isAlive());
    }

    /**
     * Waits until the running phone's changes are in the cloud: nothing left unsent, a new
     * snapshot uploaded, and the sync thread back in its wait between cycles.
     */
    private static void waitUploaded() {
        final String strMD5 = AlgoMD5.getMD54String(USER);
        final String strEtag = String.valueOf(etag(strMD5));
        final DeviceSyncHelper helper = MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper();
        final File up = new File(String.format(Config.PATH_USER_LOCAL_PATCH_UP, strMD5));
        AppRun.waitFor(() -> {
            String[] files = up.list();
            return helper.getRecordCount() == 0 && (files == null || files.length == 0)
                    && !strEtag.equals(String.valueOf(etag(strMD5)))
                    && helper.m_thd.getState() == Thread.State.TIMED_WAITING;
        }, 60000);
    }

    /** The etag of the snapshot the phone last uploaded or loaded (baseline file, offset 17), or null. */
    private static String etag(String strMD5) {
        try (RandomAccessFile raf = new RandomAccessFile(String.format(Config.PATH_USER_LOCAL_FILE, strMD5, "baseline"), "r")) {
            if (raf.length() <= 17) {
                return null;
            }
            raf.seek(17);
            return raf.readUTF();
        } catch (IOException e) {
            return null;
        }
    }
}
