/*
 * Shows the phone's current Wi-Fi network and, on button press, either hands that network to the
 * hosting BindDeviceAct to connect the device, or, in result-check mode, reads the device's own
 * info and forwards its status to the activity's handler. The mode comes from a static flag set
 * through getInstance and is read both in onCreateView and in the click handler. In check mode,
 * onCreateView takes the device node from the share driver and the click handler relies on it.
 * onWiFiChanged redraws the Wi-Fi label through the fragment's handler, both on creation and
 * whenever it is called again.
 */
package cn.pridalor.app.smartdevice.anr.view.bind;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.FragEx;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.NetworkDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindDeviceFrag4 extends FragEx {
    private static boolean m_bBindRetCheck = false;

    private static BindDeviceFrag4 m_instance;

    /**
     * Stores the mode before returning the shared, lazily created instance, so the mode applies to
     * the next view creation and the next click.
     */
    public static BindDeviceFrag4 getInstance(boolean bBindRetCheck) {
        m_bBindRetCheck = bBindRetCheck;
        if (m_instance == null)
            m_instance = new BindDeviceFrag4();
        return m_instance;
    }

    /**
     * Falls back to the non-check mode only when no instance exists; an existing instance keeps
     * the last mode.
     */
    public static BindDeviceFrag4 getInstance() {
        if (m_instance == null)
            m_instance = getInstance(false);
        return m_instance;
    }

    public void release() {
        m_instance = null;
    }


    /**
     * Inflated root, kept so that onWiFiChanged can find the label later. It is null until
     * onCreateView runs.
     */
    private View m_contentView;
    /**
     * Set only in check mode, and read only by the click handler's check-mode branch.
     */
    private DeviceNode m_devNode;

    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        m_contentView = inflater.inflate(R.layout.binddevice_frag4, parent, false);
        WiFiInfo wifiInfo = new WiFiInfo();
        final WiFiManager wifiMgr = new WiFiManager(getContext());
        wifiMgr.getCurrentWiFiInfo(wifiInfo);
        // The first label update goes through the same posted path that later Wi-Fi changes use.
        onWiFiChanged(wifiInfo);

        if (m_bBindRetCheck) {
            // The node is read from the share driver without clearing it there.
            m_devNode = MainApp.getLcc().getShareDriver().deviceNode.get();
            String checkTips = String.format(getString(R.string.bindDevice_frag4_widget_checkBindRetTips), m_devNode.getShowName());
            AppCompatTextView tips = (AppCompatTextView) m_contentView.findViewById(R.id.checkTips);
            tips.setText(checkTips);
        }

        AppCompatButton btn1 = (AppCompatButton) m_contentView.findViewById(R.id.btn1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means no toast. Any branch that stores a string id here gets that message
                // shown once, after the checks.
                int msgId = -1;
                NetworkDriver nwdv = MainApp.getLcc().getNetworkDriver();
                // Wi-Fi must be both enabled and connected; if either is false, the no-Wi-Fi
                // message is shown.
                if (nwdv.isWiFiEnabled(getContext()) && nwdv.isWiFiConnected(getContext())) {
                    WiFiInfo wifiInfoCurr = new WiFiInfo();
                    wifiMgr.getCurrentWiFiInfo(wifiInfoCurr);
                    // An empty SSID is reported as a read error rather than as "no Wi-Fi".
                    if (AlgoString.isEmpty(wifiInfoCurr.ssid)) {
                        msgId = R.string.bindDevice_frag4_widget_getWiFiInfoError;
                    } else {
                        // In normal mode the current network goes to the activity's connectDevice.
                        // In check mode the device is asked for its own info instead.
                        if (m_bBindRetCheck) {
                            showWorkingDlg(R.string.cmn_workingDlg_verifying);
                            String strJSON = m_devNode.getSelfInfo();
                            if (strJSON != null) {
                                try {
                                    JSONArray jsonArr = new JSONArray(strJSON);
                                    // Only a two-element array is accepted. If the first object
                                    // has "channel", the second is used; otherwise the first is
                                    // used. For example, [{"channel":6},{"status":1}] sends status
                                    // 1.
                                    if (jsonArr.length() == 2) {
                                        JSONObject jsonObj;
                                        if (jsonArr.getJSONObject(0).has("channel"))
                                            jsonObj = jsonArr.getJSONObject(1);
                                        else
                                            jsonObj = jsonArr.getJSONObject(0);
                                        hideWorkingDlg();

                                        // The result goes to the activity's handler with fixed
                                        // what and arg1 values and the device status in arg2.
                                        Message msg = new Message();
                                        msg.what = 2;
                                        msg.arg1 = 3;
                                        // A missing or non-integer "status" throws, so no message
                                        // is sent and the read-error toast is shown instead.
                                        msg.arg2 = jsonObj.getInt("status");
                                        ((BindDeviceAct) getActivity()).m_h.sendMessage(msg);
                                    } else {
                                        msgId = R.string.bindDevice_frag4_widget_getWiFiInfoError;
                                    }
                                } catch (JSONException e) {
                                    msgId = R.string.bindDevice_frag4_widget_getWiFiInfoError;
                                }
                                hideWorkingDlg();
                            } else {
                                msgId = R.string.bindDevice_frag4_widget_getWiFiInfoError;
                                hideWorkingDlg();
                            }
                        } else {
                            ((BindDeviceAct) getActivity()).connectDevice(wifiInfoCurr, 3);
                        }
                    }
                } else {
                    msgId = R.string.bindDevice_frag4_msg_noAnyWiFi;
                }

                if (msgId != -1)
                    showToast(msgId);
            }
        });
        return m_contentView;
    }

    /**
     * Any RuntimeException inside the posted task is swallowed, for example when there is no view
     * or activity yet. A NullPointerException from the post call itself is also swallowed. Either
     * way, the label simply stays unchanged.
     */
    public void onWiFiChanged(final WiFiInfo wifiInfo) {
        try {
            m_h.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        AppCompatTextView tv1 = (AppCompatTextView) m_contentView.findViewById(R.id.tv1);
                        Drawable drawable;
                        // A null SSID, or a placeholder containing "unknown ssid", counts as
                        // disconnected and shows the Wi-Fi-off icon.
                        if (wifiInfo.ssid == null || wifiInfo.ssid.contains("unknown ssid")) {
                            tv1.setText(R.string.bindDevice_frag4_widget_disconnect);
                            drawable = getActivity().getResources().getDrawable(R.mipmap.ic_cmn_wifi_off);
                        } else {
                            tv1.setText(wifiInfo.ssid);
                            drawable = getActivity().getResources().getDrawable(R.mipmap.ic_cmn_wifi_on);
                        }
                        // setCompoundDrawables draws with the drawable's own bounds, so they must
                        // be set first, or the icon would have zero size.
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        tv1.setCompoundDrawables(drawable, null, null, null);
                    } catch (RuntimeException e) {
                    }
                }
            });
        } catch (NullPointerException e) {
        }
    }
}
