/*
 * Fragment showing the host MainAct's scene list as a three-column grid, where each tile shows the
 * scene name, child count and a type icon tinted by its effective state. Its list is the same
 * object as MainAct.m_sceneNodes, so onSort and onEmptyView act on data that MainAct owns. A tap
 * on the icon toggles the scene on the cached thread pool, and a tap on view1 opens
 * SceneDetailAct. A long press on either asks for confirmation and then deletes the scene. The
 * loading dialog shown in onCreateView stays up until the first background sort ends, after which
 * MainAct.showIntro is posted.
 */
package cn.pridalor.app.smartdevice.anr.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.pridalor.app.smartdevice.anr.MainApp;
import cn.pridalor.app.smartdevice.anr.R;
import cn.pridalor.app.smartdevice.anr.core.ext.act.BottomSheetDialogEx;
import cn.pridalor.app.smartdevice.anr.core.ext.act.FragEx;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.BaseRecyclerAdapter;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter.RecyclerViewHolder;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.decoration.GridSpaceItemDecoration;
import cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.manager.StaggeredGridLayoutManagerEx;
import cn.pridalor.app.smartdevice.anr.logic.driver.share.ShareDriver;
import cn.pridalor.app.smartdevice.anr.logic.manager.device.DeviceSortHelper;
import cn.pridalor.app.smartdevice.anr.logic.manager.scene.SceneNode;
import cn.pridalor.app.smartdevice.anr.view.scene.SceneCreateAct;
import cn.pridalor.app.smartdevice.anr.view.scene.SceneDetailAct;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainFrag1 extends FragEx {
    /**
     * Created lazily by getInstance and returned for every later call.
     */
    private static MainFrag1          m_instance;

    private View                        m_contentView;
    private View                        m_emptyView;
    private AppCompatTextView           m_emptyTips;
    /**
     * Holds the same list reference as MainAct.m_sceneNodes; onSort locks on it while sorting.
     */
    private ArrayList<SceneNode>    m_data;
    private BaseRecyclerAdapter<SceneNode>    m_adapter;

    protected static MainFrag1 getInstance() {
        if (m_instance == null) m_instance = new MainFrag1();
        return m_instance;
    }

    protected View getContentView() {
        return m_contentView;
    }

    /**
     * Synchronized on the fragment, like onSort and onEmptyView, so callers wait while a sort or
     * empty-view update holds the monitor.
     */
    protected synchronized BaseRecyclerAdapter getAdapter() {
        return m_adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hidden only after the background sort started from initRecyclerView completes.
        showWorkingDlg(R.string.cmn_workingDlg_loading);

        //加载内容布局
        m_contentView = inflater
                .inflate(R.layout.main_content, container, false);
        m_emptyView = m_contentView.findViewById(R.id.emptyView);
        m_emptyTips = (AppCompatTextView) m_contentView.findViewById(R.id.emptyTips);
        m_emptyTips.setText(R.string.main_frag1_widget_emptyTips);
        // A tap on the empty placeholder opens scene creation.
        m_emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SceneCreateAct.class));
            }
        });

        //初始化数据
        m_data = ((MainAct)getActivity()).m_sceneNodes;
        // Only hidden here when data already exists; later changes to the list are reflected
        // through onEmptyView.
        if (m_data.size() > 0) m_emptyView.setVisibility(View.GONE);

        //初始化界面
        initRecyclerView();

        //禁用下拉刷新
        SwipeRefreshLayout         swipeRefreshLayout;
        swipeRefreshLayout = (SwipeRefreshLayout) m_contentView
                .findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setEnabled(false);

        return m_contentView;
    }

    private void initRecyclerView() {
        m_adapter = new BaseRecyclerAdapter<SceneNode>(getActivity(), m_data) {
            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.main_frag1_item;
            }

            @Override
            public void bindData(final RecyclerViewHolder holder, int position) {
                SceneNode        sceneNode;

                // The list can shrink between notify and bind, so an out-of-range position leaves
                // the row unbound.
                try {
                    sceneNode = m_data.get(position);
                } catch(IndexOutOfBoundsException e) {
                    return;
                }

                int childCount = sceneNode.getDevice().getChildCount();
                // Rows with no children or an offline scene get a light grey background, other
                // rows white.
                if (childCount == 0 || !sceneNode.isOnline())
                {
                    holder.getView(R.id.layout).
                            setBackgroundColor(Color.rgb(249,249,249));
                }
                else
                {
                    holder.getView(R.id.layout)
                            .setBackgroundResource(R.color.white);
                }

                String      strShowName = sceneNode.getShowName();
                String      strChildNum = "";
                // Example: "Hall" with 2 children shows "Hall (2)"; with 0 it shows "Hall " since
                // the format always inserts the space.
                if (childCount > 0) strChildNum = "(" + childCount + ")";
                holder.setText(R.id.tv1, String.format("%s %s", strShowName, strChildNum));
                //设置图片资源 start
                int                       nIcon;
                switch (sceneNode.getType()) {
                    case GO_OUT:    nIcon = R.mipmap.ic_scene_goout;   break;
                    case GO_HOME:   nIcon = R.mipmap.ic_scene_gohome;  break;
                    case REST:      nIcon = R.mipmap.ic_scene_rest;    break;
                    case VISITOR:   nIcon = R.mipmap.ic_scene_visitor; break;
                    default:
                        // Scene types without their own icon use the sun icon when a sunrise value
                        // is set, else the custom icon.
                        if (sceneNode.getSunrise() == null) {
                            nIcon = R.mipmap.ic_scene_custom;
                        } else {
                            nIcon = R.mipmap.ic_scene_sun;
                        }
                        break;
                }
                //设置图片资源 end
                //设置图标色
                boolean        bOn = sceneNode.getStatus();
                // The icon counts as on only when status is true, the device has children and
                // isMatch holds; otherwise it is tinted sceneColor0.
                if (sceneNode.getDevice().getChildCount() == 0) bOn = false;
                if (bOn && !sceneNode.isMatch())                bOn = false;

                int nColor = R.color.sceneColor0;
                if (bOn) {
                    // nCol is (row + column) % 3, shifting the colour by one per row: position 0
                    // gives 0 (sceneColor1), position 3 gives row 1, col 0, nCol 1 (sceneColor2),
                    // position 4 gives nCol 2 (sceneColor3).
                    int nRow = position / 3;
                    int nCol = (nRow + position % 3) % 3;

                    nColor = R.color.sceneColor1;
                    if      (nCol == 1) nColor = R.color.sceneColor2;
                    else if (nCol == 2) nColor = R.color.sceneColor3;
                }

                ImageView       iv1 = holder.getImageView(R.id.iv1);

                iv1.setImageResource(nIcon);

                // The drawable is mutated so the tint stays with this row, not with every row of the
                // same icon, and wrapped so the tint can be applied through the compat helper.
                Drawable temp = DrawableCompat.wrap(iv1.getDrawable().mutate());
                ColorStateList         colorStateList = ColorStateList.valueOf(MainFrag1.this.getResources().getColor(nColor));
                DrawableCompat.setTintList(temp, colorStateList);
                iv1.setImageDrawable(temp);
            }

            @Override
            public void bindListeners(final RecyclerViewHolder holder) {
                //设置点击描点位置响应
                holder.getImageView(R.id.iv1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Animation animation = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_in);
                        view.startAnimation(animation);
                        SceneNode        sceneNode;
                        try {
                            // The position is read at click time, so it follows the holder's
                            // current place rather than the one at bind time.
                            sceneNode = m_data.get(holder.getItemPos());
                        } catch (IndexOutOfBoundsException e) {
                            return;
                        }

                        // Scenes without children or offline only get a toast; no request is sent.
                        if (sceneNode.getChildCount() == 0)      showToast(R.string.scene_msg_childrenEmpty);
                        else if (!sceneNode.isOnline()) showToast(R.string.scene_msg_childrenOffline);
                        else {
                            showWorkingDlg(R.string.cmn_workingDlg_setting);
                            MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Recomputes the same effective state as bindData, so the
                                    // toggle starts from what the icon shows: a scene with status
                                    // true but not matching is shown off and gets setStatus(true).
                                    boolean        bOn = sceneNode.getStatus();
                                    if (sceneNode.getDevice().getChildCount() == 0) bOn = false;
                                    if (bOn && !sceneNode.isMatch())                bOn = false;
                                    boolean bIsSuccess = sceneNode.setStatus(!bOn);
                                    try {
                                        if (bIsSuccess) {
                                            // Success redraws the grid; failure only toasts. A
                                            // NullPointerException here is swallowed for when the
                                            // fragment's views are gone.
                                            MainFrag1.this.notifyDataSetChanged(m_adapter);
                                        } else {
                                            showToast(R.string.cmn_msg_settingFailure);
                                        }
                                        hideWorkingDlg();
                                    } catch (NullPointerException e) {
                                        //此时View已经销毁
                                    }
                                }
                            });

                        }
                    }
                });

                holder.getView(R.id.view1)
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SceneNode sceneNode = null;
                                try {
                                    sceneNode = m_data.get(holder
                                            .getItemPos());
                                } catch (IndexOutOfBoundsException e) {
                                    return;
                                }
                                ShareDriver shdv = MainApp.getLcc()
                                        .getShareDriver();
                                // The chosen scene reaches SceneDetailAct through ShareDriver's
                                // sceneNode holder, not the Intent; request code 18 is started on
                                // the activity, so the result goes to MainAct.
                                shdv.sceneNode.set(sceneNode);
                                getActivity().startActivityForResult(new Intent(
                                                getContext(),
                                                SceneDetailAct.class),
                                        18);
                            }
                        });

                // Returning true consumes the long press, so no click follows it; an out-of-range
                // position returns false instead.
                holder.getImageView(R.id.iv1).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            onItemDestroy(holder.getItemPos());
                            return true;
                        } catch (IndexOutOfBoundsException e) {

                        }
                        return false;
                    }
                });

                holder.getView(R.id.view1).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            onItemDestroy(holder.getItemPos());
                            return true;
                        } catch (IndexOutOfBoundsException e) {
                        }
                        return false;
                    }
                });

            }
        };

        // The 1dp spacing is converted to whole pixels for the grid decoration.
        final int nItemSpacing = getContext().getResources()
                .getDimensionPixelOffset(R.dimen.cmn_1dp);

        RecyclerView recyclerView = (RecyclerView) m_contentView
                .findViewById(R.id.recyclerView);
        // Three vertical columns, matching the position / 3 and position % 3 colour math in
        // bindData.
        recyclerView.setLayoutManager(
                new StaggeredGridLayoutManagerEx(3, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The decoration also receives m_data, the same list the adapter shows.
        recyclerView.addItemDecoration(new GridSpaceItemDecoration(getContext(), 3, nItemSpacing, false, m_data));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(m_adapter);
        // Posting defers the work until the RecyclerView's queue runs; the sort then runs on the
        // pool so the main thread is not blocked.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                MainApp.getLcc().getCachedThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        onSort();

                        try {
                            hideWorkingDlg();

                            // showIntro is posted through m_h rather than called on the pool
                            // thread; if getActivity() is null by then, the resulting
                            // RuntimeException is swallowed.
                            m_h.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ((MainAct) getActivity()).showIntro();
                                    }catch (RuntimeException e){

                                    }
                                }
                            });
                        } catch (NullPointerException e) {
                            //此时View已经销毁
                        }
                    }
                });
            }
        });
    }

    private void onItemDestroy(final int position) {
        // An out-of-range position throws here, before any dialog is built, and the long-click
        // handlers catch it.
        final SceneNode        sceneNode = m_data.get(position);
        String          strMsg;
        strMsg = getContext().getResources()
                .getString(R.string.main_frag1_msg_deleteSceneQuestion);
        strMsg = String.format(strMsg, sceneNode.getShowName());

        final BottomSheetDialogEx.Builder        builder;
        builder = new BottomSheetDialogEx.Builder(getContext());
        builder.setType(BottomSheetDialogEx.Builder.TYPE.CONFIRM);
        builder.setTitle(R.string.main_frag1_widget_deleteScene);
        builder.setMessage(strMsg);
        // Null listeners at build time; the real handlers are attached through getButton after
        // show().
        builder.setNegativeButton(R.string.cmn_dlg_btn_cancel, null);
        builder.setPositiveButton(R.string.cmn_dlg_btn_confirm, null);

        final BottomSheetDialogEx           dialog;
        dialog = builder.create();
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before the deletion starts on the pool; the outcome
                        // from deleteScene only chooses which toast is shown, and m_data is not
                        // edited here.
                        dialog.cancel();
                        showWorkingDlg(R.string.cmn_workingDlg_deleting);
                        MainApp.getLcc().getCachedThreadPool().execute(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        AtomicBoolean
                                                bIsSuccess = new AtomicBoolean(false);

                                        bIsSuccess.set(MainApp.getLcc()
                                                .getDeviceMgr()
                                                .deleteScene(sceneNode));

                                        try {
                                            if (bIsSuccess.get()) {
                                                showToast(R.string.main_frag1_msg_deleteSceneSuccess);
                                            } else {
                                                showToast(R.string.main_frag1_msg_deleteSceneFailure);
                                            }

                                            hideWorkingDlg();
                                        } catch (NullPointerException e) {
                                            //此时View已经销毁
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * 根据数据是否为空，切换空视图的显示
     */
    protected synchronized void onEmptyView() {
        try {
        // The visibility change runs later through m_h; a NullPointerException raised while
        // posting is swallowed.
        m_h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (m_emptyView != null) {
                        // Shows the placeholder for an empty list and hides it otherwise, then
                        // resets the tip text.
                        if (m_data.size() == 0) {
                            m_emptyView.setVisibility(View.VISIBLE);
                        } else {
                            m_emptyView.setVisibility(View.GONE);
                        }
                    }
                    if (m_emptyTips != null) {
                        m_emptyTips.setText(R.string.main_frag1_widget_emptyTips);
                    }
                } catch (RuntimeException e) {

                }
            }
        });
        } catch (NullPointerException e) {
            //此时View已经销毁
        }
    }

    /**
     * 对场景列表排序
     */
    protected synchronized void onSort() {
        try {
            // Holds both the fragment monitor and the list's lock while DeviceSortHelper reorders
            // m_data and updates the adapter; a NullPointerException, such as from a detached
            // activity, is swallowed.
            synchronized (m_data) {
                DeviceSortHelper.sortScene(getActivity(), m_adapter, m_data);
            }
        } catch (NullPointerException e) {
            //此时View已经销毁
        }
    }
}
