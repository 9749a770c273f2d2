/*
 * A splash screen that first makes sure write access to external storage is granted, then runs the
 * startup work on a background thread. That thread waits for MainApp to initialize. If the user is
 * signed in, it starts the device manager with up to three attempts and shows loading dots as it
 * goes. It then waits out the rest of the splash time and opens either the main screen or the
 * sign-in screen. All view changes are posted through m_h.
 */
package cn.pridalor.app.smartdevice.anr.view.guide;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.widget.TextView;
import android.widget.Toast;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityEx;
import cn.pridalor.app.smartdevice.anr.logic.data.UserSharedPrefs;
import cn.pridalor.app.smartdevice.anr.view.MainAct;
import cn.pridalor.app.smartdevice.anr.view.setting.account.AccSignInAct;

import java.util.concurrent.atomic.AtomicInteger;

public class WelcomeAct extends ActivityEx {

    /**
     * Minimum splash time in ms. turnPage subtracts the startup time, so 400 ms of work leaves a
     * 1100 ms delay, and a negative result is clamped to 0.
     */
    private int m_nSplashTime = 1500;
    private Context m_ctx = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 如果Activity是被带到前台的（已有实例在运行），直接finish
        if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Another instance is already running, so this one closes without setting a layout or
            // doing any startup work.
            finish();
        } else {

            setContentView(R.layout.guide_welcome_act);

            int permit = m_ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permit != PackageManager.PERMISSION_GRANTED) {
                boolean bShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                if (bShow) {
                    // Display a Toast with an explanation before requesting.
                    Toast.makeText(m_ctx, R.string.cmn_permit_storage_grant, Toast.LENGTH_SHORT).show();
                }

                // Storage permission has not been granted yet. Request it directly.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1 );

                // Startup stops here; onRequestPermissionsResult calls turnPage once the
                // permission is granted.
                return;
            }

            turnPage();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Rechecks the live permission state instead of reading grantResults; a denial shows a
        // toast and closes the app's entry screen.
        int permit = m_ctx.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permit != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(m_ctx, R.string.cmn_permit_storage_denied, Toast.LENGTH_SHORT).show();

            finish();
        } else {
            switch (requestCode) {
                // Request code 1 matches the request made in onCreate.
                case 1:
                    turnPage();
                    break;
                default:
                    break;
            }
        }

    }

    private void turnPage() {
        // Runs off the UI thread because the waiting and retry loops block.
        new ThreadEx("WelcomeAct-TurnPage", new Runnable() {
            @Override
            public void run() {

                long lTime1;
                long lTime2;
                lTime1 = System.currentTimeMillis();

                // Polls MainApp.initialize() with no sleep until it returns true. If more than
                // 10000 ms pass since lTime1, the activity finishes without opening any screen.
                while (true) {
                    if (MainApp.initialize()) {   // waiting for MainApp self-initialization
                        break;
                    }
                    lTime2 = System.currentTimeMillis();
                    if (lTime2 - lTime1 > 10*1000) {    // 10s timeout
                        finish();
                        return;
                    }
                }
                final UserSharedPrefs usp = MainApp.getLcc().getUserSharedPrefs();

                // Only signed-in users load device data before leaving the splash.
                if(usp.getSignIn()) {
                    m_h.post(new Runnable() {
                        @Override
                        public void run() {
                            String strText = WelcomeAct.this.getResources().getString(R.string.wel_widget_loading) + "...";
                            TextView tips = (TextView)WelcomeAct.this.findViewById(R.id.tips);
                            tips.setText(strText);
                        }
                    });

                    // Counts the dots after the loading text. It starts at 3 to match the "..."
                    // set above, and each failed attempt adds one, so the first retry shows 4
                    // dots. It is held in an AtomicInteger so the posted runnable can read the
                    // updated value.
                    AtomicInteger nCount = new AtomicInteger(3);
                    // startDeviceMgrWrap is called at most three times. After the third failure
                    // nRetry reaches 0, so the code shows a toast, releases MainApp and returns
                    // without opening any screen.
                    int nRetry = 3;
                    while (!MainApp.getLcc().getDeviceMgr().startDeviceMgrWrap(usp.getUsername())) {
                        nCount.incrementAndGet();
                        --nRetry;
                        if (nRetry <= 0) {
                            showToast(R.string.acc_msg_loadUserDataFailure);
                            MainApp.releaseClearly();
                            return;
                        }

                        m_h.post(new Runnable() {
                            @Override
                            public void run() {
                                String strText = WelcomeAct.this.getResources().getString(R.string.wel_widget_loading);
                                for (int i = 0; i < nCount.get(); ++i) {
                                    strText += ".";
                                }
                                TextView tips = (TextView)WelcomeAct.this.findViewById(R.id.tips);
                                tips.setText(strText);
                            }
                        });
                    }

                    // On success the loading text is cleared before the screen changes.
                    m_h.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView tips = (TextView)WelcomeAct.this.findViewById(R.id.tips);
                            tips.setText(null);
                        }
                    });
                }

                lTime2 = System.currentTimeMillis();
                // Elapsed time covers both the MainApp wait and the device loading.
                m_nSplashTime -= lTime2 - lTime1;
                m_h.post(new Runnable() {
                    @Override
                    public void run() {
                        // The Handler is created inside a runnable posted to m_h, so it runs on
                        // that thread's looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Sign-in state is read again when the delay ends, then picks the
                                // next screen.
                                if(usp.getSignIn()) {
                                    startActivity(new Intent(m_ctx, MainAct.class));
                                } else {
                                    startActivity(new Intent(m_ctx, AccSignInAct.class));
                                }
                                // Closing the splash keeps it out of the back stack.
                                finish();
                            }
                        }, m_nSplashTime < 0 ? 0 : m_nSplashTime);
                    }
                });
            }
        }).start();
    }
}
