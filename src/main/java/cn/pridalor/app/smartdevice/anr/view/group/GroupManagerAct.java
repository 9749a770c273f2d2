/*
 * Lists device groups for management and keeps that list in step with the device manager. initData
 * copies every non-child node that has a parent into m_data and keeps the parentless node as the
 * ungrouped holder; each row shows a group's name and child count. m_listener tracks enter, leave
 * and change events from its registration in onCreate until onDestroy. Swiping a row removes it
 * and asks for confirmation: confirming deletes the group on a pool thread after moving its
 * children to the ungrouped node, and cancelling restores the row. The add menu opens a name
 * editor that validates the name and creates a group, and any delete or editor change makes back
 * return RESULT_OK.
 */
package cn.pridalor.app.smartdevice.anr.view.group;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoString;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.helper.SimpleItemTouchHelperCallback;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.listener.OnItemTouchListener;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.LinearLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceConstants;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceMgr;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceNode;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceSortHelper;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.XLDevice;
import cn.pridalor.app.smartdevice.anr.view.BaseAct;
import cn.pridalor.app.smartdevice.anr.view.guide.IntroConfig;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class GroupManagerAct
    extends BaseAct {

  /*** Data ***/
  private final ArrayList<DeviceNode> m_data = new ArrayList<>();
  /**
   * The parentless node found by initData. Children of a deleted group are moved under it, and a
   * delete counts as failed while it is null; if several parentless non-child nodes exist, the
   * last one iterated is kept.
   */
  private DeviceNode m_devNodeUND;
  /**
   * Set by a successful delete or by GroupEditorAct returning RESULT_OK; onBackPressed turns it
   * into this activity's own RESULT_OK.
   */
  private boolean m_bIsEdited = false;
  /**
   * Guards showIntro so only one intro is up at a time; the intro listener clears it when the user
   * clicks.
   */
  private boolean m_bIsIntroShowing = false;

  /*** Preferences ***/
  private PreferencesManager m_preferMgr;

  /*** Adapter ***/
  private BaseRecyclerAdapter<DeviceNode> m_adapter;

  /*** 其他 ***/
  DeviceMgr.OnDeviceListener m_listener = new DeviceMgr.OnDeviceListener() {
    // Only group nodes with a parent are appended, followed by a re-sort of indices 0..size-1; any
    // other node only redraws the list, which refreshes the child counts shown in rows.
    @Override
    public void onEnter(DeviceNode devNode) {
      if (devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP && devNode.getParentNode() != null) {
        // Takes the same m_data lock as the initial sort in initRecyclerView, so the insert and
        // the sort do not interleave with it.
        synchronized (m_data) {
          m_data.add(devNode);
          notifyItemInserted(m_adapter, m_data.size() - 1);

          DeviceSortHelper.sortGroup(GroupManagerAct.this, m_adapter, m_data, 0, m_data.size() - 1);
        } // end synchronized
      }
      else {
        notifyDataSetChanged(m_adapter);
      } // end else

      // The empty view is updated through m_h; a RuntimeException, such as a NullPointerException
      // from a missing view, is ignored.
      m_h.post(new Runnable() {
        @Override
        public void run() {
          try {
            if (m_data.size() > 0) {
              (GroupManagerAct.this.findViewById(R.id.emptyView)).setVisibility(View.GONE);
            } // end if
          }
          catch (RuntimeException e) {
          } // end catch
        } // end run()
      });
    } // end onEnter()

    @Override
    public void onLeave(DeviceNode devNode) {
      if (devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.GROUP && devNode.getParentNode() != null) {
        // remove relies on DeviceNode equality; a node that is not in the list leaves it
        // unchanged, and the list is redrawn either way.
        m_data.remove(devNode);
      } // end if

      notifyDataSetChanged(m_adapter);

      // Shows the empty placeholder again once the last group has left.
      m_h.post(new Runnable() {
        @Override
        public void run() {
          try {
            if (m_data.size() == 0) {
              (GroupManagerAct.this.findViewById(R.id.emptyView)).setVisibility(View.VISIBLE);
            } // end if
          }
          catch (RuntimeException e) {
          } // end catch
        } // end run()
      });
    } // end onLeave()

    @Override
    public void onChange(DeviceNode devNode) {
      notifyDataSetChanged(m_adapter);
    } // end onChange()
  };

  /*** 生命周期 ***/
  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Drops the listener registered in onCreate so device events stop reaching this list.
    MainApp.getLcc().getDeviceMgr().unregisterDeviceListener(m_listener);
  } // end onDestroy()

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.group_manager_act);

    AppCompatTextView tv = (AppCompatTextView) findViewById(R.id.title);
    tv.setText(R.string.groupManager_title);

    final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // Every menu visibility change retries showIntro, which returns at once while an intro is
    // showing.
    getSupportActionBar().addOnMenuVisibilityListener(new ActionBar.OnMenuVisibilityListener() {
      @Override
      public void onMenuVisibilityChanged(boolean isVisible) {
        showIntro();
      } // end onMenuVisibilityChanged()
    });
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      } // end onClick()
    });

    tv = (AppCompatTextView) findViewById(R.id.emptyTips);
    tv.setText(R.string.groupManager_widget_emptyTips);

    // Tapping the empty placeholder opens the same create-group dialog as the add menu item.
    View view = findViewById(R.id.emptyView);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onMenuCreateGroup();
      } // end onClick()
    });

    // initData fills m_data before the listener is registered and before initRecyclerView hands
    // that list to the adapter.
    initData();

    MainApp.getLcc().getDeviceMgr().registerDeviceListener(m_listener);

    initRecyclerView();

    // showIntro reads this field; its first call comes from the runnable posted in
    // initRecyclerView, which runs after onCreate has returned.
    m_preferMgr = new PreferencesManager(this);
  } // end onCreate()

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_add, menu);
    return true;
  } // end onCreateOptionsMenu()

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_add:
        onMenuCreateGroup();
        break;
    } // end switch

    // After handling the add item, control still falls through to the superclass, and its return
    // value is passed on.
    return super.onOptionsItemSelected(item);
  } // end onOptionsItemSelected()

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      // 17 is the request code used when a row click opens GroupEditorAct; on RESULT_OK the rows
      // are rebound to show the new names and child counts.
      case 17:
        if (resultCode == RESULT_OK) {
          m_bIsEdited = true;
          m_adapter.notifyDataSetChanged();
        } // end if
        break;
    } // end switch
  } // end onActivityResult()

  @Override
  public void onBackPressed() {
    // Without an edit the activity's default result, RESULT_CANCELED, is left in place.
    if (m_bIsEdited) {
      setResult(RESULT_OK);
    } // end if

    super.onBackPressed();
  } // end onBackPressed()

  /*** 方法 ***/
  private void initData() {
    // Rebuilds the list from scratch each time, so a repeated call does not duplicate rows.
    m_data.clear();

    Vector<DeviceNode> groupNodes = MainApp.getLcc().getDeviceMgr().getDeviceNodes();
    for (DeviceNode devNode: groupNodes) {
      // 子设备不做为组列表成员
      if (devNode.getType() == DeviceConstants.XL_DEVICE_TYPE.CHILD) {
        continue;
      } // end if

      // 无父节点的为未分组
      if (devNode.getParentNode() == null) {
        m_devNodeUND = devNode;
      }
      else {
        m_data.add(devNode);
      } // end else
    } // end for

    // Hides the placeholder only when at least one group was found; otherwise the layout's
    // visibility stays.
    if (m_data.size() > 0) {
      (GroupManagerAct.this.findViewById(R.id.emptyView)).setVisibility(View.GONE);
    } // end if
  } // end initData()

  private void initRecyclerView() {
    m_adapter = new BaseRecyclerAdapter<DeviceNode>(this, m_data) {
      @Override
      public int getItemLayoutId(int viewType) {
        return R.layout.cmn_item_next_drag;
      } // end getItemLayoutId()

      @Override
      public void bindData(RecyclerViewHolder holder, int position) {
        DeviceNode devNode;
        // A position past the end of m_data leaves the row unbound instead of throwing.
        try {
          devNode = m_data.get(position);
        }
        catch (IndexOutOfBoundsException e) {
          return;
        } // end try

        // For example, a group named Kitchen with 3 children is shown as Kitchen (3).
        String strName = String.format("%s (%s)", devNode.getShowName(), devNode.getChildCount());
        holder.setText(R.id.tv1, strName);
      } // end bindData()

      @Override
      public void onItemSwiped(final int position) {
        // The row leaves the list at once, and the dialog decides whether it comes back; position
        // and devGroup are captured for the restore and delete paths.
        final DeviceNode devGroup = remove(position);

        String strTitle = m_ctx.getResources().getString(R.string.groupDetail_item_deleteGroup);
        String strMsg = m_ctx.getResources().getString(R.string.groupManager_msg_deleteGroupQuestion);
        strMsg = String.format(strMsg, devGroup.getShowName());
        String strBtn1 = m_ctx.getResources().getString(R.string.cmn_dlg_btn_cancel);
        String strBtn2 = m_ctx.getResources().getString(R.string.cmn_dlg_btn_confirm);
        final BottomSheetDialogEx dialog = BottomSheetDialogEx.confirm(m_ctx, strTitle, strMsg, strBtn1, strBtn2);
        dialog.show();

        // Starts true so that a dismissal not caused by a button, such as tapping outside or
        // pressing back, restores the row in onDismiss. Each button clears it before cancel,
        // because cancel also triggers onDismiss, so the row is not added twice or re-added after
        // a delete.
        final AtomicBoolean bOutOfDialog = new AtomicBoolean(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            if (bOutOfDialog.get()) {
              add(position, devGroup);
            } // end if
          } // end onDismiss()
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            bOutOfDialog.set(false);
            dialog.cancel();
            add(position, devGroup);
          } // end onClick()
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            bOutOfDialog.set(false);
            dialog.cancel();
            // onItemDestroyGroup puts the row back only if the delete fails.
            onItemDestroyGroup(position, devGroup);
          } // end onClick()
        });
      } // end onItemSwiped()
    };

    // RecyclerView
    RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    recyclerView.setLayoutManager(new LinearLayoutManagerEx(m_ctx));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    recyclerView.setAdapter(m_adapter);
    // Posted so that the sort and the first intro attempt run after the recycler view is attached;
    // the sort holds the m_data lock.
    recyclerView.post(new Runnable() {
      @Override
      public void run() {
        synchronized (m_data) {
          DeviceSortHelper.sortGroup(GroupManagerAct.this, m_adapter, m_data, 0, m_data.size() - 1);
        } // end synchronized

        showIntro();
      } // end run()
    });

    // ItemTouchHelper
    SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(m_adapter);
    callback.setMoveSwipe(false, true);
    callback.setSwipeDirect(true, true);
    // A swipe on a row ends in onItemSwiped above.
    ItemTouchHelper helper = new ItemTouchHelper(callback);
    helper.attachToRecyclerView(recyclerView);

    // OnItemTouchListener
    recyclerView.addOnItemTouchListener(new OnItemTouchListener(recyclerView) {
      @Override
      public void onItemClick(RecyclerView.ViewHolder vh, int position) {
        ShareDriver shdv = MainApp.getLcc().getShareDriver();
        // The clicked group reaches GroupEditorAct through the shared driver's deviceNode holder,
        // not through the intent.
        shdv.deviceNode.set(m_data.get(position));
        startActivityForResult(new Intent(m_ctx, GroupEditorAct.class), 17);
      } // end onItemClick()

      @Override
      public void onItemLongClick(RecyclerView.ViewHolder vh, int position) {
      } // end onItemLongClick()
    });
  } // end initRecyclerView()

  /**
   * The builder gets null listeners. The real positive handler is set on the button after show and
   * calls dialog.cancel only once every check has passed.
   */
  private void onMenuCreateGroup() {
    BottomSheetDialogEx.Builder builder = new BottomSheetDialogEx.Builder(m_ctx);
    builder.setType(BottomSheetDialogEx.Builder.TYPE.EDITOR);
    builder.setTitle(R.string.groupManager_dlg_title_addGroup);
    builder.setPositiveButton(R.string.cmn_dlg_btn_confirm, null);
    builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);

    final BottomSheetDialogEx dialog = builder.create();
    dialog.show();

    // Emoji are filtered as they are typed, and the confirm handler checks for them again with
    // containsEmoji.
    InputFilter[] emojiFilter = new InputFilter[1];
    emojiFilter[0] = AlgoString.emojiFilter;
    dialog.getEditText().setFilters(emojiFilter);
    dialog.getEditText().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      } // end beforeTextChanged()

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        String strText = dialog.getEditText().getText().toString();
        // The limit is 20 characters or 21 bytes in the default charset, which is UTF-8 on
        // Android. When it is exceeded, the last character of the whole text is dropped, the
        // cursor moves to the end and a toast is shown. setText runs this watcher again until the
        // text fits: for example, eight 3-byte characters (24 bytes) are trimmed to seven (21
        // bytes).
        if (strText.getBytes().length > 21 || strText.length() > 20) {
          strText = strText.substring(0, strText.length() - 1);
          dialog.getEditText().setText(strText);
          Editable editable = dialog.getEditText().getText();
          Selection.setSelection(editable, editable.length());

          showToast(R.string.cmn_rename_msg_lengthIsInvalid);
        } // end if
      } // end onTextChanged()

      @Override
      public void afterTextChanged(Editable s) {
      } // end afterTextChanged()
    });
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The name is trimmed before the checks, so leading or trailing spaces do not count toward
        // the limit or set names apart.
        String strGroupName = dialog.getEditText().getText().toString().trim();
        if (AlgoString.containsEmoji(strGroupName)) {
          showToast(R.string.cmn_rename_msg_containsEmoji);
          return;
        } // end if

        if (AlgoString.isEmpty(strGroupName)) {
          showToast(R.string.cmn_rename_msg_isEmpty);
          return;
        } // end if

        int nLength = strGroupName.getBytes().length;
        // The same 20-character and 21-byte limit as the watcher, checked again on the trimmed
        // text.
        if (strGroupName.length() < 1 || nLength > 21 || strGroupName.length() > 20) {
          showToast(R.string.cmn_rename_msg_lengthIsInvalid);
          return;
        } // end if

        // 比对组名是否重复
        for (DeviceNode groupNode: m_data) {
          // Duplicates are matched without regard to case, first against existing groups and then
          // against the localized ungrouped label; for example, kitchen clashes with Kitchen.
          if (strGroupName.toLowerCase().equals(groupNode.getShowName().toLowerCase())) {
            showToast(R.string.cmn_rename_msg_used);
            return;
          } // end if
        } // end for

        // 比对未分组
        String strUND = getResources().getString(R.string.cmn_widget_undefinedGroup);
        if (strGroupName.toLowerCase().equals(strUND.toLowerCase())) {
          showToast(R.string.cmn_rename_msg_used);
          return;
        } // end if

        // The editor closes before the work starts, and the working dialog covers the background
        // creation.
        dialog.cancel();

        showWorkingDlg(R.string.cmn_workingDlg_creating);

        MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
          @Override
          public void run() {
            AtomicBoolean bIsSuccess = new AtomicBoolean(false);

            // Runs on the cached pool; nothing here adds the new group to m_data, which only grows
            // through m_listener's onEnter.
            XLDevice device = MainApp.getLcc().getDeviceMgr().createDevice(strGroupName);
            bIsSuccess.set(device != null);
            if (bIsSuccess.get()) {
              showToast(R.string.groupManager_msg_addGroupSuccess);
            }
            else {
              showToast(R.string.groupManager_msg_addGroupFailure);
            } // end else

            hideWorkingDlg();
          } // end run()
        });
      } // end onClick()
    });
    // Every close of the editor retries showIntro, so the delete intro can follow once a group
    // exists.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        showIntro();
      } // end onDismiss()
    });
  } // end onMenuCreateGroup()

  /**
   * On the cached pool, children are moved to m_devNodeUND before the delete call. Afterwards,
   * each child is either added to m_devNodeUND and recorded for sync on success, or pointed back
   * at devGroup on failure. When no ungrouped node exists, nothing is moved and the delete counts
   * as failed.
   */
  private void onItemDestroyGroup(final int position, final DeviceNode devGroup) {
    showWorkingDlg(R.string.cmn_workingDlg_deleting);

    MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        AtomicBoolean bIsSuccess = new AtomicBoolean(false);

        if (m_devNodeUND == null) {
          bIsSuccess.set(false);
        }
        else {
          Vector<DeviceNode> childNodes = devGroup.getChildren();
          for (DeviceNode devChild: childNodes) {
            devChild.setParentDevice(m_devNodeUND);
          } // end for

          bIsSuccess.set(MainApp.getLcc().getDeviceMgr().deleteDevice(devGroup));
        } // end else

        // Children are read again after deleteDevice, so this loop covers whatever devGroup still
        // lists at that moment.
        Vector<DeviceNode> childNodes = devGroup.getChildren();
        for (DeviceNode devChild: childNodes) {
          if (bIsSuccess.get()) {
            m_devNodeUND.addChild(devChild);

            // 将设备放置到未分组，并记录设备更新
            MainApp.getLcc().getDeviceMgr().getDeviceSyncHelper().recordDeviceUpdate(devChild.getDevice(), false, true, new ArrayList<>());
          }
          else {
            devChild.setParentDevice(devGroup);
          } // end else
        } // end for

        if (bIsSuccess.get()) {
          showToast(R.string.groupManager_msg_deleteGroupSuccess);
          // The swipe already removed the row, so success only marks the screen as edited for
          // onBackPressed.
          m_bIsEdited = true;
        }
        else {
          showToast(R.string.groupManager_msg_deleteGroupFailure);
          // The group is still there, so its swiped row is put back as a cancel does.
          m_h.post(new Runnable() {
            @Override
            public void run() {
              m_adapter.add(position, devGroup);
            } // end run()
          });
        } // end else

        hideWorkingDlg();
      } // end run()
    });
  } // end onItemDestroyGroup()

  /**
   * Synchronized on the activity, so calls from the menu, a dialog dismiss and the posted runnable
   * check and set m_bIsIntroShowing one at a time. The add-button intro comes first. Only once it
   * is recorded as shown does the delete intro follow, and only when at least one group exists.
   */
  private synchronized void showIntro() {
    if (m_bIsIntroShowing) {
      return;
    } // end if

    MaterialIntroListener listener = new MaterialIntroListener() {
      @Override
      public void onUserClicked(String materialIntroViewId) {
        m_bIsIntroShowing = false;
      } // end onUserClicked()
    };
    if (!m_preferMgr.isDisplayed(IntroConfig.INTRO_GROUP_ADD)) {
      try {
        // 通过反射取得 Toolbar 的菜单视图
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the field is missing or inaccessible, the exception is swallowed and no intro
        // appears; a null menu view also skips the intro without setting the flag.
        Field f = Toolbar.class.getDeclaredField("mMenuView");
        f.setAccessible(true);
        ActionMenuView actionMenuView = (ActionMenuView) f.get(toolbar);
        if (actionMenuView != null) {
          m_bIsIntroShowing = true;

          // Child 0 of the menu view is used as the anchor for the add intro.
          IntroConfig.showIntro4TBar(this, actionMenuView.getChildAt(0), R.string.intro_group_add, IntroConfig.INTRO_GROUP_ADD, listener);
        } // end if
      }
      catch (NoSuchFieldException | IllegalAccessException e) {
      } // end catch
    }
    else if (!m_preferMgr.isDisplayed(IntroConfig.INTRO_GROUP_DELETE) && m_data.size() > 0) {
      m_bIsIntroShowing = true;

      // Anchors the delete intro on the recycler view's first child, the topmost row on screen.
      IntroConfig.showIntro4Item(this, ((RecyclerView) findViewById(R.id.recyclerView)).getChildAt(0), R.string.intro_group_delete, IntroConfig.INTRO_GROUP_DELETE, listener);
    } // end else
  } // end showIntro()

} // end class GroupManagerAct
