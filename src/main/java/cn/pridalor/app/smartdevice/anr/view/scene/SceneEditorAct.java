/*
 * Edits an existing scene, or creates a new one, from a scene node handed over through the shared
 * driver's scene slot. onCreate takes that node, builds a working copy with the same type, device
 * and children, and loads the name, dimming, cool-warm and sun times into fields. The list rows
 * show those fields, and each row opens a bottom-sheet editor that writes back into them and
 * redraws the list. The add or save menu item then runs on the cached thread pool and either
 * creates a scene device or saves the working node to file and records the sync update. The scene
 * listener is registered in onCreate and unregistered in onDestroy, and it reacts to scenes
 * entering, leaving or changing while the screen is open.
 */
package cn.pridalor.app.smartdevice.anr.view.scene;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.graphics.drawable.DrawableCompat;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TimePicker;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemClickListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class SceneEditorAct extends BaseAct {
    /**
     * Rows of the list, built once in onCreate. Clicks and binding are dispatched on each row's
     * stringid, not its position, so row order can change without breaking the handlers.
     */
    private ArrayList<ListItem> m_data = new ArrayList<>();
    private BaseRecyclerAdapter<ListItem> m_adapter;

    /**
     * Working copy that the children editor and the save path change. A null device means create
     * mode, and the options menu, title and defaults are all chosen from that.
     */
    private SceneNode m_sceneNode;
    /**
     * Node taken from the shared driver. It is compared by identity in the listener callbacks and
     * in the rename duplicate check, so it must stay the same object. On a successful save its
     * children are refreshed from the working copy.
     */
    private SceneNode m_sceneNodeClone;
    /**
     * Scenes announced through onEnter while this screen is open. The add path searches them for
     * the node that belongs to the new device. Both sides use this list's own monitor.
     */
    private ArrayList<SceneNode> m_sceneNodes = new ArrayList<>();

    /**
     * Edited values are held here and written to the node only on save. Before that, the snapshot
     * comparison in onMenuSave uses them against the node's stored values.
     */
    private int m_nDimming;
    private int m_nCoolWarm;
    private String m_strShowName;
    /**
     * Each sun time is an {hour, minute} pair on a 24-hour clock. doItemSunTime keeps them ordered
     * so that sunrise is before noon and noon is before sunset.
     */
    private int[] m_timeSunrise = new int[2];
    private int[] m_timeNoon = new int[2];
    private int[] m_timeSunset = new int[2];

    DeviceMgr.OnSceneListener m_sceneListener = new DeviceMgr.OnSceneListener() {
        @Override
        public void onEnter(SceneNode sceneNode) {
            synchronized (m_sceneNodes) {
                m_sceneNodes.add(sceneNode);
            }
        }

        @Override
        public void onLeave(SceneNode sceneNode) {
            // Only an existing scene (device not null) can be removed from under the editor. The
            // event carries the caller's node, the clone. While creating, it has no device and is
            // never closed this way.
            if (sceneNode == m_sceneNodeClone && m_sceneNodeClone.getDevice() != null) {
                finish();
            }
        }

        @Override
        public void onChange(SceneNode sceneNode) {
            // When this scene's children change, the working copy is rebuilt from the clone's
            // children, replacing any child edits made here. Other scenes' changes leave it.
            if (sceneNode == m_sceneNodeClone && sceneNode.isChildChanged()) {
                m_sceneNode = new SceneNode(m_sceneNodeClone.getType(), m_sceneNodeClone.getDevice());
                m_sceneNode.addChildren(m_sceneNodeClone);
                notifyDataSetChanged(m_adapter);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // This pairs with the registration at the top of onCreate, so the listener is removed even
        // when onCreate finished early because of missing data.
        MainApp.getLcc().getDeviceMgr().unregisterSceneListener(m_sceneListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before any early return, so that scenes entering during the whole screen
        // lifetime are collected.
        MainApp.getLcc().getDeviceMgr().registerSceneListener(m_sceneListener);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scene_editor_act);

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

        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        // Clearing the slot right after reading it keeps a later screen from picking up this same
        // node.
        m_sceneNodeClone = shdv.sceneNode.get();
        shdv.sceneNode.set(null);

        if (m_sceneNodeClone == null) {
            showToast(R.string.cmn_msg_dataError);
            finish();
            return;
        }

        // The working copy gets its own child list, copied from the clone. Child edits made
        // through SceneChildAct then stay away from the clone until save copies them back.
        m_sceneNode = new SceneNode(m_sceneNodeClone.getType(), m_sceneNodeClone.getDevice());
        m_sceneNode.addChildren(m_sceneNodeClone);

        boolean bIsCreate = m_sceneNode.getDevice() == null;
        AppCompatTextView title = (AppCompatTextView) findViewById(R.id.title);
        title.setText(bIsCreate ? R.string.sceneCreate_title : R.string.sceneEditor_title);
        m_strShowName = bIsCreate ? "" : m_sceneNode.getShowName();
        // Create-mode defaults of 90 and 50. The type switch below may override them. In edit mode
        // every branch reads the node's stored values.
        m_nDimming = bIsCreate ? 90 : m_sceneNode.getDimming();
        m_nCoolWarm = bIsCreate ? 50 : m_sceneNode.getCoolWarm();
        switch (m_sceneNode.getType()) {
            case CUSTOM:
            case SUN: {
                // Sun times are loaded when creating a SUN scene or when editing a scene that has
                // a sunrise. When editing, noon and sunset are read too, so the code relies on
                // them being present whenever sunrise is. For example, creating a SUN scene gives
                // 06:00, 12:00 and 18:00.
                if ((bIsCreate && m_sceneNode.getType() == SceneConstants.XL_SCENE_TYPE.SUN) || (!bIsCreate && m_sceneNode.getSunrise() != null)) {
                    Calendar cal;
                    cal = m_sceneNode.getSunrise();
                    m_timeSunrise[0] = bIsCreate ? 6 : cal.get(Calendar.HOUR_OF_DAY);
                    m_timeSunrise[1] = bIsCreate ? 0 : cal.get(Calendar.MINUTE);
                    cal = m_sceneNode.getNoon();
                    m_timeNoon[0] = bIsCreate ? 12 : cal.get(Calendar.HOUR_OF_DAY);
                    m_timeNoon[1] = bIsCreate ? 0 : cal.get(Calendar.MINUTE);
                    cal = m_sceneNode.getSunset();
                    m_timeSunset[0] = bIsCreate ? 18 : cal.get(Calendar.HOUR_OF_DAY);
                    m_timeSunset[1] = bIsCreate ? 0 : cal.get(Calendar.MINUTE);
                }
            }
            break;
            // Per-type presets apply only when creating. For example, a new GO_OUT scene starts at
            // 0 and 0, and a new REST scene starts at 30 and 90.
            case GO_OUT: {
                m_nDimming = bIsCreate ? 0 : m_sceneNode.getDimming();
                m_nCoolWarm = bIsCreate ? 0 : m_sceneNode.getCoolWarm();
            }
            break;
            case VISITOR: {
                m_nDimming = bIsCreate ? 80 : m_sceneNode.getDimming();
                m_nCoolWarm = bIsCreate ? 20 : m_sceneNode.getCoolWarm();
            }
            break;
            case REST: {
                m_nDimming = bIsCreate ? 30 : m_sceneNode.getDimming();
                m_nCoolWarm = bIsCreate ? 90 : m_sceneNode.getCoolWarm();
            }
            break;
            case GO_HOME: {
                m_nDimming = bIsCreate ? 70 : m_sceneNode.getDimming();
                m_nCoolWarm = bIsCreate ? 20 : m_sceneNode.getCoolWarm();
            }
            break;
        }

        m_data.add(new ListItem(ListItem.TYPE.NEXT, R.mipmap.ic_dd_scene, R.string.sceneEditor_item_nickname));
        // A scene gets the three sun-time rows when its type is SUN or it already has a sunrise,
        // and the single dimming row otherwise. The same test drives the time-versus-dimming
        // branch in onMenuSave.
        if (m_sceneNode.getType() == SceneConstants.XL_SCENE_TYPE.SUN || m_sceneNode.getSunrise() != null) {
            m_data.add(new ListItem(ListItem.TYPE.NEXT, R.mipmap.ic_dd_sunrise, R.string.sceneEditor_item_sunrise));
            m_data.add(new ListItem(ListItem.TYPE.NEXT, R.mipmap.ic_dd_noon, R.string.sceneEditor_item_noon));
            m_data.add(new ListItem(ListItem.TYPE.NEXT, R.mipmap.ic_dd_sunset, R.string.sceneEditor_item_sunset));
        } else {
            m_data.add(new ListItem(ListItem.TYPE.NEXT, R.mipmap.ic_dd_dimming, R.string.sceneEditor_item_dimming));
        }

        m_data.add(new ListItem(ListItem.TYPE.NEXT, R.mipmap.ic_dd_children, R.string.sceneEditor_item_childDevice));

        initRecyclerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 19 is the request code used to open SceneChildAct. A refresh redraws the child-count
        // row.
        switch (requestCode) {
            case 19: {
                if (resultCode == RESULT_OK) {
                    m_adapter.notifyDataSetChanged();
                }
            }
            break;
        }
    }

    private void initRecyclerView() {
        m_adapter = new BaseRecyclerAdapter<ListItem>(m_ctx, m_data) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.cmn_item_next;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position) {
                ListItem listItem = m_data.get(position);
                ImageView iv1 = holder.getImageView(R.id.iv1);
                iv1.setImageResource(listItem.imageid);

                // Icon tint cycles through five colours by position. For example, row 6 gives 6 %
                // 5 = 1, which is itemColor2.
                int nColor = 0;
                switch (position % 5) {
                    case 0: {
                        nColor = R.color.itemColor1;
                    }
                    break;
                    case 1: {
                        nColor = R.color.itemColor2;
                    }
                    break;
                    case 2: {
                        nColor = R.color.itemColor3;
                    }
                    break;
                    case 3: {
                        nColor = R.color.itemColor4;
                    }
                    break;
                    case 4: {
                        nColor = R.color.itemColor5;
                    }
                    break;
                }

                Drawable temp = DrawableCompat.wrap(iv1.getDrawable());
                ColorStateList colorStateList = ColorStateList.valueOf(SceneEditorAct.this.getResources().getColor(nColor));
                DrawableCompat.setTintList(temp, colorStateList);
                holder.setText(R.id.tv1, listItem.stringid);

                // The right-hand text is chosen by the row's string id. The name row leaves it
                // unset while no name has been entered.
                switch (listItem.stringid) {
                    case R.string.sceneEditor_item_nickname: {
                        if (!AlgoString.isEmpty(m_strShowName)) {
                            holder.setText(R.id.tv2, m_strShowName);
                        }
                    }
                    break;
					case R.string.sceneEditor_item_dimming: {
                        // The row shows both percentages. For example, 90 and 50 give "90%   50%".
                        String strTips = String.format("%d%%   %d%%", m_nDimming, m_nCoolWarm);
                        holder.setText(R.id.tv2, strTips);
                    }
                    break;
                    case R.string.sceneEditor_item_coolWarm: {
                    }
                    break;
                    case R.string.sceneEditor_item_sunrise: {
                        // Hours and minutes are zero-padded. For example, {6, 0} gives "06:00".
                        holder.setText(R.id.tv2, String.format("%02d:%02d", m_timeSunrise[0], m_timeSunrise[1]));
                    }
                    break;
                    case R.string.sceneEditor_item_noon: {
                        holder.setText(R.id.tv2, String.format("%02d:%02d", m_timeNoon[0], m_timeNoon[1]));
                    }
                    break;
                    case R.string.sceneEditor_item_sunset: {
                        holder.setText(R.id.tv2, String.format("%02d:%02d", m_timeSunset[0], m_timeSunset[1]));
                    }
                    break;
					case R.string.sceneEditor_item_childDevice: {
						// The count comes from the working copy, so it reflects child edits that
						// have not been saved yet. onActivityResult redraws it after SceneChildAct
						// returns.
						holder.setText(R.id.tv2, String.valueOf(m_sceneNode.getChildCount()));
					}
					break;
					default: {
						holder.setText(R.id.tv2, listItem.tips);
					}
					break;
                }
            }
        };

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);

        m_adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerViewHolder holder, int position) {
                ListItem listItem = m_data.get(position);
                switch (listItem.stringid) {
                    case R.string.sceneEditor_item_nickname: {
                        doItemNickname();
                    }
                    break;
					case R.string.sceneEditor_item_dimming:
                    case R.string.sceneEditor_item_coolWarm: {
                        doItemDimmingMore();
                    }
					break;

                    case R.string.sceneEditor_item_sunrise:
                    case R.string.sceneEditor_item_noon:
                    case R.string.sceneEditor_item_sunset: {
                        doItemSunTime(listItem.stringid);
                    }
                    break;
					case R.string.sceneEditor_item_childDevice: {
						// The working copy goes through the same shared slot used to open this
						// screen. Request code 19 ties the result back to the refresh in
						// onActivityResult.
						ShareDriver shdv = MainApp.getLcc().getShareDriver();
						shdv.sceneNode.set(m_sceneNode);
						Intent it = new Intent(m_ctx, SceneChildAct.class);
						it.putExtra("NeedSave", false);
						startActivityForResult(it, 19);
					}
					break;
					default: {

					}
                    break;
                }
            }

            @Override
            public void onItemLongClick(RecyclerViewHolder holder, int position) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // m_sceneNode is null when onCreate stopped early on missing data, and in that case no
        // menu is inflated. Create mode shows the add action and edit mode shows the save action.
        if (m_sceneNode != null) {
            if (m_sceneNode.getDevice() == null) {
                getMenuInflater().inflate(R.menu.menu_add, menu);
            } else {
                getMenuInflater().inflate(R.menu.menu_save, menu);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add: {
                onMenuAdd();
            }
            break;
            case R.id.menu_save: {
                onMenuSave();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onMenuAdd() {
        // A name is required before creation. It can only be set through doItemNickname, which has
        // already checked its length and uniqueness.
        if (AlgoString.isEmpty(m_strShowName)) {
            showToast(R.string.cmn_rename_msg_isEmpty);
            return;
        }

        showWorkingDlg(R.string.cmn_workingDlg_creating);
        // Creation and the child update run off the UI thread while the working dialog is shown.
        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                XLDevice device;

                // Both calls pass CUSTOM as the type. A SUN scene is told apart only by using the
                // overload that takes the three time pairs instead of dimming and cool-warm.
                if (m_sceneNode.getType() == SceneConstants.XL_SCENE_TYPE.SUN) {
                    device = MainApp.getLcc().getDeviceMgr().createScene(m_strShowName, SceneConstants.XL_SCENE_TYPE.CUSTOM, m_timeSunrise, m_timeNoon, m_timeSunset);
                } else {
                    device = MainApp.getLcc().getDeviceMgr().createScene(m_strShowName, SceneConstants.XL_SCENE_TYPE.CUSTOM, m_nDimming, m_nCoolWarm);
                }
                // The dialog is hidden before the result is checked, so both the failure return
                // and the success path leave it closed.
                hideWorkingDlg();

                if (device == null) {
                    String strMsg = m_ctx.getResources().getString(R.string.sceneEditor_msg_createFailure);
                    strMsg = String.format(strMsg, m_strShowName);
                    showToast(strMsg);
                    return;
                }

                // Children are attached to the new device, but updateDevice is called only when
                // there are some. With zero children the creation alone counts as full success.
                boolean bNeedUpdate = false;
                boolean bIsSuccess = false;
                if (m_sceneNode.getChildCount() > 0) {
                    bNeedUpdate = true;
                }

                Vector<DeviceNode> childNodes = m_sceneNode.getChildren();
                for (DeviceNode childNode : childNodes) {
                    device.addChild(childNode.getDevice());
                }

                if (bNeedUpdate) {
                    bIsSuccess = MainApp.getLcc().getDeviceMgr().updateDevice(device);
                }

                // After a successful child update, the change is recorded for sync. The children
                // are also copied into the scene node that onEnter announced for this device,
                // matched by device equality.
                if (bNeedUpdate && bIsSuccess) {
                    MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(device, false, true, new ArrayList<String>());
                    synchronized (m_sceneNodes) {
                        for (SceneNode sceneNode : m_sceneNodes) {
                            if (sceneNode.getDevice().equals(device)) {
                                sceneNode.addChildren(m_sceneNode);
                                break;
                            }
                        }
                    }
                }

                String strMsg;
                // Full success is reported when no child update was needed or it succeeded. The
                // half-success message means the scene exists but its children were not stored.
                // Both cases return RESULT_OK and close.
                if (!bNeedUpdate || bIsSuccess) {
                    strMsg = m_ctx.getResources().getString(R.string.sceneEditor_msg_createSuccess);
                } else {
                    strMsg = m_ctx.getResources().getString(R.string.sceneEditor_msg_createSuccessHalf);
                }
                strMsg = String.format(strMsg, m_strShowName);
                showToast(strMsg);

                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    private void onMenuSave() {
        if (AlgoString.isEmpty(m_strShowName)) {
            showToast(R.string.cmn_rename_msg_isEmpty);
            return;
        }

        // Snapshot of the stored values. It is used three times: to detect whether anything
        // changed, to build the sync field list after saving, and to roll back on failure.
        String strShowName = m_sceneNode.getShowName();
        Calendar cal1 = m_sceneNode.getSunrise();
        Calendar cal2 = m_sceneNode.getNoon();
        Calendar cal3 = m_sceneNode.getSunset();
        int nDimming = m_sceneNode.getDimming();
        int nCoolWarm = m_sceneNode.getCoolWarm();

        boolean bIsChanged = true;
        // Only when every value matches and the child counts are equal are the children compared
        // one by one. For example, three working children that all exist in the clone count as
        // unchanged, but one unknown child marks a change.
        if (strShowName.equals(m_strShowName) &&
                nDimming == m_nDimming &&
                nCoolWarm == m_nCoolWarm &&
                cal1 != null &&
                m_timeSunrise[0] == cal1.get(Calendar.HOUR_OF_DAY) &&
                m_timeSunrise[1] == cal1.get(Calendar.MINUTE) &&
                cal2 != null &&
                m_timeNoon[0] == cal2.get(Calendar.HOUR_OF_DAY) &&
                m_timeNoon[1] == cal2.get(Calendar.MINUTE) &&
                cal3 != null &&
                m_timeSunset[0] == cal3.get(Calendar.HOUR_OF_DAY) &&
                m_timeSunset[1] == cal3.get(Calendar.MINUTE) &&
                m_sceneNode.getChildCount() == m_sceneNodeClone.getChildCount()) {
            bIsChanged = false;
            Vector<DeviceNode> childNodes = m_sceneNode.getChildren();
            for (DeviceNode childNode : childNodes) {
                if (!m_sceneNodeClone.existChild(childNode)) {
                    bIsChanged = true;
                    break;
                }
            }
        }

        if (!bIsChanged) {
            showToast(R.string.sceneEditor_msg_saveNoChange);
            return;
        }

        showWorkingDlg(R.string.cmn_workingDlg_saving);
        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                AtomicBoolean bIsSuccess = new AtomicBoolean(false);

                // The edits are written into the working node inside the worker. Sun times use
                // today's date with the chosen hour and minute, and one Calendar is reset for each
                // time before its setter is called.
                m_sceneNode.setShowName(m_strShowName);
                if (m_sceneNode.getSunrise() != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.HOUR_OF_DAY, m_timeSunrise[0]);
                    cal.set(Calendar.MINUTE, m_timeSunrise[1]);
                    m_sceneNode.setSunrize(cal);
                    cal.set(Calendar.HOUR_OF_DAY, m_timeNoon[0]);
                    cal.set(Calendar.MINUTE, m_timeNoon[1]);
                    m_sceneNode.setNoon(cal);
                    cal.set(Calendar.HOUR_OF_DAY, m_timeSunset[0]);
                    cal.set(Calendar.MINUTE, m_timeSunset[1]);
                    m_sceneNode.setSunset(cal);
                } else {
                    m_sceneNode.setDimming(m_nDimming);
                    m_sceneNode.setCoolWarm(m_nCoolWarm);
                }
                // The device's child list is rebuilt from scratch from the working children, so
                // removed children are dropped and new ones are added.
                m_sceneNode.getDevice().removeChildren();
                Vector<DeviceNode> childNodes = m_sceneNode.getChildren();
                for (DeviceNode childNode : childNodes) {
                    m_sceneNode.getDevice().addChild(childNode.getDevice());
                }
                // Saving to file decides success. Everything after it, including the sync record
                // and the rollback, branches on this result.
                bIsSuccess.set(m_sceneNode.saveToFile());

                if (bIsSuccess.get()) {
                    // The change flags and field names are computed against the snapshot. The
                    // child comparison is order-sensitive, so the same children in a different
                    // order count as changed. A sync update is recorded only if something differs.
                    boolean bInfoChanged = !strShowName.equals(m_sceneNode.getShowName());
                    boolean bChildChanged = !Arrays.equals(m_sceneNode.getChildren().toArray(), m_sceneNodeClone.getChildren().toArray());
                    ArrayList<String> fields = new ArrayList<>();
                    if (nDimming != m_sceneNode.getDimming()) {
                        fields.add("Scene.Dimming");
                    }
                    if (nCoolWarm != m_sceneNode.getCoolWarm()) {
                        fields.add("Scene.CoolWarm");
                    }
                    if (cal1 != null && (m_timeSunrise[0] != cal1.get(Calendar.HOUR_OF_DAY) || m_timeSunrise[1] != cal1.get(Calendar.MINUTE))) {
                        fields.add("Scene.Sunrise");
                    }
                    if (cal2 != null && (m_timeNoon[0] != cal2.get(Calendar.HOUR_OF_DAY) || m_timeNoon[1] != cal2.get(Calendar.MINUTE))) {
                        fields.add("Scene.Noon");
                    }
                    if (cal3 != null && (m_timeSunset[0] != cal3.get(Calendar.HOUR_OF_DAY) || m_timeSunset[1] != cal3.get(Calendar.MINUTE))) {
                        fields.add("Scene.Sunset");
                    }
                    if (bInfoChanged || bChildChanged || fields.size() > 0) {
                        MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(m_sceneNode.getDevice(), bInfoChanged, bChildChanged, fields);
                    }
                }
                hideWorkingDlg();

                // On failure, the name and either the sun times or the dimming values go back to
                // the snapshot. The screen stays open so the user can try again.
                if (!bIsSuccess.get()) {
                    m_sceneNode.setShowName(strShowName);
                    if (m_sceneNode.getSunrise() != null) {
                        m_sceneNode.setSunrize(cal1);
                        m_sceneNode.setNoon(cal2);
                        m_sceneNode.setSunset(cal3);
                    } else {
                        m_sceneNode.setDimming(nDimming);
                        m_sceneNode.setCoolWarm(nCoolWarm);
                    }

                    String strMsg = m_ctx.getResources().getString(R.string.sceneEditor_msg_saveFailure);
                    strMsg = String.format(strMsg, m_strShowName);
                    showToast(strMsg);
                    return;
                }

                // On success, the clone's children are replaced with the working children, so
                // later comparisons and listeners see the saved set.
                m_sceneNodeClone.removeChildren().addChildren(m_sceneNode);
                if (m_sceneNodeClone.getStatus()) {
                    m_sceneNodeClone.setStatus(true);
                }

                // The device callback is told the scene device changed, so other views can refresh
                // before this screen closes with RESULT_OK.
                MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(m_sceneNode.getDevice());
                String strMsg = m_ctx.getResources().getString(R.string.sceneEditor_msg_saveSuccess);
                strMsg = String.format(strMsg, m_strShowName);
                showToast(strMsg);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    private void doItemNickname() {
        BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.EDITOR);
        builder.setTitle(R.string.sceneEditor_item_nickname);
        builder.setPositiveButton(R.string.cmn_dlg_btn_save, null);
        builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
        final BottomSheetDialogEx dialog = builder.create();
        dialog.show();

        // The emoji filter blocks emoji while typing. The save button still checks with
        // containsEmoji for text that gets past the filter.
        InputFilter[] emojiFilter = new InputFilter[]{AlgoString.emojiFilter};
        dialog.getEditText().setText(m_strShowName);
        // The cursor is placed at the end of the current name.
        dialog.getEditText().setSelection(m_strShowName.length());
        dialog.getEditText().setFilters(emojiFilter);
        dialog.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strText = dialog.getEditText().getText().toString();
                // Limits are at most 20 characters and 21 bytes in the default charset, which is
                // UTF-8 on Android. On overflow, the last character of the whole text is dropped
                // and the text is set again. That re-enters this callback until the text fits. For
                // example, eight 3-byte characters are 24 bytes and are cut to seven, which is 21
                // bytes.
                if (strText.getBytes().length > 21 || strText.length() > 20) {
                    strText = strText.substring(0, strText.length() - 1);
                    dialog.getEditText().setText(strText);
                    Editable editable = dialog.getEditText().getText();
                    int len = editable.length();
                    Selection.setSelection(editable, len);
                    showToast(R.string.cmn_rename_msg_lengthIsInvalid);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: emoji, then empty, then unchanged, then length, then a
                // case-insensitive clash with any other scene's name. For example, "home" is
                // rejected if another scene is named "Home". The dialog stays open on any
                // rejection.
                String newNickname = dialog.getEditText().getText().toString().trim();
                String oldNickname = m_strShowName;
                if (AlgoString.containsEmoji(newNickname)) {
                    showToast(R.string.cmn_rename_msg_containsEmoji);
                } else if (AlgoString.isEmpty(newNickname)) {
                    showToast(R.string.cmn_rename_msg_isEmpty);
                } else if (newNickname.equals(oldNickname)) {
                    showToast(R.string.cmn_rename_msg_noChange);
                } else {
                    int nLength = newNickname.getBytes().length;
                    if (newNickname.length() < 1 || nLength > 21 || newNickname.length() > 20) {
                        showToast(R.string.cmn_rename_msg_lengthIsInvalid);
                    } else {
                        Vector<SceneNode> sceneNodes = MainApp.getLcc().getDeviceMgr().getSceneNodes();
                        for (SceneNode sceneNode : sceneNodes) {
                            // The scene being edited is skipped by identity, so keeping its own
                            // name in a different case is not treated as a clash.
                            if (sceneNode == m_sceneNodeClone) {
                                continue;
                            }
                            if (newNickname.toLowerCase().equals(sceneNode.getShowName().toLowerCase())) {
                                showToast(R.string.cmn_rename_msg_used);
                                return;
                            }
                        }

                        // Only an accepted name is stored, and only in the field. It reaches the
                        // node when onMenuSave or onMenuAdd runs.
                        dialog.cancel();
                        m_strShowName = newNickname;
                        m_adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void doItemDimmingMore() {
        View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.cmn_dlg_dimmingmore, null);
        final AppCompatTextView tv1 = (AppCompatTextView) contentView.findViewById(R.id.tv1);
        final AppCompatTextView tv2 = (AppCompatTextView) contentView.findViewById(R.id.tv2);
        AppCompatSeekBar sb1 = (AppCompatSeekBar) contentView.findViewById(R.id.sb1);
        AppCompatSeekBar sb2 = (AppCompatSeekBar) contentView.findViewById(R.id.sb2);

        // Both bars start at the current field values, and the labels follow the bars while they
        // are dragged.
        sb1.setProgress(m_nDimming);
        sb2.setProgress(m_nCoolWarm);
        tv1.setText(String.valueOf(m_nDimming) + "%");
        tv2.setText(String.valueOf(m_nCoolWarm) + "%");

        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The field changes only when a drag ends. The sheet has no confirm button, so
                // whatever was last released is kept when it is dismissed.
                m_nDimming = seekBar.getProgress();
                m_adapter.notifyDataSetChanged();
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv1.setText(String.valueOf(progress) + "%");
            }
        });

        sb2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                m_nCoolWarm = seekBar.getProgress();
                m_adapter.notifyDataSetChanged();
            }

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                tv2.setText(String.valueOf(progress) + "%");
            }
        });

        BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.CUSTOM);
        builder.setContentView(contentView);
        BottomSheetDialogEx dialog = builder.create();
        dialog.show();
    }

    private void doItemSunTime(final int stringid) {
        View contentView = LayoutInflater.from(m_ctx).inflate(R.layout.bs_dlg_timepicker, null);
        AppCompatTextView title = (AppCompatTextView) contentView.findViewById(R.id.title);
        title.setText(stringid);
        final TimePicker timePicker = (TimePicker) contentView.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(true);

        // The picker is loaded from the pair that matches the row. Any id other than sunrise or
        // noon is treated as sunset.
        if (stringid == R.string.sceneEditor_item_sunrise) {
            timePicker.setCurrentHour(m_timeSunrise[0]);
            timePicker.setCurrentMinute(m_timeSunrise[1]);
        } else if (stringid == R.string.sceneEditor_item_noon) {
            timePicker.setCurrentHour(m_timeNoon[0]);
            timePicker.setCurrentMinute(m_timeNoon[1]);
        } else {
            timePicker.setCurrentHour(m_timeSunset[0]);
            timePicker.setCurrentMinute(m_timeSunset[1]);
        }

        final BottomSheetDialog dialog = new BottomSheetDialog(m_ctx);
        dialog.setContentView(contentView);
        dialog.show();

        Button btn1 = (Button) contentView.findViewById(R.id.btn1);
        Button btn2 = (Button) contentView.findViewById(R.id.btn2);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the sheet without touching the fields.
                dialog.cancel();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Times are compared as minutes since midnight. For example, 06:30 gives 390.
                int min0 = timePicker.getCurrentHour() * 60 + timePicker.getCurrentMinute();
                int min1 = m_timeSunrise[0] * 60 + m_timeSunrise[1];
                int min2 = m_timeNoon[0] * 60 + m_timeNoon[1];
                int min3 = m_timeSunset[0] * 60 + m_timeSunset[1];

                if (stringid == R.string.sceneEditor_item_sunrise) {
                    // Sunrise must be strictly before noon. For example, with noon at 12:00 (720),
                    // a sunrise of 12:00 gives 720 >= 720 and is rejected.
                    if (min0 >= min2) {
                        showToast(R.string.sceneEditor_msg_noonSmaller);
                        return;
                    }

                    m_timeSunrise[0] = timePicker.getCurrentHour();
                    m_timeSunrise[1] = timePicker.getCurrentMinute();
                } else if (stringid == R.string.sceneEditor_item_noon) {
                    // Noon must be strictly after sunrise and strictly before sunset.
                    if (min0 <= min1) {
                        showToast(R.string.sceneEditor_msg_noonSmaller);
                        return;
                    }

                    if (min0 >= min3) {
                        showToast(R.string.sceneEditor_msg_noonLager);
                        return;
                    }

                    m_timeNoon[0] = timePicker.getCurrentHour();
                    m_timeNoon[1] = timePicker.getCurrentMinute();
                } else {
                    // Sunset must be strictly after noon. Sunrise is not checked here because the
                    // noon rule already keeps it earlier.
                    if (min0 <= min2) {
                        showToast(R.string.sceneEditor_msg_noonLager);
                        return;
                    }

                    m_timeSunset[0] = timePicker.getCurrentHour();
                    m_timeSunset[1] = timePicker.getCurrentMinute();
                }

                // The sheet closes and the list redraws only after the chosen time has passed its
                // ordering check.
                dialog.cancel();
                m_adapter.notifyDataSetChanged();
            }
        });
    }
}
