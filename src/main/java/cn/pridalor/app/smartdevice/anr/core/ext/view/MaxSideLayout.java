/*
 * FrameLayout that caps its own measured width and height at limits fixed during construction. For
 * each side, the cap is a ratio times the default display's size in that direction. If a positive
 * explicit size attribute is given, the cap is the smaller of that size and the ratio result. The
 * attribute values are read first and then combined in init. onMeasure shrinks each incoming
 * MeasureSpec size to its cap, keeps the mode, and lets FrameLayout measure with the result.
 */
package cn.pridalor.app.smartdevice.anr.core.ext.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

import cn.pridalor.app.smartdevice.anr.R;

/**
 * @brief 带有最大宽高的 Layout
 * @details 方便创建一个根据屏幕宽高按比例进行变化的 Layout。
 */
public class MaxSideLayout extends FrameLayout {
    /**
     * Fraction of the display side used when no ratio attribute is set. For example, 0.6 of a
     * 1080-pixel width gives a 648-pixel cap.
     */
    private static final float DEFAULT_MAX_RADIO = 0.6f;
    /**
     * A size of 0, or any non-positive value, means no explicit size, so init falls back to the
     * ratio alone.
     */
    private static final float DEFAULT_MAX_DIMEN = 0.0f;

    private float m_maxHeightRadio = DEFAULT_MAX_RADIO;
    private float m_maxHeight = DEFAULT_MAX_DIMEN;
    private float m_maxWidthRadio = DEFAULT_MAX_RADIO;
    private float m_maxWidth = DEFAULT_MAX_DIMEN;

    /**
     * Without attributes, each cap is 0.6 of the matching display side.
     */
    public MaxSideLayout(Context context) {
        super(context);

        init(context);
    }

    public MaxSideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes must be read before init, because init combines the ratios and sizes read
        // here.
        initAttrs(context, attrs);
        init(context);
    }

    public MaxSideLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initAttrs(context, attrs);
        init(context);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MaxSideLayout);

        int attr;
        // getIndexCount covers only the attributes actually given, so unset ones keep their
        // defaults.
        for ( int i = 0; i < ta.getIndexCount(); ++i ) {
            attr = ta.getIndex(i);

            // 属性在 R.styleable.MaxSideLayout 中的下标
            if ( attr == R.styleable.MaxSideLayout_maxHeightRadio ) {
                m_maxHeightRadio = ta.getFloat(attr, DEFAULT_MAX_RADIO);
            } else if ( attr == R.styleable.MaxSideLayout_maxHeightSize ) {
                m_maxHeight = ta.getDimension(attr, DEFAULT_MAX_DIMEN);
            } else if ( attr == R.styleable.MaxSideLayout_maxWidthRadio ) {
                m_maxWidthRadio = ta.getFloat(attr, DEFAULT_MAX_RADIO);
            } else if ( attr == R.styleable.MaxSideLayout_maxWidthSize ) {
                m_maxWidth = ta.getDimension(attr, DEFAULT_MAX_DIMEN);
            }
        }

        // Hands the TypedArray back to the framework; ta must not be used after this call.
        ta.recycle();
    }

    private void init(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The display size is read once here, and onMeasure only uses the stored caps.
        float radioHeightSize = m_maxHeightRadio * wm.getDefaultDisplay().getHeight();
        float radioWidthSize = m_maxWidthRadio * wm.getDefaultDisplay().getWidth();

        // Example: a display height of 1920 with ratio 0.6 gives 1152. A maxHeightSize of 800 then
        // yields min(800, 1152) = 800, while no size yields 1152.
        if ( m_maxHeight <= 0 ) {
            m_maxHeight = radioHeightSize;
        } else {
            m_maxHeight = Math.min(m_maxHeight, radioHeightSize);
        }

        if ( m_maxWidth <= 0 ) {
            m_maxWidth = radioWidthSize;
        } else {
            m_maxWidth = Math.min(m_maxWidth, radioWidthSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The clamp applies in every mode, even EXACTLY: a parent's exact 1500 with a 1152 cap
        // becomes an exact 1152. The float cap is truncated by the cast, and the original mode is
        // kept when the spec is rebuilt.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // calculate the max height of the view
        switch ( heightMode ) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.EXACTLY:
                if ( heightSize > m_maxHeight ) {
                    heightSize = (int)m_maxHeight;
                }
                break;
            default:
                break;
        }

        switch ( widthMode ) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.EXACTLY:
                if ( widthSize > m_maxWidth ) {
                    widthSize = (int)m_maxWidth;
                }
                break;
            default:
                break;
        }

        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, widthMode);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
