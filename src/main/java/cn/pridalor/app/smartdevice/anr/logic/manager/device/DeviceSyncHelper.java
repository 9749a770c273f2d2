/*
 * Runs a background thread that keeps a signed-in user's device database in step with remote
 * object storage, tracking progress in a small per-user baseline file. Each cycle flushes pending
 * records into a patch, pulls either the whole zipped database or only newer remote patch files,
 * and, when that pull succeeds, commits local patches and possibly a fresh database zip. Pulls use
 * a per-user read lock, commits use the write lock, and all device-manager access synchronizes on
 * its inner manager object. initialize starts the thread, begin and end resume and pause it, and
 * release stops it.
 */
package cn.pridalor.app.smartdevice.anr.logic.manager.device;

import android.content.Context;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.utils.FileUtils;
import cn.pridalor.app.smartdevice.anr.core.utils.ZipUtils;
import cn.pridalor.app.smartdevice.anr.logic.LogicControlCenter;
import cn.pridalor.app.smartdevice.anr.logic.data.UserSharedPrefs;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.driver.lock.LockDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.oss.OSSDriver;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceSyncHelper {

    /**
     * Owner whose inner m_devMgr object is both the lock for every device-manager access here and
     * the target that records, patches and loaded databases go through.
     */
    private DeviceMgr           m_devMgr;
    private UserSharedPrefs     m_usp;
    private NetworkDriver       m_nwdv;
    private Context             m_context;

    /**
     * Set only by release; the sync methods check it between remote steps and throw or return
     * false, so a cycle unwinds soon after stopping begins.
     */
    private boolean             m_bIsTryStop    = false;

    /**
     * Counts sync cycles that actually ran, that is, passes where the user was signed in and the
     * network was connected.
     */
    private int                 m_nRecycle      = 0;
    /**
     * Tallies of 5-second lock attempts that succeeded or timed out, counting read and write locks
     * together.
     */
    private int                 m_nLockSucc     = 0;
    private int                 m_nLockFail     = 0;

    /**
     * m_nwdv and m_context are not set here but only once the thread starts running, so the sync
     * methods rely on initialize having been called.
     */
    protected DeviceSyncHelper(final DeviceMgr devMgr) {
        m_devMgr = devMgr;
        m_usp = new UserSharedPrefs(MainApp.getApp().getApplicationContext());
    }

    public void initialize() {
        m_thd.start();
    }

    /**
     * m_bIsTryStop is set before the thread is resumed so that, once running again, it sees the
     * stop request at its next check; interrupt then follows tryStop and tryResume.
     */
    public void release() {
        m_bIsTryStop = true;
        m_thd.tryStop();
        m_thd.tryResume();
        m_thd.interrupt();
    }

    /**
     * begin and end pair as resume and pause of the sync thread; release also resumes it so a
     * paused thread is not left waiting.
     */
    public void begin() {
        m_thd.tryResume();
    }

    public void end() {
        m_thd.tryPause();
    }

    /**
     * Thread body: one sync cycle per pass, then a wait of up to 150 × 100 ms = 15 s that ends
     * early on a stop request or when the sign-in state changes.
     */
    ThreadEx m_thd = new ThreadEx("DeviceSyncHelper") {

        public void run() {
            // Drivers are fetched here on the sync thread, not in the constructor, so every helper
            // below depends on run having started.
            m_nwdv = MainApp.getLcc().getNetworkDriver();
            m_context = MainApp.getApp().getApplicationContext();

            while (!this.isTryStop()) {
                boolean bIsSigned = m_usp.getSignIn();

                if (bIsSigned && m_nwdv.isConnected(m_context)) {
                    m_nRecycle++;

                    // The MD5 of the username keys the locks, the local files and the remote
                    // folder SmartLED/<md5>/, so each user's data stays apart.
                    String strUserMD5 = AlgoMD5.getMD54String(m_usp.getUsername());

                    // Both locks come from the same user key; the pull takes the read lock and
                    // commit the write lock, each with a 5 s timeout.
                    LockDriver.WriteLock writeLock = MainApp.getLcc().getLockDriver().writeLock(strUserMD5);
                    LockDriver.ReadLock readLock = MainApp.getLcc().getLockDriver().readLock(strUserMD5);

                    RandomAccessFile userData = null;

                    try {
                        // layout: [0] local baseline, [8] last whole sync time, [16] patched flag, [17] remote etag
                        userData = new RandomAccessFile(String.format(Config.PATH_USER_LOCAL_FILE, strUserMD5, "baseline"), "rw");

                        // Extends a new or short file to 17 bytes so the reads at offsets 0, 8 and
                        // 16 do not run past end of file; the etag at 17 is read only when the
                        // file is longer.
                        if (userData.length() < 17) {
                            userData.setLength(17);
                        }

                        boolean bDbDown = false;

                        userData.seek(0);
                        long lBaseLine1 = userData.readLong();
                        userData.seek(8);
                        long lBaseLine2 = userData.readLong();
                        // A whole-database pull is chosen only when both the local baseline and
                        // the last whole sync are more than 30 min (1,800,000 ms) old; e.g. now
                        // 10,000,000 and baseline 9,000,000 differ by 1,000,000, so the patch path
                        // is taken.
                        long lDiffTime = 30 * 60 * 1000;
                        long lCurrTime = MainApp.getLcc().getTimeDriver().currentTimeMillis();
                        if ((lCurrTime - lBaseLine1 > lDiffTime) && (lCurrTime - lBaseLine2 > lDiffTime)) {
                            bDbDown = true;
                        }

                        // Clears the patched flag each cycle; rebasePatch sets it only after
                        // applying downloaded patches, and commit reads it to decide whether
                        // uploaded local patches are re-applied.
                        userData.seek(16);
                        userData.writeBoolean(false);

                        // Returning here ends run, so the thread finishes rather than waiting for
                        // another cycle; the finally block still closes the file.
                        if (this.isTryStop()) {
                            toast();
                            return;
                        }

                        // Pending records are turned into a patch through createPatch before the
                        // remote pull; an uninitialized manager throws, and the RuntimeException
                        // catch below turns that into the end of the cycle.
                        synchronized (m_devMgr.m_devMgr) {
                            if (m_devMgr.m_devMgr.isInitialized()) {
                                if (m_devMgr.m_devMgr.getDeviceSyncHelper().getRecordCount() > 0) {
                                    if (m_bIsTryStop) {
                                        toast();
                                        return;
                                    }
                                    m_devMgr.m_devMgr.getDeviceSyncHelper().createPatch();
                                }
                            } else {
                                throw new RuntimeException();
                            }
                        }

                        // bDbUp is shared by the pull and commit: it is set when the remote
                        // database is missing or older, or when patches were pulled, and tells
                        // commit to upload a fresh database zip.
                        AtomicBoolean bDbUp = new AtomicBoolean(false);
                        boolean bRebased = bDbDown ? rebaseWhole(readLock, userData, strUserMD5, bDbUp)
                                : rebasePatch(readLock, userData, strUserMD5, bDbUp);

                        if (this.isTryStop()) {
                            toast();
                            return;
                        }

                        // commit runs only if the pull returned true; a failed or stopped pull
                        // skips all uploads until the next cycle.
                        if (bRebased) {
                            commit(writeLock, userData, strUserMD5, bDbUp);
                        }

                        toast();
                    } catch (RuntimeException e) {
                        // Both catches only end the cycle; IOException from the baseline file
                        // lands in the second, and the loop then goes on to its wait.
                        toast();
                    } catch (Exception e) {
                        toast();
                    } finally {
                        if (userData != null) {
                            try {
                                userData.close();
                            } catch (IOException e) {}
                        }
                    }
                }

                // Sign-in is re-read so the wait below can notice a sign-in or sign-out and start
                // the next cycle at once.
                bIsSigned = m_usp.getSignIn();

                int i = 0;
                for (i = 0; i < 150; i++) {
                    if (!isTryStop()) {
                        this.trySleep(100);
                        if (bIsSigned != m_usp.getSignIn()) {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        }

    };

    /**
     * Invoked on every exit path of a sync cycle inside run, whether it completes, stops early or
     * fails.
     */
    private void toast() {
    }

    /** <b>@realizability:</b> 临界处理 <br> **/
    private OSSDriver.OSSObject rebaseWholeCritical(
            LockDriver.ReadLock readLock, String strSrcPath, String strDstPath, String etagNative
    ) throws RuntimeException, IOException {
        // Holds the read lock only for the existence check and download; a timeout counts as a
        // failure and throws, which rebaseWhole turns into false. A null return means no remote
        // zip exists.
        if (readLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
            m_nLockSucc++;

            OSSDriver.OSSObject ossObject;

            try {
                // 检查文件是否存在
                ossObject = LogicControlCenter.OSS.existObject(strSrcPath);
                if (m_bIsTryStop) {
                    throw new RuntimeException();
                }
                // 检查文件是否需要更新
                if (ossObject != null && !ossObject.etag.equals(etagNative)) {
                    // 下载文件
                    if (LogicControlCenter.OSS.downloadObject(strSrcPath, strDstPath) == null) {
                        // A stored etag of null never equals the remote one, so a first whole sync
                        // always downloads; a null download result throws rather than returning an
                        // object without its file.
                        throw new RuntimeException();
                    }
                }
            } finally {
                // Unlocking in finally releases the lock even when the stop check or the download
                // throws.
                if (readLock.isLocked()) {
                    readLock.unlock();
                }
            }

            // 返回ossObject
            return ossObject;
        } else { // 未能获取读锁
            m_nLockFail++;

            throw new RuntimeException();
        }
    }

    /**
     * Returns true when the whole-database step finished; any RuntimeException, including a lock
     * timeout or failed download, gives false, while IOException goes up to run.
     */
    private boolean rebaseWhole(LockDriver.ReadLock readLock, RandomAccessFile userData, String strUserMD5, AtomicBoolean bDbUp)
            throws IOException {
        try {
            String etagNative = null;

            userData.seek(17);
            // An etag is present only if an earlier whole sync or commit wrote one after the
            // 17-byte header.
            if (userData.length() > 17) {
                etagNative = userData.readUTF();
            }

            String strSrcPath = String.format("SmartLED/%s/%s", strUserMD5, "db.zip");
            String strDstPath = String.format(Config.PATH_USER_LOCAL_FILE, strUserMD5, "db.zip");

            // Any earlier local zip is deleted before the download writes a new one to the same
            // path.
            FileUtils.removeFile(strDstPath);

            if (!m_usp.getSignIn() || !m_nwdv.isConnected(m_context)) {
                return false;
            }

            OSSDriver.OSSObject ossObject = rebaseWholeCritical(readLock, strSrcPath, strDstPath, etagNative);
            if (m_bIsTryStop) {
                return false;
            }
            // No remote zip means the server has no database yet, so bDbUp makes commit upload
            // one.
            if (ossObject == null) {
                bDbUp.set(true);
            } else if (!ossObject.etag.equals(etagNative)) {
                // Only a changed etag means a new zip was downloaded; it is unpacked into cache/,
                // which is cleared or created first so leftovers from an earlier cycle are not
                // mixed in.
                String strZipPath = String.format(Config.PATH_USER_LOCAL_FILE, strUserMD5, "cache/");

                boolean bPathReady = false;
                if (FileUtils.existPath(strZipPath)) {
                    bPathReady = FileUtils.clearPath(strZipPath);
                } else {
                    bPathReady = FileUtils.createPath(strZipPath);
                }
                if (!bPathReady) {
                    return false;
                }

                ZipUtils.unzip(strDstPath, strZipPath);
                FileUtils.removeFile(strDstPath);

                // The zip carries its own baseline file, whose first long is the remote baseline
                // compared with the local one.
                RandomAccessFile baseline = new RandomAccessFile(strZipPath + "baseline", "r");
                long lRemoteBaseLine;
                try {
                    lRemoteBaseLine = baseline.readLong();
                } finally {
                    baseline.close();
                }
                userData.seek(0);
                long lLocalBaseLine = userData.readLong();

                // Newer remote: its xldevice.db is loaded into the manager and its baseline
                // adopted; older remote: bDbUp asks commit to upload the local database; equal:
                // nothing changes.
                if (lRemoteBaseLine > lLocalBaseLine) {
                    if (m_bIsTryStop) {
                        return false;
                    }
                    if (!m_usp.getSignIn() || !m_nwdv.isConnected(m_context)) {
                        return false;
                    }

                    synchronized (m_devMgr.m_devMgr) {
                        if (m_devMgr.m_devMgr.isInitialized()) {
                            m_devMgr.m_devMgr.loadFromFile(strZipPath + "xldevice.db");
                        }
                    }

                    userData.seek(0);
                    userData.writeLong(lRemoteBaseLine);
                } else if (lRemoteBaseLine < lLocalBaseLine) {
                    bDbUp.set(true);
                }

                FileUtils.clearPath(strZipPath);
            }

            // Sync time and etag are saved whenever a remote zip exists, even an unchanged one, so
            // the next 30-minute check counts from now and the same zip is not downloaded again.
            if (ossObject != null) {
                userData.seek(8);
                userData.writeLong(MainApp.getLcc().getTimeDriver().currentTimeMillis());

                userData.seek(17);
                userData.writeUTF(ossObject.etag);
            }

            return true;
        } catch (RuntimeException e) {}

        return false;
    }

    /** <b>@realizability:</b> 临界处理 <br> **/
    private TreeSet<String> rebasePatchCritical(
            LockDriver.ReadLock readLock, String strSrcPath, String strDstPath, long lBaseLine
    ) throws RuntimeException {
        // Only commit passes a null read lock; that call lists with the baseline as a second
        // argument, while the normal call lists the whole patch folder.
        TreeSet<String> listObjects = null;
        if (readLock == null) {
            listObjects = LogicControlCenter.OSS.listObjects(strSrcPath, String.valueOf(lBaseLine));
        } else {
            listObjects = LogicControlCenter.OSS.listObjects(strSrcPath);
        }
        if (m_bIsTryStop) {
            throw new RuntimeException();
        }
        // A null listing is an error, unlike an empty one, which simply yields no downloads.
        if (listObjects == null) {
            throw new RuntimeException();
        }

        TreeSet<String> downloadObjects;

        if (listObjects.size() == 0) {
            downloadObjects = new TreeSet<String>();
        } else {
            long lCurrTime = MainApp.getLcc().getTimeDriver().currentTimeMillis();
            downloadObjects = new TreeSet<String>();
            ArrayList<String> deleteObjects = new ArrayList<String>();
            File f = null;
            String strFilePath = null;
            String strFileName = null;
            long lFileName;

            for (Iterator<String> iterator = listObjects.iterator(); iterator.hasNext();) {
                strFilePath = iterator.next();
                if (m_bIsTryStop) {
                    throw new RuntimeException();
                }
                if (!m_usp.getSignIn() || !m_nwdv.isConnected(m_context)) {
                    throw new RuntimeException();
                }

                f = new File(strFilePath);

                strFileName = f.getName();
                // Each object's name must be a decimal millisecond value; a non-numeric name
                // throws NumberFormatException, a RuntimeException that rebasePatch catches.
                lFileName = Long.parseLong(strFileName);
                // Objects older than 45 min (2,700,000 ms) are skipped even if newer than the
                // baseline, and queued for remote deletion; e.g. now 10,000,000 and name 7,000,000
                // differ by 3,000,000, so it expires.
                if (lCurrTime - lFileName > 45 * 60 * 1000) { // expired
                    deleteObjects.add(strFilePath);
                    continue;
                }
                // Only names above the local baseline are downloaded, keeping the same name
                // locally so the number survives for ordering and the new baseline.
                if (lFileName > lBaseLine) {
                    if (LogicControlCenter.OSS.downloadObject(strFilePath, strDstPath + strFileName) == null) {
                        throw new RuntimeException();
                    }
                    downloadObjects.add(strDstPath + strFileName);
                }
            }

            // delete expired objects.
            if (deleteObjects.size() > 0) {
                // Expired objects are deleted in one batch after the loop, so a stop or sign-out
                // midway leaves them for a later cycle.
                LogicControlCenter.OSS.deleteObjects(deleteObjects);
            }
        }

        return downloadObjects;
    }

    /**
     * Returns true also when nothing newer exists; false on any RuntimeException, an unusable
     * download folder, a stop request or an uninitialized manager.
     */
    private boolean rebasePatch(LockDriver.ReadLock readLock, RandomAccessFile userData, String strUserMD5, AtomicBoolean bDbUp)
            throws IOException {
        try {
            userData.seek(0);
            long lBaseLine = userData.readLong();

            String strSrcPath = String.format("SmartLED/%s/", strUserMD5) + "patch/";
            String strPatchDown = String.format(Config.PATH_USER_LOCAL_PATCH_DOWN, strUserMD5);

            boolean bPathReady = false;
            // The download folder is emptied on each call so only this call's files get applied.
            if (FileUtils.existPath(strPatchDown)) {
                bPathReady = FileUtils.clearPath(strPatchDown);
            } else {
                bPathReady = FileUtils.createPath(strPatchDown);
            }
            if (!bPathReady) {
                return false;
            }

            // A cycle's listing and downloads hold the read lock, so no other client's commit
            // lands half way through them; commit's own call already holds the write lock.
            if (readLock != null) {
                if (readLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                    m_nLockSucc++;
                } else {
                    m_nLockFail++;
                    throw new RuntimeException();
                }
            }
            TreeSet<String> downloadObjects;
            try {
                downloadObjects = rebasePatchCritical(readLock, strSrcPath, strPatchDown, lBaseLine);
            } finally {
                if (readLock != null && readLock.isLocked()) {
                    readLock.unlock();
                }
            }
            if (m_bIsTryStop) {
                return false;
            }

            // No newer patches: success, with baseline, patched flag and bDbUp left untouched.
            if (downloadObjects.size() == 0) {
                return true;
            }

            synchronized (m_devMgr.m_devMgr) {
                if (m_devMgr.m_devMgr.isInitialized()) {
                    m_devMgr.m_devMgr.getDeviceSyncHelper().applyPatch(new ArrayList<String>(downloadObjects));
                } else {
                    return false;
                }
            }

            // The set's last element becomes the new baseline; TreeSet sorts the paths as strings,
            // which matches numeric order while names have the same digit count.
            String strFilePath = downloadObjects.last();

            userData.seek(0);
            userData.writeLong(Long.parseLong(new File(strFilePath).getName()));

            userData.seek(16);
            userData.writeBoolean(true);

            // Applied remote changes also make commit upload a whole database zip.
            bDbUp.set(true);

            return true;
        } catch (RuntimeException e) {
            // A failed pull clears bDbUp, so it never leaves a database upload requested.
            bDbUp.set(false);
        }

        return false;
    }

    /**
     * Flushes pending records into a patch again, then lists the upload folder and deletes files
     * named below the baseline and over 30 min old; e.g. baseline 5,000,000, now 7,000,000, name
     * 4,000,000 gives 3,000,000 > 1,800,000, so it goes.
     */
    private TreeSet<String> commitPatchFilesBuild(RandomAccessFile userData, String strUserMD5) throws RuntimeException, IOException {
        synchronized (m_devMgr.m_devMgr) {
            if (m_devMgr.m_devMgr.isInitialized()) {
                int nCount = m_devMgr.m_devMgr.getDeviceSyncHelper().getRecordCount();
                if (nCount > 0) {
                    if (m_bIsTryStop) {
                        throw new RuntimeException();
                    }
                    m_devMgr.m_devMgr.getDeviceSyncHelper().createPatch();
                }
            } else {
                throw new RuntimeException();
            }
        }

        userData.seek(0);
        long lBaseLine = userData.readLong();

        long lCurrTime = MainApp.getLcc().getTimeDriver().currentTimeMillis();
        String strPatchUp = String.format(Config.PATH_USER_LOCAL_PATCH_UP, strUserMD5);

        TreeSet<String> patchFiles = new TreeSet<String>();
        TreeSet<String> patchExpire = new TreeSet<String>();

        // listFiles returns null for a missing or unreadable folder, which is handled as no files.
        File[] files = new File(strPatchUp).listFiles();
        if (files != null) {
        	for (File f : files) {
        		patchFiles.add(f.getAbsolutePath());
        	}
        }
        if (m_bIsTryStop) {
            throw new RuntimeException();
        }

        long lFileName;

        for (Iterator<String> iterator = patchFiles.iterator(); iterator.hasNext();) {
            if (m_bIsTryStop) {
                throw new RuntimeException();
            }

            String strFilePath = iterator.next();
            lFileName = Long.parseLong(new File(strFilePath).getName());
            if (lFileName < lBaseLine && lCurrTime - lFileName > 30 * 60 * 1000) {
                // clear expired files.
                FileUtils.removeFile(strFilePath);
                patchExpire.add(strFilePath);
            }
        }

        patchFiles.removeAll(patchExpire);

        return patchFiles;
    }

    /**
     * Keeps the set if it is empty or its first name is above the baseline; otherwise renames each
     * file in order to baseline+1, +2, … skipping names that exist. E.g. baseline 1000 with files
     * 995 and 1002: 995 moves to 1001, then 1002 is taken, so 1002 moves to 1003.
     */
    private TreeSet<String> commitPatchFileCorrect(RandomAccessFile userData, String strUserMD5, TreeSet<String> patchFiles)
            throws IOException {
        if (patchFiles.size() == 0) {
            return patchFiles;
        }

        userData.seek(0);
        long lBaseLine = userData.readLong();
        long lFileName = Long.parseLong(new File(patchFiles.first()).getName());
        if (lFileName > lBaseLine) {
            return patchFiles;
        }

        String strDstPath;
        String strPatchUp = String.format(Config.PATH_USER_LOCAL_PATCH_UP, strUserMD5);
        TreeSet<String> patchFilesTmp = new TreeSet<String>();
        for (Iterator<String> iterator = patchFiles.iterator(); iterator.hasNext();) {
            strDstPath = strPatchUp + (++lBaseLine);
            while (FileUtils.existFile(strDstPath)) {
                strDstPath = strPatchUp + (++lBaseLine);
            }
            if (FileUtils.moveFile(iterator.next(), strDstPath)) {
                patchFilesTmp.add(strDstPath);
            } else {
                // A failed move throws, which commit catches and reports as false.
                throw new RuntimeException();
            }
        }
        patchFiles = patchFilesTmp;

        return patchFiles;
    }

    /**
     * Uploads local patches and, when bDbUp is set, a fresh database zip, all under the write
     * lock; returns false when there is nothing to send, the lock times out, the pull fails or any
     * RuntimeException occurs.
     */
    private boolean commit(LockDriver.WriteLock writeLock, RandomAccessFile userData, String strUserMD5, AtomicBoolean bDbUp)
            throws IOException {
        TreeSet<String> patchFiles = null;
        TreeSet<String> patchAgain = new TreeSet<String>();

        try {
            patchFiles = commitPatchFilesBuild(userData, strUserMD5);
            
            if (patchFiles.size() == 0 && !bDbUp.get()) {
                return false;
            }

            // 获取写锁
            if (writeLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
                m_nLockSucc++;
            } else { // 未能获取写锁
                m_nLockFail++;

                throw new RuntimeException();
            }

            // Pulling again under the write lock brings in patches committed since the earlier
            // read, so the renamed uploads follow the latest remote baseline.
            if (!rebasePatch(null, userData, strUserMD5, bDbUp)) {
                return false;
            }

            if (patchFiles.size() > 0) {
                userData.seek(0);
                long lBaseLine = userData.readLong();
                userData.seek(16);
                boolean bHasPatched = userData.readBoolean();
                // If remote patches were applied this cycle, or the first local patch is not above
                // the baseline, uploaded local patches are re-applied after the remote changes;
                // otherwise each is deleted once sent.
                if (!bHasPatched) {
                    long lFirstFileName = Long.parseLong(new File(patchFiles.first()).getName());
                    if (lFirstFileName <= lBaseLine) {
                        bHasPatched = true;
                    }
                }

                String strSrcPath, strDstPath, strFilePath;
                long lFileName = 0;

                patchFiles = commitPatchFileCorrect(userData, strUserMD5, patchFiles);

                for (Iterator<String> iterator = patchFiles.iterator(); iterator.hasNext();) {
                    strFilePath = iterator.next();
                    if (m_bIsTryStop) {
                        throw new RuntimeException();
                    }
                    if (!m_usp.getSignIn() || !m_nwdv.isConnected(m_context)) {
                        bDbUp.set(false);
                        throw new RuntimeException();
                    }

                    lFileName = Long.parseLong(new File(strFilePath).getName());
                    strSrcPath = strFilePath;
                    // The remote name is the possibly renamed local file name under
                    // SmartLED/<md5>/patch/.
                    strDstPath = String.format("SmartLED/%s/patch/%s", strUserMD5, lFileName);
                    if (LogicControlCenter.OSS.uploadObject(strSrcPath, strDstPath) == null) {
                        throw new RuntimeException();
                    }

                    // 上传一个压入一个
                    userData.seek(0);
                    // Advancing the baseline after each upload means a failure midway leaves it at
                    // the last file sent.
                    userData.writeLong(lFileName);

                    if (bHasPatched) {
                        patchAgain.add(strFilePath);
                    } else {
                        FileUtils.removeFile(strFilePath);
                    }
                }

                // Uploaded patches change the remote state, so a new database zip follows as well.
                bDbUp.set(true);

                // Re-applied here on success; the finally block repeats this for files left over
                // when an exception or the uninitialized return cuts the path short.
                if (patchAgain.size() > 0) {
                    synchronized (m_devMgr.m_devMgr) {
                        if (m_devMgr.m_devMgr.isInitialized()) {
                            m_devMgr.m_devMgr.getDeviceSyncHelper().applyPatch(
                            		new ArrayList<String>(patchAgain)
                            );
                        } else {
                            return false;
                        }
                    }
                    FileUtils.removeFiles(new ArrayList<String>(patchAgain));
                    patchAgain.clear();
                }
            }

            // The zip is built from xldevice.db and the baseline file staged in cache/, so the
            // remote zip carries the baseline that rebaseWhole compares against.
            if (bDbUp.get()) {
                String strCachePath = String.format(Config.PATH_USER_LOCAL_FILE, strUserMD5, "cache/");
                boolean bPathReady = false;
                if (FileUtils.existPath(strCachePath)) {
                    bPathReady = FileUtils.clearPath(strCachePath);
                } else {
                    bPathReady = FileUtils.createPath(strCachePath);
                }
                if (!bPathReady) {
                    return false;
                }

                String strSrcPath = String.format(Config.PATH_USER_LOCAL_FILE, strUserMD5, "xldevice.db");
                String strDstPath = strCachePath + "xldevice.db";
                FileUtils.copyFile(strSrcPath, strDstPath);

                strSrcPath = String.format(Config.PATH_USER_LOCAL_FILE, strUserMD5, "baseline");
                strDstPath = strCachePath + "baseline";
                FileUtils.copyFile(strSrcPath, strDstPath);

                strSrcPath = String.format(Config.PATH_USER_LOCAL_FILE, strUserMD5, "db.zip");
                FileUtils.removeFile(strSrcPath);
                ZipUtils.zip(strCachePath, strSrcPath);

                strDstPath = String.format("SmartLED/%s/%s", strUserMD5, "db.zip");

                if (m_bIsTryStop) {
                    throw new RuntimeException();
                }

                if (!m_usp.getSignIn() || !m_nwdv.isConnected(m_context)) {
                    throw new RuntimeException();
                }

                OSSDriver.OSSObject ossObject = LogicControlCenter.OSS.uploadObject(strSrcPath, strDstPath);
                if (ossObject != null) {
                    // 上传后压入最新etag
                    userData.seek(8);
                    userData.writeLong(MainApp.getLcc().getTimeDriver().currentTimeMillis());

                    userData.seek(17);
                    userData.writeUTF(ossObject.etag);
                }

                // The local zip and staging folder are removed whether or not the upload
                // succeeded.
                FileUtils.removeFile(strSrcPath);
                FileUtils.clearPath(strCachePath);
            }

            return true;
        } catch (RuntimeException e) {
            return false;
        } finally {
            // Releases the write lock on every exit, including the false returns after it was
            // taken.
            if (writeLock.isLocked()) {
                writeLock.unlock();
            }
            if (patchAgain.size() > 0) {
                synchronized (m_devMgr.m_devMgr) {
                    if (m_devMgr.m_devMgr.isInitialized()) {
                        m_devMgr.m_devMgr.getDeviceSyncHelper().applyPatch(
                        		new ArrayList<String>(patchAgain)
                        );
                    }
                }
                FileUtils.removeFiles(new ArrayList<String>(patchAgain));
                patchAgain.clear();
            }
        }
    }

    /**
     * Each recording method locks this helper and then the inner manager, in the same order for
     * all of them, and forwards to the inner manager's sync helper.
     */
    public synchronized void record(byte[] pkg) {
        synchronized (m_devMgr.m_devMgr) {
            m_devMgr.m_devMgr.getDeviceSyncHelper().record(pkg);
        }
    }

    public synchronized void recordDeviceUpdate(
            XLDevice device, boolean bSaveInfo, boolean bSaveLink, ArrayList<String> propNames) {
        synchronized (m_devMgr.m_devMgr) {
            m_devMgr.m_devMgr.getDeviceSyncHelper().recordDeviceUpdate(device, bSaveInfo, bSaveLink, propNames);
        }
    }

    public synchronized void recordDeviceDelete(XLDevice device) {
        synchronized (m_devMgr.m_devMgr) {
            m_devMgr.m_devMgr.getDeviceSyncHelper().recordDeviceDelete(device);
        }
    }

    /**
     * These mirror the calls that run and commitPatchFilesBuild make directly on the inner
     * manager's helper to flush pending records.
     */
    public synchronized int getRecordCount() {
        synchronized (m_devMgr.m_devMgr) {
            return m_devMgr.m_devMgr.getDeviceSyncHelper().getRecordCount();
        }
    }

    public synchronized void createPatch() {
        synchronized (m_devMgr.m_devMgr) {
            m_devMgr.m_devMgr.getDeviceSyncHelper().createPatch();
        }
    }

}
