/*
 * Shows and edits one smart device: its name, on/off state, brightness and colour temperature,
 * group, Wi-Fi binding, connections, firmware and reset or delete actions. The device, the
 * ungrouped parent node and the group list arrive through the shared ShareDriver slots, which
 * onCreate reads and then clears. Each row of m_data maps by its string id to a handler. Most
 * handlers show a working dialog, call the device on the cached thread pool, then update rows and
 * refresh the adapter. A device listener and a Wi-Fi broadcast receiver keep the group list, the
 * timer row and the online state current while the screen is open.
 */
package cn.pridalor.app.smartdevice.anr.view.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.VarietyRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import cn.pridalor.app.smartdevice.anr.view.timer.TimerSwitchAct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen for a single device node. It works only with a non-null node taken from
 * ShareDriver.deviceNode, and it finishes at once when that slot is empty.
 */
public class DeviceDetailAct extends BaseAct
{
    /**
     * Row list shared with DetailDeviceAdapter. Code that inserts or removes the timer row holds
     * its monitor, and row handlers find entries by stringid, not by fixed position.
     */
    private final ArrayList<ListItem> m_data = new ArrayList<ListItem>();
    /**
     * Candidate parents offered in the group dialog, copied from ShareDriver.deviceNodes. A dialog
     * choice index is used directly as an index into this list.
     */
    private final ArrayList<DeviceNode> m_group = new ArrayList<DeviceNode>();

    private DetailDeviceAdapter m_adapter;
    /**
     * The device shown here. Almost every handler checks its isOnline() first and shows the
     * offline toast instead of acting.
     */
    private DeviceNode m_devNode;
    /**
     * Parent node that counts as "not grouped". The timer row is shown only while m_devNode's
     * parent is this node, and a move away from it sends updateDevice a null old parent.
     */
    private DeviceNode m_devNodeUND;
    /**
     * Timer row, built once in onCreate. It is inserted at or removed from index 4, just after the
     * nickname, switch, dimming and group rows, as the parent changes.
     */
    private ListItem m_itemTimer;
    /**
     * Group dialog that is currently open, or null. The device listener uses it to close and
     * rebuild the dialog when the group list changes.
     */
    private BottomSheetDialogEx m_dlgGroup;
    /**
     * Last connection info JSON, holding a "maxLink" number and an "items" array. It is passed to
     * DeviceConnectionsAct and replaced by that activity's result.
     */
    private String m_strLinkInfo;
    /**
     * Last Wi-Fi info JSON, whose "ssid" fills the Wi-Fi row. It is passed to and updated from
     * DeviceWiFiInfoAct.
     */
    private String m_strWiFiInfo;
    /**
     * SSID the phone is on now, or "" when there is none or it is a placeholder. The receiver
     * compares new broadcasts against it.
     */
    private String m_strWiFiSSID;

    /**
     * Router text for the unbind row: the bound router's "ssid", or the localised not-bound text.
     * It stays null until refreshData reads a status entry, and null is then shown and treated as
     * unknown binding.
     */
    private String m_strWiFiRouter;
    /**
     * True only while onItemDestroyDevice is inside deleteDevice, so the listener can tell this
     * screen's own deletion from a removal made elsewhere.
     */
    private boolean m_bIsTryDelete = false;
    /**
     * Set only after the receiver is registered, because onCreate can finish early before
     * registering and onDestroy must not unregister a receiver that was never registered.
     */
    private boolean m_bIsRegisterReceiver = false;

    /**
     * Watches network state broadcasts. When the phone's SSID changes, the device is marked
     * offline, because its local link can no longer be assumed.
     */
    private BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only NETWORK_STATE_CHANGED_ACTION is registered, but the action is still checked
            // before the SSID is read.
            if(intent != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                WiFiInfo wifiInfo = new WiFiInfo();
                WiFiManager wifiMgr = new WiFiManager(m_ctx);

                wifiMgr.getCurrentWiFiInfo(wifiInfo);
                String strCurrSSID = wifiInfo.ssid;
                // A null SSID, one containing "unknown ssid", or exactly "0x" all normalise to "",
                // the same rule onCreate applies, so the two values compare alike.
                if(strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x"))
                    strCurrSSID = "";

                // Fires on any real change, including dropping to "" or joining another network.
                // For example, moving from network A to B stores B, sets the node offline and
                // refreshes the rows.
                if(!m_strWiFiSSID.equals(strCurrSSID))
                {
                    m_strWiFiSSID = strCurrSSID;
                    m_devNode.setOffline();
                    notifyDataSetChanged(m_adapter);
                }
            }
        }
    };

    /**
     * Keeps this screen in step with the device manager. Groups joining or leaving update m_group
     * and rebuild an open group dialog, removal of this device closes the screen, and changes to
     * it refresh the timer row.
     */
    DeviceMgr.OnDeviceListener m_listener = new DeviceMgr.OnDeviceListener()
    {
        @Override
        public void onEnter(DeviceNode devNode)
        {
            // Any node that is not a child, which includes groups, becomes a candidate parent.
            if(devNode.getType() != DeviceConstants.XL_DEVICE_TYPE.CHILD)
            {
                // Inserts before the current last entry so that entry stays last. For example,
                // with [A, B, U], a new C goes to index 2, giving [A, B, C, U].
                int pos = m_group.size() - 1;
                m_group.add(pos, devNode);

                // An open dialog holds an out-of-date item list, so it is cancelled and rebuilt
                // through runOnUiThread, letting onItemGroup create views on the UI thread
                // whatever thread delivered the callback.
                if(m_dlgGroup != null)
                {
                    m_dlgGroup.cancel();
                    m_dlgGroup = null;

                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            onItemGroup();
                        }
                    });
                }
            }
        }

        @Override
        public void onLeave(DeviceNode devNode)
        {
            // Only GROUP nodes are removed from m_group here. Any other type that leaves is
            // checked against the shown device instead.
            if(devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP)
            {
                m_group.remove(devNode);

                if(m_dlgGroup != null)
                {
                    m_dlgGroup.cancel();
                    m_dlgGroup = null;

                    // The dialog is rebuilt only while more than one entry remains, which matches
                    // onItemGroup's single-entry guard.
                    if(m_group.size() > 1)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                onItemGroup();
                            }
                        });
                    }
                }
            }
            else if(devNode == m_devNode)
            {
                // Result code 12 tells the caller the device vanished from outside this screen. A
                // deletion started here leaves the result unset because m_bIsTryDelete is true
                // during deleteDevice.
                if(!m_bIsTryDelete)
                    setResult(12);

                finish();
            }
        }

        @Override
        public void onChange(DeviceNode devNode)
        {
            // Changes to other nodes are ignored. For this device, the timer row is fixed up and
            // then all rows are rebound.
            if(devNode == m_devNode)
            {
                synchronized(m_data)
                {
                    // The contains checks keep the timer row present exactly once: it is removed
                    // when the device left the ungrouped parent and added back when it returned.
                    if(m_devNode.getParentNode() != m_devNodeUND && m_data.contains(m_itemTimer))
                    {
                        m_data.remove(m_itemTimer);
                        notifyItemRemoved(m_adapter, 4);
                    }
                    else if(m_devNode.getParentNode() == m_devNodeUND && !m_data.contains(m_itemTimer))
                    {
                        m_data.add(4, m_itemTimer);
                        notifyItemInserted(m_adapter, 4);
                    }
                }
                notifyDataSetChanged(m_adapter);
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        // The receiver is unregistered only when it was registered, because onCreate may have
        // finished before reaching registerReceiver.
        if(m_bIsRegisterReceiver)
            unregisterReceiver(m_receiver);

        super.onDestroy();

        // The listener was registered before the early-exit check in onCreate, so it is removed on
        // every path through onDestroy.
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registered first, so group or device changes that arrive while the screen is being built
        // still reach m_listener.
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_detail_act);
        ((AppCompatTextView)findViewById(R.id.title)).setText(R.string.deviceDetail_title);

        // ShareDriver works as a one-shot hand-off: the three slots are read and then cleared
        // right away, so a later screen cannot pick up this device by mistake.
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        m_devNode = shdv.deviceNode.get();
        m_devNodeUND = shdv.deviceNodeUND.get();
        m_group.addAll(shdv.deviceNodes);

        shdv.deviceNode.set(null);
        shdv.deviceNodeUND.set(null);
        shdv.deviceNodes.clear();

        // Without a device node nothing below can work, so the screen shows a data error and
        // closes.
        if(m_devNode == null)
        {
            showToast(R.string.cmn_msg_dataError);
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // Registered only after the device check, which is why m_bIsRegisterReceiver records
        // whether this step ran.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        registerReceiver(m_receiver, filter);
        m_bIsRegisterReceiver = true;

        WiFiInfo wifiInfo = new WiFiInfo();
        WiFiManager wifiMgr = new WiFiManager(m_ctx);

        wifiMgr.getCurrentWiFiInfo(wifiInfo);
        String strCurrSSID = wifiInfo.ssid;
        // Same normalisation as the receiver, so the first broadcast is compared against a
        // matching starting value.
        if(strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x"))
            m_strWiFiSSID = "";
        else
            m_strWiFiSSID = wifiInfo.ssid;

        // Built even when it is not shown, so later listener or group moves can insert this same
        // object.
        m_itemTimer = new ListItem(ListItem.TYPE.NEXT, R.mipmap.ic_dd_timerswitch, R.string.groupDetail_item_timerSwitch);

        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_nickname,                        R.string.deviceDetail_item_nickname));
        m_data.add(new ListItem(ListItem.TYPE.SWITCH, R.mipmap.ic_dd_switch,                          R.string.deviceDetail_item_switch));
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_dimming,                         R.string.deviceDetail_item_dimming));
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_group,                           R.string.deviceDetail_item_group));
        // Only a device whose parent is the ungrouped node gets the timer row. This puts it at
        // index 4 and shifts every later row down by one.
        if(m_devNode.getParentNode() == m_devNodeUND)
            m_data.add(m_itemTimer);
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_physicsswitch,                   R.string.deviceDetail_item_physicsSwitch));
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_connections,                     R.string.deviceDetail_item_connections));
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_wifiinfo,                        R.string.deviceDetail_item_wifiInfo));
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_physicsinfo,                     R.string.deviceDetail_item_physicsInfo));
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_firmwareupdate,                  R.string.deviceDetail_item_firmwareUpdate));
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_physicsreset,                    R.string.deviceDetail_item_physicsReset));
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_breakrouter,                     R.string.deviceDetail_item_unbindDevice));
        m_data.add(new ListItem(ListItem.TYPE.NEXT,   R.mipmap.ic_dd_destroy,                         R.string.deviceDetail_item_deleteDevice));

        // Needs m_data and m_devNode to be filled, because the adapter is built from both.
        initRecyclerView();

        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        // 设置下拉刷新进度条的颜色
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);

        // 下拉刷新触发时的回调方法
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // The spinner is cleared at once; progress is shown by the working dialog instead.
                swipeRefreshLayout.setRefreshing(false);
                // A refresh is asked of the device manager only when m_nwdv reports a network.
                // After that, the node's current online flag decides whether to reload.
                if (m_nwdv.isConnected(m_ctx)) MainApp.getLcc().getDeviceMgr().refresh(m_devNode.getDevice());
                if (!m_devNode.isOnline())
                {
                    showToast(R.string.deviceDetail_msg_offline);
                    return;
                }
                // Skipped while a working dialog is showing, so two loads do not overlap.
                if (!isWorkingDlgShowing()) refreshData();
            }
        });
        // First load of the router, Wi-Fi and connection tips. It runs even when the device is
        // offline, and then only rewrites the tips from the values already stored.
        refreshData();
    }

    /**
     * Wires the row list to the adapter and sends taps and switch changes to the handlers below.
     */
    private void initRecyclerView()
    {
        m_adapter = new DetailDeviceAdapter(this, m_data, m_devNode);

        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list is set to a fixed size. Row inserts and removes are announced through
        // notifyItemInserted or notifyItemRemoved.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);
        m_adapter.setOnItemClickListener(new VarietyRecyclerAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // Rows are matched by label string id rather than by position, because the timer
                // row moves every row after index 4 when it appears or disappears.
                switch(m_data.get(position).stringid)
                {
                    case R.string.deviceDetail_item_nickname:
                        onItemNickname(); break;
                    case R.string.deviceDetail_item_group:
                        onItemGroup(); break;
                    case R.string.deviceDetail_item_physicsSwitch:
                        if(!m_devNode.isOnline())
                            showToast(R.string.deviceDetail_msg_offline);
                        else
                        {
                            // The target screen reads the device from the ShareDriver slot. The
                            // group list slot is cleared so no stale list goes with it.
                            ShareDriver shdv = MainApp.getLcc().getShareDriver();
                            shdv.deviceNode.set(m_devNode);
                            shdv.deviceNodes.clear();

                            startActivity(new Intent(m_ctx, DevicePhysicsSwitchAct2.class));
                        }
                        break;
                    case R.string.deviceDetail_item_wifiInfo:
                        if(!m_devNode.isOnline())
                            showToast(R.string.deviceDetail_msg_offline);
                        else
                        {
                            ShareDriver shdv = MainApp.getLcc().getShareDriver();
                            shdv.deviceNode.set(m_devNode);

                            // The current Wi-Fi JSON goes along as an extra. The result comes back
                            // in onActivityResult under request code 10.
                            Intent itt =  new Intent(m_ctx, DeviceWiFiInfoAct.class);
                            itt.putExtra("WiFiInfo", m_strWiFiInfo);
                            startActivityForResult(itt, 10);
                        }
                        break;
                    case R.string.deviceDetail_item_connections:
                        if (!m_devNode.isOnline())
                            showToast(R.string.deviceDetail_msg_offline);
                        else
                        {
                            ShareDriver shdv = MainApp.getLcc().getShareDriver();
                            shdv.deviceNode.set(m_devNode);

                            // Request code 9, whose result is read back as a new "LinkInfo" in
                            // onActivityResult.
                            Intent itt =  new Intent(m_ctx, DeviceConnectionsAct.class);
                            itt.putExtra("LinkInfo", m_strLinkInfo);
                            startActivityForResult(itt, 9);
                        }
                        break;
                    case R.string.groupDetail_item_timerSwitch:
                        if(!m_devNode.isOnline())
                            showToast(R.string.deviceDetail_msg_offline);
                        else
                        {
                            ShareDriver shdv = MainApp.getLcc().getShareDriver();
                            shdv.deviceNode.set(m_devNode);

                            // Request code 11. onActivityResult only reads the result code, and 11
                            // means the group was changed remotely.
                            startActivityForResult(new Intent(m_ctx, TimerSwitchAct.class), 11);
                        }
                        break;
                    // Both ids open the same brightness and colour-temperature dialog.
                    case R.string.deviceDetail_item_coolWarm:
                    case R.string.deviceDetail_item_dimming:
                        onItemDimmingMore();
                        break;
                    case R.string.deviceDetail_item_firmwareUpdate:
                        if(!m_devNode.isOnline())
                            showToast(R.string.deviceDetail_msg_offline);
                        else
                        {
                            // Firmware update needs a known router binding. A null value, the
                            // unknown text or the not-bound text all block it with matching
                            // toasts, and only a real router SSID lets the update screen open.
                            String strText = m_strWiFiRouter;

                            String strNotBind = m_ctx.getResources().getString(R.string.deviceDetail_widget_notBind);
                            String strUnknown = m_ctx.getResources().getString(R.string.deviceDetail_widget_unknownBind);

                            if(strText == null || strText.equals(strUnknown))
                                showToast(R.string.deviceDetail_msg_unknownBind);
                            else if(strText.equals(strNotBind))
                                showToast(R.string.deviceDetail_msg_notBind);
                            else
                            {
                                ShareDriver shdv = MainApp.getLcc().getShareDriver();
                                shdv.deviceNode.set(m_devNode);

                                startActivity(new Intent(m_ctx, DeviceUpdateAct.class));
                            }
                        }
                        break;
                    case R.string.deviceDetail_item_physicsInfo:
                        onItemPhysicsInfo();
                        break;
                    case R.string.deviceDetail_item_physicsReset:
                        onItemPhysicsReset();
                        break;
                    case R.string.deviceDetail_item_unbindDevice:
                        // The row position is passed so the handler can read that row's tips text.
                        onItemUnbindDevice(position);
                        break;
                    case R.string.deviceDetail_item_deleteDevice:
                        onItemDestroyDevice();
                        break;
                }
            }

            @Override
            public void onItemLongClick(View view, int position)
            {
            }

            @Override
            public void onItemCheckedChange(CompoundButton compoundButton, boolean bIsChecked, int position)
            {
                // Any checked change, including the switch row's, goes to onItemSwitch.
                onItemSwitch(compoundButton, bIsChecked);
            }
        });
    }

    /**
     * Opens a rename editor. On save it checks the new name, then renames the device, stores it
     * and syncs it on the pool, rolling the local name back on failure.
     */
    private void onItemNickname()
    {
        if(!m_devNode.isOnline())
            showToast(R.string.deviceDetail_msg_offline);
        else
        {
            final BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
            // EDITOR type provides the text field used through getEditText below.
            builder.setType(BottomSheetDialogEx.Builder.TYPE.EDITOR);
            builder.setTitle(R.string.cmn_rename_title);
            builder.setPositiveButton(R.string.cmn_dlg_btn_save, null);
            builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);

            final BottomSheetDialogEx dialog = builder.create();
            dialog.show();
            // The emoji filter limits what can be typed. The save handler still rejects anything
            // containsEmoji reports.
            InputFilter[] emojiFilter = { AlgoString.emojiFilter };
            dialog.getEditText().setText(m_devNode.getShowName());
            dialog.getEditText().setSelection(m_devNode.getShowName().length());
            dialog.getEditText().setFilters(emojiFilter);
            dialog.getEditText().addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Checked on every edit against the same limits used on save: at most 20 chars
                    // and 21 bytes in the platform default charset, which is UTF-8 on Android.
                    String strText = dialog.getEditText().getText().toString();

                    // For example, seven three-byte characters make 21 bytes and pass. An eighth
                    // makes 24 bytes and is cut off.
                    if(strText.getBytes().length > 21 || strText.length() > 20)
                    {
                        // Only the last character is dropped. setText fires onTextChanged again,
                        // so the trimming repeats until the text fits.
                        strText = strText.substring(0, strText.length() - 1);

                        dialog.getEditText().setText(strText);

                        Editable editable = dialog.getEditText().getText();
                        Selection.setSelection(editable, editable.length());

                        showToast(R.string.cmn_rename_msg_lengthIsInvalid);
                    }
                }

                @Override
                public void afterTextChanged(Editable s)
                {
                }
            });
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Trimmed before any checks, so a name of only spaces counts as empty and
                    // spacing at the ends does not count as a change.
                    final String newNickname = dialog.getEditText().getText().toString().trim();
                    final String oldNickname = m_devNode.getShowName();

                    // Order of checks: emoji, unchanged, empty, then length. Only the first
                    // failing check gives a toast.
                    if(AlgoString.containsEmoji(newNickname))
                        showToast(R.string.cmn_rename_msg_containsEmoji);
                    else if(newNickname.equals(oldNickname))
                        showToast(R.string.cmn_rename_msg_noChange);
                    else if(AlgoString.isEmpty(newNickname))
                        showToast(R.string.cmn_rename_msg_isEmpty);
                    else
                    {
                        // The same byte and char limits as the live watcher, checked again here
                        // because pasted or trimmed text may differ from what was typed.
                        int nLength = newNickname.getBytes().length;
                        if(newNickname.length() < 1 || nLength > 21 || newNickname.length() > 20)
                            showToast(R.string.cmn_rename_msg_lengthIsInvalid);
                        else
                        {
                            // The editor is closed before the slow work starts. Results are
                            // reported by toast only.
                            dialog.cancel();

                            showWorkingDlg(R.string.cmn_workingDlg_renaming);
                            MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                    // Each step runs only if the one before it succeeded: local
                                    // rename, then the manager update, then the sync record, then
                                    // the change callback.
                                    bIsSuccess.set(m_devNode.setShowName(newNickname));
                                    if (bIsSuccess.get())
                                        bIsSuccess.set(MainApp.getLcc().getDeviceMgr().updateDevice(m_devNode.getDevice()));
                                    if (bIsSuccess.get())
                                        MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(m_devNode.getDevice(), true, false, new ArrayList<String>());
                                    if (bIsSuccess.get()) {
                                        MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_devNode.getDevice());
                                        showToast(R.string.cmn_rename_msg_success);
                                        notifyDataSetChanged(m_adapter);
                                    } else {
                                        showToast(R.string.cmn_rename_msg_failure);
                                        // On failure the old name is put back, so the row and the
                                        // node agree with what the device kept.
                                        m_devNode.setShowName(oldNickname);
                                    }
                                    hideWorkingDlg();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows m_group as a single-choice list with the current parent preselected. On confirm, it
     * moves the device to the chosen group on the pool.
     */
    private void onItemGroup()
    {
        // With one entry there is nothing to switch to.
        if(m_group.size() == 1)
            showToast(R.string.deviceDetail_msg_changeGroupSingle);
        else
        {
            // Mutable holder captured by the anonymous listeners. It stays -1 when the current
            // parent is not in m_group.
            final AtomicInteger index = new AtomicInteger(-1);
            final ArrayList<String> listItem = new ArrayList<String>();

            for(DeviceNode devNode : m_group)
            {
                listItem.add(devNode.getShowName());
                // The first entry that is the current parent wins, so a duplicate entry later in
                // the list cannot move the preselection.
                if(index.get() < 0 && devNode == m_devNode.getParentNode())
                    index.set(listItem.size() - 1);
            }

            // Item order equals m_group order, which is what lets "which" index m_group on
            // confirm.
            String[] items = listItem.toArray(new String[listItem.size()]);

            final BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
            builder.setType(BottomSheetDialogEx.Builder.TYPE.SINGLE_CHOICE);
            builder.setTitle(R.string.deviceDetail_item_group);
            builder.setCheckButtonDirection(false);
            builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
            builder.setPositiveButton(R.string.cmn_dlg_btn_confirm, null);
            builder.setSingleChoiceItems(items, index.get(), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    index.set(which);
                }
            });

            // Stored so the device listener can cancel and rebuild this dialog when groups come or
            // go.
            m_dlgGroup = builder.create();
            final BottomSheetDialogEx dialog = m_dlgGroup;
            dialog.show();
            // Not cancelable, so the dialog only closes through its buttons or the device
            // listener. Once it is closed, the listener has no dialog to rebuild.
            dialog.setCancelable(false);
            // The field is cleared only if it still points at this dialog. A late dismiss of a
            // replaced dialog must not drop the reference to its rebuilt successor.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface d)
                {
                    if(m_dlgGroup == dialog)
                        m_dlgGroup = null;
                }
            });
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The chosen index maps straight to m_group. The old parent is captured now so
                    // a failure can restore it.
                    final DeviceNode devParentNew = m_group.get(index.get());
                    final DeviceNode devParentOld = m_devNode.getParentNode();
                    // Choosing the current parent only shows a toast and leaves the dialog open.
                    if(m_devNode.getParentNode() == devParentNew)
                        showToast(R.string.deviceDetail_msg_changeGroupNoChange);
                    else
                    {
                        dialog.cancel();

                        showWorkingDlg(R.string.cmn_workingDlg_modifying);
                        MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AtomicBoolean bIsSuccess = new AtomicBoolean(false);

                                // The parent is changed first because updateDevice reads it from
                                // the node. The old parent's device is passed only when leaving a
                                // real group, not the ungrouped node.
                                m_devNode.setParentDevice(devParentNew);
                                XLDevice oldParent = null;
                                if (devParentOld != m_devNodeUND)
                                    oldParent = devParentOld.getDevice();

                                bIsSuccess.set(MainApp.getLcc().getDeviceMgr().updateDevice(m_devNode.getDevice(), oldParent));
                                if (bIsSuccess.get()) {
                                    // The in-memory tree is changed only after the manager
                                    // accepted the update. A failure instead resets the parent
                                    // through the else branch below.
                                    devParentOld.removeChild(m_devNode);
                                    devParentNew.addChild(m_devNode);
                                    MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(m_devNode.getDevice(), false, true, new ArrayList<String>());

                                    // 定时开关项只在未分组时显示
                                    synchronized (m_data) {
                                        // A parent whose own parent is null is treated as
                                        // ungrouped. Moving into it inserts the timer row at index
                                        // 4, and moving out of it removes index 4.
                                        if (devParentNew.getParentNode() == null) {
                                            m_data.add(4, m_itemTimer);
                                            notifyItemInserted(m_adapter, 4);
                                        } else if (devParentOld.getParentNode() == null) {
                                            m_data.remove(4);
                                            notifyItemRemoved(m_adapter, 4);
                                        }
                                    }
                                    MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_devNode.getDevice());
                                } else
                                    m_devNode.setParentDevice(devParentOld);

                                // Success only refreshes the rows, because the timer row was
                                // already handled above. Failure reports it after the parent was
                                // put back.
                                if (bIsSuccess.get()) {
                                    notifyDataSetChanged(m_adapter);
                                } else {
                                    showToast(R.string.deviceDetail_msg_changeGroupFailure);
                                }
                                hideWorkingDlg();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Opens a dialog with two sliders: sb1 sets brightness and sb2 sets cool/warm, each written to
     * the device when the finger lifts.
     */
    private void onItemDimmingMore()
    {
        if(!m_devNode.isOnline())
            showToast(R.string.deviceDetail_msg_offline);
        else
        {
            View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.cmn_dlg_dimmingmore, null);
            final AppCompatTextView tv1 = (AppCompatTextView)contentView.findViewById(R.id.tv1);
            final AppCompatTextView tv2 = (AppCompatTextView)contentView.findViewById(R.id.tv2);
            final AppCompatSeekBar sb1 = (AppCompatSeekBar)contentView.findViewById(R.id.sb1);
            final AppCompatSeekBar sb2 = (AppCompatSeekBar)contentView.findViewById(R.id.sb2);
            // Each slider's tag holds the last value the device accepted. The write is skipped
            // when the released value matches it, and the slider returns to it on failure.
            sb1.setTag(m_devNode.getDimming());
            sb2.setTag(m_devNode.getCoolWarm());
            sb1.setProgress((Integer)sb1.getTag());
            sb2.setProgress((Integer)sb2.getTag());
            tv1.setText(String.valueOf((Integer)sb1.getTag()) + "%");
            tv2.setText(String.valueOf((Integer)sb2.getTag()) + "%");
            // Cool/warm cannot be set at 0 brightness, so sb2 starts disabled. The sb1 handler
            // toggles it again after each write.
            if((Integer)sb1.getTag() == 0)
                sb2.setEnabled(false);
            else
                sb2.setEnabled(true);
            sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    tv1.setText(String.valueOf(progress) + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    // For example, a tag of 40 with release at 40 does nothing, while release at
                    // 65 sends a write and stores 65 only on success.
                    final int progPrev = (Integer)seekBar.getTag();
                    final int progCurr = seekBar.getProgress();
                    if(progCurr != progPrev)
                    {
                        showWorkingDlg(R.string.cmn_workingDlg_setting);
                        MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                // A drop to 0 is sent as switching the device off, not as dimming
                                // to 0.
                                if(seekBar.getProgress() == 0) {
                                    bIsSuccess.set(m_devNode.setSwitch(false));
                                } else {
                                    bIsSuccess.set(m_devNode.setDimming(seekBar.getProgress()));
                                }
                                // The views are updated through m_h, away from the pool thread
                                // that ran the device call.
                                m_h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (bIsSuccess.get())
                                            {
                                                // The value is committed to the tag only on success.
                                                // sb2 follows: it is zeroed and disabled at 0,
                                                // otherwise reloaded from the device's colour
                                                // temperature and enabled.
                                                seekBar.setProgress(progCurr);
                                                seekBar.setTag(progCurr);
                                                if(seekBar.getProgress() == 0) {
                                                    sb2.setProgress(0);
                                                    sb2.setTag(0);
                                                    sb2.setEnabled(false);
                                                } else {
                                                    sb2.setProgress(m_devNode.getCoolWarm());
                                                    sb2.setTag(m_devNode.getCoolWarm());
                                                    sb2.setEnabled(true);
                                                }
                                            } else
                                                seekBar.setProgress(progPrev);
                                            // The label shows the committed value on success and
                                            // the restored one on failure.
                                            tv1.setText(String.valueOf(bIsSuccess.get() ? progCurr : progPrev) + "%");
                                        } catch (RuntimeException e) {};

                                        // These steps come after the try, so the rows, the toast
                                        // and hiding the working dialog still run if a view update
                                        // threw.
                                        if (bIsSuccess.get()) {
                                            notifyDataSetChanged(m_adapter);
                                        } else {
                                            showToast(R.string.cmn_msg_settingFailure);
                                        }
                                        hideWorkingDlg();
                                    }
                                });
                            }
                        });
                    }
                }
            });
            // Same commit and revert pattern as sb1, but it writes colour temperature and does not
            // affect the other slider.
            sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    tv2.setText(String.valueOf(progress) + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                    final int progPrev = (Integer)seekBar.getTag();
                    final int progCurr = seekBar.getProgress();
                    if(progCurr != progPrev)
                    {
                        showWorkingDlg(R.string.cmn_workingDlg_setting);
                        MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                bIsSuccess.set(m_devNode.setCoolWarm(seekBar.getProgress()));
                                m_h.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try {
                                            if (bIsSuccess.get())
                                            {
                                                seekBar.setProgress(progCurr);
                                                seekBar.setTag(progCurr);
                                            } else
                                                seekBar.setProgress(progPrev);
                                            tv2.setText(String.valueOf(bIsSuccess.get() ? progCurr : progPrev) + "%");
                                        } catch (RuntimeException e) {};

                                        if(bIsSuccess.get())
                                            notifyDataSetChanged(m_adapter);
                                        else
                                            showToast(R.string.cmn_msg_settingFailure);
                                        hideWorkingDlg();
                                    }
                                });
                            }
                        });
                    }
                }
            });

            // CUSTOM type shows the inflated slider view. No buttons are set, so closing it does
            // not depend on this code.
            final BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
            builder.setType(BottomSheetDialogEx.Builder.TYPE.CUSTOM);
            builder.setContentView(contentView);

            final BottomSheetDialogEx dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Loads the device's version JSON on the pool and shows its entries as a sorted two-column key
     * and value grid.
     */
    private void onItemPhysicsInfo()
    {
        if(!m_devNode.isOnline())
            showToast(R.string.deviceDetail_msg_offline);
        else
        {
            showWorkingDlg(R.string.cmn_workingDlg_loading);
            MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    boolean bRet = false;
                    String[] datas = null;

                    // A null version string means nothing could be read. The working dialog is
                    // still hidden below.
                    String strVersion = m_devNode.getVersion();
                    if(strVersion == null)
                        showToast(R.string.cmn_msg_dataLoading_failure);
                    else
                    {
                        try
                        {
                            int index = 0;
                            JSONObject jsonObj = new JSONObject(strVersion);
                            // The array is sized to the object's entry count, so the iterator
                            // fills it exactly.
                            String[] keys = new String[jsonObj.length()];
                            Iterator<String> it = jsonObj.keys();
                            while(it.hasNext())
                            {
                                keys[index] = it.next();
                                index++;
                            }

                            index = 0;
                            // Sorted so the grid order does not depend on the iteration order of
                            // the JSON object.
                            Arrays.sort(keys);
                            // Keys and values are interleaved. For example {"hw":"1","fw":"2"}
                            // becomes ["fw","2","hw","1"], so each two-column grid row holds one
                            // key and its value.
                            datas = new String[keys.length * 2];
                            for(String key : keys)
                            {
                                datas[index + 0] = key;
                                datas[index + 1] = jsonObj.getString(key);
                                index += 2;
                            }
                            bRet = true;
                        }
                        catch(JSONException e)
                        {
                            showToast(R.string.cmn_msg_dataLoading_formatWrong);
                        }
                    }
                    // Hidden before the result dialog is posted, on both the success and failure
                    // paths.
                    hideWorkingDlg();

                    if(bRet)
                    {
                        final String[] data = datas;
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
                                // One map per cell under the key "text", matching the
                                // SimpleAdapter binding to R.id.tv1.
                                for(String string : data)
                                {
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("text", string);
                                    items.add(map);
                                }

                                SimpleAdapter adapter = new SimpleAdapter(m_ctx, items, R.layout.cmn_dlg_tv, new String[]{"text"}, new int[]{ R.id.tv1 });

                                View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.cmn_dlg_gv, null);
                                GridView gridView = (GridView)contentView.findViewById(R.id.gridview);
                                // Two columns keep each key beside its value because of the
                                // interleaved order.
                                gridView.setNumColumns(2);
                                gridView.setClickable(false);
                                gridView.setAdapter(adapter);

                                BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
                                builder.setType(BottomSheetDialogEx.Builder.TYPE.CUSTOM);
                                builder.setTitle(R.string.deviceDetail_dlg_title_physicsInfo);
                                builder.setPositiveButton(R.string.cmn_dlg_btn_close, null);
                                builder.setContentView(contentView);

                                final BottomSheetDialogEx dialog = builder.create();
                                dialog.show();
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        dialog.cancel();
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * After confirmation, factory-resets the device on the pool. On success, the device is marked
     * offline and the binding tips are cleared.
     */
    private void onItemPhysicsReset()
    {
        if(!m_devNode.isOnline())
            showToast(R.string.deviceDetail_msg_offline);
        else
        {
            final BottomSheetDialogEx dialog = BottomSheetDialogEx.confirm(m_ctx, R.string.cmn_dlg_title_reset, R.string.deviceDetail_msg_physicsResetQuestion, R.string.cmn_dlg_btn_cancel, R.string.cmn_dlg_btn_reset);
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dialog.cancel();

                    showWorkingDlg(R.string.cmn_workingDlg_resetting);
                    MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                            // A reset device is no longer bound to a router, so on success the
                            // unbind row shows not-bound and the Wi-Fi and connection tips are
                            // cleared.
                            bIsSuccess.set(m_devNode.restoreFactory());
                            if(bIsSuccess.get())
                            {
                                m_devNode.setOffline();
                                // Counts the three rows it updates and stops scanning once all
                                // three are done.
                                int itemCount = 0;
                                for (ListItem listItem : m_data)
                                {
                                    switch (listItem.stringid) {
                                        case R.string.deviceDetail_item_unbindDevice: {
                                            itemCount++;
                                            listItem.tips = m_ctx.getResources().getString(R.string.deviceDetail_widget_notBind);
                                        }
                                        break;
                                        case R.string.deviceDetail_item_wifiInfo: {
                                            itemCount++;
                                            listItem.tips = "";
                                        }
                                        break;
                                        case R.string.deviceDetail_item_connections: {
                                            itemCount++;
                                            listItem.tips = "";
                                        }
                                        break;
                                    }

                                    if(itemCount >= 3)
                                        break;
                                }
                            }

                            if (bIsSuccess.get()) {
                                showToast(R.string.deviceDetail_msg_physicsResetSuccess);
                                notifyDataSetChanged(m_adapter);
                            } else {
                                showToast(R.string.deviceDetail_msg_physicsResetFailure);
                            }
                            hideWorkingDlg();
                        }
                    });
                }
            });
        }
    }

    /**
     * Unbinds the device from its router after confirmation. This is allowed only when the row's
     * tip shows a real router.
     */
    private void onItemUnbindDevice(int position)
    {
        if(!m_devNode.isOnline())
            showToast(R.string.deviceDetail_msg_offline);
        else
        {
            // The tip was set by refreshData to a router SSID, the not-bound text or the unknown
            // text, and the last two block unbinding.
            String strText = m_data.get(position).tips;
            String strNotBind = m_ctx.getResources().getString(R.string.deviceDetail_widget_notBind);
            String strUnknown = m_ctx.getResources().getString(R.string.deviceDetail_widget_unknownBind);
            if(strText.equals(strNotBind))
                showToast(R.string.deviceDetail_msg_notBind);
            else if(strText.equals(strUnknown))
                showToast(R.string.deviceDetail_msg_unknownBind);
            else
            {
                final BottomSheetDialogEx dialog = BottomSheetDialogEx.confirm(m_ctx, R.string.cmn_dlg_title_confirm, R.string.deviceDetail_msg_unbindDeviceQuestion, R.string.cmn_dlg_btn_cancel, R.string.cmn_dlg_btn_confirm);
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dialog.cancel();

                        showWorkingDlg(R.string.cmn_workingDlg_unbinding);
                        MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                // A null route clears the binding. On success the same three tips
                                // are reset as after a factory reset.
                                bIsSuccess.set(m_devNode.setRouteInfo(null));
                                if(bIsSuccess.get())
                                {
                                    m_devNode.setOffline();
                                    int itemCount = 0;
                                    for (ListItem listItem : m_data) {
                                        switch (listItem.stringid) {
                                            case R.string.deviceDetail_item_unbindDevice: {
                                                itemCount++;
                                                listItem.tips = m_ctx.getResources().getString(R.string.deviceDetail_widget_notBind);
                                            }
                                            break;
                                            case R.string.deviceDetail_item_wifiInfo: {
                                                itemCount++;
                                                listItem.tips = "";
                                            }
                                            break;
                                            case R.string.deviceDetail_item_connections: {
                                                itemCount++;
                                                listItem.tips = "";
                                            }
                                            break;
                                        }

                                        if(itemCount >= 3)
                                            break;
                                    }
                                }

                                if (bIsSuccess.get()) {
                                    showToast(R.string.deviceDetail_msg_unbindDeviceSuccess);
                                    notifyDataSetChanged(m_adapter);
                                } else {
                                    showToast(R.string.deviceDetail_msg_unbindDeviceFailure);
                                }
                                hideWorkingDlg();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Deletes the device after confirmation. If it is online it is factory-reset first, then it is
     * removed through the device manager and the screen closes.
     */
    private void onItemDestroyDevice()
    {
        final BottomSheetDialogEx dialog = BottomSheetDialogEx.confirm(m_ctx, R.string.cmn_dlg_title_confirm, R.string.deviceDetail_msg_deleteDeviceQuestion, R.string.cmn_dlg_btn_cancel, R.string.cmn_dlg_btn_confirm);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();

                showWorkingDlg(R.string.cmn_workingDlg_deleting);
                MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Starts as true so an offline device skips the reset and goes straight to
                        // deletion.
                        AtomicBoolean bIsSuccess = new AtomicBoolean(true);
                        if(m_devNode.isOnline())
                            bIsSuccess.set( m_devNode.restoreFactory());

                        if(bIsSuccess.get())
                        {
                            m_devNode.setOffline();
                            // Set around deleteDevice so that the onLeave triggered for this
                            // device finishes the screen without setting result 12.
                            m_bIsTryDelete = true;
                            bIsSuccess.set(MainApp.getLcc().getDeviceMgr().deleteDevice(m_devNode));
                            m_bIsTryDelete = false;
                        }

                        // Hidden before the result toast. On success, finish() closes the screen.
                        hideWorkingDlg();

                        if (bIsSuccess.get()) {
                            showToast(R.string.deviceDetail_msg_deleteDeviceSuccess);
                            finish();
                        } else {
                            showToast(R.string.deviceDetail_msg_deleteDeviceFailure);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends an on/off command. The switch shows the device's real state, not the user's tap, until
     * the command's result is known.
     */
    private void onItemSwitch(final CompoundButton compoundButton, final boolean bIsChecked)
    {
        if(!m_devNode.isOnline())
            showToast(R.string.deviceDetail_msg_offline);
        else
        {
            // The tap is undone and the switch disabled right away. For example, turning it on
            // shows off until setSwitch(true) succeeds.
            compoundButton.setEnabled(false);
            compoundButton.setChecked(!bIsChecked);

            showWorkingDlg(R.string.cmn_workingDlg_setting);
            MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the pool. The result decides the final checked state, which is set
                    // on the UI thread.
                    final boolean bRet = m_devNode.setSwitch(bIsChecked);
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The same disable, set, enable pattern the adapter uses when binding
                            // this switch.
                            compoundButton.setEnabled(false);
                            compoundButton.setChecked(bRet ? bIsChecked : !bIsChecked);
                            compoundButton.setEnabled(true);
                        }
                    });

                    // These calls run on the pool thread after the UI update is posted.
                    if(bRet)
                        notifyDataSetChanged(m_adapter);
                    else
                        showToast(R.string.cmn_msg_settingFailure);
                    hideWorkingDlg();
                }
            });
        }
    }

    /**
     * Takes results from the connections (9), Wi-Fi info (10) and timer (11) screens. The adapter
     * is refreshed directly because this callback runs on the main thread.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        ListItem listItem;
        switch(requestCode)
        {
            // The returned "LinkInfo" becomes the new connection tip and is stored only if it
            // parses. Malformed JSON leaves both unchanged.
            case 9:
                listItem = null;
                for(ListItem item : m_data)
                {
                    if(item.stringid == R.string.deviceDetail_item_connections)
                    {
                        listItem = item;
                        break;
                    }
                }
                if(listItem != null && data != null)
                {
                    String strLinkInfo = data.getStringExtra("LinkInfo");
                    if(strLinkInfo != null)
                    {
                        try {
                            JSONObject jsonObj = new JSONObject(strLinkInfo);
                            // For example, "items" of length 3 with maxLink 8 gives "3/8". A
                            // maxLink of 0 gives "3/" plus the unlimited text.
                            int nMaxNum = jsonObj.getInt("maxLink");
                            int nCurrNum = jsonObj.getJSONArray("items").length();
                            String strLinkTips = "" + nCurrNum + "/";
                            if (nMaxNum == 0) {
                                strLinkTips = strLinkTips + m_ctx.getResources().getString(R.string.cmn_widget_unlimited);
                            } else {
                                strLinkTips = strLinkTips + nMaxNum;
                            }
                            listItem.tips = strLinkTips;
                            m_adapter.notifyDataSetChanged();
                            m_strLinkInfo = strLinkInfo;
                        }catch(JSONException e){}
                    }
                }
                break;
            // The Wi-Fi row tip and the stored Wi-Fi JSON are updated separately. Each is set only
            // when its extra is present.
            case 10:
                listItem = null;
                for(ListItem item : m_data)
                {
                    if(item.stringid == R.string.deviceDetail_item_wifiInfo)
                    {
                        listItem = item;
                        break;
                    }
                }
                if(listItem != null && data != null)
                {
                    String strSSID = data.getStringExtra("ssid");
                    if(strSSID != null)
                    {
                        listItem.tips = strSSID;
                        m_adapter.notifyDataSetChanged();
                    }
                    String strWiFiInfo = data.getStringExtra("WiFiInfo");
                    if(strWiFiInfo != null)
                    {
                        m_strWiFiInfo = strWiFiInfo;
                    }
                }
                break;
            // Only result code 11 gives a toast. The timer screen's result does not change any
            // rows here.
            case 11:
                if(resultCode == 11)
                    showToast(R.string.deviceDetail_msg_groupChangedByRemote);
                break;
        }
    }

    /**
     * Reloads the router binding, Wi-Fi info and connection info on the pool, then rewrites the
     * three tips from what is stored.
     */
    private void refreshData()
    {
        showWorkingDlg(R.string.cmn_workingDlg_loading);
        MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Device reads are tried only while online. An offline device keeps the last
                // stored values, and those still fill the tips below.
                if(m_devNode.isOnline())
                {
                    try
                    {
                        String strJSON = m_devNode.getSelfInfo();
                        if(strJSON != null)
                        {
                            JSONArray jsonArr = new JSONArray(strJSON);
                            // Only a two-entry array is read. Any other length leaves the stored
                            // values untouched.
                            if(jsonArr.length() == 2)
                            {
                                for(int i = 0; i < jsonArr.length(); i++)
                                {
                                    JSONObject jsonObj = jsonArr.getJSONObject(i);
                                    // The entry with "status" describes the router binding: status
                                    // 1 yields its "ssid", and any other status yields the
                                    // not-bound text. The other entry is kept whole as the Wi-Fi
                                    // JSON.
                                    if(jsonObj.has("status"))
                                    {
                                        if(jsonObj.getInt("status") == 1)
                                            m_strWiFiRouter = jsonObj.getString("ssid");
                                        else
                                            m_strWiFiRouter = m_ctx.getResources().getString(R.string.deviceDetail_widget_notBind);
                                    }
                                    else
                                        m_strWiFiInfo = jsonObj.toString();
                                }
                            }
                        }
                    }
                    catch(JSONException e)
                    {
                    }
                }

                // Online is checked again because it may have changed during the first read.
                if(m_devNode.isOnline())
                {
                    try
                    {
                        String strMaxLink = m_devNode.getMaxLink();
                        if (strMaxLink != null)
                        {
                            JSONObject jsonObj = new JSONObject(strMaxLink);
                            // Both fields are read only to check the format. A missing one throws
                            // before the string is stored, so m_strLinkInfo always holds parsable
                            // connection info.
                            jsonObj.getInt("maxLink");
                            jsonObj.getJSONArray("items");
                            m_strLinkInfo = strMaxLink;
                        }
                    }
                    catch (JSONException e) {}
                }

                // The same three-row scan as in reset and unbind, stopping once all three are
                // filled.
                int itemCount = 0;
                for(ListItem item : m_data)
                {
                    switch(item.stringid)
                    {
                        case R.string.deviceDetail_item_unbindDevice:
                        {
                            itemCount++;
                            // A null router value means the binding was never read, which the
                            // unknown text shows to the user and to the unbind and firmware
                            // handlers.
                            if(m_strWiFiRouter == null)
                                item.tips = m_ctx.getResources().getString(R.string.deviceDetail_widget_unknownBind);
                            else
                                item.tips = m_strWiFiRouter;
                        }
                        break;
                        case R.string.deviceDetail_item_wifiInfo:
                        {
                            itemCount++;
                            // The tip takes the "ssid" field. If parsing fails or the field is
                            // missing, the previous tip stays.
                            if (m_strWiFiInfo != null) {
                                try {
                                    item.tips = (new JSONObject(m_strWiFiInfo)).getString("ssid");
                                } catch (JSONException e) {
                                }
                            }
                        }
                        break;
                        case R.string.deviceDetail_item_connections:
                        {
                            itemCount++;
                            if (m_strLinkInfo != null) {
                                try {
                                    // Same "current/max" format as the connections result handler,
                                    // with 0 meaning unlimited.
                                    JSONObject jsonObj = new JSONObject(m_strLinkInfo);
                                    int nMaxNum = jsonObj.getInt("maxLink");
                                    int nCurrNum = jsonObj.getJSONArray("items").length();
                                    String strLinkTips = "" + nCurrNum + "/";
                                    if (nMaxNum == 0) {
                                        strLinkTips = strLinkTips + m_ctx.getResources().getString(R.string.cmn_widget_unlimited);
                                    } else {
                                        strLinkTips = strLinkTips + nMaxNum;
                                    }
                                    item.tips = strLinkTips;
                                } catch (JSONException e) {
                                }
                            }
                        }
                        break;
                        default:
                            break;
                    }

                    // No further rows need tips once the three known ones are done.
                    if(itemCount >= 3)
                        break;
                }

                // Both calls run on the pool thread at the end of the load.
                notifyDataSetChanged(m_adapter);
                hideWorkingDlg();
            }
        });

    }



    /**
     * Binds each row: label, tinted icon, then a value text or switch state chosen by the row's
     * string id.
     */
    class DetailDeviceAdapter extends VarietyRecyclerAdapter
    {
        /**
         * The device whose live state fills the switch, name, group and dimming rows.
         */
        private DeviceNode m_devNode;

        public DetailDeviceAdapter(Context context, ArrayList<ListItem> data, DeviceNode devNode)
        {
            super(context, data, true);
            m_devNode = devNode;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Divider holders have no row data to bind.
            if(holder instanceof DivideViewHolder)
                return;

            final BaseViewHolder viewHolder = (BaseViewHolder)holder;

            ListItem item;
            // A position beyond the row list returns without binding.
            try {
                item = m_data.get(position);
            } catch (IndexOutOfBoundsException e) {
                return;
            }

            viewHolder.position = position;
            viewHolder.tv1.setText(item.stringid);
            viewHolder.itemView.setVisibility(View.VISIBLE);
            viewHolder.iv1.setImageResource(item.imageid);
            int nColor = 0;
            // Colours cycle every five positions. For example, position 7 gives 7 % 5 = 2, which
            // is itemColor3. Adding or removing the timer row shifts the colours of every later
            // row.
            switch(position % 5)
            {
                case 0: nColor = R.color.itemColor1; break;
                case 1: nColor = R.color.itemColor2; break;
                case 2: nColor = R.color.itemColor3; break;
                case 3: nColor = R.color.itemColor4; break;
                case 4: nColor = R.color.itemColor5; break;
            }
            // The icon is wrapped with DrawableCompat before tinting so the tint works on older
            // platform versions.
            Drawable temp = DrawableCompat.wrap(viewHolder.iv1.getDrawable());
            ColorStateList colorStateList = ColorStateList.valueOf(DeviceDetailAct.this.getResources().getColor(nColor));
            DrawableCompat.setTintList(temp, colorStateList);

            switch(item.stringid)
            {
                case R.string.deviceDetail_item_switch:
                {
                    viewHolder.switcher.setEnabled(false);
                    // An offline device always shows off, whatever its last switch state.
                    viewHolder.switcher.setChecked(m_devNode.isOnline() ? m_devNode.isSwitch() : false);
                    viewHolder.switcher.setEnabled(true);
                }
                break;
                case R.string.deviceDetail_item_nickname:
                {
                    // The stored name is shown when not empty. Otherwise a loading text is shown
                    // while online, or the node's unknown-device name while offline.
                    String strShowName = m_devNode.getShowName();
                    if (!AlgoString.isEmpty(strShowName))
                        viewHolder.tv2.setText(strShowName);
                    else if(m_devNode.isOnline())
                        viewHolder.tv2.setText(R.string.deviceDetail_widget_loadingDeviceName);
                    else
                        viewHolder.tv2.setText(m_devNode.getUnknownName(m_ctx));
                }
                break;
                case R.string.deviceDetail_item_group:
                {
                    // Shows the parent's name, so each bound device is expected to have a parent
                    // node.
                    viewHolder.tv2.setText(m_devNode.getParentNode().getShowName());
                }
                break;
                case R.string.deviceDetail_item_dimming:
                {
                    int nDimming = 0;
                    int nCoolWarm = 0;
                    // Both values read 0 unless the device is online and on. For example, 40 and
                    // 65 format as "40%   65%".
                    if(m_devNode.isOnline() && m_devNode.isSwitch())
                    {
                        nDimming = m_devNode.getDimming();
                        nCoolWarm = m_devNode.getCoolWarm();
                    }
                    String strTips = String.format("%d%%   %d%%", nDimming, nCoolWarm);
                    viewHolder.tv2.setText(strTips);
                }
                break;
                // This row type sets no value text.
                case R.string.deviceDetail_item_coolWarm: break;

                // These rows show the tips text written by refreshData, the reset and unbind
                // handlers, or onActivityResult.
                case R.string.deviceDetail_item_wifiInfo:
                case R.string.deviceDetail_item_unbindDevice:
                case R.string.deviceDetail_item_connections:
                {
                    viewHolder.tv2.setText(item.tips);
                }
                break;
                default: viewHolder.tv2.setText(""); break;
            }
        }
    }
}
