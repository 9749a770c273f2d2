/*
 * Bound service that moves toast, working-dialog and RecyclerView adapter updates onto the main
 * thread. A client binds, takes the UIServiceBinder, calls getService, and may then call the
 * public methods from any thread. Each method posts a Runnable to one main-looper Handler, so the
 * work runs on the main thread in the order it was posted. The posted tasks share the current
 * toast, a lazily created dialog and the latest dialog-show task. Any RuntimeException thrown
 * inside a posted task is swallowed. onDestroy clears every task that is still queued.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityStack;
import cn.pridalor.app.smartdevice.anr.core.ext.act.ProgressDialogEx;

/**
 * @brief UI 后台服务
 * @details 在主线程中弹出 Toast，处理等待框，刷新列表视图
 */
public class UIService extends Service {
    /**
     * Handler bound to the main looper. Every UI method posts through it, so work from any thread
     * runs on the main thread in posting order, and onDestroy clears its whole queue.
     */
    public Handler m_h = new Handler(Looper.getMainLooper());

    /**
     * The service itself, set in the constructor and used as the context for toasts.
     */
    private Context m_ctx = null;

    /**
     * Toast currently shown, kept so the next showToast or hideToast can cancel it. It is only
     * read and written inside posted runnables.
     */
    private Toast m_toast = null;
    /**
     * Working dialog, created on first show and reused until hideWorkingDlg drops it. When it is
     * null, the next show creates a new one on the activity then at the top of ActivityStack.
     */
    private ProgressDialogEx m_progDlg = null;
    /**
     * Runnable from the latest showWorkingDlg call, kept so hideWorkingDlg can remove it if it is
     * still waiting in the queue.
     */
    private Runnable m_progTask = null;

    public UIService() {
        super();

        m_ctx = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Passing null matches all callbacks and messages, so no pending toast, dialog or adapter
        // task runs after the service is destroyed.
        m_h.removeCallbacksAndMessages(null);

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder, but every binder's getService returns this same instance,
        // so all clients share the toast and dialog state.
        return new UIServiceBinder();
    }

    @Nullable
    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    //! 消息
    /**
     * 显示 Toast
     * @param text 消息字串
     */
    @NonNull
    public void showToast(final String text) {
        // Cancelling the previous toast first keeps at most one toast from this service on screen.
        // A newer message replaces the old one instead of waiting behind it.
        m_h.post(new Runnable(){
            @Override
            public void run() {
                try {
                    if ( m_toast != null ) {
                        m_toast.cancel();
                    }

                    m_toast = Toast.makeText(m_ctx, text, Toast.LENGTH_SHORT);
                    m_toast.show();
                } catch ( RuntimeException e ) {
                    // pass
                }
            }
        });
    }

    /**
     * 显示 Toast
     * @param resid 消息 id
     */
    @NonNull
    public void showToast(final int resid) {
        m_h.post(new Runnable(){
            @Override
            public void run() {
                try {
                    if ( m_toast != null ) {
                        m_toast.cancel();
                    }

                    m_toast = Toast.makeText(m_ctx, resid, Toast.LENGTH_SHORT);
                    m_toast.show();
                } catch ( RuntimeException e ) {
                    // pass
                }
            }
        });
    }

    public void hideToast() {
        m_h.post(new Runnable(){
            @Override
            public void run() {
                try {
                    if (m_toast != null) {
                        m_toast.cancel();

                        m_toast = null;
                    }
                } catch ( RuntimeException e ) {
                    // pass
                }
            }
        });
    }

    /**
     * 显示等待框
     * @param resid 文本串 id，若为0，则没有文本
     */
    public void showWorkingDlg(int resid) {
        // A resid of 0 maps to null text, so showWorkingDlg(0) shows the dialog with no message.
        // The string is resolved on the calling thread, before anything is posted.
        String text = null;
        if ( resid != 0 ) {
            text = getResources().getString(resid);
        }

        showWorkingDlg(text);
    }

    /**
     * 显示等待框
     * @param text 显示的消息字串
     */
    @NonNull
    public void showWorkingDlg(final String text) {
        // Stored before posting so that hideWorkingDlg can remove this task while it is still
        // queued.
        m_progTask = new Runnable(){
            @Override
            public void run() {
                try {
                    if ( m_progDlg == null ) {
                        // The dialog is attached to whichever activity is on top when the runnable
                        // runs, not when showWorkingDlg was called.
                        m_progDlg = ProgressDialogEx.create(ActivityStack.getTop(), false);
                    }

                    m_progDlg.setContent(text);
                    m_progDlg.show();
                } catch ( RuntimeException e ) {
                    // pass
                }
            }
        };
        m_h.post(m_progTask);
    }

    /**
     * 更新等待框内容
     * @param resid 文本串 id，若为0，则没有文本
     */
    public void updateWorkingDlg(int resid) {
        String text = null;
        if ( resid != 0 ) {
            text = getResources().getString(resid);
        }

        updateWorkingDlg(text);
    }

    /**
     * 更新等待框内容
     * @param text 对话框的文本串
     */
    @NonNull
    public void updateWorkingDlg(final String text) {
        // Only changes the text of an existing dialog. If no dialog has been created, or it was
        // hidden and dropped, the update does nothing and does not show a dialog.
        m_h.post(new Runnable(){
            @Override
            public void run() {
                try {
                    if ( m_progDlg != null ) {
                        m_progDlg.setContent(text);
                    }
                } catch ( RuntimeException e ) {
                    // pass
                }
            }
        });
    }

    /**
     * 判断等待框是否在显示状态
     * @return 是否在显示
     */
    public boolean isWorkingDlgShowing() {
        // Reads the field directly instead of posting, so a show that is still waiting in the
        // handler queue is reported as not showing.
        return ( m_progDlg == null ) ? false : m_progDlg.isShowing();
    }

    /**
     * 隐藏等待框
     */
    public void hideWorkingDlg() {
        m_h.post(new Runnable(){
            @Override
            public void run() {
                try {
                    // A visible dialog is cancelled; otherwise the latest show task is removed in
                    // case it is still queued. Either way the reference is cleared, so the next
                    // show builds a fresh dialog on the current top activity.
                    if ( m_progDlg != null && m_progDlg.isShowing() ) {
                        m_progDlg.cancel();
                        m_progDlg = null;
                    } else {
                        m_h.removeCallbacks(m_progTask);
                        m_progDlg = null;
                    }
                } catch ( RuntimeException e ) {
                    // pass
                }
            }
        });
    }

    //! 视图刷新
    /**
     * 更新列表数据
     * @param adapter 需要刷新的列表适配器
     */
    @NonNull
    public void notifyDataSetChanged(final RecyclerView.Adapter adapter) {
        m_h.post(new Runnable(){
            @Override
            public void run() {
                // A null adapter is ignored, and runtime exceptions from the adapter are swallowed
                // like those of the other posted tasks.
                if ( adapter != null  ) {
                    try {
                        adapter.notifyDataSetChanged();
                    } catch ( RuntimeException e ) {
                        // pass
                    }
                }
            }
        });
    }

    @NonNull
    public void notifyItemInserted(final RecyclerView.Adapter adapter, final int position) {
        // The position is captured at call time but applied later on the main thread, so it must
        // still match the adapter's data when the task runs.
        m_h.post(new Runnable(){
            @Override
            public void run() {
                if ( adapter != null  ) {
                    try {
                        adapter.notifyItemInserted(position);
                    } catch ( RuntimeException e ) {
                        // pass
                    }
                }
            }
        });
    }

    @NonNull
    public void notifyItemRangeInserted(final RecyclerView.Adapter adapter, final int position, final int count) {
        m_h.post(new Runnable(){
            @Override
            public void run() {
                if ( adapter != null  ) {
                    try {
                        adapter.notifyItemRangeInserted(position, count);
                    } catch ( RuntimeException e ) {
                        // pass
                    }
                }
            }
        });
    }

    @NonNull
    public void notifyItemRemoved(final RecyclerView.Adapter adapter, final int position) {
        m_h.post(new Runnable(){
            @Override
            public void run() {
                if ( adapter != null  ) {
                    try {
                        adapter.notifyItemRemoved(position);
                    } catch ( RuntimeException e ) {
                        // pass
                    }
                }
            }
        });
    }

    @NonNull
    public void notifyItemRangeRemoved(final RecyclerView.Adapter adapter, final int position, final int count) {
        m_h.post(new Runnable(){
            @Override
            public void run() {
                if ( adapter != null  ) {
                    try {
                        adapter.notifyItemRangeRemoved(position, count);
                    } catch ( RuntimeException e ) {
                        // pass
                    }
                }
            }
        });
    }

    @NonNull
    public void notifyItemMoved(final RecyclerView.Adapter adapter, final int from, final int to) {
        m_h.post(new Runnable(){
            @Override
            public void run() {
                if ( adapter != null  ) {
                    try {
                        adapter.notifyItemMoved(from, to);
                    } catch ( RuntimeException e ) {
                        // pass
                    }
                }
            }
        });
    }

    //! 服务绑定器
    public class UIServiceBinder extends Binder {
        public UIService getService() {
            // UIServiceBinder is an inner class, so it holds the enclosing service and hands it to
            // a bound client.
            return UIService.this;
        }
    }
}
