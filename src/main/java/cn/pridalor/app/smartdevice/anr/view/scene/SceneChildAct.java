/*
 * Lets the user pick which child devices belong to a scene, shown as a three-column grid of every
 * child of every device group, each with a check mark seeded from the scene's current membership.
 * The scene node is taken from the shared driver once in onCreate and cleared there, and tapping a
 * row flips its mark. Saving compares marks with membership: without the NeedSave extra only the
 * in-memory scene node is edited, while with it the scene's device is edited, sent through the
 * device manager on a pool thread, and rolled back if that fails. Device and scene listeners
 * registered in onCreate and removed in onDestroy keep the list in step with the device manager. A
 * Wi-Fi receiver marks every child offline when the network name changes.
 */
package cn.pridalor.app.smartdevice.anr.view.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.decoration.GridSpaceItemDecoration;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.StaggeredGridLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import cn.pridalor.app.smartdevice.anr.view.bind.BindDeviceAct;
import cn.pridalor.app.smartdevice.anr.view.guide.IntroConfig;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * m_data is both the adapter's backing list and the lock taken by the device listener and the save
 * task, so reads and writes from other threads go through its monitor.
 */
public class SceneChildAct extends BaseAct {
    /**
     * Holds the child device nodes shown in the grid; the adapter and the item decoration read
     * this same list, so each add or remove must be followed by a redraw on the UI side.
     */
    private ArrayList<DeviceNode> m_data = new ArrayList<DeviceNode>();
    private BaseRecyclerAdapter<DeviceNode> m_adapter;
    /**
     * Network name last seen, with null, names containing "unknown ssid", and "0x" all stored as
     * the empty string; the receiver compares against it to tell a real change from a repeated
     * broadcast.
     */
    private String m_strWiFiSSID;
    /**
     * Read from the NeedSave extra: true shows the save menu and pushes the new membership to the
     * scene's device, false shows the done menu and only edits the scene node.
     */
    private boolean m_bNeedSave = false;

    /**
     * Scene whose membership is edited; when it arrives as null the screen shows an error and
     * closes without building the list.
     */
    private SceneNode m_sceneNode;
    /**
     * Created last in onCreate, after the list and adapter, and read by showIntro to learn whether
     * the switch hint was already displayed.
     */
    private PreferencesManager m_preferMgr;

    /**
     * Set just before the hint is shown and cleared when the user taps it, so repeated showIntro
     * calls from listener updates don't stack hints.
     */
    private boolean m_bIsIntroShowing = false;
    /**
     * Guards onDestroy so unregisterReceiver only runs for a receiver that was actually
     * registered.
     */
    private boolean m_bIsRegisterReceiver = false;
    private BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only network state changes are handled; any other action is ignored.
            if (intent != null && intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                WiFiInfo wifiInfo = new WiFiInfo();
                WiFiManager wifiMgr = new WiFiManager(m_ctx);
                wifiMgr.getCurrentWiFiInfo(wifiInfo);
                String strCurrSSID = wifiInfo.ssid;
                // Readings with no usable name count as empty, the same filtering onCreate
                // applies, so both values compare like with like.
                if (strCurrSSID == null ||
                    strCurrSSID.contains("unknown ssid") ||
                    strCurrSSID.equals("0x")) {
                    strCurrSSID = "";
                }

                // Example: moving from network A to network B makes the names differ, so every
                // child is reported and marked offline; a second broadcast naming B again finds
                // equal names and does nothing.
                if (!m_strWiFiSSID.equals(strCurrSSID)) {
                    m_strWiFiSSID = strCurrSSID;

                    Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
                    for (DeviceNode groupNode : groupNodes) {
                        Vector<DeviceNode> childNodes = groupNode.getChildren();
                        for (DeviceNode childNode : childNodes) {
                            if (childNode.isOnline()) {
                                // Children that were online are reported to the device manager's
                                // callback before their flag is cleared; children already offline
                                // are only marked again and not reported.
                                MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(childNode.getDevice());
                            }
                            childNode.setOffline();
                        }
                    }

                    // Rows are neither added nor removed here, only their online state changes, so
                    // a full redraw is enough.
                    notifyDataSetChanged(m_adapter);
                }
            }
        }
    };

    /**
     * Keeps m_data in step with the device manager: the list is changed under its own lock and the
     * redraw is posted through m_h rather than done inside the callback.
     */
    DeviceMgr.OnDeviceListener m_deviceListener = new DeviceMgr.OnDeviceListener() {
        @Override
        public void onEnter(final DeviceNode devNode) {
            // Group nodes are skipped, matching initData, which lists only the children of groups.
            if (devNode.getType() != DeviceConstants.XL_DEVICE_TYPE.GROUP) {
                synchronized (m_data) {
                    // Appended after the existing rows with whatever checked flag the node already
                    // carries; it is not compared with the scene here.
                    m_data.add(devNode);
                }

                m_h.post(new Runnable() {
                    @Override
                    public void run() {
                        // A RuntimeException from the redraw or view lookup is caught and dropped
                        // so a late callback cannot crash the screen.
                        try {
                            m_adapter.notifyDataSetChanged();
                            // The first arrival hides the empty placeholder, and showIntro gets
                            // another try now that a child row may exist.
                            if (m_data.size() >= 1) {
                                findViewById(R.id.emptyView).setVisibility(View.GONE);
                            }
                            showIntro();
                        } catch (RuntimeException e) {}
                    }
                });
            }
        }

        @Override
        public void onLeave(final DeviceNode devNode) {
            if (devNode.getType() != DeviceConstants.XL_DEVICE_TYPE.GROUP) {
                synchronized (m_data) {
                    m_data.remove(devNode);
                }

                m_h.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            m_adapter.notifyDataSetChanged();
                            // Removing the last row brings the placeholder back; rows that remain
                            // leave it hidden.
                            if (m_data.size() == 0) {
                                findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                            }
                        } catch (RuntimeException e) {}
                    }
                });
            }
        }

        @Override
        public void onChange(DeviceNode devNode) {
            // A state change keeps the row count, so only a redraw is needed.
            notifyDataSetChanged(m_adapter);
        }
    };

    DeviceMgr.OnSceneListener m_sceneListener = new DeviceMgr.OnSceneListener() {
        @Override
        public void onEnter(final SceneNode sceneNode) {}

        @Override
        public void onLeave(final SceneNode sceneNode) {
            // Reference comparison: only the scene being edited matters, and the screen closes
            // only when that scene still has a device attached.
            if (sceneNode == m_sceneNode) {
                if (m_sceneNode.getDevice() != null) {
                    finish();
                }
            }
        }

        @Override
        public void onChange(final SceneNode sceneNode) {

        }
    };

    @Override
    protected void onDestroy() {
        if (m_bIsRegisterReceiver) {
            unregisterReceiver(m_receiver);
        }

        // Removed here to pair with the registrations at the top of onCreate, so the device
        // manager stops calling into this screen after it is destroyed.
        MainApp.getLcc().getDeviceMgr().unregisterSceneListener(m_sceneListener);
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_deviceListener);

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        // Registered before the layout and the list exist; onDestroy removes both.
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_deviceListener);
        MainApp.getLcc().getDeviceMgr().registerSceneListener(m_sceneListener);
        super.onCreate(saveInstanceState);
        setContentView(R.layout.scene_child_act);

        //region initToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // The up arrow goes through onBackPressed so unsaved check marks still raise the exit
        // prompt.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //endregion

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The flag is raised right after registering so onDestroy unregisters exactly when this
        // call has run.
        registerReceiver(m_receiver, filter);
        m_bIsRegisterReceiver = true;

        WiFiInfo wifiInfo = new WiFiInfo();
        WiFiManager wifiMgr = new WiFiManager(m_ctx);
        wifiMgr.getCurrentWiFiInfo(wifiInfo);
        String strCurrSSID = wifiInfo.ssid;
        // An unusable name is stored as empty; otherwise the raw name from the Wi-Fi reading is
        // kept.
        if (strCurrSSID == null ||
                strCurrSSID.contains("unknown ssid") ||
                strCurrSSID.equals("0x")) {
            m_strWiFiSSID = "";
        } else {
            m_strWiFiSSID = wifiInfo.ssid;
        }

        m_bNeedSave = getIntent().getBooleanExtra("NeedSave", false);
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        // The scene is taken and then cleared in the share driver, so a later screen opening
        // cannot pick up the same node by accident.
        m_sceneNode = shdv.sceneNode.get();
        shdv.sceneNode.set(null);

        // Without a scene nothing below runs, so the list, adapter, refresh handler and
        // preferences manager are never created before finish.
        if (m_sceneNode == null) {
            showToast(R.string.cmn_msg_dataError);
            finish();
        } else {
            //region 配置页面文本
            final AppCompatTextView title = (AppCompatTextView) findViewById(R.id.title);
            title.setText(R.string.sceneChild_title);
            // The scene's name appears as subtitle only in the NeedSave flow.
            if (m_bNeedSave) {
                AppCompatTextView subtitle = (AppCompatTextView) findViewById(R.id.subtitle);
                subtitle.setText(m_sceneNode.getShowName());
            }

            AppCompatTextView emptyTips = (AppCompatTextView) findViewById(R.id.emptyTips);
            emptyTips.setText(R.string.sceneDetail_widget_bindDevice);

            View emptyView = findViewById(R.id.emptyView);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the empty placeholder opens the device binding screen.
                    startActivity(new Intent(m_ctx, BindDeviceAct.class));
                }
            });
            //endregion

            initData();
            // initData must fill m_data first, because the adapter built here is handed that list.
            initRecyclerView();

            final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Each scene child is refreshed through the device manager, and the connection
                    // check runs once per child, so no refresh is sent while offline.
                    for (DeviceNode childNode : m_sceneNode.getChildren()) {
                        if (m_nwdv.isConnected(m_ctx)) {
                            MainApp.getLcc().getDeviceMgr().refresh(childNode.getDevice());
                        }
                    }

                    // The spinner stops after 300 ms whether or not the refresh calls have
                    // finished.
                    m_h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, 300);
                }
            });

            m_preferMgr = new PreferencesManager(this);
        }
    }

    /**
     * Lists every child of every device group and seeds its check mark: when the scene has a
     * device, membership comes from that device's child list; otherwise the scene node's own
     * children decide. Example: a scene whose device holds children X and Y starts with X and Y
     * checked and all others unchecked.
     */
    private void initData() {
        Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
        for (DeviceNode groupNode : groupNodes) {
            Vector<DeviceNode> childNodes = groupNode.getChildren();

            for (DeviceNode childNode : childNodes) {
                XLDevice device = m_sceneNode.getDevice();
                if (device != null && device.existChild(childNode.getDevice())) {
                    childNode.setChecked(true);
                } else if (device == null && m_sceneNode.existChild(childNode)) {
                    childNode.setChecked(true);
                } else {
                    childNode.setChecked(false);
                }

                m_data.add(childNode);
            }
        }

        // With at least one row the placeholder is hidden; with none it keeps the layout's
        // visibility.
        if (m_data.size() > 0) {
            findViewById(R.id.emptyView).setVisibility(View.GONE);
        }
    }

    private void initRecyclerView() {
        // Binds each node to one grid cell and wires the switch icon; the list passed in is m_data
        // itself.
        m_adapter = new BaseRecyclerAdapter<DeviceNode>(m_ctx, m_data) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.group_editor_item_child;
            }

            @Override
            public void bindData(final RecyclerViewHolder holder, final int position) {
                // An out-of-range position leaves the row unbound instead of throwing, since the
                // list can shrink between a notify and a bind.
                DeviceNode deviceNode;
                try {
                    deviceNode = m_data.get(position);
                } catch (IndexOutOfBoundsException err) {
                    return;
                }

                String strShowName = deviceNode.getShowName();
                // Name fallback: the node's own name, else a loading text while online, else the
                // node's unknown-name text.
                if (! AlgoString.isEmpty(strShowName)) {
                    holder.setText(R.id.tv1, strShowName);
                } else {
                    if (deviceNode.isOnline()) {
                        holder.setText(R.id.tv1, R.string.cmn_workingDlg_loading);
                    } else {
                        holder.setText(R.id.tv1, deviceNode.getUnknownName(m_ctx));
                    }
                }

                // Status icon: offline shows the offline icon, online and remote-only shows the
                // cloud icon, online otherwise shows a transparent image.
                if (!deviceNode.isOnline()) {
                    holder.getImageView(R.id.iv1).setImageResource(R.mipmap.ic_group_offline);
                } else {
                    if (deviceNode.isOnlyRemote()) {
                        holder.getImageView(R.id.iv1).setImageResource(R.mipmap.ic_group_cloud);
                    } else {
                        holder.getImageView(R.id.iv1).setImageResource(R.color.transparent);
                    }
                }

                if (deviceNode.isChecked()) {
                    holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_selected);
                } else {
                    holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_unselected);
                }

                // The switch icon takes clicks only while the device is online; the click handler
                // checks again.
                if (deviceNode.isOnline()) {
                    holder.getImageView(R.id.iv2).setClickable(true);
                } else {
                    holder.getImageView(R.id.iv2).setClickable(false);
                }

                int nColor;
                ImageView iv2 = holder.getImageView(R.id.iv2);

                // Tint follows the switch state: on uses colorPrimary, off uses itemColor0.
                if (deviceNode.isSwitch()) {
                    nColor = R.color.colorPrimary;
                } else {
                    nColor = R.color.itemColor0;
                }

                Drawable temp = DrawableCompat.wrap(iv2.getDrawable());
                ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(nColor));
                DrawableCompat.setTintList(temp, colorStateList);
            }

            @Override
            public void bindListeners(final RecyclerViewHolder holder) {
                ImageView iv = holder.getImageView(R.id.iv2);
                if (iv != null) {
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            final DeviceNode devNode;
                            try {
                                // The position is read from the holder at click time, not captured
                                // at bind, so it follows the row after the list changes.
                                devNode = m_data.get(holder.getItemPos());
                            } catch (IndexOutOfBoundsException err) {
                                return;
                            }

                            // Taps on an offline device do nothing.
                            if (devNode.isOnline()) {
                                Animation animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_in);
                                view.startAnimation(animation);

                                showWorkingDlg(R.string.cmn_workingDlg_setting);
                                // setSwitch runs on a pool thread and reports success; the grid
                                // redraws only on success, a failure shows a toast, and the
                                // working dialog is hidden in both cases.
                                MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (devNode.setSwitch(! devNode.isSwitch())) {
                                            SceneChildAct.this.notifyDataSetChanged(m_adapter);
                                        } else {
                                            showToast(R.string.cmn_msg_settingFailure);
                                        }

                                        hideWorkingDlg();
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };

        int nItemSpacing = m_ctx.getResources().getDimensionPixelOffset(R.dimen.cmn_10dp);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // Three columns, matching the column count given to the spacing decoration below.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManagerEx(3, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(m_ctx, 3, nItemSpacing, true, m_data));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);
        // Posted so showIntro runs after the first layout pass, when findViewByPosition can return
        // rows.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                showIntro();
            }
        });

        m_adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerViewHolder holder, int position) {
                DeviceNode devNode;
                try {
                    devNode = m_data.get(position);
                } catch (IndexOutOfBoundsException err) {
                    return;
                }

                // Group rows ignore taps; for others only the check mark image is updated
                // directly, with no redraw.
                if (devNode.getType() != DeviceConstants.XL_DEVICE_TYPE.GROUP) {
                    devNode.setChecked(! devNode.isChecked());

                    if (devNode.isChecked()) {
                        holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_selected);
                    } else {
                        holder.getImageView(R.id.iv3).setImageResource(R.mipmap.ic_cmn_unselected);
                    }
                }
            }

            @Override
            public void onItemLongClick(RecyclerViewHolder holder, int position) {}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menus lead to onMenuSave; NeedSave only picks the label.
        if (m_bNeedSave) {
            getMenuInflater().inflate(R.menu.menu_save, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_done, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int nId = item.getItemId();

        switch (nId) {
            case R.id.menu_done:
            // Either item saves, then the base class still sees the selection.
            case R.id.menu_save: {
                onMenuSave();
                break;
            }

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when no check mark differs from the scene; otherwise asks first.
        if (! isTreeChanged()) {
            super.onBackPressed();
        } else {
            BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
            builder.setType(BottomSheetDialogEx.Builder.TYPE.CONFIRM);
            builder.setTitle(R.string.cmn_dlg_title_prompt);
            builder.setMessage(R.string.sceneChild_msg_exitQuestion);
            // Both buttons are created without listeners and given their own through getButton
            // after show().
            builder.setPositiveButton(R.string.cmn_dlg_btn_ok, null);
            builder.setNegativeButton(R.string.cmn_dlg_btn_drop, null);
            final BottomSheetDialogEx dialog = builder.create();
            dialog.show();

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK keeps the user here with the check marks intact.
                    dialog.cancel();
                }
            });

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // The base back handling is called directly so the change check and prompt are
                    // not repeated.
                    SceneChildAct.super.onBackPressed();
                }
            });
        }
    }

    /**
     * Returns true at the first row whose check mark disagrees with scene node membership: a
     * checked row outside the scene, or an unchecked row inside it. Membership is read from the
     * scene node whichever way the device test goes. An empty list returns false.
     */
    private boolean isTreeChanged() {
        boolean bRet = false;
        for (DeviceNode childNode : m_data) {
            XLDevice device = m_sceneNode.getDevice();

            if (device != null &&
                    (
                            (m_sceneNode.existChild(childNode) && ! childNode.isChecked()) ||
                                    (! m_sceneNode.existChild(childNode) && childNode.isChecked())
                    )) {
                bRet = true;
                break;
            }

            if (device == null &&
                    (
                            (m_sceneNode.existChild(childNode) && ! childNode.isChecked()) ||
                                    (! m_sceneNode.existChild(childNode) && childNode.isChecked())
                    )) {
                bRet = true;
                break;
            }
        }

        return bRet;
    }

    private void onMenuSave() {
        // Saving with no difference only shows a toast and keeps the screen open.
        if (! isTreeChanged()) {
            showToast(R.string.sceneChild_msg_saveNoChange);
        } else {
            if (! m_bNeedSave) {
                // Without NeedSave the scene node is edited directly: unchecked members are
                // removed and checked non-members added, then the screen closes with RESULT_OK.
                for (DeviceNode childNode : m_data) {
                    boolean bIsInclude = m_sceneNode.existChild(childNode);

                    if (bIsInclude && ! childNode.isChecked()) {
                        m_sceneNode.removeChild(childNode);
                    }
                    else if (! bIsInclude && childNode.isChecked()) {
                        m_sceneNode.addChild(childNode);
                    }
                }

                setResult(Activity.RESULT_OK);
                finish();
            } else {
                BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
                builder.setType(BottomSheetDialogEx.Builder.TYPE.CONFIRM);
                builder.setTitle(R.string.cmn_dlg_title_save);
                builder.setMessage(R.string.sceneChild_msg_saveQuestion);
                builder.setPositiveButton(R.string.cmn_dlg_btn_save, null);
                builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
                final BottomSheetDialogEx dialog = builder.create();
                dialog.show();

                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                        showWorkingDlg(R.string.cmn_workingDlg_saving);
                        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                            @Override
                            public void run() {
                                // 同步锁，避免组态下级正在保存时其他设备做变更
                                synchronized (m_data) {
                                    AtomicBoolean bIsSuccess = new AtomicBoolean(false);

                                    // 将界面中的选择结果来更新同步数据
                                    for (DeviceNode childNode : m_data) {
                                        // This pass edits only the device's child list and leaves
                                        // the scene node alone, so existChild still reports the
                                        // old membership for the second pass below.
                                        boolean bIsInclude = m_sceneNode.existChild(childNode);
                                        if (bIsInclude && !childNode.isChecked()) {
                                            m_sceneNode.getDevice().removeChild(childNode.getDevice());
                                        } else if (!bIsInclude && childNode.isChecked()) {
                                            m_sceneNode.getDevice().addChild(childNode.getDevice());
                                        }
                                    }

                                    // 更新设备
                                    bIsSuccess.set(MainApp.getLcc().getDeviceMgr().updateDevice(m_sceneNode.getDevice()));

                                    if (bIsSuccess.get()) {
                                        // 更新成功后,记录同步消息
                                        MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(m_sceneNode.getDevice(), false, true, new ArrayList<>());
                                    }

                                    // 提交数据到节点树
                                    for (DeviceNode childNode : m_data) {
                                        // On success the scene node takes the same changes as the
                                        // device; on failure each device edit from the first pass
                                        // is undone. Example: a newly checked node added to the
                                        // device is removed from it again.
                                        boolean bIsInclude = m_sceneNode.existChild(childNode);

                                        if (bIsInclude && !childNode.isChecked()) {
                                            if (bIsSuccess.get()) {
                                                m_sceneNode.removeChild(childNode);
                                            } else {
                                                m_sceneNode.getDevice().addChild(childNode.getDevice());
                                            }
                                        } else if (!bIsInclude && childNode.isChecked()) {
                                            if (bIsSuccess.get()) {
                                                m_sceneNode.addChild(childNode);
                                            } else {
                                                m_sceneNode.getDevice().removeChild(childNode.getDevice());
                                            }
                                        }
                                    }

                                    // On failure the screen stays open with the check marks still
                                    // set, so saving can be tried again.
                                    hideWorkingDlg();
                                    if (bIsSuccess.get()) {
                                        // 回调上层,通知设备数据已变更
                                        MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_sceneNode.getDevice());

                                        showToast(R.string.sceneChild_msg_saveSuccess);
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    } else {
                                        showToast(R.string.sceneChild_msg_saveFailure);
                                    }
                                }
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Shows the switch hint on the first CHILD row's iv2; it is synchronized and checks the flag
     * first because it is called from the posted layout step and after each onEnter.
     */
    private synchronized void showIntro() {
        if (m_bIsIntroShowing) {
            return;
        }

        MaterialIntroListener listener = new MaterialIntroListener() {
            @Override
            public void onUserClicked(String materialIntroViewId) {
                m_bIsIntroShowing = false;
            }
        };

        // Once the preferences report the hint as displayed, nothing more happens.
        if (! m_preferMgr.isDisplayed(IntroConfig.INTRO_LIGHT_SWITCH)) {
            // 查找第一个子设备
            DeviceNode deviceNode = null;
            for (DeviceNode dn : m_data) {
                if (dn.getType() == DeviceConstants.XL_DEVICE_TYPE.CHILD) {
                    deviceNode = dn;
                    break;
                }
            }
            if (deviceNode == null) {
                return;
            }

            RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
            // The node's own row, found by its adapter position. Until that row is laid out there
            // is nothing to point at, and the hint waits for the next call.
            View itemView = recyclerView.getLayoutManager().findViewByPosition(m_data.indexOf(deviceNode));
            if (itemView == null) {
                return;
            }

            // The flag is raised only when a hint is about to show, so the earlier returns leave
            // later calls free to try again.
            m_bIsIntroShowing = true;
            View showView = itemView.findViewById(R.id.iv2);

            IntroConfig.showIntro4Item(this, showView, R.string.intro_light_switch,
                                        IntroConfig.INTRO_LIGHT_SWITCH,
                                        listener);
        }
    }
}
