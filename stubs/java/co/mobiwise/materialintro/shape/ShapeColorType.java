/*
 * Stand-in for the MaterialIntroView library (co.mobiwise.materialintro), which no registry serves:
 * only the members the app calls, written from its callers.
 */
package co.mobiwise.materialintro.shape;

/**
 * The look of the overlay: LIGHT dims the screen with white and shows dark text, DARK dims it
 * with black and shows white text.
 */
public enum ShapeColorType {
    LIGHT, DARK
}
