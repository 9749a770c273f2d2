/*
 * Shows guided-tour highlights over a target view using the MaterialIntroView library. Each public
 * entry point turns a string resource into text and picks a style, then hands off to
 * showIntroInternal. Title-bar targets get a light circle that also clicks the target; item
 * targets get a dark rectangle that does not. The build is posted to the activity's m_h handler,
 * so the activity must be an ActivityEx. Each intro is tagged with one of the usage ids below.
 */
package cn.pridalor.app.smartdevice.anr.view.guide;

import android.app.Activity;
import android.view.View;

import cn.pridalor.app.smartdevice.anr.core.ext.act.ActivityEx;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.shape.ShapeColorType;
import co.mobiwise.materialintro.shape.ShapeType;
import co.mobiwise.materialintro.view.MaterialIntroView;

public class IntroConfig {

    /**
     * Usage ids passed as usageId, each string naming one intro; they are passed with
     * setIdempotent(true).
     */
    public static final String INTRO_DEVICE_TITLE = "intro_device_title";
    public static final String INTRO_DEVICE_ADD = "intro_device_add";
    public static final String INTRO_DEVICE_DETAIL = "intro_device_detail";
    public static final String INTRO_SCENE_SWITCH = "intro_scene_switch";
    public static final String INTRO_SCENE_ADD = "intro_scene_add";
    public static final String INTRO_SCENE_DELETE = "intro_scene_delete";
    public static final String INTRO_SCENE_DETAIL = "intro_scene_detail";
    public static final String INTRO_GROUP_ADD = "intro_group_add";
    public static final String INTRO_GROUP_DELETE = "intro_group_delete";
    public static final String INTRO_GROUP_SORT = "intro_group_sort";
    public static final String INTRO_LIGHT_SWITCH = "intro_light_switch";
    public static final String INTRO_SLIDE = "intro_slide";

    /**
     * Same as the listener overload, with a null listener.
     */
    public static void showIntro4TBar(final Activity activity, final View view, int resText, final String usageId) {
        showIntro4TBar(activity, view, resText, usageId, null);
    }

    public static void showIntro4TBar(final Activity activity, final View view, int resText, final String usageId,
                                      final MaterialIntroListener listener) {

        // Text is looked up now, on the caller's thread; only building and showing the view is
        // deferred.
        final String strText = activity.getResources().getString(resText);

        // A circle shape, so showIntroInternal also enables performClick.
        showIntroInternal(activity, view, strText, usageId, listener, ShapeType.CIRCLE, ShapeColorType.LIGHT);
    }

    public static void showIntro4Item(final Activity activity, final View view, int resText, final String usageId) {
        showIntro4Item(activity, view, resText, usageId, null);
    }

    public static void showIntro4Item(final Activity activity, final View view, int resText, final String usageId,
                                      final MaterialIntroListener listener) {

        final String strText = activity.getResources().getString(resText);

        // A rectangle shape, so performClick stays off.
        showIntroInternal(activity, view, strText, usageId, listener, ShapeType.RECTANGLE, ShapeColorType.DARK);
    }



    private static void showIntroInternal(final Activity activity, final View view, final String strText, final String usageId,
                        final MaterialIntroListener listener, final ShapeType shapeType, final ShapeColorType shapeColorType) {

        // A null view does nothing: no intro is shown and the listener is never called. The
        // ActivityEx cast on the next line sits outside the try, so a non-ActivityEx activity
        // throws here.
        if (null != view) {
            ((ActivityEx)activity).m_h.post(new Runnable() {
                @Override
                public void run() {
                    // Any RuntimeException from building or showing the intro is swallowed, so a
                    // failed intro does not reach the caller.
                    try {
                        // performClick is true only for CIRCLE, which means only title-bar
                        // targets.
                        new MaterialIntroView.Builder(activity)
                                .enableDotAnimation(true)
                                .enableIcon(false)
                                .setFocusGravity(FocusGravity.CENTER)
                                .setFocusType(Focus.MINIMUM)
                                .setDelayMillis(100)
                                .enableFadeAnimation(true)
                                .performClick(shapeType == ShapeType.CIRCLE)
                                .setInfoText(strText)
                                .setTarget(view)
                                .setShape(shapeType)
                                .setShapeColor(shapeColorType)
                                .setUsageId(usageId)
                                .setIdempotent(true)
                                .setListener(listener)
                                .show();
                    } catch (RuntimeException e) { }
                }
            });
        }
    }


}
