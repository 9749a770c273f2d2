package cn.pridalor.app.smartdevice.anr.view.bind;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.common.ThreadEx;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;
import java.util.Vector;

/**
 * 绑定设备
 * <p>Hosts the four bind pages. Each page is picked by the {@code what} of a message to
 * {@link #m_h}: 0 BindDeviceFrag1 (scan, join the lamp's own Wi-Fi), 1 BindDeviceFrag2 (choose the
 * router), 2 BindDeviceFrag3 (result; arg2 is the status the lamp reported, 1 = bound), 3
 * BindDeviceFrag4 (arg2 1 = check the result again, otherwise join the lamp's Wi-Fi by hand). arg1
 * is the page that sends the message.</p>
 */
public class BindDeviceAct extends BaseAct {

    /**
     * Request code of the location permission, which Wi-Fi scan results need.
     */
    private static final int REQUEST_LOCATION = 1;

    /**
     * How long connectDevice looks for the lamp, in ms.
     */
    private static final long FIND_DEVICE_TIMEOUT = 15000L;

    /**
     * Page code of the page shown, the last what handled.
     */
    private int m_pageCurr = 0;

    /**
     * Scan results shared between the pages: filled by BindDeviceFrag1, listed as routers by
     * BindDeviceFrag2.
     */
    public ArrayList<WiFiInfo> m_wifis = new ArrayList<WiFiInfo>();

    /**
     * The SSID of the lamp's network the phone is on; set by connectDevice before BindDeviceFrag2
     * is shown, which reconnects to it and leaves when the phone is elsewhere.
     */
    public String m_strSsidCurr;

    /**
     * Set by BindDeviceFrag1 when it asked for the location permission, so the scan runs once it is
     * granted.
     */
    public boolean m_bNeedGrant = false;

    private boolean m_bIsRegisterReceiver = false;

    /**
     * The activity's own handler; it hides ActivityEx.m_h, a plain main-looper handler, which has
     * no callback.
     */
    public Handler m_h = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Fragment frag;
            switch (msg.what) {
                case 0: /* Frag1 */
                    frag = BindDeviceFrag1.getInstance();
                    break;
                case 1: /* Frag2 */
                    frag = BindDeviceFrag2.getInstance();
                    break;
                case 2: /* Frag3 */
                    frag = BindDeviceFrag3.getInstance(msg.arg2 == 1);
                    break;
                case 3: /* Frag4 */
                    frag = BindDeviceFrag4.getInstance(msg.arg2 == 1);
                    break;
                default:
                    return;
            }

            m_pageCurr = msg.what;
            FragmentTransaction fragTrans = getSupportFragmentManager().beginTransaction();
            fragTrans.replace(R.id.contentFrameLayout, frag);
            fragTrans.commitAllowingStateLoss();
        }
    };

    /**
     * Hands every Wi-Fi change, with the network the phone is on now, to the page shown.
     */
    private BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                WiFiInfo wifiInfo = new WiFiInfo();
                WiFiManager wifiMgr = new WiFiManager(m_ctx);
                wifiMgr.getCurrentWiFiInfo(wifiInfo);

                switch (m_pageCurr) {
                    case 0:
                        BindDeviceFrag1.getInstance().onWiFiChanged(wifiInfo);
                        break;
                    case 1:
                        BindDeviceFrag2.getInstance().onWiFiChanged(wifiInfo);
                        break;
                    case 3:
                        BindDeviceFrag4.getInstance().onWiFiChanged(wifiInfo);
                        break;
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        if (m_bIsRegisterReceiver) {
            unregisterReceiver(m_receiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_device_act);

        ((AppCompatTextView) findViewById(R.id.title)).setText(R.string.setting_item_bindDevice);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(m_receiver, filter);
        m_bIsRegisterReceiver = true;

        // The first page goes through the handler like every later switch.
        Message msg = new Message();
        msg.what = 0;
        m_h.sendMessage(msg);
    }

    /**
     * 操作系统BACK键
     * <p>Leaves the screen from any page. The pages are static instances and are released, so the
     * next bind starts afresh. finish() rather than the fragment back stack: BindDeviceFrag2 calls
     * this from its onCreateView, while a transaction runs.</p>
     */
    @Override
    public void onBackPressed() {
        BindDeviceFrag1.getInstance().release();
        BindDeviceFrag2.getInstance().release();
        BindDeviceFrag3.getInstance().release();
        BindDeviceFrag4.getInstance().release();

        finish();
    }

    /**
     * Whether the location permission, which Wi-Fi scan results need, is granted.
     */
    public boolean checkLocationGrant() {
        return ContextCompat.checkSelfPermission(m_ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the location permission; the answer comes to onRequestPermissionsResult.
     */
    public void requestLocationGrant() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // BindDeviceFrag1 skipped its scan while the permission was missing.
        if (requestCode == REQUEST_LOCATION && m_bNeedGrant && checkLocationGrant()) {
            m_bNeedGrant = false;
            BindDeviceFrag1.getInstance().scanDevice();
        }
    }

    /**
     * Finds the lamp reachable through the given Wi-Fi and goes on to BindDeviceFrag2 with it in
     * ShareDriver.deviceNode; otherwise a toast says it was not found. The search runs on the pool,
     * so this returns at once; the working dialog is shown until it ends.
     *
     * @param wifiInfo the lamp's own network, which the phone is on: the one just joined from
     *                 BindDeviceFrag1, or the current one from BindDeviceFrag4
     * @param nPage    the calling page: 0 BindDeviceFrag1, 3 BindDeviceFrag4
     */
    public void connectDevice(final WiFiInfo wifiInfo, final int nPage) {
        showWorkingDlg(R.string.bindDevice_frag1_workingDlg_connecting);

        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                DeviceNode devNode = findDevice(wifiInfo.bssid);

                hideWorkingDlg();

                if (devNode == null) {
                    showToast(R.string.bindDevice_frag1_msg_connectDeviceFailure);
                } else {
                    m_strSsidCurr = wifiInfo.ssid;
                    MainApp.getLcc().getShareDriver().deviceNode.set(devNode);

                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = nPage;
                    m_h.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Waits up to FIND_DEVICE_TIMEOUT for the lamp whose bssid is the given one (the BSSID of the
     * lamp's own network) to be reached over the Wi-Fi. A new lamp is listed by the device core when
     * it finds it; a known one that is offline is asked for once with refresh.
     *
     * @return its node, or null when it was not reached in time
     */
    private DeviceNode findDevice(String strBssid) {
        DeviceMgr devMgr = MainApp.getLcc().getDeviceMgr();
        boolean bRefreshed = false;
        long lTime1 = System.currentTimeMillis();

        while (true) {
            // Lamps are the children of the groups, the undefined group included.
            Vector<DeviceNode> groupNodes = devMgr.getDeviceNodes();
            for (DeviceNode groupNode : groupNodes) {
                Vector<DeviceNode> childNodes = groupNode.getChildren();
                for (DeviceNode childNode : childNodes) {
                    String strBssidChild = childNode.getBssid();
                    if (strBssidChild != null && strBssidChild.equalsIgnoreCase(strBssid)) {
                        if (childNode.isNative()) {
                            return childNode;
                        }

                        if (!bRefreshed) {
                            devMgr.refresh(childNode.getDevice());
                        }
                    }
                }
            }
            bRefreshed = true;

            long lTime2 = System.currentTimeMillis();
            if (lTime2 - lTime1 > FIND_DEVICE_TIMEOUT) {
                return null;
            }

            ThreadEx.trySleep(500);
        }
    }
}
