/*
 * Stand-in for the MaterialIntroView library (co.mobiwise.materialintro), which no registry serves:
 * only the members the app calls, written from its callers.
 */
package co.mobiwise.materialintro.animation;

/**
 * Told when the user has dismissed an intro overlay.
 */
public interface MaterialIntroListener {

    /**
     * Called after the overlay has been tapped away.
     *
     * @param materialIntroViewId the usage id the overlay was built with
     */
    void onUserClicked(String materialIntroViewId);
}
