/*
 * Runs a background thread that fetches a JSON version description from the update host and
 * compares its version code. When a newer version is offered, the thread downloads the package
 * into the download folder, verifies its MD5, and then shows an install dialog on the main thread
 * over the top activity. The thread checks only while no dialog is held, and waits about
 * upgradeCheckPeriod milliseconds between rounds. checkUpgrade marks the next check as manual so
 * its outcome is reported by toast. onDestroy sets a stop flag that each slow step rechecks, and
 * the dialog reference is shared between the worker and the main thread.
 */
package cn.pridalor.app.smartdevice.anr.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoMD5;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityStack;
import cn.pridalor.app.smartdevice.anr.core.utils.Utils;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.driver.oss.OSSDriver;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONObject;

public class UpdateService extends Service {

//region Service 绑定类
    public class UpdateServiceBinder extends Binder {
        /**
         * Lets a client bound in the same process reach this service instance directly.
         */
        public UpdateService getService(){return UpdateService.this;}
    }
//endregion

//region Service 基类方法重载
    @Override public void onCreate() {
        super.onCreate();
        // Starting the checker here means the first check runs as soon as the service is created,
        // without waiting for checkUpgrade.
        m_thdCheckUpdate.start();
    }

    @Override public void onDestroy() {
        // Set first so that checkUpgradeInternal, its wait loop for an allowed activity and the
        // posted dialog runnable all return at their next check.
        m_bIsTryStop = true;
        m_thdCheckUpdate.tryStop();
        // The wait loop in run ends early only when isTryPause() is false, so tryResume is called
        // here as well as tryStop.
        m_thdCheckUpdate.tryResume();
        m_thdCheckUpdate.interrupt();
        // Dialogs must be touched on the main thread, so cancelling is posted to m_h, and any
        // RuntimeException from cancel is ignored.
        if (null != m_dialog && m_dialog.isShowing()) {
            m_h.post(new Runnable() {
                @Override public void run() {
                    try{
                        m_dialog.cancel();
                    } catch (RuntimeException exp) {}
                }
            });
        }
        super.onDestroy();
    }

    @Nullable @Override public IBinder onBind(Intent intent) {
        // Returns a new binder on each bind; every binder hands back this same service.
        return new UpdateServiceBinder();
    }

    @Nullable @Override public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
//endregion

//region 内部变量
    private Context m_ctx = this;
    /**
     * Bound to the main looper, so toasts and dialogs posted from the checker thread run on the UI
     * thread.
     */
    private Handler m_h = new Handler(Looper.getMainLooper());

    /**
     * Wait between checks in milliseconds; the run loop sleeps in 100 ms steps, so 10000 gives at
     * most 100 steps.
     */
    private long upgradeCheckPeriod = 10000;
    /**
     * Activity filters read on the checker thread. A dialog waits while the top activity is in
     * canNotShowUpgradeActs, or, when canShowUpgradeActs is non-empty, while the top activity is
     * not in it.
     */
    public static final HashSet<Class<? extends Activity>> canNotShowUpgradeActs = new HashSet<>();
    public static final HashSet<Class<? extends Activity>> canShowUpgradeActs = new HashSet<>();

    /**
     * True only for the check requested by checkUpgrade, and cleared in checkUpgradeInternal's
     * finally block.
     */
    private boolean m_bIsShowManual = false;
    /**
     * Turns false once the user cancels the dialog, which silences later non-forced automatic
     * checks.
     */
    private boolean m_bIsShowAuto = true;

    private boolean m_bIsTryStop = false;
//endregion

//region 内部方法
    private void toast(final int resid){
        // Posts to the main thread because the caller is the checker thread; failures to show the
        // toast are ignored.
        m_h.post(new Runnable() {
            @Override public void run() {
                try {
                    Toast.makeText(m_ctx, resid, Toast.LENGTH_SHORT).show();
                } catch (RuntimeException exp) {}
            }
        });

    }

    /**
     * Non-null while a dialog is held. It is set on the main thread, read by the checker thread to
     * skip checks, and cleared by the dismiss listener.
     */
    private AlertDialog m_dialog;

    /**
     * Worker loop: check when no dialog is held, then pause and wait up to upgradeCheckPeriod
     * before the next round; any exception ends the thread.
     */
    ThreadEx m_thdCheckUpdate = new ThreadEx("UpdateService")
    {
        @Override public void run()
        {
            try {
                for (;!isTryStop();) {
                    if (null == m_dialog) {
                        checkUpgradeInternal();
                    }
                    tryPause();
                    // Example: with 10000 ms this runs up to 100 sleeps of 100 ms, leaving early
                    // as soon as isTryPause() returns false.
                    for (int i=0; i<upgradeCheckPeriod/100 && isTryPause(); ++i) {
                        trySleep(100);
                    }
                    tryResume();
                }
            } catch (Exception exp) {
            }
        }
    };

    /**
     * Performs one check. Any exception, such as a missing JSON key, a rejected file name or an
     * MD5 mismatch, lands in the catch and is reported only for a manual check.
     */
    private void checkUpgradeInternal(){

        boolean bForce = false;
        boolean bIsDownload = true;
        String strVerName = null;

        try{
            //获取云端版本描述
            String strCloudDescUrl = "http://" + Config.HOST_UPDATE_SVR + "/SmartLED/Android/versionDesc.txt";
            ByteBuffer bb = OSSDriver.downloadBuffer("", "", "", "", false, strCloudDescUrl, null);
            //解析云端版本描述
            JSONObject jsonObj = new JSONObject(new String(bb.array()));
            // getString, getInt, getBoolean and getLong throw when a key is missing, so an
            // incomplete description counts as a failed check.
            String strFileName = jsonObj.getString("fileName");
            String strFileMD5 = jsonObj.getString("fileMD5");
            int nVerCode = jsonObj.getInt("verCode");
            bForce = jsonObj.getBoolean("force");
            strVerName = jsonObj.getString("verName");
            String strFileSize = Utils.transformFileSize(jsonObj.getLong("fileSize"));
            String strTime = jsonObj.getString("time");
            //获取系统语言
            String sysLang = Locale.getDefault().getLanguage();
            String strContent;
            // English text is used only when the system language contains "en" and content-en is
            // present and non-empty; a "zh" device, for example, gets the content field.
            if(sysLang.contains("en") && jsonObj.has("content-en") && !AlgoString.isEmpty(jsonObj.getString("content-en"))){
                strContent = jsonObj.getString("content-en");
            }
            else
            {
                strContent = jsonObj.getString("content");
            }

            //拼接版本描述
            String strFormat  = m_ctx.getString(R.string.cmn_upgrade_message);
            // Argument order must match the placeholders of cmn_upgrade_message: name, code,
            // formatted size, time, then content.
            final String strMessage = String.format(strFormat, strVerName, nVerCode, strFileSize, strTime, strContent);

            // With no force, no manual request and automatic prompts turned off by an earlier
            // cancel, the check ends silently; the finally block still clears the manual flag.
            if (!bForce && !m_bIsShowAuto && !m_bIsShowManual) {
                return;
            }

            // Version codes of 13 or lower are not offered; only a manual check reports that the
            // app is current.
            if (nVerCode <= 13) {
                if (m_bIsShowManual) {
                    toast(R.string.cmn_upgrade_msg_latest);
                }
                return;
            }

            // Stop checks sit between the slow steps so that onDestroy can end a check between the
            // download and the waits.
            if (m_bIsTryStop) {
                return;
            }

            //判断文件是否为最新版本
            String strLocalFileUrl = Config.PATH_DOWNLOAD + strFileName;
            final File localFile = new File(strLocalFileUrl);
            // the file stays in the download folder, whatever the name says
            if (!localFile.getCanonicalPath().startsWith(new File(Config.PATH_DOWNLOAD).getCanonicalPath() + File.separator)) {
                throw new Exception();
            }

            // A matching local copy skips the download; a mismatching one is deleted so the
            // download writes a fresh file.
            if (localFile.exists()) {
                String strLocalMD5 = AlgoMD5.getMD54String(new File(strLocalFileUrl));
                if (!strLocalMD5.equals(strFileMD5)) {
                    localFile.delete();
                } else {
                    bIsDownload = false;
                }
            }

            if (m_bIsTryStop) {
                return;
            }

            if (bIsDownload) {

                String strCloudFileUrl = "http://" + Config.HOST_UPDATE_SVR + "/SmartLED/Android/" + strFileName;
                OSSDriver.downloadFile("", "", "", "", false, strCloudFileUrl, strLocalFileUrl, null);

                //检验文件是否正确下载
                String strLocalMD5 = AlgoMD5.getMD54String(new File(strLocalFileUrl));
                // A downloaded file whose MD5 differs from the description's counts as a failed
                // check, and no dialog is shown.
                if (!strLocalMD5.equals(strFileMD5)) {
                    throw new Exception();
                }
            }

            if (m_bIsTryStop) {
                return;
            }

            for (;!m_bIsTryStop;)
            {
                // Polls every 100 ms until the top activity passes both filters or a stop is
                // requested.
                if (canNotShowUpgradeActs.contains(ActivityStack.getTopClass())
                        || (canShowUpgradeActs.size() > 0 && !canShowUpgradeActs.contains(ActivityStack.getTopClass()))) {
                    ThreadEx.trySleep(100);
                    continue;
                }
                break;
            }

            if (m_bIsTryStop) {
                return;
            }

            // Copied to a final local so the anonymous click listener can read it.
            final boolean finalBForce = bForce;

            //更新过程对话框开始
            m_h.post(new Runnable() {
                @Override public void run() {
                    // The posted runnable can run after onDestroy, so the stop flag is checked
                    // again here.
                    if (m_bIsTryStop) {
                        return;
                    }
                    try{

                    // Uses the top activity as context so the dialog gets a window; because it is
                    // not cancelable, only the two buttons close it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStack.getTop());
                    builder.setCancelable(false);
                    builder.setTitle(R.string.cmn_upgrade_title);
                    builder.setMessage(strMessage);
                    builder.setPositiveButton(R.string.cmn_dlg_btn_confirm, null);
                    builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);

                    m_dialog = builder.create();
                    m_dialog.show();

                    // Listeners are attached through getButton after show, since the buttons exist
                    // only then. They replace the auto-dismiss from setPositiveButton, so each
                    // handler cancels the dialog itself.
                    m_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v)
                        {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            //判断版本，大于7.0时使用FileProvider
                            Uri contentUri;
                            // From Android N a file URI cannot be handed to another app, so a
                            // FileProvider content URI with a read grant is used; the authority
                            // must match this app's declared provider.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                                contentUri = FileProvider.getUriForFile(m_ctx,
                                        "cn.pridalor.app.smartdevice.anr.fileProvider",
                                        localFile);

                            }
                            else
                            {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                contentUri = Uri.fromFile(localFile);
                            }
                            intent.setDataAndType(contentUri,
                                    "application/vnd.android.package-archive");
                            m_ctx.startActivity(intent);

                            m_dialog.cancel();
                        }
                    });

                    m_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v)
                        {
                            // Turns off automatic prompts for this service instance; for a forced
                            // update MainApp.releaseClearly is called as well.
                            m_bIsShowAuto = false;
                            m_dialog.cancel();

                            if (finalBForce) {
                                MainApp.releaseClearly();
                            }
                        }
                    });

                    m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override public void onDismiss(DialogInterface dialog)
                        {
                            // Clearing the reference lets the checker thread's loop run
                            // checkUpgradeInternal again.
                            m_dialog = null;
                        }
                    });

                    } catch (RuntimeException exp) {
                    }
                }
            });

        } catch (Exception exp){
            if (m_bIsShowManual) {
                toast(R.string.cmn_upgrade_msg_checkFailure);
            }
            return;
        } finally{
            // Runs on every exit, including early returns, so a manual request affects only one
            // check.
            m_bIsShowManual = false;
        }
    }
//endregion

//region 对外方法

    public void checkUpgrade() {
        // Marks the next check as manual so its outcome is toasted, then calls tryResume on the
        // checker, whose wait loop ends once isTryPause() is false.
        m_bIsShowManual = true;
        m_thdCheckUpdate.tryResume();
    }
//endregion

}
