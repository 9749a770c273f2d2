package cn.pridalor.app.smartdevice.anr.core.ext.view.recyclerview.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

public class RecyclerViewHolder extends RecyclerView.ViewHolder {
    //! 当前项位置。
    private int m_itemPos;

    private Context m_ctx;

    //! view 容器。
    private SparseArray<View> m_views;

    public RecyclerViewHolder(Context context, View itemView) {
        super(itemView);

        m_ctx = context;
        m_views = new SparseArray<View>();
    }

    /**
     * 通过 view 的 id 来获取控件。
     * @param viewId view id
     * @return 控件对象
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T findViewById(int viewId) {
        // Each id is searched in the item view once per holder and served from the cache
        // afterwards.
        View view = m_views.get(viewId);
        if ( view == null ) {
            // 容器中没有，通过 root 进行查找。
            view = this.itemView.findViewById(viewId);
            // A missing id caches null, so it is searched again on the next call.
            m_views.put(viewId, view);
        }

        return (T) view;
    }

    /**
     * 保存视图位置
     * @param itemPos 视图位置
     */
    public void setItemPos(int itemPos) {
        m_itemPos = itemPos;
    }

    /**
     * 获取视图位置
     * @return 视图位置
     */
    public int getItemPos() {
        return m_itemPos;
    }

    /**
     * 获取一般 view
     * @param viewId view id
     * @return 对应控件的引用
     */
    public View getView(int viewId) {
        return findViewById(viewId);
    }

    /**
     * 获取 TextView
     * @param viewId text view id
     * @return 对应控件的引用
     */
    public TextView getTextView(int viewId) {
        // Typed getters cast the cached view. A view of another type throws ClassCastException,
        // and an absent id returns null.
        return (TextView) getView(viewId);
    }

    /**
     * 获取 Button
     * @param viewId button id
     * @return 对应控件的引用
     */
    public Button getButton(int viewId) {
        return (Button) getView(viewId);
    }

    /**
     * 获取 ImageView
     * @param viewId image view id
     * @return 对应控件的引用
     */
    public ImageView getImageView(int viewId) {
        return (ImageView) getView(viewId);
    }

    /**
     * 获取 ImageButton
     * @param viewId image button id
     * @return 对应控件的引用
     */
    public ImageButton getImageButton(int viewId) {
        return (ImageButton) getView(viewId);
    }

    /**
     * 获取 EditText
     * @param viewId edit id
     * @return 对应控件的引用
     */
    public EditText getEditText(int viewId) {
        return (EditText) getView(viewId);
    }

    /**
     * 获取 SeekBar
     * @param viewId seek bar id
     * @return 对应控件的引用
     */
    public SeekBar getSeekBar(int viewId) {
        return (SeekBar) getView(viewId);
    }

    /**
     * 获取 RadioButton
     * @param viewId radio button id
     * @return 对应控件的引用
     */
    public RadioButton getRadioButton(int viewId) {
        return (RadioButton) getView(viewId);
    }

    /**
     * 获取 CheckBox
     * @param viewId check box id
     * @return 对应控件的引用
     */
    public CheckBox getCheckBox(int viewId) {
        return (CheckBox) getView(viewId);
    }

    /**
     * 获取 Switch
     * @param viewId switch id
     * @return 对应控件的引用
     */
    public Switch getSwitch(int viewId) {
        return (Switch) getView(viewId);
    }

    /**
     * 获取 SwitchCompat
     * @param viewId switch id
     * @return 对应控件的引用
     */
    public SwitchCompat getSwitchCompat(int viewId) {
        return (SwitchCompat) getView(viewId);
    }

    /**
     * 给 TextView 设置字符串
     * @param viewId 需要设置的 view id
     * @param value 字符串
     */
    public RecyclerViewHolder setText(int viewId, String value) {
        // An absent id makes this throw NullPointerException. The same holds for the other
        // setters.
        getTextView(viewId).setText(value);

        // Returns this so several setters can be chained on one holder.
        return this;
    }

    /**
     * 给 TextView 设置字符串
     * @param viewId 需要设置的 view id
     * @param resId 字符串 id
     */
    public RecyclerViewHolder setText(int viewId, int resId) {
        getTextView(viewId).setText(resId);

        return this;
    }

    /**
     * 设置字体颜色
     * @param viewId 需要设置的 view id
     * @param resId 字体颜色 id
     */
    public RecyclerViewHolder setTextColor(int viewId, int resId) {
        // resId is a color resource id, not a color value. It is resolved through the holder's
        // context.
        getTextView(viewId).setTextColor(m_ctx.getResources().getColor(resId));

        return this;
    }

    /**
     * 通过 res id 给的 view 设置一个背景
     * @param viewId view 的 id
     * @param resId background res id
     * @return 本 holder
     */
    public RecyclerViewHolder setBackground(int viewId, int resId) {
        findViewById(viewId).setBackgroundResource(resId);

        return this;
    }

}
