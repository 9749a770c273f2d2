/*
 * Shows one scene: a header board (a sun arc with a moving sun when the scene has a sunrise,
 * otherwise a board showing the scene's dimming and cool-warm values), a round switch button, and
 * a list of the scene's member devices, each with its own dimming and cool-warm seek bars. The
 * scene node arrives through a one-shot slot in the shared driver, which the edit paths fill again
 * before starting the editor or member-picker activities; results 19 and 20 from those activities
 * refresh the screen. Device, scene and Wi-Fi broadcasts keep the shared row list m_data, the
 * adapter and the switch in step. Writes to devices run on the cached thread pool between
 * showWorkingDlg and hideWorkingDlg, and their UI updates are posted back to the main thread
 * through m_h. The switch state is derived by one rule in both reloadFab and the switch click: the
 * stored status counts as on only when the scene device has children and the scene matches.
 */
package cn.pridalor.app.smartdevice.anr.view.scene;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceSortHelper;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import cn.pridalor.app.smartdevice.anr.view.bind.BindDeviceAct;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity that holds a single SceneNode for its whole life; m_data mirrors that node's children
 * and backs m_adapter, and sorting and row removal lock on m_data.
 */
public class SceneDetailAct extends BaseAct implements View.OnClickListener {
    /**
     * Scene shown here; taken once from the shared driver in onCreate and read by the handlers
     * below, including tasks on pool threads.
     */
    private SceneNode m_sceneNode;
    /**
     * Switch state as last drawn by reloadFab; the scene-change listener compares it with the
     * node's stored status to decide whether the switch must be redrawn.
     */
    private boolean m_bStatus;
    /**
     * True when the scene has a sunrise; it selects the sun board, locks the per-device seek bars
     * and picks the sun colours in the switch, row icons and seek bar tints.
     */
    private boolean m_bIsSunMode;
    /**
     * Drives the sun animation; a new one replaces the old on each wrapSunMode run, and onDestroy
     * cancels it so no ticks outlive the activity.
     */
    private Timer m_timer;
    /**
     * Arc positions are counted in tenths of a degree: 1800 is the whole sunrise-to-sunset half
     * circle, 900 is the top of the arc, and 1 is the per-tick step once the sun has caught up
     * with the clock.
     */
    private final int ANGLE_RIGHT = 900;
    private final int ANGLE_LINE= 1800;
    private final int ANGLE_UNIT= 1;
    private BaseRecyclerAdapter<DeviceNode> m_adapter;
    /**
     * Rows shown by the adapter; reloadData refills it from the scene's children, DeviceSortHelper
     * reorders it in place, and the device-leave handler removes single rows.
     */
    private ArrayList<DeviceNode> m_data = new ArrayList<>();
    /**
     * Last seen Wi-Fi SSID, normalised so that a missing or unrecognised SSID is stored as the
     * empty string; onWiFiChanged acts only when a new value differs from it.
     */
    private String m_strWiFiSSID;
    /**
     * Set only after registerReceiver succeeds, so onDestroy skips unregistering when onCreate
     * closed early because the scene node was missing.
     */
    private boolean m_bIsRegisterReceiver = false;

    @Override
    public void onDestroy() {
        if (m_bIsRegisterReceiver) {
            unregisterReceiver(m_receiver);
        }
        if (m_timer != null) {
            m_timer.cancel();
        }
        // Removing both listeners stops DeviceMgr from calling back into this activity once it is
        // destroyed.
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_deviceListener);
        MainApp.getLcc().getDeviceMgr().unregisterSceneListener(m_sceneListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_detail_act);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //exit current activity
                onBackPressed();
            }
        });

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(this);

        //take scene node from share driver
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        // Reading and then clearing the slot makes the hand-over one-shot; the empty-view click
        // and the edit menu put the node back before they start another activity.
        m_sceneNode = shdv.sceneNode.get();
        shdv.sceneNode.set(null);
        // Without a node nothing can be shown, so the activity closes after a toast and sets up no
        // listeners, timer or receiver.
        if (m_sceneNode == null) {
            showToast(R.string.cmn_msg_dataError);
            finish();
        } else {
            //wrap contentView
            ViewGroup vg = (ViewGroup) findViewById(R.id.contentView);
            // The presence of a sunrise alone chooses the board layout; only the normal board gets
            // click listeners on its dimming and cool-warm rows.
            m_bIsSunMode = m_sceneNode.getSunrise() != null;
            if (m_bIsSunMode) {
                vg.addView(LayoutInflater.from(m_ctx).inflate(R.layout.scene_detail_board_sun, null));
            } else {
                vg.addView(LayoutInflater.from(m_ctx).inflate(R.layout.scene_detail_board, null));

                findViewById(R.id.dimming).setOnClickListener(this);
                findViewById(R.id.coolWarm).setOnClickListener(this);

                AppCompatTextView tv1 = (AppCompatTextView) findViewById(R.id.tv1);
                AppCompatTextView tv2 = (AppCompatTextView) findViewById(R.id.tv2);

                // Each label pattern is formatted with the scene's value and a percent sign is
                // appended, so a dimming of 60 ends in "60%".
                String strText = getResources().getString(R.string.sceneDetail_widget_dimming);
                strText = String.format(strText, m_sceneNode.getDimming());
                tv1.setText(strText + "%");
                strText = getResources().getString(R.string.sceneDetail_widget_coolWarm);
                strText = String.format(strText, m_sceneNode.getCoolWarm());
                tv2.setText(strText + "%");

                ImageView iv1 = (ImageView) findViewById(R.id.iv1);
                ImageView iv2 = (ImageView) findViewById(R.id.iv2);

                // Both header icons are tinted white through DrawableCompat wrappers, which apply
                // the tint across platform versions.
                ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.white));
                Drawable temp = DrawableCompat.wrap(iv1.getDrawable());
                DrawableCompat.setTintList(temp, colorStateList);
                DrawableCompat.setTintList(DrawableCompat.wrap(iv2.getDrawable()), colorStateList);
            }

            //get emptyView instance, register listener to it
            View emptyView = findViewById(R.id.emptyView);
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts every child of every group held by DeviceMgr; a total of zero means
                    // no device is bound at all, so the user is sent to bind one instead of
                    // picking scene members.
                    Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
                    int nCount = 0;
                    for (DeviceNode groupNode : groupNodes) {
                        nCount += groupNode.getChildCount();
                    }
                    if (nCount == 0) {
                        startActivity(new Intent(m_ctx, BindDeviceAct.class));
                    } else {
                        //save current scene node to drv
                        shdv.sceneNode.set(m_sceneNode);
                        //enter scene child activity
                        Intent it = new Intent(m_ctx, SceneChildAct.class);
                        //indicate that trigger device save action when quit
                        it.putExtra("NeedSave", true);
                        // Request code 19 makes onActivityResult redraw the switch and reload the
                        // list when SceneChildAct returns RESULT_OK.
                        startActivityForResult(it, 19);
                    }
                }
            });

            AppCompatTextView title = (AppCompatTextView) findViewById(R.id.title);
            title.setText(m_sceneNode.getShowName());
            if (m_bIsSunMode) {
                //wrap sun mode
                wrapSunMode();
            } else {
                //wrap normal mode
                AppCompatImageView boardBkg = (AppCompatImageView) findViewById(R.id.boardBg);
                AppCompatImageView tagIcon = (AppCompatImageView) findViewById(R.id.tagIcon);
                // The scene type picks matching background and tag images; any type other than the
                // four named here, custom scenes included, gets the custom images.
                switch (m_sceneNode.getType()) {
                    case GO_HOME: {
                        boardBkg.setImageResource(R.mipmap.ic_scene_bkg_gohome);
                        tagIcon.setImageResource(R.mipmap.ic_scene_gohome);
                        break;
                    }
                    case GO_OUT: {
                        boardBkg.setImageResource(R.mipmap.ic_scene_bkg_goout);
                        tagIcon.setImageResource(R.mipmap.ic_scene_goout);
                        break;
                    }
                    case REST: {
                        boardBkg.setImageResource(R.mipmap.ic_scene_bkg_rest);
                        tagIcon.setImageResource(R.mipmap.ic_scene_rest);
                        break;
                    }
                    case VISITOR: {
                        boardBkg.setImageResource(R.mipmap.ic_scene_bkg_visitor);
                        tagIcon.setImageResource(R.mipmap.ic_scene_visitor);
                        break;
                    }
                    default: {
                        boardBkg.setImageResource(R.mipmap.ic_scene_bkg_custom);
                        tagIcon.setImageResource(R.mipmap.ic_scene_custom);
                        break;
                    }
                }
                //reset tint
                Drawable temp = DrawableCompat.wrap(tagIcon.getDrawable());
                // The tag icon is re-tinted white after its image changes, and the wrapped
                // drawable is set back on the view.
                DrawableCompat.setTintList(temp, ColorStateList.valueOf(Color.WHITE));
                tagIcon.setImageDrawable(temp);
            }

            //reload fab UI(colors,icons etc.)
            reloadFab();
            //reload data
            reloadData();
            //init recyclerview UI(data items,click listeners etc.)
            initRecyclerView();
            //register listener
            MainApp.getLcc().getDeviceMgr().registerSceneListener(m_sceneListener);
            // Listeners are registered only after the list and adapter exist, because their
            // callbacks change m_data and notify m_adapter.
            MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_deviceListener);

            final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
            //set refresh indicator colors
            swipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_green_light);
            //register listeners
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Each member device is refreshed only while the network reports connected;
                    // the indicator stops after 300 ms whether or not any refresh ran, so it does
                    // not wait for device replies.
                    for (DeviceNode childNode : m_sceneNode.getChildren()) {
                        if (m_nwdv.isConnected(m_ctx)) {
                            MainApp.getLcc().getDeviceMgr().refresh(childNode.getDevice());
                        }
                    }
                    m_h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    }, 300);
                }
            });

            // initial working environment
            IntentFilter filter = new IntentFilter();
            // Network-state broadcasts reach onWiFiChanged through m_receiver, which marks devices
            // offline when the SSID changes.
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            registerReceiver(m_receiver, filter);
            m_bIsRegisterReceiver = true;
            WiFiInfo wifiInfo = new WiFiInfo();
            WiFiManager wifiMgr = new WiFiManager(m_ctx);
            wifiMgr.getCurrentWiFiInfo(wifiInfo);
            String strCurrSSID = wifiInfo.ssid;
            // The starting SSID is normalised with the same rule as onWiFiChanged, so a broadcast
            // for the same network compares equal and changes nothing.
            if (strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x")) {
                m_strWiFiSSID = "";
            } else {
                m_strWiFiSSID = wifiInfo.ssid;
            }
        }
    }

    private void reloadFab() {
        // All the work is posted to the main thread through m_h, which is why the pool-thread
        // tasks and device callbacks below can call reloadFab directly; a RuntimeException inside
        // the posted task is swallowed.
        m_h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // reset status
                    m_bStatus = m_sceneNode.getStatus();
                    // Status is derived, not copied: a scene stored as on still shows off when its
                    // device has no children or when isMatch is false. The switch click applies
                    // the same rule to choose its target.
                    if (m_sceneNode.getDevice().getChildCount() == 0) {
                        m_bStatus = false;
                    }
                    if (m_bStatus && !m_sceneNode.isMatch()) {
                        m_bStatus = false;
                    }
                    // reset icon and fab-ripple-color
                    FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
                    int nColor = R.color.colorPrimary;
                    int nIcon;
                    // An offline scene gets the off icon in light grey; an online one takes its
                    // icon from m_bStatus and its colour from the scene type.
                    if (!m_sceneNode.isOnline()) {
                        nIcon = R.mipmap.ic_scene_switch_off;
                        nColor = R.color.lightgrey;
                    } else {
                        if (m_bStatus) {
                            nIcon = R.mipmap.ic_scene_switch_on;
                        } else {
                            nIcon = R.mipmap.ic_scene_switch_off;
                        }
                        switch (m_sceneNode.getType()) {
                            case GO_HOME: {
                                nColor = R.color.sceneDetailGoHome;
                                break;
                            }
                            case GO_OUT: {
                                nColor = R.color.sceneDetailGoOut;
                                break;
                            }
                            case REST: {
                                nColor = R.color.sceneDetailRest;
                                break;
                            }
                            case VISITOR: {
                                nColor = R.color.sceneDetailVisitor;
                                break;
                            }
                            // Types other than the four named keep colorPrimary unless the scene
                            // is in sun mode, whereas the list rows use sceneDetailCustom for
                            // them.
                            default: {
                                if (m_bIsSunMode) {
                                    nColor = R.color.sceneDetailSun;
                                }
                                break;
                            }
                        }
                    }
                    // The ripple and the icon tint share the colour resource chosen above.
                    fab.setRippleColor(getResources().getColor(nColor));
                    fab.setImageResource(nIcon);
                    Drawable temp = DrawableCompat.wrap(fab.getDrawable());
                    ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(nColor));
                    DrawableCompat.setTintList(temp, colorStateList);
                } catch(RuntimeException e) {
                    //ignore
                }
            }
        });
    }

    private void reloadData() {
        // m_data is replaced with the scene's current children; callers notify the adapter
        // themselves afterwards.
        m_data.clear();
        m_data.addAll(m_sceneNode.getChildren());
        try {
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
            View emptyView = findViewById(R.id.emptyView);
            // An empty scene hides the switch and shows the empty view. Its hint depends on
            // whether any device is bound anywhere: with none it asks the user to bind a device,
            // otherwise to edit the scene.
            if (m_data.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                fab.setVisibility(View.GONE);
                AppCompatTextView emptyTips = (AppCompatTextView) findViewById(R.id.emptyTips);
                AtomicInteger nChildCount = new AtomicInteger(0);
                Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
                for (DeviceNode groupNode : groupNodes) {
                    nChildCount.addAndGet(groupNode.getChildCount());
                }
                //change emptyview text
                if (nChildCount.get() == 0) {
                    emptyTips.setText(R.string.sceneDetail_widget_bindDevice);
                } else {
                    emptyTips.setText(R.string.sceneDetail_widget_editScene);
                }
            } else {
                //change emptyView visibility
                emptyView.setVisibility(View.GONE);
                //change fab visibility
                fab.setVisibility(View.VISIBLE);
            }
        } catch(RuntimeException e) {
            //ignore
        }
    }

    private void wrapSunMode() {
        // Does nothing outside sun mode, so onActivityResult can call it unconditionally for sun
        // scenes.
        if (m_bIsSunMode) {
            final ImageView boardBg = (ImageView) findViewById(R.id.boardBg);
            ImageView boardFg = (ImageView) findViewById(R.id.boardFg);
            boardFg.setImageResource(R.mipmap.ic_scene_bkg_sun);
            //apply sunrise and sunset parameter to boardBg
            final ViewGroup sunLayout = (ViewGroup) findViewById(R.id.sunLayout);
            // Geometry is computed in a post to sunLayout so it runs after layout, when getWidth
            // and getHeight return measured sizes rather than zero.
            sunLayout.post(new Runnable() {
                @Override
                public void run() {
                    //calculate position for sun image
                    final ImageView sun1 = (ImageView) findViewById(R.id.sun1);
                    final ImageView sun2 = (ImageView) findViewById(R.id.sun2);
                    final int w1 = sun1.getWidth(), h1 = sun1.getHeight();
                    final int w2 = sun2.getWidth(), h2 = sun2.getHeight();
                    // The arc is a half circle centred at the horizontal middle of boardBg, with
                    // its baseline sun2's height above the bottom; the radius comes from the span
                    // between points inset by sun2's width on each side. With boardBg 1000x400,
                    // sun1 40x40 and sun2 60x60: centre (500, 340), x1 = 40, x2 = 920, r = 440.
                    final int w3 = boardBg.getWidth(), h3 = boardBg.getHeight();
                    //center point of circle
                    final int x0 = w3 / 2, y0 = h3 - h2;//for the sun-moon axis
                    //starting point, must use sun2 bounds as reference
                    final int x1 = w2 - w1 / 2, y1 = h3 - h1 / 2 - h2;
                    //ending point, must use sun2 bounds as reference
                    final int x2 = w3 - w1 / 2 - w2;//for the calculation of radius
                    //calculate radius
                    final int r = (x2 - x1) / 2;
                    //apply x and y
                    float x = (float)(x0 + r * Math.cos(-Math.PI)) - w1 / 2;
                    // Angle -π puts sun1 at the left end of the arc; with the example sizes the
                    // translation is x = 500 - 440 - 20 = 40 and y = 340 - 20 = 320, since sin(-π)
                    // is about zero.
                    float y = (float)(y0 + r * Math.sin(-Math.PI)) - h1 / 2;
                    sunLayout.setTranslationX(x);
                    sunLayout.setTranslationY(y);
                    //init background color(only top-color will change)
                    int colorStart = Color.parseColor(String.format("#ff%s0%s0", m_rgb1[0], m_rgb1[0]));
                    // The starting gradient uses the first entry of each digit table: m_rgb1[0] =
                    // "8" in "#ff%s0%s0" yields "#ff8080", and "e" in "#ffff%s0" yields "#ffffe0".
                    int colorEnd = Color.parseColor(String.format("#ffff%s0", m_rgb2[0]));
                    GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorStart, colorEnd});
                    boardBg.setBackgroundDrawable(gd);
                    //start timer task
                    if (m_timer != null) {
                        // Cancelling the earlier timer keeps a single animation running when
                        // wrapSunMode is called again after editing.
                        m_timer.cancel();
                    }
                    m_timer = new Timer();
                    // Ticks start after 100 ms and repeat every 5 ms on the timer thread; a tick
                    // with distance left to cover posts one drawing step to the main thread.
                    m_timer.schedule(new TimerTask() {
                        // i is the angle the sun was last drawn at; isFirst marks the tick that
                        // computes the catch-up target, and isCircle switches to following the
                        // clock in single-unit steps.
                        float i = 0;
                        boolean isFirst = true;
                        //set once the initial animation has reached the current angle
                        boolean isCircle = false;
                        float angle, interval;
                        @Override
                        public void run() {
                            // The first tick turns the current time into a target angle: the
                            // elapsed fraction of the sunrise-to-sunset span times 1800, with
                            // times after sunset clamped so the angle stops at 1800. Sunrise at
                            // hour 6, sunset at hour 18 and now hour 12 give 0.5 × 1800 = 900, the
                            // top of the arc.
                            if (isFirst) {
                                isFirst = false;
                                long lTime1 = m_sceneNode.getSunrise().getTimeInMillis();
                                long lTime2 = m_sceneNode.getSunset().getTimeInMillis();
                                long lTime = MainApp.getLcc().getTimeDriver().currentTimeMillis();
                                if (lTime >= lTime2) {
                                    lTime = lTime2;
                                }
                                float fDiff1 = lTime2 - lTime1;
                                float fDiff2 = lTime - lTime1;
                                angle = fDiff2 / fDiff1 * ANGLE_LINE;
                                // Dividing by 400 makes the opening sweep reach the target in
                                // about 400 drawing steps whatever the target; for a target of 900
                                // each step adds 2.25.
                                interval = angle / 400;
                            }
                            // After catch-up, every tick recomputes the target from the clock and
                            // the step drops to one unit, so the sun moves only as time passes.
                            if (isCircle) {
                                long lTime1 = m_sceneNode.getSunrise().getTimeInMillis();
                                long lTime2 = m_sceneNode.getSunset().getTimeInMillis();
                                long lTime = MainApp.getLcc().getTimeDriver().currentTimeMillis();
                                if (lTime >= lTime2) {
                                    lTime = lTime2;
                                }
                                float fDiff1 = lTime2 - lTime1;
                                float fDiff2 = lTime - lTime1;
                                angle = fDiff2 / fDiff1 * ANGLE_LINE;
                                interval = ANGLE_UNIT;
                            }
                            // i advances only inside the posted runnable, so a tick that finds i
                            // at or past the target switches to clock tracking instead of drawing.
                            // Before sunrise the target is negative, so the first tick takes the
                            // else branch and the sun stays at the left end.
                            if (i < angle) {
                                m_h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Maps i from 0..1800 onto the angles -π..0; i = 900 gives
                                        // -π/2, where sin is -1, which puts the sun r pixels above
                                        // the baseline at the top of the arc.
                                        float x = (float)(x0 + r * Math.cos((i - ANGLE_LINE) * Math.PI / ANGLE_LINE)) - w1 / 2;
                                        float y = (float)(y0 + r * Math.sin((i - ANGLE_LINE) * Math.PI / ANGLE_LINE)) - h1 / 2;
                                        sunLayout.setTranslationX(x);
                                        sunLayout.setTranslationY(y);
                                        // sun1 turns from -90 degrees at i = 0 to 0 degrees at i =
                                        // 1800, for example -45 at i = 900.
                                        sun1.setRotation(-Math.abs(i - ANGLE_LINE) / 10 * 1 / 2);
                                        float j = i;
                                        // Folding i around 900 mirrors the colours about the top
                                        // of the arc, so i = 1350 uses the same colours as i =
                                        // 450.
                                        if (j > ANGLE_RIGHT) {
                                            j = ANGLE_LINE - j;
                                        }
                                        //low bits of color
                                        int rgb1 = (int) Math.floor(j / ANGLE_RIGHT * m_rgb1.length);
                                        // Each table is indexed by j/900 times its length, then
                                        // clamped into range. j = 450 gives floor(3.5) = 3 for
                                        // m_rgb1 and floor(7.5) = 7 for m_rgb2; j = 900 gives 7
                                        // and 15, which are clamped to the last entries, 6 and 14.
                                        int rgb2 = (int) Math.floor(j / ANGLE_RIGHT * m_rgb2.length);
                                        if (rgb1 >= m_rgb1.length) {
                                            rgb1 = m_rgb1.length - 1;
                                        }
                                        if (rgb1 < 0) {
                                            rgb1 = 0;
                                        }
                                        if (rgb2 >= m_rgb2.length) {
                                            rgb2 = m_rgb2.length - 1;
                                        }
                                        if (rgb2 < 0) {
                                            rgb2 = 0;
                                        }
                                        // With index 3 the top colour string becomes "#ff5050",
                                        // and with index 7 the bottom one becomes "#ffff70"; only
                                        // these hex digits change as the sun moves.
                                        int colorStart = Color.parseColor(String.format("#ff%s0%s0", m_rgb1[rgb1], m_rgb1[rgb1]));
                                        int colorEnd = Color.parseColor(String.format("#ffff%s0", m_rgb2[rgb2]));
                                        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colorStart, colorEnd});
                                        boardBg.setImageDrawable(gd);
                                        //low-middle bits of color
                                        int rgb3 = (int) Math.floor(j / ANGLE_RIGHT * m_rgb3.length);
                                        // m_rgb3 has six entries, so j = 450 picks index 3, "d",
                                        // which makes the sun colour string "#ffffdf".
                                        if (rgb3 >= m_rgb3.length) {
                                            rgb3 = m_rgb3.length - 1;
                                        }
                                        if (rgb3 < 0) {
                                            rgb3 = 0;
                                        }
                                        // sun2's drawable is cast to GradientDrawable and
                                        // recoloured in place, so sun2's image has to be a
                                        // gradient (shape) drawable or this cast throws.
                                        int colorSun = Color.parseColor(String.format("#ffff%sf", m_rgb3[rgb3]));
                                        GradientDrawable gd1 = (GradientDrawable) sun2.getDrawable();
                                        gd1.setColor(colorSun);
                                        // Advancing here rather than in the timer task moves i
                                        // only when a step has actually been drawn.
                                        i+=interval;
                                    }
                                });
                            } else {
                                // The target has been reached; from here on the target follows the
                                // clock and each step is one unit.
                                isCircle = true;
                                interval = ANGLE_UNIT;
                            }

                        }
                    }, 100, 5);
                }
            });
        }
    }

    /**
     * Hex-digit tables for the sun animation: m_rgb1 supplies two digits of the gradient's top
     * colour, m_rgb2 one digit of its bottom colour, and m_rgb3 one digit of the sun colour. Index
     * 0 is used at the ends of the arc and the last index near its top.
     */
    private String[] m_rgb1 = new String[]{"8", "7", "6", "5", "4", "3", "2"};
    private String[] m_rgb2 = new String[]{"e", "d", "c", "b", "a", "9", "8", "7", "6", "5", "4", "3", "2", "1", "0"};
    private String[] m_rgb3 = new String[]{"a", "b", "c", "d", "e", "f"};

    private void initRecyclerView() {
        //create adapter
        m_adapter = new BaseRecyclerAdapter<DeviceNode>(m_ctx, m_data) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.main_frag2_item;
            }

            @Override
            public void bindData(final RecyclerViewHolder holder, int position) {
                //take out the corresponding data
                DeviceNode deviceNode;
                try {
                    // A position outside m_data leaves the row unbound instead of throwing.
                    deviceNode = m_data.get(position);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
                // icon button
                ImageButton ib1 = holder.getImageButton(R.id.ib1);
                // The row layout's leading icon button is hidden on this screen, and its separator
                // is painted white.
                ib1.setVisibility(View.INVISIBLE);
                // separater of icon button
                holder.getView(R.id.view1).setBackgroundColor(m_ctx.getResources().getColor(R.color.white));
                // title of item
                String strShowName = deviceNode.getShowName();
                // The title falls back when the name is empty: online devices show a loading
                // label, offline ones the device's own unknown-name text.
                if (! AlgoString.isEmpty(strShowName)) {
                    holder.setText(R.id.title, strShowName);
                } else {
                    if (deviceNode.isOnline()) {
                        holder.setText(R.id.title, R.string.main_frag2_widget_loadingDeviceName);
                    } else {
                        holder.setText(R.id.title, deviceNode.getUnknownName(m_ctx));
                    }
                }
                // icon image view for device item
                ImageView iv1 = holder.getImageView(R.id.iv1);

                iv1.setImageResource(R.mipmap.ic_dd_nickname);
                // if online, tint icon with the scene color
                if (deviceNode.isOnline()) {
                    //get corresponding pri-color according to type
                    int nColor;
                    // Online rows tint the device icon with the scene colour. The type mapping
                    // matches the switch button, except that other non-sun types use
                    // sceneDetailCustom; offline rows keep the icon untinted.
                    switch (m_sceneNode.getType()) {
                        case GO_HOME: {
                            nColor = R.color.sceneDetailGoHome;
                            break;
                        }
                        case GO_OUT: {
                            nColor = R.color.sceneDetailGoOut;
                            break;
                        }
                        case REST: {
                            nColor = R.color.sceneDetailRest;
                            break;
                        }
                        case VISITOR: {
                            nColor = R.color.sceneDetailVisitor;
                            break;
                        }
                        default: {
                            if (m_bIsSunMode) {
                                nColor = R.color.sceneDetailSun;
                            } else {
                                nColor = R.color.sceneDetailCustom;
                            }
                            break;
                        }
                    }
                    Drawable temp = DrawableCompat.wrap(iv1.getDrawable());
                    ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(nColor));
                    DrawableCompat.setTintList(temp, colorStateList);
                }
                // two title text view
                holder.setText(R.id.tv3, R.string.cmn_widget_dimming);
                holder.setText(R.id.tv4, R.string.cmn_widget_coolWarm);
                //tagIcon
                if (deviceNode.isOnline()) {
                    // Tag icon: a cloud for online devices whose isOnlyRemote is true, a
                    // transparent image for other online devices, and an offline marker for the
                    // rest.
                    if (deviceNode.isOnlyRemote()) {
                        holder.getImageView(R.id.tagIcon).setImageResource(R.mipmap.ic_device_cloud);
                    } else {
                        holder.getImageView(R.id.tagIcon).setImageResource(R.color.transparent);
                    }
                } else {
                    holder.getImageView(R.id.tagIcon).setImageResource(R.mipmap.ic_device_offline);
                }
                //Android 4.1 and above
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Seek bar tints use the scene type's colour state list and are applied only
                    // on API 16 and later; both thumbs and sb1's progress drawable are tinted.
                    ColorStateList csl;
                    switch (m_sceneNode.getType()) {
                        case GO_HOME: {
                            csl = m_ctx.getResources().getColorStateList(R.color.seekbar_scene_gohome);
                            break;
                        }
                        case GO_OUT: {
                            csl = m_ctx.getResources().getColorStateList(R.color.seekbar_scene_goout);
                            break;
                        }
                        case REST: {
                            csl = m_ctx.getResources().getColorStateList(R.color.seekbar_scene_rest);
                            break;
                        }
                        case VISITOR: {
                            csl = m_ctx.getResources().getColorStateList(R.color.seekbar_scene_visitor);
                            break;
                        }
                        default: {
                            if (m_bIsSunMode) {
                                csl = m_ctx.getResources().getColorStateList(R.color.seekbar_scene_sun);
                            } else {
                                csl = m_ctx.getResources().getColorStateList(R.color.seekbar_primary);
                            }
                            break;
                        }
                    }
                    Drawable temp = DrawableCompat.wrap(holder.getSeekBar(R.id.sb1).getThumb());
                    DrawableCompat.setTintList(temp, csl);
                    DrawableCompat.setTintList(DrawableCompat.wrap(holder.getSeekBar(R.id.sb2).getThumb()), csl);
                    DrawableCompat.setTintList(DrawableCompat.wrap(holder.getSeekBar(R.id.sb1).getProgressDrawable()), csl);
                }
                // Each seek bar's tag holds the last level confirmed for the device; the release
                // handlers compare against it to decide whether to write, and roll back to it on
                // failure.
                int nDimming = deviceNode.getDimming();
                int nCoolWarm = deviceNode.getCoolWarm();
                holder.getSeekBar(R.id.sb1).setProgress(nDimming);
                holder.getSeekBar(R.id.sb1).setTag(nDimming);
                // Per-device levels can be edited only when the device is online and the scene is
                // not in sun mode.
                if (deviceNode.isOnline() && !m_bIsSunMode) {
                    holder.getSeekBar(R.id.sb1).setEnabled(true);
                } else {
                    holder.getSeekBar(R.id.sb1).setEnabled(false);
                }
                // A dimming of zero matches a switched-off device (see the sb1 release handler),
                // so cool-warm is shown at 0 and locked, and its tag is left unchanged.
                if (nDimming == 0) {
                    holder.getSeekBar(R.id.sb2).setEnabled(false);
                    holder.getSeekBar(R.id.sb2).setProgress(0);
                } else {
                    holder.getSeekBar(R.id.sb2).setProgress(nCoolWarm);
                    holder.getSeekBar(R.id.sb2).setTag(nCoolWarm);
                    if (deviceNode.isOnline() && !m_bIsSunMode) {
                        holder.getSeekBar(R.id.sb2).setEnabled(true);
                    } else {
                        holder.getSeekBar(R.id.sb2).setEnabled(false);
                    }
                }
            }

            @Override
            public void bindListeners(RecyclerViewHolder holder) {
                // register listeners
                holder.getSeekBar(R.id.sb1).setTag(0);
                // Listeners are bound once per holder and look up the row's device at release time
                // through holder.getItemPos, so they follow the holder as it is recycled.
                holder.getSeekBar(R.id.sb1).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        //indicates seek progress
                        holder.setText(R.id.tv1, String.valueOf(progress) + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        // Nothing is sent when the bar is released at its confirmed value;
                        // dragging from 40 to 70 and back to 40 writes nothing.
                        final int progPrev = (int)seekBar.getTag();
                        final int progCurr = seekBar.getProgress();
                        if (progCurr != progPrev) {
                            showWorkingDlg(R.string.cmn_workingDlg_setting);
                            // The device write runs on the cached pool, off the main thread, while
                            // the working dialog stays up until the result is posted back.
                            MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceNode devNode;
                                    try {
                                        devNode = m_data.get(holder.getItemPos());
                                    } catch (IndexOutOfBoundsException e) {
                                        return;
                                    }
                                    final AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                    // set status to off if progress equals to zero
                                    if (seekBar.getProgress() == 0) {
                                        // Releasing at 0 switches the device off rather than
                                        // writing a zero dimming level.
                                        bIsSuccess.set(devNode.setSwitch(false));
                                    } else {
                                        bIsSuccess.set(devNode.setDimming(seekBar.getProgress()));
                                    }
                                    // Results are applied on the main thread: success keeps the
                                    // new level and updates the tag, failure puts the bar back at
                                    // the confirmed level, and the percentage label shows
                                    // whichever value stands.
                                    m_h.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                if (bIsSuccess.get()) {
                                                    seekBar.setProgress(progCurr);
                                                    seekBar.setTag(progCurr);
                                                    // After a successful switch-off the cool-warm bar is
                                                    // reset to 0 and locked; after a non-zero level it
                                                    // is re-read from the device and unlocked.
                                                    if (seekBar.getProgress() == 0) {
                                                        holder.getSeekBar(R.id.sb2).setProgress(0);
                                                        holder.getSeekBar(R.id.sb2).setTag(0);
                                                        holder.getSeekBar(R.id.sb2).setEnabled(false);
                                                    } else {
                                                        holder.getSeekBar(R.id.sb2).setProgress(devNode.getCoolWarm());
                                                        holder.getSeekBar(R.id.sb2).setTag(devNode.getCoolWarm());
                                                        holder.getSeekBar(R.id.sb2).setEnabled(true);
                                                    }
                                                } else {
                                                    seekBar.setProgress(progPrev);
                                                }
                                                holder.setText(R.id.tv1, String.valueOf(bIsSuccess.get() ? progCurr : progPrev) + "%");
                                            } catch(RuntimeException e) {
                                                //ignore
                                            }
                                            // update dropdown items
                                            if (bIsSuccess.get()) {
                                                // Success rebinds all rows and failure shows a
                                                // toast; the working dialog is hidden in both cases.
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
                });
                holder.getSeekBar(R.id.sb2).setTag(0);
                holder.getSeekBar(R.id.sb2).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        //indicates seek progress
                        holder.setText(R.id.tv2, String.valueOf(progress) + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                        // Cool-warm follows the same pattern as dimming without the switch-off
                        // case: any released value that differs from the tag is written with
                        // setCoolWarm.
                        final int progPrev = (int)seekBar.getTag();
                        final int progCurr = seekBar.getProgress();
                        if (progCurr != progPrev) {
                            showWorkingDlg(R.string.cmn_workingDlg_setting);
                            MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    DeviceNode devNode;
                                    try {
                                        devNode = m_data.get(holder.getItemPos());
                                    } catch (IndexOutOfBoundsException e) {
                                        return;
                                    }
                                    final AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                                    bIsSuccess.set(devNode.setCoolWarm(seekBar.getProgress()));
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
                                                holder.setText(R.id.tv2, String.valueOf(bIsSuccess.get() ? progCurr : progPrev) + "%");
                                            } catch(RuntimeException e) {
                                                //ignore
                                            }
                                            if (bIsSuccess.get()) {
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
                });
            }
        };

        //get recyclerview instance, register layout manager
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        recyclerView.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Fixed size tells RecyclerView that changes to the items do not change its own size.
        recyclerView.setHasFixedSize(true);
        //set adapter
        recyclerView.setAdapter(m_adapter);
        //sort device
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Sorting is posted so it runs after the adapter is attached, and it holds
                // m_data's lock like the other sort and removal sites.
                synchronized (m_data) {
                    DeviceSortHelper.sortDevice(SceneDetailAct.this, m_adapter, m_data);
                }
            }
        });

        // register onItemClickListener
        m_adapter.setOnItemClickListener(new OnItemClickListener() {
            // Item clicks and long clicks do nothing on this screen; levels are changed through
            // the seek bars.
            @Override
            public void onItemClick(RecyclerViewHolder holder, int position) {
            }

            @Override
            public void onItemLongClick(RecyclerViewHolder holder, int position) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_edit: {
                //save current scene node to drv
                ShareDriver shdv = MainApp.getLcc().getShareDriver();
                // The node goes back into the shared slot for the next activity, the same way
                // onCreate received it.
                shdv.sceneNode.set(m_sceneNode);
                // Custom and sun scenes open the full editor with request 20; other types only
                // open member selection with request 19, with NeedSave set.
                if (m_sceneNode.getType() == SceneConstants.XL_SCENE_TYPE.CUSTOM || m_sceneNode.getType() == SceneConstants.XL_SCENE_TYPE.SUN) {
                    //enter scene editor activity
                    Intent it = new Intent(m_ctx, SceneEditorAct.class);
                    startActivityForResult(it, 20);
                } else {
                    //enter scene child activity
                    Intent it = new Intent(m_ctx, SceneChildAct.class);
                    //indicate that trigger device save action when quit
                    it.putExtra("NeedSave", true);
                    startActivityForResult(it, 19);
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers a refresh; any other result leaves the screen unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // After member selection, reloadData refills m_data before the adapter is
                // notified, so the notify sees the new rows.
                case 19: {
                    // reset fab and status
                    reloadFab();
                    // reload data
                    reloadData();
                    // notify dataset changed
                    notifyDataSetChanged(m_adapter);
                    break;
                }
                // After the editor returns, the name and either the header labels or the sun
                // animation are refreshed as well as the switch and the list.
                case 20: {
                    //change scene node title
                    AppCompatTextView title = (AppCompatTextView) findViewById(R.id.title);
                    title.setText(m_sceneNode.getShowName());

                    if (!m_bIsSunMode) {
                        AppCompatTextView tv1 = (AppCompatTextView) findViewById(R.id.tv1);
                        AppCompatTextView tv2 = (AppCompatTextView) findViewById(R.id.tv2);
                        String strText = getResources().getString(R.string.sceneDetail_widget_dimming);
                        strText = String.format(strText, m_sceneNode.getDimming());
                        tv1.setText(strText + "%");
                        strText = getResources().getString(R.string.sceneDetail_widget_coolWarm);
                        strText = String.format(strText, m_sceneNode.getCoolWarm());
                        tv2.setText(strText + "%");
                    } else {
                        //wrap sun mode
                        wrapSunMode();
                    }
                    // reset fab and status
                    reloadFab();
                    // reload data
                    reloadData();
                    // notify dataset changed
                    notifyDataSetChanged(m_adapter);
                    break;
                }
            }
        }
    }

    // listener callbacks

    DeviceMgr.OnDeviceListener m_deviceListener = new DeviceMgr.OnDeviceListener() {
        @Override
        public void onEnter(DeviceNode devNode) {
            // Groups are ignored. When a device appears while the scene is empty, only the
            // empty-view hint changes to editing, because a bound device now exists; the list
            // itself is not touched.
            if (devNode.getType() != DeviceConstants.XL_DEVICE_TYPE.GROUP) {
                if (m_data.size() == 0) {
                    m_h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AppCompatTextView emptyTips = (AppCompatTextView) findViewById(R.id.emptyTips);
                                emptyTips.setText(R.string.sceneDetail_widget_editScene);
                            } catch (RuntimeException e) {
                                //ignore
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onLeave(final DeviceNode devNode) {
            if (devNode.getType() != DeviceConstants.XL_DEVICE_TYPE.GROUP) {
                // The list changes on the main thread, with the adapter told of the row that goes.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // A call from another thread is re-posted to the main thread and this method
                    // runs again there, so the list and the adapter change on one thread.
                    m_h.post(new Runnable() {
                        @Override
                        public void run() {
                            onLeave(devNode);
                        }
                    });
                    return;
                }
                // remove the device from the list
                synchronized (m_data) {
                    // The row is found with indexOf; a device not in this scene is ignored, and
                    // notifyItemRemoved animates just that row.
                    int pos = m_data.indexOf(devNode);
                    if (pos >= 0) {
                        m_data.remove(pos);
                        m_adapter.notifyItemRemoved(pos);
                    }
                }
                // When the last row goes, the empty view is shown with the same hint rule as
                // reloadData; the switch button is not hidden here.
                if (m_data.size() == 0) {
                    m_h.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // change emptyView visibility
                                findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
                                AppCompatTextView emptyTips = (AppCompatTextView) findViewById(R.id.emptyTips);
                                Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
                                int nCount = 0;
                                for (DeviceNode groupNode : groupNodes) {
                                    nCount += groupNode.getChildCount();
                                }
                                if (nCount == 0) {
                                    emptyTips.setText(R.string.sceneDetail_widget_bindDevice);
                                } else {
                                    emptyTips.setText(R.string.sceneDetail_widget_editScene);
                                }
                            } catch (RuntimeException e) {
                                //ignore
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onChange(DeviceNode devNode) {
            // A change to any device, member or not, redraws the switch and the rows and re-sorts
            // the list.
            reloadFab();
            // notify dataset changed
            notifyDataSetChanged(m_adapter);
            // sort device
            synchronized (m_data) {
                DeviceSortHelper.sortDevice(SceneDetailAct.this, m_adapter, m_data);
            }
        }
    };

    /**
     * Scene callbacks: removal of this scene closes the screen, a change redraws it, and new
     * scenes are ignored.
     */
    DeviceMgr.OnSceneListener m_sceneListener = new DeviceMgr.OnSceneListener() {

        @Override
        public void onEnter(SceneNode sceneNode) {

        }

        @Override
        public void onLeave(SceneNode sceneNode) {
            // Compared by reference, so only the node shown here closes the screen; the caller
            // receives result code 12.
            if (sceneNode == m_sceneNode) {
                setResult(12);
                finish();
            }
        }

        @Override
        public void onChange(final SceneNode sceneNode) {
            // Handled on the main thread, whichever thread DeviceMgr calls from.
            m_h.post(new Runnable() {
                @Override
                public void run() {
                    // A change of membership rebuilds the list in order: the old range is removed,
                    // the data is reloaded, and the new range is inserted, all under m_data's lock
                    // so no sort can interleave.
                    if (sceneNode.isChildChanged()) {
                        // rebuild the list
                        synchronized (m_data) {
                            notifyItemRangeRemoved(m_adapter, 0, m_data.size());
                            //reset fab and status
                            reloadFab();
                            // reload data
                            reloadData();
                            // notify dataset changed
                            notifyItemRangeInserted(m_adapter, 0, m_data.size());
                        }
                    } else {
                        // Both branches notify the adapter; the switch is redrawn only when the
                        // stored status differs from the one last drawn.
                        if (m_bStatus != sceneNode.getStatus()) {
                            //reset fab and status
                            reloadFab();
                            // notify dataset changed
                            notifyDataSetChanged(m_adapter);
                        } else {
                            // notify dataset changed
                            notifyDataSetChanged(m_adapter);
                        }
                    }
                    // The name and header labels are taken from m_sceneNode, not from the
                    // callback's argument.
                    try {
                        //change scene node title
                        AppCompatTextView title = (AppCompatTextView) findViewById(R.id.title);
                        title.setText(m_sceneNode.getShowName());
                        //change scene node content
                        if (!m_bIsSunMode) {
                            AppCompatTextView tv1 = (AppCompatTextView) findViewById(R.id.tv1);
                            AppCompatTextView tv2 = (AppCompatTextView) findViewById(R.id.tv2);
                            String strText = getResources().getString(R.string.sceneDetail_widget_dimming);
                            strText = String.format(strText, m_sceneNode.getDimming());
                            tv1.setText(strText + "%");
                            strText = getResources().getString(R.string.sceneDetail_widget_coolWarm);
                            strText = String.format(strText, m_sceneNode.getCoolWarm());
                            tv2.setText(strText + "%");
                        }
                    } catch(RuntimeException e) {
                        //ignore
                    }
                }
            });
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fab: {
                // An offline scene cannot be switched; the user gets a toast and nothing is sent.
                if (!m_sceneNode.isOnline()) {
                    showToast(R.string.scene_msg_childrenOffline);
                    return;
                }
                showWorkingDlg(R.string.cmn_workingDlg_setting);
                MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The target uses the same rule as reloadFab, so a scene stored as on that
                        // does not match is switched on again rather than off.
                        boolean bOn = m_sceneNode.getStatus();
                        if (m_sceneNode.getDevice().getChildCount() == 0) {
                            bOn = false;
                        }
                        if (bOn && !m_sceneNode.isMatch()) {
                            bOn = false;
                        }
                        // On success the switch and rows are redrawn and the scene device's change
                        // is passed straight to DeviceMgr's device callback; on failure a toast is
                        // shown.
                        boolean bIsSuccess = m_sceneNode.setStatus(!bOn);
                        if (bIsSuccess) {
                            //reset fab and status
                            reloadFab();
                            // notify dataset changed
                            notifyDataSetChanged(m_adapter);
                            //notify the device change directly
                            MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_sceneNode.getDevice());
                        } else {
                            showToast(R.string.cmn_msg_settingFailure);
                        }
                        hideWorkingDlg();
                    }
                });
                break;
            }
            case R.id.dimming: {
                // Go-out scenes refuse level changes with a toast; otherwise both header rows open
                // the same dialog.
                if (m_sceneNode.getType() == SceneConstants.XL_SCENE_TYPE.GO_OUT) {
                    showToast(R.string.sceneDetail_msg_dimmingGoOut);
                } else {
                    onItemDimmingMore();
                }
                break;
            }
            case R.id.coolWarm: {
                if (m_sceneNode.getType() == SceneConstants.XL_SCENE_TYPE.GO_OUT) {
                    showToast(R.string.sceneDetail_msg_dimmingGoOut);
                } else {
                    onItemDimmingMore();
                }
                break;
            }
        }
    }

    /**
     * Dialog for the scene's own dimming and cool-warm. The bars update progress1 and progress2
     * only when released, and confirm compares these values with the node.
     */
    private void onItemDimmingMore() {
        //seek progress
        final AtomicInteger progress1 = new AtomicInteger(m_sceneNode.getDimming());
        final AtomicInteger progress2 = new AtomicInteger(m_sceneNode.getCoolWarm());
        //get dialog view of dimming-more
        View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.cmn_dlg_dimmingmore, null);
        //wrap dialog view
        final AppCompatTextView tv1 = (AppCompatTextView) contentView.findViewById(R.id.tv1);
        final AppCompatTextView tv2 = (AppCompatTextView) contentView.findViewById(R.id.tv2);
        final AppCompatSeekBar sb1 = (AppCompatSeekBar) contentView.findViewById(R.id.sb1);
        final AppCompatSeekBar sb2 = (AppCompatSeekBar) contentView.findViewById(R.id.sb2);
        tv1.setText(String.valueOf(progress1.get()) + "%");
        tv2.setText(String.valueOf(progress2.get()) + "%");
        sb1.setProgress(progress1.get());
        sb2.setProgress(progress2.get());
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
                // Captured only on release; onProgressChanged just updates the label.
                progress1.set(seekBar.getProgress());
            }
        });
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
                progress2.set(seekBar.getProgress());
            }
        });
        //build dialog
        BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.CUSTOM);
        builder.setTitle(R.string.cmn_dlg_title_settings);
        builder.setContentView(contentView);
        builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
        builder.setPositiveButton(R.string.cmn_dlg_btn_confirm, null);
        // Both buttons are built with null listeners and receive real ones after show(), so the
        // confirm handler decides when to close: with no change it only shows a toast and leaves
        // the dialog open.
        final BottomSheetDialogEx dialog = builder.create();
        //show dialog
        dialog.show();

        //bind listeners
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (progress1.get() != m_sceneNode.getDimming() || progress2.get() != m_sceneNode.getCoolWarm()) {
                    //hide dialog
                    dialog.cancel();
                    //show workingDlg
                    showWorkingDlg(R.string.cmn_workingDlg_setting);
                    //do task in another thread
                    MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                        @Override
                        public void run() {
                            // The old values are kept so they can be restored if saving fails and
                            // so only the fields that really changed are recorded.
                            int nDimming = m_sceneNode.getDimming();
                            int nCoolWarm = m_sceneNode.getCoolWarm();
                            // The new values are written to the node before saveToFile; if saving
                            // fails, both old values are put back, leaving the node as it was.
                            m_sceneNode.setDimming(progress1.get());
                            m_sceneNode.setCoolWarm(progress2.get());
                            //call func to persistent data
                            final AtomicBoolean bIsSuccess = new AtomicBoolean(false);
                            bIsSuccess.set(m_sceneNode.saveToFile());
                            if (bIsSuccess.get()) {
                                //record the modified fields
                                ArrayList<String> list = new ArrayList<>();
                                // Records the names of the changed fields; if only cool-warm
                                // changed, the list holds just "Scene.CoolWarm", and an empty list
                                // records nothing.
                                if (nDimming != m_sceneNode.getDimming()) {
                                    list.add("Scene.Dimming");
                                }
                                if (nCoolWarm != m_sceneNode.getCoolWarm()) {
                                    list.add("Scene.CoolWarm");
                                }
                                if (list.size() > 0) {
                                    MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(m_sceneNode.getDevice(), false, false, list);
                                }
                                // reapply the scene if on
                                if (m_sceneNode.getStatus()) {
                                    m_sceneNode.setStatus(true);
                                }
                                // On the main thread the header labels are refreshed and all rows
                                // are rebound.
                                m_h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            //change scene node content
                                            AppCompatTextView tv3 = (AppCompatTextView) findViewById(R.id.tv1);
                                            AppCompatTextView tv4 = (AppCompatTextView) findViewById(R.id.tv2);
                                            String strText = getResources().getString(R.string.sceneDetail_widget_dimming);
                                            strText = String.format(strText, m_sceneNode.getDimming());
                                            tv3.setText(strText + "%");
                                            strText = getResources().getString(R.string.sceneDetail_widget_coolWarm);
                                            strText = String.format(strText, m_sceneNode.getCoolWarm());
                                            tv4.setText(strText + "%");
                                            //update dropdown items
                                            m_adapter.notifyDataSetChanged();
                                        } catch (RuntimeException e) {
                                            //ignore
                                        }
                                    }
                                });
                                showToast(R.string.sceneDetail_msg_dimmingSuccess);
                            } else {
                                m_sceneNode.setDimming(nDimming);
                                m_sceneNode.setCoolWarm(nCoolWarm);
                                showToast(R.string.sceneDetail_msg_dimmingFailure);
                            }
                            hideWorkingDlg();
                        }
                    });

                } else {
                    showToast(R.string.sceneDetail_msg_dimmingNoChange);
                }
            }
        });
    }

    private BroadcastReceiver m_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and other actions are ignored; only network-state broadcasts cause a
            // new SSID read.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (!action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                return;
            }
            WiFiInfo wifiInfo = new WiFiInfo();
            WiFiManager wifiMgr = new WiFiManager(m_ctx);
            wifiMgr.getCurrentWiFiInfo(wifiInfo);
            onWiFiChanged(wifiInfo);
        }
    };

    /**
     * Called from m_receiver for each network-state broadcast, with the freshly read Wi-Fi info.
     */
    public void onWiFiChanged(WiFiInfo wifiInfo) {
        String strCurrSSID = wifiInfo.ssid;
        // Null, any SSID containing "unknown ssid" and exactly "0x" all become the empty string,
        // so they count as one no-network state.
        if (strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x")) {
            strCurrSSID = "";
        }
        // Nothing happens while the normalised SSID stays the same; m_strWiFiSSID is never null
        // here because both onCreate and this method store a string.
        if (! m_strWiFiSSID.equals(strCurrSSID)) {
            //record the current ssid
            m_strWiFiSSID = strCurrSSID;
            //ssid changed
            //set all online device to offline and notify
            Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
            for (DeviceNode groupNode : groupNodes) {
                Vector<DeviceNode> childNodes = groupNode.getChildren();
                for (DeviceNode childNode : childNodes) {
                    // A device that was online is passed to the device callback before being
                    // marked offline; every child of every group is then set offline, whatever
                    // scene it belongs to.
                    if (childNode.isOnline()) {
                        MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(childNode.getDevice());
                    }
                    childNode.setOffline();
                }
            }
            //reset fab and status
            reloadFab();
            // notify dataset changed
            notifyDataSetChanged(m_adapter);
            // sort device
            synchronized (m_data) {
                // The switch, the rows and their order are refreshed afterwards, as in the
                // device-change handler.
                DeviceSortHelper.sortDevice(SceneDetailAct.this, m_adapter, m_data);
            }
        }
    }
}
