/*
 * Shows a detail screen for one group device node as a list of rows: rename, on/off switch,
 * dimming and cool-warm, child editing, timer, physical switch and delete. The node and
 * m_devNodeUND are taken once from the ShareDriver handoff slots in onCreate. Row clicks open
 * dialogs or other screens, and device commands run on the cached thread pool. Results come back
 * to the UI through m_h.post or the BaseAct helpers, and those then redraw the list through
 * m_adapter. A WiFi broadcast receiver and a DeviceMgr listener keep the rows current and close
 * the screen when the group leaves the device list.
 */
package cn.pridalor.app.smartdevice.anr.view.group;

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
import android.widget.SeekBar;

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
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import cn.pridalor.app.smartdevice.anr.view.device.DevicePhysicsSwitchAct2;
import cn.pridalor.app.smartdevice.anr.view.timer.TimerSwitchAct;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rows are matched by their string resource id, not by position, so the four-row layout for
 * m_devNodeUND and the seven-row layout for other groups share one click handler and one binder.
 */
public class GroupDetailAct extends BaseAct
{
    /**
     * Group shown on this screen. It is null only when the ShareDriver slot was empty, and then
     * the activity finishes before any row or receiver is set up.
     */
    private DeviceNode m_devNode;
    /**
     * Compared by identity with m_devNode. When both are the same object, fewer rows are built and
     * rename and child editing are refused. When another group is deleted, its children are moved
     * to this node.
     */
    private DeviceNode m_devNodeUND;
    /**
     * Backing list shared with DetailGroupAdapter. It is filled once in onCreate, before
     * initRecyclerView creates the adapter over it.
     */
    private final ArrayList<ListItem> m_data = new ArrayList<>();
    /**
     * Set when the child editor (request 17) returns RESULT_OK. onBackPressed then reports
     * RESULT_OK to the caller.
     */
    private boolean m_bIsEdited = false;
    private DetailGroupAdapter m_adapter;
    /**
     * True only while deleteDevice runs for this group, so that the onLeave it may trigger does
     * not overwrite the result with 12.
     */
    private boolean m_bIsTryDelete = false;
    /**
     * The receiver is registered only on the non-null node path of onCreate, so onDestroy must not
     * unregister it unless this is set.
     */
    private boolean m_bIsRegisterReceiver = false;
    /**
     * Last SSID seen, or "" when no readable network is reported. Compared on every network-state
     * broadcast to detect a real change.
     */
    private String m_strWiFiSSID;

    /**
     * On a network-state change, marks the group offline if the current SSID differs from the
     * stored one. Unchanged networks leave the node alone.
     */
    private BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction()
                    .equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                WiFiInfo wifiInfo = new WiFiInfo();
                WiFiManager wifiMgr = new WiFiManager(m_ctx);
                wifiMgr.getCurrentWiFiInfo(wifiInfo);
                String strCurrSSID = wifiInfo.ssid;
                // Null, "unknown ssid" and "0x" all collapse to "", the same rule onCreate
                // applies, so the two readings compare equal when there is no network.
                if (strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x"))
                {
                    strCurrSSID = "";
                }
                // For example, going from a named network to none changes "" against the stored
                // name, so the node is marked offline once. A second broadcast with the same state
                // does nothing.
                if (!m_strWiFiSSID.equals(strCurrSSID)) {
                    m_strWiFiSSID = strCurrSSID;
                    // After setOffline, the binder shows the switch off and the dimming text as
                    // "0%   0%".
                    m_devNode.setOffline();
                    notifyDataSetChanged(m_adapter);
                }
            }
        }
    };

    /**
     * Registered at the start of onCreate and removed in onDestroy. onEnter is ignored, because
     * this screen only cares about its own group.
     */
    DeviceMgr.OnDeviceListener m_listener = new DeviceMgr.OnDeviceListener() {
        @Override
        public void onEnter(final DeviceNode devNode) {}

        @Override
        public void onLeave(final DeviceNode devNode) {
            // Identity check: only the leaving of this exact node closes the screen.
            if (devNode == m_devNode) {
                // Result 12 is reported only when the group disappeared without this screen
                // deleting it. During a delete, the delete path sets RESULT_OK itself.
                if (!m_bIsTryDelete) {
                    setResult(12);
                }
                finish();
            }
        }

        @Override
        public void onChange(DeviceNode devNode) {
            // Any device change redraws every row, because rows show switch, dimming and child
            // count derived from the group's children.
            notifyDataSetChanged(m_adapter);
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that was never registered throws, hence the flag.
        if (m_bIsRegisterReceiver) {
            unregisterReceiver(m_receiver);
        }
        super.onDestroy();
        // The listener is removed even when onCreate finished early, because registration happens
        // before the null check.
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_listener);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Registration comes before super.onCreate and before the node check, which is why
        // onDestroy always unregisters it.
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_detail_act);

        final AppCompatTextView title = (AppCompatTextView) findViewById(R.id.title);
        title.setText(R.string.groupDetail_title);

        final ShareDriver shdv = MainApp.getLcc().getShareDriver();
        // The slots are read and then cleared, so the handoff is one-shot and a later screen does
        // not pick up this node by mistake.
        m_devNode = shdv.deviceNode.get();
        m_devNodeUND = shdv.deviceNodeUND.get();
        shdv.deviceNode.set(null);
        shdv.deviceNodeUND.set(null);

        // With no node, nothing else is built. The receiver stays unregistered and m_adapter stays
        // null.
        if (m_devNode == null) {
            showToast(R.string.cmn_msg_dataError);
            finish();
        } else {
            final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            // The receiver is registered only here, paired with m_bIsRegisterReceiver for
            // onDestroy.
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(m_receiver, filter);
            m_bIsRegisterReceiver = true;

            // Takes the starting SSID with the same normalisation as the receiver, so the first
            // broadcast on an unchanged network does not mark the group offline.
            WiFiInfo wifiInfo = new WiFiInfo();
            WiFiManager wifiMgr = new WiFiManager(m_ctx);
            wifiMgr.getCurrentWiFiInfo(wifiInfo);
            String strCurrSSID = wifiInfo.ssid;
            if (strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x"))
            {
                m_strWiFiSSID = "";
            }
            else
            {
                m_strWiFiSSID = wifiInfo.ssid;
            }

            // Builds the rows. For m_devNodeUND, nickname and children are TEXT rows and only
            // these four rows exist. For other groups, timer, physical switch and delete are
            // added, for seven rows.
            m_data.add(new ListItem(m_devNode == m_devNodeUND ? ListItem.TYPE.TEXT : ListItem.TYPE.NEXT, R
                    .mipmap.ic_dd_nickname, R.string.groupDetail_item_nickname));
            m_data.add(new ListItem(ListItem.TYPE.SWITCH, R
                    .mipmap.ic_dd_switch, R.string.groupDetail_item_switch));
            m_data.add(new ListItem(ListItem.TYPE.NEXT, R
                    .mipmap.ic_dd_dimming, R.string.groupDetail_item_dimming));
            m_data.add(new ListItem(m_devNode != m_devNodeUND ? ListItem.TYPE.NEXT : ListItem.TYPE.TEXT, R
                    .mipmap.ic_dd_children, R.string.groupDetail_item_childDevice));
            if (m_devNode != m_devNodeUND) {
                m_data.add(new ListItem(ListItem.TYPE.NEXT, R
                        .mipmap.ic_dd_timerswitch, R.string.groupDetail_item_timerSwitch));
                m_data.add(new ListItem(ListItem.TYPE.NEXT, R
                        .mipmap.ic_dd_physicsswitch, R.string.groupDetail_item_physicsSwitch));
                m_data.add(new ListItem(ListItem.TYPE.NEXT, R
                        .mipmap.ic_dd_destroy, R.string.groupDetail_item_deleteGroup));
            }

            // Must run after m_data is filled and before refreshData, because both the receiver
            // and refreshData use m_adapter.
            initRecyclerView();

            final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light
            );
            // Pull-to-refresh checks run in a fixed order: no children, then offline, then a
            // reload unless a working dialog is already up.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is stopped at once. Progress is shown by the working dialog
                    // instead.
                    swipeRefreshLayout.setRefreshing(false);
                    if (m_devNode.getChildCount() == 0) {
                        showToast(R.string.groupDetail_msg_noChild);
                    } else if (!m_devNode.isOnline()) {
                        // For an offline group, a refresh of every child's device is requested
                        // while m_nwdv reports a connection. The offline toast is still shown, and
                        // the rows redraw later through the listener's onChange.
                        Vector<DeviceNode> childNodes = m_devNode.getChildren();
                        for (DeviceNode childNode : childNodes) {
                            if(m_nwdv.isConnected(m_ctx)) {
                                MainApp.getLcc().getDeviceMgr().refresh(childNode.getDevice());
                            }
                        }
                        showToast(R.string.groupDetail_msg_offline);
                    } else if (!isWorkingDlgShowing()) {
                        refreshData();
                    }
                }
            });

            // First load, which also paints the rows once the working dialog appears.
            refreshData();
        }
    }

    /**
     * Creates the adapter over m_data and m_devNode, and routes row clicks and switch toggles back
     * into this activity.
     */
    private void initRecyclerView()
    {
        m_adapter = new DetailGroupAdapter(this, m_data, m_devNode);

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManagerEx linearLayoutManager = new LinearLayoutManagerEx(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(m_adapter);

        m_adapter.setOnItemClickListener(new VarietyRecyclerAdapter.OnItemClickListener() {
            public void onItemClick(View view, int position) {
                // Dispatch on the row's string id, so rows absent for m_devNodeUND simply never
                // match.
                switch (m_data.get(position).stringid) {
                    case R.string.groupDetail_item_nickname: {
                        onItemNickname();
                        break;
                    }
                    // Clicking the switch row does nothing. Toggles arrive through
                    // onItemCheckedChange instead.
                    case R.string.groupDetail_item_switch: {
                        break;
                    }
                    case R.string.groupDetail_item_dimming: {
                        onItemDimmingMore();
                        break;
                    }
                    case R.string.groupDetail_item_coolWarm: {
                        onItemDimmingMore();
                        break;
                    }
                    case R.string.groupDetail_item_childDevice: {
                        // Child editing is refused for m_devNodeUND even though its row exists as
                        // a TEXT row.
                        if (m_devNode == m_devNodeUND) {
                            showToast(R.string.groupDetail_msg_modifyChildUND);
                        } else {
                            // Hands the node over through the ShareDriver slot. Request code 17 is
                            // the one onActivityResult watches to set m_bIsEdited.
                            final ShareDriver shdv = MainApp.getLcc().getShareDriver();
                            shdv.deviceNode.set(m_devNode);
                            startActivityForResult(new Intent(m_ctx, GroupEditorAct.class), 17);
                        }
                        break;
                    }
                    case R.string.groupDetail_item_timerSwitch: {
                        // Same guard order as the other commands: no children, then offline.
                        if (m_devNode.getChildCount() == 0) {
                            showToast(R.string.groupDetail_msg_noChild);
                        } else if (!m_devNode.isOnline()) {
                            showToast(R.string.groupDetail_msg_offline);
                        } else {
                            final ShareDriver shdv = MainApp.getLcc().getShareDriver();
                            shdv.deviceNode.set(m_devNode);
                            startActivity(new Intent(m_ctx, TimerSwitchAct.class));
                        }
                        break;
                    }
                    case R.string.groupDetail_item_physicsSwitch: {
                        if (m_devNode.getChildCount() == 0) {
                            showToast(R.string.groupDetail_msg_noChild);
                        } else if (!m_devNode.isOnline()) {
                            showToast(R.string.groupDetail_msg_offline);
                        } else {
                            // The physical-switch screen receives the group in deviceNode and only
                            // the children that are online at this moment in deviceNodes.
                            final ShareDriver shdv = MainApp.getLcc().getShareDriver();
                            shdv.deviceNode.set(m_devNode);
                            Vector<DeviceNode> childNodes = m_devNode.getChildren();
                            for (DeviceNode childNode : childNodes) {
                                if (childNode.isOnline()) {
                                    shdv.deviceNodes.add(childNode);
                                }
                            }
                            startActivity(new Intent(m_ctx, DevicePhysicsSwitchAct2.class));
                        }
                        break;
                    }
                    case R.string.groupDetail_item_deleteGroup: {
                        onItemDestroyGroup();
                        break;
                    }
                }
            }

            public void onItemLongClick(View view, int position) {

            }

            // Every switch toggle in the list is handled by onItemSwitch, which only the switch
            // row produces here.
            public void onItemCheckedChange(CompoundButton compoundButton, boolean bIsChecked, int position)
            {
                onItemSwitch(compoundButton, bIsChecked);
            }
        });
    }

    /**
     * Rename dialog. It is refused for m_devNodeUND. Otherwise the name is validated on the UI
     * thread and applied on a worker thread.
     */
    private void onItemNickname() {
        if (m_devNode == m_devNodeUND) {
            showToast(R.string.groupDetail_msg_renameUND);
        } else {
            // The positive button is given its own click listener after show, and that handler
            // cancels the dialog only when every check passes. A rejected name therefore leaves
            // the dialog open for another try.
            final BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
            builder.setType(BottomSheetDialogEx.Builder.TYPE.EDITOR);
            builder.setTitle(R.string.cmn_rename_title);
            builder.setPositiveButton(R.string.cmn_dlg_btn_save, null);
            builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
            final BottomSheetDialogEx dialog = builder.create();
            dialog.show();

            // Prefills the current name with the cursor at its end, and blocks emoji input through
            // the filter.
            InputFilter[] emojiFilter = { AlgoString.emojiFilter };
            dialog.getEditText().setText(m_devNode.getShowName());
            dialog.getEditText().setSelection(m_devNode.getShowName().length());
            dialog.getEditText().setFilters(emojiFilter);
            dialog.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Removes the last character whenever the text exceeds 20 chars or 21 bytes.
                    // With the UTF-8 default charset on Android, seven CJK characters make 21
                    // bytes and pass, but an eighth makes 24 and is cut. setText re-enters this
                    // watcher, so a long paste is trimmed one character per pass until it fits.
                    String strText = dialog.getEditText().getText().toString();
                    //把字符长度限制为20个
                    if (strText.getBytes().length > 21 || strText.length() > 20) {
                        strText = strText.substring(0, strText.length() - 1);
                        dialog.getEditText().setText(strText);
                        Editable editable = dialog.getEditText().getText();
                        Selection.setSelection(editable, editable.length());
                        showToast(R.string.cmn_rename_msg_lengthIsInvalid);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Checks run in order: emoji, unchanged, empty, length, then clash with an
                    // existing name. Each failure shows its own toast and keeps the dialog open.
                    String newNickname = dialog.getEditText().getText().toString().trim();
                    String oldNickname = m_devNode.getShowName();
                    if (AlgoString.containsEmoji(newNickname)) {
                        showToast(R.string.cmn_rename_msg_containsEmoji);
                    } else if (newNickname.equals(oldNickname)) {
                        showToast(R.string.cmn_rename_msg_noChange);
                    } else if (AlgoString.isEmpty(newNickname)) {
                        showToast(R.string.cmn_rename_msg_isEmpty);
                    } else {
                        int nLength = newNickname.getBytes().length;
                        // Re-checks the same limits as the watcher after trim, for text that
                        // reached the field some other way.
                        if (newNickname.length() < 1 || nLength > 21 || newNickname.length() > 20) {
                            showToast(R.string.cmn_rename_msg_lengthIsInvalid);
                        } else {
                            Vector<DeviceNode> deviceNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
                            // The comparison ignores case and runs against every device node, this
                            // group included. For example, renaming "Kitchen" to "kitchen" passes
                            // the unchanged check but then matches its own name and is reported as
                            // used.
                            for (DeviceNode groupNode : deviceNodes) {
                                if (newNickname.toLowerCase().equals(groupNode.getShowName().toLowerCase())) {
                                    showToast(R.string.cmn_rename_msg_used);
                                    return;
                                }
                            }
                            // The localized name of the undefined group is also reserved, compared
                            // without case.
                            if (newNickname.toLowerCase().equals(getResources().getString(R.string.cmn_widget_undefinedGroup).toLowerCase()))
                            {
                                showToast(R.string.cmn_rename_msg_used);
                                return;
                            }
                            // The dialog closes before the work starts. From here on, feedback
                            // comes only from toasts and the working dialog.
                            dialog.cancel();
                            showWorkingDlg(R.string.cmn_workingDlg_renaming);
                            MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs a chain where each step runs only if the previous one
                                    // succeeded: set name on the node, update the device, record
                                    // the update for sync, then fire onChange. On any failure, the
                                    // node gets the old name back.
                                    AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                    bIsSuccess.set(m_devNode.setShowName(newNickname));
                                    if (bIsSuccess.get()) {
                                        bIsSuccess.set(MainApp.getLcc().getDeviceMgr().updateDevice(m_devNode.getDevice()));
                                    }
                                    if (bIsSuccess.get()) {
                                        MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(m_devNode.getDevice(), true, false, new ArrayList<>());
                                    }
                                    if (bIsSuccess.get()) {
                                        MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_devNode.getDevice());
                                    } else {
                                        m_devNode.setShowName(oldNickname);
                                    }
                                    if (bIsSuccess.get()) {
                                        showToast(R.string.cmn_rename_msg_success);
                                        notifyDataSetChanged(m_adapter);
                                    } else {
                                        showToast(R.string.cmn_rename_msg_failure);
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
     * Opens the dimming and cool-warm bottom sheet, with the same no-children and offline guards
     * as the other commands.
     */
    private void onItemDimmingMore() {
        if (m_devNode.getChildCount() == 0) {
            showToast(R.string.groupDetail_msg_noChild);
        } else if (!m_devNode.isOnline()) {
            showToast(R.string.groupDetail_msg_offline);
        } else {
            View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.cmn_dlg_dimmingmore, null);

            final AppCompatTextView tv1 = (AppCompatTextView) contentView.findViewById(R.id.tv1);
            final AppCompatTextView tv2 = (AppCompatTextView) contentView.findViewById(R.id.tv2);
            final AppCompatSeekBar sb1 = (AppCompatSeekBar) contentView.findViewById(R.id.sb1);
            final AppCompatSeekBar sb2 = (AppCompatSeekBar) contentView.findViewById(R.id.sb2);

            // Each bar's tag holds its last value confirmed by the device. On release the progress
            // is compared with the tag, so a drag that ends where it started sends no command.
            sb1.setTag(m_devNode.getDimming());
            sb2.setTag(m_devNode.getCoolWarm());
            sb1.setProgress((Integer)sb1.getTag());
            sb2.setProgress((Integer)sb2.getTag());
            tv1.setText(String.valueOf((Integer)sb1.getTag()) + "%");
            tv2.setText(String.valueOf((Integer)sb2.getTag()) + "%");
            // Cool-warm cannot be adjusted while dimming is 0.
            if (((Integer)sb1.getTag()) == 0) {
                sb2.setEnabled(false);
            } else {
                sb2.setEnabled(true);
            }

            // The label follows the drag live, but a command is sent only on release.
            sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    tv1.setText(String.valueOf(progress) + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    final int progPrev = (Integer)seekBar.getTag();
                    final int progCurr = seekBar.getProgress();
                    if (progCurr != progPrev) {
                        showWorkingDlg(R.string.cmn_workingDlg_setting);
                        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                final AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                // Dimming to 0 is sent as switching the group off rather than as a
                                // dimming value.
                                if (seekBar.getProgress() == 0) {
                                    bIsSuccess.set(m_devNode.setSwitch(false));
                                } else {
                                    bIsSuccess.set(m_devNode.setDimming(seekBar.getProgress()));
                                }
                                m_h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success the bar and tag take the new value. On
                                        // failure the bar snaps back to progPrev and the tag is
                                        // kept. Any RuntimeException while touching these views is
                                        // swallowed, so the redraw or toast and hideWorkingDlg
                                        // below still run.
                                        try {
                                            if (bIsSuccess.get()) {
                                                seekBar.setProgress(progCurr);
                                                seekBar.setTag(progCurr);
                                                // For example, with the tag at 40 and the bar
                                                // released at 0, a successful switch-off sets
                                                // cool-warm to 0 and disables it. Releasing at 55
                                                // instead reloads cool-warm from the node and
                                                // enables it.
                                                if (seekBar.getProgress() == 0) {
                                                    sb2.setProgress(0);
                                                    sb2.setTag(0);
                                                    sb2.setEnabled(false);
                                                } else {
                                                    sb2.setProgress(m_devNode.getCoolWarm());
                                                    sb2.setTag(m_devNode.getCoolWarm());
                                                    sb2.setEnabled(true);
                                                }
                                            } else {
                                                seekBar.setProgress(progPrev);
                                            }
                                            // The label ends on the confirmed value, so a failed
                                            // 40→70 move reads "40%" again.
                                            tv1.setText(String.valueOf(bIsSuccess.get() ? progCurr : progPrev) + "%");
                                        } catch (RuntimeException e) {
                                            //忽略
                                        }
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

            // Same release-then-confirm pattern as the dimming bar, but 0 is sent as a cool-warm
            // value and the other bar is never changed.
            sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    tv2.setText(String.valueOf(progress) + "%");
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    final int progPrev = (Integer)seekBar.getTag();
                    final int progCurr = seekBar.getProgress();
                    if (progCurr != progPrev) {
                        showWorkingDlg(R.string.cmn_workingDlg_setting);
                        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                final AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                bIsSuccess.set(m_devNode.setCoolWarm(seekBar.getProgress()));
                                m_h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (bIsSuccess.get()) {
                                                seekBar.setProgress(progCurr);
                                                seekBar.setTag(progCurr);
                                            } else {
                                                seekBar.setProgress(progPrev);
                                            }
                                            tv2.setText(String.valueOf(bIsSuccess.get() ? progCurr : progPrev) + "%");
                                        } catch (RuntimeException e) {
                                            //忽略
                                        }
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

            // The sheet is shown only after both listeners are attached to its content view.
            BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
            builder.setType(BottomSheetDialogEx.Builder.TYPE.CUSTOM);
            builder.setContentView(contentView);
            BottomSheetDialogEx dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Delete confirmation. Only the positive button is handled here, and the cancel button is left
     * to the dialog's own behaviour.
     */
    private void onItemDestroyGroup() {
        final BottomSheetDialogEx dialog = BottomSheetDialogEx.confirm(m_ctx, R.string.cmn_dlg_title_delete, R.string.groupDetail_msg_deleteGroupQuestion, R.string.cmn_dlg_btn_cancel, R.string.cmn_dlg_btn_confirm);
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
                showWorkingDlg(R.string.cmn_workingDlg_deleting);
                MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                        // Children are moved to the undefined group before the delete. On success
                        // they are added to its child list and recorded; on failure their parent is
                        // set back to this group.
                        Vector<DeviceNode> childNodes = m_devNode.getChildren();
                        for (DeviceNode devChild : childNodes) {
                            devChild.setParentDevice(m_devNodeUND);
                        }
                        // The flag brackets the delete call, so an onLeave fired for this group
                        // during deleteDevice finishes the screen without setting result 12.
                        m_bIsTryDelete = true;
                        bIsSuccess.set(MainApp.getLcc().getDeviceMgr().deleteDevice(m_devNode));
                        m_bIsTryDelete = false;
                        // Iterates the child Vector captured before the delete, so every child
                        // moved above is either committed to m_devNodeUND or given back to this
                        // group.
                        for (DeviceNode devChild : childNodes) {
                            if (bIsSuccess.get()) {
                                m_devNodeUND.addChild(devChild);
                                MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(devChild.getDevice(), false, true, new ArrayList<>());
                            } else {
                                devChild.setParentDevice(m_devNode);
                            }
                        }
                        hideWorkingDlg();
                        if (bIsSuccess.get()) {
                            showToast(R.string.groupDetail_msg_deleteGroupSuccess);
                            // A successful delete reports RESULT_OK and closes the screen. On
                            // failure the screen stays open with the children restored.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            showToast(R.string.groupDetail_msg_deleteGroupFailure);
                        }
                    }
                });
            }
        });
    }

    /**
     * Applies the group on/off switch. The toggle is reverted and disabled at once, then set to
     * the real outcome when the command finishes.
     */
    private void onItemSwitch(CompoundButton compoundButton, final boolean bIsChecked)
    {
        if (m_devNode.getChildCount() == 0)
        {
            showToast(R.string.groupDetail_msg_noChild);
        }
        else if (!m_devNode.isOnline())
        {
            showToast(R.string.groupDetail_msg_offline);
        }
        else
        {
            compoundButton.setEnabled(false);
            // Shows the old state while the command runs. For example, turning on shows off and
            // disabled, then on if setSwitch succeeds, or off again with a failure toast if it
            // does not.
            compoundButton.setChecked(!bIsChecked);
            showWorkingDlg(R.string.cmn_workingDlg_setting);
            MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    final boolean bRet = m_devNode.setSwitch(bIsChecked);
                    m_h.post(new Runnable() {
                        @Override
                        public void run() {
                            // The switch is disabled around the programmatic setChecked, the same
                            // pattern the adapter uses when binding, and then re-enabled for the
                            // user.
                            compoundButton.setEnabled(false);
                            compoundButton.setChecked(bRet ? bIsChecked : !bIsChecked);
                            compoundButton.setEnabled(true);
                            if (bRet) {
                                m_adapter.notifyDataSetChanged();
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

    /**
     * Only request 17 (the child editor) is handled. A RESULT_OK from it marks the group as edited
     * and redraws the child count.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 17:
                if (resultCode == RESULT_OK) {
                    m_bIsEdited = true;
                    m_adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Passes RESULT_OK to the caller only when children were edited during this visit.
        // Otherwise the result already set, if any, is kept.
        if (m_bIsEdited) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    /**
     * Shows the loading dialog, then redraws and hides it from a pool thread through the BaseAct
     * helpers. It sends no device command; it only repaints from the node's current state.
     */
    private void refreshData()
    {
        showWorkingDlg(R.string.cmn_workingDlg_loading);
        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged(m_adapter);
                hideWorkingDlg();
            }
        });
    }

    /**
     * Binds rows from m_data against the same group node the activity holds. Values shown come
     * straight from the node at bind time, so any notify redraws current state.
     */
    class DetailGroupAdapter extends VarietyRecyclerAdapter
    {
        private DeviceNode m_devNode;

        public DetailGroupAdapter(Context context, ArrayList<ListItem> data, DeviceNode devNode) {
            super(context, data, true);
            m_devNode = devNode;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Divider holders carry no data.
            if (holder instanceof DivideViewHolder)
            {
            }
            else
            {
                BaseViewHolder viewHolder = (BaseViewHolder)holder;
                ListItem item;
                // A position past the end of m_data leaves the holder unbound instead of throwing.
                try {
                    item = m_data.get(position);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
                viewHolder.position = position;
                viewHolder.tv1.setText(item.stringid);
                viewHolder.iv1.setImageResource(item.imageid);

                // Icon tint cycles through five colours by position, so position 5 gets itemColor1
                // again, as position 0 does.
                int nColor = 0;
                switch (position % 5)
                {
                    case 0: nColor = R.color.itemColor1; break;
                    case 1: nColor = R.color.itemColor2; break;
                    case 2: nColor = R.color.itemColor3; break;
                    case 3: nColor = R.color.itemColor4; break;
                    case 4: nColor = R.color.itemColor5; break;
                }
                // The wrapped drawable is the one tinted, through the support library's
                // DrawableCompat.
                Drawable temp = DrawableCompat.wrap(viewHolder.iv1.getDrawable());
                ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(nColor));
                DrawableCompat.setTintList(temp, colorStateList);

                switch (item.stringid)
                {
                case R.string.groupDetail_item_nickname: {
                    viewHolder.tv2.setText(m_devNode.getShowName());
                    break;
                }
                case R.string.groupDetail_item_switch:
                {
                    // The switch is disabled around setChecked during binding, and an offline
                    // group always shows off whatever its last switch state was.
                    viewHolder.switcher.setEnabled(false);
                    viewHolder.switcher.setChecked(m_devNode.isOnline() ? m_devNode.isSwitch() : false);
                    viewHolder.switcher.setEnabled(true);
                    break;
                }
                case R.string.groupDetail_item_dimming:
                {
                    int nDimming = 0;
                    int nCoolWarm = 0;
                    // Both values show 0 unless the group is online and on. For example, dimming
                    // 60 and cool-warm 30 render as "60%   30%".
                    if (m_devNode.isOnline() && m_devNode.isSwitch()) {
                        nDimming = m_devNode.getDimming();
                        nCoolWarm = m_devNode.getCoolWarm();
                    }
                    String strTips = String.format("%d%%   %d%%", nDimming, nCoolWarm);
                    viewHolder.tv2.setText(strTips);
                    break;
                }
                case R.string.groupDetail_item_coolWarm: {
                    break;
                }
                case R.string.groupDetail_item_childDevice:
                {
                    // Child count at bind time, which the editor's RESULT_OK and onChange redraws
                    // keep current.
                    viewHolder.tv2.setText(String.valueOf(m_devNode.getChildCount()));
                    break;
                }
                // Rows without a value, such as timer, physical switch and delete, clear tv2 so a
                // recycled holder does not keep another row's text.
                default:
                    viewHolder.tv2.setText("");
                }
            }
        }
    }
}
