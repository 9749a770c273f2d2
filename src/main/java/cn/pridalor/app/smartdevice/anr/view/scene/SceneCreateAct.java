/*
 * Shows six preset scene types in a three-column grid, lets the user pick one, and then either
 * creates the scene directly or hands it to an editor screen. Tapping a cell stores its index in
 * m_nPos and redraws the grid so only that cell shows a check mark. The create button turns that
 * index into a scene type and preset levels through buildSceneData. An unused preset type is
 * created on a pooled thread through the device manager, and the scene listener registered in
 * onCreate collects announced nodes in m_sceneNodes so the new scene can be found and opened.
 * Other choices go to SceneEditorAct through the share driver, and this screen closes when that
 * editor returns RESULT_OK.
 */
package cn.pridalor.app.smartdevice.anr.view.scene;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.decoration.GridSpaceItemDecoration;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.GridLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneConstants.XL_SCENE_TYPE;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * 创建场景
 */
public class SceneCreateAct extends BaseAct implements View.OnClickListener   {

    /**
     * Filled in onCreate; the order of the entries fixes the indices that buildSceneData maps to
     * scene types, from 0 for go home to 5 for sun.
     */
    private ArrayList<ListItem> m_data = new ArrayList<>();
    private BaseRecyclerAdapter<ListItem> m_adapter;
    /**
     * Index of the selected grid cell; -1 means nothing is picked yet, so the create button shows
     * a prompt instead of creating anything.
     */
    private int m_nPos = -1;
    private XL_SCENE_TYPE m_sceneType;
    /**
     * Preset levels are written by buildSceneData only for indices 0 to 3, so custom and sun keep
     * whatever an earlier selection left here.
     */
    private int m_nDimming = 0;
    private int m_nCoolWarm = 0;

    /**
     * Hour and minute pairs, used only by the sunrise/noon/sunset overload of createScene.
     */
    private int[] m_timeSunrise = {6,0};
    private int[] m_timeNoon = {12,0};
    private int[] m_timeSunset = {18,0};

    /**
     * Scene nodes announced by the device manager; the listener and the background creation task
     * both lock this list before touching it.
     */
    private ArrayList<SceneNode> m_sceneNodes = new ArrayList<>();

    @Override
    protected void onDestroy() {
        // Unregistering mirrors the registration in onCreate, so the device manager stops calling
        // a listener whose screen is gone.
        MainApp.getLcc().getDeviceMgr().unregisterSceneListener(m_listener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before the layout is built, so scene announcements are collected for the
        // whole life of the screen, including ones that arrive during creation.
        MainApp.getLcc().getDeviceMgr().registerSceneListener(m_listener);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_create_act);

        ((AppCompatTextView) findViewById(R.id.title))
                .setText(R.string.sceneCreate_title);

        //为toolbar设置一个监听器
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked because the visible title comes from the separate
        // title text view set above.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击时候触发
                onBackPressed();
            }
        });

        //创建 按钮
        AppCompatButton btn1 = (AppCompatButton) findViewById(R.id.btn1);
        btn1.setOnClickListener(this);

        // Index 0 is go home, 1 go out, 2 rest, 3 visitor, 4 custom and 5 sun; buildSceneData
        // relies on exactly this order.
        m_data.add(new ListItem(ListItem.TYPE.LABEL, R.mipmap.ic_scene_gohome, R.string.scene_type_goHome));
        m_data.add(new ListItem(ListItem.TYPE.LABEL, R.mipmap.ic_scene_goout, R.string.scene_type_goOut));
        m_data.add(new ListItem(ListItem.TYPE.LABEL, R.mipmap.ic_scene_rest, R.string.scene_type_rest));
        m_data.add(new ListItem(ListItem.TYPE.LABEL, R.mipmap.ic_scene_visitor, R.string.scene_type_visitor));
        m_data.add(new ListItem(ListItem.TYPE.LABEL, R.mipmap.ic_scene_custom, R.string.scene_type_custom));
        m_data.add(new ListItem(ListItem.TYPE.LABEL, R.mipmap.ic_scene_sun, R.string.scene_type_sun));

        initRecyclerView();
    }

    private void initRecyclerView() {
        // Each bind reads m_data and the current m_nPos, so the check mark always follows the
        // latest selection after a refresh.
        m_adapter = new BaseRecyclerAdapter<ListItem>(m_ctx, m_data) {

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.scene_create_item;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position) {
                ListItem listItem = m_data.get(position);
                holder.setText(R.id.tv1, listItem.stringid);

                // change imageicon color
                ImageView iv1 = holder.getImageView(R.id.iv1);
                iv1.setImageResource(listItem.imageid);
                // The drawable is wrapped before tinting so that every icon can be drawn white
                // whatever colour the mipmap has.
                Drawable temp = DrawableCompat.wrap(iv1.getDrawable());
                ColorStateList colorStateList = ColorStateList.valueOf(iv1.getResources().getColor(R.color.white));
                DrawableCompat.setTintList(temp, colorStateList);
                iv1.setImageDrawable(temp);

                // set check icon on the selected item
                if (m_nPos == position) {
                    holder.getImageView(R.id.tagIcon)
                            .setImageResource(R.mipmap.ic_scene_check_create);
                } else {
                    holder.getImageView(R.id.tagIcon)
                            .setImageDrawable(null);
                }
            }
        };

        int nItemSpacing = m_ctx.getResources()
                .getDimensionPixelSize(R.dimen.cmn_20dp);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManagerEx(m_ctx, 3));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The decoration gets the same column count of 3 as the layout manager, plus 20dp spacing,
        // so the gaps match the grid.
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(m_ctx, 3, nItemSpacing, true, m_data));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);

        m_adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerViewHolder holder, int position) {
                Animation animation = AnimationUtils.loadAnimation(m_ctx , R.anim.fade_in);
                holder.getView(R.id.iv1).startAnimation(animation);

                // The selection is stored before the refresh below, so bindData already sees the
                // new index.
                m_nPos = position;

                // A full refresh rather than a single-item update is used so the old cell loses
                // its check mark in the same pass.
                m_adapter.notifyDataSetChanged();
            }

            @Override
            public void onItemLongClick(RecyclerViewHolder holder, int position) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn1:
                // A negative index means no cell has been tapped yet.
                if (m_nPos < 0) {
                    showToast(R.string.sceneCreate_msg_unselected);
                } else {
                    createScene();
                }

                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 20 is the request code passed to startActivityForResult() for SceneEditorAct; this
            // screen closes only when the editor reports success.
            case 20:
            {
                // Any other result, such as the user backing out of the editor, leaves this screen
                // open so another type can be chosen.
                if (resultCode == RESULT_OK) {
                    finish();
                }
            }
            break;

            default:
                break;
        }
    }

    private void createScene() {

        // buildSceneData must run first because every check below reads m_sceneType.
        buildSceneData();

        // check can created or not
        boolean bExistSameType = false;
        // Custom scenes are never compared with existing ones; for the other types, a single
        // existing scene of the same type is enough.
        if (m_sceneType != XL_SCENE_TYPE.CUSTOM) {

            Vector<SceneNode> sceneNodes = MainApp.getLcc().getDeviceMgr().getSceneNodes();
            for (SceneNode sceneNode : sceneNodes) {
                if (sceneNode.getType() == m_sceneType) {
                    bExistSameType = true;
                    break;
                }
            }
        }

        // Direct creation applies only to go home, go out, rest and visitor when no scene of that
        // type exists; for example, picking Rest while a Rest scene exists goes to the editor
        // instead.
        if (!bExistSameType && m_sceneType != SceneConstants.XL_SCENE_TYPE.CUSTOM
                && m_sceneType != XL_SCENE_TYPE.SUN) {
            showWorkingDlg(R.string.cmn_workingDlg_creating);

            // working in thread cachepool
            MainApp.getLcc().getCachedThreadPool()
                    .execute(new Runnable() {
                        @Override
                        public void run() {
                            XLDevice device = null;
                            // The name stays empty and is only passed to createScene and into the
                            // result message format strings.
                            String strSceneName = "";
                            // Picks the sunrise/noon/sunset overload for SUN and the
                            // dimming/cool-warm overload for every other type.
                            if (m_sceneType == XL_SCENE_TYPE.SUN) {
                                device = MainApp.getLcc().getDeviceMgr()
                                        .createScene(strSceneName, m_sceneType, m_timeSunrise, m_timeNoon, m_timeSunset);
                            } else {
                                device = MainApp.getLcc().getDeviceMgr()
                                        .createScene(strSceneName, m_sceneType, m_nDimming, m_nCoolWarm);
                            }

                            hideWorkingDlg();

                            // A null device means createScene did not produce a scene, so only the
                            // failure message is shown.
                            if (device == null) {
                                String strMsg = m_ctx.getResources()
                                        .getString(R.string.sceneCreate_msg_createSceneFailure);

                                strMsg = String.format(strMsg, strSceneName);
                                showToast(strMsg);
                            } else {
                                String strMsg = m_ctx.getResources()
                                        .getString(R.string.sceneCreate_msg_createSceneSuccess);

                                strMsg = String.format(strMsg, strSceneName);
                                showToast(strMsg);

                                SceneCreateAct.this.finish();

                                // SceneChildAct is opened only if at least one device group has
                                // children.
                                if (!isPhysicsDeviceEmpty()) {

                                    SceneNode sceneNode = null;
                                    // The new scene is matched by its device among the nodes the
                                    // listener has collected; if the node has not been announced
                                    // yet, sceneNode stays null and nothing is opened.
                                    synchronized (m_sceneNodes) {

                                        for (SceneNode sn : m_sceneNodes) {
                                            if (sn.getDevice().equals(device)) {
                                                sceneNode = sn;
                                                break;
                                            }
                                        }
                                    }

                                    if (sceneNode != null) {
                                        ShareDriver shdv = MainApp.getLcc().getShareDriver();
                                        // The node is handed to the next screen through the shared
                                        // driver, not as an intent extra.
                                        shdv.sceneNode.set(sceneNode);

                                        Intent intent = new Intent(m_ctx, SceneChildAct.class);

                                        intent.putExtra("NeedSave", true);
                                        startActivity(intent);
                                    }
                                }
                            }
                        }
                    });

        } else {
            // custom, sun or already existing scene type: open the editor
            SceneNode sceneNode = new SceneNode(m_sceneType, null);
            ShareDriver shdv = MainApp.getLcc().getShareDriver();
            shdv.sceneNode.set(sceneNode);

            // Request code 20 is the one onActivityResult checks to decide whether to close this
            // screen.
            startActivityForResult(new Intent(m_ctx,
                    SceneEditorAct.class), 20);
        }
    }

    private boolean isPhysicsDeviceEmpty() {
        // Starts as true, so an empty device list counts as empty.
        boolean bRet = true;

        Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
        for ( DeviceNode groupNode : groupNodes ) {

            // The first group with a child ends the search with false.
            if (groupNode.getChildCount() > 0 ) {

                bRet = false;
                break;
            }
        }

        return bRet;
    }

    private void buildSceneData() {
        // Maps the grid index to a type and, for indices 0 to 3, preset dimming and cool-warm
        // values; for example, index 2 gives REST with dimming 30 and cool-warm 90, and the
        // default branch covers index 5 and any other value.
        switch (m_nPos) {
            case 0:
            {
                m_sceneType = XL_SCENE_TYPE.GO_HOME;
                m_nDimming = 70;
                m_nCoolWarm = 20;
            }
            break;
            case 1:
            {
                m_sceneType = XL_SCENE_TYPE.GO_OUT;
                m_nDimming = 0;
                m_nCoolWarm = 0;
            }
            break;
            case 2:
            {
                m_sceneType = XL_SCENE_TYPE.REST;
                m_nDimming = 30;
                m_nCoolWarm = 90;
            }
            break;
            case 3:
            {
                m_sceneType = XL_SCENE_TYPE.VISITOR;
                m_nDimming = 80;
                m_nCoolWarm = 20;
            }
            break;
            case 4:
            {
                m_sceneType = XL_SCENE_TYPE.CUSTOM;
            }
            break;
            default:
            {
                // sun
                m_sceneType = XL_SCENE_TYPE.SUN;
            }
            break;
        }
    }

    /**
     * Keeps m_sceneNodes in step with the device manager: onEnter appends, onLeave removes the
     * first equal node, and onChange does nothing.
     */
    DeviceMgr.OnSceneListener m_listener = new DeviceMgr.OnSceneListener() {
        @Override
        public void onEnter(SceneNode sceneNode) {
            synchronized (m_sceneNodes) {
                // The list allows duplicates, so a node announced twice appears twice until it
                // leaves.
                m_sceneNodes.add(sceneNode);
            }
        }

        @Override
        public void onLeave(SceneNode sceneNode) {
            synchronized (m_sceneNodes) {
                m_sceneNodes.remove(sceneNode);
            }
        }

        @Override
        public void onChange(SceneNode sceneNode) {

        }
    };
}
