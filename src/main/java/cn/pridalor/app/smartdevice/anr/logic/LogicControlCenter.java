package cn.pridalor.app.smartdevice.anr.logic;

import android.content.Context;

import cn.pridalor.app.smartdevice.anr.logic.data.UserSharedPrefs;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.driver.lock.LockDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.AccSvr;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.oss.OSSDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.oss.STSDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.push.PushDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.stat.StatDriver;
import cn.pridalor.app.smartdevice.anr.logic.driver.time.TimeDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.market.MarketMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.message.MessageMgr;

import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 逻辑控制中心: holds the drivers, the managers, the user settings and the shared thread pool.
 * <br>MainApp creates it, publishes it through MainApp.getLcc() and then calls initialize(),
 * which starts the device manager's sync thread (that thread reaches the drivers through
 * MainApp.getLcc()). release() stops everything again.
 */
public class LogicControlCenter {

    /** Object storage of the user data; keys are bucket-relative ("SmartLED/<userMD5>/..."). */
    public static final OSSClient OSS = new OSSClient();

    private volatile Context m_ctx;
    private final ExecutorService m_cachedThreadPool =
            Executors.newCachedThreadPool(new MyThreadFactory("LCC"));

    private final UserSharedPrefs m_usp;
    private final NetworkDriver m_nwdv;
    private final TimeDriver m_timedv;
    private final LockDriver m_lockdv;
    private final AccSvr m_accSvr;
    private final ShareDriver m_sharedv;
    private final STSDriver m_stsdv;
    private final StatDriver m_statdv;
    private final PushDriver m_pushdv;
    private final DeviceMgr m_devMgr;
    private final MessageMgr m_msgMgr;
    private final MarketMgr m_marketMgr;

    /**
     * Creates everything; nothing runs until initialize().
     * @param ctx the application context (MainApp.getApp() must already be set)
     */
    public LogicControlCenter(Context ctx) {
        m_ctx = ctx;

        m_usp = new UserSharedPrefs(ctx);
        m_nwdv = new NetworkDriver(this);
        m_timedv = new TimeDriver(this);
        m_lockdv = new LockDriver(this);
        m_accSvr = new AccSvr(this);
        m_sharedv = new ShareDriver(this);
        m_stsdv = new STSDriver(this);
        m_statdv = new StatDriver(this);
        m_pushdv = new PushDriver(this);
        m_devMgr = new DeviceMgr(this);
        m_msgMgr = new MessageMgr(this);
        m_marketMgr = new MarketMgr(this);
    }

    /**
     * Initializes the drivers, then the managers. The device manager starts its sync thread here.
     * @return true when every part initialized
     */
    public boolean initialize() {
        boolean bRet = m_nwdv.initialize();
        bRet &= m_timedv.initialize();
        bRet &= m_lockdv.initialize();
        bRet &= m_accSvr.initialize();
        bRet &= m_sharedv.initialize();
        bRet &= m_stsdv.initialize();
        bRet &= m_statdv.initialize();
        bRet &= m_pushdv.initialize();
        bRet &= m_devMgr.initialize();
        bRet &= m_msgMgr.initialize();
        bRet &= m_marketMgr.initialize();
        return bRet;
    }

    /**
     * Releases in reverse order: managers first (this stops the sync thread and the device
     * manager), then the drivers; the thread pool takes no new tasks afterwards.
     */
    public void release() {
        m_marketMgr.release();
        m_msgMgr.release();
        m_devMgr.release();
        m_pushdv.release();
        m_statdv.release();
        m_stsdv.release();
        m_sharedv.release();
        m_accSvr.release();
        m_lockdv.release();
        m_timedv.release();
        m_nwdv.release();
        m_cachedThreadPool.shutdown();
    }

    public DeviceMgr getDeviceMgr() {
        return m_devMgr;
    }

    /**
     * Unbounded pool for blocking work (network, device I/O); tasks may wait on nested tasks.
     */
    public ExecutorService getCachedThreadPool() {
        return m_cachedThreadPool;
    }

    public ShareDriver getShareDriver() {
        return m_sharedv;
    }

    public AccSvr getAccSvr() {
        return m_accSvr;
    }

    public TimeDriver getTimeDriver() {
        return m_timedv;
    }

    public NetworkDriver getNetworkDriver() {
        return m_nwdv;
    }

    public LockDriver getLockDriver() {
        return m_lockdv;
    }

    public UserSharedPrefs getUserSharedPrefs() {
        return m_usp;
    }

    /**
     * The application context until an activity resumes, then the last resumed activity (it
     * carries the app's chosen locale).
     */
    public Context getContext() {
        return m_ctx;
    }

    public void setContext(Context ctx) {
        m_ctx = ctx;
    }

    /**
     * Names threads "<name>-<n>", n counting from 1.
     */
    public static class MyThreadFactory implements ThreadFactory {
        private final String m_strName;
        private final AtomicInteger m_nCount = new AtomicInteger(0);

        public MyThreadFactory(String strName) {
            m_strName = strName;
        }

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, m_strName + "-" + m_nCount.incrementAndGet());
        }
    }

    /**
     * Object storage client over OSSDriver's signed calls. Domain ("http://" + Config.HOST_OSS_SVR
     * + "/"), bucket and keys come from Config at each call.
     */
    public static class OSSClient {

        private static String domain() {
            return "http://" + Config.HOST_OSS_SVR + "/";
        }

        /**
         * HEAD of key.
         * @return the object with its etag, or null when the key does not exist
         * @throws IOException when the server cannot be asked (so absence is never guessed)
         */
        public OSSDriver.OSSObject existObject(String strKey) throws IOException {
            try {
                return OSSDriver.existObject(domain(), Config.OSS_BUCKET, Config.OSS_ACCESS_KEY,
                        Config.OSS_SECRET_KEY, true, strKey);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                // NetworkErrorException, InterruptedException
                throw new IOException(e);
            }
        }

        /**
         * As existObject(key), asked up to 1 + nRetry times while the server cannot be reached.
         */
        public OSSDriver.OSSObject existObject(String strKey, int nRetry) throws IOException {
            for (int x = 0; ; x++) {
                try {
                    return existObject(strKey);
                } catch (IOException e) {
                    if (x >= nRetry) {
                        throw e;
                    }
                }
            }
        }

        /**
         * GET of key into strLocalFile (its folder must exist).
         * @return the object with its etag, or null on any failure
         */
        public OSSDriver.OSSObject downloadObject(String strKey, String strLocalFile) {
            try {
                return OSSDriver.downloadFile(domain(), Config.OSS_BUCKET, Config.OSS_ACCESS_KEY,
                        Config.OSS_SECRET_KEY, true, strKey, strLocalFile, null);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * PUT of strLocalFile as key (note: source first).
         * @return the object with its etag, or null on any failure
         */
        public OSSDriver.OSSObject uploadObject(String strLocalFile, String strKey) {
            try {
                return OSSDriver.uploadFile(domain(), Config.OSS_BUCKET, Config.OSS_ACCESS_KEY,
                        Config.OSS_SECRET_KEY, true, strKey, strLocalFile, null);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Full keys under strPrefix, or null on any failure.
         */
        public TreeSet<String> listObjects(String strPrefix) {
            return list("?prefix=" + strPrefix);
        }

        /**
         * Full keys under strPrefix that sort after strPrefix + strAfter, or null on any failure.
         */
        public TreeSet<String> listObjects(String strPrefix, String strAfter) {
            // the marker goes last: OSSDriver replaces it while paging
            return list("?prefix=" + strPrefix + "&marker=" + strPrefix + strAfter);
        }

        private TreeSet<String> list(String strParams) {
            try {
                return OSSDriver.listObjects(domain(), Config.OSS_BUCKET, Config.OSS_ACCESS_KEY,
                        Config.OSS_SECRET_KEY, true, strParams, false);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Deletes the keys; failures are ignored (the next sync cycle tries again).
         */
        public void deleteObjects(ArrayList<String> keys) {
            try {
                OSSDriver.deleteObjects(domain(), Config.OSS_BUCKET, Config.OSS_ACCESS_KEY,
                        Config.OSS_SECRET_KEY, true, keys);
            } catch (Exception e) {
            }
        }
    }
}
