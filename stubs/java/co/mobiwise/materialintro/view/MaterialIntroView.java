/*
 * Stand-in for the MaterialIntroView library (co.mobiwise.materialintro), which no registry serves:
 * only the members the app calls, written from its callers. Code-drawn, no resources of its own.
 */
package co.mobiwise.materialintro.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.prefs.PreferencesManager;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeColorType;
import co.mobiwise.materialintro.shape.ShapeType;

/**
 * A full-window overlay, added to the activity's decor view, that dims the screen, leaves a hole
 * with a ring around the target view and shows the info text above or below it. A tap anywhere
 * dismisses it (a tap inside the ring also clicks the target when performClick is set), and the
 * listener then gets the usage id. An idempotent intro is shown once per usage id: the id is
 * marked in {@link PreferencesManager} when it is shown, and an id already marked is not shown.
 */
public class MaterialIntroView extends FrameLayout {

    private static final long FADE_MILLIS = 300;
    private static final long DOT_PULSE_MILLIS = 600;
    private static final int DOT_PULSES = 3;

    private final Activity m_activity;
    private final TextView m_tvInfo;
    private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path m_path = new Path();
    private final RectF m_rcFocus = new RectF();
    private final int[] m_nLocTarget = new int[2];
    private final int[] m_nLocSelf = new int[2];

    private View m_vTarget;
    private CharSequence m_csInfo;
    private String m_strUsageId;
    private ShapeType m_shapeType = ShapeType.CIRCLE;
    private ShapeColorType m_shapeColorType = ShapeColorType.DARK;
    private MaterialIntroListener m_listener;
    private long m_lDelayMillis;
    private boolean m_bDotAnimation;
    private boolean m_bIcon;
    private boolean m_bFadeAnimation;
    private boolean m_bPerformClick;
    private boolean m_bIdempotent;
    private boolean m_bDismissed;
    private float m_fDotScale = 1f;
    private ValueAnimator m_animDot;

    /** Follows the target when the window is laid out again after the overlay was added. */
    private final ViewTreeObserver.OnGlobalLayoutListener m_layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (updateFocus()) {
                        requestLayout();
                        invalidate();
                    }
                }
            };

    private MaterialIntroView(Activity activity) {
        super(activity);
        m_activity = activity;
        setWillNotDraw(false);
        setClickable(true);

        m_tvInfo = new TextView(activity);
        m_tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        m_tvInfo.setGravity(Gravity.CENTER);
        m_tvInfo.setPadding(dp(24), 0, dp(24), 0);
        addView(m_tvInfo, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int n) {
        return Math.round(n * getResources().getDisplayMetrics().density);
    }

    /**
     * Recomputes the mark around the target in this view's coordinates: the target's bounds with
     * a small margin (Focus.MINIMUM), centred on it (FocusGravity.CENTER); a circle is the square
     * around the target's longer side.
     *
     * @return true if the mark moved
     */
    private boolean updateFocus() {
        m_vTarget.getLocationInWindow(m_nLocTarget);
        getLocationInWindow(m_nLocSelf);
        float fCx = m_nLocTarget[0] - m_nLocSelf[0] + m_vTarget.getWidth() / 2f;
        float fCy = m_nLocTarget[1] - m_nLocSelf[1] + m_vTarget.getHeight() / 2f;
        float fHalfW = m_vTarget.getWidth() / 2f + dp(8);
        float fHalfH = m_vTarget.getHeight() / 2f + dp(8);
        if (m_shapeType == ShapeType.CIRCLE) {
            fHalfW = fHalfH = Math.max(fHalfW, fHalfH);
        }
        RectF rc = new RectF(fCx - fHalfW, fCy - fHalfH, fCx + fHalfW, fCy + fHalfH);
        if (rc.equals(m_rcFocus)) {
            return false;
        }
        m_rcFocus.set(rc);
        return true;
    }

    /** Puts the info text below a target in the upper half of the window, else above it. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateFocus();
        int nHeight = m_tvInfo.getMeasuredHeight();
        int nTop = m_rcFocus.centerY() < getHeight() / 2f
                ? (int) m_rcFocus.bottom + dp(16)
                : (int) m_rcFocus.top - dp(16) - nHeight;
        m_tvInfo.layout(0, nTop, m_tvInfo.getMeasuredWidth(), nTop + nHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean bLight = m_shapeColorType == ShapeColorType.LIGHT;
        int nMarkColor = bLight ? 0xFF1E88E5 : 0xFFFFFFFF;

        // The dimmed window with the mark cut out of it.
        m_path.reset();
        m_path.setFillType(Path.FillType.EVEN_ODD);
        m_path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (m_shapeType == ShapeType.CIRCLE) {
            m_path.addCircle(m_rcFocus.centerX(), m_rcFocus.centerY(), m_rcFocus.width() / 2f, Path.Direction.CW);
        } else {
            m_path.addRect(m_rcFocus, Path.Direction.CW);
        }
        m_paint.setStyle(Paint.Style.FILL);
        m_paint.setColor(bLight ? 0xE6FFFFFF : 0xCC000000);
        canvas.drawPath(m_path, m_paint);

        // The ring around the target.
        m_paint.setStyle(Paint.Style.STROKE);
        m_paint.setStrokeWidth(dp(2));
        m_paint.setColor(nMarkColor);
        if (m_shapeType == ShapeType.CIRCLE) {
            canvas.drawCircle(m_rcFocus.centerX(), m_rcFocus.centerY(), m_rcFocus.width() / 2f, m_paint);
        } else {
            canvas.drawRect(m_rcFocus, m_paint);
        }

        if (m_bDotAnimation) {
            m_paint.setStyle(Paint.Style.FILL);
            m_paint.setColor(nMarkColor & 0x99FFFFFF);
            canvas.drawCircle(m_rcFocus.centerX(), m_rcFocus.centerY(), dp(6) * m_fDotScale, m_paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (m_bPerformClick && m_rcFocus.contains(event.getX(), event.getY())) {
                m_vTarget.performClick();
            }
            performClick();
        }
        return true;
    }

    /** A click dismisses the overlay. */
    @Override
    public boolean performClick() {
        boolean bHandled = super.performClick();
        dismiss();
        return bHandled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(m_layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(m_layoutListener);
        if (m_animDot != null) {
            m_animDot.cancel();
        }
        super.onDetachedFromWindow();
    }

    /** Adds the overlay to the decor view unless the activity is going or the id was shown. */
    private void attach() {
        if (m_activity.isFinishing() || m_vTarget == null) {
            return;
        }
        if (m_bIdempotent) {
            PreferencesManager preferMgr = new PreferencesManager(m_activity);
            if (preferMgr.isDisplayed(m_strUsageId)) {
                return;
            }
            preferMgr.setDisplayed(m_strUsageId);
        }

        m_tvInfo.setTextColor(m_shapeColorType == ShapeColorType.LIGHT ? 0xFF212121 : 0xFFFFFFFF);
        m_tvInfo.setText(m_bIcon ? "\u24D8 " + m_csInfo : m_csInfo);
        ((ViewGroup) m_activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (m_bFadeAnimation) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(FADE_MILLIS);
        }
        if (m_bDotAnimation) {
            m_animDot = ValueAnimator.ofFloat(1f, 1.8f);
            m_animDot.setDuration(DOT_PULSE_MILLIS);
            m_animDot.setRepeatMode(ValueAnimator.REVERSE);
            m_animDot.setRepeatCount(DOT_PULSES * 2 - 1);
            m_animDot.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    m_fDotScale = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            m_animDot.start();
        }
    }

    /** Removes the overlay (after a fade if set) and then tells the listener; once only. */
    private void dismiss() {
        if (m_bDismissed) {
            return;
        }
        m_bDismissed = true;

        Runnable removal = new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(MaterialIntroView.this);
                }
                if (m_listener != null) {
                    m_listener.onUserClicked(m_strUsageId);
                }
            }
        };
        if (m_bFadeAnimation) {
            animate().alpha(0f).setDuration(FADE_MILLIS).withEndAction(removal);
        } else {
            removal.run();
        }
    }

    /**
     * Builds and shows one intro overlay.
     */
    public static class Builder {

        private final MaterialIntroView m_view;

        public Builder(Activity activity) {
            m_view = new MaterialIntroView(activity);
        }

        /** Pulses a dot in the middle of the target a few times. */
        public Builder enableDotAnimation(boolean bEnable) {
            m_view.m_bDotAnimation = bEnable;
            return this;
        }

        /** Puts an info sign before the text. */
        public Builder enableIcon(boolean bEnable) {
            m_view.m_bIcon = bEnable;
            return this;
        }

        /** Only CENTER exists: the mark is centred on the target. */
        public Builder setFocusGravity(FocusGravity focusGravity) {
            return this;
        }

        /** Only MINIMUM exists: the mark hugs the target. */
        public Builder setFocusType(Focus focus) {
            return this;
        }

        /** Waits this long after show() before the overlay appears. */
        public Builder setDelayMillis(long lDelayMillis) {
            m_view.m_lDelayMillis = lDelayMillis;
            return this;
        }

        /** Fades the overlay in and out. */
        public Builder enableFadeAnimation(boolean bEnable) {
            m_view.m_bFadeAnimation = bEnable;
            return this;
        }

        /** A tap inside the mark also clicks the target. */
        public Builder performClick(boolean bPerformClick) {
            m_view.m_bPerformClick = bPerformClick;
            return this;
        }

        public Builder setInfoText(CharSequence csInfo) {
            m_view.m_csInfo = csInfo;
            return this;
        }

        public Builder setTarget(View target) {
            m_view.m_vTarget = target;
            return this;
        }

        public Builder setShape(ShapeType shapeType) {
            m_view.m_shapeType = shapeType;
            return this;
        }

        public Builder setShapeColor(ShapeColorType shapeColorType) {
            m_view.m_shapeColorType = shapeColorType;
            return this;
        }

        public Builder setUsageId(String strUsageId) {
            m_view.m_strUsageId = strUsageId;
            return this;
        }

        /** Shows the intro once per usage id. */
        public Builder setIdempotent(boolean bIdempotent) {
            m_view.m_bIdempotent = bIdempotent;
            return this;
        }

        /** May be null. */
        public Builder setListener(MaterialIntroListener listener) {
            m_view.m_listener = listener;
            return this;
        }

        /** Queues the overlay on the activity's decor view after the delay. */
        public MaterialIntroView show() {
            m_view.m_activity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    m_view.attach();
                }
            }, m_view.m_lDelayMillis);
            return m_view;
        }
    }
}
