/*
 * Runs the app's main screen, which has two pages: a scene list (page value 4, MainFrag1) and a
 * device page filtered by group (page value 5, MainFrag2). The navigation drawer switches between
 * them, and the toolbar menu and title follow the current page. On the device page the title opens
 * a popup whose rows mirror m_group: two fixed label rows, then the registered groups sorted by
 * creation time; the unassigned group sits last in m_group with no row. DeviceMgr listeners,
 * registered in onCreate and removed in onDestroy, keep m_group, m_data, m_sceneNodes and both
 * fragments in step as groups, devices and scenes appear, change or leave. A WiFi broadcast
 * receiver marks every child device offline when the SSID changes, and showIntro runs first-run
 * guide overlays one at a time, re-entered from dismissal, drawer, menu and dialog callbacks.
 */
package cn.pridalor.app.smartdevice.anr.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ListItem;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemTouchListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.core.utils.WiFiManager;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.view.bind.BindDeviceAct;
import cn.pridalor.app.smartdevice.anr.view.device.DevicePhysicsSwitchAct1;
import cn.pridalor.app.smartdevice.anr.view.group.GroupDetailAct;
import cn.pridalor.app.smartdevice.anr.view.group.GroupManagerAct;
import cn.pridalor.app.smartdevice.anr.view.guide.IntroConfig;
import cn.pridalor.app.smartdevice.anr.view.scene.SceneCreateAct;
import cn.pridalor.app.smartdevice.anr.view.setting.SettingAboutAct;
import cn.pridalor.app.smartdevice.anr.view.setting.SettingLanguageAct;
import cn.pridalor.app.smartdevice.anr.view.setting.account.AccManagerAct;
import cn.pridalor.app.smartdevice.anr.view.setting.account.AccSignInAct;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 主界面
 */
public class MainAct extends BaseAct implements NavigationView.OnNavigationItemSelectedListener
{
    ////////////////////////////////////////////////////////
    //PRIVATE成员区
    ////////////////////////////////////////////////////////

    //ActionBar布局内的TextView控件
    private AppCompatTextView m_title;

    //当前显示哪一页
    private int m_pageCurr = 4;

    //弹出框中的控件列表
    private ArrayList<ListItem> m_data = new ArrayList<>();

    //弹出框适配器
    private BaseRecyclerAdapter<ListItem> m_adapter;

    //弹出框
    private PopupWindow m_popupWin;

    //弹出框列表中，当前的位置
    private int m_popupPos;

    //已注册的组 include 未分配的组
    protected ArrayList<DeviceNode> m_group = new ArrayList<>();

    //当前选中的组
    protected DeviceNode m_devNode;

    //未分配的组
    protected DeviceNode m_devNodeUND;

    //已注册的场景
    protected ArrayList<SceneNode> m_sceneNodes = new ArrayList<>();



    /**
     * Builds the popup rows and the group list from DeviceMgr; onCreate calls it before the
     * adapter exists. m_data gets two label rows first: row 0 selects all groups, and row 1 is a
     * heading. Each registered group then sits at row index equal to its m_group index plus 2, and
     * onItemClick, onEnter, onLeave and onChange all rely on that mapping.
     */
    private void initData()
    {
        Vector<DeviceNode> deviceNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();

        //固定存放在列表中的两个Label控件
        m_data.add(new ListItem(ListItem.TYPE.LABEL, 0, m_ctx.getResources().getString(R.string.main_frag2_title)));
        m_data.add(new ListItem(ListItem.TYPE.LABEL, 0, m_ctx.getResources().getString(R.string.main_frag2_widget_myGroups)));

        //复位“未定义组”列表
        m_devNodeUND = null;

        // With no device nodes the method stops here, so m_group stays empty and m_sceneNodes is
        // not filled from getSceneNodes.
        if (deviceNodes.size() == 0)
        {
            return;
        }

        int pos;
        for (DeviceNode devGroup : deviceNodes)
        {
            //“未分配的组”不加入，因为以后是固定放到列表的最后一位的
            if (devGroup.getParentNode() == null)
            {
                // A node with no parent is kept aside as the unassigned group and given the
                // localized label as its show name; it gets no popup row and is appended to
                // m_group only after the loop.
                m_devNodeUND = devGroup;
                m_devNodeUND.setShowName(m_ctx.getResources().getString(R.string.cmn_widget_undefinedGroup));
                continue;
            }

            // Insertion by createTime: pos counts the groups strictly older than devGroup, so the
            // new group lands before the first group with an equal or later time. Example:
            // existing times 10 and 30, new 20 gives pos 1, so m_group becomes 10, 20, 30 and the
            // label goes to m_data row 3. A tie with 10 would give pos 0.
            pos = 0;
            for (DeviceNode dn : m_group)
            {
                if (dn.getDevice().getInfo().createTime >= devGroup.getDevice().getInfo().createTime)
                {
                    break;
                }
                pos++;
            }

            //加入到组列表
            m_group.add(pos, devGroup);

            //加入到数据列表
            m_data.add(pos + 2, new ListItem(ListItem.TYPE.LABEL, 0, devGroup.getShowName()));
        }

        //插入未定义组到数据中
        m_group.add(m_devNodeUND);

        //获取场景数据列表
        m_sceneNodes.addAll(MainApp.getLcc().getDeviceMgr().getSceneNodes());
    }

    //加载最右侧的导航栏
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The detail menu appears only on the device page while one group is picked; every other
        // state gets the add menu. Each place that changes m_pageCurr or m_devNode calls
        // invalidateOptionsMenu so this method runs again.
        if (m_pageCurr == 5 && m_devNode != null)
        {
            getMenuInflater().inflate(R.menu.menu_main_detail, menu);
        }
        else
        {
            getMenuInflater().inflate(R.menu.menu_main_add, menu);
        }

        return true;
    }

    //菜单的处理事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean bIsProcessed = true;

        switch (item.getItemId())
        {
            // The same add item means a new scene on the scene page and a new group (the name
            // sheet) on the device page.
            case R.id.menu_add:
            {
                if (m_pageCurr == 4)
                {
                    startActivity(new Intent(m_ctx, SceneCreateAct.class));
                }
                else if (m_pageCurr == 5)
                {
                    onMenuCreateGroup();
                }
            }
            break;

            case R.id.menu_detail:
            {
                // The selected group and the unassigned group are handed over through ShareDriver
                // fields, which must be set before the activity starts. Request code 7 comes back
                // to onActivityResult, which reloads MainFrag2's groups on deletion or success.
                ShareDriver shdv = MainApp.getLcc().getShareDriver();
                shdv.deviceNode.set(m_devNode);
                shdv.deviceNodeUND.set(m_devNodeUND);
                startActivityForResult(new Intent(m_ctx, GroupDetailAct.class), 7);
            }
            break;

            default:
            {
                // Items not handled here go to the base class, and its return value is passed
                // back.
                bIsProcessed = super.onOptionsItemSelected(item);
            }
            break;
        }

        return bIsProcessed;
    }

    //返回键先关闭侧滑栏
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Back first closes an open drawer and consumes the key; the base class sees it only when
        // the drawer is already closed.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

            if (drawer.isDrawerOpen(GravityCompat.START))
            {
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    //侧滑栏
    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        //这里的ID，在drawer菜单中定义
        int id = item.getItemId();

        // A page switch runs only when the target differs from m_pageCurr, so tapping the current
        // page just closes the drawer. Every case except the update check falls through to the
        // drawer close at the end.
        switch (id)
        {
            case R.id.drawer_item_scene:
            {
                if (m_pageCurr != 4)
                {
                    // m_pageCurr must change before invalidateOptionsMenu so that
                    // onCreateOptionsMenu inflates the menu for the new page.
                    m_pageCurr = 4;

                    //更新ActionBar
                    invalidateOptionsMenu();

                    //Frag切换
                    switchFrag(MainFrag2.getInstance(), MainFrag1.getInstance(), R.id.contentFrameLayout);

                    //播放动画，体现过渡自然
                    AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
                    Animation animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_in);
                    appBarLayout.startAnimation(animation);

                    //Title恢复初始值
                    m_title.setClickable(false);
                    // The scene page title does not open the popup and shows no arrow, so both the
                    // click and the compound drawable are cleared.
                    m_title.setText(R.string.main_frag1_title);
                    m_title.setCompoundDrawables(null, null, null, null);

                    //清空Tag域
                    AppCompatTextView tv1 = (AppCompatTextView) findViewById(R.id.tv1);
                    tv1.setText(null);
                }
            }
            break;

            case R.id.drawer_item_device:
            {
                if (m_pageCurr != 5)
                {
                    // Same order as the scene branch. The title then shows the selected group's
                    // name, or the default label when m_devNode is null (popup row 0).
                    m_pageCurr = 5;

                    //更新ActionBar
                    invalidateOptionsMenu();

                    //Frag切换
                    switchFrag(MainFrag1.getInstance(), MainFrag2.getInstance(), R.id.contentFrameLayout);

                    //播放动画，体现过渡自然
                    AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
                    Animation animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_in);
                    appBarLayout.startAnimation(animation);

                    //Title可点击，并更新为当前组名
                    m_title.setClickable(true);

                    if (m_devNode == null)
                    {
                        m_title.setText(R.string.main_frag2_title);
                    }
                    else
                    {
                        m_title.setText(m_devNode.getShowName());
                    }


                    //给Drawable精确的大小，并添加到Title末尾
                    Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.mipmap.ic_tbar_arrow_bottom));
                    DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor("#7FFFFFFF")));
                    // setCompoundDrawables draws nothing without bounds, so the tinted,
                    // semi-transparent white arrow gets its own minimum size as bounds.
                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    m_title.setCompoundDrawables(null, null, drawable, null);

                    //更新网关Tag
                    MainFrag2.getInstance().onStateChanged();
                }
            }
            break;

            case R.id.drawer_item_bind:
            {
                startActivity(new Intent(m_ctx, BindDeviceAct.class));
            }
            break;

            case R.id.drawer_item_group:
            {
                startActivityForResult(new Intent(m_ctx, GroupManagerAct.class), 16);
            }
            break;

            case R.id.drawer_item_switch:
            {
                startActivity(new Intent(m_ctx, DevicePhysicsSwitchAct1.class));
            }
            break;

            case R.id.drawer_item_lang:
            {
                startActivityForResult(new Intent(m_ctx, SettingLanguageAct.class), 15);
            }
            break;

            case R.id.drawer_item_update:
            {
                // The update entry returns before the drawer-close code at the end, so the drawer
                // stays open. The upgrade check starts only when there is a network connection;
                // otherwise only a toast is shown.
                if (m_nwdv.isConnected(m_ctx) == false)
                {
                    showToast(R.string.cmn_msg_networkDisabled);
                    return true;
                }
                else
                {
                    showToast(R.string.cmn_upgrade_msg_tryCheck);
                    MainApp.getUpdateSvr().checkUpgrade();
                    return true;
                }
            }

            case R.id.drawer_item_about:
            {
                startActivity(new Intent(m_ctx, SettingAboutAct.class));
            }
            break;
        }

        // Page switches, activity launches and unmatched ids all end by closing the drawer.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //各种带返回结果的Intent的回调处理
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result code 12 marks a deletion for every request handled here. For the group screens,
        // RESULT_OK also reloads MainFrag2's group data.
        switch (requestCode)
        {
            case 18:
            {
                if (resultCode == 12)
                {
                    showToast(R.string.remoteControl_msg_deleteScene);
                }
            }
            break;

            case 6:
            {
                if (resultCode == 12)
                {
                    showToast(R.string.remoteControl_msg_deletePhysics);
                    MainFrag2.getInstance().onGroupChanged();
                }
            }
            break;

            // Request 7 comes from the detail menu item and 16 from the drawer's group manager;
            // both reload the group list after a deletion or a RESULT_OK.
            case 7:
            case 16:
            case 17:
            {
                if (resultCode == 12)
                {
                    showToast(R.string.remoteControl_msg_deleteGroup);
                    MainFrag2.getInstance().onGroupChanged();
                }
                else if (resultCode == Activity.RESULT_OK)
                {
                    MainFrag2.getInstance().onGroupChanged();
                }
            }
            break;

            //改变了语言，所以要进行刷新
            case 15:
            {
                // After a language change every string already on screen is out of date, so views
                // are rebuilt or re-read. onResume is called directly to rerun the guide check,
                // the title clickability and the header user name.
                if (resultCode == Activity.RESULT_OK)
                {
                    //重置界面
                    onResume();
                    invalidateOptionsMenu();

                    NavigationView navView = (NavigationView) findViewById(R.id.nav_view);

                    //侧滑栏的头部与菜单先移除，再重新加载
                    navView.removeHeaderView(findViewById(R.id.nav_header));
                    // The old header and the three drawer menu groups are removed before inflating
                    // again; otherwise the new header and items would be added beside the old
                    // ones.
                    navView.inflateHeaderView(R.layout.drawer_header);
                    navView.getMenu().removeGroup(R.id.drawer_g1);
                    navView.getMenu().removeGroup(R.id.drawer_g2);
                    navView.getMenu().removeGroup(R.id.drawer_g3);
                    navView.inflateMenu(R.menu.drawer);

                    // After re-inflating, the entry for the current page is marked checked again
                    // by toggling checkability around setChecked, the same steps onDrawerOpened
                    // uses.
                    if (m_pageCurr == 4)
                    {
                        navView.getMenu().findItem(R.id.drawer_item_scene).setCheckable(false);
                        navView.getMenu().findItem(R.id.drawer_item_scene).setChecked(true);
                        navView.getMenu().findItem(R.id.drawer_item_scene).setCheckable(true);
                    }
                    else
                    {
                        navView.getMenu().findItem(R.id.drawer_item_device).setCheckable(false);
                        navView.getMenu().findItem(R.id.drawer_item_device).setChecked(true);
                        navView.getMenu().findItem(R.id.drawer_item_device).setCheckable(true);
                    }

                    // A selected group's name needs no translation, so the title is reset only
                    // when it shows one of the fixed labels.
                    if (m_devNode == null)
                    {
                        m_title.setText(m_pageCurr == 4 ? R.string.main_frag1_title : R.string.main_frag2_title);
                    }

                    // The unassigned group's show name and the two label rows are reloaded from
                    // resources; group rows keep their own names. The duplicate check in the
                    // new-group sheet compares against these show names.
                    if (m_devNodeUND != null)
                    {
                        m_devNodeUND.setShowName(m_ctx.getResources().getString(R.string.cmn_widget_undefinedGroup));
                    }

                    m_data.get(0).name = m_ctx.getResources().getString(R.string.main_frag2_title);
                    m_data.get(1).name = m_ctx.getResources().getString(R.string.main_frag2_widget_myGroups);

                    m_adapter.notifyDataSetChanged();

                    // Fragments are refreshed only while attached, because their adapters and
                    // empty views are usable only then.
                    if (MainFrag1.getInstance().isAdded())
                    {
                        notifyDataSetChanged(MainFrag1.getInstance().getAdapter());
                        MainFrag1.getInstance().onEmptyView();
                    }

                    if (MainFrag2.getInstance().isAdded())
                    {
                        notifyDataSetChanged(MainFrag2.getInstance().getAdapter());
                        MainFrag2.getInstance().onEmptyView();
                    }

                    //只更新Tag域，不更新设备的Icon，否则更重了
                    if (m_pageCurr == 5)
                    {
                        MainFrag2.getInstance().onStateChanged();
                    }
                }
            }
            break;
        }
    }

    //ActionBar上的新建组回调
    private void onMenuCreateGroup()
    {
        // Opens an editor bottom sheet for a new group name. The positive button gets its real
        // listener after show, and that listener closes the sheet only once every check passes, so
        // bad input leaves the sheet open.
        BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
        builder.setType(BottomSheetDialogEx.Builder.TYPE.EDITOR);
        builder.setTitle(R.string.main_frag2_dlg_title_addGroup);
        builder.setPositiveButton(R.string.cmn_dlg_btn_confirm, null);
        builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);

        final BottomSheetDialogEx dialog = builder.create();
        dialog.show();

        //过滤表情字符
        InputFilter[] emojiFilter = new InputFilter[1];
        // The emoji filter stops emoji during typing; the positive button still checks again with
        // containsEmoji before accepting a name.
        emojiFilter[0] = AlgoString.emojiFilter;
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
                //一个特殊的判断，若这一变化导致超过字数，则退回去
                String strText = dialog.getEditText().getText().toString();

                // The limits are 20 characters and 21 bytes in the platform default charset, which
                // is UTF-8 on Android. Going over either limit drops the last character of the
                // whole text, not necessarily the one just typed, and moves the cursor to the end.
                // setText fires this watcher again, so trimming repeats until both limits hold.
                // Example: seven three-byte CJK characters make 21 bytes and pass; an eighth makes
                // 24 and is cut back to seven.
                if (strText.getBytes().length > 21 || strText.length() > 20)
                {
                    strText = strText.substring(0, strText.length() - 1);
                    dialog.getEditText().setText(strText);

                    //改变编辑框的光标的位置
                    Editable editable = dialog.getEditText().getText();
                    Selection.setSelection(editable, editable.length());

                    //alert Invalid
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
                // Checks run in order: emoji, empty, length, then duplicate names. Each failure
                // shows a toast and returns with the sheet still open.
                String strGroupName = dialog.getEditText().getText().toString().trim();

                if (AlgoString.containsEmoji(strGroupName))
                {
                    showToast(R.string.cmn_rename_msg_containsEmoji);
                    return;
                }

                if (AlgoString.isEmpty(strGroupName))
                {
                    showToast(R.string.cmn_rename_msg_isEmpty);
                    return;
                }

                // The length check uses the same limits as the watcher, now on the trimmed text.
                // Example: 20 ASCII letters give 20 characters and 20 bytes and pass, while 21
                // letters fail both limits.
                int nLength = strGroupName.getBytes().length;

                if (strGroupName.length() < 1 || nLength > 21 || strGroupName.length() > 20)
                {
                    showToast(R.string.cmn_rename_msg_lengthIsInvalid);
                    return;
                }

                //名称不能重复
                for (DeviceNode groupNode : m_group)
                {
                    // The comparison ignores case by lowercasing both sides, and it runs against
                    // every entry in m_group, including the unassigned group under its localized
                    // name.
                    if (strGroupName.toLowerCase().equals(groupNode.getShowName().toLowerCase()))
                    {
                        showToast(R.string.cmn_rename_msg_used);
                        return;
                    }
                }

                // The localized unassigned-group label is also refused directly, whatever m_group
                // currently holds.
                if (strGroupName.toLowerCase().equals(getResources().getString(R.string.cmn_widget_undefinedGroup).toLowerCase()))
                {
                    showToast(R.string.cmn_rename_msg_used);
                    return;
                }


                // The sheet closes before the background work starts, and its dismiss listener
                // reruns showIntro. The group is created on the cached thread pool, and the
                // working dialog is hidden after the result toast on both success and failure.
                dialog.cancel();
                showWorkingDlg(R.string.cmn_workingDlg_creating);
                MainApp.getLcc().getCachedThreadPool().execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AtomicBoolean bIsSuccess = new AtomicBoolean(false);

                        // A null result from createDevice counts as failure.
                        XLDevice device = MainApp.getLcc().getDeviceMgr().createDevice(strGroupName);
                        bIsSuccess.set(device != null);

                        if (bIsSuccess.get())
                        {
                            showToast(R.string.main_frag2_msg_addGroupSuccess);
                        }
                        else
                        {
                            showToast(R.string.main_frag2_msg_addGroupFailure);
                        }

                        hideWorkingDlg();
                    }
                });
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                // Closing the sheet in any way, whether confirmed, cancelled or swiped, gives the
                // guide sequence another chance to show its next step.
                showIntro();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Guides are not started while the drawer is open; onDrawerClosed calls showIntro later
        // instead.
        if (((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START) == false)
        {
            showIntro();
        }

        // Clickability is set again here because the language refresh calls onResume directly,
        // besides the usual return from other activities; only the device page title opens the
        // popup.
        if (m_pageCurr == 4)
        {
            m_title.setClickable(false);
        }
        else
        {
            m_title.setClickable(true);
        }

        //更新侧滑栏头部的用户名显示
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        TextView username = (TextView) navigationView.getHeaderView(0).findViewById(R.id.username);

        // The header name follows the sign-in state each time the activity resumes, so sign-in or
        // sign-out in the account screens shows up on return.
        if (m_usp.getSignIn())
            username.setText(m_usp.getUsername());
        else
            username.setText(R.string.acc_widget_pleaseSignIn);
    }

    //是否注册Receiver
    private boolean m_bIsRegisterReceiver = false;

    @Override
    public void onDestroy()
    {
        // onCreate can finish before the receiver is registered, and finish inside onCreate leads
        // straight to onDestroy, so the flag decides whether to unregister.
        if (m_bIsRegisterReceiver)
        {
            unregisterReceiver(m_receiver);
        }

        //取消注册
        MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_deviceListener);
        MainApp.getLcc().getDeviceMgr().unregisterSceneListener(m_sceneListener);

        //清空Frag
        clearFragment();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        //须在super.onCreate之前调用
        setHomePage();
        super.onCreate(savedInstanceState);

        //若带有FLAG_ACTIVITY_BROUGHT_TO_FRONT标记，则直接退出
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
        {
            // When this launch brings an existing task to the front, this new instance finishes at
            // once without building any views or registering the receiver.
            finish();
            return;
        }

        setContentView(R.layout.main_act);

        ////////////////////////////////////////////////////////
        //ActionBar区
        ////////////////////////////////////////////////////////
        m_title = (AppCompatTextView) findViewById(R.id.title);
        m_title.setText(R.string.main_frag1_title);
        m_title.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The title works as the group picker only on page 5. m_group counts the
                // unassigned group, so a size of one means there is no registered group to pick,
                // and a toast is shown instead.
                if (m_pageCurr == 5)
                {
                    if (m_group.size() <= 1)
                    {
                        showToast(R.string.main_frag2_msg_popupNoGroup);
                    }
                    else
                    {
                        showPopupWin(view);
                    }
                }
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own title is blanked because m_title, a separate TextView in the layout,
        // shows the title text.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        // Opening or closing the overflow menu gives the guide sequence another try.
        getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
            @Override
            public void onMenuVisibilityChanged(boolean isVisible) {
                showIntro();
            }
        });

        ////////////////////////////////////////////////////////
        //Drawer区
        ////////////////////////////////////////////////////////
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle
            (
                this,
                drawer,
                toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close
            ) {

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);

                // Opening the drawer marks the entry for the current page as checked, toggling
                // checkability around setChecked as the language refresh does.
                NavigationView navView = (NavigationView) findViewById(R.id.nav_view);

                MenuItem menuItem = null;

                if (m_pageCurr == 4)
                {
                    menuItem = navView.getMenu().findItem(R.id.drawer_item_scene);
                }
                else
                {
                    menuItem = navView.getMenu().findItem(R.id.drawer_item_device);
                }

                menuItem.setCheckable(false);
                menuItem.setChecked(true);
                menuItem.setCheckable(true);
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);

                // onResume skips guides while the drawer is open, so closing the drawer picks up
                // the guide sequence from where it stopped.
                showIntro();
            }
        };

        // The toggle is set as the drawer listener so the open and close overrides above run, and
        // syncState matches the toolbar icon to the drawer's current state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        ////////////////////////////////////////////////////////
        //内容显示区
        ////////////////////////////////////////////////////////
        ViewGroup vg = (ViewGroup) findViewById(R.id.contentView);

        //Layout加载到界面上
        vg.addView(LayoutInflater.from(m_ctx).inflate(R.layout.main_board, null));

        //背景图的获取与填充
        AppCompatImageView board_bg = (AppCompatImageView) findViewById(R.id.boardBg);
        board_bg.setImageResource(R.mipmap.ic_scene_bkg);

        // Set init
        initData();

        //设备状态更新的监听
        MainApp.getLcc().getDeviceMgr().registerSceneListener(m_sceneListener);
        // Listeners are registered after initData so that events update lists that are already
        // built; onDestroy removes both.
        MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_deviceListener);

        ////////////////////////////////////////////////////////
        //弹出框区
        ////////////////////////////////////////////////////////
        initPopupWin();

        //记住这个字段，要全文统一
        m_fragMgr = getSupportFragmentManager();

        // Both fragments are added once and afterwards only swapped by switchFrag. The scene
        // fragment is shown first, matching the initial m_pageCurr of 4.
        addFragment(MainFrag1.getInstance());
        addFragment(MainFrag2.getInstance());

        //Frag切换
        switchFrag(null, MainFrag1.getInstance(), R.id.contentFrameLayout);

        ////////////////////////////////////////////////////////
        //接收WIFI状态变化
        ////////////////////////////////////////////////////////
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The flag is set right after registering so that onDestroy unregisters exactly when
        // registration happened.
        registerReceiver(m_receiver, filter);
        m_bIsRegisterReceiver = true;

        //初始化Wifi
        WiFiInfo wifiInfo = new WiFiInfo();
        WiFiManager wifiMgr = new WiFiManager(m_ctx);
        wifiMgr.getCurrentWiFiInfo(wifiInfo);

        // The SSID is normalized as in onWiFiChanged: null, any value containing "unknown ssid",
        // or "0x" all count as not connected and become "". Storing it before calling
        // onWiFiChanged makes the first call see no change, so no device is marked offline at
        // startup; only the WiFi label and lists refresh.
        String strCurrSSID = wifiInfo.ssid;

        if (strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x"))
        {
            m_strWiFiSSID = "";
        }
        else
        {
            m_strWiFiSSID = wifiInfo.ssid;
        }

        onWiFiChanged(wifiInfo);

        //设置智能引导对话框，默认只显示一次，显示过后，该字段会自动记录
        m_preferMgr = new PreferencesManager(this);

        // m_preferMgr must exist before showIntro, which reads it on every call; the onResume that
        // follows onCreate calls showIntro again.
        showIntro();
    }

    /**
     * Closes the drawer if it is open, then opens account management when signed in, or the
     * sign-in screen otherwise.
     */
    public void onSignIn(View view)
    {
        //查找到DrawerLayout
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        //如果菜单兰显示，则在此关闭
        if (drawer.isDrawerOpen(GravityCompat.START))
        {
            drawer.closeDrawer(GravityCompat.START);
        }

        //已登入则进入账户管理，否则进入登入界面
        if (m_usp.getSignIn())
        {
            startActivity(new Intent(m_ctx, AccManagerAct.class));
        }
        else
        {
            startActivity(new Intent(m_ctx, AccSignInAct.class));
        }
    }

    //当前连接的WIFI的SSID
    private String m_strWiFiSSID;

    public void onWiFiChanged(WiFiInfo wifiInfo)
    {
        // Only a change in the normalized SSID starts the offline pass. Repeated broadcasts for
        // the same network, or going from disconnected to disconnected ("" to ""), leave the
        // devices alone and only refresh the views.
        String strCurrSSID = wifiInfo.ssid;

        if (strCurrSSID == null || strCurrSSID.contains("unknown ssid") || strCurrSSID.equals("0x"))
        {
            strCurrSSID = "";
        }

        //判断待更改的SSID是不是与当前值相同，不同则进行处理
        if (m_strWiFiSSID.equals(strCurrSSID) == false)
        {
            m_strWiFiSSID = strCurrSSID;

            //遍历所有组
            Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
            Vector<DeviceNode> childNodes;

            for (DeviceNode groupNode : groupNodes)
            {
                //再遍历各子设备
                childNodes = groupNode.getChildren();

                // For each child of each group, a device that is still online is reported through
                // the device callback's onChange, and then every child is set offline regardless.
                for (DeviceNode childNode : childNodes)
                {
                    //更新前记录一下
                    if (childNode.isOnline())
                    {
                        MainApp.getLcc().getDeviceMgr().getDeviceCallBack().onChange(childNode.getDevice());
                    }

                    //所有设备置为离线
                    childNode.setOffline();
                }
            }
        }

        // The view updates are posted through m_h rather than done inline; both startup and the
        // receiver reach this point. The raw wifiInfo.ssid, not the normalized value, picks the
        // label and icon, with the same three no-connection cases. A RuntimeException inside is
        // dropped, leaving the views as they were.
        m_h.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AppCompatTextView tv2 = (AppCompatTextView) findViewById(R.id.tv2);

                    Drawable drawable;

                    if (wifiInfo.ssid == null || wifiInfo.ssid.contains("unknown ssid") || wifiInfo.ssid.equals("0x"))
                    {
                        tv2.setText(R.string.main_frag2_widget_disconnect);
                        drawable = getResources().getDrawable(R.mipmap.ic_cmn_wifi_off);
                    }
                    else
                    {
                        tv2.setText(wifiInfo.ssid);
                        drawable = getResources().getDrawable(R.mipmap.ic_cmn_wifi_on);
                    }

                    drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                    tv2.setCompoundDrawables(drawable, null, null, null);

                    // Each attached fragment redraws so that device state follows the new network,
                    // and MainFrag2 also re-sorts its list.
                    if (MainFrag1.getInstance().isAdded())
                    {
                        notifyDataSetChanged(MainFrag1.getInstance().getAdapter());
                    }

                    if (MainFrag2.getInstance().isAdded())
                    {
                        //刷新设备列表
                        notifyDataSetChanged(MainFrag2.getInstance().getAdapter());

                        //调整位置
                        MainFrag2.getInstance().onSort();
                    }

                    //只更新Tag域，不更新设备的Icon，否则更重了
                    if (m_pageCurr == 5)
                    {
                        MainFrag2.getInstance().onStateChanged();
                    }
                }
                catch (RuntimeException ex)
                {

                }
            }
        });
    }

    //WIFI情况的广播接收器
    private BroadcastReceiver m_receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A null intent is ignored. Only NETWORK_STATE_CHANGED_ACTION, the one action in the
            // filter, leads to a fresh WiFi read.
            if (intent == null)
            {
                return;
            }

            if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
            {
                WiFiInfo wifiInfo = new WiFiInfo();
                WiFiManager wifiMgr = new WiFiManager(m_ctx);
                wifiMgr.getCurrentWiFiInfo(wifiInfo);
                onWiFiChanged(wifiInfo);
            }
        }
    };



    /**
     * Keeps m_group, the popup rows and the fragments in step with DeviceMgr events. Group events
     * edit m_group and m_data together so that row equals m_group index plus 2; device events
     * refresh MainFrag2 and the scene list.
     */
    DeviceMgr.OnDeviceListener m_deviceListener = new DeviceMgr.OnDeviceListener()
    {
        @Override
        public void onEnter(final DeviceNode devNode)
        {
            //若是组
            if (devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP)
            {
                // Uses the same creation-time insertion as initData, except that m_devNodeUND
                // already sits last in m_group and is skipped without counting. If every
                // registered group is older, pos ends at their count and the new group goes just
                // before the unassigned one. Example: times 10 and 30 plus the unassigned group; a
                // new group at 40 gives pos 2, so m_group becomes 10, 30, 40, unassigned.
                int pos = 0;

                //插入过程须要同步
                synchronized (m_group)
                {
                    //插入时排序，按注册时间排序
                    for (DeviceNode dn : m_group)
                    {
                        if (dn == m_devNodeUND)
                        {
                            continue;
                        }

                        if (dn.getDevice().getInfo().createTime >= devNode.getDevice().getInfo().createTime)
                        {
                            break;
                        }

                        pos++;
                    }

                    m_group.add(pos, devNode);
                }

                synchronized (m_data)
                {
                    m_data.add(pos + 2, new ListItem(ListItem.TYPE.LABEL, 0, devNode.getShowName()));
                    // Only the single inserted row is announced, so the adapter can animate it
                    // instead of redrawing everything.
                    notifyItemInserted(m_adapter, pos + 2);
                    // The selected row moves down with the rows after the new one.
                    if (m_popupPos >= pos + 2)
                    {
                        // Example: with row 3 highlighted, a new group at pos 0 takes row 2, so
                        // m_popupPos becomes 4 and still points at the same group.
                        m_popupPos++;
                    }
                }

                //是否启动Intro播放
                showIntro();
            }

            //仅在编辑某组内时，才进行以下处理
            if (MainFrag2.getInstance().isAdded())
            {
                // MainFrag2 reloads when it shows all groups (m_devNode null) or when the new
                // node's parent is the group on screen.
                if (m_devNode == null || devNode.getParentNode() == m_devNode)
                {
                    //Group Changed获取顺带进行Sort操作
                    MainFrag2.getInstance().onGroupChanged();
                }
            }
        }

        @Override
        public void onLeave(DeviceNode devNode)
        {
            //若是组
            if (devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP)
            {
                int pos;

                //移除过程须要同步
                synchronized (m_group)
                {
                    // indexOf is read before removal so that the matching row, pos plus 2, can be
                    // removed from m_data. Example: removing m_group[1] removes row 3; a highlight
                    // at row 4 moves to 3, and one at row 2 stays.
                    pos = m_group.indexOf(devNode);
                    m_group.remove(devNode);
                }

                synchronized (m_data)
                {
                    m_data.remove(pos + 2);
                    notifyItemRemoved(m_adapter, pos + 2);
                    // The selected row moves up with the rows after the removed one.
                    if (m_popupPos > pos + 2)
                    {
                        m_popupPos--;
                    }
                }

                //仅在编辑某组内时，才进行以下处理
                if (MainFrag2.getInstance().isAdded())
                {
                    //若组被删除
                    if (devNode == m_devNode)
                    {
                        // Removing the group on screen returns the page to row 0, all groups:
                        // m_devNode is cleared, the title is reset through m_h, and the menu is
                        // rebuilt, which brings back the add menu.
                        m_popupPos = 0;
                        m_devNode = null;

                        //Group Changed获取顺带进行Sort操作
                        MainFrag2.getInstance().onGroupChanged();

                        m_h.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    m_title.setText(R.string.main_frag2_title);
                                }
                                catch (RuntimeException ex)
                                {
                                }
                            }
                        });

                        invalidateOptionsMenu();
                    }
                }
            }
            else
            {
                // For a non-group node, the scene list redraws, and MainFrag2 reloads when all
                // groups are shown or when the node belonged to the group on screen.
                if (MainFrag1.getInstance().isAdded())
                {
                    //因为不能准确地确保所有的场景均显示在界面内，所以该方法不保可靠，因为没有考虑列表是否滚动到位的问题
                    notifyDataSetChanged(MainFrag1.getInstance().getAdapter());
                }

                if (MainFrag2.getInstance().isAdded())
                {
                    if (m_devNode == null || devNode.getParentNode() == m_devNode)
                    {
                        //Group Changed获取顺带进行Sort操作
                        MainFrag2.getInstance().onGroupChanged();
                    }
                }
            }
        }

        @Override
        public void onChange(DeviceNode devNode)
        {
            //更新过程须要同步
            synchronized (m_group)
            {
                // The whole update holds the m_group lock because pos is looked up there and then
                // used to index m_data.
                if (devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP)
                {
                    // A renamed group updates its popup row at pos plus 2 and, if it is the group
                    // on screen, also the title through m_h.
                    int pos = m_group.indexOf(devNode);

                    // The unassigned group is last in m_group but has no popup row.
                    if (pos >= 0 && devNode != m_devNodeUND)
                    {
                        //更新组名称
                        m_data.get(pos + 2).name = devNode.getShowName();
                        notifyDataSetChanged(m_adapter);

                        //仅在编辑某组内时，才进行以下处理
                        if (MainFrag2.getInstance().isAdded())
                        {
                            if (devNode == m_devNode)
                            {
                                m_h.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            m_title.setText(devNode.getShowName());
                                        }
                                        catch (RuntimeException ex)
                                        {
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
                else
                {
                    if (MainFrag1.getInstance().isAdded())
                    {
                        notifyDataSetChanged(MainFrag1.getInstance().getAdapter());
                    }

                    // If a device changed its parent while a single group is shown, the list is
                    // reloaded so the device can enter or leave the view; otherwise a redraw and a
                    // re-sort are enough.
                    if (MainFrag2.getInstance().isAdded())
                    {
                        //当前设备所属组是否改变
                        //并且保证当前不是第一项为当前分组
                        if (devNode.isParentChanged() && m_devNode != null)
                        {
                            MainFrag2.getInstance().onGroupChanged();
                        }
                        else
                        {
                            //刷新设备列表
                            notifyDataSetChanged(MainFrag2.getInstance().getAdapter());

                            //调整位置
                            MainFrag2.getInstance().onSort();
                        }
                    }

                    //只更新Tag域，不更新设备的Icon，否则更重了
                    if (m_pageCurr == 5)
                    {
                        // The tag field refresh happens only on the device page, the only page
                        // that shows it.
                        MainFrag2.getInstance().onStateChanged();
                    }
                }
            }
        }
    };

    /**
     * Mirrors scene registration into m_sceneNodes, the list MainFrag1's adapter shows. A new
     * scene is appended, so it is announced at the last index before onSort reorders the list.
     */
    DeviceMgr.OnSceneListener m_sceneListener = new DeviceMgr.OnSceneListener() {
        @Override
        public void onEnter(SceneNode sceneNode)
        {
            synchronized (m_sceneNodes)
            {
                m_sceneNodes.add(sceneNode);
                notifyItemInserted(MainFrag1.getInstance().getAdapter(), m_sceneNodes.size() - 1);

                //调整场景位置
                MainFrag1.getInstance().onSort();

                // The empty view is switched only when the count goes from 0 to 1 here, and from 1
                // to 0 in onLeave.
                if (m_sceneNodes.size() == 1)
                {
                    MainFrag1.getInstance().onEmptyView();
                }
            }
        }

        @Override
        public void onLeave(SceneNode sceneNode)
        {
            synchronized (m_sceneNodes)
            {
                // The index is read before removal so the adapter is told which position
                // disappeared.
                int pos = m_sceneNodes.indexOf(sceneNode);

                m_sceneNodes.remove(sceneNode);
                notifyItemRemoved(MainFrag1.getInstance().getAdapter(), pos);

                if (m_sceneNodes.size() == 0)
                {
                    MainFrag1.getInstance().onEmptyView();
                }
            }
        }

        @Override
        public void onChange(SceneNode sceneNode)
        {
            // Any scene change redraws the whole scene list.
            notifyDataSetChanged(MainFrag1.getInstance().getAdapter());
        }
    };

    /**
     * Builds the group picker popup once. m_adapter wraps m_data itself, so the listeners only
     * edit m_data and send notifications.
     */
    private void initPopupWin()
    {
        //宽度取屏幕宽度的一半
        int nWidth = getWindowManager().getDefaultDisplay().getWidth() / 2;

        View contentView = getLayoutInflater().inflate(R.layout.main_popup, null);

        // The popup width is half the default display width, for example 540 pixels on a
        // 1080-pixel screen. The popup is focusable and gets a transparent background drawable so
        // that a touch outside closes it.
        m_popupWin = new PopupWindow(contentView, nWidth, WindowManager.LayoutParams.WRAP_CONTENT, true);
        m_popupWin.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Closing the popup puts the down arrow back on the title; showPopupWin swaps in the up
        // arrow while the popup is open.
        m_popupWin.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            @Override
            public void onDismiss()
            {
                //给Drawable精确的大小，并添加到Title末尾
                Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.mipmap.ic_tbar_arrow_bottom));
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor("#7FFFFFFF")));
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                m_title.setCompoundDrawables(null, null, drawable, null);
            }
        });

        m_adapter = new BaseRecyclerAdapter<ListItem>(m_ctx, m_data)
        {
            @Override
            public int getItemLayoutId(int viewType)
            {
                // View type 1 uses the divider layout; any other type uses the normal row.
                return viewType == 1 ? R.layout.main_popup_item_divide : R.layout.main_popup_item;
            }

            @Override
            public void bindData(RecyclerViewHolder holder, int position)
            {

                ListItem item = null;

                try
                {
                    // A position past the end of m_data leaves the holder unbound instead of
                    // throwing.
                    item = m_data.get(position);
                }
                catch (IndexOutOfBoundsException e)
                {
                    return;
                }

                holder.setText(R.id.tv1, item.name);

                // Only the m_popupPos row gets the highlight background. Every other row is reset
                // to transparent because holders are reused.
                if (position == m_popupPos)
                {
                    holder.getView(R.id.layout).setBackgroundResource(R.color.background);
                }
                else
                {
                    holder.getView(R.id.layout).setBackgroundResource(R.color.transparent);
                }
            }
        };

        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManagerEx(contentView.getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(m_adapter);
        recyclerView.setVerticalScrollBarEnabled(false);
        recyclerView.setHorizontalScrollBarEnabled(false);
        recyclerView.addOnItemTouchListener(new OnItemTouchListener(recyclerView)
        {
            // Clicking the highlighted row or the heading at row 1 does nothing. Row 0 selects all
            // groups, with m_devNode set to null; row n of 2 or more selects m_group[n − 2], so
            // row 3 selects m_group[1].
            @Override
            public void onItemClick(RecyclerView.ViewHolder holder, int position)
            {
                //Label和重复的不会进行响应
                if (position == m_popupPos || position == 1)
                {
                    return;
                }

                m_title.setText(m_data.get(position).name);
                m_popupWin.dismiss();

                m_popupPos = position;
                m_adapter.notifyDataSetChanged();

                if (position != 0)
                {
                    m_devNode = m_group.get(position - 2);
                }
                else
                {
                    m_devNode = null;
                }

                //Group Changed获取顺带进行Sort操作
                MainFrag2.getInstance().onGroupChanged();

                // Rebuilding the menu swaps between the add menu and the detail menu to match the
                // new m_devNode.
                invalidateOptionsMenu();

                // The remaining device-page guides point at the detail menu, which exists only
                // while a group is selected.
                if (m_devNode != null)
                {
                    showIntro();
                }
            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder holder, int position)
            {

            }
        });
    }

    private void showPopupWin(View view)
    {
        // x centres the popup under the clicked view: (view width − popup width) / 2. For example,
        // a 300-pixel title with a 540-pixel popup gives −120. The y offset of −20 lifts the popup
        // 20 pixels toward the title.
        int x = (view.getWidth() - m_popupWin.getWidth()) / 2;
        m_popupWin.showAsDropDown(m_title, x, -20);

        //给Drawable精确的大小，并添加到Title末尾
        Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.mipmap.ic_tbar_arrow_top));
        DrawableCompat.setTintList(drawable, ColorStateList.valueOf(Color.parseColor("#7FFFFFFF")));
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        m_title.setCompoundDrawables(null, null, drawable, null);
    }









    ////////////////////////////////////////////////////////
    //新手智能引导窗体
    ////////////////////////////////////////////////////////

    //智能引导窗体现在是否处于显示态
    private boolean m_bIsIntroShowing = false;

    //智能引导窗体的数据管理器
    private PreferencesManager m_preferMgr;

    ////////////////////////////////////////////////////////
    //智能引导实现
    ////////////////////////////////////////////////////////
    protected synchronized void showIntro()
    {
        // The synchronized method and m_bIsIntroShowing allow only one guide at a time, and
        // onUserClicked clears the flag. Each call shows at most the first guide that m_preferMgr
        // has not yet recorded for the current state, then returns.
        if (m_bIsIntroShowing)
        {
            return;
        }

        //以下逻辑只应该正向执行和结束，因为“跳过”会弹到该函数，再继续往下就可以了
        //为此，后者若满足条件，应该进行额外的跳出操作，弹出下一个智能引导窗体操作

        //记录要不要跳出
        final AtomicBoolean bHasNext = new AtomicBoolean(false);

        //该回调的用于判断，若弹出了智能引导框，如果后面还有，弹出下一个框体
        MaterialIntroListener materialIntroListener = new MaterialIntroListener()
        {
            @Override
            public void onUserClicked(String materialIntroViewId)
            {
                //若面前的智能引导框消失了，则应该允许下一个
                m_bIsIntroShowing = false;

                // Only steps that set bHasNext, those with a follow-up on the same screen, lead
                // straight to the next guide when dismissed. Other steps wait for the next
                // trigger: resume, drawer close, menu visibility, sheet close or a group arriving.
                if (bHasNext.get())
                {
                    showIntro();
                }
            }
        };

        //判断之前是否显示，弹出侧滑栏。同时，侧滑栏在手动关闭时，重新开始智能引导的运行(其中因子为上次中断的地方开始)
        if (m_preferMgr.isDisplayed(IntroConfig.INTRO_SLIDE) == false)
        {
            //弹出Intro框
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            // The drawer-button guide comes first on either page. The button is read from
            // Toolbar's private mNavButtonView field by reflection, and if the field is missing
            // nothing is shown. The method returns either way, so page guides wait until this one
            // is recorded.
            try
            {
                Field field = Toolbar.class.getDeclaredField("mNavButtonView");
                field.setAccessible(true);

                m_bIsIntroShowing = true;

                View showView = (View) field.get(toolbar);
                IntroConfig.showIntro4TBar(this, showView, R.string.intro_slide, IntroConfig.INTRO_SLIDE, materialIntroListener);
            }
            catch (NoSuchFieldException e) {}
            catch (IllegalAccessException e) {}

            return;
        }

        //判断之前是否显示，弹出添加场景。
        if (m_pageCurr == 4)
        {
            // The scene add guide targets the first child of the toolbar's menu view, read from
            // the private mMenuView field; a null menu view skips this call.
            if (m_preferMgr.isDisplayed(IntroConfig.INTRO_SCENE_ADD) == false)
            {
                //弹出Intro框
                try
                {
                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    Field field = Toolbar.class.getDeclaredField("mMenuView");
                    field.setAccessible(true);
                    ActionMenuView menuView = (ActionMenuView) field.get(toolbar);

                    if (menuView != null)
                    {
                        m_bIsIntroShowing = true;
                        IntroConfig.showIntro4TBar(this, menuView.getChildAt(0), R.string.intro_scene_add, IntroConfig.INTRO_SCENE_ADD, materialIntroListener);
                    }
                }
                catch (NoSuchFieldException e) {}
                catch (IllegalAccessException e) {}

                return;
            }

            //是否有场景进行显示
            if (m_sceneNodes.size() <= 0)
            {
                // Without any scene there is no item to point at, so the item guides wait.
                return;
            }

            //判断之前是已否显示，弹出场景切换
            if (m_preferMgr.isDisplayed(IntroConfig.INTRO_SCENE_SWITCH) == false || m_preferMgr.isDisplayed(IntroConfig.INTRO_SCENE_DETAIL) == false || m_preferMgr.isDisplayed(IntroConfig.INTRO_SCENE_DELETE) == false)
            {
                //弹出这个的前提是，适配器已经刷新
                View contentView = MainFrag1.getInstance().getContentView();

                // The item guides need MainFrag1's view and list to be laid out; if they are
                // missing, the sequence waits for a later call.
                if (contentView == null)
                {
                    return;
                }

                //获取列表
                RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);

                if (recyclerView == null)
                {
                    return;
                }

                //获取选中的那一项(第一个可见项)
                View itemView = null;
                Rect rect = new Rect();

                synchronized (m_sceneNodes)
                {
                    // The target is the first child whose local visible rectangle starts at 0,0,
                    // meaning it is visible and not clipped at the top or left. Children that are
                    // off screen or partly scrolled away are skipped, and if none qualifies the
                    // guides wait.
                    for (int i = 0; i < recyclerView.getChildCount(); i++)
                    {
                        //注意recyclerView还可以获取不可见项，所以要进行判断
                        //是否可见
                        if (recyclerView.getChildAt(i).getLocalVisibleRect(rect) == false)
                        {
                            continue;
                        }

                        //是否是第一项可见
                        if (rect.left != 0 || rect.top != 0)
                        {
                            continue;
                        }

                        itemView = recyclerView.getChildAt(i);
                        break;
                    }
                }

                if (itemView == null)
                {
                    return;
                }

                //第一项场景切换
                if (m_preferMgr.isDisplayed(IntroConfig.INTRO_SCENE_SWITCH) == false)
                {
                    // switch, detail and delete point at parts of the same item. The first two set
                    // bHasNext so each dismissal brings up the next; delete is last and sets
                    // nothing.
                    bHasNext.set(true);
                    m_bIsIntroShowing = true;

                    View switchView = itemView.findViewById(R.id.iv1);
                    IntroConfig.showIntro4Item(this, switchView, R.string.intro_scene_switch, IntroConfig.INTRO_SCENE_SWITCH, materialIntroListener);
                    return;
                }

                //第一项场景详情
                if (m_preferMgr.isDisplayed(IntroConfig.INTRO_SCENE_DETAIL) == false)
                {
                    bHasNext.set(true);
                    m_bIsIntroShowing = true;

                    View detailView = itemView.findViewById(R.id.view1);
                    IntroConfig.showIntro4Item(this, detailView, R.string.intro_scene_detail, IntroConfig.INTRO_SCENE_DETAIL, materialIntroListener);
                    return;
                }

                //第一项场景删除
                if (m_preferMgr.isDisplayed(IntroConfig.INTRO_SCENE_DELETE) == false)
                {
                    m_bIsIntroShowing = true;
                    IntroConfig.showIntro4Item(this, itemView, R.string.intro_scene_delete, IntroConfig.INTRO_SCENE_DELETE, materialIntroListener);
                    return;
                }
            }
        }
        else if (m_pageCurr == 5)
        {
            //判断之前是否显示，弹出添加设备/组
            if (m_preferMgr.isDisplayed(IntroConfig.INTRO_DEVICE_ADD) == false)
            {
                //弹出Intro框
                try
                {
                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                    Field field = Toolbar.class.getDeclaredField("mMenuView");
                    field.setAccessible(true);
                    ActionMenuView menuView = (ActionMenuView) field.get(toolbar);

                    if (menuView != null)
                    {
                        m_bIsIntroShowing = true;
                        View showView = menuView.getChildAt(0);

                        // With a group selected the detail menu is shown, and its second child is
                        // targeted for the add guide; otherwise the guide uses the first child of
                        // the add menu.
                        if (m_devNode != null)
                        {
                            showView = menuView.getChildAt(1);
                        }
                        IntroConfig.showIntro4TBar(this, showView, R.string.intro_device_add, IntroConfig.INTRO_DEVICE_ADD, materialIntroListener);
                    }
                }
                catch (NoSuchFieldException e) {}
                catch (IllegalAccessException e) {}

                return;
            }

            //判断是否有组可供显示
            if (m_group.size() <= 0)
            {
                // The title guide needs m_group to hold at least one entry.
                return;
            }

            //判断之前是否显示，选择组切换。
            if (m_preferMgr.isDisplayed(IntroConfig.INTRO_DEVICE_TITLE) == false)
            {
                //判断之前是否显示，弹出选择组
                if (m_devNode != null)
                {
                    // The title guide chains straight on to the detail guide only when a group is
                    // selected, because the detail guide targets the detail menu.
                    bHasNext.set(true);
                }

                m_bIsIntroShowing = true;
                IntroConfig.showIntro4TBar(this, m_title, R.string.intro_device_title, IntroConfig.INTRO_DEVICE_TITLE, materialIntroListener);
                return;
            }
            else if (m_devNode != null)
            {
                //判断之前是否显示，组详情
                if (m_preferMgr.isDisplayed(IntroConfig.INTRO_DEVICE_DETAIL) == false)
                {
                    //弹出Intro框
                    try
                    {
                        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                        Field field = Toolbar.class.getDeclaredField("mMenuView");
                        field.setAccessible(true);
                        ActionMenuView menuView = (ActionMenuView) field.get(toolbar);

                        if (menuView != null)
                        {
                            // The detail guide points at the first child of the detail menu.
                            m_bIsIntroShowing = true;
                            View showView = menuView.getChildAt(0);
                            IntroConfig.showIntro4TBar(this, showView, R.string.intro_device_detail, IntroConfig.INTRO_DEVICE_DETAIL, materialIntroListener);
                        }
                    }
                    catch (NoSuchFieldException e) {}
                    catch (IllegalAccessException e) {}

                    return;
                }
            }
        }
    }
}
