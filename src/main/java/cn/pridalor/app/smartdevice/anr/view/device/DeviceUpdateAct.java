/*
 * Hosts the firmware update flow for one node by swapping the content frame between
 * DeviceUpdateFrag1 and DeviceUpdateFrag2. Handler messages drive the swap: what 6 shows Frag1 and
 * 7 shows Frag2. onCreate takes the node from the shared driver and sends 6, and Frag1 sends 7
 * after a successful update. Going back releases the fragment singletons so the next visit builds
 * fresh ones, and the listener closes the screen when the node leaves.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

/**
 * 设备管理 - 升级
 */
public class DeviceUpdateAct extends BaseAct {

    protected DeviceNode m_devNode;

    private FragmentManager m_fragMgr;
    /**
     * Code of the page last requested: 6 for Frag1, 7 for Frag2. onBackPressed reads it.
     */
    private int m_pageCurr = 6;

    protected Handler m_h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Recorded before the switch, so an unknown code is stored but changes no page.
            // commitAllowingStateLoss lets a replace arriving after state was saved go through
            // instead of throwing.
            m_pageCurr = msg.what;
            FragmentTransaction fragTrans = m_fragMgr.beginTransaction();
            switch (msg.what) {
                case 6: /* Frag1 */ {
                    fragTrans.replace(R.id.contentFrameLayout, DeviceUpdateFrag1.getInstance());
                    fragTrans.commitAllowingStateLoss();
                }
                break;
                case 7: /* Frag2 */ {
                    fragTrans.replace(R.id.contentFrameLayout, DeviceUpdateFrag2.getInstance());
                    fragTrans.commitAllowingStateLoss();
                }
                break;
            }
        }
    };

    /**
     * 设备
     */
    DeviceMgr.OnDeviceListener m_listener = new DeviceMgr.OnDeviceListener() {
        @Override
        public void onEnter(DeviceNode devNode) {
        }

        @Override
        public void onLeave(DeviceNode devNode) {
            if (devNode == m_devNode) {
                finish();
            }
        }

        @Override
        public void onChange(DeviceNode devNode) {
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_update_act);

        /* 参数传递 */
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        // Takes the node and clears the slot. The fragments read m_devNode directly, so it must be
        // set by the time Frag1 builds its view.
        m_devNode = shdv.deviceNode.get();
        shdv.deviceNode.set(null);

        m_fragMgr = getSupportFragmentManager();
        Message msg = new Message();
        msg.what = 6;
        m_h.sendMessage(msg);
    }

    /**
     * 操作系统BACK键
     */
    @Override
    public void onBackPressed() {
        // On the Frag2 page both singletons are released; otherwise only Frag1's is.
        if (m_pageCurr == 7) {
            DeviceUpdateFrag2.getInstance().release();
            DeviceUpdateFrag1.getInstance().release();
        }
        else {
            DeviceUpdateFrag1.getInstance().release();
        }

        super.onBackPressed();
    }
}
