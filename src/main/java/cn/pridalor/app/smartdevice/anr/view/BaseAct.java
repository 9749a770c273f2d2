/*
 * Base activity that prepares app-wide services on creation, applies the user's chosen UI language
 * and reapplies it on resume if the stored choice differs from the one last applied. It drops
 * touch-downs that arrive too soon after the previous accepted one. It swallows back when the
 * welcome screen is the only activity. On an activity marked through setHomePage, back must be
 * pressed twice within a second to release the app. Subclasses use m_usp and m_nwdv, which are set
 * in onCreate.
 */
package cn.pridalor.app.smartdevice.anr.view;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityStack;
import cn.pridalor.app.smartdevice.anr.logic.data.UserSharedPrefs;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;
import cn.pridalor.app.smartdevice.anr.view.guide.WelcomeAct;

import java.util.Locale;

public class BaseAct extends ActivityEx {
    /**
     * Set only by setHomePage; when true, back goes through the double-press exit path in onKeyUp.
     */
    private boolean                 m_bMainAct;
    private long                    m_lLastClickTime;  //记录上次单击屏幕的时间
    private long                    m_lLastKeyBackTime; //记录上次按下 back 键的时间

    protected UserSharedPrefs       m_usp;
    protected NetworkDriver         m_nwdv;
    private String m_cfgLang;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so the closing activity slides in from the left and out to
        // the right.
        overridePendingTransition(android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApp.getLcc().setContext(m_ctx);

        // m_cfgLang holds the resolved code, so a stored "system" never equals it and the language
        // is reapplied on every resume; it stays null if onCreate took the failure branch.
        if (m_cfgLang != null &&
            !m_cfgLang.equals(m_usp.getLang())) {
            initLanguage();
        }
    }

    @Override
    protected void onPause() {
        hideToast();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // MainApp is initialized only when getLcc is null; if that fails, releaseClearly runs and
        // super.onCreate, m_usp, m_nwdv and the language are all skipped.
        if (MainApp.getLcc() == null && !MainApp.initialize()) {
            MainApp.releaseClearly();
        } else {
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            super.onCreate(savedInstanceState);

            //获取类管理器
            m_usp   = MainApp.getLcc().getUserSharedPrefs();
            m_nwdv  = MainApp.getLcc().getNetworkDriver();

            // Must follow the m_usp assignment, since it reads the language from it.
            initLanguage();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //如果是欢迎界面，且启动列表成功，回退事件丢失
            if (ActivityStack.size() == 1 &&
                    ActivityStack.exist(WelcomeAct.class)) {
                return true;
            } else if (m_bMainAct) {
                long lTime = System.currentTimeMillis();

                //判断退出 app 的时间间隔，1 秒内再次按下则退出
                if (lTime - m_lLastKeyBackTime > 1000) {
                    showToast(R.string.cmn_msg_exitAppAgain);
                    m_lLastKeyBackTime = lTime;
                    return true;
                } else {
                    //app 释放
                    MainApp.releaseClearly();
                    return false;
                }
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                long lTime = System.currentTimeMillis();

                //处理双击问题，0.5 秒内忽略
                if (lTime - m_lLastClickTime <= 500) return true;
                else                                 m_lLastClickTime = lTime;
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    protected void setHomePage() {
        m_bMainAct = true;
    }

    private void initLanguage() {
        String              cfgLang = m_usp.getLang();
        Resources           res;
        Configuration       cfg;

        // "system" is resolved through getLangDefault before being mapped to a Locale.
        if (cfgLang.equals("system"))
            cfgLang = m_usp.getLangDefault();

        res = getResources();
        cfg = res.getConfiguration();

        // Codes that fromString maps to none of the three cases fall back to the device default
        // locale.
        switch (Config.LANGUAGE.fromString(cfgLang)) {
            case EN_US: cfg.locale = Locale.US; break;
            case ZH_CN: cfg.locale = Locale.SIMPLIFIED_CHINESE; break;
            case ZH_TW: cfg.locale = Locale.TRADITIONAL_CHINESE; break;
            default:    cfg.locale = Locale.getDefault(); break;
        }

        res.updateConfiguration(cfg, res.getDisplayMetrics());
        m_cfgLang = cfgLang;
    }
}
